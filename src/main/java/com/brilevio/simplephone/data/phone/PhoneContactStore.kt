package com.brilevio.simplephone.data.phone

// Matching key for a number: its last nine digits, all digits if fewer, or the trimmed text if it has none.
private fun String.phoneKey(): String {
    val digits = filter(Char::isDigit)
    return when {
        // "+1 (555) 123-4567" gives "551234567", so a country prefix still matches.
        digits.length >= 9 -> digits.takeLast(9)
        digits.isNotEmpty() -> digits
        else -> trim()
    }
}
