package com.brilevio.simplephone.domain

import android.net.Uri
import java.io.File

/**
 * Where a contact photo is read from: a file the app keeps, a staged file, or a provider uri.
 */
sealed interface PhotoSource {
    data class PrivateFile(val path: String) : PhotoSource

    data class TempFile(val file: File) : PhotoSource

    data class ProviderUri(val uri: Uri) : PhotoSource
}
