/*
 * A zero-argument callback that passes the captured contact's phone number to the pick function.
 */
package com.brilevio.simplephone.ui

import com.brilevio.simplephone.domain.MessageContact

internal class PickContactCallback(
    private val pick: (String) -> Unit,
    private val contact: MessageContact
) : () -> Unit {
    override fun invoke() {
        pick(contact.phone)
    }
}
