package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and binds the home screen rows and handles OK on channel tiles. All state is static. The
 * row fields stay null until the rows exist, and until then the bind methods do nothing.
 */
public final class HomeController {
    /**
     * Posts delayed work to the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Uptime of the last accepted OK on a channel tile, used to debounce repeated presses.
     */
    private static long lastChannelOkMs;
    /** Canal armado para o segundo OK (preview -> fullscreen); -1 quando nenhum. */
    private static volatile int channelClickArmId = -1;

    /**
     * The stream in the home preview. Its id is compared with tile ids to decide between preview
     * and fullscreen.
     */
    private static Object previewStream;
    private static int previewStreamId;

    private static LinearLayout continueRow;
    private static LinearLayout launchesRow;
    private static LinearLayout featuredRow;

    private static void applyChannelNameMarquee(final TextView name, boolean marquee) {
        if (name == null) return;
        if (!marquee) {
            try {
                // Clearing the counter tag and deselecting stops any running marquee.
                name.setTag(1489029748, null);
                name.setSelected(false);
                name.setEllipsize(TextUtils.TruncateAt.END);
            } catch (Throwable ignored) {}
            return;
        }
        try {
            // This tag key holds the retry counter for the measuring Runnable below. Resetting it
            // to 0 gives each call a fresh set of retries.
            name.setTag(1489029748, Integer.valueOf(0));
        } catch (Throwable ignored) {}
        // Mede o texto depois do layout; ate 3 novas tentativas enquanto a largura ainda for 0.
        Runnable apply = new Runnable() {
            public void run() {
                float textW;
                int avail;
                try {
                    CharSequence text = name.getText();
                    // Empty text never scrolls; it falls back to an end ellipsis.
                    if (text == null || text.length() == 0) {
                        name.setSelected(false);
                        name.setEllipsize(TextUtils.TruncateAt.END);
                        return;
                    }
                    textW = name.getPaint().measureText(text.toString());
                    avail = name.getWidth() - name.getPaddingLeft() - name.getPaddingRight();
                    if (avail <= 0) {
                        int tries = 0;
                        Object tag = name.getTag(1489029748);
                        if (tag instanceof Integer) tries = (Integer) tag;
                        // Gives up after 3 retries of 32 ms each, about 96 ms in all. The
                        // ellipsize mode is then left as it was.
                        if (tries >= 3) return;
                        name.setTag(1489029748, Integer.valueOf(tries + 1));
                        name.postDelayed(this, 32L);
                        return;
                    }
                } catch (Throwable ignored) {
                    return;
                }
                try {
                    // A 2 px tolerance keeps text that fits within rounding from scrolling.
                    // Marquee only runs while the view is selected, so both calls are needed.
                    if (textW > avail + 2f) {
                        name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        name.setSelected(true);
                    } else {
                        name.setSelected(false);
                        name.setEllipsize(TextUtils.TruncateAt.END);
                    }
                } catch (Throwable ignored) {}
            }
        };
        try {
            name.post(apply);
        } catch (Throwable ignored) {}
    }

    private static void onChannelTileOk(Activity activity, Object stream) {
        if (activity == null || stream == null) return;
        long now = SystemClock.uptimeMillis();
        // Ignora OK repetido dentro de 320 ms.
        if (now - lastChannelOkMs < 320L) return;
        // The timestamp moves only on accepted presses, so a held key yields at most one action
        // per 320 ms.
        lastChannelOkMs = now;
        int id = streamIdOf(stream);
        // A second OK opens fullscreen only when this tile is both the one in the preview and the
        // one armed by the previous OK. Any other state falls through to starting or refreshing
        // the preview.
        if (id > 0 && id == previewStreamId && channelClickArmId == id) {
            channelClickArmId = -1;
            openFullscreenFromHome(activity, stream);
            return;
        }
        // Restart the preview when the id is unknown (0 or less), differs from the current
        // preview, or the same live channel is not actually playing. Otherwise the running preview
        // is kept.
        playInHomePreview(activity, stream,
                id <= 0 || id != previewStreamId || !isSameLivePlaying(activity, stream));
        persistLastLiveChannel(activity, stream);
        // Arm this tile so the next OK goes fullscreen. Tiles without a positive id are never
        // armed, so each of their OKs only replays the preview.
        channelClickArmId = id <= 0 ? -1 : id;
    }

