package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeController {

    private static final int CAT_ICON_BALL = 1;
    private static final int CAT_ICON_CROSS = 12;
    private static final int CAT_ICON_GLOBE = 9;
    private static final int CAT_ICON_HEART = 10;
    private static final int CAT_ICON_KIDS = 5;
    private static final int CAT_ICON_MOVIE = 6;
    private static final int CAT_ICON_MUSIC = 8;
    private static final int CAT_ICON_NEWS = 4;
    private static final int CAT_ICON_SERIES = 7;
    private static final int CAT_ICON_STAR = 11;
    private static final int CAT_ICON_TROPHY = 2;
    private static final int CAT_ICON_TV = 3;
    private static final int HOME_CAT_ART_CACHE_MAX = 48;
    private static final int HOME_CAT_ART_MAX_PX = 192;
    private static final int HOME_STRIP_CATEGORIES = 0;
    private static final int HOME_STRIP_CHANNELS = 1;

    public static final String TAG_BTN_INICIO = "xplay_btn_inicio";
    private static final String TAG_HOME_CAT = "home_cat_tile";
    private static final int TAG_HOME_CAT_ID = 1489029745;
    private static final int TAG_HOME_CAT_NAME = 1489029746;
    private static final int TAG_HOME_CHAN_NAME = 1489029747;
    private static final int TAG_HOME_FOCUS_FG = 1488982321;
    public static final String TAG_HOME_ROOT = "xplay_home_root_v14";
    public static final String TAG_HOME_PREVIEW = "xplay_home_preview";
    private static final String TAG_HOME_STREAM = "xplay_home_stream_card";
    private static final int TAG_MARQUEE_TRIES = 1489029748;
    private static final int PRIMED_HOME_KEEP = 48;
    private static final int PRIMED_HOME_KEEP_TIGHT = 16;

    private static long lastChannelOkMs;
    private static volatile int channelClickArmId = -1;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static volatile int attachPreviewGen;
    private static volatile int attachPreviewRetryLeft;
    private static volatile boolean bootStripSettling;

    private static FrameLayout homeRoot;
    private static ScrollView homeScroll;

    private static ImageView heroImage;

    private static FrameLayout livePreviewFrame;
    private static TextView liveBadge;
    private static TextView liveChannelName;

    private static LinearLayout continueRow;
    private static LinearLayout channelsRow;
    private static HorizontalScrollView channelsHsv;
    private static TextView channelsSectionTitle;
    private static View channelsVerTodos;
    private static boolean channelRowBinding;

    private static FrameLayout livePreviewHost;

    private static LinearLayout contentColumn;
    private static LinearLayout featuredRow;
    private static LinearLayout streamingRow;
    private static LinearLayout moviesGrid;
    private static LinearLayout launchesRow;
    private static LinearLayout historyLiveRow;
    private static View moviesVerTodos;
    private static View heroCta;
    private static TextView heroTitle;
    private static TextView heroSubtitle;
    private static TextView heroDesc;
    private static TextView heroBadge;

    private static Object heroItem;
    private static boolean heroIsSeries;
    private static long heroResumeMs;
    private static String heroProgressKey;
    private static int heroStreamId;
    private static Object previewStream;
    private static int previewStreamId;
    private static int fixedPreviewW;
    private static int fixedPreviewH;
    private static int homeChannelLogoSize;
    private static int homeChannelTileW;
    private static int homeStreamCardW;
    private static int homeStreamCardH;
    private static int lastBoundChannelSlots;
    private static volatile int homeCatBindGen;
    private static volatile int homeLogoWarmGen;
    private static volatile String pendingPrefetchCatId;
    private static int homeStripMode = 0;

    private static String selectedLiveCategoryId;
    private static String selectedLiveCategoryName;

    private static volatile boolean returnHomeAfterDetail;
    private static volatile boolean returnHomeAfterLiveFs;
    private static volatile boolean returnHomeAfterPlayback;

    private static final Runnable releaseHomeHeavyPlayback = new Runnable() {
        @Override public void run() {
            try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
        }
    };

    // Pré-carrega os logos da categoria pendente, se a Home ainda estiver visível.
    private static final Runnable debouncedCatLogoPrefetch = new Runnable() {
        @Override public void run() {
            // Reads and clears the pending id in one pass, so each posted run acts on the latest
            // id at most once.
            String catId = pendingPrefetchCatId;
            pendingPrefetchCatId = null;
            if (catId == null || catId.length() == 0) return;
            Activity a = null;
            try {
                if (homeRoot != null && homeRoot.getContext() instanceof Activity) {
                    a = (Activity) homeRoot.getContext();
                }
            } catch (Throwable ignored) {
                // If the context cannot be read, nothing is prefetched.
                return;
            }
            if (a != null && !a.isFinishing() && isVisible()) {
                schedulePrefetchHomeCategoryLogos(a, catId, homeChannelLogoPrefetchCap());
            }
        }
    };

    // LRU por ordem de acesso, limitado a HOME_CAT_ART_CACHE_MAX entradas.
    private static final LinkedHashMap<String, Bitmap> homeCatArtCache =
            new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        // Access order (third constructor argument true) means get() also moves the entry to the
        // tail, so reads change the map's order too.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // After a put that makes the size 49, the least recently accessed entry is evicted.
            return size() > HOME_CAT_ART_CACHE_MAX;
        }
    };
    private static final HashMap<String, Bitmap> categoryCoverCache = new HashMap<>();
    private static final ConcurrentHashMap<String, Integer> ID_BY_NAME = new ConcurrentHashMap<>();

    /**
     * May be null.
     */
    public static String peekSelectedLiveCategoryId() {
        return selectedLiveCategoryId;
    }
    public static String peekSelectedLiveCategoryName() {
        return selectedLiveCategoryName;
    }

    private HomeController() {
    }

    private static volatile List primedVod;
    private static volatile List primedSeries;
    private static volatile List<VodProgressStore.ProgressEntry> primedRecent;
    private static volatile boolean primedReady;
    private static volatile boolean primedShrinkAllowed;


    /**
     * Loads the VOD and series catalogs and recent progress into the primed fields, trims and
     * warms them, then binds on the main thread if the Home is already showing. Failures are
     * logged, not thrown.
     */
    public static void primeFromPrefs(Context ctx) {
        if (ctx == null) return;
        boolean lowMem = false;
        try { lowMem = UiPerfMode.isLowMemoryProfile(); } catch (Throwable ignored) {}
        try {
            List vod = Collections.emptyList();
            List series = Collections.emptyList();
            if (!lowMem) {
                // If this class is missing, the exception goes to the outer catch and only a
                // warning is logged.
                Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
                Context app = ctx.getApplicationContext();
                // Returning here leaves every primed field as it was before the call.
                if (!appCls.isInstance(app)) return;
                Object prefs = appCls.getMethod("getPrefs").invoke(app);
                if (prefs == null) return;
                try {
                    Object v = prefs.getClass().getMethod("getVodStreams").invoke(prefs);
                    if (v instanceof List) vod = (List) v;
                } catch (Throwable ignored) {}
                try {
                    Object s = prefs.getClass().getMethod("getSeriesList").invoke(prefs);
                    if (s instanceof List) series = (List) s;
                } catch (Throwable ignored) {}
            } else {
                // Em low-memory carrega só uma amostra pequena do catálogo.
                try { vod = VodCatalogController.loadLimitedCatalogSample(ctx, false, 16); } catch (Throwable ignored) {}
                try { series = VodCatalogController.loadLimitedCatalogSample(ctx, true, 16); } catch (Throwable ignored) {}
                Log.i("XPlayHome", "primeFromPrefs LOW_MEMORY sample vod=" + (vod == null ? 0 : vod.size()) + " series=" + (series == null ? 0 : series.size()));
            }
            // The lists are written before primedReady. All of them are volatile, so a thread that
            // sees primedReady set to true by this call also sees these lists.
            primedVod = vod;
            primedSeries = series;
            try {
                // Up to 6 recent entries; any failure falls back to an empty list rather than
                // null.
                primedRecent = VodProgressStore.listRecentForHome(ctx, 6);
            } catch (Throwable ignored) {
                primedRecent = Collections.emptyList();
            }
            // Ready when either catalog has items; a null list counts as empty.
            primedReady = (vod != null && !vod.isEmpty()) || (series != null && !series.isEmpty());
            Log.i("XPlayHome", "primeFromPrefs ready=" + primedReady
                + " vod=" + (vod == null ? 0 : vod.size())
                + " series=" + (series == null ? 0 : series.size()));
            // Em low-memory, permite liberar já o excesso do catálogo.
            if (lowMem) {
                // Without this flag, the releasePrimedCatalogExcess call below does nothing until
                // allowPrimedShrink runs.
                try { primedShrinkAllowed = true; } catch (Throwable ignored) {}
            }
            releasePrimedCatalogExcess();
            warmPrimedPosters(ctx);

            // Quando a Home já está visível, aplica imediatamente.
            MAIN.post(new Runnable() { @Override public void run() {
                try {
                    if (homeRoot == null || !isVisible()) return;
                    if (!needsDashboardBind()) return;
                    Context c = homeRoot.getContext();
                    if (c instanceof Activity) bindFromPrimed((Activity) c);
                } catch (Throwable ignored) {}
            }});
        } catch (Throwable t) {
            Log.w("XPlayHome", "primeFromPrefs: " + t.getMessage());
        }
    }

    /**
     * Prefetches poster URLs to disk under one shared budget: 32, or 10 on memory-tight boxes, or
     * 18 on low-end ones.
     */
    public static void warmPrimedPosters(Context ctx) {
        if (ctx == null) return;
        try {
            PosterDiskCache.init(ctx);
            int cap = 32;
            try {
                if (UiPerfMode.isMemoryTightBox()) cap = 10;
                else if (UiPerfMode.isLowEnd()) cap = 18;
            } catch (Throwable ignored) {}
            int n = 0;
            List v = primedVod;
            if (v != null) {
                int lim = Math.min(UiPerfMode.homeRowCap(6), v.size());
                // Scans at most homeRowCap(6) items. Adult items and items without a poster are
                // skipped without using the budget.
                for (int i = 0; i < lim && n < cap; i++) {
                    Object item = v.get(i);
                    if (VodCatalogController.isAdultCatalogItem(item, false)) continue;
                    String u = VodCatalogController.posterUrlOf(item);
                    if (u == null) continue;
                    PosterDiskCache.prefetchToDisk(u);
                    n++;
                }
            }
            List<VodProgressStore.ProgressEntry> r = primedRecent;
            if (r != null) {
                // Only the first 4 recent entries are considered, and icons shorter than 8
                // characters are skipped.
                for (int i = 0; i < r.size() && i < 4 && n < cap; i++) {
                    VodProgressStore.ProgressEntry e = r.get(i);
                    if (e == null || e.icon == null || e.icon.length() < 8) continue;
                    String u = VodCatalogController.normalizePosterUrl(e.icon);
                    if (u == null) continue;
                    PosterDiskCache.prefetchToDisk(u);
                    n++;
                }
            }
            Log.i("XPlayHome", "warmPrimedPosters n=" + n + " cap=" + cap);
        } catch (Throwable t) {
            Log.w("XPlayHome", "warmPrimedPosters: " + t.getMessage());
        }
    }

    public static boolean hasPrimedData() {
        return primedReady;
    }

    /**
     * Never returns null.
     */
    public static List primedList(boolean vodMode) {
        List v = vodMode ? primedVod : primedSeries;
        return v == null ? Collections.emptyList() : v;
    }

    public static void allowPrimedShrink() {
        primedShrinkAllowed = true;
        releasePrimedCatalogExcess();
    }


    /**
     * Does nothing until shrinking is allowed. A field is replaced only when keepHomeSample
     * returned a new list.
     */
    public static void releasePrimedCatalogExcess() {
        if (!primedShrinkAllowed) return;
        try {
            List v = primedVod;
            List s = primedSeries;
            List nv = keepHomeSample(v);
            List ns = keepHomeSample(s);
            if (nv != v) primedVod = nv;
            if (ns != s) primedSeries = ns;
            // Logs only when at least one non-null list was actually trimmed.
            if ((v != null && nv != v) || (s != null && ns != s)) {
                Log.i("XPlayHome", "primed shrink vod=" + (v == null ? 0 : v.size()) + "→"
                    + (nv == null ? 0 : nv.size()) + " series=" + (s == null ? 0 : s.size())
                    + "→" + (ns == null ? 0 : ns.size()));
            }
        } catch (Throwable t) {
            Log.w("XPlayHome", "primed shrink: " + t.getMessage());
        }
    }

    /**
     * Returns the same instance when the list is null, empty or within the limit, because callers
     * detect trimming by identity. Otherwise it copies the first 48 items, or 16 on memory-tight
     * boxes; for example, 200 items become a new list of 48.
     */
    private static List keepHomeSample(List full) {
        if (full == null || full.isEmpty()) return full;
        int keep = PRIMED_HOME_KEEP;
        try {
            if (UiPerfMode.isMemoryTightBox()) keep = PRIMED_HOME_KEEP_TIGHT;
        } catch (Throwable ignored) {}
        if (full.size() <= keep) return full;
        ArrayList out = new ArrayList(keep);
        // Here size > keep, so max is always keep.
        int max = Math.min(full.size(), keep);
        for (int i = 0; i < max; i++) out.add(full.get(i));
        return out;
    }

    /**
     * Builds or reuses the panel and prefills rows and category art while keeping the Home hidden.
     * Errors are logged and never thrown.
     */
    public static void prepareBootLayout(Activity a) {
        if (a == null || a.isFinishing()) return;
        try {
            ensurePanel(a);
            // Mantém a Home oculta enquanto ela não estiver visível.
            if (homeRoot != null && homeRoot.getVisibility() != View.VISIBLE) {
                // A visible Home is left as it is; INVISIBLE becomes GONE.
                homeRoot.setVisibility(View.GONE);
            }
            try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
            try { ensureHomeStreams(a); } catch (Throwable ignored) {}
            // Só preenche o histórico ao vivo enquanto a faixa de categorias não tem canais reais.
            if (!categoriesStripReady()) {
                try { refreshLiveHistoryRow(a); } catch (Throwable ignored) {}
            }
            try { applyHomeStripTileWidths(a.getResources().getDisplayMetrics().density); }
            catch (Throwable ignored) {}
            try { applyCachedCategoryArtsNow(a); } catch (Throwable ignored) {}
            // Cached art is applied synchronously first, so the async warm-up only fills what is
            // still missing.
            warmCategoryArtsAsync(a);
        } catch (Throwable t) {
            Log.w("XPlayHome", "prepareBootLayout: " + t.getMessage());
        }
    }

    /**
     * Any exception counts as not ready.
     */
    private static boolean categoriesStripReady() {
        try {
            return homeStripMode == HOME_STRIP_CATEGORIES && hasRealChannelTiles();
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Removes stale home roots from channelsContent, reuses a live one if its references survived,
     * or otherwise builds a new hidden root. Does nothing when channelsContent is not a ViewGroup.
     */
    public static void ensurePanel(Activity a) {
        if (a == null) return;
        try { PosterDiskCache.init(a); } catch (Throwable ignored) {}

        try {
            View cc = findByName(a, "channelsContent");
            ViewGroup parent = cc instanceof ViewGroup ? (ViewGroup) cc : null;
            if (parent != null) {
                // Walks backwards so removeViewAt does not shift the indices of children not yet
                // visited.
                for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                    View c = parent.getChildAt(i);
                    if (c == null) continue;
                    Object tag = c.getTag();
                    if (tag instanceof String && String.valueOf(tag).startsWith("xplay_home_root")) {
                        // Any tagged home root is dropped if its tag is not the current
                        // TAG_HOME_ROOT, or if the static references it needs (livePreviewFrame,
                        // channelsRow) are gone, so a stale panel is never reused.
                        if (!TAG_HOME_ROOT.equals(tag) || livePreviewFrame == null || channelsRow == null) {
                            parent.removeViewAt(i);
                            // Clearing these references makes the reuse check below fail, so the
                            // panel is rebuilt from scratch.
                            if (c == homeRoot) {
                                homeRoot = null;
                                homeScroll = null;
                                livePreviewFrame = null;
                                livePreviewHost = null;
                                channelsRow = null;
                                moviesGrid = null;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        View reused = a.getWindow().getDecorView().findViewWithTag(TAG_HOME_ROOT);
        // Reuse needs both the tagged view and the surviving static references; a tagged view
        // without them is detached below and a fresh root is built.
        if (reused instanceof FrameLayout && livePreviewFrame != null && channelsRow != null) {
            homeRoot = (FrameLayout) reused;
            try {
                if (homeRoot.getChildCount() > 0 && homeRoot.getChildAt(0) instanceof LinearLayout) {
                    contentColumn = (LinearLayout) homeRoot.getChildAt(0);
                }
            } catch (Throwable ignored) {}
            homeScroll = null;
            return;
        }
        // Detaches the orphaned root so the decor view never holds two views with TAG_HOME_ROOT.
        if (reused != null && reused.getParent() instanceof ViewGroup) {
            ((ViewGroup) reused.getParent()).removeView(reused);
        }

        View cc = findByName(a, "channelsContent");
        ViewGroup container = cc instanceof ViewGroup ? (ViewGroup) cc : null;
        if (container == null) return;

        float dens = a.getResources().getDisplayMetrics().density;

        homeRoot = new FrameLayout(a);
        homeRoot.setTag(TAG_HOME_ROOT);
        // Starts hidden; it is only shown elsewhere.
        homeRoot.setVisibility(View.GONE);
        homeRoot.setBackgroundColor(Color.TRANSPARENT);
        homeRoot.setClickable(false);
        homeRoot.setFocusable(false);
        homeRoot.setFocusableInTouchMode(false);
        homeRoot.setElevation(0f);

        try {
            // With ConstraintLayout params, a 0x0 size plus all four edges constrained to 0 (the
            // parent) makes the root fill its parent; without ConstraintLayout, FrameLayout
            // MATCH_PARENT is used instead.
            Class<?> lpCls = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
            Object lp = lpCls.getConstructor(int.class, int.class).newInstance(0, 0);
            setIntField(lp, "startToStart", 0);
            setIntField(lp, "endToEnd", 0);
            setIntField(lp, "topToTop", 0);
            setIntField(lp, "bottomToBottom", 0);
            homeRoot.setLayoutParams((ViewGroup.LayoutParams) lp);
        } catch (Throwable ignored) {
            homeRoot.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        }

        contentColumn = new LinearLayout(a);
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        // A coluna em si não é focável; o foco fica com os descendentes.
        contentColumn.setFocusable(false);
        contentColumn.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        try {
            contentColumn.setClipChildren(false);
            contentColumn.setClipToPadding(false);
        } catch (Throwable ignored) {}
        // Padding in dp: 14 left, 2 top, 16 right, 4 bottom. At density 2.0 that is 28, 4, 32 and
        // 8 px.
        contentColumn.setPadding(Math.round(14f * dens), Math.round(2f * dens), Math.round(16f * dens), Math.round(4f * dens));

        // Sem ScrollView: a coluna ocupa todo o root.
        homeScroll = null;
        homeRoot.addView(contentColumn, new FrameLayout.LayoutParams(-1, -1));

        // The dashboard is built before the root is attached, so the container receives a complete
        // tree.
        buildDashboard(a, dens);
        container.addView(homeRoot);
        // Puts the root above its siblings in channelsContent so the Home draws over them.
        homeRoot.bringToFront();
    }

    /**
     * Null until ensurePanel has built a panel, and again after a stale panel is cleared.
     */
    public static ViewGroup homePreviewFrame() {
        return livePreviewFrame;
    }

}
