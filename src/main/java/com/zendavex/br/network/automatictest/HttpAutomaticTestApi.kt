/*
 * Loads the automatic-test config from the panel by trying each path in ENDPOINT_PATHS against the
 * normalized base URL, sending the app key and version as headers. A 404 moves on to the next
 * path. Any other non-success status throws IOException. A successful body goes through
 * AutomaticTestConfigDto.fromJson. A failed parse, or no path answering, yields a
 * default-constructed AutomaticTestConfigDto.
 */
package com.zendavex.br.network.automatictest

import android.util.Log
import com.zendavex.br.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lê a configuração do teste automático no painel (PANEL_BASE_URL).
 * Falha de rede lança IOException; sem endpoint ou com corpo inválido devolve uma config desabilitada.
 */
class HttpAutomaticTestApi(
    private val http: OkHttpClient = defaultClient(),
    private val baseUrl: String = BuildConfig.PANEL_BASE_URL,
    private val appKey: String = BuildConfig.APP_KEY,
) : AutomaticTestApi {

    override fun fetchConfig(): AutomaticTestConfigDto {
        // Leaves exactly one trailing slash, so " base//" and "base" both become "base/", and
        // appending a path never doubles or drops the slash.
        val root = baseUrl.trim().trimEnd('/') + "/"
        for (path in ENDPOINT_PATHS) {
            val request = Request.Builder()
                .url(root + path)
                .get()
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .header("X-App-Key", appKey)
                .header("X-App-Version", BuildConfig.VERSION_NAME)
                .build()
            // use closes the response on every exit from the lambda, including the early return
            // and the thrown IOException.
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.code == 404) {
                    Log.d(TAG, "sem endpoint path=$path")
                    // return@use only leaves this lambda, so the loop goes on to the next path;
                    // with one path listed, a 404 ends at the default config below.
                    return@use
                }
                // A non-404 error such as 500 throws at once, without trying any remaining path.
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} path=$path")
                val dto = AutomaticTestConfigDto.fromJson(body)
                Log.i(TAG, "config path=$path pronta=${dto?.isReady() == true}")
                return dto ?: AutomaticTestConfigDto()
            }
        }
        return AutomaticTestConfigDto()
    }

    companion object {
        private const val TAG = "FreeTrial"
        private val ENDPOINT_PATHS = listOf("automatic-test")

        /**
         * Used as the constructor default, so each instance built without a client gets its own
         * OkHttpClient.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
    }
}
