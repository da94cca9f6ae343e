package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class VodCatalogController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile int catalogGen = 0;
    private static volatile boolean startupLiteBoot;
    private static volatile boolean suppressLiveAutoplay = true;
    private static volatile boolean liveGridBoundPending;
    private static volatile boolean previewAfterAccountSwitch;
    private static volatile boolean bootBindInProgress;
    private static volatile int liveSurfaceStopGen;
    private static volatile boolean keepPlayerHiddenAfterAbort;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile long lastForcedPreviewPlayMs;
    private static volatile int pendingNavOpenIdx = -1;
    private static Runnable pendingNavOpenRunnable;

    private static volatile boolean episodeBrowse;
    private static volatile int mode = 0;
    private static volatile boolean liveSearchActive;
    private static volatile long suppressLiveSearchUntilMs;
    private static volatile boolean kidsScope;
    private static volatile boolean categoryUserSelect;
    private static volatile boolean sectionImmersive;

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
                if (activity.isFinishing() || mode != 0) return;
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
                if (startupLiteBoot) {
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
                if (activity.isFinishing()) return;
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
                if (activity.isFinishing() || mode != 0) return;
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
}
