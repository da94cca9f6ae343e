/*
 * Drives live-channel playback for the Jogos screen on top of the host activity, reaching the
 * activity, VodCatalogController and OverlayController through reflection on private fields and
 * methods. A caller binds the activity first. After that, openStream, playNow,
 * startFullscreenMatch and playAsLiveTv resolve a stream by id or name and post the play onto the
 * UI thread; the stream comes from the activity list, the Prefs list or a synthesized LiveStream.
 * Static flags are shared by every path: playingFromJogos tells handleKeyEvent whether keys belong
 * to the player, and playGen is bumped by each new play or invalidation so that runnables posted
 * earlier drop out. After an HLS play, timed checks may switch the same player once to a .ts URL.
 * Almost every reflective step sits in its own catch, so a missing member skips that step instead
 * of failing the whole call.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the static
 * fields below, shared by every caller in the process.
 */
public final class JogosLivePlay {

    /**
     * Handler on the main looper, so runnables posted from any thread run on the UI thread in
     * posting order.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * True while Jogos owns the player. It is set when a play starts or a preview is adopted,
     * cleared on hand-back to live TV or on a failed play, and read by key routing to decide
     * whether keys go to the player.
     */
    private static volatile boolean playingFromJogos;
    /**
     * Generation counter. Every play entry increments it and captures the new value, and posted
     * runnables compare their copy against it before acting. For example, playNow captures 5, then
     * invalidatePendingPlay raises it to 6, so the queued runnable sees 5 != 6 and returns without
     * touching the player.
     */
    private static volatile int playGen;
    /**
     * Set while an openStream request is queued on MAIN, so a second request arriving before it
     * runs is dropped instead of queued.
     */
    private static volatile boolean opening;
    /**
     * Weak reference so this static field does not keep a destroyed activity alive; readers must
     * handle get() returning null.
     */
    private static WeakReference<Activity> boundActivity;
    /**
     * Uptime deadline in milliseconds; a BACK or enter ACTION_UP that arrives before it is
     * swallowed at the end of handleKeyEvent.
     */
    private static volatile long consumeBackUpUntilMs;
    /**
     * URL of the last preview or fullscreen play, kept for retryPreviewAlternateFormat. It is null
     * when nothing is pending.
     */
    private static volatile String previewPrimaryUrl;
    /**
     * One-shot guard shared by the timed .ts checks and the watchdog retry, so the switch to .ts
     * happens at most once per play.
     */
    private static volatile boolean previewTriedTsFallback;
    /**
     * Getter resolved once on the class of the first stream passed to streamIdOf and reused for
     * all later streams.
     */
    private static Method cachedGetStreamId;
    private static Method cachedGetName;

    private JogosLivePlay() {}

    /**
     * Bumping playGen makes every runnable and armed .ts check from earlier plays return without
     * acting. Clearing the URL and the guard makes retryPreviewAlternateFormat return false until
     * a new play records a URL.
     */
    public static void invalidatePendingPlay() {
        playGen++;
        previewPrimaryUrl = null;
        previewTriedTsFallback = false;
    }

    /**
     * A null argument is ignored, so the previous binding stays in place.
     */
    public static void bindActivity(Activity activity) {
        if (activity != null) boundActivity = new WeakReference<>(activity);
    }

    /**
     * Returns null when no activity was ever bound or when the bound one has been garbage
     * collected.
     */
    public static Activity getBoundActivity() {
        return boundActivity != null ? boundActivity.get() : null;
    }

    public static boolean isPlayingFromJogos() {
        return playingFromJogos;
    }

    /**
     * Besides the flag, pending plays are invalidated, so runnables queued before this call exit
     * on their generation check.
     */
    public static void clearPlayingFromJogos() {
        playingFromJogos = false;
        invalidatePendingPlay();
    }

    /**
     * Live mode with no Jogos playback and no fullscreen answers false at once. Otherwise the
     * answer is true when Jogos is playing, when the screen is in fullscreen playback, or when a
     * Jogos back press was just consumed. An exception in the first check falls through to the
     * later ones instead of deciding the answer.
     */
    public static boolean shouldInterceptKeys(Activity a) {
        try {
            if (VodCatalogController.isLiveMode() && !playingFromJogos && !JogosDoDiaScreen.isFullscreenPlayback()) {
                return false;
            }
        } catch (Throwable ignored) {}
        if (playingFromJogos) return true;
        try {
            if (JogosDoDiaScreen.isFullscreenPlayback()) return true;
            if (JogosDoDiaScreen.isJogosBackRecentlyConsumed()) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Returns false only when there is no live, non-finishing bound activity. A request made while
     * another is queued returns true but is dropped, not queued. The real work runs later on the
     * main thread, so true means the open was scheduled, not that a channel played.
     */
    public static boolean openStream(int streamId, String name) {
        final Activity a = boundActivity != null ? boundActivity.get() : null;
        if (a == null || a.isFinishing()) return false;
        if (opening) return true;
        opening = true;
        MAIN.post(() -> {
            try {
                openViaBridge(a, streamId, name);
            } finally {
                // Reset in finally so an exception from openViaBridge cannot leave later opens
                // blocked forever.
                opening = false;
            }
        });
        return true;
    }

    /**
     * True means the event is consumed. The checks run in order: back on the Jogos session screen,
     * header and menu states that belong to the activity, keys while the Jogos player is up
     * (always answered false after any side effect), the Jogos grid screen, and finally the
     * swallow window for a trailing ACTION_UP.
     */
    public static boolean handleKeyEvent(Activity a, KeyEvent event) {
        if (a == null || event == null) return false;
        int code = event.getKeyCode();
        int action = event.getAction();
        try {
            // Back on the session screen with nothing playing. ACTION_DOWN is answered by
            // handleBack, and ACTION_UP is consumed so the activity does not also act on it. When
            // the side menu is open, the activity handles back itself.
            if (JogosDoDiaScreen.isSessionActive()
                    && code == KeyEvent.KEYCODE_BACK
                    && !playingFromJogos
                    && !JogosDoDiaScreen.isFullscreenPlayback()) {
                if (VodCatalogController.isSideMenuVisible(a)) return false;
                if (action == KeyEvent.ACTION_DOWN) return JogosDoDiaScreen.handleBack(a);
                return true;
            }
            // With the header revealed or header focus active, and no Jogos playback or
            // fullscreen, keys are left to the activity's own header handling.
            if (JogosDoDiaScreen.isHeaderRevealed() && !playingFromJogos && !JogosDoDiaScreen.isFullscreenPlayback())
                return false;
            if (VodCatalogController.isHeaderFocusActive(a) && !playingFromJogos
                    && !JogosDoDiaScreen.isFullscreenPlayback()) return false;
        } catch (Throwable ignored) {}

        // From here on the Jogos player is in front. Every branch returns false, so the activity
        // still sees the event after the side effects below.
        if (inJogosPlayer(a)) {
            try {
                // While the problem-report dialog is open, only the first ACTION_DOWN of a key is
                // forwarded to it; repeats and ACTION_UP are ignored here.
                if (ChannelProblemReportDialog.isShowing()) {
                    if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                        ChannelProblemReportDialog.handleJogosKey(event);
                    return false;
                }
            } catch (Throwable ignored) {}

            // First press of BACK hides a visible overlay bar and does nothing else. With no bar
            // it arms a 400 ms window, so the matching ACTION_UP is swallowed at the end of this
            // method, and then asks the screen to go back.
            if (code == KeyEvent.KEYCODE_BACK) {
                if (action == KeyEvent.ACTION_DOWN) {
                    try {
                        if (isOverlayBarVisible(a)) {
                            hideOverlayBar(a);
                            return false;
                        }
                    } catch (Throwable ignored) {}
                    // Consome o ACTION_UP correspondente ao voltar.
                    consumeBackUpUntilMs = SystemClock.uptimeMillis() + 400L;
                    JogosDoDiaScreen.handleBack(a);
                }
                return false;
            }

            // With the bar up, enter activates the focused action and left/right move focus by +1
            // or -1, each only on the first ACTION_DOWN; up/down pass through untouched.
            boolean overlayVisible = false;
            try { overlayVisible = isOverlayBarVisible(a); } catch (Throwable ignored) {}
            if (overlayVisible) {
                if (isEnterKey(code)) {
                    if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                        activateOverlayFocused(a);
                    return false;
                }
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        moveOverlayFocus(a, code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                    }
                    return false;
                }
                if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return false;
                }
            }
            // With the bar hidden, a first DPAD_RIGHT press opens the bar; enter, left, up and
            // down pass through to the activity.
            if (isEnterKey(code)) return false;
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    showOverlayBar(a);
                return false;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                return false;
            }
            return false;
        }

