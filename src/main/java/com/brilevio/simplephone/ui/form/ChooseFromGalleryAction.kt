/*
 * Packages the crop callback and a visual-media picker launcher into a no-argument callback that
 * passes both to chooseFromGallery whenever it is invoked.
 */
package com.brilevio.simplephone.ui.form

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

internal class ChooseFromGalleryAction(
    private val onOpenCrop: (Uri) -> Unit,
    private val pickVisualMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        chooseFromGallery(onOpenCrop, pickVisualMedia)
    }
}
