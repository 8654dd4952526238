/*
 * Wraps the view model's favorite toggle as a function value that passes each contact straight
 * through.
 */
package com.brilevio.simplephone.ui.list

import com.brilevio.simplephone.domain.ContactSummary

internal class GridToggleFavoriteFunction(
    private val viewModel: ContactListViewModel,
) : (ContactSummary) -> Unit {
    override fun invoke(contact: ContactSummary) = viewModel.toggleFavorite(contact)
}
