package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controlador da Home.
 */
public final class HomeController {

    /**
     * Main-thread handler. Cache callbacks may arrive on other threads, so ImageView updates are
     * posted here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Caches name-to-id lookups, including misses stored as 0, so a repeated lookup skips
     * getIdentifier.
     */
    private static final ConcurrentHashMap<String, Integer> ID_BY_NAME = new ConcurrentHashMap<String, Integer>();

    private static int heroStreamId;

    private static boolean heroIsSeries;

    private static long heroResumeMs;

    private static String heroProgressKey;

    private static Object heroItem;

    private static FrameLayout homeRoot;

    private static ScrollView homeScroll;

    private static FrameLayout livePreviewHost;

    private static LinearLayout channelsRow;

    private static LinearLayout continueRow;

    private static LinearLayout moviesGrid;

    private static View heroCta;

    private static void openHero(final Activity a) {
        if (heroItem == null) {
            VodCatalogController.openFilmesPublic(a);
            return;
        }
        // Resume only when at least 10 seconds were watched and a progress key exists. Otherwise
        // open the detail screen.
        if (heroResumeMs >= 10_000L && heroProgressKey != null && !heroProgressKey.isEmpty()) {
            try {
                // Builds an entry from the hero fields so the same resume path as the continue row
                // can be reused. The last argument is the stream id for series and 0 for movies.
                VodProgressStore.ProgressEntry e =
                        new VodProgressStore.ProgressEntry(
                                heroProgressKey,
                                heroStreamId,
                                heroIsSeries,
                                heroResumeMs,
                                0L,
                                System.currentTimeMillis(),
                                safeName(heroItem),
                                VodCatalogController.posterUrlOf(a, heroItem),
                                heroIsSeries ? heroStreamId : 0);
                resumeFromContinue(a, heroItem, e, heroIsSeries);
                return;
            } catch (Throwable t) {
                // If the resume fails, it is logged and control falls through to the detail screen
                // below.
                Log.e("XPlayHome", "openHero resume", t);
            }
        }
        if (heroIsSeries) {
            markReturnHomeAfterDetail();
            VodDetailController.showSeries(a, heroItem);
        } else {
            markReturnHomeAfterDetail();
            VodDetailController.showMovie(a, heroItem);
        }
    }

