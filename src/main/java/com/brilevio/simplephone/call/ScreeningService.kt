package com.brilevio.simplephone.call

import android.content.Context
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.TelephonyManager
import androidx.core.content.edit
import com.brilevio.simplephone.SimplePhoneApplication
import com.brilevio.simplephone.domain.ScreeningMode
import com.brilevio.simplephone.domain.shouldBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Lets each incoming call through or rejects it, by the screening mode chosen in Settings. */
class ScreeningService : CallScreeningService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onScreenCall(callDetails: Call.Details) {
        val number = callDetails.handle?.schemeSpecificPart.orEmpty()
        scope.launch {
            val repository = (application as SimplePhoneApplication).repository
            val contact = runCatching { repository.findContactByNumber(number) }.getOrNull()
            val favorite = contact != null && (contact.favorite || repository.getDetails(contact.ref)?.favorite == true)
            val emergency = number.isNotBlank() &&
                getSystemService(TelephonyManager::class.java)?.isEmergencyNumber(number) == true
            val block = shouldBlock(mode(this@ScreeningService), contact != null, favorite, emergency)
            respondToCall(
                callDetails,
                CallResponse.Builder()
                    .setDisallowCall(block)
                    .setRejectCall(block)
                    .build(),
            )
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val PREFS = "settings"
        private const val KEY_MODE = "screening_mode"

        /** The mode chosen in Settings; all callers pass until one is chosen. */
        fun mode(context: Context): ScreeningMode =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, null)
                ?.let { name -> ScreeningMode.entries.firstOrNull { it.name == name } }
                ?: ScreeningMode.OFF

        fun setMode(context: Context, mode: ScreeningMode) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putString(KEY_MODE, mode.name) }
        }
    }
}
