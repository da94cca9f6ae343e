/*
 * Tracks the brand banner URL taken from a raw JSON payload, keeps it both in memory and in the
 * "LoginPrefs" preferences, and shows it on an Activity. captureFromRawJson updates the URL, and
 * getBannerUrl prefers memory over preferences. apply finds either a BannerHero container or a
 * plain bannerImage view. It then loads the bitmap through BannerHdLoader on one background thread
 * and binds the result on the main thread. The single-thread executor runs loads one at a time in
 * call order.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NoticeBannerController {
    private static final String KEY_BANNER = "brand_banner_url";
    private static final String PREFS = "LoginPrefs";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * An empty value means not captured in this process, so getBannerUrl falls back to the
     * preferences.
     */
    private static volatile String lastBannerUrl = "";

    private NoticeBannerController() {}

    public static void captureFromRawJson(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(raw);
            // A non-blank top-level banner_url wins, and branding.banner_url is used only
            // otherwise. For example, {"branding":{"banner_url":" x "}} yields "x" after trimming.
            // Invalid JSON throws, so nothing is changed.
            String url = root.optString("banner_url", "");
            if (url == null || url.trim().isEmpty()) {
                JSONObject branding = root.optJSONObject("branding");
                if (branding != null) {
                    url = branding.optString("banner_url", "");
                }
            }
            if (url == null) {
                url = "";
            }
            url = url.trim();
            // When the URL changes from a non-empty one, the old URL's bitmap is evicted. An empty
            // new URL still overwrites both the memory and the preference values.
            if (!url.equals(lastBannerUrl) && lastBannerUrl != null && !lastBannerUrl.isEmpty()) {
                BannerHdLoader.evict(lastBannerUrl);
            }
            lastBannerUrl = url;
            Context ctx = appContext();
            if (ctx != null) {
                // apply() writes the preference asynchronously.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_BANNER, url)
                        .apply();
            }
        } catch (Throwable ignored) {
        }
    }

    public static String getBannerUrl(Context ctx) {
        // The memory value wins, so the preference is read only before the first non-empty capture
        // in a process.
        if (lastBannerUrl != null && !lastBannerUrl.isEmpty()) {
            return lastBannerUrl;
        }
        if (ctx == null) {
            ctx = appContext();
        } else {
            ctx = ctx.getApplicationContext();
        }
        if (ctx == null) {
            return "";
        }
        String saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_BANNER, "");
        return saved != null ? saved : "";
    }

    /** Aplica banner (hero + HD). */
    public static void apply(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Existing banner views are enhanced first, even when no URL is available.
        BannerHero.enhanceExisting(activity);

        BannerHero hero = null;
        try {
            // getIdentifier returns 0 when the layout has no "bannerContainer" id.
            int cid = activity.getResources().getIdentifier(
                    "bannerContainer", "id", activity.getPackageName());
            if (cid != 0) {
                View c = activity.findViewById(cid);
                if (c instanceof BannerHero) {
                    hero = (BannerHero) c;
                }
            }
        } catch (Throwable ignored) {
        }

        final BannerHero finalHero = hero;
        final ImageView image = finalHero != null
                ? finalHero.getImageView()
                : findBannerImage(activity);

        if (image == null && finalHero == null) {
            return;
        }

        final String url = getBannerUrl(activity);
        // With no URL, the hero shows its placeholder; a plain image view is left as it is.
        if (url == null || url.isEmpty()) {
            if (finalHero != null) {
                finalHero.clearAndShowPlaceholder();
            }
            return;
        }

        // The loader gets the application context, not the Activity.
        final Context appCtx = activity.getApplicationContext();
        IO.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = BannerHdLoader.loadOriginal(appCtx, url);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only isFinishing is checked, after the load has finished.
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (bmp != null) {
                            if (finalHero != null) {
                                finalHero.showBitmapHd(bmp);
                            } else if (image != null) {
                                BannerHdLoader.bindHd(image, bmp);
                                BannerHero.configureImageQuality(image);
                            }
                        } else if (finalHero != null) {
                            finalHero.clearAndShowPlaceholder();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reaches the process's Application through reflection on
     * android.app.ActivityThread.currentApplication, so URL handling works without a Context
     * argument. Any failure returns null, and callers then skip the preference step.
     */
    private static Context appContext() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object app = at.getMethod("currentApplication").invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Fallback lookup by the "bannerImage" id name. It returns null if the id doesn't exist or the
     * view isn't an ImageView.
     */
    private static ImageView findBannerImage(Activity activity) {
        try {
            int id = activity.getResources().getIdentifier(
                    "bannerImage", "id", activity.getPackageName());
            if (id == 0) {
                return null;
            }
            View v = activity.findViewById(id);
            return v instanceof ImageView ? (ImageView) v : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
