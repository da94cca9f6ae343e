/*
 * Requests free-trial credentials from a configured endpoint over GET or POST and wraps the
 * outcome in a Result. execute validates the config, orders the two methods through resolveMethods
 * and calls performRequest for each in turn. performRequest builds a fresh OkHttp client per call,
 * adds query parameters, headers and, for POST, a form body, then returns the status, body and
 * final URL. A parsed body with a 2xx status ends in success. A 405 or a thrown error on the first
 * method moves to the other one, and any other outcome fails at once with a message from
 * buildFailureMessage.
 */
package com.zendavex.br.network.automatictest

import android.util.Log
import com.google.gson.JsonParser
import com.zendavex.br.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Executa o teste gratis via GET ou POST, tentando o outro metodo como fallback.
 */
class AutomaticTestExecutor(
    private val appKey: String = BuildConfig.APP_KEY
) {

    /**
     * httpCode 0 marks a request that threw instead of answering, and finalUrl is the URL reached
     * after redirects.
     */
    data class HttpResponse(
        val httpCode: Int,
        val body: String,
        val finalUrl: String = ""
    )

    /**
     * Stops at the first decisive outcome; for example, with method "GET", a 405 from GET falls
     * back to POST, and a 500 from POST then fails with the server's message.
     */
    fun execute(config: AutomaticTestConfigDto): Result<AutomaticTestCredentials> {
        if (!config.isReady()) {
            return Result.failure(IllegalStateException("Teste gratis indisponivel no momento"))
        }

        val methods = resolveMethods(config.method)
        var lastHttp: HttpResponse? = null

        methods.forEachIndexed { index, method ->
            val response = try {
                performRequest(config, method)
            } catch (error: Throwable) {
                Log.w(TAG, "request $method failed: ${error.message}")
                // An error on the last method is returned as thrown, not wrapped in a message.
                if (index == methods.lastIndex) {
                    return Result.failure(error)
                }
                lastHttp = HttpResponse(httpCode = 0, body = error.message.orEmpty())
                return@forEachIndexed
            }

            lastHttp = response
            val credentials = AutomaticTestCredentialsParser.parse(response.body)
            // Both checks must pass, so a body with credentials under a 4xx status still fails.
            if (credentials != null && response.httpCode in SUCCESS_HTTP_CODES) {
                Log.i(TAG, "credentials ok via $method")
                return Result.success(credentials)
            }

            // Only 405 triggers the fallback; any other status fails without trying the second
            // method.
            if (response.httpCode == 405 && index < methods.lastIndex) {
                Log.i(TAG, "HTTP 405 em $method — tentando fallback")
                return@forEachIndexed
            }

            return Result.failure(
                IllegalStateException(buildFailureMessage(response.httpCode, response.body))
            )
        }

        return Result.failure(
            IllegalStateException(buildFailureMessage(lastHttp?.httpCode ?: 0, lastHttp?.body.orEmpty()))
        )
    }

    private fun performRequest(config: AutomaticTestConfigDto, method: String): HttpResponse {
        val normalizedMethod = method.trim().uppercase()
        if (normalizedMethod !in SUPPORTED_METHODS) {
            throw IllegalStateException("Método HTTP inválido.")
        }

        // Timeout is clamped to 1..300 seconds, and the connect timeout is capped at 10; for
        // example, 60 gives connect 10 and read and write 60, and 0 gives 1 for all three.
        val timeoutSeconds = config.timeout.coerceIn(1, 300)
        val client = OkHttpClient.Builder()
            .connectTimeout(minOf(10, timeoutSeconds).toLong(), TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

        val headers = config.headers.orEmpty()
            .filterKeys { it.isNotBlank() }

        val parameters = config.parameters.orEmpty()
        val token = config.token?.trim().orEmpty()

        var url = normalizeTrialUrl(config.url.orEmpty())
        // Parameters go into the query string for both methods, and for POST they are also sent
        // again as the form body.
        if (parameters.isNotEmpty()) {
            url = appendQueryParameters(url, parameters)
        }

        Log.i(TAG, "$normalizedMethod trial → $url")

        val requestBuilder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")

        var tokenApplied = false
        var appKeyApplied = false
        // A configured Authorization or X-App-Key header, matched in any case, stops the default
        // one from being added below; header() replaces earlier values with the same name.
        headers.forEach { (key, value) ->
            if (key.equals("authorization", ignoreCase = true)) {
                tokenApplied = true
            }
            if (key.equals("X-App-Key", ignoreCase = true)) {
                appKeyApplied = true
            }
            requestBuilder.header(key, value)
        }

        if (token.isNotEmpty() && !tokenApplied) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        if (appKey.isNotBlank() && !appKeyApplied) {
            requestBuilder.header("X-App-Key", appKey)
        }

        // Takes the first listed key with a non-empty value other than "unknown-device", so "mac"
        // wins over "mac_address".
        val macAddress = firstParam(parameters, "mac", "mac_address", "macaddress")
        val deviceId = firstParam(
            parameters,
            "android_id",
            "androidId",
            "device",
            "device_id",
            "serial",
            "app_device_id",
            "uuid"
        )
        if (macAddress.isNotBlank()) {
            requestBuilder.header("X-Device-Mac", macAddress)
        }
        if (deviceId.isNotBlank()) {
            requestBuilder.header("X-Device-Id", deviceId)
        }

        if (normalizedMethod == "POST") {
            val formBody = FormBody.Builder().apply {
                parameters.forEach { (key, value) ->
                    if (key.isNotBlank()) {
                        add(key, value.toString())
                    }
                }
            }
            requestBuilder.post(formBody.build())
        } else {
            requestBuilder.get()
        }

        // execute() blocks the calling thread until the response arrives, and use closes the
        // response after the body has been read in full.
        client.newCall(requestBuilder.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            Log.i(
                TAG,
                "trial HTTP ${response.code} final=${response.request.url}"
            )
            return HttpResponse(
                httpCode = response.code,
                body = body,
                finalUrl = response.request.url.toString()
            )
        }
    }

    private fun resolveMethods(method: String?): List<String> {
        // A null or blank method defaults to POST first; any other unknown value, such as "PUT",
        // also yields POST then GET.
        val normalized = method?.trim()?.uppercase()?.ifBlank { "POST" } ?: "POST"
        return when (normalized) {
            "GET" -> listOf("GET", "POST")
            "POST" -> listOf("POST", "GET")
            else -> if (method!!.trim().uppercase() == "GET") listOf("GET", "POST") else listOf("POST", "GET")
        }
    }

    private fun buildFailureMessage(httpCode: Int, body: String): String {
        // A message found in the body takes priority over the generic text chosen from the status
        // code.
        val serverMessage = extractServerMessage(body)
        if (serverMessage.isNotBlank()) {
            return serverMessage
        }

        return when {
            httpCode == 405 -> "A API de teste nao aceita este metodo HTTP."
            httpCode > 0 -> "Teste HTTP $httpCode"
            else -> "Resposta da API de teste invalida."
        }
    }

    private fun extractServerMessage(body: String): String {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) {
            return ""
        }
        // For a JSON object this picks the first primitive among reply, message, error and detail
        // that is not empty, "true" or "false"; for example, {"error":true,"message":"Expired"}
        // gives "Expired".
        val parsed = runCatching {
            val root = JsonParser.parseString(trimmed).asJsonObject
            listOf("reply", "message", "error", "detail")
                .asSequence()
                .mapNotNull { key ->
                    root.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                }
                .firstOrNull { it.isNotEmpty() && it != "true" && it != "false" }
                .orEmpty()
        }.getOrDefault("")
        // A body that is not a JSON object, or that holds none of these keys, falls back to its
        // first 300 characters.
        return parsed.ifBlank { trimmed.take(300) }
    }

    private fun normalizeTrialUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) {
            return trimmed
        }
        val parsed = trimmed.toHttpUrlOrNull() ?: return trimmed
        if (parsed.encodedPath.endsWith("/")) {
            return trimmed
        }
        if (parsed.encodedPath.contains("/api/")) {
            return parsed.newBuilder()
                .encodedPath(parsed.encodedPath.trimEnd('/') + "/")
                .build()
                .toString()
        }
        return trimmed
    }

    private fun appendQueryParameters(url: String, parameters: Map<String, Any>): String {
        // An unparseable URL is returned without the parameters.
        val httpUrl = url.toHttpUrlOrNull() ?: return url
        val builder = httpUrl.newBuilder()
        parameters.forEach { (key, value) ->
            if (key.isNotBlank()) {
                builder.addQueryParameter(key, value.toString())
            }
        }
        return builder.build().toString()
    }

    private fun firstParam(parameters: Map<String, Any>, vararg keys: String): String {
        keys.forEach { key ->
            val value = parameters[key]?.toString()?.trim().orEmpty()
            if (value.isNotEmpty() && !value.equals("unknown-device", ignoreCase = true)) {
                return value
            }
        }
        return ""
    }

    companion object {
        private const val TAG = "FreeTrial"
        private val SUPPORTED_METHODS = setOf("GET", "POST")
        private val SUCCESS_HTTP_CODES = 200..299

        /**
         * Each access builds a new executor, so no instance is shared.
         */
        val instance: AutomaticTestExecutor
            get() = AutomaticTestExecutor()
    }
}
