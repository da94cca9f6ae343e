/*
 * Shows a full-screen on-screen keyboard over the activity's content view, built for D-pad or
 * remote input, and reports the typed search text through a Listener. show builds a dimmed overlay
 * holding a card with a query display, four key rows and an action row. Key clicks change a shared
 * static StringBuilder, and refreshQuery echoes it on screen and to the listener. Only one overlay
 * exists at a time, since all state lives in static fields that hideInternal clears. Focus moves
 * between keys along explicitly wired neighbours, and a global focus listener pulls focus back to
 * the first key whenever it leaves the overlay.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public final class PlayMusicSearchOverlay {
    /**
     * Marks the overlay root view. isInsideOverlay also treats any ancestor carrying this tag as
     * part of the overlay.
     */
    public static final String TAG = "xplay_pm_search_kb";
    /**
     * Marks every letter and action key. collectKeyRows, wireKeyboardFocus, nearestKey and
     * findFirstKey recognise keys only by this tag.
     */
    private static final String KEY_TAG = "xplay_pm_search_key";
    /**
     * Runs the delayed first-key focus retries and the focus guard's deferred recheck on the main
     * looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final int FOCUS_BLUE = 0xFF2E6BFF;
    private static final int FOCUS_PURPLE = 0xFF7C3AED;
    private static final int FOCUS_RGB = 0xFF33E1FF;

    /**
     * Overlay state shared by show, hide and the key callbacks. hideInternal sets the view fields
     * and listener back to null.
     */
    private static FrameLayout overlay;
    private static LinearLayout card;
    private static TextView queryView;
    /**
     * show replaces this with an empty builder each time. It is not cleared on hide, so it keeps
     * its text until the next show.
     */
    private static StringBuilder query = new StringBuilder();
    private static Listener listener;
    private static ViewTreeObserver.OnGlobalFocusChangeListener focusGuard;
    /**
     * Set while hideInternal runs, so the focus guard ignores focus changes caused by removing the
     * overlay.
     */
    private static boolean closing;

    /**
     * The rows hold 10, 9, 7 and 10 keys. Those counts decide the up and down targets that
     * nearestKey picks between rows.
     */
    private static final String[] ROW1 = {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"};
    private static final String[] ROW2 = {"A", "S", "D", "F", "G", "H", "J", "K", "L"};
    private static final String[] ROW3 = {"Z", "X", "C", "V", "B", "N", "M"};
    private static final String[] ROW4 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    public interface Listener {
        void onSearch(String term);
        void onClosed();
        void onQueryChanged(String term);
    }

    private PlayMusicSearchOverlay() {}

    /**
     * Needs the overlay to exist, be attached and be visible. After hideInternal it is null, so
     * this returns false.
     */
    public static boolean isOpen() {
        return overlay != null && overlay.getParent() != null && overlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true only when it consumed the back press by closing the overlay, which also calls
     * onClosed.
     */
    public static boolean handleBack(Activity activity) {
        if (!isOpen()) return false;
        hide(activity);
        return true;
    }

    public static void show(final Activity activity, Listener callback) {
        if (activity == null) return;
        // Tears down any previous overlay without calling onClosed. The new listener is set only
        // afterwards, because hideInternal sets listener to null.
        closing = false;
        hideInternal(activity, false);
        listener = callback;
        query = new StringBuilder();

        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // If there is no content view, this returns with the state reset and no overlay, so isOpen
        // stays false.
        if (content == null) return;

        overlay = new FrameLayout(activity);
        overlay.setTag(TAG);
        overlay.setClickable(true);
        overlay.setFocusable(false);
        // Lets the keys take focus before their containers do. The overlay, card and rows are all
        // non-focusable.
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setBackgroundColor(0xCC060A16);
        // Elevation and Z raise the overlay above sibling views in the content view. setZ is
        // wrapped in a try so a failure there cannot stop show.
        overlay.setElevation(50f);
        try { overlay.setZ(50f); } catch (Throwable ignored) {}

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setFocusable(false);
        card.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF12182A);
        cardBg.setCornerRadius(14f * density);
        cardBg.setStroke(Math.max(1, Math.round(1.5f * density)), 0xFF3B6CFF);
        card.setBackground(cardBg);
        card.setPadding(Math.round(18 * density), Math.round(14 * density), Math.round(18 * density), Math.round(16 * density));
        // The card is a fixed 560dp wide. A full row of ten keys needs 10 × (42 + 4) = 460dp,
        // which fits inside the 524dp left after the 18dp side padding.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(Math.round(560 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        card.setLayoutParams(cardLp);

        TextView title = new TextView(activity);
        title.setText("Pesquisar clipes");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setFocusable(false);
        title.setPadding(0, 0, 0, Math.round(10 * density));
        card.addView(title);

        // Starts with the placeholder in the muted colour. refreshQuery switches it to white text
        // once the query is non-empty.
        queryView = new TextView(activity);
        queryView.setText("Digite artista, banda ou estilo…");
        queryView.setTextColor(0xFF9AA8C7);
        queryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        queryView.setMinHeight(Math.round(36 * density));
        queryView.setGravity(Gravity.CENTER_VERTICAL);
        queryView.setFocusable(false);
        GradientDrawable queryBg = new GradientDrawable();
        queryBg.setColor(0xFF0A1020);
        queryBg.setCornerRadius(8f * density);
        queryBg.setStroke(Math.max(1, Math.round(1.5f * density)), 0x6633E1FF);
        queryView.setBackground(queryBg);
        queryView.setPadding(Math.round(12 * density), Math.round(8 * density), Math.round(12 * density), Math.round(8 * density));
        LinearLayout.LayoutParams qLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qLp.bottomMargin = Math.round(12 * density);
        card.addView(queryView, qLp);

        // Rows go in top to bottom. wireKeyboardFocus later finds them in this same order, so up
        // and down move through ROW1 to ROW4 and then the action row.
        card.addView(buildRow(activity, density, ROW1));
        card.addView(buildRow(activity, density, ROW2));
        card.addView(buildRow(activity, density, ROW3));
        card.addView(buildRow(activity, density, ROW4));
        card.addView(buildActions(activity, density));

        overlay.addView(card);
        // On a back key-down this closes with onClosed. Key-up events and all other keys are left
        // unhandled.
        overlay.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hide(activity);
                    return true;
                }
                return false;
            }
        });

        content.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Wiring happens after every row is added, and the guard is installed after attaching
        // because it registers on the overlay's ViewTreeObserver.
        wireKeyboardFocus(card);
        installFocusGuard(activity);
        // Focus is requested now and again after 80 ms and 220 ms. Each retry looks up the first
        // key afresh and does nothing once hide has set card to null.
        focusFirstKey();
        MAIN.postDelayed(new Runnable() { @Override public void run() { focusFirstKey(); } }, 80);
        MAIN.postDelayed(new Runnable() { @Override public void run() { focusFirstKey(); } }, 220);
    }

    public static void hide(Activity activity) {
        hideInternal(activity, true);
    }

    /**
     * Order matters here. The guard is removed while overlay is still set so its observer can be
     * reached, then the view is detached and the fields are cleared.
     */
    private static void hideInternal(Activity activity, boolean notifyClosed) {
        closing = true;
        removeFocusGuard(activity);
        try {
            if (overlay != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        } catch (Throwable ignored) {}
        overlay = null;
        card = null;
        queryView = null;
        // The listener is cleared before onClosed runs, so a callback that calls show again keeps
        // the listener it installs.
        Listener cb = listener;
        listener = null;
        closing = false;
        if (notifyClosed && cb != null) {
            try { cb.onClosed(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Each letter key is 42dp × 36dp with a 4dp right margin, and rows are 6dp apart.
     */
    private static LinearLayout buildRow(final Activity activity, final float density, String[] keys) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setFocusable(false);
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = Math.round(6 * density);
        row.setLayoutParams(rowLp);

        int h = Math.round(36 * density);
        int w = Math.round(42 * density);
        for (int i = 0; i < keys.length; i++) {
            row.addView(letterKey(activity, density, keys[i], w, h));
        }
        return row;
    }

    /**
     * The action keys are 40dp high and wrap their label width. Their order BUSCAR, ESPACO,
     * APAGAR, VOLTAR is the left-to-right focus order.
     */
    private static LinearLayout buildActions(final Activity activity, final float density) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setFocusable(false);
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = Math.round(8 * density);
        row.setLayoutParams(rowLp);

        int h = Math.round(40 * density);
        row.addView(actionKey(activity, density, "BUSCAR", h, new Runnable() {
            @Override public void run() { submitSearch(activity); }
        }));
        row.addView(actionKey(activity, density, "ESPACO", h, new Runnable() {
            // Adds a space even when the query is empty or already ends in one. submitSearch trims
            // leading and trailing spaces later.
            @Override public void run() { query.append(' '); refreshQuery(); }
        }));
        row.addView(actionKey(activity, density, "APAGAR", h, new Runnable() {
            @Override public void run() {
                // On an empty query this does nothing, so the listener gets no onQueryChanged
                // call.
                if (query.length() > 0) {
                    query.deleteCharAt(query.length() - 1);
                    refreshQuery();
                }
            }
        }));
        row.addView(actionKey(activity, density, "VOLTAR", h, new Runnable() {
            @Override public void run() { hide(activity); }
        }));
        return row;
    }

    /**
     * Trims the query first, so "  ABC " is submitted as "ABC". An empty or all-space query shows
     * a toast, leaves the overlay open and refocuses the first key.
     */
    private static void submitSearch(final Activity activity) {
        String term = query.toString().trim();
        if (term.isEmpty()) {
            Toast.makeText(activity, "Digite artista, banda ou estilo", Toast.LENGTH_SHORT).show();
            focusFirstKey();
            return;
        }
        // The listener is captured before the silent teardown clears it. If onSearch throws,
        // onClosed is called instead, so the caller still learns the overlay has gone.
        Listener cb = listener;
        hideInternal(activity, false);
        if (cb != null) {
            try { cb.onSearch(term); } catch (Throwable ignored) { try { cb.onClosed(); } catch (Throwable ignored2) {} }
        }
    }

    /**
     * Clicking appends ch exactly as shown, a capital letter or a digit. An id is assigned so the
     * nextFocus*Id links in wireKeyboardFocus can point at the key.
     */
    private static TextView letterKey(final Activity activity, final float dens, final String ch, int w, int h) {
        final TextView key = new TextView(activity);
        key.setTag(KEY_TAG);
        key.setText(ch);
        key.setTextColor(Color.WHITE);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        key.setTypeface(Typeface.DEFAULT_BOLD);
        key.setGravity(Gravity.CENTER);
        key.setFocusable(true);
        key.setFocusableInTouchMode(true);
        key.setClickable(true);
        if (key.getId() == View.NO_ID) key.setId(View.generateViewId());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.rightMargin = Math.round(4 * dens);
        key.setLayoutParams(lp);
        // Sets the unfocused look now. The focus listener below swaps the background and scale on
        // every focus change.
        applyKeyFocus(key, dens, false);
        // On API 26 and later the platform's default focus highlight is turned off, so only the
        // custom drawable shows focus.
        if (Build.VERSION.SDK_INT >= 26) {
            try { key.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}
        }
        key.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                applyKeyFocus(v, dens, hasFocus);
            }
        });
        key.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                query.append(ch);
                refreshQuery();
            }
        });
        key.setOnKeyListener(keyNavListener());
        return key;
    }

    private static TextView actionKey(final Activity activity, final float dens, final String label, int h, final Runnable action) {
        final TextView key = new TextView(activity);
        key.setTag(KEY_TAG);
        key.setText(label);
        key.setTextColor(Color.WHITE);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        key.setTypeface(Typeface.DEFAULT_BOLD);
        key.setGravity(Gravity.CENTER);
        key.setFocusable(true);
        key.setFocusableInTouchMode(true);
        key.setClickable(true);
        if (key.getId() == View.NO_ID) key.setId(View.generateViewId());
        key.setPadding(Math.round(14 * dens), 0, Math.round(14 * dens), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, h);
        lp.rightMargin = Math.round(8 * dens);
        key.setLayoutParams(lp);
        // Only the key labelled BUSCAR is drawn as primary, both here and in the focus listener
        // below.
        applyActionFocus(key, dens, false, "BUSCAR".equals(label));
        if (Build.VERSION.SDK_INT >= 26) {
            try { key.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}
        }
        final boolean primary = "BUSCAR".equals(label);
        key.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                applyActionFocus(v, dens, hasFocus, primary);
            }
        });
        key.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        key.setOnKeyListener(keyNavListener());
        return key;
    }

    /**
     * Each key gets its own listener. On key-down, centre, Enter and numpad Enter all act as a
     * click. Every other key returns false, so D-pad moves fall through to the platform's focus
     * search, which follows the wired next-focus ids.
     */
    private static View.OnKeyListener keyNavListener() {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    v.performClick();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) return false;
                return false;
            }
        };
    }

    /**
     * A focused letter key gets the ring drawable with a 6dp radius and is scaled by 1.08. An
     * unfocused one goes back to the plain background at scale 1.
     */
    private static void applyKeyFocus(View key, float dens, boolean focused) {
        key.setBackground(makeAppFocusDrawable(dens, 6f, focused, false));
        if (focused) {
            key.setScaleX(1.08f);
            key.setScaleY(1.08f);
        } else {
            key.setScaleX(1f);
            key.setScaleY(1f);
        }
    }

    /**
     * A focused action key shares the ring drawable with an 8dp radius. An unfocused one builds
     * its own left-to-right gradient: BUSCAR gets no stroke, and the other keys get a thin
     * translucent border.
     */
    private static void applyActionFocus(View key, float dens, boolean focused, boolean primary) {
        if (focused) {
            key.setBackground(makeAppFocusDrawable(dens, 8f, true, true));
            key.setScaleX(1.05f);
            key.setScaleY(1.05f);
        } else {
            GradientDrawable idle = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    primary
                            ? new int[] {0xCC7C3AED, 0xCC2E6BFF}
                            : new int[] {0xFF1A2238, 0xFF24304A});
            idle.setCornerRadius(8f * dens);
            if (!primary) {
                idle.setStroke(Math.max(1, Math.round(1f * dens)), 0x33FFFFFF);
            }
            key.setBackground(idle);
            key.setScaleX(1f);
            key.setScaleY(1f);
        }
    }

    /**
     * Fundo das teclas: em foco, preenchimento translúcido com um anel em gradiente azul → roxo
     * recuado por dentro; fora de foco, fundo liso com borda fina.
     */
    private static Drawable makeAppFocusDrawable(float dens, float radiusDp, boolean focused, boolean primary) {
        // The radius is converted to pixels, so at density 2 a 6dp radius is 12px.
        float r = radiusDp * dens;
        // In this class only letter keys reach the unfocused branch, always with primary set to
        // false, so they get the opaque fill.
        if (!focused) {
            GradientDrawable idle = new GradientDrawable();
            idle.setCornerRadius(r);
            idle.setColor(primary ? 0xCC141C2E : 0xFF1A2238);
            idle.setStroke(Math.max(1, Math.round(1f * dens)), 0x33FFFFFF);
            return idle;
        }

        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(r);
        fill.setColor(0x6633E1FF);

        GradientDrawable strokeRing = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {FOCUS_BLUE, FOCUS_PURPLE});
        // The ring is inset by 2dp, so its corner radius is cut by the same amount to follow the
        // outer corners. At density 2: r = 12, the ring radius is 8 and the inset is 4px.
        strokeRing.setCornerRadius(Math.max(2f, r - 2f * dens));
        // The stroke is at least 2px wide even at low density.
        strokeRing.setStroke(Math.max(2, Math.round(1.5f * dens)), FOCUS_RGB);

        LayerDrawable fillAndStroke = new LayerDrawable(new Drawable[] {fill, strokeRing});
        int inset = Math.max(1, Math.round(2f * dens));
        // Only layer 1, the ring, is inset. The translucent fill covers the whole bounds.
        fillAndStroke.setLayerInset(1, inset, inset, inset, inset);
        return fillAndStroke;
    }

    /**
     * Does nothing after hide. The listener gets the raw untrimmed text, which can be an empty
     * string after APAGAR removes the last character.
     */
    private static void refreshQuery() {
        if (queryView == null) return;
        String text = query.toString();
        if (text.isEmpty()) {
            queryView.setText("Digite artista, banda ou estilo…");
            queryView.setTextColor(0xFF9AA8C7);
        } else {
            queryView.setText(text);
            queryView.setTextColor(Color.WHITE);
        }
        Listener cb = listener;
        if (cb != null) {
            try { cb.onQueryChanged(text); } catch (Throwable ignored) {}
        }
    }

    /**
     * Links each key explicitly to its neighbours. At a row end, or on the top and bottom rows, a
     * key points to itself, so focus stops at the edge instead of leaving the keyboard.
     */
    private static void wireKeyboardFocus(ViewGroup root) {
        if (root == null) return;
        ArrayList<ViewGroup> rows = new ArrayList<ViewGroup>();
        collectKeyRows(root, rows);
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            ViewGroup row = rows.get(rowIndex);
            ArrayList<View> keys = new ArrayList<View>();
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child != null && KEY_TAG.equals(child.getTag()) && child.isFocusable()) {
                    if (child.getId() == View.NO_ID) child.setId(View.generateViewId());
                    keys.add(child);
                }
            }
            int count = keys.size();
            for (int i = 0; i < count; i++) {
                View v = keys.get(i);
                View left = i > 0 ? keys.get(i - 1) : v;
                View right = i < count - 1 ? keys.get(i + 1) : v;
                v.setNextFocusLeftId(left.getId());
                v.setNextFocusRightId(right.getId());
                if (rowIndex > 0) {
                    // Up and down reuse the key's index i and its own row's count. For example, L
                    // (index 8 of 9) goes down to ROW3, which has 7 keys. Since 8 ≥ 7, nearestKey
                    // computes 8 × 6 / 8 = 6 and picks M.
                    View up = nearestKey(rows.get(rowIndex - 1), i, count);
                    if (up != null) v.setNextFocusUpId(up.getId());
                    else v.setNextFocusUpId(v.getId());
                } else {
                    v.setNextFocusUpId(v.getId());
                }
                if (rowIndex < rows.size() - 1) {
                    View down = nearestKey(rows.get(rowIndex + 1), i, count);
                    if (down != null) v.setNextFocusDownId(down.getId());
                    else v.setNextFocusDownId(v.getId());
                } else {
                    v.setNextFocusDownId(v.getId());
                }
            }
        }
    }

    /**
     * Gathers the target row's keys in the same way wireKeyboardFocus does. It returns null for a
     * row without keys and the same index when the row has that many keys.
     */
    private static View nearestKey(ViewGroup row, int preferredIndex, int preferredCount) {
        ArrayList<View> keys = new ArrayList<View>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child != null && KEY_TAG.equals(child.getTag()) && child.isFocusable()) {
                if (child.getId() == View.NO_ID) child.setId(View.generateViewId());
                keys.add(child);
            }
        }
        if (keys.isEmpty()) return null;
        if (preferredIndex < keys.size()) return keys.get(preferredIndex);
        // Only indices past the end of the target row are scaled proportionally. From ROW4 index 5
        // to the four action keys: 5 × 3 / 9 ≈ 1.67, which rounds to 2, APAGAR. Math.max keeps the
        // divisor at least 1 when the source row has one key.
        double p = preferredIndex * (keys.size() - 1.0) / Math.max(1, preferredCount - 1);
        int rounded = (int) Math.round(p);
        if (rounded < 0) rounded = 0;
        if (rounded >= keys.size()) rounded = keys.size() - 1;
        return keys.get(rounded);
    }

    /**
     * Walks the tree depth-first in child order. A horizontal LinearLayout with at least one
     * tagged child counts as a row and its subtree is not searched further. The vertical card is
     * searched, and the query TextView is skipped because it is not a ViewGroup.
     */
    private static void collectKeyRows(ViewGroup root, ArrayList<ViewGroup> out) {
        if (root == null) return;
        boolean isRow = root instanceof LinearLayout
                && ((LinearLayout) root).getOrientation() == LinearLayout.HORIZONTAL;
        if (isRow) {
            boolean hasKey = false;
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child != null && KEY_TAG.equals(child.getTag())) {
                    hasKey = true;
                    break;
                }
            }
            if (hasKey) {
                out.add(root);
                return;
            }
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectKeyRows((ViewGroup) child, out);
            }
        }
    }

    /**
     * Any earlier guard is removed first, so only one stays registered. When focus moves to a view
     * outside the overlay, or to nothing, a recheck is posted.
     */
    private static void installFocusGuard(final Activity activity) {
        removeFocusGuard(activity);
        if (overlay == null) return;
        focusGuard = new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (closing || !isOpen()) return;
                if (newFocus != null && isInsideOverlay(newFocus)) return;
                // The recheck runs after the current focus change finishes. It leaves focus alone
                // if it has come back inside the overlay or the overlay has closed in the
                // meantime.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (closing || !isOpen()) return;
                        View current = activity != null ? activity.getCurrentFocus() : null;
                        if (current != null && isInsideOverlay(current)) return;
                        focusFirstKey();
                    }
                });
            }
        };
        try {
            overlay.getViewTreeObserver().addOnGlobalFocusChangeListener(focusGuard);
        } catch (Throwable ignored) {}
    }

    /**
     * Must run while overlay is still set to unregister from its observer. If overlay is already
     * null, the reference is simply dropped.
     */
    private static void removeFocusGuard(Activity activity) {
        if (focusGuard == null) return;
        try {
            if (overlay != null) {
                overlay.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusGuard);
            }
        } catch (Throwable ignored) {}
        focusGuard = null;
    }

    /**
     * Walks up the parents until it finds the overlay itself or a tagged ancestor. A detached view
     * ends the walk and returns false.
     */
    private static boolean isInsideOverlay(View view) {
        View cur = view;
        while (cur != null) {
            if (cur == overlay || TAG.equals(cur.getTag())) return true;
            ViewParent p = cur.getParent();
            cur = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Does nothing once hide has set card to null. It makes the key focusable again before
     * requesting focus.
     */
    private static void focusFirstKey() {
        if (card == null) return;
        View first = findFirstKey(card);
        if (first == null) return;
        first.setFocusable(true);
        first.setFocusableInTouchMode(true);
        first.requestFocus();
    }

    /**
     * Searches each child's descendants before the child itself. With the rows in the order show
     * adds them, the first key found is Q.
     */
    private static View findFirstKey(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                View hit = findFirstKey((ViewGroup) child);
                if (hit != null) return hit;
            }
            if (child != null && KEY_TAG.equals(child.getTag()) && child.isFocusable()) {
                return child;
            }
        }
        return null;
    }
}
