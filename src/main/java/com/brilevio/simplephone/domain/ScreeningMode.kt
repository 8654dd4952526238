package com.brilevio.simplephone.domain

/** Which incoming callers are allowed through. */
enum class ScreeningMode(val label: String) {
    /**
     * The label is the text shown to the user for each mode.
     */
    OFF("Allow all callers"),
    CONTACTS("Only contacts"),
    FAVORITES("Only favorites"),
}
