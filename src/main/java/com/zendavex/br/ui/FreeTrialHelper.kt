/*
 * Runs the device free-trial flow behind one button. bind hides and disables the button, then
 * refreshVisibility shows it from a background thread only when the device has not used a trial
 * and the synced config is ready. A tap goes to start, which takes the shared inProgress flag and
 * launches runRequest. runRequest fetches credentials, logs in on the IO dispatcher, starts a
 * catalog sync thread and hands the credentials to FreeTrialAutoActivator on the UI thread.
 * Failure paths go through fail, which clears the flag and reports the trial as unavailable.
 */
package com.zendavex.br.ui

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.zendavex.br.BuildConfig
import com.zendavex.br.XPlayApp
import com.zendavex.br.data.AuthManager
import com.zendavex.br.data.Session
import com.zendavex.br.inject.FreeTrialAutoActivator
import com.zendavex.br.network.automatictest.AutomaticTestManager
import com.zendavex.br.network.automatictest.FreeTrialAlreadyUsedException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object FreeTrialHelper {

    private const val MSG_SUCCESS = "Teste liberado!"
    /**
     * Shared by every bind and start call in the process. While true, taps and further starts are
     * ignored; fail and the finishing-activity exits in runRequest clear it.
     */
    private val inProgress = AtomicBoolean(false)

    @JvmStatic
    fun bind(activity: Activity, button: View?) {
        if (button == null || activity.isFinishing) return
        // Stays hidden and unclickable until refreshVisibility has checked trial use and config.
        button.visibility = View.GONE
        button.isEnabled = false
        button.isClickable = false
        button.setOnClickListener {
            if (!button.isEnabled || inProgress.get()) return@setOnClickListener
            start(activity)
        }
        refreshVisibility(activity, button)
    }

    @JvmStatic
    fun start(activity: Activity) {
        if (activity.isFinishing) return
        // Only one caller can win the false-to-true swap; with two quick taps, the second sees
        // true and returns.
        if (!inProgress.compareAndSet(false, true)) return

        val automatic = AutomaticTestManager.getInstance(activity)
        if (automatic.hasUsedFreeTrialOnThisDevice()) {
            // No request will run on this path, so the flag must be released here or later taps
            // would stay blocked.
            inProgress.set(false)
            FreeTrialAutoActivator.onTrialUnavailable(activity)
            return
        }

        // A LifecycleOwner gets a coroutine tied to its lifecycle; any other activity gets a plain
        // thread that blocks on runBlocking.
        if (activity is LifecycleOwner) {
            activity.lifecycleScope.launch {
                runRequest(automatic, activity, null)
            }
        } else {
            Thread {
                runBlocking { runRequest(automatic, activity, null) }
            }.start()
        }
    }

    // Requests trial credentials, logs in on the IO dispatcher, then hands the credentials to the activator.
    private suspend fun runRequest(
        automatic: AutomaticTestManager,
        activity: Activity,
        dialog: AlertDialog?
    ) {
        try {
            val res = automatic.requestFreeTrialCredentials(true)
            // If the activity finished while the request was pending, this is treated as a failure
            // so the flag is still released.
            if (activity.isFinishing) {
                fail(activity, dialog, null)
                return
            }
            // onFailure is inline, so this return leaves runRequest itself rather than only the
            // lambda.
            res.onFailure { err ->
                fail(activity, dialog, mapError(err))
                return
            }
            val creds = res.getOrThrow()
            withContext(Dispatchers.IO) {
                // Any exception from login is swallowed and turns into null, so a failed login
                // does not stop the activation step below.
                runCatching {
                    val auth = AuthManager(XPlayApp.instance.prefs)
                    // An error in network preparation is ignored and the login is still attempted.
                    runCatching { auth.prepareLoginNetwork() }
                    val session = auth.loginWithCredentials(creds.username, creds.password)
                    // Catalog sync runs on its own named thread, so this IO block does not wait
                    // for it.
                    runCatching { Thread(CatalogBg(auth, session), "xplay-trial-sync").start() }
                    session
                }.getOrNull()
            }
            dismissProgress(dialog)
            if (activity.isFinishing) {
                inProgress.set(false)
                return
            }
            val user = creds.username
            val pass = creds.password
            activity.runOnUiThread {
                // Finishing is checked again because the activity can close between posting this
                // block and running it.
                if (activity.isFinishing) {
                    inProgress.set(false)
                    return@runOnUiThread
                }
                FreeTrialAutoActivator.onTrialActivated(activity, user, pass)
            }
        } catch (t: Throwable) {
            // Catches exceptions from the credential request and from getOrThrow, routing them
            // through the same failure path.
            fail(activity, dialog, mapError(t))
        }
    }

    /**
     * Views are resolved by resource name at runtime; getIdentifier returns 0 when the name is
     * unknown, which yields a null view.
     */
    private fun triggerNativeLogin(activity: Activity, user: String, pass: String) {
        try {
            ensureContaTab(activity)
            fillCredentials(activity, user, pass)
            val btnId = activity.resources.getIdentifier("buttonLogin", "id", activity.packageName)
            val btn = if (btnId != 0) activity.findViewById<View?>(btnId) else null
            if (btn != null) {
                btn.isEnabled = true
                // The click is posted so it runs after the tab switch and the text changes have
                // been handled.
                btn.post { btn.performClick() }
                return
            }
            // No login button found: fall back to the login screen's own attemptLogin via reflection.
            if (activity.javaClass.name.contains("LoginActivity")) {
                // getDeclaredMethod throws if attemptLogin is missing; the outer catch absorbs
                // that.
                val m = activity.javaClass.getDeclaredMethod("attemptLogin")
                m.isAccessible = true
                activity.window?.decorView?.post {
                    m.invoke(activity)
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun ensureContaTab(activity: Activity) {
        try {
            val id = activity.resources.getIdentifier("tabConta", "id", activity.packageName)
            val tab = if (id != 0) activity.findViewById<View?>(id) else null
            // Switches to the account tab, then shows the username and password fields and hides
            // the code field.
            tab?.performClick()
            val edCode = findEdit(activity, "editCode")
            val edUser = findEdit(activity, "editUsername")
            val edPass = findEdit(activity, "editPassword")
            edCode?.visibility = View.GONE
            edUser?.visibility = View.VISIBLE
            edPass?.visibility = View.VISIBLE
        } catch (_: Throwable) {
        }
    }

    private fun refreshVisibility(activity: Activity, button: View) {
        Thread {
            val automatic = AutomaticTestManager.getInstance(activity)
            // Any exception, including one from syncConfig, makes the button hidden. runBlocking
            // is acceptable here because this runs off the main thread.
            val visible = runCatching {
                if (automatic.hasUsedFreeTrialOnThisDevice()) false else runBlocking {
                    val cfg = automatic.syncConfig(true)
                    cfg != null && cfg.isReady()
                }
            }.getOrDefault(false)
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                button.visibility = if (visible) View.VISIBLE else View.GONE
                button.isEnabled = visible
                button.isClickable = visible
            }
        }.start()
    }

    private fun fail(activity: Activity, dialog: AlertDialog?, msg: String?) {
        // Steps run in order: close the dialog, release the flag, then notify the activator.
        dismissProgress(dialog)
        inProgress.set(false)
        FreeTrialAutoActivator.onTrialUnavailable(activity)
    }

    private fun dismissProgress(dialog: AlertDialog?) {
        runCatching { dialog?.dismiss() }
    }

    /**
     * Checks run in order. An IOException always gives the generic retry text. For other errors, a
     * message containing "limite" is returned unchanged even if it also contains "HTTP". A message
     * "HTTP 500" maps to the retry text, and an empty message does too.
     */
    private fun mapError(err: Throwable): String {
        return when (err) {
            is FreeTrialAlreadyUsedException -> err.message
                ?: "Este dispositivo ja utilizou o teste gratuito."
            is SocketTimeoutException, is IOException -> "Falha ao gerar teste gratis. Tente novamente."
            else -> {
                val msg = err.message.orEmpty()
                if (looksLikeAlreadyUsed(msg)) return msg
                if (msg.contains("indisponivel", ignoreCase = true)
                    || msg.contains("indisponível", ignoreCase = true)
                ) return "Teste gratis indisponivel no momento"
                if (msg.contains("HTTP", ignoreCase = true)
                    || msg.contains("failed", ignoreCase = true)
                    || msg.contains("timeout", ignoreCase = true)
                    || msg.contains("Unable to resolve", ignoreCase = true)
                    || msg.isBlank()
                ) return "Falha ao gerar teste gratis. Tente novamente."
                msg
            }
        }
    }

    private fun looksLikeAlreadyUsed(msg: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device language.
        val low = msg.lowercase(Locale.ROOT)
        return low.contains("já utilizou")
            || low.contains("ja utilizou")
            || low.contains("already used")
            || low.contains("mac already")
            || low.contains("limite")
    }

    @JvmStatic
    fun panelBase(): String = BuildConfig.PANEL_BASE_URL

    private class CatalogBg(
        private val auth: AuthManager,
        private val session: Session
    ) : Runnable {
        override fun run() {
            // Sync errors are discarded, so the background thread ends quietly.
            runCatching { auth.syncCatalog(session) }
        }
    }

    private fun fillCredentials(activity: Activity, user: String, pass: String) {
        try {
            // Blank values are skipped, leaving any existing field text in place.
            if (!user.isBlank()) findEdit(activity, "editUsername")?.setText(user)
            if (!pass.isBlank()) findEdit(activity, "editPassword")?.setText(pass)
        } catch (_: Throwable) {
        }
    }

    private fun findEdit(activity: Activity, idName: String): EditText? {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        // Returns null when the id name does not exist in the package.
        return if (id != 0) activity.findViewById(id) else null
    }

    private fun toast(activity: Activity, msg: String) {
        runCatching {
            // The toast is posted to the UI thread, so this can be called from any thread.
            activity.runOnUiThread {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
