package com.brilevio.simplephone.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared stateless composable lambdas used by the contact detail screen.
internal object ComposableSingletonsContactDetailScreenKt {
    /**
     * The description is the only thing a screen reader announces for this icon.
     */
    internal val `lambda$-1660954924`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }

    internal val `lambda$-1425205415`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = "Edit")
    }

    internal val `lambda$-1367223142`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = "Delete")
    }

    /**
     * The RowScope receiver matches button content, so this text is laid out inside the button's
     * row.
     */
    internal val `lambda$-838667223`: @Composable RowScope.() -> Unit = {
        Text("Back to contacts")
    }

    /**
     * A null content description marks the icon as decorative, so screen readers skip it.
     */
    internal val `lambda$-894783934`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Email, contentDescription = null)
    }

    internal val `lambda$1995880697`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Notes, contentDescription = null)
    }

    internal val `lambda$-217606459`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
