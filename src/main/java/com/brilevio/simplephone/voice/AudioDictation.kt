package com.brilevio.simplephone.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** Records the microphone (16 kHz mono, 16-bit) on a background thread until stopped. */
class AudioDictation {
    private var record: AudioRecord? = null
    private var reader: Thread? = null
    @Volatile private var running = false
    private val chunks = mutableListOf<ShortArray>()

    /** Starts recording; false when the microphone can't be opened. */
    @SuppressLint("MissingPermission") // the caller checks RECORD_AUDIO first
    fun start(): Boolean {
        cancel()
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(SAMPLE_RATE / 10)
        val recorder = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        }.getOrNull() ?: return false
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return false
        }
        recorder.startRecording()
        running = true
        record = recorder
        reader = Thread {
            val buffer = ShortArray(size)
            while (running) {
                val read = recorder.read(buffer, 0, buffer.size)
                if (read > 0) synchronized(chunks) { chunks += buffer.copyOf(read) }
            }
        }.apply { start() }
        return true
    }

    /** Stops recording and returns the samples scaled to -1..1, or null when nothing was recorded. */
    fun stop(): FloatArray? {
        finish()
        val samples = synchronized(chunks) { chunks.toList().also { chunks.clear() } }
        if (samples.isEmpty()) return null
        val audio = FloatArray(samples.sumOf { it.size })
        var at = 0
        for (chunk in samples) for (sample in chunk) audio[at++] = sample / 32768f
        return audio
    }

    /** Stops recording and drops what was recorded. */
    fun cancel() {
        finish()
        synchronized(chunks) { chunks.clear() }
    }

    private fun finish() {
        running = false
        reader?.join()
        reader = null
        record?.let {
            runCatching { it.stop() }
            it.release()
        }
        record = null
    }

    companion object {
        const val SAMPLE_RATE = 16_000
    }
}
