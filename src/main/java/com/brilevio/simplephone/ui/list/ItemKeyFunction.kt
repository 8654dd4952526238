/*
 * Maps a list index to a key by applying the key function to that item.
 */
package com.brilevio.simplephone.ui.list

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
