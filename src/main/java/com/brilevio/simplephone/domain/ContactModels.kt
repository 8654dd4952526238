/*
 * Maps each contact reference variant to the store it came from.
 */
package com.brilevio.simplephone.domain

val ContactRef.store: ContactStore
    get() = when (this) {
        is ContactRef.App -> ContactStore.APP
        is ContactRef.Phone -> ContactStore.PHONE
    }
