package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tela Inicial injetada: hero, vitrines e streaming.
 */
/**
 * Home com pré-visualização do último canal assistido.
 */
// Home category and channel strips: fills them, warms their logos in the background,
// and builds the category tiles.
/**
 * Controlador da Home.
 */
public final class HomeController {

    /**
     * Icon type numbers returned as the second element by categoryCoverTheme and switched on by
     * drawCategoryIcon. That switch tests literal numbers, so these names and those cases must
     * stay in step; type 3 has no case and falls to the default drawing with initials.
     */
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
    /**
     * Entry cap for homeCatArtCache; removeEldestEntry drops the least recently used decoded art
     * once a put pushes the size past this value.
     */
    private static final int HOME_CAT_ART_CACHE_MAX = 48;
    private static final int HOME_CAT_ART_MAX_PX = 192;
    /**
     * Values compared against homeStripMode. Several methods test the literals 0 and 1 directly,
     * so these two values must not change without updating those tests too.
     */
    private static final int HOME_STRIP_CATEGORIES = 0;
    private static final int HOME_STRIP_CHANNELS = 1;

    /**
     * Tag of the sidebar start button in the host window. Focus code finds it with findViewWithTag
     * to send D-pad UP out of the home and to link it down into the home content.
     */
    public static final String TAG_BTN_INICIO = "xplay_btn_inicio";
    /**
     * Tag on every category tile. focusHomeCategoryTile and applyCachedCategoryArtsNow use it to
     * tell category tiles apart from channel tiles and from the plain placeholder messages.
     */
    private static final String TAG_HOME_CAT = "home_cat_tile";
    /**
     * Keys for View.setTag(int, Object): category id, category name and the channel tile's title
     * TextView. The tile builders and readers below use the literal numbers, so these values must
     * match them.
     */
    private static final int TAG_HOME_CAT_ID = 1489029745;
    private static final int TAG_HOME_CAT_NAME = 1489029746;
    private static final int TAG_HOME_CHAN_NAME = 1489029747;
    /**
     * Key under which focusGlow caches each view's focus border drawable, so the drawable is built
     * once per view and reused on every later focus change.
     */
    private static final int TAG_HOME_FOCUS_FG = 1488982321;
    /**
     * Tag of the current home root. ensurePanel removes any "xplay_home_root" child carrying a
     * different tag, and hide(Activity, boolean) looks the root up by this literal string.
     */
    public static final String TAG_HOME_ROOT = "xplay_home_root_v14";
    /**
     * Tag of livePreviewFrame; buildDashboard sets the same literal string directly.
     */
    public static final String TAG_HOME_PREVIEW = "xplay_home_preview";
    /**
     * Tag of each platform card in the grid; homeStreamCoversIntact only counts children carrying
     * it when deciding whether the grid must be rebuilt.
     */
    private static final String TAG_HOME_STREAM = "xplay_home_stream_card";
    /**
     * Per-TextView retry counter key for applyChannelNameMarquee; set to 0 on focus, cleared to
     * null on blur, and capped at 3 retries.
     */
    private static final int TAG_MARQUEE_TRIES = 1489029748;
    /**
     * Number of items keepHomeSample leaves in each primed catalogue list; the tight value applies
     * on memory-tight boxes.
     */
    private static final int PRIMED_HOME_KEEP = 48;
    private static final int PRIMED_HOME_KEEP_TIGHT = 16;

    /**
     * Uptime of the last accepted OK on a channel tile; onChannelTileOk drops any further press
     * that arrives within 320 ms of it.
     */
    private static long lastChannelOkMs;
    /** −1 = nenhuma tile armada. */
    /** Canal armado para o segundo OK (preview -> fullscreen); -1 quando nenhum. */
    private static volatile int channelClickArmId = -1;
    /**
     * Main-looper handler; every view update from IO work and every delayed step in this class is
     * posted through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so catalogue loads, art decodes and logo warm-ups run one at a time
     * in submission order; one long task delays every task queued after it.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Bumped on each attachLivePreview call. Posted relink runnables and retry runnables compare
     * their captured value and quit once a newer attach has started.
     */
    private static volatile int attachPreviewGen;
    /**
     * Remaining retries for scheduleAttachPreviewRetry. Set to 0 whenever a stream is found, so
     * pending retries stop rescheduling themselves.
     */
    private static volatile int attachPreviewRetryLeft;
    /**
     * True from show() until its first posted runnable finishes. While set, the strip layout
     * listener and focus-driven logo prefetch do nothing, so layouts during the first show cannot
     * start a strip rebind.
     */
    private static volatile boolean bootStripSettling;

    /**
     * The injected root; null before ensurePanel runs and after releaseForLogout. isVisible reads
     * its visibility, and most deferred work uses that as its stop condition.
     */
    private static FrameLayout homeRoot;
    /**
     * Only ever assigned null in the shown layout, which has no ScrollView, so scroll helpers that
     * check it return early or skip their scroll calls.
     */
    private static ScrollView homeScroll;

    /**
     * Assigned only by buildHero; bindHero's loader call and releaseBitmaps both tolerate it being
     * null.
     */
    private static ImageView heroImage;

    /**
     * Black frame inside livePreviewHost that receives the host's playerView; attachLivePreview
     * returns at once while it is null.
     */
    private static FrameLayout livePreviewFrame;
    /**
     * Red "AO VIVO" badge on the preview; updateLiveChrome makes it visible whenever a stream is
     * shown.
     */
    private static TextView liveBadge;
    /**
     * Overlay with the preview channel's name, written by updateLiveChrome from the stream's
     * getName.
     */
    private static TextView liveChannelName;

    // Continuar assistindo
    private static LinearLayout continueRow;
    // Strip superior (categorias / canais)
    private static LinearLayout channelsRow;
    /**
     * Horizontal scroll container around channelsRow; its layout listener rebinds or resizes the
     * strip, and the visibility and scroll helpers read its scroll position and width.
     */
    private static HorizontalScrollView channelsHsv;
    /**
     * Set to null by buildDashboard; setChannelsSectionTitle checks for null before writing.
     */
    private static TextView channelsSectionTitle;
    private static View channelsVerTodos;
    // Guard contra onLayoutChange re-entrante enquanto a fileira de canais esta sendo populada.
    /** True enquanto {@link #refreshLiveHistoryRow} repovoa o strip. */
    private static boolean channelRowBinding;

    /**
     * Focusable, clickable frame around the preview. It takes focus itself instead of its
     * children, and the row layout listener resizes it through its layout params.
     */
    private static FrameLayout livePreviewHost;

    /**
     * Vertical column filling homeRoot; buildDashboard adds the main row, the weighted spacers and
     * the strip into it.
     */
    private static LinearLayout contentColumn;
    /**
     * Rows assigned only by buildSection or buildStreamingSection; while unassigned they stay null
     * and every method that uses them checks for null first.
     */
    private static LinearLayout featuredRow;
    private static LinearLayout streamingRow;
    // Layout com strip de canais embutida abaixo do preview
    // Grade de cards da Home
    private static LinearLayout moviesGrid;
    /**
     * Assigned by buildSection for slot 1; bindLaunches returns at once while it is null.
     */
    private static LinearLayout launchesRow;
    /**
     * Points at the same LinearLayout as channelsRow after buildDashboard, so anything done
     * through either name affects the strip.
     */
    private static LinearLayout historyLiveRow;
    /**
     * Set to null by buildDashboard; firstFocusable only reaches it as a last resort after
     * preview, channels and grid.
     */
    private static View moviesVerTodos;
    /**
     * The hero call-to-action built by buildHero; focus linking in requestContentFocus treats it
     * specially when it is the first target.
     */
    private static View heroCta;
    // Hero
    private static TextView heroTitle;
    /**
     * Hero text views, filled by bindHero; bindHero returns early when the title view is null.
     */
    private static TextView heroSubtitle;
    private static TextView heroDesc;
    private static TextView heroBadge;

    /**
     * Catalogue object the hero opens; when null, openHero falls back to opening the movies tab.
     */
    private static Object heroItem;
    /**
     * Resume state for the hero, filled from a recent progress entry by bindHero and used by
     * openHero to resume rather than open details.
     */
    private static boolean heroIsSeries;
    private static long heroResumeMs;
    private static String heroProgressKey;
    private static int heroStreamId;
    /**
     * Stream currently shown in the preview and its id. An id of 0 or less means none;
     * playInHomePreview compares against it to avoid restarting the same channel.
     */
    private static Object previewStream;
    private static int previewStreamId;
    // Tamanho do preview calculado no build e reajustado pelo listener de layout.
    private static int fixedPreviewW;
    /** Altura fixa do bloco da grade. */
    private static int fixedPreviewH;
    /**
     * Current channel logo and tile sizes in pixels. The strip width helpers rewrite them, and
     * buildLiveHistoryCard reads the logo size when it builds a new tile.
     */
    private static int homeChannelLogoSize;
    private static int homeChannelTileW;
    /** Dimensões do card calculadas em computeHomeStreamCardSize. */
    private static int homeStreamCardW;
    private static int homeStreamCardH;
    /**
     * Number of tiles last bound into the strip, written by each bind path.
     */
    private static int lastBoundChannelSlots;
    /** Incrementa a cada re-binding do strip. */
    private static volatile int homeCatBindGen;
    /**
     * Bumped by warmHomeChannelLogosIdle and by hide(Activity, boolean); the idle logo warm-up
     * stops when its captured value no longer matches.
     */
    private static volatile int homeLogoWarmGen;
    /**
     * Category id waiting for the debounced logo prefetch. Each category focus overwrites it, so
     * only the last focused category gets fetched.
     */
    private static volatile String pendingPrefetchCatId;
    /**
     * Estado do strip superior: 0=categorias de canais, 1=canais da categoria.
     */
    private static int homeStripMode = 0;

    /** Categoria atualmente selecionada no strip da Home. */
    private static String selectedLiveCategoryId;
    /**
     * Name of the category whose channels the strip shows; consumeBackFromChannels uses it with
     * the id to refocus the right tile.
     */
    private static String selectedLiveCategoryName;

    /**
     * Return-to-home markers: set by the mark methods, read by the peek methods and cleared by the
     * consume methods, which return the previous value.
     */
    private static volatile boolean returnHomeAfterDetail;
    private static volatile boolean returnHomeAfterLiveFs;
    /** Marcadores de retorno para a home (player, detalhe, tela cheia ao vivo). */
    private static volatile boolean returnHomeAfterPlayback;

    /**
     * Clears the heavy-playback flag. playInHomePreview reposts it 2.8 s after each stream start,
     * and hide removes any pending copy.
     */
    private static final Runnable releaseHomeHeavyPlayback = new Runnable() {
        @Override public void run() {
            try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
        }
    };

    // Pré-carrega os logos da categoria pendente, se a Home ainda estiver visível.
    private static final Runnable debouncedCatLogoPrefetch = new Runnable() {
        @Override public void run() {
            // The pending id is read and cleared first, so a focus that arrives while this runs
            // schedules a fresh prefetch instead of being lost.
            String catId = pendingPrefetchCatId;
            pendingPrefetchCatId = null;
            if (catId == null || catId.length() == 0) return;
            // The activity comes from the home root's context; an exception while reading it
            // abandons the prefetch.
            Activity a = null;
            try {
                if (homeRoot != null && homeRoot.getContext() instanceof Activity) {
                    a = (Activity) homeRoot.getContext();
                }
            } catch (Throwable ignored) {
                return;
            }
            // Skips the prefetch when the activity is finishing or the home was hidden during the
            // 450 ms debounce wait.
            if (a != null && !a.isFinishing() && isVisible()) {
                schedulePrefetchHomeCategoryLogos(a, catId, homeChannelLogoPrefetchCap());
            }
        }
    };

