/*
 * Asks once for the storage or media read permissions that fit the Android version, then runs a
 * caller-supplied continuation whatever the outcome. askBeforeContinue runs the continuation at
 * once when the activity is finishing or destroyed, the OS is below API 23, access is already
 * held, or a stored flag shows the request was made before; otherwise it keeps the continuation in
 * static state and requests the permissions. The hosting activity must forward its permission
 * result to onRequestPermissionsResult, which sets the flag and posts the kept continuation to the
 * main thread.
 */
package com.zendavex.br.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class StoragePermissionPrompt {

    private static final String TAG = "XPlayStoragePerm";
    private static final String PREFS = "LoginPrefs";
    private static final String KEY_ASKED = "storage_runtime_asked_v1";

    /**
     * onRequestPermissionsResult returns false for any other code, so the activity can pass other
     * results on.
     */
    public static final int REQUEST_CODE = 5816401;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static fields shared between the request and the later result; the application context lets
     * the result handler write the flag without holding the activity.
     */
    private static volatile Context appContext;
    private static volatile boolean waitingResult;
    private static volatile Runnable pendingContinue;

    private StoragePermissionPrompt() {}

    public static void askBeforeContinue(Activity activity, final Runnable continuation) {
        // A null continuation becomes a no-op so every path below can call run.
        final Runnable safeContinue = continuation != null ? continuation : new Runnable() {
            @Override public void run() {}
        };

        try {
            if (activity == null || activity.isFinishing()) {
                safeContinue.run();
                return;
            }
            if (activity.isDestroyed()) {
                safeContinue.run();
                return;
            }

            appContext = activity.getApplicationContext();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                markAsked(activity);
                safeContinue.run();
                return;
            }

            if (hasStorageAccess(activity)) {
                markAsked(activity);
                safeContinue.run();
                return;
            }

            // Pede so uma vez; depois disso segue sem pedir de novo.
            if (wasAsked(activity)) {
                safeContinue.run();
                return;
            }

            // While a request is outstanding, a later call replaces the kept continuation, so only
            // the newest one runs when the result arrives and the earlier one is dropped.
            if (waitingResult) {
                pendingContinue = safeContinue;
                return;
            }

            String[] perms = neededPermissions();
            if (perms.length == 0) {
                markAsked(activity);
                safeContinue.run();
                return;
            }

            // Stored before requesting so the result callback can find it.
            pendingContinue = safeContinue;
            waitingResult = true;
            Log.i(TAG, "requestPermissions count=" + perms.length);
            activity.requestPermissions(perms, REQUEST_CODE);

        } catch (Throwable t) {
            Log.e(TAG, "askBeforeContinue falhou — segue app", t);
            // Clearing the wait flag keeps later calls from queueing behind a request that never
            // went out.
            waitingResult = false;
            try { safeContinue.run(); } catch (Throwable ignored) {}
        }
    }

    public static boolean onRequestPermissionsResult(int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults) {
        if (requestCode != REQUEST_CODE) return false;

        waitingResult = false;
        // True if any single entry was granted, e.g. images granted and video denied gives true;
        // it is only logged, and the flag and continuation proceed either way.
        boolean granted = false;
        if (grantResults != null) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
        }

        Log.i(TAG, "resultado storage granted=" + granted);
        if (appContext != null) markAsked(appContext);
        finishContinue();
        return true;
    }

    public static boolean hasStorageAccess(Context ctx) {
        if (ctx == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try {
            String[] perms = neededPermissions();
            if (perms.length == 0) return true;
            for (int i = 0; i < perms.length; i++) {
                // Every permission must be held, so on API 33 and above a denied audio permission
                // alone makes this false.
                if (ctx.checkSelfPermission(perms[i]) != PackageManager.PERMISSION_GRANTED) return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String[] neededPermissions() {
        // API 33 and above asks for three media permissions, API 23 to 28 for read and write
        // external storage, and API 29 to 32 for read only.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT <= 28) {
                final java.util.List<String> reqPerms = new java.util.ArrayList<String>();
                reqPerms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                reqPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return reqPerms.toArray(new String[0]);
            }
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        return new String[0];
    }

    private static void finishContinue() {
        // Read and cleared before posting so a repeated result cannot run the same continuation
        // twice.
        final Runnable r = pendingContinue;
        pendingContinue = null;
        if (r == null) return;
        // Posting defers the continuation to the main looper, after the current callback has
        // returned.
        MAIN.post(new Runnable() {
            @Override public void run() {
                try { r.run(); } catch (Throwable t) { Log.e(TAG, "continue apos storage falhou", t); }
            }
        });
    }

    private static boolean wasAsked(Context ctx) {
        return prefs(ctx).getBoolean(KEY_ASKED, false);
    }

    private static void markAsked(Context ctx) {
        prefs(ctx).edit().putBoolean(KEY_ASKED, true).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // Using the application context gives the same preferences file whichever context the
        // caller passes.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
