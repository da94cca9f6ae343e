package com.zendavex.br.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendavex.br.data.Session;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.stubs.StubServers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XtreamRepository.authenticate against the IPTV stand-in: paid, expired, trial and unknown lines. */
@RunWith(RobolectricTestRunner.class)
public class XtreamAuthTest {
    @Test
    public void authenticateMapsAccountStateIntoSession() throws Exception {
        StubServers s = StubEnv.start();
        s.iptv().addAccount("pago", "p1", 86400L, false);
        s.iptv().addAccount("gratis", "g1", 3600L, true);
        XtreamRepository repo = new XtreamRepository();
        // Taken before the first call so the expiry check can allow up to 60 seconds of drift: the
        // paid account was added with 86400 seconds, so its expiry should be about now plus one
        // day.
        long now = System.currentTimeMillis() / 1000L;

        Session paid = repo.authenticate(s.iptvBase() + "/", "pago", "p1");
        // The base passed in ends with a slash, and the session is expected to store it with every
        // trailing slash removed.
        assertEquals(s.iptvBase().replaceAll("/+$", ""), paid.getServerBase());
        assertEquals("Active", paid.getStatus());
        assertTrue(Math.abs(paid.getExpiresAtSeconds() - (now + 86400L)) < 60);
        assertFalse(paid.isTrial());
        assertFalse(paid.isExpired());

        assertTrue(repo.authenticate(s.iptvBase(), "gratis", "g1").isTrial());

        // A shipped (lapsed) line is known but expired: a session that says so, not a login error.
        Session lapsed = repo.authenticate(s.iptvBase(), "cliente", "cliente123");
        assertEquals("Expired", lapsed.getStatus());
        assertTrue(lapsed.isExpired());

        // A wrong password for a known user yields null, not an exception and not an expired
        // session.
        assertNull(repo.authenticate(s.iptvBase(), "pago", "errada"));
    }
}
