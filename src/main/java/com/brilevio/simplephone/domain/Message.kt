package com.brilevio.simplephone.domain

/**
 * One message inside a conversation, mapped from an `android.provider.Telephony.Sms`
 * row for the thread/chat screen.
 *
 * [type] mirrors the Telephony `Sms.TYPE_*` constants: 1 = inbox (received),
 * 2 = sent, 4 = outbox (queued), 5 = failed, 6 = queued. [read] mirrors
 * `Sms.READ` (1 = read). [status] mirrors `Sms.STATUS`.
 */
data class Message(
    val id: Long,
    val threadId: Long,
    val address: String,
    val body: String,
    val date: Long,
    val type: Int,
    val read: Boolean,
    val status: Int = 0,
    /** Delivery report received for this message. */
    val delivered: Boolean = false,
) {
    /** True for messages we sent (and any failure/queued states), false for received ones. */
    val isSent: Boolean get() = type == 2 || type == 4 || type == 5 || type == 6
}
