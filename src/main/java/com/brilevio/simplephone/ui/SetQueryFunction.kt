/*
 * Wraps the view model in a function object that forwards each query string to setQuery.
 */
package com.brilevio.simplephone.ui

/**
 * Arity-1 reference to NewMessageViewModel.setQuery.
 */
internal class SetQueryFunction(private val viewModel: NewMessageViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
