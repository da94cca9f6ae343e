package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class VodCatalogController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * These maps are keyed by stream id and hold the container extension used when building play
     * URLs.
     */
    private static final ConcurrentHashMap<Integer, String> episodeExt = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, String> movieExt = new ConcurrentHashMap<>();

    // 0 = live, 1 = movies, 2 = series
    private static volatile int mode = 0;

    private static volatile boolean playbackActive;
    private static volatile boolean suppressLiveAutoplay = true;
    private static volatile boolean sectionImmersive;
    private static volatile int playbackGen;
    private static volatile int liveSurfaceStopGen;
    private static volatile int immersiveHideGen;

    private static volatile boolean startupLiteBoot;

    private static FrameLayout vodRoot;
    private static TextView titleView;

    private static volatile boolean playbackFromSeries;

    private static List<?> allVodItems = Collections.emptyList();
    private static List<?> allSeriesItems = Collections.emptyList();

    private static volatile int playbackDetailId = -1;
    private static volatile boolean keepPlayerHiddenAfterAbort;

    private static Runnable abortRunnableA;
    private static Runnable abortRunnableB;
    private static volatile int classicBrowseGen;

    /**
     * Items from the same normalized category come first, then other items in pool order. Both
     * lists stop at limit. The current stream and ids of zero or less are skipped. An empty
     * category id sends every item to the fallback list. For example, with limit 3 and one
     * same-category match, two fallback items are appended.
     */
    private static List<?> kidsSimilarItems(Object current, int limit) {
        ArrayList<Object> out = new ArrayList<>();
        List<?> pool = kidsSearchSource();
        if (pool == null || pool.isEmpty()) return out;
        String catId = normCatId(categoryIdOf(current));
        int streamId = streamIdOf(current);
        ArrayList<Object> fallback = new ArrayList<>();
        for (int i = 0; i < pool.size() && out.size() < limit; i++) {
            Object item = pool.get(i);
            if (item == null) continue;
            int id = streamIdOf(item);
            if (id <= 0 || id == streamId) continue;
            if (!catId.isEmpty()
                    && catId.equals(normCatId(categoryIdOf(item)))) {
                out.add(item);
            } else if (fallback.size() < limit) {
                fallback.add(item);
            }
        }
        for (int i = 0; i < fallback.size() && out.size() < limit; i++) {
            out.add(fallback.get(i));
        }
        return out;
    }

    public static void exitPlayback(final Activity a) {
        if (a == null) return;
        try {
            UniTvShell.cancelPendingVideoOccluders();
        } catch (Throwable ignored) {}
        try {
            LiveBrowsePreviewFit.releaseFullscreenHold();
        } catch (Throwable ignored) {}
        try {
            VodPlayerController.saveProgressNow(a);
        } catch (Throwable ignored) {}

        // Series handling applies when either the flag was set for this playback or the catalog is
        // still in series mode, so a series exit is not treated as a movie exit if the flag was
        // already cleared.
        final boolean fromSeries = playbackFromSeries || mode == 2;
        Object item = VodDetailController.getCurrentStreamItem();
        // If there is no current detail item, it is looked up again by id. For series, each
        // candidate is matched on getSeriesId first and then on getStreamId. Each getter sits in
        // its own try, so a candidate without one of them is still checked with the other.
        if (fromSeries && item == null && playbackDetailId > 0) {
            try {
                List<?> items = allSeriesItems;
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        Object cand = items.get(i);
                        if (cand == null) continue;
                        try {
                            int sid = (Integer) cand.getClass().getMethod("getSeriesId").invoke(cand);
                            if (sid == playbackDetailId) { item = cand; break; }
                        } catch (Throwable ignored) {}
                        try {
                            int sid = (Integer) cand.getClass().getMethod("getStreamId").invoke(cand);
                            if (sid == playbackDetailId) { item = cand; break; }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }
        if (!fromSeries && item == null && playbackDetailId > 0) {
            try {
                List<?> vod = allVodItems;
                if (vod != null) {
                    for (int i = 0; i < vod.size(); i++) {
                        Object cand = vod.get(i);
                        if (cand == null) continue;
                        try {
                            int sid = (Integer) cand.getClass().getMethod("getStreamId").invoke(cand);
                            if (sid == playbackDetailId) { item = cand; break; }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }
        // The item is captured before abortPendingPlayback and before the flag reset, because the
        // posted runnable runs later and must see the state at the moment of exit.
        final Object detailItem = item;
        abortPendingPlayback(a);
        playbackFromSeries = false;

        // The UI work is posted to the main looper, so exitPlayback returns before any view
        // changes.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Return-home wins only when no return-to-detail is pending. The playback flag
                    // is consumed only on this path.
                    if (HomeController.peekReturnHomeAfterPlayback()
                            && !HomeController.peekReturnHomeAfterDetail()) {
                        HomeController.consumeReturnHomeAfterPlayback();
                        openInicio(a);
                        return;
                    }
                } catch (Throwable ignored) {}
                boolean streamHubRestore = false;
                try {
                    mode = fromSeries ? 2 : 1;
                    sectionImmersive = false;
                    if (titleView != null) {
                        titleView.setText(fromSeries ? "Séries" : vodTitle());
                    }
                    ensureVodCatalogVisible(a);
                    try {
                        streamHubRestore = StreamingHubController.isBrowseActive();
                    } catch (Throwable ignored) {}
                    if (!streamHubRestore) {
                        keepHeaderForBrowse(a);
                    }
                    if (detailItem != null && !streamHubRestore) {
                        if (fromSeries) {
                            VodDetailController.showSeries(a, detailItem);
                        } else {
                            VodDetailController.showMovie(a, detailItem);
                        }
                    } else if (StreamingHubController.isBrowseActive()) {
                        restoreStreamingClassicBrowse(a);
                    } else {
                        restoreVodHubHome(a);
                    }
                } catch (Throwable t) {
                    Log.w("XPlayVod", "exitPlayback", t);
                    try {
                        VodDetailController.hide(a);
                    } catch (Throwable ignored) {}
                    try {
                        restoreVodHubHome(a);
                    } catch (Throwable ignored) {}
                    return;
                }
                try {
                    // Focus is set only when the hub home was restored. Side-nav tab 4 is used for
                    // series and 3 for movies when the hub has nothing focusable.
                    if (detailItem == null && !streamHubRestore) {
                        View hub = VodHubController.firstFocusable();
                        if (hub != null) {
                            hub.requestFocus();
                        } else {
                            focusNavTabStayInSection(a, fromSeries ? 4 : 3);
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    private static void restoreVodHubHome(Activity a) {
        if (a == null) return;
        // The generation is incremented on every non-null call, including the streaming and kids
        // early returns below.
        classicBrowseGen++;
        if (StreamingHubController.isBrowseActive()) {
            restoreStreamingClassicBrowse(a);
            return;
        }
        if (kidsActive()) {
            restoreKidsBrowse(a);
            return;
        }
        // Side-nav focus is used except when the catalog is already in series mode. Any mode other
        // than 1 or 2 is forced to movies.
        boolean focusSideNav = mode != 2;
        if (mode != 1 && mode != 2) {
            mode = 1;
            focusSideNav = true;
        }
        try {
            VodDetailController.hide(a);
        } catch (Throwable ignored) {}
        ensureVodCatalogVisible(a);
        setClassicCatalogVisible(false);
        keepHeaderForBrowse(a);
        try {
            VodHubController.show(a, focusSideNav);
        } catch (Throwable t) {
            Log.w("XPlayVod", "restoreVodHubHome", t);
            // If the hub cannot be shown, the classic catalog is made visible again so the screen
            // is not left empty.
            setClassicCatalogVisible(true);
        }
        try {
            highlightTabs(a);
        } catch (Throwable ignored) {}
    }

    private static void restoreKidsBrowse(Activity a) {
        if (a == null) return;
        try {
            VodDetailController.hide(a);
        } catch (Throwable ignored) {}
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {}
        ensureVodCatalogVisible(a);
        setClassicCatalogVisible(false);
        keepHeaderForBrowse(a);
        try {
            highlightTabs(a);
        } catch (Throwable ignored) {}
        boolean grid = false;
        try {
            grid = KidsHomeController.restore(a);
        } catch (Throwable ignored) {}
        // The kids catalog is reopened when restore returns false or throws.
        if (!grid) openKids(a);
    }

    private static void restoreStreamingClassicBrowse(final Activity a) {
        if (a == null) return;
        try {
            VodDetailController.hide(a);
        } catch (Throwable ignored) {}
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {}
        mode = 1;
        HomeController.hide(a);
        ensureVodPanel(a);
        View prev = findByName(a, "channelsContent");
        if (prev != null) prev.setVisibility(View.VISIBLE);
        hideChannelPanelsCompletely(a);
        showVodPanel();
        if (vodRoot != null) vodRoot.bringToFront();
        setChannelPanelsVisible(a, false);
        setClassicCatalogVisible(true);
        try {
            highlightTabs(a);
        } catch (Throwable ignored) {}
        String lastEntry = StreamingHubController.lastBrowseEntry();
        if (lastEntry != null && !lastEntry.isEmpty()) {
            try {
                enterClassicBrowse(a, true, lastEntry);
            } catch (Throwable ignored) {}
        }
        // Immersive mode is entered after the classic browse entry is replayed, so the header hide
        // runs on the restored layout.
        enterImmersiveBrowse(a);
        // This re-applies the layout at 0, 180 and 520 ms to override later layout passes. Each
        // run first checks sectionImmersive, so leaving immersive mode turns off the pending runs
        // without removing the callbacks.
        final Runnable fitAgain = new Runnable() {
            @Override
            public void run() {
                if (!sectionImmersive) return;
                hideHeaderBar(a);
                View prev2 = findByName(a, "channelsContent");
                if (prev2 != null) prev2.setVisibility(View.VISIBLE);
                hideChannelPanelsCompletely(a);
                if (vodRoot != null) {
                    vodRoot.setVisibility(View.VISIBLE);
                    vodRoot.bringToFront();
                }
                try {
                    hidePlayerSurfaceHard(a);
                } catch (Throwable ignored) {}
                View side = findByName(a, "sideAppMenu");
                if (side != null) side.setVisibility(View.GONE);
            }
        };
        MAIN.post(fitAgain);
        MAIN.postDelayed(fitAgain, 180);
        MAIN.postDelayed(fitAgain, 520);
        VodCatalogFocusRestore.schedule(a);
    }

    public static void holdStreamingFullscreen(final Activity a) {
        // This is called before the null check, so the immersive flag and generation change even
        // with a null activity.
        enterImmersiveBrowse(a);
        if (a == null) return;
        final Runnable fit = new Runnable() {
            @Override
            public void run() {
                if (!sectionImmersive) return;
                try {
                    // If the browse check throws, the header is still hidden.
                    if (!StreamingHubController.isBrowseActive()) return;
                } catch (Throwable ignored) {}
                hideHeaderBar(a);
            }
        };
        MAIN.post(fit);
        MAIN.postDelayed(fit, 160);
    }

    public static void enterImmersiveBrowse(final Activity a) {
        // The flag and generation are set before the null check, so callers always leave the
        // section in immersive state.
        sectionImmersive = true;
        immersiveHideGen++;
        if (a == null) return;
        try {
            HomeController.hide(a);
        } catch (Throwable ignored) {}
        try {
            VodHubController.hide();
        } catch (Throwable ignored) {}
        try {
            UniTvShell.showWallpaper(a);
        } catch (Throwable ignored) {}
        installHeaderImmersiveLock(a);
        hideHeaderBar(a);
        try {
            fitVodContentBelowHeader(a);
        } catch (Throwable ignored) {}
        // This repeats the hide at 0, 180 and 480 ms. Like fitAgain, it does nothing once
        // sectionImmersive is cleared.
        final Runnable hideBurst = new Runnable() {
            @Override
            public void run() {
                if (!sectionImmersive) return;
                hideHeaderBar(a);
                try {
                    fitVodContentBelowHeader(a);
                } catch (Throwable ignored) {}
            }
        };
        MAIN.post(hideBurst);
        MAIN.postDelayed(hideBurst, 180);
        MAIN.postDelayed(hideBurst, 480);
    }

    private static void ensureVodCatalogVisible(Activity a) {
        if (a == null) return;
        HomeController.hide(a);
        hideChannelPanelsCompletely(a);
        forceShowHeaderBar(a);
        ensureVodPanel(a);
        showVodPanel();
        setChannelPanelsVisible(a, false);
    }

    private static void hideChannelPanelsCompletely(Activity a) {
        setChannelPanelsVisible(a, false);
        try {
            Field f = a.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            // overlayVisible is forced true, and the preview, category and channel lists are
            // hidden, only outside live mode. The EPG and info panels are hidden in every mode.
            if (mode != 0) f.setBoolean(a, true);
        } catch (Throwable ignored) {}
        View epg = findByName(a, "epgPanel");
        if (epg != null) epg.setVisibility(View.GONE);
        View info = findByName(a, "infoPanel");
        if (info != null) info.setVisibility(View.GONE);
        View preview = findByName(a, "previewColumn");
        if (preview != null && mode != 0) preview.setVisibility(View.GONE);
        View cats = findByName(a, "categoryList");
        if (cats != null && mode != 0) cats.setVisibility(View.GONE);
        View chans = findByName(a, "channelList");
        if (chans != null && mode != 0) chans.setVisibility(View.GONE);
    }

    private static void hideChannelGridToFullscreen(Activity a) {
        if (a == null) return;
        startupLiteBoot = false;
        try {
            LiveBrowsePreviewFit.onFullscreen(a);
        } catch (Throwable ignored) {}
        try {
            // The activity's own hideOverlay is preferred. The fallback below repeats its visible
            // effects by hand only when that method cannot be called.
            Method hideOverlay = a.getClass().getDeclaredMethod("hideOverlay");
            hideOverlay.setAccessible(true);
            hideOverlay.invoke(a);
        } catch (Throwable t) {
            setChannelPanelsVisible(a, false);
            View hdr = findByName(a, "headerBar");
            if (hdr != null) hdr.setVisibility(View.GONE);
            try {
                Field f = a.getClass().getDeclaredField("overlayVisible");
                f.setAccessible(true);
                f.setBoolean(a, false);
            } catch (Throwable ignored) {}
        }
        View pv = findByName(a, "playerView");
        if (pv != null) {
            pv.setVisibility(View.VISIBLE);
            try {
                pv.setAlpha(1f);
            } catch (Throwable ignored) {}
        }
        try {
            UniTvShell.hideWallpaper(a);
        } catch (Throwable ignored) {}
        HomeController.hide(a);
        hideVodPanel(a);
    }

    public static void cancelLiveAbortTimers() {
        keepPlayerHiddenAfterAbort = false;
        liveSurfaceStopGen++;
        // playbackGen changes only when no playback is active, so an ongoing playback keeps its
        // generation.
        if (!playbackActive) {
            playbackGen++;
        }
        if (abortRunnableA != null) {
            MAIN.removeCallbacks(abortRunnableA);
            abortRunnableA = null;
        }
        if (abortRunnableB != null) {
            MAIN.removeCallbacks(abortRunnableB);
            abortRunnableB = null;
        }
    }

    public static void onLiveStreamStarting(final Activity a) {
        cancelLiveAbortTimers();
        suppressLiveAutoplay = false;
        keepPlayerHiddenAfterAbort = false;
        ensureLivePlayerSurface(a);
        try {
            LivePlaybackHelper.restoreAudio(a);
        } catch (Throwable ignored) {}
    }

    /**
     * This returns true for a repeat of the current stable live channel and false while playback
     * is active. Otherwise LiveZapStabilizer decides. Any failure returns false.
     */
    public static boolean onPlayRequest(Activity a, Object stream) {
        try {
            // A null stream is logged as id 0.
            int id = stream != null
                    ? (Integer) stream.getClass().getMethod("getStreamId").invoke(stream)
                    : 0;
            Log.i("XPlayLive", "PLAYER_CHANNEL_SELECTED id=" + id);
            if (isDuplicateLivePlay(a, stream)) return true;
            if (isPlaybackActive()) return false;
            return LiveZapStabilizer.shouldDeferLiveZap(a, stream);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isDuplicateLivePlay(Activity a, Object stream) {
        if (a == null || stream == null || playbackActive) return false;
        try {
            Field f = a.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            Object cur = f.get(a);
            if (cur == null) return false;
            int curId = (Integer) cur.getClass().getMethod("getStreamId").invoke(cur);
            int newId = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
            // The id must be positive, so two items without an id never count as duplicates.
            return curId > 0 && curId == newId && LiveZapStabilizer.isLivePlaybackStable(a);
        } catch (Throwable t) {
            return false;
        }
    }

    public static String resolvePlayUrl(Object repo, Object session, Object stream) {
        if (repo == null || session == null || stream == null) return null;
        try {
            int id = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
            String url;
            // Mode 1 builds a movie URL and mode 2 a series URL. Mode 0 and any other value fall
            // through to the live URL.
            if (mode == 1) {
                url = buildVodPlayUrl(repo, session, id);
                logStreamTarget(session, url, id);
                return url;
            }
            if (mode == 2) {
                url = buildSeriesPlayUrl(repo, session, id);
                logStreamTarget(session, url, id);
                return url;
            }
            url = (String) repo.getClass().getMethod("buildLiveUrl", session.getClass(), int.class)
                    .invoke(repo, session, id);
            logStreamTarget(session, url, id);
            return url;
        } catch (Throwable t) {
            Log.w("XPlayLive", "PLAYER_ERROR resolve");
            return null;
        }
    }

    private static void logStreamTarget(Object session, String url, int id) {
        String host = "";
        String kind = "other";
        try {
            if (session != null) {
                Object srv = session.getClass().getMethod("getServerBase").invoke(session);
                if (srv != null) {
                    Uri su = Uri.parse(String.valueOf(srv));
                    if (su.getHost() != null) host = su.getHost();
                }
            }
            if (url == null || url.length() == 0) {
                Log.w("XPlayLive", "PLAYER_ERROR empty_url id=" + id + " host=" + host);
                return;
            }
            String lower = url.toLowerCase(Locale.US);
            if (lower.contains("http://http") || lower.contains("https://http")
                    || lower.contains("http://https") || lower.contains("https://https")) {
                kind = "dup_scheme";
            } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
                if (lower.contains("/live/")) kind = "live";
                else if (lower.contains("/movie/")) kind = "movie";
                else if (lower.contains("/series/")) kind = "series";
            } else {
                kind = "no_scheme";
            }
            Uri uu = Uri.parse(url);
            // A host parsed from the URL replaces the session's server host in the log.
            if (uu.getHost() != null && uu.getHost().length() > 0) host = uu.getHost();
        } catch (Throwable ignored) {}
        // These lines are logged even after an exception, using whatever host and kind were set
        // before it.
        Log.i("XPlayLive", "PLAYER_STREAM_URL host=" + host
                + " id=" + id + " kind=" + kind);
        Log.i("XPlayLive", "PLAYER_SERVER host=" + host);
    }

    public static String resolveDetailPreviewUrl(Activity a, Object stream, boolean series) {
        if (a == null || stream == null) return null;
        try {
            int id = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
            if (id <= 0) return null;
            // Prefs and the repository are created for every call. Any failure, including a
            // missing session, returns null.
            Object prefs = Class.forName("com.zendavex.br.data.Prefs").getConstructor(Context.class).newInstance(a);
            Object session = prefs.getClass().getMethod("getSession").invoke(prefs);
            Object repo = Class.forName("com.zendavex.br.network.XtreamRepository").getConstructor().newInstance();
            String url = series ? buildSeriesPlayUrl(repo, session, id) : buildVodPlayUrl(repo, session, id);
            if (url != null) {
                try {
                    // If protecting the URL fails, the unprotected URL is returned.
                    url = protectPlayUrl(a, url);
                } catch (Throwable ignored) {}
            }
            return url;
        } catch (Throwable t) {
            Log.w("XPlayVod", "resolveDetailPreviewUrl", t);
            return null;
        }
    }

    private static String buildVodPlayUrl(Object repo, Object session, int id) {
        try {
            // The extension comes from the local map, then the repository map, then "mp4". For
            // example, id 42 with no entry in either map gets "mp4".
            String ext = movieExt.get(id);
            if (ext == null || ext.isEmpty()) ext = peekRepoExtMap("movieExtensions", id);
            if (ext == null || ext.isEmpty()) ext = "mp4";
            try {
                return (String) repo.getClass().getMethod("buildVodUrl",
                        session.getClass(), int.class, String.class).invoke(repo, session, id, ext);
            } catch (NoSuchMethodException e) {
                return (String) repo.getClass().getMethod("buildVodUrl",
                        session.getClass(), int.class).invoke(repo, session, id);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static String buildSeriesPlayUrl(Object repo, Object session, int id) {
        try {
            String ext = episodeExt.get(id);
            // Episode extensions follow the same lookup order as movies: local map, repository
            // map, then "mp4".
            if (ext == null || ext.isEmpty()) ext = peekRepoExtMap("episodeExtensions", id);
            if (ext == null || ext.isEmpty()) ext = "mp4";
            try {
                return (String) repo.getClass().getMethod("buildSeriesUrl",
                        session.getClass(), int.class, String.class).invoke(repo, session, id, ext);
            } catch (NoSuchMethodException e) {
                return (String) repo.getClass().getMethod("buildSeriesUrl",
                        session.getClass(), int.class).invoke(repo, session, id);
            }
        } catch (Throwable t) {
            return null;
        }
    }

}
