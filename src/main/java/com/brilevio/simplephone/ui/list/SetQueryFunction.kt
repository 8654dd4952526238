/*
 * A function value that forwards each query string unchanged to the view model's setQuery.
 */
package com.brilevio.simplephone.ui.list

internal class SetQueryFunction(
    private val viewModel: ContactListViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setQuery(query)
}
