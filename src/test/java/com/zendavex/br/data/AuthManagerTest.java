/*
 * Tests AuthManager against the stub IPTV server, with one account added before each test and
 * AppFixture's Prefs as the store. Logging in succeeds only after prepareLoginNetwork. A good
 * login saves the session and server, and syncCatalog then fills the live, VOD and series lists in
 * prefs.
 */
package com.zendavex.br.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private Prefs prefs;

    @Before
    public void setUp() {
        // The account is valid for one day (86400 s) and is not flagged.
        StubEnv.start().iptv().addAccount("login1", "senha1", 86400L, false);
        prefs = AppFixture.prefs();
    }

    @Test
    public void goodCredentialsSaveSessionAndCatalogue() {
        AuthManager auth = AppFixture.auth();
        auth.prepareLoginNetwork();
        Session s = auth.loginWithCredentials("login1", "senha1");
        auth.syncCatalog(s);

        assertFalse(s.isExpired());
        assertEquals("login1", prefs.getSession().getUsername());
        // The server that answered the login is also stored as the DNS in prefs.
        assertEquals(prefs.getSession().getServerBase(), prefs.getServerDns());
        // Five live categories and a channel named Globo SP HD are what the stub serves.
        assertEquals(5, prefs.getLiveCategories().size());
        assertTrue(prefs.getLiveStreams().stream().anyMatch(c -> c.getName().equals("Globo SP HD")));
        assertFalse(prefs.getVodStreams().isEmpty());
        assertFalse(prefs.getSeriesList().isEmpty());
    }

    /** LoginActivity shows its login error for anything but DnsServersUnavailableException. */
    @Test
    public void wrongPasswordFailsWithoutSavingAndNoServerIsReportedApart() {
        AuthManager auth = AppFixture.auth();
        // Before prepareLoginNetwork, even good credentials fail with
        // DnsServersUnavailableException. LoginActivity handles that case separately from other
        // login errors.
        assertThrows(DnsServersUnavailableException.class, () -> auth.loginWithCredentials("login1", "senha1"));

        auth.prepareLoginNetwork();
        // A wrong password must fail with a plain IOException rather than the server-unavailable
        // subtype, and must leave no session saved.
        IOException e = assertThrows(IOException.class, () -> auth.loginWithCredentials("login1", "errada"));
        assertFalse(e instanceof DnsServersUnavailableException);
        assertNull(prefs.getSession());
    }
}
