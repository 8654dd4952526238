/*
 * Pairs an optional letter with an optional contact entry, both defaulting to null.
 */
package com.brilevio.simplephone.ui

import com.brilevio.simplephone.domain.ContactEntry

internal data class ContactRowData(
    val letter: Char? = null,
    val contact: ContactEntry? = null
)
