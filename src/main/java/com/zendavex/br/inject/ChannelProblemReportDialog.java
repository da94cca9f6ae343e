/*
 * Shows a remote-control-driven picker for reporting a problem with the current live channel,
 * sends the chosen reason off the main thread, and then shows a result popup. show() reads channel
 * and account data by reflection and builds the reason card. It hosts the card either as an
 * overlay inside the activity's content view, when a player or fullscreen playback is visible, or
 * in a transparent full-screen Dialog. Keys arrive through the row listeners,
 * FrameRoot.dispatchKeyEvent and the static handleKey/handleJogosKey entry points, all of which
 * read the shared static fields that describe the one open UI. submitReport closes the picker,
 * calls ChannelProblemApiClient.send on a worker thread and posts the outcome to MAIN, where
 * showMessagePopup replaces any earlier popup under a generation counter. After a close, OK/Back
 * keys bound for the player are swallowed for 900 ms.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * "Reportar problema" nos canais ao vivo — **controle remoto primeiro sempre.**
 *
 * Cinco motivos padrão:
 * Imagem travando / Sem sinal / EPG errado / Áudio / Falha na reprodução.
 *
 * UI é elemento visual com foco explícito (OK/seta). Fluxo:
 *   1) abre diálogo com 1º motivo focado
 *   2) usuário escolhe motivo (D-pad)
 *   3) envia em thread background via ChannelProblemApiClient
 *   4) mostra popup "Problema enviado, obrigado 💜" e fecha
 */
public final class ChannelProblemReportDialog {
    private static final String TAG = "XPlaySupport";

    /**
     * All focus requests, result delivery and auto-close timers are posted here, so UI work runs
     * on the main thread even when the send finishes on the worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Order matters: row i shows the number i+1, and a report sends REASONS[idx] together with
     * idx+1 as its numeric code, so reordering entries changes the codes sent.
     */
    private static final String[] REASONS = {
            "Imagem travando ou atrasada",
            "Sem sinal ou erro de conexão",
            "Informações de EPG incorretas",
            "Problemas de áudio (Sincronia/Mudo)",
            "Falha na reprodução",
    };

    /**
     * Static state for the single open UI; show and showMessagePopup tear down the previous UI
     * first. openDialog is set only on the Dialog path, openContentRoot only on the overlay path.
     */
    private static volatile Dialog openDialog;
    private static volatile View openContentRoot;
    /**
     * Rows of the open picker, read by restyle and handleJogosKey; dismissUiOnly sets it back to
     * null.
     */
    private static volatile TextView[] openReasonRows;
    private static volatile Activity openActivity;
    private static volatile ChannelInfo openInfo;
    /**
     * Index into openReasonRows of the highlighted row; show resets it to 0 and the key handlers
     * keep it within 0..length-1.
     */
    private static volatile int selected = 0;
    /** Depois que o popup fecha no player, ignora OK/Voltar por um instante (evita relançar diálogo). */
    private static volatile long suppressPlayerKeysUntilMs;
    /** Jogos: popup OK/Fechar em cima do player fullscreen (sem dialog system). */
    private static volatile boolean contentCloseOnConfirm;
    /** Jogos: true = motivos 1..5 (D-pad); false = popup OK/Fechar (OK dispara). */
    private static volatile boolean contentIsReasons;
    /**
     * The finishUi of the current message popup; key paths run it instead of dismiss() so the
     * popup's afterMessage callback or notifier call still happens.
     */
    private static volatile Runnable pendingMessageFinish;
    /**
     * The auto-close timer currently posted to MAIN, kept so cancelScheduledClose can remove it.
     */
    private static volatile Runnable scheduledCloseRunnable;
    /** Incrementado a cada popup (evita que callbacks antigos fechem um popup novo). */
    private static volatile int messageGeneration;

    /**
     * Snapshot filled by readChannel; a failed lookup leaves channelId 0 and the strings empty, so
     * the send never gets null from here.
     */
    private static final class ChannelInfo {
        int channelId;
        String channelName = "";
        String username = "";
        String serverDns = "";
    }

    private ChannelProblemReportDialog() {}

