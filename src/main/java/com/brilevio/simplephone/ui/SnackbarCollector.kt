/*
 * Shows each value emitted by a flow as a snackbar message.
 */
package com.brilevio.simplephone.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(private val snackbarHostState: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, so messages appear one at a time.
        snackbarHostState.showSnackbar(message = value)
    }
}
