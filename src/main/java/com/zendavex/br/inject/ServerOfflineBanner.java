/*
 * Shows a red header strip that tells the user the server cannot be reached, and hides it again
 * once the server answers or playback is running. Callers report offline or online results, and
 * the class keeps a shared static state: a candidate flag, the time of the first offline report, a
 * hit count and a weak reference to the current Activity. An offline report schedules a debounced
 * check on the main Handler; the check moves to a single IO thread, which reads the player state
 * and probes the server over TCP, then HTTP. The strip is shown only if both checks fail. While it
 * is visible, a recovery task repeats the same checks until one of them succeeds.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Faixa no cabeçalho: "Servidor temporariamente indisponível, tente reconectar."
 *
 * Só aparece após o debounce (~12s, ou menos com várias falhas), sem reprodução
 * saudável e com o servidor inacessível (sondagem TCP, depois GET HTTP).
 *
 * Se o servidor responde, a faixa é escondida.
 *
 * attach() posiciona a faixa à direita do btnMenu no headerBar.
 */
public final class ServerOfflineBanner {

    private static final String TAG = "XPlayOfflineBanner";
    private static final String TAG_VIEW = "xplay_server_offline_banner";
    private static final String MSG =
            "Servidor temporariamente indisponível, tente reconectar.";

    private static final long SHOW_DEBOUNCE_MS = 12_000L;
    private static final long RECOVERY_MS = 8_000L;
    private static final int PROBE_CONNECT_MS = 2_500;
    private static final int PROBE_READ_MS = 2_500;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Set by any offline report and cleared only by markOnline; each pending check stops early
     * once it is false.
     */
    private static volatile boolean offlineCandidate;
    /**
     * True while the strip is meant to be on screen, even when no view could be built; recovery
     * polling and attach both key off it.
     */
    private static volatile boolean offlineVisible;
    /**
     * Elapsed-realtime value of the first offline report in the current episode; 0 means unset, so
     * later reports keep the earliest time.
     */
    private static volatile long candidateSinceElapsed;
    /**
     * Counts offline reports since the last markOnline; two or more shortens the debounce and lets
     * the IO check show the strip without the full wait.
     */
    private static final AtomicInteger offlineHits = new AtomicInteger();
    /**
     * Weak so a finished Activity can be collected; each entry point that receives a non-null
     * Activity replaces it.
     */
    private static volatile WeakReference<Activity> hostRef = new WeakReference<>(null);

    private ServerOfflineBanner() {}

    public static boolean isOffline() {
        return offlineVisible;
    }

    /** Marca candidato a offline sem agendar a confirmação. */
    public static void markOffline() {
        offlineCandidate = true;
        if (candidateSinceElapsed <= 0L) candidateSinceElapsed = SystemClock.elapsedRealtime();
        offlineHits.incrementAndGet();
    }

    /**
     * Resets the whole episode and cancels both pending tasks, but does not touch the view;
     * confirmOnline adds the hide.
     */
    public static void markOnline() {
        offlineCandidate = false;
        candidateSinceElapsed = 0L;
        offlineHits.set(0);
        offlineVisible = false;
        MAIN.removeCallbacks(CONFIRM_SHOW);
        MAIN.removeCallbacks(RECOVERY);
    }

    /**
     * OFFLINE starts or extends an offline episode; the four listed results all count as proof the
     * server answered. Any other value, including null, only updates the host.
     */
    public static void apply(Activity a, SessionAuthGate.Result r) {
        if (a != null) hostRef = new WeakReference<>(a);
        if (r == SessionAuthGate.Result.OFFLINE) {
            noteOfflineCandidate(a);
        } else if (r == SessionAuthGate.Result.OK
                || r == SessionAuthGate.Result.EXPIRED
                || r == SessionAuthGate.Result.INVALID
                || r == SessionAuthGate.Result.NONE) {
            confirmOnline(a);
        }
    }

