/*
 * Lists the four main tabs, each with its display label.
 */
package com.brilevio.simplephone.ui

internal enum class MainTab(val label: String) {
    PHONE("Phone"),
    MESSAGES("Messages"),
    CONTACTS("Contacts"),
    SETTINGS("Settings")
}
