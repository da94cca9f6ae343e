/*
 * Returns the application-wide Prefs from the XPlayApp instance, reading it on each invocation.
 */
package com.zendavex.br.ui

import com.zendavex.br.XPlayApp
import com.zendavex.br.data.Prefs

private object PrefsProvider : () -> Prefs {
    override fun invoke(): Prefs = XPlayApp.instance.prefs
}