    public static void attach(final Activity a) {
        if (a == null) return;
        hostRef = new WeakReference<>(a);
        // Posted so the view work runs on the main thread; the state at run time decides whether
        // to restore the strip, resume the debounce or make sure it is hidden.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                if (offlineVisible) {
                    showNow(a);
                } else if (offlineCandidate) {
                    scheduleConfirm(a);
                } else {
                    hideNow(a);
                }
            }
        });
    }

    public static void show(Activity a) {
        if (a != null) hostRef = new WeakReference<>(a);
        noteOfflineCandidate(a);
    }

    public static void hide(Activity a) {
        confirmOnline(a);
    }

    // ── Core ─────────────────────────────────────────────────────────────

    private static void noteOfflineCandidate(final Activity a) {
        if (a != null) hostRef = new WeakReference<>(a);
        offlineCandidate = true;
        if (candidateSinceElapsed <= 0L) candidateSinceElapsed = SystemClock.elapsedRealtime();
        int hits = offlineHits.incrementAndGet();
        Log.i(TAG, "offline candidate hits=" + hits);

        // A healthy player means the stream is still arriving, so no check is scheduled; the
        // report is still counted for later checks.
        if (isPlaybackHealthy(a)) {
            Log.i(TAG, "skip schedule — playback saudável");
            return;
        }
        scheduleConfirm(a);
    }

    /**
     * Removing first keeps a single pending check. Example: first report 5 s ago with 1 hit gives
     * max(800, 12000-5000)=7000 ms; with 2 hits it becomes min(7000, 4000)=4000 ms; 20 s ago gives
     * the 800 ms floor.
     */
    private static void scheduleConfirm(final Activity a) {
        if (a != null) hostRef = new WeakReference<>(a);
        MAIN.removeCallbacks(CONFIRM_SHOW);
        long delay = SHOW_DEBOUNCE_MS;
        if (candidateSinceElapsed > 0L) {
            long elapsed = SystemClock.elapsedRealtime() - candidateSinceElapsed;
            delay = Math.max(800L, SHOW_DEBOUNCE_MS - elapsed);
        }
        if (offlineHits.get() >= 2) delay = Math.min(delay, 4_000L);
        MAIN.postDelayed(CONFIRM_SHOW, delay);
    }

    /**
     * Runs on the main thread and hands the work to IO because the probe does blocking network
     * calls, which Android does not allow on the main thread.
     */
    private static final Runnable CONFIRM_SHOW = new Runnable() {
        @Override public void run() {
            final Activity a = host();
            if (a == null || a.isFinishing()) return;
            if (!offlineCandidate) return;

            IO.execute(new Runnable() {
                @Override public void run() {
                    confirmAndMaybeShow(a);
                }
            });
        }
    };

    /**
     * Em thread de IO: só mostra a faixa se NÃO houver reprodução saudável E o
     * servidor estiver inacessível.
     */
    private static void confirmAndMaybeShow(final Activity a) {
        // Runs on the IO thread, so each condition is checked again here, since the state may have
        // changed since the check was posted.
        if (!offlineCandidate) return;

        if (isPlaybackHealthy(a)) {
            Log.i(TAG, "confirm abort — playback saudável");
            return;
        }

        // A reachable server ends the episode; confirmOnline is posted so the reset and the hide
        // start from the main thread.
        if (probeServerReachable(a)) {
            Log.i(TAG, "confirm abort — DNS/servidor responde");
            MAIN.post(new Runnable() {
                @Override public void run() {
                    confirmOnline(a);
                }
            });
            return;
        }

        // With no start time recorded, the wait counts as the full debounce. Example: 6000 ms
        // waited with 1 hit is under 11800, so the check is rescheduled for the rest of the 12 s;
        // with 2 hits it goes on to show.
        long waited = candidateSinceElapsed > 0L
                ? SystemClock.elapsedRealtime() - candidateSinceElapsed
                : SHOW_DEBOUNCE_MS;
        if (waited < SHOW_DEBOUNCE_MS - 200L && offlineHits.get() < 2) {
            MAIN.post(new Runnable() {
                @Override public void run() {
                    scheduleConfirm(a);
                }
            });
            return;
        }

        Log.w(TAG, "confirm SHOW — servidor inacessível waitedMs=" + waited);
        // Checked again on the main thread just before showing, because a report or playback may
        // have changed things while the message was queued. Recovery polling then starts every 8
        // s.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (!offlineCandidate) return;
                if (isPlaybackHealthy(a)) return;
                showNow(a);
                MAIN.removeCallbacks(RECOVERY);
                MAIN.postDelayed(RECOVERY, RECOVERY_MS);
            }
        });
    }

    /**
     * Keeps polling every 8 s while the strip is visible, even with no live host; it stops once
     * offlineVisible is false, and markOnline also removes it.
     */
    private static final Runnable RECOVERY = new Runnable() {
        @Override public void run() {
            if (!offlineVisible) return;
            final Activity a = host();
            if (a == null || a.isFinishing()) {
                MAIN.postDelayed(this, RECOVERY_MS);
                return;
            }
            IO.execute(new Runnable() {
                @Override public void run() {
                    // Runs on IO; either a server response or healthy playback counts as recovery
                    // and hides the strip.
                    if (probeServerReachable(a) || isPlaybackHealthy(a)) {
                        Log.i(TAG, "recovery: servidor/play OK — esconde faixa");
                        confirmOnline(a);
                    } else {
                        MAIN.postDelayed(RECOVERY, RECOVERY_MS);
                    }
                }
            });
        }
    };

    /**
     * Resets the state at once on the calling thread, then hides on the main thread, using the
     * stored host when no Activity is given.
     */
    private static void confirmOnline(final Activity a) {
        markOnline();
        MAIN.post(new Runnable() {
            @Override public void run() {
                hideNow(a != null ? a : host());
            }
        });
    }

    private static void showNow(Activity a) {
        if (a == null || a.isFinishing()) return;
        // Login, splash and expired-subscription screens never get the strip, and the flag is not
        // set for them.
        if (isBlockedHost(a)) return;
        offlineVisible = true;
        TextView tv = ensure(a);
        if (tv == null) return;
        tv.setText(MSG);
        tv.setVisibility(View.VISIBLE);
        // Positioned on every show, because the header or the menu button may have been laid out
        // since the view was built.
        placeAfterLogo(a, tv);
        try { tv.bringToFront(); } catch (Throwable ignored) {}
    }

    private static void hideNow(Activity a) {
        // Cleared before the null check so the state reads online even with no Activity to update.
        offlineVisible = false;
        if (a == null || a.isFinishing()) return;
        View v = find(a);
        if (v != null) v.setVisibility(View.GONE);
    }

    // ── Diagnóstico de rede ──────────────────────────────────────────────

    /** TCP na base do servidor; se falhar, GET HTTP (qualquer resposta conta como acessível). */
    private static boolean probeServerReachable(Activity a) {
        String base = sessionServerBase(a);
        if (base == null || base.trim().isEmpty()) return false;
        String host = base.trim();
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            host = "http://" + host;
        }
        try {
            URL u = new URL(host);
            String h = u.getHost();
            if (h == null || h.isEmpty()) return false;
            int port = u.getPort();
            if (port <= 0) {
                port = "https".equalsIgnoreCase(u.getProtocol()) ? 443 : 80;
            }
            Socket sock = new Socket();
            try {
                sock.connect(new InetSocketAddress(h, port), PROBE_CONNECT_MS);
                return true;
            } finally {
                try { sock.close(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            try {
                URL u = new URL(host.replaceAll("/+$", "") + "/");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                try {
                    c.setConnectTimeout(PROBE_CONNECT_MS);
                    c.setReadTimeout(PROBE_READ_MS);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestMethod("GET");
                    c.connect();
                    int code = c.getResponseCode();
                    // getResponseCode gives -1 when the reply is not valid HTTP, so only a real
                    // status of any class, even an error, counts as reachable.
                    return code > 0;
                } finally {
                    c.disconnect();
                }
            } catch (Throwable t2) {
                Log.i(TAG, "probe fail host=" + host + " " + t2.getMessage());
                return false;
            }
        }
    }

    /**
     * Looks up the server address through reflection: the session's server base first, then the
     * prefs' server DNS, then the "server_dns" entry in the LoginPrefs SharedPreferences. Returns
     * a trimmed non-empty value or null.
     */
    private static String sessionServerBase(Activity a) {
        try {
            Class<?> app = Class.forName("com.zendavex.br.XPlayApp");
            Object inst = app.getField("instance").get(null);
            Object prefs = inst.getClass().getMethod("getPrefs").invoke(inst);
            if (prefs != null) {
                Object sess = prefs.getClass().getMethod("getSession").invoke(prefs);
                if (sess != null) {
                    Object sb = sess.getClass().getMethod("getServerBase").invoke(sess);
                    if (sb != null && String.valueOf(sb).trim().length() > 0)
                        return String.valueOf(sb).trim();
                }
                Object dns = prefs.getClass().getMethod("getServerDns").invoke(prefs);
                if (dns != null && String.valueOf(dns).trim().length() > 0)
                    return String.valueOf(dns).trim();
            }
        } catch (Throwable ignored) {}
        if (a != null) {
            try {
                String d = a.getSharedPreferences("LoginPrefs", Activity.MODE_PRIVATE)
                        .getString("server_dns", null);
                if (d != null && !d.trim().isEmpty()) return d.trim();
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Não sobrepor vídeo que já está tocando. */
    private static boolean isPlaybackHealthy(Activity a) {
        if (a == null) return false;
        try {
            // Reads the Activity's own declared playerHolder field, so screens without it, or any
            // reflection failure, count as not healthy.
            Field pf = a.getClass().getDeclaredField("playerHolder");
            pf.setAccessible(true);
            Object holder = pf.get(a);
            if (holder == null) return false;
            Object player = holder.getClass().getMethod("getPlayer").invoke(holder);
            if (player == null) return false;

            int state = 0;
            Object ps = player.getClass().getMethod("getPlaybackState").invoke(player);
            if (ps instanceof Integer) state = (Integer) ps;
            // Only state 3, which the code treats as ready, can pass; a missing or non-integer
            // state stays 0 and fails.
            boolean ready = state == 3;
            if (!ready) return false;

            Object err = null;
            try { err = player.getClass().getMethod("getPlayerError").invoke(player); } catch (Throwable ignored) {}
            if (err != null) return false;

            boolean playWhen = false;
            try {
                Object pw = player.getClass().getMethod("getPlayWhenReady").invoke(player);
                if (pw instanceof Boolean) playWhen = (Boolean) pw;
            } catch (Throwable ignored) {}
            if (!playWhen) return false;

            // The buffer checks only return true early; once the player is ready, error-free and
            // set to play when ready, the method still ends in true.
            try {
                Object tb = player.getClass()
                        .getMethod("getTotalBufferedDuration").invoke(player);
                long ms = tb instanceof Number ? ((Number) tb).longValue() : 0L;
                if (ms >= 500L) return true;
            } catch (Throwable ignored) {}

            try {
                Object pct = player.getClass().getMethod("getBufferedPercentage").invoke(player);
                if (pct instanceof Integer && ((Integer) pct).intValue() >= 2) return true;
            } catch (Throwable ignored) {}

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Activity host() {
        return hostRef != null ? hostRef.get() : null;
    }

    /**
     * Matches on substrings of the runtime class name, so any Activity whose name contains one of
     * these words is skipped.
     */
    private static boolean isBlockedHost(Activity a) {
        try {
            String n = a.getClass().getName();
            if (n == null) return false;
            return n.contains("Login") || n.contains("SubscriptionExpired") || n.contains("Splash");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Searches the whole window by tag, so a strip created earlier is found even if it sits
     * outside the header.
     */
    private static TextView find(Activity a) {
        try {
            View root = a.getWindow().getDecorView();
            View v = root.findViewWithTag(TAG_VIEW);
            if (v instanceof TextView) return (TextView) v;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * An existing strip with a different parent is moved into the current headerBar; otherwise a
     * new one is created. Returns null when the screen has no headerBar or adding the view fails.
     */
    private static TextView ensure(Activity a) {
        TextView tv = find(a);
        if (tv != null) {
            ViewGroup header = headerBar(a);
            if (header != null && tv.getParent() != header) {
                try {
                    if (tv.getParent() instanceof ViewGroup)
                        ((ViewGroup) tv.getParent()).removeView(tv);
                    header.addView(tv);
                } catch (Throwable ignored) {}
            }
            return tv;
        }

        ViewGroup header = headerBar(a);
        if (header == null) return null;

        float density = a.getResources().getDisplayMetrics().density;
        tv = new TextView(a);
        tv.setTag(TAG_VIEW);
        tv.setText(MSG);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Not focusable or clickable, so remote or D-pad navigation and touch pass it by.
        tv.setFocusable(false);
        tv.setFocusableInTouchMode(false);
        tv.setClickable(false);
        tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final int padH = Math.round(12 * density);
        final int padV = Math.round(5 * density);
        tv.setPadding(padH, padV, padH, padV);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6C62828); // vermelho translúcido
        bg.setCornerRadius(8f * density);
        tv.setBackground(bg);
        try { tv.setElevation(18f * density); } catch (Throwable ignored) {}

        try {
            header.addView(tv);
        } catch (Throwable t) {
            return null;
        }
        placeAfterLogo(a, tv);
        return tv;
    }

    /**
     * Places the strip just right of btnMenu and centers it vertically on it. Example at density 2
     * with the button at left 20, 96×96: gap 20, left 136, height max(56, 80)=80, top offset 8; a
     * 1920 px header gives width max(400, 1920-136-320)=1464.
     */
    private static void placeAfterLogo(final Activity a, final TextView tv) {
        if (a == null || tv == null) return;
        float density = a.getResources().getDisplayMetrics().density;
        View btnMenu = findByIdName(a, "btnMenu");
        ViewGroup header = headerBar(a);
        if (header == null) return;

        int left;
        int top;
        int barH;
        int gap = Math.round(10 * density);

        // A button of width 0 has not been laid out yet, so fixed fallback offsets are used until
        // the repost below runs.
        if (btnMenu != null && btnMenu.getWidth() > 0) {
            left = btnMenu.getLeft() + btnMenu.getWidth() + gap;
            int menuH = btnMenu.getHeight();
            barH = Math.max(Math.round(28 * density), menuH - Math.round(8 * density));
            top = btnMenu.getTop() + Math.max(0, (menuH - barH) / 2);
        } else {
            left = Math.round(120 * density);
            top = Math.round(10 * density);
            barH = Math.round(28 * density);
        }

        int headerW = header.getWidth();
        // Before layout the header width is 0, so the screen width is used in its place.
        if (headerW <= 0) headerW = a.getResources().getDisplayMetrics().widthPixels;
        int reserveRight = Math.round(160 * density);
        int barW = Math.max(Math.round(200 * density), headerW - left - reserveRight);
        if (barW < Math.round(160 * density)) barW = Math.round(280 * density);

        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        // FrameLayout params take gravity and margins; other margin params get only size and
        // margins; any other case gets new FrameLayout params.
        if (header instanceof FrameLayout || lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp;
            if (lp instanceof FrameLayout.LayoutParams) {
                flp = (FrameLayout.LayoutParams) lp;
            } else {
                flp = new FrameLayout.LayoutParams(barW, barH);
            }
            flp.width = barW;
            flp.height = barH;
            flp.gravity = Gravity.START | Gravity.TOP;
            flp.leftMargin = Math.max(0, left);
            flp.topMargin = Math.max(0, top);
            flp.rightMargin = 0;
            flp.bottomMargin = 0;
            tv.setLayoutParams(flp);
        } else if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.width = barW;
            mlp.height = barH;
            mlp.leftMargin = Math.max(0, left);
            mlp.topMargin = Math.max(0, top);
            tv.setLayoutParams(mlp);
        } else {
            try {
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(barW, barH);
                flp.gravity = Gravity.START | Gravity.TOP;
                flp.leftMargin = Math.max(0, left);
                flp.topMargin = Math.max(0, top);
                tv.setLayoutParams(flp);
            } catch (Throwable ignored) {}
        }

        // Places the strip again once the button has been laid out, but only if it is still meant
        // to be visible.
        if (btnMenu != null && btnMenu.getWidth() <= 0) {
            btnMenu.post(new Runnable() {
                @Override public void run() {
                    if (offlineVisible) placeAfterLogo(a, tv);
                }
            });
        }
    }

    private static ViewGroup headerBar(Activity a) {
        View hb = findByIdName(a, "headerBar");
        if (hb instanceof ViewGroup) return (ViewGroup) hb;
        return null;
    }

    /**
     * getIdentifier returns 0 when the app has no id with that name, and null is returned then.
     */
    private static View findByIdName(Activity a, String name) {
        try {
            int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            if (id != 0) return a.findViewById(id);
        } catch (Throwable ignored) {}
        return null;
    }
}
