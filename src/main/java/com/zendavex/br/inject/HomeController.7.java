package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Home category and channel strips: fills them, warms their logos in the background,
// and builds the category tiles.
public final class HomeController {

    private static int homeStripMode = 0;

    private static String selectedLiveCategoryId;

    private static String selectedLiveCategoryName;

    private static volatile int channelClickArmId = -1;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static volatile String pendingPrefetchCatId = null;

    private static volatile int homeCatBindGen = 0;

    private static volatile boolean bootStripSettling = false;

    private static LinearLayout channelsRow;
    private static HorizontalScrollView channelsHsv;
    private static int homeChannelTileW = 0;
    private static int homeChannelLogoSize = 0;

    private static int lastBoundChannelSlots = 0;

    private static volatile int homeLogoWarmGen = 0;

    private static ArrayList<Object> orderHomeCategories(List cats) {
        ArrayList<Object> out = new ArrayList<Object>();
        if (cats == null || cats.isEmpty()) return out;
        Object fut = null;
        ArrayList<Object> rest = new ArrayList<Object>();
        for (int i = 0; i < cats.size(); i++) {
            Object c = cats.get(i);
            if (c == null) continue;
            String cid = liveCategoryId(c);
            String name = liveCategoryName(c);
            // Entries without an id or with a blank name are dropped, so every returned category
            // has both.
            if (cid == null || cid.length() == 0 || name == null || name.trim().isEmpty()) continue;
            if (isHomeAdultCategory(cid, name)) continue;
            if (isHomeHiddenCategory(cid, name)) continue;
            // Only the first football-like category is moved to the front. Later matches keep
            // their place among the rest, in input order.
            if (fut == null && isHomeFutebolCategory(name)) fut = c;
            else rest.add(c);
        }
        if (fut != null) out.add(fut);
        out.addAll(rest);
        return out;
    }

    private static boolean isHomeHiddenCategory(String cid, String name) {
        // Locale.ROOT keeps the keyword matching independent of the device language. A null or
        // blank name always hides the category.
        String n = name != null ? name.toLowerCase(java.util.Locale.ROOT).trim() : "";
        String id = cid != null ? cid.toLowerCase(java.util.Locale.ROOT).trim() : "";
        if (n.isEmpty()) return true;
        if (n.contains("destaque") || id.contains("destaque")) return true;
        if (n.equals("todos") ||
             n.startsWith("todos ") ||
             n.equals("all") ||
             id.equals("todos") ||
             id.equals("all") ||
             id.equals("*")) return true;
        if (n.contains("fazenda") || id.contains("fazenda")) return true;
        return false;
    }

    private static boolean isHomeFutebolCategory(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(java.util.Locale.ROOT);
        return n.contains("futebol") || n.contains("football") || n.contains("soccer");
    }

