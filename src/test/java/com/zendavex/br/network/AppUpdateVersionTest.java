/*
 * AppUpdateVersion compares versions part by part as numbers, so 4.0.10 beats 4.0.9. A leading "v"
 * and a "-beta" suffix still parse, and 4.0 equals 4.0.0. null as the candidate of isNewer and a
 * blank minimum for isBelowMinimum both give false.
 */
package com.zendavex.br.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavex.br.network.ota.AppUpdateVersion;
import org.junit.Test;

public class AppUpdateVersionTest {
    private static final AppUpdateVersion V = AppUpdateVersion.INSTANCE;

    @Test
    public void comparesPartByPartAsNumbers() {
        assertTrue(V.isNewer("5.0", "4.0.8"));
        assertTrue(V.isNewer("4.0.10", "4.0.9"));
        assertTrue(V.isNewer("v4.1-beta", "4.0.9"));
        assertFalse(V.isNewer("4.0.9", "4.0.10"));
        assertFalse(V.isNewer("4.0.8", "4.0.8"));
        assertFalse(V.isNewer("4.0", "4.0.0"));
        assertFalse(V.isNewer(null, "4.0.8"));
        assertTrue(V.isBelowMinimum("4.0.8", "4.1"));
        assertFalse(V.isBelowMinimum("4.1", "4.1.0"));
        assertFalse(V.isBelowMinimum("1.0", " "));
    }
}
