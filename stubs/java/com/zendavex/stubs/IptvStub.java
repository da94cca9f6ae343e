// Stand-in for the Xtream-style IPTV server the app logs into (player_api.php, xmltv.php and the
// /live|movie|series/USER/PASS/ID streams); serves from stubs/data/iptv.json. The accounts shipped
// there are expired; addAccount (called only by test code) makes a paid one.
package com.zendavex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an Xtream-style IPTV panel from the catalogue and accounts loaded out of iptv.json when
 * the object is built. handle sends each request by route to player_api.php, xmltv.php, a
 * /live|movie|series/USER/PASS/ID stream, a generated clip or a generated image, and answers 404
 * for anything else. player_api.php first checks the username and password query parameters
 * against the account map, then picks its JSON reply by the action parameter. The account map, the
 * offline set and the catalogue object are shared across requests; test code changes them through
 * addAccount, extend, setOffline and addMovieCategory. Programme guides are worked out from the
 * clock in fixed slots rather than stored, so repeated requests in the same slot see the same
 * programme on air.
 */
public final class IptvStub extends StubHttp {
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)(?:\\.(\\w+))?");
    private final JsonObject data;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Set<Integer> offline = ConcurrentHashMap.newKeySet();
    /** Music clip id → length in seconds, as the panel's catalogue gives it. */
    final Map<Integer, Integer> clipSeconds = new ConcurrentHashMap<>();

    /** One subscriber line: exp is epoch seconds; status, when set, overrides the date (e.g. Banned). */
    static final class Account {
        final String user, pass;
        volatile long exp;
        final long created;
        final boolean trial;
        final int maxConnections;
        final String status;

        Account(String user, String pass, long exp, long created, boolean trial, int maxConnections, String status) {
            this.user = user; this.pass = pass; this.exp = exp; this.created = created;
            this.trial = trial; this.maxConnections = maxConnections; this.status = status;
        }

        String status() {
            if (status != null && !status.isEmpty() && !status.equalsIgnoreCase("Expired")) return status;
            return exp <= nowSec() ? "Expired" : "Active";
        }

        boolean paidUp() {
            return status().equals("Active");
        }
    }

    public IptvStub() throws IOException {
        data = load("iptv.json", Collections.emptyMap());
        for (JsonObject a : each(data, "accounts")) {
            accounts.put(str(a, "username", ""), new Account(str(a, "username", ""), str(a, "password", ""),
                    Long.parseLong(str(a, "exp_date", "0")), Long.parseLong(str(a, "created_at", "0")),
                    num(a, "is_trial", 0) == 1, num(a, "max_connections", 1), str(a, "status", "")));
        }
    }

    /**
     * Adds (or replaces) an account valid for validSeconds from now (negative: already expired).
     * Only test code calls this, to set up a paid account.
     */
    public void addAccount(String user, String pass, long validSeconds, boolean trial) {
        accounts.put(user, new Account(user, pass, nowSec() + validSeconds, nowSec(), trial, trial ? 1 : 2, ""));
    }

    /** Takes a live channel's stream off the air (503) or back on; test code calls this. */
    public void setOffline(int streamId, boolean off) {
        if (off) offline.add(streamId); else offline.remove(streamId);
    }

    /** The provider adds a movie category holding one film (ids as given, e.g. "07"); test code calls this. */
    public synchronized void addMovieCategory(String categoryId, String categoryName, int streamId, String movieName) {
        data.getAsJsonArray("vod_categories").add(obj("category_id", categoryId, "category_name", categoryName));
        data.getAsJsonArray("movies").add(obj("stream_id", streamId, "name", movieName, "category_id", categoryId,
                "container_extension", "mp4", "duration_min", 90, "rating", "7.0"));
    }

    /** Renewal (a paid recharge code): extends from the later of now and the current expiry. */
    long extend(String user, String pass, long seconds) {
        Account a = accounts.get(user);
        if (a == null) {
            addAccount(user, pass, seconds, false);
            return accounts.get(user).exp;
        }
        a.exp = Math.max(a.exp, nowSec()) + seconds;
        return a.exp;
    }

    /** Known user name (password not checked), or null. */
    Account account(String user) {
        return user == null ? null : accounts.get(user);
    }

    private Account login(Req r) {
        Account a = accounts.get(r.p("username"));
        return a != null && a.pass.equals(r.p("password")) ? a : null;
    }

    @Override
    void handle(Req r) throws Exception {
        String route = r.route();
        Matcher m = STREAM.matcher(r.path);
        if (route.equals("/player_api.php")) playerApi(r);
        else if (route.equals("/xmltv.php")) xmltv(r);
        else if (m.matches()) stream(r, m);
        else if (route.matches("/clips/\\d+\\.mp4")) {
            int id = Integer.parseInt(route.substring("/clips/".length(), route.length() - 4));
            r.bytes(200, "video/mp4", StubMedia.media("mp4", clipSeconds.getOrDefault(id, 1) * 1000L), true);
        } else if (route.matches("/img/[\\w-]+/[\\w.-]+\\.png")) {
            String[] parts = route.split("/");
            r.bytes(200, "image/png", StubMedia.png(parts[2], parts[3]), false);
        } else r.text(404, "text/plain", "not found");
    }

    // ---------------------------------------------------------------- player_api.php

    private void playerApi(Req r) throws IOException {
        Account a = login(r);
        if (a == null) {
            r.json(200, obj("user_info", obj("auth", 0)));
            return;
        }
        String action = r.p("action");
        String cat = r.p("category_id");
        switch (action) {
            case "": r.json(200, authInfo(a)); break;
            case "get_live_categories": r.json(200, categories("live_categories")); break;
            case "get_vod_categories": r.json(200, categories("vod_categories")); break;
            case "get_series_categories": r.json(200, categories("series_categories")); break;
            case "get_live_streams": r.json(200, liveStreams(cat)); break;
            case "get_vod_streams": r.json(200, vodStreams(cat)); break;
            case "get_series": r.json(200, seriesList(cat)); break;
            case "get_vod_info": r.json(200, vodInfo(parse(r.p("vod_id")))); break;
            case "get_series_info": r.json(200, seriesInfo(parse(r.p("series_id")))); break;
            case "get_short_epg": r.json(200, epg(parse(r.p("stream_id")), parse(r.p("limit")) > 0 ? parse(r.p("limit")) : 4, false)); break;
            case "get_simple_data_table": r.json(200, epg(parse(r.p("stream_id")), 0, true)); break;
            default: r.json(200, new JsonArray());
        }
    }

    private JsonObject authInfo(Account a) {
        // active_cons is always "0" here, where an Xtream panel counts the line's open
        // connections.
        JsonObject u = obj("username", a.user, "password", a.pass, "message", "", "auth", 1,
                "status", a.status(), "exp_date", String.valueOf(a.exp), "is_trial", a.trial ? "1" : "0",
                "active_cons", "0", "created_at", String.valueOf(a.created),
                "max_connections", String.valueOf(a.maxConnections));
        JsonArray formats = new JsonArray();
        formats.add("m3u8");
        formats.add("ts");
        u.add("allowed_output_formats", formats);
        // The server block gives loopback as the host and the stub's one port for http, https and
        // rtmp alike, where a real panel reports its own host and ports.
        String port = base().replaceAll(".*:(\\d+)/$", "$1");
        JsonObject s = obj("url", "127.0.0.1", "port", port, "https_port", port, "server_protocol", "http",
                "rtmp_port", port, "timezone", str(data, "timezone", "UTC"),
                "timestamp_now", nowSec(), "time_now", fmt("yyyy-MM-dd HH:mm:ss", nowSec()));
        return obj("user_info", u, "server_info", s);
    }

    private JsonArray categories(String key) {
        JsonArray out = new JsonArray();
        for (JsonObject c : each(data, key)) {
            out.add(obj("category_id", str(c, "category_id", ""), "category_name", str(c, "category_name", ""), "parent_id", 0));
        }
        return out;
    }

    private boolean adult(String categoriesKey, String categoryId) {
        for (JsonObject c : each(data, categoriesKey)) {
            if (str(c, "category_id", "").equals(categoryId)) return flag(c, "adult");
        }
        return false;
    }

    private static JsonArray ids(String categoryId) {
        JsonArray a = new JsonArray();
        a.add(parse(categoryId));
        return a;
    }

    /** Channel record as get_live_streams lists it, or null for an unknown id. */
    JsonObject liveStream(int id) {
        for (JsonElement e : liveStreams("")) if (num(e.getAsJsonObject(), "stream_id", 0) == id) return e.getAsJsonObject();
        return null;
    }

    JsonArray liveStreams(String cat) {
        JsonArray out = new JsonArray();
        int n = 0;
        for (JsonObject c : each(data, "channels")) {
            n++;
            String cid = str(c, "category_id", "");
            if (!cat.isEmpty() && !cat.equals(cid)) continue;
            int id = num(c, "stream_id", 0);
            // Every item carries the same fixed "added" time, and tv_archive is always 0, where a
            // real panel gives when each item was added and whether the channel keeps an archive.
            JsonObject o = obj("num", n, "name", str(c, "name", ""), "stream_type", "live", "stream_id", id,
                    "stream_icon", base() + "img/logo/" + id + ".png", "epg_channel_id", str(c, "epg_channel_id", ""),
                    "added", "1672531200", "is_adult", adult("live_categories", cid) ? "1" : "0", "category_id", cid,
                    "custom_sid", "", "tv_archive", 0, "direct_source", "", "tv_archive_duration", 0);
            o.add("category_ids", ids(cid));
            out.add(o);
        }
        return out;
    }

    private JsonObject movie(int id) {
        for (JsonObject v : each(data, "movies")) if (num(v, "stream_id", 0) == id) return v;
        return null;
    }

    private JsonObject series(int id) {
        for (JsonObject s : each(data, "series")) if (num(s, "series_id", 0) == id) return s;
        return null;
    }

    private JsonArray vodStreams(String cat) {
        JsonArray out = new JsonArray();
        int n = 0;
        for (JsonObject v : each(data, "movies")) {
            n++;
            String cid = str(v, "category_id", "");
            if (!cat.isEmpty() && !cat.equals(cid)) continue;
            int id = num(v, "stream_id", 0);
            double rating = Double.parseDouble(str(v, "rating", "0"));
            JsonObject o = obj("num", n, "name", str(v, "name", ""), "stream_type", "movie", "stream_id", id,
                    "stream_icon", base() + "img/poster/" + id + ".png", "rating", str(v, "rating", ""),
                    "rating_5based", Math.round(rating * 5) / 10.0, "added", "1672531200",
                    "is_adult", adult("vod_categories", cid) ? "1" : "0", "category_id", cid,
                    "container_extension", str(v, "container_extension", "mp4"), "custom_sid", "", "direct_source", "");
            o.add("category_ids", ids(cid));
            out.add(o);
        }
        return out;
    }

    private JsonArray seriesList(String cat) {
        JsonArray out = new JsonArray();
        int n = 0;
        for (JsonObject s : each(data, "series")) {
            n++;
            String cid = str(s, "category_id", "");
            if (!cat.isEmpty() && !cat.equals(cid)) continue;
            JsonObject o = seriesCore(s);
            o.addProperty("num", n);
            o.addProperty("series_id", num(s, "series_id", 0));
            o.addProperty("category_id", cid);
            o.add("category_ids", ids(cid));
            o.addProperty("last_modified", "1672531200");
            out.add(o);
        }
        return out;
    }

    private JsonObject seriesCore(JsonObject s) {
        int id = num(s, "series_id", 0);
        double rating = Double.parseDouble(str(s, "rating", "0"));
        JsonObject o = obj("name", str(s, "name", ""), "cover", base() + "img/poster/" + id + ".png",
                "plot", str(s, "plot", ""), "cast", "", "director", "", "genre", str(s, "genre", ""),
                "releaseDate", str(s, "year", "") + "-01-01", "rating", str(s, "rating", ""),
                "rating_5based", Math.round(rating * 5) / 10.0, "youtube_trailer", "",
                "episode_run_time", str(s, "episode_min", ""));
        JsonArray backdrop = new JsonArray();
        backdrop.add(base() + "img/banner/backdrop-" + id + ".png");
        o.add("backdrop_path", backdrop);
        return o;
    }

    private JsonElement vodInfo(int id) {
        JsonObject v = movie(id);
        if (v == null) return new JsonArray();
        int secs = num(v, "duration_min", 0) * 60;
        JsonObject info = obj("movie_image", base() + "img/poster/" + id + ".png",
                "cover_big", base() + "img/poster/" + id + ".png", "tmdb_id", "", "name", str(v, "name", ""),
                "o_name", str(v, "name", ""), "plot", str(v, "plot", ""), "description", str(v, "plot", ""),
                "cast", str(v, "cast", ""), "actors", str(v, "cast", ""), "director", str(v, "director", ""),
                "genre", str(v, "genre", ""), "releasedate", str(v, "year", "") + "-01-01", "youtube_trailer", "",
                "duration_secs", secs, "duration", String.format(Locale.US, "%02d:%02d:00", secs / 3600, secs / 60 % 60),
                "rating", str(v, "rating", ""), "container_extension", str(v, "container_extension", "mp4"));
        JsonArray backdrop = new JsonArray();
        backdrop.add(base() + "img/banner/backdrop-" + id + ".png");
        info.add("backdrop_path", backdrop);
        JsonObject md = obj("stream_id", id, "name", str(v, "name", ""), "added", "1672531200",
                "category_id", str(v, "category_id", ""), "container_extension", str(v, "container_extension", "mp4"),
                "custom_sid", "", "direct_source", "");
        return obj("info", info, "movie_data", md);
    }

    /** Episode ids are series_id * 100 + season * 10 + number (number from 1). */
    private JsonElement seriesInfo(int id) {
        JsonObject s = series(id);
        if (s == null) return new JsonArray();
        JsonArray seasons = new JsonArray();
        JsonObject episodes = new JsonObject();
        int secs = num(s, "episode_min", 30) * 60;
        for (JsonObject season : each(s, "seasons")) {
            int sn = num(season, "season", 1);
            JsonArray titles = season.getAsJsonArray("episodes");
            seasons.add(obj("season_number", sn, "name", "Temporada " + sn, "episode_count", titles.size(),
                    "air_date", str(s, "year", "") + "-01-01", "cover", base() + "img/poster/" + id + "-" + sn + ".png",
                    "overview", str(s, "plot", "")));
            JsonArray eps = new JsonArray();
            for (int i = 0; i < titles.size(); i++) {
                int epId = id * 100 + sn * 10 + i + 1;
                JsonObject info = obj("duration_secs", secs, "duration", String.format(Locale.US, "00:%02d:00", secs / 60),
                        "plot", titles.get(i).getAsString() + " — " + str(s, "name", ""),
                        "movie_image", base() + "img/poster/ep-" + epId + ".png", "rating", str(s, "rating", ""));
                eps.add(obj("id", String.valueOf(epId), "episode_num", i + 1, "title", titles.get(i).getAsString(),
                        "container_extension", "mp4", "info", info, "season", sn, "added", "1672531200",
                        "custom_sid", "", "direct_source", ""));
            }
            episodes.add(String.valueOf(sn), eps);
        }
        JsonObject info = seriesCore(s);
        info.addProperty("category_id", str(s, "category_id", ""));
        return obj("seasons", seasons, "info", info, "episodes", episodes);
    }

    private boolean episodeExists(int epId) {
        JsonObject s = series(epId / 100);
        if (s == null) return false;
        for (JsonObject season : each(s, "seasons")) {
            int n = epId % 100 - num(season, "season", 1) * 10;
            if (n >= 1 && n <= season.getAsJsonArray("episodes").size()) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- EPG

    /** One programme of a channel: [start, stop) in epoch seconds. */
    static final class Prog {
        final long start, stop;
        final String title, desc;

        Prog(long start, long stop, String title, String desc) {
            this.start = start; this.stop = stop; this.title = title; this.desc = desc;
        }
    }

    private JsonObject channel(int streamId) {
        for (JsonObject c : each(data, "channels")) if (num(c, "stream_id", 0) == streamId) return c;
        return null;
    }

    /**
     * The channel's titles repeat in slots of slot_min minutes aligned on the clock, so the
     * programme now on air always exists and is the same on every request.
     */
    private static List<Prog> programmes(JsonObject ch, long from, long to) {
        List<Prog> out = new ArrayList<>();
        JsonArray titles = ch.getAsJsonArray("epg");
        if (titles == null || titles.size() == 0) return out;
        long slot = Math.max(1, num(ch, "slot_min", 60)) * 60L;
        for (long t = Math.floorDiv(from, slot) * slot; t < to; t += slot) {
            String title = titles.get((int) Math.floorMod(t / slot, (long) titles.size())).getAsString();
            out.add(new Prog(t, t + slot, title, title + " — " + str(ch, "name", "") + ", programação ao vivo."));
        }
        return out;
    }

    private JsonObject epg(int streamId, int limit, boolean table) {
        JsonArray list = new JsonArray();
        JsonObject ch = channel(streamId);
        if (ch != null) {
            long now = nowSec();
            long from = table ? now - 6 * 3600 : now;
            List<Prog> progs = programmes(ch, from, now + 24 * 3600);
            Base64.Encoder b64 = Base64.getEncoder();
            for (Prog p : progs) {
                if (limit > 0 && list.size() >= limit) break;
                JsonObject o = obj("id", String.valueOf(streamId * 100000L + p.start / 60 % 100000),
                        "epg_id", "1", "title", b64.encodeToString(p.title.getBytes(StandardCharsets.UTF_8)),
                        "lang", "pt", "start", fmt("yyyy-MM-dd HH:mm:ss", p.start), "end", fmt("yyyy-MM-dd HH:mm:ss", p.stop),
                        "description", b64.encodeToString(p.desc.getBytes(StandardCharsets.UTF_8)),
                        "channel_id", str(ch, "epg_channel_id", ""), "start_timestamp", String.valueOf(p.start),
                        "stop_timestamp", String.valueOf(p.stop));
                if (table) {
                    o.addProperty("now_playing", p.start <= now && now < p.stop ? 1 : 0);
                    // has_archive is always 0, so no programme in this table can be replayed.
                    o.addProperty("has_archive", 0);
                }
                list.add(o);
            }
        }
        return obj("epg_listings", list);
    }

    private void xmltv(Req r) throws IOException {
        if (login(r) == null) {
            r.text(401, "text/plain", "Unauthorized");
            return;
        }
        int days = Math.max(1, Math.min(7, parse(r.p("next_days")) > 0 ? parse(r.p("next_days")) : 1));
        long now = nowSec();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n"
                + "<tv generator-info-name=\"zendavex-stub\">\n");
        for (JsonObject c : each(data, "channels")) {
            sb.append("  <channel id=\"").append(esc(str(c, "epg_channel_id", ""))).append("\"><display-name>")
                    .append(esc(str(c, "name", ""))).append("</display-name><icon src=\"").append(base())
                    .append("img/logo/").append(num(c, "stream_id", 0)).append(".png\" /></channel>\n");
        }
        for (JsonObject c : each(data, "channels")) {
            for (Prog p : programmes(c, now - 12 * 3600, now + days * 86400L)) {
                sb.append("  <programme start=\"").append(fmt("yyyyMMddHHmmss", p.start)).append(" +0000\" stop=\"")
                        .append(fmt("yyyyMMddHHmmss", p.stop)).append(" +0000\" channel=\"")
                        .append(esc(str(c, "epg_channel_id", ""))).append("\"><title lang=\"pt\">").append(esc(p.title))
                        .append("</title><desc lang=\"pt\">").append(esc(p.desc)).append("</desc></programme>\n");
            }
        }
        r.text(200, "application/xml; charset=utf-8", sb.append("</tv>\n").toString());
    }

    // ---------------------------------------------------------------- streams

    /** Streams need the account's credentials and a paid-up subscription (403 otherwise). */
    private void stream(Req r, Matcher m) throws IOException {
        Account a = accounts.get(m.group(2));
        if (a == null || !a.pass.equals(m.group(3)) || !a.paidUp()) {
            r.text(403, "text/plain", a == null || !a.pass.equals(m.group(3)) ? "Forbidden" : "Subscription " + a.status());
            return;
        }
        String kind = m.group(1);
        int id = Integer.parseInt(m.group(4));
        String ext = m.group(5) == null ? (kind.equals("live") ? "ts" : "mp4") : m.group(5).toLowerCase(Locale.ROOT);
        boolean known = kind.equals("live") ? channel(id) != null : kind.equals("movie") ? movie(id) != null : episodeExists(id);
        if (!known) {
            r.text(404, "text/plain", "stream not found");
        } else if (offline.contains(id)) {
            r.text(503, "text/plain", "stream offline");
        } else if (ext.equals("m3u8")) {
            r.text(200, StubMedia.contentType(ext), StubMedia.hls(id + ".ts"));
        } else {
            // films and episodes last as the catalogue says; a live channel runs six hours
            long min = kind.equals("live") ? 360 : kind.equals("movie") ? num(movie(id), "duration_min", 90)
                    : num(series(id / 100), "episode_min", 30);
            r.bytes(200, StubMedia.contentType(ext), StubMedia.media(ext, min * 60_000L), true);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    private String fmt(String pattern, long sec) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(pattern.contains("-") ? str(data, "timezone", "UTC") : "UTC"));
        return f.format(new Date(sec * 1000L));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
