/*
 * Builds the list of contacts to message: keeps contacts with a phone whose name or number matches
 * the trimmed query, sorts favorites first, then by name and phone, and drops any number equal to
 * one already kept. Numbers are compared by digits only, so formatting never matters.
 */
package com.brilevio.simplephone.domain

import kotlin.text.Regex

private val PHONE_QUERY = Regex("^[0-9+()\\-\\s]+$")

private fun String.digitsOf(): String = filter { it.isDigit() }

fun samePhoneNumber(first: String, second: String): Boolean {
    val a = first.digitsOf()
    val b = second.digitsOf()
    if (a.isEmpty() || b.isEmpty()) return false
    if (a == b) return true
    // Different lengths fall back to a suffix of up to nine digits, used only when both have at
    // least seven; e.g. 447911123456 and 07911123456 share 911123456.
    val shorter = minOf(a.length, b.length, 9)
    return shorter >= 7 && a.takeLast(shorter) == b.takeLast(shorter)
}

private fun phoneMatches(phone: String, query: String): Boolean {
    val phoneDigits = phone.digitsOf()
    val queryDigits = query.digitsOf()
    if (queryDigits.isEmpty()) return false
    if (phoneDigits.contains(queryDigits)) return true
    // A query with a leading zero is also tried without that zero.
    if (queryDigits.startsWith("0") && phoneDigits.contains(queryDigits.drop(1))) return true
    val shorter = minOf(phoneDigits.length, queryDigits.length, 9)
    return shorter >= 7 && phoneDigits.takeLast(shorter) == queryDigits.takeLast(shorter)
}

private fun ContactSummary.matches(query: String): Boolean {
    if (query.isBlank()) return true
    if (name.contains(query, ignoreCase = true)) return true
    val phone = this.phone ?: return false
    return phoneMatches(phone, query)
}

fun messageContacts(contacts: List<ContactSummary>, query: String): List<MessageContact> {
    val normalizedQuery = query.trim()
    val seen = mutableListOf<String>()
    return contacts.asSequence()
        .filter { !it.phone.isNullOrBlank() }
        .filter { it.matches(normalizedQuery) }
        .sortedWith(
            compareByDescending<ContactSummary> { it.favorite }
                .thenBy { it.name.lowercase() }
                .thenBy { it.phone ?: "" },
        )
        .mapNotNull { contact ->
            val phone = contact.phone?.trim().orEmpty()
            // Each number is checked against the numbers already kept, in sorted order, so a
            // favorite keeps its number over a later duplicate.
            if (phone.isEmpty() || seen.any { samePhoneNumber(it, phone) }) return@mapNotNull null
            seen += phone
            MessageContact(contact.name.ifBlank { phone }, phone, contact.photo)
        }
        .toList()
}

fun looksLikePhoneNumber(query: String): Boolean {
    val trimmed = query.trim()
    // Needs at least three digits, so text like "(+)" is rejected.
    return trimmed.isNotEmpty() && trimmed.matches(PHONE_QUERY) && trimmed.count { it.isDigit() } >= 3
}
