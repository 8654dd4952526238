package com.brilevio.simplephone.stubs

// Stand-in for the phone's call-log provider (authority call_log), which Robolectric does not
// have. It answers only what the app uses: calls under content://call_log/calls with number,
// cached name, type, date and duration, queried by the dialer's recents and inserted as the
// phone records them. Rows live in an in-memory SQLite database.

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog

class CallLogProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, " +
                "type INTEGER, date INTEGER, duration INTEGER DEFAULT 0)",
        )
        return true
    }

    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val inserted = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insertOrThrow(table(uri), null, values))
        context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("The app does not update calls")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("The app does not delete calls")

    private fun table(uri: Uri): String {
        require(uri == CallLog.Calls.CONTENT_URI) { "Unknown URI $uri" }
        return "calls"
    }
}
