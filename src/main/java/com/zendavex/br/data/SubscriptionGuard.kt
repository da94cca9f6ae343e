/*
 * Decides whether a stored account exists and whether its subscription has ended, reading the
 * session and app info from XPlayApp.instance.prefs on every call. Expiry is judged two ways:
 * status strings matched by isExpiredStatus, and timestamps gathered by expiryCandidates from the
 * session seconds and two app-info date strings. parseEpochSeconds and normalizeEpochSeconds put
 * those values on one scale of epoch seconds.
 */
package com.zendavex.br.data

import com.zendavex.br.XPlayApp
import java.text.SimpleDateFormat
import java.util.Locale

object SubscriptionGuard {

    fun hasStoredAccount(): Boolean {
        val p = XPlayApp.instance.prefs
        return p.hasStoredLogin() || p.hasCredentials() || !p.username.isNullOrBlank()
    }

    fun isExpired(): Boolean {
        val p = XPlayApp.instance.prefs
        val s = p.session
        val a = p.appInfo
        if (isExpiredStatus(s?.status) || isExpiredStatus(a?.userStatus) || isExpiredStatus(a?.userInfo?.status)) {
            return true
        }
        val nowSec = System.currentTimeMillis() / 1000L
        // The range excludes zero and negative values, so only a known expiry at or before now
        // counts.
        return expiryCandidates(s, a).any { it in 1..nowSec }
    }

    fun resolveExpirySeconds(
        session: Session? = XPlayApp.instance.prefs.session,
        appInfo: AppInfoModel? = XPlayApp.instance.prefs.appInfo,
    ): Long? {
        val candidates = expiryCandidates(session, appInfo)
        if (candidates.isEmpty()) return null
        val nowSec = System.currentTimeMillis() / 1000L
        // Prefers the latest expiry already passed, else the earliest still to come: with
        // candidates 100 and 500, now 600 gives 500, now 300 gives 100, now 50 gives 100.
        return candidates.filter { it <= nowSec }.maxOrNull()
            ?: candidates.minOrNull()
    }

    fun username(): String {
        val s = XPlayApp.instance.prefs.session
        return s?.username ?: XPlayApp.instance.prefs.username ?: "—"
    }

    fun isExpiredStatus(status: String?): Boolean {
        val normalized = status?.trim().orEmpty()
        if (normalized.isEmpty()) return false
        return normalized.equals("Expired", ignoreCase = true) ||
            normalized.equals("Expired Trial", ignoreCase = true) ||
            normalized.equals("Expirado", ignoreCase = true) ||
            normalized.equals("Vencido", ignoreCase = true) ||
            normalized.equals("Disabled", ignoreCase = true) ||
            normalized.equals("Banned", ignoreCase = true) ||
            normalized.equals("Inactive", ignoreCase = true) ||
            normalized.equals("Inativo", ignoreCase = true) ||
            normalized.equals("Desativado", ignoreCase = true)
    }

    fun normalizeEpochSeconds(raw: Long?): Long? {
        if (raw == null || raw <= 0L) return null
        // Values above 10^10 are taken as milliseconds, so 1_700_000_000_000 becomes
        // 1_700_000_000, while 1_700_000_000 stays as it is.
        return if (raw > 10_000_000_000L) raw / 1000L else raw
    }

    private fun expiryCandidates(session: Session?, appInfo: AppInfoModel?): List<Long> {
        return listOfNotNull(
            normalizeEpochSeconds(session?.expiresAtSeconds),
            parseEpochSeconds(appInfo?.expiredDate),
            parseEpochSeconds(appInfo?.userInfo?.expDate),
        ).distinct()
    }

    fun parseEpochSeconds(raw: String?): Long? {
        val normalized = raw?.trim()
        if (normalized.isNullOrBlank()) return null

        // A number that normalizes to null, meaning zero or negative, does not return here and
        // goes on to the date patterns.
        normalized.toLongOrNull()?.let { num ->
            normalizeEpochSeconds(num)?.let { return it }
        }

        listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "dd/MM/yyyy",
        ).forEach { pattern ->
            runCatching {
                val fmt = SimpleDateFormat(pattern, Locale.getDefault())
                // Strict parsing rejects out-of-range fields such as month 13. The default locale
                // and time zone apply, and the first pattern that parses wins.
                fmt.isLenient = false
                fmt.parse(normalized)?.time?.div(1000L)
            }.getOrNull()?.let { return it }
        }
        return null
    }
}
