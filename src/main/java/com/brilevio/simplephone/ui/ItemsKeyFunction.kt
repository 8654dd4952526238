/*
 * Turns an item-based key function into an index-based one over the given list.
 */
package com.brilevio.simplephone.ui

class ItemsKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return this.key(this.items[index])
    }
}
