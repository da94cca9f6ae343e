package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VodCatalogController {

    private static volatile int catalogGen;
    private static volatile int classicBrowseGen;
    private static volatile boolean episodeBrowse;
    private static volatile Activity headerHost;
    private static volatile boolean kidsScope;
    private static volatile String pendingFlatBrowseEntry;
    private static volatile boolean pendingFlatBrowseMovies;
    private static volatile boolean sectionImmersive;

    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    private static final java.util.concurrent.ConcurrentHashMap<String, android.graphics.Bitmap> posterCache = new java.util.concurrent.ConcurrentHashMap<String, android.graphics.Bitmap>();
    private static FrameLayout vodRoot;

    // Seção ativa: 1 = filmes, 2 = séries.
    private static volatile int mode = 0;

    private static ScrollView posterScroll;
    private static LinearLayout posterGrid;
    private static TextView titleView;
    private static TextView emptyView;


    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();
    private static String selectedCatId = "";

    /**
     * Returns "" for a null or empty id, an empty list, or no match. Ids are compared after
     * normCatId. The first matching entry wins, even if it has no usable name.
     */
    private static String categoryNameFor(boolean series, String catId) {
        if (catId == null || catId.isEmpty()) return "";
        List cats = series ? seriesCats : vodCats;
        if (cats == null || cats.isEmpty()) return "";
        String want = normCatId(catId);
        for (int i = 0; i < cats.size(); i++) {
            Object o = cats.get(i);
            if (o == null) continue;
            if (!want.equals(normCatId(categoryIdOf(o)))) continue;
            try {
                // The category name is read by reflection. A missing method, a null value, a blank
                // value or the literal "null" all fall back to titleOf.
                Object n = o.getClass().getMethod("getCategoryName").invoke(o);
                if (n != null) {
                    String s = String.valueOf(n).trim();
                    if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
                }
            } catch (Throwable ignored) {
            }
            return titleOf(o);
        }
        return "";
    }

    /**
     * Null gives an empty list and an empty input is returned as is. Otherwise a new list is built
     * that drops nulls and adult items.
     */
    private static List withoutAdultCatalog(List in, boolean movies) {
        if (in == null || in.isEmpty()) return in == null ? Collections.emptyList() : in;
        ArrayList outList = new ArrayList();
        for (int i = 0; i < in.size(); i++) {
            Object it = in.get(i);
            if (it != null && !isAdultCatalogItem(it, movies)) outList.add(it);
        }
        return outList;
    }

    public static FrameLayout vodRootPublic() {
        return vodRoot;
    }

    public static void ensureVodPanelPublic(Activity host) {
        ensureVodPanel(host);
    }

    /**
     * Reads getName by reflection. Any failure, blank value or literal "null" gives "Sem título".
     */
    public static String titleOf(Object item) {
        if (item == null) return "";
        try {
            Object n = item.getClass().getMethod("getName").invoke(item);
            if (n != null) {
                String s = String.valueOf(n).trim();
                if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
            }
        } catch (Throwable ignored) {
        }
        return "Sem título";
    }

    /**
     * A failure in warm is ignored. The poster is still requested at 300x450.
     */
    public static void loadPosterInto(Activity host, ImageView iv, String url) {
        if (iv == null) return;
        try {
            VodCoverLoader.warm(host);
        } catch (Throwable ignored) {
        }
        VodCoverLoader.loadInto(iv, url, 300, 450);
    }

    /** Destaque / lateral do hub — URL TMDB promovida para alta resolução. */
    public static void loadHubFeaturedInto(ImageView iv, String url) {
        loadHubImage(iv, url, null, true);
    }

    public static void loadHubFeaturedInto(ImageView iv, String featuredUrl, String posterFallback) {
        loadHubImage(iv, featuredUrl, posterFallback, true);
    }

    public static void loadHubSideInto(ImageView iv, String url) {
        loadHubImage(iv, url, null, false);
    }

    /**
     * If both URLs normalise to null, the view is cleared. A cached fallback bitmap is shown
     * before a cached primary one. The high-resolution load then always starts from the primary
     * URL, or from the fallback if there is no primary.
     */
    private static void loadHubImage(ImageView iv, String primary, String fallback, boolean featured) {
        if (iv == null) return;
        String fb = normalizePosterUrl(fallback);
        String pr = normalizePosterUrl(primary);
        String raw = pr != null ? pr : fb;
        if (raw == null) {
            VodCoverLoader.clear(iv);
            return;
        }
        Bitmap mem = cachedPoster(fb);
        if (mem == null) mem = cachedPoster(raw);
        if (mem != null) {
            try {
                iv.setImageBitmap(mem);
            } catch (Throwable ignored) {
            }
        }
        String hi = featured ? upgradeFeaturedUrl(raw) : raw;
        if (hi == null) hi = raw;
        VodCoverLoader.loadHeroInto(iv, hi, featured);
    }

    public static android.graphics.Bitmap peekPosterBitmap(String url) {
        return cachedPoster(normalizePosterUrl(url));
    }

    /**
     * Recycled bitmaps are never stored. The key prefers the catalog form, so TMDB sizes are
     * folded to w185 and grid lookups by catalog URL hit the same entry.
     */
    public static void putPosterBitmap(String url, android.graphics.Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) return;
        String raw = catalogPosterUrl(url);
        if (raw == null) raw = normalizePosterUrl(url);
        if (raw == null) return;
        putPosterCache(raw, bmp);
    }

    /**
     * A recycled cached bitmap counts as missing.
     */
    private static android.graphics.Bitmap cachedPoster(String url) {
        if (url == null) return null;
        try {
            android.graphics.Bitmap b = posterCache.get(url);
            if (b != null && !b.isRecycled()) return b;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Artwork grande para destaque/lateral — preserva alta resolução em TV box.
     */
    public static String upgradeFeaturedUrl(String url) {
        if (url == null) return null;
        // In user performance mode the URL is returned unchanged.
        if (UiPerfMode.isUserPerfMode()) return url;
        /* Caixas com pouca memória usam w500; Fire Stick e aparelhos limitados usam w780. */
        String big = "/w1280/";
        String tmdbType = "/t/p/w1280/";
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) {
                big = "/w500/";
                tmdbType = "/t/p/w500/";
            } else if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained()) {
                big = "/w780/";
                tmdbType = "/t/p/w780/";
            }
        } catch (Throwable ignored) {
        }
        // Every known width is rewritten to the chosen tier, so larger sizes are also brought
        // down. Example: ".../t/p/w185/a.jpg" on a Fire Stick becomes ".../t/p/w780/a.jpg".
        // Thumbnail path parts and suffixes are then removed.
        String u = url;
        try {
            u = u.replace("/w92/", big);
            u = u.replace("/w154/", big);
            u = u.replace("/w185/", big);
            u = u.replace("/w300/", big);
            u = u.replace("/w342/", big);
            u = u.replace("/w500/", big);
            u = u.replace("/w780/", big);
            u = u.replace("/w1280/", big);
            u = u.replace("/t/p/w92/", tmdbType);
            u = u.replace("/t/p/w154/", tmdbType);
            u = u.replace("/t/p/w185/", tmdbType);
            u = u.replace("/t/p/w300/", tmdbType);
            u = u.replace("/t/p/w342/", tmdbType);
            u = u.replace("/t/p/w500/", tmdbType);
            u = u.replace("/t/p/w780/", tmdbType);
            u = u.replace("/t/p/w1280/", tmdbType);
            u = u.replace("/thumb/", "/");
            u = u.replace("_small.", ".");
            u = u.replace("_thumb.", ".");
            u = u.replace("-small.", ".");
            u = u.replace("-thumb.", ".");
        } catch (Throwable ignored) {
        }
        return u;
    }

    /** Reduz pôsteres TMDB para w185 nas grades do catálogo. */
    public static String catalogPosterUrl(String url) {
        String u = normalizePosterUrl(url);
        if (u == null) return null;
        try {
            // Only image.tmdb.org URLs are resized, "/original/" included. Other hosts keep their
            // normalised URL.
            if (u.contains("image.tmdb.org")) {
                return u.replace("/original/", "/w185/")
                        .replace("/w1280/", "/w185/")
                        .replace("/w780/", "/w185/")
                        .replace("/w500/", "/w185/")
                        .replace("/w342/", "/w185/")
                        .replace("/w92/", "/w185/")
                        .replace("/w154/", "/w185/");
            }
        } catch (Throwable ignored) {
        }
        return u;
    }

    /**
     * Each lookup has its own try block, so a failure in one does not skip the rest.
     */
    public static void setClassicCatalogVisible(boolean visible) {
        try {
            View classic = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_classic") : null;
            if (classic != null) {
                classic.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) {
        }
        try {
            View rail = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_cat_left") : null;
            if (rail != null) {
                rail.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) {
        }
        if (!visible) {
            try {
                com.zendavex.br.inject.VodPosterRecycler.hide();
            } catch (Throwable ignored) {
            }
        }
        if (titleView != null) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null && !visible) {
            emptyView.setVisibility(View.GONE);
        }
        // Showing the catalog reveals the scroll only when the grid already has posters, so an
        // empty grid stays hidden. Hiding always hides it.
        if (posterScroll != null) {
            if (!visible) {
                posterScroll.setVisibility(View.GONE);
            } else if (posterGrid != null && posterGrid.getChildCount() > 0) {
                posterScroll.setVisibility(View.VISIBLE);
            }
        }
        try {
            fitVodContentBelowHeader(headerHost);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Zera a margem superior das camadas classic e hub do VOD.
     */
    public static void fitVodContentBelowHeader(Activity host) {
        if (vodRoot == null) return;
        try {
            resetVodChildTop(vodRoot.findViewWithTag("xplay_vod_classic"));
        } catch (Throwable ignored) {
        }
        try {
            resetVodChildTop(vodRoot.findViewWithTag("xplay_vod_hub"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only margin layout params are touched. setLayoutParams is called only when the top margin
     * actually changes, to avoid a needless relayout.
     */
    private static void resetVodChildTop(View child) {
        if (child == null) return;
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        if (mlp.topMargin != 0) {
            mlp.topMargin = 0;
            child.setLayoutParams(mlp);
        }
    }

    /**
     * Any exception counts as not visible.
     */
    public static boolean isClassicCatalogVisible() {
        try {
            View classic = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_classic") : null;
            return classic != null && classic.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null unless the hub is showing.
     */
    public static View hubFocusTarget() {
        try {
            if (VodHubController.isShowing()) {
                return VodHubController.firstFocusable();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Abre a grade clássica de pôsteres; o menu de gêneros só é montado para entradas de gênero.
     */
    public static void enterClassicBrowse(Activity host, boolean movies, String flatCategoryHint) {
        if (host == null) return;
        // Each call takes a new generation number. Every runnable posted below compares it with
        // classicBrowseGen and does nothing if a later call has started, so an earlier browse
        // cannot override the current one.
        final int browseGen = ++classicBrowseGen;
        kidsScope = false;
        hideKidsHome();
        try {
            HomeController.hide(host);
        } catch (Throwable ignored) {
        }
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {
        }
        mode = movies ? 1 : 2;
        sectionImmersive = true;
        ensureVodCatalogVisible(host);
        setClassicCatalogVisible(true);
        enterImmersiveBrowse(host);
        // Immersive mode is applied once right away and again on the next main-loop turn, once the
        // catalog and hub changes posted above have run.
        MAIN.post(new Runnable() { @Override public void run() {
            if (browseGen != classicBrowseGen) return;
            enterImmersiveBrowse(host);
        }});
        /* Re-aplica o modo imersivo com atraso enquanto a grade clássica seguir visível. */
        final Runnable reapplyKill = new Runnable() { @Override public void run() {
            if (browseGen != classicBrowseGen) return;
            if (!isClassicCatalogVisible()) return;
            enterImmersiveBrowse(host);
        }};
        // The same runnable is posted twice, at 200 ms and 600 ms. Each run only takes effect
        // while the classic grid is still visible and this browse is still the newest.
        MAIN.postDelayed(reapplyKill, 200L);
        MAIN.postDelayed(reapplyKill, 600L);
        if (!movies) {
            try {
                scheduleSeriesCatalogEnsure(host);
            } catch (Throwable ignored) {
            }
        }
        final String streamKey = flatCategoryHint == null ? "todos"
                : flatCategoryHint.trim().toLowerCase(java.util.Locale.ROOT);
        // Only the genre keys show the category rail. Every other key opens a whole stream
        // directly.
        final boolean needsCategories = "genero".equals(streamKey) || "genre".equals(streamKey) || "genres".equals(streamKey);
        // Flat entries (todos/cinema/netflix/…) keep the category rail hidden so the full stream opens.
        final List cats = movies ? vodCats : seriesCats;
        setCategoryRailVisible(needsCategories);
        // With no categories loaded yet, the entry is stored in pendingFlatBrowseEntry/Movies and
        // the method returns before binding. The stored entry is picked up after
        // loadCatalogCategories.
        if (cats == null || cats.isEmpty()) {
            pendingFlatBrowseEntry = streamKey;
            pendingFlatBrowseMovies = movies;
            if (emptyView != null) {
                emptyView.setText("Carregando…");
                emptyView.setVisibility(View.VISIBLE);
            }
            loadCatalogCategories(host, catalogGen, movies);
            return;
        }
        if (needsCategories) bindCategories(host, cats, movies);
        // Search returns early, so it never reaches applyFlatBrowseEntry.
        if ("search".equals(streamKey)) {
            MAIN.post(new Runnable() { @Override public void run() {
                try {
                    openSearch(host);
                } catch (Throwable ignored) {
                }
            }});
            return;
        }
        if (!needsCategories) {
            final String flatKey = streamKey;
            MAIN.post(new Runnable() { @Override public void run() {
                if (browseGen != classicBrowseGen) return;
                applyFlatBrowseEntry(host, movies, flatKey);
            }});
        }
    }

    /** -1 = nenhuma plataforma de streaming reconhecida. */
    private static int streamPlatformSlot(String streamKey) {
        // Returns -1 when no platform keyword is found. Any slot of 0 or more sends
        // applyFlatBrowseEntry to openStreamPlatform instead of category posters.
        if (streamKey == null) return -1;
        if (streamKey.contains("netflix")) return 0;
        if (streamKey.contains("google") || streamKey.contains("googleplay")
                || streamKey.contains("play movies") || streamKey.contains("play filmes")) return 1;
        if (streamKey.contains("hbo") || streamKey.contains("hbomax")) return 2;
        if (streamKey.contains("prime") || streamKey.contains("amazon")) return 3;
        if (streamKey.contains("globoplay") || streamKey.contains("globo")) return 4;
        if (streamKey.contains("disney")) return 5;
        if (streamKey.contains("bunny") || streamKey.contains("bunnie")) return 6;
        return -1;
    }

    /**
     * Always returns a new list without nulls or adult items. For slot > 0 and more than one item,
     * the list starts at (slot * 30) % n. Example: slot 2 with 50 items gives offset 60 % 50 = 10,
     * so item 10 comes first.
     */
    private static List streamWindow(List all, int slot, boolean movies) {
        ArrayList candidates = new ArrayList();
        if (all == null || all.isEmpty()) return candidates;
        for (int i = 0; i < all.size(); i++) {
            Object it = all.get(i);
            if (it != null && !isAdultCatalogItem(it, movies)) candidates.add(it);
        }
        int n = candidates.size();
        if (n <= 1 || slot <= 0) return candidates;
        int step = slot * 30;
        int offset = step % n;
        if (offset == 0) return candidates;
        ArrayList rotated = new ArrayList(n);
        for (int i = 0; i < n; i++) rotated.add(candidates.get((i + offset) % n));
        return rotated;
    }

    /**
     * src must not be empty, because the modulo by n would throw. The long multiply keeps slot *
     * 991 from overflowing int. Example: slot 3 with 100 items gives 2973 % 100 = 73. An offset of
     * 0 returns src itself, not a copy.
     */
    private static List rotateCatalog(List src, int slot) {
        int n = src.size();
        int offset = (int) ((long) Math.max(0, slot) * 991L % n);
        if (offset == 0) return src;
        ArrayList rotated = new ArrayList(n);
        for (int i = 0; i < n; i++) rotated.add(src.get((i + offset) % n));
        return rotated;
    }

    private static void setCategoryRailVisible(boolean visible) {
        try {
            View rail = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_cat_left") : null;
            if (rail != null) rail.setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Atalhos planos (Todos, No cinema, Lançamentos, em alta, streaming, Nacional): carrega
     * todos os pôsteres da categoria automaticamente, sem exigir a escolha por gênero.
     */
    private static void applyFlatBrowseEntry(Activity host, boolean movies, String streamKey) {
        if (host == null) return;
        // This runs from a posted runnable. If the section changed, the home screen is visible or
        // the hub is showing by then, the entry is dropped. An exception in these checks is
        // ignored and the entry goes ahead.
        try {
            if (movies && mode != 1) return;
            if (!movies && mode != 2) return;
            if (mode == 3 || HomeController.isVisible()) return;
            if (VodHubController.isShowing()) return;
        } catch (Throwable ignored) {
        }
        setCategoryRailVisible(false);
        String key = streamKey == null ? "todos" : streamKey;
        String catId;
        String catName;
        // The key tests run in this order and the first match wins. "top"/"alta" is tested last,
        // so a key holding both a platform name and "alta" counts as the platform.
        if (key.contains("lanc") || key.contains("no ar") || key.equals("noar")) {
            String[] hit = findCatMatching(movies, new String[]{"lançamento", "lancamento", "novos", "estreia", "recentes", "no ar"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                // If no real category name matches, a placeholder id such as "__lancamentos__",
                // "__todos__" or "__em_alta__" is used, together with a display name.
                catId = "__lancamentos__";
                catName = "Lançamentos";
            }
        } else if (key.contains("cinema")) {
            String[] hit = findCatMatching(movies, new String[]{"cinema", "cartaz", "telona", "theatrical"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "No Cinema";
            }
        } else if (key.contains("netflix")) {
            String[] hit = findCatMatching(movies, new String[]{"netflix"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Netflix";
            }
        } else if (key.contains("google") || key.contains("googleplay")
                || key.contains("play movies") || key.contains("play filmes")) {
            String[] hit = findCatMatching(movies, new String[]{"google play", "play movies", "googleplay", "play filmes", "google"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Google Play";
            }
        } else if (key.contains("hbo") || key.contains("hbomax")) {
            String[] hit = findCatMatching(movies, new String[]{"hbo max", "hbomax", "hbo"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "HBO Max";
            }
        } else if (key.contains("prime") || key.contains("amazon")) {
            String[] hit = findCatMatching(movies, new String[]{"prime video", "prime", "amazon"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Prime Video";
            }
        } else if (key.contains("globoplay") || key.contains("globo")) {
            String[] hit = findCatMatching(movies, new String[]{"globoplay", "globo play", "globo"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Globoplay";
            }
        } else if (key.contains("bunny") || key.contains("bunnie")) {
            String[] hit = findCatMatching(movies, new String[]{"bunny", "bunnies", "bunnie"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Bunny";
            }
        } else if (key.contains("disney")) {
            String[] hit = findCatMatching(movies, new String[]{"disney+", "disney plus", "disney"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Disney+";
            }
        } else if (key.contains("nacional")) {
            String[] hit = findCatMatching(movies, new String[]{"nacional", "brasil"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__todos__";
                catName = "Todos";
            }
        } else if (key.contains("top") || key.contains("alta")) {
            String[] hit = findCatMatching(movies, new String[]{"em alta", "top", "mais assist", "popular", "trending", "destaque", "mais visto"});
            if (hit != null) {
                catId = hit[0];
                catName = hit[1];
            } else {
                catId = "__em_alta__";
                catName = "Em Alta";
            }
        } else {
            catId = "__todos__";
            catName = "Todos";
        }
        selectedCatId = catId;
        episodeBrowse = false;
        // Streaming keys hand off to openStreamPlatform and return. For them the catId chosen
        // above only ends up in selectedCatId.
        int slot = streamPlatformSlot(key);
        if (slot >= 0) {
            openStreamPlatform(host, streamCacheKey(key), streamHints(key), catName);
            return;
        }
        try {
            showCategoryPosters(host, catId, catName);
        } catch (Throwable ex) {
            Log.w("XPlayVod", "applyFlatBrowseEntry", ex);
        }
    }

    /**
     * Tests "globo" before "prime", "hbo" and the rest, so the matching order differs from
     * streamPlatformSlot. Null maps to "streaming:outros". An unknown key is kept as "streaming:"
     * plus the key.
     */
    private static String streamCacheKey(String streamKey) {
        if (streamKey == null) return "streaming:outros";
        if (streamKey.contains("netflix")) return "streaming:netflix";
        if (streamKey.contains("globoplay") || streamKey.contains("globo")) return "streaming:globoplay";
        if (streamKey.contains("prime") || streamKey.contains("amazon")) return "streaming:prime";
        if (streamKey.contains("hbo")) return "streaming:hbo";
        if (streamKey.contains("disney")) return "streaming:disney";
        if (streamKey.contains("bunny") || streamKey.contains("bunnie")) return "streaming:bunny";
        if (streamKey.contains("google") || streamKey.contains("play movies") || streamKey.contains("play filmes")) return "streaming:googleplay";
        return "streaming:" + streamKey;
    }

    /**
     * Null gives no hints. An unrecognised key becomes its own single hint.
     */
    private static String[] streamHints(String streamKey) {
        if (streamKey == null) return new String[0];
        if (streamKey.contains("netflix")) return new String[]{"netflix"};
        if (streamKey.contains("globoplay") || streamKey.contains("globo")) return new String[]{"globoplay", "globo play"};
        if (streamKey.contains("prime") || streamKey.contains("amazon")) return new String[]{"prime video", "amazon prime", "prime"};
        if (streamKey.contains("hbo")) return new String[]{"hbo max", "hbomax", "hbo"};
        if (streamKey.contains("disney")) return new String[]{"disney+", "disney plus", "disney"};
        if (streamKey.contains("bunny") || streamKey.contains("bunnie")) return new String[]{"bunny", "bunnie"};
        if (streamKey.contains("google") || streamKey.contains("play movies") || streamKey.contains("play filmes")) {
            return new String[]{"google play", "play movies", "googleplay", "play filmes"};
        }
        return new String[]{streamKey};
    }

}
