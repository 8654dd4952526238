/*
 * Immutable record of one contact with one number, star flag and optional photo.
 */
package com.brilevio.simplephone.domain

data class ContactEntry(val contactId: Long, val lookupKey: String, val name: String, val number: String, val starred: Boolean, val photoUri: String?)
