/*
 * Logs performance data only when the sample property is on, resolved once and lazily through
 * PerfFlags. markBoot and markHomeReady each record only their first call, and the first
 * home-ready mark starts two probes. One is an 8-second sampler on the main-looper handler. The
 * other is a Choreographer frame callback that counts frames and slow frames into shared counters.
 * Each sample reads and resets the counters, while onTrim only reads them. stop cancels both
 * probes but keeps the recorded marks.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Window;

/**
 * Amostrador de runtime. Ligado via {@code debug.xplay.perf.sample=1}. Emite em
 * logcat marcos (boot/home/trim) e amostras periodicas (heap, RAM livre,
 * frames com intervalo acima de 32 ms). Sem efeito com a flag desligada.
 */
public final class PerfRuntime {
    private static final String TAG = "XPlayPerfRt";
    /** Ligado via {@code debug.xplay.perf.sample}. */
    public static volatile boolean ENABLED = false;
    private static final long SAMPLE_MS = 8000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Marked resolved before the property is read, so a failed read is never retried and the flag
     * stays at its current value.
     */
    private static volatile boolean enabledResolved;
    private static volatile boolean frameProbeOn;
    private static volatile long bootAtMs;
    private static volatile long homeReadyAtMs;
    private static volatile long lastFrameNs;
    private static volatile int jankFrames;
    private static volatile int totalFrames;
    private static Runnable sampleRunnable;
    private static Choreographer.FrameCallback frameCb;

    private PerfRuntime() {}

    private static boolean enabled() {
        if (!enabledResolved) {
            enabledResolved = true;
            try {
                if (PerfFlags.sampling()) ENABLED = true;
            } catch (Throwable ignored) {}
        }
        return ENABLED;
    }

    public static void markBoot() {
        if (!enabled()) return;
        // Only the first call records; later calls return without logging.
        if (bootAtMs > 0) return;
        bootAtMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "boot_mark device=" + safeDevice()
                + " ramMb=" + totalRamMb()
                + " lowEnd=" + safeLowEnd()
                + " fire=" + safeFire());
    }

    public static void markHomeReady(Activity activity) {
        if (!enabled()) return;
        if (homeReadyAtMs > 0) return;
        homeReadyAtMs = SystemClock.elapsedRealtime();
        // Elapsed ms from boot mark, e.g. boot at 12000 and home at 15500 logs 3500; -1 when
        // markBoot never recorded.
        Log.i(TAG, "home_ready ms=" + (bootAtMs > 0 ? homeReadyAtMs - bootAtMs : -1)
                + " heapMb=" + heapUsedMb() + " availMb=" + availRamMb(activity));
        startSampling(activity);
        attachFrameProbe(activity);
    }

    public static void onTrim(int level) {
        if (!enabled()) return;
        Log.i(TAG, "trim level=" + level + " heapMb=" + heapUsedMb()
                + " jank=" + jankFrames + "/" + totalFrames);
    }

    /** Para a amostragem e a sonda de frames, mantendo os marcos de boot/home_ready. */
    public static void stop() {
        // Cleared first so a frame callback already queued returns without reposting itself.
        frameProbeOn = false;
        if (sampleRunnable != null) {
            MAIN.removeCallbacks(sampleRunnable);
            sampleRunnable = null;
        }
        if (frameCb != null) {
            try { Choreographer.getInstance().removeFrameCallback(frameCb); }
            catch (Throwable ignored) {}
            frameCb = null;
        }
    }

    private static void startSampling(final Activity activity) {
        // A sampler already exists, so no second chain is started.
        if (sampleRunnable != null) return;
        sampleRunnable = new Runnable() {
            public void run() {
                if (!ENABLED) return;
                try {
                    // Snapshot then reset, so each sample reports only the frames since the
                    // previous sample.
                    int jank = jankFrames;
                    int frames = totalFrames;
                    jankFrames = 0;
                    totalFrames = 0;
                    Log.i(TAG, "sample heapMb=" + heapUsedMb()
                            + " availMb=" + availRamMb(activity)
                            + " jankFrames=" + jank
                            + " frames=" + frames
                            + " heavyPoster=" + VodCoverLoader.isHeavyPlayback());
                } catch (Throwable ignored) {}
                // Reposts only while this runnable is still the current one, so after stop nulls
                // it the old chain ends.
                if (ENABLED && sampleRunnable == this) MAIN.postDelayed(this, SAMPLE_MS);
            }
        };
        MAIN.postDelayed(sampleRunnable, SAMPLE_MS);
    }

    private static void attachFrameProbe(Activity activity) {
        // The activity is only null-checked here and asked for its decor view.
        if (frameProbeOn || activity == null) return;
        frameProbeOn = true;
        lastFrameNs = 0L;
        frameCb = new Choreographer.FrameCallback() {
            public void doFrame(long frameTimeNanos) {
                if (!frameProbeOn) return;
                // The first frame only sets the baseline; at 60 Hz a 16.7 ms gap counts as a
                // frame, and a 50 ms gap also counts as jank.
                if (lastFrameNs > 0) {
                    long deltaNs = frameTimeNanos - lastFrameNs;
                    totalFrames++;
                    if (deltaNs > 32_000_000L) jankFrames++;
                }
                lastFrameNs = frameTimeNanos;
                try {
                    // Reposts every frame; if posting throws, the probe turns itself off.
                    Choreographer.getInstance().postFrameCallback(this);
                } catch (Throwable ignored) {
                    frameProbeOn = false;
                }
            }
        };
        try {
            Choreographer.getInstance().postFrameCallback(frameCb);
            Window win = activity.getWindow();
            if (win != null) win.getDecorView();
        } catch (Throwable ignored) {
            frameProbeOn = false;
        }
    }

    private static long heapUsedMb() {
        try {
            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free, truncated to whole MB, e.g. 10.9 MB logs 10; -1 if
            // reading fails.
            return (rt.totalMemory() - rt.freeMemory()) / (1024L * 1024L);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static long totalRamMb() {
        try { return UiPerfMode.totalRamMb(); } catch (Throwable ignored) { return -1; }
    }

    private static long availRamMb(Context context) {
        if (context == null) return -1;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return -1;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is bytes; the division gives whole MB.
            return mi.availMem / (1024L * 1024L);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static String safeDevice() {
        // Spaces become underscores so the model stays one token in the log line.
        try { return String.valueOf(Build.MODEL).replace(' ', '_'); } catch (Throwable ignored) { return "?"; }
    }

    private static boolean safeLowEnd() {
        try { return UiPerfMode.isLowEnd(); } catch (Throwable ignored) { return false; }
    }

    private static boolean safeFire() {
        try { return UiPerfMode.isFireStickFamily(); } catch (Throwable ignored) { return false; }
    }
}
