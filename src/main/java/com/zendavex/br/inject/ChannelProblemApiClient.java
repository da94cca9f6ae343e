/*
 * Sends a user's channel problem report to a remote panel as JSON over HTTP, polls that panel for
 * reports it has marked resolved, and acknowledges them. send walks an ordered list of endpoint
 * paths built from a normalized base URL and moves to the next path only when a route answers 404
 * or 405. post makes each request and follows same-host redirects itself. fetchPendingResolved
 * tries a GET with query parameters and then a JSON POST on two report paths, and ackResolved
 * posts the acknowledgement route by route until one returns 2xx. All methods are static, block on
 * network I/O, and read the app key and base URL from SecureConfig on every call.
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
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelProblemApiClient {

    private static final String TAG = "ChannelReport";
    /**
     * Timeouts are in milliseconds. Report sends use the CONNECT/READ pair, while the
     * pending-notice and acknowledgement calls pass fast=true and get the shorter POLL pair.
     */
    private static final int CONNECT_MS = 12000;
    private static final int READ_MS = 20000;
    private static final int POLL_CONNECT_MS = 6000;
    private static final int POLL_READ_MS = 8000;

    /**
     * Outcome of a report send. httpCode is 0 when no HTTP status was obtained: a missing app key,
     * a timeout, an I/O failure or any other exception.
     */
    public static final class Result {
        public final boolean ok;
        public final String message;
        public final int httpCode;
        /** Servidor já registrou uma ocorrência aberta igual (sem duplicar). */
        public final boolean alreadyReported;

        /**
         * Every failure path uses this shorthand, so alreadyReported can only be true on a 2xx
         * result.
         */
        Result(boolean ok, String message, int httpCode) {
            this(ok, message, httpCode, false);
        }

        Result(boolean ok, String message, int httpCode, boolean alreadyReported) {
            this.ok = ok;
            this.message = message;
            this.httpCode = httpCode;
            this.alreadyReported = alreadyReported;
        }
    }

    private ChannelProblemApiClient() {}

    public static Result send(
            String reason,
            int reasonCode,
            int channelId,
            String channelName,
            String username,
            String serverDns,
            String appVersion,
            int versionCode) {
        // A missing or blank key returns before any network call, with httpCode 0.
        String key = SecureConfig.appKey();
        if (key == null || key.trim().isEmpty()) {
            return new Result(false, "Serviço indisponível no momento. Tente novamente em instantes.", 0);
        }
        String[] urls = candidateUrls();
        Result last = new Result(false, "Serviço indisponível no momento. Tente novamente em instantes.", 0);
        for (String urlStr : urls) {
            // Only the code-redeem routes get the two action fields added to the JSON body; the
            // report routes receive just the report fields.
            boolean useCodeRedeemKeys = urlStr.contains("code-redeem");
            last = post(
                    urlStr, key, reason, reasonCode, channelId, channelName,
                    username, serverDns, appVersion, versionCode, useCodeRedeemKeys);
            if (last.ok) return last;
            // A 404 or 405 means the route is absent on this server, so the next one is tried. Any
            // other outcome ends the loop at once, including a network failure reported as code 0
            // or another 4xx/5xx, so a timeout on the first route never reaches the later ones.
            if (last.httpCode != 404 && last.httpCode != 405) return last;
        }
        // Reached only when every route answered 404 or 405. post has already run its message
        // through friendlyHttp, so the text normally passes the filter unchanged. For example, a
        // final 405 with no server message yields the generic "could not complete" text with
        // httpCode 405.
        return new Result(
                false,
                friendlyHttp(last.httpCode, last.message),
                last.httpCode);
    }

    /** Rotas candidatas, em ordem de preferência. */
    static String[] candidateUrls() {
        // When the configured base is blank after normalization, a fixed default base is used, so
        // the routes are never built on an empty host.
        String base = normalizePanelBase(SecureConfig.panelBaseUrl());
        if (base.isEmpty()) {
            base = "https://panel.example";
        }
        // Seven routes, with the dedicated report routes first and the two code-redeem routes
        // last. This order decides which route send and ackResolved reach first.
        return new String[]{
            base + "/api/channel-reports.php",
            base + "/api/channel-reports/",
            base + "/api/channel-reports",
            base + "/api/ocorrencias.php",
            base + "/api/ocorrencias/",
            base + "/api/code-redeem/",
            base + "/api/code-redeem.php"
        };
    }

    static String normalizePanelBase(String raw) {
        String base = raw != null ? raw.trim() : "";
        if (base.isEmpty()) return "";
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String lower = base.toLowerCase(Locale.ROOT);
        if (lower.endsWith("/api.php")) {
            base = base.substring(0, base.length() - "/api.php".length());
        } else if (lower.endsWith(".php") && lower.contains("/api")) {
            int slash = base.lastIndexOf('/');
            if (slash > 0) base = base.substring(0, slash);
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // lower must be recomputed because base changed above. The four-character cut removes
        // exactly "/api", and any slashes it exposes are stripped again.
        lower = base.toLowerCase(Locale.ROOT);
        if (lower.endsWith("/api")) {
            base = base.substring(0, base.length() - 4);
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
        }
        return base;
    }

    /**
     * Chooses the text shown to the user. A server message is kept when it is shorter than 120
     * characters and contains none of "http", "404", "403", "401", "exception" or "null" in any
     * case. Otherwise the status code picks a canned message. Example: "Internal exception" with
     * code 500 becomes the unavailable message, and an empty message with code 0 becomes the
     * no-connection message.
     */
    private static String friendlyHttp(int code, String raw) {
        String msg = raw != null ? raw.trim() : "";
        if (!msg.isEmpty()) {
            String lower = msg.toLowerCase(Locale.ROOT);
            if (!lower.contains("http") && !lower.contains("404") && !lower.contains("403")
                    && !lower.contains("401") && !lower.contains("exception")
                    && !lower.contains("null") && msg.length() < 120) {
                return msg;
            }
        }
        if (code == 401 || code == 403 || code == 404) {
            return "Serviço indisponível no momento. Tente novamente em instantes.";
        }
        if (code == 429) {
            return "Muitas tentativas. Aguarde um momento e tente novamente.";
        }
        if (code == 502 || code == 503 || code == 500) {
            return "Serviço indisponível no momento. Tente novamente em instantes.";
        }
        // Codes of 0 or below come from paths that never received a status, so they map to the
        // no-connection text.
        if (code <= 0) {
            return "Sem conexão. Verifique a internet e tente de novo.";
        }
        return "Não foi possível concluir. Tente novamente.";
    }

    /** A redirect keeps X-App-Key only on the same host, and never from https to http. */
    static boolean sameHostNoDowngrade(URL from, URL to) {
        return to.getHost() != null && to.getHost().equalsIgnoreCase(from.getHost())
                && ("https".equalsIgnoreCase(to.getProtocol())
                || "http".equalsIgnoreCase(from.getProtocol()) && "http".equalsIgnoreCase(to.getProtocol()));
    }

    /**
     * Sends one report attempt to one URL and turns every outcome into a Result without throwing.
     * Null strings become "" so every JSON key is always present, and the body bytes are ready
     * before the connection opens.
     */
    private static Result post(
            String urlStr,
            String appKey,
            String reason,
            int reasonCode,
            int channelId,
            String channelName,
            String username,
            String serverDns,
            String appVersion,
            int versionCode,
            boolean useCodeRedeemKeys) {
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            if (useCodeRedeemKeys) {
                payload.put("xplay_action", "channel_report");
                payload.put("action", "channel_report");
            }
            payload.put("reason", reason != null ? reason : "");
            payload.put("reason_code", reasonCode);
            payload.put("channel_id", channelId);
            payload.put("channel_name", channelName != null ? channelName : "");
            payload.put("username", username != null ? username : "");
            payload.put("server_dns", serverDns != null ? serverDns : "");
            payload.put("app_version", appVersion != null ? appVersion : "");
            payload.put("version_code", versionCode);
            payload.put("app", "zendavex");
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            Log.i(TAG, "POST report reason=" + reasonCode + " ch=" + channelId
                    + " user=" + username + " url=" + urlStr);

            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            // Automatic redirects are off so the code below decides whether the key and body may
            // go to the new Location.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Key", appKey);
            conn.setRequestProperty("X-Package", "com.zendavex.br");
            // The body must be written before getResponseCode, which completes the request and
            // reads the status line.
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            // Redirects are followed by hand and the full JSON body and X-App-Key are posted again
            // to Location, but only on the same host and without leaving https. 303 and other 3xx
            // codes are not in this list and fall through to the non-2xx error path.
            if (code == 307 || code == 308 || code == 301 || code == 302) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc != null && !loc.isEmpty()) {
                    // Location may be relative, so it is resolved against the current URL before
                    // the host check.
                    URL target = new URL(url, loc);
                    if (sameHostNoDowngrade(url, target)) {
                        // The recursive call returns its own Result, so a chain of allowed
                        // redirects ends with the final target's outcome and keeps the same
                        // code-redeem flag.
                        return post(target.toString(), appKey, reason, reasonCode, channelId,
                                channelName, username, serverDns, appVersion, versionCode,
                                useCodeRedeemKeys);
                    }
                }
                return new Result(false, "Serviço indisponível no momento. Tente novamente em instantes.", code);
            }
            // Non-2xx bodies are read from the error stream so the server's JSON error can be
            // shown. If that stream is null, readAll yields "".
            InputStream in = code >= 200 && code < 300
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String text = readAll(in);
            if (code < 200 || code >= 300) {
                String msg = extractMessage(text);
                // Example: a 400 with body {"error":"Invalid channel"} makes extractMessage return
                // that text, and friendlyHttp keeps it because it has no filtered token.
                return new Result(false, friendlyHttp(code, msg), code);
            }
            String msg = "ok";
            boolean already = false;
            if (text != null && !text.isEmpty()) {
                try {
                    JSONObject resp = new JSONObject(text);
                    // Any of three server signals marks a duplicate: already_reported true,
                    // duplicate true, or a "code" equal to "already_reported" in any case. A
                    // server message other than "ok" wins over the built-in duplicate text. An
                    // empty or "ok" message without a duplicate flag leaves msg as "ok".
                    already = resp.optBoolean("already_reported", false)
                            || resp.optBoolean("duplicate", false)
                            || "already_reported".equalsIgnoreCase(resp.optString("code", ""));
                    String parsed = resp.optString("message", "").trim();
                    if (!parsed.isEmpty() && !"ok".equalsIgnoreCase(parsed)) {
                        msg = parsed;
                    } else if (already) {
                        msg = "Este canal já foi reportado e está em análise. "
                                + "Assim que for resolvido, você será avisado.";
                    }
                } catch (Throwable ignored) {
                    // corpo não-JSON em 2xx: trata como sucesso genérico
                }
            }
            // A 2xx counts as success even when the body is empty or not JSON.
            return new Result(true, msg, code, already);
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "timeout " + urlStr, e);
            return new Result(false, "Sem conexão. Verifique a internet e tente de novo.", 0);
        } catch (IOException e) {
            Log.w(TAG, "io " + urlStr, e);
            return new Result(false, "Sem conexão. Verifique a internet e tente de novo.", 0);
        } catch (Throwable t) {
            Log.w(TAG, "post failed " + urlStr, t);
            return new Result(false, "Não foi possível concluir. Tente novamente.", 0);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Prefers "message" over "error" in a JSON error body. An empty body, non-JSON text or missing
     * keys give "", which friendlyHttp then replaces with a code-based message.
     */
    private static String extractMessage(String text) {
        try {
            if (text == null || text.isEmpty()) return "";
            JSONObject o = new JSONObject(text);
            if (o.has("message")) return o.optString("message", "");
            if (o.has("error")) return o.optString("error", "");
            return "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads the stream to its end in memory and decodes it as UTF-8. read returns -1 at end of
     * stream and the 2048-byte chunk is never empty, so "> 0" stops only at the end. Any read or
     * decode error returns "" rather than partial text.
     */
    private static String readAll(InputStream in) {
        if (in == null) return "";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * One resolved report to show the user. Null strings are stored as "" so readers need no null
     * checks. Instances built by parsePendingItems always have a positive id and a non-blank
     * message.
     */
    public static final class ResolvedNotice {
        public final int id;
        public final String channelName;
        public final String message;
        public final String resolvedAt;

        public ResolvedNotice(int id, String channelName, String message, String resolvedAt) {
            this.id = id;
            this.channelName = channelName != null ? channelName : "";
            this.message = message != null ? message : "";
            this.resolvedAt = resolvedAt != null ? resolvedAt : "";
        }
    }

    /**
     * Busca ocorrências resolvidas pendentes de aviso para o usuário.
     */
    public static java.util.List<ResolvedNotice> fetchPendingResolved(String username) {
        // An empty list comes back for a blank username, a missing key, or when every route fails.
        // Callers therefore cannot tell "nothing pending" from "unreachable".
        java.util.ArrayList<ResolvedNotice> out = new java.util.ArrayList<>();
        if (username == null || username.trim().isEmpty()) return out;
        String key = SecureConfig.appKey();
        if (key == null || key.trim().isEmpty()) return out;
        String u = username.trim();
        String base = normalizePanelBase(SecureConfig.panelBaseUrl());
        if (base.isEmpty()) base = "https://panel.example";

        String[] urls = new String[] {
                base + "/api/channel-reports.php",
                base + "/api/channel-reports/"
        };
        // Each route is tried first with a GET, then with a JSON POST. null from either means that
        // attempt gave no usable answer, so the next attempt runs. A non-null list, even an empty
        // one, is taken as the server's answer and returned at once.
        for (String urlStr : urls) {
            // Neither built route contains "?", so join is "?" here. Example: user "ana maria"
            // gives ".../channel-reports.php?action=pending_resolved&username=ana+maria".
            String join = urlStr.contains("?") ? "&" : "?";
            java.util.List<ResolvedNotice> list = getPending(
                    urlStr + join + "action=pending_resolved&username=" + urlEncode(u), key, true);
            if (list != null) {
                if (!list.isEmpty()) {
                    android.util.Log.i(TAG, "pending ok via GET items=" + list.size());
                }
                return list;
            }
            list = postPending(urlStr, key, u, true);
            if (list != null) {
                if (!list.isEmpty()) {
                    android.util.Log.i(TAG, "pending ok via POST items=" + list.size());
                }
                return list;
            }
        }
        return out;
    }

    /** Confirma recebimento no servidor (rotas code-redeem são ignoradas). */
    public static boolean ackResolved(int eventId, String username) {
        // Non-positive ids are rejected before any network call.
        if (eventId <= 0) return false;
        String key = SecureConfig.appKey();
        if (key == null || key.trim().isEmpty()) return false;
        String[] urls = candidateUrls();
        for (String urlStr : urls) {
            // Unlike send, any failed route moves on to the next, not only 404/405. true comes
            // from the first 2xx, and false means every non-code-redeem route failed.
            if (urlStr.contains("code-redeem")) continue;
            if (postAck(urlStr, key, eventId, username != null ? username.trim() : "")) {
                return true;
            }
        }
        return false;
    }

    private static java.util.List<ResolvedNotice> getPending(String urlStr, String key) {
        return getPending(urlStr, key, false);
    }

    /**
     * Returns the parsed list on 2xx, and null on 404/405, other non-2xx or any exception.
     * parsePendingItems never returns null, so a 2xx with non-JSON text or "ok" false gives an
     * empty list, which fetchPendingResolved treats as final.
     */
    private static java.util.List<ResolvedNotice> getPending(String urlStr, String key,
            boolean fast) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(fast ? POLL_CONNECT_MS : CONNECT_MS);
            conn.setReadTimeout(fast ? POLL_READ_MS : READ_MS);
            // Unlike the POST helpers, this GET lets the connection follow redirects itself.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Key", key);
            conn.setRequestProperty("X-Package", "com.zendavex.br");
            int code = conn.getResponseCode();
            if (code == 404 || code == 405) {
                Log.d(TAG, "getPending skip code=" + code);
                return null;
            }
            InputStream in = code >= 200 && code < 300
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String text = readAll(in);
            if (code < 200 || code >= 300) {
                Log.d(TAG, "getPending fail code=" + code);
                return null;
            }
            java.util.List<ResolvedNotice> parsed = parsePendingItems(text);
            Log.i(TAG, "getPending code=" + code + " items="
                    + (parsed != null ? parsed.size() : -1) + " bodyLen="
                    + (text != null ? text.length() : 0));
            return parsed;
        } catch (Throwable t) {
            Log.d(TAG, "getPending fail: " + t.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static java.util.List<ResolvedNotice> postPending(String urlStr, String key,
            String username) {
        return postPending(urlStr, key, username, false);
    }

    /**
     * Follows the same outcome rules as getPending but sends action and username in a JSON body.
     * Redirects are not followed here, so a 3xx also returns null and the caller moves on.
     */
    private static java.util.List<ResolvedNotice> postPending(String urlStr, String key,
            String username, boolean fast) {
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "pending_resolved");
            payload.put("username", username);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            conn = openJsonPost(urlStr, key, body, fast);
            int code = conn.getResponseCode();
            if (code == 404 || code == 405) return null;
            InputStream in = code >= 200 && code < 300
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String text = readAll(in);
            if (code < 200 || code >= 300) return null;
            return parsePendingItems(text);
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Success is judged by status alone and the response body is never read. Any exception,
     * including a connect failure, returns false so ackResolved can try the next route.
     */
    private static boolean postAck(String urlStr, String key, int eventId, String username) {
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", "ack_resolved");
            payload.put("id", eventId);
            payload.put("username", username != null ? username : "");
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            conn = openJsonPost(urlStr, key, body, true);
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Throwable t) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static HttpURLConnection openJsonPost(String urlStr, String key, byte[] body)
            throws Exception {
        return openJsonPost(urlStr, key, body, false);
    }

    /**
     * Opens the connection, sets timeouts and headers, and writes and closes the body, so the
     * returned connection is ready for getResponseCode. Exceptions propagate to the caller. The
     * caller owns the connection and must disconnect it, as postPending and postAck do in finally.
     */
    private static HttpURLConnection openJsonPost(String urlStr, String key, byte[] body,
            boolean fastPoll) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(fastPoll ? POLL_CONNECT_MS : CONNECT_MS);
        conn.setReadTimeout(fastPoll ? POLL_READ_MS : READ_MS);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-App-Key", key);
        conn.setRequestProperty("X-Package", "com.zendavex.br");
        OutputStream os = conn.getOutputStream();
        os.write(body);
        os.flush();
        os.close();
        return conn;
    }

    /**
     * Never returns null. The root must have "ok" true and an "items" array. Entries that are not
     * objects, or that have an id of 0 or below or a blank message, are skipped. Example:
     * [{"id":5,"message":"Fixed"},{"id":0,"message":"x"},{"id":6,"message":" "}] gives one notice
     * with id 5. If parsing throws partway, the notices collected so far are returned.
     */
    private static java.util.List<ResolvedNotice> parsePendingItems(String text) {
        java.util.ArrayList<ResolvedNotice> out = new java.util.ArrayList<>();
        try {
            if (text == null || text.isEmpty()) return out;
            JSONObject root = new JSONObject(text);
            if (!root.optBoolean("ok", false)) return out;
            JSONArray items = root.optJSONArray("items");
            if (items == null) return out;
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                int id = it.optInt("id", 0);
                String msg = it.optString("message", "").trim();
                if (id <= 0 || msg.isEmpty()) continue;
                out.add(new ResolvedNotice(
                        id,
                        it.optString("channel_name", ""),
                        msg,
                        it.optString("resolved_at", "")));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Uses form encoding: spaces become "+" and non-ASCII characters are percent-escaped as UTF-8
     * bytes. If encoding fails, the raw value is used unencoded.
     */
    private static String urlEncode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (Throwable t) {
            return value;
        }
    }
}
