/*
 * JVM unit tests for the dialer's formatting rules: keypad layout and letters, call type labels,
 * call duration text, and how a recent call's time is shown relative to today.
 */
package com.brilevio.simplephone.phone

import android.provider.CallLog
import com.brilevio.simplephone.domain.callTypeLabel
import com.brilevio.simplephone.domain.dialKeys
import com.brilevio.simplephone.domain.durationLabel
import com.brilevio.simplephone.domain.keyLetters
import com.brilevio.simplephone.domain.recentTime
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneRulesTest {
    @Test
    fun keypadKeysCarryTheirLetters() {
        // Keys run row by row, each followed by its letters; 1, * and # have none, and 0 carries
        // "+".
        assertEquals(
            listOf("1", "", "2", "ABC", "3", "DEF", "4", "GHI", "5", "JKL", "6", "MNO", "7", "PQRS", "8", "TUV",
                "9", "WXYZ", "*", "", "0", "+", "#", ""),
            dialKeys().flatMap { listOf(it, keyLetters(it)) },
        )
    }

    @Test
    fun callTypesHaveTheirLabels() {
        // The answered-externally type has no label of its own and falls back to "Call".
        assertEquals(
            listOf("Incoming", "Outgoing", "Missed", "Voicemail", "Rejected", "Blocked", "Call"),
            listOf(
                CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE,
                CallLog.Calls.VOICEMAIL_TYPE, CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE,
                CallLog.Calls.ANSWERED_EXTERNALLY_TYPE,
            ).map(::callTypeLabel),
        )
    }

    @Test
    fun durationsShowMinutesAndPaddedSeconds() {
        // Zero and negative durations give an empty label, and minutes do not roll into hours, so
        // 3661 s is 61 minutes and 1 second, shown as 61:01.
        assertEquals(
            listOf("", "", "0:01", "0:59", "1:00", "2:05", "61:01"),
            listOf(-5L, 0L, 1L, 59L, 60L, 125L, 3661L).map(::durationLabel),
        )
    }

    @Test
    fun recentTimeShowsTimeTodayDayThisYearAndFullDateBefore() {
        // Instants are built in the system default zone, so each falls on the intended local day.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        fun millis(date: LocalDate, time: LocalTime) = date.atTime(time).atZone(zone).toInstant().toEpochMilli()
        // A time today shows as two-digit hours and minutes.
        assertEquals("09:05", recentTime(millis(today, LocalTime.of(9, 5))))
        // Another day of this year: no year; an earlier year: with it.
        val thisYear = if (today.dayOfYear == 1) today.plusDays(1) else today.withDayOfYear(1)
        val sameYear = recentTime(millis(thisYear, LocalTime.NOON))
        // Another day this year shows the day number and a single word for the month, with no
        // year.
        assertTrue(sameYear, sameYear.matches(Regex("${thisYear.dayOfMonth} \\S+")))
        assertTrue(recentTime(millis(LocalDate.of(2020, 3, 5), LocalTime.NOON)).matches(Regex("5 \\S+ 2020")))
    }
}
