/*
 * Backs the text-messaging screen by loading conversations and thread messages through
 * SmsRepository into StateFlows that the UI observes. A ContentObserver on the SMS provider
 * reloads the list and the open thread whenever the provider changes. It is registered once read
 * permission exists, either at construction or through onPermissionReady. _openThread is the
 * shared hub: opening, sending, marking read and observer reloads all read or replace it. Voice
 * dictation records audio, transcribes it with an installed offline model and appends the text to
 * the composer. User notices go out one-shot through emit and messagesFlow.
 */
package com.brilevio.simplephone.ui

import android.app.Application
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilevio.simplephone.SimplePhoneApplication
import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.domain.ContactSummary
import com.brilevio.simplephone.domain.Conversation
import com.brilevio.simplephone.domain.Message
import com.brilevio.simplephone.domain.OpenThread
import com.brilevio.simplephone.sms.PinnedChats
import com.brilevio.simplephone.sms.SmsPermissions
import com.brilevio.simplephone.sms.SmsRepository
import com.brilevio.simplephone.sms.SmsRole
import com.brilevio.simplephone.voice.AudioDictation
import com.brilevio.simplephone.voice.LocalAsr
import com.brilevio.simplephone.voice.LocalModel
import com.brilevio.simplephone.voice.ModelStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** State and flows backing the Text screen and its pieces (composer, models). */
class TextViewModel(application: Application) : AndroidViewModel(application) {
    val app: Application = application
    val repository = SmsRepository(application)
    /**
     * The cast requires the running Application to be SimplePhoneApplication; any other class
     * throws ClassCastException when the view model is built.
     */
    val contacts: ContactRepository = (application as SimplePhoneApplication).repository
    private val pinnedChats = PinnedChats(application)
    private val dictation = AudioDictation()
    /** Offline recognizer engine. */
    val localAsr = LocalAsr(application)

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * Null means no thread is open and the list is shown; a non-null value with a null threadId is
     * a draft created by openAddress before the first send.
     */
    private val _openThread = MutableStateFlow<OpenThread?>(null)
    val openThread: StateFlow<OpenThread?> = _openThread.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _composer = MutableStateFlow("")
    val composer: StateFlow<String> = _composer.asStateFlow()
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _micState = MutableStateFlow(MicState.IDLE)
    val micState: StateFlow<MicState> = _micState.asStateFlow()

    /**
     * Read once here; it changes only when refreshDefaultRole is called, for example after the
     * role request returns.
     */
    private val _defaultSms = MutableStateFlow(SmsRole.isDefault(application))
    val defaultSms: StateFlow<Boolean> = _defaultSms.asStateFlow()

    // --- Offline models ----------------------------------------------------------

