package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

// Poster grid: building poster cards, paging rows in and out of the grid,
// loading cover images, and handling focus and key input.
public final class VodCatalogController {
    private static int gridRenderedCount;
    private static boolean gridSeriesMode;
    private static int gridWindowStart;
    private static volatile Activity headerHost;
    private static LinearLayout posterGrid;
    private static volatile int posterLoadGen;
    private static ScrollView posterScroll;
    private static boolean posterWindowBusy;
    private static int streamFocusPinGen;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ConcurrentHashMap<String, Bitmap> posterCache = new ConcurrentHashMap<>();
    private static List gridSourceItems = Collections.emptyList();

    /**
     * Drops whole rows scrolled well above the viewport, so the grid only holds a window of
     * gridSourceItems. It acts only when there are more rows than posterRowCap() and the view is
     * scrolled past one viewport height, and it always keeps max(8, cap) rows.
     */
    private static void recyclePosterRowsAbove() {
        // Set while a window change and its scroll correction are still settling, so that scroll
        // events from scrollBy do not start another change.
        if (posterWindowBusy) return;
        if (posterGrid == null || posterScroll == null) return;
        int cap = posterRowCap();
        int childCount = posterGrid.getChildCount();
        if (childCount <= cap) return;
        final int scrollY = posterScroll.getScrollY();
        int vh = posterScroll.getHeight();
        if (vh <= 0) return;
        // need is how much content may go while a full viewport of rows stays above the visible
        // area. For example, with vh 1000 and scrollY 2500, need is 1500, so 400px rows trim three
        // rows (1200) and the fourth would overshoot.
        if (scrollY <= vh) return; final int need = scrollY - vh;
        int minKeep = Math.max(8, cap);
        final int maxTrim = childCount - minKeep; int trimH = 0; int trimCard = 0;
        int trim = 0;
        while (trim < maxTrim) {
            View row = posterGrid.getChildAt(trim);
            if (row == null) break;
            // The row holding focus is never removed, and rows below it are kept as well, since
            // trimming only goes from the top.
            if (row.findFocus() != null) break;
            int h = row.getHeight();
            // An unmeasured row has no known height to subtract from the scroll position, so
            // trimming stops there.
            if (h <= 0) break;
            if (trimH + h > need) break;
            trimH += h;
            // Counts the cards removed so gridWindowStart stays the source index of the first card
            // still in the grid.
            if (row instanceof ViewGroup) trimCard += ((ViewGroup) row).getChildCount();
            trim++;
        }
        if (trim <= 0 || trimH <= 0) return;
        // Cleared only in the runnable posted from the finally block, after the scrollBy
        // correction has been processed.
        posterWindowBusy = true;
        try {
            for (int i = 0; i < trim; i++) {
                View row = posterGrid.getChildAt(0);
                // Clears the ImageViews before the row is detached. Bitmaps in posterCache are not
                // touched.
                releaseRowBitmaps(row);
                posterGrid.removeViewAt(0);
            }
            gridWindowStart += trimCard;
            // Keep the visible content in place after removing rows above it.
            posterScroll.scrollBy(0, -trimH);
        } catch (Throwable ignored) {
        } finally { final ScrollView sv = posterScroll; sv.post(new Runnable() { @Override public void run() { posterWindowBusy = false; } }); }
    }

