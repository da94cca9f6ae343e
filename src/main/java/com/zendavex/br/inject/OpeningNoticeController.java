/*
 * Shows a one-time image notice over an Activity. apply hands the work to a single background
 * executor, which fetches the latest notice JSON from the panel and skips any notice whose version
 * is not above the one stored in SharedPreferences. It then downloads the image and posts
 * showDialog to the main thread 800 ms later. showDialog builds a transparent dialog holding the
 * image and a close button, and closing or cancelling it stores the notice version. The static
 * showing flag and the weak reference to the host Activity are shared by apply and showDialog so
 * at most one notice is up, and showingLive clears the flag once that Activity is gone.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavex.br.BuildConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Notificação da abertura da aplicação.
 *
 * Faz GET ao painel, resolve a URL da imagem em /uploads/cine_notifications/
 * e mostra um diálogo nativo centrado (~42% da largura).
 *
 * Version único: após o utilizador fechar o aviso, grava o `version`
 * em SharedPreferences; arranques seguintes ignoram até surgir um novo
 * version no painel.
 */
public final class OpeningNoticeController {

    private static final String TAG = "XPlayNotice";

    /**
     * Holds the highest notice version the user closed; getInt falls back to 0 when nothing is
     * stored, so any notice with version 1 or more passes the first check.
     */
    private static final String PREFS = "xplay_tv_app_notifications";
    private static final String KEY_VIEWED_VERSION = "viewed_version";

    /**
     * Appended to the panel origin when the JSON gives only a file name; see resolveImageUrl.
     */
    private static final String IMAGE_FOLDER = "/uploads/cine_notifications/";

    /**
     * fetchLatest tries these in order, each first with the key as a header and then as a query
     * parameter, so up to four requests are made before giving up.
     */
    private static final String[] ENDPOINT_PATHS = new String[] {
        "app-notification-latest.php",
        "app-notification/latest"
    };

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread means calls to apply that overlap run their fetches one after another rather
     * than in parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Set on the main thread in showDialog. Cleared on close, cancel, dismiss, a failed show() or
     * once the Activity it was shown on is finishing or destroyed (showingLive).
     * Volatile because apply reads it too.
     */
    private static volatile boolean showing;
    /** The Activity the notice is up on; closing it without a dismiss must not leave showing set. */
    private static volatile java.lang.ref.WeakReference<Activity> showingOn = new java.lang.ref.WeakReference<>(null);

    private OpeningNoticeController() {}

