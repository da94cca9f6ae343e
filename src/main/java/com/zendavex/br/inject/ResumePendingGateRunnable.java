package com.zendavex.br.inject;

import android.app.Activity;

/** Clears the pending selection and shows the PIN gate if a target was pending. */
class ResumePendingGateRunnable implements Runnable {
    final Activity activity;

    ResumePendingGateRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Object target = ParentalControlController.pendingTarget.remove(activity);
        ParentalControlController.pendingPrevious.remove(activity);
        if (target != null) {
            ParentalControlController.showGateDialog(activity);
        }
    }
}
