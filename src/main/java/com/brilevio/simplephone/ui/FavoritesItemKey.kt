package com.brilevio.simplephone.ui

internal class FavoritesItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException rather than returning a key.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
