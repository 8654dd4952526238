/*
 * Sets or clears a contact's favorite row by stable key, and for phone contacts mirrors the flag
 * to the phone's starred state.
 */
package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.FavoriteRefEntity
import com.brilevio.simplephone.domain.ContactRef

internal suspend fun ContactRepository.setFavoriteWork(ref: ContactRef, favorite: Boolean) {
    if (favorite) {
        dao.upsertFavorite(FavoriteRefEntity(refKey = ref.stableKey, createdAt = System.currentTimeMillis()))
    } else {
        dao.deleteFavorite(ref.stableKey)
    }
    if (ref is ContactRef.Phone) {
        // A starring failure is ignored; listeners are still notified.
        runCatching { phoneStore.setStarred(ref.contactId, favorite) }
        phoneStore.notifyChanged()
    }
}
