// TODO(issue 6): behaviour
package com.zendavex.br.ui

import android.app.Activity

/** Reconexão ao servidor (Java chama por `INSTANCE`). `onDone` recebe true em sucesso. */
object ReconnectHelper {
    fun start(activity: Activity, onDone: ((Boolean) -> Unit)?) {
    }
}
