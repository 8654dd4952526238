/*
 * Forwards each notes text change to the view model's onNotesChange handler.
 */
package com.brilevio.simplephone.ui.form

internal class OnNotesChangeAction(
    private val viewModel: ContactFormViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNotesChange(value)
    }
}
