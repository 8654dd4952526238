/*
 * Draws one grid cell by taking the contact at index and passing it to ContactTile with the open
 * callback and a toggle function wrapping viewModel.
 */
package com.brilevio.simplephone.ui.list

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilevio.simplephone.domain.ContactSummary

internal class ContactGridItemRenderer(
    private val items: List<ContactSummary>,
    private val onOpenContact: (ContactSummary) -> Unit,
    private val viewModel: ContactListViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // remember keyed on viewModel reuses one toggle function across recompositions and builds
        // a new one only when viewModel changes.
        ContactTile(
            item = item,
            onOpenContact = onOpenContact,
            onToggleFavorite = remember(viewModel) { GridToggleFavoriteFunction(viewModel) },
        )
    }
}
