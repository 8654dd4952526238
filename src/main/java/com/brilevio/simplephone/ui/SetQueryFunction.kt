package com.brilevio.simplephone.ui

/**
 * Arity-1 reference to setQuery; invoke fails unless the receiver is a NewMessageViewModel.
 */
internal class SetQueryFunction(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(p0: String) {
        (this.receiver as NewMessageViewModel).setQuery(p0)
    }
}
