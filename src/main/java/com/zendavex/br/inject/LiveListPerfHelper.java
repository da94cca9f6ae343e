/*
 * Tunes the live screen's category and channel RecyclerViews once each for scrolling speed,
 * entirely through reflection. It sets a fixed size, removes the item animator, sets a minimum
 * view cache and gives each list its own recycled view pool sized by device class. Depending on
 * UiPerfMode it also switches off prefetch and the layer type. The view is then tagged, so repeat
 * calls do nothing.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

public final class LiveListPerfHelper {
    /**
     * View tag key; a Boolean.TRUE stored under it marks a list as already tuned.
     */
    private static final int TAG_TUNED = 2131365746;
    private static final String TAG = "XPlayLiveList";

    private LiveListPerfHelper() {
    }

    public static void tuneLiveLists(Activity host) {
        if (host == null) {
            return;
        }
        try {
            android.view.View categories = findByName(host, "categoryList");
            android.view.View channels = findByName(host, "channelList");
            // Each list gets its own cache size from UiPerfMode; a list that is not found is
            // skipped.
            tuneRecycler(categories, UiPerfMode.categoryCacheSize(), null);
            tuneRecycler(channels, UiPerfMode.channelCacheSize(), null);
        } catch (Throwable error) {
            Log.w(TAG, "tuneLiveLists: " + error.getMessage());
        }
    }

    private static void tuneRecycler(android.view.View recycler, int cacheSize, Object extra) {
        if (recycler == null) {
            return;
        }
        // Already-tuned views are skipped, so calling this on every screen show costs little.
        if (Boolean.TRUE.equals(recycler.getTag(TAG_TUNED))) {
            return;
        }
        try {
            Class<?> recyclerType = Class.forName("androidx.recyclerview.widget.RecyclerView");
            // Views found by name that are not RecyclerViews are left alone.
            if (!recyclerType.isInstance(recycler)) {
                return;
            }
            invoke(recycler, "setHasFixedSize", new Class<?>[]{boolean.class}, true);
            // Passing a null ItemAnimator turns off item change animations.
            invoke(recycler, "setItemAnimator", new Class<?>[]{
                    Class.forName("androidx.recyclerview.widget.RecyclerView$ItemAnimator")
            }, new Object[]{null});
            // The cache is never below 4: a requested size of 2 becomes 4, though the log below
            // shows the requested value.
            invoke(recycler, "setItemViewCacheSize", new Class<?>[]{int.class},
                    Math.max(4, cacheSize));
            try {
                invoke(recycler, "setNestedScrollingEnabled", new Class<?>[]{boolean.class}, false);
            } catch (Throwable ignored) {
            }
            try {
                Object layout = recycler.getClass().getMethod("getLayoutManager").invoke(recycler);
                // Prefetch stays on only when none of the four UiPerfMode restrictions apply; a
                // missing layout manager throws here and is ignored.
                layout.getClass().getMethod("setItemPrefetchEnabled", boolean.class)
                        .invoke(layout,
                                !UiPerfMode.isLowEnd() && !UiPerfMode.isConstrained()
                                        && !UiPerfMode.isFireStickFamily() && !UiPerfMode.isUserPerfMode());
            } catch (Throwable ignored) {
            }
            try {
                // A new pool per list, so the two lists never share recycled rows; the limit
                // applies to view type 0 only and is 6 on low-end, 10 on constrained, otherwise
                // 16.
                Class<?> poolClass = Class.forName("androidx.recyclerview.widget.RecyclerView$RecycledViewPool");
                Object pool = poolClass.getConstructor().newInstance();
                Method setMax = poolClass.getMethod("setMaxRecycledViews", int.class, int.class);
                int max = UiPerfMode.isLowEnd() ? 6 : UiPerfMode.isConstrained() ? 10 : 16;
                setMax.invoke(pool, 0, max);
                recycler.getClass().getMethod("setRecycledViewPool", poolClass).invoke(recycler, pool);
            } catch (Throwable ignored) {
            }
            if (UiPerfMode.disableFocusEffects()) {
                try {
                    recycler.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
                } catch (Throwable ignored) {
                }
            }
            // The tag is set only after the required calls above succeed; if setHasFixedSize,
            // setItemAnimator or setItemViewCacheSize throws, it is not set and the next call
            // retries.
            recycler.setTag(TAG_TUNED, Boolean.TRUE);
            Log.i(TAG, "tuned " + nameOf(recycler) + " cache=" + cacheSize);
        } catch (Throwable error) {
            Log.w(TAG, "tuneRecycler: " + error.getMessage());
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included.
     */
    private static void invoke(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = target.getClass().getMethod(method, types);
        m.invoke(target, args);
    }

    /**
     * Uses the id's resource entry name for logs, otherwise the view's toString.
     */
    private static String nameOf(android.view.View view) {
        try {
            if (view.getId() != android.view.View.NO_ID) {
                return view.getResources().getResourceEntryName(view.getId());
            }
        } catch (Throwable ignored) {
        }
        return String.valueOf(view);
    }

    private static android.view.View findByName(Activity host, String name) {
        try {
            int id = host.getResources().getIdentifier(name, "id", host.getPackageName());
            return id == 0 ? null : host.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
