/*
 * Shows a full-screen drawable on a black, focusable root, then opens either a loading screen or a
 * login screen, depending on whether login data is stored. With stored login the auto-advance
 * timer starts at once, and the storage and install permission prompts are only posted to run
 * afterwards. Without stored login, the storage prompt and then the install prompt must complete
 * before the timer starts. A click, the listed keys and the timer all end in goNext, whose
 * finished flag lets only the first of them navigate. Helper classes from other packages are
 * reached by reflection, and when a call fails the flow logs it and continues.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Banner de abertura.
 *
 *  - Mostra o drawable intro_banner em tela cheia e avança automaticamente.
 *  - Botão OK / clique avança imediatamente sem esperar nada.
 *  - Decisão login vs loading acontece AQUI:
 *      • Conta salva → startWarmupPublic no Application + LoadingActivity.
 *      • Sem conta → LoginActivity.
 */
public final class IntroVideoActivity extends Activity {

    private static final String TAG = "XPlayIntro";
    /** Padrão: sem conta salva em aparelho normal. */
    private static final long BANNER_MS = 2800L;
    /** Conta salva ou aparelho lento (não ambos). */
    private static final long BANNER_MS_FAST = 1200L;
    /** Conta salva em aparelho lento. */
    private static final long BANNER_MS_LOW = 1000L;

