/*
 * Requests one-time free-trial credentials for this device. It fetches the panel config remotely,
 * with a SharedPreferences JSON cache as a fallback in some paths, merges the device parameters
 * into it and hands it to the executor. A mutex serializes requests. The device gate is checked
 * both before and after the config fetch. It is marked consumed on success, or when a failure
 * message matches an already-used phrase. getInstance gives one process-wide manager, so the
 * in-memory config cache is shared.
 */
package com.zendavex.br.network.automatictest

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Fluxo FreeTrial no app:
 * 1. "Solicitar Teste": syncConfig remoto -> executa URL do painel (MAC/device params).
 * 2. MAC ja liberado / limite atingido -> marca trava local e bloqueia novas tentativas.
 * 3. MAC ja utilizado -> "Este dispositivo ja utilizou o teste gratuito."
 * 4. Geracao/rede: "Falha ao gerar teste gratis. Tente novamente."
 * 5. Sem URL remota: "Teste gratis indisponivel no momento"
 */
class AutomaticTestManager(
    context: Context,
    private val remoteApi: AutomaticTestApi = HttpAutomaticTestApi(),
    private val executor: AutomaticTestExecutor = AutomaticTestExecutor.instance,
    private val gson: Gson = Gson(),
    private val deviceGate: FreeTrialDeviceGate = FreeTrialDeviceGate(context),
) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Two concurrent requests cannot both pass the consumed check: the second waits, then sees the
     * mark set by the first.
     */
    private val requestMutex = Mutex()

    /**
     * In-memory copy of the config, filled by cacheConfig or lazily from prefs by getCachedConfig.
     */
    @Volatile
    private var cachedConfig: AutomaticTestConfigDto? = null

    fun hasUsedFreeTrialOnThisDevice(): Boolean = deviceGate.hasConsumedTrial()

    fun markFreeTrialUsedOnThisDevice() {
        deviceGate.markConsumed()
    }

    /**
     * Returns the memory copy first. Otherwise it parses the stored JSON, drops parse errors and
     * configs without a valid URL, and memoizes the result. A rejected stored entry is parsed
     * again on every call.
     */
    fun getCachedConfig(): AutomaticTestConfigDto? {
        cachedConfig?.let { return it }
        val raw = prefs.getString(KEY_CACHE_JSON, null) ?: return null
        return runCatching { AutomaticTestConfigDto.fromJson(raw) }
            .getOrNull()
            ?.takeIf { it.hasValidUrl() }
            ?.also { cachedConfig = it }
    }

    /**
     * With preferRemote false, only the cache is read. A remote success is cached and returned. A
     * remote null with no exception returns null without consulting the cache.
     */
    suspend fun syncConfig(
        preferRemote: Boolean = true,
        allowStaleCache: Boolean = true,
    ): AutomaticTestConfigDto? = withContext(Dispatchers.IO) {
        if (preferRemote) {
            val remote = runCatching { remoteApi.fetchConfig() }
            remote.getOrNull()?.let { cacheConfig(it); return@withContext it }
            // Strict mode: the remote error is rethrown to the caller instead of falling back to a
            // possibly outdated URL.
            if (!allowStaleCache) {
                Log.w(TAG, "config remota falhou; cache antigo ignorado no pedido de teste")
                remote.exceptionOrNull()?.let { throw it }
                return@withContext null
            }
            // Only an actual fetch failure falls back to the cache; a successful null result does
            // not.
            if (remote.isFailure) return@withContext getCachedConfig()
            return@withContext null
        }
        getCachedConfig()
    }

    suspend fun requestFreeTrialCredentials(
        preferRemote: Boolean = true,
    ): Result<AutomaticTestCredentials> = withContext(Dispatchers.IO) {
        requestMutex.withLock {
            if (deviceGate.hasConsumedTrial()) {
                return@withLock Result.failure(FreeTrialAlreadyUsedException())
            }
            // allowStaleCache = false means a thrown fetch error becomes MSG_NETWORK, and a null
            // config becomes MSG_UNAVAILABLE.
            val config = runCatching { syncConfig(preferRemote, allowStaleCache = false) }
                .getOrElse { throwable ->
                    Log.e(TAG, "syncConfig failed", throwable)
                    return@withLock Result.failure(
                        IllegalStateException(MSG_NETWORK, throwable),
                    )
                }
                ?: return@withLock Result.failure(IllegalStateException(AutomaticTestManager.MSG_UNAVAILABLE))

            if (!config.isReady()) {
                return@withLock Result.failure(IllegalStateException(AutomaticTestManager.MSG_UNAVAILABLE))
            }

            Log.i(
                TAG,
                "usando url remota do painel: ${config.url} method=${config.method}",
            )

            // Checked again after the fetch, because markFreeTrialUsedOnThisDevice can set the
            // gate without taking the mutex.
            if (deviceGate.hasConsumedTrial()) {
                return@withLock Result.failure(FreeTrialAlreadyUsedException())
            }

            // Device parameters win on key clashes. For example, panel {mac=x, a=1} plus device
            // {mac=y} gives {mac=y, a=1}.
            val withDeviceParams = config.copy(
                parameters = mergeParameters(config.parameters, deviceGate.deviceParams()),
            )
            val result = executor.execute(withDeviceParams)
            result.onSuccess {
                deviceGate.markConsumed()
            }.onFailure { throwable ->
                if (looksLikeAlreadyUsed(throwable.message)) {
                    deviceGate.markConsumed()
                    val message = throwable.message?.trim().orEmpty()
                        .ifBlank { FreeTrialAlreadyUsedException.DEFAULT_MESSAGE }
                    return@withLock Result.failure(FreeTrialAlreadyUsedException(message))
                }
            }
            result
        }
    }

    private fun mergeParameters(
        base: Map<String, Any>?,
        device: Map<String, Any>,
    ): Map<String, Any> = buildMap {
        base?.let { putAll(it) }
        device.forEach { (key, value) -> put(key, value) }
    }

    /**
     * Case-insensitive substring search. "Device ALREADY registered" lowercases to contain "device
     * already", so it returns true.
     */
    private fun looksLikeAlreadyUsed(message: String?): Boolean {
        val normalized = message?.lowercase(Locale.ROOT).orEmpty()
        if (normalized.isBlank()) return false
        return ALREADY_USED_HINTS.any { hint -> normalized.contains(hint) }
    }

    /**
     * Memory is updated before the asynchronous apply(), so readers see the new config at once.
     */
    private fun cacheConfig(config: AutomaticTestConfigDto) {
        cachedConfig = config
        prefs.edit().putString(KEY_CACHE_JSON, gson.toJson(config)).apply()
    }

    companion object {
        private const val TAG = "FreeTrial"
        private const val PREFS_NAME = "xplay_tv_automatic_test"
        private const val KEY_CACHE_JSON = "config_json"
        const val MSG_NETWORK = "Falha ao gerar teste gratis. Tente novamente."
        const val MSG_UNAVAILABLE = "Teste gratis indisponivel no momento"

        /**
         * Lowercase phrases matched by looksLikeAlreadyUsed, with and without accents. Short ones
         * like "limite" match any message containing them.
         */
        private val ALREADY_USED_HINTS = listOf(
            "já utilizou",
            "ja utilizou",
            "já usou",
            "ja usou",
            "already used",
            "already claimed",
            "device already",
            "teste já",
            "teste ja",
            "trial already",
            "mac already",
            "dispositivo já",
            "dispositivo ja",
            "já existe",
            "ja existe",
            "já liberado",
            "ja liberado",
            "limite",
            "apenas um teste",
            "somente um teste",
        )

        @Volatile
        private var instance: AutomaticTestManager? = null

        /**
         * Double-checked locking; only the first caller's context is used to build the instance.
         */
        fun getInstance(context: Context): AutomaticTestManager =
            instance ?: synchronized(this) {
                instance ?: AutomaticTestManager(context.applicationContext).also { instance = it }
            }
    }
}
