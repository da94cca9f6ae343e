package com.zendavex.br.inject;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Sai de verdade quando o utilizador vai para o launcher (Início) OU a tela
 * desliga com o app em segundo plano.
 *
 * <ul>
 *   <li>Lê o topo das tasks via ActivityManager.getAppTasks() (não depende só de
 *       contadores de Activity).</li>
 *   <li>CHECK com carência quando todas as Activities param.</li>
 *   <li>Processo em primeiro plano como sinal adicional antes de encerrar.</li>
 * </ul>
 *
 * Quando NÃO encerra (mantém o app vivo): protetor de tela, proteção de boot,
 * tela externa aberta recentemente ou outro pacote no topo da task.
 */
public final class AppBackgroundExit {

    private static final String TAG = "XPlayExit";

    /** Pequena carência após TODAS as Activities receberem stop (cobre transição de foco). */
    private static final long GRACE_MS = 450L;

    /** Carência maior quando a Activity parada é a intro/loading de boot. */
    private static final long BOOT_ACTIVITY_GRACE_MS = 2_500L;

    /** Janela de proteção contada a partir do primeiro start. */
    private static final long BOOT_PROTECT_MS = 15_000L;

    /** Extensão de proteção aplicada por {@link #extendBootProtect()}. */
    private static final long BOOT_PROTECT_HEAVY_MS = 45_000L;

    /** Abriu tela externa recentemente → NÃO encerra ao ir pro Início. */
    private static final long EXTERNAL_WINDOW_MS = 10_000L;

    /** Fim da proteção estendida (uptime). */
    private static volatile long bootProtectUntilMs;

    /** Quando a tela externa foi aberta (uptime). */
    private static volatile long externalAt;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static boolean exemptEpisode;
    private static int started;
    private static boolean everStarted;
    private static volatile boolean installed;
    private static volatile boolean dreaming;
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static Context appCtx;
    private static volatile long firstStartAt;

    /** Quantos rechecks consecutivos toleramos antes de desistir. */
    private static final int MAX_FLICKER_RETRIES = 2;
    private static int flickerRetries;

    private static final Runnable CHECK = new Runnable() {
        @Override
        public void run() {
            if (started > 0 || !everStarted) return;

            if (exemptEpisode) {
                Log.i(TAG, "exempt ativo — ignora este CHECK");
                return;
            }

            if (dreaming) {
                Log.i(TAG, "segundo plano por protetor de tela — mantém");
                exemptEpisode = true;
                return;
            }

            long now = SystemClock.uptimeMillis();
            if (inBootProtect(now)) {
                long bootEnd = Math.max(
                        firstStartAt + BOOT_PROTECT_MS,
                        bootProtectUntilMs);
                long retryIn = (bootEnd - now) + 200L;
                Log.i(TAG, "boot grace — mantém (retry " + retryIn);
                MAIN.removeCallbacks(this);
                MAIN.postDelayed(this, Math.max(400L, retryIn));
                return;
            }

            if (now - externalAt < EXTERNAL_WINDOW_MS || foreignOnTop()) {
                Log.i(TAG, "segundo plano por tela externa aberta pelo app — mantém");
                exemptEpisode = true;
                return;
            }

            // Todas as activities pararam, mas o processo ainda parece em primeiro
            // plano: recheca em meio-segundo antes de desistir.
            if (flickerRetries < MAX_FLICKER_RETRIES && processLooksForeground()) {
                flickerRetries++;
                Log.i(TAG, "possível pisca de foco — recheck " + flickerRetries + "/" + MAX_FLICKER_RETRIES);
                MAIN.removeCallbacks(this);
                MAIN.postDelayed(this, 500L);
                return;
            }
            flickerRetries = 0;
            shutdown("app saiu da tela");
        }
    };

    private AppBackgroundExit() {}

