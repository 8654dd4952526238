/*
 * When the effect is disposed, it reports through the callback that selection mode is off.
 */
package com.brilevio.simplephone.ui

import androidx.compose.runtime.DisposableEffectResult

internal class OnSelectionModeDisposable(
    private val onSelectionModeChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onSelectionModeChanged(false)
}