    /** Moldura de preview: mesma lógica do live (sem escala). */
    private static View.OnFocusChangeListener previewMolduraFocus(final float dens) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // Cancels any running animation and resets scale and elevation on every focus
                    // change, so the card never stays enlarged.
                    v.animate().cancel();
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    v.setElevation(0f);
                } catch (Throwable ignored) {
                }
                if (hasFocus) {
                    ensureHomeFocusedVisible(v);
                }
                try {
                    LivePreviewMoldura.apply(v, dens, hasFocus);
                } catch (Throwable ignored) {
                }
            }
        };
    }

    /** Moldura sem escala (cards da home não crescem). */
    private static View.OnFocusChangeListener focusGlow(final float dens) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    v.animate().cancel();
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    v.setElevation(0f);
                } catch (Throwable ignored) {
                }
                if (hasFocus) {
                    ensureHomeFocusedVisible(v);
                }
                if (hasFocus) {
                    // The border drawable is created once per view and kept in a view tag under
                    // this key. Later focus changes reuse it.
                    Object cur = v.getTag(1488982321);
                    Drawable border;
                    if (cur instanceof Drawable) {
                        border = (Drawable) cur;
                    } else {
                        Drawable d = FocusTheme.border(dens, dens * 10f);
                        v.setTag(1488982321, d);
                        border = d;
                    }
                    try {
                        // View.setForeground exists from API 23 (M). Older versions draw the
                        // border as the background instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            v.setForeground(border);
                        } else {
                            v.setBackground(border);
                        }
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Losing focus clears the same slot the border was drawn in.
                            v.setForeground(null);
                        } else {
                            v.setBackground(null);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        };
    }

    private static void ensureHomeFocusedVisible(View focused) {
        if (focused == null || homeScroll == null) return;
        try {
            // The hero button and the continue row sit at the top, so focusing them scrolls fully
            // to the top instead of by a margin.
            if (focused == heroCta) {
                homeScroll.smoothScrollTo(0, 0);
                return;
            }
            if (continueRow != null && isDescendantOf(focused, continueRow)) {
                homeScroll.smoothScrollTo(0, 0);
                return;
            }
            Rect r = new Rect();
            focused.getDrawingRect(r);
            homeScroll.offsetDescendantRectToMyCoords(focused, r);
            // Keeps 24 dp of space around the focused view. At density 2 that is 48 px.
            int margin = Math.round(24f * focused.getResources().getDisplayMetrics().density);
            int top = Math.max(0, r.top - margin);
            int bottom = r.bottom + margin;
            int scrollY = homeScroll.getScrollY();
            int viewport = homeScroll.getHeight();
            // Scrolls only when the view with its margin is outside the viewport. For example,
            // with scrollY 0, a viewport of 1000 and bottom 1200, it scrolls to 200.
            if (top < scrollY) {
                homeScroll.smoothScrollTo(0, top);
            } else if (bottom > scrollY + viewport) {
                homeScroll.smoothScrollTo(0, Math.max(0, bottom - viewport));
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isDescendantOf(View child, View parent) {
        if (child == null || parent == null) return false;
        View cur = child;
        // Walks up the parents. The walk stops at the first non-View parent, which is the top of
        // the hierarchy.
        while (cur != null) {
            if (cur == parent) return true;
            ViewParent vp = cur.getParent();
            cur = vp instanceof View ? (View) vp : null;
        }
        return false;
    }

    private static View.OnKeyListener homeCardKeyListener(
            final Activity activity, final View.OnClickListener open) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Acima da fileira de logos de canal: rolar ao topo e focar tab «Inicio».
                        if (isDescendantOf(v, channelsRow)) {
                            try {
                                if (homeScroll != null) {
                                    homeScroll.smoothScrollTo(0, 0);
                                }
                            } catch (Throwable ignored) {
                            }
                            try {
                                View btnInicio =
                                        activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
                                if (btnInicio != null) {
                                    btnInicio.setFocusable(true);
                                    btnInicio.setFocusableInTouchMode(false);
                                    if (btnInicio.requestFocus()) return true;
                                }
                            } catch (Throwable ignored) {
                            }
                            try {
                                if (VodCatalogController.focusHeaderFromContent(activity)) return true;
                            } catch (Throwable ignored) {
                            }
                            // Consumed even when neither the tab nor the header took focus.
                            return true;
                        }
                        View nup = null;
                        try {
                            int id = v.getNextFocusUpId();
                            if (id != View.NO_ID) {
                                nup = activity.getWindow().getDecorView().findViewById(id);
                            }
                        } catch (Throwable ignored) {
                        }
                        View fallback = null;
                        try {
                            fallback =
                                    activity
                                            .getWindow()
                                            .getDecorView()
                                            .findViewWithTag("xplay_btn_inicio");
                        } catch (Throwable ignored) {
                        }
                        // With no explicit up target, the Inicio tab is used. Going to it also
                        // scrolls to the top.
                        if (nup == null) nup = fallback;
                        try {
                            if ((nup == fallback || nup == null) && homeScroll != null) {
                                homeScroll.smoothScrollTo(0, 0);
                            }
                        } catch (Throwable ignored) {
                        }
                        if (nup != null) {
                            try {
                                nup.requestFocus();
                            } catch (Throwable ignored) {
                            }
                            return true;
                        }
                        // UP is always consumed here, so default focus search never runs for these
                        // cards.
                        return true;
                    }
                    // Only the first DOWN opens the card. A held key (repeat count above 0) does
                    // not open it again.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                    || keyCode == KeyEvent.KEYCODE_ENTER)
                            && event.getRepeatCount() == 0
                            && open != null) {
                        open.onClick(v);
                        return true;
                    }
                    return false;
                }
                if (action == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The matching UP of center/enter is consumed so the default click
                        // handling does not fire a second time.
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * D-pad: preview ↔ primeiro poster; canais sob o preview.
     */
    private static void wireHomeRowFocus() {
        try {
            View preview = livePreviewHost;
            // setNextFocus*Id needs real ids, so views without one get a generated id first.
            if (preview != null && preview.getId() == View.NO_ID) {
                preview.setId(View.generateViewId());
            }
            View firstMovie = firstMovieFocusable();
            View firstChannel = firstFocusableChild(channelsRow);
            View topBar = null;
            try {
                Activity act =
                        homeRoot != null && homeRoot.getContext() instanceof Activity
                                ? (Activity) homeRoot.getContext()
                                : null;
                if (act != null) {
                    topBar = act.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
                    if (topBar != null && topBar.getId() == View.NO_ID) {
                        topBar.setId(View.generateViewId());
                    }
                }
            } catch (Throwable ignored) {
            }

            if (preview != null) {
                if (topBar != null) {
                    preview.setNextFocusUpId(topBar.getId());
                }
                if (firstMovie != null) {
                    if (firstMovie.getId() == View.NO_ID) {
                        firstMovie.setId(View.generateViewId());
                    }
                    preview.setNextFocusRightId(firstMovie.getId());
                    firstMovie.setNextFocusLeftId(preview.getId());
                }
                if (firstChannel != null) {
                    if (firstChannel.getId() == View.NO_ID) {
                        firstChannel.setId(View.generateViewId());
                    }
                    preview.setNextFocusDownId(firstChannel.getId());
                }
                // Left from the preview points to itself, which blocks leaving it to the left.
                preview.setNextFocusLeftId(preview.getId());
            }
            if (moviesGrid != null) {
                // Grid cells go up to the preview, or to the top bar when there is no preview, and
                // down to the first channel.
                wireStreamsGrid2x2(preview != null ? preview : topBar, firstChannel);
                // Volta para o preview após navegar na grade.
                if (preview != null && firstMovie != null) {
                    // Set again after the grid wiring, which rewrites the left target of its
                    // cells.
                    firstMovie.setNextFocusLeftId(preview.getId());
                }
            }
            // Up from the channel row goes to the top bar first, then the preview, then the first
            // movie.
            View afterChannels =
                    topBar != null ? topBar : (preview != null ? preview : firstMovie);
            wireHorizontalRow(channelsRow, afterChannels, null);
            if (topBar != null && firstChannel != null) {
                if (firstChannel.getId() == View.NO_ID) {
                    firstChannel.setId(View.generateViewId());
                }
                topBar.setNextFocusDownId(firstChannel.getId());
            } else if (topBar != null) {
                View down =
                        preview != null
                                ? preview
                                : (firstMovie != null ? firstMovie : firstChannel);
                if (down != null) {
                    if (down.getId() == View.NO_ID) {
                        down.setId(View.generateViewId());
                    }
                    topBar.setNextFocusDownId(down.getId());
                    down.setNextFocusUpId(topBar.getId());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static View firstFocusableChild(LinearLayout row) {
        if (row == null) return null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View c = row.getChildAt(i);
            // Only visible, focusable children count. Returns null for a null or empty row.
            if (c != null && c.isFocusable() && c.getVisibility() == View.VISIBLE) return c;
        }
        return null;
    }

    /** Grade fixa 2x2: setas cruzam linhas/colunas; sobe para o preview e desce para os canais. */
    private static void wireStreamsGrid2x2(View preview, View channel) {
        if (moviesGrid == null) return;
        if (preview != null && preview.getId() == View.NO_ID) {
            preview.setId(View.generateViewId());
        }
        if (channel != null && channel.getId() == View.NO_ID) {
            channel.setId(View.generateViewId());
        }
        View[][] cell = new View[2][2];
        // Only the first 2 rows and the first 2 children of each row are used. Hidden, unfocusable
        // or non-ViewGroup slots stay null, and their neighbours fall back below.
        for (int r = 0; r < moviesGrid.getChildCount() && r < 2; r++) {
            View rowV = moviesGrid.getChildAt(r);
            if (!(rowV instanceof ViewGroup)) continue;
            ViewGroup rowVg = (ViewGroup) rowV;
            for (int c = 0; c < rowVg.getChildCount() && c < 2; c++) {
                View card = rowVg.getChildAt(c);
                if (card != null && card.isFocusable() && card.getVisibility() == View.VISIBLE) {
                    if (card.getId() == View.NO_ID) {
                        card.setId(View.generateViewId());
                    }
                    cell[r][c] = card;
                }
            }
        }
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                View v = cell[r][c];
                if (v == null) continue;
                View left = c > 0 ? cell[r][c - 1] : null;
                View right = c < 1 ? cell[r][c + 1] : null;
                View up = r > 0 ? cell[r - 1][c] : null;
                View down = r < 1 ? cell[r + 1][c] : null;
                if (left != null) {
                    v.setNextFocusLeftId(left.getId());
                } else if (preview != null && c == 0) {
                    v.setNextFocusLeftId(preview.getId());
                } else {
                    v.setNextFocusLeftId(v.getId());
                }
                if (right != null) {
                    v.setNextFocusRightId(right.getId());
                } else {
                    v.setNextFocusRightId(v.getId());
                }
                if (up != null) {
                    v.setNextFocusUpId(up.getId());
                } else if (preview != null) {
                    v.setNextFocusUpId(preview.getId());
                }
                if (down != null) {
                    v.setNextFocusDownId(down.getId());
                } else if (channel != null) {
                    v.setNextFocusDownId(channel.getId());
                }
            }
        }
    }

    private static void wireHorizontalRow(
            LinearLayout row, View up, View down) {
        if (row == null) return;
        if (up != null && up.getId() == View.NO_ID) {
            up.setId(View.generateViewId());
        }
        if (down != null && down.getId() == View.NO_ID) {
            down.setId(View.generateViewId());
        }
        View prev = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child == null || !child.isFocusable() || child.getVisibility() != View.VISIBLE) continue;
            if (child.getId() == View.NO_ID) {
                child.setId(View.generateViewId());
            }
            if (prev != null) {
                prev.setNextFocusRightId(child.getId());
                child.setNextFocusLeftId(prev.getId());
            } else {
                // The first child's left and the last child's right point to themselves, so focus
                // does not leave the row sideways.
                child.setNextFocusLeftId(child.getId());
            }
            // Every child in the row shares the same up and down targets.
            if (up != null) {
                child.setNextFocusUpId(up.getId());
            }
            if (down != null) {
                child.setNextFocusDownId(down.getId());
            }
            prev = child;
        }
        if (prev != null) {
            prev.setNextFocusRightId(prev.getId());
        }
    }

    private static View.OnKeyListener clickOnCenter(final View.OnClickListener open) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                // Opens on the first DOWN only. The UP is consumed so the default click does not
                // fire as well.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    open.onClick(v);
                    return true;
                }
                return event.getAction() == KeyEvent.ACTION_UP;
            }
        };
    }

    private static Object newLiveStreamStub(int streamId, String name, String cover)
            throws Exception {
        // Built by reflection with the (int, String, String, String, String) constructor. Throws
        // if the class or constructor is missing. A null name or cover becomes "", the fourth
        // argument is "" and the fifth is null.
        Class<?> ls = Class.forName("com.zendavex.br.data.LiveStream");
        java.lang.reflect.Constructor<?> c =
                ls.getConstructor(int.class, String.class, String.class, String.class, String.class);
        return c.newInstance(
                streamId, name != null ? name : "", cover != null ? cover : "", "", null);
    }

    private static String[] splitTitle(String t) {
        if (t == null) return new String[] {"", ""};
        String s = t.trim();
        // A colon strictly inside the title splits it. For example, "Duna: Parte Dois" gives
        // {"DUNA", "PARTE DOIS"}. A colon at the start or end does not split.
        int sep = s.indexOf(':');
        if (sep > 0 && sep < s.length() - 1) {
            return new String[] {
                s.substring(0, sep).trim().toUpperCase(), s.substring(sep + 1).trim().toUpperCase()
            };
        }
        int sp = s.indexOf(' ');
        // Without a colon, the title is split at the first space only when it is longer than 18
        // characters. Both halves are upper-cased.
        if (sp > 0 && s.length() > 18) {
            return new String[] {
                s.substring(0, sp).toUpperCase(), s.substring(sp + 1).toUpperCase()
            };
        }
        // Short titles stay on one line with an empty second part.
        return new String[] {s.toUpperCase(), ""};
    }

    private static Object findById(List<?> items, int streamId) {
        if (items == null) return null;
        for (int i = 0; i < items.size(); i++) {
            Object it = items.get(i);
            try {
                // getStreamId is read by reflection. Null items or items without the method are
                // skipped, and the first match wins.
                int v = (Integer) it.getClass().getMethod("getStreamId").invoke(it);
                if (v == streamId) return it;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static String safeName(Object item) {
        try {
            // Returns "" on any failure, so callers never receive null.
            Object n = item.getClass().getMethod("getName").invoke(item);
            return n != null ? String.valueOf(n) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeIcon(Object item) {
        try {
            Object n = item.getClass().getMethod("getStreamIcon").invoke(item);
            // Returns null, not "", when there is no icon or the lookup fails.
            return n != null ? String.valueOf(n) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void loadChannelLogo(
            Activity activity, final String url, final ImageView target, int sizePx) {
        if (target == null) return;
        try {
            // Any failure is swallowed and the target is left unchanged.
            ChannelLogoCache.loadInto(activity, url, target);
        } catch (Throwable t) {
        }
    }

    private static void loadBitmap(
            Activity activity, final String rawUrl, final ImageView target, int sizePx) {
        if (target == null) return;
        if (activity != null) {
            try {
                PosterUrlHelper.warmServerBase(activity);
            } catch (Throwable ignored) {
            }
        }
        // A null URL after normalisation clears the tag and loads nothing.
        final String url = PosterUrlHelper.normalizeWithCachedBase(rawUrl);
        if (url == null) {
            target.setTag(null);
            return;
        }
        int px;
        try {
            // Clamps the size to at least 96 px and at most max(homeBitmapMaxEdge, 128). With a
            // max edge of 300, a size of 60 becomes 96 and a size of 500 becomes 300.
            px =
                    Math.min(
                            Math.max(sizePx, 96),
                            Math.max(UiPerfMode.homeBitmapMaxEdge(), 128));
        } catch (Throwable ignored) {
            // Fallback when the max edge cannot be read. This path only caps at 320 and has no
            // lower bound.
            px = Math.min(sizePx, 320);
        }
        try {
            // A bitmap already in memory is shown synchronously and skips the disk load.
            Bitmap peek = VodCatalogController.peekPosterBitmap(url);
            if (peek != null && !peek.isRecycled()) {
                target.setImageBitmap(peek);
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Posters: disco + memória partilhada; sem bitmap, recorre ao VodCoverLoader.
            final int pxFinal = px;
            PosterDiskCache.loadAsync(
                    url,
                    pxFinal,
                    new PosterDiskCache.BitmapCallback() {
                        @Override
                        public void onBitmap(final Bitmap bmp) {
                            // With no usable bitmap from disk, VodCoverLoader is used on the main
                            // thread with height 1.5 times the width. For example, 200 px gives
                            // 300 px.
                            if (bmp == null || bmp.isRecycled()) {
                                MAIN.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    VodCoverLoader.loadInto(
                                                            target,
                                                            url,
                                                            pxFinal,
                                                            Math.round(pxFinal * 1.5f));
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                        });
                                return;
                            }
                            try {
                                // Stored in the memory cache so the next call hits the peek above.
                                VodCatalogController.putPosterBitmap(url, bmp);
                            } catch (Throwable ignored) {
                            }
                            MAIN.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                target.setImageBitmap(bmp);
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    });
                        }
                    });
        } catch (Throwable t) {
            try {
                // If the async load could not be started, the cover loader is tried directly.
                VodCoverLoader.loadInto(target, url, px, Math.round(px * 1.5f));
            } catch (Throwable ignored) {
            }
        }
    }

    private static Object newPrefs(Activity a) throws Exception {
        Class<?> p = Class.forName("com.zendavex.br.data.Prefs");
        java.lang.reflect.Constructor<?> c = p.getConstructor(Context.class);
        // Built by reflection with the application context rather than the activity.
        return c.newInstance(a.getApplicationContext());
    }

    private static View findByName(Activity a, String name) {
        Integer id = ID_BY_NAME.get(name);
        if (id == null) {
            id = a.getResources().getIdentifier(name, "id", a.getPackageName());
            ID_BY_NAME.put(name, id);
        }
        if (id == 0) return null;
        return a.findViewById(id);
    }

    private static void setIntField(Object obj, String field, int value) {
        try {
            // getField finds public fields only, including inherited ones. Any failure leaves the
            // object unchanged.
            java.lang.reflect.Field f = obj.getClass().getField(field);
            f.setInt(obj, value);
        } catch (Throwable ignored) {
        }
    }

}
