/*
 * Re-validates the login session with the server on a timer and redirects the user when it fails.
 * TICK runs on the main looper, first after 12s and then every 45s while running is set, and hands
 * each check to one background thread. checkOnce forces a server validation, updates the offline
 * banner, and on an expired, invalid or missing session stops the timer and posts a redirect back
 * to the main thread.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Verifica a sessão no servidor em segundo plano a cada 45s (primeira após 12s).
 * Expirada → tela de expirado; inválida ou ausente → login.
 */
public final class SubscriptionExpiryWatch {

    private static final String TAG = "ExpiryWatch";
    private static final long FIRST_DELAY_MS = 12_000L;
    private static final long INTERVAL_MS = 45_000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker, so checks run one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static volatile WeakReference<Activity> hostRef;
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static volatile boolean kicked;

    /**
     * Reschedules itself on every path while running is true; only stop removes it.
     */
    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            if (!running.get()) return;
            Activity a = hostRef != null ? hostRef.get() : null;
            if (a == null || a.isFinishing()) {
                // With no usable activity the tick keeps polling and waits for start to supply a
                // new host.
                MAIN.postDelayed(this, INTERVAL_MS);
                return;
            }
            String cn = a.getClass().getName();
            if (cn != null && cn.contains("SubscriptionExpired")) {
                MAIN.postDelayed(this, INTERVAL_MS);
                return;
            }
            final Activity target = a;
            IO.execute(new Runnable() {
                @Override
                public void run() {
                    checkOnce(target);
                }
            });
            // The next tick does not wait for the check, so slow checks queue up on IO.
            MAIN.postDelayed(this, INTERVAL_MS);
        }
    };

    private SubscriptionExpiryWatch() {}

    /**
     * Every call retargets the host and resets kicked, but the tick is scheduled only on the
     * change from stopped to running; a second start just switches activity.
     */
    public static void start(Activity act) {
        if (act == null) return;
        hostRef = new WeakReference<>(act);
        kicked = false;
        if (!running.compareAndSet(false, true)) return;
        MAIN.postDelayed(TICK, FIRST_DELAY_MS);
        Log.i(TAG, "start intervalMs=" + INTERVAL_MS);
    }

    public static void stop() {
        // A check already handed to IO still runs; TICK itself exits on the cleared flag.
        running.set(false);
        kicked = false;
        MAIN.removeCallbacks(TICK);
    }

    private static void checkOnce(final Activity host) {
        if (kicked || host == null) return;
        try {
            if (SessionAuthGate.inPixRenewGrace()) {
                Log.i(TAG, "skip check (PIX grace)");
                return;
            }
            // Força ida ao servidor.
            final SessionAuthGate.Result r =
                    SessionAuthGate.validateAndRefreshForced(host);
            Log.i(TAG, "gate=" + r);
            try { ServerOfflineBanner.apply(host, r); } catch (Throwable ignored) {}
            if (r == SessionAuthGate.Result.EXPIRED) {
                // Grace is checked again because it may have begun during the network call.
                if (SessionAuthGate.inPixRenewGrace()) return;
                if (kicked) return;
                kicked = true;
                stop();
                try {
                    com.zendavex.br.inject.DeviceSessionController.stopHeartbeat();
                } catch (Throwable ignored) {}
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Prefers the activity current at posting time, falling back to the one
                        // captured by the tick.
                        Activity h = hostRef != null ? hostRef.get() : null;
                        if (h == null || h.isFinishing()) h = host;
                        if (h != null && !h.isFinishing()) {
                            Log.i(TAG, "kickToExpired (app em uso)");
                            SessionAuthGate.kickToExpired(h);
                        }
                    }
                });
            } else if (r == SessionAuthGate.Result.INVALID
                    || r == SessionAuthGate.Result.NONE) {
                if (kicked) return;
                kicked = true;
                stop();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity h = hostRef != null ? hostRef.get() : null;
                        if (h == null || h.isFinishing()) h = host;
                        if (h != null && !h.isFinishing()) {
                            SessionAuthGate.kickToLogin(h);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "check: " + t.getMessage());
        }
    }
}
