/*
 * Checks the pure rules under the contact jobs: draft validation, list filtering and ordering,
 * vCard encoding and decoding, the dedupe key and the crop rectangle. It is a plain JUnit class,
 * not an AppTest, so each case calls a function directly and compares the result. The cases pin
 * edge behaviour such as blank extra numbers, folding of case and spaces, 75-byte line folding,
 * cards from other writers and clamping of crop offsets.
 */
package com.brilevio.simplephone.contacts

import com.brilevio.simplephone.data.dedupeKey
import com.brilevio.simplephone.data.local.AppContactEntity
import com.brilevio.simplephone.data.photo.CropMath
import com.brilevio.simplephone.data.vcard.VCardCodec
import com.brilevio.simplephone.data.vcard.VCardContact
import com.brilevio.simplephone.domain.ContactChip
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.domain.ContactSummary
import com.brilevio.simplephone.domain.DraftValidation
import com.brilevio.simplephone.domain.filterContacts
import com.brilevio.simplephone.domain.filterFavoriteContacts
import com.brilevio.simplephone.domain.validateDraft
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the contact jobs rest on. */
class ContactRulesTest {
    @Test
    fun validateDraftReportsEachFieldAndOnlyTheFirstBadNumber() {
        // A blank second number and an email padded with spaces both pass, and the default
        // DraftValidation means no errors.
        assertEquals(DraftValidation(), validateDraft("Ann", listOf("+44 (20) 7946-0000", "  "), " ann@example.com "))
        // The expected errors are given in the order name, phone, email.
        assertEquals(
            DraftValidation(
                "Name is required",
                "Phone may only contain digits, +, spaces, ( and )",
                "Enter a valid email address",
            ),
            validateDraft("  ", listOf("12ab"), "ann@"),
        )
        // The first failing number decides the message.
        assertEquals("Phone needs at least one digit", validateDraft("Ann", listOf("555", "+()", "12ab"), "").phoneError)
    }

    /**
     * Builds a summary whose ref matches its store. Phone refs get a key of "k" followed by the
     * id.
     */
    private fun summary(id: Long, name: String, store: ContactStore, phone: String? = null, email: String? = null, favorite: Boolean = false) =
        ContactSummary(if (store == ContactStore.APP) ContactRef.App(id) else ContactRef.Phone(id, "k$id"), store, name, phone, email, null, favorite)

    @Test
    fun filtersKeepStoreQueryAndFavouriteOrder() {
        // bob is lower case while Ann and Zed are capitalised, so name order must ignore case. zed
        // is the only favourite.
        val bob = summary(1, "bob", ContactStore.APP, phone = "555 0101")
        val ann = summary(2, "Ann", ContactStore.PHONE, email = "ann@example.com")
        val zed = summary(3, "Zed", ContactStore.PHONE, favorite = true)
        val all = listOf(bob, ann, zed)

        // Favourites first, then by name ignoring case.
        assertEquals(listOf(zed, ann, bob), filterContacts(all, ContactChip.ALL, ""))
        // With favouritesFirst off, the order is by name alone, ignoring case: Ann, bob, Zed.
        assertEquals(listOf(ann, bob, zed), filterContacts(all, ContactChip.ALL, "", favoritesFirst = false))
        assertEquals(listOf(bob), filterContacts(all, ContactChip.APP, ""))
        // The PHONE chip keeps only phone-store rows and still puts the favourite first.
        assertEquals(listOf(zed, ann), filterContacts(all, ContactChip.PHONE, ""))
        // Name, phone and email are searched, case-insensitively and trimmed.
        assertEquals(listOf(bob), filterContacts(all, ContactChip.ALL, " 0101 "))
        assertEquals(listOf(ann), filterContacts(all, ContactChip.ALL, "EXAMPLE"))
        // Chip and query both apply: "an" matches only Ann among the phone rows.
        assertEquals(listOf(ann), filterContacts(all, ContactChip.PHONE, "an"))

        val amy = summary(4, "amy", ContactStore.APP, favorite = true)
        // Keeps favourites from both stores, ordered by name ignoring case, so amy comes before
        // Zed.
        assertEquals(listOf(amy, zed), filterFavoriteContacts(all + amy, ""))
        assertEquals(listOf(zed), filterFavoriteContacts(all + amy, "ze"))
    }

