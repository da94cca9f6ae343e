/*
 * Runs a Runnable on the main thread several times in a row: once after the initial delay, then
 * again after each gap until the pass count is reached. Exceptions thrown by the action are
 * swallowed.
 */
package com.zendavex.br.inject;

import android.os.Handler;
import android.os.Looper;

/**
 * Executa uma ação de foco em passes curtos (no máximo 6) no main thread.
 */
public final class FocusPulseHelper {

    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());

    private FocusPulseHelper() {
    }

    public static void schedule(final Runnable action,
                                 int maxPasses,
                                 long initialDelayMs,
                                 long gapMs) {
        if (action == null) {
            return;
        }
        // The pass count is clamped to 1..6 (0 becomes 1, 10 becomes 6), and the gap is at least
        // 40 ms.
        final int max = Math.max(1, Math.min(maxPasses, 6));
        final long gap = Math.max(40L, gapMs);
        // A one-element array serves as the mutable pass counter for the anonymous Runnable; it is
        // only touched on the main thread.
        final int[] runs = {0};
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                try {
                    action.run();
                } catch (Throwable ignored) {
                }
                runs[0]++;
                if (runs[0] < max) {
                    MAIN.postDelayed(this, gap);
                }
            }
        };
        MAIN.postDelayed(tick, Math.max(0L, initialDelayMs));
    }
}
