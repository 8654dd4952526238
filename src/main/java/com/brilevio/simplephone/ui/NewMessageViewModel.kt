/*
 * Builds the searchable contact list for composing a new message. App contacts from the repository
 * and phone contacts fetched by load are merged, filtered by the current query through
 * messageContacts, and exposed as one StateFlow. The loading flag turns false once the phone fetch
 * finishes, fails, or is skipped for lack of read permission. setQuery re-filters straight away,
 * and calling load again re-fetches the phone contacts.
 */
package com.brilevio.simplephone.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilevio.simplephone.SimplePhoneApplication
import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.domain.ContactSummary
import com.brilevio.simplephone.domain.MessageContact
import com.brilevio.simplephone.domain.messageContacts
import com.brilevio.simplephone.ui.permission.ContactsPermissions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class NewMessageViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws if the running Application is not a SimplePhoneApplication.
     */
    private val repository: ContactRepository = (application as SimplePhoneApplication).repository

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _phoneContacts = MutableStateFlow<List<ContactSummary>>(emptyList())
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * Upstream stays active for five seconds after the last collector leaves, so brief gaps do not
     * restart it.
     */
    private val appContacts = repository.appContacts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * App contacts come before phone contacts in the merged list given to messageContacts.
     */
    val contacts: StateFlow<List<MessageContact>> = combine(appContacts, _phoneContacts, _query) { app, phone, query ->
        messageContacts(app + phone, query)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        load()
    }

    fun setQuery(text: String) {
        _query.value = text
    }

    fun load() {
        viewModelScope.launch {
            if (!ContactsPermissions.hasRead(getApplication())) {
                _phoneContacts.value = emptyList()
                _loading.value = false
                return@launch
            }
            // Any exception from the phone lookup leaves an empty list instead of failing.
            _phoneContacts.value = runCatching { repository.phoneSummaries() }.getOrDefault(emptyList())
            _loading.value = false
        }
    }
}
