/*
 * Relocks parental control when invoked: it clears the unlocked flag in prefs, shows a toast,
 * rebinds MainActivity's lists and redraws the parental side panel.
 */
package com.zendavex.br.ui

import com.zendavex.br.R

private class ParentalLockCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.prefs.parentalUnlocked = false
        activity.toast(activity.getString(R.string.parental_locked))
        activity.bindLists(false)
        activity.renderSidePanel(SideMenuAction.PARENTAL)
    }
}
