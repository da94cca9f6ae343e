/*
 * Builds Media3 MediaItem objects from a URL by reflection. URLs that LiveUrlPatterns marks as
 * live streams get a live configuration that holds playback about 14 s behind the live edge at
 * normal speed. Other URLs, and any reflection failure, fall back to a plain item, and the result
 * may be null if even that fails.
 */
package com.zendavex.br.inject;

import android.util.Log;

public final class LiveMediaItems {
    /**
     * The target live offset; MIN and MAX bound the range, 6 to 40 s, that the player may hold.
     */
    private static final long TARGET_OFFSET_MS = 14000L;
    private static final long MIN_OFFSET_MS = 6000L;
    private static final long MAX_OFFSET_MS = 40000L;

    private LiveMediaItems() {
    }

    public static Object fromUrl(String url) {
        // A null URL is treated as an empty string.
        String safeUrl = url != null ? url : "";
        if (!isLive(safeUrl)) {
            return plain(safeUrl);
        }
        try {
            Class<?> liveConfigBuilderClass =
                    Class.forName("androidx.media3.common.MediaItem$LiveConfiguration$Builder");
            Object builder = liveConfigBuilderClass.getConstructor().newInstance();
            builder = liveConfigBuilderClass.getMethod("setTargetOffsetMs", long.class).invoke(builder, TARGET_OFFSET_MS);
            builder = liveConfigBuilderClass.getMethod("setMinOffsetMs", long.class).invoke(builder, MIN_OFFSET_MS);
            builder = liveConfigBuilderClass.getMethod("setMaxOffsetMs", long.class).invoke(builder, MAX_OFFSET_MS);
            // Minimum and maximum speed are both 1.0, so the player never changes playback speed
            // to move toward the target offset.
            builder = liveConfigBuilderClass.getMethod("setMinPlaybackSpeed", float.class).invoke(builder, 1.0f);
            builder = liveConfigBuilderClass.getMethod("setMaxPlaybackSpeed", float.class).invoke(builder, 1.0f);
            Object liveConfig = liveConfigBuilderClass.getMethod("build").invoke(builder);

            Class<?> mediaItemBuilderClass = Class.forName("androidx.media3.common.MediaItem$Builder");
            Object mediaBuilder = mediaItemBuilderClass.getConstructor().newInstance();
            mediaBuilder = mediaItemBuilderClass.getMethod("setUri", String.class)
                    .invoke(mediaBuilder, safeUrl);
            mediaBuilder = mediaItemBuilderClass.getMethod("setLiveConfiguration",
                            Class.forName("androidx.media3.common.MediaItem$LiveConfiguration"))
                    .invoke(mediaBuilder, liveConfig);
            // Returned as Object, so callers cast it to MediaItem themselves.
            return mediaItemBuilderClass.getMethod("build").invoke(mediaBuilder);
        } catch (Throwable err) {
            Log.w("XPlayLive", "live media item: " + err.getClass().getSimpleName());
            return plain(safeUrl);
        }
    }

    private static boolean isLive(String url) {
        return LiveUrlPatterns.isLiveStreamUrl(url);
    }

    /**
     * Tries MediaItem.fromUri(String) and, if that overload does not exist, parses the string with
     * Uri.parse and uses fromUri(Uri); returns null on any other failure.
     */
    private static Object plain(String url) {
        try {
            Class<?> mediaItemClass = Class.forName("androidx.media3.common.MediaItem");
            try {
                return mediaItemClass.getMethod("fromUri", String.class).invoke(null, url);
            } catch (NoSuchMethodException ignored) {
                Class<?> uriClass = Class.forName("android.net.Uri");
                Object uri = uriClass.getMethod("parse", String.class).invoke(null, url);
                return mediaItemClass.getMethod("fromUri", uriClass).invoke(null, uri);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }
}
