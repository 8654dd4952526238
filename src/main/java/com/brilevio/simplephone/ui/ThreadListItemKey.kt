/*
 * Maps a thread list index to the key computed from that item.
 */
package com.brilevio.simplephone.ui

internal class ThreadListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
