/*
 * Filter choices for the contact list, each with its display label.
 */
package com.brilevio.simplephone.domain

enum class ContactChip(val label: String) {
    ALL("All"),
    APP("App"),
    PHONE("Phone"),
}
