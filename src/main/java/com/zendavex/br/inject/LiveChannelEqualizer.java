/*
 * Draws a small four-bar indicator inside the list row of the channel that the host activity's
 * player is playing, and keeps it in step with playback. A player listener is added by reflection
 * through the activity's playerHolder field. Its events go to queueRefresh, which merges them into
 * one main-thread refreshSnap. refreshSnap reads the media URL and the playback state, picks the
 * shown stream id and mode, and re-applies the mode only on equalizers bound to the old or the new
 * stream. bindRow and clearRow record each row's stream id in ROW_IDS and create or reset that
 * row's equalizer. One shared handler pulse invalidates the live-mode views while any of them is
 * visible.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Live stream status indicator on the channel row next to the name.
 * - Live playing: animated equalizer bars.
 * - Buffering on the stream that was already playing: static bars.
 * Size is fixed at 16dp (see {@link #place}).
 */
public final class LiveChannelEqualizer extends View {

    /**
     * All bars share one colour; the length of BAR_COLORS (four) sets the bar count in onDraw.
     */
    private static final int BAR_COLOR = 0xFF60A5FA;
    private static final int[] BAR_COLORS = {BAR_COLOR, BAR_COLOR, BAR_COLOR, BAR_COLOR};
    /** Mode: hidden, live (equalizer), hold (static bars). */
    private static final int MODE_HIDDEN = 0;
    private static final int MODE_LIVE = 1;
    private static final int MODE_HOLD = 2;

    /** Media3 Player playback states. */
    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    /**
     * Gap between pulse invalidations: 33 ms is about 30 frames per second, and the 40 ms lite
     * value (25 per second) is used when any UiPerfMode flag is set.
     */
    private static final long PULSE_MS = 33L;
    private static final long PULSE_MS_LITE = 40L;

    /**
     * Cached once so onDraw, shiftName and place can turn dp into pixels.
     */
    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Stream id of the row this view sits in. Integer.MIN_VALUE means unbound, and it is the "no
     * stream" value throughout.
     */
    private int streamId = Integer.MIN_VALUE;
    private int mode = MODE_HIDDEN;

    /**
     * Length of one full wave cycle; each bar's sine is offset by a further 1.35 radians.
     */
    private static final long WAVE_PERIOD_MS = 1100L;

    /**
     * Starts GONE, non-focusable and hidden from accessibility so it never takes D-pad focus;
     * apply makes it visible later.
     */
    public LiveChannelEqualizer(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setStyle(Paint.Style.FILL);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(View.GONE);
    }

    // ───── Shared state ─────

    private static final ArrayList<LiveChannelEqualizer> ATTACHED = new ArrayList<LiveChannelEqualizer>();
    /**
     * Main-thread handler shared by the pulse, the merged refresh and the delayed low-end show.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Kept together with hookedPlayer so a later ensureListener can remove this proxy from the old
     * player before hooking a new one.
     */
    private static Object listenerProxy;
    private static Object hookedPlayer;
    private static WeakReference<Activity> hostRef = new WeakReference<Activity>(null);
    /**
     * Last stream seen READY and playing. Buffering on that same stream then shows hold bars
     * instead of hiding.
     */
    private static int readyStreamId = Integer.MIN_VALUE;
    /**
     * Current result of refreshSnap. It is reset to MIN_VALUE whenever shownMode is hidden.
     */
    private static int shownStreamId = Integer.MIN_VALUE;
    private static int shownMode = MODE_HIDDEN;
    /**
     * At most one refresh runnable is pending at a time; showPosted does the same for the delayed
     * low-end show.
     */
    private static boolean refreshQueued;
    private static boolean showPosted;
    /** Bound list rows (view -> stream id). */
    private static final WeakHashMap<View, Integer> ROW_IDS =
            new WeakHashMap<View, Integer>();

    // ───── Public API ─────

