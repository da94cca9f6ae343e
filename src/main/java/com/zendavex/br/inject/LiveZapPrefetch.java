/*
 * Prefetches live-stream HLS playlists on a background thread and holds the bytes in a small
 * in-memory cache for one-time pickup. warm and warmForBoot queue a fetch that runs only for live
 * playlist URLs and stores the response only if it begins like a playlist and fits the size cap.
 * takeEntry and the take overloads remove the entry under its fragment-free URL key and return it
 * only if it is younger than its TTL. All cache access synchronizes on CACHE, because fetches run
 * on the executor thread while takes come from callers.
 */
package com.zendavex.br.inject;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Prefetches live HLS playlists in the background and keeps the bytes briefly
 * so they can be taken once by the caller. Only successful responses that look
 * like an HLS playlist are cached; failures are logged and ignored.
 */
public final class LiveZapPrefetch {
    private static final String TAG = "XPlayLiveZap";
    /**
     * Bodies larger than this many bytes are dropped entirely, not truncated.
     */
    private static final int PLAYLIST_CAP = 48 * 1024;
    /**
     * Default lifetime of an entry; warmForBoot uses the longer BOOT_TTL_MS instead.
     */
    private static final long TTL_MS = 14_000L;
    private static final long BOOT_TTL_MS = 45_000L;
    private static final int MAX_ENTRIES = 6;

    /**
     * A single worker runs fetches one at a time, so warming many URLs queues them in order rather
     * than fetching them in parallel.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * The access-ordered map (third argument true) makes each get or put count as a use, so
     * removeEldestEntry evicts the least recently used entry once a seventh key is added.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<String, Entry>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private LiveZapPrefetch() {
    }

    /**
     * Cached playlist bytes, the post-redirect URL they came from, and the time they were stored.
     */
    public static final class Entry {
        public final byte[] body;
        final long at;
        public final String finalUrl;
        final long ttlMs;

        Entry(byte[] body, long at, String finalUrl, long ttlMs) {
            this.body = body;
            this.at = at;
            this.finalUrl = finalUrl;
            // A non-positive TTL falls back to TTL_MS, so an entry always has a positive lifetime.
            this.ttlMs = ttlMs <= 0L ? TTL_MS : ttlMs;
        }
    }

    public static void warm(final String url) {
        warm(url, TTL_MS);
    }

    public static void warmForBoot(final String url) {
        warm(url, BOOT_TTL_MS);
    }

