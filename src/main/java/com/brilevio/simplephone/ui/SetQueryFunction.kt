package com.brilevio.simplephone.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity-1 reference to setQuery; invoke fails unless the receiver is a NewMessageViewModel.
 */
internal class SetQueryFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, NewMessageViewModel::class.java, "setQuery", "setQuery(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(p0: String) {
        (this.receiver as NewMessageViewModel).setQuery(p0)
    }
}
