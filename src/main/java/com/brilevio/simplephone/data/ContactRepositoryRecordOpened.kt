package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.RecentContactEntity
import com.brilevio.simplephone.domain.ContactRef

/**
 * Records a contact as recently opened under its stable key, so repeated opens of the same contact
 * share one refKey.
 */
internal suspend fun ContactRepository.recordOpenedWork(ref: ContactRef) {
    val now = System.currentTimeMillis()
    dao.upsertRecent(
        when (ref) {
            is ContactRef.App -> RecentContactEntity(
                refKey = ref.stableKey,
                source = "APP",
                appContactId = ref.id,
                phoneContactId = null,
                lookupKey = null,
                openedAtMillis = now,
            )

            is ContactRef.Phone -> RecentContactEntity(
                refKey = ref.stableKey,
                source = "PHONE",
                appContactId = null,
                phoneContactId = ref.contactId,
                lookupKey = ref.lookupKey,
                openedAtMillis = now,
            )
        },
    )
    // Pruning runs after the upsert, so the entry just written is already present when
    // pruneRecents runs.
    dao.pruneRecents()
}
