package com.brilevio.simplephone.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A compact timestamp for a conversation row: time for today, date before. */
fun conversationTime(millis: Long): String {
    val instant = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val now = Instant.now().atZone(ZoneId.systemDefault())
    return when {
        // Both times use the device zone, so "today" follows the local calendar day.
        instant.toLocalDate() == now.toLocalDate() ->
            DateTimeFormatter.ofPattern("HH:mm").format(instant)
        // Messages from earlier this year drop the year; older ones keep it.
        instant.year == now.year ->
            DateTimeFormatter.ofPattern("d MMM").format(instant)
        else -> DateTimeFormatter.ofPattern("d MMM yyyy").format(instant)
    }
}

/** One chat bubble's timestamp: date and time, with no year. */
fun messageTime(millis: Long): String =
    DateTimeFormatter.ofPattern("d MMM, HH:mm")
        .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

/**
 * Formatters are immutable, so one instance serves every export.
 */
private val exportTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/**
 * Renders a conversation as plain text, transcript-style.
 *
 * @param messages the messages to write, in the given order.
 * @param exportedAt the date stamped in the header.
 */
fun formatChatExport(
    title: String,
    messages: List<Message>,
    exportedAt: String = LocalDate.now().toString(),
): String = buildString {
    append("Chat with ").append(title).append('\n')
    append("Exported ").append(exportedAt).append("\n\n")
    messages.forEach { message ->
        val who = if (message.isSent) "Me" else message.address
        // Received messages show the raw address, never the contact name.
        append(exportTime.format(Instant.ofEpochMilli(message.date).atZone(ZoneId.systemDefault())))
        append(" — ").append(who).append('\n')
        // Bodies keep their own line breaks; the trailing blank line separates entries.
        append(message.body).append("\n\n")
    }
}

/** Pinned conversations first, each group most-recent-first. */
fun sortConversations(conversations: List<Conversation>): List<Conversation> =
    conversations.sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.date })

/**
 * Groups a message list into one summary per thread, resolving
 * each address to a name where it can.
 *
 * @param messages the messages to group.
 * @param names address → contact name; absent addresses fall back to the address.
 * @param pinned thread ids to float to the top of the list.
 */
fun groupConversations(
    messages: List<Message>,
    names: Map<String, String>,
    pinned: Set<Long>,
): List<Conversation> =
    messages
        .groupBy { it.threadId }
        .mapNotNull { (threadId, inThread) ->
            // The newest message of the thread is the one summarised; threads
            // whose newest message has no address are left out.
            val latest = inThread.maxByOrNull { it.date } ?: return@mapNotNull null
            // A whitespace-only address counts as missing too, not just an empty one.
            if (latest.address.isBlank()) return@mapNotNull null
            // Only received unread messages are counted, so a sent message never raises the count.
            // Newlines are flattened so the preview stays on one line.
            Conversation(
                threadId = threadId,
                address = latest.address,
                name = names[latest.address] ?: latest.address,
                snippet = latest.body.replace('\n', ' '),
                date = latest.date,
                unreadCount = inThread.count { !it.read && !it.isSent },
                pinned = threadId in pinned,
            )
        }
        .sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.date })
