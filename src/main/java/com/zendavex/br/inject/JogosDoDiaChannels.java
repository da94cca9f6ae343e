/*
 * Chooses the live stream a scheduled football match should play and keeps the match status in
 * step with the clock. The stream list is read by reflection from a field named "streams" on the
 * bound Activity. It is indexed once per list instance by stream ID and by a base name with
 * quality marks removed. resolveAllPlayable walks a match's transmissions in this order: it keeps
 * a known ID that still exists, otherwise matches by broadcaster or channel name and optionally
 * checks the EPG of sibling variants for titles naming both teams, and as a last resort takes a
 * stream whose name contains both team names. The bound Activity and the index are static shared
 * state, and clearBindAndIndex resets both. A name-based quality score (FHD over HD over unmarked
 * over SD over 4K) orders candidates at every stage.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JogosDoDiaChannels {
    // Limita a busca de EPG: quantos canais consultar e o tempo máximo gasto.
    private static final int EPG_MAX_CHANNELS = 12;
    private static final long EPG_BUDGET_MS = 1200L;
    // Palavras ignoradas ao extrair tokens dos nomes dos times.
    private static final HashSet<String> TEAM_STOP = new HashSet<String>(Arrays.asList(
            "fc", "sc", "ec", "cf", "ac", "afc", "cp", "kv", "rb", "sk", "fk", "bk", "if",
            "club", "clube", "de", "da", "do", "das", "dos", "del", "la", "le", "the", "and", "e"));
    // Janela após o início em que a partida conta como ao vivo (2h).
    public static final long LIVE_WINDOW_MS = 2L * 60L * 60L * 1000L;

    /**
     * Held weakly so this static field does not keep the Activity alive. bindActivity sets it, and
     * resolveAllPlayable reads it when called with a null Activity.
     */
    private static WeakReference<Activity> bound;

    /**
     * One way to watch a match. Only entries with streamId > 0 count as playable in
     * bestTransmission, and resolveAllPlayable rewrites streamId, channelName, quality, rank and
     * the flags in place.
     */
    public static final class Transmission {
        public String channelName = "";
        public String quality = "HD";
        public String broadcaster = "";
        public int streamId;
        public int rank;
        public boolean byName;
        public boolean epgConfirmed;
        public String chipLabel = "HD";
        public String icon = "";
        /**
         * -1 means the original rank has not been captured yet. resolveAllPlayable copies rank
         * here once, so repeated name resolution starts from the first value and does not
         * compound. For example, rank 10 on an HD name becomes max(10, 50) + 250 = 300 on every
         * run, never 300 + 250.
         */
        int baseRank = -1;
    }

    public static final class Match {
        public String key = "";
        public String title = "";
        public String team1 = "";
        public String team2 = "";
        public String team1Logo = "";
        public String team2Logo = "";
        public String competition = "";
        public String timeLabel = "";
        /**
         * refreshStatus sets this to "soon", "live", "halftime", "ended" or a panel value.
         */
        public String status = "soon";
        public final ArrayList<Transmission> transmissions = new ArrayList<Transmission>();
        public int competitionId;
        public int externalId;
        public boolean fromFutebolsApi;
        /** Status vindo do painel; "ended" e "halftime" são respeitados por refreshStatus. */
        public String panelStatus = "";
        public String competitionLogo = "";
        /** Placar; -1 quando ainda não há. */
        public int scoreA = -1;
        public int scoreB = -1;
        /** yyyy-MM-dd; "" se desconhecido. */
        public String matchDate = "";

        /**
         * Entries without a positive streamId are skipped. A higher quality score of the channel
         * name wins, and ties go to the larger rank. Because the comparison is strict, the
         * earliest entry wins a full tie. Returns null when nothing is playable.
         */
        public Transmission bestTransmission() {
            Transmission best = null;
            for (int i = 0; i < transmissions.size(); i++) {
                Transmission t = transmissions.get(i);
                if (t == null || t.streamId <= 0) continue;
                if (best == null
                        || qualityPreferScore(t.channelName) > qualityPreferScore(best.channelName)
                        || (qualityPreferScore(t.channelName) == qualityPreferScore(best.channelName) && t.rank > best.rank)) {
                    best = t;
                }
            }
            return best;
        }

        /**
         * Returns the first entry whose chipLabel, quality or broadcaster equals chip ignoring
         * case, even if its streamId is 0. Otherwise it falls back to bestTransmission.
         */
        public Transmission transmissionByChip(String chip) {
            if (chip == null) return bestTransmission();
            for (int i = 0; i < transmissions.size(); i++) {
                Transmission t = transmissions.get(i);
                if (t == null) continue;
                if (chip.equalsIgnoreCase(t.chipLabel) || chip.equalsIgnoreCase(t.quality) || chip.equalsIgnoreCase(t.broadcaster)) {
                    return t;
                }
            }
            return bestTransmission();
        }
    }

    private JogosDoDiaChannels() {}

    /**
     * A null argument leaves the previous binding untouched.
     */
    public static void bindActivity(Activity activity) {
        if (activity != null) {
            bound = new WeakReference<Activity>(activity);
        }
    }

    /**
     * Dropping indexedStreamsRef forces ensureStreamIndex to rebuild on the next stream load.
     */
    public static void clearBindAndIndex() {
        bound = null;
        indexedStreamsRef = null;
        streamById = null;
        streamsByBase = null;
    }

    public static String cleanTeamName(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Removes a single trailing suffix, case-insensitively, only after whitespace. "Santos FC"
        // becomes "Santos" and "Arsenal AFC" becomes "Arsenal", while "FC Porto" is unchanged.
        s = s.replaceAll("(?i)\\s+(fc|sc|cf|ac|afc)$", "").trim();
        return s;
    }

    /** HH:MM a partir de texto solto — usado só para exibir horário. */
    public static String normalizeTimeLabel(String value) {
        if (value == null) return "";
        String clean = value.trim();
        // The separator may be ":", "h", "H" or ".", and only the first match counts. "20h30"
        // gives "20:30" and "9.05" gives "09:05". Text with no match is returned trimmed.
        Matcher m = Pattern.compile("(\\d{1,2})[:hH\\.](\\d{2})").matcher(clean);
        if (m.find()) {
            int hour = Integer.parseInt(m.group(1));
            int minute = Integer.parseInt(m.group(2));
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }
        return clean;
    }

    /** Data de um jogo em ISO yyyy-MM-dd a partir de texto comum (dd/mm/aa ou yyyy-mm-dd).
     *  Devolve o texto aparado quando não dá para normalizar. */
    public static String normalizeMatchDate(String raw) {
        if (raw == null) return "";
        String v = raw.trim();
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) return v;
        // Read as day first. "5/3/24" becomes "2024-03-05", because two-digit years get 2000
        // added.
        Matcher m = Pattern.compile("(\\d{1,2})[/.\\-](\\d{1,2})[/.\\-](\\d{2,4})").matcher(v);
        if (m.find()) {
            int dd = Integer.parseInt(m.group(1));
            int mm = Integer.parseInt(m.group(2));
            int yy = Integer.parseInt(m.group(3));
            if (yy < 100) yy += 2000;
            return String.format(Locale.US, "%04d-%02d-%02d", yy, mm, dd);
        }
        return v;
    }

    /** Chave de agrupamento de partidas por nome da competição. */
    public static String matchGroupKey(String competition) {
        // normalize strips accents, lower-cases and trims, so "Série A" and " serie a" share a
        // key.
        return normalize(competition);
    }

    /** ID numérico derivado do nome da competição para usar nos agrupadores de jogos. */
    public static int competitionIdOf(String competition) {
        if (competition == null || competition.isEmpty()) return 0;
        // Names equal after normalization get the same id, in the range below 100000. Different
        // names can collide after the modulo.
        return Math.abs(normalize(competition).hashCode()) % 100000;
    }

    public static Transmission resolveTransmissionForMatch(Activity activity, Match match) {
        ArrayList<Transmission> all = resolveAllPlayable(activity, match);
        // resolveAllPlayable returns the list already sorted, so the first element is the
        // preferred one. The result is null when nothing resolves.
        return all == null || all.isEmpty() ? null : all.get(0);
    }

    /**
     * Resolve as transmissões reproduzíveis da partida: primeiro pelo ID, depois pelo nome
     * do canal (reforçado pelo EPG quando possível). Confirmadas pelo EPG vêm à frente,
     * depois maior qualidade e maior rank.
     */
    public static ArrayList<Transmission> resolveAllPlayable(Activity activity, Match match) {
        ArrayList<Transmission> out = new ArrayList<Transmission>();
        if (match == null) return out;
        // Passing an Activity rebinds it. With null, the weakly held one is used, and if it has
        // been collected, streams stay null.
        if (activity != null) bindActivity(activity);
        if (activity == null && bound != null) activity = bound.get();
        List streams = loadLiveStreams(activity);

        for (int i = 0; i < match.transmissions.size(); i++) {
            Transmission cur = match.transmissions.get(i);
            if (cur == null) continue;
            // The rank is captured before any path below overwrites it.
            if (cur.baseRank < 0) cur.baseRank = cur.rank;

            // Prioridade 1: ID já conhecido.
            if (cur.streamId > 0) {
                // With no stream list (none, or not loaded yet) the known ID is kept as is, without
                // checking it.
                if (streams == null || streams.isEmpty()) { out.add(cur); continue; }
                // If the ID still exists, the entry is kept. An empty name is filled from the
                // stream, and quality is recomputed from that name.
                Object direct = findStreamById(streams, cur.streamId);
                if (direct != null) {
                    if (cur.channelName == null || cur.channelName.isEmpty()) {
                        cur.channelName = nameOf(direct);
                        cur.quality = qualityLabel(cur.channelName);
                    }
                    out.add(cur);
                    continue;
                }
                // The ID is gone from the list. Clearing it lets the name path below re-resolve
                // the entry, and epgConfirmed is reset because it belonged to the stale ID.
                cur.streamId = 0;
                cur.epgConfirmed = false;
            }

            // Prioridade 2: nome do transmissor/canal, reforçado opcionalmente pelo EPG.
            String name = firstNonEmpty(cur.broadcaster, cur.channelName, cur.chipLabel);
            if (name.isEmpty() || streams == null || streams.isEmpty()) continue;
            Object base = findStreamByName(streams, name);
            if (base == null) continue;

            Object epg = null;
            // Any EPG failure is swallowed, and the plain name match is used instead.
            try { epg = pickByEpg(activity, streams, name, match); } catch (Throwable ignored) {}
            // The EPG winner may be a low-quality variant, so preferHdOrFhd may swap it for a
            // better sibling. The base result already passed through preferHdOrFhd inside
            // findStreamByName.
            Object selected = epg != null ? preferHdOrFhd(streams, epg) : base;
            int id = streamIdOf(selected);
            if (id <= 0) continue;
            cur.streamId = id;
            cur.byName = true;
            cur.epgConfirmed = epg != null;
            cur.channelName = nameOf(selected);
            cur.quality = qualityLabel(cur.channelName);
            // The floor of 50 lifts name-resolved entries above the fallback's 40 base. For
            // example, baseRank 0 with an "FHD" name gives 50 + 300 = 350.
            cur.rank = Math.max(cur.baseRank, 50) + qualityPreferScore(cur.channelName);
            // Only name-resolved entries are checked against IDs already in out. A skipped
            // duplicate still keeps its updated fields in match.transmissions.
            boolean duplicate = false;
            for (int k = 0; k < out.size(); k++) {
                if (out.get(k).streamId == id) { duplicate = true; break; }
            }
            if (!duplicate) out.add(cur);
        }

        if (!out.isEmpty()) {
            // Null entries count as unconfirmed, with quality 0 and rank 0. Collections.sort is
            // stable, so full ties keep insertion order.
            Collections.sort(out, new Comparator<Transmission>() {
                @Override public int compare(Transmission a, Transmission b) {
                    boolean ae = a != null && a.epgConfirmed;
                    boolean be = b != null && b.epgConfirmed;
                    if (ae != be) return ae ? -1 : 1;
                    int qa = qualityPreferScore(a != null ? a.channelName : "");
                    int qb = qualityPreferScore(b != null ? b.channelName : "");
                    if (qa != qb) return Integer.compare(qb, qa);
                    int ra = a != null ? a.rank : 0;
                    int rb = b != null ? b.rank : 0;
                    return Integer.compare(rb, ra);
                }
            });
            return out;
        }

        // Último recurso: um stream cujo nome contenha os dois clubes.
        if (streams == null || streams.isEmpty()) return out;
        // This path is reached only when no transmission resolved. Both cleaned, normalized team
        // names must appear as substrings of the normalized stream name.
        String a = normalize(cleanTeamName(match.team1));
        String b = normalize(cleanTeamName(match.team2));
        if (a.isEmpty() || b.isEmpty()) return out;
        Object fallback = null; int fallbackRank = -1;
        for (int i = 0; i < streams.size(); i++) {
            Object stream = streams.get(i);
            if (stream == null) continue;
            String sn = normalize(nameOf(stream));
            if (sn.isEmpty() || !sn.contains(a) || !sn.contains(b)) continue;
            int score = qualityPreferScore(nameOf(stream));
            // The highest quality score wins. Because the comparison is strict, the first stream
            // wins a tie.
            if (score > fallbackRank) { fallbackRank = score; fallback = stream; }
        }
        if (fallback != null) {
            Transmission t = new Transmission();
            t.streamId = streamIdOf(fallback); t.channelName = nameOf(fallback); t.broadcaster = t.channelName;
            // Rank 40 plus quality keeps this guess below name-resolved entries. Adding it to
            // match.transmissions lets later calls find it directly by ID.
            t.chipLabel = t.channelName; t.quality = qualityLabel(t.channelName); t.rank = 40 + qualityPreferScore(t.channelName);
            if (t.streamId > 0) { match.transmissions.add(t); out.add(t); }
        }
        return out;
    }

    public static Transmission findPlayableTransmission(Activity activity, Match match) {
        Transmission first = match != null ? match.bestTransmission() : null;
        // The full resolution runs only when no already-playable transmission exists.
        return first != null && first.streamId > 0 ? first : resolveTransmissionForMatch(activity, match);
    }

    /**
     * Atualiza status por horário: pré-jogo, AO VIVO por até 2h após o início e depois
     * encerrado. "ended" do painel sempre prevalece.
     */
    public static boolean refreshStatus(Match match, long nowMs) {
        // Returns true only when the stored status actually changed. Kickoff values of 0 or less
        // are treated as unknown.
        if (match == null) return false;
        String old = match.status != null ? match.status : "";
        String panel = match.panelStatus != null ? match.panelStatus : "";
        long kickoff = JogosMatchReminder.kickoffAtMillis(match);
        String next;
        if ("ended".equals(panel)) next = "ended";
        else if (kickoff > 0L) {
            long elapsed = nowMs - kickoff;
            // Before kickoff, a non-empty panel status is shown as is. For example, a panel value
            // of "halftime" before kickoff stays "halftime".
            if (elapsed < 0L) next = panel.isEmpty() ? "soon" : panel;
            else if (elapsed <= LIVE_WINDOW_MS) next = "halftime".equals(panel) ? "halftime" : "live";
            else next = "ended";
        } else next = panel.isEmpty() ? old : panel;
        // This happens only when both panel and old status are empty and the kickoff is unknown.
        // The status is left unchanged.
        if (next.isEmpty()) return false;
        match.status = next;
        return !next.equals(old);
    }

    /** Sem efeito. */
    /** The channels handed to the games page, as [{"nome", "stream_id"}] (the shape GamesBridge answers with). */
    public static String toJson(List<com.zendavex.br.data.LiveStream> streams) {
        // Each stream becomes {"nome": name, "stream_id": id}, and a null list yields "[]". An
        // element that raises JSONException is skipped.
        org.json.JSONArray arr = new org.json.JSONArray();
        if (streams == null) return arr.toString();
        for (com.zendavex.br.data.LiveStream s : streams) {
            try {
                arr.put(new org.json.JSONObject().put("nome", s.getName()).put("stream_id", s.getStreamId()));
            } catch (org.json.JSONException ignored) {
            }
        }
        return arr.toString();
    }

    /**
     * The body is empty, so the call has no effect.
     */
    public static void warmJogosCategories(Activity a) {}

    public static void prefetchStreamIds(Activity activity, List<Match> matches) {
        if (activity == null || matches == null) return;
        for (int i = 0; i < matches.size(); i++) {
            Match match = matches.get(i);
            // Only matches without a playable transmission are resolved. The results are written
            // into each match's transmissions by resolveAllPlayable.
            if (match != null && match.bestTransmission() == null) resolveTransmissionForMatch(activity, match);
        }
    }

    // ─── Fonte: campo streams da Activity, indexado por ID e por nome base ────────────
    private static List loadLiveStreams(Activity a) {
        if (a == null) return null;
        try {
            // getDeclaredField looks only at fields declared on the Activity's own runtime class,
            // not its superclasses. Any failure, or a value that is not a List, yields null.
            Field f0 = a.getClass().getDeclaredField("streams");
            f0.setAccessible(true);
            Object v = f0.get(a);
            if (v instanceof List) {
                List streams = (List) v;
                ensureStreamIndex(streams);
                return streams;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The index belongs to this exact list instance. A different instance triggers a rebuild, but
     * in-place changes to the same list are not seen until clearBindAndIndex runs.
     */
    private static List indexedStreamsRef;
    private static Map<Integer, Object> streamById;
    private static Map<String, ArrayList<Object>> streamsByBase;

    private static void ensureStreamIndex(List streams) {
        if (streams == null) return;
        // This fast check runs outside the lock and is repeated inside it, so concurrent callers
        // build the index only once. The maps are filled locally and assigned after the loop.
        if (streams == indexedStreamsRef && streamById != null) return;
        synchronized (JogosDoDiaChannels.class) {
            if (streams == indexedStreamsRef && streamById != null) return;
            Map<Integer, Object> byId = new HashMap<Integer, Object>(Math.max(16, streams.size() * 2));
            Map<String, ArrayList<Object>> byBase = new HashMap<String, ArrayList<Object>>(Math.max(16, streams.size()));
            for (int i = 0; i < streams.size(); i++) {
                Object current = streams.get(i);
                if (current == null) continue;
                int id = streamIdOf(current);
                // If two streams share an ID, the later one wins in the map.
                if (id > 0) byId.put(id, current);
                String base = normalizeChannelQuery(nameOf(current));
                // Names whose base key is shorter than 2 characters are left out of the name
                // index. findStreamByName rejects such queries anyway.
                if (base.length() < 2) continue;
                ArrayList<Object> bucket = byBase.get(base);
                // Variants such as "Globo FHD" and "Globo HD" land in the same bucket, in list
                // order.
                if (bucket == null) { bucket = new ArrayList<Object>(2); byBase.put(base, bucket); }
                bucket.add(current);
            }
            streamById = byId;
            streamsByBase = byBase;
            indexedStreamsRef = streams;
        }
    }

    /** Nome do canal → score de preferência (FHD > HD > sem marca > SD > 4K). */
    static int qualityPreferScore(String name) {
        // The checks run in order, so a 4K mark wins over everything else. "ESPN 4K FHD" scores
        // 10. By contrast, "Globo FHD" scores 300, "Globo HD" 250, "Globo" 180 and "Globo SD" 80.
        String low = name != null ? name.toLowerCase(Locale.ROOT) : "";
        if (low.isEmpty()) return 0;
        if (low.contains("4k") || low.contains("uhd") || low.contains("2160")
                || low.contains("ultra hd") || low.contains("ultrahd")) return 10;
        if (low.contains("full hd") || low.contains("fullhd") || low.contains("fhd") || low.contains("1080")) return 300;
        if (hasHdToken(low) || low.contains("720")) return 250;
        if (low.contains("sd") || low.contains("480")) return 80;
        return 180;
    }

    /**
     * This looks for "hd" with no letter on either side. "hd+" and "hd2" count, while "hdtv" and
     * "shdw" do not.
     */
    private static boolean hasHdToken(String low) {
        int pos = 0;
        while (pos < low.length()) {
            int i = low.indexOf("hd", pos);
            if (i < 0) return false;
            char before = i > 0 ? low.charAt(i - 1) : ' ';
            char after = i + 2 < low.length() ? low.charAt(i + 2) : ' ';
            if (!Character.isLetter(before) && !Character.isLetter(after)) return true;
            pos = i + 2;
        }
        return false;
    }

    static String qualityLabel(String name) {
        // Scores map to labels as 300 → FHD, 250 → HD, 10 → 4K, 80 → SD, and the unmarked 180 →
        // HD.
        int score = qualityPreferScore(name);
        if (score >= 300) return "FHD";
        if (score >= 250) return "HD";
        if (score <= 10) return "4K";
        if (score <= 80) return "SD";
        return "HD";
    }

    /**
     * Entre irmãos do mesmo canal, troca pelo de maior score de qualidade;
     * um stream já HD/FHD é mantido.
     */
    private static Object preferHdOrFhd(List streams, Object best) {
        if (streams == null || best == null) return best;
        ensureStreamIndex(streams);
        String bestName = nameOf(best);
        int bestScore = qualityPreferScore(bestName);
        // A stream scoring HD or better is returned without looking at siblings.
        if (bestScore >= 250) return best;
        String baseName = normalizeChannelQuery(bestName);
        if (baseName.length() < 2) return best;
        ArrayList<Object> bucket = streamsByBase != null ? streamsByBase.get(baseName) : null;
        // When an exact-base bucket exists, only it is searched, and the current best is returned
        // even if nothing beats it.
        if (bucket != null) {
            for (int k = 0; k < bucket.size(); k++) {
                Object cur = bucket.get(k);
                if (cur == null) continue;
                int score = qualityPreferScore(nameOf(cur));
                if (score > bestScore) {
                    bestScore = score; best = cur;
                }
            }
            return best;
        }
        // Without a bucket, the whole list is scanned for bases that equal or contain each other.
        // Pairs where the shorter base is under 3 characters must match exactly.
        for (int i = 0; i < streams.size(); i++) {
            Object cur = streams.get(i);
            if (cur == null) continue;
            String name = nameOf(cur);
            String base = normalizeChannelQuery(name);
            if (base.isEmpty()) continue;
            boolean sameChannel = base.equals(baseName)
                    || base.contains(baseName)
                    || baseName.contains(base);
            if (!sameChannel) continue;
            if (Math.min(base.length(), baseName.length()) < 3 && !base.equals(baseName)) continue;
            int score = qualityPreferScore(name);
            if (score > bestScore) {
                bestScore = score; best = cur;
            }
        }
        return best;
    }

    /** Stream ao vivo pelo ID. */
    private static Object findStreamById(List streams, int id) {
        if (streams == null || id <= 0) return null;
        ensureStreamIndex(streams);
        // The index is tried first. A linear scan covers an ID absent from the map.
        if (streamById != null) {
            Object cached = streamById.get(id);
            if (cached != null) return cached;
        }
        for (int i = 0; i < streams.size(); i++) {
            Object cur = streams.get(i);
            if (cur != null && streamIdOf(cur) == id) return cur;
        }
        return null;
    }

    /** Stream ao vivo pelo NOME BASE do canal; nome exato vale mais, depois a qualidade. */
    private static Object findStreamByName(List streams, String channelName) {
        if (streams == null || channelName == null) return null;
        ensureStreamIndex(streams);
        String channelBase = normalizeChannelQuery(channelName);
        if (channelBase.length() < 2) return null;
        ArrayList<Object> bucket = streamsByBase != null ? streamsByBase.get(channelBase) : null;
        if (bucket != null) {
            Object bestExact = null; int bestExactScore = -1;
            for (int k = 0; k < bucket.size(); k++) {
                Object cur = bucket.get(k); if (cur == null) continue;
                // Every bucket member gets the same +1000, so the choice within the bucket comes
                // down to quality, and the first wins ties. preferHdOrFhd then still gets a chance
                // to upgrade.
                int score = qualityPreferScore(nameOf(cur)) + 1000;
                if (score > bestExactScore) { bestExactScore = score; bestExact = cur; }
            }
            if (bestExact != null) return preferHdOrFhd(streams, bestExact);
        }
        Object best = null; int bestScore = -1;
        for (int i = 0; i < streams.size(); i++) {
            Object cur = streams.get(i);
            if (cur == null) continue;
            String name = nameOf(cur);
            String base = normalizeChannelQuery(name);
            if (base.isEmpty()) continue;
            // An exact match also ignores spaces, so "sportv2" equals "sportv 2". The +1000 for an
            // exact base outranks any containment match. Containment only accepts streams whose
            // base includes the query, for example query "espn" and stream "espn brasil".
            boolean exact = base.equals(channelBase) || base.replace(" ", "").equals(channelBase.replace(" ", ""));
            boolean contains = base.contains(channelBase);
            if (!exact && !contains) continue;
            if (!exact && Math.min(base.length(), channelBase.length()) < 3) continue;
            int score = qualityPreferScore(name) + (exact ? 1000 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = cur;
            }
        }
        return best;
    }

    /** Canal se diz pelo NOME BASE: sem marcas de qualidade nem símbolos.
     *  Ex.: "GLOBO FHD" e "GLOBO HD+" viram a MESMA chave ("globo"). */
    private static String normalizeChannelQuery(String raw) {
        String s = normalize(raw);
        // Quality words are removed before symbols, so "SporTV 2 HD+" becomes "sportv 2". Words
        // like "hdtv" survive because of the word boundaries.
        s = s.replaceAll("\\b(fhd|uhd|hd|sd|4k|h265|hevc|full)\\b", " ");
        s = s.replaceAll("[^a-z0-9]+", " ").trim().replaceAll("\\s+", " ");
        return s;
    }

    private static int streamIdOf(Object a) {
        // getMethod finds only public methods. A missing method, a non-Number result or a null
        // stream all yield 0.
        try { Object r = a.getClass().getMethod("getStreamId").invoke(a);
            return r instanceof Number ? ((Number) r).intValue() : 0;
        } catch (Throwable ignored) {}
        return 0;
    }

    private static String nameOf(Object stream) {
        try {
            // A missing method, a null result or a null stream all yield "".
            Object r = stream.getClass().getMethod("getName").invoke(stream);
            return r != null ? String.valueOf(r) : "";
        } catch (Throwable ignored) {}
        return "";
    }

    private static String normalize(String raw) {
        if (raw == null) return "";
        // NFD splits accented letters so the mark pass can drop them. "São Paulo" becomes "sao
        // paulo".
        String n = Normalizer.normalize(raw, Normalizer.Form.NFD);
        n = n.replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).trim();
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (int i = 0; i < values.length; i++) {
            // Returns the first value that is not blank, trimmed, or "" when all are null or
            // blank.
            if (values[i] != null && !values[i].trim().isEmpty()) return values[i].trim();
        }
        return "";
    }

    /* ─── Programação por EPG ─── */

    // Entre as variantes do mesmo canal, escolhe a cuja programação no horário do jogo cita
    // os dois times; desiste quando o orçamento de tempo acaba.
    private static Object pickByEpg(Activity a, List streams, String cleanName, Match match) {
        if (a == null || streams == null || match == null) return null;
        long kickoffMs = JogosMatchReminder.kickoffAtMillis(match);
        if (kickoffMs <= 0L) return null;
        String key = normalizeChannelQuery(cleanName);
        if (key.length() < 2) return null;
        String[] aTok = teamTokens(match.team1);
        String[] bTok = teamTokens(match.team2);
        if (aTok.length == 0 || bTok.length == 0) return null;
        String compactKey = key.replace(" ", "");
        // Candidatos = variantes do canal (mesmo nome, com número ou sufixo).
        LinkedHashMap<String, Object> cands = new LinkedHashMap<String, Object>();
        for (int i = 0; i < streams.size(); i++) {
            Object s = streams.get(i);
            if (s == null) continue;
            String raw = nameOf(s);
            String base = normalizeChannelQuery(raw);
            if (base.isEmpty()) continue;
            String compactBase = base.replace(" ", "");
            // Sibling variants match in three ways. The first is the same compact name. The second
            // is the compact key plus one or two digits, so key "sportv" matches "sportv 2" and
            // "sportv3". The third is a base that starts with the key and a space.
            boolean sameChannel = compactBase.equals(compactKey)
                    || (compactBase.startsWith(compactKey)
                        && compactBase.substring(compactKey.length()).matches("\\d{1,2}"))
                    || base.startsWith(key + " ");
            if (!sameChannel) continue;
            // At most one stream is kept per base, the one with the better quality score.
            Object prev = cands.get(base);
            if (prev == null) {
                // The cap counts distinct bases. Bases already present can still be upgraded after
                // it is reached.
                if (cands.size() < EPG_MAX_CHANNELS) cands.put(base, s);
            } else if (qualityPreferScore(raw) > qualityPreferScore(nameOf(prev))) {
                cands.put(base, s);
            }
        }
        // With fewer than two variants there is nothing to tell apart, so the EPG is not queried.
        if (cands.size() < 2) return null;
        long startSec = kickoffMs / 1000L;
        // Programmes overlapping 5 to 20 minutes after kickoff are checked. With kickoff at second
        // 1000000, the window is 1000300 to 1001200.
        long fromSec = startSec + 300L;
        long toSec = startSec + 1200L;
        long deadline = SystemClock.uptimeMillis() + EPG_BUDGET_MS;
        Object best = null; int bestScore = 0;
        for (Object s : cands.values()) {
            // The deadline is checked only before each channel, so a single slow lookup can still
            // overrun the budget.
            if (SystemClock.uptimeMillis() > deadline) break;
            ArrayList<String> titles = PanelEpgUrls.titlesOverlapping(a, streamIdOf(s), fromSec, toSec);
            for (int t = 0; t < titles.size(); t++) {
                int sc = titleScore(titles.get(t), aTok, bTok);
                // bestScore starts at 0, so only titles naming both teams can win. Because the
                // comparison is strict, the earlier candidate keeps a tie.
                if (sc > bestScore) { bestScore = sc; best = s; }
            }
        }
        if (best != null) {
            Log.i("XPlayJogos", "canal pela programação: " + cleanName + " → "
                    + nameOf(best) + " (" + match.team1 + " x " + match.team2 + ")");
        }
        return best;
    }

    // Tokens significativos do nome do time (sem FC/SC/de/club…), em ordem.
    private static String[] teamTokens(String raw) {
        // The name is cleaned and normalized, and symbols become spaces. "São Paulo FC" yields
        // ["sao", "paulo"].
        String n = normalize(cleanTeamName(raw)).replaceAll("[^a-z0-9]+", " ").trim();
        if (n.isEmpty()) return new String[0];
        ArrayList<String> out = new ArrayList<String>();
        for (String p : n.split(" ")) {
            if (p.length() >= 3 && !TEAM_STOP.contains(p)) out.add(p);
        }
        // If no token of 3 or more characters survives the stop list, 2-character tokens that are
        // not stop words are accepted instead.
        if (out.isEmpty()) {
            for (String p : n.split(" ")) {
                if (p.length() >= 2 && !TEAM_STOP.contains(p)) out.add(p);
            }
        }
        return out.toArray(new String[0]);
    }

    // Pontua um título do EPG: exige tokens dos dois times, reprises ("VT ...") valem 0 e
    // "ao vivo" soma um ponto.
    private static int titleScore(String title, String[] aTok, String[] bTok) {
        // Padding with spaces lets whole-word checks match at both ends. A title whose first word
        // is "vt" scores 0.
        String t = " " + normalize(title).replaceAll("[^a-z0-9]+", " ").trim() + " ";
        if (t.startsWith(" vt ")) return 0;
        int a = tokenHits(t, aTok), b = tokenHits(t, bTok);
        if (a == 0 || b == 0) return 0;
        // For example, "Ao vivo: Flamengo x Palmeiras" with tokens ["flamengo"] and ["palmeiras"]
        // scores 1 + 1 + 1 = 3.
        return a + b + (t.contains(" ao vivo ") ? 1 : 0);
    }

    // Conta em quais tokens o texto norm tem correspondência (limite de palavra só em tokens curtos).
    private static int tokenHits(String norm, String[] tokens) {
        int hit = 0;
        for (String tk : tokens) {
            // Tokens of 4 or more characters match anywhere in the text. Shorter ones must be
            // whole words, so "sao" does not match "saopaulo".
            boolean ok = tk.length() >= 4 ? norm.contains(tk) : norm.contains(" " + tk + " ");
            if (ok) hit++;
        }
        return hit;
    }
}
