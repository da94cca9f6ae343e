/*
 * Measures how long a live channel switch takes to reach its first frame and writes each milestone
 * to logcat under one tag. markSwitch opens a new generation and resets the per-zap flags. On a
 * later main-looper turn it reads the host's current stream, decides whether the zap is a restart
 * of the same stream, and attaches reflective Media3 Player.Listener and AnalyticsListener proxies
 * to the host's player. Those proxies route state, timeline, first-frame, error and analytics
 * callbacks into helpers that log each milestone once per generation from the shared static timing
 * fields. After the first READY, a self-rescheduling sampler on the main handler logs
 * decoder-counter deltas, speed and heap until the generation changes. Reflection failures are
 * caught and either ignored or logged at debug level with only the exception class name.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/** Mede canal → 1º frame e loga o diagnóstico de reprodução ao vivo. */
public final class LivePlaybackTrace {
    private LivePlaybackTrace() {}

    private static final String TAG = "XPlayLive";
    /**
     * Thresholds for verdict(), both inclusive: a total of 3000 ms is "ok", 3001 to 9000 ms is
     * "slow", and anything above is "exceeded".
     */
    private static final long OK_MS = 3000L;
    private static final long SLOW_MS = 9000L;
    /**
     * These are the int values of Media3's Player.STATE_BUFFERING and STATE_READY, kept as
     * literals because the player is only reached through reflection.
     */
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    /** Após canal ficar ready, amostra fluidez (drops/speed/heap) para logcat. */
    private static final long FLUENCY_INTERVAL_MS = 5000L;

    /**
     * Master switch checked by every entry point and by both proxies; turning it off leaves the
     * listeners attached but makes their callbacks return immediately.
     */
    public static volatile boolean ENABLED = true;

    /**
     * Deferred zap work and the fluency sampler both run through this handler, so they execute on
     * the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * elapsedRealtime of the latest markSwitch; 0 means no zap has happened yet, and most
     * callbacks return early until then.
     */
    private static volatile long switchAtMs;
    /**
     * Weak, so tracing never keeps a released player alive; it is compared only by identity to
     * avoid attaching the proxies twice to the same instance.
     */
    private static volatile WeakReference<Object> listenerPlayer;
    /**
     * Bumped on every zap; runnables capture it and do nothing once it no longer matches.
     */
    private static volatile int generation;
    /**
     * Once-per-generation flags, all cleared by markSwitch: READY seen, first frame via
     * Player.Listener, decoder init, first media segment, and first frame via the analytics
     * listener.
     */
    private static volatile boolean sawReady;
    private static volatile boolean sawRender;
    private static volatile boolean sawDecoder;
    private static volatile boolean sawSegment;
    private static volatile boolean sawFrameRt;
    /**
     * Resolved in markSwitch's deferred runnable; 0 when the host's stream could not be read.
     */
    private static volatile int streamId;
    private static volatile int rebuffers;
    /**
     * Start of the rebuffer in progress, or 0 when none is open; onState uses it to pair BUFFERING
     * with the next READY.
     */
    private static volatile long bufferingAtMs;
    /**
     * The single active sampler; a running sampler only reposts itself while it is still this
     * field's value, so replacing or clearing the field ends the old loop.
     */
    private static Runnable fluencyRunnable;
    /**
     * Baselines for fluency deltas; -1 means no baseline yet, which makes the next delta 0 instead
     * of the whole cumulative count.
     */
    private static volatile int lastDropped = -1;
    private static volatile int lastSkipped = -1;
    private static volatile int lastRendered = -1;
    /**
     * Last logged playlist sequence and segment count, used by onPlaylist to skip repeated
     * snapshots; markSwitch does not reset them.
     */
    private static volatile long lastSeq = Long.MIN_VALUE;
    private static volatile int lastSegs = -1;
    // Latência acumulada do zap: se o mesmo stream é revisitado antes do 1º frame,
    // dentro da janela, origin não é resetado e total_ms mostra o atraso acumulado.
    private static final long RESTART_WINDOW_MS = 120_000L;
    /**
     * Start of the accumulated zap latency; equals switchAtMs unless the deferred runnable detects
     * a restart and carries the previous origin forward.
     */
    private static volatile long originAtMs;
    private static volatile int restarts;

