package com.brilevio.simplephone.stubs

import org.robolectric.Robolectric

/**
 * Registers the stand-ins of this folder for the phone's own providers (contacts, SMS, call log),
 * which Robolectric does not have. The test base and the start command call it before MainActivity
 * starts.
 */
object StubProviders {
    fun register() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, "com.android.contacts")
        // One instance answers both authorities, so thread ids are shared by sms and mms-sms.
        Robolectric.setupContentProvider(SmsProviderStub::class.java, "sms;mms-sms")
        Robolectric.setupContentProvider(CallLogProviderStub::class.java, "call_log")
    }
}
