package com.zendavex.br.ui

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.zendavex.br.R
import com.zendavex.br.inject.BootFastHelper
import com.zendavex.br.inject.InterfaceScaleManager
import com.zendavex.br.inject.VodCatalogController

/**
 * Tela de carregamento do usuário que volta (logo, progresso do boot, status): o [BootFastHelper]
 * valida a conta e segue para a tela principal, a de assinatura expirada ou o login.
 */
class LoadingActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(InterfaceScaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        VodCatalogController.bindLoadingScreen(this)
        BootFastHelper.scheduleBoot(this, findViewById<TextView>(R.id.statusText))
        // Voltar não interrompe o boot: a própria rota decide a próxima tela.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {}
        })
    }
}
