/*
 * Performs a blocking GET against the license endpoint, with the MAC as a query parameter, and
 * parses the JSON body into LicenseResponse. LicenseManager calls it on the IO dispatcher and
 * turns any thrown IOException into a network error.
 */
package com.zendavex.br.network

import com.google.gson.Gson
import com.zendavex.br.BuildConfig
import com.zendavex.br.data.LicenseResponse

import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

class LicenseRepository(
    private val http: OkHttpClient = defaultClient(),
    private val gson: Gson = Gson(),
) {
    /**
     * Consulta a licença pelo MAC; retorna null em erro HTTP, corpo vazio ou JSON inválido.
     */
    @Throws(IOException::class)
    fun checkLicense(mac: String): LicenseResponse? {
        // The MAC is percent-encoded, so aa:bb becomes aa%3Abb in the query.
        val encoded = URLEncoder.encode(mac, StandardCharsets.UTF_8.name())
        // Dropping trailing slashes keeps the query directly after the path, as in base?mac=x
        // rather than base/?mac=x.
        val base = BuildConfig.LICENSE_API_URL.trimEnd('/')
        val url = "$base?mac=$encoded"
        val req = Request.Builder()
            .url(url)
            .get()
            .build()
        // use closes the response on every return path.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val bodyStr = resp.body?.string().orEmpty()
            if (bodyStr.isBlank()) return null
            return runCatching { gson.fromJson(bodyStr, LicenseResponse::class.java) }.getOrNull()
        }
    }

    companion object {
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}
