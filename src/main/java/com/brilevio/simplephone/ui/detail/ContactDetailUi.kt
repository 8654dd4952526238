/*
 * Holds detail screen state, which starts as loading with no details, no error and no deletion
 * under way.
 */
package com.brilevio.simplephone.ui.detail

import com.brilevio.simplephone.domain.ContactDetails

data class ContactDetailUi(
    val loading: Boolean = true,
    val details: ContactDetails? = null,
    val deleting: Boolean = false,
    val error: String? = null,
)
