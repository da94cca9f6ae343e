// TODO(issue 10): behaviour
package com.zendavex.br.inject;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Player de fallback em WebView para clipes sem stream direto. PlayMusicWebPerf, PlayMusicUiBoost
 * e VodCatalogController leem campos e métodos estáticos por reflexão, pelo nome: não renomear.
 */
public final class YouTubeEmbedPlayer {
    private YouTubeEmbedPlayer() { }

    public static final class QueueItem {
        public final String videoId;
        public final String title;
        public final String thumbUrl;

        public QueueItem(String videoId, String title, String thumbUrl) {
            this.videoId = videoId;
            this.title = title;
            this.thumbUrl = thumbUrl;
        }

        public boolean isValid() {
            return videoId != null && !videoId.trim().isEmpty();
        }
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public interface OnTrackListener {
        void onTrackChanged(int index, QueueItem item);
    }

    // Estado lido/escrito por PlayMusicWebPerf via reflexão.
    static volatile boolean advancing;
    static volatile boolean captionsAvailable;
    static volatile boolean captionsOn;
    static volatile boolean playbackStarted;
    static volatile boolean openedExternal;
    static volatile boolean embedFailed;
    static volatile String lastVideoId = "";
    static volatile String currentQuality = "";
    static final ArrayList<QueueItem> queue = new ArrayList<>();
    static volatile int queueIndex;
    static Object webViewObj;
    static TextView brandHint;
    static View brandOverlay;

    public static void playQueue(Activity activity, List<QueueItem> items, int startIndex,
            OnClosedListener closeCb, OnTrackListener trackCb) { }

    public static boolean handleBack(Activity activity) { return false; }

    public static boolean isOpen() { return false; }

    private static void showControls(boolean show) { }

    private static void bumpControlsTimeout() { }

    private static Activity activityFromRoot() { return null; }

    private static WebView asWebView() {
        return webViewObj instanceof WebView ? (WebView) webViewObj : null;
    }

    private static void ensureOverlay(Activity activity) { }

    private static void startCurrent(Activity activity, boolean fromSkip) { }

    private static boolean tryLoadById(WebView webView, String videoId) { return false; }

    private static void notifyTrackChanged() { }

    private static void refreshNavButtons() { }

    static void showQualityPanel(Activity activity, float density, String raw) { }

    static void updateCcButtonLabel() { }
}
