/*
 * Receives the status broadcasts of a PackageInstaller session. It reads the status and message,
 * then, when the user has to act, starts the system confirmation activity carried in EXTRA_INTENT.
 * Success and failure are only logged. ACTION names the broadcast action this receiver is meant to
 * get.
 */
package com.zendavex.br.network.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import com.zendavex.br.inject.AppBackgroundExit

/**
 * Callback do [PackageInstaller.Session.commit].
 * Quando a política é PENDING_USER_ACTION, abre a UI do Android para confirmar.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // A missing status extra defaults to STATUS_FAILURE, so that case falls into the failure
        // branch.
        val status =
            intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            )
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "install status=$status msg=$msg")

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 and later use the typed getParcelableExtra, and older releases use the
                // deprecated untyped one.
                val confirm =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                if (confirm != null) {
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // AppBackgroundExit is notified before the launch, and any exception from
                    // either call is logged rather than thrown out of onReceive.
                    runCatching {
                        AppBackgroundExit.noteExternalLaunch()
                        context.startActivity(confirm)
                    }.onFailure { e ->
                        Log.e(TAG, "falha ao abrir confirmacao de instalacao", e)
                    }
                } else {
                    Log.e(TAG, "STATUS_PENDING_USER_ACTION sem EXTRA_INTENT")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "instalacao concluida")
            }
            else -> {
                // Every other status code, including the STATUS_FAILURE default, ends up here.
                Log.w(TAG, "instalacao falhou status=$status msg=$msg")
            }
        }
    }

    companion object {
        private const val TAG = "XPlayOTA-Install"
        const val ACTION = "com.zendavex.br.ACTION_UPDATE_INSTALL"
    }
}
