/*
 * Click callback that is bound to one conversation and to the selection mode current when it was
 * built.
 */
package com.brilevio.simplephone.ui

import com.brilevio.simplephone.domain.Conversation

// In selection mode a tap toggles the row, otherwise it opens the thread.
internal class ConversationClickAction(
    private val selectionMode: Boolean,
    private val viewModel: TextViewModel,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() {
        // The mode is fixed at construction, so a changed mode needs a new instance.
        if (selectionMode) viewModel.toggleSelection(conversation.threadId)
        else viewModel.openThread(conversation)
    }
}
