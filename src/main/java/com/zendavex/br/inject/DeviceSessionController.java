/*
 * Gates entry to the app on a server-side claim of a device slot for the current user, then keeps
 * that claim alive with a periodic heartbeat. gateThen resolves the user and runs claimNow on the
 * single IO executor. It stores the returned session token in private preferences and posts the
 * outcome to the main thread: proceed, show the device-limit dialog, proceed anyway on a network
 * error, or show a toast and stop. In the limit dialog the user disconnects a listed device, which
 * sends a kick and then a fresh claim; cancelling clears the stored session and goes to login. The
 * heartbeat reuses the stored token, and when the server reports this device as kicked it clears
 * the token and shows a dialog that leads to login.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavex.br.inject.DeviceSessionApiClient.DeviceInfo;
import com.zendavex.br.inject.DeviceSessionApiClient.Result;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Boot gate for device-limit enforcement.
 */
public final class DeviceSessionController {

    private static final String TAG = "DeviceSession";
    private static final String PREFS = "xplay_device_session";
    private static final String KEY_TOKEN = "session_token";
    private static final String KEY_USER = "username";
    /**
     * Pause between iterations of the background heartbeat loop (15 seconds).
     */
    private static final long HEARTBEAT_MS = 15_000L;
    /**
     * Handler on the main looper. Network work runs off the main thread, so dialogs, toasts and
     * most onAllowed calls are posted through here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs claims, kicks, releases and one-off heartbeats in submission order,
     * so a release queued after a claim runs only after that claim finishes.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * True while a heartbeat loop should keep going. startHeartbeat flips it with compareAndSet,
     * so only the caller that sees false spawns a thread.
     */
    private static final AtomicBoolean heartbeatRunning = new AtomicBoolean(false);
    /**
     * Each loop captures the value it was started with and exits once the value changes. Example:
     * loop A runs with 1; stop then start bumps the value to 2 and spawns loop B; A wakes, finds 2
     * != 1 and ends, so only B keeps running.
     */
    private static final AtomicInteger heartbeatGen = new AtomicInteger(0);
    /**
     * Held weakly so that a finished activity is not kept alive. It is read again on the main
     * thread when a kick has to be shown.
     */
    private static volatile WeakReference<Activity> heartbeatActivity = new WeakReference<>(null);
    /**
     * Application context captured by startHeartbeat. heartbeatOnce prefers it over the activity
     * reference.
     */
    private static volatile Context appContext;
    /**
     * Shown in the kicked dialog when the server sends no message of its own.
     */
    private static final String MSG_KICKED =
        "Sua conta foi desconectada neste aparelho por outro dispositivo. Faça login novamente.";

    /**
     * Only static members are used, so no instances are created.
     */
    private DeviceSessionController() {}

