/*
 * Draws focus outlines for Android views and swaps them with each view's normal background as
 * focus changes. An outline is a transparent rounded rectangle with a stroke whose width and
 * corner radius grow with a scale factor, and a Role can pick the radius. border() keeps each
 * built outline's ConstantState in a shared concurrent map keyed by scale and radius, then hands
 * out a new mutated copy on later calls. Per-view state lives in view tags: the idle background to
 * restore, the padding saved before the first adjustment, a cached focus drawable and the last
 * background applyListItem set. apply restores a remembered background only if
 * rememberIdleBackground ran earlier; applyListItem calls it itself.
 */
package com.zendavex.br.inject;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ConcurrentHashMap;

/**
 * FocusTheme - borda de foco do app.
 *
 *  - Foco usa 1 GradientDrawable estático (só contorno), com pool de ConstantState.
 *  - Sem scale em foco.
 *  - Toda view focável: setDefaultFocusHighlightEnabled(false).
 */
public final class FocusTheme {

    private static final float FOCUS_SCALE = 1.0f;
    public static final float HOME_POSTER_SCALE = 1.0f;

    // ── CORES ─────────────────────────────────────────────────────────────────
    public static final int FOCUS = 0xFF60A5FA;
    /**
     * CYAN, BLUE, PURPLE, MAGENTA and STROKE hold the same ARGB value as FOCUS, and ACCENT equals
     * FILL. Of these, this class reads only STROKE, for every stroke colour, and CYAN, in
     * iconColor.
     */
    public static final int CYAN = 0xFF60A5FA;
    public static final int ACCENT = 0xFF2563EB;
    public static final int FILL = 0xFF2563EB;
    public static final int BLUE = 0xFF60A5FA;
    public static final int PURPLE = 0xFF60A5FA;
    public static final int MAGENTA = 0xFF60A5FA;
    public static final int STROKE = 0xFF60A5FA;
    /**
     * GLOW and GLOW_PURPLE use the same RGB as FOCUS with a partial alpha byte.
     */
    public static final int GLOW = 0x5560A5FA;
    public static final int GLOW_PURPLE = 0x5560A5FA;
    public static final int[] RGB_RING = {
            0xFF60A5FA,
            0xFF60A5FA,
            0xFF60A5FA};

    /**
     * Integer keys for View.setTag. TAG_IDLE_BG holds the background to restore when unfocused,
     * and TAG_PAD_SAVED holds the padding from before the first adjustment, which also marks the
     * padding as done. TAG_FOCUS_BG caches a list item's focus drawable, and TAG_LIST_BG holds the
     * background applyListItem last set.
     */
    private static final int TAG_IDLE_BG = 0x58C0F001;
    private static final int TAG_PAD_SAVED = 0x58C0F003;
    private static final int TAG_FOCUS_BG = 0x58C0F007;
    private static final int TAG_LIST_BG = 0x58C0F005;

    private FocusTheme() {
    }

    /**
     * Returns a constant true, so border() always takes the pooled stroke path and applyListItem's
     * rgb flag is false.
     */
    private static boolean preferLiteFocus() {
        return true;
    }

    /**
     * A negative radius is clamped to 0. The fill is transparent, so only the outline draws over
     * the view, and each call builds a new drawable that is never pooled.
     */
    private static Drawable liteStroke(float scale, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(Math.max(0f, radius));
        g.setColor(Color.TRANSPARENT);
        g.setStroke(strokeWidth(scale), STROKE);
        return g;
    }

    // Pool opcional (warm). Guarda APENAS constantState por string key, imutável, não view-attached.
    private static final ConcurrentHashMap<String, Drawable.ConstantState> BORDER_POOL = new ConcurrentHashMap<>();

