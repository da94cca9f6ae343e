/*
 * Fetches music video lists from the YouTube Data API v3 and returns them as Page objects for
 * category tabs, term searches and curated lists. Public fetch methods choose a query, sort order,
 * region and cache-key base, then pass them to one of three fetchers (searchMusic,
 * mostPopularMusic, fetchByVideoIds). Each fetcher checks the in-memory CACHE first, then a JSON
 * file in the app cache directory, and only then calls the API through httpGetJson. Search hits
 * get a second videos.list request to fill in durations. Fresh results go to both caches, and on
 * failure an expired memory entry is returned before any error message.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Videoclipes via YouTube Data API v3, com cache em memória e em disco. */
public final class YouTubeMusicService {

    /**
     * Root URL to which every request path (search, videos) is appended.
     */
    private static final String BASE = "https://www.googleapis.com/youtube/v3/";
    private static final String TAG = "XPlayYTMusic";
    /**
     * Time-to-live shared by memory and disk caches: 24 × 60 × 60 × 1000 = 86,400,000 ms, compared
     * with the entry time or the file's last-modified time.
     */
    private static final long CACHE_TTL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Soft limit on memory cache size, enforced by putCache after each insert; disk files have no
     * count limit.
     */
    private static final int CACHE_MAX_ENTRIES = 64;
    private static final int DEFAULT_MAX = 12;
    /**
     * Process-wide memory cache keyed by the strings each fetcher builds; a concurrent map so
     * fetches on different threads can share it.
     */
    private static final ConcurrentHashMap<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
    /**
     * Last resolved or saved API key; volatile so a key saved on one thread is seen by fetches on
     * others. An empty value counts as not cached.
     */
    private static volatile String cachedApiKey;
    /**
     * Video ids requested in a single videos.list call by fetchFeatured; the twelve entries stay
     * under the 40-id cap of fetchByVideoIds.
     */
    private static final String[] CURATED_FEATURED = { "J2Ra63wi5gE", "Xp-dKdSUuLk", "Ubc2WpUoIjE", "OPf0YbXqdm0",
            "4NRXx6U8ABQ", "JGwWNGJdvx8", "kJQP7kiw5Fk", "9bZkp7q19f0", "dxKDle4s8sQ", "60ItHLz5WEA", "7wtfhZwyrcc",
            "YQHsXMglC9A" };

    /**
     * Static-only holder; never instantiated.
     */
    private YouTubeMusicService() {
    }

    /**
     * Result of every fetch: the videos, an optional continuation token and an optional
     * user-facing error.
     */
    public static final class Page {
        public final List<YouTubeMusicVideo> items;
        public final String nextPageToken;
        public final String errorMessage;

        public Page(List<YouTubeMusicVideo> items, String nextPageToken, String errorMessage) {
            // A null list becomes an empty one, so callers can always call items.isEmpty() without
            // a null check.
            this.items = items != null ? items : new ArrayList<YouTubeMusicVideo>();
            // Null when there is no further page; fetchers turn an empty token from the API into
            // null.
            this.nextPageToken = nextPageToken;
            this.errorMessage = errorMessage;
        }

        /**
         * True when there is no error text; an ok page can still hold zero items.
         */
        public boolean ok() {
            return errorMessage == null || errorMessage.isEmpty();
        }
    }

    /**
     * Memory cache record pairing a page with the System.currentTimeMillis() time it was stored.
     */
    private static final class CacheEntry {
        final Page page;
        final long at;

        CacheEntry(Page page, long at) {
            this.page = page;
            this.at = at;
        }
    }

    /**
     * Drops memory entries only; files written by saveDisk remain and are still read by fromDisk
     * until they age past the TTL.
     */
    public static void clearMemoryCache() {
        CACHE.clear();
    }

    /**
     * Delegates entirely to PanelYouTubeApiClient; the context is unused and resolveApiKey is not
     * consulted.
     */
    public static boolean hasApiKey(Context context) {
        return PanelYouTubeApiClient.isAvailable();
    }

    /** Lista curada primeiro; se vazia, busca por videoclipes brasileiros mais vistos. */
    public static Page fetchFeatured(Context context) {
        // Curated ids come first and are cached under "curated_featured_v2|vlist|12".
        Page curated = fetchByVideoIds(context, CURATED_FEATURED, "curated_featured_v2");
        if (curated != null && !curated.items.isEmpty()) {
            return curated;
        }
        // Reached when the curated call produced no items, for example with no key, or a network
        // error and no stale copy. It uses the same search and cache base as fetchVideoclipes
        // paging, so a returned token continues this same search.
        Page searched = searchMusic(context, "videoclipe oficial brasil", "viewCount", null, 12,
                "featured_br_search", "BR");
        if (searched != null && !searched.items.isEmpty()) {
            return searched;
        }
        // When both results are empty, the curated page is returned, so its error (if any) reaches
        // the caller and the search's error is dropped.
        return curated == null ? new Page(new ArrayList<YouTubeMusicVideo>(), null, null) : curated;
    }

