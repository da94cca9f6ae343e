/*
 * Wires a screen's reload button and runs a reconnect against whatever Activity is passed in,
 * reaching its fields and methods by reflection. reconnect runs performReconnect on a worker
 * thread. That method loads Prefs, builds an AuthManager, bootstraps the panel, tries each
 * candidate server until a login succeeds, stores the session, syncs the catalog, and then pushes
 * the session, categories and streams back into the Activity and rebinds the lists on the UI
 * thread. refreshAfterReconnect repeats only that last part, using data already saved and no
 * network calls. Most steps catch their own errors, so a screen without some field or method just
 * skips that step.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.List;

/**
 * Reconexão e atualização da MainActivity, acessada via reflexão.
 */
public final class ReconnectController {

    private static final String MAIN_ACTIVITY = "com.zendavex.br.ui.MainActivity";

    private ReconnectController() { }

    /**
     * Returns quietly when the layout has no btnReload id or view, so it can be called for any
     * Activity.
     */
    public static void attach(final Activity activity) {
        if (activity == null) return;
        try {
            android.content.res.Resources res = activity.getResources();
            // getIdentifier returns 0 when the name is not in the app's resources.
            int id = res.getIdentifier("btnReload", "id", activity.getPackageName());
            if (id == 0) return;
            View b = activity.findViewById(id);
            if (b == null) return;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("StreamDnsCheck", "etapa=reconectar origem=btnReload via=ReconnectHelper dns_source=central_stream");
                    com.zendavex.br.ui.ReconnectHelper.INSTANCE.start(activity, null);
                }
            });
        } catch (Throwable _ignored) { }
    }

    /**
     * The progress indicator is shown and the generation is bumped on the caller's thread before
     * the background work starts. Every path ends in finishReconnect, so the indicator is always
     * hidden again and onDone (may be null) gets the result on the UI thread. Called by
     * ReconnectHelper.start.
     */
    public static void reconnect(final Activity activity,
                                 final kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> onDone) {
        try {
            setProgressVisible(activity, true);
            bumpReloadGeneration(activity);
            // getField returns null when no class in the hierarchy declares the field. A non-null
            // value that is not an ExecutorService throws ClassCastException when the job is
            // handed over, and the catch below reports it as a failure.
            final Object ioExecutor = getField(activity, "ioExecutor");
            // Screens without the executor (the expired screen) run the job on a thread of its own.
            Runnable job = new Runnable() {
                @Override
                public void run() {
                    // ok stays false when performReconnect throws, so errors show the failure
                    // toast.
                    boolean ok = false;
                    try {
                        ok = performReconnect(activity);
                    } catch (Throwable _ignored) {
                    }
                    finishReconnect(activity, ok, onDone);
                }
            };
            if (ioExecutor == null) new Thread(job, "xplay-reconnect").start();
            else ((java.util.concurrent.ExecutorService) ioExecutor).execute(job);
        } catch (Throwable _ignored) {
            finishReconnect(activity, false, onDone);
        }
    }

    /**
     * Posts to the UI thread because the job ends on a worker thread and this code touches views.
     * onDone is called after the toast.
     */
    private static void finishReconnect(final Activity activity, final boolean ok,
                                        final kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> onDone) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(activity, false);
                if (ok) {
                    toast(activity, "Reconectado com sucesso");
                } else {
                    toast(activity, "Falha ao reconectar. Tente novamente.");
                }
                if (onDone != null) onDone.invoke(ok);
            }
        });
    }

    /**
     * Returns false before any login when prefs are missing or the credentials are blank or the
     * text "null". Exceptions from saveSession or syncCatalog propagate to the job and count as a
     * failure.
     */
    private static boolean performReconnect(Activity activity) throws Exception {
        Object prefs = prefsOf(activity);
        if (prefs == null) return false;

        Object authManager = newAuthManager(prefs);
        bootstrapPanel(authManager, prefs);

        // String.valueOf turns a null getter result into "null", which is why the check below
        // rejects that text.
        String username = String.valueOf(invoke(prefs, "getUsername")).trim();
        String password = String.valueOf(invoke(prefs, "getPassword")).trim();
        if (username.isEmpty() || password.isEmpty() || "null".equals(username) || "null".equals(password)) {
            return false;
        }

        Object newSession = loginWithFailover(authManager, prefs, username, password);
        if (newSession == null) return false;
        // saveSession(server, user, pass) keeps no expiry or status: the full session is stored so
        // the subscription checks see the server's answer.
        invoke(prefs, "saveSession", new Class<?>[] { Class.forName("com.zendavex.br.data.Session") }, newSession);

        // If syncCatalog throws, the new session is already saved in prefs, but the Activity's
        // session field and lists are left as they were.
        invoke(authManager, "syncCatalog",
                new Class<?>[] { Class.forName("com.zendavex.br.data.Session") },
                newSession);

        // setField does nothing when no class declares the field.
        setField(activity, "session", newSession);
        applySyncedCatalog(activity, prefs);
        clearEpgCache(activity);
        refreshUi(activity);
        return true;
    }

    /**
     * Best-effort: if BuildConfig can't be read or bootstrapPanel fails, login still goes ahead.
     * The values are passed as device id, version code, version name and panel URL, matching the
     * (String, int, String, String) signature.
     */
    private static void bootstrapPanel(Object authManager, Object prefs) {
        try {
            String deviceMac = String.valueOf(invoke(prefs, "getDeviceId"));
            String panelBase = String.valueOf(getStaticField("com.zendavex.br.BuildConfig", "PANEL_BASE_URL"));
            int versionCode = ((Number) getStaticField("com.zendavex.br.BuildConfig", "VERSION_CODE")).intValue();
            String versionName = String.valueOf(getStaticField("com.zendavex.br.BuildConfig", "VERSION_NAME"));
            invoke(authManager, "bootstrapPanel",
                    new Class<?>[] { String.class, int.class, String.class, String.class },
                    deviceMac, versionCode, versionName, panelBase);
        } catch (Throwable _ignored) {
        }
    }

    /**
     * Uses the AuthManager's xtream field when it holds a value, and otherwise builds a
     * repository. Candidates are tried in order and the first non-null session wins; its server
     * base and the credentials are saved through AuthManager.saveSession. Returns null when no
     * candidate authenticates. An exception from authenticate ends the loop rather than moving on
     * to the next candidate.
     */
    private static Object loginWithFailover(Object authManager, Object prefs,
                                            String username, String password) throws Exception {
        java.util.List<String> candidates = orderedCandidates(prefs);
        if (candidates.isEmpty()) return null;

        Object xtream = getField(authManager, "xtream");
        if (xtream == null) xtream = newXtreamRepository();

        for (String candidate : candidates) {
            Object session = invoke(xtream, "authenticate",
                    new Class<?>[] { String.class, String.class, String.class },
                    candidate, username, password);
            if (session != null) {
                Object server = invoke(session, "getServerBase");
                invoke(authManager, "saveSession",
                        new Class<?>[] { String.class, String.class, String.class },
                        String.valueOf(server), username, password);
                return session;
            }
        }
        return null;
    }

    /**
     * Builds an ordered list with no duplicates and the current DNS last. Candidates ["a/", "b",
     * "a"] with DNS "b/" give ["a", "b"]: slashes are stripped first, so "a/" and "a" collapse,
     * and "b" is held back until the end.
     */
    private static java.util.List<String> orderedCandidates(Object prefs) throws Exception {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        java.util.List<?> urls = (java.util.List<?>) invoke(prefs, "getUrlCandidates");
        String currentDns = normalizeUrl(String.valueOf(invoke(prefs, "getServerDns")));
        if (urls != null) {
            for (Object item : urls) {
                // Null entries normalize to "" and are skipped.
                String url = normalizeUrl((String) item);
                if (!url.isEmpty() && !url.equals(currentDns)) out.add(url);
            }
        }
        if (!currentDns.isEmpty()) out.add(currentDns);
        return new java.util.ArrayList<String>(out);
    }

    private static String normalizeUrl(String url) {
        if (url == null || url.trim().isEmpty() || "null".equals(url)) return "";
        String value = url.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * PanelCategoriesSync replaces the live lists read from prefs when it returns a result; a null
     * result keeps the prefs lists. Categories go into the apiCategories field and streams through
     * the private setStreams.
     */
    private static void applySyncedCatalog(Activity activity, Object prefs) throws Exception {
        java.util.List categories = (java.util.List) invoke(prefs, "getLiveCategories");
        java.util.List streams = (java.util.List) invoke(prefs, "getLiveStreams");
        PanelCategoriesSync.Result favoriteSynced = PanelCategoriesSync.syncAndApply(activity, categories, streams);
        if (favoriteSynced != null) {
            categories = favoriteSynced.categories;
            streams = favoriteSynced.streams;
        }
        setField(activity, "apiCategories", categories);
        // invokePrivate searches declared methods up the hierarchy, so a private setStreams is
        // reached; if no class declares it, nothing happens.
        invokePrivate(activity, "setStreams", new Class<?>[] { List.class }, streams);
    }

    /**
     * Only a Map stored in epgCache is cleared; a missing field or any other type is ignored.
     */
    private static void clearEpgCache(Activity activity) {
        try {
            Object cache = getField(activity, "epgCache");
            if (cache instanceof java.util.Map) {
                ((java.util.Map<?, ?>) cache).clear();
            }
        } catch (Throwable _ignored) {
        }
    }

    /**
     * The four steps share one try, so if bindLists throws, the category, grid and tab refreshes
     * are skipped.
     */
    private static void refreshUi(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    invoke(activity, "bindLists", new Class<?>[] { boolean.class }, false);
                    CategoryDisplayName.syncCategoriesFromActivity(activity);
                    ChannelGridScaler.refresh(activity);
                    reloadJogosIfVisible(activity);
                } catch (Throwable _ignored) {
                }
            }
        });
    }

    /**
     * Reloads only when currentTab's string form is "FUTEBOL" and a jogosFragment is present.
     */
    private static void reloadJogosIfVisible(Activity activity) {
        try {
            Object tab = getField(activity, "currentTab");
            if (tab == null || !"FUTEBOL".equals(String.valueOf(tab))) return;
            Object jogosFragment = getField(activity, "jogosFragment");
            if (jogosFragment != null) invoke(jogosFragment, "reloadPage");
        } catch (Throwable _ignored) {
        }
    }

    /**
     * Increments only when the field holds an AtomicInteger; otherwise nothing changes.
     */
    private static void bumpReloadGeneration(Activity activity) {
        try {
            Object gen = getField(activity, "reloadGeneration");
            if (gen instanceof java.util.concurrent.atomic.AtomicInteger) {
                ((java.util.concurrent.atomic.AtomicInteger) gen).incrementAndGet();
            }
        } catch (Throwable _ignored) {
        }
    }

    /**
     * Calls Kotlin's default-argument constructor, as the other callers do. Mask 14 (bits 1-3)
     * makes the panel, Xtream and stream-DNS parameters take their defaults, so the nulls passed
     * there are not used.
     */
    private static Object newAuthManager(Object prefs) throws Exception {
        Class<?> authClass = Class.forName("com.zendavex.br.data.AuthManager");
        Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
        Class<?> marker = Class.forName("kotlin.jvm.internal.DefaultConstructorMarker");
        return authClass
                .getDeclaredConstructor(prefsClass, Class.forName("com.zendavex.br.network.PanelRepository"),
                        Class.forName("com.zendavex.br.network.XtreamRepository"),
                        Class.forName("com.zendavex.br.network.StreamDnsManager"), int.class, marker)
                .newInstance(prefs, null, null, null, 14, null);
    }

    /** MainActivity's own prefs; other screens (the expired one) use the application's. */
    private static Object prefsOf(Activity activity) throws Exception {
        // Only NoSuchMethodException switches to the Application; an exception thrown by getPrefs
        // itself propagates.
        try {
            return invoke(activity, "getPrefs");
        } catch (NoSuchMethodException e) {
            return invoke(activity.getApplication(), "getPrefs");
        }
    }

    /**
     * Built only when the AuthManager's xtream field is empty; it uses the Kotlin default-argument
     * constructor, which takes the marker type as its last parameter.
     */
    private static Object newXtreamRepository() throws Exception {
        Class<?> cls = Class.forName("com.zendavex.br.network.XtreamRepository");
        Class<?> marker = Class.forName("kotlin.jvm.internal.DefaultConstructorMarker");
        Class<?> okHttp = Class.forName("okhttp3.OkHttpClient");
        Class<?> gson = Class.forName("com.google.gson.Gson");
        return cls.getConstructor(okHttp, gson, int.class, marker)
                .newInstance(null, null, 3, null);
    }

    private static Class<?> mainActivityClass() throws ClassNotFoundException {
        return Class.forName(MAIN_ACTIVITY);
    }

    /**
     * Does nothing on screens without a View in mainProgress.
     */
    private static void setProgressVisible(Activity activity, boolean visible) {
        try {
            Object progress = getField(activity, "mainProgress");
            if (progress instanceof View) {
                ((View) progress).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable _ignored) {
        }
    }

    /**
     * Calls the Activity's public toast(String); screens without one show nothing.
     */
    private static void toast(Activity activity, String msg) {
        try {
            invoke(activity, "toast", new Class<?>[] { String.class }, msg);
        } catch (Throwable _ignored) {
        }
    }

    // ── reflexão ───────────────────────────────────────────────────────────

    private static Object getStaticField(String className, String fieldName) throws Exception {
        Class<?> cls = Class.forName(className);
        java.lang.reflect.Field f = cls.getField(fieldName);
        return f.get(null);
    }

    /**
     * Walks from the runtime class up through its superclasses so that fields declared in a parent
     * are found, and setAccessible lets private fields be read. Returns null when no class
     * declares the field, which callers treat the same as a null value.
     */
    private static Object getField(Object target, String fieldName) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                java.lang.reflect.Field f = cls.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Same walk as getField; a field that no class declares is skipped without an error.
     */
    private static void setField(Object target, String fieldName, Object value) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                java.lang.reflect.Field f = cls.getDeclaredField(fieldName);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            }
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included; a missing method throws
     * NoSuchMethodException, which prefsOf relies on.
     */
    private static Object invoke(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /**
     * types must match the declared parameters exactly, e.g. boolean.class rather than
     * Boolean.class for bindLists.
     */
    private static Object invoke(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = target.getClass().getMethod(method, types);
        return m.invoke(target, args);
    }

    /**
     * Reaches private methods up the hierarchy; the return value is dropped, and a method that no
     * class declares is skipped without an error.
     */
    private static void invokePrivate(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                java.lang.reflect.Method m = cls.getDeclaredMethod(method, types);
                m.setAccessible(true);
                m.invoke(target, args);
                return;
            } catch (NoSuchMethodException ignored) {
                cls = cls.getSuperclass();
            }
        }
    }

    private static Object invokeStatic(String className, String method,
                                       Class<?>[] types, Object... args) throws Exception {
        Class<?> cls = Class.forName(className);
        java.lang.reflect.Method m = cls.getMethod(method, types);
        return m.invoke(null, args);
    }

    /**
     * Recarrega sessão e catálogo salvos, descarta a organização da grade em cache
     * e atualiza a tela.
     */
    public static void refreshAfterReconnect(final Activity activity) {
        // A null activity or missing prefs makes this a no-op, and any failure stops the remaining
        // steps without reporting.
        if (activity == null) return;
        try {
            Object prefs = prefsOf(activity);
            if (prefs != null) {
                Object session = invoke(prefs, "getSession");
                // A null saved session keeps the Activity's current one.
                if (session != null) setField(activity, "session", session);
                applySyncedCatalog(activity, prefs);
                clearEpgCache(activity);
                // apply() writes to disk in the background, but the keys are already gone from the
                // in-memory preferences before refreshUi runs.
                activity.getSharedPreferences("LoginPrefs", android.content.Context.MODE_PRIVATE)
                        .edit()
                        .remove("grade_org_json_v2")
                        .remove("grade_org_version_v2")
                        .apply();
                // Here the generation is bumped after the data is applied, whereas reconnect bumps
                // it before the background work starts.
                bumpReloadGeneration(activity);
                refreshUi(activity);
            }
        } catch (Throwable _ignored) {
        }
    }
}
