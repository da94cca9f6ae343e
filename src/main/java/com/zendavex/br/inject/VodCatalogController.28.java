package com.zendavex.br.inject;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds and wires a D-pad-navigable on-screen search keyboard for the catalog. All of its state
 * is static and shared across activities.
 */
public final class VodCatalogController {
    private static final String TAG_SEARCH_OVERLAY = "xplay_vod_kb_overlay";
    private static final String TAG_BTN = "xplay_vod_search_key";

    private static volatile Activity headerHost;
    /**
     * Decides whether key presses refresh the live channel results or the catalog results.
     */
    private static volatile boolean liveSearchActive;
    private static LinearLayout posterGrid;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * 0 and 2 are the only values distinguished here; any other value is treated as the movie
     * catalog.
     */
    private static volatile int mode = 0;

    private static final String[] SEARCH_ROW1 = {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"};
    private static final String[] SEARCH_ROW2 = {"A", "S", "D", "F", "G", "H", "J", "K", "L"};
    private static final String[] SEARCH_ROW3 = {"Z", "X", "C", "V", "B", "N", "M"};
    private static final String[] SEARCH_ROW4 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    private static void showCenteredSearchKeyboard(final Activity activity) {
        // Runs before the new overlay is attached, so it acts only on an overlay left from an
        // earlier call.
        hideCatalogKeyboardOverlay(activity);

        final ViewGroup decor = resolveKeyboardHost(activity);
        if (decor == null) {
            Log.w("XPlayVod", "keyboard host null");
            return;
        }
        final float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout overlay = new FrameLayout(activity) {
            @Override
            public View focusSearch(View focused, int direction) {
                View target = FocusFinder.getInstance().findNextFocus(this, focused, direction);
                if (target != null) {
                    return target;
                }
                return focused != null ? focused : this;
            }
        };
        overlay.setTag(TAG_SEARCH_OVERLAY);
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setFocusableInTouchMode(true);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setBackgroundColor(0xCC000000);
        overlay.setElevation(40f);
        // setZ throwing on a platform without it is ignored, leaving the elevation already set.
        try {
            overlay.setZ(40f);
        } catch (Throwable ignored) {}

        LinearLayout card = buildSearchKeyboardCard(activity, density, false);
        // The card is 440 dp wide, for example 880 px at density 2.0, and the overlay centres it.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                Math.round(440f * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 17 is Gravity.CENTER, which is CENTER_HORIZONTAL (1) combined with CENTER_VERTICAL (16).
        cardLp.gravity = 17;
        int margin = Math.round(16f * density);
        cardLp.leftMargin = margin;
        cardLp.rightMargin = margin;
        overlay.addView(card, cardLp);

        // Tapping the dimmed backdrop outside the card closes the keyboard.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideCatalogKeyboardOverlay(activity);
            }
        });
        // This empty listener consumes clicks on the card's padding and gaps. Without it, those
        // taps would reach the overlay's listener and close the keyboard.
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {}
        });

        decor.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // bringToFront reorders the overlay among its siblings, and Z is set again once the
        // overlay is attached.
        overlay.bringToFront();
        try {
            overlay.setZ(40f);
        } catch (Throwable ignored) {}
        // Fills the query display before focus moves to the keyboard.
        syncLiveQueryOnOverlay(activity);
        // Runs after the current main-thread message, so focus is requested once the overlay has
        // been added to the host.
        MAIN.post(new Runnable() {
            @Override public void run() {
                SearchKeyboardFocusHelper.prepareAndFocus(activity, overlay);
                if (liveSearchActive) {
                    wireLiveKeyboardToChannels(activity);
                }
            }
        });
        // Wires the keyboard again after 200 ms. liveSearchActive is read when this runs, so if it
        // is turned off within that window the call is skipped.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!liveSearchActive) {
                    return;
                }
                wireLiveKeyboardToChannels(activity);
            }
        }, 200L);

    }

    /**
     * Builds the title row, the query display, four key rows and an action row. When compact, the
     * card has no background, uses tighter padding, uses taller keys and shows a different title.
     */
    private static LinearLayout buildSearchKeyboardCard(
            final Activity activity, float density, boolean compact) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        if (!compact) {
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(0xFF12151C);
            cardBg.setCornerRadius(12f * density);
            cardBg.setStroke(Math.max(1, Math.round(1f * density)), 0xFF2A3140);
            card.setBackground(cardBg);
        }
        int pad = Math.round((compact ? 8 : 14) * density);
        card.setPadding(pad, Math.round((compact ? 8 : 12) * density),
                pad, Math.round((compact ? 10 : 14) * density));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText(compact ? "PESQUISAR" : "TECLADO");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 13f : 15f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(activity);
        close.setText("FECHAR");
        close.setAllCaps(false);
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        close.setTypeface(Typeface.DEFAULT_BOLD);
        close.setMinWidth(0);
        close.setMinimumWidth(0);
        close.setMinHeight(0);
        close.setMinimumHeight(0);
        close.setPadding(Math.round(10f * density), Math.round(4f * density),
                Math.round(10f * density), Math.round(4f * density));
        close.setBackground(catalogKeySelector(density));
        close.setFocusable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideCatalogKeyboardOverlay(activity);
            }
        });
        header.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(28f * density)));
        card.addView(header);

        TextView queryView = new TextView(activity);
        // syncLiveQueryOnOverlay finds the query display by this tag.
        queryView.setTag("xplay_vod_search_query_live");
        queryView.setTextColor(Color.WHITE);
        queryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 12f : 13f);
        queryView.setTypeface(Typeface.DEFAULT_BOLD);
        queryView.setPadding(Math.round(8f * density), Math.round(8f * density),
                Math.round(8f * density), Math.round(8f * density));
        GradientDrawable qBg = new GradientDrawable();
        qBg.setCornerRadius(6f * density);
        qBg.setColor(0xFF1A1C20);
        queryView.setBackground(qBg);
        LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        qLp.topMargin = Math.round(8f * density);
        qLp.bottomMargin = Math.round(6f * density);
        card.addView(queryView, qLp);

        // The compact card uses taller keys. For example, 30 dp at density 1.5 is 45 px.
        int keyH = Math.round((compact ? 30 : 28) * density);
        // Never less than 2 px. At density 0.75 this gives 2 px; at 3.0 it gives 6 px.
        int keyGap = Math.max(2, Math.round(2f * density));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This single LayoutParams object is shared by all four rows, so a change to it applies to
        // every row.
        rowLp.topMargin = keyGap;
        card.addView(buildCatalogKeyRow(activity, SEARCH_ROW1, keyH, keyGap, density), rowLp);
        card.addView(buildCatalogKeyRow(activity, SEARCH_ROW2, keyH, keyGap, density), rowLp);
        card.addView(buildCatalogKeyRow(activity, SEARCH_ROW3, keyH, keyGap, density), rowLp);
        card.addView(buildCatalogKeyRow(activity, SEARCH_ROW4, keyH, keyGap, density), rowLp);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(catalogActionKey(activity, "ESPAÇO", " ", keyH, density, 1.4f));
        actions.addView(catalogActionKey(activity, "APAGAR", "\b", keyH, density, 1.0f));
        actions.addView(catalogActionKey(activity, "LIMPAR", "\0", keyH, density, 1.0f));
        // The action row is built here rather than by buildCatalogKeyRow, so its focus links are
        // wired separately.
        wireCatalogKeyRowFocus(actions);
        LinearLayout.LayoutParams actLp = new LinearLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
        actLp.topMargin = keyGap;
        card.addView(actions, actLp);
        return card;
    }

    /**
     * Links keyboard focus to the results grid and the header.
     */
    private static void wireSearchKeyboardToResults(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            if (!(overlay instanceof ViewGroup)) {
                return;
            }
            ViewGroup overlayRoot = (ViewGroup) overlay;
            // This is the first TAG_BTN in depth-first child order, which is the first key of the
            // first letter row.
            View firstKey = findTaggedDeep(overlayRoot, TAG_BTN);
            View firstResult = posterGrid != null ? findFirstFocusable(posterGrid) : null;
            if (firstKey != null && firstKey.getId() == View.NO_ID) {
                firstKey.setId(View.generateViewId());
            }
            if (firstResult != null && firstResult.getId() == View.NO_ID) {
                firstResult.setId(View.generateViewId());
            }
            // With a first result, the last key of each row exits right into the results and the
            // result returns left to the first key. With no results, right is trapped on each
            // row's last key.
            if (firstResult != null) {
                firstResult.setNextFocusLeftId(firstKey != null ? firstKey.getId() : View.NO_ID);
                markRowLastKeysExitRight(overlayRoot, firstResult.getId());
            } else {
                markRowLastKeysTrapRight(overlayRoot);
            }
            // Only the first key is linked upward to the header. The other keys keep the default
            // focus search.
            String headerTag = vodHeaderTag();
            View header = activity.getWindow().getDecorView().findViewWithTag(headerTag);
            if (header != null && firstKey != null) {
                if (header.getId() == View.NO_ID) {
                    header.setId(View.generateViewId());
                }
                firstKey.setNextFocusUpId(header.getId());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first search for the first visible view that is both focusable and clickable. Children
     * that are not VISIBLE are skipped along with their whole subtree.
     */
    private static View findFirstFocusable(ViewGroup parent) {
        if (parent == null) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c == null || c.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (c.isFocusable() && c.isClickable()) {
                return c;
            }
            if (c instanceof ViewGroup) {
                View nested = findFirstFocusable((ViewGroup) c);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /**
     * Only horizontal LinearLayouts count as key rows, and recursion stops at a row. The header
     * row has no TAG_BTN children, so its close button is never relinked.
     */
    private static void markRowLastKeysExitRight(ViewGroup parent, int targetId) {
        if (parent == null || targetId == View.NO_ID) {
            return;
        }
        if (parent instanceof LinearLayout
                && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) {
            View lastKey = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View ch = parent.getChildAt(i);
                if (ch != null && TAG_BTN.equals(ch.getTag())) {
                    lastKey = ch;
                }
            }
            if (lastKey != null) {
                lastKey.setNextFocusRightId(targetId);
            }
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View ch = parent.getChildAt(i);
            if (ch instanceof ViewGroup) {
                markRowLastKeysExitRight((ViewGroup) ch, targetId);
            }
        }
    }

    private static void markRowLastKeysTrapRight(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        if (parent instanceof LinearLayout
                && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL) {
            View lastKey = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View ch = parent.getChildAt(i);
                if (ch != null && TAG_BTN.equals(ch.getTag())) {
                    lastKey = ch;
                }
            }
            if (lastKey != null) {
                if (lastKey.getId() == View.NO_ID) {
                    lastKey.setId(View.generateViewId());
                }
                // Pointing right focus at the key itself makes D-pad right a no-op when there is
                // no result to move to.
                lastKey.setNextFocusRightId(lastKey.getId());
            }
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View ch = parent.getChildAt(i);
            if (ch instanceof ViewGroup) {
                markRowLastKeysTrapRight((ViewGroup) ch);
            }
        }
    }

    private static void syncLiveQueryOnOverlay(Activity activity) {
        try {
            View overlay = findKeyboardOverlay(activity);
            if (!(overlay instanceof ViewGroup)) {
                return;
            }
            // If the tagged view is not a TextView, the cast throws and the catch below swallows
            // it.
            TextView tv = (TextView) findTaggedDeep((ViewGroup) overlay, "xplay_vod_search_query_live");
            if (tv == null) {
                return;
            }
            String query = catalogSearchQuery();
            String hint;
            // Live search and mode 0 both use the channel hint, mode 2 uses the series hint, and
            // any other mode uses the movie hint.
            if (liveSearchActive || mode == 0) {
                hint = "Digite o nome do canal…";
            } else if (mode == 2) {
                hint = "Digite o nome da série…";
            } else {
                hint = "Digite o nome do filme…";
            }
            if (query.isEmpty()) {
                tv.setText(hint);
                tv.setTextColor(0xFF9AA0A6);
            } else {
                tv.setText(query);
                tv.setTextColor(Color.WHITE);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Looks for the overlay without an activity first, then falls back to headerHost when that
     * finds nothing.
     */
    private static View findCatalogFirstKey() {
        View overlay = findKeyboardOverlay(null);
        if (overlay == null && headerHost != null) {
            overlay = findKeyboardOverlay(headerHost);
        }
        if (overlay instanceof ViewGroup) {
            return findTaggedDeep((ViewGroup) overlay, TAG_BTN);
        }
        return null;
    }

    /**
     * Pre-order depth-first search that returns the first match in child order. The tag must be
     * non-null. A child with no tag never matches.
     */
    private static View findTaggedDeep(ViewGroup parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (tag.equals(c.getTag())) {
                return c;
            }
            if (c instanceof ViewGroup) {
                View found = findTaggedDeep((ViewGroup) c, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static LinearLayout buildCatalogKeyRow(
            Activity activity, String[] letters, int h, int gap, float density) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < letters.length; i++) {
            Button k = catalogLetterKey(activity, letters[i], h, density);
            // Width 0 with weight 1 gives every key an equal share of the row. The gap goes only
            // before keys after the first, so a 10-key row with a 2 px gap loses 18 px to gaps.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, h, 1f);
            if (i > 0) {
                p.leftMargin = gap;
            }
            row.addView(k, p);
        }
        wireCatalogKeyRowFocus(row);
        return row;
    }

    private static Button catalogLetterKey(
            final Activity activity, final String ch, int h, float density) {
        Button b = new Button(activity);
        // Every key needs an id so that nextFocus*Id links can refer to it.
        if (b.getId() == View.NO_ID) {
            b.setId(View.generateViewId());
        }
        b.setTag(TAG_BTN);
        b.setAllCaps(false);
        b.setText(ch);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(17);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setIncludeFontPadding(false);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setBackground(catalogKeySelector(density));
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                appendCatalogSearchChar(activity, ch);
                // Focus is requested again after the refresh, so the pressed key keeps focus while
                // results change.
                v.requestFocus();
            }
        });
        wireSearchKeyOk(b);
        return b;
    }

    private static Button catalogActionKey(
            final Activity activity, String label, final String action, int h, float density, float weight) {
        Button b = new Button(activity);
        if (b.getId() == View.NO_ID) {
            b.setId(View.generateViewId());
        }
        b.setTag(TAG_BTN);
        b.setAllCaps(false);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(17);
        b.setPadding(Math.round(2f * density), 0, Math.round(2f * density), 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setIncludeFontPadding(false);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setBackground(catalogKeySelector(density));
        // The action key carries its own weighted LayoutParams, so addView needs none. ESPAÇO at
        // weight 1.4 is 1.4 times as wide as the other action keys.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, h, weight);
        p.leftMargin = Math.round(2f * density);
        b.setLayoutParams(p);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // "\b" deletes the last character, "\0" clears the query, anything else is typed
                if ("\b".equals(action)) {
                    String cur = catalogSearchQuery();
                    if (cur.length() > 0) {
                        setCatalogSearchQuery(cur.substring(0, cur.length() - 1));
                    }
                } else if ("\0".equals(action)) {
                    setCatalogSearchQuery("");
                } else {
                    appendCatalogSearchChar(activity, action);
                    v.requestFocus();
                    return;
                }
                refreshCatalogSearchQueryLabel(activity);
                syncLiveQueryOnOverlay(activity);
                if (liveSearchActive) {
                    refreshLiveSearchResults(activity);
                } else {
                    refreshCatalogSearchResults(activity);
                }
                v.requestFocus();
            }
        });
        wireSearchKeyOk(b);
        return b;
    }

    private static void wireSearchKeyOk(final View key) {
        if (key == null) {
            return;
        }
        key.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // 160 is KeyEvent.KEYCODE_NUMPAD_ENTER. Only ACTION_DOWN is handled, so each press
                // clicks once.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == 160) {
                    try {
                        v.performClick();
                    } catch (Throwable ignored) {}
                    return true;
                }
                return false;
            }
        });
    }

    private static void wireCatalogKeyRowFocus(ViewGroup row) {
        if (row == null) {
            return;
        }
        int count = row.getChildCount();
        for (int i = 0; i < count; i++) {
            View cur = row.getChildAt(i);
            if (cur == null || !cur.isFocusable()) {
                continue;
            }
            if (cur.getId() == View.NO_ID) {
                cur.setId(View.generateViewId());
            }
            View left = null;
            for (int j = i - 1; j >= 0; j--) {
                View candidate = row.getChildAt(j);
                if (candidate != null && candidate.isFocusable()) {
                    left = candidate;
                    break;
                }
            }
            View right = null;
            for (int j = i + 1; j < count; j++) {
                View candidate = row.getChildAt(j);
                if (candidate != null && candidate.isFocusable()) {
                    right = candidate;
                    break;
                }
            }
            // The first focusable key's left target is itself, so D-pad left stops at the row
            // edge. The last key's right target is left unset so that wireSearchKeyboardToResults
            // can decide it.
            cur.setNextFocusLeftId(left != null ? left.getId() : cur.getId());
            if (right != null) {
                cur.setNextFocusRightId(right.getId());
            }
        }
    }

    private static StateListDrawable catalogKeySelector(float density) {
        return FocusTheme.selector(density, 6f * density, 0xFF2F3136);
    }

    private static void appendCatalogSearchChar(Activity activity, String ch) {
        String q = catalogSearchQuery();
        // The query is capped at 40 characters, spaces included. At the cap the press is ignored
        // and nothing is refreshed.
        if (q.length() >= 40) {
            return;
        }
        setCatalogSearchQuery(q + ch);
        refreshCatalogSearchQueryLabel(activity);
        syncLiveQueryOnOverlay(activity);
        if (liveSearchActive) {
            refreshLiveSearchResults(activity);
        } else {
            refreshCatalogSearchResults(activity);
        }
    }

    private static void refreshCatalogSearchQueryLabel(Activity activity) {
        if (posterGrid == null) {
            return;
        }
        View v = findTaggedDeep(posterGrid, "xplay_vod_search_query");
        if (!(v instanceof TextView) && !(v instanceof Button)) {
            return;
        }
        String q = catalogSearchQuery();
        // Only mode 2 gets the series text; every other mode, including 0, gets the movie text.
        boolean series = mode == 2;
        String label = series ? "Toque para digitar série…" : "Toque para digitar filme…";
        if (!q.isEmpty()) {
            label = q;
        }
        // An empty query shows the hint in the same grey used for the overlay's hint.
        int textColor = q.isEmpty() ? 0xFF9AA0A6 : Color.WHITE;
        if (v instanceof Button) {
            Button btn = (Button) v;
            btn.setText(label);
            btn.setTextColor(textColor);
        } else {
            TextView tv = (TextView) v;
            tv.setText(label);
            tv.setTextColor(textColor);
        }
    }

}
