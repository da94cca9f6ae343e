/*
 * Routes a confirmed channel pick on the live browse screen either into preview playback or into
 * fullscreen, and handles BACK from live fullscreen back to browse. It reads the host activity's
 * private fields (overlayVisible, currentStream) and calls its private methods (playStream,
 * hideOverlay) through reflection, and finds views by resource id name. Browse state is worked out
 * again on each call from overlayVisible plus the visibility of channelsContent and the category
 * panel or list. blockPreviewFocus makes the preview frame unfocusable and hands any focus it gets
 * to channelList; both attach and onChannelConfirmed apply it. Each collaborator call sits in its
 * own catch, so one failing step does not stop the later ones.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class LiveBrowseMiniPlayer {
    private static final String TAG = "XPlayMiniPrev";
    /**
     * Posts to the main looper, so the queued view work runs on the UI thread on a later loop
     * pass.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Identity hash of the last activity passed to attach. Both branches of attach call
     * blockPreviewFocus, so this value only records which activity was seen last.
     */
    private static volatile int attachedHash;

    private LiveBrowseMiniPlayer() {
    }

    /**
     * Three outcomes. From browse with the quick grid active, the stream is replayed only if it
     * differs, then the view goes fullscreen. From browse on the same stream, it goes fullscreen
     * with no replay. Otherwise playStream runs, and when from browse the video is fitted into the
     * preview and focus is blocked on a later pass.
     */
    public static void onChannelConfirmed(final Activity activity, final Object stream) {
        if (activity == null || stream == null) {
            return;
        }
        try {
            // Runs before any playback call in this method.
            LiveZapStabilizer.cancelPendingZap();
        } catch (Throwable ignored) {
        }
        try {
            LiveBrowseEpgPanel.update(activity, stream);
        } catch (Throwable ignored) {
        }
        try {
            // Computed once, before playStream, because playStream can change the overlay state
            // that this check reads.
            final boolean fromBrowse = isBrowseOverlayVisible(activity);

            // Grid + OK: ir a tela cheia sem re-tocar a mesma stream.
            if (fromBrowse && LiveQuickGrid.isActive()) {
                if (!isSameCurrentStream(activity, stream)) {
                    invokePlayStream(activity, stream, false);
                }
                enterFullscreenFromPreview(activity);
                return;
            }

            if (fromBrowse && isSameCurrentStream(activity, stream)) {
                enterFullscreenFromPreview(activity);
                return;
            }

            // openOverlay is true only when the pick did not come from browse. For example, a pick
            // from fullscreen calls playStream(stream, true).
            invokePlayStream(activity, stream, !fromBrowse);
            if (fromBrowse) {
                try {
                    LiveBrowsePreviewFit.ensureVideoInPreview(activity);
                } catch (Throwable ignored) {
                }
                // Deferred to a later loop pass, so it runs after the views that playStream
                // changed have been updated.
                MAIN.post(new Runnable() {
                    public void run() {
                        blockPreviewFocus(activity);
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "onChannelConfirmed", t);
        }
    }

    public static void attach(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // Compares activities by identity, not equals, so a recreated activity counts as new.
            final int hash = System.identityHashCode(activity);
            if (attachedHash == hash) {
                blockPreviewFocus(activity);
                return;
            }
            attachedHash = hash;
            blockPreviewFocus(activity);
        } catch (Throwable t) {
            Log.w(TAG, "attach", t);
        }
    }

    /**
     * Returns false when browse is not visible or when hideOverlay cannot be found or throws.
     * Returns true once hideOverlay has run, even if the later steps fail.
     */
    public static boolean enterFullscreenFromPreview(final Activity activity) {
        if (activity == null) {
            return false;
        }
        if (!isBrowseOverlayVisible(activity)) {
            return false;
        }
        try {
            LivePlaybackTrace.markTransition("browse_preview_to_fs");
        } catch (Throwable ignored) {
        }
        try {
            // onFullscreen is called three times: before the overlay is hidden, right after, and
            // on the next loop pass. Each call is guarded on its own.
            LiveBrowsePreviewFit.onFullscreen(activity);
        } catch (Throwable ignored) {
        }
        try {
            // getDeclaredMethod only finds methods declared on the activity's runtime class, not
            // inherited ones.
            Method hideOverlay = activity.getClass().getDeclaredMethod("hideOverlay");
            hideOverlay.setAccessible(true);
            hideOverlay.invoke(activity);
            try {
                VodCatalogController.enterPlaybackFullscreen(activity);
            } catch (Throwable ignored) {
            }
            try {
                LiveBrowsePreviewFit.onFullscreen(activity);
            } catch (Throwable ignored) {
            }
            MAIN.post(new Runnable() {
                public void run() {
                    try {
                        LiveBrowsePreviewFit.onFullscreen(activity);
                    } catch (Throwable ignored) {
                    }
                }
            });
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "enterFullscreen", t);
        }
        return false;
    }

    /**
     * BACK em tela cheia (ao vivo) → volta ao canal no browse (grid em fullscreen).
     */
    public static boolean backFromFullscreenToBrowse(final Activity activity) {
        // The guards run in order. The method returns false if browse is already visible, if no
        // live stream is in fullscreen, or during catalog or Jogos playback. If those playback
        // checks throw, it carries on to the restore.
        if (activity == null) {
            return false;
        }
        try {
            if (isBrowseOverlayVisible(activity)) {
                return false;
            }
            if (!isLiveFullscreen(activity)) {
                return false;
            }
            try {
                if (VodCatalogController.isPlaybackActive()) {
                    return false;
                }
                if (JogosLivePlay.isPlayingFromJogos()) {
                    return false;
                }
                if (JogosDoDiaScreen.isFullscreenPlayback()) {
                    return false;
                }
            } catch (Throwable ignored) {
            }
            try {
                // Clears the home-return flags and selects the channels tab before the restore,
                // whose result becomes the return value.
                HomeController.clearReturnHomeFlags();
            } catch (Throwable ignored) {
            }
            try {
                JogosLivePlay.ensureCanaisTabForLiveGrid(activity);
            } catch (Throwable ignored) {
            }
            return VodCatalogController.restoreLiveBrowseFromFullscreen(activity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void blockPreviewFocus(final Activity activity) {
        // Can be called again and again; each call sets the same flags again and replaces the
        // focus listener.
        final View previewFrame = find(activity, "previewFrame");
        if (previewFrame == null) {
            return;
        }
        previewFrame.setFocusable(false);
        previewFrame.setFocusableInTouchMode(false);
        previewFrame.setClickable(false);
        if (previewFrame instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) previewFrame;
            group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // Only direct children are changed here. FOCUS_BLOCK_DESCENDANTS keeps focus out of
            // deeper views.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                child.setFocusable(false);
                child.setFocusableInTouchMode(false);
                child.setClickable(false);
            }
        }
        previewFrame.setOnKeyListener(null);
        previewFrame.setOnClickListener(null);
        // If focus still lands on the frame, it is passed straight to channelList.
        previewFrame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    return;
                }
                View list = find(activity, "channelList");
                if (list != null) {
                    list.requestFocus();
                }
            }
        });
        View list = find(activity, "channelList");
        if (list != null) {
            // nextFocus ids need a real view id, so an id is generated when the list has NO_ID.
            if (list.getId() == View.NO_ID) {
                list.setId(View.generateViewId());
            }
            // D-pad right from the list points back at the list itself, so focus cannot move right
            // into the preview.
            list.setNextFocusRightId(list.getId());
        }
        View fav = find(activity, "btnEpgFavorite");
        // Up and left from the favourite button both lead back to the channel list.
        if (fav != null && list != null && list.getId() != View.NO_ID) {
            fav.setNextFocusUpId(list.getId());
            fav.setNextFocusLeftId(list.getId());
        }
    }

    /**
     * Both objects must return Integer from getStreamId, and ids of 0 or less never match. For
     * example, 42 and 42 gives true, 0 and 0 gives false. Any reflection failure gives false.
     */
    private static boolean isSameCurrentStream(Activity activity, Object candidate) {
        try {
            Field f = activity.getClass().getDeclaredField("currentStream");
            f.setAccessible(true);
            Object current = f.get(activity);
            if (current == null || candidate == null) {
                return false;
            }
            Method gc = candidate.getClass().getMethod("getStreamId");
            Method gm = current.getClass().getMethod("getStreamId");
            Object ci = gc.invoke(candidate);
            Object mi = gm.invoke(current);
            if (ci instanceof Integer && mi instanceof Integer) {
                int c = (Integer) ci;
                int m = (Integer) mi;
                return c > 0 && c == m;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Needs overlayVisible true, channelsContent VISIBLE, and either categoriesPanel or
     * categoryList VISIBLE. A missing field or view gives false.
     */
    private static boolean isBrowseOverlayVisible(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("overlayVisible");
            f.setAccessible(true);
            boolean on = f.getBoolean(activity);
            if (!on) {
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
        View content = find(activity, "channelsContent");
        if (content == null || content.getVisibility() != View.VISIBLE) {
            return false;
        }
        View panel = find(activity, "categoriesPanel");
        View list = find(activity, "categoryList");
        boolean panelOn = panel != null && panel.getVisibility() == View.VISIBLE;
        boolean listOn = list != null && list.getVisibility() == View.VISIBLE;
        return panelOn || listOn;
    }

    /**
     * Live fullscreen means the overlay is hidden while currentStream is non-null.
     */
    private static boolean isLiveFullscreen(Activity activity) {
        try {
            Field overlay = activity.getClass().getDeclaredField("overlayVisible");
            overlay.setAccessible(true);
            if (overlay.getBoolean(activity)) {
                return false;
            }
            Field current = activity.getClass().getDeclaredField("currentStream");
            current.setAccessible(true);
            return current.get(activity) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Calls MainActivity.playStream reflectively; falls back to the synthetic accessor.
    private static void invokePlayStream(Activity activity, Object stream, boolean openOverlay) {
        try {
            // The lookup uses the stream's exact runtime class as the parameter type. If that does
            // not match the declared parameter, the static fallback below is tried, with the
            // activity passed as its first argument.
            Method m = activity.getClass().getDeclaredMethod(
                    "playStream", stream.getClass(), boolean.class);
            m.setAccessible(true);
            m.invoke(activity, stream, openOverlay);
        } catch (Throwable t) {
            try {
                Method m = Class.forName("com.zendavex.br.ui.MainActivity")
                        .getDeclaredMethod(
                                "access$playStream",
                                Class.forName("com.zendavex.br.ui.MainActivity"),
                                stream.getClass(),
                                boolean.class);
                m.setAccessible(true);
                m.invoke(null, activity, stream, openOverlay);
            } catch (Throwable t2) {
                Log.w(TAG, "playStream", t2);
            }
        }
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity. Returns null once it reaches a
     * context that is not a wrapper.
     */
    private static Activity findActivity(View view) {
        Context ctx = view.getContext();
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /**
     * Resolves the id by name at runtime. An id of 0 means no such resource, and both that case
     * and any exception give null.
     */
    private static View find(Activity activity, String idName) {
        try {
            int id = activity.getResources().getIdentifier(
                    idName, "id", activity.getPackageName());
            if (id == 0) {
                return null;
            }
            return activity.findViewById(id);
        } catch (Throwable t) {
            return null;
        }
    }
}