    /**
     * Rebuilds the page of cards just before gridWindowStart once the user scrolls within half a
     * viewport of the top. The inserted height is then added to the scroll position so the visible
     * cards stay put.
     */
    private static void prependPosterPageIfNeeded(final Activity self) {
        if (posterWindowBusy) return;
        if (self == null || posterGrid == null || posterScroll == null) return;
        if (gridWindowStart <= 0 || gridSourceItems == null) return;
        int vh = posterScroll.getHeight();
        if (vh <= 0) return;
        int scrollY = posterScroll.getScrollY();
        if (scrollY > vh / 2) return; posterWindowBusy = true;
        try {
            float d = self.getResources().getDisplayMetrics().density;
            int[] m = computePosterMetrics(self, d);
            int cols = Math.max(1, m[0]);
            int cardW = m[1]; int cardH = m[2]; int gap = m[3];
            // Largest multiple of cols that is no more than 18, and at least one full row: cols 5
            // gives 15, cols 20 gives 20.
            int page = Math.max(cols, 18 / cols * cols);
            int newStart = Math.max(0, gridWindowStart - page);
            // Rounding down keeps row starts on multiples of cols. For example, start 25 with cols
            // 5 and page 15 gives 10. If nothing lies before the window, the busy flag is dropped
            // at once.
            newStart = (newStart / cols) * cols; if (newStart >= gridWindowStart) { posterWindowBusy = false; return; }
            int rowW = Math.max(posterGrid.getWidth(), 1);
            LinearLayout row = null; int rowIndex = 0; int addedH = 0;
            for (int idx = newStart; idx < gridWindowStart; idx++) {
                int inRow = (idx - newStart) % cols;
                if (inRow == 0 || row == null) {
                    // New rows are not laid out yet, so each finished row is measured by hand to
                    // build the scroll correction.
                    if (row != null) addedH += measurePosterRow(row, rowW);
                    row = new LinearLayout(self);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setClipChildren(false);
                    row.setClipToPadding(false);
                    row.setPadding(0, Math.round(2f * d), 0, gap);
                    // Rows go in at indices 0, 1, 2 and so on, so the new page keeps source order
                    // above the existing rows.
                    posterGrid.addView(row, rowIndex++, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Not eager, so covers stay pending; the posted runnable in finally loads those
                // now near the viewport.
                View card = buildPosterCard(self, gridSourceItems.get(idx), cardW, cardH, d, gridSeriesMode, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (inRow < cols - 1) lp.rightMargin = gap;
                row.addView(card, lp);
            }
            if (row != null) addedH += measurePosterRow(row, rowW);
            gridWindowStart = newStart;
            // Compensate for the rows inserted above so the view does not jump.
            if (addedH > 0) posterScroll.scrollBy(0, addedH);
        } catch (Throwable ignored) {
        } finally { final ScrollView sv = posterScroll; sv.post(new Runnable() { @Override public void run() { posterWindowBusy = false; loadVisiblePendingPosters(); } }); }
    }

    /**
     * Measures at the exact row width with unbounded height. It returns at least 1, and 1 on
     * failure, so every added row counts toward the scroll correction.
     */
    private static int measurePosterRow(View row, int rowW) {
        try {
            row.measure(View.MeasureSpec.makeMeasureSpec(Math.max(rowW, 1), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return Math.max(1, row.getMeasuredHeight());
        } catch (Throwable ignored) { return 1; }
    }

    private static void releaseRowBitmaps(View row) {
        if (row instanceof ImageView) {
            try { ((ImageView) row).setImageDrawable(null); } catch (Throwable ignored) {}
            return;
        }
        if (row instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) row;
            for (int i = 0; i < g.getChildCount(); i++) releaseRowBitmaps(g.getChildAt(i));
        }
    }

    /**
     * Tag rules for cover ImageViews: null means no cover, a plain URL means shown or loading, and
     * "p:" plus the URL means pending for loadPendingIn. A cache hit is shown at once even when
     * not eager.
     */
    private static void bindCoverImage(ImageView image, String url, int reqW, int reqH, boolean eager) {
        if (image == null) return;
        if (url == null) {
            image.setTag(null);
            VodCoverLoader.clear(image);
            return;
        }
        String coverUrl = catalogPosterUrl(url);
        if (coverUrl == null) {
            image.setTag(null);
            VodCoverLoader.clear(image);
            return;
        }
        Bitmap cached = posterCache.get(coverUrl);
        if (cached != null && !cached.isRecycled()) {
            image.setImageBitmap(cached);
            image.setTag(coverUrl);
            return;
        }
        if (eager) {
            image.setTag(coverUrl);
            VodCoverLoader.loadInto(image, coverUrl,
                    reqW > 0 ? reqW : 300, reqH > 0 ? reqH : 450);
        } else {
            // Pending: loaded later by loadPendingIn once the card is near the viewport.
            image.setTag("p:" + coverUrl);
        }
    }

    /**
     * Warms the loader for up to 18 items from fromIndex, or 8 under perfConstrained(), skipping
     * those already cached. It stops as soon as posterLoadGen no longer equals gen.
     */
    private static void prefetchNextPosterBitmaps(int fromIndex, int gen) {
        if (gridSourceItems == null || fromIndex < 0 || fromIndex >= gridSourceItems.size()) return;
        int pageLimit = perfConstrained() ? 8 : 18;
        int end = Math.min(gridSourceItems.size(), fromIndex + pageLimit);
        Activity act = headerHost;
        int req = perfConstrained() ? 160 : 220;
        for (int i = fromIndex; i < end; i++) {
            if (gen != posterLoadGen) return;
            try {
                String rawUrl = posterUrlOf(act, gridSourceItems.get(i));
                String url = catalogPosterUrl(rawUrl);
                if (url == null) continue;
                Bitmap hit = posterCache.get(url);
                if (hit != null && !hit.isRecycled()) continue;
                VodCoverLoader.prefetch(url, req);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Replacing the "p:" tag with the plain URL means later loadPendingIn passes skip this image.
     */
    private static void enqueueCoverDownload(ImageView target, String coverUrl, int reqW, int reqH) {
        if (target == null || coverUrl == null) return;
        Bitmap cached = posterCache.get(coverUrl);
        if (cached != null && !cached.isRecycled()) {
            target.setImageBitmap(cached);
            target.setTag(coverUrl);
            return;
        }
        target.setTag(coverUrl);
        VodCoverLoader.loadInto(target, coverUrl,
                reqW > 0 ? reqW : 300,
                reqH > 0 ? reqH : 450);
    }

    /**
     * The view tag marks the listener as installed, so repeated calls do not stack listeners on
     * the view tree observer.
     */
    private static void wirePosterScrollLoader() {
        if (posterScroll == null) return;
        Object tag = posterScroll.getTag(0x7F0A0F41);
        if (Boolean.TRUE.equals(tag)) return;
        try { posterScroll.setTag(0x7F0A0F41, Boolean.TRUE); } catch (Throwable ignored) {}
        posterScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            private long lastRun;

            @Override
            public void onScrollChanged() {
                long now = SystemClock.uptimeMillis();
                // At most one pass per 140 ms per listener. Events inside that gap are dropped,
                // not deferred.
                if (now - lastRun < 140L) return;
                lastRun = now;
                loadVisiblePendingPosters();
                clearOffscreenPosterBitmaps();
                Activity self = headerHost;
                // Falls back to the scroll view's own context when headerHost is null.
                if (self == null && posterScroll.getContext() instanceof Activity) {
                    self = (Activity) posterScroll.getContext();
                }
                if (self != null) {
                    prependPosterPageIfNeeded(self);
                    appendPosterGridPageIfNeeded(self);
                }
            }
        });
    }

    /**
     * Only checks the cache size against posterCacheMax(); no views are touched here.
     */
    private static void clearOffscreenPosterBitmaps() {
        try {
            int max = posterCacheMax();
            if (posterCache.size() > max) {
                trimPosterCache(false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Loads pending covers inside the scroll view's screen rect, stretched 100dp upward and
     * downward by max(520dp, viewport + 180dp). For example, at density 2 with vh 1080 that is
     * 200px above and max(1040, 1440) = 1440px below.
     */
    private static void loadVisiblePendingPosters() {
        View root = posterGrid;
        if (root == null || posterScroll == null) return;
        try {
            Rect scrollRect = new Rect();
            boolean visible = posterScroll.getGlobalVisibleRect(scrollRect);
            // When the scroll view has no visible rect, each image falls back to its own
            // visibility check.
            if (!visible) {
                loadPendingIn(root, new Rect(), null);
                return;
            }
            float d = posterScroll.getResources().getDisplayMetrics().density;
            int margin = Math.round(520f * d);
            int minStrip = Math.round(180f * d);
            int vh = posterScroll.getHeight();
            int below = Math.max(margin, vh + minStrip);
            int above = Math.round(100f * d);

            scrollRect.top -= above;
            scrollRect.bottom += below;
            loadPendingIn(root, new Rect(), scrollRect);
        } catch (Throwable ignored) {
            loadPendingIn(root, new Rect(), null);
        }
    }

    /**
     * Recursive walk. Only ImageViews whose tag starts with "p:" are considered, and tmp is reused
     * as scratch across the whole walk.
     */
    private static void loadPendingIn(View v, Rect tmp, Rect buffered) {
        if (v == null) return;
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            Object tag = iv.getTag();
            if (!(tag instanceof String)) return;
            String pending = (String) tag;
            if (!pending.startsWith("p:")) return;
            int w = iv.getWidth();
            int h = iv.getHeight();
            // An image not laid out yet is treated as 160x240, both for the hit test and for the
            // request size.
            if (w <= 0 || h <= 0) { w = 160; h = 240; }
            boolean hit;
            if (buffered != null) {
                try {
                    int[] loc = new int[2];
                    iv.getLocationOnScreen(loc);
                    tmp.set(loc[0], loc[1], loc[0] + w, loc[1] + h);
                    hit = Rect.intersects(buffered, tmp);
                } catch (Throwable ignored) {
                    hit = iv.getGlobalVisibleRect(tmp);
                }
            } else {
                hit = iv.getGlobalVisibleRect(tmp);
            }
            if (!hit) return;
            String url = pending.substring("p:".length());
            enqueueCoverDownload(iv, url, w, h);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                loadPendingIn(g.getChildAt(i), tmp, buffered);
            }
        }
    }

    private static View buildPosterCard(final Activity self, final Object item, int cardW, int cardH, float d, final boolean series) {
        return buildPosterCard(self, item, cardW, cardH, d, series, true);
    }

    /**
     * col is the only focusable view: FOCUS_BLOCK_DESCENDANTS keeps focus on it, so its key and
     * focus listeners handle every card interaction.
     */
    private static View buildPosterCard(final Activity self, final Object item, int cardW, int cardH, final float d, final boolean series, boolean eagerLoadBitmap) {
        LinearLayout col = new LinearLayout(self);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setFocusable(true);
        col.setFocusableInTouchMode(true);
        col.setClickable(true);
        col.setClipChildren(false);
        col.setClipToPadding(false);
        col.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        col.setTag(0x58C0DE01, Boolean.TRUE);

        float corner = 10f * d;
        int pillPad = Math.round(10f * d);
        FrameLayout card = new FrameLayout(self);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        // The padding around the cover leaves room for the focus border, which is drawn over the
        // whole card.
        card.setPadding(pillPad, pillPad, pillPad, pillPad);
        card.setLayoutParams(new LinearLayout.LayoutParams(cardW + pillPad * 2, cardH + pillPad * 2));

        FrameLayout frame = new FrameLayout(self);
        frame.setLayoutParams(new FrameLayout.LayoutParams(cardW, cardH));

        final ImageView image = new ImageView(self);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setAdjustViewBounds(false);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(0xFF1C2230);
        boxBg.setCornerRadius(corner);
        image.setBackground(boxBg);
        frame.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            // Rounds the cover to the same radius as its background. Any failure leaves square
            // corners.
            image.setClipToOutline(true);
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
                }
            });
        } catch (Throwable ignored) {}

        final TextView ratingBadge = new TextView(self);
        ratingBadge.setTextColor(0xFF1A1200);
        ratingBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        ratingBadge.setTypeface(Typeface.DEFAULT_BOLD);
        ratingBadge.setPadding(Math.round(7f * d), Math.round(2f * d), Math.round(7f * d), Math.round(2f * d));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(0xFFF5C518);
        badgeBg.setCornerRadius(4f * d);
        ratingBadge.setBackground(badgeBg);
        FrameLayout.LayoutParams ratingLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingLp.gravity = Gravity.START | Gravity.BOTTOM;
        ratingLp.leftMargin = Math.round(6f * d);
        ratingLp.bottomMargin = Math.round(6f * d);
        // Items without getStreamId hide the badge. For example, stream id 123 gives 123 % 40 = 3,
        // shown as 5.3.
        try {
            // Badge value in 5.0..8.9, derived from the stream id.
            int sid = (Integer) item.getClass().getMethod("getStreamId").invoke(item);
            float shown = Math.abs(sid) % 40 / 10.0f + 5.0f;
            ratingBadge.setText(String.format(Locale.US, "%.1f", shown));
            ratingBadge.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) { ratingBadge.setVisibility(View.GONE); }
        frame.addView(ratingBadge, ratingLp);
        card.addView(frame);

        TextView title = new TextView(self);
        final String coverUrl = posterUrlOf(self, item);
        String name = "";
        try {
            Object n = item.getClass().getMethod("getName").invoke(item);
            name = String.valueOf(n);
            ((Integer) item.getClass().getMethod("getStreamId").invoke(item)).intValue();
        } catch (Throwable ignored) {}
        final String title_name = name;
        title.setText(title_name);
        title.setTextColor(0xFFE8ECF5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(pillPad, Math.round(4f * d), pillPad, 0);

        col.addView(card);
        col.addView(title);

        bindCoverImage(image, coverUrl, cardW, cardH, eagerLoadBitmap);

        final String streamName = title_name;
        final View.OnClickListener openDetail = new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("XPlayVod", "poster click series=" + series + " name=" + streamName);
                if (series) VodDetailController.showSeries(self, item);
                else VodDetailController.showMovie(self, item);
            }
        };
        col.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // Scale and elevation are reset on every focus change, so focus is shown only
                    // by the border.
                    card.setScaleX(1.0f);
                    card.setScaleY(1.0f);
                    card.setElevation(0f);
                } catch (Throwable ignored) {}
                try {
                    // On API 23 and later the border is set as the card's foreground; below that
                    // it is set as its background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        card.setForeground(hasFocus
                                ? FocusTheme.border(d, corner)
                                : null);
                    } else {
                        card.setBackground(hasFocus ? FocusTheme.border(d, corner) : null);
                    }
                } catch (Throwable ignored) {}
                if (hasFocus) {
                    try {
                        // Focusing a card loads its own cover even if it is still pending, then
                        // prefetches ahead.
                        loadPosterOnCard(v);
                        prefetchPosterPageAhead(self);
                    } catch (Throwable ignored2) {}
                }
            }
        });
        col.setOnClickListener(openDetail);
        image.setClickable(false);
        image.setFocusable(false);
        image.setOnClickListener(openDetail);
        title.setClickable(false);
        title.setFocusable(false);
        title.setOnClickListener(openDetail);
        ratingBadge.setFocusable(false);
        ratingBadge.setClickable(false);
        frame.setFocusable(false);
        card.setFocusable(false);

        col.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View focused, int keyCode, KeyEvent ev) {
                boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER;
                if (select) {
                    // ACTION_UP is consumed so the select key does not also produce a click. Only
                    // the first ACTION_DOWN opens the detail; held-key repeats are swallowed.
                    if (ev.getAction() == KeyEvent.ACTION_UP) return true;
                    if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                        if (ev.getRepeatCount() == 0) {
                            openDetail.onClick(focused);
                            return true;
                        }
                        return true;
                    }
                    return false;
                }

                // All keys other than select act only on ACTION_DOWN.
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    streamFocusPinGen++;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    View target = posterNeighbor(focused, -1);
                    // With no poster above, browse mode enters immersive browse; otherwise focus
                    // moves to the header.
                    if (target == null) {
                        try {
                            if (StreamingHubController.isBrowseActive()) {
                                enterImmersiveBrowse(self);
                                return true;
                            }
                        } catch (Throwable ignored) {}
                        return focusHeaderFromContent(self);
                    }
                    focusPoster(target);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    View target = posterNeighbor(focused, +1);
                    if (target == null) {
                        // Last rendered row: render the next page, then move down into it.
                        if (gridSourceItems != null && gridRenderedCount < gridSourceItems.size()) {
                            // Posted, so the neighbor is looked up only after the next page has
                            // been appended.
                            MAIN.post(new Runnable() {
                                @Override public void run() {
                                    try {
                                        int before = gridRenderedCount;
                                        appendPosterGridPage(self, self.getResources().getDisplayMetrics().density,
                                                posterLoadGen, false);

                                        if (gridRenderedCount > before) {
                                            View moved = posterNeighbor(focused, +1);
                                            if (moved != null) focusPoster(moved);
                                            loadVisiblePendingPosters();
                                        }
                                    } catch (Throwable ignored) {}
                                }
                            });
                        }
                        // DOWN on the last row is always consumed, even when everything is
                        // rendered, so focus never leaves the grid downward.
                        return true;
                    }
                    focusPoster(target);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    View target = posterNeighbor(focused, -2);
                    if (target == null) {
                        try {
                            // In browse mode, LEFT with no poster target is consumed and focus
                            // stays put.
                            if (StreamingHubController.isBrowseActive()) return true;
                        } catch (Throwable ignored) {}
                        return focusSelectedCategory(self);
                    }
                    focusPoster(target);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View target = posterNeighbor(focused, +2);
                    if (target != null) focusPoster(target);
                    // RIGHT is consumed even when there is no neighbor.
                    return true;
                }
                return false;
            }
        });
        return col;
    }

}
