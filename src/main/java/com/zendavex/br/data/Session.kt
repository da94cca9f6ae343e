package com.zendavex.br.data

/**
 * Sessão Xtream guardada como JSON (Gson) em `session_json_v1`; os nomes das propriedades são o
 * formato gravado, e o código Java usa os construtores de 3 e 6 argumentos e `copy` por reflexão.
 */
data class Session @JvmOverloads constructor(
    val serverBase: String,
    val username: String,
    val password: String,
    val expiresAtSeconds: Long? = null,
    val isTrial: Boolean = false,
    val status: String? = null,
) {
    /** Status expirado/bloqueado, ou validade (segundos ou ms) já alcançada. */
    fun isExpired(): Boolean {
        if (SubscriptionGuard.isExpiredStatus(status)) return true
        val exp = SubscriptionGuard.normalizeEpochSeconds(expiresAtSeconds) ?: return false
        return exp <= System.currentTimeMillis() / 1000L
    }
}
