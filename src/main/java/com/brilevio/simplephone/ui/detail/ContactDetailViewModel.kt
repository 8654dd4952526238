/*
 * Holds the detail-screen state for one contact reference and exposes it as a read-only StateFlow.
 * Construction loads the details and records the open through the repository. For phone contacts
 * it also reloads after each phoneChanges emission. toggleFavorite and delete call the repository
 * in viewModelScope and write results or error messages back into the same state, and delete
 * reports success only through its callback.
 */
package com.brilevio.simplephone.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.domain.ContactRef

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContactDetailViewModel(
    private val repository: ContactRepository,
    private val ref: ContactRef
) : ViewModel() {

    private val _ui = MutableStateFlow(ContactDetailUi())
    val ui: StateFlow<ContactDetailUi> = _ui.asStateFlow()

    init {
        reload()
        viewModelScope.launch { repository.recordOpened(ref) }
        // Phone contacts can change outside the app, so refresh on every change.
        if (ref is ContactRef.Phone) {
            viewModelScope.launch {
                repository.phoneChanges.collect { reload() }
            }
        }
    }

    /**
     * Each call launches its own coroutine, so overlapping reloads write in the order they finish.
     * A null result still clears loading but sets a not-found error.
     */
    fun reload() {
        viewModelScope.launch {
            val details = repository.getDetails(ref)
            _ui.value = _ui.value.copy(
                loading = false,
                details = details,
                error = if (details == null) "This contact no longer exists." else null
            )
        }
    }

    fun toggleFavorite() {
        // Does nothing until details have loaded; the new flag is the negation of the one
        // currently shown.
        val details = _ui.value.details ?: return
        viewModelScope.launch {
            try {
                repository.setFavorite(ref, !details.favorite)
                // The details are re-read after the write, so the shown flag comes from the
                // repository rather than being flipped locally.
                val updated = repository.getDetails(ref)
                _ui.value = _ui.value.copy(details = updated, error = null)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(error = e.message ?: "Could not change the favorite.")
            }
        }
    }

    fun delete(onDeleted: () -> Unit) {
        // The deleting flag stops a second delete while one is running. It is reset only on
        // failure, so after a success it stays set.
        if (_ui.value.deleting) return
        _ui.value = _ui.value.copy(deleting = true)
        viewModelScope.launch {
            try {
                when (val current = ref) {
                    is ContactRef.App -> repository.deleteAppContact(current.id)
                    is ContactRef.Phone -> repository.deletePhoneContact(current.contactId)
                }
                // Reached only if the delete did not throw; the state is left unchanged here.
                onDeleted()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(deleting = false, error = e.message ?: "Could not delete this contact.")
            }
        }
    }

    companion object {
        fun factory(repository: ContactRepository, ref: ContactRef): ViewModelProvider.Factory = viewModelFactory {
            initializer { ContactDetailViewModel(repository, ref) }
        }
    }
}
