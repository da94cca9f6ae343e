/*
 * Runs an in-app clip player inside a WebView as one static state machine, driven by page-script
 * callbacks for ready, cued, buffering, playing, paused, ended and error. All of its state lives
 * in static fields. It reaches the embed player class only through reflection via yt(), reading
 * and writing that class's static fields (queue, queueIndex, lastVideoId, playbackStarted,
 * brandHint) and calling its private methods. Every delayed task goes through one main-thread
 * Handler. onTrackStart issues a fresh trackToken, and token-checked tasks from an earlier track
 * stop when they fire. Two escalating recovery chains run when playback does not start, and
 * releasePlayerWebView resets the shared state and tears the WebView down.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performance + state machine for the in-app YouTube iframe player.
 * - Simplified watchdog: soft play → loadById → reload HTML → message (OK retry / BACK exit).
 * - Quality lock once per track.
 */
public final class PlayMusicWebPerf {

    /**
     * TAG is used for warnings and info lines, while LOG is the tag checked by isLoggable, so dlog
     * output appears only when that tag is enabled at DEBUG level.
     */
    private static final String TAG = "XPlayYTPerf";
    private static final String LOG = "PLAY_MUSIC";
    /**
     * Base URL passed to loadDataWithBaseURL for both the shell and the embed page, so the page
     * script runs under that origin; buildEmbedHtml passes the same origin to the player in
     * playerVars.
     */
    private static final String EMBED_BASE = "https://www.player-shell.example/";
    /**
     * Every delayed task in this class is posted here, so the Runnable fields below are replaced
     * and cleared on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean debug() { return Log.isLoggable(LOG, Log.DEBUG); }
    private static void dlog(String msg) { if (debug()) Log.d(LOG, msg); }

    /**
     * State codes held in playerState; stateName turns them into log labels and logs any other
     * value as its plain number.
     */
    public static final int ST_IDLE = 0;
    public static final int ST_LOADING = 1;
    public static final int ST_READY = 2;
    public static final int ST_PLAYING = 3;
    public static final int ST_BUFFERING = 4;
    public static final int ST_PAUSED = 5;
    public static final int ST_ENDED = 6;
    public static final int ST_ERROR = 7;
    public static final int ST_RECOVERING = 8;

    /**
     * Length of the window after onTrackStart during which soft play, quality changes and HTML
     * fallback are held back and error recovery is postponed; progressPollMs and
     * applyPreferredQuality also measure a second window of this length from the first PLAYING
     * callback.
     */
    private static final long HANDS_OFF_MS = 8000L;
    /**
     * Cap on scheduleControlledRecover attempts per track; the backoff is indexed by attempt
     * number, so attempts 0, 1 and 2 wait 1000, 2000 and 4000 ms, and a higher index would be
     * clamped to the last entry.
     */
    private static final int MAX_RECOVER = 3;
    private static final long[] RECOVER_BACKOFF_MS = { 1000L, 2000L, 4000L };

    private static final AtomicInteger playerState = new AtomicInteger(ST_IDLE);
    /**
     * Set from wall-clock millis at each onTrackStart and cleared by releasePlayerWebView; delayed
     * tasks capture it and compare it with equals when they run, so work from a replaced track
     * returns early.
     */
    private static volatile String trackToken = "";
    private static volatile int recoveryAttempt;
    private static volatile int lastErrorCode;
    private static volatile long tTrackStart;
    private static volatile long tReady;
    private static volatile long tPlaying;
    private static volatile long tIframeLoad;
    /**
     * bufferStartedAt is nonzero only while a buffering stretch is open. bufferTotalMs and
     * bufferCount are reset by neither onTrackStart nor releasePlayerWebView, so they add up
     * across tracks.
     */
    private static volatile long bufferStartedAt;
    private static volatile long bufferTotalMs;
    private static volatile int bufferCount;
    private static volatile boolean qualityAppliedForTrack;
    /**
     * Elapsed-realtime of the first PLAYING callback since onTrackStart, and zero before it; the
     * second hands-off window used by progressPollMs and applyPreferredQuality is counted from
     * here.
     */
    private static volatile long playingSinceElapsed;
    /** Evita interleaving de comandos JS. */
    private static volatile boolean jsBusy;
    /**
     * devicePrepared keeps prepareDeviceForClipLight to one run until releasePlayerWebView clears
     * it; warmShellLoaded stops warmWebViewShell from replacing a loaded page, and buildEmbedHtml
     * sets it as well.
     */
    private static volatile boolean devicePrepared;
    private static volatile boolean warmShellLoaded;
    /** Player com API carregada — do-not reload HTML em próxima faixa. */
    private static volatile boolean hasLiveIframePlayer;
    /** Cue → play. */
    private static volatile boolean awaitingCuePlay;
    private static volatile boolean playCommandSent;
    /**
     * The single pending play-after-cue task; each schedulePlayAfterCue call removes the previous
     * one before posting.
     */
    private static Runnable cuePlayRunnable;
    /**
     * CUE_TO_PLAY_MS is the delay after the page reports the video cued; CUE_PLAY_BACKUP_MS is the
     * longer fallback armed on ready or on a cue request, in case the cued callback never arrives.
     */
    private static final long CUE_TO_PLAY_MS = 800L;
    private static final long CUE_PLAY_BACKUP_MS = 2800L;
    /** Agrega preparo (skip-spam) em um único build/load. */
    private static final long SKIP_DEBOUNCE_MS = 550L;
    /**
     * The one pending debounced startCurrent call; scheduleStartCurrent replaces it on every skip.
     */
    private static Runnable pendingStartCurrent;

    /**
     * recoverRunnable is the one pending step of the error-driven recovery chain; recoverStage is
     * the separate step counter of onFailWatchdog (0 to 3) and is unrelated to recoveryAttempt.
     */
    private static Runnable recoverRunnable;
    private static volatile int recoverStage;
    private static volatile String lastVideoId = "";
    /** Evita setPlaybackQuality repetido. */
    private static volatile String lastAppliedQuality = "";
    private static Runnable qualityOnceRunnable;
    /**
     * Pending task that clears the embed player's advancing flag after a skip; it is replaced on
     * every skip.
     */
    private static Runnable clearAdvancingRunnable;

    private PlayMusicWebPerf() {}

    public static int currentState() { return playerState.get(); }

    /**
     * True only after onTrackStart has set tTrackStart and less than 8000 ms have passed, for
     * example start at 10000 and now 15000 gives 5000 < 8000.
     */
    public static boolean inHandsOffWindow() {
        return tTrackStart > 0 && (SystemClock.elapsedRealtime() - tTrackStart) < HANDS_OFF_MS;
    }

    /**
     * Remaining part of the hands-off window, clamped at zero: 5000 ms elapsed leaves 3000, and
     * before any track start or past the window it returns 0.
     */
    public static long handsOffRemainingMs() {
        if (tTrackStart <= 0) return 0L;
        long elapsed = SystemClock.elapsedRealtime() - tTrackStart;
        long rem = HANDS_OFF_MS - elapsed;
        return rem > 0L ? rem : 0L;
    }

