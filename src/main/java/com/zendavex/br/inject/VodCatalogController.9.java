package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class VodCatalogController {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Blocks LiveTV autoplay while set. */
    private static volatile boolean suppressLiveAutoplay = true;
    private static volatile boolean keepPlayerHiddenAfterAbort;
    private static volatile boolean playbackActive;

    private static volatile int mode = 0;
    private static volatile boolean liveSearchActive;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile boolean episodeBrowse;
    private static volatile boolean sectionImmersive;
    private static volatile int catalogGen;
    private static volatile long consumeMusicHeaderBackUntilMs;
    private static long lastHeaderWireAt;
    private static volatile boolean stayOnHeaderNav;
    private static volatile long stayOnHeaderUntilMs;
    private static volatile int stayNavIdx = -1;
    private static volatile int headerRefocusGen;

    private static void openPlayMusic(Activity a) {
        if (a == null) return;
        android.util.Log.i("XPlayVod", "openPlayMusic");
        cancelFocusInicioTasks();
        setNavOrigin(8);
        try { com.zendavex.br.inject.WatchHistoryController.dismiss(a); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.hide(a); } catch (Throwable ignored) {}
        try { StreamingHubController.hide(); StreamingHubController.clearBrowse(); } catch (Throwable ignored) {}
        try { VodHubController.hide(); } catch (Throwable ignored) {}
        forceStopLiveForBrowse(a);
        stopSectionPlayback(a);
        catalogGen++;
        releaseUiForModeSwitch(false, false, false);
        mode = 5;
        episodeBrowse = false;
        liveGridFromPlayerOk = false;
        liveSearchActive = false;
        hideCatalogKeyboardOverlay(a);
        HomeController.hide(a);
        hideLiveUi(a);
        hideChannelPanelsCompletely(a);
        forceStopLiveForBrowse(a);
        forceHidePlayMusicRoot(a);
        clearStayOnHeaderNav();
        sectionImmersive = false;
        try { ensureVodPanel(a); } catch (Throwable ignored) {}
        try { showVodPanel(); } catch (Throwable ignored) {}
        try { VodHubController.hide(); } catch (Throwable ignored) {}
        try { setClassicCatalogVisible(false); } catch (Throwable ignored) {}
        keepHeaderForBrowse(a);
        highlightTabs(a);
        // Each open takes a new generation; showPlayMusicHeader also bumps it, so a queued re-show
        // from an older open or a later BACK to the header is dropped.
        final int musicGen = ++playMusicOpenGen;
        try {
            PlayMusicHub.show(a);
            // Shows the hub a second time on the next main-loop pass, but only if this is still
            // the latest open and the mode is still 5.
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (musicGen != playMusicOpenGen) return;
                    if (mode != 5) return;
                    keepHeaderForBrowse(a);
                    PlayMusicHub.show(a);
                }
            });
        } catch (Throwable t) {
            android.util.Log.e("XPlayVod", "PlayMusicHub.show", t);
            android.widget.Toast.makeText(a, "Play Music indisponível.", android.widget.Toast.LENGTH_LONG).show();
            mode = 0;
            suppressLiveAutoplay = false;
            keepHeaderForBrowse(a);
        }
        // After 1200 ms the autoplay block is lifted only if music mode was left and no session is
        // active; otherwise it stays set.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mode != 5 && !playMusicSessionActive()) {
                    suppressLiveAutoplay = false;
                }
            }
        }, 1200L);
    }

    private static volatile int playMusicOpenGen;

    /** Foca conteúdo do play music (chips), evitando seleção inicial no header. */
    private static void focusPlayMusicContent(Activity a) {
        if (a == null) return;
        try {
            // The v10 tag is tried first, then the plain tag; focusPlayMusicContent and
            // findPlayMusicRoot use the same order.
            View root = a.getWindow().getDecorView().findViewWithTag("xplay_play_music_root_v10");
            if (root == null) root = a.getWindow().getDecorView().findViewWithTag("xplay_play_music_root");
            if (root == null) return;
            // The root itself must not take focus; with FOCUS_AFTER_DESCENDANTS it is used only
            // when no descendant can be focused.
            root.setFocusable(false);
            if (root instanceof ViewGroup)
                ((ViewGroup) root).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            View first = root.findFocus();
            if (first == null) first = findFirstFocusable(root);
            if (first != null) first.requestFocus();
            else root.requestFocus();
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first, pre-order search that can return the view itself. Only each view's own
     * visibility is checked, not its ancestors'.
     */
    private static View findFirstFocusable(View v) {
        if (v == null) return null;
        if (v.isFocusable() && v.getVisibility() == View.VISIBLE && v.isEnabled()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View r = findFirstFocusable(vg.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Fullscreen clip mode. */
    public static void holdLiveForMusicClip() {
        // Sets the same autoplay and hidden-player flags that showPlayMusicHeader sets.
        suppressLiveAutoplay = true;
        keepPlayerHiddenAfterAbort = true;
        try { playbackActive = false; } catch (Throwable ignored) {}
    }

    private static void hidePlayMusic(Activity a) {
        try {
            // Reached by reflection, so a missing screen class is ignored and the hub is still
            // hidden.
            Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                .getMethod("hide", Activity.class).invoke(null, a);
        } catch (Throwable ignored) {}
        try { PlayMusicHub.hide(); } catch (Throwable ignored) {}
    }

    /**
     * Fecha player / busca / painel antes de navegar no header.
     * @return true se consumiu o BACK (overlay/player fechado)
     */
    private static boolean playMusicHandleBack(Activity a) {
        // Handlers are tried in order: search overlay, clip player, embed player, hub. Each lookup
        // has its own try, so a missing class or method just falls through to the next one.
        try {
            Object r = Class.forName("com.zendavex.br.inject.PlayMusicSearchOverlay")
                .getMethod("handleBack", Activity.class).invoke(null, a);
            if (r instanceof Boolean && (Boolean) r) return true;
        } catch (Throwable ignored) {}
        try {
            Class<?> cmp = Class.forName("com.zendavex.br.inject.ClipsMusicPlayer");
            Object r = cmp.getMethod("handleBack", Activity.class).invoke(null, a);
            if (r instanceof Boolean && (Boolean) r) return true;
            // A clip player that wants to keep the session also consumes BACK, even when its own
            // handleBack returned false.
            Object keep = cmp.getMethod("shouldKeepPlayMusicSession").invoke(null);
            if (keep instanceof Boolean && (Boolean) keep) return true;
        } catch (Throwable ignored) {}
        try {
            Object r = Class.forName("com.zendavex.br.inject.YouTubeEmbedPlayer")
                .getMethod("handleBack", Activity.class).invoke(null, a);
            if (r instanceof Boolean && (Boolean) r) return true;
        } catch (Throwable ignored) {}
        if (PlayMusicHub.handleBack(a)) return true;
        if (PlayMusicHub.isShowing()) {
            // BACK presses inside the short window after moving to the header are swallowed, so a
            // burst of BACKs stops at the header instead of leaving the section.
            if (android.os.SystemClock.uptimeMillis() < consumeMusicHeaderBackUntilMs) return true;
            // First BACK with the hub showing and focus still in the content moves focus to the
            // header and consumes the key; a BACK already on the header returns false.
            if (!isHeaderFocusActive(a)) {
                consumeMusicHeaderBackUntilMs = android.os.SystemClock.uptimeMillis() + 450L;
                sectionImmersive = false;
                try { keepHeaderForBrowse(a); } catch (Throwable ignored) {}
                try { focusNavTabStayInSection(a, 5); } catch (Throwable ignored) {}
                return true;
            }
            return false;
        }
        if (android.os.SystemClock.uptimeMillis() < consumeMusicHeaderBackUntilMs) return true;
        boolean musicOpen = playMusicSessionActive() || isPlayMusicRootOnScreen(a);
        // Nothing music-related is open and the mode is not 5, so BACK is left to the caller.
        if (!musicOpen && mode != 5) return false;
        if (!musicOpen) {
            // In mode 5 with no music root visible, BACK on the header is not consumed; elsewhere
            // it first brings up the header.
            if (isHeaderFocusActive(a)) return false;
            showPlayMusicHeader(a);
            return true;
        }
        showPlayMusicHeader(a);
        return true;
    }

    /** BACK com root play music visível ou já no header: volta só 1 nível (dashboard). */
    private static void showPlayMusicHeader(Activity a) {
        if (a == null) return;
        // Bumping the generation cancels any re-show still queued by openPlayMusic.
        playMusicOpenGen++;
        // Opens a 500 ms window in which further BACKs are consumed by playMusicHandleBack.
        consumeMusicHeaderBackUntilMs = android.os.SystemClock.uptimeMillis() + 500L;
        try { hidePlayMusic(a); } catch (Throwable ignored) {}
        forceHidePlayMusicRoot(a);
        try { PlayMusicNowBar.hide(); } catch (Throwable ignored) {}
        try { HomeController.hide(a); } catch (Throwable ignored) {}
        suppressLiveAutoplay = true;
        keepPlayerHiddenAfterAbort = true;
        try {
            View pv = findByName(a, "playerView");
            if (pv != null) { pv.setVisibility(View.GONE); pv.setAlpha(0f); }
        } catch (Throwable ignored) {}
        sectionImmersive = false;
        setNavOrigin(5);
        try { keepHeaderForBrowse(a); } catch (Throwable ignored) {}
        try { focusNavTabStayInSection(a, 5); } catch (Throwable ignored) {}
    }

    private static boolean isPlayMusicRootOnScreen(Activity a) {
        View root = findPlayMusicRoot(a);
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    private static void forceHidePlayMusicRoot(Activity a) {
        View root = findPlayMusicRoot(a);
        if (root != null) root.setVisibility(View.GONE);
    }

    private static View findPlayMusicRoot(Activity a) {
        if (a == null) return null;
        try {
            View v = a.getWindow().getDecorView().findViewWithTag("xplay_play_music_root_v10");
            if (v == null) v = a.getWindow().getDecorView().findViewWithTag("xplay_play_music_root");
            return v;
        } catch (Throwable ignored) { return null; }
    }

    private static boolean playMusicSessionActive() {
        try {
            Object active = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                .getMethod("isSessionActive").invoke(null);
            return active instanceof Boolean && (Boolean) active;
        } catch (Throwable ignored) { return mode == 5; }
    }

    /** Linha dos botões de fim (Reconectar) à direita do header. */
    private static ViewGroup findEndIconRow(Activity a) {
        View account = findByName(a, "btnAccount");
        if (account == null || !(account.getParent() instanceof ViewGroup)) return null;
        ViewGroup row = (ViewGroup) account.getParent();
        return row instanceof LinearLayout && ((LinearLayout) row).getOrientation() == LinearLayout.HORIZONTAL
            ? row : row;
    }

    private static LinearLayout buildEndIconButton(Activity a, String tagName, String contentDesc, String iconDrawableName) {
        float d = a.getResources().getDisplayMetrics().density;
        int iconPx = HeaderNavStyle.endIconPx(a);
        int padPx = Math.round(8 * d);
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setTag(tagName);
        try { row.setContentDescription(contentDesc); } catch (Throwable ignored) {}
        // A new LinearLayout has NO_ID, so this always assigns a generated id.
        if (row.getId() == View.NO_ID) row.setId(View.generateViewId());
        row.setFocusable(true);
        row.setClickable(true);
        row.setFocusableInTouchMode(false);
        // The row takes focus as one unit; the icon is made non-focusable below and can never get
        // focus.
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setBackgroundColor(0);
        row.setPadding(padPx, padPx, padPx, padPx);
        disableDefaultFocusHighlight(row);

        ImageView icon = new ImageView(a);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setFocusable(false);
        icon.setClickable(false);
        try {
            Drawable d2 = HeaderNavStyle.loadArt(a, iconDrawableName, iconPx);
            if (d2 != null) {
                // mutate() keeps the tint from changing other users of the same drawable state.
                d2 = d2.mutate();
                d2.setColorFilter(-10443270, android.graphics.PorterDuff.Mode.SRC_IN);
                icon.setImageDrawable(d2);
            } else {
                // Fallback when the art loader returns null: look up the drawable by name.
                // getIdentifier returns 0 when it is not found, and then no image is set.
                int resId = a.getResources().getIdentifier(iconDrawableName, "drawable", a.getPackageName());
                if (resId != 0) icon.setImageResource(resId);
            }
            icon.setColorFilter(-10443270, android.graphics.PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignored) {}
        row.addView(icon, new LinearLayout.LayoutParams(iconPx, iconPx));
        return row;
    }

    private static void installReconectarButton(final Activity a) {
        if (a == null) return;
        // Any earlier button is removed first, so repeated installs leave a single instance.
        View existing = a.getWindow().getDecorView().findViewWithTag("xplay_btn_reconectar");
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); } catch (Throwable ignored) {}
        }
        ViewGroup row = findEndIconRow(a);
        if (row == null) return;
        LinearLayout reconectar = buildEndIconButton(a, "xplay_btn_reconectar", "Reconectar", "ic_nav_reconnect");
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMarginEnd(Math.round(2 * d));
        // Put first in the row; if indexed insertion throws, append instead.
        try { row.addView(reconectar, 0, lp); } catch (Throwable e) { row.addView(reconectar, lp); }
        reconectar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.requestFocus();
                runReconnect(a);
            }
        });
        row.requestLayout();
    }

    private static void installRenovacaoButton(final Activity a) {
        if (a == null) return;
        View existing = a.getWindow().getDecorView().findViewWithTag("xplay_btn_renovacao");
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); } catch (Throwable ignored) {}
        }
        ViewGroup row = findEndIconRow(a);
        View reconectar = a.getWindow().getDecorView().findViewWithTag("xplay_btn_reconectar");
        if (row == null) return;
        LinearLayout renovacao = buildEndIconButton(a, "xplay_btn_renovacao", "Renovação", "ic_end_money");
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMarginEnd(Math.round(2 * d));
        // Placed right after Reconectar when both share the row, e.g. Reconectar at 0 gives index
        // 1; otherwise placed first.
        int ri = reconectar != null && reconectar.getParent() == row ? row.indexOfChild(reconectar) + 1 : 0;
        try { row.addView(renovacao, ri, lp); } catch (Throwable e) { row.addView(renovacao, lp); }
        renovacao.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.requestFocus();
                try { RenewOverlayController.show(a); } catch (Throwable t) {
                    android.util.Log.w("XPlayVod", "renovacao", t);
                }
            }
        });
        row.requestLayout();
        // The overlay prefetch waits 2.5 s after the button is installed.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                try { RenewOverlayController.prefetch(a); } catch (Throwable ignored) {}
            }
        }, 2500L);
    }

    private static void runReconnect(final Activity a) {
        if (a == null) return;
        try {
            // getDeclaredMethod searches only the activity's exact runtime class, not its
            // superclasses. On success the helper is not tried.
            java.lang.reflect.Method reload = a.getClass().getDeclaredMethod("reloadContent");
            reload.setAccessible(true);
            reload.invoke(a);
            return;
        } catch (Throwable ignored) {}
        try {
            Class<?> helper = Class.forName("com.zendavex.br.ui.ReconnectHelper");
            Object inst = helper.getField("INSTANCE").get(null);
            Class<?> fn1 = Class.forName("kotlin.jvm.functions.Function1");
            // Kotlin object reached through its INSTANCE field; a null callback is passed as the
            // Function1 argument.
            helper.getMethod("start", Activity.class, fn1).invoke(inst, a, null);
        } catch (Throwable t) {
            android.util.Log.w("XPlayVod", "reconnect failed", t);
            // Shown only when both the reload and the helper path fail.
            Toast.makeText(a, "Não foi possível reconectar agora.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Cache da cadeia de foco do header — evita varrer a hierarquia a cada navegação. */
    private static View[] sHeaderChainCache;
    private static Activity sHeaderChainAct;
    private static int sHeaderChainGen;
    private static int sHeaderChainCachedGen = -1;

    /** Chama quando reconstruímos o menu superior. */
    public static void invalidateHeaderChainCache() {
        sHeaderChainCachedGen = -1;
        sHeaderChainCache = null;
        sHeaderChainAct = null;
    }

    private static View[] collectHeaderChain(Activity a) {
        if (a == null) return new View[0];
        // The cache is reused only for the same Activity instance and the same generation;
        // invalidateHeaderChainCache nulls it and forces a rescan.
        if (sHeaderChainCache != null && sHeaderChainAct == a && sHeaderChainCachedGen == sHeaderChainGen) {
            return sHeaderChainCache;
        }
        View root = a.getWindow().getDecorView();
        // Slot positions are fixed. NAV_MENU_ORDER, resolveHeaderUpTarget and resolveActiveNavTab
        // index into this array by number, and a slot is null when its view is absent.
        sHeaderChainCache = new View[] {
            findByName(a, "btnCanais"),             // 0
            findByName(a, "btnFutebol"),            // 1
            root.findViewWithTag("xplay_btn_streaming"), // 2
            root.findViewWithTag("xplay_btn_filmes"),    // 3
            root.findViewWithTag("xplay_btn_series"),    // 4
            root.findViewWithTag("xplay_btn_inicio"),    // 5
            root.findViewWithTag("xplay_btn_reconectar"), // 6
            root.findViewWithTag("xplay_btn_renovacao"),  // 7
            root.findViewWithTag("xplay_btn_play_music"), // 8
            root.findViewWithTag("xplay_btn_history"),   // 9
            findByName(a, "btnAccount"),            // 10 — conta
            root.findViewWithTag("xplay_btn_kids"),      // 11
        };
        sHeaderChainAct = a;
        sHeaderChainCachedGen = sHeaderChainGen;
        return sHeaderChainCache;
    }

    /** Próximo vizinho visível, focável e anexado na cadeia do header. */
    private static View headerNeighbor(View[] chain, int idx, int dir) {
        if (chain == null || idx < 0) return null;
        // Walks outward from idx one step of dir at a time and skips slots that are null, hidden,
        // unfocusable or detached.
        for (int i = idx + dir; i >= 0 && i < chain.length; i += dir) {
            View c = chain[i];
            if (c == null || c.getVisibility() != View.VISIBLE || !c.isFocusable() || !c.isAttachedToWindow()) continue;
            return c;
        }
        return null;
    }

    /** Slot do header visível, focável e anexado à janela. */
    private static boolean isHeaderSlotUsable(View c) {
        return c != null && c.getVisibility() == View.VISIBLE && c.isFocusable() && c.isAttachedToWindow();
    }

    /** Ordem dos itens do menu na cadeia do header. */
    private static final int[] NAV_MENU_ORDER = {5, 1, 2, 3, 4, 11, 8};

    /** Vizinho na ordem do menu, pulando slots inutilizáveis. */
    private static View menuNeighbor(View[] chain, int idx, int dir) {
        if (chain == null) return null;
        int pos = -1;
        for (int i = 0; i < NAV_MENU_ORDER.length; i++) {
            if (NAV_MENU_ORDER[i] == idx) {
                pos = i;
                break;
            }
        }
        // A source index that is not a menu slot has no menu neighbour.
        if (pos < 0) return null;
        for (int p = pos + dir; p >= 0 && p < NAV_MENU_ORDER.length; p += dir) {
            int ni = NAV_MENU_ORDER[p];
            // Skips order entries beyond the end of a shorter chain.
            if (ni >= chain.length) continue;
            View c = chain[ni];
            if (isHeaderSlotUsable(c)) return c;
        }
        return null;
    }

    /** Vizinho entre os ícones superiores. */
    private static View iconNeighbor(View[] chain, int idx, int dir) {
        if (chain == null || dir == 0) return null;
        for (int i = idx + dir; i >= 0 && i < chain.length; i += dir) {
            if (!isTopIconIdx(i)) continue;
            View c = chain[i];
            if (c == null || c.getVisibility() != View.VISIBLE || !c.isFocusable()) continue;
            return c;
        }
        return null;
    }

    /** ▲ a partir do menu vai para o primeiro ícone disponível (6, 7, 9, 10). */
    private static View resolveHeaderUpTarget(Activity a, int sourceIdx, View[] chain) {
        if (chain == null || !isNavMenuIdx(sourceIdx)) return null;
        // Icons are tried in this order and the first visible, focusable one wins; a source
        // outside the menu gives null.
        int[] ordered = { 6, 7, 9, 10 };
        for (int idx : ordered) {
            if (idx < chain.length && chain[idx] != null
                    && chain[idx].getVisibility() == View.VISIBLE && chain[idx].isFocusable()) {
                return chain[idx];
            }
        }
        return null;
    }

    /** Aba ativa em chain[] conforme a seção e o modo atuais. */
    private static View resolveActiveNavTab(Activity a, View[] chain) {
        // Priority: streaming hub, match-day session, kids, then mode (1 to Filmes, 2 to Series, 0
        // or 3 to Inicio, 5 to Play Music). After that comes the first visible slot among 0..5,
        // then slot 5 even if it is hidden.
        if (chain == null) return null;
        try {
            if (StreamingHubController.isShowing() && chain.length > 2 && chain[2] != null) {
                return chain[2];
            }
        } catch (Throwable ignored) {}
        try {
            if (JogosDoDiaScreen.isSessionActive() && chain.length > 1 && chain[1] != null) {
                return chain[1];
            }
        } catch (Throwable ignored) {}
        if (kidsActive() && chain.length > 11 && chain[11] != null) return chain[11];
        if (mode == 1 && chain.length > 3 && chain[3] != null) return chain[3];
        if (mode == 2 && chain.length > 4 && chain[4] != null) return chain[4];
        if ((mode == 3 || mode == 0) && chain.length > 5 && chain[5] != null) return chain[5];
        if (mode == 5 && chain.length > 8 && chain[8] != null) return chain[8];
        for (int i = 0; i <= 5 && i < chain.length; i++) {
            if (chain[i] != null && chain[i].getVisibility() == View.VISIBLE) return chain[i];
        }
        if (chain.length > 5 && chain[5] != null) return chain[5];
        return null;
    }

    /** Refaz a cadeia de foco do header sem esperar o intervalo. */
    public static void rewireHeaderFocusPublic(Activity a) {
        // Zeroing the last wire time makes the next wire call run regardless of the interval.
        lastHeaderWireAt = 0L;
        try { wireHeaderFocusChain(a); } catch (Throwable ignored) {}
    }

    public static boolean shouldStayOnHeaderNav() {
        // True while the flag is set, or for up to 1800 ms after the last mark.
        return stayOnHeaderNav || android.os.SystemClock.uptimeMillis() < stayOnHeaderUntilMs;
    }

    private static void markStayOnHeaderNav() {
        markStayOnHeaderNav(-1);
    }

    private static void markStayOnHeaderNav(int navIdx) {
        stayOnHeaderNav = true;
        // A value of -1 means no particular tab was recorded.
        stayNavIdx = navIdx;
        headerRefocusGen++;
        stayOnHeaderUntilMs = android.os.SystemClock.uptimeMillis() + 1800L;
    }

    public static void clearStayOnHeaderNav() {
        stayOnHeaderNav = false;
        stayOnHeaderUntilMs = 0L;
        stayNavIdx = -1;
        // Clearing also bumps headerRefocusGen and unblocks content focus in the VOD hub and in
        // Play Music.
        headerRefocusGen++;
        try { VodHubController.unlockContentFocus(); } catch (Throwable ignored) {}
        try { setPlayMusicDescendantFocusBlocked(false); } catch (Throwable ignored) {}
    }

    private static void cancelHeaderRefocusPull() {
        // Unlike clearStayOnHeaderNav, this keeps the stay flag and its deadline and only resets
        // the recorded tab.
        headerRefocusGen++;
        stayNavIdx = -1;
    }

}
