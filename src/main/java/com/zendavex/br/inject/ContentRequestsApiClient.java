/*
 * Sends a user's content request to a panel API and fetches the list of that user's earlier
 * requests, using HttpURLConnection and JSON bodies. create and list build the same ordered list
 * of candidate endpoint URLs from the panel base and try them one by one. postCreate and getList
 * each do one exchange through open, follow same-host redirects by calling themselves, and turn
 * every outcome into a result object that carries a Portuguese message for the user. A 404 or 405
 * reply is returned as the marker message "http:<code>", which tells the loop in create or list to
 * move on to the next candidate.
 */
package com.zendavex.br.inject;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente HTTP (HttpURLConnection) para a API de pedidos de conteúdo.
 */
public final class ContentRequestsApiClient {

    /**
     * Log tag, used only by the Throwable catch branches of postCreate and getList.
     */
    private static final String TAG = "ContentRequests";
    /**
     * open applies these limits in milliseconds to every connection (12 s to connect, 20 s per
     * read); hitting either ends up as the no-connection message.
     */
    private static final int CONNECT_MS = 12000;
    private static final int READ_MS = 20000;

    /**
     * Outcome of create. message is never null: on success it holds the server's text or a
     * default, and on failure it holds user-facing text or the "http:<code>" routing marker.
     */
    public static final class CreateResult {
        public final boolean ok;
        public final String message;
        CreateResult(boolean ok, String message) {
            this.ok = ok;
            this.message = message != null ? message : "";
        }
    }

    /**
     * One request entry from the list response. Null arguments fall back to defaults, with type
     * "filme" and status "pending".
     */
    public static final class RequestItem {
        public final String id;
        public final String type;
        public final String typeLabel;
        public final String title;
        public final String status;
        public final String statusLabel;
        public final String adminNote;
        public final String createdAt;
        RequestItem(String id, String type, String typeLabel, String title,
                String status, String statusLabel, String adminNote, String createdAt) {
            this.id = id != null ? id : "";
            this.type = type != null ? type : "filme";
            this.typeLabel = typeLabel != null ? typeLabel : "";
            this.title = title != null ? title : "";
            this.status = status != null ? status : "pending";
            this.statusLabel = statusLabel != null ? statusLabel : status;
            this.adminNote = adminNote != null ? adminNote : "";
            this.createdAt = createdAt != null ? createdAt : "";
        }
    }

    /**
     * Outcome of list. items is never null, so a failed call still gives an empty list that
     * callers can iterate.
     */
    public static final class ListResult {
        public final boolean ok;
        public final String message;
        public final ArrayList<RequestItem> items;
        ListResult(boolean ok, String message, ArrayList<RequestItem> items) {
            this.ok = ok;
            this.message = message != null ? message : "";
            this.items = items != null ? items : new ArrayList<RequestItem>();
        }
    }

    /**
     * Static-only helper, so it has no instances.
     */
    private ContentRequestsApiClient() {}

    /**
     * Needs a non-blank app key before any network call. Candidates are tried in the order
     * candidateUrls returns them, and the first success ends the loop.
     */
    public static CreateResult create(String username, String deviceId,
            String type, String title, String note, String appVersion) {
        final String key = SecureConfig.appKey();
        if (key == null || key.trim().isEmpty()) {
            return new CreateResult(false, "Serviço indisponível no momento. Tente novamente em instantes.");
        }
        String[] candidates = candidateUrls();
        for (String url : candidates) {
            CreateResult r = postCreate(url, key, username, deviceId, type, title, note, appVersion);
            if (r.ok) {
                return r;
            }
            // Só continua para próximo candidato em erros de roteamento (404/405).
            if (r.message != null && r.message.startsWith("http:")) {
                continue;
            }
            // Any other failure returns at once, such as a server message, a timeout or a refused
            // redirect, so one network error does not cause the remaining URLs to be tried.
            return r;
        }
        // Reached only when every candidate answered with a routing marker.
        return new CreateResult(false, "Serviço indisponível no momento. Tente novamente em instantes.");
    }

    /**
     * Same candidate loop as create. The username is checked here, before any request, because
     * getList puts it into the query string unconditionally.
     */
    public static ListResult list(String username, String deviceId) {
        final String key = SecureConfig.appKey();
        if (key == null || key.trim().isEmpty()) {
            return new ListResult(false, "Serviço indisponível no momento. Tente novamente em instantes.", null);
        }
        if (username == null || username.trim().isEmpty()) {
            return new ListResult(false, "Faça login para ver seus pedidos.", null);
        }
        String[] candidates = candidateUrls();
        for (String url : candidates) {
            ListResult r = getList(url, key, username, deviceId);
            if (r.ok) {
                return r;
            }
            if (r.message != null && r.message.startsWith("http:")) {
                continue;
            }
            return r;
        }
        return new ListResult(false, "Serviço indisponível no momento. Tente novamente em instantes.", null);
    }

