/*
 * Two modes, ROWS and PHOTOS, in declaration order.
 */
package com.brilevio.simplephone.ui.list

enum class ListViewMode {
    ROWS,
    PHOTOS,
}
