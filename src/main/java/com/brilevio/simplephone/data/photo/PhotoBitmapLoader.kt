/*
 * Keeps decoded photos in a process-wide LRU cache keyed by source and requested size, and decodes
 * through BitmapDecoding only on a miss.
 */
package com.brilevio.simplephone.data.photo

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.brilevio.simplephone.domain.PhotoSource

object PhotoBitmapLoader {
    /**
     * The budget is 32 MiB of bitmap bytes, not a count of entries.
     */
    private val cache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    suspend fun load(context: Context, photo: PhotoSource, maxDimension: Int): Bitmap? {
        val key = "${photo.cacheKey()}@$maxDimension"
        cache.get(key)?.let { return it }
        // Failed decodes are not cached, so they are retried on the next call.
        val decoded = BitmapDecoding.decode(context, photo, maxDimension) ?: return null
        cache.put(key, decoded)
        return decoded
    }

    fun clear() = cache.evictAll()
}
