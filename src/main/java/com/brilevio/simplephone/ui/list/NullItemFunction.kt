/*
 * A shared function value that ignores its argument and always returns null.
 */
package com.brilevio.simplephone.ui.list

internal object NullItemFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