    /**
     * A non-positive scale falls back to 1 and any exception is swallowed. At s=2 the roles store
     * keys 200:36, 200:16, 200:20 and 200:24, and BUTTON repeats 200:20. The three explicit radii,
     * 8, 10 and 18 times s, map to keys the role loop has already stored.
     */
    public static void warmPool(float scale) {
        float s = scale > 0 ? scale : 1f;
        // Pré-cria as bordas de todos os roles e dos raios mais usados
        for (Role r : Role.values()) {
            try { border(s, r); } catch (Throwable ignored) {}
        }
        try { border(s, 8f * s); } catch (Throwable ignored) {}
        try { border(s, 10f * s); } catch (Throwable ignored) {}
        try { border(s, 18f * s); } catch (Throwable ignored) {}
    }

    /**
     * The stroke width is fixed: Math.round(2.5f) is 3, so the result is 3 px at any density. The
     * radius is neither scaled nor clamped here, and the drawable is not pooled.
     */
    public static GradientDrawable bar(float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(radius);
        g.setColor(Color.TRANSPARENT);
        g.setStroke(Math.max(2, Math.round(2.5f)), STROKE);
        return g;
    }

    /**
     * A radius above 8*s is kept, and anything smaller becomes 18*s. At s=1.5 the threshold is 12,
     * so radius 14 stays 14 and radius 10 becomes 27.
     */
    public static Drawable barFocused(float radius, float scaleFactor) {
        float s = scaleFactor > 0 ? scaleFactor : 1f;
        return border(s, radius > 8f * s ? radius : 18f * s);
    }

    /**
     * Uses the BUTTON role, which gives a radius of 10*s.
     */
    public static Drawable border(float scale) {
        return border(scale, Role.BUTTON);
    }

    public static Drawable border(float scale, float radius) {
        float s = scale > 0 ? scale : 1f;
        if (!preferLiteFocus()) {
            return new RgbFocusDrawable(s, radius);
        }
        // Chave por escala e raio; cada chamada recebe uma instância nova (mutate) do ConstantState.
        String key = Math.round(100f * s) + ":" + Math.round(radius);
        // The key rounds the scale to hundredths and the radius to whole pixels, so scale 1.333
        // with radius 13.4 gives "133:13". Nearby values share whichever drawable was built first
        // for that key.
        try {
            Drawable.ConstantState cs = BORDER_POOL.get(key);
            if (cs != null) {
                Drawable d = cs.newDrawable();
                // If newDrawable returns null, a new stroke is built without touching the pool.
                return d != null ? d.mutate() : liteStroke(s, radius);
            }
        } catch (Throwable ignored) {}
        // Runs on a cache miss or on any exception during lookup. Two threads that miss together
        // each build a stroke, and the later put replaces the earlier one.
        Drawable d = liteStroke(s, radius);
        try {
            // Only the ConstantState goes into the pool, and the drawable itself is returned to
            // the caller.
            Drawable.ConstantState newCs = d.getConstantState();
            if (newCs != null) BORDER_POOL.put(key, newCs);
        } catch (Throwable ignored) {}
        return d;
    }

    /**
     * A non-positive scale becomes 1 before the radius is derived from it.
     */
    public static Drawable border(float scale, Role role) {
        float s = scale > 0 ? scale : 1f;
        return border(s, radiusFor(role, s));
    }

    /**
     * The role must not be null, because a switch on a null enum throws NullPointerException. The
     * default branch covers BUTTON. At s=2, MENU gives 36, CATEGORY 16, CHANNEL 20 and CARD 24.
     */
    public static float radiusFor(Role role, float scale) {
        float s = scale > 0 ? scale : 1f;
        switch (role) {
            case MENU:     return 18f * s; // sidebar item
            case CATEGORY: return 8f * s;  // pill categoria
            case CHANNEL:  return 10f * s; // cell de canal (média)
            case CARD:     return 12f * s; // hero/poster
            default:       return 10f * s;
        }
    }

    /**
     * rgbSquare, neonCircle and neonRounded all delegate to border, so they return the same stroke
     * outline as border with the BUTTON role or with the given radius.
     */
    public static Drawable rgbSquare(float scale) {
        return border(scale, Role.BUTTON);
    }

    public static Drawable rgbSquare(float scale, float radius) {
        return border(scale, radius);
    }

    public static Drawable neonCircle(float scale) {
        return border(scale, Role.BUTTON);
    }

