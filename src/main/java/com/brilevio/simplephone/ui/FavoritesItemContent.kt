/*
 * Renders the favorite at a given index as a ContactRow with callbacks bound to that entry.
 */
package com.brilevio.simplephone.ui

import androidx.compose.runtime.Composable
import com.brilevio.simplephone.domain.ContactEntry

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.FavoritesItemContent(
    index: Int,
    items: List<ContactEntry>,
    onOpen: (ContactEntry) -> Unit,
    onToggleFavorite: (ContactEntry) -> Unit
) {
    // An index outside items throws here.
    val entry = items[index]
    ContactRow(
        entry,
        { onOpen(entry) },
        { onToggleFavorite(entry) }
    )
}
