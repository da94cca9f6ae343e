package com.zendavex.br.inject;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class VodCatalogController {
    private static final int BACK_EPISODE_ID = -9001;
    private static final int BOOT_HARD_CAP_MS = 3600;
    private static final int BOOT_INLINE_CACHE_MAX = 180;
    private static final int BOOT_MAX_WAIT_MS = 2800;
    private static final String BOOT_STATUS_BASE = "Carregando conte\u00fado";
    /**
     * 10 * 60 * 1000 = 600,000 ms between catalog checks. A failed check retries after 60,000 ms.
     */
    private static final long CATALOG_CHECK_INTERVAL_MS = 10 * 60 * 1000L;
    private static final long CATALOG_CHECK_RETRY_MS = 60 * 1000L;
    private static final int GRID_PAGE_SIZE = 36;
    private static final int HEADER_CHROME_VER = 15;
    private static volatile ExecutorService IMG;
    private static final String KIDS_LOG = "XPlayKids";
    public static final int MODE_HOME = 3;
    public static final int MODE_JOGOS = 4;
    public static final int MODE_KIDS = 6;
    public static final int MODE_LIVE = 0;
    public static final int MODE_MUSIC = 5;
    public static final int MODE_SERIES = 2;
    public static final int MODE_VOD = 1;
    private static final long NAV_AUTO_OPEN_MS = 160L;
    private static final int NAV_INICIO = 5;
    private static final int NAV_KIDS = 11;
    private static final String POSTER_PENDING = "p:";
    private static final String TAG_BOOT = "xplay_boot_preload";
    private static final String TAG_BOOT_VEIL = "xplay_boot_veil";
    private static final String TAG_CAT_LEFT = "xplay_vod_cat_left";
    private static final String TAG_CAT_SCROLL = "xplay_vod_cat_scroll";
    private static final String TAG_CLASSIC_ROW = "xplay_vod_classic";
    public static final String TAG_FAV = "__favoritos__";
    private static final String TAG_FILMES = "xplay_btn_filmes";
    private static final int TAG_HDR_CHROME_VER = 1489039379;
    public static final String TAG_HDR_CLOCK = "xplay_hdr_clock";
    public static final String TAG_HDR_FILTER = "xplay_btn_filter";
    private static final int TAG_HDR_FOCUS_BG = 1489039377;
    private static final int TAG_HDR_IDLE_BG = 1489039378;
    private static final int TAG_HDR_PAD_DONE = 1489039380;
    public static final String TAG_HDR_SEARCH = "xplay_btn_search";
    private static final int TAG_HEADER_FOCUS_HOOK = 2131365697;
    private static final int TAG_HEADER_IMMERSIVE_LOCK = 2131365718;
    private static final String TAG_HISTORY = "xplay_btn_history";
    private static final String TAG_INICIO = "xplay_btn_inicio";
    private static final String TAG_KB_OVERLAY = "xplay_vod_kb_overlay";
    private static final String TAG_KIDS = "xplay_btn_kids";
    private static final String TAG_LANC = "__lancamentos__";
    private static final String TAG_LIVE_CAT_LEFT = "xplay_live_cat_left";
    private static final String TAG_MUSIC = "xplay_btn_play_music";
    private static final int TAG_POSTER_CARD = 1489034753;
    private static final String TAG_RECONECTAR = "xplay_btn_reconectar";
    private static final String TAG_RENOVACAO = "xplay_btn_renovacao";
    public static final String TAG_SEARCH = "__pesquisar__";
    private static final String TAG_SEARCH_KEY = "xplay_vod_search_key";
    private static final String TAG_SEARCH_QUERY = "xplay_vod_search_query";
    private static final String TAG_SEARCH_RESULTS = "xplay_vod_search_results";
    private static final String TAG_SERIES = "xplay_btn_series";
    private static final String TAG_STREAMING = "xplay_btn_streaming";
    public static final String TAG_TODOS = "__todos__";
    private static final String TAG_TOP = "__em_alta__";
    private static final String TAG_VOD_ROOT = "xplay_vod_root";
    private static final int TODOS_PREVIEW = 200;
    private static final int TODOS_PREVIEW_CONSTRAINED = 40;
    private static Runnable abortRunnableA;
    private static Runnable abortRunnableB;
    private static List adultCacheSeriesCats;
    private static List adultCacheVodCats;
    private static volatile int bgCatSyncDone;
    private static volatile boolean bgCatSyncRestartPending;
    private static volatile boolean bgCatSyncRunning;
    private static volatile boolean bgCatSyncSeriesFirst;
    private static volatile int bgCatSyncTotal;
    private static volatile boolean bgCatSyncYield;
    private static volatile boolean bootBindInProgress;
    private static volatile boolean bootDone;
    private static volatile boolean bootGate;
    private static volatile boolean bootHeaderAssembling;
    private static volatile WeakReference<Activity> bootHost;
    private static volatile int bootProgressShown;
    private static volatile int bootProgressTarget;
    private static int bootStatusDotPhase;
    private static Runnable bootStatusDots;
    private static Runnable bootTick;
    private static int catBindGen;
    private static LinearLayout catColumn;
    private static volatile int catalogGen;
    private static volatile boolean categoryUserSelect;
    private static volatile int classicBrowseGen;
    private static volatile long consumeMusicHeaderBackUntilMs;
    private static volatile long consumePlaybackBackUntilMs;
    private static volatile Runnable deferredLoadingCap;
    private static volatile WeakReference<Activity> deferredLoadingRef;
    private static TextView emptyView;
    private static volatile boolean episodeBrowse;
    private static volatile int failoverAttempt;
    private static int fillUntilGuard;
    private static Runnable focusInicioTask;
    private static int gridRenderedCount;
    private static List gridSeenFor;
    private static boolean gridSeriesMode;
    private static int gridWindowStart;
    private static WeakReference<TextView> headerClockRef;
    private static Runnable headerClockTick;
    private static volatile Activity headerHost;
    private static volatile int headerRefocusGen;
    private static volatile int homeLiveFsGen;
    private static volatile int immersiveHideGen;
    private static volatile boolean keepPlayerHiddenAfterAbort;
    private static volatile boolean kidsScope;
    private static long lastCatalogCheckAt;
    private static volatile long lastCategoryPickAtMs;
    private static volatile int lastFailStreamId;
    private static volatile long lastForcedPreviewPlayMs;
    private static long lastHeaderWireAt;
    private static long lastPosterPrefetchMs;
    private static int liveCatsOrigWidth;
    private static volatile boolean liveGridBoundPending;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile boolean liveSearchActive;
    private static volatile int liveSurfaceStopGen;
    private static boolean memoryHooked;
    private static volatile boolean movieCatalogRepairRunning;
    private static volatile String pendingFlatBrowseEntry;
    private static volatile boolean pendingFlatBrowseMovies;
    private static Runnable pendingNavOpenRunnable;
    private static volatile int playMusicOpenGen;
    private static volatile boolean playbackActive;
    private static volatile boolean playbackFromSeries;
    private static volatile int playbackGen;
    private static volatile Object playbackItem;
    private static volatile long playbackResumeMs;
    private static LinearLayout posterGrid;
    private static volatile int posterLoadGen;
    private static ScrollView posterScroll;
    private static boolean posterWindowBusy;
    private static volatile boolean previewAfterAccountSwitch;
    private static volatile long profileMenuOpenedAtMs;
    private static Drawable sEndFocusedBg;
    private static Drawable sEndIdleBg;
    private static Activity sHeaderChainAct;
    private static View[] sHeaderChainCache;
    private static int sHeaderChainGen;
    private static Drawable sHeaderFocusedBg;
    private static Drawable sHeaderIdleBg;
    private static View sLastHeaderFocusBtn;
    private static volatile boolean sectionImmersive;
    private static volatile boolean seriesCatalogEnsureRunning;
    private static volatile boolean seriesListReady;
    private static volatile boolean seriesStaleRefreshDone;
    private static volatile boolean skipFailoverReset;
    private static volatile boolean startupBrowseLastChannel;
    private static volatile boolean startupLiteBoot;
    private static volatile boolean startupLiveResumeArmed;
    private static volatile boolean stayOnHeaderNav;
    private static volatile long stayOnHeaderUntilMs;
    private static volatile boolean streamCatalogComplete;
    private static int streamFocusPinGen;
    private static volatile boolean streamFullLoadRunning;
    private static int streamLoadGen;
    private static volatile long suppressExitConfirmUntilMs;
    private static volatile long suppressLiveGridUntilMs;
    private static volatile long suppressLiveSearchUntilMs;
    private static TextView titleView;
    private static int todosPublishGen;
    private static volatile boolean todosSeriesFullFetched;
    private static volatile boolean todosVodFullFetched;
    private static FrameLayout vodRoot;
    /**
     * Runnables posted here run on the main thread, where views may be touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads, so at most two IO tasks run at once and the rest queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * A single thread, so stream tasks run one at a time in submission order.
     */
    private static final ExecutorService STREAM_IO = Executors.newSingleThreadExecutor();
    private static final ConcurrentHashMap<Integer, String> episodeExt = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, String> movieExt = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Bitmap> posterCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> posterFails = new ConcurrentHashMap<>();
    private static volatile String lastCategoryPickId = "";
    private static final Object FOCUS_LOCK = new Object();
    private static volatile boolean suppressLiveAutoplay = true;
    private static volatile int pendingNavOpenIdx = -1;
    private static volatile int stayNavIdx = -1;
    private static volatile int navOriginIdx = NAV_INICIO;
    /**
     * NAV_INICIO (5) is first and NAV_KIDS (11) is sixth in this order.
     */
    private static final int[] NAV_MENU_ORDER = {5, 1, 2, 3, 4, 11, 8};
    private static final Set<String> KIDS_CAT_IDS =
            Collections.synchronizedSet(new HashSet<String>());
    private static volatile int mode = MODE_LIVE;
    private static volatile String playbackTitle = "";
    private static volatile String playbackProgressKey = "";
    private static volatile int playbackNextEpisodeId = -1;
    private static volatile int playbackDetailId = -1;
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();
    private static final Object CATALOG_LOCK = new Object();
    private static final Map seriesByCat = new HashMap<>();
    private static final Map vodByCat = new HashMap<>();
    private static final ConcurrentHashMap loadingCats = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap catServerOk = new ConcurrentHashMap<>();
    private static volatile String bgCatSyncLabel = "";
    private static List gridSourceItems = Collections.emptyList();
    private static final HashSet gridSeenIds = new HashSet<>();
    private static final HashSet adultVodCatIds = new HashSet<>();
    private static final HashSet adultSeriesCatIds = new HashSet<>();
    private static String selectedCatId = "";
    private static volatile String vodSearchQuery = "";
    private static volatile String seriesSearchQuery = "";
    private static volatile String liveSearchQuery = "";
    private static String streamShownKey = "";
    private static final ConcurrentHashMap streamPlatformCache = new ConcurrentHashMap<>();
    private static List streamIptvSource = Collections.emptyList();
    private static final String[] STREAM_SPLIT = {"streaming:netflix", "streaming:globoplay", "streaming:prime",
            "streaming:hbo"};
    private static final String[] PLAY_EXT_FAILOVER = {"mp4", "mkv", "avi", "ts", "m3u8", "mp3", "mpg"};
    private static volatile String lastFailExt = "";
    private static int sHeaderChainCachedGen = -1;
    private static float sHeaderCachedRadius = -1.0F;
    private static int sHeaderChromeVer = -1;
    private static float sEndCachedRadius = -1.0F;
    /**
     * None of these patterns has a case-insensitive flag, so they match only the lowercase forms
     * as written. "criancas?" matches both crianca and criancas without a cedilla.
     */
    private static final Pattern KIDS_EXPLICIT = Pattern.compile(
            "\\b(kids|infantil|infantis|infanto|criancas?|children|childrens|animes?)\\b");
    /**
     * Kept apart from KIDS_EXPLICIT, so "desenho" or "desenhos" can be treated differently from an
     * explicit kids word.
     */
    private static final Pattern KIDS_CARTOON =
            Pattern.compile("\\b(desenhos?)\\b");
    /** Supressão explícita: adult/xxx/erotic/hentai e similares. */
    private static final Pattern KIDS_BLOCK =
            Pattern.compile("\\b(adult[a-z]*|xxx|erotic[a-z]*|hentai)\\b|\\+ ?18|18 ?\\+");
    private static final Object CATALOG_CHECK_LOCK = new Object();
    private static final String[] SEARCH_ROW1 = {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"};
    private static final String[] SEARCH_ROW2 = {"A", "S", "D", "F", "G", "H", "J", "K", "L"};
    private static final String[] SEARCH_ROW3 = {"Z", "X", "C", "V", "B", "N", "M"};
    private static final String[] SEARCH_ROW4 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    private static final ConcurrentHashMap<String, Integer> ID_BY_NAME = new ConcurrentHashMap<>();

    private VodCatalogController() {}

    public static int getMode() {
        return mode;
    }

    public static boolean isVodMode() {
        return mode == MODE_VOD;
    }

    public static boolean isSeriesMode() {
        return mode == MODE_SERIES;
    }

    public static boolean isHomeMode() {
        return mode == MODE_HOME;
    }

    public static boolean isLiveMode() {
        return mode == MODE_LIVE;
    }

    public static boolean isJogosMode() {
        return mode == MODE_JOGOS;
    }

    public static boolean isMusicMode() {
        return mode == MODE_MUSIC;
    }

    public static boolean isPlaybackActive() {
        return playbackActive;
    }

    /** Posição de retomada; só vale com playback ativo e a partir de 10s. */
    public static long cinemaResumeMsForPlay() {
        if (!playbackActive) {
            return 0L;
        }
        return playbackResumeMs >= 10000L ? playbackResumeMs : 0L;
    }

    public static boolean shouldSuppressLiveAutoplay() {
        return suppressLiveAutoplay;
    }

    public static boolean shouldSuppressLiveSearchOpen() {
        // uptimeMillis does not advance during deep sleep. With the default deadline of 0 this
        // always returns false.
        return SystemClock.uptimeMillis() < suppressLiveSearchUntilMs;
    }

    public static void hideLiveSearchKeyboard(Activity activity) {
        // The flag is cleared before the overlay is hidden, so it reads false even if hiding
        // throws.
        liveSearchActive = false;
        try {
            hideCatalogKeyboardOverlay(activity);
        } catch (Throwable e) {}
    }

    public static boolean isLiveSearchActive() {
        return liveSearchActive;
    }

    public static boolean focusLiveSearchKeyboard(Activity activity) {
        if (activity != null && liveSearchActive) {
            try {
                View overlay = findKeyboardOverlay(activity);
                // Without an overlay ViewGroup there is no key to focus, so the call reports
                // failure.
                if (!(overlay instanceof ViewGroup)) {
                    return false;
                }
                View key = findTaggedDeep((ViewGroup) overlay, TAG_SEARCH_KEY);
                if (key == null) {
                    return false;
                }
                // The key is made focusable first because requestFocus returns false on a view
                // that is not focusable.
                key.setFocusable(true);
                key.setFocusableInTouchMode(true);
                return key.requestFocus();
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    private static void installMemoryHooks(Activity activity) {
        if (!memoryHooked && activity != null) {
            // Set before registering, so a registration that throws is never attempted again and
            // later activities never register a second callback.
            memoryHooked = true;
            try {
                // Registered on the Application, so the callback outlives the activity that
                // installed it.
                activity.getApplication().registerComponentCallbacks(new ComponentCallbacks2() {
                    @Override
                    public void onConfigurationChanged(Configuration configuration) {}

                    @Override
                    public void onLowMemory() {
                        // onLowMemory only trims the poster cache. The grid, Home and detail
                        // releases happen only in the onTrimMemory branch.
                        trimPosterCache(true);
                    }

                    @Override
                    public void onTrimMemory(int level) {
                        // UiPerfMode sees every trim level. The release below runs only for level
                        // 15 or for 80 and above, so levels 20, 40 and 60 leave pôsteres and
                        // bitmaps alone.
                        try {
                            UiPerfMode.onTrimMemory(level);
                        } catch (Throwable e) {}
                        // RUNNING_CRITICAL ou COMPLETE: libera pôsteres e bitmaps pesados
                        if (level == 15 || level >= 80) {
                            trimPosterCache(true);
                            try {
                                // Grid bitmaps survive the trim while Home is visible or the movie
                                // or series catalog is showing. Clearing them there would blank
                                // cards the user is looking at.
                                if (!HomeController.isVisible() && mode != MODE_VOD
                                        && mode != MODE_SERIES) {
                                    clearPosterGridBitmaps();
                                }
                            } catch (Throwable e) {}
                            try {
                                HomeController.releaseBitmaps();
                            } catch (Throwable e) {}
                            try {
                                // Detail bitmaps are kept during playback and released only when
                                // nothing is playing.
                                if (!playbackActive) {
                                    VodDetailController.releaseBitmaps();
                                }
                            } catch (Throwable e) {}
                        }
                    }
                });
            } catch (Throwable e) {}
        }
    }

    private static void clearPosterGridBitmaps() {
        try {
            if (posterGrid != null) {
                clearImageTree(posterGrid);
            }
        } catch (Throwable e) {}
    }

    public static void clearImageTree(View view) {
        if (view == null) {
            return;
        }
        try {
            VodCoverLoader.clearTree(view);
        } catch (Throwable e) {
            // Fallback manual: limpa ImageViews da árvore
            try {
                // This fallback runs only when VodCoverLoader.clearTree throws. An ImageView is a
                // leaf, so it returns after clearing without descending.
                if (view instanceof ImageView) {
                    ImageView image = (ImageView) view;
                    image.setImageDrawable(null);
                    image.setImageBitmap(null);
                    return;
                }
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        clearImageTree(group.getChildAt(i));
                    }
                }
            } catch (Throwable inner) {}
        }
    }

    private static void releaseUiForModeSwitch(boolean clearGrid, boolean releaseHome, boolean heavy) {
        try {
            if (clearGrid) {
                // posterLoadGen is bumped every time this file empties the grid, here and in
                // resetVodCatalogSurface.
                posterLoadGen++;
                // Cleared before the views are removed for the same reason: once the children are
                // detached, the tree walk finds nothing.
                clearPosterGridBitmaps();
                if (posterGrid != null) {
                    posterGrid.removeAllViews();
                }
            }
            if (releaseHome) {
                HomeController.releaseBitmaps();
            }
            // The detail screen's bitmaps are released on every mode switch, whatever the flags
            // say.
            VodDetailController.releaseBitmaps();
            // A constrained device trims the cache even on a light switch. The UiPerfMode
            // notification below still follows the heavy flag alone.
            if (heavy || perfConstrained()) {
                trimPosterCache(false);
            }
            if (heavy) {
                UiPerfMode.onHeavyMenuClosed();
            } else {
                UiPerfMode.onModeSwitchLite();
            }
        } catch (Throwable e) {}
    }

    private static List catsForMode() {
        // Every mode other than series, including live, home and music, gets the movie categories.
        return mode == MODE_SERIES ? seriesCats : vodCats;
    }

    private static void resetVodCatalogSurface(Activity activity) {
        try {
            // Everything runs inside one outer try, so if hiding the overlay or restoring the
            // column throws, the remaining reset steps are skipped.
            hideCatalogKeyboardOverlay(activity);
            restoreVodCategoryColumn(activity);
            episodeBrowse = false;
            selectedCatId = "";
            // Detail and recycler hides have their own try, so a failure in either still lets the
            // category column and grid be emptied.
            try {
                VodDetailController.hide(activity);
            } catch (Throwable e) {}
            try {
                VodPosterRecycler.hide();
            } catch (Throwable e) {}
            if (catColumn != null) {
                catColumn.removeAllViews();
            }
            // Bitmaps are cleared before removeAllViews because clearImageTree walks posterGrid's
            // children, and after removal there would be none to reach.
            clearPosterGridBitmaps();
            if (posterGrid != null) {
                posterGrid.removeAllViews();
            }
            posterLoadGen++;
            // The grid source and rendered count are reset together with the views, leaving an
            // empty grid with zero rendered items.
            gridSourceItems = Collections.emptyList();
            gridRenderedCount = 0;
            if (emptyView != null) {
                emptyView.setText("Carregando\u2026");
                emptyView.setVisibility(View.VISIBLE);
            }
            if (posterScroll != null) {
                posterScroll.setVisibility(View.GONE);
            }
        } catch (Throwable e) {}
    }

    public static void openFilmesPublic(Activity activity) {
        openFilmes(activity);
    }

    public static void openSeriesPublic(Activity activity) {
        openSeries(activity);
    }

    /** Até 24 itens não adultos do catálogo de filmes ou séries já carregado. */
    public static List peekCatalogItems(boolean movies) {
        List source;
        // The list reference is read once into a local, so the loop below works on one list even
        // if the field is reassigned meanwhile.
        if (movies) {
            source = allVodItems;
        } else {
            source = allSeriesItems;
        }
        // A non-empty result is a new ArrayList the caller may change. The empty case returns the
        // shared immutable empty list.
        if (source != null && !source.isEmpty()) {
            boolean series = !movies;
            ArrayList list = new ArrayList<>();
            // The cap of 24 counts only kept items. Null and adult entries are skipped without
            // counting, so a list heavy with adult items may be scanned to the end.
            for (int i = 0; i < source.size() && list.size() < 24; i++) {
                Object item = source.get(i);
                if (item != null && !isAdultCatalogItem(item, series)) {
                    list.add(item);
                }
            }
            return list;
        }
        return Collections.emptyList();
    }

    public static boolean isAdultCatalogItem(Object item, boolean series) {
        if (item == null) {
            return false;
        }
        // Three checks run in order: the title, the raw category id as a name, and membership in
        // the adult category set. An exception in a name check is swallowed and the next check
        // still runs.
        try {
            if (AdultContentController.isAdultName(titleOf(item))) {
                return true;
            }
        } catch (Throwable e) {}
        String catId = categoryIdOf(item);
        try {
            if (AdultContentController.isAdultName(catId)) {
                return true;
            }
        } catch (Throwable e) {}
        // Without a category id only the two name checks can flag the item.
        if (catId != null && !catId.isEmpty()) {
            try {
                return adultCategoryIds(series).contains(normCatId(catId));
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Ids de categorias adultas; recalculados só quando a lista de categorias
     * (por identidade) mudou desde o último cálculo.
     */
    private static HashSet adultCategoryIds(boolean series) {
        List cats;
        if (series) {
            cats = seriesCats;
        } else {
            cats = vodCats;
        }
        List cachedFor = series ? adultCacheSeriesCats : adultCacheVodCats;
        HashSet ids;
        if (series) {
            ids = adultSeriesCatIds;
        } else {
            ids = adultVodCatIds;
        }
        // The cache is keyed on list identity. An in-place change to the same list is not picked
        // up, and only assigning a new list to vodCats or seriesCats causes a recompute.
        if (cats == cachedFor) {
            return ids;
        }
        // The returned set is the shared field itself, cleared and refilled in place rather than
        // copied.
        ids.clear();
        if (series) {
            adultCacheSeriesCats = cats;
        } else {
            adultCacheVodCats = cats;
        }
        // A null list is recorded as the cached one, so later calls see cats == cachedFor and
        // return the empty set without rescanning.
        if (cats == null) {
            return ids;
        }
        for (int i = 0; i < cats.size(); i++) {
            Object cat = cats.get(i);
            if (cat != null) {
                String catId = normCatId(categoryIdOf(cat));
                // If getCategoryName is missing or fails, the name stays empty and only the id is
                // tested.
                String catName = "";
                try {
                    // Nome da categoria lido por reflexão
                    Object name = cat.getClass().getMethod("getCategoryName").invoke(cat);
                    if (name != null) {
                        catName = String.valueOf(name);
                    }
                } catch (Throwable e) {}
                boolean adult = false;
                try {
                    adult = AdultContentController.isAdultName(catName)
                            || AdultContentController.isAdultName(catId);
                } catch (Throwable e) {}
                // A category whose normalized id is empty is never added, even when its name is
                // adult.
                if (adult && !catId.isEmpty()) {
                    ids.add(catId);
                }
            }
        }
        return ids;
    }
}
