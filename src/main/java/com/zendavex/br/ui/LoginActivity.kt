/*
 * Runs the login screen. If a stored login or saved credentials exist, it goes straight to the
 * loading screen. Otherwise it binds the form and runs each login attempt in a lifecycle coroutine
 * that does its network work on the IO dispatcher. An attempt first makes sure URL candidates
 * exist, then signs in, then routes to the subscription-expired screen or through the
 * device-session gate to the main screen. The license guard is created at the end of the form path
 * and is driven by onStart, onStop and onResume.
 */
package com.zendavex.br.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zendavex.br.R
import com.zendavex.br.XPlayApp
import com.zendavex.br.data.AuthManager
import com.zendavex.br.data.DnsServersUnavailableException
import com.zendavex.br.data.Prefs
import com.zendavex.br.data.Session
import com.zendavex.br.data.SubscriptionGuard
import com.zendavex.br.inject.AppIntegrityGuard
import com.zendavex.br.inject.CodeRedeemHelper
import com.zendavex.br.inject.DeviceSessionController
import com.zendavex.br.inject.InterfaceScaleManager
import com.zendavex.br.inject.LoginNetworkBootstrap
import com.zendavex.br.inject.LoginUiController
import com.zendavex.br.inject.UserFacingErrors
import com.zendavex.br.network.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela de login: com sessão salva segue para o carregamento; senão valida as
 * credenciais e abre a tela principal ou a de assinatura expirada.
 */
class LoginActivity : AppCompatActivity() {

    private val prefs: Prefs by lazy { XPlayApp.instance.prefs }
    /**
     * Built when the activity is constructed, so the lazy prefs is resolved here, before onCreate
     * runs.
     */
    val auth = AuthManager(prefs)
    private val licenseManager = LicenseManager(prefs)
    private lateinit var licenseGuard: LicenseGuard

    private lateinit var editUser: EditText
    private lateinit var editPass: EditText
    private lateinit var btnLogin: View
    private lateinit var progress: View
    private lateinit var errorText: TextView

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context makes interface scaling apply to every resource this activity
        // inflates.
        super.attachBaseContext(InterfaceScaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // A failed verification ends setup here; an exception thrown by the check is swallowed
            // and setup continues.
            if (!AppIntegrityGuard.verifyOrFinish(this)) return
        } catch (_: Throwable) {
        }
        @Suppress("UNUSED_VARIABLE")
        val forced = intent.getBooleanExtra("force_login", false)

        // Com sessão existente: segue direto para o carregamento.
        if (prefs.hasStoredLogin() || prefs.hasCredentials()) {
            NavHelper.openLoading(this)
            return
        }

        // The lateinit views are assigned only on this path, so setLoading and showError depend on
        // onCreate having reached this point.
        setContentView(R.layout.activity_login)
        editUser = findViewById(R.id.editUsername)
        editPass = findViewById(R.id.editPassword)
        btnLogin = findViewById(R.id.buttonLogin)
        progress = findViewById(R.id.loginProgress)
        errorText = findViewById(R.id.errorText)

        // Pré-preenche username apenas para facilitar
        prefs.username?.let { editUser.setText(it) }

        applyBranding()
        btnLogin.setOnClickListener { attemptLogin() }

