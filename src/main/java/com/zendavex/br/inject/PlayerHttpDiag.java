/*
 * Logs each OkHttp call's progress through DNS, connect, TLS, request and response events, tagging
 * each line with a kind derived from the URL path and the milliseconds since the call started.
 * Per-call maps keyed by the Call hold the start time, kind, last requested URL and hop count, and
 * forget clears them when the call ends or fails. Static volatile fields separately follow the
 * newest /live/ call, so liveSnapshot can render a one-line status from any thread. Playlist and
 * segment counters reset when a playlist starts after a pause, and a shared counter tracks
 * failures until a call completes. URLs and exception text are redacted before logging.
 */
package com.zendavex.br.inject;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Diagnóstico OkHttp via EventListener: mostra onde o fluxo do canal falha
 * (dns/connect/tls/http/ts). Logs com TAG XPlayHttp.
 */
public final class PlayerHttpDiag extends EventListener {
    static final String TAG = "XPlayHttp";

    /**
     * Qual pilha de rede o player está usando (true = pilha padrão, sem
     * detalhe de requisição).
     */
    static volatile boolean legacyStack = false;

    /** State of the live request currently in flight. Only the most recently
     *  opened /live/ call is tracked.
     *  Volatile: written on OkHttp dispatcher threads, read on other threads.
     */
    private static volatile Call liveCall;
    /**
     * elapsedRealtime timestamp set together with liveCall in callStart; liveSnapshot subtracts it
     * from the same clock to report the request age.
     */
    private static volatile long liveCallAt;
    /**
     * Null until the first /live/ call starts, which liveSnapshot reports as nothing in flight; it
     * is never set back to null, so after a call ends the snapshot keeps showing its final stage.
     */
    private static volatile String liveStage;
    /**
     * Scheme, the /live/ resource kind (m3u8, ts or outro) and "ip" or "nome" for the host, e.g.
     * "http m3u8 nome".
     */
    private static volatile String liveTarget = "";

    /** One-line human state of the in-flight request, or a neutral note when
     *  nothing is loading. */
    public static String liveSnapshot() {
        // Reads the volatile once, so the null check and the returned text use the same value even
        // if a dispatcher thread changes it in between.
        String stage = liveStage;
        if (stage == null) {
            return legacyStack
                    ? "rede: pilha padrão (sem detalhe)"
                    : "rede: nenhuma requisição ao vivo";
        }
        // Integer division rounds down, e.g. 12500 ms shows as "pedido há 12s".
        long ageMs = SystemClock.elapsedRealtime() - liveCallAt;
        // Include whether the proxy is active right now.
        boolean proxyActive = false;
        // Any error from the proxy check counts as inactive, so the snapshot never throws.
        try { proxyActive = StreamProxyEngine.isActive(); } catch (Throwable ignored) { }
        return "rede: " + stage + " · pedido há " + (ageMs / 1000) + "s"
                + " · " + liveTarget + (proxyActive ? " · proxy" : "");
    }

    private static void liveStep(Call call, String stage) {
        // Compares by reference, so only the tracked live call changes the shared stage and events
        // from other calls running in parallel are ignored.
        if (call != null && call == liveCall) liveStage = stage;
    }

    /**
     * Callbacks for different calls can run on different threads, hence concurrent maps; all four
     * maps are cleared per call by forget.
     */
    private final ConcurrentHashMap<Call, Long> startedAt = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Call, String> kinds = new ConcurrentHashMap<>();
    /**
     * URL of the last request whose headers were sent on a call; a second send on the same call is
     * a retry or a redirect.
     */
    private final ConcurrentHashMap<Call, HttpUrl> lastHop =
            new ConcurrentHashMap<>();
    /**
     * Retries and redirects seen per call; the second request on a call is hop 1.
     */
    private final ConcurrentHashMap<Call, Integer> hops =
            new ConcurrentHashMap<>();
    /**
     * Time of the most recent callStart; a playlist request more than 3000 ms after it starts a
     * new sequence.
     */
    private long lastCallMs = 0L;
    /**
     * Playlists and segments since the last reset; classify labels the one that brings a counter
     * to 1 as the first.
     */
    private int playlistSeq = 0;
    private int segmentSeq = 0;
    /**
     * Incremented by noteFailure and zeroed by callEnd, both under this object's lock.
     */
    private int consecutiveFailures = 0;

