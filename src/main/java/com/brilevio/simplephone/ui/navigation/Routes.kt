/*
 * Builds route strings for a contact's detail and edit destinations, with one pattern for each
 * ContactRef kind.
 */
package com.brilevio.simplephone.ui.navigation

import android.net.Uri
import com.brilevio.simplephone.domain.ContactRef

/**
 * Phone refs put the lookup key in an encoded query value, so contactId 42 with key "a b" gives
 * detail/phone/42?lookupKey=a%20b.
 */
fun ContactRef.detailRoute(): String = when (this) {
    is ContactRef.App -> "detail/app/$id"
    is ContactRef.Phone -> "detail/phone/$contactId?lookupKey=${Uri.encode(lookupKey)}"
}

fun ContactRef.editRoute(): String = when (this) {
    is ContactRef.App -> "edit/app/$id"
    is ContactRef.Phone -> "edit/phone/$contactId?lookupKey=${Uri.encode(lookupKey)}"
}
