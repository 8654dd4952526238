/*
 * Checks two rules under the contact jobs through the real app objects: how a vCard import skips
 * duplicates, and how the database upgrades from schema version 1. Both tests run inside
 * runBlocking, so every suspending repository and DAO call has finished before its assert. AppTest
 * clears the database singleton before each test, so each one opens its file anew. The import test
 * stores one contact and then imports a five-card file twice. The migration test writes a
 * version-1 file by hand, so AppDatabase.get has to upgrade it when opening.
 */
package com.brilevio.simplephone.contacts

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.brilevio.simplephone.AppTest
import com.brilevio.simplephone.data.local.AppContactEntity
import com.brilevio.simplephone.data.local.AppDatabase
import com.brilevio.simplephone.data.local.FavoriteRefEntity
import com.brilevio.simplephone.data.local.RecentContactEntity
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.PhotoChange
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The repository and database rules under the contact jobs. */
class ContactDataTest : AppTest() {
    @Test
    fun importSkipsStoredAndRepeatedCardsAndNamelessOnes() = runBlocking {
        val repository = app.repository
        // A null first argument creates a new App contact; the first card of the file has to match
        // this stored row.
        repository.saveAppContact(null, ContactDraft(name = "Ann Lee", phone = "555 1", email = "ann@x.org"), PhotoChange.Keep)
        val file = File(app.cacheDir, "in.vcf")
        file.writeText(
            listOf(
                // Same contact: name and email differ only in case and spaces.
                "BEGIN:VCARD", "FN: ann lee ", "TEL:555 1", "EMAIL:ANN@x.org", "END:VCARD",
                // Same name, another number: a different contact.
                "BEGIN:VCARD", "FN:Ann Lee", "TEL:555 2", "END:VCARD",
                "BEGIN:VCARD", "FN:Bo", "END:VCARD",
                "BEGIN:VCARD", "FN:Bo", "END:VCARD",
                "BEGIN:VCARD", "TEL:555 3", "END:VCARD",
            ).joinToString("\r\n"),
        )
        // Only two of the five cards are new. Card 1 matches the stored contact once name and
        // email are trimmed and lowered. Card 2 has the same name but another number. Card 3 adds
        // Bo, card 4 repeats card 3 within the file, and card 5 has no name.
        assertEquals(2, repository.importAppContacts(Uri.fromFile(file)))
        val stored = AppDatabase.get(app).appContactDao().getAll().map { it.name to it.phone }
        // Sorting by phone, with Bo's null phone mapped to "z", gives a fixed order whatever order
        // getAll returns.
        assertEquals(listOf("Ann Lee" to "555 1", "Ann Lee" to "555 2", "Bo" to null), stored.sortedBy { it.second ?: "z" })
        // Importing the same file again adds nothing.
        assertEquals(0, repository.importAppContacts(Uri.fromFile(file)))
    }

    @Test
    fun databaseMigratesFromVersionOneKeepingContacts() = runBlocking {
        // Writes straight to the file AppDatabase opens by this name, so the parent directory is
        // created first.
        val path = app.getDatabasePath("simple-contacts.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL(
                "CREATE TABLE app_contacts (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, " +
                    "phone TEXT, email TEXT, notes TEXT, photoFile TEXT)",
            )
            db.execSQL("INSERT INTO app_contacts (name, phone, email) VALUES ('Old Ann', '555 1', 'ann@x.org')")
            // Setting user_version to 1 makes the next open treat the file as the old schema and
            // run the upgrades.
            db.version = 1
        }
        val dao = AppDatabase.get(app).appContactDao()
        // The row keeps id 1 and equals an entity with only name, phone and email set, so the
        // upgrade kept the data.
        assertEquals(listOf(AppContactEntity(1, "Old Ann", "555 1", "ann@x.org")), dao.getAll())
        // The tables added by 1->2 and the column added by 2->3 are usable.
        dao.upsertFavorite(FavoriteRefEntity("app:1", 5))
        dao.upsertRecent(RecentContactEntity("app:1", "APP", 1, null, null, 6))
        dao.update(AppContactEntity(1, "Old Ann", "555 1", phones = "555 2"))
        // phones is the column the 2->3 step added; reading back the written value shows the
        // column exists.
        assertEquals("555 2", dao.getById(1)?.phones)
        assertEquals(true, dao.isFavorite("app:1"))
    }
}
