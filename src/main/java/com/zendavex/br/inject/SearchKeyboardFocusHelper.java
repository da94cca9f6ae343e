/*
 * Sets up remote-control (D-pad) focus for two on-screen keyboards, one for search and one inside
 * a side list, whose keys are views carrying a given tag, and makes a results list able to take
 * focus. The two prepare methods first link each key to its neighbours with explicit
 * left/right/up/down IDs. They find the keyboard rows with collectKeyRows and match keys between
 * rows with nearestKey. focusFirstKey then asks the first tagged key for focus at once and again
 * after short delays on the main-thread Handler. Every public entry point catches Throwable, so a
 * failure leaves focus as it was.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Foco no teclado da busca VOD e acesso à lista de resultados. */

public final class SearchKeyboardFocusHelper {

    private static final String TAG_KB = "xplay_vod_kb_overlay";
    private static final String TAG_KEY = "xplay_vod_search_key";
    private static final String TAG_SIDE_KEY = "side_search_key";
    /**
     * Handler on the main looper, so the delayed retries always run on the UI thread whatever
     * thread called in.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SearchKeyboardFocusHelper() {
    }

    public static void prepareAndFocus(Activity activity, View keyboardRoot) {
        if (keyboardRoot == null) return;
        try {
            // The root itself is made unfocusable so focus goes to a key. FOCUS_AFTER_DESCENDANTS
            // lets the group take focus only when no descendant does.
            keyboardRoot.setFocusable(false);
            if (keyboardRoot instanceof ViewGroup) {
                ViewGroup root = (ViewGroup) keyboardRoot;
                root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                wireGrid((ViewGroup) keyboardRoot, TAG_KEY, false);
            }
            // Focus is tried three times: now, after 80 ms and after 220 ms. The pass number
            // decides whether focusFirstKey adds one more posted retry.
            focusFirstKey(keyboardRoot, TAG_KEY, 0);
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusFirstKey(keyboardRoot, TAG_KEY, 1);
                }
            }, 80L);
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusFirstKey(keyboardRoot, TAG_KEY, 2);
                }
            }, 220L);
        } catch (Throwable ignored) {
        }
    }

    /** Pesquisa embutida na lista lateral. */
    public static void prepareSideSearch(View keyboardRoot) {
        // Unlike prepareAndFocus, this requires a ViewGroup, leaves the root's own focusability
        // alone and tries focus only twice.
        if (!(keyboardRoot instanceof ViewGroup)) return;
        try {
            wireGrid((ViewGroup) keyboardRoot, TAG_SIDE_KEY, false);
            focusFirstKey(keyboardRoot, TAG_SIDE_KEY, 0);
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusFirstKey(keyboardRoot, TAG_SIDE_KEY, 1);
                }
            }, 80L);
        } catch (Throwable ignored) {
        }
    }

    public static void onSearchClosed(Activity activity) {
    }

    public static void ensureResultsAcceptFocus(Activity activity) {
        if (activity == null) return;
        try {
            // getIdentifier returns 0 when the package has no id with that name. In that case no
            // lookup is done and nothing changes.
            int id = activity.getResources().getIdentifier(
                    "channelList", "id", activity.getPackageName());
            View list = id != 0 ? activity.findViewById(id) : null;
            if (list != null) {
                list.setFocusable(true);
                list.setFocusableInTouchMode(true);
                if (list instanceof ViewGroup) {
                    ((ViewGroup) list).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void focusFirstKey(View root, String keyTag, int pass) {
        try {
            // The search is depth-first, so the first key in tree order wins. If the whole root
            // has none, the view tagged TAG_KB is searched as well.
            View first = findFirstTagged(root, keyTag);
            if (first == null && root instanceof ViewGroup) {
                View overlay = ((ViewGroup) root).findViewWithTag(TAG_KB);
                if (overlay != null) first = findFirstTagged(overlay, keyTag);
            }
            if (first == null) return;
            first.setFocusable(true);
            first.setFocusableInTouchMode(true);
            first.requestFocus();
            // A single extra request is posted when focus did not take, but only on passes 0 and
            // 1, so the 220 ms pass posts nothing.
            if (pass < 2 && !first.isFocused()) {
                final View target = first;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        target.requestFocus();
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /** Liga direita/esquerda/cima/baixo por linhas. */
    private static void wireGrid(ViewGroup keyboard, String keyTag, boolean plainNumbers) {
        List<ViewGroup> rows = new ArrayList<>();
        // Rows come back in tree order, so r is the row's position from the top and r-1 / r+1 are
        // its neighbours for up and down.
        collectKeyRows(keyboard, keyTag, rows);
        for (int r = 0; r < rows.size(); r++) {
            ViewGroup row = rows.get(r);
            List<View> keys = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) {
                View v = row.getChildAt(c);
                // Only direct children that carry the tag and are already focusable count as keys.
                // Keys without an ID get a generated one, because next-focus links refer to IDs.
                if (v == null || !keyTag.equals(v.getTag()) || !v.isFocusable()) continue;
                if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
                keys.add(v);
            }
            int n = keys.size();
            for (int i = 0; i < n; i++) {
                View k = keys.get(i);
                // The first key links left to itself, so pressing left at the row's start keeps
                // focus there.
                View left = i > 0 ? keys.get(i - 1) : k;
                k.setNextFocusLeftId(left.getId());
                if (i < n - 1) k.setNextFocusRightId(keys.get(i + 1).getId());
                else if (!plainNumbers) k.setNextFocusRightId(k.getId());
                if (r > 0) {
                    View up = nearestKey(rows.get(r - 1), keyTag, i, n);
                    if (up != null) k.setNextFocusUpId(up.getId());
                }
                if (r < rows.size() - 1) {
                    View down = nearestKey(rows.get(r + 1), keyTag, i, n);
                    if (down != null) k.setNextFocusDownId(down.getId());
                }
            }
        }
    }

    private static View nearestKey(ViewGroup row, String keyTag, int fromIndex, int fromCount) {
        List<View> keys = new ArrayList<>();
        for (int c = 0; c < row.getChildCount(); c++) {
            View v = row.getChildAt(c);
            if (v == null || !keyTag.equals(v.getTag()) || !v.isFocusable()) continue;
            if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
            keys.add(v);
        }
        if (keys.isEmpty()) return null;
        // The same column is used when the other row has it. Otherwise the index is scaled by row
        // width and clamped. Example: index 7 of 10 into a row of 5 gives
        // round(7*4/9)=round(3.11)=3.
        if (fromIndex < keys.size()) return keys.get(fromIndex);
        // Math.max keeps the divisor at least 1 when the source row has a single key.
        int mapped = (int) Math.round(fromIndex * (keys.size() - 1.0) / Math.max(1, fromCount - 1));
        if (mapped < 0) mapped = 0;
        if (mapped >= keys.size()) mapped = keys.size() - 1;
        return keys.get(mapped);
    }

    private static void collectKeyRows(ViewGroup root, String keyTag, List<ViewGroup> out) {
        if (root == null) return;
        // A horizontal LinearLayout with at least one directly tagged child counts as one row and
        // is not searched deeper. Any other group is searched recursively.
        if (root instanceof android.widget.LinearLayout
                && ((android.widget.LinearLayout) root).getOrientation() == android.widget.LinearLayout.HORIZONTAL) {
            boolean hasKey = false;
            for (int i = 0; i < root.getChildCount(); i++) {
                View v = root.getChildAt(i);
                if (v != null && keyTag.equals(v.getTag())) {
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
                collectKeyRows((ViewGroup) child, keyTag, out);
            }
        }
    }

    private static View findFirstTagged(View view, String tag) {
        if (view == null) return null;
        // The view itself is checked before its children, and children are tried in index order.
        if (tag.equals(view.getTag())) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = findFirstTagged(group.getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }
}
