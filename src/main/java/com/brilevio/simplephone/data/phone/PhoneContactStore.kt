/*
 * Reads and edits the device address book through the Contacts content provider, with the
 * suspending calls moved onto the IO dispatcher. listSummaries merges a contacts query with phone
 * and email queries keyed by contact id. getDetails walks every data row of one contact, picks one
 * raw contact for edits, and hands its row ids to the form in a PhoneEditTarget. exportContacts
 * builds Card values and turns them into VCardContact entries. The `changes` flow is fed by a
 * ContentObserver, registered by listSummaries or getDetails once read access is granted, and by
 * tryEmit after local writes.
 */
package com.brilevio.simplephone.data.phone

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.brilevio.simplephone.data.vcard.VCardContact
import com.brilevio.simplephone.domain.ContactDetails
import com.brilevio.simplephone.domain.ContactPhone
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.domain.ContactSummary
import com.brilevio.simplephone.domain.PhoneEditTarget
import com.brilevio.simplephone.domain.PhoneRowTarget
import com.brilevio.simplephone.domain.PhotoSource
import com.brilevio.simplephone.domain.samePhoneNumber
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

// Matching key for a number: its last nine digits, all digits if fewer, or the trimmed text if it has none.
private fun String.phoneKey(): String {
    // Example: "0612 345 678" has the digits "0612345678", ten of them, so the key is "612345678",
    // while text with no digits such as "voicemail" keys on itself, trimmed.
    val digits = filter(Char::isDigit)
    return when {
        // Keeping only the last nine digits lets a number written with and without a country or
        // trunk prefix share one key.
        digits.length >= 9 -> digits.takeLast(9)
        digits.isNotEmpty() -> digits
        else -> trim()
    }
}

/**
 * The Context serves only to reach the content resolver and to run permission checks.
 */
class PhoneContactStore(private val context: Context) {

    /**
     * Internal so that the extension functions create, updatePhones and writePhoto use the same
     * resolver.
     */
    internal val resolver: ContentResolver = context.contentResolver

    // Emits when the Contacts provider reports a change, and after local edits.
    // The observer is registered lazily, gated on READ_CONTACTS, and stopped when access is lost.
    internal val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    /**
     * With no replay, an emission made while nobody collects is dropped, and tryEmit never
     * suspends, so the observer and the IO blocks can signal without waiting.
     */
    val changes: SharedFlow<Unit> = _changes

