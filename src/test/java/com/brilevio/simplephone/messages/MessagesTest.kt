/*
 * Robolectric UI tests for the messaging screens, built on AppTest's launch, grant and compose
 * helpers. Tests seed the system SMS provider through sms() or save app contacts, open the
 * Messages tab, drive Compose nodes by text or content description, and then check both the screen
 * and the provider rows read back through rows(). Sends are observed through the shadow
 * SmsManager's last sent parameters. The tests fire its sent and delivery PendingIntents by hand
 * to play the radio's results. Permission, role and document requests are answered through the
 * shadow activity.
 */
package com.brilevio.simplephone.messages

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.provider.Telephony.Sms
import android.telephony.SmsManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.brilevio.simplephone.AppTest
import com.brilevio.simplephone.MainActivity
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.PhotoChange
import com.brilevio.simplephone.domain.conversationTime
import com.brilevio.simplephone.domain.messageTime
import com.brilevio.simplephone.sms.PinnedChats
import com.brilevio.simplephone.sms.SmsRepository
import com.brilevio.simplephone.sms.SmsStatusStore
import com.brilevio.simplephone.stubs.SmsProviderStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@Config(qualifiers = "w411dp-h891dp")
class MessagesTest : AppTest() {
    /**
     * One clock reading per test; seeded messages are offsets back from it, so their order and
     * shown times are predictable.
     */
    private val now = System.currentTimeMillis()

    /**
     * Inserts the row directly into the SMS provider and returns the new row id parsed from the
     * returned URI. The defaults make it an unread inbox message.
     */
    private fun sms(address: String, body: String, date: Long, type: Int = Sms.MESSAGE_TYPE_INBOX, read: Boolean = false): Long {
        val values = ContentValues().apply {
            put(Sms.ADDRESS, address); put(Sms.BODY, body); put(Sms.DATE, date); put(Sms.TYPE, type); put(Sms.READ, if (read) 1 else 0)
        }
        return ContentUris.parseId(app.contentResolver.insert(Sms.CONTENT_URI, values)!!)
    }

