/*
 * Draws one list row by taking the contact at index and handing it to ContactRow with the open
 * callback and a toggle function wrapping viewModel.
 */
package com.brilevio.simplephone.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilevio.simplephone.domain.ContactSummary

internal class ContactListItemRenderer(
    private val items: List<ContactSummary>,
    private val onOpenContact: (ContactSummary) -> Unit,
    private val viewModel: ContactListViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // remember(viewModel) keeps one ToggleFavoriteFunction across recompositions and rebuilds
        // it only when viewModel changes.
        ContactRow(
            item = item,
            onOpenContact = onOpenContact,
            onToggleFavorite = remember(viewModel) { ToggleFavoriteFunction(viewModel) },
        )
    }
}
