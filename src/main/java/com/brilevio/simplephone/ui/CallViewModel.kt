package com.brilevio.simplephone.ui

import android.Manifest
import android.app.Application
import android.provider.CallLog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilevio.simplephone.SimplePhoneApplication
import com.brilevio.simplephone.call.CallController
import com.brilevio.simplephone.data.ContactWriter
import com.brilevio.simplephone.data.KnownContact
import com.brilevio.simplephone.domain.ContactEntry
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.DialTab
import com.brilevio.simplephone.domain.PhotoSource
import com.brilevio.simplephone.domain.RecentCall
import com.brilevio.simplephone.ui.permission.granted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The dialer: typed digits, the call log, the phone contacts and their favourites. */
class CallViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as SimplePhoneApplication).repository

    private val _tab = MutableStateFlow(DialTab.KEYPAD)
    val tab: StateFlow<DialTab> = _tab

    private val _digits = MutableStateFlow("")
    val digits: StateFlow<String> = _digits

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    /** Messages for the snackbar. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val messages: SharedFlow<String> = _messages

    private val allRecents = MutableStateFlow<List<RecentCall>>(emptyList())
    private val allContacts = MutableStateFlow<List<ContactEntry>>(emptyList())

    val recents: StateFlow<List<RecentCall>> = combine(allRecents, _query) { calls, query ->
        calls.filter { matches(it.name, it.number, query) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val contacts: StateFlow<List<ContactEntry>> = combine(allContacts, _query) { entries, query ->
        entries.filter { matches(it.name, it.number, query) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val favorites: StateFlow<List<ContactEntry>> = allContacts.map { entries -> entries.filter { it.starred } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        viewModelScope.launch { repository.phoneChanges.collect { loadContacts() } }
    }

    fun selectTab(tab: DialTab) {
        _tab.value = tab
        _query.value = ""
    }

    /** Appends the key and sounds its tone; dtmfKeyPress stops it on release. */
    fun appendDigit(key: String) {
        _digits.value += key
        CallController.startDtmfTone(key)
    }

    fun backspace() {
        _digits.value = _digits.value.dropLast(1)
    }

    fun clear() {
        _digits.value = ""
    }

    /** A tel: number: the keypad shows it. */
    fun setDigits(number: String) {
        _digits.value = number
        _tab.value = DialTab.KEYPAD
    }

    fun setQuery(query: String) {
        _query.value = query
    }

    fun call(number: String) {
        CallController.placeCall(getApplication(), number)
    }

    fun toggleFavorite(contact: ContactEntry) {
        viewModelScope.launch {
            repository.setFavorite(ContactRef.Phone(contact.contactId, contact.lookupKey), !contact.starred)
            loadContacts()
        }
    }

    fun addContact(name: String, phone: String) {
        if (name.isBlank() || phone.isBlank()) return
        viewModelScope.launch {
            runCatching { ContactWriter.addContact(getApplication(), name.trim(), phone.trim()) }
                .onFailure { _messages.tryEmit("Could not add the contact") }
            loadContacts()
        }
    }

    /** The screen reloads whenever it shows. */
    fun load() {
        viewModelScope.launch { loadContacts() }
        viewModelScope.launch { allRecents.value = readCallLog() }
    }

    private suspend fun loadContacts() {
        allContacts.value = repository.phoneSummaries().mapNotNull { summary ->
            val ref = summary.ref as? ContactRef.Phone ?: return@mapNotNull null
            val number = summary.phone ?: return@mapNotNull null
            ContactEntry(
                ref.contactId,
                ref.lookupKey,
                summary.name,
                number,
                summary.favorite,
                (summary.photo as? PhotoSource.ProviderUri)?.uri?.toString(),
            )
        }
    }

    /** The call log newest first, each number named after its contact when it has one. */
    private suspend fun readCallLog(): List<RecentCall> = withContext(Dispatchers.IO) {
        val context = getApplication<Application>()
        if (!granted(context, Manifest.permission.READ_CALL_LOG)) return@withContext emptyList()
        val calls = mutableListOf<RecentCall>()
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
            ),
            null,
            null,
            "${CallLog.Calls.DATE} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                val number = c.getString(1).orEmpty()
                calls += RecentCall(c.getLong(0), number, c.getString(2).orEmpty(), c.getInt(3), c.getLong(4), c.getLong(5))
            }
        }
        val known = HashMap<String, KnownContact?>()
        calls.map { call ->
            if (call.number !in known) {
                known[call.number] = repository.findContactByNumber(call.number)?.let { KnownContact(it.name, it.favorite) }
            }
            call.copy(name = known[call.number]?.name ?: call.name.ifBlank { call.number })
        }
    }

    /** A blank query keeps all; else the name holds it, or the number holds its digits. */
    private fun matches(name: String, number: String, query: String): Boolean {
        val text = query.trim()
        if (text.isEmpty() || name.contains(text, ignoreCase = true)) return true
        val digits = text.filter { it.isDigit() }
        return digits.isNotEmpty() && number.filter { it.isDigit() }.contains(digits)
    }
}
