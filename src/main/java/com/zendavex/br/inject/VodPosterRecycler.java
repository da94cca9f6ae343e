/*
 * Shows a catalog list as a grid of poster cards in a RecyclerView, placed in the legacy scroll
 * view's slot within the same parent and switched visible against the legacy scroll and empty
 * views. show() stores the activity and legacy views in static fields, bumps a generation counter,
 * creates the recycler, layout manager and adapter when needed, and gives the adapter a copy of
 * the items. The adapter sizes each card from metrics() and binds it through PosterVH, which reads
 * the title and id by reflection and wires click, focus and D-pad handling. loadCover tries a
 * memory cache, then a disk decode on a pool thread, then the network loader, and drops any result
 * whose generation or view tag no longer matches. All state is static, so only one grid exists at
 * a time; background results come back to the main thread through MAIN.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grade de posters do catálogo VOD em RecyclerView, exibida no lugar da lista legada.
 */
public final class VodPosterRecycler {
    private static final int TAG_HOST = 1489034800;
    /**
     * Posts the first-item focus request and decoded covers back to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Read by the adapter when creating and binding cards, so it must be set before any data
     * reaches the adapter.
     */
    private static volatile Activity host;
    /** Incrementado a cada show(); carregamentos de capa de gerações antigas são descartados. */
    private static volatile int loadGen;
    /**
     * Kept so hide() and the empty path can restore or hide the views that show() was given.
     */
    private static View legacyScroll;
    private static View legacyEmpty;
    private static RecyclerView recycler;
    private static GridLayoutManager layoutManager;
    private static PosterAdapter adapter;
    /**
     * Used when the adapter is cleared on the empty path, so cleared data keeps the current mode.
     */
    private static volatile boolean seriesMode;

    private VodPosterRecycler() {}

    /**
     * All three checks are needed: a recycler left over from an earlier screen may still be
     * VISIBLE yet detached.
     */
    public static boolean isActive() {
        return recycler != null && recycler.getVisibility() == View.VISIBLE && recycler.getParent() != null;
    }

    /**
     * Returns false only when there is no activity or the recycler cannot be inserted; in that
     * case the legacy views are left unchanged.
     */
    public static boolean show(Activity act, List items, boolean series, View legacyScroll, View legacyEmpty) {
        if (act == null) return false;
        host = act;
        VodPosterRecycler.legacyScroll = legacyScroll;
        VodPosterRecycler.legacyEmpty = legacyEmpty;
        seriesMode = series;
        loadGen++;
        // An empty or null list never creates the recycler; it hides both the grid and the legacy
        // scroll, shows the empty view with a no-titles message, and still counts as handled.
        if (items == null || items.isEmpty()) {
            hideRecyclerShowEmpty(true, "Nenhum título nesta categoria");
            return true;
        }
        // Must run before computeColumns so the column count can use the width of the recycler
        // actually in the layout.
        if (!ensureRecycler(act, legacyScroll)) return false;
        int cols = computeColumns(act);
        // The legacy empty view is hidden as well, in case an earlier empty list left it showing.
        if (legacyEmpty != null) legacyEmpty.setVisibility(View.GONE);
        if (legacyScroll != null) legacyScroll.setVisibility(View.GONE);
        recycler.setVisibility(View.VISIBLE);
        // The layout manager is rebuilt only when the span count changes or the recycler is new,
        // which keeps scroll and prefetch state across lists of the same width.
        if (layoutManager == null || layoutManager.getSpanCount() != cols) {
            layoutManager = new GridLayoutManager(act, cols);
            try {
                layoutManager.setInitialPrefetchItemCount(perfLight() ? 6 : 10);
            } catch (Throwable ignored) {
            }
            recycler.setLayoutManager(layoutManager);
        }
        if (adapter == null) {
            adapter = new PosterAdapter();
            recycler.setAdapter(adapter);
        }
        // The list is copied, so later changes to the caller's list do not reach the adapter;
        // passing loadGen ties every new bind to this call's generation.
        adapter.setData(new ArrayList(items), series, loadGen);
        recycler.scrollToPosition(0);
        // Posted rather than run inline, because the children exist only after the next layout
        // pass.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (recycler != null && recycler.getChildCount() > 0) {
                        View v = recycler.getChildAt(0);
                        if (v != null) v.requestFocus();
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        return true;
    }

