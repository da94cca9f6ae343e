/*
 * Warms the app's catalog while the splash screen is showing, and later keeps it in sync for the
 * main Activity. startWarmupIfNeeded decides between reading the catalog already stored in the
 * "LoginPrefs" SharedPreferences (disk-prime) and a network sync, and runs that work on a single
 * background thread. scheduleBackgroundSync then validates the session on the same thread and
 * continues in continueBackgroundSync, which waits for the warmup or syncs itself, then reloads
 * the main UI. Static flags and a short presence cache over SharedPreferences are shared by every
 * path. Calls into other classes are mostly reflective and swallow every Throwable, so a missing
 * class or method never aborts boot.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ao abrir o app: em paralelo com a splash, puxa catálogo pro cache e
 * aquece o Início.
 */
public final class BootSyncHelper {

    private static final String TAG = "BootSync";
    /**
     * Main-looper handler; here it only posts the delayed cache warming in primeHome, so that
     * delayed work runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread for the warmup, the session gate, the syncs and the grade resync, so tasks run
     * one at a time in submission order and a task queued later always starts after earlier ones
     * finish.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Lets only one caller submit a warmup task; cleared by resetAfterLogout and by the forced
     * resync in continueBackgroundSync.
     */
    private static final AtomicBoolean warmupStarted = new AtomicBoolean(false);
    /**
     * True while a grade resync is queued or running; onPanelGradeUpdated drops new requests until
     * the task's finally clears it.
     */
    private static final AtomicBoolean gradeResync = new AtomicBoolean(false);
    /**
     * Set at the end of every warmup task, even when the steps inside it failed, so "done" does
     * not mean the catalog is present.
     */
    private static volatile boolean warmupDone;
    /**
     * true quando a UI da main deve abrir em modo disk-prime (catálogo já no SharedPreferences).
     */
    private static volatile boolean diskPrimePreferred;
    /**
     * Weak so the static field does not keep a finished Activity alive; written by
     * scheduleBackgroundSync and read by onPanelGradeUpdated.
     */
    private static volatile WeakReference<Activity> mainActivity;

    // Cache curto de presença do catálogo: «hit» vale até ser invalidado,
    // «miss» vale por CATALOG_MISS_TTL_MS.
    private static final long CATALOG_MISS_TTL_MS = 800L;
    /**
     * Null means unknown and forces a SharedPreferences read; TRUE is reused until invalidated;
     * FALSE is reused only within the miss TTL.
     */
    private static volatile Boolean cachedLocalCatalog;
    private static volatile Boolean cachedLiveCatalog;
    /**
     * Uptime timestamps of the last real read; zeroed on invalidation.
     */
    private static volatile long localCatalogCacheAtMs;
    private static volatile long liveCatalogCacheAtMs;

    /**
     * Static-only helper; never instantiated.
     */
    private BootSyncHelper() {
    }

