/*
 * Mutable per-contact holder that exportContacts fills before building VCardContact values.
 */
package com.brilevio.simplephone.data.phone

data class Card(val name: String, val photoUri: String?, val phones: MutableList<String> = mutableListOf(), var email: String? = null, var notes: String? = null)
