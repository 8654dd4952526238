package com.brilevio.simplephone

import android.app.Application
import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.data.local.AppDatabase
import com.brilevio.simplephone.data.phone.PhoneContactStore
import com.brilevio.simplephone.data.photo.ContactPhotoStore

class SimplePhoneApplication : Application() {
    /** App contacts (Room), their photos and the phone's own contacts, behind one repository. */
    val repository: ContactRepository by lazy {
        ContactRepository(this, AppDatabase.get(this).appContactDao(), ContactPhotoStore(this), PhoneContactStore(this))
    }
}
