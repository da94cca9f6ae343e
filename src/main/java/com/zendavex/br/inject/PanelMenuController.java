/*
 * Wires a host activity's menu actions to the panels they open: a messages panel, a self-built
 * About/update dialog, a network protection picker and the on-resume hooks. onMessagesOpened and
 * the update checks reach other app classes by reflection, reading Kotlin-style INSTANCE or
 * Companion singletons, and each failure is caught so the menu never crashes. onAboutOpened builds
 * the dialog entirely in code, shows the installed version, runs the update lookup on a worker
 * thread and posts the result back through MAIN. The static aboutGen counter lets every callback
 * of a dialog tell whether that dialog is still the current one, so late results from a closed or
 * replaced dialog are dropped.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** MESSAGES opens the in-app notification panel; ABOUT opens the local update panel. */
public final class PanelMenuController {

    private static final String TAG = "PanelMenu";
    /**
     * Main-looper handler used to bring worker-thread lookup results and focus restoration back
     * onto the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Generation of the current About dialog: bumped on each open and on dismissal of the current
     * dialog, and compared against the value each dialog captured before any of its callbacks
     * touch views.
     */
    private static int aboutGen;

    /**
     * Only static entry points; no instances.
     */
    private PanelMenuController() {}

    /**
     * Reflectively fetches the singleton from the INSTANCE field and calls
     * showMessagesPanel(Activity); any failure of lookup or call falls back to a short toast
     * instead of propagating.
     */
    public static void onMessagesOpened(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        Log.d(TAG, "MESSAGES -> app-notification cache");
        try {
            Class<?> panel = Class.forName("com.zendavex.br.ui.PanelServices");
            Object instance = panel.getField("INSTANCE").get(null);
            panel.getMethod("showMessagesPanel", Activity.class).invoke(instance, activity);
        } catch (Throwable error) {
            Toast.makeText(activity, "Nenhum aviso no momento.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opening again bumps aboutGen, so callbacks of an older About dialog still in flight fail
     * their generation check and leave the new dialog alone.
     */
    public static void onAboutOpened(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        final int gen = ++aboutGen;

        final DisplayMetrics dm =
                activity.getResources().getDisplayMetrics();
        float density = dm.density;
        // Width is chosen in pixels: 40% of the screen on large screens, 86% otherwise, capped at
        // 650 and kept a side gap narrower than the screen. Example: width 350 at density 1 gives
        // 301, the gap is max(24, 21) = 24 so 301 stays, then 301 < 320 on a screen wider than 340
        // bumps it to 320.
        boolean largeScreen = dm.widthPixels >= Math.round(720f * density);
        int modalWidth = Math.round(dm.widthPixels * (largeScreen ? 0.40f : 0.86f));
        if (modalWidth > 650) modalWidth = 650;
        int sideGap = Math.max(24, Math.round(dm.widthPixels * 0.06f));
        if (modalWidth > dm.widthPixels - sideGap) modalWidth = dm.widthPixels - sideGap;
        final int modalW = modalWidth < 320 && dm.widthPixels > 340 ? 320 : modalWidth;
        // Height cap of 55% of the screen, applied only after first layout, in the post near the
        // end of this method.
        final int maxModalH = Math.round(dm.heightPixels * 0.55f);
        final int btnH = buttonHeightPx(dm.heightPixels);

        // Read on the UI thread before the views are built; an empty result is shown as a dash.
        String installedVersion = readInstalledVersion(activity);

        // Focus is captured before the dialog takes it, so the dismiss listener can hand it back
        // to the same view.
        View preOpenFocus = null;
        try { preOpenFocus = activity.getCurrentFocus(); } catch (Throwable ignored) {}
        final View returnFocus = preOpenFocus;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        final int finalGen = gen;
        // One-element arrays act as mutable flags that the anonymous classes below can share;
        // closing is set once and never reset, busy is true from a search click until its result
        // is applied.
        final boolean[] closing = new boolean[]{false};
        final boolean[] busy = new boolean[]{false};
        // Idempotent close: the first call fades and shrinks the dialog's first content child (the
        // root frame) over 140 ms and dismisses at the end; if no view is found it dismisses at
        // once.
        final Runnable close = new Runnable() {
            @Override public void run() {
                if (closing[0]) return;
                closing[0] = true;
                View root = dialog.findViewById(android.R.id.content);
                if (root instanceof ViewGroup
                        && ((ViewGroup) root).getChildCount() > 0) {
                    root = ((ViewGroup) root).getChildAt(0);
                }
                if (root == null) { try { dialog.dismiss(); } catch (Throwable ignored) {} return; }
                root.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
                        .setDuration(140L)
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                try { dialog.dismiss(); } catch (Throwable ignored) {}
                            }
                        })
                        .start();
            }
        };

        // The root's padding lets its own gradient show as a ring around the panel; density 3
        // gives round(4.5) = 5 px, and it never drops below 2 px.
        int ringPx = Math.max(2, Math.round(1.5f * density));
        final FrameLayout root = new FrameLayout(activity);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        GradientDrawable rootBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF60A5FA, 0xFF60A5FA, 0xFF60A5FA});
        // Outer corner radius is 2 dp larger than the panel's, so the ring follows the inner
        // rounded corners.
        rootBg.setCornerRadius(22f * density);
        root.setBackground(rootBg);
        root.setPadding(ringPx, ringPx, ringPx, ringPx);
        // Elevation call is wrapped so a failure here leaves the dialog usable without a shadow.
        try { root.setElevation(10f * density); } catch (Throwable ignored) {}

        final LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        // At least 12 px; a 1920 px wide screen gives round(23.04) = 23 px.
        int innerPad = Math.max(12, Math.round(dm.widthPixels * 0.012f));
        panel.setPadding(innerPad, innerPad, innerPad, innerPad);
        GradientDrawable panelBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF0152044, 0xF010182E, 0xF00B1224});
        panelBg.setCornerRadius(20f * density);
        panel.setBackground(panelBg);

        // The scroll view lets the panel's content scroll once the window height is capped at
        // maxModalH; its scrollbar is hidden and it takes no focus itself, leaving focus to the
        // buttons.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setFocusable(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // The logo is looked up by resource name; 0 means no such drawable, and then the logo row
        // is simply omitted.
        int logoRes = 0;
        try {
            logoRes = activity.getResources().getIdentifier(
                    "logo_xplay_login", "drawable", activity.getPackageName());
        } catch (Throwable ignored) {}
        if (logoRes != 0) {
            ImageView logo = new ImageView(activity);
            logo.setImageResource(logoRes);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setFocusable(false);
            // Logo height is 2.6% of the screen height clamped to 20..28 px, with a 3:1 box: 1080
            // px tall gives round(28.08) = 28, so 84 x 28.
            int logoH = Math.max(20, Math.min(28, Math.round(dm.heightPixels * 0.026f)));
            LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
                    logoH * 3, logoH);
            logoLp.gravity = Gravity.CENTER_HORIZONTAL;
            logoLp.bottomMargin = Math.round(4f * density);
            panel.addView(logo, logoLp);
        }

        panel.addView(label(activity, "SOBRE / ATUALIZAÇÃO", 0xFFFFFFFF, 16, true));
        panel.addView(label(activity, "XPlay TV", 0xFFB7C6E4, 12, false),
                wrapTop(density, 1));

        // Status card holding the installed version and, after a successful lookup, the new
        // version.
        LinearLayout status = new LinearLayout(activity);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setGravity(Gravity.CENTER);
        int statusPad = Math.max(8, Math.round(6f * density));
        status.setPadding(statusPad, statusPad, statusPad, statusPad);
        GradientDrawable statusBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xCC1A2A55, 0xB0241848});
        statusBg.setCornerRadius(16f * density);
        statusBg.setStroke(Math.max(1, Math.round(density)), 0x553B6CFF);
        status.setBackground(statusBg);
        panel.addView(status, wrapTop(density, 8));

        TextView installedLabel = label(activity, "VERSÃO ATUAL", 0xFFB7C6E4, 11, true);
        status.addView(installedLabel);
        TextView installedValue = label(activity,
                installedVersion.isEmpty() ? "—" : installedVersion, 0xFFFFFFFF, 22, true);
        status.addView(installedValue, wrapTop(density, 1));

        // The new-version rows stay hidden until a lookup finds a newer update whose version name
        // is not blank.
        final TextView newLabel = label(activity, "NOVA VERSÃO", 0xFF7EE7FF, 11, true);
        final TextView newValue = label(activity, "", 0xFFFFFFFF, 16, true);
        newLabel.setVisibility(View.GONE);
        newValue.setVisibility(View.GONE);
        status.addView(newLabel, wrapTop(density, 6));
        status.addView(newValue, wrapTop(density, 1));

        LinearLayout statusRow = new LinearLayout(activity);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER);
        // Small indeterminate spinner shown only while a lookup runs; the tint call sits in a try
        // so a failure leaves it untinted.
        ProgressBar spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        spinner.setFocusable(false);
        try {
            spinner.setIndeterminateTintList(
                    ColorStateList.valueOf(0xFF60A5FA));
        } catch (Throwable ignored) {}
        statusRow.addView(spinner, new LinearLayout.LayoutParams(
                Math.round(14f * density), Math.round(14f * density)));
        final TextView statusText = label(activity,
                "Pesquise para verificar se há uma versão nova.", 0xFF9AABC8, 13, false);
        LinearLayout.LayoutParams statusTextLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusTextLp.leftMargin = Math.round(6f * density);
        statusRow.addView(statusText, statusTextLp);
        panel.addView(statusRow, wrapTop(density, 8));

        final TextView searchBtn = actionButton(activity, density, "PESQUISAR ATUALIZAÇÃO");
        panel.addView(searchBtn, buttonLp(Math.round(10f * density), btnH));

        // Hidden until a lookup finds a newer update; its tag then holds the update object the
        // click handler passes on.
        final TextView updateBtn = actionButton(activity, density, "ATUALIZAR AGORA");
        updateBtn.setVisibility(View.GONE);
        panel.addView(updateBtn, buttonLp(Math.round(6f * density), btnH));

        final TextView backBtn = actionButton(activity, density, "VOLTAR");
        panel.addView(backBtn, buttonLp(Math.round(6f * density), btnH));

        // Builds the D-pad focus chain: each button points left and right to itself so focus
        // cannot leave the column, and search and back skip the update button while it is hidden.
        // It must be rerun after every change of the update button's visibility, as every branch
        // below does.
        final Runnable wireFocus = new Runnable() {
            @Override public void run() {
                boolean updateVisible = updateBtn.getVisibility() == View.VISIBLE;
                searchBtn.setNextFocusDownId(updateVisible ? updateBtn.getId() : backBtn.getId());
                searchBtn.setNextFocusUpId(searchBtn.getId());
                searchBtn.setNextFocusLeftId(searchBtn.getId());
                searchBtn.setNextFocusRightId(searchBtn.getId());
                updateBtn.setNextFocusUpId(searchBtn.getId());
                updateBtn.setNextFocusDownId(backBtn.getId());
                updateBtn.setNextFocusLeftId(updateBtn.getId());
                updateBtn.setNextFocusRightId(updateBtn.getId());
                View upTarget = updateVisible ? updateBtn : searchBtn;
                backBtn.setNextFocusUpId(upTarget.getId());
                backBtn.setNextFocusDownId(backBtn.getId());
                backBtn.setNextFocusLeftId(backBtn.getId());
                backBtn.setNextFocusRightId(backBtn.getId());
            }
        };
        wireFocus.run();

        // Ignored when this dialog is stale, a lookup is already running, or a close has begun;
        // otherwise it resets every result view before starting the worker thread.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (finalGen != aboutGen || busy[0] || closing[0]) return;
                busy[0] = true;
                spinner.setVisibility(View.VISIBLE);
                statusText.setText("Verificando atualizações...");
                statusText.setTextColor(0xFF7EC8FF);
                newLabel.setVisibility(View.GONE);
                newValue.setVisibility(View.GONE);
                updateBtn.setVisibility(View.GONE);
                updateBtn.setTag(null);
                searchBtn.setText("PESQUISAR ATUALIZAÇÃO");
                wireFocus.run();

                // lookupUpdate does reflection and a network fetch, so it runs off the UI thread;
                // only the posted runnable touches views.
                new Thread(new Runnable() {
                    @Override public void run() {
                        final Lookup lookup = lookupUpdate(activity);
                        MAIN.post(new Runnable() {
                            @Override public void run() {
                                // The result is dropped if the dialog was replaced, closed or its
                                // activity is finishing; busy is then never cleared, which is
                                // harmless because the dialog is gone.
                                if (finalGen != aboutGen || activity.isFinishing()
                                        || !dialog.isShowing()) return;
                                busy[0] = false;
                                spinner.setVisibility(View.GONE);
                                // Three outcomes: a newer update wins even when the fetch failed,
                                // because lookupUpdate may fall back to a cached update and still
                                // set failed; otherwise a failure offers a retry; otherwise the
                                // app is reported up to date.
                                if (lookup.newer && lookup.update != null) {
                                    String versionName = lookup.remoteVersion == null
                                            ? "" : lookup.remoteVersion.trim();
                                    statusText.setTextColor(0xFF7EE7FF);
                                    statusText.setText("Nova versão disponível");
                                    if (!versionName.isEmpty()) {
                                        newValue.setText(versionName);
                                        newLabel.setVisibility(View.VISIBLE);
                                        newValue.setVisibility(View.VISIBLE);
                                    }
                                    updateBtn.setTag(lookup.update);
                                    updateBtn.setVisibility(View.VISIBLE);
                                    wireFocus.run();
                                    try { updateBtn.requestFocus(); } catch (Throwable ignored) {}
                                } else if (lookup.failed) {
                                    statusText.setTextColor(0xFFFFB4B4);
                                    statusText.setText("Não foi possível verificar a atualização.");
                                    searchBtn.setText("TENTAR NOVAMENTE");
                                    wireFocus.run();
                                    try { searchBtn.requestFocus(); } catch (Throwable ignored) {}
                                } else {
                                    statusText.setTextColor(0xFF9EE7C3);
                                    statusText.setText("Você já está na última versão.");
                                    searchBtn.setText("PESQUISAR ATUALIZAÇÃO");
                                    wireFocus.run();
                                    try { searchBtn.requestFocus(); } catch (Throwable ignored) {}
                                }
                            }
                        });
                    }
                }, "xplay-about-update").start();
            }
        });

        // Runs only when a tagged update exists for the current dialog and no lookup is in
        // progress; it passes the tag to SystemUpdateDialog.show(Activity, AppUpdateDto) by
        // reflection.
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Object pending = v.getTag();
                if (pending == null || finalGen != aboutGen || busy[0]) return;
                try {
                    Class<?> update = Class.forName(
                            "com.zendavex.br.network.ota.AppUpdateDto");
                    Class<?> dialogClass = Class.forName(
                            "com.zendavex.br.ui.SystemUpdateDialog");
                    Object instance = dialogClass.getField("INSTANCE").get(null);
                    dialogClass.getMethod("show", Activity.class, update)
                            .invoke(instance, activity, pending);
                } catch (Throwable error) {
                    // Any failure of the reflective call keeps the dialog open and shows the error
                    // text in the status line.
                    Log.w(TAG, "ABOUT download failed", error);
                    statusText.setTextColor(0xFFFFB4B4);
                    statusText.setText("Não foi possível verificar a atualização.");
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { close.run(); }
        });

        // Back is consumed on both down and up so the dialog's default cancel never runs; close
        // runs on up only, giving the animated exit once per press.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface d, int keyCode,
                                           KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) close.run();
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                // Bumping only when this dialog is still current invalidates its own pending
                // callbacks without disturbing a newer dialog that already took a higher
                // generation.
                if (finalGen == aboutGen) aboutGen++;
                if (returnFocus == null) return;
                // Posted so the dialog window is gone before focus is requested; focus returns
                // only to a view still attached, focusable and visible.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        try {
                            if (returnFocus.isAttachedToWindow()
                                    && returnFocus.isFocusable()
                                    && returnFocus.getVisibility() == View.VISIBLE) {
                                returnFocus.requestFocus();
                            }
                        } catch (Throwable ignored) {}
                    }
                });
            }
        });

        // Content width is modalW; the window attributes below repeat it because the dialog window
        // applies its own width once shown.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                modalW, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(root, lp);
        // If showing fails, window styling and the entry animation are skipped.
        try { dialog.show(); }
        catch (Throwable error) {
            Log.w(TAG, "ABOUT dialog failed", error);
            return;
        }
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                // Transparent window background so only the rounded root is seen; the dialog is
                // centered at modalW wide and dims what is behind it by 45%.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.width = modalW;
                attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
                attrs.dimAmount = 0.45f;
                window.setAttributes(attrs);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } catch (Throwable ignored) {}

        // Entry animation mirrors close: from transparent at 96% scale to full over 180 ms.
        root.setAlpha(0f);
        root.setScaleX(0.96f);
        root.setScaleY(0.96f);
        root.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180L).start();
        // Runs after the first layout, when the real height is known; on a 1080 px tall screen a
        // root taller than 594 px caps the window there and the scroll view takes the overflow.
        root.post(new Runnable() {
            @Override public void run() {
                try {
                    if (!dialog.isShowing()) return;
                    if (root.getHeight() > maxModalH && dialog.getWindow() != null) {
                        dialog.getWindow().setLayout(modalW, maxModalH);
                    }
                } catch (Throwable ignored) {}
            }
        });
        // Initial D-pad focus lands on the search button.
        try { searchBtn.requestFocus(); } catch (Throwable ignored) {}
    }

    /**
     * Centered, non-focusable text so D-pad focus only ever lands on the action buttons.
     */
    private static TextView label(Activity activity, String text, int color,
                                  int spSize, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(false);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Full-width row whose top margin is given in dp and converted with the screen density.
     */
    private static LinearLayout.LayoutParams wrapTop(float density, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(topDp * density);
        return lp;
    }

    /**
     * Full-width button row; unlike wrapTop, the margin and height arrive already in pixels.
     */
    private static LinearLayout.LayoutParams buttonLp(int topMargin, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * 4.4% of the screen height clamped to 42..50 px: 1080 gives round(47.52) = 48, 720 gives 32
     * raised to 42, 2160 gives 95 lowered to 50.
     */
    private static int buttonHeightPx(int heightPx) {
        int h = Math.round(heightPx * 0.044f);
        if (h < 42) h = 42;
        if (h > 50) h = 50;
        return h;
    }

    /**
     * Outcome of one lookup; newer and failed are independent, so an update can be both newer and
     * marked failed when it came from the cache after a fetch error.
     */
    private static final class Lookup {
        boolean newer;
        boolean failed;
        Object update;
        String remoteVersion;
    }

    /**
     * Fetches the latest update from a fresh HttpAppUpdateApi and, if that throws or yields null,
     * falls back to the manager's cached update. Only a fetch error sets failed, unless the
     * manager lookup or comparison itself throws, which sets failed with newer left false.
     */
    private static Lookup lookupUpdate(Activity activity) {
        Lookup out = new Lookup();
        try {
            Class<?> manager = Class.forName(
                    "com.zendavex.br.network.ota.AppUpdateManager");
            // The manager is reached through its Companion field and getInstance(Context), the
            // Kotlin companion-object form.
            Object companion = manager.getField("Companion").get(null);
            Object instance = companion.getClass()
                    .getMethod("getInstance", Context.class)
                    .invoke(companion, activity);
            boolean fetchError = false;
            try {
                Class<?> api = Class.forName(
                        "com.zendavex.br.network.ota.HttpAppUpdateApi");
                Object apiInstance = api.getConstructor().newInstance();
                out.update = api.getMethod("fetchLatestUpdate").invoke(apiInstance);
            } catch (Throwable error) {
                Log.w(TAG, "ABOUT fetch failed", error);
                fetchError = true;
            }
            if (out.update == null) {
                out.update = manager.getMethod("getCachedUpdate").invoke(instance);
            }
            if (out.update != null) {
                // A throw from the comparison skips the version-name read and lands in the outer
                // catch.
                out.newer = isNewerThanInstalled(instance, manager, out.update);
                try {
                    out.remoteVersion = (String) out.update.getClass()
                            .getMethod("getVersion").invoke(out.update);
                } catch (Throwable ignored) {}
            }
            out.failed = fetchError;
        } catch (Throwable error) {
            out.failed = true;
            Log.w(TAG, "ABOUT OTA failed", error);
        }
        return out;
    }

    /**
     * Prefers the update manager's installed version name, rejecting blank values and the literal
     * text null, then falls back to the package's versionName, and returns an empty string when
     * both fail.
     */
    private static String readInstalledVersion(Activity activity) {
        try {
            Class<?> manager = Class.forName(
                    "com.zendavex.br.network.ota.AppUpdateManager");
            Object companion = manager.getField("Companion").get(null);
            Object instance = companion.getClass()
                    .getMethod("getInstance", Context.class)
                    .invoke(companion, activity);
            Object value = manager.getMethod("getInstalledVersionName").invoke(instance);
            if (value != null) {
                String name = String.valueOf(value).trim();
                if (!name.isEmpty() && !"null".equals(name)) return name;
            }
        } catch (Throwable ignored) {}
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            if (pi.versionName != null && !pi.versionName.isEmpty()) {
                return pi.versionName;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Button text size is 1.6% of the screen height clamped to 15..18 px; 1080 gives round(17.28)
     * = 17.
     */
    private static int buttonTextPx(Activity activity) {
        int h = Math.round(
                activity.getResources().getDisplayMetrics().heightPixels * 0.016f);
        if (h < 15) h = 15;
        if (h > 18) h = 18;
        return h;
    }

    /**
     * Builds a focusable pill button with a generated id, so wireFocus can reference it, and with
     * the default focus highlight off on API 26+ because focus is shown by a foreground border and
     * a 3% scale-up instead.
     */
    private static TextView actionButton(final Activity activity, final float density,
                                         String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextPx(activity));
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setFocusable(true);
        button.setClickable(true);
        int horizontalPadding = Math.round(10f * density);
        button.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        button.setCompoundDrawables(null, null, null, null);
        if (button.getId() == View.NO_ID) {
            try { button.setId(View.generateViewId()); } catch (Throwable ignored) {}
        }
        if (Build.VERSION.SDK_INT >= 26) {
            try { button.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}
        }
        applyIdleButton(button, density);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                // View.setForeground needs API 23, so older devices get only the scale change.
                if (Build.VERSION.SDK_INT >= 23) {
                    view.setForeground(hasFocus
                            ? FocusTheme.border(density, 18f * density) : null);
                }
                view.setScaleX(hasFocus ? 1.03f : 1f);
                view.setScaleY(hasFocus ? 1.03f : 1f);
            }
        });
        // Center and Enter click on key down and consume key up, so the release does not click a
        // second time; auto-repeated down events each click again.
        button.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                        && keyCode != KeyEvent.KEYCODE_ENTER) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) return true;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    view.performClick();
                    return true;
                }
                return false;
            }
        });
        return button;
    }

    /**
     * Horizontal gradient with a border of at least 1 px, set when the button is built.
     */
    private static void applyIdleButton(View button, float density) {
        GradientDrawable idle = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF2436C8, 0xFF3A28B0});
        idle.setCornerRadius(18f * density);
        idle.setStroke(Math.max(1, Math.round(density)), 0x66C9D8FF);
        button.setBackground(idle);
    }

    /**
     * An update that does not report itself valid is never newer. Otherwise any one test suffices:
     * a newer version name, an installed version below the update's minimum, or a larger version
     * code. Example: installed code 41 and remote code 42 count as newer even if the names match;
     * a non-numeric remote code just fails its own test.
     */
    private static boolean isNewerThanInstalled(Object managerInstance,
                                                Class<?> manager,
                                                Object update) throws Exception {
        Class<?> updateClass = update.getClass();
        Object validObject = updateClass.getMethod("isValid").invoke(update);
        boolean valid = validObject instanceof Boolean && (Boolean) validObject;
        if (!valid) return false;
        String remoteVersionName = (String) updateClass.getMethod("getVersion").invoke(update);
        String minimumVersion = (String) updateClass.getMethod("getMinimumVersion").invoke(update);
        Object remoteVersionCodeObject = updateClass.getMethod("getVersionCode").invoke(update);
        // String.valueOf turns a null installed name into the text null before it is compared.
        String installedVersionName = String.valueOf(
                manager.getMethod("getInstalledVersionName").invoke(managerInstance));
        long installedVersionCode = ((Number) manager.getMethod("getInstalledVersionCode")
                .invoke(managerInstance)).longValue();
        Class<?> helper = Class.forName(
                "com.zendavex.br.network.ota.AppUpdateVersion");
        Object instance = helper.getField("INSTANCE").get(null);
        boolean newerByName = Boolean.TRUE.equals(helper.getMethod(
                "isNewer", String.class, String.class)
                .invoke(instance, remoteVersionName, installedVersionName));
        boolean belowMinimum = Boolean.TRUE.equals(helper.getMethod(
                "isBelowMinimum", String.class, String.class)
                .invoke(instance, installedVersionName, minimumVersion));
        boolean newerByCode = remoteVersionCodeObject instanceof Number
                && ((Number) remoteVersionCodeObject).longValue() > installedVersionCode;
        return newerByName || belowMinimum || newerByCode;
    }

    /**
     * Opens the network protection picker, logging instead of throwing if it fails.
     */
    public static void onAccountNetworkProtection(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            NetworkProtectionController.show(activity);
        } catch (Throwable error) {
            Log.w(TAG, "network protection picker failed", error);
        }
    }

    /**
     * Three independent resume steps, each in its own try so one failure does not skip the rest:
     * the install-permission prompt, arming the OTA home offer, then the channel report notifier.
     */
    public static void onMainResume(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        try {
            Class<?> prompt = Class.forName("com.zendavex.br.ui.InstallPermissionPrompt");
            // Invoked with a null receiver, so maybeAsk is called as a static method.
            prompt.getMethod("maybeAsk", Activity.class).invoke(null, activity);
        } catch (Throwable error) {
            Log.w(TAG, "InstallPermissionPrompt failed", error);
        }

        try {
            com.zendavex.br.inject.OtaHomeOffer.arm(activity);
            Log.i(TAG, "onMainResume -> OtaHomeOffer.arm");
        } catch (Throwable error) {
            Log.w(TAG, "OtaHomeOffer.arm failed", error);
        }

        try {
            com.zendavex.br.inject.ChannelReportResolvedNotifier.onMainResume(activity);
        } catch (Throwable error) {
            Log.w(TAG, "ChannelReportResolvedNotifier failed", error);
        }
    }
}
