package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

/**
 * Status flags are nullable, so a key missing from the JSON reads as null rather than false.
 */
data class AppInfoModel(
    // ── Status / Success ─────────────────────────────────────────────────
    @SerializedName("ok")      val ok: Boolean? = null,
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("error")   val error: Boolean? = null,
    @SerializedName("detail")  val detail: String? = null,
    @SerializedName("user_status") val userStatus: String? = null,
    @SerializedName("user_info") val userInfo: XtreamUserInfo? = null,
    @SerializedName("urls")    val urls: List<UrlModel>? = null,
    @SerializedName("panel_dns") val panelDns: String? = null,
    @SerializedName(value = "expired_date", alternate = ["exp_date"]) val expiredDate: String? = null,
    @SerializedName("is_trial") val isTrial: Int = 0,
    @SerializedName("note_title") val noteTitle: String? = null,
    @SerializedName("note_content") val noteContent: String? = null,
    @SerializedName("support") val support: SupportModel? = null,

    @SerializedName("branding") val branding: BrandingModel? = null
)
