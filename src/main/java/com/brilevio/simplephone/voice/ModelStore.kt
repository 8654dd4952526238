/*
 * Lists the two offline speech models, gives each a folder under app-private storage, and
 * downloads or removes their files. The files and isReady methods take every path from dir plus
 * the last segment of each listed path, and download writes each file under that same name so that
 * isReady can find it. A download fills a scratch folder beside the model folder and renames it
 * into place only after every file has arrived. The download address comes from a system property
 * when it is set, and otherwise from the default host.
 */
package com.brilevio.simplephone.voice

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The offline models: which exist, which are installed in app-private storage, and their download. */
object ModelStore {
    /** System property that overrides the download address. */
    const val URL_PROPERTY = "simplephone.models.url"
    private const val DEFAULT_URL = "https://huggingface.co"

    val whisper = LocalModel(
        id = "whisper-tiny-en",
        label = "Whisper tiny",
        detail = "English, most accurate",
        files = listOf(
            "csukuangfj/sherpa-onnx-whisper-tiny.en/resolve/main/tiny.en-encoder.int8.onnx",
            "csukuangfj/sherpa-onnx-whisper-tiny.en/resolve/main/tiny.en-decoder.int8.onnx",
            "csukuangfj/sherpa-onnx-whisper-tiny.en/resolve/main/tiny.en-tokens.txt",
        ),
    )

    val moonshine = LocalModel(
        id = "moonshine-tiny-en",
        label = "Moonshine tiny",
        detail = "English, smaller and faster",
        files = listOf(
            "csukuangfj/sherpa-onnx-moonshine-tiny-en-int8/resolve/main/preprocess.onnx",
            "csukuangfj/sherpa-onnx-moonshine-tiny-en-int8/resolve/main/encode.int8.onnx",
            "csukuangfj/sherpa-onnx-moonshine-tiny-en-int8/resolve/main/uncached_decode.int8.onnx",
            "csukuangfj/sherpa-onnx-moonshine-tiny-en-int8/resolve/main/cached_decode.int8.onnx",
            "csukuangfj/sherpa-onnx-moonshine-tiny-en-int8/resolve/main/tokens.txt",
        ),
    )

    val all = listOf(whisper, moonshine)

    /**
     * first throws NoSuchElementException when no model in all has this id.
     */
    fun byId(id: String): LocalModel = all.first { it.id == id }

    /** The installed files of [model], in the order of [LocalModel.files]. */
    fun files(context: Context, model: LocalModel): List<File> =
        model.files.map { File(dir(context, model), it.substringAfterLast('/')) }

    /**
     * Extra files in the folder are ignored, and a single missing file or a directory with one of
     * the names makes this false.
     */
    fun isReady(context: Context, model: LocalModel): Boolean = files(context, model).all { it.isFile }

    /**
     * Fetches every file of [model] into a scratch folder and moves it into place only when all
     * arrived, so a failure leaves nothing half-installed. Blocking; throws with the reason.
     */
    fun download(context: Context, model: LocalModel) {
        val target = dir(context, model)
        // The scratch folder sits next to the target under models/, so the final step is a rename
        // within one directory.
        val scratch = File(target.parentFile, "${model.id}.part")
        // Clears any leftovers from an earlier download that did not finish.
        scratch.deleteRecursively()
        scratch.mkdirs()
        try {
            val base = System.getProperty(URL_PROPERTY, DEFAULT_URL).trimEnd('/')
            for (path in model.files) {
                val name = path.substringAfterLast('/')
                val connection = URL("$base/$path").openConnection() as HttpURLConnection
                try {
                    // Any status other than 200 aborts the whole model download, and the catch
                    // below deletes the scratch folder.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException("HTTP ${connection.responseCode} for $name")
                    }
                    connection.inputStream.use { input ->
                        File(scratch, name).outputStream().use { input.copyTo(it) }
                    }
                } finally {
                    connection.disconnect()
                }
            }
            // The old install is removed first so that the rename has no existing folder in its
            // way. If the rename then fails, the model is left uninstalled.
            target.deleteRecursively()
            if (!scratch.renameTo(target)) throw IOException("the files could not be moved into place")
        } catch (e: IOException) {
            // Only IOExceptions reach this point, and they are rethrown with the model's label
            // added.
            scratch.deleteRecursively()
            throw IOException("Could not download ${model.label}: ${e.message}", e)
        }
    }

    fun delete(context: Context, model: LocalModel) {
        dir(context, model).deleteRecursively()
    }

    /**
     * Each model's folder is models/<id> under filesDir.
     */
    private fun dir(context: Context, model: LocalModel) = File(context.filesDir, "models/${model.id}")
}
