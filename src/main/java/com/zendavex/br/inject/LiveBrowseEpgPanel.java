/*
 * Shows the selected live channel's name, logo, current and next programme, progress and favourite
 * star in the browse screen's EPG panel, reading the host activity's fields and views by name
 * through reflection and resource lookups. update() records the selection and posts a delayed
 * bindUi() on the main thread, which fills the views from the activity's EPG cache and then starts
 * the logo load and the favourite wiring. Logo downloads, decoding and every logo-cache access run
 * on the single IO thread, and results return to the main thread through postLogo(). The streamId
 * and logo URL fields tie these steps together and drop work whose selection is no longer current.
 * Almost every step swallows its errors, so a missing view, field or method only leaves that part
 * of the panel unfilled.
 */
package com.zendavex.br.inject;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utilitário estático que preenche o painel EPG do browse de canais ao vivo.
 */
public final class LiveBrowseEpgPanel {

    /**
     * Main-thread handler that runs every view change and the delayed binds, so bindUi() always
     * runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so downloads run one at a time and logoCache is only touched from this
     * thread, with no locking.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * The access-order flag makes this an LRU: each get moves an entry to the newest end, and the
     * least recently used logo is evicted first.
     */
    private static final LinkedHashMap<String, Bitmap> logoCache =
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                // Checked after each put, so the cap from logoCacheMax() is read again every time
                // and a change in performance mode applies on the next insert.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > logoCacheMax();
                }
            };
    /**
     * Newest selected stream, set as soon as update() is called, before the delayed bind runs;
     * refreshIfCurrent() compares against it.
     */
    private static volatile int lastStreamId = -1;
    /**
     * Last normalized logo URL requested, or empty after a placeholder was shown; loadLogo() uses
     * it to skip reloading the same logo, and refreshIfCurrent() reuses it when the stream object
     * can't be found.
     */
    private static volatile String lastLogoUrl = "";

    /**
     * Coalescimento do bind (só o último streamId pinta) e indicador ao vivo.
     */
    private static volatile int pendingStreamId = -1;
    /**
     * Only touched on the thread that calls update() and inside runnables on MAIN, so removing it
     * cancels the one bind still waiting.
     */
    private static Runnable pendingBind;
    private static ObjectAnimator livePulse;

    /**
     * Lower-memory device classes keep fewer decoded logos, for example 8 on a low-end box against
     * 16 by default; any error from UiPerfMode falls back to 16.
     */
    private static int logoCacheMax() {
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) return 8;
            if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained() || UiPerfMode.isUserPerfMode()) return 12;
            return 16;
        } catch (Throwable ignored) {
            return 16;
        }
    }

    /**
     * Clearing is queued on IO rather than done here, so it never overlaps a get or put from a
     * running loadLogo() task; it takes effect only after any downloads already queued.
     */
    public static void trimLogoCache() {
        IO.execute(new Runnable() {
            @Override public void run() {
                try {
                    logoCache.clear();
                } catch (Throwable ignored) {}
            }
        });
    }


    private LiveBrowseEpgPanel() {}

    /**
     * Does nothing if the activity is finishing or the stream is null; every property falls back
     * to 0 or an empty string when neither its getter nor its field can be read.
     */
    public static void update(Activity activity, Object stream) {
        if (activity == null || activity.isFinishing() || stream == null) return;
        try {
            final int streamId = intProp(stream, "getStreamId", "streamId");
            final String name = strProp(stream, "getName", "name");
            final String icon = strProp(stream, "getStreamIcon", "streamIcon");
            // Set before the delay so that a refresh arriving during the 70 ms window already
            // matches the newest selection.
            lastStreamId = streamId;
            // Coalesce: só o último streamId da rajada pinta; EPG/animação/logo
            // morrem se a seleção mudou durante o delay de estabilidade.
            pendingStreamId = streamId;
            // Dropping the previous runnable means a fast run of selections, say A, B and C each
            // within 70 ms, binds only C.
            if (pendingBind != null) MAIN.removeCallbacks(pendingBind);
            pendingBind = new Runnable() {
                @Override public void run() {
                    if (pendingBind == this) pendingBind = null;
                    // Also skips a runnable that was already taken off the queue when a newer
                    // selection arrived.
                    if (pendingStreamId != streamId) return;
                    bindUi(activity, streamId, name, icon);
                }
            };
            // The 70 ms wait is the stability delay: the panel is only repainted once the
            // selection has stayed put that long.
            MAIN.postDelayed(pendingBind, 70L);
        } catch (Throwable t) {
            Log.w("XPlayBrowseEpg", "update", t);
        }
    }

    /**
     * Reaplica o EPG se streamId ainda for o canal selecionado.
     */
    public static void refreshIfCurrent(Activity activity, int streamId) {
        // Ignores non-positive ids and any stream that is no longer the selected one, such as EPG
        // data arriving late for a channel the user has already left.
        if (activity == null || streamId <= 0 || streamId != lastStreamId) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    // A stream found in the list goes back through update(), with its delay and
                    // coalescing; if it isn't found, the panel is rebound at once with the name
                    // already on screen and the last logo URL.
                    Object stream = findStream(activity, streamId);
                    if (stream != null) update(activity, stream);
                    else bindUi(activity, streamId, textOf(activity, "txtEpgChannel"), lastLogoUrl);
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Returns an empty string when the view is missing or has no text, so it can feed bindUi()
     * directly.
     */
    private static String textOf(Activity activity, String idName) {
        try {
            TextView tv = (TextView) find(activity, idName);
            return tv == null || tv.getText() == null ? "" : tv.getText().toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Scans the activity's filteredStreams list in order and returns the first entry whose stream id
     * matches, or null if the field is missing, isn't a List, or has no match.
     */
    private static Object findStream(Activity activity, int streamId) {
        try {
            Field uiChannels = activity.getClass().getDeclaredField("filteredStreams");
            uiChannels.setAccessible(true);
            Object value = uiChannels.get(activity);
            if (!(value instanceof List)) return null;
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object ch = list.get(i);
                // Entries whose id can't be read count as 0, which never matches because
                // refreshIfCurrent() only passes positive ids.
                if (ch != null && intProp(ch, "getStreamId", "streamId") == streamId) return ch;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Expande o painel EPG dentro do frame central do body. Esconde #gaugesPanel
     * e torna #epgPanel visível no browse.
     */
    public static void expandIntoGaugesSpace(Activity activity) {
        if (activity == null) return;
        try {
            // The gauges panel is both hidden and given zero height, so it takes no space even
            // where its layout would otherwise keep it.
            View gauges = find(activity, "gaugesPanel");
            if (gauges != null) {
                gauges.setVisibility(View.GONE);
                ViewGroup.LayoutParams lpG = gauges.getLayoutParams();
                if (lpG != null) {
                    // The height is zeroed only when layout params exist; a view without them is
                    // just hidden.
                    lpG.height = 0;
                    gauges.setLayoutParams(lpG);
                }
            }
            View epg = find(activity, "epgPanel");
            if (epg == null) return;
            epg.setVisibility(View.VISIBLE);
            // Converts dp to pixels, for example 8 dp at density 2.0 gives 16 px top padding and 4
            // dp gives an 8 px bottom margin.
            float density = activity.getResources().getDisplayMetrics().density;
            int top8 = Math.round(8f * density);
            int bot4 = Math.round(4f * density);
            // Uses the 8 dp value for both top and bottom padding; the 4 dp value goes to the
            // bottom margin below.
            epg.setPadding(epg.getPaddingLeft(), top8, epg.getPaddingRight(), top8);
            ViewGroup.LayoutParams lp = epg.getLayoutParams();
            if (lp == null) return;
            // Como epgPanel é ConstraintLayout.LayoutParams, height 0 + bottomToBottom do parent faz ela esticar.
            try {
                // Loaded by name, so without ConstraintLayout on the classpath, or with other
                // params, the panel stays visible with its layout unchanged.
                Class<?> lpClass = Class.forName("androidx.constraintlayout.widget.ConstraintLayout$LayoutParams");
                if (lpClass.isInstance(lp)) {
                    // Height = match_constraint (0) quando há top+bottom do parent
                    lp.height = 0;
                    // Precisa bottomToBottom do parent pra esticar pra baixo.
                    try {
                        // 0 is ConstraintLayout's parent id, so the panel's bottom is pinned to
                        // the parent's bottom.
                        Field bb = lp.getClass().getField("bottomToBottom");
                        bb.setInt(lp, 0); // 0 = parent
                    } catch (Throwable ignored) {}
                    // margem inferior pra não bater no footer
                    try {
                        Field bm = lp.getClass().getField("bottomMargin");
                        bm.setInt(lp, bot4);
                    } catch (Throwable ignored) {}
                    epg.setLayoutParams(lp);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            Log.w("XPlayBrowseEpg", "expand", t);
        }
    }

    /**
     * Called on the main thread from the runnables posted by update() and refreshIfCurrent(); it
     * sets the text views first, then starts the logo load and favourite wiring, and finally calls
     * LiveBrowsePreviewFit.
     */
    private static void bindUi(Activity activity, int streamId, String name, String icon) {
        View panel = find(activity, "epgPanel");
        TextView txtEpgChannel = (TextView) find(activity, "txtEpgChannel");
        TextView txtEpgNow = (TextView) find(activity, "txtEpgNow");
        TextView txtEpgNowTime = (TextView) find(activity, "txtEpgNowTime");
        TextView txtEpgNext = (TextView) find(activity, "txtEpgNext");
        TextView txtEpgNextTime = (TextView) find(activity, "txtEpgNextTime");
        TextView txtEpgDesc = (TextView) find(activity, "txtEpgDesc");
        TextView txtEpgLive = (TextView) find(activity, "txtEpgLive");
        View epgLiveDot = find(activity, "epgLiveDot");
        ImageView img = (ImageView) find(activity, "imgEpgChannel");
        ProgressBar progress = null;
        try { progress = (ProgressBar) find(activity, "epgProgress"); } catch (Throwable ignored) {}
        TextView btnFav = (TextView) find(activity, "btnEpgFavorite");
        // The panel and the channel title are the only required views; any other missing view is
        // skipped by setText() or by its own null check.
        if (panel == null || txtEpgChannel == null) return;

        try { panel.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}

        setText(txtEpgChannel, name == null ? "" : name.trim());
        try { txtEpgChannel.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}

        // força card+descrição sempre visíveis no browse
        try {
            // The parent of the next-programme text is made visible too, so the next-programme
            // card shows even if the layout had hidden it.
            if (txtEpgNext != null && txtEpgNext.getParent() instanceof View) {
                ((View) txtEpgNext.getParent()).setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {}
        if (txtEpgDesc != null) {
            try {
                txtEpgDesc.setVisibility(View.VISIBLE);
                txtEpgDesc.setMaxLines(2);
            } catch (Throwable ignored) {}
        }
        if (txtEpgLive != null) {
            txtEpgLive.setText("LIVE");
            txtEpgLive.setVisibility(View.VISIBLE);
        }
        ensureLivePulse(epgLiveDot);

        // Null means the activity has no EPG entry for this stream yet, so the panel shows the
        // loading text until refreshIfCurrent() is called with data.
        Object snap = readEpgFromCache(activity, streamId);
        // The string resources are looked up by name and fall back to the built-in text when the
        // resource is missing.
        String loadingStr = stringRes(activity, "epg_loading", "Carregando programação…");
        String emptyStr   = stringRes(activity, "epg_empty",   "Programação indisponível");
        if (snap == null) {
            setText(txtEpgNow, loadingStr);
            setText(txtEpgNowTime, "");
            setText(txtEpgNext, emptyStr);
            setText(txtEpgNextTime, "");
            setText(txtEpgDesc, "");
            if (progress != null) {
                progress.setProgress(0);
                progress.setVisibility(View.GONE);
            }
        } else {
            Object now = invoke(snap, "getNow");
            Object next = invoke(snap, "getNext");
            String nowTitle = formatTitle(now), nextTitle = formatTitle(next);
            String nowTime = formatTime(now), nextTime = formatTime(next);
            String desc = formatDesc(now);
            // A programme that exists but has no usable title shows the "unavailable" text instead
            // of a blank line.
            setText(txtEpgNow, nowTitle.isEmpty() ? emptyStr : nowTitle);
            setText(txtEpgNowTime, nowTime);
            setText(txtEpgNext, nextTitle.isEmpty() ? emptyStr : nextTitle);
            setText(txtEpgNextTime, nextTime);
            setText(txtEpgDesc, desc);
            int pct = progressOf(now);
            if (progress != null) {
                // The bar is only shown when the programme has a time range and has already
                // started, so a show that hasn't begun yet or has no timestamps hides it.
                if (nowTime == null || nowTime.isEmpty() || pct <= 0) {
                    progress.setProgress(0);
                    progress.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(pct);
                }
            }
        }
        // Runs on every bind, but loadLogo() returns early when the same URL is already displayed.
        loadLogo(img, icon);
        // Sets a new click listener each time, which replaces the one for the previous channel.
        wireFavorite(activity, btnFav, streamId);
        try {
            LiveBrowsePreviewFit.onBrowseShown(activity);
        } catch (Throwable ignored) {}
    }

    /**
     * Tries getDescription, then getDesc, then getPlot, and uses the first non-null result.
     */
    private static String formatDesc(Object nowProg) {
        if (nowProg == null) return "";
        try {
            Object obj = invoke(nowProg, "getDescription");
            if (obj == null) obj = invoke(nowProg, "getDesc");
            if (obj == null) obj = invoke(nowProg, "getPlot");
            if (obj == null) return "";
            String s = String.valueOf(obj).trim();
            // The literal text "null" is treated as empty, since String.valueOf can turn a null
            // into that text elsewhere.
            if (s.isEmpty() || "null".equalsIgnoreCase(s)) return "";
            return s;
        } catch (Throwable t) { return ""; }
    }

    /**
     * Makes the live dot visible and fully opaque; if the view can't be made visible, the animator
     * state is left untouched.
     */
    private static void ensureLivePulse(View dot) {
        if (dot == null) return;
        try { dot.setVisibility(View.VISIBLE); }
        catch (Throwable ignored) { return; }
        // Sem animação: cancela pulso anterior e fixa o alpha.
        try {
            if (livePulse != null) {
                try { livePulse.cancel(); } catch (Throwable ignored2) {}
                livePulse = null;
            }
            // The full alpha keeps the dot solid even if an earlier animation stopped it part-way
            // faded.
            dot.setAlpha(1f);
        } catch (Throwable ignored) {}
    }

    /** % decorrido do programa — startTimestamp/stopTimestamp. 0..1000 pro ProgressBar. */
    private static int progressOf(Object nowProg) {
        // Returns 0 when either timestamp isn't a Long, the range is empty or reversed, or the
        // programme hasn't started, and returns 1000 once it has ended.
        if (nowProg == null) return 0;
        try {
            Object s = invoke(nowProg, "getStartTimestamp");
            Object e = invoke(nowProg, "getStopTimestamp");
            if (!(s instanceof Long) || !(e instanceof Long)) return 0;
            long start = (Long) s, stop = (Long) e;
            // Values under ten billion are taken as epoch seconds and scaled to milliseconds, so
            // both units work.
            if (start > 0 && start < 10_000_000_000L) start *= 1000L;
            if (stop  > 0 && stop  < 10_000_000_000L) stop  *= 1000L;
            // A zero-length or reversed range would otherwise divide by zero or give a negative
            // ratio.
            if (stop <= start) return 0;
            long now = System.currentTimeMillis();
            if (now <= start) return 0;
            if (now >= stop) return 1000;
            // Example: start 1000 s and stop 4600 s become 1,000,000 and 4,600,000 ms; at
            // 2,800,000 ms this gives 1,800,000 × 1000 / 3,600,000 = 500.
            return (int) ((now - start) * 1000L / (stop - start));
        } catch (Throwable t) { return 0; }
    }

    /** Liga a estrela: toque alterna visual + persiste via prefs. */
    private static void wireFavorite(final Activity activity, final TextView btn, final int streamId) {
        // Without a button or with an id of 0 or less, no listener is set, so the star keeps its
        // previous handler.
        if (btn == null || streamId <= 0) return;
        boolean on = isFavorite(activity, streamId);
        btn.setText(on ? "★" : "☆");
        btn.setContentDescription(on ? "Favorito" : "Favoritos");
        // Shows the state returned by toggleFavorite(), not a flip of the old one, so the star
        // matches what prefs actually stored.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean nowOn = toggleFavorite(activity, streamId);
                btn.setText(nowOn ? "★" : "☆");
                btn.setContentDescription(nowOn ? "Favorito" : "Favoritos");
            }
        });
    }

    /** Obtém as prefs da activity via método getPrefs() ou, em falta, pelo field prefs. */
    private static Object prefsOf(Activity activity) {
        if (activity == null) return null;
        try {
            // A method declared on the activity's own class is tried first; a getPrefs() that
            // returns null falls through to the prefs field.
            Method m = activity.getClass().getDeclaredMethod("getPrefs");
            m.setAccessible(true);
            Object r = m.invoke(activity);
            if (r != null) return r;
        } catch (Throwable ignored) {}
        try {
            // getDeclaredField only sees the activity's own class, so a field defined in a
            // superclass is not found and null is returned.
            Field f = activity.getClass().getDeclaredField("prefs");
            f.setAccessible(true);
            return f.get(activity);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Any missing prefs, missing method or non-Boolean result counts as not favourite.
     */
    private static boolean isFavorite(Activity activity, int streamId) {
        try {
            Object prefs = prefsOf(activity);
            if (prefs == null) return false;
            Method m = prefs.getClass().getMethod("isFavorite", int.class);
            Object r = m.invoke(prefs, streamId);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Alterna via prefs e retorna o novo estado. */
    private static boolean toggleFavorite(Activity activity, int streamId) {
        try {
            Object prefs = prefsOf(activity);
            if (prefs == null) return false;
            Method m = prefs.getClass().getMethod("toggleFavorite", int.class);
            m.invoke(prefs, streamId);
            // The state is read back after the toggle, so a failed toggle still shows what prefs
            // really hold; any error reports false.
            Method chk = prefs.getClass().getMethod("isFavorite", int.class);
            Object r = chk.invoke(prefs, streamId);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Reads the activity's epgCache map; returns null when the field is missing or isn't a Map.
     */
    private static Object readEpgFromCache(Activity activity, int streamId) {
        try {
            Field f = activity.getClass().getDeclaredField("epgCache");
            f.setAccessible(true);
            Object cache = f.get(activity);
            // streamId is boxed as an Integer key, so a map keyed by another type finds nothing
            // and the panel shows the loading state.
            if (cache instanceof Map) return ((Map<?, ?>) cache).get(streamId);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Uses EpgFormatter.title through its static INSTANCE when both classes can be loaded; any
     * failure, including a listing of another class, falls back to the raw getTitle value.
     */
    private static String formatTitle(Object p) {
        if (p == null) return "";
        try {
            Class<?> fc = Class.forName("com.zendavex.br.ui.EpgFormatter");
            Object fi = fc.getField("INSTANCE").get(null);
            Class<?> pc = Class.forName("com.zendavex.br.data.EpgListing");
            Object o = fc.getMethod("title", pc).invoke(fi, p);
            return o == null ? "" : String.valueOf(o).trim();
        } catch (Throwable t) {
            Object o = invoke(p, "getTitle");
            return o == null ? "" : String.valueOf(o).trim();
        }
    }

    /**
     * Same reflective path as formatTitle() but with timeRange; the fallback is only the raw
     * getStart value, not a range.
     */
    private static String formatTime(Object p) {
        if (p == null) return "";
        try {
            Class<?> fc = Class.forName("com.zendavex.br.ui.EpgFormatter");
            Object fi = fc.getField("INSTANCE").get(null);
            Class<?> pc = Class.forName("com.zendavex.br.data.EpgListing");
            Object o = fc.getMethod("timeRange", pc).invoke(fi, p);
            return o == null ? "" : String.valueOf(o).trim();
        } catch (Throwable t) {
            Object o = invoke(p, "getStart");
            return o == null ? "" : String.valueOf(o).trim();
        }
    }

    /**
     * Must be called on the main thread, since it sets the image and tag directly before handing
     * the download to IO.
     */
    private static void loadLogo(final ImageView img, String url) {
        if (img == null) return;
        String u = url == null ? "" : url.trim();
        // A blank URL shows the placeholder and clears lastLogoUrl, so the next real URL is never
        // mistaken for the one already shown.
        if (u.isEmpty()) {
            try { img.setImageResource(resId(img.getContext(), "drawable", "ic_channel_placeholder")); } catch (Throwable ignored) {}
            lastLogoUrl = "";
            img.setTag(null);
            return;
        }
        // Normaliza com a base de URL em cache.
        try {
            String norm = PosterUrlHelper.normalizeWithCachedBase(u);
            // Normalizing comes before the duplicate check, so the cache key, tag and lastLogoUrl
            // all use the same normalized form.
            if (norm != null && !norm.trim().isEmpty()) u = norm.trim();
        } catch (Throwable ignored) {}
        // Skips work only when the same URL is already showing an image; a cleared ImageView
        // reloads even with the same URL.
        if (u.equals(lastLogoUrl) && img.getDrawable() != null) return;
        lastLogoUrl = u;
        // The tag marks which URL this ImageView wants now; every later step compares against it
        // to drop logos for a channel that has since changed.
        img.setTag(u);
        final String finalU = u;
        IO.execute(new Runnable() {
            @Override public void run() {
                // Checked again on IO, because another selection may have replaced the tag while
                // this task waited in the queue.
                if (!finalU.equals(String.valueOf(img.getTag()))) return;
                Bitmap bmp = logoCache.get(finalU);
                if (bmp != null && !bmp.isRecycled()) {
                    postLogo(img, finalU, bmp);
                    return;
                }
                bmp = null;
                HttpURLConnection c = null;
                try {
                    // Final check before any network work, so queued tasks for earlier channels
                    // don't download anything.
                    if (!finalU.equals(String.valueOf(img.getTag()))) return;
                    c = (HttpURLConnection) new URL(finalU).openConnection();
                    c.setConnectTimeout(4000);
                    c.setReadTimeout(4000);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 ZendaVex");
                    c.setInstanceFollowRedirects(true);
                    // Network, read and decode errors all leave bmp null, so nothing is cached or
                    // shown and the previous image stays.
                    bmp = decodeLogo(readAll(c.getInputStream()));
                } catch (Throwable ignored) {
                } finally {
                    try { if (c != null) c.disconnect(); } catch (Throwable ignored) {}
                }
                // Only successful decodes are cached; a failed URL is fetched again on the next
                // bind.
                if (bmp == null) return;
                logoCache.put(finalU, bmp);
                postLogo(img, finalU, bmp);
            }
        });
    }

    /**
     * Hops back to the main thread and sets the bitmap only if the view's tag still holds this URL
     * and the bitmap hasn't been recycled.
     */
    private static void postLogo(final ImageView img, final String url, final Bitmap bmp) {
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (bmp == null || bmp.isRecycled()) return;
                if (!url.equals(String.valueOf(img.getTag()))) return;
                img.setImageBitmap(bmp);
            }
        });
    }

    /**
     * Returns null for empty data; the first decode reads only the image size, without allocating
     * pixels.
     */
    private static Bitmap decodeLogo(byte[] data) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        // Largest side wanted in pixels, smaller on constrained devices: 96 on low-end, 128 on mid
        // tiers, 192 otherwise.
        int target = 192;
        try {
            if (UiPerfMode.isMemoryTightBox() || UiPerfMode.isLowEnd()) target = 96;
            else if (UiPerfMode.isFireStickFamily() || UiPerfMode.isConstrained() || UiPerfMode.isUserPerfMode()) target = 128;
        } catch (Throwable ignored) {}

        int sample = 1;
        int w = bounds.outWidth;
        int h = bounds.outHeight;
        if (w > 0 && h > 0) {
            // Doubles the sample size until both sides fit, for example 800×600 with target 192
            // goes 1, 2, 4, 8, ending at 100×75; the cap of 16 keeps huge images from shrinking
            // further.
            while ((w / sample) > target || (h / sample) > target) {
                sample *= 2;
                if (sample >= 16) break;
            }
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        // RGB_565 uses two bytes per pixel instead of four, at the cost of transparency.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks until read() returns -1.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        // The stream is closed only after a full read; if a read throws, the connection's
        // disconnect in loadLogo's finally is left to clean up.
        in.close();
        return bo.toByteArray();
    }

    /**
     * Looks up a view id by resource name in the activity's package; an unknown name gives id 0
     * and returns null instead of looking for view 0.
     */
    private static View find(Activity a, String idName) {
        try {
            int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
            if (id == 0) return null;
            return a.findViewById(id);
        } catch (Throwable t) { return null; }
    }
    private static void setText(TextView v, String s) { if (v != null) v.setText(s == null ? "" : s); }
    /**
     * Returns the fallback when the named string resource doesn't exist or can't be read.
     */
    private static String stringRes(Activity a, String name, String fallback) {
        try {
            int id = a.getResources().getIdentifier(name, "string", a.getPackageName());
            if (id != 0) return a.getString(id);
        } catch (Throwable ignored) {}
        return fallback;
    }
    /**
     * Returns 0 for an unknown name; in loadLogo() the resulting setImageResource call sits inside
     * a try that swallows any failure.
     */
    private static int resId(Context ctx, String type, String name) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
    /**
     * Calls only public no-argument methods, including inherited ones; any lookup or call failure
     * returns null.
     */
    private static Object invoke(Object target, String method) {
        if (target == null) return null;
        try { return target.getClass().getMethod(method).invoke(target); } catch (Throwable t) { return null; }
    }
    /**
     * The getter counts only if it returns an Integer; otherwise the declared field is read with
     * getInt, and 0 is returned when both fail.
     */
    private static int intProp(Object o, String getter, String field) {
        try { Object v = o.getClass().getMethod(getter).invoke(o); if (v instanceof Integer) return (Integer) v; } catch (Throwable ignored) {}
        try { Field f = o.getClass().getDeclaredField(field); f.setAccessible(true); return f.getInt(o); } catch (Throwable ignored) {}
        return 0;
    }
    /**
     * A getter returning null falls through to the field; the result is never null, only the value
     * or an empty string.
     */
    private static String strProp(Object o, String getter, String field) {
        try { Object v = o.getClass().getMethod(getter).invoke(o); if (v != null) return String.valueOf(v); } catch (Throwable ignored) {}
        try { Field f = o.getClass().getDeclaredField(field); f.setAccessible(true); Object v = f.get(o); return v == null ? "" : String.valueOf(v); } catch (Throwable ignored) {}
        return "";
    }
}
