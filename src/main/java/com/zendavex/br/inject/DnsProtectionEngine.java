package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolução dos hosts de stream pelo modo de DNS escolhido em "Proteção de Rede".
 * Com um modo ligado, o host de uma URL http é resolvido por DNS sobre HTTPS (JSON) e trocado pelo
 * IP; o nome original segue no cabeçalho Host. A resolução é fixa ("sticky"): o mesmo IP é usado
 * em todas as trocas de canal até invalidateStickyResolution (falha de IO / recuperação).
 */
public final class DnsProtectionEngine {

    private static final String TAG = "XPlayNetProtect";
    /** Mesmo arquivo de preferências do proxy (StreamProxyEngine). */
    static final String PREFS = "xplay_tv_network_protection";
    static final String KEY_MODE = "dns_mode";
    public static final String MODE_OFF = "off";
    public static final String MODE_CLOUDFLARE = "cloudflare";
    public static final String MODE_GOOGLE = "google";
    /** Resolvedores DoH de cada modo; públicos para apontar a outro servidor. */
    public static volatile String cloudflareDohUrl = "https://cloudflare-dns.com/dns-query";
    public static volatile String googleDohUrl = "https://dns.google/resolve";
    private static final int TIMEOUT_MS = 3000;

    /** Host resolvido para IP, fixo até a invalidação. */
    private static final Map<String, String> STICKY = new ConcurrentHashMap<>();
    /** IP para o host que o gerou, para reconhecer URLs já protegidas (mantido na invalidação). */
    private static final Map<String, String> ORIGINS = new ConcurrentHashMap<>();
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "xplay-dns-protect");
        t.setDaemon(true);
        return t;
    });
    /** Host (e valor do cabeçalho Host) da última URL reescrita; null quando ela saiu intacta. */
    private static volatile String lastOriginalHost;
    private static volatile String lastHostHeader;

    private DnsProtectionEngine() { }

    public static String mode(Context context) {
        return prefs(context).getString(KEY_MODE, MODE_OFF);
    }

    /** Grava o modo; as resoluções fixas do modo anterior deixam de valer. */
    public static void setMode(Context context, String mode) {
        prefs(context).edit().putString(KEY_MODE, mode == null ? MODE_OFF : mode).apply();
        invalidateStickyResolution();
        Log.i(TAG, "dns mode=" + mode);
    }

    /**
     * A própria URL quando a proteção está desligada. Só URLs http são reescritas (em https o IP
     * não confere com o certificado). Na thread de UI não espera a rede: sem resolução pronta,
     * agenda a resolução e devolve a URL com o nome do host.
     */
    public static String protectUrl(Context context, String url) {
        if (context == null || url == null || MODE_OFF.equals(mode(context))) {
            setLastHost(null, null);
            return url;
        }
        int[] span = hostSpan(url);
        if (span == null) { setLastHost(null, null); return url; }
        String host = url.substring(span[0], span[1]);
        // A URL already rewritten (e.g. the current media item on recovery) maps back to its name.
        String original = isIpv4(host) ? ORIGINS.get(host) : host;
        if (original == null) { setLastHost(null, null); return url; }
        String ip = STICKY.get(original);
        if (ip == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) prefetchHostAsync(context, original);
            else ip = resolveSticky(mode(context), original);
        }
        String head = url.substring(0, span[0]);
        String tail = url.substring(span[1]);
        if (ip == null) {
            setLastHost(null, null);
            return head + original + tail;
        }
        setLastHost(original, original + url.substring(span[1], span[2]));
        return head + ip + tail;
    }

    /** Resolve já (bloqueia; chamado fora da thread de UI) e fixa o resultado. */
    public static void prefetchUrl(Context context, String url) {
        if (context == null || url == null) return;
        String mode = mode(context);
        if (MODE_OFF.equals(mode)) return;
        int[] span = hostSpan(url);
        if (span == null) return;
        String host = url.substring(span[0], span[1]);
        if (isIpv4(host) || STICKY.containsKey(host)) return;
        resolveSticky(mode, host);
    }

    /** Chamado na thread de UI: assíncrono. */
    public static void prefetchServerBase(Context context, final String serverBase) {
        if (context == null || serverBase == null) return;
        final Context app = context.getApplicationContext();
        IO.execute(() -> prefetchUrl(app, serverBase));
    }

    /** Cabeçalhos das requisições de stream (pode levar Host). */
    public static Map<String, String> requestHeaders() {
        String h = lastHostHeader;
        return h == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("Host", h);
    }

    public static void invalidateStickyResolution() {
        STICKY.clear();
    }

    public static String getLastOriginalHostForTests() { return lastOriginalHost; }

    /** Host whose DoH answer gave this IP; null for an IP the engine never produced. */
    public static String originalHostOf(String ip) { return ip == null ? null : ORIGINS.get(ip); }

    private static void prefetchHostAsync(Context context, final String host) {
        final Context app = context.getApplicationContext();
        IO.execute(() -> {
            String mode = mode(app);
            if (!MODE_OFF.equals(mode) && !STICKY.containsKey(host)) resolveSticky(mode, host);
        });
    }

    private static void setLastHost(String host, String header) {
        boolean changed = header == null ? lastHostHeader != null : !header.equals(lastHostHeader);
        lastOriginalHost = host;
        lastHostHeader = header;
        if (changed) {
            try { StreamHttpFactory.refreshStreamHeaders(); } catch (Throwable ignored) {}
        }
    }

    private static String resolveSticky(String mode, String host) {
        String ip = resolve(mode, host);
        if (ip != null) {
            STICKY.put(host, ip);
            ORIGINS.put(ip, host);
        }
        return ip;
    }

    /** Primeiro registro A da resposta DoH em JSON; null em qualquer falha. */
    private static String resolve(String mode, String host) {
        String endpoint = MODE_CLOUDFLARE.equals(mode) ? cloudflareDohUrl
                : MODE_GOOGLE.equals(mode) ? googleDohUrl : null;
        if (endpoint == null) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(endpoint + (endpoint.contains("?") ? "&" : "?")
                    + "name=" + URLEncoder.encode(host, "UTF-8") + "&type=A").openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/dns-json");
            if (conn.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            JSONArray answers = json.optInt("Status", 0) == 0 ? json.optJSONArray("Answer") : null;
            for (int i = 0; answers != null && i < answers.length(); i++) {
                JSONObject a = answers.optJSONObject(i);
                String data = a == null ? null : a.optString("data", null);
                if (a != null && a.optInt("type") == 1 && data != null && isIpv4(data)) {
                    Log.i(TAG, "doh " + mode + " " + host + " -> " + data);
                    return data;
                }
            }
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "doh " + mode + " " + host + ": " + t.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** {início do host, fim do host, fim da autoridade} de uma URL http; null para as demais. */
    private static int[] hostSpan(String url) {
        if (!url.regionMatches(true, 0, "http://", 0, 7)) return null;
        int end = 7;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        int start = Math.max(7, url.lastIndexOf('@', end - 1) + 1);
        if (start >= end || url.charAt(start) == '[') return null;
        int colon = url.indexOf(':', start);
        int hostEnd = colon >= 0 && colon < end ? colon : end;
        return hostEnd > start ? new int[]{start, hostEnd, end} : null;
    }

    private static boolean isIpv4(String host) {
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
