/*
 * Runs after the player closes and resets static flags on VodCatalogController, reached by
 * reflection through class and field names. Live autoplay suppression is cleared only when the
 * Play Music session is not reported active, and an open ClipsMusicPlayer is closed.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Apos fechar o player, limpa flags do VodCatalogController (o autoplay de live so
 * quando o Play Music nao esta ativo) e fecha o ClipsMusicPlayer se estiver aberto.
 */
public final class PlayMusicExitCleanup {
    private static final String TAG = "XPlayYTPerf";

    private PlayMusicExitCleanup() {}

    public static void afterPlayerClose() {
        try {
            Class<?> ctl = Class.forName("com.zendavex.br.inject.VodCatalogController");
            Field keep = ctl.getDeclaredField("keepPlayerHiddenAfterAbort");
            keep.setAccessible(true);
            keep.setBoolean(null, false);
            // Stays false if the session query fails, so suppression is cleared in that case.
            boolean musicOpen = false;
            try {
                Object o = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                        .getMethod("isSessionActive").invoke(null);
                musicOpen = o instanceof Boolean && ((Boolean) o).booleanValue();
            } catch (Throwable ignored) {}
            if (!musicOpen) {
                Field live = ctl.getDeclaredField("suppressLiveAutoplay");
                live.setAccessible(true);
                live.setBoolean(null, false);
            }
            try {
                Class<?> player = Class.forName("com.zendavex.br.inject.ClipsMusicPlayer");
                Object open = player.getMethod("isOpen").invoke(null);
                if (open instanceof Boolean && ((Boolean) open).booleanValue()) {
                    // close is invoked with a null Activity.
                    player.getMethod("close", Activity.class).invoke(null, (Activity) null);
                }
            } catch (Throwable ignored) {}
            Log.i(TAG, "PlayMusicExitCleanup musicOpen=" + musicOpen);
        } catch (Throwable t) {
            Log.w(TAG, "PlayMusicExitCleanup", t);
        }
    }
}
