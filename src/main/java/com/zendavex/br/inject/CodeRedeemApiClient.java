/*
 * Redeems a numeric activation code against a panel's HTTP endpoint and turns the reply into a
 * Result carrying account credentials or a user-facing error message. redeem normalizes and checks
 * the input, reads the app key from SecureConfig, builds the endpoint with redeemUrl, and tries
 * two spellings of that URL (with and without the trailing slash), moving to the second only when
 * the first answers 404. redeemAt performs one JSON POST, maps the status code and the reply's ok,
 * message and already_used fields to a Result, and disconnects in its finally block. Every member
 * is static and no state is kept between calls.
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

import org.json.JSONObject;

public final class CodeRedeemApiClient {

    /**
     * Immutable outcome of one redemption. Failures built through fail carry only ok=false,
     * message, httpCode and alreadyUsed, with days 0 and every string field null. httpCode is 0
     * when no HTTP status was obtained: local validation, missing app key, timeouts, network
     * errors and unexpected exceptions.
     */
    public static final class Result {
        public final boolean ok;
        public final String message;
        public final int httpCode;
        public final int days;
        public final String code;
        public final String sigmaUsername;
        public final String sigmaPassword;
        public final String sigmaCustomerId;
        public final String expiresAt;
        public final boolean alreadyUsed;
        /** DNS Sigma informado pelo servidor. */
        public final String serverDns;

        Result(boolean ok, String message, int httpCode, int days, String code,
               String sigmaUsername, String sigmaPassword,
               String sigmaCustomerId, String expiresAt,
               boolean alreadyUsed, String serverDns) {
            this.ok = ok;
            this.message = message;
            this.httpCode = httpCode;
            this.days = days;
            this.code = code;
            this.sigmaUsername = sigmaUsername;
            this.sigmaPassword = sigmaPassword;
            this.sigmaCustomerId = sigmaCustomerId;
            this.expiresAt = expiresAt;
            this.alreadyUsed = alreadyUsed;
            this.serverDns = serverDns;
        }

        public static Result fail(String message, int httpCode) {
            return new Result(false, message, httpCode, 0, null, null, null, null, null, false, null);
        }

        /**
         * Variant used for duplicate-code replies, so callers can tell reuse of a code apart from
         * other failures through alreadyUsed.
         */
        public static Result fail(String message, int httpCode, boolean alreadyUsed) {
            return new Result(false, message, httpCode, 0, null, null, null, null, null, alreadyUsed, null);
        }
    }

    private static final String TAG = "CodeRedeem";
    /**
     * Both timeouts are in milliseconds, 20 s to connect and 55 s to read. A read timeout surfaces
     * as SocketTimeoutException in redeemAt.
     */
    private static final int CONNECT_MS = 20000;
    private static final int READ_MS = 55000;

    private CodeRedeemApiClient() {}

    /**
     * Keeps only the ASCII digits 0 to 9, so "1234-5678 90" becomes "1234567890". Letters, spaces,
     * separators and non-ASCII digits are dropped, and null gives the empty string.
     */
    public static String normalizeCode(String input) {
        if (input == null) return "";
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Defaults the purpose to login and sends no account identifiers.
     */
    public static Result redeem(String code, String deviceId) {
        return redeem(code, deviceId, "login", null, null);
    }

    public static Result redeem(String code, String deviceId, String purpose) {
        return redeem(code, deviceId, purpose, null, null);
    }

    public static Result redeem(String code, String deviceId, String purpose,
                                 String sigmaUsername, String sigmaCustomerId) {
        String cleanCode = normalizeCode(code);
        if (cleanCode.isEmpty()) {
            return Result.fail("Preencha o código.", 0);
        }
        // At least 8 digits must remain after normalization. For example "12-34-56" yields 6
        // digits and fails here without any network call.
        if (cleanCode.length() < 8) {
            return Result.fail("Código incompleto. Digite os dígitos do código.", 0);
        }
        String appKey = SecureConfig.appKey();
        if (appKey == null || appKey.trim().isEmpty()) {
            return Result.fail("Serviço indisponível no momento. Tente novamente em instantes.", 0);
        }

        String safePurpose = purpose != null ? purpose.trim() : "";
        // Any purpose other than a case-insensitive "renew", including null or blank, becomes
        // "login".
        String effectivePurpose = "renew".equalsIgnoreCase(safePurpose) ? "renew" : "login";
        String safeUsername = sigmaUsername != null ? sigmaUsername.trim() : "";
        String safeCustomerId = sigmaCustomerId != null ? sigmaCustomerId.trim() : "";
        // A renewal must name the account being recharged through a username, a customer id, or
        // both.
        if ("renew".equals(effectivePurpose) && safeUsername.isEmpty() && safeCustomerId.isEmpty()) {
            return Result.fail("Conta atual não encontrada para recarregar.", 0);
        }

        String url = redeemUrl();
        // redeemUrl as shown always ends with '/', so the first branch applies. A URL ending in
        // /code-redeem/ gives that URL first and the same URL without the slash second.
        String[] urlCandidates;
        if (url.endsWith("/")) {
            urlCandidates = new String[] { url, url.substring(0, url.length() - 1) };
        } else {
            urlCandidates = new String[] { url + "/", url };
        }

        Result last = Result.fail("Não foi possível ativar o código. Verifique e tente novamente.", 0);
        // Only a 404 moves on to the next candidate. Success or any other failure returns at once,
        // including network errors with httpCode 0. If both candidates answer 404, the second
        // result is returned.
        for (String candidate : urlCandidates) {
            last = redeemAt(candidate, cleanCode, deviceId, appKey, effectivePurpose, safeUsername, safeCustomerId);
            if (last.ok) {
                return last;
            }
            if (last.httpCode != 404) {
                return last;
            }
        }
        return last;
    }

    private static Result redeemAt(String url, String code, String deviceId,
                                   String appKey, String purpose,
                                   String username, String customerId) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            // redeem always passes "login" or "renew". The null check only matters for other
            // callers within the class.
            body.put("purpose", purpose != null ? purpose : "login");
            if (deviceId != null && !deviceId.trim().isEmpty()) {
                body.put("device_id", deviceId.trim());
            }
            // The same username is sent under both the username key and the sigma_username key.
            if (username != null && !username.isEmpty()) {
                body.put("username", username);
                body.put("sigma_username", username);
            }
            if (customerId != null && !customerId.isEmpty()) {
                body.put("sigma_customer_id", customerId);
            }
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            // Only the code length and presence flags are logged, not the code, username or device
            // id. The target URL is logged in full.
            Log.i(TAG, "POST code-redeem digits=" + code.length()
                    + " purpose=" + purpose
                    + " user=" + (username != null && !username.isEmpty())
                    + " device=" + (deviceId != null && !deviceId.isEmpty())
                    + " url=" + url);

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            // Needed before getOutputStream so the connection can send the JSON body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-App-Key", appKey);
            conn.setRequestProperty("X-Package", packageName());
            if (deviceId != null && !deviceId.trim().isEmpty()) {
                conn.setRequestProperty("X-Device-Id", deviceId.trim());
            }

            // The body is written and the stream closed before getResponseCode, which then reads
            // the server's reply.
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();
            os.close();

            int status = conn.getResponseCode();
            // Non-2xx replies are read from the error stream. That stream can be null, in which
            // case response stays empty and the checks below still apply.
            InputStream is = (status >= 200 && status < 300) ? conn.getInputStream() : conn.getErrorStream();
            String response = "";
            if (is != null) {
                response = readAll(is);
            }
            if (is != null) {
                try { is.close(); } catch (Throwable ignored) {}
            }

            Log.i(TAG, "HTTP " + status + " bodyBytes=" + response.length());

            // Returning httpCode 404 is the signal redeem uses to try the other URL spelling. A
            // message from a JSON body takes precedence over the generic text.
            if (status == 404) {
                String msg = extractMessage(response);
                if (!msg.isEmpty()) {
                    return Result.fail(UserFacingErrors.forCodeUi(msg), status);
                }
                return Result.fail("Serviço indisponível no momento. Tente novamente em instantes.", status);
            }
            if (status == 429) {
                String msg = extractMessage(response);
                return Result.fail(msg.isEmpty()
                        ? "Muitas tentativas. Aguarde um momento e tente novamente."
                        : UserFacingErrors.forCodeUi(msg), status);
            }
            if (status == 503) {
                String msg = extractMessage(response);
                if (!msg.isEmpty()) {
                    return Result.fail(UserFacingErrors.forCodeUi(msg), status);
                }
                return Result.fail("Serviço indisponível no momento. Tente novamente em instantes.", status);
            }
            // An empty 2xx body still counts as failure, because no credentials can be read from
            // it.
            if (response == null || response.trim().isEmpty()) {
                if (status >= 200 && status < 300) {
                    return Result.fail("Serviço indisponível no momento. Tente novamente em instantes.", status);
                }
                return Result.fail(httpErrorFallback(status), status);
            }

            JSONObject json;
            try {
                // A body that is not JSON, such as an HTML error page, maps to the status-based
                // fallback text.
                json = new JSONObject(response);
            } catch (Throwable t) {
                return Result.fail(httpErrorFallback(status), status);
            }

            boolean ok = json.optBoolean("ok", false)
                    || "true".equalsIgnoreCase(json.optString("ok", ""));
            String message = UserFacingErrors.forCodeUi(json.optString("message", "").trim());
            boolean alreadyUsed = json.optBoolean("already_used", false)
                    || "true".equalsIgnoreCase(json.optString("already_used", ""));

            if (!ok) {
                // A reply counts as a duplicate when already_used is set or the raw message
                // contains one of four phrases, matched before UserFacingErrors mapping. If the
                // mapped message is empty or one of two generic texts, a specific already-used
                // text replaces it.
                if (alreadyUsed || containsIgnoreCase(json.optString("message", ""), "já foi utilizado")
                        || containsIgnoreCase(json.optString("message", ""), "ja foi utilizado")
                        || containsIgnoreCase(json.optString("message", ""), "já utilizado")
                        || containsIgnoreCase(json.optString("message", ""), "already used")) {
                    String dupMsg = message;
                    if (dupMsg.isEmpty() || dupMsg.equals("Não foi possível ativar o código. Verifique e tente novamente.")
                            || dupMsg.equals("Não foi possível concluir. Tente novamente.")) {
                        dupMsg = "Este código já foi utilizado.";
                    }
                    return Result.fail(dupMsg, status, true);
                }
                // This checks the raw server message, not the mapped one. When it is blank, the
                // status decides the text; for example, 400 gives the generic activation-failure
                // text.
                if (json.optString("message", "").trim().isEmpty()) {
                    message = httpErrorFallback(status);
                }
                return Result.fail(message, status);
            }

            String sigmaUsername = json.optString("sigma_username", "").trim();
            String sigmaPassword = json.optString("sigma_password", "").trim();
            String expiresAt = json.optString("expires_at", "").trim();
            String sigmaCustomerId = json.optString("sigma_customer_id", "").trim();
            // Falls back to the submitted code when the reply has no code field.
            String retCode = json.optString("code", code).trim();
            int days = json.optInt("days", 0);
            String serverDns = json.optString("server_dns", "").trim();

            // For a renewal the server may omit sigma_username, so the username the caller sent is
            // reused.
            if (sigmaUsername.isEmpty()
                    && "renew".equalsIgnoreCase(purpose)
                    && username != null
                    && !username.isEmpty()) {
                sigmaUsername = username;
            }
            // Renovação dispensa senha; login exige usuário e senha.
            if (!sigmaUsername.isEmpty() && ("renew".equalsIgnoreCase(purpose) || !sigmaPassword.isEmpty())) {
                // The || chain is the condition of the ternary. Empty, generic or stock success
                // messages become a short text, which differs for a reused code (alreadyUsed) and
                // a fresh activation. Any other server message passes through unchanged.
                String outMsg = message.isEmpty() || message.equals("Não foi possível ativar o código. Verifique e tente novamente.")
                        || message.equals("Não foi possível concluir. Tente novamente.")
                        || message.equalsIgnoreCase("Código ativado com sucesso.")
                        || message.equalsIgnoreCase("Código reativado com sucesso.")
                        ? (alreadyUsed ? "Login com código OK." : "Ativação concluída.")
                        : message;
                return new Result(true, outMsg, status, days, retCode, sigmaUsername, sigmaPassword,
                        sigmaCustomerId, expiresAt, alreadyUsed, serverDns);
            }
            // Reached when ok is true but no username is available, or when a login reply lacks a
            // password.
            return Result.fail("Código ativado, mas não foi possível entrar. Tente novamente.", status);
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "timeout: " + e.getMessage());
            return Result.fail("Sem conexão. Verifique a internet e tente de novo.", 0);
        } catch (IOException e) {
            Log.w(TAG, "network: " + e.getMessage());
            return Result.fail("Sem conexão. Verifique a internet e tente de novo.", 0);
        } catch (Throwable t) {
            Log.w(TAG, "fail: " + t.getMessage());
            return Result.fail("Não foi possível ativar o código. Verifique e tente novamente.", 0);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Strips trailing slashes, then a final /api.php, or for any other .php URL containing /api
     * the last path segment. It then appends code-redeem/ after an existing /api, or
     * /api/code-redeem/ otherwise. For example, host/api.php becomes host/api/code-redeem/, and
     * host/api/v1.php is cut to host/api and gives the same result.
     */
    static String redeemUrl() {
        String base = SecureConfig.panelBaseUrl();
        if (base == null || base.trim().isEmpty()) {
            // Used when SecureConfig provides no base URL.
            return "https://panel.example/api/code-redeem/";
        }
        String trimmed = base.trim().replaceAll("/+$", "");

        String lower = trimmed.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith("/api.php")) {
            trimmed = trimmed.substring(0, trimmed.length() - "/api.php".length());
        } else if (lower.endsWith(".php") && lower.contains("/api")) {
            int slash = trimmed.lastIndexOf('/');
            if (slash > 0) trimmed = trimmed.substring(0, slash);
        }
        // Removes slashes left behind by the cuts above; for example, host//api.php leaves host/
        // after removing /api.php.
        trimmed = trimmed.replaceAll("/+$", "");

        String lowerNoSlash = trimmed.toLowerCase(java.util.Locale.ROOT);
        if (lowerNoSlash.endsWith("/api")) {
            return trimmed + "/code-redeem/";
        }
        return trimmed + "/api/code-redeem/";
    }

    /**
     * Folds both strings with Locale.ROOT, so matching does not depend on the device language. A
     * null on either side is treated as no match.
     */
    private static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null || needle == null) return false;
        return haystack.toLowerCase(java.util.Locale.ROOT)
                .contains(needle.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Returns "" for blank or non-JSON bodies and never throws, so status branches can fall back
     * to their own text.
     */
    private static String extractMessage(String response) {
        if (response == null || response.trim().isEmpty()) {
            return "";
        }
        try {
            return new JSONObject(response).optString("message", "").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * 401 and 403 are shown as service unavailable, not as an authorization error. Statuses of 0
     * or below mean no connection, and any unlisted status gets the generic activation-failure
     * text.
     */
    private static String httpErrorFallback(int status) {
        if (status == 401 || status == 403) {
            return "Serviço indisponível no momento. Tente novamente em instantes.";
        }
        if (status == 429) {
            return "Muitas tentativas. Aguarde um momento e tente novamente.";
        }
        if (status == 404 || status == 503 || status == 502 || status == 500) {
            return "Serviço indisponível no momento. Tente novamente em instantes.";
        }
        if (status <= 0) {
            return "Sem conexão. Verifique a internet e tente de novo.";
        }
        return "Não foi possível ativar o código. Verifique e tente novamente.";
    }

    private static String packageName() {
        return "com.zendavex.br";
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and decodes the whole buffer as UTF-8 at once.
     * Multi-byte characters split across chunks therefore decode correctly.
     */
    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) >= 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