    /**
     * Set once by goNext; beginIntroBanner and goNext both stop when it is true, so a late prompt
     * callback or a second key press cannot start another navigation.
     */
    private boolean finished;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks cancels exactly the pending auto-advance.
     */
    private final Runnable autoNext = new Runnable() {
        @Override public void run() { goNext(); }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 31 and later, this removes the system splash view as soon as it exits, instead of
        // letting its exit animation play over the banner.
        dismissSystemSplash();

        try {
            // Window features must be requested before setContentView; any failure here is ignored
            // and the banner is still shown.
            requestWindowFeature(1);
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {}

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // Clickable and focusable so the root receives taps and also takes the initial focus for
        // key events.
        root.setClickable(true);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        ImageView banner = new ImageView(this);
        // CENTER_CROP: banner horizontal cobre tela fullscreen; sobras top/bottom cortadas.
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.setAdjustViewBounds(false);
        try {
            // Looked up by name, so a missing drawable only logs a warning; the same image is also
            // set as the window background.
            int resId = getResources().getIdentifier(
                    "intro_banner", "drawable", getPackageName());
            if (resId != 0) {
                banner.setImageResource(resId);
                // Mesmo drawable como fundo da janela.
                try { getWindow().setBackgroundDrawableResource(resId); } catch (Throwable ignored) {}
            } else {
                Log.w(TAG, "intro_banner drawable missing");
            }
        } catch (Throwable t) {
            Log.w(TAG, "banner load fail: " + t.getMessage());
        }
        root.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER));
        setContentView(root);

        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { goNext(); }
        });
        root.requestFocus();

        // Stored login: the timer starts immediately, and the permission prompts run on a later
        // main-loop pass without holding back navigation.
        if (hasSavedAccount()) {
            beginIntroBanner();
            mainHandler.post(new Runnable() {
                @Override public void run() { askInstallThenIntroQuiet(); }
            });
            return;
        }
        // No stored login: navigation waits for the storage prompt, whose callback runs the
        // install prompt, whose callback starts the timer. If the storage prompt cannot be
        // invoked, the install step runs directly.
        try {
            Class<?> prompt = Class.forName(
                    "com.zendavex.br.ui.StoragePermissionPrompt");
            prompt.getMethod("askBeforeContinue", Activity.class, Runnable.class)
                    .invoke(null, IntroVideoActivity.this,
                            new Runnable() { @Override public void run() { askInstallThenIntro(); } });
        } catch (Throwable t) {
            Log.w(TAG, "storage perm gate skip: " + t.getMessage());
            askInstallThenIntro();
        }
    }

    /**
     * Same storage-then-install prompt chain as the no-login path, but nothing waits on it: the
     * final callback does nothing and every reflection failure is swallowed without logging.
     */
    private void askInstallThenIntroQuiet() {
        try {
            Class<?> prompt = Class.forName(
                    "com.zendavex.br.ui.StoragePermissionPrompt");
            prompt.getMethod("askBeforeContinue", Activity.class, Runnable.class)
                    .invoke(null, IntroVideoActivity.this, new Runnable() {
                        @Override public void run() {
                            try {
                                Class<?> ip = Class.forName(
                                        "com.zendavex.br.ui.InstallPermissionPrompt");
                                ip.getMethod("askBeforeContinue", Activity.class, Runnable.class)
                                        .invoke(null, IntroVideoActivity.this,
                                                new Runnable() { @Override public void run() { } });
                            } catch (Throwable ignored) { }
                        }
                    });
        } catch (Throwable ignored) { }
    }

    /**
     * Shows the install prompt and starts the banner timer from its callback; if the prompt cannot
     * be invoked, the timer starts directly so the flow still continues.
     */
    private void askInstallThenIntro() {
        try {
            Class<?> prompt = Class.forName(
                    "com.zendavex.br.ui.InstallPermissionPrompt");
            prompt.getMethod("askBeforeContinue", Activity.class, Runnable.class)
                    .invoke(null, IntroVideoActivity.this,
                            new Runnable() { @Override public void run() { beginIntroBanner(); } });
        } catch (Throwable t) {
            Log.w(TAG, "install perm gate skip: " + t.getMessage());
            beginIntroBanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        try {
            Class<?> prompt = Class.forName(
                    "com.zendavex.br.ui.StoragePermissionPrompt");
            Object r = prompt.getMethod(
                    "onRequestPermissionsResult", int.class, String[].class, int[].class)
                    .invoke(null, requestCode, permissions, grantResults);
            // A true result means the storage prompt handled this request; any other result,
            // including an exception or a non-Boolean value, goes to the default handler.
            if (r instanceof Boolean && (Boolean) r) return;
        } catch (Throwable ignored) { }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void beginIntroBanner() {
        if (finished || isFinishing()) {
            return;
        }
        // Removing first keeps only one pending auto-advance even if this method is called more
        // than once.
        mainHandler.removeCallbacks(autoNext);
        long ms = bannerDurationMs();
        Log.i(TAG, "banner ms=" + ms);
        mainHandler.postDelayed(autoNext, ms);
    }

    private long bannerDurationMs() {
        boolean saved = false;
        try { saved = hasSavedAccount(); } catch (Throwable ignored) {}
        boolean low = false;
        try {
            UiPerfMode.init(this);
            low = UiPerfMode.isLowEnd() || UiPerfMode.isUserPerfMode();
        } catch (Throwable ignored) {}
        // Low means a low-end device or the user's performance mode. Low with stored login gives
        // 1000 ms, neither condition gives 2800 ms, and exactly one gives 1200 ms. A failed check
        // counts as false, so errors lean toward the longer banner.
        if (low && saved) {
            return BANNER_MS_LOW;
        }
        if (!low && !saved) {
            return BANNER_MS;
        }
        return BANNER_MS_FAST;
    }

    @SuppressWarnings("unchecked")
    private void dismissSystemSplash() {
        // getSplashScreen exists only from API 31, so older devices skip this step.
        if (Build.VERSION.SDK_INT < 31) {
            return;
        }
        try {
            Object splashScreen = getClass().getMethod("getSplashScreen").invoke(this);
            if (splashScreen == null) {
                return;
            }
            Class<?> listenerClass = Class.forName(
                    "android.window.SplashScreen$OnExitAnimationListener");
            // A dynamic proxy implements the listener interface. When onSplashScreenExit arrives,
            // it calls remove on the splash view passed as the first argument, which takes the
            // splash off the screen at once with no exit animation.
            Object listener = java.lang.reflect.Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[] { listenerClass },
                    new java.lang.reflect.InvocationHandler() {
                        @Override public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                            if ("onSplashScreenExit".equals(method.getName())
                                    && args != null && args.length > 0) {
                                try {
                                    Object view = args[0];
                                    view.getClass().getMethod("remove").invoke(view);
                                } catch (Throwable ignored) {}
                            }
                            return null;
                        }
                    });
            splashScreen.getClass().getMethod("setOnExitAnimationListener", listenerClass)
                    .invoke(splashScreen, listener);
        } catch (Throwable e) {
            Log.d(TAG, "splash dismiss skip: " + e.getMessage());
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Confirm-type keys advance, and so do Back and Escape, so Back opens the next screen
        // instead of only finishing this activity.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            goNext();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onResume() {
        super.onResume();
        try {
            // Notifies the install prompt each time the activity resumes; failures are ignored.
            Class.forName("com.zendavex.br.ui.InstallPermissionPrompt")
                    .getMethod("onHostResume", Activity.class)
                    .invoke(null, IntroVideoActivity.this);
        } catch (Throwable ignored) { }
    }

    @Override protected void onDestroy() {
        // Cancels the pending auto-advance so the timer cannot call goNext after the activity is
        // destroyed.
        mainHandler.removeCallbacks(autoNext);
        super.onDestroy();
    }

    private void goNext() {
        // The guard and the flag allow a single navigation even when a tap, a key and the timer
        // fire close together; all three callers run on the main thread, so a plain boolean is
        // enough.
        if (finished || isFinishing()) return;
        finished = true;
        mainHandler.removeCallbacks(autoNext);
        try {
            Intent i = new Intent();
            // Login state is checked again at this point instead of reusing the result from
            // onCreate.
            if (hasSavedAccount()) {
                Log.i(TAG, "conta salva → LoadingActivity");
                // Warm-up starts on the application context before the loading screen opens, and a
                // failure here does not block navigation.
                try { BootFastHelper.startWarmupPublic(getApplicationContext()); } catch (Throwable ignored) {}
                i.setClassName(IntroVideoActivity.this, "com.zendavex.br.ui.LoadingActivity");
            } else {
                Log.i(TAG, "sem conta → LoginActivity");
                i.setClassName(IntroVideoActivity.this, "com.zendavex.br.ui.LoginActivity");
            }
            // With NEW_TASK and CLEAR_TOP, if the target is already in the back stack, the
            // activities above it are cleared.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Throwable t) {
            Log.e(TAG, "open next fail: " + t.getMessage(), t);
        }
        // Runs even when starting the next screen failed, so this screen does not stay open after
        // goNext.
        try { finish(); } catch (Throwable ignored) {}
    }

    private boolean hasSavedAccount() {
        try {
            // First source: the application class's static instance and its preferences object,
            // queried by reflection, with the application context as receiver when instance is
            // null. Either flag being true counts as stored login.
            Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
            Object inst = appCls.getField("instance").get(null);
            if (inst == null) inst = getApplicationContext();
            Object prefs = appCls.getMethod("getPrefs").invoke(inst);
            if (prefs != null) {
                Boolean has = (Boolean) prefs.getClass().getMethod("hasStoredLogin").invoke(prefs);
                Boolean cred = (Boolean) prefs.getClass().getMethod("hasCredentials").invoke(prefs);
                if (Boolean.TRUE.equals(has) || Boolean.TRUE.equals(cred)) return true;
            }
        } catch (Throwable t) { Log.w(TAG, "prefs check: " + t.getMessage()); }
        // Fallback when the first source is missing, throws or reports false: read LoginPrefs
        // directly. A blank user_name falls back to username; for example, user_name "  " with
        // username "x" and a non-blank password returns true.
        try {
            SharedPreferences sp =
                    getSharedPreferences("LoginPrefs", MODE_PRIVATE);
            String u = sp.getString("user_name", null);
            if (u == null || u.trim().isEmpty()) {
                u = sp.getString("username", null);
            }
            String p = sp.getString("password", null);
            return (u != null && !u.trim().isEmpty()
                    && p != null && !p.trim().isEmpty());
        } catch (Throwable t) {
            Log.w(TAG, "LoginPrefs fallback: " + t.getMessage());
        }
        return false;
    }
}
