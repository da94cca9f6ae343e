/*
 * Seeds the stored list of login URL candidates from the saved stream DNS list, optionally after
 * asking the auth layer to bootstrap the panel first. refreshPanelDns stops early when candidates
 * already exist; otherwise it calls bootstrapPanel and then falls through to
 * ensureCandidatesFromStreamDns, which writes only while the list is still empty. Every failure is
 * swallowed, so neither method reports whether anything changed.
 */
package com.zendavex.br.inject;

import com.zendavex.br.BuildConfig;
import com.zendavex.br.data.AuthManager;
import com.zendavex.br.data.Prefs;
import com.zendavex.br.data.UrlModel;

import java.util.ArrayList;
import java.util.List;

public final class LoginNetworkBootstrap {
    private LoginNetworkBootstrap() {}

    /** Preenche os candidatos de URL com os DNS de stream quando ainda não há nenhum. */
    public static void ensureCandidatesFromStreamDns(Prefs prefs) {
        if (prefs == null) return;
        try {
            List<String> cands = prefs.getUrlCandidates();
            // Existing candidates always win; this only fills an empty or null list.
            if (cands != null && !cands.isEmpty()) return;
            List<String> dns = prefs.getStreamDnsUrls();
            if (dns == null || dns.isEmpty()) return;
            ArrayList<UrlModel> out = new ArrayList<>();
            for (String url : dns) {
                if (url == null) continue;
                String u = url.trim();
                if (u.isEmpty()) continue;
                // Blank and null DNS entries are skipped, and every kept URL is tagged with the
                // type "stream".
                out.add(new UrlModel("stream", u));
            }
            if (!out.isEmpty()) {
                prefs.saveUrls(out);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void refreshPanelDns(AuthManager auth, Prefs prefs) {
        if (auth == null || prefs == null) return;
        try {
            List<String> cands = prefs.getUrlCandidates();
            if (cands != null && !cands.isEmpty()) return;
        } catch (Throwable ignored) {
        }
        try {
            auth.bootstrapPanel(prefs.getDeviceId(),
                    BuildConfig.VERSION_CODE,
                    BuildConfig.VERSION_NAME,
                    SecureConfig.panelBaseUrl());
        } catch (Throwable ignored) {
        }
        // Runs even when the bootstrap call threw, so the stream DNS fallback still gets a chance
        // to fill the list.
        ensureCandidatesFromStreamDns(prefs);
    }
}
