/*
 * Three tabs in declaration order, each with a fixed label string.
 */
package com.brilevio.simplephone.ui.list

enum class ListTab(val label: String) {
    CONTACTS("Contacts"),
    RECENT("Recent"),
    FAVORITES("Favorites"),
}
