/*
 * Holds the text of a contact form and checks it before saving. validateDraft trims every field
 * and skips blank phones. It reports at most one error each for name, phones and email. The
 * normalize helpers trim text and turn what is left empty into null.
 */
package com.brilevio.simplephone.domain


data class ContactDraft(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val notes: String = "",
    val phones: List<String> = emptyList(),
) {
    /**
     * Unlike validateDraft, this also drops duplicate numbers after trimming.
     */
    val allPhones: List<String>
        get() = (listOf(phone) + phones)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    fun validate(): DraftValidation = validateDraft(name, allPhones, email)
}

fun validateDraft(name: String, phone: String, email: String): DraftValidation =
    validateDraft(name, listOf(phone), email)

fun validateDraft(name: String, phones: List<String>, email: String): DraftValidation {
    val cleanName = name.trim()
    val cleanPhones = phones.map { it.trim() }.filter { it.isNotEmpty() }
    val cleanEmail = email.trim()

    val nameError = if (cleanName.isEmpty()) "Name is required" else null

    // The sequence stops at the first phone with a problem, so only one phone error is reported
    // and later numbers go unchecked.
    val phoneError = cleanPhones.asSequence().map { phoneNumber ->
        when {
            !ALLOWED_PHONE.matches(phoneNumber) -> "Phone may only contain digits, +, spaces, ( and )"
            // Text such as "+ ( )" passes the character check but fails here.
            phoneNumber.none { it.isDigit() } -> "Phone needs at least one digit"
            else -> null
        }
    }.firstOrNull { it != null }

    val emailError = if (cleanEmail.isNotEmpty() && !EMAIL.matches(cleanEmail)) {
        "Enter a valid email address"
    } else {
        null
    }

    return DraftValidation(nameError, phoneError, emailError)
}

fun normalizeName(name: String): String = name.trim()

fun normalizePhone(phone: String): String? = phone.trim().ifEmpty { null }

fun normalizeEmail(email: String): String? = email.trim().ifEmpty { null }

fun normalizeNotes(notes: String): String? = notes.trim().ifEmpty { null }

private val ALLOWED_PHONE = Regex("""^[0-9+()\-\s]*$""")
private val EMAIL = Regex("""^[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+\.[A-Za-z]{2,}$""")
