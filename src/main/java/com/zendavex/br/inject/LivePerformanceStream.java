/*
 * Stores one on/off flag in private SharedPreferences and, while it is on, rewrites live stream
 * URLs that end in .ts, or carry .ts before a query, to the .m3u8 form.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Performance Stream Mode: when enabled, rewrites live .ts URLs to .m3u8.
 */
public final class LivePerformanceStream {
    private static final String PREFS = "xplay_tv_live_performance";
    private static final String KEY_ENABLED = "performance_stream_enabled";

    private LivePerformanceStream() {
    }

    public static boolean isEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static void toggle(Context context) {
        setEnabled(context, !isEnabled(context));
    }

    public static String stabilizeLiveUrl(Context context, String url) {
        // Disabled, null or blank input is returned untouched, without trimming.
        if (url == null || url.trim().isEmpty() || !isEnabled(context)) {
            return url;
        }
        String trimmed = url.trim();
        String lower = trimmed.toLowerCase();
        // URLs that already name an HLS or DASH manifest anywhere are only trimmed.
        if (lower.contains(".m3u8") || lower.contains(".mpd")) {
            return trimmed;
        }
        // For example "a/live/u/p/101.ts" becomes "a/live/u/p/101.m3u8"; matching uses the
        // lowercased copy but slicing uses the trimmed original, so case elsewhere is kept.
        if (lower.contains("/live/") && lower.endsWith(".ts")) {
            return trimmed.substring(0, trimmed.length() - 3) + ".m3u8";
        }
        // With a query, "a/live/101.ts?t=1" becomes "a/live/101.m3u8?t=1", because tsIdx + 3 skips
        // only ".ts" and keeps the "?" and the query.
        int tsIdx = lower.indexOf(".ts?");
        if (lower.contains("/live/") && tsIdx > 0) {
            return trimmed.substring(0, tsIdx) + ".m3u8" + trimmed.substring(tsIdx + 3);
        }
        return trimmed;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