    /**
     * Used to return focus to the grid from elsewhere; returns false when the grid is not showing
     * or nothing can take focus.
     */
    public static boolean requestFirstFocus() {
        try {
            if (!isActive() || recycler == null) return false;
            // The holder for position 0 is preferred; the first attached child is a fallback and
            // may belong to another position after scrolling.
            RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(0);
            if (vh != null && vh.itemView.requestFocus()) return true;
            if (recycler.getChildCount() > 0) return recycler.getChildAt(0).requestFocus();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Only the legacy scroll is restored; the empty view's visibility is left as it was.
     */
    public static void hide() {
        try {
            if (recycler != null) recycler.setVisibility(View.GONE);
            if (legacyScroll != null) legacyScroll.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * With showEmpty false, the legacy scroll comes back instead of the empty view.
     */
    private static void hideRecyclerShowEmpty(boolean showEmpty, String msg) {
        try {
            if (recycler != null) recycler.setVisibility(View.GONE);
            if (legacyScroll != null) legacyScroll.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
            if (legacyEmpty != null) {
                if (legacyEmpty instanceof TextView && msg != null) ((TextView) legacyEmpty).setText(msg);
                legacyEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
            }
            // Clearing the adapter drops the old posters, so the grid does not flash stale items
            // when it is shown again.
            if (adapter != null) adapter.setData(Collections.emptyList(), seriesMode, loadGen);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true when a usable recycler already sits beside the legacy view; otherwise it builds
     * one in the legacy view's slot.
     */
    private static boolean ensureRecycler(Activity act, View legacy) {
        try {
            // A recycler that is not beside this screen's legacy grid (detached, or left in an
            // earlier activity's window) is rebuilt rather than reused.
            if (recycler != null && recycler.getParent() != null && legacy != null
                    && recycler.getParent() == legacy.getParent()) return true;
            // Also covers a null legacy view, because instanceof is false for null; without a
            // ViewGroup parent there is no slot to insert into.
            if (!(legacy instanceof View) || !(legacy.getParent() instanceof ViewGroup)) return false;
            ViewGroup parent = (ViewGroup) legacy.getParent();
            int idx = parent.indexOfChild(legacy);
            ViewGroup.LayoutParams lp = legacy.getLayoutParams();
            recycler = new RecyclerView(act);
            // The layout manager and adapter belong to the old recycler, so they are cleared here
            // and show() builds new ones for this view.
            layoutManager = null;
            adapter = null;
            recycler.setTag(TAG_HOST);
            recycler.setHasFixedSize(true);
            recycler.setItemViewCacheSize(perfLight() ? 10 : 18);
            // Lets a card take focus before the recycler itself, which keeps D-pad focus on the
            // posters.
            recycler.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            recycler.setClipToPadding(false);
            float d = act.getResources().getDisplayMetrics().density;
            int pad = Math.round(12 * d);
            recycler.setPadding(pad, Math.round(4 * d), pad, pad);
            recycler.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent ev) {
                    return false;
                }
            });
            // Taking the legacy view's index and layout params puts the grid exactly where the
            // legacy list was; an index of -1 appends at the end.
            parent.addView(recycler, idx < 0 ? parent.getChildCount() : idx, lp);
            legacy.setVisibility(View.GONE);
            return true;
        } catch (Throwable t) {
            Log.e("XPlayVod", "ensureRecycler", t);
            return false;
        }
    }

    /**
     * The width source is, in order: the recycler's measured width, then the legacy scroll's, then
     * an estimate from the screen width minus a side margin.
     */
    private static int computeColumns(Activity act) {
        float d = act.getResources().getDisplayMetrics().density;
        int gap = Math.round(12 * d);
        int pad = Math.round(20 * d);
        int usable = 0;
        try {
            if (recycler != null && recycler.getWidth() > pad) {
                usable = recycler.getWidth() - pad;
            } else if (legacyScroll != null && legacyScroll.getWidth() > pad) {
                usable = legacyScroll.getWidth() - pad;
            }
        } catch (Throwable ignored) {
        }
        // Views not measured yet report a width of 0, which leads here. For example, at density 2
        // on a 1920 px screen: max(560, 1920 - 480 - 40) = 1400.
        if (usable < Math.round(200 * d)) {
            int scr = act.getResources().getDisplayMetrics().widthPixels;
            usable = Math.max(Math.round(280 * d), scr - Math.round(240 * d) - pad);
        }
        int minCol = Math.round(110 * d);
        int maxCols = 6;
        // For example, at density 2 with a usable width of 1560: (1560 + 24) / (220 + 24) = 6. The
        // result is then clamped, so it is always 5 or 6.
        int cols = (usable + gap) / (minCol + gap);
        return Math.max(5, Math.min(maxCols, cols));
    }

    /**
     * Returns {columns, card width, card height, gap} in pixels, using the same width source as
     * computeColumns.
     */
    private static int[] metrics(Activity act) {
        float d = act.getResources().getDisplayMetrics().density;
        int gap = Math.round(12 * d);
        int cols = computeColumns(act);
        int pad = Math.round(20 * d);
        int usable = 0;
        try {
            if (recycler != null && recycler.getWidth() > pad) {
                usable = recycler.getWidth() - pad;
            } else if (legacyScroll != null && legacyScroll.getWidth() > pad) {
                usable = legacyScroll.getWidth() - pad;
            }
        } catch (Throwable ignored) {
        }
        if (usable < Math.round(200 * d)) {
            int scr = act.getResources().getDisplayMetrics().widthPixels;
            usable = Math.max(Math.round(280 * d), scr - Math.round(240 * d) - pad);
        }
        int minCardW = Math.round(110 * d);
        // For example, 6 columns over 1560 px with a 24 px gap: (1560 - 120) / 6 = 240 wide and
        // 360 tall at the 1.5 ratio. The width is never below the 110 dp minimum.
        int w = Math.max(minCardW, (usable - (cols - 1) * gap) / cols);
        int h = Math.round(w * 1.5f);
        return new int[]{cols, w, h, gap};
    }

    /**
     * Asks UiPerfMode.isConstrained through reflection; the lighter setting drives cache, prefetch
     * and decode sizes throughout this class.
     */
    private static boolean perfLight() {
        try {
            Class<?> c = Class.forName("com.zendavex.br.inject.UiPerfMode");
            Object v = c.getMethod("isConstrained").invoke(null);
            return Boolean.TRUE.equals(v);
        } catch (Throwable ignored) {
            // A missing class or a failed call counts as constrained, so the smaller budgets
            // apply.
            return true;
        }
    }

    /**
     * Holds a card's views along with the generation and size of its last bind.
     */
    private static final class PosterVH extends RecyclerView.ViewHolder {
        final View root;
        final FrameLayout coverWrap;
        final android.widget.ImageView cover;
        final TextView badge;
        final TextView name;
        final float dens;
        String boundUrl;
        int bindGen;
        int posterW;
        int posterH;

        /**
         * Relies on the child order built by createCardShell (the cover frame then the title;
         * inside the frame, the image then the badge). Reordering that layout breaks these casts.
         */
        PosterVH(View itemView, float density) {
            super(itemView);
            root = itemView;
            dens = density;
            ViewGroup vg = (ViewGroup) itemView;
            coverWrap = (FrameLayout) vg.getChildAt(0);
            cover = (android.widget.ImageView) coverWrap.getChildAt(0);
            badge = (TextView) coverWrap.getChildAt(1);
            name = (TextView) vg.getChildAt(1);
            posterW = coverWrap.getLayoutParams().width;
            posterH = coverWrap.getLayoutParams().height;
        }

        /**
         * Clearing the tag makes in-flight results for this view fail their tag check in
         * loadCover, so a recycled card never shows a stale poster.
         */
        void recycle() {
            try {
                VodCoverLoader.clear(cover);
                boundUrl = null;
                cover.setTag(null);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Resizes the card, fills its text, starts the cover load, and installs the listeners. It
         * runs again on every rebind, so the listeners always capture the current item and
         * position.
         */
        void bind(final Activity act, final Object item, final boolean series, int pw, int ph, final int gen,
                int adapterPos, int totalCount) {
            bindGen = gen;
            posterW = pw;
            posterH = ph;
            try {
                // Sizes come from metrics() on each bind, so a change in column width reaches
                // cards that were created at an older size.
                ViewGroup.LayoutParams rlp = root.getLayoutParams();
                if (rlp != null) {
                    rlp.width = pw;
                    root.setLayoutParams(rlp);
                }
                ViewGroup.LayoutParams lp = coverWrap.getLayoutParams();
                if (lp != null) {
                    lp.width = pw;
                    lp.height = ph;
                    coverWrap.setLayoutParams(lp);
                }
            } catch (Throwable ignored) {
            }

            // Titles and ids are read by reflection; if either call fails, the defaults of an
            // empty title and id 0 remain.
            String title = "";
            int sid = 0;
            try {
                title = String.valueOf(item.getClass().getMethod("getName").invoke(item));
                sid = (Integer) item.getClass().getMethod("getStreamId").invoke(item);
            } catch (Throwable ignored) {
            }
            name.setText(title);
            badge.setVisibility((sid % 3) == 0 ? View.VISIBLE : View.GONE);

            String url = VodCatalogController.posterUrlOf(act, item);
            boundUrl = url;
            // Clears the poster left over from the previous item before any load starts.
            cover.setImageDrawable(null);
            if (url != null && !url.isEmpty()) {
                // The URL tag is the key that loadCover compares before showing a result in this
                // view.
                cover.setTag(url);
                loadCover(cover, url, pw, ph, gen);
            } else {
                cover.setTag(null);
            }

            final android.view.View.OnClickListener open = new android.view.View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        if (series) VodDetailController.showSeries(act, item);
                        else VodDetailController.showMovie(act, item);
                    } catch (Throwable t) {
                        Log.w("XPlayVod", "poster open", t);
                    }
                }
            };
            root.setOnClickListener(open);
            // Built once per bind and reused for every focus change of this card.
            final Drawable focusFg = FocusTheme.border(dens, 10 * dens);
            root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean focused) {
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    try {
                        if (Build.VERSION.SDK_INT >= 23) {
                            coverWrap.setForeground(focused ? focusFg : null);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            // Enter and D-pad center open the item here, so key presses do not depend on the click
            // path.
            root.setOnKeyListener(new android.view.View.OnKeyListener() {
                @Override public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                        // Only the first ACTION_DOWN opens the item. Repeats and the matching
                        // ACTION_UP are consumed, so holding the key opens it just once.
                        if (event.getAction() == android.view.KeyEvent.ACTION_UP) return true;
                        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                            if (event.getRepeatCount() == 0) open.onClick(v);
                            return true;
                        }
                        return false;
                    }
                    // Pressing D-pad up from the first row hands focus to the header. For example,
                    // with 6 columns, positions 0 to 5 go up; the others use default focus search.
                    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                            && keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                        // Falls back to 5 columns when no layout manager exists.
                        int span = layoutManager != null ? layoutManager.getSpanCount() : 5;
                        if (adapterPos < span) {
                            try {
                                return VodCatalogController.focusHeaderFromContent(act);
                            } catch (Throwable ignored) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Every stage checks gen against loadGen, so work started for an older show() stops at its
     * next checkpoint.
     */
    private static void loadCover(final android.widget.ImageView cover, final String url,
            final int pw, final int ph, final int gen) {
        if (gen != loadGen) return;
        // Zero or negative sizes fall back to 300 x 450.
        int w = pw > 0 ? pw : 300;
        int h = ph > 0 ? ph : 450;
        try {
            // A memory hit is shown immediately with no placeholder and no thread hop.
            Bitmap mem = VodCatalogController.peekPosterBitmap(url);
            if (mem != null && !mem.isRecycled()) {
                cover.setImageBitmap(mem);
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            // A plain fill stands in while the disk or network load runs.
            cover.setImageDrawable(new ColorDrawable(0xFF1C2230));
        } catch (Throwable ignored) {
        }
        try {
            // Decode size is the larger side, at least 96 and at most 220 (160 when constrained).
            // For example, 240 x 360 gives min(360, 220) = 220.
            final int cap = Math.min(Math.max(96, Math.max(w, h)), perfLight() ? 160 : 220);
            VodCoverLoader.decodePool().execute(new Runnable() {
                @Override public void run() {
                    // Checked on the pool thread before the disk read, so a stale request does no
                    // I/O.
                    if (gen != loadGen) return;
                    Bitmap bmp = null;
                    try {
                        bmp = PosterDiskCache.loadFromDiskOnly(url, cap);
                    } catch (Throwable ignored) {
                    }
                    // A disk hit is stored in the memory cache, which lets a later bind of the
                    // same URL take the fast path.
                    if (bmp != null && !bmp.isRecycled()) {
                        try {
                            VodCatalogController.putPosterBitmap(url, bmp);
                        } catch (Throwable ignored) {
                        }
                        final Bitmap show = bmp;
                        MAIN.post(new Runnable() {
                            @Override public void run() {
                                if (gen != loadGen) return;
                                try {
                                    // The tag comparison stops a result from landing on a view
                                    // that has since been rebound to another URL.
                                    if (url.equals(String.valueOf(cover.getTag()))) cover.setImageBitmap(show);
                                } catch (Throwable ignored) {
                                }
                            }
                        });
                        return;
                    }
                    // On a disk miss, the network load is started on the main thread, and only if
                    // this view still shows the same URL.
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            if (gen != loadGen) return;
                            if (!url.equals(String.valueOf(cover.getTag()))) return;
                            VodCoverLoader.loadInto(cover, url, w, h);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            // If the pool cannot accept the task, the network load runs directly from the caller's
            // thread.
            VodCoverLoader.loadInto(cover, url, w, h);
        }
    }

    /**
     * Keeps its own list together with the mode and generation of the last setData, and applies
     * them to every bind.
     */
    private static final class PosterAdapter extends RecyclerView.Adapter<PosterVH> {
        private final ArrayList data = new ArrayList();
        private boolean series;
        private int gen;

        /**
         * Replaces the whole list and redraws everything, which rebinds every visible card with
         * the new generation.
         */
        void setData(List items, boolean series, int gen) {
            data.clear();
            if (items != null) data.addAll(items);
            this.series = series;
            this.gen = gen;
            notifyDataSetChanged();
        }

        /**
         * Uses the stored activity, else the parent's context when it is an Activity, else fixed
         * fallback sizes.
         */
        @Override public PosterVH onCreateViewHolder(ViewGroup parent, int viewType) {
            Activity act = host;
            if (act == null && parent.getContext() instanceof Activity) act = (Activity) parent.getContext();
            float d = parent.getResources().getDisplayMetrics().density;
            int[] m = act != null ? metrics(act) : new int[]{8, Math.round(88 * d), Math.round(128 * d), Math.round(8 * d)};
            View root = createCardShell(parent, m[1], m[2], d);
            return new PosterVH(root, d);
        }

        /**
         * Binds the card, then prefetches covers for the next few positions unless heavy playback
         * is active.
         */
        @Override public void onBindViewHolder(PosterVH holder, int position) {
            if (position < 0 || position >= data.size()) return;
            Object item = data.get(position);
            Activity act = host;
            int pw;
            int ph;
            // Without an activity, the card keeps the size from its last bind or from its
            // creation.
            if (act != null) {
                int[] m = metrics(act);
                pw = m[1];
                ph = m[2];
            } else {
                pw = holder.posterW;
                ph = holder.posterH;
            }
            holder.bind(act, item, series, pw, ph, gen, position, getItemCount());
            try {
                if (VodCoverLoader.isHeavyPlayback()) return;
                int ahead = perfLight() ? 4 : 8;
                int cap = Math.min(Math.max(pw, ph), perfLight() ? 160 : 220);
                // Prefetches positions +1 to +4 (or +8 when not constrained), stopping at the end
                // of the list and skipping URLs shorter than 8 characters.
                for (int p = position + 1; p <= position + ahead && p < data.size(); p++) {
                    String u = VodCatalogController.posterUrlOf(act, data.get(p));
                    if (u != null && u.length() >= 8) VodCoverLoader.prefetch(u, cap);
                }
            } catch (Throwable ignored) {
            }
        }

        @Override public int getItemCount() {
            return data.size();
        }

        /**
         * Releases the cover and its tag before the holder is reused.
         */
        @Override public void onViewRecycled(PosterVH holder) {
            holder.recycle();
        }
    }

    /**
     * Builds one card: a focusable column holding a rounded cover frame (image plus badge) and a
     * title of up to two lines below it.
     */
    private static View createCardShell(ViewGroup parent, int cardW, int cardH, float d) {
        LinearLayout col = new LinearLayout(parent.getContext());
        col.setOrientation(LinearLayout.VERTICAL);
        col.setFocusable(true);
        col.setFocusableInTouchMode(true);
        col.setClickable(true);
        // Blocking descendants makes the whole card the focus target, which the key and focus
        // listeners in bind expect.
        col.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The width is fixed by the caller; the height wraps, so the title can take one or two
        // lines.
        col.setLayoutParams(new RecyclerView.LayoutParams(cardW, -2));

        FrameLayout coverWrap = new FrameLayout(parent.getContext());
        coverWrap.setLayoutParams(new LinearLayout.LayoutParams(cardW, cardH));
        android.widget.ImageView cover = new android.widget.ImageView(parent.getContext());
        cover.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        GradientDrawable ph = new GradientDrawable();
        ph.setColor(0xFF1C2230);
        final float radius = 10 * d;
        ph.setCornerRadius(radius);
        cover.setBackground(ph);
        coverWrap.addView(cover, new FrameLayout.LayoutParams(-1, -1));

        try {
            // Clipping to a rounded outline gives the image the same corners as its background;
            // below API 21 the corners stay square.
            if (Build.VERSION.SDK_INT >= 21) {
                coverWrap.setClipToOutline(true);
                coverWrap.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
            }
        } catch (Throwable ignored) {
        }

        TextView badge = new TextView(parent.getContext());
        badge.setText("NOVO");
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        badge.setPadding(Math.round(6 * d), Math.round(2 * d), Math.round(6 * d), Math.round(2 * d));
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(0xFF7A4CFF);
        bb.setCornerRadius(4 * d);
        badge.setBackground(bb);
        // The badge sits in the frame's top-start corner above the image, offset by a small
        // margin.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2);
        blp.gravity = Gravity.START | Gravity.TOP;
        blp.leftMargin = Math.round(6 * d);
        blp.topMargin = Math.round(6 * d);
        coverWrap.addView(badge, blp);
        col.addView(coverWrap);

        TextView name = new TextView(parent.getContext());
        name.setTextColor(0xFFE8ECF5);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        name.setMaxLines(2);
        name.setPadding(0, Math.round(6 * d), 0, 0);
        col.addView(name);
        return col;
    }
}
