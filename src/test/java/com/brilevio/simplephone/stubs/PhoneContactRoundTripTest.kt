package com.brilevio.simplephone.stubs

import android.Manifest
import com.brilevio.simplephone.AppTest
import com.brilevio.simplephone.data.ContactWriter
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.PhotoChange
import com.brilevio.simplephone.domain.PhotoSource
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A phone contact written and read back through the app's own contact code. */
class PhoneContactRoundTripTest : AppTest() {
    @Test
    fun phoneContactRoundTrip() = runBlocking {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val repository = app.repository
        val store = repository.phoneStore
        val draft = ContactDraft(name = "Ann Lee", phone = "555 0100", phones = listOf("555 0199"), email = "ann@example.com")
        val id = repository.createPhoneForTest(draft)

        val summary = repository.phoneSummaries().single()
        assertEquals(listOf("Ann Lee", "555 0100", "ann@example.com"), listOf(summary.name, summary.phone, summary.email))
        val ref = summary.ref as ContactRef.Phone
        assertEquals(id, ref.contactId)
        val details = repository.getDetails(ref)!!
        assertEquals(listOf("555 0100", "555 0199"), details.phones.map { it.number })
        assertEquals("ann@example.com", details.email)
        assertEquals(ref, repository.findContactByNumber("+1 555 0199")?.ref)

        // An edit drops a number, changes the other and sets a photo.
        val bytes = byteArrayOf(1, 2, 3, 4)
        val photo = File(app.cacheDir, "ann.jpg").apply { writeBytes(bytes) }
        repository.savePhoneContact(ref, details.phoneTarget, draft.copy(phone = "555 0123", phones = emptyList()), PhotoChange.Replace(photo))
        val edited = repository.getDetails(ref)!!
        assertEquals(listOf("555 0123"), edited.phones.map { it.number })
        val shown = (edited.photo as PhotoSource.ProviderUri).uri
        assertArrayEquals(bytes, app.contentResolver.openInputStream(shown)!!.use { it.readBytes() })
        assertArrayEquals(bytes, store.readPhotoBytes(id))

        repository.setFavorite(ref, true)
        assertTrue(repository.phoneSummaries().single().favorite)

        val card = store.exportContacts().single()
        assertEquals(listOf("Ann Lee", "ann@example.com"), listOf(card.name, card.email))
        assertEquals(listOf("555 0123"), card.phones)
        assertArrayEquals(bytes, card.photo)

        repository.deletePhoneContact(id)
        assertEquals(emptyList<Any>(), repository.phoneSummaries())
        assertNull(store.readPhotoBytes(id))

        ContactWriter.addContact(app, "Bo Ray", "555 0142")
        assertEquals("Bo Ray" to "555 0142", repository.phoneSummaries().single().let { it.name to it.phone })
    }
}