    /**
     * Tells the caller whether it may replace the page with fresh HTML. A closed embed player or
     * one with playbackStarted set returns false. Reflection failures are swallowed, and the
     * hands-off and state checks still run. A player that is PLAYING, BUFFERING or READY is left
     * alone, so fallback is allowed only in LOADING, PAUSED, ENDED, ERROR, RECOVERING or IDLE
     * outside the hands-off window.
     */
    public static boolean shouldFallbackFullHtmlReload() {
        try {
            Class<?> yt = yt();
            if (!(boolean) yt.getMethod("isOpen").invoke(null)) return false;
            if (boolField(yt, "playbackStarted")) return false;
        } catch (Throwable ignored) { }
        if (inHandsOffWindow()) {
            dlog("[PLAY_MUSIC] skipHtmlFallback handsOff=1");
            return false;
        }
        int st = playerState.get();
        if (st == ST_PLAYING || st == ST_BUFFERING || st == ST_READY) {
            return false;
        }
        dlog("[PLAY_MUSIC] allowHtmlFallback state=" + stateName(st));
        return true;
    }

    private static String stateName(int st) {
        switch (st) {
            case ST_IDLE: return "IDLE";
            case ST_LOADING: return "LOADING";
            case ST_READY: return "READY";
            case ST_PLAYING: return "PLAYING";
            case ST_BUFFERING: return "BUFFERING";
            case ST_PAUSED: return "PAUSED";
            case ST_ENDED: return "ENDED";
            case ST_ERROR: return "ERROR";
            case ST_RECOVERING: return "RECOVERING";
            default: return String.valueOf(st);
        }
    }

