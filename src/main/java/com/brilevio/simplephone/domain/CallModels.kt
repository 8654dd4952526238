/*
 * Stateless helpers for call screening and call-log display: a blocking decision, call-type
 * labels, relative timestamps, durations and the dial-pad layout. Each one maps its input straight
 * to a result.
 */
package com.brilevio.simplephone.domain

import android.provider.CallLog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun shouldBlock(mode: ScreeningMode, isContact: Boolean, isFavorite: Boolean, isEmergency: Boolean): Boolean =
    if (isEmergency) {
        false
    } else {
        when (mode) {
            ScreeningMode.OFF -> false
            // CONTACTS blocks only callers who are not contacts. FAVORITES also blocks contacts
            // that are not favorites.
            ScreeningMode.CONTACTS -> !isContact
            ScreeningMode.FAVORITES -> !isFavorite
        }
    }

fun callTypeLabel(type: Int): String =
    when (type) {
        CallLog.Calls.INCOMING_TYPE -> "Incoming"
        CallLog.Calls.OUTGOING_TYPE -> "Outgoing"
        CallLog.Calls.MISSED_TYPE -> "Missed"
        CallLog.Calls.VOICEMAIL_TYPE -> "Voicemail"
        CallLog.Calls.REJECTED_TYPE -> "Rejected"
        CallLog.Calls.BLOCKED_TYPE -> "Blocked"
        else -> "Call"
    }

fun recentTime(millis: Long): String {
    val time = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val now = Instant.now().atZone(ZoneId.systemDefault())

    // Both times use the device zone, so "today" follows local midnight. A call today shows as
    // "09:05", one from earlier this year as day and month, and an older one also shows the year.
    return when {
        time.toLocalDate() == now.toLocalDate() ->
            DateTimeFormatter.ofPattern("HH:mm").format(time)
        time.year == now.year ->
            DateTimeFormatter.ofPattern("d MMM").format(time)
        else ->
            DateTimeFormatter.ofPattern("d MMM yyyy").format(time)
    }
}

/**
 * Zero or negative values give an empty label. 125 s gives "2:05", and hours are not split out, so
 * 3700 s gives "61:40".
 */
fun durationLabel(seconds: Long): String =
    if (seconds <= 0) {
        ""
    } else {
        val minutes = seconds / 60
        val remaining = seconds % 60
        String.format(Locale.US, "%d:%02d", minutes, remaining)
    }

fun dialKeys(): List<String> =
    listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")

fun keyLetters(key: String): String =
    when (key) {
        "2" -> "ABC"
        "3" -> "DEF"
        "4" -> "GHI"
        "5" -> "JKL"
        "6" -> "MNO"
        "7" -> "PQRS"
        "8" -> "TUV"
        "9" -> "WXYZ"
        "0" -> "+"
        else -> ""
    }

fun firstLetter(name: String): Char =
    name.firstOrNull { it.isLetter() }?.uppercaseChar() ?: '#'