        try {
            // Outside the player, the Jogos grid screen decides whether the key is consumed.
            if (JogosDoDiaScreen.isShowing()) return JogosDoDiaScreen.handleKey(a, event);
        } catch (Throwable ignored) {}

        // Swallows the trailing ACTION_UP after a handled back. For example, BACK down at uptime
        // 10000 sets the deadline to 10400; an UP at 10120 returns true, while an UP at 10500
        // falls through to false.
        if (action == KeyEvent.ACTION_UP
                && SystemClock.uptimeMillis() < consumeBackUpUntilMs
                && (code == KeyEvent.KEYCODE_BACK || isEnterKey(code))) {
            return true;
        }
        return false;
    }

    private static void handOffToLiveTv(Activity a) {
        playingFromJogos = false;
        invalidatePendingPlay();
        try { JogosDoDiaScreen.releasePlayerToLiveTv(a); } catch (Throwable ignored) {}
        try {
            Field mode = VodCatalogController.class.getDeclaredField("mode");
            mode.setAccessible(true);
            mode.setInt(null, 0);
        } catch (Throwable ignored) {}
    }

    /**
     * True when Jogos owns playback or the screen reports fullscreen playback; isJogosFullscreen
     * is consulted last.
     */
    private static boolean inJogosPlayer(Activity a) {
        if (playingFromJogos) return true;
        try {
            if (JogosDoDiaScreen.isFullscreenPlayback()) return true;
        } catch (Throwable ignored) {}
        return isJogosFullscreen(a);
    }

    /**
     * Marca a aba CANAIS (não a aba Futebol) para a grade de canais ao vivo.
     */
    public static void ensureCanaisTabForLiveGrid(Activity a) {
        if (a == null) return;
        try {
            // Written in its own try, so a missing overlayVisible field does not stop the tab
            // change below.
            Field vis = a.getClass().getDeclaredField("overlayVisible");
            vis.setAccessible(true);
            vis.setBoolean(a, true);
        } catch (Throwable ignored) {}
        try {
            // The tab enum is loaded by name and CANAIS is looked up with Enum.valueOf; a missing
            // class, constant or currentTab field is logged and the method returns normally.
            Class<?> tabClass = Class.forName("com.zendavex.br.ui.MainActivity$Tab");
            Object canais = Enum.valueOf((Class) tabClass, "CANAIS");
            Field cur = a.getClass().getDeclaredField("currentTab");
            cur.setAccessible(true);
            cur.set(a, canais);
        } catch (Throwable e) {
            Log.w("XPlayJogos", "ensureCanaisTabForLiveGrid", e);
        }
    }

    private static boolean openLiveGridFromFullscreen(Activity a) {
        if (a == null) return false;
        hideOverlayBar(a);
        ensureCanaisTabForLiveGrid(a);
        try {
            Field mode = VodCatalogController.class.getDeclaredField("mode");
            mode.setAccessible(true);
            mode.setInt(null, 0);
        } catch (Throwable ignored) {}
        try {
            if (VodCatalogController.showLiveGridFromOk(a)) return true;
        } catch (Throwable e) {
            Log.w("XPlayJogos", "showLiveGridFromOk", e);
        }
        setVisible(fieldView(a, "headerBar"), true);
        setVisible(fieldView(a, "channelsContent"), true);
        try {
            Method panels = VodCatalogController.class.getDeclaredMethod("setChannelPanelsVisible",
                    Activity.class, boolean.class);
            panels.setAccessible(true);
            panels.invoke(null, a, Boolean.TRUE);
        } catch (Throwable ignored) {}
        try {
            Method showOverlay = a.getClass().getDeclaredMethod("showOverlay");
            showOverlay.setAccessible(true);
            showOverlay.invoke(a);
            return true;
        } catch (Throwable e) {
            Log.w("XPlayJogos", "openLiveGridFromFullscreen showOverlay", e);
            return false;
        }
    }

    /**
     * Goes through OverlayController.obtain(activity) and isVisible(). A null controller, a
     * non-Boolean result or any reflection failure reads as hidden.
     */
    private static boolean isOverlayBarVisible(Activity a) {
        if (a == null) return false;
        try {
            Class<?> oc = Class.forName("com.zendavex.br.inject.OverlayController");
            Method obtain = oc.getDeclaredMethod("obtain", Activity.class);
            obtain.setAccessible(true);
            Object ctl = obtain.invoke(null, a);
            if (ctl == null) return false;
            Method isVis = oc.getDeclaredMethod("isVisible");
            isVis.setAccessible(true);
            Object vis = isVis.invoke(ctl);
            return vis instanceof Boolean && (Boolean) vis;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Mantém a barra do overlay oculta no fullscreen Jogos. */
    public static void showEpgBarAfterFullscreen(Activity a) {
        // Delegates to the hide path, so it has the same three-pass timing as hideEpgBarForJogos.
        hideEpgBarForJogos(a);
    }

    /**
     * Hides the bar now, again after work already queued on the main thread, and once more 400 ms
     * later. Each later pass undoes a show that happens before it runs. A null activity is
     * tolerated because hideOverlayBar returns early on null.
     */
    public static void hideEpgBarForJogos(Activity a) {
        hideOverlayBar(a);
        final Activity act = a;
        MAIN.post(() -> hideOverlayBar(act));
        MAIN.postDelayed(() -> hideOverlayBar(act), 400L);
    }

    private static boolean isPlaybackKey(int code) {
        return code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_BUTTON_A
                || isEnterKey(code);
    }

    /**
     * Zero delta or null activity is a no-op; reflection failures are logged and leave focus
     * unchanged.
     */
    private static void moveOverlayFocus(Activity a, int delta) {
        if (a == null || delta == 0) return;
        try {
            Class<?> oc = Class.forName("com.zendavex.br.inject.OverlayController");
            Method obtain = oc.getDeclaredMethod("obtain", Activity.class);
            obtain.setAccessible(true);
            Object ctl = obtain.invoke(null, a);
            if (ctl == null) return;
            Method move = oc.getDeclaredMethod("moveFocus", int.class);
            move.setAccessible(true);
            move.invoke(ctl, delta);
        } catch (Throwable e) {
            Log.w("XPlayJogos", "moveOverlayFocus", e);
        }
    }

    /**
     * The support action is checked first. Only when the focused item is not it does the
     * controller's generic activateFocusedAction run.
     */
    private static void activateOverlayFocused(Activity a) {
        if (a == null) return;
        try {
            Class<?> oc = Class.forName("com.zendavex.br.inject.OverlayController");
            Method obtain = oc.getDeclaredMethod("obtain", Activity.class);
            obtain.setAccessible(true);
            Object ctl = obtain.invoke(null, a);
            if (ctl == null) return;
            if (tryOpenSupportFromOverlay(a, oc, ctl)) return;
            Method activate = oc.getDeclaredMethod("activateFocusedAction");
            activate.setAccessible(true);
            activate.invoke(ctl);
        } catch (Throwable e) {
            Log.w("XPlayJogos", "activateOverlayFocused", e);
        }
    }

    /**
     * Reads the controller's focusIndex and actions list. The focused item counts as the support
     * action when its content description equals "Reportar problema", or when its index is 1
     * whatever its description. For example, idx 1 with no description opens the report dialog
     * after hiding the bar. An out-of-range index, a non-List actions field or a non-View item
     * returns false so generic activation proceeds.
     */
    private static boolean tryOpenSupportFromOverlay(Activity a, Class<?> oc, Object ctl) {
        try {
            Field focusF = oc.getDeclaredField("focusIndex");
            focusF.setAccessible(true);
            int idx = focusF.getInt(ctl);
            Field actionsF = oc.getDeclaredField("actions");
            actionsF.setAccessible(true);
            Object actionsObj = actionsF.get(ctl);
            if (!(actionsObj instanceof java.util.List)) return false;
            java.util.List<?> actions = (java.util.List<?>) actionsObj;
            if (idx < 0 || idx >= actions.size()) return false;
            Object action = actions.get(idx);
            if (!(action instanceof View)) return false;
            CharSequence desc = ((View) action).getContentDescription();
            boolean support = desc != null && "Reportar problema".contentEquals(desc);
            if (!support && idx == 1) support = true;
            if (!support) return false;
            hideOverlayBar(a);
            Log.i("XPlayJogos", "opening support report overlay idx=" + idx);
            ChannelProblemReportDialog.show(a);
            return true;
        } catch (Throwable e) {
            Log.w("XPlayJogos", "tryOpenSupportFromOverlay", e);
            return false;
        }
    }

    /**
     * Opens the controller's bar and forces it to the top. lastAutoStreamId is reset to -1 before
     * refresh, then show runs, and the bar view is made visible at elevation 32 and brought to the
     * front of the content root. Focus goes to index 0, and the player is lifted to elevation 8,
     * still below the bar. scheduleHide, requestEpgRefresh and updateFocus are each optional; only
     * a failure before them is logged.
     */
    private static void showOverlayBar(Activity a) {
        if (a == null) return;
        try {
            Class<?> oc = Class.forName("com.zendavex.br.inject.OverlayController");
            Method obtain = oc.getDeclaredMethod("obtain", Activity.class);
            obtain.setAccessible(true);
            Object ctl = obtain.invoke(null, a);
            if (ctl == null) return;
            Field lastAuto = oc.getDeclaredField("lastAutoStreamId");
            lastAuto.setAccessible(true);
            lastAuto.setInt(ctl, -1);
            Method refresh = oc.getDeclaredMethod("refresh");
            refresh.setAccessible(true);
            refresh.invoke(ctl);
            Method show = oc.getDeclaredMethod("show");
            show.setAccessible(true);
            show.invoke(ctl);
            Field barF = oc.getDeclaredField("bar");
            barF.setAccessible(true);
            Object barObj = barF.get(ctl);
            if (barObj instanceof View) {
                View bar = (View) barObj;
                bar.setVisibility(View.VISIBLE);
                bar.setElevation(32f);
                bar.bringToFront();
                View decor = a.findViewById(android.R.id.content);
                if (decor instanceof ViewGroup)
                    ((ViewGroup) decor).bringChildToFront(bar);
            }
            try {
                Field focusF = oc.getDeclaredField("focusIndex");
                focusF.setAccessible(true);
                // Reset before updateFocus below, so that call runs with the first action
                // selected.
                focusF.setInt(ctl, 0);
            } catch (Throwable ignored) {}
            View pv = fieldView(a, "playerView");
            if (pv != null) pv.setElevation(8f);
            try {
                Method sched = oc.getDeclaredMethod("scheduleHide");
                sched.setAccessible(true);
                sched.invoke(ctl);
            } catch (Throwable ignored) {}
            try {
                Method epgRefresh = oc.getDeclaredMethod("requestEpgRefresh");
                epgRefresh.setAccessible(true);
                epgRefresh.invoke(ctl);
            } catch (Throwable ignored) {}
            try {
                Method updFocus = oc.getDeclaredMethod("updateFocus");
                updFocus.setAccessible(true);
                updFocus.invoke(ctl);
            } catch (Throwable ignored) {}
        } catch (Throwable e) {
            Log.w("XPlayJogos", "showOverlayBar", e);
        }
    }

    /**
     * Silent on every failure, since it is called speculatively from several paths, including
     * delayed runnables.
     */
    private static void hideOverlayBar(Activity a) {
        if (a == null) return;
        try {
            Class<?> oc = Class.forName("com.zendavex.br.inject.OverlayController");
            Method obtain = oc.getDeclaredMethod("obtain", Activity.class);
            obtain.setAccessible(true);
            Object ctl = obtain.invoke(null, a);
            if (ctl == null) return;
            Method hide = oc.getDeclaredMethod("hide");
            hide.setAccessible(true);
            hide.invoke(ctl);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true only when Jogos owned playback and restoreJogosUi was called; false leaves the
     * caller to handle the situation itself.
     */
    public static boolean restoreIfPlaying(Activity a) {
        if (!playingFromJogos || a == null) return false;
        restoreJogosUi(a);
        return true;
    }

    /**
     * Only meaningful while Jogos owns playback. A futebol container that exists but is not
     * VISIBLE answers true on its own. Otherwise, including when the container cannot be found,
     * the answer is whether the player view is VISIBLE.
     */
    private static boolean isJogosFullscreen(Activity a) {
        if (!playingFromJogos || a == null) return false;
        View futebol = fieldView(a, "futebolContainer");
        if (futebol != null && futebol.getVisibility() != View.VISIBLE) return true;
        View pv = fieldView(a, "playerView");
        return pv != null && pv.getVisibility() == View.VISIBLE;
    }

    /**
     * Clears all Jogos playback state, including the back-swallow window and pending plays, hides
     * the bar on its three-pass schedule and writes 0 into the catalog controller's mode field.
     */
    public static void resetForLiveTv(Activity a) {
        playingFromJogos = false;
        consumeBackUpUntilMs = 0L;
        invalidatePendingPlay();
        hideEpgBarForJogos(a);
        try {
            Field mode = VodCatalogController.class.getDeclaredField("mode");
            mode.setAccessible(true);
            mode.setInt(null, 0);
        } catch (Throwable ignored) {}
    }

    /**
     * The state reset runs even for a null activity; only the CANAIS tab step needs one.
     */
    public static void restoreLiveTvAfterJogos(Activity a) {
        resetForLiveTv(a);
        if (a == null) return;
        try {
            ensureCanaisTabForLiveGrid(a);
            return;
        } catch (Throwable ignored) {}
    }

    /**
     * An active session is closed through its own back handling, which returns here. Otherwise
     * playback is stopped hard and the Futebol grid is shown with every competing panel hidden.
     * The Futebol tab is then selected, and the web view gets focus last so it ends up with focus
     * after the panel changes.
     */
    public static void restoreJogosUi(Activity a) {
        if (a == null || a.isFinishing()) return;
        try {
            if (JogosDoDiaScreen.isSessionActive()) {
                // Sessão ativa: o voltar da sessão encerra tudo.
                JogosDoDiaScreen.handleBack(a);
                return;
            }
        } catch (Throwable ignored) {}
        // Sem sessão ativa: para a reprodução e volta à grade da aba Futebol.
        playingFromJogos = false;
        invalidatePendingPlay();
        try { PlaybackHardStop.stop(a, true, false); } catch (Throwable ignored) {}
        applyJogosGridVisible(a);
        try { HomeController.hide(a); } catch (Throwable ignored) {}
        try {
            Method hideVod = VodCatalogController.class.getDeclaredMethod("hideVodPanel");
            hideVod.setAccessible(true);
            hideVod.invoke(null);
        } catch (Throwable ignored) {}
        try {
            Method panels = VodCatalogController.class.getDeclaredMethod("setChannelPanelsVisible",
                    Activity.class, boolean.class);
            panels.setAccessible(true);
            panels.invoke(null, a, Boolean.FALSE);
        } catch (Throwable ignored) {}
        ensureFutebolTab(a);
        focusJogosWebView(a);
    }

    private static boolean hasNativeJogosOverlay(Activity a) {
        try {
            return a.getWindow().getDecorView().findViewWithTag(Integer.valueOf(2131365712)) != null;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Shows header and futebol container and hides channel, side menu and search views. The player
     * is set to GONE with elevation 0 so it neither covers the grid nor takes layout space. Views
     * that cannot be found are skipped.
     */
    private static void applyJogosGridVisible(Activity a) {
        setVisible(fieldView(a, "headerBar"), true);
        setVisible(fieldView(a, "futebolContainer"), true);
        setVisible(fieldView(a, "channelsContent"), false);
        setVisible(fieldView(a, "sideAppMenu"), false);
        setVisible(fieldView(a, "searchOverlay"), false);
        View pv = fieldView(a, "playerView");
        if (pv != null) {
            pv.setVisibility(View.GONE);
            try { pv.setElevation(0f); } catch (Throwable ignored) {}
        }
    }

    /**
     * Writes currentTab, then tries the private showTab method, then the static access$showTab
     * form that takes the activity as its first argument; either success returns. If both fail, or
     * the enum cannot be resolved, the grid views are set directly so the grid is still visible.
     */
    private static void ensureFutebolTab(Activity a) {
        try {
            Class<?> tabClass = Class.forName("com.zendavex.br.ui.MainActivity$Tab");
            Object futebol = Enum.valueOf((Class) tabClass, "FUTEBOL");
            try {
                Field cur = a.getClass().getDeclaredField("currentTab");
                cur.setAccessible(true);
                cur.set(a, futebol);
            } catch (Throwable ignored) {}
            try {
                Method showTab = a.getClass().getDeclaredMethod("showTab", tabClass);
                showTab.setAccessible(true);
                showTab.invoke(a, futebol);
                return;
            } catch (Throwable ignored) {}
            try {
                Method access = a.getClass().getDeclaredMethod("access$showTab", a.getClass(), tabClass);
                access.setAccessible(true);
                access.invoke(null, a, futebol);
                return;
            } catch (Throwable e) {
                Log.w("XPlayJogos", "ensureFutebolTab", e);
            }
        } catch (Throwable e) {
            Log.w("XPlayJogos", "ensureFutebolTab", e);
        }
        applyJogosGridVisible(a);
    }

    /**
     * Runs on the main thread from openStream. The player is put back into its native layout and
     * the transition is marked finished before playAsLiveTv runs with no openOp. A false result is
     * shown to the user as a toast.
     */
    private static void openViaBridge(Activity a, int streamId, String name) {
        if (a.isFinishing()) return;
        JogosDoDiaScreen.restorePlayerToNativeLayout(a);
        JogosDoDiaScreen.finishFullscreenTransition(a);
        if (!playAsLiveTv(a, streamId, name)) {
            toast(a, "Canal não encontrado");
        }
    }

    private static Object getGameBridge(Activity a) {
        try {
            Field f = a.getClass().getDeclaredField("jogosFragment");
            f.setAccessible(true);
            Object fragment = f.get(a);
            if (fragment == null) return null;
            Field b = fragment.getClass().getDeclaredField("gameBridge");
            b.setAccessible(true);
            return b.get(fragment);
        } catch (Throwable e) {
            Log.w("XPlayJogos", "getGameBridge", e);
        }
        return null;
    }

    private static java.util.List getStreamsFromBridge(Object bridge) {
        try {
            Field sp = bridge.getClass().getDeclaredField("streamsProvider");
            sp.setAccessible(true);
            Object provider = sp.get(bridge);
            if (provider == null) return null;
            Method invoke = provider.getClass().getMethod("invoke");
            Object list = invoke.invoke(provider);
            if (list instanceof java.util.List) return (java.util.List) list;
        } catch (Throwable e) {
            Log.w("XPlayJogos", "getStreamsFromBridge", e);
        }
        return null;
    }

    private static boolean invokeOnOpenStream(Object bridge, Object stream) {
        try {
            Field onOpen = bridge.getClass().getDeclaredField("onOpenStream");
            onOpen.setAccessible(true);
            Object cb = onOpen.get(bridge);
            if (cb == null) return false;
            Method invoke = cb.getClass().getMethod("invoke", Object.class);
            invoke.invoke(cb, stream);
            playingFromJogos = true;
            return true;
        } catch (Throwable e) {
            Log.w("XPlayJogos", "invokeOnOpenStream", e);
        }
        return false;
    }

    /**
     * Reads the activity's in-memory stream list; null when the field is missing or holds
     * something other than a List.
     */
    private static java.util.List getActivityStreams(Activity a) {
        try {
            Field f = a.getClass().getDeclaredField("streams");
            f.setAccessible(true);
            Object o = f.get(a);
            if (o instanceof java.util.List) return (java.util.List) o;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Builds a fresh Prefs on the application context for each call and reads its saved live
     * streams; null on any failure.
     */
    private static java.util.List getPrefsStreams(Activity a) {
        try {
            Context ctx = a.getApplicationContext();
            Class<?> pc = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = pc.getConstructor(Context.class).newInstance(ctx);
            Object list = prefs.getClass().getMethod("getLiveStreams").invoke(prefs);
            if (list instanceof java.util.List) return (java.util.List) list;
        } catch (Throwable ignored) {}
        return null;
    }

    /** Resolve o canal por streamId ou, sem id, pelo nome. */
    public static Object resolveStream(Activity a, int streamId, String name) {
        // With a positive id the activity list is searched, then the Prefs list, then a LiveStream
        // is synthesized from id and name. That path returns null only when construction fails.
        // Without an id, only name matching in the two lists is tried and nothing is synthesized.
        Object stream;
        if (streamId > 0) {
            stream = findByIdOnly(getActivityStreams(a), streamId);
            if (stream == null) stream = findByIdOnly(getPrefsStreams(a), streamId);
            if (stream == null) stream = newLiveStream(streamId, name);
        } else {
            stream = findStreamInList(getActivityStreams(a), 0, name);
            if (stream == null) stream = findStreamInList(getPrefsStreams(a), 0, name);
        }
        return stream;
    }

    // Busca SOMENTE por streamId — sem o fallback por nome do matcher genérico.
    private static Object findByIdOnly(java.util.List list, int streamId) {
        // Null entries and per-entry reflection failures are skipped; the first entry with an
        // equal id wins.
        if (list == null || list.isEmpty() || streamId <= 0) return null;
        for (int i = 0; i < list.size(); i++) {
            Object st = list.get(i);
            if (st == null) continue;
            try {
                if (streamIdOf(st) == streamId) return st;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Uses the five-argument public constructor with the id, the name (empty string for null) and
     * three nulls; on failure it logs and returns null.
     */
    private static Object newLiveStream(int streamId, String name) {
        try {
            Class<?> liveClass = Class.forName("com.zendavex.br.data.LiveStream");
            Constructor<?> ctor = liveClass.getConstructor(
                    int.class, String.class, String.class, String.class, String.class);
            return ctor.newInstance(streamId, name != null ? name : "", null, null, null);
        } catch (Throwable e) {
            Log.w("XPlayJogos", "newLiveStream", e);
        }
        return null;
    }

    /**
     * Two independent attempts, each swallowing its own failures. The player behind the view gets
     * volume 1 and playWhenReady true. Then the holder's player gets volume 1, or the holder
     * itself when getPlayer is missing or returns null.
     */
    private static void unmutePlayer(Activity a) {
        Object exo = null;
        try {
            View pv = fieldView(a, "playerView");
            Object viewPlayer = pv != null ? pv.getClass().getMethod("getPlayer").invoke(pv) : null;
            if (viewPlayer != null) {
                viewPlayer.getClass().getMethod("setVolume", float.class).invoke(viewPlayer, 1f);
                viewPlayer.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(viewPlayer, true);
            }
        } catch (Throwable ignored) {}
        try {
            Field f = a.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object holder = f.get(a);
            if (holder == null) return;
            try { exo = holder.getClass().getMethod("getPlayer").invoke(holder); } catch (Throwable ignored) {}
            Object target = exo != null ? exo : holder;
            target.getClass().getMethod("setVolume", float.class).invoke(target, 1f);
        } catch (Throwable ignored) {}
    }

    private static void playStreamReflect(Activity a, Object stream) {
        if (!playStream(a, stream)) {
            toast(a, "Erro ao reproduzir canal");
        } else {
            playingFromJogos = true;
        }
    }

    /**
     * Calls the activity's private playStream(stream, hideOverlay). True means the call returned, not
     * that playback started.
     */
    private static boolean playStream(Activity a, Object stream, boolean fullscreen) {
        // The boolean is passed straight through as the private method's second argument.
        try {
            Class<?> liveClass = Class.forName("com.zendavex.br.data.LiveStream");
            Method pm = a.getClass().getDeclaredMethod("playStream", liveClass, boolean.class);
            pm.setAccessible(true);
            pm.invoke(a, stream, fullscreen);
            return true;
        } catch (Throwable e) {
            Log.w("XPlayJogos", "playStream", e);
        }
        return false;
    }

    private static boolean playStream(Activity a, Object stream) {
        return playStream(a, stream, true);
    }

    /**
     * Matching runs in order: id when positive, the whole name, then each word of the name from
     * last to first, skipping words shorter than 3 characters. For example, "TV Canal Esportes"
     * tries the whole name, then "Esportes", then "Canal"; "TV" is skipped.
     */
    private static Object findStreamInList(java.util.List list, int streamId, String name) {
        if (list == null || list.isEmpty()) return null;
        if (streamId > 0) {
            for (int i = 0; i < list.size(); i++) {
                Object st = list.get(i);
                if (st == null) continue;
                try {
                    if (streamIdOf(st) == streamId) return st;
                } catch (Throwable ignored) {}
            }
        }
        Object byName = findByName(list, name);
        if (byName != null) return byName;
        if (name != null && name.length() > 0) {
            String[] words = name.trim().split("\\s+");
            for (int i = words.length - 1; i >= 0; i--) {
                if (words[i].length() < 3) continue;
                byName = findByName(list, words[i]);
                if (byName != null) return byName;
            }
        }
        return null;
    }

    /**
     * The method is cached from the first stream's class. Exceptions propagate so callers can skip
     * just that entry, and a non-Number result counts as id 0.
     */
    private static int streamIdOf(Object stream) throws Exception {
        if (cachedGetStreamId == null) cachedGetStreamId = stream.getClass().getMethod("getStreamId");
        Object o = cachedGetStreamId.invoke(stream);
        return (o instanceof Number) ? ((Number) o).intValue() : 0;
    }

    /**
     * A null name comes back as the empty string, which findByName never accepts as a partial
     * match.
     */
    private static String nameOf(Object stream) throws Exception {
        if (cachedGetName == null) cachedGetName = stream.getClass().getMethod("getName");
        Object o = cachedGetName.invoke(stream);
        return o != null ? String.valueOf(o) : "";
    }

    /**
     * An exact normalized match returns at once; otherwise the first entry whose name contains the
     * target, or is contained in it, is returned. Targets shorter than 2 characters after
     * normalizing return null. For example, with target "Esporte" and entries "Esporte 2" then
     * "Esporte", the first is remembered as partial and the second is returned as exact.
     */
    private static Object findByName(java.util.List list, String name) {
        if (name == null || name.trim().isEmpty() || list == null) return null;
        String target = normalize(name);
        if (target.isEmpty() || target.length() < 2) return null;
        Object partial = null;
        for (int i = 0; i < list.size(); i++) {
            Object st = list.get(i);
            if (st == null) continue;
            try {
                String sn = normalize(nameOf(st));
                if (sn.equals(target)) return st;
                if (partial == null && !sn.isEmpty() && (sn.contains(target) || target.contains(sn))) {
                    partial = st;
                }
            } catch (Throwable ignored) {}
        }
        return partial;
    }

    /**
     * Trims and lowercases, strips diacritics via NFD, blanks quality tokens that stand as whole
     * words, then removes everything but a-z and 0-9. For example, "Canal Ação HD" becomes "canal
     * acao hd", then "canal acao ", then "canalacao". "Esporte-HD" becomes "esporte" because the
     * hyphen is a word boundary, but "EsporteHD" keeps its hd.
     */
    private static String normalize(String s) {
        if (s == null) return "";
        String x = s.trim().toLowerCase(java.util.Locale.ROOT);
        x = java.text.Normalizer.normalize(x, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        x = x.replaceAll("\\b(hd|fhd|uhd|4k|sd|h265|hevc)\\b", " ");
        x = x.replaceAll("[^a-z0-9]+", "");
        return x;
    }

    // ===== Preview → fullscreen =====

    /** Marca fullscreen Jogos reaproveitando o player que já toca o preview. */
    public static void adoptPreviewFullscreen(Activity a) {
        // Takes over whatever the preview player is already playing. It sets the flag, writes mode
        // 0, marks the overlay hidden and calls hideOverlay, then makes the player view visible at
        // elevation 0. No URL, stream or generation is touched.
        if (a == null) return;
        playingFromJogos = true;
        try {
            Field mode = VodCatalogController.class.getDeclaredField("mode");
            mode.setAccessible(true);
            mode.setInt(null, 0);
        } catch (Throwable ignored) {}
        try {
            Field vis = a.getClass().getDeclaredField("overlayVisible");
            vis.setAccessible(true);
            vis.setBoolean(a, false);
        } catch (Throwable ignored) {}
        try {
            Method hide = a.getClass().getDeclaredMethod("hideOverlay");
            hide.setAccessible(true);
            hide.invoke(a);
        } catch (Throwable ignored) {}
        View pv = fieldView(a, "playerView");
        if (pv != null) {
            pv.setVisibility(View.VISIBLE);
            pv.setElevation(0f);
        }
    }

    /**
     * The mode value depends on whether a Jogos session is active. Abort timers are cancelled
     * before the live-start hook runs, and the player is unmuted last.
     */
    public static void prepareLiveMode(Activity a) {
        try {
            Field mode = VodCatalogController.class.getDeclaredField("mode");
            mode.setAccessible(true);
            int value = 0;
            try {
                if (JogosDoDiaScreen.isSessionActive()) value = 4;
            } catch (Throwable ignored) {}
            mode.setInt(null, value);
        } catch (Throwable ignored) {}
        try { VodCatalogController.cancelLiveAbortTimers(); } catch (Throwable ignored) {}
        try { LivePlaybackHelper.onLivePlayStart(a); } catch (Throwable ignored) {}
        unmutePlayer(a);
    }

    /**
     * Preview leve: toca direto no PlayerView do slot de preview via
     * playerHolder.attach + playUrl; playStream só como fallback.
     */
    public static boolean playNow(Activity a, int streamId, String name) {
        // Everything up to the URL check runs on the caller's thread. Stream resolution and URL
        // building happen before any UI work is posted, so a missing channel or empty URL clears
        // the flag and returns false at once. True means the play was posted, not that it started.
        if (a == null || a.isFinishing()) return false;
        // Captured before anything else so every runnable posted below compares against this
        // play's generation.
        final int gen = ++playGen;
        playingFromJogos = true;
        try { LiveZapStabilizer.cancelPendingZap(); } catch (Throwable ignored) {}
        try {
            Field mode = VodCatalogController.class.getDeclaredField("mode");
            mode.setAccessible(true);
            int value = 0;
            try {
                value = JogosDoDiaScreen.isSessionActive() ? 4 : 0;
            } catch (Throwable ignored) {}
            mode.setInt(null, value);
        } catch (Throwable ignored) {}
        try { VodCatalogController.cancelLiveAbortTimers(); } catch (Throwable ignored) {}

        // Id reservado para o preview HLS de teste.
        if (streamId == 910001) {
            Log.i("XPlayJogos", "playNow: TEST HLS preview");
            // The test branch skips stream resolution, URL building and .ts fallback arming, but
            // still honors the generation check.
            MAIN.post(() -> {
                if (gen != playGen) return;
                try { JogosDoDiaScreen.placePlayerForPreview(a); } catch (Throwable ignored) {}
                try { LivePlaybackHelper.onLivePlayStart(a); } catch (Throwable ignored) {}
                reattachPlayerHolder(a);
                unmutePlayer(a);
                String testUrl = "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_fmp4/master.m3u8";
                boolean ok = playUrlDirect(a, testUrl);
                unmutePlayer(a);
                Log.i("XPlayJogos", "playNow TEST done ok=" + ok);
            });
            return true;
        }

        final Object stream = resolveStream(a, streamId, name);
        if (stream == null) {
            playingFromJogos = false;
            Log.w("XPlayJogos", "playNow: canal nao encontrado id=" + streamId + " name=" + name);
            return false;
        }
        final String url = buildLivePlayUrl(a, stream);
        if (url == null || url.isEmpty()) {
            playingFromJogos = false;
            Log.w("XPlayJogos", "playNow: URL vazia id=" + streamId);
            return false;
        }
        Log.i("XPlayJogos", "playNow: id=" + streamId + " name=" + name + " urlLen=" + url.length());

        final View pv = fieldView(a, "playerView");
        // Runs on the UI thread. It gives up if a newer play exists, the activity is finishing,
        // the session has closed, or the screen is already in fullscreen playback. Otherwise the
        // player is placed in the preview slot.
        final Runnable attachAndPlay = () -> {
            if (gen != playGen) return;
            if (a.isFinishing()) return;
            try {
                if (!JogosDoDiaScreen.isShowing()) return;   // sessão já encerrada
                if (JogosDoDiaScreen.isFullscreenPlayback()) return;  // já em tela cheia — não recoloca o box inline
            } catch (Throwable ignored) {}
            try { JogosDoDiaScreen.placePlayerForPreview(a); }
            catch (Throwable t) { Log.w("XPlayJogos", "placePlayerForPreview", t); }
            // Rechecked after placement because placePlayerForPreview calls into the screen before
            // currentStream is overwritten.
            if (gen != playGen) return;
            try {
                Field cur = a.getClass().getDeclaredField("currentStream");
                cur.setAccessible(true);
                cur.set(a, stream);
            } catch (Throwable ignored) {}
            try { LivePlaybackHelper.onLivePlayStart(a); } catch (Throwable ignored) {}
            reattachPlayerHolder(a);
            unmutePlayer(a);
            // Direct play on the holder comes first; the activity's playStream, in non-fullscreen
            // form, runs only when that reflection fails.
            boolean ok = playUrlDirect(a, url);
            if (!ok) {
                Log.w("XPlayJogos", "playNow: fallback playStream");
                playStream(a, stream, false);
            }
            unmutePlayer(a);
            // Recorded even when the direct play failed, so the watchdog retry and the timed
            // checks work from this URL.
            previewPrimaryUrl = url;
            previewTriedTsFallback = false;
            armHlsToTsFallback(a, url, gen);
            try { JogosDoDiaScreen.onPreviewPlaybackStarted(a); } catch (Throwable ignored) {}
            Log.i("XPlayJogos", "playNow: done ok=" + ok);
        };

        // View.post runs the play on the UI thread; if the view is detached, it holds the runnable
        // until it is attached. Without a view the main handler is used.
        if (pv != null) pv.post(attachAndPlay);
        else MAIN.post(attachAndPlay);
        return true;
    }

    /** Agenda verificações HLS → .ts em vários horários (staggered). */
    private static void armHlsToTsFallback(Activity a, String url, int gen) {
        // Only URLs containing ".m3u8" whose path actually ends in it are armed; when .m3u8
        // appears only in the query, the swap returns the same URL and nothing is posted. Four
        // checks are posted at 400, 900, 1600 and 2800 ms. Each one bails on a generation change
        // or once the shared guard is set, so at most one switch happens.
        if (a == null || url == null) return;
        if (!url.toLowerCase(Locale.ROOT).contains(".m3u8")) return;
        final String tsUrl = swapLiveExtension(url, ".ts");
        if (tsUrl == null || tsUrl.equals(url)) return;
        final long[] delays = {400L, 900L, 1600L, 2800L};
        for (final long delay : delays) {
            final String tag = "t" + delay;
            MAIN.postDelayed(() -> maybeRetryPreviewAsTs(a, tsUrl, gen, tag), delay);
        }
    }

    /** Troca o preview HLS atual para .ts, uma única vez. */
    public static boolean retryPreviewAlternateFormat(Activity a) {
        // Callable from outside as a watchdog. It returns false with no primary URL, after any
        // earlier switch, or for non-HLS URLs. Otherwise it sets the shared guard, so the timed
        // checks stop, and returns whether the direct .ts play call returned.
        if (a == null) return false;
        final String pri = previewPrimaryUrl;
        if (pri == null || previewTriedTsFallback) return false;
        if (!pri.toLowerCase(Locale.ROOT).contains(".m3u8")) return false;
        final String tsUrl = swapLiveExtension(pri, ".ts");
        if (tsUrl == null || tsUrl.equals(pri)) return false;
        previewTriedTsFallback = true;
        Log.w("XPlayJogos", "preview watchdog → retry .ts");
        try { JogosDoDiaScreen.placePlayerForPreview(a); } catch (Throwable ignored) {}
        reattachPlayerHolder(a);
        boolean ok = playUrlDirect(a, tsUrl);
        unmutePlayer(a);
        return ok;
    }

    private static void maybeRetryPreviewAsTs(Activity a, String tsUrl, int gen, String tag) {
        // Acts only while a preview session is open or fullscreen playback is up, and only when
        // the player reports a failure. The player is moved back to the preview slot only in
        // preview mode, so fullscreen keeps its layout.
        if (gen != playGen) return;
        if (a == null || a.isFinishing()) return;
        if (previewTriedTsFallback) return;
        boolean live = false;
        try {
            if (JogosDoDiaScreen.isPreviewSessionOpen()) live = true;
            if (JogosDoDiaScreen.isFullscreenPlayback()) live = true;
        } catch (Throwable ignored) {}
        if (!live) return;
        if (!previewNeedsFormatFallback(a)) return;
        previewTriedTsFallback = true;
        Log.w("XPlayJogos", "HLS falhou (" + tag + ") → .ts");
        try {
            if (JogosDoDiaScreen.isPreviewSessionOpen())
                JogosDoDiaScreen.placePlayerForPreview(a);
        } catch (Throwable ignored) {}
        reattachPlayerHolder(a);
        playUrlDirect(a, tsUrl);
        unmutePlayer(a);
    }

    /** Detecta falha no preview: erro do player ou player parado em IDLE. */
    private static boolean previewNeedsFormatFallback(Activity a) {
        // Any non-null player error counts as failure. Otherwise playback state 1 also counts. A
        // missing player or reflection failure answers false, so no switch is made.
        Object exo = exoPlayerOf(a);
        if (exo == null) return false;
        try {
            Object err = exo.getClass().getMethod("getPlayerError").invoke(exo);
            if (err != null) {
                String s = String.valueOf(err)
                        + " "
                        + (err instanceof Throwable && ((Throwable) err).getCause() != null
                        ? String.valueOf(((Throwable) err).getCause())
                        : "");
                s = s.toLowerCase(Locale.ROOT);
                return true;
            }
            Object st = exo.getClass().getMethod("getPlaybackState").invoke(exo);
            int state = st instanceof Number ? ((Number) st).intValue() : 0;
            if (state == 1) return true; // STATE_IDLE
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Prefers the player attached to the view; falls back to the holder's getPlayer when the view
     * has none.
     */
    private static Object exoPlayerOf(Activity a) {
        if (a == null) return null;
        try {
            View pv = fieldView(a, "playerView");
            if (pv != null) {
                Object p = pv.getClass().getMethod("getPlayer").invoke(pv);
                if (p != null) return p;
            }
        } catch (Throwable ignored) {}
        try {
            Field pf = a.getClass().getDeclaredField("playerHolder");
            pf.setAccessible(true);
            Object holder = pf.get(a);
            if (holder == null) return null;
            return holder.getClass().getMethod("getPlayer").invoke(holder);
        } catch (Throwable ignored) {}
        return null;
    }

    private static String swapLiveExtension(String url, String ext) {
        // Splits at the first '?' and tests the path end case-insensitively. The query and the
        // path's other characters are kept as written. For example, "path/7.M3U8?x=1" with ".ts"
        // gives "path/7.ts?x=1". A path ending in neither extension returns the input URL
        // unchanged and untrimmed.
        if (url == null || ext == null) return url;
        final String s = url.trim();
        final int q = s.indexOf('?');
        final String path = q >= 0 ? s.substring(0, q) : s;
        final String rest = q >= 0 ? s.substring(q) : "";
        final String pl = path.toLowerCase(Locale.ROOT);
        if (pl.endsWith(".m3u8")) {
            return path.substring(0, path.length() - 5) + ext + rest;
        }
        if (pl.endsWith(".ts")) {
            return path.substring(0, path.length() - 3) + ext + rest;
        }
        return url;
    }

    private static boolean playNowViaAccessPlayStream(Activity a, Object stream, int gen) {
        final View pv = fieldView(a, "playerView");
        final Runnable attach = () -> {
            if (gen != playGen) return;
            try { LivePlaybackHelper.onLivePlayStart(a); } catch (Throwable ignored) {}
            reattachPlayerHolder(a);
            unmutePlayer(a);
            playStream(a, stream, false);
            unmutePlayer(a);
        };
        if (pv != null) pv.post(attach);
        else MAIN.post(attach);
        return true;
    }

    private static String buildLivePlayUrl(Activity a, Object stream) {
        // Session and repository come from the activity when present; otherwise a Prefs session
        // and a new XtreamRepository are used. The catalog controller's resolver is tried first,
        // then buildLiveUrl with the stream id, which needs a positive id. The method lookup uses
        // the session's runtime class, so a null session ends in the catch and returns null.
        if (a == null || stream == null) return null;
        try {
            Object session = null;
            try {
                Field f = a.getClass().getDeclaredField("session");
                f.setAccessible(true);
                session = f.get(a);
            } catch (Throwable ignored) {}
            if (session == null) {
                Class<?> pc = Class.forName("com.zendavex.br.data.Prefs");
                Object prefs = pc.getConstructor(Context.class).newInstance(a.getApplicationContext());
                session = prefs.getClass().getMethod("getSession").invoke(prefs);
            }
            Object xtream = null;
            try {
                Field f = a.getClass().getDeclaredField("xtream");
                f.setAccessible(true);
                xtream = f.get(a);
            } catch (Throwable ignored) {}
            if (xtream == null) {
                Class<?> xc = Class.forName("com.zendavex.br.network.XtreamRepository");
                xtream = xc.getConstructor().newInstance();
            }
            String url = VodCatalogController.resolvePlayUrl(xtream, session, stream);
            if (url != null && !url.isEmpty()) return url;
            int sid = streamIdOf(stream);
            if (sid <= 0) return null;
            Method liveUrl = xtream.getClass().getMethod("buildLiveUrl", session.getClass(), int.class);
            return (String) liveUrl.invoke(xtream, session, sid);
        } catch (Throwable e) {
            Log.w("XPlayJogos", "buildLivePlayUrl", e);
        }
        return null;
    }

    private static boolean playUrlDirect(Activity a, String url) {
        // Attaches the holder to the view, first by the media3 PlayerView type, then by the view's
        // own runtime class. An attach failure is ignored and the view is made visible anyway.
        // True means playUrl returned, not that media is playing.
        if (a == null || url == null || url.isEmpty()) return false;
        try {
            Field f = a.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object holder = f.get(a);
            if (holder == null) return false;
            View pv = fieldView(a, "playerView");
            if (pv != null) {
                try {
                    Class<?> pvc = Class.forName("androidx.media3.ui.PlayerView");
                    holder.getClass().getMethod("attach", pvc).invoke(holder, pv);
                } catch (Throwable e) {
                    try { holder.getClass().getMethod("attach", pv.getClass()).invoke(holder, pv); }
                    catch (Throwable ignored) {}
                }
                pv.setVisibility(View.VISIBLE);
            }
            holder.getClass().getMethod("playUrl", String.class).invoke(holder, url);
            return true;
        } catch (Throwable e) {
            Log.w("XPlayJogos", "playUrlDirect", e);
        }
        return false;
    }

    /**
     * Abre a partida em fullscreen. Com openOp >= 0, só prossegue enquanto
     * esse openOp for o atual.
     */
    public static boolean startFullscreenMatch(Activity a, int streamId, String name, int openOp) {
        // Flag and generation are set before resolving, so any older queued play is cancelled
        // before the slow work starts. Fullscreen staging, the transition flag and catalog
        // fullscreen all run synchronously. Only the play itself is deferred to the UI thread.
        if (a == null || a.isFinishing()) return false;
        if (streamId <= 0) return false;
        if (openOp >= 0 && !JogosDoDiaScreen.isOpenOpCurrent(openOp)) return false;

        playingFromJogos = true;
        final int gen = ++playGen;
        prepareLiveMode(a);

        final Object stream = resolveStream(a, streamId, name);
        if (stream == null) {
            playingFromJogos = false;
            Log.w("XPlayJogos", "startFullscreen: stream null id=" + streamId);
            return false;
        }
        final String url = buildLivePlayUrl(a, stream);
        if (url == null || url.isEmpty()) {
            playingFromJogos = false;
            Log.w("XPlayJogos", "startFullscreen: URL vazia id=" + streamId);
            return false;
        }
        Log.i("XPlayJogos", "startFullscreen: id=" + streamId + " name=" + name + " urlLen=" + url.length());

        prepareFullscreen(a);
        JogosDoDiaScreen.finishFullscreenTransition(a); // flag antes do play (evita recolocar o preview box inline)
        try { VodCatalogController.enterPlaybackFullscreen(a); } catch (Throwable ignored) {}

        // runOnUiThread runs inline when already on the UI thread, otherwise it queues. On a
        // generation mismatch the transition is aborted only if the flag has since been cleared,
        // which leaves a newer play's own transition alone.
        a.runOnUiThread(() -> {
            if (gen != playGen) {
                if (!playingFromJogos) {
                    try { JogosDoDiaScreen.abortFullscreenTransition(a); } catch (Throwable ignored) {}
                }
                return;
            }
            // A stale openOp means another open has replaced this one, so the flag is cleared and
            // the fullscreen transition is undone.
            if (openOp >= 0 && !JogosDoDiaScreen.isOpenOpCurrent(openOp)) {
                playingFromJogos = false;
                try { JogosDoDiaScreen.abortFullscreenTransition(a); } catch (Throwable ignored) {}
                return;
            }
            applyFullscreenChrome(a);

            try { LivePlaybackHelper.onLivePlayStart(a); } catch (Throwable ignored) {}
            reattachPlayerHolder(a);
            unmutePlayer(a);
            try { JogosDoDiaScreen.ensureFullscreenBufferSpinner(a); } catch (Throwable ignored) {}
            // Fullscreen playStream is tried first; the direct holder play is the fallback.
            boolean ok = playStream(a, stream, true);
            if (!ok) {
                Log.w("XPlayJogos", "startFullscreen: fallback playUrlDirect");
                ok = playUrlDirect(a, url);
            }
            // Set after the play: set before, playStream took the new stream for the one already playing.
            try {
                Field cur = a.getClass().getDeclaredField("currentStream");
                cur.setAccessible(true);
                cur.set(a, stream);
            } catch (Throwable ignored) {}
            unmutePlayer(a);
            // A failure here undoes everything this call set up: flag cleared, user told,
            // transition aborted, and no .ts checks armed.
            if (!ok) {
                playingFromJogos = false;
                toast(a, "Transmissão indisponível");
                JogosDoDiaScreen.abortFullscreenTransition(a);
                return;
            }
            // Chrome and the spinner are applied again after the play call as well as before it.
            previewPrimaryUrl = url;
            previewTriedTsFallback = false;
            armHlsToTsFallback(a, url, gen);
            applyFullscreenChrome(a);
            try { JogosDoDiaScreen.ensureFullscreenBufferSpinner(a); } catch (Throwable ignored) {}
            try { LiveAdaptiveSpeedOverlay.attach(a); } catch (Throwable ignored) {}
        });
        return true;
    }

    /**
     * Sobe o preview para fullscreen sem trocar a URL — o mesmo player continua tocando.
     */
    public static void promotePreviewToFullscreen(Activity a) {
        // No generation is bumped, so .ts checks armed by the preview play keep running;
        // maybeRetryPreviewAsTs counts fullscreen as live. prepareFullscreen stages and reattaches
        // before the transition is marked finished.
        if (a == null || a.isFinishing()) return;
        playingFromJogos = true;
        prepareLiveMode(a);
        prepareFullscreen(a);
        // Marca a transição concluída para que o preview não recoloque o box inline.
        JogosDoDiaScreen.finishFullscreenTransition(a);
        applyFullscreenChrome(a);
        // Mesmo player do preview — só reativa áudio e reprodução.
        unmutePlayer(a);
        try {
            View pv = fieldView(a, "playerView");
            Object p = pv != null ? pv.getClass().getMethod("getPlayer").invoke(pv) : null;
            if (p != null) p.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(p, true);
        } catch (Throwable ignored) {}
        try { LiveAdaptiveSpeedOverlay.attach(a); } catch (Throwable ignored) {}
        hideEpgBarForJogos(a);
    }

    /**
     * The name is ignored, and the id is not checked against any list; any positive id on a live
     * activity passes.
     */
    public static boolean canPlayStream(Activity a, int streamId, String name) {
        return a != null && !a.isFinishing() && streamId > 0;
    }

    public static boolean playAsLiveTv(Activity a, int streamId, String name) {
        // -1 disables the openOp check, so this form never goes through startFullscreenMatch.
        return playAsLiveTv(a, streamId, name, -1);
    }

    /** Variante com trava de corrida: só reproduz se openOp ainda é o válido. */
    public static boolean playAsLiveTv(Activity a, int streamId, String name, int openOp) {
        // Any non-negative openOp hands the whole call to startFullscreenMatch; the rest of the
        // method is the path without one.
        if (openOp >= 0) {
            return startFullscreenMatch(a, streamId, name, openOp);
        }
        if (a == null || a.isFinishing()) return false;
        playingFromJogos = true;
        final int gen = ++playGen;
        prepareLiveMode(a);
        // Unlike startFullscreenMatch, no URL is built here; the activity's own playStream works
        // from the resolved stream.
        final Object stream = resolveStream(a, streamId, name);
        if (stream == null) {
            toast(a, "Transmissão indisponível");
            playingFromJogos = false;
            return false;
        }
        // The player is shown and relaid out before the play is posted, so the view is ready when
        // the runnable runs.
        final View pv = fieldView(a, "playerView");
        if (pv != null) {
            pv.setVisibility(View.VISIBLE);
            pv.setElevation(0f);
            pv.requestLayout();
        }
        final Runnable play = () -> {
            if (gen != playGen) return;
            if (openOp >= 0 && !JogosDoDiaScreen.isOpenOpCurrent(openOp)) {
                playingFromJogos = false; return;
            }
            try { LivePlaybackHelper.onLivePlayStart(a); } catch (Throwable ignored) {}
            reattachPlayerHolder(a);
            unmutePlayer(a);
            boolean ok = playStream(a, stream, true);
            // A failed call clears the flag and tells the user. Fullscreen is aborted only when
            // the screen is in it.
            if (!ok) {
                playingFromJogos = false;
                toast(a, "Transmissão indisponível");
                if (JogosDoDiaScreen.isFullscreenPlayback()) {
                    JogosDoDiaScreen.abortFullscreenTransition(a);
                }
            }
        };
        if (pv != null) pv.post(play);
        else MAIN.post(play);
        return true;
    }

    public static void enterFullscreenFromPreview(Activity a) {
        // Same two steps that openViaBridge runs before playing, without starting any play.
        if (a == null) return;
        JogosDoDiaScreen.restorePlayerToNativeLayout(a);
        JogosDoDiaScreen.finishFullscreenTransition(a);
    }

    /** Reaplica o chrome de fullscreen sem reatachar o player. */
    public static void applyFullscreenChromePublic(Activity a) {
        applyFullscreenChrome(a);
    }

    /**
     * The activity overlay is hidden through hideOverlay, or by writing overlayVisible false when
     * that method is missing. Grid, list, menu, search and EPG views are set to GONE, and the
     * player is shown opaque at elevation 0 in front. A visible buffer spinner is raised above it,
     * home, VOD and channel panels are hidden, and catalog fullscreen is entered. Each step is
     * isolated, so one missing member skips only that step.
     */
    private static void applyFullscreenChrome(Activity a) {
        try { LiveBrowsePreviewFit.ensureFullscreenUnderOverlay(a); } catch (Throwable ignored) {}
        try { UniTvShell.clearVideoOccluders(a); } catch (Throwable ignored) {}
        try {
            Method hideOverlay = a.getClass().getDeclaredMethod("hideOverlay");
            hideOverlay.setAccessible(true);
            hideOverlay.invoke(a);
        } catch (Throwable ignored) {
            try {
                Field vis = a.getClass().getDeclaredField("overlayVisible");
                vis.setAccessible(true);
                vis.setBoolean(a, false);
            } catch (Throwable ignored2) {}
        }
        try { JogosDoDiaScreen.hideOverlayForFullscreen(a); } catch (Throwable ignored) {}
        setVisible(fieldView(a, "futebolContainer"), false);
        setVisible(fieldView(a, "headerBar"), false);
        setVisible(fieldView(a, "channelsContent"), false);
        setVisible(fieldView(a, "channelList"), false);
        setVisible(fieldView(a, "categoryList"), false);
        setVisible(fieldView(a, "sideAppMenu"), false);
        setVisible(fieldView(a, "searchOverlay"), false);
        setVisible(fieldView(a, "epgBar"), false);
        View pv = fieldView(a, "playerView");
        if (pv != null) {
            try { pv.setAlpha(1f); } catch (Throwable ignored) {}
            pv.setVisibility(View.VISIBLE);
            try {
                pv.setElevation(0f);
                pv.setTranslationZ(0f);
            } catch (Throwable ignored) {}
            try { pv.bringToFront(); } catch (Throwable ignored) {}
        }
        try {
            // Mantém o spinner visível no topo do seu parent
            View spinner = fieldView(a, "bufferSpinner");
            // Only a spinner already visible is raised; elevation 40 keeps it above the player's
            // 0.
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                spinner.setElevation(40f);
                spinner.bringToFront();
                ViewGroup sp = spinner.getParent() instanceof ViewGroup ? (ViewGroup) spinner.getParent() : null;
                if (sp != null) sp.bringChildToFront(spinner);
            }
        } catch (Throwable ignored) {}
        try { HomeController.hide(a); } catch (Throwable ignored) {}
        try {
            Method hide = VodCatalogController.class.getDeclaredMethod("hideVodPanel");
            hide.setAccessible(true);
            hide.invoke(null);
        } catch (Throwable ignored) {}
        try {
            Method panels = VodCatalogController.class.getDeclaredMethod("setChannelPanelsVisible",
                    Activity.class, boolean.class);
            panels.setAccessible(true);
            panels.invoke(null, a, false);
        } catch (Throwable ignored) {}
        try { VodCatalogController.enterPlaybackFullscreen(a); } catch (Throwable ignored) {}
        // Limpa os oclusores agora e de novo após os próximos frames.
        try { UniTvShell.clearVideoOccluders(a); } catch (Throwable ignored) {}
        // Occluders are cleared now, then again on the next frame and after 200 ms.
        try { UniTvShell.scheduleClearVideoOccluders(a, 0L); } catch (Throwable ignored) {}
        try { UniTvShell.scheduleClearVideoOccluders(a, 200L); } catch (Throwable ignored) {}
    }

    /** Refaz attach do PlayerView no playerHolder (preview → fullscreen na mesma mídia). */
    public static void reattachPlayerHolder(Activity a) {
        // Unlike playUrlDirect, only the media3 PlayerView signature is tried; a failure is logged
        // and the holder keeps its previous view.
        try {
            View pv = fieldView(a, "playerView");
            if (pv == null) return;
            Field f = a.getClass().getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object holder = f.get(a);
            if (holder == null) return;
            Class<?> pvc = Class.forName("androidx.media3.ui.PlayerView");
            holder.getClass().getMethod("attach", pvc).invoke(holder, pv);
        } catch (Throwable e) {
            Log.w("XPlayJogos", "reattachPlayerHolder", e);
        }
    }

    public static void prepareFullscreen(Activity a) {
        // The bar is hidden before staging. Reattach comes after staging and chrome so the holder
        // binds to the view in its fullscreen place.
        if (a == null) return;
        playingFromJogos = true;
        hideEpgBarForJogos(a);
        JogosDoDiaScreen.stageFullscreenPlayer(a);
        applyFullscreenChrome(a);
        reattachPlayerHolder(a);
        try { JogosDoDiaScreen.ensureFullscreenBufferSpinner(a); } catch (Throwable ignored) {}
    }

    private static void focusJogosWebView(Activity a) {
        // Calls the fragment's public focusForTv method; a missing fragment or method is ignored.
        try {
            Field f = a.getClass().getDeclaredField("jogosFragment");
            f.setAccessible(true);
            Object fragment = f.get(a);
            if (fragment != null) fragment.getClass().getMethod("focusForTv").invoke(fragment);
        } catch (Throwable ignored) {}
    }

    private static boolean injectTvNav(Activity a, String dir) {
        View wv = findJogosWebView(a);
        if (!(wv instanceof WebView)) return false;
        final WebView web = (WebView) wv;
        try {
            web.setFocusable(true);
            web.setFocusableInTouchMode(true);
            web.requestFocus();
        } catch (Throwable ignored) {}
        String safe = dir != null ? dir.replace("'", "") : "";
        String js = "(function(){try{return !!(window.__tvNav&&window.__tvNav('" + safe + "'));}catch(e){return false;}})();";
        try {
            web.evaluateJavascript(js, null);
            return true;
        } catch (Throwable e) {
            Log.w("XPlayJogos", "injectTvNav", e);
        }
        return false;
    }

    private static View findJogosWebView(Activity a) {
        try {
            Field f = a.getClass().getDeclaredField("jogosFragment");
            f.setAccessible(true);
            Object fragment = f.get(a);
            if (fragment == null) return null;
            Field wv = fragment.getClass().getDeclaredField("webView");
            wv.setAccessible(true);
            Object o = wv.get(fragment);
            return o instanceof View ? (View) o : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String mapNavDir(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                return "back";
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return "enter";
            default:
                return null;
        }
    }

    /**
     * The five keys treated as confirm by handleKeyEvent's player and swallow-window checks.
     */
    private static boolean isEnterKey(int code) {
        return code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_BUTTON_A
                || code == KeyEvent.KEYCODE_BUTTON_SELECT;
    }

    /**
     * Any failure while showing the toast is swallowed so it never interrupts the caller's play
     * flow.
     */
    private static void toast(Activity a, String msg) {
        try { Toast.makeText(a, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }

    /**
     * Looks for a field of that name holding a View first, then for a view id with the same name.
     * For example, when the activity has no "playerView" field, the id "playerView" is looked up;
     * with neither, null is returned.
     */
    private static View fieldView(Activity a, String name) {
        try {
            Field f = a.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object o = f.get(a);
            if (o instanceof View) return (View) o;
        } catch (Throwable ignored) {}
        return find(a, name);
    }

    /**
     * getIdentifier returns 0 for an unknown name, which maps to null here instead of a lookup.
     */
    private static View find(Activity a, String name) {
        try {
            int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            if (id != 0) return a.findViewById(id);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Hidden means GONE, not INVISIBLE, so hidden views take no layout space; null views are
     * skipped so callers can pass lookups straight in.
     */
    private static void setVisible(View v, boolean visible) {
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
