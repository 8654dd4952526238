/*
 * Lists the four dialer tabs, each with its display label.
 */
package com.brilevio.simplephone.domain

enum class DialTab(val label: String) { KEYPAD("Keypad"), RECENTS("Recents"), CONTACTS("Contacts"), FAVORITES("Favorites") }
