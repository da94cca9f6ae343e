/*
 * Turns a team name, plus an optional hint URL, into a logo bitmap for an ImageView. It tries, in
 * order, the hint, a URL cached in SharedPreferences, a fixed table of CDN ids, and finally an
 * exact-name search on TheSportsDB, drawing initials when all of these fail. bindTo shows a
 * placeholder at once and checks the in-memory LruCache. It then resolves and downloads on a small
 * pool, and posts the result to the main thread, where a per-bind token drops stale results. Found
 * URLs and failed searches are both written to SharedPreferences, so later calls skip the lookup
 * or the network.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolve logos de times: URL do hint, cache em preferências, ids conhecidos
 * do CDN `api-sports` e, por último, busca com match EXATO no TheSportsDB.
 * Sem logo encontrada, mostra as iniciais do time.
 */
public final class TeamLogoResolver {

    /**
     * The numeric id from KNOWN is appended, then ".png", so id "127" becomes LOGO_CDN +
     * "127.png".
     */
    private static final String LOGO_CDN = "https://media.api-sports.io/football/teams/";
    /**
     * The URL-encoded team name is appended directly after "t=".
     */
    private static final String TSDB     = "https://www.thesportsdb.com/api/v1/json/3/searchteams.php?t=";
    /**
     * A single preferences file holds the "url:", "name:", "source:", "ts:" and "miss:" entries
     * for every canonical key.
     */
    private static final String PREFS    = "xplay_team_logo_cache_v4";

    /**
     * Every ImageView update from worker threads is posted here, because views may only be touched
     * on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two workers run bind jobs, so any further binds queue until a worker is free.
     */
    private static final java.util.concurrent.ExecutorService IO =
            Executors.newFixedThreadPool(2);

    /** Limita downloads simultâneos. */
    private static final java.util.concurrent.Semaphore DOWNLOADS =
            new java.util.concurrent.Semaphore(3);
    /** Uma consulta ao TheSportsDB por vez. */
    private static final java.util.concurrent.Semaphore TSDB_GATE =
            new java.util.concurrent.Semaphore(1);
    /**
     * Key under which bindTo stores its token on the view; the posted result compares against it.
     */
    private static final int TAG_BIND =
            com.zendavex.br.R.id.logoview_team_key;

    /** Sequência por bind evita que um download velho vire a imagem atual. */
    private static final java.util.concurrent.atomic.AtomicInteger BIND_SEQ =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * With the default sizeOf this counts entries rather than bytes, so it holds 32 bitmaps in
     * total, shared by "ini:" initials and "u:" logo entries.
     */
    private static final LruCache<String, Bitmap> MEM = new LruCache<>(32);

    /** chave normalizada → chave canônica */
    private static final Map<String, String> ALIASES = new HashMap<>();
    /** chave canônica → id oficial api-sports/media */
    private static final Map<String, String> KNOWN = new HashMap<>();

    /**
     * It is volatile because init and setPanelBase write it, while absolutize reads it from IO
     * workers through resolveUrl.
     */
    private static volatile String panelBase = "";

