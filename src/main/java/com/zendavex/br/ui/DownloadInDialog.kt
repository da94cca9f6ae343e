/*
 * Downloads the update APK on the IO dispatcher while a progress callback updates the bar and
 * percentage text, then passes the outcome to SystemUpdateDialog. A failure opens its error state;
 * a success briefly shows the completed state and then hands the file to installation. Before each
 * dialog step it checks whether the activity is finishing or destroyed, and if so it clears
 * SystemUpdateDialog.showing and stops.
 */
package com.zendavex.br.ui

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zendavex.br.network.ota.AppUpdateDownloader
import com.zendavex.br.network.ota.AppUpdateDto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Faz o download com barra de progresso. Em sucesso segue para a instalação;
 * em falha mostra o estado de erro no diálogo.
 */
suspend fun downloadInDialog(
    activity: Activity,
    downloader: AppUpdateDownloader,
    update: AppUpdateDto,
    progress: ProgressBar,
    percentText: TextView,
    statusText: TextView,
    dialog: Dialog,
    host: LinearLayout,
) {
    val result = withContext(Dispatchers.IO) {
        downloadResult(downloader, update, progress, percentText)
    }
    // The activity may have finished while the download ran, so showing is reset and no further
    // dialog step runs.
    if (activity.isFinishing || activity.isDestroyed) {
        SystemUpdateDialog.showing = false
        return
    }

    result.exceptionOrNull()?.let { error ->
        Log.e("XPlayOTA", "download falhou", error)
        // A missing or blank exception message falls back to the fixed retry text.
        val msg = error.message?.takeIf { it.isNotBlank() }
            ?: "Não foi possível baixar a atualização. Tente novamente."
        SystemUpdateDialog.showErrorState(activity, dialog, host, update, msg)
        return
    }

    // Failure has already returned above, so getOrThrow here only yields the downloaded file.
    val file = result.getOrThrow()
    statusText.text = "Download concluído. Preparando instalação..."
    percentText.text = "100%"
    progress.progress = 100
    // Keeps the 100% state visible for 700 ms; the activity is checked again afterwards because it
    // can close during the pause.
    delay(700)

    if (activity.isFinishing || activity.isDestroyed) {
        SystemUpdateDialog.showing = false
        return
    }
    SystemUpdateDialog.proceedToInstall(activity, dialog, host, update, file)
}

/** Baixa o APK atualizando [progress] e [percentText]; o File validado ou a falha. */
private suspend fun downloadResult(
    downloader: AppUpdateDownloader,
    update: AppUpdateDto,
    progress: ProgressBar,
    percentText: TextView,
): Result<File> = downloader.downloadApk(update.apkUrl.orEmpty()) { percent ->
    progress.progress = percent
    // A null apkUrl is passed as an empty string; a reported percent of 42 sets the bar to 42 and
    // the text to "42%".
    percentText.text = "$percent%"
}
