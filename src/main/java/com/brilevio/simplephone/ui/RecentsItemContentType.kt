package com.brilevio.simplephone.ui

internal class RecentsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