    static {
        // Keys must already be in normalized form (lowercase ASCII letters and digits), because
        // lookups always use normalizeKey output; put and alias are only called from this block,
        // so both maps are read-only afterwards.
        put("flamengo", "127");
        put("crflamengo", "127");
        put("palmeiras", "121");
        put("seppalmeiras", "121");
        put("corinthians", "131");
        put("scorinthians", "131");
        put("saopaulo", "126");
        put("saopaulofc", "126");
        put("santos", "128");
        put("santosfc", "128");
        put("fluminense", "124");
        put("botafogo", "120");
        put("botafogofr", "120");
        put("vasco", "133");
        put("vascodagama", "133");
        put("crvascodagama", "133");
        put("gremio", "130");
        put("gremiofbpa", "130");
        put("internacional", "119");
        put("scinternacional", "119");
        put("athleticopr", "134");
        // An alias target must itself be a KNOWN key, since canonicalKey swaps in the target and
        // resolveUrl then looks that target up in KNOWN.
        alias("athletico", "athleticopr");
        alias("athleticoparanaense", "athleticopr");
        put("atleticomg", "106");
        alias("atleticomineiro", "atleticomg");
        alias("galo", "atleticomg");
        put("cruzeiro", "135");
        put("bahia", "118");
        put("ecbahia", "118");
        put("vitoria", "136");
        put("ecvitoria", "136");
        put("fortaleza", "154");
        put("fortalezaec", "154");
        put("ceara", "122");
        put("cearasc", "122");
        put("sport", "123");
        alias("sportrecife", "sport");
        put("coritiba", "125");
        put("atleticogo", "129");
        put("goias", "117");
        put("bragantino", "140");
        alias("redbullbragantino", "bragantino");
        alias("rbbragantino", "bragantino");
        put("cuiaba", "1193");
        put("americamg", "115");
        put("juventude", "152");
        put("chapecoense", "132");
        put("avai", "151");
        put("mirassol", "164");
        put("criciuma", "168");
        put("astonvilla", "66");
        alias("astonvillafc", "astonvilla");
        put("clubbrugge", "569");
        alias("clubbruggekv", "clubbrugge");
        alias("brugge", "clubbrugge");
        alias("clubbruges", "clubbrugge");
        put("alittihad", "2932");
        alias("alittihadjeddah", "alittihad");
        alias("ittihad", "alittihad");
        put("bocajuniors", "451");
        alias("bocajrs", "bocajuniors");
        put("riverplate", "435");
        put("aekathens", "558");
        alias("aek", "aekathens");
        put("lask", "643");
        alias("lasklinz", "lask");
        put("atlantaunited", "1608");
        alias("atlantaunitedfc", "atlantaunited");
        alias("atlantautd", "atlantaunited");
        put("manchesterunited", "33");
        alias("manutd", "manchesterunited");
        put("manchestercity", "50");
        alias("mancity", "manchestercity");
        put("realmadrid", "541");
        put("barcelona", "529");
        alias("fcbarcelona", "barcelona");
        put("liverpool", "40");
        put("chelsea", "49");
        put("arsenal", "42");
        put("psg", "85");
        alias("parissaintgermain", "psg");
        put("juventus", "109");
        put("milan", "489");
        alias("acmilan", "milan");
        put("inter", "505");
        alias("intermilan", "inter");
        alias("internazionale", "inter");
        put("bayern", "157");
        alias("bayernmunich", "bayern");
        put("dortmund", "165");
        alias("borussiadortmund", "dortmund");
        put("alhilal", "2939");
        put("alnassr", "2931");
        put("alettifaq", "2935");
        alias("alettifaqfc", "alettifaq");
        put("alfaisaly", "2936");
        put("guarani", "147");
        put("pontepreta", "148");
        put("nautico", "153");
        put("tottenham", "47");
        alias("spurs", "tottenham");
        put("newcastle", "34");
        alias("newcastleunited", "newcastle");
        put("westham", "48");
        put("brighton", "51");
        put("atalanta", "798");
        put("napoli", "492");
        put("roma", "497");
        alias("asroma", "roma");
        put("lazio", "487");
        put("sevilla", "536");
        put("atleticomadrid", "530");
        alias("atleti", "atleticomadrid");
        put("valencia", "532");
        put("porto", "212");
        alias("fcporto", "porto");
        put("benfica", "211");
        put("sporting", "228");
        alias("sportingcp", "sporting");
        put("ajax", "194");
        put("psv", "197");
        put("feyenoord", "196");
        put("galatasaray", "645");
        put("fenerbahce", "611");
        put("olympiacos", "553");
        put("independiente", "453");
        put("racing", "457");
        alias("racingclub", "racing");
        put("estudiantes", "450");
        put("penarol", "1578");
        put("colocolo", "2315");
    }

    private TeamLogoResolver() {}

