/*
 * Turns an EPG listing into display text. The title and description may arrive Base64-encoded, and
 * are decoded only when the result reads as text. The time range is built from epoch timestamps
 * or, failing those, from raw date strings. Title and time range combine into one short label.
 * Every public method returns an empty string for a null listing rather than null.
 */
package com.zendavex.br.ui

import android.util.Base64
import com.zendavex.br.data.EpgListing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object EpgFormatter {

    /**
     * Formats in the device's default locale and time zone, and this one formatter is shared by
     * every call through the object.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun title(listing: EpgListing?): String {
        if (listing == null) return ""
        val raw = listing.title?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        return decodeMaybeBase64(raw)
    }

    fun description(listing: EpgListing?): String {
        if (listing == null) return ""
        val raw = listing.description?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        return decodeMaybeBase64(raw)
    }

    fun timeRange(listing: EpgListing?): String {
        if (listing == null) return ""
        // The epoch timestamp wins; the raw string is used only when the timestamp is missing,
        // zero or negative.
        val start = formatTs(listing.startTimestamp) ?: formatRaw(listing.start)
        val end = formatTs(listing.stopTimestamp) ?: formatRaw(listing.end)
        // Without a start the result is empty even when an end is known; with both, they are
        // joined by an en dash.
        return when {
            start.isNotEmpty() && end.isNotEmpty() -> "$start – $end"
            start.isNotEmpty() -> start
            else -> ""
        }
    }

    fun shortLabel(listing: EpgListing?): String {
        val name = title(listing)
        if (name.isEmpty()) return ""
        val time = timeRange(listing)
        // Two spaces separate time and title, giving "20:00 – 21:00  News"; with no usable time
        // only the title is shown.
        return if (time.isNotEmpty()) "$time  $name" else name
    }

    private fun formatTs(ts: Long?): String? {
        if (ts == null || ts <= 0L) return null
        // Values under 10^10 are treated as seconds, so 1700000000 becomes 1700000000000 ms, while
        // a 13-digit millisecond value passes through unchanged.
        val mills = if (ts < 10_000_000_000L) ts * 1000L else ts
        return timeFmt.format(Date(mills))
    }

    private fun formatRaw(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // Only digits are kept; with 12 or more, digits 9 to 12 are read as hour and minute, so a
        // yyyyMMddHHmmss value with any separators yields its HH:mm part.
        val digits = raw.replace(Regex("[^0-9]"), "")
        if (digits.length >= 12) {
            return "${digits.substring(8, 10)}:${digits.substring(10, 12)}"
        }
        // Shorter input keeps its first five characters, which is the whole value when it is
        // already "HH:mm".
        return raw.take(5)
    }

    private fun decodeMaybeBase64(value: String): String {
        if (!looksLikeBase64(value)) return value
        // Base64.decode throws IllegalArgumentException on malformed input, and getOrElse then
        // returns the text unchanged.
        return runCatching {
            val decoded = String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8).trim()
            // Plain titles such as "SportsCenter" also fit the alphabet: their "decoding" carries
            // replacement or control characters, and the title stays as it came.
            val readable = decoded.none { it == '\uFFFD' || (it < ' ' && it !in "\t\n\r") }
            // The decoded text must also contain a letter or digit, so output made only of
            // punctuation or whitespace is rejected.
            if (readable && decoded.any { it.isLetterOrDigit() }) decoded else value
        }.getOrElse { value }
    }

    private fun looksLikeBase64(value: String): Boolean {
        // Base64 text comes in 4-character groups, so lengths that are under 8 or not a multiple
        // of 4 are never decoded; for example, "Goal" stays as it is.
        if (value.length < 8 || value.length % 4 != 0) return false
        // Line breaks and tabs are allowed, as in wrapped encodings, but any plain space rules the
        // value out, so multi-word titles are left alone.
        return value.matches(Regex("^[A-Za-z0-9+/=\\s]+$")) && !value.contains(' ')
    }
}
