package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class VodCatalogController {
    /**
     * Bound to the main looper, so all posted passes run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final int MODE_IDLE = 0;
    /** Tab superior INICIO. */
    private static final int MODE_INICIO = 3;

    private static volatile int mode = MODE_IDLE;
    private static volatile boolean kidsScope;
    private static volatile int classicBrowseGen;
    private static FrameLayout vodRoot;
    private static long lastHeaderWireAt;
    private static volatile boolean sectionImmersive;
    private static volatile boolean playbackActive;
    /** Avanca a cada abort de playback — invalida timers de stop antigos. */
    private static volatile int playbackGen;
    private static Runnable abortRunnableA;
    private static Runnable abortRunnableB;
    private static volatile boolean episodeBrowse;
    private static volatile boolean suppressLiveAutoplay = true;
    private static volatile boolean categoryUserSelect;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile boolean keepPlayerHiddenAfterAbort;
    /** Avanca a cada stop/restore da superficie LIVE — invalida hides agendados. */
    private static volatile int liveSurfaceStopGen;
    private static volatile int catalogGen;
    private static volatile int immersiveHideGen;
    private static volatile boolean liveSearchActive;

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

}
