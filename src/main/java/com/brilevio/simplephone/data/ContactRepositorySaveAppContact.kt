/*
 * Saves a contact draft into the app database, updating the existing row when one is found and
 * inserting otherwise. It applies the requested photo change before building the row.
 */
package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.AppContactEntity
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.PhotoChange
import com.brilevio.simplephone.domain.normalizeEmail
import com.brilevio.simplephone.domain.normalizeName
import com.brilevio.simplephone.domain.normalizeNotes
import com.brilevio.simplephone.domain.normalizePhone

internal suspend fun ContactRepository.saveAppContactWork(id: Long?, photoChange: PhotoChange, draft: ContactDraft): Long {
    // A non-null id whose row is missing yields null here, so the draft is inserted as a new
    // contact.
    val current = id?.let { dao.getById(it) }
    val nextFile = when (photoChange) {
        PhotoChange.Keep -> current?.photoFile
        PhotoChange.Remove -> {
            photoStore.delete(current?.photoFile)
            null
        }

        is PhotoChange.Replace -> {
            // The new photo is persisted before the old one is deleted, so if persisting throws,
            // the current photo file stays in place.
            val copied = photoStore.persist(photoChange.file)
            photoStore.delete(current?.photoFile)
            copied
        }
    }
    // Id 0 marks a new row. If the phones normalize to A, B and C, phone is A and phones is
    // "B\nC"; with only A, phones is null.
    val next = AppContactEntity(
        id = current?.id ?: 0,
        name = normalizeName(draft.name),
        phone = draft.allPhones.mapNotNull(::normalizePhone).firstOrNull(),
        email = normalizeEmail(draft.email),
        notes = normalizeNotes(draft.notes),
        photoFile = nextFile,
        phones = draft.allPhones.mapNotNull(::normalizePhone).drop(1).joinToString("\n").takeIf { it.isNotBlank() },
    )
    return if (current != null) {
        dao.update(next)
        next.id
    } else {
        // The value returned by insert becomes the saved contact's id.
        dao.insert(next)
    }
}
