/*
 * Supplies the latest update record, which AppUpdateManager fetches and caches; it may return
 * null.
 */
package com.zendavex.br.network.ota

interface AppUpdateApi {
    fun fetchLatestUpdate(): AppUpdateDto?
}
