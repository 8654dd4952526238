/*
 * Turns a per-contact key lambda into an index-based one by reading items[index].
 */
package com.brilevio.simplephone.ui.list

import com.brilevio.simplephone.domain.ContactSummary

internal class ContactGridKeyMapper(
    private val key: (ContactSummary) -> Any,
    private val items: List<ContactSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
