/*
 * Unit tests for the pure message rules: grouping SMS rows into conversations, picking message
 * contacts by number or name, and writing a chat as export text. Each test builds plain Message
 * and ContactSummary values through the two helpers and checks the returned lists or string. The
 * export test alone touches global state: it swaps the JVM default time zone and restores it
 * afterwards.
 */
package com.brilevio.simplephone.messages

import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.domain.ContactSummary
import com.brilevio.simplephone.domain.Message
import com.brilevio.simplephone.domain.formatChatExport
import com.brilevio.simplephone.domain.groupConversations
import com.brilevio.simplephone.domain.messageContacts
import com.brilevio.simplephone.domain.samePhoneNumber
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageRulesTest {
    /**
     * Bare calls give an unread message of type 1; the tests pass type = 2 for a sent message.
     */
    private fun message(id: Long, thread: Long, address: String, body: String, date: Long, type: Int = 1, read: Boolean = false) =
        Message(id, thread, address, body, date, type, read)

    /**
     * Builds an app-store contact with only a name, a phone and the favorite flag set; both
     * remaining fields are null.
     */
    private fun contact(id: Long, name: String, phone: String?, favorite: Boolean = false) =
        ContactSummary(ContactRef.App(id), ContactStore.APP, name, phone, null, null, favorite)

    @Test
    fun groupConversationsCountsReceivedUnreadDropsBlankAddressesAndPutsPinnedFirst() {
        val conversations = groupConversations(
            listOf(
                message(1, 1, "+15550001111", "old", 10),
                message(2, 1, "+15550001111", "sent, never counted", 20, type = 2),
                message(3, 1, "+15550001111", "two\nlines", 30),
                message(4, 2, "+15550002222", "newest, read", 40, read = true),
                message(5, 3, " ", "no address", 50),
            ),
            names = mapOf("+15550001111" to "Ann"),
            pinned = setOf(1L),
        )
        // Thread 3 is dropped because its address is blank. Thread 1 comes first because it is
        // pinned, although thread 2 holds the newest message (40 against 30).
        assertEquals(listOf(1L, 2L), conversations.map { it.threadId })
        with(conversations[0]) {
            assertEquals("Ann", name)
            // The snippet is the thread's latest message (date 30), with its newline shown as a
            // space.
            assertEquals("two lines", snippet)
            // Messages 1 and 3 count, but message 2 does not, since it is unread yet of sent type
            // 2, so the count is two rather than three.
            assertEquals(2, unreadCount)
            assertTrue(pinned)
        }
        // Thread 2 has no entry in names, so its address stands as the name; its only message is
        // read.
        assertEquals("+15550002222", conversations[1].name)
        assertEquals(0, conversations[1].unreadCount)
    }

    @Test
    fun messageContactsKeepOneContactPerNumberAndMatchDigits() {
        // The punctuated number with its +1 prefix matches the bare ten digits, yet an extra
        // leading zero on 12345 makes a different number.
        assertTrue(samePhoneNumber("+1 (555) 123-4567", "555 123 4567"))
        assertFalse(samePhoneNumber("12345", "012345"))
        val contacts = listOf(
            contact(1, "Ann", "+44 20 7946 0000"),
            contact(2, "Annie", "0044 20 7946 0000", favorite = true),
            contact(3, "Bob", null),
            contact(4, "Carl", "+1 555 123 4567"),
        )
        // The phoneless contact is left out. Of the two contacts sharing one number (once written
        // with +, once with 00), only the favorite is kept.
        assertEquals(listOf("Annie", "Carl"), messageContacts(contacts, "").map { it.name })
        // The test expects the zero-prefixed, spaced query to match only the +1 number.
        assertEquals(listOf("Carl"), messageContacts(contacts, "0555 123").map { it.name })
        // The name query is trimmed and matched case-insensitively, and still yields only the kept
        // duplicate.
        assertEquals(listOf("Annie"), messageContacts(contacts, " ann ").map { it.name })
    }

    @Test
    fun formatChatExportWritesHeaderThenEachMessageBySender() {
        val zone = TimeZone.getDefault()
        // Times are formatted in the default zone, so it is pinned to UTC for exact text; the
        // finally block puts the old zone back for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val text = formatChatExport(
                "Ann",
                listOf(message(1, 1, "+15550001111", "Hi\nthere", 0), message(2, 1, "+15550001111", "Hello", 61_000, type = 2)),
                exportedAt = "2025-01-02",
            )
            // Each message yields a time and sender line, its body with the newline kept, and a
            // blank line. The received one names its address, while type 2 shows "Me". 61_000 ms
            // after the epoch reads 00:01:01.
            assertEquals(
                "Chat with Ann\nExported 2025-01-02\n\n" +
                    "1970-01-01 00:00:00 — +15550001111\nHi\nthere\n\n" +
                    "1970-01-01 00:01:01 — Me\nHello\n\n",
                text,
            )
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
