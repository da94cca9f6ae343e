package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Two IO threads, so at most two category loads or curated builds run at once.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private static final String FAV_CAT_ID = "__favoritos__";
    private static final String CAT_ID_TODOS = "__todos__";

    private static final int CAT_ROW_CHUNK = 24;

    private static volatile int catalogGen = 0;

    private static volatile int classicBrowseGen = 0;

    private static volatile Activity headerHost = null;

    /**
     * 1 means movies and 2 means series, as the checks below show.
     */
    private static volatile int mode = 0;

    private static LinearLayout catColumn = null;
    private static TextView emptyView = null;
    private static ScrollView posterScroll = null;

    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();
    private static final Object CATALOG_LOCK = new Object();

    private static final Map seriesByCat = new HashMap<>();
    private static final Map vodByCat = new HashMap<>();

    private static volatile boolean todosSeriesFullFetched = false;
    private static volatile boolean todosVodFullFetched = false;
    private static volatile boolean bgCatSyncRunning = false;
    private static int todosPublishGen = 0;

    /** Evita dupla busca HTTP da mesma categoria em paralelo. */
    private static final ConcurrentHashMap loadingCats = new ConcurrentHashMap<>();

    private static int catBindGen = 0;

    /** Lista única da grade "Todos". */
    private static List gridSourceItems = Collections.emptyList();
    /** Tracking incremental (evita recontar a grade toda a cada anexo). */
    private static final HashSet gridSeenIds = new HashSet<>();
    private static List gridSeenFor = null;
    private static int gridRenderedCount = 0;
    private static boolean gridSeriesMode = false;

    private static void extendTodosGrid(List batch, boolean series) {
        if (batch == null || batch.isEmpty()) return;
        // Once the grid has rendered, a batch of the other kind is dropped, so movies and series
        // never mix in one grid.
        if (gridRenderedCount > 0 && gridSeriesMode != series) return;
        // gridSourceItems may start as the immutable empty list, so it is copied into an ArrayList
        // before appending. The seen-id set is reset to match.
        if (!(gridSourceItems instanceof ArrayList)) {
            ArrayList a = new ArrayList();
            if (gridSourceItems != null) a.addAll(gridSourceItems);
            gridSourceItems = a;
            gridSeenIds.clear();
            gridSeenFor = null;
        }
        // Compares by identity: the seen-id set is rebuilt only when gridSourceItems now points at
        // a different list, not on every batch.
        if (gridSeenFor != gridSourceItems) {
            gridSeenIds.clear();
            List src = gridSourceItems;
            if (src != null) {
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < src.size(); i++) {
                    int sid = streamIdOf(src.get(i));
                    if (sid > 0) gridSeenIds.add(sid);
                }
            }
            gridSeenFor = gridSourceItems;
        }
        ArrayList arr = (ArrayList) gridSourceItems;
        int added = 0;
        for (int i = 0; i < batch.size(); i++) {
            Object it = batch.get(i);
            if (it == null) continue;
            if (isAdultCatalogItem(it, series)) continue;
            int sid = streamIdOf(it);
            // Items with a non-positive stream id are never deduplicated and are always appended.
            if (sid > 0 && !gridSeenIds.add(sid)) continue;
            arr.add(it);
            added++;
        }
        if (added == 0) return;
        gridSeriesMode = series;
        // Only the first non-empty batch calls displayCategoryItems. Later batches are appended to
        // the same list instance that was passed there.
        if (gridRenderedCount <= 0) {
            Activity host = headerHost;
            if (host != null) {
                String lbl = series ? "Séries" : "Filmes";
                displayCategoryItems(host, CAT_ID_TODOS, lbl, arr, series);
            }
        }
    }

    private static List collectTodosFromMemory(boolean series) {
        ArrayList out = new ArrayList();
        HashSet seen = new HashSet();
        Map m = series
                ? seriesByCat
                : vodByCat;
        ArrayList values = new ArrayList();
        // Only the list references are copied under the lock. The lists themselves are read after
        // it is released.
        synchronized (CATALOG_LOCK) {
            if (m != null) {
                for (Object v : m.values())
                    if (v instanceof List) values.add(v);
            }
        }
        for (int i = 0; i < values.size(); i++) {
            addTodosUnique(out, seen, (List) values.get(i), series);
        }
        // Category buckets go first, so their order wins, and the flat list only adds ids not seen
        // yet.
        addTodosUnique(out, seen, series ? allSeriesItems : allVodItems, series);
        return out;
    }

    private static void addTodosUnique(List out, HashSet seen, List src, boolean series) {
        if (src == null) return;
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < src.size(); i++) {
            Object it = src.get(i);
            if (it == null) continue;
            if (isAdultCatalogItem(it, series)) continue;
            int sid = streamIdOf(it);
            if (sid > 0 && !seen.add(sid)) continue;
            out.add(it);
        }
    }

    private static void mergeIntoAll(boolean series, List add) {
        if (add == null || add.isEmpty()) return;
        List dst = series ? allSeriesItems : allVodItems;
        if (dst == null || dst.isEmpty() || !(dst instanceof ArrayList)) {
            dst = new ArrayList();
            if (series) allSeriesItems = dst;
            else allVodItems = dst;
        }
        HashSet seen = new HashSet();
        for (int i = 0; i < dst.size(); i++) {
            int sid = streamIdOf(dst.get(i));
            if (sid > 0) seen.add(sid);
        }
        HashSet seenTitle = null;
        // For movies, an item whose "id|title" key matches one of the first 800 series items is
        // skipped. For example, a series item with id 42 and title "X" blocks a movie with id 42
        // and title "X".
        if (!series && allSeriesItems != null && !allSeriesItems.isEmpty()) {
            seenTitle = new HashSet();
            int cap = Math.min(allSeriesItems.size(), 800);
            for (int i = 0; i < cap; i++) {
                Object it = allSeriesItems.get(i);
                int sid = streamIdOf(it);
                if (sid > 0) seenTitle.add(sid + "|" + titleOf(it));
            }
        }
        for (int i = 0; i < add.size(); i++) {
            Object it = add.get(i);
            int sid = streamIdOf(it);
            // Unlike addTodosUnique, items with a non-positive stream id are never merged.
            if (sid <= 0 || !seen.add(sid)) continue;
            if (seenTitle != null && seenTitle.contains(sid + "|" + titleOf(it))) continue;
            dst.add(it);
        }
    }

    private static List todosPreview(boolean series) {
        ArrayList out = new ArrayList();
        // Preview size is capped at 40 items on constrained devices and 200 otherwise.
        int cap = perfConstrained() ? 40 : 200;
        List all = series ? allSeriesItems : allVodItems;
        if (all != null) {
            for (int i = 0; i < all.size() && out.size() < cap; i++) {
                Object it = all.get(i);
                if (isAdultCatalogItem(it, series)) continue;
                out.add(it);
            }
            // The flat list is preferred. Category buckets are used, in category order, only when
            // it yields nothing.
            if (!out.isEmpty()) return out;
        }
        Map m = series ? seriesByCat : vodByCat;
        List cats = series ? seriesCats : vodCats;
        if (cats != null) {
            for (int ci = 0; ci < cats.size() && out.size() < cap; ci++) {
                Object c = cats.get(ci);
                String name = "";
                try {
                    Object n = c.getClass().getMethod("getCategoryName").invoke(c);
                    if (n != null) name = String.valueOf(n);
                } catch (Throwable ignored) {}
                // Categories are skipped when either their name or their id is classed as adult.
                if (AdultContentController.isAdultName(name)
                        || AdultContentController.isAdultName(categoryIdOf(c))) continue;
                String cid = normCatId(categoryIdOf(c));
                List cached = (List) m.get(cid);
                if (cached == null) continue;
                for (int j = 0; j < cached.size() && out.size() < cap; j++) {
                    Object it = cached.get(j);
                    if (!isAdultCatalogItem(it, series)) out.add(it);
                }
            }
        }
        return out;
    }

    private static String firstRealCatId(boolean series) {
        List cats = series ? seriesCats : vodCats;
        if (cats == null || cats.isEmpty()) return null;
        String id = categoryIdOf(cats.get(0));
        return (id == null || id.isEmpty()) ? null : id;
    }

    private static String selectedCatId = "";

    /** Leitura barata (sem HTTP, sem disco): cache em memória. */
    private static List peekCategoryMapBucket(String catId, boolean series) {
        String k = normCatId(catId);
        if (k.isEmpty()) return null;
        Map m = series ? seriesByCat : vodByCat;
        synchronized (CATALOG_LOCK) {
            List l = (List) m.get(k);
            if (l == null || l.isEmpty()) return null;
            return new ArrayList(l);
        }
    }

    private static List resolveCategoryItems(String catId, boolean series) {
        if (FAV_CAT_ID.equals(catId)) return resolveFavoriteItems(series);
        Map m = series ? seriesByCat : vodByCat;
        if (CAT_ID_TODOS.equals(catId)) {
            boolean full = series ? todosSeriesFullFetched : todosVodFullFetched;
            if (full) {
                List all = series ? allSeriesItems : allVodItems;
                if (all != null && !all.isEmpty()) return withoutAdultCatalog(all, series);
            }
            // Primeira tela: mostra o preview em memória.
            List prev = todosPreview(series);
            if (prev != null && !prev.isEmpty()) return prev;
            String firstId = firstRealCatId(series);
            if (firstId != null) {
                boolean has = false;
                synchronized (CATALOG_LOCK) {
                    has = m.containsKey(normCatId(firstId));
                }
                // An empty, non-null list here means the first category is already cached and has
                // nothing to show; null means nothing is cached yet. Callers can tell "loaded but
                // empty" from "still loading".
                if (has) return prev;
            }
            return null;
        }
        return peekCategoryMapBucket(catId, series);
    }

    /**
     * Thread de UI NUNCA faz IO nem dispara HTTP longo.
     * - peek instantâneo se não bloqueado
     * - cascata em IO: disco -> (se fraco) servidor, tudo fora da main
     */
    private static void requestCategoryItems(final Activity a, final String catId,
                                             final String catName, final boolean series) {
        if (FAV_CAT_ID.equals(catId)) {
            showFavoritePosters(a, series);
            return;
        }
        if (CAT_ID_TODOS.equals(catId)) {
            requestTodosFullCatalog(a, catName, series);
            return;
        }
        if (catId == null || catId.isEmpty()) {
            displayCategoryItems(a, catId, catName, Collections.emptyList(), series);
            return;
        }

        // The "s:"/"v:" prefix keeps a series category and a movie category with the same id from
        // blocking each other.
        final String key = (series ? "s:" : "v:") + normCatId(catId);
        // A non-null result means another task is already loading this key, so this call polls the
        // cache instead of making a second HTTP request.
        if (loadingCats.putIfAbsent(key, Boolean.TRUE) != null) {
            scheduleCategoryWait(a, catId, catName, series, key);
            return;
        }

        // Generations are captured before the IO hop. Results posted after the user changed
        // catalog or browse view are then dropped in postCategoryDisplay.
        final int gen = catalogGen;
        final int browseGen = classicBrowseGen;
        IO.execute(new Runnable() {
            public void run() {
                try { ensurePreviewHydrated(a, !series); } catch (Throwable ig) {}
                // Disco/memória primeiro (barato) — nunca bloquear a main.
                List ready = peekCategoryMapBucket(catId, series);
                final boolean catServerOk = isCatServerOk(series, catId);
                // Disk is read only when the server is not flagged OK for this category. A disk
                // copy replaces the memory copy only if that is empty or the disk copy is larger.
                if (!catServerOk) {
                    List disk = loadCategoryFromDisk(series, catId);
                    if (disk != null && !disk.isEmpty()) {
                        putCategoryFromDisk(series, catId, disk);
                        if (ready == null || ready.isEmpty() || disk.size() > ready.size()) {
                            ready = disk;
                            postCategoryDisplay(a, gen, browseGen, catId, catName, ready, series);
                        }
                    }
                }
                if (ready == null || ready.isEmpty()) {
                    ready = peekCategoryMapBucket(catId, series);
                    if (ready != null && !ready.isEmpty()) {
                        postCategoryDisplay(a, gen, browseGen, catId, catName, ready, series);
                    }
                }

                boolean hasFresh = ready != null && !ready.isEmpty();
                // The server is needed when nothing was found, or when the server is not flagged
                // OK for this category and fewer than 8 items are cached.
                boolean needsServer = !hasFresh || (!isCatServerOk(series, catId) && ready.size() < 8);
                if (!needsServer) {
                    // Every exit after the putIfAbsent must remove the key, or later requests for
                    // this category would only ever poll.
                    loadingCats.remove(key);
                    return;
                }

                // Servidor em IO threads (fora UI). Preview curto não mata o fetch.
                List vodOut = Collections.emptyList();
                try {
                    Object prefs = newPrefs(a);
                    Object sess = readSession(a, prefs);
                    if (sess != null) {
                        Object xt = newXtream();
                        vodOut = fetchCategoryFromServer(xt, sess, series, catId);
                    }
                    if (vodOut != null && !vodOut.isEmpty()) {
                        List merge = peekCategoryMapBucket(catId, series);
                        // A server reply smaller than the cached bucket and under 8 items is not
                        // stored. This keeps a short or partial reply from replacing a fuller
                        // cache.
                        if (merge != null && !merge.isEmpty()
                                && vodOut.size() < merge.size() && vodOut.size() < 8) {
                            Log.w("XPlayVod", "skip tiny overwrite cat=" + catId
                                    + " new=" + vodOut.size() + " cur=" + merge.size());
                        } else {
                            storeCategoryItems(series, catId, vodOut);
                        }
                    } else if (ready == null || ready.isEmpty()) {
                        storeCategoryItems(series, catId, vodOut);
                    }
                } catch (Throwable t) {
                    Log.e("XPlayVod", "requestCategory " + catId, t);
                } finally {
                    loadingCats.remove(key);
                }
                // If the cache holds more than the server returned, the cache is shown unless
                // those same ids were already posted. Otherwise the server list is shown when
                // nothing was shown yet or its ids differ.
                List finalBucket = peekCategoryMapBucket(catId, series);
                if (finalBucket != null && !finalBucket.isEmpty()
                        && (vodOut == null || vodOut.isEmpty() || vodOut.size() < finalBucket.size())) {
                    if (ready == null || !sameStreamIds(ready, finalBucket)) {
                        postCategoryDisplay(a, gen, browseGen, catId, catName, finalBucket, series);
                    }
                } else if (ready == null || ready.isEmpty()
                        || (vodOut != null && !vodOut.isEmpty() && !sameStreamIds(ready, vodOut))) {
                    postCategoryDisplay(a, gen, browseGen, catId, catName, vodOut, series);
                }
            }
        });
    }

    /** Enquanto outra thread carrega a categoria, apenas espera cache — sem 2º HTTP. */
    private static void scheduleCategoryWait(final Activity a, final String want,
                                             final String catName, final boolean series,
                                             final String key) {
        final int gen = catalogGen;
        final int browseGen = classicBrowseGen;
        final int[] tries = {0};
        final Runnable tick = new Runnable() {
            @Override public void run() {
                // Stops silently once the catalog or browse generation changes or another category
                // is selected.
                if (gen != catalogGen || browseGen != classicBrowseGen) return;
                if (!want.equals(selectedCatId)) return;
                tries[0]++;
                List cur = peekCategoryMapBucket(want, series);
                boolean busy = loadingCats.containsKey(key);
                boolean good = cur != null && !cur.isEmpty();
                // Shows the cache once it has at least 8 items, once the other load has finished,
                // or after 12 ticks (about 3 s).
                if (good && (cur.size() >= 8 || !busy || tries[0] >= 12)) {
                    postCategoryDisplay(a, gen, browseGen, want, catName, cur, series);
                    // If the other load finished with fewer than 8 items within the first 4 ticks,
                    // a fresh request is started.
                    if (!busy && cur.size() < 8 && tries[0] <= 4) {
                        requestCategoryItems(a, want, catName, series);
                    }
                    return;
                }
                // Gives up after 24 ticks: 200 ms first, then every 250 ms, about 6 s in all.
                if (tries[0] >= 24) return;
                MAIN.postDelayed(this, 250);
            }
        };
        MAIN.postDelayed(tick, 200);
    }

    private static void postCategoryDisplay(final Activity a, final int gen,
            final int browseGen, final String want, final String catName,
            final List ready, final boolean series) {
        MAIN.post(new Runnable() {
            public void run() {
                // Drops stale results: a changed generation, a mode not matching the kind (1
                // movies, 2 series), a different selected category, or the hub or home screen
                // being visible.
                if (gen != catalogGen) return;
                if (browseGen != classicBrowseGen) return;
                if (series && mode != 2) return;
                if (!series && mode != 1) return;
                if (!want.equals(selectedCatId)) return;
                try {
                    if (VodHubController.isShowing() || HomeController.isVisible()) return;
                } catch (Throwable ignored) {}
                displayCategoryItems(a, want, catName, ready, series);
            }
        });
    }

    private static void requestTodosFullCatalog(final Activity a, final String catName,
                                                final boolean series) {
        List preview = todosPreview(series);
        if (preview != null && !preview.isEmpty()) displayCategoryItems(a, CAT_ID_TODOS, catName, preview, series);
        else {
            if (emptyView != null) {
                emptyView.setText("Carregando…");
                emptyView.setVisibility(View.VISIBLE);
            }
            if (posterScroll != null) posterScroll.setVisibility(View.GONE);
        }
        // The preview or the "Carregando…" placeholder is shown at once. The full list then
        // arrives through the background sync.
        if (!bgCatSyncRunning) startIncrementalCatalogSync(a);
    }

    /** Primeiros N streams batem na mesma ordem. */
    private static boolean sameStreamPrefix(List a, List b, int n) {
        if (a == null || b == null) return false;
        // Compares at most n leading items. For example, ids [5,7,9] against [5,7] with n=3
        // compare two items and match.
        int max = Math.min(n, Math.min(a.size(), b.size()));
        if (max <= 0) return false;
        int match = 0;
        for (int i = 0; i < max; i++) {
            int sa = streamIdOf(a.get(i));
            int sb = streamIdOf(b.get(i));
            // Any non-positive id or an empty overlap counts as a mismatch.
            if (sa <= 0 || sb <= 0) return false;
            if (sa != sb) return false;
            match++;
        }
        return match == max;
    }

    /** Lançamentos / Recentes: monta a lista em IO (lançamentos: mais recentes primeiro). */
    private static void openCuratedBrowse(final Activity a, final String catId,
            final String catName, final boolean series) {
        final int gen = ++todosPublishGen;
        final int browseGen = classicBrowseGen;
        final boolean newestFirst = "__lancamentos__".equals(catId);
        IO.execute(new Runnable() {
            public void run() {
                final ArrayList ready = new ArrayList();
                try {
                    List src = collectTodosFromMemory(series);
                    if (src == null || src.isEmpty())
                        src = series ? allSeriesItems : allVodItems;
                    if (src != null && newestFirst) {
                        // "__lancamentos__" walks the source backwards, so the last collected
                        // items come first.
                        for (int i = src.size() - 1; i >= 0; i--) {
                            Object it = src.get(i);
                            if (it == null || isAdultCatalogItem(it, series)) continue;
                            ready.add(it);
                        }
                    } else {
                        addTodosUnique(ready, new HashSet(), src, series);
                    }
                } catch (Throwable t) {
                    Log.w("XPlayVod", "openCurated", t);
                }
                MAIN.post(new Runnable() {
                    public void run() {
                        if (gen != todosPublishGen || browseGen != classicBrowseGen) return;
                        if (!catId.equals(selectedCatId)) return;
                        if (series && mode != 2) return;
                        if (!series && mode != 1) return;
                        try {
                            if (VodHubController.isShowing() || HomeController.isVisible()) return;
                        } catch (Throwable ignored) {}
                        // With nothing to show, a placeholder is shown only if the grid is still
                        // empty, and the background sync is started.
                        if (ready.isEmpty()) {
                            if (emptyView != null && gridRenderedCount <= 0) {
                                emptyView.setText("Carregando…");
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            if (!bgCatSyncRunning) startIncrementalCatalogSync(a);
                            return;
                        }
                        displayCategoryItems(a, catId, catName, ready, series);
                    }
                });
            }
        });
    }

    /** Monta categorias em lotes de 24 por post na main. */
    private static void appendCategoryRowsLater(final Activity a, final List cats,
                                                final int start, final float dens,
                                                final boolean movies, final int bindGen) {
        MAIN.post(new Runnable() {
            public void run() {
                // A newer bind bumps catBindGen, which ends this chain of posts.
                if (bindGen != catBindGen) return;
                if (a == null || catColumn == null || cats == null) return;
                if (movies && mode != 1) return;
                if (!movies && mode != 2) return;
                // Rows are added 24 per main-thread post. For example, 60 categories take three
                // posts: 24, 24, then 12.
                int end = Math.min(cats.size(), start + CAT_ROW_CHUNK);
                for (int i = start; i < end; i++) {
                    try {
                        Object c = cats.get(i);
                        String id = String.valueOf(
                            c.getClass().getMethod("getCategoryId").invoke(c));
                        String name = String.valueOf(
                            c.getClass().getMethod("getCategoryName").invoke(c));
                        addCategoryRow(a, dens, id, name, movies);
                    } catch (Throwable ignored) {}
                }
                if (end < cats.size()) {
                    appendCategoryRowsLater(a, cats, end, dens, movies, bindGen);
                } else {
                    // Focus is wired only after the last chunk, once every row exists.
                    wireCategoryColumnFocus(a);
                }
            }
        });
    }

}
