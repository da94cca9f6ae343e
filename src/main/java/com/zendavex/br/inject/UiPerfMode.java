/*
 * Detects once per process how limited the device is, using total RAM, the per-app memory class,
 * the low-RAM flag, the CPU count and the maker and model strings. It turns these into four nested
 * tiers, plus a user performance flag kept in private preferences. Every public getter goes
 * through ready(), which runs detection late from the process Application if init was never
 * called; until then the tier getters report false and isConstrained reports true. The sizing
 * methods map the tiers to cache sizes, thread counts, bitmap edges and row caps, checking the
 * memory-tight tier first and then the combined lite state. Memory-pressure and menu callbacks
 * free image caches in sibling classes through reflective static calls, and any lookup that fails
 * is skipped.
 */
package com.zendavex.br.inject;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Classe do aparelho (RAM, memory class, low-RAM, família Fire TV), detectada uma vez por
 * processo, mais o "modo desempenho" que o usuário liga no hub. Nunca lança: antes da detecção
 * o aparelho conta como limitado, como os chamadores fazem quando algo falha.
 * Níveis, do mais fraco ao mais forte: perfil de pouca memória, caixa apertada, low-end e
 * limitado; cada nível inclui os mais fracos.
 */
public final class UiPerfMode {
    private static final String TAG = "XPlayPerfMode";
    private static final String PREFS = "xplay_ui_perf_mode";
    private static final String KEY_USER_PERF = "user_perf_mode";

    /**
     * Only these two flags are volatile, because they are read outside the lock; the tier fields
     * are all written before detected becomes true, so a reader that sees detected set also sees
     * them.
     */
    private static volatile boolean detected;
    private static volatile boolean userPerf;
    /**
     * -1 means unknown, and every RAM threshold below also requires ram > 0, so an unknown size
     * never pushes the device into a RAM-based tier.
     */
    private static long totalRamMb = -1L;
    private static boolean lowMemoryProfile;
    private static boolean memoryTight;
    private static boolean lowEnd;
    private static boolean constrained;
    private static boolean fireStick;

    private UiPerfMode() {}

