/*
 * Classifies stream URLs by their path text: whether they look like live TV, and whether they
 * point at an HLS playlist.
 */
package com.zendavex.br.inject;

import java.util.Locale;

public final class LiveUrlPatterns {

    private LiveUrlPatterns() {
    }

    public static boolean isLiveStreamUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.US);
        // Movie and series paths are excluded first, so a URL containing both /live/ and /movie/
        // is not live. /auth/ and /hls/ paths count only with a .m3u8 or .ts part.
        if (lower.contains("/movie/") || lower.contains("/series/")
                || lower.contains("/series.php") || lower.contains("/movie.php")) {
            return false;
        }
        if (lower.contains("/live/")) return true;
        if (lower.contains("/_edge/")) return true;
        if (lower.contains("/auth/") && (lower.contains(".m3u8") || lower.contains(".ts"))) {
            return true;
        }
        if (lower.contains("/hls/") && (lower.contains(".ts") || lower.contains(".m3u8"))) {
            return true;
        }
        return false;
    }

    public static boolean isHlsPlaylist(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.US);
        // The query string is cut off first, so a.ts?f=x.m3u8 is not a playlist while a.m3u8?t=1
        // is.
        int q = lower.indexOf('?');
        String path = q >= 0 ? lower.substring(0, q) : lower;
        return path.contains(".m3u8");
    }

}
