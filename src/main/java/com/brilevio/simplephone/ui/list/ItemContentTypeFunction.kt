/*
 * Maps a list index to a content type by applying the given mapper to that item.
 */
package com.brilevio.simplephone.ui.list

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
