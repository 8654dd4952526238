package com.brilevio.simplephone.call

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.telecom.TelecomManager

/** The keypad's DTMF tones and the calls it places. */
object CallController {
    private var toneGenerator: ToneGenerator? = null

    /** Sounds the key's DTMF tone until stopDtmfTone. */
    fun startDtmfTone(key: String) {
        val tone = when (key) {
            "*" -> ToneGenerator.TONE_DTMF_S
            "#" -> ToneGenerator.TONE_DTMF_P
            else -> ToneGenerator.TONE_DTMF_0 + (key.singleOrNull()?.digitToIntOrNull() ?: return)
        }
        val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_DTMF, 80).also { toneGenerator = it }
        generator.startTone(tone)
    }

    fun stopDtmfTone() {
        toneGenerator?.stopTone()
    }

    /** Needs CALL_PHONE. */
    fun placeCall(context: Context, number: String) {
        context.getSystemService(TelecomManager::class.java)?.placeCall(Uri.fromParts("tel", number, null), null)
    }
}
