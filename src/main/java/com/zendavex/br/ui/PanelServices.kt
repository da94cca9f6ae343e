package com.zendavex.br.ui

import android.app.Activity
import android.view.View
import com.zendavex.br.R

/** Painéis do menu lateral abertos de fora da MainActivity (controllers do inject). */
object PanelServices {

    /**
     * Abre o menu lateral e mostra nele o painel de Mensagens da própria MainActivity (o aviso do
     * painel em appInfo). Fora da MainActivity lança, e quem chama mostra o toast de "nenhum aviso".
     */
    fun showMessagesPanel(activity: Activity) {
        val main = activity as? MainActivity
            ?: throw IllegalArgumentException("mensagens só existem na MainActivity")
        val cls = MainActivity::class.java
        val open = cls.getDeclaredMethod("openSideMenu", SideMenuAction::class.java).apply { isAccessible = true }
        val handle = cls.getDeclaredMethod("handleSideMenuAction", SideMenuAction::class.java).apply { isAccessible = true }
        open.invoke(main, SideMenuAction.MESSAGES)
        // openSideMenu focuses its selected row two posts later, and that focus renders the row's
        // panel; the MESSAGES action runs after it so the messages panel is the one left showing.
        val list = main.findViewById<View>(R.id.sideMenuList)
        list.post { list.post { if (!main.isFinishing) handle.invoke(main, SideMenuAction.MESSAGES) } }
    }
}
