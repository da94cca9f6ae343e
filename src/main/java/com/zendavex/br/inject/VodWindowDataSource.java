/*
 * Wraps a Media3 DataSource so that plain-HTTP movie and series URLs are first opened over HTTPS,
 * and the original request is retried when that attempt throws an IOException. The scheme decision
 * is made in open through shouldPreferHttps and toHttps, and reads, headers and close then pass on
 * to the same upstream source. The nested Factory wraps an existing factory so that each source
 * the player creates goes through this check.
 */
package com.zendavex.br.inject;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Media3 DataSource que, ao detectar movie/series em HTTP, tenta HTTPS primeiro
 * e cai para HTTP se a abertura falhar.
 */
public final class VodWindowDataSource implements DataSource {

    private final DataSource upstream;
    private boolean usingCache;
    private byte[] cached;
    private int cachedPos;
    private int cachedLimit;
    private Uri openedUri;

    public VodWindowDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        resetCache();
        // Only http URLs with a host whose path names a movie or series take the HTTPS attempt.
        // Every other request goes straight to upstream.
        if (shouldPreferHttps(dataSpec)) {
            try {
                DataSpec https = toHttps(dataSpec);
                long opened = upstream.open(https);
                Log.i("XPlayHttp", "vod_scheme=https");
                return opened;
            } catch (IOException httpsFail) {
                // The failed upstream is closed before it is reopened with the original spec.
                // Exceptions that are not IOExceptions are not caught and reach the caller.
                try { upstream.close(); } catch (IOException ignored) {}
                Log.i("XPlayHttp",
                        "vod_scheme=http reason=" + httpsFail.getClass().getSimpleName());
            }
        }
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (usingCache) {
            if (cached == null || cachedPos >= cachedLimit) return C.RESULT_END_OF_INPUT;
            int n = Math.min(length, cachedLimit - cachedPos);
            System.arraycopy(cached, cachedPos, buffer, offset, n);
            cachedPos += n;
            return n;
        }
        return upstream.read(buffer, offset, length);
    }

    @Override
    public android.net.Uri getUri() {
        return usingCache ? openedUri : upstream.getUri();
    }

    @Override
    public java.util.Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> in = upstream.getResponseHeaders();
        // A null header map from upstream is turned into an empty map for callers.
        return in != null ? in : Collections.<String, List<String>>emptyMap();
    }

    @Override
    public void close() throws IOException {
        if (usingCache) {
            resetCache();
            return;
        }
        upstream.close();
    }

    private void resetCache() {
        usingCache = false;
        cached = null;
        cachedPos = 0;
        cachedLimit = 0;
        openedUri = null;
    }

    private static boolean shouldPreferHttps(DataSpec dataSpec) {
        if (dataSpec == null || dataSpec.uri == null) return false;
        if (!"http".equalsIgnoreCase(dataSpec.uri.getScheme())) return false;
        String host = dataSpec.uri.getHost();
        if (host == null || host.length() == 0) return false;
        return isMovieOrSeries(dataSpec.uri);
    }

    /**
     * Only scheme, host, path, query and fragment are copied, so any port or user info in the
     * original URL is dropped and the HTTPS request uses the default port.
     */
    private static DataSpec toHttps(DataSpec original) {
        Uri uri = original.uri;
        String host = uri.getHost();
        // A dotted IPv4 host is replaced by the host that DnsProtectionEngine resolved to that
        // address, when there is one.
        if (host != null && isIpv4(host)) {
            String dnsHost = DnsProtectionEngine.originalHostOf(host);
            if (dnsHost != null && dnsHost.length() > 0 && !isIpv4(dnsHost)) {
                host = dnsHost;
            }
        }
        Uri.Builder b = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(host)
                .encodedPath(uri.getEncodedPath());
        if (uri.getEncodedQuery() != null) {
            b.encodedQuery(uri.getEncodedQuery());
        }
        if (uri.getEncodedFragment() != null) {
            b.encodedFragment(uri.getEncodedFragment());
        }
        return original.buildUpon().setUri(b.build()).build();
    }

    private static boolean isMovieOrSeries(Uri uri) {
        String path = uri.getPath();
        if (path == null) return false;
        String p = path.toLowerCase(Locale.US);
        // Paths containing ".m3u8" are excluded, so HLS playlists keep their original scheme. A
        // path such as "/movie/a/b/7.mp4" qualifies.
        if (p.contains(".m3u8")) return false;
        return p.contains("/movie/") || p.contains("/series/");
    }

    private static boolean isIpv4(String host) {
        int dots = 0;
        int digits = 0;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '.') {
                if (digits == 0) return false;
                dots++;
                digits = 0;
            } else if (c >= '0' && c <= '9') {
                digits++;
                if (digits > 3) return false;
            } else {
                return false;
            }
        }
        return dots == 3 && digits > 0;
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;

        public Factory(DataSource.Factory upstream) {
            this.upstream = upstream;
        }

        /**
         * Calling this again on an object it already wrapped returns that object unchanged.
         * Objects that are not factories are returned unchanged too.
         */
        static Object wrap(Object in) {
            if (in instanceof Factory) return in;
            if (in instanceof DataSource.Factory) {
                return new Factory((DataSource.Factory) in);
            }
            return in;
        }

        @Override
        public DataSource createDataSource() {
            return new VodWindowDataSource(upstream.createDataSource());
        }

        /**
         * Forwarded by reflection, so this does nothing when the upstream factory has no such
         * method or the call throws.
         */
        public void setDefaultRequestProperties(java.util.Map<String, String> defaults) {
            try {
                java.lang.reflect.Method m = upstream.getClass()
                        .getMethod("setDefaultRequestProperties", java.util.Map.class);
                m.invoke(upstream, defaults);
            } catch (Throwable ignored) {}
        }
    }
}
