package com.brilevio.simplephone.domain

/**
 * A contact that was recently opened.
 * @property openedAt when the contact was opened.
 */
data class RecentEntry(
    val ref: ContactRef,
    val openedAt: Long,
)
