/*
 * Stores one favorite per refKey, and createdAt orders favorites newest first.
 */
package com.brilevio.simplephone.data.local

import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "favorite_refs")
data class FavoriteRefEntity(
    @PrimaryKey val refKey: String,
    val createdAt: Long
)