    private static void bindHomeCategoryChannels(final Activity a, String catId, String catName) {
        if (a == null || channelsRow == null) return;
        if (catId == null || catId.length() == 0) return;
        homeStripMode = 1;
        selectedLiveCategoryId = catId;
        selectedLiveCategoryName = catName;
        channelClickArmId = -1;
        // The generation is captured before the row is cleared; any batch runnable still queued
        // from an earlier call sees a mismatch and exits.
        final int bindGen = ++homeCatBindGen;
        channelsRow.removeAllViews();
        final float dens = a.getResources().getDisplayMetrics().density;
        final int gap = Math.round(4f * dens);
        // For example, at density 2 a tile is 140 px wide with a 96 px logo and an 8 px gap.
        final int tileW = Math.round(70f * dens);
        homeChannelTileW = tileW;
        homeChannelLogoSize = Math.round(48f * dens);
        List streams = listStreamsForHomeCategory(a, catId);
        final ArrayList<Object> ready = new ArrayList<Object>();
        if (streams != null) {
            for (int i = 0; i < streams.size(); i++) {
                Object s = streams.get(i);
                if (s == null) continue;
                int id = streamIdOf(s);
                if (id <= 0) continue;
                if (isFeaturedAdultBlocked(a, id, s)) continue;
                ready.add(s);
            }
        }
        if (ready.isEmpty()) {
            TextView empty = new TextView(a);
            empty.setText("Nenhum canal nesta categoria");
            empty.setTextColor(0xFF8291B3);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            empty.setFocusable(false);
            empty.setPadding(0, Math.round(8f * dens), 0, Math.round(8f * dens));
            channelsRow.addView(empty);
            // No channel tiles are bound, so the slot count resets to 0 even though the row holds
            // the message view.
            lastBoundChannelSlots = 0;
            forceRowCardsFocusable(channelsRow);
            applyHomeStripTileWidths(dens);
            wireHomeRowFocus();
            return;
        }
        // This runs on the calling thread before any tile is added. Failures are ignored so the
        // strip still binds.
        try { warmHomeCategoryLogosNow(a, ready, homeChannelLogoPrefetchCap()); } catch (Throwable ignored) {}
        // Only the first 12 tiles are built synchronously. For example, 30 channels give 12 now,
        // then batches of 8, 8 and 2 over three later posts.
        final int initial = Math.min(12, ready.size());
        for (int i = 0; i < initial; i++) {
            appendHomeChannelTile(a, ready.get(i), dens, tileW, gap);
        }
        lastBoundChannelSlots = initial;
        forceRowCardsFocusable(channelsRow);
        applyHomeStripTileWidths(dens);
        try {
            if (channelsHsv != null) channelsHsv.scrollTo(0, 0);
        } catch (Throwable ignored) {}
        wireHomeRowFocus();
        // Focus moves to the first new tile so D-pad navigation continues inside the rebuilt row.
        View firstCh = firstFocusableChild(channelsRow);
        if (firstCh != null) {
            try { firstCh.requestFocus(); } catch (Throwable ignored) {}
        }
        if (initial >= ready.size()) return;
        // Append the remaining tiles in batches of 8, one batch per frame.
        final int[] cursor = { initial };
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // A newer bind or a switch away from the category strip increments or changes
                // these, so a batch queued for an older category stops here instead of appending
                // its tiles to the new row.
                if (bindGen != homeCatBindGen) return;
                if (a.isFinishing()) return;
                if (channelsRow == null || homeStripMode != 1) return;
                int to = Math.min(cursor[0] + 8, ready.size());
                for (int i = cursor[0]; i < to; i++) {
                    appendHomeChannelTile(a, ready.get(i), dens, tileW, gap);
                }
                cursor[0] = to;
                lastBoundChannelSlots = to;
                forceRowCardsFocusable(channelsRow);
                if (to < ready.size()) {
                    // 16 ms is roughly one frame at 60 Hz, so each batch gets a layout pass before
                    // the next one is added.
                    MAIN.postDelayed(this, 16);
                }
                else {
                    try { wireHomeRowFocus(); } catch (Throwable ignored) {}
                }
            }
        });
    }

    private static void appendHomeChannelTile(final Activity a, Object stream, float dens,
                                              int tileW, int gap) {
        if (a == null || channelsRow == null || stream == null) return;
        View card = buildLiveHistoryCard(a, stream, dens);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tileW, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.rightMargin = gap;
        channelsRow.addView(card, lp);
    }

    private static List listStreamsForHomeCategory(Activity a, String catId) {
        String want = normalizeCatId(catId);
        if (want.length() == 0) return Collections.emptyList();
        // Prefer the activity's own per-category stream map, read by reflection.
        try {
            java.lang.reflect.Field f = a.getClass().getDeclaredField("streamsByCategory");
            f.setAccessible(true);
            Object map = f.get(a);
            if (map instanceof Map) {
                Object v = ((Map) map).get(want);
                // An empty list under the exact key does not count as a hit. The loop below
                // retries with normalized keys, then all live streams are filtered.
                if (v instanceof List && !((List) v).isEmpty()) {
                    return (List) v;
                }
                Map m = (Map) map;
                for (Object k : m.keySet()) {
                    if (k == null) continue;
                    if (want.equals(normalizeCatId(String.valueOf(k)))) {
                        Object v2 = m.get(k);
                        if (v2 instanceof List && !((List) v2).isEmpty()) {
                            return (List) v2;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Otherwise filter all live streams by category.
        List all = listLiveStreams(a);
        if (all == null || all.isEmpty()) return Collections.emptyList();
        ArrayList<Object> out = new ArrayList<Object>();
        for (int i = 0; i < all.size(); i++) {
            Object s = all.get(i);
            if (s == null) continue;
            String cid = normalizeCatId(streamCategoryId(s));
            if (want.equals(cid)) out.add(s);
        }
        return out;
    }

    private static int homeChannelLogoPrefetchCap() {
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) return 10;
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained()) return 14;
        } catch (Throwable ignored) {}
        return 20;
    }

    private static int homeChannelLogoWarmIdleCap() {
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) return 10;
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained()) return 16;
        } catch (Throwable ignored) {}
        return 32;
    }

    private static void prefetchHomeCategoryLogosOnFocus(final Activity a, final String catId) {
        if (a == null || catId == null || catId.length() == 0) return;
        try {
            // Focus prefetch is skipped while the boot strip settles and on Fire Stick,
            // memory-tight or low-end devices.
            if (bootStripSettling) return;
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) return;
        } catch (Throwable ignored) {}
        // Each focus replaces the pending id and restarts the 450 ms timer, so the runnable fires
        // once focus has rested on one tile.
        pendingPrefetchCatId = catId;
        MAIN.removeCallbacks(debouncedCatLogoPrefetch);
        MAIN.postDelayed(debouncedCatLogoPrefetch, 450L);
    }

    private static void schedulePrefetchHomeCategoryLogos(final Activity a, final String catId, final int cap) {
        if (a == null || catId == null || catId.length() == 0 || cap <= 0) return;
        // IO is a single thread, so prefetches run one at a time in submission order.
        IO.execute(new Runnable() {
            @Override
            public void run() {
                try { prefetchHomeCategoryChannelLogos(a, catId, cap); } catch (Throwable ignored) {}
            }
        });
    }

    private static void prefetchHomeCategoryChannelLogos(Activity a, String catId, int cap) {
        if (a == null || catId == null || catId.length() == 0 || cap <= 0) return;
        try { PosterDiskCache.init(a); } catch (Throwable ignored) {}
        try { PosterUrlHelper.warmServerBase(a); } catch (Throwable ignored) {}
        List streams = listStreamsForHomeCategory(a, catId);
        if (streams == null || streams.isEmpty()) return;
        warmHomeCategoryLogosNow(a, streams, cap);
    }

    private static void warmHomeCategoryLogosNow(Activity a, List streams, int cap) {
        if (a == null || streams == null || streams.isEmpty() || cap <= 0) return;
        try { PosterDiskCache.init(a); } catch (Throwable ignored) {}
        try { PosterUrlHelper.warmServerBase(a); } catch (Throwable ignored) {}
        int done = 0;
        for (int i = 0; i < streams.size() && done < cap; i++) {
            Object s = streams.get(i);
            if (s == null) continue;
            String url = null;
            try { url = PosterUrlHelper.resolve(a, s); } catch (Throwable ignored) {}
            // A URL shorter than 8 characters counts as unusable, and the stream's icon is tried
            // instead. Only URLs passed to warmUrl count toward cap.
            if (url == null || url.length() < 8) {
                try { url = safeIcon(s); } catch (Throwable ignored) {}
            }
            if (url == null || url.length() < 8) continue;
            try { ChannelLogoCache.warmUrl(url); } catch (Throwable ignored) {}
            done++;
        }
    }

    private static void warmHomeChannelLogosIdle(final Activity a) {
        if (a == null) return;
        try {
            if (UiPerfMode.isMemoryTightBox()) return;
        } catch (Throwable ignored) {}
        // A newer call bumps the generation, which cancels this pending warm-up at every later
        // check.
        final int gen = ++homeLogoWarmGen;
        // The delay is 8 s, or 12 s on Fire Stick, constrained or low-end devices. Memory-tight
        // boxes never warm at all.
        long startDelay = 8000L;
        try {
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained() || UiPerfMode.isLowEnd()) {
                startDelay = 12000L;
            }
        } catch (Throwable ignored) {}
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gen != homeLogoWarmGen) return;
                if (!isVisible() || a.isFinishing()) return;
                try {
                    if (VodCoverLoader.isHeavyPlayback()) {
                        // During heavy playback this re-checks every 2 s instead of starting work.
                        // The generation and visibility checks still apply on each retry.
                        MAIN.postDelayed(this, 2000L);
                        return;
                    }
                } catch (Throwable ignored) {}
                IO.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The generation is checked again on the IO thread because another call
                        // may have run between posting and execution.
                        if (gen != homeLogoWarmGen) return;
                        try { warmHomeChannelLogosIdleWork(a, gen); } catch (Throwable ignored) {}
                    }
                });
            }
        }, startDelay);
    }

    private static void warmHomeChannelLogosIdleWork(Activity a, int gen) {
        if (a == null || gen != homeLogoWarmGen) return;
        try { PosterDiskCache.init(a); } catch (Throwable ignored) {}
        try { PosterUrlHelper.warmServerBase(a); } catch (Throwable ignored) {}
        ArrayList<Object> cats = orderHomeCategories(listLiveCategories(a));
        if (cats.isEmpty()) return;
        int cap = homeChannelLogoWarmIdleCap();
        // Both prefetch caps are at least 10, so perCat is always 6. With 2 categories that is at
        // most 12 URLs, so the low-end cap of 10 is what limits it. With 4 categories it is 24,
        // under the cap of 32.
        int perCat = Math.min(6, homeChannelLogoPrefetchCap());
        int maxCats = 2;
        try {
            if (!UiPerfMode.isFireStickFamily() && !UiPerfMode.isConstrained() && !UiPerfMode.isLowEnd()) maxCats = 4;
        } catch (Throwable ignored) {}
        int done = 0;
        // Categories come in home order with hidden and adult entries removed, so the football
        // category, if present, is warmed first.
        for (int ci = 0; ci < cats.size() && ci < maxCats && done < cap; ci++) {
            if (gen != homeLogoWarmGen) return;
            Object c = cats.get(ci);
            if (c == null) continue;
            String catId = liveCategoryId(c);
            if (catId == null || catId.length() == 0) continue;
            List streams = listStreamsForHomeCategory(a, catId);
            if (streams == null || streams.isEmpty()) continue;
            int catDone = 0;
            for (int i = 0; i < streams.size() && catDone < perCat && done < cap; i++) {
                Object s = streams.get(i);
                if (s == null) continue;
                String url = safeIcon(s);
                if (url == null || url.length() < 8) continue;
                try {
                    String norm = PosterUrlHelper.normalizeWithCachedBase(url);
                    if (norm != null && norm.length() >= 8) url = norm;
                } catch (Throwable ignored) {}
                try { PosterDiskCache.prefetchToDisk(url); } catch (Throwable ignored) {}
                catDone++;
                done++;
            }
            // The sleep blocks the single IO thread, so any other queued IO task waits at least
            // 180 ms per category.
            try { Thread.sleep(180L); } catch (Throwable ignored) {}
        }
    }

    private static View buildHomeCategoryTile(final Activity a, final String catId, final String catName,
                                               float dens, boolean fastEntry) {
        return buildHomeCategoryTile(a, catId, catName, dens, fastEntry, 0);
    }

    private static View buildHomeCategoryTile(final Activity a, final String catId, final String catName,
                                               final float dens, boolean fastEntry, int iconVariant) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setTag("home_cat_tile");
        // Category id and name are kept as keyed tags on the tile.
        try { card.setTag(1489029745, catId); } catch (Throwable ignored) {}
        try { card.setTag(1489029746, catName); } catch (Throwable ignored) {}
        card.setFocusable(true);
        card.setClickable(true);
        // The card takes focus itself. Its image and label can never take focus away from it.
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int pad = Math.round(2f * dens);
        card.setPadding(pad, pad, pad, pad);
        final int itemSize = Math.round(78f * dens);
        FrameLayout logoBox = new FrameLayout(a);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(itemSize, itemSize);
        bp.gravity = Gravity.CENTER_HORIZONTAL;
        logoBox.setLayoutParams(bp);
        ImageView cover = new ImageView(a);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setAdjustViewBounds(true);
        final float radius = 14f * dens;
        try {
            // The clip rounds the image corners to the same 14 dp radius as the background stroke.
            logoBox.setClipToOutline(true);
            logoBox.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
        } catch (Throwable ignored) {}
        final String coverAsset = resolveHomeCategoryArtAsset(catName, iconVariant);
        final boolean hasCoverAsset = coverAsset != null;
        GradientDrawable cbg = new GradientDrawable();
        cbg.setShape(GradientDrawable.RECTANGLE);
        cbg.setCornerRadius(radius);
        cbg.setColor(0xFF1C2230);
        cbg.setStroke(Math.round(1.5f * dens), 0xFF60A5FA);
        cover.setBackground(cbg);
        // The cover is tagged with its own identity hash, and the same Integer is passed to every
        // art request for it.
        final Integer coverToken = System.identityHashCode(cover);
        cover.setTag(coverToken);
        logoBox.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        card.addView(logoBox);
        // Without an art asset, the tile shows a name label and a generated bitmap. With an asset,
        // art loads now only on fast entry; otherwise it waits for the first focus.
        if (!hasCoverAsset) {
            TextView name = new TextView(a);
            name.setText(catName);
            name.setTextColor(0xFFE8ECF5);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setPadding(0, Math.round(3f * dens), 0, 0);
            name.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(name);
            try {
                // The generated bitmap is capped at 192 px. For example, density 2 gives 156 px,
                // and density 3 would give 234 px but uses 192.
                Bitmap mascot = buildCategoryCoverBitmap(catName, Math.min(itemSize, 192));
                if (mascot != null) cover.setImageBitmap(mascot);
            } catch (Throwable ignored) {}
        } else if (fastEntry) {
            scheduleHomeCategoryArt(a, cover, catName, itemSize, coverToken, coverAsset);
        }
        final ImageView coverRef = cover;
        final String catNameRef = catName;
        final View.OnClickListener open = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opening a category rebinds the channel strip. Failures are logged rather than
                // thrown from the click.
                try { bindHomeCategoryChannels(a, catId, catName); }
                catch (Throwable t) { Log.w("XPlayHome", "openCategory: " + t.getMessage()); }
            }
        };
        card.setOnClickListener(open);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // The glow is applied on both focus gain and loss. Everything below runs only on
                // gain.
                try { focusGlow(dens).onFocusChange(v, hasFocus); } catch (Throwable ignored) {}
                if (!hasFocus) return;
                if (hasCoverAsset) {
                    scheduleHomeCategoryArt(a, coverRef, catNameRef, itemSize, coverToken, coverAsset);
                    try { prefetchNeighborCategoryArt(a, v, dens); } catch (Throwable ignored) {}
                }
                try { prefetchHomeCategoryLogosOnFocus(a, catId); } catch (Throwable ignored) {}
            }
        });
        card.setOnKeyListener(homeCardKeyListener(a, open));
        return card;
    }
}
