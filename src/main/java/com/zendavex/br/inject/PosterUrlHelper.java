/*
 * Turns image values from catalog items into absolute URLs, joining relative paths to a server
 * base read from the saved session or the server DNS preference. resolve reads the item's image
 * getters by reflection and passes each value through normalize. serverBaseFrom and
 * serverBaseFromContext find the base through the Prefs class by reflection; without a usable
 * Activity they use the current Application. Each good base found by the lookups is handed to
 * rememberBase, which stores it in cachedServerBase, a volatile field shared by all calls, so
 * normalize and normalizeWithCachedBase can work later without an Activity.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;

public final class PosterUrlHelper {

    private static volatile String cachedServerBase;

    private PosterUrlHelper() {}

    /**
     * Fills the cache while an Activity is at hand, so later calls made without one can still join
     * relative paths.
     */
    public static void warmServerBase(Activity activity) {
        rememberBase(serverBaseFrom(activity));
    }

    /**
     * Returns the first getter value that normalizes to a URL, or null for a null item or when
     * none does. A getter the item lacks throws NoSuchMethodException and is skipped, like any
     * getter that fails.
     */
    public static String resolve(Activity activity, Object item) {
        if (item == null) return null;
        String base = serverBaseFrom(activity);
        rememberBase(base);

        // The order sets priority: an item with both a stream icon and a cover resolves to the
        // stream icon.
        String[] getters = {"getStreamIcon", "getCover", "getMovieImage", "getIcon"};
        for (String getter : getters) {
            try {
                Object value = item.getClass().getMethod(getter).invoke(item);
                String url = normalize(value != null ? String.valueOf(value) : null, base);
                if (url != null) return url;
            } catch (Throwable _ignored) { }
        }
        return null;
    }

    /**
     * Uses the cache first and does the reflective Prefs lookup only when the cache is empty.
     */
    public static String normalizeWithCachedBase(String raw) {
        String base = cachedServerBase;
        if (base == null || base.isEmpty()) {
            base = serverBaseFromContext(null);
            rememberBase(base);
        }
        return normalize(raw, base);
    }

    public static String normalize(String raw, String serverBase) {
        if (raw == null) return null;
        String u = raw.trim();
        if (u.isEmpty() || "null".equalsIgnoreCase(u)) return null;
        if (u.startsWith("//")) u = "https:" + u;
        else if (u.startsWith("www.")) u = "https://" + u;
        if (u.startsWith("http://") || u.startsWith("https://")) return u;

        // The argument wins over the cache, and the cache over a fresh lookup.
        String base = serverBase != null && !serverBase.isEmpty() ? serverBase : cachedServerBase;
        if (base == null || base.isEmpty()) {
            base = serverBaseFromContext(null);
            rememberBase(base);
        }
        if (base == null || base.isEmpty()) return null;
        // Trailing slashes are stripped so the join below has exactly one slash.
        String baseClean = base.replaceAll("/+$", "");
        if (u.startsWith("/")) return baseClean + u;
        return baseClean + "/" + u.replaceAll("^/+", "");
    }

    public static void rememberBase(String base) {
        if (base == null) return;
        String b = base.trim().replaceAll("/+$", "");
        if (!b.isEmpty() && !"http://localhost".equalsIgnoreCase(b)) cachedServerBase = b;
    }

    /**
     * Tries the Activity's own "session" field, then the session stored in Prefs, then the server
     * DNS preference. Any reflective failure falls through to serverBaseFromContext with the
     * application context, and a null Activity goes there directly.
     */
    private static String serverBaseFrom(Activity activity) {
        if (activity == null) return serverBaseFromContext(null);
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(android.app.Activity.class).newInstance(activity);
            Object session = null;
            try {
                // A field that is missing or can't be read leaves session null, so the session
                // stored in Prefs is used instead.
                java.lang.reflect.Field sf = activity.getClass().getDeclaredField("session");
                session = sf.get(activity);
            } catch (Throwable _s) {
            }
            if (session == null) {
                java.lang.reflect.Method gs = prefsClass.getMethod("getSession");
                session = gs.invoke(prefs);
            }
            if (session != null) {
                java.lang.reflect.Method gbase = session.getClass().getMethod("getServerBase");
                Object rawBase = gbase.invoke(session);
                if (rawBase != null) {
                    String base = String.valueOf(rawBase).trim();
                    // The localhost check applies only to the session base; the DNS value below is
                    // returned whenever it is not blank.
                    if (!base.isEmpty() && !"http://localhost".equalsIgnoreCase(base)) {
                        return base.replaceAll("/+$", "");
                    }
                }
            }
            java.lang.reflect.Method dns = prefsClass.getMethod("getServerDns");
            Object rawDns = dns.invoke(prefs);
            if (rawDns != null) {
                String base = String.valueOf(rawDns).trim();
                if (!base.isEmpty()) {
                    return base.replaceAll("/+$", "");
                }
            }
        } catch (Throwable _ignored) { }
        return serverBaseFromContext(activity.getApplicationContext());
    }

    /**
     * With a null context it gets the current Application through
     * ActivityThread.currentApplication by reflection. If there is no context or any step fails,
     * it returns cachedServerBase, which can be null before the first good lookup.
     */
    private static String serverBaseFromContext(Context appContext) {
        try {
            Context ctx = appContext;
            if (ctx == null) {
                Object app = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication")
                        .invoke(null);
                if (app instanceof Context) ctx = (Context) app;
            }
            if (ctx == null) return cachedServerBase;
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(ctx.getApplicationContext());
            // The inner try lets a failure while reading the session still fall through to the DNS
            // preference.
            try {
                Object session = prefsClass.getMethod("getSession").invoke(prefs);
                if (session != null) {
                    java.lang.reflect.Method gbase = session.getClass().getMethod("getServerBase");
                    Object rawBase = gbase.invoke(session);
                    if (rawBase != null) {
                        String base = String.valueOf(rawBase).trim();
                        if (!base.isEmpty() && !"http://localhost".equalsIgnoreCase(base)) {
                            return base.replaceAll("/+$", "");
                        }
                    }
                }
            } catch (Throwable _s) { }
            Object rawDns = prefsClass.getMethod("getServerDns").invoke(prefs);
            if (rawDns != null) {
                String base = String.valueOf(rawDns).trim();
                if (!base.isEmpty()) return base.replaceAll("/+$", "");
            }
        } catch (Throwable _ignored) { }
        return cachedServerBase;
    }
}
