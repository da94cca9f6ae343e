package com.zendavex.br.inject;

import android.app.Activity;

/** Shows the PIN gate while a target selection is still pending. */
class ShowGateIfPendingRunnable implements Runnable {
    final Activity activity;

    ShowGateIfPendingRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (ParentalControlController.pendingTarget.containsKey(activity)) {
            ParentalControlController.showGateDialog(activity);
        }
    }
}
