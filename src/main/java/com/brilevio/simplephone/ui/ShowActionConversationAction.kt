/*
 * Long-press callback that stores its conversation in shared state for the action menu.
 */
package com.brilevio.simplephone.ui

import androidx.compose.runtime.MutableState

import com.brilevio.simplephone.domain.Conversation

// Marks the conversation whose action menu should be shown.
internal class ShowActionConversationAction(
    private val conversation: Conversation,
    private val actionConversation: MutableState<Conversation?>,
) : () -> Unit {
    override fun invoke() {
        // Writing this state makes every composable that reads it recompose and see the chosen
        // conversation.
        actionConversation.value = conversation
    }
}
