/*
 * Schedules a one-time, delayed attachment of three secondary overlays to an Activity on the main
 * thread, so they don't slow the Activity's first start. The delay comes from device performance
 * checks. When it runs, the task first confirms the Activity is still alive. It then reposts
 * itself every 1200 ms for as long as heavy playback is reported, and finally attaches the
 * football, trial and offline overlays in that order. Each attach has its own try, so one failure
 * doesn't stop the rest.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Cria UI pesada (Futebol, Trial, Offline) um pouco depois do inject, uma
 * vez por Activity — não trava o cold start.
 */
public final class MainBootDefer {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Identity hash of the last Activity scheduled. Only the most recent one is remembered:
     * repeating the same Activity is skipped, but alternating between two Activities schedules
     * each time.
     */
    private static volatile int attachedHash;

    private MainBootDefer() {}

    public static void attachSecondary(final Activity activity) {
        if (activity == null) {
            return;
        }
        final int h = System.identityHashCode(activity);
        if (attachedHash == h) {
            return;
        }
        attachedHash = h;
        // Delay is 7000 ms by default. It becomes 10000 ms if any of the low-end, perf-mode, Fire
        // Stick or tight-memory checks is true, otherwise 8500 ms when only constrained. Any
        // exception from the checks falls back to 7000 ms.
        long delay = 7000L;
        try {
            if (UiPerfMode.isLowEnd() || UiPerfMode.isUserPerfMode()
                    || UiPerfMode.isFireStickFamily()
                    || UiPerfMode.isMemoryTightBox()) {
                delay = 10000L;
            } else if (UiPerfMode.isConstrained()) {
                delay = 8500L;
            }
        } catch (Throwable ignored) {
            delay = 7000L;
        }
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Activity may have closed during the wait. The posted runnable holds the
                // Activity until it runs.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                try {
                    if (VodCoverLoader.isHeavyPlayback()) {
                        // Reposting this same runnable retries every 1.2 s with no limit, until
                        // playback is no longer heavy or the Activity finishes.
                        MAIN.postDelayed(this, 1200L);
                        return;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    FutebolWarmup.attach(activity);
                } catch (Throwable ignored) {
                }
                try {
                    TrialRibbonOverlay.attach(activity);
                } catch (Throwable ignored) {
                }
                try {
                    ServerOfflineBanner.attach(activity);
                } catch (Throwable ignored) {
                }
            }
        }, delay);
    }
}
