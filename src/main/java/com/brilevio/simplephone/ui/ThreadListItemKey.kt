/*
 * Maps a thread list index to the key computed from that item.
 */
package com.brilevio.simplephone.ui

internal class ThreadListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        val item = items[p1]
        return key(item)
    }
}
