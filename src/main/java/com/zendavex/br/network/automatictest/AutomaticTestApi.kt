package com.zendavex.br.network.automatictest

/**
 * Busca a configuração remota do teste automático.
 */
interface AutomaticTestApi {

    /**
     * Always returns a config. Check isReady() before using the target.
     */
    fun fetchConfig(): AutomaticTestConfigDto
}
