package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the VOD catalog UI: categories, poster grid, series episode lists and movie and episode
 * playback. Static state is shared across calls. View fields are touched on the main thread, and
 * the volatile playback fields are also read from the IO pool.
 */
public final class VodCatalogController {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads serve the network and stream checks, so an episode fetch and an extension
     * check can run at the same time.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private static volatile int mode = 0;

    private static volatile boolean playbackFromSeries;

    private static volatile Object playbackItem;

    private static volatile long playbackResumeMs;

    private static volatile String playbackTitle = "";

    private static volatile String playbackProgressKey = "";

    private static volatile int playbackNextEpisodeId = -1;

    private static volatile int playbackDetailId = -1;

    private static volatile boolean skipFailoverReset;

    private static volatile boolean episodeBrowse;

    private static LinearLayout catColumn;

    private static LinearLayout posterGrid;

    private static ScrollView posterScroll;

    private static TextView titleView;

    private static TextView emptyView;

    private static String selectedCatId = "";

    private static volatile boolean playbackActive;

    private static volatile int playbackGen;

    private static volatile int posterLoadGen;

    private static List gridSourceItems = Collections.emptyList();

    private static int gridRenderedCount;

    private static long lastPosterPrefetchMs;

    private static View firstPosterInGrid() {
        ArrayList<View> cards = new ArrayList<>();
        collectPosterCards(posterGrid, cards);
        if (cards.isEmpty()) {
            return null;
        }
        View best = cards.get(0);
        int[] loc = new int[2];
        best.getLocationOnScreen(loc);
        int bestY = loc[1];
        int bestX = loc[0];
        for (int i = 1; i < cards.size(); i++) {
            View candidate = cards.get(i);
            candidate.getLocationOnScreen(loc);
            // Cards whose tops are within 8 px of each other count as one row, and the leftmost of
            // them wins. For example, cards at y=200,x=300 and y=205,x=40 are one row, so the
            // second is picked. A card only counts as higher when it sits more than 8 px above the
            // current best.
            if (loc[1] < bestY - 8 || (Math.abs(loc[1] - bestY) <= 8 && loc[0] < bestX)) {
                bestY = loc[1];
                bestX = loc[0];
                best = candidate;
            }
        }
        return best;
    }

