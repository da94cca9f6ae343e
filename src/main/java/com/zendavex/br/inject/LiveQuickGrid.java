/*
 * Turns the live-TV channel browser into a compact floating grid. open asks VodCatalogController
 * to show the shared live grid, and on success it snapshots the category and channel panels. It
 * then pins them as columns over a rounded card at the left of channelsContent, hides the header,
 * preview and chrome, and installs a pre-draw listener that keeps re-enforcing that state. close
 * and resetToClassicBrowse remove the listener, restore the snapshot, rebuild the classic
 * percentage layout and remove the card. Views are looked up by resource-id name, and
 * ConstraintLayout fields are written by reflection, so a missing view, class or field only skips
 * a step.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

/**
 * LiveQuickGrid — grid rápido de canais ao vivo.
 *
 * <p>Open = mesmo shell do /livetv via {@link VodCatalogController#showLiveGridFromOk}; categorias e
 * canais são fixados sobre um card flutuante à esquerda e mantidos por um onPreDraw LOCK.
 */
public final class LiveQuickGrid {

    /**
     * ARGB color ints passed to GradientDrawable: the channel-panel divider stroke, the card fill
     * and the card stroke.
     */
    private static final int PANEL_DIVIDER = 868254975;
    private static final int PANEL_FILL = -434634718;
    private static final int PANEL_STROKE = -10443270;
    private static final String TAG = "XPlayQuickGrid";
    /**
     * View tag that lets ensureCard reuse an existing card and lets removeCard find it with
     * findViewWithTag.
     */
    private static final String TAG_CARD = "xplay_quick_grid_card";

    /**
     * True from a successful floating open until close or reset. Volatile, so isActive sees the
     * latest write from any thread. The pre-draw lock unregisters itself once it reads false.
     */
    private static volatile boolean active;

    private LiveQuickGrid() {}

    public static boolean isActive() {
        return active;
    }

    // =========================================================================
    //  Open / Close
    // =========================================================================

