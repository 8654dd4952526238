package com.brilevio.simplephone.ui.list

/** Default content type for grid items: none. */
internal object ContactGridDefaultKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
