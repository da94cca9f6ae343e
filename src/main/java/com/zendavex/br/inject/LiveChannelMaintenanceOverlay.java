package com.zendavex.br.inject;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Maintenance overlay for live TV channels; every entry point is a no-op.
 */
public final class LiveChannelMaintenanceOverlay {
    private LiveChannelMaintenanceOverlay() {}

    public static void show(Activity activity) {}

    public static void bind(Activity activity) {}

    public static void onLivePlayStart(Activity activity) {}

    public static boolean isShowing() { return false; }

    /**
     * This always returns false, so callers keep their own key handling, and isShowing never
     * reports an overlay.
     */
    public static boolean handleKey(Activity activity, KeyEvent event) { return false; }

    public static void hide(Activity activity) {}
}