    public static void onLiveBrowseShown(Activity act) {
        if (act == null) return;
        try {
            // The host is held weakly, so a pending refresh does not keep a finished activity
            // alive.
            hostRef = new WeakReference<Activity>(act);
            ensureListener(act);
            // Refreshing at once marks a stream that is already playing without waiting for a
            // player event.
            queueRefresh();
        } catch (Throwable ignored) {}
    }

    public static void bindRow(View convertView, Object item) {
        // Every error is swallowed, so binding a list row never fails because of the indicator.
        try { bindRowInner(convertView, item); } catch (Throwable ignored) {}
    }

    private static void bindRowInner(View convertView, Object item) {
        // Only RelativeLayout rows are handled, because place positions the view with
        // RelativeLayout rules.
        if (!(convertView instanceof RelativeLayout) || item == null) return;
        final int streamId = streamIdOf(item);
        // The id is recorded even when the row has no equalizer, so showOnPlayingRow can find the
        // row later. The weak map lets rows that are no longer referenced drop out.
        ROW_IDS.put(convertView, streamId);
        LiveChannelEqualizer eq = findEq((ViewGroup) convertView);
        // An equalizer is created here only for the row that matches the shown stream. Recycled
        // rows reuse the child that findEq finds.
        if (eq == null && streamId == shownStreamId && shownMode != MODE_HIDDEN) {
            eq = new LiveChannelEqualizer(convertView.getContext());
            eq.setId(View.generateViewId());
            place((RelativeLayout) convertView, eq);
        }
        if (eq != null) {
            // Rebound on every bind, because a recycled convertView may now show a different
            // channel.
            eq.streamId = streamId;
            eq.apply(streamId == shownStreamId ? shownMode : MODE_HIDDEN);
        }
        Activity act = activityOf(convertView.getContext());
        // Hooks the player from a bound row when no player has been hooked yet.
        if (act != null && hookedPlayer == null) {
            hostRef = new WeakReference<Activity>(act);
            ensureListener(act);
        }
        try {
            ensureRowLogo(act, (ViewGroup) convertView, item);
        } catch (Throwable ignored) {}
    }

    private static int cachedLogoId;

    /**
     * Loads the channel logo only when the ImageView lacks a usable bitmap. The URL comes first
     * from PosterUrlHelper, then from the item's getStreamIcon.
     */
    private static void ensureRowLogo(Activity act, ViewGroup row, Object stream) {
        if (row == null || stream == null) return;
        int logoId = idOf(row, "imgChannelLogo", false);
        if (logoId == 0) return;
        View v = row.findViewById(logoId);
        if (!(v instanceof ImageView)) return;
        ImageView iv = (ImageView) v;
        try {
            if (iv.getDrawable() instanceof BitmapDrawable) {
                android.graphics.Bitmap b =
                        ((BitmapDrawable) iv.getDrawable()).getBitmap();
                // A bitmap that is present and not recycled means the logo is already shown, so no
                // reload is started.
                if (b != null && !b.isRecycled()) return;
            }
        } catch (Throwable ignored) {}
        String url = null;
        try { url = PosterUrlHelper.resolve(act, stream); } catch (Throwable ignored) {}
        if (url == null || url.length() < 8) {
            try {
                Object raw = stream.getClass().getMethod("getStreamIcon").invoke(stream);
                if (raw != null) url = String.valueOf(raw);
            } catch (Throwable ignored) {}
        }
        if (url == null || url.length() < 8) return;
        ChannelLogoCache.loadInto(act, url, iv);
    }

    public static void clearRow(View convertView) {
        try { clearRowInner(convertView); } catch (Throwable ignored) {}
    }

    /**
     * streamId is reset so refreshSnap's owner check no longer matches this row's equalizer.
     */
    private static void clearRowInner(View convertView) {
        ROW_IDS.remove(convertView);
        if (!(convertView instanceof ViewGroup)) return;
        LiveChannelEqualizer eq = findEq((ViewGroup) convertView);
        if (eq == null) return;
        eq.streamId = Integer.MIN_VALUE;
        eq.apply(MODE_HIDDEN);
    }

