package com.zendavex.br.data

import com.google.gson.annotations.SerializedName

/**
 * Canal (ou item VOD/série) do catálogo Xtream. Gson fills these reflectively, so a missing key
 * can still leave null in `name`.
 */
data class LiveStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
)
