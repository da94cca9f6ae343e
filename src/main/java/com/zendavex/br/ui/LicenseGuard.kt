/*
 * Checks the device license in the activity's lifecycle scope: on resume, on demand, and every
 * five minutes between onStart and onStop. When access is refused it sends the user to activation
 * with the MAC, access state and license response. The periodic Runnable reposts itself after each
 * check, so onStop's removeCallbacks is what ends the chain. A checking flag drops requests that
 * arrive while a check is running, so at most one runs at a time.
 */
package com.zendavex.br.ui

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zendavex.br.data.Prefs
import com.zendavex.br.network.LicenseManager
import kotlinx.coroutines.launch

class LicenseGuard(
    private val activity: AppCompatActivity,
    private val prefs: Prefs,
    private val licenseManager: LicenseManager = LicenseManager(prefs)
) {
    private val handler = Handler(Looper.getMainLooper())
    private var checking = false

    private val periodicCheck = object : Runnable {
        override fun run() {
            verifyLicense(fromUserAction = false)
            // Each check is rescheduled after it runs, not at a fixed rate.
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun onStart() {
        handler.postDelayed(periodicCheck, CHECK_INTERVAL_MS)
    }

    fun onStop() {
        handler.removeCallbacks(periodicCheck)
    }

    fun onResume() {
        verifyLicense(fromUserAction = false)
    }

    fun verifyLicense(fromUserAction: Boolean) {
        // The check is skipped while another is in flight or the activity is finishing or
        // destroyed.
        if (checking || activity.isFinishing || activity.isDestroyed) return
        checking = true
        activity.lifecycleScope.launch {
            try {
                val result = licenseManager.checkLicense(activity)
                val allowed = licenseManager.isAccessAllowed(result.access)
                if (!allowed) {
                    NavHelper.openActivation(
                        from = activity,
                        mac = result.mac,
                        access = result.access,
                        license = result.response
                    )
                }
            } finally {
                // The flag is cleared even when the check throws or the coroutine is cancelled, so
                // later checks are not blocked.
                checking = false
            }
        }
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        private const val CHECK_INTERVAL_MS = 5 * 60 * 1000L
    }
}
