/*
 * Opens MainActivity's parental PIN dialog when invoked as a no-argument function.
 */
package com.zendavex.br.ui

private class ParentalPinCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showParentalPinDialog()
    }
}
