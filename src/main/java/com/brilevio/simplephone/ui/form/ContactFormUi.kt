/*
 * Holds the contact form's immutable state and derives which photo to show and which store to save
 * into.
 */
package com.brilevio.simplephone.ui.form

import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.domain.PhotoSource
import java.io.File

/**
 * Defaults describe a loading new-contact form with one blank phone entry.
 */
data class ContactFormUi(
    val loading: Boolean = true,
    val isEdit: Boolean = false,
    val store: ContactStore = ContactStore.APP,
    /** For new contacts, where it will be saved. */
    val destination: ContactStore = ContactStore.APP,
    val name: String = "",
    /** Phone numbers. */
    val phones: List<String> = listOf(""),
    val email: String = "",
    val notes: String = "",
    val existingPhoto: PhotoSource? = null,
    val pendingPhoto: File? = null,
    val photoRemoved: Boolean = false,
    val nameError: String? = null,
    val phoneError: String? = null,
    val emailError: String? = null,
    val saving: Boolean = false,
    val saveError: String? = null,
) {
    /** Primary phone — the first entry. */
    val phone: String get() = phones.firstOrNull().orEmpty()

    val displayPhoto: PhotoSource?
        get() = when {
            // A pending photo takes precedence over both removal and the existing photo.
            pendingPhoto != null -> PhotoSource.TempFile(pendingPhoto)
            // Otherwise a removal hides the existing photo.
            photoRemoved -> null
            else -> existingPhoto
        }

    /**
     * Edits keep the contact's store; new contacts use destination.
     */
    val targetStore: ContactStore get() = if (isEdit) store else destination
}
