/*
 * Builds cache keys for each photo source. Temp-file keys include size and modification time, so a
 * rewritten file misses the cache.
 */
@file:JvmName("PhotoBitmapLoaderKt")

package com.brilevio.simplephone.data.photo

import com.brilevio.simplephone.domain.PhotoSource

internal fun PhotoSource.cacheKey(): String = when (this) {
    is PhotoSource.PrivateFile -> "file:$path"
    is PhotoSource.TempFile -> "temp:${file.absolutePath}:${file.length()}:${file.lastModified()}"
    is PhotoSource.ProviderUri -> "uri:$uri"
}
