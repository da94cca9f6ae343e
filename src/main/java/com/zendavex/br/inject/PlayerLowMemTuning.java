/*
 * Chooses ExoPlayer buffer and renderer settings from device checks in UiPerfMode and applies them
 * by reflection on builder objects passed as Object. tuneLoadControl always sets buffer durations
 * and the back buffer, with tiers for memory-tight, Fire or low-end, constrained or user mode, and
 * default devices; the byte target is set only in lightweight mode. tunePlayerBuilder installs a
 * renderers factory with decoder fallback only when active returns true. Each reflective step
 * catches and logs its own error, so a missing method skips just that step.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Ajustes de buffers do ExoPlayer para aparelhos com pouca RAM.
 */
public final class PlayerLowMemTuning {
    private static final String TAG = "XPlayPlayerMem";

    private PlayerLowMemTuning() {
    }

    public static boolean active() {
        try {
            // Any one of the five checks turns lightweight mode on; an exception in them counts as
            // off.
            return UiPerfMode.isUserPerfMode()
                    || UiPerfMode.isMemoryTightBox()
                    || UiPerfMode.isLowEnd()
                    || UiPerfMode.isConstrained()
                    || UiPerfMode.isFireStickFamily();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** DefaultLoadControl.Builder.setBufferDurationsMs + targetBufferBytes, via reflexão. */
    public static void tuneLoadControl(Object builder) {
        if (builder == null) {
            return;
        }
        boolean memTight = false;
        boolean fire = false;
        boolean lowEnd = false;
        boolean constrained = false;
        boolean userPerf = false;
        // A throw leaves the flag being read and all later ones false, while flags read before it
        // keep their values.
        try {
            memTight = UiPerfMode.isMemoryTightBox();
            lowEnd = UiPerfMode.isLowEnd();
            constrained = UiPerfMode.isConstrained();
            fire = UiPerfMode.isFireStickFamily();
            userPerf = UiPerfMode.isUserPerfMode();
        } catch (Throwable ignored) {
        }

        // Buffer de duração vira RAM: aparelhos mais fracos ficam com tetos menores.
        int min = 3500;
        int max;
        int playMs;
        int rebufferMs;
        // Tiers are tested in order, so memory-tight wins over every other flag, and only that
        // tier keeps min at 3500.
        if (memTight) {
            max = 10000; playMs = 1200; rebufferMs = 2200;
        } else if (fire || lowEnd) {
            min = 8000;
            max = 22000;
            playMs = 2000;
            rebufferMs = 3500;
        } else if (constrained || userPerf) {
            min = 8000;
            max = 24000;
            playMs = 1800;
            rebufferMs = 3200;
        } else {
            min = 8000;
            max = 26000;
            playMs = 1600;
            rebufferMs = 3000;
        }
        try {
            // getMethod needs the exact int signature; if it is missing, the catch logs and no
            // durations are set here.
            Method m = builder.getClass().getMethod(
                    "setBufferDurationsMs", int.class, int.class, int.class, int.class);
            m.invoke(builder, min, max, playMs, rebufferMs);
            // Log the thresholds actually applied.
            Log.i(TAG, "buffers min=" + min + " max=" + max + " play=" + playMs
                    + " after=" + rebufferMs + " tight=" + memTight
                    + " fire=" + fire + " low=" + lowEnd);
        } catch (Throwable t) {
            Log.w(TAG, "setBufferDurationsMs: " + t.getMessage());
        }
        // Back-buffer:
        //  - memTight: zero + retainKeyframe=false (RAM prioritária).
        //  - demais: 2000ms (aparelhos limitados) ou 2500ms, com retainKeyframe=true.
        try {
            if (memTight) {
                Method m = builder.getClass().getMethod(
                        "setBackBuffer", int.class, boolean.class);
                m.invoke(builder, 0, Boolean.FALSE);
                Log.i(TAG, "backBufferMs=0 tight=true");
            } else {
                // Devices matching any weaker flag keep 2000 ms behind the playhead; the others
                // keep 2500 ms.
                int backMs = (fire || lowEnd || constrained || userPerf) ? 2000 : 2500;
                Method m = builder.getClass().getMethod(
                        "setBackBuffer", int.class, boolean.class);
                m.invoke(builder, backMs, Boolean.TRUE);
                Log.i(TAG, "backBufferMs=" + backMs + " retainKeyframe=true");
            }
        } catch (Throwable t) {
            Log.w(TAG, "setBackBuffer: " + t.getMessage());
        }
        // On devices outside lightweight mode tuning stops after durations and back buffer,
        // leaving the byte target unset.
        if (!active() && !userPerf) {
            return;
        }
        int target;
        // Byte tiers: 6 MiB memory-tight, 12 MiB Fire, low-end or constrained, and 16 MiB
        // otherwise, which is reached e.g. when only user mode is on.
        if (memTight) {
            target = 6 * 1024 * 1024;
        } else if (fire || lowEnd || constrained) {
            target = 12 * 1024 * 1024;
        } else {
            target = 16 * 1024 * 1024;
        }
        try {
            Method m = builder.getClass().getMethod("setTargetBufferBytes", int.class);
            m.invoke(builder, target);
            // Sem prioridade de tempo, o limite de bytes continua valendo.
            Method prio = builder.getClass().getMethod(
                    "setPrioritizeTimeOverSizeThresholds", boolean.class);
            prio.invoke(builder, Boolean.FALSE);
            Log.i(TAG, "targetBufferBytes=" + target);
        } catch (Throwable t) {
            Log.w(TAG, "tuneLoadControl: " + t.getMessage());
        }
    }

    /**
     * Liga o decoder fallback via DefaultRenderersFactory quando o modo leve
     * está ativo.
     */
    public static void tunePlayerBuilder(Object builder, Context ctx) {
        if (builder == null || ctx == null) return;
        boolean tune = false;
        try { tune = active(); } catch (Throwable ignored) { }
        if (!tune) return;
        try {
            Class<?> rfClass = Class.forName("androidx.media3.exoplayer.DefaultRenderersFactory");
            // A new factory built from ctx replaces any renderers factory the builder had before.
            Object rf = rfClass.getConstructor(Context.class).newInstance(ctx);
            rfClass.getMethod("setEnableDecoderFallback", boolean.class).invoke(rf, Boolean.TRUE);
            Class<?> riClass = Class.forName("androidx.media3.exoplayer.RenderersFactory");
            // The parameter type passed to getMethod must be the RenderersFactory interface, since
            // getMethod matches the declared parameter types exactly and would not find the method
            // by DefaultRenderersFactory.
            builder.getClass().getMethod("setRenderersFactory", riClass).invoke(builder, rf);
            Log.i(TAG, "decoderFallback=on");
        } catch (Throwable t) {
            Log.w(TAG, "tunePlayerBuilder: " + t.getMessage());
        }
    }
}
