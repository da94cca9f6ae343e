/*
 * Encodes text into a ZXing QR BitMatrix with UTF-8 and a one-module margin. It then copies the
 * matrix pixel by pixel into an opaque RGB_565 bitmap, black for set modules and white otherwise.
 * Any exception during encoding or bitmap creation returns null.
 */
package com.zendavex.br.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** QR code em bitmap (ZXing); null para conteúdo vazio ou falha. */
object QrBitmap {
    private const val SIZE_PX = 360

    fun encode(content: String?): Bitmap? {
        if (content.isNullOrBlank()) return null
        return runCatching {
            val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE_PX, SIZE_PX, hints)
            // Matrix dimensions are used instead of SIZE_PX, since the two can differ.
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val row = y * w
                // Row-major layout: pixel (x, y) sits at index y·w + x, the order createBitmap
                // expects.
                for (x in 0 until w) pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.RGB_565)
        }.getOrNull()
    }
}
