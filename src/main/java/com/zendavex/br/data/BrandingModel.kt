package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

/**
 * Marca enviada pelo painel em `branding` (gravada por `Prefs.saveBranding`). Qualquer campo pode faltar.
 */
data class BrandingModel(
    @SerializedName("app_name") val appName: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    @SerializedName("background_url") val backgroundUrl: String? = null,
    @SerializedName("banner_url") val bannerUrl: String? = null,
)
