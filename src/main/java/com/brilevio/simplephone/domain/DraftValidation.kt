package com.brilevio.simplephone.domain

/** Inline validation errors for the app-store draft form (null = valid). */
data class DraftValidation(
    val nameError: String? = null,
    val phoneError: String? = null,
    val emailError: String? = null,
) {
    /**
     * The draft is valid only when all three errors are null, so any single message makes it
     * invalid.
     */
    val isValid: Boolean get() = nameError == null && phoneError == null && emailError == null
}
