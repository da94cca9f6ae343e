package com.zendavex.br.network.automatictest

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.zendavex.br.data.Prefs
import com.zendavex.br.util.DeviceMacHelper

/**
 * Trava local do teste grátis: um teste por aparelho, e os identificadores do aparelho que o painel
 * usa para recusar um segundo teste.
 */
class FreeTrialDeviceGate(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasConsumedTrial(): Boolean = prefs.getBoolean(KEY_CONSUMED, false)

    fun markConsumed() {
        prefs.edit()
            .putBoolean(KEY_CONSUMED, true)
            .putLong(KEY_CONSUMED_AT, System.currentTimeMillis())
            .commit()
    }

    /** mac, android_id e device_id (UUID do app); valores vazios ficam de fora. */
    @SuppressLint("HardwareIds")
    fun deviceParams(): Map<String, Any> {
        val mac = DeviceMacHelper.getMacAddress(appContext).takeIf { it != "00:00:00:00:00:00" }
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        val deviceId = runCatching { Prefs(appContext).deviceId }.getOrNull()
        return buildMap {
            mac?.let { put("mac", it) }
            androidId?.takeIf { it.isNotBlank() }?.let { put("android_id", it) }
            deviceId?.takeIf { it.isNotBlank() }?.let { put("device_id", it) }
        }
    }

    private companion object {
        const val PREFS_NAME = "xplay_tv_free_trial_gate"
        const val KEY_CONSUMED = "trial_consumed"
        const val KEY_CONSUMED_AT = "trial_consumed_at"
    }
}
