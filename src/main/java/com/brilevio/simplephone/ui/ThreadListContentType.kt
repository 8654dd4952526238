/*
 * Maps a thread list index to the content type of that item.
 */
package com.brilevio.simplephone.ui

internal class ThreadListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
