package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VodCatalogController {
    private static volatile ExecutorService IMG;
    // Extensão de contêiner por id de episódio.
    private static final ConcurrentHashMap<Integer, String> episodeExt = new ConcurrentHashMap<>();
    // Cache de capas/logos.
    private static final ConcurrentHashMap<String, Bitmap> posterCache = new ConcurrentHashMap<>();
    // mode: 1=filmes, 2=series, 4=futebol, 5=play music; demais caem no início
    private static volatile int mode = 0;
    private static final ConcurrentHashMap<String, Integer> ID_BY_NAME = new ConcurrentHashMap<>();

    private static ExecutorService imgExecutor() {
        ExecutorService e = IMG;
        if (e != null) return e;
        // Double-checked creation. IMG is volatile, so the pool is built once and other threads
        // see it fully constructed.
        synchronized (VodCatalogController.class) {
            e = IMG;
            if (e == null) {
                int th = 2;
                try {
                    Object o = Class.forName("com.zendavex.br.inject.UiPerfMode")
                            .getMethod("posterThreads").invoke(null);
                    // A thread count from UiPerfMode is floored at 1. Without one, the pool keeps
                    // the default of 2.
                    if (o instanceof Integer) th = Math.max(1, (Integer) o);
                } catch (Throwable ignored) {}
                e = Executors.newFixedThreadPool(th);
                IMG = e;
            }
            return e;
        }
    }

    private static int posterCacheMax() {
        try {
            Object n = Class.forName("com.zendavex.br.inject.UiPerfMode")
                    .getMethod("posterCacheMax").invoke(null);
            if (n instanceof Integer) return Math.max(6, (Integer) n);
        } catch (Throwable ignored) {}
        // A value from UiPerfMode is floored at 6. Without one, the limit is 24 entries when
        // perfConstrained() is true and 120 otherwise.
        return perfConstrained() ? 24 : 120;
    }

    private static void putPosterCache(String key, Bitmap bm) {
        if (key == null || bm == null) return;
        posterCache.put(key, bm);
        // The limit is read again on every put, so a changed UiPerfMode value applies on the next
        // insert.
        if (posterCache.size() > posterCacheMax()) trimPosterCache(false);
    }

    public static void trimPosterCache(boolean clearAll) {
        if (clearAll) {
            try { posterCache.clear(); } catch (Throwable ignored) {}
            return;
        }
        int keep = posterCacheMax();
        trimPosterCacheTo(keep);
    }

    public static void trimPosterCacheSoft() {
        // Keeps half the normal limit, but never fewer than 10. A limit of 120 keeps 60, 24 keeps
        // 12, and 6 keeps 10.
        int keep = Math.max(10, posterCacheMax() / 2);
        trimPosterCacheTo(keep);
    }

    private static void trimPosterCacheTo(int keep) {
        try {
            if (keep <= 0) { posterCache.clear(); return; }
            int removeN = posterCache.size() - keep;
            if (removeN <= 0) return;
            final int[] left = {removeN};
            final java.util.ArrayList<String> victims = new java.util.ArrayList<>();
            // Victims are the first entries in the map's iteration order. That order follows
            // hashing, not insertion or last use.
            posterCache.forEach((k, b) -> {
                if (left[0] <= 0) return;
                victims.add(k);
                left[0]--;
            });
            for (int i = 0; i < victims.size(); i++) {
                posterCache.remove(victims.get(i));
            }
        } catch (Throwable t) {
            try { posterCache.clear(); } catch (Throwable ignored) {}
        }
    }


    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    private static boolean itemMatchesCategory(Object item, String selected) {
        if (item == null || selected == null || selected.isEmpty()) return false;
        try {
            Object catObj = item.getClass().getMethod("getCategoryId").invoke(item);
            if (catObj == null) return false;
            String a = normCatId(String.valueOf(catObj));
            String b = normCatId(selected);
            // An empty normalized id never matches, even when the selection normalizes to empty as
            // well.
            return !a.isEmpty() && a.equals(b);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns 0 for a missing key, JSON null, an empty string or an unparseable value. A numeric
     * 12.7 gives 12, but the string "12.7" gives 0.
     */
    private static int jsonInt(JSONObject o, String key) {
        try {
            if (o == null || !o.has(key) || o.isNull(key)) return 0;
            Object v = o.get(key);
            if (v instanceof Number) return ((Number) v).intValue();
            String s = String.valueOf(v).trim();
            if (s.isEmpty()) return 0;
            return Integer.parseInt(s);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * When category_id is an array, its first element is used. An empty array, or the text "null",
     * falls through to the first element of category_ids.
     */
    private static String jsonCategoryId(JSONObject o) {
        try {
            if (o == null) return null;
            if (o.has("category_id") && !o.isNull("category_id")) {
                Object v = o.get("category_id");
                if (v instanceof JSONArray) {
                    JSONArray a = (JSONArray) v;
                    if (a.length() > 0) return String.valueOf(a.opt(0));
                } else {
                    String s = String.valueOf(v).trim();
                    if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
                }
            }
            JSONArray ids = o.optJSONArray("category_ids");
            return ids != null && ids.length() > 0 ? String.valueOf(ids.opt(0)) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static JSONArray extractSeriesArray(String body) throws Exception {
        String s = body.trim();
        if (s.startsWith("[")) return new JSONArray(s);
        if (s.startsWith("{")) {
            JSONObject root = new JSONObject(s);
            // The first of these keys that holds an array wins. Any other body shape gives an
            // empty array.
            String[] keys = {"series", "data", "results", "streams", "list"};
            for (int i = 0; i < keys.length; i++) {
                JSONArray a = root.optJSONArray(keys[i]);
                if (a != null) return a;
            }
        }
        return new JSONArray();
    }

    /**
     * Carrega uma amostra pequena do catálogo.
     * Lê primeiro o cache em disco de “Lançamentos” / “Todos”; senão recorta o JSON salvo nas preferências.
     */
    public static List loadLimitedCatalogSample(Context ctx, boolean series, int maxItems) {
        // The cap is clamped to 4..48, so maxItems 100 gives 48 and maxItems 2 gives 4.
        int cap = Math.max(4, Math.min(maxItems, 48));
        try {
            String raw = VodCategoryDiskCache.load(series, "__lancamentos__");
            // A body shorter than 8 characters counts as empty, and "__todos__" is tried instead.
            if (raw == null || raw.length() < 8) {
                raw = VodCategoryDiskCache.load(series, "__todos__");
            }
            if (raw != null && raw.length() >= 8) {
                return trimCatalogSample(series ? parseSeriesList(raw) : parseVodList(raw), cap);
            }
        } catch (Throwable ignored) {}
        try {
            if (ctx == null) return java.util.Collections.emptyList();
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            String key = series ? "series_list_json" : "vod_streams_json";
            String raw = sp.getString(key, null);
            if (raw == null || raw.length() < 8) return java.util.Collections.emptyList();
            // Não parsear coleções gigantes inteiras: pega só os primeiros N objetos do array.
            String clipped = clipJsonArray(raw, Math.max(cap * 12, 96));
            return trimCatalogSample(series ? parseSeriesList(clipped) : parseVodList(clipped), cap);
        } catch (Throwable t) {
            Log.w("XPlayVod", "loadLimitedCatalogSample: " + t.getMessage());
            return java.util.Collections.emptyList();
        }
    }

    /**
     * Keeps items in source order until the cap is reached. It skips items that isAdultCatalogItem
     * accepts and items whose poster URL is shorter than 8 characters.
     */
    private static java.util.List trimCatalogSample(java.util.List<?> src, int cap) {
        if (src == null || src.isEmpty()) return java.util.Collections.emptyList();
        java.util.ArrayList<Object> out = new java.util.ArrayList<>(Math.min(cap, src.size()));
        for (int i = 0; i < src.size() && out.size() < cap; i++) {
            Object item = src.get(i);
            if (isAdultCatalogItem(item, false)) continue;
            String poster = posterUrlOf(item);
            if (poster == null || poster.trim().length() < 8) continue;
            out.add(item);
        }
        return out;
    }

    /** Recorta array JSON top-level `[{...},...]` sem ler o resto da string. */
    private static String clipJsonArray(String body, int maxObjects) {
        if (body == null) return "[]";
        String s = body.trim();
        if (!s.startsWith("[") || maxObjects <= 0) return "[]";
        int depth = 0;
        int start = 1;
        int objects = 0;
        boolean inStr = false;
        boolean esc = false;
        // Walks the text after the opening bracket and counts top-level objects by brace depth,
        // ignoring braces inside quoted strings and after backslash escapes. With maxObjects 2,
        // "[{a},{b},{c}]" becomes "[{a},{b}]".
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (esc) { esc = false; continue; }
                if (c == '\\') { esc = true; continue; }
                if (c == '"') inStr = false;
                continue;
            }
            if (c == '"') { inStr = true; continue; }
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) {
                    objects++;
                    if (objects >= maxObjects) {
                        return new StringBuilder(i + 2).append(s, 0, i + 1).append(']').toString();
                    }
                }
            }
        }
        // If there are fewer than maxObjects objects, the whole array is returned, but only when
        // it is at most 2,000,000 characters; anything longer yields "[]".
        return s.length() <= 2_000_000 ? s : "[]";
    }

    private static java.util.List parseVodList(String body) throws Exception {
        java.util.ArrayList out = new java.util.ArrayList();
        if (body == null || body.trim().isEmpty()) return out;
        JSONArray arr = extractCatalogArray(body, false);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // Entries typed "series" are kept out of the movie list.
            if ("series".equalsIgnoreCase(o.optString("stream_type", ""))) continue;
            int id = jsonInt(o, "stream_id");
            if (id <= 0) continue;
            String name = o.optString("name", "Filme " + id);
            String icon = o.optString("stream_icon", null);
            // The icon fallback order is stream_icon, then cover, then cover_big. parseSeriesList
            // checks cover first.
            if (icon == null || icon.trim().isEmpty()) icon = o.optString("cover", null);
            if (icon == null || icon.trim().isEmpty()) icon = o.optString("cover_big", null);
            out.add(newLiveStream(id, name, icon, jsonCategoryId(o), null));
        }
        return out;
    }

    private static JSONArray extractCatalogArray(String body, boolean series) throws Exception {
        String s = body.trim();
        if (s.startsWith("[")) return new JSONArray(s);
        if (s.startsWith("{")) {
            JSONObject root = new JSONObject(s);
            // Key order decides which array is used when a body carries several of them.
            String[] keys = series
                    ? new String[]{"series", "data", "results", "streams", "list"}
                    : new String[]{"movies", "vod", "streams", "data", "results", "list"};
            for (int i = 0; i < keys.length; i++) {
                JSONArray a = root.optJSONArray(keys[i]);
                if (a != null) return a;
            }
        }
        return new JSONArray();
    }

    private static java.util.List parseSeriesList(String body) throws Exception {
        java.util.ArrayList out = new java.util.ArrayList();
        if (body == null || body.trim().isEmpty()) return out;
        JSONArray arr = extractCatalogArray(body, true);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            int id = jsonInt(o, "series_id");
            // The id is taken from the first of series_id, stream_id and id that is positive.
            // Items with none of these are skipped.
            if (id <= 0) id = jsonInt(o, "stream_id");
            if (id <= 0) id = jsonInt(o, "id");
            if (id <= 0) continue;
            String name = o.optString("name", "Série " + id);
            String cover = o.optString("cover", null);
            if (cover == null || cover.trim().isEmpty()) cover = o.optString("stream_icon", null);
            if (cover == null || cover.trim().isEmpty()) cover = o.optString("cover_big", null);
            out.add(newLiveStream(id, name, cover, jsonCategoryId(o), null));
        }
        return out;
    }

    private static java.util.List parseSeriesEpisodes(String body) throws Exception {
        java.util.ArrayList out = new java.util.ArrayList();
        if (body == null || body.trim().isEmpty()) return out;
        JSONObject root = new JSONObject(body);
        JSONObject episodes = root.optJSONObject("episodes");
        if (episodes == null) return out;
        java.util.ArrayList<String> seasons = new java.util.ArrayList<String>();
        java.util.Iterator<?> keys = episodes.keys();
        while (keys.hasNext()) seasons.add(String.valueOf(keys.next()));
        // Season keys sort numerically. Keys that are not integers sort as 0, so they come before
        // season 1.
        Collections.sort(seasons, new Comparator() {
            @Override public int compare(Object a, Object b) {
                int ia = 0;
                int ib = 0;
                try { ia = Integer.parseInt(String.valueOf(a)); } catch (Throwable ignored) {}
                try { ib = Integer.parseInt(String.valueOf(b)); } catch (Throwable ignored) {}
                return ia - ib;
            }
        });
        for (int si = 0; si < seasons.size(); si++) {
            String season = String.valueOf(seasons.get(si));
            JSONArray arr = episodes.optJSONArray(season);
            if (arr == null) continue;
            int seasonNumber = 0;
            try { seasonNumber = Integer.parseInt(season); } catch (Throwable ignored) {}
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                int id = 0;
                if (o.has("id") && !o.isNull("id")) {
                    Object v = o.get("id");
                    if (v instanceof Number) id = ((Number) v).intValue();
                    else {
                        try { id = Integer.parseInt(String.valueOf(v)); } catch (Throwable ignored) {}
                    }
                }
                if (id <= 0) continue;
                // A missing episode_num falls back to the 1-based position inside the season
                // array.
                int n = o.optInt("episode_num", i + 1);
                String title = o.optString("title", "Episódio " + n);
                String ext = o.optString("container_extension", "mp4");
                if (ext == null || ext.trim().isEmpty()) ext = "mp4";
                // The container extension is stored by episode id in a map shared by all series,
                // so a repeated id overwrites the earlier value. An empty extension becomes "mp4".
                episodeExt.put(id, ext);
                // The label reads like "T1 E3 · Title", and the season key is passed in the
                // category slot.
                out.add(newLiveStream(id, "T" + seasonNumber + " E" + n + " · " + title, null, season, null));
            }
        }
        return out;
    }

    /**
     * This reflective constructor needs exactly (int, String, String, String, String) on
     * LiveStream.
     */
    private static Object newLiveStream(int streamId, String name, String icon, String categoryId, String format) throws Exception {
        Class<?> c = Class.forName("com.zendavex.br.data.LiveStream");
        return c.getConstructor(int.class, String.class, String.class, String.class, String.class)
                .newInstance(streamId, name, icon, categoryId, format);
    }

    private static Object newXtream() throws Exception {
        Class<?> c = Class.forName("com.zendavex.br.network.XtreamRepository");
        return c.getConstructor().newInstance();
    }

    private static Object newPrefs(Context ctx) throws Exception {
        Class<?> c = Class.forName("com.zendavex.br.data.Prefs");
        return c.getConstructor(Context.class).newInstance(ctx);
    }

    private static Object readSession(Context ctx, Object prefs) {
        try {
            // getDeclaredField only looks at the context's own class, not its superclasses. When
            // that field is absent or null, the session comes from prefs.getSession().
            Field f = ctx.getClass().getDeclaredField("session");
            f.setAccessible(true);
            Object s = f.get(ctx);
            if (s != null) return s;
        } catch (Throwable ignored) {}
        try {
            return prefs.getClass().getMethod("getSession").invoke(prefs);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void showProgress(Activity activity, boolean show) {
        // mainProgress and bufferSpinnerCorner are hidden whatever show is. Only bufferSpinner
        // follows the flag.
        View progress = findByName(activity, "mainProgress");
        if (progress != null) progress.setVisibility(View.GONE);
        View bufCorner = findByName(activity, "bufferSpinnerCorner");
        if (bufCorner != null) bufCorner.setVisibility(View.GONE);
        View buf = findByName(activity, "bufferSpinner");
        if (buf != null) {
            if (show) {
                try { buf.setAlpha(1.0f); } catch (Throwable ignored) {}
                buf.setVisibility(View.VISIBLE);
                buf.bringToFront();
                try { LiveAdaptiveSpeedOverlay.attach(activity); } catch (Throwable ignored) {}
            } else {
                buf.setVisibility(View.GONE);
                try { LiveAdaptiveSpeedOverlay.forceHide(activity); } catch (Throwable ignored) {}
            }
        }
    }

    private static void showPlaybackBufferSpinner(Activity activity, boolean show) {
        if (activity == null) return;
        View corner = findByName(activity, "bufferSpinnerCorner");
        View modal = findByName(activity, "bufferSpinner");
        if (show) {
            // The corner spinner is preferred, and the modal is used only when the corner view is
            // absent. Hiding always clears both.
            if (corner != null) {
                try { corner.setAlpha(1.0f); } catch (Throwable ignored) {}
                corner.setVisibility(View.VISIBLE);
                corner.bringToFront();
            } else if (modal != null) {
                try { modal.setAlpha(1.0f); } catch (Throwable ignored) {}
                modal.setVisibility(View.VISIBLE);
                modal.bringToFront();
            }
            try { LiveAdaptiveSpeedOverlay.attach(activity); } catch (Throwable ignored) {}
        } else {
            if (corner != null) corner.setVisibility(View.GONE);
            if (modal != null) modal.setVisibility(View.GONE);
            try { LiveAdaptiveSpeedOverlay.forceHide(activity); } catch (Throwable ignored) {}
        }
    }

    /** Mostra os spinners nativos de buffer (canto ou, na falta dele, o modal). */
    public static void showNativeBufferSpinners(Activity activity) {
        showPlaybackBufferSpinner(activity, true);
    }

    public static void hideNativeBufferSpinners(Activity activity) {
        showPlaybackBufferSpinner(activity, false);
    }

    private static void highlightTabs(Activity activity) {
        try {
            View[] header = collectHeaderChain(activity);
            for (int i = 0; i < header.length; i++) {
                View b = header[i];
                if (b == null) continue;
                b.setSelected(false);
                b.setActivated(false);
                applyTabLabelAlpha(b, 0.72f);
            }
            View active = null;
            // Precedence order: the streaming hub, then mode 1, 2, 4 or the match-day session,
            // then mode 5 or the music session, then the start tab. Every other case also falls
            // back to the start tab.
            if (StreamingHubController.isShowing() || StreamingHubController.isBrowseActive()) {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_streaming");
                if (active == null) active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            } else if (mode == 1) {
                // In mode 1, the kids tab is lit instead of the movies tab while kidsActive()
                // holds.
                active = activity.getWindow().getDecorView().findViewWithTag(kidsActive() ? "xplay_btn_kids" : "xplay_btn_filmes");
            } else if (mode == 2) {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_series");
            } else if (mode == 4 || JogosDoDiaScreen.isSessionActive()) {
                active = findByName(activity, "btnFutebol");
            } else if (mode == 5 || playMusicSessionActive()) {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_play_music");
            } else if (mode == 3 || mode == 0 || HomeController.isVisible()) {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            } else {
                active = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            }
            if (active != null) {
                applyTabLabelAlpha(active, 1.0f);
            }
            // The padding is 18dp converted to pixels, for example 54px at density 3.0.
            float pad = activity.getResources().getDisplayMetrics().density * 18f;
            refreshHeaderChrome(activity, pad);
        } catch (Throwable ignored) {
        }
    }

    private static void applyNavPill(View b, boolean sel) {
        if (b == null) return;
        // Limpa o fundo quando a view não está em foco.
        if (!b.isFocused()) {
            b.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }

    private static void applyTabLabelAlpha(View b, float a) {
        try {
            if (b instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) b;
                // Only direct TextView children are dimmed. Deeper labels keep their alpha.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View ch = vg.getChildAt(i);
                    if (ch instanceof TextView) ch.setAlpha(a);
                }
            } else if (b instanceof TextView) {
                b.setAlpha(a);
            }
        } catch (Throwable ignored) {
        }
    }

    private static View findByName(Activity activity, String name) {
        int id;
        if (PerfFlags.legacy("ids")) {
            id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        } else {
            // Resource ids are cached by name, including misses stored as 0, so a missing view
            // costs one lookup. The legacy "ids" flag bypasses the cache.
            Integer cached = ID_BY_NAME.get(name);
            if (cached == null) {
                cached = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                ID_BY_NAME.put(name, cached);
            }
            id = cached;
        }
        return id == 0 ? null : activity.findViewById(id);
    }

    private static void setIntField(Object target, String name, int value) {
        try {
            // getField only sees public fields. A missing field or a wrong type is ignored
            // silently.
            Field f = target.getClass().getField(name);
            f.setInt(target, value);
        } catch (Throwable ignored) {
        }
    }

}