    public static void install(Context context) {
        if (installed || context == null) return;
        if (PerfFlags.legacy("bgexit")) return;

        Context app = context.getApplicationContext();
        if (!(app instanceof Application)) return;
        installed = true;
        appCtx = app;
        ((Application) app).registerActivityLifecycleCallbacks(new Callbacks());
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DREAMING_STARTED);
            filter.addAction(Intent.ACTION_DREAMING_STOPPED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            app.registerReceiver(new ScreenReceiver(), filter);
        } catch (Throwable t) {
            Log.w(TAG, "receiver: " + t.getMessage());
        }
    }

    /** Chamar ao abrir uma tela externa. */
    public static void noteExternalLaunch() {
        externalAt = SystemClock.uptimeMillis();
    }

    /** userLeaveHint — tecla Home. */
    public static void onUserLeaveHint(Activity activity) {
        if (!installed || activity == null) return;
        if (PerfFlags.legacy("bgexit")) return;
        if (activity.isChangingConfigurations()) return;

        long now = SystemClock.uptimeMillis();
        if (inBootProtect(now)) {
            Log.i(TAG, "userLeave no boot grace — agenda CHECK");
            MAIN.removeCallbacks(CHECK);
            long bootEnd = Math.max(firstStartAt + BOOT_PROTECT_MS, bootProtectUntilMs);
            MAIN.postDelayed(CHECK, Math.max(400L, bootEnd - now + 200L));
            return;
        }

        if (now - externalAt < EXTERNAL_WINDOW_MS || foreignOnTop()) {
            Log.i(TAG, "userLeave com tela externa — mantém");
            return;
        }

        // Aguarda o stop chegar; se alguma Activity voltou a iniciar, não encerra.
        if (dreaming) return;
        MAIN.removeCallbacks(CHECK);
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (started > 0) return;
                shutdown("tecla Home / userLeaveHint");
            }
        }, 350L);
    }

    /**
     * Estende a janela onde userLeaveHint / todas-stop-paradas NÃO encerram o app.
     * Idempotente: só aumenta o tempo.
     */
    public static void extendBootProtect() {
        long now = SystemClock.uptimeMillis();
        if (firstStartAt <= 0L) firstStartAt = now;
        bootProtectUntilMs = Math.max(bootProtectUntilMs, now + BOOT_PROTECT_HEAVY_MS);
        Log.i(TAG, "boot protect estendido +" + BOOT_PROTECT_HEAVY_MS + "ms");
    }

    private static boolean inBootProtect(long now) {
        if (bootProtectUntilMs > 0L && now < bootProtectUntilMs) return true;
        return firstStartAt > 0L && (now - firstStartAt) < BOOT_PROTECT_MS;
    }

    /** Verifica se alguma task do app tem Activity de outro pacote no topo. */
    private static boolean foreignOnTop() {
        try {
            ActivityManager am = (ActivityManager) appCtx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks == null || tasks.isEmpty()) return false;
            String myPkg = appCtx.getPackageName();
            for (ActivityManager.AppTask task : tasks) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                ComponentName top = info.topActivity;
                if (top != null && !myPkg.equals(top.getPackageName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // Falha na leitura: trata como "não há externa".
        }
        return false;
    }

    /** Verifica se o processo do app ainda está com importância de primeiro plano. */
    private static boolean processLooksForeground() {
        try {
            ActivityManager am = (ActivityManager) appCtx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null || appCtx == null) return false;
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) return false;
            int myPid = android.os.Process.myPid();
            String myPkg = appCtx.getPackageName();
            for (ActivityManager.RunningAppProcessInfo rp : list) {
                if (rp == null) continue;
                if (rp.pid != myPid && (rp.processName == null || !rp.processName.equals(myPkg))) continue;
                if (rp.pid != myPid && !myPkg.equals(rp.processName)) continue;
                return rp.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Intro/loading de boot. */
    private static boolean isBootBridgeActivity(Activity activity) {
        if (activity == null) return false;
        try {
            String cls = activity.getClass().getName();
            return cls.contains("IntroVideo") || cls.contains("LoadingActivity");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static long stopGraceMs(Activity activity) {
        if (isBootBridgeActivity(activity)) return BOOT_ACTIVITY_GRACE_MS;
        // FireStick / low-end: carência um pouco maior.
        try {
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isLowEnd()) {
                return GRACE_MS + 100L;
            }
        } catch (Throwable ignored) {}
        return GRACE_MS;
    }

    private static void shutdown(String reason) {
        Log.i(TAG, "encerrando processo: " + reason);
        Activity activity = lastActivity.get();
        if (activity != null) {
            try {
                Field f = activity.getClass().getDeclaredField("playerHolder");
                f.setAccessible(true);
                Object holder = f.get(activity);
                if (holder != null) {
                    java.lang.reflect.Method release = holder.getClass().getMethod("release");
                    release.invoke(holder);
                }
            } catch (Throwable ignored) {}
            try {
                activity.finishAndRemoveTask();
            } catch (Throwable ignored) {}
        }
        // Mesmo se não houver Activity viva, finaliza todas as tasks do app
        // para que o próximo "abrir" suba do zero.
        try {
            ActivityManager am = (ActivityManager) appCtx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                for (ActivityManager.AppTask t : am.getAppTasks()) {
                    try { t.finishAndRemoveTask(); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityResumed(Activity activity) {
            lastActivity = new WeakReference<>(activity);
        }
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
            everStarted = true;
            if (firstStartAt == 0L) firstStartAt = SystemClock.uptimeMillis();
            exemptEpisode = false;
            flickerRetries = 0;
            lastActivity = new WeakReference<>(activity);
            MAIN.removeCallbacks(CHECK);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (started > 0) started--;
            if (started > 0 || activity.isChangingConfigurations()) return;
            // Novo episódio de "tudo parado" — reseta a flag que mantinha a anterior.
            exemptEpisode = false;
            flickerRetries = 0;
            MAIN.removeCallbacks(CHECK);
            MAIN.postDelayed(CHECK, stopGraceMs(activity));
        }
    }

    private static final class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
                dreaming = true;
            } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                dreaming = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                dreaming = false;
                if (started == 0 && everStarted) {
                    long now = SystemClock.uptimeMillis();
                    if (inBootProtect(now)) {
                        Log.i(TAG, "tela off no boot grace — mantém");
                        return;
                    }
                    shutdown("tela desligada com app em segundo plano");
                }
            }
        }
    }
}
