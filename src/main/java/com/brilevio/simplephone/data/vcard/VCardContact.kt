/*
 * Carries one contact's vCard fields, with an optional single phone kept apart from a phone list.
 */
package com.brilevio.simplephone.data.vcard

data class VCardContact(
    val name: String,
    val phone: String? = null,
    val phones: List<String> = emptyList(),
    val email: String? = null,
    val notes: String? = null,
    val photo: ByteArray? = null,
) {
    /**
     * For example, phone " 555 " with phones ["555", ""] yields ["555"].
     */
    val allPhones: List<String>
        get() = (listOfNotNull(phone) + phones)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
}