    static String[] candidateUrls() {
        String base = normalizePanelBase(SecureConfig.panelBaseUrl());
        // An empty or unset panel base falls back to a fixed default host, so the list is never
        // empty.
        if (base.isEmpty()) {
            base = "https://panel.example";
        }
        return new String[] {
                base + "/api/pedidos/",
                base + "/api/pedidos",
                base + "/api/pedidos.php",
                base + "/api/content-requests/",
                base + "/api/content-requests.php"
        };
    }

    /**
     * Remove barras finais e os sufixos /api.php, /api/*.php e /api da base do painel.
     */
    static String normalizePanelBase(String raw) {
        String base = raw != null ? raw.trim() : "";
        if (base.isEmpty()) {
            return "";
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String lower = base.toLowerCase(Locale.ROOT);
        if (lower.endsWith("/api.php")) {
            base = base.substring(0, base.length() - "/api.php".length());
        } else if (lower.endsWith(".php") && lower.contains("/api")) {
            int slash = base.lastIndexOf('/');
            if (slash > 0) {
                base = base.substring(0, slash);
            }
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (base.toLowerCase(Locale.ROOT).endsWith("/api")) {
            base = base.substring(0, base.length() - 4);
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
        }
        return base;
    }

    private static CreateResult postCreate(String url, String key,
            String username, String deviceId, String type, String title, String note, String appVersion) {
        HttpURLConnection conn = null;
        try {
            // Null fields are sent as empty strings, type defaults to "filme", and "action" and
            // "app" are fixed values.
            JSONObject body = new JSONObject();
            body.put("action", "create");
            body.put("username", username != null ? username : "");
            body.put("device_id", deviceId != null ? deviceId : "");
            body.put("type", type != null ? type : "filme");
            body.put("title", title != null ? title : "");
            body.put("note", note != null ? note : "");
            body.put("app_version", appVersion != null ? appVersion : "");
            body.put("app", "zendavex");
            // Encoded as UTF-8 to match the Content-Type charset that open sets for POST.
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            // Writing the body and then calling getResponseCode sends the request; open has
            // already enabled output for POST.
            conn = open(url, key, "POST");
            OutputStream out = conn.getOutputStream();
            out.write(payload);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // Redirects are handled here because open turns automatic following off. The whole
            // POST, with the same key and body, is rebuilt for the new location.
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HTTP_REDIRECT_307
                    || code == HTTP_REDIRECT_308) {
                String location = conn.getHeaderField("Location");
                // Disconnected and nulled before the recursive call, so the finally block does not
                // touch this connection again; the recursion opens its own.
                conn.disconnect();
                conn = null;
                if (location != null && !location.isEmpty()) {
                    URL from = new URL(url);
                    URL target = new URL(from, location);
                    // The redirect is followed only when
                    // ChannelProblemApiClient.sameHostNoDowngrade accepts the pair. Otherwise, or
                    // when Location is missing, the generic unavailable message is returned, which
                    // also stops the candidate loop.
                    if (ChannelProblemApiClient.sameHostNoDowngrade(from, target)) {
                        return postCreate(target.toString(), key, username, deviceId, type, title, note, appVersion);
                    }
                }
                return new CreateResult(false, "Serviço indisponível no momento. Tente novamente em instantes.");
            }
            // Non-2xx bodies come from the error stream; readAll turns a null stream into "".
            String text = readAll(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (code < 200 || code >= 300) {
                // 404 or 405 means this path is not served, so the "http:" marker is returned
                // instead of a user message.
                if (code == 404 || code == 405) {
                    return new CreateResult(false, "http:" + code);
                }
                return new CreateResult(false, extractMessage(text, code));
            }
            try {
                JSONObject obj = new JSONObject(text);
                // A 2xx reply with no "ok" field counts as success; only an explicit false makes
                // it a failure.
                if (obj.optBoolean("ok", true)) {
                    return new CreateResult(true, obj.optString("message", "Pedido enviado."));
                }
                return new CreateResult(false, obj.optString("message", "Não foi possível concluir. Tente novamente."));
            } catch (Throwable ignored) {
                // Resposta 2xx sem JSON válido conta como pedido enviado.
                return new CreateResult(true, "Pedido enviado.");
            }
        } catch (SocketTimeoutException e) {
            // Timeouts and other I/O errors give the same no-connection text. Any other Throwable
            // is logged together with the URL.
            return new CreateResult(false, "Sem conexão. Verifique a internet e tente de novo.");
        } catch (IOException e) {
            return new CreateResult(false, "Sem conexão. Verifique a internet e tente de novo.");
        } catch (Throwable t) {
            Log.w(TAG, "create failed " + url, t);
            return new CreateResult(false, "Não foi possível concluir. Tente novamente.");
        } finally {
            // Runs on every exit path where a connection is still held.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static ListResult getList(String baseUrl, String key,
            String username, String deviceId) {
        HttpURLConnection conn = null;
        try {
            // Builds the query from the URL-encoded username and an optional device_id, e.g.
            // username "ana b" gives "username=ana+b".
            String query = "username=" + URLEncoder.encode(username, "UTF-8");
            if (deviceId != null && !deviceId.isEmpty()) {
                query += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            }
            // Redirect targets come back in as baseUrl, so when a target already carries a query
            // string the parameters are added with "&".
            String url = baseUrl.contains("?") ? baseUrl + "&" + query
                    : (baseUrl.endsWith("/") ? baseUrl + "?" + query : baseUrl + "?" + query);
            conn = open(url, key, "GET");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HTTP_REDIRECT_307
                    || code == HTTP_REDIRECT_308) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                conn = null;
                if (location != null && !location.isEmpty()) {
                    URL from = new URL(url);
                    URL target = new URL(from, location);
                    if (ChannelProblemApiClient.sameHostNoDowngrade(from, target)) {
                        // Same redirect rule as postCreate, re-entering with the resolved target.
                        return getList(target.toString(), key, username, deviceId);
                    }
                }
                return new ListResult(false, "Serviço indisponível no momento. Tente novamente em instantes.", null);
            }
            String text = readAll(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (code < 200 || code >= 300) {
                if (code == 404 || code == 405) {
                    return new ListResult(false, "http:" + code, null);
                }
                return new ListResult(false, extractMessage(text, code), null);
            }
            // Any 2xx is reported as ok. parseList yields an empty list for a body it cannot
            // parse, so such a reply shows no entries rather than an error.
            return new ListResult(true, "ok", parseList(text));
        } catch (SocketTimeoutException e) {
            return new ListResult(false, "Sem conexão. Verifique a internet e tente de novo.", null);
        } catch (IOException e) {
            return new ListResult(false, "Sem conexão. Verifique a internet e tente de novo.", null);
        } catch (Throwable t) {
            Log.w(TAG, "list failed " + baseUrl, t);
            return new ListResult(false, "Não foi possível concluir. Tente novamente.", null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the "requests" array and skips entries that are not objects; missing keys get the
     * defaults shown. Any exception returns the items collected up to that point.
     */
    private static ArrayList<RequestItem> parseList(String text) {
        ArrayList<RequestItem> items = new ArrayList<RequestItem>();
        try {
            JSONObject root = new JSONObject(text);
            JSONArray arr = root.optJSONArray("requests");
            if (arr == null) {
                return items;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                items.add(new RequestItem(
                        o.optString("id", ""),
                        o.optString("type", "filme"),
                        o.optString("type_label", ""),
                        o.optString("title", ""),
                        o.optString("status", "pending"),
                        o.optString("status_label", ""),
                        o.optString("admin_note", ""),
                        o.optString("created_at", "")));
            }
        } catch (Throwable ignored) {
        }
        return items;
    }

    /**
     * Only configures the connection; callers start the exchange through getOutputStream or
     * getResponseCode.
     */
    private static HttpURLConnection open(String url, String key, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_MS);
        conn.setReadTimeout(READ_MS);
        // Disabled so that postCreate and getList can check each redirect target before following
        // it.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
        }
        conn.setRequestProperty("Accept", "application/json");
        // The key goes in a header on every request, including redirected ones.
        conn.setRequestProperty("X-App-Key", key);
        conn.setRequestProperty("X-Package", "com.zendavex.br");
        if ("POST".equals(method)) {
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        return conn;
    }

    /**
     * HttpURLConnection has no named constants for 307 and 308, so they are defined here for the
     * redirect checks.
     */
    private static final int HTTP_REDIRECT_307 = 307;
    private static final int HTTP_REDIRECT_308 = 308;

    /**
     * Uses the server's "message", then "error", if it is non-empty and shorter than 120
     * characters; otherwise maps the status code. For example, a 429 with {"error":"x"} gives "x",
     * while a 429 with an empty body gives the too-many-attempts text.
     */
    private static String extractMessage(String text, int code) {
        try {
            if (text != null && !text.isEmpty()) {
                JSONObject obj = new JSONObject(text);
                String msg = obj.optString("message", "");
                if (msg.isEmpty()) {
                    msg = obj.optString("error", "");
                }
                if (!msg.isEmpty() && msg.length() < 120) {
                    return msg;
                }
            }
        } catch (Throwable ignored) {
        }
        if (code == 401 || code == 403 || code == 404) {
            return "Serviço indisponível no momento. Tente novamente em instantes.";
        }
        if (code == 429) {
            return "Muitas tentativas. Aguarde um momento e tente novamente.";
        }
        if (code >= 500) {
            return "Serviço indisponível no momento. Tente novamente em instantes.";
        }
        return "Não foi possível concluir. Tente novamente.";
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. A null stream or any read error gives
     * "", which extractMessage treats as having no server message.
     */
    private static String readAll(InputStream in) {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
            in.close();
            return bo.toString("UTF-8");
        } catch (Throwable ignored) {
            return "";
        }
    }
}
