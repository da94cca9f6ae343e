/*
 * Fetches the latest update descriptor from a panel over HTTP by trying a fixed list of endpoint
 * paths in order and returning the first valid DTO. Each path goes through fetchFromPath, which
 * sends a GET with the app key and build version headers and drops 404, non-2xx and blank replies.
 * It then passes the body to parseBody to unwrap and map the JSON. An exception on one path is
 * logged and the next path is tried, and null means no path gave a usable update.
 */
package com.zendavex.br.network.ota

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zendavex.br.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class HttpAppUpdateApi(
    private val http: OkHttpClient = defaultClient(),
    private val gson: Gson = Gson(),
    private val baseUrl: String = BuildConfig.PANEL_BASE_URL,
    private val appKey: String = BuildConfig.APP_KEY,
) : AppUpdateApi {
    override fun fetchLatestUpdate(): AppUpdateDto? {
        // The first path that gives a valid DTO wins, and later paths are never contacted.
        for (path in ENDPOINT_PATHS) {
            runCatching { fetchFromPath(path) }
                .onFailure { e ->
                    Log.w(TAG, "ota skip path=$path msg=${e.message}")
                }
                .getOrNull()
                ?.let { dto ->
                    Log.i(TAG, "$path version=${dto.version}")
                    return dto
                }
        }
        Log.w(TAG, "ota: nenhuma atualizacao ativa no painel")
        return null
    }

    private fun fetchFromPath(path: String): AppUpdateDto? {
        val url = endpoint(baseUrl, path)
        val request =
            Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("X-App-Key", appKey)
                .header("X-Package", "")
                .header("X-App-Version", BuildConfig.VERSION_NAME)
                .header("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
                .build()

        // use closes the response on every early return.
        http.newCall(request).execute().use { response ->
            val code = response.code
            // The body is read before the status checks, and a null body becomes an empty string.
            val body = response.body?.string().orEmpty()
            when {
                code == 404 -> {
                    Log.d(TAG, path)
                    return null
                }
                !response.isSuccessful -> {
                    Log.w(TAG, "$code path=$path")
                    return null
                }
                body.isBlank() -> return null
            }
            // A DTO that fails isValid is logged and returns null, so fetchLatestUpdate moves on
            // to the next path.
            val dto = parseBody(body) ?: return null
            // Payload inválido: tratar como HTTP 404.
            return dto.takeIf { it.isValid() }.also { valid ->
                if (valid == null) {
                    Log.w(TAG, "ota payload invalido path=$path version=${dto.version} status=${dto.status}")
                }
            }
        }
    }

    private fun parseBody(body: String): AppUpdateDto? {
        val root = runCatching { JsonParser.parseString(body) }.getOrNull() ?: return null
        if (!root.isJsonObject) return null
        val obj = root.asJsonObject
        // Any exception thrown while reading these fields reaches the runCatching in
        // fetchLatestUpdate, and that path is skipped.
        if (obj.has("error") && obj["error"].asBoolean) return null

        // Fields at the top level take priority. Otherwise the first of data, update or result
        // that is an object is used, so {"data":{"version":"2.1"}} maps the inner object.
        val payload =
            when {
                obj.has("version") || obj.has("apkUrl") || obj.has("apk_url") ->
                    obj
                obj.has("data") && obj["data"].isJsonObject ->
                    obj.getAsJsonObject("data")
                obj.has("update") && obj["update"].isJsonObject ->
                    obj.getAsJsonObject("update")
                obj.has("result") && obj["result"].isJsonObject ->
                    obj.getAsJsonObject("result")
                else -> obj
            }
        // A Gson mapping failure yields null, not an exception.
        return runCatching { gson.fromJson(payload, AppUpdateDto::class.java) }.getOrNull()
    }

    private fun endpoint(
        base: String,
        path: String,
    ): String {
        // This joins with exactly one slash, so base "host/api/" with path "/app-update" becomes
        // "host/api/app-update".
        val root = base.trim().trimEnd('/') + "/"
        return root + path.trimStart('/')
    }

    companion object {
        private const val TAG = "HttpAppUpdateApi"
        private val ENDPOINT_PATHS = listOf(
            "tv-app-update",
            "tv-app-update.php",
            "app-update",
            "app-update.php",
        )

        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
    }
}
