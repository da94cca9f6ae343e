package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeController {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static FrameLayout homeRoot;
    // Hero
    private static TextView heroTitle, heroSubtitle, heroDesc;
    private static ImageView heroImage;
    private static View heroCta;
    private static Object heroItem;
    private static boolean heroIsSeries;
    private static long heroResumeMs;
    private static String heroProgressKey;
    private static int heroStreamId;

    // Strip superior (categorias / canais)
    private static LinearLayout channelsRow;
    private static HorizontalScrollView channelsHsv;
    private static TextView channelsSectionTitle;

    /** True enquanto {@link #refreshLiveHistoryRow} repovoa o strip. */
    private static boolean channelRowBinding = false;
    /** Categoria atualmente selecionada no strip da Home. */
    private static String selectedLiveCategoryId = null;
    private static String selectedLiveCategoryName = null;
    private static int lastBoundChannelSlots = 0;
    /** −1 = nenhuma tile armada. */
    private static volatile int channelClickArmId = -1;
    /** Incrementa a cada re-binding do strip. */
    private static volatile int homeCatBindGen = 0;

    // Continuar assistindo
    private static LinearLayout continueRow;

    // Grade de cards da Home
    private static LinearLayout moviesGrid;

    // Catálogo pré-carregado (consumido pelo refresh on-resume + hero)
    private static volatile List primedVod;
    /**
     * These fields are volatile because they are written on the IO thread and read on the main
     * thread.
     */
    private static volatile List primedSeries;
    private static volatile List<com.zendavex.br.inject.VodProgressStore.ProgressEntry> primedRecent;

    /**
     * Estado do strip superior: 0=categorias de canais, 1=canais da categoria.
     */
    private static int homeStripMode = 0;

    /** Altura fixa do bloco da grade. */
    private static int fixedPreviewH = 0;
    /** Dimensões do card calculadas em computeHomeStreamCardSize. */
    private static int homeStreamCardW = 0;
    private static int homeStreamCardH = 0;

    private static View buildHomeStreamCard(final Activity activity, float density, String title, String drawableName, String platformKey) {
        FrameLayout card = new FrameLayout(activity);
        card.setTag("xplay_home_stream_card");
        card.setTag(1488982274, platformKey);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        // With FOCUS_BLOCK_DESCENDANTS the card itself takes focus and key events. The image, logo
        // and border never do.
        card.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // This call can fail on older platforms, for example with NoSuchMethodError, so any
        // Throwable is ignored.
        try { card.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setFocusable(false);
        image.setClickable(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12f * density);
        bg.setColor(0xFF141A28);
        card.setBackground(bg);
        // Clips the image to the rounded background outline.
        try { card.setClipToOutline(true); } catch (Throwable ignored) {}

        int drawableId = 0;
        try {
            // getIdentifier returns 0 when no drawable has that name. A failed lookup also leaves
            // 0, and either way the text logo path is taken.
            drawableId = activity.getResources().getIdentifier(drawableName, "drawable", activity.getPackageName());
        } catch (Throwable ignored) {}
        if (drawableId != 0) {
            image.setImageResource(drawableId);
        } else {
            GradientDrawable fallbackBg = new GradientDrawable();
            fallbackBg.setCornerRadius(10f * density);
            fallbackBg.setColor(0xFF1A1F2E);
            image.setBackground(fallbackBg);
            TextView logo = new TextView(activity);
            logo.setText(title);
            logo.setTextColor(0xFFFFFFFF);
            logo.setTypeface(Typeface.DEFAULT_BOLD);
            logo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            logo.setGravity(Gravity.CENTER);
            logo.setFocusable(false);
            card.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        }
        card.addView(image, new FrameLayout.LayoutParams(-1, -1));

        View selectionBorder = new View(activity);
        selectionBorder.setFocusable(false);
        selectionBorder.setClickable(false);
        GradientDrawable border = new GradientDrawable();
        border.setColor(0x00000000);
        border.setCornerRadius(10f * density);
        border.setStroke(Math.round(1f * density), 0x22FFFFFF);
        selectionBorder.setBackground(border);
        card.addView(selectionBorder, new FrameLayout.LayoutParams(-1, -1));
        // The border view is stored on the card under a keyed tag, so the focus listener reads it
        // from the view it receives.
        card.setTag(1488982275, selectionBorder);

        final View.OnClickListener openGuide = new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { StreamingHubController.openPlatform(activity, platformKey); }
                catch (Throwable err) { Log.w("XPlayHome", "stream open " + platformKey, err); }
            }
        };
        card.setOnClickListener(openGuide);

        final Drawable selectedBorder = FocusTheme.border(density, 10f * density);
        final GradientDrawable idleBorder = new GradientDrawable();
        idleBorder.setColor(0x00000000);
        idleBorder.setCornerRadius(10f * density);
        idleBorder.setStroke(Math.round(1f * density), 0x22FFFFFF);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                Object vBorder = v.getTag(1488982275);
                if (vBorder instanceof View) ((View) vBorder).setBackground(hasFocus ? selectedBorder : idleBorder);
                // Any running animation is cancelled and the scale is reset to 1, so a focused
                // card never stays scaled.
                try { v.animate().cancel(); v.setScaleX(1f); v.setScaleY(1f); }
                catch (Throwable ignored) {}
            }
        });
        card.setOnKeyListener(homeCardKeyListener(activity, openGuide));
        return card;
    }

    private static void applyHomeStreamCardHeights(float density) {
        // This does nothing until fixedPreviewH is set and the grid has rows.
        if (moviesGrid == null || fixedPreviewH <= 0 || moviesGrid.getChildCount() <= 0) return;
        final int gap = Math.round(8f * density);
        Activity resourceActivity = null;
        try { if (moviesGrid.getContext() instanceof Activity) resourceActivity = (Activity) moviesGrid.getContext(); } catch (Throwable ignored) {}

        // Trava a altura do contêiner da grade em fixedPreviewH.
        try {
            if (moviesGrid.getParent() instanceof View) {
                View previewWrap = (View) moviesGrid.getParent();
                ViewGroup.LayoutParams pwLp = previewWrap.getLayoutParams();
                // Layout params are reassigned only when the height differs, so a layout request
                // is not made on every call.
                if (pwLp != null && pwLp.height != fixedPreviewH) {
                    pwLp.height = fixedPreviewH;
                    previewWrap.setLayoutParams(pwLp);
                }
            }
        } catch (Throwable ignored) {}

        int[] size = computeHomeStreamCardSize(resourceActivity, density, gap);
        int cardW = size[0];
        int cardH = size[1];
        // The computed size is cached in static fields for later readers.
        homeStreamCardW = cardW;
        homeStreamCardH = cardH;

        for (int row = 0; row < moviesGrid.getChildCount(); row++) {
            View childRow = moviesGrid.getChildAt(row);
            if (!(childRow instanceof LinearLayout)) continue;
            LinearLayout rowLayout = (LinearLayout) childRow;
            ViewGroup.LayoutParams rowLp = rowLayout.getLayoutParams();
            if (rowLp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rowLp;
                // Rows share the height equally by weight. Only row 0 gets a bottom margin, which
                // is the gap between the rows. For example, at density 2 the gap is 16 px.
                lp.width = -1; lp.height = 0; lp.weight = 1f;
                lp.bottomMargin = row == 0 ? gap : 0;
                rowLayout.setLayoutParams(lp);
            }
            for (int col = 0; col < rowLayout.getChildCount(); col++) {
                View card = rowLayout.getChildAt(col);
                if (card == null) continue;
                ViewGroup.LayoutParams cLp = card.getLayoutParams();
                if (cLp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cLp;
                    // Colunas dividem a largura por peso.
                    lp.width = 0; lp.weight = 1f; lp.height = -1;
                    // Only column 0 gets a right margin, which gives one gap between the columns.
                    lp.rightMargin = col == 0 ? gap : 0;
                    card.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Movie covers use the same sizing as the stream cards.
     */
    private static void applyHomeMovieCoverHeights(float density) {
        applyHomeStreamCardHeights(density);
    }

    private static void bindHero(Activity a, List vod, java.util.List<com.zendavex.br.inject.VodProgressStore.ProgressEntry> recent) {
        // Hero state is cleared before the heroTitle check, so an earlier heroItem never outlives
        // a rebind, even when the views do not exist.
        heroItem = null;
        heroIsSeries = false;
        heroResumeMs = 0;
        heroProgressKey = null;
        heroStreamId = 0;
        if (heroTitle == null) return;
        // Hero privilegia o progresso de "Continuar assistindo".
        com.zendavex.br.inject.VodProgressStore.ProgressEntry rp = null;
        Object resolved = null;
        if (recent != null) {
            for (int i = 0; i < recent.size(); i++) {
                com.zendavex.br.inject.VodProgressStore.ProgressEntry e = recent.get(i);
                // Entries with less than 10 s of progress (10000 ms) are not offered as the hero.
                if (e == null || e.positionMs < 10000L) continue;
                Object resolvedCandidate = findById(vod, e.streamId);
                // Lookup order is the given vod list, then primedSeries, then a stub built from
                // the entry's own title and icon.
                if (resolvedCandidate == null && primedSeries != null) {
                    resolvedCandidate = findById(primedSeries, e.streamId);
                }
                if (resolvedCandidate == null) {
                    String fallbackTitle = (e.title != null && !e.title.isEmpty())
                            ? e.title
                            : (e.seriesEpisode ? "Continuar episódio" : "Continuar filme");
                    try {
                        resolvedCandidate = newLiveStreamStub(e.streamId, fallbackTitle, e.icon);
                    } catch (Throwable ignored) {}
                }
                if (resolvedCandidate == null) continue;
                // Adult items are skipped by catalog flag or by the entry's title, and the loop
                // moves on to the next recent entry.
                if (VodCatalogController.isAdultCatalogItem(resolvedCandidate, e.seriesEpisode)
                        || (e.title != null && AdultContentController.isAdultName(e.title))) {
                    continue;
                }
                rp = e;
                resolved = resolvedCandidate;
                break;
            }
        }
        if (resolved != null && rp != null) {
            heroItem = resolved;
            heroIsSeries = rp.seriesEpisode;
            heroResumeMs = rp.positionMs;
            heroProgressKey = rp.key;
            heroStreamId = rp.streamId;
            String ht = safeName(heroItem);
            // If the resolved item has no name, the title stored with the progress entry is used.
            if ((ht == null || ht.isEmpty()) && rp.title != null) ht = rp.title;
            String[] split = splitTitle(ht == null ? "" : ht);
            heroTitle.setText(split[0]);
            heroSubtitle.setText(split[1]);
            heroDesc.setText("Continue de onde parou.");
            setHeroCtaLabel("Continuar");
            String poster = VodCatalogController.posterUrlOf(a, heroItem);
            // If the catalog gives no poster, the entry's icon is used after normalizing it
            // against the cached base.
            if ((poster == null || poster.isEmpty()) && rp.icon != null) poster = PosterUrlHelper.normalizeWithCachedBase(rp.icon);
            loadBitmap(a, poster, heroImage, 360);
        } else if (vod != null && !vod.isEmpty()) {
            // Primeiro item do catálogo que não seja adulto.
            Object sample = null;
            for (int i = 0; i < vod.size(); i++) {
                Object candidate = vod.get(i);
                if (VodCatalogController.isAdultCatalogItem(candidate, false)) continue;
                sample = candidate;
                break;
            }
            heroItem = sample;
            if (heroItem == null) {
                heroTitle.setText("ZendaVex");
                heroSubtitle.setText("Bem-vindo");
                heroDesc.setText("Explore filmes, séries e TV ao vivo.");
                return;
            }
            String t = safeName(heroItem);
            String[] split = splitTitle(t);
            heroTitle.setText(split[0]);
            heroSubtitle.setText(split[1]);
            heroDesc.setText("Uma nova experiência de streaming. Toque para assistir.");
            setHeroCtaLabel("Assistir agora");
            String poster = VodCatalogController.posterUrlOf(a, heroItem);
            loadBitmap(a, poster, heroImage, 360);
        } else {
            heroTitle.setText("ZendaVex");
            heroSubtitle.setText("Bem-vindo");
            heroDesc.setText("Explore filmes, séries e TV ao vivo.");
        }
    }

    private static void setHeroCtaLabel(String label) {
        // The instanceof check also rejects null. Only the first TextView child gets the label.
        if (heroCta == null || !(heroCta instanceof ViewGroup) || label == null) return;
        try {
            ViewGroup ctaGroup = (ViewGroup) heroCta;
            for (int i = 0; i < ctaGroup.getChildCount(); i++) {
                View child = ctaGroup.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setText(label);
                    break;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Re-popula a seção "Continuar assistindo" e o hero com o progresso salvo.
     * Lê o progresso em background e monta a row na thread principal, reusando
     * o catálogo em RAM via primedVod/primedSeries.
     */
    private static void refreshContinueRow(final Activity a) {
        if (a == null || continueRow == null) return;
        // IO is a single thread, so progress reads run one at a time and in order. The views are
        // touched only inside the MAIN post.
        IO.execute(new Runnable() { @Override public void run() {
            final List<com.zendavex.br.inject.VodProgressStore.ProgressEntry> recent =
                    com.zendavex.br.inject.VodProgressStore.listRecentForHome(a, 8);
            // Espelha também no primedRecent.
            primedRecent = recent;
            MAIN.post(new Runnable() { @Override public void run() {
                // The activity may have finished while the read ran in the background, so stop
                // before touching any views.
                if (a.isFinishing() || continueRow == null) return;
                // Null primed catalogs become empty lists, so bindContinue and bindHero always get
                // a non-null list.
                List currentVod = (primedVod != null) ? primedVod : Collections.<Object>emptyList();
                List currentSeries = (primedSeries != null) ? primedSeries : Collections.<Object>emptyList();
                bindContinue(a, recent, currentVod, currentSeries);
                bindHero(a, currentVod, recent);
                wireHomeRowFocus();
            }});
        }});
    }

    private static void refreshLiveHistoryRow(final Activity a) {
        // channelRowBinding stops a nested or repeated call while the strip is being rebuilt. The
        // finally block always clears it, even when binding throws.
        if (a == null || channelsRow == null || channelRowBinding) return;
        // Se o strip já está no modo categorias com tiles populados, não
        // re-binda; só religa o foco.
        if (categoriesStripReady()) {
            try { wireHomeRowFocus(); } catch (Throwable ignored) {}
            return;
        }
        channelRowBinding = true;
        try { AdultHistoryGuard.bind(a); } catch (Throwable ignored) {}
        try { AdultHistoryGuard.purgeAdultLiveRecent(a); } catch (Throwable ignored) {}
        try {
            bindHomeCategoriesRow(a);
            wireHomeRowFocus();
        } catch (Throwable t) {
            Log.w("XPlayHome", "refreshLiveHistoryRow: " + t.getMessage());
        } finally {
            channelRowBinding = false;
        }
    }

    private static void setChannelsSectionTitle(String title) {
        try {
            if (channelsSectionTitle != null)
                channelsSectionTitle.setText(title != null && title.length() > 0 ? title : "Categorias");
        } catch (Throwable ignored) {}
    }

    public static boolean consumeBackFromChannels() {
        if (!isVisible()) return false;
        if (homeStripMode != 1) return false;
        Activity a = null;
        try { if (homeRoot != null && homeRoot.getContext() instanceof Activity) a = (Activity) homeRoot.getContext(); } catch (Throwable ignored) {}
        if (a == null) return false;
        // Copy the selection before rebinding, because bindHomeCategoriesRow clears
        // selectedLiveCategoryId and selectedLiveCategoryName to null.
        final String restoreId = selectedLiveCategoryId;
        final String restoreName = selectedLiveCategoryName;
        try {
            bindHomeCategoriesRow(a, restoreId, restoreName);
            wireHomeRowFocus();
            Runnable focusRestored = new Runnable() { @Override public void run() {
                try {
                    if (!focusHomeCategoryTile(restoreId, restoreName)) {
                        View first = firstFocusableChild(channelsRow);
                        if (first != null) first.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }};
            // Focus is tried twice, once on the next loop pass and again 80 ms later, to cover the
            // case where the tiles are not laid out yet on the first try.
            if (channelsRow != null) { channelsRow.post(focusRestored); channelsRow.postDelayed(focusRestored, 80L); }
            else focusRestored.run();
        } catch (Throwable ignored) {}
        // Back is consumed whenever the strip was in channel mode, even if the rebind threw.
        return true;
    }

    private static void bindHomeCategoriesRow(Activity a) {
        bindHomeCategoriesRow(a, null, null);
    }

    private static void bindHomeCategoriesRow(Activity a, String restoreId, String restoreName) {
        if (a == null || channelsRow == null) return;
        // A rebind always returns to category mode and drops any selection. Resetting the armed
        // click id to -1 stops a tile armed before the rebind from counting.
        homeStripMode = 0;
        selectedLiveCategoryId = null;
        selectedLiveCategoryName = null;
        channelClickArmId = -1;
        // The generation counter changes on every rebind.
        homeCatBindGen++;
        channelsRow.removeAllViews();
        final float d = a.getResources().getDisplayMetrics().density;
        List<Object> cats = orderHomeCategories(listLiveCategories(a));
        // At density 2 each slot is 192 px wide with a 20 px gap.
        final int slotW = Math.round(96f * d);
        final int slotGap = Math.round(10f * d);
        int shown = 0;
        for (int i = 0; i < cats.size(); i++) {
            Object c = cats.get(i);
            if (c == null) continue;
            String id   = liveCategoryId(c);
            String name = liveCategoryName(c);
            // Categories with no id or a blank name are skipped and not counted. shown is
            // therefore a 1-based position among the visible tiles only.
            if (id == null || id.length() == 0 || name == null || name.trim().isEmpty()) continue;
            shown++;
            View tile = buildHomeCategoryTile(a, id, name.trim(), d, true, shown);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(slotW, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.rightMargin = slotGap;
            channelsRow.addView(tile, lp);
        }
        // The placeholder is not focusable, so an empty strip offers no focus target.
        if (shown == 0) {
            TextView ph = new TextView(a);
            ph.setText("Carregando categorias…");
            ph.setTextColor(0xFF8291B3);
            ph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            ph.setFocusable(false);
            int pad = Math.round(8f * d);
            ph.setPadding(0, pad, 0, pad);
            channelsRow.addView(ph);
        }
        // The slot count excludes the placeholder, so it is 0 when nothing loaded.
        lastBoundChannelSlots = shown;
        forceRowCardsFocusable(channelsRow);
        applyHomeStripTileWidths(d);
        final boolean hasRestore = (restoreId != null && restoreId.length() > 0)
                || (restoreName != null && restoreName.length() > 0);
        // scrollTo(0,0) só quando NÃO vamos ancorar logo em seguida.
        if (!hasRestore) {
            try { if (channelsHsv != null) channelsHsv.scrollTo(0, 0); } catch (Throwable ignored) {}
        }
    }

    private static boolean focusHomeCategoryTile(String categoryId, String categoryName) {
        if (channelsRow == null) return false;
        // A tile matches by normalized id or by trimmed, lower-cased name. An empty wanted value
        // never matches on that field.
        final String wantedId = normalizeCatId(categoryId);
        final String wantedName = categoryName == null ? "" : categoryName.trim().toLowerCase(Locale.ROOT);
        View target = null;
        for (int i = 0; i < channelsRow.getChildCount(); i++) {
            View v = channelsRow.getChildAt(i);
            if (v == null || !v.isFocusable() || v.getVisibility() != View.VISIBLE) continue;
            // Only views tagged as category tiles are considered, so the placeholder is never
            // chosen.
            if (!"home_cat_tile".equals(v.getTag())) continue;
            Object id = null;
            Object name = null;
            try { id = v.getTag(1489029745); } catch (Throwable ignored) {}
            try { name = v.getTag(1489029746); } catch (Throwable ignored) {}
            boolean okId = wantedId.length() > 0 && id != null && wantedId.equals(normalizeCatId(String.valueOf(id)));
            boolean okName = wantedName.length() > 0 && name != null && wantedName.equals(String.valueOf(name).trim().toLowerCase(Locale.ROOT));
            if (okId || okName) { target = v; break; }
        }
        if (target == null) return false;
        try {
            // 1) Garante que a tile está DENTRO da viewport horizontal.
            ensureChannelsStripChildVisible(target);
            // 2) Dá foco direto.
            target.requestFocus();
            // Returns false when focus did not land, and the caller then falls back to the first
            // focusable child.
            return target.isFocused() || target.hasFocus();
        } catch (Throwable ignored) { return false; }
    }

    private static void ensureChannelsStripChildVisible(View child) {
        if (child == null || channelsHsv == null || channelsRow == null) return;
        try {
            int left = child.getLeft();
            int right = child.getRight();
            // Bounds of a child that is not a direct child of the row are converted into the row's
            // coordinates.
            if (child.getParent() != channelsRow && child.getParent() instanceof View) {
                Rect r = new Rect();
                child.getDrawingRect(r);
                channelsRow.offsetDescendantRectToMyCoords(child, r);
                left = r.left;
                right = r.right;
            }
            int pad = Math.round(16f * child.getResources().getDisplayMetrics().density);
            int scrollX = channelsHsv.getScrollX();
            int width = channelsHsv.getWidth();
            // Before layout the scroll view has width 0, so no scroll is attempted.
            if (width <= 0) return;
            // Keeps 16 dp of margin around the tile. At density 2 the pad is 32 px. With scrollX
            // 0, width 1000 and tile right edge 1000, the strip scrolls to 32.
            if (left - pad < scrollX) channelsHsv.scrollTo(Math.max(0, left - pad), 0);
            else if (right + pad > scrollX + width) channelsHsv.scrollTo(Math.max(0, right + pad - width), 0);
        } catch (Throwable ignored) {}
    }

}
