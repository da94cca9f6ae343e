/*
 * Builds one RecyclerView inside a given LinearLayout column and shows category items as focusable
 * text rows, with a pill background marking the selected or focused row. installInto must run
 * first: it creates the RecyclerView and adapter, or reuses them when the stored Activity tag
 * matches, and the other entry points return early while the adapter is null. submit replaces the
 * rows and moves focus to the selected id, falling back to "__todos__" and then row 0. All state
 * is static, so only one recycler is tracked at a time. A click records the selected id, restyles
 * every row through a payload refresh and then calls the registered listener.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Injects one RecyclerView into the categories column and renders category rows
 * as adapter items.
 */
public final class VodCategoryRecycler {

    private static final int TAG_HOST = 1489034816; // view tag key holding the owning Activity

    /**
     * Row data; id must be non-null, because binding, stable ids and selection all call item.id
     * directly, and name is the text shown.
     */
    public static final class Item {
        public final String id;
        public final String name;

        public Item(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Called after a row is picked, once selectedId is updated and rows are restyled; anything it
     * throws is swallowed by pick.
     */
    public interface OnCategoryPick {
        void onPick(String id, String name);
    }

    /**
     * Main-thread handler that submit uses to defer focus to a later message, after the data
     * change has had a chance to produce row views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static OnCategoryPick listener;
    private static RecyclerView recycler;
    private static CatAdapter adapter;
    /**
     * Id of the selected category, where an empty string means none; binding, focus changes and
     * the payload refresh compare against it.
     */
    private static volatile String selectedId = "";
    /**
     * Activity from the last installInto; DPAD_UP on row 0 passes it to the header focus call.
     */
    private static Activity host;
    /**
     * Density captured at install; style and row padding use a fallback while it is still 0.
     */
    private static float dens;

    private VodCategoryRecycler() {}

    public static void setListener(OnCategoryPick l) {
        listener = l;
    }

    /**
     * True only when the recycler exists, has a parent and is VISIBLE, so a recycler removed by a
     * later removeAllViews on the column counts as inactive.
     */
    public static boolean isActive() {
        return recycler != null && recycler.getParent() != null && recycler.getVisibility() == View.VISIBLE;
    }

    /**
     * host and dens are set before the try, so they change even when setup fails; null arguments
     * and any exception return false, and exceptions are logged.
     */
    public static boolean installInto(final Activity act, LinearLayout catLayout) {
        if (act == null || catLayout == null) return false;
        host = act;
        dens = act.getResources().getDisplayMetrics().density;
        try {
            ViewParent sp = catLayout.getParent();
            if (sp instanceof ViewGroup) {
                ViewGroup.LayoutParams clp = catLayout.getLayoutParams();
                if (clp != null) {
                    clp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // A bounded height keeps the RecyclerView virtualized; with WRAP_CONTENT
                    // it would lay out every category row at once.
                    clp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    catLayout.setLayoutParams(clp);
                }
                // setFillViewport makes the ScrollView stretch its child to the viewport height,
                // so the MATCH_PARENT height resolves to the visible area.
                if (sp instanceof ScrollView) {
                    ((ScrollView) sp).setFillViewport(true);
                }
            }
            // Drops whatever rows the column held, including an earlier copy of this recycler.
            catLayout.removeAllViews();
            // A new RecyclerView and adapter are built on first install or when the Activity
            // differs from the tagged one, so a new Activity starts with an empty list until
            // submit; otherwise the old instance keeps its items.
            if (recycler == null || recycler.getTag(TAG_HOST) != host) {
                recycler = new RecyclerView(act);
                recycler.setTag(TAG_HOST, act);
                recycler.setHasFixedSize(true);
                // With no item animator, payload refreshes restyle rows in place without change
                // animations.
                recycler.setItemAnimator(null);
                recycler.setItemViewCacheSize(UiPerfMode.sideMenuCacheSize());
                recycler.setLayoutManager(new LinearLayoutManager(act));
                // The recycler itself takes no focus; FOCUS_AFTER_DESCENDANTS lets rows receive
                // it, which the row key handlers rely on.
                recycler.setFocusable(false);
                recycler.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                adapter = new CatAdapter();
                recycler.setAdapter(adapter);
            }
            // addView throws if the view already has a parent, so any previous parent must release
            // it first.
            if (recycler.getParent() instanceof ViewGroup) {
                ((ViewGroup) recycler.getParent()).removeView(recycler);
            }
            catLayout.addView(
                    recycler,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            return true;
        } catch (Throwable t) {
            Log.w("XPlayVodCat", "install: " + t.getMessage());
            return false;
        }
    }

    /**
     * Null items become an empty list and a null selId becomes "". Example: ids [__pesquisar__,
     * __todos__, 42] with selId "99" give -1, the "__todos__" fallback gives 1, so the list
     * scrolls to row 1 and focus on it is posted.
     */
    public static void submit(List<Item> items, String selId) {
        if (adapter == null) return;
        selectedId = selId != null ? selId : "";
        adapter.setItems(items != null ? items : new ArrayList<Item>());
        int focusIdx = adapter.indexOfId(selectedId);
        if (focusIdx < 0) focusIdx = adapter.indexOfId("__todos__");
        if (focusIdx < 0) focusIdx = 0;
        if (recycler != null) {
            recycler.scrollToPosition(focusIdx);
            final int fi = focusIdx;
            // Focus is posted rather than applied now because rows for the new data may not be
            // bound until the next layout pass.
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    focusIndex(fi);
                }
            });
        }
    }

