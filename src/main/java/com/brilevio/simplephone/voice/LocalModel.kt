package com.brilevio.simplephone.voice

/**
 * An offline speech model that can be downloaded. [files] are the paths of its files under the
 * model download address; each is stored under its last path segment.
 */
data class LocalModel(
    val id: String,
    val label: String,
    val detail: String,
    val files: List<String>,
)
