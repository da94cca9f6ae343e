/*
 * Restores the Play Music home inside an activity by reaching PlayMusicScreen's static fields and
 * methods through reflection and by adjusting views found by resource name or tag. reveal makes
 * the content and root visible and hides the player view, then takes one of three paths. It keeps
 * the home when the featured row already has cards, rebuilds and reopens it when the cached list
 * has items, and otherwise overlays a tagged placeholder. The placeholder holds skeleton bars, a
 * status message and a retry button. A main-thread runnable polls until cards appear, then removes
 * the placeholder and moves focus to the first card if focus was inside it.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class PlayMusicHomeRestore {
    /**
     * Tag that marks the overlay, so it can be found again to avoid adding a second one and to
     * remove it.
     */
    private static final String TAG_PLACEHOLDER = "pm_home_placeholder";
    /**
     * Handler on the main looper; the watch runnable is posted here so its view checks and
     * removals run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PlayMusicHomeRestore() {
    }

    public static void reveal(final Activity activity) {
        if (activity == null) return;
        try {
            View channels = findByName(activity, "channelsContent");
            if (channels != null) {
                channels.setVisibility(View.VISIBLE);
                channels.setAlpha(1f);
                // Raised and given elevation so it draws above its siblings.
                channels.bringToFront();
                channels.setElevation(6f);
            }
            View root = findRoot(activity);
            if (root != null) {
                root.setAlpha(1f);
                root.setVisibility(View.VISIBLE);
                root.bringToFront();
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                // A zero width or height would leave the root with no area, so both are reset to
                // MATCH_PARENT; a root whose params are already non-zero keeps them.
                if (lp != null && (lp.width == 0 || lp.height == 0)) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    root.setLayoutParams(lp);
                }
            }
            View player = findByName(activity, "playerView");
            if (player != null) {
                player.setVisibility(View.GONE);
                player.setAlpha(0f);
            }

            // Cards already present mean the home is intact, so only a leftover placeholder is
            // removed.
            if (homeHasCards()) {
                removePlaceholder(root);
                return;
            }
            // With cached items but no attached cards, the panel is rebuilt and the home opened;
            // the root is looked up again so the removal targets whatever root is attached after
            // those calls.
            if (cacheHasItems()) {
                rebuildDetachedPanel(activity);
                invokeOpenHome(activity);
                removePlaceholder(findRoot(activity));
                return;
            }
            // With neither cards nor cache the placeholder is shown, or nothing happens if no
            // tagged root is a ViewGroup.
            showPlaceholder(activity, findRoot(activity));
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only when featuredRow holds a ViewGroup that is attached to a parent and has at least
     * one child; a null, detached or empty row counts as no cards.
     */
    private static boolean homeHasCards() {
        View row = fieldView("featuredRow");
        return row instanceof ViewGroup
                && row.getParent() != null
                && ((ViewGroup) row).getChildCount() > 0;
    }

    /**
     * True when listDestaquesHome holds a non-empty List; a missing field, a null value or a
     * non-List value yields false.
     */
    private static boolean cacheHasItems() {
        try {
            Object value = field("listDestaquesHome").get(null);
            return value instanceof List && !((List<?>) value).isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void rebuildDetachedPanel(Activity activity) {
        try {
            View row = fieldView("featuredRow");
            // An attached row means the panel still exists, so nothing is rebuilt; otherwise
            // contentColumn is nulled before ensurePanel runs with this activity.
            if (row != null && row.getParent() != null) return;
            field("contentColumn").set(null, null);
            Class<?> screen = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
            // getMethod resolves only public methods, unlike the getDeclaredMethod lookups
            // elsewhere, which add setAccessible so non-public ones can be called.
            Method ensure = screen.getMethod("ensurePanel", Activity.class);
            ensure.invoke(null, activity);
        } catch (Throwable ignored) {
        }
    }

    private static void invokeOpenHome(Activity activity) {
        try {
            Class<?> screen = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
            // openCategory is looked up among declared methods, so it may be non-public, and it is
            // called with the fixed argument 1.
            Method openHome = screen.getDeclaredMethod("openCategory", Activity.class, int.class);
            openHome.setAccessible(true);
            openHome.invoke(null, activity, 1);
        } catch (Throwable ignored) {
        }
    }

    private static void showPlaceholder(final Activity activity, View root) {
        if (!(root instanceof ViewGroup)) return;
        final ViewGroup rootGroup = (ViewGroup) root;
        // The overlay is built once per root: when a tagged view already exists it is only raised,
        // and no second watcher is started.
        View existing = rootGroup.findViewWithTag(TAG_PLACEHOLDER);
        if (existing != null) {
            existing.bringToFront();
            return;
        }
        // Sizes are given in dp and multiplied by density; at d = 2 the side padding is 56 px, the
        // top padding 72 px, and the three bars are 440x184, 840x56 and 720x144 px.
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(activity);
        box.setTag(TAG_PLACEHOLDER);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(28f * d);
        box.setPadding(pad, Math.round(36f * d), pad, pad);
        box.setBackgroundColor(0xFF060A16);
        addBar(box, d, Math.round(220f * d), Math.round(92f * d));
        addBar(box, d, Math.round(420f * d), Math.round(28f * d));
        addBar(box, d, Math.round(360f * d), Math.round(72f * d));

        TextView message = new TextView(activity);
        String status = statusText();
        // The failure message is chosen when the lowercased status text contains any of these
        // fragments, otherwise the loading message is shown; the retry button below is added in
        // both cases.
        boolean wantsRetry = status != null && (
                status.toLowerCase().contains("indispon")
                        || status.toLowerCase().contains("nao foi")
                        || status.toLowerCase().contains("não foi")
                        || status.toLowerCase().contains("nenhum"));
        message.setText(wantsRetry
                ? "Não foi possível carregar os conteúdos agora."
                : "Carregando músicas...");
        message.setTextColor(0xFFF2F6FF);
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLp.topMargin = Math.round(18f * d);
        box.addView(message, messageLp);

        TextView retry = new TextView(activity);
        retry.setText("TENTAR NOVAMENTE");
        retry.setTextColor(0xFFFFFFFF);
        retry.setTextSize(14);
        retry.setGravity(Gravity.CENTER);
        retry.setFocusable(true);
        retry.setFocusableInTouchMode(true);
        int buttonPadX = Math.round(18f * d);
        int buttonPadY = Math.round(10f * d);
        retry.setPadding(buttonPadX, buttonPadY, buttonPadX, buttonPadY);
        android.graphics.drawable.GradientDrawable buttonBg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF2F6BFF, 0xFF7A3CFF});
        buttonBg.setCornerRadius(22f * d);
        retry.setBackground(buttonBg);
        // FocusTheme runs inside its own catch, so a failure there still leaves the gradient
        // background set and the button added.
        try {
            FocusTheme.apply(
                    retry,
                    false,
                    d,
                    22f * d
            );
        } catch (Throwable ignored) {}
        // The click calls PlayMusicScreen.refresh reflectively with the captured activity; it does
        // not remove the placeholder, which happens when the watcher sees cards or reveal runs
        // again.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Class<?> screen = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
                    Method refresh = screen.getDeclaredMethod("refresh", Activity.class);
                    refresh.setAccessible(true);
                    refresh.invoke(null, activity);
                } catch (Throwable ignored) {}
            }
        });
        LinearLayout.LayoutParams retryLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        retryLp.topMargin = Math.round(16f * d);
        box.addView(retry, retryLp);

        // The params fill the root, and the box is then raised so it covers the sibling content;
        // the watcher starts only after the box is attached.
        rootGroup.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        box.bringToFront();
        watchPlaceholder(activity);
    }

    /**
     * The same runnable first runs at 600 ms and then every 1000 ms while the placeholder is still
     * shown. Each run does nothing until the featured row has cards.
     */
    private static void watchPlaceholder(final Activity activity) {
        // A one-element array lets the anonymous runnable refer to itself for removeCallbacks and
        // reposting.
        final Runnable[] step = new Runnable[1];
        step[0] = new Runnable() {
            @Override
            public void run() {
                // The chain stops once the activity is finishing.
                if (activity == null || activity.isFinishing()) return;
                if (!homeHasCards()) {
                    View current = findRoot(activity);
                    if (current instanceof ViewGroup
                            && ((ViewGroup) current).findViewWithTag(TAG_PLACEHOLDER) != null) {
                        // Removing pending posts of this runnable before reposting keeps a single
                        // pending run, so the 600 ms run drops the 1600 ms post and replaces it
                        // with its own; polling ends once the placeholder is gone from the root.
                        MAIN.removeCallbacks(step[0]);
                        MAIN.postDelayed(step[0], 1000);
                    }
                    return;
                }

                View root = findRoot(activity);
                View placeholder = null;
                if (root instanceof ViewGroup) {
                    placeholder = ((ViewGroup) root).findViewWithTag(TAG_PLACEHOLDER);
                }
                // Focus is checked before removal, because once the placeholder is detached the
                // focused retry button can no longer be found under it.
                View currentFocus = activity.getCurrentFocus();
                boolean focusInsidePlaceholder = false;
                if (placeholder != null && currentFocus != null) {
                    focusInsidePlaceholder = currentFocus == placeholder
                            || (placeholder instanceof ViewGroup
                            && isDescendant((ViewGroup) placeholder, currentFocus));
                }

                removePlaceholder(root);

                // Focus moves to the first card only when it was inside the removed overlay, so
                // focus held elsewhere is left alone.
                if (focusInsidePlaceholder) {
                    View row = fieldView("featuredRow");
                    if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0) {
                        ((ViewGroup) row).getChildAt(0).requestFocus();
                    }
                }
            }
        };
        MAIN.postDelayed(step[0], 600);
        MAIN.postDelayed(step[0], 1600);
    }

    /**
     * Walks up the parents from child and is also true when child is the parent itself; it returns
     * false at the first parent that is not a View, such as the top of the hierarchy.
     */
    private static boolean isDescendant(ViewGroup parent, View child) {
        View current = child;
        while (current != null) {
            if (current == parent) return true;
            if (!(current.getParent() instanceof View)) return false;
            current = (View) current.getParent();
        }
        return false;
    }

    /**
     * Returns the text of statusView when that field holds a TextView, and an empty string
     * otherwise, so callers never get null.
     */
    private static String statusText() {
        try {
            Object status = field("statusView").get(null);
            if (status instanceof TextView) {
                CharSequence text = ((TextView) status).getText();
                return text == null ? "" : text.toString();
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Adds one rounded skeleton bar of the given pixel size, with a 12 dp top margin and 12 dp
     * corners.
     */
    private static void addBar(LinearLayout parent, float d, int width, int height) {
        View bar = new View(parent.getContext());
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(12f * d);
        bg.setColor(0xFF1A2238);
        bar.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.topMargin = Math.round(12f * d);
        parent.addView(bar, lp);
    }

    /**
     * Removes the tagged overlay from its direct parent; a missing root, a non-ViewGroup root or
     * an absent overlay makes this a no-op.
     */
    private static void removePlaceholder(View root) {
        if (!(root instanceof ViewGroup)) return;
        View placeholder = ((ViewGroup) root).findViewWithTag(TAG_PLACEHOLDER);
        if (placeholder == null) return;
        if (placeholder.getParent() instanceof ViewGroup) {
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
    }

    /**
     * Prefers the root with the v10 tag and falls back to the unversioned tag; returns null if
     * neither exists or the window cannot be read.
     */
    private static View findRoot(Activity activity) {
        try {
            View decor = activity.getWindow().getDecorView();
            View root = decor.findViewWithTag("xplay_play_music_root_v10");
            if (root == null) root = decor.findViewWithTag("xplay_play_music_root");
            return root;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static View fieldView(String name) {
        try {
            Object value = field(name).get(null);
            return value instanceof View ? (View) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks up a declared field on PlayMusicScreen and makes it accessible; callers read it with
     * get(null), so the fields are static. It throws when the class or field is absent, and every
     * caller catches that.
     */
    private static Field field(String name) throws Exception {
        Class<?> screen = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
        Field field = screen.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Resolves an id by name in the activity's own package; getIdentifier returns 0 for an unknown
     * name, which yields null without a lookup.
     */
    private static View findByName(Activity activity, String idName) {
        try {
            int id = activity.getResources().getIdentifier(
                    idName, "id", activity.getPackageName());
            if (id == 0) return null;
            return activity.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