    public static Page fetchVideoclipes(Context context, String pageToken) {
        // Only a search result can carry a page token, so a continuation goes straight to the
        // search. A first page goes through fetchFeatured, whose curated result has no token and
        // so ends paging.
        if (!TextUtils.isEmpty(pageToken)) {
            return searchMusic(context, "videoclipe oficial brasil", "viewCount", pageToken, 12,
                    "featured_br_search", "BR");
        }
        return fetchFeatured(context);
    }

    public static Page fetchMaisAssistidos(Context context, String pageToken) {
        // Uses the chart endpoint rather than search; 12 items per page, region BR.
        return mostPopularMusic(context, "BR", pageToken, 12, "popular_br");
    }

    public static Page fetchLancamentos(Context context, String pageToken) {
        // Sorted by date so the newest uploads come first; 12 per page, region BR.
        return searchMusic(context, "videoclipe oficial", "date", pageToken, 12, "lancamentos_br_v2", "BR");
    }

    /** Aba Brasileira → sertanejo. */
    public static Page fetchBrasileira(Context context, String pageToken) {
        return fetchGenre(context, "sertanejo", pageToken);
    }

    /** Aba Internacional → pop. */
    public static Page fetchInternacional(Context context, String pageToken) {
        return fetchGenre(context, "pop", pageToken);
    }

    /** Busca do gênero; se vazia, cai na lista curada do gênero. */
    public static Page fetchGenre(Context context, String genre) {
        // Normalizes the genre so "  Rock " and "rock" select the same query and cache key.
        String g = genre == null ? "" : genre.trim().toLowerCase(Locale.US);
        String query = genreSearchQuery(g);
        // Unknown genres get an empty, error-free page and no request is made.
        if (query.isEmpty()) {
            return new Page(new ArrayList<YouTubeMusicVideo>(), null, null);
        }
        // The first page asks for 50 results, the highest count searchMusic allows; its cache key
        // is, for example, "genre_q_v4:pop|relevance||50|BR".
        Page searched = searchMusic(context, query, "relevance", null, 50,
                "genre_q_v4:" + g, "BR");
        if (searched != null && !searched.items.isEmpty()) {
            return searched;
        }
        // An empty search (no key, failure without a stale copy, or no hits) falls back to the
        // genre's hard-coded ids, which are empty for some genres.
        return fetchGenrePreview(context, g);
    }

    /** The genre's first page, or with a page token the next page of the same search. */
    private static Page fetchGenre(Context context, String genre, String pageToken) {
        // Without a token this is the public first-page path, curated fallback included.
        if (TextUtils.isEmpty(pageToken)) {
            return fetchGenre(context, genre);
        }
        // The genre is not normalized here, so continuation keys match the first page only when
        // callers pass the lowercase form, as fetchCategory and the two tab methods do.
        return searchMusic(context, genreSearchQuery(genre), "relevance", pageToken, 50,
                "genre_q_v4:" + genre, "BR");
    }

    /**
     * Lista curada do gênero via videos.list.
     */
    public static Page fetchGenrePreview(Context context, String genre) {
        // Same normalization as fetchGenre, so both build matching cache keys.
        String g = genre == null ? "" : genre.trim().toLowerCase(Locale.US);
        String[] ids = curatedIdsForGenre(g);
        // Genres with an empty id list return here without touching the cache or the network.
        if (ids.length == 0) {
            return new Page(new ArrayList<YouTubeMusicVideo>(), null, null);
        }
        // The cache key becomes, for example, "genre_ids_v2:rock|vlist|6".
        return fetchByVideoIds(context, ids, "genre_ids_v2:" + g);
    }

    /**
     * Maps a normalized genre to its search phrase; any other value, including "", yields "",
     * which callers treat as unknown.
     */
    private static String genreSearchQuery(String genre) {
        if ("sertanejo".equals(genre)) {
            return "sertanejo universitario videoclipe oficial";
        }
        if ("forro".equals(genre)) {
            return "forró piseiro videoclipe oficial";
        }
        if ("funk".equals(genre)) {
            return "funk brasileiro videoclipe oficial";
        }
        if ("pagode".equals(genre)) {
            return "pagode videoclipe oficial";
        }
        if ("gospel".equals(genre)) {
            return "gospel brasileiro louvor videoclipe oficial";
        }
        if ("rock".equals(genre)) {
            return "rock nacional videoclipe oficial";
        }
        if ("pop".equals(genre)) {
            return "pop brasileiro videoclipe oficial";
        }
        if ("eletronica".equals(genre)) {
            return "eletrônica brasil videoclipe oficial";
        }
        return "";
    }

    public static Page fetchByTerm(Context context, String term, String pageToken) {
        // Null or blank terms search for "music video"; other terms are trimmed.
        String q = term == null || term.trim().isEmpty() ? "music video" : term.trim();
        // The cache key is lowercased but the sent query keeps its case, so "Samba" and "samba"
        // share one cached result: whichever was fetched first.
        return searchMusic(context, q, "relevance", pageToken, 50,
                "term_v4:" + q.toLowerCase(Locale.US), "BR");
    }

