/*
 * Shows a full-screen WebView player on top of the activity's decor view for a queue of clip ids,
 * with a loading cover and a HUD that hides itself when idle. playQueue filters the list into the
 * shared static queue, then either hands playback to an external app or builds the overlay and
 * calls startCurrent. startCurrent resets the per-track flags, refreshes the labels, cues or loads
 * the page and arms a failure watchdog. Page events reach Bridge, which posts them to the main
 * thread and drops them once the player closed or its WebView was replaced; onPlaying lifts the
 * cover and onEnded advances, wrapping to the start. close resets all static state and either
 * reveals the hub or runs the exit cleanup.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Player de fallback em WebView para clipes sem stream direto. PlayMusicWebPerf, PlayMusicUiBoost
 * e VodCatalogController leem campos e métodos estáticos por reflexão, pelo nome: não renomear.
 *
 * The page is PlayMusicWebPerf.buildEmbedHtml, loaded with PlayMusicWebPerf's EMBED_BASE as its
 * origin. The page reports its player events through the JavaScript interface "XPlayYT", which
 * forwards them to PlayMusicWebPerf's state machine on the main thread. On top of the WebView sit
 * a loading cover (brandOverlay / brandHint, also written by PlayMusicWebPerf) and a HUD with
 * previous/next, captions and quality that hides itself after a few seconds.
 */
public final class YouTubeEmbedPlayer {
    private YouTubeEmbedPlayer() { }

    /**
     * Log tag; the same string is also the name the bridge is registered under on the WebView.
     */
    private static final String TAG = "XPlayYT";
    /**
     * Bridge calls, evaluateJavascript results, the HUD auto-hide and the failure watchdog all run
     * through this main-thread handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One background thread, so thumbnail downloads run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService THUMBS = Executors.newSingleThreadExecutor();
    /**
     * Idle time before the HUD hides; each handled key, focus change, click or toggle restarts it
     * through bumpControlsTimeout.
     */
    private static final long CONTROLS_HIDE_MS = 5000L;

    /**
     * Only videoId is checked by isValid; title and thumbUrl may be null or empty, and the display
     * code falls back to "Videoclipe" or to no image.
     */
    public static final class QueueItem {
        public final String videoId;
        public final String title;
        public final String thumbUrl;

        public QueueItem(String videoId, String title, String thumbUrl) {
            this.videoId = videoId;
            this.title = title;
            this.thumbUrl = thumbUrl;
        }

        /**
         * An id of only spaces counts as invalid, so such items never enter the queue.
         */
        public boolean isValid() {
            return videoId != null && !videoId.trim().isEmpty();
        }
    }

    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * The index passed is the position in the filtered queue, not in the list given to playQueue.
     */
    public interface OnTrackListener {
        void onTrackChanged(int index, QueueItem item);
    }

    // Estado lido/escrito por PlayMusicWebPerf via reflexão.
    static volatile boolean advancing;
    /**
     * Set to true at each track start and turned false only when a caption toggle answers "none"
     * or an empty string.
     */
    static volatile boolean captionsAvailable;
    static volatile boolean captionsOn;
    static volatile boolean playbackStarted;
    static volatile boolean openedExternal;
    static volatile boolean embedFailed;
    /**
     * Trimmed id of the current track, written by startCurrent before the page is cued or loaded.
     */
    static volatile String lastVideoId = "";
    /**
     * Quality name as the page reports it, or empty for automatic; seeded from preferredQuality on
     * each open and changed by the quality panel.
     */
    static volatile String currentQuality = "";
    /**
     * Holds only valid items; cleared when a queue opens and when the player closes, and
     * queueIndex indexes into it.
     */
    static final ArrayList<QueueItem> queue = new ArrayList<>();
    static volatile int queueIndex;
    /**
     * Typed Object and read back through asWebView; Bridge compares it by identity to drop calls
     * from a WebView that has been replaced.
     */
    static Object webViewObj;
    static TextView brandHint;
    static View brandOverlay;

    /**
     * Gate checked by the timers, Bridge callbacks, startCurrent and handleBack; close sets it
     * false first.
     */
    private static volatile boolean open;
    private static OnClosedListener onClosed;
    private static OnTrackListener onTrack;
    /** Raiz do player, pendurada no decor view; activityFromRoot lê a activity dela. */
    private static FrameLayout root;
    private static LinearLayout hud;
    private static LinearLayout qualityPanel;
    private static ImageView poster;
    private static ImageView nextThumb;
    private static TextView brandTitle;
    private static TextView posView;
    private static TextView titleView;
    private static TextView nextView;
    private static TextView btnPrev;
    private static TextView btnNext;
    private static TextView btnCc;
    private static TextView btnQuality;

