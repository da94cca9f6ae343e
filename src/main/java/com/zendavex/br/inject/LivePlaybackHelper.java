/*
 * Starts live playback and restores its audio by reaching through reflection into
 * VodCatalogController's static fields and into the activity's playerView and playerHolder fields.
 * onLivePlayStart clears abort and autoplay-suppression state and flags heavy playback. It then
 * either reuses the current surface or builds one with ensureLivePlayerSurface, calls
 * restoreAudio, records the player instance and binds the history and Jogos helpers. restoreAudio
 * reads keepPlayerHiddenAfterAbort, mode and MODE_LIVE to choose between hiding and muting the
 * player or showing it at full volume. Nearly every step catches Throwable, so a missing field or
 * method skips only that step.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Apoio ao arranque da reprodução live (superfície do player, áudio e estado do catálogo).
 */
public final class LivePlaybackHelper {
    private static final String TAG = "LivePlay";

    private LivePlaybackHelper() {}

    /**
     * Checks run in order. Jogos playback or an open preview session returns false before the
     * lite-boot fitted-preview case can return true. Otherwise the result is true only when live
     * media is both active and stable. A null activity, or an exception in that last check, gives
     * false; an exception in an earlier check just moves on to the next one.
     */
    public static boolean shouldSkipPlayerAttach(Activity activity) {
        if (activity == null) return false;
        try {
            if (JogosLivePlay.isPlayingFromJogos()) return false;
        } catch (Throwable ignored) {}
        try {
            if (JogosDoDiaScreen.isPreviewSessionOpen()) return false;
        } catch (Throwable ignored) {}
        try {
            if (VodCatalogController.isStartupLiteBoot()
                    && LiveBrowsePreviewFit.isFitted()) {
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            boolean hasLive = LiveZapStabilizer.hasActiveLiveMedia(activity);
            return hasLive && LiveZapStabilizer.isLivePlaybackStable(activity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void onLivePlayStart(Activity activity) {
        // Runs before restoreAudio, which hides and mutes the player while
        // keepPlayerHiddenAfterAbort is still set outside live mode.
        cancelLiveAbort();
        setSuppressLiveAutoplay(false);
        boolean home = false;
        try {
            home = HomeController.isVisible();
        } catch (Throwable ignored) {}
        try {
            VodCoverLoader.setHeavyPlayback(true);
        } catch (Throwable ignored) {}
        try {
            // Clears keepPlayerHiddenAfterAbort for Jogos or fullscreen playback, even when
            // cancelLiveAbort could not reach it.
            if (JogosLivePlay.isPlayingFromJogos()
                    || JogosDoDiaScreen.isFullscreenPlayback()) {
                Field f = Class.forName("com.zendavex.br.inject.VodCatalogController")
                        .getDeclaredField("keepPlayerHiddenAfterAbort");
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        } catch (Throwable ignored) {}
        try {
            LiveZapStabilizer.noteChannelSwitch(activity);
        } catch (Throwable ignored) {}
        boolean hasLiveMedia = false;
        try {
            // Read after noteChannelSwitch. It stays false if the call throws, which sends control
            // to ensureLivePlayerSurface unless home or reusePreview holds.
            hasLiveMedia = LiveZapStabilizer.hasActiveLiveMedia(activity);
        } catch (Throwable ignored) {}
        boolean reusePreview;
        try {
            reusePreview = VodCatalogController.isStartupLiteBoot()
                    && LiveBrowsePreviewFit.isFitted();
        } catch (Throwable ignored) {
            reusePreview = false;
        }
        // Any one condition counts as an existing surface, but only the home case re-shows and
        // reattaches it. For example, home false and hasLiveMedia true leaves the view untouched
        // and goes straight to restoreAudio.
        if (home || hasLiveMedia || reusePreview) {
            if (home) {
                try {
                    Field fv = activity.getClass().getDeclaredField("playerView");
                    fv.setAccessible(true);
                    Object pv = fv.get(activity);
                    if (pv instanceof View) {
                        View player = (View) pv;
                        player.setVisibility(View.VISIBLE);
                        player.setAlpha(1f);
                        Field fh = activity.getClass().getDeclaredField("playerHolder");
                        fh.setAccessible(true);
                        Object holder = fh.get(activity);
                        if (holder != null) {
                            // getMethod matches parameter types exactly, so attach is looked up
                            // with the view's runtime class; any lookup failure is swallowed.
                            holder.getClass().getMethod("attach", player.getClass())
                                    .invoke(holder, player);
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } else {
            ensureLivePlayerSurface(activity);
        }
        // Runs on every path, whichever surface branch was taken.
        restoreAudio(activity);
        if (activity != null) {
            try {
                Field fh = activity.getClass().getDeclaredField("playerHolder");
                fh.setAccessible(true);
                Object h = fh.get(activity);
                // A missing holder yields null, which is still passed to markPlayerInstance.
                Object p = h != null ? h.getClass().getMethod("getPlayer").invoke(h) : null;
                LivePlaybackTrace.markPlayerInstance(p);
            } catch (Throwable ignored) {}
        }
        if (activity != null) {
            try {
                // These calls share one try, so an exception in bind skips the two later calls.
                AdultHistoryGuard.bind(activity);
                JogosLivePlay.bindActivity(activity);
                AdultHistoryGuard.purgeAdultLiveRecent(activity);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Repõe o playerView e o áudio do player; fora do modo live, com o player marcado
     * para ficar escondido, esconde-o e silencia-o.
     */
    public static void restoreAudio(Activity activity) {
        if (activity == null) return;
        // If any reflective read below fails, this stays false and the method falls through to
        // showing and unmuting the player.
        boolean muteOutput = false;
        try {
            Field fKeep = Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredField("keepPlayerHiddenAfterAbort");
            fKeep.setAccessible(true);
            boolean keepHidden = fKeep.getBoolean(null);
            Field fMode = Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredField("mode");
            fMode.setAccessible(true);
            int mode = fMode.getInt(null);
            int modeLive = Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getField("MODE_LIVE").getInt(null);
            boolean jogos = false;
            try {
                jogos = JogosLivePlay.isPlayingFromJogos();
            } catch (Throwable ignored) {}
            boolean jogosFs = false;
            try {
                jogosFs = JogosDoDiaScreen.isFullscreenPlayback();
            } catch (Throwable ignored) {}
            // For example, keepHidden true, mode not MODE_LIVE and neither Jogos flag set gives
            // mute; any one of these differing gives a normal restore.
            if (keepHidden && mode != modeLive && !jogos && !jogosFs) {
                muteOutput = true;
            }
        } catch (Throwable ignored) {}
        View player = null;
        try {
            Field fp = activity.getClass().getDeclaredField("playerView");
            fp.setAccessible(true);
            Object pv = fp.get(activity);
            if (pv instanceof View) player = (View) pv;
        } catch (Throwable ignored) {}
        try {
            if (player == null) {
                // getIdentifier returns 0 when no such id exists, hence the check before
                // findViewById.
                int id = activity.getResources().getIdentifier(
                        "playerView", "id", activity.getPackageName());
                if (id != 0) player = activity.findViewById(id);
            }
            if (muteOutput) {
                if (player != null) {
                    try {
                        player.setVisibility(View.GONE);
                        player.setAlpha(0f);
                    } catch (Throwable ignored) {}
                    // invokeNoArg and the setters accept null, so a view without getPlayer is
                    // simply skipped.
                    Object p = invokeNoArg(player, "getPlayer");
                    setVolume(p, 0f);
                    setPlayWhenReady(p, false);
                }
                try {
                    Field fh = activity.getClass().getDeclaredField("playerHolder");
                    fh.setAccessible(true);
                    Object holder = fh.get(activity);
                    if (holder != null) {
                        Object p = invokeNoArg(holder, "getPlayer");
                        // When the holder has no usable getPlayer, the holder itself is tried as
                        // the player.
                        if (p == null) p = holder;
                        setVolume(p, 0f);
                        setPlayWhenReady(p, false);
                    }
                } catch (Throwable ignored) {}
                // The muted path ends here without calling resume.
                return;
            }
            if (player != null) {
                player.setAlpha(1f);
                player.setVisibility(View.VISIBLE);
                Object p = invokeNoArg(player, "getPlayer");
                setVolume(p, 1f);
                setPlayWhenReady(p, true);
            }
            Field fh = activity.getClass().getDeclaredField("playerHolder");
            fh.setAccessible(true);
            Object holder = fh.get(activity);
            // With no holder, only the view restore above takes effect.
            if (holder == null) return;
            Object p = invokeNoArg(holder, "getPlayer");
            if (p == null) p = holder;
            setVolume(p, 1f);
            setPlayWhenReady(p, true);
            try {
                // resume is optional; its absence or failure is ignored.
                holder.getClass().getMethod("resume").invoke(holder);
            } catch (Throwable ignored) {}
        } catch (Throwable e) {
            // Reached by failures not caught inside, such as a missing playerHolder field on the
            // unmuted path.
            Log.w(TAG, "restoreAudio: " + e.getMessage());
        }
    }

    private static void setVolume(Object player, float volume) {
        if (player == null) return;
        try {
            // float.class must match the declared primitive parameter exactly; a missing method or
            // a thrown exception is ignored.
            player.getClass().getMethod("setVolume", float.class).invoke(player, volume);
        } catch (Throwable ignored) {}
    }

    private static void setPlayWhenReady(Object player, boolean ready) {
        if (player == null) return;
        try {
            player.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(player, ready);
        } catch (Throwable ignored) {}
    }

    private static Object invokeNoArg(Object pv, String method) {
        if (pv == null) return null;
        try {
            // Returns null for a null target, a missing method, an exception or a void method, so
            // callers cannot tell these cases apart.
            return pv.getClass().getMethod(method).invoke(pv);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void cancelLiveAbort() {
        try {
            Class<?> c = Class.forName("com.zendavex.br.inject.VodCatalogController");
            try {
                // Only NoSuchMethodException reaches the manual reset below. An exception thrown
                // inside cancelLiveAbortTimers goes to the outer catch and is logged without
                // resetting any field.
                c.getMethod("cancelLiveAbortTimers").invoke(null);
                return;
            } catch (NoSuchMethodException ignored) {
                // Sem o método: repõe os campos diretamente
            }
            // Stays false when the field is unreadable, which leads to the playbackGen bump below.
            boolean playbackActive = false;
            try {
                Field fActive = c.getDeclaredField("playbackActive");
                fActive.setAccessible(true);
                playbackActive = fActive.getBoolean(null);
            } catch (Throwable ignoredActive) {}
            // If this field is missing, the throw skips the playbackGen bump as well.
            Field f1 = c.getDeclaredField("keepPlayerHiddenAfterAbort");
            f1.setAccessible(true);
            f1.setBoolean(null, false);
            if (!playbackActive) {
                Field f2 = c.getDeclaredField("playbackGen");
                f2.setAccessible(true);
                // Adds 2 only when playback is not active; for example, 5 becomes 7. Integer
                // overflow wraps silently.
                f2.setInt(null, f2.getInt(null) + 2);
            }
        } catch (Throwable e) {
            Log.w(TAG, "cancelLiveAbort: " + e.getMessage());
        }
    }

    private static void setSuppressLiveAutoplay(boolean v) {
        try {
            Field f = Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredField("suppressLiveAutoplay");
            f.setAccessible(true);
            // Called only with false in this file, which re-enables live autoplay at play start.
            f.setBoolean(null, v);
        } catch (Throwable ignored) {}
    }

    /** Delega em VodCatalogController; sem ele, mostra o playerView e liga-o ao playerHolder. */
    private static void ensureLivePlayerSurface(Activity a) {
        if (a == null) return;
        // The fallback path runs both when the method is missing and when it throws, because
        // Throwable is caught.
        try {
            Method m = Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredMethod("ensureLivePlayerSurface", Activity.class);
            m.setAccessible(true);
            m.invoke(null, a);
            return;
        } catch (Throwable ignored) {}
        try {
            Method findBy = Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredMethod("findByName", Activity.class, String.class);
            findBy.setAccessible(true);
            // findByName's result is cast to View; a non-View result throws ClassCastException,
            // which is logged.
            View pv = (View) findBy.invoke(null, a, "playerView");
            if (pv == null) return;
            pv.setAlpha(1f);
            pv.setVisibility(View.VISIBLE);
            // bringToFront raises the view above its siblings so the surface is not covered.
            pv.bringToFront();
            Field fh = a.getClass().getDeclaredField("playerHolder");
            fh.setAccessible(true);
            Object holder = fh.get(a);
            if (holder != null) {
                // The attach overload is looked up by the media3 PlayerView class; if that class
                // cannot be loaded, the failure is logged.
                holder.getClass().getMethod("attach",
                        Class.forName("androidx.media3.ui.PlayerView"))
                        .invoke(holder, pv);
            }
        } catch (Throwable e) {
            Log.w(TAG, "ensureSurface: " + e.getMessage());
        }
    }

    public static boolean isMainThread() {
        try {
            // Compares the main looper's thread with the caller's; if that check throws, the
            // method assumes the main thread and returns true.
            return Looper.getMainLooper().getThread() == Thread.currentThread();
        } catch (Throwable ignored) {
            return true;
        }
    }
}