    /**
     * Remove o catálogo salvo quando pertence a outro servidor/usuário (não o login atual).
     */
    public static void discardForeignLiveCatalog(Context context) {
        // Without a context there is nothing to compare, so the stored catalog is kept.
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            String dns = prefs.getString("server_dns", "");
            String user = prefs.getString("user_name", "");
            String host = hostOf(dns);
            String cb = hostOf(prefs.getString("catalog_server_base_v1", ""));
            String cu = prefs.getString("catalog_user_v1", "");
            // With no current host or user no ownership decision can be made, so nothing is
            // removed.
            if (host.isEmpty() || user == null || user.trim().isEmpty()) {
                return;
            }
            // The user match ignores case and surrounding spaces; an owner that was never recorded
            // reads as "" and differs from any real login, so the cached catalog is discarded the
            // first time.
            boolean same = host.equals(cb)
                    && user.trim().equalsIgnoreCase(cu == null ? "" : cu.trim());
            if (same) {
                return;
            }

            // Removes every live, VOD, series, EPG and recent-channel key plus the grade markers,
            // and records the current login as owner in the same edit, so a crash cannot leave
            // new-owner data tagged with the old owner.
            SharedPreferences.Editor ed = prefs.edit()
                    .remove("live_categories_json")
                    .remove("live_streams_json")
                    .remove("vod_categories_json")
                    .remove("vod_streams_json")
                    .remove("series_categories_json")
                    .remove("series_list_json")
                    .remove("epg_cache_json")
                    .remove("recent_stream_ids")
                    .remove("grade_org_applied_v3")
                    .remove("grade_org_applied_count_v3")
                    .putString("catalog_server_base_v1", dns.trim());
            ed.putString("catalog_user_v1", user.trim());
            // commit writes synchronously, so the removal is on disk before the flags are reset
            // and a later warmup re-reads the preferences.
            ed.commit();
            try {
                // Deletes each file in the on-disk catalog directory; a failure on one file is
                // ignored and the loop goes on with the next.
                java.io.File dir = new java.io.File(context.getApplicationContext().getFilesDir(), "xplay_catalog_v1");
                java.io.File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        try {
                            files[i].delete();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Clears the warmup flags and the presence cache so the next startWarmupIfNeeded sees
            // an empty catalog and syncs instead of trusting disk.
            resetAfterLogout();
            Log.i("XPlayLive", "PLAYER_SERVER catalog_reset host=" + host);
        } catch (Throwable t) {
            Log.w(TAG, "discard catalog: " + t.getMessage());
            // Returning here skips the reflective clean-up below; those calls run only after a
            // catalog was discarded without error.
            return;
        }
        // Each follow-up sits in its own try, so one absent class or method does not block the
        // others.
        try {
            Class.forName("com.zendavex.br.inject.AppBackgroundExit")
                    .getMethod("extendBootProtect")
                    .invoke(null);
        } catch (Throwable ignored) {
        }
        try {
            Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getMethod("noteFreshAccount")
                    .invoke(null);
        } catch (Throwable ignored) {
        }
        try {
            Class.forName("com.zendavex.br.inject.VodCatalogController")
                    .getMethod("clearCinemaPlayCaches")
                    .invoke(null);
        } catch (Throwable ignored) {
        }
        try {
            // Builds a Prefs with the given context and asks it to clear its own VOD catalog, on
            // top of the keys already removed above.
            Class<?> pc = Class.forName("com.zendavex.br.data.Prefs");
            Object p = pc.getConstructor(Context.class).newInstance(context);
            pc.getMethod("clearVodCatalog").invoke(p);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records the session's username and server base as the catalog owner once a sync has
     * finished; both must be non-empty after trimming, and apply writes in the background.
     */
    private static void rememberCatalogOwner(Context context, Object session) {
        if (context == null || session == null) {
            return;
        }
        try {
            Object u = session.getClass().getMethod("getUsername").invoke(session);
            Object b = session.getClass().getMethod("getServerBase").invoke(session);
            if (u == null || b == null) {
                return;
            }
            String user = String.valueOf(u).trim();
            String host = String.valueOf(b).trim();
            if (user.isEmpty() || host.isEmpty()) {
                return;
            }
            context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("catalog_user_v1", user)
                    .putString("catalog_server_base_v1", host)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    private static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim().toLowerCase(java.util.Locale.ROOT);
        if (u.startsWith("https://")) {
            u = u.substring(8);
        } else if (u.startsWith("http://")) {
            u = u.substring(7);
        }
        int slash = u.indexOf('/');
        if (slash >= 0) {
            u = u.substring(0, slash);
        }
        int q = u.indexOf(':');
        if (q >= 0) {
            u = u.substring(0, q);
        }
        if (u.startsWith("www.")) {
            u = u.substring(4);
        }
        return u;
    }

    /**
     * Limpa o cache de presença do catálogo; sem isto, um «miss» recente
     * esconde o catálogo por até 800ms.
     */
    public static void invalidateCatalogPresenceCache() {
        // The next hasLocalCatalog or hasLiveCatalog call re-reads SharedPreferences instead of
        // returning a cached answer.
        cachedLocalCatalog = null;
        cachedLiveCatalog = null;
        localCatalogCacheAtMs = 0L;
        liveCatalogCacheAtMs = 0L;
    }

    /** Zera o estado do warmup e o cache de presença do catálogo. */
    public static void resetAfterLogout() {
        // Leaves stored preferences and the mainActivity reference untouched; it only makes the
        // next startWarmupIfNeeded behave like a first launch.
        warmupStarted.set(false);
        warmupDone = false;
        diskPrimePreferred = false;
        gradeResync.set(false);
        invalidateCatalogPresenceCache();
    }

    /**
     * Remove a lista ao vivo salva quando passa do limite do perfil do aparelho.
     */
    private static void trimBloatedAltLiveCatalog(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            // The size test counts characters of the stored JSON string.
            String raw = prefs.getString("live_streams_json", null);
            // Below 200,000 characters nothing more is checked, which also skips the
            // device-profile queries.
            if (raw == null || raw.length() < 200_000) {
                return;
            }
            // Limite conforme o perfil do aparelho.
            int maxKeep = 700_000;
            try {
                if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) {
                    maxKeep = 350_000;
                } else if (!UiPerfMode.isConstrained() && !UiPerfMode.isFireStickFamily()) {
                    maxKeep = 1_200_000;
                }
            } catch (Throwable ignored) {
            }
            if (raw.length() < maxKeep) {
                return;
            }
            // Categories and the grade markers go with the stream list so the live catalog is
            // rebuilt as a whole; commit is synchronous so the removal is visible before the cache
            // is invalidated.
            prefs.edit()
                    .remove("live_categories_json")
                    .remove("live_streams_json")
                    .remove("grade_org_applied_v3")
                    .remove("grade_org_applied_count_v3")
                    .commit();
            // Without this, a cached TRUE from hasLiveCatalog would still report the removed list
            // as present.
            invalidateCatalogPresenceCache();
            try {
                AppBackgroundExit.extendBootProtect();
            } catch (Throwable ignored) {
            }
            Log.i(TAG, "trim bloated live json bytes=" + raw.length() + " cap=" + maxKeep);
        } catch (Throwable t) {
            Log.w(TAG, "trim bloated: " + t.getMessage());
        }
    }

    /** Uma vez só: limpa a lista ao vivo para remapear os logos do painel. */
    private static void forcePanelLogoRemapOnce(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            // The done flag is written in the same commit as the removals, so the clearing happens
            // at most once while the preference survives; discardForeignLiveCatalog does not
            // remove this flag.
            if (prefs.getBoolean("grade_panel_logo_remap_v3", false)) {
                return;
            }
            prefs.edit()
                    .remove("grade_org_applied_v3")
                    .remove("grade_org_applied_count_v3")
                    .remove("live_streams_json")
                    .remove("live_categories_json")
                    .putBoolean("grade_panel_logo_remap_v3", true)
                    .commit();
            invalidateCatalogPresenceCache();
            try {
                AppBackgroundExit.extendBootProtect();
            } catch (Throwable ignored) {
            }
            Log.i(TAG, "force panel logo remap v3 — live catalog cleared");
        } catch (Throwable t) {
            Log.w(TAG, "logo remap: " + t.getMessage());
        }
    }

    /** Inicia o aquecimento uma única vez: lê o disco ou sincroniza em background. */
    public static void startWarmupIfNeeded(Context context) {
        if (context == null) {
            return;
        }
        try {
            // These preparation steps run on the calling thread on every call, even when a warmup
            // already started, and the trim and remap commit to disk synchronously.
            UiPerfMode.init(context);
        } catch (Throwable ignored) {
        }
        try {
            trimBloatedAltLiveCatalog(context);
        } catch (Throwable ignored) {
        }
        try {
            forcePanelLogoRemapOnce(context);
        } catch (Throwable ignored) {
        }
        try {
            VodCatalogController.reportBootMilestone(15, "Perfil do aparelho…");
        } catch (Throwable ignored) {
        }
        // Only the caller that flips the flag from false to true continues; every later call
        // returns here until a reset.
        if (!warmupStarted.compareAndSet(false, true)) {
            return;
        }
        // The application context is captured so the queued task does not hold an Activity.
        final Context appCtx = context.getApplicationContext();
        // Catálogo live + VOD já no SharedPreferences: prefere modo disk-prime.
        boolean catalogOnDisk = hasLocalCatalog(appCtx) && hasLiveCatalog(appCtx);
        if (catalogOnDisk) {
            diskPrimePreferred = true;
        }
        try {
            if (catalogOnDisk) {
                VodCatalogController.reportBootMilestone(35, "Lendo catálogo local…");
            } else {
                VodCatalogController.reportBootMilestone(35, "Sincronizando catálogo…");
            }
        } catch (Throwable ignored) {
        }
        final boolean warmDisk = catalogOnDisk;
        // On the IO thread: the UI warmup first, then either the disk path (warm saved live URL,
        // prime Home, check panel updates within a deadline) or the network path (full sync, then
        // prime Home).
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Aquece a UI antes do trabalho do catálogo.
                    BootUiWarmup.warmDuringLoading(appCtx);
                } catch (Throwable ignored) {
                }
                try {
                    if (warmDisk) {
                        // Catálogo no disco: aquece a URL ao vivo salva.
                        try {
                            Class.forName("com.zendavex.br.inject.LiveZapStabilizer")
                                    .getMethod("warmSavedLiveUrl", Context.class)
                                    .invoke(null, appCtx);
                        } catch (Throwable ignored) {
                        }
                        primeHome(appCtx);
                        refreshUpdatesDuringSplash(appCtx);
                    } else {
                        try {
                            VodCatalogController.reportBootMilestone(42, "Baixando catálogo…");
                        } catch (Throwable ignored) {
                        }
                        runSync(appCtx);
                        primeHome(appCtx);
                    }
                } finally {
                    // The finally runs even if a step threw; after the network path the presence
                    // cache is dropped so the checks below read what the sync wrote.
                    if (!warmDisk) {
                        invalidateCatalogPresenceCache();
                    }
                    // Marked done before the milestone reports so waiters in
                    // continueBackgroundSync are released even if reporting fails.
                    warmupDone = true;
                    try {
                        boolean hasLive = hasLiveCatalog(appCtx);
                        boolean hasCatalog = hasLocalCatalog(appCtx);
                        // Reports 70 when Home holds primed data, otherwise 60, and then 85 only
                        // if a live list exists.
                        if (isHomePrimed()) {
                            VodCatalogController.reportBootMilestone(70, "Início preparado…");
                        } else {
                            VodCatalogController.reportBootMilestone(60, "Conteúdo aquecido…");
                        }
                        if (hasLive) {
                            VodCatalogController.reportBootMilestone(85, "TV ao vivo pronta…");
                        }
                        Log.i(TAG, "splash warmup done catalog=" + hasCatalog
                                + " live=" + hasLive
                                + " diskPrime=" + warmDisk
                                + " uiWarm=" + BootUiWarmup.isDone()
                                + " lowEnd=" + UiPerfMode.isLowEnd()
                                + " constrained=" + UiPerfMode.isConstrained());
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * Com cache no disco, ainda verifica atualizações do painel durante a splash.
     * Prazo curto; mantém o cache se não der tempo.
     */
    private static void refreshUpdatesDuringSplash(Context context) {
        if (context == null) {
            return;
        }
        // Prazo curto — o pull da grade é best-effort.
        final long bootDeadlineMs = System.currentTimeMillis() + 3800L;
        try {
            VodCatalogController.reportBootMilestone(42, "Verificando atualizações…");
        } catch (Throwable ignored) {
        }
        boolean gradeApplied = false;
        try {
            // The VOD categories pull is nested, so it only runs if the grade pull returned
            // without throwing.
            gradeApplied = PanelCategoriesSync.pullUpdatesDuringBoot(context);
            // Categorias VOD (Filmes/Séries) atualizam junto.
            try {
                PanelVodCategoriesSync.pullDuringBoot(context);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            Log.w(TAG, "boot grade pull: " + t.getMessage());
        }
        // If the pull ran past the deadline, everything else is skipped and the disk catalog is
        // used as it is.
        if (System.currentTimeMillis() > bootDeadlineMs) {
            Log.w(TAG, "boot update budget — keep disk after grade pull");
            return;
        }
        try {
            // A newly applied or stale grade triggers a full sync and Home re-prime, and returns
            // before the VOD refresh and the branding step.
            if (gradeApplied || PanelCategoriesSync.gradeNeedsRefresh(context)) {
                VodCatalogController.reportBootMilestone(50, "Atualizando canais…");
                runSync(context);
                primeHome(context);
                Log.i(TAG, "boot applied live/vod sync (grade newer)");
                return;
            }
            VodCatalogController.reportBootMilestone(50, "Verificando filmes e séries…");
            boolean vodChanged = false;
            try {
                // Otherwise only Filmes/Séries are refreshed; a true result means the stored VOD
                // changed, so Home is primed again from the new data.
                vodChanged = VodCatalogController.refreshCatalogDuringBoot(context);
            } catch (Throwable t) {
                Log.w(TAG, "boot vod refresh: " + t.getMessage());
            }
            if (vodChanged) {
                primeHome(context);
                try {
                    VodCatalogController.reportBootMilestone(62, "Catálogo atualizado…");
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    VodCatalogController.reportBootMilestone(58, "Catálogo em dia…");
                } catch (Throwable ignored) {
                }
            }
            // Branding só se ainda houver prazo.
            try {
                if (System.currentTimeMillis() <= bootDeadlineMs) {
                    refreshBrandingOnly(context);
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            Log.w(TAG, "refreshUpdatesDuringSplash: " + t.getMessage());
        }
    }

    /**
     * Builds an AuthManager the same way runSync does, but needs no session and only refreshes
     * branding and banner; returns quietly if the application is not the expected class or has no
     * prefs.
     */
    private static void refreshBrandingOnly(Context context) {
        try {
            Class<?> appClass = Class.forName("com.zendavex.br.XPlayApp");
            Context app = context.getApplicationContext();
            if (!appClass.isInstance(app)) {
                return;
            }
            Object prefs = appClass.getMethod("getPrefs").invoke(app);
            if (prefs == null) {
                return;
            }
            Class<?> authCls = Class.forName("com.zendavex.br.data.AuthManager");
            Class<?> prefsCls = Class.forName("com.zendavex.br.data.Prefs");
            Class<?> markerCls = Class.forName("kotlin.jvm.internal.DefaultConstructorMarker");
            // Uses the constructor that ends in a DefaultConstructorMarker, passing prefs and null
            // for the three repository arguments.
            Object auth = authCls.getDeclaredConstructor(
                    prefsCls,
                    Class.forName("com.zendavex.br.network.PanelRepository"),
                    Class.forName("com.zendavex.br.network.XtreamRepository"),
                    Class.forName("com.zendavex.br.network.StreamDnsManager"),
                    int.class,
                    markerCls).newInstance(prefs, null, null, null, 14, null);
            authCls.getMethod("refreshBrandingAndBanner").invoke(auth);
        } catch (Throwable t) {
            Log.w(TAG, "branding refresh: " + t.getMessage());
        }
    }

    /** {@code true} quando o catálogo já estava no disco no início do warmup. */
    public static boolean isDiskPrimePreferred() {
        return diskPrimePreferred;
    }

    /**
     * primeFromPrefs fills Home from stored preferences; the first-click caches are then warmed
     * right away on the calling thread, or after 18 s on the main thread when memory is tight.
     */
    private static void primeHome(Context ctx) {
        try {
            Class<?> home = Class.forName("com.zendavex.br.inject.HomeController");
            home.getMethod("primeFromPrefs", Context.class).invoke(null, ctx);
        } catch (Throwable t) {
            Log.w(TAG, "prime home: " + t.getMessage());
        }
        // Em memória curta, adia o aquecimento dos caches.
        boolean tight = false;
        try {
            tight = UiPerfMode.isMemoryTightBox();
        } catch (Throwable ignored) {
        }
        if (tight) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    warmFirstClickCaches(ctx);
                }
            }, 18_000L);
        } else {
            warmFirstClickCaches(ctx);
        }
    }

    /** Aquece caches usados na 1ª abertura (Filmes, Todos, EPG). */
    private static void warmFirstClickCaches(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            // The three loads share one try, so if one throws the remaining ones are skipped; the
            // EPG warm below is separate and still runs.
            Class<?> diskCache = Class.forName("com.zendavex.br.inject.VodCategoryDiskCache");
            // Categorias «Todos» e lançamentos — primeiro clique.
            diskCache.getMethod("load", boolean.class, String.class)
                    .invoke(null, false, "__todos__");
            diskCache.getMethod("load", boolean.class, String.class)
                    .invoke(null, true, "__todos__");
            diskCache.getMethod("load", boolean.class, String.class)
                    .invoke(null, false, "__lancamentos__");
        } catch (Throwable ignored) {
        }
        try {
            Class.forName("com.zendavex.br.inject.PanelEpgUrls")
                    .getMethod("warmXmltv", Context.class)
                    .invoke(null, ctx);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Can be true after a failed warmup; pair it with hasLiveCatalog to know whether data exists.
     */
    public static boolean isWarmupDone() {
        return warmupDone;
    }

    /**
     * Only an actual Boolean TRUE counts; a missing class or method, or any other return value,
     * gives false.
     */
    public static boolean isHomePrimed() {
        try {
            Object v = Class.forName("com.zendavex.br.inject.HomeController")
                    .getMethod("hasPrimedData")
                    .invoke(null);
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Lê o bloco JSON do cache em formato leve (não carrega em List de modelos).
     * Só avalia se existem entries — não desserializa catálogo inteiro.
     */
    private static boolean jsonListPresent(Context context, String key) {
        // A value counts as present when its trimmed text is longer than two characters and is
        // neither "[]" nor "null"; nothing is parsed. Example: "[]" and "{}" give false, "[1]"
        // gives true.
        if (context == null || key == null) {
            return false;
        }
        try {
            Context app = context.getApplicationContext();
            String s = app.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                    .getString(key, null);
            if (s == null) {
                return false;
            }
            String t = s.trim();
            return t.length() > 2 && !"[]".equals(t) && !"null".equalsIgnoreCase(t);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Covers only movies and series; the live list is checked separately by hasLiveCatalog.
     */
    public static boolean hasLocalCatalog(Context context) {
        if (context == null) {
            return false;
        }
        // Example: a miss recorded at uptime 10,000 makes calls up to 10,799 return false without
        // reading prefs; a call at 10,800 reads them again. A hit is reused until invalidated.
        long now = SystemClock.uptimeMillis();
        Boolean cached = cachedLocalCatalog;
        if (cached != null) {
            // Hit: usa imediatamente. Miss: reusa dentro do TTL.
            if (cached) {
                return true;
            }
            if (now - localCatalogCacheAtMs < CATALOG_MISS_TTL_MS) {
                return false;
            }
        }
        // Either list alone is enough for a local catalog.
        boolean hasVod = jsonListPresent(context, "vod_streams_json")
                || jsonListPresent(context, "series_list_json");
        cachedLocalCatalog = hasVod;
        localCatalogCacheAtMs = now;
        return hasVod;
    }

    public static boolean hasLiveCatalog(Context context) {
        if (context == null) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        Boolean cached = cachedLiveCatalog;
        if (cached != null) {
            if (cached) {
                return true;
            }
            if (now - liveCatalogCacheAtMs < CATALOG_MISS_TTL_MS) {
                return false;
            }
        }
        // Same caching rules as hasLocalCatalog, applied to the live stream list only.
        boolean hasLive = jsonListPresent(context, "live_streams_json");
        cachedLiveCatalog = hasLive;
        liveCatalogCacheAtMs = now;
        return hasLive;
    }

    /** Quando o painel devolve lista vazia, mantém live já salva no cache. */
    public static List[] resolveLiveLists(Object session, List categories, List streams) {
        if (categories == null) {
            categories = Collections.emptyList();
        }
        if (streams == null) {
            streams = Collections.emptyList();
        }
        // A non-empty stream list from the panel always wins, along with its categories.
        if (!streams.isEmpty()) {
            return new List[] {categories, streams};
        }
        if (session == null) {
            return new List[] {categories, streams};
        }
        try {
            // An empty panel result is replaced by the session's stored live streams when those
            // are non-empty; stored categories are used only if they are a List, else the given
            // ones. On any reflection failure the empty inputs are returned.
            Object cached = session.getClass().getMethod("getLiveStreams").invoke(session);
            Object cachedCats = session.getClass().getMethod("getLiveCategories").invoke(session);
            if (cached instanceof List && !((List<?>) cached).isEmpty()) {
                Log.i(TAG, "keep disk live streams=" + ((List<?>) cached).size()
                        + " (panel/sync returned empty)");
                List cats = cachedCats instanceof List ? (List<?>) cachedCats : categories;
                return new List[] {cats, (List<?>) cached};
            }
        } catch (Throwable t) {
            Log.w(TAG, "resolveLiveLists: " + t.getMessage());
        }
        return new List[] {categories, streams};
    }

    /** Não regrava SharedPreferences com catálogo inteiro se o painel estava vazio. */
    public static boolean shouldPersistLive(List streams) {
        // The suppress check is made first on every call, even when streams is null; null or empty
        // streams are never persisted.
        if (PanelCategoriesSync.consumeSuppressPersist()) {
            return false;
        }
        return streams != null && !streams.isEmpty();
    }

    /** Sincronização em background para a Activity principal. */
    public static void scheduleBackgroundSync(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Stored weakly so a later grade update can reload this Activity's UI without keeping it
        // alive.
        mainActivity = new WeakReference<>(activity);
        // Focus, the games preload, the heartbeat and the expiry watcher start synchronously on
        // the calling thread, before the session gate runs.
        postInicioFocus(activity);
        // Aquece cache dos Jogos cedo.
        try {
            Class.forName("com.zendavex.br.inject.FutebolsCatalog")
                    .getMethod("preload", Activity.class)
                    .invoke(null, activity);
        } catch (Throwable t) {
            Log.w(TAG, "jogos preload: " + t.getMessage());
        }
        // Heartbeat da sessão do aparelho (ver DeviceSessionController).
        try {
            DeviceSessionController.startHeartbeat(activity);
        } catch (Throwable t) {
            Log.w(TAG, "device heartbeat: " + t.getMessage());
        }
        // Watcher de vencimento da assinatura com o app aberto.
        try {
            SubscriptionExpiryWatch.start(activity);
        } catch (Throwable t) {
            Log.w(TAG, "expiry watch: " + t.getMessage());
        }
        // The gate runs on the IO thread, so it waits behind any warmup task already queued there.
        IO.execute(new Runnable() {
            @Override
            public void run() {
                // Gate de auth: sessão inválida/ausente volta pro login, expirada vai pra
                // tela de vencimento; qualquer outro resultado segue com o sync.
                SessionAuthGate.Result result = SessionAuthGate.validateAndRefresh(activity);
                Log.i(TAG, "main session gate=" + result);
                try {
                    ServerOfflineBanner.apply(activity, result);
                } catch (Throwable ignored) {
                }
                // INVALID and NONE lead to login, EXPIRED to the expiry screen; in both cases the
                // expiry watcher is stopped first. Every other result continues the sync.
                if (result == SessionAuthGate.Result.INVALID
                        || result == SessionAuthGate.Result.NONE) {
                    try {
                        SubscriptionExpiryWatch.stop();
                    } catch (Throwable ignored) {
                    }
                    SessionAuthGate.kickToLogin(activity);
                    return;
                }
                if (result == SessionAuthGate.Result.EXPIRED) {
                    try {
                        SubscriptionExpiryWatch.stop();
                    } catch (Throwable ignored) {
                    }
                    SessionAuthGate.kickToExpired(activity);
                    return;
                }
                // Still on the IO thread here, so the work it queues runs after this task ends.
                continueBackgroundSync(activity);
            }
        });
    }

    private static void continueBackgroundSync(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Captured before any sync; the live value decides at the end whether the UI reload can be
        // skipped.
        final boolean hasLive = hasLiveCatalog(activity);
        final boolean hasCatalog = hasLocalCatalog(activity);
        // Catálogo já aquecido: só confere Filmes/Séries ou grade nova do painel.
        if (warmupDone && hasCatalog && hasLive) {
            if (!PanelCategoriesSync.gradeNeedsRefresh(activity)) {
                Log.i(TAG, "skip live sync — catalog warm; force Filmes/Séries check");
                scheduleVodFreshnessCheck(activity, 2500L);
                return;
            }
            Log.i(TAG, "grade do painel mais nova — baixar lista ao vivo de novo");
            onPanelGradeUpdated(activity);
            return;
        }
        // Sem catálogo ou live vazio: aguarda warmup da splash ou roda syncCatalog.
        if (warmupDone && !hasLive) {
            Log.w(TAG, "warmupDone but live empty — force resync");
            warmupStarted.set(false);
            warmupDone = false;
        }
        startWarmupIfNeeded(activity);
        IO.execute(new Runnable() {
            @Override
            public void run() {
                // Waits at most 120 × 50 ms = 6 s for the flag; a warmup queued earlier on this
                // single thread has already finished by the time this runs.
                for (int i = 0; i < 120 && !warmupDone; i++) {
                    try {
                        Thread.sleep(50L);
                    } catch (Throwable ignored) {
                    }
                }
                Context ctx = activity.getApplicationContext();
                // If the warmup never finished, syncs here and marks it done so other waiters are
                // released.
                if (!warmupDone) {
                    runSync(ctx);
                    warmupDone = true;
                }
                // Only one extra sync is tried; if the live list is still empty the UI is reloaded
                // with what exists.
                if (!hasLiveCatalog(ctx)) {
                    Log.w(TAG, "live still empty after warmup — second sync");
                    runSync(ctx);
                }
                boolean ready = hasLiveCatalog(ctx) && hasLocalCatalog(ctx);
                // The reload is skipped only when disk-prime was chosen, both lists exist now, and
                // live was already present on entry. Example: live empty on entry means a reload
                // even in disk-prime mode.
                if (ready && diskPrimePreferred && hasLive) {
                    Log.i(TAG, "cache already on disk — skip UI reload");
                    scheduleVodFreshnessCheck(activity);
                    return;
                }
                reloadMainUi(activity);
            }
        });
    }

    /**
     * Default delay of 12 s before the Filmes/Séries freshness check.
     */
    private static void scheduleVodFreshnessCheck(final Activity activity) {
        scheduleVodFreshnessCheck(activity, 12_000L);
    }

    private static void scheduleVodFreshnessCheck(final Activity activity, long delayMs) {
        try {
            VodCatalogController.scheduleCatalogFreshnessCheck(activity, delayMs);
        } catch (Throwable t) {
            Log.w(TAG, "vod freshness: " + t.getMessage());
        }
    }

    /**
     * Ao abrir o app: foca o Início (grid inicial).
     */
    private static void postInicioFocus(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Checks isFinishing each time it runs, so late posts do nothing once the Activity is
        // closing.
        final Runnable focus = new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    Class.forName("com.zendavex.br.inject.VodCatalogController")
                            .getMethod("ensureBrowseFocus", Activity.class)
                            .invoke(null, activity);
                } catch (Throwable ignored) {
                }
            }
        };
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // Memory-tight devices get one attempt at 600 ms; others try at once, then at
                    // 450 ms and 1000 ms, so focus still lands after views attached later.
                    android.view.View root = activity.getWindow().getDecorView();
                    // Em box com pouca RAM, não postar vários focus seguidos.
                    boolean tight = false;
                    try {
                        tight = UiPerfMode.isMemoryTightBox();
                    } catch (Throwable ignored) {
                    }
                    if (tight) {
                        root.postDelayed(focus, 600L);
                    } else {
                        root.post(focus);
                        root.postDelayed(focus, 450L);
                        root.postDelayed(focus, 1000L);
                    }
                } catch (Throwable ignored) {
                    // If reaching the decor view throws, focus is attempted once, right away, on
                    // the UI thread.
                    focus.run();
                }
            }
        });
    }

