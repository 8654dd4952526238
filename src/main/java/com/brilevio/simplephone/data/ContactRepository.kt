/*
 * Combines the app's own contact table (dao plus photoStore) and the phone's system contacts
 * (phoneStore) behind one set of calls keyed by ContactRef. Reads pick the store from the ref's
 * variant, and the favorites and recents tables are keyed by ref.stableKey for both stores. Export
 * encodes stored rows, plus phone contacts when read permission is granted, as vCards to a content
 * Uri. Import decodes vCards, normalizes them and skips any whose dedupe key already exists. Dao
 * work runs on Dispatchers.IO, and every phone-contact save or delete ends by clearing
 * PhotoBitmapLoader.
 */
package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.AppContactEntity
import com.brilevio.simplephone.data.local.RecentContactEntity
import com.brilevio.simplephone.data.local.allPhoneNumbers
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.RecentEntry
import android.content.Context
import android.net.Uri
import com.brilevio.simplephone.data.local.AppContactDao
import com.brilevio.simplephone.data.phone.PhoneContactStore
import com.brilevio.simplephone.data.phone.create
import com.brilevio.simplephone.data.phone.updatePhones
import com.brilevio.simplephone.data.phone.writePhoto
import com.brilevio.simplephone.data.photo.ContactPhotoStore
import com.brilevio.simplephone.data.photo.PhotoBitmapLoader
import com.brilevio.simplephone.data.vcard.VCardCodec
import com.brilevio.simplephone.data.vcard.VCardContact
import com.brilevio.simplephone.domain.ContactDetails
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.ContactPhone
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.domain.ContactSummary
import com.brilevio.simplephone.domain.PhoneEditTarget
import com.brilevio.simplephone.domain.PhotoChange
import com.brilevio.simplephone.domain.normalizeEmail
import com.brilevio.simplephone.domain.normalizeName
import com.brilevio.simplephone.domain.normalizeNotes
import com.brilevio.simplephone.domain.normalizePhone
import com.brilevio.simplephone.domain.samePhoneNumber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.map

/**
 * Rows with store "APP" need appId, and rows with "PHONE" need contactId, with a null lookupKey
 * becoming an empty string; any other store value or a missing id gives null.
 */
internal fun RecentContactEntity.toRecentEntry(): RecentEntry? =
    when {
        store == "APP" -> appId?.let { RecentEntry(ContactRef.App(it), openedAt) }
        store == "PHONE" -> contactId?.let {
            RecentEntry(ContactRef.Phone(it, lookupKey.orEmpty()), openedAt)
        }
        else -> null
    }

/**
 * Stored rows and imported cards build their keys the same way, so they compare equal. For
 * example, name " Ann ", phones ["123","456"] and email "A@x" give "ann|123|456|a@x"; phones are
 * neither trimmed nor lower-cased, and their order matters.
 */
internal fun AppContactEntity.dedupeKey(): String =
    dedupeKey(name, allPhoneNumbers(), email)

// Key of the form "name|phone1|phone2|...|email", with name and email trimmed and lower-cased.
internal fun dedupeKey(name: String, phones: List<String>, email: String?): String =
    "${name.trim().lowercase()}|${phones.joinToString("|")}|${email.orEmpty().trim().lowercase()}"