    /** Marca o início de uma troca de canal (nova geração). */
    public static void markSwitch(final Activity host) {
        if (!ENABLED) return;
        // Device and app version are logged only on the first zap after the class loads.
        logDeviceOnce(host);
        // Snapshots the host's stream id and the previous zap's ready flag, origin and restart
        // count before the reset below wipes them, so the deferred runnable can compare them with
        // the stream the host reports afterwards.
        final int prevId = currentStreamId(host);
        final boolean prevReady = sawReady;
        final long prevOrigin = originAtMs;
        final int prevRestarts = restarts;
        // A new generation invalidates every runnable and sampler that captured the old value.
        generation++;
        switchAtMs = SystemClock.elapsedRealtime();
        // Origin starts at this switch; the runnable may move it back to prevOrigin on a restart.
        originAtMs = switchAtMs;
        restarts = 0;
        sawReady = false;
        sawRender = false;
        sawDecoder = false;
        sawSegment = false;
        sawFrameRt = false;
        rebuffers = 0;
        bufferingAtMs = 0L;
        // Baselines are cleared so the next channel's deltas are not measured against the previous
        // decoder's counters.
        lastDropped = lastSkipped = lastRendered = -1;
        // Cancels the previous channel's sampler before the new channel has reached READY.
        stopFluencySample();
        final int gen = generation;
        Log.i(TAG, "zap gen=" + gen + " net=" + networkType(host));
        // Stream lookup and listener attachment run on a later main-looper turn, not inside the
        // caller, and only if no newer zap has happened meanwhile.
        MAIN.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) {
                            // superado por outro zap: nada a fazer
                        } else {
                        final int curId = currentStreamId(host);
                        streamId = curId;
                        final long now = SystemClock.elapsedRealtime();
                        // mesmo stream revisitado antes do 1º frame, dentro da janela =
                        // restart: o tempo acumula desde a origem anterior.
                        final boolean restart =
                                curId > 0
                                        && curId == prevId
                                        && !prevReady
                                        && prevOrigin > 0L
                                        && now - prevOrigin < RESTART_WINDOW_MS;
                        if (restart) {
                            originAtMs = prevOrigin;
                            restarts = prevRestarts + 1;
                            Log.w(
                                    TAG,
                                    "restart gen="
                                            + gen
                                            + " stream="
                                            + curId
                                            + " n="
                                            + restarts
                                            + " total_ms="
                                            + (now - prevOrigin));
                        }
                        // host_override is 1 when the DNS engine's request headers carry a Host
                        // entry, so zaps through an overridden host can be told apart in logs.
                        Log.i(TAG, "zap_target gen=" + gen + " stream=" + curId + " restart=" + restarts + " host_override=" + (hostOverrideActive() ? 1 : 0));
                        // Attaching here uses the player the host holds after the switch;
                        // ensureListener returns early when that player already has the proxies.
                        ensureListener(host);
                        }
                    }
                });
    }

    /** ms desde o zap atual; -1 se trace desligado. */
    static long msSinceZap() {
        // Also -1 before the first zap, because elapsed() returns -1 while switchAtMs is unset.
        if (!ENABLED) return -1L;
        return elapsed();
    }

    /** Geração do zap atual. */
    static int currentGeneration() {
        return generation;
    }

    /** Marca quando o item de mídia é definido no player. */
    public static void onMediaItemSet() {
        // Logged only once a zap has set switchAtMs; the ms value is relative to that zap.
        if (!ENABLED || switchAtMs <= 0L) return;
        Log.i(TAG, "media_item gen=" + generation + " ms=" + elapsed());
    }

    /** Loga uma transição nomeada com a geração atual. */
    public static void markTransition(String event) {
        if (!ENABLED) return;
        // A null event is logged as "?", and ms is -1 before the first zap.
        Log.i(TAG, "transition " + (event == null ? "?" : event) + " gen=" + generation + " ms=" + (switchAtMs > 0L ? elapsed() : -1L));
    }

    /** Identidade do player, para distinguir instâncias entre gerações. */
    public static void markPlayerInstance(Object exoPlayer) {
        if (!ENABLED || exoPlayer == null) return;
        // identityHashCode tells instances apart even if the player overrides hashCode.
        Log.i(TAG, "player_instance id=" + System.identityHashCode(exoPlayer) + " gen=" + generation);
    }

    /**
     * Reads the host's own declared playerHolder field (getDeclaredField does not search
     * superclasses), calls its getPlayer, and registers a Player.Listener proxy plus the analytics
     * proxy on that player. Any reflection failure is logged at debug level with only the
     * exception class name, and the next zap tries again because listenerPlayer is then left
     * unchanged.
     */
    private static void ensureListener(Activity host) {
        if (host == null) return;
        try {
            Field fh = host.getClass().getDeclaredField("playerHolder");
            fh.setAccessible(true);
            Object holder = fh.get(host);
            if (holder == null) return;
            Object player = holder.getClass().getMethod("getPlayer").invoke(holder);
            if (player == null) return;
            WeakReference<Object> prev = listenerPlayer;
            // Same player instance already has the proxies, so re-adding would double every
            // callback and double-count milestones.
            if (prev != null && prev.get() == player) return;

            // The Media3 interface is loaded by name, so this class has no compile-time reference
            // to Media3.
            final Class<?> listenerClass = Class.forName("androidx.media3.common.Player$Listener");
            final Object proxy;
            proxy =
                    Proxy.newProxyInstance(
                            listenerClass.getClassLoader(),
                            new Class<?>[] {listenerClass},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxyObj, Method method, Object[] args) {
                                    String name = method.getName();
                                    // Object methods are answered here because the player stores
                                    // listeners in a collection that needs equals and hashCode;
                                    // falling through to return null would fail unboxing for
                                    // hashCode and equals.
                                    if ("equals".equals(name)) {
                                        return args != null && args.length > 0 && proxyObj == args[0];
                                    }
                                    if ("hashCode".equals(name)) return System.identityHashCode(proxyObj);
                                    if ("toString".equals(name)) return "LivePlaybackTrace.Listener";
                                    // Player.Listener callbacks return void, so null is a valid
                                    // result for every method that reaches here.
                                    if (!ENABLED) return null;
                                    // The captured player is passed along so the helpers query the
                                    // same instance that raised the event.
                                    if ("onPlaybackStateChanged".equals(name) && args != null && args.length > 0 && args[0] instanceof Integer) {
                                        onState(((Integer) args[0]).intValue(), player);
                                    } else if ("onTimelineChanged".equals(name)) {
                                        onPlaylist(player);
                                    } else if ("onRenderedFirstFrame".equals(name)) {
                                        onRendered();
                                    } else if ("onPlayerError".equals(name) && args != null && args.length > 0) {
                                        onError(args[0]);
                                    }
                                    return null;
                                }
                            });
            // addListener is looked up with the interface as parameter type; a mismatch throws and
            // is caught below.
            player.getClass().getMethod("addListener", listenerClass).invoke(player, proxy);
            // Recorded only after addListener succeeded, so a failed attachment is retried on the
            // next zap.
            listenerPlayer = new WeakReference<Object>(player);
            // Runs only when the Player.Listener proxy was newly attached, so each player gets the
            // analytics proxy once.
            addAnalytics(player);
        } catch (Throwable t) {
            Log.d(TAG, "listener: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Marcos do AnalyticsListener: 1º frame renderizado, inicialização do decoder de
     * vídeo e 1º segmento de mídia carregado — cada um logado uma vez por geração.
     */
    private static void addAnalytics(Object player) {
        try {
            // AnalyticsListener belongs to the exoplayer module, so this lookup can fail on its
            // own; the catch below then skips analytics while the Player.Listener stays attached.
            Class<?> analyticsClass = Class.forName("androidx.media3.exoplayer.analytics.AnalyticsListener");
            Object analyticsProxy =
                    Proxy.newProxyInstance(
                            analyticsClass.getClassLoader(),
                            new Class<?>[] {analyticsClass},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxyObj, Method method, Object[] args) {
                                    String name = method.getName();
                                    if ("equals".equals(name)) {
                                        return args != null && args.length > 0 && proxyObj == args[0];
                                    }
                                    if ("hashCode".equals(name)) return System.identityHashCode(proxyObj);
                                    if ("toString".equals(name)) return "LivePlaybackTrace.Analytics";
                                    // Nothing is logged before the first zap; the callbacks
                                    // handled below all have arguments, so args is non-null for
                                    // them.
                                    if (!ENABLED || switchAtMs <= 0L || args == null) return null;
                                    try {
                                        // Matches the three-argument
                                        // onRenderedFirstFrame(eventTime, output, renderTimeMs).
                                        // Example: switch at 100000, renderTimeMs 102300, callback
                                        // at 102450 logs ms=2300 and main_lag=150.
                                        if ("onRenderedFirstFrame".equals(name) && args.length == 3 && !sawFrameRt) {
                                            sawFrameRt = true;
                                            long renderedAt = ((Long) args[2]).longValue();
                                            // main_lag = entrega-à-view → esta callback rodar no MAIN.
                                            Log.i(TAG, "frame_rt gen=" + generation + " ms=" + (renderedAt - switchAtMs)
                                                    + " main_lag=" + (SystemClock.elapsedRealtime() - renderedAt));
                                        } else if ("onVideoDecoderInitialized".equals(name) && args.length == 4 && !sawDecoder) {
                                            sawDecoder = true;
                                            Log.i(TAG, "decoder_init gen=" + generation + " ms=" + elapsed()
                                                    + " init_ms=" + args[3] + " name=" + args[1]);
                                        } else if ("onLoadCompleted".equals(name) && args.length == 3 && !sawSegment) {
                                            Object datas = args[2];
                                            int dataType = datas.getClass().getField("dataType").getInt(datas);
                                            if (dataType == 1) {
                                                sawSegment = true;
                                                Object load = args[1];
                                                Class<?> ll = load.getClass();
                                                Log.i(TAG, "segment_loaded gen=" + generation + " ms=" + elapsed()
                                                        + " load_ms=" + ll.getField("loadDurationMs").getLong(load)
                                                        + " bytes=" + ll.getField("bytesLoaded").getLong(load));
                                            }
                                        }
                                    } catch (Throwable ignored) {
                                        // diagnóstico sem impacto de runtime
                                    }
                                    return null;
                                }
                            });
            // Registered after the Player.Listener, on the same player instance.
            player.getClass()
                    .getMethod("addAnalyticsListener", analyticsClass)
                    .invoke(player, analyticsProxy);
        } catch (Throwable t) {
            Log.d(TAG, "analytics: " + t.getClass().getSimpleName());
        }
    }

    /** Frame já entregue à view. */
    private static void onRendered() {
        // Logs once per generation from the Player.Listener callback; the analytics frame_rt line
        // is tracked separately, so both can appear for one zap.
        if (switchAtMs <= 0L || sawRender) return;
        sawRender = true;
        Log.i(
                TAG,
                "rendered_first_frame gen="
                        + generation
                        + " stream="
                        + streamId
                        + " ms="
                        + elapsed()
                        + " total_ms="
                        + totalElapsed()
                        + " restarts="
                        + restarts);
    }

    /**
     * Handles three cases: the first READY of a generation logs first_frame with the full stats
     * and starts sampling; BUFFERING after that READY opens a rebuffer, counted once until READY
     * closes it; a READY while a rebuffer is open logs its duration and restarts sampling.
     * Buffering before the first READY is not counted, and any other state is ignored.
     */
    private static void onState(int state, Object player) {
        if (switchAtMs <= 0L) return;
        if (state == STATE_READY && !sawReady) {
            sawReady = true;
            bufferingAtMs = 0L;
            // total_ms: desde a origem (acumulada em restarts).
            final long total = totalElapsed();
            Log.i(
                            TAG,
                            "first_frame gen="
                            + generation
                            + " stream="
                            + streamId
                            + " ms="
                            + elapsed()
                            + " total_ms="
                            + total
                            + " restarts="
                            + restarts
                            + " bitrate="
                            + videoBitrate(player)
                            + " rebuffers="
                            + rebuffers
                            + " switch="
                            + verdict(total)
                            + liveStats(player)
                            + formatStats(player)
                            + decoderDropSnapshot(player));
            startFluencySample(player);
            return;
        }
        // Example: BUFFERING at 60000 and READY at 61800 log durMs=1800 and reopen the rebuffer
        // slot.
        if (state == STATE_READY && bufferingAtMs > 0L) {
            final long bufMs = SystemClock.elapsedRealtime() - bufferingAtMs;
            bufferingAtMs = 0L;
            Log.i(TAG, "rebuffer_end gen=" + generation + " count=" + rebuffers + " durMs=" + bufMs + formatStats(player));
            startFluencySample(player);
            return;
        }
        // The bufferingAtMs check makes repeated BUFFERING reports inside one stall count as one
        // rebuffer.
        if (state == STATE_BUFFERING && sawReady && bufferingAtMs <= 0L) {
            rebuffers++;
            bufferingAtMs = SystemClock.elapsedRealtime();
            Log.i(
                    TAG,
                    "rebuffer gen=" + generation + " count=" + rebuffers + " ms=" + elapsed() + liveStats(player) + formatStats(player));
        }
    }

    /**
     * Replaces any running sampler with one that first logs after one interval and then reposts
     * itself. Sampling is skipped when UiPerfMode reports a memory-tight box or user perf mode,
     * and the interval grows from 5 s to 12 s when UiPerfMode reports a low-end or
     * fire-stick-family device.
     */
    private static void startFluencySample(final Object player) {
        if (!ENABLED || player == null) return;
        try {
            // If UiPerfMode throws, the check is ignored and sampling goes ahead.
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isUserPerfMode()) return;
        } catch (Throwable ignored) {}
        stopFluencySample();
        final int gen = generation;
        // Caixas fracas: amostra com intervalo maior.
        long intervalMs = FLUENCY_INTERVAL_MS;
        try {
            if (UiPerfMode.isLowEnd() || UiPerfMode.isFireStickFamily()) intervalMs = 12_000L;
        } catch (Throwable ignored) {}
        final long fluencyIntervalMs = intervalMs;
        fluencyRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        // Stops once tracing is off, a newer zap exists, or the READY flag was
                        // cleared by markSwitch.
                        if (!ENABLED || gen != generation || !sawReady) return;
                        try { logFluency(player); } catch (Throwable ignored) {}
                        // The identity check ends this loop when the field was replaced or cleared
                        // during this run, which removeCallbacks alone cannot do for a runnable
                        // that is already executing.
                        if (ENABLED && gen == generation && sawReady && fluencyRunnable == this) {
                            MAIN.postDelayed(this, fluencyIntervalMs);
                        }
                    }
                };
        MAIN.postDelayed(fluencyRunnable, fluencyIntervalMs);
    }

    private static void stopFluencySample() {
        // Removing pending callbacks plus nulling the field stops both the queued run and any run
        // in progress from reposting.
        if (fluencyRunnable != null) {
            MAIN.removeCallbacks(fluencyRunnable);
            fluencyRunnable = null;
        }
    }

    /**
     * Logs counter deltas since the last sample; for example, dropped going from 10 to 14 logs
     * dropped_delta=4. A counter that falls (new decoder) or cannot be read (-1) gives delta 0,
     * and an unreadable value becomes the new baseline, so the following delta is 0 as well.
     */
    private static void logFluency(Object player) {
        Object c = null;
        int dropped = -1;
        int skipped = -1;
        int rendered = -1;
        try {
            c = player.getClass().getMethod("getVideoDecoderCounters").invoke(player);
            if (c != null) {
                // ensureUpdated makes the decoder thread's counter writes visible before the
                // fields are read here.
                c.getClass().getMethod("ensureUpdated").invoke(c);
            }
        } catch (Throwable ignored) {}
        dropped = fieldInt(c, "droppedBufferCount");
        skipped = fieldInt(c, "skippedOutputBufferCount");
        rendered = fieldInt(c, "renderedOutputBufferCount");
        int dDropped = 0, dSkipped = 0, dRendered = 0;
        if (lastDropped >= 0) dDropped = Math.max(0, dropped - lastDropped);
        if (lastSkipped >= 0) dSkipped = Math.max(0, skipped - lastSkipped);
        if (lastRendered >= 0) dRendered = Math.max(0, rendered - lastRendered);
        lastDropped = dropped;
        lastSkipped = skipped;
        lastRendered = rendered;

        long heapMb = -1;
        try {
            Runtime rt = Runtime.getRuntime();
            // Used heap in whole MB via integer division; for example, 150 MB total with 40 MB
            // free logs 110.
            heapMb = (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L);
        } catch (Throwable ignored) {}

        float speed = -1f;
        try {
            Object params = player.getClass().getMethod("getPlaybackParameters").invoke(player);
            if (params != null) {
                Object sp = params.getClass().getField("speed").get(params);
                if (sp instanceof Float) speed = ((Float) sp).floatValue();
            }
        } catch (Throwable ignored) {}

        Log.i(
                TAG,
                "fluency gen="
                        + generation
                        + " dropped_delta="
                        + dDropped
                        + " skipped_delta="
                        + dSkipped
                        + " rendered_delta="
                        + dRendered
                        + " dropped_total="
                        + dropped
                        + " speed="
                        + speed
                        + " heapMb="
                        + heapMb
                        + " rebuffers="
                        + rebuffers
                        + liveStats(player)
                        + formatStats(player));
    }

    /**
     * Builds a suffix like " v=video/avc 1920x1080@25 a=mp4a-latm", with width before height;
     * unknown numbers print as -1, unknown codecs as "?", and any reflection failure yields an
     * empty string so the caller's log line is still written.
     */
    private static String formatStats(Object player) {
        try {
            Object vf = player.getClass().getMethod("getVideoFormat").invoke(player);
            Object af = player.getClass().getMethod("getAudioFormat").invoke(player);
            String vc = "?";
            int lines = -1;
            int col = -1;
            int vfps = -1;
            if (vf != null) {
                Object mime = fieldObj(vf, "sampleMimeType");
                // Falls back to the codecs string when the format has no sample MIME type.
                if (mime == null) mime = fieldObj(vf, "codecs");
                vc = mime != null ? String.valueOf(mime) : "?";
                lines = fieldInt(vf, "height");
                col = fieldInt(vf, "width");
                Object fr = fieldObj(vf, "frameRate");
                // Rounded frame rate; Media3's unset value of -1f rounds to -1.
                if (fr instanceof Float) vfps = Math.round(((Float) fr).floatValue());
            }
            String ac = "?";
            if (af != null) {
                Object mime = fieldObj(af, "sampleMimeType");
                // Only the "audio/" prefix is removed; for example, "audio/mp4a-latm" becomes
                // "mp4a-latm".
                if (mime != null) ac = String.valueOf(mime).replace("audio/", "");
            }
            return " v=" + vc + " " + col + "x" + lines + "@" + vfps + " a=" + ac;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the cumulative dropped, skipped and rendered counts and, as a side effect, stores
     * them as the baselines logFluency compares against.
     */
    private static String decoderDropSnapshot(Object player) {
        try {
            Object c = player.getClass().getMethod("getVideoDecoderCounters").invoke(player);
            if (c != null) {
                try { c.getClass().getMethod("ensureUpdated").invoke(c); } catch (Throwable ignored) {}
            }
            int d = fieldInt(c, "droppedBufferCount");
            int s = fieldInt(c, "skippedOutputBufferCount");
            int r = fieldInt(c, "renderedOutputBufferCount");
            lastDropped = d;
            lastSkipped = s;
            lastRendered = r;
            return " dropped=" + d + " skipped=" + s + " rendered=" + r;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads a public field only; returns -1 for a null object, a missing field, or a value that is
     * not an Integer (int fields are boxed by Field.get).
     */
    private static int fieldInt(Object o, String name) {
        if (o == null) return -1;
        try {
            Object v = o.getClass().getField(name).get(o);
            if (v instanceof Integer) return ((Integer) v).intValue();
        } catch (Throwable ignored) {}
        return -1;
    }

    private static Object fieldObj(Object o, String name) {
        if (o == null) return null;
        try {
            return o.getClass().getField(name).get(o);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Not gated on a zap, so before the first zap ms and total_ms are -1; code is -1 when the
     * error has no readable getErrorCode.
     */
    private static void onError(Object err) {
        int code = -1;
        try {
            Object c = err.getClass().getMethod("getErrorCode").invoke(err);
            if (c instanceof Integer) code = ((Integer) c).intValue();
        } catch (Throwable ignored) {
        }
        Log.w(
                TAG,
                "player_error gen="
                        + generation
                        + " stream="
                        + streamId
                        + " code="
                        + code
                        + " ms="
                        + elapsed()
                        + " total_ms="
                        + totalElapsed()
                        + " restarts="
                        + restarts
                        + " type="
                        + (err == null ? "" : err.getClass().getSimpleName()));
    }

    /**
     * Returns buffered, window and edge_dist in ms, each -1 when unknown. Example: window 30000
     * and position 24000 give edge_dist=6000; Media3's C.TIME_UNSET duration is below -1, so it
     * becomes -1 and edge_dist is -1.
     */
    private static String liveStats(Object player) {
        long bufMs = -1L;
        long winMs = -1L;
        long posMs = -1L;
        try {
            Object v = player.getClass().getMethod("getTotalBufferedDuration").invoke(player);
            if (v instanceof Long) bufMs = ((Long) v).longValue();
        } catch (Throwable ignored) {
        }
        try {
            Object v = player.getClass().getMethod("getDuration").invoke(player);
            if (v instanceof Long) winMs = ((Long) v).longValue();
        } catch (Throwable ignored) {
        }
        try {
            Object v = player.getClass().getMethod("getCurrentPosition").invoke(player);
            if (v instanceof Long) posMs = ((Long) v).longValue();
        } catch (Throwable ignored) {
        }
        // Janela fora de [-1, 24h] é tratada como desconhecida.
        if (winMs < -1L || winMs > 24L * 60L * 60L * 1000L) winMs = -1L;
        long edge = winMs > 0L && posMs >= 0L ? (winMs - posMs) : -1L;
        return " buffered=" + bufMs + " window=" + winMs + " edge_dist=" + edge;
    }

    /**
     * Loga a janela do playlist HLS ao vivo: sequência, segmentos, duração, target e
     * presença de PDT.
     */
    private static void onPlaylist(Object player) {
        // Só playlists novas (seq/segs mudou) são logadas.
        if (switchAtMs <= 0L) return;
        try {
            Class<?> pc = player.getClass();
            // For non-HLS sources the manifest lacks a mediaPlaylist field, so getField throws and
            // the catch below skips the log.
            Object manifest = pc.getMethod("getCurrentManifest").invoke(player);
            if (manifest == null) return;
            Object mp = manifest.getClass().getField("mediaPlaylist").get(manifest);
            if (mp == null) return;
            Class<?> hc = mp.getClass();
            long seq = hc.getField("mediaSequence").getLong(mp);
            int segs = ((List<?>) hc.getField("segments").get(mp)).size();
            // Only a change in sequence or segment count is logged; a playlist that refreshes
            // without either changing is skipped.
            if (seq == lastSeq && segs == lastSegs) return;
            lastSeq = seq;
            lastSegs = segs;
            // Microseconds to milliseconds by truncation; for example, 6000000 us logs
            // target=6000.
            long targetMs = hc.getField("targetDurationUs").getLong(mp) / 1000L;
            long durMs = hc.getField("durationUs").getLong(mp) / 1000L;
            boolean pdt = hc.getField("hasProgramDateTime").getBoolean(mp);
            Log.i(
                            TAG,
                            "playlist gen="
                            + generation
                            + " ms="
                            + elapsed()
                            + " seq="
                            + seq
                            + " segs="
                            + segs
                            + " dur="
                            + durMs
                            + " target="
                            + targetMs
                            + " pdt="
                            + (pdt ? 1 : 0)
                            + liveStats(player));
        } catch (Throwable ignored) {
            // diagnóstico sem impacto de runtime
        }
    }

    private static int videoBitrate(Object player) {
        try {
            Object vf = player.getClass().getMethod("getVideoFormat").invoke(player);
            if (vf == null) return -1;
            // Media3's unset bitrate is also -1, so "no format" and "unknown bitrate" log the same
            // value.
            return vf.getClass().getField("bitrate").getInt(vf);
        } catch (Throwable t) {
            return -1;
        }
    }

    private static long elapsed() {
        if (switchAtMs <= 0L) return -1L;
        // Uses elapsedRealtime so the result is monotonic and unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime() - switchAtMs;
    }

    /** Latência acumulada do zap: desde originAtMs, ou desde o switch se não houver origin. */
    private static long totalElapsed() {
        // Example: origin 10000 and now 52000 give 42000; with no origin the switch time is used,
        // and with neither the result is -1.
        final long origin = originAtMs > 0L ? originAtMs : switchAtMs;
        if (origin <= 0L) return -1L;
        return SystemClock.elapsedRealtime() - origin;
    }

    private static String verdict(long ms) {
        // Negative input means the timing was never started, so no verdict can be given.
        if (ms < 0L) return "unknown";
        if (ms <= OK_MS) return "ok";
        if (ms <= SLOW_MS) return "slow";
        return "exceeded";
    }

    /**
     * Reads the host's own declared currentStream field and its getStreamId; any missing field,
     * null or non-Integer id yields 0, which markSwitch never treats as a restart.
     */
    private static int currentStreamId(Activity host) {
        if (host == null) return 0;
        try {
            Field fs = host.getClass().getDeclaredField("currentStream");
            fs.setAccessible(true);
            Object st = fs.get(host);
            if (st == null) return 0;
            Object id = st.getClass().getMethod("getStreamId").invoke(st);
            return id instanceof Integer ? ((Integer) id).intValue() : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static boolean hostOverrideActive() {
        try {
            Map<String, String> h = DnsProtectionEngine.requestHeaders();
            // Only presence of a "Host" key is checked, not its value.
            return h != null && h.containsKey("Host");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Set before the lookup, so the device line is written once per class load even if the version
     * read fails.
     */
    private static volatile boolean deviceLogged;

    private static void logDeviceOnce(Context ctx) {
        if (deviceLogged) return;
        deviceLogged = true;
        String version = "?";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // versionCode is used as read from PackageInfo and appears in parentheses after the
            // version name.
            version = pi.versionName + "(" + pi.versionCode + ")";
        } catch (Throwable ignored) {}
        Log.i(
                TAG,
                "device brand="
                        + Build.MANUFACTURER
                        + " model="
                        + Build.MODEL
                        + " android="
                        + Build.VERSION.RELEASE
                        + " sdk="
                        + Build.VERSION.SDK_INT
                        + " app="
                        + version);
    }

    /**
     * Maps the active network to wifi, mobile, ethernet or other; no connected network gives
     * "offline", and a null context or any failure gives "unknown".
     */
    private static String networkType(Context ctx) {
        if (ctx == null) return "unknown";
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) return "offline";
            int t = ni.getType();
            if (t == ConnectivityManager.TYPE_WIFI) return "wifi";
            if (t == ConnectivityManager.TYPE_MOBILE) return "mobile";
            if (t == ConnectivityManager.TYPE_ETHERNET) return "ethernet";
            return "other";
        } catch (Throwable t) {
            return "unknown";
        }
    }
}
