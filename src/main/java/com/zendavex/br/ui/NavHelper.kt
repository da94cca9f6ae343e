/*
 * Switches between the app's screens from any activity. Each method that starts a screen also
 * finishes the caller: at once, or after a short delay for the home screen. All methods except
 * openActivation disable the transition animation.
 */
package com.zendavex.br.ui

import android.app.Activity
import android.content.Intent
import com.google.gson.Gson
import com.zendavex.br.data.LicenseAccess
import com.zendavex.br.data.LicenseResponse

object NavHelper {

    private val gson = Gson()

    /** Entra na home e fecha a tela atual após um breve atraso. */
    fun openMainAndFinish(from: Activity) {
        from.startActivity(Intent(from, MainActivity::class.java))
        from.overridePendingTransition(0, 0)
        // The finish waits 450 ms on the decor view while the home screen starts, and it is
        // skipped for an activity that is already finishing or destroyed.
        from.window.decorView.postDelayed({
            if (!from.isFinishing && !from.isDestroyed) from.finish()
        }, 450L)
    }

    fun openLogin(from: Activity) {
        from.startActivity(
            Intent(from, LoginActivity::class.java).apply {
                putExtra("force_login", true)
            }
        )
        from.overridePendingTransition(0, 0)
        from.finish()
    }

    fun openActivation(
        from: Activity,
        mac: String,
        access: LicenseAccess? = null,
        license: LicenseResponse? = null
    ) {
        from.startActivity(
            Intent(from, ActivationActivity::class.java)
                .putExtra("extra_device_mac", mac)
                .putExtra("extra_license_access", access?.name)
                .putExtra("extra_license_json", license?.let { gson.toJson(it) })
        )
        from.finish()
    }

    fun openLoading(from: Activity) {
        from.startActivity(Intent(from, LoadingActivity::class.java))
        from.overridePendingTransition(0, 0)
        from.finish()
    }

    /** Assinatura vencida: abre a tela dedicada. */
    fun openSubscriptionExpired(from: Activity) {
        // If the caller is already finishing, nothing is started.
        if (from.isFinishing) return
        from.startActivity(
            Intent(from, SubscriptionExpiredActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
        from.overridePendingTransition(0, 0)
        from.finish()
    }
}
