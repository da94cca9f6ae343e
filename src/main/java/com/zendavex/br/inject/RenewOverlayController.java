/*
 * Builds a full-screen renewal panel, attaches it directly to the activity's decor view, and
 * drives code redemption from it. show() assembles a header with a back button, a three-cell
 * summary of plan, account and expiry, a numeric code field with a Recarregar button, and a help
 * footer. It then leaves only those three controls focusable and links them into a closed D-pad
 * chain. startRenew() checks the code, redeems it and logs in again on a single background
 * executor, then posts the result to the main handler, which re-enables the form and refreshes the
 * summary. Static flags track whether the panel is open, whether a redemption is running and
 * whether the keyboard was requested.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Painel de Renovação: sobrepõe à decor view um formulário para aplicar
 * um código de recarga à conta atual e mostra plano, conta e validade.
 */
public final class RenewOverlayController {

    private static final String TAG = "XPlayRenew";
    /**
     * Main-thread handler. Redemption results are posted through it so view changes happen on the
     * UI thread, and the delayed keyboard opener is scheduled on it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so redemption network work runs off the UI thread and tasks run one
     * after another, never in parallel. It is static and not shut down anywhere in this class.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet in startRenew, so a tap while a redemption is running is ignored.
     * It is cleared on each exit path of the worker and whenever the panel is hidden.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean(false);
    /**
     * True from showIme until hideIme or a panel close. Key handlers combine it with the measured
     * window frame to decide whether Back, select and arrow keys belong to the keyboard or to
     * panel navigation.
     */
    private static final AtomicBoolean imeOpen = new AtomicBoolean(false);
    /**
     * Volatile so that callers reading isPanelOpen or handleBackPressed see the latest write. It
     * becomes true in show() and false in both hide paths or when building the panel fails.
     */
    private static volatile boolean panelOpen = false;

    /**
     * Views are identified by string tags rather than ids, so any handler can find them again from
     * the decor view with findViewWithTag. findViewWithTag returns the first match, so each tag
     * must stay unique within the window.
     */
    private static final String TAG_PANEL_ROOT = "xplay_recarregar_panel";
    private static final String TAG_INPUT = "xplay_recarregar_input";
    private static final String TAG_BTN = "xplay_recarregar_btn";
    private static final String TAG_MSG = "xplay_recarregar_msg";
    private static final String TAG_CLOSE = "xplay_recarregar_close";
    private static final String TAG_INFO_PANEL = "xplay_renew_info_panel";
    private static final String TAG_PLAN_NAME = "xplay_renew_plan_name";
    private static final String TAG_PLAN_USER = "xplay_renew_plan_user";
    private static final String TAG_PLAN_EXP = "xplay_renew_plan_exp";
    private static final String TAG_PLAN_DAYS = "xplay_renew_plan_days";
    private static final String TAG_ENTRY = "xplay_recarregar_entry";

    /**
     * Preferences file read for the stored user name, the password and the cached expiry fields.
     */
    private static final String PREFS = "LoginPrefs";

    /**
     * Palette shared by the panel background, cards, field outline, buttons, muted and soft text,
     * and dividers.
     */
    private static final int BG = 0xFF070B16;
    private static final int PANEL_BG = 0xFF0E1526;
    private static final int PANEL_STROKE = 0x66A78BFA;
    private static final int FIELD_BG = 0xFF121A2C;
    private static final int PURPLE = 0xFFC084FF;
    private static final int PURPLE_BTN = 0xFF7C3AED;
    private static final int PURPLE_BTN_FOCUS = 0xFF9333EA;
    private static final int TEXT_SOFT = 0xFFD1D5DB;
    private static final int TEXT_MUTED = 0xFF9CA3AF;
    private static final int DIVIDER = 0x33A78BFA;

    private RenewOverlayController() {
    }

    /**
     * Lets outside code ask whether the panel is currently considered open.
     */
    public static boolean isPanelOpen() {
        return panelOpen;
    }

    /**
     * Back hook for the host activity. It returns false when the panel is not open, so the caller
     * keeps its normal back behaviour. Otherwise it always returns true, after handleBack has
     * either hidden the keyboard or closed the panel.
     */
    public static boolean handleBackPressed(Activity a) {
        if (!panelOpen) return false;
        return handleBack(a);
    }

    /**
     * Resets the shared flags and drops the pending keyboard opener without touching any view, so
     * it works where no activity is at hand. The panel view itself stays attached until hidePanel
     * or a new show() removes it.
     */
    public static void hide() {
        panelOpen = false;
        inProgress.set(false);
        imeOpen.set(false);
        cancelImeOpeners();
    }

    /**
     * Full close. The flags are cleared first so a queued keyboard opener returns early instead of
     * reopening the keyboard. Other controllers are then notified. After that the keyboard is
     * hidden, the panel removed, legacy side-panel copies cleared and the side-panel title reset.
     */
    public static void hidePanel(Activity a) {
        panelOpen = false;
        inProgress.set(false);
        cancelImeOpeners();
        imeOpen.set(false);
        // Each external notification is wrapped on its own, so a failure in one still lets the
        // rest of the close run.
        try { VodCatalogController.noteOverlayBackConsumed(); } catch (Throwable ignored) {}
        try { ProfileHubController.onSideChildClosed(a); } catch (Throwable ignored) {}
        // The flag resets above still happen for a null activity; only the view work below needs
        // one.
        if (a == null) return;
        try {
            View decor = a.getWindow().getDecorView();
            View input = decor.findViewWithTag(TAG_INPUT);
            // The keyboard is hidden while the field is still attached, so its window token can be
            // used for the hide request.
            hideIme(a, input, false);

            // Removal goes through the panel's actual parent, which is the decor view when show()
            // attached it.
            View panel = decor.findViewWithTag(TAG_PANEL_ROOT);
            if (panel != null && panel.getParent() instanceof ViewGroup) {
                ((ViewGroup) panel.getParent()).removeView(panel);
            }
            clearSidePanelLegacy(a);
            // Passing false clears and hides the side-panel title and keeps its body, QR image and
            // action button hidden.
            lockPanelLayout(a, false);

            // Devolve o foco ao item Renovação do menu (sem tocar no menu).
            View btn = decor.findViewWithTag("xplay_btn_renovacao");
            if (btn != null) btn.requestFocus();
        } catch (Throwable t) {
            Log.w(TAG, "hidePanel", t);
        }
    }

    /** Back/Esc: se houver teclado, apenas esconde o IME e volta o foco ao campo. */
    private static boolean handleBack(Activity a) {
        // Always reports the key as consumed, even without an activity, so Back does not fall
        // through while this path runs. It works in two stages: with the keyboard believed or
        // measured to be open, only the keyboard is hidden and focus goes back to the field;
        // otherwise the panel closes.
        if (a == null) return true;
        View input = null;
        // The lookup is guarded; a null input is still accepted by hideIme, which then takes the
        // decor view's window token.
        try { input = a.getWindow().getDecorView().findViewWithTag(TAG_INPUT); } catch (Throwable ignored) {}
        // Both signals are checked: imeOpen only records requests made through showIme, while the
        // measured frame also catches a keyboard shown by other means.
        if (imeOpen.get() || isSoftKeyboardVisible(a)) {
            // returnDpadTarget true makes hideIme post a focus request back to the field. The
            // direct request right after covers the current frame.
            hideIme(a, input, true);
            if (input != null) { try { input.requestFocus(); } catch (Throwable ignored2) {} }
            return true;
        }
        // hideIme runs even with no keyboard detected, so any delayed opener is cancelled before
        // the panel is removed.
        hideIme(a, input, false);
        hidePanel(a);
        return true;
    }

    public static void ensureMenuEntry(Activity activity) {
        // intencionalmente vazio
    }

    public static void prefetch(Activity activity) {
        // No-op.
    }

