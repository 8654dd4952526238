/*
 * Finds which known messenger apps can reach a phone number, builds links that open a chat in
 * them, and offers an SMS fallback. availableForNumber resolves the number to a contact and gets
 * that contact's messenger accounts and their phone numbers from serviceNumbers. It keeps each
 * service whose account lists the number and whose package yields an icon. Each kept service gets
 * a deep-link URI built from the number's E.164 digits, which open later sends to that service's
 * package. Contact and package lookups that throw are swallowed and treated as no result.
 */
package com.brilevio.simplephone.messaging

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.widget.Toast
import com.brilevio.simplephone.domain.looksLikePhoneNumber
import com.brilevio.simplephone.domain.samePhoneNumber
import java.util.Locale

object MessagingApps {
    /**
     * The order here sets the order of the returned list, and accountType is matched against
     * RawContacts.ACCOUNT_TYPE.
     */
    private val services = listOf(
        Service("com.whatsapp", "WhatsApp", "com.whatsapp"),
        Service("org.thoughtcrime.securesms", "Signal", "org.thoughtcrime.securesms"),
        Service("org.telegram.messenger", "Telegram", "org.telegram.messenger"),
    )

    fun available(context: Context, number: String, contactId: Long?): List<MessagingApp> = availableForNumber(context, number, contactId)

    fun availableForNumber(context: Context, number: String, contactId: Long?): List<MessagingApp> {
        if (number.isBlank()) return emptyList()
        // An explicit contactId skips the phone lookup, and a number that matches no contact gives
        // an empty list.
        val id = contactId ?: lookupContactId(context, number) ?: return emptyList()

        val accounts = serviceNumbers(context, id)
        if (accounts.isEmpty()) return emptyList()

        val packageManager = context.packageManager
        return services.mapNotNull { service ->
            val numbers = accounts[service.accountType].orEmpty()
            // A service is offered only if one of its account's numbers matches the given number,
            // so a contact with several numbers can get different apps for each number.
            if (numbers.none { samePhoneNumber(it, number) }) return@mapNotNull null

            // getApplicationIcon throws for a package that is not installed, so a null icon
            // doubles as the install check.
            val icon = installedIcon(packageManager, service.packageName) ?: return@mapNotNull null
            val clean = digitsE164(context, number) ?: return@mapNotNull null
            val uri = when (service.packageName) {
                "com.whatsapp" -> Uri.parse("https://wa.me/$clean")
                "org.thoughtcrime.securesms" -> Uri.parse("https://signal.me/#p/+$clean")
                else -> Uri.parse("tg://resolve?phone=$clean")
            }
            MessagingApp(service.packageName, service.label, icon, uri)
        }
    }

    /** accountType -> distinct phone numbers of the contact's known messenger accounts. */
    private fun serviceNumbers(context: Context, contactId: Long): Map<String, List<String>> {
        val resolver = context.contentResolver
        // Maps rawId to its matched service in cursor order; only raw contacts from listed account
        // types are kept.
        val rawContacts = LinkedHashMap<Long, Service>()
        val accountNames = LinkedHashMap<Long, String>()
        // A failing query, such as one refused for missing contacts permission, is swallowed and
        // leaves the maps empty.
        runCatching {
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                ),
                "${ContactsContract.RawContacts.CONTACT_ID} = ?",
                arrayOf(contactId.toString()),
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val rawId = cursor.getLong(0)
                    val type = cursor.getString(1) ?: continue
                    services.firstOrNull { it.accountType == type }?.let {
                        rawContacts[rawId] = it
                        cursor.getString(2)?.takeIf { name -> name.isNotBlank() }?.let { name ->
                            accountNames[rawId] = name
                        }
                    }
                }
            }
        }
        // When there are no messenger raw contacts, the second query is skipped.
        if (rawContacts.isEmpty()) return emptyMap()

        val numbers = LinkedHashMap<String, MutableList<String>>()
        runCatching {
            resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Phone rows from the contact's other accounts are skipped, because their raw
                    // contact id is not in rawContacts.
                    val service = rawContacts[cursor.getLong(0)] ?: continue
                    val number = cursor.getString(1)?.takeIf { it.isNotBlank() } ?: continue
                    numbers.getOrPut(service.accountType) { mutableListOf() }.add(number)
                }
            }
        }
        // Some messengers store the phone number as the account name.
        rawContacts.forEach { (rawId, service) ->
            accountNames[rawId]?.takeIf(::looksLikePhoneNumber)?.let { number ->
                numbers.getOrPut(service.accountType) { mutableListOf() }.add(number)
            }
        }
        // The same number can come from both a phone row and the account name; distinct drops the
        // repeat and keeps first-seen order.
        return numbers.mapValues { (_, values) -> values.distinct() }
    }

    fun open(context: Context, app: MessagingApp) {
        try {
            // setPackage pins the intent to the chosen app, and NEW_TASK lets a non-Activity
            // context start it.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, app.uri).setPackage(app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "${app.label} is not available", Toast.LENGTH_SHORT).show()
        }
    }

    fun openSms(context: Context, number: String) {
        if (number.isBlank()) return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null))
        val packageManager = context.packageManager
        // If getApplicationInfo succeeds, the intent is restricted to this package; otherwise the
        // system picks any sms: handler.
        if (isInstalled(packageManager, "com.brilevio.simplephone")) intent.setPackage("com.brilevio.simplephone")
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No messaging app found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the _ID of the first PhoneLookup match; no row, a null cursor or a thrown query all
     * give null.
     */
    private fun lookupContactId(context: Context, number: String): Long? = runCatching {
        context.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
            arrayOf(ContactsContract.PhoneLookup._ID),
            null,
            null,
            null,
        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    }.getOrNull()

    private fun installedIcon(manager: PackageManager, packageName: String): Drawable? =
        runCatching { manager.getApplicationIcon(packageName) }.getOrNull()

    private fun isInstalled(manager: PackageManager, packageName: String): Boolean =
        runCatching { manager.getApplicationInfo(packageName, 0) }.isSuccess

    private fun digitsE164(context: Context, number: String): String? {
        // The network country is used first, and the default locale's country is used when the
        // network reports none.
        val country = runCatching { context.getSystemService(TelephonyManager::class.java)?.networkCountryIso }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country
        // formatNumberToE164 returns null for a number it cannot parse, and the raw input is then
        // used. Only its digits are kept, and a result with no digits gives null.
        val e164 = runCatching { PhoneNumberUtils.formatNumberToE164(number, country.uppercase(Locale.US)) }.getOrNull() ?: number
        return e164.filter(Char::isDigit).takeIf { it.isNotEmpty() }
    }
}
