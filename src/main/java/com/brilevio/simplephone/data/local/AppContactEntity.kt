package com.brilevio.simplephone.data.local

import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert. phone is the first number and phones holds any
 * others.
 */
@Entity(tableName = "app_contacts")
data class AppContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val photoFile: String? = null,
    /**
     * Optional newline-delimited list of additional phone numbers for this contact.
     */
    val phones: String? = null
)
