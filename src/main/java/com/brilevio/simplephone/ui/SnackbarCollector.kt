/*
 * Shows each value emitted by a flow as a snackbar message.
 */
package com.brilevio.simplephone.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector<T>(private val snackbarHostState: SnackbarHostState) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // showSnackbar suspends until the snackbar is dismissed, so messages appear one at a time;
        // a value that is not a String fails the cast.
        snackbarHostState.showSnackbar(message = value as String)
    }
}