    private static void collectPosterCards(View root, ArrayList<View> out) {
        if (root == null) {
            return;
        }
        // Poster cards are marked with Boolean.TRUE under this tag key.
        if (Boolean.TRUE.equals(root.getTag(1489034753))) {
            out.add(root);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectPosterCards(group.getChildAt(i), out);
            }
        }
    }

    // direction: -2/2 moves within the row, -1/1 moves to the previous/next row.
    private static View posterNeighbor(View poster, int direction) {
        if (poster == null) {
            return null;
        }
        ViewParent parent = poster.getParent();
        if (!(parent instanceof ViewGroup)) {
            return null;
        }
        ViewGroup row = (ViewGroup) parent;
        View rowRef = row;
        int index = row.indexOfChild(poster);
        if (index < 0) {
            return null;
        }
        if (direction == -2 || direction == 2) {
            int step = direction == 2 ? 1 : -1;
            // Steps over children that are not poster cards and returns null at the row's end.
            for (int i = index + step; i >= 0 && i < row.getChildCount(); i += step) {
                View child = row.getChildAt(i);
                if (isPosterCard(child)) {
                    return child;
                }
            }
            return null;
        }
        // Rows may be wrapped in a HorizontalScrollView. In that case the wrapper, not the inner
        // row, is the child whose index is looked up in the grid.
        ViewParent rowParent = row.getParent();
        if (rowParent instanceof HorizontalScrollView) {
            rowRef = (View) rowParent;
            rowParent = rowRef.getParent();
        }
        if (!(rowParent instanceof ViewGroup)) {
            return null;
        }
        ViewGroup grid = (ViewGroup) rowParent;
        int rowIndex = grid.indexOfChild(rowRef);
        if (rowIndex < 0) {
            return null;
        }
        // Any direction other than -1 moves down, so only -1 moves up.
        int rowStep = direction == -1 ? -1 : 1;
        for (int r = rowIndex + rowStep; r >= 0 && r < grid.getChildCount(); r += rowStep) {
            ViewGroup siblingRow = asPosterRow(grid.getChildAt(r));
            if (siblingRow == null) {
                continue;
            }
            // Keeps the column when moving between rows. The index is clamped to the sibling row's
            // last child, then the scan goes left to the nearest card. For example, index 5 in a
            // row of 3 children starts at 2. Rows with no card at or left of that column are
            // skipped.
            int maxIndex = Math.min(index, siblingRow.getChildCount() - 1);
            for (int i = maxIndex; i >= 0; i--) {
                View cell = siblingRow.getChildAt(i);
                if (isPosterCard(cell)) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static boolean isPosterCard(View v) {
        return v != null && Boolean.TRUE.equals(v.getTag(1489034753));
    }

    private static ViewGroup asPosterRow(View child) {
        if (child instanceof HorizontalScrollView) {
            HorizontalScrollView hsv = (HorizontalScrollView) child;
            // A HorizontalScrollView counts as a row through its first child. A plain ViewGroup
            // counts only if its first child is a poster card.
            if (hsv.getChildCount() > 0 && hsv.getChildAt(0) instanceof ViewGroup) {
                return (ViewGroup) hsv.getChildAt(0);
            }
            return null;
        }
        if (child instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) child;
            if (vg.getChildCount() > 0 && isPosterCard(vg.getChildAt(0))) {
                return vg;
            }
        }
        return null;
    }

    private static void loadPosterOnCard(View card) {
        if (card == null) {
            return;
        }
        loadPendingIn(card, new Rect(), null);
    }

    private static void focusPoster(View card) {
        if (card == null) {
            return;
        }
        try {
            card.requestFocus();
            ensurePosterVisible(card);
        } catch (Throwable ignored) {
        }
    }

    private static View selectedCategoryRow() {
        if (catColumn == null) {
            return null;
        }
        for (int i = 0; i < catColumn.getChildCount(); i++) {
            View child = catColumn.getChildAt(i);
            // String.valueOf turns a null tag into "null", so rows without a tag never match a
            // real category id.
            if (child != null && selectedCatId != null
                    && selectedCatId.equals(String.valueOf(child.getTag()))) {
                return child;
            }
        }
        return null;
    }

    public static boolean focusHeaderFromContent(final Activity act) {
        if (act == null) {
            return false;
        }
        try {
            keepHeaderForBrowse(act);
            // In modes other than 0 and 3, unless live fullscreen or the home screen is up, focus
            // goes to the current menu tab. Otherwise the "inicio" header tab is focused and the
            // header chrome is refreshed.
            if (mode != 0 && mode != 3 && !isLivePlayerFullscreen(act) && !HomeController.isVisible()) {
                focusCurrentMenuTab(act);
                return true;
            }
            focusHeaderTab(act, "xplay_btn_inicio");
        } catch (Throwable ignored) {
            return false;
        }
        try {
            // 18 dp of padding, passed as pixels. For example, 54 px at density 3.
            refreshHeaderChrome(act, act.getResources().getDisplayMetrics().density * 18f);
        } catch (Throwable ignored) {
        }
        return true;
    }

    private static boolean focusSelectedCategory(final Activity act) {
        try {
            // When the recycler-based category list is active, it owns focus and the column below
            // is not used.
            if (VodCategoryRecycler.isActive()) {
                VodCategoryRecycler.focusSelected();
                return true;
            }
        } catch (Throwable ignored) {
        }
        View target = selectedCategoryRow();
        if (target == null) {
            target = findTodosCategoryRow();
        }
        if (target == null && catColumn != null && catColumn.getChildCount() > 0) {
            target = catColumn.getChildAt(0);
        }
        if (target != null) {
            focusVodCategoryRow(target);
            return true;
        }
        return false;
    }

    public static void restoreCatalogFocusNow(final Activity act) {
        if (act == null) {
            return;
        }
        // Header navigation keeps focus, and nothing here moves it away.
        if (shouldStayOnHeaderNav()) {
            return;
        }
        try {
            cancelFocusInicioTasks();
            // Focus is restored only in modes 1 and 2. Among the candidates, the hub overlay comes
            // first, then the kids home, then the category column.
            if (mode == 1 || mode == 2) {
                highlightTabs(act);
                try {
                    if (VodHubController.isShowing()) {
                        VodHubController.requestContentFocus(act);
                        return;
                    }
                } catch (Throwable ignored) {
                }
                if (kidsActive()) {
                    try {
                        if (KidsHomeController.isShowing()) {
                            KidsHomeController.focusLastSelected();
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                wireCategoryColumnFocus(act);
                focusSelectedCategory(act);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void ensurePosterVisible(View view) {
        if (view == null) {
            return;
        }
        try {
            // Asks parents to scroll the card into view with an 18 dp margin on every side, so the
            // focus highlight is not clipped at the edge.
            int pad = Math.round(view.getResources().getDisplayMetrics().density * 18f);
            view.requestRectangleOnScreen(new Rect(-pad, -pad, view.getWidth() + pad, view.getHeight() + pad), false);
        } catch (Throwable ignored) {
        }
    }

    private static void prefetchPosterPageAhead(final Activity act) {
        if (act == null || posterScroll == null || gridSourceItems == null) {
            return;
        }
        // Every source item is already rendered, so there is no page left to append.
        if (gridRenderedCount >= gridSourceItems.size()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Throttles prefetching to at most one append every 280 ms while the grid is scrolling.
        if (now - lastPosterPrefetchMs < 280L) {
            return;
        }
        try {
            View inner = posterScroll.getChildAt(0);
            if (inner == null) {
                return;
            }
            int scrollY = posterScroll.getScrollY();
            int viewH = posterScroll.getHeight();
            int innerH = inner.getHeight();
            if (viewH <= 0 || innerH <= 0) {
                return;
            }
            int maxScroll = Math.max(0, innerH - viewH);
            int nearPx = Math.round(act.getResources().getDisplayMetrics().density * 640f);
            // A page is appended when the content does not scroll at all, or when the scroll
            // position is within 640 dp of the bottom. At density 2 that means the last 1280 px.
            if (maxScroll <= 0 || scrollY >= maxScroll - nearPx) {
                lastPosterPrefetchMs = now;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The generation read here is the one current when the task runs, so
                            // the append follows the grid being shown at that moment.
                            appendPosterGridPage(act, act.getResources().getDisplayMetrics().density,
                                    posterLoadGen, false);
                            loadVisiblePendingPosters();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    private static void openSeriesEpisodes(final Activity act, final int seriesId, final String seriesName) {
        showProgress(act, true);
        IO.execute(new Runnable() {
            public void run() {
                try {
                    Object prefs = newPrefs(act);
                    Object session = readSession(act, prefs);
                    Object xtream = newXtream();
                    Method fetch = xtream.getClass().getMethod(
                            "fetchActionBody", session.getClass(), String.class, String.class);
                    String body = (String) fetch.invoke(xtream, session, "get_series_info", "&series_id=" + seriesId);
                    final List episodes = parseSeriesEpisodes(body);
                    MAIN.post(new Runnable() {
                        public void run() {
                            showProgress(act, false);
                            // A null or empty parse result shows a toast and leaves the current
                            // grid untouched.
                            if (episodes == null || episodes.isEmpty()) {
                                Toast.makeText(act, "Nenhum episódio.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // While episodeBrowse is set, the grid holds the episode list instead
                            // of posters. The back row clears the flag and rebuilds the posters of
                            // the selected category.
                            episodeBrowse = true;
                            titleView.setText(seriesName);
                            posterGrid.removeAllViews();
                            emptyView.setVisibility(View.GONE);
                            posterScroll.setVisibility(View.VISIBLE);
                            final float dens = act.getResources().getDisplayMetrics().density;
                            TextView back = new TextView(act);
                            back.setText("« Voltar às capas");
                            back.setTextColor(0xFF7EC8FF);
                            back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                            back.setFocusable(true);
                            back.setClickable(true);
                            back.setPadding(Math.round(8 * dens), Math.round(12 * dens), Math.round(8 * dens),
                                    Math.round(12 * dens));
                            back.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    episodeBrowse = false;
                                    showCategoryPosters(act, selectedCatId, findCatName(selectedCatId));
                                }
                            });
                            posterGrid.addView(back);
                            for (int i = 0; i < episodes.size(); i++) {
                                final Object ep = episodes.get(i);
                                TextView row = new TextView(act);
                                String name = "Episódio";
                                try {
                                    name = String.valueOf(ep.getClass().getMethod("getName").invoke(ep));
                                } catch (Throwable ignored) {
                                }
                                row.setText(name);
                                row.setTextColor(0xFFFFFFFF);
                                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                                row.setFocusable(true);
                                row.setClickable(true);
                                row.setPadding(Math.round(10 * dens), Math.round(14 * dens),
                                        Math.round(10 * dens), Math.round(14 * dens));
                                GradientDrawable bg = new GradientDrawable();
                                bg.setCornerRadius(8 * dens);
                                bg.setColor(0xFF1A2030);
                                row.setBackground(bg);
                                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                                rlp.bottomMargin = Math.round(8 * dens);
                                row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        GradientDrawable d = new GradientDrawable();
                                        d.setCornerRadius(8 * dens);
                                        d.setColor(hasFocus ? 0xFF3A4A72 : 0xFF1A2030);
                                        v.setBackground(d);
                                    }
                                });
                                row.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playItem(act, ep);
                                    }
                                });
                                posterGrid.addView(row, rlp);
                            }
                            // Focus goes to the back row so a remote user lands on it first.
                            back.requestFocus();
                        }
                    });
                } catch (Throwable t) {
                    MAIN.post(new Runnable() {
                        public void run() {
                            showProgress(act, false);
                            Toast.makeText(act, "Falha ao abrir episódios.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    public static void playMedia(final Activity act, final Object item, final String title, final String progKey,
            final long resumeMs, final int nextEpId, final int detailId, final boolean fromSeries) {
        try {
            // Progress of the item still playing is saved before prepareForNewMedia and the field
            // writes below replace it.
            if (playbackActive) {
                try {
                    VodPlayerController.saveProgressNow(act);
                } catch (Throwable ignored) {
                }
            }
            try {
                VodPlayerController.prepareForNewMedia(act);
            } catch (Throwable ignored) {
            }
            // A null title falls back to "FILME" and a null key to an empty string, so
            // retryLastPlayback never passes nulls back in.
            playbackTitle = title != null ? title : "FILME";
            playbackProgressKey = progKey != null ? progKey : "";
            playbackNextEpisodeId = nextEpId;
            playbackDetailId = detailId;
            playbackFromSeries = fromSeries;
            playbackItem = item;
            playbackResumeMs = resumeMs;
            // Mode 2 marks series playback and mode 1 marks movies. playItem later reads this to
            // choose the progress key.
            if (fromSeries) {
                mode = 2;
            } else {
                mode = 1;
            }
            // playbackGen is bumped before playGen is captured below, so every earlier pending
            // task sees a mismatch.
            playbackGen++;
            playbackActive = true;
            // skipFailoverReset only suppresses the reset for a single call. It is cleared right
            // after, whether or not it was set.
            if (!skipFailoverReset) {
                resetExtensionFailover();
            }
            skipFailoverReset = false;
            try {
                VodPlayMetrics.onPlayClick(playbackTitle);
            } catch (Throwable ignored) {
            }
            enterPlaybackFullscreen(act);
            hideVodPanel(act);
            try {
                hideChannelPanelsCompletely(act);
            } catch (Throwable ignored) {
            }
            try {
                HomeController.hide(act);
            } catch (Throwable ignored) {
            }
            try {
                VodDetailController.hide(act);
            } catch (Throwable ignored) {
            }
            hideVodPanel(act);
            try {
                hideChannelPanelsCompletely(act);
            } catch (Throwable ignored) {
            }
            View ch = findByName(act, "channelsContent");
            if (ch != null) {
                ch.setVisibility(View.GONE);
            }
            View headerBar = findByName(act, "headerBar");
            if (headerBar != null) {
                headerBar.setVisibility(View.GONE);
            }
            VodPlayerController.attach(act);
            showPlaybackBufferSpinner(act, true);
            // The values are snapshotted into finals so the background task and the stream start
            // use this call's values, even if another call overwrites the static fields.
            final String playTitle = playbackTitle;
            final long playResumeMs = resumeMs;
            final int playNextEpId = nextEpId;
            final String playProgKey = progKey;
            final int playGen = playbackGen;
            final Object playItem = item;
            final boolean playFromSeries = fromSeries;
            try {
                peekExtBeforePlay(act, playItem, playFromSeries);
            } catch (Throwable ignored) {
            }
            startCinemaPlayStream(act, playItem, playGen, playTitle, playResumeMs, playNextEpId, playProgKey);
            IO.execute(new Runnable() {
                public void run() {
                    try {
                        // The stream check runs off the main thread and is dropped if playback
                        // stopped or a newer playMedia call bumped playbackGen after this one was
                        // queued.
                        if (!playbackActive || playGen != playbackGen) {
                            return;
                        }
                        ensureExtBeforePlay(act, playItem, playFromSeries);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable t) {
            showPlaybackBufferSpinner(act, false);
            Log.e("XPlayVod", "playMedia failed", t);
            // playbackActive is forced true so the player screen can show its unavailable state.
            // It is put back to false only if even that fails, and then a toast is shown instead.
            playbackActive = true;
            try {
                enterPlaybackFullscreen(act);
                VodPlayerController.attach(act);
                VodPlayerController.showUnavailable(act);
            } catch (Throwable ignored) {
                playbackActive = false;
                Toast.makeText(act, "Não foi possível reproduzir.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startCinemaPlayStream(Activity act, Object item, int playGen, String playTitle,
            long playResumeMs, int playNextEpId, String playProgKey) {
        try {
            Method playStream = act.getClass().getDeclaredMethod(
                    "playStream",
                    Class.forName("com.zendavex.br.data.LiveStream"),
                    boolean.class);
            playStream.setAccessible(true);
            playStream.invoke(act, item, Boolean.TRUE);
            try {
                VodPlayMetrics.onPlayerPrepare();
            } catch (Throwable ignored) {
            }
            try {
                Field phField = act.getClass().getDeclaredField("playerHolder");
                phField.setAccessible(true);
                Object holder = phField.get(act);
                View pv = findByName(act, "playerView");
                if (holder != null && pv != null) {
                    // getMethod needs the exact parameter type. The view's runtime class is tried
                    // first, then the PlayerView class in case attach is declared against that
                    // type instead.
                    try {
                        holder.getClass().getMethod("attach", pv.getClass()).invoke(holder, pv);
                    } catch (Throwable ignored) {
                        try {
                            Class<?> pvCls = Class.forName("androidx.media3.ui.PlayerView");
                            holder.getClass().getMethod("attach", pvCls).invoke(holder, pv);
                        } catch (Throwable ignored2) {
                        }
                    }
                }
                if (holder != null) {
                    try {
                        Field engField = holder.getClass().getDeclaredField("liveEngine");
                        engField.setAccessible(true);
                        Object engine = engField.get(holder);
                        if (engine != null) {
                            engine.getClass().getMethod("stop").invoke(engine);
                        }
                    } catch (Throwable ignored) {
                    }
                    Object p = holder.getClass().getMethod("getPlayer").invoke(holder);
                    if (p != null) {
                        try {
                            p.getClass().getMethod("setVolume", float.class).invoke(p, 1f);
                        } catch (Throwable ignored) {
                        }
                        // The player is left paused here. The seek below is applied before play is
                        // requested.
                        p.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(p, Boolean.FALSE);
                        long vodSeek = cinemaResumeMsForPlay();
                        // Seeking only happens for a resume point of at least 10 seconds. Anything
                        // shorter starts from the beginning. The position comes from
                        // cinemaResumeMsForPlay, not from the playResumeMs argument.
                        if (vodSeek >= 10000L) {
                            p.getClass().getMethod("seekTo", long.class).invoke(p, vodSeek);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            View pvDisplay = findByName(act, "playerView");
            if (pvDisplay != null) {
                pvDisplay.setVisibility(View.VISIBLE);
                pvDisplay.setAlpha(1f);
                pvDisplay.bringToFront();
            }
            View headerBar = findByName(act, "headerBar");
            View ch = findByName(act, "channelsContent");
            if (headerBar != null) {
                headerBar.setVisibility(View.GONE);
            }
            if (ch != null) {
                ch.setVisibility(View.GONE);
            }
            // Playback may have been stopped while the reflective calls above ran. If so, the
            // spinner is hidden and the pending start is aborted instead of starting the player.
            if (!playbackActive) {
                showPlaybackBufferSpinner(act, false);
                abortPendingPlayback(act);
                return;
            }
            VodPlayerController.start(act, playTitle, playResumeMs, playNextEpId, playProgKey);
        } catch (Throwable t) {
            Log.e("XPlayVod", "startCinemaPlayStream", t);
            try {
                VodPlayerController.showUnavailable(act);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void retryLastPlayback(final Activity act) {
        if (act == null) {
            return;
        }
        Object item = playbackItem;
        // Without a remembered item there is nothing to retry, so playback is exited instead.
        if (item == null) {
            try {
                exitPlayback(act);
            } catch (Throwable ignored) {
            }
            return;
        }
        playMedia(act, item, playbackTitle, playbackProgressKey,
                playbackResumeMs, playbackNextEpisodeId, playbackDetailId, playbackFromSeries);
    }

    private static void playItem(Activity act, Object item) {
        String name = "FILME";
        int id = 0;
        try {
            Object n = item.getClass().getMethod("getName").invoke(item);
            if (n != null) {
                name = String.valueOf(n);
            }
            // Throws unless getStreamId returns a non-null Integer, and then id keeps its default.
            id = (Integer) item.getClass().getMethod("getStreamId").invoke(item);
        } catch (Throwable ignored) {
        }
        // The progress key depends on the current mode, not on the item. If reflection fails, the
        // id stays 0 and the key is built for id 0.
        String key = mode == 2
                ? VodProgressStore.episodeKey(id)
                : VodProgressStore.movieKey(id);
        long resume = VodProgressStore.getPositionMs(act, key);
        playMedia(act, item, name, key, resume, -1, id, mode == 2);
    }

    /**
     * id must not be null. The default "SÉRIES" or "FILMES" title is returned when the categories
     * are missing or none match.
     */
    private static String findCatName(String id) {
        List<?> cats = catsForMode();
        if (cats == null) {
            return mode == 2 ? "SÉRIES" : "FILMES";
        }
        for (int i = 0; i < cats.size(); i++) {
            try {
                Object cat = cats.get(i);
                String cid = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                if (id.equals(cid)) {
                    return String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                }
            } catch (Throwable ignored) {
            }
        }
        return mode == 2 ? "SÉRIES" : "FILMES";
    }

    private static boolean perfConstrained() {
        try {
            if (UiPerfMode.isLowMemoryProfile() || UiPerfMode.isMemoryTightBox()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Reflective second attempt. It is used if the direct calls threw, or if both returned
        // false.
        try {
            Class<?> c = Class.forName("com.zendavex.br.inject.UiPerfMode");
            Object r = c.getMethod("isConstrained").invoke(null);
            if (r instanceof Boolean) {
                return (Boolean) r;
            }
        } catch (Throwable ignored) {
        }
        // Reached when neither check gives an answer, so the device is treated as constrained by
        // default.
        return true;
    }
}
