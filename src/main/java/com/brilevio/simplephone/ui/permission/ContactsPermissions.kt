package com.brilevio.simplephone.ui.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object ContactsPermissions {
    val all = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    fun hasRead(context: Context): Boolean = granted(context, Manifest.permission.READ_CONTACTS)

    fun hasWrite(context: Context): Boolean = granted(context, Manifest.permission.WRITE_CONTACTS)
}

internal fun granted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Denied with "don't ask again": only the app's system settings can grant [permissions] now. */
internal fun deniedForGood(context: Context, permissions: Array<String>): Boolean {
    val activity = context.findActivity() ?: return false
    return permissions.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
}

internal fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Contacts read and write access as a screen sees it; the flags update when a request returns. */
class ContactsPermissionState internal constructor(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    var readGranted by mutableStateOf(ContactsPermissions.hasRead(context))
        private set
    var writeGranted by mutableStateOf(ContactsPermissions.hasWrite(context))
        private set

    /** Denied with "don't ask again": only system settings can grant it now. */
    var permanentlyDenied by mutableStateOf(false)
        private set

    fun request() = launcher.launch(ContactsPermissions.all)

    fun openSettings() = openAppSettings(context)

    internal fun update() {
        readGranted = ContactsPermissions.hasRead(context)
        writeGranted = ContactsPermissions.hasWrite(context)
        permanentlyDenied = !(readGranted && writeGranted) && deniedForGood(context, ContactsPermissions.all)
    }
}

@Composable
fun rememberContactsPermissionState(onResult: (Boolean) -> Unit = {}): ContactsPermissionState {
    val context = LocalContext.current
    var state: ContactsPermissionState? = null
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        state?.update()
        onResult(result.isNotEmpty() && result.values.all { it })
    }
    return remember(context, launcher) { ContactsPermissionState(context, launcher) }.also { state = it }
}
