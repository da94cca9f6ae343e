/*
 * Downloads a list of stream DNS servers from a backend endpoint set at build time and turns the
 * JSON reply into sorted StreamDnsEntry objects. fetchDnsList adds owner query parameters to the
 * URL, sends a no-cache GET with app-key and owner headers, and passes the trimmed body to
 * parseDnsBody. The parser accepts either a root array or an object holding a "servers" or "urls"
 * array, and checks a success/ok flag first. Each array goes through parseServersArray, which
 * picks a URL from several candidate keys, drops entries failing isActiveServer and sorts by
 * order. A null result means a network or HTTP failure, while an empty list means the server
 * answered but nothing usable came back.
 */
package com.zendavex.br.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zendavex.br.BuildConfig
import com.zendavex.br.data.StreamDnsEntry
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lista de streamdns baixada via API backend (STREAM_DNS_API_URL),
 * com GET anti-cache.
 */
class StreamDnsRepository(
    private val http: OkHttpClient = defaultClient(),
    private val gson: Gson = Gson(),
) {
    companion object {
        private const val TAG = "StreamDnsCheck"

        /**
         * Used only when no client is passed to the constructor: 20 s to connect and 30 s for each
         * read or write.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Baixa a lista da API. Retorna:
     * - null: erro de rede / HTTP sem sucesso / exceção
     * - emptyList(): resposta OK mas sem servidores ativos
     * - lista: servidores ordenados por order
     */
    fun fetchDnsList(): List<StreamDnsEntry>? {
        val baseUrl = BuildConfig.STREAM_DNS_API_URL.trim()
        // If the trimmed value is blank, the raw build-config value is used as it is.
        val urlStr = baseUrl.ifBlank { BuildConfig.STREAM_DNS_API_URL }
        // Fixed at 1, so the ownerId <= 0 guard in buildAuthenticatedUrl never fires here and the
        // query parameters are always added.
        val ownerId = 1
        val apiUrlWithOwner = buildAuthenticatedUrl(urlStr, ownerId)
        Log.d(TAG, "etapa=download url_api=$apiUrlWithOwner owner_id=$ownerId")
        return try {
            val req =
                Request.Builder()
                    .url(apiUrlWithOwner)
                    .header("Cache-Control", "no-cache")
                    .header("Accept", "application/json")
                    .header("X-App-Key", BuildConfig.APP_KEY)
                    .get()
                    .apply {
                        // The same id goes out under two header names, matching the two query
                        // parameters built into the URL.
                        header("X-Owner-Id", ownerId.toString())
                        header("X-Reseller-Id", ownerId.toString())
                    }.build()

            // use closes the response once the body has been read, including on the early returns
            // below.
            http.newCall(req).execute().use { response ->
                val code = response.code
                // A missing body becomes an empty string. Trimming makes a whitespace-only body
                // count as blank and lets the parser test the first real character.
                val body = response.body?.string().orEmpty().trim()
                val bytes = body.length
                Log.d(TAG, "etapa=download http=$code bytes=$bytes")
                Log.d(TAG, "etapa=download json_recebido=$body")
                if (body.isBlank()) {
                    Log.d(TAG, "etapa=download falha=body_vazio quantidade_servidores=0")
                    // An empty successful reply means no servers, while an empty failed reply is
                    // treated as an error.
                    return if (response.isSuccessful) emptyList() else null
                }
                // Valid JSON is parsed even on a non-2xx status, so an error response that holds a
                // server array still returns its entries.
                val parsed = parseDnsBody(body)
                if (parsed == null) {
                    // JSON inválido: null apenas quando o HTTP também falhou
                    if (!response.isSuccessful) {
                        Log.d(TAG, "etapa=download falha=http_$code motivo=resposta_nao_sucesso")
                        return null
                    }
                    // Unparseable JSON on a 2xx reply yields an empty list, not null.
                    return emptyList()
                }
                Log.d(TAG, "etapa=download quantidade_servidores=${parsed.size}")
                if (parsed.isNotEmpty()) {
                    Log.d(TAG, "etapa=download url_escolhida=${parsed.first().url.orEmpty()}")
                }
                parsed
            }
        } catch (t: Throwable) {
            // Catching Throwable also covers exceptions thrown while parsing, so any failure in
            // this block returns null.
            Log.d(TAG, "etapa=download falha=excecao motivo=${t.message}")
            null
        }
    }

    private fun buildAuthenticatedUrl(
        baseUrl: String,
        ownerId: Int,
    ): String {
        if (ownerId <= 0) return baseUrl
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return buildString {
            append(baseUrl)
            append(separator)
            append("owner_id=")
            append(ownerId)
            append("&reseller_id=")
            append(ownerId)
        }
    }

    private fun parseDnsBody(body: String): List<StreamDnsEntry>? {
        Log.d(TAG, "etapa=parse inicio")
        val root =
            when {
                // Only the first character picks the parser. A body starting with anything other
                // than { or [ gives null.
                body.startsWith("{") ->
                    runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull()
                body.startsWith("[") -> {
                    // A malformed array body returns an empty list here, while a malformed object
                    // returns null below. The caller treats the two differently.
                    val arr = runCatching { gson.fromJson(body, JsonArray::class.java) }.getOrNull()
                    ?: return emptyList()
                    return finalizeParsed(parseServersArray(arr), "array_raiz")
                }
                else -> null
            }

        if (root == null) {
            Log.d(TAG, "etapa=parse falha=json_invalido")
            return null
        }

        // The flag is read from "success", falling back to "ok". A false value ends parsing with
        // an empty list even if servers are present. Null (missing or unrecognised) lets parsing
        // go on.
        val success = readSuccessFlag(root)
        val okEl = root.get("ok")
        val hasServers = root.has("servers")
        val serversLen = (root.get("servers") as? JsonArray)?.size() ?: 0
        Log.d(TAG, "etapa=parse success=$success ok=$okEl tem_servers=$hasServers tamanho_servers=$serversLen")

        if (success == false) {
            Log.d(TAG, "etapa=parse success=false quantidade_servidores=0 motivo=api_indicou_falha message=${readMessage(root)}")
            return emptyList()
        }

        // "servers" wins over "urls". If "servers" exists but is not an array, parsing falls
        // through to "urls".
        root.get("servers")?.takeIf { it.isJsonArray }?.asJsonArray?.let { servers ->
            val list = parseServersArray(servers)
            Log.d(TAG, "etapa=parse origem=servers quantidade_validos=${list.size}")
            return finalizeParsed(list, "servers")
        }

        root.get("urls")?.takeIf { it.isJsonArray }?.asJsonArray?.let { urls ->
            val list = parseServersArray(urls)
            Log.d(TAG, "etapa=parse origem=urls quantidade_validos=${list.size}")
            return finalizeParsed(list, "urls")
        }

        Log.d(TAG, "etapa=parse falha=sem_array_servers quantidade_servidores=0")
        return emptyList()
    }

    private fun parseServersArray(servers: JsonArray): List<StreamDnsEntry> {
        Log.d(TAG, "etapa=conversao itens_brutos=${servers.size()}")
        val list = ArrayList<StreamDnsEntry>()
        // Elements that are not objects are skipped. Entries with no URL under any candidate key
        // are skipped, and so are entries that fail isActiveServer.
        servers.forEachIndexed { index, el ->
            if (!el.isJsonObject) {
                Log.d(TAG, "etapa=descarte idx=$index motivo=nao_objeto")
                return@forEachIndexed
            }
            val o = el.asJsonObject
            val name = firstString(o, "nome", "name")
            val url = resolveServerUrl(o)
            val order = firstInt(o, "order", "ordem", "prioridade", "priority")
                ?: Int.MAX_VALUE
            val status = firstInt(o, "status")
            val ativo = firstInt(o, "ativo", "active")

            Log.d(TAG, "etapa=conversao idx=$index nome=$name url=${firstString(o, "url")} dns=${firstString(o, "dns")} server_dns=${firstString(o, "server_dns")} panel_dns=${firstString(o, "panel_dns")} url_escolhida=$url order=$order status=$status ativo=$ativo")

            if (url.isNullOrBlank()) {
                Log.d(TAG, "etapa=descarte idx=$index motivo=sem_url_dns_server_dns_panel_dns")
                return@forEachIndexed
            }
            val entry =
                StreamDnsEntry(
                    name = name,
                    url = url.trim().trimEnd('/'),
                    order = order,
                    status = status,
                    active = ativo,
                )
            if (!entry.isActiveServer()) {
                Log.d(TAG, "etapa=descarte idx=$index motivo=inativo status=$status ativo=$ativo exige=status=1_e_ativo=1 url_escolhida=${entry.url}")
                return@forEachIndexed
            }
            Log.d(TAG, "etapa=aceito idx=$index url_escolhida=${entry.url} order=${entry.order}")
            list.add(entry)
        }
        return list.sortedBy { it.order }
    }

    /** Ordem de prioridade no download: url → dns → server_dns → panel_dns → server */
    private fun resolveServerUrl(o: JsonObject): String? {
        // The first key with a non-blank primitive value wins. A numeric value is used as its
        // string form.
        val candidateKeys = listOf("url", "dns", "server_dns", "panel_dns", "server")
        for (key in candidateKeys) {
            val value = firstString(o, key)
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    private fun finalizeParsed(
        list: List<StreamDnsEntry>,
        origem: String,
    ): List<StreamDnsEntry> {
        Log.d(TAG, "etapa=lista origem=$origem quantidade_servidores=${list.size}")
        list.forEachIndexed { i, entry ->
            Log.d(TAG, "etapa=ordem posicao=${i + 1} order=${entry.order} nome=${entry.name.orEmpty()} url_escolhida=${entry.url.orEmpty()}")
        }
        return list
    }

    private fun readSuccessFlag(root: JsonObject): Boolean? {
        // If "success" is present but is not a primitive, the result is null without checking
        // "ok". Examples: {"ok":0} gives false, {"success":"yes"} gives true, {"success":"maybe"}
        // gives null.
        val successEl = root.get("success") ?: root.get("ok") ?: return null
        return when {
            !successEl.isJsonPrimitive -> null
            successEl.asJsonPrimitive.isBoolean -> successEl.asBoolean
            successEl.asJsonPrimitive.isNumber ->
                successEl.asNumber.toInt() != 0
            successEl.asJsonPrimitive.isString -> {
                when (successEl.asString.trim().lowercase()) {
                    "1", "true", "yes", "ok" -> true
                    "0", "false", "no" -> false
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun readMessage(root: JsonObject): String =
        firstString(root, "message", "detail", "error").orEmpty()

    private fun firstString(
        o: JsonObject,
        vararg keys: String,
    ): String? {
        // Keys are tried in order. A missing key, a non-primitive value or a blank value moves on
        // to the next key.
        for (key in keys) {
            val el = o.get(key) ?: continue
            val value = jsonPrimitiveAsString(el) ?: continue
            if (value.isNotBlank()) return value
        }
        return null
    }

    private fun firstInt(
        o: JsonObject,
        vararg keys: String,
    ): Int? {
        for (key in keys) {
            val el = o.get(key) ?: continue
            // Numbers return through asInt and booleans map to 1 or 0. Strings are first parsed as
            // integers (" 2 " gives 2), then matched against known words ("ativo" gives 1). An
            // unrecognised string moves on to the next key instead of returning.
            when {
                !el.isJsonPrimitive -> Unit
                el.asJsonPrimitive.isNumber -> return el.asJsonPrimitive.asInt
                el.asJsonPrimitive.isBoolean -> return if (el.asBoolean) 1 else 0
                el.asJsonPrimitive.isString -> {
                    val raw = el.asString.trim()
                    raw.toIntOrNull()?.let { return it }
                    when (raw.lowercase()) {
                        "true", "yes", "ok", "ativo", "active" -> return 1
                        "false", "no", "inativo", "inactive" -> return 0
                    }
                }
            }
        }
        return null
    }

    private fun jsonPrimitiveAsString(el: JsonElement?): String? {
        // JSON null and objects are not primitives, so they give null. A boolean becomes "true" or
        // "false".
        val prim = el?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
        return when {
            prim.isString -> prim.asString.trim().takeIf { it.isNotBlank() }
            prim.isNumber -> prim.asString.trim().takeIf { it.isNotBlank() }
            prim.isBoolean -> prim.asBoolean.toString()
            else -> null
        }
    }
}
