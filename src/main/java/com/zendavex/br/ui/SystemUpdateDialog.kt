/*
 * Runs an in-app update modal that takes an OTA update from offer, through download progress and
 * the unknown-sources permission, to launching the installer, all inside one Dialog whose inner
 * host view is emptied and refilled for each state. checkAndOffer waits 900 ms and keeps only the
 * latest target activity. offerInternal then checks for an update on the IO dispatcher, and show
 * builds the dialog. ATUALIZAR leads to startDownloadInDialog, then runDownload, then
 * proceedToInstall. When install permission is missing, the APK is recorded as pending in
 * AppUpdateDownloader. onActivityResumed later calls tryResumePendingInstall, which either
 * launches the installer or shows a permission gate. The flags showing, awaitingInstallPermission
 * and pendingUpdate are shared by all of these paths.
 */
package com.zendavex.br.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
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

    /**
     * Log tag used by every Log call in this object.
     */
    private const val TAG    = "XPlayOTA"
    /**
     * Main-looper handler used for the delayed update check and to move download progress
     * callbacks back onto the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The scope belongs to this object, not to any activity, so work launched here does not end
     * with an activity. Main.immediate runs a launch at once when already on the main thread.
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope       = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Set by each of the three dialog builders. It is reset by their dismiss listeners, by their
     * catch blocks and after a successful installer launch. While true, show and
     * showPermissionGate return at once, and showPreparingAndInstall skips its own dialog.
     */
    @Volatile internal var showing                = false
    /**
     * In-memory half of the resume state. Every place that sets it also calls
     * downloader.markAwaitingPermissionResume, and the resume checks test both. Either flag alone
     * can therefore start a resume.
     */
    @Volatile private var awaitingInstallPermission = false
    /**
     * Update currently on offer. showPermissionGate and showPreparingAndInstall take no update
     * parameter and read it from here. CANCELAR on the offer screen clears it.
     */
    @Volatile internal var pendingUpdate          : AppUpdateDto? = null

    // Coalesce: chamadas repetidas só atualizam o alvo do check já agendado.
    @Volatile private var checkScheduled          = false
    /**
     * Activity for the scheduled check. It is overwritten by every call and set to null when the
     * delayed check runs.
     */
    @Volatile private var pendingOfferActivity    : Activity? = null
    /**
     * Silent flag from the most recent checkAndOffer call, read when the delayed check runs.
     */
    @Volatile private var pendingSilentIfUpToDate = false

    // ── Paleta ────────────────────────────────────────────────────────────
    private val COLOR_CARD        = Color.parseColor("#121A34")
    /**
     * Accent colour for the version tag, news header, percent text, the text-logo fallback and the
     * focused button stroke.
     */
    private val COLOR_ACCENT      = Color.parseColor("#33E1FF")   // cyan
    private val COLOR_BTN_IDLE    = Color.parseColor("#1A223C")
    private val COLOR_BTN_IDLE_STROKE = Color.parseColor("#2A3558")
    /**
     * The focus fill and the fill end below are the two stops of the left-to-right gradient in
     * focusButtonBackground.
     */
    private val COLOR_BTN_FOCUS_FILL    = Color.parseColor("#6A3BE8") // roxo
    private val COLOR_BTN_FOCUS_FILL_END= Color.parseColor("#33E1FF") // cyan
    private val COLOR_BORDER      = Color.parseColor("#6A3BE8")
    private val COLOR_TEXT        = Color.WHITE
    private val COLOR_MUTED       = Color.parseColor("#A8B2CC")
    /**
     * Fill of the scrollable release-notes box inside the offer state.
     */
    private val COLOR_NEWS_BG     = Color.parseColor("#0D1428")

    // ─────────────────────────────────────────────────────────────────────
    fun checkAndOffer(activity: Activity, silentIfUpToDate: Boolean = true) {
        // Returns before touching any shared field, so an activity that is finishing or destroyed
        // never becomes the check target.
        if (activity.isFinishing || activity.isDestroyed) return
        // Both fields are always overwritten, so the last call inside the 900 ms window wins. For
        // example, a call from A at t=0 and one from B at t=300 ms lead to one check at t=900 ms
        // that runs against B.
        pendingOfferActivity    = activity
        pendingSilentIfUpToDate = silentIfUpToDate
        // Only the first call in a window posts the runnable. Later calls only retarget it.
        if (checkScheduled) {
            Log.i(TAG, "checkAndOffer: já agendado — atualizou alvo para ${activity.javaClass.simpleName}")
            return
        }
        checkScheduled = true
        // The lambda captures the first call's arguments, but checkAndOfferPending reads the
        // pending fields, which hold the latest ones.
        mainHandler.postDelayed({ checkAndOfferPending(activity, silentIfUpToDate) }, 900)
    }

    /**
     * Runs on the main thread once the 900 ms delay has passed.
     */
    private fun checkAndOfferPending(activity: Activity, silentIfUpToDate: Boolean) {
        // Cleared first, so any checkAndOffer call from now on schedules a new check instead of
        // being merged into this one.
        checkScheduled = false
        val target = pendingOfferActivity
        val silent = pendingSilentIfUpToDate
        // The target is consumed here. The silent flag is left as it is until the next call
        // overwrites it.
        pendingOfferActivity    = null
        // Guard for the case where no target was recorded.
        if (target == null) { Log.w(TAG, "checkAndOffer: alvo nulo"); return }
        // The target may have been finished or destroyed during the 900 ms wait.
        if (target.isFinishing || target.isDestroyed) { Log.w(TAG, "checkAndOffer: alvo inválido (activity destruída)"); return }
        Log.i(TAG, "checkAndOffer: rodando em ${target.javaClass.simpleName}")
        // Launched in the object scope. offerInternal checks the activity again after the network
        // call returns.
        scope.launch { offerInternal(target, silent) }
    }

    // ─────────────────────────────────────────────────────────────────────
    /**
     * Chamado a cada activity que volta ao primeiro plano (LicenseAppCallbacks); só age enquanto
     * uma instalação aguarda a permissão de fontes desconhecidas.
     */
    fun onActivityResumed(activity: Activity) {
        // Fast exit unless a resume is pending in memory, or the downloader both reports a pending
        // resume and now has install permission. For example, if only the downloader flag is set
        // and permission is still denied, nothing happens.
        if (!awaitingInstallPermission &&
            !AppUpdateDownloader.getInstance(activity).let { it.isAwaitingPermissionResume() && it.canRequestPackageInstalls() }) return
        // A dying activity cannot host the preparing dialog or the permission gate.
        if (activity.isFinishing || activity.isDestroyed) return
        // Launched so the suspend function can run from this lifecycle callback.
        scope.launch {
            tryResumePendingInstall(activity)
        }
    }

    /** Lê APK pendente e tenta instalar. */
    internal suspend fun tryResumePendingInstall(activity: Activity): Boolean {
        // Returns true when a pending APK was found and a UI step was started, and false when
        // there was nothing to resume.
        val downloader = AppUpdateDownloader.getInstance(activity)
        // Either the in-memory flag or the downloader's own flag counts as pending.
        val hasPending = awaitingInstallPermission || downloader.isAwaitingPermissionResume()
        if (!hasPending) return false
        val file = downloader.pendingApkFile
        // Without a file there is nothing to install, so both flags are cleared to stop later
        // resume attempts.
        if (file == null) {
            awaitingInstallPermission = false
            downloader.markAwaitingPermissionResume(false)
            return false
        }
        Log.i(TAG, "retomando instalacao path=${file.absolutePath}")

        // Both flags are cleared before branching. The else branch sets them again, so only a case
        // that is still blocked stays pending.
        awaitingInstallPermission = false
        downloader.markAwaitingPermissionResume(false)
        if (downloader.canRequestPackageInstalls()) {
            // Permission is now granted, so the preparing dialog opens and launches the installer.
            showPreparingAndInstall(activity, file)
        } else {
            // Still no permission: the flags are restored and the gate is shown, so the next
            // resume checks again.
            awaitingInstallPermission = true
            downloader.markAwaitingPermissionResume(true)
            showPermissionGate(activity, file)
        }
        return true
    }

    // ─────────────────────────────────────────────────────────────────────
    internal suspend fun offerInternal(activity: Activity, silentIfUpToDate: Boolean) {
        val manager = AppUpdateManager.getInstance(activity)
        // checkUpdate runs on the IO dispatcher. runCatching turns any exception into null, which
        // is treated as "no update".
        val update  = withContext(Dispatchers.IO) {
            runCatching { manager.checkUpdate() }.getOrNull()
        }
        // The activity may have died while the check was suspended.
        if (activity.isFinishing || activity.isDestroyed) return
        // A non-null update is offered only when the manager's shouldOfferUpdate accepts it.
        if (update == null || !manager.shouldOfferUpdate(update)) {
            Log.i(TAG, "sem oferta update=${update?.version}")
            return
        }
        Log.i(TAG, "oferecendo update=${update.version}")
        show(activity, update)
    }

    // ─────────────────────────────────────────────────────────────────────
    fun show(activity: Activity, update: AppUpdateDto) {
        // Returns early for an activity that is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // Only one dialog at a time. An update passed in while another dialog is open is dropped.
        if (showing) return
        // Set before any view is built, so calls made during construction are rejected. The catch
        // block resets it if building fails.
        showing      = true
        pendingUpdate = update

        // forceUpdate makes the dialog non-cancellable, consumes BACK and hides every CANCELAR
        // button.
        val force = update.forceUpdate
        // A null or blank version becomes an empty string, which selects the generic label. "2.1"
        // gives "VERSÃO 2.1", while "  " gives "NOVA VERSÃO".
        val ver   = update.version?.takeIf { it.isNotBlank() } ?: ""

        val versionLabel = if (ver.isNotEmpty()) "VERSÃO $ver" else "NOVA VERSÃO"

        // ── Notas da versão: changelog / description ──
        val newsBody: String? = listOf(update.changelog, update.description)
            .mapNotNull { it?.takeIf { s -> s.isNotBlank() } }
            .distinct()
            .joinToString("\n\n")
            .takeIf { it.isNotBlank() }

        // In newsBody above, blank entries are dropped and a description equal to the changelog is
        // kept once. The parts are joined with a blank line. The result is null when both are
        // blank, which omits the news card.
        try {
            // ── Diálogo transparente sem título ──
            val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
            // A non-forced dialog can be closed with BACK or an outside tap. A forced one cannot.
            dialog.setCancelable(!force)
            dialog.setCanceledOnTouchOutside(!force)

            // Host para trocar entre estados (oferta → baixando → permissão) sem vazar foco
            val contentHost = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // The shell wraps contentHost. Later states replace only the host's children, so the
            // window, its size and its listeners stay in place.
            val shell = buildDialogShell(activity, contentHost)
            dialog.setContentView(shell)
            // Every way of dismissing, including CANCELAR and installer success, ends with showing
            // reset here.
            dialog.setOnDismissListener { showing = false }
            // When forced, a BACK key-up is consumed. Together with setCancelable(false), BACK
            // then cannot close the dialog.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (force && keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) true
                else false
            }

            // The offer content is placed in the host before the dialog is shown.
            renderOffer(contentHost, activity, versionLabel, newsBody, force, dialog, update)

            dialog.show()
            // The window size is applied after show().
            sizeDialog(activity, dialog)
        } catch (t: Throwable) {
            // Reset so a later call can try again after a construction failure.
            showing = false
            Log.e(TAG, "falha ao exibir dialogo OTA", t)
        }
    }

    private fun renderOffer(
        contentHost: LinearLayout,
        activity: Activity,
        versionLabel: String,
        newsBody: String?,
        force: Boolean,
        dialog: Dialog,
        update: AppUpdateDto
    ) {
        // Empties the host so the offer replaces whatever state was showing.
        contentHost.removeAllViews()
        // onUpdate switches the same dialog to the download state. onCancel records this version
        // as dismissed with the manager, forgets pendingUpdate and dismisses, and the dismiss
        // listener then resets showing.
        val offer = buildOfferContent(
            activity, versionLabel, newsBody, force,
            onUpdate  = { startDownloadInDialog(activity, dialog, contentHost, update) },
            onCancel  = {
                AppUpdateManager.getInstance(activity).markDismissed(update.version)
                pendingUpdate = null
                dialog.dismiss()
            }
        )
        // The offer view is attached first, so the lookup below can find the button tag.
        contentHost.addView(offer)
        // Foco inicial no ATUALIZAR
        contentHost.findViewWithTag<View>("btnUpdate")?.requestFocus()
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Estados (oferta / baixando / permissão)
    // ─────────────────────────────────────────────────────────────────────

    private fun buildDialogShell(activity: Activity, content: View): View {
        // Outer card with a 14 dp radius and a 2 dp border.
        val card = GradientDrawable().apply {
            setColor(COLOR_CARD)
            cornerRadius = dp(activity, 14).toFloat()
            setStroke(dp(activity, 2), COLOR_BORDER)
        }
        val shell = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background  = card
            // The 2 dp padding matches the stroke width, so the content sits inside the border.
            setPadding(dp(activity, 2), dp(activity, 2), dp(activity, 2), dp(activity, 2))
            addView(content)
            // Minimum width of the shell. The window width itself comes from sizeDialog.
            minimumWidth = dp(activity, 360)
        }
        return shell
    }

    /** Estado 1 — oferta com logo ZendaVex, título, versão, novidades e botões */
    private fun buildOfferContent(
        activity: Activity,
        versionLabel: String,
        newsBody: String?,
        force: Boolean,
        onUpdate: () -> Unit,
        onCancel: () -> Unit
    ): View {
        // Root of the offer state. Every offer view, including the button row, is added to it.
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 16), dp(activity, 20), dp(activity, 16))
            background = rounded(activity, COLOR_CARD, 12f)
        }

        // Logo
        val logoRes = activity.resources.getIdentifier("logo_xplay_login", "drawable", activity.packageName)
        // getIdentifier returns 0 when no drawable with that name exists at runtime, and then a
        // bold text logo is shown instead.
        if (logoRes != 0) {
            root.addView(ImageView(activity).apply {
                setImageResource(logoRes)
                adjustViewBounds = true
                scaleType        = ImageView.ScaleType.FIT_CENTER
                // Fixed 150×44 dp box. FIT_CENTER scales the logo to fit inside it while keeping
                // its proportions.
                layoutParams     = LinearLayout.LayoutParams(dp(activity, 150), dp(activity, 44)).apply {
                    gravity      = Gravity.CENTER_HORIZONTAL
                    bottomMargin = dp(activity, 8)
                }
            })
        } else {
            root.addView(TextView(activity).apply {
                text = "ZendaVex"; setTextColor(COLOR_ACCENT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                typeface = Typeface.DEFAULT_BOLD
                gravity  = Gravity.CENTER
                setPadding(0, 0, 0, dp(activity, 6))
            })
        }

        // Título
        root.addView(TextView(activity).apply {
            text = "Nova atualização disponível!"
            setTextColor(COLOR_TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            typeface = Typeface.DEFAULT_BOLD
            gravity  = Gravity.CENTER
        })

        // Tag de versão
        root.addView(TextView(activity).apply {
            text = versionLabel
            setTextColor(COLOR_ACCENT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.DEFAULT_BOLD
            gravity  = Gravity.CENTER
            setPadding(0, dp(activity, 6), 0, 0)
            letterSpacing = 0.06f
        })

        // Subtítulo
        root.addView(TextView(activity).apply {
            text = "Uma nova versão do ZendaVex está pronta para ser instalada."
            setTextColor(COLOR_MUTED)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity  = Gravity.CENTER
            setPadding(0, dp(activity, 8), 0, 0)
        })

        // Card de novidades — cabeçalho + caixa rolável para textos longos
        if (newsBody != null) {
            // Header and card are added only when newsBody is non-null.
            root.addView(TextView(activity).apply {
                text = "NOVIDADES DESTA VERSÃO"
                setTextColor(COLOR_ACCENT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, dp(activity, 12), 0, dp(activity, 6))
                letterSpacing = 0.08f
            })

            // Bordered box that holds the scrolling notes.
            val newsCard = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background  = rounded(activity, COLOR_NEWS_BG, 8f).apply {
                    setStroke(dp(activity, 1), Color.parseColor("#2A3558"))
                }
                setPadding(dp(activity, 10), dp(activity, 6), dp(activity, 10), dp(activity, 6))
            }

            // Only 42 dp tall, so longer notes scroll inside it.
            val scroll = ScrollView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(activity, 42)
                )
                // Not focusable, so D-pad focus moves between the buttons instead of stopping on
                // the notes.
                isFocusable = false
                isFocusableInTouchMode = false
                isVerticalScrollBarEnabled = false
            }

            // Text view that holds the full notes.
            scroll.addView(TextView(activity).apply {
                text = newsBody
                setTextColor(COLOR_TEXT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setLineSpacing(0f, 1.10f)
            })

            newsCard.addView(scroll)
            root.addView(newsCard)
        }

        // Botões — explicitamente DENTRO do `root`. Nada de flutuar fora.
        val buttonRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_HORIZONTAL
            setPadding(dp(activity, 8), dp(activity, 12), dp(activity, 8), dp(activity, 2))
            clipToPadding = false
            clipChildren  = true
        }
        // Both buttons share this height and the gap between them.
        val btnHeight = dp(activity, 36)
        val gap       = dp(activity, 8)

        // The btnUpdate tag is what renderOffer uses to give this button initial focus.
        val updateBtn = makeButton(activity, "ATUALIZAR AGORA", tag = "btnUpdate", onClick = onUpdate).apply {
            // Width 0 with weight 1 shares the row. When forced, this single button takes the full
            // width, and the end margin is added only when CANCELAR follows.
            layoutParams = LinearLayout.LayoutParams(0,btnHeight, 1f).apply {
                if (!force) marginEnd = gap
            }
            // Starts with no right neighbour. It is replaced below when CANCELAR exists.
            nextFocusRightId = View.NO_ID
        }
        buttonRow.addView(updateBtn)

        // CANCELAR is built only when the update is not forced.
        if (!force) {
            val cancelBtn = makeButton(activity, "CANCELAR", tag = "btnCancel", onClick = onCancel).apply {
                layoutParams = LinearLayout.LayoutParams(0,btnHeight, 1f)
            }
            buttonRow.addView(cancelBtn)
            // Explicit D-pad links use the ids generated in makeButton.
            updateBtn.nextFocusRightId = cancelBtn.id
            cancelBtn.nextFocusLeftId  = updateBtn.id
        }
        root.addView(buttonRow)

        return root
    }

    /** Estado 2 — progresso inline (sem diálogo novo) */
    internal fun startDownloadInDialog(
        activity: Activity,
        dialog: Dialog,
        host: LinearLayout,
        update: AppUpdateDto
    ) {
        // A single downloader instance is obtained per activity context.
        val downloader = AppUpdateDownloader.getInstance(activity)
        // Guards against a double tap on ATUALIZAR or TENTAR NOVAMENTE while a download is
        // running.
        if (downloader.isDownloading) {
            Log.w(TAG, "download ja em andamento — ignorando clique")
            return
        }

        val statusText = TextView(activity).apply {
            text = "Baixando atualização..."
            setTextColor(COLOR_TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            typeface = Typeface.DEFAULT_BOLD
            gravity  = Gravity.CENTER
        }

        // Horizontal bar from 0 to 100, fed percent values by runDownload.
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max          = 100
            isIndeterminate = false
            progress     = 0
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 12)
            ).apply { topMargin = dp(activity, 18) }
        }

        val percentText = TextView(activity).apply {
            text     = "0%"
            setTextColor(COLOR_ACCENT)
            gravity  = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(0, dp(activity, 8), 0, 0)
        }

        // The offer or error view is replaced by the progress view in the same window.
        host.removeAllViews()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 28), dp(activity, 28), dp(activity, 28), dp(activity, 24))
            background  = rounded(activity, COLOR_CARD, 16f)
        }
        content.addView(statusText)
        content.addView(progressBar)
        content.addView(percentText)
        host.addView(content)
        // The dialog cannot be closed during a download, even when the update is not forced.
        // showErrorState restores cancelability.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // The download runs in the object scope, not in a scope tied to the activity.
        scope.launch {
            runDownload(activity, downloader, update, progressBar, percentText, statusText, dialog, host)
        }
    }

    /** Baixa o APK atualizando o progresso na UI e segue para a instalação. */
    private suspend fun runDownload(
        activity: Activity,
        downloader: AppUpdateDownloader,
        update: AppUpdateDto,
        progressBar: ProgressBar,
        percentText: TextView,
        statusText: TextView,
        dialog: Dialog,
        host: LinearLayout
    ) {
        // download runs on the IO dispatcher and returns null on failure. Progress callbacks are
        // posted to mainHandler because views must be touched on the UI thread.
        val file = withContext(Dispatchers.IO) {
            downloader.download(update) { percent ->
                mainHandler.post {
                    progressBar.progress = percent
                    percentText.text     = "$percent%"
                }
            }
        }
        // The download may outlive the activity; if it is gone, only the dialog state is released.
        if (activity.isFinishing || activity.isDestroyed) {
            // The dialog state is released so a later show can proceed.
            showing = false
            // Wrapped so an exception from dismiss does not propagate.
            runCatching { dialog.dismiss() }
            return
        }
        // A null file leads to the error state, where retry starts a new download.
        if (file == null) {
            showErrorState(activity, dialog, host, update, "Falha no download. Tente novamente.")
            return
        }
        // The status text is updated before the APK is validated and installed.
        statusText.text = "Download concluído. Preparando instalação..."
        proceedToInstall(activity, dialog, host, update, file)
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Pós-download → valida arquivo, verifica permissão e instala
    // ─────────────────────────────────────────────────────────────────────

    internal fun proceedToInstall(
        activity: Activity,
        dialog: Dialog,
        host: LinearLayout,
        update: AppUpdateDto,
        file: File
    ) {
        // Validation, the permission check and the install launch all go through this downloader.
        val downloader = AppUpdateDownloader.getInstance(activity)

        // A file that fails validateDownloadedApk is not handed to the installer.
        if (!downloader.validateDownloadedApk(file)) {
            showErrorState(activity, dialog, host, update, "Não foi possível iniciar a instalação. Tente novamente.")
            return
        }
        // Without permission, the pending state is stored in both places before the prompt is
        // shown, so a resume can find the file once the user returns from settings.
        if (!downloader.canRequestPackageInstalls()) {
            // Marca para retomar automaticamente quando o usuário voltar da tela do sistema
            awaitingInstallPermission = true
            pendingUpdate             = update
            downloader.markPendingApk(file)
            downloader.markAwaitingPermissionResume(true)
            showPermissionPrompt(activity, dialog, host, update, file)
            return
        }
        // launchInstaller reports whether the installer could be started.
        val ok = downloader.launchInstaller(activity, file)
        if (!ok) {
            showErrorState(activity, dialog, host, update, "Não foi possível iniciar a instalação. Tente novamente.")
        } else {
            // On success the flag is reset at once rather than waiting for the dismiss listener.
            showing = false
            // Wrapped so an exception from dismiss does not propagate.
            runCatching { dialog.dismiss() }
        }
    }

    /** Estado 3 — tela de permissão exibida dentro do mesmo cartão */
    private fun showPermissionPrompt(
        activity: Activity,
        dialog: Dialog,
        host: LinearLayout,
        update: AppUpdateDto,
        file: File
    ) {
        // The download view is replaced by the permission prompt in the same card.
        host.removeAllViews()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 28), dp(activity, 28), dp(activity, 28), dp(activity, 24))
            background  = rounded(activity, COLOR_CARD, 16f)
        }

        content.addView(TextView(activity).apply {
            text = "Permissão necessária"
            setTextColor(COLOR_TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            typeface = Typeface.DEFAULT_BOLD
            gravity  = Gravity.CENTER
        })
        content.addView(TextView(activity).apply {
            text = "Para instalar a atualização, permita que o ZendaVex instale aplicativos desta fonte."
            setTextColor(COLOR_MUTED)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity  = Gravity.CENTER
            setPadding(0, dp(activity, 12), 0, dp(activity, 20))
        })

        // Tapping opens system settings for this package through requestSourcePermission.
        val allowBtn = makeButton(activity, "PERMITIR DESTA FONTE", tag = "btnPermission") {
            requestSourcePermission(activity, file, dialog, host, update)
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 44)
            )
        }
        content.addView(allowBtn)
        host.addView(content)

        // Focus goes to the single action button for D-pad use.
        host.findViewWithTag<View>("btnPermission")?.requestFocus()
    }

    /** Marca o APK como pendente e abre a tela do sistema de fontes desconhecidas. */
    private fun requestSourcePermission(
        activity: Activity,
        file: File,
        dialog: Dialog,
        host: LinearLayout,
        update: AppUpdateDto
    ) {
        // The downloader keeps the file path that the resume reads later.
        val downloader = AppUpdateDownloader.getInstance(activity)
        // The flags are set before the app leaves for settings, so onActivityResumed finds them on
        // return.
        awaitingInstallPermission = true
        pendingUpdate             = update
        downloader.markPendingApk(file)
        downloader.markAwaitingPermissionResume(true)
        try {
            // Opens the unknown-sources screen for this package, using the package: URI.
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            // Fecha para que a retomada possa abrir o próprio diálogo
            dialog.dismiss()
        } catch (t: Throwable) {
            Log.e(TAG, "falha ao abrir configuracoes de permissao", t)
            // If settings cannot be opened, the card shows an error whose retry starts a new
            // download.
            showErrorState(activity, dialog, host, update, "Não foi possível iniciar a instalação. Tente novamente.")
        }
    }

    /** Abre a tela do sistema de fontes desconhecidas sem um update associado. */
    private fun openInstallSettings(activity: Activity, dialog: Dialog) {
        // Marks only the resume flags. tryResumePendingInstall then uses whatever pending file the
        // downloader holds, and clears the flags if there is none.
        awaitingInstallPermission = true
        AppUpdateDownloader.getInstance(activity).markAwaitingPermissionResume(true)
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            // Dismissed only when the settings screen opened.
            dialog.dismiss()
        } catch (t: Throwable) {
            // On failure the dialog stays open and the error is only logged.
            Log.e(TAG, "falha ao abrir configuracoes de permissao", t)
        }
    }

    /**
     * Diálogo próprio de permissão, usado ao retomar uma instalação pendente.
     */
    private fun showPermissionGate(activity: Activity, file: File) {
        // Returns when another dialog is open.
        if (showing) return
        // Read before showing is set, so the prompt gets the update kept from earlier, if any.
        val update = pendingUpdate
        showing    = true
        try {
            val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
            // Cancellable whether or not the update is forced.
            dialog.setCancelable(true)

            val host = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val shell = buildDialogShell(activity, host)
            dialog.setContentView(shell)
            // Dismissing resets showing, like the other dialogs.
            dialog.setOnDismissListener { showing = false }

            // With an update, the same permission prompt is reused. Without one, a generic screen
            // opens settings only.
            if (update != null) {
                showPermissionPrompt(activity, dialog, host, update, file)
            } else {
                // Fallback sem update: mostra tela genérica de permissão
                val content = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(activity, 28), dp(activity, 28), dp(activity, 28), dp(activity, 24))
                    background  = rounded(activity, COLOR_CARD, 16f)
                }
                content.addView(TextView(activity).apply {
                    text = "Permita a instalação desta fonte e volte ao ZendaVex."
                    setTextColor(COLOR_TEXT)
                    gravity  = Gravity.CENTER
                })
                // Uses the same btnPermission tag as the prompt, so the focus call below works for
                // both branches.
                val btn = makeButton(activity, "ABRIR CONFIGURAÇÕES", tag = "btnPermission") {
                    openInstallSettings(activity, dialog)
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(activity, 44)
                    ).apply { topMargin = dp(activity, 16) }
                }
                content.addView(btn)
                host.addView(content)
            }
            // Sizing is applied after show(), as in show.
            dialog.show()
            sizeDialog(activity, dialog)

            // Gives focus to the btnPermission button in either branch.
            host.findViewWithTag<View>("btnPermission")?.requestFocus()
        } catch (t: Throwable) {
            // Reset so a later resume can open a gate again.
            showing = false
            Log.e(TAG, "permission gate falhou", t)
        }
    }

    private fun showPreparingAndInstall(activity: Activity, file: File) {
        // If another dialog is open, the installer is launched directly when permission is
        // granted. Otherwise nothing happens and the flags are already cleared.
        if (showing) {
            // Já está mostrando outra coisa; apenas tenta lançar o instalador em seguida.
            val downloader = AppUpdateDownloader.getInstance(activity)
            if (downloader.canRequestPackageInstalls()) downloader.launchInstaller(activity, file)
            return
        }
        showing = true
        try {
            val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
            // Not cancellable while the installer is being launched.
            dialog.setCancelable(false)
            val host = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val shell = buildDialogShell(activity, host)
            dialog.setContentView(shell)
            // Dismissing resets showing, like the other dialogs.
            dialog.setOnDismissListener { showing = false }

            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 28), dp(activity, 28), dp(activity, 28), dp(activity, 24))
                background  = rounded(activity, COLOR_CARD, 16f)
            }
            content.addView(TextView(activity).apply {
                text = "Download concluído. Preparando instalação..."
                setTextColor(COLOR_TEXT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                typeface = Typeface.DEFAULT_BOLD
                gravity  = Gravity.CENTER
            })
            host.addView(content)
            dialog.show()
            sizeDialog(activity, dialog)

            val downloader = AppUpdateDownloader.getInstance(activity)
            // The installer is launched straight after the dialog appears.
            val ok         = downloader.launchInstaller(activity, file)
            if (!ok) {
                // Cai no mesmo estado de erro, com retry
                // Precisa de referência ao update; usa pendingUpdate como fallback.
                val update = pendingUpdate
                // A retry needs an update to download again. Without one, the dialog just closes.
                if (update != null) {
                    showErrorState(activity, dialog, host, update, "Não foi possível iniciar a instalação. Tente novamente.")
                } else {
                    showing = false
                    dialog.dismiss()
                }
            } else {
                // On success the flag is reset and the dialog closed.
                showing = false
                dialog.dismiss()
            }
        } catch (t: Throwable) {
            // Reset so a later resume can try again.
            showing = false
            Log.e(TAG, "preparing install falhou", t)
        }
    }

    /** Estado de erro — mensagem com TENTAR NOVAMENTE (e CANCELAR se não for forçado) */
    internal fun showErrorState(
        activity: Activity,
        dialog: Dialog,
        host: LinearLayout,
        update: AppUpdateDto,
        message: String
    ) {
        // Whatever state was showing is replaced by the error view in the same card.
        host.removeAllViews()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 28), dp(activity, 28), dp(activity, 28), dp(activity, 24))
            background  = rounded(activity, COLOR_CARD, 16f)
        }
        content.addView(TextView(activity).apply {
            text = message
            setTextColor(COLOR_TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity  = Gravity.CENTER
            setPadding(0, 0, 0, dp(activity, 20))
        })

        val buttonRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER
        }
        // Retry starts a new download in the same dialog. startDownloadInDialog ignores it while a
        // download is still running.
        val retryBtn = makeButton(activity, "TENTAR NOVAMENTE", tag = "btnRetry") {
            startDownloadInDialog(activity, dialog, host, update)
        }.apply {
            layoutParams = LinearLayout.LayoutParams(0, dp(activity, 44), 1f).apply {
                // The end margin and the start margin on CANCELAR are both 10 dp, so they leave a
                // 20 dp gap.
                if (!update.forceUpdate) marginEnd = dp(activity, 10)
            }
        }
        buttonRow.addView(retryBtn)

        if (!update.forceUpdate) {
            // Only closes the dialog. Unlike the offer's CANCELAR, it does not mark the version as
            // dismissed and leaves pendingUpdate set.
            val cancelBtn = makeButton(activity, "CANCELAR", tag = "btnCancel") {
                dialog.dismiss()
            }.apply {
                layoutParams = LinearLayout.LayoutParams(0, dp(activity, 44), 1f).apply {
                    marginStart = dp(activity, 10)
                }
            }
            buttonRow.addView(cancelBtn)
        }
        content.addView(buttonRow)
        host.addView(content)

        // Focus goes to TENTAR NOVAMENTE, which always exists.
        host.findViewWithTag<View>("btnRetry")?.requestFocus()
        // Undoes the lock set by startDownloadInDialog for non-forced updates. Outside-touch
        // cancel stays off.
        dialog.setCancelable(!update.forceUpdate)
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Helpers de UI
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Botão sem Material — TextView clicável com pseudo-foco para D-pad.
     */
    private fun makeButton(
        activity: Activity,
        label: String,
        tag: String,
        onClick: () -> Unit
    ): TextView = TextView(activity).apply {
        // The generated id is what the nextFocusLeft and nextFocusRight links refer to.
        id = View.generateViewId()
        // The tag lets callers find the button with findViewWithTag and request focus.
        this.tag = tag
        text     = label
        setTextColor(COLOR_TEXT)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        typeface = Typeface.DEFAULT_BOLD
        gravity  = Gravity.CENTER
        includeFontPadding = false
        // Focusable in touch mode as well, so requestFocus highlights the button on touch screens
        // too.
        isFocusable          = true
        isFocusableInTouchMode = true
        isClickable          = true
        setPadding(dp(activity, 6), dp(activity, 4), dp(activity, 6), dp(activity, 4))
        // The idle background is used until the button gains focus.
        background = idleButtonBackground(activity)

        // Runs the caller's action on every click.
        setOnClickListener { onClick() }
        // Pseudo-foco via D-pad / touch
        setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // A fresh drawable is built on each focus change. Alpha is set to 1 in both
                // branches.
                v.background = focusButtonBackground(activity)
                v.alpha      = 1.0f
            } else {
                v.background = idleButtonBackground(activity)
                v.alpha      = 1.0f
            }
        }
    }

    /** Fundo REPOUSO — sutil, com borda fina. */
    private fun idleButtonBackground(activity: Activity): GradientDrawable = GradientDrawable().apply {
        // Flat fill with a 6 dp radius and a 1 dp stroke.
        setColor(COLOR_BTN_IDLE)
        cornerRadius = dp(activity, 6).toFloat()
        setStroke(dp(activity, 1), COLOR_BTN_IDLE_STROKE)
    }

    /** Fundo FOCADO — gradiente vivo + borda ciano grossa. */
    private fun focusButtonBackground(activity: Activity): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(COLOR_BTN_FOCUS_FILL, COLOR_BTN_FOCUS_FILL_END)
    ).apply {
        // Same 6 dp radius as the idle background, with a thicker 2 dp accent stroke.
        cornerRadius = dp(activity, 6).toFloat()
        setStroke(dp(activity, 2), COLOR_ACCENT)
    }

    /** Dimensiona o diálogo com responsividade. */
    private fun sizeDialog(activity: Activity, dialog: Dialog) {
        // Display metrics give the width in pixels.
        val dm   = activity.resources.displayMetrics
        // 42% of the screen width, clamped to 340–460 dp. For example, 1920 px at density 1 gives
        // 806, clamped to 460 px. 720 px at density 2 gives 302, raised to 680 px.
        val w    = (dm.widthPixels * 0.42f).toInt()
            .coerceIn(dp(activity, 340), dp(activity, 460))
        // Height wraps the content, so each state sizes itself.
        dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A transparent window background leaves the shell's rounded card as the only visible
        // frame.
        dialog.window?.setBackgroundDrawable(rounded(activity, Color.TRANSPARENT, 0f))
    }

    private fun rounded(activity: Activity, color: Int, radiusDp: Float): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            // The radius is truncated to whole dp before conversion, so 12f becomes 12 dp.
            cornerRadius = dp(activity, radiusDp.toInt()).toFloat()
        }

    /**
     * Converts dp to pixels and truncates toward zero. For example, 2 dp at density 1.5 gives 3,
     * and 1 dp gives 1.5, which becomes 1.
     */
    private fun dp(activity: Activity, value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        activity.resources.displayMetrics
    ).toInt()
}
