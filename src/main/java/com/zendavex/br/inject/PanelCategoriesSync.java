/*
 * Lays a remotely fetched panel layout (JSON categories, each with an ordered channel list) over
 * the Xtream live catalog, matching channels by stream id and falling back to the Xtream lists
 * when no layout can be loaded or a step throws. syncAndApply gets the layout from the
 * SharedPreferences cache, or else from a blocking HTTP fetch, and a cache hit also starts a
 * throttled background refresh. applyOrganization then chooses a source block depending on whether
 * the active server or user matches the payload's alternate source, and mergePanelGrade builds
 * ordered categories and renamed streams. Calls share static state: the refresh throttle
 * timestamp, a per-thread persist-suppression flag cleared by consumeSuppressPersist, and two
 * atomic counters that syncAndApply reads right after merging. buildUiCategories is a separate
 * step that turns ordered categories into UI tabs.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zendavex.br.data.LiveCategory;
import com.zendavex.br.data.LiveStream;
import com.zendavex.br.data.UiCategory;
import com.zendavex.br.ui.CategoryNameUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Aplica a organização do painel (Grade Organizada + Grade 2) sobre o catálogo Xtream.
 */
public final class PanelCategoriesSync {

    /**
     * Not instantiable; every member is static, so all state here is process-wide.
     */
    private PanelCategoriesSync() {}

    private static final String TAG = "GradeOrg";

    private static final String PREF_NAME = "LoginPrefs";

    /**
     * Version and body of the cached layout; loadOrganization, refreshIfNewerAsync and
     * pullUpdatesDuringBoot write them.
     */
    private static final String KEY_ORG_VERSION = "grade_org_version_v3";
    private static final String KEY_ORG_JSON = "grade_org_json_v3";
    /**
     * Version and match count recorded by markAppliedIfFullCatalog; gradeNeedsRefresh and the
     * background refresh compare against the applied version.
     */
    private static final String KEY_ORG_APPLIED = "grade_org_applied_v3";
    private static final String KEY_ORG_APPLIED_COUNT = "grade_org_applied_count_v3";

    /**
     * Older keys that cleanupLegacyKeys deletes at the start of each sync.
     */
    private static final String KEY_LEGACY_PANEL_VERSION = "panel_categories_version_v1";
    private static final String KEY_LEGACY_PANEL_JSON = "panel_categories_json_v1";

    /**
     * Applied separately to connecting and to reading, in milliseconds.
     */
    private static final int TIMEOUT_MS = 12000;

    /**
     * Epoch millis before which refreshIfNewerAsync does nothing; both it and
     * pullUpdatesDuringBoot move it 300000 ms (five minutes) ahead. Volatile so the value written
     * on one thread is seen by others.
     */
    private static volatile long nextGradeRefreshAt;

    /**
     * Set by markAppliedIfFullCatalog, read and cleared by consumeSuppressPersist; being
     * thread-local, only the thread that ran syncAndApply sees it.
     */
    private static final ThreadLocal<Boolean> SUPPRESS_PERSIST = new ThreadLocal<>();

    /**
     * Set by loadOrganization to the cached or remote version; -1 until then, or when a fetched
     * payload has no version.
     */
    public static final AtomicInteger LAST_APPLIED_VERSION = new AtomicInteger(-1);
    /**
     * Count of streams matched by the most recent merge; each mergePanelGrade call overwrites it,
     * so applyOrganization resets it when it returns an earlier merge.
     */
    public static final AtomicInteger LAST_MATCHED = new AtomicInteger(0);

    /**
     * Pairs category and stream lists; the constructor stores the given lists as they are.
     */
    public static final class Result {
        public final List<LiveCategory> categories;
        public final List<LiveStream> streams;

        public Result(List<LiveCategory> categories, List<LiveStream> streams) {
            this.categories = categories;
            this.streams = streams;
        }
    }

    /**
     * Null inputs become empty lists, and any Throwable yields the Xtream lists unchanged, still
     * passed through stripJogosDoDia. The steps run in a fixed order: drop legacy keys, load the
     * layout, merge, mark, strip. markAppliedIfFullCatalog reads LAST_MATCHED immediately after
     * the merge so it sees this call's count.
     */
    public static Result syncAndApply(
            Context context,
            List<LiveCategory> xtreamCategories,
            List<LiveStream> xtreamStreams) {
        if (xtreamCategories == null) {
            xtreamCategories = Collections.emptyList();
        }
        if (xtreamStreams == null) {
            xtreamStreams = Collections.emptyList();
        }
        try {
            cleanupLegacyKeys(context);
            JSONObject grade = loadOrganization(context);
            // A null layout means both the cache and the fetch failed; the Xtream catalog is used
            // with only the strip step applied.
            if (grade == null) {
                Log.w(TAG, "fallback=XTREAM (sem payload do painel)");
                logXtreamFallback(xtreamCategories, xtreamStreams);
                return stripJogosDoDia(new Result(xtreamCategories, xtreamStreams));
            }
            Result merged = applyOrganization(grade, xtreamCategories, xtreamStreams,
                    currentServerBase(context), currentUsername(context));
            // Passes the full Xtream stream total and the match count; any suppression flag lands
            // on the current thread.
            markAppliedIfFullCatalog(context, grade, xtreamStreams.size(), LAST_MATCHED.get());
            Result out = stripJogosDoDia(merged);
            Log.i(TAG, "aplicou_organizacao_painel=true version=" + LAST_APPLIED_VERSION.get()
                    + " matches=" + LAST_MATCHED.get()
                    + " cats=" + out.categories.size()
                    + " streams=" + out.streams.size());
            return out;
        } catch (Throwable e) {
            Log.w(TAG, "syncAndApply falhou → fallback Xtream: " + e.getMessage());
            return stripJogosDoDia(new Result(xtreamCategories, xtreamStreams));
        }
    }

