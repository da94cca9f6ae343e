/*
 * Keeps resume positions for movies and series episodes in one private SharedPreferences file,
 * with each item stored as a group of entries under a shared prefix ("vod:<id>" or "ep:<id>") plus
 * suffixes such as ":pos", ":dur" and ":at". Callers build the prefix with movieKey or episodeKey
 * and then pass it to save, the getters or clear. listRecent rebuilds ProgressEntry objects by
 * scanning the whole file for ":at" entries and sorting them newest first. clearEntry and
 * listRecentForHome work on top of that list.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Progresso local VOD/serie para resume nativo.
 */
public final class VodProgressStore {

    private static final String PREFS = "xplay_tv_vod_progress_v1";
    /**
     * Fraction of the duration at which a title counts as watched; save then deletes its progress
     * instead of storing it.
     */
    private static final float COMPLETE_RATIO = 0.92f;
    /**
     * Positions below this are not written at all, while hasResume and listRecent require at least
     * 10 000 ms, so a stored position always lies at or above the lower of the two.
     */
    private static final long MIN_SAVE_MS = 8000L;

    private VodProgressStore() {
    }

    public static String movieKey(int streamId) {
        return "vod:" + streamId;
    }

    public static String episodeKey(int episodeId) {
        return "ep:" + episodeId;
    }

    public static long getPositionMs(Context ctx, String key) {
        if (ctx == null || key == null) return 0L;
        return prefs(ctx).getLong(key + ":pos", 0L);
    }

    public static long getDurationMs(Context ctx, String key) {
        if (ctx == null || key == null) return 0L;
        return prefs(ctx).getLong(key + ":dur", 0L);
    }

    /**
     * The threshold here matches the one listRecent uses, so an item offered for resume is also
     * one that shows up in the recent list.
     */
    public static boolean hasResume(Context ctx, String key) {
        return getPositionMs(ctx, key) >= 10_000L;
    }

    public static void save(Context ctx, String key, long positionMs, long durationMs) {
        save(ctx, key, positionMs, durationMs, null, null);
    }

    public static void save(Context ctx, String key, long positionMs, long durationMs,
                            String title, String poster) {
        save(ctx, key, positionMs, durationMs, title, poster, 0);
    }

    /**
     * Every save overload ends here, and the shorter ones pass null title, null poster and series
     * id 0.
     */
    public static void save(Context ctx, String key, long positionMs, long durationMs,
                            String title, String poster, int seriesId) {
        if (ctx == null || key == null || key.isEmpty()) return;
        if (positionMs < MIN_SAVE_MS) return;
        try {
            // If the guard itself throws, the save goes ahead.
            if (AdultHistoryGuard.shouldSkipVod(title, null)) return;
        } catch (Throwable ignored) {}
        // Example: with a duration of 100 000 ms the cutoff is 92 000 ms, so saving at 95 000 ms
        // removes the item instead of updating it. An unknown duration (0) never triggers this.
        if (durationMs > 0L && positionMs >= (long) (durationMs * COMPLETE_RATIO)) {
            clear(ctx, key);
            return;
        }
        SharedPreferences.Editor ed = prefs(ctx).edit()
                .putLong(key + ":pos", Math.max(0L, positionMs))
                .putLong(key + ":dur", Math.max(0L, durationMs))
                .putLong(key + ":at", System.currentTimeMillis());
        // Empty or null title, poster and series id leave any earlier stored values in place
        // rather than erasing them.
        if (title != null && !title.isEmpty()) ed.putString(key + ":title", title);
        if (poster != null && !poster.isEmpty()) ed.putString(key + ":icon", poster);
        if (seriesId > 0) ed.putInt(key + ":seriesId", seriesId);
        ed.apply();
    }

