/*
 * Checks the rules that DnsProtectionEngine's URL rewriting follows, against a local DohStub
 * serving both DoH endpoint fields. The stub counts queries per name, which shows whether the
 * engine asked a resolver at all. prefetchUrl does the lookup. protectUrl only rewrites a
 * plain-http URL whose host already has a resolution, and it moves the original host:port into the
 * Host entry of requestHeaders(). setUp clears the sticky resolution so each test starts
 * unresolved, and each test then picks its own mode.
 */
package com.zendavex.br.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zendavex.br.inject.DnsProtectionEngine;
import com.zendavex.stubs.DohStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules protectUrl rests on, against the DoH stand-in (prefetchUrl resolves, protectUrl rewrites). */
@RunWith(RobolectricTestRunner.class)
public class DnsProtectionEngineTest {
    private static final String URL = "http://localhost:8080/live/u/p/1.ts";
    /**
     * URL with the host replaced by the address the stub gives for localhost; port and path are
     * unchanged.
     */
    private static final String IP_URL = "http://127.0.0.1:8080/live/u/p/1.ts";
    /**
     * Static so one server serves the whole class; it is started in BeforeClass and stopped in
     * AfterClass.
     */
    private static DohStub doh;
    private Context ctx;

    @BeforeClass public static void startDoh() throws Exception { doh = new DohStub(); }
    @AfterClass public static void stopDoh() { doh.stop(); }

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Both fields point at the same stub, so the chosen mode changes which field is used but
        // not the answer.
        DnsProtectionEngine.cloudflareDohUrl = doh.url();
        DnsProtectionEngine.googleDohUrl = doh.url();
        DnsProtectionEngine.invalidateStickyResolution();
    }

    @Test public void offModeLeavesUrlUnchangedAndAsksNoResolver() {
        DnsProtectionEngine.setMode(ctx, DnsProtectionEngine.MODE_OFF);
        // Counts are compared as deltas because the stub and its counters are shared by every test
        // in the class.
        int before = doh.queries("localhost");
        DnsProtectionEngine.prefetchUrl(ctx, URL);
        assertEquals(URL, DnsProtectionEngine.protectUrl(ctx, URL));
        assertTrue(DnsProtectionEngine.requestHeaders().isEmpty());
        assertEquals(before, doh.queries("localhost"));
    }

    @Test public void rewrittenHostGoesToHostHeaderAndOthersStayAsTheyAre() {
        DnsProtectionEngine.setMode(ctx, DnsProtectionEngine.MODE_GOOGLE);
        DnsProtectionEngine.prefetchUrl(ctx, URL);
        assertEquals(IP_URL, DnsProtectionEngine.protectUrl(ctx, URL));
        assertEquals("localhost:8080", DnsProtectionEngine.requestHeaders().get("Host"));
        assertEquals("localhost", DnsProtectionEngine.getLastOriginalHostForTests());
        // https keeps its name (certificate); a name the resolver does not know is left alone.
        String tls = "https://localhost/movie/u/p/2.mp4";
        // Only http is rewritten, even though localhost is already resolved.
        assertEquals(tls, DnsProtectionEngine.protectUrl(ctx, tls));
        String unknown = "http://nome.invalid/live/u/p/1.ts";
        DnsProtectionEngine.prefetchUrl(ctx, unknown);
        // The stub has no answer for this name, so nothing is rewritten and no Host header is left
        // from the earlier localhost rewrite.
        assertEquals(unknown, DnsProtectionEngine.protectUrl(ctx, unknown));
        assertTrue(DnsProtectionEngine.requestHeaders().isEmpty());
    }

    @Test public void resolutionSticksUntilInvalidated() {
        DnsProtectionEngine.setMode(ctx, DnsProtectionEngine.MODE_CLOUDFLARE);
        int before = doh.queries("localhost");
        DnsProtectionEngine.prefetchUrl(ctx, URL);
        DnsProtectionEngine.prefetchUrl(ctx, URL);
        assertEquals(IP_URL, DnsProtectionEngine.protectUrl(ctx, URL));
        // Two prefetches of the same host cost one query: the resolution is kept and reused.
        assertEquals(before + 1, doh.queries("localhost"));

        // After an IO failure the rewritten URL is resolved again.
        DnsProtectionEngine.invalidateStickyResolution();
        DnsProtectionEngine.prefetchUrl(ctx, URL);
        assertEquals(before + 2, doh.queries("localhost"));
        // An already rewritten IP URL passes through unchanged once a resolution is ready again.
        assertEquals(IP_URL, DnsProtectionEngine.protectUrl(ctx, IP_URL));

        // On the UI thread, without a resolution ready, recovery falls back to the name.
        DnsProtectionEngine.invalidateStickyResolution();
        // The test body runs on Robolectric's main thread, so this call takes the UI-thread path
        // and does no lookup of its own.
        assertEquals(URL, DnsProtectionEngine.protectUrl(ctx, IP_URL));
        assertTrue(DnsProtectionEngine.requestHeaders().isEmpty());
    }
}
