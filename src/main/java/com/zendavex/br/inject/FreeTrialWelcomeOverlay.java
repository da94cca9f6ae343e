/*
 * Builds a full-screen translucent Dialog on the main thread with an optional drawable and two
 * focusable text buttons, then sends the result to one of two callbacks. show moves itself to the
 * main looper when needed, closes any earlier dialog quietly, and sizes a centered column from the
 * screen metrics. Clicks, Enter keys, BACK and outside dismissal all lead to two finishing
 * runnables that share a one-element flag, so only the first outcome runs. The static showing
 * field tracks the current dialog for isShowing and dismissQuiet, and the focus listeners redraw
 * each button's background through applyCtaBg and applyExitBg.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pop-up do teste grátis — só Android nativo (Dialog).
 * <p>
 * Arte {@code bg_free_trial_welcome} + dois botões reais, ambos focáveis para o D-pad:
 * <ul>
 *   <li><b>COMEÇAR A ASSISTIR AGORA</b> → {@code onContinue}.</li>
 *   <li><b>SAIR</b> / BACK → {@code onCloseToLogin} (ou {@code onContinue} se nulo).</li>
 * </ul>
 */
public final class FreeTrialWelcomeOverlay {

    private static final String TAG = "FreeTrialWelcome";
    /**
     * Re-posts show from background threads and schedules the focus retries once the dialog is
     * visible.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Points at the dialog currently up, or null. It is volatile because isShowing may read it
     * from any thread, while show, the dismiss listener and dismissQuiet write it.
     */
    private static volatile Dialog showing;

    // Paleta MISTURADA: alguns elementos em AZUL, outros em ROSA.
    private static final int CYAN    = 0xFF32D8FF;   // destaque azul (borda / foco)
    /**
     * CYAN, PURPLE and MAGENTA form the left-to-right gradient of the focused CTA. CYAN also draws
     * the unfocused CTA border and the focused SAIR border.
     */
    private static final int MAGENTA = 0xFFFF4FD8;   // destaque rosa
    private static final int PURPLE  = 0xFF7A4CFF;   // transição azul → roxo → rosa
    private static final int TEXT_WHITE = 0xFFFFFFFF;

    private FreeTrialWelcomeOverlay() {}

    /**
     * Needs both checks: the field can still point at a dialog that has already left the screen.
     */
    public static boolean isShowing() {
        final Dialog d = showing;
        return d != null && d.isShowing();
    }

    /**
     * Usa {@code onContinue} tanto para o CTA quanto para SAIR/BACK.
     */
    public static void show(final Activity activity, final Runnable onContinue) {
        // Passes the same runnable twice, so CTA, SAIR and BACK all run onContinue, and the shared
        // finished flag lets it run only once.
        show(activity, onContinue, onContinue);
    }

