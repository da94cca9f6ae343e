/*
 * Keeps the activity background in one of two modes: the app purple while browsing, on Home and
 * during boot, or a black window behind a transparent root while video plays fullscreen. Public
 * entry points decide the mode from state read from other controllers and, by reflection, from the
 * activity's own fields. They then hide and detach any wallpaper view layer and paint both the
 * root view and the window. Shared state is a sticky black-hold flag and two generation counters
 * that let newer calls cancel delayed repaints and delayed occluder clears. Views are looked up by
 * resource name at runtime, a missing view is skipped, and nearly every step swallows Throwable.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Fundo do app: roxo em Home, LIVE TV e VOD; preto só atrás de vídeo em fullscreen.
 */
public final class UniTvShell {

    /** Roxo do app em toda a navegação. */
    public static final int APP_BG = 0xFF180022;
    /** Preto atrás de vídeo em fullscreen. */
    public static final int FULLSCREEN_BG = 0xFF000000;
    /**
     * Tag searched on the decor view by removeWallpaperViews; a view carrying it is hidden,
     * emptied and detached.
     */
    public static final String TAG_WALLPAPER = "xplay_app_wallpaper";

    /**
     * Main-looper handler for the delayed black repaints, so they run on the UI thread whichever
     * thread scheduled them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UniTvShell() {
    }

    /**
     * Hides and detaches the tagged bottom nav, paints the background for the current mode,
     * restyles the header unless the boot header is still assembling, then repaints the LIVE TV
     * panels.
     */
    public static void apply(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            View nav = activity.getWindow().getDecorView().findViewWithTag("xplay_bottom_nav");
            if (nav != null) {
                nav.setVisibility(View.GONE);
                // The nav is already GONE before the detach is tried, so it stays hidden if
                // removeView throws.
                try {
                    if (nav.getParent() instanceof ViewGroup) {
                        ((ViewGroup) nav.getParent()).removeView(nav);
                    }
                } catch (Throwable ignored) {
                }
            }
            paintAppBackground(activity);
            // Defaults to false when the query throws, so in that case the header is still styled.
            boolean boot = false;
            try {
                boot = VodCatalogController.isBootHeaderAssembling();
            } catch (Throwable ignored) {
            }
            if (!boot) {
                HeaderNavStyle.apply(activity);
            }
            // applyLiveBrowseBg checks shouldHoldBlack again and repaints the same backdrop before
            // making the panels transparent.
            applyLiveBrowseBg(activity);
        } catch (Throwable ignored) {
        }
    }

    /** Fundo do app, ou preto se há vídeo em fullscreen. */
    public static void ensureWallpaper(Activity activity) {
        paintAppBackground(activity);
    }

    /** Roxo, exceto em reprodução fullscreen. */
    public static void showWallpaper(Activity activity) {
        // Home and boot take priority over playback: the hold is cleared and backdropGen is
        // bumped, so pending reinforcement runs see a stale generation and return without painting
        // black.
        if (isHomeMenuVisible() || isBootBrowseChrome()) {
            videoBackdropHold = false;
            backdropGen++;
            paintPurpleBackdrop(activity);
            return;
        }
        // Paints black once only; unlike hideWallpaper it neither sets videoBackdropHold nor
        // schedules reinforcement.
        if (isPlaybackFullscreenContext(activity)) {
            paintVideoSafeBackdrop(activity);
            return;
        }
        // Outside fullscreen this also clears a hold that hideWallpaper or killPurpleWallpaper may
        // have set.
        videoBackdropHold = false;
        backdropGen++;
        paintPurpleBackdrop(activity);
    }

    /** Boot: fundo roxo. */
    public static void paintBootPurple(Activity activity) {
        // Unconditional: no Home, boot or playback checks are made before painting purple.
        videoBackdropHold = false;
        backdropGen++;
        paintPurpleBackdrop(activity);
    }

    /** Splash estática (bg_splash) como fundo; roxo se não existir. */
    public static void paintBootSplash(Activity activity) {
        if (activity == null) {
            return;
        }
        videoBackdropHold = false;
        backdropGen++;
        try {
            // getIdentifier returns 0 when the app package has no drawable named bg_splash, and
            // that case falls through to the purple fallback.
            int resId = activity.getResources().getIdentifier("bg_splash", "drawable", activity.getPackageName());
            if (resId != 0) {
                // The wallpaper layer is stripped first so it cannot sit over the splash.
                stripAppWallpaperLayer(activity);
                try {
                    ViewGroup root = resolveActivityRoot(activity);
                    if (root != null) {
                        root.setBackgroundResource(resId);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    activity.getWindow().setBackgroundDrawableResource(resId);
                } catch (Throwable ignored) {
                }
                // Skips the purple fallback; an exception thrown during the lookup lands in the
                // outer catch and also ends in purple.
                return;
            }
        } catch (Throwable ignored) {
        }
        paintPurpleBackdrop(activity);
    }

    /**
     * Same behaviour as ensureWallpaper and applyAppWallpaper: each picks black or purple through
     * shouldHoldBlack.
     */
    public static void refreshWallpaperMode(Activity activity) {
        paintAppBackground(activity);
    }

    /** Preto atrás do vídeo, exceto na Home e no boot. */
    public static void hideWallpaper(Activity activity) {
        if (isHomeMenuVisible() || isBootBrowseChrome()) {
            videoBackdropHold = false;
            backdropGen++;
            paintPurpleBackdrop(activity);
            return;
        }
        // Makes black sticky: shouldHoldBlack stays true after the fullscreen context ends, until
        // a purple path or releaseVideoBackdrop clears the flag.
        videoBackdropHold = true;
        paintVideoSafeBackdrop(activity);
        // Scheduling bumps backdropGen again, which cancels any runs still pending from an earlier
        // schedule.
        scheduleBackdropReinforce(activity);
    }

    public static void applyAppWallpaper(Activity activity) {
        paintAppBackground(activity);
    }

    /**
     * Does not repaint; the next paintAppBackground picks purple unless a fullscreen context still
     * applies. The generation bump drops pending reinforcement runs.
     */
    public static void releaseVideoBackdrop() {
        videoBackdropHold = false;
        backdropGen++;
    }

    /** Roxo só na Home e no boot; nos outros casos preto atrás do vídeo. */
    public static void killPurpleWallpaper(Activity activity) {
        if (isHomeMenuVisible() || isBootBrowseChrome()) {
            videoBackdropHold = false;
            backdropGen++;
            paintPurpleBackdrop(activity);
            return;
        }
        videoBackdropHold = true;
        paintVideoSafeBackdrop(activity);
        scheduleBackdropReinforce(activity);
    }

    /**
     * Nunca roxo atrás de vídeo. Transparente no root, janela preta.
     */
    private static void paintVideoSafeBackdrop(Activity activity) {
        // With the root transparent, the black window background is what shows wherever the views
        // draw nothing, such as around the video surface.
        stripAppWallpaperLayer(activity);
        try {
            ViewGroup root = resolveActivityRoot(activity);
            if (root != null) {
                root.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Throwable ignored) {
        }
        if (activity != null) {
            try {
                activity.getWindow().setBackgroundDrawable(new ColorDrawable(FULLSCREEN_BG));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * paintRoot sets APP_BG on both the root view and the window.
     */
    private static void paintPurpleBackdrop(Activity activity) {
        stripAppWallpaperLayer(activity);
        paintRoot(activity, APP_BG);
    }

    /** Esconde e remove a camada de wallpaper. */
    private static void stripAppWallpaperLayer(Activity activity) {
        try {
            // The appWallpaper view is hidden first and detached afterwards by
            // removeWallpaperViews, so it stays invisible if the detach fails.
            View wallpaper = find(activity, "appWallpaper");
            if (wallpaper != null) {
                wallpaper.setVisibility(View.GONE);
                wallpaper.setAlpha(0f);
            }
        } catch (Throwable ignored) {
        }
        try {
            removeWallpaperViews(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A failed query counts as "Home not visible".
     */
    private static boolean isHomeMenuVisible() {
        try {
            return HomeController.isVisible();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** VOD agregando header / primeira montagem do catálogo no boot. */
    private static boolean isBootBrowseChrome() {
        // True while the boot header is assembling, or during a startup-lite boot whose section is
        // not immersive. A throwing check counts as not matching.
        try {
            if (VodCatalogController.isBootHeaderAssembling()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (VodCatalogController.isStartupLiteBoot() && !VodCatalogController.isSectionImmersive()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Order decides the result: Home or boot means purple, a detected fullscreen playback means
     * black, and otherwise the sticky hold decides. So the hold can never force black on Home or
     * during boot.
     */
    private static boolean shouldHoldBlack(final Activity activity) {
        if (isHomeMenuVisible()) {
            return false;
        }
        if (isBootBrowseChrome()) {
            return false;
        }
        if (isPlaybackFullscreenContext(activity)) {
            return true;
        }
        return videoBackdropHold;
    }

    /**
     * The first matching check wins. In live mode with the overlay hidden and a stream set, a
     * visible channels grid with a visible categories panel returns false (browsing); the same
     * grid with the categories panel gone returns true.
     */
    private static boolean isPlaybackFullscreenContext(final Activity activity) {
        if (activity == null) {
            return false;
        }
        if (isHomeMenuVisible()) {
            return false;
        }
        if (isBootBrowseChrome()) {
            return false;
        }
        try {
            if (JogosLivePlay.isPlayingFromJogos()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (JogosDoDiaScreen.isFullscreenPlayback()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (ClipsMusicPlayer.isOpen()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (VodCatalogController.isPlaybackActive() && VodCatalogController.isSectionImmersive()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Defaults to true when the field is missing or unreadable, so the overlay-dependent
        // checks below are skipped and the result is false.
        boolean overlayVisible = true;
        try {
            // getDeclaredField looks only at the activity's exact class and not its superclasses.
            Field flag = activity.getClass().getDeclaredField("overlayVisible");
            flag.setAccessible(true);
            overlayVisible = flag.getBoolean(activity);
        } catch (Throwable ignored) {
        }
        if (overlayVisible) {
            return false;
        }
        try {
            // Once the overlay is hidden, an immersive section alone counts as fullscreen, even
            // without the playback flag checked above.
            if (VodCatalogController.isSectionImmersive()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (VodCatalogController.isLiveMode()) {
                Field cur = activity.getClass().getDeclaredField("currentStream");
                cur.setAccessible(true);
                // No current stream means nothing is playing in live mode, so it is not
                // fullscreen.
                if (cur.get(activity) == null) {
                    return false;
                }
                View grid = find(activity, "channelsContent");
                if (grid != null && grid.getVisibility() == View.VISIBLE) {
                    View categories = find(activity, "categoriesPanel");
                    return categories == null || categories.getVisibility() != View.VISIBLE;
                }
                // A stream is set and the channels grid is hidden or missing, so the video fills
                // the screen.
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Sticky request for black, set by hideWallpaper, killPurpleWallpaper and clearVideoOccluders,
     * and cleared by every purple path and by releaseVideoBackdrop.
     */
    private static volatile boolean videoBackdropHold;
    /**
     * Generation for reinforcement runs: each run captures the value current when it was scheduled
     * and does nothing once the value has moved on.
     */
    private static volatile int backdropGen;

    private static void scheduleBackdropReinforce(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Example: with backdropGen at 4 the three runs capture 5; if showWallpaper raises it to 6
        // before 2000 ms, the runs at 2000 ms and 5000 ms return without painting.
        final int gen = ++backdropGen;
        // Three repaints, at 0.6, 2 and 5 seconds; each paints black only if its generation is
        // still current, the activity is not finishing and shouldHoldBlack still holds.
        long[] delays = new long[]{600L, 2000L, 5000L};
        for (final long delay : delays) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gen != backdropGen) {
                        return;
                    }
                    // The runnables keep a reference to the activity until the last one runs, up
                    // to 5 seconds later.
                    if (activity.isFinishing()) {
                        return;
                    }
                    if (!shouldHoldBlack(activity)) {
                        return;
                    }
                    paintVideoSafeBackdrop(activity);
                }
            }, delay);
        }
    }

    /** Geração dos clears agendados; incrementar invalida os pendentes. */
    private static volatile int occluderGen;

    /**
     * Invalidates every pending scheduled clear; it has no effect on backdropGen or the black
     * hold.
     */
    public static void cancelPendingVideoOccluders() {
        occluderGen++;
    }

    /**
     * Remove overlays/fundos atrás do player de vídeo real (futebol, LIVE, OSM).
     * Esconde as views (GONE) sem destruí-las.
     */
    public static void clearVideoOccluders(Activity activity) {
        if (activity == null) {
            return;
        }
        // Treated as immersive when the query throws, so the clear goes ahead in that case.
        boolean immersive;
        try {
            immersive = VodCatalogController.isSectionImmersive();
        } catch (Throwable ignored) {
            immersive = true;
        }
        // Outside an immersive section the clear runs only while Jogos playback or the music
        // player is active and the Jogos hub is not showing.
        if (!immersive) {
            boolean playing = false;
            try {
                playing = JogosLivePlay.isPlayingFromJogos();
            } catch (Throwable ignored) {
            }
            boolean musicPlayer = false;
            try {
                musicPlayer = ClipsMusicPlayer.isOpen();
            } catch (Throwable ignored) {
            }
            boolean jogosHubShowing = false;
            try {
                jogosHubShowing = JogosDoDiaScreen.isShowing();
            } catch (Throwable ignored) {
            }
            if (!playing && !musicPlayer) {
                return;
            }
            if (jogosHubShowing) {
                return;
            }
        }
        // The hold is set before any views are hidden, so a paintAppBackground call made in the
        // meantime also picks black.
        videoBackdropHold = true;
        try {
            LiveBrowsePreviewFit.ensureFullscreenUnderOverlay(activity);
        } catch (Throwable ignored) {
        }
        try {
            // The channels grid, VOD root and header are made GONE, not removed, so other code has
            // to make them visible again.
            View grid = find(activity, "channelsContent");
            if (grid != null) {
                grid.setVisibility(View.GONE);
                grid.setElevation(0f);
                grid.setTranslationZ(0f);
            }
        } catch (Throwable ignored) {
        }
        try {
            // The tagged VOD root is tried first, then the controller's root view.
            View root = activity.getWindow().getDecorView().findViewWithTag("xplay_vod_root");
            if (root == null) {
                try {
                    root = VodCatalogController.vodRootPublic();
                } catch (Throwable ignored) {
                }
            }
            if (root != null) {
                root.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
        try {
            View header = find(activity, "headerBar");
            if (header != null) {
                header.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
        try {
            // The player is forced visible and opaque, its elevation is reset, and it is moved to
            // the end of its parent's child order so it draws on top of its siblings.
            View playerView = find(activity, "playerView");
            if (playerView != null) {
                playerView.setVisibility(View.VISIBLE);
                try {
                    playerView.setAlpha(1f);
                } catch (Throwable ignored) {
                }
                try {
                    playerView.setElevation(0f);
                    playerView.setTranslationZ(0f);
                } catch (Throwable ignored) {
                }
                try {
                    playerView.bringToFront();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // Runs last, after the overlays are hidden: transparent root and black window.
        paintVideoSafeBackdrop(activity);
    }

    /**
     * Limpa já ou após delayMs; um novo agendamento (occluderGen) cancela o anterior.
     */
    public static void scheduleClearVideoOccluders(final Activity activity, long delayMs) {
        if (activity == null) {
            return;
        }
        // Example: a call with 300 ms gets generation 1, and a later call with 0 ms gets 2; when
        // the first runnable fires it sees 2 and returns.
        final int gen = ++occluderGen;
        final Runnable clear = new Runnable() {
            @Override
            public void run() {
                if (gen != occluderGen) {
                    return;
                }
                try {
                    clearVideoOccluders(activity);
                } catch (Throwable ignored) {
                }
            }
        };
        // runOnUiThread runs the clear right away on the UI thread, or posts it when called from
        // another thread.
        if (delayMs <= 0L) {
            activity.runOnUiThread(clear);
        } else {
            // Each call makes a fresh handler; cancellation works through occluderGen, not
            // removeCallbacks.
            new Handler(Looper.getMainLooper()).postDelayed(clear, delayMs);
        }
    }

    /** Header e grid da LIVE TV transparentes sobre o fundo do app. */
    public static void paintContentWallpaper(Activity activity) {
        // Header and grid are cleared first, then the backdrop is painted in the mode chosen by
        // shouldHoldBlack.
        if (activity == null) {
            return;
        }
        try {
            paintTransparent(find(activity, "headerBar"));
            paintTransparent(find(activity, "channelsContent"));
            paintAppBackground(activity);
        } catch (Throwable ignored) {
        }
    }

    /** Grid e header transparentes e fundo do app. */
    public static void clearContentWallpaper(Activity activity) {
        // Same steps as paintContentWallpaper but without its null check or its catch.
        paintTransparent(find(activity, "channelsContent"));
        paintTransparent(find(activity, "headerBar"));
        paintAppBackground(activity);
    }

    /** Fundo da navegação LIVE TV: painéis transparentes sobre o roxo. */
    public static void applyLiveBrowseBg(Activity activity) {
        if (activity == null) {
            return;
        }
        // In black mode only the backdrop is repainted; panels and banner are left as they are.
        if (shouldHoldBlack(activity)) {
            paintVideoSafeBackdrop(activity);
            return;
        }
        paintPurpleBackdrop(activity);
        paintTransparent(find(activity, "headerBar"));
        paintTransparent(find(activity, "channelsContent"));
        // Each panel is looked up by name; any panel missing from the layout is skipped.
        paintTransparent(find(activity, "categoriesPanel"));
        paintTransparent(find(activity, "channelsPanel"));
        paintTransparent(find(activity, "categoryList"));
        paintTransparent(find(activity, "channelList"));
        paintTransparent(find(activity, "previewColumn"));
        paintTransparent(find(activity, "futebolContainer"));
        // Collapses the banner and re-anchors the category list to the top.
        hideLiveBanner(activity);
    }

    private static void paintAppBackground(Activity activity) {
        if (shouldHoldBlack(activity)) {
            paintVideoSafeBackdrop(activity);
            return;
        }
        paintPurpleBackdrop(activity);
    }

    /** Fundo para vídeo em fullscreen. */
    private static void paintFullscreenBackground(Activity activity) {
        // Paints black without checking Home, boot or the hold.
        paintVideoSafeBackdrop(activity);
    }

    /**
     * Paints the first child of the content frame and the window, so the color also shows in areas
     * the root does not cover.
     */
    private static void paintRoot(Activity activity, int color) {
        if (activity == null) {
            return;
        }
        try {
            ViewGroup root = resolveActivityRoot(activity);
            if (root != null) {
                root.setBackgroundColor(color);
            }
        } catch (Throwable ignored) {
        }
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        } catch (Throwable ignored) {
        }
    }

    private static void removeWallpaperViews(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            View decor = activity.getWindow().getDecorView();
            // findViewWithTag returns the first match only, so a second search after the first
            // view is detached removes a second tagged view if there is one.
            destroyWallpaperView(decor.findViewWithTag(TAG_WALLPAPER));
            destroyWallpaperView(find(activity, "appWallpaper"));
            destroyWallpaperView(decor.findViewWithTag(TAG_WALLPAPER));
        } catch (Throwable t) {
            Log.w("XPlayShell", "removeWallpaper", t);
        }
    }

    /**
     * If hiding throws, the view is left untouched. Otherwise its drawables are cleared, its
     * elevation is reset and it is detached; a non-ViewGroup parent makes the cast throw, leaving
     * the view attached but hidden.
     */
    private static void destroyWallpaperView(View wallpaper) {
        if (wallpaper == null) {
            return;
        }
        ViewGroup parent = null;
        try {
            wallpaper.setVisibility(View.GONE);
            wallpaper.setAlpha(0f);
        } catch (Throwable ignored) {
            return;
        }
        try {
            wallpaper.setBackground(null);
        } catch (Throwable ignored) {
        }
        try {
            if (wallpaper instanceof ImageView) {
                ((ImageView) wallpaper).setImageDrawable(null);
            }
        } catch (Throwable ignored) {
        }
        try {
            wallpaper.setElevation(0f);
            wallpaper.setTranslationZ(0f);
        } catch (Throwable ignored) {
        }
        try {
            parent = (ViewGroup) wallpaper.getParent();
        } catch (Throwable ignored) {
        }
        if (parent != null) {
            try {
                parent.removeView(wallpaper);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void hideLiveBanner(Activity activity) {
        View banner = find(activity, "bannerContainer");
        if (banner == null) {
            return;
        }
        try {
            banner.setVisibility(View.GONE);
            android.view.ViewGroup.LayoutParams lp = banner.getLayoutParams();
            if (lp != null) {
                // A zero height also frees the banner's space in any layout that still measures
                // GONE views.
                lp.height = 0;
                banner.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {
        }
        View list = find(activity, "categoryList");
        if (list == null) {
            return;
        }
        try {
            android.view.ViewGroup.LayoutParams listLp = list.getLayoutParams();
            if (listLp != null) {
                // On ConstraintLayout params -1 means unset and 0 means the parent, so the list's
                // top is tied to the parent's top instead of the banner's bottom.
                setConstraintField(listLp, "topToBottom", -1);
                setConstraintField(listLp, "topToTop", 0);
                list.setLayoutParams(listLp);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void setConstraintField(Object lp, String name, int value) {
        try {
            Class<?> cls = lp.getClass();
            Field f = null;
            // Walks up the class chain because the field may be declared in a superclass; if no
            // class declares it, the params are left unchanged.
            while (cls != null) {
                try {
                    f = cls.getDeclaredField(name);
                    break;
                } catch (NoSuchFieldException ignored) {
                    cls = cls.getSuperclass();
                }
            }
            if (f == null) {
                return;
            }
            f.setAccessible(true);
            // setInt throws on a field that is not an int, and the catch turns that into no
            // change.
            f.setInt(lp, value);
        } catch (Throwable ignored) {
        }
    }

    private static void paintTransparent(View v) {
        if (v == null) {
            return;
        }
        try {
            v.setBackgroundColor(Color.TRANSPARENT);
        } catch (Throwable ignored) {
        }
    }

    /** Rótulos de texto no topo LIVE TV. */
    public static void textOnlyNav(Activity activity) {
        // Relabels the two header buttons, restyles the header unless the boot header is
        // assembling, then repaints the LIVE TV background.
        if (activity == null) {
            return;
        }
        setLabel(find(activity, "btnCanais"), "TV");
        setLabel(find(activity, "btnFutebol"), "JOGOS");
        boolean booting = false;
        try {
            booting = VodCatalogController.isBootHeaderAssembling();
        } catch (Throwable ignored) {
        }
        if (!booting) {
            try {
                HeaderNavStyle.apply(activity);
            } catch (Throwable ignored) {
            }
        }
        try {
            applyLiveBrowseBg(activity);
        } catch (Throwable ignored) {
        }
    }

    /** Raiz real: primeiro filho ViewGroup do content. */
    private static ViewGroup resolveActivityRoot(Activity activity) {
        // Returns null when the content frame has no children or its first child is not a
        // ViewGroup; callers then paint only the window.
        try {
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) {
                ViewGroup root = (ViewGroup) content;
                if (root.getChildCount() > 0 && root.getChildAt(0) instanceof ViewGroup) {
                    return (ViewGroup) root.getChildAt(0);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * For a container, only the first direct TextView child gets the text; deeper descendants are
     * not searched.
     */
    private static void setLabel(View btn, String text) {
        if (btn == null) {
            return;
        }
        if (btn instanceof TextView) {
            ((TextView) btn).setText(text);
            return;
        }
        if (btn instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) btn;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof TextView) {
                    ((TextView) c).setText(text);
                    return;
                }
            }
        }
    }

    /**
     * Ids are resolved by name on every call; an unknown name, a null activity or any other error
     * gives null.
     */
    private static View find(Activity activity, String name) {
        try {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            return id == 0 ? null : activity.findViewById(id);
        } catch (Throwable t) {
            return null;
        }
    }
}
