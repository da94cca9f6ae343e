/*
 * Opens the network-protection panel from the account button, picks the resolver tagged
 * xplay_net_dns_cloudflare, and checks how DnsProtectionEngine rewrites a stream URL. With that
 * resolver on, the host becomes the resolved address and the original name moves into a Host
 * header. The off option leaves URLs unchanged, and Back closes the panel. The DNS-over-HTTPS
 * endpoint is a local DohStub, whose URL goes into a static field of the engine before the
 * activity starts.
 */
package com.zendavex.br.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavex.br.R;
import com.zendavex.br.inject.DnsProtectionEngine;
import com.zendavex.br.inject.NetworkProtectionController;
import com.zendavex.br.network.XtreamRepository;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.ui.MainActivity;
import com.zendavex.stubs.DohStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network-protection panel, opened from the profile hub of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkProtectionTest {

    @Test public void panelModeDecidesHowStreamUrlsAreResolved() throws Exception {
        DohStub doh = new DohStub();
        // Set before startMain so that every lookup the engine makes goes to the local DohStub.
        DnsProtectionEngine.cloudflareDohUrl = doh.url();
        MainActivity main = AppFixture.startMain();
        main.findViewById(R.id.btnAccount).performClick();
        AppFixture.idle();
        // This file's find returns the nearest clickable ancestor of the label, so the click lands
        // on the card and not on the bare TextView.
        View card = find(main.getWindow().getDecorView(), "Proteção de Rede");
        card.performClick();
        AppFixture.idle();
        assertTrue(NetworkProtectionController.isPanelOpen());

        View cloudflare = main.getWindow().getDecorView().findViewWithTag("xplay_net_dns_cloudflare");
        cloudflare.requestFocus();
        // The view takes focus first and then gets the center key, as a remote's OK button would
        // deliver it.
        cloudflare.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        AppFixture.idle();
        TextView status = main.getWindow().getDecorView().findViewWithTag("xplay_net_protect_status");
        // The status line names the chosen resolver once the selection is applied.
        assertTrue(status.getText().toString().contains("Cloudflare"));

        // A stream on a named host now goes to the address the chosen resolver gave, Host kept.
        String url = new XtreamRepository().buildLiveUrl(AppFixture.prefs().getSession(), 1)
                .replace("127.0.0.1", "localhost");
        DnsProtectionEngine.prefetchUrl(main, url);
        assertEquals(url.replace("localhost", "127.0.0.1"), DnsProtectionEngine.protectUrl(main, url));
        // At least one query for localhost at the DohStub shows that the address came from the
        // chosen resolver.
        assertTrue(doh.queries("localhost") > 0);
        // The Host header keeps the name with its port, so the server still sees the host the URL
        // named.
        assertTrue(DnsProtectionEngine.requestHeaders().get("Host").startsWith("localhost:"));

        main.getWindow().getDecorView().findViewWithTag("xplay_net_dns_off").performClick();
        // After the off option is clicked, protectUrl hands back the same URL it was given.
        assertEquals(url, DnsProtectionEngine.protectUrl(main, url));

        // Back closes the panel.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both phases are sent so the activity's Back handling runs whichever phase it listens on.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppFixture.idle();
        assertFalse(NetworkProtectionController.isPanelOpen());
        doh.stop();
    }

    private static View find(View v, String text) {
        // Unlike LiveUi.find, this walk does not skip hidden views. From a matching TextView it
        // climbs until it reaches a clickable view or a null parent.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (c != null && !c.isClickable()) c = (View) c.getParent();
            return c;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