    public static boolean open(Activity activity) {
        // A null activity fails at once. The suppression checks below return false before any view
        // is touched, and an exception inside a check is swallowed so open just continues.
        if (activity == null) return false;
        try {
            if (VodCatalogController.shouldSuppressLiveGridOpen()) {
                Log.i(TAG, "open suppressed (home→fs)");
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            if (HomeController.peekReturnHomeAfterLiveFs()
                    && VodCatalogController.shouldSuppressLiveGridOpen()) return false;
        } catch (Throwable ignored) {}
        // The legacy flag, jogos playback or an already active grid all show the plain live grid
        // without redoing the floating setup. In the active case, the saved snapshot and the
        // running lock are left in place.
        if (PerfFlags.legacy("compactgrid")) {
            return VodCatalogController.showLiveGridFromOk(activity);
        }
        if (isJogos()) return VodCatalogController.showLiveGridFromOk(activity);
        if (active) return VodCatalogController.showLiveGridFromOk(activity);

        // Set before the grid is shown so isActive already reports true during the show call. It
        // is rolled back if showing fails.
        active = true;

        try { LiveBrowsePreviewFit.ensureFullscreenUnderOverlay(activity); } catch (Throwable ig) {}
        try { UniTvShell.hideWallpaper(activity); } catch (Throwable ig) {}

        boolean ok;
        try {
            ok = VodCatalogController.showLiveGridFromOk(activity);
        } catch (Throwable t) {
            Log.w(TAG, "open", t);
            ok = false;
        }
        if (!ok) {
            active = false;
            return false;
        }

        // The snapshot must come before applyFloatingLayout replaces backgrounds, padding and
        // params, or restoreState would bring back the floating look instead of the original.
        saveState(activity);
        applyFloatingLayout(activity);
        // One enforce pass hides the header, preview and chrome before the first frame.
        // installLock then repeats it on every pre-draw.
        enforce(activity);
        try { LiveBrowsePreviewFit.ensureFullscreenUnderOverlay(activity); } catch (Throwable ig) {}
        installLock(activity);
        try {
            ChannelListFocusGuard.attach(activity);
        } catch (Throwable ignored) {}
        try {
            if (LiveGridFocusRestore.hasSnapshot()) {
                LiveGridFocusRestore.onLiveGridShown(activity);
            }
        } catch (Throwable ignored) {}

        // Pointing nextFocusUp at the list itself keeps D-pad Up inside the list, since the header
        // above it is hidden by enforce.
        try {
            View cat = find(activity, "categoryList");
            View ch = find(activity, "channelList");
            if (cat != null) {
                cat.setNextFocusUpId(cat.getId());
                cat.setFocusable(true);
            }
            if (ch != null) {
                ch.setNextFocusUpId(ch.getId());
                ch.setFocusable(true);
            }
        } catch (Throwable ignored) {}
        Log.i(TAG, "open side full-height");
        return true;
    }

    /**
     * Only runs while a floating open is active, so a second close, or a close after a reset, does
     * nothing. active is cleared and the lock removed first so the listener cannot re-hide views
     * while they are being restored.
     */
    public static void close(Activity activity) {
        if (!active) return;
        active = false;

        removeLock();

        // Without an activity no view can be reached, so only the snapshot is dropped.
        if (activity == null) {
            clearSaved();
            return;
        }

        try {
            restoreState(activity);
            // The classic constraints are rebuilt after the snapshot is restored, so the panels
            // end up in the percentage layout whatever the snapshot held.
            applyClassicPanelConstraints(activity);
            View previewColumn = find(activity, "previewColumn");
            if (previewColumn != null) previewColumn.setVisibility(View.VISIBLE);
            View channelsContent = find(activity, "channelsContent");
            if (channelsContent != null) {
                channelsContent.setTranslationZ(0f);
                // The clip flags are only put back when saveState found channelsContent as a
                // ViewGroup and recorded them.
                if (clipSaved) {
                    try {
                        ((ViewGroup) channelsContent).setClipChildren(clipChildrenWas);
                        ((ViewGroup) channelsContent).setClipToPadding(clipPaddingWas);
                    } catch (Throwable ignored) {}
                }
            }
            removeCard(activity);
        } catch (Throwable t) {
            // If a step above throws, the classic constraints are still attempted so the panels
            // are not left pinned in floating positions.
            Log.w(TAG, "close", t);
            try { applyClassicPanelConstraints(activity); } catch (Throwable ignored) {}
        }

        // Clearing layoutSaved lets the next open take a fresh snapshot, because saveState skips
        // while it is still true.
        clearSaved();
        Log.i(TAG, "close");
    }

    // =========================================================================
    //  Volta forçada ao browse clássico
    // =========================================================================

    public static void resetToClassicBrowse(Activity activity) {
        // Unlike close, this runs whether or not the grid is active and forces the flag off before
        // anything else.
        active = false;
        removeLock();
        if (activity == null) { clearSaved(); return; }
        // The snapshot is restored only if one exists, which means after an open that saved it and
        // before clearSaved.
        try { if (layoutSaved) restoreState(activity); } catch (Throwable ignored) {}
        try {
            applyClassicPanelConstraints(activity);
        } catch (Throwable t) { Log.w(TAG, "resetClassic", t); }
        try {
            View pc = find(activity, "previewColumn");
            if (pc != null) { pc.setVisibility(View.VISIBLE); try { pc.setAlpha(1f); } catch (Throwable ig) {} }
            View cc = find(activity, "channelsContent");
            if (cc != null) {
                cc.setTranslationZ(0f);
                if (cc instanceof ViewGroup) {
                    // Clipping is switched off here instead of being restored from the recorded
                    // flags.
                    try { ((ViewGroup) cc).setClipChildren(false); ((ViewGroup) cc).setClipToPadding(false); } catch (Throwable ig) {}
                }
            }
            removeCard(activity);
            // Title and pagination are made visible again. The banner is skipped and keeps the
            // visibility that restoreState or the floating layout left it with.
            for (int i = 0; i < HIDE_CHROME.length; i++) {
                if ("bannerContainer".equals(HIDE_CHROME[i])) continue;
                View v = find(activity, HIDE_CHROME[i]);
                if (v != null) try { v.setVisibility(View.VISIBLE); } catch (Throwable ig) {}
            }
        } catch (Throwable ignored) {}
        clearSaved();
    }

    /**
     * Restaura painéis esquerdos ao layout clássico:
     * categorias 15% à esquerda, canais 26% ao lado, preview no restante, sem quadro flutuante.
     */
    public static void applyClassicPanelConstraints(Activity activity) {
        // Both panels are required. The preview column and channelsContent are optional and are
        // handled only when found.
        if (activity == null) return;
        View cat = find(activity, "categoriesPanel");
        View ch = find(activity, "channelsPanel");
        View preview = find(activity, "previewColumn");
        View cc = find(activity, "channelsContent");
        if (cat == null || ch == null) return;

        // Density falls back to 1, which makes the dp values raw pixels. catW and chW are used as
        // left margins, not widths: at density 2.0 they are 8 px and 4 px.
        float dp = 1f;
        try { dp = activity.getResources().getDisplayMetrics().density; } catch (Throwable ignored) {}
        int catW = Math.max(1, Math.round(4f * dp));
        int chW = Math.max(1, Math.round(2f * dp));

        // Categories start at the parent with 15% width. Channels follow the categories panel with
        // 26% width, or have no start constraint if categories has no id, because
        // applyPercentPanel unsets negative values.
        applyPercentPanel(cat, /*startToStart=*/0, /*topToTop=*/0, /*startToEnd=*/-1, 0.15f, catW, 0);
        applyPercentPanel(ch, -1, 0, cat.getId() != -1 ? cat.getId() : -1, 0.26f, chW, 0);

        // The channel start is set again on the current params. Here a missing category id falls
        // back to 0, the parent constant, instead of unset.
        if (ch.getLayoutParams() != null) {
            Object chLp = ch.getLayoutParams();
            setConstraint(chLp, "startToStart", -1);
            setConstraint(chLp, "startToEnd", cat.getId() != -1 ? cat.getId() : 0);
            try { ch.setLayoutParams((ViewGroup.LayoutParams) chLp); }
            catch (Throwable ignored) {}
        }

        if (preview != null) {
            // Width and height 0 with start, end, top and bottom constraints let the preview fill
            // what remains right of the channels. At density 2 its margins are 12 px left, 16 px
            // right and 4 px top and bottom.
            Object pvLp = ensureConstraintLp(preview, cc instanceof ViewGroup ? (ViewGroup) cc : null);
            if (pvLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) pvLp;
                mlp.width = 0;
                mlp.height = 0;
                int ml = Math.round(6f * dp);
                int mr = Math.round(8f * dp);
                int mt = Math.round(2f * dp);
                mlp.leftMargin = ml;
                mlp.rightMargin = mr;
                mlp.topMargin = mt;
                mlp.bottomMargin = mt;
                try { mlp.setMarginStart(ml); } catch (Throwable ignored) {}
                try { mlp.setMarginEnd(mr); } catch (Throwable ignored) {}
            }
            setConstraint(pvLp, "startToStart", -1);
            setConstraint(pvLp, "startToEnd", ch.getId() != -1 ? ch.getId() : 0);
            setConstraint(pvLp, "endToEnd", 0);
            setConstraint(pvLp, "topToTop", 0);
            setConstraint(pvLp, "bottomToBottom", 0);
            // Clearing the percent width stops a leftover value from limiting the preview's
            // match-constraint width.
            setFloatField(pvLp, "matchConstraintPercentWidth", 0f);
            try { preview.setLayoutParams((ViewGroup.LayoutParams) pvLp); } catch (Throwable ignored) {}
            try {
                preview.setVisibility(View.VISIBLE);
                preview.setAlpha(1f);
            } catch (Throwable ignored) {}
        }

        // channelList is anchored under the title again, undoing the top anchor set by
        // applyFloatingLayout. This is skipped when the title has no id to reference.
        View cl = find(activity, "channelList");
        View title = find(activity, "txtCategoryTitle");
        if (cl != null && title != null && title.getId() != View.NO_ID) {
            try {
                Object clLp = cl.getLayoutParams();
                if (clLp != null) {
                    setConstraint(clLp, "topToTop", -1);
                    setConstraint(clLp, "topToBottom", title.getId());
                    setConstraint(clLp, "bottomToBottom", 0);
                    setConstraint(clLp, "startToStart", 0);
                    setConstraint(clLp, "endToEnd", 0);
                    cl.setLayoutParams((ViewGroup.LayoutParams) clLp);
                }
            } catch (Throwable ignored) {}
        }

        // Drops the backgrounds and elevation that pinPanel added in floating mode.
        try {
            cat.setBackground(null);
            ch.setBackground(null);
            cat.setElevation(0f);
            ch.setElevation(0f);
        } catch (Throwable ignored) {}

        try {
            cat.setVisibility(View.VISIBLE);
            cat.setAlpha(1f);
            ch.setVisibility(View.VISIBLE);
            ch.setAlpha(1f);
        } catch (Throwable ignored) {}

        // Asks the container for a new layout pass so the replaced params take effect.
        if (cc != null) {
            try { cc.requestLayout(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Gives v ConstraintLayout params with zero size, so it matches constraints, plus a percent
     * width. A negative start argument becomes unset and a negative top becomes the parent. Bottom
     * always pins to the parent, and both end constraints are cleared so the start side alone
     * positions it.
     */
    private static void applyPercentPanel(View v, int startToStart, int topToTop, int startToEnd,
                                           float percent, int leftMarginPx, int topMarginPx) {
        if (v == null) return;
        ViewGroup parent = null;
        try { parent = (ViewGroup) v.getParent(); } catch (Throwable ignored) {}
        Object clp = ensureConstraintLp(v, parent);
        if (clp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) clp;
            mlp.width = 0;
            mlp.height = 0;
            mlp.leftMargin = leftMarginPx;
            mlp.topMargin = topMarginPx;
            mlp.bottomMargin = topMarginPx;
            mlp.rightMargin = 0;
            try { mlp.setMarginStart(leftMarginPx); } catch (Throwable ignored) {}
        }
        // Constantes do ConstraintLayout: 0 = parent, -1 = unset
        setConstraint(clp, "startToStart", startToStart < 0 ? -1 : startToStart);
        setConstraint(clp, "startToEnd", startToEnd < 0 ? -1 : startToEnd);
        setConstraint(clp, "topToTop", topToTop < 0 ? 0 : topToTop);
        setConstraint(clp, "bottomToBottom", 0);
        setConstraint(clp, "endToEnd", -1);
        setConstraint(clp, "endToStart", -1);
        setFloatField(clp, "matchConstraintPercentWidth", percent);
        setFloatField(clp, "matchConstraintPercentHeight", 0f);
        try { v.setLayoutParams((ViewGroup.LayoutParams) clp); } catch (Throwable ignored) {}
    }

    /**
     * Returns the existing params when they are already ConstraintLayout.LayoutParams, so later
     * field writes edit the live object. Otherwise it makes a new 0×0 instance carrying over the
     * four margins. If the class cannot be loaded, buildConstraintLp returns plain
     * MarginLayoutParams, and constraint writes on those find no field and do nothing.
     */
    private static Object ensureConstraintLp(View v, ViewGroup parent) {
        ViewGroup.LayoutParams lp = v != null ? v.getLayoutParams() : null;
        try {
            Class<?> constraintLpCls = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
            if (lp != null && constraintLpCls.isInstance(lp)) {
                return lp;
            }
            Object clp = constraintLpCls.getConstructor(int.class, int.class)
                    .newInstance(0, 0);
            if (lp instanceof ViewGroup.MarginLayoutParams && clp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams src = (ViewGroup.MarginLayoutParams) lp;
                ViewGroup.MarginLayoutParams dst = (ViewGroup.MarginLayoutParams) clp;
                dst.leftMargin = src.leftMargin;
                dst.topMargin = src.topMargin;
                dst.rightMargin = src.rightMargin;
                dst.bottomMargin = src.bottomMargin;
            }
            return clp;
        } catch (Throwable ignored) {
            return buildConstraintLp(parent, lp, 0, 0);
        }
    }

    /**
     * An exception from either check counts as not playing from jogos.
     */
    private static boolean isJogos() {
        try {
            return JogosDoDiaScreen.isFullscreenPlayback() || JogosLivePlay.isPlayingFromJogos();
        } catch (Throwable t) { return false; }
    }

    // =========================================================================
    //  State save/restore (sem create/destroy filhos)
    // =========================================================================

    private static final String[] PANELS        = { "categoriesPanel", "channelsPanel" };
    /**
     * Views forced to GONE while the grid is open. Their prior visibility is recorded in
     * savedVisChrome at the same index.
     */
    private static final String[] HIDE_CHROME =
            {
            "txtCategoryTitle", "txtPagination", "bannerContainer" };
    /**
     * Snapshot arrays are indexed in parallel with PANELS.
     */
    private static final Drawable[] savedBg       = new Drawable[PANELS.length];
    private static final Object[]   savedLp       = new Object[PANELS.length];
    private static final int[][]    savedPad      = new int[PANELS.length][];
    private static final int[]      savedVisChrome = new int[HIDE_CHROME.length];
    // clip States do channelsContent
    private static boolean clipSaved, clipChildrenWas, clipPaddingWas;
    /**
     * Guards both sides: saveState never overwrites an existing snapshot, and restoreState does
     * nothing without one.
     */
    private static boolean layoutSaved;

    private static void saveState(Activity a) {
        // An open while a snapshot is still held keeps the original pre-grid state instead of
        // recording floating values.
        if (layoutSaved) return;
        for (int i = 0; i < PANELS.length; i++) {
            View v = find(a, PANELS[i]);
            savedBg[i] = v != null ? v.getBackground() : null;
            savedPad[i] = v != null ? new int[]{ v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), v.getPaddingBottom() } : null;
            savedLp[i] = null;
            if (v != null && v.getLayoutParams() != null) {
                try {
                    // A copy is made with the copy constructor of the params' own runtime class,
                    // which keeps ConstraintLayout constraints. A separate object is needed
                    // because ensureConstraintLp can return and mutate the live params. A class
                    // without that constructor falls back to copyMarginLp, which keeps only size
                    // and margins.
                    savedLp[i] = v.getLayoutParams().getClass()
                            .getConstructor(v.getLayoutParams().getClass()).newInstance(v.getLayoutParams());
                } catch (Throwable t) {
                    try { savedLp[i] = copyMarginLp(v.getLayoutParams()); } catch (Throwable ig) {}
                }
            }
        }
        for (int i = 0; i < HIDE_CHROME.length; i++) {
            View v = find(a, HIDE_CHROME[i]);
            // A missing chrome view is recorded as GONE, though restoreState only touches views it
            // finds.
            savedVisChrome[i] = v != null ? v.getVisibility() : View.GONE;
        }
        View cc = find(a, "channelsContent");
        // clipSaved is set only when the container exists as a ViewGroup, so close knows whether
        // the two flags are real.
        if (cc instanceof ViewGroup) {
            clipSaved = true;
            ViewGroup vg = (ViewGroup) cc;
            clipChildrenWas = vg.getClipChildren();
            clipPaddingWas = vg.getClipToPadding();
        }
        layoutSaved = true;
    }

    private static void restoreState(Activity a) {
        // Backgrounds, params and padding are put back per panel. Elevation is set to 0 rather
        // than restored, and the clip flags are left to close.
        if (!layoutSaved) return;
        for (int i = 0; i < PANELS.length; i++) {
            View v = find(a, PANELS[i]);
            if (v == null) continue;
            try { v.setBackground(savedBg[i]); } catch (Throwable ig) {}
            if (savedLp[i] instanceof ViewGroup.LayoutParams) {
                try { v.setLayoutParams((ViewGroup.LayoutParams) savedLp[i]); } catch (Throwable ig) {}
            }
            try {
                if (savedPad[i] != null) v.setPadding(savedPad[i][0], savedPad[i][1],
                        savedPad[i][2], savedPad[i][3]);
            } catch (Throwable ig) {}
            try { v.setElevation(0f); } catch (Throwable ig) {}
        }
        for (int i = 0; i < HIDE_CHROME.length; i++) {
            View v = find(a, HIDE_CHROME[i]);
            if (v != null) try { v.setVisibility(savedVisChrome[i]); } catch (Throwable ig) {}
        }
    }

    private static void clearSaved() {
        // Resets both flags and drops the held drawables and params so they are no longer
        // referenced.
        layoutSaved = false; clipSaved = false;
        for (int i = 0; i < savedBg.length; i++) savedBg[i] = null;
        for (int i = 0; i < savedLp.length; i++) savedLp[i] = null;
    }

    /** Ao abrir Pesquisar: card e coluna de categorias mais largos. */
    public static void applySearchLayout(Activity activity) {
        // Only applies while the floating grid is active. Search mode widens the card and the
        // category column; see applyFloatingLayout for the numbers.
        if (!active || activity == null) return;
        applyFloatingLayout(activity, true);
    }

    /** Ao voltar da pesquisa para o grid. */
    public static void applyBrowseLayout(Activity activity) {
        // Returns to the browse widths, with the same active and null guards as applySearchLayout.
        if (!active || activity == null) return;
        applyFloatingLayout(activity, false);
    }

    // =========================================================================
    //  Layout final (px): categorias e canais alinhados ao card
    // =========================================================================

    private static void applyFloatingLayout(Activity a) {
        applyFloatingLayout(a, false);
    }

    private static void applyFloatingLayout(Activity a, boolean searchMode) {
        View ccRaw = find(a, "channelsContent");
        View cat   = find(a, "categoriesPanel");
        View ch    = find(a, "channelsPanel");
        // Needs a ViewGroup container and both panels; otherwise nothing changes.
        if (!(ccRaw instanceof ViewGroup) || cat == null || ch == null) return;

        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        float dp = dm.density;
        int screenW = dm.widthPixels;

        // Browse on a 1920 px screen: card = round(921.6) = 922, categories = round(313.48) = 313,
        // channels = 609. Search: card 1114, categories 579, channels 535.
        int cardW = Math.round(screenW * (searchMode ? 0.58f : 0.48f));
        int catW = searchMode ? Math.round(cardW * 0.52f) : Math.round(cardW * 0.34f);
        int chW = Math.max(1, cardW - catW);
        int divider = Math.round(2f * dp);
        float radius = 12f * dp;
        int strokePx = Math.max(2, Math.round(2f * dp));

        // Clipping is turned off on the container so the card's stroke and the panels' elevation
        // shadows are not cut at its edges.
        try {
            ((ViewGroup) ccRaw).setClipChildren(false);
            ((ViewGroup) ccRaw).setClipToPadding(false);
        } catch (Throwable ignored) {}

        // Card flutuante atrás dos painéis, à esquerda do content
        ensureCard((ViewGroup) ccRaw, 0, 0, cardW, dp, radius, strokePx);

        pinPanel(cat, /*noStroke=*/true, 0, 0, catW, dp, radius, /*square=*/true);
        // Channels start one divider gap after the categories and are narrowed by the same amount.
        // At density 2: x = 313 + 4 = 317, width = 605.
        pinPanel(ch,  false,            catW + divider, 0, chW - divider, dp, radius, false);

        // Título, paginação e banner sempre ocultos no grid
        for (int i = 0; i < HIDE_CHROME.length; i++) {
            View v = find(a, HIDE_CHROME[i]);
            if (v != null) try { v.setVisibility(View.GONE); } catch (Throwable ig) {}
        }

        // channelList ancorada no topo (título oculto)
        View cl = find(a, "channelList");
        if (cl != null) {
            try {
                Object clp = cl.getLayoutParams();
                if (clp != null) {
                    // With the title hidden, the list is pinned to the top of its parent instead
                    // of below the title.
                    setConstraint(clp, "topToTop", 0);
                    setConstraint(clp, "topToBottom", -1);
                    cl.setLayoutParams((ViewGroup.LayoutParams) clp);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Reuses the tagged card if present, else creates a non-focusable, non-clickable view. Index 0
     * makes it the first child drawn, and its 6dp elevation sits under the panels' 8dp. The y
     * argument is not applied; the top margin is always 0.
     */
    private static void ensureCard(final ViewGroup cc,
                                   int x, int y, int w, float dp, float radius, int strokePx) {
        View card = null;
        try { card = cc.findViewWithTag(TAG_CARD); } catch (Throwable ignored) {}
        if (card == null) {
            card = new View(cc.getContext());
            card.setTag(TAG_CARD);
            card.setFocusable(false);
            card.setClickable(false);
            try { cc.addView(card, 0); }
            catch (Throwable t) { try { cc.addView(card); } catch (Throwable ig) {} }
        }
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // right corners are rounded and the left edge stays flush with the screen.
        g.setCornerRadii(new float[]{ 0, 0, radius, radius, radius, radius, 0, 0 });
        g.setColor(PANEL_FILL);
        g.setStroke(strokePx, PANEL_STROKE);
        card.setBackground(g);
        try { card.setElevation(6f * dp); } catch (Throwable ig) {}

        // Fixed width w, with height 0 between parent top and bottom, gives a full-height card
        // pinned to the parent start at margin x.
        Object clp = buildConstraintLp(cc, card.getLayoutParams(), w, 0);
        if (clp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) clp;
            mlp.width = w;
            mlp.height = 0;
            mlp.leftMargin = x;
            mlp.topMargin = 0;
            mlp.bottomMargin = 0;
            mlp.rightMargin = 0;
            try { mlp.setMarginStart(x); } catch (Throwable ignored) {}
        }
        setConstraint(clp, "startToStart", 0);
        setConstraint(clp, "topToTop", 0);
        setConstraint(clp, "bottomToBottom", 0);
        setConstraint(clp, "endToEnd", -1);
        setConstraint(clp, "endToStart", -1);
        setFloatField(clp, "matchConstraintPercentHeight", 0f);
        try { card.setLayoutParams((ViewGroup.LayoutParams) clp); }
        catch (Throwable t) {
            // If the container rejects those params, FrameLayout params give the same full-height
            // strip at the same left margin.
            try {
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
                flp.leftMargin = x; flp.topMargin = 0; flp.bottomMargin = 0;
                card.setLayoutParams(flp);
            } catch (Throwable ig) {}
        }
        try { card.setVisibility(View.VISIBLE); } catch (Throwable ig) {}
    }

    private static void pinPanel(View v, boolean noStroke,
                                 int x, int y, int w,
                                 float dp, float radius, boolean categoryCol) {
        // Fresh params from buildConstraintLp keep the snapshot copy untouched. Each panel gets
        // fixed width w, margin x from the parent start and full height. Percent sizes are cleared
        // so the fixed width wins.
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        ViewGroup parent = v.getParent() instanceof ViewGroup ? (ViewGroup) v.getParent() : null;
        Object clp = buildConstraintLp(parent, lp, w, 0);
        if (clp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) clp;
            mlp.width = w;
            mlp.height = 0;
            mlp.leftMargin = x;
            mlp.topMargin = 0;
            mlp.bottomMargin = 0;
            mlp.rightMargin = 0;
            try { mlp.setMarginStart(x); } catch (Throwable ignored) {}
        }
        setConstraint(clp, "startToStart", 0);
        setConstraint(clp, "topToTop", 0);
        setConstraint(clp, "bottomToBottom", 0);
        setConstraint(clp, "endToEnd", -1);
        setConstraint(clp, "startToEnd", -1);
        setFloatField(clp, "matchConstraintPercentWidth", 0f);
        setFloatField(clp, "matchConstraintPercentHeight", 0f);
        try { v.setLayoutParams((ViewGroup.LayoutParams) clp); }
        catch (Throwable t) {}

        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        float[] rr;
        // The category column keeps square corners. The channel panel rounds its right corners to
        // match the card's outline.
        if (categoryCol) {
            rr = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
        } else {
            rr = new float[]{ 0, 0, radius, radius, radius, radius, 0, 0 };
        }
        g.setCornerRadii(rr);
        // A transparent fill lets the card show through. Only the channel panel gets a divider
        // stroke, at least 1 px wide.
        g.setColor(0);
        if (!noStroke) g.setStroke(Math.max(1, Math.round(1f * dp)), PANEL_DIVIDER);
        v.setBackground(g);

        int p = Math.round(6f * dp);
        try { v.setPadding(p, p, p, p); } catch (Throwable ignored) {}
        // 8dp of elevation lifts the panels above the card's 6dp, and clipping keeps their
        // children inside the padded area.
        try { v.setElevation(8f * dp); } catch (Throwable ignored) {}
        try {
            if (v instanceof ViewGroup) {
                ((ViewGroup) v).setClipChildren(true);
                ((ViewGroup) v).setClipToPadding(true);
            }
        } catch (Throwable ignored) {}
    }

    private static void removeCard(Activity a) {
        try {
            // Removes only the view carrying the card tag, so other children of the container are
            // untouched.
            View cc = find(a, "channelsContent");
            if (cc instanceof ViewGroup) {
                View card = ((ViewGroup) cc).findViewWithTag(TAG_CARD);
                if (card != null) ((ViewGroup) cc).removeView(card);
            }
        } catch (Throwable t) {}
    }

    // =========================================================================
    //  Enforce
    // =========================================================================

    /** Reaplica o estado do grid; retorna true se algo precisou ser alterado. */
    private static boolean enforce(Activity a) {
        // Each check writes only when the current value differs, so a true result means this pass
        // changed something; the pre-draw lock uses that to cancel a frame. Any exception ends the
        // pass early with the changes made so far.
        boolean ch = false;
        try {
            View hb = find(a, "headerBar");
            if (hb != null && hb.getVisibility() != View.GONE) {
                hb.setVisibility(View.GONE);
                ch = true;
            }
            if (hb instanceof ViewGroup) {
                ViewGroup hbg = (ViewGroup) hb;
                if (hbg.getDescendantFocusability()
                        != ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                    // Blocking descendant focus keeps hidden header buttons from receiving D-pad
                    // focus.
                    hbg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    ch = true;
                }
            }
            View pc = find(a, "previewColumn");
            // INVISIBLE rather than GONE keeps the preview's space in the layout while it is not
            // drawn.
            if (pc != null && pc.getVisibility() != View.INVISIBLE) {
                pc.setVisibility(View.INVISIBLE);
                ch = true;
            }
            View wp = a.getWindow().getDecorView().findViewWithTag("xplay_app_wallpaper");
            if (wp != null && wp.getVisibility() == View.VISIBLE) {
                UniTvShell.hideWallpaper(a);
                ch = true;
            }
            View cc = find(a, "channelsContent");
            if (cc != null) {
                float dp = a.getResources().getDisplayMetrics().density;
                float tz = 8f * dp;
                // A 0.5 px tolerance avoids rewriting translationZ for tiny float differences that
                // would otherwise report a change on every frame.
                if (Math.abs(cc.getTranslationZ() - tz) > 0.5f) {
                    cc.setTranslationZ(tz);
                    ch = true;
                }
            }
            // Reaplica o layout flutuante se as margens do painel de categorias foram alteradas
            View cat = find(a, "categoriesPanel");
            View chPanel = find(a, "channelsPanel");
            if (cat != null && chPanel != null) {
                ViewGroup.LayoutParams lp = cat.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                    // The floating layout sets every category margin to 0, so any margin over 4 px
                    // means other code has replaced the params. For example, the classic 4dp left
                    // margin is 8 px at density 2 and triggers a reapply in the current search
                    // mode.
                    if (m.topMargin > 4 || m.bottomMargin > 4 || m.leftMargin > 4) {
                        boolean searchMode = false;
                        try { searchMode = VodCatalogController.isLiveSearchActive(); }
                        catch (Throwable ignored) {}
                        applyFloatingLayout(a, searchMode);
                        ch = true;
                    }
                }
            }
            for (int i = 0; i < HIDE_CHROME.length; i++) {
                View v = find(a, HIDE_CHROME[i]);
                if (v != null && v.getVisibility() != View.GONE) {
                    v.setVisibility(View.GONE);
                    ch = true;
                }
            }
        } catch (Throwable t) { Log.w(TAG, "enforce", t); }
        return ch;
    }

    // =========================================================================
    //  OnPreDraw
    // =========================================================================

    private static int cancelled = 0;
    private static final int CANCEL_MAX = 3;
    private static ViewTreeObserver.OnPreDrawListener lock;
    private static View lockRoot;

    private static void installLock(final Activity activity) {
        // Any earlier listener is unregistered first, so at most one lock is installed.
        removeLock();
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        cancelled = 0;
        lock = new ViewTreeObserver.OnPreDrawListener() {
            // Once inactive, the listener unregisters itself and lets the frame draw. A clean pass
            // resets the counter. A pass with changes cancels the frame so the new layout is
            // measured first, but only three times in a row: with changes on frames 1 to 4, frames
            // 1 to 3 are cancelled and frame 4 draws. Frames keep drawing until a clean pass
            // resets the counter.
            @Override public boolean onPreDraw() {
                if (!active) { removeLock(); return true; }
                if (!enforce(activity)) { cancelled = 0; return true; }
                if (++cancelled <= CANCEL_MAX) return false;
                return true;
            }
        };
        lockRoot = root;
        root.getViewTreeObserver().addOnPreDrawListener(lock);
    }

    private static void removeLock() {
        // The fields are cleared before unregistering, so a reentrant call finds nothing to
        // remove. The isAlive check avoids the IllegalStateException a dead ViewTreeObserver
        // throws.
        ViewTreeObserver.OnPreDrawListener l = lock;
        View r = lockRoot;
        lock = null; lockRoot = null;
        if (l != null && r != null) {
            try {
                ViewTreeObserver vto = r.getViewTreeObserver();
                if (vto.isAlive()) vto.removeOnPreDrawListener(l);
            } catch (Throwable ig) {}
        }
    }

    // =========================================================================
    //  Infra
    // =========================================================================

    private static Object buildConstraintLp(ViewGroup parent, ViewGroup.LayoutParams template,
                                            int width, int height) {
        // Always returns a new object: a copy of the template when it is already ConstraintLayout
        // params, otherwise a fresh one of the given size. When ConstraintLayout cannot be loaded,
        // MarginLayoutParams are used and the constraint and percent writes silently do nothing.
        try {
            Class<?> cls = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
            if (template != null && cls.isInstance(template)) {
                return cls.getConstructor(ViewGroup.LayoutParams.class).newInstance(template);
            }
            return cls.getConstructor(int.class, int.class).newInstance(width, height);
        } catch (Throwable ignored) {}
        if (template instanceof ViewGroup.MarginLayoutParams) {
            return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) template);
        }
        return new ViewGroup.MarginLayoutParams(width, height);
    }

    private static ViewGroup.LayoutParams copyMarginLp(ViewGroup.LayoutParams src) {
        // Margins are copied when the source has them; otherwise only width and height are carried
        // over.
        if (src instanceof ViewGroup.MarginLayoutParams) {
            return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) src);
        }
        return new ViewGroup.MarginLayoutParams(src);
    }

    /**
     * Walks up the class hierarchy until a declared field with that name turns up, so inherited
     * fields are found too. A missing field or any reflection failure leaves the object unchanged.
     */
    private static void setConstraint(Object clp, String fieldName, int value) {
        if (clp == null) return;
        try {
            Class<?> c = clp.getClass();
            Field f = null;
            while (c != null) {
                try { f = c.getDeclaredField(fieldName); break; }
                catch (NoSuchFieldException ig) { c = c.getSuperclass(); }
            }
            if (f == null) return;
            f.setAccessible(true);
            f.setInt(clp, value);
        } catch (Throwable ig) {}
    }

    /**
     * Same lookup as setConstraint, writing a float, such as a percent dimension.
     */
    private static void setFloatField(Object clp, String fieldName, float value) {
        if (clp == null) return;
        try {
            Class<?> c = clp.getClass();
            Field f = null;
            while (c != null) {
                try { f = c.getDeclaredField(fieldName); break; }
                catch (NoSuchFieldException ig) { c = c.getSuperclass(); }
            }
            if (f == null) return;
            f.setAccessible(true);
            f.setFloat(clp, value);
        } catch (Throwable ig) {}
    }

    /**
     * Resolves the id name in the app's package on each call. An unknown name resolves to 0 and
     * returns null, so every caller null-checks the result.
     */
    private static View find(Activity a, String name) {
        try {
            int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            return id != 0 ? a.findViewById(id) : null;
        } catch (Throwable t) { return null; }
    }
}
