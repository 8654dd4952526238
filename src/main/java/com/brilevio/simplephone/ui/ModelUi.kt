/*
 * Holds one model entry's id, label, detail, and its ready and busy flags.
 */
package com.brilevio.simplephone.ui

data class ModelUi(
    val id: String,
    val label: String,
    val detail: String,
    val ready: Boolean,
    val busy: Boolean
)
