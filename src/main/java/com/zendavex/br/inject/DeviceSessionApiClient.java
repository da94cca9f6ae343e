/*
 * Sends device-session requests (claim, kick, heartbeat, release) to the panel as JSON POSTs and
 * turns each reply into an immutable Result. Each public action builds a body with an "action"
 * field and hands it to post. post checks the app key, derives the endpoint through sessionsUrl
 * and tries it with and without a trailing slash. postAt performs one HTTP exchange and sorts the
 * reply into success, device limit, kicked or error, turning network and parsing failures into
 * failed Results instead of throwing. No state is kept between calls.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Limite de dispositivos — endpoint /api/device-sessions/.
 */
public final class DeviceSessionApiClient {

    private static final String TAG = "DeviceSession";
    /**
     * Per-attempt timeouts in milliseconds; a timeout yields httpCode 0, so post does not go on to
     * the alternate URL after it.
     */
    private static final int CONNECT_MS = 12_000;
    private static final int READ_MS = 20_000;

    /**
     * One entry of the server's "devices" array; null id and mac become "", and a null or blank
     * name becomes "Dispositivo", otherwise it is trimmed.
     */
    public static final class DeviceInfo {
        public final String deviceId;
        public final String mac;
        public final String deviceName;
        public final long lastSeen;

        public DeviceInfo(String deviceId, String mac, String deviceName, long lastSeen) {
            this.deviceId = deviceId != null ? deviceId : "";
            this.mac = mac != null ? mac : "";
            this.deviceName = deviceName != null && !deviceName.trim().isEmpty() ? deviceName.trim() : "Dispositivo";
            this.lastSeen = lastSeen;
        }
    }

    /**
     * Outcome of one call: ok is true only on success, deviceLimit, kicked and networkError mark
     * the kind of failure, and httpCode 0 means no HTTP status was obtained; code, message and
     * devices are never null, while sessionToken may be null.
     */
    public static final class Result {
        public final boolean ok;
        public final String code;
        public final String message;
        public final int httpCode;
        public final String sessionToken;
        public final int slotsMax;
        public final int slotsUsed;
        public final List<DeviceInfo> devices;
        public final boolean deviceLimit;
        public final boolean kicked;
        public final boolean networkError;

        Result(boolean ok, String code, String message, int httpCode,
               String sessionToken, int slotsMax, int slotsUsed, List<DeviceInfo> devices,
               boolean deviceLimit, boolean kicked, boolean networkError) {
            this.ok = ok;
            this.code = code != null ? code : "";
            this.message = message != null ? message : "";
            this.httpCode = httpCode;
            this.sessionToken = sessionToken;
            this.slotsMax = slotsMax;
            this.slotsUsed = slotsUsed;
            this.devices = devices != null ? devices : new ArrayList<DeviceInfo>();
            this.deviceLimit = deviceLimit;
            this.kicked = kicked;
            this.networkError = networkError;
        }

        /**
         * Failed Result with no token; slotsMax is fixed at 2 and slotsUsed is the device count,
         * so a list of three devices gives slotsUsed 3 and a null list gives 0.
         */
        static Result fail(String code, String message, int httpCode, boolean deviceLimit,
                           boolean kicked, boolean networkError, List<DeviceInfo> devices) {
            return new Result(false, code, message, httpCode, null,
                    2, devices != null ? devices.size() : 0, devices, deviceLimit, kicked, networkError);
        }

        /**
         * Success with status 200 and every failure flag false.
         */
        static Result okToken(String token, int slotsMax, int slotsUsed, List<DeviceInfo> devices) {
            return new Result(true, "", "", 200, token, slotsMax, slotsUsed, devices, false, false, false);
        }
    }

    private DeviceSessionApiClient() { }

    /**
     * Registers this device for the user; a success carries the session token that heartbeat later
     * sends, and a device-limit failure carries the server's device list, whose deviceId values
     * are what kick takes.
     */
    public static Result claim(String username, String deviceId, String mac, String deviceName) {
        JSONObject body = new JSONObject();
        // A failure while filling the body is swallowed, so post still sends whatever fields were
        // set; nullToEmpty turns null arguments into "" and trims the rest.
        try {
            body.put("action", "claim");
            body.put("username", nullToEmpty(username));
            body.put("device_id", nullToEmpty(deviceId));
            body.put("mac", nullToEmpty(mac));
            body.put("device_name", nullToEmpty(deviceName));
        } catch (Throwable ignored) { }
        return post(body);
    }

