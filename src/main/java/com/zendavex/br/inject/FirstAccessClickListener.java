/*
 * Opens the first-access dialog when the view it is set on is clicked, with no callback to run
 * after a PIN is created.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.view.View;

/** Opens the first-access PIN dialog on click. */
class FirstAccessClickListener implements View.OnClickListener {
    final Activity activity;

    FirstAccessClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ParentalControlController.showFirstAccessDialog(activity, null);
    }
}
