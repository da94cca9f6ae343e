package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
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

/**
 * Ciclo Filmes / Séries via VodHubController.
 */
public final class VodCatalogController {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two background threads serve catalog loads, previews and cover prefetches. UI results are
     * always posted back to MAIN.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    /**
     * 0 is the initial value, 1 is Filmes, 2 is Séries. Background callbacks compare against it to
     * drop results for a section no longer shown.
     */
    private static volatile int mode = 0;
    private static volatile boolean episodeBrowse;
    private static volatile boolean sectionImmersive;
    private static volatile int catalogGen;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile boolean liveSearchActive;

    private static FrameLayout vodRoot;
    private static TextView titleView;
    private static ScrollView posterScroll;
    private static TextView emptyView;

    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();
    /** Cache por categoria. */
    private static final Object CATALOG_LOCK = new Object();
    private static final Map<String, List<Object>> seriesByCat = new HashMap<>();
    private static final Map<String, List<Object>> vodByCat = new HashMap<>();
    /** Categorias que já receberam itens ("s:"/"v:" + id). */
    private static final ConcurrentHashMap<String, Boolean> catServerOk =
            new ConcurrentHashMap<>();
    private static volatile boolean pendingFlatBrowseMovies;
    private static volatile String pendingFlatBrowseEntry;
    private static volatile boolean seriesListReady;

