/*
 * Builds an on-screen search keyboard with scope chips and a results list, shown as a full-screen
 * overlay on the activity's content view and usable with a D-pad or touch. The query is kept in a
 * static field and, through reflection, in the host activity's searchQuery field. Each key press
 * updates both and calls refreshQueryAndResults, which repaints the query line and schedules a
 * debounced search. That search runs filterAll on one background thread over movie and series
 * lists, then posts the matches back to the main thread for paintSearchHits. Views are found again
 * by tag rather than held in fields, always starting from searchHost, and choosing a hit closes
 * the search and hands the item to VodDetailController.
 */
package com.zendavex.br.inject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Search keyboard and results, shown as a full-screen overlay or inside the side panel.
 */
public final class SideSearchPanelController {

    /**
     * Views are found again by these tags instead of being kept in fields. Lookups walk the tree
     * from searchHost, and clearSearchPanel and handleBack test views against these tags.
     * TAG_OVERLAY marks the scrim and is searched from the decor view, so it can be found from
     * anywhere in the window.
     */
    private static final String TAG_ROOT = "side_search_root";
    private static final String TAG_KEY = "side_search_key";
    private static final String TAG_RESULT = "side_search_result";
    private static final String TAG_QUERY = "side_search_query";
    private static final String TAG_RESULTS_BOX = "side_search_results_box";
    private static final String TAG_SCOPE = "side_search_scope";
    private static final String TAG_SCOPE_ROW = "side_search_scope_row";
    private static final String TAG_CLOSE = "side_search_close";
    private static final String TAG_OVERLAY = "xplay_unified_search_overlay";

    /**
     * Scope values double as child indexes in the scope row. The chips are added in this order,
     * and refreshScopeChips compares each child's index with searchScope to decide which chip is
     * painted as active.
     */
    private static final int SCOPE_ALL = 0;
    private static final int SCOPE_VOD = 1;
    private static final int SCOPE_SERIES = 2;

    /**
     * Main-thread handler used for focus requests, for the search debounce and for delivering
     * results back from SEARCH_IO.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so searches run one at a time in submission order. The generation
     * check then discards results that are no longer wanted.
     */
    private static final ExecutorService SEARCH_IO = Executors.newSingleThreadExecutor();
    /**
     * Debounced search task not yet run, plus a counter bumped on every refresh. Both are read and
     * written in refreshQueryAndResults and in runnables posted to MAIN. A posted search, or its
     * result, is used only if its captured generation still equals searchGen.
     */
    private static Runnable searchPending;
    private static int searchGen;

