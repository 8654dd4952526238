/*
 * Records the outcome of an outgoing SMS from broadcasts tagged with an SMS provider row id. A
 * send result is written into that row's status column. A successful delivery is saved in
 * SmsStatusStore, and a failed one is written to the row as a failed status. After a delivery
 * broadcast, observers of the SMS content URI are notified.
 */
package com.brilevio.simplephone.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(EXTRA_ROW_ID, -1L)
        // A missing row id extra yields the -1 default, so such broadcasts are ignored.
        if (id < 0L) return
        when (intent.action) {
            ACTION_SENT -> {
                val status = if (resultCode == Activity.RESULT_OK) Telephony.Sms.STATUS_COMPLETE else Telephony.Sms.STATUS_FAILED
                // Any exception from the provider update is swallowed, leaving the row unchanged.
                runCatching {
                    val uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id)
                    context.contentResolver.update(uri, ContentValues().apply { put(Telephony.Sms.STATUS, status) }, null, null)
                }
            }
            ACTION_DELIVERED -> {
                if (resultCode == Activity.RESULT_OK) {
                    SmsStatusStore.markDelivered(context, id)
                } else {
                    runCatching {
                        val uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id)
                        context.contentResolver.update(uri, ContentValues().apply { put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_FAILED) }, null, null)
                    }
                }
                context.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null)
            }
        }
    }

    companion object {
        const val ACTION_SENT = "com.brilevio.simplephone.SMS_SENT"
        const val ACTION_DELIVERED = "com.brilevio.simplephone.SMS_DELIVERED"
        const val EXTRA_ROW_ID = "row_id"
    }
}
