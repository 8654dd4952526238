package com.brilevio.simplephone.data.phone

import android.provider.ContactsContract
import com.brilevio.simplephone.domain.PhoneEditTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Applies the edit batch when there is anything to change, then signals a change.
internal suspend fun PhoneContactStore.updatePhones(target: PhoneEditTarget, name: String, phones: List<String>, email: String?, notes: String?): Boolean = withContext(Dispatchers.IO) {
    val operations = PhoneContactOperations.updatePhones(target, name, phones, email, notes).toContentProviderOperations()
    if (operations.isNotEmpty()) {
        resolver.applyBatch(ContactsContract.AUTHORITY, operations)
    }
    // This runs even when the batch was skipped, and its Boolean result is what the function
    // returns.
    _changes.tryEmit(Unit)
}
