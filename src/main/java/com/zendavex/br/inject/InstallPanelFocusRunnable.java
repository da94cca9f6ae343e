package com.zendavex.br.inject;

import android.app.Activity;

/** Installs the parental panel focus redirect for the given activity. */
class InstallPanelFocusRunnable implements Runnable {
    final Activity activity;

    InstallPanelFocusRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ParentalControlController.installPanelFocusRedirect(activity);
    }
}
