/*
 * Builds and runs an overlay of the day's football matches inside the host activity's own layout,
 * with every view and flag held in static fields. show inserts the view tree under the header,
 * renders cached data at once and reloads the catalog on a background thread. A click on a match
 * card opens the detail pane, resolves its channels off the UI thread and previews the first one
 * by moving the player view into the preview frame; a channel click hands off to JogosLivePlay for
 * fullscreen. The counters openOp and loadGen stamp each background job, so a result that arrives
 * after the match or session changed is dropped. handleKey and handleBack route remote keys, and
 * leaveOverlay tears everything down and hands the player back.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import com.zendavex.br.inject.JogosDoDiaChannels.Match;
import com.zendavex.br.inject.JogosDoDiaChannels.Transmission;

/**
 * Tela "Jogos do dia" (aba JOGOS do cabeçalho): banners, filtros e as partidas do dia com escudos
 * e lembretes. OK numa partida abre o detalhe com os canais e toca a prévia no quadro; OK num
 * canal (ou na prévia) leva à tela cheia. Voltar desfaz um nível: tela cheia → detalhe → lista;
 * da lista, o VodCatalogController sai da seção. Estado estático: uma tela por processo.
 */
public final class JogosDoDiaScreen {
    private JogosDoDiaScreen() { }

    /**
     * Background threads post their results here, because the views may only be touched on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Tag da raiz, procurada por ProfileHubController, ChannelListFocusGuard e JogosLivePlay. */
    private static final Integer ROOT_TAG = Integer.valueOf(2131365712);

    /**
     * These views are set only by build. leaveOverlay nulls root but not the others, so the
     * methods that touch them first check sessionActive, isShowing, previewOpen or a null.
     */
    private static FrameLayout root, previewSlot;
    private static LinearLayout listPane, filterRow, listBox, detailPane, channelBox;
    private static TextView statusText, detailTitle, detailInfo, detailRemind, previewLabel;

    /**
     * sessionActive stays true while the screen is hidden behind fullscreen playback or the side
     * menu. previewOpen means the preview frame is playing. headerRevealed records the last value
     * passed to layoutBelowHeader.
     */
    private static boolean sessionActive, previewOpen, fullscreen, headerRevealed;
    /**
     * Uptime deadline set 400 ms after a consumed Back. A second delivery of the same press before
     * then is swallowed.
     */
    private static long backConsumedUntilMs;
    /** Sobe a cada partida aberta ou fechada; plays e buscas antigas se descartam. */
    private static int openOp, loadGen;
    /**
     * Holds either a FutebolsCatalog.CAMP_* value or a championship id. setData treats every value
     * <= 0 as a built-in filter.
     */
    private static int filter = FutebolsCatalog.CAMP_ALL;
    /**
     * Survives leaveOverlay and is cleared only by resetForLogout. With no cache, a reopened
     * screen therefore lists the previous data until the reload lands.
     */
    private static FutebolsCatalog.Data data;
    /**
     * handleBack uses current and activeTx together to restart the same preview when it leaves
     * fullscreen.
     */
    private static Match current;
    private static Transmission activeTx;
    /** O playerView enquanto está no quadro da prévia, e o browse ao vivo escondido por ela. */
    private static View movedPlayer, hiddenChannels;

    // Estado
    public static boolean isShowing() {
        // A screen made INVISIBLE for the side menu counts as not showing, so handleKey lets keys
        // pass through.
        return sessionActive && !fullscreen && root != null && root.getVisibility() == View.VISIBLE;
    }
    public static boolean isSessionActive() { return sessionActive; }
    public static boolean isPreviewSessionOpen() { return sessionActive && previewOpen; }
    public static boolean isFullscreenPlayback() { return sessionActive && fullscreen; }
    public static boolean isHeaderRevealed() { return isShowing() && headerRevealed; }
    /**
     * uptimeMillis is monotonic, so changing the wall clock cannot stretch or shorten the window.
     */
    public static boolean isJogosBackRecentlyConsumed() { return SystemClock.uptimeMillis() < backConsumedUntilMs; }
    /**
     * JogosLivePlay receives openOp in startFullscreenMatch and can check it here to tell whether
     * the match is still the one open.
     */
    public static boolean isOpenOpCurrent(int op) { return sessionActive && op == openOp; }

