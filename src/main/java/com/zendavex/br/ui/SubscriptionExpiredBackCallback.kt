/*
 * Routes back presses on the expired screen to the exit dialog: an open dialog is dismissed,
 * otherwise one is shown, so back never just closes the activity.
 */
package com.zendavex.br.ui

import androidx.activity.OnBackPressedCallback

class SubscriptionExpiredBackCallback internal constructor(
    private val activity: SubscriptionExpiredActivity,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.exitDialog?.isShowing == true) {
            activity.exitDialog?.dismiss()
        } else {
            activity.showExitDialog()
        }
    }
}
