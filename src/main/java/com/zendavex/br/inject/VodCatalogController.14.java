package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Catálogo VOD no próprio painel channelsContent.
 */
public final class VodCatalogController {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two background threads shared by catalog loads. Results go back to the UI through MAIN.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private static volatile int mode = 0;

    private static volatile int catalogGen;
    private static volatile int classicBrowseGen;
    private static int streamLoadGen;
    private static volatile int posterLoadGen;

    private static FrameLayout vodRoot;
    private static LinearLayout catColumn;
    private static LinearLayout posterGrid;
    private static ScrollView posterScroll;
    private static TextView titleView;
    private static TextView emptyView;

    private static List vodCats = Collections.emptyList();
    /**
     * Guards vodByCat.
     */
    private static final Object CATALOG_LOCK = new Object();
    private static final Map vodByCat = new HashMap();
    /**
     * An empty string means no category is selected.
     */
    private static String selectedCatId = "";
    private static String streamShownKey = "";
    private static volatile boolean liveSearchActive;
    private static volatile boolean episodeBrowse;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile boolean sectionImmersive;
    private static volatile String pendingFlatBrowseEntry;

    private static void openKids(Activity act) {
        if (act == null) return;
        Log.i("XPlayVod", "openKids");
        try {
            HomeController.clearReturnHomeFlags();
        } catch (Throwable ignored) {
        }
        try {
            VodCoverLoader.setHeavyPlayback(false);
        } catch (Throwable ignored) {
        }
        try {
            PosterDiskCache.init(act);
        } catch (Throwable ignored) {
        }
        cancelFocusInicioTasks();
        setNavOrigin(11);
        try {
            WatchHistoryController.dismiss(act);
        } catch (Throwable ignored) {
        }
        try {
            JogosDoDiaScreen.hide(act);
        } catch (Throwable ignored) {
        }
        try {
            StreamingHubController.hide();
            StreamingHubController.clearBrowse();
        } catch (Throwable ignored) {
        }
        try {
            hidePlayMusic(act);
        } catch (Throwable ignored) {
        }
        stopSectionPlayback(act);
        // Bump every generation counter before capturing gen. Async callbacks compare their
        // captured value with catalogGen and drop their results once another mode switch has
        // happened.
        catalogGen++;
        streamLoadGen++;
        streamShownKey = "";
        classicBrowseGen++;
        int gen = catalogGen;
        releaseUiForModeSwitch(true, true, false);
        mode = 1;
        episodeBrowse = false;
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        liveSearchActive = false;
        pendingFlatBrowseEntry = null;
        hideCatalogKeyboardOverlay(act);
        HomeController.hide(act);
        stopLiveBeforeVodHub(act);
        forceShowHeaderBar(act);
        ensureVodPanel(act);
        resetVodCatalogSurface(act);
        hideLiveUi(act);
        hideChannelPanelsCompletely(act);
        showVodPanel();
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {
        }
        setClassicCatalogVisible(false);
        highlightTabs(act);
        // vodRoot stays null when channelsContent could not be found, so the panel cannot be
        // shown.
        if (vodRoot == null) {
            Log.e("XPlayVod", "kids panel refs null vodRoot=" + vodRoot);
            Toast.makeText(act, "Painel Kids indisponível.", Toast.LENGTH_LONG).show();
            return;
        }
        if (titleView != null) titleView.setText("Kids");
        wireHeaderFocusChain(act);
        keepHeaderForBrowse(act);
        // Cached categories are reused. The network is used only when none are loaded yet.
        if (vodCats != null && !vodCats.isEmpty()) {
            bindKidsCategories(act, gen);
            return;
        }
        showKidsMessage(act, "Carregando filmes infantis…");
        showProgress(act, true);
        loadCatalogCategories(act, gen, true);
    }

    private static void bindKidsCategories(final Activity act, final int gen) {
        if (act == null || gen != catalogGen || !kidsActive()) return;
        showProgress(act, false);
        final List kidsCats = filterKidsCategories(vodCats);
        if (kidsCats.isEmpty()) {
            showKidsMessage(act, "Nenhuma categoria infantil encontrada neste servidor.");
            return;
        }
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        loadKidsHomeItems(act, gen, kidsCats);
    }

