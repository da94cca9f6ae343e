package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Catalog panels: the category column (Pesquisar / Favoritos / Todos / categories) and the
 * poster grid, with explicit D-pad focus wiring between the rows and the header.
 */
public final class VodCatalogController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile Activity headerHost;
    private static volatile int mode = 0;           // 1 movies, 2 series
    private static volatile boolean episodeBrowse;
    private static volatile String lastCategoryPickId = "";
    private static volatile long lastCategoryPickAtMs;
    private static volatile int posterLoadGen;

    private static TextView titleView;
    private static LinearLayout catColumn;
    private static ScrollView posterScroll;
    private static TextView emptyView;

    /**
     * Cached catalogue slices; the per-category maps are read under {@link #CATALOG_LOCK}.
     */
    private static final Object CATALOG_LOCK = new Object();
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static final Map vodByCat = new HashMap();
    private static final Map seriesByCat = new HashMap();
    private static List gridSourceItems = Collections.emptyList();
    private static String selectedCatId = "";

    /** Monotonic id — stale category bind continuations bail out. */
    private static int catBindGen;

    /**
     * Resolve favorites from the full title cache and the per-category caches, without duplicates.
     */
    private static List resolveFavoriteItems(boolean series) {
        Set favIds = readFavoriteIds(headerHost);
        if (favIds == null || favIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The first pass keeps the order of the full title cache. The second pass adds titles that
        // exist only in the per-category caches.
        List src = series ? allSeriesItems : allVodItems;
        ArrayList out = new ArrayList();
        if (src != null) {
            for (int i = 0; i < src.size(); i++) {
                Object o = src.get(i);
                int sid = streamIdOf(o);
                // Ids of 0 or below never count as favourites.
                if (sid > 0 && favIds.contains(sid)) {
                    out.add(o);
                }
            }
        }
        Map cache = series ? seriesByCat : vodByCat;
        // The per-category maps must only be iterated while holding CATALOG_LOCK.
        synchronized (CATALOG_LOCK) {
            for (Object key : cache.keySet()) {
                List part = (List) cache.get(key);
                if (part == null) {
                    continue;
                }
                for (int i = 0; i < part.size(); i++) {
                    Object o = part.get(i);
                    int sid = streamIdOf(o);
                    if (sid <= 0 || !favIds.contains(sid)) {
                        continue;
                    }
                    boolean dup = false;
                    // This is a linear scan of the result, so cost grows with favourites found
                    // times cached items.
                    for (int j = 0; j < out.size(); j++) {
                        if (streamIdOf(out.get(j)) == sid) {
                            dup = true;
                            break;
                        }
                    }
                    if (!dup) {
                        out.add(o);
                    }
                }
            }
        }
        return out;
    }

    /** Read favorite stream ids from Prefs via reflection. */
    @SuppressWarnings("unchecked")
    private static Set readFavoriteIds(Activity hintHost) {
        try {
            // An explicit host wins over headerHost. With neither, the result is an empty set.
            Activity host = hintHost != null ? hintHost : headerHost;
            if (host == null) {
                return Collections.emptySet();
            }
            // A new Prefs is built on every call. A missing class or method, a throw, or a non-Set
            // result all end in an empty set, so Favoritos simply shows as empty.
            Object prefs = Class.forName("com.zendavex.br.data.Prefs").getConstructor(Context.class)
                    .newInstance(host.getApplicationContext());
            Object raw = prefs.getClass().getMethod("getFavoriteStreamIds").invoke(prefs);
            if (raw instanceof Set) {
                return (Set) raw;
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "readFavoriteIds", t);
        }
        return Collections.emptySet();
    }

    @SuppressWarnings("unchecked")
    private static void showFavoritePosters(Activity activity, boolean series) {
        if (activity == null) {
            return;
        }
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        } catch (Throwable ignored) {
        }
        hideCatalogKeyboardOverlay(activity);
        if (titleView != null) {
            titleView.setText("Favoritos");
        }
        posterLoadGen++;
        List fav = resolveFavoriteItems(series);
        // Kids profile must not see adult titles in Favoritos
        boolean kids = !series && kidsActive();
        // kids is false for series, so series favourites are never filtered and always get the
        // series empty text.
        if (kids) {
            fav = onlyKidsItems(fav);
        }
        // When empty, the message is shown, and both the scroll grid and the recycler are hidden,
        // so no earlier posters stay visible.
        if (fav == null || fav.isEmpty()) {
            if (emptyView != null) {
                emptyView.setText(series
                        ? "Nenhuma série favorita ainda.\nMarque ❤ no detalhe da série."
                        : (kids
                            ? "Nenhum filme infantil favorito ainda.\nMarque ❤ no detalhe do filme."
                            : "Nenhum filme favorito ainda.\nMarque ❤ no detalhe do filme."));
                emptyView.setVisibility(View.VISIBLE);
            }
            if (posterScroll != null) {
                posterScroll.setVisibility(View.GONE);
            }
            try {
                VodPosterRecycler.hide();
            } catch (Throwable ignored) {
            }
            return;
        }
        displayCategoryItems(activity, "__favoritos__", "Favoritos", fav, series);
    }

    /** Refresh the Favoritos grid if it is currently shown. */
    public static void refreshFavoritesIfVisible(Activity activity) {
        if (activity == null) {
            return;
        }
        // This only acts while Favoritos is the selected row and mode is movies (1) or series (2).
        if (!"__favoritos__".equals(selectedCatId)) {
            return;
        }
        if (mode == 1 || mode == 2) {
            try {
                showFavoritePosters(activity, mode == 2);
            } catch (Throwable t) {
                Log.w("XPlayVod", "refreshFavoritesIfVisible", t);
            }
        }
    }

    private static String normCatId(String id) {
        if (id == null) {
            return "";
        }
        id = id.trim();
        if (id.isEmpty() || "null".equalsIgnoreCase(id)) {
            return "";
        }
        // Numeric ids are normalised, e.g. "007" -> "7"
        try {
            // Values that overflow int, such as "99999999999", fail to parse and are kept as the
            // trimmed string.
            return String.valueOf(Integer.parseInt(id));
        } catch (Throwable ignored) {
            return id;
        }
    }

    /**
     * Fill the category column and show the Todos posters once the rows are bound.
     */
    @SuppressWarnings("unchecked")
    private static void bindCategories(final Activity activity, List categories, final boolean movies) {
        // Bail out if the column is gone, or if the mode changed since these categories were
        // requested.
        if (catColumn == null) return;
        if (movies && mode != 1) return;
        if (!movies && mode != 2) return;
        final float density = activity.getResources().getDisplayMetrics().density;
        selectedCatId = "";

        // Special rows always present: Pesquisar, Favoritos, Todos
        ArrayList catItems = new ArrayList();
        catItems.add(new VodCategoryRecycler.Item("__pesquisar__", "Pesquisar"));
        catItems.add(new VodCategoryRecycler.Item("__favoritos__", "Favoritos"));
        catItems.add(new VodCategoryRecycler.Item("__todos__", "Todos"));
        for (int i = 0; i < categories.size(); i++) {
            Object cat = categories.get(i);
            try {
                String id = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                String name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                catItems.add(new VodCategoryRecycler.Item(id, name));
            } catch (Throwable ignored) {
            }
        }
        // Kids profile gets its own column layout.
        if (movies && kidsActive()) {
            bindKidsCategoryRows(activity, categories, density);
            return;
        }

        // Rows beyond the cap are appended later.
        final int gen = ++catBindGen;
        catColumn.removeAllViews();
        addCategoryRow(activity, density, "__pesquisar__", "Pesquisar", movies);
        addCategoryRow(activity, density, "__favoritos__", "Favoritos", movies);
        addCategoryRow(activity, density, "__todos__", "Todos", movies);
        // The cap counts only rows that bound. A category whose getters throw is skipped and does
        // not use up a slot.
        final int cap = perfConstrained() ? 36 : 80;
        int added = 0;
        int i = 0;
        for (; i < categories.size() && added < cap; i++) {
            Object cat = categories.get(i);
            try {
                String id = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                String name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                addCategoryRow(activity, density, id, name, movies);
                added++;
            } catch (Throwable ignored) {
            }
        }
        // i is the first category not yet processed. The rest are handed to the later append.
        if (i < categories.size()) {
            appendCategoryRowsLater(activity, categories, i, density, movies, gen);
        }
        // This focus chain covers only the rows added so far.
        wireCategoryColumnFocus(activity);
        selectedCatId = "__todos__";
        episodeBrowse = false;
        // This runs on a later pass and re-checks mode, because the user may switch between movies
        // and series before it runs.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (movies && mode != 1) {
                    return;
                }
                if (!movies && mode != 2) {
                    return;
                }
                try {
                    showCategoryPosters(activity, "__todos__", "Todos");
                } catch (Throwable t) {
                    Log.e("XPlayVod", "deferred Todos posters", t);
                }
                if (shouldStayOnHeaderNav()) {
                    return;
                }
                focusVodCategoryRow(findTodosCategoryRow());
            }
        });
        String header = vodHeaderTag();
        View headerUp = activity.getWindow().getDecorView().findViewWithTag(header);
        // The header needs an id before rows can point setNextFocusUpId at it.
        if (headerUp != null && headerUp.getId() == View.NO_ID) {
            headerUp.setId(View.generateViewId());
        }
        wireHeaderFocusChain(activity);
        // Second pass once the rows are laid out: rewire header focus and focus Todos.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (movies && mode != 1) {
                    return;
                }
                if (!movies && mode != 2) {
                    return;
                }
                wireHeaderFocusChain(activity);
                if (shouldStayOnHeaderNav()) {
                    return;
                }
                if (VodCategoryRecycler.isActive()) {
                    VodCategoryRecycler.focusTodos();
                } else {
                    focusVodCategoryRow(findTodosCategoryRow());
                }
            }
        });
    }

    /**
     * Kids profile category column: Pesquisar, Favoritos, then the given categories (no
     * "Todos"); the first category is opened.
     */
    @SuppressWarnings("unchecked")
    private static void bindKidsCategoryRows(final Activity activity, List categories, final float density) {
        // Bumping catBindGen also drops any pending appends from an earlier normal bind.
        catBindGen++;
        catColumn.removeAllViews();
        addCategoryRow(activity, density, "__pesquisar__", "Pesquisar", true);
        addCategoryRow(activity, density, "__favoritos__", "Favoritos", true);
        String firstRealId = null;
        String firstRealName = null;
        for (int i = 0; i < categories.size(); i++) {
            Object cat = categories.get(i);
            try {
                String id = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                String name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                addCategoryRow(activity, density, id, name, true);
                if (firstRealId == null) {
                    firstRealId = id;
                    firstRealName = name;
                }
            } catch (Throwable ignored) {
            }
        }
        wireCategoryColumnFocus(activity);
        // With no usable category, the message is shown and selectedCatId is left as it was.
        if (firstRealId == null) {
            showKidsMessage(activity, "Nenhuma categoria infantil encontrada neste servidor.");
            return;
        }
        selectedCatId = firstRealId;
        episodeBrowse = false;
        wireHeaderFocusChain(activity);
        final String fid = firstRealId;
        final String fname = firstRealName;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Skip if the kids profile was turned off, or another category was picked before
                // this ran.
                if (!kidsActive() || !fid.equals(selectedCatId)) {
                    return;
                }
                try {
                    showCategoryPosters(activity, fid, fname);
                } catch (Throwable t) {
                    Log.e("XPlayVod", "kids first category", t);
                }
                View row = findCategoryRowByTag(fid);
                if (row instanceof TextView) {
                    // The first category is opened without a click, so its row is given the
                    // selected style here.
                    styleCatRow((TextView) row, density, true);
                }
                wireHeaderFocusChain(activity);
                if (!shouldStayOnHeaderNav()) {
                    focusVodCategoryRow(row);
                }
            }
        });
    }

    private static View findCategoryRowByTag(String id) {
        if (catColumn == null || id == null) {
            return null;
        }
        for (int i = 0; i < catColumn.getChildCount(); i++) {
            View ch = catColumn.getChildAt(i);
            if (ch != null && id.equals(String.valueOf(ch.getTag()))) {
                return ch;
            }
        }
        return null;
    }

    /** Row tagged Todos in the category column, else the first row. */
    private static View findTodosCategoryRow() {
        if (catColumn == null) {
            return null;
        }
        for (int i = 0; i < catColumn.getChildCount(); i++) {
            View child = catColumn.getChildAt(i);
            if (child != null && "__todos__".equals(String.valueOf(child.getTag()))) {
                return child;
            }
        }
        return catColumn.getChildCount() > 0 ? catColumn.getChildAt(0) : null;
    }

    private static void focusVodCategoryRow(View row) {
        // Header navigation is checked again at focus time, since it may have changed after the
        // call was queued.
        if (row == null || shouldStayOnHeaderNav()) {
            return;
        }
        try {
            // The row is made focusable first, so requestFocus cannot be refused for that reason.
            row.setFocusable(true);
            row.setFocusableInTouchMode(true);
            row.requestFocus();
        } catch (Throwable ignored) {
        }
    }

    /** Shared category row visual + open-category. */
    private static void addCategoryRow(final Activity activity,
                                       final float density,
                                       final String catId,
                                       final String catName,
                                       final boolean movies) {
        final TextView tv = new TextView(activity);
        tv.setText(catName);
        tv.setTextColor(0xFFD5DBE8);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
        tv.setClickable(true);
        // Sizes are in dp. For example, at density 2.0 this is 28 px horizontal and 22 px vertical
        // padding.
        tv.setPadding(Math.round(14f * density), Math.round(11f * density), Math.round(14f * density), Math.round(11f * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(20f * density);
        bg.setColor(0x00000000);
        tv.setBackground(bg);
        tv.setTag(catId);
        tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A row stays highlighted while it is the selected category, even after focus
                // leaves it.
                styleCatRow((TextView) v, density, catId.equals(selectedCatId) || hasFocus);
            }
        });
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                try {
                    clicked.requestFocus();
                } catch (Throwable ignored) {
                }
                long now = SystemClock.uptimeMillis();
                // Debounce repeated picks only once the grid already shows content.
                boolean largeCat = gridSourceItems != null && gridSourceItems.size() >= 8;
                // The same real category picked again within 1600 ms is ignored. For example, a
                // second pick of one id 1200 ms later, with 20 items in the grid, is dropped.
                // Pesquisar and Favoritos always go through.
                if (catId != null && catId.equals(lastCategoryPickId)
                        && !"__pesquisar__".equals(catId) && !"__favoritos__".equals(catId)
                        && now - lastCategoryPickAtMs < 1600L
                        && largeCat) {
                    return;
                }
                // Any real category picked within 450 ms of the previous pick is ignored,
                // whichever row it is, as long as the grid holds at least 8 items.
                if (!"__pesquisar__".equals(catId) && !"__favoritos__".equals(catId)
                        && now - lastCategoryPickAtMs < 450L
                        && largeCat) {
                    return;
                }
                // The time and id are recorded before the parental gate runs, so a pick the gate
                // refuses still starts a new debounce window.
                lastCategoryPickAtMs = now;
                lastCategoryPickId = catId != null ? catId : "";
                // Parental gate applies to real categories only.
                if (!"__pesquisar__".equals(catId) && !"__favoritos__".equals(catId)) {
                    try {
                        if (!VodParentalGate.onCategoryClick(activity, catId, catName, density)) {
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                selectedCatId = catId;
                episodeBrowse = false;
                try {
                    for (int i = 0; i < catColumn.getChildCount(); i++) {
                        View ci = catColumn.getChildAt(i);
                        if (ci instanceof TextView) {
                            // The selected row and the row that currently has focus both keep the
                            // strong style.
                            boolean sel = catId.equals(String.valueOf(ci.getTag()))
                                    || ci.isFocused();
                            styleCatRow((TextView) ci, density, sel);
                        }
                    }
                } catch (Throwable ignored) {
                }
                try {
                    showCategoryPosters(activity, catId, catName);
                } catch (Throwable t) {
                    Log.e("XPlayVod", "category click posters", t);
                }
            }
        });
        tv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent ev) {
                // Only press and release are handled. Every other action is left to the default
                // key handling.
                if (ev.getAction() != KeyEvent.ACTION_DOWN
                        && ev.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    View prev = previousFocusableCategory(v);
                    if (prev != null) {
                        prev.requestFocus();
                        return true;
                    }
                    // top of column → header
                    return focusHeaderFromContent(activity);
                }
                if (ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View next = nextFocusableCategory(v);
                    if (next != null) {
                        next.requestFocus();
                        return true;
                    }
                    // On the last row, Down is not consumed, so the default focus search decides.
                    return false;
                }
                if (ev.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right on Pesquisar opens search instead of moving into the poster grid.
                    if ("__pesquisar__".equals(catId)) {
                        v.performClick();
                        return true;
                    }
                    View poster = firstPosterInGrid();
                    if (poster != null) {
                        focusPoster(poster);
                        return true;
                    }
                    return false;
                }
                // Click fires on release only. Consuming the release keeps the view's own key-up
                // handling from clicking a second time.
                if (ev.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    v.performClick();
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Math.round(4f * density);
        catColumn.addView(tv, lp);
    }

    private static void styleCatRow(TextView tv, float density, boolean strong) {
        if (strong) {
            // A strong row gets the neon background and white text. Otherwise it goes back to the
            // look set in addCategoryRow.
            tv.setBackground(FocusTheme.neonRounded(density, 20f * density));
            tv.setTextColor(0xFFFFFFFF);
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(20f * density);
            bg.setColor(0x00000000);
            tv.setBackground(bg);
            tv.setTextColor(0xFFD5DBE8);
        }
    }

    /**
     * Chains the visible category rows up/down and points the first one up at the header tab.
     */
    private static void wireCategoryColumnFocus(Activity activity) {
        if (catColumn == null) {
            return;
        }
        try {
            // The container is made non-focusable and its rows take focus first, so D-pad moves
            // land on a row, not the column.
            if (catColumn.getParent() instanceof View) {
                View col = (View) catColumn.getParent();
                col.setFocusable(false);
                col.setFocusableInTouchMode(false);
                if (col instanceof ViewGroup) {
                    ((ViewGroup) col).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
            String header = vodHeaderTag();
            View headerUp = activity != null
                    ? activity.getWindow().getDecorView().findViewWithTag(header)
                    : null;
            if (headerUp != null && headerUp.getId() == View.NO_ID) {
                headerUp.setId(View.generateViewId());
            }
            View firstVisible = null;
            for (int i = 0; i < catColumn.getChildCount(); i++) {
                View ci = catColumn.getChildAt(i);
                // Hidden rows are skipped, so the chain links visible neighbours only.
                if (ci == null || ci.getVisibility() != View.VISIBLE) {
                    continue;
                }
                // Rows need ids before they can be used as nextFocus targets.
                if (ci.getId() == View.NO_ID) {
                    ci.setId(View.generateViewId());
                }
                if (firstVisible != null) {
                    firstVisible.setNextFocusDownId(ci.getId());
                    ci.setNextFocusUpId(firstVisible.getId());
                } else if (headerUp != null) {
                    ci.setNextFocusUpId(headerUp.getId());
                }
                firstVisible = ci;
            }
        } catch (Throwable ignored) {
        }
    }

    private static View previousFocusableCategory(View current) {
        // Returns null at the top of the column. The key handler then moves focus to the header.
        if (current == null || !(current.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) current.getParent();
        int index = parent.indexOfChild(current);
        for (int i = index - 1; i >= 0; i--) {
            View candidate = parent.getChildAt(i);
            // Siblings that are not focusable or not visible are stepped over.
            if (candidate != null && candidate.isFocusable() && candidate.getVisibility() == View.VISIBLE) {
                return candidate;
            }
        }
        return null;
    }

    private static View nextFocusableCategory(View current) {
        if (current == null || !(current.getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) current.getParent();
        int index = parent.indexOfChild(current);
        for (int i = index + 1; i < parent.getChildCount(); i++) {
            View candidate = parent.getChildAt(i);
            if (candidate != null && candidate.isFocusable() && candidate.getVisibility() == View.VISIBLE) {
                return candidate;
            }
        }
        return null;
    }
}