    /**
     * Posted only by bumpControlsTimeout; the open check covers a run that was already queued when
     * close removed the callbacks.
     */
    private static final Runnable HIDE_CONTROLS = new Runnable() {
        @Override public void run() { if (open) showControls(false); }
    };

    /** Sem PLAYING até failTimeoutMs: o watchdog do PlayMusicWebPerf escala a recuperação. */
    private static final Runnable FAIL_WATCHDOG = new Runnable() {
        // Re-armed by every startCurrent and cancelled by onPlaying and close, so it can only fire
        // for the track that is still loading.
        @Override public void run() { if (open && !playbackStarted) PlayMusicWebPerf.onFailWatchdog(); }
    };

    /**
     * Opens the embedded player on the valid items of the list, starting at the item chosen by
     * startIndex (or the first valid one after it; failing that, the first valid one at all).
     */
    public static void playQueue(Activity activity, List<QueueItem> items, int startIndex,
            OnClosedListener closeCb, OnTrackListener trackCb) {
        // In these cases nothing changes: the previous queue, listeners and open flag are left as
        // they were.
        if (activity == null || activity.isFinishing() || items == null || items.isEmpty()) return;
        // Clamps the requested start into the list, e.g. startIndex -3 becomes 0 and startIndex 10
        // with 4 items becomes 3.
        int wanted = Math.max(0, Math.min(startIndex, items.size() - 1));
        queue.clear();
        int start = -1;
        for (int i = 0; i < items.size(); i++) {
            QueueItem it = items.get(i);
            if (it == null || !it.isValid()) continue;
            // Records the queue position of the first valid item at or after wanted. For [null, A,
            // invalid, B, C] with startIndex 2, A goes in at 0, B is the first valid item from
            // index 2, so start is 1 and B plays first.
            if (start < 0 && i >= wanted) start = queue.size();
            queue.add(it);
        }
        // When no item is valid nothing opens; the queue is left empty and open keeps its previous
        // value.
        if (queue.isEmpty()) return;
        // With no valid item at or after wanted, playback starts at the first valid one, e.g. [A,
        // B, null] with startIndex 2 gives start -1 and index 0, so A.
        queueIndex = start < 0 ? 0 : start;
        onClosed = closeCb;
        onTrack = trackCb;
        open = true;
        advancing = false;
        currentQuality = PlayMusicWebPerf.preferredQuality();
        // The now-bar and hub are hidden in guarded calls so a failure there does not stop the
        // player from opening.
        try { PlayMusicNowBar.hide(); } catch (Throwable ignored) { }
        try { PlayMusicHub.concealUnderPlayer(); } catch (Throwable ignored) { }
        // When the external player takes the clip, no overlay is built, while open stays true and
        // the listeners stay registered.
        openedExternal = PlayMusicWebPerf.tryPlayInFireTvYoutube(activity);
        if (openedExternal) return;
        ensureOverlay(activity);
        startCurrent(activity, false);
    }

    /** Back: fecha o painel de qualidade; senão fecha o player e volta ao hub. */
    public static boolean handleBack(Activity activity) {
        // false lets the activity's own Back handling go on when no player is shown.
        if (!open) return false;
        // The first Back only removes the quality panel; a second one closes the player.
        if (qualityPanel != null) {
            hideQualityPanel();
            return true;
        }
        // Falls back to the activity of the overlay root when the caller passes null; that may
        // still be null.
        close(activity != null ? activity : activityFromRoot());
        return true;
    }

    public static boolean isOpen() {
        return open;
    }

    private static void close(Activity activity) {
        // Cleared before anything else so pending Bridge posts, the HUD timer and the watchdog all
        // see the player as closed.
        open = false;
        MAIN.removeCallbacks(HIDE_CONTROLS);
        MAIN.removeCallbacks(FAIL_WATCHDOG);
        try { PlayMusicUiBoost.onPlayerClosing(); } catch (Throwable ignored) { }
        // Tears the iframe down, blanks the page and destroys the WebView on a later loop turn.
        try { PlayMusicWebPerf.releasePlayerWebView(); } catch (Throwable t) { Log.w(TAG, "release", t); }
        if (root != null) {
            root.setVisibility(View.GONE);
            ViewParent p = root.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(root);
        }
        // Dropping every view reference makes the next ensureOverlay build a fresh overlay instead
        // of reusing detached views.
        root = null; hud = null; qualityPanel = null; poster = null; nextThumb = null;
        brandTitle = null; posView = null; titleView = null; nextView = null;
        btnPrev = null; btnNext = null; btnCc = null; btnQuality = null;
        brandHint = null; brandOverlay = null;
        queue.clear();
        queueIndex = 0;
        advancing = false;
        playbackStarted = false;
        embedFailed = false;
        // Listeners are cleared before the callback runs, so a callback that reopens the player
        // with playQueue keeps the listeners it registers.
        OnClosedListener cb = onClosed;
        onClosed = null;
        onTrack = null;
        if (cb != null) {
            try { cb.onClosed(); } catch (Throwable ignored) { }
        }
        // With the music hub built, the hub comes back; otherwise the live flags are released.
        try {
            if (PlayMusicHub.hasHome()) {
                PlayMusicHub.revealAfterClip(activity);
                return;
            }
        } catch (Throwable ignored) { }
        // Reached when the hub has no home, or when hasHome or revealAfterClip threw.
        PlayMusicExitCleanup.afterPlayerClose();
    }