    public static Page fetchCategory(Context context, String category, String pageToken) {
        // Favorites come from local storage, with no network call, token or error.
        if ("favorites".equals(category)) {
            List<YouTubeMusicVideo> fav = PlayMusicFavoritesStore.list(context);
            return new Page(fav, null, null);
        }
        if ("clips".equals(category) || "videoclipes".equals(category)) {
            return fetchVideoclipes(context, pageToken);
        }
        if ("releases".equals(category) || "lancamentos".equals(category)) {
            return fetchLancamentos(context, pageToken);
        }
        if ("popular".equals(category)) {
            return fetchMaisAssistidos(context, pageToken);
        }
        // Genre categories keep paging through the private fetchGenre overload.
        if ("sertanejo".equals(category) || "forro".equals(category) || "funk".equals(category)
                || "pagode".equals(category) || "gospel".equals(category)
                || "rock".equals(category) || "pop".equals(category) || "eletronica".equals(category)) {
            return fetchGenre(context, category, pageToken);
        }
        if ("br".equals(category)) {
            return fetchBrasileira(context, pageToken);
        }
        if ("intl".equals(category)) {
            return fetchInternacional(context, pageToken);
        }
        // Null or unrecognized categories behave like the clips tab.
        return fetchVideoclipes(context, pageToken);
    }

    /**
     * Mensagem amigável para a UI (evita JSON, métricas e erros técnicos).
     */
    public static String friendlyError(String raw) {
        // Null or blank input means no error, matching Page.ok().
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        // Checks run in order and the first match wins, so quota words outrank key words: "Quota
        // exceeded for api key" gets the temporarily-unavailable message. Any text containing
        // "cache" also lands in this first group.
        String lower = raw.toLowerCase(Locale.US);
        if (lower.contains("quota") || lower.contains("daily limit") || lower.contains("rate limit")
                || lower.contains("exceeded") || lower.contains("project_number")
                || lower.contains("googleapis") || lower.contains("search queries")
                || lower.contains("consumer") || lower.contains("youtube.googleapis")
                || lower.contains("cache")) {
            return "Conteudo temporariamente indisponivel. Tente novamente mais tarde.";
        }
        // The service's own missing-key text, "Configure YOUTUBE_API_KEY em ...", lowercases to
        // contain "youtube_api_key" and is handled here.
        if (lower.contains("api key") || lower.contains("apikey") || lower.contains("keyinvalid")
                || lower.contains("youtube_api_key") || lower.contains("configure youtube")) {
            return "Chave da API YouTube invalida ou ausente.";
        }
        // The service's own "Falha de rede na API do YouTube" matches "falha de rede" here.
        if (lower.contains("network") || lower.contains("falha de rede")
                || lower.contains("unable to resolve") || lower.contains("timeout")
                || lower.contains("failed to connect")) {
            return "Sem conexao com o YouTube. Verifique a internet.";
        }
        // Catch-all for technical-looking text: anything over 90 characters, or containing braces
        // or error words. "Erro ao carregar videoclipes" lands here through "erro".
        if (lower.contains("erro") || lower.contains("error") || lower.contains("exception")
                || lower.contains("http") || lower.contains("status") || raw.length() > 90
                || lower.contains("{") || lower.contains("metric")) {
            return "Nao foi possivel carregar os videoclipes agora. Tente novamente em instantes.";
        }
        // Short, plain messages pass through trimmed.
        return raw.trim();
    }

    /**
     * Narrower than the first friendlyError group: only "quota", "daily limit" or "exceeded",
     * matched case-insensitively. Null returns false.
     */
    public static boolean isQuotaError(String raw) {
        if (raw == null) {
            return false;
        }
        String lower = raw.toLowerCase(Locale.US);
        return lower.contains("quota") || lower.contains("daily limit")
                || lower.contains("exceeded");
    }

