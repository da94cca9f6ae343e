/*
 * Holds one update record parsed by Gson, accepting several alternate JSON key spellings for most
 * fields. It also checks whether the record is usable before the manager offers it.
 */
package com.zendavex.br.network.ota

import com.google.gson.annotations.SerializedName

data class AppUpdateDto(
    @SerializedName(value = "version", alternate = ["version_name", "versionName"])
    val version: String? = null,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("changelog")
    val changelog: String? = null,

    @SerializedName(value = "apkUrl", alternate = ["apk_url", "url", "downloadUrl", "download_url"])
    val apkUrl: String? = null,

    @SerializedName(value = "minimumVersion", alternate = ["minimum_version", "minVersion", "min_version"])
    val minimumVersion: String? = null,

    @SerializedName(value = "forceUpdate", alternate = ["force_update", "force"])
    val forceUpdate: Boolean = false,

    @SerializedName("status")
    val status: String? = null,

    @SerializedName(value = "publishedAt", alternate = ["published_at", "updated_at", "updatedAt"])
    val publishedAt: String? = null,

    @SerializedName("app")
    val app: String? = null,

    @SerializedName(value = "versionCode", alternate = ["version_code", "code"])
    val versionCode: Int? = null,
) {
    /**
     * Requires a non-blank version and download URL. Status is checked only when it is non-empty
     * after trimming, and then it must equal active, published or enabled, ignoring case. For
     * example, " Published " passes, "draft" fails, and a missing status passes.
     */
    fun isValid(): Boolean {
        if (version.isNullOrBlank()) return false
        if (apkUrl.isNullOrBlank()) return false
        val st = status?.trim().orEmpty()
        if (st.isNotEmpty() && !st.equals("active", true) &&
            !st.equals("published", true) &&
            !st.equals("enabled", true)
        ) {
            return false
        }
        return true
    }
}