    @Override
    public void callStart(Call call) {
        long now = SystemClock.elapsedRealtime();
        startedAt.put(call, now);
        HttpUrl url = call.request().url();
        String pathRaw = url.encodedPath();
        // A live channel request is a /live/ path.
        String lower = pathRaw == null ? "" : pathRaw.toLowerCase(Locale.US);
        if (lower.contains("/live/")) {
            // A path containing .m3u8 is "m3u8" even if it also ends in .ts; /live/a/b/1.ts gives
            // "ts", anything else under /live/ gives "outro".
            String liveKind = lower.contains(".m3u8") ? "m3u8"
                    : (lower.endsWith(".ts") ? "ts" : "outro");
            // The newest /live/ call replaces any earlier one, so later events of the older call
            // no longer change the stage.
            liveCall = call;
            liveCallAt = now;
            liveTarget = url.scheme() + " " + liveKind
                    + (isIpHost(url.host()) ? " ip" : " nome");
            liveStage = "iniciando";
        }
        String kind;
        // The reset check, the lastCallMs update and classify run under one lock, so concurrent
        // starts cannot interleave between reading and bumping the counters.
        synchronized (this) {
            // A playlist after more than 3000 ms of quiet is treated as a fresh load: with calls
            // at 0 and 5000 ms the second resets and becomes playlist_principal; at 0 and 2000 ms
            // it becomes playlist_variante.
            if (now - lastCallMs > 3000L && pathRaw.toLowerCase(Locale.US).contains(".m3u8")) {
                playlistSeq = 0;
                segmentSeq = 0;
            }
            lastCallMs = now;
            kind = classify(pathRaw);
        }
        kinds.put(call, kind);
        Log.i(TAG, "start kind=" + kind + " " + describe(url) + zapMs());
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        liveStep(call, "resolvendo DNS");
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress,
            Proxy proxy) {
        liveStep(call, "conectando " + addressFamily(inetSocketAddress));
        Log.i(TAG, "connect_start kind=" + kindOf(call) + " family="
                + addressFamily(inetSocketAddress) + " ms=" + elapsed(call) + zapMs());
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress,
            Proxy proxy, Protocol protocol, IOException ioe) {
        // The stage text expects another attempt; if the call then fails for good, callFailed
        // overwrites it.
        liveStep(call, "conexão falhou (" + classifyError(ioe) + "), tentando de novo");
        Log.w(TAG, "connect_fail kind=" + kindOf(call)
                + " family=" + addressFamily(inetSocketAddress)
                + " type=" + classifyError(ioe)
                + " err=" + errorName(ioe)
                + " ms=" + elapsed(call) + zapMs());
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        liveStep(call, "aguardando resposta do servidor");
        HttpUrl url = request.url();
        // put returns the previous URL for this call; null means this is the first request, which
        // is not a hop.
        HttpUrl prev = lastHop.put(call, url);
        if (prev == null) return;

        Integer oldHop = hops.get(call);
        int hop = (oldHop == null ? 0 : oldHop) + 1;
        hops.put(call, hop);
        boolean sameHost = prev.host().equalsIgnoreCase(url.host());
        String type = prev.equals(url) ? "retry_same_url" : "redirect";
        Log.i(TAG, type + " hop=" + hop
                + " kind=" + kindOf(call)
                + " proto=" + url.scheme()
                + " host=" + safeHost(url.host())
                + " port=" + url.port()
                + " same_host=" + (sameHost ? 1 : 0)
                + " ms=" + elapsed(call) + zapMs());
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> result) {
        liveStep(call, "DNS ok");
        int count = result == null ? 0 : result.size();
        int v6 = 0;
        int v4 = 0;
        if (result != null) {
            for (int i = 0; i < result.size(); i++) {
                String ip = result.get(i).getHostAddress();
                // Counts by text: an address containing ':' is IPv6, every other one, including
                // null text, is IPv4.
                if (ip != null && ip.indexOf(':') >= 0) v6++;
                else v4++;
            }
        }
        Log.i(TAG, "dns host=" + safeHost(domainName)
                + " count=" + count + " v4=" + v4 + " v6=" + v6
                + " ms=" + elapsed(call) + zapMs());
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress,
            Proxy proxy, Protocol protocol) {
        liveStep(call, "conectado");
        Log.i(TAG, "connected kind=" + kindOf(call) + " ms=" + elapsed(call)
                + " family=" + addressFamily(inetSocketAddress)
                + (protocol == null ? "" : " protocol=" + protocol) + zapMs());
    }

