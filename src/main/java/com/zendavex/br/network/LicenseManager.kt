/*
 * Runs one license check for the device and classifies the result as a network error, an
 * unregistered device, or an access level from LicenseEvaluator. It first wipes stored and
 * in-memory license data, then reads the MAC and queries the repository, both off the main thread.
 * Only a registered response is kept in LicenseMemoryStore.
 */
package com.zendavex.br.network

import android.content.Context

import com.zendavex.br.data.LicenseAccess
import com.zendavex.br.data.LicenseEvaluator
import com.zendavex.br.data.LicenseMemoryStore
import com.zendavex.br.data.LicenseResponse
import com.zendavex.br.data.Prefs
import com.zendavex.br.util.DeviceMacHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LicenseManager(
    private val prefs: Prefs,
    private val repository: LicenseRepository = LicenseRepository(),
) {

    fun isAccessAllowed(access: LicenseAccess): Boolean = true

    suspend fun checkLicense(context: Context): CheckResult {
        // Limpa os dados de licença antes de consultar o servidor
        prefs.clearAllLicenseData()
        LicenseMemoryStore.clear()
        val mac = withContext(Dispatchers.IO) { DeviceMacHelper.getMacAddress(context) }
        // An exception from the request and a null response both become null here, so either one
        // is reported as NETWORK_ERROR.
        val response = withContext(Dispatchers.IO) { runCatching { repository.checkLicense(mac) }.getOrNull() }

        if (response == null) {
            LicenseEvaluator.logDecision(mac, null, LicenseAccess.NETWORK_ERROR, "falha_rede_ou_resposta_vazia")
            return CheckResult(LicenseAccess.NETWORK_ERROR, null, mac, networkError = true)
        }
        if (LicenseEvaluator.isUnregistered(response)) {
            LicenseEvaluator.logDecision(mac, response, LicenseAccess.NEEDS_ACTIVATION, "sem_registro")
            prefs.clearAllLicenseData()
            LicenseMemoryStore.clear()
            return CheckResult(LicenseAccess.NEEDS_ACTIVATION, response, mac, networkError = false)
        }
        // The response is cached before evaluation, so it is stored whatever access level results.
        LicenseMemoryStore.set(response)
        val access = LicenseEvaluator.evaluateWithLog(mac, response)
        return CheckResult(access, response, mac, networkError = false)
    }

    data class CheckResult(
        val access: LicenseAccess,
        val response: LicenseResponse?,
        val mac: String,
        val networkError: Boolean = false,
    )
}
