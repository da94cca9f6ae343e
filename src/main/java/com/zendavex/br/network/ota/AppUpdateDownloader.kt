/*
 * Downloads an update APK over OkHttp into the app cache, checks that the file is a ZIP whose
 * declared package name matches one fixed name, and hands it to the system installer through a
 * content URI. Shared preferences keep two pieces of state across process restarts: the path of
 * the last validated download, and a flag set while the user is away granting install permission.
 * The methods fit this order: download, check the permission, optionally visit Settings with the
 * awaiting flag set, then call launchInstaller with the file from pendingApkFile. An atomic flag
 * allows only one download per instance at a time.
 */
package com.zendavex.br.network.ota

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.zendavex.br.BuildConfig
import com.zendavex.br.inject.AppBackgroundExit
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Baixa o APK via HTTP/HTTPS e abre o instalador com FLAG_GRANT_READ_URI_PERMISSION.
 * Provider canônico: {packageName}.fileprovider (FileProvider + OtaFileProvider).
 */
class AppUpdateDownloader(
    private val context: Context,
    private val http: OkHttpClient = downloadClient(),
    private val panelBaseUrl: String = BuildConfig.PANEL_BASE_URL,
) {
    /**
     * Per instance only. getInstance builds a new object on every call, so instances from separate
     * calls do not share this guard.
     */
    private val downloading = AtomicBoolean(false)
    /**
     * Private preferences hold the pending APK path and the awaiting-permission flag, so both
     * survive the activity leaving for Settings.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val isDownloading: Boolean get() = downloading.get()

    /** APK válido pendente para instalar (após download ou retorno da permissão). */
    val pendingApkFile: File?
        get() {
            // A missing or blank stored path gives null without touching the disk.
            val path = prefs.getString(KEY_PENDING_APK, null)?.trim().orEmpty()
            if (path.isEmpty()) return null
            val file = File(path)
            // The stored file is revalidated on every read, so a deleted, truncated or
            // wrong-package file yields null instead of a stale path.
            return file.takeIf { validateDownloadedApk(it) }
        }

    fun clearPendingApk() {
        prefs.edit().remove(KEY_PENDING_APK).apply()
    }

    /**
     * fetchApk calls this only after validation passes. Any other path stored here is still
     * filtered by pendingApkFile.
     */
    fun markPendingApk(file: File) {
        prefs.edit().putString(KEY_PENDING_APK, file.absolutePath).apply()
    }

    /** Marca que o usuário saiu para Settings. */
    fun markAwaitingPermissionResume(awaiting: Boolean) {
        prefs.edit().putBoolean(KEY_AWAITING_PERMISSION, awaiting).apply()
    }

    /**
     * Reads and clears the flag in one call, so a return from Settings is handled once. Later
     * calls return false until markAwaitingPermissionResume(true) runs again.
     */
    fun consumeAwaitingPermissionResume(): Boolean {
        var pending = prefs.getBoolean(KEY_AWAITING_PERMISSION, false)
        if (pending) {
            prefs.edit().putBoolean(KEY_AWAITING_PERMISSION, false).apply()
        }
        return pending
    }

    /**
     * Unlike consumeAwaitingPermissionResume, this leaves the flag unchanged.
     */
    fun isAwaitingPermissionResume(): Boolean =
        prefs.getBoolean(KEY_AWAITING_PERMISSION, false)

    /**
     * Baixa o APK para cache ota/. Retorna o File validado.
     */
    suspend fun downloadApk(
        url: String,
        onProgress: (percent: Int) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        // Relative paths are resolved against the panel base before validation, so validateApkUrl
        // always sees a full URL.
        val normalizedUrl = normalizeApkUrl(url)
        Log.i(TAG, "download start url=${redactUrl(normalizedUrl)}")
        if (!validateApkUrl(normalizedUrl)) {
            return@withContext Result.failure(IllegalArgumentException("URL do APK invalida."))
        }
        // compareAndSet claims the flag atomically. The early returns above never reach the try,
        // so only the call that claimed the flag releases it in finally.
        if (!downloading.compareAndSet(false, true)) {
            return@withContext Result.failure(IllegalStateException("Download ja em andamento."))
        }
        try {
            val file = fetchApk(normalizedUrl, onProgress)
            Result.success(file)
        } catch (t: Throwable) {
            Log.e(TAG, "download falhou", t)
            Result.failure(t)
        } finally {
            downloading.set(false)
        }
    }

    /** Baixa o APK de [update]; null em falha. */
    suspend fun download(update: AppUpdateDto, onProgress: (percent: Int) -> Unit): File? =
        downloadApk(update.apkUrl.orEmpty(), onProgress).getOrNull()

    private suspend fun fetchApk(url: String, onProgress: (Int) -> Unit): File {
        // The path is fixed, so each download first deletes the previously validated pending file
        // at that same path.
        val destination = apkDestinationFile()
        destination.parentFile?.mkdirs()
        if (destination.exists()) destination.delete()
        Log.i(TAG, "download dest=${destination.absolutePath}")

        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/vnd.android.package-archive,*/*")
            .build()

        // execute blocks; this is fine here because downloadApk runs on the IO dispatcher. use
        // closes the response on every path.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Download HTTP ${response.code}")
            }
            val body = response.body ?: throw IllegalStateException("Resposta vazia.")
            // contentLength is -1 when the size is unknown. After coercion to 0, progress reports
            // 0 until the final 100.
            val total = body.contentLength().coerceAtLeast(0)
            body.byteStream().use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        done += read
                        // Example: total 2,000,000 and done 500,000 give 50,000,000 / 2,000,000 =
                        // 25. coerceIn caps a body longer than announced at 100.
                        val pct = if (total > 0) {
                            ((done * 100L) / total).toInt().coerceIn(0, 100)
                        } else {
                            0
                        }
                        // The callback runs on Main once per chunk of up to 8 KiB, so it may
                        // update UI and often receives repeated values.
                        withContext(Dispatchers.Main) { onProgress(pct) }
                    }
                    output.flush()
                }
            }
        }

        // Runs after both streams are closed, so the whole file is on disk. A rejected file is
        // deleted and its reason becomes the exception message.
        validateDownloadedApkError(destination)?.let { reason ->
            destination.delete()
            throw IllegalStateException(reason)
        }
        markPendingApk(destination)
        Log.i(TAG, "download ok size=${destination.length()} path=${destination.absolutePath}")
        // The final 100 is sent even when the size was unknown.
        withContext(Dispatchers.Main) { onProgress(100) }
        return destination
    }

    fun normalizeApkUrl(url: String): String =
        Companion.normalizeApkUrl(url, panelBaseUrl)

    fun validateDownloadedApk(file: File): Boolean = validateDownloadedApkError(file) == null

    /**
     * Checks run cheapest first: existence and size, then the two-byte ZIP signature, then a full
     * parse by the package manager. Returns the first failure message, or null when everything
     * passes.
     */
    fun validateDownloadedApkError(file: File): String? {
        if (!file.exists() || file.length() <= 0L) return "Arquivo de atualizacao vazio."
        if (!hasZipHeader(file)) return "Arquivo baixado nao e um APK valido."
        val info = readArchiveInfo(file) ?: return "Nao foi possivel ler o pacote da atualizacao."
        val packageName = info.packageName?.trim().orEmpty()
        if (packageName.isEmpty()) return "Nao foi possivel identificar o aplicativo da atualizacao."
        if (packageName != "com.zendavex.br") {
            return "APK incompativel ($packageName)."
        }
        return null
    }

    fun canRequestPackageInstalls(): Boolean {
        // Before API 26 there is no per-app install permission to check, so true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    /**
     * Before API 26 this returns true without opening anything. It first tries the settings screen
     * for this package, then the generic screen, and returns false only when both throw.
     */
    fun openInstallPermissionSettings(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return runCatching {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            // noteExternalLaunch is called before each startActivity here and in launchInstaller.
            AppBackgroundExit.noteExternalLaunch()
            activity.startActivity(intent)
            Log.i(TAG, "abriu tela Permitir desta fonte")
            true
        }.getOrElse { first ->
            Log.e(TAG, "falha ao abrir permissao de instalacao", first)
            runCatching {
                AppBackgroundExit.noteExternalLaunch()
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
                true
            }.getOrElse { second ->
                Log.e(TAG, "fallback permissao falhou", second)
                false
            }
        }
    }

    /**
     * The file and the permission are rechecked before any intent is built. Either failure returns
     * false without throwing.
     */
    fun launchInstaller(activity: Activity, file: File): Boolean {
        validateDownloadedApkError(file)?.let { err ->
            Log.w(TAG, "launchInstaller bloqueado: $err")
            return false
        }
        if (!canRequestPackageInstalls()) {
            Log.w(TAG, "launchInstaller sem permissao de fontes desconhecidas")
            return false
        }
        return runCatching {
            val uri = buildApkUri(file)
            Log.i(TAG, "installer uri=$uri size=${file.length()} path=${file.absolutePath}")
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_TYPE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Read access to the URI is granted explicitly to every activity that resolves the
            // intent, on top of the flag set on the intent itself.
            val activities = context.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
            activities.forEach { resolve ->
                context.grantUriPermission(
                    resolve.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            Log.i(TAG, "abrindo instalador action=${intent.action}")
            AppBackgroundExit.noteExternalLaunch()
            activity.startActivity(intent)
            true
        }.onFailure { t ->
            if (t is ActivityNotFoundException) {
                Log.e(TAG, "nenhum instalador encontrado", t)
            } else {
                Log.e(TAG, "falha ao abrir instalador", t)
            }
        }.getOrDefault(false)
    }

    /**
     * Content URI do APK para o PackageInstaller.
     */
    private fun buildApkUri(file: File): Uri {
        // Prefers the provider at packageName.fileprovider if the system resolves it, then falls
        // back to OtaFileProvider, and throws if neither resolves.
        val fileProviderAuthority = "${context.packageName}.fileprovider"
        if (context.packageManager.resolveContentProvider(fileProviderAuthority, 0) != null) {
            Log.i(TAG, "usando FileProvider authority=$fileProviderAuthority")
            return FileProvider.getUriForFile(context, fileProviderAuthority, file)
        }
        val otaAuthority = OtaFileProvider.authority(context)
        if (context.packageManager.resolveContentProvider(otaAuthority, 0) == null) {
            throw IllegalStateException("Nenhum FileProvider/OtaFileProvider declarado no manifest.")
        }
        Log.i(TAG, "usando OtaFileProvider authority=$otaAuthority")
        val target = OtaFileProvider.resolveFile(context)
        // The URI comes from OtaFileProvider.contentUri, not from the file argument, so the APK is
        // copied to resolveFile's target unless it already is that file.
        if (file.absolutePath != target.absolutePath) {
            target.parentFile?.mkdirs()
            file.copyTo(target, overwrite = true)
        }
        return OtaFileProvider.contentUri(context)
    }

    /**
     * APKs are ZIP archives, and a ZIP starts with "PK". The check fails when read does not return
     * two bytes.
     */
    private fun hasZipHeader(file: File): Boolean {
        file.inputStream().use { input ->
            val header = ByteArray(2)
            if (input.read(header) != 2) return false
            return header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte()
        }
    }

    private fun readArchiveInfo(file: File): PackageInfo? {
        val path = file.absolutePath
        val pm = context.packageManager
        // API 33 and later use the PackageInfoFlags overload; older versions use the deprecated
        // int overload.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(
                path,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)
        }
        // Fills sourceDir and publicSourceDir with the archive path and marks the info enabled.
        // validateDownloadedApkError reads only packageName from it.
        info?.applicationInfo?.apply {
            sourceDir = path
            publicSourceDir = path
            enabled = true
        }
        return info
    }

    fun apkDestinationFile(): File =
        File(context.cacheDir, "ota/xplay_tv_update.apk")

    companion object {
        private const val TAG = "XPlayOTA-DL"
        private const val APK_TYPE = "application/vnd.android.package-archive"
        private const val PREFS = "xplay_tv_app_updates"
        private const val KEY_PENDING_APK = "pending_apk_path"
        private const val KEY_AWAITING_PERMISSION = "awaiting_install_permission"

        // Absolute http(s) URLs pass through trimmed. Other URLs are joined to the panel root,
        // which is the base without a trailing "/" or final "/api". Example: base "X/api/" gives
        // root "X", so both "files/a.apk" and "/files/a.apk" become "X/files/a.apk". An empty
        // input stays empty.
        fun normalizeApkUrl(url: String, panelBaseUrl: String): String {
            val trimmed = url.trim()
            if (trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true)
            ) {
                return trimmed
            }
            val base = panelBaseUrl.trim().removeSuffix("/")
            val panelRoot = base.replace(Regex("/api/?$", RegexOption.IGNORE_CASE), "").trimEnd('/')
            return when {
                trimmed.startsWith("/") -> "$panelRoot$trimmed"
                trimmed.isNotEmpty() -> "$panelRoot/$trimmed"
                else -> trimmed
            }
        }

        // Requires an http or https scheme, then accepts only URLs containing ".apk" or one of
        // three path segments anywhere in the string, including the query.
        fun validateApkUrl(url: String): Boolean {
            val trimmed = url.trim()
            if (!trimmed.startsWith("http://", ignoreCase = true) &&
                !trimmed.startsWith("https://", ignoreCase = true)
            ) {
                return false
            }
            return trimmed.contains(".apk", ignoreCase = true) ||
                trimmed.contains("/cine_ota/", ignoreCase = true) ||
                trimmed.contains("/tv_ota/", ignoreCase = true) ||
                trimmed.contains("/uploads/", ignoreCase = true)
        }

        // Masks the values of key, token, auth and sig parameters, so "?token=abc&x=1" becomes
        // "?token=***&x=1".
        fun redactUrl(url: String): String =
            url.replace(Regex("([?&](key|token|auth|sig)=)[^&]+", RegexOption.IGNORE_CASE), "$1***")

        // Long read and write timeouts allow large, slow downloads. Redirects are followed,
        // including switches between http and https.
        private fun downloadClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

        // Returns a new instance on each call, bound to the application context so no activity is
        // retained.
        fun getInstance(context: Context): AppUpdateDownloader =
            AppUpdateDownloader(context.applicationContext)
    }
}
