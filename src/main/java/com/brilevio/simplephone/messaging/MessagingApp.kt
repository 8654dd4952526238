package com.brilevio.simplephone.messaging

import android.graphics.drawable.Drawable
import android.net.Uri

/**
 * A messaging app that can open a conversation by URI.
 *
 * @property packageName the app's package.
 * @property label the app's name.
 * @property icon the app's icon.
 * @property uri the link that opens the conversation in that app.
 */
data class MessagingApp(
    val packageName: String,
    val label: String,
    val icon: Drawable,
    val uri: Uri,
)