    // ───── View lifecycle ─────

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration in ATTACHED lets refreshSnap and the pulse reach this view; the contains
        // check stops duplicates. The mode is then re-read from shared state, which may have
        // changed while the view was detached.
        if (!ATTACHED.contains(this)) ATTACHED.add(this);
        apply(streamId == shownStreamId ? shownMode : MODE_HIDDEN);
        if (mode == MODE_LIVE) syncAnimator();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mode == MODE_LIVE) syncAnimator();
    }

    @Override protected void onDetachedFromWindow() {
        // The view is removed before syncAnimator so the pulse stops if this was the last live
        // view.
        ATTACHED.remove(this);
        super.onDetachedFromWindow();
        syncAnimator();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == MODE_HIDDEN) return; // Never draw anything when hidden

        // Worked example at density 2 with a 16dp square (32 px): gap 2.8 px, each bar (32 − 8.4)
        // / 4 = 5.9 px wide, maxY = 30 px.
        final float w = getWidth(), h = getHeight();
        if (w < 2f || h < 2f) return;

        final int barCount = BAR_COLORS.length;
        final float barGap = 1.4f * density;
        final float barWidth = (w - barGap * (barCount - 1)) / barCount;
        final float maxY = h - 1f * density;

        // Wave position within the current period.
        final float phaseNow = (android.os.SystemClock.uptimeMillis() % WAVE_PERIOD_MS)
                / (float) WAVE_PERIOD_MS;

        for (int i = 0; i < barCount; i++) {
            final float level;
            if (mode == MODE_LIVE) {
                // ripple lies in [0, 1], so level lies in [0.28, 1.0]. At phase 0 bar 0 has sin 0
                // = 0, ripple 0.5 and level 0.64, which gives 19.2 px when maxY is 30.
                final double ripple = 0.5
                        + 0.5 * Math.sin(phaseNow * Math.PI * 2 + i * 1.35);
                level = (float) (0.28 + 0.72 * ripple);
            } else if (mode == MODE_HOLD) {
                // Hold mode uses fixed heights, so the bars stand still while the same stream
                // re-buffers.
                level = i == 0 ? 0.38f : i == 1 ? 0.55f : i == 2 ? 0.44f : 0.50f;
            } else {
                level = i == 0 ? 0.42f : i == 1 ? 0.72f : i == 2 ? 0.50f : 0.64f;
            }
            // Each bar is at least 2dp tall; level times maxY keeps 1dp of headroom under the top
            // edge.
            final float barH = Math.max(2f * density, level * maxY);
            final float x = i * (barWidth + barGap);
            // A corner radius of 45% of the bar width makes the bar ends almost fully round.
            final float r = barWidth * 0.45f;
            barPaint.setColor(BAR_COLORS[i]);
            // Bars are anchored to the bottom edge h and grow upward.
            canvas.drawRoundRect(x, h - barH, x + barWidth, h, r, r, barPaint);
        }
    }

    // ───── Internal: apply mode ─────

    private void apply(int newMode) {
        // With the mode unchanged nothing is redrawn, but a live view still makes sure the pulse
        // runs.
        if (mode == newMode) {
            if (newMode == MODE_LIVE) syncAnimator();
            return;
        }
        final boolean wasVisible = mode != MODE_HIDDEN;
        mode = newMode;
        final boolean nowVisible = mode != MODE_HIDDEN;
        if (wasVisible != nowVisible) {
            // The visibility change is posted to the view's queue. The runnable first checks that
            // the current mode still agrees with nowVisible, so a stale post cannot undo a newer
            // show or hide.
            post(new Runnable() { @Override public void run() {
                if ((mode != MODE_HIDDEN) != nowVisible) return;
                setVisibility(nowVisible ? View.VISIBLE : View.GONE);
                shiftName(nowVisible);
                // syncAnimator runs again here because the one below may still see the view GONE
                // and so not start the pulse.
                syncAnimator();
            }});
        } else {
            invalidate(); // redraw bars for the new mode
        }
        syncAnimator();
    }

    /** Push channel name when indicator visible, restore when hidden. */
    private void shiftName(boolean show) {
        // The name block moves right by 14dp while the indicator shows and goes back to 0 when
        // hidden. Translation moves it without a new layout pass.
        View block = nameBlock();
        if (block == null) return;
        float tx = show ? 14f * density : 0f;
        if (block.getTranslationX() != tx) block.setTranslationX(tx);
    }

    private static int cachedNameId;

    private View nameBlock() {
        ViewGroup row = parentRow();
        if (row == null) return null;
        // The true flag makes idOf use the cached name id rather than the logo id.
        int nameId = idOf(row, "txtChannelName", true);
        if (nameId == 0) return null;
        View name = row.findViewById(nameId);
        if (name == null || !(name.getParent() instanceof View)) return null;
        View block = (View) name.getParent();
        // Only the name view's parent is moved, and only when that parent is a direct child of
        // this row.
        return block.getParent() == row ? block : null;
    }

    private ViewGroup parentRow() {
        return getParent() instanceof ViewGroup ? (ViewGroup) getParent() : null;
    }

    // ───── Layout ─────

    /** Icon size is always a fixed 16dp square, placed after the channel logo. */
    private static void place(RelativeLayout row, LiveChannelEqualizer eq) {
        // The icon is vertically centred, placed after the logo with a 4dp start margin. When the
        // logo id is not found it is only centred.
        int streamTypeId = idOf(row, "imgChannelLogo", false);
        int sz = Math.round(16f * eq.density); // fixed icon height
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sz, sz);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        if (streamTypeId != 0) lp.addRule(RelativeLayout.END_OF, streamTypeId);
        lp.setMarginStart(Math.round(4f * eq.density));
        eq.setLayoutParams(lp);
        row.addView(eq);
    }

    /**
     * Only direct children are searched, and the first equalizer found is returned.
     */
    private static LiveChannelEqualizer findEq(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            if (c instanceof LiveChannelEqualizer) return (LiveChannelEqualizer) c;
        }
        return null;
    }

    // ───── Animation driver (single MAIN pulse) ─────

    private static boolean pulseRunning;
    private static Runnable pulseTick;

    /**
     * Starts the single pulse loop when any attached view is live, visible and attached, and
     * removes the pending tick when none is.
     */
    private static void syncAnimator() {
        boolean needed = false;
        for (int i = 0; i < ATTACHED.size(); i++) {
            LiveChannelEqualizer eq = ATTACHED.get(i);
            if (eq != null && eq.mode == MODE_LIVE && eq.getVisibility() == View.VISIBLE
                    && eq.isAttachedToWindow()) {
                needed = true;
                break;
            }
        }
        if (!needed) {
            pulseRunning = false;
            if (pulseTick != null) {
                try { MAIN.removeCallbacks(pulseTick); } catch (Throwable ignored) {}
            }
            return;
        }
        // pulseRunning stops a second loop from starting while one is already scheduled.
        if (pulseRunning) return;
        pulseRunning = true;
        // The interval is chosen once per start of the loop, not on each tick.
        final long delayMs = (UiPerfMode.isLowEnd()
                || UiPerfMode.isUserPerfMode()
                || UiPerfMode.isFireStickFamily()
                || UiPerfMode.isConstrained())
                ? PULSE_MS_LITE
                : PULSE_MS;
        pulseTick = new Runnable() {
            @Override public void run() {
                boolean any = false;
                // Animate all attached, visible equalizers in live mode.
                for (int i = ATTACHED.size() - 1; i >= 0; i--) {
                    LiveChannelEqualizer eq = ATTACHED.get(i);
                    if (eq != null && eq.mode == MODE_LIVE && eq.getVisibility() == View.VISIBLE
                            && eq.isAttachedToWindow()) {
                        any = true;
                        try { eq.postInvalidateOnAnimation(); }
                        catch (Throwable t) { try { eq.invalidate(); } catch (Throwable ignored) {} }
                    }
                }
                // The loop ends itself once no view qualifies.
                if (!any) { pulseRunning = false; return; }
                // Only the latest runnable reschedules, so a tick from a replaced runnable cannot
                // start a second chain.
                if (pulseTick == this) MAIN.postDelayed(this, delayMs);
            }
        };
        MAIN.post(pulseTick);
    }

    // ───── Player hook ─────

    private static void ensureListener(Activity act) {
        try {
            Object holder = resolvePlayer(act);
            if (holder == null || holder == hookedPlayer) return;
            // The interface is loaded by name, so this class has no compile-time dependency on the
            // player library.
            Class<?> playerListener = Class.forName("androidx.media3.common.Player$Listener");
            if (hookedPlayer != null && listenerProxy != null) {
                try {
                    Method remove = hookedPlayer.getClass().getMethod("removeListener", playerListener);
                    remove.invoke(hookedPlayer, listenerProxy);
                } catch (Throwable ignored) {}
            }
            Object proxy = Proxy.newProxyInstance(playerListener.getClassLoader(),
                    new Class<?>[] { playerListener }, new InvocationHandler() {
                @Override public Object invoke(Object p, Method m, Object[] a) {
                    // Object methods get identity semantics, so the player can compare and remove
                    // this proxy in its listener collection.
                    if (m.getDeclaringClass() == Object.class) {
                        String n = m.getName();
                        if ("hashCode".equals(n)) return System.identityHashCode(p);
                        if ("equals".equals(n)) return p == (a != null ? a[0] : null);
                        if ("toString".equals(n)) return "LiveChannelEqualizer";
                        return null;
                    }
                    try {
                        String n = m.getName();
                        // Only these five callbacks trigger a refresh. Every other listener method
                        // does nothing and returns null, as the callbacks are void.
                        if ("onPlaybackStateChanged".equals(n)
                                || "onIsPlayingChanged".equals(n)
                                || "onPlayerError".equals(n)
                                || "onMediaItemTransition".equals(n)
                                || "onPlayWhenReadyChanged".equals(n)) {
                            queueRefresh();
                        }
                    } catch (Throwable ignored) {}
                    return null;
                }
            });
            Method add = holder.getClass().getMethod("addListener", playerListener);
            add.invoke(holder, proxy);
            // Stored only after addListener succeeded; if any step throws, the previous hook state
            // is kept.
            listenerProxy = proxy;
            hookedPlayer = holder;
        } catch (Throwable ignored) {}
    }

    /**
     * A burst of player callbacks collapses into one refreshSnap on the main thread.
     */
    private static void queueRefresh() {
        if (refreshQueued) return;
        refreshQueued = true;
        MAIN.post(new Runnable() { @Override public void run() {
            // The flag is cleared before refreshing, so an event that arrives during the refresh
            // queues another one.
            refreshQueued = false;
            refreshSnap(hostRef.get());
        }});
    }

    /**
     * Derives the shown stream and mode from the player; when act is null, or any step throws, the
     * indicator is hidden.
     */
    private static void refreshSnap(Activity act) {
        int playingStreamId = Integer.MIN_VALUE;
        int newMode = MODE_HIDDEN;
        if (act != null) {
            try {
                Object player = resolvePlayer(act);
                if (player == null) {
                    readyStreamId = Integer.MIN_VALUE;
                } else {
                    String url = mediaUrl(player);
                    int urlStreamId = Integer.MIN_VALUE;
                    // The stream id comes from the last path segment of a live URL, falling back
                    // to the activity's currentStream. A non-live, non-null URL keeps MIN_VALUE,
                    // which hides the indicator.
                    if (url != null && LiveUrlPatterns.isLiveStreamUrl(url)) {
                        urlStreamId = streamIdFromUrl(url);
                        // Only use current stream if URL streamId is unknown.
                        if (urlStreamId == Integer.MIN_VALUE) {
                            urlStreamId = currentStreamId(act);
                        }
                    } else if (url == null) {
                        urlStreamId = currentStreamId(act);
                    }

                    int state = playbackState(player);
                    boolean isPlaying = isPlaying(player);
                    boolean hasError = player.getClass().getMethod("getPlayerError").invoke(player) != null;

                    // Example: state BUFFERING for stream 42 while readyStreamId is 17 resets
                    // readyStreamId. playingStreamId becomes 42 but the mode stays hidden, so
                    // shownStreamId becomes MIN_VALUE.
                    if (hasError || state == STATE_IDLE || state == STATE_ENDED
                            || urlStreamId == Integer.MIN_VALUE) {
                        readyStreamId = Integer.MIN_VALUE;
                    } else if (urlStreamId != readyStreamId && state == STATE_BUFFERING) {
                        // New stream buffering — hide equalizer.
                        readyStreamId = Integer.MIN_VALUE;
                        playingStreamId = urlStreamId;
                    } else if (state == STATE_READY && isPlaying) {
                        readyStreamId = urlStreamId;
                        playingStreamId = urlStreamId;
                        newMode = MODE_LIVE;
                    } else if (readyStreamId == urlStreamId
                            && (state == STATE_READY || state == STATE_BUFFERING)) {
                        // Stream was already playing — keep it shown while momentarily buffering.
                        playingStreamId = urlStreamId;
                        // On the remembered stream, buffering gives hold bars, while READY but not
                        // playing gives hidden.
                        newMode = state == STATE_BUFFERING ? MODE_HOLD : MODE_HIDDEN;
                    }
                }
            } catch (Throwable ignored) {
                playingStreamId = Integer.MIN_VALUE;
                newMode = MODE_HIDDEN;
            }
        }
        // When nothing changed, rows are left alone and only the pulse is checked.
        if (playingStreamId == shownStreamId && newMode == shownMode) {
            if (newMode == MODE_LIVE) syncAnimator();
            return;
        }
        int prev = shownStreamId;
        shownStreamId = newMode != MODE_HIDDEN ? playingStreamId : Integer.MIN_VALUE;
        shownMode = newMode;
        // Update only the previous and current owner rows.
        for (int i = ATTACHED.size() - 1; i >= 0; i--) {
            LiveChannelEqualizer eq = ATTACHED.get(i);
            // Only equalizers bound to the old or the new shown stream can need a mode change.
            if (eq.streamId == prev || eq.streamId == shownStreamId) {
                eq.apply(eq.streamId == shownStreamId ? shownMode : MODE_HIDDEN);
            }
        }
        if (shownMode == MODE_HIDDEN) {
            showPosted = false;
            syncAnimator();
            return;
        }
        // Most devices attach the indicator to the playing row at once. Low-end devices wait 900
        // ms, keep one pending post, and check again that something is still shown.
        if (!UiPerfMode.isLowEnd()) {
            showOnPlayingRow();
            return;
        }
        if (showPosted) return;
        showPosted = true;
        MAIN.postDelayed(new Runnable() { @Override public void run() {
            showPosted = false;
            if (shownMode != MODE_HIDDEN) showOnPlayingRow();
        }}, 900L);
    }

    /**
     * Handles the first attached row bound to the shown stream. It creates the equalizer when that
     * row was bound before playback began.
     */
    private static void showOnPlayingRow() {
        for (Map.Entry<View, Integer> e : ROW_IDS.entrySet()) {
            Integer sid = e.getValue();
            final View row = e.getKey();
            if (sid == null || sid != shownStreamId || !row.isAttachedToWindow()) continue;
            if (!(row instanceof RelativeLayout)) return;
            RelativeLayout rr = (RelativeLayout) row;
            LiveChannelEqualizer eq = findEq(rr);
            if (eq == null) {
                eq = new LiveChannelEqualizer(rr.getContext());
                eq.setId(View.generateViewId());
                place(rr, eq);
            }
            eq.streamId = shownStreamId;
            eq.apply(shownMode);
            return;
        }
    }

    // ───── Helpers ─────

    private static int idOf(View v, String name, boolean isEquivalent) {
        // The flag picks one of two caches, name or logo, and each id is looked up through
        // getIdentifier in the app's package. A result of 0 (not found) leaves the cache empty, so
        // the lookup is tried again next time.
        if (isEquivalent && cachedNameId != 0) return cachedNameId;
        if (!isEquivalent && cachedLogoId != 0) return cachedLogoId;
        int id = v.getResources().getIdentifier(name, "id", v.getContext().getPackageName());
        if (isEquivalent) cachedNameId = id;
        else cachedLogoId = id;
        return id;
    }

    /**
     * Reads the playerHolder field declared on the activity's own class and calls getPlayer() on
     * it; any failure yields null.
     */
    private static Object resolvePlayer(Activity act) {
        try {
            Field f = act.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object holder = f.get(act);
            if (holder == null) return null;
            return holder.getClass().getMethod("getPlayer").invoke(holder);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Reads the activity's currentStream field the same way and maps it through streamIdOf.
     */
    private static int currentStreamId(Activity act) {
        try {
            Field f = act.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            return streamIdOf(f.get(act));
        } catch (Throwable ignored) {}
        return Integer.MIN_VALUE;
    }

    private static int streamIdOf(Object item) {
        if (item == null) return Integer.MIN_VALUE;
        try {
            // Only an Integer result counts; anything else gives MIN_VALUE.
            Object v = item.getClass().getMethod("getStreamId").invoke(item);
            if (v instanceof Integer) return (Integer) v;
        } catch (Throwable ignored) {}
        return Integer.MIN_VALUE;
    }

    private static int playbackState(Object player) throws Exception {
        Object v = player.getClass().getMethod("getPlaybackState").invoke(player);
        // A non-Integer result is treated as IDLE. Reflection errors reach refreshSnap's catch,
        // which hides the indicator.
        return v instanceof Integer ? (Integer) v : STATE_IDLE;
    }

    private static boolean isPlaying(Object player) {
        try {
            Object v = player.getClass().getMethod("isPlaying").invoke(player);
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Follows getCurrentMediaItem, then getLocalConfiguration, then the URI; the getUri method is
     * tried before a public uri field.
     */
    private static String mediaUrl(Object player) {
        try {
            Object item = player.getClass().getMethod("getCurrentMediaItem").invoke(player);
            if (item == null) return null;
            Object config = item.getClass().getMethod("getLocalConfiguration").invoke(item);
            if (config == null) return null;
            Object uri;
            try { uri = config.getClass().getMethod("getUri").invoke(config); }
            catch (NoSuchMethodException ignored) {
                uri = config.getClass().getField("uri").get(config);
            }
            return uri != null ? String.valueOf(uri) : null;
        } catch (Throwable ignored) {}
        return null;
    }

    private static int streamIdFromUrl(String url) {
        if (url == null) return Integer.MIN_VALUE;
        int s = url.lastIndexOf('/');
        if (s < 0 || s + 1 >= url.length()) return Integer.MIN_VALUE;
        int e = url.length(), d = url.indexOf('.', s + 1), q = url.indexOf('?', s + 1),
                u = url.indexOf('_', s + 1);
        if (d >= 0) e = Math.min(e, d);
        if (q >= 0) e = Math.min(e, q);
        if (u >= 0 && u < e) e = u;
        if (s + 1 >= e) return Integer.MIN_VALUE;
        try { return Integer.parseInt(url.substring(s + 1, e)); }
        catch (NumberFormatException ignored) { return Integer.MIN_VALUE; }
    }

    /**
     * Unwraps ContextWrapper base contexts until it reaches an Activity, and returns null if the
     * chain ends first.
     */
    private static Activity activityOf(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

}
