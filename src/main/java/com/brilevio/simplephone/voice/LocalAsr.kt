package com.brilevio.simplephone.voice

import android.app.Application
import com.brilevio.simplephone.stubs.OfflineRecognizer

/** Transcribes recorded audio with an installed offline model; the loaded recognizer is kept until [release]. */
class LocalAsr(private val app: Application) {
    private var loaded: Pair<String, OfflineRecognizer>? = null

    @Synchronized
    fun transcribe(audio: FloatArray, model: LocalModel): String {
        val recognizer = loaded?.takeIf { it.first == model.id }?.second ?: run {
            release()
            OfflineRecognizer(ModelStore.files(app, model)).also { loaded = model.id to it }
        }
        return recognizer.recognize(audio, AudioDictation.SAMPLE_RATE).trim()
    }

    @Synchronized
    fun release() {
        loaded?.second?.release()
        loaded = null
    }
}
