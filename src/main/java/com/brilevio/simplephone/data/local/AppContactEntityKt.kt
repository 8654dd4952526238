@file:JvmName("AppContactEntityKt")

package com.brilevio.simplephone.data.local

/**
 * Returns every phone number belonging to this contact: the single [AppContactEntity.phone]
 * followed by each line of [AppContactEntity.phones], trimmed, without blanks or duplicates.
 */
fun AppContactEntity.allPhoneNumbers(): List<String> {
    val raw = buildList {
        phone?.let { add(it) }
        phones.orEmpty().lineSequence().forEach { add(it) }
    }
    // Trimming before distinct merges entries that differ only by spaces, e.g. " 1 " plus "1\n\n2"
    // gives [1, 2].
    return raw
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
}
