/*
 * Adapts a per-contact span lambda to the index-based form, passing the span scope through
 * unchanged along with the contact at that index.
 */
package com.brilevio.simplephone.ui.list

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.brilevio.simplephone.domain.ContactSummary

internal class ContactGridSpanMapper(
    private val span: (LazyGridItemSpanScope, ContactSummary) -> GridItemSpan,
    private val items: List<ContactSummary>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // index must lie within items, or the list lookup fails.
        return span(scope, items[index])
    }
}
