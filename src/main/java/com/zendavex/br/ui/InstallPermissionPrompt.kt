package com.zendavex.br.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.zendavex.br.inject.AppBackgroundExit

/**
 * Gêmeo do StoragePermissionPrompt para "instalar apps desconhecidos" (atualizações OTA): pede
 * no máximo uma vez enquanto a marca "pedido" estiver guardada e sempre segue depois, com ou
 * sem permissão. O pedido abre a tela do sistema; a continuação roda na volta (onHostResume).
 */
object InstallPermissionPrompt {

    private const val TAG = "XPlayInstallPerm"
    private const val PREFS = "LoginPrefs"
    private const val KEY_ASKED = "install_unknown_asked_v1"

    /** Continuação à espera da volta da tela de configurações. */
    @Volatile private var pendingContinue: Runnable? = null

    @JvmStatic
    fun askBeforeContinue(activity: Activity?, continuation: Runnable?) {
        val next = continuation ?: Runnable {}
        try {
            if (activity == null || activity.isFinishing || activity.isDestroyed ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O || canInstall(activity) || wasAsked(activity)
            ) {
                next.run()
                return
            }
            // A request is already out: only the newest continuation is kept.
            if (pendingContinue != null) {
                pendingContinue = next
                return
            }
            markAsked(activity)
            AlertDialog.Builder(activity)
                .setTitle("Permitir atualizações")
                .setMessage("Para instalar as atualizações do aplicativo, permita a instalação de apps desta fonte na próxima tela.")
                .setPositiveButton("Permitir") { _, _ -> openSettings(activity, next) }
                .setNegativeButton("Agora não") { _, _ -> next.run() }
                .setOnCancelListener { next.run() }
                .show()
        } catch (t: Throwable) {
            Log.e(TAG, "askBeforeContinue falhou — segue app", t)
            pendingContinue = null
            runCatching { next.run() }
        }
    }

    /** Na volta da tela do sistema, segue com a continuação guardada. */
    @JvmStatic
    fun onHostResume(activity: Activity?) {
        val r = pendingContinue ?: return
        pendingContinue = null
        Log.i(TAG, "volta das configurações granted=${activity != null && canInstall(activity)}")
        runCatching { r.run() }.onFailure { Log.e(TAG, "continue apos install falhou", it) }
    }

    /** Retomada da MainActivity: entrega uma continuação pendente ou pede, se nunca pediu. */
    @JvmStatic
    fun maybeAsk(activity: Activity?) {
        if (pendingContinue != null) {
            onHostResume(activity)
            return
        }
        askBeforeContinue(activity, null)
    }

    private fun openSettings(activity: Activity, next: Runnable) {
        try {
            pendingContinue = next
            AppBackgroundExit.noteExternalLaunch()
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
            )
        } catch (t: Throwable) {
            Log.w(TAG, "tela de fontes desconhecidas indisponível: ${t.message}")
            pendingContinue = null
            next.run()
        }
    }

    private fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            runCatching { ctx.packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    private fun wasAsked(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ASKED, false)

    private fun markAsked(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_ASKED, true).apply()
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