        LoginUiController.attach(this)
        licenseGuard = LicenseGuard(this, prefs)
    }

    override fun onStart() {
        super.onStart()
        licenseGuard.onStart()
    }

    override fun onStop() {
        licenseGuard.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Skips guard and update work when the activity is already closing, such as after
        // redirecting to loading.
        if (isFinishing) return
        licenseGuard.onResume()
        try {
            // This runs on every resume, and a failure is only logged so the login form stays
            // usable.
            SystemUpdateDialog.checkAndOffer(this, true)
        } catch (t: Throwable) {
            Log.w("XPlayOTA", "login checkAndOffer failed", t)
        }
    }

    private fun applyBranding() {
        prefs.brandName?.let { findViewById<TextView>(R.id.title)?.text = it }
        // Usa o design local - sem depender da URL do servidor
        findViewById<View>(R.id.rootLayout)?.setBackgroundResource(R.drawable.bg_splash)
    }

    private suspend fun loadBranding(logoView: ImageView, rootView: View) {
        RemoteImage.fetch(this, prefs.brandLogoUrl)?.let { logoView.setImageBitmap(it) }
        // Fundo remoto substitui o local quando disponível
        RemoteImage.fetch(this, prefs.brandBackgroundUrl)?.let { bmp ->
            rootView.background = BitmapDrawable(resources, bmp)
        }
    }

    private suspend fun syncStreamDnsResult() = auth.syncStreamDns(true)

    private suspend fun syncCatalogResult(session: Session): Result<Unit> {
        return runCatching { auth.syncCatalog(session) }
    }

    private suspend fun loginSession(user: String, pass: String): Session? {
        return runCatching { auth.loginWithCredentials(user, pass) }.getOrNull()
    }


    private fun attemptLogin() {
        // When the redeem helper handles the click, the credential flow is skipped entirely.
        if (CodeRedeemHelper.tryHandleLogin(this)) return
        val user = editUser.text.toString().trim()
        // Both fields are trimmed, so input made only of spaces is treated as empty and rejected
        // below.
        val pass = editPass.text.toString().trim()

        if (user.isEmpty() || pass.isEmpty()) {
            showError("Preencha usuário e senha.")
            return
        }

        setLoading(true)

        lifecycleScope.launch {
            // O resultado não interrompe o login; falhas de DNS são tratadas pelo erro do próprio login.
            @Suppress("UNUSED_VARIABLE")
            val dnsOk = withContext(Dispatchers.IO) {
                // Prefs are read again from the application instance for the background work.
                val freshPrefs = XPlayApp.instance.prefs
                LoginNetworkBootstrap.ensureCandidatesFromStreamDns(freshPrefs)
                // If deriving candidates from stream DNS already yields URLs, no network refresh
                // is done.
                if (!freshPrefs.getUrlCandidates().isNullOrEmpty()) {
                    true
                } else {
                    LoginNetworkBootstrap.refreshPanelDns(auth, freshPrefs)
                    val streamResult: Any? = auth.syncStreamDns(true)
                    val afterPrefs = XPlayApp.instance.prefs
                    LoginNetworkBootstrap.ensureCandidatesFromStreamDns(afterPrefs)
                    // A Boolean sync result wins: false stays false even if candidates now exist.
                    // A non-Boolean result falls back to whether any candidate URL is stored.
                    if (streamResult is Boolean) streamResult else !afterPrefs.getUrlCandidates().isNullOrEmpty()
                }
            }

            val loginResult = withContext(Dispatchers.IO) {
                // The exception is kept rather than thrown so it can be turned into a specific
                // message on the main thread.
                runCatching { auth.loginWithCredentials(user, pass) }
            }
            val loginError = loginResult.exceptionOrNull()
            if (loginError != null) {
                setLoading(false)
                // Only DnsServersUnavailableException gets the DNS message; every other failure
                // shows the generic login error.
                val msg = when (loginError) {
                    is DnsServersUnavailableException -> getString(R.string.error_dns_servers)
                    else -> getString(R.string.error_login)
                }
                showError(msg)
                return@launch
            }

            // A login that returns null without throwing is also reported as the generic error.
            val session = loginResult.getOrNull() ?: run {
                setLoading(false)
                showError(getString(R.string.error_login))
                return@launch
            }

            // Either the session's own expiry or the global subscription state is enough to block
            // entry.
            val expired = session.isExpired() || SubscriptionGuard.isExpired()
            if (expired) {
                // An existing expired-type status is kept. Any other status is replaced with
                // "Expired", so the saved session reads as expired on the next screen.
                val withStatus = if (SubscriptionGuard.isExpiredStatus(session.status)) {
                    session
                } else {
                    session.copy(status = "Expired")
                }
                // The session is saved before navigating, so the expired screen can read it from
                // prefs.
                prefs.saveSession(withStatus)
                setLoading(false)
                NavHelper.openSubscriptionExpired(this@LoginActivity)
                return@launch
            }

            // Sincroniza o catálogo em background enquanto navega
            withContext(Dispatchers.IO) {
                // The plain thread outlives this coroutine and swallows every error, so catalog
                // sync never delays or blocks navigation; withContext only covers starting it.
                Thread({ try { auth.syncCatalog(session) } catch (_: Throwable) {} }, "xplay-login-sync").start()
            }

            setLoading(false)
            Toast.makeText(this@LoginActivity, "Login OK", Toast.LENGTH_SHORT).show()
            // The gate decides whether the main screen actually opens.
            DeviceSessionController.gateThenOpenMain(this@LoginActivity)
        }
    }

    private fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !loading
        editUser.isEnabled = !loading
        editPass.isEnabled = !loading
        // Starting a load hides any earlier error. Stopping a load leaves errorText alone, so
        // showError can run right after setLoading(false).
        if (loading) {
            errorText.visibility = View.GONE
            errorText.text = ""
        }
        (findViewById<View>(R.id.editCode) as? EditText)?.let { code ->
            code.isEnabled = !loading
            code.isFocusable = !loading
        }
    }

    private fun showError(msg: String) {
        // Each message passes through UserFacingErrors before it is shown.
        val safeMsg = UserFacingErrors.forAuthUi(msg)
        errorText.text = safeMsg
        errorText.visibility = View.VISIBLE
    }
}
