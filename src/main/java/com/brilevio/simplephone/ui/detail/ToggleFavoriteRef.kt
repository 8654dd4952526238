package com.brilevio.simplephone.ui.detail

// Bound reference to ContactDetailViewModel.toggleFavorite.
internal class ToggleFavoriteRef(private val viewModel: ContactDetailViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleFavorite()
    }
}
