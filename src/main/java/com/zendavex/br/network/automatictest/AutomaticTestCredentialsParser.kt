/*
 * Pulls a username and password pair out of a trial-account API response body, returning null when
 * no complete pair is found. parse tries the body as JSON first. An object is checked in this
 * order: explicit failure flags, then free text under "reply" or "message", then top-level fields,
 * then a fixed list of nested objects. Any other body, including malformed JSON, a JSON array or a
 * primitive, goes to the regex text path.
 */
package com.zendavex.br.network.automatictest

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.regex.Pattern

/**
 * Interpreta a resposta da API do Teste Automático (JSON estruturado ou texto em "reply"/"message").
 */
internal object AutomaticTestCredentialsParser {

    /**
     * Lower-case substrings. isReplyError compares them against the lowercased text, so "ERRO" or
     * "Falha" also count.
     */
    private val REPLY_ERROR_HINTS = listOf(
        "inválido",
        "invalido",
        "erro",
        "error",
        "falha",
        "indisponível",
        "indisponivel",
        "negado",
        "não foi possível",
        "nao foi possivel",
        "não liberado",
        "nao liberado",
    )

    /**
     * Tried in this order, one level deep only, and only after the top-level fields fail. The
     * first nested object that yields both fields wins.
     */
    private val NESTED_CREDENTIAL_KEYS = listOf(
        "data",
        "result",
        "user_info",
        "userInfo",
        "account",
        "credentials",
        "trial",
        "teste",
        "cliente",
        "customer",
    )

    /**
     * Group 1 takes only letters, digits and . _ @ -, so "👤 *Usuário*: joao.1" captures "joao.1",
     * and "user: ab#c" captures "ab".
     */
    private val USER_PATTERNS = listOf(
        Pattern.compile(
            """(?i)(?:👤\s*)?(?:\*\s*)?(?:usuario|usuário|user|login)\s*(?:\*\s*)?[:|]\s*(?:\*\s*)?([A-Za-z0-9._@-]+)""",
        ),
        Pattern.compile(
            """(?i)(?:usuario|usuário|user|login)\s*=\s*([A-Za-z0-9._@-]+)""",
        ),
    )

    private val PASS_PATTERNS = listOf(
        Pattern.compile(
            """(?i)(?:🔑\s*)?(?:\*\s*)?(?:senha|password|pass|pwd)\s*(?:\*\s*)?[:|]\s*(?:\*\s*)?([A-Za-z0-9._@-]+)""",
        ),
        Pattern.compile(
            """(?i)(?:senha|password|pass|pwd)\s*=\s*([A-Za-z0-9._@-]+)""",
        ),
    )

    /**
     * Blank input gives null. runCatching swallows JSON syntax errors so that the body is retried
     * as plain text.
     */
    fun parse(body: String): AutomaticTestCredentials? {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return null

        val json = runCatching { JsonParser.parseString(trimmed) }.getOrNull()
        if (json != null && json.isJsonObject) {
            return parseJsonObject(json.asJsonObject)
        }
        return parseFromText(trimmed)
    }

    private fun parseJsonObject(obj: JsonObject): AutomaticTestCredentials? {
        // A failure flag stops the lookup before any reply text or field is read.
        if (isExplicitFailure(obj)) return null

        for (key in listOf("reply", "message")) {
            val text = obj.get(key)?.let(::asStringOrNull) ?: continue
            // An error-like "reply" is skipped, but "message" is still tried.
            if (isReplyError(text)) continue
            parseFromText(text)?.let { return it }
        }

        findCredentials(obj)?.let { return it }

        for (key in NESTED_CREDENTIAL_KEYS) {
            val nested = obj.get(key)
            if (nested != null && nested.isJsonObject) {
                findCredentials(nested.asJsonObject)?.let { return it }
            }
        }

        return null
    }

    fun parseFromText(text: String): AutomaticTestCredentials? {
        val cleaned = text.trim()
        if (cleaned.isEmpty()) return null
        if (isReplyError(cleaned)) return null
        // A body such as "{user: x" that failed JSON parsing is still refused here if it starts
        // and ends with braces, so broken objects are never mined by regex.
        if (cleaned.startsWith("{") && cleaned.endsWith("}")) return null

        val user = firstMatch(cleaned, USER_PATTERNS)
        val pass = firstMatch(cleaned, PASS_PATTERNS)
        // Both values are required, so a user without a password yields null.
        if (user.isNullOrBlank() || pass.isNullOrBlank()) return null

        return AutomaticTestCredentials(user.trim(), pass.trim())
    }

    private fun isReplyError(text: String): Boolean {
        val lower = text.lowercase()
        // Texto que contém usuário ou senha não é tratado como erro
        if (USER_PATTERNS.any { it.matcher(text).find() } || PASS_PATTERNS.any { it.matcher(text).find() }) return false
        return REPLY_ERROR_HINTS.any { lower.contains(it) }
    }

    private fun isExplicitFailure(obj: JsonObject): Boolean {
        // "error" fails only as a literal boolean true. "success" and "ok" fail only as a literal
        // false, because a missing or non-boolean value defaults to true.
        if (obj.has("error") && obj.get("error").asBooleanOrFalse()) return true
        if (obj.has("success") && !obj.get("success").asBooleanOrTrue()) return true
        if (obj.has("ok") && !obj.get("ok").asBooleanOrTrue()) return true
        return false
    }

    private fun findCredentials(obj: JsonObject): AutomaticTestCredentials? {
        // The first non-empty alias wins, in the order listed. Numeric values are accepted through
        // asStringOrNull.
        val user = firstString(obj, "username", "usuario", "user", "login", "user_name", "usuario_teste", "usuarioTeste", "user_teste", "userTeste")
        val pass = firstString(obj, "password", "senha", "pass", "pwd", "user_password", "senha_teste", "senhaTeste", "pass_teste", "passTeste")
        if (user.isNullOrBlank() || pass.isNullOrBlank()) return null
        return AutomaticTestCredentials(user.trim(), pass.trim())
    }

    private fun firstMatch(text: String, patterns: List<Pattern>): String? {
        // The first pattern that finds a match decides. The "=" form is used only when the ":" or
        // "|" form finds nothing.
        for (pattern in patterns) {
            val matcher = pattern.matcher(text)
            if (matcher.find()) {
                return matcher.group(1)?.trim()?.takeIf { it.isNotEmpty() }
            }
        }
        return null
    }

    private fun firstString(obj: JsonObject, vararg keys: String): String? {
        for (key in keys) {
            val value = obj.get(key)?.let(::asStringOrNull)?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    private fun asStringOrNull(element: JsonElement): String? {
        if (element.isJsonNull) return null
        return when {
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString
            // Numbers become their string form, so 1234 gives "1234". Booleans, arrays and objects
            // give null.
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asJsonPrimitive.asNumber.toString()
            else -> null
        }
    }

    private fun JsonElement.asBooleanOrFalse(): Boolean =
        if (isJsonPrimitive && asJsonPrimitive.isBoolean) asBoolean else false

    private fun JsonElement.asBooleanOrTrue(): Boolean =
        if (isJsonPrimitive && asJsonPrimitive.isBoolean) asBoolean else true
}
