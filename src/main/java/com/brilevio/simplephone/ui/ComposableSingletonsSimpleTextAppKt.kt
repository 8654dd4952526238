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
object `ComposableSingletons$SimpleTextAppKt`
{
    private var lambda1: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Close,
        contentDescription = "Cancel selection"
    ) }

    private var lambda2: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.SelectAll,
        contentDescription = "Select all"
    ) }

    private var lambda3: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Search,
        contentDescription = "Search"
    ) }

    private var lambda4: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Settings,
        contentDescription = "Settings"
    ) }

    private var lambda5: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Delete,
        contentDescription = "Delete"
    ) }

    private var lambda6: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Share,
        contentDescription = "Export selected chats"
    ) }

    private var lambda7: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.MarkEmailRead,
        contentDescription = "Mark read"
    ) }

    private var lambda8: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.SaveAlt,
        contentDescription = "Export all chats"
    ) }

    private var lambda9: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Add,
        contentDescription = "New message"
    ) }

    // RowScope lambdas fit Row-based slots such as button content, while the plain () -> Unit ones
    // fit other slots. Changing a receiver type breaks every caller of its getter.
    private var lambda10: @Composable RowScope.() -> Unit = @Composable {
        Text("Set default")
    }

    private var lambda11: @Composable RowScope.() -> Unit = @Composable {
        Text("Turn on notifications")
    }

    private var lambda12: @Composable () -> Unit = @Composable {
        Text("Search chats")
    }

    // With no content description, accessibility services skip this icon, so whatever shows it
    // must supply the label through nearby text.
    private var lambda13: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Search,
        contentDescription = null
    ) }

    // This is the same Close icon as lambda1, labelled for clearing the search rather than
    // cancelling a selection.
    private var lambda14: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.Close,
        contentDescription = "Clear search"
    ) }

    // The icon has no description because the "New message" text beside it already labels the row.
    // The 8 dp spacer keeps icon and text apart. The RowScope receiver lets this fill a Row-based
    // content slot, such as a button's.
    private var lambda15: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            Icons.Outlined.Add,
            contentDescription = null
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        Text("New message")
    }

    private var lambda16: @Composable () -> Unit = @Composable {
        Text(
            "Delete conversation?"
        )
    }

    // This is a separate instance from lambda24 even though the text matches, so changing one
    // leaves the other untouched.
    private var lambda17: @Composable RowScope.() -> Unit = @Composable {
        Text("Delete")
    }

    private var lambda18: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    // AutoMirrored flips the arrow in right-to-left layouts, so "Back" points the right way in
    // either direction.
    private var lambda19: @Composable () -> Unit = @Composable { Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Back"
    ) }

    // This uses the same icon as lambda8 but a different description, one chat here versus all
    // chats there. Keep the two distinct so screen readers can tell them apart.
    private var lambda20: @Composable () -> Unit = @Composable { Icon(
        Icons.Outlined.SaveAlt,
        contentDescription = "Export chat"
    ) }

    private var lambda21: @Composable () -> Unit = @Composable {
        Text("Message")
    }

    private var lambda22: @Composable () -> Unit = @Composable {
        Text("Settings")
    }

    private var lambda23: @Composable RowScope.() -> Unit = @Composable {
        Text("Set as default")
    }

    private var lambda24: @Composable RowScope.() -> Unit = @Composable {
        Text("Delete")
    }

    private var lambda25: @Composable RowScope.() -> Unit = @Composable {
        Text("Open settings")
    }

    private var lambda26: @Composable RowScope.() -> Unit = @Composable {
        Text("Allow access")
    }

    private var lambda27: @Composable RowScope.() -> Unit = @Composable {
        Text("Close")
    }

    // These getters are the only way to reach the private lambdas. Each returns the same stored
    // instance on every call, so the value passed to a composable stays equal across
    // recompositions. The numbers in the names do not follow the lambda order, so check which
    // field each getter returns.
    public final fun `getLambda$744358256$app` (): @Composable () -> Unit { return lambda1 }

    public final fun `getLambda$2119703292$app` (): @Composable RowScope.() -> Unit { return lambda10 }

    public final fun `getLambda$655769587$app` (): @Composable RowScope.() -> Unit { return lambda11 }

    public final fun `getLambda$1423176$app` (): @Composable () -> Unit { return lambda12 }

    public final fun `getLambda$_1452902105$app` (): @Composable () -> Unit { return lambda13 }

    public final fun `getLambda$525921965$app` (): @Composable () -> Unit { return lambda14 }

    public final fun `getLambda$_1435994821$app` (): @Composable RowScope.() -> Unit { return lambda15 }

    public final fun `getLambda$1487948975$app` (): @Composable () -> Unit { return lambda16 }

    public final fun `getLambda$264933992$app` (): @Composable RowScope.() -> Unit { return lambda17 }

    public final fun `getLambda$_1520469270$app` (): @Composable RowScope.() -> Unit { return lambda18 }

    public final fun `getLambda$_808432300$app` (): @Composable () -> Unit { return lambda19 }

    public final fun `getLambda$958064647$app` (): @Composable () -> Unit { return lambda2 }

    public final fun `getLambda$_479551801$app` (): @Composable () -> Unit { return lambda20 }

    public final fun `getLambda$67760367$app` (): @Composable () -> Unit { return lambda21 }

    public final fun `getLambda$736885407$app` (): @Composable () -> Unit { return lambda22 }

    public final fun `getLambda$58071457$app` (): @Composable RowScope.() -> Unit { return lambda23 }

    public final fun `getLambda$_396047026$app` (): @Composable RowScope.() -> Unit { return lambda24 }

    public final fun `getLambda$_578943578$app` (): @Composable RowScope.() -> Unit { return lambda25 }

    public final fun `getLambda$1593550959$app` (): @Composable RowScope.() -> Unit { return lambda26 }

    public final fun `getLambda$1361559384$app` (): @Composable RowScope.() -> Unit { return lambda27 }

    public final fun `getLambda$_419002786$app` (): @Composable () -> Unit { return lambda3 }

    public final fun `getLambda$1813971591$app` (): @Composable () -> Unit { return lambda4 }

    public final fun `getLambda$_695666657$app` (): @Composable () -> Unit { return lambda5 }

    public final fun `getLambda$_320359082$app` (): @Composable () -> Unit { return lambda6 }

    public final fun `getLambda$_217882089$app` (): @Composable () -> Unit { return lambda7 }

    public final fun `getLambda$_12928103$app` (): @Composable () -> Unit { return lambda8 }

    public final fun `getLambda$2134927761$app` (): @Composable () -> Unit { return lambda9 }

}
