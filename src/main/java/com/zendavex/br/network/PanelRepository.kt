/*
 * Talks to a panel endpoint: it registers a device's public key and fetches app info, each as a
 * blocking form POST to api.php under the given base URL, carrying the build's app key. Each
 * response body is decrypted by PanelCrypto, then parsed by Gson into AppInfoModel.
 */
package com.zendavex.br.network

import com.google.gson.Gson
import com.zendavex.br.BuildConfig
import com.zendavex.br.data.AppInfoModel
import com.zendavex.br.inject.NoticeBannerController
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class PanelRepository(
    private val http: OkHttpClient = defaultClient(),
    private val gson: Gson = Gson()
) {

    /**
     * Retorna true apenas quando o painel respondeu sem erro.
     */
    fun registerDevice(baseUrl: String, deviceId: String, publicKeyB64: String): Boolean {
        // normBase turns a base of "x/panel" or " x/panel/ " into "x/panel/api.php"; a blank base
        // leaves just "api.php", which OkHttp's url() rejects with IllegalArgumentException.
        val u = normBase(baseUrl) + "api.php"
        val body = FormBody.Builder()
            .add("action", "register_device")
            .add("device", deviceId)
            .add("pub", publicKeyB64)
            .add("app_key", BuildConfig.APP_KEY)
            .build()

        val req = Request.Builder().url(u).post(body).build()
        // execute() blocks the calling thread and its network exceptions are not caught here; use
        // closes the response on every return.
        http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return false
            val json = response.body?.string().orEmpty()
            val payload = PanelCrypto.decryptHybridResponse(json)
            val data = runCatching { gson.fromJson(payload, AppInfoModel::class.java) }.getOrNull()
            // After a non-2xx status has already returned false, only an error flag of exactly
            // true makes this false.
            return data?.error != true
        }
    }

    fun fetchAppInfo(baseUrl: String, deviceId: String, versionCode: Int, versionName: String): AppInfoModel? {
        val u = normBase(baseUrl) + "api.php"
        val body = FormBody.Builder()
            .add("action", "app_info")
            .add("pkg", "com.zendavex.br")
            .add("ver_code", versionCode.toString())
            .add("ver_name", versionName)
            .add("device", deviceId)
            .add("app_key", BuildConfig.APP_KEY)
            .build()

        val req = Request.Builder().url(u).post(body).build()
        http.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return null
            val json = response.body?.string().orEmpty()
            val payload = PanelCrypto.decryptHybridResponse(json)
            // The banner controller gets the decrypted payload before parsing, so it sees it even
            // when the parse below fails and null is returned.
            NoticeBannerController.captureFromRawJson(payload)
            return runCatching { gson.fromJson(payload, AppInfoModel::class.java) }.getOrNull()
        }
    }

    private fun normBase(base: String): String {
        val t = base.trim()
        return if (t.isEmpty()) "" else (if (t.endsWith("/")) t else "$t/")
    }

    companion object {
        /**
         * 20 seconds to connect, 30 seconds each for reads and writes.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