    /**
     * Sends kick_device_id but no device_id, so postAt adds no X-Device-Id header for this action.
     */
    public static Result kick(String username, String kickDeviceId) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", "kick");
            body.put("username", nullToEmpty(username));
            body.put("kick_device_id", nullToEmpty(kickDeviceId));
        } catch (Throwable ignored) { }
        return post(body);
    }

    /**
     * A "kicked" code, or status 403 without ok true, comes back with kicked set so the caller can
     * tell it apart from a network failure.
     */
    public static Result heartbeat(String username, String deviceId, String sessionToken) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", "heartbeat");
            body.put("username", nullToEmpty(username));
            body.put("device_id", nullToEmpty(deviceId));
            body.put("session_token", nullToEmpty(sessionToken));
        } catch (Throwable ignored) { }
        return post(body);
    }

    public static Result release(String username, String deviceId) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", "release");
            body.put("username", nullToEmpty(username));
            body.put("device_id", nullToEmpty(deviceId));
        } catch (Throwable ignored) { }
        return post(body);
    }

    /**
     * An empty or missing app key returns a networkError failure with httpCode 0 without opening
     * any connection.
     */
    private static Result post(JSONObject body) {
        String appKey = SecureConfig.appKey();
        if (appKey == null || appKey.trim().isEmpty()) {
            return Result.fail("unavailable", "Painel indisponivel.", 0, false, false, true, null);
        }
        String primary = sessionsUrl();
        String[] urls;
        // For example, ".../api/device-sessions/" is tried first as is and then without the slash,
        // and a URL lacking the slash is tried with it first.
        if (primary.endsWith("/")) {
            urls = new String[]{primary, primary.substring(0, primary.length() - 1)};
        } else {
            urls = new String[]{primary + "/", primary};
        }
        Result last = Result.fail("network", "Falha de rede.", 0, false, false, true, null);
        for (String url : urls) {
            last = postAt(url, body, appKey);
            // The loop stops at the first attempt that succeeds, hits the device limit, is kicked
            // or returns any status other than 404, so the second URL is used only after a 404.
            if (last.ok || last.deviceLimit || last.kicked) {
                return last;
            }
            if (last.httpCode != 404) {
                return last;
            }
        }
        return last;
    }

    /**
     * Performs one POST of the body and classifies the reply; the caught exceptions become failed
     * Results and the connection is released in finally.
     */
    private static Result postAt(String url, JSONObject body, String appKey) {
        HttpURLConnection conn = null;
        try {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            Log.i(TAG, "POST device-sessions action=" + body.optString("action", "")
                    + " url=" + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Key", appKey);
            conn.setRequestProperty("X-Package", "com.zendavex.br");
            // The X-Device-Id header is added only when the body has a non-empty device_id, which
            // is the case for claim, heartbeat and release.
            String devId = body.optString("device_id", "");
            if (!devId.isEmpty()) {
                conn.setRequestProperty("X-Device-Id", devId);
            }
            OutputStream out = conn.getOutputStream();
            out.write(payload);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // HttpURLConnection serves non-2xx bodies only through getErrorStream, which can be
            // null; raw then stays "".
            InputStream in = (code >= 200 && code < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String raw = "";
            if (in != null) {
                raw = readAll(in);
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) { }
            }
            Log.i(TAG, "HTTP " + code + " bytes=" + raw.length());

            // A 404 returns before parsing with networkError false, which is the one status that
            // makes post try the other URL form.
            if (code == 404) {
                return Result.fail("unavailable", "Painel indisponivel.", code, false, false, false, null);
            }

            JSONObject json;
            try {
                // An empty body becomes an empty object, so only the status code drives the
                // outcome; an empty 409 reply still ends as device_limit.
                if (raw == null || raw.trim().isEmpty()) {
                    json = new JSONObject();
                } else {
                    json = new JSONObject(raw);
                }
            } catch (Throwable e) {
                return Result.fail("bad_response", "Resposta invalida.", code, false, false, false, null);
            }

            String errCode = json.optString("code", "").trim();
            String errMsg = json.optString("message", "").trim();
            List<DeviceInfo> devices = parseDevices(json.optJSONArray("devices"));
            // slots_max defaults to 2 and slots_used defaults to the number of parsed devices.
            int slotsMax = json.optInt("slots_max", 2);
            int slotsUsed = json.optInt("slots_used", devices.size());
            boolean okFlag = json.optBoolean("ok", false);

            // Device limit is checked before kicked and before ok, so a reply with ok true but
            // code "device_limit" or status 409 is still a failure that carries the device list.
            if ("device_limit".equalsIgnoreCase(errCode) || code == 409) {
                String msg = errMsg.isEmpty() ? "Limite de dispositivos atingido. Desconecte um aparelho para continuar." : errMsg;
                return Result.fail("device_limit", msg, code, true, false, false, devices);
            }
            // Status 403 counts as kicked only when ok is absent or false; a "kicked" code counts
            // regardless of status.
            if ("kicked".equalsIgnoreCase(errCode) || (code == 403 && !okFlag)) {
                String msg = errMsg.isEmpty()
                        ? "Sua conta foi desconectada neste aparelho por outro dispositivo. Faça login novamente."
                        : errMsg;
                return Result.fail("kicked", msg, code, false, true, false, devices);
            }
            // Success keeps the actual status and any server message; a blank session_token
            // becomes null.
            if (okFlag) {
                String token = json.optString("session_token", "").trim();
                return new Result(true, "", errMsg, code,
                        token.isEmpty() ? null : token, slotsMax, slotsUsed, devices, false, false, false);
            }
            // The server's code is passed through when present, otherwise "error", with a default
            // message when none is sent.
            String finalMsg = errMsg.isEmpty() ? "Nao foi possivel validar o dispositivo." : errMsg;
            return Result.fail(errCode.isEmpty() ? "error" : errCode, finalMsg, code, false, false, false, devices);
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "timeout: " + e.getMessage());
            return Result.fail("network", "Falha de rede.", 0, false, false, true, null);
        } catch (IOException e) {
            Log.w(TAG, "network: " + e.getMessage());
            return Result.fail("network", "Falha de rede.", 0, false, false, true, null);
        } catch (Throwable e) {
            Log.w(TAG, "fail: " + e.getMessage());
            return Result.fail("error", "Erro inesperado.", 0, false, false, true, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are skipped; a
     * missing last_seen becomes 0.
     */
    private static List<DeviceInfo> parseDevices(JSONArray arr) {
        List<DeviceInfo> out = new ArrayList<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject d = arr.optJSONObject(i);
            if (d == null) {
                continue;
            }
            out.add(new DeviceInfo(
                    d.optString("device_id", ""),
                    d.optString("mac", ""),
                    d.optString("device_name", "Dispositivo"),
                    d.optLong("last_seen", 0L)));
        }
        return out;
    }

    static String sessionsUrl() {
        String base = SecureConfig.panelBaseUrl();
        if (base == null || base.trim().isEmpty()) {
            return "https://panel.example/api/device-sessions/";
        }
        String t = base.trim().replaceAll("/+$", "");
        String lower = t.toLowerCase(Locale.ROOT);
        if (lower.endsWith("/api.php")) {
            t = t.substring(0, t.length() - "/api.php".length());
        } else if (lower.endsWith(".php") && lower.contains("/api")) {
            int idx = t.lastIndexOf('/');
            if (idx > 0) {
                t = t.substring(0, idx);
            }
        }
        t = t.replaceAll("/+$", "");
        if (t.toLowerCase(Locale.ROOT).endsWith("/api")) {
            return t + "/device-sessions/";
        }
        return t + "/api/device-sessions/";
    }

    /**
     * Besides replacing null, this also trims every value placed in the request bodies.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Decodes UTF-8 only once the whole stream is read, so a multibyte character split across two
     * 4096-byte reads still decodes correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
