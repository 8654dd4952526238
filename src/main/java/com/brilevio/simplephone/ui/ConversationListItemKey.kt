/*
 * Maps a list index to the key computed from the item at that index.
 */
package com.brilevio.simplephone.ui

internal class ConversationListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
