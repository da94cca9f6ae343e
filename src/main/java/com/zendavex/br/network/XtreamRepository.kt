/*
 * Talks to an Xtream-style panel's player_api.php over HTTP: it signs a user in, fetches category,
 * stream, series and short-EPG lists, and builds playback URLs. authenticate turns the panel's
 * user_info into a Session. Every later call takes that Session, and apiUrl rebuilds the query
 * string from its base URL and credentials. The movie list also records each film's container
 * extension in a shared map, and buildVodUrl later reads that map to append the extension. List
 * and EPG fetches return empty results on HTTP errors instead of throwing.
 */
package com.zendavex.br.network

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.zendavex.br.data.ChannelEpg
import com.zendavex.br.data.EpgListing
import com.zendavex.br.data.LiveCategory
import com.zendavex.br.data.LiveStream
import com.zendavex.br.data.Session
import com.zendavex.br.data.SubscriptionGuard
import com.zendavex.br.data.XtreamAuthResponse
import com.zendavex.br.inject.PanelEpgUrls
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class XtreamRepository(
    private val http: OkHttpClient = defaultClient(),
    private val gson: Gson = Gson(),
) {

    /**
     * Returns null when the body does not parse or has no user_info, and throws IOException on a
     * non-2xx reply. Expired or blocked accounts still get a Session whose status is forced to an
     * expired value, so callers can show why access is refused instead of treating it as bad
     * credentials.
     */
    fun authenticate(baseUrl: String, username: String, password: String): Session? {
        val base = normalizeBase(baseUrl)
        val url = buildAuthUrl(base, username, password)
        val request = Request.Builder().url(url).get().build()
        // Uses the short-timeout client, so an unreachable panel fails within the 15-second call
        // timeout.
        authClient().newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} unavailable")
            val body = resp.body?.string().orEmpty()
            val parsed = runCatching { gson.fromJson(body, XtreamAuthResponse::class.java) }.getOrNull()
                ?: return null
            val info = parsed.userInfo ?: return null
            // Expired flag, blocked flag, or auth=0 with a non-empty status all mark the account as expired.
            val reflectsInvalidCredentials = info.isExpiredAccount() ||
                (info.auth == 0 && !info.status?.trim().isNullOrEmpty()) ||
                info.isBlocked()
            val looksActive = info.isActive
            val expiredOrInactive = !looksActive && (reflectsInvalidCredentials || info.isRecognizedAccount())
            // Rejects only accounts that are neither active nor explained by an invalid-credential
            // flag or isRecognizedAccount.
            if (!looksActive && !expiredOrInactive) return null

            // Keeps the panel's own status text when SubscriptionGuard already reads it as
            // expired. Otherwise it substitutes "Expired", so a status like "Banned" on a blocked
            // account becomes "Expired".
            val effectiveStatus = if (reflectsInvalidCredentials) {
                info.status?.takeIf { SubscriptionGuard.isExpiredStatus(it) } ?: "Expired"
            } else {
                info.status
            }
            return Session(
                serverBase = base,
                username = username,
                password = password,
                expiresAtSeconds = SubscriptionGuard.parseEpochSeconds(info.expDate),
                isTrial = info.isTrial == 1,
                status = effectiveStatus,
            )
        }
    }

    fun fetchLiveCategories(session: Session): List<LiveCategory> =
        fetchList(apiUrl(session, "get_live_categories"))

    fun fetchSeriesCategories(session: Session): List<LiveCategory> =
        fetchList(apiUrl(session, "get_series_categories"))

    fun fetchVodCategories(session: Session): List<LiveCategory> =
        fetchList(apiUrl(session, "get_vod_categories"))

    fun fetchLiveStreams(session: Session): List<LiveStream> =
        fetchList(apiUrl(session, "get_live_streams"))

    /**
     * Drops rows without stream_id. As a side effect it stores each non-blank extension, without a
     * leading dot, in movieExtensions: ".mkv" for id 12 is stored as "mkv".
     */
    fun fetchVodStreams(session: Session): List<LiveStream> =
        fetchList<VodRow>(apiUrl(session, "get_vod_streams")).mapNotNull { row ->
            val id = row.streamId ?: return@mapNotNull null
            val ext = row.ext?.trim()?.trimStart('.')
            if (!ext.isNullOrEmpty()) movieExtensions[id] = ext
            LiveStream(id, row.name ?: "Filme $id", row.icon, row.categoryId, null)
        }

    /** Séries (get_series) como LiveStream: series_id vira streamId e cover o ícone. */
    fun fetchSeriesAsStreams(session: Session): List<LiveStream> =
        fetchList<SeriesRow>(apiUrl(session, "get_series")).mapNotNull { row ->
            val id = row.seriesId ?: return@mapNotNull null
            LiveStream(id, row.name ?: "Série $id", row.cover, row.categoryId, null)
        }

    private class SeriesRow(
        @SerializedName("series_id") val seriesId: Int? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("cover") val cover: String? = null,
        @SerializedName("category_id") val categoryId: String? = null,
    )

    private class VodRow(
        @SerializedName("stream_id") val streamId: Int? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("stream_icon") val icon: String? = null,
        @SerializedName("category_id") val categoryId: String? = null,
        @SerializedName("container_extension") val ext: String? = null,
    )

    fun buildLiveUrl(session: Session, streamId: Int): String =
        "${session.serverBase.trimEnd('/')}/live/${enc(session.username)}/${enc(session.password)}/$streamId"

    fun buildSeriesUrl(session: Session, streamId: Int): String =
        "${session.serverBase.trimEnd('/')}/series/${enc(session.username)}/${enc(session.password)}/$streamId"

    fun buildVodUrl(session: Session, streamId: Int): String =
        "${session.serverBase.trimEnd('/')}/movie/${enc(session.username)}/${enc(session.password)}/$streamId"

    /** URL do filme com a extensão do contêiner (a dada, senão a de movieExtensions). */
    fun buildVodUrl(session: Session, streamId: Int, containerExtension: String?): String =
        withExt(buildVodUrl(session, streamId), containerExtension ?: movieExtensions[streamId])

    /**
     * Appends the extension after a dot, ignoring a leading dot or blank input: ("…/movie/u/p/12",
     * ".mp4") gives "…/movie/u/p/12.mp4", and a null or blank extension gives the URL back
     * unchanged.
     */
    private fun withExt(url: String, ext: String?): String {
        val e = ext?.trim()?.trimStart('.')
        return if (e.isNullOrEmpty()) url else "$url.$e"
    }

    /**
     * Never throws. A network error, a non-2xx reply or a parse failure all yield a ChannelEpg
     * holding only the stream id. If PanelEpgUrls returns something other than a ChannelEpg, the
     * first two parsed listings are used instead.
     */
    fun fetchShortEpg(session: Session, streamId: Int, limit: Int = 4): ChannelEpg {
        val url = "${apiUrl(session, "get_short_epg")}&stream_id=$streamId&limit=$limit"
        val request = Request.Builder().url(url).get().build()
        return runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use ChannelEpg(streamId)
                val body = resp.body?.string().orEmpty()
                val listings = parseEpgListings(body)
                PanelEpgUrls.buildChannelEpg(streamId, listings) as? ChannelEpg
                    ?: ChannelEpg(streamId, listings.getOrNull(0), listings.getOrNull(1))
            }
        }.getOrElse { ChannelEpg(streamId) }
    }

    /**
     * Keeps only EpgListing elements and treats a null parse result as no listings.
     */
    private fun parseEpgListings(body: String): List<EpgListing> =
        PanelEpgUrls.parseShortEpgListings(body)?.filterIsInstance<EpgListing>() ?: emptyList()

    /**
     * reified T lets the anonymous TypeToken capture the real element type for Gson. A non-2xx
     * reply or a malformed body gives an empty list, but exceptions thrown by execute itself still
     * reach the caller.
     */
    private inline fun <reified T> fetchList(url: String): List<T> {
        val request = Request.Builder().url(url).get().build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val body = resp.body?.string().orEmpty()
            return runCatching<List<T>> {
                gson.fromJson<List<T>>(body, object : TypeToken<List<T>>() {}.type)
            }.getOrDefault(emptyList())
        }
    }

    /**
     * Trims trailing slashes from the stored base and URL-encodes the credentials, but inserts the
     * action text unencoded.
     */
    private fun apiUrl(session: Session, action: String): String =
        "${session.serverBase.trimEnd('/')}/player_api.php?username=${enc(session.username)}&password=${enc(session.password)}&action=$action"

    private fun buildAuthUrl(base: String, username: String, password: String): String =
        "$base/player_api.php?username=${enc(username)}&password=${enc(password)}"

    private fun normalizeBase(raw: String): String {
        var value = raw.trim()
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "http://$value"
        }
        return value.trimEnd('/')
    }

    /**
     * Form-style encoding, so a space becomes "+" and "&" becomes "%26".
     */
    private fun enc(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    companion object {
        /** container_extension por id de filme / episódio (lidos por VodCatalogController por reflexão). */
        @JvmField val movieExtensions: MutableMap<Int, String> = java.util.concurrent.ConcurrentHashMap()
        @JvmField val episodeExtensions: MutableMap<Int, String> = java.util.concurrent.ConcurrentHashMap()

        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .build()

        // Tighter timeouts than defaultClient, with callTimeout capping the whole exchange,
        // including reading the body.
        fun authClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
    }

    /**
     * A blank containerExtension falls back to the id's entry in episodeExtensions. If neither is
     * present, the bare series URL is returned.
     */
    fun buildSeriesUrl(session: Session, streamId: Int, containerExtension: String): String =
        withExt(buildSeriesUrl(session, streamId), containerExtension.ifBlank { episodeExtensions[streamId] })

    @JvmOverloads
    fun fetchActionBody(session: Session, action: String, query: String? = ""): String {
        val url = apiUrl(session, action) + query.orEmpty()
        val request = Request.Builder().url(url).get().build()
        // Builds a fresh default-timeout client instead of the injected http. A non-2xx reply
        // returns an empty string, while connection failures still throw.
        return defaultClient().newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) "" else resp.body?.string().orEmpty()
        }
    }
}
