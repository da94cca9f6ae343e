// Stand-in for the stream-DNS list (STREAM_DNS_API_URL?owner_id&reseller_id); serves from
// stubs/data/streamdns.json the active servers of the owner, which point at the IPTV stand-in.
package com.zendavex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Collections;

public final class StreamDnsStub extends StubHttp {
    private final JsonObject data;

    public StreamDnsStub(IptvStub iptv) throws IOException {
        data = load("streamdns.json", Collections.singletonMap("iptv", iptv.root()));
    }

    /** List URL (no query): the app appends owner_id and reseller_id. */
    public String url() {
        return base() + "api/streamdns.php";
    }

    @Override
    void handle(Req r) throws IOException {
        if (!r.route().equals("/api/streamdns.php")) {
            r.text(404, "text/plain", "not found");
            return;
        }
        String owner = r.p("owner_id", "reseller_id");
        if (!owner.equals(str(data, "owner_id", ""))) {
            r.json(200, obj("success", false, "message", "Revenda não encontrada.", "servers", new JsonArray()));
            return;
        }
        JsonArray servers = new JsonArray();
        for (JsonObject s : each(data, "servers")) {
            if (num(s, "status", 0) == 1 && num(s, "ativo", 0) == 1) servers.add(s);
        }
        r.json(200, obj("success", true, "owner_id", owner, "servers", servers));
    }
}
