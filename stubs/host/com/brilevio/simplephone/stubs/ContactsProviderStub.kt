package com.brilevio.simplephone.stubs

// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// does not have. It answers only the URIs, columns, selections and sort orders the app uses:
// raw contacts, data rows, contacts (one per raw contact: no aggregation; none for a raw contact
// inserted with AGGREGATION_MODE_DISABLED, as on the phone), lookup URIs, the phone
// and email views, PhoneLookup's filter URI and a raw contact's display photo. Rows live in an
// in-memory SQLite database; display photos are files, as the real provider keeps them.

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.PhoneNumberUtils
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var photoDir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // data1 to data6 hold what the app writes: name parts, number or address and type, note.
        val dataColumns = (1..6).joinToString("") { ", data$it" }
        db.execSQL(
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, " +
                "account_type TEXT, aggregation_mode INTEGER, starred INTEGER NOT NULL DEFAULT 0, lookup TEXT)",
        )
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, " +
                "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0$dataColumns)",
        )
        // A contact per raw contact: its name is the first StructuredName row's display name, and
        // both photo URIs point at the display photo once a Photo row exists.
        val photoUri = "'${ContactsContract.RawContacts.CONTENT_URI}/' || _id || '/display_photo'"
        db.execSQL(
            "CREATE VIEW view_contacts AS SELECT _id, lookup, starred, display_name, " +
                "lower(display_name) AS sort_key, " +
                "CASE WHEN has_photo THEN $photoUri END AS photo_uri, " +
                "CASE WHEN has_photo THEN $photoUri END AS photo_thumb_uri " +
                "FROM (SELECT r._id AS _id, r.lookup AS lookup, r.starred AS starred, " +
                "(SELECT data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = " +
                "'${StructuredName.CONTENT_ITEM_TYPE}' ORDER BY d._id LIMIT 1) AS display_name, " +
                "EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = " +
                "'${Photo.CONTENT_ITEM_TYPE}') AS has_photo FROM raw_contacts r " +
                "WHERE ifnull(r.aggregation_mode, 0) != ${ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED})",
        )
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT *, _id AS contact_id FROM raw_contacts")
        db.execSQL("CREATE VIEW view_data AS SELECT *, raw_contact_id AS contact_id FROM data")
        // Rows start empty, so photos of an earlier instance go too.
        photoDir = context!!.getDir("contacts_stub_photos", Context.MODE_PRIVATE)
        photoDir.listFiles()?.forEach { it.delete() }
        return true
    }

    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val (view, clause, args) = when (matcher.match(uri)) {
            CONTACTS -> Triple("view_contacts", null, emptyList())
            CONTACT_ID -> Triple("view_contacts", "_id = ?", listOf(uri.lastPathSegment!!))
            // Contacts.getLookupUri: the contact is found by its lookup key.
            LOOKUP_ID -> Triple("view_contacts", "lookup = ?", listOf(uri.pathSegments[2]))
            RAW_CONTACTS -> Triple("view_raw_contacts", null, emptyList())
            DATA -> Triple("view_data", null, emptyList())
            PHONES -> Triple("view_data", "mimetype = ?", listOf(Phone.CONTENT_ITEM_TYPE))
            EMAILS -> Triple("view_data", "mimetype = ?", listOf(Email.CONTENT_ITEM_TYPE))
            PHONE_LOOKUP -> {
                val ids = contactIdsWithNumber(uri.lastPathSegment.orEmpty())
                Triple("view_contacts", "_id IN (${ids.joinToString { "?" }})", ids)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        val where = listOfNotNull(clause, selection).joinToString(" AND ") { "($it)" }.ifEmpty { null }
        val allArgs = (args + selectionArgs.orEmpty()).toTypedArray()
        return db.query(view, projection, where, allArgs, null, null, sortOrder)
    }

    // PhoneLookup matches numbers loosely, as the phone does ("+1 555 0100" finds "555-0100").
    @Suppress("DEPRECATION")
    private fun contactIdsWithNumber(number: String): List<String> =
        db.rawQuery("SELECT contact_id, data1 FROM view_data WHERE mimetype = ?", arrayOf(Phone.CONTENT_ITEM_TYPE)).use { c ->
            buildList {
                while (c.moveToNext()) {
                    if (PhoneNumberUtils.compare(context, c.getString(1), number)) add(c.getLong(0).toString())
                }
            }.distinct()
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val inserted = when (matcher.match(uri)) {
            RAW_CONTACTS -> {
                row.put(ContactsContract.Contacts.LOOKUP_KEY, UUID.randomUUID().toString())
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, row))
            }
            DATA -> ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, row))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        changed()
        return inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = when (matcher.match(uri)) {
            // Only STARRED is written on a contact; it is kept on its raw contact.
            CONTACT_ID -> db.update("raw_contacts", values, "_id = ?", arrayOf(uri.lastPathSegment))
            DATA_ID -> db.update("data", values, "_id = ?", arrayOf(uri.lastPathSegment))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        changed()
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val match = matcher.match(uri)
        require(match == CONTACT_ID || match == DATA_ID || match == DISPLAY_PHOTO) { "Unknown URI $uri" }
        val id = uri.pathSegments[1]
        val count = when (match) {
            // A contact goes with its raw contact, its data rows and its photo.
            CONTACT_ID -> {
                db.delete("data", "raw_contact_id = ?", arrayOf(id))
                photoFile(id).delete()
                db.delete("raw_contacts", "_id = ?", arrayOf(id))
            }
            DATA_ID -> db.delete("data", "_id = ?", arrayOf(id))
            else -> {
                photoFile(id).delete()
                db.delete("data", "raw_contact_id = ? AND mimetype = ?", arrayOf(id, Photo.CONTENT_ITEM_TYPE))
            }
        }
        changed()
        return count
    }

    /**
     * A raw contact's display photo: "r" reads the stored photo, a mode with "w" replaces it and
     * gives the raw contact the Photo data row that detail queries find photos by.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (matcher.match(uri) != DISPLAY_PHOTO) throw FileNotFoundException(uri.toString())
        val rawId = uri.pathSegments[1]
        val file = photoFile(rawId)
        if ("w" !in mode) {
            if (!file.exists()) throw FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        val exists = db.rawQuery("SELECT 1 FROM raw_contacts WHERE _id = ?", arrayOf(rawId)).use { it.moveToFirst() }
        if (!exists) throw FileNotFoundException(uri.toString())
        file.delete()
        val hasRow = db.rawQuery(
            "SELECT 1 FROM data WHERE raw_contact_id = ? AND mimetype = ?",
            arrayOf(rawId, Photo.CONTENT_ITEM_TYPE),
        ).use { it.moveToFirst() }
        if (!hasRow) {
            db.insertOrThrow("data", null, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, rawId.toLong())
                put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
            })
        }
        changed()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }

    private fun photoFile(rawId: String) = File(photoDir, "$rawId.jpg")

    // Observers watch Contacts.CONTENT_URI with descendants; every write changes some contact.
    private fun changed() = context!!.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)

    private companion object {
        const val CONTACTS = 1
        const val CONTACT_ID = 2
        const val LOOKUP_ID = 3
        const val RAW_CONTACTS = 4
        const val DISPLAY_PHOTO = 5
        const val DATA = 6
        const val DATA_ID = 7
        const val PHONES = 8
        const val EMAILS = 9
        const val PHONE_LOOKUP = 10

        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = ContactsContract.AUTHORITY
            addURI(authority, "contacts", CONTACTS)
            addURI(authority, "contacts/#", CONTACT_ID)
            addURI(authority, "contacts/lookup/*/#", LOOKUP_ID)
            addURI(authority, "raw_contacts", RAW_CONTACTS)
            addURI(authority, "raw_contacts/#/display_photo", DISPLAY_PHOTO)
            addURI(authority, "data", DATA)
            addURI(authority, "data/#", DATA_ID)
            addURI(authority, "data/phones", PHONES)
            addURI(authority, "data/emails", EMAILS)
            addURI(authority, "phone_lookup/*", PHONE_LOOKUP)
        }
    }
}
