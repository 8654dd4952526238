/*
 * Renders the contact at a given index as a ContactRow. The click callback is remembered per pick
 * function and contact, so recompositions reuse the same PickContactCallback.
 */
package com.brilevio.simplephone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilevio.simplephone.domain.MessageContact

class ContactItemContent(private val items: List<MessageContact>, private val pick: (String) -> Unit) {
    @Composable
    operator fun invoke(info: LazyItemScope, index: Int) {
        val contact = this.items[index]
        val onClick = remember(this.pick, contact) { PickContactCallback(this.pick, contact) }
        ContactRow(contact, onClick)
    }
}
