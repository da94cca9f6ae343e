/*
 * Draws an on-demand playback overlay on top of an activity's decor view and controls a player
 * that it reaches only by reflection, through the activity's playerHolder or playerView fields.
 * Each activity gets one controller, kept in a weak map, and the static entry points look it up
 * and delegate to it. Starting a title runs a buffer gate on the main handler: the player is held
 * paused, an optional resume seek waits up to 2.5 s for a known duration, and playback is released
 * once enough is buffered or after 8 s. After release, a first-frame check or a 7 s watchdog
 * either hides the overlays or shows the unavailable panel. A 400 ms tick keeps the seek bar in
 * step and watches for errors, stalls and the ended state, and it also saves progress every 15 s.
 * Fields such as pendingSeekMs, bufferGateActive and unavailableVisible are shared between the
 * tick, the gate polling and key handling.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * In-app VOD / series player controller.
 *
 * Resume goes through the buffer gate: wait for duration → seekTo(resume) →
 * paused until enough is buffered.
 */
public final class VodPlayerController {
    /**
     * Tag on the overlay root; ensureUi looks it up in the decor view and removes any existing
     * root with this tag before adding a new one, so only one overlay of this kind stays attached.
     */
    private static final String TAG_ROOT = "xplay_vod_player_v3";
    private static final String TAG_LOAD = "xplay_vod_load_v1";
    /**
     * Every runnable in this class is posted here so it runs on the UI thread; removeCallbacks
     * needs the same Runnable instance, which is why the runnables are kept as final fields.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One controller per activity. Every static accessor reads or writes it inside synchronized
     * (INSTANCES).
     */
    private static final WeakHashMap<Activity, VodPlayerController> INSTANCES = new WeakHashMap<>();

    /**
     * Jump size for the ±10 s buttons, and for D-pad left/right when neither the seek bar nor a
     * button has focus.
     */
    private static final long SEEK_STEP_MS = 10_000L;
    /**
     * The chrome hides itself this long after the last interaction; bumpHide restarts the
     * countdown.
     */
    private static final long HIDE_MS = 7_000L;
    /**
     * Period of tickRunnable, which re-posts itself for as long as playback is active.
     */
    private static final long TICK_MS = 400L;
    /**
     * Minimum wall-clock gap between periodic saves in maybeSaveProgress; forced saves ignore it.
     */
    private static final long PROGRESS_SAVE_MS = 15_000L;
    /**
     * Resume points below this start from zero: a resumeMs of 9 000 becomes 0 in show, while 125
     * 000 is kept.
     */
    private static final long MIN_RESUME_MS = 10_000L;
    /**
     * seekOnBar nudges that arrive within this window merge into one seek, made to the last
     * target.
     */
    private static final long SEEK_DEBOUNCE_MS = 120L;
    /**
     * syncFromPlayer counts the player as having reached a pending seek when it is this close: a
     * target of 60 000 with the player at 57 000 differs by 3 000, so the target counts as
     * reached.
     */
    private static final long SEEK_CATCHUP_MS = 3_500L;
    /**
     * How long the UI keeps showing a seek target rather than the position the player reports, if
     * the player has not caught up.
     */
    private static final long SEEK_UI_LOCK_MS = 12_000L;
    /**
     * media3 C.TRACK_TYPE_AUDIO and C.TRACK_TYPE_TEXT values, matched against each track group's
     * type.
     */
    private static final int TRACK_TYPE_AUDIO = 1;
    private static final int TRACK_TYPE_TEXT = 3;

    /**
     * media3 C.TIME_UNSET (Long.MIN_VALUE + 1); getDuration maps it, and any negative duration, to
     * 0.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    /**
     * media3 Player.STATE_* values, compared with the integer that getPlaybackState returns by
     * reflection.
     */
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;
    /** Readiness targets — gate until playable; stick-class devices use the larger target. */
    private static final long BUFFER_TARGET_MS = 1_200L;
    private static final long BUFFER_TARGET_STICK_MS = 1_600L;
    /**
     * Floor for the buffer target near the end of a stream; also the ahead amount that READY
     * checks, first-frame checks and stall detection require.
     */
    private static final long BUFFER_MIN_AHEAD_MS = 700L;
    /**
     * Interval between buffer-gate polls while waiting for data or for the first frame.
     */
    private static final long BUFFER_POLL_MS = 100L;
    /**
     * The gate releases playback after this long, whatever is buffered; it is also the minimum
     * gate age before the post-release failure checks can fire.
     */
    private static final long BUFFER_FORCE_PLAY_MS = 8_000L;
    /**
     * With a resume point pending, the gate waits up to this long for a known duration before
     * seeking anyway, without clamping to the duration.
     */
    private static final long RESUME_DURATION_WAIT_MS = 2_500L;
    /**
     * Delay after the resume seek before the gate samples readiness again.
     */
    private static final long RESUME_SEEK_SETTLE_MS = 180L;
    /** Buffer ahead that counts as ready once the player reports READY. */
    private static final long BUFFER_READY_AHEAD_MS = 800L;
    /**
     * Delay of the post-release watchdog; it is also the time since release after which the gate's
     * own polling starts treating missing buffer as failure.
     */
    private static final long POST_RELEASE_VERIFY_MS = 7_000L;
    /**
     * After the first frame, buffering that stays below the ahead floor this long while playing
     * shows the unavailable panel.
     */
    private static final long REBUFFER_FAIL_MS = 15_000L;
    /** Playback position when the gate released; used to detect the first frame. */
    private long releaseAnchorPosMs = -1L;

    /**
     * Owner activity; every reflective lookup of playerHolder, playerView and currentStream goes
     * through it.
     */
    private final Activity activity;

    /**
     * Resume target for the current title; show and startBufferGate set it and pollBufferGate
     * consumes it.
     */
    private long pendingResumeMs;
    private boolean resumeOffered;

    private FrameLayout root;
    private LinearLayout chrome;
    private TextView titleView;
    private TextView positionView;
    private TextView durationView;
    private TextView playPauseView;
    private LinearLayout buttonRow;
    private TextView qualityView;
    private TextView resizeView;
    private SeekBar seekBar;
    private TextView seekFeedback;

    /** Download / loading overlay (centered percent + bar, dark background). */
    private FrameLayout loadOverlay;
    private LinearLayout loadProgressBox;
    private LinearLayout loadFailBox;
    private TextView loadStatusView;
    private TextView loadPercentView;
    private TextView failTitleView;
    private TextView failMsgView;
    private TextView retryBtn;
    private TextView backFailBtn;
    private ProgressBar loadBar;
    /**
     * While true the gate and tick stop their work, the load helpers do nothing, and every key is
     * routed to the retry/back panel.
     */
    private boolean unavailableVisible;

    /**
     * Mirrors whether the bottom dock is shown; it decides what Back does and how D-pad keys are
     * routed.
     */
    private boolean chromeVisible;
    /**
     * True while the user drags the bar or a seek is in flight; together with pendingSeekMs it
     * makes syncFromPlayer hold the target on screen.
     */
    private boolean scrubbing;
    /**
     * Incremented by each show; it is only passed on to the gate log.
     */
    private int showGen;
    /**
     * Wall-clock deadline (System.currentTimeMillis) until which the UI may show pendingSeekMs
     * instead of the player's position; 0 when there is no lock.
     */
    private long seekUiLockUntil;
    /**
     * Last requested seek position, or -1. When set, it is the base for seekBy and the position
     * used in the buffer-ahead and tail calculations.
     */
    private long pendingSeekMs = -1L;
    private long debouncedSeekTarget = -1L;
    /**
     * Turns true once the player reports a positive duration. Until then, progress is neither
     * shown nor saved periodically.
     */
    private boolean streamReadyForSave;
    /**
     * Index into ASPECT_RESIZE_MODES and the cycleAspect labels, always 0..2.
     */
    private int aspectIndex;
    /** The player view's resize mode for each aspectIndex. */
    private static final int[] ASPECT_RESIZE_MODES = {
            0, // Exo RESIZE_MODE_FIT
            3, // Exo RESIZE_MODE_FILL
            4, // Exo RESIZE_MODE_ZOOM
    };

    /**
     * Wall-clock time of the last periodic save, or of show.
     */
    private long lastProgressSaveAt;
    /**
     * Storage key for VodProgressStore; an empty key turns saving off.
     */
    private String progressKey = "";
    /**
     * Id of the episode to play next; 0 or less means none, which hides the next button and
     * disables auto-next.
     */
    private int nextEpisodeId = -1;
    /**
     * Keeps auto-next to one trigger per show, even though the player stays ENDED across many
     * ticks.
     */
    private boolean endedHandled;
    private Object endedListener;

    /**
     * True from startBufferGate until the gate finishes, is stopped, or the unavailable panel
     * shows. While true, keys other than Back are swallowed and the tick does no work.
     */
    private boolean bufferGateActive;
    private long bufferGateStartedAt;
    /**
     * Incremented by each startBufferGate; it is only logged.
     */
    private int bufferGateGen;
    /**
     * False while a resume seek is still owed; the gate performs it before it checks readiness.
     */
    private boolean resumeSeekApplied;
    /**
     * True once the gate has let the player run; the first-frame, rebuffer and watchdog checks act
     * only after this.
     */
    private boolean playbackReleased;
    private boolean extFailoverTried;
    /**
     * elapsedRealtime at which a dry stall began, or 0 when there is no stall.
     */
    private long rebufferStuckSince;
    /**
     * Set once motion past the release anchor, or steady READY playback, is seen; it ends the
     * gate.
     */
    private boolean firstFrameConfirmed;
    /**
     * elapsedRealtime of the gate release; first-frame and failure timing are measured from it.
     */
    private long playbackReleasedAt;

    /**
     * Posted by bumpHide and cancelled by hideChrome, teardown and scrubbing.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override public void run() {
            hideChrome();
        }
    };

    /**
     * Clears the stored target before seeking, so a second run without a new target does nothing;
     * seekTo clears it as well.
     */
    private final Runnable debouncedSeekRunnable = new Runnable() {
        @Override public void run() {
            long t = debouncedSeekTarget;
            debouncedSeekTarget = -1L;
            if (t >= 0L) {
                seekTo(t);
            }
        }
    };

    /**
     * Tick loop. It keeps re-posting itself until the catalog reports playback inactive, and after
     * that only a new show starts it again. During the gate or the unavailable panel it only
     * reschedules.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            if (!VodCatalogController.isPlaybackActive()) {
                return;
            }
            if (!bufferGateActive && !unavailableVisible) {
                syncFromPlayer();
                // A player error during normal playback switches to the unavailable panel; later
                // ticks skip their work because unavailableVisible is now set.
                if (hasPlayerError()) {
                    showUnavailableInternal();
                    MAIN.postDelayed(this, TICK_MS);
                    return;
                }
                maybeConfirmFirstFrame();
                maybeHandleRebuffer();
                maybeSaveProgress();
                maybeAutoNext();
            }
            MAIN.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable bufferGateRunnable = new Runnable() {
        @Override public void run() {
            pollBufferGate();
        }
    };

    /**
     * Posted once per release by releaseBufferGateAndPlay; it is cancelled when the gate finishes,
     * when the unavailable panel shows, and at teardown.
     */
    private final Runnable postReleaseWatchdog = new Runnable() {
        @Override public void run() {
            verifyPostReleaseOrFail();
        }
    };