    @Override
    public void secureConnectStart(Call call) {
        liveStep(call, "TLS");
        Log.i(TAG, "tls_start kind=" + kindOf(call) + " ms=" + elapsed(call));
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        int code = response.code();
        String kind = kindOf(call);
        String ctype = response.header("Content-Type");
        liveStep(call, "HTTP " + code + (ctype == null ? "" : " " + ctype));
        Log.i(TAG, "response kind=" + kind + " http=" + code
                + " ms=" + elapsed(call) + zapMs());
        if ("playlist_principal".equals(kind)) {
            Log.i(TAG, "playlist_principal loaded http=" + code
                    + " ms=" + elapsed(call));
        } else if ("playlist_variante".equals(kind)) {
            Log.i(TAG, "playlist_variante loaded http=" + code
                    + " ms=" + elapsed(call));
        }
        // Only 4xx and 5xx count as failures; if the call still completes, callEnd zeroes the
        // counter again.
        if (code >= 400) {
            noteFailure("http", kind, "http=" + code, null);
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        String kind = kindOf(call);
        long elapsed = elapsed(call);
        if (call == liveCall) {
            String s = liveStage;
            // Appends to an HTTP status stage, e.g. "HTTP 200 video/mp2t" becomes "HTTP 200
            // video/mp2t · recebendo dados"; any other stage is replaced.
            liveStage = (s != null && s.startsWith("HTTP") ? s + " · " : "")
                    + "recebendo dados";
        }
        Log.i(TAG, "first_byte kind=" + kind + " ms=" + elapsed + zapMs());
        if ("segment_first".equals(kind)) {
            Log.i(TAG, "segment_first loaded ms=" + elapsed + zapMs());
        }
    }

    @Override
    public void callEnd(Call call) {
        liveStep(call, "conexão encerrada");
        String kind = kindOf(call);
        if ("movie".equals(kind)) {
            Log.i(TAG, "movie connection_closed ms=" + elapsed(call));
        }
        synchronized (this) {
            // A completed call ends the run of failures, so the next fail line reports
            // consecutive=1.
            consecutiveFailures = 0;
        }
        // Without this the maps would keep an entry for every Call ever started.
        forget(call);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        String type = classifyError(ioe);
        liveStep(call, "falhou " + type + " " + errorName(ioe));
        noteFailure(type, kindOf(call), errorName(ioe) + " ms=" + elapsed(call) + zapMs(), ioe);
        forget(call);
    }

    private void forget(Call call) {
        startedAt.remove(call);
        kinds.remove(call);
        lastHop.remove(call);
        hops.remove(call);
    }

    /**
     * Adiciona " zap_ms=... gen=..." em cada linha de diag quando existe ancora
     * recente; prefixo com espaço para nao grudar na ultima palavra.
     */
    private static String zapMs() {
        try {
            // A negative value means there is no recent anchor, so nothing is appended.
            long ms = LivePlaybackTrace.msSinceZap();
            return ms < 0 ? "" : " zap_ms=" + ms + " gen=" + LivePlaybackTrace.currentGeneration();
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Registra uma falha (I/O ou HTTP 4xx/5xx) e incrementa o contador de
     * falhas consecutivas. A mensagem da exceção é filtrada antes do log.
     */
    private synchronized void noteFailure(
            String type,
            String kind,
            String reason,
            IOException ioe
    ) {
        consecutiveFailures++;
        String message =
                "fail type=" + type
                        + " kind=" + kind
                        + " " + reason
                        + " consecutive=" + consecutiveFailures;
        if (ioe != null && ioe.getMessage() != null) {
            // Exception text can carry URLs with credentials, so it is masked with redactText
            // first.
            message += " message=" + redactText(ioe.getMessage());
        }
        Log.w(TAG,
                message);
    }

    /**
     * Bumps the counters as a side effect, so it must run once per call. Tests run in order: .m3u8
     * first, then movie, series and file extensions, then segments; so /live/x.m3u8 is a playlist
     * and /series/1.ts is a movie.
     */
    private synchronized String classify(String pathRaw) {
        String p = pathRaw == null ? "" : pathRaw.toLowerCase(Locale.US);
        if (p.contains(".m3u8")) {
            playlistSeq++;
            return playlistSeq == 1 ? "playlist_principal" : "playlist_variante";
        }
        if (p.contains("/movie/") || p.contains("/series/")
                || p.endsWith(".mp4") || p.endsWith(".mkv") || p.endsWith(".avi")
                || p.endsWith(".m4v")) {
            return "movie";
        }
        // Any /live/ path not matched above, or any path containing .ts anywhere, counts as a
        // segment.
        if (p.endsWith(".ts") || p.endsWith(".m4s") || p.endsWith(".aac")
                || p.contains(".ts") || p.contains("/live/")) {
            segmentSeq++;
            return segmentSeq == 1 ? "segment_first" : "segment";
        }
        return "http";
    }

    private static String classifyError(Throwable t) {
        // Walks the cause chain and returns the first match, e.g. an IOException caused by an
        // UnknownHostException gives "dns". Within one level the instanceof tests come first, so
        // SocketTimeoutException gives "timeout", not "socket".
        Throwable cur = t;
        while (cur != null) {
            if (cur instanceof UnknownHostException) return "dns";
            if (cur instanceof SocketTimeoutException) return "timeout";
            if (cur instanceof SSLException) return "ssl";
            if (cur instanceof ConnectException || cur instanceof NoRouteToHostException)
                return "socket";
            String className = cur.getClass().getSimpleName();
            // Matches socket-related exceptions by class name alone, e.g. SocketException.
            if (className.contains("Socket")) return "socket";
            cur = cur.getCause();
        }
        return "io";
    }

    private static String errorName(Throwable t) {
        return t == null ? "" : t.getClass().getSimpleName();
    }

    private long elapsed(Call call) {
        Long t = startedAt.get(call);
        // -1 when no start time is stored for the call, such as after forget.
        return t == null ? -1L : SystemClock.elapsedRealtime() - t;
    }

    private String kindOf(Call call) {
        String k = kinds.get(call);
        return k == null ? "http" : k;
    }

    static String describe(HttpUrl url) {
        String rawPath = url.encodedPath();
        String path = redactPath(rawPath);
        String rawQuery = redactQuery(url);
        String query = rawQuery.length() == 0 ? "" : "?" + rawQuery;
        return "proto=" + url.scheme()
                + " host=" + safeHost(url.host())
                + " port=" + url.port()
                + " path=" + path
                + query;
    }

    private static String redactPath(String path) {
        if (path == null || path.length() == 0) return "/";
        String[] parts = path.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            if (isStreamRoot(parts[i]) && i + 2 < parts.length) {
                parts[i + 1] = "***";
                parts[i + 2] = "***";
                i += 2;
                continue;
            }
            if (parts[i] != null && parts[i].length() > 24) {
                parts[i] = "***";
            }
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append('/');
            }
            result.append(parts[i]);
        }
        return result.toString();
    }

    private static String redactQuery(HttpUrl url) {
        // Rebuilds the query from names and values, masking values whose name looks like a
        // credential, e.g. username=u&password=x&ch=5 becomes username=***&password=***&ch=5.
        if (url.querySize() == 0) return "";
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < url.querySize(); i++) {
            if (result.length() > 0) {
                result.append('&');
            }
            String name = url.queryParameterName(i);
            result.append(name).append('=');
            if (isSensitive(name)) {
                result.append("***");
            } else {
                result.append(url.queryParameterValue(i));
            }
        }
        return result.toString();
    }

