/*
 * Runs the live TV screen. It restores a session from prefs, loads the live categories and streams
 * first from the prefs cache and then from the server, and binds them into the category, channel
 * and search lists that lead to playback through PlayerHolder. Menus, overlays and the Jogos do
 * dia screen are largely handed to static controllers in the inject package, which are called at
 * fixed hook points such as category selection, play requests and key dispatch. Work runs on a
 * single IO executor or a four-thread EPG pool, and results are posted back to the main thread
 * with runOnUiThread. A subscription watchdog on the main handler runs from onResume until onStop,
 * and onDestroy cancels pending callbacks and shuts both executors down.
 */
package com.zendavex.br.ui

import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zendavex.br.R
import com.zendavex.br.data.AppInfoModel
import com.zendavex.br.data.ChannelEpg
import com.zendavex.br.data.LiveCategory
import com.zendavex.br.data.LiveStream
import com.zendavex.br.data.Prefs
import com.zendavex.br.data.Session
import com.zendavex.br.data.SubscriptionGuard
import com.zendavex.br.data.UiCategory
import com.zendavex.br.inject.AccountOverlayController
import com.zendavex.br.inject.AdultContentController
import com.zendavex.br.inject.AppBackgroundExit
import com.zendavex.br.inject.BootSyncHelper
import com.zendavex.br.inject.CategoryDisplayName
import com.zendavex.br.inject.ChannelGridScaler
import com.zendavex.br.inject.ChannelListFocusGuard
import com.zendavex.br.inject.DnsProtectionEngine
import com.zendavex.br.inject.EpgPrefetchHelper
import com.zendavex.br.inject.FocusStabilityGuard
import com.zendavex.br.inject.HomeController
import com.zendavex.br.inject.InterfaceScaleManager
import com.zendavex.br.inject.JogosDoDiaChannels
import com.zendavex.br.inject.JogosDoDiaScreen
import com.zendavex.br.inject.JogosLivePlay
import com.zendavex.br.inject.LiveBrowseMiniPlayer
import com.zendavex.br.inject.LiveBrowsePreviewFit
import com.zendavex.br.inject.LiveGridFocusRestore
import com.zendavex.br.inject.LivePlaybackHelper
import com.zendavex.br.inject.NoticeBannerController
import com.zendavex.br.inject.OpeningNoticeController
import com.zendavex.br.inject.OverlayController
import com.zendavex.br.inject.PanelCategoriesSync
import com.zendavex.br.inject.PanelEpgUrls
import com.zendavex.br.inject.PanelMenuController
import com.zendavex.br.inject.ParentalControlController
import com.zendavex.br.inject.SideSearchPanelController
import com.zendavex.br.inject.UiPerfMode
import com.zendavex.br.inject.VodCatalogController
import com.zendavex.br.inject.VodHubController
import com.zendavex.br.network.XtreamRepository
import com.zendavex.br.player.PlayerHolder
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Main screen activity. Its fields hold the loaded catalog, the indexes derived from it and the
 * visibility state of each overlay layer.
 */
class MainActivity : AppCompatActivity() {
    /**
     * showTab maps a FUTEBOL request to CANAIS before storing it, so key and back handling branch
     * on currentTab rather than on the tab that was asked for.
     */
    private enum class Tab { CANAIS, FUTEBOL }

    val prefs by lazy { Prefs(applicationContext) }
    private val xtream = XtreamRepository()
    private val gson = Gson()
    /**
     * Four threads let short-EPG fetches for several channels run in parallel. Results land in
     * epgCache, which is concurrent for that reason.
     */
    private val epgExecutor = Executors.newFixedThreadPool(4)
    /**
     * Single thread, so tasks run in submit order. The EPG cache load queued in onCreate therefore
     * finishes before the catalog load queued later in onCreate. The executor also runs QR
     * encoding, server refreshes, cache clearing and EPG persistence.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that carries the subscription watchdog, the EPG debounce and the delayed
     * EPG persistence. onStop and onDestroy remove these callbacks from it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var playerHolder: PlayerHolder
    private lateinit var playerView: PlayerView
    private lateinit var headerBar: View
    private lateinit var categoryList: RecyclerView
    private lateinit var channelList: RecyclerView
    private lateinit var txtCategoryTitle: TextView
    private lateinit var txtPagination: TextView
    private lateinit var txtEpgChannel: TextView
    private lateinit var txtEpgNow: TextView
    private lateinit var txtEpgNowTime: TextView
    private lateinit var txtEpgNext: TextView
    private lateinit var txtEpgNextTime: TextView
    private lateinit var txtEpgDesc: TextView
    private lateinit var mainProgress: View
    private lateinit var bufferSpinner: View
    private lateinit var bufferSpinnerCorner: View
    private lateinit var channelsContent: View
    private lateinit var futebolContainer: View

    private lateinit var sideAppMenu: View
    private lateinit var sideMenuList: RecyclerView
    private lateinit var sideMenuPanel: View
    private lateinit var txtSideMenuVersion: TextView
    private lateinit var txtSidePanelTitle: TextView
    private lateinit var txtSidePanelBody: TextView
    private lateinit var imgSidePanelQr: ImageView
    private lateinit var btnSidePanelAction: Button

    private lateinit var searchOverlay: View
    private lateinit var txtSearchQuery: TextView
    private lateinit var searchAlphabet: GridLayout
    private lateinit var searchResultList: RecyclerView

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var sideMenuAdapter: SideMenuAdapter

    /**
     * Null means no usable credentials. onCreate then opens the login screen and skips the rest of
     * setup.
     */
    private var session: Session? = null
    private var apiCategories: List<LiveCategory> = emptyList()
    private var streams: List<LiveStream> = emptyList()
    /**
     * Built by setStreams from streams. If two streams share an id, the later one in the list
     * wins.
     */
    private var streamsById: Map<Int, LiveStream> = emptyMap()
    /**
     * Keyed by categoryId, with null ids grouped under the empty string. filterStreams uses it for
     * real (non-virtual) categories.
     */
    private var streamsByCategory: Map<String, List<LiveStream>> = emptyMap()
    private lateinit var searchAdapter: ChannelAdapter
    private var uiCategories: List<UiCategory> = emptyList()
    private var selectedCategory: UiCategory? = null
    /**
     * The list currently shown in channelList. Pagination text, the startup selection index and
     * channel zapping all index into it.
     */
    private var filteredStreams: List<LiveStream> = emptyList()
    private var currentStream: LiveStream? = null
    private var currentTab = Tab.CANAIS
    /**
     * True while the browse UI (header and channel lists) is shown over the player. It decides
     * which buffering spinner appears, whether closing menus hides the header, and whether D-pad
     * keys zap channels.
     */
    private var overlayVisible = false
    private var jogosFragment: JogosFragment? = null
    private var searchQuery = ""
    private var selectedSideAction = SideMenuAction.ACCOUNT
    /**
     * Reset to null at the start of every renderSidePanel call, so the panel button only runs an
     * action set by the panel now shown.
     */
    private var sidePanelAction: (() -> Unit)? = null
    /**
     * Filled on the first renderSidePanel call from prefs.appInfo and reused afterwards, so later
     * changes to prefs.appInfo are not seen by the side panel.
     */
    private var cachedAppInfo: AppInfoModel? = null
    /**
     * Content and bitmap of the last encoded support QR, so the same content is not encoded again
     * each time the support panel is rendered.
     */
    private var cachedQrContent: String? = null
    private var cachedQrBitmap: Bitmap? = null

    /** Bloqueia o foco do conteudo de fundo enquanto menus estao abertos. */
    private fun setBackgroundFocusBlocked(blocked: Boolean) {
        val mode = if (blocked) 393216 else 262144 // FOCUS_BLOCK_DESCENDANTS vs AFTER_DESCENDANTS
        (channelsContent as? ViewGroup)?.descendantFocusability = mode
        (futebolContainer as? ViewGroup)?.descendantFocusability = mode
    }
    /**
     * Short EPG per streamId. It is written from the EPG pool and from the IO executor and read on
     * the main thread by the list label callbacks.
     */
    private val epgCache = ConcurrentHashMap<Int, ChannelEpg>()
    /**
     * Holds the stream ids with an unforced fetch in progress. add returns false for an id already
     * present, so a second unforced request for the same channel is dropped until the first
     * finishes.
     */
    private val epgInFlight: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Ten minutes. A cached entry fetched less than this long ago is served without a new network
     * call.
     */
    private val EPG_TTL_MS = 600_000L

