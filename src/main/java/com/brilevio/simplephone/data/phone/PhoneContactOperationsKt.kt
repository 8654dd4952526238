/*
 * Turns a PhoneOp list into ContentProviderOperations for one contacts batch, producing exactly
 * one operation per op. The JvmName fixes the class name that Java callers use. Inserts go to
 * RawContacts or Data. Updates and row deletes target a single Data row by appending its id to the
 * URI. DeleteContact deletes by appending its id to the Contacts URI.
 */
@file:JvmName("PhoneContactOperationsKt")

package com.brilevio.simplephone.data.phone

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

/**
 * Output order matches input order, which back references depend on. New raw contacts keep the
 * default aggregation, so each gets a contact that contact queries find.
 */
fun List<PhoneOp>.toContentProviderOperations(): ArrayList<ContentProviderOperation> =
    mapTo(ArrayList(size)) { op ->
        when (op) {
            is PhoneOp.InsertRawContact -> ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, op.accountName)
                .withValue(RawContacts.ACCOUNT_TYPE, op.accountType)
                .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT)
                .build()

            is PhoneOp.InsertData -> ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValue(Data.MIMETYPE, op.mimeType)
                .run {
                    // A back reference takes the raw contact id from the result of the op at that
                    // index in the same batch. For example, index 0 points to the InsertRawContact
                    // that insert puts first.
                    val builder = if (op.rawContactBackRef != null) {
                        withValueBackReference(Data.RAW_CONTACT_ID, op.rawContactBackRef)
                    } else {
                        withValue(Data.RAW_CONTACT_ID, op.rawContactId)
                    }
                    // Each map entry is added with withValue in turn, starting from the builder
                    // chosen above.
                    op.values.entries.fold(builder) { acc, (key, value) -> acc.withValue(key, value) }
                }
                .build()

            is PhoneOp.UpdateData -> ContentProviderOperation
                .newUpdate(ContentUris.withAppendedId(Data.CONTENT_URI, op.rowId))
                .withValues(op.values.toContentValues())
                .build()

            is PhoneOp.DeleteData -> ContentProviderOperation
                .newDelete(ContentUris.withAppendedId(Data.CONTENT_URI, op.rowId))
                .build()

            is PhoneOp.DeleteContact -> ContentProviderOperation
                .newDelete(ContentUris.withAppendedId(Contacts.CONTENT_URI, op.contactId))
                .build()
        }
    }

/**
 * A null becomes an explicit column null, which clears that column on update. Types with no branch
 * of their own are stored as their toString text.
 */
private fun Map<String, Any?>.toContentValues(): ContentValues =
    ContentValues(size).apply {
        forEach { (key, value) ->
            when (value) {
                null -> putNull(key)
                is String -> put(key, value)
                is Int -> put(key, value)
                is Long -> put(key, value)
                is Boolean -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }
