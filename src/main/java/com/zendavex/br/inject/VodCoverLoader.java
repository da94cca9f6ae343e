/*
 * Loads poster and hero images into ImageViews using a normalized URL as the key, with a per-view
 * request token so late results for a reused view are dropped. loadInto shows a placeholder, then
 * tries the memory cache kept by VodCatalogController; unless heavy playback is flagged, it next
 * decodes through PosterDiskCache, stores the result back in the memory cache and applies it on
 * the main thread. While heavy playback is on, view loads wait and retry and prefetches are
 * skipped. Requested sizes are clamped to the grid size and capped lower on constrained devices,
 * and a lazily built fixed thread pool is exposed for decoding.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class VodCoverLoader {

    /**
     * Default request size and the upper bound clampEdge applies to width and height.
     */
    public static final int GRID_W = 300;
    public static final int GRID_H = 450;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Shared solid placeholder; being a ColorDrawable is how loadInto tells it apart from a real
     * image.
     */
    private static final Drawable PLACEHOLDER = new ColorDrawable(0xFF1C2230);
    /**
     * View tag keys: TAG_URL holds the normalized key and TAG_TOKEN the sequence number of the
     * view's latest request.
     */
    private static final int TAG_URL = 1489040129;
    private static final int TAG_TOKEN = 1489040130;
    /**
     * Incremented before each request, so every loadInto call gets a new token.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * When true, view loads are deferred and prefetches skipped; the flag is also forwarded to
     * PosterHttpClient.
     */
    private static volatile boolean heavyPlayback;

    private VodCoverLoader() {}

    public static void setHeavyPlayback(boolean heavy) {
        heavyPlayback = heavy;
        try {
            PosterHttpClient.setPlaybackBusy(heavy);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isHeavyPlayback() {
        return heavyPlayback;
    }

    public static void loadInto(ImageView target, String retryUrl) {
        loadInto(target, retryUrl, GRID_W, GRID_H);
    }

    public static void loadInto(
            final ImageView target, final String retryUrl, int reqW, int reqH) {
        // Null or too-short URLs clear the view instead of loading.
        if (target == null) return;
        String key = normalize(retryUrl);
        if (key == null) {
            clear(target);
            return;
        }
        final int rw = clampEdge(reqW, true);
        final int rh = clampEdge(reqH, false);
        // A real image already showing for this key is kept; a ColorDrawable means only the
        // placeholder is up, so loading continues.
        if (key.equals(target.getTag(TAG_URL)) && target.getDrawable() != null
                && !(target.getDrawable() instanceof ColorDrawable)) {
            return;
        }
        // A new token invalidates callbacks from earlier requests on this view, since each
        // compares its captured token with TAG_TOKEN.
        final int token = SEQ.incrementAndGet();
        target.setTag(TAG_URL, key);
        target.setTag(TAG_TOKEN, token);
        try {
            target.setImageDrawable(PLACEHOLDER);
        } catch (Throwable ignored) {
        }

        Bitmap mem = VodCatalogController.peekPosterBitmap(key);
        if (mem != null && !mem.isRecycled()) {
            try {
                target.setImageBitmap(mem);
            } catch (Throwable ignored) {
            }
            return;
        }

        // No decode starts during heavy playback: a check runs after 400 ms and then every 500 ms,
        // at most 12 times, the last about 5.9 s after the call, and reruns loadInto once playback
        // is no longer heavy. A newer request on the view ends the chain; if playback stays heavy,
        // the placeholder stays.
        if (heavyPlayback) {
            final Runnable retry =
                    new Runnable() {
                        int tries;

                        @Override
                        public void run() {
                            try {
                                Object tag = target.getTag(TAG_TOKEN);
                                if (!(tag instanceof Integer) || (Integer) tag != token) return;
                                if (!heavyPlayback) {
                                    loadInto(target, retryUrl, reqW, reqH);
                                    return;
                                }
                                tries++;
                                if (tries < 12) {
                                    MAIN.postDelayed(this, 500L);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    };
            MAIN.postDelayed(retry, 400L);
            return;
        }

        // Decode edge is the larger clamped side, kept between 96 and 160 on constrained devices
        // or 220 otherwise; the default 300x450 gives 450, capped to 220 or 160.
        final int maxEdge =
                Math.min(Math.max(96, Math.max(rw, rh)), constrained() ? 160 : 220);
        PosterDiskCache.loadAsync(
                key,
                maxEdge,
                new PosterDiskCache.BitmapCallback() {
                    @Override
                    public void onBitmap(final Bitmap b) {
                        Bitmap show = b;
                        // When a "/w185/" URL yields no bitmap, one download of the "/w342/"
                        // variant is tried at the same edge, and the result is cached under the
                        // original key.
                        if ((show == null || show.isRecycled()) && key.contains("/w185/")) {
                            try {
                                show =
                                        VodCatalogController.downloadPosterPublic(
                                                key.replace("/w185/", "/w342/"), maxEdge);
                            } catch (Throwable ignored) {
                            }
                        }
                        if (show == null || show.isRecycled()) return;
                        try {
                            VodCatalogController.putPosterBitmap(key, show);
                        } catch (Throwable ignored) {
                        }
                        final Bitmap shown = show;
                        MAIN.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The bitmap is applied only if the view's token and
                                            // key still match this request; otherwise the view was
                                            // reused or cleared meanwhile.
                                            Object tag = target.getTag(TAG_TOKEN);
                                            if (!(tag instanceof Integer)
                                                    || (Integer) tag != token) {
                                                return;
                                            }
                                            if (!key.equals(target.getTag(TAG_URL))) return;
                                            target.setImageBitmap(shown);
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Hero images: request size depends on the featured flag and the device tier.
     */
    public static void loadHeroInto(ImageView target, String wideUrl, boolean featured) {
        // Example: a featured hero on an unconstrained device asks for 720x1080, memory-tight or
        // low-end devices override it to 360x540, the other listed tiers cap it at 480x720, and
        // loadInto then clamps any of these to at most 300x450.
        if (target == null) return;
        boolean tight = constrained();
        int w = featured ? (tight ? 480 : 720) : (tight ? 280 : 400);
        int h = Math.round(w * 1.5f);
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) {
                w = featured ? 360 : 220;
                h = Math.round(w * 1.5f);
            } else if (UiPerfMode.isFireStickFamily() || UiPerfMode.isUserPerfMode()) {
                w = Math.min(w, featured ? 480 : 280);
                h = Math.round(w * 1.5f);
            }
        } catch (Throwable ignored) {
        }
        String u = wideUrl;
        if (featured) {
            try {
                u = VodCatalogController.upgradeFeaturedUrl(wideUrl);
            } catch (Throwable ignored) {
            }
        }
        // A null upgraded URL falls back to the original one.
        loadInto(target, u != null ? u : wideUrl, w, h);
    }

    public static void clear(ImageView target) {
        if (target == null) return;
        try {
            target.setTag(TAG_URL, null);
            // Token 0 matches no request, because SEQ starts at 0 and is incremented before use,
            // so pending callbacks and retries for this view are dropped.
            target.setTag(TAG_TOKEN, 0);
            target.setImageDrawable(PLACEHOLDER);
        } catch (Throwable ignored) {
        }
    }

    public static void clearTree(View root) {
        // Resets every ImageView in the subtree, recursing through ViewGroups.
        if (root instanceof ImageView) {
            clear((ImageView) root);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                clearTree(g.getChildAt(i));
            }
        }
    }

    public static void prefetch(String url, int edgePx) {
        // Fills the memory cache without a view; skipped during heavy playback or when the key is
        // already cached. The edge is edgePx capped at 160 or 220, then raised to at least 96, so
        // 50 becomes 96.
        if (heavyPlayback) return;
        String key = normalize(url);
        if (key == null) return;
        int maxEdge = Math.max(96, Math.min(edgePx, constrained() ? 160 : 220));
        if (VodCatalogController.peekPosterBitmap(key) != null) return;
        PosterDiskCache.loadAsync(
                key,
                maxEdge,
                new PosterDiskCache.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap b) {
                        if (b == null || b.isRecycled()) return;
                        try {
                            VodCatalogController.putPosterBitmap(key, b);
                        } catch (Throwable ignored) {
                        }
                    }
                });
    }

    private static String normalize(String url) {
        // The catalog's stable key is preferred when it has at least 8 characters; otherwise the
        // trimmed URL is used, and anything shorter than 8 characters yields null.
        if (url == null) return null;
        try {
            String stable = VodCatalogController.catalogPosterUrl(url);
            if (stable != null && stable.length() >= 8) return stable;
        } catch (Throwable ignored) {
        }
        String key = url.trim();
        if (key.length() < 8) return null;
        return key;
    }

    private static int clampEdge(int edge, boolean wide) {
        // Raises the edge to 64, then caps it at 300 for width or 450 for height; 20 becomes 64
        // and a 720 width becomes 300.
        int e = Math.max(64, edge);
        return Math.min(e, wide ? GRID_W : GRID_H);
    }

    private static boolean constrained() {
        // An exception from UiPerfMode counts as constrained, so the smaller caps are chosen.
        try {
            return UiPerfMode.isConstrained() || UiPerfMode.isLowEnd();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static volatile ExecutorService DECODE;

    // Lazily created decode pool, sized by device tier.
    private static final Object LOCK = new Object();

    /**
     * The volatile read skips the lock once the pool exists; the second check inside the lock
     * means only one pool is ever created. It has 3 threads for memory-tight or low-end devices or
     * when the check throws, 4 when constrained, otherwise 5.
     */
    static ExecutorService decodePool() {
        ExecutorService ex = DECODE;
        if (ex != null) return ex;
        synchronized (LOCK) {
            if (DECODE == null) {
                int n = 3;
                try {
                    if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) n = 3;
                    else if (UiPerfMode.isConstrained()) n = 4;
                    else n = 5;
                } catch (Throwable ignored) {
                }
                DECODE = Executors.newFixedThreadPool(n);
            }
            return DECODE;
        }
    }

    public static void warm(Context c) {
        // Builds the HTTP client, disk cache and decode pool ahead of first use; any failure is
        // ignored.
        try {
            PosterHttpClient.get();
            PosterDiskCache.init(c);
            decodePool();
        } catch (Throwable ignored) {
        }
    }

    public static void warm(Activity a) {
        if (a != null) warm((Context) a);
    }
}
