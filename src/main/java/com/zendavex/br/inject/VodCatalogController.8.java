package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Static helper shared by every activity, so playback and failover state lives in volatile fields
 * rather than per instance. MAIN posts retries to the UI thread, and IO runs warm-up requests on
 * at most two background threads.
 */
public final class VodCatalogController {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    /**
     * Extension chosen for the next play of each stream id. Episodes and movies are kept apart,
     * and playbackFromSeries picks which map applies.
     */
    private static final ConcurrentHashMap<Integer, String> episodeExt = new ConcurrentHashMap<Integer, String>();
    private static final ConcurrentHashMap<Integer, String> movieExt = new ConcurrentHashMap<Integer, String>();
    /**
     * The order is the failover order. An extension equal to the current one is skipped, never
     * retried.
     */
    private static final String[] PLAY_EXT_FAILOVER = { "mp4", "mkv", "avi", "ts", "m3u8", "mp3", "mpg" };

    private static volatile Object playbackItem;
    private static volatile boolean playbackFromSeries;
    private static volatile boolean playbackActive;
    private static volatile boolean skipFailoverReset;
    private static volatile int lastFailStreamId;
    private static volatile String lastFailExt = "";
    private static volatile int failoverAttempt;

    /**
     * Reads a static map field, found by name on XtreamRepository, and looks up the boxed stream
     * id. Dots and outer spaces are stripped, so ".mkv " gives "mkv". It returns null when the
     * class or field is absent, the field is not a Map, the key is missing, the result is empty,
     * or anything throws.
     */
    private static String peekRepoExtMap(String fieldName, int streamId) {
        try {
            Class<?> repo = Class.forName("com.zendavex.br.network.XtreamRepository");
            Field field = repo.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object map = field.get(null);
            if (!(map instanceof Map)) {
                return null;
            }
            Object value = ((Map<?, ?>) map).get(streamId);
            if (value == null) {
                return null;
            }
            String ext = String.valueOf(value).replace(".", "").trim();
            return ext.isEmpty() ? null : ext;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Switches the current stream to the next extension in PLAY_EXT_FAILOVER and schedules a
     * replay. It returns false when there is no activity, no active playback, no readable stream
     * id, or no extension left to try.
     */
    public static boolean tryExtensionFailover(final Activity activity) {
        if (activity == null || !playbackActive || playbackItem == null) {
            return false;
        }
        int streamId = 0;
        try {
            // Any failure here, including a null Integer during unboxing, leaves streamId at 0,
            // which stops the failover below.
            streamId = (Integer) playbackItem.getClass().getMethod("getStreamId").invoke(playbackItem);
        } catch (Throwable ignored) {
        }
        if (streamId <= 0) {
            return false;
        }
        // A stream with nothing cached is treated as mp4, so mp4 is never the first retry.
        String current = playbackFromSeries ? episodeExt.get(streamId) : movieExt.get(streamId);
        if (current == null || current.isEmpty()) {
            current = "mp4";
        }
        current = current.replace(".", "").toLowerCase(Locale.ROOT);
        // The attempt counter carries over only while the same stream keeps failing; a different
        // id starts again at 0.
        if (streamId != lastFailStreamId) {
            lastFailStreamId = streamId;
            failoverAttempt = 0;
        }
        // Pick the failoverAttempt-th extension that differs from the current one.
        String next = null;
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        seen.add(current);
        int skipped = 0;
        for (String ext : PLAY_EXT_FAILOVER) {
            String n = ext.toLowerCase(Locale.ROOT);
            if (seen.contains(n)) {
                continue;
            }
            if (skipped == failoverAttempt) {
                next = n;
                break;
            }
            skipped++;
        }
        if (next == null) {
            return false;
        }
        // The counter is incremented only when a candidate was found, so an exhausted list keeps
        // returning false until reset.
        failoverAttempt++;
        Log.w("XPlayVod", "ext failover id=" + streamId + " from=" + current + " to=" + next + " attempt="
                + failoverAttempt);
        if (playbackFromSeries) {
            cacheEpisodeExt(streamId, next);
        } else {
            cacheMovieExt(streamId, next);
        }
        try {
            // The player is prepared for new media before the retry is queued. A failure here does
            // not stop the retry.
            VodPlayerController.prepareForNewMedia(activity);
        } catch (Throwable ignored2) {
        }
        // This flag is set before the retry is posted, so it is already true when
        // retryLastPlayback runs.
        skipFailoverReset = true;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Playback may stop between posting and running; in that case the retry is
                // dropped.
                if (!playbackActive) {
                    return;
                }
                retryLastPlayback(activity);
            }
        });
        return true;
    }

    /**
     * Clears the per-stream attempt tracking so the next failure starts from attempt 0.
     */
    public static void resetExtensionFailover() {
        lastFailStreamId = 0;
        lastFailExt = "";
        failoverAttempt = 0;
    }

    /**
     * Only fills a missing cache entry. A cached extension, including one chosen by failover, is
     * never overwritten here, and any error leaves the cache unchanged.
     */
    private static void peekExtBeforePlay(Activity activity, Object stream, boolean series) {
        if (stream == null) {
            return;
        }
        int streamId = 0;
        try {
            streamId = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
        } catch (Throwable ignored) {
        }
        if (streamId <= 0) {
            return;
        }
        if (series) {
            if (episodeExt.containsKey(streamId)) {
                return;
            }
            try {
                String ext = VodDetailController.peekExtensionForPlay(streamId, true);
                if (ext != null && !ext.isEmpty()) {
                    cacheEpisodeExt(streamId, ext);
                }
            } catch (Throwable ignored) {
            }
            return;
        }
        if (movieExt.containsKey(streamId)) {
            return;
        }
        try {
            String ext = VodDetailController.peekExtensionForPlay(streamId, false);
            if (ext != null && !ext.isEmpty()) {
                cacheMovieExt(streamId, ext);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Movies get a second chance through the VOD info request when the quick peek found nothing.
     * Series stop after the peek.
     */
    private static void ensureExtBeforePlay(Activity activity, Object stream, boolean series) {
        peekExtBeforePlay(activity, stream, series);
        if (activity == null || stream == null || series) {
            return;
        }
        int streamId = 0;
        try {
            streamId = (Integer) stream.getClass().getMethod("getStreamId").invoke(stream);
        } catch (Throwable ignored) {
        }
        if (streamId <= 0 || movieExt.containsKey(streamId)) {
            return;
        }
        try {
            String body = VodDetailController.fetchVodInfoBodyPublic(activity, streamId);
            if (body == null || body.isEmpty()) {
                return;
            }
            // The extension is taken from movie_data first, then info, then a top-level
            // container_extension. The first non-empty value wins.
            JSONObject root = new JSONObject(body);
            JSONObject info = root.optJSONObject("movie_data");
            if (info == null) {
                info = root.optJSONObject("info");
            }
            String ext = null;
            if (info != null) {
                ext = info.optString("container_extension", "");
            }
            if ((ext == null || ext.isEmpty()) && root.has("container_extension")) {
                ext = root.optString("container_extension", "");
            }
            // A value made only of spaces is not cached.
            if (ext != null && !ext.trim().isEmpty()) {
                cacheMovieExt(streamId, ext);
                Log.i("XPlayVod", "ensureExt id=" + streamId + " ext=" + ext);
            }
        } catch (Throwable e) {
            Log.w("XPlayVod", "ensureExt: " + e.getMessage());
        }
    }

    /**
     * Fire-and-forget request to the preview URL, run on the IO pool. Only the status code is
     * logged; nothing is returned or cached.
     */
    public static void warmCinemaUrl(final Activity activity, final Object stream, final boolean series) {
        if (activity == null || stream == null) {
            return;
        }
        IO.execute(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                HttpURLConnection conn = null;
                try {
                    String url = resolveDetailPreviewUrl(activity, stream, series);
                    if (url == null || url.isEmpty()) {
                        return;
                    }
                    try {
                        url = protectPlayUrl(activity, url);
                    } catch (Throwable ignored) {
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Each timeout is 3.5 s, so a dead host holds one of the two pool threads for
                    // several seconds at most.
                    conn.setConnectTimeout(3500);
                    conn.setReadTimeout(3500);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    // Asks for a single byte, and at most one byte is read. The error stream is
                    // read for 4xx and 5xx codes, because getInputStream throws for those.
                    conn.setRequestProperty("Range", "bytes=0-0");
                    conn.connect();
                    int code = conn.getResponseCode();
                    if (code >= 400) {
                        in = conn.getErrorStream();
                    } else {
                        in = conn.getInputStream();
                    }
                    if (in != null) {
                        in.read();
                    }
                    Log.i("XPlayVod", "warmCinema code=" + code + " series=" + series);
                } catch (Throwable e) {
                    Log.w("XPlayVod", "warmCinema: " + e.getMessage());
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /**
     * If DnsProtectionEngine throws, the URL is returned unchanged.
     */
    public static String protectPlayUrl(Context ctx, String url) {
        try {
            return DnsProtectionEngine.protectUrl(ctx, url);
        } catch (Throwable ignored) {
            return url;
        }
    }

    /**
     * Inserts a "Streaming" header button right after btnFutebol, styled after btnCanais. Any
     * earlier button with the same tag is removed first, so repeated calls do not stack buttons.
     * Without both anchor views nothing is added.
     */
    private static void installStreamingButton(final Activity activity) {
        if (activity == null)
            return;

        try {
            View old = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_streaming");

            if (old != null) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        } catch (Throwable ignored) {
        }

        View futebol = findByName(activity, "btnFutebol");
        View canais = findByName(activity, "btnCanais");

        if (futebol == null || canais == null)
            return;
        if (futebol.getParent() == null)
            return;

        ViewGroup parent = (ViewGroup) futebol.getParent();

        LinearLayout button = buildHeaderButton(activity, canais, "Streaming", null);
        button.setTag("xplay_btn_streaming");

        try {
            button.setContentDescription("Streaming");
        } catch (Throwable ignored) {
        }

        if (button.getId() == View.NO_ID) {
            button.setId(View.generateViewId());
        }

        ViewGroup.LayoutParams source = canais.getLayoutParams();

        if (source != null) {
            try {
                // The params are copied through the copy constructor of their runtime class, so
                // the parent keeps its own LayoutParams type.
                Object params = source.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(source);

                // The field names are ConstraintLayout ones: -1 clears a constraint and 0 refers
                // to the parent. Height 0, with top and bottom tied to the parent, stretches the
                // button to the parent's height.
                setIntField(params, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(params, "height", 0);

                setIntField(params, "startToStart", -1);
                setIntField(params, "endToEnd", -1);
                setIntField(params, "endToStart", -1);
                setIntField(params, "rightToLeft", -1);

                setIntField(params, "topToTop", 0);
                setIntField(params, "bottomToBottom", 0);

                if (futebol.getId() != View.NO_ID) {
                    setIntField(params, "startToEnd", futebol.getId());
                    setIntField(params, "leftToRight", futebol.getId());
                }

                if (source instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams sourceMargin = (ViewGroup.MarginLayoutParams) source;
                    ViewGroup.MarginLayoutParams targetMargin = (ViewGroup.MarginLayoutParams) params;

                    targetMargin.topMargin = sourceMargin.topMargin;
                    targetMargin.bottomMargin = sourceMargin.bottomMargin;
                    targetMargin.leftMargin = 0;
                    targetMargin.rightMargin = 0;
                }

                button.setLayoutParams((ViewGroup.LayoutParams) params);

            } catch (Throwable ignored) {
                // Fallback when any reflective step throws. It uses btnFutebol's height, or 36 dp
                // before layout; at density 2.0 that is 72 px.
                int height = futebol.getHeight() > 0
                        ? futebol.getHeight()
                        : Math.round(activity.getResources().getDisplayMetrics().density * 36f);

                button.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height));
            }
        }

        // Insertion at an explicit index can throw; in that case the button is appended at the end
        // of the parent.
        int index = parent.indexOfChild(futebol) + 1;

        try {
            parent.addView(button, index);
        } catch (Throwable ignored) {
            parent.addView(button);
        }

        button.setPadding(
                canais.getPaddingLeft(),
                canais.getPaddingTop(),
                canais.getPaddingRight(),
                canais.getPaddingBottom());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each header button has a fixed nav index (Streaming 2, Filmes 3, Series 4,
                    // Play Music 8). It is marked before the screen opens and focused again
                    // afterwards.
                    markStayOnHeaderNav(2);
                    v.requestFocus();
                    openStreaming(activity);
                    refocusNavTab(activity, 2);
                } catch (Throwable e) {
                    Log.e("XPlayVod", "open Streaming", e);
                }
            }
        });

        parent.requestLayout();
    }

    /**
     * Filmes goes after the Streaming button when present, otherwise after btnFutebol. Other
     * titles go after Filmes, then Streaming, then btnFutebol. The chain only forms if the buttons
     * are installed in that order.
     */
    private static void installHeaderButton(final Activity activity, String tag, String title, final boolean isFilmes) {
        View old = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (old != null) {
            try {
                ((ViewGroup) old.getParent()).removeView(old);
            } catch (Throwable ignored) {
            }
        }

        View anchor = findByName(activity, "btnFutebol");
        View canais = findByName(activity, "btnCanais");
        if (anchor == null || canais == null)
            return;
        if (anchor.getParent() == null)
            return;
        ViewGroup parent = (ViewGroup) anchor.getParent();

        if (isFilmes) {
            View streaming = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_streaming");
            if (streaming != null) {
                anchor = streaming;
            }
        } else {
            View filmes = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_filmes");

            if (filmes == null) {
                filmes = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_streaming");
            }

            if (filmes == null) {
                filmes = anchor;
            }

            if (filmes == null) {
                filmes = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            }

            if (filmes != null) {
                anchor = filmes;
            }
        }

        LinearLayout button = buildHeaderButton(activity, canais, title, null);
        button.setTag(tag);

        if (button.getId() == View.NO_ID) {
            button.setId(View.generateViewId());
        }

        ViewGroup.LayoutParams source = canais.getLayoutParams();

        if (source != null) {
            try {
                Object params = source.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(source);

                setIntField(params, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(params, "height", 0);

                setIntField(params, "startToStart", -1);
                setIntField(params, "endToEnd", -1);
                setIntField(params, "endToStart", -1);
                setIntField(params, "rightToLeft", -1);

                setIntField(params, "topToTop", 0);
                setIntField(params, "bottomToBottom", 0);

                setIntField(params, "startToEnd", anchor.getId());
                setIntField(params, "leftToRight", anchor.getId());
                if (source instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams sourceMargin = (ViewGroup.MarginLayoutParams) source;
                    ViewGroup.MarginLayoutParams targetMargin = (ViewGroup.MarginLayoutParams) params;
                    targetMargin.topMargin = sourceMargin.topMargin;
                    targetMargin.bottomMargin = sourceMargin.bottomMargin;
                    targetMargin.leftMargin = 0;
                    targetMargin.rightMargin = 0;
                }

                button.setLayoutParams((ViewGroup.LayoutParams) params);
            } catch (Throwable ignored) {
                int height = canais.getHeight() > 0 ? canais.getHeight()
                        : Math.round(activity.getResources().getDisplayMetrics().density * 36f);
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
            }
        }

        // The parent is btnFutebol's parent. If the chosen anchor is not its child, indexOfChild
        // returns -1 and the button is inserted at index 0.
        int index = parent.indexOfChild(anchor) + 1;
        try {
            parent.addView(button, index);
        } catch (Throwable ignored) {
            parent.addView(button);
        }

        button.setPadding(
                canais.getPaddingLeft(),
                canais.getPaddingTop(),
                canais.getPaddingRight(),
                canais.getPaddingBottom());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final int navIdx = isFilmes ? 3 : 4;

                    markStayOnHeaderNav(navIdx);
                    v.requestFocus();

                    if (isFilmes) {
                        openFilmes(activity);
                    } else {
                        openSeries(activity);
                    }

                    refocusNavTab(activity, navIdx);
                } catch (Throwable e) {
                    Log.e("XPlayVod", "open failed", e);
                    Toast.makeText(activity, "Erro ao abrir catálogo.", Toast.LENGTH_LONG).show();
                }
            }
        });

        parent.requestLayout();
    }

    /**
     * Placed after the Kids button, or after Series when Kids is absent, within that anchor's own
     * parent. It still needs btnCanais for its styling.
     */
    private static void installPlayMusicButton(final Activity activity) {
        if (activity == null)
            return;

        try {
            View old = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_play_music");

            if (old != null) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        } catch (Throwable ignored) {
        }

        View anchor = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_kids");

        if (anchor == null) {
            anchor = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_series");
        }

        View canais = findByName(activity, "btnCanais");

        if (anchor == null || canais == null)
            return;
        if (anchor.getParent() == null)
            return;

        ViewGroup parent = (ViewGroup) anchor.getParent();

        LinearLayout button = buildHeaderButton(activity, canais, "Play Music", null);
        button.setTag("xplay_btn_play_music");

        try {
            button.setContentDescription("Play Music");
        } catch (Throwable ignored) {
        }

        if (button.getId() == View.NO_ID) {
            button.setId(View.generateViewId());
        }

        ViewGroup.LayoutParams source = canais.getLayoutParams();

        if (source != null) {
            try {
                Object params = source.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(source);

                setIntField(params, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(params, "height", 0);

                setIntField(params, "startToStart", -1);
                setIntField(params, "endToEnd", -1);
                setIntField(params, "endToStart", -1);
                setIntField(params, "rightToLeft", -1);

                setIntField(params, "topToTop", 0);
                setIntField(params, "bottomToBottom", 0);

                if (anchor.getId() != View.NO_ID) {
                    setIntField(params, "startToEnd", anchor.getId());
                    setIntField(params, "leftToRight", anchor.getId());
                }

                if (source instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams sourceMargin = (ViewGroup.MarginLayoutParams) source;
                    ViewGroup.MarginLayoutParams targetMargin = (ViewGroup.MarginLayoutParams) params;

                    targetMargin.topMargin = sourceMargin.topMargin;
                    targetMargin.bottomMargin = sourceMargin.bottomMargin;
                    targetMargin.leftMargin = 0;
                    targetMargin.rightMargin = 0;
                }

                button.setLayoutParams((ViewGroup.LayoutParams) params);

            } catch (Throwable ignored) {
                int height = canais.getHeight() > 0
                        ? canais.getHeight()
                        : Math.round(activity.getResources().getDisplayMetrics().density * 36f);

                button.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height));
            }
        }

        int index = parent.indexOfChild(anchor) + 1;

        try {
            parent.addView(button, index);
        } catch (Throwable ignored) {
            parent.addView(button);
        }

        button.setPadding(
                canais.getPaddingLeft(),
                canais.getPaddingTop(),
                canais.getPaddingRight(),
                canais.getPaddingBottom());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    markStayOnHeaderNav(8);
                    v.requestFocus();
                    openPlayMusic(activity);
                    refocusNavTab(activity, 8);
                } catch (Throwable e) {
                    Log.e("XPlayVod", "open Play Music", e);
                }
            }
        });

        parent.requestLayout();
    }

}
