/*
 * Holds the license API JSON, mapped by Gson through SerializedName. Every field is nullable, and
 * LicenseEvaluator reads these fields to decide access.
 */
package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

/**
 * Resposta da API de licença.
 */
data class LicenseResponse(
    @SerializedName("ok")
    val ok: Boolean? = null,

    /** API usa `ativado`; mantemos `activated` como alias. */
    @SerializedName(value = "ativado", alternate = ["activated"])
    val activated: Boolean? = null,

    @SerializedName("status")
    val status: String? = null,

    @SerializedName("tipo")
    val type: String? = null,

    @SerializedName("expiracao")
    val expiration: String? = null,

    @SerializedName("dias_restantes")
    val daysRemaining: Int? = null,

    @SerializedName("ativado_em")
    val activatedAt: String? = null,

    @SerializedName("mac")
    val mac: String? = null,
) {
    /**
     * Recomputed on each read through evaluate, so it follows the clock; true only for ALLOWED.
     */
    val isActivated: Boolean
        get() = LicenseEvaluator.evaluate(this) == LicenseAccess.ALLOWED
}
