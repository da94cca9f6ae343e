/*
 * Holds a named URL decoded by Gson, and both fields may be null.
 */
package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

data class UrlModel(
    @SerializedName("name") val name: String? = null,
    @SerializedName("url") val url: String? = null,
)
