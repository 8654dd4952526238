/*
 * Wraps a CallPermissionState as a no-argument callback; each call runs its request().
 */
package com.brilevio.simplephone.ui

import com.brilevio.simplephone.ui.permission.CallPermissionState

internal class CallPermissionRequest(
    private val permission: CallPermissionState,
) : () -> Unit {
    override fun invoke() {
        permission.request()
    }
}
