/*
 * Uses the wrapped comparator first, then breaks its ties by ascending row id, so equal records
 * keep a fixed order.
 */
package com.brilevio.simplephone.data.phone

class ThenByRowIdComparator(private val previous: Comparator<PhoneRecord>) : Comparator<PhoneRecord> {
    override fun compare(first: PhoneRecord, second: PhoneRecord): Int {
        val order = previous.compare(first, second)
        return if (order != 0) order else first.rowId compareTo second.rowId
    }
}