    private static final String[] ROW1 = {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"};
    private static final String[] ROW2 = {"A", "S", "D", "F", "G", "H", "J", "K", "L"};
    private static final String[] ROW3 = {"Z", "X", "C", "V", "B", "N", "M"};
    private static final String[] ROW4 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    /**
     * Volatile because filterAll reads the scope on the SEARCH_IO thread while the chips change it
     * on the main thread. Values outside SCOPE_ALL..SCOPE_SERIES are reset to SCOPE_ALL when the
     * search opens.
     */
    private static volatile int searchScope = SCOPE_ALL;
    /**
     * Fallback copy of the query, used when the activity's searchQuery field is empty or missing;
     * currentQuery prefers the activity's value.
     */
    private static volatile String localQuery = "";
    /**
     * Lists loaded through Prefs, kept after the first successful load so later searches skip the
     * reflective load. They are written on the SEARCH_IO thread and consulted only when the
     * in-memory catalog is null or empty.
     */
    private static List cachedVodSearch;
    private static List cachedSeriesSearch;

    private SideSearchPanelController() {}

    /**
     * Entry point. It resets an out-of-range scope, closes the activity's side menu and its native
     * search overlay via reflection, then shows this class's overlay. Any failure is logged under
     * XPlaySearch and swallowed, so the caller never sees an exception.
     */
    public static void openUnifiedSearch(final Activity activity) {
        if (activity == null) return;
        try {
            if (searchScope < SCOPE_ALL || searchScope > SCOPE_SERIES) searchScope = SCOPE_ALL;
            invokePrivate(activity, "closeSideMenu");
            hideNativeSearchOverlay(activity);
            showStandaloneOverlay(activity);
        } catch (Throwable ignored) {
            Log.w("XPlaySearch", "openUnifiedSearch", ignored);
        }
    }

    /** Full-screen scrim with the search UI; tapping outside the panel closes it. */
    private static void showStandaloneOverlay(final Activity activity) {
        // Removing any previous scrim first keeps a second one from stacking up. This matters
        // because every lookup by TAG_OVERLAY returns only the first match.
        closeStandaloneOverlay(activity);
        final float d = activity.getResources().getDisplayMetrics().density;
        // FocusTrapOverlay keeps D-pad focus inside the scrim. FOCUS_AFTER_DESCENDANTS lets the
        // keys take focus before the scrim itself does.
        final FrameLayout scrim = new FocusTrapOverlay(activity);
        scrim.setTag(TAG_OVERLAY);
        scrim.setClickable(true);
        scrim.setFocusable(true);
        scrim.setFocusableInTouchMode(true);
        scrim.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        scrim.setBackgroundColor(0xE6000000);
        // Elevation and Z of 40 make the scrim draw above sibling views that carry their own
        // elevation. setZ is wrapped separately, so a failure there does not stop the overlay from
        // being shown.
        scrim.setElevation(40f);
        try {
            scrim.setZ(40f);
        } catch (Throwable ignored) {
        }
        final LinearLayout panel = buildSearchUi(activity, true);
        scrim.addView(panel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Clicks that reach the scrim itself close the overlay.
        scrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeStandaloneOverlay(activity);
            }
        });
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consome tap no painel sem fechar
            }
        });
        // Attaches to the activity's content frame, or to the decor view if that frame is absent.
        // With neither, the overlay is built but never shown and no focus is requested.
        View decor = activity.getWindow().getDecorView();
        ViewGroup root = decor.findViewById(android.R.id.content);
        if (root == null && decor instanceof ViewGroup) root = (ViewGroup) decor;
        if (root == null) return;
        root.addView(scrim, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // bringToFront moves the scrim to the end of its parent's children, so it draws after
        // everything already in the frame.
        scrim.bringToFront();
        // Focus is requested on a later main-loop pass, after the scrim is attached. At that point
        // findFirstKey can reach the keys through searchHost, and requestFocus acts on attached
        // views.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                focusSearchPanel(activity);
            }
        });
    }

    /**
     * Does nothing when no overlay is present. The scrim is removed, not hidden, so the next open
     * rebuilds the whole UI and repaints it from the stored query.
     */
    public static void closeStandaloneOverlay(Activity activity) {
        if (activity == null) return;
        try {
            View scrim = activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY);
            if (scrim != null && scrim.getParent() instanceof ViewGroup) {
                ((ViewGroup) scrim.getParent()).removeView(scrim);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Closes the overlay and strips every search view from the side panel's content, then shows
     * the panel's body text again. Only direct children of the content view are tested. The loop
     * walks backwards so removeViewAt does not shift the indexes still to be checked.
     */
    public static void clearSearchPanel(Activity activity) {
        if (activity == null) return;
        try {
            closeStandaloneOverlay(activity);
            ViewGroup content = findPanelContent(activity);
            if (content == null) return;
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                Object tag = content.getChildAt(i).getTag();
                if (TAG_ROOT.equals(tag) || TAG_KEY.equals(tag) || TAG_RESULT.equals(tag)) {
                    content.removeViewAt(i);
                } else if (TAG_QUERY.equals(tag) || TAG_RESULTS_BOX.equals(tag) || TAG_SCOPE.equals(tag)
                    || TAG_SCOPE_ROW.equals(tag) || TAG_CLOSE.equals(tag)) {
                    content.removeViewAt(i);
                }
            }
            TextView body = findText(activity, "txtSidePanelBody");
            if (body != null) body.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Delegates to openUnifiedSearch after the null check, so both public entry points show the
     * same overlay.
     */
    public static void renderSearchPanel(Activity activity) {
        if (activity == null) return;
        openUnifiedSearch(activity);
    }

    private static LinearLayout buildSearchUi(final Activity activity, boolean overlayStyle) {
        // With overlayStyle true, construction is handed to buildUniTvSearchUi;
        // showStandaloneOverlay takes this path.
        if (overlayStyle) {
            return buildUniTvSearchUi(activity);
        }
        final float d = activity.getResources().getDisplayMetrics().density;
        final LinearLayout root = new LinearLayout(activity);
        root.setTag(TAG_ROOT);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        root.setFocusable(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF12151C);
        bg.setCornerRadius(d * 12f);
        int strokePx = Math.max(1, Math.round(1f * d));
        bg.setStroke(strokePx, 0xFF2A3140);
        root.setBackground(bg);
        int pad = Math.round(14f * d);
        int padTop = Math.round(12f * d);
        root.setPadding(pad, padTop, pad, Math.round(14f * d));
        root.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText("PESQUISAR");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f));
        if (overlayStyle) {
            Button close = new Button(activity);
            if (close.getId() == View.NO_ID) close.setId(View.generateViewId());
            close.setTag(TAG_CLOSE);
            close.setText("FECHAR");
            close.setAllCaps(false);
            close.setTextColor(Color.WHITE);
            close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            close.setTypeface(Typeface.DEFAULT_BOLD);
            close.setMinWidth(0);
            close.setMinimumWidth(0);
            close.setMinHeight(0);
            close.setMinimumHeight(0);
            close.setPadding(Math.round(10f * d), Math.round(4f * d),
                Math.round(10f * d), Math.round(4f * d));
            close.setBackground(focusKeySelector(d));
            close.setFocusable(true);
            close.setFocusableInTouchMode(true);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeStandaloneOverlay(activity);
                }
            });
            header.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Math.round(28f * d)));
        }
        root.addView(header);

        LinearLayout scopes = new LinearLayout(activity);
        scopes.setOrientation(LinearLayout.HORIZONTAL);
        scopes.setTag(TAG_SCOPE_ROW);
        scopes.setPadding(0, Math.round(8f * d), 0, Math.round(4f * d));
        scopes.addView(scopeChip(activity, "Todos", SCOPE_ALL, d));
        scopes.addView(scopeChip(activity, "Filmes", SCOPE_VOD, d));
        scopes.addView(scopeChip(activity, "Séries", SCOPE_SERIES, d));
        wireHorizontalFocus(scopes);
        root.addView(scopes);

        TextView query = new TextView(activity);
        query.setTag(TAG_QUERY);
        query.setTextColor(Color.WHITE);
        query.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        query.setTypeface(Typeface.DEFAULT_BOLD);
        query.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        query.setPadding(Math.round(8f * d), Math.round(6f * d), Math.round(8f * d), Math.round(6f * d));
        query.setBackground(queryBg(d));
        query.setMinHeight(Math.round(30f * d));
        query.setFocusable(false);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        qp.bottomMargin = Math.round(6f * d);
        root.addView(query, qp);

        int keyH = Math.round(24f * d);
        int gap = Math.max(2, Math.round(2f * d));
        root.addView(buildKeyRow(activity, ROW1, keyH, gap, d));
        root.addView(buildKeyRow(activity, ROW2, keyH, gap, d));
        root.addView(buildKeyRow(activity, ROW3, keyH, gap, d));
        root.addView(buildKeyRow(activity, ROW4, keyH, gap, d));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setTag(TAG_ROOT);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.topMargin = Math.round(4f * d);
        actions.setLayoutParams(ap);
        actions.addView(actionKey(activity, "ESPAÇO", " ", keyH, d, 1.4f));
        actions.addView(actionKey(activity, "APAGAR", "\b", keyH, d, 1f));
        actions.addView(actionKey(activity, "LIMPAR", "\0", keyH, d, 1f));
        wireHorizontalFocus(actions);
        root.addView(actions);
        SearchKeyboardFocusHelper.prepareSideSearch(root);

        ScrollView resultsScroll = new ScrollView(activity);
        resultsScroll.setTag(TAG_ROOT);
        resultsScroll.setFillViewport(true);
        resultsScroll.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Math.round(180f * d)));
        ((LinearLayout.LayoutParams) resultsScroll.getLayoutParams()).topMargin = Math.round(8f * d);

        LinearLayout results = new LinearLayout(activity);
        results.setTag(TAG_RESULTS_BOX);
        results.setOrientation(LinearLayout.VERTICAL);
        resultsScroll.addView(results, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(resultsScroll);

        syncQueryFromActivity(activity);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                refreshQueryAndResults(activity);
                refreshScopeChips(activity);
            }
        });
        return root;
    }

    /**
     * Builds the overlay layout. The left column, 42% of the width, holds the query line, scope
     * chips with the close button, a letter and digit grid, and an action row. The right column,
     * 58%, holds the results list. Both columns use width 0 with weights, so the split follows the
     * weights on any screen width.
     */
    private static LinearLayout buildUniTvSearchUi(final Activity activity) {
        final float d = activity.getResources().getDisplayMetrics().density;
        final LinearLayout base = new LinearLayout(activity);
        base.setTag(TAG_ROOT);
        base.setOrientation(LinearLayout.HORIZONTAL);
        base.setClickable(true);
        base.setFocusable(false);
        base.setBackgroundColor(0xF2140A0C);
        base.setPadding(Math.round(28f * d), Math.round(24f * d), Math.round(28f * d), Math.round(20f * d));
        // MATCH_PARENT on both axes makes the panel fill the scrim, and the panel is clickable, so
        // touches on it are handled by the panel rather than the scrim.
        base.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(0, 0, Math.round(18f * d), 0);
        TextView query = new TextView(activity);
        query.setTag(TAG_QUERY);
        query.setHint("Pesquise filmes, séries ou diretores.");
        query.setHintTextColor(0x88FFFFFF);
        query.setTextColor(Color.WHITE);
        query.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        query.setTypeface(Typeface.DEFAULT_BOLD);
        query.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        query.setPadding(Math.round(14f * d), Math.round(12f * d), Math.round(14f * d), Math.round(12f * d));
        query.setBackground(queryBg(d));
        query.setMinHeight(Math.round(44f * d));
        // The query line is display only, since text arrives through the on-screen keys. Keeping
        // it unfocusable stops D-pad navigation from landing on it.
        query.setFocusable(false);
        left.addView(query, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout scopes = new LinearLayout(activity);
        scopes.setOrientation(LinearLayout.HORIZONTAL);
        scopes.setTag(TAG_SCOPE_ROW);
        scopes.setPadding(0, Math.round(10f * d), 0, Math.round(8f * d));
        scopes.addView(scopeChip(activity, "Todos", SCOPE_ALL, d));
        scopes.addView(scopeChip(activity, "Filmes", SCOPE_VOD, d));
        scopes.addView(scopeChip(activity, "Séries", SCOPE_SERIES, d));
        Button close = new Button(activity);
        // An id is needed because wireHorizontalFocus links neighbours by id.
        if (close.getId() == View.NO_ID) close.setId(View.generateViewId());
        close.setTag(TAG_CLOSE);
        close.setText("FECHAR");
        close.setAllCaps(false);
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        close.setBackground(focusKeySelector(d));
        close.setFocusable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeStandaloneOverlay(activity);
            }
        });
        // The close button sits in the scope row after the three chips, so D-pad right from Séries
        // reaches it. refreshScopeChips skips it because it lacks TAG_SCOPE.
        scopes.addView(close, new LinearLayout.LayoutParams(WRAP_CONTENT, Math.round(32f * d)));
        wireHorizontalFocus(scopes);
        left.addView(scopes);

        // Key height and gap in pixels. At density 2, keyH is 72 px and g is 6 px. The gap never
        // drops below 3 px: density 0.75 gives round(2.25) = 2, which is raised to 3.
        int keyH = Math.round(36f * d);
        int g = Math.max(3, Math.round(3f * d));
        // Five rows of seven keys each, so every key gets the same share of its row's width.
        String[][] rows = {
            {"A", "B", "C", "D", "E", "F", "G"},
            {"H", "I", "J", "K", "L", "M", "N"},
            {"O", "P", "Q", "R", "S", "T", "U"},
            {"V", "W", "X", "Y", "Z", "1", "2"},
            {"3", "4", "5", "6", "7", "8", "9"}
        };
        for (String[] row : rows) {
            left.addView(buildKeyRow(activity, row, keyH, g, d));
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = Math.round(8f * d);
        actions.setLayoutParams(actionParams);
        // The action strings are interpreted in actionKey. A space is appended, \b deletes, \0
        // clears, and \n schedules the search again without changing the query.
        actions.addView(actionKey(activity, "ESPAÇO", " ", keyH, d, 1.6f));
        actions.addView(actionKey(activity, "APAGAR", "\b", keyH, d, 1f));
        actions.addView(actionKey(activity, "LIMPAR", "\0", keyH, d, 1f));
        actions.addView(actionKey(activity, "BUSCAR", "\n", keyH, d, 1.2f));
        wireHorizontalFocus(actions);
        left.addView(actions);
        SearchKeyboardFocusHelper.prepareSideSearch(left);
        base.addView(left, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.42f));

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        TextView popularTitle = new TextView(activity);
        popularTitle.setText("Buscas populares");
        popularTitle.setTextColor(Color.WHITE);
        popularTitle.setTypeface(Typeface.DEFAULT_BOLD);
        popularTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        right.addView(popularTitle);
        ScrollView resultsScroll = new ScrollView(activity);
        resultsScroll.setFillViewport(true);
        // Height 0 with weight 1 lets the results list take whatever height remains under the
        // title.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        sp.topMargin = Math.round(10f * d);
        resultsScroll.setLayoutParams(sp);
        LinearLayout results = new LinearLayout(activity);
        results.setTag(TAG_RESULTS_BOX);
        results.setOrientation(LinearLayout.VERTICAL);
        resultsScroll.addView(results, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        right.addView(resultsScroll);
        base.addView(right, new LinearLayout.LayoutParams(0, MATCH_PARENT, 0.58f));

        // Loads the activity's query into localQuery before the first paint, so a reopened search
        // shows the text the activity already holds.
        syncQueryFromActivity(activity);
        // Painting waits until after the caller has attached the returned layout.
        // refreshQueryAndResults and refreshScopeChips find the query line, results box and chips
        // through searchHost, not through these local variables.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                refreshQueryAndResults(activity);
                refreshScopeChips(activity);
            }
        });
        return base;
    }

    /**
     * Moves focus to the first key in depth-first tag order, which in the overlay is the A key
     * because the key grid comes before the action row. If no key exists, it falls back to the
     * first scope chip. Focusability is forced on before requestFocus so the request cannot be
     * refused for that reason.
     */
    public static void focusSearchPanel(Activity activity) {
        if (activity == null) return;
        try {
            View first = findFirstKey(activity);
            if (first == null) first = findFirstScopeChip(activity);
            if (first != null) {
                first.setFocusable(true);
                first.setFocusableInTouchMode(true);
                first.requestFocus();
            }
            ViewGroup host = searchHost(activity);
            if (host != null) SearchKeyboardFocusHelper.prepareSideSearch(host);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Back-key handler that returns true when it consumed the press. A visible overlay is closed.
     * Otherwise, when the side-panel search is active and focus sits on one of its keys, results,
     * chips or close button, focus moves to the view named sideMenuList. Every other case,
     * including a failure, returns false so the caller's own back handling runs.
     */
    public static boolean handleBack(Activity activity) {
        if (activity == null) return false;
        try {
            View scrim = activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY);
            if (scrim != null && scrim.getVisibility() == View.VISIBLE) {
                closeStandaloneOverlay(activity);
                return true;
            }
            if (!isSearchPanelActive(activity)) return false;
            View focused = activity.getCurrentFocus();
            if (focused == null) return false;
            Object tag = focused.getTag();
            if (!TAG_KEY.equals(tag) && !TAG_RESULT.equals(tag)
                && !TAG_SCOPE.equals(tag) && !TAG_CLOSE.equals(tag)) return false;
            View list = findView(activity, "sideMenuList");
            if (list != null) {
                list.requestFocus();
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Reports the search as active in three cases: when the overlay is visible, when the side
     * panel's content has a direct child tagged TAG_ROOT or TAG_RESULTS_BOX, or, failing both,
     * when any TAG_KEY view can be found under searchHost.
     */
    public static boolean isSearchPanelActive(Activity activity) {
        try {
            View scrim = activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY);
            if (scrim != null && scrim.getVisibility() == View.VISIBLE) return true;
        } catch (Throwable ignored) {
        }
        ViewGroup content = findPanelContent(activity);
        if (content == null) return false;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (TAG_ROOT.equals(content.getChildAt(i).getTag())
                || TAG_RESULTS_BOX.equals(content.getChildAt(i).getTag())) return true;
        }
        return findFirstKey(activity) != null;
    }

    /**
     * Builds one scope chip. Width 0 with weight 1 shares the row equally among the chips, and the
     * id lets wireHorizontalFocus link it to its neighbours.
     */
    private static Button scopeChip(Activity activity, String label, final int scope, float density) {
        final Button chip = new Button(activity);
        if (chip.getId() == View.NO_ID) {
            chip.setId(View.generateViewId());
        }
        chip.setTag(TAG_SCOPE);
        chip.setAllCaps(false);
        chip.setText(label);
        chip.setTextColor(Color.WHITE);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Math.round(6f * density), 0, Math.round(6f * density), 0);
        chip.setMinWidth(0);
        chip.setMinimumWidth(0);
        chip.setMinHeight(0);
        chip.setMinimumHeight(0);
        chip.setIncludeFontPadding(false);
        chip.setFocusable(true);
        chip.setFocusableInTouchMode(true);
        chip.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Math.round(26f * density), 1f);
        lp.rightMargin = Math.round(3f * density);
        chip.setLayoutParams(lp);
        // A click stores the scope, repaints the chips and re-runs the search, so both the hint
        // text and filterAll use the new scope. requestFocus keeps D-pad focus on the chip that
        // was pressed.
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchScope = scope;
                refreshScopeChips(activity);
                refreshQueryAndResults(activity);
                v.requestFocus();
            }
        });
        // Chip backgrounds are rebuilt in code rather than taken from a state list, so every focus
        // gain or loss must repaint the whole row.
        chip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshScopeChips(activity);
            }
        });
        return chip;
    }

    private static void refreshScopeChips(Activity activity) {
        ViewGroup host = searchHost(activity);
        if (host == null) return;
        View row = findFirstTagged(host, TAG_SCOPE_ROW);
        if (!(row instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) row;
        float d = activity.getResources().getDisplayMetrics().density;
        // The focused stroke is at least 2 px; at density 3 it is 6 px.
        int strokePx = Math.max(2, Math.round(2f * d));
        for (int i = 0; i < group.getChildCount(); i++) {
            View ch = group.getChildAt(i);
            if (!(ch instanceof Button) || !TAG_SCOPE.equals(ch.getTag())) continue;
            boolean active = (i == searchScope);
            boolean focused = ch.isFocused();
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(d * 6f);
            if (focused) {
                bg.setColors(new int[] {0xFF2E6BFF, 0xFF2563EB});
                bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                bg.setStroke(strokePx, 0xFF60A5FA);
            } else if (active) {
                bg.setColor(0xFF2A6FA8);
                bg.setStroke(Math.max(1, Math.round(1f * d)), 0xFF7EC8FF);
            } else {
                bg.setColor(0xFF2F3136);
            }
            ch.setBackground(bg);
        }
    }

    /**
     * Lays out one row of keys with equal weights. Only keys after the first get a left margin, so
     * gaps appear between keys but not at the row's edge. The row's top margin spaces it from the
     * row above.
     */
    private static LinearLayout buildKeyRow(Activity activity, String[] keys, int keyH, int gap, float density) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setTag(TAG_ROOT);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = gap;
        row.setLayoutParams(rlp);
        for (int i = 0; i < keys.length; i++) {
            Button btn = letterKey(activity, keys[i], keyH, density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, keyH, 1f);
            if (i > 0) lp.leftMargin = gap;
            row.addView(btn, lp);
        }
        wireHorizontalFocus(row);
        return row;
    }

    /** Ensures D-pad left/right moves between the focusable children of a row. */
    private static void wireHorizontalFocus(ViewGroup group) {
        if (group == null) return;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View cur = group.getChildAt(i);
            // Non-focusable children are neither wired nor used as targets, so the neighbour
            // search steps over them.
            if (cur == null || !cur.isFocusable()) continue;
            // Ids are assigned here because setNextFocusLeftId and setNextFocusRightId link views
            // by id.
            if (cur.getId() == View.NO_ID) cur.setId(View.generateViewId());
            View left = null;
            for (int j = i - 1; j >= 0; j--) {
                View v = group.getChildAt(j);
                if (v != null && v.isFocusable()) {
                    left = v;
                    break;
                }
            }
            View right = null;
            for (int j = i + 1; j < count; j++) {
                View v = group.getChildAt(j);
                if (v != null && v.isFocusable()) {
                    right = v;
                    break;
                }
            }
            // At either end, a view points to itself, so D-pad left on the first view or right on
            // the last view stays in the row. For a row A, B, C: A goes left to A and right to B,
            // and C goes left to B and right to C.
            cur.setNextFocusLeftId(left != null ? left.getId() : cur.getId());
            cur.setNextFocusRightId(right != null ? right.getId() : cur.getId());
        }
    }

    /**
     * Letter or digit key. A click appends its label to the query and keeps focus on the key, so
     * repeated presses and D-pad moves start from it.
     */
    private static Button letterKey(final Activity activity, final String label, int keyHeight, float density) {
        Button btn = new Button(activity);
        if (btn.getId() == View.NO_ID) btn.setId(View.generateViewId());
        btn.setTag(TAG_KEY);
        btn.setAllCaps(false);
        btn.setText(label);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(0, 0, 0, 0);
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setIncludeFontPadding(false);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setBackground(focusKeySelector(density));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appendChar(activity, label);
                v.requestFocus();
            }
        });
        return btn;
    }

    /**
     * Action key whose action string selects its behaviour on click; the text is only what the
     * button shows.
     */
    private static Button actionKey(final Activity activity, String text, final String action,
                                    int keyHeight, float density, float weight) {
        Button btn = new Button(activity);
        if (btn.getId() == View.NO_ID) btn.setId(View.generateViewId());
        btn.setTag(TAG_KEY);
        btn.setAllCaps(false);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(Math.round(2f * density), 0, Math.round(2f * density), 0);
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setIncludeFontPadding(false);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setBackground(focusKeySelector(density));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, keyHeight, weight);
        lp.leftMargin = Math.round(2f * density);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // \b removes the last character, \0 empties the query, and \n re-runs the search
                // with the current text. Any other string, such as the space, is appended like a
                // letter.
                if ("\b".equals(action)) {
                    backspace(activity);
                } else if ("\0".equals(action)) {
                    clearQuery(activity);
                } else if ("\n".equals(action)) {
                    refreshQueryAndResults(activity);
                } else {
                    appendChar(activity, action);
                }
                v.requestFocus();
            }
        });
        return btn;
    }

    /**
     * Appends to the query up to 40 characters. At 40 the press is ignored and nothing is
     * repainted, so a 39-character query accepts one more key and then no more until a deletion.
     */
    private static void appendChar(final Activity activity, String ch) {
        try {
            String q = currentQuery(activity);
            if (q.length() >= 40) return;
            setQuery(activity, q + ch);
            refreshQueryAndResults(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * On an empty query it still refreshes, so the hint and empty-state text are repainted.
     * Otherwise it drops the last character, turning MATRIX into MATRI.
     */
    private static void backspace(final Activity activity) {
        String q = currentQuery(activity);
        if (q.length() == 0) {
            refreshQueryAndResults(activity);
            return;
        }
        setQuery(activity, q.substring(0, q.length() - 1));
        refreshQueryAndResults(activity);
    }

    private static void clearQuery(final Activity activity) {
        setQuery(activity, "");
        refreshQueryAndResults(activity);
    }

    /**
     * The activity's searchQuery wins when it is non-empty; otherwise localQuery is used, so the
     * keyboard works even when the activity has no such field. The result is never null.
     */
    private static String currentQuery(Activity activity) {
        String stored = getSearchQuery(activity);
        if (stored != null && !stored.isEmpty()) return stored;
        return localQuery == null ? "" : localQuery;
    }

    /**
     * Writes the query to both stores and asks the activity to run updateSearchUi, keeping the
     * activity's own search display in step. A null query is stored as an empty string.
     */
    private static void setQuery(Activity activity, String query) {
        String q = query == null ? "" : query;
        localQuery = q;
        setSearchQuery(activity, q);
        invokeUpdateSearchUi(activity);
    }

    /**
     * getSearchQuery maps a missing or non-string field to an empty string, never null, so
     * localQuery is always overwritten here.
     */
    private static void syncQueryFromActivity(Activity activity) {
        String stored = getSearchQuery(activity);
        if (stored != null) localQuery = stored;
    }

    /**
     * Repaints the query line at once and schedules a search. The generation is bumped before the
     * blank check, so clearing the query also drops any search still in flight. Non-empty queries
     * wait 180 ms, and each new call cancels the pending task. Typing M, A, T within 180 ms of
     * each other therefore runs one search, for MAT, 180 ms after the last key.
     */
    private static void refreshQueryAndResults(final Activity activity) {
        try {
            ViewGroup host = searchHost(activity);
            if (host == null) return;
            TextView query = (TextView) findTaggedDeep(host, TAG_QUERY);
            View box = findTaggedDeep(host, TAG_RESULTS_BOX);
            LinearLayout results = (box instanceof LinearLayout) ? (LinearLayout) box : null;
            final String q = currentQuery(activity);
            if (query != null) {
                // An empty query shows a scope-specific hint in grey instead of blank text.
                String display = q.length() == 0 ? scopeHint() : q;
                query.setText(display);
                query.setTextColor(q.length() == 0 ? 0xFF9AA0A6 : Color.WHITE);
            }
            // Without a results box, only the query line is updated and no search is scheduled.
            if (results == null) return;
            final int gen = ++searchGen;
            if (searchPending != null) {
                MAIN.removeCallbacks(searchPending);
                searchPending = null;
            }
            // A blank or whitespace-only query shows a prompt immediately instead of searching.
            if (q.trim().isEmpty()) {
                results.removeAllViews();
                float d = activity.getResources().getDisplayMetrics().density;
                TextView empty = new TextView(activity);
                empty.setTag(TAG_RESULT);
                empty.setFocusable(false);
                empty.setTextColor(0xFF9AA0A6);
                empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                empty.setText("Digite para buscar canais, filmes e séries.");
                results.addView(empty);
                return;
            }
            // Debounced search: filtering runs off the main thread, stale generations are dropped.
            searchPending = new Runnable() {
                @Override
                public void run() {
                    if (searchPending == this) searchPending = null;
                    // A newer refresh since this task was posted means a newer task will handle
                    // the search.
                    if (gen != searchGen) return;
                    SEARCH_IO.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<Hit> hits = filterAll(activity, q);
                            MAIN.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again after filtering, because the user may have
                                    // typed while SEARCH_IO worked; only the latest generation
                                    // paints.
                                    if (gen != searchGen) return;
                                    paintSearchHits(activity, hits);
                                }
                            });
                        }
                    });
                }
            };
            MAIN.postDelayed(searchPending, 180);
        } catch (Throwable ignored) {
        }
    }

    /**
     * One search match. filterAll sets kind to 1 for a movie and 2 for a series. item is the
     * catalog object handed to the detail screen, and label is the row text.
     */
    private static final class Hit {
        final int kind;
        final Object item;
        final String label;

        Hit(int kind, Object item, String label) {
            this.kind = kind;
            this.item = item;
            this.label = label;
        }
    }

    /** Clipa foco Tab/D-pad dentro do painel de pesquisa. */
    private static final class FocusTrapOverlay extends FrameLayout {
        FocusTrapOverlay(Context context) {
            super(context);
        }

        @Override
        public View focusSearch(View focused, int direction) {
            // Searches for the next view only within this overlay. When nothing lies in that
            // direction, the focused view keeps focus, or the overlay itself if nothing is
            // focused, so D-pad moves never reach views underneath the scrim.
            View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
            if (next != null) return next;
            return focused != null ? focused : this;
        }
    }

    /**
     * Replaces the results box contents on the main thread. A null or empty list shows a
     * no-results line. Otherwise at most 16 rows are shown, even though filterAll can return up to
     * 80, and each row opens its hit on click.
     */
    private static void paintSearchHits(final Activity activity, final List<Hit> hits) {
        try {
            ViewGroup host = searchHost(activity);
            if (host == null) return;
            View boxView = findTaggedDeep(host, TAG_RESULTS_BOX);
            if (!(boxView instanceof LinearLayout)) return;
            LinearLayout results = (LinearLayout) boxView;
            results.removeAllViews();
            float d = activity.getResources().getDisplayMetrics().density;
            if (hits == null || hits.isEmpty()) {
                TextView empty = new TextView(activity);
                empty.setTag(TAG_RESULT);
                empty.setFocusable(false);
                empty.setTextColor(0xFF9AA0A6);
                empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                empty.setText("Nenhum resultado.");
                results.addView(empty);
                return;
            }
            int count = Math.min(hits.size(), 16);
            for (int i = 0; i < count; i++) {
                final Hit hit = hits.get(i);
                Button row = new Button(activity);
                row.setTag(TAG_RESULT);
                row.setAllCaps(false);
                row.setText(hit.label);
                row.setTextColor(Color.WHITE);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row.setPadding(Math.round(8f * d), 0, Math.round(8f * d), 0);
                row.setMinHeight(0);
                row.setMinimumHeight(0);
                row.setIncludeFontPadding(false);
                row.setFocusable(true);
                row.setFocusableInTouchMode(true);
                row.setBackground(focusKeySelector(d));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(30f * d));
                lp.topMargin = Math.round(3f * d);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openHit(activity, hit);
                    }
                });
                results.addView(row, lp);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the overlay scrim when one exists, otherwise the side panel's content view. All tag
     * lookups start here, so while the overlay is open the side panel is not searched.
     */
    private static ViewGroup searchHost(Activity activity) {
        try {
            View scrim = activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY);
            if (scrim instanceof ViewGroup) return (ViewGroup) scrim;
        } catch (Throwable ignored) {
        }
        return findPanelContent(activity);
    }

    /**
     * Grey placeholder for the query line, chosen by the current scope.
     */
    private static String scopeHint() {
        if (searchScope == SCOPE_VOD) return "Buscar filme…";
        if (searchScope == SCOPE_SERIES) return "Buscar série…";
        return "Buscar filme ou série…";
    }

    @SuppressWarnings("unchecked")
    private static List<Hit> filterAll(Activity activity, String query) {
        List<Hit> out = new ArrayList<Hit>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return out;
        try {
            if (searchScope == SCOPE_ALL || searchScope == SCOPE_VOD) {
                List<?> vod = loadList(activity, "getVodStreams");
                for (int i = 0; i < vod.size() && out.size() < 80; i++) {
                    Object stream = vod.get(i);
                    // Items whose name cannot be read give an empty name, which never contains a
                    // non-empty query, so they are skipped.
                    String name = safeName(stream);
                    if (name.toLowerCase(Locale.ROOT).contains(q)) {
                        out.add(new Hit(1, stream, "Filme · " + name));
                    }
                }
            }
            if (searchScope == SCOPE_ALL || searchScope == SCOPE_SERIES) {
                List<?> series = loadList(activity, "getSeriesList");
                for (int i = 0; i < series.size() && out.size() < 80; i++) {
                    Object serie = series.get(i);
                    String name = safeName(serie);
                    if (name.toLowerCase(Locale.ROOT).contains(q)) {
                        out.add(new Hit(2, serie, "Série · " + name));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Tries sources in order: the in-memory catalog if non-empty, then this class's cache, then a
     * Prefs instance built by reflection with the activity as Context and the named getter
     * invoked. Only a List result is cached. Any failure yields an empty list that is not cached,
     * so the next search tries again.
     */
    @SuppressWarnings("unchecked")
    private static List loadList(Activity activity, String methodName) {
        // Any method name other than getSeriesList is treated as the movie list for the memory
        // catalog and the cache.
        boolean isSeries = "getSeriesList".equals(methodName);
        try {
            List mem = VodCatalogController.peekMemoryCatalog(isSeries);
            if (mem != null && !mem.isEmpty()) return mem;
        } catch (Throwable ignored) {
        }
        if (isSeries && cachedSeriesSearch != null) return cachedSeriesSearch;
        if (!isSeries && cachedVodSearch != null) return cachedVodSearch;
        try {
            Class<?> prefs = Class.forName("com.zendavex.br.data.Prefs");
            Object store = prefs.getConstructor(Context.class).newInstance(activity);
            Method m = store.getClass().getMethod(methodName);
            Object value = m.invoke(store);
            if (value instanceof List) {
                List parsed = (List) value;
                if (isSeries) cachedSeriesSearch = parsed;
                else cachedVodSearch = parsed;
                return parsed;
            }
        } catch (Throwable ignored) {
        }
        return Collections.emptyList();
    }

    /**
     * Tears down this overlay, the activity's native search overlay and the side menu first, then
     * opens the hit's item. An exception is logged under XPlaySearch and swallowed.
     */
    private static void openHit(Activity activity, Hit hit) {
        try {
            closeStandaloneOverlay(activity);
            hideNativeSearchOverlay(activity);
            invokePrivate(activity, "closeSideMenu");
            if (hit.kind == 0) {
                Method m = findMethod(activity.getClass(), "playStream", 2);
                if (m != null) {
                    m.setAccessible(true);
                    m.invoke(activity, hit.item, Boolean.TRUE);
                }
            } else if (hit.kind == 1) {
                VodDetailController.showMovie(activity, hit.item);
            } else {
                VodDetailController.showSeries(activity, hit.item);
            }
        } catch (Throwable ignored) {
            Log.w("XPlaySearch", "openHit", ignored);
        }
    }

    /**
     * Two independent attempts, each in its own try: calling the activity's hideSearchOverlay, and
     * hiding the view named searchOverlay. One failing does not skip the other.
     */
    private static void hideNativeSearchOverlay(Activity activity) {
        try {
            invokePrivate(activity, "hideSearchOverlay");
        } catch (Throwable ignored) {
        }
        try {
            View ov = findView(activity, "searchOverlay");
            if (ov != null) ov.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the name through a public getName method. An exception or a null value both give an
     * empty string.
     */
    private static String safeName(Object stream) {
        try {
            Object n = stream.getClass().getMethod("getName").invoke(stream);
            return n == null ? "" : String.valueOf(n);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A missing field, null, or a non-String value all map to an empty string.
     */
    private static String getSearchQuery(Activity activity) {
        Object value = getField(activity, "searchQuery");
        return value instanceof String ? (String) value : "";
    }

    /**
     * Writes searchQuery on the activity's class or the nearest superclass declaring it; nothing
     * happens if no class declares it.
     */
    private static void setSearchQuery(Activity activity, String query) {
        try {
            Field f = findField(activity.getClass(), "searchQuery");
            if (f != null) {
                f.setAccessible(true);
                f.set(activity, query == null ? "" : query);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void invokeUpdateSearchUi(Activity activity) {
        invokePrivate(activity, "updateSearchUi");
    }

    /**
     * Calls the first zero-argument method of that name found by walking up from the activity's
     * class, private methods included. A missing method, or any exception from the call, is
     * ignored.
     */
    private static void invokePrivate(Activity activity, String methodName) {
        try {
            Method m = findMethod(activity.getClass(), methodName, 0);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(activity);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Object getField(Object target, String name) {
        try {
            Field f = findField(target.getClass(), name);
            if (f == null) return null;
            f.setAccessible(true);
            return f.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks up the superclasses because getDeclaredField sees only fields declared on that exact
     * class, private ones included.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> c = type;
        while (c != null) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Matches on name and parameter count only, returning the first match in the most derived
     * class. Among same-named overloads with equal counts, getDeclaredMethods returns them in no
     * particular order, so which one wins is not fixed.
     */
    private static Method findMethod(Class<?> type, String name, int params) {
        Class<?> c = type;
        while (c != null) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == params) {
                    return m;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    private static View findFirstScopeChip(Activity activity) {
        ViewGroup host = searchHost(activity);
        if (host == null) return null;
        return findFirstTagged(host, TAG_SCOPE);
    }

    private static View findFirstKey(Activity activity) {
        ViewGroup host = searchHost(activity);
        if (host == null) return null;
        return findFirstTagged(host, TAG_KEY);
    }

    /**
     * Depth-first, pre-order search: a view's own tag is tested before its children, and the first
     * match in child order wins.
     */
    private static View findFirstTagged(ViewGroup root, String tag) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (tag.equals(c.getTag())) return c;
            if (c instanceof ViewGroup) {
                View found = findFirstTagged((ViewGroup) c, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findTaggedDeep(ViewGroup root, String tag) {
        return findFirstTagged(root, tag);
    }

    /**
     * Looks up the side panel's content view by resource name. It returns null when the layout has
     * no such id or the view is not a ViewGroup.
     */
    private static ViewGroup findPanelContent(Activity activity) {
        View content = findView(activity, "sideMenuPanelContent");
        return content instanceof ViewGroup ? (ViewGroup) content : null;
    }

    private static TextView findText(Activity activity, String name) {
        View view = findView(activity, name);
        return view instanceof TextView ? (TextView) view : null;
    }

    /**
     * Resolves an id by name in the app's package. getIdentifier returns 0 for an unknown name,
     * which becomes null instead of a lookup.
     */
    private static View findView(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }

    /**
     * Rounded background for the query line, with a stroke of at least 1 px.
     */
    private static GradientDrawable queryBg(float d) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(d * 6f);
        bg.setColor(0xFF1A1C20);
        bg.setStroke(Math.max(1, Math.round(1f * d)), 0xFF3A3D45);
        return bg;
    }

    /**
     * Shared key background from FocusTheme, with a 6 dp corner radius and the same idle grey the
     * scope chips use.
     */
    private static StateListDrawable focusKeySelector(float density) {
        return FocusTheme.selector(density, density * 6f, 0xFF2F3136);
    }
}
