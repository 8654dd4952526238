/*
 * Passes each new query string straight to the view model's setQuery.
 */
package com.brilevio.simplephone.ui

internal class SetQueryAction(private val viewModel: TextViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setQuery(query)
}
