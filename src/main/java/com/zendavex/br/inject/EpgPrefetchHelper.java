/*
 * Fills program-guide data for the channels around a focused position in a channel list, working
 * on a background thread. It first copies entries built from a cached xmltv index into the
 * activity's private epgCache map. It then queues network requests, one at a time with pauses, for
 * channels in a narrower window that still lack fresh data. Each cache write is followed by an
 * adapter and panel refresh posted to the main thread. A shared generation counter lets a newer
 * call stop an older run, and all access to the activity's fields and methods goes through
 * reflection with failures swallowed.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Prefetch EPG em janela estreita ao redor do focus.
 * 1) Preenche a partir do xmltv.php já em cache (quase instantâneo).
 * 2) Só canais da janela sem EPG → requestEpg (sequencial, com pausa).
 */
public final class EpgPrefetchHelper {

    private static final String TAG = "XPlayEpgPrefetch";
    /**
     * Generation counter: each prefetchCategory call increments it, and a running thread exits its
     * loops once the value no longer equals its own token, so only the latest call keeps working
     * (a sleep already in progress finishes first).
     */
    private static final AtomicInteger gen = new AtomicInteger();
    /**
     * Adapter and panel refreshes are posted here because the cache is filled on the worker
     * thread.
     */
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    /** EPG considerado fresco por este tempo (evita re-request na janela). */
    private static final long EPG_TTL_MS = 10 * 60_000L;

    private EpgPrefetchHelper() {}

    /** No-op. */
    public static void onChannelBound(View holder, Object channel) {
        /* intencionalmente vazio */
    }

