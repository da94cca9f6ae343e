package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import java.lang.reflect.Method;

/**
 * Holds static UI state shared by the live, VOD and header screens. Activity members are reached
 * by name through reflection, and each failure is swallowed, so a missing member only skips that
 * one step.
 */
public final class VodCatalogController {
    /**
     * In the shown code, 1 and 2 are treated as the VOD list modes, 3 skips header restoration in
     * keepHeaderForBrowse, 4 focuses the Jogos tab and 5 the Play Music tab.
     */
    private static volatile int mode = 0;
    private static FrameLayout vodRoot;
    /**
     * Bumped whenever the immersive state flips; posted reshow runnables capture it and do nothing
     * if it has changed since.
     */
    private static volatile int immersiveHideGen = 0;
    /** true fora da home / menus — barra global oculta. */
    private static volatile boolean sectionImmersive = false;
    /** Enquanto o header é montado no boot, a barra fica invisível. */
    private static volatile boolean bootHeaderAssembling = false;
    private static volatile boolean startupLiteBoot = false;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static long lastHeaderWireAt = 0L;
    /**
     * Bumped once per home-to-fullscreen open, so callbacks posted by an earlier open can tell
     * they are stale.
     */
    private static volatile int homeLiveFsGen = 0;
    private static volatile boolean episodeBrowse = false;
    private static volatile boolean liveSearchActive = false;
    private static volatile boolean categoryUserSelect = false;
    private static volatile boolean liveGridFromPlayerOk = false;
    /**
     * Starts true and is cleared only when a home stream is opened explicitly.
     */
    private static volatile boolean suppressLiveAutoplay = true;
    private static volatile boolean keepPlayerHiddenAfterAbort = false;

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

}