    public static void clear(Context ctx, String key) {
        if (ctx == null || key == null) return;
        // Removes every suffix that save can write, so the item vanishes from listRecent and its
        // position reads as 0.
        prefs(ctx).edit()
                .remove(key + ":pos")
                .remove(key + ":dur")
                .remove(key + ":at")
                .remove(key + ":title")
                .remove(key + ":icon")
                .remove(key + ":seriesId")
                .apply();
    }

    /** Remove todo historico e continuar assistindo (prefs v1). */
    public static void clearAll(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences p = prefs(ctx);
            SharedPreferences.Editor ed = p.edit();
            // Deletes every key with a known prefix. Any other key in the same file is kept.
            for (String k : p.getAll().keySet()) {
                if (k != null && (k.startsWith("vod:") || k.startsWith("ep:"))) {
                    ed.remove(k);
                }
            }
            ed.apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Remove apenas esta entrada do continuar assistindo.
     * Para series, remove todos os episodios daquela serie.
     */
    public static void clearEntry(Context ctx, ProgressEntry entry) {
        if (ctx == null || entry == null) return;
        // For an episode, every other listed episode with the same seriesId is also cleared, so
        // the series leaves the list as a whole.
        if (entry.seriesEpisode && entry.seriesId > 0) {
            // A limit of 0 means no cap, so all listed episodes are checked.
            List<ProgressEntry> all = listRecent(ctx, 0);
            for (int i = 0; i < all.size(); i++) {
                ProgressEntry p = all.get(i);
                if (p.seriesEpisode && p.seriesId == entry.seriesId) {
                    clear(ctx, p.key);
                }
            }
        }
        clear(ctx, entry.key);
    }

    public static List<ProgressEntry> listRecent(Context ctx, int limit) {
        ArrayList<ProgressEntry> out = new ArrayList<>();
        if (ctx == null) return out;
        Map<String, ?> all;
        try {
            all = prefs(ctx).getAll();
        } catch (Throwable ignored) {
            return out;
        }
        if (all == null || all.isEmpty()) return out;
        for (Map.Entry<String, ?> e : all.entrySet()) {
            String k = e.getKey();
            // The ":at" entry marks each stored item. The base prefix is found by cutting off
            // those three characters, so "ep:42:at" gives "ep:42".
            if (k == null || !k.endsWith(":at")) continue;
            String base = k.substring(0, k.length() - 3);
            boolean isVod = base.startsWith("vod:");
            boolean isEp = base.startsWith("ep:");
            if (!isVod && !isEp) continue;
            long pos;
            long dur;
            long at;
            String t;
            String i;
            int seriesId;
            try {
                Object posO = all.get(base + ":pos");
                Object durO = all.get(base + ":dur");
                Object atO = e.getValue();
                Object tO = all.get(base + ":title");
                Object iO = all.get(base + ":icon");
                Object sidO = all.get(base + ":seriesId");
                // Numeric values are accepted as Long or Integer, and any other type or a missing
                // entry becomes 0.
                pos = posO instanceof Long ? (Long) posO : posO instanceof Integer ? ((Integer) posO).longValue() : 0L;
                dur = durO instanceof Long ? (Long) durO : durO instanceof Integer ? ((Integer) durO).longValue() : 0L;
                at = atO instanceof Long ? (Long) atO : atO instanceof Integer ? ((Integer) atO).longValue() : 0L;
                t = tO instanceof String ? (String) tO : "";
                i = iO instanceof String ? (String) iO : "";
                seriesId = sidO instanceof Integer ? ((Integer) sidO).intValue()
                        : sidO instanceof Long ? ((Long) sidO).intValue() : 0;
            } catch (Throwable ignored) {
                continue;
            }
            if (pos < 10_000L) continue;
            try {
                // A title the guard rejects is also deleted from storage, not just hidden from
                // this list.
                if (AdultHistoryGuard.shouldSkipVod(t, null)) {
                    clear(ctx, base);
                    continue;
                }
            } catch (Throwable ignored) {}
            int sid;
            try {
                // The id is the text after the first colon, so "vod:123" gives 123. A base whose
                // id is not a number is skipped.
                sid = Integer.parseInt(base.substring(base.indexOf(':') + 1));
            } catch (Throwable ignored) {
                continue;
            }
            out.add(new ProgressEntry(base, sid, isEp, pos, dur, at, t, i, seriesId));
        }
        // Sorted newest first by the time of the last save.
        Collections.sort(out, new Comparator<ProgressEntry>() {
            @Override
            public int compare(ProgressEntry a, ProgressEntry b) {
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
        // A limit of 0 or less returns everything. The sublist is copied into a new list that does
        // not depend on the sorted list.
        if (limit > 0 && out.size() > limit) {
            return new ArrayList<>(out.subList(0, limit));
        }
        return out;
    }

    /**
     * Home: no maximo 1 episodio por serie (o mais recente). Filmes inalterados.
     */
    public static List<ProgressEntry> listRecentForHome(Context ctx, int maxTotal) {
        // Fetches extra items because episodes of the same series get collapsed. For example,
        // maxTotal 10 asks for 80, and anything under 5 still asks for 40.
        List<ProgressEntry> raw = listRecent(ctx, Math.max(maxTotal * 8, 40));
        // When maxTotal is 0 or less, the list is returned uncollapsed with up to 40 items.
        if (raw.isEmpty() || maxTotal <= 0) return raw;
        ArrayList<ProgressEntry> out = new ArrayList<>();
        HashSet<Integer> seriesSeen = new HashSet<>();
        for (int i = 0; i < raw.size(); i++) {
            ProgressEntry e = raw.get(i);
            if (e == null) continue;
            if (e.seriesEpisode) {
                // An episode without a series id is keyed by its negated episode id, so it stays
                // on its own and cannot clash with a positive series id. Because the list is
                // newest first, the first episode seen for each series is the one kept.
                int sid = e.seriesId > 0 ? e.seriesId : -e.streamId;
                if (seriesSeen.contains(sid)) continue;
                seriesSeen.add(sid);
            }
            out.add(e);
            if (out.size() >= maxTotal) break;
        }
        return out;
    }

    /**
     * Always goes through the application context, so the same file is read whatever Context the
     * caller holds.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final class ProgressEntry {
        public final String key;
        public final int streamId;
        public final boolean seriesEpisode;
        public final long positionMs;
        public final long durationMs;
        public final long updatedAt;
        public final String title;
        public final String icon;
        public final int seriesId;

        public ProgressEntry(String key, int streamId, boolean seriesEpisode,
                               long positionMs, long durationMs, long updatedAt,
                               String title, String icon, int seriesId) {
            this.key = key;
            this.streamId = streamId;
            this.seriesEpisode = seriesEpisode;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.updatedAt = updatedAt;
            this.title = title == null ? "" : title;
            this.icon = icon == null ? "" : icon;
            // Null text becomes "" and a series id of 0 or less becomes 0, so readers can test
            // seriesId > 0 and skip null checks.
            this.seriesId = seriesId > 0 ? seriesId : 0;
        }

        public ProgressEntry(String key, int streamId, boolean seriesEpisode,
                               long positionMs, long durationMs, long updatedAt) {
            this(key, streamId, seriesEpisode, positionMs, durationMs, updatedAt, "", "", 0);
        }

        public ProgressEntry(String key, int streamId, boolean seriesEpisode,
                               long positionMs, long durationMs, long updatedAt,
                               String title, String icon) {
            this(key, streamId, seriesEpisode, positionMs, durationMs, updatedAt, title, icon, 0);
        }

        /**
         * Example: 30 000 ms of 120 000 ms gives 0.25. The result is kept within 0 to 1, and it is
         * 0 when the duration is unknown.
         */
        public float progressRatio() {
            if (durationMs <= 0L) return 0f;
            float r = (float) positionMs / (float) durationMs;
            if (r < 0f) return 0f;
            if (r > 1f) return 1f;
            return r;
        }
    }
}
