/*
 * Imports contacts from a Uri through the repository and reports the count or the error in one
 * snackbar.
 */
package com.brilevio.simplephone.ui

import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import com.brilevio.simplephone.data.ContactRepository

suspend fun importAppContacts(
    snackbar: SnackbarHostState,
    repository: ContactRepository,
    uri: Uri
) {
    // An exception becomes a failure result, so the snackbar shows its message instead of the call
    // throwing.
    val result = runCatching { repository.importAppContacts(uri) }
    snackbar.showSnackbar(
        result.fold(
            onSuccess = { "Imported $it contacts" },
            onFailure = { "Import failed: ${it.message}" }
        )
    )
}
