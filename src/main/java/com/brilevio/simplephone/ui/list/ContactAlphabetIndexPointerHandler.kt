/*
 * Turns touches on a vertical alphabet strip into list scrolling. Each gesture maps the pointer's
 * height to a letter, publishes it through the shared active state, gives haptic feedback and
 * scrolls the lazy list to that letter's position. The active state is reset to null once no
 * pointer is pressed.
 */
package com.brilevio.simplephone.ui.list

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.brilevio.simplephone.domain.ContactSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContactAlphabetIndexPointerHandler(
    private val letters: List<Char>,
    private val haptics: HapticFeedback,
    private val positions: Map<Char, Int>,
    private val contacts: List<ContactSummary>,
    private val coroutineScope: CoroutineScope,
    private val active: MutableState<Char?>,
    private val listState: LazyListState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed set to false, the strip still reacts when another handler has
            // already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            choose(down.position.y)
            while (true) {
                val event = awaitPointerEvent()
                if (event.changes.none { it.pressed }) break
                event.changes.firstOrNull()?.let { choose(it.position.y) }
            }
            // The gesture ends here, so clearing the active letter tells observers that no letter
            // is selected.
            active.value = null
        }
    }

    // Maps the vertical touch position to a letter and scrolls to the first contact at or after it.
    private fun AwaitPointerEventScope.choose(y: Float) {
        // Returns early when there are no letters or the height is zero, so no index is computed
        // from an empty list.
        if (letters.isEmpty() || size.height <= 0) return
        // Example: with a height of 260 and 26 letters, y = 55 gives 5.5, which truncates to index
        // 5. A touch above or below the strip is clamped to the first or last letter.
        val letter = letters[((y / size.height) * letters.size).toInt().coerceIn(0, letters.lastIndex)]
        // Moves that stay within one letter do not scroll again or repeat the haptic tick.
        if (active.value != letter) {
            active.value = letter
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // A letter with no contacts falls back to the first map entry, in iteration order,
            // whose key is later than the letter. If there is no such entry, it falls back to the
            // last contact.
            val target = positions[letter] ?: positions.entries.firstOrNull { it.key > letter }?.value ?: contacts.lastIndex
            coroutineScope.launch { listState.scrollToItem(target) }
        }
    }
}