    private val EPG_FOCUS_DEBOUNCE_MS = 120L

    /**
     * Last debounced EPG request posted to mainHandler. It is kept so a newer focus change, or
     * onDestroy, can cancel it.
     */
    private var pendingEpgRunnable: Runnable? = null

    /**
     * -1 when nothing is pending. The debounced runnable only fires if this still matches its own
     * stream.
     */
    private var pendingEpgStreamId = -1

    /**
     * A single stored instance, so removeCallbacks in schedulePersistEpgCache can cancel an
     * earlier post and restart the delay.
     */
    private val persistEpgRunnable = Runnable { persistEpgCacheNow() }

    // Guarda de expiracao de assinatura: verifica a cada 10s; ao expirar marca a sessao e sai do player.
    private val subscriptionWatchRunnable: Runnable = object : Runnable {
        // Stops quietly once the activity is finishing or destroyed, so a post left over from
        // before teardown does nothing.
        override fun run() {
            if (isFinishing || isDestroyed) return
            // Re-arms itself only when both the global guard and the stored session say not
            // expired. If either reports expiry, it falls through and does not post again.
            if (!SubscriptionGuard.isExpired()) {
                val active = prefs.session
                if (active == null || !active.isExpired()) {
                    mainHandler.postDelayed(this, 10_000)
                    return
                }
            }
            val expired = prefs.session
            // The status is rewritten only when it is not already an expired status, so the
            // session is saved at most once per expiry.
            if (expired != null && !SubscriptionGuard.isExpiredStatus(expired.status)) {
                prefs.saveSession(expired.copy(status = "Expired"))
            }
            // playerHolder can still be unassigned here, because onCreate returns before creating
            // it when the guard already reports expiry, while onResume still posts this runnable.
            // Errors from release are swallowed so navigation still happens.
            if (this@MainActivity::playerHolder.isInitialized) {
                try {
                    playerHolder.release()
                } catch (_: Throwable) {
                }
            }
            com.zendavex.br.ui.NavHelper.openSubscriptionExpired(this@MainActivity)
        }
    }

    /**
     * Incremented by each refreshFromServer call. A fetch whose number no longer matches finished
     * after a newer reload started and must not write or bind its results. Example: calls numbered
     * 1 and 2; when call 1 completes it sees 2 and returns.
     */
    private val reloadGeneration = AtomicInteger(0)

    /**
     * Set while the exit dialog exists and cleared by its dismiss listener. showExitDialog uses it
     * to avoid a second dialog, and key dispatch uses it to let the dialog take keys.
     */
    private var exitDialog: android.app.Dialog? = null

    private var parentalDialog: android.app.Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Guard: subscription expired -> block
        if (SubscriptionGuard.isExpired()) { com.zendavex.br.ui.NavHelper.openSubscriptionExpired(this); return }
        prefs.session?.let { if (it.isExpired()) { com.zendavex.br.ui.NavHelper.openSubscriptionExpired(this); return } }

        // Must come before bindViews, and bindViews before everything after it, because the setup
        // calls below all use the lateinit views.
        setContentView(R.layout.activity_main)
        com.zendavex.br.inject.VodCatalogController.onMainContentInflated(this)
        bindViews()
        // The buffering callback is routed through runOnUiThread, so the spinner views are only
        // touched on the main thread whichever thread reports buffering.
        playerHolder = PlayerHolder(this).also { holder ->
            holder.onBufferingChanged = { buffering ->
                runOnUiThread { updateBufferSpinner(buffering) }
            }
        }
        // Queued on ioExecutor before loadCachedData, so cached EPG entries are normally in memory
        // before the lists first bind and ask for EPG labels.
        loadEpgCacheFromPrefs()

        // Uses the stored session first. Otherwise it builds one from username, password and
        // serverDns, but only when all three are non-null; any missing value leaves session null.
        session = prefs.session
            ?: prefs.username?.let { u ->
                prefs.password?.let { p ->
                    prefs.serverDns?.let { dns -> Session(dns, u, p) }
                }
            }
        if (session == null) {
            com.zendavex.br.ui.NavHelper.openLogin(this)
            return
        }

        // Adapters have to exist before loadCachedData, because its UI callbacks call bindLists,
        // which submits into them.
        setupAdapters()
        setupHeader()
        setupSideMenu()
        setupSearchOverlay()
        com.zendavex.br.inject.BootSyncHelper.discardForeignLiveCatalog(this)

