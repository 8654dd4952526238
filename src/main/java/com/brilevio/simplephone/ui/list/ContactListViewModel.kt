/*
 * Builds the state of the contact list screen. It merges app-stored and phone contacts, marks
 * favorites, derives one filtered list per tab, and exposes the list for the selected tab. The UI
 * sets the tab, chip, query and view mode through the setters, and the view mode is also saved in
 * shared preferences. Phone contacts load only when read permission is granted. Exports and
 * imports run in the view model scope and report their results as one-shot strings on messages.
 */
package com.brilevio.simplephone.ui.list

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilevio.simplephone.SimplePhoneApplication
import com.brilevio.simplephone.domain.ContactChip
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.domain.ContactSummary
import com.brilevio.simplephone.domain.filterContacts
import com.brilevio.simplephone.domain.filterFavoriteContacts
import com.brilevio.simplephone.domain.filterRecentContacts
import com.brilevio.simplephone.ui.permission.ContactsPermissions
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ContactListViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        const val PREFS = "simple_contacts_ui"
        const val KEY_VIEW_MODE = "view_mode"
    }

    /**
     * Casts the application to SimplePhoneApplication, so building this view model under any other
     * Application type throws at construction.
     */
    private val repository = (application as SimplePhoneApplication).repository
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _tab = MutableStateFlow(ListTab.CONTACTS)
    val tab: StateFlow<ListTab> = _tab.asStateFlow()

    private val _chip = MutableStateFlow(ContactChip.ALL)
    val chip: StateFlow<ContactChip> = _chip.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * A missing or unrecognised stored value falls back to ROWS, and only an exact match with
     * PHOTOS's name restores the photo mode.
     */
    private val _viewMode = MutableStateFlow(
        if (prefs.getString(KEY_VIEW_MODE, null) == ListViewMode.PHOTOS.name) {
            ListViewMode.PHOTOS
        } else {
            ListViewMode.ROWS
        },
    )
    val viewMode: StateFlow<ListViewMode> = _viewMode.asStateFlow()

    /**
     * With no replay, a message emitted while nothing collects is lost. The buffer of four lets
     * emitters run ahead of a slow collector before they suspend.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * WhileSubscribed(5_000) keeps the repository flow running for five seconds after the last
     * subscriber leaves, so a brief gap such as a configuration change does not restart it.
     */
    private val appContacts = repository.appContacts.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )
    /**
     * Only loadPhoneIfAllowed writes this, so it stays empty until the first load runs.
     */
    private val phoneContacts = MutableStateFlow<List<ContactSummary>>(emptyList())
    private val favoriteKeys = repository.favoriteKeys.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptySet(),
    )
    private val recentEntries = repository.recents.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    /**
     * A contact is marked favorite when its stable key appears in favoriteKeys, and an existing
     * true flag is never cleared. For example, a phone contact with favorite false whose key is in
     * the set comes out with favorite true. App and phone lists are concatenated without removing
     * duplicates.
     */
    private val allContacts = combine(appContacts, phoneContacts, favoriteKeys) { app, phone, favorites ->
        (app + phone).map { contact ->
            if (!contact.favorite && contact.ref.stableKey in favorites) {
                contact.copy(favorite = true)
            } else {
                contact
            }
        }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    private val contactsList = combine(allContacts, _chip, _query) { contacts, chip, query ->
        filterContacts(contacts, chip, query, true)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    /**
     * Recents are resolved against allContacts by stable key and keep the recents order. Entries
     * with no matching contact are dropped, and a repeated key keeps its first position. For
     * example, recents [B, A, B, X] with X unknown gives [B, A].
     */
    private val recentList = combine(allContacts, recentEntries, _query) { contacts, recents, query ->
        val byKey = contacts.associateBy { it.ref.stableKey }
        val orderedRecents = recents
            .mapNotNull { byKey[it.ref.stableKey] }
            .distinctBy { it.ref.stableKey }
        filterRecentContacts(orderedRecents, query)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    private val favoritesList = combine(allContacts, _query) { contacts, query ->
        filterFavoriteContacts(contacts, query)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    /**
     * All three tab lists stay computed whatever tab is shown, so switching tabs only picks which
     * one is emitted.
     */
    val visibleContacts = combine(_tab, contactsList, recentList, favoritesList) { tab, contacts, recents, favorites ->
        when (tab) {
            ListTab.CONTACTS -> contacts
            ListTab.RECENT -> recents
            ListTab.FAVORITES -> favorites
        }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    init {
        // Collects for the whole life of viewModelScope, reloading phone contacts on every
        // phone-change emission.
        viewModelScope.launch {
            repository.phoneChanges.collect {
                loadPhoneIfAllowed()
            }
        }
    }

    /**
     * Each call launches its own coroutine. Without read permission the list is set to empty, so a
     * revoked permission clears phone contacts on the next load.
     */
    fun loadPhoneIfAllowed() {
        viewModelScope.launch {
            val app = getApplication<Application>()
            phoneContacts.value =
                if (ContactsPermissions.hasRead(app)) repository.phoneSummaries() else emptyList()
        }
    }

    fun setTab(tab: ListTab) {
        _tab.value = tab
    }

    fun setChip(chip: ContactChip) {
        _chip.value = chip
    }

    fun setQuery(query: String) {
        _query.value = query
    }

    fun setViewMode(mode: ListViewMode) {
        _viewMode.value = mode
        // apply() writes the preference asynchronously, while the in-memory flow changes at once.
        prefs.edit().putString(KEY_VIEW_MODE, mode.name).apply()
    }

    fun toggleViewMode() {
        setViewMode(
            if (_viewMode.value == ListViewMode.ROWS) ListViewMode.PHOTOS else ListViewMode.ROWS,
        )
    }

    fun toggleFavorite(contact: ContactSummary) {
        viewModelScope.launch {
            repository.setFavorite(contact.ref, !contact.favorite)
            // Only phone contacts trigger a phone reload. App contacts are not reloaded here and
            // arrive only through the repository's appContacts flow.
            if (contact.store == ContactStore.PHONE) loadPhoneIfAllowed()
        }
    }

    fun exportContacts(uri: Uri) {
        viewModelScope.launch {
            _messages.emit("Exporting App contacts…")
            // The count picks the wording, with zero and one handled separately. A failure shows
            // the exception message, or fixed text when that message is null.
            runCatching { repository.exportAppContacts(uri) }
                .onSuccess { count ->
                    _messages.emit(
                        when (count) {
                            0 -> "No App contacts to export"
                            1 -> "Exported 1 App contact"
                            else -> "Exported $count App contacts"
                        },
                    )
                }
                .onFailure { error ->
                    _messages.emit(error.message ?: "Could not export contacts")
                }
        }
    }

    fun exportAllContacts(uri: Uri) {
        viewModelScope.launch {
            _messages.emit("Exporting all contacts…")
            runCatching { repository.exportAllContacts(uri) }
                .onSuccess { count ->
                    _messages.emit(
                        when (count) {
                            0 -> "No contacts to export"
                            1 -> "Exported 1 contact"
                            else -> "Exported $count contacts"
                        },
                    )
                }
                .onFailure { error ->
                    _messages.emit(error.message ?: "Could not export contacts")
                }
        }
    }

    fun importContacts(uri: Uri) {
        viewModelScope.launch {
            // Unlike the exports, import emits no progress message before it starts, only the
            // result.
            runCatching { repository.importAppContacts(uri) }
                .onSuccess { count ->
                    _messages.emit(
                        when (count) {
                            0 -> "No new contacts found"
                            1 -> "Imported 1 contact"
                            else -> "Imported $count contacts"
                        },
                    )
                }
                .onFailure { error ->
                    _messages.emit(error.message ?: "Could not import contacts")
                }
        }
    }
}
