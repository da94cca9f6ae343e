package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class VodCatalogController {
    private static volatile int classicBrowseGen;
    private static volatile boolean episodeBrowse;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile boolean playbackActive;
    private static volatile boolean playbackFromSeries;
    private static volatile boolean sectionImmersive;
    private static volatile long suppressExitConfirmUntilMs;
    private static FrameLayout vodRoot;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Tab index Back returns to from side covers. Only 0..5, plus 11 in mode 1, are honored.
     */
    private static volatile int navOriginIdx = 5;
    private static volatile int mode = 0;
    private static volatile String playbackProgressKey = "";
    private static volatile int playbackNextEpisodeId = -1;
    private static volatile int playbackDetailId = -1;
    /**
     * Sources for getSimilarItems. They start empty, so no similar items are returned until these
     * lists are set.
     */
    private static List allVodItems = Collections.emptyList();
    private static List allSeriesItems = Collections.emptyList();
    private static String selectedCatId = "";

    private static void scheduleDeferredBootUi(final Activity act) {
        if (act == null) return;
        // Default wait is 6200 ms, 8500 ms on low-memory, low-end, perf-mode or Fire Stick
        // profiles, and 7000 ms when only constrained. If the profile checks throw, 6200 ms is
        // kept.
        long delay = 6200L;
        try {
            if (UiPerfMode.isLowMemoryProfile() || UiPerfMode.isLowEnd()
                    || UiPerfMode.isUserPerfMode() || UiPerfMode.isFireStickFamily()) {
                delay = 8500L;
            } else if (UiPerfMode.isConstrained()) {
                delay = 7000L;
            }
        } catch (Throwable ignored) {}

        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing()) return;
                try {
                    if (VodCoverLoader.isHeavyPlayback()
                            || LiveZapStabilizer.isChannelSettling()) {
                        // Reposts itself every 900 ms with no retry limit while heavy playback or
                        // channel settling is in progress. The chain ends only when the activity
                        // is finishing.
                        MAIN.postDelayed(this, 900L);
                        return;
                    }
                } catch (Throwable ignored) {}
                try {
                    View headerBar = findByName(act, "headerBar");
                    boolean photoLayout = false;
                    try {
                        photoLayout = HeaderNavStyle.isPhotoLayout(headerBar);
                    } catch (Throwable ignored) {}
                    // With the photo header layout only the Jogos label is prepared. Style
                    // application and focus chain wiring are skipped for it.
                    if (photoLayout) {
                        try { HeaderBootCache.prepareJogosLabel(act); } catch (Throwable ignored) {}
                    } else {
                        try { HeaderNavStyle.apply(act); } catch (Throwable ignored) {}
                    }
                    // These calls are not individually guarded, so a throw here skips the
                    // remaining menu entries and focus steps and is only logged.
                    enlargeProfileIcon(act);
                    try { installHeaderClock(act); } catch (Throwable ignored) {}
                    try { FavoriteTeamController.attach(act); } catch (Throwable ignored) {}
                    ensureMinhaContaMenuEntry(act);
                    ensureFavoriteTeamMenuEntry(act);
                    ensureNetworkProtectionMenuEntry(act);
                    if (!photoLayout) wireHeaderFocusChain(act);
                    if (mode == 0 && shouldStayOnHeaderNav()) {
                        focusInicioButton(act);
                    }
                } catch (Throwable t) {
                    Log.w("XPlayVod", "deferredBootUi", t);
                }
            }
        }, delay);
    }

    /**
     * Opens an 800 ms window in which handleBack consumes Back and the exit dialog is not shown.
     */
    public static void noteOverlayBackConsumed() {
        suppressExitConfirmUntilMs = SystemClock.uptimeMillis() + 800L;
    }

    private static volatile long consumePlaybackBackUntilMs;

    public static boolean handleBack(final Activity act) {
        if (act == null) return false;
        // Both windows run on uptime, so wall-clock changes cannot stretch them. A Back arriving
        // within 600 ms of leaving playback, or within 800 ms of an overlay closing, is swallowed
        // here instead of falling through to catalog navigation or the exit path.
        if (SystemClock.uptimeMillis() < consumePlaybackBackUntilMs) {
            return true;
        }
        if (SystemClock.uptimeMillis() < suppressExitConfirmUntilMs) {
            return true;
        }
        // Voltar recém-consumido pelos Jogos do Dia.
        try {
            if (JogosDoDiaScreen.isJogosBackRecentlyConsumed()) {
                return true;
            }
        } catch (Throwable ignored) {}
        if (hideCatalogKeyboardOverlay(act)) {
            return true;
        }
        try {
            if (JogosDoDiaScreen.handleBack(act)) return true;
        } catch (Throwable ignored) {}
        try {
            if (playMusicHandleBack(act)) return true;
        } catch (Throwable ignored) {}
        try {
            if (RenewOverlayController.isPanelOpen()) {
                RenewOverlayController.handleBackPressed(act);
                noteOverlayBackConsumed();
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            if (WatchHistoryController.handleBack(act)) {
                noteOverlayBackConsumed();
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            if (ProfileHubController.handleBack(act)) {
                noteOverlayBackConsumed();
                return true;
            }
        } catch (Throwable ignored) {}
        try {
            if (VodFilterController.handleBack(act)) return true;
        } catch (Throwable ignored) {}
        try {
            // Resolved by reflection. If the class or method cannot be resolved, or the result is
            // not TRUE, Back continues down the chain.
            Class<?> sp = Class.forName(
                    "com.zendavex.br.inject.SideSearchPanelController");
            Object r = sp.getMethod("handleBack", Activity.class).invoke(null, act);
            if (r instanceof Boolean && (Boolean) r) return true;
        } catch (Throwable ignored) {}
        if (closeBlockingUi(act)) return true;
        // Player: Voltar volta ao Inicio ou fecha o conteúdo.
        if (playbackActive) {
            try {
                // The return-home flag is consumed here, so only the first Back after such
                // playback goes to Inicio.
                if (HomeController.consumeReturnHomeAfterPlayback()) {
                    consumePlaybackBackUntilMs = SystemClock.uptimeMillis() + 600L;
                    abortPendingPlayback(act);
                    playbackFromSeries = false;
                    openInicio(act);
                    return true;
                }
            } catch (Throwable ignored) {}
            consumePlaybackBackUntilMs = SystemClock.uptimeMillis() + 600L;
            exitPlayback(act);
            return true;
        }
        // Detalhe sobreposto ao grid de VODs (hub ou catálogo): Voltar volta ao grid.
        if (VodDetailController.handleBack(act)) {
            try {
                boolean returnHome = mode == 3
                        || HomeController.isVisible()
                        || HomeController.peekReturnHomeAfterDetail()
                        || HomeController.peekReturnHomeAfterPlayback();
                if (returnHome) {
                    try { HomeController.clearReturnHomeFlags(); } catch (Throwable ig) {}
                    openInicio(act);
                    return true;
                }
            } catch (Throwable ignored) {}
            if (StreamingHubController.isBrowseActive()) {
                restoreStreamingClassicBrowse(act);
                return true;
            }
            if (kidsActive()) {
                restoreKidsBrowse(act);
                return true;
            }
            if (isClassicCatalogVisible()) {
                ensureVodCatalogVisible(act);
                setClassicCatalogVisible(true);
                enterImmersiveBrowse(act);
                VodCatalogFocusRestore.schedule(act);
                return true;
            }
            restoreVodHubHome(act);
            return true;
        }
        try {
            if (StreamingHubController.handleBack(act)) return true;
        } catch (Throwable ignored) {}
        try {
            if (VodHubController.handleBack(act)) return true;
        } catch (Throwable ignored) {}
        // Catálogo infantil lateral sobre o grid (modo VOD).
        if (kidsActive()) {
            try {
                if (KidsHomeController.isSuspended()) {
                    restoreKidsBrowse(act);
                    return true;
                }
                if (KidsHomeController.isShowing()) {
                    // The first Back moves focus to nav tab 11. Once the header already has focus,
                    // false lets the caller handle Back itself.
                    if (!isHeaderFocusActive(act)) {
                        focusNavTabStayInSection(act, 11);
                        return true;
                    }
                    return false;
                }
            } catch (Throwable ignored) {}
        }
        // Modo detalhe (faixa de temporadas / lista de episódios): Voltar fecha e mostra catálogo.
        if ((mode == 1 || mode == 2) && episodeBrowse) {
            episodeBrowse = false;
            showCategoryPosters(act, selectedCatId, findCatName(selectedCatId));
            ensureVodCatalogVisible(act);
            enterImmersiveBrowse(act);
            VodCatalogFocusRestore.schedule(act);
            return true;
        }
        // Grade de canais aberta a partir do player: Voltar volta ao fullscreen.
        if ((mode == 0 || isLivePlayerFullscreen(act))
                && (liveGridFromPlayerOk || LiveQuickGrid.isActive())
                && isLiveGridLikelyVisible(act)) {
            liveGridFromPlayerOk = false;
            hideChannelGridToFullscreen(act);
            enterPlaybackFullscreen(act);
            try { LiveBrowsePreviewFit.onFullscreen(act); } catch (Throwable ignored) {}
            return true;
        }

        // Live fullscreen aberto a partir do Home: Voltar restaura o Home.
        try {
            if (HomeController.peekReturnHomeAfterLiveFs()
                    && (isLivePlayerFullscreen(act) || mode == 0)
                    && !isLiveGridLikelyVisible(act)
                    && !LiveQuickGrid.isActive()) {
                consumePlaybackBackUntilMs = SystemClock.uptimeMillis() + 600L;
                restoreHomeFromLiveFullscreen(act);
                return true;
            }
        } catch (Throwable ignored) {}
        // Fullscreen do mini player de browse → volta ao browse.
        try {
            if (LiveBrowseMiniPlayer.backFromFullscreenToBrowse(act)) return true;
        } catch (Throwable ignored) {}
        if (mode == 1 || mode == 2) {
            // Catálogo clássico visível: volta ao hub de Filmes/Séries.
            boolean vodBrowseShown = false;
            try {
                View cg = vodRoot != null ? vodRoot.findViewWithTag("xplay_vod_classic") : null;
                vodBrowseShown = cg != null && cg.getVisibility() == View.VISIBLE;
                if (vodBrowseShown && kidsActive()) {
                    if (!isHeaderFocusActive(act)) {
                        focusNavTabStayInSection(act, 11);
                        return true;
                    }
                    return false;
                }
                if (vodBrowseShown) {
                    classicBrowseGen++;
                    setClassicCatalogVisible(false);
                    sectionImmersive = false;
                    try { HomeController.hide(act); } catch (Throwable ig) {}
                    // Browse do Streaming: volta ao Inicio.
                    if (StreamingHubController.isBrowseActive()) {
                        try {
                            StreamingHubController.clearBrowse();
                            StreamingHubController.hide();
                        } catch (Throwable ig) {}
                        openInicio(act);
                        return true;
                    }
                    try { VodHubController.show(act, mode == 1); } catch (Throwable ig) {}
                    keepHeaderForBrowse(act);
                    try {
                        View first = VodHubController.firstFocusable();
                        // Falls back to the section tab when the hub has no focusable view or
                        // refuses focus.
                        if (first == null || !first.requestFocus()) {
                            focusNavTabStayInSection(act, mode == 2 ? 4 : 3);
                        }
                    } catch (Throwable ignored) {
                        focusNavTabStayInSection(act, mode == 2 ? 4 : 3);
                    }
                    return true;
                }
            } catch (Throwable ignored) {}
            try {
                if (StreamingHubController.isShowing()) {
                    if (!isHeaderFocusActive(act)) {
                        focusNavTabStayInSection(act, 2);
                        return true;
                    }
                    return false;
                }
                if (VodHubController.isShowing()) {
                    if (!isHeaderFocusActive(act)) {
                        focusNavTabStayInSection(act, mode == 2 ? 4 : 3);
                        return true;
                    }
                    return false;
                }
            } catch (Throwable ignored) {}
            try { VodHubController.hide(); } catch (Throwable ignored) {}
            try {
                StreamingHubController.hide();
                StreamingHubController.clearBrowse();
            } catch (Throwable ignored) {}
            // Capas laterais (Streaming/Filmes/Series/Kids): Voltar volta ao menu principal
            // com o ícone da aba de origem focado. Sem popup de sair.
            int navOrigin = navOriginIdx;
            // Origin 11 reopens the kids catalog only in mode 1. In mode 2 it takes the fallback
            // below.
            if (navOrigin == 11 && mode == 1) {
                openKids(act);
                focusNavTabStayInSection(act, 11);
                return true;
            }
            // Any origin outside 0..5, such as 11 outside mode 1, falls back to the tab of the
            // current mode: 4 for mode 2, otherwise 3. Origins 0, 1 and 5 reach
            // returnToMainWithNavFocus.
            if (navOrigin < 0 || navOrigin > 5) {
                // Fallback genérico: usa o modo ao qual a capa pertencia (Filmes ou Series).
                navOrigin = (mode == 2) ? 4 : 3;
            }
            if (navOrigin == 2) {
                openStreaming(act);
                focusNavTabStayInSection(act, 2);
                return true;
            } else if (navOrigin == 3) {
                openFilmes(act);
                focusNavTabStayInSection(act, 3);
                return true;
            } else if (navOrigin == 4) {
                openSeries(act);
                focusNavTabStayInSection(act, 4);
                return true;
            }
            returnToMainWithNavFocus(act, navOrigin);
            return true;
        }
        // Live sem grade visível: volta ao browse de canais, exceto playback vindo dos Jogos.
        try {
            // Restores live browse only when the section is immersive or the player is fullscreen,
            // and never for playback started from the Jogos screens.
            if ((mode == 0 || isLivePlayerFullscreen(act))
                    && !isLiveGridLikelyVisible(act)
                    && !LiveQuickGrid.isActive()
                    && (sectionImmersive || isLivePlayerFullscreen(act))) {
                boolean fromJogos;
                try {
                    fromJogos = JogosDoDiaScreen.isFullscreenPlayback()
                            || JogosLivePlay.isPlayingFromJogos();
                } catch (Throwable ignored) {
                    fromJogos = false;
                }
                if (!fromJogos && restoreLiveBrowseFromFullscreen(act)) return true;
            }
        } catch (Throwable ignored) {}
        if ((mode == 0 || isLivePlayerFullscreen(act))
                && !isLiveGridLikelyVisible(act)
                && !LiveQuickGrid.isActive()) {
            // Same restore without the immersive requirement. If the Jogos checks throw, the
            // restore is attempted anyway.
            try {
                if (!JogosDoDiaScreen.isFullscreenPlayback()
                        && !JogosLivePlay.isPlayingFromJogos()
                        && restoreLiveBrowseFromFullscreen(act)) {
                    return true;
                }
            } catch (Throwable t) {
                if (restoreLiveBrowseFromFullscreen(act)) return true;
            }
        }
        if (revealHeaderIfImmersive(act)) return true;
        // In mode 0 with the grid or header in view, false hands Back to the caller.
        if ((mode == 0) && !isLivePlayerFullscreen(act)
                && (isLiveGridLikelyVisible(act)
                        || isLiveGridVisible(act)
                        || isHeaderFocusActive(act))) {
            return false;
        }
        // Home visível: Voltar só consome o retorno a partir dos canais.
        try {
            if (mode == 3 && HomeController.isVisible()) {
                if (HomeController.consumeBackFromChannels()) {
                    return true;
                }
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            if (StreamingHubController.isShowing()
                    || VodHubController.isShowing()) {
                return false;
            }
        } catch (Throwable ignored) {}
        // Live fullscreen sem grade: Voltar restaura o Home.
        if (isLivePlayerFullscreen(act) && !isLiveGridLikelyVisible(act)) {
            // Origin is reset to 5 before the Home is restored from live fullscreen.
            setNavOrigin(5);
            restoreHomeFromLiveFullscreen(act);
            return true;
        }
        // Modes 0 and 5 are never consumed here. Mode 4 leaves the Jogos overlay and refocuses nav
        // tab 1.
        if (mode == 0) return false;
        if (mode == 5) return false;
        if (mode == 4) {
            try { JogosDoDiaScreen.leaveOverlay(act, true); } catch (Throwable ignored) {}
            returnToMainWithNavFocus(act, 1);
            return true;
        }
        return false;
    }

    public static boolean requestExitOrNavigate(final Activity act) {
        // Returns false whenever Back was consumed by navigation. True means the caller may go on
        // to exit handling.
        if (handleBack(act)) return false;
        return SystemClock.uptimeMillis() >= suppressExitConfirmUntilMs;
    }

    public static void showExitConfirm(final Activity act) {
        if (act == null) return;
        // Inside the suppression window no exit dialog is shown. The dialog is a declared method
        // of MainActivity invoked reflectively on act. If act is not that class, the throw is
        // swallowed and nothing shows.
        if (SystemClock.uptimeMillis() < suppressExitConfirmUntilMs) return;
        try {
            Method m = Class.forName("com.zendavex.br.ui.MainActivity")
                    .getDeclaredMethod("showExitDialog");
            m.setAccessible(true);
            m.invoke(act);
        } catch (Throwable ignored) {}
    }

    public static String getPlaybackProgressKey() { return playbackProgressKey; }
    public static int getPlaybackNextEpisodeId() { return playbackNextEpisodeId; }
    public static int getPlaybackDetailId() { return playbackDetailId; }

    // ── cache extensão episódio (id → ext) ──
    private static final ConcurrentHashMap<Integer, String> episodeExt = new ConcurrentHashMap<Integer, String>();
    private static final ConcurrentHashMap<Integer, String> movieExt = new ConcurrentHashMap<Integer, String>();
    private static final ConcurrentHashMap<String, Bitmap> posterCache = new ConcurrentHashMap<String, Bitmap>();

    public static void cacheEpisodeExt(int episodeId, String ext) {
        // Ids at or below 0 and blank extensions are ignored. Dots are stripped, so ".mp4" is
        // stored as "mp4".
        if (episodeId <= 0 || ext == null || ext.trim().isEmpty()) return;
        episodeExt.put(episodeId, ext.replace(".", ""));
    }

    public static void cacheMovieExt(int movieId, String ext) {
        if (movieId <= 0 || ext == null || ext.trim().isEmpty()) return;
        movieExt.put(movieId, ext.replace(".", ""));
    }

    public static String posterUrlOf(Object vodItem) {
        return posterUrlOf(null, vodItem);
    }

    public static String posterUrlOf(Activity act, Object vodItem) {
        if (vodItem == null) return null;
        String server = serverBaseFrom(act);
        String[] names = {"getStreamIcon", "getCover", "getMovieImage", "getIcon"};
        // Getters are tried in this order and the first that normalizes to a url wins. A getter
        // the item lacks throws and is skipped.
        for (String n : names) {
            try {
                Object v = vodItem.getClass().getMethod(n).invoke(vodItem);
                String url = normalizePosterUrl(v != null ? String.valueOf(v) : null, server);
                if (url != null) return url;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    public static String normalizePosterUrl(String raw) {
        return normalizePosterUrl(raw, null);
    }

    public static String normalizePosterUrl(String raw, String server) {
        if (raw == null) return null;
        String u = raw.trim();
        if (u.isEmpty() || "null".equalsIgnoreCase(u)) return null;
        // Protocol-relative and www-prefixed values get https. Absolute http(s) urls are returned
        // unchanged.
        if (u.startsWith("//")) u = "https:" + u;
        else if (u.startsWith("www.")) u = "https://" + u;
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        // Relative paths need a server base, otherwise null. With base "S//", "/p/a.jpg" becomes
        // "S/p/a.jpg" and "p/a.jpg" becomes "S/p/a.jpg".
        if (server == null || server.isEmpty()) return null;
        String base = server.replaceAll("/+$", "");
        if (u.startsWith("/")) return base + u;
        return base + "/" + u.replaceAll("^/+", "");
    }

    public static String serverBaseFrom(Activity act) {
        if (act == null) return null;
        try {
            Object prefs = newPrefs(act);
            Object sess = readSession(act, prefs);
            if (sess != null) {
                Object base = sess.getClass().getMethod("getServerBase").invoke(sess);
                if (base != null) {
                    String s = String.valueOf(base).trim();
                    if (!s.isEmpty() && !"http://localhost".equalsIgnoreCase(s)) {
                        return s.replaceAll("/+$", "");
                    }
                }
            }
            // If prefs is null this throws and the method returns null.
            Object dns = prefs.getClass().getMethod("getServerDns").invoke(prefs);
            if (dns != null) {
                String s = String.valueOf(dns).trim();
                if (!s.isEmpty()) return s.replaceAll("/+$", "");
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public static Bitmap downloadPosterPublic(String url, int maxDim) {
        return downloadPoster(url, maxDim, true);
    }

    private static Bitmap downloadPoster(String raw, int maxDim) {
        return downloadPoster(raw, maxDim, true);
    }

    private static Bitmap downloadPoster(String raw, int maxDim, boolean cacheInMemory) {
        String url = normalizePosterUrl(raw);
        if (url == null) return null;
        Bitmap cached = posterCache.get(url);
        // Recycled bitmaps cannot be drawn, so they are treated as a miss and reloaded from disk.
        if (cached != null && !cached.isRecycled()) return cached;
        try {
            // Cache em disco.
            Bitmap fromDisk = PosterDiskCache.load(url, maxDim);
            // Sem /w185/ em disco: tenta w342 e depois original.
            if (fromDisk == null && url != null && url.contains("/w185/")) {
                fromDisk = PosterDiskCache.load(url.replace("/w185/", "/w342/"), maxDim);
                if (fromDisk == null) fromDisk = PosterDiskCache.load(url.replace("/w185/", "/original/"), maxDim);
            }
            if (fromDisk != null && cacheInMemory) {
                putPosterCache(url, fromDisk);
            }
            return fromDisk;
        } catch (Throwable t) {
            Log.w("XPlayVod", "poster fail url=" + url + " err=" + t.getMessage());
            return null;
        }
    }

    public static List getSimilarItems(Object movie, boolean isSeries, int maxCount) {
        ArrayList similar = new ArrayList();
        if (movie == null || maxCount <= 0) return similar;
        if (!isSeries && (kidsActive() || isKidsCatId(categoryIdOf(movie)))) {
            return kidsSimilarItems(movie, maxCount);
        }
        List source = isSeries ? allSeriesItems : allVodItems;
        if (source == null || source.isEmpty()) return similar;

        // Adult candidates are allowed only when the reference item is itself adult. The same
        // filter applies in both passes.
        boolean allowAdult = isAdultCatalogItem(movie, isSeries);
        String category = null;
        // Stays 0 if reflection fails, so candidates whose stream id is 0 are then skipped as if
        // they were the item itself.
        int streamId = 0;
        try {
            Object categoryValue = movie.getClass().getMethod("getCategoryId").invoke(movie);
            if (categoryValue != null) category = String.valueOf(categoryValue);
            streamId = ((Integer) movie.getClass().getMethod("getStreamId").invoke(movie)).intValue();
        } catch (Throwable ignored) {}

        int checked = 0;
        // Each pass scans at most 480 source entries, however long the list is. The first pass
        // keeps only items in the same category and skips the item itself by stream id.
        for (int i = 0; i < source.size() && similar.size() < maxCount && checked < 480; i++) {
            checked++;
            Object candidate = source.get(i);
            if (!allowAdult && isAdultCatalogItem(candidate, isSeries)) continue;
            try {
                int candidateStreamId = ((Integer) candidate.getClass().getMethod("getStreamId")
                        .invoke(candidate)).intValue();
                if (candidateStreamId == streamId) continue;
                if (category != null && !category.isEmpty()) {
                    Object candidateCategoryValue = candidate.getClass().getMethod("getCategoryId")
                            .invoke(candidate);
                    String candidateCategory = candidateCategoryValue != null
                            ? String.valueOf(candidateCategoryValue) : null;
                    if (candidateCategory == null || !category.equals(candidateCategory)) continue;
                }
                similar.add(candidate);
            } catch (Throwable ignored) {}
        }

        // If the category pass found fewer than min(maxCount, 8), a second pass tops up with any
        // other item, ignoring category. For example, maxCount 20 with 5 found refills up to 20,
        // and maxCount 3 with 2 found also refills.
        if (similar.size() < Math.min(maxCount, 8)) {
            checked = 0;
            for (int i = 0; i < source.size() && similar.size() < maxCount && checked < 480; i++) {
                checked++;
                Object candidate = source.get(i);
                if (!allowAdult && isAdultCatalogItem(candidate, isSeries)) continue;
                try {
                    int candidateStreamId = ((Integer) candidate.getClass().getMethod("getStreamId")
                            .invoke(candidate)).intValue();
                    // contains() prevents duplicates from the first pass. It compares with the
                    // item's equals.
                    if (candidateStreamId != streamId && !similar.contains(candidate)) {
                        similar.add(candidate);
                    }
                } catch (Throwable ignored) {}
            }
        }
        return similar;
    }
}