    /** videos.list em lote (até 40 ids por chamada). */
    public static Page fetchByVideoIds(Context context, String[] ids, String cacheKey) {
        // Null or empty ids give an empty, error-free page with no request.
        if (ids == null || ids.length == 0) {
            return new Page(new ArrayList<YouTubeMusicVideo>(), null, null);
        }
        String base = cacheKey != null ? cacheKey : "ids";
        // The key holds the caller's base and the id count but not the ids themselves, for example
        // "curated_featured_v2|vlist|12". Two different id arrays of the same length under one
        // base therefore share an entry.
        String key = base + "|vlist|" + ids.length;
        Page cached = fromCache(key);
        // Empty cached pages are ignored so an earlier empty result does not block a retry;
        // fromDisk never returns an empty page.
        if (cached != null && !cached.items.isEmpty()) {
            return cached;
        }
        Page disk = fromDisk(context, key);
        if (disk != null && !disk.items.isEmpty()) {
            putCache(key, disk);
            return disk;
        }
        // Checked after both caches, so cached content is still served when no key is found.
        String apiKey = resolveApiKey(context);
        if (TextUtils.isEmpty(apiKey)) {
            return new Page(new ArrayList<YouTubeMusicVideo>(), null,
                    "Configure YOUTUBE_API_KEY em local.properties ou youtube.properties");
        }
        try {
            StringBuilder idList = new StringBuilder();
            int n = 0;
            // Takes at most 40 usable ids; null or blank entries are skipped and not counted. For
            // example, {"a", null, " b "} gives "a,b" with n = 2.
            for (int i = 0; i < ids.length && n < 40; i++) {
                String id = ids[i] == null ? "" : ids[i].trim();
                if (id.isEmpty()) {
                    continue;
                }
                if (n > 0) {
                    idList.append(',');
                }
                idList.append(id);
                n++;
            }
            // If every id was blank, return empty without calling the API.
            if (n == 0) {
                return new Page(new ArrayList<YouTubeMusicVideo>(), null, null);
            }
            // maxResults=40 matches the id cap above; the comma-joined ids are URL-encoded as one
            // parameter value.
            StringBuilder url = new StringBuilder(BASE)
                    .append("videos?part=snippet,contentDetails&id=")
                    .append(URLEncoder.encode(idList.toString(), "UTF-8"))
                    .append("&maxResults=40")
                    .append("&key=").append(URLEncoder.encode(apiKey, "UTF-8"));
            // Null here covers connection failure, a missing body or unparsable JSON.
            JSONObject json = httpGetJson(url.toString());
            if (json == null) {
                // An expired or empty memory entry is preferred over an error; only memory is
                // checked here, not disk.
                Page stale = staleFromCache(key);
                if (stale != null) {
                    return stale;
                }
                return new Page(new ArrayList<YouTubeMusicVideo>(), null,
                        "Falha de rede na API do YouTube");
            }
            // Non-2xx responses still yield JSON through the error stream, so API errors arrive as
            // an "error" object whose message goes through friendlyError.
            if (json.has("error")) {
                String msg = json.optJSONObject("error") != null
                        ? json.optJSONObject("error").optString("message", "Erro na API YouTube")
                        : "Erro na API YouTube";
                Page stale = staleFromCache(key);
                if (stale != null) {
                    return stale;
                }
                return new Page(new ArrayList<YouTubeMusicVideo>(), null, friendlyError(msg));
            }
            // Success is cached in memory even with zero items; saveDisk skips empty pages.
            List<YouTubeMusicVideo> items = parseVideoList(json);
            Page page = new Page(items, null, null);
            putCache(key, page);
            saveDisk(context, key, page);
            return page;
        } catch (Throwable t) {
            Log.w(TAG, "fetchByVideoIds: " + t.getMessage());
            Page stale = staleFromCache(key);
            if (stale != null) {
                return stale;
            }
            return new Page(new ArrayList<YouTubeMusicVideo>(), null, "Erro ao carregar videoclipes");
        }
    }

    /**
     * Hard-coded ids for fetchGenrePreview; several genres map to empty arrays, and so do unknown
     * genres.
     */
    private static String[] curatedIdsForGenre(String genre) {
        if ("sertanejo".equals(genre)) {
            return new String[] { "Ubc2WpUoIjE", "J2Ra63wi5gE", "Xp-dKdSUuLk" };
        }
        if ("forro".equals(genre)) {
            return new String[] { };
        }
        if ("funk".equals(genre)) {
            return new String[] { };
        }
        if ("pagode".equals(genre)) {
            return new String[] { };
        }
        if ("gospel".equals(genre)) {
            return new String[] { };
        }
        if ("rock".equals(genre)) {
            return new String[] { "fJ9rUzIMcZQ", "hTWKbfoikeg", "1w7OgIMMRc4",
                    "eVTXPUF4MT4", "7wtfhZwyrcc", "ktvTqknDobw" };
        }
        if ("pop".equals(genre)) {
            return new String[] { "OPf0YbXqdm0", "JGwWNGJdvx8", "nfWlot6h_JM",
                    "YQHsXMglC9A", "4NRXx6U8ABQ", "2Vv-BfVoq4g" };
        }
        if ("eletronica".equals(genre)) {
            return new String[] { "60ItHLz5WEA", "dxKDle4s8sQ", "7wtfhZwyrcc", "YqeW9_5kURI" };
        }
        return new String[] { };
    }

    /**
     * Region-less variant: the key ends in "|" and no regionCode parameter is sent.
     */
    private static Page searchMusic(Context context, String query, String order, String pageToken,
            int maxResults, String cacheKeyBase) {
        return searchMusic(context, query, order, pageToken, maxResults, cacheKeyBase, null);
    }

