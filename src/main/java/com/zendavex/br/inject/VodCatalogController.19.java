package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class VodCatalogController {

    private static final String TAG = "XPlayVod";
    private static final int MODE_HOME = 0;

    private static volatile boolean bootBindInProgress;
    private static volatile boolean bootGate;
    private static volatile Activity headerHost;
    private static volatile boolean liveGridBoundPending;
    private static volatile boolean sectionImmersive;
    private static volatile boolean seriesListReady;
    private static volatile boolean startupBrowseLastChannel;
    private static volatile boolean startupLiteBoot;
    private static volatile boolean startupLiveResumeArmed;
    private static volatile long stayOnHeaderUntilMs;
    private static volatile int mode = 0;
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();

    public static void focusJogosTab(final Activity a) {
        if (a == null) return;
        // Nothing changes while the side menu is open, so focus is not pulled out of it.
        if (isSideMenuVisible(a)) return;
        sectionImmersive = false;
        showHeaderBar(a);
        wireHeaderFocusChain(a);
        highlightTabs(a);
        View hb = findByName(a, "headerBar");
        if (hb != null) {
            hb.setVisibility(View.VISIBLE);
            hb.bringToFront();
            if (hb instanceof ViewGroup) {
                ((ViewGroup) hb).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        View btn = findByName(a, "btnFutebol");
        if (btn == null) return;
        btn.setVisibility(View.VISIBLE);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.requestFocus();
        // 18 dp in pixels; for example, a density of 2.0 gives 36 px.
        refreshHeaderChrome(a, a.getResources().getDisplayMetrics().density * 18f);
    }

    private static void focusHeaderTab(Activity a, String vodTabTag) {
        if (a == null) return;
        try {
            View root = a.getWindow().getDecorView();
            View tab = root.findViewWithTag(vodTabTag);
            // Looks up the tag first, then falls back to a view with that resource name.
            if (tab == null) tab = findByName(a, vodTabTag);
            if (tab != null) {
                tab.setFocusable(true);
                tab.requestFocus();
            }
        } catch (Throwable ignored) {}
    }

    private static void forceShowChannelGrid(Activity a) {
        if (a == null) return;
        boolean liteGrid = false;
        try {
            liteGrid = LiveQuickGrid.isActive();
        } catch (Throwable ignored) {}
        // In the quick grid the header is hidden and blocks focus so D-pad navigation cannot land
        // in it.
        if (liteGrid) {
            try {
                View hb = findByName(a, "headerBar");
                if (hb != null) {
                    hb.setVisibility(View.GONE);
                    if (hb instanceof ViewGroup) {
                        ((ViewGroup) hb).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    }
                }
            } catch (Throwable ignored) {}
        } else {
            forceShowHeaderBar(a);
        }
        // Calls the host's own showOverlay when it exists. If it is missing or throws, the channel
        // panels are shown directly.
        try {
            Method m = a.getClass().getDeclaredMethod("showOverlay");
            m.setAccessible(true);
            m.invoke(a);
        } catch (Throwable ignored) {
            setChannelPanelsVisible(a, true);
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two threads, one for each parallel preload (movies and series).
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    /** Faixa do boot por etapa (% reais); animação segue o boost dos milestones. */
    private static volatile int bootProgressTarget;
    private static volatile int bootProgressShown;
    private static volatile boolean bootDone;
    private static volatile WeakReference<Activity> bootHost;
    private static Runnable bootTick;
    private static int bootStatusDotPhase;
    private static Runnable bootStatusDots;

    /** Liga tela de boot (logo + progresso) até o catálogo estar pronto. */
    public static void bindLoadingScreen(Activity a) {
        if (a == null) return;
        // Held weakly so the static field does not keep a finished activity alive.
        bootHost = new WeakReference<>(a);
        try {
            UniTvShell.releaseVideoBackdrop();
        } catch (Throwable ignored) {}
        try {
            int bgId = a.getResources().getIdentifier("bg_splash", "drawable", a.getPackageName());
            if (bgId != 0) {
                try {
                    a.getWindow().setBackgroundDrawableResource(bgId);
                } catch (Throwable ignored) {}
                View root = findByName(a, "rootLayout");
                if (root != null) root.setBackgroundResource(bgId);
            }
        } catch (Throwable ignored) {}
        try {
            View st = findByName(a, "statusText");
            if (st instanceof TextView) {
                st.setVisibility(View.VISIBLE);
                ((TextView) st).setText("Carregando conteúdo");
            }
            View pb = findByName(a, "progress");
            if (pb instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) pb;
                bar.setVisibility(View.VISIBLE);
                bar.setIndeterminate(false);
                bar.setMax(100);
                bar.setProgress(0);
            }
            View logo = findByName(a, "logo");
            if (logo != null) logo.setVisibility(View.VISIBLE);
            View pct = findByName(a, "bootPercent");
            if (pct instanceof TextView) pct.setVisibility(View.GONE);
            showBootVersion(a);
        } catch (Throwable ignored) {}
        bootProgressShown = 0;
        bootProgressTarget = 5;
        bootDone = false;
        // Cleared before startBootProgressTick so every bind starts its own tick instead of
        // returning early on one left from a previous bind.
        bootTick = null;
        startBootStatusDots(a);
        startBootProgressTick(a);
        reportBootMilestone(5, "Carregando conteúdo");
        startBootPreload(a);
    }

    private static void startBootStatusDots(final Activity a) {
        stopBootStatusDots();
        bootStatusDotPhase = 0;
        bootStatusDots = new Runnable() {
            @Override
            public void run() {
                // Stops itself when the activity finishes or boot is done. The text cycles through
                // 0 to 3 dots every 420 ms.
                if (a == null || a.isFinishing() || bootDone) {
                    stopBootStatusDots();
                    return;
                }
                try {
                    View st = findByName(a, "statusText");
                    if (st instanceof TextView) {
                        int n = bootStatusDotPhase % 4;
                        StringBuilder line = new StringBuilder("Carregando conteúdo");
                        for (int i = 0; i < n; i++) line.append('.');
                        ((TextView) st).setText(line.toString());
                    }
                } catch (Throwable ignored) {}
                bootStatusDotPhase++;
                MAIN.postDelayed(this, 420L);
            }
        };
        MAIN.post(bootStatusDots);
    }

    private static void stopBootStatusDots() {
        // The field is cleared before removal, so a running tick that checks it sees no stale
        // reference.
        Runnable r = bootStatusDots;
        bootStatusDots = null;
        if (r != null) {
            try {
                MAIN.removeCallbacks(r);
            } catch (Throwable ignored) {}
        }
    }

    /** Marco real de preparação (0..99); 100 só em completeBootToLeave. */
    public static void reportBootMilestone(int percent, String label) {
        Activity a = null;
        try {
            a = bootHost != null ? bootHost.get() : null;
        } catch (Throwable ignored) {}
        reportBootMilestone(a, percent, label);
    }

    public static void reportBootMilestone(Activity a, int percent, String label) {
        // Clamped to 0..99 because 100 is reserved for completeBootToLeave; for example, 120
        // becomes 99 and -3 becomes 0.
        final int pct = Math.max(0, Math.min(99, percent));
        final Activity fa = a;
        Runnable push = new Runnable() {
            @Override
            public void run() {
                Activity host = fa;
                if (host == null) {
                    try {
                        host = bootHost != null ? bootHost.get() : null;
                    } catch (Throwable ignored) {}
                }
                if (host != null && !host.isFinishing()) {
                    // The target only grows, so a milestone that arrives late with a lower value
                    // never pulls the bar back.
                    bootProgressTarget = Math.max(bootProgressTarget, pct);
                    if (bootProgressShown < bootProgressTarget) {
                        int jump = bootProgressTarget - bootProgressShown;
                        // Moves a third of the gap, at least 2 and never more than the gap. For
                        // example, shown 5 and target 55 gives a gap of 50 and a step of 16, so
                        // the bar shows 21. A gap of 1 moves by 1.
                        bootProgressShown += Math.max(1, Math.min(jump, Math.max(2, jump / 3)));
                        if (bootProgressShown > bootProgressTarget) bootProgressShown = bootProgressTarget;
                        updateBootProgress(host, bootProgressShown);
                    }
                    return;
                }
                // With no live host, the target is still recorded so the running tick catches up
                // to it later.
                bootProgressTarget = Math.max(bootProgressTarget, pct);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            push.run();
        } else {
            MAIN.post(push);
        }
    }

    public static void completeBootToLeave(Activity a) {
        final Activity fa = a;
        Runnable done = new Runnable() {
            @Override
            public void run() {
                bootProgressTarget = 100;
                Activity host = fa;
                if (host == null) {
                    try {
                        host = bootHost != null ? bootHost.get() : null;
                    } catch (Throwable ignored) {}
                }
                if (host != null && !host.isFinishing() && bootProgressShown < 100) {
                    // Jumps to at least 96, then adds 4 per call, capped at 100. For example, 40
                    // goes to 96 and 97 goes to 100. With the target at 100, the tick then
                    // finishes the bar and stops itself.
                    bootProgressShown = Math.min(100, Math.max(bootProgressShown + 4, 96));
                    updateBootProgress(host, bootProgressShown);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            done.run();
        } else {
            MAIN.post(done);
        }
    }

    private static void showBootVersion(Activity a) {
        try {
            ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
            String version = "Versão " + installedVersionName(a);
            // Reuses the tagged label, so binding the boot screen again does not stack a second
            // version line.
            View existing = root.findViewWithTag("xplay_boot_version");
            if (existing instanceof TextView) {
                ((TextView) existing).setText(version);
                return;
            }
            TextView lbl = new TextView(a);
            lbl.setTag("xplay_boot_version");
            lbl.setText(version);
            lbl.setTextColor(-1276580619);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            lbl.setGravity(Gravity.CENTER);
            lbl.setFocusable(false);
            lbl.setFocusableInTouchMode(false);
            float den = a.getResources().getDisplayMetrics().density;
            int pad = (int) (8 * den);
            lbl.setPadding(pad, pad, pad, pad);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // 28 dp from the bottom, with 8 dp padding on each side.
            lp.bottomMargin = (int) (28 * den);
            root.addView(lbl, lp);
        } catch (Throwable ignored) {}
    }

    private static String installedVersionName(Context c) {
        try {
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            if (v != null && v.length() > 0) return v;
        } catch (Throwable ignored) {}
        return "";
    }

    private static void updateBootProgress(Activity a, int pct) {
        if (a == null) return;
        int v = Math.max(0, Math.min(100, pct));
        try {
            View bar = findByName(a, "progress");
            if (bar instanceof ProgressBar) {
                ((ProgressBar) bar).setProgress(v);
            }
        } catch (Throwable ignored) {}
        // Dots stop as soon as the bar shows 100, even before finishBoot runs.
        if (v >= 100) stopBootStatusDots();
    }

    private static void startBootProgressTick(final Activity a) {
        // Um único tick por vez; ele se reagenda até a barra chegar a 100.
        if (bootTick != null) return;
        bootTick = new Runnable() {
            @Override
            public void run() {
                if (a.isFinishing()) {
                    releaseBootTick(this);
                    return;
                }
                boolean advanced = bootProgressShown < bootProgressTarget;
                if (advanced) {
                    int gap = bootProgressTarget - bootProgressShown;
                    // Steps by 3 while the gap is 12 or more, by 2 from 5 to 11, else by 1. For
                    // example, shown 20 and target 55 gives a step of 3.
                    int step = gap >= 12 ? 3 : gap >= 5 ? 2 : 1;
                    bootProgressShown += step;
                    if (bootProgressShown > bootProgressTarget) {
                        bootProgressShown = bootProgressTarget;
                    }
                }
                updateBootProgress(a, bootProgressShown);
                // Rescheduling stops once the bar reaches 100 or the activity is finishing, so the
                // tick never outlives the boot screen.
                boolean more = bootProgressShown < 100 && !a.isFinishing();
                if (more) {
                    long delay = 32L;
                    try {
                        // Slower frame delays on constrained, low-end or Fire Stick devices: 64 ms
                        // while catching up and 80 ms when idle. Other devices use 32 and 48 ms.
                        // If the check throws, it is 32 while catching up and 48 when idle.
                        if (UiPerfMode.isConstrained() || UiPerfMode.isLowEnd() || UiPerfMode.isFireStickFamily()) {
                            delay = bootProgressShown < bootProgressTarget ? 64L : 80L;
                        } else if (bootProgressShown < bootProgressTarget) {
                            delay = 32L;
                        } else {
                            delay = 48L;
                        }
                    } catch (Throwable ignored) {
                        if (bootProgressShown >= bootProgressTarget) {
                            delay = 48L;
                        }
                    }
                    MAIN.postDelayed(this, delay);
                } else {
                    releaseBootTick(this);
                }
            }
        };
        MAIN.post(bootTick);
    }

    private static void releaseBootTick(Runnable tick) {
        // Under the legacy "boot" flag the field stays set, so startBootProgressTick will not
        // start another tick. Otherwise it is cleared only if the ending tick is still the current
        // one, so a stale tick cannot clear a newer one.
        if (PerfFlags.legacy("boot")) return;
        if (bootTick == tick) bootTick = null;
    }

    private static void startBootPreload(final Activity a) {
        boolean lowMem = false;
        try {
            lowMem = UiPerfMode.isLowMemoryProfile();
        } catch (Throwable ignored) {}
        // A count of 1 on the low-memory profile, because the series worker is never started there
        // and the wait would otherwise always run to its timeout.
        final CountDownLatch latch = new CountDownLatch(lowMem ? 1 : 2);
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    preloadCatalogSilent(a, true);
                } catch (Throwable ignored) {}
                reportBootMilestone(a, 55, "Filmes prontos…");
                // Counted down after every attempt, since preload errors are swallowed above; a
                // failed load still releases the waiter.
                latch.countDown();
            }
        });
        if (!lowMem) {
            IO.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        preloadCatalogSilent(a, false);
                    } catch (Throwable ignored) {}
                    reportBootMilestone(a, 80, "Séries prontas…");
                    latch.countDown();
                }
            });
        } else {
            reportBootMilestone(a, 80, "Séries depois…");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits at most 2800 ms. finishBoot is posted whether the latch opened, timed
                    // out or was interrupted.
                    latch.await(2800, TimeUnit.MILLISECONDS);
                } catch (Throwable ignored) {}
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        finishBoot(a);
                    }
                });
            }
        }, "xplay-boot").start();
        // Fallback at 3600 ms in case the waiter's post never runs. finishBoot ignores every call
        // after the first.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!bootDone) finishBoot(a);
            }
        }, 3600L);
    }

    private static void preloadCatalogSilent(Context ctx, boolean vod) {
        try {
            Object prefs = newPrefs(ctx);
            String getCats = vod ? "getVodCategories" : "getSeriesCategories";
            String getItems = vod ? "getVodStreams" : "getSeriesList";
            String fetchCats = vod ? "fetchVodCategories" : "fetchSeriesCategories";
            String saveCats = vod ? "saveVodCategories" : "saveSeriesCategories";
            List cats = Collections.emptyList();
            // The primed list wins. Stored items are read only when it is empty.
            List items = HomeController.primedList(vod);
            if (items == null) items = Collections.emptyList();
            try {
                Object o = prefs.getClass().getMethod(getCats).invoke(prefs);
                if (o instanceof List) cats = (List) o;
            } catch (Throwable ignored) {}
            if (items.isEmpty()) {
                try {
                    Object o = prefs.getClass().getMethod(getItems).invoke(prefs);
                    if (o instanceof List) items = (List) o;
                } catch (Throwable ignored) {}
            }
            Object sessionForVerify = readSession(ctx, prefs);
            // Only the series list is checked for staleness, and only with a session and cached
            // items.
            if (!vod && sessionForVerify != null && !items.isEmpty()) {
                items = refreshSeriesListIfStale(prefs, sessionForVerify, items);
            }
            // Categories come from the server only when none are stored and a session exists. They
            // are saved back only when the fetch returned some. A throwing fetch ends the whole
            // preload through the outer catch, leaving the cached lists untouched.
            if (cats.isEmpty() && sessionForVerify != null) {
                Object xc = newXtream();
                Object o = xc.getClass().getMethod(fetchCats, sessionForVerify.getClass())
                        .invoke(xc, sessionForVerify);
                if (o instanceof List) cats = (List) o;
                if (cats != null && !cats.isEmpty()) {
                    try {
                        prefs.getClass().getMethod(saveCats, List.class).invoke(prefs, cats);
                    } catch (Throwable ignored) {}
                }
            }
            if (vod && cats != null && !cats.isEmpty()) {
                try {
                    cats = PanelVodCategoriesSync.applyOrganization(ctx, cats);
                } catch (Throwable ignored) {}
            }
            // Series are marked ready even when no categories were found, so waiters do not block
            // on an empty account.
            if (vod) vodCats = cats;
            else {
                seriesCats = cats;
                seriesListReady = true;
            }
            if (!items.isEmpty()) {
                // Lists of up to 180 items are applied whole; larger ones get only a preview slice
                // at boot.
                if (items.size() <= 180) {
                    applyCatalogList(vod, items);
                } else {
                    applyCatalogPreviewSlice(vod, items);
                    Log.i(TAG, "boot preview slice movies=" + vod + " n=" + items.size());
                }
            } else if (sessionForVerify != null && cats != null && !cats.isEmpty()) {
                String cid0 = categoryIdOf(cats.get(0));
                if (cid0 != null && !cid0.isEmpty()) {
                    Object xc2 = newXtream();
                    List firstCat = fetchCategoryFromServer(xc2, sessionForVerify, !vod, cid0);
                    storeCategoryItems(!vod, cid0, firstCat);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "preloadSilent movies=" + vod, e);
        }
    }

    private static void finishBoot(Activity a) {
        // Both the waiter thread and the 3600 ms fallback land here; bootDone makes the first one
        // win.
        if (bootDone) return;
        bootDone = true;
        stopBootStatusDots();
        // Reported after bootDone is set, so the dots are already stopped and the status text
        // keeps its last value.
        reportBootMilestone(a, 90, "Carregando conteúdo");
        bootGate = false;
        try {
            HomeController.allowPrimedShrink();
        } catch (Throwable ignored) {}
        if (startupLiteBoot) {
            // No boot lite a sincronização incremental é agendada por applyStartupDestination.
            return;
        }
        try {
            if (headerHost != null) startIncrementalCatalogSync(headerHost);
        } catch (Throwable ignored) {}
    }

    private static void applyStartupDestination(final Activity a) {
        startupLiteBoot = true;
        startupBrowseLastChannel = false;
        startupLiveResumeArmed = false;
        liveGridBoundPending = true;
        // Set before and again after openCanaisLiteBoot, so the 5000 ms header window counts from
        // when the open returns.
        markStayOnHeaderNav(5);
        stayOnHeaderUntilMs = SystemClock.uptimeMillis() + 5000L;
        openCanaisLiteBoot(a);
        markStayOnHeaderNav(5);
        stayOnHeaderUntilMs = SystemClock.uptimeMillis() + 5000L;
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (a == null || a.isFinishing()) return;
                // The delayed focus is skipped if the user has already left home mode.
                if (mode != MODE_HOME) return;
                markStayOnHeaderNav(5);
                focusInicioButton(a);
            }
        }, 700L);
        // Adia a sincronização incremental enquanto há reprodução pesada ou troca de canal.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rechecked every 1000 ms with no retry limit; the first attempt comes 8500 ms
                    // after startup.
                    if (VodCoverLoader.isHeavyPlayback() || LiveZapStabilizer.isChannelSettling()) {
                        MAIN.postDelayed(this, 1000L);
                        return;
                    }
                } catch (Throwable ignored) {}
                try {
                    startIncrementalCatalogSync(a);
                } catch (Throwable ignored) {}
            }
        }, 8500L);
    }

    public static boolean shouldFocusLastLiveOnOpen() {
        // Jumping to the last live channel is suppressed during lite boot.
        return startupBrowseLastChannel && !startupLiteBoot;
    }

    public static boolean isStartupLiteBoot() {
        return startupLiteBoot;
    }

    /** Durante boot lite, a grade nativa Canais é omitida. */
    public static boolean shouldSkipNativeBindLists() {
        // Returns true only during lite boot and outside a boot bind. It marks the grid as pending
        // so it is bound later.
        if (!startupLiteBoot) return false;
        if (bootBindInProgress) return false;
        liveGridBoundPending = true;
        return true;
    }

    private static boolean liveGridHasRows(Activity a) {
        if (a == null) return false;
        try {
            View cats = findByName(a, "categoryList");
            // The category list needs more than one child to count as filled; the channel list
            // needs just one.
            if (cats instanceof ViewGroup && ((ViewGroup) cats).getChildCount() > 1) return true;
        } catch (Throwable ignored) {}
        try {
            View ch = findByName(a, "channelList");
            if (ch instanceof ViewGroup && ((ViewGroup) ch).getChildCount() > 0) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static void scheduleFocusLastLiveChannel(final Activity a) {
        if (a == null) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (a.isFinishing() || mode != MODE_HOME) return;
                    if (focusLastLiveChannelInGrid(a)) {
                        startupBrowseLastChannel = false;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "focusLastLive", t);
                }
            }
        };
        // Tried at 0, 220, 520 and 1000 ms while the grid fills in. The first success clears the
        // startup flag.
        MAIN.post(r);
        MAIN.postDelayed(r, 220L);
        MAIN.postDelayed(r, 520L);
        MAIN.postDelayed(r, 1000L);
    }

}
