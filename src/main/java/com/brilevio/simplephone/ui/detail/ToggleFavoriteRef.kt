package com.brilevio.simplephone.ui.detail

// Bound reference to ContactDetailViewModel.toggleFavorite.
internal class ToggleFavoriteRef(private val viewModel: ContactDetailViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite()
    }
}
