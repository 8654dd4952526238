/*
 * Key function that returns null for every thread item, whatever it is.
 */
package com.brilevio.simplephone.ui

internal object ThreadListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
