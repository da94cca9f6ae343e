/*
 * Builds and runs a full-screen watch-history overlay above the channel grid, showing saved movie
 * and series progress as poster cards in up to two horizontal rows. show hides the header, blocks
 * focus in the channel container and hides the player from accessibility, then attaches a
 * FocusTrapRoot, fills the grid on a later main-loop pass and frees card focus once a short grace
 * window has passed. All state lives in static fields, so one overlay exists at a time; close
 * removes it, clears that state and brings back the chrome and focus. An action bar drives three
 * modes (normal, select-to-delete and confirm-clear-all), and BACK leaves a mode before it closes
 * the overlay.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tela de histórico (filmes e séries) sobreposta à grade de canais.
 */
public final class WatchHistoryController {

    /**
     * Tag on the overlay root. close searches the decor view for this tag, so an attached root is
     * removed even when screenRoot no longer points to it.
     */
    private static final String TAG_ROOT = "xplay_watch_history_root";
    private static final String TAG_HEADER_BTN = "xplay_btn_history";
    /**
     * Marks each history card. Focus wiring, cardAt, clearMarks' callers and findFirstCard count
     * only children that carry this tag.
     */
    private static final String TAG_CARD = "xplay_watch_history_card";
    private static final String TAG_GRID = "xplay_watch_history_grid";

    /**
     * Main-thread handler for every deferred step: binding the grid, freeing card focus, and
     * putting focus back after close.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Uptime at the last show. It is volatile because isOpenGrace reads it from key and click
     * listeners.
     */
    private static volatile long historyOpenedAtMs;

    /** Segura DPAD/OK logo após abrir o overlay (evita clique fantasma na grade). */
    public static boolean isOpenGrace() {
        // True for 650 ms after show. For example, if the overlay opened at uptime 10000 ms, OK
        // presses are swallowed until 10650. The 680 ms focus release in show comes just after
        // this window.
        return SystemClock.uptimeMillis() < historyOpenedAtMs + 650L;
    }

    /**
     * The attached overlay root, or null when closed. isVisible, the focus helpers and the delayed
     * runnables in show all test it before they act.
     */
    private static FrameLayout screenRoot;
    private static LinearLayout gridHost;
    /**
     * Header visibility saved by concealChrome and put back by revealChrome. concealChrome only
     * saves it when the header is VISIBLE.
     */
    private static int headerVisibility = View.VISIBLE;
    /**
     * Channel container whose descendant focus was blocked, with its earlier focusability mode on
     * the next field. revealChrome writes the mode back and forceChromeRestored clears the
     * reference.
     */
    private static View channelsHost;
    private static int channelsFocusMode = ViewGroup.FOCUS_AFTER_DESCENDANTS;
    /**
     * View that had focus before the overlay opened. revealChrome posts a focus request back to
     * it, so clearing it before revealChrome skips that request.
     */
    private static View savedFocus;
    /**
     * Set only when concealChrome really hid the header. It also keeps handleKey and handleBack
     * consuming BACK after the overlay view is already gone, until close reveals the chrome.
     */
    private static boolean headerConcealed;
    /** Player hidden from accessibility by concealChrome, and its previous importance. */
    private static View playerHost;
    private static int playerA11yMode = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
    /** Whether forceChromeRestored moves focus to the header after closing. */
    private static boolean restoreFocusOnClose = true;

    private WatchHistoryController() {}

    /**
     * The overlay counts as visible only when it exists, is VISIBLE and is still attached to a
     * parent, so a root removed by other code counts as closed.
     */
    public static boolean isVisible() {
        return screenRoot != null && screenRoot.getVisibility() == View.VISIBLE
                && screenRoot.getParent() != null;
    }