    private VodPlayerController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the activity's controller if it has none and leaves an existing one as it is, so
     * repeated calls are harmless.
     */
    public static void attach(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (INSTANCES) {
            if (INSTANCES.get(activity) == null) {
                // A destroyed activity's entry goes, since its value holds the activity itself.
                for (java.util.Iterator<Activity> it = INSTANCES.keySet().iterator(); it.hasNext(); ) {
                    // Iterating the key set directly lets each destroyed activity be removed in
                    // the same pass without a second collection.
                    if (it.next().isDestroyed()) it.remove();
                }
                INSTANCES.put(activity, new VodPlayerController(activity));
            }
        }
    }

    /**
     * Plain start: no resume point, no next episode, and the progress key the catalog holds for
     * the current playback.
     */
    public static void start(Activity activity, String title) {
        start(activity, title, 0L, -1, VodCatalogController.getPlaybackProgressKey());
    }

    /**
     * Full start. It does nothing unless the catalog reports active playback, so the overlay never
     * appears on its own.
     */
    public static void start(
            Activity activity,
            String title,
            long resumeMs,
            int nextEpisodeId,
            String progressKey
    ) {
        if (activity == null) {
            return;
        }
        if (!VodCatalogController.isPlaybackActive()) {
            return;
        }
        try {
            UiPerfMode.onModeSwitchLite();
        } catch (Throwable ignored) {
        }
        // attach before the lookup, so a controller always exists for show on the first start of
        // an activity.
        attach(activity);
        VodPlayerController c;
        synchronized (INSTANCES) {
            c = INSTANCES.get(activity);
        }
        if (c != null) {
            c.show(title, resumeMs, nextEpisodeId, progressKey);
        }
    }

    /**
     * Hides and resets the overlay but keeps the controller in the map, so a later start reuses
     * the same views.
     */
    public static void stop(Activity activity) {
        if (activity == null) {
            return;
        }
        VodPlayerController c;
        synchronized (INSTANCES) {
            c = INSTANCES.get(activity);
        }
        if (c != null) {
            c.teardown();
        }
    }

    /**
     * Forced save for the activity's controller, if there is one; the saveProgress rules still
     * apply, so with an empty key nothing is stored.
     */
    public static void saveProgressNow(Activity activity) {
        if (activity == null) {
            return;
        }
        VodPlayerController c;
        synchronized (INSTANCES) {
            c = INSTANCES.get(activity);
        }
        if (c != null) {
            c.saveProgress(true);
        }
    }

    /** Exibe a tela "Conteúdo indisponível". */
    public static void showUnavailable(Activity activity) {
        if (activity == null) {
            return;
        }
        // Calls attach first, so the panel can be shown for an activity that never went through
        // start.
        attach(activity);
        VodPlayerController c;
        synchronized (INSTANCES) {
            c = INSTANCES.get(activity);
        }
        if (c != null) {
            c.ensureUi();
            if (c.root != null) {
                c.root.setVisibility(View.VISIBLE);
                c.root.bringToFront();
            }
            c.showUnavailableInternal();
        }
    }

    /** Episode navigation: save progress and rewind the old stream before new media loads. */
    public static void prepareForNewMedia(Activity activity) {
        if (activity == null) {
            return;
        }
        VodPlayerController c;
        synchronized (INSTANCES) {
            c = INSTANCES.get(activity);
        }
        if (c != null) {
            c.saveProgress(true);
            c.resetPlayerForNewStream();
        } else {
            resetPlayerPositionOnly(activity);
        }
    }

