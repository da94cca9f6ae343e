/*
 * Reorders a list of VOD category rows using an ordering payload that is cached in
 * SharedPreferences and refreshed from the panel's filmes-categorias endpoint, either
 * synchronously at boot or in a background thread at most every five minutes. applyOrganization
 * reads the cached JSON and picks categories2 or categories depending on whether the current
 * session matches the payload's alternate host or user. It sorts those entries by sort_order and
 * emits matching rows first, possibly renamed, followed by the remaining rows in their original
 * order. Rows and session data are reached only through reflection. Any failure returns the input
 * unchanged, and with an empty cache the first call only triggers a fetch, so the ordering appears
 * on a later call.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reordena categorias VOD do app com {@code GET /filmes-categorias/} (painel).
 *
 * Fonte de ordenação (prioridade):
 * - Servidor 2 ativo (alt_source_dns ou utilizador alt): {@code categories2}, senão Xtream puro
 * - Caso contrário: {@code categories}
 * - Fallback: Xtream
 */
public final class PanelVodCategoriesSync {

    private static final String TAG = "XPlayFilmesOrg";
    /**
     * Preference file holding the last accepted payload; version and json are always written
     * together in one edit.
     */
    private static final String PREF = "xplay_filmes_org_v1";
    private static final String KEY_VERSION = "version";
    private static final String KEY_JSON = "json";
    /**
     * Applied separately to connect and to read, so each phase may wait up to 12 seconds.
     */
    private static final int TIMEOUT_MS = 12000;
    /**
     * Epoch millis before which refreshAsync does nothing; starting at 0 means the first call in a
     * process always fetches.
     */
    private static volatile long nextRefreshAt = 0L;

    private PanelVodCategoriesSync() {}

    /**
     * Ordena a lista recebida conforme a fonte activa (1 ou 2).
     */
    public static List applyOrganization(Context ctx, List cats) {
        // A null input becomes an immutable empty list, and an empty non-null list is returned as
        // the same instance.
        if (cats == null || cats.isEmpty()) {
            return cats == null ? Collections.emptyList() : cats;
        }
        try {
            JSONObject payload = loadPayload(ctx);
            // No usable cache yet, so the caller gets its own list back while a fetch is started
            // for later calls.
            if (payload == null) {
                refreshAsync(ctx);
                return cats;
            }
            List out = merge(payload, cats, ctx);
            // Refreshes even after a successful merge so the cached ordering follows panel
            // changes, subject to the five-minute throttle.
            refreshAsync(ctx);
            return out == null ? cats : out;
        } catch (Throwable t) {
            Log.w(TAG, "applyOrganization: " + t.getMessage());
            return cats;
        }
    }