    static void showControls(boolean show) {
        if (hud == null || root == null) return;
        // Hiding also removes the quality panel and parks focus on the root, so the next D-pad
        // press reaches the root's key listener and brings the HUD back.
        if (!show) {
            hideQualityPanel();
            hud.setVisibility(View.GONE);
            root.requestFocus();
            return;
        }
        hud.setVisibility(View.VISIBLE);
        View f = root.findFocus();
        // Focus already inside the HUD is kept; otherwise it goes to Next when enabled, else to
        // the captions button.
        if (f == null || f == root) {
            if (btnNext != null && btnNext.isEnabled()) btnNext.requestFocus();
            else if (btnCc != null) btnCc.requestFocus();
        }
    }

    static void bumpControlsTimeout() {
        MAIN.removeCallbacks(HIDE_CONTROLS);
        // Each call restarts the full five-second wait; once closed it only cancels the pending
        // hide.
        if (open) MAIN.postDelayed(HIDE_CONTROLS, CONTROLS_HIDE_MS);
    }

    private static Activity activityFromRoot() {
        // null when there is no overlay or its context is not an Activity.
        return root != null && root.getContext() instanceof Activity ? (Activity) root.getContext() : null;
    }

    private static WebView asWebView() {
        return webViewObj instanceof WebView ? (WebView) webViewObj : null;
    }

