/*
 * Watches live TV playback and switches to the same channel's other resolution, HD to Full HD or
 * back, in two cases: when the current channel stays in error, or when a Full HD stream never
 * renders a frame on a weak device. Monitor ticks drive observe, which reads the host activity's
 * currentStream, streams and filteredStreams fields by reflection. It pairs channels by a name key
 * with resolution tags stripped, then calls the activity's playStream on the main thread while
 * showing a short notice. Shared static fields hold four kinds of state: a lock so only one
 * automatic switch runs, a marker for channels without a pair, the Full HD failure set, and timers
 * for the grace and error-hold periods. onExternalChannelSwitch resets the per-channel state.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LiveResolutionFailover {

    private static final String TAG_LOG = "XPlayResFailover";

    private static final String TAG_TOAST = "xplay_res_failover_toast";

    private static final long ERROR_HOLD_MS = 3_000L;
    private static final long START_GRACE_MS = 7_000L;
    private static final long FHD_NO_FRAME_MS = 8_000L;
    private static final long FHD_KNOWN_BAD_MS = 1_500L;

    private static final int TIER_NONE = 0;
    private static final int TIER_HD = 1;
    private static final int TIER_FHD = 2;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Stream ids whose Full HD start already failed once. For these, the no-frame wait drops from
     * 8 s to 1.5 s, and the set is never cleared on channel switch.
     */
    private static final Set<Integer> FHD_NO_FRAME_IDS =
            Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Set when an automatic switch starts. It is cleared only by onExternalChannelSwitch or when
     * the posted play call throws.
     */
    private static volatile boolean locked;
    private static volatile int lockedFromId;

    /**
     * True from the start of a switch made here until 1.6 s after the posted switch runs.
     */
    private static volatile boolean ownSwitch;

    /**
     * Elapsed-realtime when the current error was first seen; 0 means no error is being timed.
     */
    private static volatile long errorSince;

    private static volatile long channelStartedAt;

    /**
     * Stream id found to have no other-resolution pair, so observe skips it until the next
     * external switch.
     */
    private static volatile int noPairId;

    /**
     * Generation counter for notices; a delayed removal runs only if no newer notice has been
     * shown since.
     */
    private static volatile int toastGen;

    private LiveResolutionFailover() {
    }

    /**
     * Reinicia o estado quando o canal é trocado fora do failover.
     */
    public static void onExternalChannelSwitch(Activity act) {
        // While ownSwitch is set, a call here leaves the lock and timers from switchToOther
        // untouched, so a channel change caused by the failover itself does not undo them.
        if (ownSwitch) {
            return;
        }
        locked = false;
        lockedFromId = 0;
        noPairId = 0;
        errorSince = 0L;
        channelStartedAt = SystemClock.elapsedRealtime();
    }

    public static void observe(Object activity, Object player) {
        // The activity comes from VodCatalogController's static headerHost field; the first
        // argument is not consulted.
        final Activity act = hostActivity();
        if (act == null || act.isFinishing()) {
            return;
        }
        if (!liveSession(act)) {
            return;
        }
        Object stream = field(act, "currentStream");
        if (stream == null) {
            return;
        }
        final int sid = streamId(stream);
        if (sid <= 0) {
            return;
        }
        if (sid == noPairId) {
            return;
        }
        // Both locked branches return, so once locked, no further failover runs for any stream
        // until the state is reset.
        if (locked && sid == lockedFromId) {
            return;
        }
        if (locked && sid != lockedFromId) {
            return;
        }

        final long now = SystemClock.elapsedRealtime();
        // A zero start time means no start has been recorded, so the first tick for the channel
        // starts the clock.
        if (channelStartedAt <= 0L) {
            channelStartedAt = now;
        }

        // Runs before the grace check, so a stream already known to fail can switch after 1.5 s,
        // inside the 7 s grace period.
        if (fhdNeverStarted(act, stream, sid, player, now - channelStartedAt)) {
            return;
        }

        if (now - channelStartedAt < START_GRACE_MS) {
            errorSince = 0L;
            return;
        }

        final boolean error = playerError(player);
        final boolean ready = playbackReady(player);

        // Ready without error clears the error timer. An error must persist across ticks for 3 s:
        // if it is first seen at 10000 ms, a tick at 12999 does nothing and one at 13000 or later
        // switches.
        if (ready && !error) {
            errorSince = 0L;
            return;
        }
        if (error) {
            if (errorSince <= 0L) {
                errorSince = now;
            }
            if (now - errorSince >= ERROR_HOLD_MS) {
                switchToOther(act, stream, "Canal offline");
            }
            return;
        }

        // A tick that is neither ready nor in error, such as one while buffering, also resets the
        // timer, so a buffering tick between errors restarts the 3 s hold.
        errorSince = 0L;
    }

    private static boolean fhdNeverStarted(Activity act, Object stream, int sid,
                                             Object player, long elapsed) {
        if (!weakDecoderBox()) {
            return false;
        }
        if (tier(streamName(stream)) != TIER_FHD) {
            return false;
        }
        if (playerError(player)) {
            return false;
        }
        if (videoFrameRendered(player)) {
            return false;
        }
        // A Full HD stream seen for the first time switches once 8000 ms pass with no rendered
        // frame; if its id already failed, 1500 ms is enough.
        final long need = FHD_NO_FRAME_IDS.contains(sid) ? FHD_KNOWN_BAD_MS : FHD_NO_FRAME_MS;
        if (elapsed < need) {
            return false;
        }
        FHD_NO_FRAME_IDS.add(sid);
        Log.i(TAG_LOG, "fhd sem quadro em " + elapsed + "ms id=" + sid
                + " state=" + playbackStateOf(player));
        switchToOther(act, stream, "Full HD não abriu neste aparelho");
        return true;
    }

    /**
     * Only boxes flagged as tight on memory, or set to performance mode by the user, get the Full
     * HD no-frame check. An error reading the flags disables the check.
     */
    private static boolean weakDecoderBox() {
        try {
            return UiPerfMode.isMemoryTightBox() || UiPerfMode.isUserPerfMode();
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean videoFrameRendered(Object player) {
        try {
            Method g = player.getClass().getMethod("getVideoDecoderCounters");
            Object dc = g.invoke(player);
            if (dc == null) {
                return false;
            }
            try {
                // ensureUpdated refreshes the counters where it exists; if it fails, the field is
                // read anyway.
                Method e = dc.getClass().getMethod("ensureUpdated");
                e.invoke(dc);
            } catch (Throwable ignored) {
            }
            Field fRendered = dc.getClass().getField("renderedOutputBufferCount");
            return fRendered.getInt(dc) > 0;
        } catch (Throwable ignored) {
        }
        // Any reflection failure counts as a rendered frame, so the no-frame switch never fires on
        // players whose counters cannot be read.
        return true;
    }

    private static int playbackStateOf(Object player) {
        try {
            Method g = player.getClass().getMethod("getPlaybackState");
            Object v = g.invoke(player);
            return v instanceof Integer ? (Integer) v : -1;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static void switchToOther(final Activity act, final Object stream, final String reason) {

        // Returns while a switch is locked or in progress, so ticks cannot start a second switch
        // on top of one already running.
        if (locked || ownSwitch) {
            return;
        }
        final int sid = streamId(stream);
        final Object other = findOtherResolution(act, stream);
        if (other == null) {

            // A missing pair is remembered only when at least one stream list was readable; if
            // neither field exists, later ticks keep trying.
            if (field(act, "streams") != null || field(act, "filteredStreams") != null) {
                noPairId = sid;
            }
            return;
        }
        final int oid = streamId(other);
        if (oid <= 0 || oid == sid) {
            return;
        }
        final String target = tier(streamName(other)) == TIER_FHD ? "Full HD" : "HD";
        final boolean reopenOverlay = browseOpen(act);

        // State is set before posting, so ticks that arrive before the main thread runs the switch
        // already see the lock.
        locked = true;
        lockedFromId = sid;
        ownSwitch = true;
        errorSince = 0L;
        channelStartedAt = SystemClock.elapsedRealtime();

        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!act.isFinishing()) {
                    try {
                        showNotice(act, reason, target);
                        try {
                            LiveZapStabilizer.cancelPendingZap();
                        } catch (Throwable ignored) {
                        }
                        // With the browse overlay open, the new stream plays without fullscreen
                        // and the preview fit is reapplied; otherwise it opens fullscreen.
                        invokePlay(act, other, !reopenOverlay);
                        if (reopenOverlay) {
                            try {
                                LiveBrowsePreviewFit.onBrowseShown(act);
                            } catch (Throwable ignored) {
                            }
                        }
                    } catch (Throwable ignored) {
                        // Releasing the lock on failure lets a later tick try the switch again.
                        locked = false;
                        lockedFromId = 0;
                    }
                }

                // ownSwitch is cleared 1.6 s after this runnable runs, even when the activity was
                // finishing and nothing was played.
                MAIN.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ownSwitch = false;
                    }
                }, 1_600L);
            }
        });
    }

    private static Object findOtherResolution(Activity act, Object stream) {
        final String name = streamName(stream);
        final int tier = tier(name);
        if (tier == TIER_NONE) {
            return null;
        }
        final String key = baseName(name);
        // A name made only of resolution tags, such as FHD, yields an empty key and is never
        // paired.
        if (key.length() < 2) {
            return null;
        }
        final String cat = streamCategory(stream);

        // The filtered list is searched first and rejects candidates whose known category differs.
        // The full list is searched next, without that restriction.
        Object hit = matchIn(field(act, "filteredStreams"), stream, key, tier, cat, true);
        if (hit != null) {
            return hit;
        }
        return matchIn(field(act, "streams"), stream, key, tier, cat, false);
    }

    private static Object matchIn(Object listObj, Object current, String key,
                                   int tier, String cat, boolean requireCatMatch) {
        if (!(listObj instanceof List)) {
            return null;
        }
        List<?> list = (List<?>) listObj;
        final int curId = streamId(current);
        Object catMatch = null;
        Object fallback = null;
        for (int i = 0; i < list.size(); i++) {
            Object cand = list.get(i);
            if (cand == null || cand == current) {
                continue;
            }
            final int cid = streamId(cand);
            if (cid <= 0 || cid == curId) {
                continue;
            }
            final int ct = tier(streamName(cand));
            // A candidate needs a tier different from the current one, so an FHD stream pairs only
            // with HD and the reverse; untagged names never pair.
            if (ct == TIER_NONE || ct == tier) {
                continue;
            }
            if (!key.equals(baseName(streamName(cand)))) {
                continue;
            }
            if (requireCatMatch) {
                final String cc = streamCategory(cand);
                if (cat != null && cc != null && !cat.equals(cc)) {
                    continue;
                }
            }
            // The first candidate in the same category wins at once; otherwise the last qualifying
            // candidate in list order is returned. For example, current ESPN FHD with key ESPN
            // matches ESPN HD.
            if (cat != null && cat.equals(streamCategory(cand))) {
                catMatch = cand;
                break;
            }
            fallback = cand;
        }
        return catMatch != null ? catMatch : fallback;
    }

    private static int tier(String name) {
        if (name == null) {
            return TIER_NONE;
        }
        final String u = name.toUpperCase(Locale.ROOT);
        // Full HD is tested first because a name like FULL HD also contains the word HD. SPORT
        // 1080p gives TIER_FHD, while a name tagged only 720p matches neither pattern and gives
        // TIER_NONE.
        if (u.matches(".*(\\bFHD\\b|FULL\\s*HD|\\b1080P?\\b).*")) {
            return TIER_FHD;
        }
        if (u.matches(".*\\bHD\\b.*")) {
            return TIER_HD;
        }
        return TIER_NONE;
    }

    private static String baseName(String name) {
        if (name == null) {
            return "";
        }
        // Uppercases the name, blanks out resolution and codec tags, then collapses each run of
        // non-alphanumerics to one space and trims. ESPN Full HD (H.265) becomes ESPN.
        return name.toUpperCase(Locale.ROOT)
                .replaceAll("FULL\\s*HD", " ")
                .replaceAll("\\bFHD\\b", " ")
                .replaceAll("\\bHD\\b", " ")
                .replaceAll("\\b1080P?\\b", " ")
                .replaceAll("\\b720P?\\b", " ")
                .replaceAll("\\bH\\.?265\\b", " ")
                .replaceAll("\\bHEVC\\b", " ")
                .replaceAll("[^A-Z0-9]+", " ")
                .trim();
    }

    private static void showNotice(final Activity act, String channel, String target) {
        final ViewGroup root = contentRoot(act);
        if (root == null) {
            return;
        }
        // Only one notice exists at a time, because an earlier one found by its tag is removed
        // first.
        View old = root.findViewWithTag(TAG_TOAST);
        if (old != null) {
            root.removeView(old);
        }

        final float d = act.getResources().getDisplayMetrics().density;

        final LinearLayout card = new LinearLayout(act);
        card.setTag(TAG_TOAST);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setFocusable(false);
        card.setClickable(false);
        final int padH = Math.round(14f * d);
        final int padV = Math.round(8f * d);
        card.setPadding(padH, padV, padH, padV);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF0121828);
        bg.setCornerRadius(18f * d);
        bg.setStroke(Math.max(1, Math.round(d)), 0x66C9D8FF);
        card.setBackground(bg);
        try {
            card.setElevation(10f * d);
        } catch (Throwable ignored) {
        }

        View bar = new View(act);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setCornerRadius(3f * d);
        barBg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        barBg.setColors(new int[] {0xFF7EE7FF, 0xFFB388FF});
        bar.setBackground(barBg);
        card.addView(bar, new LinearLayout.LayoutParams(Math.round(3f * d), Math.round(28f * d)));

        TextView tv = new TextView(act);
        // The channel argument receives the switch reason, so the text reads like: Canal offline ·
        // transferindo para HD.
        tv.setText(channel + "  ·  transferindo para " + target);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setMaxLines(2);
        tv.setFocusable(false);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = Math.round(10f * d);
        card.addView(tv, tlp);

        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        glp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        glp.topMargin = Math.round(18f * d);
        glp.leftMargin = Math.round(24f * d);
        glp.rightMargin = Math.round(24f * d);
        root.addView(card, glp);
        card.bringToFront();

        // Each notice takes a new generation, and the removal posted for 3.4 s later is skipped if
        // a newer notice replaced this one.
        final int gen = ++toastGen;
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gen != toastGen) {
                    return;
                }
                try {
                    if (card.getParent() instanceof ViewGroup) {
                        ((ViewGroup) card.getParent()).removeView(card);
                    }
                } catch (Throwable ignored) {
                }
            }
        }, 3_400L);
    }

    private static void invokePlay(Activity act, Object stream, boolean fullscreen) throws Exception {

        // Calls the activity's own declared playStream(stream, boolean) when present. Otherwise it
        // calls the static access$playStream, which takes the activity as its first argument.
        // Parameter types use the stream's exact runtime class.
        try {
            Method m = act.getClass().getDeclaredMethod(
                    "playStream", stream.getClass(), boolean.class);
            m.setAccessible(true);
            m.invoke(act, stream, Boolean.valueOf(fullscreen));
            return;
        } catch (NoSuchMethodException ignored) {
        }

        Method syn = act.getClass().getDeclaredMethod(
                "access$playStream", act.getClass(), stream.getClass(), boolean.class);
        syn.setAccessible(true);
        syn.invoke(null, act, stream, Boolean.valueOf(fullscreen));
    }

    private static boolean liveSession(Activity act) {

        // A check that throws is ignored and does not block. A live session needs no VOD or Jogos
        // playback and a non-null currentStream.
        try {
            if (VodCatalogController.isPlaybackActive()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (JogosLivePlay.isPlayingFromJogos()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (JogosDoDiaScreen.isFullscreenPlayback()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        return field(act, "currentStream") != null;
    }

    private static boolean browseOpen(Activity act) {
        try {
            // Requires both the overlayVisible flag and a visible channelsContent view. Any lookup
            // failure counts as closed, which leads to fullscreen play.
            Field f = act.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            if (!f.getBoolean(act)) {
                return false;
            }
            int id = act.getResources().getIdentifier(
                    "channelsContent", "id", act.getPackageName());
            if (id == 0) {
                return false;
            }
            View v = act.findViewById(id);
            return v != null && v.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean playerError(Object player) {
        try {
            Method m = player.getClass().getMethod("getPlayerError");
            return m.invoke(player) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean playbackReady(Object player) {
        try {
            Method m = player.getClass().getMethod("getPlaybackState");
            Object s = m.invoke(player);
            // 3 is Player.STATE_READY in Media3.
            return s instanceof Integer && ((Integer) s).intValue() == 3;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Activity hostActivity() {
        try {
            Field f = VodCatalogController.class.getDeclaredField("headerHost");
            f.setAccessible(true);
            Object h = f.get(null);
            if (h instanceof Activity) {
                return (Activity) h;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object field(Activity a, String name) {
        try {
            // Looks only at fields declared on the activity's runtime class, not inherited ones;
            // any failure gives null.
            Field f = a.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(a);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static int streamId(Object stream) {
        try {
            Method m = stream.getClass().getMethod("getStreamId");
            Object v = m.invoke(stream);
            // Non-integer or failed ids become 0, which every caller treats as invalid.
            return v instanceof Integer ? ((Integer) v).intValue() : 0;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static String streamName(Object stream) {
        try {
            Method m = stream.getClass().getMethod("getName");
            Object v = m.invoke(stream);
            return v != null ? String.valueOf(v) : "";
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static String streamCategory(Object stream) {
        try {
            Method m = stream.getClass().getMethod("getCategoryId");
            Object v = m.invoke(stream);
            // Returns null when unknown. A null category passes the category filter in matchIn but
            // can only become the fallback match.
            return v != null ? String.valueOf(v) : null;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static ViewGroup contentRoot(Activity act) {
        try {
            View c = act.findViewById(android.R.id.content);
            if (c instanceof ViewGroup) {
                return (ViewGroup) c;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
