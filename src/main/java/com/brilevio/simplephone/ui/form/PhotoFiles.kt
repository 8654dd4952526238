package com.brilevio.simplephone.ui.form

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Camera captures and crop results, kept in the cache folder that @xml/file_paths shares. */
object PhotoFiles {
    fun newCaptureFile(context: Context): File = File.createTempFile("capture_", ".jpg", dir(context))

    fun newCropFile(context: Context): File = File.createTempFile("crop_", ".jpg", dir(context))

    fun fileProviderUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /** Deletes the file behind [uri] only when it is one of ours; a gallery pick is left alone. */
    fun deleteOwnedUri(context: Context, uri: Uri?) {
        val path = uri?.takeIf { it.scheme == "file" }?.path ?: return
        val file = File(path)
        if (file.parentFile?.canonicalPath == dir(context).canonicalPath) file.delete()
    }

    private fun dir(context: Context) = File(context.cacheDir, "photos").apply { mkdirs() }
}
