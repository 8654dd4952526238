/*
 * Adapts a per-contact content-type lambda into an index-based one by looking up each index in
 * items.
 */
package com.brilevio.simplephone.ui.list

import com.brilevio.simplephone.domain.ContactSummary

internal class ContactGridContentTypeMapper(
    private val contentType: (ContactSummary) -> Any?,
    private val items: List<ContactSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
