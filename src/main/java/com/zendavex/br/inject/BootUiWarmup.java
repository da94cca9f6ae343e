/*
 * Prepares UI resources once per process while loading: performance mode and boot marker, cover
 * loader, header icons, header cache, focus drawables, wallpaper and menu category art. It reports
 * progress 48 before and 52 after. A volatile flag checked outside and inside a lock makes
 * repeated or concurrent calls cheap, and later callers return without work. Each step has its own
 * try, so one failing step does not stop the rest.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Aquece caches da UI durante o splash.
 */
public final class BootUiWarmup {

    private static final String TAG = "BootUiWarm";
    private static final Object LOCK = new Object();
    /**
     * Volatile, so callers on the unlocked fast path see true once it is set under LOCK.
     */
    private static volatile boolean done;

    private BootUiWarmup() {}

    public static boolean isDone() {
        return done;
    }

    /** Idempotente: só aquece uma vez. */
    public static void warmDuringLoading(Context appContext) {
        if (appContext == null) {
            return;
        }
        if (done) {
            return;
        }
        synchronized (LOCK) {
            if (done) {
                return;
            }
            // The warm steps receive the application context, not whatever Context was passed,
            // such as an Activity.
            Context c = appContext.getApplicationContext();
            try {
                VodCatalogController.reportBootMilestone(48, "Preparando interface…");
            } catch (Throwable ignored) {}
            try {
                UiPerfMode.init(c);
            } catch (Throwable ignored) {}
            try {
                PerfRuntime.markBoot();
            } catch (Throwable ignored) {}
            try {
                VodCoverLoader.warm(c);
            } catch (Throwable t) {
                Log.w(TAG, "covers: " + t.getMessage());
            }
            try {
                warmHeaderArts(c);
            } catch (Throwable t) {
                Log.w(TAG, "header arts: " + t.getMessage());
            }
            try {
                DisplayMetrics dm = c.getResources().getDisplayMetrics();
                if (dm != null) {
                    HeaderBootCache.loadForScreen(c, dm.widthPixels, dm.heightPixels);
                }
            } catch (Throwable t) {
                Log.w(TAG, "header cache: " + t.getMessage());
            }
            try {
                warmFocusTheme(c);
            } catch (Throwable t) {
                Log.w(TAG, "focus: " + t.getMessage());
            }
            try {
                warmWallpaperIds(c);
            } catch (Throwable t) {
                Log.w(TAG, "wallpaper: " + t.getMessage());
            }
            try {
                // Aquece bitmaps das categorias do menu durante o splash.
                HomeController.warmCategoryArtsDuringLoading(c);
            } catch (Throwable t) {
                Log.w(TAG, "home cat arts: " + t.getMessage());
            }
            // Set even if some steps failed, so failed steps are never retried.
            done = true;
            try {
                VodCatalogController.reportBootMilestone(52, "Interface aquecida…");
            } catch (Throwable ignored) {}
            Log.i(TAG, "warm done lowEnd=" + UiPerfMode.isLowEnd()
                    + " dens=" + densityOf(c));
        }
    }

    /**
     * Falls back to 1f when metrics are unavailable or reading them throws.
     */
    private static float densityOf(Context c) {
        try {
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            return dm != null ? dm.density : 1f;
        } catch (Throwable t) {
            return 1f;
        }
    }

    private static final String[] HEADER_ART = {
            "ic_hdr_inicio", "ic_hdr_tv", "ic_hdr_jogos", "ic_hdr_filmes", "ic_hdr_series",
            "ic_hdr_kids", "ic_hdr_streaming", "ic_hdr_music", "ic_hdr_reconnect", "ic_hdr_money",
            "ic_hdr_history", "ic_hdr_account"
    };

    /**
     * Example: at density 2.0, small is 36 px and big is 44 px. max(1, …) keeps sizes at least 1
     * px at very low densities.
     */
    private static void warmHeaderArts(Context c) {
        float den = densityOf(c);
        int small = Math.max(1, Math.round(18f * den));
        int big = Math.max(1, Math.round(22f * den));
        for (String key : HEADER_ART) {
            int size = small;
            // Only these four keys use the bigger size; the others use the small size.
            if ("ic_hdr_reconnect".equals(key) || "ic_hdr_money".equals(key)
                    || "ic_hdr_history".equals(key) || "ic_hdr_account".equals(key)) {
                size = big;
            }
            try {
                HeaderNavStyle.warmArt(c, key, size);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * The built drawables are dropped. setCallback(null) detaches each from any view callback
     * before it is discarded. If warmPool throws, the border and bar calls still run, outside any
     * try.
     */
    private static void warmFocusTheme(Context c) {
        float den = densityOf(c);
        try {
            FocusTheme.warmPool(den);
        } catch (Throwable ignored) {}
        Drawable border = FocusTheme.border(den, FocusTheme.Role.MENU);
        Drawable button = FocusTheme.border(den, FocusTheme.Role.BUTTON);
        Drawable bar = FocusTheme.barFocused(FocusTheme.radiusFor(FocusTheme.Role.MENU, den), den);
        if (border != null) {
            border.setCallback(null);
        }
        if (button != null) {
            button.setCallback(null);
        }
        if (bar != null) {
            bar.setCallback(null);
        }
    }

    /**
     * getIdentifier returns 0 when a name is missing, so bg_app_screen is the fallback. If neither
     * exists, nothing is loaded.
     */
    private static void warmWallpaperIds(Context c) {
        Resources r = c.getResources();
        String pkg = c.getPackageName();
        int id = r.getIdentifier("bg_app_wallpaper", "drawable", pkg);
        if (id == 0) {
            id = r.getIdentifier("bg_app_screen", "drawable", pkg);
        }
        if (id != 0) {
            try {
                Drawable d = r.getDrawable(id, c.getTheme());
                if (d != null) {
                    d.setCallback(null);
                }
            } catch (Throwable ignored) {}
        }
    }
}