    /**
     * Set and read from IO-dispatcher threads, so the flag must be visible across threads; it is
     * true only while the observer is registered.
     */
    @Volatile
    private var observing = false
    /**
     * Its callbacks run on the main looper, and it ignores selfChange and the uri, so any change
     * under the Contacts uri emits one signal.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            _changes.tryEmit(Unit)
        }
    }

    /**
     * Registers with descendants included, so changes to any single contact uri also arrive; a
     * SecurityException leaves the flag false so a later call tries again.
     */
    private fun startObserving() {
        if (observing || !hasReadPermission()) return
        try {
            resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer)
            observing = true
        } catch (_: SecurityException) {
            observing = false
        }
    }

    /**
     * Errors from unregistering are swallowed and the flag is still cleared, so a later
     * startObserving can register afresh.
     */
    private fun stopObserving() {
        if (!observing) return
        try {
            resolver.unregisterContentObserver(observer)
        } catch (_: Exception) {
        }
        observing = false
    }

    /**
     * Checked on each call, so a permission revoked at runtime shows on the next query.
     */
    fun hasReadPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    fun hasWritePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** Resolve a number to the summary of its phone contact, or null. */
    suspend fun findByNumber(number: String): ContactSummary? = withContext(Dispatchers.IO) {
        // A blank number or missing read access returns null before any query is made.
        if (!hasReadPermission() || number.isBlank()) return@withContext null
        // Uri.encode keeps characters such as '+' or '#' from breaking the path segment that
        // PhoneLookup matches against.
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number),
        )
        val projection = arrayOf(
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.LOOKUP_KEY,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
            ContactsContract.PhoneLookup.STARRED,
        )
        // Any exception from the lookup yields null, the same result as no cursor or no match.
        runCatching {
            resolver.query(uri, projection, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // Only the first matching row is used, so a number shared by several contacts
                    // resolves to whichever one the provider returns first.
                    val id = c.getLong(0)
                    val lookupKey = c.getString(1) ?: ""
                    // A blank stored name falls back to the number as it was searched.
                    val name = c.getString(2)?.takeIf { it.isNotBlank() } ?: number
                    val thumb = c.getString(3)?.let { PhotoSource.ProviderUri(Uri.parse(it)) }
                    val starred = c.getInt(4) == 1
                    // The summary carries the searched number rather than the stored text, and no
                    // email.
                    ContactSummary(ContactRef.Phone(id, lookupKey), ContactStore.PHONE, name, number, null, thumb, starred)
                } else null
            }
        }.getOrNull()
    }

    /** All phone contacts as summaries, in sort-key order. */
    suspend fun listSummaries(): List<ContactSummary> = withContext(Dispatchers.IO) {
        // Losing read access also unregisters the observer, so no change signals arrive while the
        // list is empty.
        if (!hasReadPermission()) {
            stopObserving()
            return@withContext emptyList()
        }
        startObserving()
        // The LinkedHashMap keeps the SORT_KEY_PRIMARY order of the first query, and the later
        // phone and email passes fill entries in place by contact id.
        val results = LinkedHashMap<Long, Row>()
        val lookupKeys = HashMap<Long, String>()
        // If this query returns no cursor the whole method returns an empty list, without running
        // the phone and email passes.
        resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.STARRED,
            ),
            null,
            null,
            "${ContactsContract.Contacts.SORT_KEY_PRIMARY} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // Rows with an id of zero or below are skipped, so no summary is made for them.
                if (id <= 0) {
                    continue
                }
                lookupKeys[id] = c.getString(1) ?: ""
                val photo = c.getString(3)?.let { Uri.parse(it) }
                // A null or blank display name becomes the "(No name)" placeholder.
                val displayName = c.getString(2)?.takeIf { it.isNotBlank() } ?: "(No name)"
                val starred = c.getInt(4) == 1
                results[id] = Row(displayName, null, null, photo, starred)
            }
        } ?: return@withContext emptyList()

        // Sorting by IS_PRIMARY descending, then _ID ascending, makes the first row for each
        // contact its primary number or else the lowest row id; with rows 5 (not primary) and 9
        // (primary), row 9 wins.
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.IS_PRIMARY} DESC, ${ContactsContract.CommonDataKinds.Phone._ID} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Numbers belonging to contacts absent from the first pass are skipped.
                val existing = results[c.getLong(0)] ?: continue
                if (existing.phone == null) {
                    // A blank number stores null, so a later row of the same contact can still
                    // fill the slot.
                    existing.phone = c.getString(1)?.takeIf { it.isNotBlank() }
                }
            }
        }

        // Emails follow the same rule as phones: primary first, then lowest row id, with the first
        // non-blank address kept.
        resolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Email.IS_PRIMARY} DESC, ${ContactsContract.CommonDataKinds.Email._ID} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val existing = results[c.getLong(0)] ?: continue
                if (existing.email == null) {
                    existing.email = c.getString(1)?.takeIf { it.isNotBlank() }
                }
            }
        }

        // Mapping the LinkedHashMap keeps the sort-key order, and a missing lookup key becomes an
        // empty string.
        results.map { (id, partial) ->
            ContactSummary(
                ContactRef.Phone(id, lookupKeys[id] ?: ""),
                ContactStore.PHONE,
                partial.name,
                partial.phone,
                partial.email,
                partial.photo?.let { PhotoSource.ProviderUri(it) },
                partial.favorite,
            )
        }
    }

    /**
     * Returns null without read access, when the lookup uri matches nothing, when the provider
     * returns no cursor, or when no raw contact can be picked for edits.
     */
    suspend fun getDetails(contactId: Long, lookupKey: String): ContactDetails? = withContext(Dispatchers.IO) {
        if (!hasReadPermission()) {
            return@withContext null
        }
        startObserving()
        // The lookup uri combines the id and the key, and every later query uses the id the
        // provider returns rather than the argument.
        val uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey)
        resolver.query(
            uri,
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.STARRED,
            ),
            null,
            null,
            null,
        )?.use { c ->
            if (!c.moveToFirst()) {
                return@withContext null
            }
            val resolvedContactId = c.getLong(0)
            // An empty lookup key from the provider falls back to the key passed in.
            val resolvedLookupKey = c.getString(1).orEmpty().ifEmpty { lookupKey }
            val displayNameFromContact = c.getString(2)?.takeIf { it.isNotBlank() }
            val favorite = c.getInt(4) == 1

            var displayNameFromData: String? = null
            var primaryNameRowId: Long? = null
            var primaryPhoneFromData: String? = null
            var primaryPhoneRowId: Long? = null
            var primaryPhoneIsDefault = false
            var emailFromData: String? = null
            var emailRowId: Long? = null
            var notesFromData: String? = null
            var notesRowId: Long? = null
            var photoRawRowId: Long? = null
            val phones = mutableListOf<PhoneRecord>()

            // One query covers every data row of all raw contacts in the contact, ordered by row
            // id, so "first" in the branches below means the lowest row id.
            resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data._ID,
                    ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.IS_PRIMARY,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Note.NOTE,
                ),
                "${ContactsContract.Data.CONTACT_ID} = ?",
                arrayOf(resolvedContactId.toString()),
                "${ContactsContract.Data._ID} ASC",
            )?.use { data ->
                while (data.moveToNext()) {
                    val rowId = data.getLong(0)
                    val rawContactId = data.getLong(1)
                    when (data.getString(2)) {
                        // Only the first structured-name row is kept, and its row id becomes
                        // nameRowId.
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                            if (primaryNameRowId == null) {
                                displayNameFromData = data.getString(4)
                                primaryNameRowId = rowId
                            }
                        }
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                            val number = data.getString(5)?.takeIf { it.isNotBlank() }
                            if (number != null) {
                                val primary = data.getInt(3) == 1
                                phones.add(PhoneRecord(rawContactId = rawContactId, rowId = rowId, number = number, primary = primary))
                                // The first number is taken, then replaced only by the first row
                                // flagged primary; with rows 3 (not primary), 7 (primary) and 9
                                // (primary), row 7 is chosen and row 9 is ignored.
                                if (primaryPhoneRowId == null || (primary && !primaryPhoneIsDefault)) {
                                    primaryPhoneFromData = number
                                    primaryPhoneRowId = rowId
                                    primaryPhoneIsDefault = primary
                                }
                            }
                        }
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                            val address = data.getString(6)?.takeIf { it.isNotBlank() }
                            // Only the first non-blank address is kept; blank rows are skipped
                            // entirely.
                            if (address != null && emailRowId == null) {
                                emailFromData = address
                                emailRowId = rowId
                            }
                        }
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> {
                            val note = data.getString(7)?.takeIf { it.isNotBlank() }
                            // Only the first non-blank note is kept, together with its row id.
                            if (note != null && notesRowId == null) {
                                notesFromData = note
                                notesRowId = rowId
                            }
                        }
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE -> {
                            // Holds the raw contact id of the first photo row, which later builds
                            // the display_photo uri.
                            if (photoRawRowId == null) {
                                photoRawRowId = rawContactId
                            }
                        }
                    }
                }
            }

            // Prefer the device-local raw contact (no account type) for edits.
            var localRawContactId: Long? = null
            var firstRawContactId: Long? = null
            // Raw contacts come in id order, tracking both the first one seen and the first with
            // no account type.
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                ),
                "${ContactsContract.RawContacts.CONTACT_ID} = ?",
                arrayOf(resolvedContactId.toString()),
                "${ContactsContract.RawContacts._ID} ASC",
            )?.use { rawContacts ->
                while (rawContacts.moveToNext()) {
                    val rawContactId = rawContacts.getLong(0)
                    if (firstRawContactId == null) {
                        firstRawContactId = rawContactId
                    }
                    // A null ACCOUNT_TYPE marks a raw contact stored only on the device.
                    if (rawContacts.isNull(1) && localRawContactId == null) {
                        localRawContactId = rawContactId
                    }
                }
            }

            val fallbackRawContactId = localRawContactId ?: firstRawContactId
            // Looked up by number text, so it is the raw contact of the first record whose text
            // equals the chosen primary number.
            val primaryRawContactId = phones.firstOrNull { it.number == primaryPhoneFromData }?.rawContactId
            // Choice order: the device-local raw contact if it holds a number, else the owner of
            // the primary number, else the local or first raw contact. A contact with no raw
            // contacts returns null.
            val editableRawContactId = when {
                localRawContactId != null && phones.any { it.rawContactId == localRawContactId } -> localRawContactId
                primaryRawContactId != null -> primaryRawContactId
                else -> fallbackRawContactId
            } ?: return@withContext null

            // Only rows of the editable raw contact become phoneRows. updatePhones deletes exactly
            // these and inserts replacements under the same raw contact, so numbers on other raw
            // contacts stay untouched. They come in the order the form shows the numbers (primary
            // first), since updatePhones pairs numbers and rows by position.
            val editableRows = phones.filter { it.rawContactId == editableRawContactId }
                .sortedWith(ThenByRowIdComparator(PrimaryDescendingComparator()))

            // Numbers are deduplicated by phoneKey after sorting primary first, then by row id, so
            // "+1 555 123 4567" and "555-123-4567" share the key "551234567" and only the earlier
            // record stays.
            val seenNumbers = mutableSetOf<String>()
            val phoneOptions = phones
                .sortedWith(ThenByRowIdComparator(PrimaryDescendingComparator()))
                .mapNotNull { record ->
                    if (!seenNumbers.add(record.number.phoneKey())) {
                        return@mapNotNull null
                    }
                    ContactPhone(
                        number = record.number,
                        isPrimary = record.number == primaryPhoneFromData,
                        rowId = record.rowId,
                        rawContactId = record.rawContactId,
                        editable = record.rawContactId == editableRawContactId,
                    )
                }

            // The aggregate display name wins over the structured-name row, and an empty string is
            // used when both are missing.
            val name = displayNameFromContact
                ?: displayNameFromData
                ?: ""
            // Without a chosen primary the first deduplicated option is used, or null if the
            // contact has no numbers.
            val primary = primaryPhoneFromData ?: phoneOptions.firstOrNull()?.number

            ContactDetails(
                ref = ContactRef.Phone(resolvedContactId, resolvedLookupKey),
                store = ContactStore.PHONE,
                name = name,
                phone = primary,
                email = emailFromData,
                notes = notesFromData,
                photo = photoRawRowId?.let {
                    // Points at the full-size photo of the raw contact that owns the first photo
                    // row.
                    PhotoSource.ProviderUri(displayPhotoUri(it))
                },
                phoneTarget = PhoneEditTarget(
                    nameRowId = primaryNameRowId,
                    phoneRowId = primaryPhoneRowId,
                    emailRowId = emailRowId,
                    noteRowId = notesRowId,
                    primaryRawContactId = editableRawContactId,
                    photoRawContactId = photoRawRowId,
                    phoneRows = editableRows.map { record ->
                        PhoneRowTarget(
                            rowId = record.rowId,
                            rawContactId = record.rawContactId,
                        )
                    },
                ),
                favorite = favorite,
                phones = phoneOptions,
            )
        }
    }

    /**
     * Returns an empty list without read access, when the contacts query gives no cursor, or when
     * it finds no contacts.
     */
    suspend fun exportContacts(): List<VCardContact> = withContext(Dispatchers.IO) {
        if (!hasReadPermission()) {
            return@withContext emptyList()
        }
        val cards = LinkedHashMap<Long, Card>()
        resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ),
            null,
            null,
            "${ContactsContract.Contacts.SORT_KEY_PRIMARY} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Each contact starts with its name, with "(No name)" as the placeholder, and a
                // thumbnail uri; the map keeps sort-key order.
                cards[c.getLong(0)] = Card(
                    name = c.getString(1)?.takeIf { it.isNotBlank() } ?: "(No name)",
                    photoUri = c.getString(2),
                )
            }
        } ?: return@withContext emptyList()
        if (cards.isEmpty()) {
            return@withContext emptyList()
        }

        // Rows come only in contact-id order, so the order of numbers within a card follows the
        // provider, and a number that samePhoneNumber matches to one already on the card is
        // skipped.
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val card = cards[c.getLong(0)] ?: continue
                val number = c.getString(1)?.takeIf { it.isNotBlank() } ?: continue
                if (card.phones.none { samePhoneNumber(it, number) }) {
                    card.phones.add(number)
                }
            }
        }
        // Only the first non-blank address is kept; among several emails, which one comes first is
        // left to the provider.
        resolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
            ),
            null,
            null,
            "${ContactsContract.CommonDataKinds.Email.CONTACT_ID} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val card = cards[c.getLong(0)] ?: continue
                if (card.email == null) {
                    card.email = c.getString(1)?.takeIf { it.isNotBlank() }
                }
            }
        }
        // Notes are read from the generic Data table filtered by the note MIME type, keeping the
        // first non-blank note of each contact.
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Note.NOTE,
            ),
            "${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE),
            "${ContactsContract.Data.CONTACT_ID} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val card = cards[c.getLong(0)] ?: continue
                if (card.notes == null) {
                    card.notes = c.getString(1)?.takeIf { it.isNotBlank() }
                }
            }
        }

        // Photo bytes come from the thumbnail uri; a read that fails or opens no stream leaves the
        // photo null and the export goes on.
        cards.values.map { card ->
            VCardContact(
                name = card.name,
                phones = card.phones,
                email = card.email,
                notes = card.notes,
                photo = card.photoUri?.let { uri ->
                    runCatching {
                        resolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
                    }.getOrNull()
                },
            )
        }
    }

    /**
     * Deleting through the aggregate Contacts uri removes its raw contacts as well, and a change
     * signal follows.
     */
    suspend fun delete(contactId: Long): Boolean = withContext(Dispatchers.IO) {
        resolver.delete(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
            null,
            null,
        )
        _changes.tryEmit(Unit)
    }

    /**
     * STARRED is written as 1 or 0 on the aggregate contact, and a change signal follows.
     */
    suspend fun setStarred(contactId: Long, favorite: Boolean): Boolean = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(ContactsContract.Contacts.STARRED, if (favorite) 1 else 0)
        }
        resolver.update(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
            values,
            null,
            null,
        )
        _changes.tryEmit(Unit)
    }

    /** Force a contacts-change emission. */
    fun notifyChanged() {
        _changes.tryEmit(Unit)
    }

    /**
     * Streams the file into the raw contact's display photo opened for read and write; if no
     * descriptor is returned nothing is written, but the change signal is still sent.
     */
    suspend fun writePhoto(rawContactId: Long, file: File) = withContext(Dispatchers.IO) {
        resolver.openAssetFileDescriptor(displayPhotoUri(rawContactId), "rw")?.use { descriptor ->
            descriptor.createOutputStream().use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            }
        }
        notifyPhotoChanged(rawContactId)
    }

    /**
     * Deleting the display_photo uri clears the raw contact's full-size photo.
     */
    suspend fun removePhoto(rawContactId: Long) = withContext(Dispatchers.IO) {
        resolver.delete(displayPhotoUri(rawContactId), null, null)
        notifyPhotoChanged(rawContactId)
    }

    /**
     * Not suspending, so it runs on the caller's thread; any exception, or a null stream, yields
     * null.
     */
    fun readPhotoBytes(rawContactId: Long): ByteArray? =
        try {
            resolver.openInputStream(displayPhotoUri(rawContactId))?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        }

    /** Deletes every address-book contact whose name starts with [prefix]; returns how many matched. */
    fun deleteContactsWithNamePrefix(prefix: String): Int {
        // Ids are collected first so that deletions start after the cursor has closed; a % or _
        // inside prefix acts as a LIKE wildcard.
        val ids = mutableListOf<Long>()
        resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID),
            "${ContactsContract.Contacts.DISPLAY_NAME_PRIMARY} LIKE ?",
            arrayOf("$prefix%"),
            null,
        )?.use { c ->
            while (c.moveToNext()) ids.add(c.getLong(0))
        }
        // Each contact is deleted in its own call, and the count returned is the number matched.
        ids.forEach { resolver.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, it), null, null) }
        return ids.size
    }

    /** Whether a phone contact with this id still exists in the address book. */
    fun contactExists(contactId: Long): Boolean {
        // A missing cursor counts as not existing.
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
        resolver.query(uri, arrayOf(ContactsContract.Contacts._ID), null, null, null)?.use { c ->
            return c.moveToFirst()
        }
        return false
    }

    /** The `(contactId, lookupKey)` pair of the first contact whose name exactly equals [name], or null. */
    fun findContactByName(name: String): Pair<Long, String>? {
        // The match is exact, and with no sort order given, which contact comes first among those
        // sharing the name is up to the provider.
        resolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY),
            "${ContactsContract.Contacts.DISPLAY_NAME_PRIMARY} = ?",
            arrayOf(name),
            null,
        )?.use { c ->
            return if (c.moveToFirst()) c.getLong(0) to (c.getString(1) ?: "") else null
        }
        return null
    }

    /**
     * Addresses the raw contact's full-size photo and serves the read, write and delete photo
     * calls alike.
     */
    internal fun displayPhotoUri(rawContactId: Long): Uri =
        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId)
            .buildUpon()
            .appendPath("display_photo")
            .build()

    /**
     * Sends the same single change signal as the other writes.
     */
    internal fun notifyPhotoChanged(rawContactId: Long) {
        _changes.tryEmit(Unit)
    }
}
