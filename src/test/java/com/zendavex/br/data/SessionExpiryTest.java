/*
 * Pins the expiry rules with plain JUnit and no Android runtime. Session.isExpired is checked by
 * status text and by expiry given in seconds or in milliseconds. XtreamUserInfo's flags are
 * checked after Gson parses player-API-shaped JSON. NOW is in epoch seconds, so the test dates sit
 * one day ahead of it or one minute behind.
 */
package com.zendavex.br.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import org.junit.Test;

/** The expiry rules of Session and XtreamUserInfo (SubscriptionGuard's statuses and dates). */
public class SessionExpiryTest {
    /**
     * Epoch seconds, taken once when the class loads.
     */
    private static final long NOW = System.currentTimeMillis() / 1000L;

    /**
     * Builds a session in which only the expiry and the status vary.
     */
    private static Session session(Long exp, String status) {
        return new Session("http://127.0.0.1", "u", "p", exp, false, status);
    }

    private static XtreamUserInfo info(String json) {
        return new Gson().fromJson(json, XtreamUserInfo.class);
    }

    @Test
    public void sessionExpiresByStatusOrByDateInSecondsOrMillis() {
        // An Expired or banned status expires the session even when its date is a day ahead. The
        // spaced, lower-case form is accepted too.
        assertTrue(session(NOW + 86400, "Expired").isExpired());
        assertTrue(session(NOW + 86400, " banned ").isExpired());
        assertFalse(session(NOW + 86400, "Active").isExpired());
        assertTrue(session(NOW - 60, "Active").isExpired());
        // The same moments times 1000 must be read as milliseconds: one minute ago expires, one
        // day ahead does not.
        assertTrue(session((NOW - 60) * 1000L, null).isExpired());
        assertFalse(session((NOW + 86400) * 1000L, null).isExpired());
        // No expiry (null, 0) never expires on its own.
        assertFalse(session(null, "").isExpired());
        assertFalse(session(0L, null).isExpired());
    }

    @Test
    public void userInfoFlagsReadNumbersTextAndDates() {
        // auth given as text and exp_date given as a bare number must both parse.
        XtreamUserInfo active = info("{\"username\":\"u\",\"auth\":\"1\",\"status\":\"Active\",\"exp_date\":"
                + (NOW + 86400) + "}");
        assertTrue(active.isActive());
        assertFalse(active.isExpiredAccount());
        assertTrue(active.isRecognizedAccount());

        // exp_date may be epoch seconds as text or an ISO date. A text that is neither, such as
        // nunca, does not count as expired.
        assertTrue(info("{\"auth\":1,\"exp_date\":\"" + (NOW - 60) + "\"}").isExpiredAccount());
        assertTrue(info("{\"auth\":1,\"exp_date\":\"2020-01-31\"}").isExpiredAccount());
        assertFalse(info("{\"auth\":1,\"exp_date\":\"nunca\"}").isExpiredAccount());

        // Only Disabled/Banned block, and a blocked line is not active even with auth=1.
        XtreamUserInfo banned = info("{\"auth\":1,\"status\":\"Banned\"}");
        assertTrue(banned.isBlocked());
        assertFalse(banned.isActive());
        assertFalse(info("{\"auth\":1,\"status\":\"Expired\"}").isBlocked());

        // auth=0 alone is an unknown login; a status or server_info shows a known one.
        assertFalse(info("{\"auth\":0}").isRecognizedAccount());
        assertTrue(info("{\"auth\":0,\"status\":\"Expired\"}").isRecognizedAccount());
        assertTrue(info("{\"auth\":0,\"server_info\":{}}").isRecognizedAccount());
    }
}
