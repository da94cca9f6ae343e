/*
 * Asks the user for VPN consent and then starts DnsVpnService with the two DNS addresses carried
 * as "dns1" and "dns2" intent extras. The launch helpers build that intent. onCreate either starts
 * the service at once, when prepare returns null, or opens the system consent screen and waits for
 * onActivityResult. The activity finishes on every path, so it never stays on screen.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

/**
 * Solicita consentimento VpnService a partir da Activity.
 * Após OK, inicia {@link DnsVpnService} com os DNS configurados.
 */
public final class VpnPermissionActivity extends Activity {

    private static final int REQ_VPN = 73402;
    private static final String TAG = "XPlayNetProtect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result means consent is already granted, so the service starts without showing
        // any dialog.
        Intent prep = VpnService.prepare(this);
        if (prep != null) {
            try {
                // Called just before the system consent screen opens, ahead of
                // startActivityForResult.
                AppBackgroundExit.noteExternalLaunch();
                startActivityForResult(prep, REQ_VPN);
            } catch (Throwable t) {
                Log.w(TAG, "vpn permission launch fail: " + String.valueOf(t.getMessage()));
                finish();
            }
        } else {
            startVpnFromIntent();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN) {
            if (resultCode == RESULT_OK) {
                startVpnFromIntent();
            } else {
                Log.w(TAG, "vpn permission denied");
            }
        }
        // Finishes whatever the result was, including a denial or an unrelated request code.
        finish();
    }

    private void startVpnFromIntent() {
        Intent src = getIntent();
        // The extras may be empty strings, because buildIntent replaces null with "".
        if (src == null) return;
        String d1 = src.getStringExtra("dns1");
        String d2 = src.getStringExtra("dns2");
        DnsVpnService.start(this, d1, d2);
    }

    public static void launch(Activity from, String dns1, String dns2) {
        if (from == null) return;
        Intent i = buildIntent(from, dns1, dns2);
        try {
            from.startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "launch permission activity fail: " + String.valueOf(t.getMessage()));
        }
    }

    /** Uso a partir de contextos fora de Activity — FLAG_ACTIVITY_NEW_TASK. */
    public static void launchNewTask(Context ctx, String dns1, String dns2) {
        if (ctx == null) return;
        Intent i = buildIntent(ctx, dns1, dns2);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, which is why it
            // is added above.
            ctx.getApplicationContext().startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "launch permission activity fail: " + String.valueOf(t.getMessage()));
        }
    }

    private static Intent buildIntent(Context ctx, String dns1, String dns2) {
        Intent i = new Intent(ctx, VpnPermissionActivity.class);
        // Null DNS values are stored as "" so that getStringExtra returns a string later rather
        // than null.
        i.putExtra("dns1", dns1 != null ? dns1 : "");
        i.putExtra("dns2", dns2 != null ? dns2 : "");
        return i;
    }
}
