package com.brilevio.simplephone.ui.detail

// Bound reference to ContactDetailViewModel.toggleFavorite.
internal class ContactDetailScreenKtContactDetailScreen2311(private val receiver: Any?) : Function0<Unit> {

    /**
     * The bound receiver must be a ContactDetailViewModel, or this cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as ContactDetailViewModel).toggleFavorite()
    }
}