    private val _busyModel = MutableStateFlow<String?>(null)
    /**
     * Only changes to this counter matter. StateFlow ignores an assignment of an equal value, so
     * an increment is what forces combine to recompute and re-read isReady from storage.
     */
    private val _modelVersion = MutableStateFlow(0)
    /**
     * Emits emptyList until the first combine result, and keeps the upstream active for 5 s after
     * the last collector leaves.
     */
    val models: StateFlow<List<ModelUi>> = combine(_busyModel, _modelVersion) { busy, _ ->
        ModelStore.all.map { model ->
            ModelUi(
                id = model.id,
                label = model.label,
                detail = model.detail,
                ready = ModelStore.isReady(app, model),
                busy = busy == model.id,
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Messages and selection ------------------------------------------------------

    private val _messagesFlow = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * It has no replay, so a notice emitted while nobody collects is lost. If collectors fall more
     * than 4 values behind, tryEmit drops the newest.
     */
    val messagesFlow: SharedFlow<String> = _messagesFlow.asSharedFlow()

    /** Thread ids currently selected for a bulk action. Empty = selection mode off. */
    private val _selection = MutableStateFlow<Set<Long>>(emptySet())
    val selection = _selection.asStateFlow()

    /**
     * Stays null until registration succeeds; startObserver uses it to avoid registering twice.
     */
    private var observer: ContentObserver? = null

    /**
     * Without read permission nothing is loaded here; the UI must call onPermissionReady once the
     * permission is granted.
     */
    init {
        if (SmsPermissions.hasRead(application)) {
            startObserver()
            refresh()
        }
    }

    // --- Loading ---------------------------------------------------------------

    fun onPermissionReady() {
        // startObserver rechecks permission and skips when already registered, so repeated calls
        // keep at most one observer.
        startObserver()
        refresh()
    }

    fun refreshDefaultRole() {
        _defaultSms.value = SmsRole.isDefault(app)
    }

    fun refresh() {
        // Without read permission this silently does nothing and the list keeps its last value.
        if (!SmsPermissions.hasRead(app)) return
        viewModelScope.launch {
            _loading.value = true
            // A failed load becomes an empty list, so the next line always clears the loading
            // flag.
            _conversations.value = runCatching { repository.loadConversations() }
                .getOrDefault(emptyList())
            _loading.value = false
        }
    }

    // --- Opening threads -------------------------------------------------------

    fun openThread(conversation: Conversation) {
        viewModelScope.launch {
            _messages.value = runCatching { repository.loadMessages(conversation.threadId) }
                .getOrDefault(emptyList())
            _openThread.value = OpenThread(
                threadId = conversation.threadId,
                address = conversation.address,
                name = conversation.name,
            )
            // markRead runs in its own coroutine and refreshes the list afterwards, so unread
            // counts update after the flag is written.
            markRead(conversation.threadId)
        }
    }

    fun openThreadById(threadId: Long) {
        viewModelScope.launch {
            // Resolve the address for this thread, then open it.
            val address = withContext(Dispatchers.IO) {
                // The address comes from the thread's newest SMS. The LIMIT is appended to the
                // sort clause. If the cursor is null or empty, the launch returns and no state
                // changes.
                app.contentResolver.query(
                    Telephony.Sms.CONTENT_URI,
                    arrayOf(Telephony.Sms.ADDRESS),
                    "${Telephony.Sms.THREAD_ID} = ?",
                    arrayOf(threadId.toString()),
                    "${Telephony.Sms.DATE} DESC LIMIT 1",
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            } ?: return@launch
            val name = withContext(Dispatchers.IO) {
                // If no name is found, the raw address is shown.
                repository.resolveNames(listOf(address))[address] ?: address
            }
            _messages.value = runCatching { repository.loadMessages(threadId) }
                .getOrDefault(emptyList())
            _openThread.value = OpenThread(threadId = threadId, address = address, name = name)
            markRead(threadId)
        }
    }

    /**
     * Open a conversation for [address]: reuse the existing thread when there are
     * messages, otherwise open a brand-new draft (no SMS row is created until the
     * first send). Prefills the composer with [body] when non-blank.
     */
    fun openAddress(address: String, body: String = "") {
        viewModelScope.launch {
            val (name, existing) = withContext(Dispatchers.IO) {
                val threadId = runCatching {
                    // getOrCreateThreadId can return an id even for a number never messaged, so
                    // emptiness of the loaded messages decides reuse versus draft; any exception
                    // becomes null.
                    Telephony.Threads.getOrCreateThreadId(app, address)
                }.getOrNull()
                val name = repository.resolveNames(listOf(address))[address] ?: address
                name to threadId
            }
            val messages = existing?.let { runCatching { repository.loadMessages(it) }.getOrDefault(emptyList()) }
                .orEmpty()
            // Example: a number with history gets its id and messages and is marked read. A new
            // number yields no messages and opens as a draft with threadId null.
            if (existing != null && messages.isNotEmpty()) {
                _messages.value = messages
                _openThread.value = OpenThread(threadId = existing, address = address, name = name)
                markRead(existing)
            } else {
                // Nothing sent yet: draft thread with no id, so the first send
                // creates the real SMS.
                _messages.value = emptyList()
                _openThread.value = OpenThread(threadId = null, address = address, name = name)
            }
            // A blank body leaves whatever is already in the composer.
            if (body.isNotBlank()) _composer.value = body
        }
    }

    /** Close the open thread and return to the list. */
    fun closeThread() {
        _openThread.value = null
        _messages.value = emptyList()
        _composer.value = ""
        // The refresh brings the list up to date with anything read or sent while the thread was
        // open.
        refresh()
    }

    /** Mark the open thread read. */
    fun markOpenThreadRead() {
        // A draft has no threadId, so nothing is marked.
        val thread = _openThread.value?.threadId ?: return
        markRead(thread)
    }

    /** Name and type for [address]. */
    fun resolveContact(address: String, onResult: (ContactSummary) -> Unit) {
        viewModelScope.launch {
            // onResult is invoked only when a contact matches; when nothing is found, the caller
            // gets no callback.
            contacts.findContactByNumber(address)?.let(onResult)
        }
    }

    // --- Composer -------------------------------------------------------------

    fun setComposer(text: String) {
        _composer.value = text
    }

    fun setQuery(text: String) {
        _query.value = text
    }

    /** Send the composed message to the open thread's address. */
    fun send() {
        val thread = _openThread.value ?: return
        val body = _composer.value.trim()
        val address = thread.address.trim()
        // The validation messages are shown even while a send is in flight, because the sending
        // guard comes after them.
        if (body.isEmpty()) {
            emit("Enter a message"); return
        }
        if (address.isEmpty()) {
            emit("Enter a phone number"); return
        }

        if (_sending.value) return
        // The flag is set synchronously before launching, so a second tap finds it already true
        // and returns.
        _sending.value = true
        viewModelScope.launch {
            // On success the result is the thread id, which replaces a draft's null id so later
            // refreshes and marking read find the thread. A failed reload shows the thread empty,
            // as opening one does, and the flag is still reset.
            repository.send(address, body)
                .onSuccess {
                    _composer.value = ""
                    // The name is resolved again because a draft may have carried only the
                    // address; on failure or no match, the previous name is kept.
                    val name = runCatching { repository.resolveNames(listOf(address))[address] }.getOrNull() ?: thread.name
                    // Positional arguments: threadId, address, name.
                    _openThread.value = OpenThread(it, address, name)
                    _messages.value = runCatching { repository.loadMessages(it) }.getOrDefault(emptyList())
                    refresh()
                }
                .onFailure { emit(it.message ?: "Could not send the message") }
            // Reached after both onSuccess and onFailure, so the composer is usable again whatever
            // the result.
            _sending.value = false
        }
    }

    /** Toggle a conversation's pinned state and refresh the list. */
    fun togglePin(conversation: Conversation) {
        // toggle returns the new state: true means the thread is now pinned.
        val nowPinned = pinnedChats.toggle(conversation.threadId)
        emit(if (nowPinned) "Pinned" else "Unpinned")
        refresh()
    }

    // --- Bulk selection -------------------------------------------------------

    fun toggleSelection(threadId: Long) {
        // Toggling twice with the same id restores the original selection.
        _selection.value = _selection.value.let { current ->
            if (threadId in current) current - threadId else current + threadId
        }
    }

    fun selectAll() {
        // Only threads in the currently loaded list are selected.
        _selection.value = _conversations.value.map { it.threadId }.toSet()
    }

    fun clearSelection() {
        _selection.value = emptySet()
    }

    /** Delete [threadIds] entirely, then refresh the list. */
    fun deleteThreads(threadIds: Collection<Long>) {
        if (threadIds.isEmpty()) return
        viewModelScope.launch {
            val removed = repository.deleteThreads(threadIds)
            _selection.value = emptySet()
            refresh()
            // A single thread always reports "Conversation deleted". Otherwise the repository's
            // count is shown, e.g. 3 threads holding 40 rows give "40 messages deleted".
            emit(if (threadIds.size == 1) "Conversation deleted" else "$removed messages deleted")
        }
    }

    /** Set the read flag of every message in [threadIds]. */
    fun markThreadsRead(threadIds: Collection<Long>, read: Boolean) {
        if (threadIds.isEmpty()) return
        viewModelScope.launch {
            repository.markThreadsRead(threadIds, read)
            _selection.value = emptySet()
            refresh()
            emit(if (read) "Marked read" else "Marked unread")
        }
    }

    /** Set the pinned state of [threadIds], then refresh the list. */
    fun setPinned(threadIds: Collection<Long>, pinnedNow: Boolean) {
        if (threadIds.isEmpty()) return
        viewModelScope.launch {
            repository.setPinned(threadIds, pinnedNow)
            _selection.value = emptySet()
            refresh()
            emit(if (pinnedNow) "Pinned" else "Unpinned")
        }
    }

    /**
     * Export [threadIds] to the document at [uri]. Clears the selection
     * afterwards, whether the export worked or not.
     */
    fun exportThreads(threadIds: Collection<Long>, uri: Uri) {
        if (threadIds.isEmpty()) return
        viewModelScope.launch {
            runCatching { repository.exportThreads(threadIds, uri) }
                .onSuccess { count ->
                    emit(if (count == 1) "Chat exported" else "$count chats exported")
                }
                .onFailure { emit(it.message ?: "Could not export the chat") }
            _selection.value = emptySet()
        }
    }

    /**
     * Export the thread [threadId] to the document at [uri]. Unlike
     * [exportThreads], this leaves the selection alone.
     */
    fun exportThread(threadId: Long?, uri: Uri) {
        // A draft has no id, so there is nothing to export.
        val id = threadId ?: return
        viewModelScope.launch {
            runCatching { repository.exportThreads(listOf(id), uri) }
                .onSuccess { emit("Chat exported") }
                .onFailure { emit(it.message ?: "Could not export the chat") }
        }
    }

    // --- Voice dictation ------------------------------------------------------

    fun toggleDictation() {
        // Taps during transcription are ignored; recording toggles to stop, and idle tries to
        // start.
        when (_micState.value) {
            MicState.RECORDING -> stopDictation()
            MicState.TRANSCRIBING -> Unit
            MicState.IDLE -> {
                // The checks run in order: model installed, then microphone permission, then
                // recorder start, each with its own notice.
                val model = preferredModel()
                if (model == null) {
                    emit("Download the offline model in Settings"); return
                }
                if (!SmsPermissions.canRecord(app)) {
                    emit("Microphone permission is needed"); return
                }
                if (dictation.start()) {
                    _micState.value = MicState.RECORDING
                } else {
                    emit("Could not start the microphone")
                }
            }
        }
    }

    fun stopDictationEarly() {
        if (_micState.value == MicState.RECORDING) stopDictation()
    }

    // --- Model downloads -------------------------------------------------------

    fun downloadModel(modelId: String) {
        // Only one download runs at a time; a request for any model while one is busy is dropped.
        if (_busyModel.value != null) return
        val model = ModelStore.byId(modelId)
        viewModelScope.launch {
            _busyModel.value = model.id
            runCatching {
                withContext(Dispatchers.IO) { ModelStore.download(app, model) }
            }.onSuccess {
                // This bump refreshes readiness at once, before busy clears; the bump after the
                // busy reset updates the list again on both paths.
                _modelVersion.value++
                emit("${model.label} is ready")
            }.onFailure {
                emit(it.message ?: "Could not download the model")
            }
            _busyModel.value = null
            _modelVersion.value++
        }
    }

    fun deleteModel(modelId: String) {
        val model = ModelStore.byId(modelId)
        // Deletion runs on the calling thread, not on Dispatchers.IO.
        ModelStore.delete(app, model)
        _modelVersion.value++
        emit("${model.label} removed")
    }

    private fun stopDictation() {
        // The model is chosen before the coroutine starts; the same null model case is handled
        // inside it.
        val model = preferredModel()
        viewModelScope.launch {
            // TRANSCRIBING is set before stopping the recorder, so toggleDictation ignores taps
            // during the whole stop and transcribe.
            _micState.value = MicState.TRANSCRIBING
            val audio = dictation.stop()
            // A missing model is also reported as "Nothing heard", and the state returns to IDLE.
            if (audio == null || model == null) {
                emit("Nothing heard")
                _micState.value = MicState.IDLE
                return@launch
            }
            runCatching {
                withContext(Dispatchers.IO) { localAsr.transcribe(audio, model) }
            }.onSuccess { text ->
                if (text.isBlank()) emit("Nothing heard")
                else _composer.value = listOf(_composer.value, text)
                    .filter { it.isNotBlank() }.joinToString(" ")
            }.onFailure {
                emit(it.message ?: "Could not transcribe")
            }
            // The state returns to IDLE after success or failure.
            _micState.value = MicState.IDLE
        }
    }

    /** Whisper when it is installed, otherwise Moonshine, otherwise none. */
    private fun preferredModel(): LocalModel? = when {
        // Checked first, so when both models are installed, whisper wins.
        ModelStore.isReady(app, ModelStore.whisper) -> ModelStore.whisper
        ModelStore.isReady(app, ModelStore.moonshine) -> ModelStore.moonshine
        else -> null
    }

    // --- Internals --------------------------------------------------------------

    private fun loadMessages(threadId: Long) {
        // Used by the observer to reload the open thread without touching _openThread.
        viewModelScope.launch {
            _messages.value = runCatching { repository.loadMessages(threadId) }
                .getOrDefault(emptyList())
        }
    }

    private fun markRead(threadId: Long) {
        viewModelScope.launch {
            repository.markRead(threadId)
            refresh()
        }
    }

    private fun startObserver() {
        if (observer != null || !SmsPermissions.hasRead(app)) return
        // The main-looper handler makes onChange run on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val newObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                refresh()
                // A draft has no threadId, so only the list is reloaded.
                _openThread.value?.threadId?.let { loadMessages(it) }
            }
        }
        runCatching {
            // With notifyForDescendants true, changes to individual message URIs under the SMS URI
            // also fire onChange. The field is set only if registration did not throw.
            app.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, newObserver)
            observer = newObserver
        }
    }

    override fun onCleared() {
        // Releases the recorder, the recognizer and the observer before the scope is cancelled by
        // super.
        dictation.cancel()
        localAsr.release()
        observer?.let { runCatching { app.contentResolver.unregisterContentObserver(it) } }
        observer = null
        super.onCleared()
    }

    /**
     * tryEmit never suspends, so it can be called from plain functions and callbacks.
     */
    private fun emit(message: String) { _messagesFlow.tryEmit(message) }
}
