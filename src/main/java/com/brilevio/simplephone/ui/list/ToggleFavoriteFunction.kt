/*
 * Exposes the view model's toggleFavorite as a function value that takes a contact and forwards it
 * unchanged.
 */
package com.brilevio.simplephone.ui.list

import com.brilevio.simplephone.domain.ContactSummary

internal class ToggleFavoriteFunction(
    private val viewModel: ContactListViewModel,
) : (ContactSummary) -> Unit {
    override fun invoke(contact: ContactSummary) = viewModel.toggleFavorite(contact)
}