    /**
     * Builds the player once per activity: WebView with the XPlayYT bridge, the loading cover and
     * the HUD, all on the decor view. Hidden while no queue is open (PlayMusicWebPerf may warm it).
     */
    private static void ensureOverlay(final Activity activity) {
        if (activity == null) return;
        // The overlay is reused only while it is attached, belongs to this same activity and still
        // has a WebView; after the activity is recreated a new one is built.
        if (root != null && root.getParent() != null && root.getContext() == activity && asWebView() != null) {
            root.setVisibility(open ? View.VISIBLE : View.GONE);
            if (open) root.bringToFront();
            return;
        }
        // Detaches a stale overlay, for example one still hanging on a previous activity's decor
        // view.
        if (root != null && root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
        View decor = activity.getWindow().getDecorView();
        // If the decor view is not a ViewGroup nothing is built and the old fields are left as
        // they were.
        if (!(decor instanceof ViewGroup)) return;
        // Scale for every dp value below; at density 2.0 the 320 dp poster is 640 px wide.
        final float d = activity.getResources().getDisplayMetrics().density;

        root = new FrameLayout(activity);
        root.setTag("xplay_yt_embed_root");
        root.setBackgroundColor(0xFF000000);
        // Clickable and focusable so the root can hold focus while the HUD is hidden and still
        // receive keys and clicks.
        root.setClickable(true);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        // High elevation together with bringToFront keeps the player drawn over the decor view's
        // other children.
        root.setElevation(70f);
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (hudKey(activity, keyCode, event)) return true;
                // With the HUD hidden the root holds focus: any D-pad press brings it back.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // The range from DPAD_UP to DPAD_CENTER covers the four arrows and center; ENTER
                // is treated like center.
                if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    showControls(true);
                    bumpControlsTimeout();
                    return true;
                }
                return false;
            }
        });
        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showControls(true); bumpControlsTimeout(); }
        });

        WebView wv = new WebView(activity);
        // The page never takes D-pad focus: keys stay with the HUD.
        wv.setFocusable(false);
        wv.setFocusableInTouchMode(false);
        wv.setBackgroundColor(0xFF000000);
        // PlayMusicWebPerf tunes the WebView before the clients and the bridge are attached.
        PlayMusicWebPerf.applyWebViewTuning(wv);
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient());
        // The page calls back under this name; only the methods of Bridge marked
        // @JavascriptInterface are reachable from it.
        wv.addJavascriptInterface(new Bridge(), "XPlayYT");
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, here and in the layout params below.
        root.addView(wv, new FrameLayout.LayoutParams(-1, -1));
        // Publishing the new WebView makes bridges of any older WebView stop forwarding their
        // calls.
        webViewObj = wv;
        PlayMusicWebPerf.markWebViewCreated();

        // Capa de carregamento: miniatura, título e o aviso que o PlayMusicWebPerf atualiza.
        LinearLayout cover = new LinearLayout(activity);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        // Nearly opaque and added after the WebView, so it hides the page until onPlaying sets it
        // GONE.
        cover.setBackgroundColor(0xF2000000);
        poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 320 by 180 dp gives the poster a 16:9 frame.
        cover.addView(poster, new LinearLayout.LayoutParams(dp(d, 320), dp(d, 180)));
        brandTitle = text(activity, 20f, 0xFFFFFFFF, true);
        brandTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.topMargin = dp(d, 16);
        cover.addView(brandTitle, tlp);
        brandHint = text(activity, 15f, 0xCCFFFFFF, false);
        brandHint.setText("Carregando videoclipe…");
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-2, -2);
        hlp.topMargin = dp(d, 8);
        cover.addView(brandHint, hlp);
        brandOverlay = cover;
        // Child order is WebView, cover, HUD, so the HUD draws above the cover.
        root.addView(cover, new FrameLayout.LayoutParams(-1, -1));

        // HUD: posição/título, próxima da fila e a barra de botões.
        hud = new LinearLayout(activity);
        hud.setOrientation(LinearLayout.VERTICAL);
        hud.setPadding(dp(d, 40), dp(d, 24), dp(d, 40), dp(d, 28));
        // Dark at the bottom and fading to clear toward the top, behind the HUD text.
        hud.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { 0xE6000000, 0x00000000 }));
        hud.setTag("xplay_yt_embed_hud");
        LinearLayout info = new LinearLayout(activity);
        info.setGravity(Gravity.CENTER_VERTICAL);
        posView = text(activity, 14f, 0xCCFFFFFF, false);
        info.addView(posView);
        titleView = text(activity, 20f, 0xFFFFFFFF, true);
        // Weight 1 with zero width lets the title take the remaining space and ellipsize, leaving
        // room for the next-up thumbnail and text.
        LinearLayout.LayoutParams tilp = new LinearLayout.LayoutParams(0, -2, 1f);
        tilp.leftMargin = dp(d, 12);
        info.addView(titleView, tilp);
        nextThumb = new ImageView(activity);
        nextThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        info.addView(nextThumb, new LinearLayout.LayoutParams(dp(d, 64), dp(d, 36)));
        nextView = text(activity, 13f, 0xCCFFFFFF, false);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2);
        nlp.leftMargin = dp(d, 8);
        info.addView(nextView, nlp);
        hud.addView(info, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER);
        // Previous and Next go to PlayMusicWebPerf; the buttons themselves do not touch
        // queueIndex.
        btnPrev = button(activity, d, "⏮  Anterior", new Runnable() {
            @Override public void run() { PlayMusicWebPerf.requestPrevious(); }
        });
        btnCc = button(activity, d, "Legendas", new Runnable() {
            @Override public void run() { toggleCaptions(); }
        });
        btnQuality = button(activity, d, "Qualidade", new Runnable() {
            @Override public void run() { requestQualities(activity, d); }
        });
        btnNext = button(activity, d, "Próximo  ⏭", new Runnable() {
            @Override public void run() { PlayMusicWebPerf.requestNext(); }
        });
        // Order in the bar sets the left-to-right D-pad order: Previous, Captions, Quality, Next.
        bar.addView(btnPrev);
        bar.addView(btnCc);
        bar.addView(btnQuality);
        bar.addView(btnNext);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = dp(d, 14);
        hud.addView(bar, blp);
        FrameLayout.LayoutParams hudLp = new FrameLayout.LayoutParams(-1, -2);
        hudLp.gravity = Gravity.BOTTOM;
        root.addView(hud, hudLp);

        ((ViewGroup) decor).addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open) root.bringToFront();
        // A fresh overlay shows the current caption and quality state at once.
        updateCcButtonLabel();
        updateQualityLabel();
    }

    /**
     * Starts queue[queueIndex]: resets the per-track state, tells PlayMusicWebPerf, and either cues
     * the id on the live iframe (skips) or loads the embed page fresh.
     */
    private static void startCurrent(Activity activity, boolean fromSkip) {
        // Silently ignored when closed, finishing or with an empty queue.
        if (!open || activity == null || activity.isFinishing() || queue.isEmpty()) return;
        // Keeps the index inside the queue, e.g. 5 with 3 items becomes 2.
        queueIndex = Math.max(0, Math.min(queueIndex, queue.size() - 1));
        QueueItem item = queue.get(queueIndex);
        // Trimmed because isValid accepts ids with surrounding spaces.
        lastVideoId = item.videoId.trim();
        playbackStarted = false;
        embedFailed = false;
        // A new page or cue turns captions off; availability is only known after a toggle.
        captionsAvailable = true;
        captionsOn = false;
        // Rebuilds the overlay when the activity changed since the last track.
        ensureOverlay(activity);
        if (brandOverlay != null) {
            brandOverlay.setVisibility(View.VISIBLE);
            // Alpha is reset as well as visibility, so the cover is fully opaque for each track
            // whatever alpha it was left at.
            brandOverlay.setAlpha(1f);
        }
        if (brandHint != null) brandHint.setText("Carregando videoclipe…");
        hideQualityPanel();
        notifyTrackChanged();
        refreshNavButtons();
        updateCcButtonLabel();
        // PlayMusicWebPerf learns of the new track before the page is cued or loaded.
        PlayMusicWebPerf.onTrackStart();
        WebView wv = asWebView();
        if (wv != null) {
            // Cueing is tried only for skips and only when PlayMusicWebPerf allows reuse; a first
            // open or an OK retry passes false and loads the page fresh.
            boolean cued = fromSkip && PlayMusicWebPerf.canReuseIframePlayer() && tryLoadById(wv, lastVideoId);
            if (!cued) {
                // The base URL comes from embedBase and is null if that reflection failed.
                wv.loadDataWithBaseURL(embedBase(), PlayMusicWebPerf.buildEmbedHtml(lastVideoId),
                        "text/html", "UTF-8", null);
            }
        }
        MAIN.removeCallbacks(FAIL_WATCHDOG);
        // The timeout length comes from PlayMusicWebPerf; the wait starts once the page was cued
        // or loaded.
        MAIN.postDelayed(FAIL_WATCHDOG, PlayMusicWebPerf.failTimeoutMs());
        // Each new track shows the HUD and starts the idle timer.
        showControls(true);
        bumpControlsTimeout();
    }

    /** Cues another id on the page's live player; true once the command was handed to the page. */
    private static boolean tryLoadById(WebView webView, String videoId) {
        if (webView == null || videoId == null) return false;
        // Quotes and angle brackets are removed before the id is spliced into the script's string
        // literal; ab'c becomes abc.
        String id = videoId.replace("'", "").replace("\"", "").replace("<", "").replace(">", "").trim();
        if (id.isEmpty()) return false;
        try {
            // The callback is null, so the script's own true or false is not read; a page without
            // xplayCue still makes this return true.
            webView.evaluateJavascript("(function(){try{if(window.xplayCue){xplayCue('" + id
                    + "');return true;}}catch(e){}return false;})();", null);
            PlayMusicWebPerf.onCueVideoRequested();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "tryLoadById", t);
            return false;
        }
    }

    private static void notifyTrackChanged() {
        if (queue.isEmpty()) return;
        // Clamped again because the index may have been changed since it was last checked.
        int idx = Math.max(0, Math.min(queueIndex, queue.size() - 1));
        QueueItem item = queue.get(idx);
        String title = TextUtils.isEmpty(item.title) ? "Videoclipe" : item.title;
        // Position is one-based, so index 0 of 4 items shows "1/4".
        if (posView != null) posView.setText((idx + 1) + "/" + queue.size());
        if (titleView != null) titleView.setText(title);
        if (brandTitle != null) brandTitle.setText(title);
        // The cover poster shows the current track; the next-up thumbnail is handled by
        // refreshNavButtons.
        loadThumb(poster, item.thumbUrl);
        OnTrackListener cb = onTrack;
        if (cb != null) {
            try { cb.onTrackChanged(idx, item); } catch (Throwable ignored) { }
        }
    }

    /** Anterior só depois do primeiro item; próximo com mais de um (volta ao início no fim). */
    private static void refreshNavButtons() {
        int n = queue.size();
        setEnabled(btnPrev, queueIndex > 0);
        setEnabled(btnNext, n > 1);
        // Next wraps around: with 3 items at index 2 it points at index 0; a single item has no
        // next, so Next is disabled and the text is empty.
        QueueItem next = n > 1 ? queue.get((queueIndex + 1) % n) : null;
        if (nextView != null) {
            nextView.setText(next == null ? "" : "A seguir: " + (TextUtils.isEmpty(next.title) ? "Videoclipe" : next.title));
        }
        if (nextThumb != null) {
            // Without a next item the thumbnail is hidden and its image and tag cleared.
            nextThumb.setVisibility(next == null ? View.GONE : View.VISIBLE);
            loadThumb(nextThumb, next == null ? null : next.thumbUrl);
        }
    }

    /** Painel de qualidades; raw é o retorno de xplayGetQualities ("auto,tiny,small…" entre aspas). */
    static void showQualityPanel(final Activity activity, float density, String raw) {
        // Ignored after close or before the overlay exists, which matters because the answer
        // arrives asynchronously.
        if (!open || activity == null || root == null) return;
        String list = unquote(raw);
        // raw "null" and an empty quoted string both unquote to "", so the user only gets the
        // toast.
        if (list.isEmpty()) {
            Toast.makeText(activity, "Qualidades disponíveis assim que o clipe começar.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any previous panel is removed first so at most one is on screen.
        hideQualityPanel();
        qualityPanel = new LinearLayout(activity);
        qualityPanel.setOrientation(LinearLayout.VERTICAL);
        qualityPanel.setPadding(dp(density, 16), dp(density, 14), dp(density, 16), dp(density, 14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF0101018);
        bg.setCornerRadius(dp(density, 14));
        qualityPanel.setBackground(bg);
        // The heading is child 0, which the cast relies on.
        qualityPanel.addView(text(activity, 16f, 0xFFFFFFFF, true));
        ((TextView) qualityPanel.getChildAt(0)).setText("Qualidade");
        View first = null;
        // Blank entries are skipped, so "auto,,hd720" yields two buttons.
        for (final String q : list.split(",")) {
            if (q.trim().isEmpty()) continue;
            TextView b = button(activity, density, (q.equals(currentQuality) ? "✓ " : "") + qualityLabel(q), new Runnable() {
                @Override public void run() {
                    currentQuality = q;
                    WebView wv = asWebView();
                    // Sends the chosen name with single quotes removed; what the true argument
                    // does is up to the page script.
                    if (wv != null) wv.evaluateJavascript("(function(){try{if(window.xplaySetQuality)xplaySetQuality('"
                            + q.replace("'", "") + "',true);}catch(e){}})();", null);
                    hideQualityPanel();
                    updateQualityLabel();
                }
            });
            qualityPanel.addView(b);
            // Focus lands on the current quality's button when the list has it, otherwise on the
            // first button.
            if (first == null || q.equals(currentQuality)) first = b;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        lp.rightMargin = dp(density, 40);
        root.addView(qualityPanel, lp);
        // The HUD must not auto-hide while the panel is open; hideQualityPanel restarts the timer.
        MAIN.removeCallbacks(HIDE_CONTROLS);
        if (first != null) first.requestFocus();
    }

    private static void hideQualityPanel() {
        if (qualityPanel == null) return;
        ViewParent p = qualityPanel.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(qualityPanel);
        qualityPanel = null;
        // Focus goes back to the Quality button only while the HUD is visible.
        if (btnQuality != null && hud != null && hud.getVisibility() == View.VISIBLE) btnQuality.requestFocus();
        bumpControlsTimeout();
    }

    static void updateCcButtonLabel() {
        if (btnCc == null) return;
        // captionsOn wins over availability, so an "on" answer shows "ligadas" directly.
        btnCc.setText(captionsOn ? "Legendas: ligadas" : captionsAvailable ? "Legendas: desligadas" : "Legendas: indisponíveis");
    }

    private static void updateQualityLabel() {
        if (btnQuality != null) btnQuality.setText("Qualidade: " + qualityLabel(currentQuality));
    }

    private static String qualityLabel(String q) {
        // null, empty, "auto" and "default" all read as automatic; unknown names such as "hd1440"
        // are shown as they are.
        if (q == null || q.isEmpty() || "auto".equals(q) || "default".equals(q)) return "automática";
        switch (q) {
            case "tiny": return "144p";
            case "small": return "240p";
            case "medium": return "360p";
            case "large": return "480p";
            case "hd720": return "720p";
            case "hd1080": return "1080p";
            case "highres": return "máxima";
            default: return q;
        }
    }

    private static void toggleCaptions() {
        WebView wv = asWebView();
        if (wv == null) return;
        // The script returns the page's toggle result, or 'none' when xplayToggleCc is missing or
        // throws.
        wv.evaluateJavascript("(function(){try{return window.xplayToggleCc?xplayToggleCc():'none';}catch(e){return 'none';}})();",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        // The JSON answer is unquoted before the state is applied in a task posted
                        // to the main thread.
                        final String state = unquote(value);
                        MAIN.post(new Runnable() {
                            @Override public void run() {
                                // Empty or "none" means no captions, and "on" means shown. Any other value means available but
                                // off. The CC label is refreshed afterwards.
                                if ("none".equals(state) || state.isEmpty()) {
                                    YouTubeEmbedPlayer.captionsAvailable = false;
                                    YouTubeEmbedPlayer.captionsOn = false;
                                } else if ("on".equals(state)) {
                                    YouTubeEmbedPlayer.captionsAvailable = true;
                                    YouTubeEmbedPlayer.captionsOn = true;
                                } else {
                                    YouTubeEmbedPlayer.captionsAvailable = true;
                                    YouTubeEmbedPlayer.captionsOn = false;
                                }
                                YouTubeEmbedPlayer.updateCcButtonLabel();
                            }
                        });
                    }
                });
        // A toggle counts as activity, so the HUD stays up.
        bumpControlsTimeout();
    }

    /** Asks the page for its quality levels, then opens the panel (HUD button or MENU key). */
    private static void requestQualities(final Activity activity, final float dens) {
        WebView wv = asWebView();
        // Without a WebView nothing is asked and no panel or toast appears.
        if (wv == null) return;
        wv.evaluateJavascript("(function(){try{return window.xplayGetQualities?xplayGetQualities():'';}catch(e){return '';}})();",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(final String raw) {
                        MAIN.post(new Runnable() {
                            @Override public void run() {
                                // Opens the quality panel with the raw string, using the outer activity and density.
                                YouTubeEmbedPlayer.showQualityPanel(activity, dens, raw);
                            }
                        });
                    }
                });
    }

    /** Fim do clipe: avança sozinho (volta ao início depois do último); advancing barra fins repetidos. */
    private static void advanceAfterEnd() {
        Activity act = activityFromRoot();
        // The advancing guard makes a second end event inside the 1.5 s window do nothing.
        if (!open || advancing || act == null || queue.isEmpty()) return;
        advancing = true;
        // Wraps to the start: with 3 items, index 2 advances to 0.
        queueIndex = (queueIndex + 1) % queue.size();
        // fromSkip true lets startCurrent cue the next id on the live iframe instead of reloading
        // the page.
        startCurrent(act, true);
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                // Clears the shared advancing flag when this posted task runs.
                YouTubeEmbedPlayer.advancing = false;
            }
        }, 1500L);
    }

    /**
     * Keys shared by the root and the HUD buttons: OK to retry a failed clip, media keys, MENU.
     * Back is left to the activity, whose Back chain (VodCatalogController) calls handleBack.
     */
    private static boolean hudKey(Activity activity, int keyCode, KeyEvent event) {
        // Back and key-up events return false so they pass on unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Every key-down restarts the hide timer, even keys this method does not handle.
        bumpControlsTimeout();
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        // Outside the failed state OK falls through, so the root shows the HUD and a button
        // performs its click.
        if (ok && embedFailed) {
            // "OK para tentar": reloads the same clip from scratch.
            startCurrent(activity, false);
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_NEXT: PlayMusicWebPerf.requestNext(); return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: PlayMusicWebPerf.requestPrevious(); return true;
            // MENU opens the quality panel with the activity's own density.
            case KeyEvent.KEYCODE_MENU: requestQualities(activity, activity.getResources().getDisplayMetrics().density); return true;
            default: return false;
        }
    }

    private static TextView button(final Activity activity, float d, String label, final Runnable action) {
        final TextView b = text(activity, 16f, 0xFFFFFFFF, true);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(d, 20), dp(d, 10), dp(d, 20), dp(d, 10));
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setClickable(true);
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(d, 22));
        bg.setColor(0x33FFFFFF);
        // A transparent stroke of the same width is set up front; focus only changes its color.
        bg.setStroke(dp(d, 2), 0x00000000);
        b.setBackground(bg);
        final int stroke = dp(d, 2);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                // Focused buttons take the FocusTheme fill and outline; unfocused ones go back to
                // translucent white with no visible outline.
                bg.setColor(has ? FocusTheme.FILL : 0x33FFFFFF);
                bg.setStroke(stroke, has ? FocusTheme.FOCUS : 0x00000000);
                if (has) bumpControlsTimeout();
            }
        });
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        b.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (hudKey(activity, keyCode, event)) return true;
                // Only the first key-down clicks, so holding OK does not repeat the action.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    v.performClick();
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(d, 8), dp(d, 4), dp(d, 8), dp(d, 4));
        b.setLayoutParams(lp);
        return b;
    }

    private static void setEnabled(TextView b, boolean on) {
        if (b == null) return;
        // Focus moves to the captions button before a focused button is disabled, e.g. Previous
        // while returning to the first item, so focus is not lost.
        if (!on && b.hasFocus() && btnCc != null) btnCc.requestFocus();
        b.setEnabled(on);
        // A disabled button is also made non-focusable so D-pad navigation skips it.
        b.setFocusable(on);
        b.setAlpha(on ? 1f : 0.4f);
    }

    /**
     * Downloads the thumbnail off the main thread. The view is tagged with the URL first; the
     * bitmap is applied only if the tag still equals that URL when it arrives.
     */
    private static void loadThumb(final ImageView imageView, final String url) {
        if (imageView == null) return;
        // Clearing the image and setting the new tag first makes any late bitmap for an earlier
        // URL fail the tag check; a null or empty URL leaves the view blank.
        imageView.setImageDrawable(null);
        imageView.setTag(url);
        if (url == null || url.isEmpty()) return;
        THUMBS.execute(new Runnable() {
            @Override public void run() {
                Bitmap bmp = null;
                // Download failures leave bmp null, and the posted task then returns without
                // touching the view.
                try { bmp = VodCatalogController.downloadPosterPublic(UiPerfMode.preferMusicThumbUrl(url), 480); } catch (Throwable ignored) { }
                final Bitmap finalBmp = bmp;
                // Posted to the view itself so the bitmap is set on its UI thread.
                imageView.post(new Runnable() {
                    @Override public void run() {
                        if (finalBmp == null)
                            return;
                        // The tag must still equal the loaded URL. If the view was reused for another URL, this bitmap
                        // is dropped.
                        if (!url.equals(String.valueOf(imageView.getTag())))
                            return;
                        try {
                            imageView.setImageBitmap(finalBmp);
                        } catch (Throwable t) {}
                    }
                });
            }
        });
    }

    /** PlayMusicWebPerf's EMBED_BASE: the page's origin must match the origin it passes to the player. */
    private static String embedBase() {
        try {
            // Reads the static field by name, so renaming EMBED_BASE makes this return null.
            java.lang.reflect.Field f = PlayMusicWebPerf.class.getDeclaredField("EMBED_BASE");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (Throwable t) {
            Log.w(TAG, "EMBED_BASE", t);
            return null;
        }
    }

    /** evaluateJavascript answers JSON: "\"on\"" → on, "null" → "". */
    private static String unquote(String raw) {
        // Examples: null and "null" give "", "\"hd720\"" gives hd720, and an unquoted value is
        // only trimmed.
        if (raw == null || "null".equals(raw)) return "";
        String s = raw.trim();
        // A length of at least 2 keeps a lone quote character from being stripped into nothing.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        return s.trim();
    }

    private static TextView text(Activity activity, float sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // Single line with an ellipsis at the end, so long titles never wrap in the HUD.
        t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        // A soft dark shadow keeps the text readable over bright video frames.
        t.setShadowLayer(4f, 0, 1f, 0x99000000);
        return t;
    }

    private static int dp(float density, int dp) {
        // Rounded to the nearest pixel, e.g. 3 dp at density 2.5 is 7.5 and becomes 8.
        return Math.round(dp * density);
    }

    /**
     * JavaScript interface "XPlayYT" of the embed page. Calls arrive on the WebView's bridge
     * thread and are forwarded to PlayMusicWebPerf on the main thread; once the player closed or
     * the WebView was replaced, late calls are dropped.
     */
    private static final class Bridge {
        private void post(final Runnable r) {
            // The WebView is captured on the bridge thread and compared again on the main thread.
            final Object wv = webViewObj;
            MAIN.post(new Runnable() {
                @Override public void run() {
                    // An event from a WebView that ensureOverlay has since replaced, or arriving
                    // after close, is dropped here.
                    if (!open || wv == null || wv != webViewObj) return;
                    try { r.run(); } catch (Throwable t) { Log.w(TAG, "bridge", t); }
                }
            });
        }

        @JavascriptInterface public void onReady() {
            post(new Runnable() { @Override public void run() { PlayMusicWebPerf.onPlayerReady(asWebView()); } });
        }

        @JavascriptInterface public void onCued() {
            post(new Runnable() { @Override public void run() { PlayMusicWebPerf.onVideoCued(); } });
        }

        @JavascriptInterface public void onBuffering() {
            post(new Runnable() { @Override public void run() { PlayMusicWebPerf.onBufferingStart(); } });
        }

        @JavascriptInterface public void onBuffered() {
            post(new Runnable() { @Override public void run() { PlayMusicWebPerf.onBufferingEnd(); } });
        }

        @JavascriptInterface public void onPlaying() {
            post(new Runnable() {
                @Override public void run() {
                    // Flags and the watchdog are cleared before the cover hides, so the watchdog
                    // cannot fire for a clip that has started.
                    playbackStarted = true;
                    embedFailed = false;
                    MAIN.removeCallbacks(FAIL_WATCHDOG);
                    if (brandOverlay != null) brandOverlay.setVisibility(View.GONE);
                    PlayMusicWebPerf.onNativePlaying();
                    // The preferred quality is applied again each time playback starts, and the
                    // label follows it.
                    PlayMusicWebPerf.applyPreferredQuality(asWebView());
                    updateQualityLabel();
                    PlayMusicUiBoost.onClipPlaying();
                }
            });
        }

        @JavascriptInterface public void onPaused() {
            post(new Runnable() { @Override public void run() { PlayMusicWebPerf.onNativePaused(); } });
        }

        @JavascriptInterface public void onEnded() {
            post(new Runnable() {
                @Override public void run() {
                    // PlayMusicWebPerf hears of the end before the queue advances.
                    PlayMusicWebPerf.onNativeEnded();
                    advanceAfterEnd();
                }
            });
        }

        @JavascriptInterface public void onError(final int code) {
            // The page's error code is forwarded unchanged.
            post(new Runnable() { @Override public void run() { PlayMusicWebPerf.onPlaybackError(code); } });
        }
    }
}
