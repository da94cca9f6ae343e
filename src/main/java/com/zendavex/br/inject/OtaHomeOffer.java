package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Oferta OTA na Activity: cada {@link #arm} agenda três verificações
 * (3s, 8s, 15s) do update no painel e mostra o SystemUpdateDialog quando
 * houver um update a oferecer.
 */
public final class OtaHomeOffer {

    private static final String TAG = "XPlayOTA";

    private static final long T1_MS = 3000L;
    private static final long T2_MS = 8000L;
    private static final long T3_MS = 15000L;

    /** Chamadas a arm dentro deste intervalo são ignoradas; intervalo maior → re-arm. */
    private static final long ARM_DEBOUNCE_MS = 4000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Time of the last accepted arm. It starts at 0, so the first call passes once the device has
     * been up at least 4 s.
     */
    private static volatile long lastArmElapsedMs;

    private OtaHomeOffer() {}

    /** Agenda o ciclo 3s+8s+15s, salvo dentro do debounce. */
    public static void arm(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        long now = SystemClock.elapsedRealtime();
        // Calls within 4 s of the last accepted arm are dropped without rescheduling. Passes
        // already posted still run.
        if (now - lastArmElapsedMs < ARM_DEBOUNCE_MS) {
            Log.i(TAG, "Home OTA: arm ignorado (debounce)");
            return;
        }
        lastArmElapsedMs = now;
        Log.i(TAG, "Home OTA: armado (3s + 8s + 15s)");
        // Three independent passes, so a later one can still offer the update after an earlier
        // fetch fails.
        schedule(activity, T1_MS);
        schedule(activity, T2_MS);
        schedule(activity, T3_MS);
    }

    /**
     * The posted Runnable holds the Activity until it runs, up to 15 s later; runPass checks it
     * again.
     */
    private static void schedule(final Activity activity, long delayMs) {
        MAIN.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    runPass(activity);
                }
            },
            delayMs
        );
    }

    /** Executa um tick agora: re-fetch do painel e mostra o diálogo se houver update. */
    private static void runPass(final Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Home OTA: activity inválida no pass");
            return;
        }
        // Each pass gets its own thread for network and reflection work. Failures there are only
        // logged.
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        doFetchAndOffer(activity);
                    } catch (Throwable t) {
                        Log.w(TAG, "Home OTA: falha", t);
                    }
                }
            },
            "xplay-ota-home"
        ).start();
    }

    private static void doFetchAndOffer(final Activity activity) throws Exception {
        // The Kotlin companion is reached through its static "Companion" field; getInstance takes
        // a Context.
        Class<?> mgrUtil = Class.forName("com.zendavex.br.network.ota.AppUpdateManager");
        Object managerObj = mgrUtil.getField("Companion").get(null);
        Object manager = managerObj.getClass().getMethod("getInstance", Context.class).invoke(managerObj, activity);

        /* Limpa o estado de "dispensado" para o mesmo release poder voltar a ser oferecido. */
        mgrUtil.getMethod("clearDismissed").invoke(manager);

        Class<?> dtoCls = Class.forName("com.zendavex.br.network.ota.AppUpdateDto");

        /* Fetch remoto — fonte primária a cada tick. */
        Object latest = null;
        try {
            Class<?> apiCls = Class.forName("com.zendavex.br.network.ota.HttpAppUpdateApi");
            Object api = apiCls.getConstructor().newInstance();
            latest = apiCls.getMethod("fetchLatestUpdate").invoke(api);
        } catch (Throwable t) {
            Log.w(TAG, "Home OTA: fetch remoto falhou", t);
        }

        /* Fallback: cache local quando o fetch remoto não devolve nada. */
        if (latest == null) {
            try {
                Object cached = mgrUtil.getMethod("getCachedUpdate").invoke(manager);
                if (cached != null) {
                    latest = cached;
                    Log.i(TAG, "Home OTA: usando cache local");
                }
            } catch (Throwable t) {
                Log.w(TAG, "Home OTA: cache falhou", t);
            }
        }

        if (latest == null) {
            Log.i(TAG, "Home OTA: painel sem update ativo");
            return;
        }

        final Object update = latest;
        final Object versionFinal = dtoCls.getMethod("getVersion").invoke(update);
        Log.i(TAG, "Home OTA: remoto/cache version=" + versionFinal);

        // A null result would throw on unboxing and be logged by runPass.
        boolean shouldOffer = (Boolean) mgrUtil.getMethod("shouldOfferUpdate", dtoCls)
            .invoke(manager, update);
        if (!shouldOffer) {
            Log.i(TAG, "Home OTA: shouldOffer=false version=" + versionFinal);
            return;
        }

        /* Mostra o diálogo na thread principal; qualquer falha aqui só é registada. */
        MAIN.post(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fetch ran off the main thread, so the Activity is checked again
                        // before showing.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            Log.w(TAG, "Home OTA: Main destruída antes do show");
                            return;
                        }
                        Class<?> dialogCls = Class.forName("com.zendavex.br.ui.SystemUpdateDialog");
                        /* Se `showing` está true, já há um diálogo visível — não mostra outro. */
                        try {
                            Field showingF = dialogCls.getDeclaredField("showing");
                            showingF.setAccessible(true);
                            if (showingF.getBoolean(null)) {
                                Log.i(TAG, "Home OTA: diálogo já visível — pass ignorado");
                                return;
                            }
                        } catch (Throwable t) {
                            /* sem campo/reflect — show() ainda tenta normalmente */
                        }
                        // The Kotlin object singleton is reached through its static INSTANCE
                        // field.
                        Object dialog = dialogCls.getField("INSTANCE").get(null);
                        dialogCls.getMethod("show", Activity.class, dtoCls).invoke(dialog, activity, update);
                        Log.i(TAG, "Home OTA: show() na MainActivity version=" + versionFinal);
                    } catch (Throwable t) {
                        Log.w(TAG, "Home OTA: show() falhou", t);
                    }
                }
            }
        );
    }
}
