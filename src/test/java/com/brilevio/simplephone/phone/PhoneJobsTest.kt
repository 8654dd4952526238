/*
 * Robolectric UI tests for the dialer: keypad, recents, contacts with favorites, and the dial
 * intent. Placed calls are read from the shadow TelecomManager's outgoing call list, key tones
 * from ShadowToneGenerator, and contacts from the contacts provider. The helpers find nodes
 * through merged semantics: a key by its digit together with its letters, and a tab by whether it
 * stands beside the bottom bar's "Messages" item.
 */
package com.brilevio.simplephone.phone

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.media.ToneGenerator
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brilevio.simplephone.AppTest
import com.brilevio.simplephone.MainActivity
import com.brilevio.simplephone.data.ContactWriter
import com.brilevio.simplephone.domain.keyLetters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

class PhoneJobsTest : AppTest() {
    /**
     * A getter, so each read lists every call placed so far, as tel URIs.
     */
    private val calls get() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.map { it.address }

    private fun tel(number: String) = Uri.fromParts("tel", number, null)

    // A key merges its digit and letters; the number shown above has no letters.
    private fun key(key: String) = compose.onNode(hasText(key) and hasText(keyLetters(key)))

    // The bottom bar's items stand beside "Messages"; the dialer's tabs do not.
    private fun tab(label: String, bottomBar: Boolean = false) =
        compose.onNode(hasText(label) and if (bottomBar) hasAnySibling(hasText("Messages")) else !hasAnySibling(hasText("Messages")))

    /**
     * hasText also matches a text field's label, so this finds the field by its label.
     */
    private fun text(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(5_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Switches to the Phone item in the bottom bar, then to the dialer's own tab.
     */
    private fun openDialer(label: String) {
        tab("Phone", bottomBar = true).performClick()
        tab(label).performClick()
    }

    /**
     * Counts every row the contacts provider returns.
     */
    private fun contactCount() = app.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test
    fun keypadTypesWithTonesDeletesAndCallsOnceAllowed() {
        val scenario = launch()
        openDialer("Keypad")
        listOf("0", "2", "0", "7").forEach { key(it).performClick() }
        compose.onNodeWithText("0207").assertExists()
        // Each press plays its DTMF tone. Adding the digit to TONE_DTMF_0 works because the tones
        // for 0 to 9 are consecutive constants.
        assertEquals(listOf(0, 2, 0, 7).map { ToneGenerator.TONE_DTMF_0 + it }, ShadowToneGenerator.getPlayedTones().map { it.type() })
        compose.onNodeWithContentDescription("Delete last digit").performClick()
        compose.onNodeWithText("020").assertExists()
        // Without CALL_PHONE the call asks for it and places nothing.
        compose.onNodeWithContentDescription("Call").performClick()
        // Without CALL_PHONE, the Call button requests exactly that one permission.
        scenario.onActivity { assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), shadowOf(it).lastRequestedPermission.requestedPermissions) }
        assertEquals(emptyList<Uri>(), calls)
        // Once the user grants it, the waiting number is called.
        scenario.answerPermissionRequest()
        // Once the permission is granted, the waiting number is called once.
        assertEquals(listOf(tel("020")), calls)
        compose.onNodeWithContentDescription("Clear digits").performClick()
        compose.onNodeWithText("020").assertDoesNotExist()
        compose.onNodeWithContentDescription("Call").performClick()
        // With the digits cleared, Call places nothing new, so the list still holds one call.
        assertEquals(listOf(tel("020")), calls)
    }

