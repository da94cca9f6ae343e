package com.zendavex.br.inject;

import android.util.Log;

import java.util.Locale;

/** Flags de perf lidas de propriedades do sistema (valor de legacy em cache, avaliado 1x). */
public final class PerfFlags {
    private static final String PROP = "debug.xplay.perf.legacy";
    /**
     * Cached after the first read, so later property changes only apply after a process restart. A
     * racing first read just reads twice.
     */
    private static volatile String cached;

    private PerfFlags() {}

    /** {@code debug.xplay.perf.legacy} e uma lista separada por virgula; {@code all} casa com qualquer flag. */
    public static boolean legacy(String flag) {
        String value = read();
        if (value.isEmpty()) return false;
        if (value.equals("all")) return true;
        String[] parts = value.split(",");
        for (String part : parts) {
            if (part.trim().equals(flag)) return true;
        }
        return false;
    }

    /** Sampler de perf (PerfRuntime) ligado com {@code debug.xplay.perf.sample=1}. */
    public static boolean sampling() {
        // Unlike legacy, this is not cached.
        return "1".equals(get("debug.xplay.perf.sample"));
    }

    /**
     * SystemProperties is reached by reflection. Any failure yields an empty string, which leaves
     * flags off.
     */
    private static String get(String key) {
        try {
            Object r = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, "");
            return r != null ? r.toString().trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String read() {
        String c = cached;
        if (c != null) return c;
        try {
            Object r = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, PROP, "");
            c = r != null ? r.toString().trim().toLowerCase(Locale.ROOT) : "";
        } catch (Throwable ignored) {
            c = "";
        }
        cached = c;
        if (!c.isEmpty()) Log.i("XPlayPerf", "legacy=" + c);
        return c;
    }
}