    /**
     * Fallback tabs come first in their own order, deduplicated by id, then ordered categories
     * whose ids are new are appended. On any Throwable the partial result is discarded and a copy
     * of the fallback list (or an empty list) is returned.
     */
    public static List<UiCategory> buildUiCategories(
            List<LiveCategory> ordered,
            List<UiCategory> xtreamFallback) {
        List<UiCategory> out = new ArrayList<>();
        try {
            boolean hasTodosOrdered = false;
            if (ordered != null) {
                for (int i = 0; i < ordered.size(); i++) {
                    LiveCategory c = ordered.get(i);
                    if (c == null) continue;
                    if ("__ALL__".equals(c.getCategoryId())
                            || isTodosName(c.getCategoryName())) {
                        hasTodosOrdered = true;
                        break;
                    }
                }
            }

            Set<String> seenIds = new HashSet<>();
            if (xtreamFallback != null) {
                for (int i = 0; i < xtreamFallback.size(); i++) {
                    UiCategory c = xtreamFallback.get(i);
                    if (c == null || c.getId() == null) continue;
                    if (hasTodosOrdered && "__ALL__".equals(c.getId())) continue;
                    if (seenIds.contains(c.getId())) continue;
                    out.add(c);
                    seenIds.add(c.getId());
                }
            }

            if (ordered != null) {
                for (int i = 0; i < ordered.size(); i++) {
                    LiveCategory c = ordered.get(i);
                    if (c == null) continue;
                    String id = c.getCategoryId();
                    if (id == null || id.isEmpty()) continue;
                    if (seenIds.contains(id)) continue;
                    String name = c.getCategoryName();
                    // Shows the cleaned name; if cleaning leaves it blank the raw name is used,
                    // and if that is blank too the category is skipped.
                    String clean = CategoryNameUtil.cleanCategory(name);
                    if (clean == null || clean.trim().isEmpty())
                        clean = name;
                    if (clean == null || clean.trim().isEmpty())
                        continue;
                    // Both the cleaned and raw names are checked, so either form of the name
                    // excludes the tab.
                    if (JogosDoDiaOpener.isJogosDoDiaName(clean)
                            || JogosDoDiaOpener.isJogosDoDiaName(name))
                        continue;
                    // Hidden if the cleaned name, the raw name or the id matches the adult filter.
                    boolean adultTab = AdultContentController.shouldHideCategory(null, clean)
                            || AdultContentController.shouldHideCategory(null, name)
                            || AdultContentController.shouldHideCategory(null, id);
                    if (adultTab) continue;
                    boolean isTodos = "__ALL__".equals(id);
                    out.add(new UiCategory(id, clean, isTodos));
                    seenIds.add(id);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "buildUiCategories: " + e.getMessage());
            if (xtreamFallback != null)
                return new ArrayList<>(xtreamFallback);
            return Collections.emptyList();
        }
        return out;
    }

    /**
     * Delegates to AdultContentController and keeps its answer only when it is a Result;
     * otherwise, or on a throw, the input comes back unchanged. Null stays null.
     */
    static Result stripJogosDoDia(Result in) {
        if (in == null)
            return null;
        try {
            Object o = AdultContentController.stripJogosFromSyncResult(in);
            if (o instanceof Result)
                return (Result) o;
        } catch (Throwable e) {
            Log.w(TAG, "stripJogosDoDia: " + e.getMessage());
        }
        return in;
    }

    /**
     * Tolerates a null context, and any preference failure is swallowed so the sync continues.
     */
    private static void cleanupLegacyKeys(Context context) {
        if (context == null)
            return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs.contains(KEY_LEGACY_PANEL_VERSION) || prefs.contains(KEY_LEGACY_PANEL_JSON)) {
                prefs.edit()
                        .remove(KEY_LEGACY_PANEL_VERSION)
                        .remove(KEY_LEGACY_PANEL_JSON)
                        .apply();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cache first: if the cached body parses, it is returned at once and a refresh runs in the
     * background, so a newer version only takes effect on a later sync. Without a usable cache the
     * remote fetch blocks the caller. Returns null when both fail.
     */
    private static JSONObject loadOrganization(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int cachedVersion = prefs.getInt(KEY_ORG_VERSION, -1);
        String cachedBody = prefs.getString(KEY_ORG_JSON, null);
        JSONObject grade = parseOrNull(cachedBody);
        if (grade != null) {
            LAST_APPLIED_VERSION.set(cachedVersion);
            Log.i(TAG, "cache imediato version=" + cachedVersion);
            refreshIfNewerAsync(context, cachedVersion);
            return grade;
        }

        FetchResult fr = fetchRemote();
        if (fr.json != null) {
            int remoteVersion = fr.json.optInt("version", -1);
            Log.i(TAG, "http_status=" + fr.httpStatus + " version_remota=" + remoteVersion + " version_cache=" + cachedVersion);
            // A payload without a version is stored as 0 while LAST_APPLIED_VERSION gets -1;
            // example: version missing gives optInt -1, stored max(-1, 0) = 0.
            prefs.edit()
                    .putInt(KEY_ORG_VERSION, Math.max(remoteVersion, 0))
                    .putString(KEY_ORG_JSON, fr.json.toString())
                    .apply();
            LAST_APPLIED_VERSION.set(remoteVersion);
            // Only the log message depends on this comparison; the fetched body is returned either
            // way.
            if (remoteVersion > cachedVersion) {
                Log.i(TAG, "organização atualizada version=" + remoteVersion);
            } else {
                Log.i(TAG, "organização reaplicada (mesmo version=" + remoteVersion + ")");
            }
            return fr.json;
        }
        Log.w(TAG, "http_status=" + fr.httpStatus + " fetch_falhou=" + fr.error);
        return null;
    }

    /**
     * At most one refresh per five minutes. The timestamp moves before the thread starts, so a
     * failed fetch still blocks retries for that window. The application context is captured so
     * the thread does not keep the caller's context.
     */
    private static void refreshIfNewerAsync(Context context, final int cachedVersion) {
        long now = System.currentTimeMillis();
        if (now < nextGradeRefreshAt || context == null)
            return;
        nextGradeRefreshAt = now + 300_000;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FetchResult fr = fetchRemote();
                    if (fr.json == null)
                        return;
                    int remoteVersion = fr.json.optInt("version", -1);
                    // Writes only a strictly newer version; e.g. cached 3, remote 3 leaves
                    // everything as is.
                    if (remoteVersion <= cachedVersion)
                        return;
                    app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                            .putInt(KEY_ORG_VERSION, remoteVersion)
                            .putString(KEY_ORG_JSON, fr.json.toString())
                            .apply();
                    Log.i(TAG, "cache atualizado em segundo plano version=" + remoteVersion);
                    // Notifies only when the new version also exceeds the applied one; e.g. cached
                    // 3, applied 3, remote 4 notifies, while applied 4 does not.
                    if (remoteVersion > appliedVersion(app)) {
                        BootSyncHelper.onPanelGradeUpdated(app);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "refresh grade: " + e.getMessage());
                }
            }
        }, "grade-org-refresh").start();
    }

    /**
     * json is non-null only on success; httpStatus is -1 when no status code was obtained or a
     * later step threw.
     */
    private static final class FetchResult {
        final JSONObject json;
        final int httpStatus;
        final String error;

        FetchResult(JSONObject json, int httpStatus, String error) {
            this.json = json;
            this.httpStatus = httpStatus;
            this.error = error;
        }
    }

    /**
     * Issues a GET to the panel's categorias endpoint with channels=1 and the app headers; the
     * configured base gets a trailing slash first. Non-2xx codes return with that code, while
     * exceptions (including a malformed body after a 200) report -1. The connection is
     * disconnected in every case.
     */
    private static FetchResult fetchRemote() {
        HttpURLConnection conn = null;
        try {
            String panelBase = SecureConfig.panelBaseUrl();
            if (panelBase == null || panelBase.trim().isEmpty()) {
                return new FetchResult(null, -1, "PANEL_BASE_URL vazio");
            }
            if (!panelBase.endsWith("/"))
                panelBase = panelBase + "/";
            URL url = new URL(panelBase + "categorias/?channels=1");
            Log.i(TAG, "fetch " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Key", SecureConfig.appKey());
            conn.setRequestProperty("X-Package", "com.zendavex.br");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return new FetchResult(null, code, "HTTP " + code);
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            // Lines are joined without separators; JSON allows the dropped line breaks between
            // tokens.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            String raw = body.toString().trim();
            if (raw.isEmpty())
                return new FetchResult(null, code, "body vazio");
            return new FetchResult(new JSONObject(raw), code, null);
        } catch (Throwable e) {
            return new FetchResult(null, -1, e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Any parse failure, for any input, gives null instead of an exception.
     */
    private static JSONObject parseOrNull(String raw) {
        try {
            return new JSONObject(raw);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Servidor 1 usa {@code categories}. Servidor 2: Grade 2 ({@code categories2}) primeiro — nunca enche com IPTV inteiro.
     * Pula {@code categories+alt_remote_stream_id} se Grade 2 já tiver matches suficientes.
     */
    static Result applyOrganization(
            JSONObject grade,
            List<LiveCategory> xtreamCategories,
            List<LiveStream> xtreamStreams,
            String serverDns,
            String activeUsername) {
        // The alternate-server path prefers the categories2 block and accepts it only if it
        // matched enough streams; otherwise it compares against categories read with alternate
        // ids.
        boolean alt = useAltSource(grade, serverDns, activeUsername);
        if (!alt) {
            JSONArray cats = grade.optJSONArray("categories");
            if (cats == null || cats.length() == 0) {
                Log.w(TAG, "payload sem categories → fallback Xtream");
                LAST_MATCHED.set(0);
                return new Result(xtreamCategories, xtreamStreams);
            }
            return mergePanelGrade(cats, xtreamStreams, serverDns, false, false);
        }

        JSONArray grade2 = grade.optJSONArray("categories2");
        Result merged2 = null;
        int panelCh2 = 0;
        if (grade2 != null && grade2.length() > 0) {
            merged2 = mergePanelGrade(grade2, xtreamStreams, serverDns, true, false);
            panelCh2 = countPanelChannels(grade2);
            int m2 = merged2 != null && merged2.streams != null ? merged2.streams.size() : 0;
            // The threshold is at least 25 matches or one eighth of the grade2 channel entries;
            // e.g. 400 entries gives 50, and 100 entries gives max(25, 12) = 25.
            int minOk = Math.max(25, panelCh2 / 8);
            if (m2 >= minOk) {
                Log.i(TAG, "servidor2 fonte=grade2 matches=" + m2 + " panelCh=" + panelCh2);
                return merged2;
            }
            Log.w(TAG, "servidor2 grade2 fraca matches=" + m2 + " panelCh=" + panelCh2
                    + " minOk=" + minOk + " → tenta categories+alt_remote_stream_id");
        } else {
            Log.w(TAG, "servidor2 sem categories2 → categories+alt_remote_stream_id");
        }

        JSONArray cats1 = grade.optJSONArray("categories");
        if (cats1 != null && cats1.length() > 0) {
            // Reads the same categories with alternate stream ids first; this merge runs last, so
            // LAST_MATCHED holds m1 here.
            Result merged1 = mergePanelGrade(cats1, xtreamStreams, serverDns, false, true);
            int m1 = merged1 != null && merged1.streams != null ? merged1.streams.size() : 0;
            int m2 = merged2 != null && merged2.streams != null ? merged2.streams.size() : 0;
            // Ties go to the categories merge; e.g. m1 = 30, m2 = 30 returns merged1.
            if (m1 > 0 && m1 >= m2) {
                Log.i(TAG, "servidor2 fonte=categories+alt matches=" + m1);
                return merged1;
            }
            if (m2 > 0) {
                Log.i(TAG, "servidor2 mantém grade2 parcial matches=" + m2);
                // LAST_MATCHED is reset because the merged1 run overwrote the grade2 count.
                LAST_MATCHED.set(m2);
                return merged2;
            }
            if (m1 > 0) {
                return merged1;
            }
        } else if (merged2 != null && merged2.streams != null && !merged2.streams.isEmpty()) {
            return merged2;
        }

        // Reached only when no panel source matched anything; the raw Xtream catalog is cut to a
        // device-dependent size.
        LAST_MATCHED.set(0);
        int safeCap = safeXtreamCap();
        Log.w(TAG, "servidor2 sem matches do painel → xtream capado n=" + safeCap
                + " de " + (xtreamStreams != null ? xtreamStreams.size() : 0));
        return cappedXtream(xtreamCategories, xtreamStreams, safeCap);
    }

    /**
     * Counts every channel entry, including those without usable ids or repeated across
     * categories, so it can exceed the possible match count.
     */
    private static int countPanelChannels(JSONArray categories) {
        int n = 0;
        if (categories == null)
            return 0;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject cat = categories.optJSONObject(i);
            if (cat == null)
                continue;
            JSONArray channels = cat.optJSONArray("channels");
            if (channels != null)
                n += channels.length();
        }
        return n;
    }

    /**
     * Tiers are checked from tightest to loosest, so a device in several groups gets the smallest
     * cap; if probing throws, 1500 is used.
     */
    private static int safeXtreamCap() {
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd())
                return 400;
            if (UiPerfMode.isConstrained() || UiPerfMode.isFireStickFamily())
                return 800;
        } catch (Throwable ignored) {
        }
        return 1500;
    }

    /**
     * Keeps the first cap positions of the stream list, skipping nulls, while leaving every
     * category. Example: 5000 streams and cap 800 keep at most 800, and LAST_MATCHED gets that
     * count. Lists under the cap pass unchanged, and LAST_MATCHED stays as the caller set it.
     */
    private static Result cappedXtream(
            List<LiveCategory> xtreamCategories,
            List<LiveStream> xtreamStreams,
            int cap) {
        if (xtreamStreams == null || xtreamStreams.isEmpty() || cap <= 0) {
            return new Result(
                    xtreamCategories != null ? xtreamCategories : Collections.<LiveCategory>emptyList(),
                    xtreamStreams != null ? xtreamStreams : Collections.<LiveStream>emptyList());
        }
        if (xtreamStreams.size() <= cap) {
            return new Result(xtreamCategories, xtreamStreams);
        }
        List<LiveStream> subset = new ArrayList<>(cap);
        for (int i = 0; i < cap && i < xtreamStreams.size(); i++) {
            LiveStream s = xtreamStreams.get(i);
            if (s != null)
                subset.add(s);
        }
        LAST_MATCHED.set(subset.size());
        return new Result(
                xtreamCategories != null ? xtreamCategories : Collections.<LiveCategory>emptyList(),
                subset);
    }

    /**
     * Sorts categories by sort_order (missing counts as 0; the sort is stable, so ties keep
     * payload order), then walks each category's channels in sort_order. It keeps only Xtream
     * streams whose id the panel names. Each stream id appears at most once, placed in the first
     * category that claims it. Categories enter the result even when none of their channels match.
     */
    private static Result mergePanelGrade(
            JSONArray cats,
            List<LiveStream> xtreamStreams,
            String serverDns,
            boolean forceGrade2,
            boolean forceAlt) {
        if (cats == null || cats.length() == 0) {
            return new Result(Collections.<LiveCategory>emptyList(), Collections.<LiveStream>emptyList());
        }
        List<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; i < cats.length(); i++) {
            JSONObject cat = cats.optJSONObject(i);
            if (cat != null)
                ordered.add(cat);
        }
        Collections.sort(ordered, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("sort_order", 0), b.optInt("sort_order", 0));
            }
        });

        // Later Xtream entries with the same stream id replace earlier ones in the lookup.
        Map<Integer, LiveStream> byStreamId = new HashMap<>();
        if (xtreamStreams != null) {
            for (int j = 0; j < xtreamStreams.size(); j++) {
                LiveStream s = xtreamStreams.get(j);
                if (s != null)
                    byStreamId.put(s.getStreamId(), s);
            }
        }

        LinkedHashMap<String, LiveCategory> categoryIndex = new LinkedHashMap<>();
        List<LiveStream> orderedStreams = new ArrayList<>();
        Set<Integer> seenStreamIds = new HashSet<>();
        int matched = 0;

        for (int i = 0; i < ordered.size(); i++) {
            JSONObject cat = ordered.get(i);
            // An absent id becomes the text "null", so id-less categories share one key and merge
            // under the first one's name.
            String panelId = String.valueOf(cat.opt("id"));
            String name = cat.optString("name", "").trim();
            if (name.isEmpty())
                continue;
            if (JogosDoDiaOpener.isJogosDoDiaName(name)) {
                Log.i(TAG, "omitiu_categoria_jogos=" + name);
                continue;
            }
            String catKey = cat.optString("remote_category_id", "").trim();
            if (forceGrade2) {
                catKey = "s2_" + panelId;
            } else if (isTodosName(name)) {
                name = "Todos";
                catKey = "__ALL__";
            } else if (catKey.isEmpty()) {
                catKey = "panel_" + panelId;
            }

            // On a duplicate key the first name is kept, but later categories' channels still go
            // under that key.
            if (!categoryIndex.containsKey(catKey)) {
                categoryIndex.put(catKey, new LiveCategory(catKey, name));
            }
            // The "all" category is listed but receives no streams of its own.
            if ("__ALL__".equals(catKey)) {
                continue;
            }
            JSONArray channels = cat.optJSONArray("channels");
            if (channels == null || channels.length() == 0)
                continue;
            List<JSONObject> chs = new ArrayList<>();
            for (int j = 0; j < channels.length(); j++) {
                JSONObject ch = channels.optJSONObject(j);
                if (ch != null)
                    chs.add(ch);
            }
            Collections.sort(chs, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Integer.compare(a.optInt("sort_order", 0), b.optInt("sort_order", 0));
                }
            });

            for (int j = 0; j < chs.size(); j++) {
                JSONObject panelCh = chs.get(j);
                int streamId = forceGrade2
                        ? resolveGrade2StreamId(panelCh)
                        : resolveStreamId(panelCh, forceAlt);
                // Ids that did not parse (0 or less) and ids already placed are skipped.
                if (streamId <= 0 || seenStreamIds.contains(streamId))
                    continue;
                LiveStream hit = byStreamId.get(streamId);
                if (hit == null)
                    continue;
                orderedStreams.add(mapChannel(hit, panelCh, catKey));
                seenStreamIds.add(streamId);
                matched++;
            }
        }

        LAST_MATCHED.set(matched);
        Log.i(TAG, "merge matches_por_stream_id=" + matched
                + " host=" + hostKey(serverDns)
                + " fonte=" + (forceGrade2 ? "grade2" : forceAlt ? "servidor2-alt" : "servidor1")
                + " omitidos_iptv=" + Math.max(0,
                        (xtreamStreams != null ? xtreamStreams.size() : 0) - seenStreamIds.size())
                + " cats_painel=" + categoryIndex.size());

        return new Result(new ArrayList<>(categoryIndex.values()), orderedStreams);
    }

    /**
     * Grade2 prefers remote_stream_id, then stream_id, and tries the alternate id last.
     */
    private static int resolveGrade2StreamId(JSONObject ch) {
        int id = parseStreamId(ch, "remote_stream_id");
        if (id <= 0)
            id = parseStreamId(ch, "stream_id");
        if (id <= 0)
            id = parseStreamId(ch, "alt_remote_stream_id");
        return id;
    }

    /**
     * A merge counts as partial when some streams matched and the Xtream total exceeds the matches
     * by more than 25; e.g. 1000 streams and 300 matches record version and count. With 310
     * streams and 300 matches nothing is written; instead the thread flag is set if the version is
     * newer than the applied one or the catalog shrank below the stored count. A missing version
     * makes it do nothing.
     */
    private static void markAppliedIfFullCatalog(
            Context context,
            JSONObject grade,
            int xtreamTotal,
            int matched) {
        int version = grade != null ? grade.optInt("version", -1) : -1;
        if (version < 0 || context == null)
            return;
        boolean hasXtream = xtreamTotal > 0;
        boolean looksPartial = hasXtream
                && matched > 0
                && xtreamTotal > matched + 25;
        if (looksPartial) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_ORG_APPLIED, version)
                    .putInt(KEY_ORG_APPLIED_COUNT, matched)
                    .apply();
        } else {
            int prevCount = appliedCount(context);
            boolean versionBump = version > appliedVersion(context);
            boolean shouldWarmSoon = versionBump
                    || (prevCount > 0 && xtreamTotal < prevCount);
            if (shouldWarmSoon) {
                SUPPRESS_PERSIST.set(Boolean.TRUE);
            }
        }
    }

    /**
     * Read-and-clear: a second call on the same thread returns false.
     */
    public static boolean consumeSuppressPersist() {
        Boolean b = SUPPRESS_PERSIST.get();
        SUPPRESS_PERSIST.remove();
        return b != null && b;
    }

    /**
     * True only when a cached version exists and is above the applied one; e.g. cached 5, applied
     * -1 gives true, and no cached version gives false.
     */
    public static boolean gradeNeedsRefresh(Context context) {
        if (context == null)
            return false;
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int cachedVersion = p.getInt(KEY_ORG_VERSION, -1);
        int appliedVersion = p.getInt(KEY_ORG_APPLIED, -1);
        if (cachedVersion < 0)
            return false;
        return cachedVersion > appliedVersion;
    }

    /**
     * Blocking fetch on the calling thread. Unlike the background refresh, it overwrites the cache
     * whenever the remote version is 0 or more, and it pushes the refresh throttle five minutes
     * ahead so the next sync does not fetch again. If the fetch fails or has no version, the
     * answer falls back to gradeNeedsRefresh, and any throw gives false.
     */
    public static boolean pullUpdatesDuringBoot(Context context) {
        if (context == null)
            return false;
        try {
            Context app = context.getApplicationContext();
            SharedPreferences p = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            int cachedVersion = p.getInt(KEY_ORG_VERSION, -1);
            int appliedVersion = p.getInt(KEY_ORG_APPLIED, -1);
            FetchResult fr = fetchRemote();
            if (fr.json == null) {
                Log.w(TAG, "boot pull grade fail http=" + fr.httpStatus + " err=" + fr.error);
                return gradeNeedsRefresh(app);
            }
            int remoteVersion = fr.json.optInt("version", -1);
            if (remoteVersion < 0)
                return gradeNeedsRefresh(app);
            p.edit()
                    .putInt(KEY_ORG_VERSION, remoteVersion)
                    .putString(KEY_ORG_JSON, fr.json.toString())
                    .apply();
            nextGradeRefreshAt = System.currentTimeMillis() + 300_000;
            // Example: cached 4, applied 3, remote 4 returns true; cached 4, applied 4, remote 4
            // returns false.
            boolean needs = remoteVersion > cachedVersion || remoteVersion > appliedVersion;
            Log.i(TAG, "boot pull grade version=" + remoteVersion
                    + " cached=" + cachedVersion
                    + " applied=" + appliedVersion
                    + " newer=" + needs);
            return needs;
        } catch (Throwable e) {
            Log.w(TAG, "pullUpdatesDuringBoot: " + e.getMessage());
            return false;
        }
    }

    private static int appliedVersion(Context context) {
        if (context == null)
            return -1;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_ORG_APPLIED, -1);
    }

    private static int appliedCount(Context context) {
        if (context == null)
            return 0;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_ORG_APPLIED_COUNT, 0);
    }

    /**
     * The alternate path tries alt_remote_stream_id first and then the main ids; the main path
     * never reads the alternate id.
     */
    private static int resolveStreamId(JSONObject ch, boolean alt) {
        if (alt) {
            int alt_remote = parseStreamId(ch, "alt_remote_stream_id");
            if (alt_remote <= 0)
                alt_remote = parseStreamId(ch, "remote_stream_id");
            if (alt_remote <= 0)
                alt_remote = parseStreamId(ch, "stream_id");
            return alt_remote;
        }
        int main_panel = parseStreamId(ch, "remote_stream_id");
        if (main_panel <= 0)
            main_panel = parseStreamId(ch, "stream_id");
        return main_panel;
    }

    /**
     * Reads the value as trimmed text and parses it; e.g. " 42 " gives 42, while "42.0" or "abc"
     * gives 0. An empty text falls back to optInt, which gives 0 when the key is absent.
     */
    private static int parseStreamId(JSONObject ch, String key) {
        String raw = ch.optString(key, "").trim();
        if (raw.isEmpty()) {
            return ch.optInt(key, 0);
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Hosts are compared after hostKey reduction. A host match needs a non-empty alternate host
     * that equals the active host and differs from the main source host. A user match is
     * case-insensitive and needs the alternate user to differ from a non-empty source user. Either
     * match selects the alternate path.
     */
    private static boolean useAltSource(JSONObject grade, String serverDns, String activeUsername) {
        if (grade == null)
            return false;
        String altDnsKey = hostKey(grade.optString("alt_source_dns", ""));
        String activeKey = hostKey(serverDns);
        String sourceDnsKey = hostKey(grade.optString("source_dns", ""));
        boolean dnsMatch = !altDnsKey.isEmpty()
                && altDnsKey.equals(activeKey)
                && !activeKey.equals(sourceDnsKey);

        String altUser = grade.optString("alt_source_user", "").trim();
        String sourceUser = grade.optString("source_user", "").trim();
        String active = activeUsername != null ? activeUsername.trim() : "";
        boolean userMatch = !altUser.isEmpty()
                && altUser.equalsIgnoreCase(active)
                && (sourceUser.isEmpty() || !altUser.equalsIgnoreCase(sourceUser));

        return dnsMatch || userMatch;
    }

    /**
     * Tries the session username, then Prefs.getUsername, both through reflection, then the saved
     * user_name preference; reflection failures fall through to the next step, and the result is
     * "" when none is set.
     */
    private static String currentUsername(Context context) {
        if (context == null)
            return "";
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(context.getApplicationContext());
            Object session = prefsClass.getMethod("getSession").invoke(prefs);
            if (session != null) {
                Object user = session.getClass().getMethod("getUsername").invoke(session);
                if (user != null) {
                    String u = String.valueOf(user).trim();
                    if (!u.isEmpty())
                        return u;
                }
            }
            Object user = prefsClass.getMethod("getUsername").invoke(prefs);
            if (user != null) {
                String u = String.valueOf(user).trim();
                if (!u.isEmpty())
                    return u;
            }
        } catch (Throwable ignored) {
        }
        try {
            String saved = context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                    .getString("user_name", "");
            if (saved != null && !saved.trim().isEmpty())
                return saved.trim();
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static String hostKey(String url) {
        if (url == null)
            return "";
        String h = url.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("https://"))
            h = h.substring(8);
        else if (h.startsWith("http://"))
            h = h.substring(7);
        int slash = h.indexOf('/');
        if (slash >= 0)
            h = h.substring(0, slash);
        int colon = h.indexOf(':');
        if (colon >= 0)
            h = h.substring(0, colon);
        if (h.startsWith("www."))
            h = h.substring(4);
        return h;
    }

    private static String currentServerBase(Context context) {
        if (context == null)
            return "";
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(context.getApplicationContext());
            Object session = prefsClass.getMethod("getSession").invoke(prefs);
            if (session != null) {
                Object base = session.getClass().getMethod("getServerBase").invoke(session);
                if (base != null) {
                    String b = String.valueOf(base).trim();
                    if (!b.isEmpty() && !"http://localhost".equalsIgnoreCase(b))
                        return b;
                }
            }
            Object savedDns = prefsClass.getMethod("getServerDns").invoke(prefs);
            if (savedDns != null) {
                String dns = String.valueOf(savedDns).trim();
                if (!dns.isEmpty())
                    return dns;
            }
        } catch (Throwable ignored) {
        }
        try {
            String savedDns = context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                    .getString("server_dns", "");
            if (savedDns != null && !savedDns.trim().isEmpty())
                return savedDns.trim();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * The name comes from the panel name, then original_name, then the Xtream name. The logo is
     * the rewritten panel logo if non-empty, else the rewritten Xtream icon, else "". EPG prefers
     * epg_id, then epg_channel_id, then the Xtream value, with null turned into "". The stream id
     * is kept, so playback still targets the Xtream stream.
     */
    private static LiveStream mapChannel(LiveStream xt, JSONObject panelCh, String categoryId) {
        String panelName = panelCh.optString("name", "").trim();
        if (panelName.isEmpty()) {
            panelName = panelCh.optString("original_name", "").trim();
        }
        String xtName = xt.getName();
        String name = panelName.isEmpty() ? xtName : panelName;
        if (panelName.length() > 0 && xtName != null && !panelName.equals(xtName)) {
            Log.i(TAG, "renomeou streamId=" + xt.getStreamId()
                    + " painel=[" + panelName + "] xtream=[" + xtName + "]");
        }
        String xtLogo = rewriteDeadLogoHost(xt.getStreamIcon());
        String panelLogo = rewriteDeadLogoHost(panelCh.optString("logo_url", "").trim());
        String logo = (panelLogo != null && !panelLogo.isEmpty())
                ? panelLogo
                : (xtLogo != null && !xtLogo.trim().isEmpty()) ? xtLogo : "";
        String epg = xt.getEpgChannelId();
        String panelEpg = panelCh.optString("epg_id", "").trim();
        if (panelEpg.isEmpty()) {
            panelEpg = panelCh.optString("epg_channel_id", "").trim();
        }
        if (!panelEpg.isEmpty()) {
            epg = panelEpg;
        } else if (epg == null) {
            epg = "";
        }
        String catId = (categoryId != null && !categoryId.isEmpty()) ? categoryId : xt.getCategoryId();
        LiveStream mapped = xt.copy(xt.getStreamId(), name, logo, catId, epg);
        return mapped;
    }

    /**
     * syncAndApply replaces null lists before calling, so the sizes here are available.
     */
    private static void logXtreamFallback(List<LiveCategory> cats, List<LiveStream> streams) {
        Log.i(TAG, "fonte=Xtream pura cats=" + cats.size() + " streams=" + streams.size());
    }

    static boolean isTodosName(String name) {
        String n = normName(name);
        return n.equals("todos") || n.equals("all") || n.equals("todas");
    }

    private static String normName(String name) {
        if (name == null)
            return "";
        // NFD decomposition followed by removal of combining marks strips accents, e.g. "Canções"
        // becomes "cancoes" after lowercasing.
        String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return s.toLowerCase(Locale.ROOT).trim().replaceAll("[^a-z0-9]+", "");
    }

    // Troca logos de hosts antigos fora do ar por endereços equivalentes.
    private static String rewriteDeadLogoHost(String url) {
        if (url == null)
            return null;
        String value = url.trim();
        if (value.isEmpty())
            return value;
        // Host markers are matched on a lowercased copy, and URLs without either marker are
        // returned trimmed but otherwise unchanged.
        String lower = value.toLowerCase(Locale.US);
        if (!lower.contains("logos.oldlogos-a.") && !lower.contains("logo.oldlogos-b.example"))
            return value;
        // The path starts at the first slash after the scheme; URLs with no scheme, or nothing
        // after that slash, stay unchanged.
        int schemeIndex = lower.indexOf("://");
        int pathIndex = schemeIndex >= 0 ? lower.indexOf('/', schemeIndex + 3) : -1;
        if (pathIndex < 0 || pathIndex + 1 >= value.length())
            return value;
        String path = value.substring(pathIndex);
        // The query string is removed before comparing, and paths are compared without regard to
        // case.
        int queryIndex = path.indexOf('?');
        if (queryIndex >= 0)
            path = path.substring(0, queryIndex);
        if ("/24H.png".equalsIgnoreCase(path) || "/24h.png".equalsIgnoreCase(path)) {
            return "http://24h.logocdn.example/logos/24h.png";
        }
        if ("/ADULTOS.png".equalsIgnoreCase(path))
            return "http://24h.logocdn.example/logos/18.png";
        if ("/RECORD.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/record.png";
        if ("/sbt.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/sbt.png";
        if ("/HBOMAX.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/hbomax.png";
        if ("/BAND.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/band.png";
        if ("/PREMIERE.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/premiere.png";
        if ("/PRIME_VIDEO.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/primevideo.png";
        if ("/SPORTYNET.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/sportynet.png";
        if ("/GOAT.png".equalsIgnoreCase(path))
            return "https://24h.logocdn.example/logos/canalgoat.png";
        if ("/SPORTV.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/sportv.png";
        if ("/GLOBO_4K.png".equalsIgnoreCase(path))
            return "https://logos.logocdn.example/logos/globo.png";
        if ("/CAZE_TV.png".equalsIgnoreCase(path))
            return "https://24h.logocdn.example/logos/cazetv.png";
        // Paths on the old hosts that match no known file name are kept as given.
        return value;
    }
}
