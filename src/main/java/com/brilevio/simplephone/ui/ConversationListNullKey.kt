/*
 * Key function that returns null for every item, whatever it is.
 */
package com.brilevio.simplephone.ui

internal object ConversationListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
