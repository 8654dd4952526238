/*
 * Holds one thread's unread count with its address, name, body and date.
 */
package com.brilevio.simplephone.sms

data class UnreadThreadSummary(
    val threadId: Long,
    val address: String,
    val name: String,
    val count: Int,
    val body: String,
    val date: Long
)
