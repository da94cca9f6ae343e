/*
 * Builds one Media3 HTTP data source factory through reflection and caches it for the process. It
 * prefers OkHttpDataSource.Factory backed by a custom OkHttp client and falls back to
 * DefaultHttpDataSource.Factory, wrapping either one with VodWindowDataSource.Factory before
 * caching. Every call first restores saved proxy settings and then pushes the current
 * DnsProtectionEngine header map onto the factory, so header changes reach the cached instance.
 * The client's interceptor answers live HLS playlist requests from LiveZapPrefetch when a usable
 * entry exists and gives other live requests shorter timeouts.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp data source (Media3) envolvido pelo VodWindowDataSource;
 * cai para DefaultHttpDataSource se o OkHttp não estiver disponível.
 */
public final class StreamHttpFactory {

    private static final String UA = "ZendaVex/2.2.0";
    /**
     * Client-wide connect and read limits; live requests override them per call in the
     * interceptor.
     */
    private static final int CONNECT_MS = 10_000;
    private static final int READ_MS = 18_000;

    /**
     * Cached wrapped factory, typed Object because the Media3 factory classes are only reached
     * reflectively; once set, later calls reuse it.
     */
    private static volatile Object httpFactory;

    private StreamHttpFactory() {}

    public static Object createHttpFactory(Context ctx) {
        if (ctx != null) {
            // A failure while restoring the proxy is swallowed so factory setup still proceeds.
            try { StreamProxyEngine.restore(ctx); } catch (Throwable ignored) {}
        }
        if (httpFactory != null) {
            // Reapplying on the cached path lets a changed header map take effect without
            // rebuilding the factory.
            applyHeaders(httpFactory);
            return httpFactory;
        }
        Object okhttp = createOkHttpFactory();
        if (okhttp != null) {
            Object chained = VodWindowDataSource.Factory.wrap(okhttp);
            applyHeaders(chained);
            httpFactory = chained;
            Log.i("XPlayHttp", "stack=OkHttpDataSource connectMs=" + CONNECT_MS + " readMs=" + READ_MS
                    + " ua=" + UA + " redirects=follow+ssl ipv=system hls=same-factory vodScheme=https-first");
            return chained;
        }
        Log.w("XPlayHttp", "stack=DefaultHttpDataSource fallback reason=okhttp_factory_unavailable");
        PlayerHttpDiag.legacyStack = true;
        Object def = createLegacyFactory();
        // If even the legacy class cannot be built, nothing is cached and null is returned, so the
        // next call tries both stacks again.
        if (def != null) {
            def = VodWindowDataSource.Factory.wrap(def);
            applyHeaders(def);
            httpFactory = def;
        }
        return def;
    }

    public static void refreshStreamHeaders() {
        if (httpFactory != null) applyHeaders(httpFactory);
    }