    // Navegação
    public static void show(Activity a) {
        // Both helpers are bound to the activity before any view is built, because the preview and
        // channel lookups later go through them.
        if (a == null || a.isFinishing()) return;
        JogosLivePlay.bindActivity(a);
        JogosDoDiaChannels.bindActivity(a);
        try {
            // Sets VodCatalogController's static mode field to MODE_JOGOS through reflection. Any
            // failure is ignored and the mode keeps its previous value.
            Field mode = VodCatalogController.class.getDeclaredField("mode");
            mode.setAccessible(true);
            mode.setInt(null, VodCatalogController.MODE_JOGOS);
        } catch (Throwable ignored) {}
        // Rebuilds when there is no root, when the root belongs to another activity instance, or
        // when it has been detached.
        if (root == null || root.getContext() != a || !root.isAttachedToWindow()) build(a);
        if (!sessionActive) filter = FutebolsCatalog.CAMP_ALL;
        sessionActive = true;
        fullscreen = false;
        root.setVisibility(View.VISIBLE);
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        View header = find(a, "headerBar");
        layoutBelowHeader(a, header != null && header.getVisibility() == View.VISIBLE);
        JogosBannerCarousel.start(a);
        // A cache hit fills the list at once. Otherwise renderList shows the loading text or the
        // previous data.
        FutebolsCatalog.Data cached = FutebolsCatalog.peekCache(a);
        if (cached != null) setData(a, cached);
        else renderList(a);
        // Each show increments loadGen, and the posted result applies only if the value is
        // unchanged. Example: show takes gen 5 and a second show takes 6, so load 5 finishes,
        // finds 5 != 6 and is discarded. leaveOverlay also increments loadGen, which drops loads
        // that finish after exit.
        final int gen = ++loadGen;
        final Activity act = a;
        new Thread(() -> {
            final FutebolsCatalog.Data d = FutebolsCatalog.load(act);
            MAIN.post(() -> { if (gen == loadGen && sessionActive) setData(act, d); });
        }, "jogos-load").start();
    }

    public static void hide(Activity a) { leaveOverlay(a, true); }

    /**
     * Returns true when the press was consumed. Each consumed press unwinds one level.
     */
    public static boolean handleBack(Activity a) {
        if (a == null || !sessionActive) return false;
        // O mesmo Voltar pode chegar por mais de um caminho (tecla, JogosLivePlay, catálogo).
        if (isJogosBackRecentlyConsumed()) return true;
        // From fullscreen the overlay and header come back. If a match and channel are known, the
        // same transmission restarts in the preview frame; otherwise the screen falls back to the
        // list.
        if (fullscreen) {
            fullscreen = false;
            JogosLivePlay.clearPlayingFromJogos();
            root.setVisibility(View.VISIBLE);
            root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            try { VodCatalogController.revealHeaderIfImmersive(a); } catch (Throwable ignored) {}
            if (current != null && activeTx != null) startPreview(a, activeTx);
            else closeDetail(a);
        } else if (detailPane.getVisibility() == View.VISIBLE) {
            closeDetail(a);
        } else {
            // At list level, returning false lets the caller leave the section.
            return false;
        }
        // The window opens only when a press was consumed.
        backConsumedUntilMs = SystemClock.uptimeMillis() + 400L;
        return true;
    }

    /** D-pad e OK dentro da tela são tratados aqui, antes do player dos Jogos ver as teclas. */
    public static boolean handleKey(Activity a, KeyEvent e) {
        if (a == null || e == null || !isShowing()) return false;
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // On key-down, Back runs handleBack. On key-up, Back is consumed only inside the 400 ms
        // window, so the up of a handled press goes no further.
        if (code == KeyEvent.KEYCODE_BACK) return down ? handleBack(a) : isJogosBackRecentlyConsumed();
        // dir stays 0 for any key that is not a D-pad arrow.
        int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        boolean enter = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (dir == 0 && !enter) return false;
        View f = a.getWindow().getDecorView().findFocus();
        // With nothing focused, the first key-down places focus in the content. The key is
        // consumed either way.
        if (f == null) {
            if (down) requestContentFocus();
            return true;
        }
        // Foco no cabeçalho: o próprio cabeçalho trata (baixo volta ao conteúdo).
        if (!inside(f, root)) return false;
        // Key-ups and auto-repeated OK presses are consumed with no action, so holding OK clicks
        // only once while a held arrow keeps moving.
        if (!down || e.getRepeatCount() > 0 && enter) return true;
        if (enter) {
            f.performClick();
            return true;
        }
        // Focus moves by a manual search that stays inside the screen. Leaving upward goes to the
        // JOGOS tab; leaving in any other direction keeps focus where it is.
        View next = f.focusSearch(dir);
        if (next != null && inside(next, root)) next.requestFocus();
        else if (dir == View.FOCUS_UP) VodCatalogController.focusJogosTab(a);
        return true;
    }

