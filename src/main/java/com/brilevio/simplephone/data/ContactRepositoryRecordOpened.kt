/*
 * Records that a contact was opened by upserting a recents row stamped with the current time, then
 * pruning the recents table.
 */
package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.RecentContactEntity
import com.brilevio.simplephone.domain.ContactRef

internal suspend fun ContactRepository.recordOpenedWork(ref: ContactRef) {
    val now = System.currentTimeMillis()
    // Both branches key the row by the ref's stable key. App refs fill only appId, and phone refs
    // fill contactId and lookupKey, leaving the other fields null.
    dao.upsertRecent(
        when (ref) {
            is ContactRef.App -> RecentContactEntity(
                refKey = ref.stableKey,
                store = "APP",
                appId = ref.id,
                contactId = null,
                lookupKey = null,
                openedAt = now,
            )

            is ContactRef.Phone -> RecentContactEntity(
                refKey = ref.stableKey,
                store = "PHONE",
                appId = null,
                contactId = ref.contactId,
                lookupKey = ref.lookupKey,
                openedAt = now,
            )
        },
    )
    // Pruning runs after every upsert, so the just-opened entry is already present when the
    // recents are pruned.
    dao.pruneRecents()
}
