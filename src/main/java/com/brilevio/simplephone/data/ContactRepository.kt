package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.AppContactEntity
import com.brilevio.simplephone.data.local.RecentContactEntity
import com.brilevio.simplephone.data.local.allPhoneNumbers
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.RecentEntry

/**
 * Store names must match exactly, case included. A PHONE entry with no lookup key gets an empty
 * one.
 */
internal fun RecentContactEntity.toRecentEntry(): RecentEntry? =
    when {
        store == "APP" -> appId?.let { RecentEntry(ContactRef.App(it), openedAt) }
        store == "PHONE" -> contactId?.let {
            RecentEntry(ContactRef.Phone(it, lookupKey.orEmpty()), openedAt)
        }
        else -> null
    }

/**
 * Phones join unchanged and in order, so " Ann ", ["1","2"], null gives "ann|1|2|".
 */
internal fun AppContactEntity.dedupeKey(): String =
    dedupeKey(name, allPhoneNumbers(), email)

// Key of the form "name|phone1|phone2|...|email", with name and email trimmed and lower-cased.
internal fun dedupeKey(name: String, phones: List<String>, email: String?): String =
    "${name.trim().lowercase()}|${phones.joinToString("|")}|${email.orEmpty().trim().lowercase()}"