    /**
     * In detail, focus goes to the first channel chip, or to the preview frame while there are
     * none. In the list, focus goes to the first card, or to the first filter chip when the list
     * is empty. Returns whether a view took focus.
     */
    public static boolean requestContentFocus() {
        if (!sessionActive || fullscreen || root == null) return false;
        root.setVisibility(View.VISIBLE);
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        View target = detailPane.getVisibility() == View.VISIBLE
                ? firstFocusable(channelBox) : firstFocusable(listBox);
        if (target == null) target = detailPane.getVisibility() == View.VISIBLE ? previewSlot : firstFocusable(filterRow);
        return target != null && target.requestFocus();
    }

    public static void layoutBelowHeader(Activity a, boolean belowHeader) {
        // headerRevealed is recorded even when the root is missing or its params cannot take a
        // margin.
        headerRevealed = belowHeader;
        if (root == null || a == null || !(root.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        View header = find(a, "headerBar");
        // Falls back to 64dp when the header is missing or not yet measured, that is, when its
        // height is still 0.
        int h = header != null && header.getHeight() > 0 ? header.getHeight() : dp(a, 64);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        lp.topMargin = belowHeader ? h : 0;
        root.setLayoutParams(lp);
    }

    /** O menu lateral abre por cima: a tela some (sessão segue) até o foco voltar ao conteúdo. */
    public static void yieldOverlayForSideMenu(Activity a) {
        if (!isShowing()) return;
        // Closing the detail first stops any preview, so nothing keeps playing under the side
        // menu.
        if (detailPane.getVisibility() == View.VISIBLE) closeDetail(a);
        root.setVisibility(View.INVISIBLE);
    }

    /** Fecha a sessão e tira a tela; com stopPlayback, para a prévia/tela cheia dos Jogos. */
    public static void leaveOverlay(Activity a, boolean stopPlayback) {
        // Nothing to do when there is neither a session nor a root.
        if (!sessionActive && root == null) return;
        boolean playing = previewOpen || fullscreen;
        sessionActive = previewOpen = fullscreen = false;
        // Incrementing both counters invalidates pending channel lookups and catalog loads.
        openOp++;
        loadGen++;
        current = null;
        activeTx = null;
        JogosBannerCarousel.detach();
        // Playback is stopped only when this screen was previewing or in fullscreen.
        if (stopPlayback && playing) {
            JogosLivePlay.clearPlayingFromJogos();
            if (a != null) PlaybackHardStop.stop(a, true, false);
        }
        // The player must be returned while the root is still attached, because
        // restorePlayerToNativeLayout re-parents it into the root's parent.
        restorePlayerToNativeLayout(a);
        if (root != null && root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
        root = null;
    }

    public static void resetForLogout() {
        // Also drops the cached list, so the next account starts from the loading state.
        leaveOverlay(null, true);
        data = null;
    }

    // Layout do player
    /** Leva o playerView para dentro do quadro da prévia (volta com restorePlayerToNativeLayout). */
    public static void placePlayerForPreview(Activity a) {
        if (a == null || !sessionActive || fullscreen || previewSlot == null) return;
        View pv = find(a, "playerView");
        if (pv == null) return;
        // The player is re-parented only once. Later calls only make it visible again.
        if (pv.getParent() != previewSlot) {
            // O browse ao vivo (visível por baixo desta tela) sai de cena durante a prévia, para
            // o encaixe do preview ao vivo não levar o player de volta ao previewFrame.
            LiveBrowsePreviewFit.resetSession();
            View ch = find(a, "channelsContent");
            if (ch != null && ch.getVisibility() == View.VISIBLE) {
                ch.setVisibility(View.GONE);
                hiddenChannels = ch;
            }
            if (pv.getParent() instanceof ViewGroup) ((ViewGroup) pv.getParent()).removeView(pv);
            // Index 0 keeps the player beneath previewLabel, so the status text draws over the
            // video.
            previewSlot.addView(pv, 0, new FrameLayout.LayoutParams(-1, -1));
            movedPlayer = pv;
        }
        pv.setAlpha(1f);
        pv.setVisibility(View.VISIBLE);
    }

    public static void onPreviewPlaybackStarted(Activity a) {
        // The loading label disappears once the first frames play. onPreviewBuffering can bring it
        // back.
        if (previewOpen && previewLabel != null) previewLabel.setVisibility(View.GONE);
    }

    /** A MainActivity repassa o buffering aqui durante os Jogos: rótulo na prévia, spinner na tela cheia. */
    public static void onPreviewBuffering(Activity a, boolean buffering) {
        // In the preview, buffering reuses the label. Otherwise the activity's bufferSpinner is
        // shown and raised above the fullscreen player.
        if (previewOpen && !fullscreen && previewLabel != null) {
            previewLabel.setText("Carregando…");
            previewLabel.setVisibility(buffering ? View.VISIBLE : View.GONE);
            return;
        }
        View s = find(a, "bufferSpinner");
        if (s == null) return;
        s.setVisibility(buffering ? View.VISIBLE : View.GONE);
        if (buffering) ensureFullscreenBufferSpinner(a);
    }

    public static void forceFullNativePlayerBounds(Activity a) { restorePlayerToNativeLayout(a); }

    /** Devolve o player do quadro da prévia à raiz da MainActivity, em tela cheia, por baixo de tudo. */
    public static void restorePlayerToNativeLayout(Activity a) {
        View pv = movedPlayer;
        movedPlayer = null;
        // The browse is shown again even when the player cannot be moved back.
        if (hiddenChannels != null) hiddenChannels.setVisibility(View.VISIBLE);
        hiddenChannels = null;
        // Returns without moving the player when it was never moved, has been re-parented
        // elsewhere, or the root is no longer attached. movedPlayer is already cleared in each of
        // these cases.
        if (pv == null || root == null || pv.getParent() != previewSlot || !(root.getParent() instanceof ViewGroup)) return;
        // Index 0 of the root's parent places the player beneath the overlay and the header.
        // fullLp fills the parent through ConstraintLayout constraints.
        previewSlot.removeView(pv);
        ((ViewGroup) root.getParent()).addView(pv, 0, fullLp());
    }

    /**
     * Moves the player out of the preview frame and then hides the overlay.
     * finishFullscreenTransition only sets the flags and hides, for a player that is already in
     * place.
     */
    public static void stageFullscreenPlayer(Activity a) {
        if (!sessionActive) return;
        previewOpen = false;
        fullscreen = true;
        restorePlayerToNativeLayout(a);
        hideOverlayForFullscreen(a);
    }

    public static void finishFullscreenTransition(Activity a) {
        if (!sessionActive) return;
        previewOpen = false;
        fullscreen = true;
        hideOverlayForFullscreen(a);
    }

    /**
     * Runs only while fullscreen is set. It restores the overlay, the header and content focus.
     */
    public static void abortFullscreenTransition(Activity a) {
        if (!fullscreen) return;
        fullscreen = false;
        if (root != null) root.setVisibility(View.VISIBLE);
        try { VodCatalogController.revealHeaderIfImmersive(a); } catch (Throwable ignored) {}
        requestContentFocus();
    }

    public static void ensureFullscreenBufferSpinner(Activity a) {
        View s = find(a, "bufferSpinner");
        if (s == null) return;
        s.setElevation(dp(a, 20));
        s.bringToFront();
    }

    public static void hideOverlayForFullscreen(Activity a) {
        if (root == null) return;
        // Blocking descendants keeps D-pad focus off the children of the invisible overlay.
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        root.setVisibility(View.INVISIBLE);
    }

    /** A partida segue tocando como TV ao vivo: a sessão dos Jogos termina sem parar o player. */
    public static void releasePlayerToLiveTv(Activity a) { leaveOverlay(a, false); }

    // ─── Partida: detalhe, prévia e tela cheia ───

    static void openMatch(final Activity a, final Match m) {
        // Does nothing when the session has ended, for example for a click delivered after
        // leaveOverlay.
        if (a == null || m == null || !sessionActive) return;
        current = m;
        activeTx = null;
        // The detail opens under a new op. The channel lookup started below carries it, and
        // closeDetail or another openMatch invalidates it.
        final int op = ++openOp;
        listPane.setVisibility(View.GONE);
        detailPane.setVisibility(View.VISIBLE);
        detailTitle.setText(m.team1 + "  x  " + m.team2);
        detailInfo.setText(statusLabel(m) + "  ·  " + m.competition);
        boolean ended = "ended".equals(m.status);
        // The reminder button appears only for upcoming matches.
        detailRemind.setVisibility("soon".equals(m.status) ? View.VISIBLE : View.GONE);
        detailRemind.setText(remindLabel(a, m));
        previewLabel.setText(ended ? "Jogo encerrado" : "Buscando canais…");
        previewLabel.setVisibility(View.VISIBLE);
        channelBox.removeAllViews();
        // The preview frame holds focus while channels resolve, so the user does not land on the
        // hidden list.
        previewSlot.requestFocus();
        // Ended matches skip the lookup and keep the "Jogo encerrado" label.
        if (ended) return;
        new Thread(() -> {
            final ArrayList<Transmission> txs = JogosDoDiaChannels.resolveAllPlayable(a, m);
            MAIN.post(() -> showChannels(a, txs, op));
        }, "jogos-canais").start();
    }

    private static void showChannels(Activity a, ArrayList<Transmission> txs, int op) {
        // Drops the result when the detail was closed or another match was opened meanwhile.
        if (!isOpenOpCurrent(op)) return;
        if (txs.isEmpty()) {
            previewLabel.setText("Nenhum canal disponível para este jogo.");
            return;
        }
        for (final Transmission tx : txs) {
            // The chip shows the channel name, or chipLabel when the name is empty.
            TextView chip = button(a, tx.channelName.isEmpty() ? tx.chipLabel : tx.channelName);
            chip.setTag("jogos_canal:" + tx.streamId);
            chip.setOnClickListener(v -> watch(a, tx));
            channelBox.addView(chip, margins(a, -1, 0, 0, 8));
        }
        // Focus moves to the first chip only while the user is still on the preview frame or
        // nothing has focus. A user who has already moved keeps their place.
        if (previewSlot.isFocused() || a.getWindow().getDecorView().findFocus() == null) channelBox.getChildAt(0).requestFocus();
        // The first channel previews automatically.
        startPreview(a, txs.get(0));
    }

    /**
     * When playNow refuses, previewOpen is set back to false and the label shows "Prévia
     * indisponível". On success the label stays until onPreviewPlaybackStarted hides it.
     */
    private static void startPreview(Activity a, Transmission tx) {
        activeTx = tx;
        previewOpen = true;
        previewLabel.setText("Carregando prévia…");
        previewLabel.setVisibility(View.VISIBLE);
        if (!JogosLivePlay.playNow(a, tx.streamId, tx.channelName)) {
            previewOpen = false;
            previewLabel.setText("Prévia indisponível");
        }
    }

    /** OK num canal: o da prévia sobe para a tela cheia sem recarregar; outro abre direto em tela cheia. */
    private static void watch(Activity a, Transmission tx) {
        // A preview-frame click before any channel exists passes null, which is ignored here.
        if (tx == null) return;
        if (previewOpen && activeTx != null && activeTx.streamId == tx.streamId) {
            JogosLivePlay.promotePreviewToFullscreen(a);
            return;
        }
        activeTx = tx;
        // openOp is passed so JogosLivePlay can later check isOpenOpCurrent. A refusal only shows
        // a toast, and activeTx keeps the new channel.
        if (!JogosLivePlay.startFullscreenMatch(a, tx.streamId, tx.channelName, openOp)) {
            Toast.makeText(a, "Transmissão indisponível", Toast.LENGTH_SHORT).show();
        }
    }

    private static void closeDetail(Activity a) {
        // Invalidates any channel lookup still running for the closed match.
        openOp++;
        Match m = current;
        current = null;
        activeTx = null;
        if (previewOpen) {
            previewOpen = false;
            JogosLivePlay.clearPlayingFromJogos();
            // The preview stops before the player is returned and the list shown.
            PlaybackHardStop.stop(a, true, false);
        }
        restorePlayerToNativeLayout(a);
        detailPane.setVisibility(View.GONE);
        listPane.setVisibility(View.VISIBLE);
        renderList(a); // o detalhe pode ter mudado o lembrete da partida: o sino da lista se redesenha
        // Finds the card of the match just closed by its tag and focuses it. Without one, focus
        // falls back to requestContentFocus.
        View card = m != null ? listBox.findViewWithTag("jogos_partida:" + JogosMatchReminder.matchKey(m)) : null;
        if (card != null) card.requestFocus();
        else requestContentFocus();
    }

    // ─── Lista ───

    private static void setData(Activity a, FutebolsCatalog.Data d) {
        data = d;
        // Sorts a copy by name, ignoring case, so the catalog's own list is left as it is.
        ArrayList<FutebolsCatalog.Championship> camps = new ArrayList<>(d.championships);
        Collections.sort(camps, (x, y) -> x.name.compareToIgnoreCase(y.name));
        // A filter <= 0 counts as known at once. A positive filter stays known only if a listed
        // championship has that id.
        boolean known = filter <= 0;
        filterRow.removeAllViews();
        addFilter(a, FutebolsCatalog.CAMP_ALL, "Todos");
        addFilter(a, FutebolsCatalog.CAMP_LIVE, "Ao vivo");
        addFilter(a, FutebolsCatalog.CAMP_TODAY, "Hoje");
        addFilter(a, FutebolsCatalog.CAMP_SOON, "Em breve");
        addFilter(a, FutebolsCatalog.CAMP_ENDED, "Encerrados");
        for (FutebolsCatalog.Championship c : camps) {
            // Championships with no matches get no chip, and a filter pointing at them is reset
            // below.
            if (c.matchCount <= 0) continue;
            addFilter(a, c.id, c.name);
            known |= c.id == filter;
        }
        if (!known) filter = FutebolsCatalog.CAMP_ALL;
        styleFilters(a);
        renderList(a);
    }

    private static void addFilter(final Activity a, final int id, String label) {
        TextView chip = button(a, label);
        chip.setTag("jogos_filtro:" + id);
        chip.setOnClickListener(v -> {
            filter = id;
            styleFilters(a);
            renderList(a);
        });
        filterRow.addView(chip, margins(a, -2, 0, 8, 0));
    }

    private static void styleFilters(Activity a) {
        for (int i = 0; i < filterRow.getChildCount(); i++) {
            View c = filterRow.getChildAt(i);
            boolean sel = ("jogos_filtro:" + filter).equals(c.getTag());
            // The selected chip is found by comparing tags, because a championship id is not a
            // child index.
            c.setBackground(FocusTheme.selector(density(a), dp(a, 16), sel ? FocusTheme.ACCENT : 0xFF1A2238));
        }
    }

    private static void renderList(Activity a) {
        View f = a.getWindow().getDecorView().findFocus();
        // removeAllViews drops focus. The tag of the focused card or bell is kept so the same item
        // can be refocused after the rebuild.
        Object focusedTag = f != null && inside(f, listBox) ? f.getTag() : null;
        listBox.removeAllViews();
        ArrayList<Match> ms = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (data != null) {
            for (Match m : data.matches) {
                // refreshStatus updates each match's status against the current time before
                // filtering, so the live, upcoming and ended groups change between renders.
                JogosDoDiaChannels.refreshStatus(m, now);
                if (accepts(m)) ms.add(m);
            }
        }
        // Sorts live first, then upcoming, then ended, and by kickoff inside a group. Example: a
        // live match that kicked off at 18:00 precedes an upcoming one at 16:00, and an upcoming
        // 16:00 match precedes one at 19:00.
        Collections.sort(ms, (x, y) -> order(x) == order(y)
                ? Long.compare(JogosMatchReminder.kickoffAtMillis(x), JogosMatchReminder.kickoffAtMillis(y))
                : Integer.compare(order(x), order(y)));
        // The status line shows only when nothing passes the filter. The text tells apart data not
        // yet loaded, no matches at all, and a filter with no matches.
        statusText.setText(data == null ? "Carregando jogos…"
                : data.matches.isEmpty() ? "Nenhum jogo hoje." : "Nenhum jogo neste filtro.");
        statusText.setVisibility(ms.isEmpty() ? View.VISIBLE : View.GONE);
        for (Match m : ms) listBox.addView(row(a, m));
        // Focus is restored only if it was inside the list. A vanished item yields to the first
        // card.
        if (focusedTag != null) {
            View again = listBox.findViewWithTag(focusedTag);
            if (again == null) again = firstFocusable(listBox);
            if (again != null) again.requestFocus();
            else requestContentFocus();
        }
    }

    private static boolean accepts(Match m) {
        switch (filter) {
            case FutebolsCatalog.CAMP_ALL: return true;
            case FutebolsCatalog.CAMP_LIVE: return order(m) == 0;
            // A match with an empty matchDate counts as today.
            case FutebolsCatalog.CAMP_TODAY: return m.matchDate.isEmpty() || m.matchDate.equals(today());
            case FutebolsCatalog.CAMP_SOON: return "soon".equals(m.status);
            case FutebolsCatalog.CAMP_ENDED: return "ended".equals(m.status);
            // Any other value is a championship id and is matched against competitionId.
            default: return m.competitionId == filter;
        }
    }

    /** Ao vivo primeiro, depois os próximos e por fim os encerrados. */
    private static int order(Match m) {
        // Halftime counts as live for both ordering and the "Ao vivo" filter.
        return "live".equals(m.status) || "halftime".equals(m.status) ? 0 : "ended".equals(m.status) ? 2 : 1;
    }

    private static View row(final Activity a, final Match m) {
        final String key = JogosMatchReminder.matchKey(m);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(a, 4), 0, dp(a, 4));
        LinearLayout card = new LinearLayout(a);
        // The card and bell tags carry the match key. renderList and closeDetail use them to find
        // the same match again.
        card.setTag("jogos_partida:" + key);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        focusable(a, card, 0xFF141B2E);
        TextView st = text(a, statusLabel(m), 14, true);
        st.setTextColor(order(m) == 0 ? 0xFFEF4444 : "ended".equals(m.status) ? 0xFF94A3B8 : 0xFFFFFFFF);
        card.addView(st, new LinearLayout.LayoutParams(dp(a, 86), -2));
        card.addView(crest(a, m.team1, m.team1Logo, 36));
        LinearLayout mid = new LinearLayout(a);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.addView(text(a, m.team1 + "  x  " + m.team2, 16, true));
        StringBuilder info = new StringBuilder(m.competition);
        // The date is added only when it is not today.
        if (!m.matchDate.isEmpty() && !m.matchDate.equals(today())) info.append("  ·  ").append(JogosMatchReminder.formatDateShort(m.matchDate));
        // The chipLabels of all transmissions are joined after the competition, separated by
        // commas.
        for (int i = 0; i < m.transmissions.size(); i++) info.append(i == 0 ? "  ·  " : ", ").append(m.transmissions.get(i).chipLabel);
        TextView sub = text(a, info.toString(), 13, false);
        sub.setTextColor(0xFF94A3B8);
        mid.addView(sub);
        // The weight is set on the params from margins after addView, so the middle column takes
        // the width left between the two crests.
        card.addView(mid, margins(a, 0, 12, 0, 0));
        ((LinearLayout.LayoutParams) mid.getLayoutParams()).weight = 1f;
        card.addView(crest(a, m.team2, m.team2Logo, 36));
        card.setOnClickListener(v -> openMatch(a, m));
        row.addView(card, new LinearLayout.LayoutParams(0, -2, 1f));
        // Only upcoming matches get a bell. It sits outside the card as its own focus stop and
        // relabels itself after each toggle.
        if ("soon".equals(m.status)) {
            final TextView bell = button(a, remindLabel(a, m));
            bell.setTag("jogos_lembrete:" + key);
            bell.setOnClickListener(v -> {
                JogosMatchReminder.toggle(a, m);
                bell.setText(remindLabel(a, m));
            });
            // margins takes the width in pixels, so the bell is 150dp wide with an 8dp left
            // margin.
            row.addView(bell, margins(a, dp(a, 150), 8, 0, 0));
        }
        return row;
    }

    private static String statusLabel(Match m) {
        if ("live".equals(m.status)) return "AO VIVO";
        if ("halftime".equals(m.status)) return "INTERVALO";
        if ("ended".equals(m.status)) return "Encerrado";
        // Upcoming matches show their time label, or "Em breve" when it is empty.
        return m.timeLabel.isEmpty() ? "Em breve" : m.timeLabel;
    }

    private static String remindLabel(Activity a, Match m) {
        return JogosMatchReminder.isEnabled(a, JogosMatchReminder.matchKey(m)) ? "Lembrete ativo" : "Lembrar";
    }

    private static String today() {
        // Gives the São Paulo calendar date as zero-padded year-month-day, the form compared
        // against matchDate. Locale.US keeps the digits ASCII.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    // ─── Montagem ───

    /** A raiz entra no layout da MainActivity logo abaixo do cabeçalho (menu lateral e spinner ficam por cima). */
    private static void build(final Activity a) {
        // A root left from an earlier build is removed from its old parent first.
        if (root != null && root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
        View header = find(a, "headerBar");
        // The root takes the header's index in the header's parent, so it is drawn beneath the
        // header. layoutBelowHeader then moves it down with a top margin.
        ViewGroup host = (ViewGroup) header.getParent();
        root = new FrameLayout(a);
        root.setTag(ROOT_TAG);
        root.setBackgroundColor(0xFF0B1020);
        // A clickable root absorbs touches, which keeps them from reaching the layout underneath.
        root.setClickable(true);
        host.addView(root, host.indexOfChild(header), fullLp());
        int pad = dp(a, 24);

        listPane = new LinearLayout(a);
        listPane.setOrientation(LinearLayout.VERTICAL);
        listPane.setPadding(pad, dp(a, 12), pad, 0);
        FrameLayout banner = new FrameLayout(a);
        ImageView bannerImage = new ImageView(a);
        banner.addView(bannerImage, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout dots = new LinearLayout(a);
        banner.addView(dots, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // The carousel receives the banner's frame, image and dot row and drives them itself until
        // detach.
        JogosBannerCarousel.attach(a, banner, bannerImage, dots);
        listPane.addView(banner, new LinearLayout.LayoutParams(-1, dp(a, 120)));
        listPane.addView(text(a, "Jogos do dia", 22, true), margins(a, -2, 0, 0, 8));
        filterRow = new LinearLayout(a);
        HorizontalScrollView filters = new HorizontalScrollView(a);
        filters.setHorizontalScrollBarEnabled(false);
        filters.addView(filterRow);
        listPane.addView(filters, margins(a, -1, 0, 0, 8));
        statusText = text(a, "Carregando jogos…", 15, false);
        statusText.setTextColor(0xFF94A3B8);
        listPane.addView(statusText);
        listBox = new LinearLayout(a);
        listBox.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(listBox);
        // Zero height with weight 1 lets the scroll take the height left below the banner, title
        // and filters.
        listPane.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(listPane, new FrameLayout.LayoutParams(-1, -1));

        detailPane = new LinearLayout(a);
        detailPane.setOrientation(LinearLayout.VERTICAL);
        detailPane.setPadding(pad, pad, pad, pad);
        // The detail pane stays hidden until openMatch shows it in place of the list.
        detailPane.setVisibility(View.GONE);
        detailTitle = text(a, "", 24, true);
        detailPane.addView(detailTitle);
        detailInfo = text(a, "", 15, false);
        detailInfo.setTextColor(0xFF94A3B8);
        detailPane.addView(detailInfo, margins(a, -2, 0, 0, 12));
        LinearLayout body = new LinearLayout(a);
        previewSlot = new FrameLayout(a);
        previewSlot.setTag("jogos_previa");
        previewSlot.setBackgroundColor(0xFF000000);
        focusable(a, previewSlot, 0xFF000000);
        // Clicking the preview frame promotes the previewing channel through watch.
        previewSlot.setOnClickListener(v -> watch(a, activeTx));
        previewLabel = text(a, "", 15, false);
        previewSlot.addView(previewLabel, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        body.addView(previewSlot, new LinearLayout.LayoutParams(dp(a, 480), dp(a, 270)));
        LinearLayout side = new LinearLayout(a);
        side.setOrientation(LinearLayout.VERTICAL);
        side.addView(text(a, "Canais", 16, true), margins(a, -2, 0, 0, 8));
        channelBox = new LinearLayout(a);
        channelBox.setOrientation(LinearLayout.VERTICAL);
        side.addView(channelBox);
        detailRemind = button(a, "Lembrar");
        detailRemind.setTag("jogos_lembrete_detalhe");
        detailRemind.setOnClickListener(v -> {
            if (current == null) return;
            JogosMatchReminder.toggle(a, current);
            detailRemind.setText(remindLabel(a, current));
        });
        side.addView(detailRemind, margins(a, -1, 0, 8, 0));
        // The side column is 260dp wide with a 24dp left margin.
        body.addView(side, margins(a, dp(a, 260), 24, 0, 0));
        detailPane.addView(body);
        root.addView(detailPane, new FrameLayout.LayoutParams(-1, -1));
    }

    // ─── Auxiliares (também usados pelo FavoriteTeamController) ───

    private static ConstraintLayout.LayoutParams fullLp() {
        // Zero size with all four edges constrained to the parent fills the parent. It takes
        // effect only when the parent is a ConstraintLayout.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, 0);
        lp.topToTop = lp.bottomToBottom = lp.startToStart = lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        return lp;
    }

    static TextView text(Activity a, String s, int sp, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static TextView button(Activity a, String s) {
        TextView b = text(a, s, 14, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        focusable(a, b, 0xFF1A2238);
        return b;
    }

    /**
     * The view becomes a D-pad stop whose background comes from FocusTheme's selector, with
     * idleColor when not focused.
     */
    static void focusable(Activity a, View v, int idleColor) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setClickable(true);
        v.setBackground(FocusTheme.selector(density(a), dp(a, 12), idleColor));
    }

    static ImageView crest(Activity a, String team, String logo, int sizeDp) {
        ImageView iv = new ImageView(a);
        int px = dp(a, sizeDp);
        iv.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        TeamLogoResolver.bindTo(a, iv, team, logo, px);
        return iv;
    }

    /** LayoutParams de LinearLayout; width -1/-2 ou px, margens em dp. */
    static LinearLayout.LayoutParams margins(Activity a, int width, int left, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, -2);
        lp.setMargins(dp(a, left), dp(a, top), 0, dp(a, bottom));
        return lp;
    }

    /**
     * Rounds to whole pixels. Example: density 1.5 turns 24dp into 36 px.
     */
    static int dp(Activity a, int v) { return Math.round(v * density(a)); }

    private static float density(Activity a) { return a.getResources().getDisplayMetrics().density; }

    static View find(Activity a, String name) {
        if (a == null) return null;
        // Resolves the id by name at run time. A result of 0 means the name does not exist, and
        // null is returned.
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        return id == 0 ? null : a.findViewById(id);
    }

    /**
     * Walks up the parents until one is not a View, which ends the walk at the top of the
     * hierarchy.
     */
    static boolean inside(View v, View ancestor) {
        while (v != null) {
            if (v == ancestor) return true;
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * Depth-first search in child order. A subtree that is not VISIBLE is skipped whole, and a
     * focusable container is returned before its children.
     */
    static View firstFocusable(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v.isFocusable()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = firstFocusable(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
