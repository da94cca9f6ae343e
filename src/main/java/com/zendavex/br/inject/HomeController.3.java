package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Field;

/**
 * Tela Inicial injetada: hero, vitrines e streaming.
 */
public final class HomeController {

    /**
     * All delayed work in show() runs on the UI thread through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * True from show() until its first posted runnable runs. Written from main-thread code, read
     * through volatile.
     */
    private static volatile boolean bootStripSettling;

    private static FrameLayout homeRoot;

    private static ScrollView homeScroll;

    private static LinearLayout contentColumn;

    private static ImageView heroImage;

    private static TextView heroTitle;

    private static TextView heroDesc;

    private static TextView heroSubtitle;

    private static TextView heroBadge;

    private static View heroCta;

    private static LinearLayout continueRow;

    private static LinearLayout featuredRow;

    private static LinearLayout launchesRow;

    private static LinearLayout historyLiveRow;

    private static LinearLayout streamingRow;

    /**
     * Chooses between bindFromPrimed and refresh in show().
     */
    private static volatile boolean primedReady;

    private static void buildHero(final Activity activity, final float dens) {
        FrameLayout heroWrap = new FrameLayout(activity);
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(260 * dens));
        // One value, 14 dp, is used as the corner radius, the wrapper bottom margin and the CTA
        // right padding. At density 2 it is 28 px.
        final float maxR = dens * 14f;
        wrapLp.bottomMargin = Math.round(maxR);
        heroWrap.setLayoutParams(wrapLp);
    // No clipping, so the CTA focus background and margins are not cut at the hero edges.
    try { heroWrap.setClipChildren(false); heroWrap.setClipToPadding(false); } catch (Throwable t) {}