    private static Object createOkHttpFactory() {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_MS, TimeUnit.MILLISECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();
                            String urlStr = original.url().toString();
                            String path = original.url().encodedPath();
                            // A request counts as live when LiveUrlPatterns matches the full URL
                            // or the encoded path contains /live/.
                            boolean live = LiveUrlPatterns.isLiveStreamUrl(urlStr)
                                    || (path != null && path.contains("/live/"));
                            if (live && LiveUrlPatterns.isHlsPlaylist(urlStr)) {
                                LiveZapPrefetch.Entry hit = LiveZapPrefetch.takeEntry(urlStr);
                                // Entries of 16 bytes or fewer are not served, and the request
                                // goes to the network instead.
                                if (hit != null && hit.body.length > 16) {
                                    Request finalReq = finalRequest(original, hit.finalUrl);
                                    Log.i("XPlayHttp", "playlist_cache_hit bytes=" + hit.body.length
                                            + " final=" + (finalReq != original ? 1 : 0)
                                            + " zap_ms=" + LivePlaybackTrace.msSinceZap());
                                    // Returned without calling chain.proceed, so no network
                                    // request is made for this playlist.
                                    return playlistHit(finalReq, hit.body);
                                }
                            }
                            if (live) {
                                int connectMs = 6_000;
                                int readMs = 12_000;
                                try {
                                    // Constrained devices get 5s connect and 10s read instead of
                                    // 6s and 12s; if the check throws, 6s and 12s stand.
                                    if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) {
                                        connectMs = 5_000;
                                        readMs = 10_000;
                                    }
                                } catch (Throwable ignored) {}
                                return chain.withConnectTimeout(connectMs, TimeUnit.MILLISECONDS)
                                        .withReadTimeout(readMs, TimeUnit.MILLISECONDS)
                                        .proceed(original);
                            }
                            // Non-live traffic keeps the client defaults of 10s connect and 18s
                            // read.
                            return chain.proceed(original);
                        }
                    })
                    .eventListener(new PlayerHttpDiag())
                    .build();
            // If the Media3 OkHttp class or its methods are missing, the Throwable is caught below
            // and null sends the caller to the legacy stack.
            Class<?> cls = Class.forName("androidx.media3.datasource.okhttp.OkHttpDataSource$Factory");
            Object f = cls.getConstructor(Call.Factory.class).newInstance(client);
            cls.getMethod("setUserAgent", String.class).invoke(f, UA);
            return f;
        } catch (Throwable e) {
            Log.w("XPlayHttp", "okhttp factory: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Legacy stack with 8s connect, 15s read, redirects across http and https allowed, and the
     * same User-Agent.
     */
    private static Object createLegacyFactory() {
        try {
            Class<?> cls = Class.forName("androidx.media3.datasource.DefaultHttpDataSource$Factory");
            Object f = cls.getConstructor().newInstance();
            cls.getMethod("setConnectTimeoutMs", int.class).invoke(f, 8000);
            cls.getMethod("setReadTimeoutMs", int.class).invoke(f, 15000);
            cls.getMethod("setAllowCrossProtocolRedirects", boolean.class).invoke(f, true);
            cls.getMethod("setUserAgent", String.class).invoke(f, UA);
            return f;
        } catch (Throwable e) {
            // If any setter fails, a bare factory with library defaults is tried; null comes back
            // only when the class itself cannot be built.
            try {
                Class<?> cls = Class.forName("androidx.media3.datasource.DefaultHttpDataSource$Factory");
                return cls.getConstructor().newInstance();
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Returns the original request by reference when there is no final URL, the zapuri legacy flag
     * is on, or the URL fails to parse or matches; the caller's log compares references.
     */
    private static Request finalRequest(Request original, String finalUrl) {
        if (finalUrl == null || PerfFlags.legacy("zapuri")) return original;
        HttpUrl u = HttpUrl.parse(finalUrl);
        if (u == null || u.equals(original.url())) return original;
        return original.newBuilder().url(u).build();
    }

    /**
     * Synthesizes a 200 HTTP/1.1 response with the HLS playlist MIME type around the cached bytes.
     */
    private static Response playlistHit(Request original, byte[] body) {
        MediaType mt = MediaType.parse("application/vnd.apple.mpegurl");
        return new Response.Builder()
                .request(original)
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .body(ResponseBody.create(mt, body))
                .build();
    }

    /**
     * The setter is looked up on whatever object is passed, here the wrapped factory, and any
     * failure is ignored; a fresh map is passed, empty when no headers exist.
     */
    private static void applyHeaders(Object factory) {
        try {
            Map<String, String> headers = DnsProtectionEngine.requestHeaders();
            Map<String, String> copy = new HashMap<>();
            if (headers != null && !headers.isEmpty()) copy.putAll(headers);
            factory.getClass().getMethod("setDefaultRequestProperties", Map.class)
                    .invoke(factory, copy);
        } catch (Throwable ignored) {}
    }
}
