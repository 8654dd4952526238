package com.brilevio.simplephone.ui

// Bound function reference to CallViewModel::setQuery
internal class ContactSearchQueryRef(private val viewModel: CallViewModel) : (String) -> Unit {
    /**
     * Passes the search text unchanged to setQuery.
     */
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }

}
