/*
 * Draws a ContactStore's label as a small pill-shaped badge in the theme's primary-container
 * colors.
 */
package com.brilevio.simplephone.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilevio.simplephone.domain.ContactStore

@Composable
internal fun StoreLabel(store: ContactStore, modifier: Modifier = Modifier) {
    // A 50 percent corner radius fully rounds the short ends, so the badge stays a capsule
    // whatever the text length.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(percent = 50),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        // Tight padding keeps the badge close to the height of the labelSmall text.
        Text(
            text = store.label,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 1.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
