/*
 * Decides whether to offer an app update by fetching the latest record from an AppUpdateApi and
 * comparing it with the installed version. The record is kept in memory and as JSON in private
 * SharedPreferences. Remote sync runs on the IO dispatcher, and a failed or null fetch falls back
 * to the cached copy. Offer decisions compare version names through AppUpdateVersion and honour
 * one stored dismissed version, which is cleared when a different remote version arrives. A
 * process-wide instance is available through getInstance.
 */
package com.zendavex.br.network.ota

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.zendavex.br.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cache JSON local (SharedPreferences).
 */
class AppUpdateManager(
    context: Context,
    private val remoteApi: AppUpdateApi = HttpAppUpdateApi(),
    private val gson: Gson = Gson(),
) {
    private val appContext = context.applicationContext

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * In-memory copy of the last update, set by cacheUpdate or lazily from prefs; volatile so
     * other threads see the latest write.
     */
    @Volatile
    private var cachedUpdate: AppUpdateDto? = null

    /**
     * Returns the memory copy first. Otherwise it parses the stored JSON, keeps a successful parse
     * in memory, and yields null when the JSON is missing or unparseable.
     */
    fun getCachedUpdate(): AppUpdateDto? {
        cachedUpdate?.let { return it }
        val json = prefs.getString(KEY_CACHE_JSON, null) ?: return null
        return runCatching { gson.fromJson(json, AppUpdateDto::class.java) }
            .getOrNull()
            ?.also { cachedUpdate = it }
    }

    /**
     * Uses the flags overload of getPackageInfo on API 33 and later; any exception or a blank name
     * falls back to the build-time version name.
     */
    fun getInstalledVersionName(): String {
        return runCatching {
            val pm = appContext.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(appContext.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(appContext.packageName, 0)
            }
            info.versionName?.trim().orEmpty()
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: BuildConfig.VERSION_NAME
    }

    /**
     * longVersionCode exists only from API 28, so older devices widen the int versionCode; any
     * exception returns the build-time code.
     */
    fun getInstalledVersionCode(): Long {
        return runCatching {
            val pm = appContext.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(appContext.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(appContext.packageName, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        }.getOrElse { BuildConfig.VERSION_CODE.toLong() }
    }

    /**
     * Offers the update when the remote name is newer or the installed name is below
     * minimumVersion; forceUpdate then skips the dismissal checks. Example, remote newer and not
     * forced: a stored dismissal equal to the remote version gives false, while a dismissal of any
     * other version is cleared and gives true.
     */
    fun shouldOfferUpdate(update: AppUpdateDto): Boolean {
        if (!update.isValid()) {
            Log.d(TAG, "shouldOffer=false invalid")
            return false
        }
        val installedName = getInstalledVersionName()
        val installedCode = getInstalledVersionCode()
        // Installed and remote codes feed only the log line, never the result.
        val remoteCode = update.versionCode?.toLong()
        val newerByName = AppUpdateVersion.isNewer(update.version, installedName)
        val belowMin = AppUpdateVersion.isBelowMinimum(installedName, update.minimumVersion)
        // A comparação por versionCode não entra na decisão.
        val newerByCode = false
        val newer = newerByName || belowMin || newerByCode
        Log.i(
            TAG,
            "shouldOffer installed=$installedName/$installedCode remote=${update.version}/$remoteCode " +
                "newerName=$newerByName belowMin=$belowMin newerCode=$newerByCode -> $newer",
        )
        if (!newer) return false
        if (update.forceUpdate) return true
        // A dismissal saved for another version no longer applies, so it is removed before the
        // update is offered.
        val dismissedVer = prefs.getString(KEY_DISMISSED_VERSION, null)?.trim().orEmpty()
        val versionChanged = dismissedVer.isNotEmpty() &&
            AppUpdateVersion.compare(dismissedVer, update.version?.trim().orEmpty()) != 0
        if (versionChanged) {
            clearDismissed()
            return true
        }
        val remoteVer = update.version?.trim().orEmpty()
        if (remoteVer.isNotEmpty() && isDismissed(remoteVer)) {
            Log.d(TAG, "shouldOffer=false dismissed=$remoteVer")
            return false
        }
        return true
    }

    /**
     * Keeps a single dismissed version, replacing any earlier one; null or blank input leaves
     * prefs untouched.
     */
    fun markDismissed(version: String?) {
        val v = version?.trim().orEmpty()
        if (v.isEmpty()) return
        prefs.edit().putString(KEY_DISMISSED_VERSION, v).apply()
    }

    /**
     * Matches through AppUpdateVersion.compare rather than string equality; when nothing is saved,
     * the result is false.
     */
    fun isDismissed(version: String): Boolean {
        val saved = prefs.getString(KEY_DISMISSED_VERSION, null)?.trim().orEmpty()
        return saved.isNotEmpty() && AppUpdateVersion.compare(saved, version.trim()) == 0
    }

    fun clearDismissed() {
        prefs.edit().remove(KEY_DISMISSED_VERSION).apply()
    }

    /**
     * With preferRemote, a non-null fetch is cached and returned, and a dismissal for a different
     * version is dropped. Exceptions are logged and, like a null result or preferRemote false,
     * fall through to getCachedUpdate.
     */
    suspend fun syncFromPanel(preferRemote: Boolean = true): AppUpdateDto? =
        withContext(Dispatchers.IO) {
            if (preferRemote) {
                runCatching { remoteApi.fetchLatestUpdate() }
                    .onFailure { Log.w(TAG, "syncFromPanel failed", it) }
                    .getOrNull()
                    ?.let { remote ->
                        cacheUpdate(remote)
                        val prevDismissed = prefs.getString(KEY_DISMISSED_VERSION, null)
                        if (!prevDismissed.isNullOrBlank() &&
                            AppUpdateVersion.compare(prevDismissed, remote.version) != 0
                        ) {
                            clearDismissed()
                        }
                        return@withContext remote
                    }
            }
            getCachedUpdate()
        }

    /** Atualização oferecida pelo painel (ou a do cache), ou null. */
    suspend fun checkUpdate(): AppUpdateDto? = syncFromPanel(preferRemote = true)

    /**
     * Memory is set first because apply writes to disk asynchronously, so reads see the record at
     * once and the JSON survives a restart.
     */
    private fun cacheUpdate(update: AppUpdateDto) {
        cachedUpdate = update
        prefs.edit().putString(KEY_CACHE_JSON, gson.toJson(update)).apply()
    }

    companion object {
        private const val TAG = "AppUpdateManager"
        private const val PREFS_NAME = "xplay_tv_app_updates"
        private const val KEY_CACHE_JSON = "update_json"
        private const val KEY_DISMISSED_VERSION = "dismissed_version"

        @Volatile
        private var instance: AppUpdateManager? = null

        /**
         * Double-checked locking on the companion; only the application context is kept, and
         * context arguments after the first creation are ignored.
         */
        fun getInstance(context: Context): AppUpdateManager =
            instance ?: synchronized(this) {
                instance ?: AppUpdateManager(context.applicationContext).also { instance = it }
            }
    }
}
