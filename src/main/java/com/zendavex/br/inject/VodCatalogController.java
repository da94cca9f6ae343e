package com.zendavex.br.inject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller do catálogo VOD (Filmes, Séries e Kids) e da navegação entre as
 * seções do menu superior e o browse de Canais.
 */
// This file shows part of the VodCatalogController class: the boot sequence, the
// boot veil and header reveal, and the deferred loading and panel scheduling.
// Members used here but declared in other parts of the class:
//   private static void installMemoryHooks(Activity activity)
//   public static void suppressLiveGridOpenBriefly()
//   public static boolean restoreLiveBrowseFromFullscreen(Activity act)
//   private static void scheduleDeferredBootUi(Activity activity)
//   public static void noteOverlayBackConsumed()
//   public static boolean handleBack(Activity activity)
//   public static void showExitConfirm(Activity activity)
//   private static void installStreamingButton(Activity activity)
//   private static void installHeaderButton(Activity activity, String s, String s1, boolean isFilmes)
//   private static void installPlayMusicButton(Activity activity)
//   private static void installReconectarButton(Activity activity)
//   private static void installRenovacaoButton(Activity activity)
//   private static void wireHeaderFocusChain(Activity activity)
//   private static void installHeaderFocusGuard(Activity activity)
//   private static void scrubHeaderSharedState(Activity activity)
//   private static void hookCanaisButton(Activity activity)
//   private static void hookFutebolButton(Activity activity)
//   private static void installHeaderClock(Activity activity)
//   private static void hookProfileButton(Activity activity)
//   private static void installSearchAndFilterButtons(Activity activity)
//   private static void installHistoryButton(Activity activity)
//   private static void disableLogoMenu(Activity activity)
//   private static void installKidsButton(Activity activity)
//   private static void installInicioButton(Activity activity)
//   private static void ensureVodPanel(Activity activity)
//   private static void openCanais(Activity activity)
//   private static void showLiveUiLiteBoot(Activity activity)
//   private static void ensureLiveGridBoundQuiet(Activity activity)
//   private static void installHeaderImmersiveLock(Activity activity)
//   private static String installedVersionName(Context context)
//   private static void applyStartupDestination(Activity activity)
//   private static boolean liveGridHasRows(Activity activity)
//   private static View findByName(Activity activity, String s)
/**
 * Static helper shared by every activity, so playback and failover state lives in volatile fields
 * rather than per instance. MAIN posts retries to the UI thread, and IO runs warm-up requests on
 * at most two background threads.
 */
/**
 * Catálogo VOD no próprio painel channelsContent.
 */
/**
 * All state is static and shared across activities. Delayed work is posted to the main-thread
 * Handler, and several tasks check mode before acting: Inicio focus work runs only while mode is
 * 3, and live-browse steps only while mode is 0.
 */
/**
 * Holds static UI state shared by the live, VOD and header screens. Activity members are reached
 * by name through reflection, and each failure is swallowed, so a missing member only skips that
 * one step.
 */
/**
 * Catálogo VOD (filmes/séries) e foco do grid de canais ao vivo.
 * Acesso às Activities é por reflexão; falha = no-op (nunca derruba o app).
 */
// VOD and series catalog refresh logic: checking the server for changes, hydrating
// caches, and repairing or ensuring the movie and series lists.
/**
 * Ciclo Filmes / Séries via VodHubController.
 */
/**
 * Container VOD / Séries: catálogo global em cache, troca de categoria é filtro em memória.
 */
/**
 * Catalog panels: the category column (Pesquisar / Favoritos / Todos / categories) and the
 * poster grid, with explicit D-pad focus wiring between the rows and the header.
 */
// VOD and series catalog screens: category poster display, the search keyboard overlays
// and their focus wiring.
/**
 * Builds and wires a D-pad-navigable on-screen search keyboard for the catalog. All of its state
 * is static and shared across activities.
 */
// Poster grid: building poster cards, paging rows in and out of the grid,
// loading cover images, and handling focus and key input.
/**
 * Drives the VOD catalog UI: categories, poster grid, series episode lists and movie and episode
 * playback. Static state is shared across calls. View fields are touched on the main thread, and
 * the volatile playback fields are also read from the IO pool.
 */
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
    /** JOGOS DO DIA. */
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
    /** True while the header is kept hidden during boot. */
    /** Enquanto o header é montado no boot, a barra fica invisível. */
    private static volatile boolean bootHeaderAssembling;
    private static volatile WeakReference<Activity> bootHost;
    /** Último progresso exibido no veil. */
    private static volatile int bootProgressShown;
    /** Faixa do boot por etapa (% reais); animação segue o boost dos milestones. */
    private static volatile int bootProgressTarget;
    private static int bootStatusDotPhase;
    private static Runnable bootStatusDots;
    private static Runnable bootTick;
    /** Monotonic id — stale category bind continuations bail out. */
    private static int catBindGen;
    private static LinearLayout catColumn;
    private static volatile int catalogGen;
    private static volatile boolean categoryUserSelect;
    /** Geração da navegação clássica; respostas de gerações antigas são descartadas. */
    private static volatile int classicBrowseGen;
    private static volatile long consumeMusicHeaderBackUntilMs;
    private static volatile long consumePlaybackBackUntilMs;
    private static volatile Runnable deferredLoadingCap;
    private static volatile WeakReference<Activity> deferredLoadingRef;
    private static TextView emptyView;
    private static volatile boolean episodeBrowse;
    private static volatile int failoverAttempt;
    /**
     * Counts fill appends for the current grid render.
     */
    private static int fillUntilGuard;
    private static Runnable focusInicioTask;
    /** Quantos itens já foram renderizados na grade (scroll incremental). */
    /**
     * Number of gridSourceItems already turned into cards. The next page starts at this index.
     */
    private static int gridRenderedCount;
    private static List gridSeenFor;
    private static boolean gridSeriesMode;
    private static int gridWindowStart;
    /** Relogio injetado no header, para atualizar o texto conforme a hora muda. */
    private static WeakReference<TextView> headerClockRef;
    /** Runnable atual do ticker do relogio; removido antes de agendar outro. */
    private static Runnable headerClockTick;
    private static volatile Activity headerHost;
    private static volatile int headerRefocusGen;
    /** Incremented on each return home from live fullscreen. */
    /**
     * Bumped once per home-to-fullscreen open, so callbacks posted by an earlier open can tell
     * they are stale.
     */
    private static volatile int homeLiveFsGen;
    // Contador de "geracoes" do menu lateral; cada abertura do menu incrementa isso.
    /**
     * Bumped whenever the immersive state flips; posted reshow runnables capture it and do nothing
     * if it has changed since.
     */
    private static volatile int immersiveHideGen;
    private static volatile boolean keepPlayerHiddenAfterAbort;
    /** Seção Kids (índice 11) ativa sobre o catálogo de Filmes. */
    private static volatile boolean kidsScope;
    private static long lastCatalogCheckAt;
    private static volatile long lastCategoryPickAtMs;
    private static volatile int lastFailStreamId;
    private static volatile long lastForcedPreviewPlayMs;
    /** Momento do último encadeamento de foco do header (0 = refazer). */
    /** Timestamp do último wireHeaderFocusChain (debounce de 120ms). */
    private static long lastHeaderWireAt;
    private static long lastPosterPrefetchMs;
    private static int liveCatsOrigWidth;
    /** Bind do grid de canais ainda pendente. */
    /** Set at boot until the live grid is bound. */
    private static volatile boolean liveGridBoundPending;
    /** Grid de canais aberto via OK no player. */
    private static volatile boolean liveGridFromPlayerOk;
    /**
     * Decides whether key presses refresh the live channel results or the catalog results.
     */
    private static volatile boolean liveSearchActive;
    /** Avanca a cada stop/restore da superficie LIVE — invalida hides agendados. */
    private static volatile int liveSurfaceStopGen;
    private static boolean memoryHooked;
    private static volatile boolean movieCatalogRepairRunning;
    private static volatile String pendingFlatBrowseEntry;
    private static volatile boolean pendingFlatBrowseMovies;
    /** Runnable pendente pra abrir seção do nav menu. */
    private static Runnable pendingNavOpenRunnable;
    private static volatile int playMusicOpenGen;
    /** Reprodução ativa: impede reabrir o grid de canais. */
    private static volatile boolean playbackActive;
    private static volatile boolean playbackFromSeries;
    /** Avanca a cada abort de playback — invalida timers de stop antigos. */
    private static volatile int playbackGen;
    private static volatile Object playbackItem;
    private static volatile long playbackResumeMs;
    private static LinearLayout posterGrid;
    private static volatile int posterLoadGen;
    /** Grade de pôsteres do catálogo. */
    private static ScrollView posterScroll;
    private static boolean posterWindowBusy;
    /** Após troca de conta: retoma o último canal no preview ao recarregar os dados. */
    private static volatile boolean previewAfterAccountSwitch;
    /** Momento em que o menu de perfil abriu; cliques nos 500ms seguintes sao ignorados. */
    private static volatile long profileMenuOpenedAtMs;
    private static Drawable sEndFocusedBg;
    private static Drawable sEndIdleBg;
    private static Activity sHeaderChainAct;
    /** Cache da cadeia de foco do header — evita varrer a hierarquia a cada navegação. */
    private static View[] sHeaderChainCache;
    /** Geração do chain do header; incrementada a cada wireHeaderFocusChain. */
    private static int sHeaderChainGen;
    private static Drawable sHeaderFocusedBg;
    private static Drawable sHeaderIdleBg;
    /** Último botão do header que recebeu foco. */
    private static View sLastHeaderFocusBtn;
    /** Seção em modo imersivo. */
    /** true fora da home / menus — barra global oculta. */
    private static volatile boolean sectionImmersive;
    private static volatile boolean seriesCatalogEnsureRunning;
    private static volatile boolean seriesListReady;
    private static volatile boolean seriesStaleRefreshDone;
    private static volatile boolean skipFailoverReset;
    private static volatile boolean startupBrowseLastChannel;
    /** Boot leve: onBootDataReloaded adia o bind pesado do grid de canais. */
    /** Set when the app boots in lite mode. */
    private static volatile boolean startupLiteBoot;
    private static volatile boolean startupLiveResumeArmed;
    private static volatile boolean stayOnHeaderNav;
    private static volatile long stayOnHeaderUntilMs;
    private static volatile boolean streamCatalogComplete;
    private static int streamFocusPinGen;
    private static volatile boolean streamFullLoadRunning;
    private static int streamLoadGen;
    /** Until this uptime, an unconsumed back press does not show the exit dialog. */
    private static volatile long suppressExitConfirmUntilMs;
    /** Timestamp (uptime) até o qual reabrir o grid de canais fica suprimido. */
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
    /**
     * Bound to the main looper, so all posted passes run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads, so at most two IO tasks run at once and the rest queue.
     */
    /**
     * Two background threads shared by catalog loads. Results go back to the UI through MAIN.
     */
    /**
     * Two threads, one for each parallel preload (movies and series).
     */
    /**
     * Two worker threads are used, so disk refreshes and freshness checks can overlap. Only the
     * server checks are serialised by CATALOG_CHECK_LOCK.
     */
    /**
     * All background catalog work shares these two threads.
     */
    /**
     * Two background threads serve catalog loads, previews and cover prefetches. UI results are
     * always posted back to MAIN.
     */
    /**
     * Two IO threads, so at most two category loads or curated builds run at once.
     */
    /**
     * Two shared background threads serve all catalog loads of this class.
     */
    /**
     * Two worker threads serve the network and stream checks, so an episode fetch and an extension
     * check can run at the same time.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * A single thread, so stream tasks run one at a time in submission order.
     */
    /**
     * A single background thread, so full catalog reads run one at a time and in the order they
     * were submitted.
     */
    private static final ExecutorService STREAM_IO = Executors.newSingleThreadExecutor();
    // ── cache extensão episódio (id → ext) ──
    /**
     * These maps are keyed by stream id and hold the container extension used when building play
     * URLs.
     */
    /**
     * Extension chosen for the next play of each stream id. Episodes and movies are kept apart,
     * and playbackFromSeries picks which map applies.
     */
    // Extensão de contêiner por id de episódio.
    private static final ConcurrentHashMap<Integer, String> episodeExt = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, String> movieExt = new ConcurrentHashMap<>();
    // Cache de capas/logos.
    private static final ConcurrentHashMap<String, Bitmap> posterCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> posterFails = new ConcurrentHashMap<>();
    private static volatile String lastCategoryPickId = "";
    private static final Object FOCUS_LOCK = new Object();
    /** Blocks LiveTV autoplay while set. */
    /**
     * Starts true and is cleared only when a home stream is opened explicitly.
     */
    private static volatile boolean suppressLiveAutoplay = true;
    /** Índice do header onde o auto-open foi agendado. */
    private static volatile int pendingNavOpenIdx = -1;
    /** Índice do nav-tab que deve manter o foco; -1 quando nenhum. */
    private static volatile int stayNavIdx = -1;
    /** Aba do menu de origem da seção atual; destino do retorno ao menu. */
    /**
     * Tab index Back returns to from side covers. Only 0..5, plus 11 in mode 1, are honored.
     */
    private static volatile int navOriginIdx = NAV_INICIO;
    /**
     * NAV_INICIO (5) is first and NAV_KIDS (11) is sixth in this order.
     */
    /** Ordem dos itens do menu na cadeia do header. */
    private static final int[] NAV_MENU_ORDER = {5, 1, 2, 3, 4, 11, 8};
    // IDs normalizados das categorias escolhidas como infantis.
    private static final Set<String> KIDS_CAT_IDS =
            Collections.synchronizedSet(new HashSet<String>());
    // Seção ativa: 1 = filmes, 2 = séries.
    // 0 = live, 1 = movies, 2 = series
    /**
     * In the shown code, 1 and 2 are treated as the VOD list modes, 3 skips header restoration in
     * keepHeaderForBrowse, 4 focuses the Jogos tab and 5 the Play Music tab.
     */
    /**
     * This is volatile because it is read both from the main thread and from posted and IO tasks.
     * By the checks below, 0 gates the live grid, 1 the movie hub, 2 the series hub and 3 the home
     * content.
     */
    /**
     * 0 is the initial value, 1 is Filmes, 2 is Séries. Background callbacks compare against it to
     * drop results for a section no longer shown.
     */
    /**
     * 1 means movies and 2 means series, as the checks below show.
     */
    /** 1 = Filmes, 2 = Séries. */
    /**
     * 0 and 2 are the only values distinguished here; any other value is treated as the movie
     * catalog.
     */
    /**
     * 1 means movies and 2 means series. Posted runs check it before building.
     */
    // mode: 1=filmes, 2=series, 4=futebol, 5=play music; demais caem no início
    private static volatile int mode = MODE_LIVE;
    private static volatile String playbackTitle = "";
    private static volatile String playbackProgressKey = "";
    private static volatile int playbackNextEpisodeId = -1;
    private static volatile int playbackDetailId = -1;
    /**
     * Sources for getSimilarItems. They start empty, so no similar items are returned until these
     * lists are set.
     */
    /**
     * These lists are swapped by reassignment, while the per-category maps below are guarded by
     * CATALOG_LOCK.
     */
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    /** Categorias de Filmes e de Séries. */
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();
    /**
     * Guards vodByCat and seriesByCat, which are plain HashMaps. Every read and clear of them
     * happens inside this lock.
     */
    /**
     * Guards vodByCat.
     */
    /** Cache por categoria. */
    /**
     * Guards the per-category maps below.
     */
    /**
     * Cached catalogue slices; the per-category maps are read under {@link #CATALOG_LOCK}.
     */
    private static final Object CATALOG_LOCK = new Object();
    private static final Map seriesByCat = new HashMap<>();
    /** categoryId → itens já em memória. */
    private static final Map vodByCat = new HashMap<>();
    /** Evita dupla busca HTTP da mesma categoria em paralelo. */
    private static final ConcurrentHashMap loadingCats = new ConcurrentHashMap<>();
    /** Categorias que já receberam itens ("s:"/"v:" + id). */
    private static final ConcurrentHashMap<String, Boolean> catServerOk =
            new ConcurrentHashMap<>();
    private static volatile String bgCatSyncLabel = "";
    /** Lista única da grade "Todos". */
    /** Itens atualmente na grade. */
    private static List gridSourceItems = Collections.emptyList();
    /** Tracking incremental (evita recontar a grade toda a cada anexo). */
    private static final HashSet gridSeenIds = new HashSet<>();
    private static final HashSet adultVodCatIds = new HashSet<>();
    private static final HashSet adultSeriesCatIds = new HashSet<>();
    /**
     * An empty string means no category is selected.
     */
    private static String selectedCatId = "";
    private static volatile String vodSearchQuery = "";
    private static volatile String seriesSearchQuery = "";
    private static volatile String liveSearchQuery = "";
    private static String streamShownKey = "";
    private static final ConcurrentHashMap streamPlatformCache = new ConcurrentHashMap<>();
    private static List streamIptvSource = Collections.emptyList();
    private static final String[] STREAM_SPLIT = {"streaming:netflix", "streaming:globoplay", "streaming:prime",
            "streaming:hbo"};
    /**
     * The order is the failover order. An extension equal to the current one is skipped, never
     * retried.
     */
    private static final String[] PLAY_EXT_FAILOVER = {"mp4", "mkv", "avi", "ts", "m3u8", "mp3", "mpg"};
    private static volatile String lastFailExt = "";
    private static int sHeaderChainCachedGen = -1;
    private static float sHeaderCachedRadius = -1.0F;
    /** Versão com que os fundos cacheados das abas foram criados. */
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
    // Padrões aplicados ao nome normalizado da categoria: KIDS_BLOCK exclui conteúdo
    // adulto, KIDS_EXPLICIT marca categorias infantis e KIDS_CARTOON, desenhos.
    private static final Pattern KIDS_BLOCK =
            Pattern.compile("\\b(adult[a-z]*|xxx|erotic[a-z]*|hentai)\\b|\\+ ?18|18 ?\\+");
    private static final Object CATALOG_CHECK_LOCK = new Object();
    private static final String[] SEARCH_ROW1 = {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"};
    private static final String[] SEARCH_ROW2 = {"A", "S", "D", "F", "G", "H", "J", "K", "L"};
    private static final String[] SEARCH_ROW3 = {"Z", "X", "C", "V", "B", "N", "M"};
    private static final String[] SEARCH_ROW4 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    private static final ConcurrentHashMap<String, Integer> ID_BY_NAME = new ConcurrentHashMap<>();

    private static final String TAG = "XPlayVod";

    private static final int MODE_NONE = 0;

    /** Versão do chrome das abas — ver {@link #applyHeaderChrome}. */
    private static final int HDR_CHROME_VER = 15;
    private static final String TAG_FAV_TEAM = "xplay_fav_team_entry";

    private static final int MODE_IDLE = 0;
    /** Tab superior INICIO. */
    private static final int MODE_INICIO = 3;

    private static final String FAV_CAT_ID = "__favoritos__";
    private static final String CAT_ID_TODOS = "__todos__";

    private static final int CAT_ROW_CHUNK = 24;
    private static final String TAG_SEARCH_OVERLAY = "xplay_vod_kb_overlay";
    private static final String TAG_BTN = "xplay_vod_search_key";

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

    /**
     * Returns "" for a null or empty id, an empty list, or no match. Ids are compared after
     * normCatId. The first matching entry wins, even if it has no usable name.
     */
    private static String categoryNameFor(boolean series, String catId) {
        if (catId == null || catId.isEmpty()) return "";
        List cats = series ? seriesCats : vodCats;
        if (cats == null || cats.isEmpty()) return "";
        String want = normCatId(catId);
        for (int i = 0; i < cats.size(); i++) {
            Object o = cats.get(i);
            if (o == null) continue;
            if (!want.equals(normCatId(categoryIdOf(o)))) continue;
            try {
                // The category name is read by reflection. A missing method, a null value, a blank
                // value or the literal "null" all fall back to titleOf.
                Object n = o.getClass().getMethod("getCategoryName").invoke(o);
                if (n != null) {
                    String s = String.valueOf(n).trim();
                    if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
                }
            } catch (Throwable ignored) {
            }
            return titleOf(o);
        }
        return "";
    }

    /**
     * Null gives an empty list and an empty input is returned as is. Otherwise a new list is built
     * that drops nulls and adult items.
     */
    private static List withoutAdultCatalog(List in, boolean movies) {
        if (in == null || in.isEmpty()) return in == null ? Collections.emptyList() : in;
        ArrayList outList = new ArrayList();
        for (int i = 0; i < in.size(); i++) {
            Object it = in.get(i);
            if (it != null && !isAdultCatalogItem(it, movies)) outList.add(it);
        }
        return outList;
    }

    public static FrameLayout vodRootPublic() {
        return vodRoot;
    }

    public static void ensureVodPanelPublic(Activity host) {
        ensureVodPanel(host);
    }

    /**
     * Reads getName by reflection. Any failure, blank value or literal "null" gives "Sem título".
     */
    public static String titleOf(Object item) {
        if (item == null) return "";
        try {
            Object n = item.getClass().getMethod("getName").invoke(item);
            if (n != null) {
                String s = String.valueOf(n).trim();
                if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
            }
        } catch (Throwable ignored) {
        }
        return "Sem título";
    }

    /**
     * A failure in warm is ignored. The poster is still requested at 300x450.
     */
    public static void loadPosterInto(Activity host, ImageView iv, String url) {
        if (iv == null) return;
        try {
            VodCoverLoader.warm(host);
        } catch (Throwable ignored) {
        }
        VodCoverLoader.loadInto(iv, url, 300, 450);
    }

    /** Destaque / lateral do hub — URL TMDB promovida para alta resolução. */
    public static void loadHubFeaturedInto(ImageView iv, String url) {
        loadHubImage(iv, url, null, true);
    }

    public static void loadHubFeaturedInto(ImageView iv, String featuredUrl, String posterFallback) {
        loadHubImage(iv, featuredUrl, posterFallback, true);
    }

    public static void loadHubSideInto(ImageView iv, String url) {
        loadHubImage(iv, url, null, false);
    }

    /**
     * If both URLs normalise to null, the view is cleared. A cached fallback bitmap is shown
     * before a cached primary one. The high-resolution load then always starts from the primary
     * URL, or from the fallback if there is no primary.
     */
    private static void loadHubImage(ImageView iv, String primary, String fallback, boolean featured) {
        if (iv == null) return;
        String fb = normalizePosterUrl(fallback);
        String pr = normalizePosterUrl(primary);
        String raw = pr != null ? pr : fb;
        if (raw == null) {
            VodCoverLoader.clear(iv);
            return;
        }
        Bitmap mem = cachedPoster(fb);
        if (mem == null) mem = cachedPoster(raw);
        if (mem != null) {
            try {
                iv.setImageBitmap(mem);
            } catch (Throwable ignored) {
            }
        }
        String hi = featured ? upgradeFeaturedUrl(raw) : raw;
        if (hi == null) hi = raw;
        VodCoverLoader.loadHeroInto(iv, hi, featured);
    }

    public static android.graphics.Bitmap peekPosterBitmap(String url) {
        return cachedPoster(normalizePosterUrl(url));
    }

    /**
     * Recycled bitmaps are never stored. The key prefers the catalog form, so TMDB sizes are
     * folded to w185 and grid lookups by catalog URL hit the same entry.
     */
    public static void putPosterBitmap(String url, android.graphics.Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) return;
        String raw = catalogPosterUrl(url);
        if (raw == null) raw = normalizePosterUrl(url);
        if (raw == null) return;
        putPosterCache(raw, bmp);
    }

    /**
     * A recycled cached bitmap counts as missing.
     */
    private static android.graphics.Bitmap cachedPoster(String url) {
        if (url == null) return null;
        try {
            android.graphics.Bitmap b = posterCache.get(url);
            if (b != null && !b.isRecycled()) return b;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Artwork grande para destaque/lateral — preserva alta resolução em TV box.
     */
    public static String upgradeFeaturedUrl(String url) {
        if (url == null) return null;
        // In user performance mode the URL is returned unchanged.
        if (UiPerfMode.isUserPerfMode()) return url;
        /* Caixas com pouca memória usam w500; Fire Stick e aparelhos limitados usam w780. */
        String big = "/w1280/";
        String tmdbType = "/t/p/w1280/";
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) {
                big = "/w500/";
                tmdbType = "/t/p/w500/";
            } else if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained()) {
                big = "/w780/";
                tmdbType = "/t/p/w780/";
            }
        } catch (Throwable ignored) {
        }
        // Every known width is rewritten to the chosen tier, so larger sizes are also brought
        // down. Example: ".../t/p/w185/a.jpg" on a Fire Stick becomes ".../t/p/w780/a.jpg".
        // Thumbnail path parts and suffixes are then removed.
        String u = url;
        try {
            u = u.replace("/w92/", big);
            u = u.replace("/w154/", big);
            u = u.replace("/w185/", big);
            u = u.replace("/w300/", big);
            u = u.replace("/w342/", big);
            u = u.replace("/w500/", big);
            u = u.replace("/w780/", big);
            u = u.replace("/w1280/", big);
            u = u.replace("/t/p/w92/", tmdbType);
            u = u.replace("/t/p/w154/", tmdbType);
            u = u.replace("/t/p/w185/", tmdbType);
            u = u.replace("/t/p/w300/", tmdbType);
            u = u.replace("/t/p/w342/", tmdbType);
            u = u.replace("/t/p/w500/", tmdbType);
            u = u.replace("/t/p/w780/", tmdbType);
            u = u.replace("/t/p/w1280/", tmdbType);
            u = u.replace("/thumb/", "/");
            u = u.replace("_small.", ".");
            u = u.replace("_thumb.", ".");
            u = u.replace("-small.", ".");
            u = u.replace("-thumb.", ".");
        } catch (Throwable ignored) {
        }
        return u;
    }

    /** Reduz pôsteres TMDB para w185 nas grades do catálogo. */
    public static String catalogPosterUrl(String url) {
        String u = normalizePosterUrl(url);
        if (u == null) return null;
        try {
            // Only image.tmdb.org URLs are resized, "/original/" included. Other hosts keep their
            // normalised URL.
            if (u.contains("image.tmdb.org")) {
                return u.replace("/original/", "/w185/")
                        .replace("/w1280/", "/w185/")
                        .replace("/w780/", "/w185/")
                        .replace("/w500/", "/w185/")
                        .replace("/w342/", "/w185/")
                        .replace("/w92/", "/w185/")
                        .replace("/w154/", "/w185/");
            }
        } catch (Throwable ignored) {
        }
        return u;
    }

    /**
     * Each lookup has its own try block, so a failure in one does not skip the rest.
     */
    public static void setClassicCatalogVisible(boolean visible) {
        try {
            View classic = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_classic") : null;
            if (classic != null) {
                classic.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) {
        }
        try {
            View rail = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_cat_left") : null;
            if (rail != null) {
                rail.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) {
        }
        if (!visible) {
            try {
                com.zendavex.br.inject.VodPosterRecycler.hide();
            } catch (Throwable ignored) {
            }
        }
        if (titleView != null) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null && !visible) {
            emptyView.setVisibility(View.GONE);
        }
        // Showing the catalog reveals the scroll only when the grid already has posters, so an
        // empty grid stays hidden. Hiding always hides it.
        if (posterScroll != null) {
            if (!visible) {
                posterScroll.setVisibility(View.GONE);
            } else if (posterGrid != null && posterGrid.getChildCount() > 0) {
                posterScroll.setVisibility(View.VISIBLE);
            }
        }
        try {
            fitVodContentBelowHeader(headerHost);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Zera a margem superior das camadas classic e hub do VOD.
     */
    public static void fitVodContentBelowHeader(Activity host) {
        if (vodRoot == null) return;
        try {
            resetVodChildTop(vodRoot.findViewWithTag("xplay_vod_classic"));
        } catch (Throwable ignored) {
        }
        try {
            resetVodChildTop(vodRoot.findViewWithTag("xplay_vod_hub"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only margin layout params are touched. setLayoutParams is called only when the top margin
     * actually changes, to avoid a needless relayout.
     */
    private static void resetVodChildTop(View child) {
        if (child == null) return;
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        if (mlp.topMargin != 0) {
            mlp.topMargin = 0;
            child.setLayoutParams(mlp);
        }
    }

    /**
     * Any exception counts as not visible.
     */
    public static boolean isClassicCatalogVisible() {
        try {
            View classic = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_classic") : null;
            return classic != null && classic.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null unless the hub is showing.
     */
    public static View hubFocusTarget() {
        try {
            if (VodHubController.isShowing()) {
                return VodHubController.firstFocusable();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Abre a grade clássica de pôsteres; o menu de gêneros só é montado para entradas de gênero.
     */
    public static void enterClassicBrowse(Activity host, boolean movies, String flatCategoryHint) {
        if (host == null) return;
        // Each call takes a new generation number. Every runnable posted below compares it with
        // classicBrowseGen and does nothing if a later call has started, so an earlier browse
        // cannot override the current one.
        final int browseGen = ++classicBrowseGen;
        kidsScope = false;
        hideKidsHome();
        try {
            HomeController.hide(host);
        } catch (Throwable ignored) {
        }
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {
        }
        mode = movies ? 1 : 2;
        sectionImmersive = true;
        ensureVodCatalogVisible(host);
        setClassicCatalogVisible(true);
        enterImmersiveBrowse(host);
        // Immersive mode is applied once right away and again on the next main-loop turn, once the
        // catalog and hub changes posted above have run.
        MAIN.post(new Runnable() { @Override public void run() {
            if (browseGen != classicBrowseGen) return;
            enterImmersiveBrowse(host);
        }});
        /* Re-aplica o modo imersivo com atraso enquanto a grade clássica seguir visível. */
        final Runnable reapplyKill = new Runnable() { @Override public void run() {
            if (browseGen != classicBrowseGen) return;
            if (!isClassicCatalogVisible()) return;
            enterImmersiveBrowse(host);
        }};
        // The same runnable is posted twice, at 200 ms and 600 ms. Each run only takes effect
        // while the classic grid is still visible and this browse is still the newest.
        MAIN.postDelayed(reapplyKill, 200L);
        MAIN.postDelayed(reapplyKill, 600L);
        if (!movies) {
            try {
                scheduleSeriesCatalogEnsure(host);
            } catch (Throwable ignored) {
            }
        }
        final String streamKey = flatCategoryHint == null ? "todos"
                : flatCategoryHint.trim().toLowerCase(java.util.Locale.ROOT);
        // Only the genre keys show the category rail. Every other key opens a whole stream
        // directly.
        final boolean needsCategories = "genero".equals(streamKey) || "genre".equals(streamKey) || "genres".equals(streamKey);
        // Flat entries (todos/cinema/netflix/…) keep the category rail hidden so the full stream opens.
        final List cats = movies ? vodCats : seriesCats;
        setCategoryRailVisible(needsCategories);
        // With no categories loaded yet, the entry is stored in pendingFlatBrowseEntry/Movies and
        // the method returns before binding. The stored entry is picked up after
        // loadCatalogCategories.
        if (cats == null || cats.isEmpty()) {
            pendingFlatBrowseEntry = streamKey;
            pendingFlatBrowseMovies = movies;
            if (emptyView != null) {
                emptyView.setText("Carregando…");
                emptyView.setVisibility(View.VISIBLE);
            }
            loadCatalogCategories(host, catalogGen, movies);
            return;
        }
        if (needsCategories) bindCategories(host, cats, movies);
        // Search returns early, so it never reaches applyFlatBrowseEntry.
        if ("search".equals(streamKey)) {
            MAIN.post(new Runnable() { @Override public void run() {
                try {
                    openSearch(host);
                } catch (Throwable ignored) {
                }
            }});
            return;
        }
        if (!needsCategories) {
            final String flatKey = streamKey;
            MAIN.post(new Runnable() { @Override public void run() {
                if (browseGen != classicBrowseGen) return;
                applyFlatBrowseEntry(host, movies, flatKey);
            }});
        }
    }

    /** -1 = nenhuma plataforma de streaming reconhecida. */
    private static int streamPlatformSlot(String streamKey) {
        // Returns -1 when no platform keyword is found. Any slot of 0 or more sends
        // applyFlatBrowseEntry to openStreamPlatform instead of category posters.
        if (streamKey == null) return -1;
        if (streamKey.contains("netflix")) return 0;
        if (streamKey.contains("google") || streamKey.contains("googleplay")
                || streamKey.contains("play movies") || streamKey.contains("play filmes")) return 1;
        if (streamKey.contains("hbo") || streamKey.contains("hbomax")) return 2;
        if (streamKey.contains("prime") || streamKey.contains("amazon")) return 3;
        if (streamKey.contains("globoplay") || streamKey.contains("globo")) return 4;
        if (streamKey.contains("disney")) return 5;
        if (streamKey.contains("bunny") || streamKey.contains("bunnie")) return 6;
        return -1;
    }

    /**
     * Always returns a new list without nulls or adult items. For slot > 0 and more than one item,
     * the list starts at (slot * 30) % n. Example: slot 2 with 50 items gives offset 60 % 50 = 10,
     * so item 10 comes first.
     */
    private static List streamWindow(List all, int slot, boolean movies) {
        ArrayList candidates = new ArrayList();
        if (all == null || all.isEmpty()) return candidates;
        for (int i = 0; i < all.size(); i++) {
            Object it = all.get(i);
            if (it != null && !isAdultCatalogItem(it, movies)) candidates.add(it);
        }
        int n = candidates.size();
        if (n <= 1 || slot <= 0) return candidates;
        int step = slot * 30;
        int offset = step % n;
        if (offset == 0) return candidates;
        ArrayList rotated = new ArrayList(n);
        for (int i = 0; i < n; i++) rotated.add(candidates.get((i + offset) % n));
        return rotated;
    }

    /**
     * src must not be empty, because the modulo by n would throw. The long multiply keeps slot *
     * 991 from overflowing int. Example: slot 3 with 100 items gives 2973 % 100 = 73. An offset of
     * 0 returns src itself, not a copy.
     */
    private static List rotateCatalog(List src, int slot) {
        int n = src.size();
        int offset = (int) ((long) Math.max(0, slot) * 991L % n);
        if (offset == 0) return src;
        ArrayList rotated = new ArrayList(n);
        for (int i = 0; i < n; i++) rotated.add(src.get((i + offset) % n));
        return rotated;
    }

    private static void setCategoryRailVisible(boolean visible) {
        try {
            View rail = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_cat_left") : null;
            if (rail != null) rail.setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Atalhos planos (Todos, No cinema, Lançamentos, em alta, streaming, Nacional): carrega
     * todos os pôsteres da categoria automaticamente, sem exigir a escolha por gênero.
     */
    private static void applyFlatBrowseEntry(Activity host, boolean movies, String streamKey) {
        if (host == null) return;
        // This runs from a posted runnable. If the section changed, the home screen is visible or
        // the hub is showing by then, the entry is dropped. An exception in these checks is
        // ignored and the entry goes ahead.
        try {
            if (movies && mode != 1) return;
            if (!movies && mode != 2) return;
            if (mode == 3 || HomeController.isVisible()) return;
            if (VodHubController.isShowing()) return;
        } catch (Throwable ignored) {
        }
        setCategoryRailVisible(false);
        String key = streamKey == null ? "todos" : streamKey;
        String catId;
        String catName;
        // The key tests run in this order and the first match wins. "top"/"alta" is tested last,
        // so a key holding both a platform name and "alta" counts as the platform.
        if (key.contains("lanc") || key.contains("no ar") || key.equals("noar")) {
            String[] hit = findCatMatching(movies, new String[]{"lançamento", "lancamento", "novos", "estreia", "recentes", "no ar"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                // If no real category name matches, a placeholder id such as "__lancamentos__",
                // "__todos__" or "__em_alta__" is used, together with a display name.
                catId = "__lancamentos__";
                catName = "Lançamentos";
            }
        } else if (key.contains("cinema")) {
            String[] hit = findCatMatching(movies, new String[]{"cinema", "cartaz", "telona", "theatrical"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "No Cinema";
            }
        } else if (key.contains("netflix")) {
            String[] hit = findCatMatching(movies, new String[]{"netflix"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Netflix";
            }
        } else if (key.contains("google") || key.contains("googleplay")
                || key.contains("play movies") || key.contains("play filmes")) {
            String[] hit = findCatMatching(movies, new String[]{"google play", "play movies", "googleplay", "play filmes", "google"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Google Play";
            }
        } else if (key.contains("hbo") || key.contains("hbomax")) {
            String[] hit = findCatMatching(movies, new String[]{"hbo max", "hbomax", "hbo"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "HBO Max";
            }
        } else if (key.contains("prime") || key.contains("amazon")) {
            String[] hit = findCatMatching(movies, new String[]{"prime video", "prime", "amazon"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Prime Video";
            }
        } else if (key.contains("globoplay") || key.contains("globo")) {
            String[] hit = findCatMatching(movies, new String[]{"globoplay", "globo play", "globo"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Globoplay";
            }
        } else if (key.contains("bunny") || key.contains("bunnie")) {
            String[] hit = findCatMatching(movies, new String[]{"bunny", "bunnies", "bunnie"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Bunny";
            }
        } else if (key.contains("disney")) {
            String[] hit = findCatMatching(movies, new String[]{"disney+", "disney plus", "disney"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Disney+";
            }
        } else if (key.contains("nacional")) {
            String[] hit = findCatMatching(movies, new String[]{"nacional", "brasil"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Todos";
            }
        } else if (key.contains("top") || key.contains("alta")) {
            String[] hit = findCatMatching(movies, new String[]{"em alta", "top", "mais assist", "popular", "trending", "destaque", "mais visto"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__em_alta__";
                catName = "Em Alta";
            }
        } else {
            catId = "__todos__";
            catName = "Todos";
        }
        selectedCatId = catId;
        episodeBrowse = false;
        // Streaming keys hand off to openStreamPlatform and return. For them the catId chosen
        // above only ends up in selectedCatId.
        int slot = streamPlatformSlot(key);
        if (slot >= 0) {
            openStreamPlatform(host, streamCacheKey(key), streamHints(key), catName);
            return;
        }
        try {
            showCategoryPosters(host, catId, catName);
        } catch (Throwable ex) {
            Log.w("XPlayVod", "applyFlatBrowseEntry", ex);
        }
    }

    /**
     * Tests "globo" before "prime", "hbo" and the rest, so the matching order differs from
     * streamPlatformSlot. Null maps to "streaming:outros". An unknown key is kept as "streaming:"
     * plus the key.
     */
    private static String streamCacheKey(String streamKey) {
        if (streamKey == null) return "streaming:outros";
        if (streamKey.contains("netflix")) return "streaming:netflix";
        if (streamKey.contains("globoplay") || streamKey.contains("globo")) return "streaming:globoplay";
        if (streamKey.contains("prime") || streamKey.contains("amazon")) return "streaming:prime";
        if (streamKey.contains("hbo")) return "streaming:hbo";
        if (streamKey.contains("disney")) return "streaming:disney";
        if (streamKey.contains("bunny") || streamKey.contains("bunnie")) return "streaming:bunny";
        if (streamKey.contains("google") || streamKey.contains("play movies") || streamKey.contains("play filmes")) return "streaming:googleplay";
        return "streaming:" + streamKey;
    }

    /**
     * Null gives no hints. An unrecognised key becomes its own single hint.
     */
    private static String[] streamHints(String streamKey) {
        if (streamKey == null) return new String[0];
        if (streamKey.contains("netflix")) return new String[]{"netflix"};
        if (streamKey.contains("globoplay") || streamKey.contains("globo")) return new String[]{"globoplay", "globo play"};
        if (streamKey.contains("prime") || streamKey.contains("amazon")) return new String[]{"prime video", "amazon prime", "prime"};
        if (streamKey.contains("hbo")) return new String[]{"hbo max", "hbomax", "hbo"};
        if (streamKey.contains("disney")) return new String[]{"disney+", "disney plus", "disney"};
        if (streamKey.contains("bunny") || streamKey.contains("bunnie")) return new String[]{"bunny", "bunnie"};
        if (streamKey.contains("google") || streamKey.contains("play movies") || streamKey.contains("play filmes")) {
            return new String[]{"google play", "play movies", "googleplay", "play filmes"};
        }
        return new String[]{streamKey};
    }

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

    /**
     * The scroll is reset both before and after requestFocus, because focusing a card inside a
     * ScrollView can scroll it to that card. The grid always ends up at the top with the first
     * card focused. An empty grid only resets the scroll.
     */
    private static void focusFlatGridStart() {
        try {
            if (posterScroll != null) posterScroll.scrollTo(0, 0);
            ArrayList<View> cards = new ArrayList<>();
            collectPosterCards(posterGrid, cards);
            View first = cards.isEmpty() ? null : cards.get(0);
            if (first != null) first.requestFocus();
            if (posterScroll != null) posterScroll.scrollTo(0, 0);
        } catch (Throwable ignored) { }
    }

    /** Encontra o primeiro categoryId cujo nome contenha (case-insensitive) algum dos [keywords]
     *  na lista de Movies (useVod=true) ou Series (useVod=false). Devolve {id, name} ou null.
     *  Lê os campos pelos getters via reflexão. */
    private static String[] findCatMatching(boolean useVod, String[] keywords) {
        // The keywords form the outer loop, so an earlier keyword wins over list order. For
        // {"kids","infantil"}, a "Kids" category matches before any "Infantil" one, wherever each
        // sits in the list.
        List src = useVod ? vodCats : seriesCats;
        if (src == null || keywords == null) return null;
        for (String kw : keywords) {
            if (kw == null) continue;
            String kwL = kw.toLowerCase(Locale.ROOT);
            for (int i = 0; i < src.size(); i++) {
                try {
                    Object o = src.get(i);
                    // String.valueOf turns a null name into "null", so nm is never null here. An
                    // item whose public getter is missing or throws is skipped, not fatal.
                    String nm = String.valueOf(o.getClass().getMethod("getCategoryName").invoke(o));
                    if (nm != null && nm.toLowerCase(Locale.ROOT).contains(kwL)) {
                        String cid = String.valueOf(o.getClass().getMethod("getCategoryId").invoke(o));
                        return new String[] { cid, nm };
                    }
                } catch (Throwable ignored) { }
            }
        }
        return null;
    }

    /**
     * Abre a tela de detalhe (Filme ou Série) para o item escolhido na grade.
     * isSeries=true -> VodDetailController.showSeries; false -> showMovie.
     */
    public static void openCatalogItem(Activity act, Object it, boolean isSeries) {
        // Null activity or item is a no-op. Detail failures are only logged.
        if (act == null || it == null) return;
        try {
            if (isSeries) VodDetailController.showSeries(act, it);
            else          VodDetailController.showMovie(act, it);
        } catch (Throwable t) {
            Log.w("XPlayVod", "openCatalogItem", t);
        }
    }

    /** Atalhos públicos para as seções do menu. */
    public static void openCanaisPublic(Activity a) { openCanais(a); }
    /**
     * Início goes through openCanais as well, the same path as openCanaisPublic.
     */
    public static void openInicioPublic(Activity a) { openCanais(a); }
    public static void openJogosPublic(Activity a) { openJogos(a); }
    public static void openPlayMusicPublic(Activity a) { openPlayMusic(a); }
    public static void openReconnectPublic(Activity a) { runReconnect(a); }

    public static void returnToMainWithOriginFocusPublic(Activity a) {
        returnToMainWithNavFocus(a, navOriginIdx);
    }

    public static void returnToMainWithNavFocusPublic(Activity a, int navIdx) {
        returnToMainWithNavFocus(a, navIdx);
    }

    /**
     * Grava a aba de origem. Índices fora do menu, e o índice 0, caem na aba 5.
     * Fora da aba Kids (11), o HOME Kids é escondido.
     */
    private static void setNavOrigin(int navIdx) {
        // For example, 7 (not a menu tab) becomes 5, 0 also becomes 5, and 11 stays 11 and turns
        // kidsScope on.
        if (!isNavMenuIdx(navIdx)) navIdx = 5;
        navOriginIdx = navIdx != 0 ? navIdx : 5;
        kidsScope = navOriginIdx == 11;
        if (!kidsScope) {
            hideKidsHome();
        }
    }

    private static void hideKidsHome() {
        try {
            KidsHomeController.hide();
        } catch (Throwable ignored) {
            // Kids é auxiliar; qualquer falha não derruba o fluxo do menu atual.
        }
    }

    /** Foca a aba Kids do menu sem sair da seção atual. */
    public static void focusKidsTab(Activity a) {
        focusNavTabStayInSection(a, 11);
    }

    /**
     * Menu tabs are 0–5, 8 and 11. The top icons (6, 7, 9, 10) are a separate set and are never
     * stored as origin.
     */
    private static boolean isNavMenuIdx(int navIdx) {
        return (navIdx >= 0 && navIdx <= 5)
                || navIdx == 8
                || navIdx == 11;
    }

    private static boolean isTopIconIdx(int navIdx) {
        return navIdx == 6
                || navIdx == 7
                || navIdx == 9
                || navIdx == 10;
    }

    private static boolean kidsActive() {
        // Kids only counts in mode 1 with kidsScope set and no streaming hub on top. If the hub
        // check throws, Kids is treated as active.
        if (!kidsScope || mode != 1) return false;
        try {
            return !StreamingHubController.isShowing() && !StreamingHubController.isBrowseActive();
        } catch (Throwable ignored) { return true; }
    }

    private static int vodNavIdx() {
        if (mode == 2) return 4;
        return kidsActive() ? 11 : 3;
    }

    private static String vodHeaderTag() {
        if (mode == 2) return "xplay_btn_series";
        return kidsActive() ? "xplay_btn_kids" : "xplay_btn_filmes";
    }

    private static String vodTitle() {
        if (mode == 2) return "Séries";
        return kidsActive() ? "Kids" : "Filmes";
    }

    public static void focusNavTabStayInSection(Activity a, int navIdx) {
        if (a == null || a.isFinishing()) return;
        // Fallback order is the requested index, then the stored origin, then 5. Index 0 is never
        // kept as origin.
        if (!isNavMenuIdx(navIdx)) navIdx = navOriginIdx;
        if (!isNavMenuIdx(navIdx)) navIdx = 5;
        if (navIdx == 0) navIdx = 5;
        navOriginIdx = navIdx;
        markStayOnHeaderNav(navIdx);
        try { forceShowHeaderBar(a); } catch (Throwable ignored) { }
        try { highlightTabs(a); } catch (Throwable ignored) { }
        try { wireHeaderFocusChain(a); } catch (Throwable ignored) { }
        final Activity act = a;
        final int focusNavIdx = navIdx;
        refocusNavTab(act, focusNavIdx);
        // Focus is applied three times: now, after already-queued main-thread work, and again at
        // 180 ms. Each later run is skipped if the activity is finishing.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                markStayOnHeaderNav(focusNavIdx);
                refocusNavTab(act, focusNavIdx);
            }
        });
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                markStayOnHeaderNav(focusNavIdx);
                refocusNavTab(act, focusNavIdx);
            }
        }, 180L);
    }

    private static void returnToMainWithNavFocus(Activity a, int navIdx) {
        if (a == null || a.isFinishing()) return;
        // Same index fallback as focusNavTabStayInSection. The stay-on-header mark is repeated
        // after openInicio, which runs in between.
        if (!isNavMenuIdx(navIdx)) navIdx = navOriginIdx;
        if (!isNavMenuIdx(navIdx)) navIdx = 5;
        if (navIdx == 0) navIdx = 5;
        navOriginIdx = navIdx;
        markStayOnHeaderNav(navIdx);
        openInicio(a);
        markStayOnHeaderNav(navIdx);
        final Activity act = a;
        final int focusNavIdx = navIdx;
        refocusNavTab(act, focusNavIdx);
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                markStayOnHeaderNav(focusNavIdx);
                refocusNavTab(act, focusNavIdx);
            }
        }, 200L);
    }

    /** Chamado após recarregar os dados do boot: rebinda as listas (bindLists) e,
     *  no HOME, refaz painéis e foco no Início. No boot leve, ou com o grid de canais
     *  ainda pendente, só agenda o bind do grid e o preload do catálogo de jogos. */
    public static void onBootDataReloaded(Activity a) {
        if (a == null || a.isFinishing()) return;
        // This is the lite path. Only the preview resume, the deferred grid bind and the games
        // preload run; bindLists is skipped.
        if (startupLiteBoot || (mode == 0 && liveGridBoundPending)) {
            if (previewAfterAccountSwitch && mode == 0) {
                try { resumeLastLiveInPreviewLite(a); } catch (Throwable ignored) { }
            }
            // Kept true until the 350 ms check sees rows, so reloads in between stay on the lite
            // path.
            liveGridBoundPending = true;
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    // The bind is dropped if the user has left mode 0 before it fires.
                    if (a.isFinishing() || mode != 0) return;
                    try { LiveQuickGrid.applyClassicPanelConstraints(a); } catch (Throwable ignored) {}
                    if (!liveGridHasRows(a)) ensureLiveGridBoundQuiet(a);
                    else liveGridBoundPending = false;
                }
            }, 350L);
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    try { FutebolsCatalog.preload(a); } catch (Throwable ignored) {}
                }
            }, 3500L);
            return;
        }
        if (!startupLiteBoot && (mode != 0 || !liveGridBoundPending)) {
            boolean heavyCanaisGrid = false;
            try {
                // On a warm Home in mode 3, bindLists is skipped on memory-tight boxes, or on
                // low-end boxes outside the Fire Stick family.
                if (mode == 3 && HomeController.isWarm()) {
                    heavyCanaisGrid = UiPerfMode.isMemoryTightBox() || (UiPerfMode.isLowEnd()
                            && !UiPerfMode.isFireStickFamily());
                }
            } catch (Throwable ignored) { }
            if (!heavyCanaisGrid) {
                try {
                    // Private bindLists(boolean) on the host activity, reached by reflection. A
                    // missing method is only logged.
                    Method m = a.getClass()
                            .getDeclaredMethod("bindLists", boolean.class);
                    m.setAccessible(true);
                    m.invoke(a, false);
                } catch (Throwable t) {
                    Log.w("XPlayVod", "onBootDataReloaded bindLists", t);
                }
            }
            if (previewAfterAccountSwitch && mode == 0) {
                try { resumeLastLiveInPreview(a); } catch (Throwable ignored) { }
            }
            try { FutebolsCatalog.preload(a); } catch (Throwable ignored) { }
            if (mode != 3) return;
            try {
                hideChannelPanelsCompletely(a);
                try { HomeController.prepareBootLayout(a); } catch (Throwable ignored) { }
                if (!HomeController.isVisible()) HomeController.show(a, false);
                try {
                    if (!HomeController.isWarm()) HomeController.refresh(a);
                } catch (Throwable ignored) { }
                ensureChannelsContentFocusable(a);
                showHeaderBar(a);
                // Zero forces wireHeaderFocusChain to rewire instead of reusing the last chain.
                lastHeaderWireAt = 0L;
                wireHeaderFocusChain(a);
                // Focus already on another header tab is left alone; only lost or non-header focus
                // moves to Início.
                if (isHeaderFocusActive(a) && !isInicioFocused(a)) return;
                if (!isInicioFocused(a)) focusInicioButton(a);
                // Repeated after queued work, while still in mode 3, so panels shown meanwhile are
                // hidden again.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (a.isFinishing() || mode != 3) return;
                        hideChannelPanelsCompletely(a);
                        if (isHeaderFocusActive(a) && !isInicioFocused(a)) return;
                        if (!isInicioFocused(a)) focusInicioButton(a);
                    }
                });
            } catch (Throwable t) {
                Log.w("XPlayVod", "onBootDataReloaded", t);
            }
        }
    }

    /**
     * Foco nunca cai em vazio: re-ancora no botão INÍCIO se o foco sumiu
     * (getCurrentFocus null ou invisível) com o HOME visível e sem overlay modal por cima.
     */
    public static void ensureBrowseFocus(Activity a) {
        if (a == null) return;
        try {
            if (a.isFinishing()) return;
            // Mode 0 (live browse) never re-anchors focus here.
            if (mode == 0) return;
            // Overlays modais: foco no próprio modal é esperado; não re-ancorar no INÍCIO.
            try { if (ProfileHubController.isShowing(a)) return; } catch (Throwable ignored) {}
            try {
                if (JogosDoDiaScreen.isShowing()
                        || JogosDoDiaScreen.isSessionActive()) return;
            } catch (Throwable ignored) {}
            try {
                // VOD/Séries: o próprio hub devolve o foco ao conteúdo.
                if (VodHubController.isShowing()) {
                    // With the VOD hub showing, the hub restores focus. The Início fallback below
                    // is never used then.
                    View cf = a.getCurrentFocus();
                    if (cf == null || !cf.isShown()) {
                        VodHubController.requestContentFocus(a);
                    }
                    return;
                }
            } catch (Throwable ignored) {}
            // Outside Home mode with Home hidden, lost focus is left as is.
            if (!isHomeMode() && !HomeController.isVisible()) return;
            View focused = a.getCurrentFocus();
            // Foco visível: não muda nada.
            if (focused != null && focused.isShown()) return;
            // Foco zerou e HOME está visível (Início) -> re-ancora no Início.
            Log.i("XPlayFocus", "ensureBrowseFocus: no focus -> INICIO");
            // The player is hidden and made unfocusable so it cannot take back the focus being
            // moved to Início.
            View playerView = findByName(a, "playerView");
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
                playerView.setFocusable(false);
            }
            forceShowHeaderBar(a);
            ensureChannelsContentFocusable(a);
            lastHeaderWireAt = 0L;
            wireHeaderFocusChain(a);
            focusInicioButton(a);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Após o aviso de abertura sair de cena: reativa conteúdo e header e,
     * no HOME, esconde os painéis de canais e foca o Início.
     */
    public static void onOpeningNoticeDismissed() {
        // headerHost is read once, so the posted task works on the same activity even if the field
        // changes.
        final Activity a = headerHost;
        if (a == null || a.isFinishing()) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                try {
                    ensureChannelsContentFocusable(a);
                    showHeaderBar(a);
                    if (mode == 3) {
                        hideChannelPanelsCompletely(a);
                        if (!HomeController.isVisible()) HomeController.show(a, false);
                    }
                    lastHeaderWireAt = 0L;
                    wireHeaderFocusChain(a);
                    if (mode == 3) focusInicioButton(a);
                } catch (Throwable t) {
                    Log.w("XPlayVod", "onOpeningNoticeDismissed", t);
                }
            }
        });
    }

    /**
     * Devolve o foco aos descendentes de channelsContent e headerBar
     * (FOCUS_AFTER_DESCENDANTS).
     */
    private static void ensureChannelsContentFocusable(Activity a) {
        if (a == null) return;
        try {
            View cc = findByName(a, "channelsContent");
            if (cc instanceof ViewGroup) {
                ((ViewGroup) cc).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            View hb = findByName(a, "headerBar");
            if (hb instanceof ViewGroup) {
                ((ViewGroup) hb).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        } catch (Throwable ignored) { }
    }

    /** Suprime reabrir o grid de canais pelos próximos 2 s. */
    public static void suppressLiveGridOpenBriefly() {
        // The deadline only moves forward. At uptime 10000 it becomes 12000, and a call at 10500
        // extends it to 12500. uptimeMillis stops during deep sleep.
        long until = SystemClock.uptimeMillis() + 2000L;
        if (until > suppressLiveGridUntilMs) suppressLiveGridUntilMs = until;
    }

    /** true enquanto reabrir o grid de canais estiver suprimido. */
    public static boolean shouldSuppressLiveGridOpen() {
        // The initial deadline of 0 means no suppression.
        return SystemClock.uptimeMillis() < suppressLiveGridUntilMs;
    }

    /**
     * Reabre o grid de canais a partir do OK no player.
     */
    public static boolean showLiveGridFromOk(Activity act) {
        if (act == null) return false;
        try {
            // Both an active suppression and a failed check refuse to open.
            if (shouldSuppressLiveGridOpen()) {
                return false;
            }
        } catch (Throwable ignored) { return false; }
        try {
            boolean jogosLive = false;
            try {
                jogosLive = JogosDoDiaScreen.isFullscreenPlayback() || JogosLivePlay.isPlayingFromJogos();
            } catch (Throwable ignored) { }
            // Outside a Jogos live stream, active playback blocks the grid. Outside mode 0, it
            // opens only from the fullscreen live player.
            if (playbackActive && !jogosLive) {
                return false;
            }
            if (mode != 0 && !isLivePlayerFullscreen(act) && !jogosLive) {
                return false;
            }
            liveGridFromPlayerOk = true;
            sectionImmersive = false;
            mode = 0;
            JogosLivePlay.ensureCanaisTabForLiveGrid(act);
            presentLiveBrowse(act);
        } catch (Throwable ignored) { return false; }
        // A saved focus snapshot takes priority; otherwise the last live channel is focused.
        try { if (LiveGridFocusRestore.hasSnapshot()) LiveGridFocusRestore.onLiveGridShown(act); else focusLastLiveChannelInGrid(act); } catch (Throwable ignored) { }
        try { ChannelListFocusGuard.attach(act); } catch (Throwable ignored) { }
        return true;
    }

    /**
     * Sai do fullscreen ao vivo e restaura o browse clássico de Canais
     * (painéis, header, preview e foco na lista de categorias).
     */
    public static boolean restoreLiveBrowseFromFullscreen(Activity act) {
        if (act == null) return false;
        try {
            boolean jogosLive = false;
            try {
                jogosLive = JogosDoDiaScreen.isFullscreenPlayback()
                        || JogosLivePlay.isPlayingFromJogos();
            } catch (Throwable ignored) { }
            if (playbackActive && !jogosLive) return false;
            // Jogos live playback is never restored here, only plain live fullscreen.
            if (jogosLive) return false;

            // Invalida os callbacks pendentes de aberturas anteriores.
            homeLiveFsGen++;
            immersiveHideGen++;
            liveGridFromPlayerOk = false;
            sectionImmersive = false;
            startupLiteBoot = false;

            // Nunca deixar backdrop preto do fullscreen tapando a grade de preview.
            try { UniTvShell.cancelPendingVideoOccluders(); } catch (Throwable ignored) { }
            try { UniTvShell.releaseVideoBackdrop(); } catch (Throwable ignored) { }
            try { LiveBrowsePreviewFit.releaseFullscreenHold(); } catch (Throwable ignored) { }
            try { LiveQuickGrid.resetToClassicBrowse(act); } catch (Throwable ignored) { }

            try { HomeController.clearReturnHomeFlags(); } catch (Throwable ignored) { }
            // Mode is set before the host's tab field and overlay are changed by reflection. If
            // either reflective step fails, it is skipped and the restore goes on.
            mode = 0;
            try {
                // The enum constant is looked up by name on the activity's nested Tab type. A
                // missing class or field leaves currentTab unchanged.
                Class<?> tabCls = Class.forName("com.zendavex.br.ui.MainActivity$Tab");
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object canais = Enum.valueOf((Class<? extends Enum>) tabCls, "CANAIS");
                Field ct = act.getClass().getDeclaredField("currentTab");
                ct.setAccessible(true);
                ct.set(act, canais);
            } catch (Throwable ignored) { }
            try {
                Field ov = act.getClass().getDeclaredField("overlayVisible");
                ov.setAccessible(true);
                ov.setBoolean(act, true);
            } catch (Throwable ignored) { }
            // Forced again after showOverlay, after hiding Home and VOD, and after showLiveUi, so
            // the classic panel state is the last one written.
            forceClassicLivePanels(act, true);
            try {
                Method so = act.getClass().getDeclaredMethod("showOverlay");
                so.setAccessible(true);
                so.invoke(act);
            } catch (Throwable ignored) { }
            HomeController.hide(act);
            hideVodPanel(act);
            forceClassicLivePanels(act, true);
            showLiveUi(act);
            forceClassicLivePanels(act, true);
            forceShowChannelGrid(act);
            forceShowHeaderBar(act);
            try { LiveBrowsePreviewFit.forceVideoIntoPreview(act); } catch (Throwable ignored) { }
            try { if (liveGridBoundPending) ensureLiveGridBound(act); } catch (Throwable ignored) { }
            try { LiveBrowseGauges.onBrowseShown(act); } catch (Throwable ignored) { }
            try { LiveBrowseMiniPlayer.attach(act); } catch (Throwable ignored) { }
            keepHeaderForBrowse(act);
            // Foco de volta para a lista de categorias dos canais.
            forceClassicLivePanels(act);
            try {
                View gridFocus = findByName(act, "categoryList");
                if (gridFocus != null) {
                    gridFocus.setFocusable(true);
                    gridFocus.requestFocus();
                }
            } catch (Throwable ignored) { }

            // Reaplica o layout de browse enquanto a geração e o modo não mudarem.
            final int restoreGen = homeLiveFsGen;
            final Activity a = act;
            Runnable settle = new Runnable() {
                @Override public void run() {
                    try {
                        if (mode != 0) return;
                        if (restoreGen != homeLiveFsGen) return;
                        if (sectionImmersive) return;
                        LiveBrowsePreviewFit.releaseFullscreenHold();
                        try { LiveQuickGrid.resetToClassicBrowse(a); } catch (Throwable ignored) { }
                        forceClassicLivePanels(a, true);
                        forceShowChannelGrid(a);
                        LiveBrowsePreviewFit.forceVideoIntoPreview(a);
                        forceShowHeaderBar(a);
                    } catch (Throwable ignored) { }
                }
            };
            // All six runs share one Runnable instance, so removeCallbacks(settle) would cancel
            // all of them.
            MAIN.post(settle);
            MAIN.postDelayed(settle, 80L);
            MAIN.postDelayed(settle, 200L);
            MAIN.postDelayed(settle, 450L);
            MAIN.postDelayed(settle, 800L);
            MAIN.postDelayed(settle, 1400L);
            return true;
        } catch (Throwable t) {
            Log.w("XPlayVod", "restoreLiveBrowseFromFullscreen", t);
            return false;
        }
    }

    private static void forceClassicLivePanels(Activity a) {
        forceClassicLivePanels(a, false);
    }

    private static void forceClassicLivePanels(Activity a, boolean force) {
        if (a == null) return;
        // force skips the brokenness check, which is what the restore path needs.
        boolean needLayout = force || livePanelsLookBroken(a);
        if (needLayout) {
            try { LiveQuickGrid.applyClassicPanelConstraints(a); } catch (Throwable ignored) { }
        }
        try {
            View cc = findByName(a, "channelsContent");
            if (cc != null) {
                cc.setVisibility(View.VISIBLE);
                try { cc.setAlpha(1f); } catch (Throwable ignored) { }
                try { cc.setTranslationZ(0f); } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        setChannelPanelsVisible(a, true);
        // Painéis/filhos do grid: visíveis e opacos.
        String[] kids = {"categoriesPanel", "channelsPanel", "previewColumn", "previewFrame",
                "categoryList", "channelList", "epgPanel", "gaugesPanel"};
        for (String n : kids) {
            View v = findByName(a, n);
            if (v != null) {
                try {
                    v.setVisibility(View.VISIBLE);
                    v.setAlpha(1f);
                } catch (Throwable ignored) { }
            }
        }
        // Após aplicar as constraints, força re-measure de channelsContent.
        if (needLayout) {
            try {
                View cc = findByName(a, "channelsContent");
                if (cc != null) cc.requestLayout();
            } catch (Throwable ignored) { }
        }
    }

    /** True when the quick grid is active or the categories panel collapsed next to the channels. */
    private static boolean livePanelsLookBroken(Activity act) {
        if (act == null) return false;
        try {
            // A failure querying the quick grid is ignored, and the panel checks continue.
            if (LiveQuickGrid.isActive()) return true;
        } catch (Throwable ignore) {}
        View cat = findByName(act, "categoriesPanel");
        View ch = findByName(act, "channelsContent");
        if (cat == null || ch == null) return false;
        try {
            if (ch.getVisibility() != View.VISIBLE) return false;
            if (cat.getVisibility() != View.VISIBLE) return false;
            // The 8 px threshold treats a channels column that has width next to a categories
            // panel under 8 px as collapsed. Before layout both widths are 0, so this returns
            // false.
            if (ch.getWidth() > 8 && cat.getWidth() < 8) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    public static void restoreHomeFromLiveFullscreen(Activity act) {
        if (act == null) return;
        // The counter changes on every call, including calls that later fall back to openCanais.
        homeLiveFsGen++;
        try { HomeController.consumeReturnHomeAfterLiveFs(); } catch (Throwable ignore) {}
        liveGridFromPlayerOk = false;
        sectionImmersive = false;
        suppressLiveGridOpenBriefly();
        try { UniTvShell.cancelPendingVideoOccluders(); } catch (Throwable ignore) {}
        try { LiveBrowsePreviewFit.releaseFullscreenHold(); } catch (Throwable ignore) {}
        try { LiveQuickGrid.close(act); } catch (Throwable ignore) {}
        // Opens the channels view only when the live browse state could not be restored.
        if (!restoreLiveBrowseFromFullscreen(act)) {
            openCanais(act);
        }
        // Header styling is reapplied last, after the panels above have changed.
        try { HeaderNavStyle.apply(act); } catch (Throwable ignore) {}
    }

    /** Overlay hidden and a stream set on the host Activity. */
    private static boolean isLivePlayerFullscreen(Activity act) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones. A missing field, like any other failure, reads as not fullscreen.
            Field ov = act.getClass().getDeclaredField("overlayVisible");
            ov.setAccessible(true);
            if (ov.getBoolean(act)) return false;
            Field cs = act.getClass().getDeclaredField("currentStream");
            cs.setAccessible(true);
            return cs.get(act) != null;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static boolean isLiveGridVisible(Activity act) {
        boolean overlay;
        try {
            Field ov = act.getClass().getDeclaredField("overlayVisible");
            ov.setAccessible(true);
            overlay = ov.getBoolean(act);
        } catch (Throwable ignore) {
            return false;
        }
        if (!overlay) return false;
        View ch = findByName(act, "channelsContent");
        if (ch == null || ch.getVisibility() != View.VISIBLE) return false;
        // The header bar must be visible unless a section is immersive. A missing categories panel
        // still counts as visible.
        if (!sectionImmersive) {
            View hb = findByName(act, "headerBar");
            if (hb == null || hb.getVisibility() != View.VISIBLE) return false;
        }
        View cat = findByName(act, "categoriesPanel");
        return cat == null || cat.getVisibility() == View.VISIBLE;
    }

    private static boolean isLiveGridLikelyVisible(Activity act) {
        boolean overlay;
        try {
            Field ov = act.getClass().getDeclaredField("overlayVisible");
            ov.setAccessible(true);
            overlay = ov.getBoolean(act);
        } catch (Throwable ignore) {
            return false;
        }
        if (!overlay) return false;
        View ch = findByName(act, "channelsContent");
        if (ch == null || ch.getVisibility() != View.VISIBLE) return false;
        View cat = findByName(act, "categoriesPanel");
        // Unlike isLiveGridVisible, this ignores the header bar, and it requires the categories
        // panel to exist.
        return cat != null && cat.getVisibility() == View.VISIBLE;
    }

    public static void attach(final Activity act) {
        if (act == null) return;
        headerHost = act;
        try {
            // Init runs through reflection and any failure is ignored. Later UiPerfMode queries in
            // scheduleDeferredPanels are guarded too, falling back to 7000 ms.
            Class.forName("com.zendavex.br.inject.UiPerfMode")
                    .getMethod("init", Context.class).invoke(null, act);
        } catch (Throwable ignore) {}
        installMemoryHooks(act);
        try {
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    // Defaults to consumed, so an exception in handleBack swallows the press
                    // rather than opening the exit dialog.
                    boolean consumed = true;
                    try { consumed = handleBack(act); } catch (Throwable ig) {}
                    if (consumed) {
                        noteOverlayBackConsumed();
                        return;
                    }
                    // Inside the suppression window an unconsumed press does nothing at all.
                    if (SystemClock.uptimeMillis() < suppressExitConfirmUntilMs) return;
                    showExitConfirm(act);
                }
            };
            // Only a ComponentActivity gets the callback. Passing the Activity as lifecycle owner
            // removes the callback when that Activity is destroyed.
            if (act instanceof ComponentActivity) {
                ComponentActivity ca = (ComponentActivity) act;
                ca.getOnBackPressedDispatcher().addCallback(ca, callback);
            }
        } catch (Throwable ignore) {}
        try { UniTvShell.releaseVideoBackdrop(); } catch (Throwable ignore) {}
        try { holdBootHeaderHidden(act); } catch (Throwable ignore) {}
        try { installBootVeil(act); } catch (Throwable ignore) {}
        // The header is hidden and the veil installed synchronously above. The posted run repeats
        // both before building the header, which is harmless since both calls are idempotent.
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    holdBootHeaderHidden(act);
                    try { installBootVeil(act); } catch (Throwable ig) {}
                    try { UniTvShell.releaseVideoBackdrop(); } catch (Throwable ig) {}
                    try {
                        startupLiteBoot = true;
                        liveGridBoundPending = true;
                        mode = 0;
                        sectionImmersive = false;
                        StreamingHubController.hide();
                        StreamingHubController.clearBrowse();
                        // This looks up a field by name on the host class through reflection. If
                        // it is missing, the boot still continues without the flag.
                        Field ov = act.getClass().getDeclaredField("overlayVisible");
                        ov.setAccessible(true);
                        ov.setBoolean(act, true);
                    } catch (Throwable ig) {}
                    try { showLiveUiLiteBoot(act); } catch (Throwable ig) {}
                    try { ensureLiveGridBoundQuiet(act); } catch (Throwable ig) {}
                    try { UniTvShell.paintBootPurple(act); } catch (Throwable ig) {}
                    try { HeaderBootCache.prepareJogosLabel(act); } catch (Throwable ig) {}
                    try { installHeaderImmersiveLock(act); } catch (Throwable ig) {}
                    try { UniTvShell.apply(act); } catch (Throwable ig) {}
                    try { UniTvShell.showWallpaper(act); } catch (Throwable ig) {}
                    try { UniTvShell.textOnlyNav(act); } catch (Throwable ig) {}
                    // These install and hook calls are not guarded one by one. The first throw
                    // skips every later call and falls to the catch below, which reveals the
                    // header and drops the veil.
                    installInicioButton(act);
                    hookFutebolButton(act);
                    try { HeaderBootCache.prepareJogosLabel(act); } catch (Throwable ig) {}
                    installStreamingButton(act);
                    installHeaderButton(act, "xplay_btn_filmes", "Filmes", true);
                    installHeaderButton(act, "xplay_btn_series", "S\u00e9ries", false);
                    installKidsButton(act);
                    installReconectarButton(act);
                    installRenovacaoButton(act);
                    installPlayMusicButton(act);
                    installSearchAndFilterButtons(act);
                    installHistoryButton(act);
                    hookProfileButton(act);
                    installHeaderClock(act);
                    disableLogoMenu(act);
                    try { HeaderNavStyle.apply(act); } catch (Throwable ig) {}
                    scrubHeaderSharedState(act);
                    wireHeaderFocusChain(act);
                    installHeaderFocusGuard(act);
                    hookCanaisButton(act);
                } catch (Throwable t) {
                    Log.e("XPlayVod", "attach failed", t);
                    try { finishBootHeaderReveal(act); } catch (Throwable ig) {}
                    try { dismissBootVeil(act); } catch (Throwable ig) {}
                    return;
                }
                try {
                    // A finishing Activity returns here before anything is scheduled, so the 2.5 s
                    // cap is what finishes any loading Activity.
                    if (act.isFinishing()) return;
                    disableLogoMenu(act);
                    try { HeaderBootCache.prepareJogosLabel(act); } catch (Throwable ig) {}
                    // The header is revealed before the startup destination is applied. The
                    // veil-dismiss polling is scheduled last, so it checks the panels that
                    // destination produced.
                    finishBootHeaderReveal(act);
                    applyStartupDestination(act);
                    scheduleDeferredBootUi(act);
                    scheduleDeferredPanels(act);
                    scheduleDismissBootVeil(act);
                } catch (Throwable t) {
                    Log.e("XPlayVod", "boot startHome", t);
                    // By this point the header may already be revealed, so only the veil needs
                    // removing.
                    try { dismissBootVeil(act); } catch (Throwable ig) {}
                }
            }
        });
    }

    /** Finishes the given loading Activity after at most 2.5 s, or when the boot veil is dismissed. */
    public static void deferLoadingFinish(Activity act) {
        if (act == null) return;
        // Only one loading Activity is tracked. A second call replaces it and restarts the 2.5 s
        // cap. The weak reference does not keep a destroyed Activity alive.
        deferredLoadingRef = new WeakReference<>(act);
        if (deferredLoadingCap != null) {
            try { MAIN.removeCallbacks(deferredLoadingCap); } catch (Throwable ig) {}
        }
        deferredLoadingCap = new Runnable() {
            @Override public void run() { finishDeferredLoading(); }
        };
        MAIN.postDelayed(deferredLoadingCap, 2500L);
    }

    private static void finishDeferredLoading() {
        // Removing the pending cap first makes this safe to reach twice, from the timer and from
        // dismissBootVeil. The second call finds nothing to finish.
        if (deferredLoadingCap != null) {
            try { MAIN.removeCallbacks(deferredLoadingCap); } catch (Throwable ig) {}
            deferredLoadingCap = null;
        }
        Activity loading = deferredLoadingRef != null ? deferredLoadingRef.get() : null;
        deferredLoadingRef = null;
        if (loading != null) {
            try {
                if (!loading.isFinishing()) {
                    // Called before finish so the loading screen closes with no exit animation.
                    try { loading.overridePendingTransition(0, 0); } catch (Throwable ig) {}
                    loading.finish();
                }
            } catch (Throwable ig) {}
        }
    }

    /** Called once the main content is inflated: hides the header and puts up the boot veil. */
    public static void onMainContentInflated(final Activity act) {
        if (act == null) return;
        try { holdBootHeaderHidden(act); } catch (Throwable ig) {}
        try { UniTvShell.paintBootSplash(act); } catch (Throwable ig) {}
        try { installBootVeil(act); } catch (Throwable ig) {}
    }

    private static void installBootVeil(final Activity act) {
        if (act == null) return;
        try {
            ViewGroup content = act.findViewById(android.R.id.content);
            if (content == null) return;
            // The tag check makes this idempotent. It is called from onMainContentInflated, from
            // attach, and again inside attach's posted run, but only one veil is ever added.
            if (content.findViewWithTag("xplay_boot_veil") != null) return;

            // Sizes below are in dp scaled by density. At d = 1.5 the logo is 330 × 180 px and the
            // bar 420 × 15 px.
            float d = act.getResources().getDisplayMetrics().density;
            FrameLayout veil = new FrameLayout(act);
            veil.setTag("xplay_boot_veil");
            // Clickable so touches stop at the veil instead of reaching the views under it. Not
            // focusable so it does not take D-pad focus from the header being assembled below.
            veil.setClickable(true);
            veil.setFocusable(false);
            // getIdentifier returns 0 when the drawable does not exist, so the solid colour is the
            // fallback.
            int bgRes = act.getResources().getIdentifier(
                    "bg_splash", "drawable", act.getPackageName());
            if (bgRes != 0) veil.setBackgroundResource(bgRes);
            else veil.setBackgroundColor(0xFF180022);

            // Logo + progress bar column.
            LinearLayout col = new LinearLayout(act);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            // With centre gravity, a 36 dp bottom margin lifts the column by half that, 18 dp. At
            // density 2 that is a 72 px margin and a 36 px shift.
            colLp.bottomMargin = (int) (36 * d);

            ImageView logo = new ImageView(act);
            int fgRes = act.getResources().getIdentifier(
                    "ic_launcher_foreground", "drawable", act.getPackageName());
            if (fgRes != 0) logo.setImageResource(fgRes);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            col.addView(logo, new LinearLayout.LayoutParams((int)(220*d), (int)(120*d)));

            ProgressBar bar = new ProgressBar(
                    act, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(false);
            bar.setMax(100);
            // The bar never starts below 90. A recorded value of 90 or more is kept but clamped to
            // 100, so 130 shows as 100 and 40 shows as 90.
            bar.setProgress(bootProgressShown >= 90 ? Math.min(100, bootProgressShown) : 90);
            int pRes = act.getResources().getIdentifier(
                    "xplay_boot_progress", "drawable", act.getPackageName());
            if (pRes != 0) {
                // An unusable progress drawable is skipped and the default style stays.
                try { bar.setProgressDrawable(act.getResources().getDrawable(pRes)); }
                catch (Throwable ig) {}
            }
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    (int)(280*d), (int)(10*d));
            barLp.topMargin = (int)(28*d);
            col.addView(bar, barLp);

            TextView loadingLabel = new TextView(act);
            loadingLabel.setText("Carregando conteúdo…");
            loadingLabel.setTextColor(0xFFE8ECF5);
            loadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            loadingLabel.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.topMargin = (int)(18*d);
            col.addView(loadingLabel, labelLp);

            veil.addView(col, colLp);

            // Version text near the bottom edge.
            TextView verTv = new TextView(act);
            String ver = installedVersionName(act);
            // An empty version name leaves the bottom label blank rather than showing a bare
            // prefix.
            verTv.setText(ver.length() > 0 ? "Versão " + ver : "");
            verTv.setTextColor(0xB3E8ECF5);
            verTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            verTv.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams verLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            verLp.bottomMargin = (int)(28*d);
            veil.addView(verTv, verLp);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            content.addView(veil, fl);
            // Keeps the veil above content views added to android.R.id.content after it.
            veil.bringToFront();
        } catch (Throwable t) {
            android.util.Log.w("XPlayVod", "installBootVeil", t);
        }
    }

    private static void dismissBootVeil(final Activity act) {
        if (act == null) return;
        try {
            ViewGroup content = act.findViewById(android.R.id.content);
            if (content == null) return;
            final View veil = content.findViewWithTag("xplay_boot_veil");
            if (veil != null && veil.getParent() instanceof ViewGroup) {
                ((ViewGroup) veil.getParent()).removeView(veil);
            }
        } catch (Throwable ig) {}
        // This runs even when no veil was found, so every dismiss path also releases any deferred
        // loading Activity.
        finishDeferredLoading();
    }

    /** Polls every 50 ms until the live panels are shown (and rows loaded), then removes the veil. */
    private static void scheduleDismissBootVeil(final Activity act) {
        if (act == null) return;
        final Runnable tryDismiss = new Runnable() {
            int tries = 0;
            @Override public void run() {
                if (act.isFinishing()) { dismissBootVeil(act); return; }
                boolean ready = false;
                try {
                    View ch = findByName(act, "channelsContent");
                    View cat = findByName(act, "categoriesPanel");
                    View prev = findByName(act, "previewColumn");
                    ready = ch != null && ch.getVisibility() == View.VISIBLE
                        && cat != null && cat.getVisibility() == View.VISIBLE
                        && prev != null && prev.getVisibility() == View.VISIBLE;
                    // Once the three panels are visible, rows are required only for the first six
                    // runs. From the run with tries == 6 (about 300 ms in), visible panels alone
                    // are enough.
                    if (ready) ready = liveGridHasRows(act) || tries >= 6;
                } catch (Throwable ig) {}
                // Short-circuit matters here: once ready, tries stops counting. Otherwise the veil
                // goes after the run that sees tries == 12, which is the 13th run, about 600 ms
                // after the first (12 × 50 ms).
                if (ready || tries++ >= 12) dismissBootVeil(act);
                else MAIN.postDelayed(this, 50);
            }
        };
        MAIN.post(tryDismiss);
    }

    /** Keeps header nav invisible while the boot UI is assembled. */
    private static void holdBootHeaderHidden(Activity act) {
        // The flag is set even when act is null, so softRevealBootHeader keeps the header hidden
        // until finishBootHeaderReveal runs.
        bootHeaderAssembling = true;
        try { HeaderNavStyle.setSuppressDelayedPhotoLayout(true); }
        catch (Throwable ignore) {}
        if (act == null) return;
        try {
            View hb = findByName(act, "headerBar");
            if (hb != null) {
                // A running fade is cancelled first so it cannot raise alpha again after it is set
                // to 0.
                try { hb.animate().cancel(); } catch (Throwable ig) {}
                try { hb.setAlpha(0f); } catch (Throwable ig) {}
                hb.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable ignore) {}
        try {
            View e = findByName(act, "btnCanais");
            if (e != null) {
                e.setVisibility(View.GONE);
                e.setFocusable(false);
                e.setClickable(false);
            }
        } catch (Throwable ignore) {}
    }

    private static void finishBootHeaderReveal(Activity act) {
        try { HeaderNavStyle.setSuppressDelayedPhotoLayout(false); }
        catch (Throwable ignore) {}
        // Must be cleared before softRevealBootHeader, or that call would take its hidden branch
        // and re-hide the header.
        bootHeaderAssembling = false;
        softRevealBootHeader(act);
        try {
            View hb = findByName(act, "headerBar");
            if (hb != null) {
                hb.setAlpha(1f);
                hb.setVisibility(View.VISIBLE);
                if (hb instanceof ViewGroup) {
                    ((ViewGroup) hb).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                // Raises the header above its siblings within its own parent.
                hb.bringToFront();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Resets the header (hidden while booting, visible otherwise), hides the Canais
     * button and shows the channels content with the overlay flag set.
     */
    private static void softRevealBootHeader(Activity act) {
        if (act == null) return;
        sectionImmersive = false;
        // Do not restore grid chrome while the boot veil is assembling.
        if (!bootHeaderAssembling) {
            try { LiveBrowsePreviewFit.ensureMenuChromeVisible(act); }
            catch (Throwable ignore) {}
        }
        try {
            View hb = findByName(act, "headerBar");
            if (hb != null) {
                try { hb.animate().cancel(); } catch (Throwable ignore) {}
                try { hb.setTranslationY(0f); } catch (Throwable ignore) {}
                // Em attach boot: header fica invisível. Fora do boot mantém visível.
                if (bootHeaderAssembling) {
                    try { hb.setAlpha(0f); } catch (Throwable ignore) {}
                    hb.setVisibility(View.INVISIBLE);
                } else {
                    try { hb.setAlpha(1f); } catch (Throwable ignore) {}
                    if (hb instanceof ViewGroup) {
                        ((ViewGroup) hb).setDescendantFocusability(
                            ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    }
                    hb.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ignore) {}
        // Canais button: always GONE.
        try {
            View e = findByName(act, "btnCanais");
            if (e != null) {
                e.setVisibility(View.GONE);
                e.setFocusable(false);
                e.setClickable(false);
            }
        } catch (Throwable ignore) {}
        try {
            Field ov = act.getClass().getDeclaredField("overlayVisible");
            ov.setAccessible(true);
            ov.setBoolean(act, true);
        } catch (Throwable ignore) {}
        try {
            View cc = findByName(act, "channelsContent");
            if (cc != null) cc.setVisibility(View.VISIBLE);
        } catch (Throwable ignore) {}
    }

    /** Deferred catalog panels + VOD player attach, later on slower devices. */
    private static void scheduleDeferredPanels(final Activity act) {
        if (act == null) return;
        // 9.5 s on low-memory, low-end, user perf mode or FireStick-family devices, 8 s on
        // constrained ones, otherwise 7 s. Any exception from UiPerfMode leaves 7 s.
        long delay = 7000L;
        try {
            delay = (UiPerfMode.isLowMemoryProfile() || UiPerfMode.isLowEnd()
                || UiPerfMode.isUserPerfMode() || UiPerfMode.isFireStickFamily())
                ? 9500L : (UiPerfMode.isConstrained() ? 8000L : 7000L);
        } catch (Throwable ignore) {}
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                // Retry later while playback is heavy or the channel is still settling.
                try {
                    // No retry limit here: it keeps checking every 900 ms until neither condition
                    // holds or the Activity is finishing.
                    if (VodCoverLoader.isHeavyPlayback() || LiveZapStabilizer.isChannelSettling()) {
                        MAIN.postDelayed(this, 900);
                        return;
                    }
                } catch (Throwable ignore) {}
                try {
                    // The VOD panel is ensured before the player attaches to it. A failure in
                    // either is only logged.
                    ensureVodPanel(act);
                    VodPlayerController.attach(act);
                } catch (Throwable t) {
                    android.util.Log.w("XPlayVod", "deferredPanels", t);
                }
            }
        }, delay);
    }

    private static void scheduleDeferredBootUi(final Activity act) {
        if (act == null) return;
        // Default wait is 6200 ms, 8500 ms on low-memory, low-end, perf-mode or Fire Stick
        // profiles, and 7000 ms when only constrained. If the profile checks throw, 6200 ms is
        // kept.
        long delay = 6200L;
        try {
            if (UiPerfMode.isLowMemoryProfile() || UiPerfMode.isLowEnd()
                    || UiPerfMode.isUserPerfMode() || UiPerfMode.isFireStickFamily()) {
                delay = 8500L;
            } else if (UiPerfMode.isConstrained()) {
                delay = 7000L;
            }
        } catch (Throwable ignored) {}

        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing()) return;
                try {
                    if (VodCoverLoader.isHeavyPlayback()
                            || LiveZapStabilizer.isChannelSettling()) {
                        // Reposts itself every 900 ms with no retry limit while heavy playback or
                        // channel settling is in progress. The chain ends only when the activity
                        // is finishing.
                        MAIN.postDelayed(this, 900L);
                        return;
                    }
                } catch (Throwable ignored) {}
                try {
                    View headerBar = findByName(act, "headerBar");
                    boolean photoLayout = false;
                    try {
                        photoLayout = HeaderNavStyle.isPhotoLayout(headerBar);
                    } catch (Throwable ignored) {}
                    // With the photo header layout only the Jogos label is prepared. Style
                    // application and focus chain wiring are skipped for it.
                    if (photoLayout) {
                        try { HeaderBootCache.prepareJogosLabel(act); } catch (Throwable ignored) {}
                    } else {
                        try { HeaderNavStyle.apply(act); } catch (Throwable ignored) {}
                    }
                    // These calls are not individually guarded, so a throw here skips the
                    // remaining menu entries and focus steps and is only logged.
                    enlargeProfileIcon(act);
                    try { installHeaderClock(act); } catch (Throwable ignored) {}
                    try { FavoriteTeamController.attach(act); } catch (Throwable ignored) {}
                    ensureMinhaContaMenuEntry(act);
                    ensureFavoriteTeamMenuEntry(act);
                    ensureNetworkProtectionMenuEntry(act);
                    if (!photoLayout) wireHeaderFocusChain(act);
                    if (mode == 0 && shouldStayOnHeaderNav()) {
                        focusInicioButton(act);
                    }
                } catch (Throwable t) {
                    Log.w("XPlayVod", "deferredBootUi", t);
                }
            }
        }, delay);
    }

    /**
     * Opens an 800 ms window in which handleBack consumes Back and the exit dialog is not shown.
     */
    public static void noteOverlayBackConsumed() {
        suppressExitConfirmUntilMs = SystemClock.uptimeMillis() + 800L;
    }

    public static boolean handleBack(final Activity act) {
        if (act == null) return false;
        // Both windows run on uptime, so wall-clock changes cannot stretch them. A Back arriving
        // within 600 ms of leaving playback, or within 800 ms of an overlay closing, is swallowed
        // here instead of falling through to catalog navigation or the exit path.
        if (SystemClock.uptimeMillis() < consumePlaybackBackUntilMs) {
            return true;
        }
        if (SystemClock.uptimeMillis() < suppressExitConfirmUntilMs) {
            return true;
        }
        // Voltar recém-consumido pelos Jogos do Dia.
        try {
            if (JogosDoDiaScreen.isJogosBackRecentlyConsumed()) {
                return true;
            }
        } catch (Throwable ignored) {}
        if (hideCatalogKeyboardOverlay(act)) {
            return true;
        }
        try {
            if (JogosDoDiaScreen.handleBack(act)) return true;
        } catch (Throwable ignored) {}
        try {
            if (playMusicHandleBack(act)) return true;
        } catch (Throwable ignored) {}
        try {
            if (RenewOverlayController.isPanelOpen()) {
                RenewOverlayController.handleBackPressed(act);
                noteOverlayBackConsumed();
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            if (WatchHistoryController.handleBack(act)) {
                noteOverlayBackConsumed();
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            if (ProfileHubController.handleBack(act)) {
                noteOverlayBackConsumed();
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            if (VodFilterController.handleBack(act)) return true;
        } catch (Throwable ignored) {}
        try {
            // Resolved by reflection. If the class or method cannot be resolved, or the result is
            // not TRUE, Back continues down the chain.
            Class<?> sp = Class.forName(
                    "com.zendavex.br.inject.SideSearchPanelController");
            Object r = sp.getMethod("handleBack", Activity.class).invoke(null, act);
            if (r instanceof Boolean && (Boolean) r) return true;
        } catch (Throwable ignored) {}
        if (closeBlockingUi(act)) return true;
        // Player: Voltar volta ao Inicio ou fecha o conteúdo.
        if (playbackActive) {
            try {
                // The return-home flag is consumed here, so only the first Back after such
                // playback goes to Inicio.
                if (HomeController.consumeReturnHomeAfterPlayback()) {
                    consumePlaybackBackUntilMs = SystemClock.uptimeMillis() + 600L;
                    abortPendingPlayback(act);
                    playbackFromSeries = false;
                    openInicio(act);
                    return true;
                }
            } catch (Throwable ignored) {}
            consumePlaybackBackUntilMs = SystemClock.uptimeMillis() + 600L;
            exitPlayback(act);
            return true;
        }
        // Detalhe sobreposto ao grid de VODs (hub ou catálogo): Voltar volta ao grid.
        if (VodDetailController.handleBack(act)) {
            try {
                boolean returnHome = mode == 3
                        || HomeController.isVisible()
                        || HomeController.peekReturnHomeAfterDetail()
                        || HomeController.peekReturnHomeAfterPlayback();
                if (returnHome) {
                    try { HomeController.clearReturnHomeFlags(); } catch (Throwable ig) {}
                    openInicio(act);
                    return true;
                }
            } catch (Throwable ignored) {}
            if (StreamingHubController.isBrowseActive()) {
                restoreStreamingClassicBrowse(act);
                return true;
            }
            if (kidsActive()) {
                restoreKidsBrowse(act);
                return true;
            }
            if (isClassicCatalogVisible()) {
                ensureVodCatalogVisible(act);
                setClassicCatalogVisible(true);
                enterImmersiveBrowse(act);
                VodCatalogFocusRestore.schedule(act);
                return true;
            }
            restoreVodHubHome(act);
            return true;
        }
        try {
            if (StreamingHubController.handleBack(act)) return true;
        } catch (Throwable ignored) {}
        try {
            if (VodHubController.handleBack(act)) return true;
        } catch (Throwable ignored) {}
        // Catálogo infantil lateral sobre o grid (modo VOD).
        if (kidsActive()) {
            try {
                if (KidsHomeController.isSuspended()) {
                    restoreKidsBrowse(act);
                    return true;
                }
                if (KidsHomeController.isShowing()) {
                    // The first Back moves focus to nav tab 11. Once the header already has focus,
                    // false lets the caller handle Back itself.
                    if (!isHeaderFocusActive(act)) {
                        focusNavTabStayInSection(act, 11);
                        return true;
                    }
                    return false;
                }
            } catch (Throwable ignored) {}
        }
        // Modo detalhe (faixa de temporadas / lista de episódios): Voltar fecha e mostra catálogo.
        if ((mode == 1 || mode == 2) && episodeBrowse) {
            episodeBrowse = false;
            showCategoryPosters(act, selectedCatId, findCatName(selectedCatId));
            ensureVodCatalogVisible(act);
            enterImmersiveBrowse(act);
            VodCatalogFocusRestore.schedule(act);
            return true;
        }
        // Grade de canais aberta a partir do player: Voltar volta ao fullscreen.
        if ((mode == 0 || isLivePlayerFullscreen(act))
                && (liveGridFromPlayerOk || LiveQuickGrid.isActive())
                && isLiveGridLikelyVisible(act)) {
            liveGridFromPlayerOk = false;
            hideChannelGridToFullscreen(act);
            enterPlaybackFullscreen(act);
            try { LiveBrowsePreviewFit.onFullscreen(act); } catch (Throwable ignored) {}
            return true;
        }

        // Live fullscreen aberto a partir do Home: Voltar restaura o Home.
        try {
            if (HomeController.peekReturnHomeAfterLiveFs()
                    && (isLivePlayerFullscreen(act) || mode == 0)
                    && !isLiveGridLikelyVisible(act)
                    && !LiveQuickGrid.isActive()) {
                consumePlaybackBackUntilMs = SystemClock.uptimeMillis() + 600L;
                restoreHomeFromLiveFullscreen(act);
                return true;
            }
        } catch (Throwable ignored) {}
        // Fullscreen do mini player de browse → volta ao browse.
        try {
            if (LiveBrowseMiniPlayer.backFromFullscreenToBrowse(act)) return true;
        } catch (Throwable ignored) {}
        if (mode == 1 || mode == 2) {
            // Catálogo clássico visível: volta ao hub de Filmes/Séries.
            boolean vodBrowseShown = false;
            try {
                View cg = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_classic") : null;
                vodBrowseShown = cg != null && cg.getVisibility() == View.VISIBLE;
                if (vodBrowseShown && kidsActive()) {
                    if (!isHeaderFocusActive(act)) {
                        focusNavTabStayInSection(act, 11);
                        return true;
                    }
                    return false;
                }
                if (vodBrowseShown) {
                    classicBrowseGen++;
                    setClassicCatalogVisible(false);
                    sectionImmersive = false;
                    try { HomeController.hide(act); } catch (Throwable ig) {}
                    // Browse do Streaming: volta ao Inicio.
                    if (StreamingHubController.isBrowseActive()) {
                        try {
                            StreamingHubController.clearBrowse();
                            StreamingHubController.hide();
                        } catch (Throwable ig) {}
                        openInicio(act);
                        return true;
                    }
                    try { VodHubController.show(act, mode == 1); } catch (Throwable ig) {}
                    keepHeaderForBrowse(act);
                    try {
                        View first = VodHubController.firstFocusable();
                        // Falls back to the section tab when the hub has no focusable view or
                        // refuses focus.
                        if (first == null || !first.requestFocus()) {
                            focusNavTabStayInSection(act, mode == 2 ? 4 : 3);
                        }
                    } catch (Throwable ignored) {
                        focusNavTabStayInSection(act, mode == 2 ? 4 : 3);
                    }
                    return true;
                }
            } catch (Throwable ignored) {}
            try {
                if (StreamingHubController.isShowing()) {
                    if (!isHeaderFocusActive(act)) {
                        focusNavTabStayInSection(act, 2);
                        return true;
                    }
                    return false;
                }
                if (VodHubController.isShowing()) {
                    if (!isHeaderFocusActive(act)) {
                        focusNavTabStayInSection(act, mode == 2 ? 4 : 3);
                        return true;
                    }
                    return false;
                }
            } catch (Throwable ignored) {}
            try { VodHubController.hide(); } catch (Throwable ignored) {}
            try {
                StreamingHubController.hide();
                StreamingHubController.clearBrowse();
            } catch (Throwable ignored) {}
            // Capas laterais (Streaming/Filmes/Series/Kids): Voltar volta ao menu principal
            // com o ícone da aba de origem focado. Sem popup de sair.
            int navOrigin = navOriginIdx;
            // Origin 11 reopens the kids catalog only in mode 1. In mode 2 it takes the fallback
            // below.
            if (navOrigin == 11 && mode == 1) {
                openKids(act);
                focusNavTabStayInSection(act, 11);
                return true;
            }
            // Any origin outside 0..5, such as 11 outside mode 1, falls back to the tab of the
            // current mode: 4 for mode 2, otherwise 3. Origins 0, 1 and 5 reach
            // returnToMainWithNavFocus.
            if (navOrigin < 0 || navOrigin > 5) {
                // Fallback genérico: usa o modo ao qual a capa pertencia (Filmes ou Series).
                navOrigin = (mode == 2) ? 4 : 3;
            }
            if (navOrigin == 2) {
                openStreaming(act);
                focusNavTabStayInSection(act, 2);
                return true;
            } else if (navOrigin == 3) {
                openFilmes(act);
                focusNavTabStayInSection(act, 3);
                return true;
            } else if (navOrigin == 4) {
                openSeries(act);
                focusNavTabStayInSection(act, 4);
                return true;
            }
            returnToMainWithNavFocus(act, navOrigin);
            return true;
        }
        // Live sem grade visível: volta ao browse de canais, exceto playback vindo dos Jogos.
        try {
            // Restores live browse only when the section is immersive or the player is fullscreen,
            // and never for playback started from the Jogos screens.
            if ((mode == 0 || isLivePlayerFullscreen(act))
                    && !isLiveGridLikelyVisible(act)
                    && !LiveQuickGrid.isActive()
                    && (sectionImmersive || isLivePlayerFullscreen(act))) {
                boolean fromJogos;
                try {
                    fromJogos = JogosDoDiaScreen.isFullscreenPlayback()
                            || JogosLivePlay.isPlayingFromJogos();
                } catch (Throwable ignored) {
                    fromJogos = false;
                }
                if (!fromJogos && restoreLiveBrowseFromFullscreen(act)) return true;
            }
        } catch (Throwable ignored) {}
        if ((mode == 0 || isLivePlayerFullscreen(act))
                && !isLiveGridLikelyVisible(act)
                && !LiveQuickGrid.isActive()) {
            // Same restore without the immersive requirement. If the Jogos checks throw, the
            // restore is attempted anyway.
            try {
                if (!JogosDoDiaScreen.isFullscreenPlayback()
                        && !JogosLivePlay.isPlayingFromJogos()
                        && restoreLiveBrowseFromFullscreen(act)) {
                    return true;
                }
            } catch (Throwable t) {
                if (restoreLiveBrowseFromFullscreen(act)) return true;
            }
        }
        if (revealHeaderIfImmersive(act)) return true;
        // In mode 0 with the grid or header in view, false hands Back to the caller.
        if ((mode == 0) && !isLivePlayerFullscreen(act)
                && (isLiveGridLikelyVisible(act)
                        || isLiveGridVisible(act)
                        || isHeaderFocusActive(act))) {
            return false;
        }
        // Home visível: Voltar só consome o retorno a partir dos canais.
        try {
            if (mode == 3 && HomeController.isVisible()) {
                if (HomeController.consumeBackFromChannels()) {
                    return true;
                }
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            if (StreamingHubController.isShowing()
                    || VodHubController.isShowing()) {
                return false;
            }
        } catch (Throwable ignored) {}
        // Live fullscreen sem grade: Voltar restaura o Home.
        if (isLivePlayerFullscreen(act) && !isLiveGridLikelyVisible(act)) {
            // Origin is reset to 5 before the Home is restored from live fullscreen.
            setNavOrigin(5);
            restoreHomeFromLiveFullscreen(act);
            return true;
        }
        // Modes 0 and 5 are never consumed here. Mode 4 leaves the Jogos overlay and refocuses nav
        // tab 1.
        if (mode == 0) return false;
        if (mode == 5) return false;
        if (mode == 4) {
            try { JogosDoDiaScreen.leaveOverlay(act, true); } catch (Throwable ignored) {}
            returnToMainWithNavFocus(act, 1);
            return true;
        }
        return false;
    }

    public static boolean requestExitOrNavigate(final Activity act) {
        // Returns false whenever Back was consumed by navigation. True means the caller may go on
        // to exit handling.
        if (handleBack(act)) return false;
        return SystemClock.uptimeMillis() >= suppressExitConfirmUntilMs;
    }

    public static void showExitConfirm(final Activity act) {
        if (act == null) return;
        // Inside the suppression window no exit dialog is shown. The dialog is a declared method
        // of MainActivity invoked reflectively on act. If act is not that class, the throw is
        // swallowed and nothing shows.
        if (SystemClock.uptimeMillis() < suppressExitConfirmUntilMs) return;
        try {
            Method m = Class.forName("com.zendavex.br.ui.MainActivity")
                    .getDeclaredMethod("showExitDialog");
            m.setAccessible(true);
            m.invoke(act);
        } catch (Throwable ignored) {}
    }

    public static String getPlaybackProgressKey() { return playbackProgressKey; }
    public static int getPlaybackNextEpisodeId() { return playbackNextEpisodeId; }
    public static int getPlaybackDetailId() { return playbackDetailId; }

    public static void cacheEpisodeExt(int episodeId, String ext) {
        // Ids at or below 0 and blank extensions are ignored. Dots are stripped, so ".mp4" is
        // stored as "mp4".
        if (episodeId <= 0 || ext == null || ext.trim().isEmpty()) return;
        episodeExt.put(episodeId, ext.replace(".", ""));
    }

    public static void cacheMovieExt(int movieId, String ext) {
        if (movieId <= 0 || ext == null || ext.trim().isEmpty()) return;
        movieExt.put(movieId, ext.replace(".", ""));
    }

    public static String posterUrlOf(Object vodItem) {
        return posterUrlOf(null, vodItem);
    }

    public static String posterUrlOf(Activity act, Object vodItem) {
        if (vodItem == null) return null;
        String server = serverBaseFrom(act);
        String[] names = {"getStreamIcon", "getCover", "getMovieImage", "getIcon"};
        // Getters are tried in this order and the first that normalizes to a url wins. A getter
        // the item lacks throws and is skipped.
        for (String n : names) {
            try {
                Object v = vodItem.getClass().getMethod(n).invoke(vodItem);
                String url = normalizePosterUrl(v != null ? String.valueOf(v) : null, server);
                if (url != null) return url;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    public static String normalizePosterUrl(String raw) {
        return normalizePosterUrl(raw, null);
    }

    public static String normalizePosterUrl(String raw, String server) {
        if (raw == null) return null;
        String u = raw.trim();
        if (u.isEmpty() || "null".equalsIgnoreCase(u)) return null;
        // Protocol-relative and www-prefixed values get https. Absolute http(s) urls are returned
        // unchanged.
        if (u.startsWith("//")) u = "https:" + u;
        else if (u.startsWith("www.")) u = "https://" + u;
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        // Relative paths need a server base, otherwise null. With base "S//", "/p/a.jpg" becomes
        // "S/p/a.jpg" and "p/a.jpg" becomes "S/p/a.jpg".
        if (server == null || server.isEmpty()) return null;
        String base = server.replaceAll("/+$", "");
        if (u.startsWith("/")) return base + u;
        return base + "/" + u.replaceAll("^/+", "");
    }

    public static String serverBaseFrom(Activity act) {
        if (act == null) return null;
        try {
            Object prefs = newPrefs(act);
            Object sess = readSession(act, prefs);
            if (sess != null) {
                Object base = sess.getClass().getMethod("getServerBase").invoke(sess);
                if (base != null) {
                    String s = String.valueOf(base).trim();
                    if (!s.isEmpty() && !"http://localhost".equalsIgnoreCase(s)) {
                        return s.replaceAll("/+$", "");
                    }
                }
            }
            // If prefs is null this throws and the method returns null.
            Object dns = prefs.getClass().getMethod("getServerDns").invoke(prefs);
            if (dns != null) {
                String s = String.valueOf(dns).trim();
                if (!s.isEmpty()) return s.replaceAll("/+$", "");
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public static Bitmap downloadPosterPublic(String url, int maxDim) {
        return downloadPoster(url, maxDim, true);
    }

    private static Bitmap downloadPoster(String raw, int maxDim) {
        return downloadPoster(raw, maxDim, true);
    }

    private static Bitmap downloadPoster(String raw, int maxDim, boolean cacheInMemory) {
        String url = normalizePosterUrl(raw);
        if (url == null) return null;
        Bitmap cached = posterCache.get(url);
        // Recycled bitmaps cannot be drawn, so they are treated as a miss and reloaded from disk.
        if (cached != null && !cached.isRecycled()) return cached;
        try {
            // Cache em disco.
            Bitmap fromDisk = PosterDiskCache.load(url, maxDim);
            // Sem /w185/ em disco: tenta w342 e depois original.
            if (fromDisk == null && url != null && url.contains("/w185/")) {
                fromDisk = PosterDiskCache.load(url.replace("/w185/", "/w342/"), maxDim);
                if (fromDisk == null) fromDisk = PosterDiskCache.load(url.replace("/w185/", "/original/"), maxDim);
            }
            if (fromDisk != null && cacheInMemory) {
                putPosterCache(url, fromDisk);
            }
            return fromDisk;
        } catch (Throwable t) {
            Log.w("XPlayVod", "poster fail url=" + url + " err=" + t.getMessage());
            return null;
        }
    }

    public static List getSimilarItems(Object movie, boolean isSeries, int maxCount) {
        ArrayList similar = new ArrayList();
        if (movie == null || maxCount <= 0) return similar;
        if (!isSeries && (kidsActive() || isKidsCatId(categoryIdOf(movie)))) {
            return kidsSimilarItems(movie, maxCount);
        }
        List source = isSeries ? allSeriesItems : allVodItems;
        if (source == null || source.isEmpty()) return similar;

        // Adult candidates are allowed only when the reference item is itself adult. The same
        // filter applies in both passes.
        boolean allowAdult = isAdultCatalogItem(movie, isSeries);
        String category = null;
        // Stays 0 if reflection fails, so candidates whose stream id is 0 are then skipped as if
        // they were the item itself.
        int streamId = 0;
        try {
            Object categoryValue = movie.getClass().getMethod("getCategoryId").invoke(movie);
            if (categoryValue != null) category = String.valueOf(categoryValue);
            streamId = ((Integer) movie.getClass().getMethod("getStreamId").invoke(movie)).intValue();
        } catch (Throwable ignored) {}

        int checked = 0;
        // Each pass scans at most 480 source entries, however long the list is. The first pass
        // keeps only items in the same category and skips the item itself by stream id.
        for (int i = 0; i < source.size() && similar.size() < maxCount && checked < 480; i++) {
            checked++;
            Object candidate = source.get(i);
            if (!allowAdult && isAdultCatalogItem(candidate, isSeries)) continue;
            try {
                int candidateStreamId = ((Integer) candidate.getClass().getMethod("getStreamId")
                        .invoke(candidate)).intValue();
                if (candidateStreamId == streamId) continue;
                if (category != null && !category.isEmpty()) {
                    Object candidateCategoryValue = candidate.getClass().getMethod("getCategoryId")
                            .invoke(candidate);
                    String candidateCategory = candidateCategoryValue != null
                            ? String.valueOf(candidateCategoryValue) : null;
                    if (candidateCategory == null || !category.equals(candidateCategory)) continue;
                }
                similar.add(candidate);
            } catch (Throwable ignored) {}
        }

        // If the category pass found fewer than min(maxCount, 8), a second pass tops up with any
        // other item, ignoring category. For example, maxCount 20 with 5 found refills up to 20,
        // and maxCount 3 with 2 found also refills.
        if (similar.size() < Math.min(maxCount, 8)) {
            checked = 0;
            for (int i = 0; i < source.size() && similar.size() < maxCount && checked < 480; i++) {
                checked++;
                Object candidate = source.get(i);
                if (!allowAdult && isAdultCatalogItem(candidate, isSeries)) continue;
                try {
                    int candidateStreamId = ((Integer) candidate.getClass().getMethod("getStreamId")
                            .invoke(candidate)).intValue();
                    // contains() prevents duplicates from the first pass. It compares with the
                    // item's equals.
                    if (candidateStreamId != streamId && !similar.contains(candidate)) {
                        similar.add(candidate);
                    }
                } catch (Throwable ignored) {}
            }
        }
        return similar;
    }

    /**
     * Items from the same normalized category come first, then other items in pool order. Both
     * lists stop at limit. The current stream and ids of zero or less are skipped. An empty
     * category id sends every item to the fallback list. For example, with limit 3 and one
     * same-category match, two fallback items are appended.
     */
    private static List<?> kidsSimilarItems(Object current, int limit) {
        ArrayList<Object> out = new ArrayList<>();
        List<?> pool = kidsSearchSource();
        if (pool == null || pool.isEmpty()) return out;
        String catId = normCatId(categoryIdOf(current));
        int streamId = streamIdOf(current);
        ArrayList<Object> fallback = new ArrayList<>();
        for (int i = 0; i < pool.size() && out.size() < limit; i++) {
            Object item = pool.get(i);
            if (item == null) continue;
            int id = streamIdOf(item);
            if (id <= 0 || id == streamId) continue;
            if (!catId.isEmpty()
                    && catId.equals(normCatId(categoryIdOf(item)))) {
                out.add(item);
            } else if (fallback.size() < limit) {
                fallback.add(item);
            }
        }
        for (int i = 0; i < fallback.size() && out.size() < limit; i++) {
            out.add(fallback.get(i));
        }
        return out;
    }

    public static void exitPlayback(final Activity a) {
        if (a == null) return;
        try {
            UniTvShell.cancelPendingVideoOccluders();
        } catch (Throwable ignored) {}
        try {
            LiveBrowsePreviewFit.releaseFullscreenHold();
        } catch (Throwable ignored) {}
        try {
            VodPlayerController.saveProgressNow(a);
        } catch (Throwable ignored) {}

        // Series handling applies when either the flag was set for this playback or the catalog is
        // still in series mode, so a series exit is not treated as a movie exit if the flag was
        // already cleared.
        final boolean fromSeries = playbackFromSeries || mode == 2;
        Object item = VodDetailController.getCurrentStreamItem();
        // If there is no current detail item, it is looked up again by id. For series, each
        // candidate is matched on getSeriesId first and then on getStreamId. Each getter sits in
        // its own try, so a candidate without one of them is still checked with the other.
        if (fromSeries && item == null && playbackDetailId > 0) {
            try {
                List<?> items = allSeriesItems;
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        Object cand = items.get(i);
                        if (cand == null) continue;
                        try {
                            int sid = (Integer) cand.getClass().getMethod("getSeriesId").invoke(cand);
                            if (sid == playbackDetailId) { item = cand; break; }
                        } catch (Throwable ignored) {}
                        try {
                            int sid = (Integer) cand.getClass().getMethod("getStreamId").invoke(cand);
                            if (sid == playbackDetailId) { item = cand; break; }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }
        if (!fromSeries && item == null && playbackDetailId > 0) {
            try {
                List<?> vod = allVodItems;
                if (vod != null) {
                    for (int i = 0; i < vod.size(); i++) {
                        Object cand = vod.get(i);
                        if (cand == null) continue;
                        try {
                            int sid = (Integer) cand.getClass().getMethod("getStreamId").invoke(cand);
                            if (sid == playbackDetailId) { item = cand; break; }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }
        // The item is captured before abortPendingPlayback and before the flag reset, because the
        // posted runnable runs later and must see the state at the moment of exit.
        final Object detailItem = item;
        abortPendingPlayback(a);
        playbackFromSeries = false;

        // The UI work is posted to the main looper, so exitPlayback returns before any view
        // changes.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Return-home wins only when no return-to-detail is pending. The playback flag
                    // is consumed only on this path.
                    if (HomeController.peekReturnHomeAfterPlayback()
                            && !HomeController.peekReturnHomeAfterDetail()) {
                        HomeController.consumeReturnHomeAfterPlayback();
                        openInicio(a);
                        return;
                    }
                } catch (Throwable ignored) {}
                boolean streamHubRestore = false;
                try {
                    mode = fromSeries ? 2 : 1;
                    sectionImmersive = false;
                    if (titleView != null) {
                        titleView.setText(fromSeries ? "Séries" : vodTitle());
                    }
                    ensureVodCatalogVisible(a);
                    try {
                        streamHubRestore = StreamingHubController.isBrowseActive();
                    } catch (Throwable ignored) {}
                    if (!streamHubRestore) {
                        keepHeaderForBrowse(a);
                    }
                    if (detailItem != null && !streamHubRestore) {
                        if (fromSeries) {
                            VodDetailController.showSeries(a, detailItem);
                        } else {
                            VodDetailController.showMovie(a, detailItem);
                        }
                    } else if (StreamingHubController.isBrowseActive()) {
                        restoreStreamingClassicBrowse(a);
                    } else {
                        restoreVodHubHome(a);
                    }
                } catch (Throwable t) {
                    Log.w("XPlayVod", "exitPlayback", t);
                    try {
                        VodDetailController.hide(a);
                    } catch (Throwable ignored) {}
                    try {
                        restoreVodHubHome(a);
                    } catch (Throwable ignored) {}
                    return;
                }
                try {
                    // Focus is set only when the hub home was restored. Side-nav tab 4 is used for
                    // series and 3 for movies when the hub has nothing focusable.
                    if (detailItem == null && !streamHubRestore) {
                        View hub = VodHubController.firstFocusable();
                        if (hub != null) {
                            hub.requestFocus();
                        } else {
                            focusNavTabStayInSection(a, fromSeries ? 4 : 3);
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    private static void restoreVodHubHome(Activity a) {
        if (a == null) return;
        // The generation is incremented on every non-null call, including the streaming and kids
        // early returns below.
        classicBrowseGen++;
        if (StreamingHubController.isBrowseActive()) {
            restoreStreamingClassicBrowse(a);
            return;
        }
        if (kidsActive()) {
            restoreKidsBrowse(a);
            return;
        }
        // Side-nav focus is used except when the catalog is already in series mode. Any mode other
        // than 1 or 2 is forced to movies.
        boolean focusSideNav = mode != 2;
        if (mode != 1 && mode != 2) {
            mode = 1;
            focusSideNav = true;
        }
        try {
            VodDetailController.hide(a);
        } catch (Throwable ignored) {}
        ensureVodCatalogVisible(a);
        setClassicCatalogVisible(false);
        keepHeaderForBrowse(a);
        try {
            VodHubController.show(a, focusSideNav);
        } catch (Throwable t) {
            Log.w("XPlayVod", "restoreVodHubHome", t);
            // If the hub cannot be shown, the classic catalog is made visible again so the screen
            // is not left empty.
            setClassicCatalogVisible(true);
        }
        try {
            highlightTabs(a);
        } catch (Throwable ignored) {}
    }

    private static void restoreKidsBrowse(Activity a) {
        if (a == null) return;
        try {
            VodDetailController.hide(a);
        } catch (Throwable ignored) {}
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {}
        ensureVodCatalogVisible(a);
        setClassicCatalogVisible(false);
        keepHeaderForBrowse(a);
        try {
            highlightTabs(a);
        } catch (Throwable ignored) {}
        boolean grid = false;
        try {
            grid = KidsHomeController.restore(a);
        } catch (Throwable ignored) {}
        // The kids catalog is reopened when restore returns false or throws.
        if (!grid) openKids(a);
    }

    private static void restoreStreamingClassicBrowse(final Activity a) {
        if (a == null) return;
        try {
            VodDetailController.hide(a);
        } catch (Throwable ignored) {}
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {}
        mode = 1;
        HomeController.hide(a);
        ensureVodPanel(a);
        View prev = findByName(a, "channelsContent");
        if (prev != null) prev.setVisibility(View.VISIBLE);
        hideChannelPanelsCompletely(a);
        showVodPanel();
        if (vodRoot != null) vodRoot.bringToFront();
        setChannelPanelsVisible(a, false);
        setClassicCatalogVisible(true);
        try {
            highlightTabs(a);
        } catch (Throwable ignored) {}
        String lastEntry = StreamingHubController.lastBrowseEntry();
        if (lastEntry != null && !lastEntry.isEmpty()) {
            try {
                enterClassicBrowse(a, true, lastEntry);
            } catch (Throwable ignored) {}
        }
        // Immersive mode is entered after the classic browse entry is replayed, so the header hide
        // runs on the restored layout.
        enterImmersiveBrowse(a);
        // This re-applies the layout at 0, 180 and 520 ms to override later layout passes. Each
        // run first checks sectionImmersive, so leaving immersive mode turns off the pending runs
        // without removing the callbacks.
        final Runnable fitAgain = new Runnable() {
            @Override
            public void run() {
                if (!sectionImmersive) return;
                hideHeaderBar(a);
                View prev2 = findByName(a, "channelsContent");
                if (prev2 != null) prev2.setVisibility(View.VISIBLE);
                hideChannelPanelsCompletely(a);
                if (vodRoot != null) {
                    vodRoot.setVisibility(View.VISIBLE);
                    vodRoot.bringToFront();
                }
                try {
                    hidePlayerSurfaceHard(a);
                } catch (Throwable ignored) {}
                View side = findByName(a, "sideAppMenu");
                if (side != null) side.setVisibility(View.GONE);
            }
        };
        MAIN.post(fitAgain);
        MAIN.postDelayed(fitAgain, 180);
        MAIN.postDelayed(fitAgain, 520);
        VodCatalogFocusRestore.schedule(a);
    }

    public static void holdStreamingFullscreen(final Activity a) {
        // This is called before the null check, so the immersive flag and generation change even
        // with a null activity.
        enterImmersiveBrowse(a);
        if (a == null) return;
        final Runnable fit = new Runnable() {
            @Override
            public void run() {
                if (!sectionImmersive) return;
                try {
                    // If the browse check throws, the header is still hidden.
                    if (!StreamingHubController.isBrowseActive()) return;
                } catch (Throwable ignored) {}
                hideHeaderBar(a);
            }
        };
        MAIN.post(fit);
        MAIN.postDelayed(fit, 160);
    }

    public static void enterImmersiveBrowse(final Activity a) {
        // The flag and generation are set before the null check, so callers always leave the
        // section in immersive state.
        sectionImmersive = true;
        immersiveHideGen++;
        if (a == null) return;
        try {
            HomeController.hide(a);
        } catch (Throwable ignored) {}
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {}
        try {
            UniTvShell.showWallpaper(a);
        } catch (Throwable ignored) {}
        installHeaderImmersiveLock(a);
        hideHeaderBar(a);
        try {
            fitVodContentBelowHeader(a);
        } catch (Throwable ignored) {}
        // This repeats the hide at 0, 180 and 480 ms. Like fitAgain, it does nothing once
        // sectionImmersive is cleared.
        final Runnable hideBurst = new Runnable() {
            @Override
            public void run() {
                if (!sectionImmersive) return;
                hideHeaderBar(a);
                try {
                    fitVodContentBelowHeader(a);
                } catch (Throwable ignored) {}
            }
        };
        MAIN.post(hideBurst);
        MAIN.postDelayed(hideBurst, 180);
        MAIN.postDelayed(hideBurst, 480);
    }

    private static void ensureVodCatalogVisible(Activity a) {
        if (a == null) return;
        HomeController.hide(a);
        hideChannelPanelsCompletely(a);
        forceShowHeaderBar(a);
        ensureVodPanel(a);
        showVodPanel();
        setChannelPanelsVisible(a, false);
    }

    private static void hideChannelPanelsCompletely(Activity a) {
        setChannelPanelsVisible(a, false);
        try {
            Field f = a.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            // overlayVisible is forced true, and the preview, category and channel lists are
            // hidden, only outside live mode. The EPG and info panels are hidden in every mode.
            if (mode != 0) f.setBoolean(a, true);
        } catch (Throwable ignored) {}
        View epg = findByName(a, "epgPanel");
        if (epg != null) epg.setVisibility(View.GONE);
        View info = findByName(a, "infoPanel");
        if (info != null) info.setVisibility(View.GONE);
        View preview = findByName(a, "previewColumn");
        if (preview != null && mode != 0) preview.setVisibility(View.GONE);
        View cats = findByName(a, "categoryList");
        if (cats != null && mode != 0) cats.setVisibility(View.GONE);
        View chans = findByName(a, "channelList");
        if (chans != null && mode != 0) chans.setVisibility(View.GONE);
    }

    private static void hideChannelGridToFullscreen(Activity a) {
        if (a == null) return;
        startupLiteBoot = false;
        try {
            LiveBrowsePreviewFit.onFullscreen(a);
        } catch (Throwable ignored) {}
        try {
            // The activity's own hideOverlay is preferred. The fallback below repeats its visible
            // effects by hand only when that method cannot be called.
            Method hideOverlay = a.getClass().getDeclaredMethod("hideOverlay");
            hideOverlay.setAccessible(true);
            hideOverlay.invoke(a);
        } catch (Throwable t) {
            setChannelPanelsVisible(a, false);
            View hdr = findByName(a, "headerBar");
            if (hdr != null) hdr.setVisibility(View.GONE);
            try {
                Field f = a.getClass().getDeclaredField("overlayVisible");
                f.setAccessible(true);
                f.setBoolean(a, false);
            } catch (Throwable ignored) {}
        }
        View pv = findByName(a, "playerView");
        if (pv != null) {
            pv.setVisibility(View.VISIBLE);
            try {
                pv.setAlpha(1f);
            } catch (Throwable ignored) {}
        }
        try {
            UniTvShell.hideWallpaper(a);
        } catch (Throwable ignored) {}
        HomeController.hide(a);
        hideVodPanel(a);
    }

    public static void cancelLiveAbortTimers() {
        keepPlayerHiddenAfterAbort = false;
        liveSurfaceStopGen++;
        // playbackGen changes only when no playback is active, so an ongoing playback keeps its
        // generation.
        if (!playbackActive) {
            playbackGen++;
        }
        if (abortRunnableA != null) {
            MAIN.removeCallbacks(abortRunnableA);
            abortRunnableA = null;
        }
        if (abortRunnableB != null) {
            MAIN.removeCallbacks(abortRunnableB);
            abortRunnableB = null;
        }
    }

    public static void onLiveStreamStarting(final Activity a) {
        cancelLiveAbortTimers();
        suppressLiveAutoplay = false;
        keepPlayerHiddenAfterAbort = false;
        ensureLivePlayerSurface(a);
        try {
            LivePlaybackHelper.restoreAudio(a);
        } catch (Throwable ignored) {}
    }

    /**
     * This returns true for a repeat of the current stable live channel and false while playback
     * is active. Otherwise LiveZapStabilizer decides. Any failure returns false.
     */
    public static boolean onPlayRequest(Activity a, Object stream) {
        try {
            // A null stream is logged as id 0.
            int id = stream != null
                    ? (Integer) stream.getClass().getMethod("getStreamId").invoke(stream)
                    : 0;
            Log.i("XPlayLive", "PLAYER_CHANNEL_SELECTED id=" + id);
            if (isDuplicateLivePlay(a, stream)) return true;
            if (isPlaybackActive()) return false;
            return LiveZapStabilizer.shouldDeferLiveZap(a, stream);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isDuplicateLivePlay(Activity a, Object stream) {
        if (a == null || stream == null || playbackActive) return false;
        try {
            Field f = a.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            Object cur = f.get(a);
            if (cur == null) return false;
            int curId = (Integer) cur.getClass().getMethod("getStreamId").invoke(cur);
            int newId = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
            // The id must be positive, so two items without an id never count as duplicates.
            return curId > 0 && curId == newId && LiveZapStabilizer.isLivePlaybackStable(a);
        } catch (Throwable t) {
            return false;
        }
    }

    public static String resolvePlayUrl(Object repo, Object session, Object stream) {
        if (repo == null || session == null || stream == null) return null;
        try {
            int id = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
            String url;
            // Mode 1 builds a movie URL and mode 2 a series URL. Mode 0 and any other value fall
            // through to the live URL.
            if (mode == 1) {
                url = buildVodPlayUrl(repo, session, id);
                logStreamTarget(session, url, id);
                return url;
            }
            if (mode == 2) {
                url = buildSeriesPlayUrl(repo, session, id);
                logStreamTarget(session, url, id);
                return url;
            }
            url = (String) repo.getClass().getMethod("buildLiveUrl", session.getClass(), int.class)
                    .invoke(repo, session, id);
            logStreamTarget(session, url, id);
            return url;
        } catch (Throwable t) {
            Log.w("XPlayLive", "PLAYER_ERROR resolve");
            return null;
        }
    }

    private static void logStreamTarget(Object session, String url, int id) {
        String host = "";
        String kind = "other";
        try {
            if (session != null) {
                Object srv = session.getClass().getMethod("getServerBase").invoke(session);
                if (srv != null) {
                    Uri su = Uri.parse(String.valueOf(srv));
                    if (su.getHost() != null) host = su.getHost();
                }
            }
            if (url == null || url.length() == 0) {
                Log.w("XPlayLive", "PLAYER_ERROR empty_url id=" + id + " host=" + host);
                return;
            }
            String lower = url.toLowerCase(Locale.US);
            if (lower.contains("http://http") || lower.contains("https://http")
                    || lower.contains("http://https") || lower.contains("https://https")) {
                kind = "dup_scheme";
            } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
                if (lower.contains("/live/")) kind = "live";
                else if (lower.contains("/movie/")) kind = "movie";
                else if (lower.contains("/series/")) kind = "series";
            } else {
                kind = "no_scheme";
            }
            Uri uu = Uri.parse(url);
            // A host parsed from the URL replaces the session's server host in the log.
            if (uu.getHost() != null && uu.getHost().length() > 0) host = uu.getHost();
        } catch (Throwable ignored) {}
        // These lines are logged even after an exception, using whatever host and kind were set
        // before it.
        Log.i("XPlayLive", "PLAYER_STREAM_URL host=" + host
                + " id=" + id + " kind=" + kind);
        Log.i("XPlayLive", "PLAYER_SERVER host=" + host);
    }

    public static String resolveDetailPreviewUrl(Activity a, Object stream, boolean series) {
        if (a == null || stream == null) return null;
        try {
            int id = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
            if (id <= 0) return null;
            // Prefs and the repository are created for every call. Any failure, including a
            // missing session, returns null.
            Object prefs = Class.forName("com.zendavex.br.data.Prefs").getConstructor(Context.class).newInstance(a);
            Object session = prefs.getClass().getMethod("getSession").invoke(prefs);
            Object repo = Class.forName("com.zendavex.br.network.XtreamRepository").getConstructor().newInstance();
            String url = series ? buildSeriesPlayUrl(repo, session, id) : buildVodPlayUrl(repo, session, id);
            if (url != null) {
                try {
                    // If protecting the URL fails, the unprotected URL is returned.
                    url = protectPlayUrl(a, url);
                } catch (Throwable ignored) {}
            }
            return url;
        } catch (Throwable t) {
            Log.w("XPlayVod", "resolveDetailPreviewUrl", t);
            return null;
        }
    }

    private static String buildVodPlayUrl(Object repo, Object session, int id) {
        try {
            // The extension comes from the local map, then the repository map, then "mp4". For
            // example, id 42 with no entry in either map gets "mp4".
            String ext = movieExt.get(id);
            if (ext == null || ext.isEmpty()) ext = peekRepoExtMap("movieExtensions", id);
            if (ext == null || ext.isEmpty()) ext = "mp4";
            try {
                return (String) repo.getClass().getMethod("buildVodUrl",
                        session.getClass(), int.class, String.class).invoke(repo, session, id, ext);
            } catch (NoSuchMethodException e) {
                return (String) repo.getClass().getMethod("buildVodUrl",
                        session.getClass(), int.class).invoke(repo, session, id);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static String buildSeriesPlayUrl(Object repo, Object session, int id) {
        try {
            String ext = episodeExt.get(id);
            // Episode extensions follow the same lookup order as movies: local map, repository
            // map, then "mp4".
            if (ext == null || ext.isEmpty()) ext = peekRepoExtMap("episodeExtensions", id);
            if (ext == null || ext.isEmpty()) ext = "mp4";
            try {
                return (String) repo.getClass().getMethod("buildSeriesUrl",
                        session.getClass(), int.class, String.class).invoke(repo, session, id, ext);
            } catch (NoSuchMethodException e) {
                return (String) repo.getClass().getMethod("buildSeriesUrl",
                        session.getClass(), int.class).invoke(repo, session, id);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads a static map field, found by name on XtreamRepository, and looks up the boxed stream
     * id. Dots and outer spaces are stripped, so ".mkv " gives "mkv". It returns null when the
     * class or field is absent, the field is not a Map, the key is missing, the result is empty,
     * or anything throws.
     */
    private static String peekRepoExtMap(String fieldName, int streamId) {
        try {
            Class<?> repo = Class.forName("com.zendavex.br.network.XtreamRepository");
            Field field = repo.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object map = field.get(null);
            if (!(map instanceof Map)) {
                return null;
            }
            Object value = ((Map<?, ?>) map).get(streamId);
            if (value == null) {
                return null;
            }
            String ext = String.valueOf(value).replace(".", "").trim();
            return ext.isEmpty() ? null : ext;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Switches the current stream to the next extension in PLAY_EXT_FAILOVER and schedules a
     * replay. It returns false when there is no activity, no active playback, no readable stream
     * id, or no extension left to try.
     */
    public static boolean tryExtensionFailover(final Activity activity) {
        if (activity == null || !playbackActive || playbackItem == null) {
            return false;
        }
        int streamId = 0;
        try {
            // Any failure here, including a null Integer during unboxing, leaves streamId at 0,
            // which stops the failover below.
            streamId = (Integer) playbackItem.getClass().getMethod("getStreamId").invoke(playbackItem);
        } catch (Throwable ignored) {
        }
        if (streamId <= 0) {
            return false;
        }
        // A stream with nothing cached is treated as mp4, so mp4 is never the first retry.
        String current = playbackFromSeries ? episodeExt.get(streamId) : movieExt.get(streamId);
        if (current == null || current.isEmpty()) {
            current = "mp4";
        }
        current = current.replace(".", "").toLowerCase(Locale.ROOT);
        // The attempt counter carries over only while the same stream keeps failing; a different
        // id starts again at 0.
        if (streamId != lastFailStreamId) {
            lastFailStreamId = streamId;
            failoverAttempt = 0;
        }
        // Pick the failoverAttempt-th extension that differs from the current one.
        String next = null;
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        seen.add(current);
        int skipped = 0;
        for (String ext : PLAY_EXT_FAILOVER) {
            String n = ext.toLowerCase(Locale.ROOT);
            if (seen.contains(n)) {
                continue;
            }
            if (skipped == failoverAttempt) {
                next = n;
                break;
            }
            skipped++;
        }
        if (next == null) {
            return false;
        }
        // The counter is incremented only when a candidate was found, so an exhausted list keeps
        // returning false until reset.
        failoverAttempt++;
        Log.w("XPlayVod", "ext failover id=" + streamId + " from=" + current + " to=" + next + " attempt="
                + failoverAttempt);
        if (playbackFromSeries) {
            cacheEpisodeExt(streamId, next);
        } else {
            cacheMovieExt(streamId, next);
        }
        try {
            // The player is prepared for new media before the retry is queued. A failure here does
            // not stop the retry.
            VodPlayerController.prepareForNewMedia(activity);
        } catch (Throwable ignored2) {
        }
        // This flag is set before the retry is posted, so it is already true when
        // retryLastPlayback runs.
        skipFailoverReset = true;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Playback may stop between posting and running; in that case the retry is
                // dropped.
                if (!playbackActive) {
                    return;
                }
                retryLastPlayback(activity);
            }
        });
        return true;
    }

    /**
     * Clears the per-stream attempt tracking so the next failure starts from attempt 0.
     */
    public static void resetExtensionFailover() {
        lastFailStreamId = 0;
        lastFailExt = "";
        failoverAttempt = 0;
    }

    /**
     * Only fills a missing cache entry. A cached extension, including one chosen by failover, is
     * never overwritten here, and any error leaves the cache unchanged.
     */
    private static void peekExtBeforePlay(Activity activity, Object stream, boolean series) {
        if (stream == null) {
            return;
        }
        int streamId = 0;
        try {
            streamId = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
        } catch (Throwable ignored) {
        }
        if (streamId <= 0) {
            return;
        }
        if (series) {
            if (episodeExt.containsKey(streamId)) {
                return;
            }
            try {
                String ext = VodDetailController.peekExtensionForPlay(streamId, true);
                if (ext != null && !ext.isEmpty()) {
                    cacheEpisodeExt(streamId, ext);
                }
            } catch (Throwable ignored) {
            }
            return;
        }
        if (movieExt.containsKey(streamId)) {
            return;
        }
        try {
            String ext = VodDetailController.peekExtensionForPlay(streamId, false);
            if (ext != null && !ext.isEmpty()) {
                cacheMovieExt(streamId, ext);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Movies get a second chance through the VOD info request when the quick peek found nothing.
     * Series stop after the peek.
     */
    private static void ensureExtBeforePlay(Activity activity, Object stream, boolean series) {
        peekExtBeforePlay(activity, stream, series);
        if (activity == null || stream == null || series) {
            return;
        }
        int streamId = 0;
        try {
            streamId = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
        } catch (Throwable ignored) {
        }
        if (streamId <= 0 || movieExt.containsKey(streamId)) {
            return;
        }
        try {
            String body = VodDetailController.fetchVodInfoBodyPublic(activity, streamId);
            if (body == null || body.isEmpty()) {
                return;
            }
            // The extension is taken from movie_data first, then info, then a top-level
            // container_extension. The first non-empty value wins.
            JSONObject root = new JSONObject(body);
            JSONObject info = root.optJSONObject("movie_data");
            if (info == null) {
                info = root.optJSONObject("info");
            }
            String ext = null;
            if (info != null) {
                ext = info.optString("container_extension", "");
            }
            if ((ext == null || ext.isEmpty()) && root.has("container_extension")) {
                ext = root.optString("container_extension", "");
            }
            // A value made only of spaces is not cached.
            if (ext != null && !ext.trim().isEmpty()) {
                cacheMovieExt(streamId, ext);
                Log.i("XPlayVod", "ensureExt id=" + streamId + " ext=" + ext);
            }
        } catch (Throwable e) {
            Log.w("XPlayVod", "ensureExt: " + e.getMessage());
        }
    }

    /**
     * Fire-and-forget request to the preview URL, run on the IO pool. Only the status code is
     * logged; nothing is returned or cached.
     */
    public static void warmCinemaUrl(final Activity activity, final Object stream, final boolean series) {
        if (activity == null || stream == null) {
            return;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                HttpURLConnection conn = null;
                try {
                    String url = resolveDetailPreviewUrl(activity, stream, series);
                    if (url == null || url.isEmpty()) {
                        return;
                    }
                    try {
                        url = protectPlayUrl(activity, url);
                    } catch (Throwable ignored) {
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Each timeout is 3.5 s, so a dead host holds one of the two pool threads for
                    // several seconds at most.
                    conn.setConnectTimeout(3500);
                    conn.setReadTimeout(3500);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    // Asks for a single byte, and at most one byte is read. The error stream is
                    // read for 4xx and 5xx codes, because getInputStream throws for those.
                    conn.setRequestProperty("Range", "bytes=0-0");
                    conn.connect();
                    int code = conn.getResponseCode();
                    if (code >= 400) {
                        in = conn.getErrorStream();
                    } else {
                        in = conn.getInputStream();
                    }
                    if (in != null) {
                        in.read();
                    }
                    Log.i("XPlayVod", "warmCinema code=" + code + " series=" + series);
                } catch (Throwable e) {
                    Log.w("XPlayVod", "warmCinema: " + e.getMessage());
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * If DnsProtectionEngine throws, the URL is returned unchanged.
     */
    public static String protectPlayUrl(Context ctx, String url) {
        try {
            return DnsProtectionEngine.protectUrl(ctx, url);
        } catch (Throwable ignored) {
            return url;
        }
    }

    /**
     * Inserts a "Streaming" header button right after btnFutebol, styled after btnCanais. Any
     * earlier button with the same tag is removed first, so repeated calls do not stack buttons.
     * Without both anchor views nothing is added.
     */
    private static void installStreamingButton(final Activity activity) {
        if (activity == null)
            return;

        try {
            View old = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_streaming");

            if (old != null) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        } catch (Throwable ignored) {
        }

        View futebol = findByName(activity, "btnFutebol");
        View canais = findByName(activity, "btnCanais");

        if (futebol == null || canais == null)
            return;
        if (futebol.getParent() == null)
            return;

        ViewGroup parent = (ViewGroup) futebol.getParent();

        LinearLayout button = buildHeaderButton(activity, canais, "Streaming", null);
        button.setTag("xplay_btn_streaming");

        try {
            button.setContentDescription("Streaming");
        } catch (Throwable ignored) {
        }

        if (button.getId() == View.NO_ID) {
            button.setId(View.generateViewId());
        }

        ViewGroup.LayoutParams source = canais.getLayoutParams();

        if (source != null) {
            try {
                // The params are copied through the copy constructor of their runtime class, so
                // the parent keeps its own LayoutParams type.
                Object params = source.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(source);

                // The field names are ConstraintLayout ones: -1 clears a constraint and 0 refers
                // to the parent. Height 0, with top and bottom tied to the parent, stretches the
                // button to the parent's height.
                setIntField(params, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(params, "height", 0);

                setIntField(params, "startToStart", -1);
                setIntField(params, "endToEnd", -1);
                setIntField(params, "endToStart", -1);
                setIntField(params, "rightToLeft", -1);

                setIntField(params, "topToTop", 0);
                setIntField(params, "bottomToBottom", 0);

                if (futebol.getId() != View.NO_ID) {
                    setIntField(params, "startToEnd", futebol.getId());
                    setIntField(params, "leftToRight", futebol.getId());
                }

                if (source instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams sourceMargin = (ViewGroup.MarginLayoutParams) source;
                    ViewGroup.MarginLayoutParams targetMargin = (ViewGroup.MarginLayoutParams) params;

                    targetMargin.topMargin = sourceMargin.topMargin;
                    targetMargin.bottomMargin = sourceMargin.bottomMargin;
                    targetMargin.leftMargin = 0;
                    targetMargin.rightMargin = 0;
                }

                button.setLayoutParams((ViewGroup.LayoutParams) params);

            } catch (Throwable ignored) {
                // Fallback when any reflective step throws. It uses btnFutebol's height, or 36 dp
                // before layout; at density 2.0 that is 72 px.
                int height = futebol.getHeight() > 0
                        ? futebol.getHeight()
                        : Math.round(activity.getResources().getDisplayMetrics().density * 36f);

                button.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height));
            }
        }

        // Insertion at an explicit index can throw; in that case the button is appended at the end
        // of the parent.
        int index = parent.indexOfChild(futebol) + 1;

        try {
            parent.addView(button, index);
        } catch (Throwable ignored) {
            parent.addView(button);
        }

        button.setPadding(
                canais.getPaddingLeft(),
                canais.getPaddingTop(),
                canais.getPaddingRight(),
                canais.getPaddingBottom());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each header button has a fixed nav index (Streaming 2, Filmes 3, Series 4,
                    // Play Music 8). It is marked before the screen opens and focused again
                    // afterwards.
                    markStayOnHeaderNav(2);
                    v.requestFocus();
                    openStreaming(activity);
                    refocusNavTab(activity, 2);
                } catch (Throwable e) {
                    Log.e("XPlayVod", "open Streaming", e);
                }
            }
        });

        parent.requestLayout();
    }

    /**
     * Filmes goes after the Streaming button when present, otherwise after btnFutebol. Other
     * titles go after Filmes, then Streaming, then btnFutebol. The chain only forms if the buttons
     * are installed in that order.
     */
    private static void installHeaderButton(final Activity activity, String tag, String title, final boolean isFilmes) {
        View old = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (old != null) {
            try {
                ((ViewGroup) old.getParent()).removeView(old);
            } catch (Throwable ignored) {
            }
        }

        View anchor = findByName(activity, "btnFutebol");
        View canais = findByName(activity, "btnCanais");
        if (anchor == null || canais == null)
            return;
        if (anchor.getParent() == null)
            return;
        ViewGroup parent = (ViewGroup) anchor.getParent();

        if (isFilmes) {
            View streaming = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_streaming");
            if (streaming != null) {
                anchor = streaming;
            }
        } else {
            View filmes = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_filmes");

            if (filmes == null) {
                filmes = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_streaming");
            }

            if (filmes == null) {
                filmes = anchor;
            }

            if (filmes == null) {
                filmes = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            }

            if (filmes != null) {
                anchor = filmes;
            }
        }

        LinearLayout button = buildHeaderButton(activity, canais, title, null);
        button.setTag(tag);

        if (button.getId() == View.NO_ID) {
            button.setId(View.generateViewId());
        }

        ViewGroup.LayoutParams source = canais.getLayoutParams();

        if (source != null) {
            try {
                Object params = source.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(source);

                setIntField(params, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(params, "height", 0);

                setIntField(params, "startToStart", -1);
                setIntField(params, "endToEnd", -1);
                setIntField(params, "endToStart", -1);
                setIntField(params, "rightToLeft", -1);

                setIntField(params, "topToTop", 0);
                setIntField(params, "bottomToBottom", 0);

                setIntField(params, "startToEnd", anchor.getId());
                setIntField(params, "leftToRight", anchor.getId());
                if (source instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams sourceMargin = (ViewGroup.MarginLayoutParams) source;
                    ViewGroup.MarginLayoutParams targetMargin = (ViewGroup.MarginLayoutParams) params;
                    targetMargin.topMargin = sourceMargin.topMargin;
                    targetMargin.bottomMargin = sourceMargin.bottomMargin;
                    targetMargin.leftMargin = 0;
                    targetMargin.rightMargin = 0;
                }

                button.setLayoutParams((ViewGroup.LayoutParams) params);
            } catch (Throwable ignored) {
                int height = canais.getHeight() > 0 ? canais.getHeight()
                        : Math.round(activity.getResources().getDisplayMetrics().density * 36f);
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
            }
        }

        // The parent is btnFutebol's parent. If the chosen anchor is not its child, indexOfChild
        // returns -1 and the button is inserted at index 0.
        int index = parent.indexOfChild(anchor) + 1;
        try {
            parent.addView(button, index);
        } catch (Throwable ignored) {
            parent.addView(button);
        }

        button.setPadding(
                canais.getPaddingLeft(),
                canais.getPaddingTop(),
                canais.getPaddingRight(),
                canais.getPaddingBottom());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final int navIdx = isFilmes ? 3 : 4;

                    markStayOnHeaderNav(navIdx);
                    v.requestFocus();

                    if (isFilmes) {
                        openFilmes(activity);
                    } else {
                        openSeries(activity);
                    }

                    refocusNavTab(activity, navIdx);
                } catch (Throwable e) {
                    Log.e("XPlayVod", "open failed", e);
                    Toast.makeText(activity, "Erro ao abrir catálogo.", Toast.LENGTH_LONG).show();
                }
            }
        });

        parent.requestLayout();
    }

    /**
     * Placed after the Kids button, or after Series when Kids is absent, within that anchor's own
     * parent. It still needs btnCanais for its styling.
     */
    private static void installPlayMusicButton(final Activity activity) {
        if (activity == null)
            return;

        try {
            View old = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_play_music");

            if (old != null) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        } catch (Throwable ignored) {
        }

        View anchor = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_kids");

        if (anchor == null) {
            anchor = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_series");
        }

        View canais = findByName(activity, "btnCanais");

        if (anchor == null || canais == null)
            return;
        if (anchor.getParent() == null)
            return;

        ViewGroup parent = (ViewGroup) anchor.getParent();

        LinearLayout button = buildHeaderButton(activity, canais, "Play Music", null);
        button.setTag("xplay_btn_play_music");

        try {
            button.setContentDescription("Play Music");
        } catch (Throwable ignored) {
        }

        if (button.getId() == View.NO_ID) {
            button.setId(View.generateViewId());
        }

        ViewGroup.LayoutParams source = canais.getLayoutParams();

        if (source != null) {
            try {
                Object params = source.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(source);

                setIntField(params, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(params, "height", 0);

                setIntField(params, "startToStart", -1);
                setIntField(params, "endToEnd", -1);
                setIntField(params, "endToStart", -1);
                setIntField(params, "rightToLeft", -1);

                setIntField(params, "topToTop", 0);
                setIntField(params, "bottomToBottom", 0);

                if (anchor.getId() != View.NO_ID) {
                    setIntField(params, "startToEnd", anchor.getId());
                    setIntField(params, "leftToRight", anchor.getId());
                }

                if (source instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams sourceMargin = (ViewGroup.MarginLayoutParams) source;
                    ViewGroup.MarginLayoutParams targetMargin = (ViewGroup.MarginLayoutParams) params;

                    targetMargin.topMargin = sourceMargin.topMargin;
                    targetMargin.bottomMargin = sourceMargin.bottomMargin;
                    targetMargin.leftMargin = 0;
                    targetMargin.rightMargin = 0;
                }

                button.setLayoutParams((ViewGroup.LayoutParams) params);

            } catch (Throwable ignored) {
                int height = canais.getHeight() > 0
                        ? canais.getHeight()
                        : Math.round(activity.getResources().getDisplayMetrics().density * 36f);

                button.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height));
            }
        }

        int index = parent.indexOfChild(anchor) + 1;

        try {
            parent.addView(button, index);
        } catch (Throwable ignored) {
            parent.addView(button);
        }

        button.setPadding(
                canais.getPaddingLeft(),
                canais.getPaddingTop(),
                canais.getPaddingRight(),
                canais.getPaddingBottom());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    markStayOnHeaderNav(8);
                    v.requestFocus();
                    openPlayMusic(activity);
                    refocusNavTab(activity, 8);
                } catch (Throwable e) {
                    Log.e("XPlayVod", "open Play Music", e);
                }
            }
        });

        parent.requestLayout();
    }

    private static void openPlayMusic(Activity a) {
        if (a == null) return;
        android.util.Log.i("XPlayVod", "openPlayMusic");
        cancelFocusInicioTasks();
        setNavOrigin(8);
        try { com.zendavex.br.inject.WatchHistoryController.dismiss(a); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.hide(a); } catch (Throwable ignored) {}
        try { StreamingHubController.hide(); StreamingHubController.clearBrowse(); } catch (Throwable ignored) {}
        try { VodHubController.hide(); } catch (Throwable ignored) {}
        forceStopLiveForBrowse(a);
        stopSectionPlayback(a);
        catalogGen++;
        releaseUiForModeSwitch(false, false, false);
        mode = 5;
        episodeBrowse = false;
        liveGridFromPlayerOk = false;
        liveSearchActive = false;
        hideCatalogKeyboardOverlay(a);
        HomeController.hide(a);
        hideLiveUi(a);
        hideChannelPanelsCompletely(a);
        forceStopLiveForBrowse(a);
        forceHidePlayMusicRoot(a);
        clearStayOnHeaderNav();
        sectionImmersive = false;
        try { ensureVodPanel(a); } catch (Throwable ignored) {}
        try { showVodPanel(); } catch (Throwable ignored) {}
        try { VodHubController.hide(); } catch (Throwable ignored) {}
        try { setClassicCatalogVisible(false); } catch (Throwable ignored) {}
        keepHeaderForBrowse(a);
        highlightTabs(a);
        // Each open takes a new generation; showPlayMusicHeader also bumps it, so a queued re-show
        // from an older open or a later BACK to the header is dropped.
        final int musicGen = ++playMusicOpenGen;
        try {
            PlayMusicHub.show(a);
            // Shows the hub a second time on the next main-loop pass, but only if this is still
            // the latest open and the mode is still 5.
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (musicGen != playMusicOpenGen) return;
                    if (mode != 5) return;
                    keepHeaderForBrowse(a);
                    PlayMusicHub.show(a);
                }
            });
        } catch (Throwable t) {
            android.util.Log.e("XPlayVod", "PlayMusicHub.show", t);
            android.widget.Toast.makeText(a, "Play Music indisponível.", android.widget.Toast.LENGTH_LONG).show();
            mode = 0;
            suppressLiveAutoplay = false;
            keepHeaderForBrowse(a);
        }
        // After 1200 ms the autoplay block is lifted only if music mode was left and no session is
        // active; otherwise it stays set.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mode != 5 && !playMusicSessionActive()) {
                    suppressLiveAutoplay = false;
                }
            }
        }, 1200L);
    }

    /** Foca conteúdo do play music (chips), evitando seleção inicial no header. */
    private static void focusPlayMusicContent(Activity a) {
        if (a == null) return;
        try {
            // The v10 tag is tried first, then the plain tag; focusPlayMusicContent and
            // findPlayMusicRoot use the same order.
            View root = a.getWindow().getDecorView().findViewWithTag("xplay_play_music_root_v10");
            if (root == null) root = a.getWindow().getDecorView().findViewWithTag("xplay_play_music_root");
            if (root == null) return;
            // The root itself must not take focus; with FOCUS_AFTER_DESCENDANTS it is used only
            // when no descendant can be focused.
            root.setFocusable(false);
            if (root instanceof ViewGroup)
                ((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            View first = root.findFocus();
            if (first == null) first = findFirstFocusable(root);
            if (first != null) first.requestFocus();
            else root.requestFocus();
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first, pre-order search that can return the view itself. Only each view's own
     * visibility is checked, not its ancestors'.
     */
    private static View findFirstFocusable(View v) {
        if (v == null) return null;
        if (v.isFocusable() && v.getVisibility() == View.VISIBLE && v.isEnabled()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View r = findFirstFocusable(vg.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Fullscreen clip mode. */
    public static void holdLiveForMusicClip() {
        // Sets the same autoplay and hidden-player flags that showPlayMusicHeader sets.
        suppressLiveAutoplay = true;
        keepPlayerHiddenAfterAbort = true;
        try { playbackActive = false; } catch (Throwable ignored) {}
    }

    private static void hidePlayMusic(Activity a) {
        try {
            // Reached by reflection, so a missing screen class is ignored and the hub is still
            // hidden.
            Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                .getMethod("hide", Activity.class).invoke(null, a);
        } catch (Throwable ignored) {}
        try { PlayMusicHub.hide(); } catch (Throwable ignored) {}
    }

    /**
     * Fecha player / busca / painel antes de navegar no header.
     * @return true se consumiu o BACK (overlay/player fechado)
     */
    private static boolean playMusicHandleBack(Activity a) {
        // Handlers are tried in order: search overlay, clip player, embed player, hub. Each lookup
        // has its own try, so a missing class or method just falls through to the next one.
        try {
            Object r = Class.forName("com.zendavex.br.inject.PlayMusicSearchOverlay")
                .getMethod("handleBack", Activity.class).invoke(null, a);
            if (r instanceof Boolean && (Boolean) r) return true;
        } catch (Throwable ignored) {}
        try {
            Class<?> cmp = Class.forName("com.zendavex.br.inject.ClipsMusicPlayer");
            Object r = cmp.getMethod("handleBack", Activity.class).invoke(null, a);
            if (r instanceof Boolean && (Boolean) r) return true;
            // A clip player that wants to keep the session also consumes BACK, even when its own
            // handleBack returned false.
            Object keep = cmp.getMethod("shouldKeepPlayMusicSession").invoke(null);
            if (keep instanceof Boolean && (Boolean) keep) return true;
        } catch (Throwable ignored) {}
        try {
            Object r = Class.forName("com.zendavex.br.inject.YouTubeEmbedPlayer")
                .getMethod("handleBack", Activity.class).invoke(null, a);
            if (r instanceof Boolean && (Boolean) r) return true;
        } catch (Throwable ignored) {}
        if (PlayMusicHub.handleBack(a)) return true;
        if (PlayMusicHub.isShowing()) {
            // BACK presses inside the short window after moving to the header are swallowed, so a
            // burst of BACKs stops at the header instead of leaving the section.
            if (android.os.SystemClock.uptimeMillis() < consumeMusicHeaderBackUntilMs) return true;
            // First BACK with the hub showing and focus still in the content moves focus to the
            // header and consumes the key; a BACK already on the header returns false.
            if (!isHeaderFocusActive(a)) {
                consumeMusicHeaderBackUntilMs = android.os.SystemClock.uptimeMillis() + 450L;
                sectionImmersive = false;
                try { keepHeaderForBrowse(a); } catch (Throwable ignored) {}
                try { focusNavTabStayInSection(a, 5); } catch (Throwable ignored) {}
                return true;
            }
            return false;
        }
        if (android.os.SystemClock.uptimeMillis() < consumeMusicHeaderBackUntilMs) return true;
        boolean musicOpen = playMusicSessionActive() || isPlayMusicRootOnScreen(a);
        // Nothing music-related is open and the mode is not 5, so BACK is left to the caller.
        if (!musicOpen && mode != 5) return false;
        if (!musicOpen) {
            // In mode 5 with no music root visible, BACK on the header is not consumed; elsewhere
            // it first brings up the header.
            if (isHeaderFocusActive(a)) return false;
            showPlayMusicHeader(a);
            return true;
        }
        showPlayMusicHeader(a);
        return true;
    }

    /** BACK com root play music visível ou já no header: volta só 1 nível (dashboard). */
    private static void showPlayMusicHeader(Activity a) {
        if (a == null) return;
        // Bumping the generation cancels any re-show still queued by openPlayMusic.
        playMusicOpenGen++;
        // Opens a 500 ms window in which further BACKs are consumed by playMusicHandleBack.
        consumeMusicHeaderBackUntilMs = android.os.SystemClock.uptimeMillis() + 500L;
        try { hidePlayMusic(a); } catch (Throwable ignored) {}
        forceHidePlayMusicRoot(a);
        try { PlayMusicNowBar.hide(); } catch (Throwable ignored) {}
        try { HomeController.hide(a); } catch (Throwable ignored) {}
        suppressLiveAutoplay = true;
        keepPlayerHiddenAfterAbort = true;
        try {
            View pv = findByName(a, "playerView");
            if (pv != null) { pv.setVisibility(View.GONE); pv.setAlpha(0f); }
        } catch (Throwable ignored) {}
        sectionImmersive = false;
        setNavOrigin(5);
        try { keepHeaderForBrowse(a); } catch (Throwable ignored) {}
        try { focusNavTabStayInSection(a, 5); } catch (Throwable ignored) {}
    }

    private static boolean isPlayMusicRootOnScreen(Activity a) {
        View root = findPlayMusicRoot(a);
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    private static void forceHidePlayMusicRoot(Activity a) {
        View root = findPlayMusicRoot(a);
        if (root != null) root.setVisibility(View.GONE);
    }

    private static View findPlayMusicRoot(Activity a) {
        if (a == null) return null;
        try {
            View v = a.getWindow().getDecorView().findViewWithTag("xplay_play_music_root_v10");
            if (v == null) v = a.getWindow().getDecorView().findViewWithTag("xplay_play_music_root");
            return v;
        } catch (Throwable ignored) { return null; }
    }

    private static boolean playMusicSessionActive() {
        try {
            Object active = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                .getMethod("isSessionActive").invoke(null);
            return active instanceof Boolean && (Boolean) active;
        } catch (Throwable ignored) { return mode == 5; }
    }

    /** Linha dos botões de fim (Reconectar) à direita do header. */
    private static ViewGroup findEndIconRow(Activity a) {
        View account = findByName(a, "btnAccount");
        if (account == null || !(account.getParent() instanceof ViewGroup)) return null;
        ViewGroup row = (ViewGroup) account.getParent();
        return row instanceof LinearLayout && ((LinearLayout) row).getOrientation() == LinearLayout.HORIZONTAL
            ? row : row;
    }

    private static LinearLayout buildEndIconButton(Activity a, String tagName, String contentDesc, String iconDrawableName) {
        float d = a.getResources().getDisplayMetrics().density;
        int iconPx = HeaderNavStyle.endIconPx(a);
        int padPx = Math.round(8 * d);
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setTag(tagName);
        try { row.setContentDescription(contentDesc); } catch (Throwable ignored) {}
        // A new LinearLayout has NO_ID, so this always assigns a generated id.
        if (row.getId() == View.NO_ID) row.setId(View.generateViewId());
        row.setFocusable(true);
        row.setClickable(true);
        row.setFocusableInTouchMode(false);
        // The row takes focus as one unit; the icon is made non-focusable below and can never get
        // focus.
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setBackgroundColor(0);
        row.setPadding(padPx, padPx, padPx, padPx);
        disableDefaultFocusHighlight(row);

        ImageView icon = new ImageView(a);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setFocusable(false);
        icon.setClickable(false);
        try {
            Drawable d2 = HeaderNavStyle.loadArt(a, iconDrawableName, iconPx);
            if (d2 != null) {
                // mutate() keeps the tint from changing other users of the same drawable state.
                d2 = d2.mutate();
                d2.setColorFilter(-10443270, android.graphics.PorterDuff.Mode.SRC_IN);
                icon.setImageDrawable(d2);
            } else {
                // Fallback when the art loader returns null: look up the drawable by name.
                // getIdentifier returns 0 when it is not found, and then no image is set.
                int resId = a.getResources().getIdentifier(iconDrawableName, "drawable", a.getPackageName());
                if (resId != 0) icon.setImageResource(resId);
            }
            icon.setColorFilter(-10443270, android.graphics.PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignored) {}
        row.addView(icon, new LinearLayout.LayoutParams(iconPx, iconPx));
        return row;
    }

    private static void installReconectarButton(final Activity a) {
        if (a == null) return;
        // Any earlier button is removed first, so repeated installs leave a single instance.
        View existing = a.getWindow().getDecorView().findViewWithTag("xplay_btn_reconectar");
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); } catch (Throwable ignored) {}
        }
        ViewGroup row = findEndIconRow(a);
        if (row == null) return;
        LinearLayout reconectar = buildEndIconButton(a, "xplay_btn_reconectar", "Reconectar", "ic_nav_reconnect");
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMarginEnd(Math.round(2 * d));
        // Put first in the row; if indexed insertion throws, append instead.
        try { row.addView(reconectar, 0, lp); } catch (Throwable e) { row.addView(reconectar, lp); }
        reconectar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.requestFocus();
                runReconnect(a);
            }
        });
        row.requestLayout();
    }

    private static void installRenovacaoButton(final Activity a) {
        if (a == null) return;
        View existing = a.getWindow().getDecorView().findViewWithTag("xplay_btn_renovacao");
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); } catch (Throwable ignored) {}
        }
        ViewGroup row = findEndIconRow(a);
        View reconectar = a.getWindow().getDecorView().findViewWithTag("xplay_btn_reconectar");
        if (row == null) return;
        LinearLayout renovacao = buildEndIconButton(a, "xplay_btn_renovacao", "Renovação", "ic_end_money");
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMarginEnd(Math.round(2 * d));
        // Placed right after Reconectar when both share the row, e.g. Reconectar at 0 gives index
        // 1; otherwise placed first.
        int ri = reconectar != null && reconectar.getParent() == row ? row.indexOfChild(reconectar) + 1 : 0;
        try { row.addView(renovacao, ri, lp); } catch (Throwable e) { row.addView(renovacao, lp); }
        renovacao.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.requestFocus();
                try { RenewOverlayController.show(a); } catch (Throwable t) {
                    android.util.Log.w("XPlayVod", "renovacao", t);
                }
            }
        });
        row.requestLayout();
        // The overlay prefetch waits 2.5 s after the button is installed.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                try { RenewOverlayController.prefetch(a); } catch (Throwable ignored) {}
            }
        }, 2500L);
    }

    private static void runReconnect(final Activity a) {
        if (a == null) return;
        try {
            // getDeclaredMethod searches only the activity's exact runtime class, not its
            // superclasses. On success the helper is not tried.
            java.lang.reflect.Method reload = a.getClass().getDeclaredMethod("reloadContent");
            reload.setAccessible(true);
            reload.invoke(a);
            return;
        } catch (Throwable ignored) {}
        try {
            Class<?> helper = Class.forName("com.zendavex.br.ui.ReconnectHelper");
            Object inst = helper.getField("INSTANCE").get(null);
            Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
            // Kotlin object reached through its INSTANCE field; a null callback is passed as the
            // Function1 argument.
            helper.getMethod("start", Activity.class, fn1).invoke(inst, a, null);
        } catch (Throwable t) {
            android.util.Log.w("XPlayVod", "reconnect failed", t);
            // Shown only when both the reload and the helper path fail.
            Toast.makeText(a, "Não foi possível reconectar agora.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Chama quando reconstruímos o menu superior. */
    public static void invalidateHeaderChainCache() {
        sHeaderChainCachedGen = -1;
        sHeaderChainCache = null;
        sHeaderChainAct = null;
    }

    private static View[] collectHeaderChain(Activity a) {
        if (a == null) return new View[0];
        // The cache is reused only for the same Activity instance and the same generation;
        // invalidateHeaderChainCache nulls it and forces a rescan.
        if (sHeaderChainCache != null && sHeaderChainAct == a && sHeaderChainCachedGen == sHeaderChainGen) {
            return sHeaderChainCache;
        }
        View root = a.getWindow().getDecorView();
        // Slot positions are fixed. NAV_MENU_ORDER, resolveHeaderUpTarget and resolveActiveNavTab
        // index into this array by number, and a slot is null when its view is absent.
        sHeaderChainCache = new View[] {
            findByName(a, "btnCanais"),             // 0
            findByName(a, "btnFutebol"),            // 1
            root.findViewWithTag("xplay_btn_streaming"), // 2
            root.findViewWithTag("xplay_btn_filmes"),    // 3
            root.findViewWithTag("xplay_btn_series"),    // 4
            root.findViewWithTag("xplay_btn_inicio"),    // 5
            root.findViewWithTag("xplay_btn_reconectar"), // 6
            root.findViewWithTag("xplay_btn_renovacao"),  // 7
            root.findViewWithTag("xplay_btn_play_music"), // 8
            root.findViewWithTag("xplay_btn_history"),   // 9
            findByName(a, "btnAccount"),            // 10 — conta
            root.findViewWithTag("xplay_btn_kids"),      // 11
        };
        sHeaderChainAct = a;
        sHeaderChainCachedGen = sHeaderChainGen;
        return sHeaderChainCache;
    }

    /** Próximo vizinho visível, focável e anexado na cadeia do header. */
    private static View headerNeighbor(View[] chain, int idx, int dir) {
        if (chain == null || idx < 0) return null;
        // Walks outward from idx one step of dir at a time and skips slots that are null, hidden,
        // unfocusable or detached.
        for (int i = idx + dir; i >= 0 && i < chain.length; i += dir) {
            View c = chain[i];
            if (c == null || c.getVisibility() != View.VISIBLE || !c.isFocusable() || !c.isAttachedToWindow()) continue;
            return c;
        }
        return null;
    }

    /** Slot do header visível, focável e anexado à janela. */
    private static boolean isHeaderSlotUsable(View c) {
        return c != null && c.getVisibility() == View.VISIBLE && c.isFocusable() && c.isAttachedToWindow();
    }

    /** Vizinho na ordem do menu, pulando slots inutilizáveis. */
    private static View menuNeighbor(View[] chain, int idx, int dir) {
        if (chain == null) return null;
        int pos = -1;
        for (int i = 0; i < NAV_MENU_ORDER.length; i++) {
            if (NAV_MENU_ORDER[i] == idx) {
                pos = i;
                break;
            }
        }
        // A source index that is not a menu slot has no menu neighbour.
        if (pos < 0) return null;
        for (int p = pos + dir; p >= 0 && p < NAV_MENU_ORDER.length; p += dir) {
            int ni = NAV_MENU_ORDER[p];
            // Skips order entries beyond the end of a shorter chain.
            if (ni >= chain.length) continue;
            View c = chain[ni];
            if (isHeaderSlotUsable(c)) return c;
        }
        return null;
    }

    /** Vizinho entre os ícones superiores. */
    private static View iconNeighbor(View[] chain, int idx, int dir) {
        if (chain == null || dir == 0) return null;
        for (int i = idx + dir; i >= 0 && i < chain.length; i += dir) {
            if (!isTopIconIdx(i)) continue;
            View c = chain[i];
            if (c == null || c.getVisibility() != View.VISIBLE || !c.isFocusable()) continue;
            return c;
        }
        return null;
    }

    /** ▲ a partir do menu vai para o primeiro ícone disponível (6, 7, 9, 10). */
    private static View resolveHeaderUpTarget(Activity a, int sourceIdx, View[] chain) {
        if (chain == null || !isNavMenuIdx(sourceIdx)) return null;
        // Icons are tried in this order and the first visible, focusable one wins; a source
        // outside the menu gives null.
        int[] ordered = { 6, 7, 9, 10 };
        for (int idx : ordered) {
            if (idx < chain.length && chain[idx] != null
                    && chain[idx].getVisibility() == View.VISIBLE && chain[idx].isFocusable()) {
                return chain[idx];
            }
        }
        return null;
    }

    /** Aba ativa em chain[] conforme a seção e o modo atuais. */
    private static View resolveActiveNavTab(Activity a, View[] chain) {
        // Priority: streaming hub, match-day session, kids, then mode (1 to Filmes, 2 to Series, 0
        // or 3 to Inicio, 5 to Play Music). After that comes the first visible slot among 0..5,
        // then slot 5 even if it is hidden.
        if (chain == null) return null;
        try {
            if (StreamingHubController.isShowing() && chain.length > 2 && chain[2] != null) {
                return chain[2];
            }
        } catch (Throwable ignored) {}
        try {
            if (JogosDoDiaScreen.isSessionActive() && chain.length > 1 && chain[1] != null) {
                return chain[1];
            }
        } catch (Throwable ignored) {}
        if (kidsActive() && chain.length > 11 && chain[11] != null) return chain[11];
        if (mode == 1 && chain.length > 3 && chain[3] != null) return chain[3];
        if (mode == 2 && chain.length > 4 && chain[4] != null) return chain[4];
        if ((mode == 3 || mode == 0) && chain.length > 5 && chain[5] != null) return chain[5];
        if (mode == 5 && chain.length > 8 && chain[8] != null) return chain[8];
        for (int i = 0; i <= 5 && i < chain.length; i++) {
            if (chain[i] != null && chain[i].getVisibility() == View.VISIBLE) return chain[i];
        }
        if (chain.length > 5 && chain[5] != null) return chain[5];
        return null;
    }

    /** Refaz a cadeia de foco do header sem esperar o intervalo. */
    public static void rewireHeaderFocusPublic(Activity a) {
        // Zeroing the last wire time makes the next wire call run regardless of the interval.
        lastHeaderWireAt = 0L;
        try { wireHeaderFocusChain(a); } catch (Throwable ignored) {}
    }

    public static boolean shouldStayOnHeaderNav() {
        // True while the flag is set, or for up to 1800 ms after the last mark.
        return stayOnHeaderNav || android.os.SystemClock.uptimeMillis() < stayOnHeaderUntilMs;
    }

    private static void markStayOnHeaderNav() {
        markStayOnHeaderNav(-1);
    }

    private static void markStayOnHeaderNav(int navIdx) {
        stayOnHeaderNav = true;
        // A value of -1 means no particular tab was recorded.
        stayNavIdx = navIdx;
        headerRefocusGen++;
        stayOnHeaderUntilMs = android.os.SystemClock.uptimeMillis() + 1800L;
    }

    public static void clearStayOnHeaderNav() {
        stayOnHeaderNav = false;
        stayOnHeaderUntilMs = 0L;
        stayNavIdx = -1;
        // Clearing also bumps headerRefocusGen and unblocks content focus in the VOD hub and in
        // Play Music.
        headerRefocusGen++;
        try { VodHubController.unlockContentFocus(); } catch (Throwable ignored) {}
        try { setPlayMusicDescendantFocusBlocked(false); } catch (Throwable ignored) {}
    }

    private static void cancelHeaderRefocusPull() {
        // Unlike clearStayOnHeaderNav, this keeps the stay flag and its deadline and only resets
        // the recorded tab.
        headerRefocusGen++;
        stayNavIdx = -1;
    }

    /**
     * Pins focus on nav tab navIndex after a click. The same runnable is posted at 0, 120 and 320
     * ms so the tab can take focus back if the section it opened grabs focus a little later.
     */
    private static void refocusNavTab(final Activity activity, final int navIndex) {
        if (activity == null || !isNavMenuIdx(navIndex)) return;
        stayNavIdx = navIndex;
        // Each call bumps the generation, so runnables from earlier calls see a newer value and
        // return without acting.
        final int gen = ++headerRefocusGen;
        final Runnable r = new Runnable() {
            @Override public void run() {
                if (gen != headerRefocusGen || activity.isFinishing()) return;
                if (!shouldStayOnHeaderNav()) return;
                // If another tab was pinned after this runnable was posted, that tab wins and this
                // one does nothing.
                if (stayNavIdx >= 0 && stayNavIdx != navIndex) return;
                try {
                    View[] chain = collectHeaderChain(activity);
                    // The header chain can be shorter than navIndex, so the index is checked
                    // before use.
                    if (navIndex >= chain.length) return;
                    View tab = chain[navIndex];
                    if (tab != null && tab.getVisibility() == View.VISIBLE) {
                        tab.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }
        };
        MAIN.post(r);
        MAIN.postDelayed(r, 120);
        MAIN.postDelayed(r, 320);
    }

    /**
     * Altera via reflection o descendantFocusability do root do PlayMusicScreen.
     */
    private static void setPlayMusicDescendantFocusBlocked(boolean blocked) {
        // A missing class or field, or a root that is not a ViewGroup, leaves focusability
        // unchanged. The field is static, hence get(null).
        try {
            Class<?> cls = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
            Field fRoot = cls.getDeclaredField("root");
            fRoot.setAccessible(true);
            Object r = fRoot.get(null);
            if (!(r instanceof ViewGroup)) return;
            ViewGroup vg = (ViewGroup) r;
            vg.setDescendantFocusability(blocked
                ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                : ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } catch (Throwable ignored) {}
    }

    /** Cancela qualquer auto-open de nav-tab pendente. */
    private static void scheduleNavTabAutoOpen(final Activity activity, final int navIndex) {
        // The pending index is reset to -1, and any queued open runnable is removed so it never
        // runs.
        pendingNavOpenIdx = -1;
        if (pendingNavOpenRunnable != null) {
            MAIN.removeCallbacks(pendingNavOpenRunnable);
            pendingNavOpenRunnable = null;
        }
    }

    /** Verifica se o foco está no headerButton ou em algum descendente dele. */
    private static boolean isFocusOnHeaderTab(View focus, View headerBtn) {
        // The walk starts at focus itself and climbs parents until a non-View parent ends it.
        if (focus == null || headerBtn == null) return false;
        if (focus == headerBtn) return true;
        View p = focus;
        while (p != null) {
            if (p == headerBtn) return true;
            ViewParent pp = p.getParent();
            p = (pp instanceof View) ? (View) pp : null;
        }
        return false;
    }

    /** Retorna true se a seção correspondente ao navIndex já está aberta. */
    private static boolean isNavIndexAlreadyOpen(int navIndex) {
        try {
            switch (navIndex) {
                // Tabs 0 and 5 share one check and one open action.
                case 0: return mode == 0 || mode == 3 || HomeController.isVisible();
                case 1: return mode == 4 || JogosDoDiaScreen.isSessionActive();
                case 2: return StreamingHubController.isShowing() || StreamingHubController.isBrowseActive();
                // Tab 3 counts as open only when the Streaming hub is neither showing nor
                // browsing, mode is 1 and the kids scope is off.
                case 3: return !(StreamingHubController.isShowing() || StreamingHubController.isBrowseActive()) && mode == 1 && !kidsScope;
                case 4: return mode == 2;
                case 5: return mode == 0 || mode == 3 || HomeController.isVisible();
                case 8: return mode == 5 || playMusicSessionActive();
                case 11: return kidsActive();
                default: return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Mapeia o índice do nav-tab pra ação de abrir a seção correspondente. */
    private static void openNavTabByIndex(Activity activity, int navIndex) {
        // Unlisted indexes do nothing.
        if (activity == null) return;
        switch (navIndex) {
            case 0: openTvOrFullscreen(activity); break;
            case 1: openJogos(activity); break;
            case 2: openStreaming(activity); break;
            case 3: openFilmes(activity); break;
            case 4: openSeries(activity); break;
            case 5: openTvOrFullscreen(activity); break;
            case 8: openPlayMusic(activity); break;
            case 11: openKids(activity); break;
            default: break;
        }
    }

    /**
     * Compares by identity. Returns -1 for a null chain, a null target or no match.
     */
    private static int indexInChain(View[] chain, View target) {
        if (chain == null || target == null) return -1;
        for (int i = 0; i < chain.length; i++) if (chain[i] == target) return i;
        return -1;
    }

    private static View resolveHeaderDownTarget(Activity activity) {
        // Mode 3 prefers Home. Other non-zero modes use Home only if it is visible. Mode 0 skips
        // Home.
        if (mode == 3) {
            View home = HomeController.firstFocusable();
            if (home != null) return home;
        } else if (mode != 0 && HomeController.isVisible()) {
            View home = HomeController.firstFocusable();
            if (home != null) return home;
        }
        try {
            if (WatchHistoryController.isVisible()) {
                View watch = WatchHistoryController.firstFocusable();
                if (watch != null) return watch;
            }
        } catch (Throwable ignored) {}
        // Telas Streaming/Filmes/Séries (mode=1/2/6): alvo vem do hub/coluna aberta
        // antes do fallback genérico.
        if (mode == 1 || mode == 2 || mode == 6) {
            try {
                if (StreamingHubController.isShowing()) {
                    View catRow = StreamingHubController.firstFocusable();
                    if (catRow != null) return catRow;
                }
            } catch (Throwable ignored) {}
            try {
                if (VodHubController.isShowing()) {
                    View shortcut = VodHubController.firstFocusable();
                    if (shortcut != null) return shortcut;
                }
            } catch (Throwable ignored) {}
            if (kidsActive()) {
                try {
                    if (KidsHomeController.isShowing()) {
                        View first = KidsHomeController.firstFocusable();
                        if (first != null) return first;
                    }
                } catch (Throwable ignored) {}
            }
            // Coluna de categorias
            if (catColumn != null && catColumn.getChildCount() > 0 && catColumn.getVisibility() == View.VISIBLE) {
                try {
                    if (VodCategoryRecycler.isActive()) {
                        View r = VodCategoryRecycler.selectedOrFirstRow();
                        if (r != null) return r;
                    }
                } catch (Throwable ignored) {}
                View selected = selectedCategoryRow();
                if (selected != null && selected.getVisibility() == View.VISIBLE) return selected;
                // Fallback: primeira linha visível que não seja "Pesquisar".
                for (int i = 0; i < catColumn.getChildCount(); i++) {
                    View child = catColumn.getChildAt(i);
                    if (child == null || child.getVisibility() != View.VISIBLE) continue;
                    // The search row, tagged "__pesquisar__", is skipped. String.valueOf turns a
                    // null tag into "null", so untagged rows pass.
                    if ("__pesquisar__".equals(String.valueOf(child.getTag()))) continue;
                    return child;
                }
                // If every row is hidden or is the search row, the first child is returned even if
                // it is hidden.
                return catColumn.getChildAt(0);
            }
            if (vodRoot != null && vodRoot.getVisibility() == View.VISIBLE) {
                View shortcut = hubFocusTarget();
                if (shortcut != null) return shortcut;
                // vodRoot itself is the last resort when no shortcut exists.
                return vodRoot;
            }
        }
        // Generic fallback: categoryList if visible, else channelsContent. Either lookup may
        // return null.
        View categories = findByName(activity, "categoryList");
        if (categories != null && categories.getVisibility() == View.VISIBLE) return categories;
        return findByName(activity, "channelsContent");
    }

    /**
     * Configura o nextFocus chain e os listeners de foco/teclas dos botões do header.
     */
    private static void wireHeaderFocusChain(final Activity activity) {
        // Debounce de 120ms contra re-wires em sequência.
        long now = SystemClock.uptimeMillis();
        // Calls within 120 ms of the last wire are dropped. For example, after a wire at 1000 ms,
        // a call at 1100 is ignored and one at 1120 proceeds.
        if (now - lastHeaderWireAt < 120) return;
        lastHeaderWireAt = now;

        // The generation is bumped and the cache invalidated before collecting, so the chain
        // reflects the current views.
        sHeaderChainGen++;
        invalidateHeaderChainCache();
        View[] chain = collectHeaderChain(activity);
        // The default DOWN target is resolved once per wire and baked into nextFocusDown. The key
        // handler resolves it again at press time.
        final View defaultDown = resolveHeaderDownTarget(activity);
        // The corner radius is 18 dp in pixels. For example, a density of 2.0 gives 36 px.
        final float density = activity.getResources().getDisplayMetrics().density;
        final float radius = 18.0f * density;

        for (int i = 0; i < chain.length; i++) {
            View b = chain[i];
            if (b == null) continue;

            // Só o container do botão recebe foco; filhos ficam inertes.
            if (b instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) b;
                // Focus lands only on the button container. Its children are made non-focusable
                // and non-clickable so D-pad search never stops on them.
                g.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                for (int k = 0; k < g.getChildCount(); k++) {
                    View inner = g.getChildAt(k);
                    inner.setFocusable(false);
                    inner.setClickable(false);
                    try { inner.setDuplicateParentStateEnabled(false); } catch (Throwable ig) {}
                }
            }

            b.setFocusable(true);
            b.setClickable(true);
            // A touch should not leave a header button holding focus.
            b.setFocusableInTouchMode(false);
            b.setSelected(false);
            b.setActivated(false);

            // Minimum sizes are cleared so that HeaderNavStyle margins alone set the spacing.
            b.setMinimumHeight(0);
            b.setMinimumWidth(0);

            disableDefaultFocusHighlight(b);

            // Margens verticais dos botões conforme o layout do headerBar.
            try {
                View hb = findByName(activity, "headerBar");
                ViewGroup.LayoutParams lp = b.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    int targetPx = com.zendavex.br.inject.HeaderNavStyle.navVertMarginPx(density);

                    if (com.zendavex.br.inject.HeaderNavStyle.isPhotoLayout(hb)) {
                        // Photo layout: só a margem de baixo.
                        if (mlp.bottomMargin != targetPx) {
                            mlp.bottomMargin = targetPx;
                            b.setLayoutParams(mlp);
                        }
                    } else {
                        // Layout params are reassigned only on change, which avoids a relayout on
                        // every wire.
                        if (mlp.topMargin != targetPx || mlp.bottomMargin != targetPx) {
                            mlp.topMargin = targetPx;
                            mlp.bottomMargin = targetPx;
                            b.setLayoutParams(mlp);
                        }
                    }
                }
            } catch (Throwable ignored) {}

            applyHeaderChrome(b, b.isFocused(), radius);

            View left;
            View right;
            // Nav tabs and top icons form separate groups, and left/right neighbours stay within
            // the button's own group.
            if (isNavMenuIdx(i)) {
                left = menuNeighbor(chain, i, -1);
                right = menuNeighbor(chain, i, 1);
            } else {
                left = iconNeighbor(chain, i, -1);
                right = iconNeighbor(chain, i, 1);
            }

            // nextFocus*Id needs real ids, so any view without one gets a generated id first.
            if (left != null && left.getId() == View.NO_ID) left.setId(View.generateViewId());
            if (right != null && right.getId() == View.NO_ID) right.setId(View.generateViewId());
            if (b.getId() == View.NO_ID) b.setId(View.generateViewId());

            // With no neighbour the button points at itself, so focus stays at the end of the row
            // instead of leaving the header.
            b.setNextFocusLeftId(left != null ? left.getId() : b.getId());
            b.setNextFocusRightId(right != null ? right.getId() : b.getId());

            // UP: contextual; sem alvo, aponta pro próprio botão.
            View upTarget = resolveHeaderUpTarget(activity, i, chain);
            if (upTarget != null) {
                if (upTarget.getId() == View.NO_ID) upTarget.setId(View.generateViewId());
                b.setNextFocusUpId(upTarget.getId());
            } else {
                b.setNextFocusUpId(b.getId());
            }

            // DOWN: ícones vão pro nav-tab ativo; nav-tabs decidem contextualmente
            View downTarget;
            // Top icons go down to the active nav tab. Nav tabs go to the section content.
            if (isTopIconIdx(i)) {
                View active = resolveActiveNavTab(activity, chain);
                downTarget = active != null ? active : defaultDown;
            } else {
                downTarget = defaultDown;
            }
            if (downTarget != null) {
                if (downTarget.getId() == View.NO_ID) downTarget.setId(View.generateViewId());
                b.setNextFocusDownId(downTarget.getId());
            }

            // This listener replaces any earlier one on the button. sLastHeaderFocusBtn outlives
            // wires, so the previous button's look is reset even across re-wires.
            b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    applyHeaderChrome(view, hasFocus, radius);
                    if (hasFocus) {
                        // Limpa o estado visual do botão focado anteriormente.
                        View prev = sLastHeaderFocusBtn;
                        sLastHeaderFocusBtn = view;
                        if (prev != null && prev != view) {
                            try {
                                prev.setSelected(false);
                                prev.setActivated(false);
                                applyHeaderChrome(prev, false, radius);
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            });

            b.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled. Up events fall through to the framework.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                    com.zendavex.br.inject.ChannelListFocusGuard.noteKey(event);

                    // Teclas de confirmação; qualquer outra fecha menu lateral/busca abertos.
                    boolean isConfirm = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                            || keyCode == KeyEvent.KEYCODE_BUTTON_A;
                    // Non-confirm keys first close an open side menu or search, then the key is
                    // still processed below.
                    if (!isConfirm && (isSideMenuVisible(activity) || isSearchOverlayVisible(activity))) {
                        tryCloseBlockingOverlays(activity);
                    }

                    // The chain is collected again at key time because the array from wiring may
                    // be stale.
                    View[] chainRef = collectHeaderChain(activity);
                    int myIdx = indexInChain(chainRef, view);
                    // The key can arrive on an inner view. It is mapped to its button root before
                    // looking up the index.
                    if (myIdx < 0) {
                        View root = findHeaderButtonRoot(view);
                        myIdx = indexInChain(chainRef, root);
                    }

                    if (isConfirm) {
                        View root = findHeaderButtonRoot(view);
                        if (root == null) root = view;
                        if (root.isClickable()) {
                            // For nav tabs the stay index is marked before the click runs. The
                            // refocus is queued after it, except in immersive sections.
                            if (isNavMenuIdx(myIdx)) {
                                markStayOnHeaderNav(myIdx);
                                root.performClick();
                                // Só refoca o nav-tab fora do modo imersivo.
                                if (!sectionImmersive) refocusNavTab(activity, myIdx);
                                return true;
                            }
                            root.performClick();
                            return true;
                        }
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (isNavMenuIdx(myIdx)) {
                            // Any pending pull back to the header is cancelled before the user
                            // moves sideways.
                            cancelHeaderRefocusPull();
                            View prev = menuNeighbor(chainRef, myIdx, -1);
                            if (prev != null && prev.requestFocus()) return true;
                            // Left/right inside the nav or icon group is always consumed, even at
                            // the group's edge. This keeps the framework's focus search from
                            // leaving the group.
                            return true;
                        }
                        if (isTopIconIdx(myIdx)) {
                            View prev = iconNeighbor(chainRef, myIdx, -1);
                            if (prev != null && prev.requestFocus()) return true;
                            return true;
                        }
                        View prev = headerNeighbor(chainRef, myIdx, -1);
                        // Outside both groups, false at the edge leaves the key to the framework.
                        return prev != null && prev.requestFocus();
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (isNavMenuIdx(myIdx)) {
                            cancelHeaderRefocusPull();
                            View next = menuNeighbor(chainRef, myIdx, 1);
                            if (next != null && next.requestFocus()) return true;
                            return true;
                        }
                        if (isTopIconIdx(myIdx)) {
                            View next = iconNeighbor(chainRef, myIdx, 1);
                            if (next != null && next.requestFocus()) return true;
                            return true;
                        }
                        View next = headerNeighbor(chainRef, myIdx, 1);
                        return next != null && next.requestFocus();
                    }
                    // UP is always consumed. Only nav tabs move up, to their contextual target.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (isNavMenuIdx(myIdx)) {
                            View up = resolveHeaderUpTarget(activity, myIdx, chainRef);
                            if (up != null && up.requestFocus()) return true;
                        }
                        return true;
                    }
                    // DOWN tries targets in a fixed order, and the first match wins: active nav
                    // tab (icons only), Jogos, Streaming hub, VOD modes 1/2, music mode 5, Home,
                    // the live grid, then the generic target.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Moving down releases the pin that keeps focus on a nav tab.
                        clearStayOnHeaderNav();
                        if (isTopIconIdx(myIdx)) {
                            View active = resolveActiveNavTab(activity, chainRef);
                            if (active != null && active.requestFocus()) return true;
                        }
                        try {
                            if (JogosDoDiaScreen.isSessionActive()) {
                                JogosDoDiaScreen.requestContentFocus();
                                return true;
                            }
                        } catch (Throwable ignored) {}
                        try {
                            if (StreamingHubController.isShowing() && StreamingHubController.requestContentFocus()) {
                                return true;
                            }
                        } catch (Throwable ignored) {}
                        // In modes 1/2 the key is consumed even when only the catalog restore
                        // runs.
                        if (mode == 1 || mode == 2) {
                            if (kidsActive()) {
                                try {
                                    if (KidsHomeController.isShowing()) {
                                        KidsHomeController.requestContentFocus();
                                        return true;
                                    }
                                } catch (Throwable ignored) {}
                            }
                            try {
                                if (VodHubController.isShowing() && VodHubController.requestContentFocus(activity)) {
                                    return true;
                                }
                            } catch (Throwable ignored) {}
                            restoreCatalogFocusNow(activity);
                            return true;
                        }
                        if (mode == 5) {
                            try {
                                if (PlayMusicHub.isShowing() && PlayMusicHub.requestContentFocus()) {
                                    return true;
                                }
                            } catch (Throwable ignored) {}
                            // In mode 5 the key is consumed even if the hub cannot take focus, so
                            // focus stays in the header.
                            return true;
                        }
                        if (mode == 3 || HomeController.isVisible()) {
                            try {
                                // When Home is visible under another mode, mode is forced to 3
                                // before handing focus over.
                                if (mode != 3) mode = 3;
                                if (HomeController.requestContentFocus(activity)) {
                                    return true;
                                }
                            } catch (Throwable ignored) {}
                            return true;
                        }
                        // mode=0: entra na grade de canais ao vivo.
                        if (mode == 0) {
                            try {
                                if (enterLiveGridFromHeader(activity)) return true;
                            } catch (Throwable ignored) {}
                        }
                        View down = resolveHeaderDownTarget(activity);
                        if (down != null) {
                            down.requestFocus();
                            return true;
                        }
                        // With no target found, the key goes back to the framework.
                        return false;
                    }
                    // Outras teclas ficam com o framework.
                    return false;
                }
            });
        }

        scrubHeaderSharedState(activity);
        refreshHeaderChrome(activity, radius);
        try { com.zendavex.br.inject.HeaderNavStyle.apply(activity); } catch (Throwable ignored) {}
    }

    /**
     * Instala uma única vez (marcado via tag) um OnGlobalFocusChangeListener no headerBar
     * que atualiza o chrome do header quando o foco entra no chain.
     */
    private static void installHeaderFocusGuard(final Activity activity) {
        View hb = findByName(activity, "headerBar");
        if (hb == null) return;
        // The tag on headerBar makes this run once per headerBar view. A new headerBar instance
        // has no tag and gets its own listener.
        if (Boolean.TRUE.equals(hb.getTag(2131365697))) return;
        hb.setTag(2131365697, Boolean.TRUE);
        hb.getViewTreeObserver().addOnGlobalFocusChangeListener(
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    // A null new focus, meaning focus was cleared, leaves the chrome untouched.
                    if (newFocus == null) return;
                    if (!isHeaderChainView(activity, newFocus)) return;
                    float density = activity.getResources().getDisplayMetrics().density;
                    refreshHeaderChrome(activity, 18.0f * density);
                }
            });
    }

    /** Verifica se a view (ou o root do botão que a contém) faz parte do header chain. */
    private static boolean isHeaderChainView(Activity activity, View v) {
        View root = findHeaderButtonRoot(v);
        // Matches either the button root or the view itself, so inner views and bare buttons both
        // count.
        return indexInChain(collectHeaderChain(activity), root) >= 0
                || indexInChain(collectHeaderChain(activity), v) >= 0;
    }

    /** Indica se o foco atual está no header. */
    public static boolean isHeaderFocusActive(Activity a) {
        if (a == null) return false;
        try { return isHeaderChainView(a, a.getCurrentFocus()); }
        catch (Throwable ignored) { return false; }
    }

    /** Detecção de overlay do side menu visível */
    public static boolean isSideMenuVisible(Activity a) {
        View menu = findByName(a, "sideAppMenu");
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }

    /** Detecção de busca aberta */
    private static boolean isSearchOverlayVisible(Activity a) {
        View searchOverlay = findByName(a, "searchOverlay");
        return searchOverlay != null && searchOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Limpa selected/activated de todos os botões do header e reaplica o chrome
     * onde o background não é o GradientDrawable do header.
     */
    private static void scrubHeaderSharedState(Activity activity) {
        View[] chain = collectHeaderChain(activity);
        for (int i = 0; i < chain.length; i++) {
            View b = chain[i];
            if (b == null) continue;
            b.setSelected(false);
            b.setActivated(false);
            // Only buttons whose background is not a GradientDrawable get the chrome applied
            // again.
            if (!(b.getBackground() instanceof GradientDrawable)) {
                float density = activity.getResources().getDisplayMetrics().density;
                applyHeaderChrome(b, b.isFocused(), density * 18.0f);
            }
        }
    }

    /** Desliga o highlight de foco padrão e o foreground da view. */
    private static void disableDefaultFocusHighlight(View view) {
        if (view == null) return;
        // The direct path is gated by SDK level: O for the focus highlight, M for the foreground.
        // The reflective path has no gate, and lookup failures on older platforms are swallowed.
        if (!PerfFlags.legacy("reflect")) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    view.setDefaultFocusHighlightEnabled(false);
                }
            } catch (Throwable ignored) {}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    view.setForeground(null);
                }
            } catch (Throwable ignored) {}
            return;
        }
        // Caminho legado via reflection.
        try {
            View.class.getMethod("setDefaultFocusHighlightEnabled", boolean.class).invoke(view, Boolean.FALSE);
        } catch (Throwable ignored) {}
        try {
            // Wrapping null in an Object array passes one null argument. A bare null would be read
            // as an empty varargs array and the call would fail.
            View.class.getMethod("setForeground", Drawable.class).invoke(view, new Object[]{null});
        } catch (Throwable ignored) {}
    }

    /** Limpa selected/activated das primeiras 40 linhas das listas de canais e categorias. */
    private static void clearListFocusLook(Activity activity) {
        try {
            View channels = findByName(activity, "channelList");
            View categories = findByName(activity, "categoryList");
            if (channels instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) channels;
                // At most 40 children per list are cleared. Rows past that keep their state.
                int count = Math.min(g.getChildCount(), 40);
                for (int i = 0; i < count; i++) {
                    View child = g.getChildAt(i);
                    if (child != null) {
                        child.setSelected(false);
                        child.setActivated(false);
                    }
                }
            }
            if (categories instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) categories;
                int count = Math.min(g.getChildCount(), 40);
                for (int i = 0; i < count; i++) {
                    View child = g.getChildAt(i);
                    if (child != null) {
                        child.setSelected(false);
                        child.setActivated(false);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * O "chrome" do foco das abas do topo; os ícones da direita seguem para
     * {@link #applyEndIconChrome}.
     */
    private static void applyHeaderChrome(View v, boolean focused, float radius) {
        if (v == null) return;
        try {
            v.setScaleX(1f);
            v.setScaleY(1f);
            v.setElevation(0f);
            // Clearing the state animator and outline is skipped when focus effects are disabled.
            // The outline provider is set by reflection, and any failure is ignored.
            if (!UiPerfMode.disableFocusEffects()) {
                v.setStateListAnimator(null);
                try {
                    View.class.getMethod("setOutlineProvider", ViewOutlineProvider.class)
                            .invoke(v, new Object[]{null});
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        android.content.res.Resources res = v.getResources();
        final float d = res.getDisplayMetrics().density;
        final int navPadH = Math.round(12f * d);
        final int navPadV = Math.round(3f * d);

        Object navTag = v.getTag();
        boolean isEndIcon = "xplay_btn_history".equals(navTag)
                || "xplay_btn_reconectar".equals(navTag)
                || "xplay_btn_renovacao".equals(navTag);
        if (!isEndIcon) {
            try {
                int id = v.getId();
                String pkg = v.getContext().getPackageName();
                // getIdentifier returns 0 when no btnAccount id exists. The id test is then
                // skipped and the view is styled as a tab.
                int btnAccountId = res.getIdentifier("btnAccount", "id", pkg);
                if (btnAccountId != 0 && id == btnAccountId) {
                    isEndIcon = true;
                }
            } catch (Throwable ignored) {}
        }
        if (isEndIcon) {
            applyEndIconChrome(v, focused, d);
            return;
        }

        // Padding is applied once per view. The marker stored under this tag key stops later focus
        // changes from resetting it.
        if (!Boolean.TRUE.equals(v.getTag(1489039380))) {
            try {
                v.setMinimumHeight(0);
                v.setMinimumWidth(0);
                int fittedPadH = HeaderNavStyle.fittedNavPad(v, navPadH);
                v.setPadding(fittedPadH, navPadV, fittedPadH, navPadV);
                v.setTag(1489039380, Boolean.TRUE);
            } catch (Throwable ignored) {}
        }

        // The shared backgrounds are rebuilt when the version, the radius or either drawable
        // changes. Radius uses exact float equality, and the -1f starting value forces the first
        // build.
        if (sHeaderChromeVer != HDR_CHROME_VER
                || sHeaderCachedRadius != radius
                || sHeaderFocusedBg == null
                || sHeaderIdleBg == null) {
            sHeaderChromeVer = HDR_CHROME_VER;
            sHeaderCachedRadius = radius;
            sHeaderFocusedBg = FocusTheme.barFocused(radius, d);

            GradientDrawable idle = new GradientDrawable();
            idle.setShape(GradientDrawable.RECTANGLE);
            idle.setCornerRadius(radius);
            idle.setColor(0);
            idle.setStroke(0, 0);
            sHeaderIdleBg = idle;
        }

        Object tagVer = v.getTag(1489039379);
        // A view needs fresh drawables when its version tag is missing, is not an Integer, or
        // differs from HDR_CHROME_VER. Raising HDR_CHROME_VER therefore re-skins every tab on its
        // next call.
        boolean needDrawable = !(tagVer instanceof Integer) || (Integer) tagVer != HDR_CHROME_VER;
        if (needDrawable) {
            // Each tab gets its own mutated copy, so a state change on one tab does not reach the
            // shared cached drawable or the other tabs. Without a constant state, the shared
            // instance is used as is.
            Drawable foc = sHeaderFocusedBg.getConstantState() != null
                    ? sHeaderFocusedBg.getConstantState().newDrawable().mutate()
                    : sHeaderFocusedBg;
            Drawable idle = sHeaderIdleBg.getConstantState() != null
                    ? sHeaderIdleBg.getConstantState().newDrawable().mutate()
                    : sHeaderIdleBg;
            v.setTag(1489039377, foc);
            v.setTag(1489039378, idle);
            v.setTag(1489039379, HDR_CHROME_VER);
            // The padding marker is cleared so padding is redone with the new chrome. It goes back
            // to TRUE only if the padding block finishes without throwing.
            v.setTag(1489039380, null);
            try {
                v.setMinimumHeight(0);
                v.setMinimumWidth(0);
                int fittedPadH = HeaderNavStyle.fittedNavPad(v, navPadH);
                v.setPadding(fittedPadH, navPadV, fittedPadH, navPadV);
                v.setTag(1489039380, Boolean.TRUE);
            } catch (Throwable ignored) {}
        }

        Drawable target = focused
                ? (Drawable) v.getTag(1489039377)
                : (Drawable) v.getTag(1489039378);
        // The background is replaced only when it is a different object, so repeated calls with
        // the same focus state leave the view untouched.
        if (target != null && v.getBackground() != target) {
            v.setBackground(target);
        }
        v.setSelected(false);
        v.setActivated(false);
        disableDefaultFocusHighlight(v);
    }

    /**
     * O "chrome" do foco dos ÍCONES da direita (histórico, reconectar,
     * renovação e conta).
     */
    private static void applyEndIconChrome(View v, boolean focused, float d) {
        if (v == null) return;

        android.content.Context ctx = v.getContext();
        Activity act = (ctx instanceof Activity) ? (Activity) ctx : null;
        int iconPx = HeaderNavStyle.endIconPx(act);
        int padPx = Math.round(8f * d);
        // The square box is the icon plus padding on both sides. For example, at density 2.0 with
        // endIconPx 48: pad 16, box 80, corner radius 24.
        int boxPx = iconPx + padPx * 2;
        float radius = 12f * d;

        try {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null) {
                lp.width = boxPx;
                lp.height = boxPx;
                if (lp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_VERTICAL;
                }
                v.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {}

        try {
            v.setMinimumWidth(boxPx);
            v.setMinimumHeight(boxPx);
            v.setPadding(padPx, padPx, padPx, padPx);
        } catch (Throwable ignored) {}

        if (v instanceof LinearLayout) {
            ((LinearLayout) v).setGravity(Gravity.CENTER);
            try { ((ViewGroup) v).setClipChildren(false); } catch (Throwable ignored) {}
            try { ((ViewGroup) v).setClipToPadding(false); } catch (Throwable ignored) {}
        }
        if (v instanceof TextView) {
            TextView tvRoot = (TextView) v;
            tvRoot.setGravity(Gravity.CENTER);
            try { tvRoot.setIncludeFontPadding(false); } catch (Throwable ignored) {}
            try { tvRoot.setMinHeight(0); } catch (Throwable ignored) {}
            try { tvRoot.setMinWidth(0); } catch (Throwable ignored) {}
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View ch = vg.getChildAt(i);
                if (ch instanceof android.widget.ImageView) {
                    ViewGroup.LayoutParams ilp = ch.getLayoutParams();
                    if (ilp != null) {
                        ilp.width = iconPx;
                        ilp.height = iconPx;
                        if (ilp instanceof LinearLayout.LayoutParams) {
                            ((LinearLayout.LayoutParams) ilp).gravity = Gravity.CENTER;
                        }
                        ch.setLayoutParams(ilp);
                    }
                    ((android.widget.ImageView) ch).setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else if (ch instanceof TextView) {
                    CharSequence t = ((TextView) ch).getText();
                    // Empty labels are hidden so the icon alone stays centred in the box.
                    if (t == null || t.length() == 0) {
                        ch.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Unlike the tab cache, this cache is keyed only by radius and has no version check.
        if (sEndCachedRadius != radius
                || sEndFocusedBg == null
                || sEndIdleBg == null) {
            sEndCachedRadius = radius;
            sEndFocusedBg = FocusTheme.barFocused(radius, d);

            GradientDrawable idle = new GradientDrawable();
            idle.setShape(GradientDrawable.RECTANGLE);
            idle.setCornerRadius(radius);
            idle.setColor(0);
            idle.setStroke(0, 0);
            sEndIdleBg = idle;
        }
        try {
            // End icons keep no per-view copies in tags, so every call installs a new mutated
            // copy.
            Drawable target = focused ? sEndFocusedBg : sEndIdleBg;
            Drawable copy = target.getConstantState() != null
                    ? target.getConstantState().newDrawable().mutate()
                    : target;
            v.setBackground(copy);
        } catch (Throwable ignored) {}
        v.setSelected(false);
        v.setActivated(false);
        disableDefaultFocusHighlight(v);
    }

    /** Recalcula o chrome de foco em todas as abas + ícones da direita. */
    private static void refreshHeaderChrome(Activity a, float radius) {
        View[] chain = collectHeaderChain(a);
        for (View v : chain) {
            if (v == null) continue;
            applyHeaderChrome(v, v.isFocused(), radius);
        }
    }
    private static void tryCloseBlockingOverlays(Activity a) {
        try { FavoriteTeamController.hidePanel(a); } catch (Throwable ignored) {}
        try { NetworkProtectionController.hidePanel(a); } catch (Throwable ignored) {}
        try { PedidosController.hidePanel(a); } catch (Throwable ignored) {}
        try { RenewOverlayController.hidePanel(a); } catch (Throwable ignored) {}

        try {
            // Visibility is read before the overlays are hidden. The activity's own close methods
            // are then invoked only when something was actually open.
            boolean hadSearch = isSearchOverlayVisible(a);
            boolean hadSideMenu = isSideMenuVisible(a);
            View search = findByName(a, "searchOverlay");
            if (search != null && search.getVisibility() == View.VISIBLE) {
                search.setVisibility(View.GONE);
            }
            View sideMenu = findByName(a, "sideAppMenu");
            if (sideMenu != null && sideMenu.getVisibility() == View.VISIBLE) {
                sideMenu.setVisibility(View.GONE);
            }
            if (hadSideMenu || hadSearch) {
                // Each reflective call has its own try, so a missing closeSideMenu does not stop
                // hideSearchOverlay.
                try {
                    Method m = a.getClass().getDeclaredMethod("closeSideMenu");
                    m.setAccessible(true);
                    m.invoke(a);
                } catch (Throwable ignored) {}
                try {
                    Method m = a.getClass().getDeclaredMethod("hideSearchOverlay");
                    m.setAccessible(true);
                    m.invoke(a);
                } catch (Throwable ignored) {}
            }
            // These run even when nothing was open, but a throw earlier in the outer try skips
            // them.
            ensureChannelsContentFocusable(a);
            showHeaderBar(a);
        } catch (Throwable ignored) {}
    }

    private static void clearHeaderSelection(Activity a) {
        View[] chain = collectHeaderChain(a);
        for (View v : chain) {
            if (v == null) continue;
            v.setSelected(false);
            v.setActivated(false);
        }
    }

    /**
     * Walks up the parent chain to the first header tab or icon, matched by tag or by resource
     * entry name. Returns the original view when none matches, including when it is null.
     */
    private static View findHeaderButtonRoot(View focused) {
        View cur = focused;
        while (cur != null) {
            Object tag = cur.getTag();
            if ("xplay_btn_inicio".equals(tag)
                    || "xplay_btn_filmes".equals(tag)
                    || "xplay_btn_series".equals(tag)
                    || "xplay_btn_streaming".equals(tag)
                    || "xplay_btn_kids".equals(tag)
                    || "xplay_btn_play_music".equals(tag)
                    || "xplay_btn_reconectar".equals(tag)
                    || "xplay_btn_renovacao".equals(tag)
                    || "xplay_btn_history".equals(tag)) {
                return cur;
            }
            int id = cur.getId();
            if (id != View.NO_ID) {
                try {
                    String entry = cur.getResources().getResourceEntryName(id);
                    if ("btnMenu".equals(entry)
                            || "btnCanais".equals(entry)
                            || "btnFutebol".equals(entry)
                            || "btnAccount".equals(entry)) {
                        return cur;
                    }
                } catch (Throwable ignored) {}
            }
            if (cur.getParent() instanceof View) {
                cur = (View) cur.getParent();
            } else {
                break;
            }
        }
        return focused;
    }

    private static LinearLayout buildHeaderButton(Activity a, View src, String label) {
        return buildHeaderButton(a, src, label, null);
    }

    private static LinearLayout buildHeaderButton(Activity a, View src, String label, String iconName) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setFocusable(true);
        root.setClickable(true);
        root.setFocusableInTouchMode(false);
        // Only the root takes focus, so D-pad navigation never lands on the icon or label inside
        // it.
        root.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        root.setBackgroundColor(0);
        root.setPadding(src.getPaddingLeft(), src.getPaddingTop(),
                        src.getPaddingRight(), src.getPaddingBottom());
        root.setSelected(false);
        root.setActivated(false);
        disableDefaultFocusHighlight(root);

        float navTextSp = 17f;
        // 17sp is converted to pixels once and applied in px, so the label follows the system font
        // scale.
        float navTextPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, navTextSp,
                a.getResources().getDisplayMetrics());

        int navIconPx = HeaderNavStyle.iconPx(a);
        // Sem nome de ícone o botão fica só com o texto.
        boolean hasIconName = iconName != null;
        boolean iconSet = false;
        ImageView ic = new ImageView(a);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (hasIconName && !iconName.isEmpty()) {
            try {
                Drawable d = HeaderNavStyle.loadArt(a, iconName);
                if (d != null) {
                    ic.clearColorFilter();
                    ic.setImageDrawable(d);
                    iconSet = true;
                } else {
                    int resId = a.getResources().getIdentifier(iconName,
                            "drawable", a.getPackageName());
                    if (resId != 0) {
                        ic.clearColorFilter();
                        ic.setImageResource(resId);
                        iconSet = true;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Only the first ImageView of src is examined. If src is not a ViewGroup, the cast throws,
        // is caught, and the button stays without an icon.
        if (hasIconName && !iconSet) {
            try {
                ViewGroup srcVg = (ViewGroup) src;
                for (int i = 0; i < srcVg.getChildCount(); i++) {
                    View child = srcVg.getChildAt(i);
                    if (child instanceof ImageView) {
                        Drawable d = ((ImageView) child).getDrawable();
                        if (d != null && d.getConstantState() != null) {
                            ic.clearColorFilter();
                            // The drawable is copied through its constant state so it is not
                            // shared with the source view.
                            ic.setImageDrawable(d.getConstantState().newDrawable().mutate());
                            iconSet = true;
                        }
                        break;
                    }
                }
            } catch (Throwable ignored) {}
        }

        // The icon view is added only if a drawable was actually set, so no empty gap is left
        // before the label.
        if (hasIconName && iconSet) {
            LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams(
                    navIconPx, navIconPx);
            icLp.rightMargin = Math.round(a.getResources().getDisplayMetrics().density * 6f);
            root.addView(ic, icLp);
        }

        TextView tv = new TextView(a);
        tv.setText(label);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, navTextPx);
        tv.setAllCaps(true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setIncludeFontPadding(false);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLp.leftMargin = Math.round(a.getResources().getDisplayMetrics().density * 4f);
        tvLp.gravity = Gravity.CENTER_VERTICAL;
        root.addView(tv, tvLp);
        return root;
    }

    private static void hookCanaisButton(Activity a) {
        hideNativeCanaisTab(a);
    }

    private static void hideNativeCanaisTab(Activity a) {
        View btn = findByName(a, "btnCanais");
        if (btn == null) return;
        try {
            // Besides hiding the native tab, focus and listeners are removed so neither D-pad nor
            // touch can reach it.
            btn.setVisibility(View.GONE);
            btn.setFocusable(false);
            btn.setFocusableInTouchMode(false);
            btn.setClickable(false);
            btn.setOnClickListener(null);
            btn.setOnKeyListener(null);
        } catch (Throwable ignored) {}
    }

    private static void hookFutebolButton(Activity a) {
        final View btn = findByName(a, "btnFutebol");
        if (btn == null) return;

        btn.setVisibility(View.VISIBLE);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setClickable(true);

        try {
            if (btn instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) btn;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View ch = vg.getChildAt(i);
                    if (ch instanceof ImageView) {
                        // Icons are hidden and their drawables cleared, leaving a text-only tab.
                        ch.setVisibility(View.GONE);
                        try { ((ImageView) ch).setImageDrawable(null); } catch (Throwable ignored2) {}
                    }
                }
            } else if (btn instanceof TextView) {
                ((TextView) btn).setCompoundDrawables(null, null, null, null);
            }
        } catch (Throwable ignored) {}

        try {
            if (btn instanceof TextView) {
                ((TextView) btn).setText("JOGOS");
            } else if (btn instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) btn;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View ch = vg.getChildAt(i);
                    if (ch instanceof TextView) { ((TextView) ch).setText("JOGOS"); break; }
                }
            }
        } catch (Throwable ignored) {}

        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Tab index 1 is marked before the switch and refocused after it, so focus stays
                // on this tab in the header.
                markStayOnHeaderNav(1);
                view.requestFocus();
                openJogos(a);
                refocusNavTab(a, 1);
            }
        });

        // After the next layout pass the button is looked up again and re-shown if it was hidden
        // in the meantime. focusableInTouchMode is not restored here.
        btn.post(new Runnable() {
            @Override public void run() {
                View current = findByName(a, "btnFutebol");
                if (current != null && current.getVisibility() != View.VISIBLE) {
                    current.setVisibility(View.VISIBLE);
                    current.setFocusable(true);
                    current.setClickable(true);
                }
            }
        });
    }

    private static void openJogos(final Activity a) {
        if (a == null || a.isFinishing()) return;
        Log.i(TAG, "openJogos");
        // Pending focus tasks and other screens are shut down before the mode and catalogGen
        // change.
        cancelFocusInicioTasks();
        setNavOrigin(1);

        try { WatchHistoryController.dismiss(a); } catch (Throwable ignored) {}

        try { StreamingHubController.hide(); StreamingHubController.clearBrowse(); }
        catch (Throwable ignored) {}

        try { VodHubController.hide(); } catch (Throwable ignored) {}

        try { hidePlayMusic(a); } catch (Throwable ignored) {}
        stopSectionPlayback(a);
        // catalogGen is incremented after section playback stops and before the mode flags are
        // reset.
        catalogGen++;
        releaseUiForModeSwitch(false, false, false);
        mode = MODE_JOGOS;
        episodeBrowse = false;
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        // All browse flags are reset together, so no state from the previous mode carries into
        // JOGOS.
        liveSearchActive = false;

        hideCatalogKeyboardOverlay(a);
        HomeController.hide(a);
        hideVodPanel(a);
        try { setClassicCatalogVisible(false); } catch (Throwable ignored) {}
        hideLiveUi(a);
        hideChannelPanelsCompletely(a);
        stopLiveBeforeVodHub(a);

        // The header is shown and its focus chain rewired before the screen opens, so the tabs
        // stay reachable even if the screen fails.
        forceShowHeaderBar(a);
        highlightTabs(a);
        wireHeaderFocusChain(a);
        keepHeaderForBrowse(a);

        try {
            JogosDoDiaScreen.show(a);
        } catch (Throwable t) {
            Log.e(TAG, "JogosDoDiaScreen.show", t);
            Toast.makeText(a, "Jogos indisponível.", Toast.LENGTH_LONG).show();
            // On failure only the mode is reverted. The header changes stay, and focusJogosTab
            // still runs.
            mode = MODE_NONE;
        }
        focusJogosTab(a);
    }

    private static void showJogosMaintenance(Activity a) {
        if (a == null || a.isFinishing()) return;
        try {
            AlertDialog dlg = new AlertDialog.Builder(a)
                    .setTitle("JOGOS")
                    .setMessage("Estamos em manutenção.\nEm breve esta aba volta a funcionar.")
                    .setPositiveButton("OK", null)
                    .create();
            dlg.show();
            try {
                android.widget.Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                // The OK button gets focus so a D-pad remote can dismiss the dialog right away.
                if (ok != null) ok.requestFocus();
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            // If the dialog cannot be built or shown, a toast carries the same message.
            try {
                Toast.makeText(a, "JOGOS: estamos em manutenção.", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Both the streams and uiCategories fields must be non-empty Lists. A missing field, a null
     * value or a non-list gives false.
     */
    private static boolean liveListsWarm(Activity a) {
        if (a == null) return false;
        try {
            Field f = a.getClass().getDeclaredField("streams");
            f.setAccessible(true);
            Object o = f.get(a);
            if (!(o instanceof List) || ((List<?>) o).isEmpty()) return false;
            Field f2 = a.getClass().getDeclaredField("uiCategories");
            f2.setAccessible(true);
            Object o2 = f2.get(a);
            return o2 instanceof List && !((List<?>) o2).isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void installHeaderClock(Activity a) {
        if (a == null) return;
        android.content.res.Resources res = a.getResources();
        float d = res.getDisplayMetrics().density;
        View headerBar = findByName(a, "headerBar");
        if (!(headerBar instanceof ViewGroup)) return;
        ViewGroup hb = (ViewGroup) headerBar;

        // An existing clock is searched for by tag across the whole window, so it is reused rather
        // than duplicated. A clock found outside headerBar is moved into it.
        View existing = a.getWindow().getDecorView().findViewWithTag("xplay_hdr_clock");
        if (existing instanceof TextView) {
            TextView clockExisting = (TextView) existing;
            if (clockExisting.getParent() != hb) {
                try {
                    if (clockExisting.getParent() instanceof ViewGroup) {
                        ((ViewGroup) clockExisting.getParent()).removeView(clockExisting);
                    }
                } catch (Throwable ignored) {}
                try { hb.addView(clockExisting); } catch (Throwable ignored) {}
            }
            // The static field holds only a weak reference, so it does not keep the clock view
            // reachable on its own.
            headerClockRef = new WeakReference<TextView>(clockExisting);
            styleHeaderClock(clockExisting, d);
            updateHeaderClockText(clockExisting);
            try {
                clockExisting.setVisibility(View.VISIBLE);
                // The clock is brought to front so it is not covered by other header children.
                clockExisting.bringToFront();
            } catch (Throwable ignored) {}
            startHeaderClockTicker();
            try { HeaderNavStyle.apply(a); } catch (Throwable ignored) {}
            return;
        }

        TextView clockNew = new TextView(a);
        clockNew.setTag("xplay_hdr_clock");
        // The clock never takes focus or clicks, so D-pad navigation skips it.
        clockNew.setFocusable(false);
        clockNew.setFocusableInTouchMode(false);
        clockNew.setClickable(false);
        styleHeaderClock(clockNew, d);
        updateHeaderClockText(clockNew);

        // If adding the clock fails, the method returns before storing the reference or starting
        // the ticker.
        try { hb.addView(clockNew); } catch (Throwable ignored) { return; }
        headerClockRef = new WeakReference<TextView>(clockNew);

        startHeaderClockTicker();
        try { HeaderNavStyle.apply(a); } catch (Throwable ignored) {}
    }

    /** Aplica o estilo + padding do relogio do header. */
    private static void styleHeaderClock(TextView tv, float density) {
        if (tv == null) return;
        tv.setTextColor(0xFF60A5FA);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        tv.setMaxLines(1);
        try { tv.setEllipsize(null); } catch (Throwable ignored) {}
        try { tv.setIncludeFontPadding(false); } catch (Throwable ignored) {}
        try { tv.setContentDescription("Horário"); } catch (Throwable ignored) {}
        // Largura minima para caber "23:56".
        int min = Math.round(56 * density);
        try { tv.setMinWidth(min); } catch (Throwable ignored) {}
        int padH = Math.round(6 * density);
        int padV = Math.round(4 * density);
        // Left padding is 6dp and the other sides 4dp. At density 2.0 that is 12px left and 8px
        // elsewhere.
        tv.setPadding(padH, padV, padV, padV);
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tv.setLayoutParams(lp);
        }
    }

    /** Atualiza o texto do relogio do header com a hora atual (America/Sao_Paulo). */
    private static void updateHeaderClockText(TextView tv) {
        if (tv == null) return;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
            // The zone is fixed to America/Sao_Paulo regardless of the device setting. If that
            // fails, the fallback below formats in the device's default zone.
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("America/Sao_Paulo"));
            tv.setText(sdf.format(new java.util.Date()));
        } catch (Throwable t) {
            try { tv.setText(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date())); } catch (Throwable ignored) {}
        }
    }

    /** Ticker que atualiza o texto do relogio a cada 20s enquanto ele estiver na tela. */
    private static void startHeaderClockTicker() {
        // Only one tick chain exists at a time: the previous runnable is removed before a new one
        // is posted.
        if (headerClockTick != null) MAIN.removeCallbacks(headerClockTick);
        headerClockTick = new java.lang.Runnable() {
            @Override public void run() {
                TextView tv = headerClockRef != null ? headerClockRef.get() : null;
                // The chain stops for good once the clock is collected or detached, and nothing
                // here restarts it. The first update comes 20s after start, so the text can lag
                // the real minute by up to 20s.
                if (tv == null || tv.getParent() == null) return;
                updateHeaderClockText(tv);
                MAIN.postDelayed(this, 20_000);
            }
        };
        MAIN.postDelayed(headerClockTick, 20_000);
    }

    private static void hookProfileButton(Activity activity) {
        final View profile = findByName(activity, "btnAccount");
        if (profile == null) return;
        profile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Se o hub de perfil falhar, cai no menu lateral.
                try {
                    // Any throwable from the profile hub falls back to the side menu, so the
                    // button always does something.
                    ProfileHubController.show(activity);
                } catch (Throwable t) {
                    openProfileMenu(activity);
                }
            }
        });
    }

    private static void installSearchAndFilterButtons(Activity activity) {
        if (activity == null) return;
        // This hides btnReload and detaches the search and filter icons, and installs nothing.
        // Once detached, findViewWithTag no longer finds them, so installEndIconButton would build
        // new ones.
        hideHeaderSearchButton(activity);
        removeEndIcon(activity, "xplay_btn_search");
        removeEndIcon(activity, "xplay_btn_filter");
    }

    private static void removeEndIcon(Activity activity, String tag) {
        if (activity == null || tag == null) return;
        View v = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (v == null) return;
        v.setVisibility(View.GONE);
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);
        v.setClickable(false);
        v.setOnClickListener(null);
        v.setOnKeyListener(null);
        try {
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        } catch (Throwable ignored) {}
    }

    private static void installEndIconButton(final Activity activity, final String tag, final String glyph, final String desc, View.OnClickListener click) {
        // An existing tagged view is reused and re-enabled with the new listener, so repeated
        // calls never add a duplicate.
        View existing = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (existing != null) {
            existing.setVisibility(View.VISIBLE);
            existing.setFocusable(true);
            existing.setClickable(true);
            existing.setOnClickListener(click);
            try { existing.setContentDescription(desc); } catch (Throwable ignored) {}
            return;
        }
        final View profile = findByName(activity, "btnAccount");
        if (profile == null || !(profile.getParent() instanceof ViewGroup)) return;

        ViewGroup parent = (ViewGroup) profile.getParent();
        final float density = activity.getResources().getDisplayMetrics().density;
        TextView icon = new TextView(activity);
        icon.setTag(tag);
        icon.setGravity(Gravity.CENTER);
        icon.setFocusable(true);
        icon.setFocusableInTouchMode(true);
        icon.setClickable(true);
        icon.setText("");
        try { icon.setContentDescription(desc); } catch (Throwable ignored) {}
        try { icon.setIncludeFontPadding(false); } catch (Throwable ignored) {}
        icon.setMinWidth(0);
        icon.setMinimumHeight(0);
        int padH = Math.round(10 * density);
        // At density 1.5, 10dp rounds to 15px and 1dp rounds to 2px.
        int padV = Math.round(1 * density);
        icon.setPadding(padH, padV, padH, padV);
        icon.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMarginStart(Math.round(4 * density));
        lp.setMarginEnd(Math.round(2 * density));
        lp.gravity = Gravity.CENTER_VERTICAL;

        // Entra antes do perfil (ou do historico); o filtro fica logo apos a pesquisa.
        int insertAt = parent.indexOfChild(profile);
        View history = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_history");
        if (history != null && history.getParent() == parent) insertAt = parent.indexOfChild(history);
        if ("xplay_btn_filter".equals(tag)) {
            View search = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_search");
            if (search != null && search.getParent() == parent) insertAt = parent.indexOfChild(search) + 1;
        }
        // indexOfChild returns -1 when the view is not a child, in which case the icon is appended
        // at the end.
        if (insertAt < 0) {
            parent.addView(icon, lp);
        } else {
            parent.addView(icon, insertAt, lp);
        }
        // The header style is reapplied after insertion so the new icon matches the other header
        // buttons. Failures are ignored.
        try {
            HeaderNavStyle.apply(activity);
        } catch (Throwable ignored) {}
    }

    private static void hideHeaderSearchButton(Activity activity) {
        View search = findByName(activity, "btnReload");
        if (search == null) return;
        search.setVisibility(View.GONE);
        search.setFocusable(false);
        search.setFocusableInTouchMode(false);
        search.setClickable(false);
        search.setOnClickListener(null);
        search.setOnKeyListener(null);
        search.setOnFocusChangeListener(null);
    }

    /**
     * Botao de historico no header: reaproveita o botao ja existente ou,
     * como fallback, cria um novo ao lado do perfil.
     */
    private static void installHistoryButton(final Activity activity) {
        if (activity == null) return;
        final View.OnClickListener open = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Failures opening history are logged, not rethrown, so the click never crashes
                // the header.
                try { WatchHistoryController.show(activity); } catch (Throwable t) { android.util.Log.w("XPlayVod", "history", t); }
            }
        };
        View inline = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_history");
        if (inline != null) {
            inline.setVisibility(View.VISIBLE);
            inline.setFocusable(true);
            inline.setClickable(true);
            inline.setOnClickListener(open);
            if (inline instanceof TextView) WatchHistoryController.applyClockIcon((TextView) inline, activity.getResources().getDisplayMetrics().density);
            try { HeaderNavStyle.apply(activity); } catch (Throwable ignored) {}
            return;
        }

        final View profile = findByName(activity, "btnAccount");
        if (profile == null || !(profile.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) profile.getParent();
        final float density = activity.getResources().getDisplayMetrics().density;

        TextView icon = new TextView(activity);
        icon.setTag("xplay_btn_history");
        icon.setGravity(Gravity.CENTER);
        icon.setFocusable(true);
        icon.setFocusableInTouchMode(true);
        icon.setClickable(true);
        icon.setText("");
        try { icon.setIncludeFontPadding(false); } catch (Throwable ignored) {}
        icon.setMinWidth(0);
        icon.setMinimumHeight(0);
        int padH = Math.round(10 * density);
        int padV = Math.round(1 * density);
        icon.setPadding(padH, padV, padH, padV);
        WatchHistoryController.applyClockIcon(icon, density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMarginStart(Math.round(4 * density));
        lp.setMarginEnd(Math.round(2 * density));
        lp.gravity = Gravity.CENTER_VERTICAL;
        int insertAt = parent.indexOfChild(profile);
        if (insertAt < 0) {
            parent.addView(icon, lp);
        } else {
            parent.addView(icon, insertAt, lp);
        }
        // The listener is attached after insertion. The icon is already focusable, so it is
        // clickable as soon as it is added.
        icon.setOnClickListener(open);
        try { HeaderNavStyle.apply(activity); } catch (Throwable ignored) {}
    }

    private static void enlargeProfileIcon(Activity activity) {
        try { HeaderNavStyle.apply(activity); } catch (Throwable ignored) {}
    }

    /** A pesquisa abre a tela de Filmes. */
    private static void openSearch(Activity activity) {
        openFilmes(activity);
    }

    /**
     * Public entry point; it only delegates to openSearch.
     */
    public static void openSearchPublic(Activity activity) {
        openSearch(activity);
    }

    private static void disableLogoMenu(Activity activity) {
        final View logo = findByName(activity, "btnMenu");
        if (logo == null) return;
        logo.setClickable(false);
        logo.setFocusable(false);
        logo.setFocusableInTouchMode(false);
        logo.setOnClickListener(null);
        logo.setOnKeyListener(null);
        logo.setOnFocusChangeListener(null);
        // A touch listener that always returns true consumes every touch, so the logo cannot react
        // to touch even if something re-enables clicking.
        try { logo.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { return true; } }); } catch (Throwable ignored) {}
        if (logo instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) logo;
            // Blocking descendant focus and making each child unfocusable keeps D-pad navigation
            // from landing inside the logo group.
            group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                child.setFocusable(false);
                child.setClickable(false);
            }
        }
    }

    public static boolean isProfileMenuOpenGrace() {
        // Before the menu has ever opened the field is 0, so this is true only during the first
        // 500ms of uptime. After each open it is true for 500ms, for example opened at 10_000
        // gives true until 10_499.
        return SystemClock.uptimeMillis() < profileMenuOpenedAtMs + 500L;
    }

    /** Abre o menu lateral pelo perfil do header e leva o foco para Minha Conta. */
    private static void openProfileMenu(final Activity activity) {
        // Both values are set before any menu work, so the grace window starts even if every open
        // attempt below fails.
        immersiveHideGen++;
        profileMenuOpenedAtMs = SystemClock.uptimeMillis();
        // Cede o overlay da tela de jogos ao menu lateral.
        try { JogosDoDiaScreen.yieldOverlayForSideMenu(activity); } catch (Throwable ignored) {}
        // Entradas injetadas no menu lateral.
        ensureMinhaContaMenuEntry(activity);
        // This must run after ensureMinhaContaMenuEntry, because it inserts itself right after
        // that entry's index. If Minha Conta is missing it goes to index 0, and a later Minha
        // Conta insert at 0 still leaves it second.
        ensureFavoriteTeamMenuEntry(activity);
        ensureNetworkProtectionMenuEntry(activity);
        try { AdultContentController.ensureMenuEntry(activity); } catch (Throwable ignored) {}

        boolean openedPreferredPanel = false;
        // 1) abre o menu lateral na secao PARENTAL.
        try {
            Class<?> actionCls = Class.forName("com.zendavex.br.ui.SideMenuAction");
            // getDeclaredMethod only sees methods declared on the activity's own class, not
            // inherited ones. If SideMenuAction, the PARENTAL constant or openSideMenu is absent,
            // the throw leaves openedPreferredPanel false and the toggleSideMenu path below runs
            // instead.
            Object parental = Enum.valueOf((Class<Enum>) actionCls, "PARENTAL");
            java.lang.reflect.Method open = activity.getClass().getDeclaredMethod("openSideMenu", actionCls);
            open.setAccessible(true);
            open.invoke(activity, parental);
            openedPreferredPanel = true;
        } catch (Throwable ignored) {}

        // 2) fallback para a estrutura antiga
        if (!openedPreferredPanel) {
            try {
                java.lang.reflect.Method toggle = activity.getClass().getDeclaredMethod("toggleSideMenu");
                toggle.setAccessible(true);
                toggle.invoke(activity);
                openedPreferredPanel = true;
            } catch (Throwable ignored) {}
        }

        // 3) fallback final: mostra o painel; o foco abaixo leva para a opcao Minha Conta.
        if (!openedPreferredPanel) {
            View sideMenu = findByName(activity, "sideAppMenu");
            if (sideMenu != null) {
                sideMenu.setVisibility(View.VISIBLE);
                sideMenu.bringToFront();
            }
        }

        try {
            // Traz o menu lateral para frente antes de focar.
            View sideMenu = findByName(activity, "sideAppMenu");
            if (sideMenu != null) {
                sideMenu.bringToFront();
                // setElevation takes pixels, so this is 24px at every density, not 24dp.
                sideMenu.setElevation(24f);
            }
        } catch (Throwable ignored) {}

        MAIN.post(new java.lang.Runnable() {
            @Override public void run() {
                // Reforca as entradas e o foco depois do layout.
                ensureMinhaContaMenuEntry(activity);
                ensureFavoriteTeamMenuEntry(activity);
                ensureNetworkProtectionMenuEntry(activity);
                try { AdultContentController.ensureMenuEntry(activity); } catch (Throwable ignored) {}
                focusProfileMenuStart(activity);
            }
        });
        // Focus is retried after the post, at 120ms and at 280ms, because focusProfileMenuStart
        // returns false while the side menu or the entry is not yet visible. Each retry is a no-op
        // beyond re-requesting focus on the same entry.
        MAIN.postDelayed(new java.lang.Runnable() {
            @Override public void run() { focusProfileMenuStart(activity); }
        }, 120);
        MAIN.postDelayed(new java.lang.Runnable() {
            @Override public void run() { focusProfileMenuStart(activity); }
        }, 280);
    }

    public static boolean focusProfileMenuStart(Activity activity) {
        if (activity == null) return false;
        try {
            View sideMenu = findByName(activity, "sideAppMenu");
            if (sideMenu == null || sideMenu.getVisibility() != View.VISIBLE) return false;

            // O foco inicial vai para Minha Conta.
            View minhaConta = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
            if (minhaConta != null && minhaConta.getVisibility() == View.VISIBLE) {
                minhaConta.setFocusable(true);
                // Not focusable in touch mode, so touch input does not steal focus onto this
                // entry.
                minhaConta.setFocusableInTouchMode(false);
                // The result of requestFocus is returned, so callers can tell whether the focus
                // actually moved.
                return minhaConta.requestFocus();
            }

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Injeta a aba "Time do Coração" no menu lateral, logo APOS "Minha Conta".
     * Idempotente: nao duplica se ja existe no rail.
     */
    private static void ensureFavoriteTeamMenuEntry(final Activity activity) {
        if (activity == null) return;
        View sideRail = findByName(activity, "sideMenuRail");
        if (!(sideRail instanceof ViewGroup)) return;
        ViewGroup rail = (ViewGroup) sideRail;
        View existing = activity.getWindow().getDecorView().findViewWithTag("xplay_fav_team_entry");
        // findViewWithTag searches the whole window. A match under another parent is detached and
        // rebuilt here, so at most one tagged entry exists and it lives in the rail.
        if (existing != null && existing.getParent() == rail) return;
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); } catch (Throwable ignored) {}
        }

        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout item = new LinearLayout(activity);
        item.setTag("xplay_fav_team_entry");
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setClickable(true);
        int pad = Math.round(8 * density);
        item.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
        base.setCornerRadius(8 * density);
        base.setColor(0x00000000);
        item.setBackground(base);

        ImageView icon = new ImageView(activity);
        // Reusa o icone da "Minha Conta"; ic_futebol como alternativa.
        try {
            // getIdentifier returns 0 when the drawable does not exist. The account icon is tried
            // first, then ic_futebol, and if both are missing the image stays empty.
            int accountIcon = activity.getResources().getIdentifier("ic_menu_account", "drawable", activity.getPackageName());
            if (accountIcon == 0) accountIcon = activity.getResources().getIdentifier("ic_futebol", "drawable", activity.getPackageName());
            if (accountIcon != 0) icon.setImageResource(accountIcon);
        } catch (Throwable ignored) {}
        icon.setColorFilter(0xFFFFFFFF);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(Math.round(18 * density), Math.round(18 * density));
        item.addView(icon, iconLp);

        TextView text = new TextView(activity);
        text.setText("Time do Coração");
        text.setTextColor(0xFFFFFFFF);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textLp.leftMargin = Math.round(10 * density);
        item.addView(text, textLp);

        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus loss a fresh transparent rounded drawable replaces the neon one,
                    // keeping the same 8dp corners as the initial background.
                    v.setBackground(FocusTheme.neonRounded(density, 8 * density));
                } else {
                    android.graphics.drawable.GradientDrawable off = new android.graphics.drawable.GradientDrawable();
                    off.setCornerRadius(8 * density);
                    off.setColor(0x00000000);
                    v.setBackground(off);
                }
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clicks within 500ms of opening the menu are dropped, so the press that opened it
                // cannot also trigger an entry that just received focus.
                if (isProfileMenuOpenGrace()) return;
                try { FavoriteTeamController.openPicker(activity); } catch (Throwable t) { Log.e("XPlayVod", "Time do Coração failed", t); }
            }
        });
        item.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The key is consumed rather than ignored during the grace window. Because
                    // ACTION_DOWN never reaches the view's default handling, the view is never
                    // pressed and the following key-up does not produce a click either.
                    if (isProfileMenuOpenGrace()) return true;
                    v.performClick();
                    return true;
                }
                return false;
            }
        });

        // Posiciona logo APOS "Minha Conta"; se ainda nao existir, fica no topo.
        int insertAt = 0;
        View minhaConta = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
        if (minhaConta != null && minhaConta.getParent() == rail) insertAt = rail.indexOfChild(minhaConta) + 1;
        try {
            // insertAt is at most childCount, because it is either 0 or Minha Conta's index plus
            // 1. If the indexed add throws, the entry is appended at the end.
            rail.addView(item, Math.min(insertAt, rail.getChildCount()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable ignored) {
            rail.addView(item);
        }
    }

    /**
     * Injeta a aba "Minha Conta" como primeira opcao do menu lateral (sideMenuRail).
     * Idempotente: nao duplica se ja existe no rail.
     */
    private static void ensureMinhaContaMenuEntry(final Activity activity) {
        if (activity == null) return;
        View sideRail = findByName(activity, "sideMenuRail");
        if (!(sideRail instanceof ViewGroup)) return;
        ViewGroup rail = (ViewGroup) sideRail;
        View existing = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
        if (existing != null && existing.getParent() == rail) return;
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); } catch (Throwable ignored) {}
        }

        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout item = new LinearLayout(activity);
        item.setTag("xplay_minha_conta_entry");
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setFocusableInTouchMode(false);
        item.setClickable(true);
        int pad = Math.round(8 * density);
        item.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
        base.setCornerRadius(8 * density);
        base.setColor(0x00000000);
        item.setBackground(base);

        ImageView icon = new ImageView(activity);
        try {
            int contaIcon = activity.getResources().getIdentifier("ic_menu_account", "drawable", activity.getPackageName());
            if (contaIcon != 0) icon.setImageResource(contaIcon);
        } catch (Throwable ignored) {}
        icon.setColorFilter(0xFFFFFFFF);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(Math.round(18 * density), Math.round(18 * density));
        item.addView(icon, iconLp);

        TextView text = new TextView(activity);
        text.setText("Minha Conta");
        text.setTextColor(0xFFFFFFFF);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textLp.leftMargin = Math.round(10 * density);
        item.addView(text, textLp);

        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackground(FocusTheme.neonRounded(density, 8 * density));
                } else {
                    android.graphics.drawable.GradientDrawable off = new android.graphics.drawable.GradientDrawable();
                    off.setCornerRadius(8 * density);
                    off.setColor(0x00000000);
                    v.setBackground(off);
                }
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isProfileMenuOpenGrace()) return;
                try {
                    // Fecha os outros paineis antes de abrir a conta.
                    FavoriteTeamController.hidePanel(activity);
                    NetworkProtectionController.hidePanel(activity);
                    AccountOverlayController.show(activity);
                } catch (Throwable t) { Log.e("XPlayVod", "Minha Conta failed", t); }
            }
        });
        item.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (isProfileMenuOpenGrace()) return true;
                    v.performClick();
                    return true;
                }
                return false;
            }
        });

        // Entra no topo do rail.
        try {
            // Index 0 keeps Minha Conta first in the rail. If the indexed add throws, it is
            // appended instead.
            rail.addView(item, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable ignored) {
            rail.addView(item);
        }
    }

    private static void ensureNetworkProtectionMenuEntry(final Activity activity) {
        if (activity == null) return;

        final View rail = findByName(activity, "sideMenuRail");
        if (!(rail instanceof ViewGroup)) return;

        final ViewGroup railGroup = (ViewGroup) rail;
        View existing = activity.getWindow().getDecorView()
                .findViewWithTag("xplay_net_protect_entry");
        // The entry is already attached to this rail, so a repeat call does nothing.
        if (existing != null && existing.getParent() == railGroup) return;

        // An entry found under another parent is detached first. That keeps a single view with
        // this tag, since findViewWithTag returns only the first match.
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); }
            catch (Throwable ignored) {}
        }

        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout entry = new LinearLayout(activity);
        entry.setTag("xplay_net_protect_entry");
        entry.setOrientation(LinearLayout.HORIZONTAL);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setFocusable(true);
        entry.setClickable(true);
        // 8dp of padding, which at density 2.0 is 16px on each side.
        int pad = Math.round(8 * density);
        entry.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8 * density);
        bg.setColor(0x00000000);
        entry.setBackground(bg);

        ImageView icon = new ImageView(activity);
        try { MenuIcons.applyInternet(icon, density); } catch (Throwable ignored) {}
        LinearLayout.LayoutParams iconLp =
                new LinearLayout.LayoutParams(Math.round(18 * density), Math.round(18 * density));
        entry.addView(icon, iconLp);

        TextView label = new TextView(activity);
        label.setText("Proteção de redes");
        label.setTextColor(0xFFFFFFFF);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams labelLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        labelLp.leftMargin = Math.round(10 * density);
        entry.addView(label, labelLp);

        entry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus restores the same transparent rounded background that was set at
                // creation.
                if (hasFocus) v.setBackground(FocusTheme.neonRounded(density, 8 * density));
                else {
                    GradientDrawable n = new GradientDrawable();
                    n.setCornerRadius(8 * density);
                    n.setColor(0x00000000);
                    v.setBackground(n);
                }
            }
        });
        entry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isProfileMenuOpenGrace()) return;
                try {
                    // The favorite-team panel is hidden before the protection screen opens.
                    FavoriteTeamController.hidePanel(activity);
                    NetworkProtectionController.show(activity);
                } catch (Throwable t) {
                    Log.e(TAG, "Proteção de redes failed", t);
                }
            }
        });
        entry.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one key press produces one click.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                        && keyCode != KeyEvent.KEYCODE_ENTER) return false;
                // During the profile-menu grace period the key is consumed without a click, so it
                // is not passed on either.
                if (isProfileMenuOpenGrace()) return true;
                v.performClick();
                return true;
            }
        });

        View anchor = activity.getWindow().getDecorView().findViewWithTag(TAG_FAV_TEAM);
        View conta = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
        int insertIndex = 0;
        // The entry goes right after the TAG_FAV_TEAM entry, or else right after the account
        // entry, or else at the top of the rail.
        if (anchor != null && anchor.getParent() == railGroup) {
            insertIndex = railGroup.indexOfChild(anchor) + 1;
        } else if (conta != null && conta.getParent() == railGroup) {
            insertIndex = railGroup.indexOfChild(conta) + 1;
        }
        try {
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The index is clamped to the child count. If the indexed add throws, the entry is
            // appended at the end.
            railGroup.addView(entry, Math.min(insertIndex, railGroup.getChildCount()), lp);
        } catch (Throwable t) {
            railGroup.addView(entry);
        }
        try { NetworkProtectionController.prefetch(activity); } catch (Throwable ignored) {}
    }

    private static void trySelectAccountInSideMenu(final Activity activity) {
        try {
            View rv = findByName(activity, "sideMenuList");
            if (rv == null) return;
            Object adapter = rv.getClass().getMethod("getAdapter").invoke(rv);
            if (adapter == null) return;
            int count = (Integer) adapter.getClass().getMethod("getItemCount").invoke(adapter);
            java.lang.reflect.Method scrollToPos = rv.getClass().getMethod(
                    "scrollToPosition", int.class);
            java.lang.reflect.Method findVH = rv.getClass().getMethod(
                    "findViewHolderForAdapterPosition", int.class);
            for (int i = 0; i < count; i++) {
                // Each position is scrolled to before its holder is requested. Holders for
                // positions that are not laid out come back null and are skipped.
                scrollToPos.invoke(rv, i);
                Object vh = findVH.invoke(rv, i);
                if (vh == null) continue;
                Class<?> c = vh.getClass();
                java.lang.reflect.Field itemView = null;
                // getDeclaredField only sees fields declared on one class, so the loop walks up
                // the superclasses until itemView is found.
                while (c != null && itemView == null) {
                    try { itemView = c.getDeclaredField("itemView"); }
                    catch (Throwable ignored) {}
                    c = c.getSuperclass();
                }
                if (itemView == null) continue;
                itemView.setAccessible(true);
                View iv = (View) itemView.get(vh);
                if (iv == null) continue;
                CharSequence t = findTextIn(iv);
                if (t != null) {
                    String s = t.toString().toLowerCase();
                    // The first item whose text contains "conta", "account" or "assinatura" is
                    // focused and clicked, and the loop ends.
                    if (s.contains("conta") || s.contains("account")
                            || s.contains("assinatura")) {
                        iv.requestFocus();
                        iv.performClick();
                        return;
                    }
                }
            }
            // When nothing matched, the first item is focused and clicked instead.
            if (count > 0) {
                scrollToPos.invoke(rv, 0);
                Object vh = findVH.invoke(rv, 0);
                if (vh != null) {
                    java.lang.reflect.Field itemView = vh.getClass().getField("itemView");
                    View iv = (View) itemView.get(vh);
                    if (iv != null) { iv.requestFocus(); iv.performClick(); }
                }
            }
        } catch (Throwable ignored) {}
    }

    private static CharSequence findTextIn(View v) {
        // A root TextView returns its text even when empty. Deeper down, empty texts are skipped
        // and the search continues depth-first.
        if (v instanceof TextView) return ((TextView) v).getText();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                CharSequence t = findTextIn(g.getChildAt(i));
                if (t != null && t.length() > 0) return t;
            }
        }
        return null;
    }

    // ===================== Botão "Início" no header =====================

    /**
     * Adiciona o botão "TV" (tag xplay_btn_inicio) como botão separado antes do
     * btnCanais, copiando o layout do btnCanais.
     */
    private static void installDestaqueButton(final Activity activity) {
        try {
            View existing = activity.getWindow().getDecorView().findViewWithTag(TAG_INICIO);
            // Any earlier TV button is removed, so reinstalling never leaves two copies in the
            // header.
            if (existing != null) ((ViewGroup) existing.getParent()).removeView(existing);
        } catch (Throwable ignored) {}

        View btnCanais = findByName(activity, "btnCanais");
        if (btnCanais == null || btnCanais.getParent() == null) return;
        ViewGroup parent = (ViewGroup) btnCanais.getParent();

        LinearLayout inicio = buildHeaderButton(activity, btnCanais, "TV", null);
        inicio.setTag(TAG_INICIO);
        try { inicio.setContentDescription("TV"); } catch (Throwable ignored) {}
        if (inicio.getId() == View.NO_ID) inicio.setId(View.generateViewId());

        ViewGroup.LayoutParams canLp = btnCanais.getLayoutParams();
        if (canLp != null) {
            try {
                // The copy is built with the runtime class of btnCanais's params, so it stays the
                // type the parent expects.
                Object newLp = canLp.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(canLp);
                setIntField(newLp, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(newLp, "height", 0);
                // -1 clears the btnCanais anchors carried over by the copy constructor. Top and
                // bottom are then set to 0 with height 0, so the button spans the parent's height.
                setIntField(newLp, "startToStart", -1);
                setIntField(newLp, "endToEnd", -1);
                setIntField(newLp, "endToStart", -1);
                setIntField(newLp, "rightToLeft", -1);
                setIntField(newLp, "topToTop",    0);
                setIntField(newLp, "bottomToBottom", 0);
                // Ancora no início do parent.
                setIntField(newLp, "startToStart", 0);
                setIntField(newLp, "leftToLeft", 0);
                if (canLp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) canLp;
                    ViewGroup.MarginLayoutParams nml = (ViewGroup.MarginLayoutParams) newLp;
                    nml.topMargin    = ml.topMargin;
                    nml.bottomMargin = ml.bottomMargin;
                    nml.leftMargin   = 0;
                    nml.rightMargin  = 0;
                }
                inicio.setLayoutParams((ViewGroup.LayoutParams) newLp);
            } catch (Throwable t) {
                // Before btnCanais is measured its height is 0, so 36dp is used instead, which is
                // 72px at density 2.0.
                int h = btnCanais.getHeight() > 0 ? btnCanais.getHeight()
                        : Math.round(36 * activity.getResources().getDisplayMetrics().density);
                inicio.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, h));
            }
        }

        // O botão vai ANTES do btnCanais.
        int idx = Math.max(0, parent.indexOfChild(btnCanais));
        // If the indexed add throws, the button is appended at the end.
        try { parent.addView(inicio, idx); } catch (Throwable t) { parent.addView(inicio); }
        // Padding is copied from btnCanais so the button's text lines up with the other header
        // tabs.
        inicio.setPadding(btnCanais.getPaddingLeft(), btnCanais.getPaddingTop(),
                btnCanais.getPaddingRight(), btnCanais.getPaddingBottom());
        inicio.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // The nav choice is recorded before opening, since opening can change mode and
                    // focus.
                    markStayOnHeaderNav(NAV_INICIO);
                    v.requestFocus();
                    openTvOrFullscreen(activity);
                    // Só devolve o foco à aba se continua no DESTAQUE.
                    if (mode == 0 && !sectionImmersive) {
                        refocusNavTab(activity, NAV_INICIO);
                    }
                } catch (Throwable t) { Log.e(TAG, "open Inicio", t); }
            }
        });
        parent.requestLayout();
    }

    /**
     * "TV": no DESTAQUE sem seção imersiva, abre em tela cheia o canal atual (ou o
     * último canal tocado). Caso contrário, ou sem canal conhecido, volta ao início.
     */
    private static void openTvOrFullscreen(Activity activity) {
        if (activity == null) return;
        if (mode == 0 && !sectionImmersive) {
            Object cur = null;
            try {
                // getDeclaredField looks only at the activity's own class. If the field is absent
                // or unreadable, cur stays null and the last played channel is used instead.
                Field f = activity.getClass().getDeclaredField("currentStream");
                f.setAccessible(true);
                cur = f.get(activity);
            } catch (Throwable ignored) {}
            if (cur == null) {
                // Fallback: último canal tocado.
                try { cur = resolveLastLiveStream(activity); } catch (Throwable ignored) {}
            }
            if (cur != null) {
                // Sai do boot-lite e libera a reprodução pesada antes de abrir o canal.
                startupLiteBoot = false;
                try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
                // The stay-on-header mark is cleared because playback leaves the header.
                clearStayOnHeaderNav();
                playLiveFullscreenFromHome(activity, cur);
                return;
            }
        }
        // This is reached outside DESTAQUE, in an immersive section, or when no channel is known.
        openInicio(activity);
    }

    private static void installKidsButton(final Activity activity) {
        try {
            View existing = activity.getWindow().getDecorView().findViewWithTag(TAG_KIDS);
            if (existing != null) ((ViewGroup) existing.getParent()).removeView(existing);
        } catch (Throwable ignored) {}

        View btnSeries = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_series");
        View btnCanais = findByName(activity, "btnCanais");
        // The Kids button needs the Séries button as its anchor and btnCanais as its template.
        // Without either, nothing is added.
        if (btnSeries == null || btnCanais == null || btnSeries.getParent() == null) return;
        ViewGroup parent = (ViewGroup) btnSeries.getParent();

        LinearLayout kids = buildHeaderButton(activity, btnCanais, "Kids", null);
        kids.setTag(TAG_KIDS);
        try { kids.setContentDescription("Kids"); } catch (Throwable ignored) {}
        if (kids.getId() == View.NO_ID) kids.setId(View.generateViewId());

        ViewGroup.LayoutParams canLp = btnCanais.getLayoutParams();
        if (canLp != null) {
            try {
                Object newLp = canLp.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(canLp);
                setIntField(newLp, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(newLp, "height", 0);
                setIntField(newLp, "startToStart", -1);
                setIntField(newLp, "endToEnd", -1);
                setIntField(newLp, "endToStart", -1);
                setIntField(newLp, "rightToLeft", -1);
                setIntField(newLp, "topToTop",    0);
                setIntField(newLp, "bottomToBottom", 0);
                // The button is anchored to the right of btnSeries by id, matching its insertion
                // after Séries.
                setIntField(newLp, "startToEnd", btnSeries.getId());
                setIntField(newLp, "leftToRight", btnSeries.getId());
                if (canLp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) canLp;
                    ViewGroup.MarginLayoutParams nml = (ViewGroup.MarginLayoutParams) newLp;
                    nml.topMargin    = ml.topMargin;
                    nml.bottomMargin = ml.bottomMargin;
                    nml.leftMargin   = 0;
                    nml.rightMargin  = 0;
                }
                kids.setLayoutParams((ViewGroup.LayoutParams) newLp);
            } catch (Throwable t) {
                int h = btnCanais.getHeight() > 0 ? btnCanais.getHeight()
                        : Math.round(36 * activity.getResources().getDisplayMetrics().density);
                kids.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, h));
            }
        }

        // Kids logo após Séries.
        int idx = parent.indexOfChild(btnSeries) + 1;
        // If the indexed add throws, the button is appended at the end.
        try { parent.addView(kids, idx); } catch (Throwable t) { parent.addView(kids); }
        kids.setPadding(btnCanais.getPaddingLeft(), btnCanais.getPaddingTop(),
                btnCanais.getPaddingRight(), btnCanais.getPaddingBottom());
        kids.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    markStayOnHeaderNav(NAV_KIDS);
                    v.requestFocus();
                    openKids(activity);
                    // Unlike TV, focus is always returned to the Kids tab after opening.
                    refocusNavTab(activity, NAV_KIDS);
                }
                catch (Throwable t) {
                    Log.e(TAG, "open Kids", t);
                    Toast.makeText(activity, "Erro ao abrir Kids.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        parent.requestLayout();
    }

    private static void removeDestaqueButton(Activity activity) {
        try {
            View inicio = activity.getWindow().getDecorView().findViewWithTag(TAG_INICIO);
            if (inicio != null) {
                // If the view cannot be removed from its parent, it is hidden with GONE instead.
                try { ((ViewGroup) inicio.getParent()).removeView(inicio); }
                catch (Throwable t) { inicio.setVisibility(View.GONE); }
            }
        } catch (Throwable ignored) {}
    }

    /** Remove o botão Kids do header (ou o esconde se não puder removê-lo). */
    private static void hideKidsButton(Activity activity) {
        try {
            View kids = activity.getWindow().getDecorView().findViewWithTag(TAG_KIDS);
            if (kids != null) {
                // If the view cannot be removed from its parent, it is hidden with GONE instead.
                try { ((ViewGroup) kids.getParent()).removeView(kids); }
                catch (Throwable t) { kids.setVisibility(View.GONE); }
            }
        } catch (Throwable ignored) {}
    }

    /** Remove os botões auxiliares do header (hoje só o Kids). */
    private static void hideAuxHeaderButtons(Activity activity) {
        hideKidsButton(activity);
    }

    /** Delega para o botão separado. */
    private static void installInicioButton(Activity activity) {
        installDestaqueButton(activity);
    }

    // ===================== Kids: categorias e itens =====================

    /** Nome sem acentos, em minúsculas, só com [a-z0-9+] separados por espaço. */
    private static String kidsNormName(String name) {
        if (name == null) return "";
        // Example: "Crianças & Família" decomposes, loses its accents, becomes lowercase, and each
        // run of other characters turns into one space, giving "criancas familia". The '+'
        // survives so that KIDS_BLOCK can still see "+18".
        return Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9+]+", " ")
                .trim();
    }

    /** 2 = categoria infantil explícita, 1 = desenhos, 0 = não infantil. */
    private static int kidsCategoryRank(String name) {
        String norm = kidsNormName(name);
        if (norm.isEmpty()) return 0;
        // The block pattern runs before the kids patterns, so "Anime +18" (normalized to "anime
        // +18") ranks 0 even though "anime" would match KIDS_EXPLICIT.
        if (KIDS_BLOCK.matcher(norm).find()) return 0;
        try {
            // This check gets the raw name, not the normalized one. If it throws, the category
            // falls through to the kids patterns.
            if (AdultContentController.isAdultName(name)) return 0;
        } catch (Throwable ignored) {}
        if (KIDS_EXPLICIT.matcher(norm).find()) return 2;
        if (KIDS_CARTOON.matcher(norm).find()) return 1;
        return 0;
    }

    /**
     * Usa as categorias infantis explícitas; só cai para as de desenhos se não
     * houver nenhuma. Atualiza KIDS_CAT_IDS com as categorias usadas.
     */
    private static List filterKidsCategories(List categories) {
        // A null or empty list returns before KIDS_CAT_IDS is touched, so the ids from the
        // previous call stay in effect.
        if (categories == null || categories.isEmpty()) return Collections.emptyList();
        List explicit = new ArrayList();
        List cartoon = new ArrayList();
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            Object cat = categories.get(i);
            if (cat == null) continue;
            try {
                // A null name becomes the string "null", which ranks 0. A reflection failure skips
                // only this category.
                String name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                int rank = kidsCategoryRank(name);
                if (rank == 0) continue;
                (rank == 2 ? explicit : cartoon).add(cat);
                // This id only feeds the log line. KIDS_CAT_IDS is filled below from categoryIdOf
                // and normCatId.
                String id = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                found.append(rank == 2 ? " [infantil] " : " [desenhos] ").append(id)
                        .append('=').append(name).append(';');
            } catch (Throwable ignored) {}
        }
        // Desenhos categories are used only when no explicit kids category exists. For example,
        // with "Filmes Infantis" and "Desenhos" present, only "Filmes Infantis" is kept.
        List used = !explicit.isEmpty() ? explicit : cartoon;
        // The set is cleared and refilled while holding its own lock, so a reader's synchronized
        // contains() call sees either the old set or the new one, never a partial rebuild.
        synchronized (KIDS_CAT_IDS) {
            KIDS_CAT_IDS.clear();
            for (int i = 0; i < used.size(); i++) {
                String id = normCatId(categoryIdOf(used.get(i)));
                if (!id.isEmpty()) KIDS_CAT_IDS.add(id);
            }
        }
        Log.i("XPlayKids",
                "categorias filmes=" + categories.size() + " infantis=" + explicit.size()
                + " desenhos=" + cartoon.size() + " usadas=" + used.size()
                + (found.length() > 0 ? " \u2192" + found : ""));
        return used;
    }

    private static boolean isKidsCatId(String catId) {
        String norm = normCatId(catId);
        // An id that normalizes to empty never counts as kids, even if the empty string were in
        // the set.
        return !norm.isEmpty() && KIDS_CAT_IDS.contains(norm);
    }

    /**
     * Mantém só itens não adultos cuja categoria é infantil ou cujo stream aparece
     * em alguma categoria infantil do catálogo.
     */
    private static List onlyKidsItems(List items) {
        List result = new ArrayList();
        if (items == null || items.isEmpty()) return result;
        Set<Integer> kidsStreamIds = new HashSet<>();
        // vodByCat is only read under CATALOG_LOCK. The lock is released before the items are
        // filtered.
        synchronized (CATALOG_LOCK) {
            for (Object catId : vodByCat.keySet()) {
                if (!isKidsCatId(String.valueOf(catId))) continue;
                List catItems = (List) vodByCat.get(catId);
                if (catItems == null) continue;
                for (int i = 0; i < catItems.size(); i++) {
                    int streamId = streamIdOf(catItems.get(i));
                    // Streams with id 0 or below are never collected here. Such items can still
                    // pass through their own category id.
                    if (streamId > 0) kidsStreamIds.add(streamId);
                }
            }
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // The adult check comes first. After it, an item is kept if its own category is kids
            // or if its stream appears in any kids category.
            if (item != null && !isAdultCatalogItem(item, false)
                    && (isKidsCatId(categoryIdOf(item)) || kidsStreamIds.contains(streamIdOf(item)))) {
                result.add(item);
            }
        }
        return result;
    }

    /** Itens das categorias infantis, sem repetir stream, filtrados por onlyKidsItems. */
    private static List kidsSearchSource() {
        List source = new ArrayList();
        Set<Integer> seen = new HashSet<>();
        synchronized (CATALOG_LOCK) {
            for (Object catId : vodByCat.keySet()) {
                if (!isKidsCatId(String.valueOf(catId))) continue;
                List catItems = (List) vodByCat.get(catId);
                if (catItems == null) continue;
                for (int i = 0; i < catItems.size(); i++) {
                    Object item = catItems.get(i);
                    int streamId = streamIdOf(item);
                    // Dedup is by stream id across all kids categories and across the allVodItems
                    // pass below, so the first occurrence wins. Items without a positive stream id
                    // are dropped.
                    if (item != null && streamId > 0 && seen.add(streamId)) {
                        source.add(item);
                    }
                }
            }
        }
        // The field is read once into a local, so a concurrent reassignment cannot switch lists
        // mid-loop.
        List all = allVodItems;
        if (all != null) {
            for (int i = 0; i < all.size(); i++) {
                Object item = all.get(i);
                if (item != null && isKidsCatId(categoryIdOf(item))) {
                    int streamId = streamIdOf(item);
                    if (streamId > 0 && seen.add(streamId)) {
                        source.add(item);
                    }
                }
            }
        }
        // This runs the items through onlyKidsItems again, which drops adult items and rescans
        // vodByCat.
        return onlyKidsItems(source);
    }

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

    private static void showLiveUi(Activity a) {
        // Invalidates pending late stop passes from forceStopLiveForBrowse before the player is
        // restored.
        liveSurfaceStopGen++;
        // Must be cleared before ensureLivePlayerSurface, or shouldKeepLiveSurfaceHidden would
        // keep playerView GONE.
        keepPlayerHiddenAfterAbort = false;
        cancelLiveAbortTimers();
        HomeController.hide(a);
        hideVodPanel(a);
        boolean quickGridActive = false;
        // Read once so restoreLiveBrowseChrome and the branch below agree on the grid state. A
        // throw counts as no grid.
        try { quickGridActive = LiveQuickGrid.isActive(); } catch (Throwable ignored) {}
        restoreLiveBrowseChrome(a, quickGridActive);
        try {
            LivePlaybackHelper.restoreAudio(a);
        } catch (Throwable ignored) {}
        if (quickGridActive) {
            // Quick grid ativo: player em tela cheia por baixo do overlay.
            try { LiveBrowsePreviewFit.ensureFullscreenUnderOverlay(a); } catch (Throwable ignored) {}
            try { LiveBrowseGauges.hide(a); } catch (Throwable ignored) {}
        } else {
            // Menu lista: restaura player, preview e gauges.
            ensureLivePlayerSurface(a);

            try { LiveBrowsePreviewFit.releaseHomePreview(a); } catch (Throwable ignored) {}
            try { LiveBrowsePreviewFit.onBrowseShown(a); } catch (Throwable ignored) {}
            try { LiveBrowsePreviewFit.ensureVideoInPreview(a); } catch (Throwable ignored) {}
            try { LiveBrowseGauges.onBrowseShown(a); } catch (Throwable ignored) {}
        }
        try { LiveBrowseMiniPlayer.attach(a); } catch (Throwable ignored) {}
    }

    private static void restoreLiveBrowseChrome(Activity a) {
        restoreLiveBrowseChrome(a, false);
    }

    /**
     * Restaura os paineis do browse LIVE; com o quick grid ativo, preview/EPG/gauges
     * ficam invisiveis por baixo do grid.
     */
    private static void restoreLiveBrowseChrome(Activity a, boolean quickGridActive) {
        if (a == null) return;
        try {
            View cc = findByName(a, "channelsContent");
            if (cc != null) cc.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {}

        setChannelPanelsVisible(a, true);

        // INVISIBLE, not GONE, keeps these panels in the layout, so sizes under the quick grid do
        // not shift.
        if (quickGridActive) {
            String[] behindGrid = {
                    "previewColumn", "previewFrame", "epgPanel", "infoPanel",
                    "epgLayout", "gaugesPanel"
            };
            for (String n : behindGrid) {
                View v = findByName(a, n);
                if (v != null) {
                    try { v.setVisibility(View.INVISIBLE); } catch (Throwable ignored) {}
                }
            }
        } else {
            String[] all = {
                    "previewColumn", "previewFrame", "epgPanel", "infoPanel",
                    "epgLayout", "gaugesPanel"
            };
            for (String n : all) {
                View v = findByName(a, n);
                if (v != null) {
                    try {
                        v.setVisibility(View.VISIBLE);
                        v.setAlpha(1f);
                    } catch (Throwable ignored) {}
                }
            }
        }

        // playerView is made visible in both cases, including under the quick grid.
        try {
            View pv = findByName(a, "playerView");
            if (pv != null) {
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
            }
        } catch (Throwable ignored) {}
    }

    private static void stopLiveBeforeVodHub(Activity a) {
        suppressLiveAutoplay = true;
        keepPlayerHiddenAfterAbort = true;
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        immersiveHideGen++; // cancela hides imersivos agendados.
        liveSurfaceStopGen++;
        try { LiveZapStabilizer.cancelPendingZap(); } catch (Throwable ignored) {}
        try { LiveAdaptiveSpeedOverlay.forceHide(a); } catch (Throwable ignored) {}
        try { PlaybackHardStop.stop(a, true, true); } catch (Throwable ignored) {}
        hidePlayerSurfaceHard(a);
        hideChannelPanelsCompletely(a);
        try { forceShowHeaderBar(a); } catch (Throwable ignored) {}
        try { UniTvShell.showWallpaper(a); } catch (Throwable ignored) {}
    }

    private static void forceStopLiveForBrowse(Activity a) {
        suppressLiveAutoplay = true;
        keepPlayerHiddenAfterAbort = true;
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        immersiveHideGen++;
        // Captured for the delayed passes below. A newer stop or showLiveUi makes it stale.
        final int stopGen = ++liveSurfaceStopGen;
        try { LiveZapStabilizer.cancelPendingZap(); } catch (Throwable ignored) {}
        try { LiveAdaptiveSpeedOverlay.forceHide(a); } catch (Throwable ignored) {}
        try { PlaybackHardStop.stop(a, true, true); } catch (Throwable ignored) {}
        hidePlayerSurfaceHard(a);
        try {
            // getDeclaredMethod only sees methods declared on the activity's own class, not
            // inherited ones. A miss is silently ignored.
            java.lang.reflect.Method m = a.getClass().getDeclaredMethod("showOverlay");
            m.setAccessible(true);
            m.invoke(a);
        } catch (Throwable ignored) {}
        try { forceShowHeaderBar(a); } catch (Throwable ignored) {}
        try { UniTvShell.showWallpaper(a); } catch (Throwable ignored) {}
        // Stop and hide run again after showOverlay, header and wallpaper, so the end state is
        // stopped and hidden whatever those calls changed.
        try { PlaybackHardStop.stop(a, true, true); } catch (Throwable ignored) {}
        hidePlayerSurfaceHard(a);
        // Repete o stop em passadas atrasadas enquanto nenhum stop mais novo ocorrer.
        Runnable late = new Runnable() {
            @Override
            public void run() {
                // Any later stop or restore of the LIVE surface bumps liveSurfaceStopGen, so every
                // pending pass from this call becomes a no-op. showLiveUi does this before it
                // shows the player again.
                if (stopGen != liveSurfaceStopGen) return;
                // Runs only while a section is open and the hide-after-abort flag is still set.
                // Jogos playback, inline or fullscreen, keeps the player, so the pass backs off.
                if (mode != MODE_IDLE && keepPlayerHiddenAfterAbort) {
                    try { if (JogosLivePlay.isPlayingFromJogos()) return; } catch (Throwable ignored) {}
                    if (JogosDoDiaScreen.isFullscreenPlayback()) return;
                    // Delayed passes stop without detaching, unlike the immediate stops above,
                    // which pass detach as true.
                    try { PlaybackHardStop.stop(a, true, false); } catch (Throwable ignored) {}
                    hidePlayerSurfaceHard(a);
                }
            }
        };
        // One runnable posted five times, at about 0, 80, 220, 500 and 900 ms. Each pass re-checks
        // the generation, so only passes issued before a newer stop are dropped.
        MAIN.post(late);
        MAIN.postDelayed(late, 80L);
        MAIN.postDelayed(late, 220L);
        MAIN.postDelayed(late, 500L);
        MAIN.postDelayed(late, 900L);
    }

    /**
     * Zero elevation and translationZ as well as GONE, so the surface cannot draw above sibling
     * views if something makes it visible again.
     */
    private static void hidePlayerSurfaceHard(Activity a) {
        if (a == null) return;
        String[] ids = {"playerView", "exoPlayerView"};
        for (String id : ids) {
            View v = findByName(a, id);
            if (v == null) continue;
            try {
                v.setVisibility(View.GONE);
                v.setAlpha(0f);
                v.setElevation(0f);
                v.setTranslationZ(0f);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * True only after an abort, with a section open and no Jogos playback or preview. Any of those
     * lets the LIVE player be shown.
     */
    private static boolean shouldKeepLiveSurfaceHidden() {
        if (!keepPlayerHiddenAfterAbort) return false;
        if (mode == MODE_IDLE) return false;
        try { if (JogosLivePlay.isPlayingFromJogos()) return false; } catch (Throwable ignored) {}
        try { if (JogosDoDiaScreen.isPreviewSessionOpen()) return false; } catch (Throwable ignored) {}
        try { if (JogosDoDiaScreen.isFullscreenPlayback()) return false; } catch (Throwable ignored) {}
        return true;
    }

    private static void ensureLivePlayerSurface(Activity a) {
        if (a == null) return;
        boolean jogosInline = false;
        try { jogosInline = JogosDoDiaScreen.isPreviewSessionOpen(); } catch (Throwable ignored) {}
        // The hidden-after-abort rule wins here. playerView stays GONE and transparent, and
        // nothing is reattached to the holder.
        if (shouldKeepLiveSurfaceHidden()) {
            View pv = findByName(a, "playerView");
            if (pv != null) {
                try {
                    pv.setVisibility(View.GONE);
                    pv.setAlpha(0f);
                } catch (Throwable ignored) {}
            }
            return;
        }
        // With the Jogos inline preview open, the player keeps its preview bounds. It is not
        // brought to front, and the preview callback runs instead.
        if (!jogosInline) {
            try { JogosDoDiaScreen.forceFullNativePlayerBounds(a); } catch (Throwable ignored) {}
        }
        View pv = findByName(a, "playerView");
        if (pv == null) return;
        try {
            pv.setAlpha(1f);
            pv.setVisibility(View.VISIBLE);
            if (!jogosInline) pv.bringToFront();
            else JogosDoDiaScreen.onPreviewPlaybackStarted(a);
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Field f = a.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object holder = f.get(a);
            if (holder != null) {
                try {
                    // getMethod needs an exact parameter type. The runtime class of pv is tried
                    // first, then the media3 PlayerView type, for an attach declared with the base
                    // class.
                    java.lang.reflect.Method m = holder.getClass().getMethod("attach", pv.getClass());
                    m.invoke(holder, pv);
                } catch (Throwable ignored) {
                    Class<?> pvCls = Class.forName("androidx.media3.ui.PlayerView");
                    java.lang.reflect.Method m = holder.getClass().getMethod("attach", pvCls);
                    m.invoke(holder, pv);
                }
            }
        } catch (Throwable ignored) {}
        try { LivePlaybackHelper.restoreAudio(a); } catch (Throwable ignored) {}
    }

    private static void setChannelPanelsVisible(Activity a, boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        boolean behindQuickGrid = false;
        // Quick-grid state matters only when showing. Hiding sets every panel GONE.
        if (visible) {
            try { behindQuickGrid = LiveQuickGrid.isActive(); } catch (Throwable ignored) {}
        }
        View cats = findByName(a, "categoriesPanel");
        View chans = findByName(a, "channelsPanel");
        if (cats != null) cats.setVisibility(vis);
        if (chans != null) chans.setVisibility(vis);
        View prevCol = findByName(a, "previewColumn");
        if (prevCol != null) prevCol.setVisibility(behindQuickGrid ? View.INVISIBLE : vis);
        View catList = findByName(a, "categoryList");
        if (catList != null) catList.setVisibility(vis);
        View chanList = findByName(a, "channelList");
        if (chanList != null) chanList.setVisibility(vis);
        int epgVis = behindQuickGrid ? View.INVISIBLE : vis;
        View epg = findByName(a, "epgPanel");
        if (epg != null) epg.setVisibility(epgVis);
        View info = findByName(a, "infoPanel");
        if (info != null) info.setVisibility(epgVis);
        View epgLayout = findByName(a, "epgLayout");
        if (epgLayout != null) epgLayout.setVisibility(epgVis);
        // When hiding without a grid, previewFrame is left as it is. Only the other panels go
        // GONE.
        if (visible && !behindQuickGrid) {
            View prev = findByName(a, "previewFrame");
            if (prev != null) {
                try {
                    prev.setVisibility(View.VISIBLE);
                    prev.setAlpha(1f);
                } catch (Throwable ignored) {}
            }
        } else if (behindQuickGrid) {
            View prev = findByName(a, "previewFrame");
            if (prev != null) {
                try {
                    prev.setVisibility(View.INVISIBLE);
                } catch (Throwable ignored) {}
            }
        }
        // Direct children of channelsContent are matched by their own resource id. The VOD and
        // HOME roots and views without an id are never touched.
        View cc = findByName(a, "channelsContent");
        if (cc instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) cc;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View ch = vg.getChildAt(i);
                if (ch == null || "xplay_vod_root".equals(ch.getTag())) continue;
                if (ch == vodRoot) continue;
                if ("xplay_home_root_v14".equals(ch.getTag())) continue;
                // getResourceEntryName cannot resolve NO_ID, so such children are skipped before
                // the lookup.
                if (ch.getId() == View.NO_ID) continue;
                String n = null;
                try { n = a.getResources().getResourceEntryName(ch.getId()); } catch (Throwable ignored) {}
                if ("categoriesPanel".equals(n) || "channelsPanel".equals(n)) {
                    ch.setVisibility(vis);
                }
            }
        }
    }

    private static void pausePlayer(Activity a) {
        stopLivePlayback(a, false, false);
    }

    private static void stopLivePlayback(Activity a, boolean immersive, boolean detach) {
        PlaybackHardStop.stop(a, immersive, detach);
    }

    /** Para um player (ou holder) via reflexao; com release, libera o PlayerHolder direto. */
    private static void stopPlayerObject(Object target, boolean release) {
        if (target == null) return;
        String name = target.getClass().getName();
        // A PlayerHolder is released directly when asked. If release fails, it falls through to
        // the pause/stop path below.
        if (release && name != null && name.contains("PlayerHolder")) {
            try {
                target.getClass().getMethod("release").invoke(target);
                return;
            } catch (Throwable ignored) {}
        }
        Object player;
        try {
            // Works on both holders and bare players: without getPlayer, or with a null result,
            // the target itself is treated as the player.
            player = target.getClass().getMethod("getPlayer").invoke(target);
            if (player == null) player = target;
        } catch (Throwable ignored) {
            player = target;
        }
        try { target.getClass().getMethod("pause").invoke(target); } catch (Throwable ignored) {}
        try {
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, Boolean.FALSE);
        } catch (Throwable ignored) {}
        try { player.getClass().getMethod("pause").invoke(player); } catch (Throwable ignored) {}
        // stop(boolean) is tried first and plain stop() as a fallback, so either player API works.
        try {
            player.getClass().getMethod("stop", boolean.class).invoke(player, Boolean.TRUE);
        } catch (Throwable ignored) {
            try { player.getClass().getMethod("stop").invoke(player); } catch (Throwable ignored2) {}
        }
        try { player.getClass().getMethod("clearMediaItems").invoke(player); } catch (Throwable ignored) {}
    }

    private static void stopSectionPlayback(Activity a) {
        // Progress is saved before abortPendingPlayback, which clears playbackActive.
        try { if (playbackActive) VodPlayerController.saveProgressNow(a); } catch (Throwable ignored) {}
        abortPendingPlayback(a);
        try { VodDetailController.hide(a); } catch (Throwable ignored) {}
    }

    /**
     * Corta o playback atual e agenda um segundo stop, ignorado se outro play/abort ocorrer antes.
     */
    private static void abortPendingPlayback(Activity a) {
        cancelLiveAbortTimers();
        playbackActive = false;
        playbackGen++;
        // Snapshot for the delayed stop. Any later abort bumps playbackGen and voids it.
        final int gen = playbackGen;
        keepPlayerHiddenAfterAbort = true;
        try { VodPlayerController.stop(a); } catch (Throwable ignored) {}
        stopLivePlayback(a, true, false);
        // Without an activity the immediate stops still run, but no delayed pass is posted.
        if (a == null) return;
        abortRunnableA = new Runnable() {
            @Override
            public void run() {
                // Skipped if playback restarted, another abort came later, no section is open, a
                // LIVE search is active, or showing was allowed again.
                if (playbackActive || gen != playbackGen) return;
                if (mode == MODE_IDLE || liveSearchActive) return;
                if (!keepPlayerHiddenAfterAbort) return;
                stopLivePlayback(a, true, false);
            }
        };
        // Only one delayed stop is used now. B is cleared so cancelLiveAbortTimers finds no stale
        // runnable.
        abortRunnableB = null;
        MAIN.postDelayed(abortRunnableA, 500L);
    }

    private static void openInicio(Activity a) {
        openCanais(a);
    }

    private static void openInicioDashboard(Activity a) {
        // Bumping classicBrowseGen and, below, catalogGen invalidates work still keyed to the
        // previous session.
        classicBrowseGen++;
        kidsScope = false;
        hideKidsHome();
        cancelFocusInicioTasks(); // mata focusInicio pendente da sessao anterior.
        setNavOrigin(5);
        try { HomeController.clearReturnHomeFlags(); } catch (Throwable ignored) {}
        try { WatchHistoryController.dismiss(a); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.hide(a); } catch (Throwable ignored) {}
        try { hidePlayMusic(a); } catch (Throwable ignored) {}
        catalogGen++;
        releaseUiForModeSwitch(false, false, false);
        try {
            // Saved before the stop, while playbackActive still reflects the old session.
            if (playbackActive) VodPlayerController.saveProgressNow(a);
        } catch (Throwable ignored) {}
        try {
            VodPlayerController.stop(a);
        } catch (Throwable ignored) {}
        playbackActive = false;
        // Set before the deferred pass, which checks it. Leaving INICIO before the next frame
        // skips that pass.
        mode = MODE_INICIO;
        episodeBrowse = false;
        liveSearchActive = false;
        categoryUserSelect = false;
        hideCatalogKeyboardOverlay(a);
        try { VodDetailController.hide(a); } catch (Throwable ignored) {}
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        suppressLiveAutoplay = false;
        keepPlayerHiddenAfterAbort = false;
        cancelLiveAbortTimers();
        ensureChannelsContentFocusable(a);
        try {
            View cc = findByName(a, "channelsContent");
            if (cc != null) {
                // The container itself stays non-focusable while HOME is shown, overriding
                // ensureChannelsContentFocusable on this view.
                cc.setFocusable(false);
                cc.setFocusableInTouchMode(false);
            }
        } catch (Throwable ignored) {}
        softRevealBootHeader(a);
        showHeaderBar(a);
        forceShowHeaderBar(a);
        hideVodPanel(a);
        hideChannelPanelsCompletely(a);
        View ccShow = findByName(a, "channelsContent");
        if (ccShow != null) {
            ccShow.setVisibility(View.VISIBLE);
        }
        try { HomeController.prepareBootLayout(a); } catch (Throwable ignored) {}
        HomeController.show(a, false);
        try {
            LiveBrowsePreviewFit.onHomeReturnFromFullscreen(a);
        } catch (Throwable ignored) {
            try { UniTvShell.showWallpaper(a); } catch (Throwable ignored2) {}
        }
        softRevealBootHeader(a);
        try {
            View bar = findByName(a, "headerBar");
            if (bar != null) {
                bar.setVisibility(View.VISIBLE);
                bar.bringToFront();
            }
            // HOME may already be up here, so channel panels are hidden again in case the steps
            // above showed them.
            if (HomeController.isVisible()) hideChannelPanelsCompletely(a);
        } catch (Throwable ignored) {}
        highlightTabs(a);
        // Zera para forcar o rewire do header.
        lastHeaderWireAt = 0L;
        wireHeaderFocusChain(a);
        // Segunda passada no proximo frame: garante HOME visivel e foco inicial.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (mode != MODE_INICIO) return;
                softRevealBootHeader(a);
                hideVodPanel(a);
                hideChannelPanelsCompletely(a);
                if (!HomeController.isVisible()) {
                    HomeController.show(a, false);
                }
                try {
                    if (!HomeController.isWarm()) {
                        HomeController.refresh(a);
                    }
                } catch (Throwable ignored) {}
                try {
                    HomeController.unlockContentFocus();
                    // On memory-tight boxes focus always goes to INICIO. Otherwise the last
                    // channel tile gets it, falling back to INICIO if there is none or a call
                    // throws.
                    boolean tightMenu = false;
                    try { tightMenu = UiPerfMode.isMemoryTightBox(); } catch (Throwable ignored) {}
                    if (tightMenu) {
                        focusInicioButton(a);
                    } else if (!HomeController.focusLastChannelTile()) {
                        focusInicioButton(a);
                    }
                } catch (Throwable ignored) {
                    focusInicioButton(a);
                }
                softRevealBootHeader(a);
            }
        });
    }

    /** Fecha paineis/overlays abertos (Favoritos, Pedidos, Renew, Network, busca, menu lateral). */
    private static boolean closeBlockingUi(Activity a) {
        boolean closed = false;
        try {
            if (FavoriteTeamController.isPanelOpen()) {
                FavoriteTeamController.hidePanel(a);
                closed = true;
            }
        } catch (Throwable ignored) {}
        try {
            if (PedidosController.isPanelOpen()) {
                PedidosController.hidePanel(a);
                closed = true;
            }
        } catch (Throwable ignored) {}
        try {
            if (RenewOverlayController.isPanelOpen()) {
                RenewOverlayController.hidePanel(a);
                closed = true;
            }
        } catch (Throwable ignored) {}
        try {
            if (NetworkProtectionController.isPanelOpen()) {
                NetworkProtectionController.hidePanel(a);
                closed = true;
            }
        } catch (Throwable ignored) {}
        try {
            View so = findByName(a, "searchOverlay");
            if (so != null && so.getVisibility() == View.VISIBLE) {
                so.setVisibility(View.GONE);
                closed = true;
            }
        } catch (Throwable ignored) {}
        try {
            View sm = findByName(a, "sideAppMenu");
            if (sm != null && sm.getVisibility() == View.VISIBLE) {
                sm.setVisibility(View.GONE);
                closed = true;
            }
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = a.getClass().getDeclaredMethod("closeSideMenu");
            m.setAccessible(true);
            m.invoke(a);
        } catch (Throwable ignored) {}
        try {
            java.lang.reflect.Method m = a.getClass().getDeclaredMethod("hideSearchOverlay");
            m.setAccessible(true);
            m.invoke(a);
        } catch (Throwable ignored) {}
        // Focus moves back to the menu tab only when something was actually closed.
        if (closed) focusCurrentMenuTab(a);
        return closed;
    }

    /**
     * True when INICIO itself has focus or the focused view's header root is INICIO. With no focus
     * or no button it is false.
     */
    private static boolean isInicioFocused(Activity a) {
        if (a == null) return false;
        try {
            View focus = a.getCurrentFocus();
            if (focus == null) return false;
            View decor = a.getWindow().getDecorView();
            View inicio = decor.findViewWithTag("xplay_btn_inicio");
            if (inicio == null) return false;
            if (focus == inicio) return true;
            View parent = findHeaderButtonRoot(focus);
            return parent == inicio;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void focusInicioButton(final Activity activity) {
        if (activity == null) return;
        try {
            // Marks the activity overlay as visible before focusing. If the field is missing,
            // focus still proceeds.
            Field overlayF = activity.getClass().getDeclaredField("overlayVisible");
            overlayF.setAccessible(true);
            overlayF.setBoolean(activity, true);
        } catch (Throwable ignored) {}
        try {
            // Focus is not taken from another header button that currently holds focus.
            if (isHeaderFocusActive(activity) && !isInicioFocused(activity)) {
                return;
            }
            try {
                // A refusal from the guard only stops the call while header focus is active.
                if (!FocusStabilityGuard.allowStealToInicio(activity)) {
                    if (isHeaderFocusActive(activity)) return;
                }
            } catch (Throwable ignored) {}
            ensureChannelsContentFocusable(activity);
            showHeaderBar(activity);
            forceShowHeaderBar(activity);
            View btn = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            if (btn == null) return;
            View curBefore = activity.getCurrentFocus();
            // Focus is cleared from the current view first, so the request does not compete with
            // it.
            if (curBefore != null && curBefore != btn) {
                try { curBefore.clearFocus(); } catch (Throwable ignored) {}
            }
            // Ensures the button has an id, so focus navigation can reference it.
            if (btn.getId() == View.NO_ID) btn.setId(View.generateViewId());
            btn.setFocusable(true);
            // The button is focusable for key navigation only, not on touch.
            btn.setFocusableInTouchMode(false);
            btn.setClickable(true);
            try { btn.bringToFront(); } catch (Throwable ignored) {}
            boolean ok = btn.requestFocus();
            float d = activity.getResources().getDisplayMetrics().density;
            // The chrome size scales with density: 18 dp is 36 px at density 2. The retry uses 6
            // dp.
            applyHeaderChrome(btn, ok && btn.isFocused(), 18f * d);
            if (!ok || !btn.isFocused()) {
                // Uma tentativa extra no próximo ciclo do loop principal.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        try {
                            // The single retry is dropped if the activity is finishing or mode is
                            // no longer 3.
                            if (activity.isFinishing() || mode != 3) return;
                            if (isHeaderFocusActive(activity) && !isInicioFocused(activity)) return;
                            showHeaderBar(activity);
                            View b = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
                            if (b == null) return;
                            boolean ok2 = b.requestFocus();
                            applyHeaderChrome(b, ok2 && b.isFocused(), 6f * activity.getResources().getDisplayMetrics().density);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "focusInicio", t);
        }
    }

    /** Cancela o agendamento de foco pendente. */
    private static void cancelFocusInicioTasks() {
        synchronized (FOCUS_LOCK) {
            if (focusInicioTask != null) {
                MAIN.removeCallbacks(focusInicioTask);
                focusInicioTask = null;
            }
        }
    }

    private static void scheduleFocusInicio(final Activity activity, int passes) {
        if (activity == null) return;
        // Only one focus chain may be pending, so any earlier one is dropped before this one is
        // stored under FOCUS_LOCK.
        cancelFocusInicioTasks();
        // passes only picks between one and two runs: 1 or less gives one run and anything above 1
        // gives two. The Math.max floor never changes the result.
        final int max = Math.max(1, passes > 1 ? 2 : 1);
        Runnable r = new Runnable() {
            int n = 0;
            @Override public void run() {
                if (mode != 3) return;
                if (isHeaderFocusActive(activity) && !isInicioFocused(activity)) return;
                try {
                    if (!FocusStabilityGuard.allowStealToInicio(activity)) {
                        if (isHeaderFocusActive(activity)) return;
                    }
                } catch (Throwable ignored) {}
                focusInicioButton(activity);
                n++;
                // The first run is at 100 ms and a second one, if allowed, follows 350 ms later.
                // For example, passes = 5 runs at about 100 ms and 450 ms, then stops.
                if (n < max) MAIN.postDelayed(this, 350);
            }
        };
        synchronized (FOCUS_LOCK) {
            focusInicioTask = r;
        }
        MAIN.postDelayed(r, 100);
    }

    public static void noteCategoryUserSelect(Object category) {
        categoryUserSelect = true;
        try { FocusStabilityGuard.allowNextChannelRestore(); } catch (Throwable ignored) {}
    }

    /**
     * Retorna true se a seleção deve ser ignorada pelo overlay regular.
     */
    public static boolean onLiveCategorySelected(Activity activity, Object category) {
        if (activity == null || category == null) return false;
        // reproduzindo / stream: não mexer em categorias nem no grid
        if (playbackActive) return true;
        // The user-select flag is consumed here, so it counts for this one selection only and a
        // later automatic selection is treated as non-user.
        boolean userSelect = categoryUserSelect;
        categoryUserSelect = false;
        try {
            Object catId = category.getClass().getMethod("getId").invoke(category);
            String cid = catId != null ? String.valueOf(catId) : "";
            String cname = "";
            try {
                Object n = category.getClass().getMethod("getName").invoke(category);
                cname = n != null ? String.valueOf(n) : "";
            } catch (Throwable ignored) {}
            boolean isSearch = "__pesquisar__".equals(cid)
                    || "Pesquisar".equalsIgnoreCase(cname.trim());
            if (!isSearch) {
                // Categoria normal: garantir que o layout sai do modo pesquisa
                if (liveSearchActive) {
                    liveSearchActive = false;
                    hideCatalogKeyboardOverlay(activity);
                }
                return false;
            }
            // The search keyboard opens only for a user selection outside the suppression window;
            // openCanais sets that window to 900 ms after it runs.
            if (userSelect && !shouldSuppressLiveSearchOpen()) {
                // Opening search forces mode 0, so Inicio focus tasks that check for mode 3 stop.
                mode = 0;
                liveSearchActive = true;
                liveSearchQuery = "";
                forceShowChannelGrid(activity);
                showLiveCatalogSearch(activity);
                return true;
            }
            // Seleção automática no load/restore — não abrir teclado sozinho
            liveSearchActive = false;
            hideCatalogKeyboardOverlay(activity);
            // An automatic selection of the search category is moved to the "__ALL__" category
            // instead of opening the keyboard.
            return redirectLiveSelectionToAll(activity);
        } catch (Throwable t) {
            Log.w("XPlayVod", "onLiveCategorySelected", t);
            return false;
        }
    }

    /**
     * Pesquisar sempre abre a lista completa ("Todos"), não o primeiro canal de outra categoria.
     */
    private static boolean redirectLiveSelectionToAll(Activity activity) {
        try {
            java.lang.reflect.Field catsF = activity.getClass().getDeclaredField("uiCategories");
            catsF.setAccessible(true);
            Object catsObj = catsF.get(activity);
            // Every exit of this method returns true, even when the list, the "__ALL__" entry or a
            // reflective call is missing. The regular overlay then ignores the selection in all
            // cases.
            if (!(catsObj instanceof java.util.List)) return true;
            java.util.List<?> cats = (java.util.List<?>) catsObj;
            int allIdx = -1;
            Object allCat = null;
            for (int i = 0; i < cats.size(); i++) {
                Object c = cats.get(i);
                if (c == null) continue;
                Object id = c.getClass().getMethod("getId").invoke(c);
                if (id != null && "__ALL__".equals(String.valueOf(id))) {
                    allIdx = i;
                    allCat = c;
                    break;
                }
            }
            if (allCat == null) return true;
            java.lang.reflect.Field selF = activity.getClass().getDeclaredField("selectedCategory");
            selF.setAccessible(true);
            selF.set(activity, allCat);
            // Atualiza o visual (highlight) do adapter
            try {
                java.lang.reflect.Field caF = activity.getClass().getDeclaredField("categoryAdapter");
                caF.setAccessible(true);
                Object ca = caF.get(activity);
                if (ca != null) {
                    ca.getClass().getMethod("submit", java.util.List.class, int.class)
                        .invoke(ca, cats, allIdx);
                }
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Method gp = activity.getClass().getDeclaredMethod("getPrefs");
                gp.setAccessible(true);
                Object prefs = gp.invoke(activity);
                if (prefs != null) {
                    Integer lastStream = null;
                    try {
                        Object ls = prefs.getClass().getMethod("getLastStreamId").invoke(prefs);
                        // Only a positive Integer is kept; anything else saves the selection with
                        // a null stream id.
                        if (ls instanceof Integer && (Integer) ls > 0) lastStream = (Integer) ls;
                    } catch (Throwable ignored) {}
                    prefs.getClass().getMethod("saveLastSelection", String.class, Integer.class)
                        .invoke(prefs, "__ALL__", lastStream);
                }
            } catch (Throwable ignored) {}
            // Carrega todos os canais da categoria
            java.lang.reflect.Method refC = activity.getClass().getDeclaredMethod("refreshChannelsForCategory",
                allCat.getClass());
            refC.setAccessible(true);
            refC.invoke(activity, allCat);
            return true;
        } catch (Throwable t) {
            Log.w("XPlayVod", "redirectLiveSelectionToAll", t);
            return true;
        }
    }

    private static void showLiveCatalogSearch(final Activity activity) {
        try {
            View title = findByName(activity, "txtCategoryTitle");
            if (title instanceof TextView) {
                title.setVisibility(View.VISIBLE);
                ((TextView) title).setText("Pesquisar");
            }
            // The grid is emptied first, and the keyboard is posted so it opens after this pass.
            // It opens only if search is still active by then.
            submitLiveChannelList(activity, Collections.<Object>emptyList());
            MAIN.post(new Runnable() {
                @Override public void run() {
                    if (!liveSearchActive) return;
                    showLiveLeftSearchKeyboard(activity);
                }
            });
        } catch (Throwable t) {
            Log.w("XPlayVod", "showLiveCatalogSearch", t);
        }
    }

    private static void refreshLiveSearchResults(final Activity activity) {
        if (activity == null || !liveSearchActive) return;
        try {
            String q = liveSearchQuery != null ? liveSearchQuery : "";
            // Locale.ROOT keeps lowercasing independent of the device language, so matching does
            // not change with the system locale.
            q = q.trim().toLowerCase(Locale.ROOT);
            Object last = null;
            try {
                Field streamsF = activity.getClass().getDeclaredField("streams");
                streamsF.setAccessible(true);
                last = streamsF.get(activity);
            } catch (Throwable ignored) {}
            List<Object> filtered = new ArrayList<Object>();
            if (q.length() > 0 && last instanceof List) {
                List<?> all = (List<?>) last;
                // At most 80 matches are collected, in list order. An empty query or a missing
                // streams list gives an empty result.
                for (int i = 0; i < all.size() && filtered.size() < 80; i++) {
                    Object s = all.get(i);
                    String name = liveStreamName(s).toLowerCase(Locale.ROOT);
                    if (name.contains(q)) filtered.add(s);
                }
            }
            submitLiveChannelList(activity, filtered);
            View title = findByName(activity, "txtCategoryTitle");
            if (title instanceof TextView) {
                title.setVisibility(View.VISIBLE);
                // An empty query shows a prompt instead of a count of zero.
                if (q.isEmpty()) ((TextView) title).setText("Digite o nome do canal");
                else ((TextView) title).setText(filtered.size() + " canal(is)");
            }
            // Wiring is posted so it runs after the list has been submitted in this pass.
            MAIN.post(new Runnable() {
                @Override public void run() {
                    wireLiveKeyboardToChannels(activity);
                }
            });
        } catch (Throwable t) {
            Log.w("XPlayVod", "refreshLiveSearchResults", t);
        }
    }

    private static String liveStreamName(Object stream) {
        if (stream == null) return "";
        try {
            Object n = stream.getClass().getMethod("getName").invoke(stream);
            // A stream without a name, or one whose lookup fails, matches only an empty query,
            // which is never searched.
            return n != null ? String.valueOf(n) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void submitLiveChannelList(Activity activity, List<?> list) {
        try {
            Field filteredF = activity.getClass().getDeclaredField("filteredStreams");
            filteredF.setAccessible(true);
            filteredF.set(activity, list);
        } catch (Throwable ignored) {}
        Object cA = null;
        try {
            Field chF = activity.getClass().getDeclaredField("channelAdapter");
            chF.setAccessible(true);
            cA = chF.get(activity);
        } catch (Throwable ignored) {}
        if (cA == null) return;
        try {
            java.lang.reflect.Method sub = null;
            // getMethods only sees public methods. The first public method named submit with two
            // parameters is used, whatever its parameter types.
            for (java.lang.reflect.Method m : cA.getClass().getMethods()) {
                if ("submit".equals(m.getName()) && m.getParameterTypes().length == 2) {
                    sub = m;
                    break;
                }
            }
            if (sub != null) {
                sub.setAccessible(true);
                // The full list is handed over along with -1 as the second argument.
                sub.invoke(cA, list, -1);
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "submitLiveChannelList", t);
        }
    }

    /**
     * Volta ao catálogo ao vivo: sai da pesquisa ao vivo se estiver ativa e
     * sempre abre o navegador clássico.
     */
    private static void openCanais(final Activity activity) {
        if (activity == null) return;
        Log.i("XPlayVod", "openCanais classic browse");

        startupLiteBoot = false;
        liveGridBoundPending = false;
        cancelFocusInicioTasks();
        kidsScope = false;
        hideKidsHome();
        pendingNavOpenIdx = -1;
        // Clearing the pending index and its runnable stops a queued navigation open from firing
        // after the switch to live browse.
        if (pendingNavOpenRunnable != null) {
            MAIN.removeCallbacks(pendingNavOpenRunnable);
            pendingNavOpenRunnable = null;
        }

        try { WatchHistoryController.dismiss(activity); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.leaveOverlay(activity, true); } catch (Throwable ignored) {}
        try { JogosLivePlay.clearPlayingFromJogos(); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.forceFullNativePlayerBounds(activity); } catch (Throwable ignored) {}

        // Fecha o hub de streaming se estiver aberto
        try { StreamingHubController.hide(); StreamingHubController.clearBrowse(); } catch (Throwable ignored) {}
        try { hidePlayMusic(activity); } catch (Throwable ignored) {}

        // Nova geração do catálogo: trabalhos de uma geração anterior deixam de valer
        catalogGen++;
        releaseUiForModeSwitch(true, true, false);
        stopSectionPlayback(activity);
        try { VodDetailController.hide(activity); } catch (Throwable ignored) {}
        hideCatalogKeyboardOverlay(activity);

        mode = 0;
        episodeBrowse = false;
        liveSearchActive = false;
        categoryUserSelect = false;
        // For 900 ms after opening, a search-category selection does not open the keyboard.
        suppressLiveSearchUntilMs = SystemClock.uptimeMillis() + 900;
        liveGridFromPlayerOk = false;

        sectionImmersive = false;
        hideCatalogKeyboardOverlay(activity);
        hideLiveSearchKeyboard(activity);
        suppressLiveAutoplay = true;
        HomeController.hide(activity);
        hideVodPanel(activity);
        showLiveUi(activity);

        forceShowHeaderBar(activity);
        highlightTabs(activity);
        lastHeaderWireAt = 0;
        wireHeaderFocusChain(activity);

        try {
            Class<?> tabCls = Class.forName("com.zendavex.br.ui.MainActivity$Tab");
            // If the Tab enum, the CANAIS constant or the method is missing, the exception falls
            // back to showLiveUi.
            Object canaisTab = Enum.valueOf((Class) tabCls.asSubclass(Enum.class), "CANAIS");
            java.lang.reflect.Method showTab = activity.getClass().getDeclaredMethod("showTab", tabCls);
            showTab.setAccessible(true);
            showTab.invoke(activity, canaisTab);
        } catch (Throwable ignored) {
            showLiveUi(activity);
        }

        forceShowChannelGrid(activity);
        try {
            java.lang.reflect.Method bindLists = activity.getClass().getDeclaredMethod("bindLists", boolean.class);
            bindLists.setAccessible(true);
            bindLists.invoke(activity, Boolean.FALSE);
        } catch (Throwable ignored) {}
        try {
            LiveCategoryFocusHelper.scheduleAfterOpenCanais(activity);
        } catch (Throwable ignored) {}

        scheduleResumeLastLiveInPreview(activity);

        // The delayed steps run at 350 ms and 900 ms. Each one does nothing if the activity is
        // finishing or mode has left 0 in the meantime.
        final Runnable showChannels = new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || mode != 0) return;
                try { showLiveUi(activity); } catch (Throwable ignored) {}
                try { resumeLastLiveInPreview(activity); } catch (Throwable ignored) {}
                try { LiveBrowseGauges.onBrowseShown(activity); } catch (Throwable ignored) {}
                try { LiveChannelEqualizer.onLiveBrowseShown(activity); } catch (Throwable ignored) {}
            }
        };
        MAIN.postDelayed(showChannels, 350);

        final Runnable showAndWire = new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || mode != 0) return;
                try { restoreLiveBrowseChrome(activity); } catch (Throwable ignored) {}
                try { resumeLastLiveInPreview(activity); } catch (Throwable ignored) {}
                try { LiveBrowseGauges.onBrowseShown(activity); } catch (Throwable ignored) {}
                try { LiveChannelEqualizer.onLiveBrowseShown(activity); } catch (Throwable ignored) {}
            }
        };
        MAIN.postDelayed(showAndWire, 900);

        // This reset runs unconditionally, so live autoplay stays suppressed for 1200 ms after
        // every open, even if the mode has changed.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() { suppressLiveAutoplay = false; }
        }, 1200);

        keepHeaderForBrowse(activity);
    }

    private static void openCanaisLiteBoot(final Activity activity) {
        if (activity == null) return;
        android.util.Log.i("XPlayVod", "openCanais lite boot");
        cancelFocusInicioTasks();
        kidsScope = false;
        hideKidsHome();
        pendingNavOpenIdx = -1;
        if (pendingNavOpenRunnable != null) {
            MAIN.removeCallbacks(pendingNavOpenRunnable);
            pendingNavOpenRunnable = null;
        }
        catalogGen++;
        mode = 0;
        episodeBrowse = false;
        liveSearchActive = false;
        categoryUserSelect = false;
        // Live search stays suppressed for 1.2 s after this boot. Uptime is used, so wall-clock
        // changes don't shorten or stretch the window.
        suppressLiveSearchUntilMs = SystemClock.uptimeMillis() + 1200L;
        liveGridFromPlayerOk = false;
        sectionImmersive = false;
        // This stays true until the 900 ms runnable below clears it, or until
        // resumeLastLiveInPreviewLite clears it sooner once it finds a stream.
        suppressLiveAutoplay = true;
        try {
            // The overlay is marked visible before the live UI is shown. If the field is absent,
            // the step is silently skipped.
            Field f = activity.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            f.setBoolean(activity, true);
        } catch (Throwable ignored) {}
        try {
            UniTvShell.releaseVideoBackdrop();
        } catch (Throwable ignored) {}
        try {
            @SuppressWarnings("rawtypes")
            Class tabClass = Class.forName("com.zendavex.br.ui.MainActivity$Tab");
            @SuppressWarnings("unchecked")
            Object canais = Enum.valueOf(tabClass, "CANAIS");
            Field f = activity.getClass().getDeclaredField("currentTab");
            f.setAccessible(true);
            f.set(activity, canais);
        } catch (Throwable ignored) {}
        try {
            VodCoverLoader.setHeavyPlayback(true);
        } catch (Throwable ignored) {}
        try {
            LiveZapStabilizer.warmSavedLiveUrl(activity);
        } catch (Throwable ignored) {}
        showLiveUiLiteBoot(activity);
        forceShowHeaderBar(activity);
        try {
            UniTvShell.paintBootPurple(activity);
        } catch (Throwable ignored) {}
        // Caixas fracas ou modo de desempenho: atrasos maiores.
        boolean lowSpec = false;
        // If any probe throws, lowSpec keeps its value at that point. A throw on the first probe
        // leaves the normal, shorter delays.
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd() || UiPerfMode.isFireStickFamily()
                    || UiPerfMode.isConstrained() || UiPerfMode.isUserPerfMode()) {
                lowSpec = true;
            }
        } catch (Throwable ignored) {}
        final boolean memTight = lowSpec;
        // Every boot task rechecks mode. Leaving mode 0 before a task runs cancels it, and the
        // task does not repost.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || mode != 0) return;
                try {
                    resumeLastLiveInPreviewLite(activity);
                } catch (Throwable ignored) {}
            }
        });
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed() || mode != 0) return;
                boolean previewQuiet = false;
                try {
                    previewQuiet = LiveZapStabilizer.isBootPreviewQuietReady(activity);
                } catch (Throwable ignored) {}
                // This repolls every 450 ms with no retry limit. It stops only when the activity
                // finishes, mode changes, or the preview becomes quiet.
                if (!previewQuiet) {
                    MAIN.postDelayed(this, 450L);
                    return;
                }
                try { highlightTabs(activity); } catch (Throwable ignored) {}
                try { com.zendavex.br.inject.LiveBrowseGauges.attach(activity); } catch (Throwable ignored) {}
                try { LiveListPerfHelper.tuneLiveLists(activity); } catch (Throwable ignored) {}
            }
        }, memTight ? 2200L : 1800L);
        // Último recurso se o preview ainda não aparecer.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || mode != 0) return;
                if (!startupLiteBoot) return;
                try {
                    if (LiveZapStabilizer.isLivePlaybackStable(activity)) return;
                    if (LiveZapStabilizer.hasActiveLiveMedia(activity)) return;
                } catch (Throwable ignored) {}
                try { resumeLastLiveInPreviewLite(activity); } catch (Throwable ignored) {}
            }
        }, memTight ? 3200L : 2800L);
        // Bind da grelha com atraso; repete até haver linhas.
        final long gridBindDelay = memTight ? 1400L : 900L;
        // The first attempt is at 900 ms, then up to 8 retries 700 ms apart. On a normal box the
        // last try is at 900 + 8 × 700 = 6500 ms. After that the grid is left unbound.
        MAIN.postDelayed(new Runnable() {
            private int tries;
            @Override
            public void run() {
                if (activity.isFinishing() || mode != 0) return;
                if (liveGridHasRows(activity)) {
                    liveGridBoundPending = false;
                    try { LiveQuickGrid.applyClassicPanelConstraints(activity); }
                    catch (Throwable ignored) {}
                    return;
                }
                // The pending flag must be set before the quiet bind. Otherwise that method
                // returns early once startupLiteBoot has been cleared.
                liveGridBoundPending = true;
                ensureLiveGridBoundQuiet(activity);
                try {
                    LiveQuickGrid.applyClassicPanelConstraints(activity);
                } catch (Throwable ignored) {}
                if (!liveGridHasRows(activity) && tries++ < 8) {
                    liveGridBoundPending = true;
                    MAIN.postDelayed(this, 700L);
                }
            }
        }, gridBindDelay);
        // This runs without an activity or mode check, so autoplay is always unsuppressed 900 ms
        // after the boot.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() { suppressLiveAutoplay = false; }
        }, 900L);
        final long coversOnDelay = memTight ? 9000L : 7000L;
        // Covers come back after 7 s (9 s on weak boxes). While startupLiteBoot is set, this waits
        // for stable playback and repolls every 800 ms. Once the flag is cleared, the next run
        // re-enables covers at once.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (startupLiteBoot && !activity.isFinishing() && !activity.isDestroyed()) {
                    boolean stable = false;
                    try {
                        stable = LiveZapStabilizer.isLivePlaybackStable(activity);
                    } catch (Throwable ignored) {}
                    if (!stable) {
                        MAIN.postDelayed(this, 800L);
                        return;
                    }
                }
                try {
                    VodCoverLoader.setHeavyPlayback(false);
                } catch (Throwable ignored) {}
            }
        }, coversOnDelay);
        // Pré-build do Início depois do preview estável.
        scheduleDeferredHomePrebuild(activity);
        setNavOrigin(5);
    }

    /**
     * The Início prebuild starts at 8.5 s (12 s on weak boxes). It waits 1.2 s while covers are
     * held back or a channel is settling, and 1 s while playback is unstable. A throwing check
     * does not block it, and it is skipped once the home is warm.
     */
    private static void scheduleDeferredHomePrebuild(final Activity activity) {
        if (activity == null) return;
        long delay = 8500L;
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd() || UiPerfMode.isFireStickFamily()
                    || UiPerfMode.isConstrained() || UiPerfMode.isUserPerfMode()) {
                delay = 12000L;
            }
        } catch (Throwable ignored) {}
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (mode != 0) return;
                try {
                    if (VodCoverLoader.isHeavyPlayback() || LiveZapStabilizer.isChannelSettling()) {
                        MAIN.postDelayed(this, 1200L);
                        return;
                    }
                } catch (Throwable ignored) {}
                try {
                    if (!LiveZapStabilizer.isLivePlaybackStable(activity)) {
                        MAIN.postDelayed(this, 1000L);
                        return;
                    }
                } catch (Throwable ignored) {}
                try {
                    if (HomeController.isWarm()) return;
                } catch (Throwable ignored) {}
                try {
                    HomeController.prepareBootLayout(activity);
                } catch (Throwable t) {
                    android.util.Log.w("XPlayVod", "deferredHomePrebuild", t);
                }
            }
        }, delay);
    }

    private static void showLiveUiLiteBoot(Activity activity) {
        if (activity == null) return;
        // A new stop generation and clearing the hidden-after-abort flag keep an earlier abort
        // from hiding the player shown here.
        liveSurfaceStopGen++;
        keepPlayerHiddenAfterAbort = false;
        cancelLiveAbortTimers();
        try {
            HomeController.hide(activity);
        } catch (Throwable ignored) {}
        hideVodPanel(activity);
        try {
            View content = findByName(activity, "channelsContent");
            if (content != null) {
                content.setVisibility(View.VISIBLE);
                content.setAlpha(1f);
            }
        } catch (Throwable ignored) {}
        // Classic UniTV cedo — antes de showOverlay/vídeo.
        try {
            LiveQuickGrid.applyClassicPanelConstraints(activity);
        } catch (Throwable ignored) {}
        forceClassicLivePanels(activity, true);
        try {
            Method showOverlay = activity.getClass().getDeclaredMethod("showOverlay");
            showOverlay.setAccessible(true);
            showOverlay.invoke(activity);
        } catch (Throwable ignored) {
            // This fallback runs when showOverlay is missing or throws.
            setChannelPanelsVisible(activity, true);
        }

        // This is applied again after showOverlay, so the classic panel layout is the final state
        // whatever the overlay call changed.
        forceClassicLivePanels(activity, true);
        View player = findByName(activity, "playerView");
        if (player != null) {
            try {
                player.setVisibility(View.VISIBLE);
                player.setAlpha(1f);
            } catch (Throwable ignored) {}
        }
        try { LivePlaybackHelper.restoreAudio(activity); } catch (Throwable ignored) {}
        try { com.zendavex.br.inject.LiveBrowsePreviewFit.ensureVideoInPreview(activity); } catch (Throwable ignored) {}
        try { UniTvShell.releaseVideoBackdrop(); } catch (Throwable ignored) {}
        try { UniTvShell.showWallpaper(activity); } catch (Throwable ignored) {}
    }

    /** Bind da grelha em modo silencioso durante o arranque. */
    private static void ensureLiveGridBoundQuiet(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (!liveGridBoundPending && !startupLiteBoot) return;
        liveGridBoundPending = false;
        forceClassicLivePanels(activity, true);
        try { LiveQuickGrid.applyClassicPanelConstraints(activity); }
        catch (Throwable ignored) {}
        try { LiveListPerfHelper.tuneLiveLists(activity); } catch (Throwable ignored) {}
        // bootBindInProgress is true only during the reflective bindLists(false) call. The finally
        // clears it even when the call throws.
        bootBindInProgress = true;
        try {
            Method bindLists = activity.getClass().getDeclaredMethod("bindLists", boolean.class);
            bindLists.setAccessible(true);
            bindLists.invoke(activity, Boolean.FALSE);
        } catch (Throwable t) {
            android.util.Log.w("XPlayVod", "ensureLiveGridBoundQuiet", t);
        } finally {
            bootBindInProgress = false;
        }
        // Foco no botão Início quando a navegação deve ficar no header.
        if (shouldStayOnHeaderNav()) {
            markStayOnHeaderNav(5);
            focusInicioButton(activity);
            // Focus is applied again on the next loop pass, after the bind's own focus changes. It
            // is skipped if header navigation no longer applies.
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (mode != 0 || activity.isFinishing()) return;
                    if (!shouldStayOnHeaderNav()) return;
                    focusInicioButton(activity);
                }
            });
        }
        // During the boot, the mini player and gauges wait at least 600 ms, then repoll every 400
        // ms until the preview is quiet. Outside the boot they run on the next loop pass.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed() || mode != 0) return;
                boolean stable = false;
                try {
                    stable = LiveZapStabilizer.isBootPreviewQuietReady(activity);
                } catch (Throwable ignored) {}
                if (!stable && startupLiteBoot) {
                    MAIN.postDelayed(this, 400L);
                    return;
                }
                try { com.zendavex.br.inject.LiveBrowseMiniPlayer.attach(activity); }
                catch (Throwable ignored) {}
                try { com.zendavex.br.inject.LiveBrowseGauges.onBrowseShown(activity); }
                catch (Throwable ignored) {}
            }
        }, startupLiteBoot ? 600L : 0L);
    }

    /**
     * Classic UniTV: mostra painel da grelha (categorias + lista).
     */
    private static void revealLiveGridPanels(Activity activity) {
        if (activity == null) return;
        try {
            View content = findByName(activity, "channelsContent");
            if (content != null) content.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {}
        setChannelPanelsVisible(activity, true);
        try { forceShowChannelGrid(activity); }
        catch (Throwable ignored) {}
    }

    /**
     * This is the non-quiet bind. It reveals the panels first, does not set bootBindInProgress,
     * and attaches the browse helpers immediately.
     */
    private static void ensureLiveGridBound(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (!liveGridBoundPending && !startupLiteBoot) return;
        liveGridBoundPending = false;
        revealLiveGridPanels(activity);
        try {
            Method bindLists = activity.getClass().getDeclaredMethod("bindLists", boolean.class);
            bindLists.setAccessible(true);
            bindLists.invoke(activity, Boolean.FALSE);
        } catch (Throwable t) {
            android.util.Log.w("XPlayVod", "ensureLiveGridBound", t);
        }
        try { LiveListPerfHelper.tuneLiveLists(activity); } catch (Throwable ignored) {}
        try { LiveBrowseGauges.onBrowseShown(activity); } catch (Throwable ignored) {}
        try { LiveBrowseMiniPlayer.attach(activity); } catch (Throwable ignored) {}
    }

    /** Entra na grelha a partir do header; devolve true se algum foco foi aplicado. */
    private static boolean enterLiveGridFromHeader(Activity activity) {
        if (activity == null) return false;
        startupLiteBoot = false;
        try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
        ensureLiveGridBound(activity);
        try {
            if (LiveGridFocusRestore.restoreFromHeaderDown(activity)) return true;
        } catch (Throwable ignored) {}
        try {
            if (focusLastLiveChannelInGrid(activity, true)) return true;
        } catch (Throwable ignored) {}
        View target = resolveHeaderDownTarget(activity);
        if (target != null && target.requestFocus()) return true;
        View cats = findByName(activity, "categoryList");
        return cats != null && cats.requestFocus();

    }

    /**
     * The same task is posted at 0, 280 and 700 ms with no deduplication. The 1100 ms play
     * throttle makes only the first call start playback. The later ones redo the chrome, unless
     * the first play failed and reset the timestamp.
     */
    private static void scheduleResumeLastLiveInPreview(final Activity activity) {
        if (activity == null) return;
        Runnable once = new Runnable() {
            @Override
            public void run() {
                try { resumeLastLiveInPreview(activity); } catch (Throwable ignored) {}
            }
        };
        MAIN.post(once);
        MAIN.postDelayed(once, 280L);
        MAIN.postDelayed(once, 700L);
    }

    /** Retoma o último canal no preview (variante leve usada no arranque). */
    private static void resumeLastLiveInPreviewLite(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (mode != 0 || isLivePlayerFullscreen(activity)) return;
        liveSurfaceStopGen++;
        keepPlayerHiddenAfterAbort = false;
        cancelLiveAbortTimers();
        Object stream = null;
        try {
            Field f = activity.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            stream = f.get(activity);
        } catch (Throwable ignored) {}
        if (stream == null) stream = resolveLastLiveStream(activity);
        if (stream == null && previewAfterAccountSwitch) stream = firstLiveStream(activity);
        if (stream != null) previewAfterAccountSwitch = false;
        if (stream == null) {
            try { LiveBrowsePreviewFit.ensureVideoInPreview(activity); } catch (Throwable ignored) {}
            return;
        }
        suppressLiveAutoplay = false;
        long now = SystemClock.uptimeMillis();
        // This throttles forced plays to one per 1.5 s. A failed play resets the timestamp so the
        // next call may retry immediately.
        if (now - lastForcedPreviewPlayMs > 1500L) {
            lastForcedPreviewPlayMs = now;
            try {
                LiveZapStabilizer.warmSavedLiveUrl(activity);
            } catch (Throwable ignored) {}
            try {
                // getDeclaredMethod matches parameter types exactly. This lookup finds playStream
                // only if it is declared with the stream's runtime class.
                Method playStream = activity.getClass().getDeclaredMethod(
                        "playStream", stream.getClass(), boolean.class);
                playStream.setAccessible(true);
                playStream.invoke(activity, stream, Boolean.FALSE);
            } catch (Throwable inner) {
                // This falls back to a static accessor that takes the activity as its first
                // argument, invoked with a null receiver.
                try {
                    Method playStream = activity.getClass().getDeclaredMethod(
                            "access$playStream", activity.getClass(),
                            stream.getClass(), boolean.class);
                    playStream.setAccessible(true);
                    playStream.invoke(null, activity, stream, Boolean.FALSE);
                } catch (Throwable t) {
                    android.util.Log.w("XPlayVod", "resumeLastLiveInPreviewLite", t);
                    lastForcedPreviewPlayMs = 0L;
                }
            }
        }
        boolean liteFitted = false;
        try { liteFitted = LiveBrowsePreviewFit.isFitted(); } catch (Throwable ignored) {}
        if (!liteFitted) {
            try { LiveBrowsePreviewFit.ensureVideoInPreview(activity); } catch (Throwable ignored) {}
        }
        View playerLite = findByName(activity, "playerView");
        if (playerLite != null) {
            try {
                playerLite.setVisibility(View.VISIBLE);
                playerLite.setAlpha(1f);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * This is the full variant. It restores the browse chrome and grid, uses a shorter 1100 ms
     * play throttle, and reapplies the preview on the next loop pass and again at 400 ms.
     */
    private static void resumeLastLiveInPreview(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (mode != 0 || isLivePlayerFullscreen(activity)) return;
        liveSurfaceStopGen++;
        keepPlayerHiddenAfterAbort = false;
        cancelLiveAbortTimers();
        restoreLiveBrowseChrome(activity);
        try { forceShowChannelGrid(activity); } catch (Throwable ignored) {}
        Object stream = null;
        try {
            Field f = activity.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            stream = f.get(activity);
        } catch (Throwable ignored) {}
        if (stream == null) stream = resolveLastLiveStream(activity);
        if (stream == null && previewAfterAccountSwitch) stream = firstLiveStream(activity);
        if (stream != null) previewAfterAccountSwitch = false;
        // With no stream, only the browse preview and mini player are set up. Playback is not
        // touched.
        if (stream == null) {
            try { LiveBrowsePreviewFit.onBrowseShown(activity); } catch (Throwable ignored) {}
            try { LiveBrowseMiniPlayer.attach(activity); } catch (Throwable ignored) {}
            return;
        }
        suppressLiveAutoplay = false;
        long now = SystemClock.uptimeMillis();
        if (now - lastForcedPreviewPlayMs > 1100L) {
            lastForcedPreviewPlayMs = now;
            try {
                Method playStream = activity.getClass().getDeclaredMethod(
                        "playStream", stream.getClass(), boolean.class);
                playStream.setAccessible(true);
                playStream.invoke(activity, stream, Boolean.FALSE);
            } catch (Throwable inner) {
                try {
                    Method playStream = activity.getClass().getDeclaredMethod(
                            "access$playStream", activity.getClass(),
                            stream.getClass(), boolean.class);
                    playStream.setAccessible(true);
                    playStream.invoke(null, activity, stream, Boolean.FALSE);
                } catch (Throwable t) {
                    android.util.Log.w("XPlayVod", "resumeLastLiveInPreview", t);
                    lastForcedPreviewPlayMs = 0L;
                }
            }
        }
        try { LiveBrowseEpgPanel.update(activity, stream); } catch (Throwable ignored) {}
        try { LiveBrowsePreviewFit.ensureVideoInPreview(activity); } catch (Throwable ignored) {}
        try { LiveBrowseMiniPlayer.attach(activity); } catch (Throwable ignored) {}
        ensureLivePlayerSurface(activity);
        final Object streamRef = stream;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mode != 0 || activity.isFinishing()) return;
                restoreLiveBrowseChrome(activity);
                try { LiveBrowseEpgPanel.update(activity, streamRef); } catch (Throwable ignored) {}
                try { LiveBrowsePreviewFit.ensureVideoInPreview(activity); } catch (Throwable ignored) {}
                try { LiveBrowseMiniPlayer.attach(activity); } catch (Throwable ignored) {}
                ensureLivePlayerSurface(activity);
            }
        });
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mode != 0 || activity.isFinishing()) return;
                restoreLiveBrowseChrome(activity);
                try { LiveBrowsePreviewFit.ensureVideoInPreview(activity); } catch (Throwable ignored) {}
                ensureLivePlayerSurface(activity);
            }
        }, 400L);
    }

    /**
     * Returns null when the field is missing, is not a List, or is empty.
     */
    private static Object firstLiveStream(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("streams");
            f.setAccessible(true);
            Object streams = f.get(activity);
            if (streams instanceof List && !((List<?>) streams).isEmpty()) {
                return ((List<?>) streams).get(0);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Acesso público a resolveLastLiveStream. */
    public static Object resolveLastLiveStreamPublic(Activity activity) {
        return resolveLastLiveStream(activity);
    }

    /**
     * Lookup order: the activity's getPrefs method, else a new Prefs built from the activity. Then
     * the id map, a linear scan of the activity's streams, and finally the live streams held by
     * prefs. Returns null for a non-positive id, an adult-only id, no match or any failure.
     */
    private static Object resolveLastLiveStream(Activity act) {
        try {
            Object prefs = null;
            try {
                Method mp = act.getClass().getDeclaredMethod("getPrefs");
                mp.setAccessible(true);
                prefs = mp.invoke(act);
            } catch (Throwable t) {
                try {
                    Class<?> cls = Class.forName("com.zendavex.br.data.Prefs");
                    prefs = cls.getConstructor(Context.class).newInstance(act);
                } catch (Throwable t2) {
                    return null;
                }
            }
            if (prefs == null) {
                return null;
            }
            Object lid = prefs.getClass().getMethod("getLastStreamId").invoke(prefs);
            // A non-Integer result becomes -1 so the next check rejects it.
            int id = lid instanceof Integer ? (Integer) lid : -1;
            if (id <= 0) {
                return null;
            }
            try {
                if (AdultHistoryGuard.isAdultLiveStreamIdOnly(id)) {
                    return null;
                }
            } catch (Throwable ignored) {
            }
            try {
                // Fast path via the map keyed by a boxed Integer; a miss falls through to the list
                // scan.
                java.lang.reflect.Field mf = act.getClass().getDeclaredField("streamsById");
                mf.setAccessible(true);
                Object map = mf.get(act);
                if (map instanceof java.util.Map) {
                    Object m = ((java.util.Map<?, ?>) map).get(Integer.valueOf(id));
                    if (m != null) {
                        return m;
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                java.lang.reflect.Field sf = act.getClass().getDeclaredField("streams");
                sf.setAccessible(true);
                Object list = sf.get(act);
                if (list instanceof java.util.List) {
                    java.util.List<?> lst = (java.util.List<?>) list;
                    for (int i = 0; i < lst.size(); i++) {
                        Object row = lst.get(i);
                        if (row == null) {
                            continue;
                        }
                        // Ids are compared through Number.intValue, so Integer or Long stream ids
                        // both match.
                        Object sid = row.getClass().getMethod("getStreamId").invoke(row);
                        if (sid instanceof Number && ((Number) sid).intValue() == id) {
                            return row;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                Object lives = prefs.getClass().getMethod("getLiveStreams").invoke(prefs);
                if (lives instanceof java.util.List) {
                    java.util.List<?> ll = (java.util.List<?>) lives;
                    for (int i = 0; i < ll.size(); i++) {
                        Object s = ll.get(i);
                        if (s == null) {
                            continue;
                        }
                        Object sid = s.getClass().getMethod("getStreamId").invoke(s);
                        if (sid instanceof Number && ((Number) sid).intValue() == id) {
                            return s;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
        }
        return null;
    }

    public static void playLiveFullscreenFromHomePublic(final Activity act, final Object stream) {
        playLiveFullscreenFromHome(act, stream);
    }

    /**
     * Order matters. Other screens are closed first, and player reuse is decided before the state
     * flags are reset. The generation is bumped before any callback is posted, the preview is
     * promoted before home is hidden, and playStream runs only when no reuse check matched.
     */
    private static void playLiveFullscreenFromHome(final Activity act, final Object stream) {
        if (act == null || stream == null) {
            return;
        }
        suppressLiveGridOpenBriefly();
        setNavOrigin(5);
        cancelFocusInicioTasks();
        try {
            WatchHistoryController.dismiss(act);
        } catch (Throwable ignored) {
        }
        try {
            JogosDoDiaScreen.hide(act);
        } catch (Throwable ignored) {
        }
        try {
            hidePlayMusic(act);
        } catch (Throwable ignored) {
        }
        try {
            StreamingHubController.hide();
            StreamingHubController.clearBrowse();
        } catch (Throwable ignored) {
        }
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {
        }
        // Three checks in order; the first one true keeps the running player and skips playStream.
        boolean reusePlayer = false;
        try {
            Object tid = stream.getClass().getMethod("getStreamId").invoke(stream);
            final int tgtId = tid instanceof Number ? ((Number) tid).intValue() : 0;
            java.lang.reflect.Field cf = act.getClass().getDeclaredField("currentStream");
            cf.setAccessible(true);
            Object cur = cf.get(act);
            int curId = 0;
            if (cur != null) {
                Object cid = cur.getClass().getMethod("getStreamId").invoke(cur);
                if (cid instanceof Number) {
                    curId = ((Number) cid).intValue();
                }
            }
            // Requiring tgtId > 0 keeps two missing ids, both defaulting to 0, from counting as
            // the same stream.
            reusePlayer = tgtId > 0 && tgtId == curId;
        } catch (Throwable ignored) {
        }
        if (!reusePlayer) {
            try {
                reusePlayer = HomeController.isPreviewPlayingStream(act, stream);
            } catch (Throwable ignored) {
            }
        }
        if (!reusePlayer) {
            try {
                reusePlayer = isDuplicateLivePlay(act, stream);
            } catch (Throwable ignored) {
            }
        }
        // Reset only after the reuse decision, since that decision reads the current player state.
        // sectionImmersive=true marks fullscreen playback.
        mode = 0;
        episodeBrowse = false;
        liveSearchActive = false;
        categoryUserSelect = false;
        liveGridFromPlayerOk = false;
        sectionImmersive = true;
        suppressLiveAutoplay = false;
        keepPlayerHiddenAfterAbort = false;
        cancelLiveAbortTimers();
        // Geração usada para descartar callbacks de aberturas anteriores.
        final int fsGen = ++homeLiveFsGen;
        try {
            seedLiveGridFromHomeContext(act, stream);
        } catch (Throwable ignored) {
        }
        try {
            LiveQuickGrid.close(act);
        } catch (Throwable ignored) {
        }
        try {
            LivePlaybackTrace.markTransition("home_preview_to_fs");
        } catch (Throwable ignored) {
        }
        // If promotion throws, plain onFullscreen is used instead.
        try {
            LiveBrowsePreviewFit.promoteHomePreviewToFullscreen(act);
        } catch (Throwable ignored) {
            try {
                LiveBrowsePreviewFit.onFullscreen(act);
            } catch (Throwable ignored2) {
            }
        }
        // The two-argument hide is tried first; the one-argument overload is the fallback.
        try {
            HomeController.hide(act, true);
        } catch (Throwable ignored) {
            try {
                HomeController.hide(act);
            } catch (Throwable ignored2) {
            }
        }
        hideVodPanel(act);
        hideChannelPanelsCompletely(act);
        if (!reusePlayer) {
            try {
                // Calls the private playStream directly first. On failure it uses the static
                // access$playStream variant, which takes the activity as its first argument and is
                // invoked with a null receiver.
                java.lang.reflect.Method pm = act.getClass().getDeclaredMethod("playStream", stream.getClass(), boolean.class);
                pm.setAccessible(true);
                pm.invoke(act, stream, Boolean.TRUE);
            } catch (Throwable ignored) {
                try {
                    java.lang.reflect.Method a2 = act.getClass().getDeclaredMethod(
                        "access$playStream", act.getClass(), stream.getClass(), boolean.class);
                    a2.setAccessible(true);
                    a2.invoke(null, act, stream, Boolean.TRUE);
                } catch (Throwable t2) {
                    android.util.Log.w("XPlayVod", "playLiveFullscreenFromHome", t2);
                }
            }
        } else {
            android.util.Log.i("XPlayLive", "HOME_FS_KEEP_PLAYER sameStable=1");
            try {
                LivePlaybackHelper.restoreAudio(act);
            } catch (Throwable ignored) {
            }
        }
        // Suppressed again after the play call as well as at entry.
        suppressLiveGridOpenBriefly();
        // Reapplies fullscreen on the next main-loop turn. It is skipped if the activity is
        // finishing, a newer open has started, or the user already left fullscreen
        // (sectionImmersive cleared or mode changed).
        MAIN.post(
            new Runnable() {
                @Override
                public void run() {
                    if (act.isFinishing() || fsGen != homeLiveFsGen) {
                        return;
                    }
                    if (sectionImmersive && mode == 0) {
                        suppressLiveGridOpenBriefly();
                        try {
                            java.lang.reflect.Method om = act.getClass().getDeclaredMethod("hideOverlay");
                            om.setAccessible(true);
                            om.invoke(act);
                        } catch (Throwable ignored) {
                        }
                        hideChannelPanelsCompletely(act);
                        enterPlaybackFullscreen(act);
                        try {
                            LiveQuickGrid.close(act);
                        } catch (Throwable ignored) {
                        }
                        try {
                            LiveBrowsePreviewFit.ensureFullscreenUnderOverlay(act);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });
        // Repeats the grid close and fullscreen 160 ms later, under the same guards.
        MAIN.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    if (act.isFinishing() || fsGen != homeLiveFsGen) {
                        return;
                    }
                    if (sectionImmersive && mode == 0) {
                        suppressLiveGridOpenBriefly();
                        try {
                            LiveQuickGrid.close(act);
                        } catch (Throwable ignored) {
                        }
                        hideChannelPanelsCompletely(act);
                        enterPlaybackFullscreen(act);
                    }
                }
            }, 160);
    }

    /**
     * While the boot header is being assembled, the bar is held INVISIBLE with alpha 0, which
     * keeps its layout space. Otherwise it is GONE when immersive and VISIBLE when not.
     * overlayVisible is set true in every case.
     */
    private static void forceShowHeaderBar(Activity act) {
        if (act == null) {
            return;
        }
        View headerBar = findByName(act, "headerBar");
        View oldContent = findByName(act, "channelsContent");
        if (headerBar != null) {
            if (bootHeaderAssembling) {
                try {
                    headerBar.setAlpha(0f);
                } catch (Throwable ignored) {
                }
                headerBar.setVisibility(View.INVISIBLE);
            } else {
                headerBar.setVisibility(sectionImmersive ? View.GONE : View.VISIBLE);
                if (!sectionImmersive && headerBar instanceof ViewGroup) {
                    ((ViewGroup) headerBar).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
        }
        if (oldContent != null) {
            oldContent.setVisibility(View.VISIBLE);
            if (oldContent instanceof ViewGroup) {
                ((ViewGroup) oldContent).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        try {
            java.lang.reflect.Field f = act.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            f.setBoolean(act, true);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isSectionImmersive() {
        return sectionImmersive;
    }

    /**
     * Two outcomes. If the classic VOD shelf is visible with no hub over it, the section goes
     * immersive and the header is hidden. Otherwise immersive mode ends and the header is shown,
     * except in mode 3.
     */
    public static void keepHeaderForBrowse(final Activity act) {
        // Catálogo VOD clássico visível (sem hub): header fica oculto.
        boolean vodShelf;
        try {
            final boolean vodList = mode == 1 || mode == 2;
            vodShelf =
                vodList
                    && vodRoot != null
                    && vodRoot.getVisibility() == View.VISIBLE
                    && isClassicCatalogVisible();
            if (vodShelf) {
                boolean hubShowing;
                try {
                    hubShowing = VodHubController.isShowing();
                } catch (Throwable ignored) {
                    hubShowing = false;
                }
                vodShelf = !hubShowing;
            }
            if (vodShelf) {
                sectionImmersive = true;
                // sectionImmersive is already true when a null activity returns here.
                if (act == null) {
                    return;
                }
                hideHeaderBar(act);
            }
        } catch (Throwable ignored) {
            // Any failure falls through to the header-showing branch.
            vodShelf = false;
        }
        if (vodShelf) {
            try {
                fitVodContentBelowHeader(act);
            } catch (Throwable ignored) {
            }
            return;
        }
        // Invalidates reshow runnables still pending from the reveal methods.
        immersiveHideGen++;
        sectionImmersive = false;
        if (act != null && mode != 3) {
            try {
                UniTvShell.releaseVideoBackdrop();
            } catch (Throwable ignored) {
            }
            try {
                UniTvShell.showWallpaper(act);
            } catch (Throwable ignored) {
            }
            showHeaderBar(act);
            if (mode == 1 || mode == 2) {
                try {
                    fitVodContentBelowHeader(act);
                } catch (Throwable ignored) {
                }
            }
            // Re-checked on the next loop turn because catalog and hub visibility can change after
            // this call. If the classic shelf is now visible without the hub, it switches back to
            // immersive instead of showing the header.
            MAIN.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (sectionImmersive) {
                            return;
                        }
                        if ((mode == 1 || mode == 2)
                                && vodRoot != null
                                && vodRoot.getVisibility() == View.VISIBLE
                                && isClassicCatalogVisible()) {
                            boolean hubShowing = false;
                            try {
                                hubShowing = VodHubController.isShowing();
                            } catch (Throwable ignored) {
                            }
                            if (!hubShowing) {
                                sectionImmersive = true;
                                hideHeaderBar(act);
                                return;
                            }
                        }
                        showHeaderBar(act);
                        if (mode == 1 || mode == 2) {
                            try {
                                fitVodContentBelowHeader(act);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                });
        }
    }

    /**
     * Flags are set before the null check, so a null activity still leaves the state immersive.
     * The pre-draw lock keeps later layout passes from showing the header again.
     */
    public static void enterPlaybackFullscreen(Activity act) {
        sectionImmersive = true;
        immersiveHideGen++;
        startupLiteBoot = false;
        if (act == null) {
            return;
        }
        installHeaderImmersiveLock(act);
        hideHeaderBar(act);
        try {
            UniTvShell.killPurpleWallpaper(act);
        } catch (Throwable ignored) {
        }
        MAIN.post(
            new Runnable() {
                @Override
                public void run() {
                    if (!sectionImmersive) {
                        return;
                    }
                    hideHeaderBar(act);
                }
            });
    }

    public static void enterImmersiveSection(Activity act) {
        keepHeaderForBrowse(act);
    }

    /**
     * Returns true only when the section was immersive and a reveal was done.
     */
    public static boolean revealHeaderIfImmersive(Activity act) {
        if (act == null || !sectionImmersive) {
            return false;
        }
        boolean jogos = false;
        try {
            jogos = JogosDoDiaScreen.isSessionActive();
        } catch (Throwable ignored) {
        }
        if (jogos) {
            revealHeaderForJogos(act);
        } else {
            revealHeaderForCurrentSection(act);
        }
        return true;
    }

    /**
     * In live mode or live fullscreen, mode is forced to 0. If the grid is not visible and the
     * browse restore succeeds, it returns early and skips tab highlight, focus and the reshow
     * passes.
     */
    public static void revealHeaderForCurrentSection(Activity act) {
        if (act == null) {
            return;
        }
        immersiveHideGen++;
        sectionImmersive = false;
        showHeaderBar(act);
        if (mode == 0 || isLivePlayerFullscreen(act)) {
            mode = 0;
            try {
                if (!isLiveGridLikelyVisible(act) && restoreLiveBrowseFromFullscreen(act)) {
                    return;
                }
            } catch (Throwable ignored) {
            }
            try {
                LiveGridFocusRestore.captureCurrent(act);
            } catch (Throwable ignored) {
            }
            try {
                JogosLivePlay.ensureCanaisTabForLiveGrid(act);
            } catch (Throwable ignored) {
            }
            try {
                LiveQuickGrid.resetToClassicBrowse(act);
            } catch (Throwable ignored) {
            }
            try {
                forceClassicLivePanels(act, true);
            } catch (Throwable ignored) {
            }
            try {
                forceShowChannelGrid(act);
            } catch (Throwable ignored) {
            }
            try {
                LiveBrowsePreviewFit.releaseFullscreenHold();
            } catch (Throwable ignored) {
            }
            try {
                LiveBrowsePreviewFit.forceVideoIntoPreview(act);
            } catch (Throwable ignored) {
            }
        }
        highlightTabs(act);
        lastHeaderWireAt = 0;
        wireHeaderFocusChain(act);
        focusCurrentMenuTab(act);
        // Reshows at 0, 120 and 280 ms. Each pass runs only if no newer hide or reveal happened
        // and the section is still not immersive.
        final int gen = immersiveHideGen;
        Runnable reshow = new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing() || gen != immersiveHideGen || sectionImmersive) {
                    return;
                }
                showHeaderBar(act);
                if (mode == 0) {
                    try {
                        forceClassicLivePanels(act);
                    } catch (Throwable ignored) {
                    }
                }
                highlightTabs(act);
                focusCurrentMenuTab(act);
            }
        };
        MAIN.post(reshow);
        MAIN.postDelayed(reshow, 120);
        MAIN.postDelayed(reshow, 280);
    }

    /**
     * Same pattern as revealHeaderForCurrentSection, with passes at 0 and 120 ms. A pass is
     * skipped while the side menu is visible. Jogos is relaid below the header either way, but
     * focus moves only when the header does not already hold it.
     */
    public static void revealHeaderForJogos(Activity act) {
        if (act == null) {
            return;
        }
        immersiveHideGen++;
        sectionImmersive = false;
        showHeaderBar(act);
        highlightTabs(act);
        lastHeaderWireAt = 0;
        wireHeaderFocusChain(act);
        focusJogosTab(act);
        final int gen = immersiveHideGen;
        Runnable again =
            new Runnable() {
                @Override
                public void run() {
                    if (act.isFinishing() || gen != immersiveHideGen || sectionImmersive) {
                        return;
                    }
                    if (isSideMenuVisible(act)) {
                        return;
                    }
                    showHeaderBar(act);
                    if (!isHeaderFocusActive(act)) {
                        focusJogosTab(act);
                        try {
                            JogosDoDiaScreen.layoutBelowHeader(act, true);
                        } catch (Throwable ignored) {
                        }
                    } else {
                        try {
                            JogosDoDiaScreen.layoutBelowHeader(act, true);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            };
        MAIN.post(again);
        MAIN.postDelayed(again, 120);
    }

    /**
     * Blocking descendant focus keeps focus from moving into the hidden header buttons.
     */
    private static void hideHeaderBar(Activity act) {
        View bar = findByName(act, "headerBar");
        if (bar != null) {
            bar.setVisibility(View.GONE);
            if (bar instanceof ViewGroup) {
                ((ViewGroup) bar).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        try {
            UniTvShell.apply(act);
        } catch (Throwable ignored) {
        }
        try {
            JogosDoDiaScreen.layoutBelowHeader(act, false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The animation is cancelled and translation reset so a bar caught mid-slide is not left
     * offset. During boot assembly the bar stays INVISIBLE with alpha 0 rather than being shown.
     * bringToFront keeps it above views added after it.
     */
    private static void showHeaderBar(Activity act) {
        View bar = findByName(act, "headerBar");
        if (bar != null) {
            try {
                bar.animate().cancel();
            } catch (Throwable ignored) {
            }
            bar.setTranslationY(0f);
            if (bootHeaderAssembling) {
                try {
                    bar.setAlpha(0f);
                } catch (Throwable ignored) {
                }
                bar.setVisibility(View.INVISIBLE);
            } else {
                try {
                    bar.setAlpha(1f);
                } catch (Throwable ignored) {
                }
                if (bar instanceof ViewGroup) {
                    ((ViewGroup) bar).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                bar.setVisibility(View.VISIBLE);
                bar.bringToFront();
            }
        }
        try {
            java.lang.reflect.Field f = act.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            f.setBoolean(act, true);
        } catch (Throwable ignored) {
        }
        // bar may be null here; it is passed to isPhotoLayout as is, and any failure leaves
        // photoBar false.
        boolean photoBar = false;
        try {
            photoBar = HeaderNavStyle.isPhotoLayout(bar);
        } catch (Throwable ignored) {
        }
        // The photo layout only needs the wallpaper ensured; every other case reapplies the shell
        // and the nav style.
        if (!bootHeaderAssembling && photoBar) {
            try {
                UniTvShell.ensureWallpaper(act);
            } catch (Throwable ignored) {
            }
            try {
                JogosDoDiaScreen.layoutBelowHeader(act, true);
            } catch (Throwable ignored) {
            }
        } else {
            try {
                UniTvShell.apply(act);
            } catch (Throwable ignored) {
            }
            try {
                HeaderNavStyle.apply(act);
            } catch (Throwable ignored) {
            }
            try {
                JogosDoDiaScreen.layoutBelowHeader(act, true);
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isBootHeaderAssembling() {
        return bootHeaderAssembling;
    }

    /**
     * Installed at most once per bar. While assembling or immersive, a visible header is hidden
     * and the current draw pass is cancelled by returning false, so a frame with the header
     * showing is not drawn. The listener is never removed.
     */
    private static void installHeaderImmersiveLock(final Activity act) {
        if (act == null) {
            return;
        }
        final View bar = findByName(act, "headerBar");
        if (bar == null) {
            return;
        }
        // Tag marca que o listener já foi instalado nesta barra.
        if (Boolean.TRUE.equals(bar.getTag(2131365718))) {
            return;
        }
        bar.setTag(2131365718, Boolean.TRUE);
        bar.getViewTreeObserver()
            .addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (bootHeaderAssembling) {
                            View b = findByName(act, "headerBar");
                            if (b != null && b.getVisibility() == View.VISIBLE) {
                                try {
                                    b.setAlpha(0f);
                                } catch (Throwable ignored) {
                                }
                                b.setVisibility(View.INVISIBLE);
                                return false;
                            }
                            return true;
                        }
                        if (!sectionImmersive) {
                            return true;
                        }
                        View b = findByName(act, "headerBar");
                        if (b != null && b.getVisibility() == View.VISIBLE) {
                            b.setVisibility(View.GONE);
                            return false;
                        }
                        return true;
                    }
                });
    }

    /**
     * An active Jogos session takes precedence over mode. The bar is made visible directly here,
     * without the bootHeaderAssembling check used by showHeaderBar.
     */
    private static void focusCurrentMenuTab(Activity act) {
        if (act == null) {
            return;
        }
        try {
            if (JogosDoDiaScreen.isSessionActive()) {
                focusJogosTab(act);
                return;
            }
        } catch (Throwable ignored) {
        }
        View bar = findByName(act, "headerBar");
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
            bar.bringToFront();
            if (bar instanceof ViewGroup) {
                ((ViewGroup) bar).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        if (mode == 1) {
            try {
                // In mode 1, an open or browsing streaming hub takes the Streaming tab ahead of
                // Filmes or Kids.
                if (StreamingHubController.isShowing() || StreamingHubController.isBrowseActive()) {
                    focusHeaderTab(act, "xplay_btn_streaming");
                    return;
                }
            } catch (Throwable ignored) {
            }
            focusHeaderTab(act, kidsActive() ? "xplay_btn_kids" : "xplay_btn_filmes");
        } else if (mode == 2) {
            focusHeaderTab(act, "xplay_btn_series");
        } else if (mode == 4) {
            focusJogosTab(act);
        } else if (mode == 5 || playMusicSessionActive()) {
            focusHeaderTab(act, "xplay_btn_play_music");
        } else if (mode == 0 || mode == 3 || isLivePlayerFullscreen(act)) {
            focusHeaderTab(act, "xplay_btn_inicio");
        } else {
            focusHeaderTab(act, "xplay_btn_inicio");
        }
        try {
            // 18 dp converted to pixels; at density 2.0 this gives 36 px.
            float px = act.getResources().getDisplayMetrics().density * 18.0f;
            refreshHeaderChrome(act, px);
        } catch (Throwable ignored) {
        }
    }

    public static void focusJogosTab(final Activity a) {
        if (a == null) return;
        // Nothing changes while the side menu is open, so focus is not pulled out of it.
        if (isSideMenuVisible(a)) return;
        sectionImmersive = false;
        showHeaderBar(a);
        wireHeaderFocusChain(a);
        highlightTabs(a);
        View hb = findByName(a, "headerBar");
        if (hb != null) {
            hb.setVisibility(View.VISIBLE);
            hb.bringToFront();
            if (hb instanceof ViewGroup) {
                ((ViewGroup) hb).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        View btn = findByName(a, "btnFutebol");
        if (btn == null) return;
        btn.setVisibility(View.VISIBLE);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.requestFocus();
        // 18 dp in pixels; for example, a density of 2.0 gives 36 px.
        refreshHeaderChrome(a, a.getResources().getDisplayMetrics().density * 18f);
    }

    private static void focusHeaderTab(Activity a, String vodTabTag) {
        if (a == null) return;
        try {
            View root = a.getWindow().getDecorView();
            View tab = root.findViewWithTag(vodTabTag);
            // Looks up the tag first, then falls back to a view with that resource name.
            if (tab == null) tab = findByName(a, vodTabTag);
            if (tab != null) {
                tab.setFocusable(true);
                tab.requestFocus();
            }
        } catch (Throwable ignored) {}
    }

    private static void forceShowChannelGrid(Activity a) {
        if (a == null) return;
        boolean liteGrid = false;
        try {
            liteGrid = LiveQuickGrid.isActive();
        } catch (Throwable ignored) {}
        // In the quick grid the header is hidden and blocks focus so D-pad navigation cannot land
        // in it.
        if (liteGrid) {
            try {
                View hb = findByName(a, "headerBar");
                if (hb != null) {
                    hb.setVisibility(View.GONE);
                    if (hb instanceof ViewGroup) {
                        ((ViewGroup) hb).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    }
                }
            } catch (Throwable ignored) {}
        } else {
            forceShowHeaderBar(a);
        }
        // Calls the host's own showOverlay when it exists. If it is missing or throws, the channel
        // panels are shown directly.
        try {
            Method m = a.getClass().getDeclaredMethod("showOverlay");
            m.setAccessible(true);
            m.invoke(a);
        } catch (Throwable ignored) {
            setChannelPanelsVisible(a, true);
        }
    }

    /** Liga tela de boot (logo + progresso) até o catálogo estar pronto. */
    public static void bindLoadingScreen(Activity a) {
        if (a == null) return;
        // Held weakly so the static field does not keep a finished activity alive.
        bootHost = new WeakReference<>(a);
        try {
            UniTvShell.releaseVideoBackdrop();
        } catch (Throwable ignored) {}
        try {
            int bgId = a.getResources().getIdentifier("bg_splash", "drawable", a.getPackageName());
            if (bgId != 0) {
                try {
                    a.getWindow().setBackgroundDrawableResource(bgId);
                } catch (Throwable ignored) {}
                View root = findByName(a, "rootLayout");
                if (root != null) root.setBackgroundResource(bgId);
            }
        } catch (Throwable ignored) {}
        try {
            View st = findByName(a, "statusText");
            if (st instanceof TextView) {
                st.setVisibility(View.VISIBLE);
                ((TextView) st).setText("Carregando conteúdo");
            }
            View pb = findByName(a, "progress");
            if (pb instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) pb;
                bar.setVisibility(View.VISIBLE);
                bar.setIndeterminate(false);
                bar.setMax(100);
                bar.setProgress(0);
            }
            View logo = findByName(a, "logo");
            if (logo != null) logo.setVisibility(View.VISIBLE);
            View pct = findByName(a, "bootPercent");
            if (pct instanceof TextView) pct.setVisibility(View.GONE);
            showBootVersion(a);
        } catch (Throwable ignored) {}
        bootProgressShown = 0;
        bootProgressTarget = 5;
        bootDone = false;
        // Cleared before startBootProgressTick so every bind starts its own tick instead of
        // returning early on one left from a previous bind.
        bootTick = null;
        startBootStatusDots(a);
        startBootProgressTick(a);
        reportBootMilestone(5, "Carregando conteúdo");
        startBootPreload(a);
    }

    private static void startBootStatusDots(final Activity a) {
        stopBootStatusDots();
        bootStatusDotPhase = 0;
        bootStatusDots = new Runnable() {
            @Override
            public void run() {
                // Stops itself when the activity finishes or boot is done. The text cycles through
                // 0 to 3 dots every 420 ms.
                if (a == null || a.isFinishing() || bootDone) {
                    stopBootStatusDots();
                    return;
                }
                try {
                    View st = findByName(a, "statusText");
                    if (st instanceof TextView) {
                        int n = bootStatusDotPhase % 4;
                        StringBuilder line = new StringBuilder("Carregando conteúdo");
                        for (int i = 0; i < n; i++) line.append('.');
                        ((TextView) st).setText(line.toString());
                    }
                } catch (Throwable ignored) {}
                bootStatusDotPhase++;
                MAIN.postDelayed(this, 420L);
            }
        };
        MAIN.post(bootStatusDots);
    }

    private static void stopBootStatusDots() {
        // The field is cleared before removal, so a running tick that checks it sees no stale
        // reference.
        Runnable r = bootStatusDots;
        bootStatusDots = null;
        if (r != null) {
            try {
                MAIN.removeCallbacks(r);
            } catch (Throwable ignored) {}
        }
    }

    /** Marco real de preparação (0..99); 100 só em completeBootToLeave. */
    public static void reportBootMilestone(int percent, String label) {
        Activity a = null;
        try {
            a = bootHost != null ? bootHost.get() : null;
        } catch (Throwable ignored) {}
        reportBootMilestone(a, percent, label);
    }

    public static void reportBootMilestone(Activity a, int percent, String label) {
        // Clamped to 0..99 because 100 is reserved for completeBootToLeave; for example, 120
        // becomes 99 and -3 becomes 0.
        final int pct = Math.max(0, Math.min(99, percent));
        final Activity fa = a;
        Runnable push = new Runnable() {
            @Override
            public void run() {
                Activity host = fa;
                if (host == null) {
                    try {
                        host = bootHost != null ? bootHost.get() : null;
                    } catch (Throwable ignored) {}
                }
                if (host != null && !host.isFinishing()) {
                    // The target only grows, so a milestone that arrives late with a lower value
                    // never pulls the bar back.
                    bootProgressTarget = Math.max(bootProgressTarget, pct);
                    if (bootProgressShown < bootProgressTarget) {
                        int jump = bootProgressTarget - bootProgressShown;
                        // Moves a third of the gap, at least 2 and never more than the gap. For
                        // example, shown 5 and target 55 gives a gap of 50 and a step of 16, so
                        // the bar shows 21. A gap of 1 moves by 1.
                        bootProgressShown += Math.max(1, Math.min(jump, Math.max(2, jump / 3)));
                        if (bootProgressShown > bootProgressTarget) bootProgressShown = bootProgressTarget;
                        updateBootProgress(host, bootProgressShown);
                    }
                    return;
                }
                // With no live host, the target is still recorded so the running tick catches up
                // to it later.
                bootProgressTarget = Math.max(bootProgressTarget, pct);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            push.run();
        } else {
            MAIN.post(push);
        }
    }

    public static void completeBootToLeave(Activity a) {
        final Activity fa = a;
        Runnable done = new Runnable() {
            @Override
            public void run() {
                bootProgressTarget = 100;
                Activity host = fa;
                if (host == null) {
                    try {
                        host = bootHost != null ? bootHost.get() : null;
                    } catch (Throwable ignored) {}
                }
                if (host != null && !host.isFinishing() && bootProgressShown < 100) {
                    // Jumps to at least 96, then adds 4 per call, capped at 100. For example, 40
                    // goes to 96 and 97 goes to 100. With the target at 100, the tick then
                    // finishes the bar and stops itself.
                    bootProgressShown = Math.min(100, Math.max(bootProgressShown + 4, 96));
                    updateBootProgress(host, bootProgressShown);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            done.run();
        } else {
            MAIN.post(done);
        }
    }

    private static void showBootVersion(Activity a) {
        try {
            ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
            String version = "Versão " + installedVersionName(a);
            // Reuses the tagged label, so binding the boot screen again does not stack a second
            // version line.
            View existing = root.findViewWithTag("xplay_boot_version");
            if (existing instanceof TextView) {
                ((TextView) existing).setText(version);
                return;
            }
            TextView lbl = new TextView(a);
            lbl.setTag("xplay_boot_version");
            lbl.setText(version);
            lbl.setTextColor(-1276580619);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            lbl.setGravity(Gravity.CENTER);
            lbl.setFocusable(false);
            lbl.setFocusableInTouchMode(false);
            float den = a.getResources().getDisplayMetrics().density;
            int pad = (int) (8 * den);
            lbl.setPadding(pad, pad, pad, pad);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // 28 dp from the bottom, with 8 dp padding on each side.
            lp.bottomMargin = (int) (28 * den);
            root.addView(lbl, lp);
        } catch (Throwable ignored) {}
    }

    private static String installedVersionName(Context c) {
        try {
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            if (v != null && v.length() > 0) return v;
        } catch (Throwable ignored) {}
        return "";
    }

    private static void updateBootProgress(Activity a, int pct) {
        if (a == null) return;
        int v = Math.max(0, Math.min(100, pct));
        try {
            View bar = findByName(a, "progress");
            if (bar instanceof ProgressBar) {
                ((ProgressBar) bar).setProgress(v);
            }
        } catch (Throwable ignored) {}
        // Dots stop as soon as the bar shows 100, even before finishBoot runs.
        if (v >= 100) stopBootStatusDots();
    }

    private static void startBootProgressTick(final Activity a) {
        // Um único tick por vez; ele se reagenda até a barra chegar a 100.
        if (bootTick != null) return;
        bootTick = new Runnable() {
            @Override
            public void run() {
                if (a.isFinishing()) {
                    releaseBootTick(this);
                    return;
                }
                boolean advanced = bootProgressShown < bootProgressTarget;
                if (advanced) {
                    int gap = bootProgressTarget - bootProgressShown;
                    // Steps by 3 while the gap is 12 or more, by 2 from 5 to 11, else by 1. For
                    // example, shown 20 and target 55 gives a step of 3.
                    int step = gap >= 12 ? 3 : gap >= 5 ? 2 : 1;
                    bootProgressShown += step;
                    if (bootProgressShown > bootProgressTarget) {
                        bootProgressShown = bootProgressTarget;
                    }
                }
                updateBootProgress(a, bootProgressShown);
                // Rescheduling stops once the bar reaches 100 or the activity is finishing, so the
                // tick never outlives the boot screen.
                boolean more = bootProgressShown < 100 && !a.isFinishing();
                if (more) {
                    long delay = 32L;
                    try {
                        // Slower frame delays on constrained, low-end or Fire Stick devices: 64 ms
                        // while catching up and 80 ms when idle. Other devices use 32 and 48 ms.
                        // If the check throws, it is 32 while catching up and 48 when idle.
                        if (UiPerfMode.isConstrained() || UiPerfMode.isLowEnd() || UiPerfMode.isFireStickFamily()) {
                            delay = bootProgressShown < bootProgressTarget ? 64L : 80L;
                        } else if (bootProgressShown < bootProgressTarget) {
                            delay = 32L;
                        } else {
                            delay = 48L;
                        }
                    } catch (Throwable ignored) {
                        if (bootProgressShown >= bootProgressTarget) {
                            delay = 48L;
                        }
                    }
                    MAIN.postDelayed(this, delay);
                } else {
                    releaseBootTick(this);
                }
            }
        };
        MAIN.post(bootTick);
    }

    private static void releaseBootTick(Runnable tick) {
        // Under the legacy "boot" flag the field stays set, so startBootProgressTick will not
        // start another tick. Otherwise it is cleared only if the ending tick is still the current
        // one, so a stale tick cannot clear a newer one.
        if (PerfFlags.legacy("boot")) return;
        if (bootTick == tick) bootTick = null;
    }

    private static void startBootPreload(final Activity a) {
        boolean lowMem = false;
        try {
            lowMem = UiPerfMode.isLowMemoryProfile();
        } catch (Throwable ignored) {}
        // A count of 1 on the low-memory profile, because the series worker is never started there
        // and the wait would otherwise always run to its timeout.
        final CountDownLatch latch = new CountDownLatch(lowMem ? 1 : 2);
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    preloadCatalogSilent(a, true);
                } catch (Throwable ignored) {}
                reportBootMilestone(a, 55, "Filmes prontos…");
                // Counted down after every attempt, since preload errors are swallowed above; a
                // failed load still releases the waiter.
                latch.countDown();
            }
        });
        if (!lowMem) {
            IO.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        preloadCatalogSilent(a, false);
                    } catch (Throwable ignored) {}
                    reportBootMilestone(a, 80, "Séries prontas…");
                    latch.countDown();
                }
            });
        } else {
            reportBootMilestone(a, 80, "Séries depois…");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most 2800 ms. finishBoot is posted whether the latch opened, timed
                    // out or was interrupted.
                    latch.await(2800, TimeUnit.MILLISECONDS);
                } catch (Throwable ignored) {}
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        finishBoot(a);
                    }
                });
            }
        }, "xplay-boot").start();
        // Fallback at 3600 ms in case the waiter's post never runs. finishBoot ignores every call
        // after the first.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!bootDone) finishBoot(a);
            }
        }, 3600L);
    }

    private static void preloadCatalogSilent(Context ctx, boolean vod) {
        try {
            Object prefs = newPrefs(ctx);
            String getCats = vod ? "getVodCategories" : "getSeriesCategories";
            String getItems = vod ? "getVodStreams" : "getSeriesList";
            String fetchCats = vod ? "fetchVodCategories" : "fetchSeriesCategories";
            String saveCats = vod ? "saveVodCategories" : "saveSeriesCategories";
            List cats = Collections.emptyList();
            // The primed list wins. Stored items are read only when it is empty.
            List items = HomeController.primedList(vod);
            if (items == null) items = Collections.emptyList();
            try {
                Object o = prefs.getClass().getMethod(getCats).invoke(prefs);
                if (o instanceof List) cats = (List) o;
            } catch (Throwable ignored) {}
            if (items.isEmpty()) {
                try {
                    Object o = prefs.getClass().getMethod(getItems).invoke(prefs);
                    if (o instanceof List) items = (List) o;
                } catch (Throwable ignored) {}
            }
            Object sessionForVerify = readSession(ctx, prefs);
            // Only the series list is checked for staleness, and only with a session and cached
            // items.
            if (!vod && sessionForVerify != null && !items.isEmpty()) {
                items = refreshSeriesListIfStale(prefs, sessionForVerify, items);
            }
            // Categories come from the server only when none are stored and a session exists. They
            // are saved back only when the fetch returned some. A throwing fetch ends the whole
            // preload through the outer catch, leaving the cached lists untouched.
            if (cats.isEmpty() && sessionForVerify != null) {
                Object xc = newXtream();
                Object o = xc.getClass().getMethod(fetchCats, sessionForVerify.getClass())
                        .invoke(xc, sessionForVerify);
                if (o instanceof List) cats = (List) o;
                if (cats != null && !cats.isEmpty()) {
                    try {
                        prefs.getClass().getMethod(saveCats, List.class).invoke(prefs, cats);
                    } catch (Throwable ignored) {}
                }
            }
            if (vod && cats != null && !cats.isEmpty()) {
                try {
                    cats = PanelVodCategoriesSync.applyOrganization(ctx, cats);
                } catch (Throwable ignored) {}
            }
            // Series are marked ready even when no categories were found, so waiters do not block
            // on an empty account.
            if (vod) vodCats = cats;
            else {
                seriesCats = cats;
                seriesListReady = true;
            }
            if (!items.isEmpty()) {
                // Lists of up to 180 items are applied whole; larger ones get only a preview slice
                // at boot.
                if (items.size() <= 180) {
                    applyCatalogList(vod, items);
                } else {
                    applyCatalogPreviewSlice(vod, items);
                    Log.i(TAG, "boot preview slice movies=" + vod + " n=" + items.size());
                }
            } else if (sessionForVerify != null && cats != null && !cats.isEmpty()) {
                String cid0 = categoryIdOf(cats.get(0));
                if (cid0 != null && !cid0.isEmpty()) {
                    Object xc2 = newXtream();
                    List firstCat = fetchCategoryFromServer(xc2, sessionForVerify, !vod, cid0);
                    storeCategoryItems(!vod, cid0, firstCat);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "preloadSilent movies=" + vod, e);
        }
    }

    private static void finishBoot(Activity a) {
        // Both the waiter thread and the 3600 ms fallback land here; bootDone makes the first one
        // win.
        if (bootDone) return;
        bootDone = true;
        stopBootStatusDots();
        // Reported after bootDone is set, so the dots are already stopped and the status text
        // keeps its last value.
        reportBootMilestone(a, 90, "Carregando conteúdo");
        bootGate = false;
        try {
            HomeController.allowPrimedShrink();
        } catch (Throwable ignored) {}
        if (startupLiteBoot) {
            // No boot lite a sincronização incremental é agendada por applyStartupDestination.
            return;
        }
        try {
            if (headerHost != null) startIncrementalCatalogSync(headerHost);
        } catch (Throwable ignored) {}
    }

    private static void applyStartupDestination(final Activity a) {
        startupLiteBoot = true;
        startupBrowseLastChannel = false;
        startupLiveResumeArmed = false;
        liveGridBoundPending = true;
        // Set before and again after openCanaisLiteBoot, so the 5000 ms header window counts from
        // when the open returns.
        markStayOnHeaderNav(5);
        stayOnHeaderUntilMs = SystemClock.uptimeMillis() + 5000L;
        openCanaisLiteBoot(a);
        markStayOnHeaderNav(5);
        stayOnHeaderUntilMs = SystemClock.uptimeMillis() + 5000L;
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (a == null || a.isFinishing()) return;
                // The delayed focus is skipped if the user has already left home mode.
                if (mode != MODE_LIVE) return;
                markStayOnHeaderNav(5);
                focusInicioButton(a);
            }
        }, 700L);
        // Adia a sincronização incremental enquanto há reprodução pesada ou troca de canal.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rechecked every 1000 ms with no retry limit; the first attempt comes 8500 ms
                    // after startup.
                    if (VodCoverLoader.isHeavyPlayback() || LiveZapStabilizer.isChannelSettling()) {
                        MAIN.postDelayed(this, 1000L);
                        return;
                    }
                } catch (Throwable ignored) {}
                try {
                    startIncrementalCatalogSync(a);
                } catch (Throwable ignored) {}
            }
        }, 8500L);
    }

    public static boolean shouldFocusLastLiveOnOpen() {
        // Jumping to the last live channel is suppressed during lite boot.
        return startupBrowseLastChannel && !startupLiteBoot;
    }

    public static boolean isStartupLiteBoot() {
        return startupLiteBoot;
    }

    /** Durante boot lite, a grade nativa Canais é omitida. */
    public static boolean shouldSkipNativeBindLists() {
        // Returns true only during lite boot and outside a boot bind. It marks the grid as pending
        // so it is bound later.
        if (!startupLiteBoot) return false;
        if (bootBindInProgress) return false;
        liveGridBoundPending = true;
        return true;
    }

    private static boolean liveGridHasRows(Activity a) {
        if (a == null) return false;
        try {
            View cats = findByName(a, "categoryList");
            // The category list needs more than one child to count as filled; the channel list
            // needs just one.
            if (cats instanceof ViewGroup && ((ViewGroup) cats).getChildCount() > 1) return true;
        } catch (Throwable ignored) {}
        try {
            View ch = findByName(a, "channelList");
            if (ch instanceof ViewGroup && ((ViewGroup) ch).getChildCount() > 0) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static void scheduleFocusLastLiveChannel(final Activity a) {
        if (a == null) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (a.isFinishing() || mode != MODE_LIVE) return;
                    if (focusLastLiveChannelInGrid(a)) {
                        startupBrowseLastChannel = false;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "focusLastLive", t);
                }
            }
        };
        // Tried at 0, 220, 520 and 1000 ms while the grid fills in. The first success clears the
        // startup flag.
        MAIN.post(r);
        MAIN.postDelayed(r, 220L);
        MAIN.postDelayed(r, 520L);
        MAIN.postDelayed(r, 1000L);
    }

    /**
     * Seed do grid de canais a partir da seleção atual do home: deixa
     * selectedCategory, categoryAdapter, channelAdapter e o tracker
     * LiveGridFocusRestore coerentes com a categoria/canal escolhidos.
     * Falhas silenciosas: qualquer item não localizado vira no-op localizado.
     */
    private static void seedLiveGridFromHomeContext(Activity activity, Object target) {
        if (activity == null || target == null) return;
        int streamIdInt = streamIdOf(target);
        String catIdRaw;
        String catNameRaw = "";
        Object cat = null;
        int catIdx = -1;
        int streamIdx = -1;

        // Se a leitura do id falhar, o nome também não é consultado.
        try {
            final String v = HomeController.peekSelectedLiveCategoryId();
            catIdRaw = v != null ? String.valueOf(v).trim() : "";
            try {
                final String n = HomeController.peekSelectedLiveCategoryName();
                catNameRaw = n != null ? String.valueOf(n).trim() : "";
            } catch (Throwable t) { catNameRaw = ""; }
        } catch (Throwable t) { catIdRaw = ""; }
        if (catIdRaw.isEmpty()) catIdRaw = normCatId(categoryIdOf(target));
        // With no category id, no name and no positive stream id there is nothing to seek, so the
        // grid is left as it is.
        if (catIdRaw.isEmpty() && catNameRaw.isEmpty() && streamIdInt <= 0) return;

        // 1) acha a categoria por id (normalizado), depois por nome, depois __ALL__.
        try {
            java.lang.reflect.Field uif = activity.getClass().getDeclaredField("uiCategories");
            uif.setAccessible(true);
            Object cats = uif.get(activity);
            if (cats instanceof List) {
                List<?> list = (List<?>) cats;
                for (int i = 0; i < list.size(); i++) {
                    Object c = list.get(i);
                    if (c == null) continue;
                    Object id = c.getClass().getMethod("getId").invoke(c);
                    final String ids = id != null ? String.valueOf(id).trim() : "";
                    // The list id is normalised before comparing, because catIdRaw may come from
                    // normCatId.
                    if (!catIdRaw.isEmpty() && catIdRaw.equals(normCatId(ids))) {
                        cat = c; catIdx = i; break;
                    }
                }
                if (cat == null) {
                    // sem nome conhecido, compara o próprio id com os nomes
                    if (catNameRaw.isEmpty()) catNameRaw = catIdRaw;
                    if (!catNameRaw.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            Object c = list.get(i);
                            if (c == null) continue;
                            String n = "";
                            try {
                                Object name = c.getClass().getMethod("getName").invoke(c);
                                n = name != null ? String.valueOf(name).trim() : "";
                            } catch (Throwable ignored) {}
                            if (!n.isEmpty() && n.equalsIgnoreCase(catNameRaw)) {
                                cat = c; catIdx = i; break;
                            }
                        }
                    }
                }
                if (cat == null) {
                    // fallback final: "Todos" (__ALL__).
                    for (int i = 0; i < list.size(); i++) {
                        Object c = list.get(i);
                        if (c == null) continue;
                        Object id = c.getClass().getMethod("getId").invoke(c);
                        // A null id becomes the string "null" here, so it never matches __ALL__.
                        if ("__ALL__".equals(String.valueOf(id))) { cat = c; catIdx = i; break; }
                    }
                }
            }
        } catch (Throwable t) { cat = null; catIdx = -1; }

        if (cat != null && catIdx >= 0) {
            // 2) coloca a categoria como selectedCategory + adapter.
            try {
                java.lang.reflect.Field sf = activity.getClass().getDeclaredField("selectedCategory");
                sf.setAccessible(true);
                sf.set(activity, cat);
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Field af = activity.getClass().getDeclaredField("categoryAdapter");
                af.setAccessible(true);
                Object adapter = af.get(activity);
                if (adapter != null) {
                    adapter.getClass().getMethod("setSelectedIndex", int.class).invoke(adapter, catIdx);
                }
            } catch (Throwable ignored) {}

            // 3) mesmo pipeline do clique na categoria: refreshChannelsForCategory(cat).
            try {
                // getDeclaredMethod needs the exact declared parameter type. If cat is a subclass
                // of that type, the lookup fails and the accessor below is tried.
                java.lang.reflect.Method refresh = activity.getClass()
                        .getDeclaredMethod("refreshChannelsForCategory", cat.getClass());
                refresh.setAccessible(true);
                refresh.invoke(activity, cat);
            } catch (Throwable ignored) {
                // Acessor sintético gerado pelo compilador Kotlin.
                try {
                    // The synthetic accessor is static and takes the activity as its first
                    // argument, which is why it is invoked with a null receiver.
                    java.lang.reflect.Method aux = activity.getClass()
                            .getDeclaredMethod("access$refreshChannelsForCategory",
                                    activity.getClass(), cat.getClass());
                    aux.setAccessible(true);
                    aux.invoke(null, activity, cat);
                } catch (Throwable ignored2) {}
            }
        }

        // 4) acha o canal exato dentro do grid carregado e deixa selected.
        if (streamIdInt > 0) {
            List<?> channels = null;
            Object adapter = null;
            try {
                java.lang.reflect.Field af = activity.getClass().getDeclaredField("channelAdapter");
                af.setAccessible(true);
                adapter = af.get(activity);
                if (adapter != null) {
                    try {
                        java.lang.reflect.Field itf = adapter.getClass().getDeclaredField("items");
                        itf.setAccessible(true);
                        Object items = itf.get(adapter);
                        if (items instanceof List) channels = (List<?>) items;
                    } catch (Throwable ignored) {}
                }
                // The activity's streams list is read only when the adapter's items field is
                // missing or is not a List.
                if (channels == null) {
                    java.lang.reflect.Field sf = activity.getClass().getDeclaredField("streams");
                    sf.setAccessible(true);
                    Object streams = sf.get(activity);
                    if (streams instanceof List) channels = (List<?>) streams;
                }
                if (channels != null) {
                    for (int i = 0; i < channels.size(); i++) {
                        if (streamIdOf(channels.get(i)) == streamIdInt) { streamIdx = i; break; }
                    }
                }
            } catch (Throwable ignored) {
                // falha na leitura: não mexe na seleção do adapter.
                adapter = null;
            }
            // A channel that is not found still selects index 0. This differs from
            // focusLastLiveChannelInGrid, which leaves the selection unchanged in that case.
            if (adapter != null) {
                try {
                    adapter.getClass().getMethod("setSelectedIndex", int.class).invoke(adapter, Math.max(0, streamIdx));
                } catch (Throwable ignored) {}
            }
        }

        // 5) confia a posição ao tracker LRF.
        try {
            // Unknown positions are seeded as 0, never as −1.
            LiveGridFocusRestore.seed(Math.max(0, catIdx), Math.max(0, streamIdx));
        } catch (Throwable ignored) {}
    }

    /**
     * Atalho para o fluxo de retorno ao grid: resolve o último canal assistido
     * e já move o foco de fato.
     */
    public static boolean focusLastLiveChannelInGrid(final Activity activity) {
        // Defaults to moving focus to the channel view as well as aligning the selection.
        return focusLastLiveChannelInGrid(activity, true);
    }

    /**
     * Resolve/alinha categoria+canal+adapter do grid pro último live assistido.
     * {@code focusViewTarget=true} também move o foco para a view do canal;
     * {@code focusViewTarget=false} só deixa seleção, scroll e o tracker LRF
     * coerentes e retorna true quando o canal foi achado.
     */
    public static boolean focusLastLiveChannelInGrid(final Activity activity, final boolean focusViewTarget) {
        if (activity == null || activity.isFinishing()) return false;
        // Só age no modo 0; nos demais modos retorna sem tocar em nada.
        if (mode != 0) return false;
        Object target = resolveLastLiveStream(activity);
        if (target == null) return false; // sem canal salvo: no-op

        int streamIdInt = streamIdOf(target);
        if (streamIdInt <= 0) return false;
        // The target's own category, normalised, is used when Prefs holds no usable category.
        String catId = normCatId(categoryIdOf(target));

        // Prefere a última categoria salva em Prefs, salvo quando vazia,
        // __ALL__ ou __pesquisar__.
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(activity);
            Object saved = prefs.getClass().getMethod("getLastCategoryId").invoke(prefs);
            String savedId = saved != null ? String.valueOf(saved).trim() : "";
            // If the saved id is a placeholder and catId is empty, the placeholder stays. For
            // example, saved "__ALL__" with an empty catId resolves to the All category.
            if ((savedId.isEmpty() || "__ALL__".equals(savedId) || "__pesquisar__".equalsIgnoreCase(savedId)) && !catId.isEmpty()) {
                savedId = catId;
            }
            if (!savedId.isEmpty()) catId = savedId;
        } catch (Throwable ignored) {}

        Object cat = null;
        int catIdx = -1;
        int streamIdx = -1;

        // 1) acha a categoria: id exato, depois __ALL__, depois o primeiro item.
        try {
            java.lang.reflect.Field uif = activity.getClass().getDeclaredField("uiCategories");
            uif.setAccessible(true);
            Object cats = uif.get(activity);
            if (cats instanceof List) {
                List<?> list = (List<?>) cats;
                for (int i = 0; i < list.size(); i++) {
                    Object c = list.get(i);
                    if (c == null) continue;
                    Object id = c.getClass().getMethod("getId").invoke(c);
                    final String ids = id != null ? String.valueOf(id).trim() : "";
                    // Only trim is applied to the list id here, so catId must already match the
                    // list's form, whether it came from Prefs or from normCatId.
                    if (!catId.isEmpty() && catId.equals(ids)) { cat = c; catIdx = i; break; }
                }
                if (cat == null) {
                    for (int i = 0; i < list.size(); i++) {
                        Object c = list.get(i);
                        if (c == null) continue;
                        Object id = c.getClass().getMethod("getId").invoke(c);
                        if ("__ALL__".equals(String.valueOf(id))) { cat = c; catIdx = i; break; }
                    }
                }
                // As a last resort the first category is used, so an empty list is the only case
                // where cat stays null.
                if (cat == null && !list.isEmpty()) { cat = list.get(0); catIdx = 0; }
            }
        } catch (Throwable ignored) {}

        if (cat != null && catIdx >= 0) {
            // 2) coloca a categoria selecionada + adapter.
            try {
                java.lang.reflect.Field sf = activity.getClass().getDeclaredField("selectedCategory");
                sf.setAccessible(true);
                sf.set(activity, cat);
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Field af = activity.getClass().getDeclaredField("categoryAdapter");
                af.setAccessible(true);
                Object adapter = af.get(activity);
                if (adapter != null) {
                    adapter.getClass().getMethod("setSelectedIndex", int.class).invoke(adapter, catIdx);
                }
            } catch (Throwable ignored) {}
            // Rola a lista de categorias até a categoria escolhida.
            try {
                View catRail = findByName(activity, "categoryList");
                if (catRail != null) {
                    catRail.getClass().getMethod("scrollToPosition", int.class).invoke(catRail, catIdx);
                }
            } catch (Throwable ignored) {}

            // Mesmo pipeline do clique real na categoria, para o channelAdapter
            // receber os canais dela.
            try {
                java.lang.reflect.Method refresh = activity.getClass()
                        .getDeclaredMethod("refreshChannelsForCategory", cat.getClass());
                refresh.setAccessible(true);
                refresh.invoke(activity, cat);
            } catch (Throwable ignored) {
                // Acessor sintético gerado pelo compilador Kotlin.
                try {
                    java.lang.reflect.Method aux = activity.getClass()
                            .getDeclaredMethod("access$refreshChannelsForCategory",
                                    activity.getClass(), cat.getClass());
                    aux.setAccessible(true);
                    aux.invoke(null, activity, cat);
                } catch (Throwable ignored2) {}
            }
        }

        // 3) acha o canal dentro do grid carregado (items do adapter, senão streams).
        try {
            // The streams field is read first. If that field is missing, the whole lookup is
            // skipped, even when the adapter's items are readable.
            java.lang.reflect.Field sf2 = activity.getClass().getDeclaredField("streams");
            sf2.setAccessible(true);
            Object streams = sf2.get(activity);
            java.lang.reflect.Field af = activity.getClass().getDeclaredField("channelAdapter");
            af.setAccessible(true);
            Object adapter = af.get(activity);
            List<?> channels = null;
            if (adapter != null) {
                try {
                    java.lang.reflect.Field itf = adapter.getClass().getDeclaredField("items");
                    itf.setAccessible(true);
                    Object items = itf.get(adapter);
                    if (items instanceof List) channels = (List<?>) items;
                } catch (Throwable ignored) {}
            }
            if (channels == null && streams instanceof List) channels = (List<?>) streams;
            if (channels != null) {
                for (int i = 0; i < channels.size(); i++) {
                    if (streamIdOf(channels.get(i)) == streamIdInt) { streamIdx = i; break; }
                }
            }
            if (streamIdx >= 0 && adapter != null) {
                adapter.getClass().getMethod("setSelectedIndex", int.class).invoke(adapter, streamIdx);
            }
        } catch (Throwable ignored) {}
        // Canal não encontrado no grid: não mexe no foco.
        if (streamIdx < 0) return false;
        try {
            LiveGridFocusRestore.seed(Math.max(0, catIdx), streamIdx);
        } catch (Throwable ignored) {}

        View channelListView = findByName(activity, "channelList");
        if (channelListView == null) {
            // The category and adapter selection above stay applied even though false is returned.
            return false;
        }
        try {
            channelListView.getClass().getMethod("scrollToPosition", int.class).invoke(channelListView, streamIdx);
        } catch (Throwable ignored) {}
        try { LiveChannelEqualizer.onLiveBrowseShown(activity); } catch (Throwable ignored) {}

        // Sem foco pedido: o que acima basta.
        if (!focusViewTarget) return true;

        boolean focused = false;
        try {
            // The guard is told before requestFocus below. If the class is missing, this step is
            // skipped and focus is still requested.
            Class.forName("com.zendavex.br.inject.FocusStabilityGuard")
                    .getMethod("allowNextChannelRestore").invoke(null);
        } catch (Throwable ignored) {}
        View actual = null;
        try {
            Object lm = channelListView.getClass().getMethod("getLayoutManager").invoke(channelListView);
            if (lm != null) {
                // findViewByPosition returns null for a row that is not laid out yet; focus then
                // stays where it is and false is returned.
                Object vh = lm.getClass().getMethod("findViewByPosition", int.class).invoke(lm, streamIdx);
                if (vh instanceof View) actual = (View) vh;
            }
        } catch (Throwable ignored) {}
        if (actual != null) {
            try {
                actual.setFocusable(true);
                actual.requestFocus();
                // This returns true only when the view or one of its descendants ends up holding
                // focus.
                if (actual.isFocused() || actual.hasFocus()) {
                    focused = true;
                }
            } catch (Throwable ignored) {}
        }
        return focused;
    }

    /** Chamado quando o conteúdo do home fica pronto (só no modo 3). */
    public static void onHomeContentReady(Activity a) {
        if (a == null || mode != 3) return;
        lastHeaderWireAt = 0L; // novo host: wireHeaderFocusChain deve rodar de novo.

        try { HomeController.unlockContentFocus(); } catch (Throwable ignored) {}
        // O contêiner não deve ser focável: o foco vai para as folhas.
        try {
            View root = findByName(a, "channelsContent");
            if (root != null) {
                root.setFocusable(false);
                root.setFocusableInTouchMode(false);
            }
        } catch (Throwable ignored) {}

        try { wireHeaderFocusChain(a); } catch (Throwable ignored) {}

        // Liga Início ↔ primeiro item focável do conteúdo.
        try {
            View inicio = a.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            View first = HomeController.firstFocusable();
            if (inicio != null && first != null) {
                // nextFocus links refer to view ids, so views without one get a generated id
                // first.
                if (inicio.getId() == View.NO_ID) inicio.setId(View.generateViewId());
                if (first.getId() == View.NO_ID) first.setId(View.generateViewId());
                inicio.setNextFocusDownId(first.getId());
                first.setNextFocusUpId(inicio.getId());
            }
        } catch (Throwable ignored) {}

        try {
            if (!HomeController.hasLivePreviewStream()) HomeController.attachLivePreview(a);
            boolean memoryTight;
            try { memoryTight = UiPerfMode.isMemoryTightBox(); } catch (Throwable t) { memoryTight = false; }
            if (memoryTight) {
                // Box com pouca memória: não move o foco.
                if (isHeaderFocusActive(a) && !isInicioFocused(a)) {
                    return;
                }
                return;
            } else if (HomeController.focusLastChannelTile()) {
                return;
            }

            // Sem tile do último canal: foca Início, salvo se o header já tem
            // foco fora do Início.
            if (isHeaderFocusActive(a) && !isInicioFocused(a)) {
                return;
            }
            focusInicioButton(a);
        } catch (Throwable ignored) {}
    }

    /** Relê os catálogos de filmes e séries do cache local, fora da main thread. */
    public static void refreshCatalogFromDisk(final Activity activity) {
        if (activity == null) return;
        IO.execute(() -> {
            try {
                // Movies come first (true), matching the order used in refreshKindIfServerChanged.
                // The cache is hydrated before the categories are loaded.
                hydrateFromPrefsCache(activity, true);
                hydrateFromPrefsCache(activity, false);
                loadCatalogCategoriesQuiet(activity, true);
                loadCatalogCategoriesQuiet(activity, false);
            } catch (Throwable t) {
                Log.w("XPlayVod", "refreshCatalogFromDisk", t);
            }
        });
    }

    /**
     * Agenda {@link #verifyCatalogFreshness(Activity)} após {@code delayMs}.
     * Atrasos curtos (&lt; 5 s) ignoram o intervalo mínimo entre verificações.
     */
    public static void scheduleCatalogFreshnessCheck(final Activity activity, long delayMs) {
        if (activity == null) return;
        // Zeroing the stamp lets the first check of verifyCatalogFreshness pass (a stamp of 0
        // means never checked). This happens when the task is scheduled, so any check that runs
        // before the delay ends sets the stamp again.
        if (delayMs < 5000L) lastCatalogCheckAt = 0L;
        MAIN.postDelayed(() -> {
            // The posted task keeps the activity reference until it runs, so a finishing activity
            // is skipped here and again on the main thread after the check.
            if (activity.isFinishing()) return;
            IO.execute(() -> verifyCatalogFreshness(activity));
        }, Math.max(0L, delayMs));
    }

    /**
     * Verificação síncrona do catálogo durante o boot. Retorna true se filmes
     * ou séries mudaram no servidor.
     */
    public static boolean refreshCatalogDuringBoot(Context context) {
        if (context == null) return false;
        synchronized (CATALOG_CHECK_LOCK) {
            long now = System.currentTimeMillis();
            // The boot path ignores the 10-minute gate, but it still stamps the time. A background
            // check within 10 minutes of a confirmed boot refresh is therefore skipped.
            lastCatalogCheckAt = now;
            boolean moviesChanged = false;
            boolean seriesChanged = false;
            try {
                Object prefs = newPrefs(context);
                Object session = readSession(context, prefs);
                // A missing Prefs or session counts as unconfirmed, so the retry comes after 1
                // minute instead of 10.
                if (prefs == null || session == null) {
                    // sem sessão: nova tentativa em 1 min (janela de 10 min − 9 min)
                    lastCatalogCheckAt = now - 600_000L + 60_000L;
                    return false;
                }
                Object xtream = newXtream();
                int moviesResult = refreshKindIfServerChanged(context, prefs, session, xtream, true);
                int seriesResult = refreshKindIfServerChanged(context, prefs, session, xtream, false);
                // A negative result means that kind could not be confirmed, 0 means unchanged, and
                // a positive value means changed. One unconfirmed kind is enough to shorten the
                // retry to 1 minute.
                boolean confirmed = moviesResult >= 0 && seriesResult >= 0;
                moviesChanged = moviesResult > 0;
                seriesChanged = seriesResult > 0;
                if (!confirmed) lastCatalogCheckAt = now - 600_000L + 60_000L;
            } catch (Throwable t) {
                lastCatalogCheckAt = now - 600_000L + 60_000L;
                Log.w("XPlayVod", "refreshCatalogDuringBoot", t);
                moviesChanged = false;
                seriesChanged = false;
            }
            // The home is primed from Prefs only when at least one kind actually changed.
            if (moviesChanged || seriesChanged) {
                try { HomeController.primeFromPrefs(context); } catch (Throwable ignored) {}
                Log.i("XPlayVod", "boot catalog refresh movies=" + moviesChanged + " series=" + seriesChanged);
            }
            return moviesChanged || seriesChanged;
        }
    }

    /**
     * Confere no servidor se filmes/séries mudaram (no máximo a cada 10 min)
     * e, havendo mudança, reidrata o home e refaz o hub VOD aberto.
     */
    private static void verifyCatalogFreshness(final Activity activity) {
        if (activity == null) return;
        // The same lock is used by refreshCatalogDuringBoot. Together with the check and stamp
        // done inside it, this keeps the two IO threads and the boot path from querying the server
        // at the same time.
        synchronized (CATALOG_CHECK_LOCK) {
            long now = System.currentTimeMillis();
            // A stamp of 0 means no check yet, so the gate only applies after a real timestamp
            // exists.
            if (lastCatalogCheckAt > 0L && now - lastCatalogCheckAt < 600_000L) return;
            lastCatalogCheckAt = now;
            boolean moviesChanged = false;
            boolean seriesChanged = false;
            try {
                Object prefs = newPrefs(activity);
                Object session = readSession(activity, prefs);
                if (prefs == null || session == null) {
                    lastCatalogCheckAt = now - 600_000L + 60_000L;
                    return;
                }
                Object xtream = newXtream();
                int moviesResult = refreshKindIfServerChanged(activity, prefs, session, xtream, true);
                int seriesResult = refreshKindIfServerChanged(activity, prefs, session, xtream, false);
                boolean confirmed = moviesResult >= 0 && seriesResult >= 0;
                moviesChanged = moviesResult > 0;
                seriesChanged = seriesResult > 0;
                if (!confirmed) lastCatalogCheckAt = now - 600_000L + 60_000L;
            } catch (Throwable t) {
                lastCatalogCheckAt = now - 600_000L + 60_000L;
                Log.w("XPlayVod", "verifyCatalogFreshness", t);
                moviesChanged = false;
                seriesChanged = false;
            }
            if (!moviesChanged && !seriesChanged) return;
            try { HomeController.primeFromPrefs(activity); } catch (Throwable ignored) {}
            final boolean moviesMismatch = moviesChanged;
            final boolean seriesMismatch = seriesChanged;
            // The rebind runs on the main thread after the lock is released. It only touches the
            // hub whose mode matches the kind that changed: movies in mode 1 outside kids, series
            // in mode 2.
            MAIN.post(() -> {
                if (activity.isFinishing()) return;
                if ((moviesMismatch && mode == 1 && !kidsActive()) || (seriesMismatch && mode == 2)) {
                    try { VodHubController.rebind(activity); } catch (Throwable ignored) {}
                }
            });
        }
    }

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
                synchronized (CATALOG_LOCK) {
                    mergeIntoAll(series, out);
                }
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

    /**
     * Resolve favorites from the full title cache and the per-category caches, without duplicates.
     */
    private static List resolveFavoriteItems(boolean series) {
        Set favIds = readFavoriteIds(headerHost);
        if (favIds == null || favIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The first pass keeps the order of the full title cache. The second pass adds titles that
        // exist only in the per-category caches.
        List src = series ? allSeriesItems : allVodItems;
        ArrayList out = new ArrayList();
        if (src != null) {
            for (int i = 0; i < src.size(); i++) {
                Object o = src.get(i);
                int sid = streamIdOf(o);
                // Ids of 0 or below never count as favourites.
                if (sid > 0 && favIds.contains(sid)) {
                    out.add(o);
                }
            }
        }
        Map cache = series ? seriesByCat : vodByCat;
        // The per-category maps must only be iterated while holding CATALOG_LOCK.
        synchronized (CATALOG_LOCK) {
            for (Object key : cache.keySet()) {
                List part = (List) cache.get(key);
                if (part == null) {
                    continue;
                }
                for (int i = 0; i < part.size(); i++) {
                    Object o = part.get(i);
                    int sid = streamIdOf(o);
                    if (sid <= 0 || !favIds.contains(sid)) {
                        continue;
                    }
                    boolean dup = false;
                    // This is a linear scan of the result, so cost grows with favourites found
                    // times cached items.
                    for (int j = 0; j < out.size(); j++) {
                        if (streamIdOf(out.get(j)) == sid) {
                            dup = true;
                            break;
                        }
                    }
                    if (!dup) {
                        out.add(o);
                    }
                }
            }
        }
        return out;
    }

    /** Read favorite stream ids from Prefs via reflection. */
    @SuppressWarnings("unchecked")
    private static Set readFavoriteIds(Activity hintHost) {
        try {
            // An explicit host wins over headerHost. With neither, the result is an empty set.
            Activity host = hintHost != null ? hintHost : headerHost;
            if (host == null) {
                return Collections.emptySet();
            }
            // A new Prefs is built on every call. A missing class or method, a throw, or a non-Set
            // result all end in an empty set, so Favoritos simply shows as empty.
            Object prefs = Class.forName("com.zendavex.br.data.Prefs").getConstructor(Context.class)
                    .newInstance(host.getApplicationContext());
            Object raw = prefs.getClass().getMethod("getFavoriteStreamIds").invoke(prefs);
            if (raw instanceof Set) {
                return (Set) raw;
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "readFavoriteIds", t);
        }
        return Collections.emptySet();
    }

    @SuppressWarnings("unchecked")
    private static void showFavoritePosters(Activity activity, boolean series) {
        if (activity == null) {
            return;
        }
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        hideCatalogKeyboardOverlay(activity);
        if (titleView != null) {
            titleView.setText("Favoritos");
        }
        posterLoadGen++;
        List fav = resolveFavoriteItems(series);
        // Kids profile must not see adult titles in Favoritos
        boolean kids = !series && kidsActive();
        // kids is false for series, so series favourites are never filtered and always get the
        // series empty text.
        if (kids) {
            fav = onlyKidsItems(fav);
        }
        // When empty, the message is shown, and both the scroll grid and the recycler are hidden,
        // so no earlier posters stay visible.
        if (fav == null || fav.isEmpty()) {
            if (emptyView != null) {
                emptyView.setText(series
                        ? "Nenhuma série favorita ainda.\nMarque ❤ no detalhe da série."
                        : (kids
                            ? "Nenhum filme infantil favorito ainda.\nMarque ❤ no detalhe do filme."
                            : "Nenhum filme favorito ainda.\nMarque ❤ no detalhe do filme."));
                emptyView.setVisibility(View.VISIBLE);
            }
            if (posterScroll != null) {
                posterScroll.setVisibility(View.GONE);
            }
            try {
                VodPosterRecycler.hide();
            } catch (Throwable ignored) {
            }
            return;
        }
        displayCategoryItems(activity, "__favoritos__", "Favoritos", fav, series);
    }

    /** Refresh the Favoritos grid if it is currently shown. */
    public static void refreshFavoritesIfVisible(Activity activity) {
        if (activity == null) {
            return;
        }
        // This only acts while Favoritos is the selected row and mode is movies (1) or series (2).
        if (!"__favoritos__".equals(selectedCatId)) {
            return;
        }
        if (mode == 1 || mode == 2) {
            try {
                showFavoritePosters(activity, mode == 2);
            } catch (Throwable t) {
                Log.w("XPlayVod", "refreshFavoritesIfVisible", t);
            }
        }
    }

    private static String normCatId(String id) {
        if (id == null) {
            return "";
        }
        id = id.trim();
        if (id.isEmpty() || "null".equalsIgnoreCase(id)) {
            return "";
        }
        // Numeric ids are normalised, e.g. "007" -> "7"
        try {
            // Values that overflow int, such as "99999999999", fail to parse and are kept as the
            // trimmed string.
            return String.valueOf(Integer.parseInt(id));
        } catch (Throwable ignored) {
            return id;
        }
    }

    /**
     * Fill the category column and show the Todos posters once the rows are bound.
     */
    @SuppressWarnings("unchecked")
    private static void bindCategories(final Activity activity, List categories, final boolean movies) {
        // Bail out if the column is gone, or if the mode changed since these categories were
        // requested.
        if (catColumn == null) return;
        if (movies && mode != 1) return;
        if (!movies && mode != 2) return;
        final float density = activity.getResources().getDisplayMetrics().density;
        selectedCatId = "";

        // Special rows always present: Pesquisar, Favoritos, Todos
        ArrayList catItems = new ArrayList();
        catItems.add(new VodCategoryRecycler.Item("__pesquisar__", "Pesquisar"));
        catItems.add(new VodCategoryRecycler.Item("__favoritos__", "Favoritos"));
        catItems.add(new VodCategoryRecycler.Item("__todos__", "Todos"));
        for (int i = 0; i < categories.size(); i++) {
            Object cat = categories.get(i);
            try {
                String id = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                String name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                catItems.add(new VodCategoryRecycler.Item(id, name));
            } catch (Throwable ignored) {
            }
        }
        // Kids profile gets its own column layout.
        if (movies && kidsActive()) {
            bindKidsCategoryRows(activity, categories, density);
            return;
        }

        // Rows beyond the cap are appended later.
        final int gen = ++catBindGen;
        catColumn.removeAllViews();
        addCategoryRow(activity, density, "__pesquisar__", "Pesquisar", movies);
        addCategoryRow(activity, density, "__favoritos__", "Favoritos", movies);
        addCategoryRow(activity, density, "__todos__", "Todos", movies);
        // The cap counts only rows that bound. A category whose getters throw is skipped and does
        // not use up a slot.
        final int cap = perfConstrained() ? 36 : 80;
        int added = 0;
        int i = 0;
        for (; i < categories.size() && added < cap; i++) {
            Object cat = categories.get(i);
            try {
                String id = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                String name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                addCategoryRow(activity, density, id, name, movies);
                added++;
            } catch (Throwable ignored) {
            }
        }
        // i is the first category not yet processed. The rest are handed to the later append.
        if (i < categories.size()) {
            appendCategoryRowsLater(activity, categories, i, density, movies, gen);
        }
        // This focus chain covers only the rows added so far.
        wireCategoryColumnFocus(activity);
        selectedCatId = "__todos__";
        episodeBrowse = false;
        // This runs on a later pass and re-checks mode, because the user may switch between movies
        // and series before it runs.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (movies && mode != 1) {
                    return;
                }
                if (!movies && mode != 2) {
                    return;
                }
                try {
                    showCategoryPosters(activity, "__todos__", "Todos");
                } catch (Throwable t) {
                    Log.e("XPlayVod", "deferred Todos posters", t);
                }
                if (shouldStayOnHeaderNav()) {
                    return;
                }
                focusVodCategoryRow(findTodosCategoryRow());
            }
        });
        String header = vodHeaderTag();
        View headerUp = activity.getWindow().getDecorView().findViewWithTag(header);
        // The header needs an id before rows can point setNextFocusUpId at it.
        if (headerUp != null && headerUp.getId() == View.NO_ID) {
            headerUp.setId(View.generateViewId());
        }
        wireHeaderFocusChain(activity);
        // Second pass once the rows are laid out: rewire header focus and focus Todos.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (movies && mode != 1) {
                    return;
                }
                if (!movies && mode != 2) {
                    return;
                }
                wireHeaderFocusChain(activity);
                if (shouldStayOnHeaderNav()) {
                    return;
                }
                if (VodCategoryRecycler.isActive()) {
                    VodCategoryRecycler.focusTodos();
                } else {
                    focusVodCategoryRow(findTodosCategoryRow());
                }
            }
        });
    }

    /**
     * Kids profile category column: Pesquisar, Favoritos, then the given categories (no
     * "Todos"); the first category is opened.
     */
    @SuppressWarnings("unchecked")
    private static void bindKidsCategoryRows(final Activity activity, List categories, final float density) {
        // Bumping catBindGen also drops any pending appends from an earlier normal bind.
        catBindGen++;
        catColumn.removeAllViews();
        addCategoryRow(activity, density, "__pesquisar__", "Pesquisar", true);
        addCategoryRow(activity, density, "__favoritos__", "Favoritos", true);
        String firstRealId = null;
        String firstRealName = null;
        for (int i = 0; i < categories.size(); i++) {
            Object cat = categories.get(i);
            try {
                String id = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                String name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                addCategoryRow(activity, density, id, name, true);
                if (firstRealId == null) {
                    firstRealId = id;
                    firstRealName = name;
                }
            } catch (Throwable ignored) {
            }
        }
        wireCategoryColumnFocus(activity);
        // With no usable category, the message is shown and selectedCatId is left as it was.
        if (firstRealId == null) {
            showKidsMessage(activity, "Nenhuma categoria infantil encontrada neste servidor.");
            return;
        }
        selectedCatId = firstRealId;
        episodeBrowse = false;
        wireHeaderFocusChain(activity);
        final String fid = firstRealId;
        final String fname = firstRealName;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Skip if the kids profile was turned off, or another category was picked before
                // this ran.
                if (!kidsActive() || !fid.equals(selectedCatId)) {
                    return;
                }
                try {
                    showCategoryPosters(activity, fid, fname);
                } catch (Throwable t) {
                    Log.e("XPlayVod", "kids first category", t);
                }
                View row = findCategoryRowByTag(fid);
                if (row instanceof TextView) {
                    // The first category is opened without a click, so its row is given the
                    // selected style here.
                    styleCatRow((TextView) row, density, true);
                }
                wireHeaderFocusChain(activity);
                if (!shouldStayOnHeaderNav()) {
                    focusVodCategoryRow(row);
                }
            }
        });
    }

    private static View findCategoryRowByTag(String id) {
        if (catColumn == null || id == null) {
            return null;
        }
        for (int i = 0; i < catColumn.getChildCount(); i++) {
            View ch = catColumn.getChildAt(i);
            if (ch != null && id.equals(String.valueOf(ch.getTag()))) {
                return ch;
            }
        }
        return null;
    }

    /** Row tagged Todos in the category column, else the first row. */
    private static View findTodosCategoryRow() {
        if (catColumn == null) {
            return null;
        }
        for (int i = 0; i < catColumn.getChildCount(); i++) {
            View child = catColumn.getChildAt(i);
            if (child != null && "__todos__".equals(String.valueOf(child.getTag()))) {
                return child;
            }
        }
        return catColumn.getChildCount() > 0 ? catColumn.getChildAt(0) : null;
    }

    private static void focusVodCategoryRow(View row) {
        // Header navigation is checked again at focus time, since it may have changed after the
        // call was queued.
        if (row == null || shouldStayOnHeaderNav()) {
            return;
        }
        try {
            // The row is made focusable first, so requestFocus cannot be refused for that reason.
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.requestFocus();
        } catch (Throwable ignored) {
        }
    }

    /** Shared category row visual + open-category. */
    private static void addCategoryRow(final Activity activity,
                                       final float density,
                                       final String catId,
                                       final String catName,
                                       final boolean movies) {
        final TextView tv = new TextView(activity);
        tv.setText(catName);
        tv.setTextColor(0xFFD5DBE8);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
        tv.setClickable(true);
        // Sizes are in dp. For example, at density 2.0 this is 28 px horizontal and 22 px vertical
        // padding.
        tv.setPadding(Math.round(14f * density), Math.round(11f * density), Math.round(14f * density), Math.round(11f * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(20f * density);
        bg.setColor(0x00000000);
        tv.setBackground(bg);
        tv.setTag(catId);
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A row stays highlighted while it is the selected category, even after focus
                // leaves it.
                styleCatRow((TextView) v, density, catId.equals(selectedCatId) || hasFocus);
            }
        });
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                try {
                    clicked.requestFocus();
                } catch (Throwable ignored) {
                }
                long now = SystemClock.uptimeMillis();
                // Debounce repeated picks only once the grid already shows content.
                boolean largeCat = gridSourceItems != null && gridSourceItems.size() >= 8;
                // The same real category picked again within 1600 ms is ignored. For example, a
                // second pick of one id 1200 ms later, with 20 items in the grid, is dropped.
                // Pesquisar and Favoritos always go through.
                if (catId != null && catId.equals(lastCategoryPickId)
                        && !"__pesquisar__".equals(catId) && !"__favoritos__".equals(catId)
                        && now - lastCategoryPickAtMs < 1600L
                        && largeCat) {
                    return;
                }
                // Any real category picked within 450 ms of the previous pick is ignored,
                // whichever row it is, as long as the grid holds at least 8 items.
                if (!"__pesquisar__".equals(catId) && !"__favoritos__".equals(catId)
                        && now - lastCategoryPickAtMs < 450L
                        && largeCat) {
                    return;
                }
                // The time and id are recorded before the parental gate runs, so a pick the gate
                // refuses still starts a new debounce window.
                lastCategoryPickAtMs = now;
                lastCategoryPickId = catId != null ? catId : "";
                // Parental gate applies to real categories only.
                if (!"__pesquisar__".equals(catId) && !"__favoritos__".equals(catId)) {
                    try {
                        if (!VodParentalGate.onCategoryClick(activity, catId, catName, density)) {
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                selectedCatId = catId;
                episodeBrowse = false;
                try {
                    for (int i = 0; i < catColumn.getChildCount(); i++) {
                        View ci = catColumn.getChildAt(i);
                        if (ci instanceof TextView) {
                            // The selected row and the row that currently has focus both keep the
                            // strong style.
                            boolean sel = catId.equals(String.valueOf(ci.getTag()))
                                    || ci.isFocused();
                            styleCatRow((TextView) ci, density, sel);
                        }
                    }
                } catch (Throwable ignored) {
                }
                try {
                    showCategoryPosters(activity, catId, catName);
                } catch (Throwable t) {
                    Log.e("XPlayVod", "category click posters", t);
                }
            }
        });
        tv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent ev) {
                // Only press and release are handled. Every other action is left to the default
                // key handling.
                if (ev.getAction() != KeyEvent.ACTION_DOWN
                        && ev.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    View prev = previousFocusableCategory(v);
                    if (prev != null) {
                        prev.requestFocus();
                        return true;
                    }
                    // top of column → header
                    return focusHeaderFromContent(activity);
                }
                if (ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View next = nextFocusableCategory(v);
                    if (next != null) {
                        next.requestFocus();
                        return true;
                    }
                    // On the last row, Down is not consumed, so the default focus search decides.
                    return false;
                }
                if (ev.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right on Pesquisar opens search instead of moving into the poster grid.
                    if ("__pesquisar__".equals(catId)) {
                        v.performClick();
                        return true;
                    }
                    View poster = firstPosterInGrid();
                    if (poster != null) {
                        focusPoster(poster);
                        return true;
                    }
                    return false;
                }
                // Click fires on release only. Consuming the release keeps the view's own key-up
                // handling from clicking a second time.
                if (ev.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    v.performClick();
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Math.round(4f * density);
        catColumn.addView(tv, lp);
    }

    private static void styleCatRow(TextView tv, float density, boolean strong) {
        if (strong) {
            // A strong row gets the neon background and white text. Otherwise it goes back to the
            // look set in addCategoryRow.
            tv.setBackground(FocusTheme.neonRounded(density, 20f * density));
            tv.setTextColor(0xFFFFFFFF);
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(20f * density);
            bg.setColor(0x00000000);
            tv.setBackground(bg);
            tv.setTextColor(0xFFD5DBE8);
        }
    }

    /**
     * Chains the visible category rows up/down and points the first one up at the header tab.
     */
    private static void wireCategoryColumnFocus(Activity activity) {
        if (catColumn == null) {
            return;
        }
        try {
            // The container is made non-focusable and its rows take focus first, so D-pad moves
            // land on a row, not the column.
            if (catColumn.getParent() instanceof View) {
                View col = (View) catColumn.getParent();
                col.setFocusable(false);
                col.setFocusableInTouchMode(false);
                if (col instanceof ViewGroup) {
                    ((ViewGroup) col).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
            String header = vodHeaderTag();
            View headerUp = activity != null
                    ? activity.getWindow().getDecorView().findViewWithTag(header)
                    : null;
            if (headerUp != null && headerUp.getId() == View.NO_ID) {
                headerUp.setId(View.generateViewId());
            }
            View firstVisible = null;
            for (int i = 0; i < catColumn.getChildCount(); i++) {
                View ci = catColumn.getChildAt(i);
                // Hidden rows are skipped, so the chain links visible neighbours only.
                if (ci == null || ci.getVisibility() != View.VISIBLE) {
                    continue;
                }
                // Rows need ids before they can be used as nextFocus targets.
                if (ci.getId() == View.NO_ID) {
                    ci.setId(View.generateViewId());
                }
                if (firstVisible != null) {
                    firstVisible.setNextFocusDownId(ci.getId());
                    ci.setNextFocusUpId(firstVisible.getId());
                } else if (headerUp != null) {
                    ci.setNextFocusUpId(headerUp.getId());
                }
                firstVisible = ci;
            }
        } catch (Throwable ignored) {
        }
    }

    private static View previousFocusableCategory(View current) {
        // Returns null at the top of the column. The key handler then moves focus to the header.
        if (current == null || !(current.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) current.getParent();
        int index = parent.indexOfChild(current);
        for (int i = index - 1; i >= 0; i--) {
            View candidate = parent.getChildAt(i);
            // Siblings that are not focusable or not visible are stepped over.
            if (candidate != null && candidate.isFocusable() && candidate.getVisibility() == View.VISIBLE) {
                return candidate;
            }
        }
        return null;
    }

    private static View nextFocusableCategory(View current) {
        if (current == null || !(current.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) current.getParent();
        int index = parent.indexOfChild(current);
        for (int i = index + 1; i < parent.getChildCount(); i++) {
            View candidate = parent.getChildAt(i);
            if (candidate != null && candidate.isFocusable() && candidate.getVisibility() == View.VISIBLE) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Each guard below sits in its own try. A check that throws is swallowed and counts as "not
     * blocking", so the load carries on rather than aborting.
     */
    private static void showCategoryPosters(Activity activity, String catId, String catName) {
        if (activity == null) {
            return;
        }
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (mode == 3 || HomeController.isVisible() || VodHubController.isShowing()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (VodDetailController.isVisible()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        boolean series = mode == 2;
        // Opening search is ignored while playback is active.
        if ("__pesquisar__".equals(catId)) {
            if (playbackActive) {
                return;
            }
            showCatalogSearch(activity);
            return;
        }
        if ("__favoritos__".equals(catId)) {
            showFavoritePosters(activity, series);
            return;
        }
        try {
            // The gate may refuse the listing. If the gate itself throws, the listing proceeds.
            if (!VodParentalGate.allowVodList(activity, catId, catName)) {
                return;
            }
        } catch (Throwable ignored) {
        }
        // Any search keyboard is closed before a normal category is shown. Search and favorites
        // return earlier and leave it in place.
        hideCatalogKeyboardOverlay(activity);
        boolean kidsMode = !series && kidsActive();
        if (titleView != null) {
            titleView.setText(series ? "Séries" : (kidsMode ? "Kids" : "Filmes"));
        }
        // The title still switches to "Kids", but a non-kids category id loads nothing while kids
        // mode is on.
        if (kidsMode && !isKidsCatId(catId)) {
            return;
        }
        if ("__todos__".equals(catId)) {
            openTodosSafely(activity, catName, series);
            return;
        }
        if ("__lancamentos__".equals(catId) || "__em_alta__".equals(catId)) {
            openCuratedBrowse(activity, catId, catName, series);
            return;
        }
        // Bumped once per category load that reaches the cache or network path. Search, favorites,
        // "__todos__" and curated entries return before this and leave it unchanged.
        posterLoadGen++;

        List mapItems = peekCategoryMapBucket(catId, series);
        if (mapItems != null && !mapItems.isEmpty()) {
            displayCategoryItems(activity, catId, catName, mapItems, series);
            // The cached bucket is drawn at once. With fewer than 8 items the server is asked as
            // well, and this category's "s:"/"v:" key in catServerOk is dropped first, e.g. series
            // id 12 clears "s:" + normCatId("12").
            boolean tooFew = mapItems.size() < 8;
            if (tooFew) {
                if (isCatServerOk(series, catId)) {
                    try {
                        catServerOk.remove((series ? "s:" : "v:") + normCatId(catId));
                    } catch (Throwable ignored) {}
                }
                requestCategoryItems(activity, catId, catName, series);
            }
            return;
        }

        // No cached items: show the loading text and hide the poster scroll until
        // requestCategoryItems fills it.
        if (emptyView != null) {
            emptyView.setText("Carregando…");
            emptyView.setVisibility(View.VISIBLE);
        }
        if (posterScroll != null) {
            posterScroll.setVisibility(View.GONE);
        }
        seriesListReady = true;
        requestCategoryItems(activity, catId, catName, series);
    }

    /**
     * A live search takes priority over mode; otherwise mode 2 reads the series query and every
     * other mode reads the VOD query. Null is returned as "".
     */
    private static String catalogSearchQuery() {
        if (liveSearchActive) {
            return liveSearchQuery != null ? liveSearchQuery : "";
        }
        return mode == 2
                ? (seriesSearchQuery != null ? seriesSearchQuery : "")
                : (vodSearchQuery != null ? vodSearchQuery : "");
    }

    /**
     * Routes the same way as catalogSearchQuery so the getter reads back what was stored; null is
     * stored as "".
     */
    private static void setCatalogSearchQuery(String query) {
        String value = query != null ? query : "";
        if (liveSearchActive) {
            liveSearchQuery = value;
            return;
        }
        if (mode == 2) {
            seriesSearchQuery = value;
        } else {
            vodSearchQuery = value;
        }
    }

    private static void hideCatalogSearchChrome() {
        hideCatalogKeyboardOverlay(null);
    }

    private static void showCatalogSearch(Activity activity) {
        if (activity == null || posterGrid == null) return;
        try {
            VodPosterRecycler.hide();
        } catch (Throwable ignored) {
        }
        if (titleView != null) {
            titleView.setText(mode == 2 ? "Pesquisar séries" : "Pesquisar filmes");
        }
        clearPosterGridBitmaps();
        posterGrid.removeAllViews();
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        if (posterScroll != null) {
            posterScroll.setVisibility(View.VISIBLE);
            posterScroll.scrollTo(0, 0);
        }
        LinearLayout results = new LinearLayout(activity);
        results.setTag("xplay_vod_search_results");
        results.setOrientation(LinearLayout.VERTICAL);
        posterGrid.addView(results, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshCatalogSearchResults(activity);
        showCatalogKeyboardOverlay(activity);
    }

    private static boolean isCatalogKeyboardVisible(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            return overlay != null && overlay.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Live search, mode 0 or a hidden vodRoot host the keyboard in the content view, else the
     * decor. Otherwise a visible vodRoot is used. Returns null if anything throws.
     */
    private static ViewGroup resolveKeyboardHost(Activity activity) {
        if (activity == null) return null;
        try {
            if (liveSearchActive || (mode == 0 || vodRoot == null || vodRoot.getVisibility() != View.VISIBLE)) {
                View content = activity.findViewById(android.R.id.content);
                if (content instanceof ViewGroup) return (ViewGroup) content;
                View decor = activity.getWindow().getDecorView();
                if (decor instanceof ViewGroup) return (ViewGroup) decor;
            }
            if (vodRoot != null && vodRoot.getVisibility() == View.VISIBLE) return vodRoot;
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) return (ViewGroup) content;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The whole decor is searched first, so an overlay hosted in either the live category panel or
     * the VOD left column is found. With a null activity, as from hideCatalogSearchChrome, only
     * vodRoot is searched.
     */
    private static View findKeyboardOverlay(Activity activity) {
        try {
            if (activity != null) {
                View decor = activity.getWindow().getDecorView();
                View found = decor.findViewWithTag("xplay_vod_kb_overlay");
                if (found != null) return found;
            }
            if (vodRoot != null) {
                View found = vodRoot.findViewWithTag("xplay_vod_kb_overlay");
                if (found != null) return found;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Both layout flags are read before removeView, because they inspect the overlay's parent,
     * which is gone once it is removed. Returns true only when an overlay was found and the whole
     * teardown ran without throwing.
     */
    private static boolean hideCatalogKeyboardOverlay(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            if (overlay == null) return false;
            // The VOD and live checks look at different parent tags, so at most one branch
            // normally restores its column.
            boolean compact = isLeftDockedKeyboard(overlay);
            boolean liveCompact = isLiveLeftKeyboard(overlay);
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            if (compact) {
                restoreVodCategoryColumn(activity);
            }
            if (liveCompact) {
                restoreLiveCategoryPanel(activity);
                try {
                    if (LiveQuickGrid.isActive()) LiveQuickGrid.applyBrowseLayout(activity);
                } catch (Throwable ignored) {
                }
            }
            try {
                // Re-enables the channel list in case the live keyboard blocked it while there
                // were no results.
                blockChannelListFocus(findByName(activity, "channelList"), false);
            } catch (Throwable ignored) {
            }
            if (liveSearchActive) {
                View liveCats = findByName(activity, "categoryList");
                if (liveCats != null) liveCats.requestFocus();
            } else if (catColumn != null) {
                try {
                    // Focus goes back to the "__pesquisar__" entry if present, else the first
                    // category. On any failure it falls back to the first child.
                    if (!VodCategoryRecycler.isActive()) {
                        View focusTarget = null;
                        for (int i = 0; i < catColumn.getChildCount(); i++) {
                            View child = catColumn.getChildAt(i);
                            if ("__pesquisar__".equals(String.valueOf(child.getTag()))) {
                                focusTarget = child;
                                break;
                            }
                        }
                        if (focusTarget != null) {
                            focusTarget.requestFocus();
                        } else if (catColumn.getChildCount() > 0) {
                            catColumn.getChildAt(0).requestFocus();
                        }
                    } else {
                        VodCategoryRecycler.focusSearch();
                    }
                } catch (Throwable e) {
                    if (catColumn.getChildCount() > 0) catColumn.getChildAt(0).requestFocus();
                }
            }
            // Called on every successful close, whichever host the overlay was in.
            SearchKeyboardFocusHelper.onSearchClosed(activity);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isLeftDockedKeyboard(View overlay) {
        if (overlay == null) return false;
        ViewParent parent = overlay.getParent();
        return parent instanceof View && "xplay_vod_cat_left".equals(((View) parent).getTag());
    }

    /**
     * Accepts either the tag set when the keyboard was shown or a parent whose resource entry name
     * is "categoriesPanel". getResourceEntryName throws for ids that have no resource name, such
     * as generated ones; that is caught and yields false.
     */
    private static boolean isLiveLeftKeyboard(View overlay) {
        if (overlay == null || !(overlay.getParent() instanceof View)) return false;
        View parent = (View) overlay.getParent();
        if ("xplay_live_cat_left".equals(parent.getTag())) return true;
        try {
            if (parent.getId() != View.NO_ID) {
                return "categoriesPanel".equals(parent.getResources().getResourceEntryName(parent.getId()));
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static ViewGroup resolveLiveCategoryPanel(Activity activity) {
        View panel = findByName(activity, "categoriesPanel");
        return panel instanceof ViewGroup ? (ViewGroup) panel : null;
    }

    private static void restoreLiveCategoryPanel(Activity activity) {
        ViewGroup panel = resolveLiveCategoryPanel(activity);
        if (panel == null) return;
        try {
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            // Only restored once a positive original width was captured by
            // showLiveLeftSearchKeyboard.
            if (lp != null && liveCatsOrigWidth > 0) {
                lp.width = liveCatsOrigWidth;
                panel.setLayoutParams(lp);
            }
            // Unhides everything the keyboard hid, but skips any leftover overlay child.
            for (int i = 0; i < panel.getChildCount(); i++) {
                View child = panel.getChildAt(i);
                if (child != null && !"xplay_vod_kb_overlay".equals(child.getTag())) {
                    child.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds ConstraintLayout params by reflection: 0 as a constraint target is the parent, and 0
     * width/height is match-constraint, so the overlay fills the panel. If the class or fields are
     * unavailable, plain MATCH_PARENT params are used instead.
     */
    private static void applyMatchParentConstraints(View overlay) {
        try {
            ViewGroup.LayoutParams lp = overlay.getLayoutParams();
            // addView already assigns default params, so this branch runs only when the overlay
            // has none.
            if (lp == null) {
                Class<?> clp = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
                Object params = clp.getConstructor(int.class, int.class)
                        .newInstance(0, 0);
                overlay.setLayoutParams((ViewGroup.LayoutParams) params);
                lp = (ViewGroup.LayoutParams) params;
            }
            setIntField(lp, "startToStart", 0);
            setIntField(lp, "endToEnd", 0);
            setIntField(lp, "topToTop", 0);
            setIntField(lp, "bottomToBottom", 0);
            lp.width = 0;
            lp.height = 0;
            overlay.setLayoutParams(lp);
        } catch (Throwable ignored) {
            overlay.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Expects catColumn inside a scroll view inside a LinearLayout. That panel is tagged so the
     * tag lookup still finds it later when this chain no longer matches.
     */
    private static LinearLayout resolveVodLeftPanel() {
        try {
            if (catColumn != null && catColumn.getParent() instanceof View) {
                View scroll = (View) catColumn.getParent();
                if (scroll.getParent() instanceof LinearLayout) {
                    LinearLayout left = (LinearLayout) scroll.getParent();
                    left.setTag("xplay_vod_cat_left");
                    return left;
                }
            }
            if (vodRoot != null) {
                View left = vodRoot.findViewWithTag("xplay_vod_cat_left");
                if (left instanceof LinearLayout) return (LinearLayout) left;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void restoreVodCategoryColumn(Activity activity) {
        LinearLayout left = resolveVodLeftPanel();
        if (left == null) return;
        try {
            float density = left.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams lp = left.getLayoutParams();
            if (lp != null) {
                // Restores a fixed 200dp rather than a remembered width, e.g. 400px at density
                // 2.0.
                lp.width = Math.round(200 * density);
                left.setLayoutParams(lp);
            }
            for (int i = 0; i < left.getChildCount(); i++) {
                View child = left.getChildAt(i);
                if (child != null && !"xplay_vod_kb_overlay".equals(child.getTag())) {
                    child.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void showCatalogKeyboardOverlay(Activity activity) {
        if (activity == null) return;
        // The VOD and series modes clear liveSearchActive first, so query routing and focus wiring
        // follow the catalog, not the live list.
        if (mode == 1 || mode == 2) {
            liveSearchActive = false;
            showVodLeftSearchKeyboard(activity);
        } else if (liveSearchActive || mode == 0) {
            showLiveLeftSearchKeyboard(activity);
        } else {
            showCenteredSearchKeyboard(activity);
        }
    }

    private static void showLiveLeftSearchKeyboard(final Activity activity) {
        try {
            View old = findKeyboardOverlay(activity);
            if (old != null && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        } catch (Throwable ignored) {
        }

        ViewGroup catsPanel = resolveLiveCategoryPanel(activity);
        if (catsPanel == null) {
            showCenteredSearchKeyboard(activity);
            return;
        }
        catsPanel.setTag("xplay_live_cat_left");

        float density = activity.getResources().getDisplayMetrics().density;
        boolean quickGridActive = false;
        try {
            quickGridActive = LiveQuickGrid.isActive();
        } catch (Throwable ignored) {
        }
        if (quickGridActive) {
            try {
                LiveQuickGrid.applySearchLayout(activity);
            } catch (Throwable ignored) {
            }
        } else {
            ViewGroup.LayoutParams lp = catsPanel.getLayoutParams();
            if (lp != null) {
                // Captured only the first time. A non-positive lp.width such as MATCH_PARENT falls
                // back to the measured width, which is 0 before layout; it then stays unset and is
                // retried on the next open.
                if (liveCatsOrigWidth <= 0) {
                    liveCatsOrigWidth = lp.width > 0 ? lp.width : catsPanel.getWidth();
                }
                // 280dp, e.g. 420px at density 1.5.
                int leftColumnWidth = Math.round(280 * density);
                lp.width = leftColumnWidth;
                catsPanel.setLayoutParams(lp);
            }
        }

        // Hides the panel's existing children; the overlay is added afterwards, so it stays
        // visible.
        for (int i = 0; i < catsPanel.getChildCount(); i++) {
            View child = catsPanel.getChildAt(i);
            if (child != null) child.setVisibility(View.GONE);
        }

        final LinearLayout card = buildSearchKeyboardCard(activity, density, true);
        ScrollView overlay = new ScrollView(activity);
        final ScrollView overlayRef = overlay;
        overlay.setTag("xplay_vod_kb_overlay");
        overlay.setFillViewport(true);
        overlay.setClickable(true);
        overlay.setFocusable(false);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setBackgroundColor(0xFF12151C);
        // setElevation takes pixels, so this is 20px, not 20dp.
        overlay.setElevation(20);
        overlay.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        catsPanel.addView(overlay);
        applyMatchParentConstraints(overlay);
        try {
            if (catsPanel instanceof ViewGroup) {
                catsPanel.setClipChildren(false);
                catsPanel.setClipToPadding(false);
            }
        } catch (Throwable ignored) {
        }

        syncLiveQueryOnOverlay(activity);
        // Posted so focus and wiring run after the new overlay is laid out. The 200ms pass rewires
        // again once the channel list may have filled, but only while live search is still active.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                SearchKeyboardFocusHelper.prepareAndFocus(activity, overlayRef);
                wireLiveKeyboardToChannels(activity);
            }
        });
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!liveSearchActive) return;
                wireLiveKeyboardToChannels(activity);
            }
        }, 200);
    }

    /**
     * Focus links need view ids, so missing ones are generated. Without results the list is
     * blocked and the last keys trap Right. With results, Right leaves for the first result and
     * Left from the rows returns to the search key.
     */
    private static void wireLiveKeyboardToChannels(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            View channelList = findByName(activity, "channelList");
            if (!(overlay instanceof ViewGroup) || channelList == null) return;

            View searchKey = findTaggedDeep((ViewGroup) overlay, "xplay_vod_search_key");
            if (searchKey != null) {
                if (searchKey.getId() == View.NO_ID) {
                    searchKey.setId(View.generateViewId());
                }
                View tabCanais = findByName(activity, "btnCanais");
                if (tabCanais != null) {
                    if (tabCanais.getId() == View.NO_ID) {
                        tabCanais.setId(View.generateViewId());
                    }
                    // Up from the search key goes to the channels tab.
                    searchKey.setNextFocusUpId(tabCanais.getId());
                }
            }

            View target = null;
            boolean hasResults = liveSearchListHasItems(channelList);
            if (hasResults) {
                ViewGroup listGroup = channelList instanceof ViewGroup ? (ViewGroup) channelList : null;
                target = findFirstFocusable(listGroup);
                if (target == null && channelList.isFocusable()) {
                    target = channelList;
                }
            }

            if (target == null) {
                blockChannelListFocus(channelList, true);
                markRowLastKeysTrapRight((ViewGroup) overlay);
                return;
            }

            blockChannelListFocus(channelList, false);
            SearchKeyboardFocusHelper.ensureResultsAcceptFocus(activity);

            if (target.getId() == View.NO_ID) {
                target.setId(View.generateViewId());
            }
            markRowLastKeysExitRight((ViewGroup) overlay, target.getId());

            if (searchKey != null) {
                int searchKeyId = searchKey.getId();
                target.setNextFocusLeftId(searchKeyId);
                channelList.setNextFocusLeftId(searchKeyId);
                if (channelList instanceof ViewGroup) {
                    wireChannelRowsLeftToKeyboard((ViewGroup) channelList, searchKeyId);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only rows that exist and are visible now get the Left link.
     */
    private static void wireChannelRowsLeftToKeyboard(ViewGroup root, int searchKeyId) {
        if (root == null || searchKeyId == View.NO_ID) return;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            try {
                if (child.getId() == View.NO_ID) {
                    child.setId(View.generateViewId());
                }
                child.setNextFocusLeftId(searchKeyId);
            } catch (Throwable ignored) {
            }
        }
    }

    // Asks the list's adapter for its item count by reflection; falls back to looking for a focusable child.
    private static boolean liveSearchListHasItems(View channelList) {
        // Works for any list exposing getAdapter() and getItemCount(). If either is missing or the
        // count is not an Integer, it falls back to checking for a focusable child.
        if (channelList == null) return false;
        try {
            Object adapter = channelList.getClass().getMethod("getAdapter").invoke(channelList);
            if (adapter != null) {
                Object count = adapter.getClass().getMethod("getItemCount").invoke(adapter);
                if (count instanceof Integer) return (Integer) count > 0;
            }
        } catch (Throwable ignored) {
        }
        if (channelList instanceof ViewGroup) {
            return findFirstFocusable((ViewGroup) channelList) != null;
        }
        return false;
    }

    private static void blockChannelListFocus(View channelList, boolean block) {
        if (channelList == null) return;
        try {
            if (block) {
                channelList.setFocusable(false);
                channelList.setFocusableInTouchMode(false);
                if (channelList instanceof ViewGroup) {
                    ((ViewGroup) channelList).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
            } else {
                channelList.setFocusable(true);
                channelList.setFocusableInTouchMode(true);
                if (channelList instanceof ViewGroup) {
                    ((ViewGroup) channelList).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void showVodLeftSearchKeyboard(final Activity activity) {
        try {
            View old = findKeyboardOverlay(activity);
            if (old != null && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        } catch (Throwable ignored) {
        }

        LinearLayout left = resolveVodLeftPanel();
        if (left == null) {
            showCenteredSearchKeyboard(activity);
            return;
        }

        float density = activity.getResources().getDisplayMetrics().density;
        // 300dp, e.g. 600px at density 2.0.
        int leftPanelWidth = Math.round(300 * density);
        ViewGroup.LayoutParams lp = left.getLayoutParams();
        if (lp != null) {
            lp.width = leftPanelWidth;
            left.setLayoutParams(lp);
        }

        for (int i = 0; i < left.getChildCount(); i++) {
            View child = left.getChildAt(i);
            if (child != null) child.setVisibility(View.GONE);
        }

        final LinearLayout card = buildSearchKeyboardCard(activity, density, true);
        ScrollView overlay = new ScrollView(activity);
        final ScrollView overlayRef = overlay;
        overlay.setTag("xplay_vod_kb_overlay");
        overlay.setFillViewport(true);
        overlay.setClickable(true);
        overlay.setFocusable(false);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setBackgroundColor(0xFF12151C);
        overlay.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the overlay take the column's remaining height.
        left.addView(overlay, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        syncLiveQueryOnOverlay(activity);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the grid is re-laid out and the results refreshed after the column
                // width change.
                if (posterGrid != null) posterGrid.requestLayout();
                refreshCatalogSearchResults(activity);
                SearchKeyboardFocusHelper.prepareAndFocus(activity, overlayRef);
                wireSearchKeyboardToResults(activity);
            }
        });
        // The second pass runs only if the screen is still in mode 1 or 2.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mode != 1 && mode != 2) return;
                wireSearchKeyboardToResults(activity);
            }
        }, 200);
    }

    private static void showCenteredSearchKeyboard(final Activity activity) {
        // Runs before the new overlay is attached, so it acts only on an overlay left from an
        // earlier call.
        hideCatalogKeyboardOverlay(activity);

        final ViewGroup decor = resolveKeyboardHost(activity);
        if (decor == null) {
            Log.w("XPlayVod", "keyboard host null");
            return;
        }
        final float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout overlay = new FrameLayout(activity) {
            @Override
            public View focusSearch(View focused, int direction) {
                View target = FocusFinder.getInstance().findNextFocus(this, focused, direction);
                if (target != null) {
                    return target;
                }
                return focused != null ? focused : this;
            }
        };
        overlay.setTag(TAG_SEARCH_OVERLAY);
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setFocusableInTouchMode(true);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setBackgroundColor(0xCC000000);
        overlay.setElevation(40f);
        // setZ throwing on a platform without it is ignored, leaving the elevation already set.
        try {
            overlay.setZ(40f);
        } catch (Throwable ignored) {}

        LinearLayout card = buildSearchKeyboardCard(activity, density, false);
        // The card is 440 dp wide, for example 880 px at density 2.0, and the overlay centres it.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                Math.round(440f * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 17 is Gravity.CENTER, which is CENTER_HORIZONTAL (1) combined with CENTER_VERTICAL (16).
        cardLp.gravity = 17;
        int margin = Math.round(16f * density);
        cardLp.leftMargin = margin;
        cardLp.rightMargin = margin;
        overlay.addView(card, cardLp);

        // Tapping the dimmed backdrop outside the card closes the keyboard.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideCatalogKeyboardOverlay(activity);
            }
        });
        // This empty listener consumes clicks on the card's padding and gaps. Without it, those
        // taps would reach the overlay's listener and close the keyboard.
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {}
        });

        decor.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // bringToFront reorders the overlay among its siblings, and Z is set again once the
        // overlay is attached.
        overlay.bringToFront();
        try {
            overlay.setZ(40f);
        } catch (Throwable ignored) {}
        // Fills the query display before focus moves to the keyboard.
        syncLiveQueryOnOverlay(activity);
        // Runs after the current main-thread message, so focus is requested once the overlay has
        // been added to the host.
        MAIN.post(new Runnable() {
            @Override public void run() {
                SearchKeyboardFocusHelper.prepareAndFocus(activity, overlay);
                if (liveSearchActive) {
                    wireLiveKeyboardToChannels(activity);
                }
            }
        });
        // Wires the keyboard again after 200 ms. liveSearchActive is read when this runs, so if it
        // is turned off within that window the call is skipped.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!liveSearchActive) {
                    return;
                }
                wireLiveKeyboardToChannels(activity);
            }
        }, 200L);

    }

    /**
     * Builds the title row, the query display, four key rows and an action row. When compact, the
     * card has no background, uses tighter padding, uses taller keys and shows a different title.
     */
    private static LinearLayout buildSearchKeyboardCard(
            final Activity activity, float density, boolean compact) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        if (!compact) {
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(0xFF12151C);
            cardBg.setCornerRadius(12f * density);
            cardBg.setStroke(Math.max(1, Math.round(1f * density)), 0xFF2A3140);
            card.setBackground(cardBg);
        }
        int pad = Math.round((compact ? 8 : 14) * density);
        card.setPadding(pad, Math.round((compact ? 8 : 12) * density),
                pad, Math.round((compact ? 10 : 14) * density));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText(compact ? "PESQUISAR" : "TECLADO");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 13f : 15f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(activity);
        close.setText("FECHAR");
        close.setAllCaps(false);
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        close.setTypeface(Typeface.DEFAULT_BOLD);
        close.setMinWidth(0);
        close.setMinimumWidth(0);
        close.setMinHeight(0);
        close.setMinimumHeight(0);
        close.setPadding(Math.round(10f * density), Math.round(4f * density),
                Math.round(10f * density), Math.round(4f * density));
        close.setBackground(catalogKeySelector(density));
        close.setFocusable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideCatalogKeyboardOverlay(activity);
            }
        });
        header.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(28f * density)));
        card.addView(header);

        TextView queryView = new TextView(activity);
        // syncLiveQueryOnOverlay finds the query display by this tag.
        queryView.setTag("xplay_vod_search_query_live");
        queryView.setTextColor(Color.WHITE);
        queryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 12f : 13f);
        queryView.setTypeface(Typeface.DEFAULT_BOLD);
        queryView.setPadding(Math.round(8f * density), Math.round(8f * density),
                Math.round(8f * density), Math.round(8f * density));
        GradientDrawable qBg = new GradientDrawable();
        qBg.setCornerRadius(6f * density);
        qBg.setColor(0xFF1A1C20);
        queryView.setBackground(qBg);
        LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        qLp.topMargin = Math.round(8f * density);
        qLp.bottomMargin = Math.round(6f * density);
        card.addView(queryView, qLp);

        // The compact card uses taller keys. For example, 30 dp at density 1.5 is 45 px.
        int keyH = Math.round((compact ? 30 : 28) * density);
        // Never less than 2 px. At density 0.75 this gives 2 px; at 3.0 it gives 6 px.
        int keyGap = Math.max(2, Math.round(2f * density));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This single LayoutParams object is shared by all four rows, so a change to it applies to
        // every row.
        rowLp.topMargin = keyGap;
        card.addView(buildCatalogKeyRow(activity, SEARCH_ROW1, keyH, keyGap, density), rowLp);
        card.addView(buildCatalogKeyRow(activity, SEARCH_ROW2, keyH, keyGap, density), rowLp);
        card.addView(buildCatalogKeyRow(activity, SEARCH_ROW3, keyH, keyGap, density), rowLp);
        card.addView(buildCatalogKeyRow(activity, SEARCH_ROW4, keyH, keyGap, density), rowLp);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(catalogActionKey(activity, "ESPAÇO", " ", keyH, density, 1.4f));
        actions.addView(catalogActionKey(activity, "APAGAR", "\b", keyH, density, 1.0f));
        actions.addView(catalogActionKey(activity, "LIMPAR", "\0", keyH, density, 1.0f));
        // The action row is built here rather than by buildCatalogKeyRow, so its focus links are
        // wired separately.
        wireCatalogKeyRowFocus(actions);
        LinearLayout.LayoutParams actLp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        actLp.topMargin = keyGap;
        card.addView(actions, actLp);
        return card;
    }

    /**
     * Links keyboard focus to the results grid and the header.
     */
    private static void wireSearchKeyboardToResults(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            if (!(overlay instanceof ViewGroup)) {
                return;
            }
            ViewGroup overlayRoot = (ViewGroup) overlay;
            // This is the first TAG_BTN in depth-first child order, which is the first key of the
            // first letter row.
            View firstKey = findTaggedDeep(overlayRoot, TAG_BTN);
            View firstResult = posterGrid != null ? findFirstFocusable(posterGrid) : null;
            if (firstKey != null && firstKey.getId() == View.NO_ID) {
                firstKey.setId(View.generateViewId());
            }
            if (firstResult != null && firstResult.getId() == View.NO_ID) {
                firstResult.setId(View.generateViewId());
            }
            // With a first result, the last key of each row exits right into the results and the
            // result returns left to the first key. With no results, right is trapped on each
            // row's last key.
            if (firstResult != null) {
                firstResult.setNextFocusLeftId(firstKey != null ? firstKey.getId() : View.NO_ID);
                markRowLastKeysExitRight(overlayRoot, firstResult.getId());
            } else {
                markRowLastKeysTrapRight(overlayRoot);
            }
            // Only the first key is linked upward to the header. The other keys keep the default
            // focus search.
            String headerTag = vodHeaderTag();
            View header = activity.getWindow().getDecorView().findViewWithTag(headerTag);
            if (header != null && firstKey != null) {
                if (header.getId() == View.NO_ID) {
                    header.setId(View.generateViewId());
                }
                firstKey.setNextFocusUpId(header.getId());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first search for the first visible view that is both focusable and clickable. Children
     * that are not VISIBLE are skipped along with their whole subtree.
     */
    private static View findFirstFocusable(ViewGroup parent) {
        if (parent == null) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c == null || c.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (c.isFocusable() && c.isClickable()) {
                return c;
            }
            if (c instanceof ViewGroup) {
                View nested = findFirstFocusable((ViewGroup) c);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Only horizontal LinearLayouts count as key rows, and recursion stops at a row. The header
     * row has no TAG_BTN children, so its close button is never relinked.
     */
    private static void markRowLastKeysExitRight(ViewGroup parent, int targetId) {
        if (parent == null || targetId == View.NO_ID) {
            return;
        }
        if (parent instanceof LinearLayout
                && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) {
            View lastKey = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View ch = parent.getChildAt(i);
                if (ch != null && TAG_BTN.equals(ch.getTag())) {
                    lastKey = ch;
                }
            }
            if (lastKey != null) {
                lastKey.setNextFocusRightId(targetId);
            }
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View ch = parent.getChildAt(i);
            if (ch instanceof ViewGroup) {
                markRowLastKeysExitRight((ViewGroup) ch, targetId);
            }
        }
    }

    private static void markRowLastKeysTrapRight(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        if (parent instanceof LinearLayout
                && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) {
            View lastKey = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View ch = parent.getChildAt(i);
                if (ch != null && TAG_BTN.equals(ch.getTag())) {
                    lastKey = ch;
                }
            }
            if (lastKey != null) {
                if (lastKey.getId() == View.NO_ID) {
                    lastKey.setId(View.generateViewId());
                }
                // Pointing right focus at the key itself makes D-pad right a no-op when there is
                // no result to move to.
                lastKey.setNextFocusRightId(lastKey.getId());
            }
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View ch = parent.getChildAt(i);
            if (ch instanceof ViewGroup) {
                markRowLastKeysTrapRight((ViewGroup) ch);
            }
        }
    }

    private static void syncLiveQueryOnOverlay(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            if (!(overlay instanceof ViewGroup)) {
                return;
            }
            // If the tagged view is not a TextView, the cast throws and the catch below swallows
            // it.
            TextView tv = (TextView) findTaggedDeep((ViewGroup) overlay, "xplay_vod_search_query_live");
            if (tv == null) {
                return;
            }
            String query = catalogSearchQuery();
            String hint;
            // Live search and mode 0 both use the channel hint, mode 2 uses the series hint, and
            // any other mode uses the movie hint.
            if (liveSearchActive || mode == 0) {
                hint = "Digite o nome do canal…";
            } else if (mode == 2) {
                hint = "Digite o nome da série…";
            } else {
                hint = "Digite o nome do filme…";
            }
            if (query.isEmpty()) {
                tv.setText(hint);
                tv.setTextColor(0xFF9AA0A6);
            } else {
                tv.setText(query);
                tv.setTextColor(Color.WHITE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Looks for the overlay without an activity first, then falls back to headerHost when that
     * finds nothing.
     */
    private static View findCatalogFirstKey() {
        View overlay = findKeyboardOverlay(null);
        if (overlay == null && headerHost != null) {
            overlay = findKeyboardOverlay(headerHost);
        }
        if (overlay instanceof ViewGroup) {
            return findTaggedDeep((ViewGroup) overlay, TAG_BTN);
        }
        return null;
    }

    /**
     * Pre-order depth-first search that returns the first match in child order. The tag must be
     * non-null. A child with no tag never matches.
     */
    private static View findTaggedDeep(ViewGroup parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (tag.equals(c.getTag())) {
                return c;
            }
            if (c instanceof ViewGroup) {
                View found = findTaggedDeep((ViewGroup) c, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static LinearLayout buildCatalogKeyRow(
            Activity activity, String[] letters, int h, int gap, float density) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < letters.length; i++) {
            Button k = catalogLetterKey(activity, letters[i], h, density);
            // Width 0 with weight 1 gives every key an equal share of the row. The gap goes only
            // before keys after the first, so a 10-key row with a 2 px gap loses 18 px to gaps.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, h, 1f);
            if (i > 0) {
                p.leftMargin = gap;
            }
            row.addView(k, p);
        }
        wireCatalogKeyRowFocus(row);
        return row;
    }

    private static Button catalogLetterKey(
            final Activity activity, final String ch, int h, float density) {
        Button b = new Button(activity);
        // Every key needs an id so that nextFocus*Id links can refer to it.
        if (b.getId() == View.NO_ID) {
            b.setId(View.generateViewId());
        }
        b.setTag(TAG_BTN);
        b.setAllCaps(false);
        b.setText(ch);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(17);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setIncludeFontPadding(false);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setBackground(catalogKeySelector(density));
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                appendCatalogSearchChar(activity, ch);
                // Focus is requested again after the refresh, so the pressed key keeps focus while
                // results change.
                v.requestFocus();
            }
        });
        wireSearchKeyOk(b);
        return b;
    }

    private static Button catalogActionKey(
            final Activity activity, String label, final String action, int h, float density, float weight) {
        Button b = new Button(activity);
        if (b.getId() == View.NO_ID) {
            b.setId(View.generateViewId());
        }
        b.setTag(TAG_BTN);
        b.setAllCaps(false);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(17);
        b.setPadding(Math.round(2f * density), 0, Math.round(2f * density), 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setIncludeFontPadding(false);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setBackground(catalogKeySelector(density));
        // The action key carries its own weighted LayoutParams, so addView needs none. ESPAÇO at
        // weight 1.4 is 1.4 times as wide as the other action keys.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, h, weight);
        p.leftMargin = Math.round(2f * density);
        b.setLayoutParams(p);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // "\b" deletes the last character, "\0" clears the query, anything else is typed
                if ("\b".equals(action)) {
                    String cur = catalogSearchQuery();
                    if (cur.length() > 0) {
                        setCatalogSearchQuery(cur.substring(0, cur.length() - 1));
                    }
                } else if ("\0".equals(action)) {
                    setCatalogSearchQuery("");
                } else {
                    appendCatalogSearchChar(activity, action);
                    v.requestFocus();
                    return;
                }
                refreshCatalogSearchQueryLabel(activity);
                syncLiveQueryOnOverlay(activity);
                if (liveSearchActive) {
                    refreshLiveSearchResults(activity);
                } else {
                    refreshCatalogSearchResults(activity);
                }
                v.requestFocus();
            }
        });
        wireSearchKeyOk(b);
        return b;
    }

    private static void wireSearchKeyOk(final View key) {
        if (key == null) {
            return;
        }
        key.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // 160 is KeyEvent.KEYCODE_NUMPAD_ENTER. Only ACTION_DOWN is handled, so each press
                // clicks once.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == 160) {
                    try {
                        v.performClick();
                    } catch (Throwable ignored) {}
                    return true;
                }
                return false;
            }
        });
    }

    private static void wireCatalogKeyRowFocus(ViewGroup row) {
        if (row == null) {
            return;
        }
        int count = row.getChildCount();
        for (int i = 0; i < count; i++) {
            View cur = row.getChildAt(i);
            if (cur == null || !cur.isFocusable()) {
                continue;
            }
            if (cur.getId() == View.NO_ID) {
                cur.setId(View.generateViewId());
            }
            View left = null;
            for (int j = i - 1; j >= 0; j--) {
                View candidate = row.getChildAt(j);
                if (candidate != null && candidate.isFocusable()) {
                    left = candidate;
                    break;
                }
            }
            View right = null;
            for (int j = i + 1; j < count; j++) {
                View candidate = row.getChildAt(j);
                if (candidate != null && candidate.isFocusable()) {
                    right = candidate;
                    break;
                }
            }
            // The first focusable key's left target is itself, so D-pad left stops at the row
            // edge. The last key's right target is left unset so that wireSearchKeyboardToResults
            // can decide it.
            cur.setNextFocusLeftId(left != null ? left.getId() : cur.getId());
            if (right != null) {
                cur.setNextFocusRightId(right.getId());
            }
        }
    }

    private static StateListDrawable catalogKeySelector(float density) {
        return FocusTheme.selector(density, 6f * density, 0xFF2F3136);
    }

    private static void appendCatalogSearchChar(Activity activity, String ch) {
        String q = catalogSearchQuery();
        // The query is capped at 40 characters, spaces included. At the cap the press is ignored
        // and nothing is refreshed.
        if (q.length() >= 40) {
            return;
        }
        setCatalogSearchQuery(q + ch);
        refreshCatalogSearchQueryLabel(activity);
        syncLiveQueryOnOverlay(activity);
        if (liveSearchActive) {
            refreshLiveSearchResults(activity);
        } else {
            refreshCatalogSearchResults(activity);
        }
    }

    private static void refreshCatalogSearchQueryLabel(Activity activity) {
        if (posterGrid == null) {
            return;
        }
        View v = findTaggedDeep(posterGrid, "xplay_vod_search_query");
        if (!(v instanceof TextView) && !(v instanceof Button)) {
            return;
        }
        String q = catalogSearchQuery();
        // Only mode 2 gets the series text; every other mode, including 0, gets the movie text.
        boolean series = mode == 2;
        String label = series ? "Toque para digitar série…" : "Toque para digitar filme…";
        if (!q.isEmpty()) {
            label = q;
        }
        // An empty query shows the hint in the same grey used for the overlay's hint.
        int textColor = q.isEmpty() ? 0xFF9AA0A6 : Color.WHITE;
        if (v instanceof Button) {
            Button btn = (Button) v;
            btn.setText(label);
            btn.setTextColor(textColor);
        } else {
            TextView tv = (TextView) v;
            tv.setText(label);
            tv.setTextColor(textColor);
        }
    }

    // exibe o resultado da pesquisa dentro da área do catálogo.
    private static void refreshCatalogSearchResults(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Only runs while the search pseudo-category "__pesquisar__" is selected.
        if (!"__pesquisar__".equals(selectedCatId)) {
            return;
        }
        final boolean series = mode == 2;
        final boolean kids = !series && kidsActive();
        final List source = series
                ? allSeriesItems
                : (kids ? kidsSearchSource() : allVodItems);
        final String query = catalogSearchQuery().trim().toLowerCase(Locale.ROOT);
        // Results go into the tagged container inside posterGrid. Without that container nothing
        // is rendered.
        View rawCatalogSearchView = posterGrid != null ? findTaggedDeep(posterGrid, "xplay_vod_search_results") : null;
        if (!(rawCatalogSearchView instanceof LinearLayout)) {
            return;
        }
        LinearLayout catalogSearchView = (LinearLayout) rawCatalogSearchView;
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (posterScroll != null) {
            posterScroll.setVisibility(View.VISIBLE);
        }

        // An empty or blank query shows a hint instead of listing every item.
        if (query.isEmpty()) {
            clearPosterBitmapsIn(catalogSearchView);
            catalogSearchView.removeAllViews();
            TextView hint = new TextView(activity);
            hint.setTextColor(0xFF8B93A7);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            hint.setPadding(0, Math.round(8 * activity.getResources().getDisplayMetrics().density), 0, 0);
            hint.setText(series
                    ? "Digite à esquerda para buscar séries"
                    : (kids ? "Digite à esquerda para buscar filmes infantis" : "Digite à esquerda para buscar filmes"));
            catalogSearchView.addView(hint);
            if (titleView != null) {
                titleView.setText(series ? "Pesquisar séries" : "Pesquisar filmes");
            }
            return;
        }

        ArrayList<Object> results = new ArrayList<Object>();
        if (source != null) {
            // The scan stops at 72 matches, in source order. Matching is a case-insensitive
            // substring test using Locale.ROOT on both sides.
            for (int i = 0; i < source.size() && results.size() < 72; i++) {
                Object item = source.get(i);
                String name = catalogItemName(item).toLowerCase(Locale.ROOT);
                if (name.contains(query)) {
                    results.add(item);
                }
            }
        }

        if (results.isEmpty()) {
            clearPosterBitmapsIn(catalogSearchView);
            catalogSearchView.removeAllViews();
            TextView empty = new TextView(activity);
            empty.setTextColor(0xFF8B93A7);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            empty.setText("Nenhum resultado");
            catalogSearchView.addView(empty);
            if (titleView != null) {
                titleView.setText("Nenhum resultado");
            }
            return;
        }

        if (titleView != null) {
            titleView.setText(vodTitle());
        }
        fillPosterContainer(activity, catalogSearchView, results, series);
        // Wired again on the next main-loop pass, after the new cards have been laid out.
        wireSearchKeyboardToResults(activity);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                wireSearchKeyboardToResults(activity);
            }
        });
    }

    /**
     * Names are read through a reflective getName(). Any failure yields "", which never contains a
     * non-empty query.
     */
    private static String catalogItemName(Object item) {
        if (item == null) {
            return "";
        }
        try {
            Object value = item.getClass().getMethod("getName").invoke(item);
            return value != null ? String.valueOf(value) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void fillPosterContainer(Activity activity, LinearLayout container, List items, boolean series) {
        if (container == null) {
            return;
        }
        clearPosterBitmapsIn(container);
        container.removeAllViews();
        if (items == null || items.isEmpty()) {
            return;
        }
        float dens = activity.getResources().getDisplayMetrics().density;
        int[] m = computePosterMetrics(activity, dens);
        int columns = m[0];
        int col = m[1];
        int cardH = m[2];
        int pad = m[3];
        // Cards are capped at 80 (200 when not constrained). Only the first 24 load their image
        // eagerly.
        int max = Math.min(items.size(), perfConstrained() ? 80 : 200);
        LinearLayout row = null;
        for (int i = 0; i < max; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 0, 0, pad);
                container.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            View card = buildPosterCard(activity, items.get(i), col, cardH, dens, series, i < 24);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every card except the last column gets a right margin, so rows stay within the
            // computed width.
            if (i % columns < columns - 1) {
                lp.rightMargin = pad;
            }
            row.addView(card, lp);
        }
        wirePosterScrollLoader();
        if (posterScroll != null) {
            posterScroll.post(new Runnable() {
                @Override
                public void run() {
                    loadVisiblePendingPosters();
                }
            });
        }
    }

    /**
     * Drawables are cleared through the whole subtree before removeAllViews, so removed cards no
     * longer reference their posters.
     */
    private static void clearPosterBitmapsIn(ViewGroup container) {
        if (container == null) {
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageView) {
                try {
                    ((ImageView) child).setImageDrawable(null);
                } catch (Throwable ignored) {
                }
            } else if (child instanceof ViewGroup) {
                clearPosterBitmapsIn((ViewGroup) child);
            }
        }
    }

    private static int[] computePosterMetrics(Activity activity, float dens) {
        int pad = Math.round(10 * dens);
        int gapTotal = pad * 2;
        int chrome = Math.round(28 * dens);
        int viewportW = 0;
        try {
            if (posterScroll != null && posterScroll.getWidth() > chrome) {
                viewportW = posterScroll.getWidth() - chrome;
            }
        } catch (Throwable ignored) {
        }
        // The scroll has no usable width before layout. The fallback is screen width minus 220dp
        // and chrome, but never below 280dp.
        if (viewportW < Math.round(200 * dens)) {
            int dw = activity.getResources().getDisplayMetrics().widthPixels;
            viewportW = Math.max(Math.round(280 * dens), dw - Math.round(220 * dens) - chrome);
        }
        int minCol = Math.round(88 * dens);
        int maxCol = Math.round(118 * dens);
        // Tenta 6 colunas; se o cartão ficar estreito demais, recalcula o
        // número de colunas (entre 4 e 7) e limita a largura ao mínimo/máximo.
        int columns = 6;
        // The width budget is 5 gaps of pad between 6 cards plus gapTotal (two pads) per card. At
        // density 1 with a 1028px scroll, pad=10 and viewportW=1000, so col=(1000-50-120)/6=138,
        // which is capped to maxCol 118.
        int col = (viewportW - pad * 5 - gapTotal * 6) / 6;
        if (col > maxCol) {
            col = maxCol;
        }
        if (col < minCol) {
            // Each column costs minCol+pad+gapTotal, and +pad cancels the missing trailing gap. At
            // density 2 with viewportW=1280, the default col is 156, below minCol 176. Then
            // columns=1300/236=5 and fitCol=(1280-80-200)/5=200, so col=200 and cardH=300.
            columns = Math.max(4, Math.min(7, (viewportW + pad) / (minCol + pad + gapTotal)));
            int fitCol = (viewportW - (columns - 1) * pad - gapTotal * columns) / columns;
            col = fitCol >= minCol ? fitCol : minCol;
            if (col > maxCol) {
                col = maxCol;
            }
        }
        // Card height is always 1.5 times the width (a 2:3 poster).
        return new int[]{columns, col, Math.round(col * 1.5f), pad};
    }

    // Renderiza fileiras horizontais de posters, uma por categoria.
    private static void renderCatalogRows(final Activity activity, final List allItems, final boolean series) {
        if (posterGrid == null) {
            return;
        }
        clearPosterGridBitmaps();
        posterGrid.removeAllViews();

        if (allItems == null || allItems.isEmpty()) {
            emptyView.setText("Nenhum título disponível");
            emptyView.setVisibility(View.VISIBLE);
            posterScroll.setVisibility(View.GONE);
            return;
        }
        if (catsForMode() == null || catsForMode().isEmpty()) {
            emptyView.setText("Nenhum título disponível");
            emptyView.setVisibility(View.VISIBLE);
            posterScroll.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        posterScroll.setVisibility(View.VISIBLE);
        final float dens = activity.getResources().getDisplayMetrics().density;
        posterLoadGen++;

        Runnable buildRows = new Runnable() {
            @Override
            public void run() {
                // Posted runs may fire after the user switches section. Series rows need mode 2
                // and movie rows need mode 1.
                if (series && mode != 2) {
                    return;
                }
                if (!series && mode != 1) {
                    return;
                }
                if (posterGrid == null) {
                    return;
                }
                int[] m = computePosterMetrics(activity, dens);
                int col = m[1];
                int cardH = m[2];
                int pad = m[3];
                clearPosterGridBitmaps();
                posterGrid.removeAllViews();

                List cats = catsForMode();
                if (cats == null || cats.isEmpty()) {
                    return;
                }
                int maxCats = Math.min(perfConstrained() ? 4 : 6, cats.size());
                for (int ci = 0; ci < maxCats; ci++) {
                    Object cat = cats.get(ci);
                    final String cid;
                    final String cname;
                    try {
                        cid = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                        cname = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                    } catch (Throwable ignored) {
                        continue;
                    }
                    ArrayList<Object> itemsInCat = new ArrayList<Object>();
                    int maxPer = perfConstrained() ? 8 : 12;
                    for (int i = 0; i < allItems.size(); i++) {
                        Object item = allItems.get(i);
                        if (itemMatchesCategory(item, cid)) {
                            itemsInCat.add(item);
                        }
                        // The check comes after the add, so each category gets at most maxPer
                        // items and the scan of allItems stops early.
                        if (itemsInCat.size() >= maxPer) {
                            break;
                        }
                    }
                    if (itemsInCat.isEmpty()) {
                        continue;
                    }
                    TextView header = new TextView(activity);
                    // The first two category rows always get fixed headers, whatever the category
                    // name is.
                    String headerName = ci == 0 ? "Lançamentos" : (ci == 1 ? "Mais assistidos" : cname);
                    header.setText(headerName);
                    header.setTextColor(0xFFFFFFFF);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    header.setPadding(Math.round(6 * dens), Math.round(10 * dens), Math.round(6 * dens), Math.round(8 * dens));
                    posterGrid.addView(header);

                    HorizontalScrollView hs = new HorizontalScrollView(activity);
                    hs.setHorizontalScrollBarEnabled(false);
                    hs.setClipToPadding(false);
                    hs.setClipChildren(false);
                    LinearLayout strip = new LinearLayout(activity);
                    strip.setOrientation(LinearLayout.HORIZONTAL);
                    strip.setClipChildren(false);
                    strip.setClipToPadding(false);
                    strip.setPadding(Math.round(4 * dens), 0, Math.round(4 * dens), Math.round(8 * dens));
                    for (int i = 0; i < itemsInCat.size(); i++) {
                        View card = buildPosterCard(activity, itemsInCat.get(i), col, cardH, dens, series, true);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.rightMargin = pad;
                        strip.addView(card, lp);
                    }
                    hs.addView(strip);
                    posterGrid.addView(hs, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Runs only when no category matched any item. It shows the first items of
                // allItems unfiltered, up to 8 or 16.
                if (posterGrid.getChildCount() == 0 && allItems != null && !allItems.isEmpty()) {
                    TextView header = new TextView(activity);
                    header.setText("Séries");
                    header.setTextColor(0xFFFFFFFF);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    header.setPadding(Math.round(6 * dens), Math.round(10 * dens), Math.round(6 * dens), Math.round(8 * dens));
                    posterGrid.addView(header);
                    HorizontalScrollView hs = new HorizontalScrollView(activity);
                    hs.setHorizontalScrollBarEnabled(false);
                    hs.setClipChildren(false);
                    hs.setClipToPadding(false);
                    LinearLayout strip = new LinearLayout(activity);
                    strip.setOrientation(LinearLayout.HORIZONTAL);
                    strip.setClipChildren(false);
                    strip.setClipToPadding(false);
                    int cap = Math.min(allItems.size(), perfConstrained() ? 8 : 16);
                    for (int i = 0; i < cap; i++) {
                        View card = buildPosterCard(activity, allItems.get(i), col, cardH, dens, series, true);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.rightMargin = pad;
                        strip.addView(card, lp);
                    }
                    hs.addView(strip);
                    posterGrid.addView(hs, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        };
        // Builds at once with whatever width is known. If the scroll has not been laid out yet, it
        // builds again after layout so that computePosterMetrics sees the real width; the rebuild
        // clears the first attempt.
        buildRows.run();
        if (posterScroll != null && posterScroll.getWidth() <= 0) {
            posterScroll.post(buildRows);
        }
    }

    // Renderiza a grade de posters (filmes ou séries da categoria). Usa o
    // VodPosterRecycler quando possível; senão monta a grade paginada.
    private static void renderPosterGrid(Activity activity, List gridSourceItems, boolean series) {
        if (posterGrid == null && posterScroll == null) {
            return;
        }
        try {
            if (posterScroll != null) {
                posterScroll.setClipChildren(false);
                posterScroll.setClipToPadding(false);
            }
            if (posterGrid != null) {
                posterGrid.setClipChildren(false);
                posterGrid.setClipToPadding(false);
            }
        } catch (Throwable ignored) {
        }

        // The recycler is skipped on constrained devices and on the Fire Stick family. If show
        // returns false or throws, the paged grid below is built instead.
        boolean useRecycler = !perfConstrained();
        try {
            if (UiPerfMode.isFireStickFamily()) {
                useRecycler = false;
            }
        } catch (Throwable ignored) {
        }
        if (useRecycler) {
            try {
                if (VodPosterRecycler.show(activity, gridSourceItems, series, posterScroll, emptyView)) {
                    // gridRenderedCount equals the full size here, so the paged append and fill
                    // methods see nothing left to add. The generation bump drops any pending page
                    // runnables.
                    VodCatalogController.gridSourceItems = gridSourceItems != null ? gridSourceItems : Collections.emptyList();
                    gridRenderedCount = gridSourceItems != null ? gridSourceItems.size() : 0;
                    gridSeriesMode = series;
                    ++posterLoadGen;
                    return;
                }
            } catch (Throwable e) {
                Log.w("XPlayVod", "VodPosterRecycler fallback", e);
            }
        } else {
            try {
                // The recycler is hidden so it does not stay over the paged grid.
                VodPosterRecycler.hide();
            } catch (Throwable ignored) {
            }
        }

        if (posterGrid == null) {
            return;
        }
        clearPosterGridBitmaps();
        posterGrid.removeAllViews();

        // An empty source resets the paging state so later scroll events append nothing.
        if (gridSourceItems == null || gridSourceItems.isEmpty()) {
            if (emptyView != null) {
                emptyView.setText("Nenhum título nesta categoria");
                emptyView.setVisibility(View.VISIBLE);
            }
            if (posterScroll != null) {
                posterScroll.setVisibility(View.GONE);
            }
            VodCatalogController.gridSourceItems = Collections.emptyList();
            gridRenderedCount = 0;
            gridWindowStart = 0;
            return;
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (posterScroll != null) {
            posterScroll.setVisibility(View.VISIBLE);
        }
        hardenPosterClipHierarchy();
        VodCatalogController.gridSourceItems = gridSourceItems;
        gridRenderedCount = 0;
        gridWindowStart = 0;
        posterWindowBusy = false;
        gridSeriesMode = series;
        fillUntilGuard = 0;
        ++posterLoadGen;
        if (posterScroll != null) {
            posterScroll.scrollTo(0, 0);
        }
        // Every grid render bumps posterLoadGen and captures it here. Any posted page build or
        // poster load that still holds an older value returns without touching the grid, so a
        // quick category change cannot mix cards from two sources.
        final int gen = posterLoadGen;

        final float dens = activity.getResources().getDisplayMetrics().density;
        Runnable buildFirstPage = new Runnable() {
            @Override
            public void run() {
                if (gen != posterLoadGen) {
                    return;
                }
                if (series && mode != 2) {
                    return;
                }
                if (!series && mode != 1) {
                    return;
                }
                appendPosterGridPage(activity, dens, gen, true);
            }
        };
        // The synchronous build may use fallback metrics. The posted rerun (reset=true) rebuilds
        // the first page once the scroll has a width.
        buildFirstPage.run();

        if (posterScroll != null && posterScroll.getWidth() <= 0) {
            posterScroll.post(buildFirstPage);
        } else if (posterScroll != null) {
            posterScroll.post(new Runnable() {
                @Override
                public void run() {
                    loadVisiblePendingPosters();
                }
            });
        }
    }

    // Monta a grade uma página (cerca de 18 cartões, em linhas completas) de
    // cada vez; o scroll carrega as próximas páginas.
    private static void appendPosterGridPage(Activity activity, float dens, int gen, boolean reset) {
        if (posterGrid == null || gridSourceItems == null || gridSourceItems.isEmpty()) {
            return;
        }
        if (gen != posterLoadGen) {
            return;
        }
        if (gridSeriesMode && mode != 2) {
            return;
        }
        if (!gridSeriesMode && mode != 1) {
            return;
        }
        int[] m = computePosterMetrics(activity, dens);
        int columns = m[0];
        int col = m[1];
        int cardH = m[2];
        int pad = m[3];
        if (reset) {
            clearPosterGridBitmaps();
            posterGrid.removeAllViews();
            gridRenderedCount = 0;
            gridWindowStart = 0;
            posterWindowBusy = false;
            fillUntilGuard = 0;
        }
        int startIdx = gridRenderedCount;
        // A page is whole rows only, up to 18 cards. That gives 18 with 6 columns, 15 with 5, 14
        // with 7 and 16 with 4.
        int rowsCap = Math.max(columns, 18 / columns * columns);
        int endIdx = Math.min(gridSourceItems.size(), startIdx + rowsCap);
        if (startIdx >= endIdx) {
            return;
        }
        LinearLayout rowLayout = null;
        // Metrics are recomputed on every page. If the last page ended mid-row, new cards continue
        // in that last row instead of starting a short one.
        if (startIdx % columns != 0 && posterGrid.getChildCount() > 0) {
            View last = posterGrid.getChildAt(posterGrid.getChildCount() - 1);
            if (last instanceof LinearLayout) {
                rowLayout = (LinearLayout) last;
            }
        }
        boolean firstPage = startIdx == 0;
        for (int i = startIdx; i < endIdx; i++) {
            int column = i % columns;
            if (column == 0 || rowLayout == null) {
                rowLayout = new LinearLayout(activity);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setClipChildren(false);
                rowLayout.setClipToPadding(false);
                rowLayout.setPadding(0, Math.round(2 * dens), 0, pad);
                posterGrid.addView(rowLayout, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Object item = gridSourceItems.get(i);
            // Only the first 5 or 6 rows get eager images. Later cards are left for
            // loadVisiblePendingPosters once they scroll into view.
            boolean eagerImage = i < (perfConstrained() ? 5 : 6) * columns;
            View card = buildPosterCard(activity, item, col, cardH, dens, gridSeriesMode, eagerImage);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (column < columns - 1) {
                lp.rightMargin = pad;
            }
            rowLayout.addView(card, lp);
        }
        // Must be updated before recycling and prefetch, because the next page starts from this
        // index.
        gridRenderedCount = endIdx;
        recyclePosterRowsAbove();
        prefetchNextPosterBitmaps(endIdx, gen);
        wirePosterScrollLoader();
        if (posterScroll != null) {
            posterScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (gen != posterLoadGen) {
                        return;
                    }
                    loadVisiblePendingPosters();
                    // Only the first page starts the fill loop. Later pages come from scrolling.
                    if (firstPage) {
                        fillPosterGridUntilScrollable(activity);
                    }
                }
            });
        }
    }

    /**
     * Appends pages until the content scrolls more than 40dp past the viewport. It stops at 3
     * appends (5 on unconstrained devices) per render, since fillUntilGuard is reset only by
     * renderPosterGrid or a reset page.
     */
    private static void fillPosterGridUntilScrollable(final Activity activity) {
        if (activity == null || posterScroll == null || posterGrid == null) {
            return;
        }
        if (gridSourceItems == null || gridRenderedCount >= gridSourceItems.size()) {
            return;
        }
        int guardMax = perfConstrained() ? 3 : 5;
        if (fillUntilGuard >= guardMax) {
            return;
        }
        try {
            View content = posterScroll.getChildAt(0);
            if (content == null) {
                return;
            }
            int contentH = content.getHeight();
            int viewH = posterScroll.getHeight();
            if (viewH <= 0 || contentH <= 0) {
                // Heights are still zero before layout. It reposts itself without counting against
                // the guard until both are known.
                posterScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        fillPosterGridUntilScrollable(activity);
                    }
                });
                return;
            }
            int scrollable = Math.max(0, contentH - viewH);
            int minScroll = Math.round(40 * activity.getResources().getDisplayMetrics().density);
            if (scrollable > minScroll) {
                return;
            }
            int before = gridRenderedCount;
            ++fillUntilGuard;
            appendPosterGridPage(activity, activity.getResources().getDisplayMetrics().density, posterLoadGen, false);
            // It only goes on when the append really added cards. A stale generation, a mode
            // switch or an exhausted source ends the loop.
            if (gridRenderedCount > before) {
                posterScroll.post(new Runnable() {
                    @Override public void run() {
                        fillPosterGridUntilScrollable(activity);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    // Injeta a próxima página de cards conforme o scroll se aproxima do fim.
    private static void appendPosterGridPageIfNeeded(Activity activity) {
        if (activity == null || posterScroll == null || posterGrid == null) {
            return;
        }
        if (gridSourceItems == null || gridRenderedCount >= gridSourceItems.size()) {
            return;
        }
        try {
            View content = posterScroll.getChildAt(0);
            if (content == null) {
                return;
            }
            int scrollY = posterScroll.getScrollY();
            int viewH = posterScroll.getHeight();
            int contentH = content.getHeight();
            if (viewH <= 0 || contentH <= 0) {
                return;
            }
            int maxScroll = Math.max(0, contentH - viewH);
            // Content shorter than the viewport cannot be scrolled. Filling it is left to
            // fillPosterGridUntilScrollable.
            if (maxScroll <= 0) {
                return;
            }
            int threshold = Math.round(520 * activity.getResources().getDisplayMetrics().density);
            if (scrollY >= maxScroll - threshold) {
                appendPosterGridPage(activity,
                        activity.getResources().getDisplayMetrics().density,
                        posterLoadGen,
                        false);
            }
        } catch (Throwable ignored) {
        }
    }

    private static int posterRowCap() {
        return UiPerfMode.isLowEnd() ? 10 : 14;
    }

    /**
     * Drops whole rows scrolled well above the viewport, so the grid only holds a window of
     * gridSourceItems. It acts only when there are more rows than posterRowCap() and the view is
     * scrolled past one viewport height, and it always keeps max(8, cap) rows.
     */
    private static void recyclePosterRowsAbove() {
        // Set while a window change and its scroll correction are still settling, so that scroll
        // events from scrollBy do not start another change.
        if (posterWindowBusy) return;
        if (posterGrid == null || posterScroll == null) return;
        int cap = posterRowCap();
        int childCount = posterGrid.getChildCount();
        if (childCount <= cap) return;
        final int scrollY = posterScroll.getScrollY();
        int vh = posterScroll.getHeight();
        if (vh <= 0) return;
        // need is how much content may go while a full viewport of rows stays above the visible
        // area. For example, with vh 1000 and scrollY 2500, need is 1500, so 400px rows trim three
        // rows (1200) and the fourth would overshoot.
        if (scrollY <= vh) return; final int need = scrollY - vh;
        int minKeep = Math.max(8, cap);
        final int maxTrim = childCount - minKeep; int trimH = 0; int trimCard = 0;
        int trim = 0;
        while (trim < maxTrim) {
            View row = posterGrid.getChildAt(trim);
            if (row == null) break;
            // The row holding focus is never removed, and rows below it are kept as well, since
            // trimming only goes from the top.
            if (row.findFocus() != null) break;
            int h = row.getHeight();
            // An unmeasured row has no known height to subtract from the scroll position, so
            // trimming stops there.
            if (h <= 0) break;
            if (trimH + h > need) break;
            trimH += h;
            // Counts the cards removed so gridWindowStart stays the source index of the first card
            // still in the grid.
            if (row instanceof ViewGroup) trimCard += ((ViewGroup) row).getChildCount();
            trim++;
        }
        if (trim <= 0 || trimH <= 0) return;
        // Cleared only in the runnable posted from the finally block, after the scrollBy
        // correction has been processed.
        posterWindowBusy = true;
        try {
            for (int i = 0; i < trim; i++) {
                View row = posterGrid.getChildAt(0);
                // Clears the ImageViews before the row is detached. Bitmaps in posterCache are not
                // touched.
                releaseRowBitmaps(row);
                posterGrid.removeViewAt(0);
            }
            gridWindowStart += trimCard;
            // Keep the visible content in place after removing rows above it.
            posterScroll.scrollBy(0, -trimH);
        } catch (Throwable ignored) {
        } finally { final ScrollView sv = posterScroll; sv.post(new Runnable() { @Override public void run() { posterWindowBusy = false; } }); }
    }

    /**
     * Rebuilds the page of cards just before gridWindowStart once the user scrolls within half a
     * viewport of the top. The inserted height is then added to the scroll position so the visible
     * cards stay put.
     */
    private static void prependPosterPageIfNeeded(final Activity self) {
        if (posterWindowBusy) return;
        if (self == null || posterGrid == null || posterScroll == null) return;
        if (gridWindowStart <= 0 || gridSourceItems == null) return;
        int vh = posterScroll.getHeight();
        if (vh <= 0) return;
        int scrollY = posterScroll.getScrollY();
        if (scrollY > vh / 2) return; posterWindowBusy = true;
        try {
            float d = self.getResources().getDisplayMetrics().density;
            int[] m = computePosterMetrics(self, d);
            int cols = Math.max(1, m[0]);
            int cardW = m[1]; int cardH = m[2]; int gap = m[3];
            // Largest multiple of cols that is no more than 18, and at least one full row: cols 5
            // gives 15, cols 20 gives 20.
            int page = Math.max(cols, 18 / cols * cols);
            int newStart = Math.max(0, gridWindowStart - page);
            // Rounding down keeps row starts on multiples of cols. For example, start 25 with cols
            // 5 and page 15 gives 10. If nothing lies before the window, the busy flag is dropped
            // at once.
            newStart = (newStart / cols) * cols; if (newStart >= gridWindowStart) { posterWindowBusy = false; return; }
            int rowW = Math.max(posterGrid.getWidth(), 1);
            LinearLayout row = null; int rowIndex = 0; int addedH = 0;
            for (int idx = newStart; idx < gridWindowStart; idx++) {
                int inRow = (idx - newStart) % cols;
                if (inRow == 0 || row == null) {
                    // New rows are not laid out yet, so each finished row is measured by hand to
                    // build the scroll correction.
                    if (row != null) addedH += measurePosterRow(row, rowW);
                    row = new LinearLayout(self);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setClipChildren(false);
                    row.setClipToPadding(false);
                    row.setPadding(0, Math.round(2f * d), 0, gap);
                    // Rows go in at indices 0, 1, 2 and so on, so the new page keeps source order
                    // above the existing rows.
                    posterGrid.addView(row, rowIndex++, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Not eager, so covers stay pending; the posted runnable in finally loads those
                // now near the viewport.
                View card = buildPosterCard(self, gridSourceItems.get(idx), cardW, cardH, d, gridSeriesMode, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (inRow < cols - 1) lp.rightMargin = gap;
                row.addView(card, lp);
            }
            if (row != null) addedH += measurePosterRow(row, rowW);
            gridWindowStart = newStart;
            // Compensate for the rows inserted above so the view does not jump.
            if (addedH > 0) posterScroll.scrollBy(0, addedH);
        } catch (Throwable ignored) {
        } finally { final ScrollView sv = posterScroll; sv.post(new Runnable() { @Override public void run() { posterWindowBusy = false; loadVisiblePendingPosters(); } }); }
    }

    /**
     * Measures at the exact row width with unbounded height. It returns at least 1, and 1 on
     * failure, so every added row counts toward the scroll correction.
     */
    private static int measurePosterRow(View row, int rowW) {
        try {
            row.measure(View.MeasureSpec.makeMeasureSpec(Math.max(rowW, 1), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return Math.max(1, row.getMeasuredHeight());
        } catch (Throwable ignored) { return 1; }
    }

    private static void releaseRowBitmaps(View row) {
        if (row instanceof ImageView) {
            try { ((ImageView) row).setImageDrawable(null); } catch (Throwable ignored) {}
            return;
        }
        if (row instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) row;
            for (int i = 0; i < g.getChildCount(); i++) releaseRowBitmaps(g.getChildAt(i));
        }
    }

    /**
     * Tag rules for cover ImageViews: null means no cover, a plain URL means shown or loading, and
     * "p:" plus the URL means pending for loadPendingIn. A cache hit is shown at once even when
     * not eager.
     */
    private static void bindCoverImage(ImageView image, String url, int reqW, int reqH, boolean eager) {
        if (image == null) return;
        if (url == null) {
            image.setTag(null);
            VodCoverLoader.clear(image);
            return;
        }
        String coverUrl = catalogPosterUrl(url);
        if (coverUrl == null) {
            image.setTag(null);
            VodCoverLoader.clear(image);
            return;
        }
        Bitmap cached = posterCache.get(coverUrl);
        if (cached != null && !cached.isRecycled()) {
            image.setImageBitmap(cached);
            image.setTag(coverUrl);
            return;
        }
        if (eager) {
            image.setTag(coverUrl);
            VodCoverLoader.loadInto(image, coverUrl,
                    reqW > 0 ? reqW : 300, reqH > 0 ? reqH : 450);
        } else {
            // Pending: loaded later by loadPendingIn once the card is near the viewport.
            image.setTag("p:" + coverUrl);
        }
    }

    /**
     * Warms the loader for up to 18 items from fromIndex, or 8 under perfConstrained(), skipping
     * those already cached. It stops as soon as posterLoadGen no longer equals gen.
     */
    private static void prefetchNextPosterBitmaps(int fromIndex, int gen) {
        if (gridSourceItems == null || fromIndex < 0 || fromIndex >= gridSourceItems.size()) return;
        int pageLimit = perfConstrained() ? 8 : 18;
        int end = Math.min(gridSourceItems.size(), fromIndex + pageLimit);
        Activity act = headerHost;
        int req = perfConstrained() ? 160 : 220;
        for (int i = fromIndex; i < end; i++) {
            if (gen != posterLoadGen) return;
            try {
                String rawUrl = posterUrlOf(act, gridSourceItems.get(i));
                String url = catalogPosterUrl(rawUrl);
                if (url == null) continue;
                Bitmap hit = posterCache.get(url);
                if (hit != null && !hit.isRecycled()) continue;
                VodCoverLoader.prefetch(url, req);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Replacing the "p:" tag with the plain URL means later loadPendingIn passes skip this image.
     */
    private static void enqueueCoverDownload(ImageView target, String coverUrl, int reqW, int reqH) {
        if (target == null || coverUrl == null) return;
        Bitmap cached = posterCache.get(coverUrl);
        if (cached != null && !cached.isRecycled()) {
            target.setImageBitmap(cached);
            target.setTag(coverUrl);
            return;
        }
        target.setTag(coverUrl);
        VodCoverLoader.loadInto(target, coverUrl,
                reqW > 0 ? reqW : 300,
                reqH > 0 ? reqH : 450);
    }

    /**
     * The view tag marks the listener as installed, so repeated calls do not stack listeners on
     * the view tree observer.
     */
    private static void wirePosterScrollLoader() {
        if (posterScroll == null) return;
        Object tag = posterScroll.getTag(0x7F0A0F41);
        if (Boolean.TRUE.equals(tag)) return;
        try { posterScroll.setTag(0x7F0A0F41, Boolean.TRUE); } catch (Throwable ignored) {}
        posterScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            private long lastRun;

            @Override
            public void onScrollChanged() {
                long now = SystemClock.uptimeMillis();
                // At most one pass per 140 ms per listener. Events inside that gap are dropped,
                // not deferred.
                if (now - lastRun < 140L) return;
                lastRun = now;
                loadVisiblePendingPosters();
                clearOffscreenPosterBitmaps();
                Activity self = headerHost;
                // Falls back to the scroll view's own context when headerHost is null.
                if (self == null && posterScroll.getContext() instanceof Activity) {
                    self = (Activity) posterScroll.getContext();
                }
                if (self != null) {
                    prependPosterPageIfNeeded(self);
                    appendPosterGridPageIfNeeded(self);
                }
            }
        });
    }

    /**
     * Only checks the cache size against posterCacheMax(); no views are touched here.
     */
    private static void clearOffscreenPosterBitmaps() {
        try {
            int max = posterCacheMax();
            if (posterCache.size() > max) {
                trimPosterCache(false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Loads pending covers inside the scroll view's screen rect, stretched 100dp upward and
     * downward by max(520dp, viewport + 180dp). For example, at density 2 with vh 1080 that is
     * 200px above and max(1040, 1440) = 1440px below.
     */
    private static void loadVisiblePendingPosters() {
        View root = posterGrid;
        if (root == null || posterScroll == null) return;
        try {
            Rect scrollRect = new Rect();
            boolean visible = posterScroll.getGlobalVisibleRect(scrollRect);
            // When the scroll view has no visible rect, each image falls back to its own
            // visibility check.
            if (!visible) {
                loadPendingIn(root, new Rect(), null);
                return;
            }
            float d = posterScroll.getResources().getDisplayMetrics().density;
            int margin = Math.round(520f * d);
            int minStrip = Math.round(180f * d);
            int vh = posterScroll.getHeight();
            int below = Math.max(margin, vh + minStrip);
            int above = Math.round(100f * d);

            scrollRect.top -= above;
            scrollRect.bottom += below;
            loadPendingIn(root, new Rect(), scrollRect);
        } catch (Throwable ignored) {
            loadPendingIn(root, new Rect(), null);
        }
    }

    /**
     * Recursive walk. Only ImageViews whose tag starts with "p:" are considered, and tmp is reused
     * as scratch across the whole walk.
     */
    private static void loadPendingIn(View v, Rect tmp, Rect buffered) {
        if (v == null) return;
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            Object tag = iv.getTag();
            if (!(tag instanceof String)) return;
            String pending = (String) tag;
            if (!pending.startsWith("p:")) return;
            int w = iv.getWidth();
            int h = iv.getHeight();
            // An image not laid out yet is treated as 160x240, both for the hit test and for the
            // request size.
            if (w <= 0 || h <= 0) { w = 160; h = 240; }
            boolean hit;
            if (buffered != null) {
                try {
                    int[] loc = new int[2];
                    iv.getLocationOnScreen(loc);
                    tmp.set(loc[0], loc[1], loc[0] + w, loc[1] + h);
                    hit = Rect.intersects(buffered, tmp);
                } catch (Throwable ignored) {
                    hit = iv.getGlobalVisibleRect(tmp);
                }
            } else {
                hit = iv.getGlobalVisibleRect(tmp);
            }
            if (!hit) return;
            String url = pending.substring("p:".length());
            enqueueCoverDownload(iv, url, w, h);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                loadPendingIn(g.getChildAt(i), tmp, buffered);
            }
        }
    }

    private static View buildPosterCard(final Activity self, final Object item, int cardW, int cardH, float d, final boolean series) {
        return buildPosterCard(self, item, cardW, cardH, d, series, true);
    }

    /**
     * col is the only focusable view: FOCUS_BLOCK_DESCENDANTS keeps focus on it, so its key and
     * focus listeners handle every card interaction.
     */
    private static View buildPosterCard(final Activity self, final Object item, int cardW, int cardH, final float d, final boolean series, boolean eagerLoadBitmap) {
        LinearLayout col = new LinearLayout(self);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setFocusable(true);
        col.setFocusableInTouchMode(true);
        col.setClickable(true);
        col.setClipChildren(false);
        col.setClipToPadding(false);
        col.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        col.setTag(0x58C0DE01, Boolean.TRUE);

        float corner = 10f * d;
        int pillPad = Math.round(10f * d);
        FrameLayout card = new FrameLayout(self);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        // The padding around the cover leaves room for the focus border, which is drawn over the
        // whole card.
        card.setPadding(pillPad, pillPad, pillPad, pillPad);
        card.setLayoutParams(new LinearLayout.LayoutParams(cardW + pillPad * 2, cardH + pillPad * 2));

        FrameLayout frame = new FrameLayout(self);
        frame.setLayoutParams(new FrameLayout.LayoutParams(cardW, cardH));

        final ImageView image = new ImageView(self);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setAdjustViewBounds(false);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(0xFF1C2230);
        boxBg.setCornerRadius(corner);
        image.setBackground(boxBg);
        frame.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            // Rounds the cover to the same radius as its background. Any failure leaves square
            // corners.
            image.setClipToOutline(true);
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
                }
            });
        } catch (Throwable ignored) {}

        final TextView ratingBadge = new TextView(self);
        ratingBadge.setTextColor(0xFF1A1200);
        ratingBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        ratingBadge.setTypeface(Typeface.DEFAULT_BOLD);
        ratingBadge.setPadding(Math.round(7f * d), Math.round(2f * d), Math.round(7f * d), Math.round(2f * d));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(0xFFF5C518);
        badgeBg.setCornerRadius(4f * d);
        ratingBadge.setBackground(badgeBg);
        FrameLayout.LayoutParams ratingLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingLp.gravity = Gravity.START | Gravity.BOTTOM;
        ratingLp.leftMargin = Math.round(6f * d);
        ratingLp.bottomMargin = Math.round(6f * d);
        // Items without getStreamId hide the badge. For example, stream id 123 gives 123 % 40 = 3,
        // shown as 5.3.
        try {
            // Badge value in 5.0..8.9, derived from the stream id.
            int sid = (Integer) item.getClass().getMethod("getStreamId").invoke(item);
            float shown = Math.abs(sid) % 40 / 10.0f + 5.0f;
            ratingBadge.setText(String.format(Locale.US, "%.1f", shown));
            ratingBadge.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) { ratingBadge.setVisibility(View.GONE); }
        frame.addView(ratingBadge, ratingLp);
        card.addView(frame);

        TextView title = new TextView(self);
        final String coverUrl = posterUrlOf(self, item);
        String name = "";
        try {
            Object n = item.getClass().getMethod("getName").invoke(item);
            name = String.valueOf(n);
            ((Integer) item.getClass().getMethod("getStreamId").invoke(item)).intValue();
        } catch (Throwable ignored) {}
        final String title_name = name;
        title.setText(title_name);
        title.setTextColor(0xFFE8ECF5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(pillPad, Math.round(4f * d), pillPad, 0);

        col.addView(card);
        col.addView(title);

        bindCoverImage(image, coverUrl, cardW, cardH, eagerLoadBitmap);

        final String streamName = title_name;
        final View.OnClickListener openDetail = new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("XPlayVod", "poster click series=" + series + " name=" + streamName);
                if (series) VodDetailController.showSeries(self, item);
                else VodDetailController.showMovie(self, item);
            }
        };
        col.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // Scale and elevation are reset on every focus change, so focus is shown only
                    // by the border.
                    card.setScaleX(1.0f);
                    card.setScaleY(1.0f);
                    card.setElevation(0f);
                } catch (Throwable ignored) {}
                try {
                    // On API 23 and later the border is set as the card's foreground; below that
                    // it is set as its background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        card.setForeground(hasFocus
                                ? FocusTheme.border(d, corner)
                                : null);
                    } else {
                        card.setBackground(hasFocus ? FocusTheme.border(d, corner) : null);
                    }
                } catch (Throwable ignored) {}
                if (hasFocus) {
                    try {
                        // Focusing a card loads its own cover even if it is still pending, then
                        // prefetches ahead.
                        loadPosterOnCard(v);
                        prefetchPosterPageAhead(self);
                    } catch (Throwable ignored2) {}
                }
            }
        });
        col.setOnClickListener(openDetail);
        image.setClickable(false);
        image.setFocusable(false);
        image.setOnClickListener(openDetail);
        title.setClickable(false);
        title.setFocusable(false);
        title.setOnClickListener(openDetail);
        ratingBadge.setFocusable(false);
        ratingBadge.setClickable(false);
        frame.setFocusable(false);
        card.setFocusable(false);

        col.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View focused, int keyCode, KeyEvent ev) {
                boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER;
                if (select) {
                    // ACTION_UP is consumed so the select key does not also produce a click. Only
                    // the first ACTION_DOWN opens the detail; held-key repeats are swallowed.
                    if (ev.getAction() == KeyEvent.ACTION_UP) return true;
                    if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                        if (ev.getRepeatCount() == 0) {
                            openDetail.onClick(focused);
                            return true;
                        }
                        return true;
                    }
                    return false;
                }

                // All keys other than select act only on ACTION_DOWN.
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    streamFocusPinGen++;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    View target = posterNeighbor(focused, -1);
                    // With no poster above, browse mode enters immersive browse; otherwise focus
                    // moves to the header.
                    if (target == null) {
                        try {
                            if (StreamingHubController.isBrowseActive()) {
                                enterImmersiveBrowse(self);
                                return true;
                            }
                        } catch (Throwable ignored) {}
                        return focusHeaderFromContent(self);
                    }
                    focusPoster(target);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View target = posterNeighbor(focused, +1);
                    if (target == null) {
                        // Last rendered row: render the next page, then move down into it.
                        if (gridSourceItems != null && gridRenderedCount < gridSourceItems.size()) {
                            // Posted, so the neighbor is looked up only after the next page has
                            // been appended.
                            MAIN.post(new Runnable() {
                                @Override public void run() {
                                    try {
                                        int before = gridRenderedCount;
                                        appendPosterGridPage(self, self.getResources().getDisplayMetrics().density,
                                                posterLoadGen, false);

                                        if (gridRenderedCount > before) {
                                            View moved = posterNeighbor(focused, +1);
                                            if (moved != null) focusPoster(moved);
                                            loadVisiblePendingPosters();
                                        }
                                    } catch (Throwable ignored) {}
                                }
                            });
                        }
                        // DOWN on the last row is always consumed, even when everything is
                        // rendered, so focus never leaves the grid downward.
                        return true;
                    }
                    focusPoster(target);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    View target = posterNeighbor(focused, -2);
                    if (target == null) {
                        try {
                            // In browse mode, LEFT with no poster target is consumed and focus
                            // stays put.
                            if (StreamingHubController.isBrowseActive()) return true;
                        } catch (Throwable ignored) {}
                        return focusSelectedCategory(self);
                    }
                    focusPoster(target);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View target = posterNeighbor(focused, +2);
                    if (target != null) focusPoster(target);
                    // RIGHT is consumed even when there is no neighbor.
                    return true;
                }
                return false;
            }
        });
        return col;
    }

    private static View firstPosterInGrid() {
        ArrayList<View> cards = new ArrayList<>();
        collectPosterCards(posterGrid, cards);
        if (cards.isEmpty()) {
            return null;
        }
        View best = cards.get(0);
        int[] loc = new int[2];
        best.getLocationOnScreen(loc);
        int bestY = loc[1];
        int bestX = loc[0];
        for (int i = 1; i < cards.size(); i++) {
            View candidate = cards.get(i);
            candidate.getLocationOnScreen(loc);
            // Cards whose tops are within 8 px of each other count as one row, and the leftmost of
            // them wins. For example, cards at y=200,x=300 and y=205,x=40 are one row, so the
            // second is picked. A card only counts as higher when it sits more than 8 px above the
            // current best.
            if (loc[1] < bestY - 8 || (Math.abs(loc[1] - bestY) <= 8 && loc[0] < bestX)) {
                bestY = loc[1];
                bestX = loc[0];
                best = candidate;
            }
        }
        return best;
    }

    private static void collectPosterCards(View root, ArrayList<View> out) {
        if (root == null) {
            return;
        }
        // Poster cards are marked with Boolean.TRUE under this tag key.
        if (Boolean.TRUE.equals(root.getTag(1489034753))) {
            out.add(root);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectPosterCards(group.getChildAt(i), out);
            }
        }
    }

    // direction: -2/2 moves within the row, -1/1 moves to the previous/next row.
    private static View posterNeighbor(View poster, int direction) {
        if (poster == null) {
            return null;
        }
        ViewParent parent = poster.getParent();
        if (!(parent instanceof ViewGroup)) {
            return null;
        }
        ViewGroup row = (ViewGroup) parent;
        View rowRef = row;
        int index = row.indexOfChild(poster);
        if (index < 0) {
            return null;
        }
        if (direction == -2 || direction == 2) {
            int step = direction == 2 ? 1 : -1;
            // Steps over children that are not poster cards and returns null at the row's end.
            for (int i = index + step; i >= 0 && i < row.getChildCount(); i += step) {
                View child = row.getChildAt(i);
                if (isPosterCard(child)) {
                    return child;
                }
            }
            return null;
        }
        // Rows may be wrapped in a HorizontalScrollView. In that case the wrapper, not the inner
        // row, is the child whose index is looked up in the grid.
        ViewParent rowParent = row.getParent();
        if (rowParent instanceof HorizontalScrollView) {
            rowRef = (View) rowParent;
            rowParent = rowRef.getParent();
        }
        if (!(rowParent instanceof ViewGroup)) {
            return null;
        }
        ViewGroup grid = (ViewGroup) rowParent;
        int rowIndex = grid.indexOfChild(rowRef);
        if (rowIndex < 0) {
            return null;
        }
        // Any direction other than -1 moves down, so only -1 moves up.
        int rowStep = direction == -1 ? -1 : 1;
        for (int r = rowIndex + rowStep; r >= 0 && r < grid.getChildCount(); r += rowStep) {
            ViewGroup siblingRow = asPosterRow(grid.getChildAt(r));
            if (siblingRow == null) {
                continue;
            }
            // Keeps the column when moving between rows. The index is clamped to the sibling row's
            // last child, then the scan goes left to the nearest card. For example, index 5 in a
            // row of 3 children starts at 2. Rows with no card at or left of that column are
            // skipped.
            int maxIndex = Math.min(index, siblingRow.getChildCount() - 1);
            for (int i = maxIndex; i >= 0; i--) {
                View cell = siblingRow.getChildAt(i);
                if (isPosterCard(cell)) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static boolean isPosterCard(View v) {
        return v != null && Boolean.TRUE.equals(v.getTag(1489034753));
    }

    private static ViewGroup asPosterRow(View child) {
        if (child instanceof HorizontalScrollView) {
            HorizontalScrollView hsv = (HorizontalScrollView) child;
            // A HorizontalScrollView counts as a row through its first child. A plain ViewGroup
            // counts only if its first child is a poster card.
            if (hsv.getChildCount() > 0 && hsv.getChildAt(0) instanceof ViewGroup) {
                return (ViewGroup) hsv.getChildAt(0);
            }
            return null;
        }
        if (child instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) child;
            if (vg.getChildCount() > 0 && isPosterCard(vg.getChildAt(0))) {
                return vg;
            }
        }
        return null;
    }

    private static void loadPosterOnCard(View card) {
        if (card == null) {
            return;
        }
        loadPendingIn(card, new Rect(), null);
    }

    private static void focusPoster(View card) {
        if (card == null) {
            return;
        }
        try {
            card.requestFocus();
            ensurePosterVisible(card);
        } catch (Throwable ignored) {
        }
    }

    private static View selectedCategoryRow() {
        if (catColumn == null) {
            return null;
        }
        for (int i = 0; i < catColumn.getChildCount(); i++) {
            View child = catColumn.getChildAt(i);
            // String.valueOf turns a null tag into "null", so rows without a tag never match a
            // real category id.
            if (child != null && selectedCatId != null
                    && selectedCatId.equals(String.valueOf(child.getTag()))) {
                return child;
            }
        }
        return null;
    }

    public static boolean focusHeaderFromContent(final Activity act) {
        if (act == null) {
            return false;
        }
        try {
            keepHeaderForBrowse(act);
            // In modes other than 0 and 3, unless live fullscreen or the home screen is up, focus
            // goes to the current menu tab. Otherwise the "inicio" header tab is focused and the
            // header chrome is refreshed.
            if (mode != 0 && mode != 3 && !isLivePlayerFullscreen(act) && !HomeController.isVisible()) {
                focusCurrentMenuTab(act);
                return true;
            }
            focusHeaderTab(act, "xplay_btn_inicio");
        } catch (Throwable ignored) {
            return false;
        }
        try {
            // 18 dp of padding, passed as pixels. For example, 54 px at density 3.
            refreshHeaderChrome(act, act.getResources().getDisplayMetrics().density * 18f);
        } catch (Throwable ignored) {
        }
        return true;
    }

    private static boolean focusSelectedCategory(final Activity act) {
        try {
            // When the recycler-based category list is active, it owns focus and the column below
            // is not used.
            if (VodCategoryRecycler.isActive()) {
                VodCategoryRecycler.focusSelected();
                return true;
            }
        } catch (Throwable ignored) {
        }
        View target = selectedCategoryRow();
        if (target == null) {
            target = findTodosCategoryRow();
        }
        if (target == null && catColumn != null && catColumn.getChildCount() > 0) {
            target = catColumn.getChildAt(0);
        }
        if (target != null) {
            focusVodCategoryRow(target);
            return true;
        }
        return false;
    }

    public static void restoreCatalogFocusNow(final Activity act) {
        if (act == null) {
            return;
        }
        // Header navigation keeps focus, and nothing here moves it away.
        if (shouldStayOnHeaderNav()) {
            return;
        }
        try {
            cancelFocusInicioTasks();
            // Focus is restored only in modes 1 and 2. Among the candidates, the hub overlay comes
            // first, then the kids home, then the category column.
            if (mode == 1 || mode == 2) {
                highlightTabs(act);
                try {
                    if (VodHubController.isShowing()) {
                        VodHubController.requestContentFocus(act);
                        return;
                    }
                } catch (Throwable ignored) {
                }
                if (kidsActive()) {
                    try {
                        if (KidsHomeController.isShowing()) {
                            KidsHomeController.focusLastSelected();
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                wireCategoryColumnFocus(act);
                focusSelectedCategory(act);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void ensurePosterVisible(View view) {
        if (view == null) {
            return;
        }
        try {
            // Asks parents to scroll the card into view with an 18 dp margin on every side, so the
            // focus highlight is not clipped at the edge.
            int pad = Math.round(view.getResources().getDisplayMetrics().density * 18f);
            view.requestRectangleOnScreen(new Rect(-pad, -pad, view.getWidth() + pad, view.getHeight() + pad), false);
        } catch (Throwable ignored) {
        }
    }

    private static void prefetchPosterPageAhead(final Activity act) {
        if (act == null || posterScroll == null || gridSourceItems == null) {
            return;
        }
        // Every source item is already rendered, so there is no page left to append.
        if (gridRenderedCount >= gridSourceItems.size()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Throttles prefetching to at most one append every 280 ms while the grid is scrolling.
        if (now - lastPosterPrefetchMs < 280L) {
            return;
        }
        try {
            View inner = posterScroll.getChildAt(0);
            if (inner == null) {
                return;
            }
            int scrollY = posterScroll.getScrollY();
            int viewH = posterScroll.getHeight();
            int innerH = inner.getHeight();
            if (viewH <= 0 || innerH <= 0) {
                return;
            }
            int maxScroll = Math.max(0, innerH - viewH);
            int nearPx = Math.round(act.getResources().getDisplayMetrics().density * 640f);
            // A page is appended when the content does not scroll at all, or when the scroll
            // position is within 640 dp of the bottom. At density 2 that means the last 1280 px.
            if (maxScroll <= 0 || scrollY >= maxScroll - nearPx) {
                lastPosterPrefetchMs = now;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The generation read here is the one current when the task runs, so
                            // the append follows the grid being shown at that moment.
                            appendPosterGridPage(act, act.getResources().getDisplayMetrics().density,
                                    posterLoadGen, false);
                            loadVisiblePendingPosters();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    private static void openSeriesEpisodes(final Activity act, final int seriesId, final String seriesName) {
        showProgress(act, true);
        IO.execute(new Runnable() {
            public void run() {
                try {
                    Object prefs = newPrefs(act);
                    Object session = readSession(act, prefs);
                    Object xtream = newXtream();
                    Method fetch = xtream.getClass().getMethod(
                            "fetchActionBody", session.getClass(), String.class, String.class);
                    String body = (String) fetch.invoke(xtream, session, "get_series_info", "&series_id=" + seriesId);
                    final List episodes = parseSeriesEpisodes(body);
                    MAIN.post(new Runnable() {
                        public void run() {
                            showProgress(act, false);
                            // A null or empty parse result shows a toast and leaves the current
                            // grid untouched.
                            if (episodes == null || episodes.isEmpty()) {
                                Toast.makeText(act, "Nenhum episódio.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // While episodeBrowse is set, the grid holds the episode list instead
                            // of posters. The back row clears the flag and rebuilds the posters of
                            // the selected category.
                            episodeBrowse = true;
                            titleView.setText(seriesName);
                            posterGrid.removeAllViews();
                            emptyView.setVisibility(View.GONE);
                            posterScroll.setVisibility(View.VISIBLE);
                            final float dens = act.getResources().getDisplayMetrics().density;
                            TextView back = new TextView(act);
                            back.setText("« Voltar às capas");
                            back.setTextColor(0xFF7EC8FF);
                            back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                            back.setFocusable(true);
                            back.setClickable(true);
                            back.setPadding(Math.round(8 * dens), Math.round(12 * dens), Math.round(8 * dens),
                                    Math.round(12 * dens));
                            back.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    episodeBrowse = false;
                                    showCategoryPosters(act, selectedCatId, findCatName(selectedCatId));
                                }
                            });
                            posterGrid.addView(back);
                            for (int i = 0; i < episodes.size(); i++) {
                                final Object ep = episodes.get(i);
                                TextView row = new TextView(act);
                                String name = "Episódio";
                                try {
                                    name = String.valueOf(ep.getClass().getMethod("getName").invoke(ep));
                                } catch (Throwable ignored) {
                                }
                                row.setText(name);
                                row.setTextColor(0xFFFFFFFF);
                                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                                row.setFocusable(true);
                                row.setClickable(true);
                                row.setPadding(Math.round(10 * dens), Math.round(14 * dens),
                                        Math.round(10 * dens), Math.round(14 * dens));
                                GradientDrawable bg = new GradientDrawable();
                                bg.setCornerRadius(8 * dens);
                                bg.setColor(0xFF1A2030);
                                row.setBackground(bg);
                                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                                rlp.bottomMargin = Math.round(8 * dens);
                                row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        GradientDrawable d = new GradientDrawable();
                                        d.setCornerRadius(8 * dens);
                                        d.setColor(hasFocus ? 0xFF3A4A72 : 0xFF1A2030);
                                        v.setBackground(d);
                                    }
                                });
                                row.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playItem(act, ep);
                                    }
                                });
                                posterGrid.addView(row, rlp);
                            }
                            // Focus goes to the back row so a remote user lands on it first.
                            back.requestFocus();
                        }
                    });
                } catch (Throwable t) {
                    MAIN.post(new Runnable() {
                        public void run() {
                            showProgress(act, false);
                            Toast.makeText(act, "Falha ao abrir episódios.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    public static void playMedia(final Activity act, final Object item, final String title, final String progKey,
            final long resumeMs, final int nextEpId, final int detailId, final boolean fromSeries) {
        try {
            // Progress of the item still playing is saved before prepareForNewMedia and the field
            // writes below replace it.
            if (playbackActive) {
                try {
                    VodPlayerController.saveProgressNow(act);
                } catch (Throwable ignored) {
                }
            }
            try {
                VodPlayerController.prepareForNewMedia(act);
            } catch (Throwable ignored) {
            }
            // A null title falls back to "FILME" and a null key to an empty string, so
            // retryLastPlayback never passes nulls back in.
            playbackTitle = title != null ? title : "FILME";
            playbackProgressKey = progKey != null ? progKey : "";
            playbackNextEpisodeId = nextEpId;
            playbackDetailId = detailId;
            playbackFromSeries = fromSeries;
            playbackItem = item;
            playbackResumeMs = resumeMs;
            // Mode 2 marks series playback and mode 1 marks movies. playItem later reads this to
            // choose the progress key.
            if (fromSeries) {
                mode = 2;
            } else {
                mode = 1;
            }
            // playbackGen is bumped before playGen is captured below, so every earlier pending
            // task sees a mismatch.
            playbackGen++;
            playbackActive = true;
            // skipFailoverReset only suppresses the reset for a single call. It is cleared right
            // after, whether or not it was set.
            if (!skipFailoverReset) {
                resetExtensionFailover();
            }
            skipFailoverReset = false;
            try {
                VodPlayMetrics.onPlayClick(playbackTitle);
            } catch (Throwable ignored) {
            }
            enterPlaybackFullscreen(act);
            hideVodPanel(act);
            try {
                hideChannelPanelsCompletely(act);
            } catch (Throwable ignored) {
            }
            try {
                HomeController.hide(act);
            } catch (Throwable ignored) {
            }
            try {
                VodDetailController.hide(act);
            } catch (Throwable ignored) {
            }
            hideVodPanel(act);
            try {
                hideChannelPanelsCompletely(act);
            } catch (Throwable ignored) {
            }
            View ch = findByName(act, "channelsContent");
            if (ch != null) {
                ch.setVisibility(View.GONE);
            }
            View headerBar = findByName(act, "headerBar");
            if (headerBar != null) {
                headerBar.setVisibility(View.GONE);
            }
            VodPlayerController.attach(act);
            showPlaybackBufferSpinner(act, true);
            // The values are snapshotted into finals so the background task and the stream start
            // use this call's values, even if another call overwrites the static fields.
            final String playTitle = playbackTitle;
            final long playResumeMs = resumeMs;
            final int playNextEpId = nextEpId;
            final String playProgKey = progKey;
            final int playGen = playbackGen;
            final Object playItem = item;
            final boolean playFromSeries = fromSeries;
            try {
                peekExtBeforePlay(act, playItem, playFromSeries);
            } catch (Throwable ignored) {
            }
            startCinemaPlayStream(act, playItem, playGen, playTitle, playResumeMs, playNextEpId, playProgKey);
            IO.execute(new Runnable() {
                public void run() {
                    try {
                        // The stream check runs off the main thread and is dropped if playback
                        // stopped or a newer playMedia call bumped playbackGen after this one was
                        // queued.
                        if (!playbackActive || playGen != playbackGen) {
                            return;
                        }
                        ensureExtBeforePlay(act, playItem, playFromSeries);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable t) {
            showPlaybackBufferSpinner(act, false);
            Log.e("XPlayVod", "playMedia failed", t);
            // playbackActive is forced true so the player screen can show its unavailable state.
            // It is put back to false only if even that fails, and then a toast is shown instead.
            playbackActive = true;
            try {
                enterPlaybackFullscreen(act);
                VodPlayerController.attach(act);
                VodPlayerController.showUnavailable(act);
            } catch (Throwable ignored) {
                playbackActive = false;
                Toast.makeText(act, "Não foi possível reproduzir.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startCinemaPlayStream(Activity act, Object item, int playGen, String playTitle,
            long playResumeMs, int playNextEpId, String playProgKey) {
        try {
            Method playStream = act.getClass().getDeclaredMethod(
                    "playStream",
                    Class.forName("com.zendavex.br.data.LiveStream"),
                    boolean.class);
            playStream.setAccessible(true);
            playStream.invoke(act, item, Boolean.TRUE);
            try {
                VodPlayMetrics.onPlayerPrepare();
            } catch (Throwable ignored) {
            }
            try {
                Field phField = act.getClass().getDeclaredField("playerHolder");
                phField.setAccessible(true);
                Object holder = phField.get(act);
                View pv = findByName(act, "playerView");
                if (holder != null && pv != null) {
                    // getMethod needs the exact parameter type. The view's runtime class is tried
                    // first, then the PlayerView class in case attach is declared against that
                    // type instead.
                    try {
                        holder.getClass().getMethod("attach", pv.getClass()).invoke(holder, pv);
                    } catch (Throwable ignored) {
                        try {
                            Class<?> pvCls = Class.forName("androidx.media3.ui.PlayerView");
                            holder.getClass().getMethod("attach", pvCls).invoke(holder, pv);
                        } catch (Throwable ignored2) {
                        }
                    }
                }
                if (holder != null) {
                    try {
                        Field engField = holder.getClass().getDeclaredField("liveEngine");
                        engField.setAccessible(true);
                        Object engine = engField.get(holder);
                        if (engine != null) {
                            engine.getClass().getMethod("stop").invoke(engine);
                        }
                    } catch (Throwable ignored) {
                    }
                    Object p = holder.getClass().getMethod("getPlayer").invoke(holder);
                    if (p != null) {
                        try {
                            p.getClass().getMethod("setVolume", float.class).invoke(p, 1f);
                        } catch (Throwable ignored) {
                        }
                        // The player is left paused here. The seek below is applied before play is
                        // requested.
                        p.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(p, Boolean.FALSE);
                        long vodSeek = cinemaResumeMsForPlay();
                        // Seeking only happens for a resume point of at least 10 seconds. Anything
                        // shorter starts from the beginning. The position comes from
                        // cinemaResumeMsForPlay, not from the playResumeMs argument.
                        if (vodSeek >= 10000L) {
                            p.getClass().getMethod("seekTo", long.class).invoke(p, vodSeek);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            View pvDisplay = findByName(act, "playerView");
            if (pvDisplay != null) {
                pvDisplay.setVisibility(View.VISIBLE);
                pvDisplay.setAlpha(1f);
                pvDisplay.bringToFront();
            }
            View headerBar = findByName(act, "headerBar");
            View ch = findByName(act, "channelsContent");
            if (headerBar != null) {
                headerBar.setVisibility(View.GONE);
            }
            if (ch != null) {
                ch.setVisibility(View.GONE);
            }
            // Playback may have been stopped while the reflective calls above ran. If so, the
            // spinner is hidden and the pending start is aborted instead of starting the player.
            if (!playbackActive) {
                showPlaybackBufferSpinner(act, false);
                abortPendingPlayback(act);
                return;
            }
            VodPlayerController.start(act, playTitle, playResumeMs, playNextEpId, playProgKey);
        } catch (Throwable t) {
            Log.e("XPlayVod", "startCinemaPlayStream", t);
            try {
                VodPlayerController.showUnavailable(act);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void retryLastPlayback(final Activity act) {
        if (act == null) {
            return;
        }
        Object item = playbackItem;
        // Without a remembered item there is nothing to retry, so playback is exited instead.
        if (item == null) {
            try {
                exitPlayback(act);
            } catch (Throwable ignored) {
            }
            return;
        }
        playMedia(act, item, playbackTitle, playbackProgressKey,
                playbackResumeMs, playbackNextEpisodeId, playbackDetailId, playbackFromSeries);
    }

    private static void playItem(Activity act, Object item) {
        String name = "FILME";
        int id = 0;
        try {
            Object n = item.getClass().getMethod("getName").invoke(item);
            if (n != null) {
                name = String.valueOf(n);
            }
            // Throws unless getStreamId returns a non-null Integer, and then id keeps its default.
            id = (Integer) item.getClass().getMethod("getStreamId").invoke(item);
        } catch (Throwable ignored) {
        }
        // The progress key depends on the current mode, not on the item. If reflection fails, the
        // id stays 0 and the key is built for id 0.
        String key = mode == 2
                ? VodProgressStore.episodeKey(id)
                : VodProgressStore.movieKey(id);
        long resume = VodProgressStore.getPositionMs(act, key);
        playMedia(act, item, name, key, resume, -1, id, mode == 2);
    }

    /**
     * id must not be null. The default "SÉRIES" or "FILMES" title is returned when the categories
     * are missing or none match.
     */
    private static String findCatName(String id) {
        List<?> cats = catsForMode();
        if (cats == null) {
            return mode == 2 ? "SÉRIES" : "FILMES";
        }
        for (int i = 0; i < cats.size(); i++) {
            try {
                Object cat = cats.get(i);
                String cid = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                if (id.equals(cid)) {
                    return String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                }
            } catch (Throwable ignored) {
            }
        }
        return mode == 2 ? "SÉRIES" : "FILMES";
    }

    private static boolean perfConstrained() {
        try {
            if (UiPerfMode.isLowMemoryProfile() || UiPerfMode.isMemoryTightBox()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Reflective second attempt. It is used if the direct calls threw, or if both returned
        // false.
        try {
            Class<?> c = Class.forName("com.zendavex.br.inject.UiPerfMode");
            Object r = c.getMethod("isConstrained").invoke(null);
            if (r instanceof Boolean) {
                return (Boolean) r;
            }
        } catch (Throwable ignored) {
        }
        // Reached when neither check gives an answer, so the device is treated as constrained by
        // default.
        return true;
    }

    private static ExecutorService imgExecutor() {
        ExecutorService e = IMG;
        if (e != null) return e;
        // Double-checked creation. IMG is volatile, so the pool is built once and other threads
        // see it fully constructed.
        synchronized (VodCatalogController.class) {
            e = IMG;
            if (e == null) {
                int th = 2;
                try {
                    Object o = Class.forName("com.zendavex.br.inject.UiPerfMode")
                            .getMethod("posterThreads").invoke(null);
                    // A thread count from UiPerfMode is floored at 1. Without one, the pool keeps
                    // the default of 2.
                    if (o instanceof Integer) th = Math.max(1, (Integer) o);
                } catch (Throwable ignored) {}
                e = Executors.newFixedThreadPool(th);
                IMG = e;
            }
            return e;
        }
    }

    private static int posterCacheMax() {
        try {
            Object n = Class.forName("com.zendavex.br.inject.UiPerfMode")
                    .getMethod("posterCacheMax").invoke(null);
            if (n instanceof Integer) return Math.max(6, (Integer) n);
        } catch (Throwable ignored) {}
        // A value from UiPerfMode is floored at 6. Without one, the limit is 24 entries when
        // perfConstrained() is true and 120 otherwise.
        return perfConstrained() ? 24 : 120;
    }

    private static void putPosterCache(String key, Bitmap bm) {
        if (key == null || bm == null) return;
        posterCache.put(key, bm);
        // The limit is read again on every put, so a changed UiPerfMode value applies on the next
        // insert.
        if (posterCache.size() > posterCacheMax()) trimPosterCache(false);
    }

    public static void trimPosterCache(boolean clearAll) {
        if (clearAll) {
            try { posterCache.clear(); } catch (Throwable ignored) {}
            return;
        }
        int keep = posterCacheMax();
        trimPosterCacheTo(keep);
    }

    public static void trimPosterCacheSoft() {
        // Keeps half the normal limit, but never fewer than 10. A limit of 120 keeps 60, 24 keeps
        // 12, and 6 keeps 10.
        int keep = Math.max(10, posterCacheMax() / 2);
        trimPosterCacheTo(keep);
    }

    private static void trimPosterCacheTo(int keep) {
        try {
            if (keep <= 0) { posterCache.clear(); return; }
            int removeN = posterCache.size() - keep;
            if (removeN <= 0) return;
            final int[] left = {removeN};
            final java.util.ArrayList<String> victims = new java.util.ArrayList<>();
            // Victims are the first entries in the map's iteration order. That order follows
            // hashing, not insertion or last use.
            posterCache.forEach((k, b) -> {
                if (left[0] <= 0) return;
                victims.add(k);
                left[0]--;
            });
            for (int i = 0; i < victims.size(); i++) {
                posterCache.remove(victims.get(i));
            }
        } catch (Throwable t) {
            try { posterCache.clear(); } catch (Throwable ignored) {}
        }
    }


    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    private static boolean itemMatchesCategory(Object item, String selected) {
        if (item == null || selected == null || selected.isEmpty()) return false;
        try {
            Object catObj = item.getClass().getMethod("getCategoryId").invoke(item);
            if (catObj == null) return false;
            String a = normCatId(String.valueOf(catObj));
            String b = normCatId(selected);
            // An empty normalized id never matches, even when the selection normalizes to empty as
            // well.
            return !a.isEmpty() && a.equals(b);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns 0 for a missing key, JSON null, an empty string or an unparseable value. A numeric
     * 12.7 gives 12, but the string "12.7" gives 0.
     */
    private static int jsonInt(JSONObject o, String key) {
        try {
            if (o == null || !o.has(key) || o.isNull(key)) return 0;
            Object v = o.get(key);
            if (v instanceof Number) return ((Number) v).intValue();
            String s = String.valueOf(v).trim();
            if (s.isEmpty()) return 0;
            return Integer.parseInt(s);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * When category_id is an array, its first element is used. An empty array, or the text "null",
     * falls through to the first element of category_ids.
     */
    private static String jsonCategoryId(JSONObject o) {
        try {
            if (o == null) return null;
            if (o.has("category_id") && !o.isNull("category_id")) {
                Object v = o.get("category_id");
                if (v instanceof JSONArray) {
                    JSONArray a = (JSONArray) v;
                    if (a.length() > 0) return String.valueOf(a.opt(0));
                } else {
                    String s = String.valueOf(v).trim();
                    if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
                }
            }
            JSONArray ids = o.optJSONArray("category_ids");
            return ids != null && ids.length() > 0 ? String.valueOf(ids.opt(0)) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static JSONArray extractSeriesArray(String body) throws Exception {
        String s = body.trim();
        if (s.startsWith("[")) return new JSONArray(s);
        if (s.startsWith("{")) {
            JSONObject root = new JSONObject(s);
            // The first of these keys that holds an array wins. Any other body shape gives an
            // empty array.
            String[] keys = {"series", "data", "results", "streams", "list"};
            for (int i = 0; i < keys.length; i++) {
                JSONArray a = root.optJSONArray(keys[i]);
                if (a != null) return a;
            }
        }
        return new JSONArray();
    }

    /**
     * Carrega uma amostra pequena do catálogo.
     * Lê primeiro o cache em disco de “Lançamentos” / “Todos”; senão recorta o JSON salvo nas preferências.
     */
    public static List loadLimitedCatalogSample(Context ctx, boolean series, int maxItems) {
        // The cap is clamped to 4..48, so maxItems 100 gives 48 and maxItems 2 gives 4.
        int cap = Math.max(4, Math.min(maxItems, 48));
        try {
            String raw = VodCategoryDiskCache.load(series, "__lancamentos__");
            // A body shorter than 8 characters counts as empty, and "__todos__" is tried instead.
            if (raw == null || raw.length() < 8) {
                raw = VodCategoryDiskCache.load(series, "__todos__");
            }
            if (raw != null && raw.length() >= 8) {
                return trimCatalogSample(series ? parseSeriesList(raw) : parseVodList(raw), cap, series);
            }
        } catch (Throwable ignored) {}
        try {
            if (ctx == null) return java.util.Collections.emptyList();
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            String key = series ? "series_list_json" : "vod_streams_json";
            String raw = sp.getString(key, null);
            if (raw == null || raw.length() < 8) return java.util.Collections.emptyList();
            // Não parsear coleções gigantes inteiras: pega só os primeiros N objetos do array.
            String clipped = clipJsonArray(raw, Math.max(cap * 12, 96));
            return trimCatalogSample(series ? parseSeriesList(clipped) : parseVodList(clipped), cap, series);
        } catch (Throwable t) {
            Log.w("XPlayVod", "loadLimitedCatalogSample: " + t.getMessage());
            return java.util.Collections.emptyList();
        }
    }

    /**
     * Keeps items in source order until the cap is reached. It skips items that isAdultCatalogItem
     * accepts and items whose poster URL is shorter than 8 characters.
     */
    private static java.util.List trimCatalogSample(java.util.List<?> src, int cap, boolean series) {
        if (src == null || src.isEmpty()) return java.util.Collections.emptyList();
        java.util.ArrayList<Object> out = new java.util.ArrayList<>(Math.min(cap, src.size()));
        for (int i = 0; i < src.size() && out.size() < cap; i++) {
            Object item = src.get(i);
            if (isAdultCatalogItem(item, series)) continue;
            String poster = posterUrlOf(item);
            if (poster == null || poster.trim().length() < 8) continue;
            out.add(item);
        }
        return out;
    }

    /** Recorta array JSON top-level `[{...},...]` sem ler o resto da string. */
    private static String clipJsonArray(String body, int maxObjects) {
        if (body == null) return "[]";
        String s = body.trim();
        if (!s.startsWith("[") || maxObjects <= 0) return "[]";
        int depth = 0;
        int start = 1;
        int objects = 0;
        boolean inStr = false;
        boolean esc = false;
        // Walks the text after the opening bracket and counts top-level objects by brace depth,
        // ignoring braces inside quoted strings and after backslash escapes. With maxObjects 2,
        // "[{a},{b},{c}]" becomes "[{a},{b}]".
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (esc) { esc = false; continue; }
                if (c == '\\') { esc = true; continue; }
                if (c == '"') inStr = false;
                continue;
            }
            if (c == '"') { inStr = true; continue; }
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) {
                    objects++;
                    if (objects >= maxObjects) {
                        return new StringBuilder(i + 2).append(s, 0, i + 1).append(']').toString();
                    }
                }
            }
        }
        // If there are fewer than maxObjects objects, the whole array is returned, but only when
        // it is at most 2,000,000 characters; anything longer yields "[]".
        return s.length() <= 2_000_000 ? s : "[]";
    }

    private static java.util.List parseVodList(String body) throws Exception {
        java.util.ArrayList out = new java.util.ArrayList();
        if (body == null || body.trim().isEmpty()) return out;
        JSONArray arr = extractCatalogArray(body, false);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // Entries typed "series" are kept out of the movie list.
            if ("series".equalsIgnoreCase(o.optString("stream_type", ""))) continue;
            int id = jsonInt(o, "stream_id");
            if (id <= 0) continue;
            String name = o.optString("name", "Filme " + id);
            String icon = o.optString("stream_icon", null);
            // The icon fallback order is stream_icon, then cover, then cover_big. parseSeriesList
            // checks cover first.
            if (icon == null || icon.trim().isEmpty()) icon = o.optString("cover", null);
            if (icon == null || icon.trim().isEmpty()) icon = o.optString("cover_big", null);
            out.add(newLiveStream(id, name, icon, jsonCategoryId(o), null));
        }
        return out;
    }

    private static JSONArray extractCatalogArray(String body, boolean series) throws Exception {
        String s = body.trim();
        if (s.startsWith("[")) return new JSONArray(s);
        if (s.startsWith("{")) {
            JSONObject root = new JSONObject(s);
            // Key order decides which array is used when a body carries several of them.
            String[] keys = series
                    ? new String[]{"series", "data", "results", "streams", "list"}
                    : new String[]{"movies", "vod", "streams", "data", "results", "list"};
            for (int i = 0; i < keys.length; i++) {
                JSONArray a = root.optJSONArray(keys[i]);
                if (a != null) return a;
            }
        }
        return new JSONArray();
    }

    private static java.util.List parseSeriesList(String body) throws Exception {
        java.util.ArrayList out = new java.util.ArrayList();
        if (body == null || body.trim().isEmpty()) return out;
        JSONArray arr = extractCatalogArray(body, true);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            int id = jsonInt(o, "series_id");
            // The id is taken from the first of series_id, stream_id and id that is positive.
            // Items with none of these are skipped.
            if (id <= 0) id = jsonInt(o, "stream_id");
            if (id <= 0) id = jsonInt(o, "id");
            if (id <= 0) continue;
            String name = o.optString("name", "Série " + id);
            String cover = o.optString("cover", null);
            if (cover == null || cover.trim().isEmpty()) cover = o.optString("stream_icon", null);
            if (cover == null || cover.trim().isEmpty()) cover = o.optString("cover_big", null);
            out.add(newLiveStream(id, name, cover, jsonCategoryId(o), null));
        }
        return out;
    }

    private static java.util.List parseSeriesEpisodes(String body) throws Exception {
        java.util.ArrayList out = new java.util.ArrayList();
        if (body == null || body.trim().isEmpty()) return out;
        JSONObject root = new JSONObject(body);
        JSONObject episodes = root.optJSONObject("episodes");
        if (episodes == null) return out;
        java.util.ArrayList<String> seasons = new java.util.ArrayList<String>();
        java.util.Iterator<?> keys = episodes.keys();
        while (keys.hasNext()) seasons.add(String.valueOf(keys.next()));
        // Season keys sort numerically. Keys that are not integers sort as 0, so they come before
        // season 1.
        Collections.sort(seasons, new Comparator() {
            @Override public int compare(Object a, Object b) {
                int ia = 0;
                int ib = 0;
                try { ia = Integer.parseInt(String.valueOf(a)); } catch (Throwable ignored) {}
                try { ib = Integer.parseInt(String.valueOf(b)); } catch (Throwable ignored) {}
                return ia - ib;
            }
        });
        for (int si = 0; si < seasons.size(); si++) {
            String season = String.valueOf(seasons.get(si));
            JSONArray arr = episodes.optJSONArray(season);
            if (arr == null) continue;
            int seasonNumber = 0;
            try { seasonNumber = Integer.parseInt(season); } catch (Throwable ignored) {}
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                int id = 0;
                if (o.has("id") && !o.isNull("id")) {
                    Object v = o.get("id");
                    if (v instanceof Number) id = ((Number) v).intValue();
                    else {
                        try { id = Integer.parseInt(String.valueOf(v)); } catch (Throwable ignored) {}
                    }
                }
                if (id <= 0) continue;
                // A missing episode_num falls back to the 1-based position inside the season
                // array.
                int n = o.optInt("episode_num", i + 1);
                String title = o.optString("title", "Episódio " + n);
                String ext = o.optString("container_extension", "mp4");
                if (ext == null || ext.trim().isEmpty()) ext = "mp4";
                // The container extension is stored by episode id in a map shared by all series,
                // so a repeated id overwrites the earlier value. An empty extension becomes "mp4".
                episodeExt.put(id, ext);
                // The label reads like "T1 E3 · Title", and the season key is passed in the
                // category slot.
                out.add(newLiveStream(id, "T" + seasonNumber + " E" + n + " · " + title, null, season, null));
            }
        }
        return out;
    }

    /**
     * This reflective constructor needs exactly (int, String, String, String, String) on
     * LiveStream.
     */
    private static Object newLiveStream(int streamId, String name, String icon, String categoryId, String format) throws Exception {
        Class<?> c = Class.forName("com.zendavex.br.data.LiveStream");
        return c.getConstructor(int.class, String.class, String.class, String.class, String.class)
                .newInstance(streamId, name, icon, categoryId, format);
    }

    private static Object newXtream() throws Exception {
        Class<?> c = Class.forName("com.zendavex.br.network.XtreamRepository");
        return c.getConstructor().newInstance();
    }

    private static Object newPrefs(Context ctx) throws Exception {
        Class<?> c = Class.forName("com.zendavex.br.data.Prefs");
        return c.getConstructor(Context.class).newInstance(ctx);
    }

    private static Object readSession(Context ctx, Object prefs) {
        try {
            // getDeclaredField only looks at the context's own class, not its superclasses. When
            // that field is absent or null, the session comes from prefs.getSession().
            Field f = ctx.getClass().getDeclaredField("session");
            f.setAccessible(true);
            Object s = f.get(ctx);
            if (s != null) return s;
        } catch (Throwable ignored) {}
        try {
            return prefs.getClass().getMethod("getSession").invoke(prefs);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void showProgress(Activity activity, boolean show) {
        // mainProgress and bufferSpinnerCorner are hidden whatever show is. Only bufferSpinner
        // follows the flag.
        View progress = findByName(activity, "mainProgress");
        if (progress != null) progress.setVisibility(View.GONE);
        View bufCorner = findByName(activity, "bufferSpinnerCorner");
        if (bufCorner != null) bufCorner.setVisibility(View.GONE);
        View buf = findByName(activity, "bufferSpinner");
        if (buf != null) {
            if (show) {
                try { buf.setAlpha(1.0f); } catch (Throwable ignored) {}
                buf.setVisibility(View.VISIBLE);
                buf.bringToFront();
                try { LiveAdaptiveSpeedOverlay.attach(activity); } catch (Throwable ignored) {}
            } else {
                buf.setVisibility(View.GONE);
                try { LiveAdaptiveSpeedOverlay.forceHide(activity); } catch (Throwable ignored) {}
            }
        }
    }

    private static void showPlaybackBufferSpinner(Activity activity, boolean show) {
        if (activity == null) return;
        View corner = findByName(activity, "bufferSpinnerCorner");
        View modal = findByName(activity, "bufferSpinner");
        if (show) {
            // The corner spinner is preferred, and the modal is used only when the corner view is
            // absent. Hiding always clears both.
            if (corner != null) {
                try { corner.setAlpha(1.0f); } catch (Throwable ignored) {}
                corner.setVisibility(View.VISIBLE);
                corner.bringToFront();
            } else if (modal != null) {
                try { modal.setAlpha(1.0f); } catch (Throwable ignored) {}
                modal.setVisibility(View.VISIBLE);
                modal.bringToFront();
            }
            try { LiveAdaptiveSpeedOverlay.attach(activity); } catch (Throwable ignored) {}
        } else {
            if (corner != null) corner.setVisibility(View.GONE);
            if (modal != null) modal.setVisibility(View.GONE);
            try { LiveAdaptiveSpeedOverlay.forceHide(activity); } catch (Throwable ignored) {}
        }
    }

    /** Mostra os spinners nativos de buffer (canto ou, na falta dele, o modal). */
    public static void showNativeBufferSpinners(Activity activity) {
        showPlaybackBufferSpinner(activity, true);
    }

    public static void hideNativeBufferSpinners(Activity activity) {
        showPlaybackBufferSpinner(activity, false);
    }

    private static void highlightTabs(Activity activity) {
        try {
            View[] header = collectHeaderChain(activity);
            for (int i = 0; i < header.length; i++) {
                View b = header[i];
                if (b == null) continue;
                b.setSelected(false);
                b.setActivated(false);
                applyTabLabelAlpha(b, 0.72f);
            }
            View active = null;
            // Precedence order: the streaming hub, then mode 1, 2, 4 or the match-day session,
            // then mode 5 or the music session, then the start tab. Every other case also falls
            // back to the start tab.
            if (StreamingHubController.isShowing() || StreamingHubController.isBrowseActive()) {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_streaming");
                if (active == null) active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            } else if (mode == 1) {
                // In mode 1, the kids tab is lit instead of the movies tab while kidsActive()
                // holds.
                active = activity.getWindow().getDecorView().findViewWithTag(kidsActive() ? "xplay_btn_kids" : "xplay_btn_filmes");
            } else if (mode == 2) {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_series");
            } else if (mode == 4 || JogosDoDiaScreen.isSessionActive()) {
                active = findByName(activity, "btnFutebol");
            } else if (mode == 5 || playMusicSessionActive()) {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_play_music");
            } else if (mode == 3 || mode == 0 || HomeController.isVisible()) {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            } else {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            }
            if (active != null) {
                applyTabLabelAlpha(active, 1.0f);
            }
            // The padding is 18dp converted to pixels, for example 54px at density 3.0.
            float pad = activity.getResources().getDisplayMetrics().density * 18f;
            refreshHeaderChrome(activity, pad);
        } catch (Throwable ignored) {
        }
    }

    private static void applyNavPill(View b, boolean sel) {
        if (b == null) return;
        // Limpa o fundo quando a view não está em foco.
        if (!b.isFocused()) {
            b.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }

    private static void applyTabLabelAlpha(View b, float a) {
        try {
            if (b instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) b;
                // Only direct TextView children are dimmed. Deeper labels keep their alpha.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View ch = vg.getChildAt(i);
                    if (ch instanceof TextView) ch.setAlpha(a);
                }
            } else if (b instanceof TextView) {
                b.setAlpha(a);
            }
        } catch (Throwable ignored) {
        }
    }

    private static View findByName(Activity activity, String name) {
        int id;
        if (PerfFlags.legacy("ids")) {
            id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        } else {
            // Resource ids are cached by name, including misses stored as 0, so a missing view
            // costs one lookup. The legacy "ids" flag bypasses the cache.
            Integer cached = ID_BY_NAME.get(name);
            if (cached == null) {
                cached = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                ID_BY_NAME.put(name, cached);
            }
            id = cached;
        }
        return id == 0 ? null : activity.findViewById(id);
    }

    private static void setIntField(Object target, String name, int value) {
        try {
            // getField only sees public fields. A missing field or a wrong type is ignored
            // silently.
            Field f = target.getClass().getField(name);
            f.setInt(target, value);
        } catch (Throwable ignored) {
        }
    }
}
