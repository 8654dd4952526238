package com.brilevio.simplephone.sms

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent

/** The default SMS app role: only its holder receives SMS_DELIVER and writes to the SMS provider. */
object SmsRole {
    fun isDefault(context: Context): Boolean =
        context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_SMS) == true

    /** The system dialog that asks the user to make this app the default SMS app. */
    fun requestIntent(context: Context): Intent =
        context.getSystemService(RoleManager::class.java)!!.createRequestRoleIntent(RoleManager.ROLE_SMS)
}
