package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * There is a single worker thread, so loads from overlapping refresh calls run one after
     * another, never at the same time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final HashMap<String, Bitmap> categoryCoverCache = new HashMap<>();

    /** Snapshot do catalogo/progresso ja carregado, para religar a home sem reler tudo. */
    private static volatile List primedVod;
    private static volatile List primedSeries;
    private static volatile boolean primedReady;
    private static volatile boolean primedShrinkAllowed;
    private static volatile List<VodProgressStore.ProgressEntry> primedRecent;

    private static View heroCta;
    private static ImageView heroImage;
    private static FrameLayout homeRoot;
    private static ScrollView homeScroll;
    private static LinearLayout contentColumn;
    private static FrameLayout livePreviewHost;
    private static LinearLayout channelsRow;
    private static LinearLayout continueRow;
    private static LinearLayout launchesRow;
    private static LinearLayout featuredRow;
    private static View moviesVerTodos;
    private static int fixedPreviewW;
    private static int fixedPreviewH;
    private static int homeStreamCardW;
    private static int homeStreamCardH;

    /** Marcadores de retorno para a home (player, detalhe, tela cheia ao vivo). */
    private static volatile boolean returnHomeAfterPlayback;
    private static volatile boolean returnHomeAfterDetail;
    private static volatile boolean returnHomeAfterLiveFs;

    private static LinearLayout moviesGrid;                /* grade 2x2 de cards de streaming */

    /** Solta bitmaps e imagens da home; se a home nao estiver visivel, esvazia tambem as linhas. */
    public static void releaseBitmaps() {
        // Each step has its own try, so a failure in one cache does not stop the views from being
        // released.
        try {
            categoryCoverCache.clear();
        } catch (Throwable ignored) {}
        try {
            clearHomeCatArtCache();
        } catch (Throwable ignored) {}
        try {
            if (heroImage != null) {
                heroImage.setImageDrawable(null);
                heroImage.setImageBitmap(null);
            }
            // Visibility is read before anything is cleared. A visible home keeps its cards in
            // place and only loses their images; a hidden home also has its rows emptied.
            boolean visible = isVisible();
            if (channelsRow != null) VodCatalogController.clearImageTree(channelsRow);
            if (continueRow != null) VodCatalogController.clearImageTree(continueRow);
            if (launchesRow != null) VodCatalogController.clearImageTree(launchesRow);
            if (featuredRow != null) VodCatalogController.clearImageTree(featuredRow);
            if (!visible) {
                if (channelsRow != null) channelsRow.removeAllViews();
                if (continueRow != null) continueRow.removeAllViews();
                if (launchesRow != null) launchesRow.removeAllViews();
                if (featuredRow != null) featuredRow.removeAllViews();
            }
        } catch (Throwable ignored) {}
    }

    public static boolean isVisible() {
        // This is false until homeRoot has been assigned.
        return homeRoot != null && homeRoot.getVisibility() == View.VISIBLE;
    }

    public static void markReturnHomeAfterPlayback() {
        returnHomeAfterPlayback = true;
    }

    public static void markReturnHomeAfterDetail() { returnHomeAfterDetail = true; }
    public static void markReturnHomeAfterLiveFs() { returnHomeAfterLiveFs = true; }

    public static boolean peekReturnHomeAfterPlayback() {
        return returnHomeAfterPlayback;
    }
    public static boolean peekReturnHomeAfterDetail() { return returnHomeAfterDetail; }
    public static boolean peekReturnHomeAfterLiveFs() { return returnHomeAfterLiveFs; }

    /**
     * Reads and clears the flag in one call, unlike peek, which leaves it set.
     */
    public static boolean consumeReturnHomeAfterPlayback() {
        boolean was = returnHomeAfterPlayback;
        returnHomeAfterPlayback = false;
        return was;
    }

    public static boolean consumeReturnHomeAfterDetail() {
        boolean was = returnHomeAfterDetail;
        returnHomeAfterDetail = false;
        return was;
    }

    public static boolean consumeReturnHomeAfterLiveFs() {
        boolean was = returnHomeAfterLiveFs;
        returnHomeAfterLiveFs = false;
        return was;
    }

    /**
     * Drops all three return markers at once.
     */
    public static void clearReturnHomeFlags() {
        returnHomeAfterPlayback = false;
        returnHomeAfterDetail = false;
        returnHomeAfterLiveFs = false;
    }

    /**
     * Foco inicial da home.
     * Prioridade: preview ao vivo → 1º canal →
     * card da grade de streaming → <b>Ver todos</b>.
     */
    public static View firstFocusable() {
        /* Preview ao vivo tem prioridade quando visivel e focavel. */
        if (livePreviewHost != null
                && livePreviewHost.getVisibility() == View.VISIBLE
                && livePreviewHost.isFocusable()) {
            return livePreviewHost;
        }

        /* 1) 1º filho focavel da linha de canais. */
        View focus = firstFocusableChild(channelsRow);
        if (focus != null) {
            return focus;
        }

        /* 2) Fallback: qualquer card da grade ja populada. */
        View movieTile = firstMovieFocusable();
        if (movieTile != null) {
            return movieTile;
        }

        /* 3) Botão "Ver todos". */
        if (moviesVerTodos != null) return moviesVerTodos;

        return null;
    }

    /**
     * Primeiro card focavel dentro da grade (linhas → células).
     */
    private static View firstMovieFocusable() {
        if (moviesGrid == null) return null;

        for (int i = 0; i < moviesGrid.getChildCount(); i++) {
            View row = moviesGrid.getChildAt(i);
            if (row == null || row.getVisibility() != View.VISIBLE) continue;

            // A focusable row is returned itself before any of its cells are checked.
            if (row.isFocusable()) return row;

            if (row instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) row;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    View cell = vg.getChildAt(j);
                    if (cell != null && cell.isFocusable()
                        && cell.getVisibility() == View.VISIBLE) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /** Aplica descendantFocusability ao grupo, ignorando falhas. */
    private static void setGroupFocusMode(ViewGroup group, int mode) {
        if (group == null) return;
        try {
            group.setDescendantFocusability(mode);
        } catch (Throwable ignored) {}
    }

    /** Aplica o mesmo modo de unlockContentFocus (FOCUS_AFTER_DESCENDANTS) e reforca os cards focaveis. */
    public static void lockContentFocus() {
        try {
            setGroupFocusMode(homeRoot, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            setGroupFocusMode(homeScroll, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (homeRoot != null && homeRoot.getChildCount() > 0) {
                View first = homeRoot.getChildAt(0);
                if (first instanceof ViewGroup) {
                    setGroupFocusMode((ViewGroup) first, ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
            setGroupFocusMode(contentColumn, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            forceDashboardFocusable();
        } catch (Throwable ignored) {}
    }

    /** Libera o D-pad pros blocos do dashboard. */
    public static void unlockContentFocus() {
        try {
            /* FOCUS_AFTER_DESCENDANTS libera o D-pad pros filhos. */
            setGroupFocusMode(homeRoot, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            setGroupFocusMode(homeScroll, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (homeRoot != null && homeRoot.getChildCount() > 0) {
                View first = homeRoot.getChildAt(0);
                if (first instanceof ViewGroup) {
                    setGroupFocusMode((ViewGroup) first, ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
            setGroupFocusMode(contentColumn, ViewGroup.FOCUS_AFTER_DESCENDANTS);
            forceDashboardFocusable();
        } catch (Throwable ignored) {}
    }

    /** Força isFocusable(true) em todos os cards/tiles/botões interativos
        do dashboard. */
    private static void forceDashboardFocusable() {
        if (livePreviewHost != null) {
            livePreviewHost.setFocusable(true);
            // Touch does not pull focus onto these views; focus stays driven by the D-pad.
            livePreviewHost.setFocusableInTouchMode(false);
            livePreviewHost.setClickable(true);
        }
        forceRowCardsFocusable(continueRow);
        forceRowCardsFocusable(launchesRow);
        forceRowCardsFocusable(featuredRow);
        forceRowCardsFocusable(channelsRow);
        if (moviesGrid != null) {
            forceRowCardsFocusable(moviesGrid);
        }
        if (moviesVerTodos != null) {
            moviesVerTodos.setFocusable(true);
            moviesVerTodos.setFocusableInTouchMode(false);
        }
        if (heroCta != null) {
            heroCta.setFocusable(true);
            heroCta.setFocusableInTouchMode(false);
        }
    }

    /* forceRowCardsFocusable — desce a arvore marcando todos os filhos
       clicaveis como isFocusable(true); LinearLayouts nao clicaveis sao
       tratados como containers e percorridos recursivamente. */
    private static void forceRowCardsFocusable(LinearLayout row) {
        if (row == null) return;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child == null) continue;
            // A clickable LinearLayout is treated as a card, not descended into. A non-clickable
            // view that is not a LinearLayout is left untouched.
            if (child instanceof LinearLayout && !child.isClickable()) {
                /* container intermediário (row de cards). Desce. */
                forceRowCardsFocusable((LinearLayout) child);
            } else if (child.isClickable()) {
                /* folha clicável (card/tile/botão). Força foco. */
                child.setFocusable(true);
                child.setFocusableInTouchMode(false);
                child.setClickable(true);
            }
        }
    }

    /** Sidebar → conteúdo: coloca o foco no 1º alvo focavel da home, se houver. */
    public static boolean requestContentFocus(final Activity activity) {
        unlockContentFocus();
        /* Garantir que channelsContent (painel dashboard) não tenha setFocusable(true) próprio */
        try {
            View channelsContent = findByName(activity, "channelsContent");
            if (channelsContent != null) {
                channelsContent.setFocusable(false);
                channelsContent.setFocusableInTouchMode(false);
                if (channelsContent instanceof ViewGroup) {
                    ((ViewGroup) channelsContent).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
        } catch (Throwable ignored) {}
        forceDashboardFocusable();
        try { wireHomeRowFocus(); } catch (Throwable ignored) {}
        final View target = firstFocusable();
        // false is returned only when no focus target exists at all.
        if (target == null) return false;
        // setNextFocus*Id needs a real id on both views, so one is generated when missing.
        if (target.getId() == View.NO_ID) {
            try { target.setId(View.generateViewId()); } catch (Throwable ignored) {}
        }

        /* Hook bidirecional entre o botao Inicio da sidebar e o primeiro alvo. */
        try {
            View sideHome = null;
            if (activity != null) {
                sideHome = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            }
            if (sideHome != null) {
                if (sideHome.getId() == View.NO_ID) {
                    try { sideHome.setId(View.generateViewId()); }
                    catch (Throwable ignored) {}
                }
                // This overwrites any earlier down link on the sidebar button and up link on the
                // target.
                sideHome.setNextFocusDownId(target.getId());
                target.setNextFocusUpId(sideHome.getId());
            }
        } catch (Throwable ignored) {}

        /* Hero: liga DOWN/UP com o 1º alvo das linhas de baixo
           (continuar / lançamentos / destaques); sem alvo, DOWN fica no proprio hero. */
        if (target == heroCta) {
            View first = firstFocusableChild(continueRow);
            if (first == null) first = firstFocusableChild(launchesRow);
            if (first == null) first = firstFocusableChild(featuredRow);
            if (first != null) {
                if (first.getId() == View.NO_ID) {
                    try { first.setId(View.generateViewId()); } catch (Throwable ignored) {}
                }
                heroCta.setNextFocusDownId(first.getId());
                first.setNextFocusUpId(heroCta.getId());
            } else {
                heroCta.setNextFocusDownId(heroCta.getId());
            }
        }

        boolean got = false;
        try {
            got = target.requestFocus();
        } catch (Throwable ignored) {}
        // There is a single retry on the next UI cycle. The method still returns true, so true
        // means a target existed, not that focus landed.
        if (!got) {
            /* Nova tentativa no proximo ciclo da thread de UI. */
            MAIN.post(new Runnable() {
                @Override public void run() {
                    unlockContentFocus();
                    try { target.requestFocus(); } catch (Throwable ignored) {}
                }
            });
        }
        return true;
    }

    public static void refresh(final Activity activity) {
        if (activity == null) return;

        /* Fast path: snapshot pronto e dashboard ja ligado — so atualiza o historico ao vivo. */
        if (primedReady) {
            if (!needsDashboardBind()) {
                try { refreshLiveHistoryRow(activity); } catch (Throwable ignored) {}
            } else {
                // bindFromPrimed touches views, so a call made off the main thread is posted there
                // instead of run inline.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    bindFromPrimed(activity);
                } else {
                    MAIN.post(new Runnable() { @Override public void run() {
                        bindFromPrimed(activity);
                    }});
                }
            }
            return;
        }

        boolean lowMemory = false;
        try { lowMemory = UiPerfMode.isMemoryTightBox(); } catch (Throwable ignored) {}
        if (lowMemory) {
            /* Aparelho com pouca memoria: adia a carga e so segue se a home ainda estiver visivel. */
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        // The delayed load is dropped if the activity is closing or the home was
                        // hidden meanwhile.
                        if (activity.isFinishing() || !isVisible()) return;
                        // Another refresh may have filled the snapshot during the 2.5s delay. In
                        // that case it is reused instead of loading again.
                        if (primedReady) {
                            if (needsDashboardBind()) bindFromPrimed(activity);
                            return;
                        }
                        IO.execute(new Runnable() { @Override public void run() { loadPrefsAndBind(activity); }});
                    } catch (Throwable ignored) {}
                }
            }, 2500L);
            return;
        }

        /* Sem snapshot ainda: carrega catalogo/progresso em IO e bind na thread de UI. */
        IO.execute(new Runnable() { @Override public void run() { loadPrefsAndBind(activity); }});
    }

    private static void loadPrefsAndBind(final Activity activity) {
        if (activity == null) return;
        try {
            /* Em perfil de pouca memoria usa amostra curta do catalogo;
               senao le as listas completas via prefs (reflexao). */
            List vodList = Collections.emptyList();
            List seriesList = Collections.emptyList();
            boolean lowMemoryPrime = false;
            try { lowMemoryPrime = UiPerfMode.isLowMemoryProfile(); } catch (Throwable ignored) {}
            if (lowMemoryPrime) {
                vodList = VodCatalogController.loadLimitedCatalogSample(activity, false, 16);
                seriesList = VodCatalogController.loadLimitedCatalogSample(activity, true, 16);
            } else {
                Object prefs = newPrefs(activity);
                try {
                    // The lookup is by method name. If the method is missing, throws, or returns
                    // something other than a List, the list silently stays empty.
                    Object v = prefs.getClass().getMethod("getVodStreams").invoke(prefs);
                    if (v instanceof List) vodList = (List) v;
                } catch (Throwable ignored) {}
                try {
                    Object s = prefs.getClass().getMethod("getSeriesList").invoke(prefs);
                    if (s instanceof List) seriesList = (List) s;
                } catch (Throwable ignored) {}
            }
            final List vod = vodList;
            final List series = seriesList;
            final List<VodProgressStore.ProgressEntry> recent = VodProgressStore.listRecentForHome(activity, 6);
            primedVod     = vod;
            primedSeries  = series;
            primedRecent  = recent;
            // This is set only after the three lists are written. Because the fields are volatile,
            // a thread that sees primedReady true also sees those lists. An empty catalog leaves
            // it false, so refresh keeps taking the full load path.
            primedReady   = (vod != null && !vod.isEmpty()) || (series != null && !series.isEmpty());
            // This is only ever raised here, never cleared, so the flag sticks once a low-memory
            // prime has happened.
            if (lowMemoryPrime) primedShrinkAllowed = true;
            releasePrimedCatalogExcess();
            // Views may only be touched on the UI thread. The bind gets the lists captured here,
            // not whatever the primed fields hold when it runs.
            MAIN.post(new Runnable() { @Override public void run() {
                applyHomeBind(activity, vod, series, recent);
            }});
        } catch (Throwable t) {
            Log.e("XPlayHome", "refresh failed", t);
        }
    }

    private static void bindFromPrimed(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        List vod = primedVod != null ? primedVod : Collections.emptyList();
        List series = primedSeries != null ? primedSeries : Collections.emptyList();
        List<VodProgressStore.ProgressEntry> recent =
                primedRecent != null ? primedRecent : Collections.<VodProgressStore.ProgressEntry>emptyList();
        applyHomeBind(activity, vod, series, recent);
    }

    private static void applyHomeBind(Activity activity, List vod, List series,
            List<VodProgressStore.ProgressEntry> recent) {
        // Posted binds can arrive after the activity started finishing, so they stop here.
        if (activity == null || activity.isFinishing()) return;
        hideChannelChrome(activity);
        /* Reusa a lista de recentes ja carregada. */
        primedRecent = recent;

        /* Monta a grade, atualiza o historico ao vivo e religa o foco das linhas. */
        bindHomeStreams(activity);
        refreshLiveHistoryRow(activity);
        wireHomeRowFocus();
        try {
            releasePrimedCatalogExcess();
        } catch (Throwable ignored) {}
        try {
            // Looked up by name. If the class or method is absent, the call is skipped without
            // error.
            Class<?> vc = Class.forName("com.zendavex.br.inject.VodCatalogController");
            vc.getMethod("onHomeContentReady", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) {}
    }

    /** Repara cards de stream sem repopular a cada resume. Se a grade ainda está
        intacta, só reaplica as alturas; senão reconstrói a grade. */
    private static void ensureHomeStreams(Activity activity) {
        if (activity == null || moviesGrid == null) return;
        // The grid is rebuilt when it is empty or its images were released. Otherwise only heights
        // are reapplied (464), which keeps the existing cards and their focus.
        if (moviesGrid.getChildCount() <= 0 || !homeStreamCoversIntact()) {
            bindHomeStreams(activity);
        } else {
            try {
                float density = activity.getResources().getDisplayMetrics().density;
                applyHomeStreamCardHeights(density);
            } catch (Throwable ignored) {}
        }
    }

    /** True quando ao menos 4 cards de stream ainda tem imagem com drawable valido. */
    private static boolean homeStreamCoversIntact() {
        if (moviesGrid == null) return false;
        int seen = 0;
        for (int r = 0; r < moviesGrid.getChildCount(); r++) {
            View row = moviesGrid.getChildAt(r);
            if (!(row instanceof ViewGroup)) continue;
            ViewGroup grp = (ViewGroup) row;
            for (int c = 0; c < grp.getChildCount(); c++) {
                View card = grp.getChildAt(c);
                if (card == null || !(card instanceof ViewGroup)) continue;
                // Only cards carrying this tag are counted. Spacers or other children in a row are
                // ignored.
                if (!"xplay_home_stream_card".equals(card.getTag())) continue;
                ViewGroup cg = (ViewGroup) card;
                ImageView iv = null;
                for (int i = 0; i < cg.getChildCount(); i++) {
                    View v = cg.getChildAt(i);
                    if (v instanceof ImageView) { iv = (ImageView) v; break; }
                }
                // A tagged card with no ImageView or no drawable fails the whole check at once
                // instead of being skipped.
                if (iv == null) return false;
                Drawable d = iv.getDrawable();
                if (d == null) return false;
                try {
                    // A drawable with no intrinsic size still counts if it is a BitmapDrawable.
                    // Any other zero-sized drawable marks the grid as broken.
                    if (d.getIntrinsicWidth() <= 0 && d.getIntrinsicHeight() <= 0
                            && !(d instanceof BitmapDrawable)) return false;
                    seen++;
                } catch (Throwable ignored) {
                    return false;
                }
            }
        }
        // Only a full set of four counts as intact. With fewer than four platforms this always
        // returns false, so ensureHomeStreams rebuilds the grid on every call.
        return seen >= 4;
    }
    private static void bindHomeStreams(final Activity activity) {
        if (moviesGrid == null || activity == null) return;
        // The grid is emptied before the platforms are fetched. If homePlatforms throws or returns
        // nothing, the grid stays empty.
        moviesGrid.removeAllViews();
        float density = activity.getResources().getDisplayMetrics().density;
        final String[][] items;
        try { items = StreamingHubController.homePlatforms(); }
        catch (Throwable ignored) { return; }
        if (items == null || items.length == 0) return;
        // There are at most four cards. Both rows are always added, so with two or fewer platforms
        // the second row stays empty but still takes its weighted share.
        int total = Math.min(4, items.length);
        int rowSpacing = Math.round(8f * density);
        int[] dims = computeHomeStreamCardSize(activity, density, rowSpacing);
        int cardW = dims[0];
        int cardH = dims[1];
        homeStreamCardW = cardW;
        homeStreamCardH = cardH;

        /* Grid 2x2 via LinearLayouts aninhados. Cada row é um HORIZONTAL. */
        for (int r = 0; r < 2; r++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.FILL);
            // Each card has weight 1 out of 2, so a lone card in a row takes half the width, not
            // all of it.
            row.setWeightSum(2f);
            /* Row não é focável; o foco vai nos cards. */
            row.setFocusable(false);
            row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // Cards may draw outside the row bounds.
            try { row.setClipChildren(false); row.setClipToPadding(false); } catch (Throwable ignored) {}
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f);
            // Only the first row gets the bottom margin, and only the left card gets a right
            // margin (543). This leaves one gap between rows and one between columns.
            if (r == 0) rowLp.bottomMargin = rowSpacing;
            moviesGrid.addView(row, rowLp);

            for (int c = 0; c < 2; c++) {
                int idx = r * 2 + c;
                if (idx >= total) break;
                // Each platform entry must hold at least three strings, in the order logo asset,
                // overlay name, entry key.
                final String logoAsset = items[idx][0];
                final String assetOverlayName = items[idx][1];
                final String entryKey = items[idx][2];
                View tile = buildHomeStreamCard(activity, density,
                    logoAsset, assetOverlayName, entryKey);
                LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(
                    0, cardH, 1f);
                if (c == 0) tileLp.rightMargin = rowSpacing;
                row.addView(tile, tileLp);
            }
        }
        try { applyHomeStreamCardHeights(density); } catch (Throwable ignored) {}
    }

    /** Retorna {cardW, cardH} pra cada um dos 4 cards da grade 2x2.

        Regras:
          - Altura = (altura do preview - gap) / 2; sem preview medido usa 220dp
            como altura de referencia.
          - Largura = (largura da grade - gap) / 2. Se a grade ainda nao foi
            medida (< 120dp), usa a largura da tela menos o preview e 44dp
            (minimo 160dp), ou 280dp quando o preview ainda nao tem largura.
          - Mínimos defensivos de 96x56dp por card. */
    private static int[] computeHomeStreamCardSize(Activity activity, float density, int gap) {
        // Zero means the preview has not been measured yet. At density 2 the 220dp fallback gives
        // 440px, so cardH = (440 - 16) / 2 = 212.
        int previewH = fixedPreviewH > 0 ? fixedPreviewH : Math.round(220f * density);
        int width;
        if (moviesGrid != null) {
            width = moviesGrid.getWidth();
        } else {
            width = 0;
        }
        // A grid that is not laid out yet reports width 0, so anything under 120dp is treated as
        // unmeasured rather than as a real narrow width.
        if (width < Math.round(120f * density)) {
            if (fixedPreviewW > 0 && activity != null) {
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                width = Math.max(Math.round(160f * density),
                        dm.widthPixels - fixedPreviewW - Math.round(44f * density));
            } else {
                width = Math.round(280f * density);
            }
        }
        // Worked example at density 2 with gap 16: an unmeasured grid (width 0, under 240) with
        // fixedPreviewW 800 on a 1920px screen gives width max(320, 1920 - 800 - 88) = 1032, so
        // cardW = max(192, (1032 - 16) / 2) = 508. With fixedPreviewH 450, cardH = max(112, (450 -
        // 16) / 2) = 217.
        return new int[]{Math.max(Math.round(96f * density), (width - gap) / 2),
                Math.max(Math.round(density * 56f), (previewH - gap) / 2)};
    }
}
