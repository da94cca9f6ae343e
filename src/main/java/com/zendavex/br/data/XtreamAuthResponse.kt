/*
 * Gson result of an Xtream authentication call, where user and server info may each be null.
 */
package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

data class XtreamAuthResponse(
    @SerializedName("user_info") val userInfo: XtreamUserInfo? = null,
    @SerializedName("server_info") val serverInfo: ServerInfo? = null,
)
