package com.brilevio.simplephone.domain

/**
 * Resolved sender identity for a [Message]: contact name, phone and photo.
 */
data class MessageContact(val name: String, val phone: String, val photo: PhotoSource?)
