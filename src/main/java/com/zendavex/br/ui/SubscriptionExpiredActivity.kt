/*
 * Shows the expired-subscription screen with the stored username and, when it is known, the expiry
 * date, and offers reconnect, logout and exit. Reconnect runs ReconnectHelper, and its callback
 * checks SubscriptionGuard again. A renewed account opens the main screen; an account that is
 * still expired gets its labels refreshed. Back presses go through
 * SubscriptionExpiredBackCallback, which shows or dismisses the dialog held in exitDialog. The
 * dismiss listener and onDestroy clear that field, so a later back press builds a fresh dialog.
 */
package com.zendavex.br.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zendavex.br.R
import com.zendavex.br.XPlayApp
import com.zendavex.br.data.SubscriptionGuard
import com.zendavex.br.inject.CodeRedeemHelper
import com.zendavex.br.inject.InterfaceScaleManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SubscriptionExpiredActivity : AppCompatActivity() {

    private val prefs by lazy { XPlayApp.instance.prefs }
    /**
     * Internal so the back callback can see whether a dialog is showing; it is null whenever no
     * exit dialog is open.
     */
    internal var exitDialog: AlertDialog? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(InterfaceScaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_expired)

        val userText: TextView? = findViewById(R.id.expiredUser)
        val dateText: TextView? = findViewById(R.id.expiredDate)
        val reconnectBtn: TextView? = findViewById(R.id.expiredReconnect)
        val logoutBtn: TextView? = findViewById(R.id.expiredLogout)

        // All four views must exist. If any is missing, the texts and click handlers are skipped,
        // but the redeem binding and back handling below still run.
        if (userText != null && dateText != null && reconnectBtn != null && logoutBtn != null) {
            userText.text = getString(R.string.subscription_expired_user, SubscriptionGuard.username() ?: "-")

            val expSec = SubscriptionGuard.resolveExpirySeconds()
            // Zero or negative seconds count as unknown, so the date line is hidden rather than
            // shown as an epoch date.
            if (expSec != null && expSec > 0) {
                dateText.text = getString(R.string.subscription_expired_date, formatDate(expSec))
                dateText.visibility = View.VISIBLE
            } else {
                dateText.visibility = View.GONE
            }

            reconnectBtn.setOnClickListener {
                ReconnectHelper.start(this) {
                    // Re-valida expiração após reconexão (pode ter renovado)
                    if (!SubscriptionGuard.isExpired()) {
                        NavHelper.openMainAndFinish(this)
                    } else {
                        // Ainda expirado após reconexão: atualiza a data exibida
                        userText.text = getString(R.string.subscription_expired_user,
                            SubscriptionGuard.username())
                        val latestExp = SubscriptionGuard.resolveExpirySeconds()
                        // When the fresh value is missing, the earlier date text and visibility
                        // are left unchanged.
                        if (latestExp != null && latestExp > 0) {
                            dateText.text = getString(R.string.subscription_expired_date, formatDate(latestExp))
                            dateText.visibility = View.VISIBLE
                        }
                    }
                }
            }
            logoutBtn.setOnClickListener { performLogout() }

            // Posting delays the focus request until the view is attached and laid out, so the
            // reconnect button starts focused for key navigation.
            reconnectBtn.post {
                reconnectBtn.requestFocus()
            }
        }

        CodeRedeemHelper.bindExpiredScreen(this)
        onBackPressedDispatcher.addCallback(this, SubscriptionExpiredBackCallback(this))
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        exitDialog?.dismiss()
        exitDialog = null
        super.onDestroy()
    }

    internal fun showExitDialog() {
        // Repeated back presses must not stack a second dialog on top of the first.
        if (exitDialog?.isShowing == true) return

        val view = layoutInflater.inflate(R.layout.dialog_exit_app, null)
        val dlg = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()
        exitDialog = dlg

        val cancelBtn = view.findViewById<TextView>(R.id.exitDialogCancel)
        val confirmBtn = view.findViewById<TextView>(R.id.exitDialogConfirm)

        cancelBtn.setOnClickListener { dlg.dismiss() }
        confirmBtn.setOnClickListener {
            dlg.dismiss()
            // Fecha todas as activities e garante que o processo morre sem restart
            finishAndRemoveTask()
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)
        }

        dlg.setOnShowListener {
            dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
            confirmBtn.requestFocus()
        }
        // Clearing the field here lets the back callback build a new dialog on its next press.
        dlg.setOnDismissListener { exitDialog = null }
        dlg.show()
    }

    /**
     * Seconds are scaled to milliseconds for Date, so 1000 becomes 1000000 ms. Any formatting
     * exception falls back to the raw seconds as text.
     */
    internal fun formatDate(seconds: Long): String =
        try { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(seconds * 1000)) }
        catch (_: Exception) { seconds.toString() }

    private fun performLogout() {
        // Stored user data is cleared before the login screen starts, so login opens without the
        // old account.
        prefs.clearAllUserData()
        // NEW_TASK with CLEAR_TASK starts login on an emptied task, leaving no earlier screen
        // beneath it.
        Intent(this, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
            .also(::startActivity)
        finish()
    }
}
