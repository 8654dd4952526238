/*
 * Holds the add/edit contact form as one immutable UI snapshot behind a read-only flow, and each
 * change handler replaces the snapshot with a modified copy, clearing that field's error. When a
 * reference is given, init loads the contact asynchronously and fills the snapshot. The save
 * method validates the form, marks it as saving, then chooses the repository call from the
 * reference type or destination and passes along a photo change. Staged photo files live in the
 * snapshot and are deleted when replaced, removed, discarded or saved, or when the ViewModel is
 * cleared before the shared finished flag is set.
 */
package com.brilevio.simplephone.ui.form

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.domain.PhoneEditTarget
import com.brilevio.simplephone.domain.PhotoChange
import com.brilevio.simplephone.domain.store
import com.brilevio.simplephone.domain.validateDraft
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the add/edit form: loads an existing contact for editing, validates input, and saves.
 *
 * Pending photos are kept in [ContactFormUi.pendingPhoto] (a staged file) and only persisted on save.
 * If the form is discarded instead, the staged file is deleted.
 */
class ContactFormViewModel(
    private val repository: ContactRepository,
    private val ref: ContactRef?,
    initialPhone: String = "",
    initialName: String = "",
) : ViewModel() {

    /**
     * The loading and isEdit flags start true only for an edit, and store and destination fall
     * back to APP for a new contact. An edit form shows one blank phone until the load fills it
     * in.
     */
    private val _ui = MutableStateFlow(
        ContactFormUi(
            loading = ref != null,
            isEdit = ref != null,
            store = ref?.store ?: ContactStore.APP,
            destination = ref?.store ?: ContactStore.APP,
            // A new form can be pre-filled with a number and a name.
            name = if (ref == null) initialName else "",
            phones = if (ref == null) listOf(initialPhone.ifBlank { "" }) else listOf(""),
        )
    )
    val ui: StateFlow<ContactFormUi> = _ui.asStateFlow()

    /** Set when the form completes a save/discard so leftover staged files are not deleted. */
    private var finished = false
    /**
     * Taken from the loaded details and passed only when saving an existing phone contact. It
     * stays null for new contacts or a failed load.
     */
    private var phoneTarget: PhoneEditTarget? = null

    init {
        if (ref != null) {
            viewModelScope.launch {
                val details = repository.getDetails(ref)
                // Null details leave the form blank with loading off and a save error shown.
                if (details == null) {
                    _ui.value = _ui.value.copy(loading = false, saveError = "This contact no longer exists.")
                } else {
                    phoneTarget = details.phoneTarget
                    // Only editable numbers reach the form. If there are none, one blank entry
                    // keeps the list non-empty.
                    _ui.value = _ui.value.copy(
                        loading = false,
                        isEdit = true,
                        store = details.store,
                        destination = details.store,
                        name = details.name,
                        phones = details.phones.filter { it.editable }.map { it.number }.ifEmpty { listOf("") },
                        email = details.email.orEmpty(),
                        notes = details.notes.orEmpty(),
                        existingPhoto = details.photo,
                    )
                }
            }
        }
    }

    fun onNameChange(value: String) {
        _ui.value = _ui.value.copy(name = value, nameError = null)
    }

    /**
     * Edits the first entry. Index 0 always exists because init always supplies at least one phone
     * and removePhone never drops below one.
     */
    fun onPhoneChange(value: String) = onPhoneChange(0, value)

    fun onPhoneChange(index: Int, value: String) {
        val phones = _ui.value.phones.toMutableList()
        // An out-of-range index is ignored without setting an error.
        if (index in phones.indices) {
            phones[index] = value
            _ui.value = _ui.value.copy(phones = phones, phoneError = null)
        }
    }

    fun addPhone() {
        _ui.value = _ui.value.copy(phones = _ui.value.phones + "")
    }

    fun removePhone(index: Int) {
        val phones = _ui.value.phones
        // The last remaining entry is never removed. For example, ["1"] stays unchanged, while
        // ["1","2"] with index 0 becomes ["2"].
        if (phones.size > 1 && index in phones.indices) {
            _ui.value = _ui.value.copy(phones = phones.filterIndexed { i, _ -> i != index }, phoneError = null)
        }
    }

    fun onEmailChange(value: String) {
        _ui.value = _ui.value.copy(email = value, emailError = null)
    }

    fun onNotesChange(value: String) {
        _ui.value = _ui.value.copy(notes = value)
    }

    fun setDestination(destination: ContactStore) {
        if (_ui.value.isEdit) return // destination is fixed when editing an existing contact
        _ui.value = _ui.value.copy(destination = destination)
    }

    fun setPendingPhoto(file: File) {
        val old = _ui.value.pendingPhoto
        // Deletes the previous staged file only if it is a different path, so staging the same
        // file twice keeps it. Clearing photoRemoved lets the new photo take effect.
        if (old != null && old.absolutePath != file.absolutePath) old.delete()
        _ui.value = _ui.value.copy(pendingPhoto = file, photoRemoved = false)
    }

    fun removePhoto() {
        // Discard a not-yet-saved pending photo and mark an existing saved photo for removal on save.
        _ui.value.pendingPhoto?.delete()
        // The photoRemoved flag becomes true only when a saved photo exists. Without one, this
        // just clears the staged file.
        _ui.value = _ui.value.copy(pendingPhoto = null, photoRemoved = _ui.value.existingPhoto != null)
    }

    /** Discards any staged photo file. Safe to call multiple times. */
    fun discard() {
        finished = true
        _ui.value.pendingPhoto?.delete()
        _ui.value = _ui.value.copy(pendingPhoto = null)
    }

    fun save(onSaved: () -> Unit) {
        val state = _ui.value
        // Repeat calls while a save is running do nothing.
        if (state.saving) return

        val validation = validateDraft(state.name, state.phones, state.email)
        if (!validation.isValid) {
            // On failure only the error fields change. Saving stays false and no work is launched.
            _ui.value = state.copy(
                nameError = validation.nameError,
                phoneError = validation.phoneError,
                emailError = validation.emailError,
            )
            return
        }

        _ui.value = state.copy(
            nameError = null,
            phoneError = null,
            emailError = null,
            saving = true,
            saveError = null,
        )
        viewModelScope.launch {
            try {
                // The draft uses the snapshot captured before launch, so later edits are not
                // included in this save.
                val draft = ContactDraft(
                    name = state.name,
                    email = state.email,
                    notes = state.notes,
                    phones = state.phones,
                )
                // A staged photo wins over removal. For example, pendingPhoto set with
                // photoRemoved true still yields Replace.
                val change = when {
                    state.pendingPhoto != null -> PhotoChange.Replace(state.pendingPhoto)
                    state.photoRemoved -> PhotoChange.Remove
                    else -> PhotoChange.Keep
                }
                // New contacts are routed by the chosen destination. Existing ones are routed by
                // the reference subtype, and destination is ignored.
                when (ref) {
                    null -> if (state.destination == ContactStore.APP) {
                        repository.saveAppContact(null, draft, change)
                    } else {
                        repository.savePhoneContact(null, null, draft, change)
                    }
                    is ContactRef.App -> repository.saveAppContact(ref.id, draft, change)
                    is ContactRef.Phone -> repository.savePhoneContact(ref, phoneTarget, draft, change)
                }
                // Marks completion so onCleared does not touch the staged file.
                finished = true
                // The staged photo has been handed to the repository; delete the temporary file.
                state.pendingPhoto?.delete()
                _ui.value = _ui.value.copy(pendingPhoto = null, saving = false)
                onSaved()
            } catch (e: Exception) {
                Log.e(TAG, "Could not save contact", e)
                _ui.value = _ui.value.copy(
                    saving = false,
                    saveError = e.message ?: "Could not save this contact.",
                )
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Deletes the file only when neither discard nor a successful save has run.
        if (!finished) _ui.value.pendingPhoto?.delete()
    }

    companion object {
        /**
         * Lets ViewModelProvider build this ViewModel with its repository, reference and pre-fill
         * values.
         */
        fun factory(
            repository: ContactRepository,
            ref: ContactRef?,
            initialPhone: String = "",
            initialName: String = "",
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { ContactFormViewModel(repository, ref, initialPhone, initialName) }
        }
    }
}

private const val TAG = "ContactForm"
