/*
 * Holds the row ids needed to edit one contact; phoneRows defaults to one entry pairing phoneRowId
 * with primaryRawContactId, or stays empty when phoneRowId is null.
 */
package com.brilevio.simplephone.domain

data class PhoneEditTarget(
    val nameRowId: Long?,
    val phoneRowId: Long?,
    val emailRowId: Long?,
    val noteRowId: Long?,
    val primaryRawContactId: Long,
    val photoRawContactId: Long?,
    val phoneRows: List<PhoneRowTarget> = if (phoneRowId == null) {
        emptyList()
    } else {
        listOf(PhoneRowTarget(phoneRowId, primaryRawContactId))
    },
)
