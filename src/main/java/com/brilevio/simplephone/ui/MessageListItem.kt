/*
 * Renders the message at a lazy list index as a MessageBubble. The index must lie within items, or
 * the list lookup throws.
 */
package com.brilevio.simplephone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brilevio.simplephone.domain.Message

internal class MessageListItem(
    private val items: List<Message>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        MessageBubble(message)
    }
}