    public static void apply(Activity activity) {
        // This check runs on the caller's thread; showDialog checks again on the main thread, so a
        // second queued fetch for the same version does not stack a second dialog while the first
        // is still up.
        if (activity == null || activity.isFinishing() || showingLive()) return;
        // Only the application context is used on the background thread for preferences; the
        // Activity itself is kept for the later showDialog call.
        final android.content.Context appCtx = activity.getApplicationContext();
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NoticeData data = fetchLatest();
                    if (data == null || !data.isValid()) {
                        return;
                    }
                    SharedPreferences prefs = appCtx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
                    int viewed = prefs.getInt(KEY_VIEWED_VERSION, 0);
                    // Example: stored 3 and panel version 3 returns here; panel version 4 goes on
                    // to the image download.
                    if (data.version <= viewed) {
                        return;
                    }
                    // The image is fetched on the IO thread before posting, so the main thread
                    // only builds views.
                    final Bitmap bmp = downloadBitmap(data.imageUrl);
                    if (bmp == null) {
                        Log.w(TAG, "notice image download failed");
                        return;
                    }
                    // During the delay the Activity may finish; showDialog rechecks isFinishing
                    // and the showing flag before doing anything.
                    MAIN.postDelayed(new Runnable() {
                        @Override public void run() {
                            showDialog(activity, data, bmp);
                        }
                    }, 800L);
                } catch (Throwable t) {
                    // Any failure, including a preferences error, is only logged and no notice is
                    // shown.
                    Log.w(TAG, "notice apply fail " + t.getMessage());
                }
            }
        });
    }

    /**
     * Clears the flag when the host Activity is no longer reachable, finishing or destroyed, so a
     * notice that vanished without a dismiss callback does not block later apply calls.
     */
    private static boolean showingLive() {
        Activity on = showingOn.get();
        if (showing && (on == null || on.isFinishing() || on.isDestroyed())) showing = false;
        return showing;
    }

    /** Dados do endpoint de notificação. */
    static final class NoticeData {
        int id;
        String title;
        String imageName;
        String imageUrl;
        int version;

        boolean isValid() {
            // Version must be positive because 0 is both the JSON default and the stored default;
            // resolveImageUrl returns null for a blank image name.
            return version > 0 && imageUrl != null && !imageUrl.trim().isEmpty();
        }
    }

    private static NoticeData fetchLatest() {
        String base = panelApiBase();
        if (!base.endsWith("/")) base = base + "/";
        String appKey = appKey();
        for (String path : ENDPOINT_PATHS) {
            NoticeData data = tryFetch(base + path, appKey, true);
            if (data != null) return data;
            // The second attempt sends the key only as the app_key query parameter, with no
            // header.
            data = tryFetch(base + path + "?app_key=" + appKey, appKey, false);
            if (data != null) return data;
        }
        return null;
    }

    private static NoticeData tryFetch(String urlStr, String appKey, boolean headerKey) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(12_000);
            c.setReadTimeout(12_000);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            if (headerKey) c.setRequestProperty("X-App-Key", appKey);
            int code = c.getResponseCode();
            // Any status outside 2xx returns null, so fetchLatest moves on to the next URL
            // variant.
            if (code == 404 || code < 200 || code >= 300) {
                Log.i(TAG, "notice HTTP " + code + " url=" + urlStr);
                return null;
            }
            // readAll drops line breaks; JSON parsing does not need them.
            String body = readAll(c.getInputStream());
            if (body == null || body.trim().isEmpty()) return null;
            JSONObject json = new JSONObject(body);
            // A body flagged with error true counts as no notice. Missing fields take the defaults
            // below, and a version of 0 later fails isValid.
            if (json.optBoolean("error", false)) return null;

            NoticeData d = new NoticeData();
            d.id = json.optInt("id", 0);
            d.title = json.optString("title", "");
            d.imageName = json.optString("image", "");
            d.version = json.optInt("version", 0);
            d.imageUrl = resolveImageUrl(d.imageName);
            Log.i(TAG, "notice ok id=" + d.id + " version=" + d.version);
            return d;
        } catch (Throwable t) {
            Log.w(TAG, "notice fetch fail url=" + urlStr + " " + t.getMessage());
            return null;
        } finally {
            // Runs on every path, including parse failures, so each attempt releases its
            // connection.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Reads PANEL_BASE_URL through reflection and falls back to the compiled constant if the
     * lookup or the cast throws; appKey does the same for APP_KEY.
     */
    private static String panelApiBase() {
        try {
            Class<?> bc = Class.forName("com.zendavex.br.BuildConfig");
            return (String) bc.getField("PANEL_BASE_URL").get(null);
        } catch (Throwable ignored) {}
        return BuildConfig.PANEL_BASE_URL;
    }

    private static String appKey() {
        try {
            Class<?> bc = Class.forName("com.zendavex.br.BuildConfig");
            return (String) bc.getField("APP_KEY").get(null);
        } catch (Throwable ignored) {}
        return BuildConfig.APP_KEY;
    }

    private static String resolveImageUrl(String imageName) {
        if (imageName == null) return null;
        String raw = imageName.trim();
        if (raw.isEmpty()) return null;
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        String base = panelApiBase().trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.endsWith("/api")) {
            base = base.substring(0, base.length() - 4);
        }
        String file = raw.contains("/") ? raw.substring(raw.lastIndexOf('/') + 1) : raw;
        return base + IMAGE_FOLDER + file;
    }

    /**
     * Accepts only HTTP 200. Any exception gives null, and apply treats null as a failed download
     * and shows nothing.
     */
    private static Bitmap downloadBitmap(String urlStr) {
        if (urlStr == null || urlStr.trim().isEmpty()) return null;
        HttpURLConnection c = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(12_000);
            c.setReadTimeout(15_000);
            c.setRequestMethod("GET");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return null;
            InputStream in = c.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String readAll(InputStream stream) throws Exception {
        BufferedReader r = new BufferedReader(
            new InputStreamReader(stream, Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        return sb.toString();
    }

    private static void showDialog(
        Activity activity,
        final NoticeData data,
        final Bitmap bmp
    ) {
        // Runs after the 800 ms delay, so the Activity state and the showing flag are checked
        // again here.
        if (activity == null || activity.isFinishing() || showingLive()) return;
        if (bmp == null) return;
        // The flag and host are set before any view is built, so showingLive immediately ties the
        // notice to this Activity.
        showing = true;
        showingOn = new java.lang.ref.WeakReference<>(activity);

        float dp = activity.getResources().getDisplayMetrics().density;
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        // Example: 1920x1080 at density 2 gives maxW min(806, 800) = 800 and maxH min(410, 400) =
        // 400.
        int maxW = (int) (screenW * 0.42f);
        int maxH = (int) (screenH * 0.38f);
        maxW = Math.min(maxW, (int) (400 * dp));
        maxH = Math.min(maxH, (int) (200 * dp));

        int pad = (int) (12 * dp);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.TRANSPARENT);

        ImageView iv = new ImageView(activity);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(bmp);
        iv.setMaxWidth(maxW);
        iv.setMaxHeight(maxH);
        // The width is fixed at maxW and the height wraps; with adjustViewBounds and the max
        // height, the bitmap keeps its aspect ratio inside both limits.
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(maxW, ViewGroup.LayoutParams.WRAP_CONTENT);
        ivLp.gravity = Gravity.CENTER_HORIZONTAL;
        iv.setLayoutParams(ivLp);
        root.addView(iv);

        final TextView btn = new TextView(activity);
        btn.setText("Fechar");
        btn.setTextColor(Color.parseColor("#E6FFFFFF"));
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        btn.setFocusable(true);
        // Focusable without touch so a key-driven device can reach the button; onShow moves focus
        // to it.
        btn.setFocusableInTouchMode(true);
        btn.setClickable(true);
        btn.setMinWidth((int) (88 * dp));
        int bh = (int) (16 * dp);
        int bv = (int) (5 * dp);
        btn.setPadding(bh, bv, bh, bv);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#CC1C2230"));
        btnBg.setCornerRadius(14 * dp);
        // The stroke stays at least 1 px even when the density is below 1.
        btnBg.setStroke((int) Math.max(1, dp), Color.parseColor("#55FFFFFF"));
        btn.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.gravity = Gravity.CENTER_HORIZONTAL;
        btnLp.topMargin = (int) (10 * dp);
        btn.setLayoutParams(btnLp);
        root.addView(btn);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setView(root)
            .setCancelable(true)
            .create();

        // Shared by the button and cancel, so both store the version as viewed. A plain dismiss
        // only clears the flag, so a notice dismissed any other way can return on the next launch.
        final Runnable markAndDismiss = new Runnable() {
            @Override public void run() {
                try {
                    activity.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                        .edit()
                        .putInt(KEY_VIEWED_VERSION, data.version)
                        .apply();
                } catch (Throwable ignored) {}
                showing = false;
                try { dialog.dismiss(); } catch (Throwable ignored) {}
            }
        };

        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                markAndDismiss.run();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                markAndDismiss.run();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                showing = false;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface di) {
                try {
                    if (dialog.getWindow() != null) {
                        // A transparent window background and a wrap-content layout leave only the
                        // image and button visible instead of a framed dialog box.
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.getWindow().setLayout(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT
                        );
                    }
                    btn.requestFocus();
                } catch (Throwable ignored) {}
            }
        });

        try {
            dialog.show();
        } catch (Throwable t) {
            // If show() throws, the flag is reset so later apply calls are not blocked.
            showing = false;
        }
    }
}