    /**
     * URLs that do not match the live-stream pattern are rejected before anything is queued;
     * errors inside the task are logged, never rethrown.
     */
    private static void warm(final String url, final long ttlMs) {
        if (!isLiveUrl(url)) return;
        EXEC.execute(new Runnable() {
            @Override public void run() {
                try {
                    fetch(url, 0, ttlMs);
                } catch (Throwable t) {
                    Log.d(TAG, "prefetch: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Returns null for null, empty or unparseable input, or when no fresh entry exists.
     */
    public static byte[] take(String url) {
        if (url == null || url.length() == 0) return null;
        try {
            return take(Uri.parse(url));
        } catch (Throwable t) {
            return null;
        }
    }

    public static byte[] take(Uri uri) {
        Entry e = takeEntry(uri);
        return e == null ? null : e.body;
    }

    public static Entry takeEntry(String url) {
        if (url == null || url.length() == 0) return null;
        try {
            return takeEntry(Uri.parse(url));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Removing before checking freshness means a stale entry is discarded too, so a second take
     * for the same URL always returns null.
     */
    private static Entry takeEntry(Uri uri) {
        if (uri == null) return null;
        String key = key(uri);
        if (key.length() == 0) return null;
        Entry e;
        synchronized (CACHE) {
            e = CACHE.remove(key);
        }
        if (e == null) return null;
        long ttl = e.ttlMs > 0L ? e.ttlMs : TTL_MS;
        // For example, an entry stored with a 14000 ms TTL and taken 15000 ms later returns null.
        if (System.currentTimeMillis() - e.at > ttl) return null;
        return e;
    }

    /**
     * Skips the request when a still-fresh entry already exists for the key, or when the URL is
     * not an HLS playlist. On success the bytes are stored under the requested key and, if
     * redirects changed the URL, under the final URL's key too, so a take by either URL finds
     * them.
     */
    private static void fetch(final String url, int depth, long ttlMs) {
        if (depth > 2 || !isLiveUrl(url)) return;
        final String key = key(url);
        if (key.length() == 0) return;
        if (ttlMs <= 0L) ttlMs = TTL_MS;

        synchronized (CACHE) {
            Entry existing = CACHE.get(key);
            // This check uses a strict less-than while takeEntry expires only past the TTL, so at
            // exactly the TTL a refetch happens even though a take would still succeed.
            if (existing != null && System.currentTimeMillis() - existing.at < existing.ttlMs) return;
        }

        if (!isPlaylist(url)) return;

        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "ZendaVex/2.2.0")
                .build();
        Response r = null;
        try {
            r = HTTP.newCall(req).execute();
            if (!r.isSuccessful()) return;
            ResponseBody body = r.body();
            if (body == null) return;
            byte[] bytes = readCapped(body.byteStream(), PLAYLIST_CAP);
            // Also rejects the null that readCapped returns for an oversized body.
            if (!looksPlayable(bytes, true)) return;

            // OkHttp follows redirects, so the response's request carries the final URL, which can
            // differ from req.
            String finalUrl = r.request().url().toString();
            put(key, bytes, finalUrl, ttlMs);
            boolean redirected = !key.equals(key(finalUrl));
            if (redirected) {
                put(key(finalUrl), bytes, finalUrl, ttlMs);
            }
            Log.i(TAG, "prefetch playlist bytes=" + bytes.length
                    + " ttl=" + ttlMs
                    + " redirected=" + (redirected ? 1 : 0)
                    + " same_host=" + (req.url().host().equalsIgnoreCase(r.request().url().host()) ? 1 : 0)
                    + " uris=" + uriStyle(bytes)
                    + " " + shape(bytes));
        } catch (Throwable t) {
            Log.d(TAG, "prefetch fetch: " + t.getMessage());
        } finally {
            // Closing the response releases the connection on every path, including the early
            // returns.
            if (r != null) {
                try { r.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Classifies only the first line that is neither blank nor a tag, for logging; "none" means no
     * such line was found.
     */
    private static String uriStyle(byte[] bytes) {
        try {
            String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n");
            for (int i = 0; i < lines.length; i++) {
                String l = lines[i].trim();
                if (l.length() == 0 || l.charAt(0) == '#') continue;
                String u = l.toLowerCase(Locale.US);
                if (u.startsWith("http://") || u.startsWith("https://")) return "absolute";
                if (l.charAt(0) == '/') return "path";
                return "relative";
            }
        } catch (Throwable ignored) {}
        return "none";
    }

    /**
     * Builds a log summary: any #EXT-X-STREAM-INF line makes it a master playlist; otherwise it
     * sums #EXTINF durations. For "#EXTINF:6.006,title" the comma is at index 13, so "6.006" is
     * parsed. Any number format error yields "shape=?".
     */
    private static String shape(byte[] bytes) {
        try {
            String text = new String(bytes, StandardCharsets.UTF_8);
            String[] lines = text.split("\n");
            int targetDuration = -1;
            long mediaSequence = -1L;
            boolean endList = false;
            boolean startTag = false;
            int extInf = 0;
            int variants = 0;
            double num = 0.0;
            double maxSeg = 0.0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variants++;
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    // 22 is the length of "#EXT-X-TARGETDURATION:", and also of the media-sequence
                    // prefix below.
                    targetDuration = Integer.parseInt(line.substring(22).trim());
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = Long.parseLong(line.substring(22).trim());
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    endList = true;
                } else if (line.startsWith("#EXT-X-START")) {
                    startTag = true;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    String num_s = line.substring(8, comma > 8 ? comma : line.length()).trim();
                    double n = Double.parseDouble(num_s);
                    extInf++;
                    num += n;
                    if (n > maxSeg) maxSeg = n;
                }
            }
            if (variants > 0) return "shape=master variants=" + variants;
            return String.format(Locale.US,
                    "shape=media target=%d segs=%d window=%.1fs max_seg=%.1fs seq=%d endlist=%d start=%d",
                    targetDuration, extInf, num, maxSeg, mediaSequence,
                    endList ? 1 : 0, startTag ? 1 : 0);
        } catch (Throwable ignored) {}
        return "shape=?";
    }

    /**
     * Returns null as soon as the running total passes max, without reading the rest of the
     * stream.
     */
    private static byte[] readCapped(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, 8192));
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            total += n;
            if (total > max) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean looksPlayable(byte[] data, boolean expectHls) {
        if (data == null || data.length < 7) return false;
        if (expectHls) {
            int i = 0;
            // When the first byte is 0xef the first three bytes are skipped before leading
            // whitespace is trimmed.
            if ((data[0] & 0xff) == 0xef && data.length > 3) i = 3;
            while (i < data.length && (data[i] == ' ' || data[i] == '\n' || data[i] == '\r' || data[i] == '\t')) i++;
            // Requires "#EXT" after any leading whitespace, plus at least one more byte after it.
            return i + 4 < data.length && data[i] == '#'
                    && data[i + 1] == 'E' && data[i + 2] == 'X' && data[i + 3] == 'T';
        }
        if ((data[0] & 0xff) == 0x47) return true;
        if (data.length > 8) return "ftyp".equals(new String(data, 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
        return false;
    }

    private static void put(String key, byte[] body, String finalUrl, long ttlMs) {
        if (key == null || key.length() == 0 || body == null) return;
        if (ttlMs <= 0L) ttlMs = TTL_MS;
        synchronized (CACHE) {
            CACHE.put(key, new Entry(body, System.currentTimeMillis(), finalUrl, ttlMs));
        }
    }

    private static boolean isLiveUrl(String url) {
        return LiveUrlPatterns.isLiveStreamUrl(url);
    }

    private static boolean isPlaylist(String url) {
        return LiveUrlPatterns.isHlsPlaylist(url);
    }

    private static String key(Uri uri) {
        if (uri == null) return "";
        String s = uri.toString();
        int frag = s.indexOf('#');
        return frag >= 0 ? s.substring(0, frag) : s;
    }

    private static String key(String url) {
        if (url == null) return "";
        try {
            return key(Uri.parse(url));
        } catch (Throwable ignored) {
            // If parsing throws, the raw string is used as the key, fragment included.
            return url;
        }
    }

}
