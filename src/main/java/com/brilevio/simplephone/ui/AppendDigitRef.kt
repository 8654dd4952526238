/*
 * Function object that forwards each received string to CallViewModel.appendDigit.
 */
package com.brilevio.simplephone.ui

internal class AppendDigitRef(
    private val viewModel: CallViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.appendDigit(value)
    }
}
