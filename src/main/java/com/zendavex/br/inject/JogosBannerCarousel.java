/*
 * Runs a rotating banner strip for one screen, with all view work on the main thread. start shows
 * the banner list cached in shared preferences, then fetches a fresh list from the panel on a
 * single background thread. Each result is posted to the main thread, where it replaces the shared
 * static config and redraws the image and dot indicators. A generation counter, bumped by each
 * start, lets late results from an older start be dropped. Rotation and a periodic config refresh
 * are chained Handler posts: stop cancels them, and detach also drops the views, so attach must
 * run again before anything is shown.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carrossel de banners da aba Jogos: cache em disco, refresh remoto em background,
 * rotação pelo intervalo do painel.
 */
public final class JogosBannerCarousel {

    private static final String TAG = "XPlayJogosBanner";
    /**
     * Preferences file holding the last fetched config body under KEY_BODY and its save time in
     * milliseconds under KEY_TS.
     */
    private static final String PREFS = "xplay_jogos_banners_v1";

    /**
     * Picks the decode size passed to the image loader from the device performance tier: 720 on
     * the weakest devices, 960 on constrained devices or in user performance mode, 1400 otherwise.
     * Any failure while querying the tier falls back to 1400.
     */
    private static int decodeEdge() {
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) return 720;
            if (UiPerfMode.isConstrained() || UiPerfMode.isUserPerfMode()) return 960;
        } catch (Throwable ignored) {}
        return 1400;
    }
    private static final String KEY_BODY = "body";
    private static final String KEY_TS = "ts";

    /** Rotação padrão — pode ser sobrescrita por interval/banner_interval do painel. */
    private static final long DEFAULT_INTERVAL_MS = 8_000L;
    /**
     * Bounds applied to every interval, both when parsing and again each time a rotation is
     * scheduled.
     */
    private static final long MIN_INTERVAL_MS = 5_000L;
    private static final long MAX_INTERVAL_MS = 30_000L;

    /**
     * Delay between background config refreshes (ten minutes). FADE_MS is the whole cross-fade,
     * split evenly between fade-out and fade-in.
     */
    private static final long CONFIG_REFRESH_MS = 600_000L;
    private static final long FADE_MS = 320L;

    /**
     * View work and scheduled runnables go through this main-thread handler. IO is a single
     * thread, so disk reads, network fetches and image loads run one at a time, in submission
     * order.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Incremented by each start. Queued work carries the value current when it was created and
     * does nothing once a newer start has happened.
     */
    private static final AtomicInteger GEN = new AtomicInteger(0);

    /**
     * running is cleared by stop and attached by detach. Posted runnables check these flags
     * because callbacks may already be queued when the flags change.
     */
    private static volatile boolean running;
    private static volatile boolean attached;
    /**
     * The view references are static, so only one carousel is bound at a time. host is also read
     * by background loads.
     */
    private static Activity host;
    private static FrameLayout frame;
    private static ImageView imageView;
    private static LinearLayout dotsRow;
    /** Índice atual na lista. */
    private static int index;

    /**
     * Replaced whole when a new config is applied, but advanceOnError also removes items from its
     * banner list in place.
     */
    private static Config config = new Config();

    /**
     * Kept so that stop and each reschedule can remove the pending post before queueing a new one.
     */
    private static Runnable rotateRunnable;
    private static Runnable refreshRunnable;

    /**
     * One banner entry: order drives the sort in parseBody, and id plus imageUrl feed the
     * fingerprint.
     */
    public static final class Item {
        public int id;
        public int order;
        public String imageUrl = "";
    }

    /**
     * A parsed panel response: the rotation interval in milliseconds and the banners sorted by
     * order.
     */
    public static final class Config {
        public long intervalMs = DEFAULT_INTERVAL_MS;
        public final ArrayList<Item> banners = new ArrayList<>();
        /** Fingerprint da lista+intervalo: detecta mudança de configuração. */
        public String fingerprint = "";
    }

    private JogosBannerCarousel() {}

    /** Vincula vistas da aba atual (substituir na recriação da Activity). */
    public static void attach(Activity activity, FrameLayout frameRoot,
                              ImageView banner, LinearLayout dots) {
        // Only stores the views and hides them. Nothing is shown until start delivers a config.
        host = activity;
        frame = frameRoot;
        imageView = banner;
        dotsRow = dots;
        attached = true;
        // TV/DPAD: o banner não é alvo de foco.
        if (imageView != null) {
            imageView.setFocusable(false);
            imageView.setClickable(false);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(false);
            // Stays transparent until showIndex sets a bitmap and raises alpha to 1.
            imageView.setAlpha(0f);
        }
        if (dotsRow != null) {
            dotsRow.setFocusable(false);
            dotsRow.setClickable(false);
            // Hidden until renderDots finds at least two banners.
            dotsRow.setVisibility(View.GONE);
        }
    }

    /** Aplica último cache em disco e inicia refresh em background + rotação. */
    public static void start(final Activity activity) {
        // A null or finishing activity leaves every field unchanged.
        if (activity == null || activity.isFinishing()) return;
        host = activity;
        running = true;
        // A new generation here makes any fetch or refresh still pending from an earlier start
        // ignore its result.
        final int gen = GEN.incrementAndGet();

        IO.execute(new Runnable() {
            @Override public void run() {
                // The cached list is shown first, without restarting rotation, so the screen fills
                // before the network responds.
                Config cached = loadDisk(activity);
                if (cached != null && !cached.banners.isEmpty()) {
                    applyConfigOnMain(gen, cached, /*restartRotate*/false);
                }
                // A successful fetch is saved first and then applied with restartRotate true, so
                // the rotation timer starts over on the fresh list.
                Config remote = fetchConfig(activity);
                if (remote != null) {
                    saveDisk(activity, remote);
                    applyConfigOnMain(gen, remote, /*restartRotate*/true);
                } else if (cached == null || cached.banners.isEmpty()) {
                    applyConfigOnMain(gen, new Config(), /*restartRotate*/true);
                }
            }
        });
        // The periodic refresh is armed at once; its first run is CONFIG_REFRESH_MS from now.
        scheduleConfigRefresh(gen);
    }

    /**
     * Cancels pending rotation and refresh but keeps the views and the current config. Work
     * already queued on IO may still post a config afterwards, but scheduleRotate will not rearm
     * while running is false.
     */
    public static void stop() {
        running = false;
        MAIN.removeCallbacks(rotateRunnable);
        MAIN.removeCallbacks(refreshRunnable);
        rotateRunnable = null;
        refreshRunnable = null;
    }

    /**
     * Also forgets the views and resets index and config. With attached false, every pending
     * main-thread post returns without touching the views.
     */
    public static void detach() {
        stop();
        attached = false;
        host = null;
        frame = null;
        imageView = null;
        dotsRow = null;
        index = 0;
        config = new Config();
    }

    /**
     * changed is true when cfg is null or its fingerprint differs from the current one. For
     * example, applying the cache and then an identical remote list gives changed false. Rotation
     * still restarts in that case because the remote path passes restartRotate true.
     */
    private static void applyConfigOnMain(final int gen, final Config cfg, final boolean restartRotate) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (gen != GEN.get() || !attached) return;
                boolean changed = !(cfg != null && fingerprintOf(cfg).equals(fingerprintOf(config)));
                // A null cfg keeps the current config but still redraws it.
                if (cfg != null) config = cfg;
                if (config.banners.isEmpty()) {
                    clearVisual();
                    return;
                }
                // A shorter new list can leave index past its end. Wrapping to the first banner
                // keeps showIndex from ignoring the out-of-range call.
                if (index >= config.banners.size()) index = 0;
                renderDots();
                showIndex(index, /*animate*/false);
                // Rotation is rearmed only on request or when the content differs, so reapplying
                // the same list keeps the running timer.
                if (restartRotate || changed) scheduleRotate();
                prefetchNext();
            }
        });
    }

    /**
     * Builds the interval followed by id:url for each banner and caches the result on the config.
     * For example, 8000 ms with banners 1 and 2 gives "8000|1:<url1>;2:<url2>;". Code that edits
     * banners must clear fingerprint, as advanceOnError does, or the stale cached value is
     * returned.
     */
    private static String fingerprintOf(Config c) {
        if (c == null) return "";
        if (c.fingerprint != null && !c.fingerprint.isEmpty()) return c.fingerprint;
        StringBuilder sb = new StringBuilder();
        sb.append(c.intervalMs).append('|');
        for (int i = 0; i < c.banners.size(); i++) {
            Item it = c.banners.get(i);
            if (it == null) continue;
            sb.append(it.id).append(':').append(it.imageUrl).append(';');
        }
        final String fp = sb.toString();
        c.fingerprint = fp;
        return fp;
    }

    /**
     * Used whenever no banner can be shown: it cancels rotation and immediately empties and hides
     * the image and the dot row. The config refresh stays scheduled, so a later config can bring
     * the carousel back.
     */
    private static void clearVisual() {
        MAIN.removeCallbacks(rotateRunnable);
        if (imageView != null) {
            try {
                imageView.animate().cancel();
                imageView.setImageDrawable(null);
                imageView.setAlpha(0f);
            } catch (Throwable ignored) {}
        }
        if (dotsRow != null) {
            dotsRow.removeAllViews();
            dotsRow.setVisibility(View.GONE);
        }
    }

    /**
     * Each run advances one step and posts itself again, so at most one rotation is pending. With
     * fewer than two banners, or after stop or detach, no timer is kept. The delay is clamped
     * again here: intervalMs 0 becomes 8000, and 45000 becomes 30000.
     */
    private static void scheduleRotate() {
        MAIN.removeCallbacks(rotateRunnable);
        if (!running || !attached || config.banners.size() <= 1) return;
        long delay = config.intervalMs > 0 ? config.intervalMs : DEFAULT_INTERVAL_MS;
        if (delay < MIN_INTERVAL_MS) delay = MIN_INTERVAL_MS;
        if (delay > MAX_INTERVAL_MS) delay = MAX_INTERVAL_MS;
        rotateRunnable = new Runnable() {
            @Override public void run() {
                if (!running || !attached || config.banners.size() <= 1) return;
                // Wraps after the last banner: with three banners, index 2 goes to 0.
                showIndex((index + 1) % config.banners.size(), /*animate*/true);
                scheduleRotate();
            }
        };
        MAIN.postDelayed(rotateRunnable, delay);
    }

    /**
     * The refresh runnable checks the flags on the main thread, fetches on IO, then posts itself
     * again after another CONFIG_REFRESH_MS while the generation is current and running is true. A
     * failed fetch keeps the current config and still reschedules.
     */
    private static void scheduleConfigRefresh(final int gen) {
        MAIN.removeCallbacks(refreshRunnable);
        refreshRunnable = new Runnable() {
            @Override public void run() {
                if (!running || gen != GEN.get()) return;
                IO.execute(new Runnable() {
                    @Override public void run() {
                        // host may be null after detach. fetchConfig does not use its argument,
                        // and saveDisk returns early on a null activity.
                        Config remote = fetchConfig(host);
                        if (remote != null) {
                            saveDisk(host, remote);
                            applyConfigOnMain(gen, remote, true);
                        }
                        if (running && gen == GEN.get()) {
                            MAIN.postDelayed(refreshRunnable, CONFIG_REFRESH_MS);
                        }
                    }
                });
            }
        };
        MAIN.postDelayed(refreshRunnable, CONFIG_REFRESH_MS);
    }

    /**
     * Sets index and redraws the dots right away, then decodes the bitmap on IO and swaps it in on
     * the main thread. Out-of-range indexes are ignored. A banner with no URL, or one whose load
     * fails, goes through advanceOnError instead.
     */
    private static void showIndex(final int idx, final boolean animate) {
        if (imageView == null || config.banners.isEmpty()) return;
        if (idx < 0 || idx >= config.banners.size()) return;
        // index moves before the image arrives, so the dots mark the new banner while the old
        // bitmap is still on screen.
        index = idx;
        final Item item = config.banners.get(idx);
        if (item == null || item.imageUrl == null || item.imageUrl.isEmpty()) {
            advanceOnError();
            return;
        }
        renderDots();
        IO.execute(new Runnable() {
            @Override public void run() {
                Bitmap bmp = null;
                try {
                    PosterDiskCache.init(host);
                    bmp = PosterDiskCache.load(item.imageUrl, decodeEdge());
                } catch (Throwable t) {
                    Log.w(TAG, "load " + item.imageUrl, t);
                }
                final Bitmap loaded = bmp;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // The views may have been detached while the bitmap was loading.
                        if (!attached || imageView == null) return;
                        if (loaded == null || loaded.isRecycled()) {
                            // Only drop the banner if it is still the one shown from the same list.
                            if (index == idx && idx < config.banners.size()
                                    && config.banners.get(idx) == item) {
                                advanceOnError();
                            }
                            return;
                        }
                        // The fade runs only when an image is already shown: it fades out for half
                        // of FADE_MS (160 ms), swaps the bitmap in the end action, then fades in
                        // for the other 160 ms. The first image, or the first one after
                        // clearVisual, appears at once.
                        if (animate && imageView.getDrawable() != null) {
                            imageView.animate().cancel();
                            imageView.animate().alpha(0f).setDuration(FADE_MS / 2)
                                    .withEndAction(new Runnable() {
                                        @Override public void run() {
                                            try {
                                                imageView.setImageBitmap(loaded);
                                                imageView.animate().alpha(1f)
                                                        .setDuration(FADE_MS / 2).start();
                                            } catch (Throwable ignored) {}
                                        }
                                    }).start();
                        } else {
                            try {
                                imageView.setImageBitmap(loaded);
                                imageView.setAlpha(1f);
                            } catch (Throwable ignored) {}
                        }
                        // Loads the following banner ahead of its turn after each display.
                        prefetchNext();
                    }
                });
            }
        });
    }

    /**
     * Drops the banner at index from the in-memory list and shows whatever now holds that slot.
     * With banners A, B, C and index 1 failing, B is removed and C, now at index 1, is shown. If
     * the failed item was last, index wraps to 0. With one banner or fewer the carousel is
     * cleared. The removal is not saved, so the next fetch or cache load can bring the item back.
     */
    private static void advanceOnError() {
        if (config.banners.size() <= 1) {
            clearVisual();
            return;
        }
        int next = (index + 1) % config.banners.size();
        if (next == index) {
            clearVisual();
            return;
        }
        // Remove item quebrado da lista em memória e tenta o próximo.
        try {
            int bad = index;
            if (bad >= 0 && bad < config.banners.size()) {
                config.banners.remove(bad);
                // Clearing the fingerprint makes the next comparison rebuild it from the shortened
                // list.
                config.fingerprint = "";
            }
        } catch (Throwable ignored) {}
        if (config.banners.isEmpty()) {
            clearVisual();
            return;
        }
        if (index >= config.banners.size()) index = 0;
        showIndex(index, false);
        // Rotation restarts so the replacement banner gets a full interval.
        scheduleRotate();
    }

    /**
     * Loads the banner after index on IO and discards the bitmap. Does nothing with a single
     * banner or without a host.
     */
    private static void prefetchNext() {
        if (config.banners.size() <= 1 || host == null) return;
        final int next = (index + 1) % config.banners.size();
        final Item item = config.banners.get(next);
        if (item == null || item.imageUrl == null || item.imageUrl.isEmpty()) return;
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    PosterDiskCache.init(host);
                    PosterDiskCache.load(item.imageUrl, decodeEdge());
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Rebuilds the whole dot row on each call, one oval per banner, with the dot at index in the
     * active colour. Sizes scale with density, with a floor of 6 px per dot and 4 px per gap.
     * Density 2.0 gives 12 px dots and 10 px gaps. Density 0.75 gives 6 px dots (4.5 rounds to 5,
     * raised to 6) and 4 px gaps.
     */
    private static void renderDots() {
        if (dotsRow == null) return;
        dotsRow.removeAllViews();
        int n = config.banners.size();
        if (n <= 1) {
            dotsRow.setVisibility(View.GONE);
            return;
        }
        dotsRow.setVisibility(View.VISIBLE);
        float d = dotsRow.getResources().getDisplayMetrics().density;
        int px = Math.max(6, Math.round(6 * d));
        int gap = Math.max(4, Math.round(5 * d));
        for (int i = 0; i < n; i++) {
            View dot = new View(dotsRow.getContext());
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            boolean active = i == index;
            gd.setColor(active ? 0xE0E0D4FF : 0x55FFFFFF);
            dot.setBackground(gd);
            dot.setFocusable(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
            if (i > 0) lp.leftMargin = gap;
            dotsRow.addView(dot, lp);
        }
    }

    /**
     * Needs both a panel base and an app key; without either it returns null and sends no request.
     * It tries the dedicated banners endpoint first. If that yields no banners, it tries the
     * general endpoint and returns that result even when it is empty or null. Any exception
     * becomes null, which callers treat as no update.
     */
    private static Config fetchConfig(Activity activity) {
        try {
            String base = resolvePanelBase();
            String key = resolveAppKey();
            if (base.isEmpty() || key.isEmpty()) return null;
            String url = buildUrl(base, "jogos/banners/");
            String body = fetchGet(url, key);
            Config cfg = parseBody(body, base);
            if (cfg != null && !cfg.banners.isEmpty()) return cfg;
            url = buildUrl(base, "jogos/");
            body = fetchGet(url, key);
            return parseBody(body, base);
        } catch (Throwable t) {
            Log.w(TAG, "fetchConfig", t);
            return null;
        }
    }

    /**
     * Accepts several response shapes: interval and banners at the top level or inside config, and
     * image URLs under any of several keys. Returns null on blank or unparseable input; otherwise
     * it returns a config that may hold no banners, sorted by order with its fingerprint already
     * computed.
     */
    private static Config parseBody(String body, String base) {
        if (body == null || body.trim().isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(body.trim());
            Config out = new Config();
            // Intervalo: interval / banner_interval / config.banner_interval (5s–30s).
            long intervalSec = root.optLong("interval", -1L);
            if (intervalSec < 0) intervalSec = root.optLong("banner_interval", -1L);
            JSONObject configObj = root.optJSONObject("config");
            if (intervalSec < 0 && configObj != null) {
                intervalSec = configObj.optLong("banner_interval", -1L);
                if (intervalSec < 0) intervalSec = configObj.optLong("interval", -1L);
            }
            // Acima de 60 vira o padrão de 8s; abaixo de 5 vira 5s.
            if (intervalSec > 60) intervalSec = 8;
            else if (intervalSec > 0 && intervalSec < 5) intervalSec = 5;
            // Seconds become milliseconds, and a missing, zero or negative interval means 8 s.
            // Examples: interval 3 becomes 5 and then 5000 ms, 45 becomes 30000 after the clamp,
            // and 90 becomes 8000.
            out.intervalMs = (intervalSec > 0 ? intervalSec : 8) * 1000L;
            if (out.intervalMs < MIN_INTERVAL_MS) out.intervalMs = MIN_INTERVAL_MS;
            if (out.intervalMs > MAX_INTERVAL_MS) out.intervalMs = MAX_INTERVAL_MS;

            JSONArray banners = root.optJSONArray("banners");
            if (banners == null && configObj != null) {
                banners = configObj.optJSONArray("banners");
            }
            if (banners != null) {
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject o = banners.optJSONObject(i);
                    if (o == null) continue;
                    // Only an explicit active false skips an entry; a missing active field counts
                    // as active.
                    if (o.has("active") && !o.optBoolean("active", true)) continue;
                    // The first non-blank value among these keys wins.
                    String image = first(o.optString("image"), o.optString("url"), o.optString("img"),
                            o.optString("src"), o.optString("banner"));
                    image = absolutize(image, base);
                    // Relative paths were already resolved against base, so only absolute http or
                    // https URLs reach this check.
                    if (!isSafeImageUrl(image)) continue;
                    Item item = new Item();
                    // A missing id or order defaults to the 1-based array position.
                    item.id = o.optInt("id", i + 1);
                    item.order = o.optInt("order", i + 1);
                    item.imageUrl = image;
                    out.banners.add(item);
                }
            }
            if (out.banners.isEmpty()) {
                // Fallback: campos banner / banner_secondary.
                String principal = absolutize(first(root.optString("banner"),
                        root.optString("banner_left"), root.optString("banner_principal")), base);
                String secondary = absolutize(first(root.optString("banner_secondary"),
                        root.optString("banner_secundario")), base);
                // The principal banner gets id and order 1 and the secondary gets 2, so the
                // principal sorts first.
                if (isSafeImageUrl(principal)) {
                    Item a = new Item();
                    a.id = 1;
                    a.order = 1;
                    a.imageUrl = principal;
                    out.banners.add(a);
                }
                if (isSafeImageUrl(secondary)) {
                    Item b = new Item();
                    b.id = 2;
                    b.order = 2;
                    b.imageUrl = secondary;
                    out.banners.add(b);
                }
            }
            // Collections.sort is stable, so entries with equal order values keep their array
            // order.
            Collections.sort(out.banners, new Comparator<Item>() {
                @Override public int compare(Item a, Item b) {
                    return Integer.compare(a.order, b.order);
                }
            });
            // Computing the fingerprint here lets later comparisons reuse the cached value.
            fingerprintOf(out);
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "parseBody", t);
            return null;
        }
    }

    private static boolean isSafeImageUrl(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.ROOT);
        if (!u.startsWith("http://") && !u.startsWith("https://")) return false;
        if (u.contains("javascript:") || u.contains("data:text")) return false;
        return true;
    }

    /**
     * A protocol-relative URL gets https:, an absolute http or https URL is kept, and anything
     * else is joined to base with exactly one slash. So "img/a.png" and "/img/a.png" both become
     * base + "/img/a.png". Without a base, a relative URL becomes empty.
     */
    private static String absolutize(String url, String base) {
        if (url == null || url.trim().isEmpty()) return "";
        url = url.trim();
        if (url.startsWith("//")) return "https:" + url;
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        if (base == null || base.isEmpty()) return "";
        if (url.startsWith("/")) return base + url;
        return base + "/" + url.replaceFirst("^/+", "");
    }

    /**
     * Writes a normalized body in a shape parseBody reads: interval in whole seconds clamped to
     * 5–30, and each banner with id, image, order and active true. The preferences write uses
     * apply, and all failures are ignored.
     */
    private static void saveDisk(Activity activity, Config cfg) {
        try {
            Context app = activity != null ? activity.getApplicationContext() : null;
            if (app == null || cfg == null) return;
            JSONObject root = new JSONObject();
            // Integer division truncates: 8000 ms is stored as 8.
            root.put("interval", Math.max(5L, Math.min(30L, cfg.intervalMs / 1000L)));
            JSONArray arr = new JSONArray();
            for (int i = 0; i < cfg.banners.size(); i++) {
                Item it = cfg.banners.get(i);
                if (it == null) continue;
                JSONObject o = new JSONObject();
                o.put("id", it.id);
                o.put("image", it.imageUrl);
                o.put("order", it.order);
                o.put("active", true);
                arr.put(o);
            }
            root.put("banners", arr);
            root.put("success", true);
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_BODY, root.toString())
                    .putLong(KEY_TS, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Parses the cached body against the current panel base. When nothing was saved, parseBody
     * returns null and start skips showing the cache.
     */
    private static Config loadDisk(Activity activity) {
        try {
            Context app = activity != null ? activity.getApplicationContext() : null;
            if (app == null) return null;
            String body = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BODY, "");
            return parseBody(body, resolvePanelBase());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the body only for 2xx responses. Error bodies are read and discarded. Any exception,
     * missing stream or non-2xx code yields null. The connect timeout is 4 s and the read timeout
     * 8 s.
     */
    private static String fetchGet(String url, String appKey) {
        int connectMs = 4_000;
        int readMs = 8_000;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            // The app key is sent as a request header, together with fixed package and client
            // headers.
            conn.setRequestProperty("X-App-Key", appKey);
            conn.setRequestProperty("X-Package", "com.zendavex.br");
            conn.setRequestProperty("X-Client", "android-native");
            int code = conn.getResponseCode();
            InputStream in = code >= 200 && code < 300
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            if (in == null) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = in.read(buf)) >= 0) {
                bytes.write(buf, 0, r);
            }
            in.close();
            if (code < 200 || code >= 300) return null;
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            Log.w(TAG, "GET " + url, t);
            return null;
        } finally {
            // disconnect runs on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Joins base and path around a single api segment. Trailing slashes are stripped from base and
     * a leading slash from path. Then /api/ is inserted unless base already ends in /api, in any
     * case. So base X/api and base X both give X/api/jogos/.
     */
    private static String buildUrl(String base, String path) {
        if (path.startsWith("/")) path = path.substring(1);
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.toLowerCase(Locale.ROOT).endsWith("/api")) return base + "/" + path;
        return base + "/api/" + path;
    }

    /**
     * Takes the first non-blank source in priority order and strips trailing slashes so that joins
     * add exactly one.
     */
    private static String resolvePanelBase() {
        String base = first(SecureConfig.panelBaseUrl(),
                readBuild("PANEL_BASE_URL"), readBuild("GAMES_API_BASE_URL"));
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /**
     * Uses the same first-non-blank order as the base: runtime config first, then the two build
     * fields.
     */
    private static String resolveAppKey() {
        return first(SecureConfig.appKey(), readBuild("APP_KEY"), readBuild("APP_SHARED_KEY"));
    }

    /**
     * Reads a static field by reflection. A missing class or field, or any reflection error,
     * yields an empty string; other values go through String.valueOf and are trimmed.
     */
    private static String readBuild(String field) {
        try {
            Class<?> c = Class.forName("com.zendavex.br.BuildConfig");
            Object v = c.getField(field).get(null);
            return v != null ? String.valueOf(v).trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the first argument that is neither null nor blank, trimmed. If there is none, it
     * returns an empty string, which callers treat as absent.
     */
    private static String first(String... values) {
        if (values == null) return "";
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].trim().isEmpty()) return values[i].trim();
        }
        return "";
    }
}
