/*
 * Fills an item's empty synopsis, backdrop and poster with data looked up on Wikipedia, and copies
 * genres, rating and release date from the result where the item lacks them. fillGaps cleans the
 * raw title with cleanTitle and checks a per-process cache keyed by the lowercased title plus the
 * item's id. On a miss it calls fetchEnrichment, which tries Portuguese and English summaries in
 * turn. Each lookup first runs a Wikipedia search to pick a film-like page title, then fetches
 * that page's REST summary through httpGet. Only successful lookups are cached, so a title that
 * found nothing is fetched again on the next call.
 */
package com.zendavex.br.inject;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills missing synopsis / backdrop / poster. Wikipedia only — no key.
 */
public final class VodMetaEnricher {

    /**
     * Mutable record of what the caller already knows about one item; fillGaps reads it to decide
     * which gaps exist and writes its results back into the same object.
     */
    public static final class Bag {
        public String title;
        public String genres;
        public String ratingDisplay;
        public String releaseDate;
        public String synopsis;
        public String backdrop;
        public String poster;
        /**
         * Used only as part of the cache key, so two items with the same cleaned title but
         * different ids are looked up and cached separately.
         */
        public String imdbOrTmdbId;
    }

    /**
     * Lookup result stored in CACHE; source names the Wikipedia language that supplied the
     * synopsis, for example wikipedia-pt.
     */
    public static final class Enrichment {
        public String synopsis;
        public String genres;
        public String rating;
        public String releaseDate;
        public String backdrop;
        public String poster;
        public String source;
    }

    /**
     * Shared across threads and never evicted, so entries live as long as the process.
     */
    private static final ConcurrentHashMap<String, Enrichment> CACHE = new ConcurrentHashMap<>();
    /**
     * Strips resolution, codec and audio release tags, any bracketed or parenthesised span of up
     * to 40 characters, and a trailing dash or bar followed by FILME, MOVIE or FULL.
     */
    private static final Pattern JUNK = Pattern.compile(
            "(?i)(\\b(1080p|720p|480p|2160p|4k|uhd|bluray|blu-?ray|web-?dl|webrip|hdrip|brrip|dual\\s*audio|legendado|dublado|multi\\s*audio|aac|ac3|dts|x264|x265|hevc|h264|h265|hdr|atmos|extended|remastered|proper|repack)\\b|[\\[\\(].{0,40}[\\]\\)]|\\s[-–|]\\s*(FILME|MOVIE|FULL)\\s*$)");
    /**
     * Matches a standalone four-digit year from 1900 to 2099.
     */
    private static final Pattern YEAR = Pattern.compile("\\b(19|20)\\d{2}\\b");

    private VodMetaEnricher() {
    }

    /**
     * When the cache has no entry, the network calls run synchronously on the calling thread.
     */
    public static void fillGaps(Bag bag, String rawTitle) {
        if (bag == null) return;
        // A synopsis containing the fragment indispon, in any letter case, counts as missing, just
        // like a blank one.
        boolean needSyn = bag.synopsis == null || bag.synopsis.trim().isEmpty()
                || bag.synopsis.toLowerCase(Locale.ROOT).contains("indispon");
        boolean needBd = bag.backdrop == null || bag.backdrop.trim().isEmpty();
        boolean needPoster = bag.poster == null || bag.poster.trim().isEmpty();
        // Returns before any lookup when synopsis, backdrop and poster are all present; missing
        // genres, rating or date alone never trigger a fetch.
        if (!needSyn && !needBd && !needPoster) return;

        // rawTitle takes precedence over bag.title, and a cleaned key shorter than two characters
        // is too short to search.
        String key = cleanTitle(rawTitle != null ? rawTitle : bag.title);
        if (key == null || key.length() < 2) return;
        // For key Matrix and a null id the cache key is matrix| ; the id suffix keeps items with
        // equal titles apart.
        String cacheKey = key.toLowerCase(Locale.ROOT) + "|" + (bag.imdbOrTmdbId != null ? bag.imdbOrTmdbId : "");
        Enrichment cached = CACHE.get(cacheKey);
        if (cached == null) {
            cached = fetchEnrichment(key);
            if (cached != null) {
                CACHE.put(cacheKey, cached);
                Log.i("XPlayVodMeta", "enrich ok src=" + cached.source + " title=" + key);
            } else {
                Log.w("XPlayVodMeta", "enrich miss title=" + key);
            }
        }
        if (cached == null) return;

        // The cached synopsis replaces the existing text only if it is longer than 24 characters
        // after trimming.
        if (needSyn && cached.synopsis != null && cached.synopsis.trim().length() > 24) {
            bag.synopsis = cached.synopsis.trim();
        }
        if (needBd && cached.backdrop != null) bag.backdrop = cached.backdrop;
        if (needPoster && cached.poster != null) bag.poster = cached.poster;
        // Genres, rating and release date are copied only into fields that are null or empty,
        // regardless of which gaps caused the lookup.
        if ((bag.genres == null || bag.genres.isEmpty()) && cached.genres != null) bag.genres = cached.genres;
        if ((bag.ratingDisplay == null || bag.ratingDisplay.isEmpty()) && cached.rating != null) {
            bag.ratingDisplay = cached.rating;
        }
        if ((bag.releaseDate == null || bag.releaseDate.isEmpty()) && cached.releaseDate != null) {
            bag.releaseDate = cached.releaseDate;
        }
    }

