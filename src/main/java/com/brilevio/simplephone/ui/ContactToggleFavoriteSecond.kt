package com.brilevio.simplephone.ui

import com.brilevio.simplephone.domain.ContactEntry

/**
 * Behaves the same as ContactToggleFavoriteFirst; both only call toggleFavorite.
 */
internal class ContactToggleFavoriteSecond(
    private val `$viewModel`: CallViewModel,
) : (ContactEntry) -> Unit {
    override fun invoke(contact: ContactEntry) {
        `$viewModel`.toggleFavorite(contact)
    }
}
