// Plumbing shared by the stand-in servers (no stand-in itself): an HTTP server on 127.0.0.1 at a
// free port, the request (query, form or JSON body), JSON/text/byte answers with Range support,
// and the data files of stubs/data with their ${iptv}/${panel} placeholders.
package com.zendavex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class StubHttp {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService pool;

    StubHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                handle(new Req(ex));
            } catch (Throwable t) {
                t.printStackTrace();
                try { new Req(ex).json(500, error("erro interno: " + t)); } catch (Throwable ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    /** Base URL with a trailing slash, e.g. {@code http://127.0.0.1:40123/}. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Base URL without the trailing slash, the form the app's clients take (they add "/" + path;
     * the JDK server cannot route a path starting with "//").
     */
    public String root() {
        return base().substring(0, base().length() - 1);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    abstract void handle(Req r) throws Exception;

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", true);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key, int def) {
        try { return Integer.parseInt(str(o, key, "").trim()); } catch (NumberFormatException e) { return def; }
    }

    static boolean flag(JsonObject o, String key) {
        String s = str(o, key, "");
        return s.equals("true") || s.equals("1");
    }

    static Iterable<JsonObject> each(JsonObject o, String key) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        JsonArray a = o == null || !o.has(key) ? null : o.getAsJsonArray(key);
        if (a != null) for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    static long nowSec() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Folder of the data files: -Dstubs.data, else stubs/data under the working folder or a parent. */
    static File dataDir() {
        String p = System.getProperty("stubs.data");
        if (p != null && !p.isEmpty()) return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/data");
            if (f.isDirectory()) return f;
        }
        throw new IllegalStateException("stubs/data não encontrado (defina -Dstubs.data)");
    }

    /** Reads stubs/data/NAME and replaces each ${key} in its strings by vars.get(key). */
    static JsonObject load(String name, Map<String, String> vars) {
        try {
            String text = new String(Files.readAllBytes(new File(dataDir(), name).toPath()), StandardCharsets.UTF_8);
            return fill(JsonParser.parseString(text), vars).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("leitura de " + name, e);
        }
    }

    private static JsonElement fill(JsonElement e, Map<String, String> vars) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) o.add(en.getKey(), fill(en.getValue(), vars));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(fill(x, vars));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            for (Map.Entry<String, String> v : vars.entrySet()) s = s.replace("${" + v.getKey() + "}", v.getValue());
            return new JsonPrimitive(s);
        }
        return e;
    }

    /** One request: method, path (repeated slashes folded), parameters from query, form or JSON body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form = new LinkedHashMap<>();
        final JsonObject json;
        final String body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            query = parseForm(ex.getRequestURI().getRawQuery());
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject j = null;
            if (body.trim().startsWith("{")) {
                try { j = JsonParser.parseString(body).getAsJsonObject(); } catch (RuntimeException ignored) { }
            } else if (!body.isEmpty()) {
                form.putAll(parseForm(body));
            }
            json = j != null ? j : new JsonObject();
        }

        /** Path without the trailing slash, so "api/jogos/" and "api/jogos" are one route. */
        String route() {
            return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        }

        /** First non-blank value among the names, looked up in the query, the form, then the JSON body. */
        String p(String... names) {
            for (String n : names) {
                String v = query.get(n);
                if (v == null || v.trim().isEmpty()) v = form.get(n);
                if (v == null || v.trim().isEmpty()) v = str(json, n, null);
                if (v != null && !v.trim().isEmpty()) return v.trim();
            }
            return "";
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }

        void json(int code, JsonElement e) throws IOException {
            bytes(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8), false);
        }

        void text(int code, String type, String s) throws IOException {
            bytes(code, type, s.getBytes(StandardCharsets.UTF_8), false);
        }

        /** Writes data; with ranges, answers a Range header with 206 and Content-Range (or 416). */
        void bytes(int code, String type, byte[] data, boolean ranges) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            int from = 0, to = data.length - 1;
            if (ranges) {
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                // Only a single byte range is served: a multi-range header such as
                // "bytes=0-9,20-29" does not match this pattern, so the whole body goes out with
                // the given code (usually 200) and no Content-Range. A full HTTP server may
                // instead answer 206 with a multipart body; ignoring Range is still a valid HTTP
                // answer.
                Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(header("Range"));
                if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                    if (m.group(1).isEmpty()) {
                        from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
                    } else {
                        from = Integer.parseInt(m.group(1));
                        if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                    }
                    if (from >= data.length || from > to) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                        ex.sendResponseHeaders(416, -1);
                        return;
                    }
                    code = 206;
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                }
            }
            int len = to - from + 1;
            boolean head = method.equals("HEAD");
            if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, head ? -1 : (len == 0 ? -1 : len));
            if (!head && len > 0) {
                try (OutputStream os = ex.getResponseBody()) { os.write(data, from, len); }
            }
        }

        private static Map<String, String> parseForm(String raw) {
            Map<String, String> out = new LinkedHashMap<>();
            if (raw == null) return out;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return out;
        }
    }
}
