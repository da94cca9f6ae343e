/*
 * Silences and tears down the media players an activity holds, reaching them only by reflective
 * field and method names. stop nulls the activity's currentStream and stops the player of its
 * player view, detaching it from the view. It then stops the playerHolder field's object and
 * finally any of the fields player, exoPlayer or exo not already handled. hardStopPlayer runs the
 * same pause, mute, stop and clearMediaItems sequence on each, releasing only when asked. Each
 * reflective step catches its own failure, so a missing field or method skips just that step.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Parada dura de áudio/vídeo ExoPlayer — mute imediato e, opcionalmente, release do player.
 */
public final class PlaybackHardStop {

    private PlaybackHardStop() {}

    /**
     * The view's player is stopped without release; release applies only to the holder and the
     * named fields, and clearView also hides the view with GONE.
     */
    public static void stop(Activity activity, boolean clearView, boolean release) {
        if (activity == null) {
            return;
        }
        try {
            // PlaybackWatchdog reads this same field, so nulling it keeps the watchdog from
            // restarting the stream that was just stopped.
            Field csf = activity.getClass().getDeclaredField("currentStream");
            csf.setAccessible(true);
            csf.set(activity, null);
        } catch (Throwable ignored) {
        }
        View pv = resolvePlayerView(activity);
        Object viewPlayer = null;
        if (pv != null) {
            viewPlayer = invokeNoArg(pv, "getPlayer");
            hardStopPlayer(viewPlayer, false);
            detachPlayer(pv);
            if (clearView) {
                try {
                    pv.setVisibility(View.GONE);
                } catch (Throwable ignored) {
                }
            }
        }
        Object holder = null;
        try {
            Field hf = activity.getClass().getDeclaredField("playerHolder");
            hf.setAccessible(true);
            holder = hf.get(activity);
        } catch (Throwable ignored) {
        }
        if (holder != null) {
            hardStopPlayer(holder, release);
        }
        String[] fieldNames = new String[] {"player", "exoPlayer", "exo"};
        for (String fieldName : fieldNames) {
            try {
                Field field = activity.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object candidate = field.get(activity);
                // Candidates are compared by identity with the holder object and the view's
                // player, so either of those is not stopped a second time here.
                if (candidate != null && candidate != holder && candidate != viewPlayer) {
                    hardStopPlayer(candidate, release);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static View resolvePlayerView(Activity activity) {
        try {
            Field pvf = activity.getClass().getDeclaredField("playerView");
            pvf.setAccessible(true);
            Object pv = pvf.get(activity);
            if (pv instanceof View) {
                return (View) pv;
            }
        } catch (Throwable ignored) {
        }
        try {
            // getIdentifier returns 0 when the id name is unknown; findViewById can still return
            // null if the view is not in the current layout.
            int id = activity.getResources().getIdentifier("playerView", "id", activity.getPackageName());
            if (id != 0) {
                return activity.findViewById(id);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void detachPlayer(View playerView) {
        if (playerView == null) {
            return;
        }
        try {
            Class<?> playerType = Class.forName("androidx.media3.common.Player");
            Method setPlayer = playerView.getClass().getMethod("setPlayer", playerType);
            // The (Object) cast passes one null argument; an uncast null would be read as no
            // arguments and fail to match the one-argument setPlayer.
            setPlayer.invoke(playerView, (Object) null);
        } catch (Throwable ignored) {
            // fallback para o ExoPlayer 2 legado
            try {
                Class<?> playerType = Class.forName("com.google.android.exoplayer2.Player");
                Method setPlayer = playerView.getClass().getMethod("setPlayer", playerType);
                setPlayer.invoke(playerView, (Object) null);
            } catch (Throwable ignored2) {
            }
        }
    }

    private static void hardStopPlayer(Object holderOrPlayer, boolean release) {
        if (holderOrPlayer == null) {
            return;
        }
        // A holder exposes its player through getPlayer; when that yields null the object itself
        // is treated as the player, so both pause calls below reach the same object.
        Object player = invokeNoArg(holderOrPlayer, "getPlayer");
        if (player == null) {
            player = holderOrPlayer;
        }
        invokeNoArg(holderOrPlayer, "pause");
        callSetVolume(player, 0f);
        callSetPlayWhenReady(player, false);
        invokeNoArg(player, "pause");
        callStop(player);
        invokeNoArg(player, "clearMediaItems");
        if (release) {
            // Objects whose class name contains PlayerHolder are released as a whole; anything
            // else releases the player itself.
            String holderName = holderOrPlayer.getClass().getName();
            if (holderName != null && holderName.contains("PlayerHolder")) {
                try {
                    holderOrPlayer.getClass().getMethod("release").invoke(holderOrPlayer);
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    player.getClass().getMethod("release").invoke(player);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void callSetVolume(Object player, float volume) {
        if (player == null) {
            return;
        }
        try {
            player.getClass().getMethod("setVolume", float.class).invoke(player, volume);
        } catch (Throwable ignored) {
        }
    }

    private static void callSetPlayWhenReady(Object player, boolean value) {
        if (player == null) {
            return;
        }
        try {
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, value);
        } catch (Throwable ignored) {
        }
    }

    private static void callStop(Object player) {
        if (player == null) {
            return;
        }
        // Tries the one-argument stop(true) first and falls back to the no-argument stop().
        try {
            player.getClass().getMethod("stop", boolean.class).invoke(player, Boolean.TRUE);
        } catch (Throwable ignored) {
            invokeNoArg(player, "stop");
        }
    }

    /**
     * Only public methods are found; null comes back alike for a missing method, a failed call, a
     * void method or a null result, which hardStopPlayer relies on for its getPlayer fallback.
     */
    private static Object invokeNoArg(Object target, String method) {
        if (target == null || method == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