    /**
     * Reads the list from a worker thread after this method returns, so the list should stay
     * unchanged while a run lasts; a null activity or a null or empty list returns at once without
     * bumping the generation.
     */
    public static void prefetchCategory(
            final Activity activity,
            final List copy,
            final int centerIndex) {
        if (activity == null || copy == null || copy.isEmpty()) return;
        final int token = gen.incrementAndGet();
        // Clamps the focus index into range: -3 becomes 0, and 50 on a 20-item list becomes 19.
        final int center = centerIndex < 0 ? 0 : Math.min(centerIndex, copy.size() - 1);

        try {
            // Runs on the calling thread before the worker starts; any failure is ignored.
            PanelEpgUrls.warmXmltv(activity);
        } catch (Throwable ignored) { /* */ }

        // If any check throws, the whole expression is abandoned and lowEnd stays false, so the
        // full-size window is used.
        boolean lowEnd = false;
        try {
            lowEnd = UiPerfMode.isUserPerfMode()
                    || UiPerfMode.isFireStickFamily()
                    || UiPerfMode.isConstrained()
                    || UiPerfMode.isLowEnd()
                    || UiPerfMode.isMemoryTightBox()
                    || VodCoverLoader.isHeavyPlayback();
        } catch (Throwable ignored) { /* */ }
        // Modo leve: janela menor, pausa maior e menos pedidos de rede.
        final int beforeEdge = lowEnd ? 4 : 8;
        // Example with the normal sizes and center 10: the request window covers indices 2 through
        // 21, and windowEnd is cut to the list size near the end.
        final int afterEdge = lowEnd ? 7 : 11;
        final boolean finalLowEnd = lowEnd;
        final boolean perfMode = lowEnd;
        final long pauseMs = lowEnd ? 70L : 35L;
        // The cap is shared by the forward and backward passes, so the forward pass can use up the
        // whole budget.
        final int maxNetwork = lowEnd ? 8 : 16;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int windowStart = Math.max(0, center - beforeEdge);
                    final int windowEnd = Math.min(copy.size(), center + afterEdge + 1);

                    int fromXml = 0;
                    int networkQueued = 0;

                    // 1) xmltv.php já em cache = preenche EPG na grade / cards (perf mode inclusive).
                    if (PanelEpgUrls.hasWarmXmltvIndex()) {
                        // The xmltv span is centered on the focus and clamped at both ends without
                        // shifting: with 500 items and center 200 it covers 140 to 259, but with
                        // center 490 it covers only 430 to 499.
                        final int xmlSpan = perfMode
                                ? Math.min(copy.size(), 60)
                                : Math.min(copy.size(), 120);
                        final int xmlStart = Math.max(0, center - xmlSpan / 2);
                        final int xmlEnd = Math.min(copy.size(), xmlStart + xmlSpan);
                        for (int i = xmlStart; i < xmlEnd && gen.get() == token; i++) {
                            if (fillFromXmltvQuiet(activity, copy.get(i))) {
                                fromXml++;
                            }
                        }
                    }

                    // 2) Center primeiro, depois janela curta ao redor.
                    if (center < copy.size() && gen.get() == token) {
                        // The focused channel is requested first, then later indices, then earlier
                        // ones, nearest first.
                        if (requestIfMissing(activity, copy.get(center))) {
                            networkQueued++;
                            // The pause happens only after a request is queued, so channels that
                            // already have fresh data add no delay.
                            Thread.sleep(pauseMs);
                        }
                    }

                    for (int i = center + 1; i < windowEnd && gen.get() == token
                            && networkQueued < maxNetwork; i++) {
                        if (requestIfMissing(activity, copy.get(i))) {
                            networkQueued++;
                            Thread.sleep(pauseMs);
                        }
                    }
                    for (int i = center - 1; i >= windowStart && gen.get() == token
                            && networkQueued < maxNetwork; i--) {
                        if (requestIfMissing(activity, copy.get(i))) {
                            networkQueued++;
                            Thread.sleep(pauseMs);
                        }
                    }

                    Log.i(TAG, "prefetch done center=" + center
                            + " window=" + windowStart + "-" + windowEnd
                            + " xml=" + fromXml
                            + " net=" + networkQueued
                            + " lite=" + finalLowEnd);
                } catch (Throwable t) {
                    // Any failure ends the run with a warning, including an interrupted sleep.
                    Log.w(TAG, "prefetch: " + t.getMessage());
                }
            }
        }, "epg-prefetch").start();
    }

    /**
     * Reads channelAdapter.selectedIndex by reflection. It returns 0 when the adapter is missing,
     * the value is not an Integer, or any lookup fails, so a 0 cannot be told apart from a real
     * first position.
     */
    public static int adapterSelectedIndex(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("channelAdapter");
            f.setAccessible(true);
            Object adapter = f.get(activity);
            if (adapter == null) return 0;
            Field fi = adapter.getClass().getDeclaredField("selectedIndex");
            fi.setAccessible(true);
            Object v = fi.get(adapter);
            return v instanceof Integer ? (Integer) v : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /* ---------- internos ---------- */

    /** Não pede rede se já existe EPG fresco em memória. */
    private static boolean requestIfMissing(final Activity activity, final Object stream) {
        // Returns true whenever a request was attempted, even if requestQuiet found no matching
        // method, so such attempts still count toward maxNetwork and trigger the pause.
        if (activity == null || stream == null) return false;
        if (hasFreshEpg(activity, stream)) return false;
        requestQuiet(activity, stream);
        return true;
    }

    /**
     * Returns true only when an entry was built from the xmltv cache and stored; channels that
     * already have fresh data are skipped.
     */
    private static boolean fillFromXmltvQuiet(final Activity activity, final Object stream) {
        if (activity == null || stream == null) return false;
        if (hasFreshEpg(activity, stream)) return false;
        Object epg = null;
        try {
            epg = PanelEpgUrls.tryBuildFromXmltvCache(stream);
        } catch (Throwable ignored) { /* */ }
        if (epg == null) return false;
        return putEpgAndNotify(activity, stream, epg);
    }

    private static boolean hasFreshEpg(final Activity activity, Object stream) {
        try {
            // A stream id of 0 or below counts as fresh, so such streams are never filled or
            // requested. The cast unboxes an Integer; any other return type throws and ends up as
            // false.
            int streamId = (int) stream.getClass().getMethod("getStreamId").invoke(stream);
            if (streamId <= 0) return true;
            Field f = activity.getClass().getDeclaredField("epgCache");
            f.setAccessible(true);
            Object epgCache = f.get(activity);
            if (!(epgCache instanceof Map)) return false;
            // The map is keyed by the autoboxed int stream id, the same key putEpgAndNotify
            // writes.
            Object entry = ((Map) epgCache).get(streamId);
            if (entry == null) return false;

            long fetchedAt = 0L;
            try {
                Object ft = entry.getClass().getMethod("getFetchedAt").invoke(entry);
                fetchedAt = ft instanceof Number ? ((Number) ft).longValue() : 0L;
            } catch (Throwable ignored) { /* */ }
            // A missing or zero fetch time skips the age check; otherwise an entry older than ten
            // minutes is stale, for example 660,000 ms old is over the 600,000 ms limit.
            if (fetchedAt > 0
                    && System.currentTimeMillis() - fetchedAt > EPG_TTL_MS) {
                return false; // expirado → pode re-buscar
            }

            Object now = entry.getClass().getMethod("getNow").invoke(entry);
            if (now == null) return false;
            String title = null;
            try {
                title = (String) now.getClass().getMethod("getTitle").invoke(now);
            } catch (Throwable ignored) { /* */ }
            // An entry counts as fresh only if its current program has a non-blank title.
            return title != null && title.trim().length() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Writes into the activity's map from the worker thread, then returns true once the entry is
     * stored, whatever happens in the posted refresh.
     */
    private static boolean putEpgAndNotify(
            final Activity activity, final Object stream, final Object epg) {
        try {
            final int streamId = (int) stream.getClass().getMethod("getStreamId").invoke(stream);
            if (streamId <= 0 || epg == null) return false;
            Field f = activity.getClass().getDeclaredField("epgCache");
            f.setAccessible(true);
            Object epgCache = f.get(activity);
            if (!(epgCache instanceof Map)) return false;
            ((Map) epgCache).put(streamId, epg);
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Field fa = activity.getClass().getDeclaredField("channelAdapter");
                        fa.setAccessible(true);
                        Object adapter = fa.get(activity);
                        if (adapter != null) {
                            adapter.getClass()
                                    .getMethod("notifyEpgChanged", int.class)
                                    .invoke(adapter, streamId);
                        }
                    } catch (Throwable ignored) { /* */ }
                    try {
                        // Runs in its own try, so a failed adapter notification does not stop the
                        // panel refresh.
                        LiveBrowseEpgPanel.refreshIfCurrent(activity, streamId);
                    } catch (Throwable ignored) { /* */ }
                }
            });
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void requestQuiet(Activity activity, Object stream) {
        if (activity == null || stream == null) return;
        try {
            // Tries requestEpg(LiveStream, false) first and returns if it succeeds. If the lookup
            // or the call itself throws, it falls back to scheduleEpgRequest(LiveStream).
            Method m = activity.getClass().getDeclaredMethod(
                    "requestEpg", Class.forName("com.zendavex.br.data.LiveStream"),
                    boolean.class);
            m.setAccessible(true);
            m.invoke(activity, stream, Boolean.FALSE);
            return;
        } catch (Throwable ignored) { /* */ }
        try {
            Method m = activity.getClass().getDeclaredMethod(
                    "scheduleEpgRequest", Class.forName("com.zendavex.br.data.LiveStream"));
            m.setAccessible(true);
            m.invoke(activity, stream);
        } catch (Throwable ignored) { /* */ }
    }
}
