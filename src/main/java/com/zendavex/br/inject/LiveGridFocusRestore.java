/*
 * Saves the selected category and channel positions of a live-TV grid Activity and later puts
 * selection, scroll position and focus back on them, reaching the host's private adapters, fields
 * and methods by reflection. A snapshot is taken with captureCurrent or captureBeforeFullscreen,
 * or set directly with seed, and is held in static fields shared by every call. onLiveGridShown
 * and schedule retry the restore on the main Handler until the target channel row exists, then
 * drop the snapshot. restoreFromHeaderDown runs a short burst of tries that leaves the snapshot in
 * place. Failures fall back to the host's own restoreFocusToChannels.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class LiveGridFocusRestore {
    /**
     * Every retry pass is posted here, so restores run on the UI thread whatever thread the caller
     * is on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * True when at least one saved index is non-negative; cleared by finishRestore once a
     * scheduled restore completes.
     */
    private static boolean hasSnapshot;
    /**
     * Guards schedule against starting a second retry loop while one is still running.
     */
    private static boolean restorePending;
    /**
     * -1 means not captured; restores clamp it to 0.
     */
    private static int savedCategoryIndex = -1;
    private static int savedChannelIndex = -1;

    private LiveGridFocusRestore() {
    }

    public static boolean hasSnapshot() {
        return hasSnapshot;
    }

    /**
     * A snapshot exists only when an index is non-negative, so seed(-1, -1) leaves nothing to
     * restore; clearing restorePending lets a later schedule call start a new loop.
     */
    public static void seed(int category, int channel) {
        savedCategoryIndex = category;
        savedChannelIndex = channel;
        hasSnapshot = category >= 0 || channel >= 0;
        restorePending = false;
    }

    public static void captureBeforeFullscreen(Activity host) {
        // The selection is read first, before enterPlaybackFullscreen runs; errors from the
        // fullscreen switch are swallowed.
        captureSnapshot(host);
        try {
            VodCatalogController.enterPlaybackFullscreen(host);
        } catch (Throwable ignored) {
        }
    }

    private static void captureSnapshot(Activity host) {
        if (host == null) {
            return;
        }
        // State is reset first, so a host without the adapters, or one whose lookup throws, ends
        // with no snapshot rather than a stale one.
        savedCategoryIndex = -1;
        savedChannelIndex = -1;
        hasSnapshot = false;
        restorePending = false;
        try {
            Object categoryAdapter = field(host, "categoryAdapter");
            if (categoryAdapter != null) {
                Object category = categoryAdapter.getClass().getMethod("getSelectedIndex").invoke(categoryAdapter);
                if (category instanceof Integer) {
                    savedCategoryIndex = (Integer) category;
                }
            }
            Object channelAdapter = field(host, "channelAdapter");
            if (channelAdapter != null) {
                Object channel = channelAdapter.getClass().getMethod("getSelectedIndex").invoke(channelAdapter);
                if (channel instanceof Integer) {
                    savedChannelIndex = (Integer) channel;
                }
            }
            // Reached only when both reads finish without throwing; an exception after a
            // successful category read still leaves hasSnapshot false.
            hasSnapshot = savedCategoryIndex >= 0 || savedChannelIndex >= 0;
        } catch (Throwable ignored) {
        }
    }

    public static void captureCurrent(Activity host) {
        captureSnapshot(host);
    }

    public static boolean restoreFromHeaderDown(Activity host) {
        if (host == null || !hasSnapshot) {
            return false;
        }
        // Unlike schedule, this path ignores restorePending and never calls finishRestore, so the
        // snapshot survives for later restores.
        allowChannelRestore();
        restorePending = false;
        // The shared flag lets the first successful pass turn the remaining posted passes into
        // no-ops.
        final boolean[] done = new boolean[]{false};
        Runnable pass = new Runnable() {
            @Override
            public void run() {
                if (done[0]) {
                    return;
                }
                if (restoreNowKeep(host)) {
                    done[0] = true;
                }
            }
        };
        // Three tries, at once and after 80 ms and 200 ms, give the list time to lay out the
        // target row; the method returns true as soon as they are posted, not when focus lands.
        MAIN.post(pass);
        MAIN.postDelayed(pass, 80L);
        MAIN.postDelayed(pass, 200L);
        return true;
    }

    public static void onLiveGridShown(Activity host) {
        if (host == null) {
            return;
        }
        try {
            // A queued zap is cancelled before focus moves; errors are ignored.
            LiveZapStabilizer.cancelPendingZap();
        } catch (Throwable ignored) {
        }
        // With nothing saved, focus goes straight to the host's default channel focus.
        if (!hasSnapshot) {
            invokeRestoreFocusToChannels(host);
            return;
        }
        schedule(host);
    }

    public static void schedule(Activity host) {
        // Returns early while a loop is running, so repeated calls while the grid is shown start
        // only one loop.
        if (host == null || !hasSnapshot || restorePending) {
            return;
        }
        restorePending = true;
        allowChannelRestore();
        final int[] attempts = new int[]{0};
        Runnable pass = new Runnable() {
            @Override
            public void run() {
                if (restoreNow(host)) {
                    return;
                }
                // Only failed passes are counted; a pass that returns true ends the loop without
                // posting again.
                attempts[0]++;
                // After 25 failures, spaced 120 ms apart (about 2.9 s), the host's own focus
                // restore is used and the pending flag is cleared, but the snapshot is kept.
                if (attempts[0] >= 25) {
                    try {
                        invokeRestoreFocusToChannels(host);
                    } catch (Throwable ignored) {
                    }
                    restorePending = false;
                    return;
                }
                // Reposting the same Runnable keeps the attempts counter in its array across
                // passes.
                MAIN.postDelayed(this, 120L);
            }
        };
        MAIN.post(pass);
    }

    /**
     * Wraps restoreNowKeep and drops the snapshot whenever it reports completion, the fallback
     * cases included.
     */
    private static boolean restoreNow(Activity host) {
        boolean done = restoreNowKeep(host);
        if (done) {
            finishRestore();
        }
        return done;
    }

    /**
     * Returns true when the restore is over, either by focusing the saved row or by falling back
     * to restoreFocusToChannels; returns false only when the channel list exists but the saved row
     * has no view yet, which tells callers to retry.
     */
    private static boolean restoreNowKeep(Activity host) {
        if (host == null) {
            restorePending = false;
            return true;
        }
        if (!hasSnapshot) {
            invokeRestoreFocusToChannels(host);
            restorePending = false;
            return true;
        }
        try {
            // Negative saved indices become 0, so a snapshot of (-1, 7) selects category 0 and
            // channel 7.
            int catIdx = Math.max(0, savedCategoryIndex);
            int chIdx = Math.max(0, savedChannelIndex);
            Object categoryAdapter = field(host, "categoryAdapter");
            if (categoryAdapter != null) {
                try {
                    categoryAdapter.getClass().getMethod("setSelectedIndex", int.class).invoke(categoryAdapter, catIdx);
                } catch (Throwable ignored) {
                }
            }
            try {
                // Sets the host's selectedCategory to the saved entry of uiCategories and calls
                // refreshChannelsForCategory with it, before the channel index is applied below.
                Object uiCats = field(host, "uiCategories");
                if (uiCats instanceof List && catIdx >= 0 && catIdx < ((List) uiCats).size()) {
                    Object cat = ((List) uiCats).get(catIdx);
                    if (cat != null) {
                        try {
                            Field sc = host.getClass().getDeclaredField("selectedCategory");
                            sc.setAccessible(true);
                            sc.set(host, cat);
                        } catch (Throwable ignored) {
                        }
                        try {
                            Method refresh = host.getClass().getDeclaredMethod("refreshChannelsForCategory", cat.getClass());
                            refresh.setAccessible(true);
                            refresh.invoke(host, cat);
                        } catch (Throwable ignored) {
                            // If the direct method is not found or throws, a static method named
                            // access$refreshChannelsForCategory taking the host and the category
                            // is tried instead.
                            try {
                                Method aux = host.getClass().getDeclaredMethod("access$refreshChannelsForCategory",
                                        host.getClass(), cat.getClass());
                                aux.setAccessible(true);
                                aux.invoke(null, host, cat);
                            } catch (Throwable ignored2) {
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            Object channelAdapter = field(host, "channelAdapter");
            if (channelAdapter != null && chIdx >= 0) {
                try {
                    channelAdapter.getClass().getMethod("setSelectedIndex", int.class).invoke(channelAdapter, chIdx);
                } catch (Throwable ignored) {
                }
            }
            // Each list is scrolled before the row lookup so the target row can be laid out; it
            // may still be absent on this pass.
            View categories = findByName(host, "categoryList");
            if (categories != null) {
                scrollTo(categories, catIdx);
            }
            View channels = findByName(host, "channelList");
            // Without a channel list there is nothing to focus, so the host's default restore is
            // used and the attempt counts as finished.
            if (channels == null) {
                invokeRestoreFocusToChannels(host);
                restorePending = false;
                return true;
            }
            scrollTo(channels, chIdx);
            View row = findRow(channels, chIdx);
            if (row != null) {
                // Made focusable first, since requestFocus does nothing on a view that cannot take
                // focus.
                row.setFocusable(true);
                row.requestFocus();
                restorePending = false;
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            // Any unexpected error ends the restore with the fallback instead of retrying.
            invokeRestoreFocusToChannels(host);
            restorePending = false;
            return true;
        }
    }

    private static void finishRestore() {
        hasSnapshot = false;
        restorePending = false;
    }

    /**
     * Called before each restore burst; the guard class is looked up by name, and any failure,
     * including a missing class, is ignored.
     */
    private static void allowChannelRestore() {
        try {
            Class<?> guard = Class.forName("com.zendavex.br.inject.FocusStabilityGuard");
            guard.getMethod("allowNextChannelRestore").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads a field declared on the host's own class only; inherited fields or an unknown name
     * give null.
     */
    private static Object field(Activity host, String name) {
        try {
            Field f = host.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(host);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The host's own fallback focus routine; silently skipped when the method is absent.
     */
    private static void invokeRestoreFocusToChannels(Activity host) {
        try {
            Method m = host.getClass().getDeclaredMethod("restoreFocusToChannels");
            m.setAccessible(true);
            m.invoke(host);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Looks the view up by its id resource name at runtime; getIdentifier returns 0 when no such
     * id exists.
     */
    private static View findByName(Activity host, String name) {
        if (host == null || name == null) {
            return null;
        }
        try {
            int id = host.getResources().getIdentifier(name, "id", host.getPackageName());
            if (id == 0) {
                return null;
            }
            return host.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers an immediate scrollToPosition and only tries smoothScrollToPosition if that call
     * cannot be found or throws.
     */
    private static void scrollTo(View list, int index) {
        if (list == null || index < 0) {
            return;
        }
        try {
            list.getClass().getMethod("scrollToPosition", int.class).invoke(list, index);
        } catch (Throwable ignored) {
            try {
                list.getClass().getMethod("smoothScrollToPosition", int.class).invoke(list, index);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * First asks the layout manager for the view at the adapter position, which is null when the
     * row is not laid out; then scans the list's direct children for one whose position matches.
     */
    private static View findRow(View list, int index) {
        if (!(list instanceof ViewGroup)) {
            return null;
        }
        try {
            Object layout = list.getClass().getMethod("getLayoutManager").invoke(list);
            if (layout != null) {
                Object row = layout.getClass().getMethod("findViewByPosition", int.class).invoke(layout, index);
                if (row instanceof View) {
                    return (View) row;
                }
            }
        } catch (Throwable ignored) {
        }
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (adapterPosOf(list, child) == index) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the layout manager's position for the list child that contains itemRoot, or -1 when
     * there is no layout manager or a lookup fails.
     */
    private static int adapterPosOf(View list, View itemRoot) {
        if (itemRoot == null) {
            return -1;
        }
        try {
            // Walk up to the direct child of the list, stopping at the top of the hierarchy.
            View owner = itemRoot;
            while (owner != null && owner.getParent() != list) {
                ViewParent parent = owner.getParent();
                if (!(parent instanceof View)) {
                    break;
                }
                owner = (View) parent;
            }
            if (owner == null) {
                owner = itemRoot;
            }
            Object layout = list.getClass().getMethod("getLayoutManager").invoke(list);
            if (layout == null) {
                return -1;
            }
            Object bound = layout.getClass().getMethod("getPosition", View.class).invoke(layout, owner);
            return bound instanceof Integer ? (Integer) bound : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
