/*
 * Runs a queue of music clips on the host activity's own player and draws its own overlay on top
 * of it. Callers first register a stream URL, and optionally cleaned metadata, for each video id.
 * playQueue keeps only the items that have a stream, marks the session open at once and, one
 * main-loop frame later, builds the overlay, hides the surrounding UI and starts playback by
 * reflecting into the activity's playerHolder and playerView fields. A 400 ms poll then refreshes
 * the time labels and seek bar, hides the spinner and advances the queue at or near the end of
 * each clip. close undoes all of this and then shows the music hub, returns to live playback or
 * re-mounts the music catalog; generation counters stop stale posted work.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

    /**
     * Player próprio para os clips de música do Play Music.
     *
     * Toca o stream direto no mesmo ExoPlayer da activity, com um overlay autônomo:
     * infos do clip no topo e, na base, seek bar + anterior / play/pause / próximo,
     * que somem sozinhos. Avança sozinho no fim do clip e volta ao início da fila
     * depois do último. Funciona em D-pad (TV) e em toque (mobile).
     *
     * Itens sem stream registrado caem no YouTubeEmbedPlayer.
     */
    public final class ClipsMusicPlayer {

        private static final String TAG = "XPlayClipsMusic";
        /**
         * The auto-hide delay for the overlay. scheduleHideControls restarts this timer on every
         * interaction, so the bars and the top info hide only after 4.5 s with no key, touch or
         * focus change.
         */
        private static final long CONTROLS_HIDE_MS = 4_500L;
        /**
         * The step for D-pad left/right on the focused seek bar. seekBy clamps the result to [0,
         * duration], so two presses from 5 s go to 0 s rather than to -15 s.
         */
        private static final long SEEK_STEP_MS = 10_000L;
        /**
         * The period of pollRunnable, which is also the slowest rate at which the time labels, the
         * spinner and the near-end check can react.
         */
        private static final long POLL_MS = 400L;
        /**
         * These match the playback-state integers of the Media3/ExoPlayer Player interface. The
         * player is only ever reached through reflection, so getPlaybackState returns a boxed
         * Integer that is compared against these constants.
         */
        private static final int STATE_READY = 3;
        private static final int STATE_ENDED = 4;

        /**
         * Every timer and deferred step goes through this handler, so the runnables run on the
         * main looper, where view changes are allowed.
         */
        private static final Handler MAIN = new Handler(Looper.getMainLooper());

        /** videoId → URL do stream direto. */
        private static final ConcurrentHashMap<String, String> STREAMS = new ConcurrentHashMap<>();
        /** videoId → título/artista/categoria limpos pro header. */
        private static final ConcurrentHashMap<String, ClipMeta> METAS = new ConcurrentHashMap<>();

        /** Quando true, o player nativo está aberto e D-pad vai pra cá. */
        public static volatile boolean playingFromClips = false;

        /** Áudio continua com o HUD fechado. */
        private static volatile boolean backgroundAudio = false;

        /**
         * Depois do clip fechar, o Back ainda pode chegar (system / IME / D-pad).
         * Engolimos dentro dessa janela pra PlayMusicScreen não fechar a sessão junto com o clip.
         */
        private static volatile long suppressMusicExitUntilMs = 0L;

        /** Incrementa em cada close; remounts agendados não rodam se a sessão mudou. */
        private static volatile int remountGen = 0;

        /**
         * Holds only the valid items that have a registered stream, in the caller's order.
         * playQueue rebuilds it and close clears it, so the bar getters return "" once a session
         * has ended.
         */
        private static final ArrayList<YouTubeEmbedPlayer.QueueItem> queue = new ArrayList<>();
        /**
         * The position in queue, not in the caller's list. playCurrent clamps it into [0, size-1],
         * and the bar getters clamp it again before they read.
         */
        private static int index = 0;

        /**
         * The activity captured by playQueue. The poll, the bar API and the seek bar's touch seek
         * use it when they get no activity of their own. close sets it to null, so reflective
         * lookups through it return null and those paths stop doing anything.
         */
        private static Activity host;
        /**
         * The root of the HUD. It is tagged "xplay_clips_music_hud" so that copies left inside
         * playerView can be found and removed by scrubLeakedHudRecursive. It is null whenever no
         * session has a mounted overlay.
         */
        private static FrameLayout overlay;
        private static LinearLayout topInfo;
        private static TextView posBadge;
        private static TextView titleView;
        private static TextView artistView;
        private static TextView genreTag;
        private static LinearLayout controlBar;
        private static LinearLayout progressRow;
        private static TextView timeCur;
        private static TextView timeDur;
        private static SeekBarView seekBar;
        private static TransportButton btnPrev;
        private static TransportButton btnPlayPause;
        private static TransportButton btnNext;
        private static ProgressBar loadingView;
        /**
         * The music screen's root as it was captured by hideMusicChrome. restoreMusicChrome reads
         * it back and then clears it; the leave-music branch of close clears it without restoring.
         */
        private static View musicRootSaved;
        private static int musicRootPrevVis = View.VISIBLE;

        // Geração de playback: o post pendente de um playQueue anterior é ignorado
        // se outro playQueue ou close veio depois.
        private static int playGen = 0;

        /**
         * The caller's listeners from playQueue. onTrack fires once per playCurrent, before the
         * URL is handed to the player. onClosed is copied out and cleared in close and then called
         * at most once, from whichever exit branch runs.
         */
        private static YouTubeEmbedPlayer.OnClosedListener onClosed;
        private static YouTubeEmbedPlayer.OnTrackListener onTrack;

        /**
         * A latch so that one end of a clip triggers a single skipNext even though the poll keeps
         * running. playCurrent, seekBy, a touch seek and close reset it.
         */
        private static boolean endedHandled = false;
        /**
         * Counts consecutive items whose URL hand-off failed. playCurrent stops skipping once
         * every item in the queue has failed in a row, and a successful hand-off resets it.
         */
        private static int failedInRow = 0;
        /**
         * Mirrors whether the bars and top info are shown. dispatchClipKey reads it so that the
         * first key press while they are hidden both reveals them and acts on the key.
         */
        private static boolean controlsVisible = true;

        private static final Runnable hideControlsRunnable = new Runnable() {
            // The guard covers a timer still pending after the session ends. close also removes
            // this callback, but the check keeps a late run from touching views.
            @Override
            public void run() {
                if (!playingFromClips)
                    return;
                setControlsVisible(false);
            }
        };

        private static final Runnable pollRunnable = new Runnable() {
            // Reposts itself every POLL_MS for as long as a clip is open or background audio is
            // on. Because the repost sits outside the try, an exception in one tick does not stop
            // the loop.
            @Override
            public void run() {
                if (!playingFromClips && !backgroundAudio)
                    return;
                try {
                    updateProgressUi();
                    tryPollEnded();
                    maybeHideLoading();
                    if (playingFromClips) {
                        // This is re-applied on every tick while the overlay is up, so the player
                        // view's own controller stays hidden even if something shows it again
                        // after playback starts.
                        disableNativePlayerChrome(host);
                    }
                } catch (Throwable ignored) {
                }
                if (playingFromClips || backgroundAudio)
                    MAIN.postDelayed(this, POLL_MS);
            }
        };

        /** True enquanto um clip toca ou logo depois de fechar (janela do Back engolido). */
        public static boolean shouldKeepPlayMusicSession() {
            // Stays true while a clip is open and for up to 700 ms after close, but only if a
            // music session was active at close time. Otherwise the deadline is 0 and only
            // playingFromClips counts.
            return SystemClock.uptimeMillis() < suppressMusicExitUntilMs || playingFromClips;
        }

        private static boolean isPlayMusicSessionActive() {
            // Reads the static sessionActive field of PlayMusicScreen by reflection. Any failure,
            // such as a missing class or field, counts as no session, which sends close down the
            // leave-music branch.
            try {
                Field sessionField = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                        .getDeclaredField("sessionActive");
                sessionField.setAccessible(true);
                return sessionField.getBoolean(null);
            } catch (Throwable ignored) {
                return false;
            }
        }

        private ClipsMusicPlayer() {
        }

        public static void register(String videoId, String streamUrl) {
            // Registers a stream with no metadata. The stored ClipMeta holds empty strings, so the
            // header falls back to the item's own title and shows no artist or tag.
            register(videoId, streamUrl, null, null, null);
        }

        public static void register(String videoId, String streamUrl, String cleanTitle, String cleanArtist,
                String categoryLabel) {
            // An empty id or URL is ignored. The id is trimmed here, and streamFor trims too, so "
            // abc " and "abc" find the same entry. A second register for the same id replaces both
            // the URL and the metadata, even when the new metadata is all null.
            if (TextUtils.isEmpty(videoId) || TextUtils.isEmpty(streamUrl))
                return;
            String id = videoId.trim();
            STREAMS.put(id, streamUrl.trim());
            METAS.put(id, new ClipMeta(cleanTitle, cleanArtist, categoryLabel));
        }

        public static String streamFor(String videoId) {
            // Never returns null: an unknown or empty id gives "". Callers test the result with
            // TextUtils.isEmpty.
            if (TextUtils.isEmpty(videoId))
                return "";
            String s = STREAMS.get(videoId.trim());
            return s == null ? "" : s;
        }

        public static boolean isOpen() {
            return playingFromClips;
        }

        /**
         * Back fecha o clip. Com o overlay visível, as demais teclas vão pro overlay;
         * com o overlay invisível, só o Back é tratado aqui.
         */
        public static boolean handleKeyEvent(final Activity activity, KeyEvent event) {
            // The order of checks matters. A Back that arrives inside the post-close window is
            // swallowed only if a clip is open again. With no clip open, every key is refused, and
            // the host handles it.
            if (event == null)
                return false;
            final int keyCode = event.getKeyCode();
            final boolean backKey = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
            if (backKey && playingFromClips && SystemClock.uptimeMillis() < suppressMusicExitUntilMs) {
                return true;
            }
            if (!playingFromClips)
                return false;

            // The overlay counts as showing only if it is both VISIBLE and attached. A detached or
            // hidden overlay sends every key except Back back to the host.
            boolean showing = false;
            try {
                showing = overlay != null && overlay.getVisibility() == View.VISIBLE && overlay.getParent() != null;
            } catch (Throwable ignored) {
            }
            if (!showing) {
                // With the overlay not showing, only the first Back down (repeat count 0) closes
                // the clip. Repeats and up events go to the host.
                if (backKey && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    return handleBack(activity);
                return false;
            }
            if (backKey) {
                // While the overlay is up, Back ups and auto-repeats are consumed, so a held Back
                // closes the clip only once.
                if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
                    return true;
                return handleBack(activity);
            }
            // Other down events go through the same dispatcher the overlay's own key listener
            // uses, so keys behave the same whether they come from the host or reach the overlay
            // directly.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            return dispatchClipKey(activity, keyCode, event);
        }

        /**
         * Abre o overlay de playback com os itens da lista que têm stream registrado em STREAMS.
         * Se o item escolhido não tiver stream, a lista toda vai pro YouTubeEmbedPlayer.
         */
        public static void playQueue(final Activity activity, List<YouTubeEmbedPlayer.QueueItem> items, int startIndex,
                YouTubeEmbedPlayer.OnClosedListener closeCb, YouTubeEmbedPlayer.OnTrackListener trackCb) {
            // A null activity or a null or empty list does nothing. No state changes and no
            // callback is called.
            if (activity == null || items == null || items.isEmpty())
                return;
            // startIndex is clamped into the list. For example, 9 with 5 items becomes 4, and -2
            // becomes 0.
            int wantedIndex = Math.max(0, Math.min(startIndex, items.size() - 1));
            YouTubeEmbedPlayer.QueueItem wanted = null;
            // Picks the first valid item at or after the clamped index. The loop keeps running,
            // but once wanted is set it is not replaced.
            for (int i = 0; i < items.size(); i++) {
                YouTubeEmbedPlayer.QueueItem cand = items.get(i);
                if (cand == null || !cand.isValid())
                    continue;
                if (wanted == null && i >= wantedIndex)
                    wanted = cand;
            }
            // If every valid item lies before the clamped index, the first valid item anywhere is
            // used. For example, with [A, B, null] and startIndex 2, the null entry is skipped and
            // A is chosen.
            if (wanted == null) {
                for (int i = 0; i < items.size(); i++) {
                    YouTubeEmbedPlayer.QueueItem cand = items.get(i);
                    if (cand != null && cand.isValid()) {
                        wanted = cand;
                        break;
                    }
                }
            }
            // Only the chosen item's stream decides the route. If it has none, the original list
            // and startIndex go to YouTubeEmbedPlayer, and nothing in this class has changed yet.
            String firstStream = wanted == null ? "" : streamFor(wanted.videoId);
            if (TextUtils.isEmpty(firstStream)) {
                // Item escolhido sem stream resolvido: cai pro YouTubeEmbedPlayer.
                YouTubeEmbedPlayer.playQueue(activity, items, startIndex, closeCb, trackCb);
                return;
            }
            queue.clear();
            // Builds the playable queue from valid items that have streams, keeping their order.
            // Items without a stream are dropped and do not fall back to the embed player.
            for (int i = 0; i < items.size(); i++) {
                YouTubeEmbedPlayer.QueueItem cand = items.get(i);
                if (cand == null || !cand.isValid())
                    continue;
                if (TextUtils.isEmpty(streamFor(cand.videoId)))
                    continue;
                queue.add(cand);
            }
            if (queue.isEmpty()) {
                YouTubeEmbedPlayer.playQueue(activity, items, startIndex, closeCb, trackCb);
                return;
            }
            // Finds the chosen item's position in the filtered queue by videoId, taking the first
            // match if an id repeats. For example, with [A (no stream), B, C] and start 1, B is
            // chosen, the queue is [B, C] and index becomes 0.
            int wantedId = 0;
            if (wanted != null) {
                for (int i = 0; i < queue.size(); i++) {
                    if (wanted.videoId.equals(queue.get(i).videoId)) {
                        wantedId = i;
                        break;
                    }
                }
            }
            index = wantedId;
            failedInRow = 0;
            host = activity;
            onClosed = closeCb;
            onTrack = trackCb;
            // The session flags are set at once, before the overlay exists. From here on, isOpen
            // and handleKeyEvent treat the clip as open even though the views arrive one frame
            // later.
            playingFromClips = true;
            backgroundAudio = false;
            try {
                PlayMusicNowBar.hide();
            } catch (Throwable ignored) {
            }
            // Segura o live enquanto o clip toca.
            try {
                // Looked up by reflection, so a missing class or method is ignored and the clip
                // still plays.
                Class.forName("com.zendavex.br.inject.VodCatalogController")
                        .getMethod("holdLiveForMusicClip").invoke(null);
            } catch (Throwable ignored) {
            }
            // Monta o overlay no próximo frame; ignorado se outro playQueue/close veio antes.
            final int gen = ++playGen;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (gen != playGen)
                        return;
                    try {
                        // The order is overlay first, then the surrounding chrome, then the music
                        // screen, then playback and the poll. Any exception along the way closes
                        // the session, so a half-built overlay is not left on screen.
                        ensureOverlay(activity);
                        applyFullscreenChrome(activity);
                        hideMusicChrome(activity);
                        playCurrent(activity);
                        startPoll();
                    } catch (Throwable t) {
                        Log.w(TAG, "playQueue", t);
                        close(activity);
                    }
                }
            });
        }

        /**
         * Back dentro do overlay.
         *
         * Logo depois de fechar um clip, o Back é engolido (e o catálogo do Play Music
         * remontado) pra não encerrar a sessão de música junto.
         */
        public static boolean handleBack(Activity activity) {
            // Inside the post-close window, Back is always consumed. The catalog is re-mounted
            // with the current remountGen, but only when a remount is allowed. Outside the window,
            // Back closes an open clip; with no clip open it returns false.
            Activity ctx = activity != null ? activity : host;
            if (SystemClock.uptimeMillis() < suppressMusicExitUntilMs) {
                if (canRemountPlayMusicCatalog())
                    remountPlayMusicCatalog(ctx, remountGen);
                return true;
            }
            if (!playingFromClips)
                return false;
            close(activity);
            return true;
        }

        // ─── API pra PlayMusicNowBar (background audio) ──

        /** Play/pause pela PlayMusicNowBar. */
        public static void barToggle(Activity activity) {
            // Falls back to host when no activity is given, then pushes the new playWhenReady
            // state to the now bar.
            togglePlayPause(activity != null ? activity : host);
            PlayMusicNowBar.syncPlaying(barIsPlaying());
        }

        /** Próximo pela barra; sai do modo background. */
        public static void barNext(Activity activity) {
            // Leaves background mode and hides the bar before skipping, so the track change goes
            // through playCurrent like a normal skip.
            backgroundAudio = false;
            PlayMusicNowBar.hide();
            skipNext(activity != null ? activity : host);
        }

        public static void barPrev(Activity activity) {
            // Like barNext, but skipPrev restarts the current clip when it is first in the queue
            // instead of wrapping.
            backgroundAudio = false;
            PlayMusicNowBar.hide();
            skipPrev(activity != null ? activity : host);
        }

        public static boolean barIsPlaying() {
            // Reads playWhenReady, so a player that is buffering with play requested counts as
            // playing. With no host or no player the answer is false.
            return isPlayWhenReady(getExoPlayer(host));
        }

        public static String barTitle() {
            // Returns the cleaned title when one was registered, otherwise the item's own title.
            // The index is clamped, and any failure returns "".
            try {
                if (queue.isEmpty())
                    return "";
                YouTubeEmbedPlayer.QueueItem it = queue.get(Math.max(0, Math.min(index, queue.size() - 1)));
                ClipMeta m = it != null ? METAS.get(it.videoId) : null;
                if (m != null && !TextUtils.isEmpty(m.title))
                    return m.title;
                return it != null && it.title != null ? it.title : "";
            } catch (Throwable t) {
                return "";
            }
        }

        public static String barArtist() {
            // Has no fallback to the queue item: with no registered artist the result is "".
            try {
                if (queue.isEmpty())
                    return "";
                YouTubeEmbedPlayer.QueueItem it = queue.get(Math.max(0, Math.min(index, queue.size() - 1)));
                ClipMeta m = it != null ? METAS.get(it.videoId) : null;
                return m != null && m.artist != null ? m.artist : "";
            } catch (Throwable t) {
                return "";
            }
        }

        /** videoId do clip atual. */
        public static String barVideoId() {
            // Returns the id of the clip at the clamped index, or "" when the queue is empty, for
            // example after close.
            try {
                if (queue.isEmpty())
                    return "";
                YouTubeEmbedPlayer.QueueItem it = queue.get(Math.max(0, Math.min(index, queue.size() - 1)));
                return it != null && it.videoId != null ? it.videoId : "";
            } catch (Throwable t) {
                return "";
            }
        }

        public static void close(Activity activity) {
            // Read before anything is reset, because it decides both the Back-swallow window and
            // which of the three exits below runs.
            final boolean musicSessionActive = isPlayMusicSessionActive();
            backgroundAudio = false;
            try {
                PlayMusicNowBar.hide();
            } catch (Throwable ignored) {
            }
            // Token novo: remounts ainda na fila do handler vêem gen stale e morrem.
            remountGen++;
            // Bumping remountGen makes every remount still queued from an earlier close see a
            // stale generation and return.
            final int gen = remountGen;
            // Sessão de música viva → engole o Back no host por um instante.
            if (musicSessionActive)
                suppressMusicExitUntilMs = SystemClock.uptimeMillis() + 700L;
            else
                suppressMusicExitUntilMs = 0L;
            // Invalida o post pendente de playQueue.
            playGen++;
            playingFromClips = false;
            // Both timers are removed before teardown. The poll would also stop by itself once
            // playingFromClips is false, but removing it prevents one more tick against the player
            // being stopped.
            MAIN.removeCallbacks(hideControlsRunnable);
            MAIN.removeCallbacks(pollRunnable);
            endedHandled = false;
            final Activity ctx = activity != null ? activity : host;
            // Para o playback: hard stop, holder e o próprio ExoPlayer.
            try {
                // Playback is stopped in layers: the hard stop, the holder's stop (or pause), then
                // the player's own setVolume(0), pause, stop and clearMediaItems, each called by
                // reflection. Every call has its own try, so a missing method does not skip the
                // ones after it.
                PlaybackHardStop.stop(ctx, true, false);
            } catch (Throwable ignored) {
            }
            try {
                stopPlayer(ctx);
            } catch (Throwable ignored) {
            }
            try {
                setPlayWhenReady(ctx, false);
                final Object player = getExoPlayer(ctx);
                if (player != null) {
                    try {
                        player.getClass().getMethod("setVolume", float.class).invoke(player, 0f);
                    } catch (Throwable ignored) {
                    }
                    try {
                        player.getClass().getMethod("pause").invoke(player);
                    } catch (Throwable ignored) {
                    }
                    try {
                        player.getClass().getMethod("stop").invoke(player);
                    } catch (Throwable ignored) {
                    }
                    try {
                        player.getClass().getMethod("clearMediaItems").invoke(player);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                // The overlay is hidden before it is detached, so it is not drawn even if
                // removeView throws.
                if (overlay != null) {
                    overlay.setVisibility(View.GONE);
                    ViewParent p = overlay.getParent();
                    if (p instanceof ViewGroup)
                        ((ViewGroup) p).removeView(overlay);
                }
            } catch (Throwable ignored) {
            }
            // Only the bar, row and button references are dropped. With these null,
            // setControlsVisible, focusPlayPause and updatePlayPauseLabel do nothing until a new
            // overlay is built.
            overlay = null;
            topInfo = null;
            controlBar = null;
            progressRow = null;
            btnPrev = null;
            btnPlayPause = null;
            btnNext = null;
            seekBar = null;
            // The listener is copied before the field is cleared, so it can still be called after
            // all session state has been reset.
            YouTubeEmbedPlayer.OnClosedListener cb = onClosed;
            onClosed = null;
            onTrack = null;
            host = null;
            queue.clear();

            // ── Hub do Play Music presente: só revela o hub ──
            final Activity finalCtx = ctx;
            try {
                // First exit: if the music hub is showing or has a home, live is held again, the
                // listener runs and the hub is revealed. There is no remount and no live release
                // on this path.
                if (PlayMusicHub.isShowing() || PlayMusicHub.hasHome()) {
                    try {
                        Class.forName("com.zendavex.br.inject.VodCatalogController")
                                .getMethod("holdLiveForMusicClip").invoke(null);
                    } catch (Throwable ignored) {
                    }
                    if (cb != null) {
                        try {
                            cb.onClosed();
                        } catch (Throwable ignored) {
                        }
                    }
                    PlayMusicHub.revealAfterClip(finalCtx);
                    return;
                }
            } catch (Throwable ignored) {
            }
            // Second exit: with no music session, live is released, the saved root is forgotten
            // without restoring it, and the listener runs. Nothing is re-mounted.
            if (musicSessionActive == false) {
                // Fora da sessão de música: não remonta nada e libera o live.
                musicRootSaved = null;
                releaseLiveHoldAfterLeavingMusic(ctx);
                if (cb != null) {
                    try {
                        cb.onClosed();
                    } catch (Throwable ignored) {
                    }
                }
                Log.i(TAG, "close: leaving Play Music — skip remount, restore live surface");
                return;
            }

            // Segura o live de novo antes de remontar o catálogo.
            try {
                // Third exit: the music session continues. Live is held again, the music root and
                // session are forced back, the app chrome returns to immersive browse, and only
                // then is the listener told.
                Class.forName("com.zendavex.br.inject.VodCatalogController")
                        .getMethod("holdLiveForMusicClip").invoke(null);
            } catch (Throwable ignored) {
            }
            // Devolve o root do Play Music visível e focável.
            restoreMusicChrome();
            ensurePlayMusicSessionAlive(ctx);
            restoreAppChrome(ctx);
            if (cb != null) {
                try {
                    cb.onClosed();
                } catch (Throwable ignored) {
                }
            }
            // Remonta agora e de novo nos próximos frames; cada tentativa confere o gen.
            remountPlayMusicCatalog(finalCtx, gen);
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    remountPlayMusicCatalog(finalCtx, gen);
                }
            });
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remountPlayMusicCatalog(finalCtx, gen);
                }
            }, 120L);
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remountPlayMusicCatalog(finalCtx, gen);
                }
            }, 400L);
        }

        /**
         * Mostra o catálogo do Play Music de volta na mesma activity via PlayMusicScreen.show.
         * Guardado por gen/sessão pra não pisar em fechamento novo.
         */
        private static void remountPlayMusicCatalog(Activity host, int gen) {
            // Stops for a finishing activity or a stale generation. This runs both from close's
            // retries and from handleBack's swallowed Back.
            if (host == null || host.isFinishing())
                return;
            if (gen != remountGen)
                return;
            // Hub do Play Music presente: só revela o hub.
            try {
                // When the hub exists, revealing it is the whole remount. The catalog screen is
                // not shown again.
                if (PlayMusicHub.isShowing() || PlayMusicHub.hasHome()) {
                    PlayMusicHub.revealAfterClip(host);
                    return;
                }
            } catch (Throwable ignored) {
            }
            // Runs only while the music session is active and the catalog mode allows it (see
            // canRemountPlayMusicCatalog).
            if (!canRemountPlayMusicCatalog())
                return;
            try {
                Class.forName("com.zendavex.br.inject.VodCatalogController")
                        .getMethod("holdLiveForMusicClip").invoke(null);
            } catch (Throwable ignored) {
            }
            try {
                Class.forName("com.zendavex.br.inject.VodCatalogController")
                        .getMethod("enterImmersiveBrowse", Activity.class).invoke(null, host);
            } catch (Throwable ignored) {
            }
            try {
                HomeController.hide(host);
            } catch (Throwable ignored) {
            }
            // The player surface is hidden and flattened so that it does not cover the catalog
            // that is about to be shown.
            View playerView = fieldView(host, "playerView");
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
                playerView.setAlpha(0f);
                playerView.setElevation(0f);
            }
            // Generation and session are checked again, in case any of the reflective calls above
            // ran a close or ended the session.
            if (gen != remountGen)
                return;
            if (!canRemountPlayMusicCatalog())
                return;
            ensurePlayMusicSessionAlive(host);
            restoreMusicChrome();
            try {
                // A failed show is logged but does not stop the steps below, which still force the
                // root visible and try to restore focus.
                Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                        .getMethod("show", Activity.class)
                        .invoke(null, host);
            } catch (Throwable e) {
                Log.w(TAG, "remount show", e);
            }
            try {
                java.lang.reflect.Field rootField = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                        .getDeclaredField("root");
                rootField.setAccessible(true);
                Object root = rootField.get(null);
                if (root instanceof View) {
                    View rv = (View) root;
                    rv.setAlpha(1f);
                    rv.setVisibility(View.VISIBLE);
                    rv.setClickable(true);
                }
            } catch (Throwable ignored) {
            }
            try {
                PlayMusicNowBar.hide();
            } catch (Throwable ignored) {
            }
            // Devolve o foco pra tela do Play Music.
            try {
                // restoreFocus is private in PlayMusicScreen, so it is reached with
                // getDeclaredMethod and setAccessible. Any failure leaves focus where it is.
                Method restore = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                        .getDeclaredMethod("restoreFocus", Activity.class);
                restore.setAccessible(true);
                restore.invoke(null, host);
            } catch (Throwable ignored) {
            }
        }

        private static boolean canRemountPlayMusicCatalog() {
            // Só com a sessão do Play Music ativa e o catálogo no modo 5;
            // se o modo não puder ser lido, vale só a sessão.
            if (!isPlayMusicSessionActive()) {
                return false;
            }
            try {
                Field mode = Class.forName("com.zendavex.br.inject.VodCatalogController").getDeclaredField("mode");
                mode.setAccessible(true);
                if (mode.getInt(null) != 5)
                    return false;
            } catch (Throwable ignored) {
            }
            return true;
        }

        /** Libera o hold do live ao sair do Play Music. */
        private static void releaseLiveHoldAfterLeavingMusic(Activity ctx) {
            // Each step is independent. The exit cleanup hook runs, the two catalog flags are
            // cleared, the player view is made visible at zero elevation and Z, and audio is
            // restored on the activity.
            try {
                Class.forName("com.zendavex.br.inject.PlayMusicExitCleanup")
                        .getMethod("afterPlayerClose").invoke(null);
            } catch (Throwable ignored) {
            }
            try {
                Class<?> vc = Class.forName("com.zendavex.br.inject.VodCatalogController");
                try {
                    Field cleanupFlag = vc.getDeclaredField("keepPlayerHiddenAfterAbort");
                    cleanupFlag.setAccessible(true);
                    cleanupFlag.setBoolean(null, false);
                } catch (Throwable ignored) {
                }
                try {
                    Field liveFlag = vc.getDeclaredField("suppressLiveAutoplay");
                    liveFlag.setAccessible(true);
                    liveFlag.setBoolean(null, false);
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
            View pv = fieldView(ctx, "playerView");
            if (pv != null) {
                try {
                    pv.setAlpha(1f);
                    pv.setVisibility(View.VISIBLE);
                    pv.setElevation(0f);
                    pv.setZ(0f);
                } catch (Throwable ignored) {
                }
            }
            if (ctx != null) {
                try {
                    LivePlaybackHelper.restoreAudio(ctx);
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Reativa a sessão do Play Music e o modo de música do catálogo.
         */
        private static void ensurePlayMusicSessionAlive(Activity player) {
            // Forces PlayMusicScreen.sessionActive to true and brings its root back visible,
            // focusable and in front.
            try {
                Class<?> ps = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
                Field sa = ps.getDeclaredField("sessionActive");
                sa.setAccessible(true);
                sa.setBoolean(null, true);
                Field rf = ps.getDeclaredField("root");
                rf.setAccessible(true);
                Object root = rf.get(null);
                if (root instanceof View) {
                    View rv = (View) root;
                    rv.setAlpha(1f);
                    rv.setVisibility(View.VISIBLE);
                    rv.setClickable(true);
                    rv.setFocusable(true);
                    rv.setFocusableInTouchMode(true);
                    rv.bringToFront();
                }
            } catch (Throwable ignored) {
            }
            try {
                // All four catalog writes share one try, so a missing field skips the writes after
                // it. The values are written as they stand; mode 5 is the same value
                // canRemountPlayMusicCatalog checks for.
                Class<?> vc = Class.forName("com.zendavex.br.inject.VodCatalogController");
                Field modeF = vc.getDeclaredField("mode");
                modeF.setAccessible(true);
                modeF.setInt(null, 5);
                Field liveF = vc.getDeclaredField("suppressLiveAutoplay");
                liveF.setAccessible(true);
                liveF.setBoolean(null, true);
                Field holdF = vc.getDeclaredField("keepPlayerHiddenAfterAbort");
                holdF.setAccessible(true);
                holdF.setBoolean(null, true);
                Field immersiveClipOnlyF = vc.getDeclaredField("sectionImmersive");
                immersiveClipOnlyF.setAccessible(true);
                immersiveClipOnlyF.setBoolean(null, false);
            } catch (Throwable ignored) {
            }
            try {
                HomeController.hide(player);
            } catch (Throwable ignored) {
            }
        }

        // ─── Core playback ───────────────────────────────────────────────────

        private static void playCurrent(final Activity activity) {
            // Needs an activity and a non-empty queue. An out-of-range index is clamped rather
            // than rejected.
            if (activity == null || queue.isEmpty())
                return;
            if (index < 0)
                index = 0;
            if (index >= queue.size())
                index = queue.size() - 1;
            // Reset for every new clip, so the poll can detect this clip's end even if the
            // previous one already tripped it.
            endedHandled = false;
            YouTubeEmbedPlayer.QueueItem item = queue.get(index);
            final String url = streamFor(item.videoId);
            // If no stream is found, the call moves straight to the next item, wrapping at the
            // end.
            if (TextUtils.isEmpty(url)) {
                Log.w(TAG, "sem stream para " + item.videoId);
                skipNext(activity);
                return;
            }
            // The header is bound and the spinner shown before onTrack and playback, so a listener
            // sees the overlay already labelled with the new clip.
            bindClipInfo(item);
            showLoading(true);
            if (onTrack != null) {
                try {
                    onTrack.onTrackChanged(index, item);
                } catch (Throwable ignored) {
                }
            }
            // ok only means the holder's playUrl call did not throw, not that playback has
            // started. Real readiness is seen later by maybeHideLoading.
            boolean ok = playUrlDirect(activity, url);
            Log.i(TAG, "play idx=" + index + " id=" + item.videoId + " ok=" + ok);
            // Every new clip shows the controls, puts focus on play/pause and restarts the hide
            // timer.
            setControlsVisible(true);
            focusPlayPause();
            scheduleHideControls();
            // If handing over the URL failed, the spinner is cleared and the next item is tried,
            // until every item in the queue has failed in a row.
            if (!ok) {
                showLoading(false);
                if (++failedInRow < queue.size())
                    skipNext(activity);
            } else {
                failedInRow = 0;
            }
        }

        private static void bindClipInfo(YouTubeEmbedPlayer.QueueItem item) {
            // The cleaned title from METAS wins over the item's title when it is non-empty. Artist
            // and category come only from METAS.
            ClipMeta meta = item != null ? METAS.get(item.videoId) : null;
            String title = item != null && item.title != null ? item.title : "";
            if (meta != null && !TextUtils.isEmpty(meta.title))
                title = meta.title;
            String artist = meta != null ? meta.artist : "";
            String category = meta != null ? meta.category : "";
            if (posBadge != null) {
                // The badge shows a 1-based position. For example, index 2 in a 7-item queue
                // titled "Song" gives "3/7  ·  Song", and with no title just "3/7".
                String badge = (index + 1) + "/" + queue.size();
                if (!TextUtils.isEmpty(title))
                    badge += "  ·  " + title;
                posBadge.setText(badge);
            }
            if (titleView != null) {
                titleView.setText(title);
                titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            }
            if (artistView != null) {
                // The artist line is hidden when it is empty or equals the title ignoring case, so
                // a clip whose artist was stored as its title is not shown twice.
                if (TextUtils.isEmpty(artist) || artist.equalsIgnoreCase(title)) {
                    artistView.setVisibility(View.GONE);
                } else {
                    artistView.setText(artist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            if (genreTag != null) {
                if (!TextUtils.isEmpty(category)) {
                    String cat = category.trim();
                    // Only the first letter is upper-cased and the rest is kept. For example, "
                    // pop rock " becomes "♫  Pop rock".
                    if (cat.length() > 0)
                        cat = Character.toUpperCase(cat.charAt(0)) + (cat.length() > 1 ? cat.substring(1) : "");
                    genreTag.setText("♫  " + cat);
                    genreTag.setVisibility(View.VISIBLE);
                } else {
                    genreTag.setVisibility(View.GONE);
                }
            }
            // The progress display is reset for the new clip. Real values arrive with the next
            // poll tick.
            updatePlayPauseLabel();
            if (seekBar != null)
                seekBar.setProgress(0f);
            if (timeCur != null)
                timeCur.setText("00:00");
            if (timeDur != null)
                timeDur.setText("00:00");
        }

        private static void skipNext(Activity activity) {
            if (queue.isEmpty())
                return;
            // Wraps around. For example, index 4 in a 5-item queue goes to 0, so the queue loops
            // instead of ending.
            if (index + 1 < queue.size())
                index += 1;
            else
                index = 0;
            playCurrent(activity);
        }

        private static void skipPrev(Activity activity) {
            // Past the first item it goes back one clip. On the first item it restarts the current
            // clip from 0 and forces play, with no wrap to the last item.
            if (index > 0) {
                index -= 1;
                playCurrent(activity);
                return;
            }
            seekTo(activity, 0L);
            setPlayWhenReady(activity, true);
            updatePlayPauseLabel();
        }

        private static void togglePlayPause(Activity activity) {
            Object player = getExoPlayer(activity);
            if (player == null)
                return;
            // The toggle is based on playWhenReady, not on the playback state, so pressing it
            // while buffering pauses the clip.
            boolean nowPlaying = !isPlayWhenReady(player);
            setPlayWhenReady(activity, nowPlaying);
            updatePlayPauseLabel();
            scheduleHideControls();
        }

        private static void seekBy(Activity activity, long deltaMs) {
            Object player = getExoPlayer(activity);
            if (player == null)
                return;
            long pos = getPosition(player);
            long dur = getDuration(player);
            // Clamped on both ends. For example, 5 s minus 10 s gives 0, and 175 s plus 10 s on a
            // 180 s clip gives 180 s. With an unknown duration (0) only the lower bound applies.
            long next = pos + deltaMs;
            if (next < 0)
                next = 0;
            if (dur > 0 && next > dur)
                next = dur;
            seekTo(activity, next);
            // Cleared so that seeking back after the end was detected lets auto-advance fire
            // again.
            endedHandled = false;
            updateProgressUi();
            scheduleHideControls();
        }

        // ─── Overlay ─────────────

        private static void ensureOverlay(final Activity activity) {
            // Remove HUD que tenha ficado pendurado dentro do playerView.
            scrubLeakedHudFromPlayer(activity);

            // Overlay já montado: reaproveita se estiver no host certo; senão desanexa e monta de novo.
            if (overlay != null && overlay.getParent() != null) {
                // A mounted overlay is reused if it already sits in the current HUD host, and it
                // is then only shown, brought forward and focused. If it is attached elsewhere, it
                // is detached and a fresh one is built below. A detached overlay is also rebuilt.
                ViewGroup realRoot = resolveHudHost(activity);
                ViewParent curParent = overlay.getParent();
                if (realRoot != null && curParent != realRoot) {
                    try {
                        ((ViewGroup) curParent).removeView(overlay);
                    } catch (Throwable ignored) {
                    }
                } else {
                    overlay.setVisibility(View.VISIBLE);
                    bringOverlayFront(activity);
                    focusPlayPause();
                    return;
                }
            }
            // The density is read once and passed to every dp conversion and to the custom views.
            final float d = activity.getResources().getDisplayMetrics().density;
            ViewGroup realRoot = resolveHudHost(activity);
            // With no decor view and no content view there is nowhere to mount, so the method
            // returns and overlay stays null.
            if (realRoot == null)
                return;

            overlay = new FrameLayout(activity);
            overlay.setTag("xplay_clips_music_hud");
            overlay.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            // The overlay is fully transparent, so the video stays visible. Being clickable and
            // focusable lets it take touches and keys when every control is hidden.
            overlay.setBackgroundColor(0x00000000);
            overlay.setClickable(true);
            overlay.setFocusable(true);
            overlay.setFocusableInTouchMode(true);
            overlay.setElevation(64f);
            // When the overlay itself has focus, which is the case after the controls hide, its
            // keys go through dispatchClipKey.
            overlay.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return dispatchClipKey(activity, keyCode, event);
                }
            });
            // A tap anywhere on the overlay brings the controls back and restarts the hide timer.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setControlsVisible(true);
                    scheduleHideControls();
                }
            });

            // Gradientes escurecem topo e base sem cobrir o meio do vídeo.
            View topScrim = new View(activity);
            topScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0xB30A0618, 0x00000000 }));
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-1, dp(d, 150));
            tlp.gravity = Gravity.TOP;
            overlay.addView(topScrim, tlp);
            View bottomScrim = new View(activity);
            bottomScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] { 0xCC060814, 0x00000000 }));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, dp(d, 140));
            blp.gravity = Gravity.BOTTOM;
            overlay.addView(bottomScrim, blp);

            // Infos do clip no topo; somem junto com os controles.
            topInfo = new LinearLayout(activity);
            topInfo.setOrientation(LinearLayout.VERTICAL);
            topInfo.setPadding(dp(d, 28), dp(d, 22), dp(d, 28), dp(d, 8));
            FrameLayout.LayoutParams tilp = new FrameLayout.LayoutParams(-1, -2);
            tilp.gravity = Gravity.TOP | Gravity.START;
            overlay.addView(topInfo, tilp);

            posBadge = new TextView(activity);
            posBadge.setTextColor(0xCCFFFFFF);
            posBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            posBadge.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            posBadge.setShadowLayer(4f, 0, 1f, 0x99000000);
            topInfo.addView(posBadge);

            titleView = new TextView(activity);
            titleView.setTextColor(0xFFFFFFFF);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            titleView.setShadowLayer(8f, 0, 2f, 0xCC000000);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tlp2 = new LinearLayout.LayoutParams(-1, -2);
            tlp2.topMargin = dp(d, 6);
            topInfo.addView(titleView, tlp2);

            artistView = new TextView(activity);
            artistView.setTextColor(0xCCE0E7FF);
            artistView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            artistView.setShadowLayer(4f, 0, 1f, 0x99000000);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, -2);
            alp.topMargin = dp(d, 4);
            topInfo.addView(artistView, alp);

            genreTag = new TextView(activity);
            genreTag.setTextColor(0xFFFFFFFF);
            genreTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            genreTag.setPadding(dp(d, 12), dp(d, 5), dp(d, 12), dp(d, 5));
            GradientDrawable tagBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { 0xCC7C3AED, 0xCC3B6CFF });
            tagBg.setCornerRadius(dp(d, 14));
            genreTag.setBackground(tagBg);
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
            glp.topMargin = dp(d, 10);
            topInfo.addView(genreTag, glp);

            // Loading central.
            loadingView = new ProgressBar(activity);
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(dp(d, 56), dp(d, 56));
            llp.gravity = Gravity.CENTER;
            overlay.addView(loadingView, llp);
            loadingView.setVisibility(View.GONE);

            // Base: linha de progresso + barra de transporte.
            LinearLayout seekWrap = new LinearLayout(activity);
            seekWrap.setOrientation(LinearLayout.VERTICAL);
            seekWrap.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(-1, -2);
            wlp.gravity = Gravity.BOTTOM;
            int screenHForMargin = activity.getResources().getDisplayMetrics().heightPixels;
            // The bottom margin is the larger of 18 dp and 6% of the screen height. For example,
            // on a 1080 px tall screen at density 2, 65 px beats 36 px.
            wlp.bottomMargin = Math.max(dp(d, 18), Math.round(screenHForMargin * 0.060f));
            seekWrap.setPadding(dp(d, 40), 0, dp(d, 40), 0);
            overlay.addView(seekWrap, wlp);

            progressRow = buildProgressRow(activity, d);
            seekWrap.addView(progressRow, new LinearLayout.LayoutParams(-1, -2));

            controlBar = buildControlBar(activity, d);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
            clp.topMargin = dp(d, 6);
            clp.gravity = Gravity.CENTER_HORIZONTAL;
            seekWrap.addView(controlBar, clp);

            // The overlay is added last, after all children exist, and then brought forward and
            // focused so D-pad input lands on play/pause.
            realRoot.addView(overlay);
            overlay.setVisibility(View.VISIBLE);
            bringOverlayFront(activity);
            focusPlayPause();
        }

        private static ViewGroup resolveHudHost(Activity activity) {
            // The decor view is preferred over the content view so the overlay sits above
            // everything the activity puts in its content.
            try {
                View dec = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
                if (dec instanceof ViewGroup)
                    return (ViewGroup) dec;
            } catch (Throwable ignored) {
            }
            try {
                View content = activity.findViewById(android.R.id.content);
                if (content instanceof ViewGroup)
                    return (ViewGroup) content;
            } catch (Throwable ignored) {
            }
            return null;
        }

        private static void scrubLeakedHudFromPlayer(Activity activity) {
            // Cleans only inside the activity's playerView field. Without one, or if it is not a
            // ViewGroup, nothing happens.
            View player = fieldView(activity, "playerView");
            if (!(player instanceof ViewGroup))
                return;
            try {
                scrubLeakedHudRecursive((ViewGroup) player);
            } catch (Throwable ignored) {
            }
        }

        private static void scrubLeakedHudRecursive(ViewGroup parent) {
            // Walks children from last to first, so removing one does not shift the indexes still
            // to be visited. Seek bars and transport buttons are removed on their own, as is any
            // group tagged as this HUD, whose subtree is then skipped.
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                View child = parent.getChildAt(i);
                if (child == null)
                    continue;
                if (child instanceof SeekBarView || child instanceof TransportButton) {
                    parent.removeViewAt(i);
                    continue;
                }
                if (child instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) child;
                    Object tag = child.getTag();
                    if (tag != null && "xplay_clips_music_hud".equals(String.valueOf(tag))) {
                        parent.removeViewAt(i);
                        continue;
                    }
                    scrubLeakedHudRecursive(group);
                }
            }
        }

        /** Linha de progresso: tempo atual · seek bar · duração. */
        private static LinearLayout buildProgressRow(Activity activity, float d) {
            // Also assigns the static timeCur, seekBar and timeDur as a side effect. Later updates
            // reach them through those fields, not through the returned row.
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(d, 8), dp(d, 2), dp(d, 8), dp(d, 2));

            timeCur = new TextView(activity);
            timeCur.setText("00:00");
            timeCur.setTextColor(0xEEFFFFFF);
            timeCur.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            timeCur.setTypeface(Typeface.MONOSPACE);
            timeCur.setMinWidth(dp(d, 48));
            row.addView(timeCur);

            seekBar = new SeekBarView(activity, d);
            seekBar.setFocusable(true);
            seekBar.setFocusableInTouchMode(true);
            seekBar.setClickable(true);
            // The seek bar takes all remaining width between the two fixed-minimum time labels,
            // through a weight of 1 and a width of 0.
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, dp(d, 28), 1f);
            slp.leftMargin = dp(d, 12);
            slp.rightMargin = dp(d, 12);
            row.addView(seekBar, slp);
            // Focus changes redraw the bar in its thicker look and keep the controls visible.
            seekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    seekBar.setFocusedLook(hasFocus);
                    if (hasFocus) {
                        setControlsVisible(true);
                        scheduleHideControls();
                    }
                }
            });
            seekBar.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On the seek bar, left and right seek by 10 s, down moves to play/pause,
                    // center toggles and Back closes. Every other key, including up, falls back to
                    // default handling.
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        seekBy(activity, -SEEK_STEP_MS);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        seekBy(activity, SEEK_STEP_MS);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        focusPlayPause();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        togglePlayPause(activity);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                        return handleBack(activity);
                    return false;
                }
            });

            timeDur = new TextView(activity);
            timeDur.setText("00:00");
            timeDur.setTextColor(0xAAFFFFFF);
            timeDur.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            timeDur.setTypeface(Typeface.MONOSPACE);
            timeDur.setMinWidth(dp(d, 48));
            timeDur.setGravity(Gravity.END);
            row.addView(timeDur);
            return row;
        }

        /** Barra de transporte: anterior, play/pause, próximo. */
        private static LinearLayout buildControlBar(Activity activity, float d) {
            // Also assigns btnPrev, btnPlayPause and btnNext. Play/pause starts in PAUSE mode, and
            // updatePlayPauseLabel corrects it once the player state is known.
            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER);
            bar.setPadding(dp(d, 12), dp(d, 5), dp(d, 12), dp(d, 5));
            GradientDrawable barBg = new GradientDrawable();
            barBg.setColor(0xE6100C1C);
            barBg.setCornerRadius(dp(d, 22));
            barBg.setStroke(dp(d, 1), 0x667C3AED);
            bar.setBackground(barBg);
            bar.setElevation(14f);

            btnPrev = makeTransportButton(activity, d, TransportButton.MODE_PREV, false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            skipPrev(activity);
                        }
                    });

            btnPlayPause = makeTransportButton(activity, d, TransportButton.MODE_PAUSE, true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            togglePlayPause(activity);
                        }
                    });

            btnNext = makeTransportButton(activity, d, TransportButton.MODE_NEXT, false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            skipNext(activity);
                        }
                    });

            bar.addView(btnPrev, transportLp(d, false));
            bar.addView(btnPlayPause, transportLp(d, true));
            bar.addView(btnNext, transportLp(d, false));

            return bar;
        }

        private static LinearLayout.LayoutParams transportLp(float d, boolean primary) {
            // The 44 and 34 dp sizes have to match TransportButton.onMeasure, which sets the same
            // sides.
            int size = dp(d, primary ? 44 : 34);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = dp(d, 6);
            lp.rightMargin = dp(d, 6);
            lp.gravity = Gravity.CENTER_VERTICAL;
            return lp;
        }

        private static TransportButton makeTransportButton(final Activity activity, final float d, int mode,
                boolean primary, final View.OnClickListener click) {
            // Center and enter keys call performClick, so D-pad and touch share the same click
            // listener.
            final TransportButton btn = new TransportButton(activity, d, mode, primary);
            btn.setFocusable(true);
            btn.setFocusableInTouchMode(true);
            btn.setClickable(true);
            btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    btn.setFocusedLook(hasFocus);
                    if (hasFocus) {
                        setControlsVisible(true);
                        scheduleHideControls();
                    }
                }
            });
            btn.setOnClickListener(click);
            btn.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                            || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        v.performClick();
                        return true;
                    }
                    // Up from any transport button goes to the seek bar. It is consumed even when
                    // the seek bar is null.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (seekBar != null)
                            seekBar.requestFocus();
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                        return handleBack(activity);
                    // Left on the first button and right on the last act as extra previous and
                    // next presses. Left and right on other buttons return false and move focus
                    // normally.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && v == btnPrev) {
                        skipPrev(activity);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && v == btnNext) {
                        skipNext(activity);
                        return true;
                    }
                    return false;
                }
            });
            return btn;
        }

        /** Teclas no overlay. Com os controles escondidos, a primeira tecla também os mostra. */
        private static boolean dispatchClipKey(Activity activity, int keyCode, KeyEvent event) {
            // Only down events are handled, and Back always goes to handleBack first.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                return handleBack(activity);
            // While the controls are hidden, any key reveals them. Left/right and the media keys
            // also skip, center-type keys toggle, and every other key only moves focus to
            // play/pause. All of these are consumed.
            if (!controlsVisible) {
                setControlsVisible(true);
                scheduleHideControls();
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    skipPrev(activity);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    skipNext(activity);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    togglePlayPause(activity);
                    return true;
                }
                focusPlayPause();
                return true;
            }
            // Media keys work the same whether or not a control has focus.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                skipNext(activity);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                skipPrev(activity);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                togglePlayPause(activity);
                return true;
            }
            // When focus is on the overlay rather than on a control, D-pad left/right skip tracks
            // and center toggles, so the D-pad stays useful without focusing a button.
            if (!btnHasFocus() && (seekBar == null || !seekBar.hasFocus())) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    skipPrev(activity);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    skipNext(activity);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    togglePlayPause(activity);
                    return true;
                }
            }
            // Anything else restarts the hide timer and is not consumed, so normal focus movement
            // between controls still happens.
            scheduleHideControls();
            return false;
        }

        private static boolean btnHasFocus() {
            try {
                return (btnPrev != null && btnPrev.hasFocus())
                        || (btnPlayPause != null && btnPlayPause.hasFocus())
                        || (btnNext != null && btnNext.hasFocus());
            } catch (Throwable ignored) {
                return false;
            }
        }

        private static void setControlsVisible(boolean visible) {
            controlsVisible = visible;
            int v = visible ? View.VISIBLE : View.GONE;
            try {
                if (controlBar != null)
                    controlBar.setVisibility(v);
                if (progressRow != null)
                    progressRow.setVisibility(v);
                if (topInfo != null)
                    topInfo.setVisibility(v);
            } catch (Throwable ignored) {
            }
            // When the controls hide, focus moves to the overlay so that the next key still
            // reaches dispatchClipKey instead of being lost with the hidden buttons.
            if (!visible && overlay != null)
                overlay.requestFocus();
        }

        private static void scheduleHideControls() {
            // Removing first makes this a restart: only the latest call's 4.5 s counts.
            MAIN.removeCallbacks(hideControlsRunnable);
            MAIN.postDelayed(hideControlsRunnable, CONTROLS_HIDE_MS);
        }

        private static void focusPlayPause() {
            try {
                if (btnPlayPause != null)
                    btnPlayPause.requestFocus();
            } catch (Throwable ignored) {
            }
        }

        private static void updatePlayPauseLabel() {
            if (btnPlayPause == null)
                return;
            Object player = getExoPlayer(host);
            boolean playing = isPlayWhenReady(player);
            // The button shows the action it will take. While playWhenReady is true it draws
            // PAUSE, otherwise PLAY.
            btnPlayPause.setMode(playing ? TransportButton.MODE_PAUSE : TransportButton.MODE_PLAY);
        }

        private static void showLoading(boolean show) {
            try {
                if (loadingView != null)
                    loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            } catch (Throwable ignored) {
            }
        }

        private static void maybeHideLoading() {
            // The spinner is hidden once the player reports READY or ENDED. Any other state, or a
            // failed read, leaves it as it is.
            Object player = getExoPlayer(host);
            if (player == null)
                return;
            try {
                Object st = player.getClass().getMethod("getPlaybackState").invoke(player);
                int state = st instanceof Integer ? (Integer) st : -1;
                if (state == STATE_READY || state == STATE_ENDED)
                    showLoading(false);
            } catch (Throwable ignored) {
            }
        }

        private static void startPoll() {
            // Removing first keeps a second playQueue from starting two polling chains.
            MAIN.removeCallbacks(pollRunnable);
            MAIN.postDelayed(pollRunnable, POLL_MS);
        }

        private static void tryPollEnded() {
            // Does nothing once this clip's end is latched, or when neither the overlay nor
            // background audio is active.
            if (endedHandled || (!playingFromClips && !backgroundAudio))
                return;
            final Activity activity = host;
            Object player = getExoPlayer(activity);
            if (player == null)
                return;
            try {
                Object st = player.getClass().getMethod("getPlaybackState").invoke(player);
                int state = st instanceof Integer ? (Integer) st : -1;
                long pos = getPosition(player);
                long dur = getDuration(player);
                // A clip counts as nearly over when it is longer than 1.5 s, has started, and has
                // at most 700 ms left. For example, with a 200 000 ms duration and position 199
                // 400, 600 ms remain and it advances. Shorter clips advance only on ENDED.
                boolean nearEnd = dur > 1500L && pos > 0 && (dur - pos) <= 700L;
                if (state == STATE_ENDED || nearEnd) {
                    // The latch is set before skipNext, and playCurrent clears it again for the
                    // new clip.
                    endedHandled = true;
                    Log.i(TAG, "auto-next st=" + state + " nearEnd=" + nearEnd + " idx=" + index + "/" + queue.size());
                    skipNext(activity);
                } else {
                    updatePlayPauseLabel();
                }
            } catch (Throwable ignored) {
            }
        }

        private static void updateProgressUi() {
            // No updates while the user is dragging, so the poll does not fight the drag position
            // or the time label the drag writes.
            if (seekBar != null && seekBar.isDragging())
                return;
            Object player = getExoPlayer(host);
            if (player == null)
                return;
            long pos = getPosition(player);
            long dur = getDuration(player);
            if (timeCur != null)
                timeCur.setText(formatTime(pos));
            if (timeDur != null)
                timeDur.setText(dur > 0 ? formatTime(dur) : "--:--");
            if (seekBar != null) {
                // The fraction is position over duration, clamped to [0, 1]. For example, 45 s of
                // 180 s gives 0.25. An unknown duration gives 0 and a "--:--" label.
                float p = dur > 0 ? (float) ((double) pos / dur) : 0f;
                if (p < 0f)
                    p = 0f;
                if (p > 1f)
                    p = 1f;
                seekBar.setProgress(p);
                // Em background audio a PlayMusicNowBar acompanha o progresso.
                if (backgroundAudio)
                    PlayMusicNowBar.setProgress(p);
            }
        }

        // ─── Chrome / surface management ─────────────────────────────────────

        private static void applyFullscreenChrome(Activity activity) {
            if (activity == null)
                return;
            // Esconde o hub do Play Music antes do PlayerView aparecer.
            try {
                // The hub is hidden first, before the player view is brought up.
                PlayMusicHub.concealUnderPlayer();
            } catch (Throwable ignored) {
            }
            try {
                LiveBrowsePreviewFit.ensureFullscreenUnderOverlay(activity);
            } catch (Throwable ignored) {
            }
            try {
                UniTvShell.clearVideoOccluders(activity);
            } catch (Throwable ignored) {
            }
            try {
                java.lang.reflect.Field f = activity.getClass().getDeclaredField("overlayVisible");
                f.setAccessible(true);
                f.setBoolean(activity, false);
            } catch (Throwable ignored) {
            }
            // Each host view is looked up by field name and hidden. A field that is missing or not
            // a View is skipped.
            setVisible(fieldView(activity, "headerBar"), false);
            setVisible(fieldView(activity, "futebolContainer"), false);
            setVisible(fieldView(activity, "channelsContent"), false);
            setVisible(fieldView(activity, "channelList"), false);
            setVisible(fieldView(activity, "categoryList"), false);
            setVisible(fieldView(activity, "sideAppMenu"), false);
            setVisible(fieldView(activity, "searchOverlay"), false);
            setVisible(fieldView(activity, "epgBar"), false);
            try {
                // hideOverlay is a private method of the activity, so it is reached with
                // getDeclaredMethod. If it is missing, only this step is skipped.
                java.lang.reflect.Method hideOverlay = activity.getClass().getDeclaredMethod("hideOverlay");
                hideOverlay.setAccessible(true);
                hideOverlay.invoke(activity);
            } catch (Throwable ignored) {
            }
            try {
                HomeController.hide(activity);
            } catch (Throwable ignored) {
            }
            try {
                VodCatalogController.enterPlaybackFullscreen(activity);
            } catch (Throwable ignored) {
            }
            try {
                UniTvShell.clearVideoOccluders(activity);
            } catch (Throwable ignored) {
            }
            // The player view is shown at full alpha but made unfocusable, so D-pad focus stays in
            // the clip overlay rather than going to the video surface.
            View playerView = fieldView(activity, "playerView");
            if (playerView != null) {
                playerView.setAlpha(1f);
                playerView.setVisibility(View.VISIBLE);
                playerView.setFocusable(false);
                playerView.setFocusableInTouchMode(false);
                playerView.setElevation(0f);
                try {
                    playerView.setTranslationZ(0f);
                } catch (Throwable ignored) {
                }
                try {
                    playerView.bringToFront();
                } catch (Throwable ignored) {
                }
            }
            // Once the surface is up, its controller is disabled and the overlay is raised above
            // it again.
            disableNativePlayerChrome(activity);
            bringOverlayFront(activity);
            // Limpa de novo o que subir atrasado por cima do vídeo.
            try { UniTvShell.scheduleClearVideoOccluders(activity, 0L); } catch (Throwable ignored) {}
            try { UniTvShell.scheduleClearVideoOccluders(activity, 200L); } catch (Throwable ignored) {}
        }

        private static void bringOverlayFront(Activity activity) {
            if (overlay == null)
                return;
            try {
                // If the overlay's parent is not the current HUD host, it is moved there full-size
                // before being raised. Elevation and bringToFront then keep it above the player
                // surface.
                ViewGroup oldParent = overlay.getParent() instanceof ViewGroup ? (ViewGroup) overlay.getParent() : null;
                ViewGroup realRoot = resolveHudHost(activity);
                if (realRoot != null && oldParent != null && oldParent != realRoot) {
                    oldParent.removeView(overlay);
                    realRoot.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
                    oldParent = realRoot;
                }
                overlay.setElevation(64f);
                overlay.bringToFront();
                if (oldParent != null)
                    oldParent.bringChildToFront(overlay);
                // Any HUD parts found inside playerView are removed every time the overlay is
                // raised.
                scrubLeakedHudFromPlayer(activity);
            } catch (Throwable ignored) {
            }
        }

        /** Volta o chrome do app pro browse imersivo, com o player escondido. */
        private static void restoreAppChrome(Activity activity) {
            if (activity == null)
                return;
            boolean restored = false;
            // Entering immersive browse through the catalog controller is the main path. If that
            // fails, at least the header bar is hidden.
            try {
                Class<?> vc = Class.forName("com.zendavex.br.inject.VodCatalogController");
                vc.getMethod("enterImmersiveBrowse", Activity.class).invoke(null, activity);
                restored = true;
            } catch (Throwable ignored) {
            }
            if (!restored)
                setVisible(fieldView(activity, "headerBar"), false);
            // The player view is hidden, transparent and flat, so the catalog shows on the
            // wallpaper and not over a stopped frame.
            View playerView = fieldView(activity, "playerView");
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
                playerView.setAlpha(0f);
                playerView.setElevation(0f);
            }
            try {
                HomeController.hide(activity);
            } catch (Throwable ignored) {
            }
            try {
                UniTvShell.showWallpaper(activity);
            } catch (Throwable ignored) {
            }
        }

        /** Enquanto o clip toca, o root do Play Music fica transparente e sem foco;
         * o restore acontece no close. */
        private static void hideMusicChrome(Activity activity) {
            try {
                java.lang.reflect.Field f = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                        .getDeclaredField("root");
                f.setAccessible(true);
                Object root = f.get(null);
                // The root stays VISIBLE but at alpha 0 and cannot be clicked or focused. It keeps
                // its place in the layout while the clip owns all input.
                if (root instanceof View) {
                    musicRootSaved = (View) root;
                    musicRootPrevVis = musicRootSaved.getVisibility();
                    musicRootSaved.setAlpha(0f);
                    musicRootSaved.setVisibility(View.VISIBLE);
                    musicRootSaved.setClickable(false);
                    musicRootSaved.setFocusable(false);
                    musicRootSaved.setFocusableInTouchMode(false);
                }
            } catch (Throwable ignored) {
            }
            try {
                PlayMusicHub.concealUnderPlayer();
            } catch (Throwable ignored) {
            }
            try {
                // The catalog root is hidden as well, so nothing but the video sits under the
                // overlay.
                android.widget.FrameLayout vod = com.zendavex.br.inject.VodCatalogController.vodRootPublic();
                if (vod != null)
                    vod.setVisibility(View.GONE);
            } catch (Throwable ignored) {
            }
            try {
                UniTvShell.clearVideoOccluders(activity);
            } catch (Throwable ignored) {
            }
        }

        private static void restoreMusicChrome() {
            try {
                // The root saved at hide time is preferred. Otherwise it is read fresh from
                // PlayMusicScreen, which covers a close that comes before hideMusicChrome ever
                // ran.
                View root = musicRootSaved;
                if (root == null) {
                    java.lang.reflect.Field f = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                            .getDeclaredField("root");
                    f.setAccessible(true);
                    Object r = f.get(null);
                    if (r instanceof View)
                        root = (View) r;
                }
                if (root != null) {
                    root.setAlpha(1f);
                    root.setVisibility(View.VISIBLE);
                    root.setClickable(true);
                    root.setFocusable(true);
                    root.setFocusableInTouchMode(true);
                    root.bringToFront();
                }
            } catch (Throwable ignored) {
            }
            musicRootSaved = null;
        }

        // ─── ExoPlayer (via playerHolder da activity host) ─────────────

        private static boolean playUrlDirect(Activity activity, String url) {
            if (activity == null || TextUtils.isEmpty(url))
                return false;
            try {
                // Needs the activity's playerHolder field. If the holder is missing or null the
                // call returns false, and playCurrent then moves to the next item.
                java.lang.reflect.Field hf = activity.getClass().getDeclaredField("playerHolder");
                hf.setAccessible(true);
                Object holder = hf.get(activity);
                if (holder == null)
                    return false;
                View playerView = fieldView(activity, "playerView");
                if (playerView != null) {
                    try {
                        // Attaching first tries a signature typed with the Media3 PlayerView
                        // class, then one typed with the view's runtime class. If both fail, the
                        // URL is still played on whatever surface the holder already has.
                        Class<?> pv = Class.forName("androidx.media3.ui.PlayerView");
                        holder.getClass().getMethod("attach", pv).invoke(holder, playerView);
                    } catch (Throwable inner) {
                        try {
                            holder.getClass().getMethod("attach", playerView.getClass()).invoke(holder, playerView);
                        } catch (Throwable ignored) {
                        }
                    }
                    playerView.setAlpha(1f);
                    playerView.setVisibility(View.VISIBLE);
                    playerView.setFocusable(false);
                    playerView.setFocusableInTouchMode(false);
                    // An elevation of 2 lifts the surface just above siblings at 0. The overlay,
                    // at elevation 64, stays above it.
                    playerView.setElevation(2f);
                }
                disableNativePlayerChrome(activity);
                holder.getClass().getMethod("playUrl", String.class).invoke(holder, url);
                final Activity host = activity;
                // On the next frame the controller is hidden again and the overlay raised again,
                // after the holder has done its own view work for the new URL.
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        disableNativePlayerChrome(host);
                        bringOverlayFront(host);
                    }
                });
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "playUrlDirect", t);
                return false;
            }
        }

        private static void disableNativePlayerChrome(Activity activity) {
            View playerView = fieldView(activity, "playerView");
            if (playerView == null)
                return;
            try {
                // Each call has its own try, so a player view that lacks one of these methods
                // still gets the others.
                playerView.getClass().getMethod("setUseController", boolean.class).invoke(playerView, false);
            } catch (Throwable ignored) {
            }
            try {
                playerView.getClass().getMethod("hideController").invoke(playerView);
            } catch (Throwable ignored) {
            }
            try {
                playerView.getClass().getMethod("setControllerAutoShow", boolean.class).invoke(playerView, false);
            } catch (Throwable ignored) {
            }
            try {
                // Esconde filhos do PlayerView cuja classe tenha "controller" no nome.
                if (playerView instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) playerView;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        if (child == null)
                            continue;
                        String name = child.getClass().getName();
                        if (name != null && name.toLowerCase(java.util.Locale.US).contains("controller"))
                            child.setVisibility(View.GONE);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        private static void stopPlayer(Activity activity) {
            if (activity == null)
                return;
            Object holder = null;
            // A null activity, a missing playerHolder field or a null holder all end the call
            // quietly.
            try {
                java.lang.reflect.Field hf = activity.getClass().getDeclaredField("playerHolder");
                hf.setAccessible(true);
                holder = hf.get(activity);
            } catch (Throwable ignored) {
                return;
            }
            if (holder == null)
                return;
            try {
                // The holder's stop is tried first, and pause is used only if stop cannot be
                // called.
                holder.getClass().getMethod("stop").invoke(holder);
            } catch (Throwable inner) {
                try {
                    holder.getClass().getMethod("pause").invoke(holder);
                } catch (Throwable ignored) {
                }
            }
        }

        private static Object getExoPlayer(Activity activity) {
            if (activity == null)
                return null;
            // The player comes from playerHolder.getPlayer first, then from playerView.getPlayer.
            // Every failure gives null, which all callers treat as "no player".
            try {
                java.lang.reflect.Field hf = activity.getClass().getDeclaredField("playerHolder");
                hf.setAccessible(true);
                Object holder = hf.get(activity);
                if (holder != null) {
                    Object p = holder.getClass().getMethod("getPlayer").invoke(holder);
                    if (p != null)
                        return p;
                }
            } catch (Throwable ignored) {
            }
            View playerView = fieldView(activity, "playerView");
            if (playerView != null) {
                try {
                    return playerView.getClass().getMethod("getPlayer").invoke(playerView);
                } catch (Throwable ignored) {
                }
            }
            return null;
        }

        private static void setPlayWhenReady(Activity activity, boolean play) {
            Object p = getExoPlayer(activity);
            if (p == null)
                return;
            try {
                p.getClass().getMethod("setPlayWhenReady", boolean.class).invoke(p, play);
            } catch (Throwable ignored) {
            }
        }

        private static void seekTo(Activity activity, long ms) {
            Object p = getExoPlayer(activity);
            if (p == null)
                return;
            try {
                // seekTo(long) is tried first. If it cannot be called, seekTo(int, long) is tried
                // with item index 0.
                p.getClass().getMethod("seekTo", long.class).invoke(p, ms);
            } catch (Throwable ignored) {
                try {
                    p.getClass().getMethod("seekTo", int.class, long.class).invoke(p, 0, ms);
                } catch (Throwable inner) {
                }
            }
        }

        private static boolean isPlayWhenReady(Object p) {
            if (p == null)
                return false;
            try {
                Object r = p.getClass().getMethod("getPlayWhenReady").invoke(p);
                // Only a Boolean TRUE counts as playing. A null result or any failure gives false.
                return Boolean.TRUE.equals(r);
            } catch (Throwable ignored) {
                return false;
            }
        }

        private static long getPosition(Object p) {
            if (p == null)
                return 0L;
            try {
                Object r = p.getClass().getMethod("getCurrentPosition").invoke(p);
                // The position is read as long or int. Anything else, or a failure, gives 0.
                return r instanceof Long ? (Long) r : r instanceof Integer ? ((Integer) r).longValue() : 0L;
            } catch (Throwable ignored) {
                return 0L;
            }
        }

        private static long getDuration(Object p) {
            if (p == null)
                return 0L;
            try {
                Object r = p.getClass().getMethod("getDuration").invoke(p);
                long v = r instanceof Long ? (Long) r : r instanceof Integer ? ((Integer) r).longValue() : 0L;
                // Every negative duration maps to 0, including the Long.MIN_VALUE + 1 value Media3
                // uses for an unset time. Callers therefore treat 0 as "unknown".
                if (v < 0 || v == -9223372036854775807L)
                    return 0L;
                return v;
            } catch (Throwable ignored) {
                return 0L;
            }
        }

        // ─── Helpers ─────────────────────────────────────────────────────────

        private static String formatTime(long ms) {
            // Negative input shows as "00:00". Minutes switch to an hour form at 60. For example,
            // 65 000 ms gives "01:05", and 3 725 000 ms gives 62 minutes, so "1:02:05".
            if (ms < 0)
                ms = 0;
            long totalSec = ms / 1000L;
            long m = totalSec / 60L;
            long s = totalSec % 60L;
            if (m >= 60L) {
                long h = m / 60L;
                m = m % 60L;
                return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
            }
            return String.format(Locale.US, "%02d:%02d", m, s);
        }

        private static void setVisible(View view, boolean visible) {
            if (view == null)
                return;
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private static View fieldView(Activity activity, String name) {
            try {
                // getDeclaredField looks only at the activity's own class, not at its
                // superclasses. A null activity, a missing field or a non-View value all give
                // null.
                java.lang.reflect.Field f = activity.getClass().getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(activity);
                return v instanceof View ? (View) v : null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        private static int dp(float density, int dp) {
            // Rounds to the nearest pixel. For example, 150 dp at density 2.625 is 393.75, so 394
            // px.
            return Math.round(dp * density);
        }

        // ────────────────────────────────────────────────────────────────────
        // Seek bar custom desenhada em Canvas: focável (D-pad esquerda/direita
        // via key listener) e com seek por arrasto no toque.
        // ────────────────────────────────────────────────────────────────────
        private static final class SeekBarView extends View {
            /**
             * The density, kept so every size in measure and draw scales in dp.
             */
            private final float dens;
            private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint thumbRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            /**
             * Set in onDraw and reused by progressFromX, so touch mapping follows the drawn track.
             */
            private final RectF trackRect = new RectF();
            /**
             * The thumb position as a fraction of the track, always in [0, 1].
             */
            private float progress = 0f;
            private boolean focusedLook = false;
            /**
             * While true, setProgress ignores the poll's updates, so the thumb follows the finger.
             */
            private boolean dragging = false;

            SeekBarView(Context ctx, float density) {
                super(ctx);
                this.dens = density;
                trackPaint.setStyle(Paint.Style.FILL);
                progressPaint.setStyle(Paint.Style.FILL);
                thumbPaint.setStyle(Paint.Style.FILL);
                thumbRingPaint.setStyle(Paint.Style.STROKE);
                thumbRingPaint.setStrokeWidth(Math.max(2f, density * 2f));
                setWillNotDraw(false);
            }

            boolean isDragging() {
                return dragging;
            }

            void setProgress(float p) {
                // Changes under 0.001 are dropped to avoid a redraw on every poll tick when the
                // position has barely moved.
                if (dragging)
                    return;
                if (p < 0f)
                    p = 0f;
                if (p > 1f)
                    p = 1f;
                if (Math.abs(this.progress - p) < 0.001f)
                    return;
                this.progress = p;
                invalidate();
            }

            void setFocusedLook(boolean focused) {
                this.focusedLook = focused;
                invalidate();
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The height is fixed at 28 dp. The width comes from the layout, or falls back to
                // 200 dp when the parent leaves it unspecified.
                int h = Math.round(28 * dens);
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int mw = MeasureSpec.getMode(widthMeasureSpec);
                if (mw == MeasureSpec.UNSPECIFIED)
                    w = Math.round(200 * dens);
                setMeasuredDimension(Math.max(1, w), h);
            }

            private float progressFromX(float tx) {
                // Before the first draw the track width is 0, so an 8 dp inset is used instead.
                // For example, width 600 at density 2 gives a 32 px inset and a 568 px track, so x
                // = 300 maps to about 0.47.
                float insetLeft = trackRect.left;
                float insetRight = trackRect.width();
                if (insetRight <= 1f) {
                    insetLeft = 8f * dens;
                    insetRight = Math.max(1f, (float) getWidth() - 2f * insetLeft);
                }
                float p = (tx - insetLeft) / insetRight;
                if (p < 0f)
                    p = 0f;
                if (p > 1f)
                    p = 1f;
                return p;
            }

            private void applyDragProgress(float tx) {
                progress = progressFromX(tx);
                invalidate();
                // During a drag only the thumb and the current-time label change. The actual seek
                // happens on release.
                Object player = getExoPlayer(host);
                long dur = getDuration(player);
                if (dur > 0 && timeCur != null) {
                    timeCur.setText(formatTime((long) (progress * dur)));
                }
                setControlsVisible(true);
                scheduleHideControls();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event == null)
                    return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch down starts the drag right away and stops the parent from taking
                        // the gesture, so a horizontal drag is not stolen by scrolling.
                        dragging = true;
                        if (getParent() != null)
                            getParent().requestDisallowInterceptTouchEvent(true);
                        applyDragProgress(event.getX());
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (dragging) {
                            applyDragProgress(event.getX());
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Both up and cancel finish the drag and seek to the last touched fraction
                        // times the duration. Cancel therefore seeks too. With an unknown duration
                        // no seek happens, but the drag still ends.
                        if (dragging) {
                            applyDragProgress(event.getX());
                            Activity selfHost = ClipsMusicPlayer.host;
                            Object player = getExoPlayer(selfHost);
                            long dur = getDuration(player);
                            if (dur > 0)
                                seekTo(selfHost, (long) (progress * dur));
                            dragging = false;
                            // A touch seek clears the end latch, like seekBy.
                            endedHandled = false;
                        }
                        return true;
                }
                return super.onTouchEvent(event);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float w = getWidth();
                float h = getHeight();
                if (w <= 0 || h <= 0)
                    return;
                // The track is 9 dp thick when focused or dragging and 6 dp otherwise, and never
                // under 6 px. Its rounded ends use the track height as the radius.
                float trackH = Math.max(6f, dens * (focusedLook || dragging ? 9f : 6f));
                float cy = h * 0.5f;
                float inset = 8f * dens;
                trackRect.set(inset, cy - trackH * 0.5f, w - inset, cy + trackH * 0.5f);
                trackPaint.setColor(focusedLook ? 0x88FFFFFF : 0x44FFFFFF);
                canvas.drawRoundRect(trackRect, trackH, trackH, trackPaint);

                float thumbX = trackRect.left + trackRect.width() * progress;
                // The filled part is drawn only when it is more than 1 px wide. Its brighter end
                // covers at most 35% of the track or 48 dp, whichever is smaller.
                if (thumbX > trackRect.left + 1f) {
                    RectF prog = new RectF(trackRect.left, trackRect.top, thumbX, trackRect.bottom);
                    progressPaint.setColor(0xFF2563EB);
                    canvas.drawRoundRect(prog, trackH, trackH, progressPaint);
                    // destaque no trecho final da barra preenchida.
                    float glowW = Math.min(trackRect.width() * 0.35f, 48f * dens);
                    RectF glow = new RectF(Math.max(trackRect.left, thumbX - glowW), trackRect.top, thumbX,
                            trackRect.bottom);
                    progressPaint.setColor(0xFF3B6CFF);
                    canvas.drawRoundRect(glow, trackH, trackH, progressPaint);
                }

                float thumbR = dens * (focusedLook || dragging ? 10f : 7.5f);
                // The thumb centre is held inside the track by its radius, so at 0 or 1 the circle
                // does not spill past the ends.
                if (thumbX < trackRect.left + thumbR)
                    thumbX = trackRect.left + thumbR;
                if (thumbX > trackRect.right - thumbR)
                    thumbX = trackRect.right - thumbR;
                thumbPaint.setColor(0x66000000);
                canvas.drawCircle(thumbX, cy + 1.5f * dens, thumbR, thumbPaint);
                if (focusedLook || dragging) {
                    thumbRingPaint.setColor(0xFF00E5FF);
                    canvas.drawCircle(thumbX, cy, thumbR + 2.5f * dens, thumbRingPaint);
                }
                thumbPaint.setColor(0xFFFFFFFF);
                canvas.drawCircle(thumbX, cy, thumbR, thumbPaint);
                progressPaint.setColor(0xFF2563EB);
                canvas.drawCircle(thumbX, cy, thumbR * 0.42f, progressPaint);
            }
        }

        // ────────────────────────────────────────────────────────────────────
        // Botão de transporte redondo desenhado em Canvas, com anéis coloridos
        // quando focado.
        // Modes: PREV (barra + triângulo pra esquerda), PLAY (triângulo pra direita),
        // PAUSE (duas barras), NEXT (triângulo pra direita + barra).
        // ────────────────────────────────────────────────────────────────────
        private static final class TransportButton extends View {
            /**
             * These mode values are what setMode and drawIcon switch on. updatePlayPauseLabel
             * moves play/pause between PLAY and PAUSE.
             */
            static final int MODE_PREV = 1;
            static final int MODE_PLAY = 2;
            static final int MODE_PAUSE = 3;
            static final int MODE_NEXT = 4;

            private final float dens;
            private final boolean primary;
            private int mode;
            private boolean focusedLook;
            private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint ringGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path iconPath = new Path();

            TransportButton(Context ctx, float density, int mode, boolean primary) {
                super(ctx);
                this.dens = density;
                this.mode = mode;
                this.primary = primary;
                shadowPaint.setColor(0x88000000);
                fillPaint.setStyle(Paint.Style.FILL);
                iconPaint.setColor(0xFFFFFFFF);
                iconPaint.setStyle(Paint.Style.FILL);
                ringGlowPaint.setStyle(Paint.Style.STROKE);
                setWillNotDraw(false);
            }

            void setMode(int mode) {
                if (this.mode == mode)
                    return;
                this.mode = mode;
                invalidate();
            }

            void setFocusedLook(boolean focused) {
                this.focusedLook = focused;
                invalidate();
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The side is fixed at 44 or 34 dp, matching transportLp, whatever space the
                // parent offers.
                int side = primary ? Math.round(44 * dens) : Math.round(34 * dens);
                setMeasuredDimension(side, side);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float w = getWidth();
                float h = getHeight();
                float cx = w * 0.5f;
                float cy = h * 0.5f;
                // The radius is 40% of the smaller side. For example, 44 dp at density 2 is 88 px,
                // giving 35.2 px. The focus rings, up to 3.5 dp further out, still fit inside the
                // view.
                float baseR = Math.min(w, h) * 0.40f;
                // sombra simples por offset, sem BlurMaskFilter.
                canvas.drawCircle(cx, cy + 1.5f * dens, baseR, shadowPaint);
                if (focusedLook) {
                    ringGlowPaint.setStrokeWidth(Math.max(1.5f, 1.5f * dens));
                    ringGlowPaint.setColor(0xFF00E5FF);
                    canvas.drawCircle(cx, cy, baseR + 1.5f * dens, ringGlowPaint);
                    ringGlowPaint.setColor(0xFF60A5FA);
                    canvas.drawCircle(cx, cy, baseR + 2.5f * dens, ringGlowPaint);
                    ringGlowPaint.setColor(0xFFFF2D95);
                    canvas.drawCircle(cx, cy, baseR + 3.5f * dens, ringGlowPaint);
                }
                // The primary button is a violet disc that brightens when focused. The others are
                // dark discs with a thin violet ring.
                if (primary) {
                    fillPaint.setColor(focusedLook ? 0xFF8B4DFF : 0xFF5B2DB5);
                    canvas.drawCircle(cx, cy, baseR, fillPaint);
                    fillPaint.setColor(0xFF6A3FE0);
                    canvas.drawCircle(cx, cy - 0.5f * dens, baseR * 0.90f, fillPaint);
                } else {
                    fillPaint.setColor(0xFF1A1528);
                    canvas.drawCircle(cx, cy, baseR, fillPaint);
                    fillPaint.setColor(focusedLook ? 0xFF2A2440 : 0xFF221C33);
                    canvas.drawCircle(cx, cy - dens, baseR * 0.90f, fillPaint);
                    ringGlowPaint.setStrokeWidth(Math.max(1f, dens));
                    ringGlowPaint.setColor(0x667C3AED);
                    canvas.drawCircle(cx, cy, baseR - dens, ringGlowPaint);
                }
                // brilho superior
                fillPaint.setColor(0x33FFFFFF);
                canvas.drawCircle(cx, cy - baseR * 0.35f, baseR * 0.55f, fillPaint);
                drawIcon(canvas, cx, cy, baseR);
            }

            private void drawIcon(Canvas canvas, float cx, float cy, float baseR) {
                iconPaint.setColor(0xFFFFFFFF);
                iconPath.reset();
                // Icons scale with the button. s is 38% of the radius, and each shape below is
                // laid out as a multiple of s around the centre.
                float s = baseR * 0.38f;
                switch (mode) {
                    case MODE_PLAY: {
                        iconPath.moveTo(cx - s * 0.45f, cy - s);
                        iconPath.lineTo(cx - s * 0.45f, cy + s);
                        iconPath.lineTo(cx + s * 0.85f, cy);
                        iconPath.close();
                        canvas.drawPath(iconPath, iconPaint);
                        break;
                    }
                    case MODE_PAUSE: {
                        float barW = s * 0.32f;
                        float gap = s * 0.28f;
                        // two rounded vertical bars
                        canvas.drawRoundRect(cx - gap - barW, cy - s, cx - gap, cy + s, dens, dens, iconPaint);
                        canvas.drawRoundRect(cx + gap, cy - s, cx + gap + barW, cy + s, dens, dens, iconPaint);
                        break;
                    }
                    case MODE_PREV: {
                        // bar + left-pointing triangle
                        canvas.drawRoundRect(cx - s, cy - s * 0.85f, cx - s + s * 0.22f, cy + s * 0.85f,
                                dens, dens, iconPaint);
                        iconPath.moveTo(cx + s * 0.75f, cy - s);
                        iconPath.lineTo(cx + s * 0.75f, cy + s);
                        iconPath.lineTo(cx - s * 0.35f, cy);
                        iconPath.close();
                        canvas.drawPath(iconPath, iconPaint);
                        break;
                    }
                    case MODE_NEXT: {
                        // right-pointing triangle + bar
                        canvas.drawRoundRect(cx + s - s * 0.22f, cy - s * 0.85f, cx + s, cy + s * 0.85f,
                                dens, dens, iconPaint);
                        iconPath.moveTo(cx - s * 0.75f, cy - s);
                        iconPath.lineTo(cx - s * 0.75f, cy + s);
                        iconPath.lineTo(cx + s * 0.35f, cy);
                        iconPath.close();
                        canvas.drawPath(iconPath, iconPaint);
                        break;
                    }
                }
            }
        }

        // ─── Meta ────────────────────────────────────────────────────────────

        private static final class ClipMeta {
            final String title;
            final String artist;
            final String category;

            ClipMeta(String title, String artist, String category) {
                // Nulls become "" so bindClipInfo and the bar getters can use isEmpty and
                // equalsIgnoreCase without their own null checks.
                this.title = title != null ? title : "";
                this.artist = artist != null ? artist : "";
                this.category = category != null ? category : "";
            }
        }
    }
