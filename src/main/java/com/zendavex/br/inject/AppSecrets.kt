/*
 * Exposes five configuration getters as static methods callable from Java, each returning what the
 * matching SecureConfig call returns.
 */
package com.zendavex.br.inject

/**
 * Delega para [SecureConfig].
 */
object AppSecrets {
    @JvmStatic
    fun panelBaseUrl(): String = SecureConfig.panelBaseUrl()

    @JvmStatic
    fun gamesApiBaseUrl(): String = SecureConfig.gamesApiBaseUrl()

    @JvmStatic
    fun appKey(): String = SecureConfig.appKey()

    @JvmStatic
    fun licenseApiUrl(): String = SecureConfig.licenseApiUrl()

    @JvmStatic
    fun streamDnsApiUrl(): String = SecureConfig.streamDnsApiUrl()
}
