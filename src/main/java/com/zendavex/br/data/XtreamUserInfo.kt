/*
 * Gson model of the Xtream user_info object. The raw JSON elements for auth, exp_date and is_trial
 * are read through typed getters. The account checks below combine these with SubscriptionGuard's
 * status and date parsing.
 */
package com.zendavex.br.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class XtreamUserInfo(
    @SerializedName("username") val username: String? = null,
    @SerializedName("password") val password: String? = null,
    // Mantido como JsonElement: o valor pode vir como número ou como texto.
    @SerializedName("auth") private val authElement: JsonElement? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("exp_date") private val expDateElement: JsonElement? = null,
    @SerializedName("is_trial") private val isTrialElement: JsonElement? = null,
    @SerializedName("server_info") val serverInfo: ServerInfo? = null,
) {
    val auth: Int?
        get() = jsonElementAsInt(authElement)

    val expDate: String?
        get() = jsonElementAsString(expDateElement)

    val isTrial: Int?
        get() = jsonElementAsInt(isTrialElement)

    /**
     * Any single sign of a real account is enough, even an expired status.
     */
    fun isRecognizedAccount(): Boolean {
        if (!username.isNullOrBlank()) return true
        if (!expDate.isNullOrBlank()) return true
        if (SubscriptionGuard.isExpiredStatus(status)) return true
        if (serverInfo != null) return true
        return false
    }

    /**
     * Only Disabled and Banned block. A null status gives false through Kotlin's nullable equals.
     */
    fun isBlocked(): Boolean = status.equals("Disabled", ignoreCase = true) ||
        status.equals("Banned", ignoreCase = true)

    fun isExpiredAccount(): Boolean {
        if (SubscriptionGuard.isExpiredStatus(status)) return true
        // A missing or unparseable exp_date means not expired, and an expiry equal to now counts
        // as expired.
        val exp = expDate?.let { SubscriptionGuard.parseEpochSeconds(it) } ?: return false
        return exp <= System.currentTimeMillis() / 1000L
    }

    val isActive: Boolean
        get() = auth == 1 && !isBlocked()
}
