/*
 * Returns a MAC string, trying network interfaces first, then Wi-Fi connection info, then an
 * all-zero fallback, so a value is always returned. Interfaces are ranked by name prefix, and the
 * first that is up, not loopback and has a hardware address wins.
 */
package com.zendavex.br.util

import android.content.Context
import android.net.wifi.WifiManager
import java.net.NetworkInterface

/**
 * Endereço MAC do aparelho.
 * Prefere a interface cabeada quando disponível.
 */
object DeviceMacHelper {

    fun getMacAddress(context: Context): String {
        // Wi-Fi info is only consulted when no interface gives an address.
        readFromNetworkInterfaces()?.let { return it }

        @Suppress("DEPRECATION")
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val mac = wifi.connectionInfo?.macAddress
            // This exact value is treated like a missing address.
            if (!mac.isNullOrBlank() && mac != "02:00:00:00:00:00") {
                return normalizeMac(mac)
            }
        } catch (_: Exception) {
        }

        // Reached when neither source yields an address; the function never returns null.
        return "00:00:00:00:00:00"
    }

    private fun readFromNetworkInterfaces(): String? {
        return try {
            val preferred = listOf("eth0", "wlan0", "en0", "enp")
            NetworkInterface.getNetworkInterfaces().toList()
                .sortedBy { nif ->
                    val name = nif.name.lowercase()
                    // Rank is the index of the first matching prefix, e.g. "eth0" gives 0 and
                    // "enp3s0" gives 3; unmatched names get 4. sortedBy is stable, so ties keep
                    // enumeration order.
                    preferred.indexOfFirst { name.startsWith(it) }
                        .let { if (it < 0) preferred.size else it }
                }
                .firstNotNullOfOrNull { nif ->
                    if (nif.isLoopback || !nif.isUp) return@firstNotNullOfOrNull null
                    val bytes: ByteArray? = nif.hardwareAddress
                    if (bytes == null || bytes.isEmpty()) return@firstNotNullOfOrNull null
                    formatMac(bytes)
                }
        } catch (_: Exception) {
            // Any exception here yields null, so the Wi-Fi fallback still runs.
            null
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, e.g. bytes 0x0A and -1 give "0A:FF".
     */
    private fun formatMac(bytes: ByteArray): String =
        bytes.joinToString(":") { "%02X".format(it) }

    private fun normalizeMac(value: String): String =
        value.trim().uppercase()
}
