/*
 * Builds ordered lists of PhoneOp values that describe inserting, editing or deleting a phone
 * contact, without touching the provider itself. An insert starts with a new raw contact, and
 * every data row after it refers back to that first op by index 0. An update compares the edited
 * fields with the row ids held in a PhoneEditTarget and chooses an update, an insert or a delete
 * for each field. The single-phone overloads wrap the phone in a list and drop a null, then call
 * the list forms.
 */
package com.brilevio.simplephone.data.phone

import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.brilevio.simplephone.domain.PhoneEditTarget
import com.brilevio.simplephone.domain.PhoneRowTarget

object PhoneContactOperations {
    /**
     * A null phone becomes an empty list, so no phone row is added.
     */
    fun insert(
        name: String,
        phone: String?,
        email: String?,
        notes: String?,
    ): List<PhoneOp> = insert(name, listOfNotNull(phone), email, notes)

    fun insert(
        name: String,
        phones: List<String>,
        email: String?,
        notes: String?,
    ): List<PhoneOp> = buildList {
        // This must stay at index 0, because every InsertData below uses back reference 0 to get
        // the new raw contact's id. Account name and type are both null.
        add(PhoneOp.InsertRawContact(null, null))
        // The name row is always added, even when the name is blank.
        add(PhoneOp.InsertData(rawContactBackRef = 0, mimeType = StructuredName.CONTENT_ITEM_TYPE, values = nameValues(name)))
        // Numbers are trimmed and blank ones dropped, and duplicates are kept. For example, [" 555
        // ", ""] gives one mobile row holding "555".
        phones.map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { number ->
                add(PhoneOp.InsertData(
                    rawContactBackRef = 0,
                    mimeType = Phone.CONTENT_ITEM_TYPE,
                    values = mapOf(Phone.NUMBER to number, Phone.TYPE to Phone.TYPE_MOBILE)
                ))
            }
        // A null or blank email adds nothing; a non-blank one is stored untrimmed.
        if (!email.isNullOrBlank()) {
            add(PhoneOp.InsertData(
                rawContactBackRef = 0,
                mimeType = Email.CONTENT_ITEM_TYPE,
                values = mapOf(Email.ADDRESS to email, Email.TYPE to Email.TYPE_OTHER)
            ))
        }
        if (!notes.isNullOrBlank()) {
            add(PhoneOp.InsertData(
                rawContactBackRef = 0,
                mimeType = Note.CONTENT_ITEM_TYPE,
                values = mapOf(Note.NOTE to notes)
            ))
        }
    }

    /**
     * A null phone becomes an empty list, which makes updatePhones delete every existing phone
     * row.
     */
    fun update(
        target: PhoneEditTarget,
        name: String,
        phone: String?,
        email: String?,
        notes: String?,
    ): List<PhoneOp> = updatePhones(target, name, listOfNotNull(phone), email, notes)

    /**
     * New rows attach straight to primaryRawContactId rather than through a back reference,
     * because the raw contact already exists.
     */
    fun updatePhones(
        target: PhoneEditTarget,
        name: String,
        phones: List<String>,
        email: String?,
        notes: String?,
    ): List<PhoneOp> = buildList {
        val nameValues = nameValues(name)
        // If the contact has no name row yet, one is inserted instead of updated.
        target.nameRowId?.also { rowId ->
            add(PhoneOp.UpdateData(rowId, nameValues))
        } ?: add(
            PhoneOp.InsertData(
                rawContactId = target.primaryRawContactId,
                mimeType = StructuredName.CONTENT_ITEM_TYPE,
                values = nameValues
            )
        )

        val updatedPhones = phones.map { it.trim() }.filter { it.isNotEmpty() }
        val existingPhones: List<PhoneRowTarget> = target.phoneRows
        // Numbers are matched by position. With 2 existing rows and 3 numbers, this gives 2
        // updates and 1 insert. Only NUMBER is written on update, so an existing row keeps its
        // type.
        updatedPhones.forEachIndexed { index, number ->
            val existing = existingPhones.getOrNull(index)
            if (existing != null) {
                add(PhoneOp.UpdateData(existing.rowId, mapOf(Phone.NUMBER to number)))
            } else {
                // No existing row at this index: insert a new mobile number.
                add(
                    PhoneOp.InsertData(
                        rawContactId = target.primaryRawContactId,
                        mimeType = Phone.CONTENT_ITEM_TYPE,
                        values = mapOf(Phone.NUMBER to number, Phone.TYPE to Phone.TYPE_MOBILE)
                    )
                )
            }
        }
        // Existing rows past the count of new numbers are deleted. For example, with 3 rows and 1
        // number, rows 2 and 3 are removed.
        existingPhones.drop(updatedPhones.size).forEach { leftover ->
            add(PhoneOp.DeleteData(leftover.rowId))
        }

        addAll(
            fieldOp(
                target.emailRowId,
                target.primaryRawContactId,
                Email.CONTENT_ITEM_TYPE,
                email,
                Email.ADDRESS,
                Email.TYPE,
                Email.TYPE_OTHER
            )
        )
        // A note has no type column, so only the note text is written.
        addAll(
            fieldOp(
                target.noteRowId,
                target.primaryRawContactId,
                Note.CONTENT_ITEM_TYPE,
                notes,
                Note.NOTE
            )
        )
    }

    fun delete(contactId: Long): PhoneOp = PhoneOp.DeleteContact(contactId)

    /**
     * The whole name goes into both the display name and the given name. The other parts are set
     * to null so that an update clears any values they held before.
     */
    private fun nameValues(displayName: String) = mapOf(
        StructuredName.DISPLAY_NAME to displayName,
        StructuredName.GIVEN_NAME to displayName,
        StructuredName.FAMILY_NAME to null,
        StructuredName.MIDDLE_NAME to null,
        StructuredName.PREFIX to null,
        StructuredName.SUFFIX to null,
    )

    private fun fieldOp(
        rowId: Long?,
        rawContactId: Long,
        mimeType: String,
        value: String?,
        valueColumn: String,
        typeColumn: String? = null,
        typeValue: Int? = null,
    ): List<PhoneOp> {
        // A blank value deletes the row if there is one, or does nothing if there is not. A
        // non-blank value updates only the value column of an existing row, or inserts a new row.
        return when {
            value.isNullOrBlank() && rowId != null -> listOf(PhoneOp.DeleteData(rowId))
            value.isNullOrBlank() -> emptyList()
            rowId != null -> listOf(PhoneOp.UpdateData(rowId, mapOf(valueColumn to value)))
            else -> listOf(
                PhoneOp.InsertData(
                    rawContactId = rawContactId,
                    mimeType = mimeType,
                    values = buildMap {
                        put(valueColumn, value)
                        // The type is written only on insert, and only when both a column and a
                        // value are given.
                        if (typeColumn != null && typeValue != null) put(typeColumn, typeValue)
                    }
                )
            )
        }
    }
}