    /**
     * Calls onAllowed only when the claim succeeds, fails through a network error, or is resolved
     * in the limit dialog. A rejected claim shows a toast and never calls it. A null activity or
     * callback returns without doing anything.
     */
    public static void gateThen(final Activity activity, String username, final Proceed onAllowed) {
        if (activity == null || onAllowed == null) return;

        // A non-blank username argument wins after trimming. Otherwise resolveUsername is tried,
        // and any exception from it leaves the user empty.
        String fallbackUser = username != null ? username.trim() : "";
        if (fallbackUser.isEmpty()) {
            try {
                String resolved = resolveUsername(activity);
                fallbackUser = resolved != null ? resolved.trim() : "";
            } catch (Throwable ignored) {}
        }
        final String user = fallbackUser;
        // With no user nothing can be claimed, so onAllowed runs at once on the calling thread
        // rather than being posted.
        if (user.isEmpty()) {
            Log.w(TAG, "gateThen: username vazio — fail-open");
            onAllowed.run();
            return;
        }

        Log.i(TAG, "gateThen claim user=" + user);
        // The claim is a blocking network call, so it runs on IO. The activity stays strongly
        // referenced until the task finishes.
        IO.execute(() -> {
            final Result result = claimNow(activity, user);
            // Stops here if the activity began finishing while the claim ran, so no callback or UI
            // reaches a dying activity.
            if (activity.isFinishing()) return;

            if (result != null && result.ok) {
                Log.i(TAG, "claim ok slots=" + result.slotsUsed + "/" + result.slotsMax);
                // The token is stored before proceeding so that heartbeatOnce can find it on its
                // next run.
                saveToken(activity, user, result.sessionToken);
                MAIN.post(() -> {
                    if (!activity.isFinishing()) onAllowed.run();
                });
                return;
            }

            // deviceLimit means the server refused because all slots are taken. result.devices
            // lists the devices that hold them, and the dialog is built from that list.
            if (result != null && result.deviceLimit) {
                Log.i(TAG, "claim device_limit devices=" + result.devices.size());
                MAIN.post(() -> {
                    if (activity.isFinishing()) return;
                    showLimitDialog(activity, user, result, onAllowed);
                });
                return;
            }

            // On a network error the app proceeds without saving a new token, so the heartbeat
            // works only with whatever token is already stored.
            if (result != null && result.networkError) {
                Log.w(TAG, "claim fail-open (rede) code=" + result.code
                    + " msg=" + result.message);
                MAIN.post(() -> {
                    if (!activity.isFinishing()) onAllowed.run();
                });
                return;
            }

            // Any other outcome, including a null result, blocks entry. Missing fields are logged
            // as "?", 0 and an empty message.
            Log.w(TAG, "claim bloqueado code="
                + (result != null ? result.code : "?")
                + " http=" + (result != null ? result.httpCode : 0)
                + " msg=" + (result != null ? result.message : ""));
            MAIN.post(() -> {
                if (activity.isFinishing()) return;
                try {
                    // Shows the server's message when it has one, otherwise a generic text. A
                    // failure to show the toast is swallowed.
                    Toast.makeText(activity,
                        (result != null && result.message != null && !result.message.isEmpty())
                            ? result.message
                            : "Não foi possível validar o limite de dispositivos.",
                        Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {}
            });
        });
    }

    /**
     * Frees this device's slot on the server and clears the local session. The application context
     * is used so the calling activity can go away while the task runs.
     */
    public static void releaseAsync(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        IO.execute(() -> {
            try {
                final String user = resolveUsername(app);
                final String deviceId = resolveDeviceId(app);
                // The release is sent only when both the user and the device id are known. The
                // finally block clears the stored session either way, even if the request throws.
                if (user != null && !user.isEmpty() && !deviceId.isEmpty()) {
                    DeviceSessionApiClient.release(user, deviceId);
                }
            } catch (Throwable t) {
                Log.w(TAG, "release: " + t.getMessage());
            } finally {
                clearToken(app);
            }
        });
    }

    /** Atalho: gate + {@link FirstBootGate#openAfterDeviceGate(Activity)}. */
    public static void gateThenOpenMain(final Activity activity) {
        // Resolves the username here; if it comes back empty, gateThen repeats the same lookup
        // before failing open.
        if (activity == null || activity.isFinishing()) return;
        String user = "";
        try {
            String resolved = resolveUsername(activity);
            user = resolved != null ? resolved : "";
        } catch (Throwable ignored) {}

        // Failures from FirstBootGate.openAfterDeviceGate are logged so they do not escape from
        // the posted main-thread callback.
        gateThen(activity, user, new Proceed() {
            @Override public void run() {
                try {
                    FirstBootGate.openAfterDeviceGate(activity);
                } catch (Throwable t) {
                    Log.w(TAG, "gateThenOpenMain: " + t.getMessage());
                }
            }
        });
    }

    /** Inicia heartbeat em background (idempotente). */
    public static void startHeartbeat(final Activity activity) {
        if (activity == null) return;
        // The context and activity are refreshed on every call, so a later kicked dialog targets
        // the most recent activity.
        appContext = activity.getApplicationContext();
        heartbeatActivity = new WeakReference<>(activity);
        // When a loop is already running, only one immediate heartbeat is queued on IO and no
        // second thread starts.
        if (!heartbeatRunning.compareAndSet(false, true)) {
            IO.execute(DeviceSessionController::heartbeatOnce);
            return;
        }
        // Its own thread: on IO the endless loop would hold every later claim (gateThen) back.
        final int gen = heartbeatGen.incrementAndGet();
        new Thread(() -> {
            // The loop runs until the flag clears or a newer generation starts; an interrupt
            // during sleep also ends it.
            while (heartbeatRunning.get() && heartbeatGen.get() == gen) {
                heartbeatOnce();
                try {
                    Thread.sleep(HEARTBEAT_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "xplay-heartbeat").start();
    }

    /**
     * Only clears the flag. A sleeping loop notices on its next check, which can be up to
     * HEARTBEAT_MS later, and the generation is left unchanged.
     */
    public static void stopHeartbeat() {
        heartbeatRunning.set(false);
    }

    /**
     * Sends one heartbeat request. It does nothing without a context, or when any of user, device
     * id or token is missing.
     */
    private static void heartbeatOnce() {
        Context ctx = appContext;
        Activity act = heartbeatActivity != null ? heartbeatActivity.get() : null;
        // Falls back to the activity's application context when appContext has not been set.
        if (ctx == null && act != null) ctx = act.getApplicationContext();
        if (ctx == null) return;
        try {
            String user = resolveUsername(ctx);
            String deviceId = resolveDeviceId(ctx);
            String token = loadToken(ctx);
            // After clearToken the token is null, so later iterations return here and send
            // nothing, even though the loop may still be running.
            if (user == null || user.isEmpty() || deviceId.isEmpty()
                    || token == null || token.isEmpty()) {
                return;
            }
            Result r = DeviceSessionApiClient.heartbeat(user, deviceId, token);
            // Only a kicked result leads to action; other results, including errors, are ignored
            // until the next beat.
            if (r != null && r.kicked) {
                Log.i(TAG, "heartbeat kicked — logout");
                // The token is cleared and the loop stopped before the UI step, so a later
                // iteration cannot trigger a second kicked dialog.
                clearToken(ctx);
                stopHeartbeat();
                final Activity target = act;
                final String msg = (r.message != null && !r.message.trim().isEmpty())
                    ? r.message.trim() : MSG_KICKED;
                // Runs on the main thread. The activity captured at request time is used if it is
                // alive; otherwise whatever heartbeatActivity holds at that moment.
                MAIN.post(() -> {
                    Activity live = target;
                    if (live == null || live.isFinishing()) {
                        live = heartbeatActivity != null ? heartbeatActivity.get() : null;
                    }
                    if (live != null && !live.isFinishing()) {
                        showKickedThenLogin(live, msg);
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "heartbeat: " + t.getMessage());
        }
    }

    /**
     * Shows a non-cancelable dialog, so the button is the only way out; the button dismisses it
     * and calls SessionAuthGate.kickToLogin. If building the dialog throws, a toast is shown and
     * kickToLogin runs at once.
     */
    private static void showKickedThenLogin(final Activity activity, final String message) {
        if (activity == null || activity.isFinishing()) return;
        try {
            final float density = activity.getResources().getDisplayMetrics().density;
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            // Scales to 18 dp but never drops below 14 px. At density 0.5, 18 × 0.5 = 9 becomes
            // 14; at density 2 it is 36.
            int pad = Math.max(14, Math.round(18 * density));
            card.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF12182A);
            bg.setCornerRadius(12 * density);
            bg.setStroke(Math.round(1.2f * density), 0x55F59E0B);
            card.setBackground(bg);

            TextView title = new TextView(activity);
            title.setText("Dispositivo desconectado");
            title.setTextColor(0xFFFFFFFF);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
            title.setGravity(Gravity.CENTER);
            card.addView(title);

            TextView body = new TextView(activity);
            body.setText(message != null && !message.isEmpty() ? message : MSG_KICKED);
            body.setTextColor(0xFFCBD5E1);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            body.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            bodyLp.topMargin = Math.round(10 * density);
            card.addView(body, bodyLp);

            Button btn = makeButton(activity, "Ir para o login", density, true);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.round(38 * density));
            btnLp.topMargin = Math.round(14 * density);
            card.addView(btn, btnLp);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { dialog.dismiss(); } catch (Throwable ignored) {}
                    SessionAuthGate.kickToLogin(activity);
                }
            });

            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // 42% of the screen width, capped at 320 dp, then raised to at least 260 dp below.
            // Example: 720 px at density 1 gives min(302, 320) = 302, and max(302, 260) = 302.
            int width = Math.min(Math.round(dm.widthPixels * 0.42f), Math.round(320 * density));
            dialog.setContentView(card,
                new FrameLayout.LayoutParams(Math.max(width, Math.round(260 * density)),
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            Window window = dialog.getWindow();
            if (window != null) {
                // The window fills the screen with a transparent background, so only the centered
                // card is drawn.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.show();
            // The button is set focusable, so giving it focus lets key navigation act on it right
            // away.
            btn.requestFocus();
        } catch (Throwable t) {
            Log.w(TAG, "showKickedThenLogin: " + t.getMessage());
            try {
                Toast.makeText(activity,
                    "Sua conta foi desconectada neste aparelho por outro dispositivo. Faça login novamente.",
                    Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
            SessionAuthGate.kickToLogin(activity);
        }
    }

    /**
     * Collects device id, MAC and device name and makes a blocking claim call, so it must run off
     * the main thread. An empty device id or MAC is still sent.
     */
    private static Result claimNow(Context context, String user) {
        String deviceId = resolveDeviceId(context);
        String mac = resolveMac(context);
        String deviceName = resolveDeviceName();
        return DeviceSessionApiClient.claim(user, deviceId, mac, deviceName);
    }

    /**
     * Builds the dialog on the main thread. It is cancelable, so back or an outside touch triggers
     * the cancel listener, which leads to login. If anything throws while building, onAllowed runs
     * and entry proceeds without the dialog.
     */
    private static void showLimitDialog(
            final Activity activity,
            final String username,
            final Result initialResult,
            final Proceed onAllowed) {
        try {
            final float density = activity.getResources().getDisplayMetrics().density;
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            // Set by whichever path resolves the dialog first: a successful kick-and-claim, a
            // replacement dialog, the cancel button or a cancel. It keeps the cancel paths from
            // sending the user to login after another path has already acted.
            final AtomicBoolean handled = new AtomicBoolean(false);

            // 38% of the screen width, where max(…, 1) guards against a zero width; capped at 320
            // dp, then raised to at least 260 dp. Example: 1280 px at density 1.5 gives min(486,
            // 480) = 480, and max(480, 390) = 480.
            int panelWidth = Math.min(Math.round(Math.max(activity.getResources().getDisplayMetrics().widthPixels, 1) * 0.38f), Math.round(320 * density));
            panelWidth = Math.max(panelWidth, Math.round(260 * density));

            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(0xCC000000);

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            int p = Math.max(12, Math.round(16 * density));
            card.setPadding(p, p, p, p);
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(0xFF12182A);
            cardBg.setCornerRadius(12 * density);
            cardBg.setStroke(Math.round(1.2f * density), 0x553B6CFF);
            card.setBackground(cardBg);

            TextView title = new TextView(activity);
            title.setText("Limite de dispositivos");
            title.setTextColor(0xFFFFFFFF);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
            title.setGravity(Gravity.CENTER);
            card.addView(title);

            TextView body = new TextView(activity);
            String msg = initialResult.message;
            body.setText(msg != null && !msg.trim().isEmpty() ? msg
                : "Sua conta já está ativa em 2 aparelhos. Desconecte um para continuar.");
            body.setTextColor(0xFFCBD5E1);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            body.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            bodyLp.topMargin = Math.round(8 * density);
            card.addView(body, bodyLp);

            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(false);
            LinearLayout deviceList = new LinearLayout(activity);
            deviceList.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(deviceList);
            LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            scrollLp.topMargin = Math.round(10 * density);
            card.addView(scroll, scrollLp);

            // Remembers the first row's button so initial focus can land on it.
            Button firstKick = null;
            List<DeviceInfo> devices = initialResult.devices;
            if (devices != null) {
                for (int i = 0; i < devices.size(); i++) {
                    final DeviceInfo device = devices.get(i);
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(Math.round(10 * density), Math.round(8 * density),
                        Math.round(10 * density), Math.round(8 * density));
                    GradientDrawable rowBg = new GradientDrawable();
                    rowBg.setColor(0xFF1A2238);
                    rowBg.setCornerRadius(8 * density);
                    row.setBackground(rowBg);
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The top margin is added only between rows, so the first row sits flush under
                    // the message.
                    if (i > 0) rowLp.topMargin = Math.round(6 * density);

                    TextView name = new TextView(activity);
                    name.setText(device.deviceName);
                    name.setTextColor(0xFFFFFFFF);
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    name.setTypeface(Typeface.DEFAULT_BOLD);
                    row.addView(name);

                    TextView mac = new TextView(activity);
                    String macText = device.mac;
                    // An empty MAC, or one starting with "00:00", is shown as unavailable instead
                    // of as a value.
                    if (macText == null || macText.isEmpty() || macText.startsWith("00:00")) {
                        macText = "MAC indisponível";
                    }
                    mac.setText(macText);
                    mac.setTextColor(0xFF94A3B8);
                    mac.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                    row.addView(mac);

                    final Button kick = makeButton(activity, "Desconectar", density, true);
                    LinearLayout.LayoutParams kickLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.round(36 * density));
                    kickLp.topMargin = Math.round(6 * density);
                    row.addView(kick, kickLp);
                    if (firstKick == null) firstKick = kick;

                    kick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabled while the request runs so repeated taps do not queue more
                            // kicks.
                            kick.setEnabled(false);
                            IO.execute(() -> {
                                // The kick result is only logged. The claim is retried regardless,
                                // and that retry alone decides what happens next.
                                Result kickR = DeviceSessionApiClient.kick(username, device.deviceId);
                                Log.i(TAG, "kick device=" + device.deviceId
                                    + " ok=" + (kickR != null && kickR.ok));
                                Result retry = claimNow(activity, username);
                                if (activity.isFinishing()) return;
                                if (retry != null && retry.ok) {
                                    saveToken(activity, username, retry.sessionToken);
                                    MAIN.post(() -> {
                                        handled.set(true);
                                        try { dialog.dismiss(); } catch (Throwable ignored) {}
                                        if (!activity.isFinishing()) onAllowed.run();
                                    });
                                } else if (retry != null && retry.deviceLimit) {
                                    MAIN.post(() -> {
                                        handled.set(true);
                                        try { dialog.dismiss(); } catch (Throwable ignored) {}
                                        showLimitDialog(activity, username, retry, onAllowed);
                                    });
                                } else {
                                    MAIN.post(() -> {
                                        kick.setEnabled(true);
                                        try {
                                            Toast.makeText(activity,
                                                "Não foi possível entrar. Tente novamente.",
                                                Toast.LENGTH_LONG).show();
                                        } catch (Throwable ignored) {}
                                    });
                                }
                            });
                        }
                    });

                    deviceList.addView(row, rowLp);
                }
            }

            // The cancel button and the cancel listener both go through handled.compareAndSet, so
            // abortLimitToLogin runs at most once.
            Button cancel = makeButton(activity, "Cancelar", density, false);
            LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(36 * density));
            cancelLp.topMargin = Math.round(10 * density);
            card.addView(cancel, cancelLp);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!handled.compareAndSet(false, true)) return;
                    try { dialog.dismiss(); } catch (Throwable ignored) {}
                    abortLimitToLogin(activity);
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (!handled.compareAndSet(false, true)) return;
                    abortLimitToLogin(activity);
                }
            });

            root.addView(card,
                new FrameLayout.LayoutParams(panelWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.show();
            if (firstKick != null) firstKick.requestFocus();
            else cancel.requestFocus();
        } catch (Throwable t) {
            Log.e(TAG, "showLimitDialog", t);
            onAllowed.run();
        }
    }

    /**
     * Clears the stored session and sends the user to login. If SessionAuthGate.kickToLogin
     * throws, it starts the login activity by class name in a fresh task with force_login set,
     * then finishes the current activity.
     */
    private static void abortLimitToLogin(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        Log.i(TAG, "limit cancel → login");
        try { clearToken(activity); } catch (Throwable ignored) {}
        try {
            SessionAuthGate.kickToLogin(activity);
        } catch (Throwable t) {
            Log.w(TAG, "abortLimitToLogin: " + t.getMessage());
            try {
                Intent i = new Intent();
                i.setClassName(activity, "com.zendavex.br.ui.LoginActivity");
                i.putExtra("force_login", true);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(i);
                activity.finish();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * StateListDrawable uses the first state that matches. The focused entry therefore comes
     * before the empty state set, which matches everything; reversing them would hide the focus
     * style. Primary buttons are blue, the others slate.
     */
    private static Button makeButton(Activity activity, String text, float density, boolean primary) {
        Button b = new Button(activity);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        b.setTextColor(0xFFFFFFFF);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(10 * density);
        normal.setColor(primary ? 0xFF2563EB : 0xFF334155);
        GradientDrawable focused = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            primary
                ? new int[] { 0xFF2E6BFF, 0xFF2563EB }
                : new int[] { 0xFF475569, 0xFF64748B });
        focused.setCornerRadius(10 * density);
        focused.setStroke(Math.round(2 * density), 0xFF60A5FA);
        StateListDrawable st = new StateListDrawable();
        st.addState(new int[] { android.R.attr.state_focused }, focused);
        st.addState(new int[] {}, normal);
        b.setBackground(st);
        return b;
    }

    /**
     * Writes the user and the token together; null values are stored as "", which heartbeatOnce
     * treats as no token. apply() writes asynchronously.
     */
    private static void saveToken(Context context, String username, String token) {
        if (context == null) return;
        context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER, username != null ? username : "")
            .putString(KEY_TOKEN, token != null ? token : "")
            .apply();
    }

    /**
     * Returns null when no token was saved or after clearToken.
     */
    private static String loadToken(Context context) {
        if (context == null) return null;
        return context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null);
    }

    /**
     * Wipes the whole preferences file, including the saved username, so the last fallback in
     * resolveUsername then yields null.
     */
    private static void clearToken(Context context) {
        if (context == null) return;
        context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();
    }

    /**
     * Order of lookup: app prefs getUsername, then getSession().getUsername(), then LoginPrefs
     * "user_name", then the username saved by saveToken. The last one is returned untrimmed.
     * Reflection failures are logged and fall through to the next source; null when nothing is
     * found.
     */
    static String resolveUsername(Context context) {
        try {
            Object prefs = prefsOf(context);
            if (prefs != null) {
                Object username = prefs.getClass().getMethod("getUsername").invoke(prefs);
                if (username instanceof String && !((String) username).trim().isEmpty()) {
                    return ((String) username).trim();
                }
                Object session = prefs.getClass().getMethod("getSession").invoke(prefs);
                if (session != null) {
                    Object sessionUsername = session.getClass().getMethod("getUsername").invoke(session);
                    if (sessionUsername instanceof String && !((String) sessionUsername).trim().isEmpty()) {
                        return ((String) sessionUsername).trim();
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "resolveUsername prefs: " + t.getMessage());
        }
        try {
            String saved = context.getApplicationContext()
                .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                .getString("user_name", null);
            if (saved != null && !saved.trim().isEmpty()) return saved.trim();
        } catch (Throwable ignored) {}
        try {
            return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_USER, null);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Tries app prefs getDeviceId, then LoginPrefs "device_uuid_v1". Returns "" rather than null,
     * and callers rely on this by calling isEmpty without a null check.
     */
    static String resolveDeviceId(Context context) {
        try {
            Object prefs = prefsOf(context);
            if (prefs != null) {
                Object deviceId = prefs.getClass().getMethod("getDeviceId").invoke(prefs);
                if (deviceId instanceof String && !((String) deviceId).trim().isEmpty()) {
                    return ((String) deviceId).trim();
                }
            }
        } catch (Throwable ignored) {}
        try {
            String saved = context.getApplicationContext()
                .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                .getString("device_uuid_v1", null);
            if (saved != null && !saved.trim().isEmpty()) return saved.trim();
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Calls a MAC helper class loaded by name through reflection. A failure or a non-string result
     * gives "".
     */
    static String resolveMac(Context context) {
        try {
            Class<?> helper = Class.forName("com.zendavex.br.util.DeviceMacHelper");
            Object mac = helper.getMethod("getMacAddress", Context.class).invoke(null, context);
            return mac instanceof String ? ((String) mac).trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Avoids repeating the manufacturer: manufacturer "Acme" with model "Acme Box 4" gives "Acme
     * Box 4", while model "TV-9" gives "Acme TV-9". If only one of the two is set, that one is
     * used; if both are blank, a generic label is returned.
     */
    static String resolveDeviceName() {
        try {
            String model = Build.MODEL != null ? Build.MODEL.trim() : "";
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
            if (!model.isEmpty() && !manufacturer.isEmpty()) {
                return model.toLowerCase().contains(manufacturer.toLowerCase())
                    ? model : manufacturer + " " + model;
            }
            if (!model.isEmpty()) return model;
            if (!manufacturer.isEmpty()) return manufacturer;
        } catch (Throwable ignored) {}
        return "Dispositivo";
    }

    /**
     * Loads the application class by name. It first uses the application context if it is an
     * instance of that class, then a static "instance" field read via reflection. Returns null
     * when neither yields the prefs object.
     */
    private static Object prefsOf(Context context) {
        if (context == null) return null;
        try {
            Class<?> appClass = Class.forName("com.zendavex.br.XPlayApp");
            Context app = context.getApplicationContext();
            if (appClass.isInstance(app)) {
                return appClass.getMethod("getPrefs").invoke(app);
            }
        } catch (Throwable t) {
            Log.w(TAG, "prefsOf appCtx: " + t.getMessage());
        }
        try {
            Class<?> appClass = Class.forName("com.zendavex.br.XPlayApp");
            Field f = appClass.getDeclaredField("instance");
            f.setAccessible(true);
            Object inst = f.get(null);
            if (inst != null) {
                return appClass.getMethod("getPrefs").invoke(inst);
            }
        } catch (Throwable t) {
            Log.w(TAG, "prefsOf instance: " + t.getMessage());
        }
        return null;
    }

    /**
     * Runs when entry is allowed, usually on the main thread. It runs on the caller's thread when
     * the username is empty.
     */
    public interface Proceed {
        void run();
    }
}
