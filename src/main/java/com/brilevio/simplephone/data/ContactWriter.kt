/*
 * Inserts one new contact into the system contacts provider as a single batch of three inserts on
 * Dispatchers.IO. The first insert creates a raw contact with no account and default aggregation.
 * A structured-name row and a mobile phone row follow, each linked to it by a back-reference to
 * operation 0. The new raw contact's id is read from the first result's Uri, and the call throws
 * if no Uri comes back.
 */
package com.brilevio.simplephone.data

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ContactWriter {
    suspend fun addContact(context: Context, name: String, phone: String): Long =
        withContext(Dispatchers.IO) {
            // The raw contact insert must stay first, because both data rows take RAW_CONTACT_ID
            // from result index 0. The same name fills both the display name and the given name.
            val operations = arrayListOf(
                // Local raw contact (no account), aggregated as usual so that it shows among the contacts.
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(
                        ContactsContract.RawContacts.AGGREGATION_MODE,
                        ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT,
                    ).build(),
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ).withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        name,
                    ).withValue(
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        name,
                    ).build(),
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ).withValue(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        phone,
                    ).withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                    ).build(),
            )
            // Only the first result, the raw contact insert, is used; the data rows' results are
            // ignored.
            val result = context.contentResolver.applyBatch(
                ContactsContract.AUTHORITY,
                operations,
            ).firstOrNull()?.uri
            // checkNotNull throws IllegalStateException with this message when the batch yields no
            // Uri.
            checkNotNull(result) { "The contact was not created" }
            // parseId reads the trailing id segment of the Uri, which is the raw contact id rather
            // than an aggregated contact id.
            ContentUris.parseId(result)
        }
}