    private static void loadKidsHomeItems(final Activity act, final int gen, final List categories) {
        final ArrayList catIds = new ArrayList();
        for (int i = 0; i < categories.size(); i++) {
            String id = normCatId(categoryIdOf(categories.get(i)));
            // Keeps first-seen order and drops empty or repeated category ids.
            if (!id.isEmpty() && !catIds.contains(id)) catIds.add(id);
        }
        // Upper bound on films in the Kids home: 48 on constrained devices, 80 otherwise.
        final int cap = perfConstrained() ? 48 : 80;
        IO.execute(new Runnable() {
            @Override public void run() {
                final long t0 = SystemClock.elapsedRealtime();
                // buckets runs parallel to catIds, so the final list follows category order no
                // matter which source or thread filled a slot.
                final List[] buckets = new List[catIds.size()];
                final ArrayList fromDisk = new ArrayList();
                final ArrayList missing = new ArrayList();
                for (int i = 0; i < catIds.size(); i++) {
                    String catId = (String) catIds.get(i);
                    // The in-memory copy is used only when the server state for the category is
                    // OK. It is copied under CATALOG_LOCK so later changes to vodByCat do not
                    // affect this pass.
                    if (isCatServerOk(false, catId)) {
                        synchronized (CATALOG_LOCK) {
                            List hit = (List) vodByCat.get(catId);
                            if (hit != null) buckets[i] = new ArrayList(hit);
                        }
                    }
                    if (buckets[i] == null) {
                        // The disk copy is used and also recorded in fromDisk, so it can be
                        // refreshed from the network after the screen is filled.
                        List disk = loadCategoryFromDisk(false, catId);
                        if (disk != null && !disk.isEmpty()) {
                            putCategoryFromDisk(false, catId, disk);
                            buckets[i] = disk;
                            fromDisk.add(catId);
                        }
                    }
                    // missing holds indices into catIds and buckets, not category ids.
                    if (buckets[i] == null) missing.add(Integer.valueOf(i));
                }
                // Checked before and after the network step, because that step can block for up to
                // 25 seconds while the user leaves Kids.
                if (gen != catalogGen) return;
                boolean allOk = missing.isEmpty() || fetchKidsCategoriesParallel(act, catIds, missing, buckets);
                if (gen != catalogGen) return;
                final ArrayList mixed = new ArrayList();
                HashSet seen = new HashSet();
                // Categories are drained in order until cap is reached, not interleaved. With cap
                // 48 and a first category of 60 films, only that category is shown.
                for (int i = 0; i < catIds.size() && mixed.size() < cap; i++) {
                    List items = buckets[i];
                    if (items == null) continue;
                    for (int j = 0; j < items.size() && mixed.size() < cap; j++) {
                        Object item = items.get(j);
                        if (item == null || isAdultCatalogItem(item, false)) continue;
                        int sid = streamIdOf(item);
                        // Duplicates across categories are dropped by stream id. Items whose id is
                        // 0 or negative are never treated as duplicates.
                        if (sid > 0 && !seen.add(Integer.valueOf(sid))) continue;
                        mixed.add(item);
                    }
                }
                Log.i("XPlayKids", "home categorias=" + catIds.size() + " filmes=" + mixed.size()
                    + " disco=" + fromDisk.size() + " rede=" + missing.size()
                    + " ms=" + (SystemClock.elapsedRealtime() - t0)
                    + (allOk ? "" : " (falha parcial)"));
                // The background refresh updates the caches only. It does not change the list
                // already built for this screen.
                if (!fromDisk.isEmpty()) {
                    refreshKidsCategoriesQuietly(act, fromDisk);
                }
                final boolean partialFail = !allOk;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // Checked again on the main thread because the mode may have changed while
                        // this was queued.
                        if (gen != catalogGen || !kidsActive()) return;
                        showProgress(act, false);
                        // An empty result is reported as a connection failure only when some fetch
                        // failed. Otherwise it is reported as no content.
                        if (mixed.isEmpty()) {
                            showKidsMessage(act,
                                partialFail
                                    ? "Falha ao carregar filmes infantis.\nVerifique sua conexão."
                                    : "Nenhum filme infantil disponível no momento.");
                            return;
                        }
                        try {
                            KidsHomeController.bind(act, mixed);
                        } catch (Throwable e) {
                            Log.e("XPlayKids", "home bind", e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocks the calling thread until every missing category is fetched or 25 seconds pass.
     * Returns false if there is no session, any category throws, or the wait times out. Each
     * fetched list is written into buckets at the same index its category has in catIds.
     */
    private static boolean fetchKidsCategoriesParallel(final Activity act, final List catIds, final List missing,
            final List[] buckets) {
        Object session;
        try {
            Object prefs = newPrefs(act);
            session = readSession(act, prefs);
        } catch (Throwable e) {
            return false;
        }
        if (session == null) return false;
        // At most four parallel fetches. With two missing categories only two threads start, so
        // the latch count matches the number of countDown calls.
        final int workers = Math.min(4, missing.size());
        // The shared cursor lets each worker claim the next unclaimed position in missing, so
        // every missing category is fetched exactly once whatever the worker count.
        final AtomicInteger cursor = new AtomicInteger();
        final AtomicBoolean ok = new AtomicBoolean(true);
        final CountDownLatch done = new CountDownLatch(workers);
        for (int w = 0; w < workers; w++) {
            // Workers get their own threads instead of IO because the caller already holds one of
            // IO's two threads while it waits on the latch. Queued workers could sit behind other
            // tasks until the 25 second timeout.
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        Object xtream = newXtream();
                        while (true) {
                            int n = cursor.getAndIncrement();
                            if (n >= missing.size()) break;
                            int idx = ((Integer) missing.get(n)).intValue();
                            String catId = (String) catIds.get(idx);
                            try {
                                List remote = fetchCategoryFromServer(xtream, session, false, catId);
                                storeCategoryItems(false, catId, remote);
                                // Each worker writes only to its own claimed slots. The countDown
                                // in finally and the caller's await make those writes visible to
                                // the caller when the wait succeeds.
                                buckets[idx] = remote;
                            } catch (Throwable e) {
                                ok.set(false);
                                Log.w("XPlayKids", "home cat=" + catId, e);
                            }
                        }
                    } catch (Throwable ignored) {
                        ok.set(false);
                    } finally {
                        done.countDown();
                    }
                }
            }, "xplay-kids-cat").start();
        }
        try {
            // A timeout only marks the result as partial. The workers are not interrupted.
            if (!done.await(25, TimeUnit.SECONDS)) ok.set(false);
        } catch (Throwable ignored) {
            ok.set(false);
        }
        return ok.get();
    }

    /**
     * Fetches one category after another. An empty or null response keeps the existing cached
     * copy. The first exception ends the whole loop.
     */
    private static void refreshKidsCategoriesQuietly(final Activity act, final List catIds) {
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    Object prefs = newPrefs(act);
                    Object session = readSession(act, prefs);
                    if (session == null) return;
                    Object xtream = newXtream();
                    for (int i = 0; i < catIds.size(); i++) {
                        String catId = (String) catIds.get(i);
                        List remote = fetchCategoryFromServer(xtream, session, false, catId);
                        if (remote != null && !remote.isEmpty()) storeCategoryItems(false, catId, remote);
                    }
                } catch (Throwable e) {
                    Log.w("XPlayKids", "refresh quieto", e);
                }
            }
        });
    }

    /**
     * Clears the category column and poster grid and bumps posterLoadGen. Poster loads started for
     * the old grid then no longer match the current generation.
     */
    private static void showKidsMessage(Activity act, String msg) {
        try {
            VodPosterRecycler.hide();
        } catch (Throwable ignored) {
        }
        if (catColumn != null) catColumn.removeAllViews();
        clearPosterGridBitmaps();
        if (posterGrid != null) posterGrid.removeAllViews();
        posterLoadGen++;
        selectedCatId = "";
        setClassicCatalogVisible(false);
        try {
            KidsHomeController.showMessage(act, msg);
        } catch (Throwable ignored) {
        }
    }

    /** Cria/vincula o painel dentro de channelsContent. */
    private static void ensureVodPanel(Activity act) {
        // Looking the root up by tag means repeated calls reuse one panel instead of adding a
        // second root to the window.
        View existing = act.getWindow().getDecorView().findViewWithTag("xplay_vod_root");
        if (existing instanceof FrameLayout) {
            vodRoot = (FrameLayout) existing;
            // The static references can be null while the view still exists, so they are rebuilt
            // from the view tree by position.
            if (titleView == null || catColumn == null || posterGrid == null) {
                rebindPanelRefs(vodRoot);
            }
            try {
                if (vodRoot.getChildCount() > 0) {
                    View main = vodRoot.getChildAt(0);
                    // Only a horizontal layout not tagged as the hub is tagged as the classic
                    // catalog.
                    if (main instanceof LinearLayout
                            && ((LinearLayout) main).getOrientation() == LinearLayout.HORIZONTAL
                            && !"xplay_vod_hub".equals(String.valueOf(main.getTag()))) {
                        main.setTag("xplay_vod_classic");
                    }
                }
            } catch (Throwable ignored) {
            }
            applyVodPanelLayer(vodRoot);
            return;
        }

        View channelsContent = findByName(act, "channelsContent");
        if (!(channelsContent instanceof ViewGroup)) {
            Log.e("XPlayVod", "channelsContent missing");
            return;
        }
        final ViewGroup host = (ViewGroup) channelsContent;

        vodRoot = new FrameLayout(act);
        vodRoot.setTag("xplay_vod_root");
        vodRoot.setVisibility(View.GONE);
        vodRoot.setBackgroundColor(0x00000000);
        vodRoot.setClickable(true);
        vodRoot.setFocusable(false);
        applyVodPanelLayer(vodRoot);
        try {
            // ConstraintLayout params are built by reflection. A 0 by 0 size with all four edges
            // bound to the parent makes the panel fill the host. If the class is absent, the
            // fallback is match_parent frame params.
            Object lp = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams")
                .getConstructor(int.class, int.class)
                .newInstance(0, 0);
            // 0 = parent id
            setIntField(lp, "startToStart", 0);
            setIntField(lp, "endToEnd", 0);
            setIntField(lp, "topToTop", 0);
            setIntField(lp, "bottomToBottom", 0);
            vodRoot.setLayoutParams((ViewGroup.LayoutParams) lp);
        } catch (Throwable ignored) {
            vodRoot.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        float dp = act.getResources().getDisplayMetrics().density;
        LinearLayout main = new LinearLayout(act);
        main.setTag("xplay_vod_classic");
        main.setOrientation(LinearLayout.HORIZONTAL);
        main.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        LinearLayout left = new LinearLayout(act);
        left.setTag("xplay_vod_cat_left");
        left.setOrientation(LinearLayout.VERTICAL);
        left.setBackgroundColor(0x00000000);
        // Fixed-width category column. At density 2.0, 200dp is 400 pixels.
        left.setLayoutParams(new LinearLayout.LayoutParams(Math.round(200 * dp), -1));

        TextView catHeader = new TextView(act);
        catHeader.setText("");
        catHeader.setPadding(Math.round(14 * dp), Math.round(8 * dp), Math.round(14 * dp), Math.round(4 * dp));
        left.addView(catHeader);

        ScrollView catScroll = new ScrollView(act);
        catScroll.setTag("xplay_vod_cat_scroll");
        catScroll.setFillViewport(true);
        catScroll.setFocusable(false);
        catScroll.setFocusableInTouchMode(false);
        catScroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        catColumn = new LinearLayout(act);
        catColumn.setOrientation(LinearLayout.VERTICAL);
        catColumn.setPadding(Math.round(8 * dp), 0, Math.round(8 * dp), Math.round(16 * dp));
        catScroll.addView(catColumn, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the category list take all space below its header.
        left.addView(catScroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout right = new LinearLayout(act);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setBackgroundColor(0x00000000);
        right.setClipChildren(false);
        right.setClipToPadding(false);
        right.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));

        titleView = new TextView(act);
        titleView.setText("Filmes");
        titleView.setTextColor(0xffffffff);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(2);
        titleView.setPadding(Math.round(18 * dp), Math.round(14 * dp),
            Math.round(18 * dp), Math.round(6 * dp));
        right.addView(titleView);

        emptyView = new TextView(act);
        emptyView.setText("Selecione uma categoria à esquerda");
        emptyView.setTextColor(0xff8b93a7);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(Math.round(24 * dp), Math.round(40 * dp), Math.round(24 * dp), Math.round(24 * dp));
        right.addView(emptyView);

        posterScroll = new ScrollView(act);
        posterScroll.setFillViewport(true);
        posterScroll.setFocusable(false);
        posterScroll.setFocusableInTouchMode(false);
        posterScroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        posterScroll.setClipChildren(false);
        posterScroll.setClipToPadding(false);
        posterScroll.setPadding(0, Math.round(4 * dp), 0, Math.round(4 * dp));
        posterScroll.setVisibility(View.GONE);

        posterGrid = new LinearLayout(act);
        posterGrid.setOrientation(LinearLayout.VERTICAL);
        posterGrid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        posterGrid.setClipChildren(false);
        posterGrid.setClipToPadding(false);
        posterGrid.setPadding(Math.round(14 * dp), Math.round(12 * dp), Math.round(14 * dp), Math.round(28 * dp));
        posterScroll.addView(posterGrid, new FrameLayout.LayoutParams(-1, -2));
        right.addView(posterScroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Clipping is turned off along the whole chain up to the host, so children drawn outside
        // their bounds are not cut off.
        main.setClipChildren(false);
        main.setClipToPadding(false);
        vodRoot.setClipChildren(false);
        vodRoot.setClipToPadding(false);
        try {
            host.setClipChildren(false);
            host.setClipToPadding(false);
        } catch (Throwable ignored) {
        }
        main.addView(left);
        main.addView(right);
        vodRoot.addView(main);
        host.addView(vodRoot);
        vodRoot.bringToFront();
        Log.i("XPlayVod", "panel created inside channelsContent");
    }

    /**
     * Zeroing elevation and Z leaves draw order to child order alone. bringToFront then puts the
     * view last among its siblings.
     */
    private static void applyVodPanelLayer(View v) {
        if (v == null) return;
        try { v.setElevation(0f); } catch (Throwable ignored) {}
        try { v.setTranslationZ(0f); } catch (Throwable ignored) {}
        try { v.setZ(0f); } catch (Throwable ignored) {}
        v.bringToFront();
    }

    /**
     * Relies on the exact child positions built in ensureVodPanel. Main is child 0 of root. Left
     * is main's child 0, with the scroll at 1. Right is main's child 1, with title at 0, empty
     * text at 1 and the poster scroll at 2. Any change to that layout order must be mirrored here.
     */
    private static void rebindPanelRefs(FrameLayout root) {
        try {
            if (root.getChildCount() < 1) return;
            View mainChild = root.getChildAt(0);
            if (!(mainChild instanceof LinearLayout)) return;
            LinearLayout main = (LinearLayout) mainChild;
            if (main.getChildCount() < 2) return;
            // A child of an unexpected type throws here. The outer catch then leaves the remaining
            // references as they were.
            LinearLayout left = (LinearLayout) main.getChildAt(0);
            LinearLayout right = (LinearLayout) main.getChildAt(1);
            if (left.getChildCount() >= 2 && left.getChildAt(1) instanceof ScrollView) {
                View c = ((ScrollView) left.getChildAt(1)).getChildAt(0);
                if (c instanceof LinearLayout) catColumn = (LinearLayout) c;
            }
            if (right.getChildCount() >= 1 && right.getChildAt(0) instanceof TextView) {
                titleView = (TextView) right.getChildAt(0);
            }
            if (right.getChildCount() >= 2 && right.getChildAt(1) instanceof TextView) {
                emptyView = (TextView) right.getChildAt(1);
            }
            if (right.getChildCount() >= 3 && right.getChildAt(2) instanceof ScrollView) {
                posterScroll = (ScrollView) right.getChildAt(2);
                View g = posterScroll.getChildAt(0);
                if (g instanceof LinearLayout) posterGrid = (LinearLayout) g;
            }
        } catch (Throwable ignored) {
        }
    }

    private static void showVodPanel() {
        if (vodRoot != null) {
            applyVodPanelLayer(vodRoot);
            vodRoot.setVisibility(View.VISIBLE);
            vodRoot.bringToFront();
            vodRoot.requestLayout();
            vodRoot.invalidate();
        }
    }

    private static void hideVodPanel() {
        hideCatalogKeyboardOverlay(null);
        try { VodHubController.hide(); } catch (Throwable ignored) {}
        if (vodRoot != null) vodRoot.setVisibility(View.GONE);
    }

    /** Esconde painel VOD mesmo se vodRoot estiver nulo. */
    private static void hideVodPanel(Activity act) {
        hideVodPanel();
        if (act == null) return;
        try {
            View byTag = act.getWindow().getDecorView().findViewWithTag("xplay_vod_root");
            if (byTag != null) {
                byTag.setVisibility(View.GONE);
                if (byTag instanceof FrameLayout) vodRoot = (FrameLayout) byTag;
            }
        } catch (Throwable ignored) {}
    }

    private static void hideLiveUi(Activity act) {
        try {
            LiveAdaptiveSpeedOverlay.forceHide(act);
        } catch (Throwable ignored) {
        }
        View ch = findByName(act, "channelsContent");
        View fb = findByName(act, "futebolContainer");
        // The VOD panel lives inside channelsContent, so that container must stay visible while
        // live panels are hidden.
        if (ch != null) ch.setVisibility(View.VISIBLE);
        if (fb != null) fb.setVisibility(View.GONE);
        hideChannelPanelsCompletely(act);
        stopLivePlayback(act, true, true);
    }

    private static void presentLiveBrowse(Activity act) {
        boolean quickGrid = false;
        try {
            quickGrid = LiveQuickGrid.isActive();
        } catch (Throwable ignored) {
        }
        HomeController.hide(act);
        hideVodPanel(act);
        // The wallpaper is hidden while the quick grid is active and shown otherwise.
        if (quickGrid) {
            try {
                UniTvShell.hideWallpaper(act);
            } catch (Throwable ignored) {
            }
        } else {
            try {
                UniTvShell.showWallpaper(act);
            } catch (Throwable ignored) {
            }
        }
        showLiveUi(act);
        forceShowChannelGrid(act);
        try {
            LiveBrowseMiniPlayer.attach(act);
        } catch (Throwable ignored) {
        }
    }

}