    public static void init(Context context) {
        if (detected || context == null) return;
        synchronized (UiPerfMode.class) {
            // Second check inside the lock, so that two threads passing the unsynchronized test at
            // the top run detection only once.
            if (detected) return;
            try {
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                int memClass = 0;
                boolean lowRam = false;
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // Bytes to MiB: 2,147,483,648 / 1,048,576 = 2048, which is lowEnd (at most
                    // 2048) but not memoryTight (at most 1536).
                    if (mi.totalMem > 0L) totalRamMb = mi.totalMem / (1024L * 1024L);
                    memClass = am.getMemoryClass();
                    lowRam = am.isLowRamDevice();
                }
                String maker = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
                String model = String.valueOf(Build.MODEL).toLowerCase(Locale.ROOT);
                // Every Fire TV (sticks, cubes, TVs) is made by Amazon with an "AFT..." model.
                fireStick = (maker.contains("amazon") && model.startsWith("aft"))
                        || model.contains("fire tv") || model.contains("firetv");
                long ram = totalRamMb;
                // Each tier ORs in the previous one, so lowMemoryProfile implies memoryTight,
                // which implies lowEnd, which implies constrained. For example, 3072 MiB, memClass
                // 192, four cores and fireStick false leave only constrained true.
                lowMemoryProfile = lowRam || (ram > 0 && ram <= 1024L);
                memoryTight = lowMemoryProfile || (ram > 0 && ram <= 1536L) || (memClass > 0 && memClass <= 96);
                lowEnd = memoryTight || (ram > 0 && ram <= 2048L)
                        || Runtime.getRuntime().availableProcessors() <= 2;
                constrained = lowEnd || fireStick || (ram > 0 && ram <= 3072L)
                        || (memClass > 0 && memClass <= 128);
                // The stored user flag is read only here; later changes come through
                // setUserPerfMode.
                userPerf = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getBoolean(KEY_USER_PERF, false);
                detected = true;
                Log.i(TAG, "ram=" + ram + " memClass=" + memClass + " lowRam=" + lowRam
                        + " fire=" + fireStick + " tight=" + memoryTight + " lowEnd=" + lowEnd
                        + " constrained=" + constrained + " userPerf=" + userPerf);
            } catch (Throwable t) {
                // A failed detection is not retried; the device then counts as constrained.
                Log.w(TAG, "init: " + t.getMessage());
                // Only constrained is forced; tiers computed before the failure keep their values,
                // and tiers not yet reached stay false, so the lite sizes apply rather than the
                // tight ones.
                constrained = true;
                detected = true;
            }
        }
    }

    /** Detecção tardia pela Application do processo quando ninguém chamou init ainda. */
    private static boolean ready() {
        // Late path: the reflective call asks the runtime for the process Application. If that
        // fails or returns something other than a Context, detected stays false and callers get
        // the undetected defaults.
        if (detected) return true;
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) init((Context) app);
        } catch (Throwable ignored) {}
        return detected;
    }

    public static void setUserPerfMode(Context context, boolean on) {
        // The in-memory flag changes even with a null context, so the mode holds for this process
        // without being saved.
        userPerf = on;
        if (context == null) return;
        try {
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_USER_PERF, on).apply();
        } catch (Throwable ignored) {}
        // Turning the mode on trims image caches softly at once; turning it off frees nothing.
        if (on) trimCaches(false);
    }

    public static boolean isUserPerfMode() { ready(); return userPerf; }
    public static boolean isLowMemoryProfile() { return ready() && lowMemoryProfile; }
    public static boolean isMemoryTightBox() { return ready() && memoryTight; }
    public static boolean isLowEnd() { return ready() && lowEnd; }
    public static boolean isFireStickFamily() { return ready() && fireStick; }
    /** Sem detecção conta como limitado. */
    public static boolean isConstrained() { return !ready() || constrained; }
    public static long totalRamMb() { ready(); return totalRamMb; }

    /** Limitado pelo aparelho ou pelo modo desempenho do usuário. */
    private static boolean lite() { return isConstrained() || isUserPerfMode(); }

    /**
     * This uses lowEnd rather than constrained, so a device that is only constrained keeps focus
     * effects unless the user mode is on.
     */
    public static boolean disableFocusEffects() { return isLowEnd() || isUserPerfMode(); }
    public static boolean shouldWarmFutebol() { return !lite(); }

    public static int homeRowCap(int normal) {
        // Example with normal = 10: memory-tight gives max(3, 5) = 5; lowEnd or user mode gives
        // max(4, 30/4 = 7) = 7; otherwise 10. With normal = 4, memory-tight gives the floor of 3.
        if (isMemoryTightBox()) return Math.max(3, normal / 2);
        if (isLowEnd() || isUserPerfMode()) return Math.max(4, normal * 3 / 4);
        return normal;
    }

    /**
     * Same three-step choice in each line: memory-tight, then lite, then full; for example bitmap
     * edges of 240, 320 or 480.
     */
    public static int homeBitmapMaxEdge() { return isMemoryTightBox() ? 240 : lite() ? 320 : 480; }
    public static int categoryCacheSize() { return isMemoryTightBox() ? 4 : lite() ? 6 : 10; }
    public static int channelCacheSize() { return isMemoryTightBox() ? 6 : lite() ? 8 : 14; }
    public static int searchCacheSize() { return isMemoryTightBox() ? 4 : lite() ? 6 : 10; }
    public static int sideMenuCacheSize() { return isMemoryTightBox() ? 4 : lite() ? 6 : 12; }
    public static int musicFetchCount() { return isMemoryTightBox() ? 12 : lite() ? 18 : 25; }
    public static int musicRowMax() { return isMemoryTightBox() ? 10 : lite() ? 14 : 20; }
    public static boolean preferRgb565() { return isMemoryTightBox(); }
    public static int logoThreads() { return lite() ? 1 : 2; }
    public static int posterThreads() { return isMemoryTightBox() ? 1 : lite() ? 2 : 3; }

    public static int posterCacheMax() {
        // Four steps here, 16, 24, 48 and 120, because lowEnd gets its own size between
        // memory-tight and the rest of lite.
        if (isMemoryTightBox()) return 16;
        if (isLowEnd()) return 24;
        return lite() ? 48 : 120;
    }

    /**
     * Miniaturas do YouTube: em aparelho leve usa a mqdefault (320x180); nos demais troca as
     * maiores (maxres/sd) pela hqdefault. Outras URLs voltam iguais.
     */
    public static String preferMusicThumbUrl(String url) {
        // Null, and URLs on neither thumbnail host, come back unchanged.
        if (url == null || !(url.contains("ytimg.com/") || url.contains("img.youtube.com/"))) return url;
        String target = lite() ? "mqdefault" : "hqdefault";
        // Only the first size-named file is swapped, and $2 keeps its extension. Non-lite turns
        // ".../maxresdefault.webp" into ".../hqdefault.webp"; lite also turns hqdefault into
        // mqdefault.
        return url.replaceFirst("/(maxresdefault|sddefault|hqdefault|mqdefault)\\.(jpg|webp)", "/" + target + ".$2");
    }

    public static void onTrimMemory(int level) {
        // RUNNING_CRITICAL (15) is numerically below MODERATE (60), so it needs its own test to
        // reach the emptying branch with MODERATE and COMPLETE.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            trimCaches(true);
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE && lite())) {
            trimCaches(false);
        }
    }

    /** Libera caches de imagens em memória; aggressive esvazia, senão reduz à metade. */
    public static void trimCaches(boolean aggressive) {
        // Aggressive empties the poster cache and two logo caches and releases primed catalog
        // excess; soft only shrinks posters. Both paths then soft-trim the channel logo cache.
        if (aggressive) {
            call("VodCatalogController", "trimPosterCache", true);
            call("LiveBrowseEpgPanel", "trimLogoCache");
            call("TeamLogoResolver", "trimLogoCache");
            call("HomeController", "releasePrimedCatalogExcess");
        } else {
            call("VodCatalogController", "trimPosterCacheSoft");
        }
        call("ChannelLogoCache", "trimSoft");
    }

    public static void onHeavyMenuClosed() {
        // Only lite devices trim here; memory-tight ones empty the caches, the others reduce them.
        if (lite()) trimCaches(isMemoryTightBox());
    }

    public static void onModeSwitchLite() {
        if (isMemoryTightBox()) trimCaches(false);
    }

    private static void call(String cls, String name, Object... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            // Parameter types come from each argument's runtime class, with Boolean mapped to
            // primitive boolean so trimPosterCache(boolean) resolves. Because getMethod needs
            // exact types, a parameter declared as a supertype or as boxed Boolean is not found
            // and the call is skipped.
            for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Boolean ? boolean.class : args[i].getClass();
            // Names resolve inside this package, and invoke(null) reaches only static methods; any
            // lookup failure, or an exception thrown by the target, is swallowed.
            Method m = Class.forName("com.zendavex.br.inject." + cls).getMethod(name, types);
            m.invoke(null, args);
        } catch (Throwable ignored) {}
    }
}