    /** Grade nova do painel: sincroniza o catálogo e recarrega a UI principal. */
    public static void onPanelGradeUpdated(Context context) {
        if (context == null) {
            return;
        }
        // A call while a resync is queued or running is dropped, not queued.
        if (!gradeResync.compareAndSet(false, true)) {
            return;
        }
        final Context appCtx = context.getApplicationContext();
        // The Activity is resolved at call time; if it is gone the sync still runs but no UI
        // reload follows.
        final Activity activity = mainActivity != null ? mainActivity.get() : null;
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runSync(appCtx);
                    if (activity != null && !activity.isFinishing()) {
                        reloadMainUi(activity);
                    }
                } finally {
                    // Cleared in finally so a failed sync does not block later grade updates.
                    gradeResync.set(false);
                }
            }
        });
    }

    /**
     * Needs the expected application class, its prefs and a saved session; if any is missing it
     * returns without syncing and without touching the presence cache.
     */
    private static void runSync(Context context) {
        try {
            Class<?> appClass = Class.forName("com.zendavex.br.XPlayApp");
            Context app = context.getApplicationContext();
            if (!appClass.isInstance(app)) {
                return;
            }
            Object prefs = appClass.getMethod("getPrefs").invoke(app);
            if (prefs == null) {
                return;
            }
            Object session = prefs.getClass().getMethod("getSession").invoke(prefs);
            if (session == null) {
                return;
            }
            Class<?> authCls = Class.forName("com.zendavex.br.data.AuthManager");
            Class<?> prefsCls = Class.forName("com.zendavex.br.data.Prefs");
            Class<?> markerCls = Class.forName("kotlin.jvm.internal.DefaultConstructorMarker");
            // Same construction as in refreshBrandingOnly: prefs plus a DefaultConstructorMarker,
            // with the three repository arguments left null.
            Object auth = authCls.getDeclaredConstructor(
                            prefsCls,
                            Class.forName("com.zendavex.br.network.PanelRepository"),
                            Class.forName("com.zendavex.br.network.XtreamRepository"),
                            Class.forName("com.zendavex.br.network.StreamDnsManager"),
                            int.class,
                            markerCls)
                    .newInstance(prefs, null, null, null, 14, null);
            Class<?> sessionCls = Class.forName("com.zendavex.br.data.Session");
            // Uses the two-argument syncCatalog with true when it exists, else the one-argument
            // form. An exception thrown by syncCatalog itself reaches the outer catch and skips
            // the owner record and invalidation below.
            try {
                authCls.getMethod("syncCatalog", sessionCls, boolean.class)
                        .invoke(auth, session, Boolean.TRUE);
            } catch (NoSuchMethodException e) {
                authCls.getMethod("syncCatalog", sessionCls).invoke(auth, session);
            }
            try {
                authCls.getMethod("refreshBrandingAndBanner").invoke(auth);
            } catch (Throwable ignored) {
            }
            try {
                // EPG sync is started after the catalog sync; its failure is ignored.
                PanelEpgUrls.syncAsync(context);
            } catch (Throwable ignored) {
            }
            // The owner is recorded only after a sync returned, so discardForeignLiveCatalog later
            // treats this login as the owner of what is stored.
            rememberCatalogOwner(context, session);
            // Dropped so the log line and every later caller read the freshly written lists.
            invalidateCatalogPresenceCache();
            Log.i(TAG, "background sync ok live=" + hasLiveCatalog(context)
                    + " vod=" + hasLocalCatalog(context));
        } catch (Throwable t) {
            Log.w(TAG, "background sync fail: " + t.getMessage());
        }
    }

    private static void reloadMainUi(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Runs on the UI thread and checks isFinishing again, because the Activity may finish
        // between the post and the run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // getDeclaredMethod finds only methods declared on the Activity's own class,
                    // not inherited ones; a failure is logged and the later steps still run.
                    Method load = activity.getClass()
                            .getDeclaredMethod("loadCachedData");
                    load.setAccessible(true);
                    load.invoke(activity);
                    Log.i(TAG, "main ui reloaded from cache");
                } catch (Throwable t) {
                    Log.w(TAG, "reload ui fail: " + t.getMessage());
                }
                // Usuário está em Filmes/Séries?
                boolean inVodMode = false;
                try {
                    Class<?> vcc = Class.forName("com.zendavex.br.inject.VodCatalogController");
                    Object vm = vcc.getMethod("isVodMode").invoke(null);
                    Object sm = vcc.getMethod("isSeriesMode").invoke(null);
                    // VOD mode means either the movies flag or the series flag is TRUE; a failed
                    // lookup counts as Home.
                    inVodMode = Boolean.TRUE.equals(vm) || Boolean.TRUE.equals(sm);
                } catch (Throwable ignored) {
                }
                // Em startup lite o agendamento é do boot: não rebindar a Home aqui.
                boolean startupLiteBoot = false;
                try {
                    Object sl = Class.forName("com.zendavex.br.inject.VodCatalogController")
                            .getMethod("isStartupLiteBoot")
                            .invoke(null);
                    startupLiteBoot = Boolean.TRUE.equals(sl);
                } catch (Throwable ignored) {
                }
                // Lists are rebound only when the user is on Home and the startup-lite boot is not
                // running.
                if (!inVodMode && !startupLiteBoot) {
                    // Home: rebind com o catálogo recém-carregado.
                    try {
                        Method bind = activity.getClass()
                                .getDeclaredMethod("bindLists", boolean.class);
                        bind.setAccessible(true);
                        bind.invoke(activity, Boolean.FALSE);
                        Log.i(TAG, "bindLists after boot reload");
                    } catch (Throwable t) {
                        Log.w(TAG, "bindLists fail: " + t.getMessage());
                    }
                } else if (startupLiteBoot) {
                    Log.i(TAG, "skip bindLists — startup lite boot owns the schedule");
                } else {
                    Log.i(TAG, "skip bindLists — user in Filmes/Séries");
                }
                // Aplica o catálogo do disco em Filmes/Séries.
                try {
                    // The disk VOD catalog is applied in every mode, including when the user is
                    // inside Filmes/Séries.
                    Class.forName("com.zendavex.br.inject.VodCatalogController")
                            .getMethod("refreshCatalogFromDisk", Activity.class)
                            .invoke(null, activity);
                } catch (Throwable t) {
                    Log.w(TAG, "vod catalog refresh fail: " + t.getMessage());
                }
                // The Home reassert and browse focus are skipped inside Filmes/Séries so the
                // current screen keeps its focus.
                if (!inVodMode) {
                    try {
                        Class.forName("com.zendavex.br.inject.VodCatalogController")
                                .getMethod("onBootDataReloaded", Activity.class)
                                .invoke(null, activity);
                    } catch (Throwable t) {
                        Log.w(TAG, "home reassert fail: " + t.getMessage());
                    }
                    try {
                        Class.forName("com.zendavex.br.inject.VodCatalogController")
                                .getMethod("ensureBrowseFocus", Activity.class)
                                .invoke(null, activity);
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    private static Object prefsOf(Context context) throws Exception {
        Class<?> appClass = Class.forName("com.zendavex.br.XPlayApp");
        Context app = context.getApplicationContext();
        if (!appClass.isInstance(app)) {
            return null;
        }
        return appClass.getMethod("getPrefs").invoke(app);
    }

    private static int listSize(Object session, String getter) {
        try {
            Object list = session.getClass().getMethod(getter).invoke(session);
            if (list instanceof List) {
                return ((List<?>) list).size();
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }
}
