/*
 * Keeps decoded channel logo bitmaps in a small access-ordered in-memory map whose size limit
 * depends on the device performance tier, and copies every stored bitmap into
 * VodCatalogController's poster bitmap store. Lookups check RAM first, then that store, and copy a
 * store hit back into RAM. loadInto tags the ImageView with the normalized URL and shows a RAM hit
 * at once. On a miss it decodes through PosterDiskCache and applies the result on the main thread
 * only if the view still carries the same tag. warmUrl fills the cache without a view, and all map
 * access holds LOCK.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RAM cache for channel logo bitmaps, backed by the poster disk cache.
 * Main-thread UI only applies already-decoded bitmaps.
 */
public final class ChannelLogoCache {

    /** View tag key holding the URL an ImageView is currently bound to. */
    private static final int TAG_LOGO_URL = 1489027218;

    /**
     * Lets the async callback hand bitmaps to the UI thread, whichever thread delivers them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();

    /**
     * Access order is on, so each get moves an entry to the tail and the head is the least
     * recently used entry.
     */
    private static final LinkedHashMap<String, Bitmap> RAM =
            new LinkedHashMap<String, Bitmap>(24, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    // The limit is read again on every insert: on a low-end box it returns 12, so
                    // the 13th distinct put evicts the head.
                    return size() > maxEntries();
                }
            };

    private ChannelLogoCache() {
    }

    private static int maxEntries() {
        // If the tier probes throw, the largest tier, 32, is used.
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) {
                return 12;
            }
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained() || UiPerfMode.isUserPerfMode()) {
                return 20;
            }
            return 32;
        } catch (Throwable ignored) {
            return 32;
        }
    }

    /** Decode edge in px for logo bitmaps; smaller on constrained devices. */
    public static int decodeEdge() {
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) {
                return 80;
            }
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained()) {
                return 96;
            }
            return 112;
        } catch (Throwable ignored) {
            return 112;
        }
    }

    public static Bitmap peek(String imageUrl) {
        // Rejects URLs under 8 characters, the same minimum keyOf enforces.
        if (imageUrl == null || imageUrl.length() < 8) return null;
        String k = keyOf(imageUrl);
        if (k == null) return null;
        synchronized (LOCK) {
            Bitmap b = RAM.get(k);
            if (b != null && !b.isRecycled()) {
                return b;
            }
            // A recycled bitmap is dropped so the key can be refilled from the poster store.
            if (b != null) {
                RAM.remove(k);
            }
        }
        // The poster store lookup runs outside LOCK, so other threads can use the map during it.
        try {
            Bitmap disk = VodCatalogController.peekPosterBitmap(k);
            if (disk != null && !disk.isRecycled()) {
                // Puts the hit back into RAM; put also writes it to the poster store again.
                put(k, disk);
                return disk;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static void put(String imageUrl, Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) return;
        String k = keyOf(imageUrl);
        if (k == null) return;
        synchronized (LOCK) {
            RAM.put(k, bmp);
        }
        try {
            VodCatalogController.putPosterBitmap(k, bmp);
        } catch (Throwable ignored) {
        }
    }

    public static void trimSoft() {
        synchronized (LOCK) {
            // The target is half the current limit but never below 6: for example 20 becomes 10
            // and 12 becomes 6.
            final int cap = Math.max(6, maxEntries() / 2);
            while (RAM.size() > cap) {
                // Each pass removes the head entry, so trimming drops the least recently used
                // logos first.
                Iterator<Map.Entry<String, Bitmap>> it = RAM.entrySet().iterator();
                if (!it.hasNext()) break;
                Map.Entry<String, Bitmap> eld = it.next();
                if (eld == null) break;
                RAM.remove(eld.getKey());
            }
        }
    }

    public static void loadInto(final Activity a, final String imageUrl, final ImageView target) {
        if (target == null) return;
        if (a != null) {
            try {
                PosterUrlHelper.warmServerBase(a);
                PosterDiskCache.init(a);
            } catch (Throwable ignored) {
            }
        }
        final String normalized = PosterUrlHelper.normalizeWithCachedBase(imageUrl);
        if (normalized == null || normalized.length() < 8) {
            try {
                target.setTag(TAG_LOGO_URL, null);
            } catch (Throwable ignored) {
            }
            return;
        }
        try {
            // Records the latest URL requested for this view, so a late decode for an earlier URL
            // is not shown after the view is rebound.
            target.setTag(TAG_LOGO_URL, normalized);
        } catch (Throwable ignored) {
        }
        final Bitmap ram = peek(normalized);
        if (ram != null) {
            try {
                target.setImageBitmap(ram);
            } catch (Throwable ignored) {
            }
            return;
        }
        // On a miss, the decode size follows the device tier, from 80 to 112 px.
        final int edge = decodeEdge();
        try {
            PosterDiskCache.loadAsync(normalized, edge, new PosterDiskCache.BitmapCallback() {
                @Override
                public void onBitmap(final Bitmap b) {
                    if (b == null || b.isRecycled()) return;
                    // Caches before the tag check, so even a result that is no longer displayed
                    // helps later lookups.
                    put(normalized, b);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Object tag = target.getTag(TAG_LOGO_URL);
                                // Skips the update if the view was cleared or rebound to another
                                // URL while decoding.
                                if (tag == null || !normalized.equals(String.valueOf(tag))) {
                                    return;
                                }
                                target.setImageBitmap(b);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public static void warmUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.length() < 8) return;
        final String normalized = PosterUrlHelper.normalizeWithCachedBase(imageUrl);
        if (normalized == null || normalized.length() < 8) return;
        if (peek(normalized) != null) return;
        final int edge = decodeEdge();
        try {
            PosterDiskCache.loadAsync(normalized, edge, new PosterDiskCache.BitmapCallback() {
                @Override
                public void onBitmap(Bitmap b) {
                    if (b != null && !b.isRecycled()) {
                        put(normalized, b);
                    }
                }
            });
        } catch (Throwable e) {
            // If scheduling the decode throws, it falls back to fetching the image to disk only.
            try {
                PosterDiskCache.prefetchToDisk(normalized);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Prefers the normalized URL. If normalization throws or yields fewer than 8 characters, it
     * uses the trimmed raw URL, or null when that is also under 8.
     */
    private static String keyOf(String imageUrl) {
        if (imageUrl == null) return null;
        try {
            String n = PosterUrlHelper.normalizeWithCachedBase(imageUrl);
            if (n != null && n.length() >= 8) {
                return n;
            }
        } catch (Throwable ignored) {
        }
        String t = imageUrl.trim();
        return t.length() >= 8 ? t : null;
    }
}
