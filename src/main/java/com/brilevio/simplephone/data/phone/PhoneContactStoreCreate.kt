package com.brilevio.simplephone.data.phone

import android.content.ContentUris
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Inserts the contact in a single provider batch and returns the id from the first result's uri.
internal suspend fun PhoneContactStore.create(name: String, phones: List<String>, email: String?, notes: String?): Long = withContext(Dispatchers.IO) {
    val operations = PhoneContactOperations.insert(name, phones, email, notes).toContentProviderOperations()
    val result = resolver.applyBatch(ContactsContract.AUTHORITY, operations)
    // The id comes from the first result's uri, so the contact insert must stay first in the
    // batch; an empty result or null uri throws.
    result.firstOrNull()?.uri?.let(ContentUris::parseId) ?: error("The phone did not return a contact")
}
