/*
 * Holds the app's fixed icon and text pieces as composable lambdas kept in a singleton, so each
 * screen passes the same lambda instance into a slot instead of building a new one on every
 * recomposition. Two lambda shapes are used: plain () -> Unit for icon, title and label slots, and
 * RowScope.() -> Unit for Material3 button content, which runs inside a Row. A piece of one shape
 * cannot fill a slot of the other, which is why some texts exist twice.
 */
package com.brilevio.simplephone.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.outlined.Backspace as AutoMirroredBackspace
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Being an object, every val is built once on first access and shared afterwards; internal keeps
 * these pieces within the module.
 */
object ComposableSingletons {
    /**
     * The content description is what screen readers announce, since the icon shows no text of its
     * own.
     */
    internal val settingsIcon: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.Settings, contentDescription = "Settings")

    }

    internal val addText: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Add")
    }

    internal val addIcon: @Composable () -> Unit = @Composable {

        // A null content description marks the icon as decorative, so accessibility services skip
        // it.
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.Add, contentDescription = null)

    }

    /**
     * The RowScope receiver lets this be passed directly as a button's content lambda.
     */
    internal val setDefaultText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Set default")
    }

    internal val allowAccessText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Allow access")
    }

    /**
     * Shows the same words as addText but is RowScope-typed, so only this one fits a button's
     * content slot and only addText fits a plain slot.
     */
    internal val addButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Add")
    }

    internal val cancelText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Cancel")
    }

    internal val addContactTitle: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Add contact")
    }

    internal val nameLabel: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Name")
    }

    internal val phoneLabel: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Phone")
    }

    /**
     * This uses the non-mirrored outlined icon, unlike deleteLastDigitIcon below.
     */
    internal val backspaceIcon: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.Backspace, contentDescription = "Backspace")

    }

    internal val callIcon: @Composable () -> Unit = @Composable {

        // The size modifier makes the icon 30 dp instead of Icon's default 24 dp.
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.Call, contentDescription = "Call", modifier = androidx.compose.ui.Modifier.size(30.dp))

    }

    internal val searchRecentsLabel: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Search recent calls")
    }

    internal val searchContactsLabel: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Search contacts")
    }

    internal val deleteLastDigitIcon: @Composable () -> Unit = @Composable {

        // The auto-mirrored variant flips in right-to-left layouts, so the arrow keeps pointing
        // toward the digit being deleted. backspaceIcon does not mirror.
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Outlined.AutoMirroredBackspace, contentDescription = "Delete last digit")

    }

    internal val clearDigitsIcon: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.Clear, contentDescription = "Clear digits")

    }

    internal val settingsTitle: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Settings")
    }

    /**
     * Separate from setDefaultText, with longer wording; both fit the same button content slot.
     */
    internal val setAsDefaultText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Set as default")
    }

    internal val allowScreeningText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Allow call screening")
    }

    /**
     * Button content like cancelText, with a different label.
     */
    internal val closeText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Close")
    }
}
