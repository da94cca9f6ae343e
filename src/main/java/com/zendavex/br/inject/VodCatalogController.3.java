package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VodCatalogController {

    private static volatile int catalogGen;
    private static volatile int classicBrowseGen;
    private static TextView emptyView;
    private static int gridRenderedCount;
    private static int gridWindowStart;
    private static volatile boolean keepPlayerHiddenAfterAbort;
    private static long lastCatalogCheckAt;
    private static volatile long lastForcedPreviewPlayMs;
    private static LinearLayout posterGrid;
    private static volatile int posterLoadGen;
    private static ScrollView posterScroll;
    private static volatile boolean previewAfterAccountSwitch;
    private static volatile boolean sectionImmersive;
    private static volatile boolean startupLiveResumeArmed;
    private static volatile boolean streamCatalogComplete;
    private static int streamFocusPinGen;
    private static volatile boolean streamFullLoadRunning;
    private static int streamLoadGen;
    private static volatile boolean todosSeriesFullFetched;
    private static volatile boolean todosVodFullFetched;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single background thread, so full catalog reads run one at a time and in the order they
     * were submitted.
     */
    private static final ExecutorService STREAM_IO = Executors.newSingleThreadExecutor();
    private static final ConcurrentHashMap<Integer, String> episodeExt = new ConcurrentHashMap<Integer, String>();
    private static final ConcurrentHashMap<Integer, String> movieExt = new ConcurrentHashMap<Integer, String>();
    private static volatile boolean suppressLiveAutoplay = true;
    private static volatile int mode = 0;
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();
    /**
     * Guards vodByCat and seriesByCat, which are plain HashMaps. Every read and clear of them
     * happens inside this lock.
     */
    private static final Object CATALOG_LOCK = new Object();
    private static final Map seriesByCat = new HashMap<>();
    private static final Map vodByCat = new HashMap<>();
    private static final ConcurrentHashMap loadingCats = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap catServerOk = new ConcurrentHashMap<>();
    private static List gridSourceItems = Collections.emptyList();
    private static String selectedCatId = "";
    private static String streamShownKey = "";
    private static final ConcurrentHashMap streamPlatformCache = new ConcurrentHashMap<>();
    private static List streamIptvSource = Collections.emptyList();

    private static final String[] STREAM_SPLIT = {
        "streaming:netflix",
        "streaming:globoplay",
        "streaming:prime",
        "streaming:hbo"
    };

    /**
     * Lê rápido do cache local e exibe; atualiza do servidor em 2.º plano se necessário.
     */
    private static void openStreamPlatform(final Activity activity,
            final String serverId,
            final String[] matchKeywords,
            final String label) {
        if (activity == null || serverId == null) {
            return;
        }
        // Each call bumps streamLoadGen. A background load started by an earlier call then sees a
        // different gen and drops its result, so only the latest platform choice reaches the grid.
        // browseGen lets a bump of classicBrowseGen, for example on logout, cancel pending results
        // as well.
        final int gen = ++streamLoadGen;
        final int browseGen = classicBrowseGen;
        streamShownKey = serverId;
        selectedCatId = serverId;

        // 1) Cache por plataforma só é completo após o IPTV full — senão mostra slice truncado da grade inicial
        List<Object> cached = null;
        try {
            Object o = streamPlatformCache.get(serverId);
            if (o instanceof List) cached = (List<Object>) o;
        } catch (Throwable ignored) { }
        // The per-platform cache is used only after the full IPTV list has loaded. Before that, a
        // cached slice could have been cut from the truncated initial grid.
        if (cached != null && !cached.isEmpty() && streamCatalogComplete) {
            displayCategoryItems(activity, serverId, label, cached, false);
            pinStreamGridFocus();
            return;
        }

        // 2) Exibe IPTV completo assim que disponível; senão, a grade inicial
        List<Object> source = streamCatalogComplete ? streamIptvSource : allVodItems;
        List<Object> items = null;
        try {
            items = partitionStreamCatalog(source, serverId);
        } catch (Throwable ignored) { }
        if (items != null && !items.isEmpty()) {
            // Slices are cached only when they come from the complete source, for the same reason.
            if (streamCatalogComplete) streamPlatformCache.put(serverId, items);
            displayCategoryItems(activity, serverId, label, items, false);
            pinStreamGridFocus();
        } else {
            showStreamSkeleton(activity);
        }

        // 3) Full IPTV por trás (mantém UX limpa enquanto o lote inicial chega)
        if (!streamCatalogComplete) {
            loadFullIptvForStream(activity, gen, browseGen, serverId, label);
        }
    }

    private static void loadFullIptvForStream(final Activity activity,
            final int gen, final int browseGen,
            final String shownKey, final String label) {
        // The flag is set on the calling thread and cleared on the worker after the read and
        // partition, before the result is posted.
        if (streamFullLoadRunning || activity == null) return;
        streamFullLoadRunning = true;
        STREAM_IO.execute(new Runnable() {
            @Override public void run() {
                List<Object> loaded;
                try {
                    loaded = readFullVodList(activity);
                } catch (Throwable t) {
                    Log.w("XPlayVod", "loadFullIptvForStream", t);
                    loaded = null;
                }
                final List<Object> fullList = loaded;
                if (fullList != null && !fullList.isEmpty()) {
                    // These fields are published even if the posted result is later dropped as
                    // stale. The next openStreamPlatform then takes the complete-catalog path.
                    streamIptvSource = fullList;
                    streamCatalogComplete = true;
                }
                // If this read came back empty, an earlier full source is reused when one exists.
                // Otherwise fullList, which may be null or empty, yields an empty slice, and
                // nothing is shown.
                final List<Object> source = (streamIptvSource != null && !streamIptvSource.isEmpty())
                        ? streamIptvSource : fullList;
                final List<Object> sliceList = partitionStreamCatalog(source, shownKey);
                streamFullLoadRunning = false;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // Runs on the main thread. It gives up if a newer platform was opened, the
                        // browse generation changed, another key is shown, the activity is
                        // finishing, or the streaming hub is no longer browsing.
                        if (gen != streamLoadGen || browseGen != classicBrowseGen) return;
                        if (!shownKey.equals(streamShownKey) || activity.isFinishing()) return;
                        boolean browse;
                        try {
                            browse = com.zendavex.br.inject.StreamingHubController.isBrowseActive();
                        } catch (Throwable t) {
                            return;
                        }
                        if (!browse) return;
                        if (sliceList == null || sliceList.isEmpty()) return;
                        try {
                            // Only the fresh slice stays cached. Other platforms are
                            // re-partitioned from streamIptvSource the next time they open.
                            streamPlatformCache.clear();
                        } catch (Throwable ignored) { }
                        streamPlatformCache.put(shownKey, sliceList);
                        applyFullStreamSlice(activity, shownKey, label, sliceList);
                    }
                });
            }
        });
    }

    private static List<Object> readFullVodList(Activity activity) {
        // Catálogo persistido nas prefs — evita refresh de rede quando já está completo
        List<Object> cacheList = null;
        try {
            Object prefs = newPrefs(activity);
            if (prefs != null) {
                Object raw = prefs.getClass().getMethod("getVodStreams").invoke(prefs);
                if (raw instanceof List && !((List) raw).isEmpty()) {
                    cacheList = (List<Object>) raw;
                }
            }
        } catch (Throwable ignored) { }
        int liveN = allVodItems == null ? 0 : allVodItems.size();
        int cacheN = cacheList == null ? 0 : cacheList.size();
        // The prefs copy skips the network only if it is at least as large as the in-memory list
        // and has more than 800 items. For example, cache 900 and memory 600 returns the cache,
        // while cache 500 goes to the network.
        if (cacheList != null && cacheN >= liveN && cacheN > 800) {
            return cacheList;
        }
        try {
            Object session = readSession(activity, newPrefs(activity));
            if (session != null) {
                Object xt = newXtream();
                List<Object> net = null;
                try {
                    // The method is looked up with the session's runtime class as its parameter
                    // type. A null or empty result, or any exception, falls back to
                    // fetchAllStreamsFromServer.
                    Object hit = xt.getClass().getMethod("fetchVodStreams", session.getClass()).invoke(xt, session);
                    if (hit instanceof List) net = (List<Object>) hit;
                } catch (Throwable ignored) { }
                if (net == null || net.isEmpty()) {
                    net = fetchAllStreamsFromServer(xt, session, false);
                }
                // A network result is accepted only if it is not smaller than the larger of the
                // memory and cache counts.
                if (net != null && net.size() >= Math.max(liveN, cacheN)) {
                    return net;
                }
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "readFullVodList", t);
        }
        // Last resort: the cache if it is not smaller than memory, otherwise the in-memory list,
        // which may be empty.
        if (cacheList != null && cacheN >= liveN) return cacheList;
        return allVodItems;
    }

    private static void applyFullStreamSlice(Activity activity, String shownKey,
            String label, List<Object> sliceList) {
        List<Object> cur = gridSourceItems;
        // Appends in place only when the new slice is longer, the current list is an ArrayList and
        // its first 12 items match by stream id. This grows the list held by gridSourceItems
        // without rebuilding the grid.
        if (cur != null && !cur.isEmpty() && sliceList.size() > cur.size()
                && streamSliceExtends(cur, sliceList) && cur instanceof ArrayList) {
            ArrayList<Object> grid = (ArrayList<Object>) cur;
            for (int i = grid.size(); i < sliceList.size(); i++) {
                grid.add(sliceList.get(i));
            }
            try {
                fillPosterGridUntilScrollable(activity);
            } catch (Throwable ignored) { }
            return;
        }
        displayCategoryItems(activity, shownKey, label, sliceList, false);
        // Focus is pinned after a full replace only when the scroll view is absent or within 8 px
        // of the top.
        boolean atTop = posterScroll == null || posterScroll.getScrollY() <= 8;
        if (atTop) pinStreamGridFocus();
    }

    private static boolean streamSliceExtends(List<Object> cur, List<Object> full) {
        // Only the first 12 positions are compared, by streamIdOf alone. Callers must pass a full
        // list at least as long as cur.
        int n = Math.min(cur.size(), 12);
        for (int i = 0; i < n; i++) {
            if (streamIdOf(cur.get(i)) != streamIdOf(full.get(i))) return false;
        }
        return true;
    }

    /** Agrega itens de todas as categorias da plataforma (várias cat_id na API). */
    private static List<Object> buildStreamPlatformListFast(String serverId,
            String[] matchKeywords) {
        List<String> catIds = collectPlatformCategoryIds(matchKeywords);
        ArrayList<Object> out = new ArrayList<Object>();
        HashSet<String> keys = new HashSet<String>();
        for (int ci = 0; ci < catIds.size(); ci++) {
            String cid = String.valueOf(catIds.get(ci));
            List<Object> part = null;
            synchronized (CATALOG_LOCK) {
                Object raw = vodByCat.get(normCatId(cid));
                if (raw instanceof List && !((List<Object>) raw).isEmpty()) {
                    part = (List<Object>) raw;
                }
            }
            if ((part == null || part.isEmpty()) && allVodItems != null) {
                ArrayList<Object> filtered = new ArrayList<Object>();
                for (int i = 0; i < allVodItems.size(); i++) {
                    Object it = allVodItems.get(i);
                    if (itemMatchesCategory(it, cid)) filtered.add(it);
                }
                if (!filtered.isEmpty()) part = filtered;
            }
            appendUniqueStreamItems(out, keys, part);
        }
        if (!out.isEmpty()) return out;
        if (allVodItems != null && !allVodItems.isEmpty()) {
            return partitionStreamCatalog(allVodItems, serverId);
        }
        return out;
    }

    /** Catálogo IPTV completo: memória → prefs → rede. */
    private static List<Object> streamSourceCatalog(Activity activity, int gen) {
        // A list of 80 or more items in memory is used as is. Otherwise prefs are hydrated first,
        // and only then is the network tried.
        if (allVodItems != null && allVodItems.size() >= 80) return allVodItems;
        try {
            hydrateFromPrefsCache(activity, true);
        } catch (Throwable ignored) { }
        if (allVodItems != null && allVodItems.size() >= 80) return allVodItems;
        // A superseded generation, or a null activity, never reaches the network.
        if (gen != streamLoadGen || activity == null) {
            return allVodItems != null ? allVodItems : Collections.<Object>emptyList();
        }
        try {
            Object prefs = newPrefs(activity);
            Object session = readSession(activity, prefs);
            if (session == null) {
                return allVodItems != null ? allVodItems : Collections.<Object>emptyList();
            }
            Object xt = newXtream();
            List<Object> list = fetchAllStreamsFromServer(xt, session, false);
            if (list != null && !list.isEmpty()) {
                applyCatalogList(true, list);
                return list;
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "streamSourceCatalog", t);
        }
        return allVodItems != null ? allVodItems : Collections.<Object>emptyList();
    }

    /**
     * Partição determinística por id (ou chave de dedupe) entre as plataformas de STREAM_SPLIT.
     */
    private static List<Object> partitionStreamCatalog(List<Object> source, String serverId) {
        ArrayList<Object> out = new ArrayList<Object>();
        if (source == null || source.isEmpty()) return out;
        int n = STREAM_SPLIT.length;
        int bucket = 0;
        for (int i = 0; i < STREAM_SPLIT.length; i++) {
            // An unknown serverId leaves bucket at 0, so it receives the first entry's share.
            if (STREAM_SPLIT[i].equals(serverId)) {
                bucket = i;
                break;
            }
        }
        HashSet<String> seen = new HashSet<String>();
        for (int i = 0; i < source.size(); i++) {
            Object it = source.get(i);
            // Null and adult items never enter any platform slice.
            if (it == null || isAdultCatalogItem(it, false)) continue;
            int id = streamIdOf(it);
            if (id > 0) {
                // floorMod keeps the bucket non-negative. For example, id 1234 with 4 entries
                // gives 2, the third entry.
                int assigned = Math.floorMod(id, n);
                if (assigned != bucket) continue;
            } else {
                // Items without a positive id are bucketed by their dedupe key's hash. A negative
                // hash still maps correctly: floorMod(-7, 4) = 1.
                int k = streamDedupeKey(it).hashCode();
                if (Math.floorMod(k, n) != bucket) continue;
            }
            String key = streamDedupeKey(it);
            // First occurrence wins, and source order is kept, so a given source always yields the
            // same slice.
            if (key != null && seen.add(key)) out.add(it);
        }
        return out;
    }

    private static ArrayList<String> collectPlatformCategoryIds(String[] matchKeywords) {
        ArrayList<String> ids = new ArrayList<String>();
        List<Object> cats = vodCats;
        if (cats == null || matchKeywords == null) return ids;
        HashSet<String> seen = new HashSet<String>();
        for (int ci = 0; ci < cats.size(); ci++) {
            Object cat = cats.get(ci);
            if (cat == null) continue;
            String name;
            String cid;
            try {
                name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                cid = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                if (name == null || cid == null) continue;
            } catch (Throwable ignored) {
                continue;
            }
            // Matching is a substring test on the lowercased name, so keywords must already be
            // lowercase to hit.
            String l = name.toLowerCase(Locale.ROOT);
            try {
                // If the adult check throws, the category is kept.
                if (AdultContentController.isAdultName(name)) continue;
                if (AdultContentController.isAdultName(cid)) continue;
            } catch (Throwable ignored) { }
            boolean hit = false;
            for (int k = 0; k < matchKeywords.length; k++) {
                String w = matchKeywords[k];
                if (w != null && w.length() > 0 && l.contains(w)) {
                    hit = true;
                    break;
                }
            }
            if (!hit) continue;
            String n = normCatId(cid);
            // Duplicates are detected on the normalized id, but the original cid is what gets
            // returned.
            if (n.isEmpty() || !seen.add(n)) continue;
            ids.add(cid);
        }
        return ids;
    }

    private static void appendUniqueStreamItems(ArrayList<Object> out, HashSet<String> keys,
            List<Object> part) {
        if (out == null || keys == null || part == null) return;
        for (int i = 0; i < part.size(); i++) {
            Object it = part.get(i);
            if (it == null || isAdultCatalogItem(it, false)) continue;
            String k = streamDedupeKey(it);
            if (k != null && keys.add(k)) out.add(it);
        }
    }

    private static String streamDedupeKey(Object it) {
        int id = streamIdOf(it);
        // Key priority: a positive stream id, then a positive TMDB id from the first getter that
        // yields one, then lowercased title plus year. Examples: "id:52", "tmdb:603",
        // "ty:title|2001". A non-numeric TMDB string throws in parseInt and moves on to the next
        // getter.
        if (id > 0) return "id:" + id;
        int tmdb = 0;
        try {
            for (String m : new String[] { "getTmdbId", "getTmdb", "getTmdb_id" }) {
                if (tmdb > 0) break;
                try {
                    Object v = it.getClass().getMethod(m).invoke(it);
                    if (v instanceof Number) tmdb = ((Number) v).intValue();
                    else if (v != null) {
                        String s = String.valueOf(v).trim();
                        if (s.length() > 0 && !"null".equalsIgnoreCase(s)) tmdb = Integer.parseInt(s);
                    }
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        if (tmdb > 0) return "tmdb:" + tmdb;
        String title = titleOf(it);
        String year = "";
        try {
            Object y = it.getClass().getMethod("getYear").invoke(it);
            year = y != null ? String.valueOf(y).trim() : "";
        } catch (Throwable ignored) { }
        return "ty:" + (title != null ? title : "").toLowerCase(java.util.Locale.ROOT) + "|" + year;
    }

    /** Mostra skeleton enquanto o catálogo IPTV completo carrega. */
    private static void showStreamSkeleton(Activity activity) {
        // Nothing happens until the poster grid exists.
        if (activity == null || posterGrid == null) return;
        posterLoadGen++;
        gridSourceItems = Collections.emptyList();
        gridRenderedCount = 0;
        gridWindowStart = 0;
        try { VodPosterRecycler.hide(); } catch (Throwable ignored) { }
        clearPosterGridBitmaps();
        posterGrid.removeAllViews();
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        if (posterScroll != null) {
            posterScroll.setVisibility(View.VISIBLE);
            posterScroll.scrollTo(0, 0);
        }
        android.content.res.Resources res = activity.getResources();
        float dens = res.getDisplayMetrics().density;
        // Two fixed rows of 6 cells, each 108×162 dp with 12 dp gaps. At density 2.0 that is
        // 216×324 px cells with 24 px margins.
        int cols = 6;
        int cellW = Math.round(108 * dens);
        int cellH = Math.round(162 * dens);
        int margin = Math.round(12 * dens);
        for (int row = 0; row < 2; row++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setFocusable(false);
            for (int col = 0; col < cols; col++) {
                View ph = new View(activity);
                // Placeholders are not focusable, so D-pad focus never lands on a skeleton cell.
                ph.setFocusable(false);
                ph.setClickable(false);
                android.graphics.drawable.GradientDrawable bg =
                        new android.graphics.drawable.GradientDrawable();
                bg.setColor(0xFF1C2230);
                bg.setCornerRadius(10 * dens);
                ph.setBackground(bg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellW, cellH);
                if (col < cols - 1) lp.rightMargin = margin;
                lp.bottomMargin = margin;
                rowLayout.addView(ph, lp);
            }
            posterGrid.addView(rowLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Resets catalog and playback flags but not the generation counters, stream cache or grid
     * state. Unlike onAccountLogout, it does not cancel pending stream loads.
     */
    public static void noteFreshAccount() {
        previewAfterAccountSwitch = true;
        suppressLiveAutoplay = false;
        keepPlayerHiddenAfterAbort = false;
        lastForcedPreviewPlayMs = 0L;
        startupLiveResumeArmed = false;
        mode = 0;
        sectionImmersive = false;
        clearCinemaPlayCaches();
        allVodItems = Collections.emptyList();
        allSeriesItems = Collections.emptyList();
        vodCats = Collections.emptyList();
        seriesCats = Collections.emptyList();
        synchronized (CATALOG_LOCK) {
            vodByCat.clear();
            seriesByCat.clear();
        }
        try {
            catServerOk.clear();
        } catch (Throwable ignored) { }
        try {
            LiveBrowsePreviewFit.resetSession();
        } catch (Throwable ignored) { }
        Log.i("XPlayLive", "PLAYER_SESSION fresh_account");
    }

    /** Limpa os caches de extensão de container de filmes e episódios. */
    public static void clearCinemaPlayCaches() {
        try {
            movieExt.clear();
        } catch (Throwable ignored) { }
        try {
            episodeExt.clear();
        } catch (Throwable ignored) { }
        try {
            // Each field clear and the clearExtensionCaches call fail independently and silently.
            // A missing class skips all of them.
            Class<?> repo = Class.forName("com.zendavex.br.network.XtreamRepository");
            String[] fields = { "movieExtensions", "episodeExtensions" };
            for (int i = 0; i < fields.length; i++) {
                try {
                    Field f = repo.getDeclaredField(fields[i]);
                    f.setAccessible(true);
                    Object v = f.get(null);
                    if (v instanceof Map) ((Map<?, ?>) v).clear();
                } catch (Throwable ignored) { }
            }
            try {
                repo.getMethod("clearExtensionCaches").invoke(null);
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }
        Log.i("XPlayVod", "cinema play caches cleared");
    }

    public static String cachedMovieExt(int streamId) {
        // Non-positive ids and empty cached strings both return null, so callers see a single "not
        // cached" value.
        if (streamId <= 0) return null;
        String e = movieExt.get(streamId);
        return (e != null && !e.isEmpty()) ? e : null;
    }

    public static String cachedEpisodeExt(int episodeId) {
        if (episodeId <= 0) return null;
        String e = episodeExt.get(episodeId);
        return (e != null && !e.isEmpty()) ? e : null;
    }

    /** Sai da conta: volta ao scaffold limpo. */
    public static void onAccountLogout(Activity activity) {
        mode = 0;
        sectionImmersive = false;
        suppressLiveAutoplay = false;
        keepPlayerHiddenAfterAbort = false;
        previewAfterAccountSwitch = true;
        try {
            HomeController.releaseForLogout();
        } catch (Throwable ignored) { }
        try {
            BootSyncHelper.resetAfterLogout();
        } catch (Throwable ignored) { }
        // Bumping streamLoadGen, catalogGen and classicBrowseGen makes pending main-thread results
        // return without touching the grid.
        streamLoadGen++;
        streamShownKey = "";
        try {
            streamPlatformCache.clear();
        } catch (Throwable ignored) { }
        catalogGen++;
        classicBrowseGen++;
        startupLiveResumeArmed = false;
        lastForcedPreviewPlayMs = 0L;
        keepPlayerHiddenAfterAbort = false;
        allVodItems = Collections.emptyList();
        allSeriesItems = Collections.emptyList();
        vodCats = Collections.emptyList();
        seriesCats = Collections.emptyList();
        synchronized (CATALOG_LOCK) {
            vodByCat.clear();
            seriesByCat.clear();
        }
        try {
            catServerOk.clear();
        } catch (Throwable ignored) { }
        try {
            loadingCats.clear();
        } catch (Throwable ignored) { }
        clearCinemaPlayCaches();
        todosVodFullFetched = false;
        todosSeriesFullFetched = false;
        streamCatalogComplete = false;
        // Cleared so that the next account can start its own full load.
        streamFullLoadRunning = false;
        streamIptvSource = Collections.emptyList();
        gridSourceItems = Collections.emptyList();
        gridRenderedCount = 0;
        gridWindowStart = 0;
        try {
            LiveBrowsePreviewFit.resetSession();
        } catch (Throwable ignored) { }
        try {
            PlaybackHardStop.stop(activity, true, false);
        } catch (Throwable ignored) { }
        try {
            Object prefs = newPrefs(activity);
            if (prefs != null) {
                prefs.getClass().getMethod("clearVodCatalog").invoke(prefs);
            }
        } catch (Throwable ignored) { }
        lastCatalogCheckAt = 0L;
    }

    /** Fixa o foco no início da grade enquanto o hub de streaming está ativo. */
    private static void pinStreamGridFocus() {
        // A newer call supersedes every pending pin from older calls.
        final int gen = ++streamFocusPinGen;
        final Runnable pin = new Runnable() {
            @Override public void run() {
                if (gen != streamFocusPinGen) return;
                boolean browse;
                try {
                    browse = com.zendavex.br.inject.StreamingHubController.isBrowseActive();
                } catch (Throwable t) {
                    return;
                }
                if (!browse) return;
                focusFlatGridStart();
            }
        };
        // The pin is posted on the main handler, on the scroll view, and again at 200 ms and 520
        // ms. Focus then returns to the grid start even if later layout or rendering moves it, as
        // long as this is still the latest pin.
        MAIN.post(pin);
        if (posterScroll != null) posterScroll.post(pin);
        MAIN.postDelayed(pin, 200);
        MAIN.postDelayed(pin, 520);
    }

}
