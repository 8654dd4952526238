/*
 * Identifies a contact as either an app-store id or a phone-book entry, whose source prefix keeps
 * their string keys from colliding.
 */
package com.brilevio.simplephone.domain

sealed interface ContactRef {
    data class App(val id: Long) : ContactRef
    data class Phone(val contactId: Long, val lookupKey: String) : ContactRef

    /** Stable UI/map key distinguishing sources. */
    val stableKey: String
        get() = when (this) {
            is App -> "app:$id"
            is Phone -> "phone:$contactId:$lookupKey"
        }
}
