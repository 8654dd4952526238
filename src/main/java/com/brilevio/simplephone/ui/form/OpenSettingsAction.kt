/*
 * Exposes the contacts permission state's openSettings call as a no-argument callback object.
 */
package com.brilevio.simplephone.ui.form

import com.brilevio.simplephone.ui.permission.ContactsPermissionState

internal class OpenSettingsAction(
    private val permissionState: ContactsPermissionState,
) : () -> Unit {
    override fun invoke() {
        permissionState.openSettings()
    }
}