    @Test
    fun recentsNameKnownNumbersNewestFirstFilterAndCall() {
        // All three permissions are granted, so no prompt stands in the way.
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        runBlocking { ContactWriter.addContact(app, "Ann Lee", "020 7946 0001") }
        val now = System.currentTimeMillis()
        // Each entry is destructured from a List<Any>, so the casts below restore each field's
        // type for ContentValues.put.
        for ((number, type, date, duration) in listOf(
            listOf("07700900123", CallLog.Calls.MISSED_TYPE, now - 3 * 86_400_000L, 0L),
            listOf("02079460001", CallLog.Calls.INCOMING_TYPE, now - 60_000L, 125L),
        )) {
            app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number as String)
                put(CallLog.Calls.TYPE, type as Int)
                put(CallLog.Calls.DATE, date as Long)
                put(CallLog.Calls.DURATION, duration as Long)
            })
        }
        launch()
        openDialer("Recents")
        // The incoming number, stored without spaces, resolves to the saved contact's name.
        waitFor(hasText("Ann Lee"))
        // A recent row is a merged node whose text contains " · "; its text pieces are joined with
        // "|".
        fun rows() = compose.onAllNodes(hasText(" · ", substring = true)).fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].joinToString("|") }
        assertEquals(2, rows().size)
        // Newest first: the incoming call from a minute ago, with its name, type, a time, and 125
        // s shown as 2:05.
        assertTrue(rows()[0], rows()[0].matches(Regex("Ann Lee\\|Incoming · .+ · 2:05")))
        // The missed call has no name and no duration part, since a zero duration gives an empty
        // label.
        assertTrue(rows()[1], rows()[1].matches(Regex("07700900123\\|Missed · [^·]+")))
        text("Search recent calls").performTextInput("ann")
        compose.waitForIdle()
        assertEquals(listOf("Ann Lee"), rows().map { it.substringBefore('|') })
        // Replacing the text, rather than appending, leaves just the digits as the query.
        text("Search recent calls").performTextReplacement("0770")
        compose.waitForIdle()
        assertEquals(listOf("07700900123"), rows().map { it.substringBefore('|') })
        // Tapping a recent row calls its number directly; CALL_PHONE is already granted.
        compose.onNodeWithText("07700900123").performClick()
        assertEquals(listOf(tel("07700900123")), calls)
    }

    @Test
    fun contactsAskForAccessThenStarIntoFavoritesCallAndAdd() {
        // READ_CONTACTS is withheld, so the list stays hidden behind "Allow access".
        grant(Manifest.permission.CALL_PHONE)
        runBlocking {
            ContactWriter.addContact(app, "Bob Stone", "0123456789")
            ContactWriter.addContact(app, "Alice Wong", "0987654321")
        }
        val scenario = launch()
        openDialer("Contacts")
        compose.onNodeWithText("Bob Stone").assertDoesNotExist()
        compose.onNodeWithText("Allow access").performClick()
        scenario.answerPermissionRequest()
        waitFor(hasText("Bob Stone"))
        // Section headers take the first letter of each name.
        compose.onNodeWithText("A").assertExists()
        compose.onNodeWithText("B").assertExists()
        text("Search contacts").performTextInput("bob")
        compose.onNodeWithText("Alice Wong").assertDoesNotExist()
        // The search leaves only one contact, so the single star button belongs to it.
        compose.onNodeWithContentDescription("Add to favorites").performClick()
        tab("Favorites").performClick()
        waitFor(hasText("Bob Stone"))
        compose.onNodeWithText("Bob Stone").performClick()
        assertEquals(listOf(tel("0123456789")), calls)
        // The provider holds exactly one starred contact, the one just starred.
        app.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY), "${ContactsContract.Contacts.STARRED} = 1", null, null)!!
            .use { assertTrue(it.moveToFirst() && it.getString(0) == "Bob Stone" && it.count == 1) }
        // "Add contact" for typed digits: an empty name adds nothing.
        tab("Keypad").performClick()
        repeat(3) { key("5").performClick() }
        // The matcher is resolved only when it is used, so it can be declared before the dialog
        // opens; it matches "Add" inside a dialog.
        val add = compose.onNode(hasText("Add") and hasAnyAncestor(isDialog()))
        compose.onNodeWithText("Add", useUnmergedTree = true).performClick()
        // The dialog's phone field is prefilled with the typed digits.
        text("Phone").assert(hasText("555"))
        add.performClick()
        // Still two contacts: confirming with an empty name added nothing.
        assertEquals(2, contactCount())
        compose.onNodeWithText("Add", useUnmergedTree = true).performClick()
        text("Name").performTextInput("Aaron Diaz")
        add.performClick()
        tab("Contacts").performClick()
        waitFor(hasText("Aaron Diaz"))
        // The contact added through the keypad is now listed with its number.
        compose.onNodeWithText("555").assertExists()
    }

    @Test
    fun telIntentOpensTheKeypadWithTheNumber() {
        // ACTION_DIAL with a tel URI opens the keypad already holding the number.
        launch(Intent(Intent.ACTION_DIAL, tel("0555123456"), app, MainActivity::class.java))
        compose.onNodeWithText("0555123456").assertExists()
    }
}
