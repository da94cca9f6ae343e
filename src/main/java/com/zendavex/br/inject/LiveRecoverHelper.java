/*
 * Supports live playback recovery in three ways: it forwards buffer-monitor ticks to
 * LiveResolutionFailover, it rebuilds the player's current media item from a URL passed through
 * DnsProtectionEngine, and it holds static soft-recovery timing counters that
 * resetForChannelSwitch clears together. Player and media objects are reached only by reflection
 * against Media3 method names. Null input or a thrown error makes the public methods return
 * quietly with false or no action.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class LiveRecoverHelper {

    private static final String TAG = "LiveRecover";


    private static final long STALL_SOFT_RECOVER_MS = 6000L;


    private static final long COOLDOWN_BASE_MS = 12000L;

    private static final long COOLDOWN_MAX_MS = 22000L;

    private static final long RECOVER_WINDOW_MS = 90_000L;

    private static volatile long lastSoftRecoverAtMs;
    private static volatile int softRecoverCountInWindow;
    private static volatile long windowStartMs;

    private LiveRecoverHelper() {
    }

    /**
     * Clears the count, the window start and the last-recover time in one call, so a new channel
     * does not inherit the previous channel's cooldown state.
     */
    public static void resetForChannelSwitch() {
        softRecoverCountInWindow = 0;
        windowStartMs = 0L;
        lastSoftRecoverAtMs = 0L;
    }

    /**
     * Chamado pelo monitor de buffer: encaminha o tick para o failover de resolução.
     */
    public static void onMonitorTick(Object monitor, Object player) {
        if (monitor == null || player == null) {
            return;
        }
        // Exceptions from the failover are swallowed, so a failing observation never breaks the
        // monitor that calls this on each tick.
        try {
            LiveResolutionFailover.observe(monitor, player);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts at a 12 s base, grows by 5 s per prior soft recover and is capped at 22 s. Count 0
     * gives 12000, 1 gives 17000, 2 gives 22000, and 3 would give 27000 but is capped to 22000.
     * Negative counts act as 0.
     */
    private static long cooldownForCount(int softRecoverCount) {
        long n = Math.max(0, softRecoverCount);
        long cooldown = COOLDOWN_BASE_MS + (n * 5_000L);
        return cooldown > COOLDOWN_MAX_MS ? COOLDOWN_MAX_MS : cooldown;
    }

    public static boolean rebindProtectedMedia(Context ctx, Object player) {
        if (ctx == null || player == null) {
            return false;
        }
        try {
            Method getCurrent = player.getClass().getMethod("getCurrentMediaItem");
            Object mediaItem = getCurrent.invoke(player);
            if (mediaItem == null) {
                return false;
            }
            String url = extractMediaUrl(mediaItem);
            if (url == null || url.isEmpty()) {
                return false;
            }
            // When protection yields a null or blank URL, the original URL is used, so the rebind
            // still happens without the rewrite.
            String protectedUrl = DnsProtectionEngine.protectUrl(ctx, url);
            if (protectedUrl == null || protectedUrl.trim().isEmpty()) {
                protectedUrl = url;
            }
            // LiveMediaItems is tried first, and the reflective MediaItem.fromUri path is used
            // only when it returns null.
            Object fresh = LiveMediaItems.fromUrl(protectedUrl);
            if (fresh == null) {
                fresh = mediaItemFromUri(protectedUrl);
            }
            if (fresh == null) {
                return false;
            }
            // The lookup uses the exact runtime class of the new item, and the call replaces index
            // 0, the first item in the player's playlist.
            player.getClass().getMethod("replaceMediaItem", int.class, fresh.getClass())
                    .invoke(player, 0, fresh);
            Log.i(TAG, "rebindProtectedMedia ok");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "rebindProtectedMedia: " + t.getMessage());
            return false;
        }
    }

    private static String extractMediaUrl(Object mediaItem) {
        try {
            // Reads the URI from the item's local configuration, trying a getUri() getter first
            // and then a public uri field. A missing configuration or any error gives null.
            Method getLocal = mediaItem.getClass().getMethod("getLocalConfiguration");
            Object cfg = getLocal.invoke(mediaItem);
            if (cfg == null) {
                return null;
            }
            try {
                Method getUri = cfg.getClass().getMethod("getUri");
                Object uri = getUri.invoke(cfg);
                return uri != null ? String.valueOf(uri) : null;
            } catch (NoSuchMethodException e) {
                Field uriField = cfg.getClass().getField("uri");
                Object uri = uriField.get(cfg);
                return uri != null ? String.valueOf(uri) : null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object mediaItemFromUri(String url) {
        try {
            Class<?> mediaItemCls = Class.forName("androidx.media3.common.MediaItem");
            // Prefers the String overload of fromUri. Only when that overload is absent does it
            // parse the text with android.net.Uri and call the Uri overload.
            try {
                Method fromUri = mediaItemCls.getMethod("fromUri", String.class);
                return fromUri.invoke(null, url);
            } catch (NoSuchMethodException e) {
                Class<?> uriCls = Class.forName("android.net.Uri");
                Method parse = uriCls.getMethod("parse", String.class);
                Object uri = parse.invoke(null, url);
                Method fromUri = mediaItemCls.getMethod("fromUri", uriCls);
                return fromUri.invoke(null, uri);
            }
        } catch (Throwable e) {
            Log.w(TAG, "mediaItemFromUri: " + e.getMessage());
            return null;
        }
    }

    private static Object newTimeoutPlaybackException() {
        try {
            Class<?> playbackExceptionCls = Class.forName("androidx.media3.common.PlaybackException");
            // 1002 is used only if the ERROR_CODE_TIMEOUT constant cannot be read. The exception
            // carries the message live_buffer_stall and no cause, and null is returned if the
            // class or constructor is missing.
            int code = 1002;
            try {
                Field f = playbackExceptionCls.getField("ERROR_CODE_TIMEOUT");
                code = f.getInt(null);
            } catch (Throwable ignored) {
            }
            Constructor<?> ctor = playbackExceptionCls.getConstructor(String.class, Throwable.class, int.class);
            return ctor.newInstance("live_buffer_stall", (Throwable) null, code);
        } catch (Throwable e) {
            Log.d(TAG, "newTimeoutPlaybackException: " + e.getMessage());
            return null;
        }
    }
}
