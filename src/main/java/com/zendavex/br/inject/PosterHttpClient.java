package com.zendavex.br.inject;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Pool HTTP compartilhado (OkHttp) com timeouts curtos.
 * <p>
 * Em {@link #setPlaybackBusy(boolean)} reduz concorrência durante a reprodução
 * e restaura o padrão ao parar.
 */
public final class PosterHttpClient {

    private static final int IDLE_MAX = 48;
    private static final int IDLE_PER_HOST = 12;
    private static final int BUSY_MAX = 8;
    private static final int BUSY_PER_HOST = 2;
    private static final int TIGHT_MAX = 4;
    private static final int TIGHT_PER_HOST = 2;

    private static final Object LOCK = new Object();
    /**
     * Volatile so the unlocked first read in get() sees either null or a fully built client, never
     * a partly built one.
     */
    private static volatile OkHttpClient client;

    /** Verdadeiro enquanto a reprodução está ativa. */
    private static volatile boolean playbackBusy;

    private PosterHttpClient() {}

    /**
     * Builds the one shared client on first use and returns that same instance afterwards. It
     * starts at the idle limits: 48 requests in total, 12 per host, and up to 12 idle connections
     * kept for 5 minutes.
     */
    public static OkHttpClient get() {
        OkHttpClient c = client;
        if (c != null) return c;
        synchronized (LOCK) {
            // Checked again under the lock because another thread may have built the client while
            // this one waited.
            if (client != null) return client;
            okhttp3.Dispatcher d = new okhttp3.Dispatcher();
            d.setMaxRequests(IDLE_MAX);
            d.setMaxRequestsPerHost(IDLE_PER_HOST);
            client = new OkHttpClient.Builder()
                    .dispatcher(d)
                    .connectionPool(new ConnectionPool(IDLE_PER_HOST, 5, TimeUnit.MINUTES))
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
            return client;
        }
    }

    /**
     * Enquanto há reprodução, reduz as requisições paralelas do dispatcher.
     *
     * <p><b>Baixa memória:</b> usa os tetos restritos de {@link #TIGHT_MAX}.
     */
    public static void setPlaybackBusy(boolean busy) {
        // Stored before the limits change, so isPlaybackBusy() reports the request even if the
        // adjustment below fails.
        playbackBusy = busy;
        try {
            OkHttpClient c = get();
            okhttp3.Dispatcher d = c.dispatcher();
            boolean tight = false;
            // If the profile can't be read, the normal limits are used.
            try { tight = UiPerfMode.isLowMemoryProfile(); } catch (Throwable ignored) { }
            if (busy) {
                // Low memory gives min(8, 4) = 4 in total; otherwise 8. Both cases allow 2 per
                // host. Calls already running are not cancelled; the new limits apply as queued
                // calls start.
                d.setMaxRequests(tight ? Math.min(BUSY_MAX, TIGHT_MAX) : BUSY_MAX);
                d.setMaxRequestsPerHost(BUSY_PER_HOST);
            } else {
                // On a low-memory profile, stopping playback keeps the tight limits (4 in total, 2
                // per host) instead of restoring 48 and 12.
                if (tight) {
                    d.setMaxRequests(TIGHT_MAX);
                    d.setMaxRequestsPerHost(TIGHT_PER_HOST);
                } else {
                    d.setMaxRequests(IDLE_MAX);
                    d.setMaxRequestsPerHost(IDLE_PER_HOST);
                }
            }
        } catch (Throwable ignored) {
            // ajuste de concorrência é best-effort; nunca pode derrubar o chamador
        }
    }

    public static boolean isPlaybackBusy() {
        return playbackBusy;
    }
}
