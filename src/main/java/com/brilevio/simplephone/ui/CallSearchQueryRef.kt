package com.brilevio.simplephone.ui

// Bound function reference to CallViewModel::setQuery
internal class CallSearchQueryRef(private val viewModel: CallViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }

}
