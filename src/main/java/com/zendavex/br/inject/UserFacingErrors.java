/*
 * Turns raw error or status text into a short Portuguese message fit for the login and
 * code-activation screens. sanitize is the one path through the class. Null or blank input yields
 * the caller's fallback, and known friendly phrases pass through unchanged. Text that looks
 * technical, carries what looks like a secret, or runs past 140 characters is replaced by a
 * keyword-matched constant or the fallback. Any other text is returned trimmed, with its
 * whitespace collapsed. The three for*Ui methods differ only in the fallback they pass.
 */
package com.zendavex.br.inject;

import java.util.Locale;

/**
 * Mensagens amigáveis para login e ativação de código (sem vazar URL, JSON ou stack técnico).
 */
public final class UserFacingErrors {
    public static final String LOGIN = "Verifique se o usuário e a senha estão corretos.";
    public static final String GENERIC = "Não foi possível concluir. Tente novamente.";
    public static final String NETWORK = "Sem conexão. Verifique a internet e tente de novo.";
    public static final String UNAVAILABLE = "Serviço indisponível no momento. Tente novamente em instantes.";
    public static final String BUSY = "Muitas tentativas. Aguarde um momento e tente novamente.";
    public static final String CODE = "Não foi possível ativar o código. Verifique e tente novamente.";
    public static final String CODE_EMPTY = "Preencha o código.";
    public static final String CODE_INCOMPLETE = "Código incompleto. Digite o código de recarga.";
    public static final String CODE_INVALID =
            "Código inválido ou já utilizado. Confira com seu revendedor.";
    public static final String CODE_ALREADY_USED = "Este código já foi utilizado.";
    public static final String CODE_SUCCESS = "Ativação concluída.";
    public static final String CODE_LOGIN_OK = "Login com código OK.";

    private UserFacingErrors() {}

    public static String forLoginUi(String raw) {
        return sanitize(raw, LOGIN);
    }

    public static String forCodeUi(String raw) {
        return sanitize(raw, CODE);
    }

    public static String forAuthUi(String raw) {
        return sanitize(raw, GENERIC);
    }

    /**
     * fallbackFriendly may be null; in that case every fallback branch returns GENERIC instead.
     */
    public static String sanitize(String raw, String fallbackFriendly) {
        if (raw == null) {
            return fallbackFriendly != null ? fallbackFriendly : GENERIC;
        }
        // Collapsing runs of whitespace, including newlines, into single spaces lets padded or
        // multi-line text still match the exact phrase lists.
        String t = raw.trim().replaceAll("\\s+", " ");
        if (t.isEmpty()) return fallbackFriendly != null ? fallbackFriendly : GENERIC;

        // Known phrases are checked first and returned as t, keeping the caller's accents and
        // capitals rather than swapping in a constant.
        String mapped = mapKnownFriendly(t);
        if (mapped != null) return mapped;

        // raw is tested too because t has its newlines collapsed, so the newline-plus-"at "
        // stack-trace check in looksTechnical only works on raw. Example: "HTTP 500" is technical
        // through "http ", no keyword in mapByKeyword matches it, and forCodeUi returns CODE.
        if (looksTechnical(t) || looksTechnical(raw) || looksLikeSecretLeak(t) || t.length() > 140) {
            mapped = mapByKeyword(t);
            if (mapped != null) return mapped;
            return fallbackFriendly != null ? fallbackFriendly : GENERIC;
        }
        return t;
    }

    /**
     * The comparison is case-insensitive against lowercase phrases, with and without accents; a
     * match returns the original t, and no match returns null.
     */
    private static String mapKnownFriendly(String t) {
        String lower = t.toLowerCase(Locale.ROOT);
        if (equalsAny(lower, "preencha o código.", "preencha o codigo.",
                "preencha usuário e senha.", "preencha usuario e senha.",
                "código incompleto. digite o código de recarga.",
                "codigo incompleto. digite o codigo de recarga.",
                "código incompleto. digite os dígitos do código.", "código ativado com sucesso.",
                "codigo ativado com sucesso.", "código reativado com sucesso.", "codigo reativado com sucesso.",
                "ativação concluída.", "ativacao concluida.", "login com código ok.",
                "login com codigo ok.", "este código já foi utilizado.", "este codigo ja foi utilizado.")) {
            return t;
        }
        return null;
    }

