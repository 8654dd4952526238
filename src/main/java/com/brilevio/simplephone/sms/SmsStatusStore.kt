/*
 * Keeps the ids of delivered messages as strings in one set in private shared preferences.
 * markDelivered adds to the set, and isDelivered and deliveredIds read it back.
 */
package com.brilevio.simplephone.sms

import android.content.Context

object SmsStatusStore {
    private const val PREFS = "sms_delivery"
    private const val KEY = "delivered_ids"

    fun markDelivered(context: Context, messageId: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The set is copied because the instance returned by getStringSet must not be changed.
        // Adding a duplicate id leaves the set the same.
        val ids = prefs.getStringSet(KEY, emptySet()).orEmpty().toMutableSet()
        ids += messageId.toString()
        prefs.edit().putStringSet(KEY, ids).apply()
    }

    fun isDelivered(context: Context, messageId: Long): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())
            .orEmpty()
            .contains(messageId.toString())
    }

    fun deliveredIds(context: Context): Set<Long> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())
            .orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .toSet()
}
