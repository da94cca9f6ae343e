package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Container VOD / Séries: catálogo global em cache, troca de categoria é filtro em memória.
 */
public final class VodCatalogController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two shared background threads serve all catalog loads of this class.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    /** Geração da navegação clássica; respostas de gerações antigas são descartadas. */
    private static volatile int classicBrowseGen;

    private static FrameLayout vodRoot;
    private static ScrollView posterScroll;
    private static LinearLayout posterGrid;
    private static TextView titleView;
    private static TextView emptyView;

    /** 1 = Filmes, 2 = Séries. */
    private static volatile int mode = 0;
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    /**
     * Guards the per-category maps below.
     */
    private static final Object CATALOG_LOCK = new Object();
    private static volatile boolean seriesStaleRefreshDone;
    /** categoryId → itens já em memória. */
    private static final Map<String, List> vodByCat = new HashMap<String, List>();
    private static final Map<String, List> seriesByCat = new HashMap<String, List>();
    /** Quantos itens já foram renderizados na grade (scroll incremental). */
    private static int gridRenderedCount;
    private static boolean gridSeriesMode;
    /** Itens atualmente na grade. */
    private static List gridSourceItems = Collections.emptyList();
    private static String selectedCatId = "";

    private static void openTodosSafely(
        final Activity activity,
        final String catName,
        final boolean series
    ) {
        final int gen = ++todosPublishGen;
        final int browseGen = classicBrowseGen;
        IO.execute(new Runnable() {
            @Override
            public void run() {
                List all = Collections.emptyList();
                try {
                    ensurePreviewHydrated(activity, !series);
                    all = collectTodosFromMemory(series);
                    // Series fallback chain when memory has nothing: the series list cached in
                    // prefs, then fetchSeriesAsStreams, then a full get_series. The first one that
                    // gives a non-empty list wins.
                    if ((all == null || all.isEmpty()) && series) {
                        try {
                            Object prefs = newPrefs(activity);
                            Object cached =
                                prefs.getClass().getMethod("getSeriesList").invoke(prefs);
                            if (cached instanceof List && !((List) cached).isEmpty()) {
                                List parsed = (List) cached;
                                // Lists longer than 180 go through applyCatalogPreviewSlice.
                                // Shorter ones are applied whole.
                                if (parsed.size() > 180) {
                                    applyCatalogPreviewSlice(false, parsed);
                                } else {
                                    applyCatalogList(false, parsed);
                                }
                                all = collectTodosFromMemory(true);
                            }
                            if (all == null || all.isEmpty()) {
                                Object session = readSession(activity, prefs);
                                if (session != null) {
                                    Object xtream = newXtream();
                                    List list = Collections.emptyList();
                                    try {
                                        Object cseries = xtream.getClass()
                                            .getMethod(
                                                "fetchSeriesAsStreams",
                                                session.getClass()
                                            )
                                            .invoke(xtream, session);
                                        if (cseries instanceof List) {
                                            list = (List) cseries;
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                    // Also used when fetchSeriesAsStreams threw, since list is
                                    // then still the empty default.
                                    if (list == null || list.isEmpty()) {
                                        list = fetchAllStreamsFromServer(xtream, session, true);
                                    }
                                    // Persist the network list so the next open is served from the
                                    // prefs branch.
                                    if (list != null && !list.isEmpty()) {
                                        try {
                                            prefs.getClass()
                                                .getMethod("saveSeriesList", List.class)
                                                .invoke(prefs, list);
                                        } catch (Throwable ignored) {
                                        }
                                        if (list.size() > 180) {
                                            applyCatalogPreviewSlice(false, list);
                                        } else {
                                            applyCatalogList(false, list);
                                        }
                                        all = collectTodosFromMemory(true);
                                        Log.i("XPlayVod", "series todos network n=" + list.size());
                                    }
                                }
                            }
                        } catch (Throwable hydrate) {
                            Log.w("XPlayVod", "series todos hydrate", hydrate);
                        }
                    }
                } catch (Throwable ex) {
                    // On failure nothing is posted, so the grid keeps whatever it showed.
                    Log.w("XPlayVod", "collectTodos", ex);
                    return;
                }
                boolean sync = true;
                try {
                    // The incremental sync is skipped only when the full catalog was already
                    // fetched and the list is non-empty.
                    boolean full = series
                            ? todosSeriesFullFetched
                            : todosVodFullFetched;
                    if (full && all != null && !all.isEmpty()) {
                        sync = false;
                    }
                } catch (Throwable ignored) {
                }
                final boolean needSync = sync;
                final List paint = all;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (
                            gen != todosPublishGen ||
                            browseGen != classicBrowseGen
                        ) {
                            return;
                        }
                        if (!"__todos__".equals(selectedCatId)) return;
                        if (series && mode != 2) return;
                        if (!series && mode != 1) return;
                        try {
                            if (
                                VodHubController.isShowing() ||
                                HomeController.isVisible()
                            ) {
                                return;
                            }
                            if (VodDetailController.isVisible()) {
                                return;
                            }
                        } catch (Throwable ignored) {
                        }
                        if (paint != null && !paint.isEmpty()) {
                            // Extend the grid in place only when it already shows the same kind
                            // (Filmes or Séries). The new list must be at least as long, and its
                            // first gridRenderedCount stream ids must match what is painted. That
                            // keeps scroll position and loaded posters. Any other case repaints
                            // from scratch.
                            if (
                                gridRenderedCount > 0 &&
                                gridSeriesMode == series &&
                                gridSourceItems != null &&
                                paint.size() >=
                                gridSourceItems.size() &&
                                sameStreamPrefix(
                                    gridSourceItems,
                                    paint,
                                    gridRenderedCount
                                )
                            ) {
                                gridSourceItems = paint;
                                fillPosterGridUntilScrollable(activity);
                                loadVisiblePendingPosters();
                            } else {
                                displayCategoryItems(
                                    activity,
                                    "__todos__",
                                    catName,
                                    paint,
                                    series
                                );
                            }
                            if (needSync) {
                                startIncrementalCatalogSync(activity);
                            }
                        } else {
                            // An empty list here shows a loading placeholder rather than "no
                            // titles", because a sync may still be on its way to fill it.
                            if (emptyView != null) {
                                emptyView.setText("Carregando…");
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            try {
                                VodPosterRecycler.hide();
                            } catch (Throwable ignored) {
                            }
                            if (posterScroll != null) {
                                posterScroll.setVisibility(View.GONE);
                            }
                            if (needSync) {
                                startIncrementalCatalogSync(activity);
                            }
                        }
                    }
                });
            }
        });
    }

    private static int todosPublishGen = 0;

    /**
     * Pinta a prévia (cache) e atualiza a grade quando o catálogo completo estiver na RAM.
     */
    private static void publishTodosFull(
        final Activity activity,
        final String catName,
        final boolean series
    ) {
        final int gen = ++todosPublishGen;
        final int browseGen = classicBrowseGen;
        // Não repintar a prévia se a grade de Todos já está pintada.
        if (
            gridRenderedCount <= 0 ||
            !"__todos__".equals(selectedCatId) ||
            gridSeriesMode != series
        ) {
            List pre = todosPreview(series);
            if (pre != null && !pre.isEmpty()) {
                displayCategoryItems(activity, "__todos__", catName, pre, series);
            }
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                final List all;
                try {
                    // Filtering runs on the IO pool. Only the result is handed to the main thread.
                    all = withoutAdultCatalog(
                        series ? allSeriesItems : allVodItems,
                        series
                    );
                } catch (Throwable ex) {
                    Log.w("XPlayVod", "publishTodosFull", ex);
                    return;
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (
                            gen != todosPublishGen ||
                            browseGen != classicBrowseGen
                        ) {
                            return;
                        }
                        if (!"__todos__".equals(selectedCatId)) return;
                        if (series && mode != 2) return;
                        if (!series && mode != 1) return;
                        try {
                            if (
                                VodHubController.isShowing() ||
                                HomeController.isVisible()
                            ) {
                                return;
                            }
                            if (VodDetailController.isVisible()) {
                                return;
                            }
                        } catch (Throwable ignored) {
                        }
                        if (all != null && !all.isEmpty()) {
                            displayCategoryItems(
                                activity,
                                "__todos__",
                                catName,
                                all,
                                series
                            );
                        }
                    }
                });
            }
        });
    }

    private static volatile boolean todosVodFullFetched;
    private static volatile boolean todosSeriesFullFetched;

    /** Catálogo completo do servidor (get_series / get_vod_streams) — chamar em background. */
    private static List fetchAllStreamsFromServer(
        Object xtream,
        Object session,
        boolean series
    ) {
        try {
            // Empty extra params ask for the whole catalog of that kind.
            String action = series ? "get_series" : "get_vod_streams";
            String body = (String) xtream.getClass()
                .getMethod(
                    "fetchActionBody",
                    session.getClass(),
                    String.class,
                    String.class
                )
                .invoke(xtream, session, action, "");
            List out = series ? parseSeriesList(body) : parseVodList(body);
            Log.i("XPlayVod", action + " ALL n=" + (out != null ? out.size() : 0));
            // Never returns null. Any failure or null parse gives an empty list.
            return out == null ? Collections.<Object>emptyList() : out;
        } catch (Throwable ex) {
            Log.e("XPlayVod", "fetchAllStreamsFromServer", ex);
            return Collections.emptyList();
        }
    }

    /** Itens de uma categoria via get_series / get_vod_streams com category_id. */
    private static List fetchCategoryFromServer(
        Object xtream,
        Object session,
        boolean series,
        String categoryId
    ) {
        String body = null;
        try {
            String action = series ? "get_series" : "get_vod_streams";
            // The category id is appended to the query as given.
            String params = "&category_id=" + categoryId;
            body = (String) xtream.getClass()
                .getMethod(
                    "fetchActionBody",
                    session.getClass(),
                    String.class,
                    String.class
                )
                .invoke(xtream, session, action, params);
            List out =
                series ? parseSeriesList(body) : parseVodList(body);
            Log.i("XPlayVod", action + " cat=" + categoryId + " n=" + out.size());
            if (out.isEmpty()) {
                return out;
            }
            /*
             * Alguns servidores ignoram category_id na URL e devolvem o
             * catálogo inteiro; nesse caso filtra os itens da categoria.
             */
            int matched = 0;
            for (int i = 0; i < out.size(); i++) {
                if (itemMatchesCategory(out.get(i), categoryId)) {
                    matched++;
                }
            }
            final int partSize = out.size();
            // Treat the reply as the whole catalog when a big page (over 80 items) has only a few
            // items of the asked category, fewer than a quarter. For example, 400 items with 30
            // matches (400 / 4 = 100) gets filtered. 400 items with 150 matches is kept as the
            // category.
            if (
                partSize > 80 &&
                matched > 0 &&
                matched < partSize / 4
            ) {
                // The whole page is still useful, so it is indexed and merged into the global
                // catalog before the category subset is taken.
                indexCatalog(series, out);
                mergeIntoAll(series, out);
                List filtered = new ArrayList();
                for (int i = 0; i < out.size(); i++) {
                    Object item = out.get(i);
                    if (itemMatchesCategory(item, categoryId)) {
                        filtered.add(item);
                    }
                }
                // Não achatar a categoria para um micro-subset.
                if (
                    filtered.size() >= 8 || filtered.size() >= matched
                ) {
                    if (!filtered.isEmpty()) {
                        try {
                            VodCategoryDiskCache.save(series, categoryId, body);
                        } catch (Throwable ignored) {
                        }
                    }
                    return filtered;
                }
                Log.w(
                    "XPlayVod",
                    "cat filter too aggressive cat=" +
                        categoryId +
                        " matched=" +
                        matched +
                        " part=" +
                        partSize +
                        " → keep retagged full page"
                );
            }
            // Otherwise every item is rebuilt under the requested category id, so later lookups by
            // category find it whatever id the server sent.
            List retagged = new ArrayList();
            for (int i = 0; i < out.size(); i++) {
                retagged.add(retagSeriesItem(out.get(i), categoryId));
            }
            VodCategoryDiskCache.save(series, categoryId, body);
            return retagged;
        } catch (Throwable ex) {
            Log.e("XPlayVod", "fetchCategoryFromServer", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Returns null, not an empty list, when the disk has nothing usable, so callers can tell "no
     * cache" apart from an empty category.
     */
    private static List loadCategoryFromDisk(boolean series, String categoryId) {
        try {
            String body = VodCategoryDiskCache.load(series, categoryId);
            if (body == null || body.isEmpty()) return null;
            List parsed = series
                ? parseSeriesList(body)
                : parseVodList(body);
            if (parsed == null || parsed.isEmpty()) return null;
            List out = new ArrayList();
            for (int i = 0; i < parsed.size(); i++) {
                out.add(retagSeriesItem(parsed.get(i), categoryId));
            }
            return out;
        } catch (Throwable ex) {
            Log.w("XPlayVod", "disk cat=" + categoryId, ex);
            return null;
        }
    }

    private static void putCategoryFromDisk(
        boolean series,
        String categoryId,
        List items
    ) {
        String id = normCatId(categoryId);
        if (id.isEmpty() || items == null || items.isEmpty()) return;
        // A category already loaded from the server is never replaced by disk data.
        if (isCatServerOk(series, categoryId)) return;
        Map<String, List> map = series ? seriesByCat : vodByCat;
        synchronized (CATALOG_LOCK) {
            List prev = map.get(id);
            // Keep the in-memory list when it is at least as large. For example, 40 items in
            // memory beat 30 read from disk.
            if (prev != null && !prev.isEmpty() && prev.size() >= items.size()) {
                return;
            }
            // Stored as a new list, so later changes to the caller's list don't reach the map.
            map.put(id, new ArrayList(items));
        }
    }

    /**
     * Order matters: the same ids in a different order compare unequal. Items whose id can't be
     * read count as 0, so two of them compare equal.
     */
    private static boolean sameStreamIds(List a, List b) {
        if (a == null || b == null || a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (streamIdOf(a.get(i)) != streamIdOf(b.get(i))) return false;
        }
        return true;
    }

    /** @param series true = Séries; false = Filmes. */
    private static void displayCategoryItems(
        Activity activity,
        String catId,
        String catName,
        List items,
        boolean series
    ) {
        try {
            // Mode 3 never gets a category painted.
            if (mode == 3) return;
            // Rows whose id starts with "streaming:" still paint while the home screen or the VOD
            // hub is showing. Every other row is suppressed then.
            boolean xplayRow = catId != null && catId.startsWith("streaming:");
            if (
                !xplayRow &&
                (HomeController.isVisible() ||
                    VodHubController.isShowing())
            ) {
                return;
            }
            setCatalogHeader(series, catId, catName);
            hardenPosterClipHierarchy();

            boolean streamingBrowse = false;
            try {
                streamingBrowse = StreamingHubController.isBrowseActive();
            } catch (Throwable ignored) {
            }
            // Rotate only lists of more than 8 items, outside streaming browse and not for
            // xplay_stream_ ids. The rotation amount comes from the platform slot matched in the
            // lowercased category name.
            if (
                !streamingBrowse &&
                items != null &&
                items.size() > 8 &&
                (catId == null || !catId.startsWith("xplay_stream_"))
            ) {
                String nm = catName == null ? "" : catName.toLowerCase(Locale.ROOT);
                int slot = streamPlatformSlot(nm);
                if (slot > 0) {
                    items = rotateCatalog(items, slot);
                }
            }
            // Checked after rotation, so an empty category hides the grid and the recycler and
            // shows the empty message.
            if (items == null || items.isEmpty()) {
                if (emptyView != null) {
                    emptyView.setText("Nenhum título nesta categoria");
                    emptyView.setVisibility(View.VISIBLE);
                }
                try {
                    VodPosterRecycler.hide();
                } catch (Throwable ignored) {
                }
                if (posterScroll != null) {
                    posterScroll.setVisibility(View.GONE);
                }
                return;
            }
            renderPosterGrid(activity, items, series);
            if (streamingBrowse) pinStreamGridFocus();
        } catch (Throwable ex) {
            Log.e("XPlayVod", "displayCategoryItems", ex);
            try {
                if (emptyView != null) {
                    emptyView.setText("Não foi possível carregar esta categoria.");
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void setCatalogHeader(boolean series, String catId, String catName) {
        if (titleView == null) return;
        try {
            String base = series
                ? "Séries"
                : (kidsActive() ? "Kids" : "Filmes");
            String name = catName == null ? "" : catName.trim();
            boolean showName =
                name.length() > 0 &&
                !"__todos__".equals(catId) &&
                !"Todos".equalsIgnoreCase(name) &&
                !base.equalsIgnoreCase(name) &&
                !"Favoritos".equalsIgnoreCase(name);
            if (showName) {
                titleView.setText(base + "\n" + name);
            } else {
                titleView.setText(base);
            }
            titleView.setMaxLines(2);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clipping is turned off from the grid up through the root and its first two nested levels, so
     * poster content drawn past a parent's bounds stays visible. The code expects the main column
     * at child 0 of vodRoot, and the inner container at child 1 of that column.
     */
    private static void hardenPosterClipHierarchy() {
        try {
            if (posterGrid != null) {
                posterGrid.setClipChildren(false);
                posterGrid.setClipToPadding(false);
            }
            if (posterScroll != null) {
                posterScroll.setClipChildren(false);
                posterScroll.setClipToPadding(false);
            }
            if (vodRoot != null) {
                vodRoot.setClipChildren(false);
                vodRoot.setClipToPadding(false);
                if (vodRoot.getChildCount() > 0 && vodRoot.getChildAt(0) instanceof ViewGroup) {
                    ViewGroup mainCol = (ViewGroup) vodRoot.getChildAt(0);
                    mainCol.setClipChildren(false);
                    mainCol.setClipToPadding(false);
                    if (mainCol.getChildCount() > 1 && mainCol.getChildAt(1) instanceof ViewGroup) {
                        ViewGroup inner = (ViewGroup) mainCol.getChildAt(1);
                        inner.setClipChildren(false);
                        inner.setClipToPadding(false);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static List seriesItemsForCategory(String catId) {
        return resolveCategoryItems(catId, true);
    }

    /**
     * The item is rebuilt with the given category. If rebuilding throws, the original item is
     * returned unchanged with its own category. Null stays null.
     */
    private static Object retagSeriesItem(Object item, String categoryId) {
        if (item == null) return null;
        try {
            return newLiveStream(
                streamIdOf(item),
                catalogItemName(item),
                posterUrlOf(item),
                categoryId,
                null
            );
        } catch (Throwable ex) {
            return item;
        }
    }

    private static String categoryIdOf(Object item) {
        if (item == null) return "";
        try {
            Object v = item.getClass().getMethod("getCategoryId").invoke(item);
            return v != null ? String.valueOf(v) : "";
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     * Samples at most the first 50 items. The result is true when fewer than a quarter carry a
     * category id. With 50 sampled, 50 / 4 = 12, so 11 with ids counts as lacking and 12 does not.
     * With fewer than 4 items the threshold is 0, so the result is always false.
     */
    private static boolean catalogItemsLackCategoryIds(List items) {
        if (items == null || items.isEmpty()) return false;
        int checked = Math.min(items.size(), 50);
        int withCat = 0;
        for (int i = 0; i < checked; i++) {
            if (!normCatId(categoryIdOf(items.get(i))).isEmpty()) withCat++;
        }
        return withCat < checked / 4;
    }

    /** Persiste a lista de séries a partir do corpo de {@code get_series}. */
    public static void saveSeriesListFromBody(Object prefs, String body) {
        // A blank body, or one that parses to nothing, leaves the saved list untouched.
        if (prefs == null || body == null || body.trim().isEmpty()) return;
        try {
            List parsed = parseSeriesList(body);
            if (parsed == null || parsed.isEmpty()) return;
            prefs.getClass()
                .getMethod("saveSeriesList", List.class)
                .invoke(prefs, parsed);
            Log.i("XPlayVod", "series list saved: " + parsed.size());
        } catch (Throwable ex) {
            Log.w("XPlayVod", "saveSeriesListFromBody", ex);
        }
    }

    /**
     * Atualiza o prefs com {@code get_series} completo quando o cache está vazio
     * ou sem vínculo de categoria.
     */
    private static List refreshSeriesListIfStale(Object prefs, Object session, List items) {
        // Refresh only when the cached list is empty or lacks category links, and never without a
        // session.
        if (session == null) return items;
        boolean empty = items == null || items.isEmpty();
        boolean staleMeta = !empty && catalogItemsLackCategoryIds(items);
        if (!empty && !staleMeta) return items;
        // The flag is set only after a successful save, so failed attempts are retried on the next
        // call. After one success no further refresh happens for the life of the class.
        if (seriesStaleRefreshDone) {
            return items == null ? Collections.<Object>emptyList() : items;
        }
        try {
            Object xtream = newXtream();
            // This call uses the two-argument fetchActionBody, with no extra params.
            String body = (String) xtream.getClass()
                .getMethod("fetchActionBody", session.getClass(), String.class)
                .invoke(xtream, session, "get_series");
            List fresh = parseSeriesList(body);
            // Accept the fresh list if the cache was empty, or if the fresh list has category ids,
            // or if it is longer than the cached one.
            if (
                fresh != null &&
                !fresh.isEmpty() &&
                (empty ||
                    !catalogItemsLackCategoryIds(fresh) ||
                    fresh.size() > (items == null ? 0 : items.size()))
            ) {
                prefs.getClass()
                    .getMethod("saveSeriesList", List.class)
                    .invoke(prefs, fresh);
                seriesStaleRefreshDone = true;
                Log.i("XPlayVod", "series cache refreshed: " + fresh.size());
                return fresh;
            }
        } catch (Throwable ex) {
            Log.w("XPlayVod", "refreshSeriesListIfStale", ex);
        }
        return items == null ? Collections.<Object>emptyList() : items;
    }

    /** Catálogo já em RAM, sem disparar rede. */
    public static List peekMemoryCatalog(boolean series) {
        // Returns null rather than an empty list when nothing is loaded.
        List items = series ? allSeriesItems : allVodItems;
        return items == null || items.isEmpty() ? null : items;
    }

    /**
     * Returns 0 when the item is null, has no getStreamId, or returns a non-number.
     */
    private static int streamIdOf(Object item) {
        if (item == null) return 0;
        try {
            Object v = item.getClass().getMethod("getStreamId").invoke(item);
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) {
        }
        return 0;
    }

}
