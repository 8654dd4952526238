package com.brilevio.simplephone.domain

data class ContactDraft(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val notes: String = "",
    val phones: List<String> = emptyList(),
) {
    /**
     * The default blank phone is dropped by the filter, so a new draft yields no phones.
     */
    val allPhones: List<String>
        get() = (listOf(phone) + phones)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    fun validate(): DraftValidation = validateDraft(name, allPhones, email)
}