    /**
     * Checks run in order and the first hit wins, so specific code outcomes come before the broad
     * login and code buckets. For example, "Login inválido" yields CODE_INVALID, not LOGIN,
     * because "inválido" is tested first. It returns null when nothing matches.
     */
    private static String mapByKeyword(String raw) {
        String l = raw.toLowerCase(Locale.ROOT);
        if (containsAny(l, "preencha o código", "preencha o codigo")) return "Preencha o código.";
        if (containsAny(l, "incompleto")) return CODE_INCOMPLETE;
        if (containsAny(l, "já foi utilizado", "ja foi utilizado", "já utilizado", "ja utilizado",
                "já foi ativado", "ja foi ativado", "already used")) {
            return CODE_ALREADY_USED;
        }
        if (containsAny(l, "inválido", "invalido", "invalid", "não encontrado", "nao encontrado",
                "not found", "expirado", "expired")) {
            return CODE_INVALID;
        }
        if (containsAny(l, "muitas tentativas", "too many", "rate limit", "429")) return BUSY;
        if (containsAny(l, "timeout", "timed out", "tempo esgotado", "sem conexão", "sem conexao",
                "unable to resolve", "failed to connect", "network", "unknownhost", "socket")) {
            return NETWORK;
        }
        if (containsAny(l, "indisponível", "indisponivel", "desativad", "503", "502", "maintenance")) {
            return UNAVAILABLE;
        }
        if (containsAny(l, "credencial", "usuário", "usuario", "senha", "login")) return LOGIN;
        if (containsAny(l, "código", "codigo", "recarga", "redeem")) return CODE;
        return null;
    }

    private static boolean looksTechnical(String t) {
        String l = t.toLowerCase(Locale.ROOT);
        if (containsAny(l,
                "http ", "http/", "https://", "http://", "x-app-key", "x-api-key", "api-key", "api key",
                "app-key", "authorization", "bearer ", "/api/", "api/code", "endpoint",
                "nginx", "cloudflare", "exception", "stacktrace", "stack trace", "java.", "kotlin.",
                "com.zendavex", "jsonobject", "json ", "nullpointer", "ssl", "certificate",
                "handshake", "status code", "response code", "errorstream",
                "sigma_username", "sigma_password", "player_api", "django", "traceback",
                "chmod", "permission denied", "administrador do servidor", "rota /", "painel (")) {
            return true;
        }
        // Status codes count only as whole words, so 500 inside 15000 does not match, while "erro
        // 500" does.
        if (l.matches(".*\\b(401|403|404|429|500|502|503|504)\\b.*")) return true;
        // Braces and closing or html tags catch JSON and HTML bodies; this test uses the original
        // casing, not the lowercase copy.
        if (t.contains("{") || t.contains("</") || t.contains("<html")) return true;
        if (t.contains("\n") && t.contains("at ")) return true;
        return false;
    }

    private static boolean looksLikeSecretLeak(String t) {
        String l = t.toLowerCase(Locale.ROOT);
        // Flags text that names credentials. It also flags a run of 24 or more letters, digits,
        // underscores or hyphens appearing together with "key" or "token", which resembles a
        // printed credential value.
        return containsAny(l, "password", "senha=", "token=", "secret", "apikey")
                || (t.matches(".*[A-Za-z0-9_-]{24,}.*") && containsAny(l, "key", "token"));
    }

    private static boolean containsAny(String haystack, String... needles) {
        for (String n : needles) {
            if (haystack.contains(n)) return true;
        }
        return false;
    }

    private static boolean equalsAny(String lower, String... options) {
        for (String o : options) {
            if (lower.equals(o)) return true;
        }
        return false;
    }
}
