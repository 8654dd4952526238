/*
 * Renders one conversation row of a lazy list from its index. It reads the shared selection state
 * to mark the row, then passes in remembered click and long-press callbacks. Because the callbacks
 * are remembered, the same callback objects are reused across recompositions.
 */
package com.brilevio.simplephone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.brilevio.simplephone.domain.Conversation

internal class ConversationListItem(
    private val items: List<Conversation>,
    private val selectionMode: Boolean,
    private val viewModel: TextViewModel,
    private val selection: State<Set<Long>>,
    private val actionConversation: MutableState<Conversation?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        // Reading selection.value here makes the row recompose when the set changes; for example,
        // the set {7} with threadId 7 gives selected true.
        val selected = conversation.threadId in selection.value
        ConversationRow(
            conversation = conversation,
            isSelected = selected,
            selectionMode = selectionMode,
            onClick = remember(selectionMode, viewModel, conversation) {
                ConversationClickAction(
                    selectionMode = selectionMode,
                    viewModel = viewModel,
                    conversation = conversation,
                )
            },
            onLongClick = remember(conversation) {
                ShowActionConversationAction(
                    conversation = conversation,
                    actionConversation = actionConversation,
                )
            }
        )
    }
}
