/*
 * Exposes the view model's view-mode toggle as a function value with no arguments.
 */
package com.brilevio.simplephone.ui.list

internal class ToggleViewModeFunction(
    private val viewModel: ContactListViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleViewMode()
}