    private static String selectedCatId = "";
    private static String streamShownKey = "";
    private static int streamLoadGen;
    private static void openFilmes(Activity activity) {
        Log.i("XPlayVod", "openFilmes");
        try { HomeController.clearReturnHomeFlags(); } catch (Throwable ignored) {}
        try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
        try { PosterDiskCache.init(activity); } catch (Throwable ignored) {}
        cancelFocusInicioTasks();
        setNavOrigin(3);
        try { WatchHistoryController.dismiss(activity); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.hide(activity); } catch (Throwable ignored) {}
        try { StreamingHubController.hide(); StreamingHubController.clearBrowse(); } catch (Throwable ignored) {}
        try { hidePlayMusic(activity); } catch (Throwable ignored) {}
        stopSectionPlayback(activity);
        // Bumping the generation makes pending callbacks from an earlier open see gen !=
        // catalogGen and return. Capture gen only after this increment.
        catalogGen++;
        streamLoadGen++;
        streamShownKey = "";
        final int gen = catalogGen;

        releaseUiForModeSwitch(true, true, false);
        mode = 1;
        episodeBrowse = false;
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        liveSearchActive = false;
        hideCatalogKeyboardOverlay(activity);
        HomeController.hide(activity);
        stopLiveBeforeVodHub(activity);
        forceShowHeaderBar(activity);
        ensureVodPanel(activity);
        resetVodCatalogSurface(activity);
        hideLiveUi(activity);
        hideChannelPanelsCompletely(activity);
        showVodPanel();
        try { setClassicCatalogVisible(false); } catch (Throwable ignored) {}
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        try { showProgress(activity, false); } catch (Throwable ignored) {}
        highlightTabs(activity);

        // By this point mode is already 1 and the previous section is torn down. A failure here
        // leaves the user on an empty Filmes state with only a toast.
        if (titleView == null || emptyView == null || posterScroll == null) {
            Log.e("XPlayVod", "panel refs null vodRoot=" + vodRoot);
            Toast.makeText(activity, "Painel de filmes indisponível.", Toast.LENGTH_LONG).show();
            return;
        }
        titleView.setText("Filmes");

        wireHeaderFocusChain(activity);
        keepHeaderForBrowse(activity);
        // Cache pode ter séries misturadas nos filmes — limpa a RAM e refaz.
        boolean looksLikeSeries = vodCatalogLooksLikeSeries(allVodItems);
        if (looksLikeSeries) {
            Log.w("XPlayVod", "openFilmes drop series-like vod n=" + allVodItems.size());
            dropVodCatalogMemory();
        }
        try { scheduleMovieCatalogRepair(activity, looksLikeSeries); } catch (Throwable ignored) {}

        try {
            VodHubController.show(activity, true);
        } catch (Throwable e) {
            try { VodHubController.hide(); } catch (Throwable ignored) {}
            setClassicCatalogVisible(true);
            keepHeaderForBrowse(activity);
        }
        // Runs on both paths, so the classic catalog ends hidden even after the fallback above
        // showed it.
        try { setClassicCatalogVisible(false); } catch (Throwable ignored) {}
        keepHeaderForBrowse(activity);

        final boolean hasCachedVod = allVodItems != null && !allVodItems.isEmpty();
        // Waits longer before the incremental sync when there is nothing cached. With cached
        // movies it waits 400 ms, or 700 ms when perfConstrained(). With none it waits 900 ms, or
        // 1600 ms.
        final long syncDelay = hasCachedVod
                ? (perfConstrained() ? 700 : 400)
                : (perfConstrained() ? 1600 : 900);
        IO.execute(new Runnable() {
            @Override public void run() {
                try { ensurePreviewHydrated(activity, true); } catch (Throwable ignored) {}
                try { prefetchCatalogCovers(activity, true, 24); } catch (Throwable ignored) {}
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // Drops the result if the user has since left Filmes or reopened any
                        // section, because both bump catalogGen. The nested delayed sync below
                        // checks only mode, not gen.
                        if (mode != 1 || gen != catalogGen) return;
                        if (isClassicCatalogVisible() && isSectionImmersive()) {
                            enterImmersiveBrowse(activity);
                        } else {
                            keepHeaderForBrowse(activity);
                        }
                        try { VodHubController.onCatalogReady(activity); } catch (Throwable ignored) {}
                        MAIN.postDelayed(new Runnable() {
                            @Override public void run() {
                                if (mode != 1) return;
                                startIncrementalCatalogSync(activity);
                            }
                        }, syncDelay);
                    }
                });
            }
        });
        if (vodCats == null || vodCats.isEmpty()) {
            loadCatalogCategories(activity, gen, true);
        }
    }

    private static void openSeries(Activity activity) {
        Log.i("XPlayVod", "openSeries");
        try { HomeController.clearReturnHomeFlags(); } catch (Throwable ignored) {}
        try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
        try { PosterDiskCache.init(activity); } catch (Throwable ignored) {}
        cancelFocusInicioTasks();
        setNavOrigin(4);
        try { WatchHistoryController.dismiss(activity); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.hide(activity); } catch (Throwable ignored) {}
        try { StreamingHubController.hide(); StreamingHubController.clearBrowse(); } catch (Throwable ignored) {}
        try { hidePlayMusic(activity); } catch (Throwable ignored) {}
        stopSectionPlayback(activity);
        catalogGen++;
        streamLoadGen++;
        streamShownKey = "";
        final int gen = catalogGen;

        releaseUiForModeSwitch(true, true, false);
        mode = 2;
        episodeBrowse = false;
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        liveSearchActive = false;
        hideCatalogKeyboardOverlay(activity);
        HomeController.hide(activity);
        stopLiveBeforeVodHub(activity);
        forceShowHeaderBar(activity);
        ensureVodPanel(activity);
        resetVodCatalogSurface(activity);
        hideLiveUi(activity);
        hideChannelPanelsCompletely(activity);
        showVodPanel();
        try { setClassicCatalogVisible(false); } catch (Throwable ignored) {}
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        try { showProgress(activity, false); } catch (Throwable ignored) {}
        highlightTabs(activity);

        if (titleView == null || emptyView == null || posterScroll == null) {
            Toast.makeText(activity, "Painel de séries indisponível.", Toast.LENGTH_LONG).show();
            return;
        }
        titleView.setText("Séries");

        wireHeaderFocusChain(activity);
        keepHeaderForBrowse(activity);

        try {
            VodHubController.show(activity, false);
        } catch (Throwable e) {
            try { VodHubController.hide(); } catch (Throwable ignored) {}
            setClassicCatalogVisible(true);
            keepHeaderForBrowse(activity);
        }
        try { setClassicCatalogVisible(false); } catch (Throwable ignored) {}
        keepHeaderForBrowse(activity);

        // Cached categories make the series list usable at once. Below, the flag is cleared again
        // while categories or items are still missing.
        if (seriesCats != null && !seriesCats.isEmpty()) {
            seriesListReady = true;
        }
        final boolean hasCachedSeries = allSeriesItems != null && !allSeriesItems.isEmpty();
        // Same timing as Filmes with items cached. With no cached series it waits 700 ms, or 1400
        // ms when perfConstrained().
        final long syncDelay = hasCachedSeries
                ? (perfConstrained() ? 700 : 400)
                : (perfConstrained() ? 1400 : 700);
        try { scheduleSeriesCatalogEnsure(activity); } catch (Throwable ignored) {}
        IO.execute(new Runnable() {
            @Override public void run() {
                try { ensurePreviewHydrated(activity, false); } catch (Throwable ignored) {}
                try { prefetchCatalogCovers(activity, false, 24); } catch (Throwable ignored) {}
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (mode != 2 || gen != catalogGen) return;
                        if (isClassicCatalogVisible() && isSectionImmersive()) {
                            enterImmersiveBrowse(activity);
                        } else {
                            keepHeaderForBrowse(activity);
                        }
                        try { VodHubController.onCatalogReady(activity); } catch (Throwable ignored) {}
                        MAIN.postDelayed(new Runnable() {
                            @Override public void run() {
                                if (mode != 2) return;
                                startIncrementalCatalogSync(activity);
                            }
                        }, syncDelay);
                    }
                });
            }
        });
        // Categories are reloaded only when none are held. Cached items alone do not trigger a
        // load.
        if (seriesCats == null || seriesCats.isEmpty()) {
            seriesListReady = false;
            loadCatalogCategories(activity, gen, false);
        } else if (allSeriesItems == null || allSeriesItems.isEmpty()) {
            seriesListReady = false;
        }
    }

    private static void loadCatalogCategories(final Activity activity, final int gen, final boolean movies) {
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    Object prefs = newPrefs(activity);
                    List<Object> cats = Collections.emptyList();
                    List<Object> cache = Collections.emptyList();
                    String getCatsName = movies ? "getVodCategories" : "getSeriesCategories";
                    String getListName = movies ? "getVodStreams" : "getSeriesList";
                    String fetchCatsName = movies ? "fetchVodCategories" : "fetchSeriesCategories";
                    String saveCatsName = movies ? "saveVodCategories" : "saveSeriesCategories";
                    try {
                        Object o = prefs.getClass().getMethod(getCatsName).invoke(prefs);
                        if (o instanceof List) cats = (List<Object>) o;
                    } catch (Throwable ignored) {}
                    try {
                        Object o = prefs.getClass().getMethod(getListName).invoke(prefs);
                        if (o instanceof List) cache = (List<Object>) o;
                    } catch (Throwable ignored) {}
                    if (cats == null) cats = Collections.emptyList();
                    if (cache == null) cache = Collections.emptyList();

                    Object session = readSession(activity, prefs);
                    // Only the series list is checked for staleness. The movie list cache is used
                    // as read.
                    if (!movies && session != null && !cache.isEmpty()) {
                        cache = refreshSeriesListIfStale(prefs, session, cache);
                    }
                    // Goes to the network only when no categories are stored and a session exists.
                    // A fetched list is saved only if non-empty, so an empty reply is retried on
                    // the next open.
                    boolean needNet = cats.isEmpty() && session != null;
                    if (needNet) {
                        Object xt = newXtream();
                        // Reflection errors and network errors here are not caught locally. They
                        // reach the outer catch, which shows the failure toast.
                        Object o = xt.getClass().getMethod(fetchCatsName, session.getClass()).invoke(xt, session);
                        if (o instanceof List) cats = (List<Object>) o;
                        if (cats != null && !cats.isEmpty()) {
                            try { prefs.getClass().getMethod(saveCatsName, List.class).invoke(prefs, cats); }
                            catch (Throwable ignored) {}
                        }
                    }
                    if (cats == null) cats = Collections.emptyList();
                    // Only movie categories pass through the panel organization. On failure the
                    // unorganized list is kept.
                    if (movies && !cats.isEmpty()) {
                        try { cats = (List) PanelVodCategoriesSync.applyOrganization(activity, cats); }
                        catch (Throwable ignored) {}
                    }

                    if (!cache.isEmpty()) {
                        // Catálogo grande entra primeiro como prévia.
                        if (movies && vodCatalogLooksLikeSeries(cache)) {
                            Log.w("XPlayVod", "skip contaminated vod cache n=" + cache.size());
                        } else if (cache.size() > 180) {
                            applyCatalogPreviewSlice(movies, cache);
                        } else if (movies) {
                            applyCatalogList(true, cache);
                        } else {
                            applyCatalogList(false, cache);
                        }
                    }

                    final List<Object> finalCats = cats;
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            // Hides the progress indicator before the generation check, so a stale
                            // load still clears it.
                            showProgress(activity, false);
                            if (gen != catalogGen) return;
                            // Checks that the mode matches the kind loaded, so a series result is
                            // never bound while Filmes is showing.
                            if (movies ? (mode != 1) : (mode != 2)) return;
                            // In kids mode the empty case shows the kids message instead of the
                            // generic toast. vodCats is updated only when there are categories.
                            if (movies && kidsActive()) {
                                if (finalCats.isEmpty()) {
                                    showKidsMessage(activity,
                                            "Falha ao carregar filmes infantis.\nVerifique sua conexão.");
                                    return;
                                }
                                vodCats = finalCats;
                                bindKidsCategories(activity, gen);
                                return;
                            }
                            if (finalCats.isEmpty()) {
                                Toast.makeText(activity,
                                        movies ? "Nenhuma categoria de filmes." : "Nenhuma categoria de séries.",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (movies) vodCats = finalCats;
                            else {
                                seriesCats = finalCats;
                                seriesListReady = true;
                            }
                            final String flatEntry = pendingFlatBrowseEntry;
                            final boolean flatMovies = pendingFlatBrowseMovies;
                            // A pending flat-browse entry is consumed only by a load of the same
                            // kind. Otherwise it stays pending and the hub is shown.
                            if (flatEntry != null && flatMovies == movies) {
                                pendingFlatBrowseEntry = null;
                                try { VodHubController.hide(); } catch (Throwable ignored) {}
                                setClassicCatalogVisible(true);
                                enterImmersiveBrowse(activity);
                                String norm = flatEntry.trim().toLowerCase(Locale.ROOT);
                                // Only "genero", "genre" or "genres", compared trimmed and
                                // lowercase, open the category rail. Any other entry goes to
                                // applyFlatBrowseEntry.
                                boolean rail = "genero".equals(norm) || "genre".equals(norm) || "genres".equals(norm);
                                setCategoryRailVisible(rail);
                                if (rail) {
                                    bindCategories(activity, finalCats, movies);
                                } else {
                                    applyFlatBrowseEntry(activity, movies, flatEntry);
                                }
                                enterImmersiveBrowse(activity);
                                return;
                            }
                            try {
                                VodHubController.show(activity, movies);
                                setClassicCatalogVisible(false);
                                if (emptyView != null) emptyView.setVisibility(View.GONE);
                                keepHeaderForBrowse(activity);
                            } catch (Throwable e) {
                                try { VodHubController.hide(); } catch (Throwable ignored) {}
                                keepHeaderForBrowse(activity);
                                forceShowHeaderBar(activity);
                                setClassicCatalogVisible(true);
                                bindCategories(activity, finalCats, movies);
                            }
                        }
                    });
                } catch (Throwable e) {
                    Log.e("XPlayVod", "loadCatalogCategories", e);
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            showProgress(activity, false);
                            // The error path checks only the generation, not the mode.
                            if (gen != catalogGen) return;
                            if (movies && kidsActive()) {
                                showKidsMessage(activity,
                                        "Falha ao carregar filmes infantis.\nVerifique sua conexão.");
                            } else {
                                Toast.makeText(activity,
                                        movies ? "Falha ao carregar filmes." : "Falha ao carregar séries.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds one kind's per-category index from scratch. The "s:"/"v:" markers for that kind are
     * dropped too, so no category counts as loaded until storeCategoryItems runs again. A null
     * list leaves the index empty.
     */
    private static void indexCatalog(boolean series, List list) {
        Map<String, List<Object>> map = series ? seriesByCat : vodByCat;
        synchronized (CATALOG_LOCK) {
            map.clear();
            clearCatServerOk(series);
            if (list == null) return;
            HashSet<Integer> seen = new HashSet<>();
            ArrayList<Object> all = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                addItemToCatalog(all, seen, item, categoryIdOf(item), map);
            }
        }
    }

    private static void clearCatServerOk(boolean series) {
        String pfx = series ? "s:" : "v:";
        try {
            ArrayList<String> keys = new ArrayList<>();
            // Keys are gathered first and removed afterwards, so removal does not happen inside
            // the forEach callback.
            catServerOk.forEach((k, v) -> {
                if (k != null && String.valueOf(k).startsWith(pfx)) keys.add(k);
            });
            for (int i = 0; i < keys.size(); i++) catServerOk.remove(keys.get(i));
        } catch (Throwable ignored) {}
    }

    private static boolean isCatServerOk(boolean series, String rawCatId) {
        String cid = normCatId(rawCatId);
        // An id that normalizes to empty never counts as loaded.
        if (cid.isEmpty()) return false;
        return catServerOk.containsKey((series ? "s:" : "v:") + cid);
    }

    private static void addItemToCatalog(List all, HashSet<Integer> seen, Object item,
                                         String rawCatId, Map<String, List<Object>> map) {
        if (item == null) return;
        int sid = streamIdOf(item);
        Integer sidKey = sid;
        // Only positive stream ids enter the deduplicated list. Items with id 0 or below still go
        // into their category bucket.
        if (sid > 0) {
            if (seen.add(sidKey)) {
                all.add(item);
            }
        }
        String cid = normCatId(rawCatId);
        if (cid.isEmpty()) return;
        List<Object> bucket = map.get(cid);
        if (bucket == null) {
            bucket = new ArrayList<>();
            map.put(cid, bucket);
        }
        // Mesmo stream_id já presente na categoria → não duplica
        for (int j = 0; j < bucket.size(); j++) {
            if (streamIdOf(bucket.get(j)) == sid) return;
        }
        bucket.add(item);
    }

    /** Guarda os itens de uma categoria e os junta ao catálogo geral. */
    private static void storeCategoryItems(boolean series, String rawCatId, List items) {
        String cid = normCatId(rawCatId);
        if (cid.isEmpty()) return;
        Map<String, List<Object>> map = series ? seriesByCat : vodByCat;
        // Stores a copy, so later changes to the caller's list do not reach the index. The bucket
        // replaces the category's previous contents entirely.
        ArrayList<Object> bucket = new ArrayList<>();
        if (items != null) bucket.addAll(items);
        String pfx;
        synchronized (CATALOG_LOCK) {
            map.put(cid, bucket);
            mergeIntoAll(series, bucket);
            pfx = series ? "s:" : "v:";
        }
        // The marker is written outside CATALOG_LOCK. A category that came back empty loses its
        // marker and is not treated as loaded.
        if (!bucket.isEmpty()) catServerOk.put(pfx + cid, Boolean.TRUE);
        else catServerOk.remove(pfx + cid);
        // Anexa os itens novos na grade "todos" se estiver visível.
        noteTodosBatch(series, bucket);
    }

    /** Anexa o lote na grade "todos" quando ela está aberta no modo atual. */
    private static void noteTodosBatch(final boolean series, List batch) {
        if (batch == null || batch.isEmpty()) return;
        // Only the "__todos__" grid of the matching mode (1 movies, 2 series) is extended.
        if (!"__todos__".equals(selectedCatId)) return;
        if (series && mode != 2) return;
        if (!series && mode != 1) return;
        // Posts a snapshot. The conditions are checked again on the main thread because the
        // selection or mode can change before the post runs.
        final ArrayList<Object> copy = new ArrayList<>(batch);
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (!"__todos__".equals(selectedCatId)) return;
                if (series && mode != 2) return;
                if (!series && mode != 1) return;
                extendTodosGrid(copy, series);
            }
        });
    }
}
