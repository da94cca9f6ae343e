package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

// VOD and series catalog screens: category poster display, the search keyboard overlays
// and their focus wiring.
public final class VodCatalogController {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile int mode = 0;
    private static volatile boolean seriesListReady = false;
    private static volatile int posterLoadGen = 0;
    private static volatile boolean liveSearchActive = false;
    private static volatile boolean playbackActive = false;
    private static int liveCatsOrigWidth;
    private static final ConcurrentHashMap catServerOk = new ConcurrentHashMap();
    private static volatile String vodSearchQuery = "";
    private static volatile String seriesSearchQuery = "";
    private static volatile String liveSearchQuery = "";

    private static FrameLayout vodRoot;
    private static LinearLayout catColumn;
    private static ScrollView posterScroll;
    private static LinearLayout posterGrid;
    private static TextView emptyView;
    private static TextView titleView;

    /**
     * Each guard below sits in its own try. A check that throws is swallowed and counts as "not
     * blocking", so the load carries on rather than aborting.
     */
    private static void showCategoryPosters(Activity activity, String catId, String catName) {
        if (activity == null) {
            return;
        }
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (mode == 3 || HomeController.isVisible() || VodHubController.isShowing()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (VodDetailController.isVisible()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        boolean series = mode == 2;
        // Opening search is ignored while playback is active.
        if ("__pesquisar__".equals(catId)) {
            if (playbackActive) {
                return;
            }
            showCatalogSearch(activity);
            return;
        }
        if ("__favoritos__".equals(catId)) {
            showFavoritePosters(activity, series);
            return;
        }
        try {
            // The gate may refuse the listing. If the gate itself throws, the listing proceeds.
            if (!VodParentalGate.allowVodList(activity, catId, catName)) {
                return;
            }
        } catch (Throwable ignored) {
        }
        // Any search keyboard is closed before a normal category is shown. Search and favorites
        // return earlier and leave it in place.
        hideCatalogKeyboardOverlay(activity);
        boolean kidsMode = !series && kidsActive();
        if (titleView != null) {
            titleView.setText(series ? "Séries" : (kidsMode ? "Kids" : "Filmes"));
        }
        // The title still switches to "Kids", but a non-kids category id loads nothing while kids
        // mode is on.
        if (kidsMode && !isKidsCatId(catId)) {
            return;
        }
        if ("__todos__".equals(catId)) {
            openTodosSafely(activity, catName, series);
            return;
        }
        if ("__lancamentos__".equals(catId) || "__em_alta__".equals(catId)) {
            openCuratedBrowse(activity, catId, catName, series);
            return;
        }
        // Bumped once per category load that reaches the cache or network path. Search, favorites,
        // "__todos__" and curated entries return before this and leave it unchanged.
        posterLoadGen++;

        List mapItems = peekCategoryMapBucket(catId, series);
        if (mapItems != null && !mapItems.isEmpty()) {
            displayCategoryItems(activity, catId, catName, mapItems, series);
            // The cached bucket is drawn at once. With fewer than 8 items the server is asked as
            // well, and this category's "s:"/"v:" key in catServerOk is dropped first, e.g. series
            // id 12 clears "s:" + normCatId("12").
            boolean tooFew = mapItems.size() < 8;
            if (tooFew) {
                if (isCatServerOk(series, catId)) {
                    try {
                        catServerOk.remove((series ? "s:" : "v:") + normCatId(catId));
                    } catch (Throwable ignored) {}
                }
                requestCategoryItems(activity, catId, catName, series);
            }
            return;
        }

        // No cached items: show the loading text and hide the poster scroll until
        // requestCategoryItems fills it.
        if (emptyView != null) {
            emptyView.setText("Carregando…");
            emptyView.setVisibility(View.VISIBLE);
        }
        if (posterScroll != null) {
            posterScroll.setVisibility(View.GONE);
        }
        seriesListReady = true;
        requestCategoryItems(activity, catId, catName, series);
    }

    /**
     * A live search takes priority over mode; otherwise mode 2 reads the series query and every
     * other mode reads the VOD query. Null is returned as "".
     */
    private static String catalogSearchQuery() {
        if (liveSearchActive) {
            return liveSearchQuery != null ? liveSearchQuery : "";
        }
        return mode == 2
                ? (seriesSearchQuery != null ? seriesSearchQuery : "")
                : (vodSearchQuery != null ? vodSearchQuery : "");
    }

    /**
     * Routes the same way as catalogSearchQuery so the getter reads back what was stored; null is
     * stored as "".
     */
    private static void setCatalogSearchQuery(String query) {
        String value = query != null ? query : "";
        if (liveSearchActive) {
            liveSearchQuery = value;
            return;
        }
        if (mode == 2) {
            seriesSearchQuery = value;
        } else {
            vodSearchQuery = value;
        }
    }

    private static void hideCatalogSearchChrome() {
        hideCatalogKeyboardOverlay(null);
    }

    private static void showCatalogSearch(Activity activity) {
        if (activity == null || posterGrid == null) return;
        try {
            VodPosterRecycler.hide();
        } catch (Throwable ignored) {
        }
        if (titleView != null) {
            titleView.setText(mode == 2 ? "Pesquisar séries" : "Pesquisar filmes");
        }
        clearPosterGridBitmaps();
        posterGrid.removeAllViews();
        if (emptyView != null) emptyView.setVisibility(View.GONE);
        if (posterScroll != null) {
            posterScroll.setVisibility(View.VISIBLE);
            posterScroll.scrollTo(0, 0);
        }
        LinearLayout results = new LinearLayout(activity);
        results.setTag("xplay_vod_search_results");
        results.setOrientation(LinearLayout.VERTICAL);
        posterGrid.addView(results, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshCatalogSearchResults(activity);
        showCatalogKeyboardOverlay(activity);
    }

    private static boolean isCatalogKeyboardVisible(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            return overlay != null && overlay.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Live search, mode 0 or a hidden vodRoot host the keyboard in the content view, else the
     * decor. Otherwise a visible vodRoot is used. Returns null if anything throws.
     */
    private static ViewGroup resolveKeyboardHost(Activity activity) {
        if (activity == null) return null;
        try {
            if (liveSearchActive || (mode == 0 || vodRoot == null || vodRoot.getVisibility() != View.VISIBLE)) {
                View content = activity.findViewById(android.R.id.content);
                if (content instanceof ViewGroup) return (ViewGroup) content;
                View decor = activity.getWindow().getDecorView();
                if (decor instanceof ViewGroup) return (ViewGroup) decor;
            }
            if (vodRoot != null && vodRoot.getVisibility() == View.VISIBLE) return vodRoot;
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) return (ViewGroup) content;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The whole decor is searched first, so an overlay hosted in either the live category panel or
     * the VOD left column is found. With a null activity, as from hideCatalogSearchChrome, only
     * vodRoot is searched.
     */
    private static View findKeyboardOverlay(Activity activity) {
        try {
            if (activity != null) {
                View decor = activity.getWindow().getDecorView();
                View found = decor.findViewWithTag("xplay_vod_kb_overlay");
                if (found != null) return found;
            }
            if (vodRoot != null) {
                View found = vodRoot.findViewWithTag("xplay_vod_kb_overlay");
                if (found != null) return found;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Both layout flags are read before removeView, because they inspect the overlay's parent,
     * which is gone once it is removed. Returns true only when an overlay was found and the whole
     * teardown ran without throwing.
     */
    private static boolean hideCatalogKeyboardOverlay(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            if (overlay == null) return false;
            // The VOD and live checks look at different parent tags, so at most one branch
            // normally restores its column.
            boolean compact = isLeftDockedKeyboard(overlay);
            boolean liveCompact = isLiveLeftKeyboard(overlay);
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            if (compact) {
                restoreVodCategoryColumn(activity);
            }
            if (liveCompact) {
                restoreLiveCategoryPanel(activity);
                try {
                    if (LiveQuickGrid.isActive()) LiveQuickGrid.applyBrowseLayout(activity);
                } catch (Throwable ignored) {
                }
            }
            try {
                // Re-enables the channel list in case the live keyboard blocked it while there
                // were no results.
                blockChannelListFocus(findByName(activity, "channelList"), false);
            } catch (Throwable ignored) {
            }
            if (liveSearchActive) {
                View liveCats = findByName(activity, "categoryList");
                if (liveCats != null) liveCats.requestFocus();
            } else if (catColumn != null) {
                try {
                    // Focus goes back to the "__pesquisar__" entry if present, else the first
                    // category. On any failure it falls back to the first child.
                    if (!VodCategoryRecycler.isActive()) {
                        View focusTarget = null;
                        for (int i = 0; i < catColumn.getChildCount(); i++) {
                            View child = catColumn.getChildAt(i);
                            if ("__pesquisar__".equals(String.valueOf(child.getTag()))) {
                                focusTarget = child;
                                break;
                            }
                        }
                        if (focusTarget != null) {
                            focusTarget.requestFocus();
                        } else if (catColumn.getChildCount() > 0) {
                            catColumn.getChildAt(0).requestFocus();
                        }
                    } else {
                        VodCategoryRecycler.focusSearch();
                    }
                } catch (Throwable e) {
                    if (catColumn.getChildCount() > 0) catColumn.getChildAt(0).requestFocus();
                }
            }
            // Called on every successful close, whichever host the overlay was in.
            SearchKeyboardFocusHelper.onSearchClosed(activity);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isLeftDockedKeyboard(View overlay) {
        if (overlay == null) return false;
        ViewParent parent = overlay.getParent();
        return parent instanceof View && "xplay_vod_cat_left".equals(((View) parent).getTag());
    }

    /**
     * Accepts either the tag set when the keyboard was shown or a parent whose resource entry name
     * is "categoriesPanel". getResourceEntryName throws for ids that have no resource name, such
     * as generated ones; that is caught and yields false.
     */
    private static boolean isLiveLeftKeyboard(View overlay) {
        if (overlay == null || !(overlay.getParent() instanceof View)) return false;
        View parent = (View) overlay.getParent();
        if ("xplay_live_cat_left".equals(parent.getTag())) return true;
        try {
            if (parent.getId() != View.NO_ID) {
                return "categoriesPanel".equals(parent.getResources().getResourceEntryName(parent.getId()));
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static ViewGroup resolveLiveCategoryPanel(Activity activity) {
        View panel = findByName(activity, "categoriesPanel");
        return panel instanceof ViewGroup ? (ViewGroup) panel : null;
    }

    private static void restoreLiveCategoryPanel(Activity activity) {
        ViewGroup panel = resolveLiveCategoryPanel(activity);
        if (panel == null) return;
        try {
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            // Only restored once a positive original width was captured by
            // showLiveLeftSearchKeyboard.
            if (lp != null && liveCatsOrigWidth > 0) {
                lp.width = liveCatsOrigWidth;
                panel.setLayoutParams(lp);
            }
            // Unhides everything the keyboard hid, but skips any leftover overlay child.
            for (int i = 0; i < panel.getChildCount(); i++) {
                View child = panel.getChildAt(i);
                if (child != null && !"xplay_vod_kb_overlay".equals(child.getTag())) {
                    child.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds ConstraintLayout params by reflection: 0 as a constraint target is the parent, and 0
     * width/height is match-constraint, so the overlay fills the panel. If the class or fields are
     * unavailable, plain MATCH_PARENT params are used instead.
     */
    private static void applyMatchParentConstraints(View overlay) {
        try {
            ViewGroup.LayoutParams lp = overlay.getLayoutParams();
            // addView already assigns default params, so this branch runs only when the overlay
            // has none.
            if (lp == null) {
                Class<?> clp = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
                Object params = clp.getConstructor(int.class, int.class)
                        .newInstance(0, 0);
                overlay.setLayoutParams((ViewGroup.LayoutParams) params);
                lp = (ViewGroup.LayoutParams) params;
            }
            setIntField(lp, "startToStart", 0);
            setIntField(lp, "endToEnd", 0);
            setIntField(lp, "topToTop", 0);
            setIntField(lp, "bottomToBottom", 0);
            lp.width = 0;
            lp.height = 0;
            overlay.setLayoutParams(lp);
        } catch (Throwable ignored) {
            overlay.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Expects catColumn inside a scroll view inside a LinearLayout. That panel is tagged so the
     * tag lookup still finds it later when this chain no longer matches.
     */
    private static LinearLayout resolveVodLeftPanel() {
        try {
            if (catColumn != null && catColumn.getParent() instanceof View) {
                View scroll = (View) catColumn.getParent();
                if (scroll.getParent() instanceof LinearLayout) {
                    LinearLayout left = (LinearLayout) scroll.getParent();
                    left.setTag("xplay_vod_cat_left");
                    return left;
                }
            }
            if (vodRoot != null) {
                View left = vodRoot.findViewWithTag("xplay_vod_cat_left");
                if (left instanceof LinearLayout) return (LinearLayout) left;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void restoreVodCategoryColumn(Activity activity) {
        LinearLayout left = resolveVodLeftPanel();
        if (left == null) return;
        try {
            float density = left.getResources().getDisplayMetrics().density;
            ViewGroup.LayoutParams lp = left.getLayoutParams();
            if (lp != null) {
                // Restores a fixed 200dp rather than a remembered width, e.g. 400px at density
                // 2.0.
                lp.width = Math.round(200 * density);
                left.setLayoutParams(lp);
            }
            for (int i = 0; i < left.getChildCount(); i++) {
                View child = left.getChildAt(i);
                if (child != null && !"xplay_vod_kb_overlay".equals(child.getTag())) {
                    child.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void showCatalogKeyboardOverlay(Activity activity) {
        if (activity == null) return;
        // The VOD and series modes clear liveSearchActive first, so query routing and focus wiring
        // follow the catalog, not the live list.
        if (mode == 1 || mode == 2) {
            liveSearchActive = false;
            showVodLeftSearchKeyboard(activity);
        } else if (liveSearchActive || mode == 0) {
            showLiveLeftSearchKeyboard(activity);
        } else {
            showCenteredSearchKeyboard(activity);
        }
    }

    private static void showLiveLeftSearchKeyboard(final Activity activity) {
        try {
            View old = findKeyboardOverlay(activity);
            if (old != null && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        } catch (Throwable ignored) {
        }

        ViewGroup catsPanel = resolveLiveCategoryPanel(activity);
        if (catsPanel == null) {
            showCenteredSearchKeyboard(activity);
            return;
        }
        catsPanel.setTag("xplay_live_cat_left");

        float density = activity.getResources().getDisplayMetrics().density;
        boolean quickGridActive = false;
        try {
            quickGridActive = LiveQuickGrid.isActive();
        } catch (Throwable ignored) {
        }
        if (quickGridActive) {
            try {
                LiveQuickGrid.applySearchLayout(activity);
            } catch (Throwable ignored) {
            }
        } else {
            ViewGroup.LayoutParams lp = catsPanel.getLayoutParams();
            if (lp != null) {
                // Captured only the first time. A non-positive lp.width such as MATCH_PARENT falls
                // back to the measured width, which is 0 before layout; it then stays unset and is
                // retried on the next open.
                if (liveCatsOrigWidth <= 0) {
                    liveCatsOrigWidth = lp.width > 0 ? lp.width : catsPanel.getWidth();
                }
                // 280dp, e.g. 420px at density 1.5.
                int leftColumnWidth = Math.round(280 * density);
                lp.width = leftColumnWidth;
                catsPanel.setLayoutParams(lp);
            }
        }

        // Hides the panel's existing children; the overlay is added afterwards, so it stays
        // visible.
        for (int i = 0; i < catsPanel.getChildCount(); i++) {
            View child = catsPanel.getChildAt(i);
            if (child != null) child.setVisibility(View.GONE);
        }

        final LinearLayout card = buildSearchKeyboardCard(activity, density, true);
        ScrollView overlay = new ScrollView(activity);
        final ScrollView overlayRef = overlay;
        overlay.setTag("xplay_vod_kb_overlay");
        overlay.setFillViewport(true);
        overlay.setClickable(true);
        overlay.setFocusable(false);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setBackgroundColor(0xFF12151C);
        // setElevation takes pixels, so this is 20px, not 20dp.
        overlay.setElevation(20);
        overlay.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        catsPanel.addView(overlay);
        applyMatchParentConstraints(overlay);
        try {
            if (catsPanel instanceof ViewGroup) {
                catsPanel.setClipChildren(false);
                catsPanel.setClipToPadding(false);
            }
        } catch (Throwable ignored) {
        }

        syncLiveQueryOnOverlay(activity);
        // Posted so focus and wiring run after the new overlay is laid out. The 200ms pass rewires
        // again once the channel list may have filled, but only while live search is still active.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                SearchKeyboardFocusHelper.prepareAndFocus(activity, overlayRef);
                wireLiveKeyboardToChannels(activity);
            }
        });
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!liveSearchActive) return;
                wireLiveKeyboardToChannels(activity);
            }
        }, 200);
    }

    /**
     * Focus links need view ids, so missing ones are generated. Without results the list is
     * blocked and the last keys trap Right. With results, Right leaves for the first result and
     * Left from the rows returns to the search key.
     */
    private static void wireLiveKeyboardToChannels(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            View channelList = findByName(activity, "channelList");
            if (!(overlay instanceof ViewGroup) || channelList == null) return;

            View searchKey = findTaggedDeep((ViewGroup) overlay, "xplay_vod_search_key");
            if (searchKey != null) {
                if (searchKey.getId() == View.NO_ID) {
                    searchKey.setId(View.generateViewId());
                }
                View tabCanais = findByName(activity, "btnCanais");
                if (tabCanais != null) {
                    if (tabCanais.getId() == View.NO_ID) {
                        tabCanais.setId(View.generateViewId());
                    }
                    // Up from the search key goes to the channels tab.
                    searchKey.setNextFocusUpId(tabCanais.getId());
                }
            }

            View target = null;
            boolean hasResults = liveSearchListHasItems(channelList);
            if (hasResults) {
                ViewGroup listGroup = channelList instanceof ViewGroup ? (ViewGroup) channelList : null;
                target = findFirstFocusable(listGroup);
                if (target == null && channelList.isFocusable()) {
                    target = channelList;
                }
            }

            if (target == null) {
                blockChannelListFocus(channelList, true);
                markRowLastKeysTrapRight((ViewGroup) overlay);
                return;
            }

            blockChannelListFocus(channelList, false);
            SearchKeyboardFocusHelper.ensureResultsAcceptFocus(activity);

            if (target.getId() == View.NO_ID) {
                target.setId(View.generateViewId());
            }
            markRowLastKeysExitRight((ViewGroup) overlay, target.getId());

            if (searchKey != null) {
                int searchKeyId = searchKey.getId();
                target.setNextFocusLeftId(searchKeyId);
                channelList.setNextFocusLeftId(searchKeyId);
                if (channelList instanceof ViewGroup) {
                    wireChannelRowsLeftToKeyboard((ViewGroup) channelList, searchKeyId);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only rows that exist and are visible now get the Left link.
     */
    private static void wireChannelRowsLeftToKeyboard(ViewGroup root, int searchKeyId) {
        if (root == null || searchKeyId == View.NO_ID) return;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            try {
                if (child.getId() == View.NO_ID) {
                    child.setId(View.generateViewId());
                }
                child.setNextFocusLeftId(searchKeyId);
            } catch (Throwable ignored) {
            }
        }
    }

    // Asks the list's adapter for its item count by reflection; falls back to looking for a focusable child.
    private static boolean liveSearchListHasItems(View channelList) {
        // Works for any list exposing getAdapter() and getItemCount(). If either is missing or the
        // count is not an Integer, it falls back to checking for a focusable child.
        if (channelList == null) return false;
        try {
            Object adapter = channelList.getClass().getMethod("getAdapter").invoke(channelList);
            if (adapter != null) {
                Object count = adapter.getClass().getMethod("getItemCount").invoke(adapter);
                if (count instanceof Integer) return (Integer) count > 0;
            }
        } catch (Throwable ignored) {
        }
        if (channelList instanceof ViewGroup) {
            return findFirstFocusable((ViewGroup) channelList) != null;
        }
        return false;
    }

    private static void blockChannelListFocus(View channelList, boolean block) {
        if (channelList == null) return;
        try {
            if (block) {
                channelList.setFocusable(false);
                channelList.setFocusableInTouchMode(false);
                if (channelList instanceof ViewGroup) {
                    ((ViewGroup) channelList).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
            } else {
                channelList.setFocusable(true);
                channelList.setFocusableInTouchMode(true);
                if (channelList instanceof ViewGroup) {
                    ((ViewGroup) channelList).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void showVodLeftSearchKeyboard(final Activity activity) {
        try {
            View old = findKeyboardOverlay(activity);
            if (old != null && old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        } catch (Throwable ignored) {
        }

        LinearLayout left = resolveVodLeftPanel();
        if (left == null) {
            showCenteredSearchKeyboard(activity);
            return;
        }

        float density = activity.getResources().getDisplayMetrics().density;
        // 300dp, e.g. 600px at density 2.0.
        int leftPanelWidth = Math.round(300 * density);
        ViewGroup.LayoutParams lp = left.getLayoutParams();
        if (lp != null) {
            lp.width = leftPanelWidth;
            left.setLayoutParams(lp);
        }

        for (int i = 0; i < left.getChildCount(); i++) {
            View child = left.getChildAt(i);
            if (child != null) child.setVisibility(View.GONE);
        }

        final LinearLayout card = buildSearchKeyboardCard(activity, density, true);
        ScrollView overlay = new ScrollView(activity);
        final ScrollView overlayRef = overlay;
        overlay.setTag("xplay_vod_kb_overlay");
        overlay.setFillViewport(true);
        overlay.setClickable(true);
        overlay.setFocusable(false);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setBackgroundColor(0xFF12151C);
        overlay.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the overlay take the column's remaining height.
        left.addView(overlay, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        syncLiveQueryOnOverlay(activity);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the grid is re-laid out and the results refreshed after the column
                // width change.
                if (posterGrid != null) posterGrid.requestLayout();
                refreshCatalogSearchResults(activity);
                SearchKeyboardFocusHelper.prepareAndFocus(activity, overlayRef);
                wireSearchKeyboardToResults(activity);
            }
        });
        // The second pass runs only if the screen is still in mode 1 or 2.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mode != 1 && mode != 2) return;
                wireSearchKeyboardToResults(activity);
            }
        }, 200);
    }
}
