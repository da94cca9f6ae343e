/*
 * Runs one main-thread poller per Activity that swaps the player's own buffering spinners for a
 * custom spinning ring loader, but only while a playback screen is in front. Each tick reads the
 * spinner fields `bufferSpinner` and `bufferSpinnerCorner` by reflection and uses their visibility
 * as the buffering signal. While either is visible, the spinners are faded to alpha 0 and a loader
 * is shown in a host FrameLayout that covers either the whole content root or the live preview
 * frame. After long continuous buffering, a text notice is added below the loader and diagnostic
 * lines go to the log. `attach` creates or restarts the instance. `tick` reposts itself with a
 * delay based on whether the loader is in play and on the device's performance flags, and it stops
 * and unregisters the instance once the Activity is finishing or destroyed.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Loader RGB do player (ao vivo + VOD). Mostra "sua internet está instável"
 * SOMENTE depois de buffering contínuo longo, NUNCA durante o carregamento normal.
 */
public final class LiveAdaptiveSpeedOverlay {

    /**
     * All polling, view changes and field updates run on this main-looper handler, so the instance
     * fields need no locking; only the INSTANCES map is synchronized.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Polling (o app não tem listener). Intervalo curto enquanto o loader está visível.
    private static final long POLL_MS = 280L;
    // Loader visível em caixa fraca (pouca memória, Fire Stick, low-end).
    private static final long POLL_IDLE_MS = 500L;
    // Loader escondido: pouco trabalho na main thread.
    private static final long POLL_STABLE_MS = 1100L;
    /**
     * Used for the idle poll, when the loader is hidden, on memory-tight boxes or in user
     * performance mode, instead of POLL_STABLE_MS.
     */
    private static final long POLL_STABLE_TIGHT_MS = 1600L;
    // "sua internet está instável" so depois de buffering continuo longo.
    private static final long NOTICE_AFTER_MS = 8000L;
    // Primeiro log so depois disso (carga normal nao polui). O diagnostico tecnico
    // vai pro LOG (Logcat tag XPlayLiveDiag), nao pra TV.
    private static final long DIAG_LOG_AFTER_MS = 4_000L;

    /**
     * Log tag for the rate-limited diagnostic lines written by updateDiag.
     */
    private static final String DIAG_TAG = "XPlayLiveDiag";

    /**
     * Weak keys let a destroyed Activity be collected even if its last tick never ran to remove
     * it. Every access goes through synchronized (INSTANCES).
     */
    private static final WeakHashMap<Activity, LiveAdaptiveSpeedOverlay> INSTANCES =
            new WeakHashMap<Activity, LiveAdaptiveSpeedOverlay>();

    private final Activity activity;
    /**
     * The same Runnable object is used for every post, so removeCallbacks(pollRunnable) in start
     * cancels exactly the pending repost and keeps a single poll chain.
     */
    private final Runnable pollRunnable = this::tick;

    /**
     * Set by start and cleared only in tick once the Activity is finishing or destroyed; while it
     * is false, tick neither works nor reposts.
     */
    private boolean running;
    private RgbPlayLoaderView loaderView;
    private FrameLayout hostOverlay;
    private TextView diagView;
    /**
     * Zero means no buffering streak is being timed. The first updateDiag call of a streak stamps
     * elapsedRealtime here, and start, hideLoader and forceHideInternal reset it to zero.
     */
    private long bufferingSinceMs;
    private boolean legacyStripped;
    /**
     * Counts consecutive ticks with no visible native spinner; the loader is hidden on the second.
     * A hidden-spinner tick returns false, so the next poll comes about 1100 ms later (1600 ms on
     * tight boxes), and hiding therefore lags by roughly one idle interval rather than a fast one.
     */
    private int hideGrace;
    /**
     * elapsedRealtime of the last diagnostic log line, used to keep log lines at least 2 s apart.
     */
    private long lastDiagLogMs;
    /**
     * Spinner views read by reflection are cached here so fields are not reflected on every tick.
     * They are cleared in forceHideInternal so the next tick looks them up again.
     */
    private View cachedCornerSpinner;
    private View cachedCenterSpinner;
    /**
     * True once hideNativeSpinners has set the spinners' alpha to 0. restoreNativeSpinners acts
     * only while this is true.
     */
    private boolean nativesHidden;
    /**
     * -1 means the host has no valid geometry. In that state update keeps the host and loader
     * INVISIBLE and updateDiag shows no notice.
     */
    private int placedMode = -1; // 0=tela cheia, 1=preview
    /**
     * This field and the four below hold the geometry last applied by syncLoaderPosition, which
     * skips the relayout when all of them match. MIN_VALUE and -1 are reset sentinels that no real
     * measurement matches.
     */
    private int placedLeft = Integer.MIN_VALUE;
    private int placedTop = Integer.MIN_VALUE;
    private int placedSize = -1;
    private int placedPreviewW = -1;
    private int placedPreviewH = -1;
    private boolean awaitingLayout;