    private static int streamIdOf(Object stream) {
        if (stream == null) return 0;
        try {
            // The stream id is read by reflection. A missing method, a failing call or a
            // non-Number result all give 0, which callers treat as an unknown id.
            Object id = stream.getClass().getMethod("getStreamId").invoke(stream);
            if (id instanceof Number) return ((Number) id).intValue();
        } catch (Throwable ignored) {}
        return 0;
    }

    private static void openFullscreenFromHome(Activity activity, Object stream) {
        if (activity == null || stream == null) return;
        markReturnHomeAfterLiveFs();
        persistLastLiveChannel(activity, stream);
        try {
            // Suppression is requested both before and after the fullscreen call, and each request
            // runs even if the other step fails.
            VodCatalogController.suppressLiveGridOpenBriefly();
        } catch (Throwable ignored) {}
        try {
            VodCatalogController.playLiveFullscreenFromHomePublic(activity, stream);
        } catch (Throwable err) {
            Log.w("XPlayHome", "fullscreenFromHome", err);
        }
        try {
            VodCatalogController.suppressLiveGridOpenBriefly();
        } catch (Throwable ignored) {}
    }

    private static void openFullscreenFromPreview(Activity activity) {
        if (activity == null) return;
        // With no stream in the preview, the last watched stream is used. If neither exists,
        // nothing opens.
        Object stream = previewStream;
        if (stream == null) {
            try {
                stream = resolveLastWatchedStream(activity);
            } catch (Throwable ignored) {}
        }
        if (stream == null) return;
        // Disarm, so the next OK on a tile starts a preview rather than going fullscreen.
        channelClickArmId = -1;
        openFullscreenFromHome(activity, stream);
    }

    private static void playHistoryChannel(final Activity activity, final Object stream) {
        if (activity == null || stream == null) return;
        try {
            hide(activity);
        } catch (Throwable ignored) {}
        try {
            VodCatalogController.openCanaisPublic(activity);
        } catch (Throwable err) {
            Log.w("XPlayHome", "openCanais", err);
            // If the channels screen did not open, no playback is scheduled.
            return;
        }
        // The delay gives the channels screen time to open before playback starts. Nothing runs if
        // the activity is already finishing.
        MAIN.postDelayed(new Runnable() {
            public void run() {
                if (activity.isFinishing()) return;
                try {
                    // The lookup needs an exact parameter match on the runtime stream class. If
                    // that fails, the synthetic static accessor is tried, taking the activity as
                    // its first argument.
                    Method play = activity.getClass()
                            .getDeclaredMethod("playStream", stream.getClass(), boolean.class);
                    play.setAccessible(true);
                    play.invoke(activity, stream, Boolean.FALSE);
                } catch (Throwable err) {
                    // Acessor sintetico gerado para playStream privado.
                    try {
                        Method access = activity.getClass()
                                .getDeclaredMethod("access$playStream", activity.getClass(), stream.getClass(),
                                        boolean.class);
                        access.setAccessible(true);
                        access.invoke(null, activity, stream, Boolean.FALSE);
                    } catch (Throwable err2) {
                        Log.w("XPlayHome", "playHistoryChannel", err2);
                    }
                }
                try {
                    LiveBrowsePreviewFit.onBrowseShown(activity);
                } catch (Throwable ignored) {}
            }
        }, 420L);
    }

    // ---- Row 1: Continuar assistindo ----

