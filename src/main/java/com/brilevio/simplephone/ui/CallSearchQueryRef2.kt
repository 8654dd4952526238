package com.brilevio.simplephone.ui

import kotlin.Unit

// Bound function reference to CallViewModel::setQuery
internal class CallSearchQueryRef2(private val receiver: Any) : Function1<String, Unit> {
    /**
     * Passes the string to setQuery; a receiver that is not a CallViewModel throws
     * ClassCastException.
     */
    override fun invoke(p0: String) {
        (receiver as CallViewModel).setQuery(p0)
    }

}
