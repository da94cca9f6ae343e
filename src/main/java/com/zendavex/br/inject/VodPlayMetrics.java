/*
 * Logs the timing of one VOD playback attempt under the XPlayVodPerf tag, measured from the play
 * click. onPlayClick opens a session and resets every timestamp. Prepare, gate release and first
 * frame are then logged as offsets from the click, and rebuffers are counted only after the first
 * frame. All state is static and belongs to the single current session.
 */
package com.zendavex.br.inject;

import android.os.SystemClock;
import android.util.Log;

/**
 * Timing VOD → {@code adb logcat -s XPlayVodPerf}. Não altera playback.
 */
public final class VodPlayMetrics {

    private static final String TAG = "XPlayVodPerf";

    /**
     * Timestamps come from elapsedRealtime, and zero means the event has not happened yet in the
     * current session.
     */
    private static volatile int session;
    private static volatile long clickAt;
    private static volatile long prepareAt;
    private static volatile long gateReleaseAt;
    private static volatile long firstFrameAt;
    private static volatile int rebuffers;
    private static volatile long rebufferTotalMs;
    private static volatile long rebufferOpenAt;
    private static volatile String title = "";

    private VodPlayMetrics() {
    }

    public static void onPlayClick(String vodTitle) {
        session++;
        title = vodTitle != null ? vodTitle : "";
        clickAt = SystemClock.elapsedRealtime();
        prepareAt = 0;
        gateReleaseAt = 0;
        firstFrameAt = 0;
        rebuffers = 0;
        rebufferTotalMs = 0;
        rebufferOpenAt = 0;
        Log.i(TAG, "click session=" + session + " title=" + title);
    }

    public static void onPlayerPrepare() {
        // Events that arrive before any click are ignored, because clickAt is still zero.
        if (clickAt <= 0) return;
        prepareAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "prepare +" + (prepareAt - clickAt) + "ms session=" + session);
    }

    public static void onGateRelease(long aheadMs, int bufferPctProxy) {
        // Only the first gate release in a session is logged.
        if (clickAt <= 0 || gateReleaseAt > 0) return;
        gateReleaseAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "gate_release +" + (gateReleaseAt - clickAt) + "ms ahead=" + aheadMs
                + " state=" + bufferPctProxy + " session=" + session);
    }

    public static void onFirstFrame() {
        if (clickAt <= 0 || firstFrameAt > 0) return;
        firstFrameAt = SystemClock.elapsedRealtime();
        // after_gate is -1 when the first frame arrives without a gate release.
        long fromGate = gateReleaseAt > 0 ? (firstFrameAt - gateReleaseAt) : -1;
        Log.i(TAG, "first_frame +" + (firstFrameAt - clickAt) + "ms after_gate=" + fromGate
                + "ms session=" + session + " title=" + title);
    }

    public static void onRebufferStart() {
        // Ignored before the first frame, so startup buffering is not counted, and also while a
        // rebuffer is already open.
        if (firstFrameAt <= 0 || rebufferOpenAt > 0) return;
        rebufferOpenAt = SystemClock.elapsedRealtime();
    }

    public static void onRebufferEnd() {
        if (rebufferOpenAt <= 0) return;
        long d = SystemClock.elapsedRealtime() - rebufferOpenAt;
        rebufferOpenAt = 0;
        // Stalls under 200 ms are dropped: a 150 ms stall clears the open marker but adds nothing
        // to the count or the total.
        if (d < 200) return;
        rebuffers++;
        rebufferTotalMs += d;
        Log.i(TAG, "rebuffer +" + d + "ms count=" + rebuffers + " total=" + rebufferTotalMs
                + "ms session=" + session);
    }

    public static void onError(String msg) {
        // The elapsed time is -1 if no play click has happened yet.
        Log.w(TAG, "error session=" + session + " +"
                + (clickAt > 0 ? (SystemClock.elapsedRealtime() - clickAt) : -1) + "ms msg=" + msg);
    }
}
