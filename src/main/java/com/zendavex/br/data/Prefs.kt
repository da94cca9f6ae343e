/*
 * Keeps the login session, server URLs, branding, catalog caches, viewing history and favorites in
 * one private SharedPreferences file, mostly as Gson JSON strings. Readers parse on every access
 * and return null or an empty collection when a key is missing or its JSON fails to parse, so bad
 * stored data does not throw. The session is written both as separate keys and as one JSON blob,
 * and `session` prefers the blob. URL candidates merge three stored sources in a fixed priority.
 * The clear methods remove overlapping key groups, some with synchronous commit and others with
 * asynchronous apply.
 */
package com.zendavex.br.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zendavex.br.inject.AdultHistoryGuard
import java.util.UUID

class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Generated on the first read and persisted, so later reads return the same UUID. None of the
     * clear methods below remove this key, so it survives logout and data wipes.
     */
    val deviceId: String get() {
        var id = prefs.getString(KEY_DEVICE_UUID, null)
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_UUID, id).apply()
        }
        return id
    }

    val username: String? get() = prefs.getString(KEY_USERNAME, null)
    val password: String? get() = prefs.getString(KEY_PASSWORD, null)
    val serverDns: String? get() = prefs.getString(KEY_SERVER_DNS, null)
    /**
     * All three values must be non-blank, while hasStoredLogin below ignores the server.
     */
    fun hasCredentials(): Boolean = !username.isNullOrBlank() && !password.isNullOrBlank() && !serverDns.isNullOrBlank()

    fun saveSession(serverBase: String, username: String, password: String) =
        saveSession(Session(serverBase.trimEnd('/'), username, password))

    fun hasStoredLogin(): Boolean = !username.isNullOrBlank() && !password.isNullOrBlank()

    /**
     * The JSON blob keeps session.serverBase exactly as given, while the DNS key gets the trimmed
     * form. commit writes synchronously, so a read right after this call sees all four keys.
     */
    fun saveSession(session: Session) {
        prefs.edit()
            .putString(KEY_SERVER_DNS, session.serverBase.trimEnd('/'))
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_PASSWORD, session.password)
            .putString(KEY_SESSION_JSON, gson.toJson(session))
            .commit()
    }

    val session: Session? get() {
        val json = prefs.getString(KEY_SESSION_JSON, null)
        // A malformed blob becomes null here instead of throwing, and the getter falls through to
        // rebuilding the session from the separate keys.
        val parsed = json?.let { runCatching { gson.fromJson(it, Session::class.java) }.getOrNull() }
        if (parsed != null) return parsed
        // The fallback only needs the three keys to be non-null. Blank strings pass here, unlike
        // in hasCredentials.
        val u = username ?: return null
        val p = password ?: return null
        val d = serverDns ?: return null
        return Session(d, u, p)
    }

    /**
     * The raw string saved by saveAppInfoJson is not validated when written, so a parse failure
     * only shows up here as null.
     */
    val appInfo: AppInfoModel? get() {
        val json = prefs.getString(KEY_APPINFO_JSON, null) ?: return null
        return runCatching { gson.fromJson(json, AppInfoModel::class.java) }.getOrNull()
    }

    fun saveAppInfoJson(json: String) {
        prefs.edit().putString(KEY_APPINFO_JSON, json).apply()
    }

    fun getAppInfoJson(): String? = prefs.getString(KEY_APPINFO_JSON, null)

    /**
     * Nulls are stored as empty strings. The brand getters map empty, blank and missing values all
     * to null.
     */
    fun saveBranding(name: String?, logoUrl: String?, backgroundUrl: String?) {
        prefs.edit()
            .putString(KEY_BRAND_NAME, name ?: "")
            .putString(KEY_BRAND_LOGO_URL, logoUrl ?: "")
            .putString(KEY_BRAND_BG_URL, backgroundUrl ?: "")
            .apply()
    }

    val brandName: String? get() = prefs.getString(KEY_BRAND_NAME, null)?.takeIf { it.isNotBlank() }
    val brandLogoUrl: String? get() = prefs.getString(KEY_BRAND_LOGO_URL, null)?.takeIf { it.isNotBlank() }
    val brandBackgroundUrl: String? get() = prefs.getString(KEY_BRAND_BG_URL, null)?.takeIf { it.isNotBlank() }

    fun getUrlCandidates(): List<String> {
        val out = LinkedHashSet<String>()
        serverDns?.let { out.add(it.trimEnd('/')) }
        val urlsJson = prefs.getString(KEY_APP_URLS_JSON, null)
        if (urlsJson != null) {
            // A parse failure is swallowed and only this source is skipped. Candidates already
            // added and the stream DNS URLs are still returned.
            runCatching {
                val type = object : TypeToken<List<UrlModel>>() {}.type
                val models: List<UrlModel> = gson.fromJson(urlsJson, type)
                models.mapNotNull { it.url?.trim()?.trimEnd('/') }
                    .filter { it.isNotBlank() }
                    .forEach { out.add(it) }
            }
        }
        streamDnsUrls.forEach { out.add(it) }
        return out.toList()
    }

    fun saveUrls(urls: List<UrlModel>) {
        prefs.edit().putString(KEY_APP_URLS_JSON, gson.toJson(urls)).apply()
    }

    /**
     * An empty list is rejected, so the cache is never overwritten with nothing. Use
     * clearStreamDns to remove it. The sync timestamp is written in the same commit as the
     * entries.
     */
    fun saveStreamDns(entries: List<StreamDnsEntry>) {
        if (entries.isEmpty()) {
            throw IllegalArgumentException(
                "Cache DNS só pode ser gravado com pelo menos 1 DNS válido da Central Stream",
            )
        }
        prefs.edit()
            .putString(KEY_STREAM_DNS_JSON, gson.toJson(entries))
            .putLong(KEY_STREAM_DNS_SYNCED_AT, System.currentTimeMillis())
            .commit()
    }

    fun clearStreamDns() {
        prefs.edit()
            .remove(KEY_STREAM_DNS_JSON)
            .remove(KEY_STREAM_DNS_SYNCED_AT)
            .commit()
    }

    /**
     * Missing or unparsable JSON yields an empty list. streamDnsUrls and getUrlCandidates then
     * simply contribute nothing.
     */
    fun getStreamDns(): List<StreamDnsEntry> {
        val json = prefs.getString(KEY_STREAM_DNS_JSON, null) ?: return emptyList()
        return runCatching {
            gson.fromJson<List<StreamDnsEntry>>(
                json,
                object : TypeToken<List<StreamDnsEntry>>() {}.type,
            )
        }.getOrDefault(emptyList())
    }

    /**
     * Entries are sorted by order before their URLs are trimmed, and distinct keeps the first
     * occurrence. A URL listed twice therefore keeps its lowest-order position. sortedBy is
     * stable, so entries with equal order keep their stored order.
     */
    val streamDnsUrls: List<String> get() =
        getStreamDns()
            .sortedBy { it.order }
            .mapNotNull { it.url?.trim()?.trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()

    fun getReconnectUrlCandidates(): List<String> = getUrlCandidates()

    /**
     * The six catalog setters use apply: the in-memory value changes at once and the disk write
     * happens later.
     */
    fun saveLiveCategories(categories: List<LiveCategory>) {
        prefs.edit().putString(KEY_LIVE_CATEGORIES, gson.toJson(categories)).apply()
    }

    fun saveSeriesCategories(categories: List<LiveCategory>) {
        prefs.edit().putString(KEY_SERIES_CATEGORIES, gson.toJson(categories)).apply()
    }

    fun saveVodCategories(categories: List<LiveCategory>) {
        prefs.edit().putString(KEY_VOD_CATEGORIES, gson.toJson(categories)).apply()
    }

    fun saveLiveStreams(streams: List<LiveStream>) {
        prefs.edit().putString(KEY_LIVE_STREAMS, gson.toJson(streams)).apply()
    }

    fun saveSeriesList(streams: List<LiveStream>) {
        prefs.edit().putString(KEY_SERIES_LIST, gson.toJson(streams)).apply()
    }

    fun saveVodStreams(streams: List<LiveStream>) {
        prefs.edit().putString(KEY_VOD_STREAMS, gson.toJson(streams)).apply()
    }

    /**
     * Every catalog getter goes through readList, so each read re-parses the whole stored JSON.
     */
    val liveCategories: List<LiveCategory> get() = readList(KEY_LIVE_CATEGORIES)
    fun getSeriesCategories(): List<LiveCategory> = readList(KEY_SERIES_CATEGORIES)
    fun getVodCategories(): List<LiveCategory> = readList(KEY_VOD_CATEGORIES)
    val liveStreams: List<LiveStream> get() = readList(KEY_LIVE_STREAMS)
    fun getSeriesList(): List<LiveStream> = readList(KEY_SERIES_LIST)
    fun getVodStreams(): List<LiveStream> = readList(KEY_VOD_STREAMS)

    /** Apaga o catálogo VOD/séries salvo, para a próxima conta (ou servidor) baixar o seu. */
    fun clearVodCatalog() {
        // Only the VOD and series keys are removed. The live catalog is left in place.
        prefs.edit()
            .remove(KEY_VOD_CATEGORIES)
            .remove(KEY_VOD_STREAMS)
            .remove(KEY_SERIES_CATEGORIES)
            .remove(KEY_SERIES_LIST)
            .commit()
    }

    /** Servidor do dono do catálogo salvo (gravado pelo BootSyncHelper), ou null. */
    fun getCatalogServerBase(): String? =
        prefs.getString("catalog_server_base_v1", null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A positive stream id that AdultHistoryGuard flags is not remembered and is stored as -1.
     * Non-positive ids bypass the guard and are stored unchanged, so 0 stays 0. The category id is
     * saved in every case.
     */
    fun saveLastSelection(categoryId: String?, streamId: Int?) {
        val safeStream =
            if (streamId != null &&
                streamId > 0 &&
                AdultHistoryGuard.shouldSkipLiveStreamId(streamId)
            ) {
                null
            } else {
                streamId
            }
        prefs.edit()
            .putString(KEY_LAST_LIVE_CATEGORY_ID, categoryId)
            .putInt(KEY_LAST_STREAM_ID, safeStream ?: -1)
            .apply()
    }

    val lastCategoryId: String? get() = prefs.getString(KEY_LAST_LIVE_CATEGORY_ID, null)
    /**
     * -1 is the value for "no stream", covering both an unset key and a skipped id.
     */
    val lastStreamId: Int get() = prefs.getInt(KEY_LAST_STREAM_ID, -1)

    /**
     * Keeps a most-recent-first list of at most 30 ids. Non-positive ids and guarded ids are
     * ignored.
     */
    fun addRecentStreamId(streamId: Int) {
        if (streamId <= 0) return
        if (AdultHistoryGuard.shouldSkipLiveStreamId(streamId)) return
        val current = recentStreamIds.toMutableList()
        // On a MutableList<Int>, remove takes an element and not an index. A repeated id therefore
        // moves to the front: [5, 3, 9] plus 3 gives [3, 5, 9].
        current.remove(streamId)
        current.add(0, streamId)
        while (current.size > 30) current.removeAt(current.lastIndex)
        prefs.edit().putString(KEY_RECENT_STREAM_IDS, gson.toJson(current)).apply()
    }

    val recentStreamIds: List<Int> get() {
        val json = prefs.getString(KEY_RECENT_STREAM_IDS, null) ?: return emptyList()
        return runCatching {
            gson.fromJson<List<Int>>(json, object : TypeToken<List<Int>>() {}.type)
        }.getOrDefault(emptyList())
    }

    /**
     * Returns the new state, true when the id was added. The set is stored as a list, so insertion
     * order is not guaranteed to survive.
     */
    fun toggleFavorite(streamId: Int): Boolean {
        val favs = favoriteStreamIds.toMutableSet()
        val nowFav = if (favs.contains(streamId)) {
            favs.remove(streamId)
            false
        } else {
            favs.add(streamId)
            true
        }
        prefs.edit().putString(KEY_FAVORITE_STREAM_IDS, gson.toJson(favs.toList())).apply()
        return nowFav
    }

    fun isFavorite(streamId: Int): Boolean = favoriteStreamIds.contains(streamId)

    val favoriteStreamIds: Set<Int> get() {
        val json = prefs.getString(KEY_FAVORITE_STREAM_IDS, null) ?: return emptySet()
        return runCatching {
            // Gson can return null for JSON "null", and that case is mapped to an empty set as
            // well.
            gson.fromJson<List<Int>>(json, object : TypeToken<List<Int>>() {}.type)?.toSet() ?: emptySet()
        }.getOrNull() ?: emptySet()
    }

    /**
     * Logout-style wipe done with commit. It removes the login, live catalog, last selection,
     * URLs, stream DNS cache, app info, EPG, history and favorites. Branding, the VOD/series
     * catalog, the device id, license keys and the parental flag are kept.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .remove(KEY_SERVER_DNS)
            .remove(KEY_SESSION_JSON)
            .remove(KEY_LIVE_CATEGORIES)
            .remove(KEY_LIVE_STREAMS)
            .remove(KEY_LAST_LIVE_CATEGORY_ID)
            .remove(KEY_LAST_STREAM_ID)
            .remove("catalog_server_base_v1")
            .remove(KEY_APP_URLS_JSON)
            .remove(KEY_STREAM_DNS_JSON)
            .remove(KEY_STREAM_DNS_SYNCED_AT)
            .remove(KEY_APPINFO_JSON)
            .remove(KEY_EPG_CACHE)
            .remove("grade_org_json_v2")
            .remove("grade_org_version_v2")
            .remove(KEY_RECENT_STREAM_IDS)
            .remove(KEY_FAVORITE_STREAM_IDS)
            .commit()
    }

    /** Borrar todos los datos del usuario y de brand */
    fun clearAllUserData() {
        // Differs from clearSession by also removing branding, and it writes with apply, so the
        // removal reaches disk later. The VOD/series catalog, device id, license keys and parental
        // flag still remain.
        prefs.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .remove(KEY_SERVER_DNS)
            .remove(KEY_SESSION_JSON)
            .remove(KEY_APPINFO_JSON)
            .remove(KEY_APP_URLS_JSON)
            .remove(KEY_BRAND_NAME)
            .remove(KEY_BRAND_LOGO_URL)
            .remove(KEY_BRAND_BG_URL)
            .remove(KEY_LIVE_CATEGORIES)
            .remove(KEY_LIVE_STREAMS)
            .remove(KEY_LAST_LIVE_CATEGORY_ID)
            .remove(KEY_LAST_STREAM_ID)
            .remove(KEY_RECENT_STREAM_IDS)
            .remove(KEY_FAVORITE_STREAM_IDS)
            .remove(KEY_STREAM_DNS_JSON)
            .remove(KEY_STREAM_DNS_SYNCED_AT)
            .remove(KEY_EPG_CACHE)
            .remove("grade_org_json_v2")
            .remove("grade_org_version_v2")
            .remove("catalog_server_base_v1")
            .apply()
    }

    /** Limpar todos los datos de licencia */
    fun clearAllLicenseData() {
        // These license keys are touched only here within this class.
        prefs.edit()
            .remove(KEY_LICENSE_ACTIVATED)
            .remove(KEY_LICENSE_MAC)
            .remove(KEY_LICENSE_EXPIRATION)
            .remove(KEY_LICENSE_CHECKED_AT)
            .remove(KEY_LICENSE_JSON)
            .remove(KEY_LICENSE_STATUS)
            .remove(KEY_LICENSE_TYPE)
            .remove(KEY_LICENSE_DAYS)
            .remove(KEY_LICENSE_TOKEN)
            .apply()
    }

    val epgCacheJson: String? get() = prefs.getString(KEY_EPG_CACHE, null)

    fun saveEpgCache(json: String) {
        prefs.edit().putString(KEY_EPG_CACHE, json).apply()
    }

    /**
     * The JvmName gives Java callers isParentalUnlocked(). The value defaults to false, and no
     * clear method in this class resets it.
     */
    var parentalUnlocked: Boolean
        @JvmName("isParentalUnlocked") get() = prefs.getBoolean(KEY_PARENTAL_UNLOCKED, false)
        set(unlocked) {
            prefs.edit().putBoolean(KEY_PARENTAL_UNLOCKED, unlocked).apply()
        }

    fun getPinCode(): String = "0000"

    /**
     * Reified so the element type T is available to the TypeToken. Missing or unparsable JSON
     * yields an empty list.
     */
    private inline fun <reified T> readList(key: String): List<T> {
        val json = prefs.getString(key, null) ?: return emptyList()
        return runCatching { gson.fromJson<List<T>>(json, object : TypeToken<List<T>>() {}.type) }.getOrDefault(emptyList())
    }

    /**
     * These strings are the on-disk key names. Changing one leaves previously stored data
     * unreadable under the new name.
     */
    companion object {
        private const val PREF_NAME = "LoginPrefs"
        private const val KEY_DEVICE_UUID = "device_uuid_v1"
        private const val KEY_USERNAME = "user_name"
        private const val KEY_PASSWORD = "password"
        private const val KEY_SERVER_DNS = "server_dns"
        private const val KEY_SESSION_JSON = "session_json_v1"
        private const val KEY_APP_URLS_JSON = "appinfo_urls_json"
        private const val KEY_BRAND_NAME = "brand_app_name"
        private const val KEY_BRAND_LOGO_URL = "brand_logo_url"
        private const val KEY_BRAND_BG_URL = "brand_bg_url"
        private const val KEY_STREAM_DNS_JSON = "stream_dns_json_v1"
        private const val KEY_STREAM_DNS_SYNCED_AT = "stream_dns_synced_at_v1"
        private const val KEY_LIVE_CATEGORIES = "live_categories_json"
        private const val KEY_SERIES_CATEGORIES = "series_categories_json"
        private const val KEY_SERIES_LIST = "series_list_json"
        private const val KEY_VOD_CATEGORIES = "vod_categories_json"
        private const val KEY_VOD_STREAMS = "vod_streams_json"
        private const val KEY_LIVE_STREAMS = "live_streams_json"
        private const val KEY_LAST_LIVE_CATEGORY_ID = "last_live_category_id"
        private const val KEY_LAST_STREAM_ID = "last_stream_id"
        private const val KEY_RECENT_STREAM_IDS = "recent_stream_ids"
        private const val KEY_FAVORITE_STREAM_IDS = "favorite_stream_ids"
        private const val KEY_EPG_CACHE = "epg_cache_json"
        private const val KEY_APPINFO_JSON = "appinfo_json"
        private const val KEY_LICENSE_ACTIVATED = "license_activated"
        private const val KEY_LICENSE_MAC = "license_mac"
        private const val KEY_LICENSE_EXPIRATION = "license_expiration"
        private const val KEY_LICENSE_CHECKED_AT = "license_checked_at"
        private const val KEY_LICENSE_JSON = "license_json"
        private const val KEY_LICENSE_STATUS = "license_status"
        private const val KEY_LICENSE_TYPE = "license_type"
        private const val KEY_LICENSE_DAYS = "license_days"
        private const val KEY_LICENSE_TOKEN = "license_token"
        private const val KEY_PARENTAL_UNLOCKED = "parental_unlocked_session"
    }
}
