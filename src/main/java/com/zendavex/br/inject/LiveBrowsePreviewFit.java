package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Coloca o {@code playerView} dentro do slot {@code previewFrame} (ou do preview da Home)
 * e o devolve a raiz de fullscreen quando preciso.
 */
public final class LiveBrowsePreviewFit {
    /**
     * Static-only helper; the private constructor blocks instances.
     */
    private LiveBrowsePreviewFit() {}

    /**
     * All delayed work runs on the main looper through this handler: the debounced apply, the
     * reveal timeout and the retry posts. cancelPending can remove only the runnable tracked in
     * pending.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Marker for savedRootIndex meaning no index is remembered; the restore paths treat any
     * negative index as insert at position 0.
     */
    private static final int UNSET = -1;
    /**
     * Named for the ConstraintLayout parent id; forceFullscreenConstraints passes the same literal
     * 0 for its parent-edge constraints.
     */
    private static final int PARENT_ID = 0;

    /**
     * True while the player counts as placed in a preview host (previewFrame or the Home frame).
     * fitToFrame and the forced preview paths set it; restoreFullscreen, the Home-to-fullscreen
     * move, attach on a new activity and resetSession clear it.
     */
    private static volatile boolean fitted;
    /**
     * Stays true until rebindVideoSurface completes both setPlayer calls. While it is true,
     * preview fits rebind the surface and onBrowseShown keeps its two delayed apply retries.
     */
    private static volatile boolean sessionNeedsSurface;
    /**
     * Set by beginAtomicReveal. While it is true, onBrowseShown arms the pre-draw reveal instead
     * of fitting directly.
     */
    private static volatile boolean atomicHold;
    /**
     * Guards commitAtomicReveal so each hold is revealed once. The forced browse paths set it to
     * true to end any pending hold.
     */
    private static volatile boolean atomicCommitted;
    /**
     * Identity hash of the last activity passed to attach. A repeat attach of the same instance
     * only schedules an apply, and a different instance resets the per-activity state.
     * resetSession sets it to 0, so the next attach takes the full path.
     */
    private static volatile int attachedHash;
    /**
     * At most one pre-draw listener is armed at a time. detachAtomic clears this field before
     * removing the listener, so a later arm is never blocked by a removal failure.
     */
    private static ViewTreeObserver.OnPreDrawListener atomicListener;
    /** Janela em que reparentar playerView no host full-bleed nao deve ser revertido pelo observer/overlay. */
    private static volatile long fullscreenHoldUntilMs;
    /**
     * Generation counter, raised by each surface ensure and by the Home return. A forced reattach
     * posted earlier compares its captured value and does nothing if the counter has moved.
     */
    private static volatile int surfaceGen;
    /**
     * The fullscreen parent, a copy of the player's params there and its child index are recorded
     * once, the first time the player leaves a parent that is neither previewFrame nor the Home
     * host. restoreFullscreen reinserts the player at that index.
     */
    private static ViewGroup.LayoutParams savedRootLp;
    /**
     * Held only while still attached to a window. fitToFrame and resolveFullscreenRoot ignore or
     * drop a detached one.
     */
    private static ViewGroup savedRootParent;
    private static int savedRootIndex = UNSET;
    /**
     * The single debounced apply runnable. Each scheduleApply replaces it, and it is nulled when
     * it runs or is cancelled.
     */
    private static Runnable pending;
    /**
     * Global layout listener installed by attach. A later attach removes the previous one from the
     * content view's observer before installing a new one.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Clears the session flags and the saved fullscreen parent without touching any view.
     * sessionNeedsSurface goes back to true so the next preview fit rebinds the surface.
     * attachedHash becomes 0, so the next attach runs the reset path even for the same activity.
     */
    public static void resetSession() {
        cancelPending();
        fitted = false;
        atomicHold = false;
        atomicCommitted = false;
        attachedHash = 0;
        sessionNeedsSurface = true;
        fullscreenHoldUntilMs = 0L;
        savedRootParent = null;
        savedRootLp = null;
        savedRootIndex = UNSET;
    }

    /**
     * The hold is a deadline in uptime milliseconds. Writing 0 ends it at once, because uptime is
     * never below zero.
     */
    private static boolean fullscreenHoldActive() {
        return SystemClock.uptimeMillis() < fullscreenHoldUntilMs;
    }

