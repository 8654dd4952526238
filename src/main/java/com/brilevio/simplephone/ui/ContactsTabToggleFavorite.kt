package com.brilevio.simplephone.ui

import com.brilevio.simplephone.domain.ContactEntry

/**
 * Behaves the same as FavoritesTabToggleFavorite; both only call toggleFavorite.
 */
internal class ContactsTabToggleFavorite(
    private val viewModel: CallViewModel,
) : (ContactEntry) -> Unit {
    override fun invoke(contact: ContactEntry) {
        viewModel.toggleFavorite(contact)
    }
}
