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
 * These lambdas capture no state, so each is built once and the same instance is passed on every
 * recomposition. Any lambda that starts reading state or parameters has to move out of this
 * object.
 */
object ComposableSingletons {
    internal val lambda1543101397: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.Settings, contentDescription = "Settings")

    }

    internal val lambda679596264: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Add")
    }

    internal val lambda334680519: @Composable () -> Unit = @Composable {

        // A null description hides this icon from accessibility services. It should only be used
        // beside a visible label such as "Add".
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.Add, contentDescription = null)

    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can
     * be passed directly as button content.
     */
    internal val lambda675922267: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Set default")
    }

    internal val lambda1555666532: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Allow access")
    }

    internal val lambda77853376: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Add")
    }

    internal val lambda2006785602: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Cancel")
    }

    internal val lambda1239722105: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Add contact")
    }

    internal val lambda810651608: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Name")
    }

    internal val lambda1427503345: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Phone")
    }

    internal val lambda1542346245: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.Backspace, contentDescription = "Backspace")

    }

    internal val lambda282625635: @Composable () -> Unit = @Composable {

        // This overrides the default Material 3 icon size of 24.dp so the call button's glyph
        // stands out.
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.Call, contentDescription = "Call", modifier = androidx.compose.ui.Modifier.size(30.dp))

    }

    internal val lambda328746891: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Search recent calls")
    }

    internal val lambda2090415209: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Search contacts")
    }

    internal val lambda827913954: @Composable () -> Unit = @Composable {

        // The auto-mirrored variant flips in right-to-left layouts, so the arrow keeps pointing
        // toward the digit being deleted. The icon at 69 does not mirror.
        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Outlined.AutoMirroredBackspace, contentDescription = "Delete last digit")

    }

    internal val lambda703084601: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Outlined.Clear, contentDescription = "Clear digits")

    }

    internal val lambda142742823: @Composable () -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Settings")
    }

    internal val lambda1940423383: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Set as default")
    }

    internal val lambda1869651424: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Allow call screening")
    }

    internal val lambda1558968928: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @Composable {

        androidx.compose.material3.Text(text = "Close")
    }
}
