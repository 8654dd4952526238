package com.brilevio.simplephone.ui

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to CallViewModel::setQuery
private class CallSearchQueryRef2(receiver: Any) : FunctionReferenceImpl(1, receiver, CallViewModel::class.java, "setQuery", "setQuery(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * Passes the string to setQuery; a receiver that is not a CallViewModel throws
     * ClassCastException.
     */
    override fun invoke(p0: String) {
        (receiver as CallViewModel).setQuery(p0)
    }

}
