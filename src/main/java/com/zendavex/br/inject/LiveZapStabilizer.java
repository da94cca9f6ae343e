/*
 * Debounces rapid live-channel switch requests on the main thread, opens a settle window after
 * each switch, and resolves stream URLs ahead of time on one background thread for the focused
 * grid card, the channels next to the current one, and the saved last channel. The shared counter
 * GEN is bumped by every switch, cancel and deferred request. Queued flushes, warm tasks and
 * neighbor pollers capture the value they started with and stop once it has moved. The host
 * activity's private fields and its playStream method are reached by reflection, and failures
 * there are caught and read as false or null, or logged. Callers ask shouldDeferLiveZap before
 * playing and abort on true; the flush later replays playStream itself with applying set, so the
 * replay is not deferred again.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Estabilização de canal ao vivo: bursts de debounce, warm por thread,
 * foco na grade, vizinhos com player estável, reset adaptativo ao trocar.
 */
public final class LiveZapStabilizer {

    private static final String TAG = "XPlayLiveZap";

    /** Atraso do flush de uma troca adiada. */
    private static final long DEBOUNCE_RAPID_MS = 50L;

    /** Gap máximo entre pedidos para tratar como repetição de tecla. */
    private static final long KEY_REPEAT_MS = 40L;

    /** Janela pós-troca de canal. */
    private static final long CHANNEL_SETTLE_MS = 2600L;

    /** Tempo de foco num card da grade antes de pré-aquecer a stream. */
    private static final long FOCUS_WARM_MS = 350L;

    /**
     * Main-looper handler for every delayed runnable here: the debounce flush, focus warm,
     * neighbor poller, overlay attach and heavy-playback release.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so warm tasks run one at a time in submission order; a task whose
     * captured generation is stale returns before doing any work.
     */
    private static final ExecutorService WARM_EXEC = Executors.newSingleThreadExecutor();
    /**
     * Generation counter: any code holding an older value treats its work as cancelled.
     */
    private static final AtomicInteger GEN = new AtomicInteger(0);

    /** SystemClock.uptimeMillis até o fim da janela pós-troca. */
    private static volatile long channelSettleUntilMs;

    /**
     * Uptime of the previous switch request; 0 means none yet, which makes the first gap
     * Long.MAX_VALUE, so the first request plays at once.
     */
    private static volatile long lastZapRequestUptimeMs;
    /**
     * True only while the flush replays playStream, so the nested shouldDeferLiveZap call made by
     * that replay returns false instead of deferring again.
     */
    private static volatile boolean applying;
    /**
     * The single queued debounce flush; each new deferred request removes it and posts a
     * replacement, so only the last request of a burst plays.
     */
    private static Runnable pendingFlush;
    private static volatile Activity pendingActivity;
    private static volatile Object pendingStream;
    /**
     * The pending focus, neighbor and overlay runnables; each is removed before a new one is
     * posted, so at most one of each waits on MAIN.
     */
    private static Runnable focusWarm;
    private static Runnable neighborWarm;
    private static Runnable overlayAttach;

    private LiveZapStabilizer() {
    }

    /**
     * Returns false while the deadline is 0 (no switch recorded yet); after a switch it is true
     * for 2600 ms, or 4800 ms in lite boot.
     */
    public static boolean isChannelSettling() {
        return channelSettleUntilMs > 0
                && SystemClock.uptimeMillis() < channelSettleUntilMs;
    }

