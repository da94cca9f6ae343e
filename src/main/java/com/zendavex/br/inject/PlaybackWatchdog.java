/*
 * Keeps a live-channel activity playing by polling its player through reflection and restarting
 * the current stream when playback never started, errored, ended, went idle or stalled in
 * buffering. attach creates or reuses one watchdog per activity and starts it: one-shot
 * ensurePlayback checks at 2.2, 4.7 and 7.7 s, plus a tick every 1.5 s until the activity is
 * finishing or destroyed. Both paths stand aside while VodCatalogController reports active
 * playback. Both restart through retryPlay, which applies a 3.5 s cooldown, skips while the
 * maintenance overlay is showing, stops the player and calls the activity's playStream.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/**
 * Verifica se o ExoPlayer está em reprodução ao vivo; reinicia o stream quando há tela preta / buffer infinito.
 * Cobre: play nunca disparou, idle, erro, buffering preso e stream fantasma sem player.
 * Filmes, episódios e clipes ficam com o VodPlayerController (buffer gate, fallbacks, próximo episódio).
 */
public final class PlaybackWatchdog {

    private static final long POLL_MS = 1500L;
    private static final long STARTUP_CHECK_MS = 2200L;
    private static final long RETRY_COOLDOWN_MS = 3500L;
    /**
     * Buffering, or idle with playWhenReady set, is timed from the first tick that sees it;
     * lasting this long triggers a retry.
     */
    private static final long STALL_MS = 9000L;
    private static final int MAX_RETRIES_WINDOW = 6;

    /**
     * These mirror the Player.STATE_* values of ExoPlayer and Media3.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a closed activity be collected; the poll loop also removes its entry when it
     * stops.
     */
    private static final WeakHashMap<Activity, PlaybackWatchdog> INSTANCES = new WeakHashMap<Activity, PlaybackWatchdog>();

    private final Activity activity;
    private boolean running;
    private long attachedAt;
    private long lastRetryAt;
    private long bufferingSince;
    private int retryCount;
    /**
     * -1 means no stream seen yet; streamId also returns -1 when the id cannot be read.
     */
    private int lastStreamId = -1;

