package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

/**
 * Servidor da lista da Central Stream. `order` menor vem primeiro.
 */
data class StreamDnsEntry(
    @SerializedName("name") val name: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("order") val order: Int = Int.MAX_VALUE,
    @SerializedName("status") val status: Int? = null,
    @SerializedName("active") val active: Int? = null,
) {
    /**
     * Exige status=1 e ativo=1; um campo que a lista não traz (null) não descarta o servidor.
     */
    fun isActiveServer(): Boolean = (status ?: 1) == 1 && (active ?: 1) == 1
}