    /** Limpa referências de imagens em memória (não remove cache em disco). */
    public static void trimLogoCache() {
        // Only drops the in-memory entries, so the next bindTo for a team goes back through
        // resolveUrl and PosterDiskCache.load.
        try { MEM.evictAll(); } catch (Throwable ignored) {}
    }

    /**
     * Called at the start of every bindTo, so the base is refreshed from SecureConfig on each
     * bind.
     */
    public static void init(Context c) {
        if (c == null) return;
        try { PosterDiskCache.init(c); } catch (Throwable ignored) {}
        try {
            // Base para URLs relativas.
            String v = SecureConfig.panelBaseUrl();
            if (v != null && !v.isEmpty()) {
                // Strips trailing slashes, so "base/" becomes "base", and absolutize then adds
                // exactly one "/" before a path.
                panelBase = v.replaceAll("/+$", "");
            }
        } catch (Throwable ignored) {}
    }

    /** Define a base do painel usada para URLs relativas. */
    public static void setPanelBase(String base) {
        // A null or empty value is ignored, which keeps any base that is already set.
        if (base == null || base.isEmpty()) return;
        panelBase = base.replaceAll("/+$", "");
    }

    // =====================================================================
    //  NORMALIZAÇÃO + APELIDOS
    // =====================================================================

    public static String normalizeKey(String name) {
        // Worked example: "São Paulo FC" drops the "FC" token, loses the accent through NFD plus
        // mark removal, is lowercased, and has its spaces removed, giving "saopaulo"; null input
        // gives "".
        if (name == null) return "";
        String s = name.trim();
        // Dotted or plain club abbreviations such as "F.C." or "AC" are replaced with a space
        // rather than deleted, so the words around them stay separate until the final strip.
        s = s.replaceAll("(?i)\\b(f\\.?c\\.?|s\\.?c\\.?|c\\.?f\\.?|a\\.?c\\.?|a\\.?f\\.?c\\.?)\\b", " ");
        // Extra suffix tokens; because of the word boundaries, letters inside a longer word (such
        // as "sc" in "Oscar") are left alone.
        s = s.replaceAll("(?i)\\b(kv|sk|fk|bk|cf|afc|sc)\\b", " ");
        try {
            // NFD splits accented letters into a base letter plus a combining mark, and the next
            // line removes the marks, so "Grêmio" ends up as "gremio".
            s = Normalizer.normalize(s, Normalizer.Form.NFD);
            s = s.replaceAll("\\p{M}+", "");
        } catch (Throwable ignored) {}
        s = s.toLowerCase(Locale.ROOT);
        // Everything that is not ASCII alphanumeric is removed, including spaces and hyphens, so
        // "Atlético-MG" becomes "atleticomg".
        s = s.replaceAll("[^a-z0-9]+", "");
        return s;
    }

    /** Chave normalizada, trocada pela chave canônica quando houver alias. */
    public static String canonicalKey(String name) {
        // Example: "Red Bull Bragantino" normalizes to "redbullbragantino", which ALIASES maps to
        // "bragantino", the KNOWN key for id "140".
        String k = normalizeKey(name);
        if (k.isEmpty()) return "";
        String alias = ALIASES.get(k);
        return alias != null ? alias : k;
    }

    /**
     * Takes the first letters of up to two meaningful words; "Club Brugge KV" gives "CB",
     * "Manchester United" gives "M", and null or blank input gives "?".
     */
    public static String initialsOf(String name) {
        String src = name == null ? "" : name.trim();
        if (src.isEmpty()) return "?";
        // Splits on runs of whitespace or hyphens, so "Atlético-MG" yields the words "Atlético"
        // and "MG".
        String[] parts = src.split("[\\s\\-]+");
        StringBuilder b = new StringBuilder();
        // The loop stops once two letters have been collected, so later words are never examined.
        for (int i = 0; i < parts.length && b.length() < 2; i++) {
            String p = parts[i].trim();
            if (p.isEmpty()) continue;
            // Club suffixes and connector words are skipped so they do not take up one of the two
            // initials; the comparisons ignore case.
            if (p.equalsIgnoreCase("FC") || p.equalsIgnoreCase("SC") || p.equalsIgnoreCase("CF")
                    || p.equalsIgnoreCase("AC") || p.equalsIgnoreCase("KV")
                    || p.equalsIgnoreCase("Al") || p.equalsIgnoreCase("de")
                    || p.equalsIgnoreCase("da") || p.equalsIgnoreCase("do")
                    || p.equalsIgnoreCase("the") || p.equalsIgnoreCase("United")) continue;
            b.append(Character.toUpperCase(p.charAt(0)));
        }
        // When every word was skipped, for example the name "FC" alone, the first two characters
        // of the trimmed name are used instead, uppercased with the default locale.
        if (b.length() == 0) {
            return src.substring(0, Math.min(2, src.length())).toUpperCase(Locale.getDefault());
        }
        return b.toString();
    }