    @Test
    fun vCardRoundTripsEscapesFoldsAndKeepsMultibyteCharacters() {
        // 300 bytes, counting 0 to 255 and then 0 to 43, make an encoded photo long enough to need
        // folding.
        val photo = ByteArray(300) { it.toByte() }
        // The name mixes a semicolon, a comma, quotes, a backslash and forty two-byte é, so
        // escaping and folding both have work to do.
        val ann = VCardContact(
            name = "Zoë Ünal; \"Ann\", back\\slash " + "é".repeat(40),
            phone = "+44 20 7946 0000",
            phones = listOf("020 7946 0001"),
            email = "ann@example.com",
            notes = "line one\nline two",
            photo = photo,
        )
        val bob = VCardContact(name = "Bob")
        val text = VCardCodec.encode(listOf(ann, bob))

        val lines = text.split("\r\n")
        // Every physical line must be at most 75 bytes in UTF-8, and at least one must be a
        // continuation line starting with a space.
        assertTrue(lines.all { it.toByteArray(Charsets.UTF_8).size <= 75 })
        assertTrue(lines.any { it.startsWith(" ") })
        // No replacement character means no fold split a multibyte character.
        assertTrue(lines.none { it.contains('\uFFFD') })

        val decoded = VCardCodec.decode(text)
        assertEquals(2, decoded.size)
        // Data-class equality compares ByteArray by reference, so the photo is set aside here and
        // compared with assertArrayEquals.
        assertEquals(ann.copy(photo = null), decoded[0].copy(photo = null))
        assertArrayEquals(photo, decoded[0].photo)
        // A name-only card decodes back equal, so absent fields come back as the defaults.
        assertEquals(bob, decoded[1])
    }

    @Test
    fun vCardDecodeReadsOtherWritersCards() {
        // Written with LF line breaks in another writer's style: a group prefix, TYPE parameters,
        // N lines, two emails, an unreadable photo, a card with no name and a final card with no
        // END.
        val text = listOf(
            "BEGIN:VCARD", "N:Lee;Ann;;;", "FN:Ann Lee", "item1.TEL;TYPE=HOME:555 1", "TEL:555 2",
            "EMAIL:first@x.org", "EMAIL:second@x.org", "PHOTO;ENCODING=b:***", "END:VCARD",
            "BEGIN:VCARD", "TEL:555 3", "END:VCARD",
            "BEGIN:VCARD", "N:Moe;;;;", "NOTE:a\\, b\\nc",
        ).joinToString("\n")
        // For Ann, FN wins over N, the first TEL becomes phone and the rest phones, only the first
        // email is kept and the photo line gives no photo. The nameless card is dropped. Moe takes
        // his name from N's first part, his unterminated card is still read, and its escaped comma
        // and newline are unescaped.
        assertEquals(
            listOf(
                VCardContact("Ann Lee", "555 1", listOf("555 2"), "first@x.org"),
                VCardContact("Moe", notes = "a, b\nc"),
            ),
            VCardCodec.decode(text),
        )
    }

    @Test
    fun dedupeKeyTrimsAndLowersNameAndEmailButKeepsPhonesInOrder() {
        // The name is trimmed and lowered, the phones follow in list order, and the email is
        // trimmed and lowered, all joined with |.
        assertEquals("ann lee|1|2|a@x.com", dedupeKey(" Ann LEE ", listOf("1", "2"), " A@x.COM "))
        // An entity with padded phone " 1 " and phones "1\n2" gives the same key as the plain
        // call, so stored rows and incoming cards can be compared.
        assertEquals(
            dedupeKey("ann lee", listOf("1", "2"), null),
            AppContactEntity(name = "Ann Lee", phone = " 1 ", phones = "1\n2").dedupeKey(),
        )
        // Order matters: swapping the two numbers changes the key.
        assertTrue(dedupeKey("Ann", listOf("1", "2"), null) != dedupeKey("Ann", listOf("2", "1"), null))
    }

    /**
     * The expected rects follow one rule. scale = square side / shorter image side × zoom, the
     * crop side = square side / scale, centred and shifted back by offset / scale. For 1000x2000
     * at zoom 2, scale = 500/1000 × 2 = 1, so the crop is 500 px at (250, 750).
     */
    @Test
    fun cropSourceRectCentresZoomsAndClamps() {
        // 1000x2000 in a 500 px square at zoom 2: scale 1, a centred 500 px square.
        assertEquals(CropMath.SourceRect(250, 750, 500, 500), CropMath.sourceRect(1000, 2000, 500f, 2f, 0f, 0f))
        // A positive offset moves the crop left/up, and it never leaves the image.
        assertEquals(CropMath.SourceRect(150, 650, 500, 500), CropMath.sourceRect(1000, 2000, 500f, 2f, 100f, 100f))
        // Huge offsets clamp: x to 0, and y to 1500, which is 2000 − 500, the lowest start for a
        // 500 px crop.
        assertEquals(CropMath.SourceRect(0, 1500, 500, 500), CropMath.sourceRect(1000, 2000, 500f, 2f, 9000f, -9000f))
        // Zoom below 1 counts as 1: the shorter side fills the square.
        assertEquals(CropMath.SourceRect(0, 500, 1000, 1000), CropMath.sourceRect(1000, 2000, 500f, 0.5f, 0f, 0f))
        // A zero-width image still gives a 1x1 rect at the origin, never an empty or negative one.
        assertEquals(CropMath.SourceRect(0, 0, 1, 1), CropMath.sourceRect(0, 2000, 500f, 1f, 0f, 0f))
    }
}
