/*
 * Looks up current and upcoming programmes for live channels on the user's IPTV server, using two
 * sources. The first is the per-stream JSON from player_api.php (action get_simple_data_table),
 * which is parsed into EpgListing objects and cached per stream for five minutes. The second is
 * the server's xmltv.php feed, which is streamed into the static INDEX keyed by channel id and by
 * folded display names and kept for three hours. enrichIfEmpty fills blank titles in an existing
 * ChannelEpg by trying the cached index first, then the short table, then a blocking index load.
 * ChannelEpg, EpgListing, Prefs and channel objects are reached only through reflection, so a
 * renamed getter or constructor shows up as empty or null results at runtime rather than as a
 * compile error.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * EPG IPTV a partir do host Xtream do usuário:
 * 1) get_simple_data_table por stream (player_api.php)
 * 2) xmltv.php do mesmo host → índice por epg_channel_id / nome
 */
public final class PanelEpgUrls {

    private static final String TAG = "XPlayPanelEpg";
    /**
     * SharedPreferences file and key where persistUrlsJson stores a JSON array of objects that
     * carry a "url" field, and from which loadUrls reads them back.
     */
    private static final String PREFS = "xplay_panel_epg";
    private static final String KEY_URLS = "epg_urls_json";
    private static final long SYNC_TTL_MS = 10 * 60 * 1000L;
    /**
     * Freshness window for a stream's short EPG: 5 * 60 * 1000 = 300000 ms, measured against the
     * per-stream time in SIMPLE_CACHE_AT.
     */
    private static final long SIMPLE_TTL_MS = 5 * 60 * 1000L;
    /**
     * Index lifetime of 3 h = 10800000 ms, compared with xmltvLoadedAt in warmXmltv,
     * hasWarmXmltvIndex and ensureSessionXmltvIndex.
     */
    private static final long CACHE_TTL_MS = 3 * 60 * 60 * 1000L;

    /**
     * One worker thread, so queued index warm-ups run one after another and never download in
     * parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static volatile long lastSyncAt = 0L;
    private static final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Set from the moment a warm task is queued until it finishes, so repeated warmXmltv calls add
     * no duplicate tasks.
     */
    private static final AtomicBoolean warming = new AtomicBoolean(false);
    /**
     * Held by ensureSessionXmltvIndex for the whole download and parse; a second caller returns at
     * once instead of waiting, and can therefore still see an empty index.
     */
    private static final AtomicBoolean loadingIndex = new AtomicBoolean(false);

    /** Chave (id/nome normalizado) → programas ordenados por início. */
    private static final ConcurrentHashMap<String, List<Prog>> INDEX = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of the last successful full load; zero means no loaded index, and
     * releaseXmltvIndex sets it back to zero.
     */
    private static volatile long xmltvLoadedAt = 0L;
    /**
     * Stream id → ChannelEpg built from the short table; only consulted while the shared timestamp
     * in SIMPLE_CACHE_AT is fresh.
     */
    private static final ConcurrentHashMap<Integer, Object> SIMPLE_CACHE = new ConcurrentHashMap<>();
    /**
     * One timestamp per stream covers both SIMPLE_CACHE and LISTINGS_CACHE, so writing fresh
     * listings restarts the five-minute window for both maps.
     */
    private static final ConcurrentHashMap<Integer, Long> SIMPLE_CACHE_AT = new ConcurrentHashMap<>();
    /**
     * Raw, unfiltered listings per stream; channel filtering is redone on every read, so one
     * cached response serves callers that pass different epg ids.
     */
    private static final ConcurrentHashMap<Integer, List> LISTINGS_CACHE = new ConcurrentHashMap<>();

    private PanelEpgUrls() {}

