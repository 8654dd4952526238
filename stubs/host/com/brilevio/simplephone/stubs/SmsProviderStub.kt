package com.brilevio.simplephone.stubs

// Stand-in for the phone's SMS provider (authorities sms and mms-sms), which Robolectric does not
// have. It answers only what the app uses: messages under content://sms (insert, query, update and
// delete by selection, update of content://sms/<id>) and the thread id that
// Telephony.Threads.getOrCreateThreadId asks content://mms-sms/threadID for. Rows live in an
// in-memory SQLite database.

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Telephony
import android.telephony.PhoneNumberUtils

open class SmsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, " +
                "body TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, type INTEGER, " +
                "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1)",
        )
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient TEXT NOT NULL)")
        return true
    }

    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor = when (matcher.match(uri)) {
        MESSAGES -> db.query("sms", projection, selection, selectionArgs, null, null, sortOrder)
        THREAD_ID -> MatrixCursor(arrayOf(Telephony.Threads._ID)).apply {
            addRow(arrayOf(threadId(uri.getQueryParameters("recipient").joinToString(" "))))
        }
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    // The thread of an address, matched loosely as the phone does, or a new one.
    @Suppress("DEPRECATION")
    private fun threadId(recipient: String): Long =
        db.rawQuery("SELECT _id, recipient FROM threads ORDER BY _id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }
                .firstOrNull { (_, known) -> known == recipient || PhoneNumberUtils.compare(context, known, recipient) }
                ?.first
        } ?: db.insertOrThrow("threads", null, ContentValues().apply { put("recipient", recipient) })

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        if (matcher.match(uri) != MESSAGES) throw IllegalArgumentException("Unknown URI $uri")
        val row = ContentValues(values ?: ContentValues())
        // As on the phone, a message without a thread joins its address's thread.
        if (row.getAsLong(Telephony.Sms.THREAD_ID) == null) {
            row.put(Telephony.Sms.THREAD_ID, threadId(row.getAsString(Telephony.Sms.ADDRESS).orEmpty()))
        }
        val inserted = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insertOrThrow("sms", null, row))
        changed()
        return inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = when (matcher.match(uri)) {
            MESSAGES -> db.update("sms", values, selection, selectionArgs)
            MESSAGE_ID -> db.update("sms", values, "_id = ?", arrayOf(uri.lastPathSegment))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        changed()
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (matcher.match(uri) != MESSAGES) throw IllegalArgumentException("Unknown URI $uri")
        val count = db.delete("sms", selection, selectionArgs)
        changed()
        return count
    }

    // The Messages screens observe Telephony.Sms.CONTENT_URI.
    private fun changed() = context!!.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null)

    private companion object {
        const val MESSAGES = 1
        const val MESSAGE_ID = 2
        const val THREAD_ID = 3

        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("sms", null, MESSAGES)
            addURI("sms", "#", MESSAGE_ID)
            addURI("mms-sms", "threadID", THREAD_ID)
        }
    }
}
