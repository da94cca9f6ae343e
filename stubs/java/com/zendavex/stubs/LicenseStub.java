// Stand-in for the licence server (LICENSE_API_URL?mac=...); serves from stubs/data/license.json.
// It always refuses: a MAC listed there gets its refusal (blocked or expired), any other MAC is
// "not_found" (not activated). No answer of this stand-in lets the app through.
package com.zendavex.stubs;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

public final class LicenseStub extends StubHttp {
    private final JsonObject data;

    public LicenseStub() throws IOException {
        data = load("license.json", Collections.emptyMap());
    }

    /** Licence check URL (no query): the app appends ?mac=. */
    public String url() {
        return base() + "api/license.php";
    }

    @Override
    void handle(Req r) throws IOException {
        if (!r.route().equals("/api/license.php")) {
            r.text(404, "text/plain", "not found");
            return;
        }
        String mac = r.p("mac").toUpperCase(Locale.ROOT);
        if (mac.isEmpty()) {
            r.json(400, error("mac obrigatório"));
            return;
        }
        JsonObject out = obj("ok", true, "ativado", false, "status", "not_found", "mac", mac);
        for (JsonObject d : each(data, "devices")) {
            String status = str(d, "status", "");
            if (!str(d, "mac", "").equalsIgnoreCase(mac)) continue;
            if (status.equals("bloqueado")) {
                out = obj("ok", true, "ativado", false, "status", "bloqueado", "mac", mac,
                        "ativado_em", str(d, "activated_at", ""));
            } else if (status.equals("expirado")) {
                out = obj("ok", true, "ativado", false, "status", "expirado", "tipo", str(d, "tipo", ""),
                        "mac", mac, "ativado_em", str(d, "activated_at", ""),
                        "expiracao", str(d, "expiration", ""), "dias_restantes", 0);
            }
        }
        r.json(200, out);
    }
}