    /** Jogos / player visível — overlay no conteúdo (não Dialog em top-level). */
    private static boolean needsContentOverlay(Activity activity) {
        // Three probes in turn, each wrapped so that a throw counts as false: two static playback
        // flags, then a visible, window-attached playerView field on the activity.
        boolean jogosPlaying = false;
        try { jogosPlaying = JogosLivePlay.isPlayingFromJogos(); } catch (Throwable ignored) { }
        if (jogosPlaying) return true;
        boolean jogosLanding = false;
        try { jogosLanding = JogosDoDiaScreen.isFullscreenPlayback(); } catch (Throwable ignored) { }
        if (jogosLanding) return true;
        // Player visível na activity — usa overlay no conteúdo.
        try {
            // getDeclaredField searches only the activity's own runtime class, not its
            // superclasses; if no such field exists, the exception is caught and the method
            // returns false.
            Field f = activity.getClass().getDeclaredField("playerView");
            f.setAccessible(true);
            Object pv = f.get(activity);
            if (pv instanceof View && ((View) pv).getVisibility() == View.VISIBLE
                    && ((View) pv).getWindowToken() != null) {
                return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /** Abre o diálogo de seleção de motivo. */
    public static void show(final Activity activity) {
        // A finishing or destroyed activity cannot host a dialog or an overlay, so nothing is
        // shown.
        if (activity == null || activity.isFinishing()) return;
        try { if (activity.isDestroyed()) return; } catch (Throwable ignored) { }
        // Clears any earlier picker or popup, its timer and pending finish, and arms the
        // key-suppress window, before the statics are reused.
        dismiss();
        selected = 0;
        final float d = activity.getResources().getDisplayMetrics().density;
        // Kept in openInfo as well, so handleJogosKey can later submit with the same snapshot.
        final ChannelInfo info = openInfo = readChannel(activity);
        openActivity = activity;

        // The same view tree is built before the host is chosen, so both paths show identical
        // content.
        final FrameRoot root = buildReasonsRoot(activity, d, info);

        if (needsContentOverlay(activity)) {
            Log.i(TAG, "show reasons as content overlay (Jogos)");
            // false: arrows move between rows rather than OK closing; true: handleJogosKey treats
            // this overlay as the reasons menu.
            attachContentOverlay(activity, root, false, true);
            // Posted so focus is requested after the overlay has been attached; the root got focus
            // inside attachContentOverlay, and this moves it to the first row.
            MAIN.post(() -> {
                try {
                    if (openReasonRows != null && openReasonRows.length > 0) {
                        openReasonRows[0].requestFocus();
                    }
                } catch (Throwable ignored) { }
            });
            return;
        }

        // Dialog path: a translucent, title-less theme whose window is stretched to full screen
        // below.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        openDialog = dialog;
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Both the cancel and dismiss listeners null openDialog, so isShowing turns false however
        // the dialog goes away.
        dialog.setOnCancelListener(d2 -> openDialog = null);
        try {
            Window w = dialog.getWindow();
            if (w != null) {
                // Removes the dim so the player behind stays fully visible.
                w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setDimAmount(0f);
                w.setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Throwable ignored) { }
        // The root fills the window, so a tap outside the card lands on the root's click listener
        // and dismisses.
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Window w = dialog.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Back on the dialog window goes through dismiss() instead of a plain cancel, so the
        // notifier is told and key suppression is armed.
        dialog.setOnKeyListener((di, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_BACK) { dismiss(); return true; }
            return false;
        });
        dialog.setOnDismissListener(d2 -> openDialog = null);
        dialog.show();
        MAIN.post(() -> {
            try {
                if (openReasonRows != null && openReasonRows.length > 0) {
                    openReasonRows[0].requestFocus();
                }
            } catch (Throwable ignored) { }
        });
    }

    private static FrameRoot buildReasonsRoot(final Activity activity, final float d,
                                                final ChannelInfo info) {
        // closeOnConfirm false: this FrameRoot passes every key on to the focused row instead of
        // closing on OK.
        final FrameRoot root = new FrameRoot(activity, false);
        root.setBackgroundColor(0x00000000);
        root.setClickable(true);
        root.setFocusable(false);
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // A tap on the transparent area closes the picker; the card consumes its own clicks, so
        // taps inside do not reach this.
        root.setOnClickListener(v -> dismiss());

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(d, 18), dp(d, 14), dp(d, 18), dp(d, 12));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xF0121A34);
        card.setCornerRadius(12f * d);
        card.setStroke(Math.max(1, dp(d, 1)), 0xFF2A3558);
        body.setBackground(card);
        body.setClickable(true);
        body.setFocusable(false);
        body.setOnClickListener(v -> { /* bloqueia fechar ao clicar dentro */ });

        TextView title = new TextView(activity);
        title.setText("Reportar problema");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        body.addView(title);

        TextView channel = new TextView(activity);
        // Label fallback order: channel name, else "Canal #id" when id is positive, else a generic
        // label; e.g. id 0 and an empty name give "Canal atual".
        String chanLabel = info.channelName != null && !info.channelName.isEmpty()
                ? info.channelName
                : (info.channelId > 0 ? "Canal #" + info.channelId : "Canal atual");
        channel.setText("Canal: " + chanLabel);
        channel.setTextColor(0xFF33E1FF);
        channel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        channel.setTypeface(Typeface.DEFAULT_BOLD);
        channel.setPadding(0, dp(d, 4), 0, 0);
        channel.setMaxLines(1);
        channel.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(channel);

        TextView hint = new TextView(activity);
        hint.setText("Selecione para enviar.");
        hint.setTextColor(0xFFA8B2CC);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setPadding(0, dp(d, 4), 0, dp(d, 8));
        body.addView(hint);

        final LinearLayout listRoot = new LinearLayout(activity);
        listRoot.setOrientation(LinearLayout.VERTICAL);
        final TextView[] views = new TextView[REASONS.length];
        // Published before the rows are built, so restyle and handleJogosKey work on this same
        // array.
        openReasonRows = views;
        for (int i = 0; i < REASONS.length; i++) {
            final int idx = i;
            TextView row = makeRow(activity, d, idx + 1, REASONS[idx], idx == 0);
            views[idx] = row;
            // Touch or click path: highlights the row, then submits at once with no confirmation
            // step.
            row.setOnClickListener(cv -> {
                selected = idx;
                restyle(views, d);
                views[idx].requestFocus();
                submitReport(activity, info, idx);
            });
            // Used when a row holds focus (Dialog path). At the edges, Down on the last row or Up
            // on the first falls through to return false and the event is not consumed.
            row.setOnKeyListener((cv, keyCode, e) -> {
                if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && idx + 1 < views.length) {
                    selected = idx + 1; restyle(views, d); views[selected].requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && idx > 0) {
                    selected = idx - 1; restyle(views, d); views[selected].requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    // Submits the index of the row that has focus, not the static selected value.
                    submitReport(activity, info, idx);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            });
            listRoot.addView(row, lp(d, 0, 0, 0, 5));
        }

        ScrollView scroller = new ScrollView(activity);
        scroller.setFocusable(false);
        scroller.setFillViewport(true);
        scroller.addView(listRoot);
        // Visible list height is min(260dp, 42% of screen height); e.g. density 2 and 1080 px tall
        // give min(520, 453) = 453 px.
        int scrollMax = Math.min(dp(d, 260),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.42f));
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A fixed height instead of WRAP_CONTENT, so the list scrolls rather than growing the
        // card.
        scrollLp.height = scrollMax;
        body.addView(scroller, scrollLp);

        // Card width is min(380dp, 42% of screen width); e.g. density 2 and 1920 px wide give
        // min(760, 806) = 760 px.
        int cardW = Math.min(dp(d, 380),
                (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.42f));
        FrameLayout.LayoutParams cardLp =
                new FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        root.addView(body, cardLp);
        return root;
    }

