package com.zendavex.br.ui

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zendavex.br.network.ota.AppUpdateDownloader
import com.zendavex.br.network.ota.AppUpdateDto
import com.zendavex.br.network.ota.AppUpdateManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Update gate modal — OTA download + install.
 */
object SystemUpdateDialog {

    private const val TAG = "XPlayOTA"

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks and resumes
     * can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile
    var showing: Boolean = false
        private set

    @Volatile
    private var pendingUpdate: AppUpdateDto? = null

    @Volatile
    private var awaitingInstallPermission: Boolean = false

    fun checkAndOffer(activity: Activity, silentIfUpToDate: Boolean = false) {
        // Posting to the main looper first lets callers invoke this from any thread; the dialog
        // work then runs on the main thread.
        mainHandler.post {
            scope.launch {
                runCatching {
                    // A pending install takes precedence over offering a new update.
                    if (!tryResumePendingInstall(activity)) {
                        offerInternal(activity, silentIfUpToDate)
                    }
                }.onFailure { Log.w(TAG, "checkAndOffer failed", it) }
            }
        }
    }

    fun onActivityResumed(activity: Activity) {
        scope.launch {
            // When the user returns from the settings screen, this picks up the APK marked as
            // pending.
            runCatching { tryResumePendingInstall(activity) }
                .onFailure { Log.w(TAG, "resume install failed", it) }
        }
    }

    /** Returns true when an APK left pending earlier was handed to the installer. */
    suspend fun tryResumePendingInstall(activity: Activity): Boolean =
        AppUpdateDownloader.getInstance(activity).resumePendingInstall(activity)

    suspend fun offerInternal(activity: Activity, silentIfUpToDate: Boolean) {
        val manager = AppUpdateManager.getInstance(activity)
        val update = withContext(Dispatchers.IO) {
            // Sync errors are swallowed into null, so a failed check and "no update" both return
            // quietly here.
            runCatching { manager.syncFromPanel(true) }.getOrNull()
        }
        if (update == null) return
        pendingUpdate = update
        // The update is remembered even when no dialog is shown. The showing flag stops a second
        // dialog from stacking on an open one.
        if (showing || activity.isFinishing || activity.isDestroyed) return
        showing = true
        val host = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val dialog = Dialog(activity).apply {
            setContentView(host)
            setCancelable(false)
            setOnDismissListener { showing = false }
        }
        dialog.show()
        startDownloadInDialog(activity, dialog, host, update)
    }

    fun startDownloadInDialog(activity: Activity, dialog: Dialog, host: LinearLayout, update: AppUpdateDto) {
        // Clearing the host lets a retry replace the error view inside the same dialog.
        host.removeAllViews()
        // The downloader reports whole percentages, which match this 0–100 range.
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val percentText = TextView(activity).apply { text = "0%" }
        host.addView(progress)
        host.addView(percentText)
        val downloader = AppUpdateDownloader.getInstance(activity)
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                downloader.downloadApk(update.apkUrl ?: "") { percent ->
                    // Progress arrives off the main thread.
                    mainHandler.post {
                        progress.progress = percent
                        percentText.text = "$percent%"
                    }
                }
            }
            // From Android O on, installing an APK needs the per-app "install unknown apps"
            // permission. Older versions go straight to install.
            result.onSuccess { file ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !activity.packageManager.canRequestPackageInstalls()
                ) {
                    showPermissionPrompt(activity, dialog, host, update, file)
                } else {
                    downloader.installApk(activity, file)
                }
            }.onFailure {
                showErrorState(activity, dialog, host, update, it.message ?: "Falha ao baixar a atualização.")
            }
        }
    }

    fun showErrorState(activity: Activity, dialog: Dialog, host: LinearLayout, update: AppUpdateDto, message: String) {
        host.removeAllViews()
        host.addView(TextView(activity).apply { text = message })
        addButton(host, "Tentar novamente") {
            startDownloadInDialog(activity, dialog, host, update)
        }
        addButton(host, "Fechar") {
            // Closing drops the remembered update, so it is not offered again from this state.
            pendingUpdate = null
            dialog.dismiss()
        }
    }

    fun showPermissionPrompt(activity: Activity, dialog: Dialog, host: LinearLayout, update: AppUpdateDto, file: File) {
        host.removeAllViews()
        host.addView(TextView(activity).apply { text = "Permita a instalação de apps para continuar." })
        addButton(host, "Permitir") {
            awaitingInstallPermission = true
            val dl = AppUpdateDownloader.getInstance(activity)
            // Remember the APK so the install can resume after returning from settings.
            dl.markPendingApk(file)
            dl.markAwaitingPermissionResume(true)
            if (!dl.openInstallPermissionSettings(activity)) {
                // Roll back the resume flag when settings could not be opened, so a later resume
                // does not wait on a permission screen that never appeared.
                dl.markAwaitingPermissionResume(false)
                showErrorState(
                    activity, dialog, host, update,
                    "Não foi possível abrir a tela de permissão. Tente novamente."
                )
            } else {
                // Clear the flag directly rather than relying only on the dismiss listener. The
                // dismiss is wrapped because the activity is leaving for settings.
                showing = false
                runCatching { dialog.dismiss() }
            }
        }
    }

    fun showPermissionGate(activity: Activity) {
        val host = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val dialog = Dialog(activity).apply {
            setContentView(host)
            setCancelable(false)
        }
        host.addView(TextView(activity).apply { text = "Permita a instalação de apps para continuar." })
        addButton(host, "Abrir configurações") {
            AppUpdateDownloader.getInstance(activity).openInstallPermissionSettings(activity)
            showing = false
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun addButton(host: LinearLayout, label: String, onClick: () -> Unit) {
        host.addView(Button(host.context).apply {
            text = label
            setOnClickListener { onClick() }
        })
    }
}
