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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

// This file shows part of the VodCatalogController class: the boot sequence, the
// boot veil and header reveal, and the deferred loading and panel scheduling.
// Members used here but declared in other parts of the class:
//   private static void installMemoryHooks(Activity activity)
//   public static void suppressLiveGridOpenBriefly()
//   public static boolean restoreLiveBrowseFromFullscreen(Activity act)
//   private static void scheduleDeferredBootUi(Activity activity)
//   public static void noteOverlayBackConsumed()
//   public static boolean handleBack(Activity activity)
//   public static void showExitConfirm(Activity activity)
//   private static void installStreamingButton(Activity activity)
//   private static void installHeaderButton(Activity activity, String s, String s1, boolean isFilmes)
//   private static void installPlayMusicButton(Activity activity)
//   private static void installReconectarButton(Activity activity)
//   private static void installRenovacaoButton(Activity activity)
//   private static void wireHeaderFocusChain(Activity activity)
//   private static void installHeaderFocusGuard(Activity activity)
//   private static void scrubHeaderSharedState(Activity activity)
//   private static void hookCanaisButton(Activity activity)
//   private static void hookFutebolButton(Activity activity)
//   private static void installHeaderClock(Activity activity)
//   private static void hookProfileButton(Activity activity)
//   private static void installSearchAndFilterButtons(Activity activity)
//   private static void installHistoryButton(Activity activity)
//   private static void disableLogoMenu(Activity activity)
//   private static void installKidsButton(Activity activity)
//   private static void installInicioButton(Activity activity)
//   private static void ensureVodPanel(Activity activity)
//   private static void openCanais(Activity activity)
//   private static void showLiveUiLiteBoot(Activity activity)
//   private static void ensureLiveGridBoundQuiet(Activity activity)
//   private static void installHeaderImmersiveLock(Activity activity)
//   private static String installedVersionName(Context context)
//   private static void applyStartupDestination(Activity activity)
//   private static boolean liveGridHasRows(Activity activity)
//   private static View findByName(Activity activity, String s)
public final class VodCatalogController {

    /** True while the header is kept hidden during boot. */
    private static volatile boolean bootHeaderAssembling;
    /** Último progresso exibido no veil. */
    private static volatile int bootProgressShown = 0;
    private static volatile Runnable deferredLoadingCap;
    private static volatile WeakReference<Activity> deferredLoadingRef;
    private static volatile Activity headerHost;
    /** Incremented on each return home from live fullscreen. */
    private static volatile int homeLiveFsGen = 0;
    /** Set at boot until the live grid is bound. */
    private static volatile boolean liveGridBoundPending;
    private static volatile boolean liveGridFromPlayerOk = false;
    private static volatile boolean sectionImmersive;
    /** Set when the app boots in lite mode. */
    private static volatile boolean startupLiteBoot = false;
    /** Until this uptime, an unconsumed back press does not show the exit dialog. */
    private static volatile long suppressExitConfirmUntilMs;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile int mode = 0;

