/*
 * Selects all items in the view model when invoked as a callback.
 */
package com.brilevio.simplephone.ui

internal class SelectAllAction(private val viewModel: TextViewModel) : () -> Unit {
    override fun invoke() = viewModel.selectAll()
}
