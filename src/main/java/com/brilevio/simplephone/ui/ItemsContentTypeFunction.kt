/*
 * Turns an item-based content type function into an index-based one over the given list.
 */
package com.brilevio.simplephone.ui

class ItemsContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
