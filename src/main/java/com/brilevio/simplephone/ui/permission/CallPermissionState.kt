package com.brilevio.simplephone.ui.permission

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** CALL_PHONE access for the keypad's call button. */
class CallPermissionState internal constructor(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val granted: Boolean get() = granted(context, Manifest.permission.CALL_PHONE)

    fun request() = launcher.launch(Manifest.permission.CALL_PHONE)
}

@Composable
fun rememberCallPermissionState(onResult: (Boolean) -> Unit = {}): CallPermissionState {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onResult)
    return remember(context, launcher) { CallPermissionState(context, launcher) }
}
