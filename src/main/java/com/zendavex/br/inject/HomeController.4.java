package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

/**
 * Home com pré-visualização do último canal assistido.
 */
public final class HomeController {
    /**
     * -1 means no channel click is armed.
     */
    private static volatile int channelClickArmId = -1;

    private static Object previewStream;
    private static int previewStreamId;
    private static FrameLayout homeRoot;
    private static LinearLayout moviesGrid;
    private static FrameLayout livePreviewFrame;
    private static FrameLayout livePreviewHost;
    private static int fixedPreviewW;
    private static int fixedPreviewH;
    private static TextView liveBadge;
    private static TextView liveChannelName;
    private static LinearLayout channelsRow;
    private static String selectedLiveCategoryId;
    private static volatile String pendingPrefetchCatId;
    private static volatile int homeLogoWarmGen;
    /**
     * Every posted callback runs on the main thread, where the views are touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable releaseHomeHeavyPlayback = new Runnable() {
        @Override public void run() {
            try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) { }
        }
    };
    private static volatile int attachPreviewGen;
    private static volatile int attachPreviewRetryLeft;
    public static void attachLivePreview(final Activity activity) {
        if (activity == null || livePreviewFrame == null) return;
        if (!isVisible()) return;
        // Each call bumps the generation. Runnables posted by an earlier call compare their
        // captured value and return early, so only the latest attach acts.
        final int gen = ++attachPreviewGen;
        try {
            View pv = findByName(activity, "playerView");
            if (pv != null) {
                pv.setVisibility(View.VISIBLE);
                pv.setAlpha(1f);
            }
        } catch (Throwable ignored) { }
        try {
            // A width of 8 px or less means the frame has not been laid out yet. Forcing an exact
            // measure and layout at the fixed size gives the fit step real dimensions to work
            // with.
            if (livePreviewFrame.getWidth() <= 8 && fixedPreviewW > 0) {
                livePreviewFrame.measure(
                    View.MeasureSpec.makeMeasureSpec(fixedPreviewW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fixedPreviewH, View.MeasureSpec.EXACTLY));
                livePreviewFrame.layout(0, 0, fixedPreviewW, fixedPreviewH);
            }
        } catch (Throwable ignored) { }
        try { LiveBrowsePreviewFit.fitToHomePreview(activity, livePreviewFrame); } catch (Throwable ignored) { }
        Object preview = resolveLastWatchedStream(activity);
        if (preview != null) {
            attachPreviewRetryLeft = 0;
            // Playback is restarted only when the same live stream is not already buffering or
            // ready.
            playInHomePreview(activity, preview, !isSameLivePlaying(activity, preview));
        } else if (previewStreamId <= 0) {
            scheduleAttachPreviewRetry(activity, gen);
        }
        // Runs after the current layout pass. If playerView already sits inside the preview frame,
        // only the surface is relinked and not refitted.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (gen != attachPreviewGen || activity.isFinishing() || !isVisible()) return;
                if (livePreviewFrame == null) return;
                View pv = findByName(activity, "playerView");
                if (pv != null && pv.getParent() == livePreviewFrame) {
                    try { LiveBrowsePreviewFit.relinkHomePreviewSurface(activity); } catch (Throwable ignored) { }
                    return;
                }
                try {
                    LiveBrowsePreviewFit.fitToHomePreview(activity, livePreviewFrame);
                    LiveBrowsePreviewFit.relinkHomePreviewSurface(activity);
                } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * Retry budget is 8 attempts, refilled only once it has run out. The count left before each
     * attempt sets its delay: 8, 7 and 6 wait 400 ms, 5, 4 and 3 wait 900 ms, and 2 and 1 wait
     * 1600 ms. That is about 7.1 s in total before giving up.
     */
    private static void scheduleAttachPreviewRetry(final Activity activity, final int gen) {
        if (activity == null) return;
        if (attachPreviewRetryLeft <= 0) attachPreviewRetryLeft = 8;
        final int left = attachPreviewRetryLeft;
        if (left <= 0) return;
        attachPreviewRetryLeft = left - 1;
        long delay;
        if (left >= 6) delay = 400;
        else if (left >= 3) delay = 900;
        else delay = 1600;
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (gen != attachPreviewGen || activity.isFinishing() || !isVisible()) return;
                // Stop retrying if a preview was attached in the meantime.
                if (previewStreamId > 0 && previewStream != null) return;
                Object p = resolveLastWatchedStream(activity);
                if (p != null) {
                    attachPreviewRetryLeft = 0;
                    playInHomePreview(activity, p, true);
                } else if (attachPreviewRetryLeft > 0) {
                    scheduleAttachPreviewRetry(activity, gen);
                }
            }
        }, delay);
    }

    public static boolean hasLivePreviewStream() {
        return previewStreamId > 0 && previewStream != null;
    }

    public static int previewStreamId() {
        return previewStreamId;
    }

    /**
     * Also accepts the activity's currentStream with the same id, provided it is actively playing
     * or LiveZapStabilizer reports stable playback.
     */
    public static boolean isPreviewPlayingStream(Activity activity, Object stream) {
        if (activity == null || stream == null) return false;
        int sid = streamIdOf(stream);
        if (sid <= 0) return false;
        if (sid == previewStreamId && isSameLivePlaying(activity, stream)) return true;
        try {
            java.lang.reflect.Field cf = activity.getClass().getDeclaredField("currentStream");
            cf.setAccessible(true);
            Object cur = cf.get(activity);
            if (cur != null && streamIdOf(cur) == sid) {
                if (isSameLivePlaying(activity, stream) || LiveZapStabilizer.isLivePlaybackStable(activity)) {
                    return true;
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * True only if the id equals previewStreamId, the activity's currentStream has the same id,
     * and the player is buffering or ready. Any reflection failure gives false.
     */
    private static boolean isSameLivePlaying(Activity activity, Object stream) {
        if (activity == null || stream == null) return false;
        int sid = streamIdOf(stream);
        if (sid <= 0 || sid != previewStreamId) return false;
        try {
            java.lang.reflect.Field cf = activity.getClass().getDeclaredField("currentStream");
            cf.setAccessible(true);
            Object cur = cf.get(activity);
            if (cur == null) return false;
            if (streamIdOf(cur) != sid) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            java.lang.reflect.Field hf = activity.getClass().getDeclaredField("playerHolder");
            hf.setAccessible(true);
            Object holder = hf.get(activity);
            if (holder == null) return false;
            // Sem getPlayer(), o próprio holder é consultado.
            Object player = holder;
            try {
                player = holder.getClass().getMethod("getPlayer").invoke(holder);
            } catch (Throwable ignored) { }
            if (player == null) return false;
            Object st = player.getClass().getMethod("getPlaybackState").invoke(player);
            int state = st instanceof Integer ? ((Integer) st).intValue() : -1;
            // 2 = buffering, 3 = ready
            return state == 3 || state == 2;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Resolution order: the catalog controller, then up to 3 recent ids, then the activity's
     * currentStream if it is not adult-blocked and still in the catalog, and finally a random
     * channel.
     */
    private static Object resolveLastWatchedStream(Activity activity) {
        try {
            Object m = VodCatalogController.resolveLastLiveStreamPublic(activity);
            if (m != null) return m;
        } catch (Throwable ignored) { }
        List<Integer> recent = loadRecentLiveIds(activity, 3);
        if (recent != null) {
            for (int i = 0; i < recent.size(); i++) {
                Object m = findLiveStreamById(activity, recent.get(i).intValue());
                if (m != null) return m;
            }
        }
        try {
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            Object m = f.get(activity);
            if (m != null) {
                int sid = streamIdOf(m);
                if (sid > 0 && !isFeaturedAdultBlocked(activity, sid, m) && findLiveStreamById(activity, sid) != null) {
                    return m;
                }
            }
        } catch (Throwable ignored) { }
        // Fallback: canal aleatório do catálogo live.
        return pickRandomWorkingLiveStream(activity);
    }

    /**
     * Escolhe um canal aleatório que funcione.
     * 1) Tenta os IDs da seed em ordem embaralhada e retorna o primeiro encontrado.
     * 2) Fallback: lista todos os streams live e escolhe um não-adulto ao acaso.
     */
    private static Object pickRandomWorkingLiveStream(Activity activity) {
        if (activity == null) return null;
        try {
            List streams = listLiveStreams(activity);
            if (streams == null || streams.isEmpty()) return null;
            // Seed ids are shuffled before trying, so the same channel is not always picked first.
            List<Integer> seedIds = seedFeaturedLiveIds(activity, 12, false);

            if (seedIds != null && !seedIds.isEmpty()) {
                // Embaralha seedIds para não favorecer sempre o mesmo canal.
                try { java.util.Collections.shuffle(seedIds); } catch (Throwable ignored2) { }
                // Tenta cada ID do seed até encontrar um funcionando (não-null).
                for (int i = 0; i < seedIds.size(); i++) {
                    // The already loaded list is checked first, and a lookup by id is used only
                    // when the list lacks the id.
                    Object found = streamFromList(streams, seedIds.get(i).intValue());
                    if (found == null) {
                        found = findLiveStreamById(activity, seedIds.get(i).intValue());
                    }
                    if (found != null) return found;
                }
            }

            // Fallback: lista live completa, filtra adult, shuffle, retorna o primeiro.
            java.util.ArrayList<Object> eligible = new java.util.ArrayList<Object>();
            for (int i = 0; i < streams.size(); i++) {
                Object s = streams.get(i);
                if (s == null) continue;
                int sid = streamIdOf(s);
                if (sid <= 0) continue;
                if (isFeaturedAdultBlocked(activity, sid, s)) continue;
                eligible.add(s);
            }
            if (!eligible.isEmpty()) {
                try { java.util.Collections.shuffle(eligible); } catch (Throwable ignored) { }
                return eligible.get(0);
            }
        } catch (Throwable ignored) { }
        return null;
    }

    private static Object streamFromList(List streams, int sid) {
        if (streams == null || sid <= 0) return null;
        for (int i = 0; i < streams.size(); i++) {
            Object s = streams.get(i);
            if (s == null) continue;
            if (streamIdOf(s) == sid) return s;
        }
        return null;
    }
    /** Salva último canal; quando vier de categoria, também guarda categoryId para não cair só em ALL. */
    private static void persistLastLiveChannel(Activity activity, Object stream) {
        if (activity == null || stream == null) return;
        int sid = streamIdOf(stream);
        if (sid <= 0) return;
        try {
            // Adult-blocked channels are never persisted. If the check itself throws, persisting
            // continues.
            if (isFeaturedAdultBlocked(activity, sid, stream)) return;
        } catch (Throwable ignored) { }
        try {
            Object prefs = newPrefs(activity);
            if (prefs == null) return;
            String cat = null;
            try {
                if (selectedLiveCategoryId != null && !selectedLiveCategoryId.isEmpty()) {
                    cat = selectedLiveCategoryId;
                }
            } catch (Throwable ignored2) { }
            if (cat == null || cat.isEmpty()) {
                try {
                    Object c = stream.getClass().getMethod("getCategoryId").invoke(stream);
                    if (c != null) cat = String.valueOf(c);
                } catch (Throwable ignored2) { }
            }
            // Category precedence is the currently selected category, then the stream's own
            // category id, then "__ALL__".
            if (cat == null || cat.isEmpty()) cat = "__ALL__";
            Object sidBox = Integer.valueOf(sid);
            try {
                prefs.getClass().getMethod("saveLastSelection", String.class, Integer.class)
                    .invoke(prefs, cat, sidBox);
            } catch (Throwable ignored3) { }
            try {
                prefs.getClass().getMethod("addRecentStreamId", int.class)
                    .invoke(prefs, Integer.valueOf(sid));
            } catch (Throwable ignored3) { }
        } catch (Throwable t) {
            Log.w("XPlayHome", "persistLastLiveChannel", t);
        }
    }

    private static void playInHomePreview(final Activity host, Object preview, boolean forceRestart) {
        if (host == null || preview == null) return;
        if (!isVisible()) return;
        int sid = streamIdOf(preview);
        // Without forceRestart, the same id with a stream already set only refreshes the name and
        // badge.
        if (!forceRestart && sid > 0 && sid == previewStreamId && previewStream != null) {
            updateLiveChrome(preview);
            return;
        }
        // Even when forced, a restart is skipped if the player is already buffering or ready on
        // this id. This avoids a visible glitch.
        if (sid > 0 && sid == previewStreamId && isSameLivePlaying(host, preview)) {
            updateLiveChrome(preview);
            return;
        }
        // State is updated before playStream, so isSameLivePlaying and later checks compare
        // against the new id.
        previewStream = preview;
        previewStreamId = sid;
        updateLiveChrome(preview);
        // Heavy-playback mode stays on for 2800 ms after the last start. Removing the pending
        // release first means repeated starts extend the window instead of ending it early.
        try { VodCoverLoader.setHeavyPlayback(true); } catch (Throwable ignored) { }
        MAIN.removeCallbacks(releaseHomeHeavyPlayback);
        MAIN.postDelayed(releaseHomeHeavyPlayback, 2800L);
        try {
            View pv = findByName(host, "playerView");
            if (livePreviewFrame != null && (pv == null || pv.getParent() != livePreviewFrame)) {
                LiveBrowsePreviewFit.fitToHomePreview(host, livePreviewFrame);
            }
        } catch (Throwable ignored) { }
        try {
            // The lookup uses the exact runtime class of the stream, so the parameter type must
            // match it. If that fails, a static variant taking the host as its first argument is
            // tried.
            java.lang.reflect.Method m = host.getClass().getDeclaredMethod("playStream", preview.getClass(), boolean.class);
            m.setAccessible(true);
            m.invoke(host, preview, Boolean.FALSE);
        } catch (Throwable e) {
            try {
                java.lang.reflect.Method m = host.getClass().getDeclaredMethod("access$playStream", host.getClass(), preview.getClass(), boolean.class);
                m.setAccessible(true);
                m.invoke(null, host, preview, Boolean.FALSE);
            } catch (Throwable t) {
                Log.w("XPlayHome", "playInHomePreview", t);
            }
        }
        // The surface is relinked twice, on the next loop turn and again 160 ms later, to catch a
        // surface created after the view is reparented.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (host == null || host.isFinishing() || !isVisible()) return;
                try { LiveBrowsePreviewFit.relinkHomePreviewSurface(host); } catch (Throwable ignored) { }
            }
        });
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (host == null || host.isFinishing() || !isVisible()) return;
                try { LiveBrowsePreviewFit.relinkHomePreviewSurface(host); } catch (Throwable ignored) { }
            }
        }, 160L);
    }
    private static void updateLiveChrome(Object stream) {
        try {
            if (liveChannelName != null) liveChannelName.setText(safeName(stream));
            if (liveBadge != null) liveBadge.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) { }
    }

    /** Dá foco à pré-visualização ao vivo. */
    public static boolean focusLivePreview() {
        // Only a visible host can take focus. Focusable is set first because requestFocus does
        // nothing on a non-focusable view.
        if (livePreviewHost == null || livePreviewHost.getVisibility() != View.VISIBLE) return false;
        try {
            livePreviewHost.setFocusable(true);
            livePreviewHost.requestFocus();
            // hasFocus also counts focus that landed on a descendant.
            return livePreviewHost.isFocused() || livePreviewHost.hasFocus();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Dá foco ao primeiro tile focável da fileira de canais. */
    public static boolean focusLastChannelTile() {
        if (channelsRow == null) return false;
        View tile = firstFocusableChild(channelsRow);
        if (tile == null) return false;
        try {
            tile.requestFocus();
            return tile.isFocused() || tile.hasFocus();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Esconde o chrome de canais legado. */
    private static void hideChannelChrome(Activity activity) {
        if (activity == null) return;
        try {
            // Views are looked up by resource name, and names absent from the layout are skipped.
            String[] ids = new String[]{
                "categoriesPanel", "channelsPanel", "categoryList", "channelList",
                "previewColumn", "previewFrame", "epgPanel", "infoPanel",
                "epgLayout", "epgLiveDot", "txtEpgLive", "txtEpgChannel", "txtEpgNow", "txtEpgNext",
                "gaugesPanel", "bannerContainer",
                "bufferSpinner", "bufferSpinnerCorner", "mainProgress"
            };
            for (int i = 0; i < ids.length; i++) {
                View v = findByName(activity, ids[i]);
                if (v != null) v.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) { }
        try { hideFullscreenLiveOverlay(activity); } catch (Throwable ignored) { }
    }

    /**
     * Esconde a OSD fullscreen do OverlayController desta Activity, incluindo barra e painel de
     * programação.
     */
    private static void hideFullscreenLiveOverlay(Activity activity) {
        if (activity == null) return;
        try {
            // Each step is wrapped separately, so if one field or method is missing the rest is
            // still hidden.
            Class<?> ocCls = Class.forName("com.zendavex.br.inject.OverlayController");
            java.lang.reflect.Field instances = ocCls.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            Object map = instances.get(null);
            if (!(map instanceof java.util.Map)) return;
            Object oc = ((java.util.Map) map).get(activity);
            if (oc == null) return;
            try {
                java.lang.reflect.Method hide = ocCls.getDeclaredMethod("hide");
                hide.setAccessible(true);
                hide.invoke(oc);
            } catch (Throwable ignored) { }
            String[] inner = new String[]{"bar", "schedulePanel"};
            for (int i = 0; i < inner.length; i++) {
                try {
                    java.lang.reflect.Field f = ocCls.getDeclaredField(inner[i]);
                    f.setAccessible(true);
                    Object ui = f.get(oc);
                    if (ui instanceof View) ((View) ui).setVisibility(View.GONE);
                } catch (Throwable ignored) { }
            }
            try {
                java.lang.reflect.Field vis = ocCls.getDeclaredField("scheduleVisible");
                vis.setAccessible(true);
                vis.setBoolean(oc, false);
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }
    }

    /** Home já montada com grid preenchido e tiles de canais reais. */
    public static boolean isWarm() {
        try {
            return homeRoot != null && moviesGrid != null && moviesGrid.getChildCount() > 0
                && hasRealChannelTiles();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Indica se a home precisa de um bind completo. */
    private static boolean needsDashboardBind() {
        try {
            if (homeRoot == null || moviesGrid == null || channelsRow == null) return true;
            if (moviesGrid.getChildCount() <= 0) return true;
            return !hasRealChannelTiles();
        } catch (Throwable t) {
            return true;
        }
    }

    private static boolean hasRealChannelTiles() {
        try {
            if (channelsRow == null || channelsRow.getChildCount() <= 0) return false;
            for (int i = 0; i < channelsRow.getChildCount(); i++) {
                // Only clickable children count as real tiles.
                View tile = channelsRow.getChildAt(i);
                if (tile != null && tile.isClickable()) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void releaseForLogout() {
        try {
            if (homeRoot != null) homeRoot.setVisibility(View.GONE);
        } catch (Throwable ignored) { }
        homeRoot = null;
    }

    public static void hide() {
        if (homeRoot != null) homeRoot.setVisibility(View.GONE);
        // -1 means no channel click is armed, so leaving the home disarms any pending one.
        channelClickArmId = -1;
    }
    /** Fecha a home e libera a pré-visualização. */
    public static void hide(Activity activity) {
        hide(activity, false);
    }

    /** Sai da home; com finishing=false também libera a pré-visualização. */
    public static void hide(Activity activity, boolean finishing) {
        hide();
        // Bumping the generation lets logo warm-up work that captured the old value see it is
        // stale.
        try { homeLogoWarmGen++; } catch (Throwable ignored0) { }
        try {
            pendingPrefetchCatId = null;
            MAIN.removeCallbacks(debouncedCatLogoPrefetch);
        } catch (Throwable ignored0) { }
        try { MAIN.removeCallbacks(releaseHomeHeavyPlayback); } catch (Throwable ignored) { }
        // Heavy playback is cleared immediately rather than waiting for the 2800 ms release.
        try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) { }
        if (activity == null) return;
        try {
            // homeRoot is found again by tag, so hiding still works after releaseForLogout cleared
            // the reference.
            View root = activity.getWindow().getDecorView()
                .findViewWithTag("xplay_home_root_v14");
            if (root != null) root.setVisibility(View.GONE);
            if (root instanceof FrameLayout) homeRoot = (FrameLayout) root;
        } catch (Throwable ignored) { }
        // When finishing, the preview player is left alone and not released.
        if (finishing) return;
        try { LiveBrowsePreviewFit.releaseHomePreview(activity); } catch (Throwable ignored) { }
    }
}
