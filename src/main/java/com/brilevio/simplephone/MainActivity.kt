package com.brilevio.simplephone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import com.brilevio.simplephone.ui.CallViewModel
import com.brilevio.simplephone.ui.MainTab
import com.brilevio.simplephone.ui.SimplePhoneApp
import com.brilevio.simplephone.ui.TextViewModel

class MainActivity : ComponentActivity() {
    private val callViewModel: CallViewModel by viewModels()
    private val textViewModel: TextViewModel by viewModels()
    private val tab = mutableStateOf(MainTab.CONTACTS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) handle(intent)
        setContent {
            SimplePhoneApp(
                repository = (application as SimplePhoneApplication).repository,
                callViewModel = callViewModel,
                textViewModel = textViewModel,
                tab = tab.value,
                onTab = { tab.value = it },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** tel: opens the keypad with the number, sms:/smsto: that conversation, a notification its thread. */
    private fun handle(intent: Intent) {
        val threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
        val data = intent.data
        when {
            threadId >= 0L -> {
                textViewModel.openThreadById(threadId)
                tab.value = MainTab.MESSAGES
            }
            data?.scheme == "tel" -> {
                callViewModel.setDigits(data.schemeSpecificPart.orEmpty())
                tab.value = MainTab.PHONE
            }
            data?.scheme == "sms" || data?.scheme == "smsto" -> {
                textViewModel.openAddress(
                    data.schemeSpecificPart.orEmpty().substringBefore('?'),
                    intent.getStringExtra("sms_body") ?: intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty(),
                )
                tab.value = MainTab.MESSAGES
            }
            intent.action == Intent.ACTION_DIAL -> tab.value = MainTab.PHONE
        }
    }

    companion object {
        const val EXTRA_THREAD_ID = "com.brilevio.simplephone.THREAD_ID"
    }
}
