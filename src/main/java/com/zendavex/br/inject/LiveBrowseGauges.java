/*
 * Builds a two-row gauge block (link speed and buffer ahead of the player) inside the layout's
 * gaugesPanel view and refreshes it from the main thread while it is shown. ensureGauges creates
 * the block once and tags it, so later calls find and reuse it. onBrowseShown makes it visible and
 * starts a self-reposting ticker unless the panel's height is zero, and hide cancels the ticker
 * and hides the block. Each tick reads the activity's playerHolder field by reflection. The tick
 * state sits in the static host and ticker fields.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavex.br.player.PlayerHolder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Medidores do browse LIVE, no #gaugesPanel sob o preview: velocidade do link (estimativa do
 * engine do PlayerHolder) e buffer à frente do player. Atualizam só enquanto estão visíveis.
 */
public final class LiveBrowseGauges {
    /**
     * ensureGauges and hide look the block up by this tag in the decor view, so repeated attach
     * calls reuse it instead of adding a second copy.
     */
    private static final String TAG_GAUGES = "xplay_live_gauges";
    /** Escalas cheias das barras: 25 Mbps e 30 s de buffer. */
    private static final double LINK_FULL_MBPS = 25.0;
    /**
     * Buffer example: 12 000 ms gives 100 * 12000 / 30000 = 40 percent, and 45 000 ms is clamped
     * to 30 000, giving 100.
     */
    private static final long BUFFER_FULL_MS = 30_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A weak reference, so this static field does not keep a finished activity alive; start
     * replaces it on each call.
     */
    private static WeakReference<Activity> host = new WeakReference<>(null);
    /**
     * The loop that is currently live; a run whose instance no longer equals this field ends
     * without reposting, so only one loop keeps going.
     */
    private static Runnable ticker;

    private LiveBrowseGauges() {}

    public static void attach(Activity activity) {
        ensureGauges(activity);
    }

    public static void onBrowseShown(Activity activity) {
        LinearLayout g = ensureGauges(activity);
        if (g == null) return;
        View panel = (View) g.getParent();
        // A zero-height panel was handed to the EPG (LiveBrowseEpgPanel.expandIntoGaugesSpace).
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        // With a zero-height panel the gauges are left as they are and no ticker is started.
        if (lp != null && lp.height == 0) return;
        g.setVisibility(View.VISIBLE);
        start(activity, g);
    }

    public static void hide(Activity activity) {
        // Stops first, so a pending tick is cancelled even when activity is null.
        stop();
        if (activity == null) return;
        View g = activity.getWindow().getDecorView().findViewWithTag(TAG_GAUGES);
        // INVISIBLE keeps the row space; it also makes isShown false, so a tick that still runs
        // ends itself.
        if (g != null) g.setVisibility(View.INVISIBLE);
    }