        // Runs in the background; the lists are bound later from its main-thread callbacks.
        loadCachedData()
        // Ensure background refresh schedule
        com.zendavex.br.inject.BootSyncHelper.scheduleBackgroundSync(this)
        com.zendavex.br.inject.OverlayController.attach(this)
        com.zendavex.br.inject.NoticeBannerController.apply(this)
            com.zendavex.br.inject.OpeningNoticeController.apply(this)
    }

    /**
     * Looks up every view used elsewhere. It has to run before any code that reads those lateinit
     * fields.
     */
    private fun bindViews() {
        playerView = findViewById(R.id.playerView)
        headerBar = findViewById(R.id.headerBar)
        categoryList = findViewById(R.id.categoryList)
        channelList = findViewById(R.id.channelList)
        txtCategoryTitle = findViewById(R.id.txtCategoryTitle)
        txtPagination = findViewById(R.id.txtPagination)
        mainProgress = findViewById(R.id.mainProgress)
        bufferSpinner = findViewById(R.id.bufferSpinner)
        bufferSpinnerCorner = findViewById(R.id.bufferSpinnerCorner)
        channelsContent = findViewById(R.id.channelsContent)
        futebolContainer = findViewById(R.id.futebolContainer)
        sideAppMenu = findViewById(R.id.sideAppMenu)
        sideMenuList = findViewById(R.id.sideMenuList)
        sideMenuPanel = findViewById(R.id.sideMenuPanel)
        txtSideMenuVersion = findViewById(R.id.txtSideMenuVersion)
        txtSidePanelTitle = findViewById(R.id.txtSidePanelTitle)
        txtSidePanelBody = findViewById(R.id.txtSidePanelBody)
        imgSidePanelQr = findViewById(R.id.imgSidePanelQr)
        btnSidePanelAction = findViewById(R.id.btnSidePanelAction)
        searchOverlay = findViewById(R.id.searchOverlay)
        txtSearchQuery = findViewById(R.id.txtSearchQuery)
        searchAlphabet = findViewById(R.id.searchAlphabet)
        searchResultList = findViewById(R.id.searchResultList)
        // Starts in fullscreen-player state: header, channel lists, side menu and search all
        // hidden, and background focus unblocked.
        hideOverlay()
    }

    private fun setupAdapters() {
        // Category click handler. It asks the parental controller first; a false result leaves the
        // selection, saved prefs and channel list unchanged.
        categoryAdapter = CategoryAdapter { cat ->
            VodCatalogController.noteCategoryUserSelect(cat)
            if (!ParentalControlController.onCategorySelected(this, cat)) return@CategoryAdapter
            selectedCategory = cat
            // Saves the category together with the current stream id, or the saved last id when it
            // is above 0, or null when neither exists.
            prefs.saveLastSelection(
                cat.id,
                currentStream?.streamId ?: prefs.lastStreamId.takeIf { it > 0 }
            )
            refreshChannelsForCategory(cat)
            restoreFocusToChannels()
        }
        // Focus only updates the position counter. Confirming a channel with a positive id is
        // handed to the mini player rather than calling playStream directly.
        channelAdapter = ChannelAdapter(
            epgLabel = { epgLabelFor(it) },
            onFocus = { _, position -> updatePagination(position) },
            onConfirm = { stream ->
                if (stream.streamId > 0) LiveBrowseMiniPlayer.onChannelConfirmed(this, stream)
            },
        )
        categoryList.layoutManager = LinearLayoutManager(this)
        channelList.layoutManager = LinearLayoutManager(this)
        categoryList.adapter = categoryAdapter
        channelList.adapter = channelAdapter
        // Rows have a fixed size and no item animator, and the number of cached row views comes
        // from UiPerfMode, so moving through long lists rebinds fewer rows.
        categoryList.setHasFixedSize(true)
        categoryList.itemAnimator = null
        categoryList.setItemViewCacheSize(UiPerfMode.categoryCacheSize())
        channelList.setHasFixedSize(true)
        channelList.itemAnimator = null
        channelList.setItemViewCacheSize(UiPerfMode.channelCacheSize())

        // Search results reuse ChannelAdapter. Confirming a result closes search, returns to the
        // channels tab and plays the stream fullscreen.
        searchAdapter = ChannelAdapter(
            epgLabel = { epgLabelFor(it) },
            onFocus = { _, _ -> },
            onConfirm = { stream ->
                if (stream.streamId > 0) {
                    hideSearchOverlay()
                    showTab(Tab.CANAIS)
                    playStream(stream, true)
                }
            }
        )
        searchResultList.layoutManager = LinearLayoutManager(this)
        searchResultList.adapter = searchAdapter
        searchResultList.setHasFixedSize(true)
        searchResultList.itemAnimator = null
        searchResultList.setItemViewCacheSize(UiPerfMode.searchCacheSize())
    }

    private fun setupHeader() {
        val activity = this
        findViewById<View>(R.id.btnMenu).setOnClickListener { activity.toggleSideMenu() }
        findViewById<View>(R.id.btnCanais).setOnClickListener { activity.showTab(Tab.CANAIS) }
        // The football header button is looked up as nullable, then hidden and made unfocusable
        // and unclickable, so D-pad navigation skips it.
        findViewById<View?>(R.id.btnFutebol)?.apply {
            visibility = View.GONE
            isClickable = false
            isFocusable = false
            setOnClickListener(null)
        }
        findViewById<View>(R.id.btnReload).setOnClickListener { activity.reloadContent() }
        findViewById<View>(R.id.btnAccount).setOnClickListener {
            com.zendavex.br.inject.AccountOverlayController.show(activity)
        }

        // Pressing D-pad down from any header button moves focus into the category list.
        val headerButtons = listOf(R.id.btnMenu, R.id.btnCanais, R.id.btnFutebol, R.id.btnReload, R.id.btnAccount)
        for (id in headerButtons) {
            findViewById<View>(id).nextFocusDownId = R.id.categoryList
        }
    }

    private fun setupSideMenu() {
        sideMenuAdapter = SideMenuAdapter(
            onFocusPanel = { item ->
                try {
                    com.zendavex.br.inject.InterfaceScaleManager.clearScalePanel(this)
                    com.zendavex.br.inject.ParentalControlController.clearParentalPanel(this)
                    com.zendavex.br.inject.SideSearchPanelController.clearSearchPanel(this)
                    selectedSideAction = item.action
                    // The interface size row shares the ABOUT action with the About row, so it is
                    // recognised by its title resource instead.
                    if (getString(item.titleRes) == getString(R.string.interface_size) || item.titleRes == R.string.interface_size) {
                        com.zendavex.br.inject.InterfaceScaleManager.renderScalePanel(this)
                        return@SideMenuAdapter
                    }
                    if (item.action == SideMenuAction.SEARCH) {
                        com.zendavex.br.inject.SideSearchPanelController.renderSearchPanel(this)
                    } else {
                        renderSidePanel(item.action)
                    }
                } catch (_: Throwable) {}
             },
            onOpenPanel = { item ->
                if (getString(item.titleRes) == getString(R.string.interface_size) || item.titleRes == R.string.interface_size) {
                    com.zendavex.br.inject.InterfaceScaleManager.renderScalePanel(this)
                    com.zendavex.br.inject.InterfaceScaleManager.focusScalePanel(this)
                } else if (item.action == SideMenuAction.SEARCH) {
                    com.zendavex.br.inject.SideSearchPanelController.renderSearchPanel(this)
                        com.zendavex.br.inject.SideSearchPanelController.focusSearchPanel(this)
                } else {
                    handleSideMenuAction(item.action)
                }
            }
        )
        sideMenuList.layoutManager = LinearLayoutManager(this)
        sideMenuList.adapter = sideMenuAdapter
        sideMenuList.setHasFixedSize(true)
        sideMenuList.itemAnimator = null
        sideMenuList.setItemViewCacheSize(UiPerfMode.sideMenuCacheSize())
        findViewById<View>(R.id.sideMenuScrim).setOnClickListener { closeSideMenu() }
        // The panel button runs whatever action the last renderSidePanel call set, and does
        // nothing when that was null.
        btnSidePanelAction.setOnClickListener { sidePanelAction?.invoke() }
        refreshSideMenuItems()
        txtSideMenuVersion.text = getString(
            R.string.about_version,
            com.zendavex.br.inject.CategoryDisplayName.installedName(this),
            com.zendavex.br.inject.CategoryDisplayName.installedCode(this)
        )
    }

    /**
     * Rebuilds the four menu rows and selects the first row whose action matches
     * selectedSideAction, or row 0 if none match. Example: the initial ACCOUNT value matches no
     * row, so index 0 (PARENTAL) is chosen, and selectedSideAction becomes PARENTAL before that
     * panel is drawn. ABOUT matches the interface size row at index 2, the first of the two ABOUT
     * rows.
     */
    private fun refreshSideMenuItems() {
        val items = buildList {
            add(SideMenuItem(SideMenuAction.PARENTAL, R.string.parental_control, R.drawable.ic_menu_info, true))
            add(SideMenuItem(SideMenuAction.CLEAR_CACHE, R.string.clear_cache, R.drawable.ic_menu_cache))
            add(SideMenuItem(SideMenuAction.ABOUT, R.string.interface_size, R.drawable.ic_menu_info, true))
            add(SideMenuItem(SideMenuAction.ABOUT, R.string.about, R.drawable.ic_menu_info, true))
        }
        val selectedIndex = items.indexOfFirst { it.action == selectedSideAction }.coerceAtLeast(0)
        sideMenuAdapter.submit(items, selectedIndex)
        selectedSideAction = items[selectedIndex].action
        renderSidePanel(selectedSideAction)
    }

    private fun setupSearchOverlay() {
        searchAlphabet.removeAllViews()
        // 36 keys, A to Z then 0 to 9.
        val keys = ('A'..'Z').toList() + ('0'..'9').toList()
        keys.forEach { key ->
            val size = (42 * resources.displayMetrics.density).toInt()
            val btn = Button(this).apply {
                text = key.toString()
                isFocusable = true
                setTextColor(getColor(R.color.white))
                setBackgroundResource(R.drawable.bg_dialog_btn)
                textSize = 13f
                layoutParams = GridLayout.LayoutParams().apply {
                    width = size
                    height = size
                }
                setOnClickListener { appendSearchChar(key.toString()) }
            }
            searchAlphabet.addView(btn)
        }
        // Backspace on an empty query does nothing, so the results are not recomputed.
        findViewById<View>(R.id.btnSearchBackspace).setOnClickListener {
            if (searchQuery.isNotEmpty()) {
                searchQuery = searchQuery.dropLast(1)
                updateSearchUi()
            }
        }
        findViewById<View>(R.id.btnSearchSpace).setOnClickListener { appendSearchChar(" ") }
        findViewById<View>(R.id.btnSearchClear).setOnClickListener {
            searchQuery = ""
            updateSearchUi()
        }
    }

    private fun appendSearchChar(value: String) {
        // The query is capped at 32 characters; further key presses are ignored.
        if (searchQuery.length >= 32) return
        searchQuery += value
        updateSearchUi()
    }

    /**
     * Shows the hint while the query is blank. Otherwise it matches the trimmed query against
     * stream names, ignoring case, keeps the first 80 matches in catalog order, and selects the
     * first result, or none when there are no results.
     */
    private fun updateSearchUi() {
        txtSearchQuery.text = searchQuery.ifBlank { getString(R.string.search_hint) }
        val needle = searchQuery.trim()
        val results = if (needle.isBlank()) emptyList() else {
            streams.filter { it.name.contains(needle, ignoreCase = true) }.take(80)
        }
        searchAdapter.submit(results, if (results.isEmpty()) -1 else 0)
        findViewById<TextView>(R.id.txtSearchResultsTitle).text = when {
            results.isEmpty() -> getString(R.string.search_empty)
            else -> "${getString(R.string.search_results)} (${results.size})"
        }
    }

    /**
     * Closes search first so only one overlay holds focus, then blocks focus in the content behind
     * the menu.
     */
    private fun openSideMenu(focusAction: SideMenuAction = SideMenuAction.PARENTAL) {
        hideSearchOverlay()
        selectedSideAction = focusAction
        refreshSideMenuItems()
        setBackgroundFocusBlocked(true)
        sideAppMenu.visibility = View.VISIBLE
        headerBar.visibility = View.VISIBLE
        // The first post waits for a layout pass so the scroll applies. The second waits for the
        // scrolled row view to exist before focusing it, falling back to the list itself. A
        // profile menu can take focus instead.
        sideMenuList.post {
            val idx = sideMenuAdapter.selectedIndex
            sideMenuList.scrollToPosition(idx)
            sideMenuList.post {
                if (VodCatalogController.focusProfileMenuStart(this)) return@post
                val vh = sideMenuList.layoutManager?.findViewByPosition(idx)
                if (vh != null) vh.requestFocus() else sideMenuList.requestFocus()
            }
        }
    }

    /**
     * Background focus stays blocked while search is still open. The header is hidden only when
     * the channels tab is in fullscreen state and search is closed.
     */
    private fun closeSideMenu() {
        sideAppMenu.visibility = View.GONE
        if (searchOverlay.visibility != View.VISIBLE) setBackgroundFocusBlocked(false)
        if (!overlayVisible && currentTab == Tab.CANAIS && searchOverlay.visibility != View.VISIBLE) headerBar.visibility = View.GONE
    }

    private fun toggleSideMenu() {
        if (sideAppMenu.visibility == View.VISIBLE) closeSideMenu() else openSideMenu()
    }

    private fun handleSideMenuAction(action: SideMenuAction) {
        when (action) {
            SideMenuAction.SEARCH -> {
                com.zendavex.br.inject.SideSearchPanelController.renderSearchPanel(this)
                com.zendavex.br.inject.SideSearchPanelController.focusSearchPanel(this)
            }
            // Favorites switches to the channels tab with the browse overlay visible and selects
            // the virtual favourites category.
            SideMenuAction.FAVORITES -> {
                closeSideMenu()
                showTab(Tab.CANAIS)
                overlayVisible = true
                headerBar.visibility = View.VISIBLE
                channelsContent.visibility = View.VISIBLE
                openFavoritesCategory()
            }
            SideMenuAction.PARENTAL -> {
                selectedSideAction = action
                renderSidePanel(action)
                ParentalControlController.onParentalMenuOpened(this)
            }
            SideMenuAction.ACCOUNT, SideMenuAction.MESSAGES, SideMenuAction.SUPPORT, SideMenuAction.ABOUT -> {
                selectedSideAction = action
                renderSidePanel(action)
                sideMenuPanel.requestFocus()
            }
            SideMenuAction.PIP -> enterPipMode()
            SideMenuAction.CLEAR_CACHE -> clearAppCache()
            // Clears the session and releases the player before opening login and finishing, so no
            // stream keeps playing behind the login screen.
            SideMenuAction.LOGOUT -> {
                closeSideMenu()
                prefs.clearSession()
                playerHolder.release()
                com.zendavex.br.ui.NavHelper.openLogin(this)
                finish()
            }
            SideMenuAction.EXIT -> {
                closeSideMenu()
                showExitDialog()
            }
            else -> {}
        }
    }

    /**
     * Redraws the title and body for one action. It first hides the QR image and the action button
     * and clears sidePanelAction, so nothing from the previous panel stays visible.
     */
    fun renderSidePanel(action: SideMenuAction) {
        val info = cachedAppInfo ?: prefs.appInfo
        cachedAppInfo = info
        imgSidePanelQr.visibility = View.GONE
        btnSidePanelAction.visibility = View.GONE
        sidePanelAction = null
        when (action) {
            SideMenuAction.SEARCH -> {
                txtSidePanelTitle.setText(R.string.search)
                com.zendavex.br.inject.SideSearchPanelController.renderSearchPanel(this)
            }
            SideMenuAction.FAVORITES -> {
                txtSidePanelTitle.setText(R.string.favorites)
                txtSidePanelBody.text = "Acesse sua lista de canais favoritos. Pressione OK para abrir."
            }
            SideMenuAction.ACCOUNT -> {
                val session = session
                txtSidePanelTitle.setText(R.string.subscription)
                txtSidePanelBody.text = buildString {
                    appendLine(getString(R.string.account_user, session?.username ?: "-"))
                    appendLine(getString(R.string.account_server, session?.serverBase ?: "-"))
                    // Shows expiredDate when it is not blank, otherwise userInfo.expDate,
                    // otherwise "-".
                    appendLine(getString(R.string.account_expire, info?.expiredDate?.ifBlank { null } ?: info?.userInfo?.expDate ?: "-"))
                    appendLine(getString(R.string.account_trial, if (info?.isTrial == 1) getString(R.string.yes) else getString(R.string.no)))
                    append(getString(R.string.account_device, prefs.deviceId))
                }
            }
            SideMenuAction.PARENTAL -> {
                txtSidePanelTitle.setText(R.string.parental_control)
                txtSidePanelBody.text = "Categorias adultas protegidas. Pressione OK para configurar a senha."
                btnSidePanelAction.visibility = View.GONE
                sidePanelAction = null
            }
            SideMenuAction.MESSAGES -> {
                txtSidePanelTitle.text = info?.noteTitle?.ifBlank { null } ?: getString(R.string.messages)
                txtSidePanelBody.text = info?.noteContent?.ifBlank { null } ?: getString(R.string.messages_empty)
            }
            SideMenuAction.SUPPORT -> {
                txtSidePanelTitle.setText(R.string.support_title)
                val url = info?.support?.whatsappUrl ?: ""
                val phone = info?.support?.whatsappNumber ?: ""
                // With neither a URL nor a phone number, the panel shows the empty-support text
                // and no QR.
                if (url.isBlank() && phone.isBlank()) {
                    txtSidePanelBody.setText(R.string.support_empty)
                } else {
                    txtSidePanelBody.text = buildString {
                        append(getString(R.string.support_scan))
                        if (phone.isNotBlank()) append("\n\nWhatsApp: ").append(phone)
                        if (url.isNotBlank()) append("\n").append(url)
                    }
                    // The QR encodes the support URL when it is set, otherwise a wa.me link built
                    // from the phone number.
                    showSupportQr(url.ifBlank { "https://wa.me/$phone" })
                }
            }
            SideMenuAction.ABOUT -> {
                txtSidePanelTitle.setText(R.string.about)
                txtSidePanelBody.text = buildString {
                    appendLine(getString(R.string.about_brand, prefs.brandName ?: getString(R.string.app_name)))
                    appendLine(getString(R.string.about_version, com.zendavex.br.inject.CategoryDisplayName.installedName(this@MainActivity), com.zendavex.br.inject.CategoryDisplayName.installedCode(this@MainActivity)))
                    append(getString(R.string.account_device, prefs.deviceId))
                }
            }
            else -> {
                txtSidePanelTitle.text = getString(R.string.menu)
                txtSidePanelBody.text = ""
            }
        }
    }

    /**
     * A cache hit for the same content shows the bitmap at once. Otherwise encoding runs on
     * ioExecutor, and the result is cached and shown only if the support panel is still selected
     * when encoding finishes. A null bitmap leaves the QR hidden and nothing cached.
     */
    private fun showSupportQr(content: String) {
        if (content == cachedQrContent && cachedQrBitmap != null) {
            imgSidePanelQr.setImageBitmap(cachedQrBitmap)
            imgSidePanelQr.visibility = View.VISIBLE
            return
        }
        ioExecutor.execute {
            val bmp = QrBitmap.encode(content)
            runOnUiThread {
                if (bmp != null) {
                    cachedQrContent = content
                    cachedQrBitmap = bmp
                    if (selectedSideAction == SideMenuAction.SUPPORT) {
                        imgSidePanelQr.setImageBitmap(bmp)
                        imgSidePanelQr.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun onParentalPinConfirm(input: EditText, dialog: Dialog) {
        val pin = input.text?.toString()?.trim() ?: ""
        if (ParentalControlController.verifyPin(this, pin)) {
            prefs.parentalUnlocked = true
            dialog.dismiss()
            toast(getString(R.string.parental_ok))
            bindLists(false)
            renderSidePanel(SideMenuAction.PARENTAL)
        } else {
            toast(getString(R.string.parental_wrong))
        }
    }

    private fun onParentalPinCancel(dialog: Dialog) {
        dialog.dismiss()
    }

    private fun onParentalDialogDismissed(dialogInterface: DialogInterface) {
        parentalDialog = null
    }

    private fun focusFirstAlphabetKey(activity: MainActivity) {
        if (activity.searchAlphabet.childCount > 0) activity.searchAlphabet.getChildAt(0).requestFocus()
    }

    /**
     * Mirrors closeSideMenu: focus stays blocked while the side menu is open, and the header is
     * hidden only in the fullscreen channels state.
     */
    private fun hideSearchOverlay() {
        searchOverlay.visibility = View.GONE
        if (sideAppMenu.visibility != View.VISIBLE) setBackgroundFocusBlocked(false)
        if (!overlayVisible && currentTab == Tab.CANAIS && sideAppMenu.visibility != View.VISIBLE) headerBar.visibility = View.GONE
    }

    /**
     * Does nothing when the category list has no __FAV__ entry, for example before the lists are
     * first bound.
     */
    private fun openFavoritesCategory() {
        val idx = uiCategories.indexOfFirst { it.id == "__FAV__" }
        if (idx < 0) return
        val cat = uiCategories[idx]
        selectedCategory = cat
        categoryAdapter.submit(uiCategories, idx)
        refreshChannelsForCategory(cat)
        restoreFocusToChannels()
    }

    /**
     * Deletes and recreates the cache directory on ioExecutor, ignoring any failure. It then
     * clears the in-memory EPG cache and stores an empty JSON array as the persisted cache on the
     * main thread.
     */
    private fun clearAppCache() {
        ioExecutor.execute {
            runCatching { cacheDir.deleteRecursively(); cacheDir.mkdirs() }
            runOnUiThread {
                epgCache.clear()
                prefs.saveEpgCache("[]")
                toast(getString(R.string.cache_cleared))
                closeSideMenu()
            }
        }
    }

    /**
     * Picture-in-picture needs API 26 or later and a device that reports the PiP system feature.
     */
    private fun supportsPip(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun enterPipMode() {
        if (!supportsPip()) {
            toast(getString(R.string.pip_unavailable))
            return
        }
        // PiP needs a stream selected and a player attached to the view. Otherwise a toast
        // explains why nothing happens.
        if (currentStream == null || playerView.player == null) {
            toast(getString(R.string.pip_need_playback))
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            closeSideMenu()
            hideOverlay()
            // Menus and the browse overlay are closed first so the small window shows only video,
            // in a 16:9 aspect ratio.
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
            )
        }
    }

    private fun showExitDialog() {
        // Returns while a dialog is already showing, so repeated back presses never stack dialogs.
        if (exitDialog?.isShowing == true) return
        val dialog = android.app.Dialog(this)
        dialog.apply {
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_exit)
            com.zendavex.br.inject.ChannelGridScaler.applyExitDialog(this)
            setCancelable(true)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            findViewById<android.widget.Button>(R.id.buttonYes).setOnClickListener {
                dismiss()
                exitApp()
            }
            findViewById<android.widget.Button>(R.id.buttonNo).setOnClickListener { dismiss() }
            // Clearing the field on dismiss lets the next request build a new dialog, whether it
            // was closed by a button, back or a tap outside.
            setOnDismissListener { exitDialog = null }
        }
        exitDialog = dialog
        dialog.show()
        // Yes gets focus first, so a single OK press confirms the exit.
        dialog.findViewById<android.widget.Button>(R.id.buttonYes).requestFocus()
    }

    /**
     * Releases the player, removes the task from recents and then ends the process, so no
     * background component or cached activity state outlives the exit.
     */
    private fun exitApp() {
        if (::playerHolder.isInitialized) playerHolder.release()
        finishAndRemoveTask()
        android.os.Process.killProcess(android.os.Process.myPid())
        kotlin.system.exitProcess(0)
    }

    /**
     * True only when the live section is showing the channels tab fullscreen, with no home screen,
     * Jogos screen or browse overlay on top. Key dispatch uses this to decide whether up and down
     * zap channels.
     */
    private fun isInPlayerMode(): Boolean =
        VodCatalogController.isLiveMode() && !VodCatalogController.isHomeMode() && !HomeController.isVisible() && !JogosDoDiaScreen.isShowing() && currentTab == Tab.CANAIS && !overlayVisible

    private fun updateBufferSpinner(buffering: Boolean) {
        // Em Jogos do dia o buffering e repassado para a propria tela.
        if (JogosDoDiaScreen.isFullscreenPlayback() || JogosLivePlay.isPlayingFromJogos() || (JogosDoDiaScreen.isSessionActive() && JogosDoDiaScreen.isShowing())) {
            JogosDoDiaScreen.onPreviewBuffering(this, buffering)
            return
        }
        // The spinners only show on the channels tab. While the browse overlay is up, the corner
        // spinner is used so the lists stay readable; in fullscreen the centred spinner is shown.
        if (!buffering || currentTab != Tab.CANAIS) {
            bufferSpinner.visibility = View.GONE
            bufferSpinnerCorner.visibility = View.GONE
            return
        }
        if (overlayVisible) {
            bufferSpinner.visibility = View.GONE
            bufferSpinnerCorner.visibility = View.VISIBLE
        } else {
            bufferSpinner.visibility = View.VISIBLE
            bufferSpinnerCorner.visibility = View.GONE
        }
    }

    /**
     * Records the focused grid position before the lists are hidden, so LiveGridFocusRestore can
     * return focus there when showOverlay runs.
     */
    private fun hideOverlay() {
        overlayVisible = false
        LiveGridFocusRestore.captureBeforeFullscreen(this)
        LiveBrowsePreviewFit.onFullscreen(this)
        headerBar.visibility = View.GONE
        channelsContent.visibility = View.GONE
        sideAppMenu.visibility = View.GONE
        searchOverlay.visibility = View.GONE
        setBackgroundFocusBlocked(false)
    }

    /**
     * Ignored outside the channels tab. In an immersive section the header stays hidden and only
     * the channel content is shown.
     */
    private fun showOverlay() {
        if (currentTab != Tab.CANAIS) return
        overlayVisible = true
        if (!VodCatalogController.isSectionImmersive()) {
            headerBar.visibility = View.VISIBLE
        }
        channelsContent.visibility = View.VISIBLE
        LiveGridFocusRestore.onLiveGridShown(this)
        LiveBrowsePreviewFit.onBrowseShown(this)
    }

    /**
     * Skipped when FocusStabilityGuard says so. A selected index of -1 is treated as 0, and the
     * two posts wait for the scroll and then for the row view, in the same way as openSideMenu.
     */
    private fun restoreFocusToChannels() {
        if (FocusStabilityGuard.shouldSkipFocusRestore(this)) return
        val activity = this
        channelList.post {
            val idx = activity.channelAdapter.getSelectedIndex().coerceAtLeast(0)
            activity.channelList.scrollToPosition(idx)
            activity.channelList.post {
                val vh = activity.channelList.layoutManager?.findViewByPosition(idx)
                if (vh != null) vh.requestFocus() else activity.channelList.requestFocus()
            }
        }
    }

    /**
     * FUTEBOL is mapped to CANAIS, and the stored currentTab is the mapped value. On the channels
     * tab, the overlay flag decides whether the header and lists are shown or the player stays
     * fullscreen.
     */
    private fun showTab(tab: Tab) {
        val effectiveTab = if (tab == Tab.FUTEBOL) Tab.CANAIS else tab
        currentTab = effectiveTab
        val isCanais = effectiveTab == Tab.CANAIS
        if (isCanais) {
            if (overlayVisible) {
                if (!VodCatalogController.isSectionImmersive()) {
                    headerBar.visibility = View.VISIBLE
                }
                channelsContent.visibility = View.VISIBLE
                restoreFocusToChannels()
            } else {
                headerBar.visibility = View.GONE
                channelsContent.visibility = View.GONE
            }
            futebolContainer.visibility = View.GONE
        } else {
            headerBar.visibility = View.VISIBLE
            channelsContent.visibility = View.GONE
            futebolContainer.visibility = View.VISIBLE
            sideAppMenu.visibility = View.GONE
            searchOverlay.visibility = View.GONE
            setBackgroundFocusBlocked(false)
        }
        if (!isCanais) {
            ensureJogosFragment()
            jogosFragment?.focusForTv()
        }
    }

    /**
     * Rebinds the Jogos helpers to this activity on every call. An existing fragment is reused and
     * only refocused while its container is visible. Otherwise one is created and put into the
     * container.
     */
    private fun ensureJogosFragment() {
        JogosLivePlay.bindActivity(this)
        JogosDoDiaChannels.bindActivity(this)
        jogosFragment?.let { frag ->
            if (futebolContainer.visibility == View.VISIBLE) frag.focusForTv()
            return
        }
        val activity = this
        jogosFragment = JogosFragment().apply {
            gameBridge =
                GamesBridge(
                    streamsProvider = { streams },
                    onOpenStream = { stream ->
                        runOnUiThread {
                            JogosLivePlay.prepareFullscreen(activity)
                            playStream(stream, true)
                        }
                    },
                    onError = { msg -> runOnUiThread { toast(msg) } }
                ).apply { setEpgLabelProvider { stream -> epgLabelFor(stream) } }
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.futebolContainer, jogosFragment!!)
            .commit()
    }

    private fun showAccountDialog() {
        com.zendavex.br.inject.AccountOverlayController.show(this)
    }

    /**
     * Two passes on ioExecutor. First the raw prefs cache is shown at once. Then it is passed
     * through the panel sync and BootSyncHelper, optionally persisted, and bound again. Each pass
     * calls refreshFromServer when either list is empty, and bindLists otherwise.
     */
    private fun loadCachedData() {
        val activity = this
        ioExecutor.execute {
            val cached = prefs.liveCategories
            val cachedStreams = prefs.liveStreams
            runOnUiThread {
                apiCategories = cached
                setStreams(cachedStreams)
                session?.let { DnsProtectionEngine.prefetchServerBase(activity, it.serverBase) }
                if (apiCategories.isEmpty() || streams.isEmpty()) refreshFromServer() else bindLists()
            }
            val panel = com.zendavex.br.inject.PanelCategoriesSync.syncAndApply(activity, cached, cachedStreams)
            val resolved = com.zendavex.br.inject.BootSyncHelper.resolveLiveLists(
                prefs, panel.categories, panel.streams,
            )
            // resolveLiveLists returns a two-element list: categories at index 0 and streams at
            // index 1.
            @Suppress("UNCHECKED_CAST")
            val finalCats = resolved[0] as List<LiveCategory>
            @Suppress("UNCHECKED_CAST")
            val finalStreams = resolved[1] as List<LiveStream>
            // Only lists that BootSyncHelper accepts are written back to prefs. Otherwise the
            // prefs cache keeps its earlier contents.
            if (com.zendavex.br.inject.BootSyncHelper.shouldPersistLive(finalStreams)) {
                prefs.saveLiveCategories(finalCats)
                prefs.saveLiveStreams(finalStreams)
            }
            runOnUiThread {
                apiCategories = finalCats
                setStreams(finalStreams)
                session?.let { DnsProtectionEngine.prefetchServerBase(activity, it.serverBase) }
                if (apiCategories.isEmpty() || streams.isEmpty()) refreshFromServer() else bindLists()
            }
        }
    }

    /**
     * Replaces the stream list and rebuilds both lookup maps from it, so the three fields always
     * describe the same list.
     */
    private fun setStreams(list: List<LiveStream>) {
        streams = list
        streamsById = list.associateBy { it.streamId }
        streamsByCategory = list.groupBy { it.categoryId.orEmpty() }
    }

    /**
     * Fetches categories then streams on ioExecutor, merges and resolves them as loadCachedData
     * does, and binds them on the main thread. A failure anywhere is swallowed by runCatching, and
     * the main-thread step still binds whatever lists are current.
     */
    private fun refreshFromServer() {
        mainProgress.visibility = View.GONE
        val gen = reloadGeneration.incrementAndGet()
        val activity = this
        ioExecutor.execute runOnIo@{
            runCatching {
                val current = session ?: return@runCatching
                val apiCats = xtream.fetchLiveCategories(current)
                val remote = xtream.fetchLiveStreams(current)
                // Checked after the network calls, which are the slow part, so a newer reload
                // discards this result before anything is stored.
                if (gen != reloadGeneration.get()) return@runOnIo
                val merged = com.zendavex.br.inject.PanelCategoriesSync.syncAndApply(activity, apiCats, remote)
                val resolved = com.zendavex.br.inject.BootSyncHelper.resolveLiveLists(
                    prefs, merged.categories, merged.streams,
                )
                @Suppress("UNCHECKED_CAST")
                val finalCats = resolved[0] as List<LiveCategory>
                @Suppress("UNCHECKED_CAST")
                val finalStreams = resolved[1] as List<LiveStream>
                apiCategories = finalCats
                setStreams(finalStreams)
                if (com.zendavex.br.inject.BootSyncHelper.shouldPersistLive(finalStreams)) {
                    prefs.saveLiveCategories(finalCats)
                    prefs.saveLiveStreams(finalStreams)
                }
            }
            runOnUiThread runUi@{
                // Checked again on the main thread, since a newer reload can start between the IO
                // step and this callback.
                if (gen != reloadGeneration.get()) return@runUi
                mainProgress.visibility = View.GONE
                bindLists()
            }
        }
    }

    private fun isAdultCategory(name: String): Boolean {
        val value = name.uppercase(Locale.getDefault())
        return value.contains("ADULT") || value.contains("XXX") || value.contains("+18") || value.contains("18+") ||
            value.contains("ADULTO") || value.contains("EROTIC") || value.contains("SEXY")
    }

    /**
     * Rebuilds the categories and restores the saved category, using __ALL__ when nothing is saved
     * and index 0 when the saved id is gone. An empty category list returns without touching the
     * adapters. autoPlay=false refreshes the lists without starting playback.
     */
    fun bindLists(autoPlay: Boolean = true) {
        uiCategories = buildUiCategories()
        val savedCat = prefs.lastCategoryId ?: "__ALL__"
        val selIdx = uiCategories.indexOfFirst { it.id == savedCat }.coerceAtLeast(0)
        val current = uiCategories.getOrNull(selIdx) ?: uiCategories.firstOrNull() ?: return
        selectedCategory = current
        categoryAdapter.submit(uiCategories, selIdx)
        refreshChannelsForCategory(current)
        if (autoPlay) autoPlayStartup()
    }

    /**
     * Plays the saved last stream only when autoplay is not suppressed, the saved id is positive
     * and the id is still in the current catalog.
     */
    private fun autoPlayStartup() {
        if (VodCatalogController.shouldSuppressLiveAutoplay()) return
        val lastId = prefs.lastStreamId
        if (lastId <= 0) return
        val stream = streamsById[lastId] ?: return
        if (stream.streamId <= 0) return
        playStream(stream, hideOverlay = true)
    }

    /**
     * The VOD controller or the parental check can take over or refuse a category. In either case
     * the title, list and pagination are left unchanged.
     */
    private fun refreshChannelsForCategory(category: UiCategory) {
        if (VodCatalogController.onLiveCategorySelected(this, category)) return
        if (!ParentalControlController.allowChannelList(this, category)) return
        val catDisplay = category.name.cleanCategory()
        if (!catDisplay.shouldHide()) {
            txtCategoryTitle.visibility = View.VISIBLE; txtCategoryTitle.text = catDisplay
        } else {
            txtCategoryTitle.visibility = View.GONE
        }
        filteredStreams = filterStreams(category)
        // Selects the playing stream, or else the saved last stream. When it is not in this
        // category the adapter gets -1, while prefetch and pagination use 0.
        val selectedId = currentStream?.streamId ?: prefs.lastStreamId
        val selIdx = filteredStreams.indexOfFirst { it.streamId == selectedId }
        channelAdapter.submit(filteredStreams, selIdx)
        com.zendavex.br.inject.EpgPrefetchHelper.prefetchCategory(this, filteredStreams, selIdx.coerceAtLeast(0))
        updatePagination(selIdx.coerceAtLeast(0))
        filteredStreams.getOrNull(selIdx.coerceAtLeast(0))?.let { _ ->
        }
    }

    /**
     * The position is shown one-based. For example index 4 in a list of 20 fills the pagination
     * resource with 5 and 20, and an empty list shows 0/0.
     */
    private fun updatePagination(index: Int) {
        txtPagination.text = if (filteredStreams.isEmpty()) "0/0" else getString(R.string.pagination, index + 1, filteredStreams.size)
    }

    /**
     * Virtual ids build their lists from prefs or name keywords. Recent keeps the order stored in
     * prefs and drops ids no longer in the catalog. A real category missing from the index falls
     * back to matching streams by id, and also includes streams with a blank category. Every
     * result then passes through the adult content filter.
     */
    private fun filterStreams(category: UiCategory): List<LiveStream> {
        val filtered = when (category.id) {
            "__RECENT__" -> prefs.recentStreamIds.mapNotNull { streamsById[it] }
            "__FAV__" -> prefs.favoriteStreamIds.let { favs -> streams.filter { s -> s.streamId in favs } }
            "__OPEN__" -> streams.filter { s -> s.name.isOpenChannel() }
            "__EVENTS__" -> streams.filter { s -> s.name.isEventChannel() }
            "__ALL__" -> streams
            else -> streamsByCategory[category.id].orEmpty().ifEmpty {
                streams.filter { s ->
                    s.categoryId == category.id || s.categoryId.isNullOrBlank()
                }
            }
        }
        return com.zendavex.br.inject.AdultContentController.filterLiveStreams(filtered, apiCategories) as List<LiveStream>
    }

    /**
     * Keyword match on the upper-cased stream name, used to build the virtual __OPEN__ category.
     */
    private fun String.isOpenChannel(): Boolean =
        uppercase().let { it.contains("ABERTO") || it.contains("GLOBO") || it.contains("SBT") || it.contains("RECORD") || it.contains("BAND") || it.contains("CULTURA") }

    /**
     * Keyword match on the upper-cased stream name, used to build the virtual __EVENTS__ category.
     */
    private fun String.isEventChannel(): Boolean =
        uppercase().let { it.contains("EVENTO") || it.contains("PPV") || it.contains("JOGO") || it.contains("ESPORT") || it.contains("FUTEBOL") }

    /**
     * Order matters here. The VOD controller may take over the request, the playback helper is
     * told a live play is starting, and non-positive ids stop before any state changes. The last
     * selection and recents are saved only while no VOD playback is active, then the URL is
     * resolved and played.
     */
    private fun playStream(stream: LiveStream, hideOverlay: Boolean = false) {
        val current = session ?: return
        if (VodCatalogController.onPlayRequest(this, stream)) return
        LivePlaybackHelper.onLivePlayStart(this)
        if (stream.streamId <= 0) return
        currentStream = stream
        if (!VodCatalogController.isPlaybackActive()) {
            selectedCategory?.let { prefs.saveLastSelection(it.id, stream.streamId) }
        }
        if (!VodCatalogController.isPlaybackActive()) {
            prefs.addRecentStreamId(stream.streamId)
        }
        val holder = playerHolder
        playerView.visibility = View.VISIBLE
        if (!LivePlaybackHelper.shouldSkipPlayerAttach(this)) {
            holder.attach(playerView)
        }
        // A null resolved URL is passed to the player as an empty string.
        holder.playUrl(VodCatalogController.resolvePlayUrl(xtream, current, stream).orEmpty())
        val streamIdx = channelAdapter.indexOfStream(stream.streamId)
        // Moves the list selection and counter to the playing stream when it is in the visible
        // list. A stream from outside the current category leaves them unchanged.
        if (streamIdx >= 0) { channelAdapter.setSelectedIndex(streamIdx); updatePagination(streamIdx) }
        if (VodCatalogController.isPlaybackActive()) requestEpg(stream, force = false)
        if (hideOverlay) hideOverlay()
    }

    /**
     * Label for a channel row: the short form of the current programme, or the no-EPG text when
     * nothing is cached or the label is blank.
     */
    private fun epgLabelFor(stream: LiveStream): String {
        val epg = epgCache[stream.streamId]
        val raw = EpgFormatter.shortLabel(epg?.now)
        return raw.ifBlank { getString(R.string.no_epg) }
    }

    private fun bindEpgPanel(stream: LiveStream) {
        txtEpgChannel.text = stream.name
        val epg = epgCache[stream.streamId]
        if (epg == null) {
            txtEpgNow.text = getString(R.string.epg_loading)
            txtEpgNowTime.text = ""
            txtEpgNext.text = getString(R.string.epg_empty)
            txtEpgNextTime.text = ""
            txtEpgDesc.text = ""
            return
        }
        val nowTitle = EpgFormatter.title(epg.now)
        val nextTitle = EpgFormatter.title(epg.next)
        txtEpgNow.text = nowTitle.ifBlank { getString(R.string.epg_empty) }
        txtEpgNowTime.text = EpgFormatter.timeRange(epg.now)
        txtEpgNext.text = nextTitle.ifBlank { getString(R.string.epg_empty) }
        txtEpgNextTime.text = EpgFormatter.timeRange(epg.next)
        txtEpgDesc.text = EpgFormatter.description(epg.now)
    }

    private fun clearEpgPanel() {
        txtEpgChannel.text = ""
        txtEpgNow.text = getString(R.string.epg_empty)
        txtEpgNowTime.text = ""
        txtEpgNext.text = getString(R.string.epg_empty)
        txtEpgNextTime.text = ""
        txtEpgDesc.text = ""
    }

    private fun scheduleEpgRequest(stream: LiveStream) {
        pendingEpgRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingEpgStreamId = stream.streamId
        pendingEpgRunnable = Runnable {
            if (pendingEpgStreamId == stream.streamId) requestEpg(stream, force = false)
        }.also { mainHandler.postDelayed(it, EPG_FOCUS_DEBOUNCE_MS) }
    }

    /**
     * Serves a fresh cache entry by just refreshing the row. Example: an entry fetched 5 minutes
     * ago is under the 10-minute limit, so no request is made. force skips both the freshness
     * check and the in-flight de-duplication.
     */
    private fun requestEpg(stream: LiveStream, force: Boolean = false) {
        val current = session ?: return
        if (stream.streamId <= 0) return
        val cached = epgCache[stream.streamId]
        val now = System.currentTimeMillis()
        if (!force && cached != null && now - cached.fetchedAt < EPG_TTL_MS) {
            channelAdapter.notifyEpgChanged(stream.streamId)
            return
        }
        if (!force && !epgInFlight.add(stream.streamId)) return
        val activity = this
        epgExecutor.execute {
            // A failed fetch is stored as an empty ChannelEpg for that id instead of an error.
            val raw = runCatching { xtream.fetchShortEpg(current, stream.streamId) }
                .getOrElse { ChannelEpg(streamId = stream.streamId) }
            // Enrichment is tried on every result. If it throws or returns something other than a
            // ChannelEpg, the raw result is kept.
            val epg = runCatching {
                com.zendavex.br.inject.PanelEpgUrls.enrichIfEmpty(activity.applicationContext, stream, raw) as? ChannelEpg
            }.getOrNull() ?: raw
            epgCache[stream.streamId] = epg
            // The id is removed only after the cache write, so a request arriving in between finds
            // either the in-flight mark or the new entry.
            epgInFlight.remove(stream.streamId)
            schedulePersistEpgCache()
            runOnUiThread {
                channelAdapter.notifyEpgChanged(stream.streamId)
                searchAdapter.notifyEpgChanged(stream.streamId)
                if (currentStream?.streamId != stream.streamId) {
                    val selected = channelAdapter.itemAt(channelAdapter.getSelectedIndex())
                    if (selected != null && selected.streamId == stream.streamId) {
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole in-memory cache with the persisted list. Nothing is loaded when no JSON
     * is stored, and parse errors are ignored, which leaves the cache as it was.
     */
    private fun loadEpgCacheFromPrefs() {
        ioExecutor.execute {
            val json = prefs.epgCacheJson ?: return@execute
            runCatching {
                val type: Type = object : TypeToken<List<ChannelEpg>>() {}.type
                val list: List<ChannelEpg> = gson.fromJson<List<ChannelEpg>>(json, type) ?: emptyList()
                epgCache.clear()
                list.forEach { epgCache[it.streamId] = it }
            }
        }
    }

    /**
     * Each new EPG result restarts a 1.5 s delay, so a burst of results leads to one write.
     */
    private fun schedulePersistEpgCache() {
        mainHandler.removeCallbacks(persistEpgRunnable)
        mainHandler.postDelayed(persistEpgRunnable, 1500)
    }

    /**
     * Writes the 80 entries with the newest fetchedAt as JSON on ioExecutor. Once the executor is
     * shut down, the write is skipped and a rejected task is ignored.
     */
    private fun persistEpgCacheNow() {
        val exec = ioExecutor ?: return
        if (exec.isShutdown || exec.isTerminated) return
        val task = Runnable {
            val snapshot = epgCache.values
                .sortedByDescending { it.fetchedAt }
                .take(80)
            prefs.saveEpgCache(gson.toJson(snapshot))
        }
        try {
            exec.execute(task)
        } catch (_: RejectedExecutionException) {
        }
    }

    /**
     * Steps through the visible list, or the whole catalog when nothing is filtered, wrapping at
     * both ends. Example: with 5 channels, previous from index 0 gives (0 - 1 + 5) % 5 = 4. A
     * current id that is not in the list counts as index 0.
     */
    private fun zapChannel(next: Boolean) {
        if (streams.isEmpty()) return
        val currentId = currentStream?.streamId ?: prefs.lastStreamId
        val list = if (filteredStreams.isNotEmpty()) filteredStreams else streams
        val currentIndex = list.indexOfFirst { it.streamId == currentId }.takeIf { it >= 0 } ?: 0
        val nextIndex = when {
            next -> (currentIndex + 1) % list.size
            else -> (currentIndex - 1 + list.size) % list.size
        }
        playStream(list[nextIndex], hideOverlay = true)
    }

    /**
     * Every key is first reported to the focus guards. Then the handlers run in order: the exit
     * dialog, the Jogos screen and playback, the VOD hub, the overlay controller, and finally the
     * tab-specific handling below. The first one that consumes the key ends dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        FocusStabilityGuard.noteKey(event)
        com.zendavex.br.inject.ChannelListFocusGuard.noteKey(event)
        if (JogosDoDiaScreen.isShowing() && JogosDoDiaScreen.isSessionActive()) {
            val focus = currentFocus
            if (focus == null || focus.isShown) {
                VodCatalogController.ensureBrowseFocus(this)
            }
        }
        // While the exit dialog is open, keys go through default dispatch so its buttons can take
        // them.
        if (exitDialog?.isShowing == true) return super.dispatchKeyEvent(event)
        if (
            (JogosDoDiaScreen.isShowing() && JogosDoDiaScreen.handleKey(this, event)) ||
            (JogosLivePlay.shouldInterceptKeys(this) && JogosLivePlay.handleKeyEvent(this, event))
        ) {
            return true
        }
        if (VodHubController.handleKey(this, event)) return true
        if (com.zendavex.br.inject.OverlayController.handleKey(this, event)) return true
        if (currentTab == Tab.CANAIS) {
            // Only the first ACTION_DOWN of a press zaps, because repeatCount is 0 then, so
            // holding a direction changes the channel once. Up goes to the previous channel and
            // down to the next.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
                JogosDoDiaScreen.isSessionActive() && isInPlayerMode()
            ) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> { zapChannel(false); return true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> { zapChannel(true); return true }
                }
            }
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && isInPlayerMode()) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> { zapChannel(false); return true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> { zapChannel(true); return true }
                }
            }
            // BACK tratado no UP
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                // BACK key-down events get default dispatch; the actions below run on key-up.
                if (event.action != KeyEvent.ACTION_UP) return super.dispatchKeyEvent(event)
                if (TvKeyHelper.isEnter(event.keyCode) && isInPlayerMode()) { showOverlay(); return true }
            }
            // Closes the innermost open layer first: search, then the side search panel, then the
            // side menu. When the overlay controller reports nothing left to close, the exit
            // dialog opens. BACK is always consumed here, so the activity is not finished by
            // default back handling.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (searchOverlay.visibility == View.VISIBLE) { hideSearchOverlay(); return true }
                if (com.zendavex.br.inject.SideSearchPanelController.handleBack(this)) return true
                if (sideAppMenu.visibility == View.VISIBLE) { closeSideMenu(); return true }
                if (com.zendavex.br.inject.OverlayController.handleBackPressed(this)) { showExitDialog(); return true }
                return true
            }
        } else if (currentTab == Tab.FUTEBOL) {
            // Futebol (Jogos dia): BACK tratado no UP.
            if (event.action != KeyEvent.ACTION_UP) return super.dispatchKeyEvent(event)
            // On the football tab, back closes search, then the side menu, then lets the fragment
            // handle it, and finally returns to the channels tab.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (searchOverlay.visibility == View.VISIBLE) { hideSearchOverlay(); return true }
                if (sideAppMenu.visibility == View.VISIBLE) { closeSideMenu(); return true }
                if (jogosFragment?.handleBack() == true) return true
                showTab(Tab.CANAIS)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Same layer order as the key handler: dialogs first, then search, then the side menu. On the
     * football tab a Jogos playback restore comes next, then the fragment, then a switch to
     * channels. On the channels tab the exit dialog is opened only when the overlay controller
     * asks for it.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (exitDialog?.isShowing == true) { exitDialog?.dismiss(); return }
        if (parentalDialog?.isShowing == true) { parentalDialog?.dismiss(); return }
        if (searchOverlay.visibility == View.VISIBLE) { hideSearchOverlay(); return }
        if (sideAppMenu.visibility == View.VISIBLE) { closeSideMenu(); return }
        if (currentTab == Tab.FUTEBOL) {
            if (JogosLivePlay.restoreIfPlaying(this)) return
            if (jogosFragment?.handleBack() == true) return
            showTab(Tab.CANAIS)
            return
        }
        if (com.zendavex.br.inject.OverlayController.handleBackPressed(this)) { showExitDialog(); return }
    }


    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Stops the subscription watchdog and pauses playback while the activity is not visible;
     * onResume restarts the watchdog.
     */
    override fun onStop() {
        super.onStop()
        mainHandler.removeCallbacks(subscriptionWatchRunnable)
        if (::playerView.isInitialized) playerView.player?.pause()
    }

    /**
     * Dialogs are dismissed and handler callbacks removed before the executors are shut down.
     * shutdownNow interrupts running EPG and IO tasks, and later persistence attempts are skipped.
     */
    override fun onDestroy() {
        exitDialog?.dismiss()
        parentalDialog?.dismiss()
        pendingEpgRunnable?.let { mainHandler.removeCallbacks(it) }
        mainHandler.removeCallbacks(persistEpgRunnable)
        mainHandler.removeCallbacks(subscriptionWatchRunnable)
        epgExecutor.shutdownNow()
        ioExecutor.shutdownNow()
        if (::playerHolder.isInitialized) playerHolder.release()
        super.onDestroy()
    }

    /**
     * Merges the server categories with the virtual ones such as all, recent and favourites; the
     * panel sync decides the final order.
     */
    private fun buildUiCategories(): List<UiCategory> {
        return com.zendavex.br.inject.PanelCategoriesSync.buildUiCategories(
            apiCategories, UiCategory.virtualCategories()
        )
    }

    /**
     * Reconnecting is handed to ReconnectHelper; the debug log marks the button press.
     */
    private fun reloadContent() {
        Log.d("StreamDnsCheck", "RECONECTAR botao clicado")
        ReconnectHelper.start(this, null)
    }

    private fun setupHeaderTap(activity: MainActivity, headerTap: View) {
    }
    fun showParentalPinDialog() = ParentalControlController.onParentalMenuOpened(this)
    private fun showSearchOverlay() = com.zendavex.br.inject.VodCatalogController.openSearchPublic(this)

    /**
     * Wraps the base context before the activity uses it, so the interface scale chosen in the
     * side menu applies to every resource lookup.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.zendavex.br.inject.InterfaceScaleManager.wrap(newBase))
    }

    /**
     * If the guard reports expiry, the expired screen opens at once. Otherwise the watchdog is
     * removed and posted again, so there is only ever one pending check, 10 s after resume. A
     * failure in the panel menu resume hook is logged and does not interrupt resume.
     */
    override fun onResume() {
        super.onResume()
        if (!isFinishing) {
            // Guard: verificar expiracao imediatamente no resume.
            if (SubscriptionGuard.isExpired()) {
                com.zendavex.br.ui.NavHelper.openSubscriptionExpired(this)
            } else {
                mainHandler.removeCallbacks(subscriptionWatchRunnable)
                mainHandler.postDelayed(subscriptionWatchRunnable, 10_000)
            }
        }
        try {
            com.zendavex.br.inject.PanelMenuController.onMainResume(this)
        } catch (t: Throwable) {
            Log.w("PanelMenu", "onMainResume failed", t)
        }
    }

    /**
     * Tells AppBackgroundExit when the user leaves the app with Home or a similar action, as
     * opposed to the activity being covered by a dialog.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        AppBackgroundExit.onUserLeaveHint(this)
    }
}
