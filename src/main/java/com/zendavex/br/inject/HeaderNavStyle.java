/*
 * Restyles and repositions an activity's header bar at runtime. Nav menus lose their icons, the
 * right-hand buttons get blue tinted icons, obsolete buttons and labels are hidden, and the logo,
 * clock, icon cluster and menu row are pinned with ConstraintLayout parameters built by
 * reflection. Positions come from a 1920x1080 reference scaled to the real screen, and fitNavRow
 * narrows the row's start, then padding, then text size until the menus fit before the space kept
 * for the clock. apply runs the styling twice, calls applyPhotoLayout, then posts one more pass
 * 120 ms later on the main thread unless delayed passes are suppressed. Static fields hold the
 * current shrink, the drawable cache and the reflective field cache, shared across calls.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Estilo e layout do header: logo, menus de navegação, ícones à direita e relógio. */
public final class HeaderNavStyle {
    /** Halo do logo no botão Cabeça. */
    private static final int LOGO_GLOW = 0xAA7EC8FF;

    /** Fundo transparente do header. */
    private static final int HEADER_BG = 0x00000000;

    /**
     * Nav icon edge in dp. scaleNavButton multiplies it by density and scale, and fitNavRow
     * compares it with the nav row height to cap the scale.
     */
    public static final float ICON_DP = 18f;
    /**
     * Label size in sp used by styleLabel. scaleNavButton converts it to pixels through the
     * display metrics and multiplies by the row scale.
     */
    public static final float LABEL_SP = 17f;

    /** Tamanho dos ícones à direita (dp). */
    public static final float END_ICON_DP = 22f;

    /**
     * Marker tag set on the header bar at the end of applyPhotoLayout. isPhotoLayout compares the
     * bar's tag text with it.
     */
    private static final String TAG_LAYOUT_APPLIED = "xplay_hdr_unitv_v12";

    /**
     * Referência UniTV (1920x1080) para ancoragem absoluta (sem cadeia LinearLayout): logo à esquerda,
     * menus numa faixa abaixo, ajustados em runtime para caberem até ao relógio.
     */
    private static final float UNITV_REF_W = 1920f;
    /**
     * All UNITV_* values without a dp suffix are pixels on this 1920x1080 reference. Horizontal
     * ones are multiplied by width/1920 and vertical ones by height/1080 in applyPhotoLayout.
     */
    private static final float UNITV_REF_H = 1080f;
    /**
     * Logo start margin. For example, on a 1280-wide screen it becomes round(48 * 0.667) = 32 px.
     */
    private static final float UNITV_LOGO_START = 48f;
    /**
     * Logo top margin on the reference. At 720 px height it becomes round(4 * 0.667) = 3 px.
     */
    private static final float UNITV_LOGO_TOP = 4f;
    /**
     * Logo height on the reference. It also drives the inner logo image height in enhanceLogoArt.
     */
    private static final float UNITV_LOGO_H = 78f;
    /** Escala mínima (60%) das legendas/ícones dos menus. */
    private static final float MIN_NAV_SCALE = 0.6f;
    /** Folga vertical do cluster de ícones à direita. */
    private static final float END_FOCUS_PAD_DP = 6f;
    /** Folga interna por botão à direita. */
    private static final float END_BTN_PAD_DP = 8f;
    /** Azul dos ícones Renovação / Histórico / Reconectar / Relógio. */
    public static final int END_ICON_BLUE = 0xFF60A5FA;
    /** Topo da linha de ícones/relógio (px @1080p). */
    private static final float UNITV_ICONS_TOP = 28f;
    /**
     * Unlike the reference values around it, this is in dp and is multiplied by density. It is the
     * gap kept between the icon cluster and the clock.
     */
    private static final float UNITV_ICONS_END_PAD_DP = 12f;
    /**
     * Top of the nav menu row. Together with END_FOCUS_PAD_DP it bounds how tall the icon row may
     * grow in applyPhotoLayout.
     */
    private static final float UNITV_TAB_TOP = 100f;
    /** Altura do header (px @1080p). */
    private static final float UNITV_CONTENT_TOP = 210f;
    /**
     * End margin of the clock, in dp. It is also the first term of clockReserve, the width the nav
     * row must not enter.
     */
    private static final float UNITV_CLOCK_END_PAD_DP = 48f;

    /** Início da faixa de menus (px @1920). */
    private static final float UNITV_TAB_START = 96f;
    /**
     * Height of each nav menu item on the reference. If the scaled nav icon is taller than this,
     * fitNavRow shrinks the menus.
     */
    private static final float UNITV_TAB_H = 72f;
    /** Gap fixo entre ícone e texto (dp). */
    private static final int NAV_ICON_TEXT_GAP_DP = 4;
    /**
     * Delayed re-layout posted by apply. It is kept so that a newer apply call, or a suppression,
     * can remove it from MAIN before it runs.
     */
    private static Runnable pendingPhotoLayout;
    /**
     * Handler on the main looper. Delayed view changes therefore run on the UI thread even when
     * the code that posts them is not on it.
     */
    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Maps "name@sizePx" to a drawable's ConstantState. loadArt builds a fresh, mutated drawable
     * from it on each hit instead of resolving the resource again.
     */
    private static final ConcurrentHashMap<String, Drawable.ConstantState> ART_CACHE = new ConcurrentHashMap<>();

    /**
     * Only static helpers, so no instances are created.
     */
    private HeaderNavStyle() {
    }
    /**
     * When true, apply skips scheduling the 120 ms follow-up pass. It is volatile because it may
     * be written from a thread other than the one that reads it in apply.
     */
    private static volatile boolean suppressDelayedPhotoLayout;