    public static void show(final Activity activity, final Runnable onContinue, final Runnable onCloseToLogin) {
        // With no usable activity no dialog is built and onContinue runs at once on the calling
        // thread, while onCloseToLogin is never called.
        if (activity == null || activity.isFinishing()) {
            if (onContinue != null) onContinue.run();
            return;
        }
        // Re-posts the whole call, so the activity check above runs again on the main thread
        // before any view is created.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override public void run() {
                    show(activity, onContinue, onCloseToLogin);
                }
            });
            return;
        }

        // Any dialog from an earlier call is removed without its callbacks, so only this call's
        // callbacks can fire from here on.
        dismissQuiet();

        final float density = activity.getResources().getDisplayMetrics().density;

        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Clamped to 1 so the size ratios below never work from a zero metric.
        final int screenW = Math.max(dm.widthPixels, 1);
        final int screenH = Math.max(dm.heightPixels, 1);

        // Coluna com ~50% da largura da tela — não ocupa a tela inteira.
        final int desiredCardW = Math.round(screenW * 0.50f);
        // Capped by 92% of the screen and by 520dp. Example at 1920px and density 2: desired 960,
        // caps 1766 and 1040, so the width is 960. At 720px it is min(360, 662) = 360.
        final int cardWidth = Math.min(desiredCardW,
                Math.round(Math.min(screenW * 0.92f, 520f * density)));

        final FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);

        // Coluna vertical: arte + CTA + Sair.
        final LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        final int pH = dp(density, 12);
        final int pV = dp(density, 8);
        column.setPadding(pH, pV, pH, pV);
        column.setBackgroundColor(Color.TRANSPARENT);
        column.setFocusable(false);

        // Arte FIT_CENTER com altura máxima limitada; os botões mantêm altura fixa pensada para D-pad.
        final ImageView art = new ImageView(activity);
        // Looks up the drawable by name at run time; a 0 result means it is absent, and then the
        // column holds only the buttons.
        final int artId = activity.getResources().getIdentifier(
                "bg_free_trial_welcome", "drawable", activity.getPackageName());
        if (artId != 0) {
            art.setImageResource(artId);
            art.setAdjustViewBounds(true);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            art.setBackgroundColor(Color.TRANSPARENT);
            // Example at 1080px height and density 2: min(454, 560) gives a 454px limit, while
            // FIT_CENTER with adjusted bounds keeps the aspect ratio.
            art.setMaxHeight(Math.min(Math.round(screenH * 0.42f), Math.round(280f * density)));
            final LinearLayout.LayoutParams artLp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            artLp.gravity = Gravity.CENTER_HORIZONTAL;
            column.addView(art, artLp);
        } else {
            Log.w(TAG, "drawable bg_free_trial_welcome missing");
        }
        // Applied even when the image is not added, so it never competes for D-pad focus.
        art.setFocusable(false);
        art.setClickable(false);

        // CTA focável.
        final TextView cta = new TextView(activity);
        cta.setText("▶  COMEÇAR A ASSISTIR AGORA");
        cta.setTextColor(TEXT_WHITE);
        cta.setTypeface(Typeface.DEFAULT_BOLD);
        cta.setGravity(Gravity.CENTER);
        cta.setSingleLine(true);
        cta.setIncludeFontPadding(false);
        cta.setFocusable(true);
        cta.setFocusableInTouchMode(true);
        cta.setClickable(true);
        cta.setContentDescription("Começar a assistir agora");
        // A generated id is needed because the nextFocus calls below refer to the buttons by id; a
        // failure here leaves the default focus search in place.
        try {
            cta.setId(View.generateViewId());
        } catch (Throwable ignored) {}
        applyCtaBg(cta, density, false);
        // Scales with the column width within 12–15sp: 960px gives 17.45, clamped to 15; 360px
        // gives 6.5, clamped to 12.
        final float ctaTextSp = Math.max(12f, Math.min(15f, cardWidth / 55f));
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, ctaTextSp);
        // Because 44 × density is always larger than 42dp, the height works out to about 44dp.
        final int ctaH = Math.max(dp(density, 42), Math.round(44f * density));
        final LinearLayout.LayoutParams ctaLp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ctaH);
        ctaLp.topMargin = dp(density, 14);
        ctaLp.leftMargin = dp(density, 6);
        ctaLp.rightMargin = dp(density, 6);
        column.addView(cta, ctaLp);

        // Botão SAIR — focável, texto claro, fundo glass translúcido.
        final TextView exitBtn = new TextView(activity);
        exitBtn.setText("SAIR");
        exitBtn.setTextColor(0xFFE8EEF8);
        exitBtn.setTypeface(Typeface.DEFAULT_BOLD);
        exitBtn.setGravity(Gravity.CENTER);
        exitBtn.setSingleLine(true);
        exitBtn.setIncludeFontPadding(false);
        exitBtn.setFocusable(true);
        exitBtn.setFocusableInTouchMode(true);
        exitBtn.setClickable(true);
        exitBtn.setContentDescription("Sair");
        try {
            exitBtn.setId(View.generateViewId());
        } catch (Throwable ignored) {}
        applyExitBg(exitBtn, density, false);
        // Kept 2sp below the CTA text with an 11sp floor, so a 12sp CTA gives 11sp here.
        exitBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(11f, ctaTextSp - 2f));
        final int exitH = Math.max(dp(density, 34), Math.round(36f * density));
        // Example at 960px wide and density 2: min(403, 320) gives a 320px button.
        final int exitW = Math.min(Math.round(cardWidth * 0.42f), dp(density, 160));
        final LinearLayout.LayoutParams exitLp =
                new LinearLayout.LayoutParams(exitW, exitH);
        exitLp.gravity = Gravity.CENTER_HORIZONTAL;
        exitLp.topMargin = dp(density, 10);
        exitLp.bottomMargin = dp(density, 2);
        column.addView(exitBtn, exitLp);

        // Each focus change builds a new background, so the focused gradient follows the D-pad
        // highlight.
        cta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                applyCtaBg(cta, density, hasFocus);
            }
        });
        exitBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                applyExitBg(exitBtn, density, hasFocus);
            }
        });

        // Loop D-pad quando só existem estes 2 botões.
        try {
            // Down moves from the CTA to SAIR and up moves back; every other direction points at
            // the button itself, so focus cannot leave the dialog.
            cta.setNextFocusDownId(exitBtn.getId());
            cta.setNextFocusUpId(cta.getId());
            cta.setNextFocusLeftId(cta.getId());
            cta.setNextFocusRightId(cta.getId());
            exitBtn.setNextFocusUpId(cta.getId());
            exitBtn.setNextFocusDownId(exitBtn.getId());
            exitBtn.setNextFocusLeftId(exitBtn.getId());
            exitBtn.setNextFocusRightId(exitBtn.getId());
        } catch (Throwable ignored) {}

        // Sem fundo de card: só a coluna centralizada envolvendo a arte e os botões.
        root.addView(column, new FrameLayout.LayoutParams(
                cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // A one-element array gives the anonymous classes a shared mutable flag: the first
        // finishing path sets it and later ones return at once.
        final boolean[] finished = {false};

        final Runnable finishContinue = new Runnable() {
            @Override public void run() {
                if (finished[0]) return;
                finished[0] = true;
                Log.i(TAG, "CTA — continuar (teste já ativo)");
                // dismissQuiet removes the dismiss listener before closing, so the onDismiss path
                // below does not run finishClose afterwards.
                dismissQuiet();
                if (onContinue != null) {
                    try {
                        onContinue.run();
                    } catch (Throwable t) {
                        Log.w(TAG, "onContinue: " + t.getMessage());
                    }
                }
            }
        };

        final Runnable finishClose = new Runnable() {
            @Override public void run() {
                if (finished[0]) return;
                finished[0] = true;
                Log.i(TAG, "SAIR/BACK — login (não cancela teste)");
                dismissQuiet();
                // With no login callback given, SAIR and BACK fall back to the continue callback.
                final Runnable cb = onCloseToLogin != null ? onCloseToLogin : onContinue;
                if (cb != null) {
                    try {
                        cb.run();
                    } catch (Throwable t) {
                        Log.w(TAG, "onClose: " + t.getMessage());
                    }
                }
            }
        };

        cta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishContinue.run(); }
        });

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishClose.run(); }
        });

        final View.OnKeyListener ctaKeys = new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release. Returning true consumes the event, and the finished
                // flag stops a second run if a click also arrives.
                if (event.getAction() != KeyEvent.ACTION_UP) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    finishContinue.run();
                    return true;
                }
                return false;
            }
        };
        final View.OnKeyListener exitKeys = new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_UP) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    finishClose.run();
                    return true;
                }
                return false;
            }
        };
        cta.setOnKeyListener(ctaKeys);
        exitBtn.setOnKeyListener(exitKeys);

        // Full-screen translucent theme, so the window covers the activity with no title bar.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // BACK is caught by the key listener below before any cancel happens, and outside touches
        // never close the dialog.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(root);

        // BACK (hardware/TV): trata como «Sair» → login.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP keeps the press from running twice; the down event
                // returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    finishClose.run();
                    return true;
                }
                return false;
            }
        });

        // Clears showing only while it still refers to this dialog, so a newer one is not lost. A
        // dismissal not caused by a finishing path, such as an outside dismiss, still runs the
        // close path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                if (showing == dialog) showing = null;
                // garante que não fique travado sem ação (ex.: dismiss externo)
                if (!finished[0]) {
                    finishClose.run();
                }
            }
        });

        final Window w = dialog.getWindow();
        if (w != null) {
            // Fills the screen so the root FrameLayout can center the column; the transparent
            // background and zero dim keep the activity visible behind it.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setGravity(Gravity.CENTER);
            // Sem dim — só a arte e os botões.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            try {
                w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setDimAmount(0f);
            } catch (Throwable ignored) {}
        }

        // Set before show so that isShowing inside ensureFocus sees this dialog. If show throws,
        // the field is reset and the close path runs so the caller is not left waiting.
        showing = dialog;
        try {
            dialog.show();
        } catch (Throwable t) {
            Log.w(TAG, "show: " + t.getMessage());
            showing = null;
            finishClose.run();
            return;
        }

        // Posted four times — through the CTA's queue, the next main loop pass, and after 80 and
        // 200 ms — because focus may not hold on the first try. Each run stops once the dialog is
        // gone and repaints the focused style in case no focus change fired.
        final Runnable ensureFocus = new Runnable() {
            @Override public void run() {
                if (!isShowing()) return;
                cta.requestFocus();
                applyCtaBg(cta, density, true);
            }
        };
        cta.post(ensureFocus);
        MAIN.post(ensureFocus);
        MAIN.postDelayed(ensureFocus, 80);
        MAIN.postDelayed(ensureFocus, 200);

        Log.i(TAG, "pop-up 3 dias exibido (sem card/dim — arte + botões)");
    }

    /** Fecha sem disparar callbacks. */
    public static void dismissQuiet() {
        // Clears the field before dismissing, so a later isShowing returns false even if dismiss
        // throws.
        final Dialog d = showing;
        showing = null;
        if (d == null) return;
        try {
            // Removing the listener first is what keeps this close silent: otherwise onDismiss
            // would run finishClose.
            d.setOnDismissListener(null);
            if (d.isShowing()) d.dismiss();
        } catch (Throwable ignored) {}
    }

    /** CTA azul→roxo→rosa focado; gradiente escuro translúcido quando não focado. */
    private static void applyCtaBg(TextView v, float d, boolean focused) {
        // A new drawable on each call, so the two buttons never share mutable drawable state.
        final GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(22f * d);
        g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        if (focused) {
            g.setColors(new int[]{ CYAN, PURPLE, MAGENTA });
            g.setStroke(Math.max(2, dp(d, 2)), TEXT_WHITE);
        } else {
            // Semi-transparent dark gradient with alpha 0xCC, outlined in a thin cyan border when
            // not focused.
            g.setColors(new int[]{ 0xCC1A2848, 0xCC241838, 0xCC2A1430 });
            g.setStroke(Math.max(1, dp(d, 1)), CYAN);
        }
        v.setBackground(g);
        v.setTextColor(TEXT_WHITE);
        try {
            // Clears the default elevation animator on state changes; the try keeps this from
            // failing on platforms that lack it.
            v.setStateListAnimator(null);
        } catch (Throwable ignored) {}
    }

    /** Botão {@code SAIR} — glass escuro com contorno; borda ciano quando focado. */
    private static void applyExitBg(TextView v, float d, boolean focused) {
        final GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(18f * d);
        if (focused) {
            // When focused, a darker fill with a thicker cyan border and white text; otherwise a
            // faint fill, half-transparent cyan border and light gray text.
            g.setColor(0xAA141A28);
            g.setStroke(Math.max(2, dp(d, 2)), CYAN);
            v.setTextColor(TEXT_WHITE);
        } else {
            g.setColor(0x33101828);
            g.setStroke(Math.max(1, dp(d, 1)), 0x8832D8FF);
            v.setTextColor(0xFFE8EEF8);
        }
        v.setBackground(g);
        try {
            v.setStateListAnimator(null);
        } catch (Throwable ignored) {}
    }

    private static int dp(float density, int dp) {
        // Rounds dp to pixels, e.g. 12dp at density 1.5 gives 18px.
        return Math.round(dp * density);
    }
}