    public static void focusTodos() {
        if (adapter == null) return;
        int idx = adapter.indexOfId("__todos__");
        focusIndex(idx < 0 ? 0 : idx);
    }

    /**
     * Out-of-range indexes, including any index on an empty list, are ignored. A row whose holder
     * is already bound gets focus at once; otherwise a single retry is posted after
     * scrollToPosition, and if there is still no holder nothing happens. Exceptions are swallowed.
     */
    public static void focusIndex(int index) {
        if (recycler == null || adapter == null) return;
        if (index < 0 || index >= adapter.getItemCount()) return;
        try {
            recycler.scrollToPosition(index);
            RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(index);
            if (vh != null) {
                vh.itemView.requestFocus();
                return;
            }
            recycler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder v2 = recycler.findViewHolderForAdapterPosition(index);
                    if (v2 != null) v2.itemView.requestFocus();
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public static String getSelectedId() {
        return selectedId;
    }

    // Row to focus when entering the list: selected, else "__todos__", else the first row.
    public static View selectedOrFirstRow() {
        // Returns null only when nothing is installed or the list is empty; otherwise the row view
        // if one is bound, else the recycler itself, so callers still get a focus target.
        if (recycler == null || adapter == null || adapter.getItemCount() <= 0) return null;
        int idx = adapter.indexOfId(selectedId);
        if (idx < 0) idx = adapter.indexOfId("__todos__");
        if (idx < 0) idx = 0;
        try {
            RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(idx);
            if (vh != null) return vh.itemView;
            // scrollToPosition only requests a layout, so this second lookup can still miss, in
            // which case the recycler is returned.
            recycler.scrollToPosition(idx);
            vh = recycler.findViewHolderForAdapterPosition(idx);
            if (vh != null) return vh.itemView;
        } catch (Throwable ignored) {
        }
        return recycler;
    }

    public static void focusSearch() {
        if (adapter == null) return;
        // Focuses the "__pesquisar__" row, or row 0 when no row has that id.
        int idx = adapter.indexOfId("__pesquisar__");
        focusIndex(idx < 0 ? 0 : idx);
    }

    public static void focusSelected() {
        if (adapter == null) return;
        // Same fallback chain as submit: selected id, then "__todos__", then row 0.
        int idx = adapter.indexOfId(selectedId);
        if (idx < 0) idx = adapter.indexOfId("__todos__");
        focusIndex(idx < 0 ? 0 : idx);
    }

    /**
     * Empties rows and selection but keeps the recycler and adapter installed, so a later submit
     * can refill them.
     */
    public static void clear() {
        try {
            if (adapter != null) adapter.setItems(new ArrayList<Item>());
        } catch (Throwable ignored) {
        }
        selectedId = "";
    }

    private static void pick(String id, String name) {
        // selectedId is set before the payload refresh so rebound rows see the new selection, and
        // the listener runs last.
        selectedId = id != null ? id : "";
        if (adapter != null) adapter.notifySelection();
        if (listener != null) {
            try {
                listener.onPick(id, name);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Pill background: gradient when active (selected or focused), transparent otherwise. */
    private static void style(TextView a, boolean active) {
        if (a == null) return;
        // Before installInto the density is taken as 1, so the radius becomes 20 pixels rather
        // than 20dp.
        float d = dens > 0 ? dens : 1f;
        // A fresh drawable per call means rows never share one background instance.
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(20f * d);
        if (active) {
            pill.setColors(new int[] {0xFF3B6CFF, 0xFF9B3DFF});
            pill.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            a.setTextColor(0xFFFFFFFF);
        } else {
            pill.setColor(0x00000000);
            a.setTextColor(0xFFD5DBE8);
        }
        a.setBackground(pill);
    }

    /**
     * Holder whose item view is the row TextView itself.
     */
    private static final class CatVH extends RecyclerView.ViewHolder {
        final TextView row;

        CatVH(TextView v) {
            super(v);
            this.row = v;
        }
    }

    /**
     * Keeps its own copy of the rows; changes arrive only through setItems, a full refresh, or
     * notifySelection, a style-only payload refresh.
     */
    private static final class CatAdapter extends RecyclerView.Adapter<CatVH> {
        private final ArrayList<Item> items = new ArrayList<>();

        CatAdapter() {
            // Stable ids come from the hash of each item id, so two ids with equal hashes share a
            // stable id.
            setHasStableIds(true);
        }

        void setItems(List<Item> next) {
            // Copies next, so later changes to the caller's list do not touch the rows.
            items.clear();
            if (next != null) items.addAll(next);
            notifyDataSetChanged();
        }

        void notifySelection() {
            // Boolean.TRUE is a non-empty payload, which routes every row to the three-argument
            // bind that only restyles and leaves text and listeners untouched.
            notifyItemRangeChanged(0, items.size(), Boolean.TRUE);
        }

        int indexOfId(String id) {
            // Linear scan returning the first matching row, or -1 for a null or absent id.
            if (id == null) return -1;
            for (int i = 0; i < items.size(); i++) {
                if (id.equals(items.get(i).id)) return i;
            }
            return -1;
        }

        @Override
        public CatVH onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a bold 13sp TextView that is also focusable in touch mode, so touch and
            // D-pad both put focus on it.
            TextView a = new TextView(parent.getContext());
            a.setTextColor(0xFFD5DBE8);
            a.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            a.setTypeface(Typeface.DEFAULT_BOLD);
            a.setFocusable(true);
            a.setFocusableInTouchMode(true);
            a.setClickable(true);
            // Padding is 14dp horizontal and 11dp vertical; at density 2 that is 28 and 22 pixels.
            float d = dens > 0 ? dens : parent.getResources().getDisplayMetrics().density;
            a.setPadding(
                    Math.round(14f * d),
                    Math.round(11f * d),
                    Math.round(14f * d),
                    Math.round(11f * d));
            RecyclerView.LayoutParams rp =
                    new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            a.setLayoutParams(rp);
            return new CatVH(a);
        }

        @Override
        public void onBindViewHolder(final CatVH holder, final int position) {
            // Full bind: sets text and style and replaces the focus, click and key listeners, so
            // each captures this item and holder.
            final Item item = items.get(position);
            final TextView row = holder.row;
            row.setText(item.name);
            boolean selected = item.id.equals(selectedId);
            // A rebound view that still holds focus keeps the active style even when it is not the
            // selected row.
            style(row, selected || row.isFocused());
            row.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // The current selectedId is read at focus-change time, so the selected
                            // row stays highlighted after losing focus.
                            style((TextView) v, item.id.equals(selectedId) || hasFocus);
                        }
                    });
            row.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Focus is requested first so the clicked row is also the focused
                                // one when pick restyles the rows.
                                v.requestFocus();
                            } catch (Throwable ignored) {
                            }
                            pick(item.id, item.name);
                        }
                    });
            row.setOnKeyListener(
                    new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Only DOWN and UP events are handled; any other action is passed on
                            // unhandled.
                            if (event.getAction() != KeyEvent.ACTION_DOWN
                                    && event.getAction() != KeyEvent.ACTION_UP) return false;
                            // The holder's current position is read, not the bound one, since rows
                            // can move after binding; it is -1 while the holder is unbound.
                            int pos = holder.getBindingAdapterPosition();
                            if (event.getAction() == KeyEvent.ACTION_DOWN
                                    && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                // Up from row 0 hands focus to the header; the event is consumed
                                // even with no host or when that call throws, so default focus
                                // search never moves it elsewhere.
                                if (pos > 0) {
                                    focusIndex(pos - 1);
                                    return true;
                                }
                                Activity act = host;
                                if (act != null) {
                                    try {
                                        return VodCatalogController.focusHeaderFromContent(act);
                                    } catch (Throwable ignored) {
                                    }
                                }
                                return true;
                            }
                            if (event.getAction() == KeyEvent.ACTION_DOWN
                                    && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                // Down on the last row, or on an unbound holder, is still
                                // consumed, so focus does not leave the bottom of the list.
                                if (pos >= 0 && pos + 1 < items.size()) {
                                    focusIndex(pos + 1);
                                    return true;
                                }
                                return true;
                            }
                            if (event.getAction() == KeyEvent.ACTION_DOWN
                                    && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                // Right on the "__pesquisar__" row acts as a click; on other rows
                                // focus moves to the first poster, and if that fails the event
                                // goes to default handling.
                                if ("__pesquisar__".equals(item.id)) {
                                    v.performClick();
                                    return true;
                                }
                                try {
                                    if (VodPosterRecycler.requestFirstFocus()) return true;
                                } catch (Throwable ignored) {
                                }
                                return false;
                            }
                            // Center and Enter click on key release; returning true consumes the
                            // release.
                            if (event.getAction() == KeyEvent.ACTION_UP
                                    && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                            || keyCode == KeyEvent.KEYCODE_ENTER)) {
                                v.performClick();
                                return true;
                            }
                            return false;
                        }
                    });
        }

        @Override
        public void onBindViewHolder(CatVH holder, int position, List<Object> payloads) {
            // Any non-empty payload is treated as a selection refresh that only recomputes the
            // style; an empty payload falls back to the full bind.
            if (payloads != null && !payloads.isEmpty()) {
                Item item = items.get(position);
                style(holder.row, item.id.equals(selectedId) || holder.row.isFocused());
                return;
            }
            onBindViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The item id's String hash, widened to long.
            return items.get(position).id.hashCode();
        }
    }
}
