/*
 * Full view of one stored contact. Phones defaults to a one-entry list built from phone with true,
 * or stays empty when phone is null.
 */
package com.brilevio.simplephone.domain

data class ContactDetails(
    val ref: ContactRef,
    val store: ContactStore,
    val name: String,
    val phone: String?,
    val email: String?,
    val notes: String?,
    val photo: PhotoSource?,
    val phoneTarget: PhoneEditTarget? = null,
    val favorite: Boolean = false,
    val phones: List<ContactPhone> = phone?.let { listOf(ContactPhone(it, true)) } ?: emptyList(),
)
