/*
 * Fetches music video clips from a configured panel server over HTTP GET with the X-App-Key header
 * and turns the JSON reply into a YouTubeMusicService.Page. Every public fetch variant funnels
 * into the five-argument fetch. That method clamps the count, checks a static 90-second cache for
 * first pages, then tries candidate endpoint paths in order until one yields clips. Each response
 * passes through parse and fromJson, which accept several alternative key names, and then through
 * a client-side text filter. The panel base and key are resolved again on every call, and the
 * cache is a static map shared by all callers.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zendavex.br.inject.YouTubeMusicService.Page;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Videoclipes do painel ({@code clips/} ou {@code videoclips/}), autenticados pelo header X-App-Key.
 * Resultados sem pageToken ficam em cache por pouco tempo.
 */
public final class PanelYouTubeApiClient {

    private static final String TAG = "XPlayPanelClips";

    /**
     * Clamps the performance-mode fetch count to 8..50, so a setting of 100 gives 50 and 3 gives
     * 8; any failure reading the setting falls back to 25.
     */
    private static int defaultCount() {
        try {
            return Math.max(8, Math.min(50, UiPerfMode.musicFetchCount()));
        } catch (Throwable ignored) {
            return 25;
        }
    }

    /**
     * Cached first pages are served for 90 seconds; after that the next call goes back to the
     * network.
     */
    private static final long CACHE_TTL_MS = 90_000L;

    /**
     * Keyed by the lowercased query/genre/token/limit string built in fetch; a ConcurrentHashMap
     * lets concurrent fetches read and write it without extra locking.
     */
    private static final ConcurrentHashMap<String, CacheEntry> CACHE =
            new ConcurrentHashMap<>();

    private static final class CacheEntry {
        final YouTubeMusicService.Page page;
        final long at;

        CacheEntry(YouTubeMusicService.Page page, long at) {
            this.page = page;
            this.at = at;
        }
    }

    private PanelYouTubeApiClient() {
    }

    /**
     * True only when both a panel base URL and an app key resolve to non-blank values, the same
     * test fetch makes before touching the network.
     */
    public static boolean isAvailable() {
        return !TextUtils.isEmpty(resolvePanelBase())
                && !TextUtils.isEmpty(resolveAppKey());
    }

    public static YouTubeMusicService.Page fetchCatalog(Context context) {
        return fetch(context, null, null, null, defaultCount());
    }

    public static YouTubeMusicService.Page fetch(Context context, String title) {
        return fetch(context, title, null, null, defaultCount());
    }

    public static YouTubeMusicService.Page fetchGenre(Context context, String category, String pageToken) {
        return fetch(context, null, category, pageToken, defaultCount());
    }

    public static YouTubeMusicService.Page fetchSearch(Context context, String query, String pageToken) {
        return fetch(context, query, null, pageToken, defaultCount());
    }

