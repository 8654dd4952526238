/*
 * Exports App contacts to a Uri and shows the start, then the exported count or the error message,
 * in snackbars.
 */
package com.brilevio.simplephone.ui

import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import com.brilevio.simplephone.data.ContactRepository

suspend fun exportAppContacts(
    snackbar: SnackbarHostState,
    repository: ContactRepository,
    uri: Uri
) {
    // showSnackbar suspends until dismissed, so the export starts only after this notice closes.
    snackbar.showSnackbar("Exporting App contacts…")
    val result = runCatching { repository.exportAppContacts(uri) }
    snackbar.showSnackbar(
        result.fold(
            onSuccess = { "Exported $it App contacts" },
            onFailure = { "Export failed: ${it.message}" }
        )
    )
}
