package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Controller do catálogo VOD (Filmes, Séries e Kids) e da navegação entre as
 * seções do menu superior e o browse de Canais.
 */
public final class VodCatalogController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Boot leve: onBootDataReloaded adia o bind pesado do grid de canais. */
    private static volatile boolean startupLiteBoot;
    /** Bind do grid de canais ainda pendente. */
    private static volatile boolean liveGridBoundPending;

    private static volatile Activity headerHost;

    private static volatile int mode = 0;
    /** Aba do menu de origem da seção atual; destino do retorno ao menu. */
    private static volatile int navOriginIdx = 5;
    /** Seção em modo imersivo. */
    private static volatile boolean sectionImmersive = false;
    /** Seção Kids (índice 11) ativa sobre o catálogo de Filmes. */
    private static volatile boolean kidsScope = false;
    /** Grid de canais aberto via OK no player. */
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile int homeLiveFsGen;
    private static volatile int immersiveHideGen;
    /** Após troca de conta: retoma o último canal no preview ao recarregar os dados. */
    private static volatile boolean previewAfterAccountSwitch;
    /** Timestamp (uptime) até o qual reabrir o grid de canais fica suprimido. */
    private static volatile long suppressLiveGridUntilMs;
    /** Reprodução ativa: impede reabrir o grid de canais. */
    private static volatile boolean playbackActive;
    /** Momento do último encadeamento de foco do header (0 = refazer). */
    private static long lastHeaderWireAt;

    /** Categorias de Filmes e de Séries. */
    private static List vodCats = Collections.emptyList();
    private static List seriesCats = Collections.emptyList();
    /** Grade de pôsteres do catálogo. */
    private static ScrollView posterScroll;
    private static LinearLayout posterGrid;

    /**
     * The scroll is reset both before and after requestFocus, because focusing a card inside a
     * ScrollView can scroll it to that card. The grid always ends up at the top with the first
     * card focused. An empty grid only resets the scroll.
     */
    private static void focusFlatGridStart() {
        try {
            if (posterScroll != null) posterScroll.scrollTo(0, 0);
            ArrayList<View> cards = new ArrayList<>();
            collectPosterCards(posterGrid, cards);
            View first = cards.isEmpty() ? null : cards.get(0);
            if (first != null) first.requestFocus();
            if (posterScroll != null) posterScroll.scrollTo(0, 0);
        } catch (Throwable ignored) { }
    }

    /** Encontra o primeiro categoryId cujo nome contenha (case-insensitive) algum dos [keywords]
     *  na lista de Movies (useVod=true) ou Series (useVod=false). Devolve {id, name} ou null.
     *  Lê os campos pelos getters via reflexão. */
    private static String[] findCatMatching(boolean useVod, String[] keywords) {
        // The keywords form the outer loop, so an earlier keyword wins over list order. For
        // {"kids","infantil"}, a "Kids" category matches before any "Infantil" one, wherever each
        // sits in the list.
        List src = useVod ? vodCats : seriesCats;
        if (src == null || keywords == null) return null;
        for (String kw : keywords) {
            if (kw == null) continue;
            String kwL = kw.toLowerCase(Locale.ROOT);
            for (int i = 0; i < src.size(); i++) {
                try {
                    Object o = src.get(i);
                    // String.valueOf turns a null name into "null", so nm is never null here. An
                    // item whose public getter is missing or throws is skipped, not fatal.
                    String nm = String.valueOf(o.getClass().getMethod("getCategoryName").invoke(o));
                    if (nm != null && nm.toLowerCase(Locale.ROOT).contains(kwL)) {
                        String cid = String.valueOf(o.getClass().getMethod("getCategoryId").invoke(o));
                        return new String[] { cid, nm };
                    }
                } catch (Throwable ignored) { }
            }
        }
        return null;
    }

    /**
     * Abre a tela de detalhe (Filme ou Série) para o item escolhido na grade.
     * isSeries=true -> VodDetailController.showSeries; false -> showMovie.
     */
    public static void openCatalogItem(Activity act, Object it, boolean isSeries) {
        // Null activity or item is a no-op. Detail failures are only logged.
        if (act == null || it == null) return;
        try {
            if (isSeries) VodDetailController.showSeries(act, it);
            else          VodDetailController.showMovie(act, it);
        } catch (Throwable t) {
            Log.w("XPlayVod", "openCatalogItem", t);
        }
    }

    /** Atalhos públicos para as seções do menu. */
    public static void openCanaisPublic(Activity a) { openCanais(a); }
    /**
     * Início goes through openCanais as well, the same path as openCanaisPublic.
     */
    public static void openInicioPublic(Activity a) { openCanais(a); }
    public static void openJogosPublic(Activity a) { openJogos(a); }
    public static void openPlayMusicPublic(Activity a) { openPlayMusic(a); }
    public static void openReconnectPublic(Activity a) { runReconnect(a); }

    public static void returnToMainWithOriginFocusPublic(Activity a) {
        returnToMainWithNavFocus(a, navOriginIdx);
    }

    public static void returnToMainWithNavFocusPublic(Activity a, int navIdx) {
        returnToMainWithNavFocus(a, navIdx);
    }

    /**
     * Grava a aba de origem. Índices fora do menu, e o índice 0, caem na aba 5.
     * Fora da aba Kids (11), o HOME Kids é escondido.
     */
    private static void setNavOrigin(int navIdx) {
        // For example, 7 (not a menu tab) becomes 5, 0 also becomes 5, and 11 stays 11 and turns
        // kidsScope on.
        if (!isNavMenuIdx(navIdx)) navIdx = 5;
        navOriginIdx = navIdx != 0 ? navIdx : 5;
        kidsScope = navOriginIdx == 11;
        if (!kidsScope) {
            hideKidsHome();
        }
    }

    private static void hideKidsHome() {
        try {
            KidsHomeController.hide();
        } catch (Throwable ignored) {
            // Kids é auxiliar; qualquer falha não derruba o fluxo do menu atual.
        }
    }

    /** Foca a aba Kids do menu sem sair da seção atual. */
    public static void focusKidsTab(Activity a) {
        focusNavTabStayInSection(a, 11);
    }

    /**
     * Menu tabs are 0–5, 8 and 11. The top icons (6, 7, 9, 10) are a separate set and are never
     * stored as origin.
     */
    private static boolean isNavMenuIdx(int navIdx) {
        return (navIdx >= 0 && navIdx <= 5)
                || navIdx == 8
                || navIdx == 11;
    }

    private static boolean isTopIconIdx(int navIdx) {
        return navIdx == 6
                || navIdx == 7
                || navIdx == 9
                || navIdx == 10;
    }

    private static boolean kidsActive() {
        // Kids only counts in mode 1 with kidsScope set and no streaming hub on top. If the hub
        // check throws, Kids is treated as active.
        if (!kidsScope || mode != 1) return false;
        try {
            return !StreamingHubController.isShowing() && !StreamingHubController.isBrowseActive();
        } catch (Throwable ignored) { return true; }
    }

    private static int vodNavIdx() {
        if (mode == 2) return 4;
        return kidsActive() ? 11 : 3;
    }

    private static String vodHeaderTag() {
        if (mode == 2) return "xplay_btn_series";
        return kidsActive() ? "xplay_btn_kids" : "xplay_btn_filmes";
    }

    private static String vodTitle() {
        if (mode == 2) return "Séries";
        return kidsActive() ? "Kids" : "Filmes";
    }

    public static void focusNavTabStayInSection(Activity a, int navIdx) {
        if (a == null || a.isFinishing()) return;
        // Fallback order is the requested index, then the stored origin, then 5. Index 0 is never
        // kept as origin.
        if (!isNavMenuIdx(navIdx)) navIdx = navOriginIdx;
        if (!isNavMenuIdx(navIdx)) navIdx = 5;
        if (navIdx == 0) navIdx = 5;
        navOriginIdx = navIdx;
        markStayOnHeaderNav(navIdx);
        try { forceShowHeaderBar(a); } catch (Throwable ignored) { }
        try { highlightTabs(a); } catch (Throwable ignored) { }
        try { wireHeaderFocusChain(a); } catch (Throwable ignored) { }
        final Activity act = a;
        final int focusNavIdx = navIdx;
        refocusNavTab(act, focusNavIdx);
        // Focus is applied three times: now, after already-queued main-thread work, and again at
        // 180 ms. Each later run is skipped if the activity is finishing.
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                markStayOnHeaderNav(focusNavIdx);
                refocusNavTab(act, focusNavIdx);
            }
        });
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                markStayOnHeaderNav(focusNavIdx);
                refocusNavTab(act, focusNavIdx);
            }
        }, 180L);
    }

    private static void returnToMainWithNavFocus(Activity a, int navIdx) {
        if (a == null || a.isFinishing()) return;
        // Same index fallback as focusNavTabStayInSection. The stay-on-header mark is repeated
        // after openInicio, which runs in between.
        if (!isNavMenuIdx(navIdx)) navIdx = navOriginIdx;
        if (!isNavMenuIdx(navIdx)) navIdx = 5;
        if (navIdx == 0) navIdx = 5;
        navOriginIdx = navIdx;
        markStayOnHeaderNav(navIdx);
        openInicio(a);
        markStayOnHeaderNav(navIdx);
        final Activity act = a;
        final int focusNavIdx = navIdx;
        refocusNavTab(act, focusNavIdx);
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (act.isFinishing()) return;
                markStayOnHeaderNav(focusNavIdx);
                refocusNavTab(act, focusNavIdx);
            }
        }, 200L);
    }

    /** Chamado após recarregar os dados do boot: rebinda as listas (bindLists) e,
     *  no HOME, refaz painéis e foco no Início. No boot leve, ou com o grid de canais
     *  ainda pendente, só agenda o bind do grid e o preload do catálogo de jogos. */
    public static void onBootDataReloaded(Activity a) {
        if (a == null || a.isFinishing()) return;
        // This is the lite path. Only the preview resume, the deferred grid bind and the games
        // preload run; bindLists is skipped.
        if (startupLiteBoot || (mode == 0 && liveGridBoundPending)) {
            if (previewAfterAccountSwitch && mode == 0) {
                try { resumeLastLiveInPreviewLite(a); } catch (Throwable ignored) { }
            }
            // Kept true until the 350 ms check sees rows, so reloads in between stay on the lite
            // path.
            liveGridBoundPending = true;
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    // The bind is dropped if the user has left mode 0 before it fires.
                    if (a.isFinishing() || mode != 0) return;
                    try { LiveQuickGrid.applyClassicPanelConstraints(a); } catch (Throwable ignored) {}
                    if (!liveGridHasRows(a)) ensureLiveGridBoundQuiet(a);
                    else liveGridBoundPending = false;
                }
            }, 350L);
            MAIN.postDelayed(new Runnable() {
                @Override public void run() {
                    try { FutebolsCatalog.preload(a); } catch (Throwable ignored) {}
                }
            }, 3500L);
            return;
        }
        if (!startupLiteBoot && (mode != 0 || !liveGridBoundPending)) {
            boolean heavyCanaisGrid = false;
            try {
                // On a warm Home in mode 3, bindLists is skipped on memory-tight boxes, or on
                // low-end boxes outside the Fire Stick family.
                if (mode == 3 && HomeController.isWarm()) {
                    heavyCanaisGrid = UiPerfMode.isMemoryTightBox() || (UiPerfMode.isLowEnd()
                            && !UiPerfMode.isFireStickFamily());
                }
            } catch (Throwable ignored) { }
            if (!heavyCanaisGrid) {
                try {
                    // Private bindLists(boolean) on the host activity, reached by reflection. A
                    // missing method is only logged.
                    Method m = a.getClass()
                            .getDeclaredMethod("bindLists", boolean.class);
                    m.setAccessible(true);
                    m.invoke(a, false);
                } catch (Throwable t) {
                    Log.w("XPlayVod", "onBootDataReloaded bindLists", t);
                }
            }
            if (previewAfterAccountSwitch && mode == 0) {
                try { resumeLastLiveInPreview(a); } catch (Throwable ignored) { }
            }
            try { FutebolsCatalog.preload(a); } catch (Throwable ignored) { }
            if (mode != 3) return;
            try {
                hideChannelPanelsCompletely(a);
                try { HomeController.prepareBootLayout(a); } catch (Throwable ignored) { }
                if (!HomeController.isVisible()) HomeController.show(a, false);
                try {
                    if (!HomeController.isWarm()) HomeController.refresh(a);
                } catch (Throwable ignored) { }
                ensureChannelsContentFocusable(a);
                showHeaderBar(a);
                // Zero forces wireHeaderFocusChain to rewire instead of reusing the last chain.
                lastHeaderWireAt = 0L;
                wireHeaderFocusChain(a);
                // Focus already on another header tab is left alone; only lost or non-header focus
                // moves to Início.
                if (isHeaderFocusActive(a) && !isInicioFocused(a)) return;
                if (!isInicioFocused(a)) focusInicioButton(a);
                // Repeated after queued work, while still in mode 3, so panels shown meanwhile are
                // hidden again.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (a.isFinishing() || mode != 3) return;
                        hideChannelPanelsCompletely(a);
                        if (isHeaderFocusActive(a) && !isInicioFocused(a)) return;
                        if (!isInicioFocused(a)) focusInicioButton(a);
                    }
                });
            } catch (Throwable t) {
                Log.w("XPlayVod", "onBootDataReloaded", t);
            }
        }
    }

    /**
     * Foco nunca cai em vazio: re-ancora no botão INÍCIO se o foco sumiu
     * (getCurrentFocus null ou invisível) com o HOME visível e sem overlay modal por cima.
     */
    public static void ensureBrowseFocus(Activity a) {
        if (a == null) return;
        try {
            if (a.isFinishing()) return;
            // Mode 0 (live browse) never re-anchors focus here.
            if (mode == 0) return;
            // Overlays modais: foco no próprio modal é esperado; não re-ancorar no INÍCIO.
            try { if (ProfileHubController.isShowing(a)) return; } catch (Throwable ignored) {}
            try {
                if (JogosDoDiaScreen.isShowing()
                        || JogosDoDiaScreen.isSessionActive()) return;
            } catch (Throwable ignored) {}
            try {
                // VOD/Séries: o próprio hub devolve o foco ao conteúdo.
                if (VodHubController.isShowing()) {
                    // With the VOD hub showing, the hub restores focus. The Início fallback below
                    // is never used then.
                    View cf = a.getCurrentFocus();
                    if (cf == null || !cf.isShown()) {
                        VodHubController.requestContentFocus(a);
                    }
                    return;
                }
            } catch (Throwable ignored) {}
            // Outside Home mode with Home hidden, lost focus is left as is.
            if (!isHomeMode() && !HomeController.isVisible()) return;
            View focused = a.getCurrentFocus();
            // Foco visível: não muda nada.
            if (focused != null && focused.isShown()) return;
            // Foco zerou e HOME está visível (Início) -> re-ancora no Início.
            Log.i("XPlayFocus", "ensureBrowseFocus: no focus -> INICIO");
            // The player is hidden and made unfocusable so it cannot take back the focus being
            // moved to Início.
            View playerView = findByName(a, "playerView");
            if (playerView != null) {
                playerView.setVisibility(View.GONE);
                playerView.setFocusable(false);
            }
            forceShowHeaderBar(a);
            ensureChannelsContentFocusable(a);
            lastHeaderWireAt = 0L;
            wireHeaderFocusChain(a);
            focusInicioButton(a);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Após o aviso de abertura sair de cena: reativa conteúdo e header e,
     * no HOME, esconde os painéis de canais e foca o Início.
     */
    public static void onOpeningNoticeDismissed() {
        // headerHost is read once, so the posted task works on the same activity even if the field
        // changes.
        final Activity a = headerHost;
        if (a == null || a.isFinishing()) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (a.isFinishing()) return;
                try {
                    ensureChannelsContentFocusable(a);
                    showHeaderBar(a);
                    if (mode == 3) {
                        hideChannelPanelsCompletely(a);
                        if (!HomeController.isVisible()) HomeController.show(a, false);
                    }
                    lastHeaderWireAt = 0L;
                    wireHeaderFocusChain(a);
                    if (mode == 3) focusInicioButton(a);
                } catch (Throwable t) {
                    Log.w("XPlayVod", "onOpeningNoticeDismissed", t);
                }
            }
        });
    }

    /**
     * Devolve o foco aos descendentes de channelsContent e headerBar
     * (FOCUS_AFTER_DESCENDANTS).
     */
    private static void ensureChannelsContentFocusable(Activity a) {
        if (a == null) return;
        try {
            View cc = findByName(a, "channelsContent");
            if (cc instanceof ViewGroup) {
                ((ViewGroup) cc).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            View hb = findByName(a, "headerBar");
            if (hb instanceof ViewGroup) {
                ((ViewGroup) hb).setDescendantFocusability(
                        ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        } catch (Throwable ignored) { }
    }

    /** Suprime reabrir o grid de canais pelos próximos 2 s. */
    public static void suppressLiveGridOpenBriefly() {
        // The deadline only moves forward. At uptime 10000 it becomes 12000, and a call at 10500
        // extends it to 12500. uptimeMillis stops during deep sleep.
        long until = SystemClock.uptimeMillis() + 2000L;
        if (until > suppressLiveGridUntilMs) suppressLiveGridUntilMs = until;
    }

    /** true enquanto reabrir o grid de canais estiver suprimido. */
    public static boolean shouldSuppressLiveGridOpen() {
        // The initial deadline of 0 means no suppression.
        return SystemClock.uptimeMillis() < suppressLiveGridUntilMs;
    }

    /**
     * Reabre o grid de canais a partir do OK no player.
     */
    public static boolean showLiveGridFromOk(Activity act) {
        if (act == null) return false;
        try {
            // Both an active suppression and a failed check refuse to open.
            if (shouldSuppressLiveGridOpen()) {
                return false;
            }
        } catch (Throwable ignored) { return false; }
        try {
            boolean jogosLive = false;
            try {
                jogosLive = JogosDoDiaScreen.isFullscreenPlayback() || JogosLivePlay.isPlayingFromJogos();
            } catch (Throwable ignored) { }
            // Outside a Jogos live stream, active playback blocks the grid. Outside mode 0, it
            // opens only from the fullscreen live player.
            if (playbackActive && !jogosLive) {
                return false;
            }
            if (mode != 0 && !isLivePlayerFullscreen(act) && !jogosLive) {
                return false;
            }
            liveGridFromPlayerOk = true;
            sectionImmersive = false;
            mode = 0;
            JogosLivePlay.ensureCanaisTabForLiveGrid(act);
            presentLiveBrowse(act);
        } catch (Throwable ignored) { return false; }
        // A saved focus snapshot takes priority; otherwise the last live channel is focused.
        try { if (LiveGridFocusRestore.hasSnapshot()) LiveGridFocusRestore.onLiveGridShown(act); else focusLastLiveChannelInGrid(act); } catch (Throwable ignored) { }
        try { ChannelListFocusGuard.attach(act); } catch (Throwable ignored) { }
        return true;
    }

    /**
     * Sai do fullscreen ao vivo e restaura o browse clássico de Canais
     * (painéis, header, preview e foco na lista de categorias).
     */
    public static boolean restoreLiveBrowseFromFullscreen(Activity act) {
        if (act == null) return false;
        try {
            boolean jogosLive = false;
            try {
                jogosLive = JogosDoDiaScreen.isFullscreenPlayback()
                        || JogosLivePlay.isPlayingFromJogos();
            } catch (Throwable ignored) { }
            if (playbackActive && !jogosLive) return false;
            // Jogos live playback is never restored here, only plain live fullscreen.
            if (jogosLive) return false;

            // Invalida os callbacks pendentes de aberturas anteriores.
            homeLiveFsGen++;
            immersiveHideGen++;
            liveGridFromPlayerOk = false;
            sectionImmersive = false;
            startupLiteBoot = false;

            // Nunca deixar backdrop preto do fullscreen tapando a grade de preview.
            try { UniTvShell.cancelPendingVideoOccluders(); } catch (Throwable ignored) { }
            try { UniTvShell.releaseVideoBackdrop(); } catch (Throwable ignored) { }
            try { LiveBrowsePreviewFit.releaseFullscreenHold(); } catch (Throwable ignored) { }
            try { LiveQuickGrid.resetToClassicBrowse(act); } catch (Throwable ignored) { }

            try { HomeController.clearReturnHomeFlags(); } catch (Throwable ignored) { }
            // Mode is set before the host's tab field and overlay are changed by reflection. If
            // either reflective step fails, it is skipped and the restore goes on.
            mode = 0;
            try {
                // The enum constant is looked up by name on the activity's nested Tab type. A
                // missing class or field leaves currentTab unchanged.
                Class<?> tabCls = Class.forName("com.zendavex.br.ui.MainActivity$Tab");
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object canais = Enum.valueOf((Class<? extends Enum>) tabCls, "CANAIS");
                Field ct = act.getClass().getDeclaredField("currentTab");
                ct.setAccessible(true);
                ct.set(act, canais);
            } catch (Throwable ignored) { }
            try {
                Field ov = act.getClass().getDeclaredField("overlayVisible");
                ov.setAccessible(true);
                ov.setBoolean(act, true);
            } catch (Throwable ignored) { }
            // Forced again after showOverlay, after hiding Home and VOD, and after showLiveUi, so
            // the classic panel state is the last one written.
            forceClassicLivePanels(act, true);
            try {
                Method so = act.getClass().getDeclaredMethod("showOverlay");
                so.setAccessible(true);
                so.invoke(act);
            } catch (Throwable ignored) { }
            HomeController.hide(act);
            hideVodPanel(act);
            forceClassicLivePanels(act, true);
            showLiveUi(act);
            forceClassicLivePanels(act, true);
            forceShowChannelGrid(act);
            forceShowHeaderBar(act);
            try { LiveBrowsePreviewFit.forceVideoIntoPreview(act); } catch (Throwable ignored) { }
            try { if (liveGridBoundPending) ensureLiveGridBound(act); } catch (Throwable ignored) { }
            try { LiveBrowseGauges.onBrowseShown(act); } catch (Throwable ignored) { }
            try { LiveBrowseMiniPlayer.attach(act); } catch (Throwable ignored) { }
            keepHeaderForBrowse(act);
            // Foco de volta para a lista de categorias dos canais.
            forceClassicLivePanels(act);
            try {
                View gridFocus = findByName(act, "categoryList");
                if (gridFocus != null) {
                    gridFocus.setFocusable(true);
                    gridFocus.requestFocus();
                }
            } catch (Throwable ignored) { }

            // Reaplica o layout de browse enquanto a geração e o modo não mudarem.
            final int restoreGen = homeLiveFsGen;
            final Activity a = act;
            Runnable settle = new Runnable() {
                @Override public void run() {
                    try {
                        if (mode != 0) return;
                        if (restoreGen != homeLiveFsGen) return;
                        if (sectionImmersive) return;
                        LiveBrowsePreviewFit.releaseFullscreenHold();
                        try { LiveQuickGrid.resetToClassicBrowse(a); } catch (Throwable ignored) { }
                        forceClassicLivePanels(a, true);
                        forceShowChannelGrid(a);
                        LiveBrowsePreviewFit.forceVideoIntoPreview(a);
                        forceShowHeaderBar(a);
                    } catch (Throwable ignored) { }
                }
            };
            // All six runs share one Runnable instance, so removeCallbacks(settle) would cancel
            // all of them.
            MAIN.post(settle);
            MAIN.postDelayed(settle, 80L);
            MAIN.postDelayed(settle, 200L);
            MAIN.postDelayed(settle, 450L);
            MAIN.postDelayed(settle, 800L);
            MAIN.postDelayed(settle, 1400L);
            return true;
        } catch (Throwable t) {
            Log.w("XPlayVod", "restoreLiveBrowseFromFullscreen", t);
            return false;
        }
    }

    private static void forceClassicLivePanels(Activity a) {
        forceClassicLivePanels(a, false);
    }

    private static void forceClassicLivePanels(Activity a, boolean force) {
        if (a == null) return;
        // force skips the brokenness check, which is what the restore path needs.
        boolean needLayout = force || livePanelsLookBroken(a);
        if (needLayout) {
            try { LiveQuickGrid.applyClassicPanelConstraints(a); } catch (Throwable ignored) { }
        }
        try {
            View cc = findByName(a, "channelsContent");
            if (cc != null) {
                cc.setVisibility(View.VISIBLE);
                try { cc.setAlpha(1f); } catch (Throwable ignored) { }
                try { cc.setTranslationZ(0f); } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        setChannelPanelsVisible(a, true);
        // Painéis/filhos do grid: visíveis e opacos.
        String[] kids = {"categoriesPanel", "channelsPanel", "previewColumn", "previewFrame",
                "categoryList", "channelList", "epgPanel", "gaugesPanel"};
        for (String n : kids) {
            View v = findByName(a, n);
            if (v != null) {
                try {
                    v.setVisibility(View.VISIBLE);
                    v.setAlpha(1f);
                } catch (Throwable ignored) { }
            }
        }
        // Após aplicar as constraints, força re-measure de channelsContent.
        if (needLayout) {
            try {
                View cc = findByName(a, "channelsContent");
                if (cc != null) cc.requestLayout();
            } catch (Throwable ignored) { }
        }
    }

}
