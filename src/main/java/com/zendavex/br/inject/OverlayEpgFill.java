/*
 * Fills in programme data for a channel overlay when the Activity's epgCache has no
 * current-programme title for a stream. ensureAsync checks the cache, then on a new thread tries
 * PanelEpgUrls listings, falls back to enrichIfEmpty from an empty ChannelEpg seed, stores any
 * result that has a title into epgCache and asks LiveBrowseEpgPanel to refresh. Whatever the
 * outcome, the overlay's bindEpg is called on the main thread at 0, 600 and 1600 ms. All access to
 * the Activity's fields and the EPG objects goes through reflection, and any lookup failure counts
 * as empty.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enriquece o Channel Overlay com EPG quando o cache veio vazio.
 * Não altera a lista nem a API — só preenche programas e reaplica no painel.
 */
public final class OverlayEpgFill {

    private static final String TAG = "XPlayOverlayEpg";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private OverlayEpgFill() {}

    /**
     * Dispara fetch em background se o mapa epgCache não tiver now-title para o canal.
     */
    public static void ensureAsync(
        final android.app.Activity activity,
        final int streamId,
        final Object overlay
    ) {
        // Stream ids of 0 or below are ignored, and a cached non-blank now-title means there is
        // nothing to fill.
        if (activity == null || streamId <= 0) return;
        if (hasNowTitle(activity, streamId)) return;

        // Each call that gets past the checks above starts its own thread.
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        Object stream = findStream(activity, streamId);
                        Object channelEpg = null;

                        List programs =
                            PanelEpgUrls.loadSimpleDataListingsPublic(activity, streamId);
                        if (programs != null && !programs.isEmpty()) {
                            channelEpg = PanelEpgUrls.buildChannelEpg(streamId, programs);
                        }
                        // The second source is tried only when the listings gave no now-title and
                        // a stream object was found; the seed has null now and next entries.
                        if (!hasTitle(channelEpg) && stream != null) {
                            Object seed = emptyChannelEpg(streamId);
                            channelEpg = PanelEpgUrls.enrichIfEmpty(activity, stream, seed);
                        }

                        // Without a title nothing is cached, but the finally block still rebinds
                        // the overlay.
                        if (!hasTitle(channelEpg)) {
                            Log.i(TAG, "overlay epg still empty stream=" + streamId);
                            return;
                        }
                        putCache(activity, streamId, channelEpg);
                        Log.i(TAG, "overlay epg filled stream=" + streamId);
                        try {
                            LiveBrowseEpgPanel.refreshIfCurrent(activity, streamId);
                        } catch (Throwable ignored) {}
                    } catch (Throwable t) {
                        Log.w(TAG, "ensure: " + t.getMessage());
                    } finally {
                        // The rebinds run on success, empty result or exception, so the overlay
                        // always redraws from whatever epgCache holds.
                        rebind(overlay, streamId, 0);
                        rebind(overlay, streamId, 600);
                        rebind(overlay, streamId, 1600);
                    }
                }
            },
            "xplay-overlay-epg"
        ).start();
    }

    private static void rebind(final Object overlay, final int streamId, long delay) {
        if (overlay == null) return;
        MAIN.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // getDeclaredMethod only finds bindEpg(int) declared on the overlay's own
                        // class; any failure skips that rebind.
                        Method m = overlay.getClass().getDeclaredMethod("bindEpg", int.class);
                        m.setAccessible(true);
                        m.invoke(overlay, streamId);
                    } catch (Throwable ignored) {}
                }
            },
            delay
        );
    }

    private static boolean hasNowTitle(Activity activity, int streamId) {
        try {
            Object cacheObj = getField(activity, "epgCache");
            if (!(cacheObj instanceof Map)) return false;
            // The int is boxed to Integer for the map lookup; a missing field or a non-Map value
            // yields false.
            return hasTitle(((Map<?, ?>) cacheObj).get(streamId));
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean hasTitle(Object channelEpg) {
        if (channelEpg == null) return false;
        try {
            Object now = channelEpg.getClass().getMethod("getNow").invoke(channelEpg);
            if (now == null) return false;
            Object title = now.getClass().getMethod("getTitle").invoke(now);
            // A now-title is present only when getNow() is non-null and getTitle() is non-blank
            // after String.valueOf.
            return title != null && !String.valueOf(title).trim().isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    private static void putCache(Activity activity, int streamId, Object channelEpg) {
        try {
            Object cacheObj = getField(activity, "epgCache");
            // If epgCache is missing or not a Map, the result is dropped and only a missing field
            // is logged.
            if (cacheObj instanceof ConcurrentHashMap) {
                ((ConcurrentHashMap<Integer, Object>) cacheObj).put(streamId, channelEpg);
            } else if (cacheObj instanceof Map) {
                ((Map<Integer, Object>) cacheObj).put(streamId, channelEpg);
            }
        } catch (Throwable t) {
            Log.w(TAG, "putCache: " + t.getMessage());
        }
    }

    private static Object findStream(Activity activity, int streamId) {
        try {
            // Looks in streamsById first, then falls back to currentStream only when its
            // getStreamId equals the requested id.
            Object map = getField(activity, "streamsById");
            if (map instanceof Map) {
                Object s = ((Map<?, ?>) map).get(streamId);
                if (s != null) return s;
            }
            Object cur = getField(activity, "currentStream");
            if (cur != null) {
                Object id = cur.getClass().getMethod("getStreamId").invoke(cur);
                if (id instanceof Number && ((Number) id).intValue() == streamId) return cur;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static Object emptyChannelEpg(int streamId) {
        try {
            Class<?> epgCls = Class.forName("com.zendavex.br.data.EpgListing");
            Class<?> ceCls = Class.forName("com.zendavex.br.data.ChannelEpg");
            // Uses the (int, EpgListing, EpgListing, long) constructor with no listings and the
            // current time; null if the class or constructor is not found.
            return ceCls.getConstructor(int.class, epgCls, epgCls, long.class)
                .newInstance(streamId, null, null, System.currentTimeMillis());
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object getField(Object obj, String name) throws Exception {
        // Looks only at fields declared on the runtime class; a field declared in a superclass
        // throws here, which callers treat as absent.
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }
}