    /**
     * Reaches the player through playerHolder.getPlayer() and seeks to zero, trying seekTo(long)
     * first and then seekTo(window 0, position). Any reflection failure leaves the player
     * untouched.
     */
    private static void resetPlayerPositionOnly(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object holder = f.get(activity);
            if (holder == null) {
                return;
            }
            Object p = holder.getClass().getMethod("getPlayer").invoke(holder);
            if (p == null) {
                return;
            }
            try {
                p.getClass().getMethod("seekTo", long.class).invoke(p, 0L);
            } catch (Throwable ignored) {
                p.getClass().getMethod("seekTo", int.class, long.class).invoke(p, 0, 0L);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns whether the key was consumed. Outside active playback it returns false so the
     * activity handles the key itself; otherwise it creates the controller on demand.
     */
    public static boolean handleKey(Activity activity, KeyEvent event) {
        if (activity == null || event == null) {
            return false;
        }
        if (!VodCatalogController.isPlaybackActive()) {
            return false;
        }
        VodPlayerController c;
        synchronized (INSTANCES) {
            c = INSTANCES.get(activity);
        }
        if (c == null) {
            attach(activity);
            synchronized (INSTANCES) {
                c = INSTANCES.get(activity);
            }
        }
        return c != null && c.onKey(event);
    }

    /**
     * Order matters. The old tick is cancelled, the previous title is saved under the old key, and
     * the stream is rewound; only then are the key and state replaced and a fresh gate and tick
     * started.
     */
    private void show(String title, long resumeMs, int nextEpId, String key) {
        if (!VodCatalogController.isPlaybackActive()) {
            return;
        }
        // gen only labels this show in the gate log.
        final int gen = ++showGen;
        MAIN.removeCallbacks(tickRunnable);
        if (pendingResumeRunnable != null) {
            MAIN.removeCallbacks(pendingResumeRunnable);
            pendingResumeRunnable = null;
        }
        // Saves under the outgoing key before it is overwritten further down.
        if (progressKey != null && !progressKey.isEmpty()) {
            saveProgress(true);
        }
        // Also clears streamReadyForSave, so the new title's position is not stored until its
        // duration is known.
        resetPlayerForNewStream();
        ensureUi();
        // The shared PlayerView keeps the mode live TV or teardown left; match it to aspectIndex.
        View pv = playerView();
        if (pv != null) applyResizeMode(pv, ASPECT_RESIZE_MODES[aspectIndex]);
        progressKey = key != null ? key : "";
        nextEpisodeId = nextEpId;
        pendingResumeMs = resumeMs;
        resumeOffered = false;
        endedHandled = false;
        streamReadyForSave = false;
        // Clears any seek state left over from the previous title, so its target cannot pin the
        // new seek bar.
        pendingSeekMs = -1L;
        seekUiLockUntil = 0L;
        scrubbing = false;
        debouncedSeekTarget = -1L;
        MAIN.removeCallbacks(debouncedSeekRunnable);
        // Starts the periodic save window now, so the first unforced save comes at least 15 s into
        // the new title.
        lastProgressSaveAt = System.currentTimeMillis();
        resetProgressUi();
        if (titleView != null) {
            titleView.setText(title != null ? title : "FILME");
        }
        if (nextView != null) {
            nextView.setVisibility(nextEpisodeId > 0 ? View.VISIBLE : View.GONE);
        }
        // root is non-null here because ensureUi ran above.
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        attachEndedListener();
        // Example: resumeMs 5 000 is under the 10 000 minimum and becomes 0; 125 000 is kept and
        // later seeked to by the gate.
        final long effectiveResume = resumeMs >= MIN_RESUME_MS ? resumeMs : 0L;
        startBufferGate(gen, effectiveResume);
        // The tick was removed at the start of show, so only one tick chain runs.
        MAIN.post(tickRunnable);
    }

    /**
     * Rewind the previous stream before loading episode/movie #2+ and block saving
     * until the new stream reports a duration.
     */
    private void resetPlayerForNewStream() {
        resetPlayerPositionOnly(activity);
        streamReadyForSave = false;
    }

    /**
     * Returns the bar and labels to a blank state and drops every pending seek and debounce, so
     * old targets cannot leak into a new stream.
     */
    private void resetProgressUi() {
        pendingSeekMs = -1L;
        seekUiLockUntil = 0L;
        scrubbing = false;
        debouncedSeekTarget = -1L;
        MAIN.removeCallbacks(debouncedSeekRunnable);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        if (positionView != null) {
            positionView.setText(formatTime(0));
        }
        if (durationView != null) {
            durationView.setText("--:--");
        }
    }

    /**
     * Cancels every pending runnable, clears the gate and failure state, makes a forced save and
     * hides the root. The views stay attached for reuse by ensureUi.
     */
    private void teardown() {
        if (pendingResumeRunnable != null) {
            MAIN.removeCallbacks(pendingResumeRunnable);
            pendingResumeRunnable = null;
        }
        // Passing false hides the overlay without starting playback.
        stopBufferGate(false);
        unavailableVisible = false;
        rebufferStuckSince = 0L;
        firstFrameConfirmed = false;
        playbackReleasedAt = 0L;
        releaseAnchorPosMs = -1L;
        MAIN.removeCallbacks(postReleaseWatchdog);
        saveProgress(true);
        detachEndedListener();
        MAIN.removeCallbacks(hideRunnable);
        MAIN.removeCallbacks(tickRunnable);
        MAIN.removeCallbacks(bufferGateRunnable);
        chromeVisible = false;
        streamReadyForSave = false;
        // Also resets aspectIndex to 0; show then reapplies the resize mode that matches it.
        resetVideoTransform();
        if (root != null) {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the whole overlay only when the root is detached or a required piece is missing;
     * otherwise it returns at once, so callers can call it freely.
     */
    private void ensureUi() {
        if (root != null && root.getParent() != null
                && loadOverlay != null
                && loadFailBox != null) {
            return;
        }
        // A half-built or detached root is removed and its fields cleared before everything is
        // built again.
        if (root != null) {
            try {
                ViewGroup p = (ViewGroup) root.getParent();
                if (p != null) {
                    p.removeView(root);
                }
            } catch (Throwable ignored) {
            }
            root = null;
            loadOverlay = null;
            loadProgressBox = null;
            loadFailBox = null;
            chrome = null;
        }
        Activity a = activity;
        // Density turns dp values into pixels: at density 2.0 a padding of 18 becomes 36 px.
        float d = a.getResources().getDisplayMetrics().density;
        root = new FrameLayout(a);
        root.setTag(TAG_ROOT);
        // While the chrome is hidden, the root neither takes focus nor lets children take it;
        // showChrome and hideChrome switch these flags.
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        root.setBackgroundColor(0x00000000);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A tap anywhere on the transparent root toggles the chrome.
        root.setOnClickListener(v -> {
            if (chromeVisible) {
                hideChrome();
            } else {
                showChrome();
            }
        });

        seekFeedback = new TextView(a);
        seekFeedback.setTextColor(0xFFFFFFFF);
        seekFeedback.setTypeface(Typeface.DEFAULT_BOLD);
        seekFeedback.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        seekFeedback.setPadding(
                Math.round(18 * d),
                Math.round(10 * d),
                Math.round(18 * d),
                Math.round(10 * d));
        GradientDrawable fb = new GradientDrawable();
        fb.setCornerRadius(12 * d);
        fb.setColor(0xCC12151C);
        seekFeedback.setBackground(fb);
        seekFeedback.setVisibility(View.GONE);
        FrameLayout.LayoutParams fbLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fbLp.gravity = Gravity.CENTER;
        root.addView(seekFeedback, fbLp);

        // Clickable, so touches on the dark overlay are consumed and do not reach the root's
        // toggle.
        loadOverlay = new FrameLayout(a);
        loadOverlay.setTag(TAG_LOAD);
        loadOverlay.setClickable(true);
        loadOverlay.setFocusable(false);
        loadOverlay.setBackgroundColor(0xE605070F);
        loadOverlay.setVisibility(View.GONE);

        loadProgressBox = new LinearLayout(a);
        loadProgressBox.setOrientation(LinearLayout.VERTICAL);
        loadProgressBox.setGravity(Gravity.CENTER_HORIZONTAL);
        loadProgressBox.setPadding(
                Math.round(28 * d), Math.round(22 * d),
                Math.round(28 * d), Math.round(22 * d));
        GradientDrawable loadPanel = new GradientDrawable();
        loadPanel.setCornerRadius(16 * d);
        loadPanel.setColor(0xCC12151C);
        loadProgressBox.setBackground(loadPanel);

        loadStatusView = new TextView(a);
        loadStatusView.setTextColor(0xFFB8C0CC);
        loadStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loadStatusView.setGravity(Gravity.CENTER);
        loadStatusView.setText("Preparando…");
        loadProgressBox.addView(loadStatusView);

        loadPercentView = new TextView(a);
        loadPercentView.setTextColor(0xFFFFFFFF);
        loadPercentView.setTypeface(Typeface.DEFAULT_BOLD);
        loadPercentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        loadPercentView.setGravity(Gravity.CENTER);
        loadPercentView.setText("0%");
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pLp.topMargin = Math.round(8 * d);
        loadProgressBox.addView(loadPercentView, pLp);

        // Horizontal bar with a 0..100 range, matching the percentage text above it.
        loadBar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        loadBar.setMax(100);
        loadBar.setProgress(0);
        LinearLayout.LayoutParams lbLp = new LinearLayout.LayoutParams(
                Math.round(220 * d),
                Math.round(8 * d));
        lbLp.topMargin = Math.round(14 * d);
        loadProgressBox.addView(loadBar, lbLp);

        // Failure panel. It is hidden here and shown only by showUnavailableInternal, which hides
        // the progress box at the same time.
        loadFailBox = new LinearLayout(a);
        loadFailBox.setOrientation(LinearLayout.VERTICAL);
        loadFailBox.setGravity(Gravity.CENTER_HORIZONTAL);
        loadFailBox.setPadding(
                Math.round(32 * d), Math.round(26 * d),
                Math.round(32 * d), Math.round(26 * d));
        GradientDrawable failPanel = new GradientDrawable();
        failPanel.setCornerRadius(16 * d);
        failPanel.setColor(0xCC12151C);
        loadFailBox.setBackground(failPanel);
        loadFailBox.setVisibility(View.GONE);

        failTitleView = new TextView(a);
        failTitleView.setTextColor(0xFFFFFFFF);
        failTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        failTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        failTitleView.setGravity(Gravity.CENTER);
        failTitleView.setText("Conteúdo indisponível");
        loadFailBox.addView(failTitleView);

        failMsgView = new TextView(a);
        failMsgView.setTextColor(0xFFB8C0CC);
        failMsgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        failMsgView.setGravity(Gravity.CENTER);
        failMsgView.setText("Este conteúdo está temporariamente indisponível.\nTente novamente em instantes ou escolha outro título.");
        LinearLayout.LayoutParams fmLp = new LinearLayout.LayoutParams(
                Math.round(320 * d),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fmLp.topMargin = Math.round(12 * d);
        loadFailBox.addView(failMsgView, fmLp);

        LinearLayout failRow = new LinearLayout(a);
        failRow.setOrientation(LinearLayout.HORIZONTAL);
        failRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams frLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frLp.topMargin = Math.round(22 * d);
        // Retry asks the catalog to replay the last item; back leaves playback. onKey also moves
        // focus between these two buttons with D-pad left/right.
        retryBtn = controlBtn(a, "Tentar de novo", d, v -> retryUnavailable());
        backFailBtn = controlBtn(a, "Voltar", d, v -> leaveUnavailable());
        failRow.addView(retryBtn);
        failRow.addView(backFailBtn);
        loadFailBox.addView(failRow, frLp);

        FrameLayout.LayoutParams lpc = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpc.gravity = Gravity.CENTER;
        loadOverlay.addView(loadProgressBox, lpc);
        // Both boxes share centred layout params and sit on top of each other; code shows only one
        // at a time.
        loadOverlay.addView(loadFailBox, lpc);
        root.addView(loadOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Bottom dock: title, seek row, button row
        chrome = new LinearLayout(a);
        chrome.setOrientation(LinearLayout.VERTICAL);
        chrome.setPadding(
                Math.round(28 * d), Math.round(16 * d),
                Math.round(28 * d), Math.round(22 * d));
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { 0xF005070F, 0x9905070F, 0x00000000 });
        // Gradient from nearly opaque at the bottom to transparent at the top, so the dock fades
        // into the video.
        chrome.setBackground(bg);
        FrameLayout.LayoutParams chlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        chlp.gravity = Gravity.BOTTOM;
        // The dock itself takes no focus but lets its buttons and seek bar take it.
        chrome.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        chrome.setFocusable(false);
        chrome.setVisibility(View.GONE);

        titleView = new TextView(a);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setMaxLines(1);
        chrome.addView(titleView);

        // Seek row — 36px (scaled); buttons 48px (scaled) below
        LinearLayout seekRow = new LinearLayout(a);
        seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams seekRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(36 * d));
        seekRowLp.topMargin = Math.round(10 * d);

        positionView = new TextView(a);
        positionView.setTextColor(0xFFFFFFFF);
        positionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        positionView.setText("00:00");
        positionView.setMinWidth(Math.round(64 * d));
        seekRow.addView(positionView);

        // The bar works in thousandths of the duration: with a 3 600 000 ms title, progress 250
        // maps to 900 000 ms, shown as 15:00.
        seekBar = new SeekBar(a);
        seekBar.setMax(1000);
        seekBar.setFocusable(true);
        seekBar.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(
                0, Math.round(28 * d), 1f);
        sbLp.leftMargin = Math.round(8 * d);
        sbLp.rightMargin = Math.round(8 * d);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user changes are previewed, in the label and the feedback bubble; no seek
            // happens until the drag ends.
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                long d = getDuration();
                if (d > 0L) {
                    long target = d * p / 1000L;
                    positionView.setText(formatTime(target));
                    showSeekFeedback(formatTime(target));
                }
            }

            // Dragging holds the chrome open and marks scrubbing, so the tick does not move the
            // thumb under the finger.
            @Override public void onStartTrackingTouch(SeekBar sb) {
                scrubbing = true;
                MAIN.removeCallbacks(hideRunnable);
            }

            // Seeks to the released position only when the duration is known, then restarts the
            // auto-hide countdown.
            @Override public void onStopTrackingTouch(SeekBar sb) {
                long d = getDuration();
                if (d > 0L) {
                    seekTo(d * sb.getProgress() / 1000L);
                }
                bumpHide();
            }
        });
        seekRow.addView(seekBar, sbLp);

        durationView = new TextView(a);
        durationView.setTextColor(0xFFFFFFFF);
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        durationView.setText("00:00");
        durationView.setGravity(Gravity.END);
        durationView.setMinWidth(Math.round(64 * d));
        seekRow.addView(durationView);
        chrome.addView(seekRow, seekRowLp);

        buttonRow = new LinearLayout(a);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        buttonRow.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        buttonRow.setFocusable(false);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(48 * d));
        btnRowLp.topMargin = Math.round(12 * d);

        // Each chrome button restarts the hide timer after acting, so the dock stays up while it
        // is in use.
        buttonRow.addView(controlBtn(a, "−10s", d, v -> {
            seekBy(-SEEK_STEP_MS);
            bumpHide();
        }));

        playPauseView = controlBtn(a, "Pausar", d, v -> {
            togglePlayPause();
            bumpHide();
        });
        buttonRow.addView(playPauseView);

        buttonRow.addView(controlBtn(a, "+10s", d, v -> {
            seekBy(SEEK_STEP_MS);
            bumpHide();
        }));

        buttonRow.addView(controlBtn(a, "Áudio", d, v -> {
            showTrackPicker(true);
            bumpHide();
        }));

        buttonRow.addView(controlBtn(a, "Legendas", d, v -> {
            showTrackPicker(false);
            bumpHide();
        }));

        qualityView = controlBtn(a, "Qualidade", d, v -> {
            showQualityPicker();
            bumpHide();
        });
        buttonRow.addView(qualityView);

        resizeView = controlBtn(a, "Zoom", d, v -> {
            cycleAspect();
            bumpHide();
        });
        buttonRow.addView(resizeView);

        // Hidden until show finds a next episode; moveButtonFocus skips it while it is hidden.
        nextView = controlBtn(a, "Próximo", d, v -> playNextEpisode(false));
        nextView.setVisibility(View.GONE);
        buttonRow.addView(nextView);
        chrome.addView(buttonRow, btnRowLp);
        root.addView(chrome, chlp);

        // Remove any existing or older overlay roots (v3, vod_player, v2)
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View old = decor.findViewWithTag(TAG_ROOT);
        if (old != null) {
            try {
                ((ViewGroup) old.getParent()).removeView(old);
            } catch (Throwable ignored) {
            }
        }
        View legacy = decor.findViewWithTag("xplay_vod_player");
        if (legacy != null) {
            try {
                ((ViewGroup) legacy.getParent()).removeView(legacy);
            } catch (Throwable ignored) {
            }
        }
        View v2 = decor.findViewWithTag("xplay_vod_player_v2");
        if (v2 != null) {
            try {
                ((ViewGroup) v2.getParent()).removeView(v2);
            } catch (Throwable ignored) {
            }
        }
        // Added last, so it is drawn above the decor view's existing children.
        decor.addView(root);
    }

