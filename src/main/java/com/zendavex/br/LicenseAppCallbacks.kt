package com.zendavex.br

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendavex.br.ui.LicenseGuard
import com.zendavex.br.ui.MainActivity
import com.zendavex.br.ui.SystemUpdateDialog
import java.util.WeakHashMap

/**
 * Gives each MainActivity its own LicenseGuard. Other activities never get one, so their lookups
 * return null and the guard calls below do nothing. Every activity's resume also reaches
 * SystemUpdateDialog, which goes on with an update install left waiting for the unknown-sources
 * permission.
 */
class LicenseAppCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Weak keys let a finished activity's entry drop even if the destroyed callback never arrives.
     */
    private val guards = WeakHashMap<Activity, LicenseGuard>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is MainActivity && activity is AppCompatActivity) {
            // Reads XPlayApp.instance.prefs, so the app must set prefs before any activity is
            // created.
            guards[activity] = LicenseGuard(activity, XPlayApp.instance.prefs)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        guards[activity]?.onStart()
    }

    override fun onActivityResumed(activity: Activity) {
        guards[activity]?.onResume()
        SystemUpdateDialog.onActivityResumed(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        guards[activity]?.onStop()
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        guards.remove(activity)
    }
}
