/*
 * A function object that ignores its argument and always returns null.
 */
package com.brilevio.simplephone.ui

object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