    /**
     * Builds a focusable text button for the dock. On focus it switches to a gradient fill with a
     * stroke, and on blur it goes back to the translucent fill. Height follows the button row.
     */
    private TextView controlBtn(Activity a, String label, float d, View.OnClickListener ocl) {
        TextView t = new TextView(a);
        t.setText(label);
        t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setGravity(Gravity.CENTER);
        t.setFocusable(true);
        t.setFocusableInTouchMode(true);
        t.setClickable(true);
        t.setPadding(Math.round(12 * d), Math.round(8 * d),
                Math.round(12 * d), Math.round(8 * d));
        GradientDrawable dr = new GradientDrawable();
        dr.setCornerRadius(8 * d);
        dr.setColor(0x33FFFFFF);
        t.setBackground(dr);
        t.setOnClickListener(ocl);
        t.setOnFocusChangeListener((v, hasFocus) -> {
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(8 * d);
            if (hasFocus) {
                g.setColors(new int[] { 0xFF32D8FF, 0xFF7A4CFF, 0xFFFF4FD8 });
                g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                // Stroke of at least 2 px: density 1.0 rounds 1.5 to 2, and density 3.0 rounds 4.5
                // to 5.
                int barPx = Math.max(2, Math.round(1.5f * d));
                g.setStroke(barPx, 0xFFBFA7FF);
            } else {
                g.setColor(0x33FFFFFF);
            }
            v.setBackground(g);
            ((TextView) v).setTextColor(hasFocus ? 0xFF041018 : 0xFFFFFFFF);
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        p.rightMargin = Math.round(8 * d);
        t.setLayoutParams(p);
        return t;
    }

    /**
     * Routing order: key-up, unavailable panel, gate, Back, media keys, then D-pad handling that
     * depends on whether the chrome is visible. Key-up is consumed only for Back or while the
     * panel shows, matching the key-downs handled here.
     */
    private boolean onKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return event.getKeyCode() == KeyEvent.KEYCODE_BACK || unavailableVisible;
        }
        int code = event.getKeyCode();
        // Every key is consumed while the panel shows. Left and right jump between retry and back,
        // and centre clicks the focused view or falls back to retry.
        if (unavailableVisible) {
            if (code == KeyEvent.KEYCODE_BACK) {
                leaveUnavailable();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (retryBtn != null) {
                    retryBtn.requestFocus();
                }
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (backFailBtn != null) {
                    backFailBtn.requestFocus();
                }
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                View f = currentFocus();
                if (f != null) {
                    try {
                        f.performClick();
                    } catch (Throwable ignored) {
                    }
                } else if (retryBtn != null) {
                    retryBtn.performClick();
                }
                return true;
            }
            return true;
        }
        // During the gate every key except Back is swallowed, so seeks and toggles cannot
        // interfere with the gate's own seek and pause.
        if (bufferGateActive && code != KeyEvent.KEYCODE_BACK) {
            return true;
        }
        View cf = currentFocus();
        // These two flags decide whether the D-pad drives button focus, nudges the bar, or seeks
        // directly.
        boolean barFocused = chromeVisible && seekBar != null && cf == seekBar;
        boolean btnFocused = chromeVisible && buttonRow != null && cf != null
                && isUnder(buttonRow, cf);

        if (code == KeyEvent.KEYCODE_BACK) {
            // The buffer gate re-shows the chrome on every poll, so there Back leaves at once.
            if (chromeVisible && !bufferGateActive) {
                hideChrome();
            } else {
                try {
                    // When the home screen asked to be returned to, the progress is saved, the
                    // overlay is stopped and home is opened; if that throws, the normal back
                    // handling runs instead.
                    if (HomeController.peekReturnHomeAfterPlayback()) {
                        HomeController.consumeReturnHomeAfterPlayback();
                        try {
                            saveProgressNow(activity);
                        } catch (Throwable ignored) {
                        }
                        try {
                            hideChrome();
                        } catch (Throwable ignored) {
                        }
                        try {
                            stop(activity);
                        } catch (Throwable ignored) {
                        }
                        try {
                            VodCatalogController.openInicioPublic(activity);
                            return true;
                        } catch (Throwable bh) {
                            try {
                                android.util.Log.w("XPlayVodPlayer", "backToHome", bh);
                                VodCatalogController.handleBack(activity);
                                return true;
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                VodCatalogController.handleBack(activity);
            }
            return true;
        }
        // All three media keys toggle, so MEDIA_PLAY pauses when the player is already set to
        // play.
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || code == KeyEvent.KEYCODE_MEDIA_PLAY
                || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            togglePlayPause();
            showChrome();
            return true;
        }

        // With the chrome up, every key restarts the hide timer and is consumed.
        if (chromeVisible) {
            bumpHide();
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (btnFocused) {
                    try {
                        cf.performClick();
                    } catch (Throwable ignored) {
                    }
                } else if (!barFocused) {
                    // Centre with nothing in the dock focused pulls focus onto play/pause instead
                    // of acting.
                    focusPlayPause();
                }
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (btnFocused) {
                    moveButtonFocus(-1);
                } else if (barFocused) {
                    // A nudge of 40 thousandths, or 4%, equals 144 000 ms on a one-hour title.
                    seekOnBar(-40);
                } else {
                    showSeekFeedback(formatTime(seekBy(-SEEK_STEP_MS)));
                }
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (btnFocused) {
                    moveButtonFocus(1);
                } else if (barFocused) {
                    seekOnBar(40);
                } else {
                    showSeekFeedback(formatTime(seekBy(SEEK_STEP_MS)));
                }
                return true;
            }
            // Up moves from the buttons to the bar; down focuses play/pause unless a button
            // already has focus.
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                if (btnFocused && seekBar != null) {
                    seekBar.requestFocus();
                }
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!btnFocused) {
                    focusPlayPause();
                }
                return true;
            }
            return true;
        }

        // With the chrome hidden, centre, up and down only reveal it, while left and right reveal
        // it and seek 10 s. Other keys are returned unhandled.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_UP) {
            showChrome();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            showChrome();
            showSeekFeedback(formatTime(seekBy(-SEEK_STEP_MS)));
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            showChrome();
            showSeekFeedback(formatTime(seekBy(SEEK_STEP_MS)));
            return true;
        }
        return false;
    }

    /**
     * Focused view of the activity window, or null if the lookup throws.
     */
    private View currentFocus() {
        try {
            return activity.getCurrentFocus();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Moves the bar by delta thousandths, clamped to 0..1000. With a known duration it previews,
     * locks the UI on the target and debounces the real seek; without one it seeks ±10 s instead.
     */
    private void seekOnBar(int delta) {
        if (seekBar == null) {
            return;
        }
        int p = Math.max(0, Math.min(1000, seekBar.getProgress() + delta));
        seekBar.setProgress(p);
        long d = getDuration();
        if (d > 0L) {
            long target = d * p / 1000L;
            if (positionView != null) {
                positionView.setText(formatTime(target));
            }
            showSeekFeedback(formatTime(target));
            scrubbing = true;
            lockSeekUi(target);
            // Each press replaces the stored target and restarts the 120 ms delay, so only the
            // last target of a burst is seeked.
            debouncedSeekTarget = target;
            MAIN.removeCallbacks(debouncedSeekRunnable);
            MAIN.postDelayed(debouncedSeekRunnable, SEEK_DEBOUNCE_MS);
        } else {
            seekBy(delta < 0 ? -SEEK_STEP_MS : SEEK_STEP_MS);
        }
    }

    /**
     * Play/pause first; the first button in the row is used only when play/pause does not exist.
     */
    private void focusPlayPause() {
        try {
            if (playPauseView != null) {
                playPauseView.requestFocus();
            } else if (buttonRow != null && buttonRow.getChildCount() > 0) {
                buttonRow.getChildAt(0).requestFocus();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cycles focus through the visible, focusable buttons with wrap-around. With 8 buttons, index
     * 7 plus 1 gives (7+1+8)%8 = 0. Focus outside the row jumps to the first button (right) or the
     * last (left).
     */
    private void moveButtonFocus(int delta) {
        if (buttonRow == null) {
            return;
        }
        java.util.ArrayList<View> focusable = new java.util.ArrayList<>();
        for (int i = 0; i < buttonRow.getChildCount(); i++) {
            View v = buttonRow.getChildAt(i);
            if (v != null && v.getVisibility() == View.VISIBLE && v.isFocusable()) {
                focusable.add(v);
            }
        }
        if (focusable.isEmpty()) {
            return;
        }
        View cur = currentFocus();
        int idx = focusable.indexOf(cur);
        if (idx < 0) {
            focusable.get(delta > 0 ? 0 : focusable.size() - 1).requestFocus();
            return;
        }
        int next = (idx + delta + focusable.size()) % focusable.size();
        focusable.get(next).requestFocus();
    }

    /**
     * Walks up the parent chain from child until it meets parent or leaves the view tree.
     */
    private static boolean isUnder(View parent, View child) {
        View cur = child;
        while (cur != null) {
            if (cur == parent) {
                return true;
            }
            if (cur.getParent() instanceof View) {
                cur = (View) cur.getParent();
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Calls ensureUi first because chrome may not exist yet. The focus request is posted so it
     * runs after the visibility change, and the hide timer starts afterwards.
     */
    private void showChrome() {
        ensureUi();
        chromeVisible = true;
        chrome.setVisibility(View.VISIBLE);
        if (root != null) {
            root.setFocusable(false);
            root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        syncFromPlayer();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (seekBar != null) {
                        seekBar.requestFocus();
                    } else {
                        focusPlayPause();
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        bumpHide();
    }

    /**
     * Hands focus back to the root and blocks its descendants, so the hidden buttons no longer
     * hold focus.
     */
    private void hideChrome() {
        chromeVisible = false;
        if (chrome != null) {
            chrome.setVisibility(View.GONE);
        }
        MAIN.removeCallbacks(hideRunnable);
        try {
            if (root != null) {
                root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                root.setFocusable(true);
                root.requestFocus();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels the pending hide before posting, so only one countdown exists at a time.
     */
    private void bumpHide() {
        MAIN.removeCallbacks(hideRunnable);
        MAIN.postDelayed(hideRunnable, HIDE_MS);
    }

    /**
     * Shows the text centred for 900 ms; each call posts its own hide.
     */
    private void showSeekFeedback(String text) {
        if (seekFeedback == null) {
            return;
        }
        seekFeedback.setText(text);
        seekFeedback.setVisibility(View.VISIBLE);
        MAIN.postDelayed(() -> {
            if (seekFeedback != null) {
                seekFeedback.setVisibility(View.GONE);
            }
        }, 900L);
    }

    /**
     * Refreshes labels, bar and play/pause text from the player. While a seek is pending and the
     * player is short of it, the target is shown until the player catches up or the lock expires.
     */
    private void syncFromPlayer() {
        if (seekBar == null) {
            return;
        }
        long pos = getPosition();
        long dur = getDuration();
        if (dur > 0L) {
            // Once true it stays true until show, teardown or resetPlayerForNewStream clears it.
            streamReadyForSave = true;
        }
        if (!streamReadyForSave) {
            resetProgressUi();
            return;
        }
        // Example: target 300 000 with the player at 120 000 inside the lock shows 05:00. When the
        // player reaches 298 000, which is within 3.5 s, the pending state clears and real
        // positions show again.
        if (pendingSeekMs >= 0L || scrubbing) {
            long now = System.currentTimeMillis();
            long target = pendingSeekMs >= 0L ? pendingSeekMs : -1L;
            boolean nativeAtTarget = target >= 0L
                    && Math.abs(pos - target) <= SEEK_CATCHUP_MS;
            if (target >= 0L && !nativeAtTarget && now < seekUiLockUntil) {
                // Player still short of the seek target while the lock holds: keep showing the target.
                applySeekUi(target, dur);
                if (playPauseView != null) {
                    playPauseView.setText(!isPlaying() ? "Reproduzir" : "Pausar");
                }
                return;
            }
            if (nativeAtTarget || now >= seekUiLockUntil) {
                // Player reached the target or the lock expired: show the actual position.
                pendingSeekMs = -1L;
                seekUiLockUntil = 0L;
                scrubbing = false;
            }
        }
        if (positionView != null) {
            positionView.setText(formatTime(pos));
        }
        if (durationView != null) {
            durationView.setText(dur > 0L ? formatTime(dur) : "--:--");
        }
        if (dur > 0L) {
            // Thousandths of the duration, clamped to 0..1000: position 1 800 000 of 3 600 000
            // gives 500.
            int pct = (int) Math.min(1000L, Math.max(0L, pos * 1000L / dur));
            seekBar.setProgress(pct);
        }
        if (playPauseView != null) {
            playPauseView.setText(isPlaying() ? "Pausar" : "Reproduzir");
        }
    }

    /**
     * Paints a given position into the labels and bar without touching the player; the duration
     * label and bar change only when the duration is known.
     */
    private void applySeekUi(long posMs, long durMs) {
        if (positionView != null) {
            positionView.setText(formatTime(posMs));
        }
        if (durationView != null && durMs > 0L) {
            durationView.setText(formatTime(durMs));
        }
        if (seekBar != null && durMs > 0L) {
            int pct = (int) Math.min(1000L, Math.max(0L, posMs * 1000L / durMs));
            seekBar.setProgress(pct);
        }
    }

    /**
     * Clamps the target into [0, duration] (or just ≥0 without one), stores it as the pending
     * seek, and opens a 12 s window during which the UI shows it.
     */
    private void lockSeekUi(long targetMs) {
        long d = getDuration();
        long t = Math.max(0L, targetMs);
        if (d > 0L) {
            t = Math.min(d, t);
        }
        pendingSeekMs = t;
        seekUiLockUntil = System.currentTimeMillis() + SEEK_UI_LOCK_MS;
        applySeekUi(t, d);
    }

    /**
     * Saves at most once per 15 s, and only after the stream has reported a duration.
     */
    private void maybeSaveProgress() {
        if (!streamReadyForSave) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastProgressSaveAt < PROGRESS_SAVE_MS) {
            return;
        }
        lastProgressSaveAt = now;
        saveProgress(false);
    }

    /**
     * Writes the position and duration under progressKey, together with the visible title, a cover
     * URL from the activity's currentStream and, in series mode, the detail id. Unforced saves
     * also need a known duration and at least 8 s played.
     */
    private void saveProgress(boolean force) {
        if (progressKey == null || progressKey.isEmpty()) {
            return;
        }
        if (!streamReadyForSave && !force) {
            return;
        }
        long pos = getPosition();
        long dur = getDuration();
        if (!force && pos < 8_000L) {
            return;
        }
        // Applies to forced saves too: with a duration of 60 000, a position of 66 000 is past the
        // 5 s margin and nothing is written.
        if (dur > 0 && pos > dur + 5_000L) {
            return;
        }
        String title = "";
        try {
            if (titleView != null && titleView.getText() != null) {
                title = titleView.getText().toString();
            }
        } catch (Throwable ignored) {
        }
        try {
            // AdultHistoryGuard can veto the save based on the title; if it throws, the save goes
            // ahead.
            if (AdultHistoryGuard.shouldSkipVod(title, null)) {
                return;
            }
        } catch (Throwable ignored) {
        }
        String coverUrl = null;
        Object current = null;
        try {
            Field f = activity.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            current = f.get(activity);
        } catch (Throwable ignored) {
        }
        if (current != null) {
            try {
                // Prefers the catalog's poster URL and uses the stream's getStreamIcon only when
                // that is empty.
                coverUrl = VodCatalogController.posterUrlOf(current);
                if (coverUrl == null || coverUrl.isEmpty()) {
                    Object icon = current.getClass().getMethod("getStreamIcon").invoke(current);
                    if (icon != null) {
                        coverUrl = String.valueOf(icon);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        int detailId = 0;
        try {
            if (VodCatalogController.isSeriesMode()) {
                detailId = VodCatalogController.getPlaybackDetailId();
            }
        } catch (Throwable ignored) {
        }
        VodProgressStore.save(activity, progressKey, pos, dur, title, coverUrl, detailId);
    }

    /**
     * Checked each tick. endedHandled is set before the call, so the ENDED state triggers
     * playNextEpisode only once per show.
     */
    private void maybeAutoNext() {
        if (endedHandled || nextEpisodeId <= 0) {
            return;
        }
        Object player = getPlayer();
        if (player == null) {
            return;
        }
        try {
            Object state = player.getClass().getMethod("getPlaybackState").invoke(player);
            int st = state instanceof Integer ? (Integer) state : -1;
            if (st != STATE_ENDED) {
                return;
            }
            endedHandled = true;
            playNextEpisode(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks the episode up in VodDetailController and hands the catalog a LiveStream built by
     * reflection, with resume 0. The episode after it is passed as its successor, so auto-next
     * keeps chaining. Toasts appear only for manual presses on failure, and only for automatic
     * runs on success.
     */
    private void playNextEpisode(boolean autoEnded) {
        if (nextEpisodeId <= 0) {
            if (!autoEnded) {
                Toast.makeText(activity, "Sem próximo episódio.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        VodDetailController.EpisodeRow next =
                VodDetailController.findEpisodeById(nextEpisodeId);
        if (next == null) {
            if (!autoEnded) {
                Toast.makeText(activity, "Próximo episódio indisponível.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The finishing episode is saved under its own key before the catalog switches media.
        saveProgress(true);
        if (autoEnded) {
            Toast.makeText(activity, "Reproduzindo próximo episódio…", Toast.LENGTH_SHORT).show();
        }
        try {
            Class<?> liveCls = Class.forName("com.zendavex.br.data.LiveStream");
            Object stream = liveCls
                    .getConstructor(int.class, String.class, String.class, String.class, String.class)
                    .newInstance(next.id, next.label, next.thumb, String.valueOf(next.season), null);
            VodDetailController.EpisodeRow after =
                    VodDetailController.nextAfter(next.id);
            int after2 = after != null ? after.id : -1;
            String key = VodProgressStore.episodeKey(next.id);
            VodCatalogController.playMedia(
                    activity,
                    stream,
                    next.label,
                    key,
                    0L,
                    after2,
                    VodDetailController.getCurrentId(),
                    true);
        } catch (Throwable t) {
            android.util.Log.e("XPlayVodPlayer", "next episode", t);
        }
    }

    /**
     * Steps through fit, fill and zoom. Zoom adds a 1.28 scale on top of resize mode 4, while the
     * other two keep a scale of 1.
     */
    private void cycleAspect() {
        View pv = playerView();
        if (pv == null) {
            Toast.makeText(activity, "Tela indisponível.", Toast.LENGTH_SHORT).show();
            return;
        }
        aspectIndex = (aspectIndex + 1) % 3;
        String[] labels = { "Ajuste", "Preencher", "Zoom" };
        applyResizeMode(pv, ASPECT_RESIZE_MODES[aspectIndex]);
        float[] scales = { 1f, 1f, 1.28f };
        applyVideoScale(pv, scales[aspectIndex]);
        if (resizeView != null) {
            resizeView.setText(labels[aspectIndex]);
        }
        Toast.makeText(activity, labels[aspectIndex], Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the mode on the player view and also on its content frame when that is a separate view,
     * then requests layout. Each reflective call may fail without effect.
     */
    private void applyResizeMode(View pv, int mode) {
        try {
            pv.getClass().getMethod("setResizeMode", int.class).invoke(pv, mode);
        } catch (Throwable ignored) {
        }
        View content = contentFrame(pv);
        if (content != null && content != pv) {
            try {
                content.getClass().getMethod("setResizeMode", int.class).invoke(content, mode);
            } catch (Throwable ignored) {
            }
        }
        try {
            pv.requestLayout();
            pv.invalidate();
        } catch (Throwable ignored) {
        }
    }

    /** Scale the video content frame around its center; applied now and again after layout. */
    private void applyVideoScale(View pv, float scale) {
        // The content frame is scaled when it can be found, so the controls of the player view are
        // not enlarged.
        View target = contentFrame(pv);
        if (target == null) {
            target = pv;
        }
        final View t = target;
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    int vw = t.getWidth();
                    // Before the first layout the size is 0, so the current pivot is kept; the
                    // posted second run then centres it once the size is known.
                    float px = vw > 0 ? t.getWidth() / 2f : t.getPivotX();
                    int vh = t.getHeight();
                    float py = vh > 0 ? t.getHeight() / 2f : t.getPivotY();
                    t.setPivotX(px);
                    t.setPivotY(py);
                    t.setScaleX(scale);
                    t.setScaleY(scale);
                    t.invalidate();
                } catch (Throwable ignored) {
                }
            }
        };
        r.run();
        t.post(r);
    }

    /**
     * Puts aspectIndex back to 0, applies mode 3 and a scale of 1, and restores the button's first
     * label.
     */
    private void resetVideoTransform() {
        aspectIndex = 0;
        View pv = playerView();
        if (pv == null) {
            return;
        }
        applyResizeMode(pv, 3);
        applyVideoScale(pv, 1f);
        if (resizeView != null) {
            resizeView.setText("Zoom");
        }
    }

    /**
     * Lookup order: a declared contentFrame field, then a child whose class name contains
     * AspectRatio, then the first child, then the player view itself.
     */
    private View contentFrame(View playerView) {
        if (playerView == null) {
            return null;
        }
        try {
            Field f = playerView.getClass().getDeclaredField("contentFrame");
            f.setAccessible(true);
            Object frame = f.get(playerView);
            if (frame instanceof View) {
                return (View) frame;
            }
        } catch (Throwable ignored) {
        }
        if (playerView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) playerView;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = vg.getChildAt(i);
                if (c != null && c.getClass().getName().contains("AspectRatio")) {
                    return c;
                }
            }
            if (vg.getChildCount() > 0) {
                return vg.getChildAt(0);
            }
        }
        return playerView;
    }

    /**
     * Row 0 is always Auto and clears any video override; row i selects tracks[i-1]. The button
     * shows the chosen label.
     */
    private void showQualityPicker() {
        final java.util.ArrayList<TrackChoice> tracks = listTracks(TRACK_TYPE_VIDEO);
        java.util.ArrayList<CharSequence> labels = new java.util.ArrayList<>();
        labels.add("Auto");
        for (int i = 0; i < tracks.size(); i++) {
            labels.add(tracks.get(i).label);
        }
        new AlertDialog.Builder(activity)
                .setTitle("Qualidade")
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                    if (which == 0) {
                        setTrackOverride(TRACK_TYPE_VIDEO, null);
                        if (qualityView != null) {
                            qualityView.setText("Auto");
                        }
                    } else {
                        int idx = which - 1;
                        if (idx < tracks.size()) {
                            TrackChoice t = tracks.get(idx);
                            setTrackOverride(TRACK_TYPE_VIDEO, t);
                            if (qualityView != null) {
                                qualityView.setText(t.label);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Subtitles get an Off row first, so their row i maps to tracks[i-1], while audio rows map
     * directly. Only audio can end up with an empty list, which shows a toast.
     */
    private void showTrackPicker(final boolean audio) {
        final int type = audio ? TRACK_TYPE_AUDIO : TRACK_TYPE_TEXT;
        final java.util.ArrayList<TrackChoice> tracks = listTracks(type);
        java.util.ArrayList<CharSequence> labels = new java.util.ArrayList<>();
        if (!audio) {
            labels.add("Desligado");
        }
        for (int i = 0; i < tracks.size(); i++) {
            labels.add(tracks.get(i).label);
        }
        if (labels.isEmpty()) {
            Toast.makeText(activity,
                    audio ? "Sem faixas de áudio." : "Sem legendas.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(audio ? "Áudio" : "Legendas")
                .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                    if (!audio && which == 0) {
                        setTrackOverride(type, null);
                        Toast.makeText(activity, "Legendas desligadas", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // For audio the row index is the track index; for subtitles the Off row shifts
                    // it by one.
                    int idx = audio ? which : which - 1;
                    if (idx >= 0 && idx < tracks.size()) {
                        setTrackOverride(type, tracks.get(idx));
                    }
                })
                .show();
    }

    /**
     * media3 C.TRACK_TYPE_VIDEO value.
     */
    private static final int TRACK_TYPE_VIDEO = 2;

    /**
     * One selectable track: the group object as the player returned it, the track index inside
     * that group, and the label shown in the picker.
     */
    private static final class TrackChoice {
        final Object group;
        final int trackIndex;
        final String label;

        TrackChoice(Object group, int trackIndex, String label) {
            this.group = group;
            this.trackIndex = trackIndex;
            this.label = label;
        }
    }

    /**
     * Tries the media3 getCurrentTracks().getGroups() API first and skips tracks marked
     * unsupported. Only when that yields nothing does it fall back to getCurrentTrackGroups(),
     * with its length/type fields and getFormat. Labels are numbered across all groups.
     */
    private java.util.ArrayList<TrackChoice> listTracks(int trackType) {
        java.util.ArrayList<TrackChoice> out = new java.util.ArrayList<>();
        Object player = getPlayer();
        if (player == null) {
            return out;
        }
        try {
            Object tracks = player.getClass().getMethod("getCurrentTracks").invoke(player);
            Object groups = tracks.getClass().getMethod("getGroups").invoke(tracks);
            int gn = collSize(groups);
            for (int gi = 0; gi < gn; gi++) {
                Object group = collGet(groups, gi);
                if (group == null) {
                    continue;
                }
                int gt = ((Integer) group.getClass().getMethod("getType").invoke(group)).intValue();
                if (gt != trackType) {
                    continue;
                }
                int tn = trackCount(group);
                for (int ti = 0; ti < tn; ti++) {
                    boolean supported = true;
                    try {
                        Object sup = group.getClass().getMethod("isTrackSupported", int.class)
                                .invoke(group, ti);
                        // Counts as supported unless the call returns exactly false, so a failed
                        // or missing check keeps the track.
                        supported = !Boolean.FALSE.equals(sup);
                    } catch (Throwable ignored) {
                    }
                    if (!supported) {
                        continue;
                    }
                    Object fmt = null;
                    try {
                        fmt = group.getClass().getMethod("getTrackFormat", int.class)
                                .invoke(group, ti);
                    } catch (Throwable ignored) {
                    }
                    // out.size()+1 gives the next number across groups, for example Faixa 3 for
                    // the third unlabeled track found.
                    String label = formatLabel(fmt, trackType, out.size() + 1);
                    out.add(new TrackChoice(group, ti, label));
                }
            }
        } catch (Throwable ignored) {
        }
        if (!out.isEmpty()) {
            return out;
        }
        try {
            Object groups = player.getClass().getMethod("getCurrentTrackGroups").invoke(player);
            if (groups == null) {
                return out;
            }
            int gn = groups.getClass().getField("length").getInt(groups);
            for (int gi = 0; gi < gn; gi++) {
                Object group = groups.getClass().getMethod("get", int.class).invoke(groups, gi);
                if (group == null) {
                    continue;
                }
                int gt = group.getClass().getField("type").getInt(group);
                if (gt != trackType) {
                    continue;
                }
                int tn = group.getClass().getField("length").getInt(group);
                for (int ti = 0; ti < tn; ti++) {
                    Object fmt = group.getClass().getMethod("getFormat", int.class)
                            .invoke(group, ti);
                    String label = formatLabel(fmt, trackType, out.size() + 1);
                    out.add(new TrackChoice(group, ti, label));
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Tries, in order, the wrapped media track group's length field, a length field, a length()
     * method and getLength(). Returns 0 when all of them fail, so the group then adds no choices.
     */
    private static int trackCount(Object trackGroup) {
        try {
            Object media = trackGroup.getClass().getMethod("getMediaTrackGroup").invoke(trackGroup);
            return media.getClass().getField("length").getInt(media);
        } catch (Throwable ignored) {
        }
        try {
            return trackGroup.getClass().getField("length").getInt(trackGroup);
        } catch (Throwable ignored) {
        }
        try {
            return ((Integer) trackGroup.getClass().getMethod("length").invoke(trackGroup)).intValue();
        } catch (Throwable ignored) {
        }
        try {
            return ((Integer) trackGroup.getClass().getMethod("getLength").invoke(trackGroup)).intValue();
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Label order: the format's label, then its language, then for video a height bucket, then a
     * numbered fallback. Heights of 2160, 1080 and 720 give UHD, FHD and HD, and 480 gives 480p.
     */
    private static String formatLabel(Object format, int trackType, int index) {
        if (format == null) {
            return "Faixa " + index;
        }
        try {
            Object label = format.getClass().getField("label").get(format);
            if (label != null && String.valueOf(label).trim().length() > 0) {
                return String.valueOf(label);
            }
        } catch (Throwable ignored) {
        }
        try {
            Object lang = format.getClass().getField("language").get(format);
            if (lang != null && String.valueOf(lang).trim().length() > 0) {
                return String.valueOf(lang);
            }
        } catch (Throwable ignored) {
        }
        if (trackType == TRACK_TYPE_VIDEO) {
            try {
                int h = format.getClass().getField("height").getInt(format);
                if (h >= 2160) {
                    return "UHD";
                }
                if (h >= 1080) {
                    return "FHD";
                }
                if (h >= 720) {
                    return "HD";
                }
                if (h > 0) {
                    return h + "p";
                }
            } catch (Throwable ignored) {
            }
        }
        return "Faixa " + index;
    }

    /**
     * Rebuilds the player's track selection parameters. It clears overrides of the type, then
     * either turns the type off (for video, re-enables it for automatic choice) or enables it with
     * a one-track override.
     */
    private void setTrackOverride(int trackType, TrackChoice choice) {
        Object player = getPlayer();
        if (player == null) {
            return;
        }
        try {
            Object params = player.getClass().getMethod("getTrackSelectionParameters").invoke(player);
            Object builder = params.getClass().getMethod("buildUpon").invoke(params);
            builder.getClass().getMethod("clearOverridesOfType", int.class)
                    .invoke(builder, trackType);
            if (choice == null) {
                builder.getClass().getMethod("setTrackTypeDisabled", int.class, boolean.class)
                        .invoke(builder, trackType, trackType != TRACK_TYPE_VIDEO);
            } else {
                builder.getClass().getMethod("setTrackTypeDisabled", int.class, boolean.class)
                        .invoke(builder, trackType, Boolean.FALSE);
                Object group = choice.group;
                try {
                    // A Tracks.Group is unwrapped to its media TrackGroup, which the override
                    // constructor needs; a plain TrackGroup makes this call fail and is used as it
                    // is.
                    group = choice.group.getClass().getMethod("getMediaTrackGroup").invoke(choice.group);
                } catch (Throwable ignored) {
                }
                Class<?> overrideCls = Class.forName("androidx.media3.common.TrackSelectionOverride");
                java.util.ArrayList<Integer> indices = new java.util.ArrayList<>();
                indices.add(choice.trackIndex);
                Object override = overrideCls
                        .getConstructor(Class.forName("androidx.media3.common.TrackGroup"), List.class)
                        .newInstance(group, indices);
                builder.getClass().getMethod("addOverride", overrideCls).invoke(builder, override);
            }
            Object newParams = builder.getClass().getMethod("build").invoke(builder);
            player.getClass().getMethod("setTrackSelectionParameters",
                    Class.forName("androidx.media3.common.TrackSelectionParameters"))
                    .invoke(player, newParams);
        } catch (Throwable t) {
            // On failure, the unchanged parameters are pushed back through any one-argument
            // setTrackSelectionParameters, and the error is logged.
            try {
                Object params = player.getClass().getMethod("getTrackSelectionParameters").invoke(player);
                Object builder = params.getClass().getMethod("buildUpon").invoke(params);
                Object newParams = builder.getClass().getMethod("build").invoke(builder);
                Method set = null;
                for (Method m : player.getClass().getMethods()) {
                    if ("setTrackSelectionParameters".equals(m.getName())
                            && m.getParameterTypes().length == 1) {
                        set = m;
                        break;
                    }
                }
                if (set != null) {
                    set.invoke(player, newParams);
                }
            } catch (Throwable ignored) {
            }
            android.util.Log.w("XPlayVodPlayer", "setTrackOverride failed", t);
        }
    }

    /**
     * Size of a Collection directly, or through a reflective size(); 0 when neither works.
     */
    private static int collSize(Object coll) {
        if (coll instanceof java.util.Collection) {
            return ((java.util.Collection<?>) coll).size();
        }
        try {
            return ((Integer) coll.getClass().getMethod("size").invoke(coll)).intValue();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Element of a List directly, or through a reflective get(int); null when that throws.
     */
    private static Object collGet(Object coll, int index) {
        if (coll instanceof List) {
            return ((List<?>) coll).get(index);
        }
        try {
            return coll.getClass().getMethod("get", int.class).invoke(coll, index);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the activity's playerView field first, then falls back to a view with the resource id
     * named playerView.
     */
    private View playerView() {
        try {
            Field f = activity.getClass().getDeclaredField("playerView");
            f.setAccessible(true);
            Object pv = f.get(activity);
            if (pv instanceof View) {
                return (View) pv;
            }
        } catch (Throwable ignored) {
        }
        try {
            int id = activity.getResources()
                    .getIdentifier("playerView", "id", activity.getPackageName());
            return activity.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void attachEndedListener() {
        detachEndedListener();
        Object player = getPlayer();
        if (player == null) {
            return;
        }
        try {
            // Marker only; the ended state is detected by polling in maybeAutoNext.
            endedListener = Boolean.TRUE;
        } catch (Throwable ignored) {
        }
    }

    private void detachEndedListener() {
        endedListener = null;
    }

    /**
     * Uses playWhenReady as "playing" and sets it to the opposite. Pausing also forces a progress
     * save.
     */
    private void togglePlayPause() {
        Object player = getPlayer();
        if (player == null) {
            return;
        }
        try {
            boolean playing = isPlaying();
            player.getClass().getMethod("setPlayWhenReady", boolean.class)
                    .invoke(player, !playing);
            if (playPauseView != null) {
                playPauseView.setText(playing ? "Reproduzir" : "Pausar");
            }
            if (playing) {
                saveProgress(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds on the pending target when one exists, so quick presses add up before the player
     * catches up: pending 60 000 plus two +10 s presses gives 70 000, then 80 000. Returns the
     * clamped target for the feedback bubble.
     */
    private long seekBy(long deltaMs) {
        long base = pendingSeekMs >= 0 ? pendingSeekMs : getPosition();
        long target = base + deltaMs;
        long d = getDuration();
        if (d > 0) {
            target = Math.max(0, Math.min(d, target));
        } else {
            target = Math.max(0, target);
        }
        seekTo(target);
        return target;
    }

    private void seekTo(long posMs) {
        seekTo(posMs, true);
    }

    /**
     * Stops any live engine on the holder, clamps the target, drops a pending debounce, locks the
     * UI on the target, then seeks with seekTo(long) or else seekTo(0, position). autoPlay false
     * keeps the player paused, which the gate's resume seek relies on.
     */
    private void seekTo(long posMs, boolean autoPlay) {
        stopLiveEngineIfPresent();
        Object player = getPlayer();
        if (player == null) {
            return;
        }
        long d = getDuration();
        long p = Math.max(0L, posMs);
        if (d > 0L) {
            p = Math.min(d, p);
        }
        MAIN.removeCallbacks(debouncedSeekRunnable);
        debouncedSeekTarget = -1L;
        scrubbing = true;
        // Lock UI on target immediately — hides native seek jitter while player catches up.
        lockSeekUi(p);
        boolean ok = false;
        try {
            player.getClass().getMethod("seekTo", long.class).invoke(player, p);
            ok = true;
        } catch (Throwable ignored) {
            try {
                player.getClass().getMethod("seekTo", int.class, long.class)
                        .invoke(player, 0, p);
                ok = true;
            } catch (Throwable ignored2) {
            }
        }
        if (!ok) {
            android.util.Log.w("XPlayVod", "seekTo failed target=" + p);
        }
        if (autoPlay) {
            setPlayWhenReady(true);
        }
    }

    /**
     * Resets every gate and failure flag and pauses the player, then shows the loaders and polls
     * at once. A resume point counts as already reached when the position lies from 1.5 s before
     * it to 2.5 s after it: resume 120 000 with the player at 119 000 needs no seek.
     */
    private void startBufferGate(int gen, long resumeMs) {
        bufferGateGen++;
        final int gateSession = bufferGateGen;
        bufferGateActive = true;
        playbackReleased = false;
        unavailableVisible = false;
        extFailoverTried = false;
        rebufferStuckSince = 0L;
        firstFrameConfirmed = false;
        playbackReleasedAt = 0L;
        releaseAnchorPosMs = -1L;
        MAIN.removeCallbacks(postReleaseWatchdog);
        long start = getPosition();
        boolean alreadyAtResume = resumeMs >= MIN_RESUME_MS
                && start >= resumeMs - 1_500L
                && start <= resumeMs + 2_500L;
        // Without a resume point there is nothing to seek, so the seek counts as done.
        resumeSeekApplied = alreadyAtResume || resumeMs < MIN_RESUME_MS;
        bufferGateStartedAt = SystemClock.elapsedRealtime();
        pendingResumeMs = resumeMs;
        resumeOffered = resumeMs < MIN_RESUME_MS || alreadyAtResume;
        setPlayWhenReady(false);
        showChannelLoader();
        showLoadingChrome();
        MAIN.removeCallbacks(bufferGateRunnable);
        MAIN.post(bufferGateRunnable);
        android.util.Log.i(
                "XPlayVod",
                "bufferGate start resumeMs=" + resumeMs
                        + " alreadySeek=" + alreadyAtResume
                        + " target=" + bufferTargetMs()
                        + " showGen=" + gen
                        + " gateGen=" + gateSession);
    }

    /**
     * Ends the gate and hides the load overlay; with play true it also marks playback released and
     * starts the player.
     */
    private void stopBufferGate(boolean play) {
        bufferGateActive = false;
        MAIN.removeCallbacks(bufferGateRunnable);
        hideLoadOverlay();
        if (play) {
            playbackReleased = true;
            setPlayWhenReady(true);
        }
    }

    /**
     * Cancelled and cleared by show and teardown.
     */
    private java.lang.Runnable pendingResumeRunnable;

    /**
     * One gate step. It checks for errors, performs the resume seek if owed, waits for readiness
     * or the 8 s force release, then waits for a first frame. Failures hand over to the catalog's
     * failover or to the unavailable panel, and each branch either re-posts itself or ends the
     * loop.
     */
    private void pollBufferGate() {
        if (unavailableVisible) {
            return;
        }
        // When playback has gone inactive or the gate was stopped elsewhere, the loop ends and the
        // overlay is hidden.
        if (!bufferGateActive || !VodCatalogController.isPlaybackActive()) {
            bufferGateActive = false;
            if (!unavailableVisible) {
                hideLoadOverlay();
            }
            return;
        }
        // A player error tries one catalog failover; if none starts, the unavailable panel shows.
        if (hasPlayerError()) {
            if (tryExtFailoverOnce()) {
                return;
            }
            showUnavailableInternal();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - bufferGateStartedAt;
        long dur = getDuration();
        if (dur > 0L) {
            streamReadyForSave = true;
        }

        showChannelLoader();
        showLoadingChrome();

        // Resume seek: waits up to 2.5 s for a duration, clamps the target to it when known, seeks
        // paused and polls again after 180 ms.
        if (!resumeSeekApplied && pendingResumeMs >= MIN_RESUME_MS) {
            if (dur <= 0L && elapsed < RESUME_DURATION_WAIT_MS) {
                MAIN.postDelayed(bufferGateRunnable, BUFFER_POLL_MS);
                return;
            }
            resumeSeekApplied = true;
            resumeOffered = true;
            long resumeTarget = pendingResumeMs;
            if (dur > 0L) {
                resumeTarget = Math.min(dur, resumeTarget);
            }
            seekTo(resumeTarget, false);
            setPlayWhenReady(false);
            showSeekFeedback(formatTime(resumeTarget));
            // Let the player re-anchor near resume point before readiness sampling.
            MAIN.postDelayed(bufferGateRunnable, RESUME_SEEK_SETTLE_MS);
            return;
        }

        long ahead = getBufferedAheadMs();
        int state = getPlaybackState();
        int bp = getBufferedPercentage();
        long target = bufferTargetMs();
        if (dur > 0L) {
            // Near the end the target shrinks to what is left. Duration 600 000 at 599 000 leaves
            // 1 000, under 1 200, so the target is 1 000; a tail of 300 would be raised to the 700
            // floor.
            long tailMs = Math.max(0L, dur - (pendingSeekMs >= 0 ? pendingSeekMs : getPosition()));
            if (tailMs > 0L && tailMs < target) {
                target = Math.max(BUFFER_MIN_AHEAD_MS, tailMs);
            }
        }
        // Ready when the full target is buffered, or, with the player READY, when any of these
        // holds: 800 ms ahead, 700 ms ahead after 400 ms of gate, a buffered percentage of at
        // least 3, or any data ahead after 700 ms.
        boolean ready = ahead >= target
                || (state == STATE_READY && ahead >= BUFFER_READY_AHEAD_MS)
                || (state == STATE_READY && ahead >= BUFFER_MIN_AHEAD_MS
                && elapsed >= 400L)
                || (state == STATE_READY && bp >= 3)
                || (state == STATE_READY && elapsed >= 700L && ahead > 0L);

        // Before release, the gate keeps polling until ready or until 8 s, then releases and keeps
        // polling for the first frame.
        if (!playbackReleased) {
            if (ready) {
                releaseBufferGateAndPlay();
                MAIN.postDelayed(bufferGateRunnable, BUFFER_POLL_MS);
                return;
            }
            if (elapsed >= BUFFER_FORCE_PLAY_MS) {
                android.util.Log.w(
                        "XPlayVod",
                        "bufferGate force-release ahead=" + ahead
                                + " state=" + state + " bp=" + bp);
                releaseBufferGateAndPlay();
                MAIN.postDelayed(bufferGateRunnable, BUFFER_POLL_MS);
                return;
            }
            MAIN.postDelayed(bufferGateRunnable, BUFFER_POLL_MS);
            return;
        }

        maybeConfirmFirstFrame();
        if (firstFrameConfirmed) {
            finishBufferGateUi();
            return;
        }
        // A fallback first-frame test: READY, set to play, at least 700 ms ahead, and 280 ms since
        // release.
        boolean visuallyStarted = state == STATE_READY
                && isPlaying()
                && ahead >= BUFFER_MIN_AHEAD_MS
                && (now - playbackReleasedAt) >= 280L;
        if (visuallyStarted) {
            firstFrameConfirmed = true;
            finishBufferGateUi();
            return;
        }

        // Fails only once 7 s have passed since release and 8 s since the gate started. It fails
        // at once if there is an error or nothing buffered, or at 13 s since release in any case.
        long sincePlay = now - playbackReleasedAt;
        if (sincePlay >= POST_RELEASE_VERIFY_MS && elapsed >= BUFFER_FORCE_PLAY_MS) {
            if (hasPlayerError() || getBufferedAheadMs() <= 0L) {
                if (tryExtFailoverOnce()) {
                    return;
                }
                showUnavailableInternal();
                return;
            }
            if (sincePlay >= POST_RELEASE_VERIFY_MS + 6_000L) {
                if (tryExtFailoverOnce()) {
                    return;
                }
                showUnavailableInternal();
                return;
            }
        }
        MAIN.postDelayed(bufferGateRunnable, BUFFER_POLL_MS);
    }

    /**
     * Returns true only when the catalog reports it started a failover; callers then stop the
     * loop, since the new media runs its own gate.
     */
    private boolean tryExtFailoverOnce() {
        try {
            if (VodCatalogController.tryExtensionFailover(activity)) {
                extFailoverTried = true;
                android.util.Log.w("XPlayVod", "bufferGate → ext failover");
                return true;
            }
        } catch (Throwable t) {
            android.util.Log.w("XPlayVod", "ext failover", t);
        }
        return false;
    }

    /**
     * Repeat calls only set the player to play again. The first call records the release time and
     * anchor position, starts the player and arms the 7 s watchdog.
     */
    private void releaseBufferGateAndPlay() {
        if (playbackReleased) {
            setPlayWhenReady(true);
            return;
        }
        playbackReleased = true;
        firstFrameConfirmed = false;
        playbackReleasedAt = SystemClock.elapsedRealtime();
        releaseAnchorPosMs = getPosition();
        setPlayWhenReady(true);
        showChannelLoader();
        showLoadingChrome();
        MAIN.removeCallbacks(postReleaseWatchdog);
        MAIN.postDelayed(postReleaseWatchdog, POST_RELEASE_VERIFY_MS);
        long ahead = getBufferedAheadMs();
        android.util.Log.i("XPlayVod", "bufferGate play released ahead=" + ahead);
        try {
            VodPlayMetrics.onGateRelease(ahead, getPlaybackState());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ends the gate for good: stops polling and the watchdog, keeps the player playing, records
     * the first frame and hides the loaders and chrome.
     */
    private void finishBufferGateUi() {
        bufferGateActive = false;
        MAIN.removeCallbacks(bufferGateRunnable);
        MAIN.removeCallbacks(postReleaseWatchdog);
        setPlayWhenReady(true);
        try {
            VodPlayMetrics.onFirstFrame();
        } catch (Throwable ignored) {
        }
        onPlaybackVisuallyStarted();
    }

    /**
     * Confirms a first frame when the position has moved more than 600 ms past the release anchor
     * (anchor 120 000, position 120 601), or when the player is READY, set to play, has at least
     * 700 ms ahead and 500 ms have passed since release.
     */
    private void maybeConfirmFirstFrame() {
        if (!playbackReleased || firstFrameConfirmed || unavailableVisible) {
            return;
        }
        long pos = getPosition();
        if (releaseAnchorPosMs < 0L) {
            releaseAnchorPosMs = pos;
        }
        if (pos > releaseAnchorPosMs + 600L) {
            firstFrameConfirmed = true;
            return;
        }
        int state = getPlaybackState();
        long ahead = getBufferedAheadMs();
        if (state == STATE_READY && ahead >= BUFFER_MIN_AHEAD_MS && isPlaying()) {
            long since = SystemClock.elapsedRealtime() - playbackReleasedAt;
            if (since >= 500L) {
                firstFrameConfirmed = true;
            }
        }
    }

    /**
     * Watchdog check 7 s after release: an error shows the panel, a confirmed frame finishes the
     * gate, and an active gate is left to its own polling. Otherwise one failover is tried before
     * the panel shows.
     */
    private void verifyPostReleaseOrFail() {
        if (unavailableVisible || !playbackReleased || firstFrameConfirmed) {
            return;
        }
        if (!VodCatalogController.isPlaybackActive()) {
            return;
        }
        if (hasPlayerError()) {
            showUnavailableInternal();
            return;
        }
        maybeConfirmFirstFrame();
        if (firstFrameConfirmed) {
            finishBufferGateUi();
            return;
        }
        if (bufferGateActive) {
            return;
        }
        if (tryExtFailoverOnce()) {
            return;
        }
        android.util.Log.w("XPlayVod", "postRelease verify failed → unavailable");
        showUnavailableInternal();
    }

    /**
     * Called by the tick after release. It starts a stall clock when the player, set to play after
     * the first frame, is BUFFERING with less than 700 ms ahead, clears the clock when data
     * returns, and shows the panel after 15 s dry.
     */
    private void maybeHandleRebuffer() {
        if (!playbackReleased || bufferGateActive || unavailableVisible) {
            return;
        }
        if (hasPlayerError()) {
            showUnavailableInternal();
            return;
        }
        if (!isPlaying()) {
            return;
        }
        int state = getPlaybackState();
        if (state != STATE_BUFFERING) {
            // Leaving BUFFERING ends a recorded stall for the metrics and hides any load overlay
            // still showing after the first frame.
            if (rebufferStuckSince > 0L) {
                try {
                    VodPlayMetrics.onRebufferEnd();
                } catch (Throwable ignored) {
                }
            }
            rebufferStuckSince = 0L;
            if (firstFrameConfirmed && loadOverlay != null
                    && loadOverlay.getVisibility() == View.VISIBLE && !bufferGateActive && !unavailableVisible) {
                hideLoadOverlay();
            }
            return;
        }
        if (!firstFrameConfirmed) {
            return;
        }
        if (getBufferedAheadMs() < BUFFER_MIN_AHEAD_MS) {
            if (rebufferStuckSince <= 0L) {
                try {
                    VodPlayMetrics.onRebufferStart();
                } catch (Throwable ignored) {
                }
                rebufferStuckSince = SystemClock.elapsedRealtime();
            } else if (SystemClock.elapsedRealtime() - rebufferStuckSince >= REBUFFER_FAIL_MS) {
                // Don't blank the whole screen on minor stalls — only fail if it stays dry.
                showUnavailableInternal();
                return;
            }
        } else {
            if (rebufferStuckSince > 0L) {
                try {
                    VodPlayMetrics.onRebufferEnd();
                } catch (Throwable ignored) {
                }
            }
            rebufferStuckSince = 0L;
        }
        // Native spinners + speed tag only.
        showChannelLoader();
    }

    /**
     * Uses the 1.6 s target when UiPerfMode reports a stick-class, memory-tight or low-end device,
     * and 1.2 s otherwise or if the check throws.
     */
    private static long bufferTargetMs() {
        try {
            if (UiPerfMode.isFireStickFamily()
                    || UiPerfMode.isMemoryTightBox()
                    || UiPerfMode.isLowEnd()) {
                return BUFFER_TARGET_STICK_MS;
            }
            return BUFFER_TARGET_MS;
        } catch (Throwable ignored) {
        }
        return BUFFER_TARGET_MS;
    }

    /** Before readiness / during rebuffer: native + speed only — no loader or chrome. */
    private void showChannelLoader() {
        if (unavailableVisible) {
            return;
        }
        // Loading phase: speed/spinners only. Player error → uma mensagem (unavailable).
        if (loadProgressBox != null) {
            loadProgressBox.setVisibility(View.GONE);
        }
        if (loadFailBox != null) {
            loadFailBox.setVisibility(View.GONE);
        }
        if (loadOverlay != null) {
            loadOverlay.setVisibility(View.GONE);
        }
        try {
            VodCatalogController.showNativeBufferSpinners(activity);
        } catch (Throwable ignored) {
        }
        try {
            LiveAdaptiveSpeedOverlay.attach(activity);
        } catch (Throwable ignored) {
        }
    }

    /** Show the chrome while stabilizing (resume / first play). */
    private void showLoadingChrome() {
        if (unavailableVisible) {
            return;
        }
        ensureUi();
        if (chrome == null) {
            return;
        }
        chromeVisible = true;
        chrome.setVisibility(View.VISIBLE);
        MAIN.removeCallbacks(hideRunnable);
        try {
            syncFromPlayer();
        } catch (Throwable ignored) {
        }
        if (root != null) {
            try {
                root.setFocusable(false);
                root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            } catch (Throwable ignored) {
            }
        }
    }

    /** First frame(s) visible — keep playing, hide overlays and chrome. */
    private void onPlaybackVisuallyStarted() {
        setPlayWhenReady(true);
        hideLoadOverlay();
        hideChrome();
    }

    /**
     * Hides the overlay, the progress box and the native spinners, but not the failure box. While
     * the panel shows it does nothing, so the panel cannot be cleared this way.
     */
    private void hideLoadOverlay() {
        if (unavailableVisible) {
            return;
        }
        if (loadOverlay != null) {
            loadOverlay.setVisibility(View.GONE);
        }
        if (loadProgressBox != null) {
            loadProgressBox.setVisibility(View.GONE);
        }
        try {
            VodCatalogController.hideNativeBufferSpinners(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the panel once; repeat calls return early. It stops the gate and watchdog, pauses the
     * player, shows the failure box above everything, hides the chrome and loaders, and posts
     * focus to retry.
     */
    private void showUnavailableInternal() {
        if (unavailableVisible) {
            return;
        }
        bufferGateActive = false;
        playbackReleased = false;
        unavailableVisible = true;
        rebufferStuckSince = 0L;
        firstFrameConfirmed = false;
        MAIN.removeCallbacks(bufferGateRunnable);
        MAIN.removeCallbacks(postReleaseWatchdog);
        setPlayWhenReady(false);
        ensureUi();
        if (root != null) {
            root.setVisibility(View.VISIBLE);
            root.bringToFront();
        }
        if (loadOverlay == null) {
            return;
        }
        if (loadProgressBox != null) {
            loadProgressBox.setVisibility(View.GONE);
        }
        if (loadFailBox != null) {
            loadFailBox.setVisibility(View.VISIBLE);
        }
        loadOverlay.setVisibility(View.VISIBLE);
        loadOverlay.bringToFront();
        try {
            if (chrome != null) {
                chrome.setVisibility(View.GONE);
            }
            chromeVisible = false;
        } catch (Throwable ignored) {
        }
        try {
            VodCatalogController.hideNativeBufferSpinners(activity);
        } catch (Throwable ignored) {
        }
        try {
            LiveAdaptiveSpeedOverlay.forceHide(activity);
        } catch (Throwable ignored) {
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (retryBtn != null) {
                    retryBtn.requestFocus();
                }
            }
        });
        android.util.Log.w("XPlayVod", "unavailable overlay shown");
    }

    /**
     * Clears the panel before asking the catalog to replay, so the new start's gate is not blocked
     * by unavailableVisible; if the request throws, the panel comes back.
     */
    private void retryUnavailable() {
        unavailableVisible = false;
        if (loadFailBox != null) {
            loadFailBox.setVisibility(View.GONE);
        }
        if (loadProgressBox != null) {
            loadProgressBox.setVisibility(View.GONE);
        }
        if (loadOverlay != null) {
            loadOverlay.setVisibility(View.GONE);
        }
        showChannelLoader();
        try {
            VodCatalogController.retryLastPlayback(activity);
        } catch (Throwable t) {
            android.util.Log.w("XPlayVod", "retryUnavailable", t);
            showUnavailableInternal();
        }
    }

    /**
     * Clears the flag, then leaves through the catalog's back handling, or its exitPlayback if
     * that throws.
     */
    private void leaveUnavailable() {
        unavailableVisible = false;
        try {
            VodCatalogController.handleBack(activity);
        } catch (Throwable t) {
            try {
                VodCatalogController.exitPlayback(activity);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * True when the player reports a non-null getPlayerError; false when there is no player or the
     * call fails.
     */
    private boolean hasPlayerError() {
        Object player = getPlayer();
        if (player == null) {
            return false;
        }
        try {
            Object err = player.getClass().getMethod("getPlayerError").invoke(player);
            return err != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shared play/pause switch for the gate and the UI; it has no effect when no player is found.
     */
    private void setPlayWhenReady(boolean play) {
        Object player = getPlayer();
        if (player == null) {
            return;
        }
        try {
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, play);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the player's total buffered duration. Otherwise it uses the buffered position minus
     * the current or pending position: buffered 130 000 with pending 120 000 gives 10 000. Nothing
     * ahead, or a failure, gives 0.
     */
    private long getBufferedAheadMs() {
        Object player = getPlayer();
        if (player == null) {
            return 0L;
        }
        long pos = getPosition();
        if (pendingSeekMs >= 0) {
            pos = pendingSeekMs;
        }
        try {
            Object buffered = player.getClass().getMethod("getTotalBufferedDuration").invoke(player);
            long buf = toLong(buffered);
            if (buf > 0L) {
                return buf;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object bp = player.getClass().getMethod("getBufferedPosition").invoke(player);
            long end = toLong(bp);
            return end > pos ? end - pos : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Clamped to 0..100; 0 when the player or the call is missing.
     */
    private int getBufferedPercentage() {
        Object player = getPlayer();
        if (player == null) {
            return 0;
        }
        try {
            Object bp = player.getClass().getMethod("getBufferedPercentage").invoke(player);
            if (bp instanceof Integer) {
                return Math.max(0, Math.min(100, (Integer) bp));
            }
            if (bp instanceof Long) {
                return (int) Math.max(0L, Math.min(100L, (Long) bp));
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Returns 0, which matches none of the STATE_* values, when the state cannot be read.
     */
    private int getPlaybackState() {
        Object player = getPlayer();
        if (player == null) {
            return 0;
        }
        try {
            Object st = player.getClass().getMethod("getPlaybackState").invoke(player);
            return st instanceof Integer ? (Integer) st : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Unboxes Long or Integer; any other value, including null, gives 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return 0L;
    }

    /** Stop the holder's live engine, if any, before seeking. */
    private void stopLiveEngineIfPresent() {
        try {
            Field fh = activity.getClass().getDeclaredField("playerHolder");
            fh.setAccessible(true);
            Object holder = fh.get(activity);
            if (holder == null) {
                return;
            }
            Field fe = holder.getClass().getDeclaredField("liveEngine");
            fe.setAccessible(true);
            Object engine = fe.get(holder);
            if (engine == null) {
                return;
            }
            engine.getClass().getMethod("stop").invoke(engine);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports playWhenReady, meaning the intent to play, not whether frames are moving; a READY
     * check is needed for that.
     */
    private boolean isPlaying() {
        Object player = getPlayer();
        if (player == null) {
            return false;
        }
        try {
            Object v = player.getClass().getMethod("getPlayWhenReady").invoke(player);
            return Boolean.TRUE.equals(v);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Current player position, or 0 when there is no player or the value is not numeric.
     */
    private long getPosition() {
        Object p = getPlayer();
        if (p == null) {
            return 0L;
        }
        try {
            Object v = p.getClass().getMethod("getCurrentPosition").invoke(p);
            if (v instanceof Long) {
                return (Long) v;
            }
            if (v instanceof Integer) {
                return ((Integer) v).longValue();
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    /**
     * Duration in ms; 0 means unknown, and every caller treats 0 as having no duration.
     */
    private long getDuration() {
        Object p = getPlayer();
        if (p == null) {
            return 0L;
        }
        try {
            Object v = p.getClass().getMethod("getDuration").invoke(p);
            long d = 0L;
            if (v instanceof Long) {
                d = (Long) v;
            } else if (v instanceof Integer) {
                d = ((Integer) v).longValue();
            }
            if (d < 0L || d == TIME_UNSET) {
                return 0L;
            }
            return d;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * The activity's playerHolder field by reflection, or null if it is missing.
     */
    private Object getHolder() {
        try {
            Field fh = activity.getClass().getDeclaredField("playerHolder");
            fh.setAccessible(true);
            return fh.get(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The holder's getPlayer() first, then the player view's getPlayer(), and null if neither
     * gives one.
     */
    private Object getPlayer() {
        Object h = getHolder();
        if (h != null) {
            try {
                Object p = h.getClass().getMethod("getPlayer").invoke(h);
                if (p != null) {
                    return p;
                }
            } catch (Throwable ignored) {
            }
        }
        View pv = playerView();
        if (pv != null) {
            try {
                return pv.getClass().getMethod("getPlayer").invoke(pv);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Formats ms as h:mm:ss from one hour up and mm:ss below it: 3 725 000 gives 1:02:05, 65 000
     * gives 01:05, and negative input gives 00:00.
     */
    private static String formatTime(long ms) {
        long totalSec = Math.max(0, ms) / 1000L;
        long h = totalSec / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * The dock's next-episode button; its visibility follows nextEpisodeId.
     */
    private TextView nextView;
}
