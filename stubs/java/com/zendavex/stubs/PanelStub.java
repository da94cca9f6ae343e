// Stand-in for the maker's panel (PANEL_BASE_URL / GAMES_API_BASE_URL): api.php (register_device,
// app_info), device sessions, code redeem (billing: unpaid unless test code marks a code paid),
// the free trial, the live and movie category organisation, channel reports, jogos and banners,
// clips, content requests (pedidos), the app update and its APK, the opening notice and images.
// Serves from stubs/data/panel.json; channel names, streams and accounts come from the IPTV stand-in.
package com.zendavex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PanelStub extends StubHttp {
    private static final ZoneId SP = ZoneId.of("America/Sao_Paulo");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final IptvStub iptv;
    private final String appKey;
    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger seq = new AtomicInteger(1);
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Sess>> sessions = new HashMap<>();
    private final Map<String, String[]> paidCodes = new ConcurrentHashMap<>();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> trials = new ConcurrentHashMap<>();
    private volatile Object trialTimeout = 15;
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, JsonArray> pedidos = new ConcurrentHashMap<>();

    /** One device holding a slot of an account. */
    private static final class Sess {
        String token, mac, name;
        long lastSeen;
    }

    private static final class Report {
        int id;
        String user, channelName, reason;
        int channelId;
        long created, resolvedAt;
        boolean acked;
    }

    public PanelStub(IptvStub iptv, String appKey) throws IOException {
        this.iptv = iptv;
        this.appKey = appKey;
        Map<String, String> vars = new HashMap<>();
        vars.put("iptv", iptv.root());
        vars.put("panel", root());
        data = load("panel.json", vars);
        for (JsonObject c : each(data, "clips")) iptv.clipSeconds.put(num(c, "id", 0), num(c, "duration_sec", 1));
    }

    // ---------------------------------------------------------------- methods for test code

    /**
     * Billing confirms the payment of a recharge code: redeeming it then grants days of
     * subscription to user/pass on the IPTV stand-in. Only test code calls this.
     */
    public void markCodePaid(String code, String user, String pass, int days) {
        paidCodes.put(digits(code), new String[] {user, pass, String.valueOf(days)});
    }

    public void markCodePaid(String code, String user, String pass) {
        markCodePaid(code, user, pass, 30);
    }

    /** Every device session of the user lapses (as once its TTL passes with those devices off). */
    public synchronized void endSessions(String user) {
        sessions.remove(user);
    }

    /** Support resolves every open report of the user now (as the panel's operator would). */
    public synchronized void resolveReports(String user) {
        for (Report rep : reports) if (rep.user.equals(user) && rep.resolvedAt == 0) rep.resolvedAt = nowSec();
    }

    /** The operator adds a live category listing these channels (a new version of the organisation). */
    public synchronized void addLiveCategory(int id, String name, int sortOrder, int... channels) {
        JsonObject g = data.getAsJsonObject("grade");
        JsonArray chs = new JsonArray();
        for (int ch : channels) chs.add(ch);
        g.getAsJsonArray("categories").add(obj("id", id, "name", name, "sort_order", sortOrder, "channels", chs));
        g.addProperty("version", num(g, "version", 0) + 1);
    }

    /** The operator's free-trial config gives this as its timeout (the number 15 unless set). */
    public void setTrialTimeout(Object timeout) {
        trialTimeout = timeout;
    }

    /** The operator lists a movie category under its own name (a new version of the movie organisation). */
    public synchronized void addVodCategory(String remoteCategoryId, String name, int sortOrder) {
        JsonObject v = data.getAsJsonObject("vod_order");
        v.getAsJsonArray("categories").add(obj("remote_category_id", remoteCategoryId, "name", name, "sort_order", sortOrder));
        v.addProperty("version", num(v, "version", 0) + 1);
    }

    // ---------------------------------------------------------------- routing

    @Override
    void handle(Req r) throws Exception {
        String key = r.header("X-App-Key").isEmpty() ? r.p("app_key") : r.header("X-App-Key");
        if (!key.isEmpty() && !key.equals(appKey)) {
            r.json(401, obj("ok", false, "error", "unauthorized", "message", "Chave do aplicativo inválida."));
            return;
        }
        String route = r.route();
        switch (route) {
            case "/api.php": apiPhp(r); return;
            case "/api/device-sessions": deviceSessions(r); return;
            case "/api/code-redeem": redeem(r); return;
            case "/automatic-test": r.json(200, trialConfig()); return;
            case "/api/automatic-test/trial": trial(r); return;
            case "/categorias": r.json(200, grade()); return;
            case "/filmes-categorias": r.json(200, vodOrder()); return;
            case "/api/channel-reports.php": case "/api/channel-reports": channelReports(r); return;
            case "/api/jogos": r.json(200, jogos()); return;
            case "/api/jogos/banners": r.json(200, banners()); return;
            case "/api/clips": r.json(200, clips(r)); return;
            case "/api/pedidos": pedidos(r); return;
            case "/tv-app-update": r.json(200, update()); return;
            case "/app-notification-latest.php": r.json(200, notice()); return;
            default: files(r, route);
        }
    }

    private void files(Req r, String route) throws IOException {
        JsonObject up = data.getAsJsonObject("update");
        String[] parts = route.split("/");
        if (route.equals("/files/zendavex-" + str(up, "version", "") + ".apk")) {
            r.bytes(200, "application/vnd.android.package-archive", StubMedia.apk("com.zendavex.br",
                    num(up, "version_code", 1), str(up, "version", ""), str(up, "changelog", "")), true);
        } else if (route.equals("/uploads/cine_notifications/" + str(data.getAsJsonObject("notice"), "image", ""))) {
            r.bytes(200, "image/png", StubMedia.png("cine", parts[3]), false);
        } else if (route.matches("/img/[\\w-]+/[\\w.-]+\\.png")) {
            r.bytes(200, "image/png", StubMedia.png(parts[2], parts[3]), false);
        } else {
            r.json(404, error("Rota não encontrada: " + route));
        }
    }

    // ---------------------------------------------------------------- api.php

    private void apiPhp(Req r) throws IOException {
        String action = r.p("action");
        String device = r.p("device");
        if (device.isEmpty()) {
            r.json(400, obj("error", true, "detail", "Dispositivo não informado."));
        } else if (action.equals("register_device")) {
            // The public key is kept; answers go out in clear (PanelCrypto passes clear JSON through).
            devices.put(device, r.p("pub"));
            r.json(200, obj("ok", true, "error", false, "detail", "Dispositivo registrado.", "device", device));
        } else if (action.equals("app_info")) {
            JsonObject info = data.getAsJsonObject("app_info").deepCopy();
            info.addProperty("ok", true);
            info.addProperty("success", true);
            info.addProperty("error", false);
            info.addProperty("registered", devices.containsKey(device));
            info.addProperty("banner_url", str(info.getAsJsonObject("branding"), "banner_url", ""));
            r.json(200, info);
        } else {
            r.json(400, obj("error", true, "detail", "Ação desconhecida: " + action));
        }
    }

    // ---------------------------------------------------------------- device sessions

    private int slots(String user) {
        IptvStub.Account a = iptv.account(user);
        return a != null ? a.maxConnections : num(data, "device_limit", 2);
    }

    private synchronized void deviceSessions(Req r) throws IOException {
        String action = r.p("action");
        String user = r.p("username");
        String dev = r.p("device_id");
        if (user.isEmpty()) {
            r.json(400, obj("ok", false, "code", "bad_request", "message", "Usuário não informado."));
            return;
        }
        Map<String, Sess> list = sessions.computeIfAbsent(user, k -> new LinkedHashMap<>());
        long ttl = num(data, "session_ttl_seconds", 900);
        list.values().removeIf(s -> s.lastSeen < nowSec() - ttl);
        int max = slots(user);
        Sess s = list.get(dev);
        switch (action) {
            case "claim":
                if (dev.isEmpty()) {
                    r.json(400, obj("ok", false, "code", "bad_request", "message", "Dispositivo não informado."));
                    return;
                }
                if (s == null && list.size() >= max) {
                    r.json(409, sessionState(obj("ok", false, "code", "device_limit",
                            "message", "Limite de " + max + " dispositivo(s) atingido. Desconecte um aparelho para continuar."), list, max, dev));
                    return;
                }
                if (s == null) {
                    s = new Sess();
                    list.put(dev, s);
                }
                s.token = UUID.randomUUID().toString();
                s.mac = r.p("mac");
                s.name = r.p("device_name").isEmpty() ? "Dispositivo" : r.p("device_name");
                s.lastSeen = nowSec();
                r.json(200, sessionState(obj("ok", true, "session_token", s.token), list, max, dev));
                return;
            case "heartbeat":
                if (s == null || !s.token.equals(r.p("session_token"))) {
                    r.json(403, sessionState(obj("ok", false, "code", "kicked",
                            "message", "Sua conta foi desconectada neste aparelho por outro dispositivo. Faça login novamente."), list, max, dev));
                    return;
                }
                s.lastSeen = nowSec();
                r.json(200, sessionState(obj("ok", true, "session_token", s.token), list, max, dev));
                return;
            case "kick":
                boolean removed = list.remove(r.p("kick_device_id")) != null;
                r.json(200, sessionState(obj("ok", removed, "code", removed ? "" : "not_found",
                        "message", removed ? "Dispositivo desconectado." : "Dispositivo não encontrado."), list, max, dev));
                return;
            case "release":
                list.remove(dev);
                r.json(200, sessionState(obj("ok", true, "message", "Sessão encerrada."), list, max, dev));
                return;
            default:
                r.json(400, obj("ok", false, "code", "bad_action", "message", "Ação inválida."));
        }
    }

    private static JsonObject sessionState(JsonObject o, Map<String, Sess> list, int max, String dev) {
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, Sess> e : list.entrySet()) {
            arr.add(obj("device_id", e.getKey(), "mac", e.getValue().mac, "device_name", e.getValue().name,
                    "last_seen", e.getValue().lastSeen, "current", e.getKey().equals(dev)));
        }
        o.addProperty("slots_max", max);
        o.addProperty("device_limit", max);
        o.addProperty("slots_used", list.size());
        o.add("devices", arr);
        return o;
    }

    // ---------------------------------------------------------------- code redeem (billing)

    /** A code redeems only once billing has confirmed its payment (markCodePaid); otherwise unpaid. */
    private void redeem(Req r) throws IOException {
        String code = digits(r.p("code"));
        boolean renew = r.p("purpose").equalsIgnoreCase("renew");
        String[] paid = paidCodes.get(code);
        if (code.isEmpty()) {
            r.json(422, obj("ok", false, "code", "invalid_code", "message", "Informe o código."));
        } else if (paid == null) {
            boolean known = false;
            for (JsonObject c : each(data, "codes")) known |= digits(str(c, "code", "")).equals(code);
            if (known) {
                r.json(402, obj("ok", false, "code", "payment_pending",
                        "message", "Pagamento deste código ainda não foi confirmado."));
            } else {
                r.json(422, obj("ok", false, "code", "invalid_code", "message", "Código inválido."));
            }
        } else if (!usedCodes.add(code)) {
            r.json(409, obj("ok", false, "already_used", true, "message", "Este código já foi utilizado."));
        } else {
            int days = Integer.parseInt(paid[2]);
            String user = renew && !r.p("sigma_username", "username").isEmpty() ? r.p("sigma_username", "username") : paid[0];
            long exp = iptv.extend(user, paid[1], days * 86400L);
            JsonObject o = obj("ok", true, "message", renew ? "Código reativado com sucesso." : "Código ativado com sucesso.",
                    "code", code, "days", days, "sigma_username", user, "sigma_customer_id", "c-" + user,
                    "expires_at", ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(exp), SP).format(STAMP),
                    "server_dns", iptv.root());
            if (!renew) o.addProperty("sigma_password", paid[1]);
            r.json(200, o);
        }
    }

    // ---------------------------------------------------------------- free trial

    private JsonObject trialConfig() {
        JsonObject t = data.getAsJsonObject("trial");
        if (!flag(t, "enabled")) return obj("enabled", false);
        return obj("enabled", true, "method", "POST", "url", base() + "api/automatic-test/trial/", "timeout", trialTimeout,
                "parameters", obj("source", "app"));
    }

    /** One trial per device: creates a short trial account on the IPTV stand-in. */
    private void trial(Req r) throws IOException {
        JsonObject t = data.getAsJsonObject("trial");
        String device = r.header("X-Device-Id");
        if (device.isEmpty()) device = r.p("android_id", "androidId", "device_id", "device", "serial", "app_device_id", "uuid");
        String mac = r.header("X-Device-Mac").isEmpty() ? r.p("mac", "mac_address", "macaddress") : r.header("X-Device-Mac");
        if (!flag(t, "enabled")) {
            r.json(403, obj("ok", false, "message", "Teste gratis indisponivel no momento"));
            return;
        }
        if (device.isEmpty() && mac.isEmpty()) {
            r.json(400, obj("ok", false, "message", "Dispositivo não identificado: teste não liberado."));
            return;
        }
        synchronized (trials) {
            if ((!device.isEmpty() && trials.containsKey("id:" + device)) || (!mac.isEmpty() && trials.containsKey("mac:" + mac.toUpperCase(Locale.ROOT)))) {
                r.json(409, obj("ok", false, "message", "Este dispositivo já utilizou o teste gratuito."));
                return;
            }
            String user = str(t, "prefix", "teste") + (100000 + random.nextInt(900000));
            String pass = Integer.toString(60466176 + random.nextInt(1_000_000_000), 36);
            int hours = num(t, "hours", 4);
            iptv.addAccount(user, pass, hours * 3600L, true);
            if (!device.isEmpty()) trials.put("id:" + device, user);
            if (!mac.isEmpty()) trials.put("mac:" + mac.toUpperCase(Locale.ROOT), user);
            r.json(200, obj("ok", true, "username", user, "password", pass, "hours", hours,
                    "exp_date", String.valueOf(iptv.account(user).exp), "server_dns", iptv.root()));
        }
    }

    // ---------------------------------------------------------------- organisation

    private JsonObject grade() {
        JsonObject g = data.getAsJsonObject("grade");
        JsonArray cats = new JsonArray();
        for (JsonObject c : each(g, "categories")) {
            JsonObject o = obj("id", num(c, "id", 0), "name", str(c, "name", ""), "sort_order", num(c, "sort_order", 0),
                    "remote_category_id", str(c, "remote_category_id", ""));
            JsonArray chs = new JsonArray();
            JsonArray ids = c.getAsJsonArray("channels");
            for (int i = 0; ids != null && i < ids.size(); i++) {
                JsonObject ch = iptv.liveStream(ids.get(i).getAsInt());
                if (ch == null) continue;
                chs.add(obj("name", str(ch, "name", ""), "original_name", str(ch, "name", ""),
                        "remote_stream_id", str(ch, "stream_id", ""), "stream_id", str(ch, "stream_id", ""),
                        "sort_order", i + 1, "logo_url", str(ch, "stream_icon", ""), "epg_id", str(ch, "epg_channel_id", "")));
            }
            o.add("channels", chs);
            cats.add(o);
        }
        return obj("ok", true, "version", num(g, "version", 1), "source_dns", iptv.root(), "categories", cats);
    }

    private JsonObject vodOrder() {
        JsonObject v = data.getAsJsonObject("vod_order");
        return obj("ok", true, "version", num(v, "version", 1), "source_dns", iptv.root(), "categories", v.get("categories"));
    }

    // ---------------------------------------------------------------- channel reports

    private synchronized void channelReports(Req r) throws IOException {
        String action = r.p("action");
        String user = r.p("username");
        JsonObject cfg = data.getAsJsonObject("reports");
        long auto = num(cfg, "auto_resolve_seconds", 0);
        if (auto > 0) {
            for (Report rep : reports) if (rep.resolvedAt == 0 && rep.created + auto <= nowSec()) rep.resolvedAt = nowSec();
        }
        if (action.equals("pending_resolved")) {
            JsonArray items = new JsonArray();
            for (Report rep : reports) {
                if (!rep.user.equals(user) || rep.resolvedAt == 0 || rep.acked) continue;
                items.add(obj("id", rep.id, "channel_name", rep.channelName, "message", str(cfg, "resolved_message", "Resolvido."),
                        "resolved_at", ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(rep.resolvedAt), SP).format(STAMP)));
            }
            r.json(200, obj("ok", true, "items", items));
        } else if (action.equals("ack_resolved")) {
            int id = num(r.json, "id", 0) > 0 ? num(r.json, "id", 0) : parseInt(r.p("id"));
            boolean found = false;
            for (Report rep : reports) if (rep.id == id && rep.user.equals(user)) found = rep.acked = true;
            r.json(found ? 200 : 422, obj("ok", found));
        } else if (!r.method.equals("POST") || user.isEmpty()) {
            r.json(400, obj("ok", false, "message", "Requisição inválida."));
        } else {
            int channelId = parseInt(r.p("channel_id"));
            for (Report rep : reports) {
                if (rep.user.equals(user) && rep.channelId == channelId && rep.resolvedAt == 0) {
                    r.json(200, obj("ok", true, "already_reported", true, "code", "already_reported", "id", rep.id,
                            "message", "Este canal já foi reportado e está em análise. Assim que for resolvido, você será avisado."));
                    return;
                }
            }
            Report rep = new Report();
            rep.id = seq.getAndIncrement();
            rep.user = user;
            rep.channelId = channelId;
            rep.channelName = r.p("channel_name");
            rep.reason = r.p("reason", "reason_code");
            rep.created = nowSec();
            reports.add(rep);
            r.json(200, obj("ok", true, "id", rep.id, "message", "Problema reportado! Nossa equipe vai verificar o canal."));
        }
    }

    // ---------------------------------------------------------------- jogos, banners

    /** Today's matches: kickoff_min is relative to now (São Paulo time), so live and upcoming ones always exist. */
    private JsonObject jogos() {
        ZonedDateTime now = ZonedDateTime.now(SP).withSecond(0).withNano(0);
        JsonArray jogos = new JsonArray();
        Map<String, JsonObject> camps = new LinkedHashMap<>();
        for (JsonObject j : each(data, "jogos")) {
            ZonedDateTime kick = now.plusMinutes(num(j, "kickoff_min", 0));
            kick = kick.withMinute(kick.getMinute() / 5 * 5);
            long elapsed = Duration.between(kick, now).toMinutes();
            String status = elapsed < 0 ? "AGENDADO" : elapsed <= 110 ? "AO VIVO" : "ENCERRADO";
            String comp = str(j, "competicao", "Futebol");
            JsonObject compObj = obj("nome", comp, "logo", base() + "img/comp/" + slug(comp) + ".png");
            camps.put(comp, compObj);
            JsonArray canais = new JsonArray();
            for (JsonElement id : j.getAsJsonArray("canais")) {
                JsonObject ch = iptv.liveStream(id.getAsInt());
                if (ch != null) canais.add(obj("nome", str(ch, "name", ""), "stream_id", id.getAsInt()));
            }
            JsonObject times = obj("time1", team(str(j, "time1", "")), "time2", team(str(j, "time2", "")));
            jogos.add(obj("id", num(j, "id", 0), "times", times, "horario", kick.format(DateTimeFormatter.ofPattern("HH:mm")),
                    "data", kick.toLocalDate().toString(), "competicao", compObj, "status", status, "canais", canais));
        }
        JsonArray campeonatos = new JsonArray();
        for (JsonObject c : camps.values()) campeonatos.add(c);
        return obj("ok", true, "date", now.toLocalDate().toString(), "jogos", jogos, "campeonatos", campeonatos);
    }

    private JsonObject team(String name) {
        return obj("nome", name, "img_url", base() + "img/crest/" + slug(name) + ".png");
    }

    private JsonObject banners() {
        JsonObject b = data.getAsJsonObject("banners");
        JsonArray out = new JsonArray();
        for (JsonObject it : each(b, "items")) {
            if (!flag(it, "active")) continue;
            out.add(obj("id", num(it, "id", 0), "order", num(it, "order", 0), "active", true,
                    "image", base() + "img/banner/" + str(it, "name", "banner") + ".png"));
        }
        return obj("ok", true, "interval", num(b, "interval", 8), "banners", out);
    }

    // ---------------------------------------------------------------- clips

    private JsonObject clips(Req r) {
        String genre = fold(r.p("genre", "category"));
        String q = fold(r.p("q", "search"));
        int count = parseInt(r.p("count"));
        count = count <= 0 ? 20 : Math.min(count, 50);
        JsonArray out = new JsonArray();
        Set<String> genres = new LinkedHashSet<>();
        for (JsonObject c : each(data, "clips")) {
            String g = str(c, "genre", "");
            genres.add(g);
            if (!genre.isEmpty() && !fold(g).contains(genre) && !genre.contains(fold(g))) continue;
            if (!q.isEmpty() && !fold(str(c, "title", "") + " " + str(c, "artist", "")).contains(q)) continue;
            if (out.size() >= count) continue;
            int id = num(c, "id", 0);
            JsonObject o = obj("title", str(c, "title", ""), "artist", str(c, "artist", ""), "genre", g, "category", g,
                    "duration_sec", num(c, "duration_sec", 0), "cover_url", base() + "img/cover/clip-" + id + ".png");
            if (c.has("youtube_id")) {
                o.addProperty("id", str(c, "youtube_id", ""));
            } else {
                o.addProperty("id", "clip" + id);
                o.addProperty("video_url", iptv.base() + "clips/" + id + ".mp4");
            }
            out.add(o);
        }
        JsonArray gs = new JsonArray();
        for (String g : genres) gs.add(g);
        return obj("ok", true, "enabled", true, "total", out.size(), "genres", gs, "clips", out);
    }

    // ---------------------------------------------------------------- pedidos

    private void pedidos(Req r) throws IOException {
        String user = r.p("username");
        if (user.isEmpty()) {
            r.json(400, obj("ok", false, "message", "Usuário não informado."));
            return;
        }
        JsonArray list = pedidos.computeIfAbsent(user, k -> new JsonArray());
        if (!r.method.equals("POST")) {
            JsonArray out = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--) out.add(list.get(i));
            r.json(200, obj("ok", true, "requests", out));
            return;
        }
        String title = r.p("title");
        String type = r.p("type").isEmpty() ? "filme" : r.p("type");
        if (title.isEmpty()) {
            r.json(422, obj("ok", false, "message", "Informe o título do pedido."));
            return;
        }
        synchronized (list) {
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                if (fold(str(o, "title", "")).equals(fold(title)) && str(o, "type", "").equals(type)) {
                    r.json(200, obj("ok", false, "message", "Este pedido já foi enviado e está em análise."));
                    return;
                }
            }
            int id = seq.getAndIncrement();
            list.add(obj("id", String.valueOf(id), "type", type, "type_label", str(data.getAsJsonObject("pedido_types"), type, type),
                    "title", title, "note", r.p("note"), "status", "pending", "status_label", "Em análise", "admin_note", "",
                    "created_at", ZonedDateTime.now(SP).format(STAMP)));
            r.json(200, obj("ok", true, "id", id, "message", "Pedido enviado! Avisaremos quando estiver disponível."));
        }
    }

    // ---------------------------------------------------------------- update, notice

    private JsonObject update() {
        JsonObject u = data.getAsJsonObject("update");
        return obj("version", str(u, "version", ""), "versionCode", num(u, "version_code", 0), "title", str(u, "title", ""),
                "changelog", str(u, "changelog", ""), "description", str(u, "changelog", ""),
                "apkUrl", base() + "files/zendavex-" + str(u, "version", "") + ".apk", "status", "active",
                "forceUpdate", false, "minimumVersion", str(u, "minimum_version", ""),
                "publishedAt", str(u, "published_at", ""), "app", "com.zendavex.br");
    }

    private JsonObject notice() {
        JsonObject n = data.getAsJsonObject("notice");
        return obj("error", false, "id", num(n, "id", 0), "title", str(n, "title", ""), "image", str(n, "image", ""),
                "version", num(n, "version", 0));
    }

    // ---------------------------------------------------------------- helpers

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    private static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    private static String slug(String s) {
        return fold(s).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