    public static Drawable neonRounded(float scale, float radius) {
        return border(scale, radius);
    }

    /**
     * The width never drops below 2 px. At s=0.5, round(1.25)=1 is raised to 2. At s=1, round(2.5)
     * gives 3, and at s=2 it gives 5.
     */
    public static int strokeWidth(float scale) {
        return Math.max(2, Math.round(2.5f * scale));
    }

    /**
     * Gives an unfocused view a transparent shape of the right radius when no idle background was
     * remembered.
     */
    public static Drawable idle(float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(Math.max(0f, radius));
        g.setColor(Color.TRANSPARENT);
        return g;
    }

    /**
     * StateListDrawable uses the first state that matches, so the focused entry must come first.
     * The empty state set matches every state and acts as the fallback.
     */
    public static StateListDrawable selector(float scale, float radius, int idleColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, border(scale, radius));
        GradientDrawable idleBg = new GradientDrawable();
        idleBg.setCornerRadius(radius);
        idleBg.setColor(idleColor);
        states.addState(new int[]{}, idleBg);
        return states;
    }

    public static void apply(View view, boolean focused, float scale, float radius) {
        apply(view, focused, scale, radius, 1f);
    }

    /**
     * The role must not be null. A non-positive scale becomes 1 before the radius is derived.
     */
    public static void apply(View view, boolean focused, float scale, Role role) {
        float s = scale > 0 ? scale : 1f;
        apply(view, focused, s, radiusFor(role, s), 1f);
    }

    private static void apply(View view, boolean focused, float scale, float radius, float focusScale) {
        if (view == null) return;
        float s = scale > 0 ? scale : 1f;
        disableDefaultHighlight(view);
        // The scale is reset to 1 on every call, so a view enlarged elsewhere does not stay
        // enlarged.
        try { view.setScaleX(1f); view.setScaleY(1f); } catch (Throwable ignored) {}
        if (focused) {
            // Each focus gets its own pooled copy, so two focused views never share a drawable
            // instance.
            view.setBackground(border(s, radius));
        } else {
            Object idle = view.getTag(TAG_IDLE_BG);
            if (idle instanceof Drawable) {
                Drawable d = (Drawable) idle;
                // When the remembered drawable has a ConstantState, a new mutated copy is set and
                // the tagged instance stays unattached. Otherwise the same instance is reused
                // every time.
                view.setBackground(d.getConstantState() != null
                        ? d.getConstantState().newDrawable().mutate() : d);
            } else {
                // With no remembered background, the view gets a transparent shape rather than its
                // original one.
                view.setBackground(idle(radius));
            }
        }
    }

    /**
     * Only the first call stores anything. A null background leaves the tag empty, and an
     * RgbFocusDrawable background is skipped. A background with a ConstantState is stored as a
     * copy, and any other background is stored as the instance itself.
     */
    public static void rememberIdleBackground(View view) {
        if (view == null) return;
        if (view.getTag(TAG_IDLE_BG) != null) return;
        try {
            Drawable current = view.getBackground();
            if (current instanceof RgbFocusDrawable) return;
            if (current != null && current.getConstantState() != null) {
                view.setTag(TAG_IDLE_BG, current.getConstantState().newDrawable());
            } else if (current != null) {
                view.setTag(TAG_IDLE_BG, current);
            }
        } catch (Throwable ignored) {}
    }

    public static void applyListItem(View view, boolean focused, float scale) {
        applyListItem(view, focused, scale, Role.CHANNEL);
    }

    /**
     * A non-positive scale falls back to the display density, or to 1 if reading the density
     * fails. A null role is treated as CHANNEL.
     */
    public static void applyListItem(View view, boolean focused, float scale, Role role) {
        if (view == null) return;
        float s = scale;
        if (s <= 0) {
            try { s = view.getResources().getDisplayMetrics().density; }
            catch (Throwable ignored) { s = 1f; }
        }
        if (role == null) role = Role.CHANNEL;

        // Runs before this method changes anything, so the first call captures the view's original
        // background.
        rememberIdleBackground(view);
        disableDefaultHighlight(view);

        float radius = radiusFor(role, s);
        boolean rgb = !preferLiteFocus();

        // Padding só aplicar uma vez (uma por view — armazenada on tag)
        if (view.getTag(TAG_PAD_SAVED) == null) {
            // Only CHANNEL and CATEGORY adjust padding. The channel helper sets TAG_PAD_SAVED only
            // when some padding side is short, so a view with enough padding has its margins
            // rechecked on every call.
            if (role == Role.CHANNEL) ensureChannelFocusPadding(view, s, focused);
            else if (role == Role.CATEGORY) ensureCategoryFocusPadding(view, s, focused);
        }

        // Fundo atual já é o de foco?
        Drawable current = view.getBackground();
        // rgbMode is true when the current background is this view's cached focus drawable.
        boolean rgbMode = (current instanceof RgbFocusDrawable)
                || (current != null && current == view.getTag(TAG_FOCUS_BG));
        // Work is skipped only when the background is still the one this method last set and its
        // focus state matches the request. When PerfFlags.legacy("focus") returns true, the
        // background is reapplied every time.
        boolean alreadyFocus = (current != null && current == view.getTag(TAG_LIST_BG))
                && (rgbMode == focused) && !PerfFlags.legacy("focus");

        // The scale is reset even on the early return below.
        try { view.setScaleX(1f); view.setScaleY(1f); } catch (Throwable ignored) {}
        if (alreadyFocus) return;

        if (focused) {
            // The focus drawable is built once per view and reused on later focus changes, whereas
            // apply builds a new copy each time.
            Object cached = view.getTag(TAG_FOCUS_BG);
            Drawable fb;
            if (cached instanceof Drawable) {
                fb = (Drawable) cached;
            } else {
                fb = rgb ? border(s, radius) : liteStroke(s, radius);
                view.setTag(TAG_FOCUS_BG, fb);
            }
            view.setBackground(fb);
        } else {
            Object idle = view.getTag(TAG_IDLE_BG);
            // A remembered RgbFocusDrawable is never restored as the idle background.
            if (idle instanceof RgbFocusDrawable) idle = null;
            if (idle instanceof Drawable) {
                // Unlike apply, this sets the remembered instance itself rather than a copy of it.
                view.setBackground((Drawable) idle);
            } else {
                view.setBackground(idle(radius));
            }
        }
        // Records the background for the next call's identity check. If anything else replaces the
        // background, that check fails and the next call reapplies the background.
        view.setTag(TAG_LIST_BG, view.getBackground());
    }

    // Canal: padding mínimo 12x/8y e margem vertical mínima de 3dp.
    private static void ensureChannelFocusPadding(View view, float scale, boolean focused) {
        if (view == null) return;
        // At s=1.5 the minimums are 18 px horizontally and 12 px vertically.
        int padH = Math.round(12f * scale);
        int padV = Math.round(8f * scale);
        int padR = Math.round(12f * scale);
        int padB = Math.round(8f * scale);
        try {
            // If any side is short, each side is raised to at least the minimum, so larger sides
            // are kept. At s=1, padding 20/2/20/8 becomes 20/8/20/8.
            if (view.getPaddingLeft() < padH || view.getPaddingTop() < padV
                    || view.getPaddingRight() < padR
                    || view.getPaddingBottom() < padB) {
                // Only the first adjustment stores the padding, so the saved values stay the ones
                // from before any change.
                if (view.getTag(TAG_PAD_SAVED) == null) {
                    view.setTag(TAG_PAD_SAVED, new int[]{
                            view.getPaddingLeft(), view.getPaddingTop(),
                            view.getPaddingRight(), view.getPaddingBottom()});
                }
                view.setPadding(Math.max(view.getPaddingLeft(), padH),
                        Math.max(view.getPaddingTop(), padV),
                        Math.max(view.getPaddingRight(), padR),
                        Math.max(view.getPaddingBottom(), padB));
            }
            // The margins are checked even when the padding was already large enough. At s=2 both
            // the top and bottom margins are raised to at least 6, and larger margins are kept.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
                int margin = Math.round(3f * scale);
                if (mp.topMargin < margin || mp.bottomMargin < margin) {
                    mp.topMargin = Math.max(mp.topMargin, margin);
                    mp.bottomMargin = Math.max(mp.bottomMargin, margin);
                    // The margin fields were changed in place, so setLayoutParams is needed for
                    // the parent to lay the view out again.
                    view.setLayoutParams(mp);
                }
            }
        } catch (Throwable ignored) {}
    }

    // Categoria: padding fixo 10x/4y, margem vertical de 2dp e lateral mínima de 4dp.
    private static void ensureCategoryFocusPadding(View view, float scale, boolean focused) {
        if (view == null) return;
        try {
            // Pads fixos: 10x, 4y, 10x, 4y
            int padH = Math.round(10f * scale);
            int padV = Math.round(4f * scale);
            int padR = Math.round(10f * scale);
            int padB = Math.round(4f * scale);
            // The original padding is saved before the overwrite below and is never saved again.
            if (view.getTag(TAG_PAD_SAVED) == null) {
                view.setTag(TAG_PAD_SAVED, new int[]{
                        view.getPaddingLeft(), view.getPaddingTop(),
                        view.getPaddingRight(), view.getPaddingBottom()});
            }
            // Unlike the channel case, the padding is replaced outright, so larger padding
            // shrinks. At s=2 it becomes 20/8/20/8.
            view.setPadding(padH, padV, padR, padB);

            // When the legacy flag is true, the minimum-height reset and the setLayoutParams call
            // happen even if nothing changed.
            boolean legacy = PerfFlags.legacy("focus");
            // Zera a altura mínima do item
            try {
                if (legacy || view.getMinimumHeight() != 0) {
                    view.setMinimumHeight(0);
                }
            } catch (Throwable ignored) {}
            // Margens verticais e horizontais
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                boolean dirty = false;
                // Only a positive fixed height is changed. MATCH_PARENT and WRAP_CONTENT are
                // negative constants and are left as they are.
                if (lp.height > 0) {
                    // Altura fixa vira wrap_content
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    dirty = true;
                }
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
                    int vMargin = Math.round(2f * scale);
                    int hSide = Math.round(4f * scale);
                    // The top and bottom margins are set to exactly 2*s, even if they were larger
                    // before, while the side margins are only raised to at least 4*s.
                    int top = vMargin;
                    int bottom = vMargin;
                    int left = Math.max(mp.leftMargin, hSide);
                    int right = Math.max(mp.rightMargin, hSide);
                    if (mp.topMargin != top || mp.bottomMargin != bottom
                            || mp.leftMargin != left || mp.rightMargin != right) {
                        mp.topMargin = top;
                        mp.bottomMargin = bottom;
                        mp.leftMargin = left;
                        mp.rightMargin = right;
                        dirty = true;
                    }
                }
                // setLayoutParams is called only when a field changed or the legacy flag is true.
                if (dirty || legacy) view.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {}
    }

    public static void disableDefaultHighlight(View view) {
        if (view == null) return;
        try {
            // setDefaultFocusHighlightEnabled exists only from API level 26 on. Older versions
            // skip it, so the system focus highlight there is left as it was.
            if (Build.VERSION.SDK_INT >= 26) {
                view.setDefaultFocusHighlightEnabled(false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The name is ignored, so every icon gets the same colour.
     */
    public static int iconColor(String name) {
        return CYAN;
    }

    /**
     * In radiusFor the role picks the corner radius, and in applyListItem it picks which padding
     * helper runs.
     */
    public enum Role {
        /** Item menu/sidebar (r=18*s) */
        MENU,
        /** Pill categoria (r=8*s, com ajuste de padding) */
        CATEGORY,
        /** Cell de canal (r=10*s, com ajuste de padding) */
        CHANNEL,
        /** Cards grandes / hero / poster (r=12*s) */
        CARD,
        /** Botões genéricos (default r=10*s) */
        BUTTON
    }
}
