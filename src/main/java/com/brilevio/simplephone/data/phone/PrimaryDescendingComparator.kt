/*
 * Orders primary records before non-primary ones; records with equal flags compare as equal.
 */
package com.brilevio.simplephone.data.phone

class PrimaryDescendingComparator : Comparator<PhoneRecord> {
    override fun compare(first: PhoneRecord, second: PhoneRecord): Int = (second.primary compareTo first.primary)
}
