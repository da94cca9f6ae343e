package com.zendavex.br.ui

import android.app.Activity
import com.zendavex.br.inject.ReconnectController

/**
 * Reconexão ao servidor (Java chama por `INSTANCE`): painel, novo login nos servidores candidatos,
 * catálogo e tela atualizada, pelo [ReconnectController]. `onDone` recebe true em sucesso, na
 * thread principal.
 */
object ReconnectHelper {
    fun start(activity: Activity, onDone: ((Boolean) -> Unit)?) {
        ReconnectController.reconnect(activity, onDone)
    }
}