    /**
     * Entry point for styling the header of host. A null host does nothing. Every step is wrapped
     * so that one failing lookup or view call does not stop the later steps.
     */
    public static void apply(final Activity host) {
        if (host == null) return;
        try {
            // HeaderBootCache.prepareJogosLabel runs here, before any view is touched, and again
            // after the account icon is applied.
            HeaderBootCache.prepareJogosLabel(host);
        } catch (Throwable ignored) {
        }
        try {
            // headerBar is looked up by resource id name. It may be null, in which case the
            // bar-specific steps below are skipped.
            View bar = find(host, "headerBar");
            if (bar != null) {
                // The transparent background and zero elevation leave no bar fill or shadow behind
                // the header content.
                try { bar.setBackgroundColor(HEADER_BG); } catch (Throwable ignored) {}
                try { bar.setElevation(0f); } catch (Throwable ignored) {}
            }
            // Esconde linhas finas (1–3 px) sem id dentro da barra
            try {
                // Only direct children of the bar are scanned.
                if (bar instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) bar;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View c = vg.getChildAt(i);
                        if (c == null) continue;
                        // A child is treated as a divider line only if it has no id, is not a
                        // container, and has a fixed layout height of 1 to 3 px. Match_parent (-1)
                        // and wrap_content (-2) fall outside that range, so real views stay.
                        if (c.getId() == View.NO_ID
                                && !(c instanceof ViewGroup)
                                && c.getLayoutParams() != null
                                && c.getLayoutParams().height >= 1
                                && c.getLayoutParams().height <= 3) {
                            // GONE removes the line from layout, and the background reset clears
                            // its colour in case it is shown again.
                            c.setVisibility(View.GONE);
                            c.setBackgroundColor(0);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // btnCanais is hidden and made non-focusable and non-clickable. Focus navigation then
            // cannot land on an invisible button.
            try {
                View canais = find(host, "btnCanais");
                if (canais != null) {
                    canais.setVisibility(View.GONE);
                    canais.setFocusable(false);
                    canais.setClickable(false);
                }
            } catch (Throwable ignored) {
            }
            View decor = host.getWindow().getDecorView();
            try {
                // Clears old icons and hides obsolete buttons before the new art is applied, so
                // leftover drawables do not stack with the new ones.
                purgeLegacyHeaderArt(bar, decor);
            } catch (Throwable ignored) {
            }
            // Conta — ícone utilizador simples
            applyEndArt(host, find(host, "btnAccount"), "ic_menu_account");
            try {
                HeaderBootCache.prepareJogosLabel(host);
            } catch (Throwable ignored) {
            }
            // The tagged start button and music button are relabelled, which also sets their
            // content description, before the menu strip pass restyles their text.
            try { relabelTagged(decor, "xplay_btn_inicio", "TV"); } catch (Throwable ignored) {}
            try { relabelTagged(decor, "xplay_btn_play_music", "Play Music"); } catch (Throwable ignored) {}
            // Menus sem ícone; ícones azuis só nos botões à direita
            try { applyMenuNavArt(host, decor); } catch (Throwable ignored) {}
            // Each right-hand button is found by its view tag in the whole window and gets its
            // drawable tinted END_ICON_BLUE. A tag with no matching view does nothing.
            applyTaggedEndArt(host, decor, "xplay_btn_reconectar", "ic_nav_reconnect");
            applyTaggedEndArt(host, decor, "xplay_btn_renovacao", "ic_end_money");
            applyTaggedEndArt(host, decor, "xplay_btn_history", "ic_end_history");
            // Oculta labels "Reconectar" / "Renovação" junto aos ícones à direita
            try { hideReconnectLabel(decor); } catch (Throwable ignored) {}
            try { hideEndIconLabel(decor, "xplay_btn_renovacao", "Renovação"); } catch (Throwable ignored) {}
            // Lays out the bar while the views still have their restyled sizes, then the second
            // pass re-strips art that layout changes or earlier code may have re-added.
            applyPhotoLayout(host);
            // Segunda passagem
            try { purgeLegacyHeaderArt(bar, decor); } catch (Throwable ignored) {}
            try { applyMenuNavArt(host, decor); } catch (Throwable ignored) {}
            applyEndArt(host, find(host, "btnAccount"), "ic_menu_account");
            applyTaggedEndArt(host, decor, "xplay_btn_reconectar", "ic_nav_reconnect");
            applyTaggedEndArt(host, decor, "xplay_btn_renovacao", "ic_end_money");
            applyTaggedEndArt(host, decor, "xplay_btn_history", "ic_end_history");
            // Any earlier pending pass is removed before a new one is posted. Several apply calls
            // within 120 ms therefore produce a single delayed pass, bound to the last host.
            if (!suppressDelayedPhotoLayout) {
                if (pendingPhotoLayout != null) {
                    try { MAIN.removeCallbacks(pendingPhotoLayout); } catch (Throwable ignored) {}
                }
                pendingPhotoLayout = new Runnable() {
                    @Override
                    public void run() {
                        // The field is cleared first, so that a later apply or
                        // setSuppressDelayedPhotoLayout does not try to remove a runnable that has
                        // already run.
                        pendingPhotoLayout = null;
                        try {
                            // The delayed pass redoes the layout and the art after views created
                            // or measured since the first pass are in place. It then tells
                            // VodCatalogController to drop its cached header chain.
                            applyPhotoLayout(host);
                        } catch (Throwable ignored) {
                        }
                        try {
                            View hb = find(host, "headerBar");
                            View decor = host.getWindow().getDecorView();
                            purgeLegacyHeaderArt(hb, decor);
                            applyMenuNavArt(host, decor);
                            applyEndArt(host, find(host, "btnAccount"), "ic_menu_account");
                            applyTaggedEndArt(host, decor, "xplay_btn_reconectar", "ic_nav_reconnect");
                            applyTaggedEndArt(host, decor, "xplay_btn_renovacao", "ic_end_money");
                            applyTaggedEndArt(host, decor, "xplay_btn_history", "ic_end_history");
                        } catch (Throwable ignored) {
                        }
                        try {
                            VodCatalogController.invalidateHeaderChainCache();
                        } catch (Throwable ignored) {
                        }
                    }
                };
                // 120 ms after apply, on the main thread.
                MAIN.postDelayed(pendingPhotoLayout, 120);
            }
            // Attaches the offline banner only when ServerOfflineBanner currently reports offline.
            if (ServerOfflineBanner.isOffline()) {
                ServerOfflineBanner.attach(host);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Suspende/retoma o layout tardio (cancela o pendente ao suspender). */
    public static void setSuppressDelayedPhotoLayout(boolean suppress) {
        // Turning suppression on also cancels the queued pass. Turning it off does not reschedule
        // anything; the next apply call posts a new pass.
        suppressDelayedPhotoLayout = suppress;
        if (suppress && pendingPhotoLayout != null) {
            try { MAIN.removeCallbacks(pendingPhotoLayout); } catch (Throwable ignored) {}
            pendingPhotoLayout = null;
        }
    }

    /** Pré-carrega um ícone na cache. */
    public static void warmArt(Context ctx, String name, int px) {
        // Calls loadArt so that later calls for the same name and pixel size are served from
        // ART_CACHE. The returned drawable is discarded.
        loadArt(ctx, name, px);
    }

    /**
     * Layout UniTV — logo à esquerda; relógio e ícones alinhados à direita; menus na faixa abaixo.
     */
    public static void applyPhotoLayout(final Activity host) {
        // Needs an activity whose headerBar is a ViewGroup, since children are pinned inside it.
        // Otherwise it returns without changes.
        if (host == null) return;
        final View bar = find(host, "headerBar");
        if (!(bar instanceof ViewGroup)) return;
        final float d = host.getResources().getDisplayMetrics().density;
        int h = host.getResources().getDisplayMetrics().heightPixels;
        int w = host.getResources().getDisplayMetrics().widthPixels;
        // Missing metrics fall back to the reference size, so the scale factors become 1 instead
        // of dividing to zero.
        if (h <= 0) h = 1080;
        if (w <= 0) w = 1920;
        // sy scales vertical reference pixels and sx horizontal ones. For example, on 1280x720, sy
        // = sx = 0.667, barH = 140, logoH = 52, navTop = 67, navH = 48 and tabStart = 64.
        final float sy = h / UNITV_REF_H;
        final float sx = w / UNITV_REF_W;
        final int barH = Math.round(UNITV_CONTENT_TOP * sy);
        final int logoTop = Math.round(UNITV_LOGO_TOP * sy);
        final int logoH = Math.round(UNITV_LOGO_H * sy);
        final int iconsTop = Math.round(UNITV_ICONS_TOP * sy);
        final int navTop = Math.round(UNITV_TAB_TOP * sy);
        final int navH = Math.round(UNITV_TAB_H * sy);
        final int tabStart = Math.round(UNITV_TAB_START * sx);
        final int logoStart = Math.round(UNITV_LOGO_START * sx);
        // These pads are in dp, so they scale with density rather than screen size.
        final int endPad = Math.round(UNITV_ICONS_END_PAD_DP * d);
        final int clockEndPad = Math.round(UNITV_CLOCK_END_PAD_DP * d);
        // Espaço reservado ao relógio + cluster de ícones
        final int clockReserve = clockEndPad + Math.round(64f * d) + endPad;
        try {
            ViewGroup.LayoutParams bp = bar.getLayoutParams();
            if (bp != null) {
                // The bar takes the full header height from the reference, and its top margin is
                // zeroed so it starts at its parent's top.
                bp.height = barH;
                if (bp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) bp).topMargin = 0;
                }
                bar.setLayoutParams(bp);
            }
            bar.setPadding(0, 0, 0, 0);
            // Permite que logo/menus saiam um pouco dos limites da barra
            if (bar instanceof ViewGroup) {
                // With clipping off, the logo glow and scaled menus can draw past the bar's bounds
                // instead of being cut.
                try { ((ViewGroup) bar).setClipChildren(false); } catch (Throwable ignored) {}
                try { ((ViewGroup) bar).setClipToPadding(false); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
        }
        // Logo / botão Cabeça
        View logo = find(host, "btnMenu");
        // The glow background and padding are set before the image resize and the pin. The pin
        // then wraps the logo around the final content at height logoH.
        applyLogoGlow(logo, d);
        enhanceLogoArt(logo, d, logoH);
        ensureId(logo);
        // left=true, right=false pins the logo's start to the parent start at logoStart, and its
        // top at logoTop.
        pinAbsolute(logo, logoStart, logoTop, ViewGroup.LayoutParams.WRAP_CONTENT, logoH, true, false);
        // Cluster de ícones terminais (alinhados à direita, antes do relógio)
        View endCluster = findEndCluster(host);
        ensureId(endCluster);
        // Icon row height is built from the icon, button padding on both sides and focus padding
        // on both sides. At density 2: 16*2 + 44 + 12*2 = 100 px.
        final int endIcon = Math.max(1, Math.round(END_ICON_DP * d));
        final int endBtnPad = Math.round(END_BTN_PAD_DP * d);
        final int endFocusPad = Math.round(END_FOCUS_PAD_DP * d);
        int iconsH = endBtnPad * 2 + endIcon + endFocusPad * 2;
        // The row top is at least 10 dp, so on short screens the icons do not touch the top edge.
        final int rowTop = Math.max(iconsTop, Math.round(10f * d));
        int rowMaxH = navTop - Math.round(END_FOCUS_PAD_DP * d);
        // The row's bottom must stay END_FOCUS_PAD_DP above the menu row. If it would overlap, and
        // at least one icon height still fits, the row is shortened. For example, at 1080p and
        // density 2: rowMaxH = 100 - 12 = 88, 28 + 100 > 88 and 88 > 72, so iconsH = 60.
        if (rowTop + iconsH > rowMaxH && rowMaxH > rowTop + endIcon) {
            iconsH = rowMaxH - rowTop;
        }
        View clock = findHeaderClock(host, (ViewGroup) bar);
        if (clock != null) {
            // The clock is moved into the bar if it lives elsewhere, because its constraints must
            // refer to the same parent as the icon cluster.
            try { reparentToHeader((ViewGroup) bar, clock); } catch (Throwable ignored) {}
            ensureId(clock);
            // The clock is at least 28 dp tall and never shorter than the icon row, so both centre
            // on the same band.
            int clockH = Math.max(Math.round(28f * d), iconsH);
            // left=false, right=true pins the clock's end to the bar's end with clockEndPad.
            pinAbsolute(clock, clockEndPad, rowTop, ViewGroup.LayoutParams.WRAP_CONTENT, clockH, false, true);
            try {
                clock.setVisibility(View.VISIBLE);
                clock.bringToFront();
            } catch (Throwable ignored) {}
            // The cluster's end is chained to the clock's start, so it moves with the clock's
            // width.
            pinEndBeforeClock(endCluster, clock, endPad, rowTop, iconsH, d);
        } else {
            // With no clock, the cluster is pinned from the parent end by the whole clockReserve,
            // keeping the position the clock would have taken free.
            pinAbsolute(endCluster, clockReserve, rowTop, ViewGroup.LayoutParams.WRAP_CONTENT, iconsH, false, true);
        }
        try {
            if (endCluster instanceof ViewGroup) {
                ((ViewGroup) endCluster).setClipChildren(false);
                ((ViewGroup) endCluster).setClipToPadding(false);
            }
            // 2 dp sides and the focus pad on top and bottom give the focus highlight room inside
            // the cluster.
            int in = Math.round(2f * d);
            endCluster.setPadding(in, endFocusPad, in, endFocusPad);
        } catch (Throwable ignored) {}
        View decor = host.getWindow().getDecorView();
        // The labels are hidden again here because applyPhotoLayout also runs on its own, without
        // apply.
        try { hideReconnectLabel(decor); } catch (Throwable ignored) {}
        try { hideEndIconLabel(decor, "xplay_btn_renovacao", "Renovação"); } catch (Throwable ignored) {}
        try { alignEndIconRow(endCluster, d); } catch (Throwable ignored) {}
        // Menus na faixa baixa, entre a cabeça e a hora.
        // Ajusta tamanho da fonte / ícones só se faltar espaço.
        final View[] nav = collectNavButtons(host);
        // fitNavRow may move the row start left, shrink padding or scale the text, and returns the
        // start margin for the first visible menu.
        final int tabStartOut = fitNavRow(nav, tabStart, logoStart, w, clockReserve, navH, d);
        View prev = null;
        for (View item : nav) {
            // Hidden menus are skipped, and prev only advances over pinned items. The chain
            // therefore links each visible item to the previous visible one.
            if (item == null || item.getVisibility() != View.VISIBLE) continue;
            ensureId(item);
            pinNavAbsolute(item, prev, navTop, navH, tabStartOut, d, prev == null);
            prev = item;
        }
        // The screen size, the chosen start, scale and padding are stored through HeaderBootCache.
        // fitNavRow's cached branch reads them back for the same screen.
        try { HeaderBootCache.save(host, w, h, tabStartOut, sNavScale, sFitPad); } catch (Throwable ignored) {}
        // The marker is set after the layout steps run, even if some of them failed inside their
        // own catch blocks.
        try { bar.setTag(TAG_LAYOUT_APPLIED); } catch (Throwable ignored) {}
        try { bar.requestLayout(); } catch (Throwable ignored) {}
    }

    /**
     * Vertical margin of 2 dp, but never below 2 px. For example, density 0.75 gives round(1.5) =
     * 2 and density 3 gives 6.
     */
    public static int navVertMarginPx(float density) {
        return Math.max(2, Math.round(2f * density));
    }

    public static boolean isPhotoLayout(View headerBar) {
        // String.valueOf turns a null tag into "null", so a bar without a tag compares unequal
        // without a null check.
        return headerBar != null && TAG_LAYOUT_APPLIED.equals(String.valueOf(headerBar.getTag()));
    }

    /**
     * Order here is the on-screen order of the menu row. Entries may be null when a tag or id is
     * not found, and callers skip them.
     */
    private static View[] collectNavButtons(Activity host) {
        View decor = host.getWindow().getDecorView();
        return new View[]{
                decor.findViewWithTag("xplay_btn_inicio"),
                find(host, "btnFutebol"),
                decor.findViewWithTag("xplay_btn_streaming"),
                decor.findViewWithTag("xplay_btn_filmes"),
                decor.findViewWithTag("xplay_btn_series"),
                decor.findViewWithTag("xplay_btn_kids"),
                decor.findViewWithTag("xplay_btn_play_music")
        };
    }

    /**
     * Current text/icon scale of the menus, from 0.6 to 1. styleNavLabel reapplies it whenever a
     * label is restyled.
     */
    private static float sNavScale = 1f;
    /**
     * Reduced horizontal padding from the last fit, or 0 when the base padding was kept.
     * fittedNavPad reports it.
     */
    private static int sFitPad = 0;
    /** Padding horizontal original dos menus — referência para encolher. */
    private static int sNavBasePad = 0;
    /**
     * True while the menus carry reduced padding. The next fit then rewrites the padding even if
     * it returns to the base value.
     */
    private static boolean sNavPadReduced;
    /**
     * The menu views that received sFitPad. The map holds weak keys, so views dropped by the
     * window do not stay referenced here.
     */
    private static final WeakHashMap<View, Boolean> sFitNav = new WeakHashMap<View, Boolean>();
    /**
     * Last logged fit summary, used so the same line is not logged again on every pass.
     */
    private static String sLastFitLog = "";

    /** Padding real de um menu após {@link #apply} (ou base se intacto). */
    public static int fittedNavPad(View nav, int basePad) {
        // Returns basePad when nothing was shrunk or when nav was not part of the last shrunk row.
        if (nav == null || sFitPad <= 0) return basePad;
        synchronized (sFitNav) {
            return sFitNav.containsKey(nav) ? sFitPad : basePad;
        }
    }

    /**
     * Garante que os menus cabem entre a cabeça e a hora.
     * 1) Reutiliza o resultado guardado para este ecrã, se existir.
     * 2) Senão mede com o padding e a fonte actuais; se não couber: aproxima do logo,
     *    encolhe o padding horizontal e depois aplica uma escala global aos menus.
     */
    private static int fitNavRow(View[] nav, int baseTabStart, int logoStart, int screenW,
                                 int clockReserve, int navH, float density) {
        // Resultado em cache para este ecrã: aplica escala + padding e evita nova medição
        try {
            // The host activity is taken from the first menu whose context is an Activity. It is
            // needed to ask HeaderBootCache for a stored result.
            Activity hostCached = null;
            for (int i = 0; i < nav.length; i++) {
                if (nav[i] != null && nav[i].getContext() instanceof Activity) { hostCached = (Activity) nav[i].getContext(); break; }
            }
            if (hostCached != null
                    && HeaderBootCache.loadForScreen(hostCached, screenW,
                    hostCached.getResources().getDisplayMetrics().heightPixels)) {
                float cScale = HeaderBootCache.cachedNavScale();
                int cTabStart = HeaderBootCache.cachedTabStart();
                int cPad = HeaderBootCache.cachedFitPad();
                // A stored start of 0 or less counts as no result, and the full measurement below
                // runs instead.
                if (cTabStart > 0) {
                    // Only a scale strictly between 0 and 1 is applied. Any other stored value
                    // leaves the views as they are and records 1.
                    if (cScale > 0f && cScale < 1f) {
                        for (int i = 0; i < nav.length; i++) { if (nav[i] != null && nav[i].getVisibility() == View.VISIBLE) scaleNavButton(nav[i], cScale, density); }
                        sNavScale = cScale;
                    } else { sNavScale = 1f; }
                    if (cPad > 0) {
                        sFitPad = cPad; sNavPadReduced = true;
                        // The original padding is recorded before it is overwritten, so later fits
                        // still have the unshrunk value to shrink from.
                        int basePad0 = sNavBasePad;
                        for (int i = 0; i < nav.length; i++) {
                            View v = nav[i];
                            if (v == null || v.getVisibility() != View.VISIBLE) continue;
                            if (basePad0 <= 0) sNavBasePad = Math.max(sNavBasePad, Math.max(v.getPaddingLeft(), v.getPaddingRight()));
                            v.setPadding(cPad, v.getPaddingTop(), cPad, v.getPaddingBottom());
                        }
                        // Every non-null menu is recorded as carrying the cached padding for
                        // fittedNavPad.
                        synchronized (sFitNav) { sFitNav.clear(); for (int i = 0; i < nav.length; i++) if (nav[i] != null) sFitNav.put(nav[i], Boolean.TRUE); }
                    }
                    return cTabStart;
                }
            }
        } catch (Throwable ignored) {}
        try {
            // Any previous shrink is undone first, so the measurement below sees full-size text
            // and the scale is computed from the unshrunk widths.
            if (sNavScale < 1f) {
                for (int i = 0; i < nav.length; i++) {
                    if (nav[i] != null && nav[i].getVisibility() == View.VISIBLE) {
                        scaleNavButton(nav[i], 1f, density);
                    }
                }
                sNavScale = 1f;
            }
            // UNSPECIFIED lets each view report its natural width, unconstrained by the current
            // layout.
            int exact = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int sumText = 0;
            int n = 0;
            int padTaken = 0;
            for (int i = 0; i < nav.length; i++) {
                View v = nav[i];
                if (v == null || v.getVisibility() != View.VISIBLE) continue;
                v.measure(exact, exact);
                int mw = v.getMeasuredWidth();
                // A visible item measuring 0 wide makes the fit give up and return the reference
                // start unchanged.
                if (mw <= 0) return baseTabStart;
                // Only content width, without horizontal padding, is summed, because padding is
                // recomputed separately below.
                sumText += Math.max(0, mw - v.getPaddingLeft() - v.getPaddingRight());
                padTaken = Math.max(padTaken, Math.max(v.getPaddingLeft(), v.getPaddingRight()));
                n++;
            }
            if (n == 0) return baseTabStart;
            // The base padding is recorded only once. Later fits measure views that may already
            // have reduced padding and must not take that as the new base.
            if (sNavBasePad <= 0) sNavBasePad = padTaken;
            int basePad = sNavBasePad;
            // Padding can shrink to 6 dp at most, and never grows above the base.
            int minPad = Math.min(basePad, Math.round(6f * density));
            int gap = Math.round(NAV_ICON_TEXT_GAP_DP * density);
            int avail = screenW - clockReserve;
            // Total row width = content + padding on both sides of each item + a gap between
            // neighbours. Example at density 2 with 7 items, content 1200 and pad 40: 1200 + 560 +
            // 48 = 1808.
            int need = sumText + n * 2 * basePad + gap * (n - 1);
            int tabStart = baseTabStart;
            int pad = basePad;
            // How far the row's end passes the clock reserve. For example, 96 + 1808 - (1920 -
            // 248) = 232 px.
            int over = (tabStart + need) - avail;
            if (over > 0) {
                // First the row start moves left, but not past the logo's start margin. In the
                // example it moves 96 → 48, leaving 184 px over.
                int shift = Math.min(over, Math.max(0, tabStart - logoStart));
                tabStart -= shift;
                over -= shift;
                if (over > 0) {
                    // Then each of the n*2 padding sides gives up an equal share, rounded up. In
                    // the example, ceil(184/14) = 14, so pad 40 → 26, the row fits, and over
                    // becomes -12.
                    int neededPerPad = (over + n * 2 - 1) / (n * 2);
                    pad = Math.max(minPad, basePad - neededPerPad);
                    over -= (basePad - pad) * n * 2;
                }
            }
            // Encolhe fonte só se ainda faltar largura após reduzir padding
            float scale = 1f;
            if (over > 0 && sumText > 0) {
                // The remaining overflow is removed by shrinking content proportionally. For
                // example, 120 px over on 1200 px of content gives 0.9.
                scale = (float) (sumText - over) / (float) sumText;
            }
            int ds = Math.round(ICON_DP * density);
            // If the icon is taller than the menu row, the scale is capped to fit it. For example,
            // a 36 px icon in a 30 px row gives at most 0.833.
            if (navH > 0 && ds > navH) {
                scale = Math.min(scale, (float) navH / (float) ds);
            }
            // The scale is clamped to 0.6–1. Any overflow left at 0.6 stays.
            scale = Math.max(MIN_NAV_SCALE, Math.min(1f, scale));
            if (scale < 0.999f) {
                for (int i = 0; i < nav.length; i++) {
                    View v = nav[i];
                    if (v == null || v.getVisibility() != View.VISIBLE) continue;
                    scaleNavButton(v, scale, density);
                }
                // Text does not shrink exactly in proportion, so the real width is measured again
                // after scaling.
                int scaledText = measureNavContent(nav, exact);
                int needAfter = tabStart + scaledText + n * 2 * pad + gap * (n - 1);
                int overAfter = needAfter - avail;
                // One correction pass scales again by the measured ratio when the row still
                // overflows, and only while the scale is above the minimum.
                if (overAfter > 0 && scaledText > 0 && scale > MIN_NAV_SCALE) {
                    scale = Math.max(MIN_NAV_SCALE, scale * (float) (scaledText - overAfter) / (float) scaledText);
                    for (int i = 0; i < nav.length; i++) {
                        View v = nav[i];
                        if (v == null || v.getVisibility() != View.VISIBLE) continue;
                        scaleNavButton(v, scale, density);
                    }
                }
                sNavScale = scale;
            }
            // Padding is written when it was reduced now, or was reduced before and must return to
            // the base value.
            if (pad < basePad || sNavPadReduced) {
                for (int i = 0; i < nav.length; i++) {
                    View v = nav[i];
                    if (v == null || v.getVisibility() != View.VISIBLE) continue;
                    if (v.getPaddingLeft() != pad || v.getPaddingRight() != pad) {
                        v.setPadding(pad, v.getPaddingTop(), pad, v.getPaddingBottom());
                    }
                }
                sNavPadReduced = pad < basePad;
            }
            synchronized (sFitNav) {
                sFitNav.clear();
                // The record is cleared on every fit, so only a fit that reduced padding leaves
                // entries for fittedNavPad.
                if (pad < basePad) {
                    for (int i = 0; i < nav.length; i++) {
                        if (nav[i] != null) sFitNav.put(nav[i], Boolean.TRUE);
                    }
                }
            }
            sFitPad = (pad < basePad) ? pad : 0;
            // Summary of the fit inputs and result. It is logged only when it differs from the
            // previous one.
            String log = "fit screen=" + screenW + " dens=" + density
                    + " font=" + fontScale(nav) + " items=" + n
                    + " need=" + need + " avail=" + (avail - tabStart)
                    + " pad=" + pad + "/" + basePad + " scale=" + Math.round(sNavScale * 100) + "%";
            if (!log.equals(sLastFitLog)) {
                sLastFitLog = log;
                Log.i("XPlayHeader", log);
            }
            // The possibly moved start margin for the first menu. Any exception returns the
            // unmoved reference start.
            return tabStart;
        } catch (Throwable ignored) {
            return baseTabStart;
        }
    }

    /**
     * Sums the measured content width of the visible menus, excluding horizontal padding. It must
     * run after scaling so that the new text sizes are measured.
     */
    private static int measureNavContent(View[] nav, int exact) {
        int sum = 0;
        for (int i = 0; i < nav.length; i++) {
            View v = nav[i];
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            v.measure(exact, exact);
            sum += Math.max(0, v.getMeasuredWidth() - v.getPaddingLeft() - v.getPaddingRight());
        }
        return sum;
    }

    /**
     * Font scale of the first non-null menu's configuration, or 1. It is used only in the fit log
     * line.
     */
    private static float fontScale(View[] nav) {
        for (int i = 0; i < nav.length; i++) {
            if (nav[i] == null) continue;
            try {
                return nav[i].getResources().getConfiguration().fontScale;
            } catch (Throwable ignored) {
            }
        }
        return 1f;
    }

    /**
     * Applies scale to one menu. A TextView gets its text size and left compound icon resized; for
     * a container, its image and text children are resized instead. For example, at density 2 and
     * scale 0.8 the icon becomes round(28.8) = 29 px.
     */
    private static void scaleNavButton(View v, float scale, float density) {
        try {
            int ds = Math.max(1, Math.round(ICON_DP * density * scale));
            // SP conversion uses the display metrics, so the user's font scale is included before
            // the row scale is applied.
            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_SP,
                    v.getResources().getDisplayMetrics()) * scale;
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
                Drawable[] cd = tv.getCompoundDrawables();
                // Only the start-side compound drawable is resized, and the drawables are set
                // again so the TextView picks up the new bounds.
                if (cd != null && cd.length == 4 && cd[0] != null) {
                    cd[0].setBounds(0, 0, ds, ds);
                    tv.setCompoundDrawables(cd[0], cd[1], cd[2], cd[3]);
                }
                tv.setCompoundDrawablePadding(Math.round(NAV_ICON_TEXT_GAP_DP * density * scale));
                return;
            }
            if (!(v instanceof ViewGroup)) return;
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View ch = g.getChildAt(i);
                ViewGroup.LayoutParams lp = ch.getLayoutParams();
                if (ch instanceof ImageView) {
                    // Only images with a fixed positive width are resized. Wrap or match sizes are
                    // left to the container.
                    if (lp != null && lp.width > 0) {
                        lp.width = ds;
                        lp.height = ds;
                        // Right margin is reset only where one already existed, so images without
                        // a gap get none added.
                        if (lp instanceof ViewGroup.MarginLayoutParams
                                && ((ViewGroup.MarginLayoutParams) lp).rightMargin > 0) {
                            ((ViewGroup.MarginLayoutParams) lp).rightMargin =
                                    Math.round(6f * density * scale);
                        }
                        ch.setLayoutParams(lp);
                    }
                } else if (ch instanceof TextView) {
                    ((TextView) ch).setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
                    // Likewise, the text's left margin is rescaled only when it already had one.
                    if (lp instanceof ViewGroup.MarginLayoutParams
                            && ((ViewGroup.MarginLayoutParams) lp).leftMargin > 0) {
                        ((ViewGroup.MarginLayoutParams) lp).leftMargin =
                                Math.round(NAV_ICON_TEXT_GAP_DP * density * scale);
                        ch.setLayoutParams(lp);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Linha horizontal dos ícones à direita (pai de btnAccount, ou o próprio botão). */
    private static View findEndCluster(Activity host) {
        // The cluster is the account button's parent only when that parent is a horizontal
        // LinearLayout and is not the header bar itself. Otherwise the button alone, or null, is
        // returned.
        View account = find(host, "btnAccount");
        if (account != null && account.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) account.getParent();
            if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL
                    && parent.getId() != findId(host, "headerBar")) {
                return parent;
            }
        }
        return account;
    }

    /** Relógio do header (procura no decor e depois na barra). */
    private static View findHeaderClock(Activity host, ViewGroup bar) {
        try {
            // The clock is found by its "xplay_hdr_clock" tag, first anywhere in the window, then
            // under the bar.
            View inDecor = host.getWindow().getDecorView().findViewWithTag("xplay_hdr_clock");
            if (inDecor != null) return inDecor;
        } catch (Throwable ignored) {}
        if (bar == null) return null;
        try {
            View inBar = bar.findViewWithTag("xplay_hdr_clock");
            if (inBar != null) return inBar;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Moves child under bar with wrap-content ConstraintLayout parameters. It is a no-op when the
     * child already belongs to the bar.
     */
    private static void reparentToHeader(ViewGroup bar, View child) {
        if (bar == null || child == null) return;
        ViewGroup parent = null;
        try { parent = (ViewGroup) child.getParent(); } catch (Throwable ignored) {}
        // Returns early when the child already belongs to the bar, so it is not removed and
        // re-added.
        if (parent == bar) return;
        if (parent != null) {
            try { parent.removeView(child); } catch (Throwable ignored) {}
        }
        try {
            ViewGroup.LayoutParams lp = copyConstraintLp(child, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // When ConstraintLayout parameters cannot be built, or the add with them throws, the
            // child is added with the bar's default parameters.
            if (lp != null) bar.addView(child, lp);
            else bar.addView(child);
        } catch (Throwable ignored) {
            try { bar.addView(child); } catch (Throwable e2) {}
        }
    }

    /**
     * Pins the icon cluster's end to the clock's start, with rightPad as the end margin and topPx
     * as the top margin.
     */
    private static void pinEndBeforeClock(View cluster, View clock, int rightPad,
                                          int topPx, int heightPx, float density) {
        if (cluster == null) return;
        // A clock without an id cannot be referenced by a constraint, so the cluster is pinned 48
        // dp from the parent end instead.
        if (clock == null || clock.getId() == View.NO_ID) {
            pinAbsolute(cluster, Math.round(48f * density), topPx,
                    ViewGroup.LayoutParams.WRAP_CONTENT, heightPx, false, true);
            return;
        }
        try {
            ViewGroup.LayoutParams raw = copyConstraintLp(cluster,
                    ViewGroup.LayoutParams.WRAP_CONTENT, heightPx);
            // If no parameters can be built, the cluster keeps its current position.
            if (raw == null) return;
            clearConstraints(raw);
            setIntField(raw, "topToTop", 0);
            setIntField(raw, "bottomToBottom", -1);
            setIntField(raw, "endToStart", clock.getId());
            setIntField(raw, "startToStart", -1);
            setIntField(raw, "endToEnd", -1);
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) raw;
                mp.topMargin = Math.max(0, topPx);
                mp.bottomMargin = 0;
                mp.setMarginEnd(Math.max(0, rightPad));
            }
            cluster.setLayoutParams(raw);
        } catch (Throwable e) {
            // If the reflective setup throws, the cluster is pinned from the parent end by the 48
            // dp end pad plus a 64 dp clock width, 224 px at density 2.
            int clockW = Math.round(64f * density);
            int clockReserve = Math.round(48f * density) + clockW;
            pinAbsolute(cluster, clockReserve, topPx,
                    ViewGroup.LayoutParams.WRAP_CONTENT, heightPx, false, true);
        }
    }

    /**
     * Puts a rounded radial glow behind the logo button and gives it 10 dp horizontal and 6 dp
     * vertical padding so the glow shows around the image.
     */
    private static void applyLogoGlow(View logo, float d) {
        if (logo == null) return;
        try {
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.RECTANGLE);
            g.setCornerRadius(Math.round(24f * d));
            // The colours fade from the glow colour out to fully transparent, so the glow has no
            // hard edge.
            g.setColors(new int[]{LOGO_GLOW, 0x667EC8FF, 0x223B9EFF, 0x00000000});
            g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            g.setGradientRadius(Math.round(72f * d));
            // The centre sits at 40% of the width, left of middle.
            try { g.setGradientCenter(0.4f, 0.5f); } catch (Throwable ignored) {}
            logo.setBackground(g);
            int padX = Math.round(10f * d);
            int padY = Math.round(6f * d);
            logo.setPadding(padX, padY, padX, padY);
            logo.setAlpha(1f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Aumenta o logo dentro do botão Cabeça e aplica um filtro
     * (boost de brilho/contraste via ColorMatrix).
     */
    private static void enhanceLogoArt(View logo, float d, int logoH) {
        // Only a container logo is handled, and only its direct ImageView children are changed.
        if (!(logo instanceof ViewGroup)) return;
        try {
            ViewGroup g = (ViewGroup) logo;
            // Image height is the logo height less 10 dp, but at least 40 dp. At 1080p and density
            // 2: max(80, 78 - 20) = 80.
            int target = Math.max(dp(d, 40), logoH - Math.round(10f * d));
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (!(c instanceof ImageView)) continue;
                ImageView iv = (ImageView) c;
                iv.setAlpha(1f);
                // Any earlier filter is cleared before the matrix is set, so filters are not
                // assumed to combine.
                try { iv.clearColorFilter(); } catch (Throwable ignored) {}
                try {
                    // Each colour channel becomes 1.22x + 22 and alpha is unchanged. For example,
                    // 100 becomes 144, and inputs of 191 or more saturate at 255.
                    android.graphics.ColorMatrix m = new android.graphics.ColorMatrix(new float[]{
                            1.22f, 0, 0, 0, 22f,
                            0, 1.22f, 0, 0, 22f,
                            0, 0, 1.22f, 0, 22f,
                            0, 0, 0, 1f, 0
                    });
                    iv.setColorFilter(new android.graphics.ColorMatrixColorFilter(m));
                } catch (Throwable ignored) {}
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Adjusted bounds plus wrap-content width let the image width follow its aspect
                // ratio at the fixed height.
                try { iv.setAdjustViewBounds(true); } catch (Throwable ignored) {}
                ViewGroup.LayoutParams lp = iv.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.height = target;
                    iv.setLayoutParams(lp);
                } else {
                    // Without existing parameters the image gets LinearLayout parameters of the
                    // same size.
                    iv.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, target));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rounded dp-to-px conversion. For example, 40 dp at density 2.625 gives 105 px.
     */
    private static int dp(float d, int dp) {
        return Math.round(dp * d);
    }

    /** Ancoragem absoluta via ConstraintLayout.LayoutParams (0 = pai, -1 = sem restrição). */
    private static void pinAbsolute(View view, int edgeMargin, int topPx, int widthPx, int heightPx,
                                    boolean left, boolean right) {
        // Replaces the view's parameters with ConstraintLayout ones: top to parent top at topPx,
        // and start and/or end to the parent edge with edgeMargin.
        if (view == null) return;
        try {
            ViewGroup.LayoutParams raw = copyConstraintLp(view, widthPx, heightPx);
            // If ConstraintLayout parameters cannot be built, the view keeps its current
            // parameters.
            if (raw == null) return;
            // All old anchors are cleared first, so anchors left from an earlier layout cannot
            // pull the view elsewhere.
            clearConstraints(raw);
            setIntField(raw, "topToTop", 0);
            setIntField(raw, "bottomToBottom", -1);
            if (left) {
                setIntField(raw, "startToStart", 0);
                setIntField(raw, "endToEnd", -1);
            }
            // When both left and right are true, this block runs last. The start anchor is cleared
            // and only the end anchor remains.
            if (right) {
                setIntField(raw, "endToEnd", 0);
                setIntField(raw, "startToStart", -1);
            }
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) raw;
                // Negative top or edge values are clamped to 0.
                mp.topMargin = Math.max(0, topPx);
                mp.bottomMargin = 0;
                if (left) mp.setMarginStart(Math.max(0, edgeMargin));
                if (right) mp.setMarginEnd(Math.max(0, edgeMargin));
            }
            view.setLayoutParams(raw);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lays out the children of the right-hand row: vertically centred, 4 dp apart, wrap-content
     * sized. The clock child gets blue end-aligned text, and icon children get square 22 dp
     * images.
     */
    private static void alignEndIconRow(View cluster, float density) {
        if (!(cluster instanceof ViewGroup)) return;
        ViewGroup row = (ViewGroup) cluster;
        try {
            if (row instanceof LinearLayout) {
                ((LinearLayout) row).setGravity(Gravity.CENTER_VERTICAL);
                ((LinearLayout) row).setOrientation(LinearLayout.HORIZONTAL);
            }
            row.setClipChildren(false);
            row.setClipToPadding(false);
        } catch (Throwable ignored) {}
        // Square icon edge, 22 dp, at least 1 px.
        final int touch = Math.max(1, Math.round(END_ICON_DP * density));
        final int gapPx = Math.round(4f * density);
        // Counts visible children only, so the first visible one gets no start gap even if hidden
        // children come before it.
        int visIdx = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            try {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    llp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    llp.gravity = Gravity.CENTER_VERTICAL;
                    llp.setMarginStart(visIdx == 0 ? 0 : gapPx);
                    llp.setMarginEnd(0);
                    // não usar margem para centrar — mantém todos na mesma baseline
                    llp.topMargin = 0;
                    llp.bottomMargin = 0;
                    child.setLayoutParams(llp);
                } else if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    child.setLayoutParams(lp);
                }
            } catch (Throwable ignored) {}
            Object tag = child.getTag();
            // The clock is recognised by its view tag, not by type, and the icon buttons by their
            // three tags.
            boolean clock = "xplay_hdr_clock".equals(tag);
            // Ícones azuis: caixa quadrada, centrada
            boolean icon = "xplay_btn_reconectar".equals(tag)
                    || "xplay_btn_renovacao".equals(tag)
                    || "xplay_btn_history".equals(tag);
            boolean text = child instanceof TextView;
            boolean group = child instanceof LinearLayout;
            if (group) {
                ((LinearLayout) child).setGravity(Gravity.CENTER);
                try { ((ViewGroup) child).setClipChildren(false); } catch (Throwable ignored) {}
                try { ((ViewGroup) child).setClipToPadding(false); } catch (Throwable ignored) {}
            }
            if (text && !clock) {
                ((TextView) child).setGravity(Gravity.CENTER);
            }
            // The clock text keeps a minimum width of 52 dp, so changing digits do not shift the
            // icons left of it.
            if (clock) {
                if (text) {
                    TextView tv = (TextView) child;
                    tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    tv.setTextColor(END_ICON_BLUE);
                    tv.setSingleLine(true);
                    tv.setVisibility(View.VISIBLE);
                    // Alinha à direita com o resto dos ícones; largura mínima para não cortar
                    int pv = Math.round(4f * density);
                    float minClock = 52f * density;
                    try { tv.setMinWidth(Math.round(minClock)); } catch (Throwable ignored) {}
                    tv.setPadding(Math.round(8f * density), pv, Math.round(12f * density), pv);
                }
                try {
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                        llp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        llp.gravity = Gravity.CENTER_VERTICAL;
                        llp.setMarginEnd(Math.round(8f * density));
                        child.setLayoutParams(llp);
                    }
                } catch (Throwable ignored) {}
                visIdx++;
                continue;
            }
            // Ícones à direita — centrados no mesmo eixo
            if (icon || group) {
                // Containers without one of the icon tags are also treated as icon buttons.
                centerEndIconChild(child, touch);
            }
            visIdx++;
        }
    }

    /**
     * Sizes every ImageView child of child to a touch × touch square centred with FIT_CENTER, and
     * hides TextView children with no text. A non-container child is left unchanged.
     */
    private static void centerEndIconChild(View child, int touch) {
        if (!(child instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) child;
        for (int j = 0; j < g.getChildCount(); j++) {
            View ic = g.getChildAt(j);
            if (ic instanceof ImageView) {
                ViewGroup.LayoutParams ilp = ic.getLayoutParams();
                if (ilp != null) {
                    ilp.width = touch;
                    ilp.height = touch;
                    if (ilp instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) ilp).gravity = Gravity.CENTER;
                    }
                    ic.setLayoutParams(ilp);
                }
                ((ImageView) ic).setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (ic instanceof TextView) {
                // Esconde labels vazios
                CharSequence t = ((TextView) ic).getText();
                // A null or empty label is set to GONE so it takes no space beside the icon.
                // Labels with text stay as they are.
                if (t == null || t.length() == 0) {
                    ic.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Ancora a view antes de anchor (ou ao fim do pai), alinhada ao topo. */
    private static void pinTopBefore(View view, View anchor, int topPx, int heightPx, float density) {
        // Pins view's end to anchor's start, or to the parent end when anchor is null or has no
        // id. The end margin is 8 dp and the start margin 0.
        if (view == null) return;
        try {
            ViewGroup.LayoutParams raw = copyConstraintLp(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    heightPx);
            if (raw == null) return;
            clearConstraints(raw);
            setIntField(raw, "topToTop", 0);
            setIntField(raw, "bottomToBottom", -1);
            setIntField(raw, "startToStart", -1);
            setIntField(raw, "endToEnd", -1);
            if (anchor != null && anchor.getId() != View.NO_ID) {
                setIntField(raw, "endToStart", anchor.getId());
            } else {
                setIntField(raw, "endToEnd", 0);
            }
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) raw;
                mp.topMargin = Math.max(0, topPx);
                mp.bottomMargin = 0;
                mp.setMarginEnd(Math.round(8f * density));
                mp.setMarginStart(0);
            }
            view.setLayoutParams(raw);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Chains nav menus left to right: the first starts at the parent start plus firstStart, and
     * each later one starts at the previous item's end plus 4 dp.
     */
    private static void pinNavAbsolute(View view, View prev, int topPx, int heightPx,
                                       int firstStart, float density, boolean first) {
        if (view == null) return;
        try {
            ViewGroup.LayoutParams raw = copyConstraintLp(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    heightPx);
            if (raw == null) return;
            clearConstraints(raw);
            setIntField(raw, "topToTop", 0);
            setIntField(raw, "bottomToBottom", -1);
            if (first) {
                setIntField(raw, "startToStart", 0);
            } else if (prev != null && prev.getId() != View.NO_ID) {
                setIntField(raw, "startToEnd", prev.getId());
            }
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) raw;
                mp.topMargin = Math.max(0, topPx);
                mp.bottomMargin = 0;
                mp.setMarginStart(first ? Math.max(0, firstStart) : Math.round(4f * density));
                mp.setMarginEnd(0);
            }
            view.setLayoutParams(raw);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds ConstraintLayout parameters for view through reflection, so no compile-time reference
     * to the class is needed. Existing ConstraintLayout parameters are copied through their
     * LayoutParams constructor, keeping margins and other fields. It returns null if any
     * reflective step fails.
     */
    private static ViewGroup.LayoutParams copyConstraintLp(View view, int widthPx, int heightPx) {
        try {
            ViewGroup.LayoutParams old = view.getLayoutParams();
            Class<?> clazz = null;
            // The check is a class-name match, so the copy uses whatever ConstraintLayout
            // parameter class the view already has.
            if (old != null && old.getClass().getName().contains("ConstraintLayout")) {
                clazz = old.getClass();
                ViewGroup.LayoutParams raw = (ViewGroup.LayoutParams) clazz
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(old);
                // Width and height are public LayoutParams fields, written through the same
                // reflective helper.
                setIntField(raw, "width", widthPx);
                setIntField(raw, "height", heightPx);
                return raw;
            }
            // Views without such parameters get new ones of the given size.
            clazz = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
            return (ViewGroup.LayoutParams) clazz.getConstructor(int.class, int.class)
                    .newInstance(widthPx, heightPx);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Sets all twelve anchors to -1 (unset), including the left/right variants, so no earlier
     * anchor survives the new pin.
     */
    private static void clearConstraints(Object raw) {
        setIntField(raw, "startToStart", -1);
        setIntField(raw, "startToEnd", -1);
        setIntField(raw, "endToStart", -1);
        setIntField(raw, "endToEnd", -1);
        setIntField(raw, "topToTop", -1);
        setIntField(raw, "topToBottom", -1);
        setIntField(raw, "bottomToTop", -1);
        setIntField(raw, "bottomToBottom", -1);
        setIntField(raw, "leftToLeft", -1);
        setIntField(raw, "leftToRight", -1);
        setIntField(raw, "rightToLeft", -1);
        setIntField(raw, "rightToRight", -1);
    }

    /**
     * Keyed by "class name#field name". It holds the resolved Field, or NO_FIELD when the class
     * has no field of that name.
     */
    private static final java.util.Map<String, java.lang.reflect.Field> FIELD_CACHE =
            new java.util.HashMap<String, java.lang.reflect.Field>();
    /** Marcador de "campo inexistente" na cache. */
    private static final java.lang.reflect.Field NO_FIELD;
    static {
        java.lang.reflect.Field f = null;
        try { f = HeaderNavStyle.class.getDeclaredField("FIELD_CACHE"); } catch (Throwable ignored) {}
        NO_FIELD = f;
    }

    /**
     * Writes an int field by name, searching the target's class and then each superclass for a
     * declared field. Missing fields and any reflective error are ignored.
     */
    private static void setIntField(Object target, String name, int value) {
        try {
            // When PerfFlags.legacy("reflect") returns true, every call searches the class
            // hierarchy again.
            boolean cacheable = !PerfFlags.legacy("reflect") && NO_FIELD != null;
            String key = null;
            java.lang.reflect.Field f = null;
            if (cacheable) {
                key = target.getClass().getName() + "#" + name;
                f = FIELD_CACHE.get(key);
            }
            // Cached misses return at once, without searching the hierarchy again.
            if (cacheable && f == NO_FIELD) return;
            if (f == null) {
                Class<?> cls = target.getClass();
                // getDeclaredField only sees one class, so the loop walks up until a class
                // declares the name or the top is passed.
                while (cls != null) {
                    try {
                        f = cls.getDeclaredField(name);
                        break;
                    } catch (NoSuchFieldException e) {
                        cls = cls.getSuperclass();
                    }
                }
                // setAccessible allows writing fields that are not public.
                if (f != null) f.setAccessible(true);
                // Misses are cached too, as NO_FIELD, because a HashMap get cannot tell a stored
                // null from a missing key.
                if (cacheable) FIELD_CACHE.put(key, f != null ? f : NO_FIELD);
            }
            if (f == null) return;
            f.setInt(target, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Constraint anchors refer to view ids, so views without one get a generated id before they
     * are pinned or used as anchors.
     */
    private static void ensureId(View view) {
        if (view != null && view.getId() == View.NO_ID) {
            try { view.setId(View.generateViewId()); } catch (Throwable ignored) {}
        }
    }

    /**
     * Resolves a view id by name in the activity's package. It returns 0 when the name is not
     * found or the lookup throws.
     */
    private static int findId(Activity host, String idName) {
        try {
            return host.getResources().getIdentifier(idName, "id", host.getPackageName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Nav icon size in px: 18 dp at the host's density, or density 2 (36 px) when host is null.
     */
    public static int iconPx(Activity host) {
        float d = 2f;
        if (host != null) {
            try {
                d = host.getResources().getDisplayMetrics().density;
            } catch (Throwable ignored) {
            }
        }
        return Math.max(1, Math.round(ICON_DP * d));
    }

    /**
     * Right-hand icon size in px: 22 dp at the host's density, or density 2 (44 px) when host is
     * null.
     */
    public static int endIconPx(Activity host) {
        float d = 2f;
        if (host != null) {
            try {
                d = host.getResources().getDisplayMetrics().density;
            } catch (Throwable ignored) {
            }
        }
        return Math.max(1, Math.round(END_ICON_DP * d));
    }

    /**
     * Uses the nav icon size for the activity.
     */
    public static Drawable loadArt(Activity host, String artName) {
        return loadArt((Context) host, artName, iconPx(host));
    }

    public static Drawable loadArt(Activity host, String artName, int px) {
        return loadArt((Context) host, artName, px);
    }

    /**
     * Returns a mutated drawable with bounds set to a px-by-px square and no colour filter, or
     * null if the name is not a drawable in ctx's package. Sizes below 1 become 1.
     */
    public static Drawable loadArt(Context ctx, String artName, int px) {
        if (ctx == null || artName == null) return null;
        try {
            int size = Math.max(1, px);
            // Caching by name and size keeps separate entries per size, for example
            // "ic_end_history@44" and "ic_end_history@36".
            String key = artName + "@" + size;
            Drawable.ConstantState cached = ART_CACHE.get(key);
            if (cached != null) {
                Drawable d = cached.newDrawable(ctx.getResources());
                if (d == null) return null;
                // mutate gives this copy its own state, so the tint a caller sets is not shared
                // with other drawables from the same cache entry.
                d = d.mutate();
                d.setBounds(0, 0, size, size);
                d.clearColorFilter();
                return d;
            }
            // getIdentifier returns 0 for unknown names, which becomes null.
            int res = ctx.getResources().getIdentifier(artName, "drawable", ctx.getPackageName());
            if (res == 0) return null;
            Drawable d = ctx.getResources().getDrawable(res, ctx.getTheme());
            if (d == null) return null;
            d = d.mutate();
            d.setBounds(0, 0, size, size);
            d.clearColorFilter();
            Drawable.ConstantState state = d.getConstantState();
            // Drawables without a constant state are returned but not cached.
            if (state != null) ART_CACHE.put(key, state);
            return d;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the view with tag under root and gives it the white nav icon through applyArt.
     */
    private static void applyTaggedArt(final Activity host, View root, String tag, String asset) {
        if (root == null || tag == null) return;
        try {
            applyArt(host, root.findViewWithTag(tag), asset);
        } catch (Throwable ignored) {}
    }

    // ── Menus de navegação: só texto, sem ícone ──

    private static void applyMenuNavArt(final Activity host, View decor) {
        // Strips icons from every nav menu: btnFutebol by id and the rest by tag. Views that do
        // not exist are skipped.
        if (host == null) return;
        try { stripMenuArt(find(host, "btnFutebol")); } catch (Throwable ignored) {}
        if (decor == null) return;
        stripTaggedMenuArt(decor, "xplay_btn_inicio");
        stripTaggedMenuArt(decor, "xplay_btn_streaming");
        stripTaggedMenuArt(decor, "xplay_btn_filmes");
        stripTaggedMenuArt(decor, "xplay_btn_series");
        stripTaggedMenuArt(decor, "xplay_btn_kids");
        stripTaggedMenuArt(decor, "xplay_btn_play_music");
    }

    /**
     * Strips icons from the view carrying tag under root, if one exists.
     */
    private static void stripTaggedMenuArt(View root, String tag) {
        if (root == null || tag == null) return;
        try {
            stripMenuArt(root.findViewWithTag(tag));
        } catch (Throwable ignored) {}
    }

    /** Remove ícones de um menu e aplica o estilo de texto. */
    private static void stripMenuArt(View v) {
        if (v == null) return;
        try {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                styleNavLabel(tv);
                // Compound drawables are removed after styling, so the text has no icon beside it.
                tv.setCompoundDrawables(null, null, null, null);
                try { tv.setCompoundDrawablePadding(0); } catch (Throwable ignored) {}
                return;
            }
            if (!(v instanceof ViewGroup)) return;
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // Esconde imagens
                if (c instanceof android.widget.ImageView) {
                    try { ((android.widget.ImageView) c).setImageDrawable(null); } catch (Throwable ignored) {}
                    c.setVisibility(View.GONE);
                    continue;
                }
                // Mantém os TextViews
                if (c instanceof TextView) {
                    TextView tv = (TextView) c;
                    styleNavLabel(tv);
                    try { tv.setCompoundDrawables(null, null, null, null); } catch (Throwable ignored) {}
                    try {
                        // A TextView whose parameters are not margin parameters throws a
                        // ClassCastException here, which is caught and leaves it unchanged.
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                        // The left margin was the icon-to-text gap. With the icon gone it is
                        // zeroed, so the text is not offset.
                        if (lp != null && lp.leftMargin > 0) {
                            lp.leftMargin = 0;
                            tv.setLayoutParams(lp);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Remove ícones antigos da barra de topo e esconde botões obsoletos. */
    private static void purgeLegacyHeaderArt(View bar, View decor) {
        try {
            // btnCanais is searched under the bar first, then anywhere in the window.
            View canais = findFrom(bar, "btnCanais");
            if (canais == null && decor != null) {
                int id = decor.getResources().getIdentifier("btnCanais", "id", decor.getContext().getPackageName());
                if (id != 0) canais = decor.findViewById(id);
            }
            if (canais != null) {
                canais.setVisibility(View.GONE);
                canais.setFocusable(false);
                canais.setClickable(false);
                // stripMenuArt also removes its art, so it carries no icon if something makes it
                // visible again.
                stripMenuArt(canais);
            }
        } catch (Throwable ignored) {}
        stripMenuArt(findFrom(bar, "btnFutebol"));
        if (decor != null) {
            stripTaggedMenuArt(decor, "xplay_btn_inicio");
            stripTaggedMenuArt(decor, "xplay_btn_filmes");
            stripTaggedMenuArt(decor, "xplay_btn_series");
            stripTaggedMenuArt(decor, "xplay_btn_kids");
            stripTaggedMenuArt(decor, "xplay_btn_play_music");
            stripTaggedMenuArt(decor, "xplay_btn_streaming");
        }
        try {
            // The account button's compound icon is removed, or the colour filter on its images is
            // cleared. applyEndArt then sets the blue icon again in apply's sequence.
            View account = findFrom(bar, "btnAccount");
            if (account instanceof TextView) {
                TextView tv = (TextView) account;
                tv.setCompoundDrawables(null, null, null, null);
                tv.setCompoundDrawablePadding(0);
            } else if (account instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) account;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View c = g.getChildAt(i);
                    if (c instanceof android.widget.ImageView) {
                        Object tg = account.getTag();
                        // Images of an account container tagged "xplay_btn_account" keep their
                        // filter.
                        if (tg != null && "xplay_btn_account".equals(String.valueOf(tg))) continue;
                        try { ((android.widget.ImageView) c).clearColorFilter(); } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
        try {
            // btnReload is hidden, made non-focusable and non-clickable, and loses its compound
            // icon.
            View reload = findFrom(bar, "btnReload");
            if (reload != null) {
                reload.setVisibility(View.GONE);
                reload.setFocusable(false);
                reload.setClickable(false);
                if (reload instanceof TextView) {
                    ((TextView) reload).setCompoundDrawables(null, null, null, null);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Finds a view by id name under root, resolving the name in root's package. It returns null
     * when either is null, the name is unknown, or the lookup throws.
     */
    private static View findFrom(View root, String idName) {
        if (root == null || idName == null) return null;
        try {
            int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
            if (id == 0) return null;
            return root.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the view with tag under root and applies the blue right-hand icon asset to it.
     */
    private static void applyTaggedEndArt(final Activity host, View root, String tag, String asset) {
        if (root == null || tag == null) return;
        try {
            applyEndArt(host, root.findViewWithTag(tag), asset);
        } catch (Throwable ignored) {}
    }

    /**
     * Sets label as content description and as text: on a TextView directly, otherwise on the
     * first TextView child, which is also made visible. Other children are left alone.
     */
    private static void relabelTagged(View root, String tag, String label) {
        if (root == null || tag == null || label == null) return;
        View v = root.findViewWithTag(tag);
        if (v == null) return;
        try { v.setContentDescription(label); } catch (Throwable ignored) {}
        if (v instanceof TextView) {
            try { ((TextView) v).setText(label); } catch (Throwable ignored) {}
            return;
        }
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView) {
                try {
                    ((TextView) c).setText(label);
                    c.setVisibility(View.VISIBLE);
                } catch (Throwable ignored) {}
                break;
            }
        }
    }

    /** Remove o texto “Reconectar” junto ao ícone — apenas o PNG de recarregar fica visível. */
    private static void hideReconnectLabel(View root) {
        // Clears the Reconectar button's text and keeps "Reconectar" as its content description.
        hideEndIconLabel(root, "xplay_btn_reconectar", "Reconectar");
    }

    /** Remove labels de texto junto a ícones (Reconectar, Renovação…) — fica só o PNG. */
    private static void hideEndIconLabel(View root, String tag, String label) {
        // Clears text on the tagged view or on all its TextView children, and hides those
        // children. The label goes into the content description, so the icon-only button still has
        // a spoken name.
        if (root == null || tag == null) return;
        View raw = root.findViewWithTag(tag);
        if (raw == null) return;
        if (label != null) {
            try { raw.setContentDescription(label); } catch (Throwable ignored) {}
        }
        if (raw instanceof TextView) {
            try { ((TextView) raw).setText(""); } catch (Throwable ignored) {}
            return;
        }
        if (!(raw instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) raw;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView) {
                try {
                    ((TextView) c).setText("");
                    c.setVisibility(View.GONE);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Applies the white bold label style to the tagged TextView, or to each direct TextView child
     * of a tagged container. The autolabel argument is not read.
     */
    private static void styleTagged(View root, String tag, String autolabel) {
        if (root == null || tag == null) return;
        try {
            View v = root.findViewWithTag(tag);
            if (v instanceof TextView) {
                styleLabel((TextView) v);
            } else if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View c = g.getChildAt(i);
                    if (c instanceof TextView) styleLabel((TextView) c);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Loads asset at the right-hand icon size, tints it blue with SRC_IN, and puts it as a start
     * compound drawable on a TextView or into the first ImageView of a container. If the asset
     * cannot be loaded, nothing changes.
     */
    private static void applyEndArt(final Activity host, View target, String asset) {
        if (target == null || asset == null) return;
        int px = endIconPx(host);
        Drawable d = loadArt(host, asset, px);
        if (d == null) return;
        try {
            d = d.mutate();
            // SRC_IN keeps the icon's shape from its alpha and fills it with the blue.
            d.setColorFilter(END_ICON_BLUE, android.graphics.PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignored) {}
        if (target instanceof TextView) {
            TextView tv = (TextView) target;
            styleLabel(tv);
            tv.setCompoundDrawables(d, null, null, null);
            try { tv.setCompoundDrawablePadding(0); } catch (Throwable ignored) {}
            return;
        }
        if (!(target instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) target;
        ImageView iv = null;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ImageView) { iv = (ImageView) c; break; }
        }
        // A container without an ImageView is left unchanged; no image is added.
        if (iv == null) return;
        try {
            // The filter is set on the ImageView too, so the image stays blue even if a later
            // drawable has no filter of its own.
            iv.setColorFilter(END_ICON_BLUE, android.graphics.PorterDuff.Mode.SRC_IN);
            iv.setImageDrawable(d);
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            if (lp != null) {
                lp.width = px;
                lp.height = px;
                iv.setLayoutParams(lp);
            }
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (Throwable ignored) {}
    }

    /**
     * Like applyEndArt but white and at nav icon size. A container without an ImageView gets a new
     * one inserted first, with a 4 dp gap before the text.
     */
    private static void applyArt(final Activity host, View target, String asset) {
        if (target == null || asset == null) return;
        Drawable d = loadArt(host, asset);
        if (d == null) return;
        int px = iconPx(host);
        try {
            d = d.mutate();
            d.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignored) {}
        if (target instanceof TextView) {
            TextView tv = (TextView) target;
            styleLabel(tv);
            tv.setCompoundDrawables(d, null, null, null);
            try {
                tv.setCompoundDrawablePadding(Math.round(
                        NAV_ICON_TEXT_GAP_DP * host.getResources().getDisplayMetrics().density));
            } catch (Throwable ignored) {}
            try { tv.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
            return;
        }
        if (!(target instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) target;
        ImageView iv = null;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ImageView) { iv = (ImageView) c; break; }
        }
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView) styleLabel((TextView) c);
        }
        if (iv == null) {
            try {
                // The new image is inserted at index 0 so the icon precedes the label. Its right
                // margin is the icon-to-text gap.
                iv = new ImageView(host);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(px, px);
                int gap = Math.round(NAV_ICON_TEXT_GAP_DP * host.getResources().getDisplayMetrics().density);
                lp.rightMargin = gap;
                g.addView(iv, 0, lp);
            } catch (Throwable ignored) {
                return;
            }
        }
        try {
            iv.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
            iv.setImageDrawable(d);
            iv.setAlpha(1f);
            iv.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            if (lp != null) {
                lp.width = px;
                lp.height = px;
                iv.setLayoutParams(lp);
            }
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (Throwable ignored) {}
    }

    /**
     * White, fully opaque, bold 17 sp text without extra font padding. It overrides any size
     * fitNavRow applied, so nav labels go through styleNavLabel.
     */
    private static void styleLabel(TextView tv) {
        tv.setTextColor(0xFFFFFFFF);
        try {
            tv.setAlpha(1f);
            // Padrão fixo 17sp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, LABEL_SP);
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
            tv.setIncludeFontPadding(false);
        } catch (Throwable ignored) {
        }
    }

    /** styleLabel, then the row's current shrink (fitNavRow) applied again to the label. */
    private static void styleNavLabel(TextView tv) {
        styleLabel(tv);
        // Without this step each stripping pass would restore full-size text, and the row could
        // overflow until the next fit.
        if (sNavScale < 1f) scaleNavButton(tv, sNavScale, tv.getResources().getDisplayMetrics().density);
    }

    /**
     * Finds a view by id name in the activity, returning null when the name is unknown or the
     * lookup throws.
     */
    private static View find(Activity act, String idName) {
        try {
            int id = act.getResources().getIdentifier(idName, "id", act.getPackageName());
            if (id == 0) return null;
            return act.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
