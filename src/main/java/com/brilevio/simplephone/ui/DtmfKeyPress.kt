package com.brilevio.simplephone.ui

import com.brilevio.simplephone.call.CallController
import kotlinx.coroutines.delay

suspend fun androidx.compose.foundation.gestures.PressGestureScope.dtmfKeyPress(
    onKey: (String) -> Unit,
    key: String
) {
    val startedAt = System.currentTimeMillis()
    onKey(key)
    try {
        tryAwaitRelease()
        val elapsed = System.currentTimeMillis() - startedAt
        // Keep the tone audible for a minimum duration even on very short taps.
        val minToneMs = 130L
        if (elapsed < minToneMs) {
            // For example, a 40 ms tap waits 90 ms more.
            delay(minToneMs - elapsed)
        }
    } finally {
        // Runs on release, cancellation or an interrupted delay, so the tone is always stopped.
        CallController.stopDtmfTone()
    }
}
