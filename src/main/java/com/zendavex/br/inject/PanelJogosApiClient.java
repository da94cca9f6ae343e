/*
 * Fetches the day's football match list from the panel's /api/jogos/ endpoint, keeps the last good
 * response body in SharedPreferences, and turns that JSON into a catalog of matches and
 * championships. loadCatalogFresh resolves the base URL and app key, calls fetchGet, and on
 * success stores the raw body with saveDisk before parsing it with parseBody. On an empty reply or
 * any thrown error it falls back to loadFromDiskCache, which parses the stored body. parseBody
 * walks the games array through parseOne, groups matches by competition name, merges any top-level
 * championship list, and then copies championship logos back onto matches that lack one.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zendavex.br.inject.JogosDoDiaChannels.Match;
import com.zendavex.br.inject.JogosDoDiaChannels.Transmission;

/**
 * GET nativo {@code /api/jogos/} com cache do último corpo em SharedPreferences.
 */
public final class PanelJogosApiClient {

    /**
     * SharedPreferences file and keys that hold the cached body and the time it was saved; only
     * KEY_BODY is read back in this class.
     */
    private static final String PREFS = "xplay_panel_jogos_v2";
    private static final String KEY_TS = "ts";
    private static final String KEY_BODY = "body";
    /**
     * Connect and read timeouts in milliseconds for the single GET in fetchGet.
     */
    private static final int CONNECT_MS = 4_000;
    private static final int READ_MS = 8_000;

    private PanelJogosApiClient() {
    }

    /**
     * Delegates straight to loadCatalogFresh, so every call attempts a network fetch first.
     */
    public static FutebolsCatalog.Data loadCatalog(Activity activity, boolean forceRefresh) {
        return loadCatalogFresh(activity, forceRefresh);
    }

    public static FutebolsCatalog.Data loadCatalogFresh(Activity activity, boolean forceRefresh) {
        try {
            // Missing configuration returns an empty catalog without consulting the disk cache,
            // unlike a failed or empty network reply.
            final String panelBase = resolvePanelBase();
            final String appKey = resolveAppKey();
            if (panelBase.isEmpty() || appKey.isEmpty()) {
                return emptyData();
            }
            final String url = buildUrl(panelBase, "jogos/");
            final String raw = fetchGet(url, appKey);
            // A null or blank reply covers non-2xx status codes, I/O errors and timeouts, all of
            // which fetchGet turns into null.
            if (raw == null || raw.trim().isEmpty()) {
                return loadFromDiskCache(activity);
            }
            // The body is cached before parsing, so a body that parses to zero games still
            // replaces the previous cache.
            saveDisk(activity, raw);
            return parseBody(raw);
        } catch (Throwable e) {
            Log.e("XPlayPanelJogos", "loadCatalogFresh", e);
            return loadFromDiskCache(activity);
        }
    }