    /**
     * Ends the hold immediately and turns heavy-playback mode off in the cover loader. The loader
     * call is guarded, so a failure there does not undo the release.
     */
    public static void releaseFullscreenHold() {
        fullscreenHoldUntilMs = 0L;
        try {
            VodCoverLoader.setHeavyPlayback(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Forca o estado de browse: solta a hold de fullscreen, volta a grade ao modo
     * classico, mostra canais/paineis e recoloca o playerView no previewFrame.
     */
    public static void forceVideoIntoPreview(Activity activity) {
        // The hold is cleared and the reveal marked committed before any view work. This stops the
        // layout listener, apply and an armed reveal from moving the player again while the forced
        // fit runs.
        if (activity == null || activity.isFinishing()) return;
        fullscreenHoldUntilMs = 0L;
        atomicHold = false;
        atomicCommitted = true;
        // Drops any queued debounced apply, so it cannot run after this forced placement and undo
        // it.
        cancelPending();
        try {
            VodCoverLoader.setHeavyPlayback(false);
        } catch (Throwable ignored) {
        }
        // The grid is switched to classic mode first. While the grid is active, apply and the
        // layout listener push the player to fullscreen instead of fitting the preview.
        try {
            LiveQuickGrid.resetToClassicBrowse(activity);
        } catch (Throwable ignored) {
        }
        try {
            ensureMenuChromeVisible(activity);
        } catch (Throwable ignored) {
        }
        // The channel list, both panels, the preview column and the frame are made visible and
        // opaque. The later checks in isLiveBrowseVisible and previewFrameReady depend on these
        // views being VISIBLE.
        try {
            View ch = find(activity, "channelsContent");
            if (ch != null) {
                ch.setVisibility(View.VISIBLE);
                try {
                    ch.setAlpha(1f);
                } catch (Throwable ignored) {
                }
            }
            for (String id : new String[]{"categoriesPanel", "channelsPanel", "previewColumn", "previewFrame"}) {
                View v = find(activity, id);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    try {
                        v.setAlpha(1f);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // fitToPreviewFrame reparents only when previewFrame is a ViewGroup. The reattach and the
        // conditional rebind below run even if the player was already in the frame. Elevation and
        // translationZ are zeroed so the player keeps no z offset inside the preview.
        try {
            fitToPreviewFrame(activity);
            View pv = find(activity, "playerView");
            if (pv != null) {
                pv.setVisibility(View.VISIBLE);
                try {
                    pv.setAlpha(1f);
                } catch (Throwable ignored) {
                }
                try {
                    pv.setElevation(0f);
                    pv.setTranslationZ(0f);
                } catch (Throwable ignored) {
                }
                reattachPlayer(activity, pv);
                if (sessionNeedsSurface) rebindVideoSurface(activity, pv);
            }
            fitted = true;
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "forceVideoIntoPreview", t);
        }
    }

    /**
     * A null activity is ignored. Everything else is wrapped: an exception logs and returns before
     * the mini player and gauges steps.
     */
    public static void attach(Activity activity) {
        if (activity == null) return;
        try {
            // Identity hash, not equals, tells a repeat attach of the same Activity apart from a
            // new instance. A repeat attach only reschedules the debounced apply.
            int hash = System.identityHashCode(activity);
            if (attachedHash == hash) {
                scheduleApply(activity);
                return;
            }
            // New activity: the fit flag and the saved fullscreen parent belonged to the previous
            // view hierarchy, so they are forgotten and the surface is marked for rebinding.
            attachedHash = hash;
            fitted = false;
            sessionNeedsSurface = true;
            savedRootParent = null;
            savedRootLp = null;
            savedRootIndex = UNSET;
            try {
                // The player stays invisible until a fit path sets it VISIBLE again.
                View pv = find(activity, "playerView");
                if (pv != null) pv.setVisibility(View.INVISIBLE);
            } catch (Throwable ignored) {
            }

            final View content = activity.findViewById(android.R.id.content);
            final View watch = find(activity, "previewFrame");
            // The listener is attached to previewFrame when it exists, otherwise to
            // channelsContent. With neither, attach returns here and also skips the mini player
            // and gauges.
            final View anchor = watch != null ? watch : find(activity, "channelsContent");
            if (anchor == null) return;

            // The previous listener is removed through the content view's observer before the
            // field is replaced by the new one.
            if (layoutListener != null && content != null) {
                try {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                } catch (Throwable ignored) {
                }
            }
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Each layout pass is ignored during the fullscreen hold and while the grid is
                    // active. It is also ignored while the boot header is assembling, and in lite
                    // boot before the first fit unless both the channel list and the preview
                    // column are VISIBLE.
                    if (fullscreenHoldActive()) return;
                    try {
                        if (LiveQuickGrid.isActive()) return;
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (VodCatalogController.isBootHeaderAssembling()) return;
                        if (VodCatalogController.isStartupLiteBoot() && !fitted) {
                            View ch = find(activity, "channelsContent");
                            View col = find(activity, "previewColumn");
                            boolean live = ch != null && ch.getVisibility() == View.VISIBLE
                                    && col != null && col.getVisibility() == View.VISIBLE;
                            if (!live) return;
                        }
                    } catch (Throwable ignored) {
                    }
                    // Steady state: already fitted with the player in previewFrame or in a visible
                    // Home host, so nothing is posted. Other passes go through the debounce, so a
                    // burst of layouts produces one apply.
                    if (fitted && playerInStableParent(activity)) return;
                    scheduleApply(activity);
                }
            };
            anchor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            // Boot lite / header em montagem: nao aplicar fit agora.
            boolean lite = false;
            // Both the lite boot and the header-assembling state count as lite here, so neither
            // applies a fit at attach time.
            try {
                lite = VodCatalogController.isStartupLiteBoot()
                        || VodCatalogController.isBootHeaderAssembling();
            } catch (Throwable ignored) {
            }
            if (!lite && fitted) scheduleApply(activity);
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "attach", t);
            return;
        }
        // Runs only after the block above completes; any exception there returns first.
        try {
            LiveBrowseMiniPlayer.attach(activity);
        } catch (Throwable ignored) {
        }
        // Gauges so fora de boot lite e da grade.
        try {
            // Gauges are shown only outside grid mode, lite boot and header assembly.
            // onBrowseShown and commitAtomicReveal show them later otherwise.
            if (!LiveQuickGrid.isActive()
                    && !VodCatalogController.isStartupLiteBoot()
                    && !VodCatalogController.isBootHeaderAssembling()) {
                LiveBrowseGauges.onBrowseShown(activity);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Voltou ao browse: recoloca o video no preview (ou no fullscreen com a grade
     * ativa), respeitando a hold de fullscreen e a revelacao atomica.
     */
    public static void onBrowseShown(final Activity activity) {
        // Boot lite: so garante o video no preview enquanto ainda nao houve fit.
        try {
            // In lite boot this method only places the video, and only until the first fit. The
            // grid, hold and reveal logic below is skipped entirely.
            if (VodCatalogController.isStartupLiteBoot()) {
                if (!fitted) {
                    try {
                        ensureVideoInPreview(activity);
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
        } catch (Throwable ignored) {
        }
        boolean zap = false;
        try {
            // While a channel switch is settling, heavy-playback mode is left unchanged. Otherwise
            // it is switched off for browsing.
            zap = LiveZapStabilizer.isChannelSettling();
        } catch (Throwable ignored) {
        }
        if (!zap) {
            try {
                VodCoverLoader.setHeavyPlayback(false);
            } catch (Throwable ignored) {
            }
        }
        boolean grid = false;
        try {
            // Grid active: the player goes to fullscreen under the overlay with a fresh hold, the
            // gauges are hidden, and nothing else runs.
            if (LiveQuickGrid.isActive()) {
                ensureFullscreenUnderOverlay(activity);
                grid = true;
            }
        } catch (Throwable ignored) {
        }
        if (grid) {
            try {
                LiveBrowseGauges.hide(activity);
            } catch (Throwable ignored) {
            }
            return;
        }
        // overlayVisible: libera a hold de fullscreen.
        try {
            if (activity != null) {
                // Reads the activity's private overlayVisible flag by reflection. When it is true,
                // the browse overlay is up and any fullscreen hold is dropped so the fit below can
                // proceed. If the field is missing, the hold is left in place.
                java.lang.reflect.Field f = activity.getClass().getDeclaredField("overlayVisible");
                f.setAccessible(true);
                if (f.getBoolean(activity)) {
                    releaseFullscreenHold();
                }
            }
        } catch (Throwable ignored) {
        }
        // A hold that is still running keeps the player in fullscreen.
        if (fullscreenHoldActive()) return;
        // A pending atomic reveal takes over: its pre-draw listener or timeout calls apply and
        // then uncovers the chrome, so no direct fit happens here.
        if (atomicHold) {
            armAtomicReveal(activity);
            return;
        }
        // Ja esta no preview e o playerView esta la dentro -> nada a fazer.
        if (fitted && isLiveBrowseVisible(activity) && playerInsidePreview(activity)) {
            try {
                LiveBrowseGauges.onBrowseShown(activity);
            } catch (Throwable ignored) {
            }
            return;
        }
        // The apply is debounced, while the gauges, background and frame styling are applied right
        // away.
        scheduleApply(activity);
        try {
            LiveBrowseGauges.onBrowseShown(activity);
        } catch (Throwable ignored) {
        }
        try {
            UniTvShell.applyLiveBrowseBg(activity);
        } catch (Throwable ignored) {
        }
        try {
            softRoundPreview(activity);
        } catch (Throwable ignored) {
        }
        // Reaplica so enquanto a surface da sessao nao foi religada ou ainda nao houve fit.
        if (!sessionNeedsSurface && fitted) return;
        // Two extra apply passes at 120 and 320 ms cover a frame that is not yet measured. Each
        // re-checks the flags because an earlier pass may already have fitted and rebound the
        // surface.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!sessionNeedsSurface && fitted) return;
                apply(activity);
            }
        }, 120L);
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!sessionNeedsSurface && fitted) return;
                apply(activity);
            }
        }, 320L);
    }

    /**
     * So recoloca o video se ele nao estiver na moldura — nao refaz o reparent
     * quando ja esta no preview.
     */
    public static void ensureVideoInPreview(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            // Grid active: the player belongs in fullscreen, so it is moved out only when the
            // state says it is in the preview. The wallpaper is hidden either way.
            if (LiveQuickGrid.isActive()) {
                if (fitted || playerInsidePreview(activity)) restoreFullscreen(activity);
                try {
                    UniTvShell.hideWallpaper(activity);
                } catch (Throwable ignored) {
                }
                return;
            }
            // Home visibility is checked after the hold, so a visible Home never gets the player
            // pulled into the live previewFrame.
            if (fullscreenHoldActive()) return;
            // Home visivel: nao reparentar o playerView pro previewFrame do live.
            try {
                if (HomeController.isVisible()) return;
            } catch (Throwable ignored) {
            }
            // So age se ja estamos no browse (ou ha video pronto pra anexar).
            if (!isLiveBrowseVisible(activity) && !playerInsidePreview(activity)
                    && !previewFrameReady(activity)) {
                scheduleApply(activity);
                return;
            }
            View ch = find(activity, "channelsContent");
            boolean browse = ch != null && ch.getVisibility() == View.VISIBLE;
            // Channel list not VISIBLE and the player not already in the frame: also deferred.
            if (!browse && !playerInsidePreview(activity)) {
                scheduleApply(activity);
                return;
            }
            // Already fitted and a direct child of previewFrame: only visibility and alpha are
            // set, with no reparent and no surface rebind.
            if (fitted && playerInsidePreview(activity)) {
                View pv = find(activity, "playerView");
                if (pv == null) return;
                try {
                    pv.setVisibility(View.VISIBLE);
                    pv.setAlpha(1f);
                } catch (Throwable ignored) {
                }
                return;
            }
            // Reparent path: fit, then reattach through playerHolder, then rebind only if the
            // session still needs it and this is not lite boot.
            fitToPreviewFrame(activity);
            View pv = find(activity, "playerView");
            if (pv == null) return;
            pv.setVisibility(View.VISIBLE);
            try {
                pv.setAlpha(1f);
            } catch (Throwable ignored) {
            }
            reattachPlayer(activity, pv);
            boolean lite = false;
            try {
                lite = VodCatalogController.isStartupLiteBoot();
            } catch (Throwable ignored) {
            }
            // Boot lite: sem rebind da surface.
            if (sessionNeedsSurface && !lite) rebindVideoSurface(activity, pv);
            fitted = true;
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "ensureVideo", t);
        }
    }

    /** Esconde header e lista ate o commit da revelacao. */
    public static void beginAtomicReveal(Activity activity) {
        // Header and channel list go to alpha 0 but stay laid out, so previewFrame can still be
        // measured. They return to 1 in commitAtomicReveal or ensureMenuChromeVisible.
        if (activity == null) return;
        atomicHold = true;
        atomicCommitted = false;
        setChromeAlpha(activity, 0f);
    }

    /** Espera o previewFrame ter tamanho (ou alguns pre-draws, ou 200ms) e revela a UI. */
    private static void armAtomicReveal(final Activity activity) {
        // No-op once committed. With no content root there is nothing to listen on, so the reveal
        // commits at once.
        if (activity == null || atomicCommitted) return;
        final View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            commitAtomicReveal(activity);
            return;
        }
        // Only one listener is armed at a time. A repeated call while armed returns and relies on
        // the existing listener or its timeout.
        if (atomicListener != null) return;
        atomicListener = new ViewTreeObserver.OnPreDrawListener() {
            // Counts pre-draws seen while the frame was still unmeasured.
            private int spins;

            @Override
            public boolean onPreDraw() {
                // Hold ended elsewhere: the listener removes itself without committing. Every
                // branch returns true, so no draw is ever cancelled.
                if (!atomicHold || atomicCommitted) {
                    detachAtomic(root);
                    return true;
                }
                View pf = find(activity, "previewFrame");
                // The frame counts as measured only when both width and height exceed 8 px.
                boolean laidOut = pf != null && pf.getWidth() > 8 && pf.getHeight() > 8;
                // Revela com a moldura medida ou apos 3 pre-draws.
                if (laidOut || spins++ >= 3) {
                    commitAtomicReveal(activity);
                    detachAtomic(root);
                    return true;
                }
                return true;
            }
        };
        root.getViewTreeObserver().addOnPreDrawListener(atomicListener);
        // Timeout fallback: after 200 ms the reveal commits if the hold is still open. This covers
        // a window that never draws.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (atomicHold && !atomicCommitted) {
                    commitAtomicReveal(activity);
                    detachAtomic(root);
                }
            }
        }, 200L);
    }

    private static void detachAtomic(View root) {
        // The field is cleared first, so armAtomicReveal can arm again even if removal fails.
        // Removal is skipped on an observer that is no longer alive, because that call would
        // throw.
        ViewTreeObserver.OnPreDrawListener l = atomicListener;
        atomicListener = null;
        if (root == null || l == null) return;
        try {
            ViewTreeObserver vto = root.getViewTreeObserver();
            if (vto.isAlive()) vto.removeOnPreDrawListener(l);
        } catch (Throwable ignored) {
        }
    }

    private static void commitAtomicReveal(Activity activity) {
        // The flag flips before any work, so the listener and the timeout cannot both run the
        // reveal. apply places the player before the chrome turns opaque, so header and list
        // appear with the video already in position.
        if (atomicCommitted) return;
        atomicCommitted = true;
        atomicHold = false;
        try {
            apply(activity);
        } catch (Throwable ignored) {
        }
        try {
            LiveBrowseGauges.onBrowseShown(activity);
        } catch (Throwable ignored) {
        }
        try {
            UniTvShell.applyLiveBrowseBg(activity);
        } catch (Throwable ignored) {
        }
        try {
            softRoundPreview(activity);
        } catch (Throwable ignored) {
        }
        setChromeAlpha(activity, 1f);
    }

    private static void setChromeAlpha(Activity activity, float a) {
        if (activity == null) return;
        // Only the header bar and the channel list are faded; previewFrame and the player keep
        // their alpha.
        for (String id : new String[]{"headerBar", "channelsContent"}) {
            View v = find(activity, id);
            if (v != null) {
                try {
                    v.setAlpha(a);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Encerra a hold atomica e mostra header e lista. */
    public static void ensureMenuChromeVisible(Activity activity) {
        // Setting committed to true makes an armed listener detach on its next pre-draw and makes
        // the timeout skip its commit.
        atomicHold = false;
        atomicCommitted = true;
        setChromeAlpha(activity, 1f);
    }

    /** Aplica a moldura e o padding do stroke no previewFrame. */
    private static void softRoundPreview(Activity activity) {
        View frame = find(activity, "previewFrame");
        if (frame == null) return;
        // Density falls back to 1 if resources fail, in which case the stroke padding is computed
        // in raw pixels.
        float density = 1f;
        try {
            density = activity.getResources().getDisplayMetrics().density;
        } catch (Throwable ignored) {
        }
        try {
            LivePreviewMoldura.apply(frame, density, false);
        } catch (Throwable ignored) {
        }
        try {
            int p = LivePreviewMoldura.strokePx(density);
            // Padding is rewritten only when the left padding differs from the stroke width, so
            // repeated calls do not request relayout. All four sides get the same value.
            if (frame.getPaddingLeft() != p) {
                frame.setPadding(p, p, p, p);
                if (frame instanceof ViewGroup) {
                    ((ViewGroup) frame).setClipToPadding(true);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Fecha a grade e leva o player ao fullscreen. */
    public static void onFullscreen(Activity activity) {
        // Closes the grid, then moves the player to the fullscreen root under a 2500 ms hold and
        // removes the wallpaper.
        try {
            LiveQuickGrid.close(activity);
        } catch (Throwable ignored) {
        }
        ensureFullscreenUnderOverlay(activity);
        try {
            UniTvShell.killPurpleWallpaper(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Back do fullscreen para a Home: devolve o {@code playerView} ao
     * {@code homePreviewFrame} e mostra o wallpaper.
     */
    public static void onHomeReturnFromFullscreen(final Activity activity) {
        if (activity == null) return;
        // The hold and the queued apply are dropped. surfaceGen is raised so a forced reattach
        // already posted by ensureSurfaceAfterFullscreen finds a changed generation and returns.
        fullscreenHoldUntilMs = 0L;
        cancelPending();
        surfaceGen++;
        try {
            VodCoverLoader.setHeavyPlayback(false);
        } catch (Throwable ignored) {
        }
        android.view.ViewGroup host = null;
        try {
            host = HomeController.homePreviewFrame();
        } catch (Throwable ignored) {
        }
        // No Home frame: only the wallpaper is shown, and the player stays in its current parent.
        if (host == null) {
            try {
                UniTvShell.showWallpaper(activity);
            } catch (Throwable ignored) {
            }
            return;
        }
        try {
            UniTvShell.releaseVideoBackdrop();
        } catch (Throwable ignored) {
        }
        try {
            UniTvShell.showWallpaper(activity);
        } catch (Throwable ignored) {
        }
        // fitToHomePreview reparents through fitToFrame and logs its own errors. If the player
        // still is not a child of the host afterwards, fitToFrame is tried once more directly.
        try {
            fitToHomePreview(activity, host);
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "homeReturn", t);
        }
        View pv = find(activity, "playerView");
        boolean inHost = pv != null && pv.getParent() == host;
        if (!inHost && pv != null) {
            try { fitToFrame(activity, host); } catch (Throwable ignored) {}
        }
        if (pv != null) {
            try { pv.setVisibility(View.VISIBLE); pv.setAlpha(1f); } catch (Throwable ignored) {}
            try {
                // Light reattach: skipped when the view already shows the holder's player, in
                // which case it is only made visible.
                softReattach(activity, pv, false);
            } catch (Throwable ignored) {}
        }
        // Reaplica o wallpaper no proximo ciclo se a Home seguir visivel.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the next main-loop turn; the wallpaper is shown again only if Home is
                // still visible by then.
                try {
                    if (!HomeController.isVisible()) return;
                    UniTvShell.showWallpaper(activity);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Leva o player do preview da Home para o fullscreen.
     * O Back cabe ao {@link #onHomeReturnFromFullscreen(Activity)}.
     */
    public static void promoteHomePreviewToFullscreen(final Activity activity) {
        if (activity == null) return;
        try {
            LiveQuickGrid.close(activity);
        } catch (Throwable ignored) {
        }
        // A shorter 1200 ms hold than ensureFullscreenUnderOverlay's 2500 ms keeps layout passes
        // from fitting the player back into a preview during the move.
        fullscreenHoldUntilMs = SystemClock.uptimeMillis() + 1200L;
        try { VodCoverLoader.setHeavyPlayback(true); } catch (Throwable ignored) {}
        cancelPending();
        final View pv = find(activity, "playerView");
        android.view.ViewGroup host = null;
        try {
            host = HomeController.homePreviewFrame();
        } catch (Throwable ignored) {
        }
        // The Home-specific move is used only when the Home frame is the direct parent. Otherwise,
        // or when that move adds the view nowhere, the generic fullscreen path runs.
        boolean homeOwns = pv != null && host != null && pv.getParent() == host;
        if (!homeOwns) {
            ensureFullscreenUnderOverlay(activity);
            return;
        }
        if (!restoreFullscreenFromHome(activity, pv, host)) {
            ensureFullscreenUnderOverlay(activity);
            return;
        }
        try {
            LivePlaybackTrace.markTransition("promote_home_to_fs");
        } catch (Throwable ignored) {
        }
        try {
            UniTvShell.killPurpleWallpaper(activity);
        } catch (Throwable ignored) {
        }
        // On the next loop turn, after the add has been processed, the player is made visible and
        // raised to the end of its parent's child list.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (pv == null) return;
                try {
                    pv.setVisibility(View.VISIBLE);
                    pv.setAlpha(1f);
                    pv.bringToFront();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** Fullscreen: playerView no root de fullscreen, com hold contra o re-fit do preview. */
    public static void ensureFullscreenUnderOverlay(final Activity activity) {
        // The hold lasts 2500 ms from now. scheduleApply, apply and the layout listener all refuse
        // to act until it passes or is released.
        fullscreenHoldUntilMs = SystemClock.uptimeMillis() + 2500L;
        try { VodCoverLoader.setHeavyPlayback(true); } catch (Throwable ignored) {}
        cancelPending();
        // The player is already a child of the fullscreen root and not marked fitted, so it keeps
        // its existing surface and is only shown.
        if (playerOnActivityRoot(activity) && !fitted) {
            View pv = find(activity, "playerView");
            if (pv != null) {
                try {
                    pv.setVisibility(View.VISIBLE);
                    pv.setAlpha(1f);
                } catch (Throwable ignored) {}
            }
            try {
                LivePlaybackTrace.markTransition("fs_keep_surface");
            } catch (Throwable ignored) {
            }
            try {
                UniTvShell.killPurpleWallpaper(activity);
            } catch (Throwable ignored) {
            }
            return;
        }
        // restoreFullscreen returns true only when it added the view to a parent. If the player is
        // still not on the root, a second attempt runs. For example, the first call fails and the
        // second adds it, giving true; both false gives false and a light reattach.
        boolean moved = restoreFullscreen(activity);
        // Se ainda nao chegou ao root, tenta de novo.
        boolean needRebind = playerOnActivityRoot(activity)
                ? moved
                : (restoreFullscreen(activity) || moved);
        // needRebind chooses the forced 120 ms delayed reattach (true) or the light immediate path
        // (false).
        ensureSurfaceAfterFullscreen(activity, needRebind);
        try {
            UniTvShell.killPurpleWallpaper(activity);
        } catch (Throwable ignored) {
        }
    }

    /** playerView ja e filho do root de fullscreen? */
    private static boolean playerOnActivityRoot(Activity activity) {
        View pv = find(activity, "playerView");
        if (pv == null) return false;
        // The comparison follows whatever resolveFullscreenRoot picks: the attached saved parent,
        // the channel list's parent, or the first content child.
        ViewGroup root = resolveFullscreenRoot(activity);
        if (root == null) return false;
        try {
            return pv.getParent() == root;
        } catch (Throwable t) {
            return false;
        }
    }

    /** playerView fora do previewFrame e do host da Home. */
    private static boolean playerOutsidePreviewFrames(Activity activity) {
        View pv = find(activity, "playerView");
        if (pv == null) return false;
        ViewGroup parent = null;
        try {
            parent = (ViewGroup) pv.getParent();
        } catch (Throwable ignored) {
        }
        // A detached player counts as not outside, so callers treat it like a preview placement.
        if (parent == null) return false;
        View previewFrame = find(activity, "previewFrame");
        if (previewFrame != null && parent == previewFrame) return false;
        try {
            android.view.ViewGroup homeHost = HomeController.homePreviewFrame();
            if (homeHost != null && parent == homeHost) return false;
        } catch (Throwable ignored) {
        }
        return true;
    }

    /** Reanexo forcado do player apos ir ao fullscreen. */
    public static void ensureSurfaceAfterFullscreen(Activity activity) {
        ensureSurfaceAfterFullscreen(activity, true);
    }

    /**
     * @param fullReattach true = reanexo forcado apos 120ms se o player seguir fora
     *        dos previews; false = reanexo leve imediato.
     */
    public static void ensureSurfaceAfterFullscreen(final Activity activity, boolean fullReattach) {
        if (activity == null || activity.isFinishing()) return;
        final View pv = find(activity, "playerView");
        if (pv == null) return;
        // Light call with the player already out of both preview hosts: no reattach, only
        // visibility and alpha.
        if (!fullReattach && playerOutsidePreviewFrames(activity)) {
            // playerView ainda no host fullscreen: so garante visibilidade.
            try {
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
            } catch (Throwable ignored) {
            }
            return;
        }
        // The generation is taken before either branch, so even a light call invalidates an
        // earlier forced reattach that is still waiting.
        final int gen = ++surfaceGen;
        if (!fullReattach) {
            softReattach(activity, pv, false);
            return;
        }
        // After 120 ms the forced reattach runs only if no newer call moved the generation, the
        // activity is not finishing, and the player is still outside both preview hosts.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || gen != surfaceGen) return;
                if (!playerOutsidePreviewFrames(activity)) return;
                softReattach(activity, pv, true);
            }
        }, 120L);
    }

    public static boolean isFitted() {
        return fitted;
    }

    private static void scheduleApply(Activity activity) {
        // Refuses during the fullscreen hold and while the grid is active. Otherwise it replaces
        // any queued apply with a new one.
        if (fullscreenHoldActive()) return;
        // Grade ativa: nao mexer no fit do preview.
        try { if (LiveQuickGrid.isActive()) return; } catch (Throwable ignored) {}
        cancelPending();
        final Activity a = activity;
        pending = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later cancelPending does not target a runnable that already
                // ran. The hold is checked again because it may have started during the delay.
                pending = null;
                if (fullscreenHoldActive()) return;
                apply(a);
            }
        };
        // Coalesce relayouts seguidos; aparelhos fracos esperam mais.
        long delay = 64L;
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()
                    || UiPerfMode.isFireStickFamily()) {
                delay = 96L;
            }
        } catch (Throwable ignored) {
        }
        MAIN.postDelayed(pending, delay);
    }

    /** playerView no host da Home visivel ou dentro do previewFrame. */
    private static boolean playerInStableParent(Activity activity) {
        // The Home host counts only while Home is visible. Otherwise being stable means being a
        // direct child of previewFrame.
        try {
            if (HomeController.isVisible()) {
                android.view.ViewGroup home = HomeController.homePreviewFrame();
                View pv = find(activity, "playerView");
                if (home != null && pv != null && pv.getParent() == home) return true;
            }
        } catch (Throwable ignored) {
        }
        return playerInsidePreview(activity);
    }

    /**
     * Removes only the tracked debounced runnable. The delayed retries from onBrowseShown and the
     * reveal timeout are separate posts and still run.
     */
    private static void cancelPending() {
        if (pending != null) {
            MAIN.removeCallbacks(pending);
            pending = null;
        }
    }

    private static void apply(Activity activity) {
        try {
            // Rules are tried in order and the first match wins: grid to fullscreen; visible,
            // measured Home to the Home frame; player left in a hidden Home host to preview or
            // fullscreen; browse visible to preview; player in preview or under hidden chrome to
            // fullscreen; still fitted to preview or fullscreen by overlayVisible. If none matches
            // and fitted is false, nothing changes.
            if (activity == null || activity.isFinishing()) return;
            if (fullscreenHoldActive()) return;
            // Grade ativa: devolve o player ao fullscreen e esconde o wallpaper.
            if (LiveQuickGrid.isActive()) {
                if (fitted || playerInsidePreview(activity)) restoreFullscreen(activity);
                try { UniTvShell.hideWallpaper(activity); } catch (Throwable ignored) {}
                return;
            }

            // If HomeController throws, the Home host is treated as absent, while inHome keeps
            // whatever was read before the failure.
            boolean inHome = false;
            android.view.ViewGroup necessarioHome;
            try {
                inHome = HomeController.isVisible();
                necessarioHome = HomeController.homePreviewFrame();
            } catch (Throwable ignored) {
                necessarioHome = null;
            }
            // Home visivel com host ja medido: encaixa nele.
            if (inHome && necessarioHome != null
                    && necessarioHome.isAttachedToWindow()
                    && necessarioHome.getWidth() > 8 && necessarioHome.getHeight() > 8) {
                fitToFrame(activity, necessarioHome);
                return;
            }

            View pv = find(activity, "playerView");
            // Player ainda no host da Home com a Home oculta: volta ao preview ou ao fullscreen.
            if (!inHome && necessarioHome != null && pv != null
                    && pv.getParent() == necessarioHome) {
                if (isLiveBrowseVisible(activity)) {
                    fitToPreviewFrame(activity);
                } else {
                    restoreFullscreen(activity);
                }
                return;
            }

            if (isLiveBrowseVisible(activity)) {
                fitToPreviewFrame(activity);
                return;
            }
            // Player no preview ou sob chrome GONE com o browse oculto: fullscreen.
            if (playerInsidePreview(activity) || playerUnderGoneLiveChrome(activity)) {
                restoreFullscreen(activity);
                return;
            }

            // Fitted but browse not visible: the overlay flag decides between preview and
            // fullscreen. A missing field falls through to fullscreen.
            if (fitted) {
                try {
                    java.lang.reflect.Field f = activity.getClass().getDeclaredField("overlayVisible");
                    f.setAccessible(true);
                    if (f.getBoolean(activity)) {
                        fitToPreviewFrame(activity);
                        return;
                    }
                } catch (Throwable ignored) {
                }
                restoreFullscreen(activity);
            }
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "apply", t);
        }
    }

    /** Encaixa o playerView no preview da Home e o deixa visivel. */
    public static void fitToHomePreview(Activity activity, android.view.ViewGroup host) {
        // Errors are logged rather than thrown, so callers such as onHomeReturnFromFullscreen
        // carry on.
        if (activity == null || host == null) return;
        try {
            fitToFrame(activity, host);
            View pv = find(activity, "playerView");
            if (pv == null) return;
            // Visivel mesmo quando nao houve reparent.
            pv.setVisibility(View.VISIBLE);
            try { pv.setAlpha(1f); } catch (Throwable ignored) {}
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "fitHome", t);
        }
    }

    /** Religa o player ao homePreviewFrame e refaz a surface do video. */
    public static void relinkHomePreviewSurface(Activity activity) {
        if (activity == null) return;
        android.view.ViewGroup host = null;
        try {
            host = HomeController.homePreviewFrame();
        } catch (Throwable ignored) {
        }
        if (host == null) return;
        try {
            View pv = find(activity, "playerView");
            if (pv == null) return;
            // If the player is not in the host, one fit attempt is made. If it still is not the
            // direct child afterwards, nothing more happens.
            if (pv.getParent() != host) {
                fitToHomePreview(activity, host);
                pv = find(activity, "playerView");
                if (pv == null || pv.getParent() != host) return;
            }
            // Covering children are hidden and the host's outline clip and background are cleared
            // before the player is raised.
            hideHomePreviewOccluders(host, pv);
            try { host.setClipToOutline(false); } catch (Throwable ignored) {}
            try { host.setBackground(null); } catch (Throwable ignored) {}
            try {
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
                pv.bringToFront();
            } catch (Throwable ignored) {}
            reattachPlayer(activity, pv);
            // The flag is forced back to true so the rebind below always rebuilds the surface for
            // this host, even if the session already had one.
            sessionNeedsSurface = true;
            rebindVideoSurface(activity, pv);
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "relinkHome", t);
        }
    }

    /** Solta o player do host da Home: volta ao preview do browse ou ao fullscreen. */
    public static void releaseHomePreview(Activity activity) {
        if (activity == null) return;
        try {
            // In grid mode the player is left where the grid put it.
            if (LiveQuickGrid.isActive()) return;
        } catch (Throwable ignored) {
        }
        try {
            View pv = find(activity, "playerView");
            android.view.ViewGroup host = null;
            try {
                host = HomeController.homePreviewFrame();
            } catch (Throwable ignored) {
            }
            // Both branches restore the Home anchor with a black background. Only when Home owned
            // the player can the fallback be fullscreen; otherwise nothing moves unless browse is
            // visible.
            boolean homeOwns = pv != null && host != null && pv.getParent() == host;
            if (!homeOwns) {
                try { restoreHomePreviewPlaceholder(host); } catch (Throwable ignored) {}
                if (isLiveBrowseVisible(activity)) {
                    fitToPreviewFrame(activity);
                    ensureVideoInPreview(activity);
                }
                return;
            }
            try { restoreHomePreviewPlaceholder(host); } catch (Throwable ignored) {}
            if (isLiveBrowseVisible(activity)) {
                // ensureVideoInPreview after the fit mostly sees the player fitted and in the
                // frame, so it only sets visibility. It returns early if Home is still visible.
                fitToPreviewFrame(activity);
                ensureVideoInPreview(activity);
            } else {
                restoreFullscreen(activity);
            }
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "releaseHome", t);
        }
    }

    private static boolean previewFrameReady(Activity activity) {
        View pf = find(activity, "previewFrame");
        if (pf == null) return false;
        try {
            // The frame must be VISIBLE and the live browse visible; a failing visibility read is
            // ignored.
            if (pf.getVisibility() != View.VISIBLE) return false;
        } catch (Throwable ignored) {
        }
        if (!isLiveBrowseVisible(activity)) return false;
        return pf.getWidth() > 8 || pf.getHeight() > 8 || pf.getLayoutParams() != null;
    }

    private static boolean playerInsidePreview(Activity activity) {
        View pv = find(activity, "playerView");
        View pf = find(activity, "previewFrame");
        // Direct child only; a player nested deeper under previewFrame returns false.
        return pv != null && pf != null && pv.getParent() == pf;
    }

    /**
     * playerView sob algum ancestral GONE, ou dentro de um {@code channelsContent}
     * nao visivel.
     */
    private static boolean playerUnderGoneLiveChrome(Activity activity) {
        View pv = find(activity, "playerView");
        if (pv == null) return false;
        View cur = pv;
        // First walk: any GONE view from the player itself up to the root returns true.
        while (cur != null) {
            try {
                if (cur.getVisibility() == View.GONE) return true;
                ViewParent p = cur.getParent();
                cur = (p instanceof View) ? (View) p : null;
            } catch (Throwable t) {
                break;
            }
        }
        // Second walk: a channelsContent that is INVISIBLE or GONE and is the player or one of its
        // ancestors returns true.
        View ch = find(activity, "channelsContent");
        if (ch == null || ch.getVisibility() == View.VISIBLE) return false;
        cur = pv;
        while (cur != null) {
            if (cur == ch) return true;
            try {
                ViewParent p = cur.getParent();
                cur = (p instanceof View) ? (View) p : null;
            } catch (Throwable t) {
                break;
            }
        }
        return false;
    }

    /**
     * Browse ao vivo visivel: overlayVisible + canais VISIBLE + previewFrame medido.
     */
    private static boolean isLiveBrowseVisible(Activity activity) {
        try {
            // A missing overlayVisible field is ignored, and the view checks alone decide.
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            if (!f.getBoolean(activity)) return false;
        } catch (Throwable ignored) {
        }
        View ch = find(activity, "channelsContent");
        if (ch == null || ch.getVisibility() != View.VISIBLE) return false;
        View pf = find(activity, "previewFrame");
        // Both sides must exceed 8 px, so a frame before its first layout, sized 0, does not
        // count.
        return pf != null && pf.getWidth() > 8 && pf.getHeight() > 8;
    }

    private static void fitToPreviewFrame(Activity activity) {
        View pf = find(activity, "previewFrame");
        // A missing frame or one that is not a ViewGroup makes this a no-op.
        if (!(pf instanceof ViewGroup)) return;
        fitToFrame(activity, (ViewGroup) pf);
    }

    private static void fitToFrame(Activity activity, ViewGroup frame) {
        View pv = find(activity, "playerView");
        if (pv == null || frame == null) return;
        // Legacy mode rewrites the player's params on every call and always calls bringToFront
        // instead of checking the child order first.
        final boolean legacy = PerfFlags.legacy("fit");
        // O host da Home se reconhece pelo tag.
        final boolean homeFrame = "xplay_home_preview".equals(String.valueOf(frame.getTag()));

        // Preview: moldura + padding do stroke. Home: sem outline/fundo e sem oclusores.
        try {
            float density = frame.getResources().getDisplayMetrics().density;
            if (!homeFrame) {
                LivePreviewMoldura.apply(frame, density, false);
                int pad = LivePreviewMoldura.strokePx(density);
                if (frame.getPaddingLeft() != pad) {
                    frame.setPadding(pad, pad, pad, pad);
                    frame.setClipToPadding(true);
                }
            } else {
                try { frame.setClipToOutline(false); } catch (Throwable ignored) {}
                try { frame.setBackground(null); } catch (Throwable ignored) {}
                hideHomePreviewOccluders(frame, pv);
            }
        } catch (Throwable ignored) {
        }

        // A null parent is handled below by skipping the removal and the saving.
        ViewGroup parent = (ViewGroup) pv.getParent();

        // Parent lembrado saiu da janela: esquece.
        if (savedRootParent != null && !savedRootParent.isAttachedToWindow()) {
            savedRootParent = null;
            savedRootLp = null;
            savedRootIndex = UNSET;
        }

        // Reparent whenever the player is not already a direct child of the target frame.
        boolean reparented = parent != frame;
        if (reparented) {
            if (parent != null) {
                // previewFrame e host da Home nunca viram o parent de fullscreen.
                boolean finalHost = parent == find(activity, "previewFrame")
                        || "xplay_home_preview".equals(String.valueOf(parent.getTag()));
                // Memoriza o parent de fullscreen so uma vez.
                if (savedRootParent == null && !finalHost) {
                    savedRootParent = parent;
                    // copyLp copies the params so the new FrameLayout params set below do not
                    // alter the saved fullscreen values. The index lets the restore paths reinsert
                    // the player at the same position.
                    savedRootLp = copyLp(pv.getLayoutParams());
                    savedRootIndex = parent.indexOfChild(pv);
                }
                parent.removeView(pv);
            }
            // The new params are always FrameLayout MATCH_PARENT with zero margins, whatever the
            // frame's class.
            FrameLayout.LayoutParams flp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            flp.setMargins(0, 0, 0, 0);
            pv.setLayoutParams(flp);
            try {
                // Inside a preview the player takes neither focus nor clicks.
                pv.setFocusable(false); pv.setFocusableInTouchMode(false); pv.setClickable(false);
            } catch (Throwable ignored) {}
            // Home: adiciona no fim. Preview normal: indice 0.
            if (homeFrame) frame.addView(pv);
            else frame.addView(pv, 0);
            // Reattach after the add. The Home frame always rebinds the surface; previewFrame
            // rebinds only while the session still needs it.
            reattachPlayer(activity, pv);
            if (homeFrame) {
                // Home: rebind da surface em todo reparent.
                rebindVideoSurface(activity, pv);
            } else if (sessionNeedsSurface) {
                rebindVideoSurface(activity, pv);
            }
        } else {
            // Ja no frame: so corrige as dimensoes.
            ViewGroup.LayoutParams lp = pv.getLayoutParams();
            // Params are rewritten only when either axis is not MATCH_PARENT, or always in legacy
            // mode. Margins are zeroed only for the Home frame.
            if (lp != null && (legacy || lp.width != ViewGroup.LayoutParams.MATCH_PARENT
                    || lp.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    if (homeFrame) { mlp.bottomMargin = 0; mlp.rightMargin = 0; mlp.topMargin = 0; mlp.leftMargin = 0; }
                }
                pv.setLayoutParams(lp);
            }
            // Home frame without a reparent: occluders are hidden, the player is raised and the
            // surface is rebound on every call.
            if (homeFrame) {
                hideHomePreviewOccluders(frame, pv);
                try { toFront(pv, true); } catch (Throwable ignored) {}
                rebindVideoSurface(activity, pv);
            } else if (sessionNeedsSurface) {
                rebindVideoSurface(activity, pv);
            }
        }

        pv.setVisibility(View.VISIBLE);
        pv.setTranslationX(0f);
        pv.setTranslationY(0f);
        try {
            pv.setAlpha(1f);
        } catch (Throwable ignored) {
        }
        setResizeMode(pv, 0); // RESIZE_MODE_FIT
        // Home: nao reordena. Preview normal: player e frame a frente.
        if (!homeFrame) {
            try { toFront(pv, legacy); } catch (Throwable ignored) {}
            try {
                toFront(frame, legacy);
            } catch (Throwable ignored) {
            }
        }
        // fitted is set for the Home frame as well as for previewFrame.
        fitted = true;
    }

    /**
     * Esconde no host da Home o anchor e os filhos MATCH_PARENT que cobririam o player.
     */
    private static void hideHomePreviewOccluders(ViewGroup home, View pv) {
        if (home == null) return;
        try {
            // A child is hidden if it carries the anchor tag or fills the host in both axes. The
            // player itself is skipped.
            for (int i = 0; i < home.getChildCount(); i++) {
                View child = home.getChildAt(i);
                if (child == null || child == pv) continue;
                boolean isAnchor =
                        "xplay_home_preview_anchor".equals(String.valueOf(child.getTag()));
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                boolean fill = lp != null
                        && lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                        && lp.height == ViewGroup.LayoutParams.MATCH_PARENT;
                if (isAnchor || fill) {
                    child.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Mostra de novo o anchor e poe fundo preto no host da Home. */
    private static void restoreHomePreviewPlaceholder(ViewGroup home) {
        if (home == null) return;
        try {
            for (int i = 0; i < home.getChildCount(); i++) {
                View c = home.getChildAt(i);
                // Only the tagged anchor is made visible again; other filling children hidden by
                // hideHomePreviewOccluders stay GONE.
                if (c != null && "xplay_home_preview_anchor".equals(String.valueOf(c.getTag()))) {
                    c.setVisibility(View.VISIBLE);
                }
            }
            try {
                // The background is set as a GradientDrawable; if that fails, a plain color is set
                // instead.
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xFF000000);
                home.setBackground(bg);
            } catch (Throwable ignored) {
                home.setBackgroundColor(0xFF000000);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Fora do modo legacy, nao reordena se a view ja e o ultimo filho. */
    private static void toFront(View v, boolean legacy) {
        if (legacy) {
            v.bringToFront();
            return;
        }
        if (v.getParent() instanceof ViewGroup) {
            ViewGroup p = (ViewGroup) v.getParent();
            // bringToFront moves a child to the end of its parent's list and requests layout.
            // Skipping it when the view is already last avoids that extra pass.
            if (p.getChildAt(p.getChildCount() - 1) == v) return;
        }
        v.bringToFront();
    }

    private static boolean restoreFullscreen(Activity activity) {
        View pv = find(activity, "playerView");
        if (pv == null) return false;
        ViewGroup parent = (ViewGroup) pv.getParent();

        // Player no host da Home: caminho proprio.
        View pf = find(activity, "previewFrame");
        boolean inPreview = pf != null && parent == pf;
        android.view.ViewGroup necessarioHome = null;
        boolean inHome = false;
        try {
            necessarioHome = HomeController.homePreviewFrame();
            inHome = necessarioHome != null && parent == necessarioHome;
        } catch (Throwable ignored) {}
        if (inHome) {
            return restoreFullscreenFromHome(activity, pv, necessarioHome);
        }

        // A move is needed when the player is in previewFrame, when a saved parent exists and
        // differs from the current one, or when the current parent differs from the resolved root.
        // For example, with the attached saved parent as the current parent all three are false,
        // and only the constraints are set.
        boolean movedRoot = inPreview
                || (savedRootParent != null && parent != savedRootParent)
                || (parent != null && parent != resolveFullscreenRoot(activity));
        boolean reparented = false;
        if (movedRoot) {
            if (parent != null) {
                try {
                    parent.removeView(pv);
                } catch (Throwable ignored) {
                }
            }
            if (pf != null) {
                try {
                    // previewFrame's styling is re-applied once the player has left it.
                    LivePreviewMoldura.apply(pf, activity.getResources().getDisplayMetrics().density, false);
                } catch (Throwable ignored) {
                }
            }
            final ViewGroup root = resolveFullscreenRoot(activity);
            if (root == null) return false;
            ViewGroup.LayoutParams lp = buildFullscreenLp(root);
            forceFullscreenConstraints(lp);
            // The saved index is clamped to the child count: a saved 5 with 3 children inserts at
            // 3, the end. With no saved index the player goes to position 0.
            int idx = savedRootIndex >= 0
                    ? Math.min(savedRootIndex, root.getChildCount())
                    : 0;
            try {
                root.addView(pv, idx, lp);
                reparented = true;
            } catch (Throwable t) {
                try {
                    root.addView(pv, 0, lp);
                    reparented = true;
                } catch (Throwable ignored) {
                }
            }
            // Reanexa o player no novo host.
            softReattach(activity, pv, true);
            try {
                LivePlaybackTrace.markTransition("reparent_preview_to_fs");
            } catch (Throwable ignored) {
            }
        } else {
            // Ja no root: so forca as constraints de fullscreen.
            ViewGroup.LayoutParams lp = pv.getLayoutParams();
            // Already on the root: constraints are forced only when the params are a margin type.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                forceFullscreenConstraints(lp);
                pv.setLayoutParams(lp);
            }
        }
        pv.setVisibility(View.VISIBLE);
        pv.setTranslationX(0f);
        pv.setTranslationY(0f);
        try {
            pv.setAlpha(1f);
        } catch (Throwable ignored) {
        }
        setResizeMode(pv, 3); // RESIZE_MODE_FILL
        try {
            pv.bringToFront();
        } catch (Throwable ignored) {
        }
        // Saiu do modo preview.
        fitted = false;
        // True only when the view was added to a parent in this call. ensureFullscreenUnderOverlay
        // uses this to pick a forced reattach.
        return reparented;
    }

    /**
     * Promove o {@code playerView} do host da Home para o root de fullscreen,
     * restaurando o placeholder da Home.
     */
    private static boolean restoreFullscreenFromHome(Activity activity, View pv, android.view.ViewGroup home) {
        if (activity == null || pv == null) return false;
        ViewGroup parent = null;
        try { parent = (ViewGroup) pv.getParent(); } catch (Throwable ignored) {}
        // Removes the player from the given Home frame, or from any parent carrying the Home tag,
        // and restores that host's placeholder.
        if (home != null && parent == home) {
            try { home.removeView(pv); } catch (Throwable ignored) {}
            try { restoreHomePreviewPlaceholder(home); } catch (Throwable ignored) {}
        } else if (parent != null && "xplay_home_preview".equals(String.valueOf(parent.getTag()))) {
            try { parent.removeView(pv); } catch (Throwable ignored) {}
            try { restoreHomePreviewPlaceholder(parent); } catch (Throwable ignored) {}
        }
        final ViewGroup root = resolveFullscreenRoot(activity);
        if (root == null) return false;
        ViewGroup.LayoutParams lp = buildFullscreenLp(root);
        forceFullscreenConstraints(lp);
        // Same clamped insertion as restoreFullscreen, with index 0 as the retry.
        int idx = savedRootIndex >= 0 ? Math.min(savedRootIndex, root.getChildCount()) : 0;
        boolean added = false;
        try {
            root.addView(pv, idx, lp);
            added = true;
        } catch (Throwable t) {
            try { root.addView(pv, 0, lp); added = true; } catch (Throwable ignored) {}
        }
        if (!added) {
            // Fallback: adiciona direto no content da activity.
            try {
                View content = activity.findViewById(android.R.id.content);
                // The fallback is used only when content is not the root that just failed.
                if (content instanceof ViewGroup && content != root) {
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ((ViewGroup) content).addView(pv, 0, flp);
                    added = true;
                }
            } catch (Throwable ignored) {}
        }
        // Nothing added returns false, so callers fall back to ensureFullscreenUnderOverlay.
        // Otherwise the surface is rebound whatever sessionNeedsSurface says.
        if (!added) return false;
        // Refaz a surface no novo host.
        rebindVideoSurface(activity, pv);
        pv.setVisibility(View.VISIBLE);
        pv.setTranslationX(0f); pv.setTranslationY(0f);
        try { pv.setAlpha(1f); } catch (Throwable ignored) {}
        setResizeMode(pv, 3); // RESIZE_MODE_FILL
        try { pv.bringToFront(); } catch (Throwable ignored) {}
        // Leaving preview mode, as in restoreFullscreen.
        fitted = false;
        return true;
    }

    /** Root de fullscreen: savedRootParent, pai do channelsContent ou 1o filho do content. */
    private static ViewGroup resolveFullscreenRoot(Activity activity) {
        // The saved parent is used only while still attached; one from an earlier hierarchy is
        // ignored.
        if (savedRootParent != null && savedRootParent.isAttachedToWindow()) {
            return savedRootParent;
        }
        try {
            View ch = find(activity, "channelsContent");
            if (ch != null && ch.getParent() instanceof ViewGroup) {
                return (ViewGroup) ch.getParent();
            }
        } catch (Throwable ignored) {
        }
        try {
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) {
                ViewGroup cv = (ViewGroup) content;
                // Prefers the first child of content when it is a ViewGroup, else content itself.
                if (cv.getChildCount() > 0 && cv.getChildAt(0) instanceof ViewGroup) {
                    return (ViewGroup) cv.getChildAt(0);
                }
                return cv;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Alinha-se ao root full-bleed; nao reusa margens/offsets da moldura compacta. */
    private static void forceFullscreenConstraints(ViewGroup.LayoutParams lp) {
        if (lp == null) return;
        boolean isCl = false;
        try {
            // ConstraintLayout is looked up by name so this runs without that library. A failed
            // lookup treats the params as plain ones.
            Class<?> clCls = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
            isCl = clCls.isInstance(lp);
        } catch (Throwable ignored) {
        }
        // Plain params: MATCH_PARENT in both axes with all margins zero.
        if (!isCl) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.bottomMargin = mlp.rightMargin = mlp.topMargin = mlp.leftMargin = 0;
            }
            return;
        }
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        // ConstraintLayout params: a 0 by 0 size pinned to every parent edge with the literal 0,
        // including start and end margins. The cross-edge constraints are set to -1 so no
        // constraint left over from the preview ties the player to a sibling.
        mlp.width = 0;
        mlp.height = 0;
        mlp.leftMargin = mlp.topMargin = mlp.rightMargin = mlp.bottomMargin = 0;
        try { mlp.setMarginStart(0); } catch (Throwable ignored) {}
        try { mlp.setMarginEnd(0); } catch (Throwable ignored) {}
        setConstraint(mlp, "leftToLeft", 0);
        setConstraint(mlp, "topToTop", 0);
        setConstraint(mlp, "rightToRight", 0);
        setConstraint(mlp, "bottomToBottom", 0);
        setConstraint(mlp, "startToStart", 0);
        setConstraint(mlp, "endToEnd", 0);
        setConstraint(mlp, "leftToRight", -1);
        setConstraint(mlp, "rightToLeft", -1);
        setConstraint(mlp, "topToBottom", -1);
        setConstraint(mlp, "bottomToTop", -1);
    }

    /** ConstraintLayout.LayoutParams(0, 0) se disponivel; senao FrameLayout MATCH_PARENT. */
    private static ViewGroup.LayoutParams buildFullscreenLp(ViewGroup root) {
        try {
            Class<?> clCls = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
            Class<?> rootCls = Class.forName("androidx.constraintlayout.widget.ConstraintLayout");
            // A root that is not a ConstraintLayout gets FrameLayout MATCH_PARENT params.
            if (!rootCls.isInstance(root)) {
                return new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Reflective (0, 0) constructor; any failure falls back to FrameLayout MATCH_PARENT.
            java.lang.reflect.Constructor<?> ctor = clCls.getConstructor(int.class, int.class);
            return (ViewGroup.LayoutParams) ctor.newInstance(0, 0);
        } catch (Throwable ignored) {
        }
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static ViewGroup.LayoutParams copyLp(ViewGroup.LayoutParams src) {
        if (src == null) return null;
        try {
            // Tries the params class's own copy constructor first, then a MarginLayoutParams copy
            // with the four margins. As a last resort it returns the same object, in which case
            // later edits to the view's params also change the saved value.
            return src.getClass()
                    .getConstructor(ViewGroup.LayoutParams.class)
                    .newInstance(src);
        } catch (Throwable t) {
            try {
                ViewGroup.MarginLayoutParams dst = new ViewGroup.MarginLayoutParams(src);
                if (src instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams s = (ViewGroup.MarginLayoutParams) src;
                    dst.leftMargin = s.leftMargin;
                    dst.topMargin = s.topMargin;
                    dst.rightMargin = s.rightMargin;
                    dst.bottomMargin = s.bottomMargin;
                }
                return dst;
            } catch (Throwable ignored) {
                return src;
            }
        }
    }

    /** Reanexa o player ao playerView, pulando se ja estiver ligado. */
    private static void softReattach(final Activity activity, final View pv) {
        // Light variant: never forces a full reattach.
        softReattach(activity, pv, false);
    }

    private static void softReattach(final Activity activity, final View pv, boolean force) {
        if (pv == null) return;
        // Without force, a view already showing the holder's player is only made visible.
        // Otherwise it is reattached, then relaid out, redrawn and raised.
        if (!force && playerAlreadyBound(activity, pv)) {
            try {
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
            } catch (Throwable ignored) {
            }
            return;
        }
        reattachPlayer(activity, pv);
        try {
            pv.setVisibility(View.VISIBLE);
            pv.setAlpha(1f);
            pv.requestLayout();
            pv.invalidate();
            pv.bringToFront();
        } catch (Throwable ignored) {
        }
    }

    /** playerView ja aponta pro Player do playerHolder? */
    private static boolean playerAlreadyBound(Activity activity, View pv) {
        if (activity == null || pv == null) return false;
        try {
            // Compares the view's getPlayer() with the playerHolder's getPlayer() by identity. Any
            // null or reflection failure returns false, which makes softReattach do a full
            // reattach.
            java.lang.reflect.Method mGet = pv.getClass().getMethod("getPlayer");
            Object current = mGet.invoke(pv);
            if (current == null) return false;
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object holder = f.get(activity);
            if (holder == null) return false;
            java.lang.reflect.Method mHola = holder.getClass().getMethod("getPlayer");
            Object hp = mHola.invoke(holder);
            return hp != null && hp == current;
        } catch (Throwable t) {
            return false;
        }
    }

    /** setPlayer(null) + setPlayer(mesmo) para refazer a surface do video. */
    private static void rebindVideoSurface(final Activity activity, final View pv) {
        if (pv == null) return;
        Object player = null;
        try {
            Method mGet = pv.getClass().getMethod("getPlayer");
            player = mGet.invoke(pv);
        } catch (Throwable ignored) {
        }
        // Sem player na view: usa o do playerHolder.
        if (player == null && activity != null) {
            Object holder = null;
            try {
                Field f = activity.getClass().getDeclaredField("playerHolder");
                f.setAccessible(true);
                holder = f.get(activity);
            } catch (Throwable ignored) {
            }
            // If the holder has no usable getPlayer, the holder object itself is used as the
            // player.
            if (holder != null) {
                try {
                    player = holder.getClass().getMethod("getPlayer").invoke(holder);
                } catch (Throwable t) {
                    player = holder;
                }
            }
        }
        if (player == null) return;
        Method setPlayer = null;
        try {
            // setPlayer is looked up against the Media3 Player interface first, then the ExoPlayer
            // 2 one. With neither found nothing happens, and sessionNeedsSurface stays set.
            Class<?> pif = Class.forName("androidx.media3.common.Player");
            setPlayer = pv.getClass().getMethod("setPlayer", pif);
        } catch (Throwable ignored) {
        }
        if (setPlayer == null) {
            try {
                Class<?> pif = Class.forName("com.google.android.exoplayer2.Player");
                setPlayer = pv.getClass().getMethod("setPlayer", pif);
            } catch (Throwable ignored) {
            }
        }
        if (setPlayer == null) return;
        try {
            // Setting null and then the same player makes the view drop and re-bind its video
            // output. The flag clears only when both calls succeed.
            setPlayer.invoke(pv, (Object) null);
            setPlayer.invoke(pv, player);
            sessionNeedsSurface = false;
        } catch (Throwable t) {
            Log.w("XPlayPreviewFit", "rebindVideo", t);
        }
    }

    private static void reattachPlayer(Activity activity, View pv) {
        try {
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object holder = f.get(activity);
            if (holder == null) return;
            // First tries attach declared for the view's exact class. If that lookup or call
            // fails, it calls the first public one-argument attach found on the holder. A null
            // holder returns silently.
            java.lang.reflect.Method m = holder.getClass().getMethod("attach", pv.getClass());
            m.invoke(holder, pv);
        } catch (Throwable t) {
            try {
                java.lang.reflect.Field f = activity.getClass().getDeclaredField("playerHolder");
                f.setAccessible(true);
                Object holder = f.get(activity);
                if (holder == null) return;
                for (java.lang.reflect.Method m : holder.getClass().getMethods()) {
                    if ("attach".equals(m.getName()) && m.getParameterTypes().length == 1) {
                        m.invoke(holder, pv);
                        return;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void setConstraint(Object lp, String field, int value) {
        try {
            java.lang.reflect.Field f = null;
            Class<?> c = lp.getClass();
            // Walks up the class chain so fields declared on a superclass are found. A missing
            // field or a failed write is ignored.
            while (c != null) {
                try {
                    f = c.getDeclaredField(field);
                    break;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            if (f == null) return;
            f.setAccessible(true);
            f.setInt(lp, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setResizeMode(View pv, int mode) {
        try {
            // Reflective call; views without setResizeMode(int) are left unchanged.
            pv.getClass().getMethod("setResizeMode", int.class).invoke(pv, mode);
        } catch (Throwable ignored) {
        }
    }

    private static View find(Activity a, String idName) {
        try {
            // Resolves the id by name in the app package on every call. An id of 0 means no such
            // resource, and null is returned without calling findViewById.
            int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
            if (id == 0) return null;
            return a.findViewById(id);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Outline provider that gives a rounded rectangle covering the whole view, with a fixed corner
     * radius set at construction.
     */
    private static final class PreviewOutline extends android.view.ViewOutlineProvider {
        private final float radius;

        PreviewOutline(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
