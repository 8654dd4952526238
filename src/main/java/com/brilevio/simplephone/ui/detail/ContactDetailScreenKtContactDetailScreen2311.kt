package com.brilevio.simplephone.ui.detail

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ContactDetailViewModel.toggleFavorite.
internal class ContactDetailScreenKtContactDetailScreen2311(obj: Any?) :
    FunctionReferenceImpl(0, obj, ContactDetailViewModel::class.java, "toggleFavorite", "toggleFavorite()V", 0),
    Function0<Unit> {

    /**
     * The bound receiver must be a ContactDetailViewModel, or this cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as ContactDetailViewModel).toggleFavorite()
    }
}
