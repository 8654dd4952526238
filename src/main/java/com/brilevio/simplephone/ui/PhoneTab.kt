/*
 * Two tabs, each carrying the label shown for it.
 */
package com.brilevio.simplephone.ui

enum class PhoneTab(val label: String) {
    KEYPAD("Keypad"), RECENTS("Recents")
}