    /**
     * getAndSet returns the old value, so the log line is written only on a real change and
     * repeated calls with the same state stay silent.
     */
    private static void setState(int st) {
        int prev = playerState.getAndSet(st);
        if (prev != st) {
            dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " state=" + stateName(st)
                    + " buffering=" + (st == ST_BUFFERING) + " error=" + lastErrorCode
                    + " recoveryAttempt=" + recoveryAttempt);
        }
    }

    /**
     * Resets the per-track counters and flags, starts the hands-off window, enters LOADING, and
     * issues a new token. The new token makes queued cue, recovery and probe tasks of the previous
     * track exit when they run, because this method does not remove recoverRunnable itself.
     */
    public static void onTrackStart() {
        recoverStage = 0;
        recoveryAttempt = 0;
        qualityAppliedForTrack = false;
        playCommandSent = false;
        jsBusy = false;
        lastErrorCode = 0;
        bufferStartedAt = 0;
        trackToken = String.valueOf(System.currentTimeMillis());
        tTrackStart = SystemClock.elapsedRealtime();
        tReady = 0;
        tPlaying = 0;
        tIframeLoad = SystemClock.elapsedRealtime();
        setState(ST_LOADING);
        try {
            // Copies the embed player's current id for log lines; a null or unreadable field keeps
            // the previous value.
            Object id = field(yt(), "lastVideoId").get(null);
            if (id != null) lastVideoId = String.valueOf(id);
        } catch (Throwable ignored) { }
        dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " state=LOADING trackStart");
        try { UiPerfMode.isConstrained(); } catch (Throwable ignored) { }
        // The first track after a release, or before any warm-up, runs the light prepare; later
        // tracks only hold the live catalog again.
        if (!devicePrepared) {
            prepareDeviceForClipLight();
            devicePrepared = true;
        } else {
            try { VodCatalogController.holdLiveForMusicClip(); } catch (Throwable ignored) { }
        }
        // CUE MODE: load shell first; play only after onReady + delay.
        playingSinceElapsed = 0;
        // Cue mode: play is sent only by schedulePlayAfterCue after a ready, cue request or cued
        // callback; the stale cue task is dropped so an old play cannot fire on the new page.
        awaitingCuePlay = true;
        if (cuePlayRunnable != null) {
            MAIN.removeCallbacks(cuePlayRunnable);
            cuePlayRunnable = null;
        }
    }

    /** Pré-monta WebView + shell iframe. */
    public static void warmForPlayback(final Activity activity) {
        // A null or finishing activity is ignored; the work is posted to the main thread because
        // WebView methods must be called on the UI thread.
        if (activity == null || activity.isFinishing()) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    if (!devicePrepared) {
                        prepareDeviceForClipLight(activity);
                        devicePrepared = true;
                    }
                    warmWebViewShell(activity);
                } catch (Throwable t) {
                    Log.w(TAG, "warmForPlayback", t);
                }
            }
        });
    }

    private static void prepareDeviceForClipLight() {
        prepareDeviceForClipLight(null);
    }

    /**
     * Para o live e segura o catálogo antes do clipe.
     */
    private static void prepareDeviceForClipLight(Activity fallback) {
        // Uses the given activity, or else asks the embed player for its activity. It hard-stops
        // live playback on that activity and then holds the live catalog. Each step logs its own
        // failure and does not prevent the next one, so the catalog hold still runs when no
        // activity is found.
        Activity act = fallback;
        if (act == null) {
            try {
                Method af = yt().getDeclaredMethod("activityFromRoot");
                af.setAccessible(true);
                Object a = af.invoke(null);
                if (a instanceof Activity) act = (Activity) a;
            } catch (Throwable ignored) { }
        }
        try {
            if (act != null && !act.isFinishing()) {
                PlaybackHardStop.stop(act, true, true);
            }
        } catch (Throwable t) {
            Log.w(TAG, "hardStop live for clip", t);
        }
        try { VodCatalogController.holdLiveForMusicClip(); } catch (Throwable t) {
            Log.w(TAG, "holdLiveForMusicClip", t);
        }
        dlog("[PLAY_MUSIC] prepareDeviceForClipLight fire=" + isFireStick());
    }

    private static void warmWebViewShell(final Activity activity) {
        // Makes sure the overlay exists and fetches its WebView. A page with a real URL is left in
        // place and only marked as loaded. A missing, empty or about:blank URL gets the tuned
        // settings and the shell page.
        if (activity == null || warmShellLoaded) return;
        try {
            Class<?> yt = yt();
            Method ens = yt.getDeclaredMethod("ensureOverlay", Activity.class);
            ens.setAccessible(true);
            ens.invoke(null, activity);
            Method asWv = yt.getDeclaredMethod("asWebView");
            asWv.setAccessible(true);
            WebView wv = (WebView) asWv.invoke(null);
            if (wv == null) return;
            String url = null;
            try { url = wv.getUrl(); } catch (Throwable ignored) { }
            // about:blank counts as empty because releasePlayerWebView navigates there when a
            // track is closed.
            if (url != null && url.length() > 0 && !"about:blank".equals(url)) {
                warmShellLoaded = true;
                return;
            }
            applyWebViewTuning(wv);
            // The shell only fetches the iframe API script and declares the same page globals as
            // the embed page; no player object is built until buildEmbedHtml's page replaces it.
            wv.loadDataWithBaseURL(EMBED_BASE, buildWarmShellHtml(), "text/html", "UTF-8", null);
            warmShellLoaded = true;
            markWebViewCreated();
            dlog("[PLAY_MUSIC] warmShellLoaded=1");
        } catch (Throwable t) {
            Log.w(TAG, "warmWebViewShell", t);
        }
    }

    private static String buildWarmShellHtml() {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'/>"
                + "<style>html,body{margin:0;background:#000;width:100%;height:100%}</style>"
                + "<script src='https://www.youtube.com/iframe_api'></script>"
                + "</head><body><div id='player'></div>"
                + "<script>var xplayPlayer=null;var _xplayBooting=0;</script>"
                + "</body></html>";
    }

    /**
     * Heavier prepare: the light prepare, then releasing image drawables under the catalog root of
     * the embed player's activity, then trimming UI caches; each step's failure is caught
     * separately.
     */
    private static void prepareDeviceForClip() {
        prepareDeviceForClipLight();
        Activity act = null;
        try {
            Method af = yt().getDeclaredMethod("activityFromRoot");
            af.setAccessible(true);
            Object a = af.invoke(null);
            if (a instanceof Activity) act = (Activity) a;
        } catch (Throwable ignored) { }
        if (act != null && !act.isFinishing()) {
            try { freePlayMusicCatalogBitmaps(act); } catch (Throwable t) {
                Log.w(TAG, "free catalog bitmaps", t);
            }
        }
        try { UiPerfMode.trimCaches(true); } catch (Throwable ignored) { }
        dlog("[PLAY_MUSIC] prepareDeviceForClip q=" + preferredQuality()
                + " layer=" + webViewLayerType() + " fire=" + isFireStick());
    }

    private static void freePlayMusicCatalogBitmaps(Activity act) {
        if (act == null) return;
        // Looks up the root by the v10 tag first and falls back to the older tag when that view is
        // missing or is not a ViewGroup.
        View root = act.getWindow().getDecorView().findViewWithTag("xplay_play_music_root_v10");
        if (!(root instanceof ViewGroup)) {
            root = act.getWindow().getDecorView().findViewWithTag("xplay_play_music_root");
        }
        if (root instanceof ViewGroup) clearImageViews((ViewGroup) root);
    }

    /**
     * Walks the tree depth-first and sets the drawable of each ImageView to null, recursing into
     * nested groups; other views are left untouched.
     */
    private static void clearImageViews(ViewGroup vg) {
        if (vg == null) return;
        for (int i = 0; i < vg.getChildCount(); i++) {
            android.view.View v = vg.getChildAt(i);
            if (v instanceof android.widget.ImageView) {
                try { ((android.widget.ImageView) v).setImageDrawable(null); } catch (Throwable ignored) { }
            } else if (v instanceof ViewGroup) {
                clearImageViews((ViewGroup) v);
            }
        }
    }

    private static boolean isFireStick() {
        // Returns false when the device-family check throws.
        try { return UiPerfMode.isFireStickFamily(); } catch (Throwable ignored) { }
        return false;
    }

    /** Sempre false — clipes tocam só no WebView iframe. */
    public static boolean tryPlayInFireTvYoutube(Activity activity) {
        return false;
    }

    private static boolean shouldPreferExternalYoutube() {
        return false;
    }

    private static Intent buildFireTvYoutubeIntent(Activity activity, String vid) {
        return null;
    }

    /** Cancela start pendente e recovery. */
    public static void cancelPendingStart() {
        // Removes each pending task held in a field (debounced start, advancing reset, recovery,
        // quality, cue) and drops the cue wait. Anonymous tasks posted elsewhere are not removed
        // here; the fail probe and the watchdog repeat check the track token when they run.
        if (pendingStartCurrent != null) {
            MAIN.removeCallbacks(pendingStartCurrent);
            pendingStartCurrent = null;
        }
        if (clearAdvancingRunnable != null) {
            MAIN.removeCallbacks(clearAdvancingRunnable);
            clearAdvancingRunnable = null;
        }
        cancelRecover();
        if (qualityOnceRunnable != null) {
            MAIN.removeCallbacks(qualityOnceRunnable);
            qualityOnceRunnable = null;
        }
        if (cuePlayRunnable != null) {
            MAIN.removeCallbacks(cuePlayRunnable);
            cuePlayRunnable = null;
        }
        awaitingCuePlay = false;
    }

    private static void cancelRecover() {
        if (recoverRunnable != null) {
            MAIN.removeCallbacks(recoverRunnable);
            recoverRunnable = null;
        }
    }

    public static void requestNext() {
        requestSkip(true);
    }

    public static void requestPrevious() {
        requestSkip(false);
    }

    /**
     * Acts only while the embed player is open and its queue has more than one item. Forward wraps
     * around, so index 4 of 5 becomes 0. Backward stops at the start, so index 0 returns with
     * nothing changed. A skip sets the advancing flag, shows the controls, notifies the change and
     * debounces the start. A null, empty or single-item queue falls through to refreshNavButtons,
     * and a reflection failure is logged before returning.
     */
    private static void requestSkip(boolean forward) {
        Class<?> yt;
        try {
            yt = yt();
            if (!(boolean) yt.getMethod("isOpen").invoke(null)) return;
            @SuppressWarnings("unchecked")
            java.util.ArrayList<Object> queue =
                    (java.util.ArrayList<Object>) field(yt, "queue").get(null);
            if (queue != null && queue.size() > 1) {
                int idx = field(yt, "queueIndex").getInt(null);
                int n = queue.size();
                int next;
                if (forward) {
                    next = idx + 1;
                    if (next >= n) next = 0;
                } else {
                    if (idx <= 0) return;
                    next = idx - 1;
                }
                // The new index is written before the debounced start, so startCurrent reads the
                // track chosen by the last skip in a burst.
                field(yt, "queueIndex").setInt(null, next);
                field(yt, "advancing").setBoolean(null, true);
                try { invoke(yt, "bumpControlsTimeout"); } catch (Throwable ignored) { }
                try {
                    Method showControls = yt.getDeclaredMethod("showControls", boolean.class);
                    showControls.setAccessible(true);
                    showControls.invoke(null, Boolean.TRUE);
                } catch (Throwable ignored) { }
                try { invoke(yt, "notifyTrackChanged"); } catch (Throwable ignored) { }
                scheduleStartCurrent();
                // Replacing the reset task keeps advancing true until 1350 ms (550 + 800) after
                // the last skip, which is after the debounced start has run.
                if (clearAdvancingRunnable != null) MAIN.removeCallbacks(clearAdvancingRunnable);
                clearAdvancingRunnable = new Runnable() {
                    @Override public void run() {
                        try { field(yt(), "advancing").setBoolean(null, false); } catch (Throwable ignored) { }
                        clearAdvancingRunnable = null;
                    }
                };
                MAIN.postDelayed(clearAdvancingRunnable, SKIP_DEBOUNCE_MS + 800L);
                dlog("[PLAY_MUSIC] skip debounce next=" + forward + " idx=" + next);
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "requestSkip", t);
            return;
        }
        try { invoke(yt, "refreshNavButtons"); } catch (Throwable ignored) { }
    }

    /** Debounce: um único open/load 550ms depois do último skip. */
    public static void scheduleStartCurrent() {
        // Each call removes the previous pending start, so skips 200 ms apart produce a single
        // startCurrent 550 ms after the last one. When it fires, it proceeds only if the embed
        // player is still open and its activity exists and is not finishing.
        if (pendingStartCurrent != null) MAIN.removeCallbacks(pendingStartCurrent);
        pendingStartCurrent = new Runnable() {
            @Override public void run() {
                pendingStartCurrent = null;
                try {
                    Class<?> yt = yt();
                    if (!(boolean) yt.getMethod("isOpen").invoke(null)) return;
                    Method af = yt.getDeclaredMethod("activityFromRoot");
                    af.setAccessible(true);
                    Object a = af.invoke(null);
                    if (!(a instanceof Activity)) return;
                    Activity act = (Activity) a;
                    if (act.isFinishing()) return;
                    Method sc = yt.getDeclaredMethod("startCurrent",
                            Activity.class, boolean.class);
                    sc.setAccessible(true);
                    sc.invoke(null, act, Boolean.TRUE);
                } catch (Throwable t) {
                    Log.w(TAG, "scheduleStartCurrent", t);
                }
            }
        };
        MAIN.postDelayed(pendingStartCurrent, SKIP_DEBOUNCE_MS);
    }

    /**
     * True whenever canReuseIframePlayer is false.
     */
    public static boolean forceFullHtmlReload() {
        return !canReuseIframePlayer();
    }

    /**
     * Se o WebView/iframe atual pode ser reusado em vez de carregar HTML novo.
     */
    public static boolean canReuseIframePlayer() {
        // Requires the live-player flag set by the ready, cue and cue-request callbacks (cleared
        // by buildEmbedHtml and releasePlayerWebView), plus a WebView whose URL is neither empty
        // nor about:blank; any reflection failure counts as not reusable.
        if (!hasLiveIframePlayer) return false;
        try {
            Class<?> yt = yt();
            WebView wv = (WebView) invoke(yt, "asWebView");
            if (wv == null) return false;
            String url = wv.getUrl();
            if (url == null || url.length() == 0 || "about:blank".equals(url)) return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static int webViewLayerType() {
        return View.LAYER_TYPE_NONE;
    }

    public static long failTimeoutMs() {
        // 22 s on low-end devices and 20 s on constrained ones; if either check throws, the SDK
        // rule decides: 20 s below API 26, 18 s otherwise.
        try {
            if (UiPerfMode.isLowEnd()) return 22000L;
            if (UiPerfMode.isConstrained()) return 20000L;
        } catch (Throwable ignored) { }
        return Build.VERSION.SDK_INT < 26 ? 20000L : 18000L;
    }

    public static String preferredQuality() {
        // Sempre tiny.
        return "tiny";
    }

    public static int cacheMode() {
        return WebSettings.LOAD_CACHE_ELSE_NETWORK;
    }

    public static String userAgent() {
        // Maps the SDK level to the Android version shown in the agent, checked from the top down:
        // SDK 30 is at least 29 but below 31, so it gives "10", and SDK 33 gives "13".
        int sdk = Build.VERSION.SDK_INT;
        String ver = sdk >= 34 ? "14" : sdk >= 33 ? "13" : sdk >= 31 ? "12"
                : sdk >= 29 ? "10" : sdk >= 26 ? "8.0" : "7.1";
        return "Mozilla/5.0 (Linux; Android " + ver + "; Android TV) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36";
    }

    public static void applyWebViewTuning(WebView wv) {
        if (wv == null) return;
        // The outer try covers getSettings, and each optional setter has its own try so one
        // failing call does not skip the rest; turning off the user-gesture rule lets the delayed
        // playVideo start media without a key press.
        try {
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setCacheMode(cacheMode());
            s.setUserAgentString(userAgent());
            try { s.setJavaScriptCanOpenWindowsAutomatically(false); } catch (Throwable ignored) { }
            try { s.setSupportMultipleWindows(false); } catch (Throwable ignored) { }
            try { s.setGeolocationEnabled(false); } catch (Throwable ignored) { }
            try { s.setSaveFormData(false); } catch (Throwable ignored) { }
            try { s.setOffscreenPreRaster(false); } catch (Throwable ignored) { }
            try { s.setMediaPlaybackRequiresUserGesture(false); } catch (Throwable ignored) { }
            try { s.setLoadWithOverviewMode(true); } catch (Throwable ignored) { }
            try { s.setUseWideViewPort(true); } catch (Throwable ignored) { }
            try { s.setDatabaseEnabled(true); } catch (Throwable ignored) { }
        } catch (Throwable t) {
            Log.w(TAG, "applyWebViewTuning settings", t);
        }
        // Forces a software-free default layer, matching webViewLayerType.
        try { wv.setLayerType(View.LAYER_TYPE_NONE, null); } catch (Throwable t) {
            Log.w(TAG, "applyWebViewTuning layer", t);
        }
        try {
            // The renderer priority API exists from API 26; the true argument lets the priority
            // drop while the WebView is not visible.
            if (Build.VERSION.SDK_INT >= 26) {
                wv.setRendererPriorityPolicy(
                        WebView.RENDERER_PRIORITY_IMPORTANT, true);
            }
        } catch (Throwable ignored) { }
    }

    public static void markWebViewCreated() {
        // Recorded only for the debug log.
        tWebViewCreated = SystemClock.elapsedRealtime();
        dlog("[PLAY_MUSIC] webViewCreated=1 t=" + tWebViewCreated);
    }

    private static volatile long tWebViewCreated;

    public static void releasePlayerWebView() {
        // Shared flags and the token are cleared first, so token-checked tasks of the closed track
        // exit and the next open starts from a cold state; state becomes IDLE even when no WebView
        // exists.
        recoverStage = 0;
        recoveryAttempt = 0;
        trackToken = "";
        devicePrepared = false;
        warmShellLoaded = false;
        hasLiveIframePlayer = false;
        qualityAppliedForTrack = false;
        playCommandSent = false;
        lastAppliedQuality = "";
        playingSinceElapsed = 0L;
        cancelPendingStart();
        setState(ST_IDLE);
        try {
            Method asWv = yt().getDeclaredMethod("asWebView");
            asWv.setAccessible(true);
            final WebView wv = (WebView) asWv.invoke(null);
            if (wv == null) return;
            boolean destroy = true;
            try {
                // Page-side teardown: stops the quality interval, mutes, pauses, stops and
                // destroys the player object, then points every iframe at about:blank; each call
                // has its own try so a missing method does not halt the rest.
                wv.loadUrl("javascript:(function(){try{"
                        + "if(window._xplayQualityTimer){clearInterval(window._xplayQualityTimer);window._xplayQualityTimer=null;}"
                        + "if(window.xplayPlayer){try{xplayPlayer.mute();}catch(e){}"
                        + "try{xplayPlayer.pauseVideo();}catch(e){}"
                        + "try{xplayPlayer.stopVideo();}catch(e){}"
                        + "try{xplayPlayer.destroy();}catch(e){}}"
                        + "xplayPlayer=null;"
                        + "var f=document.getElementsByTagName('iframe');"
                        + "for(var i=0;i<f.length;i++){try{f[i].src='about:blank';}catch(e){}}"
                        + "}catch(e){}})();");
            } catch (Throwable ignored) { }
            try { wv.stopLoading(); } catch (Throwable ignored) { }
            try { wv.loadUrl("about:blank"); } catch (Throwable ignored) { }
            try { wv.clearHistory(); } catch (Throwable ignored) { }
            // pauseTimers pauses layout, parsing and JavaScript timers for all WebViews in the
            // process, not only this one.
            try { wv.pauseTimers(); } catch (Throwable ignored) { }
            try { wv.onPause(); } catch (Throwable ignored) { }
            try { wv.setLayerType(View.LAYER_TYPE_NONE, null); } catch (Throwable ignored) { }
            if (destroy) {
                // Destruction runs on a later main-loop turn, after the blank-page load call has
                // returned.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        destroyWebViewInstance(wv);
                        dlog("[PLAY_MUSIC] webViewDestroyed=1");
                    }
                });
            } else {
                dlog("[PLAY_MUSIC] webViewDestroyed=0 (reuse)");
            }
            Log.i(TAG, "releasePlayerWebView destroy=" + destroy
                    + " (in-app only, no external YouTube)");
        } catch (Throwable t) {
            Log.w(TAG, "releasePlayerWebView", t);
        }
    }

    /** Pouca RAM / FireStick família / Android antigo → destroy no sair. */
    private static boolean shouldDestroyWebViewOnClose() {
        // Returns true for the low-end device family or low-end flag, or for total RAM between 1
        // and 1600 MB (1536 MB qualifies, 2048 MB does not); otherwise only Android versions below
        // API 24 qualify. A RAM value of 0 or below is ignored.
        try {
            if (UiPerfMode.isFireStickFamily()) return true;
            if (UiPerfMode.isLowEnd()) return true;
        } catch (Throwable ignored) { }
        try {
            long ram = UiPerfMode.totalRamMb();
            if (ram > 0 && ram <= 1600L) return true;
        } catch (Throwable ignored) { }
        return Build.VERSION.SDK_INT < 24;
    }

    /**
     * Detaches the WebView from its parent before destroy, then clears the embed player's
     * webViewObj field; each step's failure is swallowed.
     */
    private static void destroyWebViewInstance(WebView wv) {
        if (wv == null) return;
        try {
            android.view.ViewParent vp = wv.getParent();
            if (vp instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) vp).removeView(wv);
            }
        } catch (Throwable ignored) { }
        try { wv.destroy(); } catch (Throwable ignored) { }
        try { field(yt(), "webViewObj").set(null, null); } catch (Throwable ignored) { }
    }

    public static void onPlayerReady(WebView wv) {
        // Marks the iframe player as reusable and arms the 2800 ms backup play. If the cued
        // callback follows, it reschedules the play to 800 ms. For example, ready at t and cued at
        // t+500 gives play at t+1300 instead of t+2800.
        tReady = SystemClock.elapsedRealtime();
        setState(ST_READY);
        hasLiveIframePlayer = true;
        awaitingCuePlay = true;
        dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " state=READY msReady="
                + (tReady - tTrackStart) + " cueMode=1");
        if (qualityOnceRunnable != null) {
            MAIN.removeCallbacks(qualityOnceRunnable);
            qualityOnceRunnable = null;
        }
        setBrandHint("Preparando clipe…");
        schedulePlayAfterCue(CUE_PLAY_BACKUP_MS);
    }

    public static void onVideoCued() {
        // The page reports the cued state once per page build through its _xplayCued flag; this
        // shortens any pending play to 800 ms from now.
        hasLiveIframePlayer = true;
        awaitingCuePlay = true;
        setState(ST_READY);
        dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " state=CUED → play in "
                + CUE_TO_PLAY_MS + "ms");
        setBrandHint("Preparando clipe…");
        schedulePlayAfterCue(CUE_TO_PLAY_MS);
    }

    public static void onCueVideoRequested() {
        // Treats a requested cue as a live player and arms only the 2800 ms backup; a later cued
        // callback still shortens it.
        hasLiveIframePlayer = true;
        awaitingCuePlay = true;
        setBrandHint("Preparando clipe…");
        dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " cueRequested=1");
        schedulePlayAfterCue(CUE_PLAY_BACKUP_MS);
    }

    private static void schedulePlayAfterCue(long delayMs) {
        // The token is captured at scheduling time, so a track change before the delay makes the
        // task return; delays below 200 ms are raised to 200.
        if (cuePlayRunnable != null) MAIN.removeCallbacks(cuePlayRunnable);
        final String token = trackToken;
        cuePlayRunnable = new Runnable() {
            @Override public void run() {
                cuePlayRunnable = null;
                if (!token.equals(trackToken)) return;
                playAfterCue();
            }
        };
        MAIN.postDelayed(cuePlayRunnable, Math.max(200L, delayMs));
    }

    /**
     * Returns without sending anything when the embed player is closed, or when playback has
     * started and the state is PLAYING. The play call goes through evaluateJavascript and its
     * result is ignored. If xplayPlayer is not built yet, the page script returns false and
     * nothing else happens.
     */
    private static void playAfterCue() {
        try {
            Class<?> yt = yt();
            if (!(boolean) yt.getMethod("isOpen").invoke(null)) return;
            if (boolField(yt, "playbackStarted") && playerState.get() == ST_PLAYING) {
                awaitingCuePlay = false;
                return;
            }
            WebView wv = (WebView) invoke(yt, "asWebView");
            if (wv == null) return;
            playCommandSent = true;
            awaitingCuePlay = false;
            String cmd = "(function(){try{if(window.xplayPlayer&&window.xplayPlayer.playVideo){"
                    + "xplayPlayer.playVideo();return true;}return false;}catch(e){return false;}})();";
            wv.evaluateJavascript(cmd, null);
            dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " playAfterCue=1");
        } catch (Throwable t) {
            Log.w(TAG, "playAfterCue", t);
        }
    }

    public static void onBufferingStart() {
        // Accepted only from PLAYING, READY, LOADING or BUFFERING; a second start while a stretch
        // is open does not restart the timer or raise the count.
        if (playerState.get() == ST_PLAYING || playerState.get() == ST_READY
                || playerState.get() == ST_LOADING || playerState.get() == ST_BUFFERING) {
            if (bufferStartedAt <= 0) {
                bufferStartedAt = SystemClock.elapsedRealtime();
                bufferCount++;
            }
            setState(ST_BUFFERING);
            dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " buffering=1 count=" + bufferCount);
        }
    }

    public static void onBufferingEnd() {
        // Closes an open buffering stretch; the page reports playing state 1 as onBuffered before
        // onPlaying, so this usually runs first. State moves to PLAYING only from BUFFERING.
        if (bufferStartedAt > 0) {
            bufferTotalMs += SystemClock.elapsedRealtime() - bufferStartedAt;
            bufferStartedAt = 0;
        }
        dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " buffering=0 totalMs=" + bufferTotalMs
                + " count=" + bufferCount);
        if (playerState.get() == ST_BUFFERING) setState(ST_PLAYING);
    }

    public static void onNativePlaying() {
        // Closes any open buffering stretch and resets both recovery counters. It cancels pending
        // recovery and cue tasks, so neither chain acts on a running clip. Two seconds later it
        // logs the next queued item.
        if (bufferStartedAt > 0) {
            bufferTotalMs += SystemClock.elapsedRealtime() - bufferStartedAt;
            bufferStartedAt = 0;
        }
        tPlaying = SystemClock.elapsedRealtime();
        if (playingSinceElapsed <= 0) playingSinceElapsed = tPlaying;
        recoverStage = 0;
        recoveryAttempt = 0;
        cancelRecover();
        awaitingCuePlay = false;
        if (cuePlayRunnable != null) {
            MAIN.removeCallbacks(cuePlayRunnable);
            cuePlayRunnable = null;
        }
        setState(ST_PLAYING);
        dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " state=PLAYING msPlay=" + (tPlaying - tTrackStart));
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                noteNextTrackForFastSwitch();
            }
        }, 2000L);
    }

    /**
     * Só registra a próxima faixa da fila; o cue dela acontece na troca.
     */
    private static void noteNextTrackForFastSwitch() {
        // Reads the queue entry after the current index through its public videoId field, only for
        // logging; a closed player, a null queue, a negative index or the last item returns early,
        // and errors are swallowed.
        try {
            Class<?> yt = yt();
            if (!(boolean) yt.getMethod("isOpen").invoke(null)) return;
            @SuppressWarnings("unchecked")
            java.util.ArrayList<Object> queue =
                    (java.util.ArrayList<Object>) field(yt, "queue").get(null);
            int idx = field(yt, "queueIndex").getInt(null);
            if (queue == null || idx < 0 || idx + 1 >= queue.size()) return;
            Object next = queue.get(idx + 1);
            if (next == null) return;
            Object vid = next.getClass().getField("videoId").get(next);
            dlog("[PLAY_MUSIC] nextQueued=" + vid + " (cue on switch)");
            setBrandHintSoftReady();
        } catch (Throwable ignored) { }
    }

    private static void setBrandHintSoftReady() {
    }

    /** Polling leve na janela de ouro; completo depois. */
    public static long progressPollMs() {
        // 2500 ms during the hands-off window, 1500 ms during the first 8 s of play, 900 ms after
        // that; for example, a track started 10 s ago that began playing 3 s ago polls every 1500
        // ms.
        if (inHandsOffWindow()) return 2500L;
        if (playingSinceElapsed > 0
                && SystemClock.elapsedRealtime() - playingSinceElapsed < HANDS_OFF_MS) {
            return 1500L;
        }
        return 900L;
    }

    public static void onNativePaused() {
        setState(ST_PAUSED);
    }

    public static void onNativeEnded() {
        setState(ST_ENDED);
    }

    /**
     * Errors inside the hands-off window are deferred until it ends plus 400 ms and then recovered
     * only if the track is unchanged. For example, an error 2 s into a track waits 6000 + 400 =
     * 6400 ms; outside the window recovery is scheduled at once.
     */
    public static void onPlaybackError(int code) {
        lastErrorCode = code;
        setState(ST_ERROR);
        dlog("[PLAY_MUSIC] videoId=" + lastVideoId + " error=" + code
                + " recoveryAttempt=" + recoveryAttempt + " handsOff=" + inHandsOffWindow());
        if (inHandsOffWindow()) {
            final String token = trackToken;
            final long wait = handsOffRemainingMs() + 400L;
            cancelRecover();
            recoverRunnable = new Runnable() {
                @Override public void run() {
                    recoverRunnable = null;
                    if (!token.equals(trackToken)) return;
                    scheduleControlledRecover(code);
                }
            };
            MAIN.postDelayed(recoverRunnable, wait);
            return;
        }
        scheduleControlledRecover(code);
    }

    private static void scheduleControlledRecover(final int code) {
        // Once three attempts are used, it shows the failure hint and toast and stops. Otherwise
        // it captures the attempt number before incrementing, so attempt 0 waits 1000 ms then
        // soft-plays, attempt 1 waits 2000 ms then loads by id, and attempt 2 waits 4000 ms then
        // reloads the HTML. The hint shows the incremented count, such as 1/3.
        cancelRecover();
        if (recoveryAttempt >= MAX_RECOVER) {
            setState(ST_ERROR);
            markFailedHintSafe();
            setBrandHint("Não foi possível reproduzir. OK para tentar · VOLTAR para sair");
            toastShort("Falha ao reproduzir o clipe. Tente novamente.");
            return;
        }
        final int attempt = recoveryAttempt;
        final long backoff = RECOVER_BACKOFF_MS[Math.min(attempt, RECOVER_BACKOFF_MS.length - 1)];
        final String token = trackToken;
        setState(ST_RECOVERING);
        recoveryAttempt = attempt + 1;
        dlog("[PLAY_MUSIC] recoveryAttempt=" + recoveryAttempt + " delayMs=" + backoff
                + " error=" + code);
        setBrandHint("Reconectando… (" + recoveryAttempt + "/" + MAX_RECOVER + ")");
        recoverRunnable = new Runnable() {
            @Override public void run() {
                recoverRunnable = null;
                if (!token.equals(trackToken)) return;
                try {
                    Class<?> yt = yt();
                    if (!(boolean) yt.getMethod("isOpen").invoke(null)) return;
                    // Skips the step when the player closed or started playing during the backoff.
                    if (boolField(yt, "playbackStarted") && playerState.get() == ST_PLAYING) return;
                    runRecoverStep(attempt, code);
                } catch (Throwable t) {
                    Log.w(TAG, "recover", t);
                }
            }
        };
        MAIN.postDelayed(recoverRunnable, backoff);
    }

    /**
     * Attempt 0 or below sends a soft play. Attempt 1 asks the embed player to load by id and
     * falls back to soft play when that call throws or does not return TRUE. Attempt 2 and above
     * rebuild the page. Every step arms a fail probe, and a missing WebView returns without one.
     */
    private static void runRecoverStep(int attempt, int code) throws Exception {
        Class<?> yt = yt();
        WebView wv = (WebView) invoke(yt, "asWebView");
        if (wv == null) return;
        String vid = String.valueOf(field(yt, "lastVideoId").get(null));
        if (vid != null) lastVideoId = vid;
        if (attempt <= 0) {
            softPlay(wv);
            scheduleFailProbe();
            return;
        }
        if (attempt == 1) {
            boolean ok = false;
            try {
                Method tl = yt.getDeclaredMethod("tryLoadById", WebView.class, String.class);
                tl.setAccessible(true);
                Object r = tl.invoke(null, wv, vid);
                ok = Boolean.TRUE.equals(r);
            } catch (Throwable ignored) { }
            if (!ok) softPlay(wv);
            scheduleFailProbe();
            return;
        }
        android.util.Log.i("XPlayYTPerf", "recover step3 reload html id=" + vid);
        reloadHtml(yt, wv);
        scheduleFailProbe();
    }

    /**
     * Does nothing inside the hands-off window or while an earlier soft play is within its 400 ms
     * busy period; the busy flag is cleared by a posted task whether or not the script call
     * succeeded.
     */
    private static void softPlay(WebView wv) {
        if (wv == null) return;
        if (inHandsOffWindow()) {
            dlog("[PLAY_MUSIC] softPlay skipped handsOff=1");
            return;
        }
        if (jsBusy) return;
        jsBusy = true;
        String cmd = "(function(){try{if(window.xplayPlayer){try{xplayPlayer.playVideo();}catch(e){}}"
                + "}catch(e){}})();";
        try {
            wv.evaluateJavascript(cmd, null);
        } catch (Throwable ignored) { }
        MAIN.postDelayed(new Runnable() {
            @Override public void run() { jsBusy = false; }
        }, 400L);
    }

    /**
     * 3.5 s later, if the same track has neither started nor reached PLAYING, it runs another
     * controlled recovery with the last error code, or 5 when none was recorded. With attempts
     * used up, it only marks failure. Probe, recovery and step chain until MAX_RECOVER.
     */
    private static void scheduleFailProbe() {
        final String token = trackToken;
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!token.equals(trackToken)) return;
                try {
                    Class<?> yt = yt();
                    if (boolField(yt, "playbackStarted")) return;
                    if (playerState.get() == ST_PLAYING) return;
                    if (recoveryAttempt < MAX_RECOVER) {
                        scheduleControlledRecover(lastErrorCode != 0 ? lastErrorCode : 5);
                    } else {
                        markFailedHintSafe();
                    }
                } catch (Throwable ignored) { }
            }
        }, 3500L);
    }

    /** Qualidade uma vez por faixa; nunca durante hands-off. */
    public static void applyPreferredQuality(WebView wv) {
        // Blocked during the track's hands-off window and for 8 s after the first PLAYING
        // callback. Before any play it is blocked for 12 s from track start, so a track started 10
        // s ago that is not playing returns early. It runs once per track, and onTrackStart and
        // reloadHtml clear the applied flag.
        if (wv == null) return;
        if (inHandsOffWindow()) return;
        if (playingSinceElapsed > 0) {
            long since = SystemClock.elapsedRealtime() - playingSinceElapsed;
            if (since < HANDS_OFF_MS) return;
        } else if (tTrackStart > 0
                && SystemClock.elapsedRealtime() - tTrackStart < HANDS_OFF_MS + 4000L) {
            return;
        }
        final String q = preferredQuality();
        if (qualityAppliedForTrack && q.equals(lastAppliedQuality)) return;
        // Mirrors the quality into the embed player's currentQuality field before telling the
        // page; the page's xplaySetQuality also skips a repeat of the same quality because force
        // is false.
        try { field(yt(), "currentQuality").set(null, q); } catch (Throwable ignored) { }
        try {
            wv.evaluateJavascript("(function(){try{if(window.xplaySetQuality)window.xplaySetQuality('"
                    + q + "',false);}catch(e){}})();", null);
            lastAppliedQuality = q;
            qualityAppliedForTrack = true;
        } catch (Throwable t) {
            Log.w(TAG, "applyPreferredQuality", t);
        }
    }

    /**
     * HTML do player iframe: cue do vídeo no onReady; o play vem depois do cue.
     */
    public static String buildEmbedHtml(String videoId) {
        // The id is spliced into single-quoted script strings, so quotes and angle brackets are
        // stripped first.
        String vid = sanitizeId(videoId);
        lastVideoId = vid;
        // q goes into the page's _xplayQ and into playerVars; on the page, xplaySetQuality maps
        // 'auto' or 'default' to 'tiny', and xplayCue falls back to 'tiny' when _xplayQ is empty.
        String q = preferredQuality();
        tIframeLoad = SystemClock.elapsedRealtime();
        warmShellLoaded = true;
        // A freshly built page has no player until its ready or cue callbacks arrive, so reuse is
        // refused until then; the new page also counts as the loaded shell.
        hasLiveIframePlayer = false;
        dlog("[PLAY_MUSIC] videoId=" + vid + " iframeHtmlBuild=1");
        // The page builds the player once: when the API calls onYouTubeIframeAPIReady, and again
        // at 2.5 s and 6 s if none exists, with _xplayBooting preventing a double build. onReady
        // only cues the video because autoplay is 0. State codes go to the XPlayYT bridge: 5 cued
        // (once per build), 3 buffering, 1 playing (captions forced off 9 s after the first play),
        // 2 paused and 0 ended. A failed build reports error 5, and caption toggling prefers a
        // track whose language code starts with "pt".
        return "<!DOCTYPE html><html><head><meta charset='utf-8'/>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'/>"
                + "<meta name='referrer' content='strict-origin-when-cross-origin'/>"
                + "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}"
                + "#player,#ytplayer{position:absolute;inset:0;width:100%;height:100%;border:0}</style>"
                + "<script src='https://www.youtube.com/iframe_api'></script>"
                + "</head><body><div id='player'></div>"
                + "<script>"
                + "var xplayPlayer=null;var _xplayCcOn=0;var _xplayQ='" + q + "';var _xplayQDone=0;var _xplayBooting=0;var _xplayCcDone=0;var _xplayCued=0;"
                + "function xplayCcList(){try{var p=xplayPlayer;if(!p)return [];"
                + "try{p.loadModule('captions');}catch(e){}try{p.loadModule('cc');}catch(e){}"
                + "var list=[];try{list=p.getOption('captions','tracklist')||[];}catch(e){}"
                + "if(!list||!list.length){try{list=p.getOption('cc','tracklist')||[];}catch(e){}}"
                + "return list||[];}catch(e){return [];}}"
                + "function xplayForceCcOff(){try{var p=xplayPlayer;if(!p)return;"
                + "try{p.setOption('captions','track',{});}catch(e){}"
                + "try{p.setOption('cc','track',{});}catch(e){}"
                + "try{p.unloadModule('captions');}catch(e){}"
                + "try{p.unloadModule('cc');}catch(e){}"
                + "_xplayCcOn=0;}catch(e){}}"
                + "function xplayCcStatus(){try{if(!_xplayCcOn){return 'off';}"
                + "var list=xplayCcList();if(!list||!list.length){return 'none';}return 'on';"
                + "}catch(e){return 'none';}}"
                + "function xplayToggleCc(){try{var p=xplayPlayer;if(!p)return 'none';"
                + "if(_xplayCcOn){xplayForceCcOff();return 'off';}"
                + "var list=xplayCcList();if(!list||!list.length){_xplayCcOn=0;return 'none';}"
                + "var pick=list[0];for(var i=0;i<list.length;i++){var lc=((list[i].languageCode||'')+'').toLowerCase();"
                + "if(lc.indexOf('pt')===0){pick=list[i];break;}}"
                + "try{p.loadModule('captions');}catch(e){}try{p.setOption('captions','track',pick);}catch(e){}"
                + "_xplayCcOn=1;return 'on';}catch(e){return 'none';}}"
                + "function xplayGetQualities(){try{var p=xplayPlayer;if(!p)return '';"
                + "if(!p.getAvailableQualityLevels)return '';"
                + "var a=p.getAvailableQualityLevels()||[];if(!a.length)return '';"
                + "return ['auto'].concat(a).join(',');"
                + "}catch(e){return '';}}"
                + "function xplaySetQuality(q,force){try{var p=xplayPlayer;if(!p)return;"
                + "var qq=q||_xplayQ||'tiny';"
                + "if(qq==='auto'||qq==='default')qq='tiny';"
                + "if(!force&&_xplayQDone&&_xplayQ===qq)return;"
                + "_xplayQ=qq;_xplayQDone=1;"
                + "try{if(p.setPlaybackQuality)p.setPlaybackQuality(qq);}catch(e){}"
                + "}catch(e){}}"
                + "function xplayCue(id){try{var p=xplayPlayer;if(!p||!id)return;"
                + "_xplayCued=0;_xplayCcDone=0;window._xplayCcOn=0;"
                + "if(p.cueVideoById){p.cueVideoById({videoId:id,suggestedQuality:_xplayQ||'tiny'});}"
                + "}catch(e){}}"
                + "function xplayBootPlayer(){"
                + "try{if(xplayPlayer||_xplayBooting||!window.YT||!YT.Player)return;_xplayBooting=1;"
                + "xplayPlayer=new YT.Player('player',{"
                + "width:'100%',height:'100%',"
                + "playerVars:{autoplay:0,playsinline:1,rel:0,modestbranding:1,controls:0,fs:0,"
                + "iv_load_policy:3,disablekb:1,cc_load_policy:0,html5:1,vq:'" + q + "',origin:'https://www.player-shell.example'},"
                + "events:{onReady:function(e){_xplayBooting=0;"
                + "try{e.target.cueVideoById({videoId:'" + vid + "',suggestedQuality:'" + q + "'});}catch(x){}"
                + "try{XPlayYT.onReady();}catch(x){}},"
                + "onStateChange:function(e){"
                + "if(e.data===5){if(!_xplayCued){_xplayCued=1;try{XPlayYT.onCued();}catch(x){}}}"
                + "if(e.data===3){try{XPlayYT.onBuffering();}catch(x){}}"
                + "if(e.data===1){try{XPlayYT.onBuffered();}catch(x){}"
                + "if(!_xplayCcDone){_xplayCcDone=1;"
                + "setTimeout(function(){try{xplayForceCcOff();}catch(x){}},9000);}"
                + "try{XPlayYT.onPlaying();}catch(x){}}"
                + "if(e.data===2){try{XPlayYT.onPaused();}catch(x){}}"
                + "if(e.data===0){try{XPlayYT.onEnded();}catch(x){}}"
                + "},onError:function(e){try{XPlayYT.onError(e.data|0);}catch(x){}}}});"
                + "}catch(e){_xplayBooting=0;try{XPlayYT.onError(5);}catch(x){}}}"
                + "function onYouTubeIframeAPIReady(){xplayBootPlayer();}"
                + "setTimeout(function(){if(!xplayPlayer)xplayBootPlayer();},2500);"
                + "setTimeout(function(){if(!xplayPlayer)xplayBootPlayer();},6000);"
                + "</script></body></html>";
    }

    public static void onFailWatchdog() {
        // Returns when the player is closed, was opened externally, has started, is PLAYING, or is
        // in the other chain's RECOVERING state. Inside hands-off it rechecks after the rest of
        // the window plus 1500 ms. Otherwise recoverStage advances one step per call.
        final String token = trackToken;
        try {
            Class<?> yt = yt();
            if (!(boolean) yt.getMethod("isOpen").invoke(null)) return;
            if (boolField(yt, "openedExternal")) return;
            if (boolField(yt, "playbackStarted")) return;
            if (playerState.get() == ST_PLAYING) return;
            if (playerState.get() == ST_RECOVERING) return;

            if (inHandsOffWindow()) {
                long wait = handsOffRemainingMs() + 1500L;
                scheduleFailAgain(token, wait);
                return;
            }

            WebView wv = (WebView) invoke(yt, "asWebView");
            setBrandHint("Carregando videoclipe…");

            // Stage 0 sends a soft play and rechecks after 1000 + 6000 = 7000 ms; recoverStage is
            // reset by onTrackStart, onNativePlaying and releasePlayerWebView.
            if (recoverStage <= 0) {
                recoverStage = 1;
                android.util.Log.i("XPlayYTPerf", "failWatchdog stage1 softPlay");
                softPlay(wv);
                scheduleFailAgain(token, RECOVER_BACKOFF_MS[0] + 6000L);
                return;
            }
            if (recoverStage == 1) {
                recoverStage = 2;
                android.util.Log.i("XPlayYTPerf", "failWatchdog stage2 loadById/reload");
                // Stage 1 asks for a load by id on a reusable player, without checking its result,
                // and rebuilds the page only if that call throws. A player that can't be reused is
                // always rebuilt. The recheck follows after 2000 + 7000 = 9000 ms, and a null
                // WebView skips straight to it.
                if (wv != null && canReuseIframePlayer()) {
                    try {
                        Method tl = yt.getDeclaredMethod("tryLoadById", WebView.class, String.class);
                        tl.setAccessible(true);
                        tl.invoke(null, wv, String.valueOf(field(yt, "lastVideoId").get(null)));
                    } catch (Throwable e) {
                        reloadHtml(yt, wv);
                    }
                } else if (wv != null) {
                    reloadHtml(yt, wv);
                }
                scheduleFailAgain(token, RECOVER_BACKOFF_MS[1] + 7000L);
                return;
            }
            // Stage 2 gives up with the failure hint and a toast and schedules no further check;
            // any later call at stage 3 only marks failure again.
            if (recoverStage == 2) {
                recoverStage = 3;
                android.util.Log.i("XPlayYTPerf", "failWatchdog stage3 message");
                markFailedHint(yt);
                toastShort("Clipe demorou demais. OK para tentar · VOLTAR para sair");
                return;
            }
            markFailedHint(yt);
        } catch (Throwable t) {
            android.util.Log.w("XPlayYTPerf", "onFailWatchdog", t);
        }
    }

    private static void scheduleFailAgain(final String token, long delayMs) {
        // The token keeps a recheck from acting on a newer track; delays below 4000 ms are raised,
        // so a hands-off remainder of 1000 + 1500 = 2500 ms still waits 4000.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!token.equals(trackToken)) return;
                onFailWatchdog();
            }
        }, Math.max(4000L, delayMs));
    }

    private static void reloadHtml(Class<?> yt, WebView wv) throws Exception {
        // Rebuilds the page for the embed player's current id. buildEmbedHtml runs before the
        // load, so lastVideoId is updated and reuse is refused before the new page starts. The
        // per-load flags are cleared and the state returns to LOADING.
        String vid = String.valueOf(field(yt, "lastVideoId").get(null));
        String html = buildEmbedHtml(vid);
        applyWebViewTuning(wv);
        qualityAppliedForTrack = false;
        playCommandSent = false;
        setState(ST_LOADING);
        wv.loadDataWithBaseURL(EMBED_BASE, html, "text/html", "UTF-8", null);
        dlog("[PLAY_MUSIC] videoId=" + vid + " reloadHtml=1");
    }

    private static void markFailedHintSafe() {
        try { markFailedHint(yt()); } catch (Throwable ignored) { }
    }

    private static void markFailedHint(Class<?> yt) {
        // Sets embedFailed on the embed player, shows the retry hint and enters ERROR; a failed
        // field write still shows the hint.
        try { field(yt, "embedFailed").setBoolean(null, true); } catch (Throwable ignored) { }
        setBrandHint("OK para tentar · VOLTAR para sair");
        setState(ST_ERROR);
    }

    private static void setBrandHint(String text) {
        // Updates the hint text when that field holds a TextView and forces the brand overlay
        // visible and fully opaque; any reflection failure leaves the UI unchanged.
        try {
            Class<?> yt = yt();
            Object hint = field(yt, "brandHint").get(null);
            if (hint instanceof TextView) ((TextView) hint).setText(text);
            Object brand = field(yt, "brandOverlay").get(null);
            if (brand instanceof View) {
                View b = (View) brand;
                b.setVisibility(View.VISIBLE);
                b.setAlpha(1f);
            }
        } catch (Throwable ignored) { }
    }

    private static void toastShort(String msg) {
        // Needs the embed player's activity; with none, or on any failure, no toast is shown.
        try {
            Method af = yt().getDeclaredMethod("activityFromRoot");
            af.setAccessible(true);
            Object a = af.invoke(null);
            if (a instanceof Activity) {
                Toast.makeText((Activity) a, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable ignored) { }
    }

    /**
     * null becomes an empty string; quotes and angle brackets are removed, and surrounding
     * whitespace is trimmed, so " ab'c<d> " becomes "abcd".
     */
    private static String sanitizeId(String id) {
        if (id == null) return "";
        return id.replace("\"", "").replace("'", "").replace("<", "").replace(">", "").trim();
    }

    /**
     * Resolves the embed player class by name on every call; a missing class throws
     * ClassNotFoundException to the caller.
     */
    private static Class<?> yt() throws ClassNotFoundException {
        return Class.forName("com.zendavex.br.inject.YouTubeEmbedPlayer");
    }

    /**
     * getDeclaredField finds only fields declared on that class itself, not inherited ones, and
     * setAccessible allows reading private statics.
     */
    private static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static boolean boolField(Class<?> c, String name) throws Exception {
        return field(c, name).getBoolean(null);
    }

    private static int intField(Class<?> c, String name) throws Exception {
        return field(c, name).getInt(null);
    }

    /**
     * Calls a no-argument static method by name, private ones included; a null receiver is used
     * because the target methods are static.
     */
    private static Object invoke(Class<?> c, String name) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /**
     * Overload for static methods with parameters; types must match the declared signature
     * exactly, or getDeclaredMethod throws NoSuchMethodException.
     */
    private static Object invoke(Class<?> c, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    public static boolean allowUiChrome() {
        return true;
    }

    public static long uiChromeDelayMs() {
        return 400L;
    }
}