    /**
     * Reads the body stored by saveDisk and parses it; a null activity, an empty cache or any
     * error yields an empty catalog.
     */
    public static FutebolsCatalog.Data loadFromDiskCache(Activity activity) {
        try {
            final Context ctx = activity != null ? activity.getApplicationContext() : null;
            if (ctx == null) {
                return emptyData();
            }
            final String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_BODY, "");
            if (raw == null || raw.trim().isEmpty()) {
                return emptyData();
            }
            return parseBody(raw);
        } catch (Throwable ignored) {
            return emptyData();
        }
    }

    /**
     * Stores the raw body and the current epoch millis together; apply() writes asynchronously,
     * and failures are silently dropped.
     */
    private static void saveDisk(Activity activity, String body) {
        try {
            final Context ctx = activity != null ? activity.getApplicationContext() : null;
            if (ctx == null) {
                return;
            }
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_BODY, body)
                    .putLong(KEY_TS, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    private static FutebolsCatalog.Data emptyData() {
        return new FutebolsCatalog.Data();
    }

    /**
     * Builds the catalog in three passes: matches from the games array, extra championships from
     * an optional top-level list, then logo back-filling onto matches.
     */
    private static FutebolsCatalog.Data parseBody(String raw) {
        final FutebolsCatalog.Data data = new FutebolsCatalog.Data();
        // A null array means the body was not a JSON object or had none of the accepted array
        // keys; the catalog is then empty.
        final JSONArray games = extractGamesArray(raw);
        if (games == null) {
            return data;
        }
        // Championships are keyed by trimmed, lower-cased name, so "Brasileirão" and " brasileirão
        // " share one entry and one match count.
        final Map<String, FutebolsCatalog.Championship> champMap = new HashMap<String, FutebolsCatalog.Championship>();
        for (int i = 0; i < games.length(); i++) {
            final JSONObject jogo = games.optJSONObject(i);
            if (jogo == null) {
                continue;
            }
            final Match m = parseOne(jogo, i);
            if (m == null) {
                continue;
            }
            data.matches.add(m);
            // parseOne falls back to "Futebol" when no competition name is found, so matches
            // normally land in some championship.
            if (m.competition != null && !m.competition.trim().isEmpty()) {
                final String key = m.competition.trim().toLowerCase(Locale.ROOT);
                FutebolsCatalog.Championship champ = champMap.get(key);
                if (champ == null) {
                    champ = new FutebolsCatalog.Championship();
                    champ.name = m.competition.trim();
                    // The first match seen for a competition fixes the championship id and name;
                    // later matches only fill a missing logo.
                    champ.id = m.competitionId;
                    champ.logo = m.competitionLogo != null ? m.competitionLogo : "";
                    champMap.put(key, champ);
                } else if ((champ.logo == null || champ.logo.isEmpty())
                        && m.competitionLogo != null && !m.competitionLogo.isEmpty()) {
                    champ.logo = m.competitionLogo;
                }
                // Counts every match for the key, including the one that created the entry.
                champ.matchCount++;
            }
        }
        // The body is parsed a second time here; a failure in this block only loses the extra
        // championship list, not the matches already collected.
        try {
            final JSONObject root = new JSONObject(raw.trim());
            // Accepts the list under any of three key names, trying them in this order.
            JSONArray champs = root.optJSONArray("campeonatos");
            if (champs == null) {
                champs = root.optJSONArray("championships");
            }
            if (champs == null) {
                champs = root.optJSONArray("competicoes");
            }
            if (champs != null) {
                for (int i = 0; i < champs.length(); i++) {
                    final JSONObject item = champs.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    final String name = first(
                            item.optString("nome"),
                            item.optString("name"),
                            item.optString("competicao"),
                            item.optString("campeonato")
                    );
                    if (name.isEmpty()) {
                        continue;
                    }
                    // The first non-blank logo field wins and is turned into an absolute URL; it
                    // may end up empty.
                    final String logo = absolutizeLogo(first(
                            item.optString("logo"),
                            item.optString("img"),
                            item.optString("image"),
                            item.optString("escudo"),
                            item.optString("logo_url"),
                            item.optString("img_url")
                    ));
                    // Same key form as the match pass, so a championship named in both places
                    // merges into one entry whose match count stays as counted from matches.
                    final String key = name.trim().toLowerCase(Locale.ROOT);
                    FutebolsCatalog.Championship champ = champMap.get(key);
                    if (champ == null) {
                        champ = new FutebolsCatalog.Championship();
                        champ.name = name.trim();
                        // Championships that appear only in the list get an id derived from the
                        // name and a match count of zero.
                        champ.id = JogosDoDiaChannels.competitionIdOf(name);
                        champ.logo = logo;
                        champMap.put(key, champ);
                    } else if ((champ.logo == null || champ.logo.isEmpty()) && !logo.isEmpty()) {
                        champ.logo = logo;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Championship order follows HashMap iteration, not the order in the response.
        data.championships.clear();
        data.championships.addAll(champMap.values());
        // Matches whose own competition logo is blank inherit the logo of their championship,
        // which may have come from another match or from the championship list.
        for (int i = 0; i < data.matches.size(); i++) {
            final Match m = data.matches.get(i);
            if (m == null || m.competition == null) {
                continue;
            }
            if (m.competitionLogo != null && !m.competitionLogo.isEmpty()) {
                continue;
            }
            final FutebolsCatalog.Championship champ = champMap.get(m.competition.trim().toLowerCase(Locale.ROOT));
            if (champ != null && champ.logo != null && !champ.logo.isEmpty()) {
                m.competitionLogo = champ.logo;
            }
        }
        Log.i("XPlayPanelJogos", "parsed jogos=" + data.matches.size()
                + " camps=" + data.championships.size());
        return data;
    }

    /**
     * Turns one game object into a Match; returns null when either team name is missing, which
     * makes parseBody skip the entry.
     */
    private static Match parseOne(JSONObject jogo, int index) {
        final JSONObject times = jogo.optJSONObject("times");
        final JSONObject t1 = times != null ? times.optJSONObject("time1") : null;
        final JSONObject t2 = times != null ? times.optJSONObject("time2") : null;
        final String n1 = teamName(t1, jogo, "time1", "mandante", "home");
        final String n2 = teamName(t2, jogo, "time2", "visitante", "away");
        if (n1.isEmpty() || n2.isEmpty()) {
            return null;
        }
        final Match m = new Match();
        // A numeric id makes optString return its text; the opt fallback covers other non-string
        // values.
        String id = jogo.optString("id", "").trim();
        if (id.isEmpty() && jogo.has("id")) {
            id = String.valueOf(jogo.opt("id"));
        }
        // Keeps only the digits of the id, so "A-42" becomes 42; an id with no digits gives 0.
        m.externalId = parseInt(id);
        // Matches with an id get a stable "panel:" key; otherwise the key is derived from the raw
        // "team1 x team2" text.
        m.key = !id.isEmpty() ? "panel:" + id : JogosDoDiaChannels.matchGroupKey(n1 + " x " + n2);
        m.team1 = JogosDoDiaChannels.cleanTeamName(n1);
        m.team2 = JogosDoDiaChannels.cleanTeamName(n2);
        m.title = m.team1 + " x " + m.team2;
        m.team1Logo = absolutizeLogo(first(
                teamImg(t1),
                jogo.optString("logo1"),
                jogo.optString("home_logo"),
                jogo.optString("homeLogo"),
                jogo.optString("escudo1"),
                jogo.optString("img_time1"),
                jogo.optString("time1_logo")
        ));
        m.team2Logo = absolutizeLogo(first(
                teamImg(t2),
                jogo.optString("logo2"),
                jogo.optString("away_logo"),
                jogo.optString("awayLogo"),
                jogo.optString("escudo2"),
                jogo.optString("img_time2"),
                jogo.optString("time2_logo")
        ));
        // Passes the current base URL to TeamLogoResolver on every parsed match; a failure there
        // does not stop parsing.
        try {
            TeamLogoResolver.setPanelBase(resolvePanelBase());
        } catch (Throwable ignored) {
        }
        m.timeLabel = JogosDoDiaChannels.normalizeTimeLabel(first(
                jogo.optString("horario"),
                jogo.optString("hora"),
                jogo.optString("time")
        ));
        m.matchDate = JogosDoDiaChannels.normalizeMatchDate(first(
                jogo.optString("data"),
                jogo.optString("data_jogo"),
                jogo.optString("date")
        ));
        // Competition data may be a nested object under one of three keys or, when none is an
        // object, plain fields on the game itself.
        JSONObject comp = jogo.optJSONObject("competicao");
        if (comp == null) {
            comp = jogo.optJSONObject("campeonato");
        }
        if (comp == null) {
            comp = jogo.optJSONObject("league");
        }
        if (comp != null) {
            // The trailing "Futebol" literal guarantees a non-empty competition name in both
            // branches.
            m.competition = first(
                    comp.optString("nome"),
                    comp.optString("name"),
                    comp.optString("title"),
                    "Futebol"
            );
            m.competitionLogo = absolutizeLogo(first(
                    comp.optString("logo"),
                    comp.optString("img"),
                    comp.optString("image"),
                    comp.optString("escudo"),
                    comp.optString("logo_url"),
                    comp.optString("img_url"),
                    comp.optString("badge")
            ));
        } else {
            m.competition = first(
                    jogo.optString("competicao"),
                    jogo.optString("campeonato"),
                    jogo.optString("league"),
                    "Futebol"
            );
            m.competitionLogo = absolutizeLogo(first(
                    jogo.optString("competicao_logo"),
                    jogo.optString("campeonato_logo"),
                    jogo.optString("league_logo"),
                    jogo.optString("logo_campeonato"),
                    jogo.optString("logo_competicao"),
                    jogo.optString("competition_logo"),
                    jogo.optString("logo_liga"),
                    jogo.optString("liga_logo")
            ));
        }
        m.competitionId = JogosDoDiaChannels.competitionIdOf(m.competition);
        m.fromFutebolsApi = true;
        // status is derived from the panel text or, failing that, from date and kick-off time,
        // while panelStatus keeps only what the panel said explicitly, else empty.
        m.status = mapStatus(jogo.optString("status"), m.timeLabel, m.matchDate);
        m.panelStatus = explicitStatus(jogo.optString("status"));
        // refreshStatus runs after both status fields are set, with the current time.
        JogosDoDiaChannels.refreshStatus(m, System.currentTimeMillis());
        final JSONArray canais = jogo.optJSONArray("canais");
        if (canais != null) {
            for (int i = 0; i < canais.length(); i++) {
                // Each channel entry may be a bare name string or an object carrying a name and
                // stream id.
                final Object entry = canais.opt(i);
                String channelName = "";
                int streamId = 0;
                if (entry instanceof String) {
                    channelName = String.valueOf(entry).trim();
                } else {
                    final JSONObject obj = canais.optJSONObject(i);
                    if (obj != null) {
                        channelName = first(
                                obj.optString("nome"),
                                obj.optString("name"),
                                obj.optString("canal"),
                                obj.optString("broadcaster")
                        );
                        // Tries a numeric stream_id, then a numeric streamId, then the digits of
                        // stream_id as text, stopping at the first positive value.
                        streamId = obj.optInt("stream_id", 0);
                        if (streamId <= 0) {
                            streamId = obj.optInt("streamId", 0);
                        }
                        if (streamId <= 0) {
                            streamId = parseInt(obj.optString("stream_id", ""));
                        }
                    }
                }
                // An entry with neither a name nor a positive stream id is dropped.
                if (channelName.isEmpty() && streamId <= 0) {
                    continue;
                }
                final Transmission tx = new Transmission();
                tx.broadcaster = channelName;
                tx.channelName = channelName;
                // Nameless channels are labelled by stream id, e.g. stream 57 gives "#57".
                tx.chipLabel = channelName.isEmpty() ? "#" + streamId : channelName;
                tx.quality = "HD";
                tx.streamId = streamId;
                // Earlier entries rank higher: with 3 channels, indices 0, 1 and 2 get ranks 13,
                // 12 and 11.
                tx.rank = 10 + (canais.length() - i);
                m.transmissions.add(tx);
            }
        }
        return m;
    }

    /**
     * Maps only clear panel wording to live, halftime or ended; anything else returns an empty
     * string. "FT" must match the whole text here.
     */
    private static String explicitStatus(String raw) {
        final String n = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (n.contains("VIVO") || n.contains("LIVE")) {
            return "live";
        }
        if (n.contains("INTERVAL")) {
            return "halftime";
        }
        if (n.contains("ENCERR") || n.contains("FIM") || n.contains("ENDED") || n.equals("FT")) {
            return "ended";
        }
        return "";
    }

    /**
     * Uses the panel status words first, then compares the match date and kick-off time with the
     * current time in the America/Sao_Paulo zone; the default is "soon".
     */
    private static String mapStatus(String raw, String timeLabel, String matchDate) {
        final String n = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (n.contains("VIVO") || n.contains("LIVE") || n.equals("AO VIVO")) {
            return "live";
        }
        if (n.contains("INTERVAL")) {
            return "halftime";
        }
        // Here "FT" is a substring test, unlike in explicitStatus.
        if (n.contains("ENCERR") || n.contains("FIM") || n.contains("ENDED") || n.contains("FT")) {
            return "ended";
        }
        try {
            final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
            // Formats today as yyyy-MM-dd so it can be compared with the normalized match date as
            // plain strings.
            final String today = String.format(Locale.US, "%04d-%02d-%02d",
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH) + 1,
                    now.get(Calendar.DAY_OF_MONTH));
            // For zero-padded yyyy-MM-dd dates, string order equals date order, e.g. "2023-12-31"
            // sorts before "2024-01-01".
            if (matchDate != null && matchDate.length() >= 10 && matchDate.compareTo(today) < 0) {
                return "ended";
            }
            if (matchDate != null && matchDate.length() >= 10 && matchDate.compareTo(today) > 0) {
                return "soon";
            }
            // Only reached when the date is today or unusable; an HH:mm label is turned into
            // minutes since midnight for both sides.
            if (timeLabel != null && timeLabel.matches("\\d{2}:\\d{2}")) {
                // For example, "19:30" gives 1170, so the match counts as live from 1170 to 1320
                // (22:00) and as ended after that.
                final int startMin = Integer.parseInt(timeLabel.substring(0, 2)) * 60
                        + Integer.parseInt(timeLabel.substring(3, 5));
                final int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                // Considera o jogo ao vivo por até 150 minutos após o início.
                if (nowMin >= startMin && nowMin <= startMin + 150) {
                    return "live";
                }
                if (nowMin > startMin + 150) {
                    return "ended";
                }
            }
        } catch (Throwable ignored) {
        }
        return "soon";
    }

    /**
     * Returns the first array found under "jogos", "games" or "data", in that order, or null when
     * none is present or the body is not a JSON object.
     */
    private static JSONArray extractGamesArray(String raw) {
        try {
            final JSONObject root = new JSONObject(raw.trim());
            final JSONArray jogos = root.optJSONArray("jogos");
            if (jogos != null) {
                return jogos;
            }
            final JSONArray games = root.optJSONArray("games");
            if (games != null) {
                return games;
            }
            return root.optJSONArray("data");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers "nome" or "name" in the nested team object, then the given flat keys on the game in
     * order; returns "" when all are blank.
     */
    private static String teamName(JSONObject teamObj, JSONObject jogo, String... keys) {
        if (teamObj != null) {
            final String nested = first(teamObj.optString("nome"), teamObj.optString("name"));
            if (!nested.isEmpty()) {
                return nested;
            }
        }
        for (int i = 0; i < keys.length; i++) {
            final String value = jogo.optString(keys[i], "").trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns the first non-blank image field of the team object, or "" for a null object.
     */
    private static String teamImg(JSONObject teamObj) {
        if (teamObj == null) {
            return "";
        }
        return first(
                teamObj.optString("img_url"),
                teamObj.optString("logo"),
                teamObj.optString("escudo"),
                teamObj.optString("image"),
                teamObj.optString("badge"),
                teamObj.optString("crest"),
                teamObj.optString("img"),
                teamObj.optString("url"),
                teamObj.optString("logo_url"),
                teamObj.optString("escudo_url"),
                teamObj.optString("imagem")
        );
    }

    /**
     * Converts a logo reference into an absolute URL against the panel base; blank input gives "".
     */
    private static String absolutizeLogo(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        final String s = raw.trim();
        // Protocol-relative references are forced to https.
        if (s.startsWith("//")) {
            return "https:" + s;
        }
        if (s.startsWith("http://") || s.startsWith("https://")) {
            return s;
        }
        try {
            final String base = resolvePanelBase();
            if (base.isEmpty()) {
                // With no base configured, a relative path cannot be resolved and is dropped.
                return s.startsWith("http") ? s : "";
            }
            if (s.startsWith("/")) {
                return base + s;
            }
            // Leading slashes are stripped so exactly one separates base and path, e.g.
            // "img/a.png" becomes base + "/img/a.png".
            return base + "/" + s.replaceFirst("^/+", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Keeps only digits before parsing, so "12-a3" yields 123; digit runs too large for an int
     * throw inside the try and yield 0, as does empty input.
     */
    private static int parseInt(String raw) {
        try {
            final String num = raw.replaceAll("[^0-9]", "");
            if (num.isEmpty()) {
                return 0;
            }
            return Integer.parseInt(num);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns the first argument that is non-null and non-blank, trimmed, or "" when there is
     * none.
     */
    private static String first(String... values) {
        if (values == null) {
            return "";
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].trim().isEmpty()) {
                return values[i].trim();
            }
        }
        return "";
    }

    /**
     * Takes the first configured base URL from three sources and removes all trailing slashes, so
     * later concatenation adds exactly one.
     */
    private static String resolvePanelBase() {
        String base = first(SecureConfig.panelBaseUrl(), readBuild("PANEL_BASE_URL"), readBuild("GAMES_API_BASE_URL"));
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private static String resolveAppKey() {
        return first(SecureConfig.appKey(), readBuild("APP_KEY"), readBuild("APP_SHARED_KEY"));
    }

    /**
     * Reads a public static field of BuildConfig by reflection; a missing class or field yields ""
     * instead of an error.
     */
    private static String readBuild(String field) {
        try {
            final Class<?> bc = Class.forName("com.zendavex.br.BuildConfig");
            final Object value = bc.getField(field).get(null);
            return value == null ? "" : String.valueOf(value).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Adds "/api/" unless the base already ends in "/api", e.g. a base ending "/api" plus "jogos/"
     * gives ".../api/jogos/".
     */
    private static String buildUrl(String panelBase, String path) {
        final String resource = path.startsWith("/") ? path.substring(1) : path;
        final String lower = panelBase.toLowerCase(Locale.ROOT);
        if (lower.endsWith("/api")) {
            return panelBase + "/" + resource;
        }
        return panelBase + "/api/" + resource;
    }

    /**
     * Performs the GET with the app key and client headers and returns the UTF-8 body only for a
     * 2xx status; any other status or error returns null.
     */
    private static String fetchGet(String urlStr, String appKey) {
        HttpURLConnection conn = null;
        try {
            final URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Key", appKey);
            conn.setRequestProperty("X-Package", "com.zendavex.br");
            conn.setRequestProperty("X-Jogos-Mode", "lista");
            conn.setRequestProperty("X-Client", "android-native");
            final int code = conn.getResponseCode();
            // For non-2xx replies the error stream is still read to the end before null is
            // returned.
            final InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return null;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int n;
            // Reads in 4 KB chunks until read returns -1.
            while ((n = in.read(buf)) >= 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            if (code < 200 || code >= 300) {
                return null;
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            Log.w("XPlayPanelJogos", "GET " + urlStr, e);
            return null;
        } finally {
            // The connection is released on every path, including after an exception.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