    /**
     * Adds the root as a full-size child of android.R.id.content, raises it with elevation and
     * bringChildToFront, and records the mode flags that handleJogosKey reads. If anything throws,
     * openContentRoot stays unset, so isShowing does not report this overlay.
     */
    private static void attachContentOverlay(final Activity activity, final View root,
                                              final boolean jogosCloseOnConfirm,
                                              final boolean reasonsMenu) {
        try {
            // Runs first because a SurfaceView ordered on top would otherwise draw over the
            // overlay.
            softenSurfaceForOverlay(activity);
            View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                Log.w(TAG, "content not ViewGroup — abort overlay");
                return;
            }
            ViewGroup parent = (ViewGroup) content;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            root.setElevation(64f);
            root.setClickable(true);
            parent.addView(root, lp);
            parent.bringChildToFront(root);
            // Set only after addView has succeeded, and paired with the two mode flags for key
            // routing.
            openContentRoot = root;
            contentCloseOnConfirm = jogosCloseOnConfirm;
            contentIsReasons = reasonsMenu;
            root.requestFocus();
            Log.i(TAG, "content overlay attached");
        } catch (Throwable t) {
            Log.w(TAG, "attachContentOverlay fail", t);
        }
    }

    /**
     * Uses the same playerView lookup as needsContentOverlay, but goes on only when the field
     * holds a ViewGroup.
     */
    private static void softenSurfaceForOverlay(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("playerView");
            f.setAccessible(true);
            Object pv = f.get(activity);
            if (!(pv instanceof ViewGroup)) return;
            walkSoftenSurface((ViewGroup) pv);
        } catch (Throwable ignored) { }
    }

    /**
     * Depth-first walk that clears both z-order flags on every SurfaceView found under the group.
     */
    private static void walkSoftenSurface(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof SurfaceView) {
                try {
                    ((SurfaceView) c).setZOrderOnTop(false);
                    ((SurfaceView) c).setZOrderMediaOverlay(false);
                } catch (Throwable ignored) { }
            } else if (c instanceof ViewGroup) {
                walkSoftenSurface((ViewGroup) c);
            }
        }
    }

    /** Dispatch Jogos/Canais — consome teclas; seta move motivos; OK/Fechar dismissa. */
    public static boolean handleJogosKey(KeyEvent event) {
        // Returns true to consume the key; with no overlay it returns false so the caller can go
        // on.
        if (event == null || openContentRoot == null) return false;
        // Key-up and other non-down actions are swallowed but not acted on, so each press acts
        // once and its release never reaches the player.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        int k = event.getKeyCode();
        // Message-popup mode: only confirm/back keys act, running finishUi when present so
        // callbacks fire; every other key is swallowed.
        if (contentCloseOnConfirm) {
            if (isConfirmOrBackKey(k)) {
                Runnable p = pendingMessageFinish;
                if (p != null) p.run();
                else dismiss();
                return true;
            }
            return true;
        }
        if (contentIsReasons && openReasonRows != null) {
            // Density falls back to 1 if the activity is gone; it only affects corner and stroke
            // sizes in restyle.
            float d = 1f;
            try { if (openActivity != null) d = openActivity.getResources().getDisplayMetrics().density; }
            catch (Throwable ignored) { }
            // Bounded move: on the last row Down is consumed without moving, and Up on the first
            // row is handled the same way.
            if ((k == KeyEvent.KEYCODE_DPAD_DOWN) && (selected + 1) < openReasonRows.length) {
                selected++;
                restyle(openReasonRows, d);
                try { openReasonRows[selected].requestFocus(); } catch (Throwable ignored) { }
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_UP && selected > 0) {
                selected--;
                restyle(openReasonRows, d);
                try { openReasonRows[selected].requestFocus(); } catch (Throwable ignored) { }
                return true;
            }
            // This set also accepts BUTTON_SELECT, which the per-row listener does not.
            if (k == KeyEvent.KEYCODE_DPAD_CENTER
                    || k == KeyEvent.KEYCODE_ENTER
                    || k == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || k == KeyEvent.KEYCODE_BUTTON_A
                    || k == KeyEvent.KEYCODE_BUTTON_SELECT) {
                // Copied to locals because submitReport calls dismiss(), which nulls openActivity
                // and openInfo.
                Activity a = openActivity;
                ChannelInfo i = openInfo;
                if (a != null && i != null) submitReport(a, i, selected);
                return true;
            }
            if (k == KeyEvent.KEYCODE_BACK) {
                dismiss();
                return true;
            }
            return true;
        }
        // An overlay in neither mode reacts only to Back, but still consumes every key.
        if (k == KeyEvent.KEYCODE_BACK) dismiss();
        return true;
    }

    private static void submitReport(final Activity activity, final ChannelInfo info,
                                      final int reasonIndex) {
        // Clamps the index into the table; e.g. 7 gives min(7, 4) = 4, the last reason, and -1
        // gives 0.
        final int idx = Math.max(0, Math.min(reasonIndex, REASONS.length - 1));
        final String reason = REASONS[idx];
        // The picker closes before the network call, clearing the statics; the thread keeps its
        // own activity and info references.
        dismiss();
        new Thread(() -> {
            // Both values come from BuildConfig by reflection, falling back to "" and 0 when the
            // lookup fails.
            String appVersion = readBuildConfigString("VERSION_NAME");
            int buildNumber = readBuildConfigInt("VERSION_CODE");
            ChannelProblemApiClient.Result r = ChannelProblemApiClient.send(
                    reason,
                    idx + 1,
                    info.channelId,
                    info.channelName,
                    info.username,
                    info.serverDns,
                    appVersion,
                    buildNumber);
            // The result is handled on MAIN and dropped if the activity is finishing or destroyed
            // by then.
            MAIN.post(() -> {
                if (activity.isFinishing()) return;
                try { if (activity.isDestroyed()) return; } catch (Throwable ignored) { }
                // On success the username is remembered, a thanks or already-reported popup is
                // shown, and scheduleFollowUpPolls gets delays of 8000 and 22000 ms.
                if (r.ok) {
                    try {
                        ChannelReportResolvedNotifier.rememberReportUsername(
                                activity, info != null ? info.username : null);
                    } catch (Throwable ignored) { }
                    if (r.alreadyReported) {
                        showAlreadyReportedPopup(activity, r.message);
                    } else {
                        showThanksPopup(activity);
                    }
                    try {
                        ChannelReportResolvedNotifier.scheduleFollowUpPolls(activity, 8000L, 22000L);
                    } catch (Throwable ignored) { }
                } else {
                    // On failure, shows the server's message or a fixed fallback; autoDismiss
                    // false means it stays up to 12 s.
                    showMessagePopup(activity, (r.message == null || r.message.isEmpty())
                            ? "Falha ao enviar." : r.message, false);
                }
            });
        }, "xplay-channel-report").start();
    }

    private static void showThanksPopup(final Activity activity) {
        // autoDismiss true with no callback gives the small layout, closed after 2.8 s.
        showMessagePopup(activity,
                "Problema enviado, obrigado 💜", true, null);
    }

    private static void showAlreadyReportedPopup(final Activity activity,
                                                 final String apiMessage) {
        // A null, blank or plain "ok" API message is replaced by the fixed already-reported text.
        final String message = apiMessage == null ? "" : apiMessage.trim();
        final String text = message.isEmpty() || "ok".equalsIgnoreCase(message)
                ? "Este canal já foi reportado e está em análise pela nossa equipe. "
                + "Assim que o problema for resolvido, você será avisado. Obrigado."
                : message;
        // A non-null, empty callback switches to the large layout with its heading and 45 s
        // timeout; on close it runs instead of notifyUiCleared.
        showMessagePopup(activity, text, false, new Runnable() {
            @Override
            public void run() {
                // fecha só o popup
            }
        });
    }

    /** Aviso de que o problema reportado foi resolvido. */
    public static void showResolvedNotice(final Activity activity,
                                          final String apiMessage,
                                          final Runnable onClose) {
        // onClose still runs when the activity cannot show anything, so the caller's chain goes
        // on; a null onClose selects the small layout.
        if (activity == null || activity.isFinishing()) {
            if (onClose != null) {
                try { onClose.run(); } catch (Throwable ignored) { }
            }
            return;
        }
        final String message = apiMessage == null ? "" : apiMessage.trim();
        String text = message.isEmpty()
                ? "Informamos que o problema reportado foi resolvido pela nossa equipe de suporte."
                : message;
        showMessagePopup(activity, text, false, onClose);
    }

    private static void showMessagePopup(final Activity activity,
                                          final String message,
                                          final boolean autoDismiss) {
        // Convenience overload with no callback, which gives the small layout and the notifier
        // call on close.
        showMessagePopup(activity, message, autoDismiss, null);
    }

    /**
     * Popup OK/Fechar em cima do player (overlay, não dialog em top-level).
     *
     * @param afterMessage se null = aviso normal; se não null = aviso com título de suporte —
     *        OK/auto-dismiss fecham a UI e disparam este callback.
     */
    private static void showMessagePopup(final Activity activity,
                                          final String message,
                                          final boolean autoDismiss,
                                          final Runnable afterMessage) {
        // Sempre solta timer/pending do popup anterior — senão OK/auto-close antigo
        // fecha a mensagem nova.
        cancelScheduledClose();
        // The previous popup's finish is captured before being cleared; because the generation
        // changes below, it can no longer run itself.
        final Runnable replacedFinish = pendingMessageFinish;
        pendingMessageFinish = null;
        dismissUiOnly();
        // The notifier is told the UI cleared only when a previous popup was still pending,
        // standing in for the call its finishUi would have made.
        if (replacedFinish != null) {
            try { ChannelReportResolvedNotifier.notifyUiCleared(); }
            catch (Throwable ignored) { }
        }
        final float d = activity.getResources().getDisplayMetrics().density;
        openActivity = activity;
        // Each popup takes a new generation; finishUi and the timer compare against it so a stale
        // one does nothing.
        final int generation = ++messageGeneration;
        // compareAndSet lets finishUi's body run at most once, even if a click, a key and the
        // timer all fire.
        final AtomicBoolean finished = new AtomicBoolean(false);

        final Runnable finishUi = () -> {
            if (!finished.compareAndSet(false, true)) return;
            // Ignora OK/close/timer de um popup já substituído.
            if (generation != messageGeneration) return;
            cancelScheduledClose();
            pendingMessageFinish = null;
            dismissUiOnly();
            // A caller-supplied callback replaces notifyUiCleared; exactly one of the two runs per
            // finished popup.
            if (afterMessage != null) {
                try { afterMessage.run(); } catch (Throwable ignored) { }
            } else {
                try { ChannelReportResolvedNotifier.notifyUiCleared(); }
                catch (Throwable ignored) { }
            }
            // Evita que a tecla que fechou o popup chegue ao player.
            armPlayerKeySuppress();
        };

        pendingMessageFinish = finishUi;

        // Whether a callback was given decides the heading, text size, card width and timeout.
        final boolean bigMessage = afterMessage != null;
        // closeOnConfirm true: FrameRoot itself consumes confirm/back and closes the popup.
        final FrameRoot root = new FrameRoot(activity, true);
        root.setBackgroundColor(0x00000000);
        root.setClickable(true);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // A tap anywhere outside the card closes the popup; the card's empty click listener keeps
        // taps inside from doing so.
        root.setOnClickListener(v -> finishUi.run());

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(dp(d, 16), dp(d, 12), dp(d, 16), dp(d, 12));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xF0121A34);
        card.setCornerRadius(10f * d);
        card.setStroke(Math.max(1, dp(d, 1)), 0xFF7A4CFF);
        body.setBackground(card);
        body.setClickable(true);
        body.setFocusable(false);
        body.setOnClickListener(v -> { /* bloqueia auto-close ao tocar no texto */ });

        if (bigMessage) {
            TextView heading = new TextView(activity);
            heading.setText("Suporte ZendaVex");
            heading.setTextColor(0xFFB388FF);
            heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            heading.setTypeface(Typeface.DEFAULT_BOLD);
            heading.setGravity(Gravity.CENTER);
            heading.setPadding(0, 0, 0, dp(d, 6));
            heading.setFocusable(false);
            body.addView(heading);
        }

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigMessage ? 12 : 13);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 0, 0, dp(d, 10));
        text.setFocusable(false);
        body.addView(text);

        TextView button = new TextView(activity);
        button.setText("OK");
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        button.setPadding(dp(d, 22), dp(d, 6), dp(d, 22), dp(d, 6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(7f * d);
        bg.setColor(0xFF6A3BE8);
        bg.setStroke(Math.max(1, dp(d, 1)), 0xFFB388FF);
        button.setBackground(bg);
        button.setOnClickListener(v -> finishUi.run());
        // Consumes both the down and up of confirm/back keys but acts only on down, so the release
        // does not reach other handlers.
        button.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN
                    && event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            if (isConfirmOrBackKey(keyCode)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) finishUi.run();
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(button, buttonLp);

        // Width is min(320dp, 48%) for large popups and min(260dp, 34%) for small ones; e.g.
        // density 1.5 and 1280 px wide give small min(390, 435) = 390 and large min(480, 614) =
        // 480.
        int popupW = Math.min(dp(d, bigMessage ? 320 : 260),
                (int) (activity.getResources().getDisplayMetrics().widthPixels
                        * (bigMessage ? 0.48f : 0.34f)));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                popupW, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        root.addView(body, cardLp);
        Log.i(TAG, "showMessagePopup via content overlay resolved=" + bigMessage);
        // Message popups always use the overlay; true/false routes handleJogosKey into its
        // confirm/back-closes branch.
        attachContentOverlay(activity, root, true, false);
        MAIN.post(() -> {
            try { button.requestFocus(); } catch (Throwable ignored) { }
        });

        // Timeouts: 2800 ms with autoDismiss, otherwise 45000 ms for large popups and 12000 ms for
        // small ones.
        long autoMs = autoDismiss ? 2800L : (bigMessage ? 45000L : 12000L);
        // The timer closes only its own generation and only while something is still showing.
        scheduledCloseRunnable = () -> {
            try {
                if (generation != messageGeneration) return;
                if (!isShowing()) return;
                finishUi.run();
            } catch (Throwable ignored) { }
        };
        MAIN.postDelayed(scheduledCloseRunnable, autoMs);
    }

    private static void cancelScheduledClose() {
        // Cleared before removal, so a later call does not try to remove the same timer again.
        Runnable r = scheduledCloseRunnable;
        scheduledCloseRunnable = null;
        if (r != null) {
            try { MAIN.removeCallbacks(r); } catch (Throwable ignored) { }
        }
    }

    /**
     * Removes either host and resets all UI statics; it leaves the timer, pending finish, notifier
     * and key suppression to its callers.
     */
    private static void dismissUiOnly() {
        try { if (openDialog != null && openDialog.isShowing()) openDialog.dismiss(); }
        catch (Throwable ignored) { }
        openDialog = null;
        try {
            if (openContentRoot != null) {
                ViewParent vp = openContentRoot.getParent();
                if (vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeView(openContentRoot);
                }
            }
        } catch (Throwable ignored) { }
        openContentRoot = null;
        openReasonRows = null;
        openInfo = null;
        openActivity = null;
        contentCloseOnConfirm = false;
        contentIsReasons = false;
    }

    private static void restyle(TextView[] views, float d) {
        // Repaints every row from the static selected index, not from which row has focus.
        for (int i = 0; i < views.length; i++) styleRow(views[i], d, i == selected);
    }

    private static TextView makeRow(Activity activity, float d, int num, String label, boolean active) {
        TextView row = new TextView(activity);
        // Row text is the 1-based number, two spaces and the label, e.g. "1.  Imagem travando ou
        // atrasada".
        row.setText(num + ".  " + label);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        row.setTypeface(Typeface.DEFAULT_BOLD);
        row.setFocusable(true);
        // Not focusable in touch mode, so a tap fires the click at once instead of first taking
        // focus.
        row.setFocusableInTouchMode(false);
        row.setClickable(true);
        row.setPadding(dp(d, 12), dp(d, 8), dp(d, 12), dp(d, 8));
        styleRow(row, d, active);
        return row;
    }

    private static void styleRow(TextView row, float d, boolean active) {
        // A new drawable per call, so rows never share mutable background state.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8f * d);
        if (active) {
            bg.setColor(0x996A3BE8);
            bg.setStroke(Math.max(1, dp(d, 1)), 0xFF60A5FA);
            row.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(0x221A223C);
            bg.setStroke(Math.max(1, dp(d, 1)), 0xFF2A3558);
            row.setTextColor(0xFFD5DBE8);
        }
        row.setBackground(bg);
    }

    /**
     * Full close: stops the timer and drops the pending finish without running it, so any popup
     * callback is skipped and only notifyUiCleared is called.
     */
    public static void dismiss() {
        cancelScheduledClose();
        pendingMessageFinish = null;
        dismissUiOnly();
        try { ChannelReportResolvedNotifier.notifyUiCleared(); }
        catch (Throwable ignored) { }
        armPlayerKeySuppress();
    }

    private static void armPlayerKeySuppress() {
        // uptimeMillis does not jump with wall-clock changes, so the 900 ms window stays exact.
        suppressPlayerKeysUntilMs = SystemClock.uptimeMillis() + 900L;
    }

    public static boolean isShowing() {
        try {
            // A popup left on a screen since destroyed (app relaunched, activity recreated) is
            // dropped, so it does not swallow the keys of the new screen.
            Activity a = openActivity;
            // Checking here means a stale overlay is cleared on the next key or timer tick instead
            // of blocking keys.
            if (a != null && a.isDestroyed()) dismissUiOnly();
            // An overlay counts as showing only while it is still attached to a parent.
            if (openContentRoot != null && openContentRoot.getParent() != null) return true;
            return openDialog != null && openDialog.isShowing();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Intercepta teclas com popup aberto (canais / player). Chamado antes do player.
     */
    public static boolean handleKey(KeyEvent event) {
        // Returns true when the key is consumed and must not reach the player.
        if (event == null) return false;
        if (!isShowing()) {
            // With nothing open, keys are consumed only during the suppress window after a close.
            return shouldConsumePlayerKey(event);
        }
        // Overlay hosts get full key handling here; the Dialog window receives keys through its
        // own listeners.
        if (openContentRoot != null) {
            return handleJogosKey(event);
        }
        final int k = event.getKeyCode();
        // Dialog path: every key that gets here is consumed, whatever its action, so the player
        // never reacts.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (isConfirmOrBackKey(k)) {
            // Fallback se View não recebeu key
            return true;
        }
        // Diálogo aberto: consome tudo (não deixa o player reagir)
        return true;
    }

    /**
     * Logo após fechar o popup, consome OK/Voltar por um instante
     * para não relançar o menu no player.
     */
    public static boolean shouldConsumePlayerKey(KeyEvent event) {
        if (event == null) return false;
        // Past the deadline nothing is consumed; before it, only the confirm/back set is.
        if (SystemClock.uptimeMillis() >= suppressPlayerKeysUntilMs) return false;
        return isConfirmOrBackKey(event.getKeyCode());
    }

    private static ChannelInfo readChannel(Activity activity) {
        ChannelInfo out = new ChannelInfo();
        try {
            // Reads a field named currentStream declared on the activity's own class, then calls
            // getStreamId and getName on it; each step is optional.
            Field f = activity.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            Object stream = f.get(activity);
            if (stream != null) {
                try {
                    Object id = stream.getClass().getMethod("getStreamId").invoke(stream);
                    if (id instanceof Number) out.channelId = ((Number) id).intValue();
                } catch (Throwable ignored) { }
                try {
                    Object n = stream.getClass().getMethod("getName").invoke(stream);
                    if (n != null) out.channelName = String.valueOf(n);
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        // Username / server
        try {
            // Prefs is loaded by name and built with the application context.
            Class<?> prefsClz = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClz.getConstructor(Context.class).newInstance(
                    activity.getApplicationContext());
            try {
                Object u = prefsClz.getMethod("getUsername").invoke(prefs);
                if (u != null) out.username = String.valueOf(u);
            } catch (Throwable t) {
                try {
                    // Tried only when getUsername throws, e.g. when no method of that name exists.
                    Object u = prefsClz.getMethod("getUserName").invoke(prefs);
                    if (u != null) out.username = String.valueOf(u);
                } catch (Throwable ignored) { }
            }
            try {
                Object s = prefsClz.getMethod("getServerDns").invoke(prefs);
                if (s != null) out.serverDns = String.valueOf(s);
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }
        return out;
    }

    private static String readBuildConfigString(String field) {
        try {
            Class<?> bc = Class.forName("com.zendavex.br.BuildConfig");
            // Static field read with a null receiver; any failure yields "".
            Object v = bc.getField(field).get(null);
            return v == null ? "" : String.valueOf(v);
        } catch (Throwable t) {
            return "";
        }
    }

    private static int readBuildConfigInt(String field) {
        try {
            Class<?> bc = Class.forName("com.zendavex.br.BuildConfig");
            Object v = bc.getField(field).get(null);
            // Non-numeric values and failures both yield 0.
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) { }
        return 0;
    }

    /** FrameLayout que, nos popups de mensagem, fecha com OK/Voltar e consome a tecla. */
    private static final class FrameRoot extends FrameLayout {
        /**
         * True for message popups, false for the reasons picker, where keys must reach the rows.
         */
        private final boolean closeOnConfirm;

        FrameRoot(Activity activity, boolean closeOnConfirm) {
            super(activity);
            this.closeOnConfirm = closeOnConfirm;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Runs before children see the key, so the OK button and rows never get confirm/back
            // in message mode.
            if (closeOnConfirm && event != null
                    && isConfirmOrBackKey(event.getKeyCode())) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Runnable p = pendingMessageFinish;
                    // Prefers the popup's finishUi so callbacks fire; without it a full dismiss()
                    // still closes the UI.
                    if (p != null) p.run();
                    else dismiss();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    private static boolean isConfirmOrBackKey(int k) {
        // Eight keys count; Back and Escape are treated like confirm, so either closes a message
        // popup.
        return k == KeyEvent.KEYCODE_DPAD_CENTER
                || k == KeyEvent.KEYCODE_ENTER
                || k == KeyEvent.KEYCODE_NUMPAD_ENTER
                || k == KeyEvent.KEYCODE_BACK
                || k == KeyEvent.KEYCODE_ESCAPE
                || k == KeyEvent.KEYCODE_BUTTON_A
                || k == KeyEvent.KEYCODE_BUTTON_SELECT
                || k == KeyEvent.KEYCODE_SPACE;
    }

    /**
     * Rounds density-scaled values; e.g. density 1.5 turns 18 into 27 and 1 into 2. Callers wrap
     * stroke widths in Math.max(1, …) so low densities never give 0.
     */
    private static int dp(float d, int v) { return Math.round(v * d); }
    private static LinearLayout.LayoutParams lp(float d, int l, int t, int r, int b) {
        // Full-width, wrap-height parameters; the reason rows use it with only a 5dp bottom margin
        // between them.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(d, l), dp(d, t), dp(d, r), dp(d, b));
        return lp;
    }
}