    /** True when the quick grid is active or the categories panel collapsed next to the channels. */
    private static boolean livePanelsLookBroken(Activity act) {
        if (act == null) return false;
        try {
            // A failure querying the quick grid is ignored, and the panel checks continue.
            if (LiveQuickGrid.isActive()) return true;
        } catch (Throwable ignore) {}
        View cat = findByName(act, "categoriesPanel");
        View ch = findByName(act, "channelsContent");
        if (cat == null || ch == null) return false;
        try {
            if (ch.getVisibility() != View.VISIBLE) return false;
            if (cat.getVisibility() != View.VISIBLE) return false;
            // The 8 px threshold treats a channels column that has width next to a categories
            // panel under 8 px as collapsed. Before layout both widths are 0, so this returns
            // false.
            if (ch.getWidth() > 8 && cat.getWidth() < 8) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    public static void restoreHomeFromLiveFullscreen(Activity act) {
        if (act == null) return;
        // The counter changes on every call, including calls that later fall back to openCanais.
        homeLiveFsGen++;
        try { HomeController.consumeReturnHomeAfterLiveFs(); } catch (Throwable ignore) {}
        liveGridFromPlayerOk = false;
        sectionImmersive = false;
        suppressLiveGridOpenBriefly();
        try { UniTvShell.cancelPendingVideoOccluders(); } catch (Throwable ignore) {}
        try { LiveBrowsePreviewFit.releaseFullscreenHold(); } catch (Throwable ignore) {}
        try { LiveQuickGrid.close(act); } catch (Throwable ignore) {}
        // Opens the channels view only when the live browse state could not be restored.
        if (!restoreLiveBrowseFromFullscreen(act)) {
            openCanais(act);
        }
        // Header styling is reapplied last, after the panels above have changed.
        try { HeaderNavStyle.apply(act); } catch (Throwable ignore) {}
    }

    /** Overlay hidden and a stream set on the host Activity. */
    private static boolean isLivePlayerFullscreen(Activity act) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones. A missing field, like any other failure, reads as not fullscreen.
            Field ov = act.getClass().getDeclaredField("overlayVisible");
            ov.setAccessible(true);
            if (ov.getBoolean(act)) return false;
            Field cs = act.getClass().getDeclaredField("currentStream");
            cs.setAccessible(true);
            return cs.get(act) != null;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static boolean isLiveGridVisible(Activity act) {
        boolean overlay;
        try {
            Field ov = act.getClass().getDeclaredField("overlayVisible");
            ov.setAccessible(true);
            overlay = ov.getBoolean(act);
        } catch (Throwable ignore) {
            return false;
        }
        if (!overlay) return false;
        View ch = findByName(act, "channelsContent");
        if (ch == null || ch.getVisibility() != View.VISIBLE) return false;
        // The header bar must be visible unless a section is immersive. A missing categories panel
        // still counts as visible.
        if (!sectionImmersive) {
            View hb = findByName(act, "headerBar");
            if (hb == null || hb.getVisibility() != View.VISIBLE) return false;
        }
        View cat = findByName(act, "categoriesPanel");
        return cat == null || cat.getVisibility() == View.VISIBLE;
    }

    private static boolean isLiveGridLikelyVisible(Activity act) {
        boolean overlay;
        try {
            Field ov = act.getClass().getDeclaredField("overlayVisible");
            ov.setAccessible(true);
            overlay = ov.getBoolean(act);
        } catch (Throwable ignore) {
            return false;
        }
        if (!overlay) return false;
        View ch = findByName(act, "channelsContent");
        if (ch == null || ch.getVisibility() != View.VISIBLE) return false;
        View cat = findByName(act, "categoriesPanel");
        // Unlike isLiveGridVisible, this ignores the header bar, and it requires the categories
        // panel to exist.
        return cat != null && cat.getVisibility() == View.VISIBLE;
    }

    public static void attach(final Activity act) {
        if (act == null) return;
        headerHost = act;
        try {
            // Init runs through reflection and any failure is ignored. Later UiPerfMode queries in
            // scheduleDeferredPanels are guarded too, falling back to 7000 ms.
            Class.forName("com.zendavex.br.inject.UiPerfMode")
                    .getMethod("init", Context.class).invoke(null, act);
        } catch (Throwable ignore) {}
        installMemoryHooks(act);
        try {
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    // Defaults to consumed, so an exception in handleBack swallows the press
                    // rather than opening the exit dialog.
                    boolean consumed = true;
                    try { consumed = handleBack(act); } catch (Throwable ig) {}
                    if (consumed) {
                        noteOverlayBackConsumed();
                        return;
                    }
                    // Inside the suppression window an unconsumed press does nothing at all.
                    if (SystemClock.uptimeMillis() < suppressExitConfirmUntilMs) return;
                    showExitConfirm(act);
                }
            };
            // Only a ComponentActivity gets the callback. Passing the Activity as lifecycle owner
            // removes the callback when that Activity is destroyed.
            if (act instanceof ComponentActivity) {
                ComponentActivity ca = (ComponentActivity) act;
                ca.getOnBackPressedDispatcher().addCallback(ca, callback);
            }
        } catch (Throwable ignore) {}
        try { UniTvShell.releaseVideoBackdrop(); } catch (Throwable ignore) {}
        try { holdBootHeaderHidden(act); } catch (Throwable ignore) {}
        try { installBootVeil(act); } catch (Throwable ignore) {}
        // The header is hidden and the veil installed synchronously above. The posted run repeats
        // both before building the header, which is harmless since both calls are idempotent.
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    holdBootHeaderHidden(act);
                    try { installBootVeil(act); } catch (Throwable ig) {}
                    try { UniTvShell.releaseVideoBackdrop(); } catch (Throwable ig) {}
                    try {
                        startupLiteBoot = true;
                        liveGridBoundPending = true;
                        mode = 0;
                        sectionImmersive = false;
                        // This looks up a field by name on the host class through reflection. If
                        // it is missing, the boot still continues without the flag.
                        Field ov = act.getClass().getDeclaredField("overlayVisible");
                        ov.setAccessible(true);
                        ov.setBoolean(act, true);
                    } catch (Throwable ig) {}
                    try { showLiveUiLiteBoot(act); } catch (Throwable ig) {}
                    try { ensureLiveGridBoundQuiet(act); } catch (Throwable ig) {}
                    try { UniTvShell.paintBootPurple(act); } catch (Throwable ig) {}
                    try { HeaderBootCache.prepareJogosLabel(act); } catch (Throwable ig) {}
                    try { installHeaderImmersiveLock(act); } catch (Throwable ig) {}
                    try { UniTvShell.apply(act); } catch (Throwable ig) {}
                    try { UniTvShell.showWallpaper(act); } catch (Throwable ig) {}
                    try { UniTvShell.textOnlyNav(act); } catch (Throwable ig) {}
                    // These install and hook calls are not guarded one by one. The first throw
                    // skips every later call and falls to the catch below, which reveals the
                    // header and drops the veil.
                    installInicioButton(act);
                    hookFutebolButton(act);
                    try { HeaderBootCache.prepareJogosLabel(act); } catch (Throwable ig) {}
                    installStreamingButton(act);
                    installHeaderButton(act, "xplay_btn_filmes", "Filmes", true);
                    installHeaderButton(act, "xplay_btn_series", "S\u00e9ries", false);
                    installKidsButton(act);
                    installReconectarButton(act);
                    installRenovacaoButton(act);
                    installPlayMusicButton(act);
                    installSearchAndFilterButtons(act);
                    installHistoryButton(act);
                    hookProfileButton(act);
                    installHeaderClock(act);
                    disableLogoMenu(act);
                    try { HeaderNavStyle.apply(act); } catch (Throwable ig) {}
                    scrubHeaderSharedState(act);
                    wireHeaderFocusChain(act);
                    installHeaderFocusGuard(act);
                    hookCanaisButton(act);
                } catch (Throwable t) {
                    Log.e("XPlayVod", "attach failed", t);
                    try { finishBootHeaderReveal(act); } catch (Throwable ig) {}
                    try { dismissBootVeil(act); } catch (Throwable ig) {}
                    return;
                }
                try {
                    // A finishing Activity returns here before anything is scheduled, so the 2.5 s
                    // cap is what finishes any loading Activity.
                    if (act.isFinishing()) return;
                    disableLogoMenu(act);
                    try { HeaderBootCache.prepareJogosLabel(act); } catch (Throwable ig) {}
                    // The header is revealed before the startup destination is applied. The
                    // veil-dismiss polling is scheduled last, so it checks the panels that
                    // destination produced.
                    finishBootHeaderReveal(act);
                    applyStartupDestination(act);
                    scheduleDeferredBootUi(act);
                    scheduleDeferredPanels(act);
                    scheduleDismissBootVeil(act);
                } catch (Throwable t) {
                    Log.e("XPlayVod", "boot startHome", t);
                    // By this point the header may already be revealed, so only the veil needs
                    // removing.
                    try { dismissBootVeil(act); } catch (Throwable ig) {}
                }
            }
        });
    }

    /** Finishes the given loading Activity after at most 2.5 s, or when the boot veil is dismissed. */
    public static void deferLoadingFinish(Activity act) {
        if (act == null) return;
        // Only one loading Activity is tracked. A second call replaces it and restarts the 2.5 s
        // cap. The weak reference does not keep a destroyed Activity alive.
        deferredLoadingRef = new WeakReference<>(act);
        if (deferredLoadingCap != null) {
            try { MAIN.removeCallbacks(deferredLoadingCap); } catch (Throwable ig) {}
        }
        deferredLoadingCap = new Runnable() {
            @Override public void run() { finishDeferredLoading(); }
        };
        MAIN.postDelayed(deferredLoadingCap, 2500L);
    }

    private static void finishDeferredLoading() {
        // Removing the pending cap first makes this safe to reach twice, from the timer and from
        // dismissBootVeil. The second call finds nothing to finish.
        if (deferredLoadingCap != null) {
            try { MAIN.removeCallbacks(deferredLoadingCap); } catch (Throwable ig) {}
            deferredLoadingCap = null;
        }
        Activity loading = deferredLoadingRef != null ? deferredLoadingRef.get() : null;
        deferredLoadingRef = null;
        if (loading != null) {
            try {
                if (!loading.isFinishing()) {
                    // Called before finish so the loading screen closes with no exit animation.
                    try { loading.overridePendingTransition(0, 0); } catch (Throwable ig) {}
                    loading.finish();
                }
            } catch (Throwable ig) {}
        }
    }

    /** Called once the main content is inflated: hides the header and puts up the boot veil. */
    public static void onMainContentInflated(final Activity act) {
        if (act == null) return;
        try { holdBootHeaderHidden(act); } catch (Throwable ig) {}
        try { UniTvShell.paintBootSplash(act); } catch (Throwable ig) {}
        try { installBootVeil(act); } catch (Throwable ig) {}
    }

    private static void installBootVeil(final Activity act) {
        if (act == null) return;
        try {
            ViewGroup content = act.findViewById(android.R.id.content);
            if (content == null) return;
            // The tag check makes this idempotent. It is called from onMainContentInflated, from
            // attach, and again inside attach's posted run, but only one veil is ever added.
            if (content.findViewWithTag("xplay_boot_veil") != null) return;

            // Sizes below are in dp scaled by density. At d = 1.5 the logo is 330 × 180 px and the
            // bar 420 × 15 px.
            float d = act.getResources().getDisplayMetrics().density;
            FrameLayout veil = new FrameLayout(act);
            veil.setTag("xplay_boot_veil");
            // Clickable so touches stop at the veil instead of reaching the views under it. Not
            // focusable so it does not take D-pad focus from the header being assembled below.
            veil.setClickable(true);
            veil.setFocusable(false);
            // getIdentifier returns 0 when the drawable does not exist, so the solid colour is the
            // fallback.
            int bgRes = act.getResources().getIdentifier(
                    "bg_splash", "drawable", act.getPackageName());
            if (bgRes != 0) veil.setBackgroundResource(bgRes);
            else veil.setBackgroundColor(0xFF180022);

            // Logo + progress bar column.
            LinearLayout col = new LinearLayout(act);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            // With centre gravity, a 36 dp bottom margin lifts the column by half that, 18 dp. At
            // density 2 that is a 72 px margin and a 36 px shift.
            colLp.bottomMargin = (int) (36 * d);

            ImageView logo = new ImageView(act);
            int fgRes = act.getResources().getIdentifier(
                    "ic_launcher_foreground", "drawable", act.getPackageName());
            if (fgRes != 0) logo.setImageResource(fgRes);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            col.addView(logo, new LinearLayout.LayoutParams((int)(220*d), (int)(120*d)));

            ProgressBar bar = new ProgressBar(
                    act, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(false);
            bar.setMax(100);
            // The bar never starts below 90. A recorded value of 90 or more is kept but clamped to
            // 100, so 130 shows as 100 and 40 shows as 90.
            bar.setProgress(bootProgressShown >= 90 ? Math.min(100, bootProgressShown) : 90);
            int pRes = act.getResources().getIdentifier(
                    "xplay_boot_progress", "drawable", act.getPackageName());
            if (pRes != 0) {
                // An unusable progress drawable is skipped and the default style stays.
                try { bar.setProgressDrawable(act.getResources().getDrawable(pRes)); }
                catch (Throwable ig) {}
            }
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    (int)(280*d), (int)(10*d));
            barLp.topMargin = (int)(28*d);
            col.addView(bar, barLp);

            TextView loadingLabel = new TextView(act);
            loadingLabel.setText("Carregando conteúdo…");
            loadingLabel.setTextColor(0xFFE8ECF5);
            loadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            loadingLabel.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.topMargin = (int)(18*d);
            col.addView(loadingLabel, labelLp);

            veil.addView(col, colLp);

            // Version text near the bottom edge.
            TextView verTv = new TextView(act);
            String ver = installedVersionName(act);
            // An empty version name leaves the bottom label blank rather than showing a bare
            // prefix.
            verTv.setText(ver.length() > 0 ? "Versão " + ver : "");
            verTv.setTextColor(0xB3E8ECF5);
            verTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            verTv.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams verLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            verLp.bottomMargin = (int)(28*d);
            veil.addView(verTv, verLp);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            content.addView(veil, fl);
            // Keeps the veil above content views added to android.R.id.content after it.
            veil.bringToFront();
        } catch (Throwable t) {
            android.util.Log.w("XPlayVod", "installBootVeil", t);
        }
    }

    private static void dismissBootVeil(final Activity act) {
        if (act == null) return;
        try {
            ViewGroup content = act.findViewById(android.R.id.content);
            if (content == null) return;
            final View veil = content.findViewWithTag("xplay_boot_veil");
            if (veil != null && veil.getParent() instanceof ViewGroup) {
                ((ViewGroup) veil.getParent()).removeView(veil);
            }
        } catch (Throwable ig) {}
        // This runs even when no veil was found, so every dismiss path also releases any deferred
        // loading Activity.
        finishDeferredLoading();
    }

    /** Polls every 50 ms until the live panels are shown (and rows loaded), then removes the veil. */
    private static void scheduleDismissBootVeil(final Activity act) {
        if (act == null) return;
        final Runnable tryDismiss = new Runnable() {
            int tries = 0;
            @Override public void run() {
                if (act.isFinishing()) { dismissBootVeil(act); return; }
                boolean ready = false;
                try {
                    View ch = findByName(act, "channelsContent");
                    View cat = findByName(act, "categoriesPanel");
                    View prev = findByName(act, "previewColumn");
                    ready = ch != null && ch.getVisibility() == View.VISIBLE
                        && cat != null && cat.getVisibility() == View.VISIBLE
                        && prev != null && prev.getVisibility() == View.VISIBLE;
                    // Once the three panels are visible, rows are required only for the first six
                    // runs. From the run with tries == 6 (about 300 ms in), visible panels alone
                    // are enough.
                    if (ready) ready = liveGridHasRows(act) || tries >= 6;
                } catch (Throwable ig) {}
                // Short-circuit matters here: once ready, tries stops counting. Otherwise the veil
                // goes after the run that sees tries == 12, which is the 13th run, about 600 ms
                // after the first (12 × 50 ms).
                if (ready || tries++ >= 12) dismissBootVeil(act);
                else MAIN.postDelayed(this, 50);
            }
        };
        MAIN.post(tryDismiss);
    }

    /** Keeps header nav invisible while the boot UI is assembled. */
    private static void holdBootHeaderHidden(Activity act) {
        // The flag is set even when act is null, so softRevealBootHeader keeps the header hidden
        // until finishBootHeaderReveal runs.
        bootHeaderAssembling = true;
        try { HeaderNavStyle.setSuppressDelayedPhotoLayout(true); }
        catch (Throwable ignore) {}
        if (act == null) return;
        try {
            View hb = findByName(act, "headerBar");
            if (hb != null) {
                // A running fade is cancelled first so it cannot raise alpha again after it is set
                // to 0.
                try { hb.animate().cancel(); } catch (Throwable ig) {}
                try { hb.setAlpha(0f); } catch (Throwable ig) {}
                hb.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable ignore) {}
        try {
            View e = findByName(act, "btnCanais");
            if (e != null) {
                e.setVisibility(View.GONE);
                e.setFocusable(false);
                e.setClickable(false);
            }
        } catch (Throwable ignore) {}
    }

    private static void finishBootHeaderReveal(Activity act) {
        try { HeaderNavStyle.setSuppressDelayedPhotoLayout(false); }
        catch (Throwable ignore) {}
        // Must be cleared before softRevealBootHeader, or that call would take its hidden branch
        // and re-hide the header.
        bootHeaderAssembling = false;
        softRevealBootHeader(act);
        try {
            View hb = findByName(act, "headerBar");
            if (hb != null) {
                hb.setAlpha(1f);
                hb.setVisibility(View.VISIBLE);
                if (hb instanceof ViewGroup) {
                    ((ViewGroup) hb).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                // Raises the header above its siblings within its own parent.
                hb.bringToFront();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Resets the header (hidden while booting, visible otherwise), hides the Canais
     * button and shows the channels content with the overlay flag set.
     */
    private static void softRevealBootHeader(Activity act) {
        if (act == null) return;
        sectionImmersive = false;
        // Do not restore grid chrome while the boot veil is assembling.
        if (!bootHeaderAssembling) {
            try { LiveBrowsePreviewFit.ensureMenuChromeVisible(act); }
            catch (Throwable ignore) {}
        }
        try {
            View hb = findByName(act, "headerBar");
            if (hb != null) {
                try { hb.animate().cancel(); } catch (Throwable ignore) {}
                try { hb.setTranslationY(0f); } catch (Throwable ignore) {}
                // Em attach boot: header fica invisível. Fora do boot mantém visível.
                if (bootHeaderAssembling) {
                    try { hb.setAlpha(0f); } catch (Throwable ignore) {}
                    hb.setVisibility(View.INVISIBLE);
                } else {
                    try { hb.setAlpha(1f); } catch (Throwable ignore) {}
                    if (hb instanceof ViewGroup) {
                        ((ViewGroup) hb).setDescendantFocusability(
                            ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    }
                    hb.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ignore) {}
        // Canais button: always GONE.
        try {
            View e = findByName(act, "btnCanais");
            if (e != null) {
                e.setVisibility(View.GONE);
                e.setFocusable(false);
                e.setClickable(false);
            }
        } catch (Throwable ignore) {}
        try {
            Field ov = act.getClass().getDeclaredField("overlayVisible");
            ov.setAccessible(true);
            ov.setBoolean(act, true);
        } catch (Throwable ignore) {}
        try {
            View cc = findByName(act, "channelsContent");
            if (cc != null) cc.setVisibility(View.VISIBLE);
        } catch (Throwable ignore) {}
    }

    /** Deferred catalog panels + VOD player attach, later on slower devices. */
    private static void scheduleDeferredPanels(final Activity act) {
        if (act == null) return;
        // 9.5 s on low-memory, low-end, user perf mode or FireStick-family devices, 8 s on
        // constrained ones, otherwise 7 s. Any exception from UiPerfMode leaves 7 s.
        long delay = 7000L;
        try {
            delay = (UiPerfMode.isLowMemoryProfile() || UiPerfMode.isLowEnd()
                || UiPerfMode.isUserPerfMode() || UiPerfMode.isFireStickFamily())
                ? 9500L : (UiPerfMode.isConstrained() ? 8000L : 7000L);
        } catch (Throwable ignore) {}
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                // Retry later while playback is heavy or the channel is still settling.
                try {
                    // No retry limit here: it keeps checking every 900 ms until neither condition
                    // holds or the Activity is finishing.
                    if (VodCoverLoader.isHeavyPlayback() || LiveZapStabilizer.isChannelSettling()) {
                        MAIN.postDelayed(this, 900);
                        return;
                    }
                } catch (Throwable ignore) {}
                try {
                    // The VOD panel is ensured before the player attaches to it. A failure in
                    // either is only logged.
                    ensureVodPanel(act);
                    VodPlayerController.attach(act);
                } catch (Throwable t) {
                    android.util.Log.w("XPlayVod", "deferredPanels", t);
                }
            }
        }, delay);
    }

}
