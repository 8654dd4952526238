package com.brilevio.simplephone.sms

import android.Manifest
import android.content.Context
import android.os.Build
import com.brilevio.simplephone.ui.permission.granted

/** Runtime permissions the Messages screens check and ask for. */
object SmsPermissions {
    /** Asked for by "Allow access": reading the threads and sending from them. */
    val sms = arrayOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)

    fun hasRead(context: Context): Boolean = granted(context, Manifest.permission.READ_SMS)

    fun canRecord(context: Context): Boolean = granted(context, Manifest.permission.RECORD_AUDIO)

    /** Before Android 13 notifications need no runtime permission. */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || granted(context, Manifest.permission.POST_NOTIFICATIONS)
}
