/*
 * Exposes the view model's addPhone call as a no-argument callback object.
 */
package com.brilevio.simplephone.ui.form

internal class AddPhoneAction(
    private val viewModel: ContactFormViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.addPhone()
    }
}
