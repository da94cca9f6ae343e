/*
 * Turns a license API response into a LicenseAccess decision and formats license fields for the
 * data screen and logcat. evaluate tests conditions in priority order: null response,
 * unregistered, blocked, trial type, and then expired, active and trial status. Trial licenses go
 * to evaluateTrialLicense, where a parseable expiration date overrides the status. Every check
 * compares trimmed, lowercased text against fixed status sets. Each call reads the current clock,
 * so the same response can change outcome over time, and no state is kept between calls.
 */
package com.zendavex.br.data

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Calcula o acesso a partir da resposta da API de licença.
 *
 * Os valores são normalizados para minúsculas antes de comparar.
 *
 * Nunca grava a licença em SharedPreferences. Apenas calcula a decisão de acesso.
 */
object LicenseEvaluator {

    private const val TAG = "LicenseCheck"

    private val ACTIVE = setOf("ativo", "active", "activo")
    private val TRIAL = setOf("teste", "trial", "demo")
    private val BLOCKED = setOf("bloqueado", "blocked", "block")
    private val EXPIRED = setOf("expirado", "expired", "expire")
    private val NOT_REGISTERED = setOf(
        "not_found",
        "notfound",
        "sem_registro",
        "nao_encontrado",
        "unregistered",
        "inexistente",
    )

    fun evaluate(response: LicenseResponse?): LicenseAccess {
        // A null response is reported as NETWORK_ERROR, kept separate from NEEDS_ACTIVATION.
        if (response == null) return LicenseAccess.NETWORK_ERROR

        val status = normalized(response.status)
        val type = normalized(response.type)

        // Unregistered wins over every other status; isUnregistered also catches ok=true with a
        // blank status and no activation flag.
        if (status in NOT_REGISTERED || isUnregistered(response)) {
            return LicenseAccess.NEEDS_ACTIVATION
        }
        if (status in BLOCKED) {
            return LicenseAccess.BLOCKED
        }
        // Trial type is checked before the status, so type "teste" with status "ativo" and a past
        // expiration still yields TRIAL_EXPIRED.
        if (type in TRIAL) {
            return evaluateTrialLicense(response, status)
        }
        // For non-trial types, an expired status wins even when the activation flag is set.
        if (status in EXPIRED) return LicenseAccess.EXPIRED
        if (status in ACTIVE || response.isActivatedFlag()) return LicenseAccess.ALLOWED
        if (status in TRIAL) return evaluateTrialLicense(response, status)
        if (response.isActivatedFlag()) return LicenseAccess.ALLOWED
        // Fallback for unknown statuses, e.g. status "pendente" with ativado=false.
        return LicenseAccess.NEEDS_ACTIVATION
    }

    /**
     * Avalia e registra a decisão no logcat.
     */
    fun evaluateWithLog(mac: String, response: LicenseResponse): LicenseAccess {
        val access = evaluate(response)
        logDecision(mac, response, access)
        return access
    }

    fun logDecision(mac: String, response: LicenseResponse, access: LicenseAccess) {
        logDecision(mac, response, access, null)
    }

    fun logDecision(
        mac: String,
        response: LicenseResponse?,
        access: LicenseAccess,
        reason: String? = null,
    ) {
        // valid reflects only the date comparison and is logged as comparacao, independent of the
        // access passed in.
        val now = System.currentTimeMillis()
        val expirationMillis = parseExpirationMillis(response?.expiration)
        val valid = expirationMillis != null && now < expirationMillis
        // An explicit reason takes precedence, then one derived from the response; a null response
        // logs "resposta_nula".
        val resolvedReason = reason ?: response?.let { decisionReason(it, access, valid, expirationMillis, now) }
            ?: "resposta_nula"
        Log.d(
            TAG,
            buildString {
                append("MAC=").append(mac)
                append(" status=").append(response?.status.orEmpty())
                append(" tipo=").append(response?.type.orEmpty())
                append(" ativado_em=").append(response?.activatedAt.orEmpty())
                append(" expiracao=").append(response?.expiration.orEmpty())
                append(" dias_restantes=").append(response?.daysRemaining?.toString() ?: "null")
                append(" agora=").append(now)
                append(" expiracao_ms=").append(expirationMillis?.toString() ?: "null")
                append(" comparacao=").append(valid)
                append(" decisao=").append(access.name)
                append(" motivo=").append(resolvedReason)
            },
        )
    }

    /**
     * Teste com data futura libera o app; data passada bloqueia com [LicenseAccess.TRIAL_EXPIRED].
     * Sem data válida, a decisão depende do status e do sinalizador de ativação.
     */
    private fun evaluateTrialLicense(response: LicenseResponse, status: String): LicenseAccess {
        if (status in BLOCKED) return LicenseAccess.BLOCKED

        val expirationMillis = parseExpirationMillis(response.expiration)
        val now = System.currentTimeMillis()

        // A parsed date decides alone: status "expirado" with a future date still gives ALLOWED.
        if (expirationMillis != null) {
            return if (now < expirationMillis) {
                LicenseAccess.ALLOWED
            } else {
                LicenseAccess.TRIAL_EXPIRED
            }
        }
        if (status in EXPIRED) return LicenseAccess.TRIAL_EXPIRED
        if (status in ACTIVE || response.isActivatedFlag()) return LicenseAccess.ALLOWED
        // Without a date, an unrecognised status defaults to TRIAL_EXPIRED rather than
        // NEEDS_ACTIVATION.
        return LicenseAccess.TRIAL_EXPIRED
    }