    /**
     * @return true se a troca foi adiada (debounce); o caller deve abortar playStream.
     */
    public static boolean shouldDeferLiveZap(Activity host, Object stream) {
        // Null input never defers, so the caller plays normally.
        if (host == null || stream == null) return false;
        if (applying) return false;
        // On these screens and in VOD playback no debounce applies; false lets the caller play at
        // once.
        try {
            if (JogosDoDiaScreen.isSessionActive()
                    || JogosDoDiaScreen.isShowing()
                    || JogosDoDiaScreen.isPreviewSessionOpen()) {
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            if (JogosLivePlay.isPlayingFromJogos()) return false;
        } catch (Throwable ignored) {}
        try {
            if (VodCatalogController.isPlaybackActive()) return false;
        } catch (Throwable ignored) {}
        if (isBrowseOverlayVisible(host)) return false;
        try {
            if (HomeController.isVisible()) return false;
        } catch (Throwable ignored) {}
        if (!isLikelyLiveContext(host)) return false;
        // With no media loaded there is nothing to interrupt: record the time so a quick follow-up
        // measures its gap from here, open the settle window and play now.
        if (!hasActiveLiveMedia(host)) {
            lastZapRequestUptimeMs = SystemClock.uptimeMillis();
            noteChannelSwitch(host);
            return false;
        }

        long now = SystemClock.uptimeMillis();
        // Gap since the previous request, e.g. requests at uptime 1000 and 1030 give gap 30.
        long gap = lastZapRequestUptimeMs <= 0L ? Long.MAX_VALUE : now - lastZapRequestUptimeMs;
        lastZapRequestUptimeMs = now;

        // A gap over 40 ms counts as a separate press: drop any queued flush (the GEN bump also
        // stops queued warm tasks) and play now, e.g. gap 100 plays immediately.
        if (gap > KEY_REPEAT_MS) {
            cancelPendingZap();
            Log.i(TAG, "immediate zap gap=" + gap + "ms");
            return false;
        }

        // A fresh generation makes the older flush and older warm tasks return early, so only this
        // stream is kept.
        final int gen = GEN.incrementAndGet();
        pendingActivity = host;
        pendingStream = stream;
        if (pendingFlush != null) MAIN.removeCallbacks(pendingFlush);
        // Start resolving the URL during the 50 ms wait so the final playStream finds it ready.
        warmStreamAsync(host, stream, gen);

        pendingFlush = new Runnable() {
            @Override public void run() {
                // A newer request, cancel or switch since this was posted makes it obsolete.
                if (gen != GEN.get()) return;
                Activity act = pendingActivity;
                Object s = pendingStream;
                if (act == null || s == null || act.isFinishing()) return;
                // The overlay is shown only when neither the side menu, search overlay nor browse
                // overlay is visible.
                boolean allowOverlay = !isSideMenuOrSearchOpen(act)
                        && !isBrowseOverlayVisible(act);
                applying = true;
                // The finally block clears applying and the pending state even if playStream
                // throws, so later requests are not stuck returning false.
                try {
                    noteChannelSwitch(act);
                    invokePlayStream(act, s, allowOverlay);
                } finally {
                    applying = false;
                    pendingFlush = null;
                    pendingActivity = null;
                    pendingStream = null;
                }
            }
        };
        // Each deferred request pushes the play out by 50 ms: presses at 0, 30 and 60 ms give an
        // immediate play at 0, then one flush at 110 ms for the stream from the press at 60.
        MAIN.postDelayed(pendingFlush, DEBOUNCE_RAPID_MS);
        Log.i(TAG, "defer zap gen=" + gen + " delay=" + DEBOUNCE_RAPID_MS
                + " gap=" + gap + "ms");
        return true;
    }

    /**
     * Also bumps GEN, so queued flushes, warm tasks and neighbor pollers from before the call
     * return early; lastZapRequestUptimeMs is left as is.
     */
    public static void cancelPendingZap() {
        GEN.incrementAndGet();
        if (pendingFlush != null) {
            MAIN.removeCallbacks(pendingFlush);
            pendingFlush = null;
        }
        pendingActivity = null;
        pendingStream = null;
    }

    private static boolean isSideMenuOrSearchOpen(Activity act) {
        if (act == null) return false;
        try {
            if (VodCatalogController.isSideMenuVisible(act)) return true;
        } catch (Throwable ignored) {}
        try {
            // Looked up by resource name; an id of 0 means no such view id exists in this package,
            // so the search check is skipped.
            int id = act.getResources().getIdentifier(
                    "searchOverlay", "id", act.getPackageName());
            if (id != 0) {
                View v = act.findViewById(id);
                if (v != null && v.getVisibility() == View.VISIBLE) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Visible only if the host's declared overlayVisible field is true and the channelsContent
     * view is VISIBLE; a missing field, id or view gives false.
     */
    private static boolean isBrowseOverlayVisible(Activity act) {
        if (act == null) return false;
        try {
            Field f = act.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            if (!f.getBoolean(act)) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            int id = act.getResources().getIdentifier(
                    "channelsContent", "id", act.getPackageName());
            if (id == 0) return false;
            View content = act.findViewById(id);
            return content != null && content.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Chamado ao trocar de canal. */
    public static void noteChannelSwitch(final Activity host) {
        // Bumping GEN first makes every task tied to the previous channel stale.
        GEN.incrementAndGet();
        boolean boot = false;
        try { boot = VodCatalogController.isStartupLiteBoot(); } catch (Throwable ignored) {}
        // E.g. at uptime 10000 outside lite boot the window lasts until 12600; in lite boot until
        // 14800.
        channelSettleUntilMs = SystemClock.uptimeMillis() + (boot ? 4800L : CHANNEL_SETTLE_MS);
        cancelAdaptiveRecover(host);
        try { LiveRecoverHelper.resetForChannelSwitch(); } catch (Throwable ignored) {}
        try { LiveResolutionFailover.onExternalChannelSwitch(host); } catch (Throwable ignored) {}
        try { VodCoverLoader.setHeavyPlayback(true); } catch (Throwable ignored) {}
        boolean onHome = false;
        try { onHome = HomeController.isVisible(); } catch (Throwable ignored) {}
        // Only the latest switch keeps a scheduled overlay attach, so rapid switches do not stack
        // attaches.
        if (overlayAttach != null) {
            try { MAIN.removeCallbacks(overlayAttach); } catch (Throwable ignored) {}
            overlayAttach = null;
        }
        if (!onHome) {
            // Attach delay: 700 ms normally, 1100 ms on a constrained device, 5200 ms in lite
            // boot, 6200 ms in lite boot on a memory-tight or low-end device.
            long attachDelay = boot ? 5200L : 700L;
            try {
                if (!boot && (UiPerfMode.isMemoryTightBox() || UiPerfMode.isFireStickFamily()
                        || UiPerfMode.isLowEnd() || UiPerfMode.isConstrained())) {
                    attachDelay = 1100L;
                } else if (boot && (UiPerfMode.isMemoryTightBox()
                        || UiPerfMode.isFireStickFamily()
                        || UiPerfMode.isLowEnd())) {
                    attachDelay = 6200L;
                }
            } catch (Throwable ignored) {}
            overlayAttach = new Runnable() {
                @Override public void run() {
                    overlayAttach = null;
                    // Host and home state are checked again at run time, since either may change
                    // during the delay.
                    if (host == null || host.isFinishing()) return;
                    try {
                        if (HomeController.isVisible()) return;
                    } catch (Throwable ignored) {}
                    try { LiveAdaptiveSpeedOverlay.attach(host); } catch (Throwable ignored) {}
                }
            };
            MAIN.postDelayed(overlayAttach, attachDelay);
        } else {
            // On the home screen the overlay is hidden at once instead of attached.
            try { LiveAdaptiveSpeedOverlay.forceHide(host); } catch (Throwable ignored) {}
        }
        try { LivePlaybackTrace.markSwitch(host); } catch (Throwable ignored) {}
        try {
            Log.i(TAG, "zap_abr_hold=1 bootLite=" + (boot ? 1 : 0));
        } catch (Throwable ignored) {}
        // Stops the neighbor poller of the previous channel before a new one may start.
        if (neighborWarm != null) {
            MAIN.removeCallbacks(neighborWarm);
            neighborWarm = null;
        }
        if (!onHome && !boot) warmNeighbors(host);
        // In lite boot heavy playback is left on; the release below is not scheduled.
        if (boot) return;
        // Runs 80 ms after the 2600 ms window; it releases heavy playback only if no later switch
        // extended the window, lite boot has ended, and the host is null, the browse overlay is
        // showing or home is visible.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (isChannelSettling()) return;
                try {
                    if (VodCatalogController.isStartupLiteBoot()) return;
                } catch (Throwable ignored) {}
                try {
                    if (host != null && !isBrowseOverlayVisible(host)
                            && !HomeController.isVisible()) {
                        return;
                    }
                } catch (Throwable ignored) {}
                try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
            }
        }, CHANNEL_SETTLE_MS + 80L);
    }

    /** True enquanto o player está em BUFFERING (2) ou READY (3). */
    public static boolean isLivePlaybackStable(Activity host) {
        // Reads playerHolder.getPlayer().getPlaybackState() by reflection; a null holder or
        // player, a non-Integer state or any reflection failure gives false.
        try {
            Field hf = host.getClass().getDeclaredField("playerHolder");
            hf.setAccessible(true);
            Object holder = hf.get(host);
            if (holder == null) return false;
            Object player = holder.getClass().getMethod("getPlayer").invoke(holder);
            if (player == null) return false;
            Object state = player.getClass().getMethod("getPlaybackState").invoke(player);
            if (!(state instanceof Integer)) return false;
            int s = (Integer) state;
            return s == 2 || s == 3;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** READY (3) com pelo menos 2s de buffer. */
    public static boolean isBootPreviewQuietReady(Activity host) {
        try {
            Field hf = host.getClass().getDeclaredField("playerHolder");
            hf.setAccessible(true);
            Object holder = hf.get(host);
            if (holder == null) return false;
            Object player = holder.getClass().getMethod("getPlayer").invoke(holder);
            if (player == null) return false;
            Object state = player.getClass().getMethod("getPlaybackState").invoke(player);
            if (!(state instanceof Integer)) return false;
            int s = (Integer) state;
            if (s != 3) return false;
            // Starts at 0, so a missing or failing getTotalBufferedDuration gives false; Long and
            // Integer results are both accepted, e.g. 1500 gives false and 2000 gives true.
            long buffered = 0;
            try {
                Object bufMs = player.getClass().getMethod("getTotalBufferedDuration").invoke(player);
                if (bufMs instanceof Long) buffered = (Long) bufMs;
                else if (bufMs instanceof Integer) buffered = ((Integer) bufMs).longValue();
            } catch (Throwable ignored) {}
            return buffered >= 2000L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Warm do último canal salvo. */
    public static void warmSavedLiveUrl(Context ctx) {
        if (ctx == null) return;
        // The task holds only the application context, not the caller's activity; it has no GEN
        // check, so channel switches do not cancel it.
        final Context app = ctx.getApplicationContext();
        WARM_EXEC.execute(new Runnable() {
            @Override public void run() {
                try {
                    Object prefs = Class.forName("com.zendavex.br.data.Prefs")
                            .getConstructor(Context.class).newInstance(app);
                    Object lastId = prefs.getClass().getMethod("getLastStreamId").invoke(prefs);
                    // A non-Integer id becomes 0 and any id of 0 or less stops here.
                    int streamId = lastId instanceof Integer ? (Integer) lastId : 0;
                    if (streamId <= 0) return;
                    Object session = prefs.getClass().getMethod("getSession").invoke(prefs);
                    if (session == null) return;
                    Object xtream = Class.forName("com.zendavex.br.network.XtreamRepository")
                            .getConstructor().newInstance();
                    // buildLiveUrl is looked up with the session's runtime class as its parameter
                    // type, so it must be declared with exactly that type.
                    String url = (String) xtream.getClass()
                            .getMethod("buildLiveUrl",
                                    session.getClass(),
                                    int.class)
                            .invoke(xtream, session, Integer.valueOf(streamId));
                    if (url == null || url.isEmpty()) return;
                    DnsProtectionEngine.prefetchUrl(app, url);
                    String play = DnsProtectionEngine.protectUrl(app, url);
                    // Warms the protected URL, or the raw URL when protectUrl returns null or
                    // empty.
                    LiveZapPrefetch.warmForBoot(play != null && play.length() > 0 ? play : url);
                    Log.i(TAG, "warm saved playlist stream=" + streamId);
                } catch (Throwable t) {
                    Log.d(TAG, "warm saved: " + t.getMessage());
                }
            }
        });
    }

    /** Quando o foco na grade para no mesmo card por FOCUS_WARM_MS, pré-aquece a stream. */
    public static void onGridFocus(View focused, final Object stream) {
        if (focused == null || stream == null) return;
        // Grid warming is skipped when the legacy gridwarm flag is set, on memory-tight boxes and
        // in user perf mode.
        if (PerfFlags.legacy("gridwarm")) return;
        try {
            if (UiPerfMode.isMemoryTightBox()) return;
            if (UiPerfMode.isUserPerfMode()) return;
        } catch (Throwable ignored) {}
        final Activity act = activityOf(focused.getContext());
        if (act == null) return;
        // Each focus change cancels the pending warm, so only a card that keeps focus 350 ms is
        // warmed: focus A at 0 and B at 200 cancels A and warms B at 550.
        if (focusWarm != null) MAIN.removeCallbacks(focusWarm);
        focusWarm = new Runnable() {
            @Override public void run() {
                focusWarm = null;
                if (act.isFinishing() || !isLikelyLiveContext(act)) return;
                int sid = streamId(stream);
                Object cur = field(act, "currentStream");
                // Nothing to warm when the focused card is already playing; two unreadable ids are
                // both -1 and also skip.
                if (sid == streamId(cur)) return;
                Log.i(TAG, "warm focus stream=" + sid);
                // Uses the current generation, so the next switch or cancel drops this warm if it
                // is still queued.
                warmStreamAsync(act, stream, GEN.get());
            }
        };
        MAIN.postDelayed(focusWarm, FOCUS_WARM_MS);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; a chain ending in a non-wrapper
     * gives null.
     */
    private static Activity activityOf(Context ctx) {
        Context c = ctx;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * Returns -1 for null, a missing getStreamId or a non-Integer result.
     */
    private static int streamId(Object s) {
        if (s == null) return -1;
        try {
            Object id = s.getClass().getMethod("getStreamId").invoke(s);
            return id instanceof Integer ? ((Integer) id).intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static void warmNeighbors(final Activity host) {
        if (host == null) return;
        try {
            if (VodCatalogController.isPlaybackActive()) return;
        } catch (Throwable ignored) {}
        try {
            if (UiPerfMode.isMemoryTightBox()) return;
            if (UiPerfMode.isUserPerfMode()) return;
            if (UiPerfMode.isLowEnd()) return;
        } catch (Throwable ignored) {}
        if (!isLikelyLiveContext(host)) return;
        // Captured after noteChannelSwitch's bump, so the next switch or cancel stops this poller.
        final int gen = GEN.get();
        neighborWarm = new Runnable() {
            @Override public void run() {
                if (gen != GEN.get()) return;
                if (host.isFinishing() || !hasActiveLiveMedia(host)) {
                    if (neighborWarm == this) neighborWarm = null;
                    return;
                }
                // Re-posts itself every 900 ms until the player is buffering or ready. It stops on
                // a generation change, a finishing activity or a player without media.
                if (!isLivePlaybackStable(host)) {
                    MAIN.postDelayed(this, 900L);
                    return;
                }
                warmNeighborNow(host, gen);
            }
        };
        // First check 2800 ms after the switch, or 2400 ms on constrained devices; later checks
        // follow every 900 ms.
        long firstDelay = 2800L;
        try {
            if (UiPerfMode.isMemoryTightBox()) firstDelay = 4500L;
            else if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained()) {
                firstDelay = 2400L;
            }
        } catch (Throwable ignored) {}
        MAIN.postDelayed(neighborWarm, firstDelay);
    }

    @SuppressWarnings("unchecked")
    private static void warmNeighborNow(Activity host, int gen) {
        // Scans filteredStreams for the current id and warms the entries before and after it: ids
        // [5, 9, 12] with current 9 warm 5 and 12; current 5 warms only 9.
        if (gen != GEN.get() || host == null) return;
        Object cur = field(host, "currentStream");
        if (cur == null) return;
        int cid = 0;
        try {
            Object o = cur.getClass().getMethod("getStreamId").invoke(cur);
            if (o instanceof Integer) cid = (Integer) o;
        } catch (Throwable ignored) {}
        // An unreadable or non-positive current id stops here.
        if (cid <= 0) return;
        Object listObj = field(host, "filteredStreams");
        if (!(listObj instanceof List)) return;
        List<Object> list = (List<Object>) listObj;
        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            Object s = list.get(i);
            if (s == null) continue;
            try {
                Object o = s.getClass().getMethod("getStreamId").invoke(s);
                if (o instanceof Integer && ((Integer) o).intValue() == cid) {
                    idx = i;
                    break;
                }
            } catch (Throwable ignored) {}
        }
        if (idx < 0) return;
        if (idx > 0) warmStreamAsync(host, list.get(idx - 1), gen);
        if (idx + 1 < list.size()) warmStreamAsync(host, list.get(idx + 1), gen);
    }

    /** Após falha de IO: invalida a resolução DNS fixa e cancela a recuperação adaptativa. */
    public static void onPlaybackIoFailure(Activity host) {
        try {
            // Each part is independent: a failing invalidation does not skip the recovery reset.
            DnsProtectionEngine.invalidateStickyResolution();
            Log.i(TAG, "dns sticky invalidated after IO failure");
        } catch (Throwable ignored) {}
        cancelAdaptiveRecover(host);
    }

    private static void warmStreamAsync(final Activity act, final Object stream, final int gen) {
        if (act == null || stream == null) return;
        WARM_EXEC.execute(new Runnable() {
            @Override public void run() {
                // Checked twice: here to skip stale tasks cheaply, and again after resolvePlayUrl,
                // since a newer request may arrive while the URL resolves.
                if (gen != GEN.get()) return;
                try {
                    Object xtream = field(act, "xtream");
                    Object session = currentSession(act);
                    if (xtream == null || session == null) return;
                    String url = VodCatalogController.resolvePlayUrl(xtream, session, stream);
                    if (url == null || url.isEmpty()) return;
                    if (gen != GEN.get()) return;
                    DnsProtectionEngine.prefetchUrl(act, url);
                    String play = DnsProtectionEngine.protectUrl(act, url);
                    // Falls back to the raw URL when protectUrl yields nothing, and warms both
                    // when they differ.
                    if (play == null || play.length() == 0) play = url;
                    LiveZapPrefetch.warm(play);
                    if (!play.equals(url)) LiveZapPrefetch.warm(url);
                    Log.i(TAG, "warm zap gen=" + gen + " liveUrl="
                            + (LiveUrlPatterns.isLiveStreamUrl(play) ? 1 : 0));
                } catch (Throwable t) {
                    Log.d(TAG, "warm: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Prefers prefs.getSession(); falls back to the host's session field when prefs is missing or
     * returns null.
     */
    private static Object currentSession(Activity act) {
        try {
            Object prefs = field(act, "prefs");
            if (prefs != null) {
                Object s = prefs.getClass().getMethod("getSession").invoke(prefs);
                if (s != null) return s;
            }
        } catch (Throwable ignored) {}
        try {
            return field(act, "session");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getDeclaredField searches only the runtime class, so fields declared in a superclass read as
     * null.
     */
    private static Object field(Activity act, String name) {
        try {
            Field f = act.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(act);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checked in order: these screens give false, VodCatalogController's static mode equal to
     * MODE_LIVE gives true, play from JogosLivePlay gives false, else loaded media decides.
     */
    private static boolean isLikelyLiveContext(Activity host) {
        try {
            if (JogosDoDiaScreen.isSessionActive()
                    || JogosDoDiaScreen.isShowing()
                    || JogosDoDiaScreen.isPreviewSessionOpen()) {
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            Field mf = Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredField("mode");
            mf.setAccessible(true);
            int mode = mf.getInt(null);
            Field live = Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredField("MODE_LIVE");
            live.setAccessible(true);
            if (mode == live.getInt(null)) return true;
        } catch (Throwable ignored) {}
        try {
            if (JogosLivePlay.isPlayingFromJogos()) return false;
        } catch (Throwable ignored) {}
        return hasActiveLiveMedia(host);
    }

    /**
     * True only when the player reports more than zero media items.
     */
    static boolean hasActiveLiveMedia(Activity host) {
        try {
            Field hf = host.getClass().getDeclaredField("playerHolder");
            hf.setAccessible(true);
            Object holder = hf.get(host);
            if (holder == null) return false;
            Object player = holder.getClass().getMethod("getPlayer").invoke(holder);
            if (player == null) return false;
            Object count = player.getClass().getMethod("getMediaItemCount").invoke(player);
            return count instanceof Integer && ((Integer) count).intValue() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Both lookups load the LiveStream class by name; if the accessor's lookup or call throws,
     * playStream is called directly, and a failure there is only logged.
     */
    private static void invokePlayStream(Activity host, Object stream, boolean showOverlayNow) {
        // Tenta o acessor sintético estático; se não existir, chama playStream direto.
        try {
            Method m = host.getClass().getDeclaredMethod(
                    "access$playStream",
                    host.getClass(),
                    Class.forName("com.zendavex.br.data.LiveStream"),
                    boolean.class);
            m.setAccessible(true);
            m.invoke(null, host, stream, Boolean.valueOf(showOverlayNow));
        } catch (Throwable e) {
            try {
                Method m = host.getClass().getDeclaredMethod(
                        "playStream",
                        Class.forName("com.zendavex.br.data.LiveStream"),
                        boolean.class);
                m.setAccessible(true);
                m.invoke(host, stream, Boolean.valueOf(showOverlayNow));
            } catch (Throwable t) {
                Log.w(TAG, "invokePlayStream: " + t.getMessage());
            }
        }
    }

    /**
     * Sets the engine's recovering to false and reconnectAttempts to 0 through their set methods;
     * each has its own try, so a failing one does not skip the other.
     */
    private static void cancelAdaptiveRecover(Activity host) {
        if (host == null) return;
        try {
            Field hf = host.getClass().getDeclaredField("playerHolder");
            hf.setAccessible(true);
            Object holder = hf.get(host);
            if (holder == null) return;
            Field ef = holder.getClass().getDeclaredField("liveEngine");
            ef.setAccessible(true);
            Object engine = ef.get(holder);
            if (engine == null) return;
            try {
                Field rf = engine.getClass().getDeclaredField("recovering");
                rf.setAccessible(true);
                Object rv = rf.get(engine);
                if (rv != null) rv.getClass().getMethod("set", boolean.class).invoke(rv, Boolean.FALSE);
            } catch (Throwable ignored) {}
            try {
                Field af = engine.getClass().getDeclaredField("reconnectAttempts");
                af.setAccessible(true);
                Object a = af.get(engine);
                if (a != null) a.getClass().getMethod("set", int.class).invoke(a, 0);
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            Log.w(TAG, "cancelAdaptiveRecover: " + t.getMessage());
        }
    }
}