    /** Pré-carga no boot. */
    public static void pullDuringBoot(Context ctx) {
        // Performs the HTTP request on the calling thread, blocking it until the response or the
        // timeouts.
        if (ctx == null) return;
        try {
            FetchResult r = fetchRemote();
            if (r.json == null) {
                Log.w(TAG, "boot pull fail http=" + r.httpStatus + " err=" + r.error);
                return;
            }
            int v = r.json.optInt(KEY_VERSION, -1);
            // A payload without a non-negative version is discarded and the previous cache is
            // kept.
            if (v < 0) return;
            ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_VERSION, v).putString(KEY_JSON, r.json.toString()).apply();
            Log.i(TAG, "boot pull version=" + v + " cats=" + r.json.optJSONArray("categories"));
        } catch (Throwable t) {
            Log.w(TAG, "pullDuringBoot: " + t.getMessage());
        }
    }

    /**
     * Fire-and-forget refresh of the cache; results only affect later applyOrganization calls,
     * never the current one.
     */
    private static void refreshAsync(final Context ctx) {
        if (ctx == null) return;
        long now = System.currentTimeMillis();
        if (now < nextRefreshAt) return;
        // The deadline is advanced before fetching, so a failed fetch also waits five minutes
        // before the next attempt.
        nextRefreshAt = now + 300000L; // 5 min
        // Only the application context is captured by the thread, so no shorter-lived context is
        // kept alive.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    FetchResult r = fetchRemote();
                    if (r.json == null) return;
                    int v = r.json.optInt(KEY_VERSION, -1);
                    if (v < 0) return;
                    app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                            .putInt(KEY_VERSION, v).putString(KEY_JSON, r.json.toString()).apply();
                    Log.i(TAG, "refresh version=" + v);
                } catch (Throwable t) {
                    Log.w(TAG, "refresh: " + t.getMessage());
                }
            }
        }, "filmes-org-refresh").start();
    }

    /**
     * Returns null for a missing, blank or unparseable cache entry, which callers treat as "no
     * ordering available".
     */
    private static JSONObject loadPayload(Context ctx) {
        if (ctx == null) return null;
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String json = sp.getString(KEY_JSON, null);
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return new JSONObject(json);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Never throws; it returns json on success, otherwise a null json with the HTTP status, or -1
     * when no status was obtained, plus an error text.
     */
    private static FetchResult fetchRemote() {
        HttpURLConnection c = null;
        try {
            String base = SecureConfig.panelBaseUrl();
            if (base == null || base.trim().isEmpty()) {
                return new FetchResult(null, -1, "PANEL_BASE_URL vazio");
            }
            // Guarantees one separator, so a base "X" and "X/" both yield "X/filmes-categorias/".
            if (!base.endsWith("/")) base = base + "/";
            String url = base + "filmes-categorias/";
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("X-App-Key", SecureConfig.appKey());
            c.setRequestProperty("X-Package", "com.zendavex.br");
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                return new FetchResult(null, code, "HTTP " + code);
            }
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) sb.append(line);
            rd.close();
            String body = sb.toString().trim();
            if (body.isEmpty()) {
                return new FetchResult(null, code, "body vazio");
            }
            return new FetchResult(new JSONObject(body), code, null);
        } catch (Throwable t) {
            return new FetchResult(null, -1, t.getMessage());
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Example: panel entries {id "07", sort 2} and {id "3", sort 1} with raw rows whose ids are 3,
     * 5 and 7 give rows 3, 7, 5. Rows whose id cannot be read are left out of the result.
     */
    private static List merge(JSONObject payload, List rawList, Context ctx) {
        boolean alt2 = useAltSource(payload, currentServerBase(ctx), currentUsername(ctx));
        JSONArray remote = payload.optJSONArray(alt2 ? "categories2" : "categories");
        // A missing or empty array returns the raw list untouched; in alternate mode it does not
        // fall back to categories.
        if (remote == null || remote.length() == 0) {
            if (alt2) {
                Log.w(TAG, "servidor2 sem categories2 → ordem Xtream");
            }
            return rawList;
        }
        ArrayList<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < remote.length(); i++) {
            JSONObject o = remote.optJSONObject(i);
            if (o != null) entries.add(o);
        }
        // Collections.sort is stable, so entries with equal sort_order, or with none (treated as
        // 0), keep their payload order.
        Collections.sort(entries, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("sort_order", 0), b.optInt("sort_order", 0));
            }
        });

        // On duplicate ids the later row wins here, and in the second pass all rows with a placed
        // id are skipped.
        Map byId = new HashMap();
        for (int i = 0; i < rawList.size(); i++) {
            Object row = rawList.get(i);
            String cid = categoryIdOf(row);
            if (cid != null && !cid.isEmpty()) byId.put(cid, row);
        }

        ArrayList out = new ArrayList();
        Set used = new HashSet();
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.get(i);
            String rid = normId(e.optString("remote_category_id", ""));
            // Entries without an id, or with an id absent from the raw list, are ignored.
            if (rid.isEmpty()) continue;
            Object row = byId.get(rid);
            if (row == null) continue;
            String panelName = e.optString("name", "").trim();
            Object adjusted = renameIfNeeded(row, panelName);
            // Falls back to the original row if a reflective copy returned null.
            out.add(adjusted != null ? adjusted : row);
            used.add(rid);
        }
        for (int i = 0; i < rawList.size(); i++) {
            Object row = rawList.get(i);
            String cid = categoryIdOf(row);
            if (cid == null || cid.isEmpty() || used.contains(cid)) continue;
            out.add(row);
        }
        Log.i(TAG, "merge fonte=" + (alt2 ? "servidor2" : "servidor1")
                + " painel=" + entries.size() + " xtream=" + rawList.size() + " out=" + out.size());
        return out;
    }

    /**
     * Leaves the row unchanged when the name is blank, already equal, or unreadable. Otherwise it
     * prefers copy(id, name) to build a new object and falls back to mutating with
     * setCategoryName.
     */
    private static Object renameIfNeeded(Object row, String panelName) {
        if (row == null || panelName == null || panelName.isEmpty()) return row;
        try {
            String cur = String.valueOf(row.getClass().getMethod("getCategoryName").invoke(row));
            if (panelName.equals(cur)) return row;
        } catch (Throwable ignored) {
            return row;
        }
        try {
            // The id passed is the row's raw one, so a row with id "07" is copied with "07".
            Object rawId = row.getClass().getMethod("getCategoryId").invoke(row);
            return row.getClass()
                    .getMethod("copy", String.class, String.class)
                    .invoke(row, rawId != null ? String.valueOf(rawId) : "", panelName);
        } catch (Throwable ignored) {
            try {
                row.getClass().getMethod("setCategoryName", String.class).invoke(row, panelName);
                return row;
            } catch (Throwable ignored2) {
                return row;
            }
        }
    }

    /**
     * Yields "" when the row has no readable getCategoryId or the value is null.
     */
    private static String categoryIdOf(Object row) {
        if (row == null) return "";
        try {
            Object id = row.getClass().getMethod("getCategoryId").invoke(row);
            return normId(id != null ? String.valueOf(id) : "");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Example: " 007 " gives "7", "NULL" gives "", "abc" stays "abc", and an out-of-range number
     * such as "99999999999" stays as trimmed text.
     */
    private static String normId(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return "";
        try {
            return String.valueOf(Integer.parseInt(s));
        } catch (Throwable t) {
            return s;
        }
    }

    /** Servidor 2 ou utilizador alt. */
    private static boolean useAltSource(JSONObject payload, String serverBase, String username) {
        // The host rule needs alt_source_dns to equal the session host while the session host
        // differs from source_dns. The user rule is case-insensitive and needs alt_source_user to
        // differ from a non-empty source_user. Either rule selects categories2.
        if (payload == null) return false;
        String altDns = hostKey(payload.optString("alt_source_dns", ""));
        String srvHost = hostKey(serverBase);
        String primaryDns = hostKey(payload.optString("source_dns", ""));
        boolean dnsMatch = !altDns.isEmpty() && altDns.equals(srvHost) && !srvHost.equals(primaryDns);

        String altUser = payload.optString("alt_source_user", "").trim();
        String primaryUser = payload.optString("source_user", "").trim();
        String u = username != null ? username.trim() : "";
        boolean userMatch = !altUser.isEmpty() && altUser.equalsIgnoreCase(u)
                && (primaryUser.isEmpty() || !altUser.equalsIgnoreCase(primaryUser));
        return dnsMatch || userMatch;
    }

    private static String currentServerBase(Context ctx) {
        if (ctx == null) return "";
        try {
            // A new Prefs is built on every call and read through reflection; any missing class or
            // method yields "".
            Class<?> prefsCls = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsCls.getConstructor(Context.class).newInstance(ctx.getApplicationContext());
            Object sess = prefsCls.getMethod("getSession").invoke(prefs);
            if (sess == null) return "";
            Object v = sess.getClass().getMethod("getServerBase").invoke(sess);
            return v != null ? String.valueOf(v) : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static String currentUsername(Context ctx) {
        if (ctx == null) return "";
        try {
            Class<?> prefsCls = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsCls.getConstructor(Context.class).newInstance(ctx.getApplicationContext());
            Object sess = prefsCls.getMethod("getSession").invoke(prefs);
            if (sess == null) return "";
            Object u = sess.getClass().getMethod("getUsername").invoke(sess);
            if (u == null) return "";
            String s = String.valueOf(u).trim();
            return s.isEmpty() ? "" : s;
        } catch (Throwable t) {
            return "";
        }
    }

    private static String hostKey(String url) {
        if (url == null) return "";
        String u = url.trim().toLowerCase(Locale.ROOT);
        if (u.startsWith("https://")) u = u.substring(8);
        else if (u.startsWith("http://")) u = u.substring(7);
        int slash = u.indexOf('/');
        if (slash >= 0) u = u.substring(0, slash);
        int colon = u.indexOf(':');
        if (colon >= 0) u = u.substring(0, colon);
        if (u.startsWith("www.")) u = u.substring(4);
        return u;
    }

    /**
     * Carries either a parsed body or an error text; httpStatus is -1 when the failure happened
     * before a response code.
     */
    private static final class FetchResult {
        final JSONObject json;
        final int httpStatus;
        final String error;

        FetchResult(JSONObject json, int httpStatus, String error) {
            this.json = json;
            this.httpStatus = httpStatus;
            this.error = error;
        }
    }
}
