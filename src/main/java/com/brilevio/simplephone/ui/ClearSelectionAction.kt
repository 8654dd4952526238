/*
 * Clears the view model's selection when invoked as a no-argument callback.
 */
package com.brilevio.simplephone.ui

internal class ClearSelectionAction(private val viewModel: TextViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearSelection()
}