    /** Monta o painel de Renovação sobre a decor view. */
    public static void show(Activity activity) {
        // A null or finishing activity is ignored. Otherwise the whole panel is rebuilt on each
        // call: an old panel is removed first so two never stack. Any failure while building
        // resets panelOpen and shows a toast.
        if (activity == null || activity.isFinishing()) return;

        // Fecha outros modais antes de abrir esta aba.
        try { FavoriteTeamController.hidePanel(activity); } catch (Throwable ignored) {}
        try { NetworkProtectionController.hidePanel(activity); } catch (Throwable ignored) {}
        try { PedidosController.hidePanel(activity); } catch (Throwable ignored) {}

        try {
            View decor = activity.getWindow().getDecorView();
            // The panel is added as a direct child of the decor view, which must be a ViewGroup.
            // If it is not, the method returns before panelOpen is touched.
            if (!(decor instanceof ViewGroup)) return;
            ViewGroup root = (ViewGroup) decor;

            // A panel left from an earlier show() is removed by tag before the new one is built.
            View old = root.findViewWithTag(TAG_PANEL_ROOT);
            if (old != null && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }

            // Also removes copies placed inside the side menu's content container under the same
            // root tag.
            clearSidePanelLegacy(activity);
            // Set before the views are built, so the key handlers attached below already see the
            // panel as open.
            panelOpen = true;
            imeOpen.set(false);

            final float dens = activity.getResources().getDisplayMetrics().density;
            final int sw = activity.getResources().getDisplayMetrics().widthPixels;
            final int gutterMain = Math.round(14f * dens);
            // The content column takes 85% of the screen width, but never less than 18dp padding
            // per side. Example: 1920px wide at density 2 gives innerW 1632 and (1920-1632)/2 =
            // 144px. That is larger than the 36px minimum, so each side gets 144px of padding.
            int innerW = Math.round(sw * 0.85f);
            int sidePad = Math.max(Math.round(18f * dens), (sw - innerW) / 2);

            // Raiz da aba: coluna centralizada com header, info, formulário e rodapé.
            final FrameLayout panel = new FrameLayout(activity);
            panel.setTag(TAG_PANEL_ROOT);
            // A clickable opaque root consumes touches, so they do not reach the screen underneath
            // the overlay.
            panel.setClickable(true);
            panel.setFocusable(true);
            // These focus flags last only until lockRenewFocusTargets runs. That call clears
            // focusability on every view except the three controls, this root included.
            panel.setFocusableInTouchMode(false);
            panel.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            panel.setBackgroundColor(BG);

            // Back/Esc no painel fecha o painel ou esconde o teclado.
            panel.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events act, so one press of Back triggers a single close or
                // keyboard hide.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    return handleBack(activity);
                }
                return false;
            });

            final LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setFocusable(false);
            col.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(sidePad, gutterMain, sidePad, gutterMain);

            // 1) Header local (Voltar | logo separador ícone Renovação)
            LinearLayout header = buildHeader(activity, dens);
            // The header goes first in the vertical column, full width, and its height follows its
            // content.
            col.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 2) Info panel (gap 14dp do header)
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            l.topMargin = Math.round(14f * dens);
            col.addView(buildInfoPanel(activity, dens), l);

            // 3) Formulário + status + botão (gap 16dp do info panel)
            l = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            l.topMargin = Math.round(16f * dens);
            col.addView(buildCodeForm(activity, dens), l);

            // 4) Espaço expansível com o rodapé centralizado verticalmente
            LinearLayout footerOuter = new LinearLayout(activity);
            footerOuter.setOrientation(LinearLayout.VERTICAL);
            footerOuter.setFocusable(false);
            footerOuter.setGravity(Gravity.CENTER_VERTICAL);
            View spacerTop = new View(activity);
            spacerTop.setFocusable(false);
            footerOuter.addView(spacerTop, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout footerInner = buildFooter(activity, dens);
            footerOuter.addView(footerInner, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View spacerBot = new View(activity);
            spacerBot.setFocusable(false);
            footerOuter.addView(spacerBot, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // Zero height with weight 1 makes the footer area take all the column height left
            // after the form. The two weighted spacers inside it centre the footer vertically in
            // that space.
            col.addView(footerOuter, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            panel.addView(col, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The panel fills the decor view and is added last, so it draws above the existing
            // content.
            root.addView(panel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Order matters. Focusability is first stripped from everything except the back
            // button, field and Recarregar button, and then those three get explicit next-focus
            // ids. refreshPlanPanel runs only after root.addView because it looks the panel up
            // through the decor view.
            lockRenewFocusTargets(panel);
            wireRenewFocusChain(panel);
            refreshPlanPanel(activity);

            // Initial focus goes to the back button, or to Recarregar if the back button is not
            // found.
            View closeBtn = panel.findViewWithTag(TAG_CLOSE);
            if (closeBtn != null) closeBtn.requestFocus();
            else {
                View btn = panel.findViewWithTag(TAG_BTN);
                if (btn != null) btn.requestFocus();
            }
        } catch (Throwable t) {
            Log.e(TAG, "show", t);
            // Clears the open flag so the host's back handling works normally again after a failed
            // build.
            panelOpen = false;
            try { Toast.makeText(activity, "Não foi possível abrir Renovação.", Toast.LENGTH_SHORT).show(); }
            catch (Throwable ignored) {}
        }
    }

    // --- Header -------------------------------------------------------------

    private static LinearLayout buildHeader(final Activity activity, final float dens) {
        // Builds the header row. A pill-shaped back button sits at the left, and a weighted spacer
        // pushes the logo, a thin separator, an icon and the title to the right edge.
        final LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        final TextView btnX8 = new TextView(activity);
        btnX8.setTag(TAG_CLOSE);
        btnX8.setText("  Voltar");
        btnX8.setTextColor(0xFFFFFFFF);
        btnX8.setTypeface(Typeface.DEFAULT_BOLD);
        btnX8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        btnX8.setGravity(Gravity.CENTER_VERTICAL);
        btnX8.setFocusable(true);
        btnX8.setClickable(true);
        btnX8.setCompoundDrawablePadding(Math.round(6f * dens));
        try {
            // Icons are looked up by resource name at runtime. A zero id means the drawable is not
            // in the package, and the button stays text only.
            int icCancel = activity.getResources().getIdentifier("ic_arrow_back_black_24",
                    "drawable", activity.getPackageName());
            if (icCancel != 0) {
                // mutate() gives this button its own drawable state, so the white tint does not
                // change other users of the same resource.
                android.graphics.drawable.Drawable d = activity.getResources().getDrawable(icCancel).mutate();
                d.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                int iconPx = Math.round(18f * dens);
                // Drawables passed to setCompoundDrawables need explicit bounds. This sizes the
                // arrow to 18dp square.
                d.setBounds(0, 0, iconPx, iconPx);
                btnX8.setCompoundDrawables(d, null, null, null);
            }
        } catch (Throwable ignored) {}
        btnX8.setPadding(Math.round(16f * dens), Math.round(8f * dens),
                Math.round(16f * dens), Math.round(8f * dens));
        styleBackBtn(btnX8, dens, false);
        // The pill is restyled on every focus change, so the focused state is visible when
        // navigating with a remote.
        btnX8.setOnFocusChangeListener((v, hasFocus) -> styleBackBtn((TextView) v, dens, hasFocus));
        btnX8.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { handleBack(activity); }
        });
        btnX8.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back and Esc close through handleBack. Select keys click. Down jumps to the code
                // field. Left, Right and Up are consumed, so focus cannot leave the button
                // sideways or upward.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    return handleBack(activity);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View input = activity.getWindow().getDecorView().findViewWithTag(TAG_INPUT);
                    // If the field is not found, Down is not consumed and falls to the framework's
                    // own focus search.
                    if (input != null) {
                        try { input.requestFocus(); } catch (Throwable ignored) {}
                        return true;
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    v.performClick();
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP;
            }
        });
        // The button gets an id so next-focus links elsewhere can refer to it.
        if (btnX8.getId() == View.NO_ID) btnX8.setId(View.generateViewId());
        header.addView(btnX8, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View headerSpacer = new View(activity);
        headerSpacer.setFocusable(false);
        // Zero-width spacer with weight 1 absorbs the free width, so the logo group sits at the
        // right end.
        header.addView(headerSpacer, new LinearLayout.LayoutParams(
                0, 1, 1f));

        ImageView brandLogo = new ImageView(activity);
        brandLogo.setFocusable(false);
        brandLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            int logoRes = activity.getResources().getIdentifier("logo_xplay_login",
                    "drawable", activity.getPackageName());
            if (logoRes != 0) brandLogo.setImageResource(logoRes);
        } catch (Throwable ignored) {}
        // The logo gets a fixed 100 by 32dp box and FIT_CENTER keeps its aspect ratio inside it.
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
                Math.round(100f * dens), Math.round(32f * dens));
        header.addView(brandLogo, logoLp);

        View vSep = new View(activity);
        vSep.setBackgroundColor(0x44FFFFFF);
        LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(
                Math.round(1.5f * dens), Math.round(24f * dens));
        sepLp.leftMargin = Math.round(12f * dens);
        sepLp.rightMargin = Math.round(12f * dens);
        header.addView(vSep, sepLp);

        ImageView hdrIcon = new ImageView(activity);
        hdrIcon.setFocusable(false);
        hdrIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            int moneyRes = activity.getResources().getIdentifier("ic_hdr_money",
                    "drawable", activity.getPackageName());
            // Falls back to a second icon name when the first drawable is not in the package. The
            // header icon stays empty when neither exists.
            if (moneyRes == 0) moneyRes = activity.getResources().getIdentifier("ic_end_money",
                    "drawable", activity.getPackageName());
            if (moneyRes != 0) hdrIcon.setImageResource(moneyRes);
        } catch (Throwable ignored) {}
        header.addView(hdrIcon, new LinearLayout.LayoutParams(
                Math.round(26f * dens), Math.round(26f * dens)));

        TextView hdrTitle = new TextView(activity);
        hdrTitle.setText("Renovação");
        hdrTitle.setTextColor(0xFFFFFFFF);
        hdrTitle.setTypeface(Typeface.DEFAULT_BOLD);
        hdrTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        hdrTitle.setFocusable(false);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.leftMargin = Math.round(8f * dens);
        header.addView(hdrTitle, titleLp);
        return header;
    }

    /**
     * A new rounded background is built on each call instead of changing a shared one. The focused
     * state gets a thicker purple stroke and a tinted fill; the idle state gets a thin translucent
     * white outline.
     */
    private static void styleBackBtn(TextView btn, float dens, boolean focused) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(22f * dens);
        if (focused) {
            bg.setColor(0x332563EB);
            bg.setStroke(Math.round(2f * dens), 0xFFC084FF);
        } else {
            bg.setColor(0x22121828);
            bg.setStroke(Math.round(1.5f * dens), 0x66FFFFFF);
        }
        btn.setBackground(bg);
        btn.setTextColor(0xFFFFFFFF);
    }

    // --- Info Panel ---------------------------------------------------------

    private static LinearLayout buildInfoPanel(final Activity activity, final float dens) {
        // Builds the summary card: three cells for plan, account and expiry with a days badge,
        // separated by dividers. Values are computed once here from the cached expiry and the
        // stored name. refreshPlanPanel later rewrites the same tagged views in place.
        final LinearLayout panel = new LinearLayout(activity);
        panel.setTag(TAG_INFO_PANEL);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setFocusable(false);
        panel.setPadding(Math.round(14f * dens), Math.round(10f * dens),
                Math.round(14f * dens), Math.round(10f * dens));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12f * dens);
        bg.setColor(PANEL_BG);
        bg.setStroke(Math.round(1.2f * dens), PANEL_STROKE);
        panel.setBackground(bg);

        // Expiry in epoch seconds, or 0 when unknown. Every value derived below treats 0 as
        // unknown: the date and the plan name both show a dash.
        long expSec = readCachedExpSeconds(activity);
        String expText = expSec > 0 ? formatDaysAndDate(expSec) : "—";
        int daysLeft = daysLeft(expSec);
        // The plan label is inferred only from the remaining days, not read from any account
        // field.
        String plano = guessPlanName(daysLeft, expSec);
        // safe() turns the empty string readUsername returns for no account into a dash.
        String user = safe(readUsername(activity));

        panel.addView(infoCell(activity, dens, "ic_hdr_money", "PLANO ATUAL",
                plano, TAG_PLAN_NAME, null, 0),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(vDivider(activity, dens));
        panel.addView(infoCell(activity, dens, "ic_login_user", "CONTA",
                user, TAG_PLAN_USER, null, 0),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(vDivider(activity, dens));
        // The expiry cell gets weight 1.15 against 1 for the others, leaving it slightly more
        // width for the date and the badge.
        panel.addView(infoCell(activity, dens, "ic_clock_black_24dp", "DATA DE VALIDADE",
                expText, TAG_PLAN_EXP, TAG_PLAN_DAYS, daysLeft),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f));
        return panel;
    }

    /**
     * Vertical 1dp by 42dp line with 8dp margins on both sides, used between the summary cells.
     */
    private static View vDivider(Activity a, float dens) {
        View d = new View(a);
        d.setBackgroundColor(DIVIDER);
        d.setFocusable(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.round(1f * dens), Math.round(42f * dens));
        lp.leftMargin = Math.round(8f * dens);
        lp.rightMargin = Math.round(8f * dens);
        d.setLayoutParams(lp);
        return d;
    }

    private static LinearLayout infoCell(Activity activity, float dens,
            String iconName, String label, String value, String valueTag, String badgeTag, int daysLeft) {
        // Builds one summary cell: a purple-tinted icon, then a column holding a small muted label
        // and a bold value. The value view gets valueTag so refreshPlanPanel can find it. A badge
        // is added after the value only when badgeTag is given.
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setFocusable(false);
        cell.setPadding(Math.round(6f * dens), 0, Math.round(6f * dens), 0);

        ImageView ic = new ImageView(activity);
        ic.setFocusable(false);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            // The icon tint is applied only when the drawable resolves, so a missing icon leaves
            // an empty 22dp slot.
            int icRes = activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
            if (icRes != 0) {
                ic.setImageResource(icRes);
                ic.setColorFilter(PURPLE, PorterDuff.Mode.SRC_IN);
            }
        } catch (Throwable ignored) {}
        LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams(
                Math.round(22f * dens), Math.round(22f * dens));
        icLp.rightMargin = Math.round(10f * dens);
        cell.addView(ic, icLp);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setFocusable(false);

        TextView lab = new TextView(activity);
        lab.setText(label);
        lab.setTextColor(TEXT_MUTED);
        lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        lab.setTypeface(Typeface.DEFAULT_BOLD);
        lab.setLetterSpacing(0.04f);
        lab.setFocusable(false);
        col.addView(lab);

        LinearLayout valRow = new LinearLayout(activity);
        valRow.setOrientation(LinearLayout.HORIZONTAL);
        valRow.setGravity(Gravity.CENTER_VERTICAL);
        valRow.setFocusable(false);
        LinearLayout.LayoutParams vrLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vrLp.topMargin = Math.round(3f * dens);
        valRow.setLayoutParams(vrLp);

        TextView val = new TextView(activity);
        if (valueTag != null) val.setTag(valueTag);
        // A null value shows a dash, matching the unknown case elsewhere in the panel.
        val.setText(value != null ? value : "—");
        val.setTextColor(0xFFFFFFFF);
        val.setTypeface(Typeface.DEFAULT_BOLD);
        val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        val.setFocusable(false);
        valRow.addView(val, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the expiry cell passes a badge tag, so only it gets the coloured days badge.
        if (badgeTag != null) {
            TextView badge = new TextView(activity);
            badge.setTag(badgeTag);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(Math.round(10f * dens), Math.round(3f * dens),
                    Math.round(10f * dens), Math.round(3f * dens));
            // The badge reads the cached expiry again itself, which decides whether zero days
            // means expired or unknown.
            applyDaysBadge(badge, dens, daysLeft, readCachedExpSeconds(activity));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.leftMargin = Math.round(10f * dens);
            valRow.addView(badge, blp);
        }
        col.addView(valRow);
        cell.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return cell;
    }

    /**
     * Picks the badge text and colour. A known expiry with no days left shows Vencido on red. Zero
     * days with no expiry shows a dash on grey. 1 to 7 days is amber with dark text, and more than
     * 7 is green. Example: daysLeft 5 gives "5 dias" on amber; daysLeft 1 gives "1 dia" on amber.
     */
    private static void applyDaysBadge(TextView badge, float dens, int daysLeft, long expSec) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(14f * dens);
        if (expSec > 0 && daysLeft <= 0) {
            badge.setText("Vencido");
            badge.setTextColor(0xFFFFFFFF);
            bg.setColor(0xFFDC2626);
        } else if (daysLeft <= 0) {
            badge.setText("—");
            badge.setTextColor(0xFFFFFFFF);
            bg.setColor(0xFF374151);
        } else if (daysLeft <= 7) {
            badge.setText(daysLeft == 1 ? "1 dia" : daysLeft + " dias");
            badge.setTextColor(0xFF1A1200);
            bg.setColor(0xFFFBBF24);
        } else {
            badge.setText(daysLeft == 1 ? "1 dia" : daysLeft + " dias");
            badge.setTextColor(0xFFFFFFFF);
            bg.setColor(0xFF16A34A);
        }
        badge.setBackground(bg);
    }

    /**
     * Re-reads the expiry and user name and rewrites the four tagged views in place, so the
     * summary changes without rebuilding the panel. It does nothing when the panel is not
     * attached. It is called after show() attaches the panel and after a successful redemption,
     * and any failure is swallowed.
     */
    private static void refreshPlanPanel(Activity a) {
        if (a == null) return;
        try {
            View panel = a.getWindow().getDecorView().findViewWithTag(TAG_PANEL_ROOT);
            if (panel == null) return;
            long expSec = readCachedExpSeconds(a);
            String expText = expSec > 0 ? formatDaysAndDate(expSec) : "—";
            int daysLeft = daysLeft(expSec);
            TextView exp = (TextView) panel.findViewWithTag(TAG_PLAN_EXP);
            if (exp != null) exp.setText(expText);
            TextView plan = (TextView) panel.findViewWithTag(TAG_PLAN_NAME);
            if (plan != null) plan.setText(guessPlanName(daysLeft, expSec));
            TextView days = (TextView) panel.findViewWithTag(TAG_PLAN_DAYS);
            // Density is read again here because this path has no density parameter.
            if (days != null) applyDaysBadge(days, a.getResources().getDisplayMetrics().density, daysLeft, expSec);
            TextView user = (TextView) panel.findViewWithTag(TAG_PLAN_USER);
            if (user != null) user.setText(safe(readUsername(a)));
        } catch (Throwable ignored) {}
    }

    // --- Formulário central -------------------------------------------------

    private static LinearLayout buildCodeForm(final Activity activity, final float dens) {
        // Builds the code field, status line and Recarregar button, and attaches their key, click,
        // editor and focus handlers. Focus alone never raises the keyboard; only showIme does,
        // started by a click or the select and Enter keys. This lets D-pad users pass through the
        // field without the keyboard appearing.
        final LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setFocusable(false);
        form.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Campo em contorno arredondado com ícone + EditText.
        int pillH = Math.round(70f * dens);
        int btnH = Math.round(48f * dens);

        final LinearLayout fieldWrap = new LinearLayout(activity);
        fieldWrap.setOrientation(LinearLayout.HORIZONTAL);
        fieldWrap.setGravity(Gravity.CENTER_VERTICAL);
        fieldWrap.setFocusable(false);
        fieldWrap.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        int innerPadH = Math.round(14f * dens);
        fieldWrap.setPadding(innerPadH, 0, innerPadH, 0);
        // The outline starts unfocused; the field's focus listener switches it later.
        applyFieldChrome(fieldWrap, dens, false);
        fieldWrap.setMinimumHeight(pillH);

        ImageView fieldIcon = new ImageView(activity);
        fieldIcon.setFocusable(false);
        fieldIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            int fieldIconRes = activity.getResources().getIdentifier("ic_menu_info", "drawable",
                    activity.getPackageName());
            if (fieldIconRes == 0) fieldIconRes = activity.getResources().getIdentifier("ic_end_money",
                    "drawable", activity.getPackageName());
            if (fieldIconRes != 0) {
                fieldIcon.setImageResource(fieldIconRes);
                fieldIcon.setColorFilter(PURPLE, PorterDuff.Mode.SRC_IN);
            }
        } catch (Throwable ignored) {}
        LinearLayout.LayoutParams fiLp = new LinearLayout.LayoutParams(
                Math.round(20f * dens), Math.round(20f * dens));
        fiLp.rightMargin = Math.round(10f * dens);
        fieldWrap.addView(fieldIcon, fiLp);

        final EditText input = new EditText(activity);
        input.setTag(TAG_INPUT);
        input.setHint("Digite o código de recarga");
        input.setHintTextColor(0x88FFFFFF);
        input.setTextColor(0xFFFFFFFF);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        input.setSingleLine(true);
        // Digits only, up to 32 characters. normalizeCode later decides what actually counts as
        // the code.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
        // The keyboard action is Done, which the editor listener below turns into a move to the
        // button.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setClickable(true);
        input.setCursorVisible(true);
        // Stops focus alone from raising the keyboard; showIme opens it explicitly instead.
        input.setShowSoftInputOnFocus(false);
        // A transparent field background leaves the rounded outline on fieldWrap as the only
        // visible border.
        input.setBackgroundColor(0);
        int innerPadV = Math.round(8f * dens);
        input.setPadding(0, innerPadV, 0, innerPadV);

        // Clique na linha (inclui o ícone) abre o teclado.
        final Activity actRef = activity;
        // The row stays non-focusable so D-pad focus lands on the field itself. Taps anywhere on
        // the row, the icon included, still open the keyboard.
        fieldWrap.setClickable(true);
        fieldWrap.setFocusable(false);
        fieldWrap.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showIme(actRef, input);
            }
        });
        fieldWrap.addView(input, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        form.addView(fieldWrap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, pillH));

        // Texto de status: 13sp, gap 8dp
        final TextView msg = new TextView(activity);
        msg.setTag(TAG_MSG);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        msg.setFocusable(false);
        // Hidden until setMsg first shows text, so it takes no space at first.
        msg.setVisibility(View.GONE);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = Math.round(8f * dens);
        form.addView(msg, msgLp);

        // Botão Recarregar: altura 48dp, gap 12dp do status.
        final TextView renewBtn = new TextView(activity);
        // The tag lets show(), lockRenewFocusTargets and wireRenewFocusChain find this button
        // later.
        renewBtn.setTag(TAG_BTN);
        renewBtn.setText("  Recarregar");
        renewBtn.setGravity(Gravity.CENTER);
        renewBtn.setTypeface(Typeface.DEFAULT_BOLD);
        renewBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        renewBtn.setFocusable(true);
        renewBtn.setClickable(true);
        renewBtn.setCompoundDrawablePadding(Math.round(8f * dens));
        try {
            int icRenewRes = activity.getResources().getIdentifier("ic_hdr_reconnect", "drawable",
                    activity.getPackageName());
            // Falls back to a second reconnect icon name; without either, the button shows text
            // only.
            if (icRenewRes == 0) icRenewRes = activity.getResources().getIdentifier("ic_nav_reconnect",
                    "drawable", activity.getPackageName());
            if (icRenewRes != 0) {
                android.graphics.drawable.Drawable rd = activity.getResources().getDrawable(icRenewRes).mutate();
                rd.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                int s = Math.round(18f * dens);
                rd.setBounds(0, 0, s, s);
                renewBtn.setCompoundDrawables(rd, null, null, null);
            }
        } catch (Throwable ignored) {}
        int hp = Math.round(12f * dens);
        renewBtn.setPadding(hp, 0, hp, 0);
        renewBtn.setMinHeight(btnH);
        // The button starts in its idle style; the focus listener below switches it.
        stylePrimaryBtn(renewBtn, dens, false);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, btnH);
        btnLp.topMargin = Math.round(12f * dens);
        form.addView(renewBtn, btnLp);

        renewBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                stylePrimaryBtn((TextView) v, dens, has);
            }
        });
        renewBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // hideIme also cancels any pending delayed opener, so the keyboard cannot come
                // back while the redemption starts.
                hideIme(activity, input, false);
                startRenew(activity, input, renewBtn, msg);
            }
        });
        renewBtn.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Select keys click. Up returns to the field. Left, Right and Down are consumed,
                // so from the button focus can only go back up.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    return handleBack(activity);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    v.performClick();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    try { input.requestFocus(); } catch (Throwable ignored) {}
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            }
        });

        input.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // When the keyboard is on screen, whether by flag or by measurement, select, Enter
                // and arrow keys return false so the keyboard and text field handle them normally.
                // When it is not, select and Enter open it, and arrow keys move focus explicitly
                // instead of moving the cursor.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    return handleBack(activity);
                }
                boolean imeOnScreen = imeOpen.get() || isSoftKeyboardVisible(activity);
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    if (imeOnScreen) return false;
                    showIme(activity, input);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (imeOnScreen) return false;
                    showIme(activity, input);
                    return true;
                }
                // With the keyboard closed every arrow key is consumed. Only Down and Up move
                // focus; Left and Right do nothing.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (imeOnScreen) return false;
                    hideIme(activity, input, false);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        try {
                            renewBtn.setFocusable(true);
                            // If the button refuses focus, the framework's downward search picks
                            // the next view instead.
                            if (!renewBtn.requestFocus()) {
                                View next = input.focusSearch(View.FOCUS_DOWN);
                                if (next != null) next.requestFocus();
                            }
                        } catch (Throwable ignored) {}
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        View up = activity.getWindow().getDecorView().findViewWithTag(TAG_CLOSE);
                        if (up != null) {
                            try { up.requestFocus(); } catch (Throwable ignored) {}
                            return true;
                        }
                    }
                    // Up is consumed even when no back button is found.
                    return true;
                }
                return false;
            }
        });
        // Taps on the field itself open the keyboard, since focus alone does not.
        input.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showIme(activity, input);
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next from the keyboard close it and move focus to the Recarregar
                // button without starting a redemption; the user still has to press the button.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideIme(activity, input, false);
                    try { renewBtn.requestFocus(); } catch (Throwable ignored) {}
                    return true;
                }
                return false;
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The outline stays highlighted while the keyboard is marked as requested, even if
                // the field has lost focus.
                applyFieldChrome(fieldWrap, dens, hasFocus || imeOpen.get());
            }
        });

        // Ids are assigned so the up and down links between field and button can be set.
        // wireRenewFocusChain later sets these links again for the whole chain.
        if (input.getId() == View.NO_ID) input.setId(View.generateViewId());
        if (renewBtn.getId() == View.NO_ID) renewBtn.setId(View.generateViewId());
        input.setNextFocusDownId(renewBtn.getId());
        renewBtn.setNextFocusUpId(input.getId());
        return form;
    }

    /** Contorno fino; ao focar/digitar acende roxo. */
    private static void applyFieldChrome(LinearLayout wrap, float dens, boolean focused) {
        // The stroke is thicker and purple when focused or typing, and thinner and muted
        // otherwise. Example at density 2: 2.2 × 2 = 4.4 rounds to a 4px focused stroke, and 1.4 ×
        // 2 = 2.8 rounds to a 3px idle stroke.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12f * dens);
        bg.setColor(FIELD_BG);
        int strokeW = Math.round((focused ? 2.2f : 1.4f) * dens);
        bg.setStroke(strokeW, focused ? PURPLE : PANEL_STROKE);
        wrap.setBackground(bg);
    }

    private static void stylePrimaryBtn(TextView btn, float dens, boolean focused) {
        // Called on focus change and again when a redemption ends, using isFocused at that moment,
        // so the look of the re-enabled button matches its current focus.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12f * dens);
        if (focused) {
            bg.setColor(PURPLE_BTN_FOCUS);
            bg.setStroke(Math.round(2.5f * dens), 0xFFFFFFFF);
        } else {
            bg.setColor(PURPLE_BTN);
            bg.setStroke(Math.round(1f * dens), 0x44FFFFFF);
        }
        btn.setBackground(bg);
        btn.setTextColor(0xFFFFFFFF);
    }

    // --- Rodapé -------------------------------------------------------------

    private static LinearLayout buildFooter(Activity activity, float dens) {
        // The footer stacks a divider, the guidance block, another divider and the support block.
        // None of it is focusable.
        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setFocusable(false);

        View top = new View(activity);
        top.setBackgroundColor(DIVIDER);
        top.setFocusable(false);
        footer.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(1f * dens)));

        footer.addView(footerBlock(activity, dens, "ic_menu_info",
                "ORIENTAÇÃO DE RECARGA",
                "Insira um código de recarga do XPlay TV e clique em Recarregar. "
                        + "Os dias de serviço restantes serão atualizados automaticamente. "
                        + "Este processo é necessário caso tenha adquirido seu código com um revendedor autorizado."),
                marginTop(dens, 8));

        View mid = new View(activity);
        mid.setBackgroundColor(DIVIDER);
        mid.setFocusable(false);
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(1f * dens));
        midLp.topMargin = Math.round(8f * dens);
        footer.addView(mid, midLp);

        footer.addView(footerBlock(activity, dens, "ic_menu_support",
                "SUPORTE",
                "Se possui alguma dúvida, entre em contato com seu revendedor ou envie uma mensagem para o suporte."),
                marginTop(dens, 8));
        return footer;
    }

    /**
     * Returns full-width, wrap-height params whose top margin converts dp to pixels. Example: 8dp
     * at density 1.5 gives 12px.
     */
    private static LinearLayout.LayoutParams marginTop(float dens, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(dp * dens);
        return lp;
    }

    private static LinearLayout footerBlock(Activity activity, float dens,
            String iconName, String title, String body) {
        // A purple icon sits on the left, pushed 2dp down to line up with the title, followed by a
        // weighted column with a bold title and wrapped body text.
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.HORIZONTAL);
        block.setFocusable(false);

        ImageView ic = new ImageView(activity);
        ic.setFocusable(false);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            int icRes = activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
            if (icRes != 0) {
                ic.setImageResource(icRes);
                ic.setColorFilter(PURPLE, PorterDuff.Mode.SRC_IN);
            }
        } catch (Throwable ignored) {}
        int iconPx = Math.round(18f * dens);
        LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams(iconPx, iconPx);
        icLp.topMargin = Math.round(2f * dens);
        icLp.rightMargin = Math.round(10f * dens);
        block.addView(ic, icLp);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setFocusable(false);

        TextView t = new TextView(activity);
        t.setText(title);
        t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        t.setFocusable(false);
        col.addView(t);

        TextView b = new TextView(activity);
        b.setText(body);
        b.setTextColor(TEXT_SOFT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        // Extra line spacing of about 2dp, added on top of the normal line height.
        b.setLineSpacing(Math.round(2f * dens), 1f);
        b.setFocusable(false);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bLp.topMargin = Math.round(4f * dens);
        col.addView(b, bLp);

        block.addView(col, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return block;
    }

    // --- Foco / layout Side Panel ------------------------------------------

    private static void lockRenewFocusTargets(View panel) {
        // Leaves the back button, field and Recarregar button as the only focusable views in the
        // panel, so the D-pad cannot land on labels, icons or containers. Only the field stays
        // focusable in touch mode, so taps can put the cursor in it.
        if (!(panel instanceof ViewGroup)) return;
        try {
            View close = panel.findViewWithTag(TAG_CLOSE);
            View input = panel.findViewWithTag(TAG_INPUT);
            View btn = panel.findViewWithTag(TAG_BTN);
            if (close != null) {
                close.setFocusable(true);
                close.setFocusableInTouchMode(false);
                close.setClickable(true);
            }
            if (input != null) {
                input.setFocusable(true);
                input.setFocusableInTouchMode(true);
            }
            if (btn != null) {
                btn.setFocusable(true);
                btn.setFocusableInTouchMode(false);
                btn.setClickable(true);
            }
            disableFocusExcept(panel, close, input, btn);
        } catch (Throwable ignored) {}
    }

    private static void disableFocusExcept(View v, View close, View input, View btn) {
        // Recursive walk over the whole subtree. Every view other than the three targets loses
        // focusability. Each group is set to FOCUS_AFTER_DESCENDANTS, so focus searches still
        // reach the targets nested inside non-focusable containers.
        if (v == null) return;
        if (v != close && v != input && v != btn) {
            try {
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
            } catch (Throwable ignored) {}
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            try {
                g.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            } catch (Throwable ignored) {}
            for (int i = 0; i < g.getChildCount(); i++) {
                disableFocusExcept(g.getChildAt(i), close, input, btn);
            }
        }
    }

    /** Fecha o grafo: Voltar ↔ campo ↔ Recarregar. */
    private static void wireRenewFocusChain(View panel) {
        // Sets explicit next-focus ids so every arrow either moves along the vertical chain of
        // back button, field and button or points to the view itself, keeping focus inside the
        // panel. Missing views are skipped: with no field, the back button links straight down to
        // the button. Self-links on Left, Right and at the chain ends make those directions dead
        // ends.
        if (panel == null) return;
        try {
            View close = panel.findViewWithTag(TAG_CLOSE);
            View input = panel.findViewWithTag(TAG_INPUT);
            View btn = panel.findViewWithTag(TAG_BTN);
            // Ids are generated here as well, so the links work even if the builders did not set
            // them.
            if (close != null && close.getId() == View.NO_ID) close.setId(View.generateViewId());
            if (input != null && input.getId() == View.NO_ID) input.setId(View.generateViewId());
            if (btn != null && btn.getId() == View.NO_ID) btn.setId(View.generateViewId());

            if (close != null) {
                int self = close.getId();
                // Example: with all three present, the back button's Down and Forward both point
                // to the field.
                int down = input != null ? input.getId() : (btn != null ? btn.getId() : self);
                close.setNextFocusUpId(self);
                close.setNextFocusDownId(down);
                close.setNextFocusLeftId(self);
                close.setNextFocusRightId(self);
                close.setNextFocusForwardId(down);
            }
            if (input != null) {
                int self = input.getId();
                int up = close != null ? close.getId() : self;
                int down = btn != null ? btn.getId() : self;
                input.setNextFocusUpId(up);
                input.setNextFocusDownId(down);
                input.setNextFocusLeftId(self);
                input.setNextFocusRightId(self);
                input.setNextFocusForwardId(down);
            }
            if (btn != null) {
                int self = btn.getId();
                // The button's Up prefers the field, then the back button, and otherwise points to
                // itself.
                int up = input != null ? input.getId() : (close != null ? close.getId() : self);
                btn.setNextFocusUpId(up);
                btn.setNextFocusDownId(self);
                btn.setNextFocusLeftId(self);
                btn.setNextFocusRightId(self);
                btn.setNextFocusForwardId(self);
            }
        } catch (Throwable ignored) {}
    }

    private static void startRenew(final Activity activity, final EditText input,
            final TextView renewBtn, final TextView msg) {
        // Validation runs on the UI thread before any network work. The entered text is normalised
        // first. An empty result, or one shorter than 8 characters, shows an error and refocuses
        // the field with no network call. Example: a result of 7 characters is rejected locally as
        // incomplete.
        String code = CodeRedeemApiClient.normalizeCode(
                input.getText() != null ? input.getText().toString() : "");
        if (code.isEmpty()) {
            setMsg(msg, "Informe o código de recarga", true);
            try { input.requestFocus(); } catch (Throwable ignored) {}
            return;
        }
        if (code.length() < 8) {
            setMsg(msg, "Código incompleto. Digite o código de recarga.", true);
            try { input.requestFocus(); } catch (Throwable ignored) {}
            return;
        }
        // A stored account name is required. The password may be empty here; it is only needed for
        // the relogin attempts after a successful redemption.
        final String username = readUsername(activity);
        final String password = readPassword(activity);
        if (username == null || username.trim().isEmpty()) {
            setMsg(msg, "Conta atual não encontrada. Faça login novamente.", true);
            return;
        }
        // Atomic claim: a tap while a redemption is running returns silently. The early returns
        // above never touch the flag, so a failed check cannot leave it set.
        if (!inProgress.compareAndSet(false, true)) return;
        // The form is disabled and a pending message shown before the background task starts.
        renewBtn.setEnabled(false);
        renewBtn.setText("  Recarregando…");
        input.setEnabled(false);
        setMsg(msg, "Recarregando…", false);

        // Captured on the UI thread before the hand-off: the device id, the current expiry for the
        // success message, and the density used to restyle the button.
        final String fCode = code;
        final String deviceId = resolveDeviceId(activity);
        final long beforeExpSec = readCachedExpSeconds(activity);
        final float dens = activity.getResources().getDisplayMetrics().density;

        IO.execute(new Runnable() {
            @Override public void run() {
                // Blocking call on the IO thread. It passes the code, device id, the literal
                // "renew", the account name and a null last argument.
                CodeRedeemApiClient.Result rr = CodeRedeemApiClient.redeem(
                        fCode, deviceId, "renew", username, null);

                // If the activity is finishing, only the in-progress flag is released; no view is
                // touched.
                if (activity.isFinishing()) {
                    inProgress.set(false);
                    return;
                }
                // Failure path. On the main thread the flag is released first, then the form is
                // re-enabled and restyled, and an error message is shown. A server message is
                // mapped to user-facing text; with no message a generic one is used.
                if (!rr.ok) {
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            inProgress.set(false);
                            // Checked again on the main thread because the activity may have
                            // started finishing while the post waited in the queue.
                            if (activity.isFinishing()) return;
                            renewBtn.setEnabled(true);
                            renewBtn.setText("  Recarregar");
                            input.setEnabled(true);
                            stylePrimaryBtn(renewBtn, dens, renewBtn.isFocused());
                            String m = rr.message != null
                                    ? UserFacingErrors.forCodeUi(rr.message)
                                    : "Não foi possível ativar o código. Verifique e tente novamente.";
                            setMsg(msg, m, true);
                            try { renewBtn.requestFocus(); } catch (Throwable ignored) {}
                        }
                    });
                    return;
                }

                // Relogin credentials prefer values returned by the server and fall back to the
                // stored name and password. The DNS comes only from the response and is empty when
                // absent.
                final String relogUser = (rr.sigmaUsername != null && !rr.sigmaUsername.trim().isEmpty())
                        ? rr.sigmaUsername.trim() : username.trim();
                final String relogPass = (rr.sigmaPassword != null && !rr.sigmaPassword.trim().isEmpty())
                        ? rr.sigmaPassword.trim() : (password != null ? password : "");
                final String relogDns = rr.serverDns != null ? rr.serverDns.trim() : "";

                boolean loginOk = false;
                // The first login uses the chosen credentials. If it fails or was skipped and a
                // stored password exists, a second attempt uses the stored pair with the same DNS.
                // When the response carried no credentials, both attempts use identical values.
                if (relogPass != null && !relogPass.isEmpty()) {
                    loginOk = CodeRedeemHelper.loginWithSigmaPublic(
                            activity, relogUser, relogPass, relogDns);
                }
                if (!loginOk && password != null && !password.isEmpty()) {
                    loginOk = CodeRedeemHelper.loginWithSigmaPublic(
                            activity, username.trim(), password, relogDns);
                }

                final boolean fLoginOk = loginOk;
                // The new expiry is applied whatever the login result. A returned value above 0 is
                // treated below as an updated expiry and as a success signal.
                final long afterExpSec = CodeRedeemHelper.applyRenewExpiry(activity, rr.expiresAt, rr.days);
                final int fDays = rr.days;

                MAIN.post(new Runnable() {
                    @Override public void run() {
                        inProgress.set(false);
                        if (activity.isFinishing()) return;
                        renewBtn.setEnabled(true);
                        renewBtn.setText("  Recarregar");
                        input.setEnabled(true);
                        stylePrimaryBtn(renewBtn, dens, renewBtn.isFocused());
                        // Only when both the relogin and the expiry update failed is the outcome
                        // reported as partial. The entered code then stays in the field.
                        if (!fLoginOk && afterExpSec <= 0) {
                            setMsg(msg, "Recarga aplicada, mas não foi possível atualizar. Toque em Reconectar.", true);
                            return;
                        }
                        try { input.setText(""); } catch (Throwable ignored) {}
                        // Falls back to the cached expiry when applyRenewExpiry returned nothing
                        // usable.
                        long showExp = afterExpSec > 0 ? afterExpSec : readCachedExpSeconds(activity);
                        setMsg(msg, friendlySuccess(beforeExpSec, showExp, fDays), false);
                        // The adaptive speed overlay is force-hidden before the summary refresh;
                        // failures there are ignored.
                        try { LiveAdaptiveSpeedOverlay.forceHide(activity); } catch (Throwable ignored) {}
                        refreshPlanPanel(activity);
                        // Focus returns to the button so a remote user stays on the form after the
                        // message appears.
                        try { renewBtn.requestFocus(); } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    private static void setMsg(TextView msg, String text, boolean err) {
        // Shows the status line and colours it red for errors and green otherwise. Null text is
        // shown as empty.
        if (msg == null) return;
        msg.setVisibility(View.VISIBLE);
        msg.setText(text == null ? "" : text);
        // #FF6B8A (erro) ou #86EFAC (sucesso)
        msg.setTextColor(err ? 0xFFFF6B8A : 0xFF86EFAC);
    }

    private static String friendlySuccess(long beforeExp, long afterExp, int days) {
        // Added days come from the server count when it is positive. Otherwise, when both expiries
        // are known and the new one is later, they come from the difference rounded to whole days,
        // with a minimum of 1. Example: a difference of 2,595,600 seconds is 30.04 days, which
        // rounds to 30.
        int dias = days > 0 ? days : 0;
        if (dias <= 0 && beforeExp > 0 && afterExp > beforeExp) {
            dias = Math.max(1, (int) Math.round((afterExp - beforeExp) / 86400.0));
        }
        // Total is the remaining days from the new expiry. The message names whichever of the
        // added and total counts are above 0.
        int total = daysLeft(afterExp);
        if (dias > 0 && total > 0) {
            return "Recarga de " + dias + " dia(s) feita. Total agora: " + total
                    + (total == 1 ? " dia." : " dias.");
        }
        if (dias > 0) return "Recarga de " + dias + " dia(s) feita com sucesso.";
        if (total > 0) return "Recarga concluída. Total agora: " + total + " dias.";
        return "Recarga concluída com sucesso.";
    }

    /**
     * Maps remaining days to a label using fixed limits of 10, 40, 100 and 200 days. Example: 35
     * days gives Mensal, 150 gives Semestral, and 0 with a known expiry gives Vencido.
     */
    private static String guessPlanName(int daysLeft, long expSec) {
        if (expSec <= 0) return "—";
        if (daysLeft <= 0) return "Vencido";
        if (daysLeft <= 10) return "Teste / Curto";
        if (daysLeft <= 40) return "Mensal";
        if (daysLeft <= 100) return "Trimestral";
        if (daysLeft <= 200) return "Semestral";
        return "Anual";
    }

    /**
     * Remaining days are rounded up, so any part of a day counts as a full day. An unknown or past
     * expiry gives 0. Example: 36 hours left is 1.5 days, which rounds up to 2.
     */
    private static int daysLeft(long expSec) {
        if (expSec <= 0) return 0;
        long now = System.currentTimeMillis() / 1000L;
        if (expSec <= now) return 0;
        return (int) Math.ceil((expSec - now) / 86400.0);
    }

    /**
     * Null and empty strings both display as a dash.
     */
    private static String safe(String s) {
        return (s == null || s.isEmpty()) ? "—" : s;
    }

    /**
     * Walks the side menu content container from the end, so removing a child does not shift the
     * indexes still to visit. Every child tagged as this panel's root is dropped. Nothing happens
     * when that container id is not in the layout.
     */
    private static void clearSidePanelLegacy(Activity a) {
        try {
            ViewGroup content = findPanelContent(a);
            if (content == null) return;
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                View child = content.getChildAt(i);
                if (child != null && TAG_PANEL_ROOT.equals(child.getTag())) {
                    content.removeViewAt(i);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Side-panel views are found by resource name, and any that are missing are skipped. open
     * decides whether the title reads Renovação and is shown, or is cleared and hidden. The body,
     * QR image and action button are hidden in both cases.
     */
    private static void lockPanelLayout(Activity a, boolean open) {
        try {
            TextView title = findText(a, "txtSidePanelTitle");
            TextView body = findText(a, "txtSidePanelBody");
            View qr = findByName(a, "imgSidePanelQr");
            View btn = findByName(a, "btnSidePanelAction");
            if (title != null) {
                title.setFocusable(false);
                if (open) {
                    title.setText("Renovação");
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setText("");
                    title.setVisibility(View.GONE);
                }
            }
            if (body != null) body.setVisibility(View.GONE);
            if (qr != null) qr.setVisibility(View.GONE);
            if (btn != null) btn.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    private static ViewGroup findPanelContent(Activity a) {
        // Returns null unless the named view exists and is a ViewGroup.
        View v = findByName(a, "sideMenuPanelContent");
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    private static TextView findText(Activity a, String name) {
        // Returns null unless the named view exists and is a TextView.
        View v = findByName(a, name);
        return v instanceof TextView ? (TextView) v : null;
    }

    /**
     * The keyboard counts as shown when the visible window frame ends more than 12% of the decor
     * height above the bottom. Example: in a decor 1080px high, a visible bottom at 700 leaves 380
     * > 129.6, so visible; a bottom at 1040 leaves 40, so not. Screen height is used before
     * layout, and imeOpen if measuring throws.
     */
    private static boolean isSoftKeyboardVisible(Activity a) {
        if (a == null) return false;
        try {
            View decor = a.getWindow().getDecorView();
            android.graphics.Rect r = new android.graphics.Rect();
            decor.getWindowVisibleDisplayFrame(r);
            int screenH = decor.getHeight();
            if (screenH <= 0) screenH = a.getResources().getDisplayMetrics().heightPixels;
            return (screenH - r.bottom) > screenH * 0.12f;
        } catch (Throwable ignored) {
            return imeOpen.get();
        }
    }

    /**
     * The latest keyboard opener, kept so it can be removed from the main handler before it fires.
     * Volatile because showIme, hideIme and the hide paths all swap it.
     */
    private static volatile Runnable pendingImeOpener;

    /**
     * Clears the slot and removes that runnable from MAIN only. A copy queued through the view
     * still runs, but returns early once imeOpen is false.
     */
    private static void cancelImeOpeners() {
        Runnable prev = pendingImeOpener;
        pendingImeOpener = null;
        if (prev != null) {
            try { MAIN.removeCallbacks(prev); } catch (Throwable ignored) {}
        }
    }

    private static void hideIme(Activity a, View anchor, boolean returnDpadTarget) {
        // The pending opener is cancelled and the flag cleared first, so a queued opener cannot
        // show the keyboard again after this hide.
        cancelImeOpeners();
        imeOpen.set(false);
        try {
            InputMethodManager imm =
                    (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Uses the anchor's window token, or the decor view's if the anchor is null or
                // detached. Without any token no hide request is sent.
                android.os.IBinder token = null;
                if (anchor != null) token = anchor.getWindowToken();
                if (token == null && a != null && a.getWindow() != null) {
                    View decor = a.getWindow().getDecorView();
                    if (decor != null) token = decor.getWindowToken();
                }
                if (token != null) {
                    imm.hideSoftInputFromWindow(token, 0);
                }
            }
        } catch (Throwable ignored) {}
        try {
            if (a != null && a.getWindow() != null) {
                // The window is also set to keep the keyboard hidden, with pan adjustment, so it
                // does not come back on its own.
                a.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        } catch (Throwable ignored) {}
        // The field stays focusable with show-on-focus off. With returnDpadTarget set, focus is
        // posted back to it after the current event finishes.
        if (anchor instanceof EditText) {
            final EditText et = (EditText) anchor;
            try {
                et.setFocusable(true);
                et.setFocusableInTouchMode(true);
                et.setShowSoftInputOnFocus(false);
                et.setCursorVisible(true);
                if (returnDpadTarget) {
                    et.post(new Runnable() {
                        @Override public void run() {
                            try { et.requestFocus(); } catch (Throwable ignored) {}
                        }
                    });
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Marks the keyboard as wanted, focuses the field with the cursor at the end, and asks the
     * window to show the keyboard. The show request runs twice: on the field's next loop pass and
     * 120ms later on MAIN. The later try covers a first run that returned early because the field
     * did not yet hold focus.
     */
    private static void showIme(final Activity a, final EditText input) {
        if (a == null || input == null) return;
        try {
            cancelImeOpeners();
            imeOpen.set(true);
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.setCursorVisible(true);
            input.setShowSoftInputOnFocus(false);
            input.requestFocus();
            try {
                CharSequence t = input.getText();
                // The cursor is moved to the end so new digits are appended to what was already
                // typed.
                if (t != null) input.setSelection(t.length());
            } catch (Throwable ignored) {}
            try {
                a.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } catch (Throwable ignored) {}

            final Runnable opener = new Runnable() {
                @Override public void run() {
                    try {
                        // Returns early if hideIme ran after this opener was queued.
                        if (!imeOpen.get()) return;
                        if (!input.hasFocus()) input.requestFocus();
                        if (!input.hasFocus()) return;
                        InputMethodManager imm =
                                (InputMethodManager) a.getSystemService(
                                        Activity.INPUT_METHOD_SERVICE);
                        if (imm == null) return;
                        // SHOW_FORCED is tried first, and SHOW_IMPLICIT only if the forced request
                        // reports failure.
                        if (!imm.showSoftInput(input, InputMethodManager.SHOW_FORCED)) {
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    } catch (Throwable ignored) {}
                }
            };
            // Only this reference is kept for cancelling; the copy posted through the view is
            // stopped by the imeOpen check at its start.
            pendingImeOpener = opener;
            input.post(opener);
            MAIN.postDelayed(opener, 120L);
        } catch (Throwable ignored) {}
    }

    // --- Helpers de sessão --------------------------------------------------

    private static String readUsername(Activity a) {
        // Prefers the trimmed user_name from the login preferences, then a reflective getUsername
        // on the application's prefs object. It returns an empty string, never null, when neither
        // gives a value.
        try {
            SharedPreferences lp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String u = lp.getString("user_name", null);
            if (u != null && !u.trim().isEmpty()) return u.trim();
        } catch (Throwable ignored) {}
        try {
            Object prefs = prefsOf(a);
            if (prefs != null) {
                Object u = prefs.getClass().getMethod("getUsername").invoke(prefs);
                if (u != null) return String.valueOf(u).trim();
            }
        } catch (Throwable ignored) {}
        return "";
    }

    private static String readPassword(Activity a) {
        // Same two sources as readUsername, but the password is returned untrimmed. It falls back
        // to an empty string, never null.
        try {
            SharedPreferences lp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String pw = lp.getString("password", null);
            if (pw != null && !pw.isEmpty()) return pw;
        } catch (Throwable ignored) {}
        try {
            Object prefs = prefsOf(a);
            if (prefs != null) {
                Object pw = prefs.getClass().getMethod("getPassword").invoke(prefs);
                if (pw != null) return String.valueOf(pw);
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /** Vencimento em segundos: sessão, prefs e, por último, dados do AppInfo. */
    private static long readCachedExpSeconds(Activity a) {
        // Keeps the largest of several sources: the session expiry, xtream_exp_seconds from the
        // application context, xtream_exp_date only while nothing positive is found, and
        // xtream_exp_seconds through the activity context. Values above 1,000,000,000,000 are read
        // as milliseconds and divided by 1000. If all of these give 0, the app-info strings are
        // parsed and the first hit wins; otherwise it returns 0.
        long exp = 0;
        try {
            Object prefs = prefsOf(a);
            if (prefs != null) {
                Object session = prefs.getClass().getMethod("getSession").invoke(prefs);
                if (session != null) {
                    Object v = session.getClass().getMethod("getExpiresAtSeconds").invoke(session);
                    if (v instanceof Number) {
                        exp = ((Number) v).longValue();
                        // Example: 2,000,000,000,000 is above the limit and becomes 2,000,000,000
                        // seconds.
                        if (exp > 1_000_000_000_000L) exp = exp / 1000L;
                        if (exp <= 0) exp = 0;
                    }
                }
            }
        } catch (Throwable ignored) {}
        try {
            SharedPreferences appPrefs =
                    a.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long fast = appPrefs.getLong("xtream_exp_seconds", 0L);
            if (fast > 1_000_000_000_000L) fast = fast / 1000L;
            if (fast > exp) exp = fast;
            // The date string is parsed only when no numeric source was positive; the numeric
            // values win when present.
            if (exp <= 0) {
                String raw = appPrefs.getString("xtream_exp_date", null);
                long p = parseExpiresToSeconds(raw);
                if (p <= 0) p = parseDdMmYyyy(raw);
                if (p > exp) exp = p;
            }
        } catch (Throwable ignored) {}
        try {
            SharedPreferences lp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long legacy = lp.getLong("xtream_exp_seconds", 0L);
            if (legacy > 1_000_000_000_000L) legacy = legacy / 1000L;
            if (legacy > exp) exp = legacy;
        } catch (Throwable ignored) {}
        // A positive value from the numeric or preference sources returns here, and the reflective
        // app-info lookups below are skipped.
        if (exp > 0) return exp;
        try {
            Object prefs = prefsOf(a);
            if (prefs != null) {
                Object appInfo = prefs.getClass().getMethod("getAppInfo").invoke(prefs);
                if (appInfo != null) {
                    try {
                        // The app-info expiry string is tried first, then the user-info one, each
                        // with the general parser and then the day/month/year parser.
                        Object ed = appInfo.getClass().getMethod("getExpiredDate").invoke(appInfo);
                        long p = parseExpiresToSeconds(ed != null ? String.valueOf(ed) : null);
                        if (p <= 0) p = parseDdMmYyyy(ed != null ? String.valueOf(ed) : null);
                        if (p > 0) return p;
                    } catch (Throwable ignored2) {}
                    try {
                        Object ui = appInfo.getClass().getMethod("getUserInfo").invoke(appInfo);
                        if (ui != null) {
                            Object ed = ui.getClass().getMethod("getExpDate").invoke(ui);
                            long p = parseExpiresToSeconds(ed != null ? String.valueOf(ed) : null);
                            if (p <= 0) p = parseDdMmYyyy(ed != null ? String.valueOf(ed) : null);
                            if (p > 0) return p;
                        }
                    } catch (Throwable ignored2) {}
                }
            }
        } catch (Throwable ignored) {}
        return 0L;
    }

    private static long parseDdMmYyyy(String raw) {
        // Parses day/month/year and keeps at most the first four characters of the year part, so
        // trailing time text is ignored. The time is set to 23:59:59 in the default time zone, so
        // the whole last day counts. Calendar is lenient by default, so out-of-range days or
        // months roll over. Any parse failure gives 0.
        if (raw == null || !raw.contains("/")) return 0;
        try {
            String[] parts = raw.trim().split("/");
            if (parts.length < 3) return 0;
            int day = Integer.parseInt(parts[0].trim());
            int month = Integer.parseInt(parts[1].trim());
            String rawYear = parts[2].trim();
            String yearStr = rawYear.length() >= 4 ? rawYear.substring(0, 4) : rawYear;
            int year = Integer.parseInt(yearStr);
            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day, 23, 59, 59);
            return cal.getTimeInMillis() / 1000L;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static long parseExpiresToSeconds(String raw) {
        // Accepts three forms in order: 9 to 13 digits as an epoch value, a year-month-day string
        // with an optional time after T or a space, and a day/month/year string. Date-only values
        // end at 23:59:59 local time. Anything else, or a parse error, gives 0.
        if (raw == null) return 0;
        String s = raw.trim();
        if (s.isEmpty()) return 0;
        try {
            // Example: ten digits are kept as seconds. Thirteen digits above 1,000,000,000,000 are
            // treated as milliseconds and divided by 1000.
            if (s.matches("^\\d{9,13}$")) {
                long v = Long.parseLong(s);
                if (v > 1_000_000_000_000L) v = v / 1000L;
                return v;
            }
            String datePart = s.replace('T', ' ');
            // Positions 4 and 7 must be dashes. With at least 19 characters, the time is read from
            // the fixed offsets 11, 14 and 17.
            if (datePart.length() >= 10 && datePart.charAt(4) == '-' && datePart.charAt(7) == '-') {
                int year = Integer.parseInt(datePart.substring(0, 4));
                int month = Integer.parseInt(datePart.substring(5, 7));
                int day = Integer.parseInt(datePart.substring(8, 10));
                int hour = 23, minute = 59, second = 59;
                if (datePart.length() >= 19) {
                    hour = Integer.parseInt(datePart.substring(11, 13));
                    minute = Integer.parseInt(datePart.substring(14, 16));
                    second = Integer.parseInt(datePart.substring(17, 19));
                }
                Calendar cal = Calendar.getInstance();
                cal.set(year, month - 1, day, hour, minute, second);
                return cal.getTimeInMillis() / 1000L;
            }
            if (s.contains("/")) {
                String[] parts = s.split("/");
                if (parts.length >= 3) {
                    int day = Integer.parseInt(parts[0].trim());
                    int month = Integer.parseInt(parts[1].trim());
                    // As in parseDdMmYyyy, only the first four characters of the year part are
                    // kept.
                    int year = Integer.parseInt(parts[2].trim().substring(0, Math.min(4, parts[2].trim().length())));
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month - 1, day, 23, 59, 59);
                    return cal.getTimeInMillis() / 1000L;
                }
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    private static String formatDaysAndDate(long expSeconds) {
        // Formats the expiry as day/month/year in the default time zone. A failure returns an
        // empty string, which the expiry field then shows as blank.
        try {
            java.text.SimpleDateFormat df =
                    new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ROOT);
            return df.format(new java.util.Date(expSeconds * 1000L));
        } catch (Throwable t) {
            return "";
        }
    }

    private static String resolveDeviceId(Activity a) {
        // Asks the device-session controller first. If that throws, it falls back to the platform
        // ANDROID_ID, and then to an empty string when that is null or also fails.
        try {
            return DeviceSessionController.resolveDeviceId(a);
        } catch (Throwable ignored) {
            try {
                String id = android.provider.Settings.Secure.getString(
                        a.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                return id != null ? id : "";
            } catch (Throwable t2) {
                return "";
            }
        }
    }

    private static Object prefsOf(Activity a) {
        // Reaches the application's prefs object by reflection: first through a static instance
        // field on the application class, then through a getPrefs method on the application
        // context. Returns null when neither works, and each caller treats null as no data.
        try {
            Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
            Object app = appCls.getField("instance").get(null);
            return app.getClass().getMethod("getPrefs").invoke(app);
        } catch (Throwable ignored) {}
        try {
            Context appCtx = a.getApplicationContext();
            return appCtx.getClass().getMethod("getPrefs").invoke(appCtx);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static View findByName(Activity a, String name) {
        // Resolves a view id by resource name at runtime, so a layout without that id gives null
        // instead of a compile-time dependency.
        try {
            int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            if (id != 0) return a.findViewById(id);
        } catch (Throwable ignored) {}
        return null;
    }
}
