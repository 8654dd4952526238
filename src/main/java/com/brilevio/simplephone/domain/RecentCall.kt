/*
 * Immutable record of one recent call: number, name, type, date and duration.
 */
package com.brilevio.simplephone.domain

data class RecentCall(
    val id: Long,
    val number: String,
    val name: String,
    val type: Int,
    val date: Long,
    val duration: Long,
)