class ContactRepository(
    private val context: Context,
    internal val dao: AppContactDao,
    internal val photoStore: ContactPhotoStore,
    val phoneStore: PhoneContactStore
) {
    val appContacts: Flow<List<ContactSummary>> = ContactRepositoryMappedFlow(dao.observeAll(), this)

    val favoriteKeys: Flow<Set<String>> = SetFlow(dao.observeFavoriteKeys())

    /**
     * Rows that can't become a RecentEntry are dropped before collectors see the list.
     */
    val recents: Flow<List<RecentEntry>> = RecentEntryFlow(dao.observeRecents())

    val phoneChanges: SharedFlow<Unit> = phoneStore.changes

    suspend fun phoneSummaries(): List<ContactSummary> = phoneStore.listSummaries()

    /**
     * The phone store is asked first and wins on a match. Otherwise every app contact is loaded
     * and scanned in order, and the first one with any number matching under samePhoneNumber is
     * returned. Its summary shows the contact's first number, which may differ from the number
     * that matched.
     */
    suspend fun findContactByNumber(number: String): ContactSummary? {
        val target = number.trim()
        if (target.isEmpty()) return null

        phoneStore.findByNumber(target)?.let { return it }

        return withContext(Dispatchers.IO) {
            dao.getAll().firstOrNull { contact ->
                contact.allPhoneNumbers().any { phone -> samePhoneNumber(phone, target) }
            }?.let { contact ->
                val numbers = contact.allPhoneNumbers()
                ContactSummary(
                    ContactRef.App(contact.id),
                    ContactStore.APP,
                    contact.name,
                    numbers.firstOrNull(),
                    contact.email,
                    photoStore.source(contact.photoFile)
                )
            }
        }
    }

    /**
     * The favorite flag comes from the local table for both stores; for a phone contact it is
     * OR-ed with the phone store's own flag, so either source can mark it. For app contacts, only
     * the first number is flagged as primary (index 0).
     */
    suspend fun getDetails(ref: ContactRef): ContactDetails? {
        val isFavorite = dao.isFavorite(ref.stableKey)
        return when (ref) {
            is ContactRef.App -> withContext(Dispatchers.IO) {
                dao.getById(ref.id)?.let { contact ->
                    val numbers = contact.allPhoneNumbers()
                    ContactDetails(
                        ref = ref,
                        store = ContactStore.APP,
                        name = contact.name,
                        phone = numbers.firstOrNull(),
                        email = contact.email,
                        notes = contact.notes,
                        photo = photoStore.source(contact.photoFile),
                        phones = numbers.mapIndexed { index, number -> ContactPhone(number, index == 0) },
                        favorite = isFavorite
                    )
                }
            }
            is ContactRef.Phone -> phoneStore.getDetails(ref.contactId, ref.lookupKey)?.let { details ->
                details.copy(favorite = isFavorite || details.favorite)
            }
        }
    }

    // Also stars a phone contact in the phone's own store.
    suspend fun setFavorite(ref: ContactRef, favorite: Boolean) {
        withContext(Dispatchers.IO) {
            setFavoriteWork(ref, favorite)
        }
    }

    suspend fun recordOpened(ref: ContactRef) {
        withContext(Dispatchers.IO) {
            // Writes the store and ids, and prunes after every insert so the recent list stays
            // bounded.
            recordOpenedWork(ref)
        }
    }

    // An existing row is updated in place rather than inserted again.
    suspend fun saveAppContact(id: Long?, draft: ContactDraft, photoChange: PhotoChange): Long = withContext(Dispatchers.IO) {
        // saveAppContactWork takes photoChange before draft, the reverse of this method's order.
        saveAppContactWork(id, photoChange, draft)
    }

    suspend fun deleteAppContact(id: Long): Unit = withContext(Dispatchers.IO) {
        // The row is read before it is deleted, so its photo file name is still known for cleanup.
        val contact = dao.getById(id)
        dao.deleteById(id)
        photoStore.delete(contact?.photoFile)
        dao.deleteFavorite(ContactRef.App(id).stableKey)
        dao.deleteRecent(ContactRef.App(id).stableKey)
    }

    /**
     * Input is normalized first, and numbers that normalizePhone maps to null are dropped. A null
     * ref creates a new contact, where Keep and Remove have nothing to act on and only Replace
     * writes a photo.
     */
    suspend fun savePhoneContact(
        ref: ContactRef.Phone?,
        target: PhoneEditTarget?,
        draft: ContactDraft,
        photoChange: PhotoChange
    ) {
        val name = normalizeName(draft.name)
        val phones = draft.allPhones.mapNotNull(::normalizePhone)
        val email = normalizeEmail(draft.email)
        val notes = normalizeNotes(draft.notes)

        if (ref == null) {
            val contactId = phoneStore.create(name, phones, email, notes)
            when (photoChange) {
                PhotoChange.Keep -> Unit
                PhotoChange.Remove -> Unit
                is PhotoChange.Replace -> phoneStore.writePhoto(photoChange.file, contactId)
            }
        } else {
            // Editing without a target throws IllegalArgumentException before anything is written.
            requireNotNull(target) { "A phone target is required to edit a phone contact" }
            phoneStore.updatePhones(target, name, phones, email, notes)
            when (photoChange) {
                PhotoChange.Keep -> Unit
                // Remove acts only when the target has a photo raw contact. Replace writes onto
                // that raw contact, falling back to the primary raw contact.
                PhotoChange.Remove -> target.photoRawContactId?.let { phoneStore.removePhoto(it) }
                is PhotoChange.Replace -> phoneStore.writePhoto(photoChange.file, target.photoRawContactId ?: target.primaryRawContactId)
            }
        }
        // Runs after both the create and the edit branch, whatever the photo change was.
        PhotoBitmapLoader.clear()
    }

    suspend fun deletePhoneContact(contactId: Long) {
        phoneStore.delete(contactId)
        // Passes a wildcard pattern, for example "phone:42:%" for contactId 42, so favorites for
        // that contact are matched with any suffix.
        dao.deleteFavoritesWithPrefix("phone:$contactId:%")
        dao.deleteRecentPhoneContact(contactId)
        PhotoBitmapLoader.clear()
    }

    suspend fun clearAppContacts(): Unit = withContext(Dispatchers.IO) {
        dao.deleteAll()
    }

    /**
     * The returned count equals the number of stored app contacts written.
     */
    suspend fun exportAppContacts(uri: Uri): Int = withContext(Dispatchers.IO) {
        val cards = dao.getAll().map(::toVCard)
        writeCards(uri, cards)
        cards.size
    }

    suspend fun exportAllContacts(uri: Uri): Int = withContext(Dispatchers.IO) {
        // Phone contacts are appended after app contacts only when read permission is granted; the
        // returned size counts both.
        val cards = dao.getAll().map(::toVCard) + if (phoneStore.hasReadPermission()) phoneStore.exportContacts() else emptyList()
        writeCards(uri, cards)
        cards.size
    }

    /**
     * The whole file is encoded in memory and written as UTF-8. A null stream from the resolver
     * throws IllegalStateException, and use closes the stream afterwards.
     */
    private fun writeCards(uri: Uri, cards: List<VCardContact>) {
        val content = VCardCodec.encode(cards)
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(content.toByteArray(Charsets.UTF_8))
        } ?: error("Could not open the export file")
    }

    /**
     * The first number goes to phone and the rest to phones, so the card keeps the number order.
     */
    private fun toVCard(entity: AppContactEntity): VCardContact {
        val numbers = entity.allPhoneNumbers()
        return VCardContact(
            name = entity.name,
            phone = numbers.firstOrNull(),
            phones = numbers.drop(1),
            email = entity.email,
            notes = entity.notes,
            photo = photoStore.readBytes(entity.photoFile)
        )
    }

    /**
     * The whole file is read into memory as UTF-8 text, and a null input stream throws
     * IllegalStateException.
     */
    suspend fun importAppContacts(uri: Uri): Int = withContext(Dispatchers.IO) {
        val content = context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            reader.readText()
        } ?: error("Could not open the import file")

        val imported = VCardCodec.decode(content)
        // Seeding with the keys of stored contacts means re-importing the same file inserts
        // nothing.
        val existing = dao.getAll().map { contact ->
            contact.dedupeKey()
        }.toMutableSet()

        var count = 0
        imported.forEach { contact ->
            val name = normalizeName(contact.name)
            // Cards whose name normalizes to empty are skipped entirely.
            if (name.isEmpty()) return@forEach
            val phones = contact.allPhones.mapNotNull(::normalizePhone)
            val phone = phones.firstOrNull()
            // Extra numbers are stored joined by newlines, and null when there are none:
            // ["1","2","3"] gives phone "1" and phones "2\n3".
            val additionalPhones = phones.drop(1).joinToString("\n").takeIf { value -> value.isNotBlank() }
            val email = normalizeEmail(contact.email.orEmpty())
            val key = dedupeKey(name, phones, email)
            // The duplicate check happens before the photo is persisted, so skipped cards leave no
            // photo file behind.
            if (key in existing) return@forEach

            val photoFile = contact.photo?.let(photoStore::persist)
            dao.insert(
                AppContactEntity(
                    name = name,
                    phone = phone,
                    phones = additionalPhones,
                    email = email,
                    notes = normalizeNotes(contact.notes.orEmpty()),
                    photoFile = photoFile
                )
            )
            // Recording the new key also skips duplicates later in the same file. count counts
            // only inserted rows.
            existing += key
            count++
        }
        count
    }

    /** Test support: inserts a real system phone contact through the production write path. */
    suspend fun createPhoneForTest(draft: ContactDraft): Long {
        // Uses the same normalization as savePhoneContact, but writes no photo and doesn't clear
        // PhotoBitmapLoader.
        return phoneStore.create(
            name = normalizeName(draft.name),
            phones = draft.allPhones.mapNotNull(::normalizePhone),
            email = normalizeEmail(draft.email),
            notes = normalizeNotes(draft.notes)
        )
    }
}
