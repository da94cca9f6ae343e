/*
 * Compares dotted version strings numerically, segment by segment, so callers can tell whether a
 * remote version is newer or the installed one is below a minimum; null or blank input counts as
 * version 0.
 */
package com.zendavex.br.network.ota

object AppUpdateVersion {
    /**
     * Non-digits are stripped from each segment and segments left without digits are dropped, so
     * "1.2-beta" gives [1, 2] and "1..3" gives [1, 3].
     */
    fun parseParts(version: String?): List<Int> {
        if (version.isNullOrBlank()) return listOf(0)
        return version.trim()
            .split('.')
            .mapNotNull { part ->
                part.filter { it.isDigit() }.toIntOrNull()
            }
            .ifEmpty { listOf(0) }
    }

    fun compare(
        remote: String?,
        installed: String?,
    ): Int {
        val remoteParts = parseParts(remote)
        val installedParts = parseParts(installed)
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0", and "1.10" beats "1.9"
        // because 10 > 9.
        val max = maxOf(remoteParts.size, installedParts.size)
        for (index in 0 until max) {
            val remoteValue = remoteParts.getOrElse(index) { 0 }
            val installedValue = installedParts.getOrElse(index) { 0 }
            if (remoteValue != installedValue) return remoteValue.compareTo(installedValue)
        }
        return 0
    }

    fun isNewer(
        remote: String?,
        installed: String?,
    ): Boolean = compare(remote, installed) > 0

    fun isBelowMinimum(
        installed: String?,
        minimum: String?,
    ): Boolean {
        // A blank minimum means no minimum is enforced.
        if (minimum.isNullOrBlank()) return false
        return compare(minimum, installed) > 0
    }
}