    private static LinearLayout ensureGauges(Activity a) {
        if (a == null || a.isFinishing()) return null;
        View existing = a.getWindow().getDecorView().findViewWithTag(TAG_GAUGES);
        if (existing instanceof LinearLayout) return (LinearLayout) existing;
        // The id is resolved by name at runtime; 0 means the layout has no such id, and null is
        // returned so callers do nothing.
        int id = a.getResources().getIdentifier("gaugesPanel", "id", a.getPackageName());
        View panel = id != 0 ? a.findViewById(id) : null;
        if (!(panel instanceof ViewGroup)) return null;
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout g = new LinearLayout(a);
        g.setTag(TAG_GAUGES);
        g.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(6 * d);
        g.setPadding(pad, pad, pad, pad);
        g.setFocusable(false);
        // Order matters: update treats child 0 as the link row and child 1 as the buffer row.
        g.addView(row(a, "Conexão", d));
        g.addView(row(a, "Buffer", d));
        ((ViewGroup) panel).addView(g, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return g;
    }

    /** Linha: rótulo, barra e valor. */
    private static LinearLayout row(Activity a, String label, float d) {
        // Children are added as label, bar, value, and set relies on indices 1 and 2 for the bar
        // and the value.
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        r.setPadding(0, Math.round(2 * d), 0, Math.round(2 * d));
        TextView name = new TextView(a);
        name.setText(label);
        name.setTextColor(0xFFC9BBE0);
        name.setTextSize(12f);
        r.addView(name, new LinearLayout.LayoutParams(Math.round(64 * d), ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFA66BFF));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF));
        // Zero width with weight 1 lets the bar take the width left between the 64 dp label and
        // the 72 dp value.
        r.addView(bar, new LinearLayout.LayoutParams(0, Math.round(6 * d), 1f));
        TextView value = new TextView(a);
        value.setTextColor(Color.WHITE);
        value.setTextSize(12f);
        value.setGravity(android.view.Gravity.END);
        value.setText("--");
        r.addView(value, new LinearLayout.LayoutParams(Math.round(72 * d), ViewGroup.LayoutParams.WRAP_CONTENT));
        return r;
    }

    private static void start(Activity activity, final LinearLayout g) {
        // Cancels any earlier loop before the new ticker replaces it.
        stop();
        host = new WeakReference<>(activity);
        final long every = UiPerfMode.isConstrained() ? 2000L : 1000L;
        ticker = new Runnable() {
            @Override public void run() {
                Activity a = host.get();
                // Ends the loop when it was replaced, the activity is gone or finishing, or the
                // block is no longer shown; it clears ticker only if still its own.
                if (ticker != this || a == null || a.isFinishing() || !g.isShown()) {
                    if (ticker == this) ticker = null;
                    return;
                }
                update(a, g);
                // Reposts only after a successful update, every 1 s, or every 2 s in constrained
                // mode.
                MAIN.postDelayed(this, every);
            }
        };
        // The first update runs at once rather than after one interval.
        MAIN.post(ticker);
    }

    private static void stop() {
        Runnable r = ticker;
        // Cleared before removeCallbacks, so a run already executing sees ticker != this and does
        // not repost.
        ticker = null;
        if (r != null) MAIN.removeCallbacks(r);
    }

    private static void update(Activity a, LinearLayout g) {
        PlayerHolder holder = playerHolder(a);
        // null speed and -1 buffer mean unknown: the bar shows 0 and the text "--". Link example:
        // 10 Mbps gives round(100 * 10 / 25) = 40; 30 Mbps is clamped to 100.
        Double mbps = null;
        long bufferedMs = -1L;
        if (holder != null) {
            // Any failure from the holder or player just leaves the unknown value for that row.
            try { mbps = holder.estimatedMbpsOrNull(); } catch (Throwable ignored) {}
            try {
                if (holder.getPlayer() != null) bufferedMs = holder.getPlayer().getTotalBufferedDuration();
            } catch (Throwable ignored) {}
        }
        set((LinearLayout) g.getChildAt(0), mbps == null ? -1 : (int) Math.round(100.0 * Math.min(1.0, mbps / LINK_FULL_MBPS)),
                mbps == null ? "--" : String.format(Locale.US, "%.1f Mbps", mbps));
        set((LinearLayout) g.getChildAt(1), bufferedMs < 0 ? -1 : (int) (100L * Math.min(bufferedMs, BUFFER_FULL_MS) / BUFFER_FULL_MS),
                bufferedMs < 0 ? "--" : String.format(Locale.US, "%.1f s", bufferedMs / 1000.0));
    }

    private static void set(LinearLayout row, int percent, String text) {
        ((ProgressBar) row.getChildAt(1)).setProgress(Math.max(0, percent));
        ((TextView) row.getChildAt(2)).setText(text);
    }

    private static PlayerHolder playerHolder(Activity a) {
        try {
            // getDeclaredField only searches the activity's own class, not its superclasses; any
            // failure or a value of another type gives null.
            Field f = a.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object h = f.get(a);
            return h instanceof PlayerHolder ? (PlayerHolder) h : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
