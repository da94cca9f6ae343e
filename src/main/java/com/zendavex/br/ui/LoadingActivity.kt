// TODO(issue 6): behaviour
package com.zendavex.br.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendavex.br.R

/** Tela de carregamento do usuário que volta (logo, progresso do boot, status). */
class LoadingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
    }
}