    private static Page searchMusic(Context context, String query, String order, String pageToken,
            int maxResults, String cacheKeyBase, String regionCode) {
        // Key fields in order are base, order, token, count and region; the first page of releases
        // is "lancamentos_br_v2|date||12|BR". Each page token gets its own entry.
        String key = cacheKeyBase + "|" + order + "|" + safe(pageToken) + "|" + maxResults + "|"
                + safe(regionCode);
        Page cached = fromCache(key);
        // Same rule as fetchByVideoIds: empty cached pages do not count as hits.
        if (cached != null && !cached.items.isEmpty()) {
            return cached;
        }
        Page disk = fromDisk(context, key);
        if (disk != null && !disk.items.isEmpty()) {
            putCache(key, disk);
            return disk;
        }
        String apiKey = resolveApiKey(context);
        if (TextUtils.isEmpty(apiKey)) {
            return new Page(new ArrayList<YouTubeMusicVideo>(), null,
                    "Configure YOUTUBE_API_KEY em local.properties ou youtube.properties");
        }
        try {
            // The count is clamped to 1..50, so 0 becomes 1 and 100 becomes 50. A null order is
            // sent as relevance.
            StringBuilder url = new StringBuilder(BASE)
                    .append("search?part=snippet")
                    .append("&type=video")
                    .append("&videoCategoryId=10")
                    .append("&maxResults=").append(Math.max(1, Math.min(maxResults, 50)))
                    .append("&q=").append(URLEncoder.encode(query, "UTF-8"))
                    .append("&order=").append(URLEncoder.encode(order != null ? order : "relevance", "UTF-8"))
                    .append("&relevanceLanguage=pt")
                    .append("&safeSearch=none")
                    .append("&key=").append(URLEncoder.encode(apiKey, "UTF-8"));
            // Region and page token are added only when non-empty.
            if (!TextUtils.isEmpty(regionCode)) {
                url.append("&regionCode=").append(URLEncoder.encode(regionCode, "UTF-8"));
            }
            if (!TextUtils.isEmpty(pageToken)) {
                url.append("&pageToken=").append(URLEncoder.encode(pageToken, "UTF-8"));
            }
            JSONObject json = httpGetJson(url.toString());
            if (json == null) {
                Page stale = staleFromCache(key);
                if (stale != null) {
                    return stale;
                }
                return new Page(new ArrayList<YouTubeMusicVideo>(), null,
                        "Falha de rede na API do YouTube");
            }
            if (json.has("error")) {
                String msg = json.optJSONObject("error") != null
                        ? json.optJSONObject("error").optString("message", "Erro na API YouTube")
                        : "Erro na API YouTube";
                Page stale = staleFromCache(key);
                if (stale != null) {
                    return stale;
                }
                return new Page(new ArrayList<YouTubeMusicVideo>(), null, friendlyError(msg));
            }
            // search.list nests the id as an object holding videoId, and items without one are
            // skipped. ids keeps the search order; a repeated videoId appears twice in ids but
            // keeps only its last snippet.
            List<String> ids = new ArrayList<>();
            Map<String, JSONObject> searchSnippets = new LinkedHashMap<>();
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    JSONObject id = item.optJSONObject("id");
                    String videoId = id != null ? id.optString("videoId", "") : "";
                    if (videoId.isEmpty()) {
                        continue;
                    }
                    ids.add(videoId);
                    searchSnippets.put(videoId, item.optJSONObject("snippet"));
                }
            }
            // Search snippets carry no duration, so a follow-up videos.list fills it in; the
            // already-resolved key is passed along.
            List<YouTubeMusicVideo> enriched = enrichWithDetails(context, apiKey, ids, searchSnippets);
            // An empty token becomes null so callers see a single "no more pages" value.
            String next = json.optString("nextPageToken", null);
            if (next != null && next.isEmpty()) {
                next = null;
            }
            // Cached in memory even when empty; written to disk only when non-empty.
            Page page = new Page(enriched, next, null);
            putCache(key, page);
            saveDisk(context, key, page);
            return page;
        } catch (Throwable t) {
            Log.w(TAG, "searchMusic: " + t.getMessage());
            Page stale = staleFromCache(key);
            if (stale != null) {
                return stale;
            }
            return new Page(new ArrayList<YouTubeMusicVideo>(), null, "Erro ao buscar videoclipes");
        }
    }

    /**
     * Uses the chart endpoint to list the most viewed videos in a region.
     */
    private static Page mostPopularMusic(Context context, String regionCode, String pageToken,
            int maxResults, String cacheKeyBase) {
        // The key order differs from searchMusic: base, region, token, count, for example
        // "popular_br|BR||12".
        String key = cacheKeyBase + "|" + safe(regionCode) + "|" + safe(pageToken) + "|" + maxResults;
        Page cached = fromCache(key);
        // Unlike the other fetchers, an empty in-memory page counts as a hit here until the TTL
        // expires.
        if (cached != null) {
            return cached;
        }
        Page disk = fromDisk(context, key);
        if (disk != null) {
            putCache(key, disk);
            return disk;
        }
        String apiKey = resolveApiKey(context);
        if (TextUtils.isEmpty(apiKey)) {
            return new Page(new ArrayList<YouTubeMusicVideo>(), null,
                    "Configure YOUTUBE_API_KEY em local.properties ou youtube.properties");
        }
        try {
            // The count is clamped to 1..25, and the region defaults to "BR" when null.
            StringBuilder url = new StringBuilder(BASE)
                    .append("videos?part=snippet,contentDetails")
                    .append("&chart=mostPopular")
                    .append("&videoCategoryId=10")
                    .append("&regionCode=").append(URLEncoder.encode(
                    regionCode != null ? regionCode : "BR", "UTF-8"))
                    .append("&maxResults=").append(Math.max(1, Math.min(maxResults, 25)))
                    .append("&key=").append(URLEncoder.encode(apiKey, "UTF-8"));
            if (!TextUtils.isEmpty(pageToken)) {
                url.append("&pageToken=").append(URLEncoder.encode(pageToken, "UTF-8"));
            }
            JSONObject json = httpGetJson(url.toString());
            if (json == null) {
                Page stale = staleFromCache(key);
                if (stale != null) {
                    return stale;
                }
                return new Page(new ArrayList<YouTubeMusicVideo>(), null,
                        "Falha de rede na API do YouTube");
            }
            if (json.has("error")) {
                String msg = json.optJSONObject("error") != null
                        ? json.optJSONObject("error").optString("message", "Erro na API YouTube")
                        : "Erro na API YouTube";
                Page stale = staleFromCache(key);
                if (stale != null) {
                    return stale;
                }
                return new Page(new ArrayList<YouTubeMusicVideo>(), null, friendlyError(msg));
            }
            // This videos.list request already includes contentDetails, so no enrichment step is
            // needed.
            List<YouTubeMusicVideo> items = parseVideoList(json);
            String next = json.optString("nextPageToken", null);
            if (next != null && next.isEmpty()) {
                next = null;
            }
            Page page = new Page(items, next, null);
            putCache(key, page);
            saveDisk(context, key, page);
            return page;
        } catch (Throwable t) {
            Log.w(TAG, "mostPopular: " + t.getMessage());
            Page stale = staleFromCache(key);
            if (stale != null) {
                return stale;
            }
            return new Page(new ArrayList<YouTubeMusicVideo>(), null, "Erro ao carregar mais assistidos");
        }
    }

    /**
     * Returns one video per search id, in search order: the detailed version if videos.list
     * returned it, otherwise one built from the search snippet with no duration. Ids with neither
     * are dropped.
     */
    private static List<YouTubeMusicVideo> enrichWithDetails(Context context, String apiKey,
            List<String> ids, Map<String, JSONObject> searchSnippets) {
        List<YouTubeMusicVideo> out = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        try {
            StringBuilder idList = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    idList.append(',');
                }
                idList.append(ids.get(i));
            }
            // The ids come from a single search page and go in one request with no maxResults
            // parameter.
            StringBuilder url = new StringBuilder(BASE)
                    .append("videos?part=snippet,contentDetails")
                    .append("&id=").append(URLEncoder.encode(idList.toString(), "UTF-8"))
                    .append("&key=").append(URLEncoder.encode(apiKey, "UTF-8"));
            JSONObject json = httpGetJson(url.toString());
            Map<String, YouTubeMusicVideo> byId = new LinkedHashMap<>();
            // A failed or error response leaves byId empty, so every id falls back to its snippet.
            if (json != null && !json.has("error")) {
                List<YouTubeMusicVideo> videos = parseVideoList(json);
                for (YouTubeMusicVideo v : videos) {
                    // Duplicate ids collapse to one map entry, but the loop below still emits a
                    // video for each occurrence in ids.
                    byId.put(v.videoId, v);
                }
            }
            for (String id : ids) {
                YouTubeMusicVideo v = byId.get(id);
                if (v != null) {
                    out.add(v);
                    continue;
                }
                JSONObject sn = searchSnippets != null ? searchSnippets.get(id) : null;
                if (sn != null) {
                    // Snippet-only videos get an empty duration and duration label.
                    out.add(fromSnippet(id, sn, null));
                }
            }
        } catch (Throwable t) {
            // If the request throws, every id is rebuilt from its search snippet instead.
            Log.w(TAG, "enrich: " + t.getMessage());
            if (searchSnippets != null) {
                for (String id : ids) {
                    JSONObject sn = searchSnippets.get(id);
                    if (sn != null) {
                        out.add(fromSnippet(id, sn, null));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Parses videos.list responses, where "id" is a plain string, unlike search.list; items
     * without an id are skipped.
     */
    private static List<YouTubeMusicVideo> parseVideoList(JSONObject json) {
        List<YouTubeMusicVideo> out = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        if (items == null) {
            return out;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = item.optString("id", "");
            if (id.isEmpty()) {
                continue;
            }
            JSONObject snippet = item.optJSONObject("snippet");
            JSONObject content = item.optJSONObject("contentDetails");
            // Missing contentDetails give an empty ISO duration and therefore an empty label.
            String iso = content != null ? content.optString("duration", "") : "";
            out.add(fromSnippet(id, snippet, iso));
        }
        return out;
    }

    /**
     * A null snippet still yields a video with its id and empty text fields.
     */
    private static YouTubeMusicVideo fromSnippet(String videoId, JSONObject snippet, String isoDuration) {
        String title = snippet != null ? snippet.optString("title", "") : "";
        String channel = snippet != null ? snippet.optString("channelTitle", "") : "";
        String publishedAt = snippet != null ? snippet.optString("publishedAt", "") : "";
        String description = snippet != null ? snippet.optString("description", "") : "";
        String thumb = "";
        if (snippet != null) {
            JSONObject thumbs = snippet.optJSONObject("thumbnails");
            // Thumbnail preference is high, then medium, standard and default; the first with a
            // non-empty url wins.
            thumb = pickThumb(thumbs, "high", "medium", "standard", "default");
        }
        // A null duration (the snippet-only path) is stored as "", so formatDuration returns "".
        if (isoDuration == null) {
            isoDuration = "";
        }
        return new YouTubeMusicVideo(videoId, title, channel, thumb, isoDuration,
                formatDuration(isoDuration), publishedAt, description);
    }

    /**
     * Returns "" when none of the listed sizes has a url.
     */
    private static String pickThumb(JSONObject thumbs, String... order) {
        if (thumbs == null) {
            return "";
        }
        for (String key : order) {
            JSONObject t = thumbs.optJSONObject(key);
            if (t != null) {
                String url = t.optString("url", "");
                if (!url.isEmpty()) {
                    return url;
                }
            }
        }
        return "";
    }

    /**
     * Converts ISO 8601 durations: "PT1H2M3S" gives "1:02:03" and "PT4M5S" gives "4:05"; hours
     * appear only when non-zero.
     */
    public static String formatDuration(String iso) {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        try {
            String rest = iso;
            // Strips "PT", then reads hours, minutes and seconds in that order, each number being
            // the text before its letter.
            if (rest.startsWith("PT")) {
                rest = rest.substring(2);
            }
            int hours = 0;
            int minutes = 0;
            int seconds = 0;
            int h = rest.indexOf('H');
            if (h >= 0) {
                hours = Integer.parseInt(rest.substring(0, h));
                rest = rest.substring(h + 1);
            }
            int m = rest.indexOf('M');
            if (m >= 0) {
                minutes = Integer.parseInt(rest.substring(0, m));
                rest = rest.substring(m + 1);
            }
            int sIdx = rest.indexOf('S');
            if (sIdx >= 0) {
                seconds = Integer.parseInt(rest.substring(0, sIdx));
            }
            // "PT45S" gives "0:45"; a string with no H, M or S, such as "P0D", gives "0:00".
            if (hours > 0) {
                return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
            }
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the parsed JSON body or null; callers treat null as a network failure.
     */
    private static JSONObject httpGetJson(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Allows 12 s to connect and 15 s per read; timeouts surface as exceptions caught
            // below.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // For non-2xx codes the error stream is read, so the API's JSON error body reaches
            // callers as an object containing "error".
            InputStream stream = code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            // A missing error body gives null, the same as a network failure.
            if (stream == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which JSON parsing tolerates because line
            // breaks only matter inside strings, where they must already be escaped.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return new JSONObject(sb.toString());
        } catch (Throwable e) {
            Log.w(TAG, "httpGet: " + e.getMessage());
            return null;
        } finally {
            // Disconnect runs on every path, including the early null return.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Chave da API: BuildConfig, meta-data do manifesto, preferências ou asset, nessa ordem.
     */
    static String resolveApiKey(Context context) {
        // Only a non-empty key short-circuits; an empty result is stored too, but then every call
        // retries all sources.
        if (!TextUtils.isEmpty(cachedApiKey)) {
            return cachedApiKey;
        }
        String key = "";
        try {
            // Read by reflection, so a missing class or field is simply skipped.
            Class<?> bc = Class.forName("com.zendavex.br.BuildConfig");
            Object val = bc.getField("YOUTUBE_API_KEY").get(null);
            if (val instanceof String) {
                key = ((String) val).trim();
            }
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(key) && context != null) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                android.content.pm.PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    // The meta-data value may be of any type; String.valueOf converts it.
                    Object meta = info.metaData.get("com.zendavex.br.YOUTUBE_API_KEY");
                    if (meta != null) {
                        key = String.valueOf(meta).trim();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (TextUtils.isEmpty(key) && context != null) {
            try {
                // The same preferences file and entry that saveApiKey writes.
                key = context.getApplicationContext()
                        .getSharedPreferences("xplay_youtube", Context.MODE_PRIVATE)
                        .getString("api_key", "")
                        .trim();
            } catch (Throwable ignored) {
            }
        }
        if (TextUtils.isEmpty(key) && context != null) {
            try {
                // Uses only the first line that is non-blank and does not start with "#".
                InputStream in = context.getAssets().open("youtube_api_key.txt");
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        sb.append(line);
                        break;
                    }
                }
                br.close();
                key = sb.toString().trim();
            } catch (Throwable ignored) {
            }
        }
        // Cached even when empty; see the check at the top.
        cachedApiKey = key;
        return key;
    }

    /**
     * Persists the key and makes it the cached key, so later resolveApiKey calls return it ahead
     * of BuildConfig or manifest values. A null context changes nothing.
     */
    public static void saveApiKey(Context context, String apiKey) {
        if (context == null) {
            return;
        }
        // Null becomes "", which clears the stored key; resolveApiKey then searches all sources
        // again.
        String k = apiKey == null ? "" : apiKey.trim();
        try {
            context.getApplicationContext()
                    .getSharedPreferences("xplay_youtube", Context.MODE_PRIVATE)
                    .edit()
                    .putString("api_key", k)
                    .apply();
        } catch (Throwable ignored) {
        }
        cachedApiKey = k;
        // Clears memory only; disk files fetched with the old key stay valid until the TTL.
        clearMemoryCache();
    }

    /**
     * An entry is fresh while its age is at most CACHE_TTL_MS; older entries stay in the map for
     * staleFromCache.
     */
    private static Page fromCache(String key) {
        CacheEntry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - entry.at > CACHE_TTL_MS) {
            return null;
        }
        return entry.page;
    }

    /**
     * Ignores age; used only as a fallback when a fresh fetch fails.
     */
    private static Page staleFromCache(String key) {
        CacheEntry entry = CACHE.get(key);
        return entry != null ? entry.page : null;
    }

    private static void putCache(String key, Page page) {
        CACHE.put(key, new CacheEntry(page, System.currentTimeMillis()));
        // Removes the surplus in the map's iteration order, which for ConcurrentHashMap follows
        // hashing rather than insertion time; with 65 entries, one is removed.
        if (CACHE.size() > CACHE_MAX_ENTRIES) {
            Iterator<Map.Entry<String, CacheEntry>> it = CACHE.entrySet().iterator();
            int over = CACHE.size() - CACHE_MAX_ENTRIES;
            while (it.hasNext() && over > 0) {
                it.next();
                it.remove();
                over--;
            }
        }
    }

    /**
     * Reads the file saveDisk wrote for this key; age is measured from the file's last-modified
     * time.
     */
    private static Page fromDisk(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            File f = diskFile(context, key);
            if (f == null || !f.exists()) {
                return null;
            }
            if (System.currentTimeMillis() - f.lastModified() > CACHE_TTL_MS) {
                return null;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(f), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            // The short field names mirror saveDisk. Tokens and errors are not stored, so a disk
            // hit never carries a nextPageToken.
            JSONArray arr = new JSONArray(sb.toString());
            List<YouTubeMusicVideo> items = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                String id = o.optString("id", "");
                if (id.isEmpty()) {
                    continue;
                }
                items.add(new YouTubeMusicVideo(
                        id,
                        o.optString("title", ""),
                        o.optString("channel", ""),
                        o.optString("thumb", ""),
                        o.optString("iso", ""),
                        o.optString("dur", ""),
                        o.optString("pub", ""),
                        o.optString("desc", "")));
            }
            // Empty or fully unusable files count as misses.
            if (items.isEmpty()) {
                return null;
            }
            return new Page(items, null, null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null inputs or empty pages write nothing, so an empty result never replaces a good file.
     */
    private static void saveDisk(Context context, String key, Page page) {
        if (context == null || key == null || page == null || page.items == null || page.items.isEmpty()) {
            return;
        }
        try {
            File f = diskFile(context, key);
            if (f == null) {
                return;
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < page.items.size(); i++) {
                YouTubeMusicVideo v = page.items.get(i);
                if (v == null || v.videoId == null || v.videoId.isEmpty()) {
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("id", v.videoId);
                o.put("title", v.title != null ? v.title : "");
                o.put("channel", v.channelTitle != null ? v.channelTitle : "");
                o.put("thumb", v.thumbnailUrl != null ? v.thumbnailUrl : "");
                o.put("iso", v.durationIso != null ? v.durationIso : "");
                o.put("dur", v.durationLabel != null ? v.durationLabel : "");
                o.put("pub", v.publishedAt != null ? v.publishedAt : "");
                o.put("desc", v.description != null ? v.description : "");
                arr.put(o);
            }
            // Overwrites the whole file; a failure here leaves the memory cache unaffected.
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
        } catch (Throwable ignored) {
            // disco indisponível — memória continua
        }
    }

    /**
     * The file name comes from the key's String.hashCode in hex: hash 255 gives "cff.json" and -1
     * gives "cffffffff.json". Keys with equal hashes share one file.
     */
    private static File diskFile(Context context, String key) {
        try {
            File dir = new File(context.getCacheDir(), "ytmusic_cache");
            if (!dir.exists()) {
                // The directory is created on demand under the app cache directory.
                dir.mkdirs();
            }
            String safeName = "c" + Integer.toHexString(key.hashCode());
            return new File(dir, safeName + ".json");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null becomes "" so key fields keep fixed positions; a null token gives "||".
     */
    private static String safe(String s) {
        return s != null ? s : "";
    }
}
