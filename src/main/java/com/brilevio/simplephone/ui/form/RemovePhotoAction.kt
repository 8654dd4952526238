/*
 * Exposes the view model's removePhoto call as a no-argument callback.
 */
package com.brilevio.simplephone.ui.form

internal class RemovePhotoAction(
    private val viewModel: ContactFormViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removePhoto()
    }
}
