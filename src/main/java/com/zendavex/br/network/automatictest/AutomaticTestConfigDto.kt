/*
 * Holds the remote automatic-test configuration and builds it from a JSON body by walking Gson's
 * parsed tree by hand, not by binding fields. fromJson rejects bodies that are empty, unparseable,
 * not an object or flagged with a primitive `error` of true. It then reads each key through
 * lenient helpers that fall back to a default instead of throwing. hasValidUrl and isReady then
 * decide whether the parsed result can be used.
 */
package com.zendavex.br.network.automatictest

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

/**
 * Configuração remota do teste automático.
 *
 * O corpo HTTP é JSON. Campos ausentes usam os padrões abaixo.
 *
 * Campos opcionais: `enabled`, `method`, `url`, `token`, `headers`,
 * `parameters`, `timeout`, `error`.
 */
data class AutomaticTestConfigDto(
    @SerializedName("enabled")
    val enabled: Boolean = false,
    @SerializedName("method")
    val method: String? = null,
    /** URL alvo; só é válida com esquema `http://` ou `https://`. */
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("token")
    val token: String? = null,
    @SerializedName("headers")
    val headers: Map<String, String>? = null,
    @SerializedName("parameters")
    val parameters: Map<String, Any>? = null,
    /** Padrão 30 quando ausente. */
    @SerializedName("timeout")
    val timeout: Int = 30,
    @SerializedName("error")
    val error: Boolean? = null,
) {
    fun hasValidUrl(): Boolean {
        val u = url?.trim().orEmpty()
        return u.startsWith("http://", ignoreCase = true) ||
            u.startsWith("https://", ignoreCase = true)
    }

    /** Habilitado, com URL válida e sem `error: true`. */
    fun isReady(): Boolean = enabled && hasValidUrl() && error != true

    companion object {

        /**
         * Desserializa o corpo manualmente; retorna null se vazio, inválido, não objeto ou com `error: true`.
         */
        fun fromJson(body: String): AutomaticTestConfigDto? {
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return null

            // runCatching turns a parse exception into null. A top-level array or primitive also
            // yields null.
            val root = runCatching {
                JsonParser.parseString(trimmed)
            }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: return null

            // Only a primitive `error` is read here; an object or array under that key does not
            // reject the body.
            if (root.get("error")?.takeIf { el -> el.isJsonPrimitive }?.asBoolean == true) {
                return null
            }

            // Missing keys fall back to defaults: enabled false, timeout 30, and empty maps for
            // headers and parameters. An absent token becomes an empty string rather than null.
            return AutomaticTestConfigDto(
                enabled = root.get("enabled")?.asBooleanOrFalse() ?: false,
                method = root.get("method")?.asStringOrNull(),
                url = root.get("url")?.asStringOrNull(),
                token = root.get("token")?.asStringOrNull().orEmpty(),
                headers = parseStringMap(root.get("headers")),
                parameters = parseAnyMap(root.get("parameters")),
                timeout = root.get("timeout")?.asIntOrNull() ?: 30,
                error = root.get("error")?.asBooleanOrNull(),
            )
        }

        private fun parseStringMap(element: JsonElement?): Map<String, String> {
            val obj = element?.asObjectOrNull() ?: return emptyMap()
            val out = LinkedHashMap<String, String>()
            // Entries with blank keys or JSON null values are dropped. Insertion order from the
            // body is kept, so {"b":"1","a":[2]} yields b="1", then a="[2]".
            obj.entrySet().forEach { (k, v) ->
                if (k.isBlank() || v == null || v.isJsonNull) return@forEach
                out[k] = if (v.isJsonPrimitive) v.asString else v.toString()
            }
            return out
        }

        private fun parseAnyMap(element: JsonElement?): Map<String, Any> {
            val obj = element?.asObjectOrNull() ?: return emptyMap()
            val out = LinkedHashMap<String, Any>()
            obj.entrySet().forEach { (k, v) ->
                if (k.isBlank() || v == null || v.isJsonNull) return@forEach
                // Booleans and numbers keep their type, so callers can tell true from "true".
                // Objects and arrays are stored as their JSON text.
                when {
                    v.isJsonPrimitive -> {
                        val primitive = v.asJsonPrimitive
                        when {
                            primitive.isBoolean -> out[k] = primitive.asBoolean
                            primitive.isNumber -> out[k] = primitive.asNumber
                            else -> out[k] = primitive.asString
                        }
                    }
                    v.isJsonObject || v.isJsonArray -> out[k] = v.toString()
                    else -> out[k] = v.toString()
                }
            }
            return out
        }

        private fun JsonElement.asObjectOrNull(): JsonObject? = when {
            isJsonNull -> null
            isJsonObject -> asJsonObject
            isJsonArray -> null
            else -> null
        }

        private fun JsonElement.asBooleanOrFalse(): Boolean = if (isJsonPrimitive) asBoolean else false

        private fun JsonElement.asBooleanOrNull(): Boolean? = if (isJsonPrimitive) asBoolean else null

        /**
         * runCatching catches a non-numeric value such as "abc" and returns null, so fromJson
         * falls back to 30.
         */
        private fun JsonElement.asIntOrNull(): Int? = if (isJsonPrimitive) runCatching { asInt }.getOrNull() else null

        private fun JsonElement.asStringOrNull(): String? = when {
            isJsonPrimitive && asJsonPrimitive.isString -> asString
            // A number or boolean primitive is returned as its text, so 5 becomes "5".
            isJsonPrimitive -> asString
            else -> null
        }
    }
}