    private static void bindContinue(Activity activity, List<VodProgressStore.ProgressEntry> continueEntries,
            List movies, List series) {
        if (continueRow == null) return;
        continueRow.removeAllViews();
        float dens = activity.getResources().getDisplayMetrics().density;
        if (continueEntries == null || continueEntries.isEmpty()) {
            continueRow.addView(buildEmptyContinueHint(activity, dens));
            return;
        }
        for (int i = 0; i < continueEntries.size(); i++) {
            VodProgressStore.ProgressEntry pe = continueEntries.get(i);
            boolean isSeries = pe.seriesEpisode;
            // Movies are searched first, then series. An unmatched entry gets a stub titled from
            // the entry; if the stub cannot be built, the entry is skipped.
            Object stream = HomeController.findById(movies, pe.streamId);
            if (stream == null) stream = HomeController.findById(series, pe.streamId);
            if (stream == null) {
                String title = (pe.title != null && !pe.title.isEmpty()) ? pe.title
                        : (isSeries ? "Continuar epis\u00f3dio" : "Continuar filme");
                try {
                    stream = newLiveStreamStub(pe.streamId, title, pe.icon);
                } catch (Throwable err) {
                    stream = null;
                }
            }
            if (stream == null) continue;
            View card = buildContinueCard(activity, stream, pe, dens, isSeries);
            continueRow.addView(card);
        }
        // If every entry was skipped, the row shows the hint rather than staying empty.
        if (continueRow.getChildCount() == 0) {
            continueRow.addView(buildEmptyContinueHint(activity, dens));
        }
        forceRowCardsFocusable(continueRow);
    }

    private static View buildEmptyContinueHint(Activity activity, float dens) {
        TextView tv = new TextView(activity);
        tv.setText("Nada em andamento ainda");
        tv.setTextColor(0xFF8291B3);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setFocusable(false);
        tv.setClickable(false);
        tv.setPadding(0, Math.round(8 * dens), 0, Math.round(8 * dens));
        return tv;
    }

    // ---- Row 2: Lancamentos ----

    private static void bindLaunches(Activity activity, List sources) {
        if (launchesRow == null) return;
        launchesRow.removeAllViews();
        float dens = activity.getResources().getDisplayMetrics().density;
        if (sources == null || sources.isEmpty()) return;
        int maxCards = UiPerfMode.homeRowCap(10);
        int added = 0;
        // The cap counts only cards actually added, so skipped adult items do not shorten the row.
        // An empty source leaves the row empty, with no hint.
        for (int i = 0; i < sources.size() && added < maxCards; i++) {
            Object s = sources.get(i);
            if (VodCatalogController.isAdultCatalogItem(s, false)) continue;
            View card = buildPosterCardHome(activity, s, dens, false, true);
            launchesRow.addView(card);
            added++;
        }
    }

    // ---- Row 3: Em destaque ----

    private static void bindFeatured(Activity activity, List trending) {
        if (featuredRow == null) return;
        featuredRow.removeAllViews();
        float dens = activity.getResources().getDisplayMetrics().density;
        if (trending == null || trending.isEmpty()) return;

        ArrayList pool = new ArrayList();
        // The pool holds at most 24 non-adult items. Adult items do not count toward the cap.
        for (int i = 0; i < trending.size() && pool.size() < 24; i++) {
            Object item = trending.get(i);
            if (VodCatalogController.isAdultCatalogItem(item, false)) continue;
            pool.add(item);
        }
        if (pool.isEmpty()) return;

        // A window of at most 8 items, skipping the first third of the pool. For example, 24 items
        // give offset 8 and items 8 to 15; 9 give offset 3 and 6 items; 4 give offset 1 and count
        // 3, which is under 4, so the row restarts at 0 with all 4.
        int offset = Math.min(8, pool.size() / 3);
        int count = Math.min(8, pool.size() - offset);
        if (count < 4) {
            offset = 0;
            count = Math.min(8, pool.size());
        }
        for (int i = 0; i < count; i++) {
            View card = buildPosterCardHome(activity, pool.get(offset + i), dens, false, false);
            featuredRow.addView(card);
        }
    }