    /** BACK no overlay: nunca deixar o sistema fechar o app; restaurar cabeçalho e fechar. */
    public static boolean handleKey(Activity activity, KeyEvent event) {
        // Only BACK is handled. While the overlay or the concealed header is active, both
        // ACTION_DOWN and ACTION_UP are consumed so neither reaches the system, but only the down
        // event runs handleBack.
        if (activity == null || event == null) return false;
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        if (!isVisible() && !headerConcealed) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return handleBack(activity);
        }
        return true;
    }

    public static boolean handleBack(Activity activity) {
        // With nothing to undo it returns false, so the caller's own BACK handling goes ahead.
        if (!isVisible() && !headerConcealed) return false;
        // In select or confirm mode the first BACK only leaves the mode and keeps the overlay
        // open; the next BACK closes it.
        if (isVisible() && (selectMode || confirmClear)) {
            leaveModes();
            try { VodCatalogController.noteOverlayBackConsumed(); } catch (Throwable ignored) {}
            return true;
        }
        // Closes with focus restoration. The consumed note goes to VodCatalogController only when
        // close reported that it did something.
        boolean c = close(activity, true);
        if (c) {
            try { VodCatalogController.noteOverlayBackConsumed(); } catch (Throwable ignored) {}
        }
        return c;
    }

    public static boolean close(Activity activity) {
        return close(activity, true);
    }

    /** Fecha a UI do histórico. */
    public static boolean dismiss(Activity activity) {
        // Passes false, so after closing focus moves neither to the saved view nor to the header
        // targets.
        return close(activity, false);
    }

    /**
     * Tries removal twice, once by searching for TAG_ROOT in the decor view and once through
     * screenRoot; had records whether either removed a view. Static state and the player's
     * accessibility mode are reset before the chrome is revealed. It returns true when a view was
     * removed or chrome was still concealed, so a second call with nothing left returns false.
     */
    private static boolean close(Activity activity, boolean restoreFocus) {
        boolean had = false;
        if (activity == null) return false;
        try {
            View root = activity.getWindow().getDecorView().findViewWithTag(TAG_ROOT);
            if (root != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
                had = true;
            }
        } catch (Throwable ignored) {}
        if (screenRoot != null) {
            try {
                if (screenRoot.getParent() instanceof ViewGroup) {
                    ((ViewGroup) screenRoot.getParent()).removeView(screenRoot);
                    had = true;
                }
            } catch (Throwable ignored) {}
        }
        // Cleared before revealChrome runs, so isVisible is false from here on.
        screenRoot = null;
        gridHost = null;
        resetActions();
        if (playerHost != null) {
            try { playerHost.setImportantForAccessibility(playerA11yMode); } catch (Throwable ignored) {}
            playerHost = null;
        }
        if (had || headerConcealed || channelsHost != null) {
            // With restoreFocus false, dropping savedFocus stops revealChrome from posting its
            // refocus, and the flag stops forceChromeRestored from focusing the clock or home
            // view.
            if (!restoreFocus) savedFocus = null;
            restoreFocusOnClose = restoreFocus;
            // revealChrome runs before forceChromeRestored and both post focus runnables to MAIN.
            // When moveFocus is true, the header request therefore runs after the saved-view
            // request and wins if its target exists.
            revealChrome(activity);
            forceChromeRestored(activity);
            return true;
        }
        return had;
    }

    /** Rede de segurança: grade visível, focus no header/início. */
    private static void forceChromeRestored(final Activity activity) {
        // Sets the channel container to FOCUS_AFTER_DESCENDANTS and the header to VISIBLE at
        // translation 0, whatever revealChrome restored. It also clears channelsHost and the
        // concealed flags, so the chrome ends up usable even after a partial conceal.
        if (activity == null) return;
        try {
            View chromeHost = findByName(activity, "channelsContent");
            if (chromeHost instanceof ViewGroup) {
                ((ViewGroup) chromeHost).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        } catch (Throwable ignored) {}
        channelsHost = null;
        try {
            View header = findByName(activity, "headerBar");
            if (header != null) {
                // Cancels any running header animation first, so it can't overwrite the
                // translation reset on its next frame.
                try { header.animate().cancel(); } catch (Throwable ignored) {}
                try {
                    header.setTranslationY(0f);
                } catch (Throwable ignored) {}
                header.setVisibility(View.VISIBLE);
                if (header instanceof ViewGroup) {
                    ((ViewGroup) header).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                header.bringToFront();
            }
        } catch (Throwable ignored) {}
        headerConcealed = false;
        headerVisibility = View.VISIBLE;
        try { VodCatalogController.keepHeaderForBrowse(activity); } catch (Throwable ignored) {}
        // restoreFocusOnClose is read once and then reset to true, so a false value applies to
        // this one close only.
        final boolean moveFocus = restoreFocusOnClose;
        restoreFocusOnClose = true;
        // Runs on a later main-loop pass and shows the header again if something hid it in
        // between. Focus goes to the clock-tagged view when it is focusable and visible, otherwise
        // to the home-tagged view when that is visible.
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    if (activity.isFinishing()) return;
                    View ch = findByName(activity, "headerBar");
                    if (ch != null && ch.getVisibility() != View.VISIBLE) {
                        ch.setVisibility(View.VISIBLE);
                    }
                    if (!moveFocus) return;
                    View clock = activity.getWindow().getDecorView().findViewWithTag("xplay_hdr_clock");
                    if (clock != null && clock.isFocusable() && clock.getVisibility() == View.VISIBLE) {
                        clock.requestFocus();
                        return;
                    }
                    View home = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
                    if (home != null && home.getVisibility() == View.VISIBLE) {
                        home.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Esconde o header e bloqueia o foco da grade de canais atrás do overlay. */
    private static void concealChrome(Activity activity) {
        // Resets state first so values from an earlier open never carry over. The header, channel
        // container and player are each changed only if found by resource name, and each earlier
        // setting is saved for revealChrome or close.
        savedFocus = null;
        headerConcealed = false;
        channelsHost = null;
        try { savedFocus = activity.getCurrentFocus(); } catch (Throwable ignored) {}

        View header = findByName(activity, "headerBar");
        // A header that is already hidden is left alone and headerConcealed stays false, so
        // revealChrome won't touch it later.
        if (header != null && header.getVisibility() == View.VISIBLE) {
            headerVisibility = header.getVisibility();
            header.setVisibility(View.GONE);
            if (header instanceof ViewGroup) {
                ((ViewGroup) header).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            headerConcealed = true;
        }

        View chromeHost = findByName(activity, "channelsContent");
        if (chromeHost instanceof ViewGroup) {
            channelsHost = chromeHost;
            channelsFocusMode = ((ViewGroup) channelsHost).getDescendantFocusability();
            ((ViewGroup) channelsHost).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        // The player stays on screen under the overlay. NO_HIDE_DESCENDANTS takes it and its
        // children out of the accessibility tree until close writes playerA11yMode back.
        View player = findByName(activity, "playerView");
        if (player != null) {
            playerHost = player;
            playerA11yMode = player.getImportantForAccessibility();
            try { player.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Undoes concealChrome. While the profile hub is showing, the header and channel focus are
     * left as they are and only the saved view is refocused. Otherwise the saved focusability mode
     * and header visibility are restored first. The refocus is posted and only happens if the view
     * is still attached, focusable and visible.
     */
    private static void revealChrome(Activity activity) {
        // PerfilHub por cima: não devolver header/grade.
        boolean profileOpen = false;
        try { profileOpen = ProfileHubController.isShowing(activity); } catch (Throwable ignored) {}
        if (profileOpen) {
            channelsHost = null;
            headerConcealed = false;
            final View gridFocus = savedFocus;
            savedFocus = null;
            if (gridFocus == null) return;
            MAIN.post(new Runnable() {
                @Override public void run() {
                    try {
                        if (gridFocus.isAttachedToWindow()
                                && gridFocus.isFocusable()
                                && gridFocus.getVisibility() == View.VISIBLE) {
                            gridFocus.requestFocus();
                        }
                    } catch (Throwable ignored) {}
                }
            });
            return;
        }
        // channelsHost is non-null only when concealChrome found a ViewGroup, so the saved mode
        // always belongs to that view.
        if (channelsHost instanceof ViewGroup) {
            try { ((ViewGroup) channelsHost).setDescendantFocusability(channelsFocusMode); }
            catch (Throwable ignored) {}
        }
        channelsHost = null;
        if (headerConcealed && activity != null) {
            View header = findByName(activity, "headerBar");
            if (header != null) {
                header.setVisibility(headerVisibility);
                // Descendant focus is reopened only when the restored visibility is VISIBLE.
                if (header instanceof ViewGroup && headerVisibility == View.VISIBLE) {
                    ((ViewGroup) header).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
        }
        headerConcealed = false;
        final View gridFocus = savedFocus;
        savedFocus = null;
        if (gridFocus == null || activity == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    if (gridFocus.isAttachedToWindow()
                            && gridFocus.isFocusable()
                            && gridFocus.getVisibility() == View.VISIBLE) {
                        gridFocus.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Primeiro cartão visível da grade. */
    public static View firstFocusable() {
        // Returns null while the overlay is closed or before bindGrid has added any cards.
        if (gridHost == null) return null;
        return findFirstCard(gridHost);
    }

    public static void show(Activity activity) {
        // The order matters. Current focus is captured before close(activity, false) removes an
        // earlier overlay, so the view restored later is the one focused before this open.
        // concealChrome overwrites savedFocus with getCurrentFocus, so savedFocus is set again
        // right after it.
        if (activity == null || activity.isFinishing()) return;
        final float density = activity.getResources().getDisplayMetrics().density;

        View returnFocus = null;
        try { returnFocus = activity.getCurrentFocus(); } catch (Throwable ignored) {}
        close(activity, false);
        // The grace window that isOpenGrace checks starts here.
        historyOpenedAtMs = SystemClock.uptimeMillis();
        savedFocus = returnFocus;
        concealChrome(activity);
        savedFocus = returnFocus;

        // Attaches to the content frame and falls back to the channel container. If neither is
        // found the method returns with the chrome still concealed; a later BACK or close restores
        // it through headerConcealed.
        ViewGroup parent = null;
        try {
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) parent = (ViewGroup) content;
        } catch (Throwable ignored) {}
        if (parent == null) {
            View chromeHost = findByName(activity, "channelsContent");
            if (chromeHost instanceof ViewGroup) parent = (ViewGroup) chromeHost;
        }
        if (parent == null) return;

        final FocusTrapRoot root = new FocusTrapRoot(activity);
        screenRoot = root;
        root.setTag(TAG_ROOT);
        root.setClickable(true);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        // Cards can't take focus yet, so the root holds focus and its key listener swallows OK
        // during the grace window. This way the press that opened the overlay can't activate a
        // card.
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFF070B18, 0xFF0C1428, 0xFF060A16 }));
        // Elevation and Z of 40 draw the root above siblings with a lower Z. bringToFront below
        // also moves it to the end of the parent's child order.
        try { root.setElevation(40f); } catch (Throwable ignored) {}
        try { root.setZ(40f); } catch (Throwable ignored) {}

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setFocusable(false);
        col.setClipChildren(false);
        col.setClipToPadding(false);
        col.setPadding(dp(density, 28), dp(density, 22), dp(density, 28), dp(density, 16));

        TextView title = new TextView(activity);
        title.setText("HISTÓRICO");
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        title.setFocusable(false);
        col.setClipChildren(false);
        col.addView(title);

        TextView sub = new TextView(activity);
        sub.setText("Filmes e séries que você assistiu");
        sub.setTextColor(0xFF9AABC8);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        sub.setPadding(0, dp(density, 6), 0, dp(density, 12));
        sub.setFocusable(false);
        col.addView(sub);
        // subtitle and densHost are read later by refreshActions and pill.
        subtitle = sub;
        densHost = density;

        // buildActionBar resets the select and confirm state and returns a hidden bar; wireActions
        // shows it once a row of cards exists.
        LinearLayout actions = buildActionBar(activity, density);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.bottomMargin = dp(density, 14);
        col.addView(actions, alp);

        // The vertical scroll is not focusable itself, so DPAD moves between cards and never stops
        // on the container.
        final ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setFocusable(false);
        scroll.setFocusableInTouchMode(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        final LinearLayout grid = new LinearLayout(activity);
        grid.setTag(TAG_GRID);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setFocusable(false);
        gridHost = grid;
        scrollHost = scroll;
        scroll.addView(grid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1 gives the scroll all the height left below the title, subtitle
        // and action bar.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        col.addView(scroll, sp);
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        parent.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.bringToFront();
        try { root.requestFocus(); } catch (Throwable ignored) {}

        // Binding waits one main-loop pass and is skipped if the overlay closed or the activity
        // started finishing in between.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (isVisible() && !activity.isFinishing()) {
                    try { bindGrid(activity, grid, density, scroll); } catch (Throwable t) {
                        android.util.Log.w("XPlayHistory", "bindGrid", t);
                    }
                }
            }
        });
        // Libera o foco dos cartões após a abertura e foca a grade.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (screenRoot == null) return;
                try {
                    screenRoot.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                } catch (Throwable ignored) {}
                requestGridFocus(activity, 0L);
            }
        }, 680L);
        requestGridFocus(activity, 900L);
    }

    /**
     * Each run checks visibility again. A card that refuses requestFocus is retried with
     * requestFocusFromTouch; with no cards, as on an empty history, focus goes to the root.
     */
    private static void requestGridFocus(final Activity activity, long delayMs) {
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!isVisible() || activity == null || activity.isFinishing()) return;
                try {
                    View first = firstFocusable();
                    if (first != null) {
                        first.setFocusable(true);
                        first.setFocusableInTouchMode(true);
                        if (!first.requestFocus()) first.requestFocusFromTouch();
                    } else if (screenRoot != null) {
                        screenRoot.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }
        }, delayMs);
    }

    /** Monta as seções de filmes e séries a partir do progresso salvo. */
    private static void bindGrid(final Activity activity, LinearLayout grid, float density,
                                 ScrollView scrollRef) {
        // Rebuilds the grid from scratch on each call, so rebind can reuse it after a deletion.
        // Entries come from VodProgressStore.listRecentForHome called with 24; null entries are
        // skipped and the rest are split by seriesEpisode.
        grid.removeAllViews();
        grid.setClipChildren(false);
        grid.setClipToPadding(false);

        java.util.List<VodProgressStore.ProgressEntry> entries =
                VodProgressStore.listRecentForHome(activity, 24);
        ArrayList<VodProgressStore.ProgressEntry> movies = new ArrayList<VodProgressStore.ProgressEntry>();
        ArrayList<VodProgressStore.ProgressEntry> shows = new ArrayList<VodProgressStore.ProgressEntry>();
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                VodProgressStore.ProgressEntry e = entries.get(i);
                if (e == null) continue;
                if (e.seriesEpisode) shows.add(e);
                else movies.add(e);
            }
        }
        // With nothing to show, an empty message replaces the rows and the action bar is hidden,
        // since there is nothing to select or clear.
        if (movies.isEmpty() && shows.isEmpty()) {
            addEmpty(grid, density);
            if (actionBar != null) actionBar.setVisibility(View.GONE);
            return;
        }
        // Capa fixa 2:3, alinhada ao scroll horizontal.
        int itemH = Math.round(168f * density);
        int cardW = Math.round(itemH * 2f / 3f);
        int gap = dp(density, 12);
        LinearLayout firstRow = null;
        LinearLayout secondRow = null;
        if (!movies.isEmpty()) {
            firstRow = addSection(
                    activity, grid, density, "FILMES", movies, cardW, itemH, gap);
        }
        if (!shows.isEmpty()) {
            secondRow = addSection(
                    activity, grid, density, "SÉRIES", shows, cardW, itemH, gap);
        }
        // Vertical links between rows are wired only when both rows exist. The action bar links
        // down to the movies row, or to the series row when there are no movies.
        wireSections(firstRow, secondRow);
        LinearLayout navRow = firstRow != null ? firstRow : secondRow;
        wireActions(navRow);
    }

    private static LinearLayout addSection(
            final Activity activity,
            LinearLayout grid,
            float density,
            String sectionTitle,
            ArrayList<VodProgressStore.ProgressEntry> entries,
            int itemW,
            int itemH,
            int gap) {
        // Adds a bold heading and a horizontally scrolling row of cards for one section, and
        // returns the row so bindGrid can wire focus between the sections and the action bar. Each
        // card gets a LiveStream object built by reflection from the entry's id, title and icon;
        // if that fails the card is still built with a null item.
        final float dens = density;
        TextView head = new TextView(activity);
        head.setText(sectionTitle);
        head.setTextColor(0xFFFFFFFF);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        head.setFocusable(false);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = dp(dens, 6);
        hlp.bottomMargin = dp(dens, 14);
        grid.addView(head, hlp);

        HorizontalScrollView hsv = new HorizontalScrollView(activity);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setFocusable(false);
        hsv.setFocusableInTouchMode(false);
        hsv.setClipToPadding(false);
        hsv.setClipChildren(false);
        hsv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        hsv.setPadding(dp(dens, 6), dp(dens, 8), dp(dens, 6), dp(dens, 20));
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setFocusable(false);
        row.setClipChildren(false);
        row.setClipToPadding(false);

        for (int i = 0; i < entries.size(); i++) {
            final VodProgressStore.ProgressEntry entry = entries.get(i);
            final boolean series = entry.seriesEpisode;
            Object item = null;
            try {
                String t = entry.title != null && !entry.title.isEmpty() ? entry.title
                        : (series ? "Série" : "Filme");
                item = newLiveStreamStub(entry.streamId, t, entry.icon);
            } catch (Throwable ignored) {}
            View card = buildCard(activity, item, entry, dens, itemW, itemH, null);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(itemW, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every card except the last gets the gap as its right margin, so the row ends flush.
            if (i < entries.size() - 1) clp.rightMargin = gap;
            row.addView(card, clp);
        }
        wireRow(row);
        hsv.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        grid.addView(hsv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Links each card to its neighbours by generated ids. The first card's left and the last
     * card's right stay unset, so DPAD there falls back to FocusTrapRoot.focusSearch, which keeps
     * focus inside the overlay.
     */
    private static void wireRow(LinearLayout row) {
        if (row == null) return;
        View prev = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v == null || !TAG_CARD.equals(v.getTag())) continue;
            ensureId(v);
            if (prev != null) {
                prev.setNextFocusRightId(v.getId());
                v.setNextFocusLeftId(prev.getId());
            }
            prev = v;
        }
    }

    private static void wireSections(LinearLayout movies, LinearLayout series) {
        // Pairs cards by index and pads the shorter row with its first card. With 3 movies and 5
        // series, series cards 3 and 4 point up to movie 0, and movie 0's down link ends at series
        // card 4, the last one wired.
        if (movies == null || series == null) return;
        // Here getChildCount equals the number of cards, because addSection adds only cards to a
        // row.
        int max = Math.max(movies.getChildCount(), series.getChildCount());
        View firstMovie = firstCardIn(movies);
        View firstSeries = firstCardIn(series);
        for (int i = 0; i < max; i++) {
            View m = cardAt(movies, i);
            View s = cardAt(series, i);
            if (m == null) m = firstMovie;
            if (s == null) s = firstSeries;
            if (m == null || s == null) continue;
            ensureId(m);
            ensureId(s);
            m.setNextFocusDownId(s.getId());
            s.setNextFocusUpId(m.getId());
        }
    }

    private static View firstCardIn(LinearLayout row) {
        return cardAt(row, 0);
    }

    private static View cardAt(LinearLayout row, int idx) {
        // Returns the idx-th card, counting only tagged children, or null when the row is null,
        // idx is negative or idx is past the last card.
        if (row == null || idx < 0) return null;
        int n = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v == null || !TAG_CARD.equals(v.getTag())) continue;
            if (n == idx) return v;
            n++;
        }
        return null;
    }

    private static void ensureId(View v) {
        // Keeps an id that already exists, so earlier focus links stay valid when rows are wired
        // again.
        if (v == null || v.getId() != View.NO_ID) return;
        try { v.setId(View.generateViewId()); } catch (Throwable ignored) {}
    }

    /**
     * Action bar fields. buildActionBar creates them on each show and resetActions nulls them on
     * close, so every static handler checks them for null.
     */
    private static LinearLayout actionBar;
    private static TextView btnPrimary;
    private static TextView btnSecondary;
    private static boolean selectMode;
    private static boolean confirmClear;
    /**
     * Entries marked in select mode, keyed by entry.key or, without one, the stream id as text; a
     * second OK on the same key removes it. LinkedHashMap keeps insertion order, so deletion goes
     * through entries in the order they were marked.
     */
    private static final LinkedHashMap<String, VodProgressStore.ProgressEntry> selected =
            new LinkedHashMap<String, VodProgressStore.ProgressEntry>();

    private static final String TAG_CHECK = "xplay_watch_history_check";
    private static final String HINT = "Filmes e séries que você assistiu";
    private static final String HINT_SELECT = "Aperte OK nos títulos para marcar ou desmarcar";

    private static TextView subtitle;
    private static ScrollView scrollHost;
    private static float densHost = 1f;

    /**
     * When a focus search from a descendant bubbles up to this root, the next view is accepted
     * only if it lies inside the root. Otherwise the current view keeps focus, or the root when
     * none has it, so DPAD never reaches the channel grid underneath.
     */
    private static final class FocusTrapRoot extends FrameLayout {
        @Override
        public View focusSearch(View focused, int direction) {
            View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
            if (next != null && isDescendant(next)) return next;
            return focused != null ? focused : this;
        }

        private boolean isDescendant(View v) {
            // Walks parent links up to the top of the hierarchy; a parent that is not a View ends
            // the walk with false.
            View c = v;
            while (c != null) {
                if (c == this) return true;
                ViewParent p = c.getParent();
                c = p instanceof View ? (View) p : null;
            }
            return false;
        }

        FocusTrapRoot(Context context) {
            super(context);
            // This listener fires only while the root itself has focus, that is before cards are
            // unblocked or on an empty history. OK is swallowed during grace. BACK on key down
            // calls handleBack and is consumed; if that throws, returning false lets the event go
            // on.
            setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER)
                            && isOpenGrace()) {
                        return true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_BACK) {
                        try { WatchHistoryController.handleBack((Activity) getContext()); return true; }
                        catch (Throwable ignored) { return false; }
                    }
                    return false;
                }
            });
        }
    }

    /** Barra de ações: selecionar títulos para apagar ou limpar todo o histórico. */
    private static LinearLayout buildActionBar(final Activity activity, float density) {
        // Creates the primary and secondary pills, links them left and right by generated ids,
        // resets both modes and the selection, and stores the bar in actionBar. The bar stays GONE
        // until wireActions finds a card.
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setFocusable(false);
        bar.setClipChildren(false);
        bar.setClipToPadding(false);
        bar.setVisibility(View.GONE);

        btnPrimary = actionButton(activity, density);
        btnSecondary = actionButton(activity, density);
        ensureId(btnPrimary);
        ensureId(btnSecondary);

        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPrimary(activity); }
        });
        btnSecondary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onSecondary(activity); }
        });
        btnPrimary.setNextFocusRightId(btnSecondary.getId());
        btnSecondary.setNextFocusLeftId(btnPrimary.getId());

        bar.addView(btnPrimary);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(density, 12);
        bar.addView(btnSecondary, lp);
        actionBar = bar;
        selectMode = false;
        confirmClear = false;
        selected.clear();
        refreshActions();
        return bar;
    }

    private static TextView actionButton(final Activity activity, float density) {
        // A focus change repaints both pills through refreshActions. In the key listener, BACK is
        // always consumed and runs handleBack on key down. OK clicks on a first key down outside
        // grace. DOWN jumps only to the id set by wireActions. UP key down is consumed so focus
        // can't leave upward. Left and right go to normal focus search.
        TextView b = new TextView(activity);
        b.setTextColor(0xFFFFFFFF);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setPadding(dp(density, 18), dp(density, 9), dp(density, 18), dp(density, 9));
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setClickable(true);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) { refreshActions(); }
        });
        b.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        WatchHistoryController.handleBack(activity);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && !isOpenGrace()
                            && event.getRepeatCount() == 0) {
                        v.performClick();
                    }
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int down = v.getNextFocusDownId();
                    if (down != View.NO_ID) {
                        View nx = activity.getWindow().getDecorView().findViewById(down);
                        if (nx != null) nx.requestFocus();
                    }
                    return true;
                }
                return event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_UP;
            }
        });
        return b;
    }

    private static void wireActions(LinearLayout gridRow) {
        // With no card in the row the bar is hidden. Otherwise both buttons point down to the
        // row's first card, and every card in that row points up to the primary button, so UP from
        // any top-row card returns to the primary action.
        if (actionBar == null || btnPrimary == null || btnSecondary == null) return;
        View firstCard = firstCardIn(gridRow);
        if (firstCard == null) {
            actionBar.setVisibility(View.GONE);
            return;
        }
        actionBar.setVisibility(View.VISIBLE);
        ensureId(firstCard);
        btnPrimary.setNextFocusDownId(firstCard.getId());
        btnSecondary.setNextFocusDownId(firstCard.getId());
        for (int i = 0; i < gridRow.getChildCount(); i++) {
            View card = gridRow.getChildAt(i);
            if (card != null && TAG_CARD.equals(card.getTag())) card.setNextFocusUpId(btnPrimary.getId());
        }
        refreshActions();
    }

    private static void refreshActions() {
        // Labels and colours follow the mode. In confirm mode it shows a red "Sim, apagar tudo"
        // and "Cancelar". In select mode the primary shows the count, for example "Apagar
        // selecionados (2)", and is red only when at least one title is marked. In normal mode
        // both pills are neutral. The secondary is always neutral, and the subtitle shows the
        // select hint, the clear warning or the default hint.
        if (btnPrimary == null || btnSecondary == null) return;
        int red = 0xFFB3261E;
        int cancel = 0xFF1E2A47;
        if (confirmClear) {
            btnPrimary.setText("Sim, apagar tudo");
            btnSecondary.setText("Cancelar");
        } else if (selectMode) {
            btnPrimary.setText("Apagar selecionados (" + selected.size() + ")");
            btnSecondary.setText("Cancelar");
            red = selected.isEmpty() ? 0xFF1E2A47 : 0xFFB3261E;
        } else {
            btnPrimary.setText("Selecionar para apagar");
            btnSecondary.setText("Limpar histórico");
            red = 0xFF1E2A47;
        }
        btnPrimary.setBackground(pill(red, btnPrimary.isFocused()));
        btnSecondary.setBackground(pill(cancel, btnSecondary.isFocused()));
        if (subtitle != null) {
            subtitle.setText(selectMode ? HINT_SELECT
                    : confirmClear ? "Todo o histórico de filmes e séries será apagado." : HINT);
        }
    }

    private static GradientDrawable pill(int color, boolean focused) {
        // A focused neutral pill is lightened while red stays red, and focus adds a cyan stroke of
        // max(2, round(densHost × 2.5)) px: 5 px at density 2, and the 2 px floor at density 0.5.
        // The corner radius is densHost × 20, for example 40 px at density 2.
        GradientDrawable g = new GradientDrawable();
        g.setColor(focused && color == 0xFF1E2A47 ? 0xFF33467A : color);
        g.setCornerRadius(densHost * 20f);
        if (focused) {
            g.setStroke(Math.max(2, Math.round(densHost * 2.5f)), 0xFF22D3EE);
        }
        return g;
    }

    private static void onPrimary(Activity activity) {
        // Handles three cases. Confirm mode clears the whole store and rebinds. Select mode with
        // marks deletes each marked entry, leaves the mode, rebinds and toasts the count, for
        // example "3 títulos apagados." with the singular form for 1. Select mode with no marks
        // only toasts and stays in the mode. Normal mode enters select mode with an empty
        // selection and focuses the first card.
        if (confirmClear) {
            VodProgressStore.clearAll(activity);
            confirmClear = false;
            rebind(activity);
            toast(activity, "Histórico apagado.");
            return;
        }
        if (selectMode) {
            if (selected.isEmpty()) {
                toast(activity, "Marque os títulos com OK.");
                return;
            }
            // The count is taken before selected.clear so the toast can report it.
            int n = selected.size();
            for (VodProgressStore.ProgressEntry e : selected.values()) {
                VodProgressStore.clearEntry(activity, e);
            }
            selectMode = false;
            selected.clear();
            rebind(activity);
            toast(activity, n == 1 ? "1 título apagado." : n + " títulos apagados.");
            return;
        }
        selectMode = true;
        selected.clear();
        refreshActions();
        View first = firstFocusable();
        if (first != null) first.requestFocus();
    }

    private static void onSecondary(Activity activity) {
        // Cancels either mode. From normal mode it asks for confirmation first; nothing is deleted
        // until onPrimary runs in confirm mode.
        if (confirmClear || selectMode) {
            leaveModes();
        } else {
            confirmClear = true;
            refreshActions();
        }
    }

    private static void leaveModes() {
        // The cards stay in place, so marks are cleared on screen with clearMarks instead of
        // rebuilding the grid.
        confirmClear = false;
        selectMode = false;
        selected.clear();
        clearMarks(gridHost);
        refreshActions();
    }

    private static void clearMarks(View v) {
        // Walks depth-first. On a check badge it hides the badge and resets the alpha of its
        // parent's child 0, which is the cover image because buildCard adds the image to the cover
        // frame before the badge.
        if (v == null) return;
        Object t = v.getTag();
        if (t instanceof String && TAG_CHECK.equals(t)) {
            v.setVisibility(View.GONE);
            ViewParent p = v.getParent();
            if (p instanceof ViewGroup && ((ViewGroup) p).getChildCount() > 0) {
                View cover = ((ViewGroup) p).getChildAt(0);
                if (cover != null) cover.setAlpha(1f);
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) clearMarks(g.getChildAt(i));
        }
    }

    private static void rebind(Activity activity) {
        // Does nothing when the overlay is closed. After the rebuild the focused card is gone, so
        // focus moves to the new first card or to the root, and the scroll goes back to the top.
        if (!isVisible() || gridHost == null) return;
        try { bindGrid(activity, gridHost, densHost, scrollHost); } catch (Throwable t) {
            android.util.Log.w("XPlayHistory", "rebind", t);
        }
        refreshActions();
        try { if (scrollHost != null) scrollHost.scrollTo(0, 0); } catch (Throwable ignored) {}
        View first = firstFocusable();
        if (first != null) first.requestFocus();
        else if (screenRoot != null) screenRoot.requestFocus();
    }

    private static void resetActions() {
        // Drops the action-bar views and selection state when the overlay closes, so handlers that
        // run later find nulls and do nothing.
        actionBar = null;
        btnPrimary = null;
        btnSecondary = null;
        subtitle = null;
        scrollHost = null;
        selectMode = false;
        confirmClear = false;
        selected.clear();
    }

    private static void toast(Activity activity, String msg) {
        // Toast failures are ignored, so a message can never break the delete or clear flow.
        try { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); }
        catch (Throwable ignored) {}
    }

    private static void addEmpty(LinearLayout grid, float density) {
        // Shown in place of both rows when there is no history.
        TextView t = new TextView(grid.getContext());
        t.setText("Nenhum conteúdo assistido recentemente.");
        t.setTextColor(0xFF8291B3);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        t.setFocusable(false);
        t.setPadding(0, dp(density, 36), 0, 0);
        grid.addView(t);
    }

    private static int[] computeMetrics(Activity activity, float density, View sample) {
        int gap = Math.round(10f * density);
        int side = Math.round(36f * density);
        int avail = 0;
        try {
            if (sample != null && sample.getWidth() > side) {
                avail = sample.getWidth() - side;
            }
        } catch (Throwable ignored) {}
        if (avail < Math.round(200f * density)) {
            int sw = activity.getResources().getDisplayMetrics().widthPixels;
            avail = Math.max(Math.round(400f * density), sw - side);
        }
        int minW = Math.round(70f * density);
        int maxCols = 8;
        try {
            Class<?> uiPerf = Class.forName("com.zendavex.br.inject.UiPerfMode");
            if (!Boolean.TRUE.equals(uiPerf.getMethod("isConstrained").invoke(null))) {
                maxCols = 10;
            }
        } catch (Throwable ignored) {}
        int n = Math.max(6, Math.min(maxCols, (avail + gap) / (minW + gap)));
        int w = Math.max(minW, (avail - (n - 1) * gap) / n);
        int h = Math.round(w * 1.45f);
        return new int[]{ n, w, h, gap };
    }

    private static Object resolveItem(VodProgressStore.ProgressEntry entry, java.util.List<?> items,
                                      java.util.List<?> catalog) {
        Object hit = findById(items, entry.streamId);
        if (hit == null) hit = findById(catalog, entry.streamId);
        if (hit == null) {
            try {
                String t = entry.title != null && !entry.title.isEmpty() ? entry.title
                        : (entry.seriesEpisode ? "Continuar episódio" : "Continuar filme");
                hit = newLiveStreamStub(entry.streamId, t, entry.icon);
            } catch (Throwable ignored) {}
        }
        return hit;
    }

    private static String resolvePosterUrl(Activity activity, Object item,
                                           VodProgressStore.ProgressEntry entry,
                                           java.util.List<?> catalog) {
        // Chooses the poster in this order: the matching series' poster from catalog for episodes
        // with a positive seriesId, then the item's own poster, then entry.icon. Any exception
        // also ends at entry.icon.
        try {
            if (entry.seriesEpisode && entry.seriesId > 0) {
                Object series = findById(catalog, entry.seriesId);
                if (series != null) {
                    String sp = VodCatalogController.posterUrlOf(activity, series);
                    if (sp != null && !sp.isEmpty()) return sp;
                }
            }
            if (item != null) {
                String p = VodCatalogController.posterUrlOf(activity, item);
                if (p != null && !p.isEmpty()) return p;
            }
        } catch (Throwable ignored) {}
        return entry.icon;
    }

    private static Object findById(java.util.List<?> items, int id) {
        // Matches by calling getStreamId and then getSeriesId through reflection and comparing
        // Integer results; items without either method are skipped. Returns null for a null list
        // or an id of zero or less.
        if (items == null || id <= 0) return null;
        for (int i = 0; i < items.size(); i++) {
            Object it = items.get(i);
            if (it == null) continue;
            try {
                Object vid = it.getClass().getMethod("getStreamId").invoke(it);
                if (vid instanceof Integer && ((Integer) vid).intValue() == id) return it;
            } catch (Throwable ignored) {}
            try {
                Object sid = it.getClass().getMethod("getSeriesId").invoke(it);
                if (sid instanceof Integer && ((Integer) sid).intValue() == id) return it;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Object newLiveStreamStub(int streamId, String title, String icon) throws Exception {
        // Builds a LiveStream through its five-argument constructor by reflection, turning a null
        // title or icon into an empty string. Lookup or construction failures are thrown to the
        // caller, which catches them.
        return Class.forName("com.zendavex.br.data.LiveStream")
                .getConstructor(int.class, String.class, String.class, String.class, String.class)
                .newInstance(streamId, title == null ? "" : title, icon == null ? "" : icon,
                        "", null);
    }

    private static void resumeWatching(Activity activity, Object item,
                                       VodProgressStore.ProgressEntry entry, boolean series) {
        // Closes the overlay, with focus restoration, before playback starts. A missing item is
        // rebuilt from the entry. The title comes from titleOf, then from the entry, then a
        // generic word. The key is entry.key or the episode or movie key of the stream id. The
        // position is entry.positionMs when positive, otherwise the stored one. The series id
        // falls back to streamId. Failures are logged and a toast is shown.
        if (activity == null || entry == null) return;
        close(activity);
        try {
            Object resolved = item;
            if (resolved == null) {
                String fb = entry.title != null && !entry.title.isEmpty() ? entry.title
                        : (series ? "Episódio" : "Filme");
                resolved = newLiveStreamStub(entry.streamId, fb, entry.icon);
            }
            if (resolved == null) return;
            String title = VodCatalogController.titleOf(resolved);
            if (title == null || title.isEmpty()) {
                title = entry.title != null && !entry.title.isEmpty() ? entry.title
                        : (series ? "Episódio" : "Filme");
            }
            String k = entry.key != null ? entry.key
                    : (series ? VodProgressStore.episodeKey(entry.streamId)
                    : VodProgressStore.movieKey(entry.streamId));
            long pos = entry.positionMs > 0L ? entry.positionMs
                    : VodProgressStore.getPositionMs(activity, k);
            int sid = entry.seriesId > 0 ? entry.seriesId : entry.streamId;
            VodCatalogController.playMedia(activity, resolved, title, k, pos, -1, sid, series);
        } catch (Throwable t) {
            android.util.Log.e("XPlayHistory", "resumeWatching", t);
            try {
                Toast.makeText(activity, "Não foi possível continuar este título.", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        }
    }

    /** Cartão de tamanho fixo (capa 2:3) com título e progresso. */
    private static View buildCard(final Activity activity, final Object item,
                                  final VodProgressStore.ProgressEntry entry,
                                  float density, int itemW, int itemH,
                                  java.util.List<?> catalog) {
        // The card is the only focus target; FOCUS_BLOCK_DESCENDANTS keeps its cover, title and
        // badge out of focus search.
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag(TAG_CARD);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // The cover frame has a fixed itemW × itemH, so every cover has the same size whatever the
        // image. It is clipped to a rounded outline of radius density × 10, for example 20 px at
        // density 2, and the dark placeholder shows until the poster loads.
        final FrameLayout coverWrap = new FrameLayout(activity);
        coverWrap.setLayoutParams(new LinearLayout.LayoutParams(itemW, itemH));
        coverWrap.setFocusable(false);
        final ImageView image = new ImageView(activity);
        final View cover = image;
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setAdjustViewBounds(false);
        image.setFocusable(false);
        GradientDrawable ph = new GradientDrawable();
        ph.setColor(0xFF1C2230);
        final float coverRadius = density * 10f;
        ph.setCornerRadius(coverRadius);
        image.setBackground(ph);
        coverWrap.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            coverWrap.setClipToOutline(true);
            coverWrap.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline outline) {
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), coverRadius);
                }
            });
        } catch (Throwable ignored) {}
        card.addView(coverWrap);

        TextView title = new TextView(activity);
        // The entry title is preferred over the item's title. splitHistoryTitle separates the name
        // from the season and episode, historyMeta adds the watched percentage, and the meta line
        // is added only when it has text.
        String posterTitle = entry.title != null && !entry.title.isEmpty()
                ? entry.title
                : VodCatalogController.titleOf(item);
        String[] parts = splitHistoryTitle(posterTitle, entry.seriesEpisode);
        title.setText(parts[0]);
        title.setTextColor(0xFFE8ECF5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setFocusable(false);
        title.setPadding(0, Math.round(8f * density), 0, 0);
        card.addView(title);

        String meta = historyMeta(entry, parts[1]);
        if (meta != null && !meta.isEmpty()) {
            TextView m = new TextView(activity);
            m.setText(meta);
            m.setTextColor(0xFF9AABC8);
            m.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            m.setMaxLines(2);
            m.setFocusable(false);
            m.setPadding(0, Math.round(2f * density), 0, 0);
            card.addView(m);
        }

        try {
            VodCatalogController.loadPosterInto(activity, image,
                    resolvePosterUrl(activity, item, entry, catalog));
        } catch (Throwable ignored) {}

        // Focus resets the scale to 1, sets elevation 4 unless UiPerfMode disables focus effects,
        // and on API 23 and above, where View.setForeground exists, adds the FocusTheme border to
        // the cover.
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                v.setScaleX(1f);
                v.setScaleY(1f);
                try {
                    if (!UiPerfMode.disableFocusEffects()) {
                        coverWrap.setElevation(has ? 4f : 0f);
                    }
                } catch (Throwable ignored) {}
                try {
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        coverWrap.setForeground(has
                                ? FocusTheme.border(density, coverRadius)
                                : null);
                    }
                } catch (Throwable ignored) {}
            }
        });
        final boolean series = entry.seriesEpisode;
        // Checkmark badge in the top-end corner of the cover, 30 dp square and GONE until the card
        // is marked in select mode.
        final TextView check = new TextView(activity);
        check.setTag(TAG_CHECK);
        check.setText("✓");
        check.setTextColor(0xFFFFFFFF);
        check.setTypeface(Typeface.DEFAULT_BOLD);
        check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        check.setGravity(Gravity.CENTER);
        check.setFocusable(false);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(0xFFE53935);
        badge.setStroke(Math.max(1, Math.round(2f * density)), 0xFFFFFFFF);
        check.setBackground(badge);
        check.setVisibility(View.GONE);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                dp(density, 30), dp(density, 30), Gravity.TOP | Gravity.END);
        clp.topMargin = dp(density, 6);
        clp.rightMargin = dp(density, 6);
        coverWrap.addView(check, clp);

        final View.OnClickListener open = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Ignored during grace. In select mode it toggles the mark, badge and cover
                // dimming (alpha 0.55) and refreshes the counter; otherwise it resumes playback.
                if (isOpenGrace()) return;
                if (selectMode) {
                    String k = entry.key != null ? entry.key : String.valueOf(entry.streamId);
                    boolean on = !selected.containsKey(k);
                    if (on) selected.put(k, entry);
                    else selected.remove(k);
                    check.setVisibility(on ? View.VISIBLE : View.GONE);
                    cover.setAlpha(on ? 0.55f : 1f);
                    refreshActions();
                    return;
                }
                resumeWatching(activity, item, entry, series);
            }
        };
        card.setOnClickListener(open);
        // BACK on key down runs handleBack. OK consumes key up and on key down calls open
        // directly; in select mode repeats are ignored so holding OK doesn't keep flipping the
        // mark. UP and DOWN are always consumed and follow only explicit ids, so at an edge with
        // no link focus stays where it is.
        card.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    WatchHistoryController.handleBack(activity);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) return true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (isOpenGrace()) return true;
                        if (selectMode && event.getRepeatCount() > 0) return true;
                        open.onClick(v);
                        return true;
                    }
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    int next = keyCode == KeyEvent.KEYCODE_DPAD_UP
                            ? v.getNextFocusUpId() : v.getNextFocusDownId();
                    if (next != View.NO_ID) {
                        View nx = activity.getWindow().getDecorView().findViewById(next);
                        if (nx != null && nx.requestFocus()) return true;
                    }
                    return true;
                }
                return false;
            }
        });
        return card;
    }

    /** Separa «Temporada N • Episódio M» do título da série para exibição em duas linhas. */
    private static String[] splitHistoryTitle(String raw, boolean series) {
        // A blank title or the literal text "null" becomes the generic "Série" or "Filme". Only
        // series titles are parsed; the second element is an empty string when nothing matches.
        String display = raw == null ? "" : raw.trim();
        if (display.isEmpty() || "null".equalsIgnoreCase(display)) {
            display = series ? "Série" : "Filme";
        }
        String meta = "";
        if (series) {
            try {
                // Accepts "Temporada N • Episódio M" or the short "S01E03" form. "Minha Série -
                // Temporada 2 • Episódio 5" gives "Temporada 2  •  Episódio 5", and "Show S01E03"
                // gives "Temporada 1  •  Episódio 3", since parseInt drops leading zeros.
                Pattern p = Pattern.compile(
                        "(?i)(?:temporada\\s*(\\d+)\\s*[•|\\-]?\\s*epis[oó]dio\\s*(\\d+))|"
                                + "(?:s(\\d{1,2})\\s*e(\\d{1,3}))");
                Matcher m = p.matcher(display);
                if (m.find()) {
                    String s = m.group(1) != null ? m.group(1) : m.group(3);
                    String e = m.group(2) != null ? m.group(2) : m.group(4);
                    meta = "Temporada " + Integer.parseInt(s)
                            + "  •  Episódio " + Integer.parseInt(e);
                    // Keeps the text before the match and strips trailing dashes, bars or colons,
                    // so "Minha Série - " becomes "Minha Série". If the match starts the title,
                    // the base is empty and the full title is kept.
                    String base = display.substring(0, m.start()).replaceAll("[\\-–|:]+\\s*$", "")
                            .trim();
                    if (!base.isEmpty()) display = base;
                }
            } catch (Throwable ignored) {}
        }
        return new String[]{ display, meta };
    }

    /** Linha de metadados: temporada/episódio e percentual assistido. */
    private static String historyMeta(VodProgressStore.ProgressEntry entry, String seriesMeta) {
        // The percentage is shown only when duration and position are both positive and the
        // rounded value is between 1 and 100; for example a ratio of 0.374 gives "37%". It is
        // joined to the season text with a bullet when both exist.
        String pct = "";
        try {
            if (entry != null && entry.durationMs > 0L && entry.positionMs > 0L) {
                int p = Math.round(entry.progressRatio() * 100f);
                if (p > 0 && p <= 100) pct = p + "%";
            }
        } catch (Throwable ignored) {}
        if (seriesMeta != null && !seriesMeta.isEmpty() && !pct.isEmpty()) {
            return seriesMeta + "  •  " + pct;
        }
        if (seriesMeta != null && !seriesMeta.isEmpty()) return seriesMeta;
        return pct;
    }

    /**
     * Ícone do botão Histórico no topo: arte ic_end_history ou, sem ela, um relógio desenhado.
     */
    public static void applyClockIcon(TextView btn, float density) {
        // Uses the art tinted light blue through SRC_IN when HeaderNavStyle can load it. Otherwise
        // it draws a clock: a circle inset by 12 % of the size and two round-capped hands from the
        // centre. Without an Activity context the size is max(1, round(density × 18 × 1.35)), for
        // example 49 px at density 2.
        if (btn == null) return;
        Activity act = null;
        try { act = (Activity) btn.getContext(); } catch (Throwable ignored) {}
        try {
            int sz = act != null
                    ? HeaderNavStyle.endIconPx(act)
                    : Math.max(1, Math.round(density * 18f * 1.35f));
            Drawable img = act != null ? HeaderNavStyle.loadArt(act, "ic_end_history", sz) : null;
            if (img != null) {
                img = img.mutate();
                img.setColorFilter(0xFF60A5FA, PorterDuff.Mode.SRC_IN);
                img.setBounds(0, 0, sz, sz);
                btn.setCompoundDrawables(img, null, null, null);
                btn.setCompoundDrawablePadding(0);
                return;
            }
            Bitmap bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            // For a 36 px icon the stroke is 3.24 px and the inset 4.32 px; the 1.5 px floor only
            // applies to icons under about 17 px.
            p.setStrokeWidth(Math.max(1.5f, sz * 0.09f));
            p.setColor(0xFF60A5FA);
            float pad = sz * 0.12f;
            c.drawOval(new RectF(pad, pad, sz - pad, sz - pad), p);
            p.setStrokeCap(Paint.Cap.ROUND);
            c.drawLine(sz * 0.5f, sz * 0.5f, sz * 0.5f, sz * 0.28f, p);
            c.drawLine(sz * 0.5f, sz * 0.5f, sz * 0.72f, sz * 0.5f * 1.05f, p);
            Drawable dr = new BitmapDrawable(btn.getResources(), bmp);
            dr.setBounds(0, 0, sz, sz);
            btn.setCompoundDrawables(dr, null, null, null);
            btn.setCompoundDrawablePadding(0);
        } catch (Throwable ignored) {}
    }

    private static View findByName(Activity activity, String name) {
        try {
            // Looks views up by resource name; getIdentifier returns 0 for an unknown name, which
            // becomes null here, and so does any exception.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) return null;
            return activity.findViewById(id);
        } catch (Throwable ignored) { return null; }
    }

    private static View findFirstCard(View v) {
        // Depth-first search for the first visible tagged card; the grid order puts the movies row
        // before the series row.
        if (v == null) return null;
        if (TAG_CARD.equals(v.getTag()) && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findFirstCard(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Converts dp to pixels with rounding; for example, 28 dp at density 1.5 is 42 px.
     */
    private static int dp(float density, int dp) { return Math.round(dp * density); }
}