    /**
     * Never returns null: failures come back as a Page with an empty item list and an
     * errorMessage, so callers check items before errorMessage.
     */
    public static YouTubeMusicService.Page fetch(Context context, String title, String category,
                                                 String pageToken, int count) {
        try {
            // Initialises performance mode first so that defaultCount below reads the configured
            // value rather than an uninitialised one.
            UiPerfMode.init(context);
        } catch (Throwable ignored) {
        }
        String q = title == null ? "" : title.trim();
        String cat = category == null ? "" : category.trim().toLowerCase(Locale.US);
        String token = pageToken == null ? "" : pageToken.trim();
        // Two-step clamp: with count 100 and a performance count of 30, this gives min(100, 50) =
        // 50 and the next step gives min(50, 30) = 30; a count of 0 or below uses the default
        // directly.
        int limit = count > 0 ? Math.min(count, 50) : defaultCount();
        try {
            limit = Math.min(limit, defaultCount());
        } catch (Throwable ignored) {
        }
        // The whole key is lowercased, so queries that differ only in letter case share one cache
        // entry.
        String cacheKey = ("panel_clips|q=" + q + "|g=" + cat + "|t=" + token + "|n=" + limit)
                .toLowerCase(Locale.US);
        // Only requests without a page token use the cache, and a hit counts only if it is younger
        // than the TTL and holds at least one item.
        if (token.isEmpty()) {
            CacheEntry hit = CACHE.get(cacheKey);
            if (hit != null && System.currentTimeMillis() - hit.at < CACHE_TTL_MS
                    && hit.page != null && hit.page.items != null && !hit.page.items.isEmpty()) {
                return hit.page;
            }
        }

        String panelBase = resolvePanelBase();
        String appKey = resolveAppKey();
        // Checked after the cache lookup, so a cached page can still be returned while the
        // configuration is missing.
        if (TextUtils.isEmpty(panelBase) || TextUtils.isEmpty(appKey)) {
            return empty("Painel indisponivel (X-App-Key).");
        }

        String lastError = null;
        Page lastPage = null;
        String[] paths = pathsFor(panelBase);
        // Tries each candidate path in order and returns the first page that still has clips after
        // filtering. A network failure only updates lastError, while a parsed but empty or error
        // page replaces lastPage, so the last parsed page wins over later network errors.
        for (int i = 0; i < paths.length; i++) {
            String path = appendQuery(paths[i], q, cat, token, limit);
            String json = fetchGet(panelBase, path, appKey);
            if (json == null || json.trim().isEmpty()) {
                lastError = "Falha de rede no painel de clips";
                continue;
            }
            Page page = parse(json);
            if (page != null && page.items != null && !page.items.isEmpty()) {
                // Narrows the server's results to items whose title or channel contains the query,
                // in case the server ignored the q/search parameters; if this removes everything,
                // the loop moves on to the next path.
                page = filterClientSide(page, q);
            }
            if (page != null && page.items != null && !page.items.isEmpty()) {
                if (token.isEmpty()) {
                    CACHE.put(cacheKey, new CacheEntry(page, System.currentTimeMillis()));
                }
                Log.i(TAG, "ok path=" + path + " clips=" + page.items.size());
                return page;
            }
            if (page != null && page.errorMessage != null && !page.errorMessage.isEmpty()) {
                lastError = page.errorMessage;
                lastPage = page;
            } else if (page != null) {
                lastError = "Nenhum videoclipe no painel";
                lastPage = page;
            }
        }

        // Returning the parsed page keeps the panel's own error message, such as the unauthorized
        // text, instead of the generic network one.
        if (lastPage != null) return lastPage;
        return empty(lastError != null ? lastError : "Nenhum videoclipe no painel");
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Matching is a case-insensitive substring test on "title channel", so "Rock" matches a
     * channel named "Classic rock". Null items are dropped, and an empty query returns the same
     * page object unchanged.
     */
    private static Page filterClientSide(Page page, String query) {
        if (page == null || page.items == null || TextUtils.isEmpty(query)) {
            return page;
        }
        String needle = query.trim().toLowerCase(Locale.US);
        if (needle.isEmpty()) return page;
        List<YouTubeMusicVideo> out = new ArrayList<>();
        for (int i = 0; i < page.items.size(); i++) {
            YouTubeMusicVideo v = page.items.get(i);
            if (v == null) continue;
            String blob = ((v.title != null ? v.title : "") + " "
                    + (v.channelTitle != null ? v.channelTitle : ""))
                    .toLowerCase(Locale.US);
            if (blob.contains(needle)) out.add(v);
        }
        return new Page(out, page.nextPageToken, page.errorMessage);
    }

    /**
     * Sends each value under two parameter names (q and search, genre and category) so that either
     * server spelling is satisfied. For example, "api/clips/" with count 25 and title "rock" gives
     * "api/clips/?count=25&q=rock&search=rock". If encoding throws, the parameters appended so far
     * are kept.
     */
    private static String appendQuery(String path, String title, String category,
                                      String pageToken, int count) {
        StringBuilder sb = new StringBuilder(path == null ? "" : path);
        int q = sb.indexOf("?");
        boolean hasQuery = q >= 0;
        try {
            sb.append(hasQuery ? '&' : '?').append("count=").append(count);
            if (!TextUtils.isEmpty(title)) {
                sb.append("&q=").append(java.net.URLEncoder.encode(title, "UTF-8"));
                sb.append("&search=").append(java.net.URLEncoder.encode(title, "UTF-8"));
            }
            if (!TextUtils.isEmpty(category)) {
                sb.append("&genre=").append(java.net.URLEncoder.encode(category, "UTF-8"));
                sb.append("&category=").append(java.net.URLEncoder.encode(category, "UTF-8"));
            }
            if (!TextUtils.isEmpty(pageToken)) {
                sb.append("&pageToken=").append(java.net.URLEncoder.encode(pageToken, "UTF-8"));
            }
        } catch (Throwable ignored) {
        }
        return sb.toString();
    }

    private static Page parse(String json) {
        try {
            String raw = json.trim();
            // A body starting with "<" is treated as an HTML page, for example a server error
            // page, and not as JSON.
            if (raw.startsWith("<")) {
                return empty("Resposta invalida do painel");
            }
            // A top-level array gets an empty root object here and is read further down as the
            // clip list.
            JSONObject root = raw.startsWith("[") ? new JSONObject() : new JSONObject(raw);
            // An error object is checked before the enabled flag and the clip arrays. Only an
            // error text of "unauthorized" (any case) maps to the key message; otherwise the
            // server's message is used, falling back to the error text itself.
            if (hasError(root)) {
                String err = root.optString("error", "unauthorized");
                if ("unauthorized".equalsIgnoreCase(err)) {
                    return empty("Nao autorizado no painel (X-App-Key).");
                }
                return empty(root.optString("message", err));
            }
            if (root.has("enabled") && !root.optBoolean("enabled", true)) {
                return empty("Play Music desativado no painel.");
            }
            // Looks for the list in order: root clips, root videos, data.clips, data.videos, and
            // finally the body itself when it is a bare JSON array.
            JSONArray arr = root.optJSONArray("clips");
            if (arr == null) arr = root.optJSONArray("videos");
            if (arr == null) {
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    arr = data.optJSONArray("clips");
                    if (arr == null) arr = data.optJSONArray("videos");
                }
            }
            if (arr == null && raw.startsWith("[")) {
                arr = new JSONArray(raw);
            }
            List<YouTubeMusicVideo> out = new ArrayList<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    YouTubeMusicVideo v = fromJson(arr.optJSONObject(i));
                    // Entries that are not objects, lack any usable id, or fail isValid are
                    // dropped silently rather than failing the page.
                    if (v != null && v.isValid()) {
                        out.add(v);
                    }
                }
            }
            // The panel gives no paging token here, so every page from this client has a null
            // nextPageToken.
            return new Page(out, null, null);
        } catch (Throwable t) {
            Log.w(TAG, "parse", t);
            return empty("Erro ao ler resposta do painel");
        }
    }

    private static YouTubeMusicVideo fromJson(JSONObject o) {
        if (o == null) return null;
        String streamUrl = firstString(o, "video_url", "stream_url", "streamUrl", "url");
        String id = firstString(o, "id", "videoId", "video_id");
        // When no explicit id is given, it is taken from a YouTube stream URL. Failing that, a
        // synthetic "clip_" id is built from the URL's hash code, so the same URL always yields
        // the same id.
        if (TextUtils.isEmpty(id)) id = extractVideoId(streamUrl);
        if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(streamUrl)) {
            id = "clip_" + Integer.toHexString(streamUrl.hashCode());
        }
        if (TextUtils.isEmpty(id)) return null;
        String title = firstString(o, "title", "name");
        String channel = firstString(o, "artist", "channel_title", "channelTitle", "channel", "author");
        String thumb = firstString(o, "cover_url", "thumbnail", "thumbnailUrl", "thumb", "image");
        // Only an 11-character id is treated as a YouTube video id for the i.ytimg.com thumbnail
        // fallback; synthetic clip ids never get one.
        if (TextUtils.isEmpty(thumb) && !TextUtils.isEmpty(id) && id.length() == 11) {
            thumb = "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
        }
        try {
            if (!TextUtils.isEmpty(thumb)) thumb = UiPerfMode.preferMusicThumbUrl(thumb);
        } catch (Throwable ignored) {
        }
        String published = firstString(o, "published_at", "publishedAt", "published");
        String desc = firstString(o, "description", "desc");
        String iso = firstString(o, "duration", "durationIso");
        String dur = firstString(o, "duration_label", "durationLabel");
        int secs = o.optInt("duration_sec", 0);
        // The duration label is preferred, then whole seconds formatted as m:ss (245 seconds gives
        // "4:05"), then the ISO duration through formatDuration.
        if (TextUtils.isEmpty(dur) && secs > 0) {
            int m = secs / 60;
            int s = secs % 60;
            dur = String.format(Locale.US, "%d:%02d", m, s);
        }
        if (TextUtils.isEmpty(dur) && !TextUtils.isEmpty(iso)) {
            // Set to empty before the call so that a formatDuration failure leaves a blank label
            // rather than none.
            dur = "";
            try {
                dur = YouTubeMusicService.formatDuration(iso);
            } catch (Throwable ignored) {
            }
        }
        YouTubeMusicVideo v = new YouTubeMusicVideo(id, title, channel, thumb, iso, dur, published, desc);
        if (!TextUtils.isEmpty(streamUrl)) {
            try {
                // The stream URL is set first through the public field by reflection and then by
                // direct assignment if that throws.
                v.getClass().getField("streamUrl").set(v, streamUrl);
            } catch (Throwable ignored) {
                try {
                    v.streamUrl = streamUrl;
                } catch (Throwable ignored2) {
                }
            }
            try {
                String genre = firstString(o, "category", "genre", "category_name");
                // Registers the clip with ClipsMusicPlayer by reflection, first with the
                // five-argument signature carrying title, channel and genre and then with the
                // two-argument one, so a missing player class or method only skips registration.
                Class<?> playerCls = Class.forName("com.zendavex.br.inject.ClipsMusicPlayer");
                playerCls.getMethod("register", String.class, String.class, String.class, String.class, String.class)
                        .invoke(null, id, streamUrl, title, channel, genre);
            } catch (Throwable ignored) {
                try {
                    Class<?> playerCls = Class.forName("com.zendavex.br.inject.ClipsMusicPlayer");
                    playerCls.getMethod("register", String.class, String.class).invoke(null, id, streamUrl);
                } catch (Throwable ignored2) {
                }
            }
        }
        return v;
    }

    /**
     * Takes the text after "v=" up to the next '&' (watch?v=ID&t=5 gives ID), or after "youtu.be/"
     * up to the next '?'; any other URL yields an empty string.
     */
    private static String extractVideoId(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return "";
        int i = u.indexOf("v=");
        if (i >= 0) {
            String part = u.substring(i + 2);
            int amp = part.indexOf('&');
            return amp > 0 ? part.substring(0, amp) : part;
        }
        i = u.indexOf("youtu.be/");
        if (i >= 0) {
            String part = u.substring(i + 9);
            int q = part.indexOf('?');
            return q > 0 ? part.substring(0, q) : part;
        }
        return "";
    }

    /**
     * Returns the first key whose trimmed value is non-empty, treating the literal text "null" in
     * any case as missing, and "" when no key qualifies.
     */
    private static String firstString(JSONObject o, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            String s = o.optString(keys[i], "").trim();
            if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
        }
        return "";
    }

    /**
     * A null root counts as an error. Otherwise there is an error when ok is false and an error
     * value exists, when error is boolean true, or when error is text other than empty, "false" or
     * "0"; so {"error":"0"} passes.
     */
    private static boolean hasError(JSONObject root) {
        if (root == null) return true;
        if (root.has("ok") && !root.optBoolean("ok", true)) {
            if (root.opt("error") != null) return true;
        }
        Object err = root.opt("error");
        if (err instanceof Boolean && ((Boolean) err).booleanValue()) return true;
        if (err instanceof String) {
            String s = ((String) err).trim();
            if (!s.isEmpty() && !"false".equalsIgnoreCase(s) && !"0".equals(s)) return true;
        }
        return false;
    }

    /** Paths candidatos; prefixados com api/ quando a base ainda nao termina em /api. */
    private static String[] pathsFor(String panelBase) {
        // A base already ending in /api gets bare paths so the URL does not end up with /api/api;
        // the trailing-slash, no-slash and .php variants are tried in that order.
        if (panelBaseAlreadyApi(panelBase)) {
            return new String[] {
                    "clips/",
                    "clips",
                    "clips.php",
                    "videoclips/",
                    "videoclips"
            };
        }
        return new String[] {
                "api/clips/",
                "api/clips",
                "api/clips.php",
                "api/videoclips/",
                "api/videoclips"
        };
    }

    private static boolean panelBaseAlreadyApi(String panelBase) {
        String b = normalizeBase(panelBase).toLowerCase(Locale.ROOT);
        return b.endsWith("/api");
    }

    // ==================== HTTP ====================

    private static String fetchGet(String panelBase, String path, String appKey) {
        // Returns the response body for any HTTP status, reading the error stream for non-2xx
        // codes so that a JSON error reply can still be parsed. It returns null when there is no
        // body or any exception occurs, and always disconnects.
        HttpURLConnection conn = null;
        String fullUrl = buildUrl(panelBase, path);
        try {
            URL url = new URL(fullUrl);
            conn = (HttpURLConnection) url.openConnection();
            // 12 s to connect and 30 s to read, so one call with all five paths failing by timeout
            // can block for minutes; call it off the main thread.
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Key", appKey);
            conn.setRequestProperty("X-Package", packageName());
            conn.setRequestProperty("X-Client", "android-native");

            int code = conn.getResponseCode();
            InputStream is = null;
            if (code >= 200 && code < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            if (is == null) {
                Log.w(TAG, "GET " + fullUrl + " HTTP " + code + " sem body");
                return null;
            }
            String body = readAll(is);
            is.close();
            if (code >= 200 && code < 300) {
                Log.i(TAG, "GET " + fullUrl + " HTTP " + code + " bytes="
                        + (body != null ? body.length() : 0));
            } else {
                // Logs at most the first 180 characters of an error body.
                Log.w(TAG, "GET " + fullUrl + " HTTP " + code + " head="
                        + (body != null && body.length() > 180 ? body.substring(0, 180) : body));
            }
            return body;
        } catch (Throwable t) {
            Log.w(TAG, "GET " + fullUrl, t);
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static String buildUrl(String base, String path) {
        String b = normalizeBase(base);
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        if (b.isEmpty()) return p;
        if (p.isEmpty()) return b;
        return b + "/" + p;
    }

    private static String normalizeBase(String base) {
        String b = base == null ? "" : base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /**
     * SecureConfig wins over the BuildConfig fields, which are tried in the order listed; blank
     * values are skipped.
     */
    private static String resolvePanelBase() {
        return firstNonEmpty(
                SecureConfig.panelBaseUrl(),
                readBuildConfigField("PANEL_BASE_URL"),
                readBuildConfigField("GAMES_API_BASE_URL"));
    }

    private static String resolveAppKey() {
        return firstNonEmpty(
                SecureConfig.appKey(),
                readBuildConfigField("APP_KEY"),
                readBuildConfigField("APP_SHARED_KEY"));
    }

    /**
     * Reads the BuildConfig field by reflection so that a missing class or field yields "" instead
     * of a compile or runtime error.
     */
    private static String readBuildConfigField(String fieldName) {
        try {
            Class<?> cfg = Class.forName("com.zendavex.br.BuildConfig");
            Object v = cfg.getField(fieldName).get(null);
            return v == null ? "" : String.valueOf(v).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Sent as the X-Package header; falls back to a fixed package name when APPLICATION_ID is
     * missing or blank.
     */
    private static String packageName() {
        try {
            Class<?> cfg = Class.forName("com.zendavex.br.BuildConfig");
            Object v = cfg.getField("APPLICATION_ID").get(null);
            if (v != null) {
                String p = String.valueOf(v).trim();
                if (!p.isEmpty()) return p;
            }
        } catch (Throwable ignored) {
        }
        return "com.zendavex.br";
    }

    /**
     * Returns the first value that is non-empty after trimming, or "" when all are null or blank.
     */
    private static String firstNonEmpty(String... vals) {
        if (vals == null) return "";
        for (int i = 0; i < vals.length; i++) {
            String v = vals[i] == null ? "" : vals[i].trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    private static final int CONNECT_MS = 12000;
    private static final int READ_MS = 30000;

    private static String readAll(InputStream is) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        // Decodes the whole buffer at once, so multi-byte UTF-8 characters split across 4096-byte
        // reads are not broken.
        return bos.toString("UTF-8");
    }

    /**
     * The list is a fresh ArrayList per call, so callers can add to it without affecting other
     * results.
     */
    private static YouTubeMusicService.Page empty(String err) {
        return new YouTubeMusicService.Page(new ArrayList<YouTubeMusicVideo>(), null, err);
    }
}
