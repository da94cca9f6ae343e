package com.zendavex.br.testenv;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host: Robolectric's ShadowActivity answers getCurrentFocus() from a field that only its own test
 * API sets, so the app's focus checks always saw null. A device answers the window's focused view;
 * this shadow (robolectric.properties) does the same.
 */
@Implements(Activity.class)
public class DeviceFocusShadowActivity extends ShadowActivity {
    @Implementation
    @Override
    protected View getCurrentFocus() {
        Window w = realActivity.getWindow();
        return w == null ? null : w.getCurrentFocus();
    }
}
