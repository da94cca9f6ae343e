/*
 * Shows the YouTube embed player's controls about 320 ms after a clip starts, by posting a delayed
 * task to the main looper and calling the player class through reflection. onClipPlaying replaces
 * any show still pending, onPlayerClosing cancels it, and both share the single pendingShow slot.
 * When the task fires, showControlBarSafe does nothing unless the player's static isOpen returns
 * true.
 */
package com.zendavex.br.inject;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Mostra a barra de controles do player de música logo após o clip tocar.
 */
public final class PlayMusicUiBoost {
    private static final String TAG = "XPlayYTPerf";
    private static final long SHOW_BAR_MS = 320L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Runnable pendingShow;

    private PlayMusicUiBoost() {}

    /**
     * Repeated calls debounce: calls at 0 ms and 100 ms leave one show, at 420 ms.
     */
    public static void onClipPlaying() {
        if (pendingShow != null) {
            MAIN.removeCallbacks(pendingShow);
            pendingShow = null;
        }
        pendingShow = new Runnable() {
            @Override
            public void run() {
                // Cleared before showing, so a later cancel finds no stale runnable to remove.
                pendingShow = null;
                showControlBarSafe();
            }
        };
        MAIN.postDelayed(pendingShow, SHOW_BAR_MS);
    }

    public static void onPlayerClosing() {
        if (pendingShow != null) {
            MAIN.removeCallbacks(pendingShow);
            pendingShow = null;
        }
    }

    private static void showControlBarSafe() {
        try {
            Class<?> ytCls = Class.forName("com.zendavex.br.inject.YouTubeEmbedPlayer");
            Object open = ytCls.getMethod("isOpen").invoke(null);
            if (!(open instanceof Boolean) || !((Boolean) open).booleanValue()) {
                return;
            }
            Method showControls = ytCls.getDeclaredMethod("showControls", boolean.class);
            showControls.setAccessible(true);
            showControls.invoke(null, Boolean.TRUE);
            try {
                Method bump = ytCls.getDeclaredMethod("bumpControlsTimeout");
                bump.setAccessible(true);
                bump.invoke(null);
            } catch (Throwable ignored) {}
            Log.i(TAG, "PlayMusicUiBoost showControls=1");
        } catch (Throwable t) {
            Log.w(TAG, "PlayMusicUiBoost", t);
        }
    }
}
