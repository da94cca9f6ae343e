package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state here is static and shared by every caller. Views are touched only on the main thread
 * through MAIN, and all decoding runs one task at a time on the single IO thread, so warm-ups and
 * on-screen loads share one queue.
 */
public final class HomeController {

    private static LinearLayout channelsRow;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static int homeStripMode = 0;
    // Access-ordered LRU of decoded category art, keyed by "asset@sizePx".
    private static final LinkedHashMap<String, Bitmap> homeCatArtCache = new LinkedHashMap<String, Bitmap>(32, 0.75F,
            true) {
        // With access order enabled, each get() moves an entry to the young end. Evicting past 48
        // entries drops the least recently used art. Evicted bitmaps are not recycled here.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
            return size() > 48;
        }
    };

    /**
     * Loads art only for the tiles directly left and right of the centered one. getChildAt returns
     * null past either end of the row, so the first and last tiles need no special case.
     */
    private static void prefetchNeighborCategoryArt(Activity a, View centered, float scale) {
        if (a == null || centered == null || HomeController.channelsRow == null) return;
        int cidx = HomeController.channelsRow.indexOfChild(centered);
        if (cidx < 0) return;
        // The tile art is 78 dp. For example, a scale of 2.0 gives 156 px.
        int sizePx = Math.round(scale * 78.0F);
        for (int d = -1; d <= 1; d++) {
            if (d == 0) continue;
            View nb = HomeController.channelsRow.getChildAt(cidx + d);
            if (nb == null) continue;
            String cat = null;
            // The tile keeps its category name under this tag key.
            try { Object t = nb.getTag(1489029746); if (t instanceof String) cat = (String) t; } catch (Throwable ignored) {}
            if (cat == null) continue;
            ImageView cover = HomeController.findCategoryCoverImage(nb);
            if (cover == null) continue;
            Object tok = cover.getTag();
            // The Integer tag on the cover is its binding token. Tiles without one are skipped
            // because a finished load could not be checked against them.
            if (!(tok instanceof Integer)) continue;
            HomeController.scheduleHomeCategoryArt(a, cover, cat, sizePx, (Integer) tok);
        }
    }

    private static ImageView findCategoryCoverImage(View tile) {
        if (!(tile instanceof ViewGroup)) return null;
        ViewGroup vg = (ViewGroup) tile;
        if (vg.getChildCount() <= 0) return null;
        View box = vg.getChildAt(0);
        if (!(box instanceof FrameLayout)) return null;
        FrameLayout fl = (FrameLayout) box;
        if (fl.getChildCount() <= 0) return null;
        View img = fl.getChildAt(0);
        return img instanceof ImageView ? (ImageView) img : null;
    }

    private static void scheduleHomeCategoryArt(
            final Activity a,
            final ImageView cover,
            final String categoryName,
            final int sizePx,
            final Integer tok) {
        scheduleHomeCategoryArt(a, cover, categoryName, sizePx, tok, null);
    }

    /**
     * A non-empty forcedAssetName overrides the name-based lookup. Cache hits are applied at once.
     * Misses are decoded on IO and then posted to the main thread.
     */
    private static void scheduleHomeCategoryArt(
            final Activity a,
            final ImageView cover,
            final String categoryName,
            final int sizePx,
            final Integer tok,
            final String forcedAssetName) {
        if (a == null || cover == null || categoryName == null) return;
        try {
            // Returns early if this cover already shows a live bitmap for the same token, so
            // repeated focus moves do not queue duplicate decodes.
            if (cover.getDrawable() instanceof BitmapDrawable) {
                Object cur = cover.getTag();
                if (tok != null && tok.equals(cur)) {
                    BitmapDrawable bd = (BitmapDrawable) cover.getDrawable();
                    if (bd.getBitmap() != null && !bd.getBitmap().isRecycled()) return;
                }
            }
        } catch (Throwable ignored) {}

        // Clamped to 1..192. The loader raises anything below 48 to 48.
        final int decodePx = Math.min(Math.max(1, sizePx), 192);

        String assetForCache = null;
        try {
            if (forcedAssetName != null && forcedAssetName.length() > 0) {
                assetForCache = forcedAssetName;
            } else {
                assetForCache = homeCategoryArtAsset(categoryName);
            }
            if (assetForCache != null) {
                // This must build the same key as loadHomeCategoryArtBitmap, which clamps to
                // 48..192. For example, 156 gives "asset@156", 234 gives "asset@192" and 39 gives
                // "asset@48".
                String key = assetForCache + "@" + Math.min(Math.max(decodePx, 48), 192);
                Bitmap hit = null;
                synchronized (homeCatArtCache) {
                    hit = homeCatArtCache.get(key);
                }
                if (hit != null && !hit.isRecycled()) {
                    cover.setImageBitmap(hit);
                    cover.setBackground(null);
                    return;
                }
            }
        } catch (Throwable ignored) {}

        try {
            // While playback is heavy, the load is retried once after 2.4 s. If playback is still
            // heavy then, the request is dropped rather than re-posted.
            if (VodCoverLoader.isHeavyPlayback()) {
                MAIN.postDelayed(new Runnable() {
                    @Override public void run() {
                        try {
                            if (VodCoverLoader.isHeavyPlayback()) return;
                            scheduleHomeCategoryArt(a, cover, categoryName, sizePx, tok, forcedAssetName);
                        } catch (Throwable ignored) {}
                    }
                }, 2400L);
                return;
            }
        } catch (Throwable ignored) {}

        IO.execute(new Runnable() {
            @Override public void run() {
                // Checked before decoding so a closing screen does not queue decode work.
                if (a.isFinishing()) return;
                final Bitmap bmp = HomeController.loadHomeCategoryArtBitmap(a, categoryName, decodePx, forcedAssetName);
                if (bmp == null) return;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (a.isFinishing()) return;
                        // The view may have been rebound to another category while decoding. A
                        // changed tag means this bitmap is stale and must not overwrite the new
                        // art.
                        if (tok != null && !tok.equals(cover.getTag())) return;
                        try {
                            cover.setImageBitmap(bmp);
                            cover.setBackground(null);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    /**
     * Index 12 always gets the 24h kids art, whatever the name.
     */
    private static String resolveHomeCategoryArtAsset(String categoryName, int index) {
        if (index == 12) return "home_cat/ic_home_cat_infantil_24h.png";
        return homeCategoryArtAsset(categoryName);
    }

    /**
     * The first match wins, so order matters. "Esportes NBA" maps to the NBA art, not sports. Kids
     * names with "24"/"horas" are caught before the generic kids rule. "globo" excludes globoplay,
     * and "cinema" is skipped when "sky" is present. Returns null when nothing matches, and
     * callers then leave the cover unchanged.
     */
    private static String homeCategoryArtAsset(String categoryName) {
        if (categoryName == null) return null;
        String cat = categoryName.toLowerCase(Locale.ROOT);
        if (cat.contains("nba") || cat.contains("league pass")) return "home_cat/ic_home_cat_nba.png";
        if (cat.contains("apple") && cat.contains("tv")) return "home_cat/ic_home_cat_apple_tv.png";
        if (cat.contains("portugal")) return "home_cat/ic_home_cat_portugal.png";
        if (cat.contains("evento")) return "home_cat/ic_home_cat_eventos.png";
        if (cat.contains("netflix")) return "home_cat/ic_home_cat_netflix.png";
        if (cat.contains("skyplay") || cat.contains("sky play") || cat.contains("skyply") || cat.contains("sky ply")
                || cat.contains("cine sky") || cat.contains("cinesky") || cat.contains("cine-sky") || cat.contains("sky+")) {
            return "home_cat/ic_home_cat_skyply.png";
        }
        if (cat.contains("sky") && (cat.contains("cine") || cat.contains("film") || cat.contains("movie")
                || cat.contains("canal") || cat.contains("canais") || cat.contains("play") || cat.contains("ply"))) {
            return "home_cat/ic_home_cat_skyply.png";
        }
        if (cat.equals("sky") || cat.equals("sky tv") || cat.trim().equals("sky")) {
            return "home_cat/ic_home_cat_skyply.png";
        }
        if (cat.contains("hallo") || cat.contains("halloween") || cat.contains("terror") || cat.contains("horror") || cat.contains("scream")) {
            return "home_cat/ic_home_cat_hallo.png";
        }
        if ((cat.contains("infantil") || cat.contains("infantis") || cat.contains("kids") || cat.contains("crian"))
                && (cat.contains("24") || cat.contains("24h") || cat.contains("24 h") || cat.contains("horas"))) {
            return "home_cat/ic_home_cat_infantil_24h.png";
        }
        if (cat.contains("infantil") || cat.contains("infantis") || cat.contains("infant") || cat.contains("kids")
                || cat.contains("crian") || cat.contains("desenho") || cat.contains("cartoon")
                || cat.contains("nick") || cat.contains("disney kids")) {
            return "home_cat/ic_home_cat_infantil.png";
        }
        if (cat.contains("relig") || cat.contains("gospel") || cat.contains("igreja")) {
            return "home_cat/ic_home_cat_religioso.png";
        }
        if (cat.contains("noticia") || cat.contains("notícia") || cat.contains("news") || cat.contains("jornal")) {
            return "home_cat/ic_home_cat_noticias.png";
        }
        if (cat.contains("cultura") || cat.contains("variedad") || cat.contains("entreten")) {
            return "home_cat/ic_home_cat_cultura.png";
        }
        if (cat.contains("globo") && !cat.contains("globoplay") && !cat.contains("globo play")) {
            return "home_cat/ic_home_cat_globo.png";
        }
        if (cat.contains("aberto") || cat.contains("abertos")) {
            return "home_cat/ic_home_cat_abertos.png";
        }
        if (cat.contains("filme") || cat.contains("serie") || cat.contains("série") || cat.contains("series")
                || (cat.contains("cinema") && !cat.contains("sky"))) {
            return "home_cat/ic_home_cat_filmes_series.png";
        }
        if (cat.contains("4k") || cat.contains("ultra hd") || cat.contains("uhd")) {
            return "home_cat/ic_home_cat_4k.png";
        }
        if (cat.contains("futebol") || cat.contains("football") || cat.contains("soccer")) {
            return "home_cat/ic_home_cat_futebol.png";
        }
        if (cat.contains("esporte") || cat.contains("sport")) {
            return "home_cat/ic_home_cat_esportes.png";
        }
        return null;
    }

    /**
     * Bitmaps are collected under the lock but recycled after leaving it, so other threads are not
     * blocked during recycle.
     */
    private static void clearHomeCatArtCache() {
        final ArrayList<Bitmap> toRecycle = new ArrayList<Bitmap>();
        synchronized (homeCatArtCache) {
            try {
                toRecycle.addAll(homeCatArtCache.values());
                homeCatArtCache.clear();
            } catch (Throwable ignored) {
                try { homeCatArtCache.clear(); } catch (Throwable ignored2) {}
            }
        }
        for (int i = 0; i < toRecycle.size(); i++) {
            Bitmap bm = toRecycle.get(i);
            if (bm == null || bm.isRecycled()) continue;
            try {
                bm.recycle();
            } catch (Throwable ignored) {}
        }
    }

    private static Bitmap loadHomeCategoryArtBitmap(Activity a, String categoryName, int sizePx) {
        return loadHomeCategoryArtBitmap(a, categoryName, sizePx, null);
    }

    private static Bitmap loadHomeCategoryArtBitmap(Activity a, String categoryName, int sizePx, String forcedAssetName) {
        return loadHomeCategoryArtBitmap((Context) a, categoryName, sizePx, forcedAssetName);
    }

    private static Bitmap loadHomeCategoryArtBitmap(Context appCtx, String categoryName, int sizePx) {
        return loadHomeCategoryArtBitmap(appCtx, categoryName, sizePx, null);
    }

    /**
     * The whole lookup, decode and put runs while holding the cache lock. Two threads asking for
     * the same key therefore decode it only once.
     */
    private static Bitmap loadHomeCategoryArtBitmap(Context appCtx, String categoryName, int sizePx, String forcedAssetName) {
        String asset = (forcedAssetName != null && forcedAssetName.length() > 0)
                ? forcedAssetName
                : homeCategoryArtAsset(categoryName);
        // A null context, no matching asset or a non-positive size returns null, and nothing is
        // cached.
        if (appCtx == null || asset == null || sizePx <= 0) return null;
        int px = Math.min(sizePx, 192);
        if (px < 48) px = 48;
        String cacheKey = asset + "@" + px;
        synchronized (homeCatArtCache) {
            try {
                Bitmap hit = homeCatArtCache.get(cacheKey);
                if (hit != null && !hit.isRecycled()) return hit;
            } catch (Throwable ignored) {}
        InputStream ins = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            ins = appCtx.getAssets().open(asset);
            // The first pass reads only the dimensions. The stream is then reopened because the
            // bounds pass consumes it.
            BitmapFactory.decodeStream(ins, null, bounds);
            try { ins.close(); } catch (Throwable ignored) {}
            ins = null;
            int sample = 1;
            int maxDim = Math.max(bounds.outWidth, bounds.outHeight);
            while ((maxDim / sample) > px * 2 && sample < 8) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inDither = true;
            ins = appCtx.getAssets().open(asset);
            Bitmap raw = BitmapFactory.decodeStream(ins, null, opts);
            if (raw == null) return null;
            Bitmap out = raw;
            if (raw.getWidth() != px || raw.getHeight() != px) {
                // Scales to a square px × px, so non-square assets are stretched. raw is recycled
                // only when a new bitmap was created, because createScaledBitmap can return the
                // same object.
                out = Bitmap.createScaledBitmap(raw, px, px, true);
                if (out != raw) {
                    try { raw.recycle(); } catch (Throwable ignored) {}
                }
            }
            homeCatArtCache.put(cacheKey, out);
            return out;
        } catch (Throwable e) {
            // Any decode or asset error is logged and yields null. The asset name is included to
            // identify which file failed.
            Log.w("XPlayHome", "catArt " + asset + ": " + e.getMessage());
            return null;
        } finally {
            if (ins != null) {
                try { ins.close(); } catch (Throwable ignored) {}
            }
        }
        }
    }

    /**
     * Only runs when homeStripMode is 0, and only for tiles tagged "home_cat_tile". Cached art is
     * applied synchronously. Misses go through the normal scheduling path.
     */
    private static void applyCachedCategoryArtsNow(Activity a) {
        if (a == null || channelsRow == null) return;
        if (homeStripMode != 0) return;
        // Uses the same 78 dp base as prefetching, so both build identical cache keys.
        int sizePx = Math.round(a.getResources().getDisplayMetrics().density * 78.0F);
        for (int i = 0; i < channelsRow.getChildCount(); i++) {
            View tile = channelsRow.getChildAt(i);
            if (tile == null || !"home_cat_tile".equals(tile.getTag())) continue;
            String cat = null;
            try {
                Object t = tile.getTag(1489029746);
                if (t instanceof String) cat = (String) t;
            } catch (Throwable ignored) {}
            if (cat == null) continue;
            ImageView cover = findCategoryCoverImage(tile);
            if (cover == null) continue;
            Object tok = cover.getTag();
            if (!(tok instanceof Integer)) continue;
            try {
                scheduleHomeCategoryArt(a, cover, cat, sizePx, (Integer) tok);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Uses the application context so the queued task does not hold on to the caller. Failures are
     * only logged.
     */
    public static void warmCategoryArtsDuringLoading(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    warmCategoryArtsFromPrefs(app);
                } catch (Throwable e) {
                    Log.w("XPlayHome", "warmCatArts: " + e.getMessage());
                }
            }
        });
    }

    private static void warmCategoryArtsAsync(Activity a) {
        if (a == null) return;
        final Context app = a.getApplicationContext();
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    warmCategoryArtsFromPrefs(app);
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Prefs is reached by reflection. If the class, constructor or method is absent or throws,
     * nothing is warmed.
     */
    private static void warmCategoryArtsFromPrefs(Context app) {
        if (app == null) return;
        float density = 1f;
        try { density = app.getResources().getDisplayMetrics().density; } catch (Throwable ignored) {}
        int sizePx = Math.round(density * 78.0F);
        // Same clamp as scheduleHomeCategoryArt, so warmed entries are later found as cache hits.
        int decodePx = Math.min(Math.max(1, sizePx), 192);
        List<?> liveSrc = null;
        try {
            Class<?> pc = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = pc.getConstructor(Context.class).newInstance(app.getApplicationContext());
            Object listObj = prefs.getClass().getMethod("getLiveCategories").invoke(prefs);
            if (listObj instanceof List) liveSrc = (List<?>) listObj;
        } catch (Throwable ignored) {}
        if (liveSrc == null || liveSrc.isEmpty()) return;
        int warmed = 0;
        // Stop once 48 category arts have been loaded.
        for (int i = 0; i < liveSrc.size() && warmed < 48; i++) {
            Object cobj = liveSrc.get(i);
            if (cobj == null) continue;
            String cat = liveCategoryName(cobj);
            if (cat == null || cat.trim().isEmpty()) continue;
            // Categories without art are skipped so they do not count toward the limit. The limit
            // matches the cache capacity, and cache hits also count as warmed.
            if (homeCategoryArtAsset(cat) == null) continue;
            try {
                loadHomeCategoryArtBitmap(app, cat.trim(), decodePx);
                warmed++;
            } catch (Throwable ignored) {}
        }
    }

    // Returns {cover color, theme id} for a category name.
    private static int[] categoryCoverTheme(String categoryName) {
        // A null name becomes "" and falls through to the default theme.
        String cat = categoryName != null ? categoryName.toLowerCase(Locale.ROOT) : "";
        // Checked before the generic sports rule so football channels such as "sportv" get their
        // own theme.
        if (cat.contains("futebol") || cat.contains("football") || cat.contains("soccer")
                || cat.contains("premiere") || cat.contains("sportv") || cat.contains("spor tv")) {
            return new int[] { -15309516, 1 };
        }
        if (cat.contains("esporte") || cat.contains("sport") || cat.contains("nba") || cat.contains("nfl")
                || cat.contains("ufc") || cat.contains("luta") || cat.contains("olymp") || cat.contains("olimp")) {
            return new int[] { -4046580, 2 };
        }
        if (cat.contains("noticia") || cat.contains("news") || cat.contains("jornal") || cat.contains("cnn")
                || cat.contains("bandnews") || cat.contains("globonews")) {
            return new int[] { -14856488, 4 };
        }
        if (cat.contains("infantil") || cat.contains("kids") || cat.contains("crian") || cat.contains("desenho")
                || cat.contains("cartoon") || cat.contains("nick")) {
            return new int[] { -2414729, 5 };
        }
        if (cat.contains("filme") || cat.contains("cinema") || cat.contains("movie") || cat.contains("telecine")
                || cat.contains("hbo") || cat.contains("star+")) {
            return new int[] { -9623335, 6 };
        }
        if (cat.contains("serie") || cat.contains("séries") || cat.contains("series") || cat.contains("drama")) {
            return new int[] { -12371766, 7 };
        }
        if (cat.contains("musica") || cat.contains("música") || cat.contains("music") || cat.contains("mtv")
                || cat.contains("clip")) {
            return new int[] { -6153041, 8 };
        }
        if (cat.contains("document") || cat.contains("discovery") || cat.contains("nat geo") || cat.contains("national")
                || cat.contains("history") || cat.contains("animal")) {
            return new int[] { -16484265, 9 };
        }
        if (cat.contains("novela") || cat.contains("soap")) {
            return new int[] { -4319139, 10 };
        }
        if (cat.contains("relig") || cat.contains("gospel") || cat.contains("igreja")
                || cat.contains("fe ") || cat.startsWith("fé") || cat.contains("catholic")) {
            // Checked before the variety group, so a name matching both gets the religious theme.
            return new int[] { -4959479, 12 };
        }
        if (cat.contains("variedad") || cat.contains("entreten") || cat.contains("cultura")
                || cat.contains("show") || cat.contains("reality")) {
            return new int[] { -8635667, 11 };
        }
        if (cat.contains("aberto") || cat.contains("free") || cat.contains("local")
                || cat.contains("brasil") || cat.contains("nacional")) {
            return new int[] { -15763858, 3 };
        }
        // The fallback shares theme id 3 with the "aberto" group but uses a different color.
        return new int[] { -11788907, 3 };
    }

}