    private static String redactText(String value) {
        // Masks credential key=value pairs and the two segments after /live/, /movie/ or /series/
        // in free text, e.g. "token=abc" becomes "token=***"; the path rule needs a slash after
        // the second segment.
        return value
                .replaceAll("(?i)(password|passwd|token|username)=[^&\\s]+",
                        "$1=***")
                .replaceAll("(?i)/(live|movie|series)/[^/\\s]+/[^/\\s]+/",
                        "/$1/***/***/");
    }

    private static boolean isStreamRoot(String value) {
        return "live".equalsIgnoreCase(value)
                || "movie".equalsIgnoreCase(value)
                || "series".equalsIgnoreCase(value);
    }

    private static boolean isSensitive(String name) {
        if (name == null) return false;
        // Substring tests, so names like "username", "passwd" or "authKey" match, while "key" must
        // be the whole name.
        String lower = name.toLowerCase(Locale.US);
        return lower.contains("pass")
                || lower.contains("user")
                || lower.contains("token")
                || lower.contains("auth")
                || lower.equals("key")
                || lower.contains("pwd");
    }

    /** True when host looks like an IP literal (v4 or bracket-stripped v6). */
    private static boolean isIpHost(String host) {
        return host != null && (host.matches("[0-9.]+") || host.indexOf(':') >= 0);
    }

    private static String safeHost(String host) {
        return host == null ? "" : host;
    }

    private static String addressFamily(InetSocketAddress address) {
        // An unresolved address has no InetAddress and is reported as "unknown".
        if (address == null || address.getAddress() == null) return "unknown";
        return (address.getAddress() instanceof Inet6Address) ? "ipv6" : "ipv4";
    }
}
