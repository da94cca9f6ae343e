package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Hub das plataformas de streaming (aba Streaming do cabeçalho): uma fileira de cartões, um por
 * plataforma, sobre a raiz VOD. OK num cartão abre a grade clássica de Filmes da plataforma
 * (VodCatalogController.enterClassicBrowse com a chave), e o hub fica em "navegação" até
 * clearBrowse, para que Voltar/saída do player restaurem essa grade (lastBrowseEntry).
 */
public final class StreamingHubController {
    private static final String TAG_HUB = "xplay_streaming_hub";
    /** {título, nome do drawable, chave}; a chave é a que streamPlatformSlot reconhece. */
    private static final String[][] PLATFORMS = {
        {"Netflix", "stream_netflix", "netflix"},
        {"Prime Video", "stream_prime", "prime"},
        {"Disney+", "stream_disney", "disney"},
        {"HBO Max", "stream_hbo", "hbomax"},
        {"Globoplay", "stream_globoplay", "globoplay"},
        {"Google Play", "stream_googleplay", "googleplay"},
    };

    private static View hubRoot;
    private static LinearLayout cardRow;
    private static boolean visible;
    private static boolean browseActive;
    private static String browseEntry;

    private StreamingHubController() { }

    public static void show(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try { VodHubController.hide(); } catch (Throwable ignored) { }
        FrameLayout vodRoot = VodCatalogController.vodRootPublic();
        if (vodRoot == null) {
            VodCatalogController.ensureVodPanelPublic(activity);
            vodRoot = VodCatalogController.vodRootPublic();
        }
        if (vodRoot == null) return;
        VodCatalogController.setClassicCatalogVisible(false);
        View existing = vodRoot.findViewWithTag(TAG_HUB);
        if (existing == null) existing = build(activity, vodRoot);
        hubRoot = existing;
        hubRoot.setVisibility(View.VISIBLE);
        hubRoot.bringToFront();
        vodRoot.setVisibility(View.VISIBLE);
        visible = true;
        try { VodCatalogController.fitVodContentBelowHeader(activity); } catch (Throwable ignored) { }
    }

    public static void hide() {
        visible = false;
        View hv = hubRoot;
        hubRoot = null;
        cardRow = null;
        if (hv == null) return;
        hv.setVisibility(View.GONE);
        ViewParent p = hv.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(hv);
    }

    public static void clearBrowse() {
        browseActive = false;
        browseEntry = null;
    }

    public static boolean isShowing() {
        return visible && hubRoot != null && hubRoot.getVisibility() == View.VISIBLE;
    }

    public static boolean isBrowseActive() {
        return browseActive;
    }

    /** Primeiro cartão de plataforma, ou null com o hub fechado. */
    public static View firstFocusable() {
        if (!isShowing() || cardRow == null || cardRow.getChildCount() == 0) return null;
        return cardRow.getChildAt(0);
    }

    public static boolean requestContentFocus() {
        View first = firstFocusable();
        return first != null && first.requestFocus();
    }

    /** Com o hub aberto e o foco fora do cabeçalho, Voltar leva o foco à aba Streaming. */
    public static boolean handleBack(Activity activity) {
        if (!isShowing()) return false;
        if (VodCatalogController.isHeaderFocusActive(activity)) return false;
        VodCatalogController.focusNavTabStayInSection(activity, 2);
        return true;
    }

    /** Última plataforma aberta em navegação clássica, ou null. */
    public static String lastBrowseEntry() {
        return browseActive ? browseEntry : null;
    }

    /** Linhas {título, nome do drawable, chave} dos cards da home. */
    public static String[][] homePlatforms() {
        String[][] out = new String[PLATFORMS.length][];
        for (int i = 0; i < PLATFORMS.length; i++) out[i] = PLATFORMS[i].clone();
        return out;
    }

    /** Abre a grade de filmes da plataforma (também a partir da home). */
    public static void openPlatform(Activity activity, String key) {
        if (activity == null || key == null || key.trim().isEmpty()) return;
        VodCatalogController.prepareStreamingShell(activity);
        hide();
        browseActive = true;
        browseEntry = key;
        VodCatalogController.enterClassicBrowse(activity, true, key);
    }

    private static View build(final Activity activity, FrameLayout vodRoot) {
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout hub = new LinearLayout(activity);
        hub.setTag(TAG_HUB);
        hub.setOrientation(LinearLayout.VERTICAL);
        hub.setPadding(dp(d, 28), dp(d, 12), dp(d, 28), dp(d, 12));
        hub.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        TextView title = new TextView(activity);
        title.setText("Streaming");
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        hub.addView(title);
        TextView sub = new TextView(activity);
        sub.setText("Escolha uma plataforma para ver os filmes");
        sub.setTextColor(0xFFB3BDD4);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sub.setPadding(0, dp(d, 4), 0, dp(d, 16));
        hub.addView(sub);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setClipChildren(false);
        for (int i = 0; i < PLATFORMS.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(d, 110), 1f);
            if (i > 0) lp.leftMargin = dp(d, 12);
            row.addView(card(activity, d, PLATFORMS[i][0], PLATFORMS[i][2], i == 0, i == PLATFORMS.length - 1), lp);
        }
        hub.addView(row, new LinearLayout.LayoutParams(-1, -2));
        cardRow = row;
        vodRoot.addView(hub, new FrameLayout.LayoutParams(-1, -1));
        return hub;
    }

    private static View card(final Activity activity, float d, String name, final String key,
                             final boolean first, final boolean last) {
        TextView card = new TextView(activity);
        card.setTag("xplay_stream_card_" + key);
        card.setText(name);
        card.setGravity(Gravity.CENTER);
        card.setTextColor(0xFFFFFFFF);
        card.setTypeface(Typeface.DEFAULT_BOLD);
        card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        final GradientDrawable idle = new GradientDrawable();
        idle.setColor(0xFF1C2230);
        idle.setCornerRadius(dp(d, 12));
        final GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF1C2230);
        focused.setCornerRadius(dp(d, 12));
        focused.setStroke(dp(d, 3), FocusTheme.FOCUS);
        card.setBackground(idle);
        card.setOnFocusChangeListener((v, has) -> v.setBackground(has ? focused : idle));
        card.setOnClickListener(v -> openPlatform(activity, key));
        card.setOnKeyListener((v, keyCode, e) -> {
            if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                VodCatalogController.focusNavTabStayInSection(activity, 2);
                return true;
            }
            // As pontas da fileira seguram o foco (não escapa para a grade escondida).
            return (first && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (last && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
        });
        return card;
    }

    private static int dp(float d, int v) {
        return Math.round(d * v);
    }
}
