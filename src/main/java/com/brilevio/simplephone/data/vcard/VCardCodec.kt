/*
 * Converts contacts to and from vCard 3.0 text. encode writes one card per contact, with escaped
 * values and folded lines ending in CRLF. decode unfolds the physical lines and walks them as a
 * small state machine that gathers fields between BEGIN and END and emits a VCardContact on each
 * flush. Other properties are ignored, so a round trip keeps only name, phones, email, notes and
 * photo.
 */
package com.brilevio.simplephone.data.vcard

import java.nio.charset.StandardCharsets
import java.util.Base64

/** vCard VERSION:3.0 import/export helper. */
object VCardCodec {
    /**
     * The name is written both as FN and as the first component of N. Blank email or notes and an
     * empty photo are left out, and each allPhones entry gets its own TEL line.
     */
    fun encode(contacts: List<VCardContact>): String = buildString {
        contacts.forEach { contact ->
            append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            append(fold("FN:${escape(contact.name)}")).append("\r\n")
            append(fold("N:${escape(contact.name)};;;;")).append("\r\n")
            contact.allPhones.forEach { phone -> append(fold("TEL;TYPE=CELL:${escape(phone)}")).append("\r\n") }
            contact.email?.takeIf { it.isNotBlank() }?.let { append(fold("EMAIL;TYPE=OTHER:${escape(it)}")).append("\r\n") }
            contact.notes?.takeIf { it.isNotBlank() }?.let { append(fold("NOTE:${escape(it)}")).append("\r\n") }
            contact.photo?.takeIf { it.isNotEmpty() }?.let {
                append(fold("PHOTO;ENCODING=b;TYPE=JPEG:${Base64.getEncoder().encodeToString(it)}")).append("\r\n")
            }
            append("END:VCARD\r\n")
        }
    }

    fun decode(text: String): List<VCardContact> {
        val result = mutableListOf<VCardContact>()
        var insideCard = false
        var name: String? = null
        val phones = mutableListOf<String>()
        var email: String? = null
        var notes: String? = null
        var photo: String? = null
        // Emits the current card only if its name is non-blank, then resets every field. A photo
        // that fails Base64 decoding becomes null instead of failing the import.
        fun flush() {
            if (!insideCard) return
            val finalName = name?.trim().orEmpty()
            if (finalName.isNotEmpty()) {
                result += VCardContact(
                    name = finalName,
                    phone = phones.firstOrNull(),
                    phones = phones.drop(1),
                    email = email?.trim()?.takeIf { it.isNotEmpty() },
                    notes = notes?.trim()?.takeIf { it.isNotEmpty() },
                    photo = photo?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }
                        ?.takeIf { it.isNotEmpty() },
                )
            }
            insideCard = false
            name = null; phones.clear(); email = null; notes = null; photo = null
        }
        unfold(text).forEach { line ->
            when {
                // Resets state, so a card that lacks END is discarded when the next BEGIN arrives.
                line.equals("BEGIN:VCARD", ignoreCase = true) -> {
                    insideCard = true
                    name = null; phones.clear(); email = null; notes = null; photo = null
                }
                line.equals("END:VCARD", ignoreCase = true) -> flush()
                insideCard -> {
                    val separator = line.indexOf(':')
                    if (separator <= 0) return@forEach
                    val rawProperty = line.substring(0, separator)
                    val value = line.substring(separator + 1)
                    // Drops parameters and any group prefix, so "item1.TEL;TYPE=CELL" becomes TEL.
                    val property = rawProperty.substringBefore(';').substringAfterLast('.').uppercase()
                    // FN overrides a name taken from N. The first EMAIL and NOTE are kept, every
                    // TEL is added, and the last PHOTO is kept raw for decoding in flush.
                    when (property) {
                        "FN" -> name = unescape(value)
                        "N" -> if (name.isNullOrBlank()) name = unescape(value.substringBefore(';'))
                        "TEL" -> phones += unescape(value)
                        "EMAIL" -> if (email == null) email = unescape(value)
                        "NOTE" -> if (notes == null) notes = unescape(value)
                        "PHOTO" -> photo = value
                    }
                }
            }
        }
        // Emits a last card whose END line is missing at the end of the text.
        flush()
        return result
    }

    private fun unfold(text: String): List<String> {
        val physical = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val logical = mutableListOf<String>()
        physical.forEach { line ->
            if ((line.startsWith(" ") || line.startsWith("\t")) && logical.isNotEmpty()) {
                logical[logical.lastIndex] = logical.last() + line.substring(1)
            } else {
                logical += line
            }
        }
        return logical
    }

    /**
     * Backslash is escaped first so the backslashes added for line breaks, semicolons and commas
     * are not doubled.
     */
    private fun escape(value: String): String = value
        .replace("\\", "\\\\")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n")
        .replace(";", "\\;")
        .replace(",", "\\,")

    /**
     * \n or \N becomes a newline, any other escaped character is kept as itself, and a trailing
     * lone backslash stays.
     */
    private fun unescape(value: String): String {
        val output = StringBuilder(value.length)
        var index = 0
        while (index < value.length) {
            val character = value[index]
            if (character == '\\' && index + 1 < value.length) {
                when (val next = value[index + 1]) {
                    'n', 'N' -> output.append('\n')
                    ';', ',', '\\' -> output.append(next)
                    else -> output.append(next)
                }
                index += 2
            } else {
                output.append(character)
                index++
            }
        }
        return output.toString()
    }

    /**
     * Splits by UTF-8 byte count: 75 bytes for the first line, then 74 plus the leading space. For
     * example, a 160-byte ASCII line becomes 75, 74 and 11.
     */
    private fun fold(line: String): String {
        val bytes = line.toByteArray(StandardCharsets.UTF_8)
        if (bytes.size <= 75) return line
        val result = StringBuilder()
        var start = 0
        var first = true
        while (start < bytes.size) {
            var end = start + if (first) 75 else 74
            end = minOf(end, bytes.size)
            // Steps back over continuation bytes so that no multibyte character is split across
            // lines.
            while (end < bytes.size && (bytes[end].toInt() and 0xC0) == 0x80) end--
            if (end <= start) end = minOf(start + if (first) 75 else 74, bytes.size)
            if (!first) result.append("\r\n ")
            result.append(String(bytes, start, end - start, StandardCharsets.UTF_8))
            start = end
            first = false
        }
        return result.toString()
    }
}
