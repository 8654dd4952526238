package com.brilevio.simplephone.ui

/**
 * Ignores its argument and always returns null.
 */
object ItemsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
