/*
 * Runs a daemon watchdog thread that samples the main thread's stack every 20 ms and treats a run
 * of consecutive non-idle samples as one block. When the main thread goes back to idle after a
 * block of 150 ms or more, it logs the block's start, length and sample count, followed by the app
 * frames seen most often. startIfEnabled starts the thread at most once, and only while
 * PerfFlags.sampling() is true. The two count maps belong to the sampling thread alone and are
 * cleared at the end of every block.
 */
package com.zendavex.br.inject;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watchdog: uma thread amostra o main e, quando ele está ocupado, segue
 * a pilha até o nosso código. Nenhum Choreographer.
 *
 * adb logcat -s XPlayBlock
 */
public final class MainThreadBlockProbe {
    private static final String TAG = "XPlayBlock";
    private static final long SAMPLE_MS = 20L;
    private static final long BLOCK_MS = 150L;
    private static final String APP_PREFIX = "com.zendavex.br";
    private static volatile boolean started;

    private MainThreadBlockProbe() {}

    public static void startIfEnabled() {
        if (started || !PerfFlags.sampling()) {
            return;
        }
        started = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "XPlayBlockProbe");
        t.setDaemon(true);
        // The sampler never stops: it is a daemon, so it doesn't keep the process alive.
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
        Log.i(TAG, "probe on sample_ms=" + SAMPLE_MS + " block_ms=" + BLOCK_MS);
    }

    private static void loop() {
        Thread main = Looper.getMainLooper().getThread();
        Map<String, Integer> incl = new HashMap<String, Integer>();
        Map<String, Integer> leaf = new HashMap<String, Integer>();
        long start = 0L;
        int samples = 0;
        while (true) {
            StackTraceElement[] st;
            try {
                // A failed stack read gives an empty array, which counts as not busy and so closes
                // any open block.
                st = main.getStackTrace();
            } catch (Throwable ignored) {
                st = new StackTraceElement[0];
            }
            long now = SystemClock.uptimeMillis();
            // A block starts at its first busy sample and ends at the first idle sample. For
            // example, with busy samples at 1000, 1020, … 1160 and idle at 1180, the block gives
            // duration 180 ≥ 150 and is reported with 9 samples.
            if (st.length > 0 && !isIdle(st[0])) {
                if (start == 0L) {
                    start = now;
                }
                samples++;
                record(st, incl, leaf);
            } else if (start != 0L) {
                long duration = now - start;
                if (duration >= BLOCK_MS) {
                    report(start, duration, samples, incl, leaf);
                }
                incl.clear();
                leaf.clear();
                start = 0L;
                samples = 0;
            }
            SystemClock.sleep(SAMPLE_MS);
        }
    }

    /**
     * The looper blocked in MessageQueue.nativePollOnce is waiting for messages, so the main
     * thread is idle.
     */
    private static boolean isIdle(StackTraceElement top) {
        return "android.os.MessageQueue".equals(top.getClassName())
                && "nativePollOnce".equals(top.getMethodName());
    }

    /**
     * incl counts each distinct app frame at most once per sample, even under recursion, so its
     * percentage is the share of samples that had the frame on the stack. leaf keys on the real
     * top frame, from any package, paired with the innermost app frame.
     */
    private static void record(
            StackTraceElement[] st,
            Map<String, Integer> incl,
            Map<String, Integer> leaf) {
        Set<String> seen = new HashSet<String>();
        String leafOwner = null;
        for (StackTraceElement e : st) {
            if (!e.getClassName().startsWith(APP_PREFIX)) {
                continue;
            }
            String k = fmt(e);
            if (leafOwner == null) {
                leafOwner = k;
            }
            if (seen.add(k)) {
                bump(incl, k);
            }
        }
        // st[0] exists because the caller records only when the stack has frames. "-" marks
        // samples with no app frame.
        String top = fmt(st[0]) + " @ " + (leafOwner != null ? leafOwner : "-");
        bump(leaf, top);
    }

    private static void report(
            long start,
            long dur,
            int samples,
            Map<String, Integer> incl,
            Map<String, Integer> leaf) {
        Log.i(TAG, "block start=" + start + " ms=" + dur + " samples=" + samples);
        // Percentages are against the block's sample count, so incl values can add up to more than
        // 100.
        for (Map.Entry<String, Integer> e : top(incl, 14)) {
            Log.i(TAG, "  incl " + pct(e.getValue(), samples) + "% " + e.getKey());
        }
        for (Map.Entry<String, Integer> e : top(leaf, 5)) {
            Log.i(TAG, "  leaf " + pct(e.getValue(), samples) + "% " + e.getKey());
        }
    }

    private static List<Map.Entry<String, Integer>> top(
            Map<String, Integer> map, int limit) {
        List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // Sorts by count in descending order. Counts are small positives, so subtraction
                // can't overflow.
                return b.getValue() - a.getValue();
            }
        });
        return list.size() > limit ? list.subList(0, limit) : list;
    }

    private static int pct(int n, int total) {
        // Rounds to the nearest percent: 7 of 9 samples gives round(77.8) = 78.
        return total <= 0 ? 0 : Math.round(100f * n / total);
    }

    private static void bump(Map<String, Integer> map, String key) {
        Integer c = map.get(key);
        map.put(key, c == null ? 1 : c + 1);
    }

    private static String fmt(StackTraceElement e) {
        String c = e.getClassName();
        int d = c.lastIndexOf('.');
        if (d >= 0) {
            c = c.substring(d + 1);
        }
        return c + "." + e.getMethodName() + ":" + e.getLineNumber();
    }
}