    fun isTrialExpirationValid(response: LicenseResponse): Boolean {
        val expirationMillis = parseExpirationMillis(response.expiration) ?: return false
        return System.currentTimeMillis() < expirationMillis
    }

    fun parseExpirationMillis(expiration: String?): Long? {
        val value = expiration?.trim().orEmpty()
        if (value.isBlank()) return null
        // New instances on each call, so no SimpleDateFormat is shared between threads. Longest
        // pattern first, because parse accepts a leading match and the date-only pattern would
        // silently drop the time. No time zone is set, so the device default applies.
        val formats = listOf(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US),
            SimpleDateFormat("yyyy-MM-dd", Locale.US),
        )
        for (format in formats) {
            // A ParseException is swallowed by runCatching and the next pattern is tried; the
            // first success returns epoch milliseconds.
            runCatching { format.parse(value)?.time }.getOrNull()?.let { return it }
        }
        return null
    }

    private fun decisionReason(
        response: LicenseResponse,
        access: LicenseAccess,
        valid: Boolean,
        expirationMillis: Long?,
        now: Long,
    ): String {
        val status = normalized(response.status)
        val type = normalized(response.type)
        // Follows evaluate's order so the logged reason matches the decision's branch; every
        // non-trial license that is neither unregistered nor blocked logs "licenca_normal".
        return when {
            status in NOT_REGISTERED || isUnregistered(response) -> "sem_registro"
            status in BLOCKED -> "status_bloqueado"
            // For trial types, the reason comes from the expiration date.
            type in TRIAL -> when {
                expirationMillis != null && now < expirationMillis -> "teste_valido_expiracao_futura"
                expirationMillis != null && now >= expirationMillis -> "teste_expirado_por_data"
                expirationMillis == null -> "expiracao_invalida_ou_ausente"
                status in EXPIRED -> "status_expirado_api"
                access == LicenseAccess.ALLOWED -> "liberado"
                else -> "bloqueado_${access.name.lowercase()}"
            }
            else -> "licenca_normal"
        }
    }

    fun isUnregistered(response: LicenseResponse): Boolean {
        // Only a successful response (ok=true) without the activation flag can count as
        // unregistered; ok false or null gives false.
        if (response.ok != true) return false
        if (response.activated == true) return false
        val status = normalized(response.status)
        return status.isBlank() || status in NOT_REGISTERED
    }

    /**
     * Linha "Status" na tela de dados: teste válido = ATIVO; teste vencido = EXPIRADO.
     */
    fun displayStatus(response: LicenseResponse?): String {
        val status = response?.status?.trim().orEmpty()
        val type = response?.type?.trim().orEmpty().lowercase(Locale.ROOT)
        // A blank status shows a dash even for trial types.
        if (status.isBlank()) return "—"
        // Trial type is judged by date only: a missing or unparseable date shows EXPIRADO.
        if (type in TRIAL) {
            return if (response?.let { isTrialExpirationValid(it) } == true) "ATIVO" else "EXPIRADO"
        }
        // Values not listed, such as "unregistered", are shown trimmed and uppercased.
        return when (status.lowercase(Locale.ROOT)) {
            "ativo", "active", "activo" -> "ATIVO"
            "expirado", "expired", "expire" -> "EXPIRADO"
            "bloqueado", "blocked", "block" -> "BLOQUEADO"
            "sem_registro", "not_found", "notfound", "nao_encontrado" -> "SEM REGISTRO"
            "teste", "trial", "demo" ->
                if (response != null && isTrialExpirationValid(response)) "ATIVO" else "TESTE"
            else -> status.uppercase(Locale.ROOT)
        }
    }

    /**
     * A null or blank type shows a dash.
     */
    fun displayType(response: LicenseResponse?): String =
        response?.type?.trim().orEmpty().ifBlank { "—" }.uppercase(Locale.ROOT)

    fun displayDaysRemaining(response: LicenseResponse?): String {
        val type = response?.type?.trim().orEmpty().lowercase(Locale.ROOT)
        if (type in TRIAL) {
            val expirationMillis = parseExpirationMillis(response?.expiration)
            if (expirationMillis != null) {
                // Example: 7,530,000 ms remaining gives 125 minutes, shown as "2h 5min". Division
                // truncates, so under one minute shows "0min".
                val remainingMs = expirationMillis - System.currentTimeMillis()
                if (remainingMs <= 0L) return "0"
                val totalMinutes = remainingMs / 60_000L
                val hours = totalMinutes / 60L
                val minutes = totalMinutes % 60L
                return if (hours > 0L) {
                    "${hours}h ${minutes}min"
                } else {
                    "${minutes}min"
                }
            }
        }
        // Non-trial types, or trials without a parseable date, fall back to the API's
        // dias_restantes.
        return response?.daysRemaining?.toString() ?: "—"
    }

    /**
     * Both flags must be true; null counts as false.
     */
    private fun LicenseResponse.isActivatedFlag(): Boolean =
        ok == true && activated == true

    /**
     * Null becomes an empty string, which matches none of the status sets.
     */
    private fun normalized(value: String?): String =
        value?.trim()?.lowercase(Locale.ROOT).orEmpty()
}