    /** The SMS provider's [column] of the rows matching [where]. */
    private fun rows(column: String, where: String? = null): List<String> =
        app.contentResolver.query(Sms.CONTENT_URI, arrayOf(column), where, null, "${Sms.DATE}, ${Sms._ID}")!!.use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }

    /**
     * Runs the suspending save to completion, so the contact exists before any screen loads; null
     * and PhotoChange.Keep are passed as they stand.
     */
    private fun appContact(name: String, phone: String) =
        runBlocking { app.repository.saveAppContact(null, ContactDraft(name = name, phone = phone), PhotoChange.Keep) }

    /**
     * Polls for up to five seconds until some node shows exactly this text; waitUntil throws a
     * timeout if it never appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForIcon(description: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counterpart of waitFor: waits until no node shows the text.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * fetchSemanticsNode needs exactly one match. A smaller top means higher on screen, which is
     * how the tests compare row and bubble order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * By default all four permissions are granted; tests pass fewer to reach the permission and
     * role banners.
     */
    private fun openMessages(vararg permissions: String = arrayOf(READ_SMS, SEND_SMS, RECEIVE_SMS, POST_NOTIFICATIONS)): ActivityScenario<MainActivity> {
        grant(*permissions)
        return launch().also { compose.onNodeWithText("Messages").performClick() }
    }

    /** Answers the activity's last started activity with [data]. */
    private fun ActivityScenario<MainActivity>.answer(action: String, data: Intent? = null) = onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        // Checks that the pending request is the expected kind before returning RESULT_OK with the
        // given data.
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun m1ListShowsNamedThreadsPinnedFirstOnceAccessIsAllowed() {
        // The contact's spaced number and the compact SMS address are the same number, so the
        // thread should carry the contact's name.
        appContact("Ann Lee", "+44 20 7946 0000")
        sms("+442079460000", "Hello", now - 3000)
        sms("+442079460000", "Are you\nhome?", now - 2000)
        sms("+15550001111", "Newer but not pinned", now - 1000, read = true)
        // getOrCreateThreadId yields the thread id the provider gave these rows, so this pins that
        // conversation before the list loads.
        PinnedChats(app).toggle(Telephony.Threads.getOrCreateThreadId(app, "+442079460000"))
        // SMS access is withheld, so the list first shows its "Allow access" prompt.
        val scenario = openMessages(POST_NOTIFICATIONS)
        compose.onNodeWithText("Allow access").performClick()
        scenario.answerPermissionRequest()
        waitFor("Ann Lee")
        compose.onNodeWithText("Are you home?").assertExists()
        // The pinned thread's two received unread messages; the third message is marked read and
        // sits in another thread.
        compose.onNodeWithText("2").assertExists()
        compose.onAllNodesWithText(conversationTime(now - 2000)).onFirst().assertExists()
        // The pinned thread sits above the unpinned one, although the latter holds the newest
        // message.
        assertTrue(top("Ann Lee") < top("+15550001111"))
        compose.onNodeWithContentDescription("Search").performClick()
        // Searching by part of the contact's name hides the thread that shows only a number.
        compose.onNode(hasSetTextAction()).performTextInput("ann")
        waitGone("+15550001111")
        compose.onNodeWithText("Ann Lee").assertExists()
    }

    @Test
    fun m2ThreadShowsBubblesInOrderWithStateAndIsMarkedRead() {
        sms("+15550001111", "Hi from Bob", now - 3000)
        // The sent row's provider id is recorded as delivered before the screen opens.
        SmsStatusStore.markDelivered(app, sms("+15550001111", "Hi Bob", now - 2000, Sms.MESSAGE_TYPE_SENT, read = true))
        sms("+15550001111", "How are you?", now - 1000)
        openMessages()
        // The unread badge of two shows that the list has loaded.
        waitFor("2")
        compose.onNodeWithText("+15550001111").performClick()
        waitFor("Hi Bob")
        // Bubbles run from oldest at the top to newest at the bottom.
        assertTrue(top("Hi from Bob") < top("Hi Bob") && top("Hi Bob") < top("How are you?"))
        val sentLeft = compose.onNodeWithText("Hi Bob").fetchSemanticsNode().boundsInRoot.left
        // A received bubble starts further left than a sent one.
        assertTrue(compose.onNodeWithText("Hi from Bob").fetchSemanticsNode().boundsInRoot.left < sentLeft)
        // A sent bubble's footer joins its time and delivery state with a middle dot.
        compose.onNodeWithText("${messageTime(now - 2000)} · Delivered").assertExists()
        // Opening the thread marks every row read in the provider; the write is asynchronous, so
        // it is polled.
        compose.waitUntil(5_000) { rows(Sms._ID, "${Sms.READ} = 0").isEmpty() }
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("How are you?")
        // Back in the list, the latest message shows and the unread badge has gone.
        waitGone("2")
    }

    @Test
    fun m3SendWritesTheSmsAndFollowsItsSentAndDeliveredResults() {
        sms("+15550001111", "Ping", now - 1000)
        openMessages()
        waitFor("Ping")
        compose.onNodeWithText("+15550001111").performClick()
        waitForIcon("Send")
        val sms = shadowOf(SmsManager.getDefault())
        // Cleared, so a non-null value later can only come from this send.
        sms.clearLastSentTextMessageParams()
        compose.onNode(hasSetTextAction()).performTextInput("Hello Ann")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitUntil(5_000) { sms.lastSentTextMessageParams != null }
        assertEquals("+15550001111", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("Hello Ann", sms.lastSentTextMessageParams.text)
        // The send also writes a sent-type row to the provider.
        compose.waitUntil(5_000) { "Hello Ann" in rows(Sms.BODY, "${Sms.TYPE} = ${Sms.MESSAGE_TYPE_SENT}") }
        // The composer field is emptied once the send goes through.
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText("Hello Ann")).fetchSemanticsNodes().isEmpty() }
        waitFor("Hello Ann")
        // Fires the results as the radio would, so the app's receivers update the row.
        sms.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
        sms.lastSentTextMessageParams.deliveryIntent.send(app, Activity.RESULT_OK, null)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Delivered", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // There is still one sent row, and its delivery report set its status to complete.
        assertEquals(listOf("${Sms.STATUS_COMPLETE}"), rows(Sms.STATUS, "${Sms.TYPE} = ${Sms.MESSAGE_TYPE_SENT}"))
    }

    @Test
    fun smsStatusReceiverMarksFailuresAndDeliveries() {
        // Drives the repository with no UI. The shadow keeps only the last sent parameters, so
        // each send's parameters are taken right after it.
        val repository = SmsRepository(app)
        val params = listOf("first", "second").map { body ->
            runBlocking { repository.send("+15550001111", body) }.getOrThrow()
            shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        }
        // The results arrive crossed: the first message fails to send and is then reported
        // delivered, while the second sends and then fails delivery.
        params[0].sentIntent.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        params[1].sentIntent.send(app, Activity.RESULT_OK, null)
        params[1].deliveryIntent.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        params[0].deliveryIntent.send(app, Activity.RESULT_OK, null)
        // Idles the main looper so the status receivers run before the provider is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The rows come back in insertion order; each ends failed, the first from its send error
        // and the second from its delivery error.
        assertEquals(listOf("${Sms.STATUS_FAILED}", "${Sms.STATUS_FAILED}"), rows(Sms.STATUS))
        val ids = rows(Sms._ID).map { it.toLong() }
        // The delivered store still records the first row from its later successful report, and
        // does not record the second.
        assertEquals(setOf(ids[0]), SmsStatusStore.deliveredIds(app))
    }

    @Test
    fun sendAsksForAMessageThenForANumber() {
        grant(READ_SMS, SEND_SMS)
        // A blank smsto number opens a composer that has no recipient.
        launch(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", " ", null)).setPackage(app.packageName))
        waitForIcon("Send")
        compose.onNodeWithContentDescription("Send").performClick()
        // An empty message is refused before the missing recipient is checked.
        waitFor("Enter a message")
        compose.mainClock.advanceTimeBy(10_000)
        compose.onNode(hasSetTextAction()).performTextInput("Hi")
        compose.onNodeWithContentDescription("Send").performClick()
        // With text typed but no number, the composer asks for a phone number.
        waitFor("Enter a phone number")
    }

    /** The SMS stand-in with its message reads failing, as they do once READ_SMS is taken away. */
    class UnreadableSms : SmsProviderStub() {
        /**
         * Every query on the "sms" authority is refused, as a provider does without READ_SMS;
         * other authorities fall through to the stub.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            if (uri.authority == "sms") throw SecurityException("Permission denied") else super.query(uri, projection, selection, selectionArgs, sortOrder)
    }

    @Test
    fun aSentMessageWhoseReloadFailsLeavesTheComposerFreeToSendAgain() {
        // Registers the failing stub under both SMS authorities for this test only.
        Robolectric.setupContentProvider(UnreadableSms::class.java, "sms;mms-sms")
        grant(SEND_SMS)
        launch(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "+15550001111", null)).setPackage(app.packageName))
        val sms = shadowOf(SmsManager.getDefault())
        // Each send is observed only if the composer took input again after the previous send's
        // reload failed; otherwise waitUntil times out.
        listOf("First", "Second").forEach { body ->
            waitForIcon("Send")
            compose.onNode(hasSetTextAction()).performTextInput(body)
            compose.onNodeWithContentDescription("Send").performClick()
            compose.waitUntil(5_000) { sms.lastSentTextMessageParams?.text == body }
        }
    }

    @Test
    fun m4NewMessagePicksAContactOrANumberAndTheFirstSendCreatesTheThread() {
        appContact("Ann Lee", "+44 20 7946 0000")
        appContact("Bob Stone", "+1 555 000 1111")
        openMessages()
        compose.onNodeWithContentDescription("New message").performClick()
        waitFor("Bob Stone")
        compose.onNode(hasSetTextAction()).performTextInput("ann")
        // Typing into the picker filters contacts by name.
        waitGone("Bob Stone")
        compose.onNodeWithText("Ann Lee").performClick()
        waitForIcon("Send")
        // No export action is offered while the conversation has no messages.
        compose.onNodeWithContentDescription("Export chat").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("Hi Ann")
        compose.onNodeWithContentDescription("Send").performClick()
        // The first send writes one row, whose address keeps the contact's spaced format.
        compose.waitUntil(5_000) { rows(Sms.ADDRESS) == listOf("+44 20 7946 0000") }
        // Once the row exists, the screen offers the export action.
        waitForIcon("Export chat")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("New message").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("+44 20 7946 0001")
        // A typed number is offered as its own entry. Because no contact has it, the thread offers
        // to add one.
        compose.onNodeWithText("Send to +44 20 7946 0001").performClick()
        waitForIcon("Add contact")
    }

    @Test
    fun m5MenuAndSelectionPinMarkReadAndDelete() {
        // n = 1 is the newest (now minus 1000 ms), so the list runs 1, 2, 3 from the top; each
        // address is the prefix with n appended.
        for (n in 1..3) sms("+1555000000$n", "Message $n", now - n * 1000)
        openMessages()
        waitFor("+15550000003")
        compose.onNodeWithText("+15550000003").performTouchInput { longClick() }
        compose.onNodeWithText("Pin").performClick()
        waitFor("Pinned")
        // Pinning lifts the oldest thread above the newest.
        compose.waitUntil(5_000) { top("+15550000003") < top("+15550000001") }
        // A selection of pinned chats only is unpinned.
        compose.onNodeWithText("+15550000003").performTouchInput { longClick() }
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithContentDescription("Unpin").performClick()
        waitFor("Unpinned")
        // Unpinned, the thread drops back below the newer ones.
        compose.waitUntil(5_000) { top("+15550000001") < top("+15550000003") }
        compose.onNodeWithText("+15550000002").performTouchInput { longClick() }
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("+15550000001").performClick()
        compose.onNodeWithText("2 selected").assertExists()
        compose.onNodeWithContentDescription("Mark read").performClick()
        // Marking threads 1 and 2 read leaves only thread 3's row unread.
        compose.waitUntil(5_000) { rows(Sms.ADDRESS, "${Sms.READ} = 0") == listOf("+15550000003") }
        compose.onNodeWithText("+15550000001").performTouchInput { longClick() }
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithContentDescription("Select all").performClick()
        compose.onNodeWithText("3 selected").assertExists()
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete 3 conversations?").assertExists()
        // Exact text matching skips the dialog title "Delete 3 conversations?" and finds the
        // confirm button.
        compose.onNodeWithText("Delete").performClick()
        waitFor("No conversations yet")
        // Confirming removes every row from the provider, not only the list entries.
        assertEquals(emptyList<String>(), rows(Sms._ID))
    }

    @Test
    fun m5ExportsAllChatsAndOneChatToTheChosenDocuments() {
        sms("+15550000001", "First chat", now - 2000)
        sms("+15550000002", "Second chat", now - 1000)
        val scenario = openMessages()
        waitFor("First chat")
        val all = File(app.cacheDir, "all.txt")
        compose.onNodeWithContentDescription("Export all chats").performClick()
        // A file URI in the cache directory stands as the chosen document, so the export lands in
        // a file the test can read.
        scenario.answer(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(Uri.fromFile(all)))
        waitFor("2 chats exported")
        compose.mainClock.advanceTimeBy(10_000)
        val text = all.readText()
        // The all-chats file carries a header for each thread.
        assertTrue("Chat with +15550000001" in text && "First chat" in text && "Chat with +15550000002" in text)
        compose.onNodeWithText("Second chat").performClick()
        val one = File(app.cacheDir, "one.txt")
        waitForIcon("Export chat")
        compose.onNodeWithContentDescription("Export chat").performClick()
        scenario.answer(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(Uri.fromFile(one)))
        waitFor("Chat exported")
        // The single-chat file starts with that thread's header and leaves the other thread out.
        assertTrue(one.readText().startsWith("Chat with +15550000002\n") && "First chat" !in one.readText())
    }

    @Test
    fun m6BannersAskForTheSmsRoleAndNotifications() {
        // Only READ_SMS is granted, so both the default-app banner and the notifications banner
        // appear.
        val scenario = openMessages(READ_SMS)
        compose.onNodeWithText("Set default").performClick()
        // The role is added before the result comes back, so the app finds it held when it checks.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        scenario.answer(RoleManager.ACTION_REQUEST_ROLE)
        waitGone("Set default")
        compose.onNodeWithText("Turn on notifications").performClick()
        scenario.answerPermissionRequest()
        waitGone("Turn on notifications")
    }

    @Test
    fun m8IncomingSmsIsStoredUnreadListedAndItsNotificationOpensTheThread() {
        // Holding the SMS role makes the app the receiver of SMS_DELIVER broadcasts.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        val scenario = openMessages()
        // An SMS-DELIVER PDU from 5551234 whose 7-bit text is "Hi".
        val pdu = "00 04 07 81 551532F4 00 00 52107021000000 02 C834".replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The "pdus" array and "format" extra are the fields
        // Telephony.Sms.Intents.getMessagesFromIntent reads.
        app.sendBroadcast(Intent(Sms.Intents.SMS_DELIVER_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        waitFor("5551234")
        compose.onNodeWithText("Hi").assertExists()
        // The new message is stored unread, so the thread shows a badge of one.
        compose.onNodeWithText("1").assertExists()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = notifications.allNotifications.single()
        // The notification alerts only once when it is updated.
        assertTrue(notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        val open = shadowOf(notification.contentIntent).savedIntent
        // The tap intent carries the sender's thread id; the -1 default would fail the comparison.
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, "5551234"), open.getLongExtra(MainActivity.EXTRA_THREAD_ID, -1))
        // Opened while the messaging settings show, the thread comes to the front; read, its notification goes.
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Screening mode")
        // Hands the tap intent to the running activity as a new intent, as a tap on the
        // notification does while the app is open.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        // The Dictate icon belongs to the thread composer, so its presence means the thread is
        // showing.
        waitForIcon("Dictate")
        compose.onNodeWithText("Hi").assertExists()
        compose.waitUntil(5_000) { rows(Sms._ID, "${Sms.READ} = 0").isEmpty() }
        // Reading the thread also cancels its notification.
        compose.waitUntil(5_000) { notifications.allNotifications.isEmpty() }
    }

    @Test
    fun s2SmsToIntentOpensThePrefilledThreadAndItsContactInContacts() {
        appContact("Ann Lee", "+44 20 7946 0000")
        grant(READ_SMS, SEND_SMS)
        // An SMS intent bound to this app's package, carrying a prefilled body in the "sms_body"
        // extra.
        val smsTo = { number: String ->
            Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)).setPackage(app.packageName).putExtra("sms_body", "See you at 6")
        }
        // use closes each scenario, so the second launch starts fresh.
        launch(smsTo("+44 20 7946 0000")).use {
            waitFor("See you at 6")
            waitFor("Ann Lee")
            waitForIcon("Open contact")
            compose.onNodeWithContentDescription("Open contact").performClick()
            // Opening the contact leaves the thread; the contact's own screen shows the name.
            waitGone("See you at 6")
            waitFor("Ann Lee")
        }
        launch(smsTo("+15550009999")).use {
            waitFor("See you at 6")
            // An unsaved number offers "Add contact", which opens a form already holding that
            // number.
            compose.onNodeWithContentDescription("Add contact").performClick()
            waitGone("See you at 6")
            waitFor("+15550009999")
        }
    }
}
