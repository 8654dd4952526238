/*
 * Holds icon and text composables for the contact detail screen as single lambda instances created
 * once, so callers pass the same object each time instead of a new lambda on every recomposition.
 */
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
internal object ContactDetailSingletons {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, contentDescription = "Edit")
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = "Delete")
    }

    /**
     * Takes RowScope as its receiver so it can be passed directly as a button's content slot.
     */
    internal val backToContactsText: @Composable RowScope.() -> Unit = {
        Text("Back to contacts")
    }

    /**
     * A null contentDescription marks the email and notes icons as decorative, so screen readers
     * skip them, while back, edit and delete keep spoken labels.
     */
    internal val emailIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Email, contentDescription = null)
    }

    internal val notesIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Notes, contentDescription = null)
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
