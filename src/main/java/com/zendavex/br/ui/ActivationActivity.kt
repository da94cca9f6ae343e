/*
 * Shows the license status screen and re-checks the license, opening the login screen as soon as a
 * check reports allowed access. onCreate binds the views, takes the device MAC from the launching
 * intent or from DeviceMacHelper, and starts a check. The refresh button starts the same check
 * again. Each check runs in lifecycleScope and stores the response in currentLicense. It then
 * either navigates away or fills the labels through renderLicense, and shows an error line for a
 * network failure or a missing response.
 */
package com.zendavex.br.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zendavex.br.R
import com.zendavex.br.XPlayApp
import com.zendavex.br.data.LicenseAccess
import com.zendavex.br.data.LicenseEvaluator
import com.zendavex.br.data.LicenseResponse
import com.zendavex.br.inject.InterfaceScaleManager
import com.zendavex.br.network.LicenseManager
import com.zendavex.br.util.DeviceMacHelper
import kotlinx.coroutines.launch

/**
 * Tela bloqueada quando a licença não está ativa.
 */
class ActivationActivity : AppCompatActivity() {

    /**
     * Read on first use, but the licenseManager initializer below uses it, so it is read while the
     * activity is being constructed.
     */
    private val prefs by lazy { XPlayApp.instance.prefs }
    private val licenseManager = LicenseManager(prefs)

    private lateinit var macText: TextView
    private lateinit var statusText: TextView
    private lateinit var typeText: TextView
    private lateinit var daysText: TextView
    private lateinit var messageText: TextView
    private lateinit var errorText: TextView
    private lateinit var refreshButton: Button
    private lateinit var loadingContainer: FrameLayout

    /**
     * Set once in onCreate and empty until then; renderLicense shows it in the MAC label.
     */
    private var deviceMac: String = ""
    private var currentLicense: LicenseResponse? = null

    companion object {
        /**
         * Intent key for the device MAC; when the extra is absent, onCreate falls back to
         * DeviceMacHelper.
         */
        const val EXTRA_MAC = "extra_device_mac"
        const val EXTRA_LICENSE_JSON = "extra_license_json"
        const val EXTRA_ACCESS = "extra_license_access"
    }

    /**
     * Wraps the base context before anything uses it, so resources and layout inflation in
     * onCreate go through InterfaceScaleManager's wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(InterfaceScaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        macText = findViewById(R.id.tv_mac)
        statusText = findViewById(R.id.tv_status)
        typeText = findViewById(R.id.tv_tipo)
        daysText = findViewById(R.id.tv_dias)
        messageText = findViewById(R.id.tv_message)
        errorText = findViewById(R.id.tv_error)
        refreshButton = findViewById(R.id.btn_refresh)
        loadingContainer = findViewById(R.id.loading_container)

        deviceMac = intent.getStringExtra(EXTRA_MAC)
            ?: DeviceMacHelper.getMacAddress(this)

        refreshButton.setOnClickListener { checkLicense(showLoading = true) }
        // Gives the refresh button initial focus, so a remote's Enter press reaches it without any
        // navigation first.
        refreshButton.requestFocus()

        checkLicense(showLoading = true)
    }

    /**
     * When showLoading is true, the overlay appears, refresh is disabled and the old error is
     * hidden before the check starts. The coroutine belongs to lifecycleScope, so it is cancelled
     * if the activity is destroyed mid-check.
     */
    private fun checkLicense(showLoading: Boolean) {
        if (showLoading) {
            setLoading(true)
            errorText.visibility = View.GONE
        }
        lifecycleScope.launch {
            val result = licenseManager.checkLicense(this@ActivationActivity)
            currentLicense = result.response
            // On allowed access the overlay is cleared and login is opened; the return skips all
            // rendering.
            if (licenseManager.isAccessAllowed(result.access)) {
                setLoading(false)
                NavHelper.openLogin(this@ActivationActivity)
                return@launch
            }
            setLoading(false)
            // Runs for every denied result, even with a null response, leaving LicenseEvaluator to
            // format the null case.
            renderLicense(result.access, currentLicense)
            // A network error takes precedence over a null response, so a failed request with no
            // response shows only the network message.
            if (result.networkError) {
                errorText.text = getString(R.string.activation_network_error)
                errorText.visibility = View.VISIBLE
            } else if (result.response == null) {
                errorText.text = getString(R.string.activation_check_failed)
                errorText.visibility = View.VISIBLE
            } else {
                errorText.visibility = View.GONE
            }
        }
    }

    private fun renderLicense(access: LicenseAccess, license: LicenseResponse?) {
        macText.text = getString(R.string.activation_mac_label, deviceMac)
        statusText.text = getString(R.string.activation_status_label, LicenseEvaluator.displayStatus(license))
        typeText.text = getString(R.string.activation_type_label, LicenseEvaluator.displayType(license))
        daysText.text = getString(R.string.activation_days_label, LicenseEvaluator.displayDaysRemaining(license))

        // NEEDS_ACTIVATION and any other access value share the generic activation message.
        messageText.text = when (access) {
            LicenseAccess.TRIAL_EXPIRED -> getString(R.string.activation_trial_expired)
            LicenseAccess.BLOCKED -> getString(R.string.activation_blocked)
            LicenseAccess.EXPIRED -> getString(R.string.activation_expired)
            LicenseAccess.NETWORK_ERROR -> getString(R.string.activation_network_error)
            LicenseAccess.NEEDS_ACTIVATION -> getString(R.string.activation_message)
            else -> getString(R.string.activation_message)
        }

        // The four blocking states get the first status color and all other states get the second.
        val isBlocking = access in setOf(
            LicenseAccess.TRIAL_EXPIRED,
            LicenseAccess.BLOCKED,
            LicenseAccess.EXPIRED,
            LicenseAccess.NETWORK_ERROR
        )
        // The hex literals exceed Int range, so Kotlin types them as Long; toInt() gives the ARGB
        // int that setTextColor expects.
        statusText.setTextColor(if (isBlocking) 0xFFFF6B6B.toInt() else 0xFF6BFF8B.toInt())
    }

    /**
     * Disabling refresh while loading stops further clicks from starting another check until this
     * one finishes.
     */
    private fun setLoading(loading: Boolean) {
        loadingContainer.visibility = if (loading) View.VISIBLE else View.GONE
        refreshButton.isEnabled = !loading
    }
}
