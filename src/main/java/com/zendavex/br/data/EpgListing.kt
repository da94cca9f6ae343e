package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

/**
 * Programa do EPG (get_short_epg ou xmltv). `PanelEpgUrls` chama o construtor por reflexão:
 * oito Strings e depois os dois Longs, nesta ordem.
 */
data class EpgListing(
    @SerializedName("id") val id: String? = null,
    @SerializedName("epg_id") val epgId: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("lang") val lang: String? = null,
    @SerializedName("start") val start: String? = null,
    @SerializedName("end") val end: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("channel_id") val channelId: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: Long? = null,
    @SerializedName("stop_timestamp") val stopTimestamp: Long? = null,
)
