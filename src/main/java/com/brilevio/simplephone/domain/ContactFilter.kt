/*
 * Filters and sorts contact summaries by store chip, search text and favorite flag, and derives
 * avatar initials from display names. Each filter trims the query and passes it to one shared
 * matcher, so a blank query keeps every row. Sorted results use a case-insensitive name comparator
 * with phone and stable-key tie-breaks, optionally led by favorites.
 */
package com.brilevio.simplephone.domain

fun filterContacts(
    contacts: List<ContactSummary>,
    chip: ContactChip,
    query: String,
    favoritesFirst: Boolean = true,
): List<ContactSummary> {
    val needle = query.trim()

    // Optionally put favorites ahead of the name ordering.
    val order = if (favoritesFirst) FAVORITES_FIRST_BY_NAME else BY_NAME
    return contacts
        .asSequence()
        .filter {
            when (chip) {
                ContactChip.ALL -> true
                ContactChip.APP -> it.store == ContactStore.APP
                ContactChip.PHONE -> it.store == ContactStore.PHONE
            }
        }
        .filter { matches(it, needle) }
        .sortedWith(order)
        .toList()
}

fun filterRecentContacts(contacts: List<ContactSummary>, query: String): List<ContactSummary> {
    val needle = query.trim()
    // Keeps the incoming order, unlike the other filters, which sort their results.
    return contacts.filter { matches(it, needle) }
}

fun filterFavoriteContacts(contacts: List<ContactSummary>, query: String): List<ContactSummary> {
    val needle = query.trim()
    return contacts
        .asSequence()
        .filter { it.favorite && matches(it, needle) }
        .sortedWith(BY_NAME)
        .toList()
}

fun initialsFor(name: String): String {
    // The trimmed name is split on runs of whitespace, so "  ada  lovelace " gives "AL" and a
    // single word gives one letter.
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.isEmpty()) return "?"
    return if (parts.size == 1) {
        parts.first().take(1).uppercase()
    } else {
        (parts.first().take(1) + parts[1].take(1)).uppercase()
    }
}

fun initialsOf(name: String): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Takes the first letter found in each word and skips leading non-letters, so "3rd Avenue"
    // gives "RA".
    val letters = words.mapNotNull { word ->
        word.firstOrNull { it.isLetter() }
    }
    return when {
        letters.size >= 2 -> "${letters[0].uppercaseChar()}${letters[1].uppercaseChar()}"
        letters.size == 1 -> "${letters[0].uppercaseChar()}"
        else -> {
            // When no word has a letter, only letters and digits are kept and the last two are
            // used, so "555 1234" gives "34".
            val cleaned = name.filter { it.isLetterOrDigit() }
            if (cleaned.isEmpty()) {
                "?"
            } else {
                cleaned.takeLast(2).uppercase()
            }
        }
    }
}

private fun matches(summary: ContactSummary, needle: String): Boolean {
    // A blank query matches everything; otherwise name, phone and email are
    // searched case-insensitively.
    return needle.isEmpty() ||
        summary.name.contains(needle, ignoreCase = true) ||
        summary.phone?.contains(needle, ignoreCase = true) == true ||
        summary.email?.contains(needle, ignoreCase = true) == true
}

/**
 * Phone and stable key break ties between equal lowercase names, which keeps the order
 * deterministic.
 */
private val BY_NAME =
    compareBy<ContactSummary> { it.name.lowercase() }
        .thenBy { it.phone.orEmpty() }
        .thenBy { it.ref.stableKey }

private val FAVORITES_FIRST_BY_NAME =
    compareByDescending<ContactSummary> { it.favorite }
        .then(BY_NAME)
