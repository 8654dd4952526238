/*
 * No-argument function object whose every call delegates to CallViewModel.backspace.
 */
package com.brilevio.simplephone.ui

internal class BackspaceRef(
    private val viewModel: CallViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backspace()
    }
}
