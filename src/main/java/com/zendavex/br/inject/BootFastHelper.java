/*
 * Runs app startup from a splash Activity and picks where to go next: main screen,
 * subscription-expired screen or login. A single background thread reads stored credentials and
 * the session through reflection, and may call SessionAuthGate to check the account. Each
 * destination then goes through navigateAfterSplash, which polls on the UI thread until a minimum
 * splash time and the catalog-readiness checks are met, or a hard cap passes. It then lets the
 * boot progress bar catch up before navigating. Progress percentages are pushed to
 * VodCatalogController as real phases are detected. Reflective probes fall back to defaults that
 * never keep the splash open: false for readiness, true or 100 for progress.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BootFastHelper {

    private static final String TAG = "BootFast";
    /**
     * Single worker thread, so boot runs queue and execute one after another and never overlap.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private BootFastHelper() {}

    /**
     * Does nothing for a null Activity. Any throwable escaping runBoot is logged and turned into
     * navigation to login, so a failed boot still leaves the splash.
     */
    public static void scheduleBoot(final Activity a, final TextView status) {
        if (a == null) {
            return;
        }
        report(12, "Carregando conteúdo…");
        if (status != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        status.setText("Carregando conteúdo…");
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
        // Warmup starts before the boot task is queued, so it runs in parallel with the credential
        // and session checks.
        startWarmup(a);
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runBoot(a);
                } catch (Throwable t) {
                    Log.w(TAG, "boot fail: " + t.getMessage(), t);
                    openLogin(a);
                }
            }
        });
    }

    /**
     * Swallows every failure, so progress reporting can never break boot.
     */
    private static void report(int pct, String label) {
        try {
            VodCatalogController.reportBootMilestone(pct, label);
        } catch (Throwable ignored) {
        }
    }

    private static void startWarmup(Activity a) {
        try {
            Class<?> boot = Class.forName("com.zendavex.br.inject.BootSyncHelper");
            Method start = boot.getMethod("startWarmupIfNeeded", Context.class);
            start.invoke(null, a);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same lookup as startWarmup, but takes any Context so callers outside a splash Activity can
     * start the warmup.
     */
    public static void startWarmupPublic(Context ctx) {
        try {
            Class<?> boot = Class.forName("com.zendavex.br.inject.BootSyncHelper");
            Method start = boot.getMethod("startWarmupIfNeeded", Context.class);
            start.invoke(null, ctx);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Like the other probes below, this returns true only when the reflective call yields a
     * Boolean true. A missing class or method, an exception or a non-Boolean result all give
     * false.
     */
    private static boolean hasLocalCatalog(Activity a) {
        try {
            Class<?> boot = Class.forName("com.zendavex.br.inject.BootSyncHelper");
            Method has = boot.getMethod("hasLocalCatalog", Context.class);
            Object ok = has.invoke(null, a);
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isWarmupDone() {
        try {
            Class<?> boot = Class.forName("com.zendavex.br.inject.BootSyncHelper");
            Method done = boot.getMethod("isWarmupDone");
            Object ok = done.invoke(null);
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isHomePrimed() {
        try {
            Class<?> home = Class.forName("com.zendavex.br.inject.HomeController");
            Method m = home.getMethod("hasPrimedData");
            Object ok = m.invoke(null);
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isMemoryTightBox() {
        try {
            Class<?> ui = Class.forName("com.zendavex.br.inject.UiPerfMode");
            Method m = ui.getMethod("isMemoryTightBox");
            Object ok = m.invoke(null);
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasLiveCatalog(Activity a) {
        try {
            Class<?> boot = Class.forName("com.zendavex.br.inject.BootSyncHelper");
            Method m = boot.getMethod("hasLiveCatalog", Context.class);
            Object ok = m.invoke(null, a);
            return ok instanceof Boolean && (Boolean) ok;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the application context only when it is an instance of the app class, otherwise
     * null. It throws if that class cannot be loaded.
     */
    private static Object appFrom(Activity a) throws Exception {
        Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
        Context c = a.getApplicationContext();
        if (!appCls.isInstance(c)) {
            return null;
        }
        return c;
    }

    /**
     * Runs on the IO thread. Each Boolean cast unboxes a reflective result, so a null from any
     * getter throws here and scheduleBoot falls back to login.
     */
    private static void runBoot(final Activity a) throws Exception {
        Object app = appFrom(a);
        if (app == null) {
            openLogin(a);
            return;
        }
        Object prefs = app.getClass().getMethod("getPrefs").invoke(app);
        boolean hasCreds = (Boolean) prefs.getClass().getMethod("hasCredentials").invoke(prefs);
        boolean hasLogin = (Boolean) prefs.getClass().getMethod("hasStoredLogin").invoke(prefs);
        Object session = prefs.getClass().getMethod("getSession").invoke(prefs);
        Method sessExp = Class.forName("com.zendavex.br.data.Session").getMethod("isExpired");
        Object guard = Class.forName("com.zendavex.br.data.SubscriptionGuard")
                .getField("INSTANCE").get(null);
        Method guardExp = Class.forName("com.zendavex.br.data.SubscriptionGuard")
                .getMethod("isExpired");

        Log.d(TAG, "boot hasCredentials=" + hasCreds + " hasAccount=" + hasLogin
                + " session=" + (session != null));

        // With neither credentials nor a stored login there is nothing to validate, so the gate is
        // skipped entirely.
        if (!hasCreds && !hasLogin) {
            openLogin(a);
            return;
        }

        // A session counts as locally valid only if it exists, is not expired and the subscription
        // guard is not expired. If any of these fails, the synchronous gate below decides.
        session = prefs.getClass().getMethod("getSession").invoke(prefs);
        boolean localValid = session != null
                && !((Boolean) sessExp.invoke(session)).booleanValue()
                && !((Boolean) guardExp.invoke(guard)).booleanValue();
        if (localValid) {
            Log.i(TAG, "sessão local ok → Main (gate em background)");
            openMain(a);
            // openMain only posts work to the UI thread, so this gate call runs right after it on
            // the same IO thread and only refreshes state; its result is ignored.
            try {
                SessionAuthGate.validateAndRefresh(a);
            } catch (Throwable ignored) {
            }
            return;
        }

        report(18, "Validando conta…");
        SessionAuthGate.Result gate = SessionAuthGate.validateAndRefresh(a);
        Log.i(TAG, "session gate=" + gate);
        // Re-read because the gate may have refreshed or replaced the stored session.
        session = prefs.getClass().getMethod("getSession").invoke(prefs);

        if (gate == SessionAuthGate.Result.EXPIRED) {
            // An expired gate result still opens main during the renewal grace window; outside it,
            // the expired screen is shown.
            if (SessionAuthGate.inPixRenewGrace()) {
                Log.i(TAG, "PIX grace — abre Main em vez de vencimento");
                openMain(a);
                return;
            }
            openSubscriptionExpired(a);
            return;
        }
        // An unreachable server is not treated as expiry. The offline banner is flagged and the
        // user proceeds with local data.
        if (gate == SessionAuthGate.Result.OFFLINE) {
            Log.i(TAG, "servidor/rede fora — Main com sessão local (não é vencimento)");
            try {
                ServerOfflineBanner.markOffline();
            } catch (Throwable ignored) {
            }
            openMain(a);
            return;
        }
        if (gate == SessionAuthGate.Result.OK) {
            try {
                ServerOfflineBanner.markOnline();
            } catch (Throwable ignored) {
            }
        }
        // Reached only for results other than EXPIRED and OFFLINE. INVALID goes to login, and any
        // other result continues to the checks below.
        if (gate == SessionAuthGate.Result.INVALID) {
            openLogin(a);
            return;
        }
        report(28, "Conta OK…");
        // Even with a missing or expired session after the gate, credentials are checked again. If
        // credentials or a stored login remain, main still opens. Otherwise login opens.
        if (session == null || ((Boolean) sessExp.invoke(session)).booleanValue()) {
            hasCreds = (Boolean) prefs.getClass().getMethod("hasCredentials").invoke(prefs);
            hasLogin = (Boolean) prefs.getClass().getMethod("hasStoredLogin").invoke(prefs);
            if (!hasCreds && !hasLogin) {
                openLogin(a);
                return;
            }
            Log.i(TAG, "boot: credenciais locais intactas — Main (gate=" + gate + ")");
            openMain(a);
            return;
        }
        openMain(a);
    }

    /**
     * Polls on the UI thread until it can leave the splash, then runs action. minMs is the longest
     * minimum splash. waitCatalog makes leaving depend on live-catalog readiness.
     */
    private static void navigateAfterSplash(
            final Activity a, final Runnable action, final long minMs, final boolean waitCatalog) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (a.isFinishing()) {
                    return;
                }
                syncRealMilestones(a);
                final View decor = a.getWindow().getDecorView();
                final long start = SystemClock.uptimeMillis();
                final long min = minMs;
                final long deadline = start + min;
                // Computed once at start, so the cap chosen here does not change if the live
                // catalog arrives later.
                final boolean needHomeData = waitCatalog && !hasLiveCatalog(a);
                // Teto absoluto: nunca segura o spinner indefinidamente
                final long hardCapMs;
                // Example: on a memory-tight box with no live catalog yet and waitCatalog set, the
                // cap is 7000 ms. On other devices the same case gets 10000 ms.
                if (isMemoryTightBox()) {
                    hardCapMs = needHomeData ? 7000L : 5000L;
                } else {
                    hardCapMs = needHomeData ? 10000L : 7000L;
                }
                final long hardCap = start + hardCapMs;
                new Runnable() {
                    @Override
                    public void run() {
                        if (a.isFinishing()) {
                            return;
                        }
                        final long now = SystemClock.uptimeMillis();
                        final boolean capReached = now >= hardCap;
                        final boolean live = hasLiveCatalog(a);
                        boolean ready;
                        // Without waitCatalog the splash is always ready and only the minimum time
                        // applies.
                        if (waitCatalog) {
                            final boolean homePrimed = isHomePrimed();
                            final boolean catalogOk = homePrimed || hasLocalCatalog(a);
                            final boolean warmupDone = isWarmupDone();
                            // Sem live: só sai ao atingir o teto, se houver catálogo local ou warmup concluído.
                            if (!live && (catalogOk || warmupDone) && capReached) {
                                ready = true;
                            } else {
                                ready = live;
                            }
                            if (capReached && live) {
                                ready = true;
                            }
                        } else {
                            ready = true;
                        }
                        // Splash mínimo encurtado quando tudo pronto.
                        final long effectiveMinMs = ready ? Math.min(min, splashMinMs(a, waitCatalog)) : min;

                        final boolean minElapsed = now >= (start + effectiveMinMs) || now >= deadline;
                        syncRealMilestones(a);
                        // The hard cap overrides both the minimum time and readiness.
                        if ((minElapsed && ready) || capReached) {
                            Log.i(TAG, "leave splash waitCatalog=" + waitCatalog
                                    + " catalog=" + hasLocalCatalog(a)
                                    + " live=" + live
                                    + " warmup=" + isWarmupDone()
                                    + " primed=" + isHomePrimed()
                                    + " timedOut=" + capReached);
                            // Navigation waits until the progress bar nearly completes. The extra
                            // 80 ms delay lets the final frame show before the action runs.
                            completeBootProgress(a, new Runnable() {
                                @Override
                                public void run() {
                                    decor.postDelayed(action, 80L);
                                }
                            });
                        } else {
                            // Re-posts this same Runnable, so the first check runs immediately and
                            // later ones every 250 ms.
                            decor.postDelayed(this, 250L);
                        }
                    }
                }.run();
            }
        });
    }

    /** Converte fases reais (gate/catálogo/live) em % — não imita barra fake. */
    private static void syncRealMilestones(final Activity a) {
        // Called on every poll, so the same milestones are reported again and again. Checks run
        // from lower to higher percentages: 40, 65 or 70, 85, 90, 95.
        try {
            if (hasLocalCatalog(a)) {
                report(40, "Catálogo local…");
            }
            if (isHomePrimed()) {
                report(70, "Início preparado…");
            } else if (isWarmupDone() && hasLocalCatalog(a)) {
                report(65, "Conteúdo aquecido…");
            }
            if (hasLiveCatalog(a)) {
                report(85, "TV ao vivo pronta…");
            }
            if (isBootDone()) {
                report(90, "Catálogo aquecido…");
            }
            // 95 needs boot done, live catalog, and either primed home or warmup plus local
            // catalog, the same "warm" test used by splashMinMs.
            if (isBootDone() && hasLiveCatalog(a) && (isHomePrimed() || (isWarmupDone() && hasLocalCatalog(a)))) {
                report(95, "Quase pronto…");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads a private static field reflectively. If the read fails, it returns true so milestones
     * are not held back.
     */
    private static boolean isBootDone() {
        try {
            Class<?> vc = Class.forName("com.zendavex.br.inject.VodCatalogController");
            Field f = vc.getDeclaredField("bootDone");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Waits at most about 400 ms for the displayed progress to reach 95, checking each 16 ms, then
     * runs then.
     */
    private static void completeBootProgress(final Activity a, final Runnable then) {
        try {
            LiveZapStabilizer.warmSavedLiveUrl(a);
        } catch (Throwable ignored) {}
        try {
            VodCatalogController.completeBootToLeave(a);
        } catch (Throwable t) {
            // Fallback when completeBootToLeave fails: sets the progress target to 100 directly.
            try {
                Class<?> vc = Class.forName("com.zendavex.br.inject.VodCatalogController");
                Field f = vc.getDeclaredField("bootProgressTarget");
                f.setAccessible(true);
                f.setInt(null, 100);
            } catch (Throwable ignored) {
            }
        }
        final long deadline = SystemClock.uptimeMillis() + 400L;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (a.isFinishing()) {
                    return;
                }
                int shown = readBootProgressShown();
                // If the progress field cannot be read it counts as 100, so then runs on the first
                // check.
                if (shown >= 95 || SystemClock.uptimeMillis() >= deadline) {
                    if (then != null) {
                        then.run();
                    }
                    return;
                }
                a.getWindow().getDecorView().postDelayed(this, 16L);
            }
        });
    }

    private static int readBootProgressShown() {
        try {
            Class<?> vc = Class.forName("com.zendavex.br.inject.VodCatalogController");
            Field f = vc.getDeclaredField("bootProgressShown");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Throwable ignored) {
            return 100;
        }
    }

    /**
     * Returns 500 ms when no catalog wait is needed and 900 ms when not yet warm. When warm it
     * returns 650 ms on low-end or user performance mode, else 700 ms. If UiPerfMode fails, it
     * uses 700 ms.
     */
    private static long splashMinMs(Activity a, boolean waitCatalog) {
        if (!waitCatalog) {
            return 500L;
        }
        // Com live e Início já quentes, o splash é um interstitial curto.
        // Em low-end ainda menor.
        boolean warm = hasLiveCatalog(a) && (isHomePrimed() || (isWarmupDone() && hasLocalCatalog(a)));
        if (!warm) {
            return SPLASH_MAIN_MS;
        }
        try {
            return (UiPerfMode.isLowEnd() || UiPerfMode.isUserPerfMode()) ? SPLASH_READY_LOW_MS : SPLASH_READY_MS;
        } catch (Throwable ignored) {
        }
        return SPLASH_READY_MS;
    }

    /**
     * Minimum splash for the login and expired screens. These never wait for the catalog, so they
     * leave at the first 250 ms tick at or after 500 ms.
     */
    private static final long SPLASH_OTHER_MS  = 500L;
    // Mínimos menores quando live/home já aquecidos.
    private static final long SPLASH_READY_LOW_MS = 650L;
    private static final long SPLASH_READY_MS     = 700L;
    private static final long SPLASH_MAIN_MS      = 900L;
    // Tetos do splash com catálogo
    private static final long SPLASH_HARD_CAP_MS  = 7000L;
    private static final long SPLASH_HARD_CAP_FIRST_LIVE_MS = 10000L;

    /**
     * Called from the IO thread. Starts warmup again and reports 32 before scheduling navigation.
     */
    private static void openMain(final Activity a) {
        startWarmup(a);
        report(32, "Preparando TV…");
        // Computed once here from readiness at call time, and passed as the upper bound of the
        // minimum splash.
        final long mainMin = splashMinMs(a, true);
        navigateAfterSplash(a, new Runnable() {
            @Override
            public void run() {
                if (a.isFinishing()) {
                    return;
                }
                // An empty username is used when resolution fails or returns null.
                String username = "";
                try {
                    String un = DeviceSessionController.resolveUsername(a);
                    if (un != null) {
                        username = un;
                    }
                } catch (Throwable ignored) {
                }
                // The device-session gate decides whether Proceed runs. Only then is
                // NavHelper.openMainAndFinish called on the static INSTANCE.
                DeviceSessionController.gateThen(a, username, new DeviceSessionController.Proceed() {
                    @Override
                    public void run() {
                        if (a.isFinishing()) {
                            return;
                        }
                        try {
                            nav().getMethod("openMainAndFinish", Activity.class)
                                    .invoke(navInstance(), a);
                        } catch (Throwable t) {
                            Log.w(TAG, "openMain fail: " + t.getMessage());
                        }
                    }
                });
            }
        }, mainMin, true);
    }

    private static void openSubscriptionExpired(final Activity a) {
        navigateAfterSplash(a, new Runnable() {
            @Override
            public void run() {
                if (a.isFinishing()) {
                    return;
                }
                try {
                    nav().getMethod("openSubscriptionExpired", Activity.class)
                            .invoke(navInstance(), a);
                } catch (Throwable t) {
                    Log.w(TAG, "openExpired fail: " + t.getMessage());
                }
            }
        }, SPLASH_OTHER_MS, false);
    }

    /**
     * Same flow as openSubscriptionExpired but targets NavHelper.openLogin. A failed reflective
     * call is only logged, leaving the user on the splash.
     */
    private static void openLogin(final Activity a) {
        navigateAfterSplash(a, new Runnable() {
            @Override
            public void run() {
                if (a.isFinishing()) {
                    return;
                }
                try {
                    nav().getMethod("openLogin", Activity.class).invoke(navInstance(), a);
                } catch (Throwable t) {
                    Log.w(TAG, "openLogin fail: " + t.getMessage());
                }
            }
        }, SPLASH_OTHER_MS, false);
    }

    private static Class<?> nav() throws ClassNotFoundException {
        return Class.forName("com.zendavex.br.ui.NavHelper");
    }

    /**
     * Reads the static INSTANCE field of the navigation class, used as the receiver for its
     * navigation methods.
     */
    private static Object navInstance() throws Exception {
        Field f = nav().getField("INSTANCE");
        return f.get(null);
    }
}
