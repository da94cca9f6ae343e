/*
 * Decides whether the stored login may keep running by reading credentials and the saved session
 * from the app's preferences object through reflection, checking the local expiry date, then
 * calling the login method on a freshly built auth manager and sorting the outcome into OK,
 * EXPIRED, INVALID, OFFLINE or NONE. A process-wide pair of fields remembers the last validated
 * user and time, so repeat calls for that user within 45 seconds skip the network. A PIX renewal
 * grace deadline turns expiry into OK while it lasts. Network, reflection and ambiguous failures
 * give OFFLINE and keep the session, and a still-future local date rewrites the stored session
 * back to status "Active". The kick helpers stop the heartbeat, clear state and open the login or
 * expired screen on the UI thread.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressWarnings("all")
public final class SessionAuthGate {

    private static final String TAG = "SessionAuthGate";
    /**
     * Window in which an earlier OK for the same user is reused; it is compared against
     * elapsedRealtime differences, so changing the wall clock does not stretch or shorten it.
     */
    private static final long OK_CACHE_MS = 45_000L;

    /**
     * Together with lastOkUser this forms the OK cache: 0 and an empty user mean nothing is
     * cached, and the EXPIRED and INVALID paths reset both fields. Each field is volatile on its
     * own, so a reader can see one field updated before the other.
     */
    private static volatile long lastOkAtMs = 0L;
    private static volatile String lastOkUser = "";
    /** Fim (elapsedRealtime) da carência de renovação PIX. */
    private static volatile long pixRenewGraceUntilElapsed = 0L;

    /**
     * NONE means there was no context, prefs or credentials to check; OFFLINE means the session is
     * kept without the server confirming it.
     */
    public enum Result {
        OK,
        EXPIRED,
        INVALID,
        OFFLINE,
        NONE
    }

    private SessionAuthGate() {
    }

    /** Marca OK após login/validate bem-sucedido (evita revalidação imediata). */
    public static void markValidated(String username) {
        // Null or blank names leave the cache untouched; the stored name is trimmed, so later
        // equals checks compare trimmed usernames.
        if (username == null || username.trim().isEmpty()) return;
        lastOkUser = username.trim();
        lastOkAtMs = SystemClock.elapsedRealtime();
    }

    /** Carência após PIX — enquanto durar, vencimento não derruba a sessão. */
    public static void grantPixRenewGrace(long graceMs) {
        // A non-positive value falls back to 180000 ms (3 minutes). Each call sets the deadline
        // from the current time, so a later, shorter grant replaces a longer one instead of
        // extending it.
        if (graceMs <= 0L) graceMs = 180_000L;
        pixRenewGraceUntilElapsed = SystemClock.elapsedRealtime() + graceMs;
        Log.i(TAG, "pix renew grace Ms=" + graceMs);
    }

    public static boolean inPixRenewGrace() {
        // The deadline starts at 0, so there is no grace until grantPixRenewGrace has been called.
        return SystemClock.elapsedRealtime() < pixRenewGraceUntilElapsed;
    }

    /** Validação na API ignorando cache. */
    public static Result validateAndRefreshForced(Context ctx) {
        // Clearing the cache forces the login call, but the local-date and grace checks in
        // validateAndRefresh still run before it.
        lastOkAtMs = 0L;
        lastOkUser = "";
        return validateAndRefresh(ctx);
    }

    public static Result validateAndRefresh(Context ctx) {
        // Check order: credentials, local expiry date (with grace), the 45-second cache, then the
        // remote login. The first check that decides wins.
        if (ctx == null) return Result.NONE;
        try {
            Object prefs = prefsOf(ctx);
            if (prefs == null) return Result.NONE;

            // A missing getter throws, and the outer catch turns that into OFFLINE. asText maps
            // blank values to null, so an empty password counts as missing.
            String username = asText(prefs.getClass().getMethod("getUsername").invoke(prefs));
            String password = asText(prefs.getClass().getMethod("getPassword").invoke(prefs));

            Object localSession = null;
            try {
                // getSession is optional here; if it fails, localSession stays null and the date
                // checks below see "no date".
                localSession = prefs.getClass().getMethod("getSession").invoke(prefs);
            } catch (Throwable ignored) {}

            // Both values are taken from the session when either one is missing, so a username and
            // password are never mixed from the two sources.
            if ((username == null || password == null) && localSession != null) {
                username = asText(localSession.getClass().getMethod("getUsername").invoke(localSession));
                password = asText(localSession.getClass().getMethod("getPassword").invoke(localSession));
            }
            if (username == null || password == null) {
                Log.i(TAG, "validate: sem credenciais");
                return Result.NONE;
            }

            // Corrige "Expired" salvo por engano quando a data local ainda é válida.
            localSession = sanitizeFalseExpired(prefs, localSession);
            // This runs before the cache check, so a past local date returns EXPIRED even if an OK
            // was cached moments ago.
            if (isDateExpired(localSession)) {
                if (inPixRenewGrace()) {
                    Log.i(TAG, "validate: local expired mas PIX grace → OK");
                    // During grace a past date still reaches this branch on every call;
                    // markValidated only feeds the cache, which is checked later.
                    markValidated(username);
                    return Result.OK;
                }
                Log.i(TAG, "validate: data local já vencida — mantém login");
                // The cache is cleared but the stored session and credentials are kept, which lets
                // the caller show an expired screen instead of logging out.
                lastOkAtMs = 0L;
                lastOkUser = "";
                return Result.EXPIRED;
            }

            // The time is taken before the network call, so a cached OK counts from when the
            // request started.
            long now = SystemClock.elapsedRealtime();
            // Example: an OK cached at 100000 ms serves a call at 130000 ms (30000 < 45000), but a
            // call at 146000 ms (46000) goes to the server. A different username always misses.
            if (username.equals(lastOkUser) && (now - lastOkAtMs) < OK_CACHE_MS) {
                Log.d(TAG, "validate: cache OK");
                return Result.OK;
            }

            // Taken once as a snapshot; every failure branch below decides with this value rather
            // than rereading the date.
            boolean localPaidWindowOpen = localStillWithinPaidPeriod(localSession);
            Object am = newAuthManager(prefs);
            // Failing to build the manager counts as no connectivity, not as a bad account.
            if (am == null) {
                Log.w(TAG, "validate: AuthManager indisponível — offline");
                return Result.OFFLINE;
            }

            Object validated;
            try {
                validated = invokeLogin(am, username, password);
            } catch (Throwable t) {
                // Reflection wraps the login's own exception, so class-name and message tests need
                // the underlying cause.
                Throwable fail = unwrap(t);

                String cn = fail.getClass().getName();
                // A null message becomes the text "null", which none of the token tests below
                // match.
                String msg = String.valueOf(fail.getMessage());

                // Obfuscação/erro técnico NÃO é vencimento.
                if (
                    fail instanceof NoSuchMethodException
                    || fail instanceof NoSuchMethodError
                    || cn.contains("NoSuchMethod")
                    || msg.contains("loginWithCredentials")
                ) {
                    // Branch order matters: method-lookup problems come first, then network, then
                    // expiry or credential wording, and anything else is INVALID. A message
                    // containing both "503" and "expired" is therefore treated as a network
                    // failure.
                    Log.w(TAG, "validate: reflexão/API — mantém sessão (" + msg + ")");
                    return Result.OFFLINE;
                }

                // Falha de rede/servidor NÃO é vencimento.
                if (isNetworkFailure(fail, cn, msg)) {
                    Log.w(TAG, "validate: rede/servidor fora — mantém sessão (não é vencimento)");
                    return Result.OFFLINE;
                }

                // Só trata como vencimento mensagens de expiração/bloqueio ou de credenciais inválidas.
                if (looksLikeExpired(msg) || looksLikeAuthNullCredentials(msg)) {
                    // A future local date outranks the server's complaint: the session is
                    // rewritten as Active and kept.
                    if (localPaidWindowOpen) {
                        Log.w(TAG, "validate: auth_null com plano ainda válido → OFFLINE msg=" + msg);
                        restoreActiveSession(prefs, localSession);
                        return Result.OFFLINE;
                    }
                    // Reaching here needs expiry wording or a past date. keepExpiredSession
                    // rereads the stored session and may decline to write, but EXPIRED is returned
                    // either way.
                    if (isDateExpired(localSession) || looksLikeExpired(msg)) {
                        Log.i(TAG, "validate: auth falhou + data vencida → EXPIRED msg=" + msg);
                        keepExpiredSession(prefs, username, password, null);
                        lastOkAtMs = 0L;
                        lastOkUser = "";
                        return Result.EXPIRED;
                    }
                    // Credential wording alone, with no local date, is not treated as proof of
                    // expiry.
                    Log.w(TAG, "validate: auth_null sem data local → OFFLINE (não inventa vencimento)");
                    return Result.OFFLINE;
                }

                // Qualquer outra falha: conta inválida, limpa a sessão local.
                Log.w(TAG, "validate: conta inválida/excluída — " + msg);
                // Only failures matching none of the patterns above wipe the stored session, which
                // sends the user back to login.
                clearLocalSession(ctx);
                lastOkAtMs = 0L;
                lastOkUser = "";
                return Result.INVALID;
            }

            // A null login result follows the same preference order as a thrown failure: future
            // date, past date, then whether any local session exists.
            if (validated == null) {
                if (localPaidWindowOpen) {
                    Log.w(TAG, "validate: auth null com plano válido → OFFLINE");
                    restoreActiveSession(prefs, localSession);
                    return Result.OFFLINE;
                }
                if (isDateExpired(localSession)) {
                    Log.i(TAG, "validate: auth null + data vencida → EXPIRED");
                    keepExpiredSession(prefs, username, password, null);
                    lastOkAtMs = 0L;
                    lastOkUser = "";
                    return Result.EXPIRED;
                }
                // A local session without a usable date is kept; only when nothing is stored at
                // all does a null result log out.
                if (localSession != null) {
                    Log.w(TAG, "validate: auth null — mantém sessão local (offline)");
                    return Result.OFFLINE;
                }
                Log.w(TAG, "validate: auth null sem sessão local — logout");
                clearLocalSession(ctx);
                lastOkAtMs = 0L;
                lastOkUser = "";
                return Result.INVALID;
            }

            boolean expired = false;
            try {
                // isExpired is optional on the result; if it is missing or not a Boolean true, the
                // account counts as not expired.
                expired = Boolean.TRUE.equals(validated.getClass().getMethod("isExpired").invoke(validated));
            } catch (Throwable ignored) {
            }
            if (expired) {
                if (inPixRenewGrace()) {
                    Log.i(TAG, "validate: xtream expired mas PIX grace → OK");
                    markValidated(username);
                    return Result.OK;
                }
                // Either the local date or the date in the server's own result being in the future
                // is enough to keep the session.
                if (localPaidWindowOpen || localStillWithinPaidPeriod(validated)) {
                    Log.w(TAG, "validate: Expired da API mas data ainda válida → OFFLINE");
                    // The local session is the preferred source for the rewrite; the server result
                    // is used only when nothing is stored locally.
                    restoreActiveSession(prefs, localSession != null ? localSession : validated);
                    return Result.OFFLINE;
                }
                if (isDateExpired(validated) || isDateExpired(localSession)) {
                    Log.i(TAG, "validate: conta expirada/bloqueada (data confirma)");
                    lastOkAtMs = 0L;
                    lastOkUser = "";
                    return Result.EXPIRED;
                }
                // The server says expired but no date confirms it, so the session is rewritten as
                // Active and kept.
                Log.w(TAG, "validate: Expired sem data passada → OFFLINE (servidor/ambíguo)");
                restoreActiveSession(prefs, localSession != null ? localSession : validated);
                return Result.OFFLINE;
            }

            // Only this path fills the cache with a server-confirmed OK.
            lastOkAtMs = now;
            lastOkUser = username;
            Log.i(TAG, "validate: OK");
            return Result.OK;
        } catch (Throwable t) {
            Log.w(TAG, "validate fail: " + t.getMessage());
            return Result.OFFLINE;
        }
    }

    /**
     * Only the session date is consulted; the prefs argument is ignored.
     */
    private static boolean isLocalExpired(Object prefs, Object localSession) {
        return isDateExpired(localSession);
    }

    /** Data local antes de agora = conta vencida para o app. */
    private static boolean isDateExpired(Object session) {
        // No date gives false both here and in localStillWithinPaidPeriod, a third state that
        // callers treat as ambiguous.
        Long exp = expiresAtSecondsOf(session);
        if (exp == null) return false;
        long nowSec = System.currentTimeMillis() / 1000L;
        // A date equal to the current second already counts as expired.
        return exp <= nowSec;
    }

    /** Data local ainda futura (plano pago válido). */
    private static boolean localStillWithinPaidPeriod(Object session) {
        Long exp = expiresAtSecondsOf(session);
        if (exp == null) return false;
        long nowSec = System.currentTimeMillis() / 1000L;
        return exp > nowSec;
    }

    private static Long expiresAtSecondsOf(Object session) {
        if (session == null) return null;
        try {
            // getExpiresAtSeconds is optional; a missing method, a non-Number or a thrown
            // exception all give null.
            Object expRaw = session.getClass().getMethod("getExpiresAtSeconds").invoke(session);
            if (!(expRaw instanceof Number)) return null;
            long exp = ((Number) expRaw).longValue();
            // Values above 10^10 are taken to be milliseconds and scaled down, e.g. 1700000000000
            // becomes 1700000000; values in seconds pass through unchanged.
            if (exp > 10_000_000_000L) exp = exp / 1000L;
            // Zero or negative values mean no date, not a date in the past.
            if (exp <= 0L) return null;
            return exp;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Class names are matched by substring, so package-qualified names match, but a name such as
     * SSLHandshakeException does not contain "SSLException" and falls through to the message
     * tests.
     */
    private static boolean isNetworkFailure(Throwable fail, String cn, String msg) {
        if (cn != null) {
            if (cn.contains("DnsServersUnavailableException")
                    || cn.contains("UnknownHostException")
                    || cn.contains("SocketTimeoutException")
                    || cn.contains("ConnectException")
                    || cn.contains("SSLException")
                    || cn.contains("InterruptedIOException")
                    || cn.contains("NoRouteToHostException")
                    || cn.contains("PortUnreachableException")
                    || cn.contains("ProtocolException")
                    || cn.contains("EOFException")) return true;
        }
        // Message tokens match anywhere, case-insensitively: bare "404" or "503" in any text, and
        // even "ssl" inside a longer word, make the failure count as network. HTTP 404 is handled
        // like a server outage.
        return containsIgnoreCase(msg, "servidor")
                || containsIgnoreCase(msg, "dns")
                || containsIgnoreCase(msg, "timeout")
                || containsIgnoreCase(msg, "timed out")
                || containsIgnoreCase(msg, "Unable to resolve")
                || containsIgnoreCase(msg, "failed to connect")
                || containsIgnoreCase(msg, "connection refused")
                || containsIgnoreCase(msg, "connection reset")
                || containsIgnoreCase(msg, "network is unreachable")
                || containsIgnoreCase(msg, "software caused connection abort")
                || containsIgnoreCase(msg, "ssl")
                || containsIgnoreCase(msg, "handshake")
                || containsIgnoreCase(msg, "HTTP 404")
                || containsIgnoreCase(msg, "HTTP 502")
                || containsIgnoreCase(msg, "HTTP 503")
                || containsIgnoreCase(msg, "HTTP 504")
                || containsIgnoreCase(msg, "HTTP 520")
                || containsIgnoreCase(msg, "HTTP 521")
                || containsIgnoreCase(msg, "HTTP 522")
                || containsIgnoreCase(msg, "503")
                || containsIgnoreCase(msg, "502")
                || containsIgnoreCase(msg, "504")
                || containsIgnoreCase(msg, "404")
                || containsIgnoreCase(msg, "unavailable");
    }

    /**
     * The rewrite happens only when the date is still future and the status mentions expir or
     * vencid. The returned Active session replaces localSession for the rest of validation.
     */
    private static Object sanitizeFalseExpired(Object prefs, Object localSession) {
        if (prefs == null || localSession == null) return localSession;
        if (!localStillWithinPaidPeriod(localSession)) return localSession;
        try {
            String status = asText(localSession.getClass().getMethod("getStatus").invoke(localSession));
            if (status == null) return localSession;
            if (!containsIgnoreCase(status, "expir") && !containsIgnoreCase(status, "vencid")) {
                return localSession;
            }
            Log.i(TAG, "sanitize: remove Expired falso (data ainda válida)");
            return restoreActiveSession(prefs, localSession);
        } catch (Throwable t) {
            Log.w(TAG, "sanitize: " + t.getMessage());
            return localSession;
        }
    }

    /**
     * Works on any object exposing the session getters, including a login result. If server, user
     * or password is missing, nothing is saved and the source comes back unchanged.
     */
    private static Object restoreActiveSession(Object prefs, Object source) {
        if (prefs == null || source == null) return source;
        try {
            String serverBase = asText(source.getClass().getMethod("getServerBase").invoke(source));
            String user = asText(source.getClass().getMethod("getUsername").invoke(source));
            String pass = asText(source.getClass().getMethod("getPassword").invoke(source));
            Long expSec = expiresAtSecondsOf(source);
            // A missing isTrial defaults to false, so a restored session never becomes a trial by
            // accident.
            boolean isTrial = false;
            try {
                isTrial = Boolean.TRUE.equals(source.getClass().getMethod("isTrial").invoke(source));
            } catch (Throwable ignored) {
            }
            if (serverBase == null || user == null || pass == null) return source;

            // The six-argument constructor takes server, user, password, expiry in seconds
            // (possibly null), trial flag and status; a lookup failure falls to the catch and
            // returns the source.
            Class<?> sessionCls = Class.forName("com.zendavex.br.data.Session");
            Object restored = sessionCls
                .getConstructor(String.class, String.class, String.class, Long.class, boolean.class, String.class)
                .newInstance(serverBase, user, pass, expSec, isTrial, "Active");
            prefs.getClass().getMethod("saveSession", sessionCls).invoke(prefs, restored);
            Log.i(TAG, "restoreActiveSession user=" + user + " exp=" + expSec);
            return restored;
        } catch (Throwable t) {
            Log.w(TAG, "restoreActiveSession: " + t.getMessage());
            return source;
        }
    }

    /**
     * Stems in Portuguese and English for expired, blocked, disabled and inactive; matching is by
     * substring, so "inativo" and "inativa" both match.
     */
    private static boolean looksLikeExpired(String msg) {
        return containsIgnoreCase(msg, "expir")
            || containsIgnoreCase(msg, "vencid")
            || containsIgnoreCase(msg, "bloquead")
            || containsIgnoreCase(msg, "disabled")
            || containsIgnoreCase(msg, "inactive")
            || containsIgnoreCase(msg, "inativ");
    }

    /** Mensagens de credenciais inválidas / auth_null. */
    private static boolean looksLikeAuthNullCredentials(String msg) {
        // Both the accented and unaccented Portuguese spellings are listed, because the matching
        // only lowercases and does not strip accents.
        return containsIgnoreCase(msg, "credenciais inválidas")
            || containsIgnoreCase(msg, "credenciais invalidas")
            || containsIgnoreCase(msg, "invalid credentials")
            || containsIgnoreCase(msg, "auth_null");
    }

    /**
     * Salva a sessão com status "Expired" quando a data local já venceu.
     */
    public static Object keepExpiredSession(
        Object prefs, String username, String password, String serverDns
    ) {
        // Guard: a future stored date restores Active and writes nothing, and a stored session
        // without a past date (or no session) also writes nothing. If reading the session throws,
        // the guard is skipped and the write goes ahead.
        if (prefs == null) return null;
        try {
            Object current = prefs.getClass().getMethod("getSession").invoke(prefs);
            if (localStillWithinPaidPeriod(current)) {
                Log.w(TAG, "keepExpiredSession bloqueado — data local ainda válida");
                restoreActiveSession(prefs, current);
                return null;
            }
            // Se não há data local vencida, não fabricar status Expired.
            if (!isDateExpired(current)) {
                Log.w(TAG, "keepExpiredSession bloqueado — sem data local vencida (offline/ambíguo)");
                return null;
            }
        } catch (Throwable ignored) {
        }
        // When either argument is blank, both are replaced from prefs, so a user and a password
        // from different sources are not combined.
        String u = asText(username);
        String p = asText(password);
        if (u == null || p == null) {
            try {
                u = asText(prefs.getClass().getMethod("getUsername").invoke(prefs));
                p = asText(prefs.getClass().getMethod("getPassword").invoke(prefs));
            } catch (Throwable ignored) {
            }
        }
        if (u == null || p == null) return null;

        // Server lookup order: the argument, the prefs server DNS, the stored session's server
        // base, then the first saved URL candidate.
        String server = asText(serverDns);
        if (server == null) {
            try {
                server = asText(prefs.getClass().getMethod("getServerDns").invoke(prefs));
            } catch (Throwable ignored) {
            }
        }
        if (server == null) {
            try {
                Object sess = prefs.getClass().getMethod("getSession").invoke(prefs);
                if (sess != null) {
                    server = asText(sess.getClass().getMethod("getServerBase").invoke(sess));
                }
            } catch (Throwable ignored) {
            }
        }
        if (server == null) {
            // último fallback: pega o primeiro candidato salvo no Prefs
            server = firstUrlCandidate(prefs);
        }
        if (server == null) return null;

        try {
            // The saved session has no expiry and trial set to false. Because it has no date, a
            // later call finds no past date and writes nothing more.
            Class<?> sessionCls = Class.forName("com.zendavex.br.data.Session");
            Object expired = sessionCls
                .getConstructor(String.class, String.class, String.class, Long.class, boolean.class, String.class)
                .newInstance(server, u, p, null, Boolean.FALSE, "Expired");
            prefs.getClass().getMethod("saveSession", sessionCls).invoke(prefs, expired);
            Log.i(TAG, "keepExpiredSession user=" + u + " server=" + server);
            // The cache is cleared so the next validation cannot return a stale OK.
            lastOkAtMs = 0L;
            lastOkUser = "";
            return expired;
        } catch (Throwable ctorFail) {
            Log.w(TAG, "keepExpiredSession: " + ctorFail.getMessage(), ctorFail);
        }
        // fallback com copy() (data class Kotlin)
        try {
            // Reached only if the six-argument path failed: a three-argument instance is built,
            // then copy sets the remaining fields to the same values.
            Class<?> sessionCls = Class.forName("com.zendavex.br.data.Session");
            Object base = sessionCls
                .getConstructor(String.class, String.class, String.class)
                .newInstance(server, u, p);
            Object expired = sessionCls
                .getMethod("copy", String.class, String.class, String.class, Long.class, boolean.class, String.class)
                .invoke(base, server, u, p, null, Boolean.FALSE, "Expired");
            prefs.getClass().getMethod("saveSession", sessionCls).invoke(prefs, expired);
            Log.i(TAG, "keepExpiredSession fallback OK user=" + u);
            lastOkAtMs = 0L;
            lastOkUser = "";
            return expired;
        } catch (Throwable cpFail) {
            Log.w(TAG, "keepExpiredSession fallback: " + cpFail.getMessage(), cpFail);
        }
        // Null means nothing was written; every failure here was already logged.
        return null;
    }

    /**
     * Só recupera se houver usuário informado ou login salvo (não limpa sessão válida).
     */
    public static Object recoverExpiredSession(
        Object prefs, String username, String password, String serverDns
    ) {
        // Refuses while the stored date is still future and restores Active instead, so a valid
        // session is never downgraded.
        try {
            if (prefs != null) {
                Object current = prefs.getClass().getMethod("getSession").invoke(prefs);
                if (localStillWithinPaidPeriod(current)) {
                    Log.w(TAG, "recoverExpiredSession bloqueado — data local ainda válida");
                    restoreActiveSession(prefs, current);
                    return null;
                }
            }
            String u = asText(username);
            // A non-blank username counts as history on its own; otherwise prefs must report a
            // stored login or saved credentials.
            boolean hasHistory = u != null;
            if (!hasHistory && prefs != null) {
                // If prefs lacks either method, the exception reaches the outer catch and the
                // method returns null.
                Object stored = prefs.getClass().getMethod("hasStoredLogin").invoke(prefs);
                Object creds = prefs.getClass().getMethod("hasCredentials").invoke(prefs);
                hasHistory = Boolean.TRUE.equals(stored) || Boolean.TRUE.equals(creds);
            }
            if (!hasHistory) {
                return null;
            }
            // keepExpiredSession applies its own date guard, so this can still return null when a
            // history exists.
            Object recovered = keepExpiredSession(prefs, username, password, serverDns);
            if (recovered != null) Log.i(TAG, "recoverExpiredSession OK (auth_null → Expired)");
            return recovered;
        } catch (Throwable t) {
            Log.w(TAG, "recoverExpiredSession: " + t.getMessage());
            return null;
        }
    }

    /**
     * Blank entries are skipped, and a non-List value or any exception gives null.
     */
    private static String firstUrlCandidate(Object prefs) {
        if (prefs == null) return null;
        try {
            Object list = prefs.getClass().getMethod("getUrlCandidates").invoke(prefs);
            if (!(list instanceof java.util.List)) return null;
            java.util.List<?> out = (java.util.List<?>) list;
            for (int i = 0; i < out.size(); i++) {
                String s = asText(out.get(i));
                if (s != null) return s;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Falls back to the two-argument form only when the three-argument lookup fails. Exceptions
     * thrown by the login itself arrive wrapped and go to the caller.
     */
    private static Object invokeLogin(Object am, String username, String password) throws Exception {
        Class<?> cls = am.getClass();
        try {
            // Assinatura com 3 args (o terceiro, List, vai null)
            return cls.getMethod("loginWithCredentials", String.class, String.class, java.util.List.class)
                .invoke(am, username, password, null);
        } catch (NoSuchMethodException ignored) {
            // Fallback: assinatura com 2 args
            return cls.getMethod("loginWithCredentials", String.class, String.class)
                .invoke(am, username, password);
        }
    }

    /**
     * Peels every InvocationTargetException layer, then one more cause if the result is still a
     * reflective exception. Example: InvocationTargetException around an IOException gives the
     * IOException.
     */
    private static Throwable unwrap(Throwable t) {
        Throwable fail = t;
        while (fail instanceof java.lang.reflect.InvocationTargetException && fail.getCause() != null) {
            fail = fail.getCause();
        }
        if (fail.getCause() != null && fail instanceof ReflectiveOperationException) {
            fail = fail.getCause();
        }
        return fail;
    }

    private static boolean containsIgnoreCase(String text, String token) {
        // Both sides are lowercased with the default locale; a null text or token never matches.
        return text != null && token != null && text.toLowerCase().contains(token.toLowerCase());
    }

    /**
     * The cache is reset even when prefs or clearSession fail, so a later validation always asks
     * the server.
     */
    public static void clearLocalSession(Context ctx) {
        if (ctx == null) return;
        try {
            Object prefs = prefsOf(ctx);
            if (prefs != null) {
                prefs.getClass().getMethod("clearSession").invoke(prefs);
            }
        } catch (Throwable t) {
            Log.w(TAG, "clearSession: " + t.getMessage());
        }
        try {
            // The screen reset is best-effort; a failure there does not stop the cache reset
            // below.
            JogosDoDiaScreen.resetForLogout();
        } catch (Throwable ignored) {
        }
        lastOkAtMs = 0L;
        lastOkUser = "";
    }

    /**
     * Order: stop the heartbeat, clear the session and cache on the calling thread, then open
     * login from the UI thread.
     */
    public static void kickToLogin(Activity activity) {
        if (activity == null) return;
        try {
            DeviceSessionController.stopHeartbeat();
        } catch (Throwable ignored) {
        }
        clearLocalSession(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                try {
                    // Login opens 250 ms later through the window's decor view; if posting throws,
                    // it opens at once.
                    activity.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openLoginNow(activity);
                        }
                    }, 250L);
                } catch (Throwable t) {
                    openLoginNow(activity);
                }
            }
        });
    }

    /**
     * First tries the static INSTANCE field of NavHelper; if any step fails, it launches the login
     * activity by class name with force_login, clears the task and finishes the current activity.
     */
    private static void openLoginNow(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            Class<?> navHelperCls = Class.forName("com.zendavex.br.ui.NavHelper");
            Object instance = navHelperCls.getField("INSTANCE").get(null);
            Method openLogin = navHelperCls.getMethod("openLogin", Activity.class);
            openLogin.invoke(instance, activity);
        } catch (Throwable t) {
            Log.w(TAG, "kickToLogin fail: " + t.getMessage());
            try {
                Intent intent = new Intent();
                intent.setClassName(activity, "com.zendavex.br.ui.LoginActivity");
                intent.putExtra("force_login", true);
                // NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back
                // cannot return to the screen that failed validation.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                );
                activity.startActivity(intent);
                activity.finish();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Unlike kickToLogin, this clears neither session nor cache, so the expired screen keeps the
     * stored login.
     */
    public static void kickToExpired(Activity activity) {
        if (activity == null) return;
        if (inPixRenewGrace()) {
            Log.i(TAG, "kickToExpired bloqueado (PIX grace)");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                // Grace is checked again on the UI thread because it may have been granted after
                // the task was posted.
                if (inPixRenewGrace()) {
                    Log.i(TAG, "kickToExpired bloqueado (PIX grace ui)");
                    return;
                }
                try {
                    Class<?> navHelperCls = Class.forName("com.zendavex.br.ui.NavHelper");
                    Object instance = navHelperCls.getField("INSTANCE").get(null);
                    Method open = navHelperCls.getMethod("openSubscriptionExpired", Activity.class);
                    open.invoke(instance, activity);
                } catch (Throwable t) {
                    Log.w(TAG, "kickToExpired fail: " + t.getMessage());
                    // If the expired screen cannot be opened, this escalates to kickToLogin, which
                    // also clears the session.
                    kickToLogin(activity);
                }
            }
        });
    }

    /**
     * Returns null when the application object is not the app class; a missing class or getPrefs
     * method throws to the caller.
     */
    private static Object prefsOf(Context ctx) throws Exception {
        Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
        Context app = ctx.getApplicationContext();
        if (!appCls.isInstance(app)) return null;
        return appCls.getMethod("getPrefs").invoke(app);
    }

    /**
     * Targets the constructor taking prefs, the three repository types, an int and a Kotlin
     * DefaultConstructorMarker, and passes nulls for the repositories and the marker. Any lookup
     * or construction failure gives null, which validateAndRefresh reports as OFFLINE.
     */
    private static Object newAuthManager(Object prefs) {
        try {
            Class<?> amCls = Class.forName("com.zendavex.br.data.AuthManager");
            Class<?> prefsCls = Class.forName("com.zendavex.br.data.Prefs");
            Class<?> caches =
                Class.forName("kotlin.jvm.internal.DefaultConstructorMarker");
            return amCls.getDeclaredConstructor(
                prefsCls,
                Class.forName("com.zendavex.br.network.PanelRepository"),
                Class.forName("com.zendavex.br.network.XtreamRepository"),
                Class.forName("com.zendavex.br.network.StreamDnsManager"),
                int.class,
                caches
            ).newInstance(prefs, null, null, null, 14, null);
        } catch (Throwable t) {
            Log.w(TAG, "newAuthManager: " + t.getMessage());
            return null;
        }
    }

    private static String asText(Object obj) {
        if (obj == null) return null;
        // Any object is turned into text and trimmed; empty results become null, so callers treat
        // blank and missing values alike.
        String s = String.valueOf(obj).trim();
        return s.isEmpty() ? null : s;
    }
}