    /**
     * Example: The.Matrix.1999.1080p.BluRay loses 1080p and BluRay to JUNK, dots become spaces
     * giving The Matrix 1999, and the year is then removed, returning The Matrix.
     */
    public static String cleanTitle(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.isEmpty()) return null;
        t = JUNK.matcher(t).replaceAll(" ");
        t = t.replaceAll("[._]+", " ");
        t = t.replaceAll("\\s{2,}", " ").trim();
        // Drop the year only if enough title remains
        String noYear = YEAR.matcher(t).replaceAll(" ").replaceAll("\\s{2,}", " ").trim();
        // For a title such as 1917 the year-free text is empty, so the year is kept and 1917 is
        // returned.
        if (noYear.length() >= 3) t = noYear;
        return t.isEmpty() ? null : t;
    }

    /**
     * Returns the Portuguese result at once if its synopsis exceeds 24 characters. Otherwise the
     * English result fills its gaps, or replaces it if it is null. The (filme) and (film) suffixed
     * queries are tried next. If none yields a long synopsis, the merged first result is returned,
     * which may be null.
     */
    private static Enrichment fetchEnrichment(String query) {
        Enrichment e = fromWikipedia("pt", query);
        if (e != null && e.synopsis != null && e.synopsis.length() > 24) return e;
        Enrichment en = fromWikipedia("en", query);
        if (en != null) {
            if (e == null) e = en;
            else merge(e, en);
        }
        if (e != null && e.synopsis != null && e.synopsis.length() > 24) return e;

        Enrichment pt2 = fromWikipedia("pt", query + " (filme)");
        if (pt2 != null && pt2.synopsis != null && pt2.synopsis.length() > 24) return pt2;
        Enrichment en2 = fromWikipedia("en", query + " (film)");
        if (en2 != null && en2.synopsis != null && en2.synopsis.length() > 24) return en2;
        return e;
    }

    /**
     * Fills only empty slots of into; when the synopsis is taken from add, source moves with it so
     * it names the language actually used.
     */
    private static void merge(Enrichment into, Enrichment add) {
        if (into == null || add == null) return;
        if ((into.synopsis == null || into.synopsis.length() < 24) && add.synopsis != null) {
            into.synopsis = add.synopsis;
            into.source = add.source;
        }
        if (into.backdrop == null && add.backdrop != null) into.backdrop = add.backdrop;
        if (into.poster == null && add.poster != null) into.poster = add.poster;
    }

    /**
     * Any network or parse failure is logged and yields null; disambiguation pages and extracts
     * under 24 characters also yield null.
     */
    private static Enrichment fromWikipedia(String lang, String query) {
        try {
            String slug = wikiSearchTitle(lang, query);
            // Without a search hit, the cleaned query itself is tried as the page title.
            if (slug == null || slug.isEmpty()) slug = query;
            // Spaces become underscores as in page paths, and URLEncoder's plus signs are turned
            // into %20 so the path segment keeps literal spaces.
            String enc = URLEncoder.encode(slug.replace(' ', '_'), "UTF-8").replace("+", "%20");
            String url = "https://" + lang + ".wikipedia.org/api/rest_v1/page/summary/" + enc;
            String json = httpGet(url);
            // Fewer than 20 characters cannot hold a usable summary object, so this counts as no
            // page.
            if (json == null || json.length() < 20) return null;
            JSONObject o = new JSONObject(json);
            if ("disambiguation".equals(o.optString("type", ""))) return null;
            String extract = o.optString("extract", "").trim();
            if (extract.length() < 24) return null;
            String desc = o.optString("description", "").toLowerCase(Locale.ROOT);
            // Catches disambiguation pages in either language whose type field did not mark them
            // as such.
            if (desc.contains("desambiguação") || desc.contains("disambiguation")) return null;

            Enrichment e = new Enrichment();
            e.synopsis = extract;
            e.source = "wikipedia-" + lang;
            // The full-size image wins over the thumbnail, and the same URL fills both backdrop
            // and poster; only sources starting with http are accepted.
            JSONObject orig = o.optJSONObject("originalimage");
            if (orig != null) {
                String src = orig.optString("source", null);
                if (src != null && src.startsWith("http")) {
                    e.backdrop = src;
                    e.poster = src;
                }
            }
            if (e.backdrop == null) {
                JSONObject th = o.optJSONObject("thumbnail");
                if (th != null) {
                    String src = th.optString("source", null);
                    if (src != null && src.startsWith("http")) {
                        e.backdrop = src;
                        e.poster = src;
                    }
                }
            }
            return e;
        } catch (Throwable t) {
            Log.w("XPlayVodMeta", "wiki " + lang, t);
            return null;
        }
    }

    /**
     * Returns the first of up to three search hits whose title or snippet mentions film, movie,
     * cinema or director words, and falls back to the top hit otherwise; any error gives null.
     */
    private static String wikiSearchTitle(String lang, String query) {
        try {
            String q = URLEncoder.encode(query, "UTF-8");
            String url = "https://" + lang + ".wikipedia.org/w/api.php?action=query&list=search&srsearch="
                    + q + "&srlimit=3&format=json&utf8=1";
            String json = httpGet(url);
            if (json == null) return null;
            JSONObject root = new JSONObject(json);
            JSONObject qq = root.optJSONObject("query");
            JSONArray search = qq != null ? qq.optJSONArray("search") : null;
            if (search == null || search.length() == 0) return null;
            for (int i = 0; i < search.length(); i++) {
                JSONObject hit = search.optJSONObject(i);
                if (hit == null) continue;
                String title = hit.optString("title", "");
                String sn = hit.optString("snippet", "").toLowerCase(Locale.ROOT);
                String tl = title.toLowerCase(Locale.ROOT);
                if (tl.contains("filme") || tl.contains("film") || tl.contains("movie")
                        || sn.contains("filme") || sn.contains("film") || sn.contains("cinema")
                        || sn.contains("diretor") || sn.contains("director")) {
                    return title;
                }
            }
            return search.getJSONObject(0).optString("title", null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the body only for status 200 to 399, and null for any other status, a missing stream
     * or an exception; the connection is disconnected in finally either way.
     */
    private static String httpGet(String urlStr) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "ZendaVex/3.0 (FireTV; metadata enricher)");
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            // For other codes the error stream is still read, but its content is discarded below.
            InputStream is = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
            if (is == null) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(2048);
            String line;
            // Lines are joined without separators, which JSON tolerates. Reading stops once more
            // than 200,000 characters are collected; a truncated body then fails to parse in the
            // caller, which treats it as no result.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                if (sb.length() > 200_000) break;
            }
            br.close();
            if (code < 200 || code >= 400) return null;
            return sb.toString();
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (c != null) c.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }
}