    private PlaybackWatchdog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calling this again for a running watchdog does nothing, since start returns early.
     */
    public static void attach(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            PlaybackWatchdog wd = INSTANCES.get(activity);
            if (wd == null) {
                wd = new PlaybackWatchdog(activity);
                INSTANCES.put(activity, wd);
            }
            wd.start();
        } catch (Throwable ignored) {
        }
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running || activity.isFinishing() || activity.isDestroyed()) {
                INSTANCES.remove(activity);
                return;
            }
            try {
                tick();
            } catch (Throwable ignored) {
            }
            // Reposted even when tick threw, so one failure does not stop polling.
            MAIN.postDelayed(this, POLL_MS);
        }
    };

    private final Runnable startupRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ensurePlayback(true);
            } catch (Throwable ignored) {
            }
        }
    };

    private void start() {
        if (running) {
            return;
        }
        running = true;
        attachedAt = SystemClock.elapsedRealtime();
        bufferingSince = 0L;
        retryCount = 0;
        lastStreamId = -1;
        // Removing first keeps a restart from queuing duplicates; the single removeCallbacks
        // clears all three pending startup posts.
        MAIN.removeCallbacks(pollRunnable);
        MAIN.removeCallbacks(startupRunnable);
        MAIN.postDelayed(startupRunnable, STARTUP_CHECK_MS);
        MAIN.postDelayed(startupRunnable, STARTUP_CHECK_MS + 2500L);
        MAIN.postDelayed(startupRunnable, STARTUP_CHECK_MS + 5500L);
        MAIN.postDelayed(pollRunnable, POLL_MS);
    }

    private void tick() {
        if (VodCatalogController.isPlaybackActive()) {
            return;
        }
        Object stream = getField(activity, "currentStream");
        Object player = getPlayer();
        int sid = streamId(stream);
        // A new positive id starts fresh counters; unreadable ids (-1) leave them as they are.
        if (sid > 0 && sid != lastStreamId) {
            lastStreamId = sid;
            retryCount = 0;
            bufferingSince = 0L;
        }
        if (stream == null) {
            long idle = SystemClock.elapsedRealtime() - attachedAt;
            // Only between 1.8 s and 20 s after attach, and only with a non-empty streams list, is
            // autoPlayStartup asked to pick a stream.
            if (idle > STARTUP_CHECK_MS - 400L && idle < 20000L && hasStreams()) {
                invokeAutoPlayStartup();
            }
            return;
        }
        if (player == null) {
            long since = SystemClock.elapsedRealtime() - attachedAt;
            // Passed with fromState false, so retryCount is not raised.
            if (since > POLL_MS) {
                retryPlay(stream, false);
            }
            return;
        }
        Integer state = getPlaybackState(player);
        Object error = getPlayerError(player);
        Boolean playWhenReady = getPlayWhenReady(player);
        if (error != null) {
            retryPlay(stream, true);
            return;
        }
        // An unreadable state skips this tick, whereas ensurePlayback retries on it.
        if (state == null) {
            return;
        }
        // Example: buffering first seen at t = 0 sets bufferingSince; the ticks at 1.5, 3, 4.5, 6
        // and 7.5 s only wait, and the one at 9 s reaches STALL_MS and retries.
        if (state == STATE_BUFFERING || (state == STATE_IDLE && Boolean.TRUE.equals(playWhenReady))) {
            if (bufferingSince == 0L) {
                bufferingSince = SystemClock.elapsedRealtime();
            } else if (SystemClock.elapsedRealtime() - bufferingSince >= STALL_MS) {
                retryPlay(stream, true);
            }
            return;
        }
        if (state == STATE_READY) {
            bufferingSince = 0L;
            // After 15 s since the last retry, reaching READY starts the retry count over; the
            // maintenance overlay is hidden once playback is ready.
            if (retryCount > 0 && SystemClock.elapsedRealtime() - lastRetryAt > 15000L) {
                retryCount = 0;
            }
            try {
                LiveChannelMaintenanceOverlay.hide(activity);
            } catch (Throwable ignored) {
            }
            return;
        }
        // Idle here means playWhenReady was not true, since idle with it true was handled as
        // buffering above.
        if (state == STATE_ENDED || state == STATE_IDLE) {
            retryPlay(stream, true);
        }
    }

    /**
     * Stricter than tick: a null state retries at once, and buffering more than 4 s after attach
     * retries. With checks at 2.2, 4.7 and 7.7 s, the first lets buffering pass, the 4.7 s one can
     * retry, and the 7.7 s one is then held back by the 3.5 s cooldown.
     */
    private void ensurePlayback(boolean startupCheck) {
        if (VodCatalogController.isPlaybackActive()) {
            return;
        }
        Object stream = getField(activity, "currentStream");
        if (stream == null) {
            if (hasStreams()) {
                invokeAutoPlayStartup();
            }
            return;
        }
        Object player = getPlayer();
        if (player == null) {
            retryPlay(stream, false);
            return;
        }
        Integer state = getPlaybackState(player);
        Object error = getPlayerError(player);
        if (error != null || state == null) {
            retryPlay(stream, true);
            return;
        }
        if (state == STATE_IDLE || state == STATE_ENDED) {
            retryPlay(stream, true);
            return;
        }
        if (startupCheck && state == STATE_BUFFERING
                && SystemClock.elapsedRealtime() - attachedAt > 4000L) {
            retryPlay(stream, true);
        }
    }

    /**
     * fromState marks retries caused by player state; only those raise retryCount, capped at 3.
     */
    private void retryPlay(Object stream, boolean fromState) {
        try {
            if (LiveChannelMaintenanceOverlay.isShowing()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a retry at 10.0 s blocks calls from either path until 13.5 s.
        if (now - lastRetryAt < RETRY_COOLDOWN_MS) {
            return;
        }
        if (fromState && retryCount < 3) {
            retryCount++;
        }
        // Recorded before the restart is attempted, so a restart that throws still starts the
        // cooldown and clears the buffering timer.
        lastRetryAt = now;
        bufferingSince = 0L;
        try {
            Object player = getPlayer();
            if (player != null) {
                try {
                    // No-argument stop first, then stop(true); playWhenReady is then set so the
                    // restarted stream plays once prepared.
                    player.getClass().getMethod("stop").invoke(player);
                } catch (Throwable ignored) {
                    try {
                        player.getClass().getMethod("stop", boolean.class).invoke(player, Boolean.TRUE);
                    } catch (Throwable ignored2) {
                    }
                }
                try {
                    player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, Boolean.TRUE);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Prefers a static method named access$playStream with three parameters, called as
            // (activity, stream, false); otherwise uses the activity's own playStream(LiveStream,
            // boolean).
            java.lang.reflect.Method[] methods = activity.getClass().getDeclaredMethods();
            java.lang.reflect.Method playToPlayer = null;
            for (java.lang.reflect.Method m : methods) {
                if ("access$playStream".equals(m.getName()) && m.getParameterTypes().length == 3) {
                    playToPlayer = m;
                    break;
                }
            }
            if (playToPlayer != null) {
                playToPlayer.setAccessible(true);
                playToPlayer.invoke(null, activity, stream, Boolean.FALSE);
            } else {
                Class<?> streamCls = Class.forName("com.zendavex.br.data.LiveStream");
                java.lang.reflect.Method pm = activity.getClass().getDeclaredMethod("playStream", streamCls, boolean.class);
                pm.setAccessible(true);
                pm.invoke(activity, stream, Boolean.FALSE);
            }
        } catch (Throwable ignored) {
        }
    }

    private void invokeAutoPlayStartup() {
        try {
            java.lang.reflect.Method m = activity.getClass().getDeclaredMethod("autoPlayStartup");
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * False when the streams field is missing, not a List, or empty.
     */
    private boolean hasStreams() {
        try {
            Object list = getField(activity, "streams");
            if (list instanceof java.util.List) {
                return !((java.util.List<?>) list).isEmpty();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Reads the holder's player field directly rather than a getter, so a holder without that
     * field yields null and tick treats it as no player.
     */
    private Object getPlayer() {
        try {
            Object holder = getField(activity, "playerHolder");
            if (holder == null) {
                return null;
            }
            return getField(holder, "player");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int streamId(Object stream) {
        if (stream == null) {
            return -1;
        }
        try {
            Object id = stream.getClass().getMethod("getStreamId").invoke(stream);
            return id instanceof Number ? ((Number) id).intValue() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static Integer getPlaybackState(Object player) {
        try {
            Object state = player.getClass().getMethod("getPlaybackState").invoke(player);
            return state instanceof Number ? ((Number) state).intValue() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object getPlayerError(Object player) {
        try {
            return player.getClass().getMethod("getPlayerError").invoke(player);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Boolean getPlayWhenReady(Object player) {
        try {
            Object value = player.getClass().getMethod("getPlayWhenReady").invoke(player);
            return value instanceof Boolean ? (Boolean) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches the class and its superclasses, so inherited private fields are found; null means
     * either not found or a null value, and target must not be null.
     */
    private static Object getField(Object target, String name) {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (Throwable ignored) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }
}