    private static View buildPosterCardHome(final Activity activity, final Object item, float dens,
            final boolean isSeries, boolean showNewBadge) {
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int cardW = Math.round(100 * dens);
        int imgH = Math.round(150 * dens);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(cardW, FrameLayout.LayoutParams.WRAP_CONTENT);
        rlp.rightMargin = Math.round(14 * dens);
        root.setLayoutParams(rlp);
        root.setFocusable(true);
        root.setFocusableInTouchMode(false);
        root.setClickable(true);
        // Focus stays on the card itself and children never take it. Touch mode does not give it
        // focus.
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        try {
            root.setClipChildren(false);
            root.setClipToPadding(false);
            int ip = Math.round(3 * dens);
            root.setPadding(ip, ip, ip, ip);
        } catch (Throwable ignored) {}

        FrameLayout imgFrame = new FrameLayout(activity);
        imgFrame.setLayoutParams(new LinearLayout.LayoutParams(cardW, imgH));
        final ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_XY);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF1C2230);
        final float cornerPx = 10f * dens;
        gd.setCornerRadius(cornerPx);
        poster.setBackground(gd);
        imgFrame.addView(poster, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            // The background only rounds the placeholder color. Clipping to this outline also
            // rounds the loaded poster to the same radius.
            imgFrame.setClipToOutline(true);
            imgFrame.setOutlineProvider(new ViewOutlineProvider() {
                public void getOutline(View v, Outline out) {
                    out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerPx);
                }
            });
        } catch (Throwable ignored) {}

        if (showNewBadge) {
            TextView badge = new TextView(activity);
            badge.setText("NOVO");
            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            int pad = Math.round(6 * dens);
            badge.setPadding(pad, Math.round(2 * dens), pad, Math.round(2 * dens));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF3B8AD4);
            bg.setCornerRadius(4 * dens);
            badge.setBackground(bg);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            blp.gravity = Gravity.TOP | Gravity.START;
            blp.leftMargin = Math.round(6 * dens);
            blp.topMargin = Math.round(6 * dens);
            imgFrame.addView(badge, blp);
        }

        root.addView(imgFrame);
        TextView titleView = new TextView(activity);
        titleView.setText(safeName(item));
        titleView.setTextColor(0xFFE8ECF5);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(2);
        titleView.setPadding(0, Math.round(6 * dens), 0, 0);
        root.addView(titleView);

        String img = VodCatalogController.posterUrlOf(activity, item);
        loadBitmap(activity, img, poster, 200);

        final View.OnClickListener openHomeCard = new View.OnClickListener() {
            public void onClick(View v) {
                markReturnHomeAfterDetail();
                if (isSeries) VodDetailController.showSeries(activity, item);
                else VodDetailController.showMovie(activity, item);
            }
        };
        root.setOnClickListener(openHomeCard);
        root.setOnFocusChangeListener(focusGlow(dens));
        root.setOnKeyListener(homeCardKeyListener(activity, openHomeCard));
        return root;
    }

    private static View buildContinueCard(final Activity activity, final Object item,
            final VodProgressStore.ProgressEntry pe, float dens, final boolean isSeries) {
        final FrameLayout card = new FrameLayout(activity);
        int cardW = Math.round(148 * dens);
        int cardH = Math.round(84 * dens);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(cardW, cardH);
        rlp.rightMargin = Math.round(14 * dens);
        card.setLayoutParams(rlp);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setClickable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        try {
            card.setClipToPadding(false);
            int ip = Math.round(3 * dens);
            card.setPadding(ip, ip, ip, ip);
        } catch (Throwable ignored) {}

        final ImageView thumb = new ImageView(activity);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF1C2230);
        gd.setCornerRadius(10 * dens);
        thumb.setBackground(gd);
        card.addView(thumb, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{ 0xCC060A16, 0x00060A16 }));
        card.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(48 * dens),
                Gravity.BOTTOM));

        TextView title = new TextView(activity);
        String nm = safeName(item);
        // Stub titles from bindContinue start with "Continuar", so they are replaced by the stored
        // title when one exists.
        if ((nm == null || nm.isEmpty() || nm.startsWith("Continuar")) && pe.title != null && !pe.title.isEmpty()) {
            nm = pe.title;
        }
        title.setText(nm);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        tlp.leftMargin = Math.round(8 * dens);
        tlp.rightMargin = Math.round(8 * dens);
        tlp.bottomMargin = Math.round(12 * dens);
        card.addView(title, tlp);

        View barTrack = new View(activity);
        barTrack.setBackgroundColor(0x44FFFFFF);
        FrameLayout.LayoutParams blpTrack = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(3 * dens), Gravity.BOTTOM);
        card.addView(barTrack, blpTrack);

        View barFill = new View(activity);
        GradientDrawable fg = new GradientDrawable();
        fg.setColor(0xFF60A5FA);
        barFill.setBackground(fg);
        // Example: cardW 296 px (148 dp at density 2) and ratio 0.25 give a 74 px bar. The bar
        // never drops below 8 dp, so a title that has barely started still shows progress.
        int progW = Math.round(cardW * pe.progressRatio());
        int minW = Math.round(8 * dens);
        if (progW < minW) progW = minW;
        FrameLayout.LayoutParams blpFill = new FrameLayout.LayoutParams(
                progW, Math.round(3 * dens), Gravity.BOTTOM | Gravity.START);
        card.addView(barFill, blpFill);

        final String thumbUrl = VodCatalogController.posterUrlOf(activity, item);
        // When the item has no poster URL, the stored icon is used after normalizing it against
        // the cached base.
        final String finalThumb = ((thumbUrl == null || thumbUrl.isEmpty()) && pe.icon != null && !pe.icon.isEmpty())
                ? PosterUrlHelper.normalizeWithCachedBase(pe.icon) : thumbUrl;
        loadBitmap(activity, finalThumb, thumb, 160);

        final View.OnClickListener openContinueCard = new View.OnClickListener() {
            public void onClick(View v) {
                resumeFromContinue(activity, item, pe, isSeries);
            }
        };
        card.setOnClickListener(openContinueCard);
        card.setOnFocusChangeListener(focusGlow(dens));
        card.setOnKeyListener(homeCardKeyListener(activity, openContinueCard));
        return card;
    }

    private static void resumeFromContinue(Activity activity, Object stream, VodProgressStore.ProgressEntry pe,
            boolean isSeries) {
        if (activity == null || stream == null || pe == null) return;
        try {
            String title = safeName(stream);
            if (title == null || title.isEmpty()) {
                title = (pe.title != null && !pe.title.isEmpty()) ? pe.title : (isSeries ? "Epis\u00f3dio" : "Filme");
            }
            String progKey = pe.key;
            // Entries without a stored key get one built from the stream id, as an episode key or
            // a movie key.
            if (progKey == null) {
                progKey = isSeries ? VodProgressStore.episodeKey(pe.streamId)
                        : VodProgressStore.movieKey(pe.streamId);
            }
            // A stored position above 0 wins; otherwise the position is looked up by key.
            long resume = pe.positionMs > 0 ? pe.positionMs
                    : VodProgressStore.getPositionMs(activity, progKey);
            // With no series id, the stream id stands in for it.
            int seriesId = pe.seriesId > 0 ? pe.seriesId : pe.streamId;
            markReturnHomeAfterPlayback();
            VodCatalogController.playMedia(activity, stream, title, progKey,
                    resume, -1, seriesId, isSeries);
        } catch (Throwable err) {
            Log.e("XPlayHome", "resumeFromContinue", err);
            // The toast is guarded separately so a failure in showing it cannot escape the catch.
            try {
                Toast.makeText(activity, "N\u00e3o foi poss\u00edvel continuar este t\u00edtulo.", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A wide card with a title bar over the image and no progress bar. Click or key opens the
     * detail screen and marks a return to home.
     */
    private static View buildFeatureCard(final Activity activity, final Object item, float dens,
            final boolean isSeries) {
        final FrameLayout card = new FrameLayout(activity);
        int cardW = Math.round(150 * dens);
        int cardH = Math.round(86 * dens);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(cardW, cardH);
        rlp.rightMargin = Math.round(12 * dens);
        card.setLayoutParams(rlp);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setClickable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final ImageView thumb = new ImageView(activity);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF1C2230);
        gd.setCornerRadius(10 * dens);
        thumb.setBackground(gd);
        card.addView(thumb, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(activity);
        title.setText(safeName(item));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(0x99060A16);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        title.setPadding(Math.round(6 * dens), Math.round(4 * dens), Math.round(6 * dens), Math.round(4 * dens));
        card.addView(title, tlp);

        String img = VodCatalogController.posterUrlOf(activity, item);
        loadBitmap(activity, img, thumb, 160);

        final View.OnClickListener openFeatureCard = new View.OnClickListener() {
            public void onClick(View v) {
                markReturnHomeAfterDetail();
                if (isSeries) VodDetailController.showSeries(activity, item);
                else VodDetailController.showMovie(activity, item);
            }
        };
        card.setOnClickListener(openFeatureCard);
        card.setOnFocusChangeListener(focusGlow(dens));
        card.setOnKeyListener(homeCardKeyListener(activity, openFeatureCard));
        return card;
    }
}
