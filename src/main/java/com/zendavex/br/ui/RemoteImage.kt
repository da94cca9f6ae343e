/*
 * Downloads an http(s) URL on the IO dispatcher and decodes it into a Bitmap. The decode is
 * downsampled so the image's larger side ends up no larger than the screen's larger side. Non-http
 * URLs, non-2xx responses and any exception return null. The connection is disconnected after the
 * attempt in every case.
 */
package com.zendavex.br.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** Baixa uma imagem remota (logo/fundo da marca), reduzida ao tamanho da tela. */
object RemoteImage {

    suspend fun fetch(context: Context, url: String?): Bitmap? {
        if (url.isNullOrBlank() || !url.startsWith("http", ignoreCase = true)) return null
        val dm = context.resources.displayMetrics
        // The floor of 320 keeps very small display metrics from forcing heavy downsampling.
        val maxEdge = maxOf(dm.widthPixels, dm.heightPixels).coerceAtLeast(320)
        return withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            runCatching {
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6_000
                    readTimeout = 8_000
                    instanceFollowRedirects = true
                }
                // return@runCatching leaves only the runCatching block, so the disconnect in also
                // still runs.
                if (conn!!.responseCode !in 200..299) return@runCatching null
                val bytes = conn!!.inputStream.use { it.readBytes() }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This pass reads only the dimensions into bounds and allocates no pixels.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Halves until the larger side fits the screen's larger side.
                var sample = 1
                // Example: a 4000x2250 image on a 1920x1080 screen. 4000 and 2000 both exceed
                // 1920, while 1000 fits, so sample is 4 and the decode is about 1000x562. If the
                // bounds pass fails, outWidth is -1 and sample stays 1.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxEdge) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull().also { runCatching { conn?.disconnect() } }
        }
    }
}
