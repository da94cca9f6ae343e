package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class VodCatalogController {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * 1 means movies and 2 means series. Posted runs check it before building.
     */
    private static volatile int mode = 0;
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static List gridSourceItems = Collections.emptyList();
    /**
     * Number of gridSourceItems already turned into cards. The next page starts at this index.
     */
    private static int gridRenderedCount = 0;
    private static boolean gridSeriesMode = false;
    private static volatile int posterLoadGen = 0;
    private static String selectedCatId = "";
    private static int gridWindowStart = 0;
    private static boolean posterWindowBusy = false;
    /**
     * Counts fill appends for the current grid render.
     */
    private static int fillUntilGuard = 0;
    private static ScrollView posterScroll;
    private static LinearLayout posterGrid;
    private static TextView emptyView;
    private static TextView titleView;

    // exibe o resultado da pesquisa dentro da área do catálogo.
    private static void refreshCatalogSearchResults(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Only runs while the search pseudo-category "__pesquisar__" is selected.
        if (!"__pesquisar__".equals(selectedCatId)) {
            return;
        }
        final boolean series = mode == 2;
        final boolean kids = !series && kidsActive();
        final List source = series
                ? allSeriesItems
                : (kids ? kidsSearchSource() : allVodItems);
        final String query = catalogSearchQuery().trim().toLowerCase(Locale.ROOT);
        // Results go into the tagged container inside posterGrid. Without that container nothing
        // is rendered.
        View rawCatalogSearchView = posterGrid != null ? findTaggedDeep(posterGrid, "xplay_vod_search_results") : null;
        if (!(rawCatalogSearchView instanceof LinearLayout)) {
            return;
        }
        LinearLayout catalogSearchView = (LinearLayout) rawCatalogSearchView;
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (posterScroll != null) {
            posterScroll.setVisibility(View.VISIBLE);
        }

        // An empty or blank query shows a hint instead of listing every item.
        if (query.isEmpty()) {
            clearPosterBitmapsIn(catalogSearchView);
            catalogSearchView.removeAllViews();
            TextView hint = new TextView(activity);
            hint.setTextColor(0xFF8B93A7);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            hint.setPadding(0, Math.round(8 * activity.getResources().getDisplayMetrics().density), 0, 0);
            hint.setText(series
                    ? "Digite à esquerda para buscar séries"
                    : (kids ? "Digite à esquerda para buscar filmes infantis" : "Digite à esquerda para buscar filmes"));
            catalogSearchView.addView(hint);
            if (titleView != null) {
                titleView.setText(series ? "Pesquisar séries" : "Pesquisar filmes");
            }
            return;
        }

        ArrayList<Object> results = new ArrayList<Object>();
        if (source != null) {
            // The scan stops at 72 matches, in source order. Matching is a case-insensitive
            // substring test using Locale.ROOT on both sides.
            for (int i = 0; i < source.size() && results.size() < 72; i++) {
                Object item = source.get(i);
                String name = catalogItemName(item).toLowerCase(Locale.ROOT);
                if (name.contains(query)) {
                    results.add(item);
                }
            }
        }

        if (results.isEmpty()) {
            clearPosterBitmapsIn(catalogSearchView);
            catalogSearchView.removeAllViews();
            TextView empty = new TextView(activity);
            empty.setTextColor(0xFF8B93A7);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            empty.setText("Nenhum resultado");
            catalogSearchView.addView(empty);
            if (titleView != null) {
                titleView.setText("Nenhum resultado");
            }
            return;
        }

        if (titleView != null) {
            titleView.setText(vodTitle());
        }
        fillPosterContainer(activity, catalogSearchView, results, series);
        // Wired again on the next main-loop pass, after the new cards have been laid out.
        wireSearchKeyboardToResults(activity);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                wireSearchKeyboardToResults(activity);
            }
        });
    }

    /**
     * Names are read through a reflective getName(). Any failure yields "", which never contains a
     * non-empty query.
     */
    private static String catalogItemName(Object item) {
        if (item == null) {
            return "";
        }
        try {
            Object value = item.getClass().getMethod("getName").invoke(item);
            return value != null ? String.valueOf(value) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void fillPosterContainer(Activity activity, LinearLayout container, List items, boolean series) {
        if (container == null) {
            return;
        }
        clearPosterBitmapsIn(container);
        container.removeAllViews();
        if (items == null || items.isEmpty()) {
            return;
        }
        float dens = activity.getResources().getDisplayMetrics().density;
        int[] m = computePosterMetrics(activity, dens);
        int columns = m[0];
        int col = m[1];
        int cardH = m[2];
        int pad = m[3];
        // Cards are capped at 80 (200 when not constrained). Only the first 24 load their image
        // eagerly.
        int max = Math.min(items.size(), perfConstrained() ? 80 : 200);
        LinearLayout row = null;
        for (int i = 0; i < max; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 0, 0, pad);
                container.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            View card = buildPosterCard(activity, items.get(i), col, cardH, dens, series, i < 24);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every card except the last column gets a right margin, so rows stay within the
            // computed width.
            if (i % columns < columns - 1) {
                lp.rightMargin = pad;
            }
            row.addView(card, lp);
        }
        wirePosterScrollLoader();
        if (posterScroll != null) {
            posterScroll.post(new Runnable() {
                @Override
                public void run() {
                    loadVisiblePendingPosters();
                }
            });
        }
    }

    /**
     * Drawables are cleared through the whole subtree before removeAllViews, so removed cards no
     * longer reference their posters.
     */
    private static void clearPosterBitmapsIn(ViewGroup container) {
        if (container == null) {
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ImageView) {
                try {
                    ((ImageView) child).setImageDrawable(null);
                } catch (Throwable ignored) {
                }
            } else if (child instanceof ViewGroup) {
                clearPosterBitmapsIn((ViewGroup) child);
            }
        }
    }

    private static int[] computePosterMetrics(Activity activity, float dens) {
        int pad = Math.round(10 * dens);
        int gapTotal = pad * 2;
        int chrome = Math.round(28 * dens);
        int viewportW = 0;
        try {
            if (posterScroll != null && posterScroll.getWidth() > chrome) {
                viewportW = posterScroll.getWidth() - chrome;
            }
        } catch (Throwable ignored) {
        }
        // The scroll has no usable width before layout. The fallback is screen width minus 220dp
        // and chrome, but never below 280dp.
        if (viewportW < Math.round(200 * dens)) {
            int dw = activity.getResources().getDisplayMetrics().widthPixels;
            viewportW = Math.max(Math.round(280 * dens), dw - Math.round(220 * dens) - chrome);
        }
        int minCol = Math.round(88 * dens);
        int maxCol = Math.round(118 * dens);
        // Tenta 6 colunas; se o cartão ficar estreito demais, recalcula o
        // número de colunas (entre 4 e 7) e limita a largura ao mínimo/máximo.
        int columns = 6;
        // The width budget is 5 gaps of pad between 6 cards plus gapTotal (two pads) per card. At
        // density 1 with a 1028px scroll, pad=10 and viewportW=1000, so col=(1000-50-120)/6=138,
        // which is capped to maxCol 118.
        int col = (viewportW - pad * 5 - gapTotal * 6) / 6;
        if (col > maxCol) {
            col = maxCol;
        }
        if (col < minCol) {
            // Each column costs minCol+pad+gapTotal, and +pad cancels the missing trailing gap. At
            // density 2 with viewportW=1280, the default col is 156, below minCol 176. Then
            // columns=1300/236=5 and fitCol=(1280-80-200)/5=200, so col=200 and cardH=300.
            columns = Math.max(4, Math.min(7, (viewportW + pad) / (minCol + pad + gapTotal)));
            int fitCol = (viewportW - (columns - 1) * pad - gapTotal * columns) / columns;
            col = fitCol >= minCol ? fitCol : minCol;
            if (col > maxCol) {
                col = maxCol;
            }
        }
        // Card height is always 1.5 times the width (a 2:3 poster).
        return new int[]{columns, col, Math.round(col * 1.5f), pad};
    }

    // Renderiza fileiras horizontais de posters, uma por categoria.
    private static void renderCatalogRows(final Activity activity, final List allItems, final boolean series) {
        if (posterGrid == null) {
            return;
        }
        clearPosterGridBitmaps();
        posterGrid.removeAllViews();

        if (allItems == null || allItems.isEmpty()) {
            emptyView.setText("Nenhum título disponível");
            emptyView.setVisibility(View.VISIBLE);
            posterScroll.setVisibility(View.GONE);
            return;
        }
        if (catsForMode() == null || catsForMode().isEmpty()) {
            emptyView.setText("Nenhum título disponível");
            emptyView.setVisibility(View.VISIBLE);
            posterScroll.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        posterScroll.setVisibility(View.VISIBLE);
        final float dens = activity.getResources().getDisplayMetrics().density;
        posterLoadGen++;

        Runnable buildRows = new Runnable() {
            @Override
            public void run() {
                // Posted runs may fire after the user switches section. Series rows need mode 2
                // and movie rows need mode 1.
                if (series && mode != 2) {
                    return;
                }
                if (!series && mode != 1) {
                    return;
                }
                if (posterGrid == null) {
                    return;
                }
                int[] m = computePosterMetrics(activity, dens);
                int col = m[1];
                int cardH = m[2];
                int pad = m[3];
                clearPosterGridBitmaps();
                posterGrid.removeAllViews();

                List cats = catsForMode();
                if (cats == null || cats.isEmpty()) {
                    return;
                }
                int maxCats = Math.min(perfConstrained() ? 4 : 6, cats.size());
                for (int ci = 0; ci < maxCats; ci++) {
                    Object cat = cats.get(ci);
                    final String cid;
                    final String cname;
                    try {
                        cid = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                        cname = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                    } catch (Throwable ignored) {
                        continue;
                    }
                    ArrayList<Object> itemsInCat = new ArrayList<Object>();
                    int maxPer = perfConstrained() ? 8 : 12;
                    for (int i = 0; i < allItems.size(); i++) {
                        Object item = allItems.get(i);
                        if (itemMatchesCategory(item, cid)) {
                            itemsInCat.add(item);
                        }
                        // The check comes after the add, so each category gets at most maxPer
                        // items and the scan of allItems stops early.
                        if (itemsInCat.size() >= maxPer) {
                            break;
                        }
                    }
                    if (itemsInCat.isEmpty()) {
                        continue;
                    }
                    TextView header = new TextView(activity);
                    // The first two category rows always get fixed headers, whatever the category
                    // name is.
                    String headerName = ci == 0 ? "Lançamentos" : (ci == 1 ? "Mais assistidos" : cname);
                    header.setText(headerName);
                    header.setTextColor(0xFFFFFFFF);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    header.setPadding(Math.round(6 * dens), Math.round(10 * dens), Math.round(6 * dens), Math.round(8 * dens));
                    posterGrid.addView(header);

                    HorizontalScrollView hs = new HorizontalScrollView(activity);
                    hs.setHorizontalScrollBarEnabled(false);
                    hs.setClipToPadding(false);
                    hs.setClipChildren(false);
                    LinearLayout strip = new LinearLayout(activity);
                    strip.setOrientation(LinearLayout.HORIZONTAL);
                    strip.setClipChildren(false);
                    strip.setClipToPadding(false);
                    strip.setPadding(Math.round(4 * dens), 0, Math.round(4 * dens), Math.round(8 * dens));
                    for (int i = 0; i < itemsInCat.size(); i++) {
                        View card = buildPosterCard(activity, itemsInCat.get(i), col, cardH, dens, series, true);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.rightMargin = pad;
                        strip.addView(card, lp);
                    }
                    hs.addView(strip);
                    posterGrid.addView(hs, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Runs only when no category matched any item. It shows the first items of
                // allItems unfiltered, up to 8 or 16.
                if (posterGrid.getChildCount() == 0 && allItems != null && !allItems.isEmpty()) {
                    TextView header = new TextView(activity);
                    header.setText("Séries");
                    header.setTextColor(0xFFFFFFFF);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    header.setPadding(Math.round(6 * dens), Math.round(10 * dens), Math.round(6 * dens), Math.round(8 * dens));
                    posterGrid.addView(header);
                    HorizontalScrollView hs = new HorizontalScrollView(activity);
                    hs.setHorizontalScrollBarEnabled(false);
                    hs.setClipChildren(false);
                    hs.setClipToPadding(false);
                    LinearLayout strip = new LinearLayout(activity);
                    strip.setOrientation(LinearLayout.HORIZONTAL);
                    strip.setClipChildren(false);
                    strip.setClipToPadding(false);
                    int cap = Math.min(allItems.size(), perfConstrained() ? 8 : 16);
                    for (int i = 0; i < cap; i++) {
                        View card = buildPosterCard(activity, allItems.get(i), col, cardH, dens, series, true);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.rightMargin = pad;
                        strip.addView(card, lp);
                    }
                    hs.addView(strip);
                    posterGrid.addView(hs, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        };
        // Builds at once with whatever width is known. If the scroll has not been laid out yet, it
        // builds again after layout so that computePosterMetrics sees the real width; the rebuild
        // clears the first attempt.
        buildRows.run();
        if (posterScroll != null && posterScroll.getWidth() <= 0) {
            posterScroll.post(buildRows);
        }
    }

    // Renderiza a grade de posters (filmes ou séries da categoria). Usa o
    // VodPosterRecycler quando possível; senão monta a grade paginada.
    private static void renderPosterGrid(Activity activity, List gridSourceItems, boolean series) {
        if (posterGrid == null && posterScroll == null) {
            return;
        }
        try {
            if (posterScroll != null) {
                posterScroll.setClipChildren(false);
                posterScroll.setClipToPadding(false);
            }
            if (posterGrid != null) {
                posterGrid.setClipChildren(false);
                posterGrid.setClipToPadding(false);
            }
        } catch (Throwable ignored) {
        }

        // The recycler is skipped on constrained devices and on the Fire Stick family. If show
        // returns false or throws, the paged grid below is built instead.
        boolean useRecycler = !perfConstrained();
        try {
            if (UiPerfMode.isFireStickFamily()) {
                useRecycler = false;
            }
        } catch (Throwable ignored) {
        }
        if (useRecycler) {
            try {
                if (VodPosterRecycler.show(activity, gridSourceItems, series, posterScroll, emptyView)) {
                    // gridRenderedCount equals the full size here, so the paged append and fill
                    // methods see nothing left to add. The generation bump drops any pending page
                    // runnables.
                    VodCatalogController.gridSourceItems = gridSourceItems != null ? gridSourceItems : Collections.emptyList();
                    gridRenderedCount = gridSourceItems != null ? gridSourceItems.size() : 0;
                    gridSeriesMode = series;
                    ++posterLoadGen;
                    return;
                }
            } catch (Throwable e) {
                Log.w("XPlayVod", "VodPosterRecycler fallback", e);
            }
        } else {
            try {
                // The recycler is hidden so it does not stay over the paged grid.
                VodPosterRecycler.hide();
            } catch (Throwable ignored) {
            }
        }

        if (posterGrid == null) {
            return;
        }
        clearPosterGridBitmaps();
        posterGrid.removeAllViews();

        // An empty source resets the paging state so later scroll events append nothing.
        if (gridSourceItems == null || gridSourceItems.isEmpty()) {
            if (emptyView != null) {
                emptyView.setText("Nenhum título nesta categoria");
                emptyView.setVisibility(View.VISIBLE);
            }
            if (posterScroll != null) {
                posterScroll.setVisibility(View.GONE);
            }
            VodCatalogController.gridSourceItems = Collections.emptyList();
            gridRenderedCount = 0;
            gridWindowStart = 0;
            return;
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (posterScroll != null) {
            posterScroll.setVisibility(View.VISIBLE);
        }
        hardenPosterClipHierarchy();
        VodCatalogController.gridSourceItems = gridSourceItems;
        gridRenderedCount = 0;
        gridWindowStart = 0;
        posterWindowBusy = false;
        gridSeriesMode = series;
        fillUntilGuard = 0;
        ++posterLoadGen;
        if (posterScroll != null) {
            posterScroll.scrollTo(0, 0);
        }
        // Every grid render bumps posterLoadGen and captures it here. Any posted page build or
        // poster load that still holds an older value returns without touching the grid, so a
        // quick category change cannot mix cards from two sources.
        final int gen = posterLoadGen;

        final float dens = activity.getResources().getDisplayMetrics().density;
        Runnable buildFirstPage = new Runnable() {
            @Override
            public void run() {
                if (gen != posterLoadGen) {
                    return;
                }
                if (series && mode != 2) {
                    return;
                }
                if (!series && mode != 1) {
                    return;
                }
                appendPosterGridPage(activity, dens, gen, true);
            }
        };
        // The synchronous build may use fallback metrics. The posted rerun (reset=true) rebuilds
        // the first page once the scroll has a width.
        buildFirstPage.run();

        if (posterScroll != null && posterScroll.getWidth() <= 0) {
            posterScroll.post(buildFirstPage);
        } else if (posterScroll != null) {
            posterScroll.post(new Runnable() {
                @Override
                public void run() {
                    loadVisiblePendingPosters();
                }
            });
        }
    }

    // Monta a grade uma página (cerca de 18 cartões, em linhas completas) de
    // cada vez; o scroll carrega as próximas páginas.
    private static void appendPosterGridPage(Activity activity, float dens, int gen, boolean reset) {
        if (posterGrid == null || gridSourceItems == null || gridSourceItems.isEmpty()) {
            return;
        }
        if (gen != posterLoadGen) {
            return;
        }
        if (gridSeriesMode && mode != 2) {
            return;
        }
        if (!gridSeriesMode && mode != 1) {
            return;
        }
        int[] m = computePosterMetrics(activity, dens);
        int columns = m[0];
        int col = m[1];
        int cardH = m[2];
        int pad = m[3];
        if (reset) {
            clearPosterGridBitmaps();
            posterGrid.removeAllViews();
            gridRenderedCount = 0;
            gridWindowStart = 0;
            posterWindowBusy = false;
            fillUntilGuard = 0;
        }
        int startIdx = gridRenderedCount;
        // A page is whole rows only, up to 18 cards. That gives 18 with 6 columns, 15 with 5, 14
        // with 7 and 16 with 4.
        int rowsCap = Math.max(columns, 18 / columns * columns);
        int endIdx = Math.min(gridSourceItems.size(), startIdx + rowsCap);
        if (startIdx >= endIdx) {
            return;
        }
        LinearLayout rowLayout = null;
        // Metrics are recomputed on every page. If the last page ended mid-row, new cards continue
        // in that last row instead of starting a short one.
        if (startIdx % columns != 0 && posterGrid.getChildCount() > 0) {
            View last = posterGrid.getChildAt(posterGrid.getChildCount() - 1);
            if (last instanceof LinearLayout) {
                rowLayout = (LinearLayout) last;
            }
        }
        boolean firstPage = startIdx == 0;
        for (int i = startIdx; i < endIdx; i++) {
            int column = i % columns;
            if (column == 0 || rowLayout == null) {
                rowLayout = new LinearLayout(activity);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setClipChildren(false);
                rowLayout.setClipToPadding(false);
                rowLayout.setPadding(0, Math.round(2 * dens), 0, pad);
                posterGrid.addView(rowLayout, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Object item = gridSourceItems.get(i);
            // Only the first 5 or 6 rows get eager images. Later cards are left for
            // loadVisiblePendingPosters once they scroll into view.
            boolean eagerImage = i < (perfConstrained() ? 5 : 6) * columns;
            View card = buildPosterCard(activity, item, col, cardH, dens, gridSeriesMode, eagerImage);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (column < columns - 1) {
                lp.rightMargin = pad;
            }
            rowLayout.addView(card, lp);
        }
        // Must be updated before recycling and prefetch, because the next page starts from this
        // index.
        gridRenderedCount = endIdx;
        recyclePosterRowsAbove();
        prefetchNextPosterBitmaps(endIdx, gen);
        wirePosterScrollLoader();
        if (posterScroll != null) {
            posterScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (gen != posterLoadGen) {
                        return;
                    }
                    loadVisiblePendingPosters();
                    // Only the first page starts the fill loop. Later pages come from scrolling.
                    if (firstPage) {
                        fillPosterGridUntilScrollable(activity);
                    }
                }
            });
        }
    }

    /**
     * Appends pages until the content scrolls more than 40dp past the viewport. It stops at 3
     * appends (5 on unconstrained devices) per render, since fillUntilGuard is reset only by
     * renderPosterGrid or a reset page.
     */
    private static void fillPosterGridUntilScrollable(final Activity activity) {
        if (activity == null || posterScroll == null || posterGrid == null) {
            return;
        }
        if (gridSourceItems == null || gridRenderedCount >= gridSourceItems.size()) {
            return;
        }
        int guardMax = perfConstrained() ? 3 : 5;
        if (fillUntilGuard >= guardMax) {
            return;
        }
        try {
            View content = posterScroll.getChildAt(0);
            if (content == null) {
                return;
            }
            int contentH = content.getHeight();
            int viewH = posterScroll.getHeight();
            if (viewH <= 0 || contentH <= 0) {
                // Heights are still zero before layout. It reposts itself without counting against
                // the guard until both are known.
                posterScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        fillPosterGridUntilScrollable(activity);
                    }
                });
                return;
            }
            int scrollable = Math.max(0, contentH - viewH);
            int minScroll = Math.round(40 * activity.getResources().getDisplayMetrics().density);
            if (scrollable > minScroll) {
                return;
            }
            int before = gridRenderedCount;
            ++fillUntilGuard;
            appendPosterGridPage(activity, activity.getResources().getDisplayMetrics().density, posterLoadGen, false);
            // It only goes on when the append really added cards. A stale generation, a mode
            // switch or an exhausted source ends the loop.
            if (gridRenderedCount > before) {
                posterScroll.post(new Runnable() {
                    @Override public void run() {
                        fillPosterGridUntilScrollable(activity);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    // Injeta a próxima página de cards conforme o scroll se aproxima do fim.
    private static void appendPosterGridPageIfNeeded(Activity activity) {
        if (activity == null || posterScroll == null || posterGrid == null) {
            return;
        }
        if (gridSourceItems == null || gridRenderedCount >= gridSourceItems.size()) {
            return;
        }
        try {
            View content = posterScroll.getChildAt(0);
            if (content == null) {
                return;
            }
            int scrollY = posterScroll.getScrollY();
            int viewH = posterScroll.getHeight();
            int contentH = content.getHeight();
            if (viewH <= 0 || contentH <= 0) {
                return;
            }
            int maxScroll = Math.max(0, contentH - viewH);
            // Content shorter than the viewport cannot be scrolled. Filling it is left to
            // fillPosterGridUntilScrollable.
            if (maxScroll <= 0) {
                return;
            }
            int threshold = Math.round(520 * activity.getResources().getDisplayMetrics().density);
            if (scrollY >= maxScroll - threshold) {
                appendPosterGridPage(activity,
                        activity.getResources().getDisplayMetrics().density,
                        posterLoadGen,
                        false);
            }
        } catch (Throwable ignored) {
        }
    }

    private static int posterRowCap() {
        return UiPerfMode.isLowEnd() ? 10 : 14;
    }

}
