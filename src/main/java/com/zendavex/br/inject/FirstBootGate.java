/*
 * Decides what opens after startup. It first runs the device-session gate with the resolved
 * username, and its Proceed callback then opens either the loading screen or the main screen. The
 * loading screen is chosen when the cached movie and series lists are both empty. The app and
 * navigation classes are reached by reflection through their class names, and each failure is
 * logged rather than thrown.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Checkpoint antes de abrir a tela principal.
 * <ol>
 *   <li>Gate de dispositivo na tela atual.</li>
 *   <li>Se tudo OK → <b>barra de loading (0–100%)</b> quando o cache de
 *       filmes e séries está vazio; com cache pronto, abre a tela principal.</li>
 * </ol>
 */
public final class FirstBootGate {

    private static final String TAG = "FirstBootGate";

    private FirstBootGate() {
    }

    public static void openMainOrWarmup(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String u = "";
        try {
            // Falls back to an empty username when resolution returns null or throws.
            String r = DeviceSessionController.resolveUsername(activity);
            if (r != null) {
                u = r;
            }
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "openMainOrWarmup \u2192 device gate user=" + u);
        DeviceSessionController.gateThen(activity, u, new DeviceSessionController.Proceed() {
            @Override
            public void run() {
                openAfterDeviceGate(activity);
            }
        });
    }

    public static void openAfterDeviceGate(Activity activity) {
        // Checked again because this can run later, from the gate's callback.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            // If opening the loading screen throws, the catch falls through to opening the main
            // screen instead.
            if (needsContentWarmup(activity)) {
                Log.i(TAG, "cache vazio \u2192 LoadingActivity (barra 0\u2013100%)");
                Class<?> navCls = Class.forName("com.zendavex.br.ui.NavHelper");
                // The navigation object is read from a static INSTANCE field and its methods are
                // called by name.
                Object navInst = navCls.getField("INSTANCE").get(null);
                navInst.getClass().getMethod("openLoading", Activity.class).invoke(navInst, activity);
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "warmup check fail: " + t.getMessage());
        }
        try {
            Class<?> navCls = Class.forName("com.zendavex.br.ui.NavHelper");
            Object navInst = navCls.getField("INSTANCE").get(null);
            navInst.getClass().getMethod("openMainAndFinish", Activity.class).invoke(navInst, activity);
        } catch (Throwable t) {
            Log.w(TAG, "openMain fail: " + t.getMessage());
        }
    }

    /**
     * Cache inicial vazio (sem filmes nem séries) → precisa do download 0–100%.
     */
    public static boolean needsContentWarmup(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
            Context appCtx = activity.getApplicationContext();
            // If the application context is not the expected app class, or it has no prefs object,
            // warmup is assumed to be needed.
            if (!appCls.isInstance(appCtx)) {
                return true;
            }
            Object prefs = appCls.getMethod("getPrefs").invoke(appCtx);
            if (prefs == null) {
                return true;
            }
            int vod = listSize(prefs, "getVodStreams");
            int series = listSize(prefs, "getSeriesList");
            Log.i(TAG, "cache vod=" + vod + " series=" + series);
            // Warmup is needed only when both lists are empty; a single non-empty list is enough
            // to go straight to the main screen.
            return vod <= 0 && series <= 0;
        } catch (Throwable t) {
            Log.w(TAG, "needsWarmup: " + t.getMessage());
            return true;
        }
    }

    /**
     * Returns 0 when the getter is missing, throws, or returns something other than a List, so
     * such a case counts as empty.
     */
    private static int listSize(Object prefs, String getter) {
        try {
            Object v = prefs.getClass().getMethod(getter).invoke(prefs);
            if (v instanceof List) {
                return ((List<?>) v).size();
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }
}
