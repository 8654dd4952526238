package com.brilevio.simplephone.domain

/**
 * One messaging thread, aggregated down to a single row for
 * the conversation list screen.
 */
data class Conversation(
    val threadId: Long,
    val address: String,
    val name: String,
    val snippet: String,
    val date: Long,
    val unreadCount: Int,
    val pinned: Boolean,
)
