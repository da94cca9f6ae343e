/*
 * Keeps up to 40 favorite videos as one JSON array string in private SharedPreferences. list
 * parses the stored array on each call, and contains and toggle build on it. toggle rewrites the
 * whole array after adding a video at the front or removing it. Every public method synchronizes
 * on the class, so toggle's read-modify-write does not interleave with other calls in the process.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayMusicFavoritesStore {
    private static final String PREFS = "xplay_play_music_favs";
    private static final String KEY = "videos_json";
    private static final int MAX = 40;

    private PlayMusicFavoritesStore() {}

    public static synchronized List<YouTubeMusicVideo> list(Context context) {
        List<YouTubeMusicVideo> out = new ArrayList<>();
        // Unparseable stored JSON throws before the loop, giving an empty list; entries that are
        // not objects or fail isValid are skipped.
        if (context == null) return out;
        try {
            String raw = prefs(context).getString(KEY, "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                YouTubeMusicVideo v = fromJson(o);
                if (v != null && v.isValid()) out.add(v);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static synchronized boolean contains(Context context, String videoId) {
        if (videoId == null || videoId.isEmpty()) return false;
        for (YouTubeMusicVideo v : list(context)) {
            if (videoId.equals(v.videoId)) return true;
        }
        return false;
    }

    public static synchronized void toggle(Context context, YouTubeMusicVideo v) {
        if (context == null || v == null || !v.isValid()) return;
        // Keyed by videoId in stored order; a duplicate id keeps its first position with the later
        // entry's value.
        Map<String, YouTubeMusicVideo> map = new LinkedHashMap<>();
        for (YouTubeMusicVideo existing : list(context)) {
            map.put(existing.videoId, existing);
        }
        if (map.containsKey(v.videoId)) {
            map.remove(v.videoId);
        } else {
            // The new video goes first, then the old ones; past 40, entries drop from the end, so
            // 40 stored plus one new removes the oldest.
            Map<String, YouTubeMusicVideo> next = new LinkedHashMap<>();
            next.put(v.videoId, v);
            next.putAll(map);
            while (next.size() > MAX) {
                String lastKey = null;
                // Walks to the final key, since LinkedHashMap offers no direct access to its last
                // entry.
                for (String k : next.keySet()) lastKey = k;
                if (lastKey == null) break;
                next.remove(lastKey);
            }
            map = next;
        }
        save(context, new ArrayList<>(map.values()));
    }

    private static void save(Context context, List<YouTubeMusicVideo> items) {
        try {
            JSONArray arr = new JSONArray();
            for (YouTubeMusicVideo v : items) {
                JSONObject o = new JSONObject();
                o.put("id", v.videoId);
                o.put("title", v.title);
                o.put("channel", v.channelTitle);
                o.put("thumb", v.thumbnailUrl);
                o.put("dur", v.durationLabel);
                o.put("iso", v.durationIso);
                o.put("pub", v.publishedAt);
                o.put("desc", v.description);
                arr.put(o);
            }
            prefs(context).edit().putString(KEY, arr.toString()).apply();
        } catch (Throwable ignored) {}
    }

    private static YouTubeMusicVideo fromJson(JSONObject o) {
        try {
            // Reads the same keys save writes.
            return new YouTubeMusicVideo(
                    o.optString("id"),
                    o.optString("title"),
                    o.optString("channel"),
                    o.optString("thumb"),
                    o.optString("iso"),
                    o.optString("dur"),
                    o.optString("pub"),
                    o.optString("desc")
            );
        } catch (Throwable t) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes the prefs file independent of the caller's lifecycle.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