        heroImage = new ImageView(activity);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable heroPh = new GradientDrawable();
        heroPh.setColor(0xFF12182A);
        heroPh.setCornerRadius(maxR);
        heroImage.setBackground(heroPh);
        heroImage.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clip cantos da própria imagem
    try {
            heroImage.setClipToOutline(true);
            // The outline is computed from the view's current size, so the rounded clip follows
            // any resize. Corner radius is maxR.
            heroImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), maxR);
                }
            });
        } catch (Throwable t) {}
        heroWrap.addView(heroImage);

        View scrim = new View(activity);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE6060A16, 0x66060A16, 0x00060A16});
        gd.setCornerRadius(maxR);
        scrim.setBackground(gd);
        heroWrap.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
    try { copy.setClipChildren(false); copy.setClipToPadding(false); } catch (Throwable t) {}
        // Fixed 340 dp text column, for example 680 px at density 2, inset 22 dp from the start
        // edge.
        FrameLayout.LayoutParams copyLp = new FrameLayout.LayoutParams(Math.round(340 * dens), ViewGroup.LayoutParams.MATCH_PARENT);
        copyLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        copyLp.leftMargin = Math.round(22 * dens);
        copy.setLayoutParams(copyLp);

        heroBadge = new TextView(activity);
        heroBadge.setText("DESTAQUE");
        heroBadge.setTextColor(0xFFFFFFFF);
        heroBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        heroBadge.setTypeface(Typeface.DEFAULT_BOLD);
        heroBadge.setPadding(Math.round(10 * dens), Math.round(4 * dens), Math.round(10 * dens), Math.round(4 * dens));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(0xFF2563EB);
        badgeBg.setCornerRadius(4 * dens);
        heroBadge.setBackground(badgeBg);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.bottomMargin = Math.round(10 * dens);
        copy.addView(heroBadge, badgeLp);

        heroTitle = new TextView(activity);
        heroTitle.setTextColor(0xFFFFFFFF);
        heroTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        heroTitle.setTypeface(Typeface.DEFAULT_BOLD);
        heroTitle.setMaxLines(2);
        copy.addView(heroTitle);

        heroSubtitle = new TextView(activity);
        heroSubtitle.setTextColor(0xFF7EC8FF);
        heroSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        heroSubtitle.setTypeface(Typeface.DEFAULT_BOLD);
        heroSubtitle.setPadding(0, Math.round(2 * dens), 0, Math.round(6 * dens));
        copy.addView(heroSubtitle);

        heroDesc = new TextView(activity);
        heroDesc.setTextColor(0xFFB3BDD4);
        heroDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        heroDesc.setMaxLines(2);
        heroDesc.setPadding(0, 0, 0, Math.round(8 * dens));
        copy.addView(heroDesc);

        LinearLayout cta = new LinearLayout(activity);
        cta.setOrientation(LinearLayout.HORIZONTAL);
        cta.setGravity(Gravity.CENTER_VERTICAL);
    cta.setFocusable(true);
        cta.setClickable(true);
        // The icon and label never take focus, so D-pad focus lands on the CTA as a whole.
        cta.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        cta.setPadding(Math.round(12 * dens), Math.round(7 * dens), Math.round(maxR), Math.round(7 * dens));
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(0xFF2563EB);
        ctaBg.setCornerRadius(8 * dens);
        cta.setBackground(ctaBg);
        ImageView ico = new ImageView(activity);
        ico.setColorFilter(0xFFFFFFFF);
        try {
            // getIdentifier returns 0 when the drawable does not exist. The icon then stays empty
            // but keeps its 12 dp slot.
            int id = activity.getResources().getIdentifier("ic_play_small", "drawable", activity.getPackageName());
            if (id != 0) ico.setImageResource(id);
        } catch (Throwable t) {}
        LinearLayout.LayoutParams icoLp = new LinearLayout.LayoutParams(Math.round(12 * dens), Math.round(12 * dens));
        icoLp.rightMargin = Math.round(6 * dens);
        cta.addView(ico, icoLp);
        TextView ctaTxt = new TextView(activity);
        ctaTxt.setText("Assistir agora");
        ctaTxt.setTextColor(0xFFFFFFFF);
        ctaTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        ctaTxt.setTypeface(Typeface.DEFAULT_BOLD);
        cta.addView(ctaTxt);
        heroCta = cta;
        // Sets the unfocused background now, replacing ctaBg with an identical look.
        applyHeroCtaFocus(cta, dens, false);
        if (Build.VERSION.SDK_INT >= 26) {
            // Turns off the system focus highlight on API 26 and above, so only the custom
            // background marks focus.
            try { cta.setDefaultFocusHighlightEnabled(false); } catch (Throwable t) {}
        }
        cta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                applyHeroCtaFocus(v, dens, has);
            }
        });
        cta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openHero(activity); }
        });
        // DPAD_UP: rola ao topo e passa o foco ao header
    cta.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent ev) {
                // Only key-down is handled. Key-up falls through unconsumed.
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    try {
                        if (homeScroll != null) homeScroll.smoothScrollTo(0, 0);
                    } catch (Throwable t) {}
                    try {
                        Window w = activity.getWindow();
                        View decor = w != null ? w.getDecorView() : null;
                        if (decor != null) {
                            // The header button is found by tag and forced focusable. The key
                            // counts as handled only if focus actually moved there.
                            View inicio = decor.findViewWithTag("xplay_btn_inicio");
                            if (inicio != null) {
                                inicio.setFocusable(true);
                                inicio.setFocusableInTouchMode(false);
                                inicio.bringToFront();
                                if (inicio.requestFocus() && inicio.isFocused()) return true;
                            }
                        }
                    } catch (Throwable t) {}
                    try {
                        // Fallback: handled only if focus ends on a view whose tag starts with
                        // "xplay_btn_".
                        if (VodCatalogController.focusHeaderFromContent(activity)) {
                            View f = activity.getCurrentFocus();
                            if (f != null && f.getTag() instanceof String
                                    && ((String) f.getTag()).startsWith("xplay_btn_")) return true;
                        }
                    } catch (Throwable t) {}
                    // Sem header: consome a tecla mesmo assim
        return true;
                }
                // Center and Enter open the hero, the same as a click.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    openHero(activity);
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctaLp.topMargin = Math.round(2 * dens);
        ctaLp.bottomMargin = Math.round(4 * dens);
        copy.addView(cta, ctaLp);

        heroWrap.addView(copy);
        contentColumn.addView(heroWrap);
    }

    private static void applyHeroCtaFocus(View cta, float dens, boolean focused) {
        if (cta == null) return;
        if (focused) {
            cta.setBackground(FocusTheme.neonRounded(dens, 8 * dens));
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dens * 8);
            bg.setColor(0xFF2563EB);
            cta.setBackground(bg);
        }
        // Scale and elevation are reset on every focus change, so the CTA never grows when
        // focused.
        try { cta.setScaleX(1f); cta.setScaleY(1f); cta.setElevation(0f); } catch (Throwable t) {}
    }

    /**
     * Slot mapping: 0 is continue, 1 is launches, 3 is live history, and any other value,
     * including 2, is featured. A repeated slot replaces the stored row reference.
     */
    private static void buildSection(final Activity activity, float dens, String title, final int slot) {
        TextView head = new TextView(activity);
        head.setText(title);
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, Math.round(4 * dens), 0, Math.round(10 * dens));
        contentColumn.addView(head);

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // Não clipar sombra/borda do card para não cortar topo/baixo do anel de foco.
    try { scroll.setClipChildren(false); } catch (Throwable t) {}
        // The scroller itself never takes focus, so D-pad moves straight to the cards in the row.
        scroll.setFocusable(false);
        scroll.setFocusableInTouchMode(false);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    scroll.setPadding(Math.round(4 * dens), Math.round(6 * dens), Math.round(4 * dens), Math.round(10 * dens));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Linha não deve cortar vertical de cards escalados
    try { row.setClipChildren(false); row.setClipToPadding(false); } catch (Throwable t) {}
        row.setPadding(0, Math.round(4 * dens), Math.round(8 * dens), Math.round(8 * dens));
        scroll.addView(row);
        contentColumn.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (slot == 0) continueRow = row;
        else if (slot == 1) launchesRow = row;
        else if (slot == 3) historyLiveRow = row;
        else featuredRow = row;
    }

    private static void buildStreamingSection(final Activity activity, float dens) {
        TextView head = new TextView(activity);
        head.setText("STREAMING");
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, Math.round(4 * dens), 0, Math.round(10 * dens));
        contentColumn.addView(head);

        // Linha horizontal única com 4 cards estáticos.
    LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Linha não deve cortar vertical de cards escalados
    try { row.setClipChildren(false); row.setClipToPadding(false); } catch (Throwable t) {}
        streamingRow = row;

        // Each entry is label, slug and border color. Color.parseColor throws
        // IllegalArgumentException on a malformed color.
        String[][] providers = {
                {"Netflix",    "netflix",    "#E50914"},
                {"Google Play","googleplay", "#34A853"},
                {"Prime Video","prime",      "#00A8E1"},
                {"HBO Max",    "hbomax",     "#7B2BFF"}
        };

        for (int i = 0; i < providers.length; i++) {
            final String label = providers[i][0];
            final String slug  = providers[i][1];
            final int borderColor = Color.parseColor(providers[i][2]);

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setFocusable(true);
            card.setClickable(true);
            card.setPadding(Math.round(12 * dens), Math.round(14 * dens), Math.round(12 * dens), Math.round(14 * dens));

            // Card estático: fundo escuro + borda colorida, sem scale no foco.
    GradientDrawable cardBg = new GradientDrawable();
            cardBg.setCornerRadius(12 * dens);
            cardBg.setColor(0x99141A28);
            cardBg.setStroke(Math.round(2 * dens), borderColor);
            card.setBackground(cardBg);

            // Nome do streaming (único child do card)
    TextView nameTv = new TextView(activity);
            nameTv.setText(label);
            nameTv.setTextColor(0xFFFFFFFF);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            nameTv.setTypeface(Typeface.DEFAULT_BOLD);
            nameTv.setGravity(Gravity.CENTER);
            card.addView(nameTv);

            // Click: navega aba FILMES.
    card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { VodCatalogController.openFilmesPublic(activity); }
                    catch (Throwable t) {}
                }
            });

            // Both drawables are built once per card and swapped on focus. Focus changes only the
            // stroke, 3 dp instead of 2 dp.
            final GradientDrawable cardFocusBg = new GradientDrawable();
            cardFocusBg.setCornerRadius(12 * dens);
            cardFocusBg.setColor(0x99141A28);
            cardFocusBg.setStroke(Math.round(3 * dens), borderColor);

            final GradientDrawable cardNormalBg = new GradientDrawable();
            cardNormalBg.setCornerRadius(12 * dens);
            cardNormalBg.setColor(0x99141A28);
            cardNormalBg.setStroke(Math.round(2 * dens), borderColor);

            // Foco engrossa a borda colorida.
    card.setBackground(cardNormalBg);
            card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackground(hasFocus ? cardFocusBg : cardNormalBg);
    // Scale is forced back to 1 so these cards stay static on focus.
    try { v.setScaleX(1f); v.setScaleY(1f); } catch (Throwable t) {}
                }
            });

            // Weight=1 cada → 4 cards cobrem full-width uniformemente.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, Math.round(72 * dens), 1f);
            // Every card but the last gets a right margin. The four equal weights split what
            // remains after three 10 dp gaps.
            if (i < providers.length - 1) lp.rightMargin = Math.round(10 * dens);
            row.addView(card, lp);
        }

        contentColumn.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Defaults to moving focus into the content.
     */
    public static void show(Activity host) {
        show(host, true);
    }

    /**
     * Entry point for showing the home. The order matters: other layers are hidden and content
     * focus is locked before homeRoot is raised, and focus is only unlocked in the posted runnable
     * below, after the pending layout pass has run.
     */
    public static void show(final Activity host, boolean focusContent) {
        ensurePanel(host);
        try {
            UniTvShell.releaseVideoBackdrop();
        } catch (Throwable t) {}
        try {
            UniTvShell.showWallpaper(host);
        } catch (Throwable t) {}
        hideChannelChrome(host);
        try {
            // These layers are looked up by name and hidden. A name that is not found is skipped.
            String[] vodLayers = {"previewColumn", "previewFrame", "epgPanel", "infoPanel"};
            for (int i = 0; i < vodLayers.length; i++) {
                View v = findByName(host, vodLayers[i]);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        } catch (Throwable t) {}
        // Trava o foco do conteúdo; liberado no post abaixo.
    lockContentFocus();
    bootStripSettling = true;
        if (homeRoot != null) {
            try { homeRoot.setAlpha(1f); } catch (Throwable t) {}
            homeRoot.setVisibility(View.VISIBLE);
            try { homeRoot.setElevation(0f); } catch (Throwable t) {}
            homeRoot.bringToFront();
            homeRoot.requestLayout();
        }
    ensureMenuHeaderVisible(host);
        try {
            ensureHomeStreams(host);
        } catch (Throwable t) {}
        try {
            // The live-history row is refreshed here only while the categories strip is not ready.
            if (!categoriesStripReady()) {
                try { refreshLiveHistoryRow(host); } catch (Throwable t) {}
            }
    // Rows need data: primed data is used when ready, otherwise a full refresh runs. If rows are
    // already bound, only focus links are rewired.
    if (needsDashboardBind()) {
                if (primedReady) bindFromPrimed(host);
                else refresh(host);
            } else {
                wireHomeRowFocus();
            }
        } catch (Throwable t) {}
    try { applyCachedCategoryArtsNow(host); } catch (Throwable t) {}
        try { VodCoverLoader.setHeavyPlayback(true); } catch (Throwable t) {}
        try {
            // Tile widths are applied now and again in the post, after the first layout with the
            // home visible.
            applyHomeStripTileWidths(host.getResources().getDisplayMetrics().density);
        } catch (Throwable t) {}
    // Runs on the next main-loop turn, after the layout requested above. It is skipped if the host
    // is gone, finishing, or the home was hidden in between. In that case bootStripSettling stays
    // true and content focus stays locked until the next show.
    MAIN.post(new Runnable() {
            @Override public void run() {
                if (host == null || host.isFinishing() || !isVisible()) return;
                ensureMenuHeaderVisible(host);
                try {
                    applyHomeStripTileWidths(
                            host.getResources().getDisplayMetrics().density);
                } catch (Throwable t) {}
                attachLivePreview(host);
                bootStripSettling = false;
                hideChannelChrome(host);
                ensureMenuHeaderVisible(host);
                unlockContentFocus();
                try { wireHomeRowFocus(); } catch (Throwable t) {}
                // Focus order: live preview first, then the last channel tile, then the first
                // focusable view. Nothing is focused when focusContent is false.
                if (focusContent && !focusLivePreview() && !focusLastChannelTile()) {
                    View v = firstFocusable();
                    if (v != null) v.requestFocus();
                }
            }
        });
        // The overlay and chrome hide is repeated at 400 ms and 1200 ms. Each run does nothing
        // once the home is no longer visible.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isVisible()) return;
                try { hideFullscreenLiveOverlay(host); } catch (Throwable t) {}
                try { hideChannelChrome(host); } catch (Throwable t) {}
            }
        }, 400L);
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isVisible()) return;
                try { hideFullscreenLiveOverlay(host); } catch (Throwable t) {}
            }
        }, 1200L);
        // setHeavyPlayback(false) runs even when the home is not visible, so the true set above is
        // always turned back off after 2.2 s. Only the overlay hide depends on visibility.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                ensureMenuHeaderVisible(host);
                try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable t) {}
                if (isVisible()) {
                    try { hideFullscreenLiveOverlay(host); } catch (Throwable t) {}
                }
            }
        }, 2200L);
        try { warmHomeChannelLogosIdle(host); } catch (Throwable t) {}
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isVisible()) return;
                try { UniTvShell.showWallpaper(host); } catch (Throwable t) {}
                ensureMenuHeaderVisible(host);
            }
        }, 350L);
        try { PerfRuntime.markHomeReady(host); } catch (Throwable t) {}
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. Returns early when the
     * header view is not found, but the reflection step below is skipped too.
     */
    private static void ensureMenuHeaderVisible(Activity host) {
        if (host == null) return;
        try {
            LiveBrowsePreviewFit.ensureMenuChromeVisible(host);
        } catch (Throwable t) {}
        try {
            View header = findByName(host, "headerBar");
            if (header == null) return;
            // The running animation is cancelled first, so it cannot overwrite the translation and
            // alpha reset below.
            try { header.animate().cancel(); } catch (Throwable t) {}
            try { header.setTranslationY(0f); } catch (Throwable t) {}
            try { header.setAlpha(1f); } catch (Throwable t) {}
            header.setVisibility(View.VISIBLE);
            if (header instanceof ViewGroup) {
                ((ViewGroup) header).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            header.bringToFront();
        } catch (Throwable t) {}
        try {
            // Clears the static sectionImmersive flag by reflection. The null receiver works only
            // because the field is static, and any lookup or access failure is ignored.
            Field f = Class.forName(
                            "com.zendavex.br.inject.VodCatalogController")
                    .getDeclaredField("sectionImmersive");
            f.setAccessible(true);
            f.setBoolean(null, false);
        } catch (Throwable t) {}
    }

}
