/*
 * Bundles a context, a picture-taking launcher and mutable state holding the capture file into a
 * no-argument callback that passes all three to takePhoto each time it is invoked.
 */
package com.brilevio.simplephone.ui.form

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal class TakePhotoAction(
    private val context: Context,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val captureFile: androidx.compose.runtime.MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        takePhoto(context, takePicture, captureFile)
    }
}
