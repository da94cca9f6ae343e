package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VodCatalogController {
    private static volatile int bgCatSyncDone;
    private static volatile boolean bgCatSyncRestartPending;
    private static volatile boolean bgCatSyncRunning;
    private static volatile boolean bgCatSyncSeriesFirst;
    private static volatile int bgCatSyncTotal;
    private static volatile boolean bgCatSyncYield;
    private static volatile int catalogGen;
    private static volatile int classicBrowseGen;
    private static volatile boolean episodeBrowse;
    private static volatile Activity headerHost;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile boolean liveSearchActive;
    private static volatile boolean sectionImmersive;
    private static volatile boolean seriesListReady;
    private static int streamLoadGen;
    private static TextView titleView;
    private static volatile boolean todosSeriesFullFetched;
    private static volatile boolean todosVodFullFetched;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private static volatile int mode = 0;
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();
    private static final Map seriesByCat = new HashMap<>();
    private static final Map vodByCat = new HashMap<>();
    private static final ConcurrentHashMap loadingCats = new ConcurrentHashMap<>();
    private static volatile String bgCatSyncLabel = "";
    private static String selectedCatId = "";
    private static String streamShownKey = "";

    /** Preenche o catálogo vazio com as primeiras entradas da lista de prévia. */
    private static void applyCatalogPreviewSlice(final boolean fillMovies, List<Object> items) {
        if (items == null || items.isEmpty()) return;
        List<Object> cur = fillMovies ? allVodItems : allSeriesItems;
        // A preview only fills an empty catalog. Lists that are already loaded are never replaced
        // by a shorter slice.
        if (cur != null && !cur.isEmpty()) return;
        // Guards against a series list being stored as the movie catalog.
        if (fillMovies && vodCatalogLooksLikeSeries(items)) {
            Log.w("XPlayVod", "ignore vod preview slice copied from series");
            return;
        }
        // Caps the slice size: 200 items normally, 40 on constrained devices. For example, a
        // 1000-item preview becomes 200 or 40 entries.
        int cap = 200;
        try {
            if (perfConstrained()) cap = 40;
        } catch (Throwable ignored) {}
        int take = Math.min(cap, items.size());
        ArrayList<Object> slice = new ArrayList<>(take);
        for (int i = 0; i < take; i++) slice.add(items.get(i));
        if (fillMovies) allVodItems = slice;
        else allSeriesItems = slice;
        // Reads headerHost once, so the posted callback uses the same activity that was checked
        // for null.
        final Activity activity = headerHost;
        if (activity != null) {
            MAIN.post(new Runnable() {
                @Override public void run() {
                    try {
                        VodHubController.onCatalogReady(activity, fillMovies);
                    } catch (Throwable ignored) {}
                }
            });
        }
    }

    private static void ensurePreviewHydrated(Activity activity, boolean wantVod) {
        try {
            List<Object> cur = wantVod ? allVodItems : allSeriesItems;
            if (cur != null && !cur.isEmpty()) return;
            hydrateFromPrefsCache(activity, wantVod);
        } catch (Throwable ignored) {}
    }

    /** Sincronização incremental em segundo plano — uma categoria por vez, com yield. */
    private static void startIncrementalCatalogSync(final Activity activity) {
        if (activity == null) return;
        try {
            // On weak or memory-tight devices the sync starts only while Movies (1) or Series (2)
            // is the active mode.
            if ((UiPerfMode.isMemoryTightBox() || UiPerfMode.isFireStickFamily()
                    || UiPerfMode.isConstrained() || UiPerfMode.isLowEnd()
                    || UiPerfMode.isUserPerfMode()) && mode != 1 && mode != 2) {
                Log.i("XPlayVod", "bg catalog sync deferred (mode=" + mode + ")");
                return;
            }
        } catch (Throwable ignored) {}
        final boolean seriesFirst = (mode == 2);
        // While a sync runs, a request for the other order asks the running loop to yield and
        // marks a restart. The finally block then starts a new sync in the new order. A request
        // for the same order is dropped.
        if (bgCatSyncRunning) {
            if (seriesFirst != bgCatSyncSeriesFirst) {
                bgCatSyncRestartPending = true;
                bgCatSyncYield = true;
            }
            return;
        }
        // Flags and counters are reset before the task is queued, so a second caller already sees
        // the sync as running.
        bgCatSyncRunning = true;
        bgCatSyncRestartPending = false;
        bgCatSyncYield = false;
        bgCatSyncSeriesFirst = seriesFirst;
        bgCatSyncDone = 0;
        bgCatSyncTotal = 0;
        bgCatSyncLabel = "";
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    if (seriesFirst) {
                        syncCatalogKindIncremental(activity, false);
                        syncCatalogKindIncremental(activity, true);
                    } else {
                        syncCatalogKindIncremental(activity, true);
                        syncCatalogKindIncremental(activity, false);
                    }
                } catch (Throwable t) {
                    Log.w("XPlayVod", "bg catalog sync", t);
                } finally {
                    // Cleared before the restart check, so the restarted call is not turned away
                    // as "already running".
                    bgCatSyncRunning = false;
                    bgCatSyncLabel = "";
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            if (titleView == null
                                    || (mode != 1 && mode != 2)
                                    || episodeBrowse || headerKeepsCategory()) return;
                            titleView.setText(vodTitle());
                        }
                    });
                    // The restart runs on the IO worker. It resets the yield flag and queues a
                    // fresh task.
                    if (bgCatSyncRestartPending) {
                        bgCatSyncRestartPending = false;
                        startIncrementalCatalogSync(activity);
                    }
                }
            }
        });
    }

    /**
     * Finds categories in this order: memory, then prefs, then server. For each category it
     * fetches the items unless that category is already cached and valid.
     */
    private static void syncCatalogKindIncremental(final Activity activity, boolean movies) {
        Object prefs;
        try {
            prefs = newPrefs(activity);
        } catch (Throwable t) {
            Log.w("XPlayVod", "syncCatalogKindIncremental prefs", t);
            return;
        }
        String getCatsName = movies ? "getVodCategories" : "getSeriesCategories";
        String fetchCatsName = movies ? "fetchVodCategories" : "fetchSeriesCategories";
        String saveCatsName = movies ? "saveVodCategories" : "saveSeriesCategories";
        boolean lite = false;
        try { lite = UiPerfMode.isLowMemoryProfile(); } catch (Throwable ignored) {}
        // The freshness check is skipped on low-memory profiles.
        if (!lite) verifyCatalogFreshness(activity);

        List<Object> cats = movies ? vodCats : seriesCats;
        if (cats == null || cats.isEmpty()) {
            try {
                Object o = prefs.getClass().getMethod(getCatsName).invoke(prefs);
                if (o instanceof List) cats = (List<Object>) o;
            } catch (Throwable ignored) {}
        }
        Object session = readSession(activity, prefs);
        if ((cats == null || cats.isEmpty()) && session != null) {
            try {
                Object api = newXtream();
                Object fetched = api.getClass().getMethod(fetchCatsName, session.getClass())
                        .invoke(api, session);
                if (fetched instanceof List) cats = (List<Object>) fetched;
                // Only a non-empty server result is saved to prefs.
                if (cats != null && !cats.isEmpty()) {
                    prefs.getClass().getMethod(saveCatsName, List.class).invoke(prefs, cats);
                }
            } catch (Throwable ignored) {}
        }
        // Null becomes an empty list so that size() below is always safe.
        if (cats == null) cats = Collections.emptyList();
        if (movies && !cats.isEmpty()) {
            try {
                cats = PanelVodCategoriesSync.applyOrganization(activity, cats);
            } catch (Throwable ignored) {}
        }
        if (movies) vodCats = cats;
        else {
            seriesCats = cats;
            // Set even when no series categories were found.
            seriesListReady = true;
        }
        hydrateFromPrefsCache(activity, movies);

        int n = cats.size();
        // With no categories, nothing is persisted and the full-fetch flag stays unset.
        if (n <= 0) return;
        // Movies and series share one total, so max keeps the larger count. For example, 30 movie
        // categories followed by 12 series categories leave the total at 30.
        bgCatSyncTotal = Math.max(bgCatSyncTotal, n);
        MAIN.post(new Runnable() {
            @Override public void run() { updateCatalogSyncTitle(activity); }
        });

        Object api = null;
        try { if (session != null) api = newXtream(); } catch (Throwable ignored) {}
        Map<String, List<Object>> mapCache = movies ? vodByCat : seriesByCat;
        for (int i = 0; i < n; i++) {
            if (bgCatSyncYield) {
                Log.i("XPlayVod", "bg sync yield movies=" + movies);
                break;
            }
            Object cObj = cats.get(i);
            String cid = categoryIdOf(cObj);
            if (cid == null || cid.isEmpty()) continue;
            String nk = normCatId(cid);
            List<Object> cached = mapCache.get(nk);
            // A category that is already cached and valid counts as done without a fetch.
            if (cached != null && !cached.isEmpty() && isCatServerOk(!movies, cid)) {
                bgCatSyncDone++;
                continue;
            }
            // The prefix keeps a movie category and a series category with the same id from
            // blocking each other.
            String lKey = (movies ? "v:" : "s:") + nk;
            // Another load of this category is already running, so it is skipped and not counted
            // as done.
            if (loadingCats.putIfAbsent(lKey, Boolean.TRUE) != null) continue;
            try {
                if (api != null && session != null) {
                    List<Object> items = fetchCategoryFromServer(api, session, !movies, cid);
                    storeCategoryItems(!movies, cid, items);
                    // If the fetched category is the one on screen in the matching mode, it is
                    // shown right away. The captured generations go with it to
                    // postCategoryDisplay.
                    if (cid != null && normCatId(cid).equals(normCatId(selectedCatId))) {
                        if ((movies && mode == 1) || (!movies && mode == 2)) {
                            String nameShow = findCatName(cid);
                            final int gen = catalogGen;
                            final int browseGen = classicBrowseGen;
                            List<Object> ready = peekCategoryMapBucket(cid, !movies);
                            if (ready != null && !ready.isEmpty()) {
                                final String want = cid;
                                final String nm = (nameShow != null) ? nameShow : cid;
                                postCategoryDisplay(activity, gen, browseGen, want, nm, ready, !movies);
                            }
                        }
                    }
                }
            } catch (Throwable ct) {
                Log.w("XPlayVod", "bg fetch cat=" + cid, ct);
            } finally {
                // Removed in finally, so a failed fetch does not block later loads of this
                // category.
                loadingCats.remove(lKey);
            }
            bgCatSyncDone++;
            // Progress label, for example "Filmes 3/30".
            bgCatSyncLabel = (movies ? "Filmes" : "Séries") + " " + bgCatSyncDone + "/" + n;
            MAIN.post(new Runnable() {
                @Override public void run() { updateCatalogSyncTitle(activity); }
            });
        }

        persistCatalogToPrefs(activity, movies);
        if (movies) todosVodFullFetched = true;
        else todosSeriesFullFetched = true;

        // The aggregate views (all, new releases, trending) are rebuilt once the pass ends.
        if (("__todos__".equals(selectedCatId)
                || "__lancamentos__".equals(selectedCatId)
                || "__em_alta__".equals(selectedCatId))
                && ((movies && mode == 1) || (!movies && mode == 2))) {
            final boolean moviesRef = movies;
            final String refreshId = selectedCatId;
            final String refreshName = "__lancamentos__".equals(refreshId) ? "Lançamentos"
                    : ("__em_alta__".equals(refreshId) ? "Em Alta"
                        : (!movies ? "Séries" : "Filmes"));
            MAIN.post(new Runnable() {
                @Override public void run() {
                    // Checked again on the main thread, because the selection or mode may have
                    // changed while the sync ran.
                    if (!refreshId.equals(selectedCatId)) return;
                    if (moviesRef && mode != 1) return;
                    if (!moviesRef && mode != 2) return;
                    showCategoryPosters(activity, refreshId, refreshName);
                }
            });
        }
    }

    /**
     * Saves the flat list. If the list is empty, it is rebuilt first from the per-category
     * buckets.
     */
    private static void persistCatalogToPrefs(Activity activity, boolean movies) {
        try {
            Object prefs = newPrefs(activity);
            List<Object> items = movies ? allVodItems : allSeriesItems;
            if (items == null || items.isEmpty()) {
                Map<String, List<Object>> mapCache = movies ? vodByCat : seriesByCat;
                ArrayList<Object> merged = new ArrayList<>();
                HashSet<Integer> seen = new HashSet<>();
                for (Object v : mapCache.values()) {
                    if (!(v instanceof List)) continue;
                    List<Object> lst = (List<Object>) v;
                    for (int k = 0; k < lst.size(); k++) {
                        Object s = lst.get(k);
                        int sid = streamIdOf(s);
                        // Deduplicates by stream id. Items whose id is 0 or negative are dropped.
                        if (sid > 0 && seen.add(sid)) merged.add(s);
                    }
                }
                if (movies) allVodItems = merged;
                else allSeriesItems = merged;
                items = merged;
            }
            if (items == null || items.isEmpty()) return;
            // A series list is never saved as VOD streams.
            if (movies && vodCatalogLooksLikeSeries(items)) {
                Log.w("XPlayVod", "skip saveVodStreams — lista é de séries");
                return;
            }
            String saveMethod = movies ? "saveVodStreams" : "saveSeriesList";
            prefs.getClass().getMethod(saveMethod, List.class).invoke(prefs, items);
        } catch (Throwable ignored) {}
    }

    private static void updateCatalogSyncTitle(Activity activity) {
        if (titleView == null || activity == null) return;
        if (mode != 1 && mode != 2) return;
        try {
            if (headerKeepsCategory()) return;
            titleView.setText(vodTitle());
        } catch (Throwable ignored) {}
    }

    private static boolean headerKeepsCategory() {
        try {
            CharSequence ct = titleView != null ? titleView.getText() : null;
            // The header counts as showing a category when its text starts with the VOD title
            // followed by a newline.
            return ct != null && ct.toString().startsWith(vodTitle() + "\n");
        } catch (Throwable ignored) {}
        return false;
    }

    /** Há canal ao vivo salvo? (LiveLastChannelGuard) */
    private static boolean hasWatchedLiveChannel(Activity activity) {
        try {
            Class<?> g = Class.forName("com.zendavex.br.inject.LiveLastChannelGuard");
            Object ok = g.getMethod("shouldResumeLiveOnStartup", Activity.class).invoke(null, activity);
            // Only Boolean.TRUE counts. A null result or any failure means false.
            return ok == Boolean.TRUE;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Prepara o modo Filmes/Séries sem mostrar o hub de streaming.
     */
    public static void prepareStreamingShell(final Activity activity) {
        if (activity == null) return;
        Log.i("XPlayVod", "prepareStreamingShell");
        try { HomeController.clearReturnHomeFlags(); } catch (Throwable ignored) {}
        try { PosterDiskCache.init(activity); } catch (Throwable ignored) {}
        cancelFocusInicioTasks();
        setNavOrigin(2);
        try { WatchHistoryController.dismiss(activity); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.hide(activity); } catch (Throwable ignored) {}
        try { hidePlayMusic(activity); } catch (Throwable ignored) {}
        try { VodHubController.hide(); } catch (Throwable ignored) {}
        forceStopLiveForBrowse(activity);
        stopSectionPlayback(activity);
        // Bumping the generations marks work tagged with the old values as out of date.
        catalogGen++;
        streamLoadGen++;
        streamShownKey = "";
        releaseUiForModeSwitch(true, true, false);
        // Mode 1 is Movies. It is set before the panel and tabs are built.
        mode = 1;
        episodeBrowse = false;
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        liveSearchActive = false;
        hideCatalogKeyboardOverlay(activity);
        try { HomeController.hide(activity); } catch (Throwable ignored) {}
        forceShowHeaderBar(activity);
        ensureVodPanel(activity);
        resetVodCatalogSurface(activity);
        hideLiveUi(activity);
        hideChannelPanelsCompletely(activity);
        forceStopLiveForBrowse(activity);
        showVodPanel();
        highlightTabs(activity);
        wireHeaderFocusChain(activity);
        keepHeaderForBrowse(activity);
        // Category loading waits 200 ms and reads catalogGen when it runs, not when it is posted.
        if (vodCats == null || vodCats.isEmpty()) {
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    try { loadCatalogCategories(activity, catalogGen, true); }
                    catch (Throwable ignored) {}
                }
            }, 200L);
        }
    }

    /** Prepara o modo Filmes/Séries e abre o hub de streaming. */
    private static void openStreaming(final Activity activity) {
        Log.i("XPlayVod", "openStreaming");
        // The hub browse state is cleared before the shell is prepared. Tabs are highlighted again
        // after the hub is shown.
        try { StreamingHubController.clearBrowse(); } catch (Throwable ignored) {}
        prepareStreamingShell(activity);
        try { StreamingHubController.show(activity); }
        catch (Throwable t) { Log.w("XPlayVod", "StreamingHub show", t); }
        highlightTabs(activity);
    }

}
