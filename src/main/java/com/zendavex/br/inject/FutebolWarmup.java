package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Agenda, uma única vez, o pré-carregamento do fragmento de jogos
 * ({@code ensureJogosFragment}) após a home.
 * Desligado quando {@link UiPerfMode#shouldWarmFutebol()} retorna falso.
 */
public final class FutebolWarmup {

    /**
     * Set before posting and never cleared, so the warmup is tried at most once per process, even
     * if it later fails or the activity is gone.
     */
    private static boolean scheduled;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FutebolWarmup() {}

    public static void attach(final Activity activity) {
        if (activity == null || !UiPerfMode.shouldWarmFutebol()) return;
        if (scheduled) return;
        scheduled = true;
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    if (activity.isFinishing()) return;
                    // getDeclaredMethod searches only the activity's own runtime class, not its
                    // superclasses. Any failure is silently ignored.
                    Method m = activity.getClass().getDeclaredMethod("ensureJogosFragment");
                    m.setAccessible(true);
                    m.invoke(activity);
                } catch (Throwable ignored) {}
            }
        }, 1_800L);
    }
}
