package com.brilevio.simplephone.domain

/**
 * A single phone number attached to a contact.
 *
 * @param number raw number as stored.
 * @param isPrimary whether this number is marked as primary.
 * @param rowId data row id, if known.
 * @param rawContactId owning raw contact id, if known.
 * @param editable whether this number may be edited.
 */
data class ContactPhone(
    val number: String,
    val isPrimary: Boolean = false,
    val rowId: Long? = null,
    val rawContactId: Long? = null,
    val editable: Boolean = true,
)
