/*
 * STAND-IN for an offline speech-recognizer engine library. No package registry serves an engine
 * that runs the offline models here, so this plain replacement is compiled into the app in its
 * place. It does not understand speech: it checks that the model's files are there, takes the
 * model's token list as its vocabulary, cuts the audio into voiced stretches by loudness and
 * names each stretch with the token that its pitch (zero-crossing rate) selects. Silence gives "".
 */
package com.brilevio.simplephone.stubs

import java.io.File
import java.io.IOException
import kotlin.math.roundToInt
import kotlin.math.sqrt

class OfflineRecognizer(modelFiles: List<File>) {
    private var vocabulary: List<String>

    init {
        modelFiles.firstOrNull { !it.isFile }?.let { throw IOException("Model file missing: ${it.name}") }
        vocabulary = modelFiles.filter { it.name.endsWith("tokens.txt") }
            .flatMap { it.readLines() }
            .mapNotNull { line -> line.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotEmpty() } }
        if (vocabulary.isEmpty()) throw IOException("The model has no tokens")
    }

    /** Text for [samples] (-1..1, [sampleRate] Hz mono): one token per voiced stretch. */
    fun recognize(samples: FloatArray, sampleRate: Int): String {
        val frame = sampleRate / 50
        val voiced = BooleanArray(samples.size / frame) { index ->
            var sum = 0.0
            for (i in index * frame until (index + 1) * frame) sum += samples[i] * samples[i]
            sqrt(sum / frame) >= 0.02
        }
        val words = mutableListOf<String>()
        var index = 0
        while (index < voiced.size) {
            if (!voiced[index]) { index++; continue }
            var end = index
            // A pause shorter than 100 ms does not end a stretch.
            while (end < voiced.size && (voiced[end] || (end until minOf(end + 5, voiced.size)).any { voiced[it] })) end++
            if (end - index >= 3) {
                val from = index * frame
                val to = end * frame
                var crossings = 0
                for (i in from + 1 until to) if ((samples[i - 1] < 0f) != (samples[i] < 0f)) crossings++
                val pitch = crossings * sampleRate / (2.0 * (to - from))
                words += vocabulary[(pitch / 25).roundToInt() % vocabulary.size]
            }
            index = end
        }
        return words.joinToString(" ")
    }

    fun release() {
        vocabulary = emptyList()
    }
}
