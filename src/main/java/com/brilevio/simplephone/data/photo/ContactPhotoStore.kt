package com.brilevio.simplephone.data.photo

import android.content.Context
import com.brilevio.simplephone.domain.PhotoSource
import java.io.File
import java.util.UUID

/**
 * App contact photos, kept as JPEG files in app-private storage. The database holds only the file
 * name.
 */
class ContactPhotoStore(context: Context) {
    private val dir = File(context.filesDir, "contact_photos")

    fun source(photoFile: String?): PhotoSource? = photoFile?.let { PhotoSource.PrivateFile(file(it).absolutePath) }

    fun persist(file: File): String = persist(file.readBytes())

    fun persist(bytes: ByteArray): String {
        dir.mkdirs()
        val name = "${UUID.randomUUID()}.jpg"
        file(name).writeBytes(bytes)
        return name
    }

    // The new photo is written before the old one is deleted.
    fun replacePersisted(file: File, previous: String?): String = persist(file).also { delete(previous) }

    fun delete(photoFile: String?) {
        photoFile?.let { file(it).delete() }
    }

    fun readBytes(photoFile: String?): ByteArray? =
        photoFile?.let { runCatching { file(it).readBytes() }.getOrNull() }

    private fun file(name: String) = File(dir, name)
}