    // LRU por ordem de acesso, limitado a HOME_CAT_ART_CACHE_MAX entradas.
    // Access-ordered LRU of decoded category art, keyed by "asset@sizePx".
    private static final LinkedHashMap<String, Bitmap> homeCatArtCache =
            new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        // Runs after each put. With access order on, every get moves its entry to the tail, so the
        // head removed here is the least recently used one. The map is not thread-safe by itself;
        // every caller in this class locks on it.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > HOME_CAT_ART_CACHE_MAX;
        }
    };
    // ═══════════════════════════════════════════════════════════════
    //  Estado
    // ═══════════════════════════════════════════════════════════════
    private static final HashMap<String, Bitmap> categoryCoverCache = new HashMap<>();
    /**
     * Cache of view ids looked up by resource name for findByName. A name with no id is stored as
     * 0, so the resource lookup for it is not repeated.
     */
    private static final ConcurrentHashMap<String, Integer> ID_BY_NAME = new ConcurrentHashMap<>();

    /**
     * Returns the category whose channels the strip shows; null while the strip is in category
     * mode.
     */
    public static String peekSelectedLiveCategoryId() {
        return selectedLiveCategoryId;
    }
    /**
     * Returns the name paired with peekSelectedLiveCategoryId; also null in category mode.
     */
    public static String peekSelectedLiveCategoryName() {
        return selectedLiveCategoryName;
    }

    /**
     * All members are static; the private constructor prevents instances.
     */
    private HomeController() {
    }

    /** Snapshot do catalogo/progresso ja carregado, para religar a home sem reler tudo. */
    // Catálogo pré-carregado (consumido pelo refresh on-resume + hero)
    private static volatile List primedVod;
    private static volatile List primedSeries;
    private static volatile List<VodProgressStore.ProgressEntry> primedRecent;
    /**
     * True when either primed list is non-empty; show() and refresh() then bind from the snapshot
     * instead of loading again.
     */
    private static volatile boolean primedReady;
    /**
     * Once set it stays true; from then on releasePrimedCatalogExcess trims the primed lists to a
     * short sample.
     */
    private static volatile boolean primedShrinkAllowed;


    /**
     * Loads the catalogue snapshot on the caller's thread. On a low-memory profile only a 16-item
     * sample of each list is read; otherwise full VOD and series lists come from the app's prefs
     * object by reflection. If the application is not the expected class or prefs is null, it
     * returns without touching the snapshot. After storing, it trims when allowed, warms posters,
     * and posts a bind if the home is already visible but incomplete.
     */
    public static void primeFromPrefs(Context ctx) {
        if (ctx == null) return;
        boolean lowMem = false;
        // A failing profile check counts as not low-memory, which selects the full-list path.
        try { lowMem = UiPerfMode.isLowMemoryProfile(); } catch (Throwable ignored) {}
        try {
            List vod = Collections.emptyList();
            List series = Collections.emptyList();
            if (!lowMem) {
                // The application class and its getPrefs are reached by reflection; a missing
                // class or method throws into the outer catch, so nothing is stored.
                Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
                Context app = ctx.getApplicationContext();
                if (!appCls.isInstance(app)) return;
                Object prefs = appCls.getMethod("getPrefs").invoke(app);
                if (prefs == null) return;
                try {
                    // Each list is read in its own try, so one failing getter leaves the other
                    // list usable.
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
            // The snapshot fields are volatile, so the main-thread bind posted below sees these
            // writes.
            primedVod = vod;
            primedSeries = series;
            try {
                // Keeps up to 6 recent progress entries; a failure stores an empty list rather
                // than null.
                primedRecent = VodProgressStore.listRecentForHome(ctx, 6);
            } catch (Throwable ignored) {
                primedRecent = Collections.emptyList();
            }
            // Ready needs either list to have items; for example 0 VOD items and 3 series still
            // count as ready.
            primedReady = (vod != null && !vod.isEmpty()) || (series != null && !series.isEmpty());
            Log.i("XPlayHome", "primeFromPrefs ready=" + primedReady
                + " vod=" + (vod == null ? 0 : vod.size())
                + " series=" + (series == null ? 0 : series.size()));
            // Em low-memory, permite liberar já o excesso do catálogo.
            if (lowMem) {
                try { primedShrinkAllowed = true; } catch (Throwable ignored) {}
            }
            // Does nothing unless shrinking was allowed, either just above on low memory or
            // earlier by allowPrimedShrink.
            releasePrimedCatalogExcess();
            // Prefetches the first posters to disk so the first bind can find them already cached.
            warmPrimedPosters(ctx);

            // Quando a Home já está visível, aplica imediatamente.
            MAIN.post(new Runnable() { @Override public void run() {
                try {
                    if (homeRoot == null || !isVisible()) return;
                    // Binds only when the grid is empty or the strip has no real channel tiles, so
                    // an already complete home is not rebuilt.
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
     * Queues disk prefetches for the posters the home shows first: up to homeRowCap(6) VOD items,
     * skipping adult items and those without a poster URL, then icons of up to 4 recent entries.
     * One shared counter caps the total. Example: with cap 10 and 6 usable VOD posters, at most 4
     * recent icons follow.
     */
    public static void warmPrimedPosters(Context ctx) {
        if (ctx == null) return;
        try {
            PosterDiskCache.init(ctx);
            // Total cap is 32, lowered to 18 on low-end devices and 10 on memory-tight boxes.
            int cap = 32;
            try {
                if (UiPerfMode.isMemoryTightBox()) cap = 10;
                else if (UiPerfMode.isLowEnd()) cap = 18;
            } catch (Throwable ignored) {}
            int n = 0;
            List v = primedVod;
            if (v != null) {
                int lim = Math.min(UiPerfMode.homeRowCap(6), v.size());
                for (int i = 0; i < lim && n < cap; i++) {
                    Object item = v.get(i);
                    // Adult items are skipped and do not count toward the cap.
                    if (VodCatalogController.isAdultCatalogItem(item, false)) continue;
                    String u = VodCatalogController.posterUrlOf(item);
                    if (u == null) continue;
                    PosterDiskCache.prefetchToDisk(u);
                    n++;
                }
            }
            List<VodProgressStore.ProgressEntry> r = primedRecent;
            if (r != null) {
                for (int i = 0; i < r.size() && i < 4 && n < cap; i++) {
                    VodProgressStore.ProgressEntry e = r.get(i);
                    // Recent entries with no icon or an icon shorter than 8 characters are treated
                    // as having none.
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
     * Never returns null; a list that was not set reads as an empty list.
     */
    public static List primedList(boolean vodMode) {
        List v = vodMode ? primedVod : primedSeries;
        return v == null ? Collections.emptyList() : v;
    }

    /**
     * Allows trimming from now on and trims the current snapshot right away.
     */
    public static void allowPrimedShrink() {
        primedShrinkAllowed = true;
        releasePrimedCatalogExcess();
    }


    /**
     * Replaces each primed list with its first items once shrinking is allowed; lists already
     * short enough are kept as they are. Items beyond the sample are no longer reachable from the
     * snapshot, so later binds and primedList callers see only the sample.
     */
    public static void releasePrimedCatalogExcess() {
        if (!primedShrinkAllowed) return;
        try {
            List v = primedVod;
            List s = primedSeries;
            List nv = keepHomeSample(v);
            List ns = keepHomeSample(s);
            // keepHomeSample returns the same list object when nothing was cut, so identity tells
            // whether a shorter copy was made.
            if (nv != v) primedVod = nv;
            if (ns != s) primedSeries = ns;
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
     * Returns null or empty input unchanged, the same list when it already fits, and otherwise a
     * new ArrayList of the leading items. Example: 100 items on a memory-tight box give a 16-item
     * copy; 30 items elsewhere stay as the original list.
     */
    private static List keepHomeSample(List full) {
        if (full == null || full.isEmpty()) return full;
        int keep = PRIMED_HOME_KEEP;
        try {
            if (UiPerfMode.isMemoryTightBox()) keep = PRIMED_HOME_KEEP_TIGHT;
        } catch (Throwable ignored) {}
        if (full.size() <= keep) return full;
        ArrayList out = new ArrayList(keep);
        int max = Math.min(full.size(), keep);
        for (int i = 0; i < max; i++) out.add(full.get(i));
        return out;
    }

    /**
     * Builds the home ahead of time while it stays hidden: panel, stream cards, category strip and
     * any cached category art, then queues category art decoding on IO. A failure is logged and
     * may leave the layout partly built.
     */
    public static void prepareBootLayout(Activity a) {
        if (a == null || a.isFinishing()) return;
        try {
            ensurePanel(a);
            // Mantém a Home oculta enquanto ela não estiver visível.
            if (homeRoot != null && homeRoot.getVisibility() != View.VISIBLE) {
                homeRoot.setVisibility(View.GONE);
            }
            // Clears heavy playback so the category art requests below are not deferred by
            // scheduleHomeCategoryArt.
            try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
            try { ensureHomeStreams(a); } catch (Throwable ignored) {}
            // Só preenche o histórico ao vivo enquanto a faixa de categorias não tem canais reais.
            if (!categoriesStripReady()) {
                try { refreshLiveHistoryRow(a); } catch (Throwable ignored) {}
            }
            // Applies the mode's tile widths and gaps to whatever tiles the strip now holds.
            try { applyHomeStripTileWidths(a.getResources().getDisplayMetrics().density); }
            catch (Throwable ignored) {}
            // Cached art is applied synchronously first; the async warm-up then fills the cache
            // for tiles whose art was not decoded yet.
            try { applyCachedCategoryArtsNow(a); } catch (Throwable ignored) {}
            warmCategoryArtsAsync(a);
        } catch (Throwable t) {
            Log.w("XPlayHome", "prepareBootLayout: " + t.getMessage());
        }
    }

    /**
     * True only in category mode with at least one clickable tile. The loading message is not
     * clickable, so a strip showing only that still counts as not ready.
     */
    private static boolean categoriesStripReady() {
        try {
            return homeStripMode == HOME_STRIP_CATEGORIES && hasRealChannelTiles();
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Makes sure one current home root sits in the host's channelsContent. Stale roots with an
     * older tag, or any root when the preview or strip references are lost, are removed; an intact
     * root found in the window is reused. Otherwise a new hidden root is created, the dashboard is
     * built into it, and it is added and brought to front. Without channelsContent nothing is
     * built.
     */
    public static void ensurePanel(Activity a) {
        if (a == null) return;
        // Initialises the poster disk cache before any card tries to load from it.
        try { PosterDiskCache.init(a); } catch (Throwable ignored) {}

        try {
            View cc = findByName(a, "channelsContent");
            ViewGroup parent = cc instanceof ViewGroup ? (ViewGroup) cc : null;
            if (parent != null) {
                // Walks children backwards so removing one does not shift the indices still to be
                // visited.
                for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                    View c = parent.getChildAt(i);
                    if (c == null) continue;
                    Object tag = c.getTag();
                    if (tag instanceof String && String.valueOf(tag).startsWith("xplay_home_root")) {
                        // Keeps only a root with the current tag while both cached views still
                        // exist; any other root with the prefix is removed.
                        if (!TAG_HOME_ROOT.equals(tag) || livePreviewFrame == null || channelsRow == null) {
                            parent.removeViewAt(i);
                            // Static references are cleared only when the removed child is the
                            // root held here, which forces the steps below to rebuild it.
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

        // Reuse needs the preview frame and strip row to still be known; a root found without them
        // is detached below and rebuilt, since its inner views are not looked up again.
        View reused = a.getWindow().getDecorView().findViewWithTag(TAG_HOME_ROOT);
        if (reused instanceof FrameLayout && livePreviewFrame != null && channelsRow != null) {
            homeRoot = (FrameLayout) reused;
            try {
                if (homeRoot.getChildCount() > 0 && homeRoot.getChildAt(0) instanceof LinearLayout) {
                    // Re-reads contentColumn from the root's first child so the static field
                    // points at this root's column.
                    contentColumn = (LinearLayout) homeRoot.getChildAt(0);
                }
            } catch (Throwable ignored) {}
            homeScroll = null;
            return;
        }
        // Detaches a root that cannot be reused before building a fresh one, so two roots never
        // share the container.
        if (reused != null && reused.getParent() instanceof ViewGroup) {
            ((ViewGroup) reused.getParent()).removeView(reused);
        }

        View cc = findByName(a, "channelsContent");
        ViewGroup container = cc instanceof ViewGroup ? (ViewGroup) cc : null;
        if (container == null) return;

        float dens = a.getResources().getDisplayMetrics().density;

        homeRoot = new FrameLayout(a);
        homeRoot.setTag(TAG_HOME_ROOT);
        // Starts hidden; show() is what makes it visible.
        homeRoot.setVisibility(View.GONE);
        homeRoot.setBackgroundColor(Color.TRANSPARENT);
        homeRoot.setClickable(false);
        homeRoot.setFocusable(false);
        homeRoot.setFocusableInTouchMode(false);
        homeRoot.setElevation(0f);

        // The container's LayoutParams are built by reflection as ConstraintLayout params of size
        // 0x0 with all four edges tied to the parent (id 0), which makes the root fill it. If that
        // class is missing, match-parent FrameLayout params are used instead.
        try {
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
        contentColumn.setPadding(Math.round(14f * dens), Math.round(2f * dens), Math.round(16f * dens), Math.round(4f * dens));

        // Sem ScrollView: a coluna ocupa todo o root.
        homeScroll = null;
        homeRoot.addView(contentColumn, new FrameLayout.LayoutParams(-1, -1));

        // The dashboard is built before the root is attached, then the root is brought in front of
        // the container's other children.
        buildDashboard(a, dens);
        container.addView(homeRoot);
        homeRoot.bringToFront();
    }

    /**
     * Exposes the frame other controllers fit the player view into; null before the panel is
     * built.
     */
    public static ViewGroup homePreviewFrame() {
        return livePreviewFrame;
    }

    /**
     * Layout 3 partes (sem sobreposicao):
     *   PARTE 1 esquerda (58% largura): preview top em 16:9
     *   PARTE 3 direita (restante): painel de cards
     *   PARTE 2 embaixo: historyLiveRow
     */
    private static void buildDashboard(final Activity activity, final float dens) {
        // Sizes come from the full display because nothing is measured yet; the row layout
        // listener corrects them after the first layout.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        int topBarH = Math.round(56f * dens);
        int horizontalPadding = Math.round(14f * dens);
        int sidePadding = Math.round(16f * dens);
        int edgePadding = Math.round(4f * dens);
        int bottomInset = Math.round(8f * dens);
        int channelsMargin = Math.round(2f * dens);
        // Usable width after the column's 14dp left and 16dp right padding, never under 320 px.
        int contentW = Math.max(320, w - horizontalPadding - sidePadding);
        // Height left under the 56dp top bar and the small top and bottom insets, at least 280dp.
        int avail = Math.max(
                Math.round(280f * dens),
                h - topBarH - edgePadding - bottomInset
        );

        // Altura maxima do preview: o que sobra depois da fileira inferior.
        int tileTargetH = Math.round(78f * dens);
        // Strip height is the 78dp tile plus 16dp and 6dp of room.
        int channelsRowH = tileTargetH + Math.round(16f * dens) + Math.round(6f * dens);
        // The preview may use whatever height the strip and its margin leave, but never less than
        // 160dp.
        int previewCapH = Math.max(Math.round(160f * dens), avail - (channelsRowH + 0 + channelsMargin));

        // Preview ocupa 58% da largura; filmes recebem o restante.
        int leftTargetW = Math.round(contentW * 0.58f);
        // Example at density 1 on a 1920x1080 display: contentW=1890, leftTargetW=1096,
        // previewH=617; avail=1080-56-4-8=1012, strip=100, cap=1012-102=910, so 617 stands and the
        // preview is 1096x617.
        int previewH = Math.round(leftTargetW * 9f / 16f);
        int previewW = leftTargetW;
        // When the height cap applies, the width is derived back from the capped height to keep
        // 16:9.
        if (previewH > previewCapH) {
            previewH = previewCapH;
            previewW = Math.round(previewH * 16f / 9f);
        }
        // Limite de largura: deixa pelo menos 140dp (mais o espacamento) para a
        // coluna da direita.
        int minRightLane = Math.round(140f * dens);
        // If the preview would leave less than 140dp plus the gap for the right column, it is
        // narrowed (to no less than 180dp), its height recomputed at 16:9, and the height cap
        // applied once more.
        if (previewW > contentW - minRightLane - horizontalPadding) {
            previewW = Math.max(Math.round(180f * dens), contentW - minRightLane - horizontalPadding);
            previewH = Math.round(previewW * 9f / 16f);
            if (previewH > previewCapH) {
                previewH = previewCapH;
                previewW = Math.round(previewH * 16f / 9f);
            }
        }
        // Guarda o tamanho calculado; o listener de layout pode reajusta-lo.
        fixedPreviewW = previewW;
        fixedPreviewH = previewH;

        // Container compacto. Largura calculada acima garante o preview 16:9;
        // os cards ao lado usam a altura do preview.
        LinearLayout mainRowCon = new LinearLayout(activity);
        mainRowCon.setOrientation(LinearLayout.HORIZONTAL);
        mainRowCon.setGravity(Gravity.TOP);
        try { mainRowCon.setClipChildren(false); mainRowCon.setClipToPadding(false); } catch (Throwable ig) {}
        // The row is exactly the preview height, so the column beside the preview starts at the
        // same height.
        LinearLayout.LayoutParams mrlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, previewH);
        contentColumn.addView(mainRowCon, mrlp);

        // PARTE 1 esquerda — preview top com tamanho calculado acima
        FrameLayout leftCol = new FrameLayout(activity);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                previewW, previewH);
        // The gap between the preview and the right column is the same 14dp used as horizontal
        // padding.
        llp.rightMargin = horizontalPadding;
        mainRowCon.addView(leftCol, llp);

        // The left column itself becomes the preview host and focus target.
        livePreviewHost = leftCol;

        livePreviewHost.setFocusable(true);
        livePreviewHost.setFocusableInTouchMode(false);
        livePreviewHost.setClickable(true);
        // Bloqueia foco nos descendentes; o host recebe o foco.
        livePreviewHost.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Minimum sizes stop the host from collapsing before its children have content.
        livePreviewHost.setMinimumWidth(previewW);
        livePreviewHost.setMinimumHeight(previewH);
        // Aplica a moldura unificada do preview.
        try { LivePreviewMoldura.apply(livePreviewHost, dens, false); } catch (Throwable ig) {}
        try {
            // Reforço: garante padding = espessura da borda.
            int sw = LivePreviewMoldura.strokePx(dens);
            livePreviewHost.setPadding(sw, sw, sw, sw);
            livePreviewHost.setClipToPadding(false);
            livePreviewHost.setClipChildren(false);
        } catch (Throwable ig) {}
        // Click (ou tecla central) abre o canal em tela cheia.
        final View.OnClickListener openFocusedLiveChannel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreenFromPreview(activity);
            }
        };
        // Click opens the preview's channel fullscreen; focus redraws the frame; the key listener
        // maps OK to the same open action and UP to the header.
        livePreviewHost.setOnClickListener(openFocusedLiveChannel);
        livePreviewHost.setOnFocusChangeListener(previewMolduraFocus(dens));
        livePreviewHost.setOnKeyListener(homeCardKeyListener(activity, openFocusedLiveChannel));

        // Image frame do preview, dentro de moldura PADDED (nao colada).
        livePreviewFrame = new FrameLayout(activity);
        livePreviewFrame.setTag("xplay_home_preview");
        livePreviewFrame.setFocusable(false);
        livePreviewFrame.setClickable(false);
        livePreviewFrame.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The frame's minimum is the host size less the border on both sides, never below 1 px.
        livePreviewFrame.setMinimumWidth(Math.max(1, previewW - (LivePreviewMoldura.strokePx(dens) * 2)));
        livePreviewFrame.setMinimumHeight(Math.max(1, previewH - (LivePreviewMoldura.strokePx(dens) * 2)));
        GradientDrawable ifBg = new GradientDrawable();
        ifBg.setColor(Color.BLACK);
        // Cantos internos menores que a moldura (raio - espessura da borda)
        final float innerRadius = Math.max(0f, LivePreviewMoldura.radiusPx(dens) - LivePreviewMoldura.strokePx(dens));
        ifBg.setCornerRadius(innerRadius);
        livePreviewFrame.setBackground(ifBg);
        try {
            // Clipping to the rounded outline keeps the player's video inside the inner corners.
            livePreviewFrame.setClipToOutline(true);
            livePreviewFrame.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), innerRadius);
                }
            });
        } catch (Throwable ig) {}
        // Black placeholder child so the frame shows black before a player view is moved into it.
        View liveAnchor = new View(activity);
        liveAnchor.setTag("xplay_home_preview_anchor");
        liveAnchor.setFocusable(false);
        liveAnchor.setClickable(false);
        liveAnchor.setBackgroundColor(Color.BLACK);
        livePreviewFrame.addView(liveAnchor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        leftCol.addView(livePreviewFrame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Badge AO VIVO (top-left)
        liveBadge = new TextView(activity);
        liveBadge.setText("AO VIVO");
        liveBadge.setTextColor(Color.WHITE);
        liveBadge.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
        liveBadge.setTypeface(Typeface.DEFAULT_BOLD);
        liveBadge.setFocusable(false); liveBadge.setClickable(false);
        liveBadge.setPadding(Math.round(10f * dens), Math.round(4f * dens),
                Math.round(10f * dens), Math.round(4f * dens));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE53935);
        bg.setCornerRadius(6f * dens);
        liveBadge.setBackground(bg);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.START;
        blp.leftMargin = Math.round(12f * dens);
        blp.topMargin = Math.round(12f * dens);
        leftCol.addView(liveBadge, blp);

        // Nome do canal AO VIVO (sobre o player, embaixo-esquerda)
        liveChannelName = new TextView(activity);
        liveChannelName.setText("");
        liveChannelName.setTextColor(Color.WHITE);
        liveChannelName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        liveChannelName.setTypeface(Typeface.DEFAULT_BOLD);
        liveChannelName.setMaxLines(1);
        liveChannelName.setFocusable(false);
        liveChannelName.setClickable(false);
        liveChannelName.setShadowLayer(4f * dens, 0f, 1f * dens, 0xCC000000);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.BOTTOM | Gravity.START;
        clp.leftMargin = Math.round(14f * dens);
        clp.rightMargin = Math.round(14f * dens);
        clp.bottomMargin = Math.round(12f * dens);
        leftCol.addView(liveChannelName, clp);

        // Reajusta o preview ao tamanho real da linha, mantendo 16:9 e espaco
        // para a coluna de filmes.
        mainRowCon.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                  int ol, int ot, int orr, int ob) {
                if (livePreviewHost == null) return;
                int h = b - t; int ww = r - l;
                // Ignores tiny transient layouts that occur before the row has a real size.
                if (h < 32 || ww < 64) return;
                // The stored size acts as an upper bound: the preview never grows past the stored
                // height, it only shrinks to fit the row.
                int refH = (fixedPreviewH > 0) ? fixedPreviewH : h;
                // Example at density 1, row 600x300, stored height 617: useH=300, useW=533;
                // maxW=600-140-14=446, so useW=446 and useH=251.
                int useH = Math.min(refH, h);
                int useW = Math.round(useH * 16f / 9f);
                int maxW = Math.max(Math.round(160f * dens), ww - minRightLane - horizontalPadding);
                if (useW > maxW) {
                    useW = maxW;
                    useH = Math.round(useW * 9f / 16f);
                    if (useH > h) useH = h;
                }
                ViewGroup.LayoutParams lp = livePreviewHost.getLayoutParams();
                if (lp == null) return;
                // Layout params are reassigned only when the size differs, which avoids requesting
                // another layout when nothing changed.
                boolean sizeChanged = (lp.width != useW || lp.height != useH);
                if (sizeChanged) {
                    lp.width = useW;
                    lp.height = useH;
                    livePreviewHost.setLayoutParams(lp);
                }
                // Captura o tamanho FINAL no estado campo pro resto do layout casar
                fixedPreviewW = useW;
                fixedPreviewH = useH;
                // Splitter: movies column herda a altura real do preview
                try {
                    // The grid's parent column is kept at the preview height so both halves of the
                    // row line up.
                    if (moviesGrid != null && moviesGrid.getParent() instanceof View) {
                        View movCol = (View) moviesGrid.getParent();
                        ViewGroup.LayoutParams movLp = movCol.getLayoutParams();
                        if (movLp != null && movLp.height != useH) {
                            movLp.height = useH;
                            movCol.setLayoutParams(movLp);
                        }
                    }
                } catch (Throwable ig) {}
                // Cards herdam altura real do preview.
                if (sizeChanged) {
                    try { applyHomeStreamCardHeights(dens); } catch (Throwable ig) {}
                }
            }
        });

        // Coluna direita - Filmes. Largura por peso; altura casa com o preview.
        LinearLayout leftColumn = new LinearLayout(activity);
        leftColumn.setOrientation(LinearLayout.VERTICAL);
        leftColumn.setGravity(Gravity.FILL);
        try { leftColumn.setClipChildren(false); leftColumn.setClipToPadding(false); } catch (Throwable ig) {}
        // Despite its name this column sits right of the preview; weight 1 with zero width gives
        // it all the remaining row width.
        LinearLayout.LayoutParams llcolLlp = new LinearLayout.LayoutParams(
                0, previewH, 1f);
        mainRowCon.addView(leftColumn, llcolLlp);

        moviesVerTodos = null;

        moviesGrid = new LinearLayout(activity);
        moviesGrid.setOrientation(LinearLayout.VERTICAL);
        moviesGrid.setGravity(Gravity.FILL);
        // A weight sum of 2 with two weight-1 rows splits the grid height evenly.
        moviesGrid.setWeightSum(2f);
        moviesGrid.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        try { moviesGrid.setClipChildren(false); moviesGrid.setClipToPadding(false); } catch (Throwable ig) {}
        leftColumn.addView(moviesGrid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // PARTE 2 historyLiveRow (strip horizontal com scroll)
        channelsSectionTitle = null;
        channelsVerTodos = null;
        // Rebuilding the dashboard resets the strip to category mode with no selected category.
        homeStripMode = 0;
        selectedLiveCategoryId = null;
        selectedLiveCategoryName = null;

        HorizontalScrollView hsv = new HorizontalScrollView(activity);
        channelsHsv = hsv;
        hsv.setHorizontalScrollBarEnabled(false);
        // fillViewport false lets the row be wider than the view so it can scroll horizontally.
        hsv.setFillViewport(false);
        hsv.setClipToPadding(false);
        try { hsv.setClipChildren(false); } catch (Throwable ig) {}
        hsv.setFocusable(false);
        hsv.setFocusableInTouchMode(false);
        hsv.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        hsv.setPadding(0, Math.round(2f * dens), 0, Math.round(2f * dens));
        hsv.setMinimumHeight(channelsRowH);

        channelsRow = new LinearLayout(activity);
        channelsRow.setOrientation(LinearLayout.HORIZONTAL);
        channelsRow.setGravity(Gravity.CENTER_VERTICAL);
        channelsRow.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        channelsRow.setMinimumHeight(channelsRowH);
        try { channelsRow.setClipChildren(false); channelsRow.setClipToPadding(false); } catch (Throwable ig) {}
        // historyLiveRow is an alias of channelsRow, so code using either field works on the
        // strip.
        historyLiveRow = channelsRow;
        hsv.addView(channelsRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Spacers com peso centralizam a fileira verticalmente.
        View topSpacer = new View(activity);
        topSpacer.setFocusable(false);
        topSpacer.setClickable(false);
        contentColumn.addView(topSpacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout.LayoutParams hsvLlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                channelsRowH);
        hsvLlp.topMargin = channelsMargin;
        hsvLlp.bottomMargin = channelsMargin;
        contentColumn.addView(hsv, hsvLlp);

        View bottomSpacer = new View(activity);
        bottomSpacer.setFocusable(false);
        bottomSpacer.setClickable(false);
        contentColumn.addView(bottomSpacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Quando a largura do strip muda, repovoa se ainda nao ha tiles reais
        // ou reajusta a largura dos tiles existentes.
        hsv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                  int ol, int ot, int orr, int ob) {
                int hsvW = r - l;
                if (hsvW < 64) return;
                if (activity == null || activity.isFinishing()) return;
                // Skips while a bind is running or show() is still settling, so the layout a bind
                // itself triggers cannot start another rebind.
                if (channelRowBinding || bootStripSettling) return;
                // Same width as before with real tiles already present means there is nothing to
                // redo.
                if (hsvW == (orr - ol)) {
                    if (hasRealChannelTiles()) return;
                }
                try {
                    if (!hasRealChannelTiles()) {
                        // In channel mode a strip without tiles is left alone, so an empty
                        // category keeps its message instead of jumping back to categories.
                        if (homeStripMode != HOME_STRIP_CHANNELS) refreshLiveHistoryRow(activity);
                    } else {
                        applyHomeStripTileWidths(dens);
                    }
                } catch (Throwable ig) {}
            }
        });
    }

    /**
     * Cria um botao "Ver Todos ›" pequeno e focavel que chama o listener
     * recebido ao clicar.
     */
    private static View buildVerTodos(final Activity activity, final float dens,
                                       final View.OnClickListener openLive) {
        TextView item = new TextView(activity);
        item.setText("Ver Todos \u203A");
        item.setTextColor(0xFF7EC8FF);
        item.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        item.setTypeface(Typeface.DEFAULT_BOLD);
        item.setFocusable(true);
        item.setClickable(true);
        item.setPadding(Math.round(10f * dens), Math.round(6f * dens),
                Math.round(10f * dens), Math.round(6f * dens));
        item.setOnClickListener(openLive);
        // Foco indica botao clicavel (fundo neon + cor branca)
        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(has ? Color.WHITE : 0xFF7EC8FF);
                }
                if (has) {
                    v.setBackground(FocusTheme.neonRounded(dens, 8f * dens));
                } else {
                    v.setBackground(null);
                }
            }
        });
        // The OK key triggers the same listener, once per key press.
        item.setOnKeyListener(clickOnCenter(openLive));
        return item;
    }

    private static void buildHero(final Activity activity, final float dens) {
        // Builds a 260dp banner: rounded image, a left-to-right dark scrim, and a 340dp text
        // column with badge, title, subtitle, description and call-to-action. Its views go into
        // the hero fields that bindHero fills and openHero reads.
        FrameLayout heroWrap = new FrameLayout(activity);
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(260 * dens));
        final float maxR = dens * 14f;
        // The bottom margin equals the 14dp corner radius.
        wrapLp.bottomMargin = Math.round(maxR);
        heroWrap.setLayoutParams(wrapLp);
    try { heroWrap.setClipChildren(false); heroWrap.setClipToPadding(false); } catch (Throwable t) {}

        heroImage = new ImageView(activity);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable heroPh = new GradientDrawable();
        heroPh.setColor(0xFF12182A);
        heroPh.setCornerRadius(maxR);
        heroImage.setBackground(heroPh);
        heroImage.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clip cantos da própria imagem
    try {
            heroImage.setClipToOutline(true);
            heroImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), maxR);
                }
            });
        } catch (Throwable t) {}
        heroWrap.addView(heroImage);

        View scrim = new View(activity);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE6060A16, 0x66060A16, 0x00060A16});
        gd.setCornerRadius(maxR);
        scrim.setBackground(gd);
        heroWrap.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
    try { copy.setClipChildren(false); copy.setClipToPadding(false); } catch (Throwable t) {}
        FrameLayout.LayoutParams copyLp = new FrameLayout.LayoutParams(Math.round(340 * dens), ViewGroup.LayoutParams.MATCH_PARENT);
        copyLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        copyLp.leftMargin = Math.round(22 * dens);
        copy.setLayoutParams(copyLp);

        heroBadge = new TextView(activity);
        heroBadge.setText("DESTAQUE");
        heroBadge.setTextColor(0xFFFFFFFF);
        heroBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        heroBadge.setTypeface(Typeface.DEFAULT_BOLD);
        heroBadge.setPadding(Math.round(10 * dens), Math.round(4 * dens), Math.round(10 * dens), Math.round(4 * dens));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(0xFF2563EB);
        badgeBg.setCornerRadius(4 * dens);
        heroBadge.setBackground(badgeBg);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.bottomMargin = Math.round(10 * dens);
        copy.addView(heroBadge, badgeLp);

        heroTitle = new TextView(activity);
        heroTitle.setTextColor(0xFFFFFFFF);
        heroTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        heroTitle.setTypeface(Typeface.DEFAULT_BOLD);
        heroTitle.setMaxLines(2);
        copy.addView(heroTitle);

        heroSubtitle = new TextView(activity);
        heroSubtitle.setTextColor(0xFF7EC8FF);
        heroSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        heroSubtitle.setTypeface(Typeface.DEFAULT_BOLD);
        heroSubtitle.setPadding(0, Math.round(2 * dens), 0, Math.round(6 * dens));
        copy.addView(heroSubtitle);

        heroDesc = new TextView(activity);
        heroDesc.setTextColor(0xFFB3BDD4);
        heroDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        heroDesc.setMaxLines(2);
        heroDesc.setPadding(0, 0, 0, Math.round(8 * dens));
        copy.addView(heroDesc);

        LinearLayout cta = new LinearLayout(activity);
        cta.setOrientation(LinearLayout.HORIZONTAL);
        cta.setGravity(Gravity.CENTER_VERTICAL);
    cta.setFocusable(true);
        cta.setClickable(true);
        cta.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Right padding uses the same 14dp radius value as the corners.
        cta.setPadding(Math.round(12 * dens), Math.round(7 * dens), Math.round(maxR), Math.round(7 * dens));
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(0xFF2563EB);
        ctaBg.setCornerRadius(8 * dens);
        cta.setBackground(ctaBg);
        ImageView ico = new ImageView(activity);
        ico.setColorFilter(0xFFFFFFFF);
        try {
            // The play icon is looked up by drawable name; without it the icon view stays empty.
            int id = activity.getResources().getIdentifier("ic_play_small", "drawable", activity.getPackageName());
            if (id != 0) ico.setImageResource(id);
        } catch (Throwable t) {}
        LinearLayout.LayoutParams icoLp = new LinearLayout.LayoutParams(Math.round(12 * dens), Math.round(12 * dens));
        icoLp.rightMargin = Math.round(6 * dens);
        cta.addView(ico, icoLp);
        TextView ctaTxt = new TextView(activity);
        ctaTxt.setText("Assistir agora");
        ctaTxt.setTextColor(0xFFFFFFFF);
        ctaTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        ctaTxt.setTypeface(Typeface.DEFAULT_BOLD);
        cta.addView(ctaTxt);
        heroCta = cta;
        // Applies the unfocused look before any focus event arrives.
        applyHeroCtaFocus(cta, dens, false);
        // On API 26 and later the platform's default focus highlight is turned off so only the
        // custom background shows.
        if (Build.VERSION.SDK_INT >= 26) {
            try { cta.setDefaultFocusHighlightEnabled(false); } catch (Throwable t) {}
        }
        cta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                applyHeroCtaFocus(v, dens, has);
            }
        });
        cta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openHero(activity); }
        });
        // DPAD_UP: rola ao topo e passa o foco ao header
    cta.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent ev) {
                // Acts on key-down only; key-up events pass through unhandled.
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    try {
                        if (homeScroll != null) homeScroll.smoothScrollTo(0, 0);
                    } catch (Throwable t) {}
                    try {
                        Window w = activity.getWindow();
                        View decor = w != null ? w.getDecorView() : null;
                        if (decor != null) {
                            View inicio = decor.findViewWithTag("xplay_btn_inicio");
                            if (inicio != null) {
                                inicio.setFocusable(true);
                                inicio.setFocusableInTouchMode(false);
                                inicio.bringToFront();
                                // UP counts as handled here only when the start button really took
                                // focus; otherwise the header helper is tried next.
                                if (inicio.requestFocus() && inicio.isFocused()) return true;
                            }
                        }
                    } catch (Throwable t) {}
                    try {
                        if (VodCatalogController.focusHeaderFromContent(activity)) {
                            View f = activity.getCurrentFocus();
                            // The header helper's result counts only when the newly focused view
                            // carries an "xplay_btn_" tag.
                            if (f != null && f.getTag() instanceof String
                                    && ((String) f.getTag()).startsWith("xplay_btn_")) return true;
                        }
                    } catch (Throwable t) {}
                    // Sem header: consome a tecla mesmo assim
        return true;
                }
                // OK opens the hero directly and consumes the key.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    openHero(activity);
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctaLp.topMargin = Math.round(2 * dens);
        ctaLp.bottomMargin = Math.round(4 * dens);
        copy.addView(cta, ctaLp);

        heroWrap.addView(copy);
        contentColumn.addView(heroWrap);
    }

    /**
     * Swaps the CTA background between the neon focus drawable and a flat blue rounded one, and
     * resets scale and elevation so focus never enlarges it.
     */
    private static void applyHeroCtaFocus(View cta, float dens, boolean focused) {
        if (cta == null) return;
        if (focused) {
            cta.setBackground(FocusTheme.neonRounded(dens, 8 * dens));
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dens * 8);
            bg.setColor(0xFF2563EB);
            cta.setBackground(bg);
        }
        try { cta.setScaleX(1f); cta.setScaleY(1f); cta.setElevation(0f); } catch (Throwable t) {}
    }

    /**
     * Adds a heading and a horizontally scrolling row to contentColumn, then stores the row by
     * slot: 0 continue, 1 launches, 3 the live history row, any other value the featured row.
     */
    private static void buildSection(final Activity activity, float dens, String title, final int slot) {
        TextView head = new TextView(activity);
        head.setText(title);
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, Math.round(4 * dens), 0, Math.round(10 * dens));
        contentColumn.addView(head);

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // Não clipar sombra/borda do card para não cortar topo/baixo do anel de foco.
    try { scroll.setClipChildren(false); } catch (Throwable t) {}
        scroll.setFocusable(false);
        scroll.setFocusableInTouchMode(false);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    // Vertical padding leaves room for focus borders, since child clipping is turned off.
    scroll.setPadding(Math.round(4 * dens), Math.round(6 * dens), Math.round(4 * dens), Math.round(10 * dens));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Linha não deve cortar vertical de cards escalados
    try { row.setClipChildren(false); row.setClipToPadding(false); } catch (Throwable t) {}
        row.setPadding(0, Math.round(4 * dens), Math.round(8 * dens), Math.round(8 * dens));
        scroll.addView(row);
        contentColumn.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (slot == 0) continueRow = row;
        else if (slot == 1) launchesRow = row;
        else if (slot == 3) historyLiveRow = row;
        else featuredRow = row;
    }

    /**
     * Adds a heading and one row of four equal-width provider cards. Each card has a colored
     * border that thickens from 2dp to 3dp on focus, and a click opens the movies tab.
     */
    private static void buildStreamingSection(final Activity activity, float dens) {
        TextView head = new TextView(activity);
        head.setText("STREAMING");
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, Math.round(4 * dens), 0, Math.round(10 * dens));
        contentColumn.addView(head);

        // Linha horizontal única com 4 cards estáticos.
    LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Linha não deve cortar vertical de cards escalados
    try { row.setClipChildren(false); row.setClipToPadding(false); } catch (Throwable t) {}
        streamingRow = row;

        // Each entry holds a label, a slug and a border color string parsed by Color.parseColor.
        String[][] providers = {
                {"Netflix",    "netflix",    "#E50914"},
                {"Google Play","googleplay", "#34A853"},
                {"Prime Video","prime",      "#00A8E1"},
                {"HBO Max",    "hbomax",     "#7B2BFF"}
        };

        for (int i = 0; i < providers.length; i++) {
            final String label = providers[i][0];
            final String slug  = providers[i][1];
            final int borderColor = Color.parseColor(providers[i][2]);

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setFocusable(true);
            card.setClickable(true);
            card.setPadding(Math.round(12 * dens), Math.round(14 * dens), Math.round(12 * dens), Math.round(14 * dens));

            // Card estático: fundo escuro + borda colorida, sem scale no foco.
    GradientDrawable cardBg = new GradientDrawable();
            cardBg.setCornerRadius(12 * dens);
            cardBg.setColor(0x99141A28);
            cardBg.setStroke(Math.round(2 * dens), borderColor);
            card.setBackground(cardBg);

            // Nome do streaming (único child do card)
    TextView nameTv = new TextView(activity);
            nameTv.setText(label);
            nameTv.setTextColor(0xFFFFFFFF);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            nameTv.setTypeface(Typeface.DEFAULT_BOLD);
            nameTv.setGravity(Gravity.CENTER);
            card.addView(nameTv);

            // Click: navega aba FILMES.
    card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { VodCatalogController.openFilmesPublic(activity); }
                    catch (Throwable t) {}
                }
            });

            final GradientDrawable cardFocusBg = new GradientDrawable();
            cardFocusBg.setCornerRadius(12 * dens);
            cardFocusBg.setColor(0x99141A28);
            cardFocusBg.setStroke(Math.round(3 * dens), borderColor);

            final GradientDrawable cardNormalBg = new GradientDrawable();
            cardNormalBg.setCornerRadius(12 * dens);
            cardNormalBg.setColor(0x99141A28);
            cardNormalBg.setStroke(Math.round(2 * dens), borderColor);

            // Foco engrossa a borda colorida.
    card.setBackground(cardNormalBg);
            card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackground(hasFocus ? cardFocusBg : cardNormalBg);
    try { v.setScaleX(1f); v.setScaleY(1f); } catch (Throwable t) {}
                }
            });

            // Weight=1 cada → 4 cards cobrem full-width uniformemente.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, Math.round(72 * dens), 1f);
            // The last card gets no right margin so the row ends flush with the column.
            if (i < providers.length - 1) lp.rightMargin = Math.round(10 * dens);
            row.addView(card, lp);
        }

        contentColumn.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the home and moves focus into its content.
     */
    public static void show(Activity host) {
        show(host, true);
    }

    /**
     * Makes the home the visible screen. It builds or reuses the panel, hides the host's channel
     * and VOD layers, shows the root, binds missing content from the snapshot or a fresh load, and
     * on a later main-loop turn attaches the live preview, unlocks focus and, when focusContent is
     * true, focuses the preview, the first channel or firstFocusable's pick. Delayed passes at
     * 350, 400, 1200 and 2200 ms hide overlays again and restore wallpaper and header.
     */
    public static void show(final Activity host, boolean focusContent) {
        ensurePanel(host);
        try {
            // Releases the host's video backdrop before the wallpaper is shown.
            UniTvShell.releaseVideoBackdrop();
        } catch (Throwable t) {}
        try {
            UniTvShell.showWallpaper(host);
        } catch (Throwable t) {}
        hideChannelChrome(host);
        try {
            // Host layers are found by resource name; a name the host does not define resolves to
            // no view and is skipped.
            String[] vodLayers = {"previewColumn", "previewFrame", "epgPanel", "infoPanel"};
            for (int i = 0; i < vodLayers.length; i++) {
                View v = findByName(host, vodLayers[i]);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        } catch (Throwable t) {}
        // Trava o foco do conteúdo; liberado no post abaixo.
    lockContentFocus();
    // Blocks the strip's layout listener and focus prefetch until the posted runnable below clears
    // the flag.
    bootStripSettling = true;
        if (homeRoot != null) {
            try { homeRoot.setAlpha(1f); } catch (Throwable t) {}
            homeRoot.setVisibility(View.VISIBLE);
            try { homeRoot.setElevation(0f); } catch (Throwable t) {}
            homeRoot.bringToFront();
            homeRoot.requestLayout();
        }
    ensureMenuHeaderVisible(host);
        try {
            ensureHomeStreams(host);
        } catch (Throwable t) {}
        try {
            if (!categoriesStripReady()) {
                try { refreshLiveHistoryRow(host); } catch (Throwable t) {}
            }
    // Prefers the primed snapshot; without one, refresh() loads the catalogue on IO.
    if (needsDashboardBind()) {
                if (primedReady) bindFromPrimed(host);
                else refresh(host);
            } else {
                // Content that is already bound only needs its focus links recomputed.
                wireHomeRowFocus();
            }
        } catch (Throwable t) {}
    // Cached category art is applied now; missing art is decoded later.
    try { applyCachedCategoryArtsNow(host); } catch (Throwable t) {}
        // Marks heavy playback so category art loads wait; the 2200 ms runnable clears it again.
        try { VodCoverLoader.setHeavyPlayback(true); } catch (Throwable t) {}
        try {
            applyHomeStripTileWidths(host.getResources().getDisplayMetrics().density);
        } catch (Throwable t) {}
    // Deferred to a later main-loop turn so the layout requested above has a chance to run before
    // the preview attaches.
    MAIN.post(new Runnable() {
            @Override public void run() {
                if (host == null || host.isFinishing() || !isVisible()) return;
                ensureMenuHeaderVisible(host);
                try {
                    applyHomeStripTileWidths(
                            host.getResources().getDisplayMetrics().density);
                } catch (Throwable t) {}
                attachLivePreview(host);
                // Settling ends only after the preview is attached.
                bootStripSettling = false;
                hideChannelChrome(host);
                ensureMenuHeaderVisible(host);
                unlockContentFocus();
                try { wireHomeRowFocus(); } catch (Throwable t) {}
                // Focus order is the preview, then the first channel tile, then firstFocusable's
                // own order.
                if (focusContent && !focusLivePreview() && !focusLastChannelTile()) {
                    View v = firstFocusable();
                    if (v != null) v.requestFocus();
                }
            }
        });
        // Each delayed pass first checks that the home is still visible before hiding overlays
        // again.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isVisible()) return;
                try { hideFullscreenLiveOverlay(host); } catch (Throwable t) {}
                try { hideChannelChrome(host); } catch (Throwable t) {}
            }
        }, 400L);
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isVisible()) return;
                try { hideFullscreenLiveOverlay(host); } catch (Throwable t) {}
            }
        }, 1200L);
        // This pass clears heavy playback even if the home was hidden in the meantime, and
        // restores the header regardless.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                ensureMenuHeaderVisible(host);
                try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable t) {}
                if (isVisible()) {
                    try { hideFullscreenLiveOverlay(host); } catch (Throwable t) {}
                }
            }
        }, 2200L);
        // Starts the idle logo warm-up, which itself waits 8 to 12 seconds before running.
        try { warmHomeChannelLogosIdle(host); } catch (Throwable t) {}
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isVisible()) return;
                try { UniTvShell.showWallpaper(host); } catch (Throwable t) {}
                ensureMenuHeaderVisible(host);
            }
        }, 350L);
        // Reports the home as ready to the performance runtime.
        try { PerfRuntime.markHomeReady(host); } catch (Throwable t) {}
    }

    /**
     * Restores the host's header bar: cancels any animation, resets translation and alpha, lets
     * its children take focus and brings it to front. It also clears VodCatalogController's static
     * sectionImmersive flag by reflection.
     */
    private static void ensureMenuHeaderVisible(Activity host) {
        if (host == null) return;
        try {
            LiveBrowsePreviewFit.ensureMenuChromeVisible(host);
        } catch (Throwable t) {}
        try {
            View header = findByName(host, "headerBar");
            if (header == null) return;
            try { header.animate().cancel(); } catch (Throwable t) {}
            try { header.setTranslationY(0f); } catch (Throwable t) {}
            try { header.setAlpha(1f); } catch (Throwable t) {}
            header.setVisibility(View.VISIBLE);
            if (header instanceof ViewGroup) {
                ((ViewGroup) header).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            header.bringToFront();
        } catch (Throwable t) {}
        try {
            Field f = Class.forName(
                            "com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredField("sectionImmersive");
            f.setAccessible(true);
            f.setBoolean(null, false);
        } catch (Throwable t) {}
    }
    /**
     * Moves the host's playerView into the home preview and starts the last-watched channel. Each
     * call bumps attachPreviewGen; the posted relink and any retries quit once the generation has
     * moved on. If no stream resolves and none is in the preview yet, retries are scheduled with
     * backoff.
     */
    public static void attachLivePreview(final Activity activity) {
        if (activity == null || livePreviewFrame == null) return;
        if (!isVisible()) return;
        final int gen = ++attachPreviewGen;
        try {
            View pv = findByName(activity, "playerView");
            // The player view is made visible and opaque first, so the fit step moves a visible
            // view.
            if (pv != null) {
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
            }
        } catch (Throwable ignored) { }
        try {
            // A frame not laid out yet is measured and laid out at the stored preview size, so the
            // fit step sees real bounds.
            if (livePreviewFrame.getWidth() <= 8 && fixedPreviewW > 0) {
                livePreviewFrame.measure(
                    View.MeasureSpec.makeMeasureSpec(fixedPreviewW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fixedPreviewH, View.MeasureSpec.EXACTLY));
                livePreviewFrame.layout(0, 0, fixedPreviewW, fixedPreviewH);
            }
        } catch (Throwable ignored) { }
        try { LiveBrowsePreviewFit.fitToHomePreview(activity, livePreviewFrame); } catch (Throwable ignored) { }
        Object preview = resolveLastWatchedStream(activity);
        if (preview != null) {
            attachPreviewRetryLeft = 0;
            // Restarts playback unless the preview id already matches the activity's current
            // stream in buffering or ready state.
            playInHomePreview(activity, preview, !isSameLivePlaying(activity, preview));
        } else if (previewStreamId <= 0) {
            // With a stream already in the preview, a failed lookup does not schedule retries.
            scheduleAttachPreviewRetry(activity, gen);
        }
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (gen != attachPreviewGen || activity.isFinishing() || !isVisible()) return;
                if (livePreviewFrame == null) return;
                View pv = findByName(activity, "playerView");
                // If the player view already sits in the frame only its surface is relinked;
                // otherwise it is fitted into the frame again first.
                if (pv != null && pv.getParent() == livePreviewFrame) {
                    try { LiveBrowsePreviewFit.relinkHomePreviewSurface(activity); } catch (Throwable ignored) { }
                    return;
                }
                try {
                    LiveBrowsePreviewFit.fitToHomePreview(activity, livePreviewFrame);
                    LiveBrowsePreviewFit.relinkHomePreviewSurface(activity);
                } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * Retries the stream lookup up to 8 times with growing delays. The counter restarts at 8
     * whenever it is 0, so an attach after the budget ran out gets a fresh one. Example: left
     * values 8, 7, 6 wait 400 ms; 5, 4, 3 wait 900 ms; 2 and 1 wait 1600 ms.
     */
    private static void scheduleAttachPreviewRetry(final Activity activity, final int gen) {
        if (activity == null) return;
        if (attachPreviewRetryLeft <= 0) attachPreviewRetryLeft = 8;
        final int left = attachPreviewRetryLeft;
        if (left <= 0) return;
        attachPreviewRetryLeft = left - 1;
        long delay;
        if (left >= 6) delay = 400;
        else if (left >= 3) delay = 900;
        else delay = 1600;
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (gen != attachPreviewGen || activity.isFinishing() || !isVisible()) return;
                // A stream set by another path in the meantime ends the retries without replacing
                // it.
                if (previewStreamId > 0 && previewStream != null) return;
                Object p = resolveLastWatchedStream(activity);
                if (p != null) {
                    attachPreviewRetryLeft = 0;
                    playInHomePreview(activity, p, true);
                } else if (attachPreviewRetryLeft > 0) {
                    scheduleAttachPreviewRetry(activity, gen);
                }
            }
        }, delay);
    }

    /**
     * True once playInHomePreview has recorded a stream with a positive id.
     */
    public static boolean hasLivePreviewStream() {
        return previewStreamId > 0 && previewStream != null;
    }

    public static int previewStreamId() {
        return previewStreamId;
    }

    /**
     * True when the stream is the preview's and the host player is buffering or ready, or when it
     * is the activity's current stream and the player is in that state or LiveZapStabilizer
     * reports stable playback. Streams without a positive id never match.
     */
    public static boolean isPreviewPlayingStream(Activity activity, Object stream) {
        if (activity == null || stream == null) return false;
        int sid = streamIdOf(stream);
        if (sid <= 0) return false;
        if (sid == previewStreamId && isSameLivePlaying(activity, stream)) return true;
        try {
            java.lang.reflect.Field cf = activity.getClass().getDeclaredField("currentStream");
            cf.setAccessible(true);
            Object cur = cf.get(activity);
            if (cur != null && streamIdOf(cur) == sid) {
                if (isSameLivePlaying(activity, stream) || LiveZapStabilizer.isLivePlaybackStable(activity)) {
                    return true;
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Checks three things by reflection: the id equals previewStreamId, the activity's
     * currentStream has the same id, and the player from playerHolder reports a playback state of
     * 2 or 3. Any reflective failure returns false, which makes callers restart playback.
     */
    private static boolean isSameLivePlaying(Activity activity, Object stream) {
        if (activity == null || stream == null) return false;
        int sid = streamIdOf(stream);
        if (sid <= 0 || sid != previewStreamId) return false;
        try {
            java.lang.reflect.Field cf = activity.getClass().getDeclaredField("currentStream");
            cf.setAccessible(true);
            Object cur = cf.get(activity);
            if (cur == null) return false;
            if (streamIdOf(cur) != sid) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            java.lang.reflect.Field hf = activity.getClass().getDeclaredField("playerHolder");
            hf.setAccessible(true);
            Object holder = hf.get(activity);
            if (holder == null) return false;
            // Sem getPlayer(), o próprio holder é consultado.
            Object player = holder;
            // When getPlayer fails, the holder object itself is asked for getPlaybackState.
            try {
                player = holder.getClass().getMethod("getPlayer").invoke(holder);
            } catch (Throwable ignored) { }
            if (player == null) return false;
            Object st = player.getClass().getMethod("getPlaybackState").invoke(player);
            // A state that is not an Integer maps to -1, which fails the test.
            int state = st instanceof Integer ? ((Integer) st).intValue() : -1;
            // 2 = buffering, 3 = ready
            return state == 3 || state == 2;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Finds a channel for the preview in order: the catalogue controller's last live stream, up to
     * 3 recent ids from prefs, the activity's currentStream if it is non-adult and still in the
     * live list, and finally a random non-adult live stream. Returns null only when every source
     * fails.
     */
    private static Object resolveLastWatchedStream(Activity activity) {
        try {
            Object m = VodCatalogController.resolveLastLiveStreamPublic(activity);
            if (m != null) return m;
        } catch (Throwable ignored) { }
        List<Integer> recent = loadRecentLiveIds(activity, 3);
        if (recent != null) {
            for (int i = 0; i < recent.size(); i++) {
                Object m = findLiveStreamById(activity, recent.get(i).intValue());
                if (m != null) return m;
            }
        }
        try {
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            Object m = f.get(activity);
            if (m != null) {
                int sid = streamIdOf(m);
                if (sid > 0 && !isFeaturedAdultBlocked(activity, sid, m) && findLiveStreamById(activity, sid) != null) {
                    return m;
                }
            }
        } catch (Throwable ignored) { }
        // Fallback: canal aleatório do catálogo live.
        return pickRandomWorkingLiveStream(activity);
    }

    /**
     * Escolhe um canal aleatório que funcione.
     * 1) Tenta os IDs da seed em ordem embaralhada e retorna o primeiro encontrado.
     * 2) Fallback: lista todos os streams live e escolhe um não-adulto ao acaso.
     */
    private static Object pickRandomWorkingLiveStream(Activity activity) {
        if (activity == null) return null;
        try {
            List streams = listLiveStreams(activity);
            if (streams == null || streams.isEmpty()) return null;
            // Asks for 12 seed ids; with the third argument false, keyword-matched picks come
            // first, followed by a shuffled random fill.
            List<Integer> seedIds = seedFeaturedLiveIds(activity, 12, false);

            if (seedIds != null && !seedIds.isEmpty()) {
                // Embaralha seedIds para não favorecer sempre o mesmo canal.
                try { java.util.Collections.shuffle(seedIds); } catch (Throwable ignored2) { }
                // Tenta cada ID do seed até encontrar um funcionando (não-null).
                for (int i = 0; i < seedIds.size(); i++) {
                    // Looks in the list just fetched first, then through the activity's own maps
                    // and lists.
                    Object found = streamFromList(streams, seedIds.get(i).intValue());
                    if (found == null) {
                        found = findLiveStreamById(activity, seedIds.get(i).intValue());
                    }
                    if (found != null) return found;
                }
            }

            // Fallback: lista live completa, filtra adult, shuffle, retorna o primeiro.
            java.util.ArrayList<Object> eligible = new java.util.ArrayList<Object>();
            for (int i = 0; i < streams.size(); i++) {
                Object s = streams.get(i);
                if (s == null) continue;
                int sid = streamIdOf(s);
                if (sid <= 0) continue;
                if (isFeaturedAdultBlocked(activity, sid, s)) continue;
                eligible.add(s);
            }
            if (!eligible.isEmpty()) {
                try { java.util.Collections.shuffle(eligible); } catch (Throwable ignored) { }
                return eligible.get(0);
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Linear search by stream id; ids of 0 or less never match.
     */
    private static Object streamFromList(List streams, int sid) {
        if (streams == null || sid <= 0) return null;
        for (int i = 0; i < streams.size(); i++) {
            Object s = streams.get(i);
            if (s == null) continue;
            if (streamIdOf(s) == sid) return s;
        }
        return null;
    }
    /** Salva último canal; quando vier de categoria, também guarda categoryId para não cair só em ALL. */
    private static void persistLastLiveChannel(Activity activity, Object stream) {
        if (activity == null || stream == null) return;
        int sid = streamIdOf(stream);
        if (sid <= 0) return;
        try {
            // Adult channels are never saved as last or recent.
            if (isFeaturedAdultBlocked(activity, sid, stream)) return;
        } catch (Throwable ignored) { }
        try {
            Object prefs = newPrefs(activity);
            if (prefs == null) return;
            // Category preference: the strip's selected category, then the stream's own
            // getCategoryId, and finally "__ALL__".
            String cat = null;
            try {
                if (selectedLiveCategoryId != null && !selectedLiveCategoryId.isEmpty()) {
                    cat = selectedLiveCategoryId;
                }
            } catch (Throwable ignored2) { }
            if (cat == null || cat.isEmpty()) {
                try {
                    Object c = stream.getClass().getMethod("getCategoryId").invoke(stream);
                    if (c != null) cat = String.valueOf(c);
                } catch (Throwable ignored2) { }
            }
            if (cat == null || cat.isEmpty()) cat = "__ALL__";
            Object sidBox = Integer.valueOf(sid);
            try {
                // saveLastSelection takes a boxed Integer and addRecentStreamId an int; each call
                // is tried on its own, so one missing method does not skip the other.
                prefs.getClass().getMethod("saveLastSelection", String.class, Integer.class)
                    .invoke(prefs, cat, sidBox);
            } catch (Throwable ignored3) { }
            try {
                prefs.getClass().getMethod("addRecentStreamId", int.class)
                    .invoke(prefs, Integer.valueOf(sid));
            } catch (Throwable ignored3) { }
        } catch (Throwable t) {
            Log.w("XPlayHome", "persistLastLiveChannel", t);
        }
    }

    /**
     * Starts a stream in the home preview through the host's own playStream. A matching id only
     * updates the name overlay, unless forceRestart is set and the player is not already playing
     * it. Otherwise it records the stream, sets heavy playback for 2.8 s, fits the player view
     * into the frame if needed, invokes playStream(stream, false), and relinks the surface on the
     * next turn and again after 160 ms.
     */
    private static void playInHomePreview(final Activity host, Object preview, boolean forceRestart) {
        if (host == null || preview == null) return;
        if (!isVisible()) return;
        int sid = streamIdOf(preview);
        if (!forceRestart && sid > 0 && sid == previewStreamId && previewStream != null) {
            updateLiveChrome(preview);
            return;
        }
        // Even with forceRestart, a matching stream that is already buffering or ready is not
        // restarted.
        if (sid > 0 && sid == previewStreamId && isSameLivePlaying(host, preview)) {
            updateLiveChrome(preview);
            return;
        }
        previewStream = preview;
        previewStreamId = sid;
        updateLiveChrome(preview);
        // Heavy playback makes art loads wait; removing and reposting the release restarts the 2.8
        // s window on every new stream.
        try { VodCoverLoader.setHeavyPlayback(true); } catch (Throwable ignored) { }
        MAIN.removeCallbacks(releaseHomeHeavyPlayback);
        MAIN.postDelayed(releaseHomeHeavyPlayback, 2800L);
        try {
            View pv = findByName(host, "playerView");
            if (livePreviewFrame != null && (pv == null || pv.getParent() != livePreviewFrame)) {
                LiveBrowsePreviewFit.fitToHomePreview(host, livePreviewFrame);
            }
        } catch (Throwable ignored) { }
        try {
            // playStream is looked up on the activity's exact class with the stream's runtime
            // class; if that fails, a static "access$playStream" taking the activity first is
            // tried.
            java.lang.reflect.Method m = host.getClass().getDeclaredMethod("playStream", preview.getClass(), boolean.class);
            m.setAccessible(true);
            m.invoke(host, preview, Boolean.FALSE);
        } catch (Throwable e) {
            try {
                java.lang.reflect.Method m = host.getClass().getDeclaredMethod("access$playStream", host.getClass(), preview.getClass(), boolean.class);
                m.setAccessible(true);
                m.invoke(null, host, preview, Boolean.FALSE);
            } catch (Throwable t) {
                Log.w("XPlayHome", "playInHomePreview", t);
            }
        }
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (host == null || host.isFinishing() || !isVisible()) return;
                try { LiveBrowsePreviewFit.relinkHomePreviewSurface(host); } catch (Throwable ignored) { }
            }
        });
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (host == null || host.isFinishing() || !isVisible()) return;
                try { LiveBrowsePreviewFit.relinkHomePreviewSurface(host); } catch (Throwable ignored) { }
            }
        }, 160L);
    }
    /**
     * Shows the badge and the stream's name; a stream without getName shows an empty name.
     */
    private static void updateLiveChrome(Object stream) {
        try {
            if (liveChannelName != null) liveChannelName.setText(safeName(stream));
            if (liveBadge != null) liveBadge.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) { }
    }

    /** Dá foco à pré-visualização ao vivo. */
    public static boolean focusLivePreview() {
        // Returns false when the host is hidden; hasFocus also counts as success.
        if (livePreviewHost == null || livePreviewHost.getVisibility() != View.VISIBLE) return false;
        try {
            livePreviewHost.setFocusable(true);
            livePreviewHost.requestFocus();
            return livePreviewHost.isFocused() || livePreviewHost.hasFocus();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Dá foco ao primeiro tile focável da fileira de canais. */
    public static boolean focusLastChannelTile() {
        // Succeeds only if the tile or one of its children actually took focus.
        if (channelsRow == null) return false;
        View tile = firstFocusableChild(channelsRow);
        if (tile == null) return false;
        try {
            tile.requestFocus();
            return tile.isFocused() || tile.hasFocus();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Esconde o chrome de canais legado. */
    private static void hideChannelChrome(Activity activity) {
        // Hides the host's legacy channel, EPG, banner and spinner views by resource name, then
        // the fullscreen overlay. Names the host does not define are skipped.
        if (activity == null) return;
        try {
            String[] ids = new String[]{
                "categoriesPanel", "channelsPanel", "categoryList", "channelList",
                "previewColumn", "previewFrame", "epgPanel", "infoPanel",
                "epgLayout", "epgLiveDot", "txtEpgLive", "txtEpgChannel", "txtEpgNow", "txtEpgNext",
                "gaugesPanel", "bannerContainer",
                "bufferSpinner", "bufferSpinnerCorner", "mainProgress"
            };
            for (int i = 0; i < ids.length; i++) {
                View v = findByName(activity, ids[i]);
                if (v != null) v.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) { }
        try { hideFullscreenLiveOverlay(activity); } catch (Throwable ignored) { }
    }

    /**
     * Esconde a OSD fullscreen do OverlayController desta Activity, incluindo barra e painel de
     * programação.
     */
    private static void hideFullscreenLiveOverlay(Activity activity) {
        if (activity == null) return;
        try {
            // OverlayController's static INSTANCES map, keyed by activity, is reached by
            // reflection; without the map or an entry for this activity there is nothing to hide.
            Class<?> ocCls = Class.forName("com.zendavex.br.inject.OverlayController");
            java.lang.reflect.Field instances = ocCls.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            Object map = instances.get(null);
            if (!(map instanceof java.util.Map)) return;
            Object oc = ((java.util.Map) map).get(activity);
            if (oc == null) return;
            try {
                java.lang.reflect.Method hide = ocCls.getDeclaredMethod("hide");
                hide.setAccessible(true);
                hide.invoke(oc);
            } catch (Throwable ignored) { }
            // Besides calling hide, the bar and schedule panel are forced gone and scheduleVisible
            // is cleared, each step in its own try.
            String[] inner = new String[]{"bar", "schedulePanel"};
            for (int i = 0; i < inner.length; i++) {
                try {
                    java.lang.reflect.Field f = ocCls.getDeclaredField(inner[i]);
                    f.setAccessible(true);
                    Object ui = f.get(oc);
                    if (ui instanceof View) ((View) ui).setVisibility(View.GONE);
                } catch (Throwable ignored) { }
            }
            try {
                java.lang.reflect.Field vis = ocCls.getDeclaredField("scheduleVisible");
                vis.setAccessible(true);
                vis.setBoolean(oc, false);
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }
    }

    /** Home já montada com grid preenchido e tiles de canais reais. */
    public static boolean isWarm() {
        // Placeholders are not clickable, so a strip showing only a loading message does not make
        // the home warm.
        try {
            return homeRoot != null && moviesGrid != null && moviesGrid.getChildCount() > 0
                && hasRealChannelTiles();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Indica se a home precisa de um bind completo. */
    private static boolean needsDashboardBind() {
        // Any missing view, an empty grid, a strip without clickable tiles or an exception counts
        // as needing a full bind.
        try {
            if (homeRoot == null || moviesGrid == null || channelsRow == null) return true;
            if (moviesGrid.getChildCount() <= 0) return true;
            return !hasRealChannelTiles();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Real tiles are the clickable children; the loading and empty-category messages are plain
     * TextViews that are not clickable.
     */
    private static boolean hasRealChannelTiles() {
        try {
            if (channelsRow == null || channelsRow.getChildCount() <= 0) return false;
            for (int i = 0; i < channelsRow.getChildCount(); i++) {
                View tile = channelsRow.getChildAt(i);
                if (tile != null && tile.isClickable()) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Hides and forgets the root reference only; the other view fields are left as they are.
     */
    public static void releaseForLogout() {
        try {
            if (homeRoot != null) homeRoot.setVisibility(View.GONE);
        } catch (Throwable ignored) { }
        homeRoot = null;
    }

    /**
     * Hides the root and disarms the channel tile, so the next OK on a tile counts as a first
     * press.
     */
    public static void hide() {
        if (homeRoot != null) homeRoot.setVisibility(View.GONE);
        channelClickArmId = -1;
    }
    /** Fecha a home e libera a pré-visualização. */
    public static void hide(Activity activity) {
        hide(activity, false);
    }

    /** Sai da home; com finishing=false também libera a pré-visualização. */
    public static void hide(Activity activity, boolean finishing) {
        hide();
        // Bumping the generation makes any pending idle logo warm-up quit.
        try { homeLogoWarmGen++; } catch (Throwable ignored0) { }
        try {
            // Drops the pending debounced category prefetch.
            pendingPrefetchCatId = null;
            MAIN.removeCallbacks(debouncedCatLogoPrefetch);
        } catch (Throwable ignored0) { }
        try { MAIN.removeCallbacks(releaseHomeHeavyPlayback); } catch (Throwable ignored) { }
        try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) { }
        if (activity == null) return;
        try {
            // Also hides a root found in this window, which may be a different object from the
            // cached one, and adopts it as the current root.
            View root = activity.getWindow().getDecorView()
                .findViewWithTag("xplay_home_root_v14");
            if (root != null) root.setVisibility(View.GONE);
            if (root instanceof FrameLayout) homeRoot = (FrameLayout) root;
        } catch (Throwable ignored) { }
        // When finishing, the preview is not released here.
        if (finishing) return;
        try { LiveBrowsePreviewFit.releaseHomePreview(activity); } catch (Throwable ignored) { }
    }

    /** Solta bitmaps e imagens da home; se a home nao estiver visivel, esvazia tambem as linhas. */
    public static void releaseBitmaps() {
        try {
            // Generated covers are dropped from the map without being recycled; decoded category
            // art is recycled by clearHomeCatArtCache.
            categoryCoverCache.clear();
        } catch (Throwable ignored) {}
        try {
            clearHomeCatArtCache();
        } catch (Throwable ignored) {}
        try {
            if (heroImage != null) {
                heroImage.setImageDrawable(null);
                heroImage.setImageBitmap(null);
            }
            boolean visible = isVisible();
            // Images are cleared in every row, but rows are emptied only while hidden, so a
            // visible home keeps its layout.
            if (channelsRow != null) VodCatalogController.clearImageTree(channelsRow);
            if (continueRow != null) VodCatalogController.clearImageTree(continueRow);
            if (launchesRow != null) VodCatalogController.clearImageTree(launchesRow);
            if (featuredRow != null) VodCatalogController.clearImageTree(featuredRow);
            if (!visible) {
                if (channelsRow != null) channelsRow.removeAllViews();
                if (continueRow != null) continueRow.removeAllViews();
                if (launchesRow != null) launchesRow.removeAllViews();
                if (featuredRow != null) featuredRow.removeAllViews();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Most deferred work uses this as its stop condition.
     */
    public static boolean isVisible() {
        return homeRoot != null && homeRoot.getVisibility() == View.VISIBLE;
    }

    public static void markReturnHomeAfterPlayback() {
        returnHomeAfterPlayback = true;
    }

    public static void markReturnHomeAfterDetail() { returnHomeAfterDetail = true; }
    public static void markReturnHomeAfterLiveFs() { returnHomeAfterLiveFs = true; }

    public static boolean peekReturnHomeAfterPlayback() {
        return returnHomeAfterPlayback;
    }
    public static boolean peekReturnHomeAfterDetail() { return returnHomeAfterDetail; }
    public static boolean peekReturnHomeAfterLiveFs() { return returnHomeAfterLiveFs; }

    /**
     * Returns the flag and clears it, so only the first caller acts on a given mark.
     */
    public static boolean consumeReturnHomeAfterPlayback() {
        boolean was = returnHomeAfterPlayback;
        returnHomeAfterPlayback = false;
        return was;
    }

    public static boolean consumeReturnHomeAfterDetail() {
        boolean was = returnHomeAfterDetail;
        returnHomeAfterDetail = false;
        return was;
    }

    public static boolean consumeReturnHomeAfterLiveFs() {
        boolean was = returnHomeAfterLiveFs;
        returnHomeAfterLiveFs = false;
        return was;
    }

    public static void clearReturnHomeFlags() {
        returnHomeAfterPlayback = false;
        returnHomeAfterDetail = false;
        returnHomeAfterLiveFs = false;
    }

    /**
     * Foco inicial da home.
     * Prioridade: preview ao vivo → 1º canal →
     * card da grade de streaming → <b>Ver todos</b>.
     */
    public static View firstFocusable() {
        /* Preview ao vivo tem prioridade quando visivel e focavel. */
        if (livePreviewHost != null
                && livePreviewHost.getVisibility() == View.VISIBLE
                && livePreviewHost.isFocusable()) {
            return livePreviewHost;
        }

        /* 1) 1º filho focavel da linha de canais. */
        View focus = firstFocusableChild(channelsRow);
        if (focus != null) {
            return focus;
        }

        /* 2) Fallback: qualquer card da grade ja populada. */
        View movieTile = firstMovieFocusable();
        if (movieTile != null) {
            return movieTile;
        }

        /* 3) Botão "Ver todos". */
        if (moviesVerTodos != null) return moviesVerTodos;

        // Null when nothing on the home can take focus.
        return null;
    }

    /**
     * Primeiro card focavel dentro da grade (linhas → células).
     */
    private static View firstMovieFocusable() {
        // Checks each visible grid row: the row itself if focusable, otherwise its first visible
        // focusable child. With the 2x2 grid this is the top-left card.
        if (moviesGrid == null) return null;

        for (int i = 0; i < moviesGrid.getChildCount(); i++) {
            View row = moviesGrid.getChildAt(i);
            if (row == null || row.getVisibility() != View.VISIBLE) continue;

            if (row.isFocusable()) return row;

            if (row instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) row;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    View cell = vg.getChildAt(j);
                    if (cell != null && cell.isFocusable()
                        && cell.getVisibility() == View.VISIBLE) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /** Aplica descendantFocusability ao grupo, ignorando falhas. */
    private static void setGroupFocusMode(ViewGroup group, int mode) {
        if (group == null) return;
        try {
            group.setDescendantFocusability(mode);
        } catch (Throwable ignored) {}
    }

    /** Aplica o mesmo modo de unlockContentFocus (FOCUS_AFTER_DESCENDANTS) e reforca os cards focaveis. */
    public static void lockContentFocus() {
        try {
            setGroupFocusMode(homeRoot, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            setGroupFocusMode(homeScroll, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (homeRoot != null && homeRoot.getChildCount() > 0) {
                View first = homeRoot.getChildAt(0);
                if (first instanceof ViewGroup) {
                    setGroupFocusMode((ViewGroup) first, ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
            setGroupFocusMode(contentColumn, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            forceDashboardFocusable();
        } catch (Throwable ignored) {}
    }

    /** Libera o D-pad pros blocos do dashboard. */
    public static void unlockContentFocus() {
        try {
            /* FOCUS_AFTER_DESCENDANTS libera o D-pad pros filhos. */
            setGroupFocusMode(homeRoot, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            setGroupFocusMode(homeScroll, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (homeRoot != null && homeRoot.getChildCount() > 0) {
                View first = homeRoot.getChildAt(0);
                if (first instanceof ViewGroup) {
                    setGroupFocusMode((ViewGroup) first, ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
            setGroupFocusMode(contentColumn, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            forceDashboardFocusable();
        } catch (Throwable ignored) {}
    }

    /** Força isFocusable(true) em todos os cards/tiles/botões interativos
        do dashboard. */
    private static void forceDashboardFocusable() {
        // The preview host stays focusable but not in touch mode, matching its setup in
        // buildDashboard.
        if (livePreviewHost != null) {
            livePreviewHost.setFocusable(true);
            livePreviewHost.setFocusableInTouchMode(false);
            livePreviewHost.setClickable(true);
        }
        forceRowCardsFocusable(continueRow);
        forceRowCardsFocusable(launchesRow);
        forceRowCardsFocusable(featuredRow);
        forceRowCardsFocusable(channelsRow);
        if (moviesGrid != null) {
            forceRowCardsFocusable(moviesGrid);
        }
        if (moviesVerTodos != null) {
            moviesVerTodos.setFocusable(true);
            moviesVerTodos.setFocusableInTouchMode(false);
        }
        if (heroCta != null) {
            heroCta.setFocusable(true);
            heroCta.setFocusableInTouchMode(false);
        }
    }

    /* forceRowCardsFocusable — desce a arvore marcando todos os filhos
       clicaveis como isFocusable(true); LinearLayouts nao clicaveis sao
       tratados como containers e percorridos recursivamente. */
    private static void forceRowCardsFocusable(LinearLayout row) {
        if (row == null) return;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child == null) continue;
            // Only LinearLayout containers are descended; a non-clickable view of another type is
            // neither descended nor changed.
            if (child instanceof LinearLayout && !child.isClickable()) {
                /* container intermediário (row de cards). Desce. */
                forceRowCardsFocusable((LinearLayout) child);
            } else if (child.isClickable()) {
                /* folha clicável (card/tile/botão). Força foco. */
                child.setFocusable(true);
                child.setFocusableInTouchMode(false);
                child.setClickable(true);
            }
        }
    }

    /** Sidebar → conteúdo: coloca o foco no 1º alvo focavel da home, se houver. */
    public static boolean requestContentFocus(final Activity activity) {
        // Unlocks focus and rewires links first, so firstFocusable sees current focusability and
        // ids.
        unlockContentFocus();
        /* Garantir que channelsContent (painel dashboard) não tenha setFocusable(true) próprio */
        try {
            View channelsContent = findByName(activity, "channelsContent");
            if (channelsContent != null) {
                channelsContent.setFocusable(false);
                channelsContent.setFocusableInTouchMode(false);
                if (channelsContent instanceof ViewGroup) {
                    ((ViewGroup) channelsContent).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
        } catch (Throwable ignored) {}
        forceDashboardFocusable();
        try { wireHomeRowFocus(); } catch (Throwable ignored) {}
        final View target = firstFocusable();
        if (target == null) return false;
        // nextFocus links refer to view ids, so a target without one gets a generated id.
        if (target.getId() == View.NO_ID) {
            try { target.setId(View.generateViewId()); } catch (Throwable ignored) {}
        }

        /* Hook bidirecional entre o botao Inicio da sidebar e o primeiro alvo. */
        try {
            View sideHome = null;
            if (activity != null) {
                sideHome = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            }
            if (sideHome != null) {
                if (sideHome.getId() == View.NO_ID) {
                    try { sideHome.setId(View.generateViewId()); }
                    catch (Throwable ignored) {}
                }
                // Links the sidebar start button and the target in both directions.
                sideHome.setNextFocusDownId(target.getId());
                target.setNextFocusUpId(sideHome.getId());
            }
        } catch (Throwable ignored) {}

        /* Hero: liga DOWN/UP com o 1º alvo das linhas de baixo
           (continuar / lançamentos / destaques); sem alvo, DOWN fica no proprio hero. */
        if (target == heroCta) {
            // Looks for the first card in the continue, launches and featured rows, in that order.
            View first = firstFocusableChild(continueRow);
            if (first == null) first = firstFocusableChild(launchesRow);
            if (first == null) first = firstFocusableChild(featuredRow);
            if (first != null) {
                if (first.getId() == View.NO_ID) {
                    try { first.setId(View.generateViewId()); } catch (Throwable ignored) {}
                }
                heroCta.setNextFocusDownId(first.getId());
                first.setNextFocusUpId(heroCta.getId());
            } else {
                heroCta.setNextFocusDownId(heroCta.getId());
            }
        }

        // Returns true even when focus is still pending on the posted retry.
        boolean got = false;
        try {
            got = target.requestFocus();
        } catch (Throwable ignored) {}
        if (!got) {
            /* Nova tentativa no proximo ciclo da thread de UI. */
            MAIN.post(new Runnable() {
                @Override public void run() {
                    unlockContentFocus();
                    try { target.requestFocus(); } catch (Throwable ignored) {}
                }
            });
        }
        return true;
    }

    /**
     * Rebinds the home from the snapshot if one exists; otherwise loads the catalogue on IO, after
     * 2.5 s on memory-tight boxes, and binds on the main thread. With a snapshot and a complete
     * dashboard only the strip is refreshed.
     */
    public static void refresh(final Activity activity) {
        if (activity == null) return;

        /* Fast path: snapshot pronto e dashboard ja ligado — so atualiza o historico ao vivo. */
        if (primedReady) {
            if (!needsDashboardBind()) {
                try { refreshLiveHistoryRow(activity); } catch (Throwable ignored) {}
            } else {
                // bindFromPrimed touches views, so it is posted when called off the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    bindFromPrimed(activity);
                } else {
                    MAIN.post(new Runnable() { @Override public void run() {
                        bindFromPrimed(activity);
                    }});
                }
            }
            return;
        }

        boolean lowMemory = false;
        try { lowMemory = UiPerfMode.isMemoryTightBox(); } catch (Throwable ignored) {}
        if (lowMemory) {
            /* Aparelho com pouca memoria: adia a carga e so segue se a home ainda estiver visivel. */
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        // The delayed load is abandoned if the home was hidden; if another path
                        // primed the snapshot meanwhile, that snapshot is bound instead.
                        if (activity.isFinishing() || !isVisible()) return;
                        if (primedReady) {
                            if (needsDashboardBind()) bindFromPrimed(activity);
                            return;
                        }
                        IO.execute(new Runnable() { @Override public void run() { loadPrefsAndBind(activity); }});
                    } catch (Throwable ignored) {}
                }
            }, 2500L);
            return;
        }

        /* Sem snapshot ainda: carrega catalogo/progresso em IO e bind na thread de UI. */
        IO.execute(new Runnable() { @Override public void run() { loadPrefsAndBind(activity); }});
    }

    /**
     * Runs on IO. Reads the lists (16-item samples on a low-memory profile), the 6 most recent
     * progress entries, stores them as the snapshot, trims when allowed, and posts applyHomeBind
     * with the lists read here. Any exception, including a null prefs object on the full path, is
     * logged and nothing is bound.
     */
    private static void loadPrefsAndBind(final Activity activity) {
        if (activity == null) return;
        try {
            /* Em perfil de pouca memoria usa amostra curta do catalogo;
               senao le as listas completas via prefs (reflexao). */
            List vodList = Collections.emptyList();
            List seriesList = Collections.emptyList();
            boolean lowMemoryPrime = false;
            try { lowMemoryPrime = UiPerfMode.isLowMemoryProfile(); } catch (Throwable ignored) {}
            if (lowMemoryPrime) {
                vodList = VodCatalogController.loadLimitedCatalogSample(activity, false, 16);
                seriesList = VodCatalogController.loadLimitedCatalogSample(activity, true, 16);
            } else {
                Object prefs = newPrefs(activity);
                try {
                    Object v = prefs.getClass().getMethod("getVodStreams").invoke(prefs);
                    if (v instanceof List) vodList = (List) v;
                } catch (Throwable ignored) {}
                try {
                    Object s = prefs.getClass().getMethod("getSeriesList").invoke(prefs);
                    if (s instanceof List) seriesList = (List) s;
                } catch (Throwable ignored) {}
            }
            final List vod = vodList;
            final List series = seriesList;
            final List<VodProgressStore.ProgressEntry> recent = VodProgressStore.listRecentForHome(activity, 6);
            primedVod     = vod;
            primedSeries  = series;
            primedRecent  = recent;
            // Same readiness rule as primeFromPrefs: either list having items is enough.
            primedReady   = (vod != null && !vod.isEmpty()) || (series != null && !series.isEmpty());
            if (lowMemoryPrime) primedShrinkAllowed = true;
            releasePrimedCatalogExcess();
            MAIN.post(new Runnable() { @Override public void run() {
                applyHomeBind(activity, vod, series, recent);
            }});
        } catch (Throwable t) {
            Log.e("XPlayHome", "refresh failed", t);
        }
    }

    /**
     * Binds from the snapshot, reading unset lists as empty lists.
     */
    private static void bindFromPrimed(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        List vod = primedVod != null ? primedVod : Collections.emptyList();
        List series = primedSeries != null ? primedSeries : Collections.emptyList();
        List<VodProgressStore.ProgressEntry> recent =
                primedRecent != null ? primedRecent : Collections.<VodProgressStore.ProgressEntry>emptyList();
        applyHomeBind(activity, vod, series, recent);
    }

    /**
     * Main-thread bind: hides host chrome, rebuilds the stream grid, refreshes the strip, relinks
     * focus, trims the snapshot, then calls VodCatalogController.onHomeContentReady by reflection.
     */
    private static void applyHomeBind(Activity activity, List vod, List series,
            List<VodProgressStore.ProgressEntry> recent) {
        if (activity == null || activity.isFinishing()) return;
        hideChannelChrome(activity);
        /* Reusa a lista de recentes ja carregada. */
        primedRecent = recent;

        /* Monta a grade, atualiza o historico ao vivo e religa o foco das linhas. */
        bindHomeStreams(activity);
        refreshLiveHistoryRow(activity);
        wireHomeRowFocus();
        try {
            releasePrimedCatalogExcess();
        } catch (Throwable ignored) {}
        try {
            Class<?> vc = Class.forName("com.zendavex.br.inject.VodCatalogController");
            vc.getMethod("onHomeContentReady", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) {}
    }

    /** Repara cards de stream sem repopular a cada resume. Se a grade ainda está
        intacta, só reaplica as alturas; senão reconstrói a grade. */
    private static void ensureHomeStreams(Activity activity) {
        if (activity == null || moviesGrid == null) return;
        // An empty grid, or fewer than 4 cards with an intact image, triggers a full rebuild;
        // otherwise only sizes are reapplied.
        if (moviesGrid.getChildCount() <= 0 || !homeStreamCoversIntact()) {
            bindHomeStreams(activity);
        } else {
            try {
                float density = activity.getResources().getDisplayMetrics().density;
                applyHomeStreamCardHeights(density);
            } catch (Throwable ignored) {}
        }
    }

    /** True quando ao menos 4 cards de stream ainda tem imagem com drawable valido. */
    private static boolean homeStreamCoversIntact() {
        if (moviesGrid == null) return false;
        int seen = 0;
        for (int r = 0; r < moviesGrid.getChildCount(); r++) {
            View row = moviesGrid.getChildAt(r);
            if (!(row instanceof ViewGroup)) continue;
            ViewGroup grp = (ViewGroup) row;
            for (int c = 0; c < grp.getChildCount(); c++) {
                View card = grp.getChildAt(c);
                if (card == null || !(card instanceof ViewGroup)) continue;
                if (!"xplay_home_stream_card".equals(card.getTag())) continue;
                ViewGroup cg = (ViewGroup) card;
                ImageView iv = null;
                for (int i = 0; i < cg.getChildCount(); i++) {
                    View v = cg.getChildAt(i);
                    if (v instanceof ImageView) { iv = (ImageView) v; break; }
                }
                // A stream card without an image view or without a drawable fails the whole check
                // immediately.
                if (iv == null) return false;
                Drawable d = iv.getDrawable();
                if (d == null) return false;
                try {
                    // A drawable with no intrinsic size that is not a BitmapDrawable counts as
                    // broken; any BitmapDrawable passes.
                    if (d.getIntrinsicWidth() <= 0 && d.getIntrinsicHeight() <= 0
                            && !(d instanceof BitmapDrawable)) return false;
                    seen++;
                } catch (Throwable ignored) {
                    return false;
                }
            }
        }
        return seen >= 4;
    }
    /**
     * Rebuilds the 2x2 platform grid from StreamingHubController.homePlatforms, using at most 4
     * entries, each read as title, drawable name and platform key. Both rows are created even with
     * fewer entries; missing cells stay empty.
     */
    private static void bindHomeStreams(final Activity activity) {
        if (moviesGrid == null || activity == null) return;
        // The grid is cleared before the platform lookup, so a failing lookup leaves it empty.
        moviesGrid.removeAllViews();
        float density = activity.getResources().getDisplayMetrics().density;
        final String[][] items;
        try { items = StreamingHubController.homePlatforms(); }
        catch (Throwable ignored) { return; }
        if (items == null || items.length == 0) return;
        int total = Math.min(4, items.length);
        int rowSpacing = Math.round(8f * density);
        // The computed width is stored but cards take width by weight; only the height goes into
        // the first layout params.
        int[] dims = computeHomeStreamCardSize(activity, density, rowSpacing);
        int cardW = dims[0];
        int cardH = dims[1];
        homeStreamCardW = cardW;
        homeStreamCardH = cardH;

        /* Grid 2x2 via LinearLayouts aninhados. Cada row é um HORIZONTAL. */
        for (int r = 0; r < 2; r++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.FILL);
            row.setWeightSum(2f);
            /* Row não é focável; o foco vai nos cards. */
            row.setFocusable(false);
            row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            try { row.setClipChildren(false); row.setClipToPadding(false); } catch (Throwable ignored) {}
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f);
            // Only the first row gets a bottom gap.
            if (r == 0) rowLp.bottomMargin = rowSpacing;
            moviesGrid.addView(row, rowLp);

            for (int c = 0; c < 2; c++) {
                int idx = r * 2 + c;
                if (idx >= total) break;
                final String logoAsset = items[idx][0];
                final String assetOverlayName = items[idx][1];
                final String entryKey = items[idx][2];
                View tile = buildHomeStreamCard(activity, density,
                    logoAsset, assetOverlayName, entryKey);
                LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(
                    0, cardH, 1f);
                // Only the left card in each row gets a right gap.
                if (c == 0) tileLp.rightMargin = rowSpacing;
                row.addView(tile, tileLp);
            }
        }
        // Reapplies weight-based params, which replace the fixed card height with match_parent.
        try { applyHomeStreamCardHeights(density); } catch (Throwable ignored) {}
    }

    /** Retorna {cardW, cardH} pra cada um dos 4 cards da grade 2x2.

        Regras:
          - Altura = (altura do preview - gap) / 2; sem preview medido usa 220dp
            como altura de referencia.
          - Largura = (largura da grade - gap) / 2. Se a grade ainda nao foi
            medida (< 120dp), usa a largura da tela menos o preview e 44dp
            (minimo 160dp), ou 280dp quando o preview ainda nao tem largura.
          - Mínimos defensivos de 96x56dp por card. */
    private static int[] computeHomeStreamCardSize(Activity activity, float density, int gap) {
        // Example at density 2 with a 617 px preview, an unmeasured grid, a 1920 px screen and
        // preview width 1096: width=max(320, 1920-1096-88)=736, so each card is (736-16)/2=360
        // wide and (617-16)/2=300 tall.
        int previewH = fixedPreviewH > 0 ? fixedPreviewH : Math.round(220f * density);
        int width;
        if (moviesGrid != null) {
            width = moviesGrid.getWidth();
        } else {
            width = 0;
        }
        if (width < Math.round(120f * density)) {
            if (fixedPreviewW > 0 && activity != null) {
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                width = Math.max(Math.round(160f * density),
                        dm.widthPixels - fixedPreviewW - Math.round(44f * density));
            } else {
                width = Math.round(280f * density);
            }
        }
        return new int[]{Math.max(Math.round(96f * density), (width - gap) / 2),
                Math.max(Math.round(density * 56f), (previewH - gap) / 2)};
    }

    /**
     * Builds one grid card: a rounded dark frame with the drawable looked up by name, a title
     * label when no such drawable exists, and a thin overlay border that becomes the focus border
     * on focus. The platform key is kept under a keyed tag and passed to
     * StreamingHubController.openPlatform on click or OK.
     */
    private static View buildHomeStreamCard(final Activity activity, float density, String title, String drawableName, String platformKey) {
        FrameLayout card = new FrameLayout(activity);
        card.setTag("xplay_home_stream_card");
        card.setTag(1488982274, platformKey);
        card.setFocusable(true);
        // Unlike the other home cards, this one is focusable in touch mode as well.
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        card.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        try { card.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setFocusable(false);
        image.setClickable(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12f * density);
        bg.setColor(0xFF141A28);
        card.setBackground(bg);
        try { card.setClipToOutline(true); } catch (Throwable ignored) {}

        int drawableId = 0;
        try {
            drawableId = activity.getResources().getIdentifier(drawableName, "drawable", activity.getPackageName());
        } catch (Throwable ignored) {}
        if (drawableId != 0) {
            image.setImageResource(drawableId);
        } else {
            // Without a drawable, a centered title label is added under the image view, which then
            // only contributes a background.
            GradientDrawable fallbackBg = new GradientDrawable();
            fallbackBg.setCornerRadius(10f * density);
            fallbackBg.setColor(0xFF1A1F2E);
            image.setBackground(fallbackBg);
            TextView logo = new TextView(activity);
            logo.setText(title);
            logo.setTextColor(0xFFFFFFFF);
            logo.setTypeface(Typeface.DEFAULT_BOLD);
            logo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            logo.setGravity(Gravity.CENTER);
            logo.setFocusable(false);
            card.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        }
        card.addView(image, new FrameLayout.LayoutParams(-1, -1));

        View selectionBorder = new View(activity);
        selectionBorder.setFocusable(false);
        selectionBorder.setClickable(false);
        GradientDrawable border = new GradientDrawable();
        border.setColor(0x00000000);
        border.setCornerRadius(10f * density);
        border.setStroke(Math.round(1f * density), 0x22FFFFFF);
        selectionBorder.setBackground(border);
        card.addView(selectionBorder, new FrameLayout.LayoutParams(-1, -1));
        // The border view is stored on the card so the focus listener can swap its background.
        card.setTag(1488982275, selectionBorder);

        final View.OnClickListener openGuide = new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { StreamingHubController.openPlatform(activity, platformKey); }
                catch (Throwable err) { Log.w("XPlayHome", "stream open " + platformKey, err); }
            }
        };
        card.setOnClickListener(openGuide);

        final Drawable selectedBorder = FocusTheme.border(density, 10f * density);
        final GradientDrawable idleBorder = new GradientDrawable();
        idleBorder.setColor(0x00000000);
        idleBorder.setCornerRadius(10f * density);
        idleBorder.setStroke(Math.round(1f * density), 0x22FFFFFF);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                Object vBorder = v.getTag(1488982275);
                if (vBorder instanceof View) ((View) vBorder).setBackground(hasFocus ? selectedBorder : idleBorder);
                try { v.animate().cancel(); v.setScaleX(1f); v.setScaleY(1f); }
                catch (Throwable ignored) {}
            }
        });
        card.setOnKeyListener(homeCardKeyListener(activity, openGuide));
        return card;
    }

    /**
     * Locks the grid's parent column at the preview height and resets rows and cards to
     * weight-based params: two equal rows with a gap under the first, two equal columns with a gap
     * after the first, cards filling the row height. Does nothing until the preview height is
     * known and the grid has rows.
     */
    private static void applyHomeStreamCardHeights(float density) {
        if (moviesGrid == null || fixedPreviewH <= 0 || moviesGrid.getChildCount() <= 0) return;
        final int gap = Math.round(8f * density);
        Activity resourceActivity = null;
        try { if (moviesGrid.getContext() instanceof Activity) resourceActivity = (Activity) moviesGrid.getContext(); } catch (Throwable ignored) {}

        // Trava a altura do contêiner da grade em fixedPreviewH.
        try {
            if (moviesGrid.getParent() instanceof View) {
                View previewWrap = (View) moviesGrid.getParent();
                ViewGroup.LayoutParams pwLp = previewWrap.getLayoutParams();
                if (pwLp != null && pwLp.height != fixedPreviewH) {
                    pwLp.height = fixedPreviewH;
                    previewWrap.setLayoutParams(pwLp);
                }
            }
        } catch (Throwable ignored) {}

        // The size is recomputed and stored in the fields, while actual sizing comes from the
        // weights below.
        int[] size = computeHomeStreamCardSize(resourceActivity, density, gap);
        int cardW = size[0];
        int cardH = size[1];
        homeStreamCardW = cardW;
        homeStreamCardH = cardH;

        for (int row = 0; row < moviesGrid.getChildCount(); row++) {
            View childRow = moviesGrid.getChildAt(row);
            if (!(childRow instanceof LinearLayout)) continue;
            LinearLayout rowLayout = (LinearLayout) childRow;
            ViewGroup.LayoutParams rowLp = rowLayout.getLayoutParams();
            if (rowLp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rowLp;
                lp.width = -1; lp.height = 0; lp.weight = 1f;
                lp.bottomMargin = row == 0 ? gap : 0;
                rowLayout.setLayoutParams(lp);
            }
            for (int col = 0; col < rowLayout.getChildCount(); col++) {
                View card = rowLayout.getChildAt(col);
                if (card == null) continue;
                ViewGroup.LayoutParams cLp = card.getLayoutParams();
                if (cLp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cLp;
                    // Colunas dividem a largura por peso.
                    lp.width = 0; lp.weight = 1f; lp.height = -1;
                    lp.rightMargin = col == 0 ? gap : 0;
                    card.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Same as applyHomeStreamCardHeights.
     */
    private static void applyHomeMovieCoverHeights(float density) {
        applyHomeStreamCardHeights(density);
    }

    /**
     * Fills the hero after resetting its state. It takes the first recent entry with at least 10 s
     * watched that resolves to a VOD item, a primed series item or a stub, skipping adult content,
     * and shows it as a resume. Otherwise the first non-adult VOD item is shown, and with none a
     * welcome text. Returns early when the hero views were never built.
     */
    private static void bindHero(Activity a, List vod, java.util.List<com.zendavex.br.inject.VodProgressStore.ProgressEntry> recent) {
        heroItem = null;
        heroIsSeries = false;
        heroResumeMs = 0;
        heroProgressKey = null;
        heroStreamId = 0;
        if (heroTitle == null) return;
        // Hero privilegia o progresso de "Continuar assistindo".
        com.zendavex.br.inject.VodProgressStore.ProgressEntry rp = null;
        Object resolved = null;
        if (recent != null) {
            for (int i = 0; i < recent.size(); i++) {
                com.zendavex.br.inject.VodProgressStore.ProgressEntry e = recent.get(i);
                // Entries under 10 000 ms are skipped, matching openHero's resume threshold.
                if (e == null || e.positionMs < 10000L) continue;
                Object resolvedCandidate = findById(vod, e.streamId);
                if (resolvedCandidate == null && primedSeries != null) {
                    resolvedCandidate = findById(primedSeries, e.streamId);
                }
                if (resolvedCandidate == null) {
                    String fallbackTitle = (e.title != null && !e.title.isEmpty())
                            ? e.title
                            : (e.seriesEpisode ? "Continuar episódio" : "Continuar filme");
                    try {
                        // The stub is a LiveStream object built from the entry's id, title and
                        // icon.
                        resolvedCandidate = newLiveStreamStub(e.streamId, fallbackTitle, e.icon);
                    } catch (Throwable ignored) {}
                }
                if (resolvedCandidate == null) continue;
                if (VodCatalogController.isAdultCatalogItem(resolvedCandidate, e.seriesEpisode)
                        || (e.title != null && AdultContentController.isAdultName(e.title))) {
                    continue;
                }
                rp = e;
                resolved = resolvedCandidate;
                break;
            }
        }
        if (resolved != null && rp != null) {
            heroItem = resolved;
            heroIsSeries = rp.seriesEpisode;
            heroResumeMs = rp.positionMs;
            heroProgressKey = rp.key;
            heroStreamId = rp.streamId;
            String ht = safeName(heroItem);
            // Falls back to the entry's saved title when the resolved item has no name.
            if ((ht == null || ht.isEmpty()) && rp.title != null) ht = rp.title;
            String[] split = splitTitle(ht == null ? "" : ht);
            heroTitle.setText(split[0]);
            heroSubtitle.setText(split[1]);
            heroDesc.setText("Continue de onde parou.");
            setHeroCtaLabel("Continuar");
            String poster = VodCatalogController.posterUrlOf(a, heroItem);
            if ((poster == null || poster.isEmpty()) && rp.icon != null) poster = PosterUrlHelper.normalizeWithCachedBase(rp.icon);
            // Poster comes from the item, or from the entry's icon when the item has none.
            loadBitmap(a, poster, heroImage, 360);
        } else if (vod != null && !vod.isEmpty()) {
            // Primeiro item do catálogo que não seja adulto.
            Object sample = null;
            for (int i = 0; i < vod.size(); i++) {
                Object candidate = vod.get(i);
                if (VodCatalogController.isAdultCatalogItem(candidate, false)) continue;
                sample = candidate;
                break;
            }
            heroItem = sample;
            if (heroItem == null) {
                heroTitle.setText("ZendaVex");
                heroSubtitle.setText("Bem-vindo");
                heroDesc.setText("Explore filmes, séries e TV ao vivo.");
                return;
            }
            String t = safeName(heroItem);
            String[] split = splitTitle(t);
            heroTitle.setText(split[0]);
            heroSubtitle.setText(split[1]);
            heroDesc.setText("Uma nova experiência de streaming. Toque para assistir.");
            setHeroCtaLabel("Assistir agora");
            String poster = VodCatalogController.posterUrlOf(a, heroItem);
            loadBitmap(a, poster, heroImage, 360);
        } else {
            heroTitle.setText("ZendaVex");
            heroSubtitle.setText("Bem-vindo");
            heroDesc.setText("Explore filmes, séries e TV ao vivo.");
        }
    }

    /**
     * Replaces the text of the CTA's first TextView child; other children are left alone.
     */
    private static void setHeroCtaLabel(String label) {
        if (heroCta == null || !(heroCta instanceof ViewGroup) || label == null) return;
        try {
            ViewGroup ctaGroup = (ViewGroup) heroCta;
            for (int i = 0; i < ctaGroup.getChildCount(); i++) {
                View child = ctaGroup.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setText(label);
                    break;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Re-popula a seção "Continuar assistindo" e o hero com o progresso salvo.
     * Lê o progresso em background e monta a row na thread principal, reusando
     * o catálogo em RAM via primedVod/primedSeries.
     */
    private static void refreshContinueRow(final Activity a) {
        if (a == null || continueRow == null) return;
        IO.execute(new Runnable() { @Override public void run() {
            final List<com.zendavex.br.inject.VodProgressStore.ProgressEntry> recent =
                    com.zendavex.br.inject.VodProgressStore.listRecentForHome(a, 8);
            // Espelha também no primedRecent.
            primedRecent = recent;
            MAIN.post(new Runnable() { @Override public void run() {
                if (a.isFinishing() || continueRow == null) return;
                List currentVod = (primedVod != null) ? primedVod : Collections.<Object>emptyList();
                List currentSeries = (primedSeries != null) ? primedSeries : Collections.<Object>emptyList();
                bindContinue(a, recent, currentVod, currentSeries);
                bindHero(a, currentVod, recent);
                wireHomeRowFocus();
            }});
        }});
    }

    /**
     * Rebuilds the strip in category mode unless it already shows category tiles.
     * channelRowBinding makes layout callbacks fired during the bind return early, and is cleared
     * in finally so an exception cannot leave the strip locked. Adult history is purged before
     * binding.
     */
    private static void refreshLiveHistoryRow(final Activity a) {
        if (a == null || channelsRow == null || channelRowBinding) return;
        // Se o strip já está no modo categorias com tiles populados, não
        // re-binda; só religa o foco.
        if (categoriesStripReady()) {
            try { wireHomeRowFocus(); } catch (Throwable ignored) {}
            return;
        }
        channelRowBinding = true;
        try { AdultHistoryGuard.bind(a); } catch (Throwable ignored) {}
        try { AdultHistoryGuard.purgeAdultLiveRecent(a); } catch (Throwable ignored) {}
        try {
            bindHomeCategoriesRow(a);
            wireHomeRowFocus();
        } catch (Throwable t) {
            Log.w("XPlayHome", "refreshLiveHistoryRow: " + t.getMessage());
        } finally {
            channelRowBinding = false;
        }
    }

    /**
     * Falls back to "Categorias" for a null or empty title.
     */
    private static void setChannelsSectionTitle(String title) {
        try {
            if (channelsSectionTitle != null)
                channelsSectionTitle.setText(title != null && title.length() > 0 ? title : "Categorias");
        } catch (Throwable ignored) {}
    }

    /**
     * Handles Back while the strip shows a category's channels: rebinds the category tiles and
     * refocuses the tile just left, by id or name, falling back to the first tile. Returns false
     * when the home is hidden or already in category mode, leaving Back to the caller.
     */
    public static boolean consumeBackFromChannels() {
        if (!isVisible()) return false;
        if (homeStripMode != 1) return false;
        Activity a = null;
        try { if (homeRoot != null && homeRoot.getContext() instanceof Activity) a = (Activity) homeRoot.getContext(); } catch (Throwable ignored) {}
        if (a == null) return false;
        final String restoreId = selectedLiveCategoryId;
        final String restoreName = selectedLiveCategoryName;
        try {
            bindHomeCategoriesRow(a, restoreId, restoreName);
            wireHomeRowFocus();
            Runnable focusRestored = new Runnable() { @Override public void run() {
                try {
                    if (!focusHomeCategoryTile(restoreId, restoreName)) {
                        View first = firstFocusableChild(channelsRow);
                        if (first != null) first.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }};
            // Focus restore runs on the next turn and again 80 ms later, giving the new tiles time
            // to be laid out.
            if (channelsRow != null) { channelsRow.post(focusRestored); channelsRow.postDelayed(focusRestored, 80L); }
            else focusRestored.run();
        } catch (Throwable ignored) {}
        return true;
    }

    private static void bindHomeCategoriesRow(Activity a) {
        bindHomeCategoriesRow(a, null, null);
    }

    /**
     * Resets to category mode, clearing the selection and the armed click and bumping
     * homeCatBindGen so pending channel batches stop, then rebuilds the strip with one 96dp tile
     * per ordered category that has an id and a non-blank name. With none it shows a loading
     * message. Scrolls to the start unless a restore target will position the strip.
     */
    private static void bindHomeCategoriesRow(Activity a, String restoreId, String restoreName) {
        if (a == null || channelsRow == null) return;
        homeStripMode = 0;
        selectedLiveCategoryId = null;
        selectedLiveCategoryName = null;
        channelClickArmId = -1;
        homeCatBindGen++;
        channelsRow.removeAllViews();
        final float d = a.getResources().getDisplayMetrics().density;
        List<Object> cats = orderHomeCategories(listLiveCategories(a));
        final int slotW = Math.round(96f * d);
        final int slotGap = Math.round(10f * d);
        int shown = 0;
        for (int i = 0; i < cats.size(); i++) {
            Object c = cats.get(i);
            if (c == null) continue;
            String id   = liveCategoryId(c);
            String name = liveCategoryName(c);
            if (id == null || id.length() == 0 || name == null || name.trim().isEmpty()) continue;
            shown++;
            // shown is 1-based and becomes the tile's icon variant.
            View tile = buildHomeCategoryTile(a, id, name.trim(), d, true, shown);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(slotW, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.rightMargin = slotGap;
            channelsRow.addView(tile, lp);
        }
        if (shown == 0) {
            TextView ph = new TextView(a);
            ph.setText("Carregando categorias…");
            ph.setTextColor(0xFF8291B3);
            ph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            ph.setFocusable(false);
            int pad = Math.round(8f * d);
            ph.setPadding(0, pad, 0, pad);
            channelsRow.addView(ph);
        }
        lastBoundChannelSlots = shown;
        forceRowCardsFocusable(channelsRow);
        applyHomeStripTileWidths(d);
        final boolean hasRestore = (restoreId != null && restoreId.length() > 0)
                || (restoreName != null && restoreName.length() > 0);
        // scrollTo(0,0) só quando NÃO vamos ancorar logo em seguida.
        if (!hasRestore) {
            try { if (channelsHsv != null) channelsHsv.scrollTo(0, 0); } catch (Throwable ignored) {}
        }
    }

    /**
     * Finds the first visible focusable category tile whose id (trimmed) or name (trimmed,
     * lower-cased) matches, scrolls it into view and focuses it. Empty inputs match nothing.
     */
    private static boolean focusHomeCategoryTile(String categoryId, String categoryName) {
        if (channelsRow == null) return false;
        final String wantedId = normalizeCatId(categoryId);
        final String wantedName = categoryName == null ? "" : categoryName.trim().toLowerCase(Locale.ROOT);
        View target = null;
        for (int i = 0; i < channelsRow.getChildCount(); i++) {
            View v = channelsRow.getChildAt(i);
            if (v == null || !v.isFocusable() || v.getVisibility() != View.VISIBLE) continue;
            if (!"home_cat_tile".equals(v.getTag())) continue;
            Object id = null;
            Object name = null;
            try { id = v.getTag(1489029745); } catch (Throwable ignored) {}
            try { name = v.getTag(1489029746); } catch (Throwable ignored) {}
            boolean okId = wantedId.length() > 0 && id != null && wantedId.equals(normalizeCatId(String.valueOf(id)));
            boolean okName = wantedName.length() > 0 && name != null && wantedName.equals(String.valueOf(name).trim().toLowerCase(Locale.ROOT));
            if (okId || okName) { target = v; break; }
        }
        if (target == null) return false;
        try {
            // 1) Garante que a tile está DENTRO da viewport horizontal.
            ensureChannelsStripChildVisible(target);
            // 2) Dá foco direto.
            target.requestFocus();
            return target.isFocused() || target.hasFocus();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Scrolls the strip so the child plus a 16dp margin lies inside the viewport. Example at
     * density 1: child spanning 800 to 900, scroll 0, width 700: 916 exceeds 700, so it scrolls to
     * 216.
     */
    private static void ensureChannelsStripChildVisible(View child) {
        if (child == null || channelsHsv == null || channelsRow == null) return;
        try {
            int left = child.getLeft();
            int right = child.getRight();
            // For deeper descendants the rect is converted into the row's coordinates first.
            if (child.getParent() != channelsRow && child.getParent() instanceof View) {
                Rect r = new Rect();
                child.getDrawingRect(r);
                channelsRow.offsetDescendantRectToMyCoords(child, r);
                left = r.left;
                right = r.right;
            }
            int pad = Math.round(16f * child.getResources().getDisplayMetrics().density);
            int scrollX = channelsHsv.getScrollX();
            int width = channelsHsv.getWidth();
            if (width <= 0) return;
            if (left - pad < scrollX) channelsHsv.scrollTo(Math.max(0, left - pad), 0);
            else if (right + pad > scrollX + width) channelsHsv.scrollTo(Math.max(0, right + pad - width), 0);
        } catch (Throwable ignored) {}
    }

    /**
     * Drops categories without an id or name, adult ones and hidden ones, then puts the first
     * football category in front while keeping the others in source order. Never returns null.
     */
    private static ArrayList<Object> orderHomeCategories(List cats) {
        ArrayList<Object> out = new ArrayList<Object>();
        if (cats == null || cats.isEmpty()) return out;
        Object fut = null;
        ArrayList<Object> rest = new ArrayList<Object>();
        for (int i = 0; i < cats.size(); i++) {
            Object c = cats.get(i);
            if (c == null) continue;
            String cid = liveCategoryId(c);
            String name = liveCategoryName(c);
            if (cid == null || cid.length() == 0 || name == null || name.trim().isEmpty()) continue;
            if (isHomeAdultCategory(cid, name)) continue;
            if (isHomeHiddenCategory(cid, name)) continue;
            if (fut == null && isHomeFutebolCategory(name)) fut = c;
            else rest.add(c);
        }
        if (fut != null) out.add(fut);
        out.addAll(rest);
        return out;
    }

    private static boolean isHomeHiddenCategory(String cid, String name) {
        String n = name != null ? name.toLowerCase(java.util.Locale.ROOT).trim() : "";
        String id = cid != null ? cid.toLowerCase(java.util.Locale.ROOT).trim() : "";
        if (n.isEmpty()) return true;
        if (n.contains("destaque") || id.contains("destaque")) return true;
        if (n.equals("todos") ||
             n.startsWith("todos ") ||
             n.equals("all") ||
             id.equals("todos") ||
             id.equals("all") ||
             id.equals("*")) return true;
        if (n.contains("fazenda") || id.contains("fazenda")) return true;
        return false;
    }

    private static boolean isHomeFutebolCategory(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(java.util.Locale.ROOT);
        return n.contains("futebol") || n.contains("football") || n.contains("soccer");
    }

    /**
     * Switches the strip to a category's channels. It records the selection, bumps homeCatBindGen,
     * lists the category's non-adult streams, warms their logos, adds the first 12 tiles at 70dp,
     * focuses the first, then appends the rest 8 per main-loop turn. Example: 30 channels give 12
     * now, then batches ending at 20, 28 and 30.
     */
    private static void bindHomeCategoryChannels(final Activity a, String catId, String catName) {
        if (a == null || channelsRow == null) return;
        if (catId == null || catId.length() == 0) return;
        homeStripMode = 1;
        selectedLiveCategoryId = catId;
        selectedLiveCategoryName = catName;
        channelClickArmId = -1;
        // Captured so batches from an earlier bind stop once the strip is rebound.
        final int bindGen = ++homeCatBindGen;
        channelsRow.removeAllViews();
        final float dens = a.getResources().getDisplayMetrics().density;
        final int gap = Math.round(4f * dens);
        final int tileW = Math.round(70f * dens);
        homeChannelTileW = tileW;
        homeChannelLogoSize = Math.round(48f * dens);
        List streams = listStreamsForHomeCategory(a, catId);
        final ArrayList<Object> ready = new ArrayList<Object>();
        if (streams != null) {
            for (int i = 0; i < streams.size(); i++) {
                Object s = streams.get(i);
                if (s == null) continue;
                int id = streamIdOf(s);
                if (id <= 0) continue;
                if (isFeaturedAdultBlocked(a, id, s)) continue;
                ready.add(s);
            }
        }
        // An empty category shows a message, resets the slot count and still rewires focus.
        if (ready.isEmpty()) {
            TextView empty = new TextView(a);
            empty.setText("Nenhum canal nesta categoria");
            empty.setTextColor(0xFF8291B3);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            empty.setFocusable(false);
            empty.setPadding(0, Math.round(8f * dens), 0, Math.round(8f * dens));
            channelsRow.addView(empty);
            lastBoundChannelSlots = 0;
            forceRowCardsFocusable(channelsRow);
            applyHomeStripTileWidths(dens);
            wireHomeRowFocus();
            return;
        }
        // Logos are warmed on the calling thread before the tiles request them.
        try { warmHomeCategoryLogosNow(a, ready, homeChannelLogoPrefetchCap()); } catch (Throwable ignored) {}
        final int initial = Math.min(12, ready.size());
        for (int i = 0; i < initial; i++) {
            appendHomeChannelTile(a, ready.get(i), dens, tileW, gap);
        }
        lastBoundChannelSlots = initial;
        forceRowCardsFocusable(channelsRow);
        applyHomeStripTileWidths(dens);
        try {
            if (channelsHsv != null) channelsHsv.scrollTo(0, 0);
        } catch (Throwable ignored) {}
        wireHomeRowFocus();
        View firstCh = firstFocusableChild(channelsRow);
        if (firstCh != null) {
            try { firstCh.requestFocus(); } catch (Throwable ignored) {}
        }
        if (initial >= ready.size()) return;
        // Append the remaining tiles in batches of 8, one batch per frame.
        final int[] cursor = { initial };
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (bindGen != homeCatBindGen) return;
                if (a.isFinishing()) return;
                // Batches also stop when the strip has gone back to category mode.
                if (channelsRow == null || homeStripMode != 1) return;
                int to = Math.min(cursor[0] + 8, ready.size());
                for (int i = cursor[0]; i < to; i++) {
                    appendHomeChannelTile(a, ready.get(i), dens, tileW, gap);
                }
                cursor[0] = to;
                lastBoundChannelSlots = to;
                forceRowCardsFocusable(channelsRow);
                if (to < ready.size()) {
                    // 16 ms between batches keeps each main-loop turn short while the rest are
                    // added.
                    MAIN.postDelayed(this, 16);
                }
                else {
                    try { wireHomeRowFocus(); } catch (Throwable ignored) {}
                }
            }
        });
    }

    /**
     * Adds one channel tile at the given width with the gap on its right.
     */
    private static void appendHomeChannelTile(final Activity a, Object stream, float dens,
                                              int tileW, int gap) {
        if (a == null || channelsRow == null || stream == null) return;
        View card = buildLiveHistoryCard(a, stream, dens);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tileW, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.rightMargin = gap;
        channelsRow.addView(card, lp);
    }

    /**
     * Returns the category's streams, trying the activity's streamsByCategory map by exact id,
     * then by trimmed key, and then filtering the full live list by trimmed category id. Empty id
     * or no match gives an empty list. A map hit returns the map's own list, so callers must not
     * modify it.
     */
    private static List listStreamsForHomeCategory(Activity a, String catId) {
        String want = normalizeCatId(catId);
        if (want.length() == 0) return Collections.emptyList();
        // Prefer the activity's own per-category stream map, read by reflection.
        try {
            java.lang.reflect.Field f = a.getClass().getDeclaredField("streamsByCategory");
            f.setAccessible(true);
            Object map = f.get(a);
            if (map instanceof Map) {
                Object v = ((Map) map).get(want);
                if (v instanceof List && !((List) v).isEmpty()) {
                    return (List) v;
                }
                Map m = (Map) map;
                for (Object k : m.keySet()) {
                    if (k == null) continue;
                    if (want.equals(normalizeCatId(String.valueOf(k)))) {
                        Object v2 = m.get(k);
                        if (v2 instanceof List && !((List) v2).isEmpty()) {
                            return (List) v2;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Otherwise filter all live streams by category.
        List all = listLiveStreams(a);
        if (all == null || all.isEmpty()) return Collections.emptyList();
        ArrayList<Object> out = new ArrayList<Object>();
        for (int i = 0; i < all.size(); i++) {
            Object s = all.get(i);
            if (s == null) continue;
            String cid = normalizeCatId(streamCategoryId(s));
            if (want.equals(cid)) out.add(s);
        }
        return out;
    }

    /**
     * Logo prefetch limit per category: 10 on memory-tight or low-end devices, 14 on constrained
     * profiles, 20 otherwise.
     */
    private static int homeChannelLogoPrefetchCap() {
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) return 10;
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained()) return 14;
        } catch (Throwable ignored) {}
        return 20;
    }

    /**
     * Total idle warm-up limit: 10 on memory-tight or low-end devices, 16 on constrained profiles,
     * 32 otherwise.
     */
    private static int homeChannelLogoWarmIdleCap() {
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) return 10;
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained()) return 16;
        } catch (Throwable ignored) {}
        return 32;
    }

    /**
     * Debounces category focus: only a category that keeps focus for 450 ms triggers a logo
     * prefetch, because each focus replaces the pending id and reposts the runnable. Skipped
     * during boot settling and on weaker device profiles.
     */
    private static void prefetchHomeCategoryLogosOnFocus(final Activity a, final String catId) {
        if (a == null || catId == null || catId.length() == 0) return;
        try {
            if (bootStripSettling) return;
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) return;
        } catch (Throwable ignored) {}
        pendingPrefetchCatId = catId;
        MAIN.removeCallbacks(debouncedCatLogoPrefetch);
        MAIN.postDelayed(debouncedCatLogoPrefetch, 450L);
    }

    /**
     * Runs the prefetch on IO; invalid arguments are ignored.
     */
    private static void schedulePrefetchHomeCategoryLogos(final Activity a, final String catId, final int cap) {
        if (a == null || catId == null || catId.length() == 0 || cap <= 0) return;
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try { prefetchHomeCategoryChannelLogos(a, catId, cap); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * IO-side prefetch: prepares the caches, resolves the category's streams and warms their
     * logos.
     */
    private static void prefetchHomeCategoryChannelLogos(Activity a, String catId, int cap) {
        if (a == null || catId == null || catId.length() == 0 || cap <= 0) return;
        try { PosterDiskCache.init(a); } catch (Throwable ignored) {}
        try { PosterUrlHelper.warmServerBase(a); } catch (Throwable ignored) {}
        List streams = listStreamsForHomeCategory(a, catId);
        if (streams == null || streams.isEmpty()) return;
        warmHomeCategoryLogosNow(a, streams, cap);
    }

    /**
     * Warms up to cap logo URLs in the logo cache, preferring PosterUrlHelper's resolved URL and
     * falling back to the stream icon; streams whose URL is shorter than 8 characters do not count
     * toward the cap.
     */
    private static void warmHomeCategoryLogosNow(Activity a, List streams, int cap) {
        if (a == null || streams == null || streams.isEmpty() || cap <= 0) return;
        try { PosterDiskCache.init(a); } catch (Throwable ignored) {}
        try { PosterUrlHelper.warmServerBase(a); } catch (Throwable ignored) {}
        int done = 0;
        for (int i = 0; i < streams.size() && done < cap; i++) {
            Object s = streams.get(i);
            if (s == null) continue;
            String url = null;
            try { url = PosterUrlHelper.resolve(a, s); } catch (Throwable ignored) {}
            if (url == null || url.length() < 8) {
                try { url = safeIcon(s); } catch (Throwable ignored) {}
            }
            if (url == null || url.length() < 8) continue;
            try { ChannelLogoCache.warmUrl(url); } catch (Throwable ignored) {}
            done++;
        }
    }

    /**
     * Schedules a low-priority pass that prefetches logos of the first categories to disk, after 8
     * s or 12 s on weaker profiles. It rechecks every 2 s while heavy playback is on, and quits
     * when the home is hidden or a newer warm-up or hide bumped the generation. Skipped on
     * memory-tight boxes.
     */
    private static void warmHomeChannelLogosIdle(final Activity a) {
        if (a == null) return;
        try {
            if (UiPerfMode.isMemoryTightBox()) return;
        } catch (Throwable ignored) {}
        final int gen = ++homeLogoWarmGen;
        long startDelay = 8000L;
        try {
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained() || UiPerfMode.isLowEnd()) {
                startDelay = 12000L;
            }
        } catch (Throwable ignored) {}
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gen != homeLogoWarmGen) return;
                if (!isVisible() || a.isFinishing()) return;
                try {
                    if (VodCoverLoader.isHeavyPlayback()) {
                        MAIN.postDelayed(this, 2000L);
                        return;
                    }
                } catch (Throwable ignored) {}
                IO.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != homeLogoWarmGen) return;
                        try { warmHomeChannelLogosIdleWork(a, gen); } catch (Throwable ignored) {}
                    }
                });
            }
        }, startDelay);
    }

    /**
     * Walks up to 4 ordered categories (2 on weaker profiles), prefetching at most 6 icons from
     * each to disk until the total cap. Sleeps 180 ms between categories on the IO thread and
     * rechecks the generation each time. Example: cap 32 with 4 categories of 6 icons prefetches
     * 24.
     */
    private static void warmHomeChannelLogosIdleWork(Activity a, int gen) {
        if (a == null || gen != homeLogoWarmGen) return;
        try { PosterDiskCache.init(a); } catch (Throwable ignored) {}
        try { PosterUrlHelper.warmServerBase(a); } catch (Throwable ignored) {}
        ArrayList<Object> cats = orderHomeCategories(listLiveCategories(a));
        if (cats.isEmpty()) return;
        int cap = homeChannelLogoWarmIdleCap();
        int perCat = Math.min(6, homeChannelLogoPrefetchCap());
        int maxCats = 2;
        try {
            if (!UiPerfMode.isFireStickFamily() && !UiPerfMode.isConstrained() && !UiPerfMode.isLowEnd()) maxCats = 4;
        } catch (Throwable ignored) {}
        int done = 0;
        for (int ci = 0; ci < cats.size() && ci < maxCats && done < cap; ci++) {
            if (gen != homeLogoWarmGen) return;
            Object c = cats.get(ci);
            if (c == null) continue;
            String catId = liveCategoryId(c);
            if (catId == null || catId.length() == 0) continue;
            List streams = listStreamsForHomeCategory(a, catId);
            if (streams == null || streams.isEmpty()) continue;
            int catDone = 0;
            for (int i = 0; i < streams.size() && catDone < perCat && done < cap; i++) {
                Object s = streams.get(i);
                if (s == null) continue;
                String url = safeIcon(s);
                if (url == null || url.length() < 8) continue;
                try {
                    String norm = PosterUrlHelper.normalizeWithCachedBase(url);
                    if (norm != null && norm.length() >= 8) url = norm;
                } catch (Throwable ignored) {}
                try { PosterDiskCache.prefetchToDisk(url); } catch (Throwable ignored) {}
                catDone++;
                done++;
            }
            try { Thread.sleep(180L); } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds a category tile with icon variant 0.
     */
    private static View buildHomeCategoryTile(final Activity a, final String catId, final String catName,
                                               float dens, boolean fastEntry) {
        return buildHomeCategoryTile(a, catId, catName, dens, fastEntry, 0);
    }

    /**
     * Builds a category tile: a 78dp rounded box with asset art, or, when the name maps to no
     * asset, a generated cover with the name below. Id and name are kept as keyed tags for restore
     * and art reloads. Focus draws the glow, reloads this tile's and its neighbours' art, and
     * debounces a logo prefetch; OK or click opens the category's channels.
     */
    private static View buildHomeCategoryTile(final Activity a, final String catId, final String catName,
                                               final float dens, boolean fastEntry, int iconVariant) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setTag("home_cat_tile");
        // Category id and name are kept as keyed tags on the tile.
        try { card.setTag(1489029745, catId); } catch (Throwable ignored) {}
        try { card.setTag(1489029746, catName); } catch (Throwable ignored) {}
        card.setFocusable(true);
        card.setClickable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int pad = Math.round(2f * dens);
        card.setPadding(pad, pad, pad, pad);
        final int itemSize = Math.round(78f * dens);
        FrameLayout logoBox = new FrameLayout(a);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(itemSize, itemSize);
        bp.gravity = Gravity.CENTER_HORIZONTAL;
        logoBox.setLayoutParams(bp);
        ImageView cover = new ImageView(a);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setAdjustViewBounds(true);
        final float radius = 14f * dens;
        try {
            logoBox.setClipToOutline(true);
            logoBox.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
        } catch (Throwable ignored) {}
        // The asset is chosen by name, except for the variant that maps to a fixed asset.
        final String coverAsset = resolveHomeCategoryArtAsset(catName, iconVariant);
        final boolean hasCoverAsset = coverAsset != null;
        GradientDrawable cbg = new GradientDrawable();
        cbg.setShape(GradientDrawable.RECTANGLE);
        cbg.setCornerRadius(radius);
        cbg.setColor(0xFF1C2230);
        cbg.setStroke(Math.round(1.5f * dens), 0xFF60A5FA);
        cover.setBackground(cbg);
        // The cover's identity hash serves as its token; async art is applied only while the cover
        // still holds this token.
        final Integer coverToken = System.identityHashCode(cover);
        cover.setTag(coverToken);
        logoBox.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        card.addView(logoBox);
        // Generated covers are drawn synchronously; asset art loads now only when fastEntry is
        // set, otherwise on first focus.
        if (!hasCoverAsset) {
            TextView name = new TextView(a);
            name.setText(catName);
            name.setTextColor(0xFFE8ECF5);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setPadding(0, Math.round(3f * dens), 0, 0);
            name.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(name);
            try {
                // Generated at the tile size capped at 192 px, for example 156 px at density 2.
                Bitmap mascot = buildCategoryCoverBitmap(catName, Math.min(itemSize, 192));
                if (mascot != null) cover.setImageBitmap(mascot);
            } catch (Throwable ignored) {}
        } else if (fastEntry) {
            scheduleHomeCategoryArt(a, cover, catName, itemSize, coverToken, coverAsset);
        }
        final ImageView coverRef = cover;
        final String catNameRef = catName;
        final View.OnClickListener open = new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { bindHomeCategoryChannels(a, catId, catName); }
                catch (Throwable t) { Log.w("XPlayHome", "openCategory: " + t.getMessage()); }
            }
        };
        card.setOnClickListener(open);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                try { focusGlow(dens).onFocusChange(v, hasFocus); } catch (Throwable ignored) {}
                if (!hasFocus) return;
                if (hasCoverAsset) {
                    scheduleHomeCategoryArt(a, coverRef, catNameRef, itemSize, coverToken, coverAsset);
                    try { prefetchNeighborCategoryArt(a, v, dens); } catch (Throwable ignored) {}
                }
                try { prefetchHomeCategoryLogosOnFocus(a, catId); } catch (Throwable ignored) {}
            }
        });
        card.setOnKeyListener(homeCardKeyListener(a, open));
        return card;
    }

    /**
     * Requests art for the tiles directly before and after the focused one, so D-pad moves find it
     * ready. The scale argument receives the density, multiplied here by 78.
     */
    private static void prefetchNeighborCategoryArt(Activity a, View centered, float scale) {
        if (a == null || centered == null || HomeController.channelsRow == null) return;
        int cidx = HomeController.channelsRow.indexOfChild(centered);
        if (cidx < 0) return;
        int sizePx = Math.round(scale * 78.0F);
        for (int d = -1; d <= 1; d++) {
            if (d == 0) continue;
            View nb = HomeController.channelsRow.getChildAt(cidx + d);
            if (nb == null) continue;
            String cat = null;
            // The tile keeps its category name under this tag key.
            try { Object t = nb.getTag(1489029746); if (t instanceof String) cat = (String) t; } catch (Throwable ignored) {}
            if (cat == null) continue;
            ImageView cover = HomeController.findCategoryCoverImage(nb);
            if (cover == null) continue;
            Object tok = cover.getTag();
            if (!(tok instanceof Integer)) continue;
            // Uses the name-based asset, without the variant override applied when the tile was
            // built.
            HomeController.scheduleHomeCategoryArt(a, cover, cat, sizePx, (Integer) tok);
        }
    }

    /**
     * Relies on the layout from buildHomeCategoryTile: first child a FrameLayout whose first child
     * is the cover ImageView.
     */
    private static ImageView findCategoryCoverImage(View tile) {
        if (!(tile instanceof ViewGroup)) return null;
        ViewGroup vg = (ViewGroup) tile;
        if (vg.getChildCount() <= 0) return null;
        View box = vg.getChildAt(0);
        if (!(box instanceof FrameLayout)) return null;
        FrameLayout fl = (FrameLayout) box;
        if (fl.getChildCount() <= 0) return null;
        View img = fl.getChildAt(0);
        return img instanceof ImageView ? (ImageView) img : null;
    }

    private static void scheduleHomeCategoryArt(
            final Activity a,
            final ImageView cover,
            final String categoryName,
            final int sizePx,
            final Integer tok) {
        scheduleHomeCategoryArt(a, cover, categoryName, sizePx, tok, null);
    }

    /**
     * Puts category art on a cover. It returns at once if the cover already shows a live bitmap
     * under the same token, applies a cache hit synchronously, waits 2.4 s while heavy playback is
     * on, and otherwise decodes on IO and posts the result only if the cover's token still
     * matches.
     */
    private static void scheduleHomeCategoryArt(
            final Activity a,
            final ImageView cover,
            final String categoryName,
            final int sizePx,
            final Integer tok,
            final String forcedAssetName) {
        if (a == null || cover == null || categoryName == null) return;
        try {
            if (cover.getDrawable() instanceof BitmapDrawable) {
                Object cur = cover.getTag();
                if (tok != null && tok.equals(cur)) {
                    BitmapDrawable bd = (BitmapDrawable) cover.getDrawable();
                    if (bd.getBitmap() != null && !bd.getBitmap().isRecycled()) return;
                }
            }
        } catch (Throwable ignored) {}

        // Decode size clamped to 1..192; the cache key clamps further to 48..192, matching
        // loadHomeCategoryArtBitmap's key.
        final int decodePx = Math.min(Math.max(1, sizePx), 192);

        String assetForCache = null;
        try {
            if (forcedAssetName != null && forcedAssetName.length() > 0) {
                assetForCache = forcedAssetName;
            } else {
                assetForCache = homeCategoryArtAsset(categoryName);
            }
            if (assetForCache != null) {
                // Example: size 156 gives key "asset@156"; size 30 gives "asset@48".
                String key = assetForCache + "@" + Math.min(Math.max(decodePx, 48), 192);
                Bitmap hit = null;
                synchronized (homeCatArtCache) {
                    hit = homeCatArtCache.get(key);
                }
                if (hit != null && !hit.isRecycled()) {
                    cover.setImageBitmap(hit);
                    // The placeholder background is removed once real art is shown.
                    cover.setBackground(null);
                    return;
                }
            }
        } catch (Throwable ignored) {}

        try {
            if (VodCoverLoader.isHeavyPlayback()) {
                MAIN.postDelayed(new Runnable() {
                    @Override public void run() {
                        try {
                            // One deferred retry only: if playback is still heavy after 2.4 s the
                            // request is dropped.
                            if (VodCoverLoader.isHeavyPlayback()) return;
                            scheduleHomeCategoryArt(a, cover, categoryName, sizePx, tok, forcedAssetName);
                        } catch (Throwable ignored) {}
                    }
                }, 2400L);
                return;
            }
        } catch (Throwable ignored) {}

        IO.execute(new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                final Bitmap bmp = HomeController.loadHomeCategoryArtBitmap(a, categoryName, decodePx, forcedAssetName);
                if (bmp == null) return;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (a.isFinishing()) return;
                        // A recycled or retargeted cover is left untouched.
                        if (tok != null && !tok.equals(cover.getTag())) return;
                        if (bmp.isRecycled()) return;
                        try {
                            cover.setImageBitmap(bmp);
                            cover.setBackground(null);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    /**
     * Variant 12 maps to a fixed asset; every other variant resolves by name.
     */
    private static String resolveHomeCategoryArtAsset(String categoryName, int index) {
        if (index == 12) return "home_cat/ic_home_cat_infantil_24h.png";
        return homeCategoryArtAsset(categoryName);
    }

    /**
     * Maps a lower-cased category name to an art asset by substring tests in a fixed order, and
     * the first match wins, so earlier rules shadow later ones. Example: "Infantil 24h" hits the
     * 24-hour rule before the general kids rule. Unmatched names return null.
     */
    private static String homeCategoryArtAsset(String categoryName) {
        if (categoryName == null) return null;
        String cat = categoryName.toLowerCase(Locale.ROOT);
        if (cat.contains("nba") || cat.contains("league pass")) return "home_cat/ic_home_cat_nba.png";
        if (cat.contains("apple") && cat.contains("tv")) return "home_cat/ic_home_cat_apple_tv.png";
        if (cat.contains("portugal")) return "home_cat/ic_home_cat_portugal.png";
        if (cat.contains("evento")) return "home_cat/ic_home_cat_eventos.png";
        if (cat.contains("netflix")) return "home_cat/ic_home_cat_netflix.png";
        if (cat.contains("skyplay") || cat.contains("sky play") || cat.contains("skyply") || cat.contains("sky ply")
                || cat.contains("cine sky") || cat.contains("cinesky") || cat.contains("cine-sky") || cat.contains("sky+")) {
            return "home_cat/ic_home_cat_skyply.png";
        }
        if (cat.contains("sky") && (cat.contains("cine") || cat.contains("film") || cat.contains("movie")
                || cat.contains("canal") || cat.contains("canais") || cat.contains("play") || cat.contains("ply"))) {
            return "home_cat/ic_home_cat_skyply.png";
        }
        if (cat.equals("sky") || cat.equals("sky tv") || cat.trim().equals("sky")) {
            return "home_cat/ic_home_cat_skyply.png";
        }
        if (cat.contains("hallo") || cat.contains("halloween") || cat.contains("terror") || cat.contains("horror") || cat.contains("scream")) {
            return "home_cat/ic_home_cat_hallo.png";
        }
        if ((cat.contains("infantil") || cat.contains("infantis") || cat.contains("kids") || cat.contains("crian"))
                && (cat.contains("24") || cat.contains("24h") || cat.contains("24 h") || cat.contains("horas"))) {
            return "home_cat/ic_home_cat_infantil_24h.png";
        }
        if (cat.contains("infantil") || cat.contains("infantis") || cat.contains("infant") || cat.contains("kids")
                || cat.contains("crian") || cat.contains("desenho") || cat.contains("cartoon")
                || cat.contains("nick") || cat.contains("disney kids")) {
            return "home_cat/ic_home_cat_infantil.png";
        }
        if (cat.contains("relig") || cat.contains("gospel") || cat.contains("igreja")) {
            return "home_cat/ic_home_cat_religioso.png";
        }
        if (cat.contains("noticia") || cat.contains("notícia") || cat.contains("news") || cat.contains("jornal")) {
            return "home_cat/ic_home_cat_noticias.png";
        }
        if (cat.contains("cultura") || cat.contains("variedad") || cat.contains("entreten")) {
            return "home_cat/ic_home_cat_cultura.png";
        }
        if (cat.contains("globo") && !cat.contains("globoplay") && !cat.contains("globo play")) {
            return "home_cat/ic_home_cat_globo.png";
        }
        if (cat.contains("aberto") || cat.contains("abertos")) {
            return "home_cat/ic_home_cat_abertos.png";
        }
        if (cat.contains("filme") || cat.contains("serie") || cat.contains("série") || cat.contains("series")
                || (cat.contains("cinema") && !cat.contains("sky"))) {
            return "home_cat/ic_home_cat_filmes_series.png";
        }
        if (cat.contains("4k") || cat.contains("ultra hd") || cat.contains("uhd")) {
            return "home_cat/ic_home_cat_4k.png";
        }
        if (cat.contains("futebol") || cat.contains("football") || cat.contains("soccer")) {
            return "home_cat/ic_home_cat_futebol.png";
        }
        if (cat.contains("esporte") || cat.contains("sport")) {
            return "home_cat/ic_home_cat_esportes.png";
        }
        return null;
    }

    /**
     * Empties the cache under its lock, then recycles the removed bitmaps outside the lock. Views
     * still showing one of them would hold a recycled bitmap; releaseBitmaps clears the row images
     * in the same pass.
     */
    private static void clearHomeCatArtCache() {
        final ArrayList<Bitmap> toRecycle = new ArrayList<Bitmap>();
        synchronized (homeCatArtCache) {
            try {
                toRecycle.addAll(homeCatArtCache.values());
                homeCatArtCache.clear();
            } catch (Throwable ignored) {
                try { homeCatArtCache.clear(); } catch (Throwable ignored2) {}
            }
        }
        for (int i = 0; i < toRecycle.size(); i++) {
            Bitmap bm = toRecycle.get(i);
            if (bm == null || bm.isRecycled()) continue;
            try {
                bm.recycle();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Decodes without a forced asset name.
     */
    private static Bitmap loadHomeCategoryArtBitmap(Activity a, String categoryName, int sizePx) {
        return loadHomeCategoryArtBitmap(a, categoryName, sizePx, null);
    }

    private static Bitmap loadHomeCategoryArtBitmap(Activity a, String categoryName, int sizePx, String forcedAssetName) {
        return loadHomeCategoryArtBitmap((Context) a, categoryName, sizePx, forcedAssetName);
    }

    private static Bitmap loadHomeCategoryArtBitmap(Context appCtx, String categoryName, int sizePx) {
        return loadHomeCategoryArtBitmap(appCtx, categoryName, sizePx, null);
    }

    /**
     * Decodes an asset at a square size clamped to 48..192 and caches it under "asset@px". The
     * cache lock is held for the whole lookup and decode, so concurrent decodes run one at a time.
     * A bounds-only pass comes first; the sample size then doubles while the image stays over
     * twice the target, up to 8. Example: a 1024 px asset for 156 px gives sample 4 (256 px), then
     * scales to 156. Returns null on a missing asset or failed decode.
     */
    private static Bitmap loadHomeCategoryArtBitmap(Context appCtx, String categoryName, int sizePx, String forcedAssetName) {
        String asset = (forcedAssetName != null && forcedAssetName.length() > 0)
                ? forcedAssetName
                : homeCategoryArtAsset(categoryName);
        if (appCtx == null || asset == null || sizePx <= 0) return null;
        int px = Math.min(sizePx, 192);
        if (px < 48) px = 48;
        String cacheKey = asset + "@" + px;
        synchronized (homeCatArtCache) {
            try {
                Bitmap hit = homeCatArtCache.get(cacheKey);
                if (hit != null && !hit.isRecycled()) return hit;
            } catch (Throwable ignored) {}
        InputStream ins = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            ins = appCtx.getAssets().open(asset);
            BitmapFactory.decodeStream(ins, null, bounds);
            try { ins.close(); } catch (Throwable ignored) {}
            ins = null;
            int sample = 1;
            int maxDim = Math.max(bounds.outWidth, bounds.outHeight);
            while ((maxDim / sample) > px * 2 && sample < 8) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inDither = true;
            ins = appCtx.getAssets().open(asset);
            Bitmap raw = BitmapFactory.decodeStream(ins, null, opts);
            if (raw == null) return null;
            Bitmap out = raw;
            // Any decode not exactly px by px, including a non-square one, is scaled to a px
            // square.
            if (raw.getWidth() != px || raw.getHeight() != px) {
                out = Bitmap.createScaledBitmap(raw, px, px, true);
                if (out != raw) {
                    // The unscaled decode is recycled once a separate scaled copy exists.
                    try { raw.recycle(); } catch (Throwable ignored) {}
                }
            }
            homeCatArtCache.put(cacheKey, out);
            return out;
        } catch (Throwable e) {
            Log.w("XPlayHome", "catArt " + asset + ": " + e.getMessage());
            return null;
        } finally {
            if (ins != null) {
                try { ins.close(); } catch (Throwable ignored) {}
            }
        }
        }
    }

    /**
     * In category mode, requests art for every category tile at 78dp; cache hits apply
     * synchronously and misses take the async path.
     */
    private static void applyCachedCategoryArtsNow(Activity a) {
        if (a == null || channelsRow == null) return;
        if (homeStripMode != 0) return;
        int sizePx = Math.round(a.getResources().getDisplayMetrics().density * 78.0F);
        for (int i = 0; i < channelsRow.getChildCount(); i++) {
            View tile = channelsRow.getChildAt(i);
            if (tile == null || !"home_cat_tile".equals(tile.getTag())) continue;
            String cat = null;
            try {
                Object t = tile.getTag(1489029746);
                if (t instanceof String) cat = (String) t;
            } catch (Throwable ignored) {}
            if (cat == null) continue;
            ImageView cover = findCategoryCoverImage(tile);
            if (cover == null) continue;
            Object tok = cover.getTag();
            if (!(tok instanceof Integer)) continue;
            try {
                scheduleHomeCategoryArt(a, cover, cat, sizePx, (Integer) tok);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Queues an IO decode of category art from prefs using the application context; failures are
     * logged.
     */
    public static void warmCategoryArtsDuringLoading(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    warmCategoryArtsFromPrefs(app);
                } catch (Throwable e) {
                    Log.w("XPlayHome", "warmCatArts: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Same warm-up as warmCategoryArtsDuringLoading, with failures ignored.
     */
    private static void warmCategoryArtsAsync(Activity a) {
        if (a == null) return;
        final Context app = a.getApplicationContext();
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    warmCategoryArtsFromPrefs(app);
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Decodes art for live categories that map to an asset, at the tile size (78dp, at most 192
     * px), filling the LRU cache. Runs on IO with the application context; with no categories
     * there is nothing to do.
     */
    private static void warmCategoryArtsFromPrefs(Context app) {
        if (app == null) return;
        float density = 1f;
        try { density = app.getResources().getDisplayMetrics().density; } catch (Throwable ignored) {}
        int sizePx = Math.round(density * 78.0F);
        int decodePx = Math.min(Math.max(1, sizePx), 192);
        List<?> liveSrc = null;
        try {
            Class<?> pc = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = pc.getConstructor(Context.class).newInstance(app.getApplicationContext());
            Object listObj = prefs.getClass().getMethod("getLiveCategories").invoke(prefs);
            if (listObj instanceof List) liveSrc = (List<?>) listObj;
        } catch (Throwable ignored) {}
        if (liveSrc == null || liveSrc.isEmpty()) return;
        int warmed = 0;
        // Stop once 48 category arts have been loaded.
        for (int i = 0; i < liveSrc.size() && warmed < 48; i++) {
            Object cobj = liveSrc.get(i);
            if (cobj == null) continue;
            String cat = liveCategoryName(cobj);
            if (cat == null || cat.trim().isEmpty()) continue;
            if (homeCategoryArtAsset(cat) == null) continue;
            try {
                loadHomeCategoryArtBitmap(app, cat.trim(), decodePx);
                warmed++;
            } catch (Throwable ignored) {}
        }
    }

    // Returns {cover color, theme id} for a category name.
    private static int[] categoryCoverTheme(String categoryName) {
        // Picks a color and an icon type by substring tests in a fixed order; the first match
        // wins, and anything unmatched gets the final default with type 3.
        String cat = categoryName != null ? categoryName.toLowerCase(Locale.ROOT) : "";
        if (cat.contains("futebol") || cat.contains("football") || cat.contains("soccer")
                || cat.contains("premiere") || cat.contains("sportv") || cat.contains("spor tv")) {
            return new int[] { -15309516, 1 };
        }
        if (cat.contains("esporte") || cat.contains("sport") || cat.contains("nba") || cat.contains("nfl")
                || cat.contains("ufc") || cat.contains("luta") || cat.contains("olymp") || cat.contains("olimp")) {
            return new int[] { -4046580, 2 };
        }
        if (cat.contains("noticia") || cat.contains("news") || cat.contains("jornal") || cat.contains("cnn")
                || cat.contains("bandnews") || cat.contains("globonews")) {
            return new int[] { -14856488, 4 };
        }
        if (cat.contains("infantil") || cat.contains("kids") || cat.contains("crian") || cat.contains("desenho")
                || cat.contains("cartoon") || cat.contains("nick")) {
            return new int[] { -2414729, 5 };
        }
        if (cat.contains("filme") || cat.contains("cinema") || cat.contains("movie") || cat.contains("telecine")
                || cat.contains("hbo") || cat.contains("star+")) {
            return new int[] { -9623335, 6 };
        }
        if (cat.contains("serie") || cat.contains("séries") || cat.contains("series") || cat.contains("drama")) {
            return new int[] { -12371766, 7 };
        }
        if (cat.contains("musica") || cat.contains("música") || cat.contains("music") || cat.contains("mtv")
                || cat.contains("clip")) {
            return new int[] { -6153041, 8 };
        }
        if (cat.contains("document") || cat.contains("discovery") || cat.contains("nat geo") || cat.contains("national")
                || cat.contains("history") || cat.contains("animal")) {
            return new int[] { -16484265, 9 };
        }
        if (cat.contains("novela") || cat.contains("soap")) {
            return new int[] { -4319139, 10 };
        }
        if (cat.contains("relig") || cat.contains("gospel") || cat.contains("igreja")
                || cat.contains("fe ") || cat.startsWith("fé") || cat.contains("catholic")) {
            return new int[] { -4959479, 12 };
        }
        if (cat.contains("variedad") || cat.contains("entreten") || cat.contains("cultura")
                || cat.contains("show") || cat.contains("reality")) {
            return new int[] { -8635667, 11 };
        }
        if (cat.contains("aberto") || cat.contains("free") || cat.contains("local")
                || cat.contains("brasil") || cat.contains("nacional")) {
            return new int[] { -15763858, 3 };
        }
        return new int[] { -11788907, 3 };
    }

    // ═══════════════════════════════════════════════════════════════
    //  CATEGORY COVER BITMAP BUILDER
    // ═══════════════════════════════════════════════════════════════

    private static Bitmap buildCategoryCoverBitmap(String name, int px) {
        // Draws a generated circular cover: gradient disc in the theme color, a blue ring and an
        // icon. Bitmaps are cached by color, type, size and initials; when the cache already holds
        // more than 48 it is cleared before adding the new one. Returns null for a non-positive
        // size or on failure.
        if (px <= 0) return null;

        int[] theme = categoryCoverTheme(name);
        String key = theme[0] + "|" + theme[1] + "|" + px + "|" + categoryInitials(name);

        try {
            Bitmap existing = categoryCoverCache.get(key);
            if (existing != null && !existing.isRecycled()) return existing;
        } catch (Throwable ignored) {}

        try {
            Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Disc radius is 48% of the size, leaving a thin margin at the edge.
            float cx = px * 0.5f, cy = px * 0.5f, r = px * 0.48f;

            // Fundo circular com cor da categoria
            p.setShader(new LinearGradient(0, 0, px, px, theme[0], lightenColor(theme[0], 0.22f), Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, p);
            p.setShader(null);

            // Borda azul sutil
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(2f, px * 0.035f));
            p.setColor(0xFF60A5FA);
            // The ring is inset by half its stroke width so the stroke stays inside the disc.
            c.drawCircle(cx, cy, r - p.getStrokeWidth() * 0.5f, p);

            // Ícone por tipo
            p.setStyle(Paint.Style.FILL);
            drawCategoryIcon(c, p, theme[1], cx, cy, px, name);

            if (categoryCoverCache.size() > 48) {
                try { categoryCoverCache.clear(); } catch (Throwable ignored) {}
            }
            categoryCoverCache.put(key, bmp);
            return bmp;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Moves each RGB channel the given fraction toward 255 and keeps alpha. Example: channel 100
     * with 0.22 becomes 100+155*0.22, truncated to 134.
     */
    private static int lightenColor(int color, float amount) {
        int a = (color >>> 24) & 0xFF;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.min(255, (int)(r + (255 - r) * amount));
        g = Math.min(255, (int)(g + (255 - g) * amount));
        b = Math.min(255, (int)(b + (255 - b) * amount));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Draws the icon for a type around the center, scaled by s, 28% of the size; types without a
     * case, such as 3, draw a screen with the category initials.
     */
    private static void drawCategoryIcon(Canvas c, Paint p, int type, float cx, float cy, int px, String name) {
        int lightColor = 0xFFF8FAFC; // cor clara
        p.setColor(lightColor);
        float s = px * 0.28f;
        switch (type) {
            case 1: { // bola
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(2f, px * 0.04f));
                c.drawCircle(cx, cy, s, p);
                float left = cx - s, top = cy - s, right = cx + s, bottom = cy + s;
                // Two 80-degree arcs on opposite sides form the ball's seams.
                c.drawArc(left, top, right, bottom, 200f, 80f, false, p);
                c.drawArc(left, top, right, bottom, 20f, 80f, false, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, cy, s * 0.18f, p);
                break;
            }
            case 2: { // troféu
                Path cup = new Path();
                float topHalf = s * 0.7f;
                float cupTop = cy - topHalf;
                cup.moveTo(cx - topHalf, cupTop);
                cup.lineTo(cx + topHalf, cupTop);
                float bottomHalf = s * 0.35f;
                float cupBottom = cy + s * 0.15f;
                cup.lineTo(cx + bottomHalf, cupBottom);
                cup.lineTo(cx - bottomHalf, cupBottom);
                cup.close();
                c.drawPath(cup, p);
                float stemHalf = s * 0.12f;
                float stemBottom = cy + s * 0.55f;
                c.drawRect(cx - stemHalf, cupBottom, cx + stemHalf, stemBottom, p);
                float baseHalf = s * 0.4f;
                c.drawRect(cx - baseHalf, stemBottom, cx + baseHalf, cy + s * 0.72f, p);
                break;
            }
            case 4: { // documento com linhas
                float halfH = s * 0.85f;
                float radius = s * 0.15f;
                c.drawRoundRect(cx - s, cy - halfH, cx + s, cy + halfH, radius, radius, p);
                p.setColor(0xFF1D4ED8);
                float lineLeft = cx - s * 0.7f;
                float lineRight = cx + s * 0.7f;
                c.drawRect(lineLeft, cy - s * 0.5f, lineRight, cy - s * 0.25f, p);
                c.drawRect(lineLeft, cy - s * 0.05f, lineRight, cy + radius, p);
                float shortRight = s * 0.35f;
                c.drawRect(lineLeft, cy + shortRight, cx + shortRight, cy + s * 0.55f, p);
                break;
            }
            case 5: { // rosto com orelhas
                float head = s * 0.55f;
                c.drawCircle(cx, cy - s * 0.15f, head, p);
                float earY = cy - head;
                float earR = s * 0.22f;
                c.drawCircle(cx - head, earY, earR, p);
                c.drawCircle(cx + head, earY, earR, p);
                // Olhos
                p.setColor(0xFF831843);
                float eyeY = cy - s * 0.2f;
                float eyeR = s * 0.08f;
                c.drawCircle(cx - earR, eyeY, eyeR, p);
                c.drawCircle(cx + earR, eyeY, eyeR, p);
                break;
            }
            case 6: { // claquete
                float left = cx - s;
                float right = cx + s;
                float radius = s * 0.12f;
                c.drawRoundRect(left, cy - s * 0.4f, right, cy + s * 0.85f, radius, radius, p);
                p.setColor(0xFF4C1D95);
                float stripTop = cy - s * 0.75f;
                float stripBottom = cy - s * 0.35f;
                c.drawRect(left, stripTop, right, stripBottom, p);
                p.setColor(lightColor);
                // Four light bars at 0.5s spacing across the dark strip form the clapper stripes.
                for (int i = 0; i < 4; i++) {
                    float x = left + i * (s * 0.5f);
                    c.drawRect(x, stripTop, x + s * 0.22f, stripBottom, p);
                }
                break;
            }
            case 7: { // TV com suporte
                float halfW = s * 1.05f;
                float halfH = s * 0.7f;
                float screenBottom = cy + s * 0.55f;
                float radius = s * 0.12f;
                c.drawRoundRect(cx - halfW, cy - halfH, halfW + cx, screenBottom, radius, radius, p);
                float standHalf = s * 0.35f;
                float standBottom = cy + s * 0.75f;
                c.drawRect(cx - standHalf, screenBottom, cx + standHalf, standBottom, p);
                c.drawRect(cx - halfH, standBottom, cx + halfH, cy + s * 0.88f, p);
                break;
            }
            case 8: { // nota musical
                float ns = s;
                c.drawCircle(cx - ns * 0.35f, cy + ns * 0.35f, ns * 0.32f, p);
                c.drawCircle(cx + ns * 0.45f, cy + ns * 0.15f, ns * 0.28f, p);
                p.setStrokeWidth(Math.max(2.5f, px * 0.05f));
                p.setStyle(Paint.Style.STROKE);
                c.drawLine(cx - ns * 0.05f, cy + ns * 0.35f, cx - ns * 0.05f, cy - ns * 0.7f, p);
                c.drawLine(cx + ns * 0.72f, cy + ns * 0.15f, cx + ns * 0.72f, cy - ns * 0.85f, p);
                p.setStyle(Paint.Style.FILL);
                Path beam = new Path();
                beam.moveTo(cx - ns * 0.05f, cy - ns * 0.7f);
                beam.lineTo(cx + ns * 0.72f, cy - ns * 0.85f);
                beam.lineTo(cx + ns * 0.72f, cy - ns * 0.55f);
                beam.lineTo(cx - ns * 0.05f, cy - ns * 0.4f);
                beam.close();
                c.drawPath(beam, p);
                break;
            }
            case 9: { // globo
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(2f, px * 0.04f));
                c.drawCircle(cx, cy, s, p);
                c.drawOval(cx - s * 0.45f, cy - s, cx + s * 0.45f, cy + s, p);
                c.drawLine(cx - s, cy, cx + s, cy, p);
                p.setStyle(Paint.Style.FILL);
                break;
            }
            case 10: { // coração
                Path heart = new Path();
                float hs = s;
                heart.moveTo(cx, cy + hs * 0.65f);
                heart.cubicTo(cx - hs * 1.2f, cy + hs * 0.05f, cx - hs * 0.9f, cy - hs * 0.85f, cx, cy - hs * 0.25f);
                heart.cubicTo(cx + hs * 0.9f, cy - hs * 0.85f, cx + hs * 1.2f, cy + hs * 0.05f, cx, cy + hs * 0.65f);
                c.drawPath(heart, p);
                break;
            }
            case 11: { // estrela
                Path star = new Path();
                for (int i = 0; i < 5; i++) {
                    // Alternates outer points every 72 degrees with inner points at 42% radius
                    // offset by 36 degrees, starting at the top.
                    double outerAngle = Math.toRadians(-90 + i * 72);
                    double innerAngle = Math.toRadians(-90 + i * 72 + 36);
                    float ox = (float) Math.cos(outerAngle) * s + cx;
                    float oy = (float) Math.sin(outerAngle) * s + cy;
                    float ix = (float) Math.cos(innerAngle) * s * 0.42f + cx;
                    float iy = (float) Math.sin(innerAngle) * s * 0.42f + cy;
                    if (i == 0) star.moveTo(ox, oy); else star.lineTo(ox, oy);
                    star.lineTo(ix, iy);
                }
                star.close();
                c.drawPath(star, p);
                break;
            }
            case 12: { // cruz
                float arm = s * 0.28f;
                float radius = arm * 0.4f;
                c.drawRoundRect(cx - arm, cy - s, cx + arm, cy + s, radius, radius, p);
                float armW = s * 0.75f;
                c.drawRoundRect(cx - armW, cy - arm, cx + armW, cy + arm, radius, radius, p);
                break;
            }
            default: {
                // Genérico: tela com as iniciais da categoria
                float halfW = s * 1.05f;
                float screenBottom = cy + s * 0.55f;
                c.drawRoundRect(cx - halfW, cy - s * 0.65f, halfW + cx, screenBottom, s * 0.14f, s * 0.14f, p);
                p.setColor(0xFF312E81);
                c.drawRoundRect(cx - s * 0.85f, cy - s * 0.45f, cx + s * 0.85f, cy + s * 0.35f,
                    s * 0.08f, s * 0.08f, p);
                p.setColor(lightColor);
                c.drawRect(cx - s * 0.2f, screenBottom, cx + s * 0.2f, cy + s * 0.78f, p);
                // Iniciais da categoria
                String label = categoryInitials(name);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(px * 0.22f);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                c.drawText(label, cx, cy + px * 0.07f, p);
                break;
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  HOME STRIP TILE WIDTHS
    // ═══════════════════════════════════════════════════════════════

    private static void applyHomeStripTileWidths(float d) {
        // Gives every clickable strip child a fixed width with a right gap: 96dp tiles and 10dp
        // gaps in category mode, 70dp and 4dp in channel mode. In channel mode the logo wrappers
        // are resized to 48dp as well. Non-clickable placeholders are left alone.
        if (channelsRow == null) return;
        boolean live = (homeStripMode == 0);
        int gap = Math.round((live ? 10f : 4f) * d); // margem maior em live
        int tile = Math.round((live ? 96f : 70f) * d);
        homeChannelTileW = tile;
        homeChannelLogoSize = Math.round((live ? 78f : 48f) * d);
        int n = channelsRow.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = channelsRow.getChildAt(i);
            if (v == null || !v.isClickable()) continue;
            ViewGroup.LayoutParams raw = v.getLayoutParams();
            LinearLayout.LayoutParams lp;
            if (raw instanceof LinearLayout.LayoutParams) {
                lp = (LinearLayout.LayoutParams) raw;
            } else {
                lp = new LinearLayout.LayoutParams(tile, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lp.width = tile;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.weight = 0f;
            // Only the last child index skips the gap, even if that last child is a placeholder.
            lp.rightMargin = (i < n - 1) ? gap : 0;
            v.setLayoutParams(lp);
            if (!live && v instanceof ViewGroup) {
                ViewGroup tileVg = (ViewGroup) v;
                for (int j = 0; j < tileVg.getChildCount(); j++) {
                    View iv = tileVg.getChildAt(j);
                    if (iv == null) continue;
                    if ("home_channel_logo".equals(iv.getTag())) {
                        ViewGroup.LayoutParams ilp = iv.getLayoutParams();
                        if (ilp != null) {
                            ilp.width = homeChannelLogoSize;
                            ilp.height = homeChannelLogoSize;
                            iv.setLayoutParams(ilp);
                        }
                    }
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  LISTAR CATEGORIAS
    // ═══════════════════════════════════════════════════════════════

    private static List listLiveCategories(Activity activity) {
        // An empty list from the first source counts as missing and falls through to the
        // activity's "apiCategories" field. The result is never null.
        if (activity == null) return Collections.emptyList();
        try {
            Object prefs = newPrefs(activity);
            Method m = prefs.getClass().getMethod("getLiveCategories");
            Object out = m.invoke(prefs);
            if (out instanceof List && !((List) out).isEmpty()) return (List) out;
        } catch (Throwable ignored) {}
        try {
            Field f = activity.getClass().getDeclaredField("apiCategories");
            f.setAccessible(true);
            Object out = f.get(activity);
            if (out instanceof List && !((List) out).isEmpty()) return (List) out;
        } catch (Throwable ignored) {}
        return Collections.emptyList();
    }

    private static String liveCategoryId(Object cat) {
        // Tries getCategoryId, then getId; returns "" when neither yields a value, which callers
        // treat as missing.
        if (cat == null) return "";
        try {
            Method m = cat.getClass().getMethod("getCategoryId");
            Object o = m.invoke(cat);
            if (o != null) return String.valueOf(o);
        } catch (Throwable ignored) {}
        try {
            Method m = cat.getClass().getMethod("getId");
            Object o = m.invoke(cat);
            if (o != null) return String.valueOf(o);
        } catch (Throwable ignored) {}
        return "";
    }

    private static String liveCategoryName(Object cat) {
        // Tries getCategoryName, then getName; returns "" when neither yields a value.
        if (cat == null) return "";
        try {
            Method m = cat.getClass().getMethod("getCategoryName");
            Object o = m.invoke(cat);
            if (o != null) return String.valueOf(o);
        } catch (Throwable ignored) {}
        try {
            Method m = cat.getClass().getMethod("getName");
            Object o = m.invoke(cat);
            if (o != null) return String.valueOf(o);
        } catch (Throwable ignored) {}
        return "";
    }

    private static String streamCategoryId(Object stream) {
        // Only getCategoryId is tried; a failure or null gives "".
        if (stream == null) return "";
        try {
            Method m = stream.getClass().getMethod("getCategoryId");
            Object o = m.invoke(stream);
            return o == null ? "" : String.valueOf(o);
        } catch (Throwable ignored) {}
        return "";
    }

    private static String normalizeCatId(String s) {
        // Null becomes ""; otherwise only surrounding whitespace is removed, so ids compare as
        // trimmed strings.
        if (s == null) return "";
        return s.trim();
    }

    /** Detecção de categoria adulta por nome e id. */
    private static boolean isHomeAdultCategory(String id, String name) {
        // 1) tenta AdultContentController por nome
        if (name != null) {
            try {
                if (AdultContentController.isAdultName(name)) return true;
            } catch (Throwable ignored) {}
        }
        // 2) tenta AdultContentController por id
        if (id != null) {
            try {
                if (AdultContentController.isAdultName(id)) return true;
            } catch (Throwable ignored) {}
        }
        // 3) heurística local
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String i = id   == null ? "" : id.toLowerCase(Locale.ROOT);
        // The local keyword list applies in addition to the controller check, so either one can
        // hide a category.
        return n.contains("xxx") || n.contains("adult") || n.contains("+18")
            || n.contains("porn") || n.contains("erotic") || n.contains("sexy")
            || n.contains("hotbird")
            || i.contains("xxx") || i.contains("adult") || i.contains("+18")
            || i.contains("porn");
    }

    /**
     * Initials of the first two words, else the first two letters, else one letter. Examples:
     * "Canais Abertos" gives "CA", "Esportes" gives "ES", "X" gives "X", and a blank name gives
     * "?".
     */
    private static String categoryInitials(String name) {
        if (name == null) return "?";
        String s = name.trim();
        if (s.isEmpty()) return "?";
        // Iniciais das duas primeiras palavras
        String[] parts = s.split("\\s+");
        if (parts.length >= 2 && parts[0].length() > 0 && parts[1].length() > 0) {
            return "" + Character.toUpperCase(parts[0].charAt(0)) + Character.toUpperCase(parts[1].charAt(0));
        }
        if (s.length() >= 2) return s.substring(0, 2).toUpperCase(Locale.ROOT);
        return s.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /** Calcula quantos slots de canal cabem dentro da largura do painel de canais. */
    private static int computeChannelSlots(Activity a, float d) {
        // Example at density 1 with a 900 px strip: gap 4, min 70, slots=904/74=12,
        // tile=(900-44)/12=71, logo=round(71*0.58)=41, inside the 32..50 range.
        int panelW = 0;
        try {
            if (channelsHsv != null && channelsHsv.getWidth() > 64) {
                panelW = channelsHsv.getWidth() - channelsHsv.getPaddingLeft() - channelsHsv.getPaddingRight();
            }
        } catch (Throwable ignored) {}
        if (panelW < 64 && contentColumn != null && contentColumn.getWidth() > 64) panelW = contentColumn.getWidth();
        if (panelW < 64 && a != null) {
            int sw = a.getResources().getDisplayMetrics().widthPixels;
            panelW = Math.max(280, sw - Math.round(32f * d));
        }
        int gap = Math.round(4f * d);
        int min = Math.round(70f * d);
        int target = Math.round(48f * d);
        if (min < target) min = target;
        int slot = (panelW + gap) / Math.max(1, min + gap);
        if (slot < 6) slot = 6;   // MIN 6
        if (slot > 32) slot = 32;  // MAX 32
        homeChannelTileW = Math.max(Math.round(44f * d), (panelW - gap * Math.max(0, slot - 1)) / slot);
        homeChannelLogoSize = Math.round(homeChannelTileW * 0.58f);
        int maxLogo = Math.round(50f * d);
        int minLogo = Math.round(32f * d);
        if (homeChannelLogoSize > maxLogo) homeChannelLogoSize = maxLogo;
        if (homeChannelLogoSize < minLogo) homeChannelLogoSize = minLogo;
        return slot;
    }

    /** Conta quantos tiles clicáveis e visíveis estão atualmente no strip. */
    private static int countChannelTiles() {
        if (channelsRow == null) return 0;
        int n = 0;
        for (int i = 0; i < channelsRow.getChildCount(); i++) {
            View v = channelsRow.getChildAt(i);
            if (v != null && v.isClickable() && v.getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    /** Ajusta a largura dos canais e o tamanho dos logos à largura real do HSV. */
    private static void applyChannelTileWidths(float dens, int hsvWidth) {
        // Switches tiles to equal weights across the strip; the computed tile width only drives
        // the logo size. Example at density 1: 10 tiles in 720 px give tile=(720-36)/10=68 and
        // logo 39.
        if (channelsRow == null || hsvWidth < 64) return;
        int n = countChannelTiles();
        if (n <= 0) n = channelsRow.getChildCount();
        if (n <= 0) return;
        int pad = 0;
        try {
            if (channelsHsv != null) {
                pad = channelsHsv.getPaddingLeft() + channelsHsv.getPaddingRight();
            }
        } catch (Throwable ignored) {}
        int inner = Math.max(Math.round(dens * 48f) * n, hsvWidth - pad);
        int gap = Math.round(dens * 4f);
        int tile = (inner - Math.max(0, (n - 1)) * gap) / n;
        int minW = Math.round(dens * 44f);
        tile = Math.max(minW, tile);
        homeChannelTileW = tile;
        homeChannelLogoSize = Math.round(tile * 0.58f);
        int maxLogo = Math.round(dens * 50f);
        int minLogo = Math.round(dens * 32f);
        homeChannelLogoSize = Math.max(minLogo, Math.min(homeChannelLogoSize, maxLogo));
        for (int i = 0; i < channelsRow.getChildCount(); i++) {
            View child = channelsRow.getChildAt(i);
            if (child == null || !child.isClickable()) continue;
            LinearLayout.LayoutParams ilp = child.getLayoutParams() instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) child.getLayoutParams()
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            ilp.width = 0;
            ilp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ilp.weight = 1f;
            ilp.rightMargin = (i < channelsRow.getChildCount() - 1) ? gap : 0;
            child.setLayoutParams(ilp);
            if (child instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) child;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    View c = vg.getChildAt(j);
                    if (c != null && "home_channel_logo".equals(c.getTag())) {
                        ViewGroup.LayoutParams lp = c.getLayoutParams();
                        if (lp != null) {
                            lp.width = homeChannelLogoSize;
                            lp.height = homeChannelLogoSize;
                            c.setLayoutParams(lp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds up to desired unique non-adult ids: recent ids first in order, then seeds from
     * seedFeaturedLiveIds, asked for four times as many, to fill. Zero, negative, duplicate and
     * blocked ids are skipped.
     */
    private static List<Integer> mergeRecentWithFeaturedSeeds(Activity activity, List<Integer> recentIds, int desired, boolean allowFeaturedFill) {
        ArrayList<Integer> merged = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        for (int i = 0; recentIds != null && i < recentIds.size() && merged.size() < desired; i++) {
            Integer id = recentIds.get(i);
            if (id == null || id <= 0 || seen.contains(id)) continue;
            if (isFeaturedAdultBlocked(activity, id, null)) continue;
            seen.add(id);
            merged.add(id);
        }
        if (merged.size() >= desired) return merged;
        List<Integer> seeds = seedFeaturedLiveIds(activity, desired * 4, true);
        for (int i = 0; i < seeds.size() && merged.size() < desired; i++) {
            Integer id = seeds.get(i);
            if (id == null || id <= 0 || seen.contains(id)) continue;
            if (isFeaturedAdultBlocked(activity, id, null)) continue;
            seen.add(id);
            merged.add(id);
        }
        return merged;
    }

    /**
     * True when a stream should be kept off the home: no id and no object, an id the guard marks
     * adult, or a stream whose name, category id or category name matches the adult checks or
     * local keywords. Without an object it looks one up by id when an activity is given; an id
     * that resolves to nothing passes.
     */
    private static boolean isFeaturedAdultBlocked(Activity activity, int streamId, Object stream) {
        if (streamId <= 0 && stream == null) return true;
        try {
            if (streamId > 0 && AdultHistoryGuard.isAdultLiveStreamIdOnly(streamId)) return true;
        } catch (Throwable ignored) {}
        if (stream == null && activity != null && streamId > 0) {
            try {
                stream = findLiveStreamById(activity, streamId);
            } catch (Throwable ignored) {}
        }
        if (stream != null) {
            try {
                if (AdultContentController.isAdultName(safeName(stream))) return true;
            } catch (Throwable ignored) {}
            try {
                Object cid = stream.getClass().getMethod("getCategoryId").invoke(stream);
                if (cid != null && AdultContentController.isAdultName(String.valueOf(cid))) return true;
            } catch (Throwable ignored) {}
            try {
                Object cn = stream.getClass().getMethod("getCategoryName").invoke(stream);
                if (cn != null && AdultContentController.isAdultName(String.valueOf(cn))) return true;
            } catch (Throwable ignored) {}
            String name = safeName(stream).toLowerCase(Locale.ROOT);
            if (name.contains("xxx") || name.contains("adult") || name.contains("+18") || name.contains("porn")
                    || name.contains("erotic") || name.contains("sexy") || name.contains("hotbird")) {
                return true;
            }
        }
        return false;
    }

    /** Popula canais do início com IDs reais da lista principal. */
    private static List<Integer> seedFeaturedLiveIds(Activity activity, int desired, boolean channelStripSeedOnly) {
        ArrayList<Integer> out = new ArrayList<>();
        if (activity == null || desired <= 0) return out;
        List streams = listLiveStreams(activity);
        if (streams == null || streams.isEmpty()) return out;
        HashSet<Integer> seen = new HashSet<>();
        if (!channelStripSeedOnly) {
            String[][] prefer = {
                    {"globo", "globonews", "globo hd", "globo sp", "globo rj"},
                    {"sportv", "spor tv", "espn", "premiere", "combate", "band sports", "tnt sports", "fox sports"},
                    {"band", "record", "sbt", "redetv", "rede tv", "cnn", "bandnews"},
                    {"discovery", "history", "national geographic", "nat geo", "warner", "axn", "telecine"},
            };
            for (String[] keys : prefer) {
                if (out.size() >= desired) break;
                Integer pick = pickStreamMatching(streams, keys, seen);
                if (pick != null) {
                    seen.add(pick);
                    out.add(pick);
                }
            }
        }
        // Preenche o resto com IDs embaralhados
        ArrayList<Integer> pool = new ArrayList<>();
        for (int i = 0; i < streams.size(); i++) {
            Object s = streams.get(i);
            if (s == null) continue;
            int sid = streamIdOf(s);
            if (sid <= 0 || seen.contains(sid)) continue;
            if (isFeaturedAdultBlocked(activity, sid, s)) continue;
            pool.add(Integer.valueOf(sid));
        }
        if (pool.size() > 1) {
            try {
                Collections.shuffle(pool);
            } catch (Throwable ignored) {}
        }
        for (int i = 0; i < pool.size() && out.size() < desired; i++) {
            Integer sid = pool.get(i);
            if (sid == null || seen.contains(sid)) continue;
            seen.add(sid);
            out.add(sid);
        }
        return out;
    }

    private static List<Integer> seedFeaturedLiveIds(Activity activity, int desired) {
        return seedFeaturedLiveIds(activity, desired, false);
    }

    /**
     * Returns the first stream id whose lower-cased name contains a keyword, trying keywords in
     * order, so an earlier keyword beats an earlier stream. Seen and adult streams are skipped.
     */
    private static Integer pickStreamMatching(List streams, String[] keywords, HashSet<Integer> seen) {
        if (streams == null || keywords == null) return null;
        for (String q : keywords) {
            if (q == null || q.isEmpty()) continue;
            for (int i = 0; i < streams.size(); i++) {
                Object s = streams.get(i);
                if (s == null) continue;
                int sid = streamIdOf(s);
                if (sid <= 0 || (seen != null && seen.contains(sid))) continue;
                if (isFeaturedAdultBlocked(null, sid, s)) continue;
                String nm = safeName(s).toLowerCase(Locale.ROOT);
                if (nm.contains(q)) return sid;
            }
        }
        return null;
    }

    /**
     * Prefers the activity's non-empty streams field, otherwise the prefs' live list, which may
     * itself be empty. Never returns null.
     */
    private static List listLiveStreams(Activity activity) {
        if (activity == null) return Collections.emptyList();
        try {
            Field f = activity.getClass().getDeclaredField("streams");
            f.setAccessible(true);
            Object st = f.get(activity);
            if (st instanceof List && !((List) st).isEmpty()) return (List) st;
        } catch (Throwable ignored) {}
        try {
            Object prefs = newPrefs(activity);
            Object live = prefs.getClass().getMethod("getLiveStreams").invoke(prefs);
            if (live instanceof List) return (List) live;
        } catch (Throwable ignored) {}
        return Collections.emptyList();
    }

    /**
     * Linear search by id; non-positive ids return null.
     */
    private static Object findVodByStreamId(List vods, int streamId) {
        if (vods == null || streamId <= 0) return null;
        for (int i = 0; i < vods.size(); i++) {
            Object v = vods.get(i);
            if (v != null && streamIdOf(v) == streamId) return v;
        }
        return null;
    }

    /** IDs recentes (getRecentStreamIds); sem eles, usa o último assistido. */
    private static List<Integer> loadRecentLiveIds(Activity activity, int max) {
        // Accepts numbers or numeric strings; unparsable, non-positive and adult ids are dropped
        // and at most max ids are kept.
        ArrayList<Integer> out = new ArrayList<>();
        try {
            Object prefs = newPrefs(activity);
            Object ids = prefs.getClass().getMethod("getRecentStreamIds").invoke(prefs);
            if (ids instanceof List) {
                List in = (List) ids;
                for (int i = 0; i < in.size() && out.size() < max; i++) {
                    Object o = in.get(i);
                    int n;
                    if (o instanceof Number) {
                        n = ((Number) o).intValue();
                    } else if (o != null) {
                        try {
                            n = Integer.parseInt(String.valueOf(o));
                        } catch (Throwable ignored) {
                            n = 0;
                        }
                    } else {
                        n = 0;
                    }
                    if (n > 0 && !isFeaturedAdultBlocked(activity, n, null)) out.add(Integer.valueOf(n));
                }
            }
            if (out.isEmpty()) {
                Object last = prefs.getClass().getMethod("getLastStreamId").invoke(prefs);
                // getLastStreamId must return an Integer; any other type counts as no id.
                int lid = (last instanceof Integer) ? (Integer) last : -1;
                if (lid > 0 && !isFeaturedAdultBlocked(activity, lid, null)) out.add(Integer.valueOf(lid));
            }
        } catch (Throwable e) {
            Log.w("XPlayHome", "loadRecentLiveIds: " + e.getMessage());
        }
        return out;
    }

    /**
     * Uses computeChannelSlots for the slot count; density 2 is assumed when the activity is null.
     */
    private static void bindLiveHistory(final Activity activity, List<Integer> historyIds) {
        bindLiveHistory(activity, historyIds,
                computeChannelSlots(activity, activity != null ? activity.getResources().getDisplayMetrics().density : 2f));
    }

    /**
     * Fills the strip with up to channelSlots equal-width channel cards: deduplicated non-adult
     * history ids first, then seed ids. Ids are resolved to streams; unresolved ones are skipped
     * and a second seed pass fills any gap. With no ids at all a loading message is shown. Slot
     * counts below 8 are recomputed from the width.
     */
    private static void bindLiveHistory(final Activity activity, List<Integer> historyIds, int channelSlots) {
        if (channelsRow == null) return;
        channelsRow.removeAllViews();
        float dens = activity.getResources().getDisplayMetrics().density;
        if (channelSlots < 8) channelSlots = computeChannelSlots(activity, dens);
        ArrayList<Integer> ids = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        if (historyIds != null) {
            for (int i = 0; i < historyIds.size(); i++) {
                Integer sid = historyIds.get(i);
                if (sid == null || sid <= 0 || seen.contains(sid)) continue;
                if (isFeaturedAdultBlocked(activity, sid, null)) continue;
                seen.add(sid);
                ids.add(sid);
            }
        }
        if (ids.size() < channelSlots) {
            try {
                List<Integer> seeds = seedFeaturedLiveIds(activity, channelSlots * 4, true);
                for (int i = 0; i < seeds.size() && ids.size() < channelSlots; i++) {
                    Integer sid = seeds.get(i);
                    if (sid == null || sid <= 0 || seen.contains(sid)) continue;
                    if (isFeaturedAdultBlocked(activity, sid, null)) continue;
                    seen.add(sid);
                    ids.add(sid);
                }
            } catch (Throwable ignored) {}
        }
        if (ids.isEmpty()) {
            TextView t = new TextView(activity);
            t.setText("Carregando canais em destaque…");
            t.setTextColor(0xFF8291B3);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            t.setFocusable(false);
            int vPad = Math.round(8f * dens);
            t.setPadding(0, vPad, 0, vPad);
            channelsRow.addView(t);
            return;
        }
        int gap = Math.round(4f * dens);
        int added = 0;
        for (int i = 0; i < ids.size() && added < channelSlots; i++) {
            int sid = ids.get(i);
            Object live = findLiveStreamById(activity, sid);
            if (live == null || isFeaturedAdultBlocked(activity, sid, live)) continue;
            View card = buildLiveHistoryCard(activity, live, dens);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            lp.rightMargin = (added < channelSlots - 1) ? gap : 0;
            channelsRow.addView(card, lp);
            added++;
        }
        if (added < channelSlots) {
            try {
                List<Integer> seeds = seedFeaturedLiveIds(activity, channelSlots * 4, true);
                for (int i = 0; i < seeds.size() && added < channelSlots; i++) {
                    Integer sid = seeds.get(i);
                    if (sid == null || seen.contains(sid)) continue;
                    Object live = findLiveStreamById(activity, sid);
                    if (live == null || isFeaturedAdultBlocked(activity, sid, live)) continue;
                    seen.add(sid);
                    View card = buildLiveHistoryCard(activity, live, dens);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    lp.rightMargin = (added < channelSlots - 1) ? gap : 0;
                    channelsRow.addView(card, lp);
                    added++;
                }
            } catch (Throwable ignored) {}
        }
        // The slot count is recorded only when at least one card was added.
        lastBoundChannelSlots = added > 0 ? channelSlots : 0;
        forceRowCardsFocusable(channelsRow);
        try {
            if (channelsHsv != null && channelsHsv.getWidth() > 64) {
                applyChannelTileWidths(dens, channelsHsv.getWidth());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Looks the id up in the activity's streamsById map, then by scanning its streams field, then
     * in listLiveStreams' result. The map is queried with a boxed Integer key.
     */
    private static Object findLiveStreamById(Activity activity, int streamId) {
        if (activity == null || streamId <= 0) return null;
        try {
            Field f = activity.getClass().getDeclaredField("streamsById");
            f.setAccessible(true);
            Object o = f.get(activity);
            if (o instanceof Map) {
                Object hit = ((Map) o).get(streamId);
                if (hit != null) return hit;
            }
        } catch (Throwable ignored) {}
        try {
            Field f = activity.getClass().getDeclaredField("streams");
            f.setAccessible(true);
            Object st = f.get(activity);
            if (st instanceof List) {
                List lst = (List) st;
                for (int i = 0; i < lst.size(); i++) {
                    Object s = lst.get(i);
                    if (s == null) continue;
                    Object v = s.getClass().getMethod("getStreamId").invoke(s);
                    if (v instanceof Number && ((Number) v).intValue() == streamId) return s;
                }
            }
        } catch (Throwable ignored) {}
        try {
            return streamFromList(listLiveStreams(activity), streamId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds a channel tile: a circular logo box tagged "home_channel_logo" so the width helpers
     * can resize it, and a one-line name that scrolls while focused when it does not fit. OK runs
     * onChannelTileOk; gaining focus scrolls the tile into view and disarms a different armed
     * channel.
     */
    private static View buildLiveHistoryCard(final Activity activity, final Object stream, final float dens) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        // The logo size is whatever the last sizing pass stored, or 48dp before any pass.
        int logo = homeChannelLogoSize > 0 ? homeChannelLogoSize : Math.round(48f * dens);
        card.setFocusable(true);
        card.setClickable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int pad = Math.round(2f * dens);
        card.setPadding(pad, pad, pad, pad);

        // Logo em container circular
        FrameLayout logoWrap = new FrameLayout(activity);
        logoWrap.setTag("home_channel_logo");
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(logo, logo);
        wrapLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        logoWrap.setLayoutParams(wrapLp);

        final ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setAdjustViewBounds(true);
        // Fundo circular para o logo
        GradientDrawable logoBg = new GradientDrawable();
        logoBg.setShape(GradientDrawable.OVAL);
        logoBg.setColor(0xFF1C2230);
        icon.setBackground(logoBg);
        logoWrap.addView(icon, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Clip circular do wrapper
        try {
            logoWrap.setClipToOutline(true);
            logoWrap.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline outline) {
                    outline.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
        } catch (Throwable ignored) {}

        card.addView(logoWrap);

        final TextView title = new TextView(activity);
        title.setText(safeName(stream));
        title.setTextColor(0xFFE8ECF5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setHorizontallyScrolling(true);
        title.setMarqueeRepeatLimit(-1);
        title.setSelected(false);
        title.setFocusable(false);
        title.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, Math.round(3f * dens), 0, 0);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        try {
            // Guarda o título no card para o marquee
            card.setTag(1489029747, title);
        } catch (Throwable ignored) {}
        card.addView(title);

        String logoUrl = null;
        try {
            logoUrl = PosterUrlHelper.resolve(activity, stream);
        } catch (Throwable ignored) {}
        if (logoUrl == null || logoUrl.length() < 8) {
            try { logoUrl = safeIcon(stream); } catch (Throwable ignored) {}
        }
        // Asks the logo cache for at least 96 px, twice the box size.
        loadChannelLogo(activity, logoUrl, icon, Math.max(96, logo * 2));

        final View.OnClickListener open = new View.OnClickListener() {
            @Override public void onClick(View v) {
                onChannelTileOk(activity, stream);
            }
        };
        card.setOnClickListener(open);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                try { focusGlow(dens).onFocusChange(v, has); } catch (Throwable ignored) {}
                try { applyChannelNameMarquee(title, has); } catch (Throwable ignored) {}
                if (has) {
                    try { ensureChannelsStripChildVisible(v); } catch (Throwable ignored) {}
                    // Moving focus to another channel clears the armed id, so its next OK is a
                    // first press again.
                    if (streamIdOf(stream) != channelClickArmId) channelClickArmId = -1;
                }
            }
        });
        card.setOnKeyListener(homeCardKeyListener(activity, open));
        return card;
    }

    /**
     * On focus, measures the name after layout and turns the marquee on only when the text is more
     * than 2 px wider than the space. Losing focus resets the retry counter and restores end
     * ellipsis.
     */
    private static void applyChannelNameMarquee(final TextView name, boolean marquee) {
        if (name == null) return;
        if (!marquee) {
            try {
                name.setTag(1489029748, null);
                name.setSelected(false);
                name.setEllipsize(TextUtils.TruncateAt.END);
            } catch (Throwable ignored) {}
            return;
        }
        try {
            name.setTag(1489029748, Integer.valueOf(0));
        } catch (Throwable ignored) {}
        // Mede o texto depois do layout; ate 3 novas tentativas enquanto a largura ainda for 0.
        Runnable apply = new Runnable() {
            public void run() {
                float textW;
                int avail;
                try {
                    CharSequence text = name.getText();
                    if (text == null || text.length() == 0) {
                        name.setSelected(false);
                        name.setEllipsize(TextUtils.TruncateAt.END);
                        return;
                    }
                    textW = name.getPaint().measureText(text.toString());
                    avail = name.getWidth() - name.getPaddingLeft() - name.getPaddingRight();
                    if (avail <= 0) {
                        int tries = 0;
                        Object tag = name.getTag(1489029748);
                        if (tag instanceof Integer) tries = (Integer) tag;
                        if (tries >= 3) return;
                        name.setTag(1489029748, Integer.valueOf(tries + 1));
                        name.postDelayed(this, 32L);
                        return;
                    }
                } catch (Throwable ignored) {
                    return;
                }
                try {
                    if (textW > avail + 2f) {
                        name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        name.setSelected(true);
                    } else {
                        name.setSelected(false);
                        name.setEllipsize(TextUtils.TruncateAt.END);
                    }
                } catch (Throwable ignored) {}
            }
        };
        try {
            name.post(apply);
        } catch (Throwable ignored) {}
    }

    /**
     * Two-step OK on a channel tile: the first press plays it in the preview, saves it as last
     * channel and arms its id; a second press on the same armed channel already in the preview
     * opens it fullscreen.
     */
    private static void onChannelTileOk(Activity activity, Object stream) {
        if (activity == null || stream == null) return;
        long now = SystemClock.uptimeMillis();
        // Ignora OK repetido dentro de 320 ms.
        if (now - lastChannelOkMs < 320L) return;
        lastChannelOkMs = now;
        int id = streamIdOf(stream);
        // Fullscreen needs all three: a valid id, the same id in the preview, and that id armed.
        if (id > 0 && id == previewStreamId && channelClickArmId == id) {
            channelClickArmId = -1;
            openFullscreenFromHome(activity, stream);
            return;
        }
        // Restarts unless this id is already in the preview and playing.
        playInHomePreview(activity, stream,
                id <= 0 || id != previewStreamId || !isSameLivePlaying(activity, stream));
        persistLastLiveChannel(activity, stream);
        channelClickArmId = id <= 0 ? -1 : id;
    }

    private static int streamIdOf(Object stream) {
        // Returns 0 when the object lacks getStreamId or returns a non-number; callers treat ids
        // of 0 or less as missing.
        if (stream == null) return 0;
        try {
            Object id = stream.getClass().getMethod("getStreamId").invoke(stream);
            if (id instanceof Number) return ((Number) id).intValue();
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Marks that fullscreen should return to the home, saves the channel, and asks
     * VodCatalogController to play it fullscreen, suppressing the live grid's open briefly before
     * and after the call.
     */
    private static void openFullscreenFromHome(Activity activity, Object stream) {
        if (activity == null || stream == null) return;
        markReturnHomeAfterLiveFs();
        persistLastLiveChannel(activity, stream);
        try {
            VodCatalogController.suppressLiveGridOpenBriefly();
        } catch (Throwable ignored) {}
        try {
            VodCatalogController.playLiveFullscreenFromHomePublic(activity, stream);
        } catch (Throwable err) {
            Log.w("XPlayHome", "fullscreenFromHome", err);
        }
        try {
            VodCatalogController.suppressLiveGridOpenBriefly();
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the preview's stream, or resolves one when nothing is in the preview; also disarms the
     * tile click.
     */
    private static void openFullscreenFromPreview(Activity activity) {
        if (activity == null) return;
        Object stream = previewStream;
        if (stream == null) {
            try {
                stream = resolveLastWatchedStream(activity);
            } catch (Throwable ignored) {}
        }
        if (stream == null) return;
        channelClickArmId = -1;
        openFullscreenFromHome(activity, stream);
    }

    /**
     * Leaves the home for the channels tab and plays the stream there after 420 ms, through
     * playStream or the static "access$playStream" form, then tells LiveBrowsePreviewFit the
     * browse view is shown. Returns without playing if opening the tab fails.
     */
    private static void playHistoryChannel(final Activity activity, final Object stream) {
        if (activity == null || stream == null) return;
        try {
            hide(activity);
        } catch (Throwable ignored) {}
        try {
            VodCatalogController.openCanaisPublic(activity);
        } catch (Throwable err) {
            Log.w("XPlayHome", "openCanais", err);
            return;
        }
        MAIN.postDelayed(new Runnable() {
            public void run() {
                if (activity.isFinishing()) return;
                try {
                    Method play = activity.getClass()
                            .getDeclaredMethod("playStream", stream.getClass(), boolean.class);
                    play.setAccessible(true);
                    play.invoke(activity, stream, Boolean.FALSE);
                } catch (Throwable err) {
                    // Acessor sintetico gerado para playStream privado.
                    try {
                        Method access = activity.getClass()
                                .getDeclaredMethod("access$playStream", activity.getClass(), stream.getClass(),
                                        boolean.class);
                        access.setAccessible(true);
                        access.invoke(null, activity, stream, Boolean.FALSE);
                    } catch (Throwable err2) {
                        Log.w("XPlayHome", "playHistoryChannel", err2);
                    }
                }
                try {
                    LiveBrowsePreviewFit.onBrowseShown(activity);
                } catch (Throwable ignored) {}
            }
        }, 420L);
    }

    // ---- Row 1: Continuar assistindo ----

    private static void bindContinue(Activity activity, List<VodProgressStore.ProgressEntry> continueEntries,
            List movies, List series) {
        // Fills the continue row with one card per progress entry, resolving each to a movie, a
        // series item, or a LiveStream stub with the entry's title and icon. Entries that cannot
        // be resolved are skipped; an empty result shows a hint.
        if (continueRow == null) return;
        continueRow.removeAllViews();
        float dens = activity.getResources().getDisplayMetrics().density;
        if (continueEntries == null || continueEntries.isEmpty()) {
            continueRow.addView(buildEmptyContinueHint(activity, dens));
            return;
        }
        for (int i = 0; i < continueEntries.size(); i++) {
            VodProgressStore.ProgressEntry pe = continueEntries.get(i);
            boolean isSeries = pe.seriesEpisode;
            Object stream = HomeController.findById(movies, pe.streamId);
            if (stream == null) stream = HomeController.findById(series, pe.streamId);
            if (stream == null) {
                String title = (pe.title != null && !pe.title.isEmpty()) ? pe.title
                        : (isSeries ? "Continuar epis\u00f3dio" : "Continuar filme");
                try {
                    stream = newLiveStreamStub(pe.streamId, title, pe.icon);
                } catch (Throwable err) {
                    stream = null;
                }
            }
            if (stream == null) continue;
            View card = buildContinueCard(activity, stream, pe, dens, isSeries);
            continueRow.addView(card);
        }
        if (continueRow.getChildCount() == 0) {
            continueRow.addView(buildEmptyContinueHint(activity, dens));
        }
        forceRowCardsFocusable(continueRow);
    }

    private static View buildEmptyContinueHint(Activity activity, float dens) {
        TextView tv = new TextView(activity);
        tv.setText("Nada em andamento ainda");
        tv.setTextColor(0xFF8291B3);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setFocusable(false);
        tv.setClickable(false);
        tv.setPadding(0, Math.round(8 * dens), 0, Math.round(8 * dens));
        return tv;
    }

    // ---- Row 2: Lancamentos ----

    private static void bindLaunches(Activity activity, List sources) {
        // Adds up to homeRowCap(10) non-adult poster cards, each with a NOVO badge.
        if (launchesRow == null) return;
        launchesRow.removeAllViews();
        float dens = activity.getResources().getDisplayMetrics().density;
        if (sources == null || sources.isEmpty()) return;
        int maxCards = UiPerfMode.homeRowCap(10);
        int added = 0;
        for (int i = 0; i < sources.size() && added < maxCards; i++) {
            Object s = sources.get(i);
            if (VodCatalogController.isAdultCatalogItem(s, false)) continue;
            View card = buildPosterCardHome(activity, s, dens, false, true);
            launchesRow.addView(card);
            added++;
        }
    }

    // ---- Row 3: Em destaque ----

    private static void bindFeatured(Activity activity, List trending) {
        // Picks up to 24 non-adult items and shows up to 8 of them starting a third of the way in;
        // with fewer than 4 left after that offset it starts at 0. Examples: 24 items show items 8
        // to 15; 9 items start at 3 and show 6; 4 items show all 4 from the start.
        if (featuredRow == null) return;
        featuredRow.removeAllViews();
        float dens = activity.getResources().getDisplayMetrics().density;
        if (trending == null || trending.isEmpty()) return;

        ArrayList pool = new ArrayList();
        for (int i = 0; i < trending.size() && pool.size() < 24; i++) {
            Object item = trending.get(i);
            if (VodCatalogController.isAdultCatalogItem(item, false)) continue;
            pool.add(item);
        }
        if (pool.isEmpty()) return;

        int offset = Math.min(8, pool.size() / 3);
        int count = Math.min(8, pool.size() - offset);
        if (count < 4) {
            offset = 0;
            count = Math.min(8, pool.size());
        }
        for (int i = 0; i < count; i++) {
            View card = buildPosterCardHome(activity, pool.get(offset + i), dens, false, false);
            featuredRow.addView(card);
        }
    }

    /**
     * Builds a 100x150dp poster card with the title below and an optional NOVO badge; click or OK
     * marks the return to home and opens the series or movie detail.
     */
    private static View buildPosterCardHome(final Activity activity, final Object item, float dens,
            final boolean isSeries, boolean showNewBadge) {
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int cardW = Math.round(100 * dens);
        int imgH = Math.round(150 * dens);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(cardW, FrameLayout.LayoutParams.WRAP_CONTENT);
        rlp.rightMargin = Math.round(14 * dens);
        root.setLayoutParams(rlp);
        root.setFocusable(true);
        root.setFocusableInTouchMode(false);
        root.setClickable(true);
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        try {
            root.setClipChildren(false);
            root.setClipToPadding(false);
            int ip = Math.round(3 * dens);
            root.setPadding(ip, ip, ip, ip);
        } catch (Throwable ignored) {}

        FrameLayout imgFrame = new FrameLayout(activity);
        imgFrame.setLayoutParams(new LinearLayout.LayoutParams(cardW, imgH));
        final ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_XY);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF1C2230);
        final float cornerPx = 10f * dens;
        gd.setCornerRadius(cornerPx);
        poster.setBackground(gd);
        imgFrame.addView(poster, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            imgFrame.setClipToOutline(true);
            imgFrame.setOutlineProvider(new ViewOutlineProvider() {
                public void getOutline(View v, Outline out) {
                    out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerPx);
                }
            });
        } catch (Throwable ignored) {}

        if (showNewBadge) {
            TextView badge = new TextView(activity);
            badge.setText("NOVO");
            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            int pad = Math.round(6 * dens);
            badge.setPadding(pad, Math.round(2 * dens), pad, Math.round(2 * dens));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF3B8AD4);
            bg.setCornerRadius(4 * dens);
            badge.setBackground(bg);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            blp.gravity = Gravity.TOP | Gravity.START;
            blp.leftMargin = Math.round(6 * dens);
            blp.topMargin = Math.round(6 * dens);
            imgFrame.addView(badge, blp);
        }

        root.addView(imgFrame);
        TextView titleView = new TextView(activity);
        titleView.setText(safeName(item));
        titleView.setTextColor(0xFFE8ECF5);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(2);
        titleView.setPadding(0, Math.round(6 * dens), 0, 0);
        root.addView(titleView);

        String img = VodCatalogController.posterUrlOf(activity, item);
        loadBitmap(activity, img, poster, 200);

        final View.OnClickListener openHomeCard = new View.OnClickListener() {
            public void onClick(View v) {
                markReturnHomeAfterDetail();
                if (isSeries) VodDetailController.showSeries(activity, item);
                else VodDetailController.showMovie(activity, item);
            }
        };
        root.setOnClickListener(openHomeCard);
        root.setOnFocusChangeListener(focusGlow(dens));
        root.setOnKeyListener(homeCardKeyListener(activity, openHomeCard));
        return root;
    }

    /**
     * Builds a 148x84dp thumbnail card with a bottom scrim, title and progress bar; click or OK
     * resumes playback.
     */
    private static View buildContinueCard(final Activity activity, final Object item,
            final VodProgressStore.ProgressEntry pe, float dens, final boolean isSeries) {
        final FrameLayout card = new FrameLayout(activity);
        int cardW = Math.round(148 * dens);
        int cardH = Math.round(84 * dens);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(cardW, cardH);
        rlp.rightMargin = Math.round(14 * dens);
        card.setLayoutParams(rlp);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setClickable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        try {
            card.setClipToPadding(false);
            int ip = Math.round(3 * dens);
            card.setPadding(ip, ip, ip, ip);
        } catch (Throwable ignored) {}

        final ImageView thumb = new ImageView(activity);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF1C2230);
        gd.setCornerRadius(10 * dens);
        thumb.setBackground(gd);
        card.addView(thumb, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{ 0xCC060A16, 0x00060A16 }));
        card.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(48 * dens),
                Gravity.BOTTOM));

        TextView title = new TextView(activity);
        String nm = safeName(item);
        // Stub names start with "Continuar", so the saved title replaces them.
        if ((nm == null || nm.isEmpty() || nm.startsWith("Continuar")) && pe.title != null && !pe.title.isEmpty()) {
            nm = pe.title;
        }
        title.setText(nm);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        tlp.leftMargin = Math.round(8 * dens);
        tlp.rightMargin = Math.round(8 * dens);
        tlp.bottomMargin = Math.round(12 * dens);
        card.addView(title, tlp);

        View barTrack = new View(activity);
        barTrack.setBackgroundColor(0x44FFFFFF);
        FrameLayout.LayoutParams blpTrack = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(3 * dens), Gravity.BOTTOM);
        card.addView(barTrack, blpTrack);

        View barFill = new View(activity);
        GradientDrawable fg = new GradientDrawable();
        fg.setColor(0xFF60A5FA);
        barFill.setBackground(fg);
        // Example at density 1: 148 px card and ratio 0.25 give 37 px; anything under 8dp is
        // raised to 8dp so some progress always shows.
        int progW = Math.round(cardW * pe.progressRatio());
        int minW = Math.round(8 * dens);
        if (progW < minW) progW = minW;
        FrameLayout.LayoutParams blpFill = new FrameLayout.LayoutParams(
                progW, Math.round(3 * dens), Gravity.BOTTOM | Gravity.START);
        card.addView(barFill, blpFill);

        final String thumbUrl = VodCatalogController.posterUrlOf(activity, item);
        // Falls back to the entry's normalized icon when the item has no poster URL.
        final String finalThumb = ((thumbUrl == null || thumbUrl.isEmpty()) && pe.icon != null && !pe.icon.isEmpty())
                ? PosterUrlHelper.normalizeWithCachedBase(pe.icon) : thumbUrl;
        loadBitmap(activity, finalThumb, thumb, 160);

        final View.OnClickListener openContinueCard = new View.OnClickListener() {
            public void onClick(View v) {
                resumeFromContinue(activity, item, pe, isSeries);
            }
        };
        card.setOnClickListener(openContinueCard);
        card.setOnFocusChangeListener(focusGlow(dens));
        card.setOnKeyListener(homeCardKeyListener(activity, openContinueCard));
        return card;
    }

    /**
     * Starts playback from a progress entry: title from the item or entry, key from the entry or
     * derived from the id, position from the entry or the store, series id falling back to the
     * stream id. Marks the return to home first; failures are logged and shown as a toast.
     */
    private static void resumeFromContinue(Activity activity, Object stream, VodProgressStore.ProgressEntry pe,
            boolean isSeries) {
        if (activity == null || stream == null || pe == null) return;
        try {
            String title = safeName(stream);
            if (title == null || title.isEmpty()) {
                title = (pe.title != null && !pe.title.isEmpty()) ? pe.title : (isSeries ? "Epis\u00f3dio" : "Filme");
            }
            String progKey = pe.key;
            if (progKey == null) {
                progKey = isSeries ? VodProgressStore.episodeKey(pe.streamId)
                        : VodProgressStore.movieKey(pe.streamId);
            }
            long resume = pe.positionMs > 0 ? pe.positionMs
                    : VodProgressStore.getPositionMs(activity, progKey);
            int seriesId = pe.seriesId > 0 ? pe.seriesId : pe.streamId;
            markReturnHomeAfterPlayback();
            VodCatalogController.playMedia(activity, stream, title, progKey,
                    resume, -1, seriesId, isSeries);
        } catch (Throwable err) {
            Log.e("XPlayHome", "resumeFromContinue", err);
            try {
                Toast.makeText(activity, "N\u00e3o foi poss\u00edvel continuar este t\u00edtulo.", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds a 150x86dp thumbnail card with a title band; click or OK marks the return to home and
     * opens the detail screen.
     */
    private static View buildFeatureCard(final Activity activity, final Object item, float dens,
            final boolean isSeries) {
        final FrameLayout card = new FrameLayout(activity);
        int cardW = Math.round(150 * dens);
        int cardH = Math.round(86 * dens);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(cardW, cardH);
        rlp.rightMargin = Math.round(12 * dens);
        card.setLayoutParams(rlp);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setClickable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final ImageView thumb = new ImageView(activity);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF1C2230);
        gd.setCornerRadius(10 * dens);
        thumb.setBackground(gd);
        card.addView(thumb, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(activity);
        title.setText(safeName(item));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(0x99060A16);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        title.setPadding(Math.round(6 * dens), Math.round(4 * dens), Math.round(6 * dens), Math.round(4 * dens));
        card.addView(title, tlp);

        String img = VodCatalogController.posterUrlOf(activity, item);
        loadBitmap(activity, img, thumb, 160);

        final View.OnClickListener openFeatureCard = new View.OnClickListener() {
            public void onClick(View v) {
                markReturnHomeAfterDetail();
                if (isSeries) VodDetailController.showSeries(activity, item);
                else VodDetailController.showMovie(activity, item);
            }
        };
        card.setOnClickListener(openFeatureCard);
        card.setOnFocusChangeListener(focusGlow(dens));
        card.setOnKeyListener(homeCardKeyListener(activity, openFeatureCard));
        return card;
    }

    /**
     * Opens the hero: without an item, the movies tab; with at least 10 s of saved progress and a
     * key, a resume through a rebuilt progress entry; otherwise the detail screen. A failed resume
     * falls through to the detail screen.
     */
    private static void openHero(final Activity a) {
        if (heroItem == null) {
            VodCatalogController.openFilmesPublic(a);
            return;
        }
        if (heroResumeMs >= 10_000L && heroProgressKey != null && !heroProgressKey.isEmpty()) {
            try {
                VodProgressStore.ProgressEntry e =
                        new VodProgressStore.ProgressEntry(
                                heroProgressKey,
                                heroStreamId,
                                heroIsSeries,
                                heroResumeMs,
                                0L,
                                System.currentTimeMillis(),
                                safeName(heroItem),
                                VodCatalogController.posterUrlOf(a, heroItem),
                                heroIsSeries ? heroStreamId : 0);
                resumeFromContinue(a, heroItem, e, heroIsSeries);
                return;
            } catch (Throwable t) {
                Log.e("XPlayHome", "openHero resume", t);
            }
        }
        if (heroIsSeries) {
            markReturnHomeAfterDetail();
            VodDetailController.showSeries(a, heroItem);
        } else {
            markReturnHomeAfterDetail();
            VodDetailController.showMovie(a, heroItem);
        }
    }

    /** Moldura de preview: mesma lógica do live (sem escala). */
    private static View.OnFocusChangeListener previewMolduraFocus(final float dens) {
        // Resets scale and elevation, keeps the view in scroll range, and redraws the frame in its
        // focused or idle style.
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    v.animate().cancel();
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    v.setElevation(0f);
                } catch (Throwable ignored) {
                }
                if (hasFocus) {
                    ensureHomeFocusedVisible(v);
                }
                try {
                    LivePreviewMoldura.apply(v, dens, hasFocus);
                } catch (Throwable ignored) {
                }
            }
        };
    }

    /** Moldura sem escala (cards da home não crescem). */
    private static View.OnFocusChangeListener focusGlow(final float dens) {
        // Resets scale and elevation and shows the shared focus border while focused: as
        // foreground on API 23 and later, replacing the background before that, where losing focus
        // clears the background entirely. The border is built once per view and cached under
        // TAG_HOME_FOCUS_FG.
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    v.animate().cancel();
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    v.setElevation(0f);
                } catch (Throwable ignored) {
                }
                if (hasFocus) {
                    ensureHomeFocusedVisible(v);
                }
                if (hasFocus) {
                    Object cur = v.getTag(1488982321);
                    Drawable border;
                    if (cur instanceof Drawable) {
                        border = (Drawable) cur;
                    } else {
                        Drawable d = FocusTheme.border(dens, dens * 10f);
                        v.setTag(1488982321, d);
                        border = d;
                    }
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            v.setForeground(border);
                        } else {
                            v.setBackground(border);
                        }
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            v.setForeground(null);
                        } else {
                            v.setBackground(null);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        };
    }

    /**
     * Scrolls the home's ScrollView so focus stays visible with a 24dp margin; the hero and
     * continue row scroll to the top. Returns at once when there is no ScrollView.
     */
    private static void ensureHomeFocusedVisible(View focused) {
        if (focused == null || homeScroll == null) return;
        try {
            if (focused == heroCta) {
                homeScroll.smoothScrollTo(0, 0);
                return;
            }
            if (continueRow != null && isDescendantOf(focused, continueRow)) {
                homeScroll.smoothScrollTo(0, 0);
                return;
            }
            Rect r = new Rect();
            focused.getDrawingRect(r);
            homeScroll.offsetDescendantRectToMyCoords(focused, r);
            int margin = Math.round(24f * focused.getResources().getDisplayMetrics().density);
            int top = Math.max(0, r.top - margin);
            int bottom = r.bottom + margin;
            int scrollY = homeScroll.getScrollY();
            int viewport = homeScroll.getHeight();
            if (top < scrollY) {
                homeScroll.smoothScrollTo(0, top);
            } else if (bottom > scrollY + viewport) {
                homeScroll.smoothScrollTo(0, Math.max(0, bottom - viewport));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks parents upward; a view counts as its own descendant.
     */
    private static boolean isDescendantOf(View child, View parent) {
        if (child == null || parent == null) return false;
        View cur = child;
        while (cur != null) {
            if (cur == parent) return true;
            ViewParent vp = cur.getParent();
            cur = vp instanceof View ? (View) vp : null;
        }
        return false;
    }

    /**
     * Shared key handling for home cards. UP from the strip scrolls to the top and focuses the
     * start button or the header; UP elsewhere follows nextFocusUp or falls back to the start
     * button, and is always consumed. OK on key-down opens the card once per press; OK key-up is
     * consumed so the view's own key-up click does not fire a second open.
     */
    private static View.OnKeyListener homeCardKeyListener(
            final Activity activity, final View.OnClickListener open) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Acima da fileira de logos de canal: rolar ao topo e focar tab «Inicio».
                        if (isDescendantOf(v, channelsRow)) {
                            try {
                                if (homeScroll != null) {
                                    homeScroll.smoothScrollTo(0, 0);
                                }
                            } catch (Throwable ignored) {
                            }
                            try {
                                View btnInicio =
                                        activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
                                if (btnInicio != null) {
                                    btnInicio.setFocusable(true);
                                    btnInicio.setFocusableInTouchMode(false);
                                    if (btnInicio.requestFocus()) return true;
                                }
                            } catch (Throwable ignored) {
                            }
                            try {
                                if (VodCatalogController.focusHeaderFromContent(activity)) return true;
                            } catch (Throwable ignored) {
                            }
                            return true;
                        }
                        View nup = null;
                        try {
                            int id = v.getNextFocusUpId();
                            if (id != View.NO_ID) {
                                nup = activity.getWindow().getDecorView().findViewById(id);
                            }
                        } catch (Throwable ignored) {
                        }
                        View fallback = null;
                        try {
                            fallback =
                                    activity
                                            .getWindow()
                                            .getDecorView()
                                            .findViewWithTag("xplay_btn_inicio");
                        } catch (Throwable ignored) {
                        }
                        if (nup == null) nup = fallback;
                        try {
                            if ((nup == fallback || nup == null) && homeScroll != null) {
                                homeScroll.smoothScrollTo(0, 0);
                            }
                        } catch (Throwable ignored) {
                        }
                        if (nup != null) {
                            try {
                                nup.requestFocus();
                            } catch (Throwable ignored) {
                            }
                            return true;
                        }
                        return true;
                    }
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                    || keyCode == KeyEvent.KEYCODE_ENTER)
                            && event.getRepeatCount() == 0
                            && open != null) {
                        open.onClick(v);
                        return true;
                    }
                    return false;
                }
                if (action == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * D-pad: preview ↔ primeiro poster; canais sob o preview.
     */
    private static void wireHomeRowFocus() {
        // Sets explicit D-pad links: preview up to the start button, right to the top-left grid
        // card, down to the first channel, left to itself; the grid through wireStreamsGrid2x2;
        // the strip chained left and right with UP to the start button; and the start button down
        // to the first channel or the preview. Views without an id get a generated one.
        try {
            View preview = livePreviewHost;
            if (preview != null && preview.getId() == View.NO_ID) {
                preview.setId(View.generateViewId());
            }
            View firstMovie = firstMovieFocusable();
            View firstChannel = firstFocusableChild(channelsRow);
            View topBar = null;
            try {
                Activity act =
                        homeRoot != null && homeRoot.getContext() instanceof Activity
                                ? (Activity) homeRoot.getContext()
                                : null;
                if (act != null) {
                    topBar = act.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
                    if (topBar != null && topBar.getId() == View.NO_ID) {
                        topBar.setId(View.generateViewId());
                    }
                }
            } catch (Throwable ignored) {
            }

            if (preview != null) {
                if (topBar != null) {
                    preview.setNextFocusUpId(topBar.getId());
                }
                if (firstMovie != null) {
                    if (firstMovie.getId() == View.NO_ID) {
                        firstMovie.setId(View.generateViewId());
                    }
                    preview.setNextFocusRightId(firstMovie.getId());
                    firstMovie.setNextFocusLeftId(preview.getId());
                }
                if (firstChannel != null) {
                    if (firstChannel.getId() == View.NO_ID) {
                        firstChannel.setId(View.generateViewId());
                    }
                    preview.setNextFocusDownId(firstChannel.getId());
                }
                preview.setNextFocusLeftId(preview.getId());
            }
            if (moviesGrid != null) {
                wireStreamsGrid2x2(preview != null ? preview : topBar, firstChannel);
                // Volta para o preview após navegar na grade.
                if (preview != null && firstMovie != null) {
                    firstMovie.setNextFocusLeftId(preview.getId());
                }
            }
            View afterChannels =
                    topBar != null ? topBar : (preview != null ? preview : firstMovie);
            wireHorizontalRow(channelsRow, afterChannels, null);
            if (topBar != null && firstChannel != null) {
                if (firstChannel.getId() == View.NO_ID) {
                    firstChannel.setId(View.generateViewId());
                }
                topBar.setNextFocusDownId(firstChannel.getId());
            } else if (topBar != null) {
                View down =
                        preview != null
                                ? preview
                                : (firstMovie != null ? firstMovie : firstChannel);
                if (down != null) {
                    if (down.getId() == View.NO_ID) {
                        down.setId(View.generateViewId());
                    }
                    topBar.setNextFocusDownId(down.getId());
                    down.setNextFocusUpId(topBar.getId());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * First visible focusable direct child; null for a null or empty row.
     */
    private static View firstFocusableChild(LinearLayout row) {
        if (row == null) return null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            if (c != null && c.isFocusable() && c.getVisibility() == View.VISIBLE) return c;
        }
        return null;
    }

    /** Grade fixa 2x2: setas cruzam linhas/colunas; sobe para o preview e desce para os canais. */
    private static void wireStreamsGrid2x2(View preview, View channel) {
        // Example for the top-left card: left and up go to the preview, right to the top-right
        // card, down to the bottom-left card; right-column cards point right to themselves, and
        // bottom cards point down to the first channel.
        if (moviesGrid == null) return;
        if (preview != null && preview.getId() == View.NO_ID) {
            preview.setId(View.generateViewId());
        }
        if (channel != null && channel.getId() == View.NO_ID) {
            channel.setId(View.generateViewId());
        }
        View[][] cell = new View[2][2];
        for (int r = 0; r < moviesGrid.getChildCount() && r < 2; r++) {
            View rowV = moviesGrid.getChildAt(r);
            if (!(rowV instanceof ViewGroup)) continue;
            ViewGroup rowVg = (ViewGroup) rowV;
            for (int c = 0; c < rowVg.getChildCount() && c < 2; c++) {
                View card = rowVg.getChildAt(c);
                if (card != null && card.isFocusable() && card.getVisibility() == View.VISIBLE) {
                    if (card.getId() == View.NO_ID) {
                        card.setId(View.generateViewId());
                    }
                    cell[r][c] = card;
                }
            }
        }
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                View v = cell[r][c];
                if (v == null) continue;
                View left = c > 0 ? cell[r][c - 1] : null;
                View right = c < 1 ? cell[r][c + 1] : null;
                View up = r > 0 ? cell[r - 1][c] : null;
                View down = r < 1 ? cell[r + 1][c] : null;
                if (left != null) {
                    v.setNextFocusLeftId(left.getId());
                } else if (preview != null && c == 0) {
                    v.setNextFocusLeftId(preview.getId());
                } else {
                    v.setNextFocusLeftId(v.getId());
                }
                if (right != null) {
                    v.setNextFocusRightId(right.getId());
                } else {
                    v.setNextFocusRightId(v.getId());
                }
                if (up != null) {
                    v.setNextFocusUpId(up.getId());
                } else if (preview != null) {
                    v.setNextFocusUpId(preview.getId());
                }
                if (down != null) {
                    v.setNextFocusDownId(down.getId());
                } else if (channel != null) {
                    v.setNextFocusDownId(channel.getId());
                }
            }
        }
    }

    /**
     * Chains focusable children left and right, with the first and last pointing to themselves at
     * the ends, and sets each child's up and down targets when given.
     */
    private static void wireHorizontalRow(
            LinearLayout row, View up, View down) {
        if (row == null) return;
        if (up != null && up.getId() == View.NO_ID) {
            up.setId(View.generateViewId());
        }
        if (down != null && down.getId() == View.NO_ID) {
            down.setId(View.generateViewId());
        }
        View prev = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child == null || !child.isFocusable() || child.getVisibility() != View.VISIBLE) continue;
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId());
            }
            if (prev != null) {
                prev.setNextFocusRightId(child.getId());
                child.setNextFocusLeftId(prev.getId());
            } else {
                child.setNextFocusLeftId(child.getId());
            }
            if (up != null) {
                child.setNextFocusUpId(up.getId());
            }
            if (down != null) {
                child.setNextFocusDownId(down.getId());
            }
            prev = child;
        }
        if (prev != null) {
            prev.setNextFocusRightId(prev.getId());
        }
    }

    /**
     * Runs the listener once on the first OK key-down and consumes the matching key-up; other keys
     * pass through.
     */
    private static View.OnKeyListener clickOnCenter(final View.OnClickListener open) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    open.onClick(v);
                    return true;
                }
                return event.getAction() == KeyEvent.ACTION_UP;
            }
        };
    }

    /**
     * Builds a LiveStream by reflection from the id, name and cover, with empty or null remaining
     * fields; throws if the class or constructor is missing.
     */
    private static Object newLiveStreamStub(int streamId, String name, String cover)
            throws Exception {
        Class<?> ls = Class.forName("com.zendavex.br.data.LiveStream");
        java.lang.reflect.Constructor<?> c =
                ls.getConstructor(int.class, String.class, String.class, String.class, String.class);
        return c.newInstance(
                streamId, name != null ? name : "", cover != null ? cover : "", "", null);
    }

    /**
     * Splits a hero title into upper-case title and subtitle: at the first colon with text on both
     * sides, else at the first space when longer than 18 characters, else whole. Example: "Filme:
     * Parte Dois" gives "FILME" and "PARTE DOIS".
     */
    private static String[] splitTitle(String t) {
        if (t == null) return new String[] {"", ""};
        String s = t.trim();
        int sep = s.indexOf(':');
        if (sep > 0 && sep < s.length() - 1) {
            return new String[] {
                s.substring(0, sep).trim().toUpperCase(), s.substring(sep + 1).trim().toUpperCase()
            };
        }
        int sp = s.indexOf(' ');
        if (sp > 0 && s.length() > 18) {
            return new String[] {
                s.substring(0, sp).toUpperCase(), s.substring(sp + 1).toUpperCase()
            };
        }
        return new String[] {s.toUpperCase(), ""};
    }

    /**
     * Linear search by getStreamId; items whose getter fails or returns null are skipped.
     */
    private static Object findById(List<?> items, int streamId) {
        if (items == null) return null;
        for (int i = 0; i < items.size(); i++) {
            Object it = items.get(i);
            try {
                int v = (Integer) it.getClass().getMethod("getStreamId").invoke(it);
                if (v == streamId) return it;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns "" when the item is null, lacks getName or returns null.
     */
    private static String safeName(Object item) {
        try {
            Object n = item.getClass().getMethod("getName").invoke(item);
            return n != null ? String.valueOf(n) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns null when the item is null, lacks getStreamIcon or returns null.
     */
    private static String safeIcon(Object item) {
        try {
            Object n = item.getClass().getMethod("getStreamIcon").invoke(item);
            return n != null ? String.valueOf(n) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Delegates loading and caching to ChannelLogoCache, ignoring errors.
     */
    private static void loadChannelLogo(
            Activity activity, final String url, final ImageView target, int sizePx) {
        if (target == null) return;
        try {
            ChannelLogoCache.loadInto(activity, url, target);
        } catch (Throwable t) {
        }
    }

    /**
     * Loads a poster into an ImageView: normalizes the URL, applies an in-memory hit
     * synchronously, else decodes through the disk cache and posts the bitmap, falling back to
     * VodCoverLoader when the disk path returns nothing or throws. A null URL clears the view's
     * tag and leaves the image unchanged.
     */
    private static void loadBitmap(
            Activity activity, final String rawUrl, final ImageView target, int sizePx) {
        if (target == null) return;
        if (activity != null) {
            try {
                PosterUrlHelper.warmServerBase(activity);
            } catch (Throwable ignored) {
            }
        }
        final String url = PosterUrlHelper.normalizeWithCachedBase(rawUrl);
        if (url == null) {
            target.setTag(null);
            return;
        }
        int px;
        try {
            // Target edge is at least 96 px and at most homeBitmapMaxEdge (never below 128).
            // Example: a request of 360 with a max edge of 256 gives 256.
            px =
                    Math.min(
                            Math.max(sizePx, 96),
                            Math.max(UiPerfMode.homeBitmapMaxEdge(), 128));
        } catch (Throwable ignored) {
            px = Math.min(sizePx, 320);
        }
        try {
            Bitmap peek = VodCatalogController.peekPosterBitmap(url);
            if (peek != null && !peek.isRecycled()) {
                target.setImageBitmap(peek);
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Posters: disco + memória partilhada; sem bitmap, recorre ao VodCoverLoader.
            final int pxFinal = px;
            PosterDiskCache.loadAsync(
                    url,
                    pxFinal,
                    new PosterDiskCache.BitmapCallback() {
                        @Override
                        public void onBitmap(final Bitmap bmp) {
                            if (bmp == null || bmp.isRecycled()) {
                                MAIN.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    VodCoverLoader.loadInto(
                                                            target,
                                                            url,
                                                            pxFinal,
                                                            Math.round(pxFinal * 1.5f));
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                        });
                                return;
                            }
                            try {
                                // Decoded bitmaps are shared through the catalogue's memory cache
                                // for later synchronous hits.
                                VodCatalogController.putPosterBitmap(url, bmp);
                            } catch (Throwable ignored) {
                            }
                            MAIN.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                target.setImageBitmap(bmp);
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    });
                        }
                    });
        } catch (Throwable t) {
            try {
                VodCoverLoader.loadInto(target, url, px, Math.round(px * 1.5f));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds a Prefs object on the application context by reflection; throws if the class or
     * constructor is unavailable.
     */
    private static Object newPrefs(Activity a) throws Exception {
        Class<?> p = Class.forName("com.zendavex.br.data.Prefs");
        java.lang.reflect.Constructor<?> c = p.getConstructor(Context.class);
        return c.newInstance(a.getApplicationContext());
    }

    /**
     * Resolves a view by resource-id name; ids are cached per name, and 0 for an unknown name
     * yields null.
     */
    private static View findByName(Activity a, String name) {
        Integer id = ID_BY_NAME.get(name);
        if (id == null) {
            id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            ID_BY_NAME.put(name, id);
        }
        if (id == 0) return null;
        return a.findViewById(id);
    }

    /**
     * Sets a public int field by reflection, ignoring a missing field.
     */
    private static void setIntField(Object obj, String field, int value) {
        try {
            java.lang.reflect.Field f = obj.getClass().getField(field);
            f.setInt(obj, value);
        } catch (Throwable ignored) {
        }
    }
}
