/*
 * Stores one row per refKey, with the store, optional ids and lookupKey, and the time it was last
 * opened.
 */
package com.brilevio.simplephone.data.local

import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "recent_contacts")
data class RecentContactEntity(
    @PrimaryKey val refKey: String,
    val store: String,
    val appId: Long?,
    val contactId: Long?,
    val lookupKey: String?,
    val openedAt: Long
)
