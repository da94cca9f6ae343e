package com.zendavex.br.data

/**
 * Cache apenas em memória da resposta da API de licença.
 * Nunca grava em SharedPreferences.
 */
object LicenseMemoryStore {

    /**
     * Volatile so a response set on one thread is visible to readers on other threads.
     */
    @Volatile
    private var lastResponse: LicenseResponse? = null

    fun set(response: LicenseResponse?) {
        lastResponse = response
    }

    fun get(): LicenseResponse? = lastResponse

    fun clear() {
        lastResponse = null
    }
}
