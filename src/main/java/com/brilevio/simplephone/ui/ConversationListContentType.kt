/*
 * Maps a list index to the content type computed from that item.
 */
package com.brilevio.simplephone.ui

internal class ConversationListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
