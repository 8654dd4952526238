/*
 * Pairs a contact's name with whether it is starred.
 */
package com.brilevio.simplephone.data

data class KnownContact(val name: String, val starred: Boolean)
