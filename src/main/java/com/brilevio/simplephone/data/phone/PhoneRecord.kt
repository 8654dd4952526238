/*
 * One phone data row: its row, owning raw contact, number, primary flag.
 */
package com.brilevio.simplephone.data.phone

data class PhoneRecord(val rowId: Long, val rawContactId: Long, val number: String, val primary: Boolean)
