package com.brilevio.simplephone.data.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.brilevio.simplephone.domain.PhotoSource
import java.io.File
import java.io.InputStream

object BitmapDecoding {
    /**
     * Decodes the photo, halving it while both sides stay at or above maxDimension. Anything that
     * cannot be read or decoded gives null.
     */
    fun decode(context: Context, photo: PhotoSource, maxDimension: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(context, photo)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxDimension && bounds.outHeight / (sample * 2) >= maxDimension) sample *= 2
        open(context, photo)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }.getOrNull()

    private fun open(context: Context, photo: PhotoSource): InputStream? = when (photo) {
        is PhotoSource.PrivateFile -> File(photo.path).inputStream()
        is PhotoSource.TempFile -> photo.file.inputStream()
        is PhotoSource.ProviderUri -> context.contentResolver.openInputStream(photo.uri)
    }
}
