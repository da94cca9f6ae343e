/*
 * Builds and manages one bottom navigation bar of six text tabs, shared across the app through the
 * static fields root and row that every public method reads. ensure either adopts a view already
 * tagged TAG_ROOT in the window or builds a new bar and adds it to the content area, while attach
 * removes such a tagged view and clears both fields. Tab clicks and confirm keys call navigate,
 * which opens a section through VodCatalogController and then posts syncHighlight. syncHighlight
 * colours each tab from the mode that resolveActiveKey reports. Since views are touched
 * throughout, calls belong on the main thread.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Barra global TV / JOGOS / FILMES / SÉRIES / PLAY MUSIC / RECONECTAR.
 */
public final class XPlayBottomNav {

    /**
     * Marks the bar's root view so it can be found again in the window's view tree.
     */
    public static final String TAG_ROOT = "xplay_bottom_nav";

    /**
     * ARGB colours: TEXT for idle tabs, TEXT_ON for active or focused ones, FOCUS for the focused
     * tab's stroke.
     */
    private static final int ACCENT = 0xFF60A5FA;
    private static final int BG = 0xE0081228;
    private static final int TEXT = 0xFFB8C4D9;
    private static final int TEXT_ON = 0xFFFFFFFF;
    private static final int FOCUS = 0xFF60A5FA;

    /**
     * Parallel to KEYS: index i gives both the label and the key of tab i. syncHighlight and
     * requestFocusTab assume row child i matches KEYS[i], so both arrays must keep the same length
     * and order.
     */
    private static final String[] LABELS = {"TV", "JOGOS", "FILMES", "SÉRIES", "PLAY MUSIC", "RECONECTAR"};
    private static final String[] KEYS = {"tv", "jogos", "filmes", "series", "music", "reconnect"};

    /**
     * Main-thread handler that navigate uses to defer the highlight refresh.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single shared bar state; null until ensure runs, and null again after attach clears it.
     */
    private static View root;
    private static LinearLayout row;

    private XPlayBottomNav() {
    }

