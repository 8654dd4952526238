/*
 * Calls the view model's send when invoked as a no-argument callback.
 */
package com.brilevio.simplephone.ui

internal class SendAction(private val viewModel: TextViewModel) : () -> Unit {
    override fun invoke() = viewModel.send()
}
