package com.brilevio.simplephone.data.phone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Writes the picked image to the raw contact's display photo.
internal suspend fun PhoneContactStore.writePhoto(file: File, rawContactId: Long) = withContext(Dispatchers.IO) {
    // The file is read fully before the photo stream opens, so a read failure leaves the old photo
    // in place.
    val bytes = file.readBytes()
    val uri = displayPhotoUri(rawContactId)
    resolver.openOutputStream(uri, "w")?.use { it.write(bytes) }
        ?: error("Could not open the contact photo")
    notifyPhotoChanged(rawContactId)
}