    /**
     * False both when no bar is held and when the bar is gone or invisible.
     */
    public static boolean isShowing() {
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    public static View root() {
        return root;
    }

    /**
     * 52 dp in pixels, rounded; at density 1.5 this is 78 px. The same value sizes the bar and the
     * bottom padding set by applyContentInsets.
     */
    public static int barHeightPx(Activity activity) {
        return Math.round(52f * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Removes any bar tagged TAG_ROOT from this activity's window and forgets the static
     * references; any failure is swallowed.
     */
    public static void attach(Activity activity) {
        if (activity == null) return;
        try {
            View previous = activity.getWindow().getDecorView().findViewWithTag(TAG_ROOT);
            if (previous != null) {
                previous.setVisibility(View.GONE);
                if (previous.getParent() instanceof ViewGroup) {
                    ((ViewGroup) previous.getParent()).removeView(previous);
                }
            }
            // Cleared even when nothing was found, so show, hide and syncHighlight do nothing
            // until a bar is built again.
            root = null;
            row = null;
        } catch (Throwable ignored) {
        }
    }

    public static void show() {
        if (root != null) {
            root.setVisibility(View.VISIBLE);
            // Raises the bar above sibling views in its parent so later-drawn content does not
            // cover it.
            root.bringToFront();
        }
    }

    public static void hide() {
        if (root != null) root.setVisibility(View.GONE);
    }

    /**
     * Recomputes each tab's colour, weight and background from the current mode, taking the
     * focused state from the tab itself so a focused tab keeps its stroke. Without an activity a
     * density of 2 is assumed, so the 20 dp corner becomes 40 px.
     */
    public static void syncHighlight(Activity activity) {
        if (row == null) return;
        final String active = resolveActiveKey();
        float dens = activity != null ? activity.getResources().getDisplayMetrics().density : 2f;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            // Child index i is matched to KEYS[i], relying on ensure having added the tabs in KEYS
            // order.
            boolean on = KEYS[i].equals(active);
            TextView tv = (TextView) child;
            tv.setTextColor(on ? TEXT_ON : TEXT);
            tv.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            applyItemChrome(tv, dens, on, tv.isFocused());
        }
    }

    /** True when the tab for the key took focus. */
    public static boolean requestFocusTab(Activity activity, String key) {
        // Returns false when no bar exists, when the key matches no entry, or when the row has
        // fewer children than that index; otherwise it returns the result of requestFocus.
        if (row == null) return false;
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key) && i < row.getChildCount()) {
                View v = row.getChildAt(i);
                return v != null && v.requestFocus();
            }
        }
        return false;
    }

    /**
     * The leftmost tab, or null when there is no row or the row is empty.
     */
    public static View firstFocusable() {
        if (row == null || row.getChildCount() == 0) return null;
        return row.getChildAt(0);
    }

    /**
     * Checks modes in a fixed priority: music, then jogos, series, filmes and home, so when
     * several flags are set the earlier one wins. If a check throws, control skips to the
     * JogosDoDiaScreen check, and with no match the result falls back to tv.
     */
    private static String resolveActiveKey() {
        try {
            if (VodCatalogController.isMusicMode()) return "music";
            if (VodCatalogController.isJogosMode()) return "jogos";
            if (VodCatalogController.isSeriesMode()) return "series";
            if (VodCatalogController.isVodMode()) return "filmes";
            if (VodCatalogController.isHomeMode()) return "tv";
        } catch (Throwable ignored) {}
        try {
            if (JogosDoDiaScreen.isSessionActive()) return "jogos";
        } catch (Throwable ignored) {}
        return "tv";
    }

    private static void ensure(final Activity activity) {
        // Reuses a bar already in this window; its first child is taken to be the tab row.
        View existing = activity.getWindow().getDecorView().findViewWithTag(TAG_ROOT);
        if (existing != null) {
            root = existing;
            row = (LinearLayout) ((ViewGroup) root).getChildAt(0);
            return;
        }

        final ViewGroup host = (ViewGroup) activity.findViewById(android.R.id.content);
        if (host == null) return;
        // The bar goes into the first child of android.R.id.content when that child is a
        // ViewGroup, otherwise into the content frame itself.
        final ViewGroup contentGroup = host.getChildCount() > 0 && host.getChildAt(0) instanceof ViewGroup
                ? (ViewGroup) host.getChildAt(0) : host;

        final float density = activity.getResources().getDisplayMetrics().density;
        final FrameLayout bar = new FrameLayout(activity);
        bar.setTag(TAG_ROOT);
        bar.setClickable(false);
        bar.setFocusable(false);
        // Fades from BG at the bottom, through a darker tone, to transparent at the top.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{BG, 0x99060A16, 0x00000000});
        bar.setBackground(bg);
        bar.setPadding(dp(density, 16), dp(density, 6), dp(density, 16), dp(density, 10));
        // Elevation raises the bar in z order, in addition to bringToFront.
        bar.setElevation(12f * density);

        row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setFocusable(false);
        // The row itself never takes focus; focus goes to the tabs inside it.
        row.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        for (int i = 0; i < LABELS.length; i++) {
            final String key = KEYS[i];
            final TextView tab = new TextView(activity);
            // The tag carries the key, so a tab can be identified by its key.
            tab.setTag(key);
            tab.setText(LABELS[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            tab.setTextColor(TEXT);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setFocusable(true);
            tab.setFocusableInTouchMode(true);
            tab.setClickable(true);
            tab.setPadding(dp(density, 14), dp(density, 8), dp(density, 14), dp(density, 8));
            // Starts with the idle look; syncHighlight or a focus change applies the active or
            // focused look later.
            applyItemChrome(tab, density, false, false);

            tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean has) {
                    // The active state is read again on every focus change, so the look follows
                    // the current mode rather than the mode at build time.
                    boolean on = key.equals(resolveActiveKey());
                    applyItemChrome((TextView) v, density, on, has);
                    ((TextView) v).setTextColor(has ? TEXT_ON : (on ? TEXT_ON : TEXT));
                }
            });
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Focusing first moves the focus stroke to the touched tab before the section
                    // opens.
                    v.requestFocus();
                    navigate(activity, key);
                }
            });
            tab.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled, so one press calls navigate once and key-up is
                    // passed on.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        navigate(activity, key);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Up moves focus into the content; if no target takes it, false lets the
                        // system handle the key.
                        return focusContentAbove(activity);
                    }
                    return false;
                }
            });

            // Width 0 with weight 1 splits the row evenly, giving each of the six tabs one sixth.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            row.addView(tab, lp);
        }

        FrameLayout.LayoutParams rowLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bar.addView(row, rowLp);

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeightPx(activity), Gravity.BOTTOM);
        try {
            // A ConstraintLayout root gets the bar on the content frame instead.
            if (contentGroup.getClass().getName().contains("ConstraintLayout")) {
                ViewGroup.LayoutParams cLp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, barHeightPx(activity));
                host.addView(bar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, barHeightPx(activity), Gravity.BOTTOM));
            } else {
                contentGroup.addView(bar, barLp);
            }
        } catch (Throwable ignored) {
            // If adding fails, the content frame is tried next, then the content group with
            // default layout params.
            try {
                host.addView(bar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, barHeightPx(activity), Gravity.BOTTOM));
            } catch (Throwable ignored2) {
                contentGroup.addView(bar);
            }
        }

        // Reached only when one of the add attempts did not throw.
        root = bar;
        root.bringToFront();
    }

    private static void navigate(final Activity activity, String key) {
        try {
            // A key other than the six known ones opens nothing but still triggers a resync.
            if ("tv".equals(key)) VodCatalogController.openCanaisPublic(activity);
            else if ("jogos".equals(key)) VodCatalogController.openJogosPublic(activity);
            else if ("filmes".equals(key)) VodCatalogController.openFilmesPublic(activity);
            else if ("series".equals(key)) VodCatalogController.openSeriesPublic(activity);
            else if ("music".equals(key)) VodCatalogController.openPlayMusicPublic(activity);
            else if ("reconnect".equals(key)) VodCatalogController.openReconnectPublic(activity);
        } catch (Throwable t) {
            // A failing open is logged and does not stop the highlight refresh below.
            Log.e("XPlayBottomNav", "navigate " + key, t);
        }
        // Posted rather than run inline, so the refresh runs on the main thread after the open
        // call returns and after any messages already queued.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                syncHighlight(activity);
            }
        });
    }

    /**
     * Tries targets in order and stops at the first that accepts focus: a visible categoryList, a
     * visible channelList, the VodCatalogController hub target, then btnAccount. Returns false
     * when none accepts or a lookup throws.
     */
    private static boolean focusContentAbove(Activity activity) {
        try {
            View v = find(activity, "categoryList");
            if (v != null && v.getVisibility() == View.VISIBLE && v.requestFocus()) return true;
            v = find(activity, "channelList");
            if (v != null && v.getVisibility() == View.VISIBLE && v.requestFocus()) return true;
            v = VodCatalogController.hubFocusTarget();
            if (v != null && v.requestFocus()) return true;
            v = find(activity, "btnAccount");
            if (v != null && v.requestFocus()) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Links each tab to its left and right neighbours. The first tab's left and the last tab's
     * right point to the tab itself, as does down, so D-pad presses cannot leave the row sideways
     * or downward; with six tabs, tab 0 gets left 0 and right 1, and tab 5 gets left 4 and right
     * 5.
     */
    private static void wireFocus(Activity activity) {
        if (row == null) return;
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            View left = i > 0 ? row.getChildAt(i - 1) : v;
            View right = i < row.getChildCount() - 1 ? row.getChildAt(i + 1) : v;
            // Ids are generated only where missing, because next-focus links work by id.
            if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
            if (left.getId() == View.NO_ID) left.setId(View.generateViewId());
            if (right.getId() == View.NO_ID) right.setId(View.generateViewId());
            v.setNextFocusLeftId(left.getId());
            v.setNextFocusRightId(right.getId());
            v.setNextFocusDownId(v.getId());
        }
        try {
            View cat = find(activity, "categoryList");
            View ch = find(activity, "channelList");
            View first = firstFocusable();
            // Down from the category and channel lists then lands on the first tab.
            if (first != null && first.getId() != View.NO_ID) {
                if (cat != null) cat.setNextFocusDownId(first.getId());
                if (ch != null) ch.setNextFocusDownId(first.getId());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Sets the bottom padding of channelsContent, futebolContainer and the VOD root to the bar
     * height so their last items are not hidden behind the bar. The old bottom padding is
     * replaced, not added to.
     */
    public static void applyContentInsets(Activity activity) {
        if (activity == null) return;
        int barH = barHeightPx(activity);

        padBottom(find(activity, "channelsContent"), barH);
        padBottom(find(activity, "futebolContainer"), barH);
        try {
            FrameLayout vod = VodCatalogController.vodRootPublic();
            if (vod != null) {
                vod.setPadding(vod.getPaddingLeft(), vod.getPaddingTop(), vod.getPaddingRight(), barH);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void padBottom(View view, int bottomPx) {
        if (view == null) return;
        try {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPx);
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a new rounded background on each call. Focused wins over active, so a focused active
     * tab shows the focus look, and a tab that is neither gets a transparent fill with no stroke.
     */
    private static void applyItemChrome(TextView tab, float density, boolean active, boolean focused) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(density, 20));
        if (focused) {
            bg.setColor(0x553B6CFF);
            bg.setStroke(dp(density, 2), FOCUS);
        } else if (active) {
            bg.setColor(0x333B6CFF);
            bg.setStroke(dp(density, 1), 0x8833E1FF);
        } else {
            bg.setColor(0x00000000);
            bg.setStroke(0, 0);
        }
        tab.setBackground(bg);
    }

    private static int dp(float density, int dp) {
        // Rounds to the nearest pixel: 14 dp at density 2.625 is 36.75, which rounds to 37 px.
        return Math.round(dp * density);
    }

    private static View find(Activity activity, String name) {
        try {
            // getIdentifier returns 0 for an unknown name, which maps to null. The view can also
            // be null when the id exists but is not in this activity's layout.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            return id == 0 ? null : activity.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
