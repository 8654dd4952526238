/*
 * Identifies a conversation to open: an optional thread id, its address and a display name.
 */
package com.brilevio.simplephone.domain

data class OpenThread(
    val threadId: Long?,
    val address: String,
    val name: String,
)
