package com.brilevio.simplephone.messages

import android.content.ContentValues
import android.provider.Telephony
import android.provider.Telephony.Sms
import com.brilevio.simplephone.AppTest
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.PhotoChange
import com.brilevio.simplephone.sms.PinnedChats
import com.brilevio.simplephone.sms.SmsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test

class DebugTmpTest : AppTest() {
    @Test
    fun debug() {
        val id = runBlocking { app.repository.saveAppContact(null, ContactDraft(name = "Ann Lee", phone = "+44 20 7946 0000"), PhotoChange.Keep) }
        println("DBG saved $id")
        println("DBG find " + runBlocking { app.repository.findContactByNumber("+442079460000") })
        app.contentResolver.insert(Sms.CONTENT_URI, ContentValues().apply { put(Sms.ADDRESS, "+442079460000"); put(Sms.BODY, "x"); put(Sms.DATE, 5L); put(Sms.TYPE, 1) })
        val t = Telephony.Threads.getOrCreateThreadId(app, "+442079460000")
        println("DBG thread $t toggle " + PinnedChats(app).toggle(t) + " ids " + PinnedChats(app).ids())
        println("DBG conv " + runBlocking { SmsRepository(app).loadConversations() })
    }
}