    /** Pré-carrega xmltv em background. */
    public static void warmXmltv(final Context ctx) {
        // A null context does nothing, because the task needs the application context for Prefs.
        if (ctx == null) return;
        // Performance mode skips warming entirely; ensureSessionXmltvIndex checks the same flag
        // again.
        if (UiPerfMode.isUserPerfMode()) return;
        if (!INDEX.isEmpty() && System.currentTimeMillis() - xmltvLoadedAt < CACHE_TTL_MS) return;
        // compareAndSet lets only the first caller queue a task; later callers return until the
        // finally block below clears the flag.
        if (!warming.compareAndSet(false, true)) return;
        // Only the application context is handed to the queued task, so the caller's own context
        // is not kept by it.
        final Context app = ctx.getApplicationContext();
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    ensureSessionXmltvIndex(app);
                } finally {
                    // Cleared in finally, so a load that failed, was skipped or threw still lets
                    // later warm calls queue a new attempt.
                    warming.set(false);
                }
            }
        });
    }

    /**
     * Same freshness test as warmXmltv; true means index lookups can be answered without any
     * network call.
     */
    public static boolean hasWarmXmltvIndex() {
        return !INDEX.isEmpty() && System.currentTimeMillis() - xmltvLoadedAt < CACHE_TTL_MS;
    }

    /** ChannelEpg só do índice xmltv. */
    public static Object tryBuildFromXmltvCache(Object ch) {
        // Reads the index only and never downloads; with an empty index it returns null at once.
        if (ch == null || INDEX.isEmpty()) return null;
        try {
            // Both the epg id and the name are read, because lookupPair falls back to the name
            // when the id finds nothing.
            String epgId = strInvoke(ch, "getEpgChannelId");
            String name = strInvoke(ch, "getName");
            int sid = intInvoke(ch, "getStreamId");
            // A missing getter gives 0 through intInvoke, and any id ≤ 0 gives no result because
            // ChannelEpg is keyed by stream id.
            if (sid <= 0) return null;
            Prog[] pair = lookupPair(epgId, name);
            // pair[0] is null when only an upcoming programme was found; a result without a
            // current programme is not built here.
            if (pair == null || pair[0] == null) return null;
            Object now = toEpgListing(pair[0]);
            Object next = pair[1] != null ? toEpgListing(pair[1]) : null;
            // Constructor (int stream id, EpgListing now, EpgListing next, long build time in ms),
            // the same signature used by enrichIfEmpty, mergeNowNext and buildChannelEpg.
            return Class.forName("com.zendavex.br.data.ChannelEpg")
                    .getConstructor(int.class, Class.forName("com.zendavex.br.data.EpgListing"),
                            Class.forName("com.zendavex.br.data.EpgListing"), long.class)
                    .newInstance(sid, now, next, System.currentTimeMillis());
        } catch (Throwable t) {
            // Any failure in a lookup, conversion or reflective constructor yields null rather
            // than propagating.
            return null;
        }
    }

    /** Libera índice xmltv. */
    public static void releaseXmltvIndex() {
        // Clearing the map and zeroing the time makes every freshness check fail, so the next
        // ensureSessionXmltvIndex downloads the feed again.
        INDEX.clear();
        xmltvLoadedAt = 0L;
    }

    /**
     * Only starts a background index warm-up through warmXmltv; nothing else runs here.
     */
    public static void syncAsync(Context ctx) {
        warmXmltv(ctx);
    }

    /** Sem efeito. */
    public static void syncNow(Context ctx) {
        if (ctx == null) return;
    }

    /** now/next enriquecidos (índice xmltv → get_simple_data_table → xmltv.php). */
    public static Object enrichIfEmpty(Context ctx, Object ch, Object ep) {
        // With no channel or no existing EPG there is nothing to fill, so the input is returned as
        // it is.
        if (ep == null || ch == null) return ep;
        try {
            // These Method objects come from ep's class and are invoked again on the short-table
            // result further down, which only works if that result is an instance of the same
            // class.
            Method getNow = ep.getClass().getMethod("getNow");
            Method getNext = ep.getClass().getMethod("getNext");
            Object now = getNow.invoke(ep);
            Object next = getNext.invoke(ep);
            // A listing counts as present only when getTitle returns non-blank text; a listing
            // with an empty title is treated like null.
            boolean nowOk = hasTitle(now);
            boolean nextOk = hasTitle(next);
            String epgId = strInvoke(ch, "getEpgChannelId");
            String name = strInvoke(ch, "getName");
            int sid = intInvoke(ch, "getStreamId");
            // When both slots are filled, no lookup and no network call happen.
            if (nowOk && nextOk) return ep;

            // Índice xmltv do usuário (não bloquear main thread se vazio)
            if (ctx != null && !INDEX.isEmpty() && !nowOk) {
                // Only the already-loaded index is read here, and only when the current slot is
                // empty; a missing next alone goes to the short table instead.
                Prog[] pair = lookupPair(epgId, name);
                if (pair != null && pair[0] != null) {
                    Object en = toEpgListing(pair[0]);
                    // Next is taken from the index when found, otherwise the original next is kept
                    // if it had a title, otherwise it is left null.
                    Object en2 = pair[1] != null ? toEpgListing(pair[1]) : (nextOk ? next : null);
                    Object fresh = ep.getClass()
                            .getConstructor(int.class, Class.forName("com.zendavex.br.data.EpgListing"),
                                    Class.forName("com.zendavex.br.data.EpgListing"), long.class)
                            .newInstance(sid, en, en2, System.currentTimeMillis());
                    Log.i(TAG, "iptv xmltv cache stream=" + sid + " epgId=" + epgId + " title=" + pair[0].title);
                    return fresh != null ? fresh : ep;
                }
            } else if (ctx != null && INDEX.isEmpty()) {
                warmXmltv(ctx);
            }

            // 1) get_simple_data_table do stream
            Object simple = fetchSimpleDataTable(ctx, ch, sid, epgId);
            // The short table is used only if it has a current title of its own.
            if (simple != null && hasTitle(getNow.invoke(simple))) {
                // The original current programme is kept and only a missing next is borrowed; for
                // example, existing now "News" with an empty next, plus a table next "Film", gives
                // a new ChannelEpg(sid, News, Film).
                if (nowOk) {
                    Object sn = getNext.invoke(simple);
                    if (!nextOk && hasTitle(sn)) {
                        Object merged = mergeNowNext(ep, sid, now, sn);
                        if (merged != null) {
                            Log.i(TAG, "iptv simple_data next stream=" + sid);
                            return merged;
                        }
                    }
                    // The table has no usable next either, so the original object is returned
                    // unchanged.
                    return ep;
                }
                Log.i(TAG, "iptv simple_data fill stream=" + sid + " epgId=" + epgId + " name=" + name);
                // When the current slot was empty, the whole short-table ChannelEpg, including its
                // own next, replaces ep.
                return simple;
            }

            // With a current title already present, the xmltv index is never used just to fill the
            // next slot.
            if (nowOk) return ep;

            // 2) xmltv da sessão (carrega o índice se preciso)
            if (ctx != null) {
                // May download and parse the whole feed on this thread (15 s connect, 120 s read
                // timeouts); if another thread holds loadingIndex it returns at once and the
                // lookup below can miss.
                ensureSessionXmltvIndex(ctx);
                Prog[] pair = lookupPair(epgId, name);
                if (pair != null && pair[0] != null) {
                    Object en = toEpgListing(pair[0]);
                    // Unlike the cached-index branch above, the original next is not kept when the
                    // index has no following programme.
                    Object en2 = pair[1] != null ? toEpgListing(pair[1]) : null;
                    Object fresh = ep.getClass()
                            .getConstructor(int.class, Class.forName("com.zendavex.br.data.EpgListing"),
                                    Class.forName("com.zendavex.br.data.EpgListing"), long.class)
                            .newInstance(sid, en, en2, System.currentTimeMillis());
                    Log.i(TAG, "iptv xmltv exact stream=" + sid + " epgId=" + epgId + " title=" + pair[0].title);
                    return fresh != null ? fresh : ep;
                }
            }

            // Nothing matched, so the original object is returned after logging the stream, id and
            // name.
            Log.i(TAG, "iptv epg miss stream=" + sid + " epgId=" + epgId + " name=" + name + " shortNow=" + nowOk);
            return ep;
        } catch (Throwable t) {
            // Reflection errors, such as a getter missing on ep's class, are logged and the input
            // is returned.
            Log.w(TAG, "enrich", t);
            return ep;
        }
    }

    /**
     * Two-step key search: the epg id through the exact-id chain, then the channel name. The
     * result can be null or a pair whose current slot is null.
     */
    private static Prog[] lookupPair(String epgId, String name) {
        Prog[] pair = null;
        if (epgId != null && !epgId.trim().isEmpty()) pair = lookupNowNextExact(epgId);
        if ((pair == null || pair[0] == null) && name != null && !name.trim().isEmpty()) {
            // Name fallback strips quality tags and folds the text; only names that still contain
            // a space are tried, so "Canal Um HD" becomes "canal um" and is used, while "Esporte
            // HD" becomes "esporte" and is skipped.
            String n = fold(stripQuality(name));
            if (n.contains(" ")) pair = lookupNowNextExact(n);
        }
        return pair;
    }

    private static boolean hasTitle(Object listing) {
        if (listing == null) return false;
        // Read reflectively; a missing getTitle method gives "" and counts as no title.
        String title = strInvoke(listing, "getTitle");
        return title != null && !title.trim().isEmpty();
    }

    private static Object mergeNowNext(Object ep, int sid, Object now, Object next) {
        try {
            // Builds a fresh instance of ep's own class with the given now and next; null on any
            // reflection failure, which the caller treats as no merge.
            return ep.getClass()
                    .getConstructor(int.class, Class.forName("com.zendavex.br.data.EpgListing"),
                            Class.forName("com.zendavex.br.data.EpgListing"), long.class)
                    .newInstance(sid, now, next, System.currentTimeMillis());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void ensureXmltvIndex(Context ctx) {
        ensureSessionXmltvIndex(ctx);
    }

    /** xmltv.php do mesmo servidor/login. */
    private static void ensureSessionXmltvIndex(Context ctx) {
        // A fresh index returns before any other check, so this cheap path costs no Prefs or flag
        // work.
        if (!INDEX.isEmpty() && System.currentTimeMillis() - xmltvLoadedAt < CACHE_TTL_MS) return;
        if (ctx == null) return;
        if (UiPerfMode.isUserPerfMode()) return;
        // Non-blocking guard: a concurrent caller returns immediately and does not wait for the
        // running load.
        if (!loadingIndex.compareAndSet(false, true)) return;
        try {
            String xmltvUrl = sessionXmltvUrl(ctx);
            // Missing credentials or server give no URL; the finally block still releases
            // loadingIndex.
            if (xmltvUrl == null || xmltvUrl.isEmpty()) {
                Log.w(TAG, "session xmltv url vazio");
                return;
            }
            // The index is emptied before the download, so lookups during the load find nothing,
            // and a failed load leaves it empty while xmltvLoadedAt keeps its old value.
            INDEX.clear();
            xmltvUrl = lightUrl(xmltvUrl);
            // merge=false makes loadXmltvInternal replace INDEX wholesale; the timestamp is set
            // only when at least one key was parsed.
            if (loadXmltvInternal(xmltvUrl, false)) {
                xmltvLoadedAt = System.currentTimeMillis();
                Log.i(TAG, "session xmltv ready keys=" + INDEX.size());
            } else {
                Log.w(TAG, "session xmltv fail");
            }
        } finally {
            // Released on every path, including the early returns and exceptions above.
            loadingIndex.set(false);
        }
    }

    private static void tryLoadSessionXmltv(Context ctx) {
        ensureSessionXmltvIndex(ctx);
    }

    /** xmltv.php no mesmo host Xtream do usuário. */
    private static String sessionXmltvUrl(Context ctx) {
        if (ctx == null) return null;
        try {
            Object prefs = Class.forName("com.zendavex.br.data.Prefs")
                    .getConstructor(Context.class).newInstance(ctx.getApplicationContext());
            String user = strInvoke(prefs, "getUsername");
            String pass = strInvoke(prefs, "getPassword");
            // strInvoke maps a missing getter or null to "", so absent credentials give no URL.
            if (user.isEmpty() || pass.isEmpty()) return null;
            // The server base is chosen in this order: getServerDns, then the session's
            // getServerBase, then getCatalogServerBase.
            String base = strInvoke(prefs, "getServerDns");
            if (base.isEmpty()) {
                Method gs = prefs.getClass().getMethod("getSession");
                Object sess = gs.invoke(prefs);
                if (sess != null) base = strInvoke(sess, "getServerBase");
            }
            if (base.isEmpty()) {
                // getMethod throws if this accessor does not exist, and the catch below turns that
                // into a null URL.
                Method gc = prefs.getClass().getMethod("getCatalogServerBase");
                Object b = gc.invoke(prefs);
                if (b != null) base = String.valueOf(b).trim();
            }
            if (base.isEmpty()) return null;
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            // Trailing slashes were trimmed above so the path joins with a single slash; the
            // credentials go through enc and the feed is limited with next_days=2.
            return base + "/xmltv.php?username=" + enc(user) + "&password=" + enc(pass) + "&next_days=2";
        } catch (Throwable t) {
            Log.w(TAG, "sessionXmltvUrl", t);
            return null;
        }
    }

    /**
     * Busca EPG curto via API Xtream e converte um EpgListing atual + proximo
     * em objeto ChannelEpg.
     */
    private static Object fetchSimpleDataTable(Context ctx, Object ch, int streamId,
                                              String epgChannelId) {
        if (ctx == null || streamId <= 0) return null;
        try {
            // A cache hit needs a timestamp younger than five minutes and a built entry; the
            // timestamp can exist without an entry after loadSimpleDataListings removes it.
            Long at = SIMPLE_CACHE_AT.get(streamId);
            if (at != null && System.currentTimeMillis() - at < SIMPLE_TTL_MS) {
                Object hit = SIMPLE_CACHE.get(streamId);
                // The cache key is the stream id alone; the epgChannelId passed in is not part of
                // it.
                if (hit != null) return hit;
            }

            // These listings may themselves come from LISTINGS_CACHE and are already filtered for
            // epgChannelId.
            List listings = loadSimpleDataListings(ctx, streamId, epgChannelId);
            if (listings == null || listings.isEmpty()) return null;

            // buildChannelEpg chooses now and next by time; only a non-null result is cached, so a
            // failed build is retried on the next call.
            Object ep = buildChannelEpg(streamId, listings);
            if (ep != null) {
                SIMPLE_CACHE.put(streamId, ep);
                SIMPLE_CACHE_AT.put(streamId, System.currentTimeMillis());
            }
            return ep;
        } catch (Throwable t) {
            Log.w(TAG, "fetchSimpleDataTable", t);
            return null;
        }
    }

    /**
     * Filtra grade multi-canal pelo channel_id alvo.
     * Acurácia > volume; modo único-canal mantém tudo.
     */
    private static List filterListingsForChannel(List listings, String epgChannelId) {
        // Null or empty input is returned unchanged.
        if (listings == null || listings.isEmpty()) return listings;

        // Collects the distinct folded channel ids (channel_id, falling back to epg_id) to tell
        // whether the response mixes several channels.
        java.util.HashSet<String> channelIds = new java.util.HashSet<String>();
        for (int i = 0; i < listings.size(); i++) {
            Object li = listings.get(i);
            if (li == null) continue;
            String cid = strInvoke(li, "getChannelId");
            if (cid.isEmpty()) cid = strInvoke(li, "getEpgId");
            if (!cid.isEmpty()) channelIds.add(fold(cid));
        }
        // Zero or one distinct id means a single-channel response, which is returned whole,
        // including listings that carry no id.
        if (channelIds.size() <= 1) return listings;

        // Several channels but no target id: there is no way to choose, so the whole list is kept.
        if (epgChannelId == null || epgChannelId.trim().isEmpty()) {
            Log.w(TAG, "filterListings multi-channel sem epgId n=" + listings.size());
            return listings;
        }

        // want is the folded target id; wantStrip is the folded target with quality tags removed.
        String want = fold(epgChannelId.trim());
        String wantStrip = fold(stripQuality(epgChannelId));
        ArrayList<Object> filtered = new ArrayList<Object>();
        for (int i = 0; i < listings.size(); i++) {
            Object li = listings.get(i);
            if (li == null) continue;
            String cid = strInvoke(li, "getChannelId");
            if (cid.isEmpty()) cid = strInvoke(li, "getEpgId");
            // In this multi-channel branch, listings without any id cannot match and are dropped.
            if (cid.isEmpty()) continue;
            String got = fold(cid);
            String gotStrip = fold(stripQuality(cid));
            // Four match rules are checked. For example, target "canal.um.hd" folds to "canal um
            // hd" and strips to "canal um", so a listing with channel id "Canal Um" (folded "canal
            // um") is kept through the wantStrip rule.
            if (got.equals(want) || (!wantStrip.isEmpty() && got.equals(wantStrip))
                    || (!gotStrip.isEmpty() && gotStrip.equals(want))
                    || cid.trim().equalsIgnoreCase(epgChannelId.trim())) {
                filtered.add(li);
            }
        }
        // No match at all: the unfiltered list is returned, so filtering never empties a
        // stream-scoped response.
        if (filtered.isEmpty()) {
            Log.w(TAG, "filterListings multi no-match epgId=" + epgChannelId
                    + " keep_stream_scoped n=" + listings.size());
            return listings;
        }
        Log.i(TAG, "filterListings epgId=" + epgChannelId + " "
                + listings.size() + "→" + filtered.size());
        // A new list is returned, so the cached list in LISTINGS_CACHE is never modified by
        // filtering.
        return filtered;
    }

    /**
     * Baixa EPG do Xtream; reutiliza cache se TTL válido.
     */
    public static List loadSimpleDataListingsPublic(Context ctx, int streamId) {
        // Passes no epg id, so a response covering several channels comes back unfiltered.
        return loadSimpleDataListings(ctx, streamId, null);
    }

    private static List loadSimpleDataListings(Context ctx, int streamId) {
        return loadSimpleDataListings(ctx, streamId, null);
    }

    private static List loadSimpleDataListings(Context ctx, int streamId, String epgChannelId) {
        if (ctx == null || streamId <= 0) return null;
        try {
            // Uses the shared per-stream timestamp; a fresh timestamp with no cached listings
            // falls through to the network.
            Long at = SIMPLE_CACHE_AT.get(streamId);
            if (at != null && System.currentTimeMillis() - at < SIMPLE_TTL_MS) {
                List hit = LISTINGS_CACHE.get(streamId);
                if (hit != null && !hit.isEmpty()) {
                    // Cached raw listings are filtered for each call's epg id.
                    return filterListingsForChannel(hit, epgChannelId);
                }
            }

            Object prefs = Class.forName("com.zendavex.br.data.Prefs")
                    .getConstructor(Context.class).newInstance(ctx.getApplicationContext());
            String user = strInvoke(prefs, "getUsername");
            String pass = strInvoke(prefs, "getPassword");

            // Unlike sessionXmltvUrl, this lookup stops after the session base and does not try
            // getCatalogServerBase.
            String base = strInvoke(prefs, "getServerDns");
            if (base.isEmpty()) {
                Method gs = prefs.getClass().getMethod("getSession");
                Object sess = gs.invoke(prefs);
                if (sess != null) base = strInvoke(sess, "getServerBase");
            }
            // Any missing credential or base means no request and a null result.
            if (user.isEmpty() || pass.isEmpty() || base.isEmpty()) return null;
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

            // GET player_api.php with action get_simple_data_table for this stream id; the
            // credentials are URL-encoded.
            String urlStr = base + "/player_api.php"
                    + "?username=" + enc(user)
                    + "&password=" + enc(pass)
                    + "&action=get_simple_data_table"
                    + "&stream_id=" + streamId;

            // httpGetPlain also returns the body of error responses; such a body usually parses to
            // no listings.
            String body = httpGetPlain(urlStr);
            if (body == null || body.isEmpty()) return null;

            // The first parse handles an array root and an object holding "epg_listings" or
            // "listings"; the block below retries by pulling that same array out and parsing it as
            // an array.
            List listings = parseShortEpgListings(body);
            if (listings == null || listings.isEmpty()) {
                try {
                    JSONObject root = new JSONObject(body.trim());
                    JSONArray arr = root.optJSONArray("epg_listings");
                    if (arr == null) arr = root.optJSONArray("listings");
                    if (arr != null) {
                        listings = parseShortEpgListings(arr.toString());
                    }
                } catch (Throwable ignored) {}
            }
            // Only non-empty results are cached, so an empty or failed response is retried on the
            // next call; the stale built ChannelEpg is removed so fetchSimpleDataTable rebuilds it
            // from the new listings.
            if (listings != null && !listings.isEmpty()) {
                LISTINGS_CACHE.put(streamId, listings);
                SIMPLE_CACHE.remove(streamId);
                SIMPLE_CACHE_AT.put(streamId, System.currentTimeMillis());
            }
            // Filtering happens after caching, so the cache always holds the full response.
            return filterListingsForChannel(listings, epgChannelId);
        } catch (Throwable t) {
            Log.w(TAG, "loadSimpleDataListings", t);
            return null;
        }
    }

    /** GET simples; corpo em UTF-8 (também em resposta de erro). */
    private static String httpGetPlain(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Timeouts of 4 s to connect and 8 s to read, far shorter than the xmltv download,
            // since this runs per stream on demand.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json,*/*");
            conn.setRequestProperty("User-Agent", "ZendaVex-EPG/1.0");

            int code = conn.getResponseCode();
            // A 2xx status reads the normal body and anything else reads the error body; a null
            // error stream gives null.
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            // The bytes are always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Throwable t) {
            // Any I/O or URL error gives null, which callers treat as no data.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * A null value becomes ""; URLEncoder uses form encoding, so a space becomes "+".
     */
    private static String enc(String value) {
        try {
            String safe = value == null ? "" : value;
            return java.net.URLEncoder.encode(safe, "UTF-8");
        } catch (Throwable t) {
            // If encoding throws, the raw value is returned unencoded.
            return value == null ? "" : value;
        }
    }

    /** Força next_days=2 na URL xmltv. */
    private static String lightUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return u;
        // Case-insensitively rewrites any next_days number to 2; "$12" is group 1 followed by a
        // literal 2 because the pattern has only one group, so "&next_days=7" becomes
        // "&next_days=2".
        String out = u.replaceAll("(?i)([?&]next_days=)\\d+", "$12");
        // When the parameter is absent it is appended with "&" if a query already exists,
        // otherwise with "?".
        if (!out.toLowerCase(Locale.US).contains("next_days=")) {
            out = out + (out.contains("?") ? "&" : "?") + "next_days=2";
        }
        return out;
    }

    /** Download combinado (sem limpar INDEX). */
    private static boolean loadXmltvMerge(String urlStr) {
        // merge=true adds only keys INDEX does not already hold and never clears it.
        return loadXmltvInternal(urlStr, true);
    }

    private static boolean loadXmltv(String urlStr) {
        return loadXmltvInternal(urlStr, false);
    }

    private static boolean loadXmltvInternal(String urlStr, boolean merge) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // 15 s to connect and 120 s to read, since the whole multi-channel feed is fetched in
            // one response.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/xml,text/xml,*/*");
            conn.setRequestProperty("User-Agent", "ZendaVex-EPG/1.0");
            int code = conn.getResponseCode();
            // A non-2xx status returns false before parsing, so this method leaves INDEX
            // untouched.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "xmltv HTTP " + code);
                return false;
            }
            // A 128 KiB buffer feeds a pull parser, so the document is processed as a stream
            // rather than loaded whole.
            InputStream in = new BufferedInputStream(conn.getInputStream(), 131072);
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            p.setInput(in, "UTF-8");

            // Parsing fills tmp and publishes into INDEX only after the document ends, so a parse
            // error never leaves a half-built map in INDEX.
            java.util.HashMap<String, List<Prog>> tmp = new java.util.HashMap<String, List<Prog>>();
            // Folded display name → channel id, used after parsing to add name keys that share the
            // channel's programme list.
            java.util.HashMap<String, String> aliasId = new java.util.HashMap<String, String>(); // nome → id canal
            long now = System.currentTimeMillis();
            // Programmes are kept only if they end after now − 12 h and start before now + 48 h;
            // with now at hour 1000, that means stop ≥ hour 988 and start ≤ hour 1048.
            long winStart = now - (12 * 3600000L);
            long winEnd = now + (48 * 3600000L);

            int et = p.getEventType();
            String curChannel = null;
            Prog curProg = null;
            String text = null;
            while (et != XmlPullParser.END_DOCUMENT) {
                String tag = p.getName();
                if (et == XmlPullParser.START_TAG) {
                    if ("channel".equals(tag)) {
                        curChannel = nz(p.getAttributeValue(null, "id"));
                        // Each start tag resets text, so text from an earlier element never
                        // becomes the value of the next end tag; an empty <desc/> leaves desc
                        // unset.
                        text = null;
                    } else if ("programme".equals(tag)) {
                        curProg = new Prog();
                        curProg.channel = nz(p.getAttributeValue(null, "channel"));
                        // Numeric start_timestamp/stop_timestamp in seconds are preferred; when
                        // absent or zero, the XMLTV "start" and "stop" strings are parsed instead.
                        long st = parseLongAttr(p.getAttributeValue(null, "start_timestamp"));
                        long en = parseLongAttr(p.getAttributeValue(null, "stop_timestamp"));
                        if (st > 0) curProg.startMs = st * 1000L;
                        else curProg.startMs = parseXmltvTime(p.getAttributeValue(null, "start"));
                        if (en > 0) curProg.stopMs = en * 1000L;
                        else curProg.stopMs = parseXmltvTime(p.getAttributeValue(null, "stop"));
                        text = null;
                    } else text = null;
                } else if (et == XmlPullParser.TEXT) {
                    // Only the most recent text event is kept; it is consumed by the next end tag.
                    text = p.getText();
                } else if (et == XmlPullParser.END_TAG) {
                    // A display-name inside a channel registers its folded form and, when still
                    // multi-word after stripping quality tags, the stripped form as well.
                    if ("display-name".equals(tag) && text != null) {
                        String disp = text.trim();
                        if (!disp.isEmpty() && curChannel != null && !curChannel.isEmpty()) {
                            aliasId.put(fold(disp), curChannel);
                            String st = fold(stripQuality(disp));
                            if (!st.isEmpty() && st.contains(" ")) aliasId.put(st, curChannel);
                        }
                    } else if (curProg != null && "title".equals(tag) && text != null) {
                        curProg.title = text.trim();
                    } else if (curProg != null && "desc".equals(tag) && text != null) {
                        curProg.desc = text.trim();
                    } else if ("programme".equals(tag) && curProg != null) {
                        // Accepted only with a title, a positive start, stop after start, and
                        // overlap with the time window.
                        if (curProg.title != null && !curProg.title.isEmpty()
                                && curProg.startMs > 0 && curProg.stopMs > curProg.startMs
                                && curProg.stopMs >= winStart && curProg.startMs <= winEnd) {
                            String ch = curProg.channel != null ? curProg.channel : "";
                            if (!ch.isEmpty()) {
                                // The same Prog goes under the raw id and the folded id; when both
                                // keys are equal, addProg's contains check stops it being added
                                // twice.
                                addProg(tmp, ch, curProg);
                                addProg(tmp, fold(ch), curProg);
                            }
                        }
                        // Clearing curProg makes title and desc end tags outside a programme have
                        // no effect.
                        curProg = null;
                    } else if ("channel".equals(tag)) {
                        curChannel = null;
                    }
                    text = null;
                }
                et = p.next();
            }
            in.close();

            // aliases nome→id
            for (java.util.Map.Entry<String, String> ae : aliasId.entrySet()) {
                String disp = ae.getKey();
                String cid = ae.getValue();
                // Each multi-word display name gets the very same List object as its channel id,
                // not a copy; for example, id "c1.br" with display-name "Canal Um" also becomes
                // reachable as "canal um".
                List borrow = tmp.get(cid);
                if (borrow == null) borrow = tmp.get(fold(cid));
                if (borrow != null && disp != null && disp.contains(" ")) {
                    tmp.put(disp, borrow);
                }
            }
            // Iterates over a copy of the keys because tmp gains entries inside the loop.
            ArrayList<String> ks = new ArrayList<String>(tmp.keySet());
            for (int ki = 0; ki < ks.size(); ki++) {
                String k = ks.get(ki);
                List v = tmp.get(k);
                if (v == null || v.isEmpty()) continue;
                String st = fold(stripQuality(k));
                // A stripped key is added only if it is not taken, and only when it is multi-word
                // or equal to the plain folded key; "NEWS HD" strips to the single word "news",
                // differs from "news hd", and is skipped.
                if (st.isEmpty() || tmp.containsKey(st)) continue;
                if (st.contains(" ") || st.equals(fold(k))) tmp.put(st, v);
            }

            // Lists with fewer than two entries are already ordered; the comparator returns the
            // sign of the long difference instead of casting it to int.
            for (List lst : tmp.values()) {
                if (lst == null || lst.size() < 2) continue;
                Collections.sort(lst, new Comparator<Prog>() {
                    @Override public int compare(Prog a, Prog b) {
                        long d = a.startMs - b.startMs;
                        return d < 0 ? -1 : (d > 0 ? 1 : 0);
                    }
                });
            }
            // In merge mode existing keys win and only new ones are added; otherwise INDEX is
            // cleared and replaced with tmp.
            if (merge) {
                for (java.util.Map.Entry<String, List<Prog>> me : tmp.entrySet()) {
                    if (me.getKey() == null || me.getValue() == null || me.getValue().isEmpty()) continue;
                    if (!INDEX.containsKey(me.getKey())) {
                        INDEX.put(me.getKey(), me.getValue());
                    }
                }
            } else {
                INDEX.clear();
                INDEX.putAll(tmp);
            }
            Log.i(TAG, "xmltv parse ok merge=" + merge + " added=" + tmp.size() + " keys=" + INDEX.size());
            // True when at least one key was parsed, even if a merge added nothing new.
            return !tmp.isEmpty();
        } catch (Throwable t) {
            Log.w(TAG, "loadXmltv", t);
            // I/O and parse errors return false; in replace mode INDEX keeps whatever it held,
            // because the swap happens only after parsing.
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Lists are created lazily per key; Prog does not override equals, so contains compares object
     * identity.
     */
    private static void addProg(Map<String, List<Prog>> map, String key, Prog p) {
        if (key == null || key.isEmpty()) return;
        List<Prog> lst = map.get(key);
        if (lst == null) {
            lst = new ArrayList<Prog>();
            map.put(key, lst);
        }
        if (!lst.contains(p)) lst.add(p);
    }

    /** Só ID exato (sem fuzzy por nome). */
    private static Prog[] lookupNowNextExact(String guideId) {
        // The list is assumed sorted by start, as loadXmltvInternal leaves it.
        long now = System.currentTimeMillis();
        List<Prog> list = lookupExactIdOnly(guideId);
        if (list == null || list.isEmpty()) return null;
        Prog cur = null;
        Prog nxt = null;
        // The first programme covering now becomes current and the entry after it becomes next; if
        // a programme starting later is met first, it is next and current stays null. With
        // 10:00–11:00 and 11:00–12:00, now 10:30 gives both, and now 09:00 gives only next.
        for (int i = 0; i < list.size(); i++) {
            Prog p = list.get(i);
            if (p == null) continue;
            if (p.startMs <= now && now < p.stopMs) {
                cur = p;
                nxt = (i + 1 < list.size()) ? list.get(i + 1) : null;
                break;
            }
            if (p.startMs > now) {
                nxt = p;
                break;
            }
        }
        // When every programme is over, the last one still counts as current if it ended at most
        // 120 minutes ago; a last stop of 13:00 qualifies at 14:30 but not at 15:30.
        if (cur == null && nxt == null) {
            Prog last = list.get(list.size() - 1);
            if (last != null && last.stopMs >= now - (120L * 60L * 1000L)) cur = last;
        }
        // Null when nothing is current, upcoming or recently ended.
        if (cur == null && nxt == null) return null;
        return new Prog[]{cur, nxt};
    }

    /** Pop-up / grade: Prog sequencial com startMs/stopMs em ms. */
    private static List<Prog> lookupExactIdOnly(String guideId) {
        // Three keys are tried in order: trimmed as given, folded, and folded with quality tags
        // removed; "Canal.Um.HD" tries itself, then "canal um hd", then "canal um". The list
        // returned is the live INDEX list, not a copy.
        if (guideId == null || guideId.trim().isEmpty()) return null;
        String key = guideId.trim();
        List<Prog> list = INDEX.get(key);
        if (nonEmpty(list)) return list;
        String k2 = fold(key);
        list = INDEX.get(k2);
        if (nonEmpty(list)) return list;
        String st = fold(stripQuality(key));
        if (!st.isEmpty() && !st.equals(k2)) {
            list = INDEX.get(st);
            if (nonEmpty(list)) return list;
        }
        return null;
    }

    private static boolean nonEmpty(List<Prog> list) {
        return list != null && !list.isEmpty();
    }

    // ---------- URLs de EPG do painel ----------

    private static boolean persistUrlsJson(Context ctx, String json) {
        try {
            // The input must be an object with an "epg_urls" array; null or malformed JSON is
            // caught and gives false.
            JSONObject env = new JSONObject(json.trim());
            JSONArray arr = env.optJSONArray("epg_urls");
            if (arr == null) return false;
            JSONArray clean = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Only object entries with a non-blank "url" are kept, and they are stored whole,
                // other fields included.
                if (o == null) continue;
                String u = o.optString("url", "").trim();
                if (u.isEmpty()) continue;
                clean.put(o);
            }
            // With no usable entry nothing is written, so earlier stored URLs stay in place.
            if (clean.length() == 0) return false;
            // apply() writes asynchronously; true means the edit was queued.
            prefs(ctx).edit().putString(KEY_URLS, clean.toString()).apply();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static List<String> loadUrls(Context ctx) {
        ArrayList<String> out = new ArrayList<String>();
        try {
            // Defaults to an empty array; unparseable stored text gives an empty list because the
            // exception is swallowed.
            String raw = prefs(ctx).getString(KEY_URLS, "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String u = o.optString("url", "").trim();
                if (!u.isEmpty()) out.add(u);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Private-mode preferences file named by PREFS.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Same read pattern as httpGetPlain but with 10 s and 25 s timeouts, a JSON Accept header and
     * the given key sent in X-App-Key.
     */
    private static String httpGet(String urlStr, String appKey) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(25000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Key", appKey);
            conn.setRequestProperty("X-Client", "android-native");
            int code = conn.getResponseCode();
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Calls the static no-arg panelBaseUrl on SecureConfig by reflection; a missing class or
     * method, null or blank all give "".
     */
    private static String resolvePanelBase() {
        try {
            Object v = Class.forName("com.zendavex.br.inject.SecureConfig")
                    .getMethod("panelBaseUrl").invoke(null);
            if (v != null) {
                String s = String.valueOf(v).trim();
                if (!s.isEmpty()) return s;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Same lookup as resolvePanelBase but for the static appKey method; any failure or blank value
     * gives "".
     */
    private static String resolveAppKey() {
        try {
            Object v = Class.forName("com.zendavex.br.inject.SecureConfig")
                    .getMethod("appKey").invoke(null);
            if (v != null) {
                String s = String.valueOf(v).trim();
                if (!s.isEmpty()) return s;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Lower-cases, drops trailing slashes and checks the "/api" suffix, so a base ending in
     * "/API/" gives true.
     */
    private static boolean panelBaseAlreadyApi(String base) {
        String b = base == null ? "" : base.trim().toLowerCase(Locale.ROOT);
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b.endsWith("/api");
    }

    /**
     * Trims slashes on both sides of the join so exactly one separates them: "base/" plus "/epg"
     * gives "base/epg".
     */
    private static String join(String base, String path) {
        String b = base == null ? "" : base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        return b + "/" + p;
    }

    /**
     * Null or non-numeric text gives 0, which the xmltv parser treats as absent.
     */
    private static long parseLongAttr(String s) {
        if (s == null) return 0L;
        try { return Long.parseLong(s.trim()); } catch (Throwable t) { return 0L; }
    }

    private static long parseXmltvTime(String raw) {
        if (raw == null) return 0L;
        String s = raw.trim();
        // At least the 14 characters of yyyyMMddHHmmss are needed; anything shorter gives 0.
        if (s.length() < 14) return 0L;
        try {
            String datePart = s.substring(0, 14);
            // When no usable offset follows the digits, the time is read as GMT-03:00.
            String tz = "GMT-03:00";
            if (s.length() >= 19) {
                String sign = s.substring(14).trim();
                // A suffix such as " +0100" is trimmed to "+0100" and becomes the zone id
                // "GMT+01:00".
                if (sign.length() >= 5 && (sign.charAt(0) == '+' || sign.charAt(0) == '-')) {
                    tz = "GMT" + sign.substring(0, 3) + ":" + sign.substring(3, 5);
                }
            }
            // SimpleDateFormat is not thread-safe, so a new one is made per call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(tz));
            Date d = sdf.parse(datePart);
            return d != null ? d.getTime() : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Formats epoch ms in the device's default zone as "yyyyMMddHHmmss Z", giving the start and
     * end strings stored in EpgListing.
     */
    private static String formatXmltv(long ms) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date(ms));
    }

    /**
     * Removes whole-word quality tags case-insensitively, replacing each with a space; "Canal Um
     * FHD" becomes "Canal Um". Inner double spaces remain until fold collapses them.
     */
    private static String stripQuality(String n) {
        if (n == null) return "";
        return n.replaceAll("(?i)\\b(fhd|uhd|4k|hd|sd|full hd|h265|hevc)\\b", " ").trim();
    }

    /**
     * Lower-cases, replaces the listed Portuguese accents, and turns each run of other characters
     * into one space; "São Paulo-HD" becomes "sao paulo hd". Accented letters not in the list
     * become spaces.
     */
    private static String fold(String n) {
        if (n == null) return "";
        String s = n.toLowerCase(Locale.US);
        s = s.replace("á","a").replace("à","a").replace("ã","a").replace("â","a");
        s = s.replace("é","e").replace("ê","e").replace("í","i");
        s = s.replace("ó","o").replace("ô","o").replace("õ","o");
        s = s.replace("ú","u").replace("ç","c");
        s = s.replaceAll("[^a-z0-9]+", " ").trim();
        return s;
    }

    private static String nz(String s) { return s == null ? "" : s.trim(); }

    /**
     * Calls a public no-arg method reflectively; a null object, missing method, exception or null
     * result all give "", and other values are trimmed text.
     */
    private static String strInvoke(Object o, String method) {
        try {
            Method m = o.getClass().getMethod(method);
            Object v = m.invoke(o);
            return v == null ? "" : String.valueOf(v).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Only Number results count and are truncated to int; anything else or any failure gives 0.
     */
    private static int intInvoke(Object o, String method) {
        try {
            Method m = o.getClass().getMethod(method);
            Object v = m.invoke(o);
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * One xmltv programme, with start and stop as epoch milliseconds; equality is object identity,
     * as no equals is defined.
     */
    private static final class Prog {
        String channel;
        String title;
        String desc;
        long startMs;
        long stopMs;
    }

    /**
     * Parser tolerante do short_epg Xtream.
     */
    public static java.util.List parseShortEpgListings(String json) {
        java.util.ArrayList<Object> out = new java.util.ArrayList<Object>();
        if (json == null) return out;
        String t = json.trim();
        if (t.isEmpty()) return out;
        // Text starting with "<" is taken as XML and not parsed here; an empty list is returned.
        if (t.startsWith("<")) return out; // xmltv
        try {
            JSONArray arr;
            // The root is either the listing array itself or an object holding it under
            // "epg_listings" or "listings".
            if (t.startsWith("[")) {
                arr = new JSONArray(t);
            } else {
                JSONObject root = new JSONObject(t);
                arr = root.optJSONArray("epg_listings");
                if (arr == null) arr = root.optJSONArray("listings");
            }
            if (arr == null || arr.length() == 0) return out;
            // Eight String parameters and then two Long parameters; the call below passes id,
            // epg_id, title, lang, start, end, description, channel_id, start seconds and stop
            // seconds in that order.
            Constructor<?> ctor = Class.forName("com.zendavex.br.data.EpgListing")
                    .getConstructor(String.class, String.class, String.class, String.class,
                            String.class, String.class, String.class, String.class,
                            Long.class, Long.class);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // Title and description may be Base64; entries whose title is still blank after
                // decoding are skipped.
                String title = decodeMaybeBase64(o.optString("title", "").trim());
                if (title.isEmpty()) continue;
                String desc = decodeMaybeBase64(o.optString("description", "").trim());
                Long sts = parseTimestampField(o, "start_timestamp");
                Long ets = parseTimestampField(o, "stop_timestamp");
                String startStr = o.optString("start", "").trim();
                String endStr = o.optString("end", "").trim();
                // When the server gives no start or end strings, they are built from the
                // timestamps in the device's zone.
                if (startStr.isEmpty() && sts != null) startStr = formatXmltv(sts * 1000L);
                if (endStr.isEmpty() && ets != null) endStr = formatXmltv(ets * 1000L);

                Object listing = ctor.newInstance(
                        emptyToNull(o.optString("id", "")),
                        emptyToNull(o.optString("epg_id", "")),
                        title,
                        emptyToNull(o.optString("lang", "")),
                        emptyToNull(startStr),
                        emptyToNull(endStr),
                        emptyToNull(desc),
                        emptyToNull(o.optString("channel_id", "")),
                        sts,
                        ets
                );
                out.add(listing);
            }
            Log.i(TAG, "short_epg parse ok n=" + out.size());
        } catch (Throwable t2) {
            Log.w(TAG, "parseShortEpgListings", t2);
        }
        return out;
    }

    /** Timestamp Unix: s ou ms; null se ausente/inválido. */
    private static Long parseTimestampField(JSONObject o, String field) {
        // Missing or JSON-null fields give null rather than 0, so EpgListing can tell an absent
        // time apart.
        if (o == null || field == null || !o.has(field) || o.isNull(field)) return null;
        try {
            Object v = o.get(field);
            long raw;
            if (v instanceof Number) {
                raw = ((Number) v).longValue();
            } else {
                String s = String.valueOf(v).trim();
                if (s.isEmpty()) return null;
                raw = Long.parseLong(s);
            }
            // Values above 10,000,000,000 are read as milliseconds: 5,000,000,000,000 becomes
            // 5,000,000,000 seconds, while smaller values pass through as seconds.
            if (raw > 10_000_000_000L) raw /= 1000L; // ms → s
            return raw;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Decodifica title/description possivelmente em Base64. */
    public static String decodeEpgText(String raw) {
        return decodeMaybeBase64(raw);
    }

    /** Só decodifica se parecer Base64 (UTF-8) e o resultado for texto legível. */
    private static String decodeMaybeBase64(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        String s = raw.trim();
        // Text with a space or any character above 127 is taken as plain text and never decoded.
        if (s.indexOf(' ') >= 0 || hasAccentOrLatin(s)) return s;
        // Strings under 8 characters are returned as they are.
        if (s.length() < 8) return s;
        // completa o padding de Base64
        int mod = s.length() % 4;
        // Missing padding is added up to a multiple of 4; a length of 10 gets two "=" characters.
        String candidate = s;
        if (mod != 0) {
            StringBuilder sb = new StringBuilder(s);
            for (int i = 0; i < 4 - mod; i++) sb.append('=');
            candidate = sb.toString();
        }
        // Only the standard or URL-safe Base64 alphabet, followed by optional "=", is tried;
        // anything else is returned unchanged.
        if (!candidate.matches("^[A-Za-z0-9+/_-]+=*$")) return s;
        try {
            // A "-" or "_" selects the URL-safe alphabet; otherwise the standard one is used.
            int flags = (candidate.indexOf('-') >= 0 || candidate.indexOf('_') >= 0)
                    ? Base64.URL_SAFE : Base64.DEFAULT;
            byte[] data = Base64.decode(candidate, flags);
            if (data == null || data.length == 0) return s;
            String decoded = new String(data, "UTF-8").trim();
            if (decoded.isEmpty()) return s;
            // Plain words can also fit the Base64 alphabet, so the decoded text is used only when
            // it passes the readability check.
            if (looksLikeReadableTitle(decoded)) return decoded;
            return s;
        } catch (Throwable t) {
            return s;
        }
    }

    /**
     * True when any character is above 127, which covers accents and other non-ASCII text.
     */
    private static boolean hasAccentOrLatin(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) return true;
        }
        return false;
    }

    /**
     * Rejects the U+FFFD replacement character that appears for invalid UTF-8, and control
     * characters other than tab, newline and carriage return; at least two letters or digits are
     * also required, so "A" fails and "AB" passes.
     */
    private static boolean looksLikeReadableTitle(String s) {
        int ctrl = 0;
        int alnum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\uFFFD' || c < 0x09) { ctrl++; continue; }
            if (Character.isLetterOrDigit(c)) { alnum++; continue; }
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') ctrl++;
        }
        if (ctrl > 0) return false;
        return alnum >= 2;
    }

    private static String emptyToNull(String s) {
        if (s == null || s.isEmpty()) return null;
        return s;
    }

    /** ChannelEpg (now/next reais) a partir de EpgListing curtas. */
    public static Object buildChannelEpg(int streamId, java.util.List listings) {
        if (listings == null || listings.isEmpty()) return null;
        try {
            java.util.ArrayList<Object> sorted = new java.util.ArrayList<Object>();
            for (int i = 0; i < listings.size(); i++) {
                Object li = listings.get(i);
                // Untitled listings are dropped, and no input order is assumed.
                if (li != null && hasTitle(li)) sorted.add(li);
            }
            // Sorted by start seconds; listings without a timestamp read as 0 and sort first.
            java.util.Collections.sort(sorted, new java.util.Comparator<Object>() {
                @Override public int compare(Object a, Object b) {
                    long ta = listingStartSec(a);
                    long tb = listingStartSec(b);
                    return ta < tb ? -1 : (ta > tb ? 1 : 0);
                }
            });
            long nowSec = System.currentTimeMillis() / 1000L;
            Object now = null;
            int nowIdx = -1;
            for (int i = 0; i < sorted.size(); i++) {
                Object li = sorted.get(i);
                long st = listingStartSec(li);
                long en = listingStopSec(li);
                // The first listing whose start ≤ now < stop becomes current.
                if (st > 0 && en > st && st <= nowSec && nowSec < en) {
                    now = li;
                    nowIdx = i;
                    break;
                }
            }
            if (now == null) {
                // Nothing airing now: the latest listing that has already started is used, even if
                // it ended; with 08–09 and 09–10 at 11:00, the 09–10 listing becomes current.
                for (int i = sorted.size() - 1; i >= 0; i--) {
                    Object li = sorted.get(i);
                    long st = listingStartSec(li);
                    if (st > 0 && st <= nowSec) {
                        now = li;
                        nowIdx = i;
                        break;
                    }
                }
            }
            // When every listing is in the future, the earliest one is taken as current.
            if (now == null && !sorted.isEmpty()) { now = sorted.get(0); nowIdx = 0; }

            Object next = null;
            // Next is normally the entry that follows current in sorted order.
            if (nowIdx >= 0 && nowIdx + 1 < sorted.size()) {
                next = sorted.get(nowIdx + 1);
            } else if (now != null) {
                // Reached when current is the last sorted entry; the other entries are scanned for
                // one starting at or after current's stop, or after the present time.
                long nowEnd = listingStopSec(now);
                for (int i = 0; i < sorted.size(); i++) {
                    Object li = sorted.get(i);
                    if (li == now) continue;
                    long st = listingStartSec(li);
                    if (st >= nowEnd || st > nowSec) { next = li; break; }
                }
            }

            // Built reflectively with the stream id and the build time in milliseconds.
            Object ep = Class.forName("com.zendavex.br.data.ChannelEpg")
                    .getConstructor(int.class,
                            Class.forName("com.zendavex.br.data.EpgListing"),
                            Class.forName("com.zendavex.br.data.EpgListing"), long.class)
                    .newInstance(streamId, now, next, System.currentTimeMillis());
            return ep;
        } catch (Throwable t) {
            Log.w(TAG, "buildChannelEpg", t);
            return null;
        }
    }

    /**
     * Reads getStartTimestamp in seconds; a null value, missing method or a non-Long value that
     * fails the cast all give 0.
     */
    private static long listingStartSec(Object li) {
        try {
            Method m = li.getClass().getMethod("getStartTimestamp");
            Object v = m.invoke(li);
            return v == null ? 0L : (Long) v;
        } catch (Throwable t) { return 0L; }
    }

    /**
     * Same rules as listingStartSec, applied to getStopTimestamp.
     */
    private static long listingStopSec(Object li) {
        try {
            Method m = li.getClass().getMethod("getStopTimestamp");
            Object v = m.invoke(li);
            return v == null ? 0L : (Long) v;
        } catch (Throwable t) { return 0L; }
    }

    /**
     * Grade curta do canal.
     * Retorna linhas [horário, título, isLive] ou lista vazia.
     */
    public static java.util.List scheduleRows(Context ctx, int streamId) {
        java.util.ArrayList<String[]> rows = new java.util.ArrayList<String[]>();
        if (ctx == null || streamId <= 0) return rows;
        try {
            // Unfiltered listings, since no epg id is passed.
            List listings = loadSimpleDataListings(ctx, streamId, null);
            if (listings == null || listings.isEmpty()) {
                // sem listagens: grade vem do índice xmltv
                String epgId = resolveEpgIdForStream(ctx, streamId);
                if (epgId == null || epgId.isEmpty()) return rows;
                // May download and parse the whole feed on this thread before the lookup.
                ensureSessionXmltvIndex(ctx);
                List<Prog> progs = lookupExactIdOnly(epgId);
                if (progs == null || progs.isEmpty()) return rows;
                long now = System.currentTimeMillis();
                // The index list is already sorted and limited to the −12 h to +48 h window, so
                // rows follow that range.
                for (int i = 0; i < progs.size(); i++) {
                    Prog p = progs.get(i);
                    if (p == null || p.title == null) continue;
                    // Rows are {"HH:mm - HH:mm", title, "1" if airing now else "0"}.
                    String range = formatRangeSec(p.startMs / 1000L, p.stopMs / 1000L);
                    boolean isLive = p.startMs <= now && now < p.stopMs;
                    rows.add(new String[]{range, p.title, isLive ? "1" : "0"});
                }
                Log.i(TAG, "scheduleRows xmltv stream=" + streamId + " n=" + rows.size());
                return rows;
            }
            java.util.ArrayList<Object> sorted = new java.util.ArrayList<Object>();
            for (int i = 0; i < listings.size(); i++) {
                Object li = listings.get(i);
                if (li != null && hasTitle(li)) sorted.add(li);
            }
            Collections.sort(sorted, new Comparator<Object>() {
                @Override public int compare(Object a, Object b) {
                    long ta = listingStartSec(a);
                    long tb = listingStartSec(b);
                    return ta < tb ? -1 : (ta > tb ? 1 : 0);
                }
            });
            long nowSec = System.currentTimeMillis() / 1000L;
            for (int i = 0; i < sorted.size(); i++) {
                Object li = sorted.get(i);
                long st = listingStartSec(li);
                long en = listingStopSec(li);
                String title = strInvoke(li, "getTitle");
                String range = formatRangeSec(st, en);
                // Listings with a missing time or stop not after start always get "0" and an empty
                // range.
                boolean isLive = st > 0 && en > st && st <= nowSec && nowSec < en;
                rows.add(new String[]{range, title, isLive ? "1" : "0"});
            }
            Log.i(TAG, "scheduleRows stream=" + streamId + " n=" + rows.size());
        } catch (Throwable t) {
            Log.w(TAG, "scheduleRows", t);
        }
        return rows;
    }

    /** Títulos de programas que intersectam a janela [winStartSec, winEndSec]. */
    public static java.util.ArrayList<String> titlesOverlapping(
            Context ctx, int streamId, long winStartSec, long winEndSec) {
        java.util.ArrayList<String> out = new java.util.ArrayList<String>();
        // A null context or a stream id ≤ 0 gives an empty list.
        if (ctx == null || streamId <= 0) return out;
        try {
            List listings = loadSimpleDataListings(ctx, streamId, null);
            // Listings come unfiltered from the short table, and titles follow response order,
            // duplicates included.
            if (listings == null) return out;
            for (int i = 0; i < listings.size(); i++) {
                Object li = listings.get(i);
                if (li == null) continue;
                long st = listingStartSec(li);
                long en = listingStopSec(li);
                // Listings without both times, or with stop ≤ start, are skipped. The overlap test
                // is open at both ends: with a window of [100, 200], 150–250 is kept while 200–260
                // and 50–100 are not.
                if (st <= 0 || en <= st) continue;
                // interseção aberta
                if (st >= winEndSec || en <= winStartSec) continue;
                String title = strInvoke(li, "getTitle");
                if (!title.isEmpty()) out.add(title);
            }
        } catch (Throwable t) {
            Log.w(TAG, "titlesOverlapping", t);
        }
        return out;
    }

    /**
     * Reads a private "streamsById" field declared directly on the context's own class;
     * getDeclaredField does not search superclasses, and the map is looked up with the boxed
     * Integer stream id. Any other context or failure gives "".
     */
    private static String resolveEpgIdForStream(Context ctx, int streamId) {
        if (ctx == null || streamId <= 0) return "";
        try {
            if (ctx instanceof Activity) {
                java.lang.reflect.Field f = ctx.getClass().getDeclaredField("streamsById");
                f.setAccessible(true);
                Object v = f.get(ctx);
                if (v instanceof Map) {
                    Object ch = ((Map) v).get(streamId);
                    if (ch != null) return strInvoke(ch, "getEpgChannelId");
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Formats "HH:mm - HH:mm" in the device's zone and locale, for example "20:00 - 21:30"; a time
     * ≤ 0 on either side gives "".
     */
    private static String formatRangeSec(long startSec, long endSec) {
        if (startSec <= 0 || endSec <= 0) return "";
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String s = fmt.format(new Date(startSec * 1000L));
            String e = fmt.format(new Date(endSec * 1000L));
            return s + " - " + e;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Converts a Prog into an EpgListing: id, epg_id and lang are null, the start and end strings
     * use the device's zone, the timestamps are in seconds, and the channel field holds the raw
     * xmltv channel id. Reflection errors are thrown to the caller.
     */
    private static Object toEpgListing(Prog pr) throws Exception {
        Constructor<?> ctor = Class.forName("com.zendavex.br.data.EpgListing").getConstructor(
                String.class, String.class, String.class, String.class,
                String.class, String.class, String.class, String.class,
                Long.class, Long.class);
        Long sa = pr.startMs / 1000L;
        Long ea = pr.stopMs / 1000L;
        return ctor.newInstance(null, null, pr.title, null,
                formatXmltv(pr.startMs), formatXmltv(pr.stopMs), pr.desc, pr.channel, sa, ea);
    }

}