    private LiveAdaptiveSpeedOverlay(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps one instance per Activity. Calling it again for the same Activity does not create a
     * second poller; it restarts the existing one's chain and its buffering timer.
     */
    public static void attach(Activity activity) {
        if (activity == null) return;
        synchronized (INSTANCES) {
            LiveAdaptiveSpeedOverlay existing = INSTANCES.get(activity);
            if (existing != null) {
                existing.start();
                return;
            }
            LiveAdaptiveSpeedOverlay fresh = new LiveAdaptiveSpeedOverlay(activity);
            INSTANCES.put(activity, fresh);
            fresh.start();
        }
    }

    /**
     * Esconde qualquer loader RGB deste Activity imediatamente (sem precisar
     * esperar a próxima volta do poll ou o grace de "2 ticks").
     */
    public static void forceHide(Activity activity) {
        if (activity == null) return;
        LiveAdaptiveSpeedOverlay instance;
        synchronized (INSTANCES) {
            // Only the lookup is done under the lock; the view work below runs outside it, on the
            // caller's thread.
            instance = INSTANCES.get(activity);
        }
        if (instance != null) {
            try {
                instance.forceHideInternal();
            } catch (Throwable ignored) {
                // poll depois repara via update()
            }
            return;
        }
        // Activity sem overlay attach-ado: mesmo assim some com o spinner nativo.
        try {
            // With no instance there is no loader to hide, but the native spinners are still
            // forced GONE through reflection.
            forceGoneNativeSpinners(activity);
        } catch (Throwable ignored) {
            // ok
        }
    }

    /**
     * Resets the grace counter and buffering timer, hides and collapses the loader, then forces
     * the native spinners GONE at full alpha.
     */
    private void forceHideInternal() {
        hideGrace = 0;
        bufferingSinceMs = 0L;
        hideLoader(false);
        collapseHost();
        forceGoneNativeSpinners(activity);
        // forceGoneNativeSpinners already put the alpha back to 1, so the flag is cleared to stop
        // a later restore from repeating it.
        nativesHidden = false;
        // Re-descobre as Views na proxima volta.
        cachedCenterSpinner = null;
        cachedCornerSpinner = null;
    }

    // Colapsa + esconde o host deste Activity (não toca outros).
    private void collapseHost() {
        // Besides setting GONE, this shrinks the host to 0x0 at the origin so it can cover nothing
        // even if something else makes it visible again. syncLoaderPosition resizes it later,
        // because hideLoader clears placedMode beforehand.
        if (hostOverlay == null) return;
        try {
            hostOverlay.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
        try {
            ViewGroup.LayoutParams lp = hostOverlay.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                flp.width = 0;
                flp.height = 0;
                flp.leftMargin = 0;
                flp.topMargin = 0;
                hostOverlay.setLayoutParams(flp);
            }
        } catch (Throwable ignored) {
            // ok
        }
    }

    /**
     * Resets alpha to 1 before setting GONE so that, when the app shows a spinner again, it
     * appears normally rather than staying transparent from hideNativeSpinners. Each field is
     * handled in its own try, so one failure does not skip the other.
     */
    private static void forceGoneNativeSpinners(Activity activity) {
        if (activity == null) return;
        try {
            Object centerObj = getField(activity, "bufferSpinner");
            if (centerObj instanceof View) {
                View spinner = (View) centerObj;
                spinner.setAlpha(1f);
                spinner.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
        try {
            Object cornerObj = getField(activity, "bufferSpinnerCorner");
            if (cornerObj instanceof View) {
                View spinnerCorner = (View) cornerObj;
                spinnerCorner.setAlpha(1f);
                spinnerCorner.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Always restarts the buffering timer. When already running, the pending poll is removed
     * before the immediate post, so repeated attach calls never leave two chains alive.
     */
    private void start() {
        bufferingSinceMs = 0L;
        if (running) {
            // Reinicia a cadeia do poll.
            MAIN.removeCallbacks(pollRunnable);
            MAIN.post(pollRunnable);
            return;
        }
        running = true;
        MAIN.post(pollRunnable);
    }

    private void tick() {
        if (!running) {
            return;
        }
        // When finishing or destroyed, the loader stops and the native spinners get their alpha
        // back. running=false stops any repost, and the instance leaves the map.
        if (activity.isFinishing() || activity.isDestroyed()) {
            // Clearing running before returning means this tick does not repost, which ends the
            // chain.
            running = false;
            // Passing true gives the native spinners their alpha back, since the loader will no
            // longer stand in for them.
            hideLoader(true);
            synchronized (INSTANCES) {
                // Removes the entry only if it still points to this instance, so a newer instance
                // for the same Activity key is left alone.
                if (INSTANCES.get(activity) == this) {
                    INSTANCES.remove(activity);
                }
            }
            return;
        }

        boolean loaderVisible = false;
        try {
            // Outra UI tomando a tela: nenhum zap pendente deve tocar.
            if (isUiBlockingFocus()) {
                // This cancel runs on every tick while blocking UI is up, independently of what
                // update decides.
                try {
                    LiveZapStabilizer.cancelPendingZap();
                } catch (Throwable ignored) {
                }
            }
            // update reports whether a native spinner is visible; any exception leaves this false
            // and falls back to the slower cadence.
            loaderVisible = update();
        } catch (Throwable ignored) {
            // protegido como o resto
        }

        if (running) {
            // Example: on a low-end box with the loader visible and no heavy playback, the next
            // poll is 500 ms; with heavy playback or the lite startup boot it is 700 ms; with the
            // loader hidden on a memory-tight box it is 1600 ms.
            long delay=loaderVisible?POLL_MS:POLL_STABLE_MS;
            if(!loaderVisible){
                try{
                    if(UiPerfMode.isMemoryTightBox()||UiPerfMode.isUserPerfMode())delay=POLL_STABLE_TIGHT_MS;
                }catch(Throwable ignored){}
            }else{
                // Loader visivel: poll mais espacado em playback pesado e em caixa fraca.
                try{
                    if(VodCoverLoader.isHeavyPlayback()||VodCatalogController.isStartupLiteBoot())
                        delay=700L;
                    else if(UiPerfMode.isMemoryTightBox()||UiPerfMode.isFireStickFamily()||UiPerfMode.isLowEnd())
                        delay=POLL_IDLE_MS;
                }catch(Throwable ignored){}
            }
            // The chain reposts itself only from here, and only while running stays true.
            MAIN.postDelayed(pollRunnable, delay);
        }
    }

    /**
     * Returns true whenever a native spinner is visible, even when the loader itself stays hidden
     * because of blocking UI or missing geometry, so those states still poll at the fast rate.
     */
    private boolean update() {
        // Preview dos jogos aberto: loader oculto.
        try {
            // An open preview session hides the loader and restores native alpha before any other
            // check runs.
            if (JogosDoDiaScreen.isPreviewSessionOpen()) {
                hideLoader(true);
                return false;
            }
        } catch (Throwable ignored) {
        }

        // Outside playback, the loader is hidden without restoring native alpha, and the host is
        // collapsed to zero size.
        if (!shouldShowLiveRgbLoader()) {
            // Sem player/stream ativo: o overlay NUNCA deve cobrir nada da interface.
            // Cancela o ZAP pendente tambem.
            try {
                LiveZapStabilizer.cancelPendingZap();
            } catch (Throwable ignored) {
            }
            // The grace counter is reset so that a later return to playback starts counting from
            // zero.
            hideGrace = 0;
            hideLoader(false);
            collapseHost();
            return false;
        }

        // Tagged legacy views are removed only once per instance; after that the flag skips the
        // tree walk.
        if (!legacyStripped) {
            stripLegacyMbpsLabels();
            legacyStripped = true;
        }

        // Cache das Views dos spinners nativos (evita reflexao a cada tick).
        View corner = cachedCornerSpinner;
        // A lookup that returns null is not cached as a value, so the field is tried again on the
        // next tick.
        View center = cachedCenterSpinner;
        if (corner == null) {
            corner = findFieldView("bufferSpinnerCorner");
            cachedCornerSpinner = corner;
        }
        if (center == null) {
            center = findFieldView("bufferSpinner");
            cachedCenterSpinner = center;
        }
        // hideNativeSpinners changes only alpha, never visibility, so visibility still reflects
        // the app's own buffering state even while the spinners are hidden.
        boolean cornerVisible = corner != null && corner.getVisibility() == View.VISIBLE;
        boolean centerVisible = center != null && center.getVisibility() == View.VISIBLE;
        boolean nativeSpinnerVisible = cornerVisible || centerVisible;

        if (!nativeSpinnerVisible) {
            hideGrace++;
            // Requiring two misses in a row keeps a one-tick flicker of the native spinner from
            // hiding and reshowing the loader.
            if (hideGrace >= 2) {
                hideLoader(true);
                hideGrace = 0;
            }
            return false;
        }

        hideGrace = 0;

        // The native spinners are faded before the blocking-UI check, so they stay hidden under a
        // menu even though the loader is hidden too.
        hideNativeSpinners(center, corner);

        if ( isUiBlockingFocus()) {
            // Outra UI (menu/hub/busca) tomando a tela: esconde o loader sem
            // re-mostrar o spinner nativo.
            try {
                LiveZapStabilizer.cancelPendingZap();
            } catch (Throwable ignored) {
            }
            hideLoader(false);
            collapseHost();
            // Returning true keeps the fast cadence, so the loader returns quickly once the
            // blocking UI closes while buffering continues.
            return true;
        }

        // Creates or reuses the host and loader; if the host was dropped from the tree, a new pair
        // is attached here.
        RgbPlayLoaderView loader = ensureLoaderView();
        syncLoaderPosition(loader);

        // A negative mode means the target view was too small or the content root was missing.
        // INVISIBLE keeps the views laid out while drawing nothing until a later tick places them.
        int pos = placedMode;
        if (pos < 0) {
            if (hostOverlay != null) {
                try {
                    hostOverlay.setVisibility(View.INVISIBLE);
                } catch (Throwable ignored) {
                }
            }
            loader.setVisibility(View.INVISIBLE);
            return true;
        }

        if (hostOverlay != null) {
            try {
                hostOverlay.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {
            }
        }
        loader.setVisibility(View.VISIBLE);
        // startSpin is called on every visible tick; it starts the animation loop only once and
        // otherwise just rechecks the soft mode.
        loader.startSpin();
        // Called only on ticks where the loader is actually shown, so the buffering streak
        // measures time with the loader on screen.
        updateDiag();
        return true;
    }

    /**
     * Decide se o loader RGB pode aparecer: some sob menus/hubs/telas cheias
     * e so aparece com playback ativo.
     */
    private boolean shouldShowLiveRgbLoader() {
        // Melhor falhar fechado: em duvida, esconde.
        try {
            // Each screen check has its own try: a check that throws is skipped and the rest still
            // run. Any open hub, panel or list returns false before the playback checks are
            // reached.
            if (RenewOverlayController.isPanelOpen()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (HomeController.isVisible()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (VodHubController.isShowing()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (StreamingHubController.isShowing() || StreamingHubController.isBrowseActive()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (PlayMusicHub.isShowing()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Lista de jogos aberta: esconde. Fullscreen re-liga abaixo.
            if (JogosDoDiaScreen.isShowing() && !JogosDoDiaScreen.isFullscreenPlayback()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (ProfileHubController.isShowing(activity)) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (WatchHistoryController.isVisible()) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        try {
            // Playback do catalogo ativo.
            if (VodCatalogController.isPlaybackActive()) {
                // The positive checks follow. The first one that holds shows the loader; if none
                // holds, the method ends with false.
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (JogosDoDiaScreen.isFullscreenPlayback()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Jogo do dia tocando fora do fullscreen do catalogo.
            if (JogosLivePlay.isPlayingFromJogos()) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (VodCatalogController.isLiveMode()) {
                // In live mode, playback alone is not enough; the video surface must be showing.
                return isLiveVideoSurfaceActive();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Ao vivo: o video esta visivel (preview da lista, grade rapida ou
     * lista de canais fechada).
     */
    private boolean isLiveVideoSurfaceActive() {
        // The surface counts as showing if the browse preview box is visible, the quick grid is
        // active, or the Activity's overlayVisible field is false.
        if (isLiveBrowsePreviewVisible(findIdView("previewFrame"))) {
            return true;
        }
        try {
            if (LiveQuickGrid.isActive()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // getDeclaredField searches only the Activity's own class, not its superclasses. A
            // missing field or a failed read falls through to false.
            Field f = activity.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            boolean inChannelSheet = f.getBoolean(activity);
            if (!inChannelSheet) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Example: the first call stamps the start time. From 4 s of continuous buffering a log line
     * is written at most every 2 s, and from 8 s the notice is shown below the loader until
     * hideLoader or a reset clears the timer.
     */
    private void updateDiag() {
        long now = SystemClock.elapsedRealtime();
        if (bufferingSinceMs <= 0L) {
            bufferingSinceMs = now;
        }
        long buffering = now - bufferingSinceMs;

        // Diagnostico tecnico SO pro log (logcat tag XPlayLiveDiag); o texto na TV
        // e so o aviso de internet instavel abaixo. Rate-limit: uma linha a cada 2s.
        if (buffering >= DIAG_LOG_AFTER_MS && now - lastDiagLogMs >= 2_000L) {
            // Seconds are truncated, so 5.9 s logs as "5s". Newlines from diagCore are flattened
            // so each entry stays on one log line.
            Log.i(DIAG_TAG, (buffering / 1000L) + "s " + diagCore().replace('\n', ' '));
            lastDiagLogMs = now;
        }

        // The notice needs a host and a placed loader because placeDiag positions it from the host
        // height and placedSize.
        if (buffering >= NOTICE_AFTER_MS && hostOverlay != null && placedMode >= 0) {
            TextView noticeView = ensureDiagView();
            noticeView.setText("Sua internet está instável\nVerifique sua conexão");
            placeDiag(noticeView);
            noticeView.setVisibility(View.VISIBLE);
        } else if (diagView != null) {
            diagView.setVisibility(View.GONE);
        }
    }

    /**
     * The cached view is reused only while its parent is the current host. When ensureLoaderView
     * builds a new host, a fresh TextView is created and added to it.
     */
    private TextView ensureDiagView() {
        if (diagView != null && diagView.getParent() == hostOverlay) {
            return diagView;
        }
        TextView tv = new TextView(activity);
        tv.setTag("xplay_live_diag");
        tv.setTextColor(0xFFE8EEFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setMaxLines(2);
        tv.setShadowLayer(4f, 0f, 1f, 0xFF000000);
        tv.setFocusable(false);
        tv.setClickable(false);
        tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The view is added full-width at the top-left; placeDiag then sets only its top margin.
        hostOverlay.addView(
                tv,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.LEFT));
        diagView = tv;
        return tv;
    }

    /**
     * Example: with a host 1080 px tall, placedSize 112 and a 6 dp gap of 12 px, topMargin = 540 +
     * 56 + 12 = 608, which puts the text just below the loader centred in the host.
     */
    private void placeDiag(TextView tv) {
        if (hostOverlay == null) return;
        int gapPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                6f,
                activity.getResources().getDisplayMetrics());
        int hostH = hostOverlay.getHeight();
        int topMargin = Math.max(0, hostH / 2 + placedSize / 2 + gapPx);
        ViewGroup.LayoutParams rawLp = tv.getLayoutParams();
        // The cast relies on ensureDiagView having added the view with FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rawLp;
        // The layout params are written only when something changed, so unchanged ticks do not
        // trigger a relayout.
        if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT
                || lp.leftMargin != 0
                || lp.topMargin != topMargin) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
            lp.topMargin = topMargin;
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            tv.setLayoutParams(lp);
        }
    }

    /**
     * Linha tecnica pro LOG: estado do player + formato de video/audio +
     * decoder + buffer do player + o snapshot HTTP.
     */
    private String diagCore() {
        // The player is reached by reflection through the Activity's playerHolder field and its
        // getPlayer method. Any failure along the way ends in the short "sem player" text.
        Object playerObj = null;
        try {
            Object holder = getField(activity, "playerHolder");
            if (holder != null) {
                playerObj = call(holder, "getPlayer");
            }
        } catch (Throwable ignored) {
            // activity sem playerHolder — segue com null
        }
        if (playerObj == null) {
            return "sem player";
        }

        StringBuilder sb = new StringBuilder();

        // Estado do player.
        Object stateObj = call(playerObj, "getPlaybackState");
        // A missing or non-Integer result becomes -1. Codes 1 to 4 get labels, and any other value
        // prints "?".
        int state = stateObj instanceof Integer ? (Integer) stateObj : -1;
        String stateName;
        if (state == 1) {
            stateName = "IDLE";
        } else if (state == 2) {
            stateName = "BUFFER";
        } else if (state == 3) {
            stateName = "READY";
        } else if (state == 4) {
            stateName = "FIM";
        } else {
            stateName = "?";
        }
        sb.append(stateName);

        Object playerError = call(playerObj, "getPlayerError");
        if (playerError != null) {
            // If getErrorCodeName cannot be called, call returns null and the text "null" is
            // appended.
            sb.append(" · erro ").append(call(playerError, "getErrorCodeName"));
        }

        // Formato do video: codecs + resolucao.
        Object videoFormat = call(playerObj, "getVideoFormat");
        if (videoFormat == null) {
            sb.append(" · vídeo sem formato");
        } else {
            Object codecs = publicField(videoFormat, "codecs");
            // Prefers the format's codecs string and falls back to sampleMimeType; width or height
            // that cannot be read print as "null".
            sb.append(" · ").append(codecs != null ? codecs : publicField(videoFormat, "sampleMimeType"))
                    .append(' ').append(publicField(videoFormat, "width"))
                    .append('x').append(publicField(videoFormat, "height"));
        }

        // Formato do audio.
        Object audioFormat = call(playerObj, "getAudioFormat");
        Object audioSample = audioFormat != null ? publicField(audioFormat, "sampleMimeType") : null;
        // The "audio/" prefix is removed, so a type such as "audio/mp4a-latm" prints as
        // "mp4a-latm"; a missing format prints "-".
        sb.append(" · áudio ").append(audioSample != null
                ? String.valueOf(audioSample).replace("audio/", "") : "-");

        // Decoder de video.
        Object counters = call(playerObj, "getVideoDecoderCounters");
        if (counters == null) {
            sb.append("\ndecoder não iniciou");
        } else {
            // ensureUpdated is called before the public counter fields are read, so the values are
            // current.
            call(counters, "ensureUpdated");
            Object decoderInit = publicField(counters, "decoderInitCount");
            Object inputBuffers = publicField(counters, "queuedInputBufferCount");
            Object rendered = publicField(counters, "renderedOutputBufferCount");
            sb.append("\ndecoder ").append(decoderInit).append(" · entrada ").append(inputBuffers)
                    .append(" · quadros ").append(rendered);
        }

        Object bufferedObj = call(playerObj, "getTotalBufferedDuration");
        if (bufferedObj instanceof Long) {
            long bufferedMs = (Long) bufferedObj;
            // Locale.US keeps the decimal point fixed regardless of device locale; for example,
            // 1500 ms prints " · buffer 1.5s".
            sb.append(String.format(Locale.US, " · buffer %.1fs", bufferedMs / 1000f));
        }

        try {
            // The HTTP snapshot goes on its own line, which updateDiag later flattens into spaces.
            sb.append('\n').append(PlayerHttpDiag.liveSnapshot());
        } catch (Throwable ignored) {
            // snapshot HTTP e best effort
        }

        return sb.toString();
    }

    /**
     * Invokes a public no-argument method. Any failure, including a null target, returns null, so
     * chained calls on a missing object simply yield null.
     */
    private static Object call(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads a public field, including inherited ones, via getField; any failure or a null target
     * gives null.
     */
    private static Object publicField(Object target, String field) {
        try {
            return target.getClass().getField(field).get(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The first condition that holds wins. This covers the screens checked in
     * shouldShowLiveRgbLoader, plus the side menu, the profile-menu grace period and the search
     * overlay. A check that throws is skipped.
     */
    private boolean isUiBlockingFocus() {
        // Menu lateral do catalogo aberto: o loader RGB NAO deve cobrir a tela.
        try {
            if (VodCatalogController.isSideMenuVisible(activity)) return true;
        } catch (Throwable ignored) {}
        // + grace pos-fechamento do menu de perfil.
        try {
            if (VodCatalogController.isProfileMenuOpenGrace()) return true;
        } catch (Throwable ignored) {}
        try {
            if (RenewOverlayController.isPanelOpen()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Hub visivel sobre o player: loader some.
            if (HomeController.isVisible()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (VodHubController.isShowing()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Streaming: igual ao vod/perfil — sem RGB por baixo.
            if (StreamingHubController.isShowing()
                    || StreamingHubController.isBrowseActive()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (PlayMusicHub.isShowing()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Lista de jogos aberta (fora do fullscreen).
            if (JogosDoDiaScreen.isShowing()
                    && !JogosDoDiaScreen.isFullscreenPlayback()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (ProfileHubController.isShowing(activity)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Histórico de assistidos funciona como uma tela cheia por cima do player: tem que esconder o loader.
            if (WatchHistoryController.isVisible()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            // The overlay id is looked up by name at runtime; 0 means no such id resource exists,
            // and the check is then skipped.
            int searchId = activity.getResources().getIdentifier("searchOverlay", "id", activity.getPackageName());
            if (searchId != 0) {
                View search = activity.findViewById(searchId);
                if (search != null && search.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Alpha 0 hides the spinners while leaving them VISIBLE, so update can keep reading their
     * visibility as the buffering signal. Clearing focusability and clickability stops D-pad focus
     * or clicks from landing on views that cannot be seen.
     */
    private void hideNativeSpinners(View centerObj, View cornerObj) {
        if (centerObj != null) {
            // alpha em vez de visibilidade: o spinner nativo segue no layout, so invisivel.
            centerObj.setAlpha(0f);
            try {
                centerObj.setFocusable(false);
                centerObj.setFocusableInTouchMode(false);
                centerObj.setClickable(false);
            } catch (Throwable ignored) {
                // ok
            }
        }
        if (cornerObj != null) {
            cornerObj.setAlpha(0f);
            try {
                cornerObj.setFocusable(false);
                cornerObj.setFocusableInTouchMode(false);
                cornerObj.setClickable(false);
            } catch (Throwable ignored) {
                // ok
            }
        }
        // Set even if both views are null, so a later restore will re-read the fields and try
        // again.
        nativesHidden = true;
    }

    /**
     * The fields are read again here instead of using the cache, which forceHideInternal may have
     * cleared.
     */
    private void restoreNativeSpinners() {
        if (!nativesHidden) return;
        View corner = findFieldView("bufferSpinnerCorner");
        View center = findFieldView("bufferSpinner");
        try {
            if (center != null) {
                center.setAlpha(1f);
            }
            if (corner != null) {
                corner.setAlpha(1f);
            }
        } catch (Throwable ignored) {
        }
        nativesHidden = false;
    }

    /**
     * Removes any direct child of the content root, or any descendant, tagged with one of three
     * tags. The loop runs backwards so a removal does not shift indices that have not been visited
     * yet.
     */
    private void stripLegacyMbpsLabels() {
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return;
        }
        ViewGroup root = (ViewGroup) content;
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            Object tag = child.getTag();
            if (tag == null) {
                continue;
            }
            String t = String.valueOf(tag);
            if ("xplay_live_adaptive_host".equals(t)
                    || "xplay_live_adaptive_mbps".equals(t)
                    || "xplay_live_mbps_badge".equals(t)) {
                try {
                    root.removeView(child);
                } catch (Throwable ignored) {
                    // ok
                }
                // A removed child is not walked into; only kept ViewGroups are searched
                // recursively.
                continue;
            }
            if (child instanceof ViewGroup) {
                stripMbpsInGroup((ViewGroup) child);
            }
        }
        // The current host is also scanned in case one of those tags ended up inside it.
        if (hostOverlay != null) {
            stripMbpsInGroup(hostOverlay);
        }
    }

    /**
     * Same backward walk and tag set as the root pass, applied recursively to every nested
     * ViewGroup.
     */
    private static void stripMbpsInGroup(ViewGroup group) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            Object tag = child.getTag();
            if (tag != null) {
                String t = String.valueOf(tag);
                if ("xplay_live_adaptive_mbps".equals(t)
                        || "xplay_live_adaptive_host".equals(t)
                        || "xplay_live_mbps_badge".equals(t)) {
                    try {
                        group.removeView(child);
                    } catch (Throwable ignored) {
                        // ok
                    }
                    continue;
                }
            }
            if (child instanceof ViewGroup) {
                stripMbpsInGroup((ViewGroup) child);
            }
        }
    }

    /**
     * The existing loader is reused only while it is attached and a host exists. Otherwise a new
     * host and loader are built and appended to the content root.
     */
    private RgbPlayLoaderView ensureLoaderView() {
        if (loaderView != null && loaderView.getParent() != null && hostOverlay != null) {
            return loaderView;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            // Without a ViewGroup root, a loose view is returned. It is neither attached nor
            // stored, so the caller can still call methods on it.
            return new RgbPlayLoaderView(activity);
        }
        ViewGroup root = (ViewGroup) content;

        hostOverlay = new FrameLayout(activity);
        hostOverlay.setTag("xplay_live_rgb_loader_host");
        // The host starts at 0x0 and GONE; syncLoaderPosition gives it real size and position, and
        // update makes it visible.
        FrameLayout.LayoutParams hostLp = new FrameLayout.LayoutParams(0, 0);
        hostLp.gravity = Gravity.TOP | Gravity.LEFT;
        hostOverlay.setLayoutParams(hostLp);
        hostOverlay.setClickable(false);
        hostOverlay.setFocusable(false);
        try {
            hostOverlay.setClipChildren(true);
        } catch (Throwable ignored) {
        }
        try {
            hostOverlay.setClipToPadding(true);
        } catch (Throwable ignored) {
        }
        hostOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hostOverlay.setVisibility(View.GONE);

        RgbPlayLoaderView created = new RgbPlayLoaderView(activity);
        created.setTag("xplay_live_rgb_loader");
        created.setVisibility(View.GONE);
        try {
            created.setElevation(0f);
        } catch (Throwable ignored) {
        }
        created.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // 56 dp is the default full-screen size; syncLoaderPosition replaces these params on the
        // first placement.
        int sizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                56f,
                activity.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                sizePx,
                sizePx,
                Gravity.CENTER);
        hostOverlay.addView(created, lp);
        // Added as the last child of the content root, so it draws above the app's own views
        // there.
        root.addView(hostOverlay);
        loaderView = created;
        return created;
    }

    /**
     * Chooses preview mode (mode 1, 44 dp loader over the preview box) or full mode (mode 0, 56 dp
     * over the whole content root). It sizes the host to that area and centres the loader in it.
     * Too small a target sets placedMode to -1.
     */
    private void syncLoaderPosition(RgbPlayLoaderView loader) {
        if (hostOverlay == null || loader == null) return;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            placedMode = -1;
            return;
        }
        View preview = findIdView("previewFrame");
        boolean previewMode = isLiveBrowsePreviewVisible(preview);
        int desired = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                previewMode ? 44f : 56f,
                activity.getResources().getDisplayMetrics());

        int targetLeft;
        int targetTop;
        int targetW;
        int targetH;
        int targetMode;
        if (previewMode) {
            if (preview.getWidth() < 16 || preview.getHeight() < 16) {
                placedMode = -1;
                return;
            }
            int[] ploc = new int[2];
            int[] rloc = new int[2];
            preview.getLocationInWindow(ploc);
            content.getLocationInWindow(rloc);
            // The offset is taken relative to the content root. Example: a preview at window (600,
            // 200) with the content root at (0, 48) gives margins 600 and 152.
            targetLeft = ploc[0] - rloc[0];
            targetTop = ploc[1] - rloc[1];
            targetW = preview.getWidth();
            targetH = preview.getHeight();
            targetMode = 1;
        } else {
            targetLeft = 0;
            targetTop = 0;
            targetW = content.getWidth();
            targetH = content.getHeight();
            targetMode = 0;
            if (targetW < 16 || targetH < 16) {
                placedMode = -1;
                return;
            }
        }

        // Nothing is rewritten while the target geometry is unchanged, which is the common case on
        // repeated ticks.
        if (targetMode == placedMode
                && desired == placedSize
                && targetLeft == placedLeft && targetTop == placedTop
                && targetW == placedPreviewW && targetH == placedPreviewH) {
            return;
        }

        ViewGroup.LayoutParams raw = hostOverlay.getLayoutParams();
        FrameLayout.LayoutParams hostLp;
        if (raw instanceof FrameLayout.LayoutParams) {
            hostLp = (FrameLayout.LayoutParams) raw;
        } else {
            hostLp = new FrameLayout.LayoutParams(targetW, targetH);
        }
        hostLp.width = targetW;
        hostLp.height = targetH;
        // Negative offsets are clamped to 0, because a FrameLayout margin is used here for the
        // position.
        hostLp.leftMargin = Math.max(0, targetLeft);
        hostLp.topMargin = Math.max(0, targetTop);
        hostLp.gravity = Gravity.TOP | Gravity.LEFT;
        hostOverlay.setLayoutParams(hostLp);
        try {
            hostOverlay.setClipChildren(true);
        } catch (Throwable ignored) {
        }

        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
                desired,
                desired,
                Gravity.CENTER);
        // Translation is reset so only the centred gravity positions the loader.
        loader.setTranslationX(0f);
        loader.setTranslationY(0f);
        loader.setLayoutParams(dotLp);

        // The applied values are recorded only after the layout is written, so a skipped update
        // never looks as if it were already placed.
        placedMode = targetMode;
        placedSize = desired;
        placedLeft = targetLeft;
        placedTop = targetTop;
        placedPreviewW = targetW;
        placedPreviewH = targetH;
    }

    /** Preview da lista de canais ao vivo (o box pequeno), nao o fullscreen. */
    private boolean isLiveBrowsePreviewVisible(View preview) {
        // Preview mode requires a preview of at least 16 px, no quick grid, live mode, the
        // Activity's overlayVisible set, and a visible channelsContent view.
        if (preview == null || preview.getWidth() < 16 || preview.getHeight() < 16) {
            return false;
        }
        if (LiveQuickGrid.isActive()) {
            return false;
        }
        try {
            // If the live-mode check throws, it is skipped and the remaining checks decide.
            if (!VodCatalogController.isLiveMode()) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        boolean overlayVisible;
        try {
            Field f = activity.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            overlayVisible = f.getBoolean(activity);
        } catch (Throwable ignored) {
            // Failing to read overlayVisible counts as not in preview, which selects full-screen
            // placement.
            return false;
        }
        if (!overlayVisible) {
            return false;
        }
        View content = findIdView("channelsContent");
        if (content == null || content.getVisibility() != View.VISIBLE) {
            return false;
        }
        View column = findIdView("previewColumn");
        // A missing previewColumn view counts as visible; only an existing but hidden column
        // disables preview mode.
        return column == null || column.getVisibility() == View.VISIBLE;
    }

    /**
     * The id is resolved by name at runtime; 0 means the resource does not exist, and null is
     * returned.
     */
    private View findIdView(String idName) {
        try {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            if (id == 0) {
                return null;
            }
            return activity.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Stops the spin and hides the loader and notice. It also clears the buffering timer and all
     * placement fields, so the next show measures and lays out from scratch. The restoreNatives
     * argument decides whether the native spinners get their alpha back.
     */
    private void hideLoader(boolean restoreNatives) {
        if (loaderView != null) {
            loaderView.stopSpin();
            loaderView.setVisibility(View.GONE);
        }
        if (diagView != null) {
            diagView.setVisibility(View.GONE);
        }
        bufferingSinceMs = 0L;
        placedMode = -1;
        placedLeft = Integer.MIN_VALUE;
        placedTop = Integer.MIN_VALUE;
        placedSize = -1;
        placedPreviewW = -1;
        placedPreviewH = -1;
        awaitingLayout = false;
        if (restoreNatives) {
            restoreNativeSpinners();
        }
    }

    private View findFieldView(String name) {
        // A field that is missing, unreadable or not a View all give null.
        Object obj = getField(activity, name);
        return obj instanceof View ? (View) obj : null;
    }

    /**
     * Walks the class and then each superclass until the field is found. A missing field moves up
     * a level, and any other reflection failure returns null straight away.
     */
    private static Object getField(Object target, String name) {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                java.lang.reflect.Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    // Loader "RGB Play": botão PLAY (triângulo) com um anel ao redor que gira em loop
    // (arco + glow).
    static final class RgbPlayLoaderView extends View {
        private static final int PURPLE = 0xFF60A5FA;
        private static final int CYAN = 0xFF60A5FA;
        private static final int MAGENTA = 0xFF60A5FA;
        // Triângulo PLAY (branco translúcido, no centro).
        private static final int PLAY_FILL = 0xE6FFFFFF;

        /**
         * The glow and ring share the same sweep shader and arc; the glow is drawn wider and
         * translucent beneath the ring.
         */
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF ringRect = new RectF();
        private final Path playPath = new Path();
        /**
         * True between startSpin and stopSpin; both the soft loop and onDraw stop reposting once
         * it is false.
         */
        private boolean spinning;
        /**
         * Angle for the current frame, computed from the clock in onDraw rather than accumulated.
         */
        private float rotationDeg;
        /**
         * Chooses between the soft loop (about 30 Hz via postDelayed) and per-frame redraws
         * requested from onDraw.
         */
        private boolean softSpin;
        // Caixa fraca: NAO usa postInvalidateOnAnimation — ~30Hz via postDelayed.
        private final Runnable softTick = new Runnable() {
            @Override
            public void run() {
                // A tick that is already queued when stopSpin runs exits here without
                // invalidating.
                if (!spinning) {
                    return;
                }
                invalidate();
                if (spinning && softSpin) {
                    // 33 ms gives roughly 30 redraws per second. The loop continues only while
                    // still spinning and still in soft mode, so switching modes ends it on its
                    // own.
                    postDelayed(this, 33L);
                }
            }
        };

        /**
         * Stroke paints with round caps for the ring and glow, and a fill paint for the triangle.
         * The shaders are set later in onSizeChanged, once the centre is known.
         */
        RgbPlayLoaderView(Context context) {
            super(context);
            glowPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            playPaint.setStyle(Paint.Style.FILL);
            playPaint.setColor(PLAY_FILL);
            setWillNotDraw(false);
        }

        void startSpin() {
            boolean wasSoft = softSpin;
            softSpin = false;
            try {
                softSpin = UiPerfMode.isMemoryTightBox()
                        || UiPerfMode.isLowEnd()
                        || UiPerfMode.isConstrained()
                        || UiPerfMode.isFireStickFamily()
                        || UiPerfMode.isUserPerfMode();
                // A hardware layer is requested in both modes. If anything in this block throws,
                // the view falls back to soft mode with no layer.
                setLayerType(LAYER_TYPE_HARDWARE, null);
            } catch (Throwable ignored) {
                softSpin = true;
                try {
                    setLayerType(LAYER_TYPE_NONE, null);
                } catch (Throwable ignored2) {
                }
            }
            // softSpin and the layer type are worked out again on every call, but the loop is only
            // started once, and restarted only when the mode changes. Calls from each poll tick
            // therefore never stack extra callbacks.
            if (spinning) {
                if (softSpin && !wasSoft) {
                    removeCallbacks(softTick);
                    post(softTick);
                } else if (!softSpin && wasSoft) {
                    // Switching from soft to per-frame mode restarts the frame chain; the soft
                    // loop ends by itself at its next run, because softSpin is now false.
                    postInvalidateOnAnimation();
                }
                return;
            }
            spinning = true;
            if (softSpin) {
                removeCallbacks(softTick);
                post(softTick);
            } else {
                postInvalidateOnAnimation();
            }
        }

        /**
         * Clearing spinning stops onDraw from requesting more frames. The layer is dropped so
         * nothing is held while the view is hidden.
         */
        void stopSpin() {
            spinning = false;
            try {
                removeCallbacks(softTick);
            } catch (Throwable ignored) {
            }
            try {
                setLayerType(LAYER_TYPE_NONE, null);
            } catch (Throwable ignored) {
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Example: for a 112x112 view, stroke = max(2.2, 6.72) = 6.72, glow = 14.78, ring
            // radius = 56 - 8.13 = 47.87, so the wider glow stroke, which is centred on the arc,
            // stays inside the view bounds.
            float cx = w * 0.5f;
            float cy = h * 0.5f;
            float side = Math.min(w, h);
            float stroke = Math.max(2.2f, side * 0.06f);
            float glowStroke = stroke * 2.2f;
            float ringRadius = side * 0.5f - glowStroke * 0.55f;
            ringPaint.setStrokeWidth(stroke);
            glowPaint.setStrokeWidth(glowStroke);
            ringRect.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
            // All shader stops use the same colour constant values, so the sweep currently renders
            // as one flat colour.
            SweepGradient sweep = new SweepGradient(
                    cx, cy,
                    new int[] { PURPLE, CYAN, MAGENTA, PURPLE },
                    new float[] { 0f, 0.42f, 0.72f, 1f });
            ringPaint.setShader(sweep);
            glowPaint.setShader(sweep);
            // Alpha 90 of 255 makes the glow pass translucent under the solid ring.
            glowPaint.setAlpha(90);

            // Triângulo PLAY centralizado (levemente à direita, visual do play).
            float playSize = side * 0.28f;
            float playWidth = playSize * 0.86f;
            // The triangle's base is moved left by 28% of its width; its centroid sits a third of
            // the way from the base, so it lands about 5% of its width right of centre.
            float playCx = cx - playWidth * 0.28f;
            playPath.reset();
            playPath.moveTo(playCx, cy - playSize * 0.5f);
            playPath.lineTo(playCx + playWidth, cy);
            playPath.lineTo(playCx, cy + playSize * 0.5f);
            playPath.close();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            if (spinning) {
                rotationDeg = (SystemClock.uptimeMillis() % 900L) * 360f / 900f;
                if (!softSpin) {
                    // In per-frame mode, each draw schedules the next one; this chain stops once
                    // spinning is false.
                    postInvalidateOnAnimation();
                }
            }
            canvas.save();
            canvas.rotate(rotationDeg, cx, cy);
            // The arc starts at -20 degrees and sweeps 300, leaving a 60-degree gap whose rotation
            // makes the motion visible. The glow is drawn first so the ring sits on top.
            canvas.drawArc(ringRect, -20f, 300f, false, glowPaint);
            canvas.drawArc(ringRect, -20f, 300f, false, ringPaint);
            canvas.restore();
            // Triângulo do play fica sozinho, sem rotação (não gira junto com o anel).
            canvas.drawPath(playPath, playPaint);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Detaching, for example when the host is removed from the content root, stops the
            // soft loop, the frame chain and the hardware layer.
            stopSpin();
            super.onDetachedFromWindow();
        }
    }
}
