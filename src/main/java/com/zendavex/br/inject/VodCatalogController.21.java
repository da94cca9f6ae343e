package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// VOD and series catalog refresh logic: checking the server for changes, hydrating
// caches, and repairing or ensuring the movie and series lists.
public final class VodCatalogController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * All background catalog work shares these two threads.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private static volatile int mode = 0;
    private static volatile Activity headerHost;
    private static volatile boolean todosSeriesFullFetched;
    private static volatile boolean todosVodFullFetched;
    private static volatile boolean seriesListReady;
    private static volatile boolean seriesStaleRefreshDone;
    private static volatile boolean movieCatalogRepairRunning;
    private static volatile boolean seriesCatalogEnsureRunning;

    /**
     * These lists are swapped by reassignment, while the per-category maps below are guarded by
     * CATALOG_LOCK.
     */
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();

    private static final Object CATALOG_LOCK = new Object();

    private static final Map seriesByCat = new HashMap();
    private static final Map vodByCat = new HashMap();

    private static String selectedCatId = "";

    // Returns 1 when the server catalog changed and was saved, 0 when unchanged, -1 on failure.
    private static int refreshKindIfServerChanged(Context context, Object prefs, Object session, Object xt, boolean movies) {
        String getCats = movies ? "getVodCategories" : "getSeriesCategories";
        String fetchCats = movies ? "fetchVodCategories" : "fetchSeriesCategories";
        String saveCats = movies ? "saveVodCategories" : "saveSeriesCategories";
        List localCats = Collections.emptyList();
        try {
            Object raw = prefs.getClass().getMethod(getCats).invoke(prefs);
            if (raw instanceof List) localCats = (List) raw;
        } catch (Throwable ignored) {}
        // With no local categories there is nothing cached to compare, so this returns "unchanged"
        // without calling the server.
        if (localCats == null || localCats.isEmpty()) return 0;
        List serverCats;
        try {
            Object raw = xt.getClass().getMethod(fetchCats, session.getClass()).invoke(xt, session);
            serverCats = raw instanceof List ? (List) raw : Collections.emptyList();
        } catch (Throwable t) {
            Log.w("XPlayVod", "catalog check " + fetchCats, t);
            return -1;
        }
        // An empty category response counts as failure, so a blank reply never replaces the saved
        // catalog.
        if (serverCats == null || serverCats.isEmpty()) return -1;
        // Categories are compared by their set of normalized ids, so order, names and duplicates
        // do not matter.
        boolean sameCats = catIdSet(localCats).equals(catIdSet(serverCats));
        List serverItems = Collections.emptyList();
        if (movies) {
            try {
                Object raw = xt.getClass().getMethod("fetchVodStreams", session.getClass()).invoke(xt, session);
                if (raw instanceof List) serverItems = (List) raw;
            } catch (Throwable t) {
                Log.w("XPlayVod", "catalog check fetchVodStreams", t);
            }
        }
        // Series always take this path; movies take it only when fetchVodStreams failed or
        // returned nothing.
        if (serverItems == null || serverItems.isEmpty()) {
            serverItems = fetchAllStreamsFromServer(xt, session, !movies);
        }
        if (serverItems == null || serverItems.isEmpty()) {
            // Without server items, matching categories still count as unchanged, while differing
            // categories count as failure and nothing is saved.
            return sameCats ? 0 : -1;
        }
        List localItems = Collections.emptyList();
        try {
            Object raw = prefs.getClass().getMethod(movies ? "getVodStreams" : "getSeriesList").invoke(prefs);
            if (raw instanceof List) localItems = (List) raw;
        } catch (Throwable ignored) {}
        if (sameCats && localItems != null && !localItems.isEmpty()
            && streamIdFingerprint(localItems).equals(streamIdFingerprint(serverItems))) {
            return 0;
        }
        // The category disk cache is cleared before the new lists are saved.
        VodCategoryDiskCache.clear();
        try {
            prefs.getClass().getMethod(saveCats, List.class).invoke(prefs, serverCats);
            prefs.getClass().getMethod(movies ? "saveVodStreams" : "saveSeriesList", List.class).invoke(prefs, serverItems);
        } catch (Throwable t) {
            Log.w("XPlayVod", "catalog check save", t);
        }
        if (movies) {
            // In-memory data is dropped first because hydrateFromPrefsCache returns early while
            // the in-memory list is non-empty.
            dropVodCatalogMemory();
            vodCats = serverCats;
        } else {
            allSeriesItems = Collections.emptyList();
            synchronized (CATALOG_LOCK) {
                seriesByCat.clear();
            }
            clearCatServerOk(true);
            todosSeriesFullFetched = false;
            seriesCats = serverCats;
            seriesListReady = true;
        }
        hydrateFromPrefsCache(context, movies);
        Log.i("XPlayVod", "lista " + (movies ? "Filmes" : "Séries") + " mudou no servidor: categorias "
            + localCats.size() + "→" + serverCats.size() + " itens=" + serverItems.size() + " ids="
            + (localItems != null ? localItems.size() : 0) + "→" + serverItems.size());
        return 1;
    }

    // Count, min, max and sum of the positive stream ids, used to detect list changes cheaply.
    private static String streamIdFingerprint(List items) {
        if (items == null || items.isEmpty()) return "0";
        long sum = 0L;
        int count = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < items.size(); i++) {
            int id = streamIdOf(items.get(i));
            if (id <= 0) continue;
            count++;
            // The sum is kept as long so that many large ids cannot overflow int.
            sum += (long) id;
            if (id < min) min = id;
            if (id > max) max = id;
        }
        if (count <= 0) return "0";
        // Fewer than one positive id gives "0"; ids 5, 7 and 10 give "3:5:10:22". Lists with
        // different ids but the same count, min, max and sum compare equal.
        return count + ":" + min + ":" + max + ":" + sum;
    }

    private static HashSet catIdSet(List cats) {
        HashSet ids = new HashSet();
        if (cats == null) return ids;
        for (int i = 0; i < cats.size(); i++) {
            String id = normCatId(categoryIdOf(cats.get(i)));
            // Categories whose normalized id is empty are left out of the set.
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    private static void loadCatalogCategoriesQuiet(Activity activity, boolean movies) {
        try {
            Object prefs = newPrefs(activity);
            String method = movies ? "getVodCategories" : "getSeriesCategories";
            List cats = Collections.emptyList();
            try {
                Object raw = prefs.getClass().getMethod(method).invoke(prefs);
                if (raw instanceof List) cats = (List) raw;
            } catch (Throwable ignored) {}
            if (cats == null || cats.isEmpty()) return;
            if (movies) {
                try {
                    // If applyOrganization throws, the raw stored category order is used.
                    cats = PanelVodCategoriesSync.applyOrganization(activity, cats);
                } catch (Throwable ignored) {}
                vodCats = cats;
            } else {
                seriesCats = cats;
                seriesListReady = true;
            }
        } catch (Throwable ignored) {}
    }

    private static boolean vodCatalogLooksLikeSeries(List vodItems) {
        List seriesItems = allSeriesItems;
        if (vodItems == null || seriesItems == null || vodItems.isEmpty() || seriesItems.isEmpty()) {
            return false;
        }
        HashSet seriesKeys = new HashSet();
        // Only the first 800 series items are keyed, which bounds the cost of this check on large
        // catalogs.
        int limit = Math.min(seriesItems.size(), 800);
        for (int i = 0; i < limit; i++) {
            Object s = seriesItems.get(i);
            int sid = streamIdOf(s);
            if (sid > 0) seriesKeys.add(sid + "|" + titleOf(s));
        }
        if (seriesKeys.isEmpty()) return false;
        int numberedHits = 0;
        int numberedChecked = 0;
        int checked = Math.min(vodItems.size(), 24);
        for (int i = 0; i < checked; i++) {
            Object v = vodItems.get(i);
            int vid = streamIdOf(v);
            if (vid <= 0) continue;
            numberedChecked++;
            if (seriesKeys.contains(vid + "|" + titleOf(v))) numberedHits++;
        }
        // Movies count as series data only with at least 6 numbered items among the first 24 and
        // at least 70% of them matching a series id|title key; 20 numbered with 14 hits gives 70
        // and counts, 13 hits gives 65 and does not.
        return numberedChecked >= 6 && numberedHits * 100 / numberedChecked >= 70;
    }

    private static void dropVodCatalogMemory() {
        allVodItems = Collections.emptyList();
        synchronized (CATALOG_LOCK) {
            vodByCat.clear();
        }
        clearCatServerOk(false);
        todosVodFullFetched = false;
    }

    private static void scheduleMovieCatalogRepair(final Activity activity, boolean force) {
        if (activity == null || movieCatalogRepairRunning) return;
        // The flag is set before submitting and reset in finally, so an early return or an
        // exception does not block later repairs.
        movieCatalogRepairRunning = true;
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The series list must be in memory for vodCatalogLooksLikeSeries to compare
                    // against it.
                    if (allSeriesItems == null || allSeriesItems.isEmpty()) {
                        hydrateFromPrefsCache(activity, false);
                    }
                    boolean poisoned = force || vodCatalogLooksLikeSeries(allVodItems);
                    if (!poisoned) return;
                    Log.w("XPlayVod", "Filmes estava com dados de séries — refetch IPTV");
                    // From here the movie memory stays empty on every early return below.
                    dropVodCatalogMemory();
                    Object prefs = newPrefs(activity);
                    Object session = readSession(activity, prefs);
                    if (session == null) return;
                    Object xt = newXtream();
                    List vodItems = Collections.emptyList();
                    try {
                        Object r = xt.getClass().getMethod("fetchVodStreams", session.getClass()).invoke(xt, session);
                        if (r instanceof List) vodItems = (List) r;
                    } catch (Throwable t) {
                        Log.w("XPlayVod", "fetchVodStreams", t);
                    }
                    if (vodItems == null || vodItems.isEmpty()) {
                        vodItems = fetchAllStreamsFromServer(xt, session, false);
                    }
                    ArrayList vodClean = new ArrayList();
                    HashSet vodSeen = new HashSet();
                    if (vodItems != null) {
                        for (int i = 0; i < vodItems.size(); i++) {
                            Object v = vodItems.get(i);
                            int vid = streamIdOf(v);
                            // Items without a positive id are dropped, and only the first item for
                            // each id is kept.
                            if (vid > 0 && vodSeen.add(vid)) vodClean.add(v);
                        }
                    }
                    // A refetch that is empty or still looks like series is neither saved nor
                    // applied.
                    if (vodClean.isEmpty() || vodCatalogLooksLikeSeries(vodClean)) {
                        Log.w("XPlayVod", "refetch filmes ainda não é VOD n=" + vodClean.size());
                        return;
                    }
                    try {
                        prefs.getClass().getMethod("saveVodStreams", List.class).invoke(prefs, vodClean);
                    } catch (Throwable ignored) {}
                    applyCatalogList(true, vodClean);
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            // The rebind only runs if mode is still 1 when the post runs on the
                            // main thread.
                            if (mode != 1) return;
                            try { VodHubController.rebind(activity); } catch (Throwable ignored) {}
                        }
                    });
                } catch (Throwable t) {
                    Log.w("XPlayVod", "movie catalog repair", t);
                } finally {
                    movieCatalogRepairRunning = false;
                }
            }
        });
    }

    private static void hydrateFromPrefsCache(Context ctx, boolean movies) {
        try {
            Map byCat = movies ? vodByCat : seriesByCat;
            List all = movies ? allVodItems : allSeriesItems;
            boolean byCatEmpty;
            synchronized (CATALOG_LOCK) {
                byCatEmpty = byCat == null || byCat.isEmpty();
            }
            if (!byCatEmpty && all != null && !all.isEmpty()) return;
            // Loading from prefs only happens while the in-memory list is empty.
            if (all != null && !all.isEmpty()) return;
            Object prefs = newPrefs(ctx);
            String method = movies ? "getVodStreams" : "getSeriesList";
            List cached = Collections.emptyList();
            try {
                Object raw = prefs.getClass().getMethod(method).invoke(prefs);
                if (raw instanceof List) cached = (List) raw;
            } catch (Throwable ignored) {}
            if (cached == null || cached.isEmpty()) return;
            int previewCap = 180;
            try {
                if (perfConstrained()) {
                    previewCap = Math.min(180, 800);
                }
            } catch (Throwable ignored) {}
            // Cached lists above previewCap go through applyCatalogPreviewSlice instead of being
            // applied in full.
            if (cached.size() > previewCap) {
                applyCatalogPreviewSlice(movies, cached);
                Log.i("XPlayVod", "hydrate preview slice movies=" + movies + " n=" + cached.size());
            } else {
                applyCatalogList(movies, cached);
                Log.i("XPlayVod", "hydrate cache movies=" + movies + " n=" + cached.size());
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "hydrateFromPrefsCache", t);
        }
    }

    private static void scheduleSeriesCatalogEnsure(final Activity activity) {
        if (activity == null || seriesCatalogEnsureRunning) return;
        seriesCatalogEnsureRunning = true;
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    ensurePreviewHydrated(activity, false);
                    // Series already in memory skip the network entirely; only covers are
                    // prefetched and the view rebound.
                    if (allSeriesItems != null && !allSeriesItems.isEmpty()) {
                        prefetchCatalogCovers(activity, false, 24);
                        MAIN.post(new Runnable() {
                            @Override public void run() {
                                if (mode != 2) return;
                                try { VodHubController.rebind(activity); } catch (Throwable ignored) {}
                            }
                        });
                        return;
                    }
                    seriesStaleRefreshDone = false;
                    Object prefs = newPrefs(activity);
                    Object session = readSession(activity, prefs);
                    if (session == null) return;
                    Object xt = newXtream();
                    List sl = Collections.emptyList();
                    try {
                        Object raw = xt.getClass().getMethod("fetchSeriesAsStreams", session.getClass()).invoke(xt, session);
                        if (raw instanceof List) sl = (List) raw;
                    } catch (Throwable t) {
                        Log.w("XPlayVod", "fetchSeriesAsStreams", t);
                    }
                    if (sl == null || sl.isEmpty()) {
                        sl = fetchAllStreamsFromServer(xt, session, true);
                    }
                    if (sl == null || sl.isEmpty()) {
                        Log.w("XPlayVod", "series ensure: lista vazia do servidor");
                        return;
                    }
                    try { prefs.getClass().getMethod("saveSeriesList", List.class).invoke(prefs, sl); } catch (Throwable ignored) {}
                    // This uses the same 180-item threshold as hydrateFromPrefsCache for choosing
                    // the preview slice.
                    if (sl.size() > 180) {
                        applyCatalogPreviewSlice(false, sl);
                    } else {
                        applyCatalogList(false, sl);
                    }
                    // Categories are fetched only when none are loaded; an empty or failed
                    // response leaves them as they are.
                    if (seriesCats == null || seriesCats.isEmpty()) {
                        try {
                            Object rc = xt.getClass().getMethod("fetchSeriesCategories", session.getClass()).invoke(xt, session);
                            if (rc instanceof List && !((List) rc).isEmpty()) {
                                seriesCats = (List) rc;
                                try {
                                    prefs.getClass().getMethod("saveSeriesCategories", List.class)
                                        .invoke(prefs, seriesCats);
                                } catch (Throwable ignored) {}
                            }
                        } catch (Throwable t) {
                            Log.w("XPlayVod", "series ensure cats", t);
                        }
                    }
                    prefetchCatalogCovers(activity, false, 24);
                    Log.i("XPlayVod", "series ensure ok n=" + sl.size());
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            if (mode != 2) return;
                            try { VodHubController.rebind(activity); } catch (Throwable ignored) {}
                            try { fitVodContentBelowHeader(activity); } catch (Throwable ignored) {}
                            try {
                                // The open category is redrawn with the new list; "__pesquisar__"
                                // and an empty selection are left alone.
                                if (isClassicCatalogVisible() && "__todos__".equals(selectedCatId)) {
                                    showCategoryPosters(activity, "__todos__", "Todos");
                                } else if (isClassicCatalogVisible() && selectedCatId != null
                                    && !selectedCatId.isEmpty() && !"__pesquisar__".equals(selectedCatId)) {
                                    showCategoryPosters(activity, selectedCatId, findCatName(selectedCatId));
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                } catch (Throwable t) {
                    Log.w("XPlayVod", "series catalog ensure", t);
                } finally {
                    seriesCatalogEnsureRunning = false;
                }
            }
        });
    }

    private static void prefetchCatalogCovers(Activity activity, boolean movies, int maxFocusItems) {
        try {
            if (VodCoverLoader.isHeavyPlayback()) return;
            List items = peekCatalogItems(movies);
            if (items == null || items.isEmpty()) return;
            boolean low = false;
            try {
                low = UiPerfMode.isFireStickFamily()
                    || UiPerfMode.isConstrained()
                    || UiPerfMode.isLowEnd()
                    || UiPerfMode.isUserPerfMode();
            } catch (Throwable ignored) {}
            // The cap is never above 8 on low-performance devices or 16 otherwise; maxFocusItems
            // 24 gives 8 or 16.
            int cap = low ? Math.min(maxFocusItems, 8) : Math.min(maxFocusItems, 16);
            // Disk prefetch always runs for each item, but memory prefetch only runs in modes 1 or
            // 2 on devices that are not low-performance.
            boolean posterGrid = (mode == 1 || mode == 2) && !low;
            int limit = Math.min(cap, items.size());
            for (int i = 0; i < limit; i++) {
                String url = posterUrlOf(activity, items.get(i));
                // Null URLs and URLs shorter than 8 characters are skipped.
                if (url == null || url.length() < 8) continue;
                try { PosterDiskCache.prefetchToDisk(url); } catch (Throwable ignored) {}
                if (posterGrid) {
                    try { VodCoverLoader.prefetch(url, 220); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void applyCatalogList(boolean movies, final List streams) {
        if (streams == null || streams.isEmpty()) return;
        // A movie list that resembles the series list is rejected and leaves the current movie
        // data untouched.
        if (movies && vodCatalogLooksLikeSeries(streams)) {
            Log.w("XPlayVod", "ignore vod list copied from series n=" + streams.size());
            return;
        }
        // Indexing works on a copy, so later changes to the caller's list do not reach the stored
        // catalog.
        final ArrayList copy = new ArrayList(streams);
        // Large lists are indexed off the main thread.
        if (copy.size() > 48 && Looper.myLooper() == Looper.getMainLooper()) {
            // The re-entry runs on an IO thread, so it passes the main-looper check and indexes
            // directly.
            IO.execute(new Runnable() {
                @Override public void run() {
                    applyCatalogList(movies, copy);
                }
            });
            return;
        }
        if (movies) {
            allVodItems = copy;
            // indexCatalog takes the opposite flag here: false for movies and true for series.
            indexCatalog(false, copy);
        } else {
            allSeriesItems = copy;
            indexCatalog(true, copy);
        }
        final Activity host = headerHost;
        // Without a header host the lists are still stored, but no one is notified.
        if (host == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                try { VodHubController.onCatalogReady(host, movies); } catch (Throwable ignored) {}
            }
        });
    }

}
