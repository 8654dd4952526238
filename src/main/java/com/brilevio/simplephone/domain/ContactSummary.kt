package com.brilevio.simplephone.domain

/** One contact row (app-store or phone-book), normalized for the list. */
data class ContactSummary(
    val ref: ContactRef,
    val store: ContactStore,
    val name: String,
    val phone: String?,
    val email: String?,
    val photo: PhotoSource?,
    /** Whether the contact is starred as a favorite. */
    val favorite: Boolean = false,
)
