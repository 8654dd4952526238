package com.brilevio.simplephone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas (icons and button labels) used by the SimpleTextApp screens.
object SimpleTextAppSingletons {
    val cancelSelectionIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Close,
        contentDescription = "Cancel selection"
    ) }

    val selectAllIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.SelectAll,
        contentDescription = "Select all"
    ) }

    val searchIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Search,
        contentDescription = "Search"
    ) }

    val settingsIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Settings,
        contentDescription = "Settings"
    ) }

    val deleteIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Delete,
        contentDescription = "Delete"
    ) }

    val exportSelectedIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Share,
        contentDescription = "Export selected chats"
    ) }

    val markReadIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.MarkEmailRead,
        contentDescription = "Mark read"
    ) }

    val exportAllIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.SaveAlt,
        contentDescription = "Export all chats"
    ) }

    val newMessageIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Add,
        contentDescription = "New message"
    ) }

    // RowScope lambdas fit Row-based slots such as button content, while the plain () -> Unit ones
    // fit other slots. Changing a receiver type breaks every caller of that value.
    val setDefaultText: @Composable RowScope.() -> Unit = @Composable {
        Text("Set default")
    }

    val turnOnNotificationsText: @Composable RowScope.() -> Unit = @Composable {
        Text("Turn on notifications")
    }

    val searchChatsLabel: @Composable () -> Unit = @Composable {
        Text("Search chats")
    }

    // With no content description, accessibility services skip this icon, so whatever shows it
    // must supply the label through nearby text.
    val searchLeadingIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Search,
        contentDescription = null
    ) }

    // This is the same Close icon as cancelSelectionIcon, labelled for clearing the search rather than
    // cancelling a selection.
    val clearSearchIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Close,
        contentDescription = "Clear search"
    ) }

    // The icon has no description because the "New message" text beside it already labels the row.
    // The 8 dp spacer keeps icon and text apart. The RowScope receiver lets this fill a Row-based
    // content slot, such as a button's.
    val newMessageButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            Icons.Outlined.Add,
            contentDescription = null
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        Text("New message")
    }

    val deleteConversationTitle: @Composable () -> Unit = @Composable {
        Text(
            "Delete conversation?"
        )
    }

    // This is a separate instance from deleteActionText even though the text matches, so changing one
    // leaves the other untouched.
    val confirmDeleteText: @Composable RowScope.() -> Unit = @Composable {
        Text("Delete")
    }

    val cancelText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    // AutoMirrored flips the arrow in right-to-left layouts, so "Back" points the right way in
    // either direction.
    val backIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Back"
    ) }

    // This uses the same icon as exportAllIcon but a different description, one chat here versus all
    // chats there. Keep the two distinct so screen readers can tell them apart.
    val exportChatIcon: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.SaveAlt,
        contentDescription = "Export chat"
    ) }

    val messageLabel: @Composable () -> Unit = @Composable {
        Text("Message")
    }

    val settingsTitle: @Composable () -> Unit = @Composable {
        Text("Settings")
    }

    val setAsDefaultText: @Composable RowScope.() -> Unit = @Composable {
        Text("Set as default")
    }

    val deleteActionText: @Composable RowScope.() -> Unit = @Composable {
        Text("Delete")
    }

    val openSettingsText: @Composable RowScope.() -> Unit = @Composable {
        Text("Open settings")
    }

    val allowAccessText: @Composable RowScope.() -> Unit = @Composable {
        Text("Allow access")
    }

    val closeText: @Composable RowScope.() -> Unit = @Composable {
        Text("Close")
    }
}
