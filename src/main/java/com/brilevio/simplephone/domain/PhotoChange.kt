/*
 * Says what to do with a photo: keep it, remove it, or replace it with a file.
 */
package com.brilevio.simplephone.domain

import java.io.File

sealed interface PhotoChange {
    data object Keep : PhotoChange

    data object Remove : PhotoChange

    data class Replace(val file: File) : PhotoChange
}
