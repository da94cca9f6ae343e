package com.zendavex.br

import android.app.Application
import com.zendavex.br.data.Prefs
import com.zendavex.br.inject.AppBackgroundExit
import com.zendavex.br.inject.UiPerfMode
import com.zendavex.br.network.PanelCrypto

class XPlayApp : Application() {

    lateinit var prefs: Prefs
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        UiPerfMode.init(this)
        AppBackgroundExit.install(this)
        // Registered only after instance and prefs are assigned, because onActivityCreated reads
        // XPlayApp.instance.prefs.
        registerActivityLifecycleCallbacks(LicenseAppCallbacks())
        // Failures while creating the key pair are ignored.
        runCatching { PanelCrypto.ensureKeyPair() }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        UiPerfMode.onTrimMemory(level)
    }

    companion object {
        /**
         * Reading this before onCreate runs throws UninitializedPropertyAccessException. The setter stays
         * public so the static field is public too: inject/ reads it with getField("instance").
         */
        lateinit var instance: XPlayApp
    }
}