    /**
     * Draws a filled circle with the initials centered in it and memoizes the result under
     * "ini:<initials>:<size>", so every team with the same initials and size shares one bitmap.
     */
    public static Bitmap initialsBitmap(String name, int sizePx) {
        String initials = initialsOf(name);
        String key = "ini:" + initials + ":" + sizePx;
        Bitmap cached = MEM.get(key);
        // A cached bitmap is reused only if it has not been recycled; otherwise a new one is drawn
        // and replaces it.
        if (cached != null && !cached.isRecycled()) return cached;
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF1A2440);
        // The circle fills the whole square; at sizePx 96 the center is 48,48, the radius is 48,
        // and the text size is 96 × 0.36 = 34.56 px.
        float cx = sizePx / 2f; float cy = sizePx / 2f; float r = sizePx / 2f;
        cv.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(android.graphics.Paint.Align.CENTER);
        p.setFakeBoldText(true);
        p.setTextSize(sizePx * 0.36f);
        android.graphics.Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean from cy centers the
        // glyph box vertically on the circle rather than putting the baseline at the center.
        float ty = cy - (fm.ascent + fm.descent) / 2f;
        cv.drawText(initials, cx, ty, p);
        MEM.put(key, bmp);
        return bmp;
    }

    // =====================================================================
    //  URL CANÔNICA
    // =====================================================================

    /** Resolve URL absoluta a partir de path/host. */
    public static String absolutize(String url) {
        String u = url == null ? "" : url.trim();
        if (u.isEmpty()) return "";
        // Protocol-relative URLs are always given https.
        if (u.startsWith("//")) return "https:" + u;
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        // A root-relative path is joined only when a base is known; with no base it falls through
        // and ends up as "".
        if (u.startsWith("/") && panelBase != null && !panelBase.isEmpty()) {
            return panelBase + u;
        }
        // A bare path with no scheme is treated as relative only if it contains a dot, which takes
        // in file names like "a.png"; a plain word such as "flamengo" is rejected.
        if (!u.contains("://") && u.contains(".") && panelBase != null && !panelBase.isEmpty()) {
            return panelBase + "/" + u.replaceFirst("^/+", "");
        }
        // Only reached when no earlier rule matched; anything not starting with "http" becomes "",
        // and resolveUrl treats "" as "no hint".
        return u.startsWith("http") ? u : "";
    }

    /**
     * Resolve URL, na ordem:
     *   1. URL absoluta vinda do hint.
     *   2. Cache em preferências pela chave canônica.
     *   3. KNOWN: id canônico api-sports ⇒ URL do CDN.
     *   4. Busca exata no TheSportsDB.
     *   5. Nada encontrado: retorna "" ⇒ caller usa initialsBitmap.
     */
    public static String resolveUrl(Context c, String teamName, String hint) {
        // Public callers always allow the TheSportsDB request, so this can block on the network
        // and should run off the main thread.
        return resolveUrl(c, teamName, hint, true);
    }

    /**
     * When allowRemoteRescue is false, the method stops after the local steps and never opens a
     * connection; bindTo uses that mode on its first pass.
     */
    private static String resolveUrl(Context c, String teamName, String hint, boolean allowRemoteRescue) {
        String key = canonicalKey(teamName);
        // The hint is absolutized before the key is checked, so a usable hint URL wins even when
        // the team name normalizes to "".
        String u = absolutize(hint);

        // 1) URL do hint
        if (!u.isEmpty() && (u.startsWith("http://") || u.startsWith("https://"))) {
            return u;
        }
        // With no key there is nothing to look up in the cache, in KNOWN, or remotely.
        if (key.isEmpty()) return "";

        // 2) cache da chave canônica
        String cached = readCachedUrl(c, key);
        if (cached != null && !cached.isEmpty()) return cached;

        // 3) KNOWN id oficial
        String id = KNOWN.get(key);
        if (id != null && !id.isEmpty()) {
            String cdnUrl = LOGO_CDN + id + ".png";
            // Writing the CDN URL to preferences means the next call returns it at step 2 without
            // consulting KNOWN.
            saveEntry(c, key, teamName, cdnUrl, "api-sports");
            return cdnUrl;
        }

        // Reached only when the cache and KNOWN both missed.
        if (!allowRemoteRescue) return "";
        String tsdb = lookupSportsDbExact(c, teamName, key);
        // A remote hit is persisted with source "thesportsdb", which also clears any "miss:"
        // marker for the key.
        if (tsdb != null && tsdb.startsWith("http")) {
            saveEntry(c, key, teamName, tsdb, "thesportsdb");
            return tsdb;
        }
        return "";
    }

    // =====================================================================
    //  BIND ASSÍNCRONO
    // =====================================================================

    public static void bindTo(final Activity activity,
                               final ImageView view,
                               final String teamName,
                               final String hintUrl,
                               final int sizePx) {
        // With no view there is nothing to update, so no work is queued.
        if (view == null) return;
        init(activity);
        final String k = canonicalKey(teamName);
        // The incrementing sequence makes each token unique, even for two binds with the same
        // team, size and hint, so a recycled view only accepts the result of its latest bind.
        final String token = k + "|" + sizePx + "|" + (hintUrl == null ? "" : hintUrl)
                + "|" + BIND_SEQ.incrementAndGet();
        // The tag must be set before any work is queued; the posted result compares against it and
        // discards anything from an older bind.
        view.setTag(TAG_BIND, token);

        // Placeholder leve enquanto a logo carrega.
        try {
            android.graphics.drawable.GradientDrawable ph =
                    new android.graphics.drawable.GradientDrawable();
            ph.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            ph.setColor(0xFF1A2440);
            view.setImageDrawable(ph);
        } catch (Throwable ignored) {
            try { view.setImageBitmap(initialsBitmap(teamName, sizePx)); } catch (Throwable ignored2) {}
        }

        // Memória
        String uckey = "u:" + canonicalKey(teamName) + ":" + sizePx;
        // A memory hit is applied synchronously and skips the worker entirely; the "u:" key leaves
        // out the hint, so one team at one size shares a bitmap whatever hint it was bound with.
        Bitmap hit = MEM.get(uckey);
        if (hit != null && !hit.isRecycled()) {
            view.setImageBitmap(hit);
            return;
        }

        // Resolve URL (hint → cache → KNOWN; depois TheSportsDB) e baixa
        IO.execute(new Runnable() {
            @Override public void run() {
                Bitmap bmp = null;
                boolean acquired = false;
                try {
                    // The first pass uses only the hint, the cache and KNOWN, so teams that can be
                    // resolved locally never wait on TheSportsDB.
                    String url = resolveUrl(activity, teamName, hintUrl, false);
                    String usedEffectiveUrl = url == null ? "" : url;
                    if (url != null && url.length() > 8) {
                        // Waits at most 5 seconds for one of the 3 download slots; without a slot
                        // the download is skipped and the second pass below gets another chance.
                        acquired = DOWNLOADS.tryAcquire(5, java.util.concurrent.TimeUnit.SECONDS);
                        if (acquired) bmp = PosterDiskCache.load(url, sizePx);
                    }
                    if (bmp == null) {
                        // Tenta de novo permitindo a busca no TheSportsDB.
                        String tsdb = resolveUrl(activity, teamName, "", true);
                        // A rescue that returns the very URL that just failed (from the cache or
                        // KNOWN) goes straight to TheSportsDB, bypassing the stale cache entry.
                        if (tsdb != null && !tsdb.isEmpty() && tsdb.equals(usedEffectiveUrl)) {
                            tsdb = lookupSportsDbExact(activity, teamName, canonicalKey(teamName));
                        }
                        // Only a different URL is tried, so a URL that has already failed is never
                        // downloaded twice in one bind.
                        if (tsdb != null && tsdb.length() > 8 && !tsdb.equals(usedEffectiveUrl)) {
                            // The slot from the first pass, if one was taken, is reused here; the
                            // finally block releases it exactly once.
                            if (!acquired) acquired = DOWNLOADS.tryAcquire(5, java.util.concurrent.TimeUnit.SECONDS);
                            if (acquired) {
                                bmp = PosterDiskCache.load(tsdb, sizePx);
                                if (bmp != null) usedEffectiveUrl = tsdb;
                            }
                        }
                    }
                    // Results that are not square at sizePx are scaled, so the memory cache only
                    // holds bitmaps of the requested size.
                    if (bmp != null && (bmp.getWidth() != sizePx || bmp.getHeight() != sizePx)) {
                        Bitmap scaled = Bitmap.createScaledBitmap(bmp, sizePx, sizePx, true);
                        if (scaled != bmp) bmp = scaled;
                    }
                    if (bmp != null) {
                        // The bitmap is memoized before the URL is persisted, so a later bind at
                        // the same size hits memory even if the preferences write fails.
                        MEM.put(uckey, bmp);
                        String canonical = canonicalKey(teamName);
                        // The URL that actually decoded is stored with source "ok", overwriting
                        // any earlier cached entry for the key.
                        if (canonical.length() > 0 && usedEffectiveUrl.startsWith("http")) {
                            saveEntry(activity, canonical, teamName, usedEffectiveUrl, "ok");
                        }
                    }
                } catch (Throwable ignored) {
                } finally { if (acquired) DOWNLOADS.release(); }

                // Sem logo, mostra as iniciais.
                final Bitmap finalBmp = bmp == null ? initialsBitmap(teamName, sizePx) : bmp;
                // The fallback bitmap is computed on the worker, so the main thread only does the
                // token check and setImageBitmap.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        try {
                            Object t = view.getTag(TAG_BIND);
                            // A missing or different tag means the view was rebound meanwhile, so
                            // this result is dropped.
                            if (t == null || !token.equals(String.valueOf(t))) return;
                            view.setImageBitmap(finalBmp);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    // =====================================================================
    //  THESPORTSDB (match exato) + CACHE EM PREFERÊNCIAS
    // =====================================================================

    private static String lookupSportsDbExact(Context c, String teamName, String key) {
        // Keys shorter than 3 characters are never searched remotely.
        if (c == null || key == null || key.length() < 3) return "";
        try {
            long missTs = prefs(c).getLong("miss:" + key, 0L);
            // A miss recorded within the last 7 days (604,800,000 ms) short-circuits the request;
            // saveEntry clears the marker whenever a URL is found later.
            if (missTs > 0 && System.currentTimeMillis() - missTs < 7L * 24L * 60L * 60L * 1000L) return "";
        } catch (Throwable ignored) {}

        boolean acquired = false;
        HttpURLConnection conn = null;
        try {
            // Waits at most 3 seconds for the single gate; when it is busy the lookup returns ""
            // without recording a miss, so a later call can try again.
            acquired = TSDB_GATE.tryAcquire(3, java.util.concurrent.TimeUnit.SECONDS);
            if (!acquired) return "";
            String q = teamName == null ? key : teamName.trim();
            // The search uses the display name minus one trailing suffix, for example "Aston Villa
            // FC" becomes "Aston Villa"; it falls back to the key only when teamName is null.
            q = q.replaceAll("(?i)\\s+(FC|CF|SC|KV|AFC)$", "").trim();
            String url = TSDB + java.net.URLEncoder.encode(q, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read timeouts of 3.5 and 4.5 seconds limit how long one gated request
            // can hold the gate.
            conn.setConnectTimeout(3500);
            conn.setReadTimeout(4500);
            conn.setRequestProperty("User-Agent", "ZendaVex");
            int code = conn.getResponseCode();
            // An HTTP status other than 200 is recorded as a miss, which blocks retries for a
            // week.
            if (code != 200) {
                markMiss(c, key);
                return "";
            }
            InputStream in = conn.getInputStream();
            // Junta os bytes antes de decodificar para não partir caracteres UTF-8.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            // A body that is not valid JSON throws and lands in the catch, which returns ""
            // without recording a miss.
            JSONObject json = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            JSONArray teams = json.optJSONArray("teams");
            if (teams == null) {
                markMiss(c, key);
                return "";
            }
            for (int i = 0; i < teams.length(); i++) {
                JSONObject t = teams.optJSONObject(i);
                if (t == null) continue;
                String strTeam = t.optString("strTeam", "");
                // Só aceita match exato da chave canônica.
                if (!canonicalKey(strTeam).equals(key)) continue;
                String real = t.optString("strBadge", "");
                // strBadge is preferred, and strTeamBadge is the fallback when it is empty.
                if (real == null || real.trim().isEmpty()) real = t.optString("strTeamBadge", "");
                real = real == null ? "" : real.trim();
                // Returns the first exactly matching team whose badge is an http(s) URL; matches
                // without such a badge are skipped.
                if (real.startsWith("http")) return real;
            }
            // Reached when the response had teams but none matched exactly with a usable badge.
            markMiss(c, key);
            return "";
        } catch (Throwable ignored) {
            // Network or parsing failures record no miss, so they are retried on the next call.
            return "";
        } finally {
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
            // The gate is released only if it was acquired, so an early return after a failed
            // tryAcquire never over-releases it.
            if (acquired) TSDB_GATE.release();
        }
    }

    /**
     * Stores the current time under "miss:<key>", which lookupSportsDbExact compares against its
     * 7-day window.
     */
    private static void markMiss(Context c, String key) {
        if (c == null || key == null || key.isEmpty()) return;
        try {
            prefs(c).edit().putLong("miss:" + key, System.currentTimeMillis()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * The value stored is the CDN id string that resolveUrl turns into LOGO_CDN + id + ".png".
     */
    private static void put(String canonicalKey, String url) {
        KNOWN.put(canonicalKey, url);
    }

    /**
     * Maps a normalized variant to its canonical KNOWN key; canonicalKey applies a single lookup,
     * so aliases are never chained.
     */
    private static void alias(String key, String canonical) {
        ALIASES.put(key, canonical);
    }

    /**
     * Returns "" both for a missing entry and on any preferences error, and resolveUrl treats both
     * as a cache miss.
     */
    private static String readCachedUrl(Context c, String key) {
        if (c == null || key.isEmpty()) return "";
        try {
            return prefs(c).getString("url:" + key, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Entries with a null context, an empty key or an empty URL are ignored, so an empty URL is
     * never cached as a hit.
     */
    private static void saveEntry(Context c, String key, String name, String url, String source) {
        if (c == null || key.isEmpty() || url == null || url.isEmpty()) return;
        try {
            // The URL, name, source and timestamp are written in one edit, together with removing
            // the miss marker; apply commits it asynchronously.
            prefs(c).edit()
                .putString("url:" + key, url)
                .putString("name:" + key, name == null ? "" : name)
                .putString("source:" + key, source == null ? "" : source)
                .putLong("ts:" + key, System.currentTimeMillis())
                .remove("miss:" + key)
                .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * The application context is used, so the same preferences file is reached whether an Activity
     * or another Context is passed in.
     */
    private static android.content.SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
