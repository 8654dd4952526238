package com.brilevio.simplephone.ui

import kotlin.Unit

// Bound function reference to CallViewModel::setQuery
internal class CallSearchQueryRef(private val receiver: Any) : Function1<String, Unit> {
    /**
     * Casts the bound receiver to CallViewModel; any other receiver type throws
     * ClassCastException.
     */
    override fun invoke(p0: String) {
        (receiver as CallViewModel).setQuery(p0)
    }

}
