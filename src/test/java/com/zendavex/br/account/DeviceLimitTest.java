/*
 * Checks the device-slot gate between the intro screen and the main screen. Two devices take the
 * account's slots directly through DeviceSessionApiClient before the app logs in. The app's own
 * claim then meets a full account, and the limit dialog must list both devices. Disconnecting one
 * must let the flow go on to MainActivity, and the kicked device must learn this from its next
 * heartbeat.
 */
package com.zendavex.br.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import com.zendavex.br.inject.DeviceSessionApiClient;
import com.zendavex.br.inject.IntroVideoActivity;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.br.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device gate on the way to the main screen, with the account's two slots taken. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLimitTest {

    @Test
    public void limitDialogListsTheOtherDevicesAndKickingOneOpensMain() {
        StubEnv.start().iptv().addAccount("familia", "f2025", 30L * 86400L, false);
        // The first claim's session token is kept so that device's heartbeat can be checked after
        // the kick.
        String sala = DeviceSessionApiClient.claim("familia", "tv-sala", "AA:BB:CC:00:00:01", "TV Sala").sessionToken;
        assertTrue(DeviceSessionApiClient.claim("familia", "tv-quarto", "AA:BB:CC:00:00:02", "TV Quarto").ok);
        AppFixture.login("familia", "f2025");

        // follow moves on from the intro activity to the screen it opens. The gate then waits on
        // that screen.
        Activity loading = AppFixture.follow(Robolectric.buildActivity(IntroVideoActivity.class).setup().get(), 5_000);
        View[] dialog = new View[1];
        assertTrue(AppFixture.waitUntil(() -> (dialog[0] = Views.dialogWith("Limite de dispositivos")) != null, 20_000));
        assertNotNull(Views.withText(dialog[0], "TV Sala"));
        assertNotNull(Views.withText(dialog[0], "TV Quarto"));
        // While the dialog is up, that screen has started nothing further.
        assertNull(shadowOf(loading).peekNextStartedActivity());

        // Clicks the first Desconectar found. The heartbeat below shows it belonged to TV Sala.
        Views.withText(dialog[0], "Desconectar").performClick();
        assertTrue(AppFixture.follow(loading, 20_000) instanceof MainActivity);
        DeviceSessionApiClient.Result kicked = DeviceSessionApiClient.heartbeat("familia", "tv-sala", sala);
        assertTrue(kicked.kicked);
        // A fresh claim for TV Quarto reports two slots used, which fits TV Sala's slot having
        // gone to this app.
        assertEquals(2, DeviceSessionApiClient.claim("familia", "tv-quarto", "", "TV Quarto").slotsUsed);
    }
}
