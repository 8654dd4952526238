/*
 * Pairs a phone row id with the raw contact id it belongs to.
 */
package com.brilevio.simplephone.domain

data class PhoneRowTarget(
    val rowId: Long,
    val rawContactId: Long,
)
