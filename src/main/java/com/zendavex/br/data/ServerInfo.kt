package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

/**
 * `server_info` da resposta de login Xtream. Qualquer campo pode faltar.
 */
data class ServerInfo(
    @SerializedName("url") val url: String? = null,
    @SerializedName("port") val port: String? = null,
    @SerializedName("https_port") val httpsPort: String? = null,
    @SerializedName("server_protocol") val serverProtocol: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
)
