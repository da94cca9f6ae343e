// Stand-in for the DNS-over-HTTPS resolvers of "Proteção de Rede" (the JSON API of
// cloudflare-dns.com/dns-query and dns.google/resolve): answers type-A queries for the names in
// stubs/data/doh.json (NXDOMAIN, Status 3, for the rest) and counts the queries per name.
package com.zendavex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class DohStub extends StubHttp {
    private final JsonObject hosts;
    private final Map<String, AtomicInteger> queries = new ConcurrentHashMap<>();

    public DohStub() throws IOException {
        hosts = load("doh.json", Collections.emptyMap()).getAsJsonObject("hosts");
    }

    /** Resolver URL (no query): the app appends name and type. */
    public String url() {
        return base() + "dns-query";
    }

    /** Queries received for the name so far. */
    public int queries(String name) {
        AtomicInteger n = queries.get(name.toLowerCase(Locale.ROOT));
        return n == null ? 0 : n.get();
    }

    @Override
    void handle(Req r) throws IOException {
        if (!r.route().equals("/dns-query")) {
            r.text(404, "text/plain", "not found");
            return;
        }
        String name = r.p("name").toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
        String type = r.p("type");
        queries.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
        String ip = str(hosts, name, null);
        JsonArray answer = new JsonArray();
        if (ip != null && (type.isEmpty() || type.equalsIgnoreCase("A") || type.equals("1"))) {
            answer.add(obj("name", name + ".", "type", 1, "TTL", 300, "data", ip));
        }
        JsonArray question = new JsonArray();
        question.add(obj("name", name + ".", "type", 1));
        r.json(200, obj("Status", ip == null ? 3 : 0, "Question", question, "Answer", answer));
    }
}
