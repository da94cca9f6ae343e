/*
 * Builds and runs a full-screen account hub over an activity, with a fixed left column (user, plan
 * expiry, plan status, Deslogar) beside a 2x4 grid of six action cards and two empty slots. show()
 * hides the header bar, blocks focus in the channel list, attaches the overlay to the content root
 * and pins focus inside it with timed retries and a global focus listener, all tied to a session
 * counter. hide() undoes this and moves focus to a header button. Cards that open a side feature
 * park the overlay (hidden but still attached) and reshape the side menu panel to fill the screen;
 * they return to the hub when the child panel closes or Back is pressed. All state sits in static
 * fields, so there is one hub state for the whole process, and handleKey/handleBack route Back to
 * the child panel, then the parked hub, then the hub itself.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Central de PERFIL / CONFIGURACOES.
 *
 * Layout: coluna esquerda fixa (usuario + status + Deslogar) e, a direita,
 * um grid 2x4 de cards (ultimas posicoes vazias). As telas internas abrem no
 * menu lateral com o hub estacionado por baixo.
 */
public final class ProfileHubController {

    /**
     * Tag of the overlay root. Lookups on the decor view use it to find, park, unpark and remove
     * the overlay, and isInsideProfile counts any ancestor carrying it as inside the hub.
     */
    private static final String TAG_OVERLAY = "xplay_profile_hub_overlay";
    /**
     * Set on each grid card. isProfileCard relies on it to decide whether a view may be remembered
     * in parkedFrom, and isInsideProfile treats it as inside the hub.
     */
    private static final String TAG_CARD = "xplay_profile_card";
    /**
     * Placed only on the performance card's subtitle, so togglePerfMode can find that TextView
     * from the decor view and rewrite it without holding a reference.
     */
    private static final String TAG_PERF_SUB = "xplay_profile_perf_sub";
    /**
     * Every deferred focus or restore pass goes through this main-looper handler, so queued
     * runnables run in the order they were posted, after the current message ends.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Visibility that revealChrome gives back to the header bar. concealChrome and
     * keepHeaderBlocked record it only when the bar is VISIBLE, so as written it holds VISIBLE.
     */
    private static int headerVisibility = View.VISIBLE;
    /**
     * True from the moment the hub hides the header until revealChrome or forceChromeRestored
     * clears it. isShowing and the Back handling treat it as the hub being open, even while the
     * overlay is parked.
     */
    private static boolean headerConcealed = false;
    /**
     * View focused before the hub first opened. revealChrome takes it, clears the field and posts
     * a request to focus it again.
     */
    private static View savedFocus = null;
    /**
     * Channel list whose descendant focusability concealChrome blocked. While it is non-null, its
     * original mode is held in channelsFocusMode and concealChrome will not save over it.
     */
    private static View channelsHost = null;
    /**
     * Jogos screen root that concealChrome made INVISIBLE. revealChrome takes it and shows it
     * again only while JogosDoDiaScreen reports an active session.
     */
    private static View jogosRoot = null;
    private static int channelsFocusMode = ViewGroup.FOCUS_AFTER_DESCENDANTS;
    /**
     * True while the overlay is parked and the side menu is reshaped for a child screen. It keeps
     * the focus pin quiet and stops stageSideMenu from saving the already-staged menu state again.
     */
    private static boolean sideStaged = false;
    /**
     * True only during the synchronous part of openSideFeature, so panel-close callbacks and focus
     * pins that fire while a child screen is being opened are ignored.
     */
    private static boolean openingSide = false;
    /**
     * Card that launched the current child screen. unparkOverlay hands it to focusProfileCard and
     * then clears it.
     */
    private static View parkedFrom = null;
    /**
     * The global focus listener and the overlay whose tree observer holds it are stored together,
     * so detachHubFocusListener removes exactly that registration.
     */
    private static View hubFocusOverlay = null;
    private static ViewTreeObserver.OnGlobalFocusChangeListener hubFocusListener = null;
    /**
     * Session counter. show takes a new value and hide increments it, so pin runnables and
     * listeners that captured an older value stop acting.
     */
    private static int hubFocusGen = 0;
    /**
     * Side-menu state that stageSideMenu saves on the first staging and restoreSideMenu writes
     * back. The -1 defaults match ConstraintLayout's unset constraint value.
     */
    private static android.graphics.drawable.Drawable savedScrimBg = null;
    private static int savedRailVis = View.VISIBLE;
    private static int savedPanelWidth = 0;
    private static int savedStartToStart = -1;
    private static int savedStartToEnd = -1;
    private static int savedEndToEnd = -1;
    /**
     * Set only when savePanelLayout managed to read ConstraintLayout params. restorePanelLayout
     * writes values back only when this is set, and then clears it.
     */
    private static boolean panelLayoutSaved = false;

    private ProfileHubController() {}

    /**
     * Staging or a concealed header is enough to report the hub as showing. Otherwise the overlay
     * must be found in the decor view, still have a parent and be VISIBLE. Any lookup error counts
     * as not showing.
     */
    public static boolean isShowing(Activity activity) {
        if (activity == null) return false;
        // Enquanto o menu lateral estiver aberto por cima do hub, o overlay do hub
        // foi "estacionado" (escondido, ainda anexado). Mesmo assim o hub conta
        // como aberto, para o OK/Voltar nao cair no atalho global.
        if (sideStaged || headerConcealed) return true;
        try {
            View overlay = activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY);
            return overlay != null && overlay.getParent() != null && overlay.getVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isSideStaged() {
        return sideStaged;
    }

    /**
     * Only BACK is handled, and only while some hub state exists. The work runs on ACTION_DOWN.
     * The matching ACTION_UP, and any other action, is still reported as consumed so it never
     * reaches another handler.
     */
    public static boolean handleKey(Activity activity, KeyEvent event) {
        if (activity == null || event == null) return false;
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (!isShowing(activity) && !headerConcealed && !sideStaged) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) return handleBack(activity);
        return true;
    }

    public static boolean handleBack(Activity activity) {
        // Qualquer estado de hub (overlay visivel OU estacionado com menu lateral
        // por cima): fecha o alvo do menu (filho), ou volta pro hub/fecha tudo.
        // Nunca deixa o Voltar cair no atalho global.
        if (!isShowing(activity) && !headerConcealed && !sideStaged) return false;
        // Checks go from the innermost state outward: an open child panel closes first, then a
        // parked hub is restored, and only a plain hub is removed. Each branch reports the Back as
        // consumed to VodCatalogController.
        if (childPanelOpen(activity)) {
            closeChildPanel(activity); // volta pro hub (estacionado)
            try { VodCatalogController.noteOverlayBackConsumed(); } catch (Throwable ignored) {}
            return true;
        }
        if (sideStaged) {
            unparkOverlay(activity); // tela interna foi aberta: volta pro hub
            try { VodCatalogController.noteOverlayBackConsumed(); } catch (Throwable ignored) {}
            return true;
        }
        hide(activity);
        try { VodCatalogController.noteOverlayBackConsumed(); } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Chamado quando o painel LATERAL fecha. Se o hub estiver estacionado (a
     * tela interna aberta pelo hub acabou de fechar), reaparece o hub. Espera
     * um tick e so volta ao hub se nenhum filho ficou aberto.
     */
    public static void onSideChildClosed(final Activity activity) {
        // Nothing is done while openSideFeature is running, because closing one child panel there
        // is part of opening another, or when no hub is parked and waiting.
        if (openingSide || !sideStaged) return;
        // The decision waits one main-loop turn, so a child closing and another opening in the
        // same turn does not bring the hub back. The flags are read again because they may have
        // changed by then.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (openingSide || !sideStaged) return;
                if (activity != null && childPanelOpen(activity)) return;
                // Tela interna fechada (X ou Voltar): remove o menu lateral de
                // uma vez e volta o perfil ja inteiro.
                unparkOverlay(activity);
            }
        });
    }

    public static void hide(Activity activity) {
        // Bumping the generation first turns every pending pin runnable and the focus listener
        // into no-ops, so they cannot pull focus back into the overlay being removed.
        // restoreSideMenu runs only when staged, since saved menu values exist only then.
        hubFocusGen++;
        detachHubFocusListener();
        try { if (sideStaged && activity != null) restoreSideMenu(activity); } catch (Throwable ignored) {}
        sideStaged = false;
        openingSide = false;
        parkedFrom = null;
        // revealChrome puts back the saved header visibility, the channel focus mode and the Jogos
        // screen, and queues the savedFocus request. forceChromeRestored then forces the header
        // visible and the channel list to AFTER_DESCENDANTS, whatever was saved.
        removeOverlay(activity);
        revealChrome(activity);
        forceChromeRestored(activity);
        // Revela o header e foca o botao Conta (com alternativas se ele nao existir). Both passes
        // stand aside once the Jogos screen has the focus (see jogosHasFocus).
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity == null || activity.isFinishing() || jogosHasFocus(activity)) return;
                    forceChromeRestored(activity);
                    try { VodCatalogController.keepHeaderForBrowse(activity); } catch (Throwable ignored) {}
                    try {
                        // The method is looked up by name and made accessible so it can be called
                        // even if it is not public. Any failure, including the method not
                        // existing, is swallowed.
                        java.lang.reflect.Method m = VodCatalogController.class
                                .getDeclaredMethod("forceShowHeaderBar", Activity.class);
                        m.setAccessible(true);
                        m.invoke(null, activity);
                    } catch (Throwable ignored) {}
                    // If revealHeaderForCurrentSection throws, the header bar is found by resource
                    // name and shown and raised directly.
                    try { VodCatalogController.revealHeaderForCurrentSection(activity); }
                    catch (Throwable ignored) {
                        try {
                            View hb = findByName(activity, "headerBar");
                            if (hb != null) { hb.setVisibility(View.VISIBLE); hb.bringToFront(); }
                        } catch (Throwable ignored2) {}
                    }
                    focusExitTarget(activity);
                } catch (Throwable ignored) {}
            }
        });
        // A second pass 120 ms later repeats the restore and the focus move, in case other
        // handlers changed the header or focus in between. It also stands aside when the Jogos
        // screen holds focus.
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity == null || activity.isFinishing() || jogosHasFocus(activity)) return;
                    forceChromeRestored(activity);
                    focusExitTarget(activity);
                } catch (Throwable ignored) {}
            }
        }, 120L);
    }

    /** Foca o botao Conta do header; senao o Inicio; senao o 1o focavel do header. */
    private static void focusExitTarget(Activity activity) {
        // Tries three targets in order. First btnAccount, which must be attached, visible and
        // focusable. Then the view tagged xplay_btn_inicio. Then the first visible, focusable
        // direct child of headerBar. Nested children are not searched.
        if (activity == null) return;
        try {
            View account = findByName(activity, "btnAccount");
            if (account != null && account.isAttachedToWindow() && account.getVisibility() == View.VISIBLE && account.isFocusable()) {
                account.requestFocus();
                return;
            }
        } catch (Throwable ignored) {}
        try {
            View inicio = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            if (inicio != null && inicio.getVisibility() == View.VISIBLE && inicio.isFocusable()) {
                inicio.requestFocus();
                return;
            }
        } catch (Throwable ignored) {}
        try {
            View headerBar = findByName(activity, "headerBar");
            if (headerBar instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) headerBar;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != null && child.isFocusable() && child.getVisibility() == View.VISIBLE) {
                        child.requestFocus();
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Whether focus is in the Jogos screen, as when the favourite-team alert's Assistir closed the
     * hub and opened its match: the hub's exit then leaves that focus alone.
     */
    private static boolean jogosHasFocus(Activity activity) {
        // Returns false unless JogosDoDiaScreen reports it is showing. Otherwise it asks
        // JogosDoDiaScreen.inside whether the decor's focused view lies under the view found by
        // JOGOS_ROOT_TAG.
        if (activity == null || !JogosDoDiaScreen.isShowing()) return false;
        View decor = activity.getWindow().getDecorView();
        return JogosDoDiaScreen.inside(decor.findFocus(), decor.findViewWithTag(JOGOS_ROOT_TAG));
    }

    private static void forceChromeRestored(Activity activity) {
        // Unlike revealChrome, this resets state without using saved values. The channel list gets
        // AFTER_DESCENDANTS and is made non-focusable itself, so D-pad focus lands on its
        // children.
        if (activity == null) return;
        try {
            View channels = findByName(activity, "channelsContent");
            if (channels instanceof ViewGroup) {
                ((ViewGroup) channels).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            if (channels != null) {
                try { channels.setFocusable(false); } catch (Throwable ignored) {}
                try { channels.setFocusableInTouchMode(false); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        // channelsHost is cleared here, so a later revealChrome will not apply the old saved mode
        // over the one just set.
        channelsHost = null;
        try {
            View headerBar = findByName(activity, "headerBar");
            if (headerBar != null) {
                // Cancelling any running animation and zeroing the translation keeps the bar from
                // being left part-way through a slide, off screen.
                try { headerBar.animate().cancel(); } catch (Throwable ignored) {}
                try { headerBar.setTranslationY(0f); } catch (Throwable ignored) {}
                headerBar.setVisibility(View.VISIBLE);
                if (headerBar instanceof ViewGroup) {
                    ((ViewGroup) headerBar).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                headerBar.bringToFront();
            }
        } catch (Throwable ignored) {}
        // With both reset, isShowing no longer reports the hub through the header flag.
        headerConcealed = false;
        headerVisibility = View.VISIBLE;
        // Se o menu lateral ficou visivel e nenhuma aba interna esta aberta, esconde.
        try {
            // The side menu is hidden only when no child screen is staged in it; a staged menu
            // belongs to restoreSideMenu.
            View sideMenu = findByName(activity, "sideAppMenu");
            if (sideMenu != null && sideMenu.getVisibility() == View.VISIBLE && !sideStaged) {
                sideMenu.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {}
    }

    private static void removeOverlay(Activity activity) {
        // Removes the tagged overlay from its parent. Nothing happens when none is attached.
        if (activity == null) return;
        try {
            View overlay = activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY);
            if (overlay != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        } catch (Throwable ignored) {}
    }

    public static void show(final Activity activity) {
        // Nothing is built for a finishing activity. The new generation below also makes any pin
        // from an earlier session stop acting.
        if (activity == null || activity.isFinishing()) return;
        // Nova sessao do hub: invalida qualquer pin de foco de sessao anterior.
        final int gen = ++hubFocusGen;
        // Focus is captured before the old overlay is removed and the chrome concealed, because
        // concealChrome can clear focus inside the header.
        View focused = null;
        try { focused = activity.getCurrentFocus(); } catch (Throwable ignored) {}
        // Remove overlay anterior (evita duplicar ao reabrir).
        detachHubFocusListener();
        removeOverlay(activity);
        // Focus is recorded only when the header is not already concealed. Reopening while a hub
        // state is still active would otherwise save a hub view instead of the view focused before
        // the hub.
        if (!headerConcealed) savedFocus = focused;
        concealChrome(activity);
        // Other overlays that might sit on top are closed so the hub is the only one shown.
        try { SideSearchPanelController.closeStandaloneOverlay(activity); } catch (Throwable ignored) {}
        try { VodFilterController.hide(activity); } catch (Throwable ignored) {}

        final float density = activity.getResources().getDisplayMetrics().density;

        // Root do overlay: ocupa a tela inteira, por cima do conteudo.
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(TAG_OVERLAY);
        overlay.setClickable(true);
        // Root NAO e um alvo de foco; o foco real vai pra um card/Deslogar DENTRO.
        overlay.setFocusable(false);
        overlay.setFocusableInTouchMode(false);
        // AFTER_DESCENDANTS: o grupo em si nao disputa foco; o foco descende se
        // alguem pedir explicitamente.
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        overlay.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFF070B18, 0xFF10182E, 0xFF060A16 }
        ));
        // The elevation draws the overlay above sibling views that have lower elevation.
        try { overlay.setElevation(18f); } catch (Throwable ignored) {}

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setPadding(dp(density, 28), dp(density, 18), dp(density, 28), dp(density, 16));

        // Titulo
        TextView title = new TextView(activity);
        title.setText("MENU DA CONTA");
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setFocusable(false);
        root.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText("Configura\u00e7\u00f5es e dados da sua conta");
        subtitle.setTextColor(0xFF9AABC8);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setFocusable(false);
        subtitle.setPadding(0, dp(density, 4), 0, dp(density, 14));
        root.addView(subtitle);

        // --- corpo: coluna esquerda (usuario + status + deslogar) | grid 2x4 ---
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setClipChildren(false);
        body.setClipToPadding(false);

        // Coluna esquerda com largura fixa (26% da largura da tela).
        final int paneWidth = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.26f);
        View fullCol = buildAccountPane(activity, density);
        body.addView(fullCol, new LinearLayout.LayoutParams(paneWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        // Grid 2 linhas x 4 colunas. Preenche o espaco direito.
        final LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        // Width 0 with weight 1 makes the grid take all the width left after the column and its 18
        // dp margin.
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        gridLp.leftMargin = dp(density, 18);

        // Eight slots for a 2x4 grid. Slots without a card stay null, and wireGrid and
        // wireAccountColumn skip them.
        final View[] cardViews = new View[8];
        // Each entry is title, subtitle and icon key. actionFor also picks the card's action from
        // the title. perfSubtitle is read once here; togglePerfMode later updates it through
        // TAG_PERF_SUB.
        final String[][] cards = new String[][]{
                { "Time do Cora\u00e7\u00e3o", "Seu time", "time" },
                { "Prote\u00e7\u00e3o de Rede", "DNS e conex\u00e3o", "rede" },
                { "Pedidos", "Solicita\u00e7\u00f5es", "pedidos" },
                { "Conte\u00fado Adulto", "Controle de acesso", "adulto" },
                { "Sobre / Atualiza\u00e7\u00e3o", "Ver e baixar", "sobre" },
                // Liga/desliga o "modo desempenho". Card de toggle, no mesmo
                // estilo dos demais.
                { "Modo Desempenho", perfSubtitle(), "desempenho" }
        };
        int ci = 0;
        // Cards are taken in index order. With six entries, slots 6 and 7 (row 1, columns 2 and 3)
        // get empty spacers with the same weight, so the cards in row 1 keep the width of a full
        // row.
        for (int row = 0; row < 2; row++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setClipChildren(false);
            rowLayout.setClipToPadding(false);
            // Centraliza os cards da linha.
            rowLayout.setGravity(android.view.Gravity.CENTER);
            // Height 0 with weight 1 on each row splits the grid height equally between the two
            // rows.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            if (row > 0) rowLp.topMargin = dp(density, 12);
            for (int col = 0; col < 4; col++) {
                final int index = ci;
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                if (col > 0) cp.leftMargin = dp(density, 12);
                if (index >= cards.length) {
                    View empty = new View(activity); // reserva estrutural: nao e foco
                    empty.setFocusable(false);
                    rowLayout.addView(empty, cp);
                } else {
                    final String[] card = cards[index];
                    View cardView = buildCard(activity, density, card[0], card[1], card[2], actionFor(activity, card[0]));
                    rowLayout.addView(cardView, cp);
                    cardViews[index] = cardView;
                }
                ci++;
            }
            grid.addView(rowLayout, rowLp);
        }
        // wireGrid must run before wireAccountColumn. wireGrid points LEFT of the first-column
        // cards at themselves, and wireAccountColumn then replaces that with Deslogar. In the
        // reverse order the cards could not reach the column.
        wireGrid(cardViews);

        // navegacao coluna<->grid: DPAD_RIGHT do Deslogar -> primeiro card;
        // DPAD_LEFT dos cards da 1a coluna -> Deslogar. Sem isso o foco fica preso
        // e os cards nunca sao alcancaveis.
        final View logoutBtn = fullCol.findViewWithTag("xplay_profile_logout");
        wireAccountColumn(fullCol.findViewWithTag("xplay_profile_user"),
                fullCol.findViewWithTag("xplay_profile_status"), logoutBtn, cardViews);

        body.addView(grid, gridLp);
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        overlay.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The overlay goes under android.R.id.content, or the decor view if that is missing, sized
        // to fill it.
        final ViewGroup contentRoot = contentRoot(activity);
        if (contentRoot == null) return;
        contentRoot.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Raised above existing children so it draws over the screen content.
        overlay.bringToFront();

        // Foco: prende no primeiro card real do grid (ou no Deslogar). Alem das
        // tentativas temporizadas, acopla um OnGlobalFocusChangeListener que
        // reancora qualquer foco que escape enquanto o perfil esta aberto
        // (criado na show(), removido no hide()).
        final View firstFocus = cardViews[0] != null ? cardViews[0] : logoutBtn;
        pinHubFocus(activity, overlay, firstFocus, gen);
    }

    /** Acao de um card, resolvida pelo titulo. Features que abrem uma tela
     * (painel lateral) estacionam o hub enquanto a tela estiver aberta; os
     * cards de toggle nao recolhem o hub. */
    private static Runnable actionFor(final Activity activity, String title) {
        // The title is lowercased with Locale.ROOT and tested by substring in a fixed order, so
        // the first match wins. For example, "Proteção de Rede" becomes "proteção de rede" and
        // reaches the rede branch. A title with no match does nothing.
        final String key = title == null ? "" : title.toLowerCase(java.util.Locale.ROOT);
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Modo desempenho: toggle sem popup e sem recolher o hub;
                    // atualiza o status do card na hora.
                    if (key.contains("desempenho")) {
                        // Toggled in place: the hub stays visible and no side screen is staged.
                        togglePerfMode(activity);
                    } else if (key.contains("minha")) {
                        // "Minha conta": abre o mesmo overlay do menu Conta do header.
                        AccountOverlayController.show(activity);
                    } else if (key.contains("time")) {
                        // Features that open a side panel go through openSideFeature, which parks
                        // the hub around the call and restores it if no panel stays open.
                        openSideFeature(activity, new Runnable() {
                            @Override public void run() { FavoriteTeamController.openPicker(activity); }
                        });
                    } else if (key.contains("rede")) {
                        openSideFeature(activity, new Runnable() {
                            @Override public void run() { NetworkProtectionController.show(activity); }
                        });
                    } else if (key.contains("recarregar")) {
                        openSideFeature(activity, new Runnable() {
                            @Override public void run() { RenewOverlayController.show(activity); }
                        });
                    } else if (key.contains("pedido")) {
                        openSideFeature(activity, new Runnable() {
                            @Override public void run() { PedidosController.show(activity); }
                        });
                    } else if (key.contains("adulto")) {
                        // O popup do Adulto abre por cima do hub.
                        AdultContentController.promptToggle(activity);
                    } else if (key.contains("sobre")) {
                        // Adulto and Sobre are called directly without parking, so their UI opens
                        // over the visible hub.
                        PanelMenuController.onAboutOpened(activity);
                    }
                } catch (Throwable ignored) {}
            }
        };
    }

    // ---------- modo desempenho (toggle nos cards) ----------

    private static String perfSubtitle() {
        // Text shown under the performance card, from the stored user setting.
        return UiPerfMode.isUserPerfMode() ? "Ligado" : "Desligado";
    }

    private static void togglePerfMode(final Activity activity) {
        // The new state is the inverse of the stored one and is saved through UiPerfMode before
        // the wallpaper and the card are refreshed.
        boolean nowOn = !UiPerfMode.isUserPerfMode();
        UiPerfMode.setUserPerfMode(activity, nowOn);
        // Aplica o wallpaper de fundo conforme o modo desempenho.
        try { UniTvShell.refreshWallpaperMode(activity); } catch (Throwable ignored) {}
        // Ligando o modo desempenho: descarta o indice XMLTV em memoria.
        if (nowOn) {
            // The XMLTV index is released only when the mode turns on; turning it off reloads
            // nothing here.
            try { PanelEpgUrls.releaseXmltvIndex(); } catch (Throwable ignored) {}
        }
        // Atualiza o subtitulo do card na hora (achado pela tag propria).
        try {
            // The subtitle is found by its tag anywhere in the decor view, so this works while the
            // hub is showing and does nothing when it is not.
            View sub = activity.getWindow().getDecorView().findViewWithTag(TAG_PERF_SUB);
            if (sub instanceof TextView) ((TextView) sub).setText(perfSubtitle());
        } catch (Throwable ignored) {}
        try {
            // Redesenho leve da view focada.
            View cur = activity.getCurrentFocus();
            if (cur != null) cur.invalidate();
        } catch (Throwable ignored) {}
        try {
            android.widget.Toast.makeText(activity,
                    nowOn ? "Modo desempenho ligado: app mais leve"
                          : "Modo desempenho desligado",
                    android.widget.Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /**
     * Coluna esquerda: usuario (avatar + nome + validade) no topo, status no
     * meio e "Deslogar" na base, tudo dentro de um ScrollView.
     */
    private static View buildAccountPane(final Activity activity, float density) {
        // The plan state is read once per build; the status texts below keep this value until the
        // hub is built again.
        final boolean active = planLooksActive(activity);

        // A coluna inteira rola; Deslogar e o ultimo filho visivel do scroll.
        final android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        // fillViewport stretches the inner column to the scroll view's height when its content is
        // shorter, so the weighted spacer at the end takes up the spare space.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        // O proprio scroller NAO e alvo de foco.
        scroll.setFocusable(false);

        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        inner.setClipChildren(false);
        inner.setClipToPadding(false);
        inner.setPadding(dp(density, 14), dp(density, 16), dp(density, 14), dp(density, 18));
        // Fundo de vidro translucido do painel esquerdo.
        android.graphics.drawable.GradientDrawable paneBg = new android.graphics.drawable.GradientDrawable();
        paneBg.setCornerRadius(dp(density, 18));
        paneBg.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM);
        paneBg.setColors(new int[]{ 0xCC1A2A55, 0xB0141830 });
        paneBg.setStroke(Math.max(1, dp(density, 1)), 0x553B6CFF);
        inner.setBackground(paneBg);

        // --- bloco do usuario (nao focavel) ---
        LinearLayout user = new LinearLayout(activity);
        user.setTag("xplay_profile_user");
        user.setOrientation(LinearLayout.VERTICAL);
        user.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        user.setFocusable(false);
        user.setFocusableInTouchMode(false);
        user.setClickable(false);
        user.setClipChildren(false);
        user.setPadding(dp(density, 8), dp(density, 8), dp(density, 8), dp(density, 8));
        prepareFocusTarget(user, density, dp(density, 16));

        // Avatar padrao (silhueta) com um ponto no canto.
        FrameLayout avatarFrame = new FrameLayout(activity);
        avatarFrame.setFocusable(false);
        android.graphics.drawable.GradientDrawable avatarBg = new android.graphics.drawable.GradientDrawable();
        avatarBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        avatarBg.setColor(0x33243A78);
        avatarBg.setStroke(Math.max(2, dp(density, 2)), 0xFF7C6CFF);
        avatarFrame.setBackground(avatarBg);
        ImageView avatarIcon = new ImageView(activity);
        avatarIcon.setFocusable(false);
        // The key "conta" matches no branch in drawIcon, so the avatar gets the default person
        // figure.
        drawIcon(avatarIcon, "conta", density, 40);
        int avatarSize = dp(density, 44);
        avatarFrame.addView(avatarIcon, new FrameLayout.LayoutParams(avatarSize, avatarSize, android.view.Gravity.CENTER));
        View dot = new View(activity);
        dot.setFocusable(false);
        android.graphics.drawable.GradientDrawable dotBg = new android.graphics.drawable.GradientDrawable();
        dotBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        dotBg.setColor(0xFF60A5FA);
        dot.setBackground(dotBg);
        int dotSize = dp(density, 12);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(dotSize, dotSize, android.view.Gravity.END | android.view.Gravity.BOTTOM);
        dlp.rightMargin = dp(density, 4);
        dlp.bottomMargin = dp(density, 4);
        avatarFrame.addView(dot, dlp);
        LinearLayout.LayoutParams afLp = new LinearLayout.LayoutParams(dp(density, 76), dp(density, 76));
        afLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        user.addView(avatarFrame, afLp);

        // Nome do cliente (login salvo; sessao ao vivo como fallback).
        TextView nameView = new TextView(activity);
        // Stored login first, then the live session, then a generic label; see readUsername.
        nameView.setText(readUsername(activity));
        nameView.setTextColor(Color.WHITE);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        nameView.setGravity(android.view.Gravity.CENTER);
        nameView.setMaxLines(2);
        nameView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nameView.setFocusable(false);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = dp(density, 12);
        user.addView(nameView, nlp);

        // Validade do plano ABAIXO do nome.
        String expiry = readExpiryLine(activity);
        // Both expiry lines are added only when a non-empty expiry text was found; otherwise the
        // name is followed directly by the spacer.
        if (expiry != null && !expiry.isEmpty()) {
            TextView expLabel = new TextView(activity);
            expLabel.setText("Plano ativo at\u00e9:");
            expLabel.setTextColor(0xFF8EA0C4);
            expLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            expLabel.setGravity(android.view.Gravity.CENTER);
            expLabel.setFocusable(false);
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            elp.topMargin = dp(density, 10);
            user.addView(expLabel, elp);

            TextView expValue = new TextView(activity);
            expValue.setText(expiry);
            expValue.setTextColor(Color.WHITE);
            expValue.setTypeface(Typeface.DEFAULT_BOLD);
            expValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            expValue.setGravity(android.view.Gravity.CENTER);
            expValue.setMaxLines(1);
            expValue.setEllipsize(android.text.TextUtils.TruncateAt.END);
            expValue.setFocusable(false);
            LinearLayout.LayoutParams evlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            evlp.topMargin = dp(density, 3);
            user.addView(expValue, evlp);
        }
        // Fixed 8 dp spacer above the user block.
        inner.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(0, dp(density, 8))));
        inner.addView(user, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // --- bloco de status (nao focavel) ---
        LinearLayout statusCard = new LinearLayout(activity);
        statusCard.setTag("xplay_profile_status");
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        statusCard.setFocusable(false);
        statusCard.setFocusableInTouchMode(false);
        statusCard.setClickable(false);
        statusCard.setClipChildren(false);
        statusCard.setPadding(dp(density, 8), dp(density, 8), dp(density, 8), dp(density, 8));
        prepareFocusTarget(statusCard, density, dp(density, 14));
        TextView statusTitle = new TextView(activity);
        statusTitle.setText("STATUS DA CONTA");
        statusTitle.setTextColor(0xFF8EA0C4);
        statusTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusTitle.setGravity(android.view.Gravity.CENTER);
        statusTitle.setFocusable(false);
        statusCard.addView(statusTitle);
        LinearLayout statusRow = new LinearLayout(activity);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(android.view.Gravity.CENTER);
        statusRow.setFocusable(false);
        View dotStatus = new View(activity);
        dotStatus.setFocusable(false);
        android.graphics.drawable.GradientDrawable sDot = new android.graphics.drawable.GradientDrawable();
        sDot.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        sDot.setColor(0xFF60A5FA);
        dotStatus.setBackground(sDot);
        LinearLayout.LayoutParams dsLp = new LinearLayout.LayoutParams(dp(density, 9), dp(density, 9));
        dsLp.gravity = android.view.Gravity.CENTER_VERTICAL;
        statusRow.addView(dotStatus, dsLp);
        TextView statusText = new TextView(activity);
        // Both status lines follow the single active flag computed at the start of this method.
        statusText.setText(active ? "PLANO ATIVO" : "PLANO VENCIDO");
        statusText.setTextColor(Color.WHITE);
        statusText.setTypeface(Typeface.DEFAULT_BOLD);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusText.setFocusable(false);
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stLp.leftMargin = dp(density, 6);
        statusRow.addView(statusText, stLp);
        LinearLayout.LayoutParams srLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        srLp.topMargin = dp(density, 6);
        srLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        statusCard.addView(statusRow, srLp);
        TextView statusHint = new TextView(activity);
        statusHint.setText(active ? "Acesso liberado" : "Validade encerrada");
        statusHint.setTextColor(0xFF9AABC8);
        statusHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusHint.setGravity(android.view.Gravity.CENTER);
        statusHint.setFocusable(false);
        LinearLayout.LayoutParams shLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shLp.topMargin = dp(density, 3);
        statusCard.addView(statusHint, shLp);
        // Same 26% of the screen width that show gives this column, recomputed here to size the
        // Deslogar margins.
        final int __logoW = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.26f);
        final int __colGap = dp(density, 14);
        // Margem ACIMA e ABAIXO do card de status (separa do usuario em cima e do
        // Deslogar embaixo).
        inner.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, __colGap));
        inner.addView(statusCard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        inner.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, __colGap)); // respiro antes do Deslogar

        // --- DESLOGAR: na base da coluna; unico alvo de foco da coluna. ---
        TextView logout = new TextView(activity);
        logout.setTag("xplay_profile_logout");
        logout.setText("Deslogar");
        logout.setTextColor(Color.WHITE);
        logout.setTypeface(Typeface.DEFAULT_BOLD);
        logout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        logout.setGravity(android.view.Gravity.CENTER);
        logout.setFocusable(true);
        logout.setClickable(true);
        logout.setClipToOutline(false);
        logout.setPadding(dp(density, 14), dp(density, 10), dp(density, 14), dp(density, 10));
        applyIdleButton(logout, density);
        prepareFocusTarget(logout, density, dp(density, 18));
        // Touch or click logs out through AccountOverlayController.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { logoutNow(activity); }
        });
        // Centre/Enter runs the logout on ACTION_DOWN. Consuming ACTION_UP as well keeps the
        // view's own key-up click handling from running the logout a second time.
        logout.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) return true;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    logoutNow(activity);
                    return true;
                }
                return false;
            }
        });
        // Margem lateral = 1/10 da largura do painel (sem encostar nas bordas).
        int __ldSide = Math.max(dp(density, 14), Math.round(__logoW * 0.10f));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = __ldSide; llp.rightMargin = __ldSide;
        llp.bottomMargin = dp(density, 8);
        inner.addView(logout, llp);
        // espaco flexivel no fim da coluna.
        inner.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        scroll.addView(inner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /** Ajusta a altura (px) nos LayoutParams da view. */
    private static void setSpaceHeight(View v, int heightPx) {
        // Writes the height only when it differs, so an unchanged value causes no new layout
        // request.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null && lp.height != heightPx) { lp.height = heightPx; v.setLayoutParams(lp); }
    }

    /**
     * Alvo de foco sem o highlight padrao: no foco mostra a borda do
     * FocusTheme, sem escala nem sombra.
     */
    private static void prepareFocusTarget(final View v, final float density, final int radiusPx) {
        // The system focus highlight (API 26+) is switched off so only the FocusTheme border marks
        // focus.
        if (Build.VERSION.SDK_INT >= 26) {
            try { v.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}
        }
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (Build.VERSION.SDK_INT >= 23) {
                    // setForeground needs API 23. The border is added when focus is gained and
                    // removed when it is lost; on older versions no focus mark is drawn here.
                    view.setForeground(hasFocus ? FocusTheme.border(density, radiusPx) : null);
                }
                // Sem escala/sombra no foco.
                try {
                    // Scale and elevation are reset to neutral on every focus change, whether
                    // focus is gained or lost.
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    view.setElevation(0f);
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Liga a coluna esquerda ao grid: logout -> primeiro card (DPAD_RIGHT);
     *  cards da 1a coluna -> logout (DPAD_LEFT). Sem isso o foco prendia e os
     *  cards nunca eram alcancados. */
    private static void wireAccountColumn(View user, View status, View logout, View[] cards) {
        // nextFocus*Id calls need a real id, so Deslogar gets one if it has none. Card ids were
        // already assigned by wireGrid.
        ensureFocusId(logout);
        View firstCard = firstCard(cards);
        // logout: preso nas outras direcoes, DPAD_RIGHT -> 1o card
        if (logout != null) {
            // Deslogar points LEFT, UP and DOWN at itself. RIGHT goes to the first card, or to
            // itself when the grid is empty.
            logout.setNextFocusLeftId(logout.getId());
            logout.setNextFocusUpId(logout.getId());
            logout.setNextFocusDownId(logout.getId());
            if (firstCard != null) logout.setNextFocusRightId(firstCard.getId());
            else logout.setNextFocusRightId(logout.getId());
        }
        // Volta dos cards da 1a coluna -> logout
        if (cards != null && logout != null) {
            // Indices with i % 4 == 0 are the first column (0 and 4). Their LEFT goes to Deslogar,
            // replacing the self-link wireGrid set.
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null && i % 4 == 0) cards[i].setNextFocusLeftId(logout.getId());
            }
        }
    }

    private static View firstCard(View[] cards) {
        // Returns the lowest-index card, or null when the array is missing or has no cards.
        if (cards == null) return null;
        for (int i = 0; i < cards.length; i++) if (cards[i] != null) return cards[i];
        return null;
    }

    private static void ensureFocusId(View v) {
        // A view still at View.NO_ID cannot be named as a focus target, so it gets a generated id.
        if (v != null && v.getId() == View.NO_ID) {
            try { v.setId(View.generateViewId()); } catch (Throwable ignored) {}
        }
    }

    /** Plano conta como ativo? Prefs.getSession().getExpiresAtSeconds() futuro. */
    private static boolean planLooksActive(Activity activity) {
        // The session is read through reflection from the Prefs class by name. Values above
        // 100,000,000,000 are taken as milliseconds; smaller ones as seconds. For example,
        // 2,000,000,000 is below the threshold, so it is multiplied to 2,000,000,000,000 ms before
        // being compared with the current time.
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(activity.getApplicationContext());
            Object session = prefsClass.getMethod("getSession").invoke(prefs);
            if (session != null) {
                Object exp = session.getClass().getMethod("getExpiresAtSeconds").invoke(session);
                if (exp instanceof Number) {
                    long secs = ((Number) exp).longValue();
                    if (secs > 0L) return (secs > 100000000000L ? secs : secs * 1000L) > System.currentTimeMillis();
                }
                // When expiresAt is not a positive number, the session's isExpired result decides,
                // inverted.
                Object expired = session.getClass().getMethod("isExpired").invoke(session);
                if (expired instanceof Boolean) return !((Boolean) expired).booleanValue();
            }
        } catch (Throwable ignored) {}
        try {
            // Fallback to the saved expiry in LoginPrefs, with the same seconds/milliseconds rule.
            SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            long secs = sp.getLong("xtream_exp_seconds", 0L);
            if (secs > 0L) return (secs > 100000000000L ? secs : secs * 1000L) > System.currentTimeMillis();
        } catch (Throwable ignored) {}
        // With no expiry data and no readable session, the plan is shown as active.
        return true;
    }

    private static void applyIdleButton(View b, float density) {
        // Each button gets its own rounded, translucent drawable with a thin outline.
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setCornerRadius(dp(density, 18));
        gd.setColor(0x66101828);   // fundo translucido
        gd.setStroke(Math.max(1, dp(density, 1)), 0x55C9D8FF);
        b.setBackground(gd);
    }

    // ---------- card do grid ----------

    private static View buildCard(final Activity activity, float density, String title, String value, String key, final Runnable action) {
        LinearLayout root = new LinearLayout(activity);
        // Tag usada para reconhecer os cards do hub (foco e estacionamento).
        root.setTag(TAG_CARD);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER);
        root.setFocusable(true);
        // Focusable in touch mode too, so a tap also gives the card focus and its border.
        root.setFocusableInTouchMode(true);
        root.setClickable(true);
        root.setClipChildren(false);
        root.setPadding(dp(density, 10), dp(density, 8), dp(density, 10), dp(density, 8));
        root.setBackground(cardGlass(density));
        if (Build.VERSION.SDK_INT >= 26) {
            try { root.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}
        }

        // icone desenhado em Bitmap, centralizado.
        ImageView icon = new ImageView(activity);
        icon.setFocusable(false);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        drawIcon(icon, key, density, 40);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(density, 40), dp(density, 40));
        root.addView(icon, ip);

        TextView t = new TextView(activity);
        t.setText(title);
        t.setTextColor(Color.WHITE);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        t.setGravity(android.view.Gravity.CENTER);
        t.setMaxLines(2);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setFocusable(false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(density, 8);
        root.addView(t, tp);

        TextView v = new TextView(activity);
        v.setText(value);
        v.setTextColor(0xCCE4EBFF);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        v.setGravity(android.view.Gravity.CENTER);
        v.setMaxLines(2);
        v.setFocusable(false);
        // Subtitulo do Modo Desempenho ganha tag propria para o refresh achar.
        if ("desempenho".equals(key)) v.setTag(TAG_PERF_SUB);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vp.topMargin = dp(density, 3);
        root.addView(v, vp);

        prepareFocusTarget(root, density, dp(density, 16));
        root.setOnClickListener(new View.OnClickListener() {
            // parkedFrom is set before the action runs, so openSideFeature sees the card actually
            // clicked and unparkOverlay can return focus to it.
            @Override public void onClick(View view) { parkedFrom = view; if (action != null) action.run(); }
        });
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Same key pattern as Deslogar: act on ACTION_DOWN and also consume ACTION_UP so
                // the click listener is not triggered again by the key release.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) return true;
                if (event.getAction() == KeyEvent.ACTION_DOWN && action != null) {
                    parkedFrom = view; action.run();
                    return true;
                }
                return false;
            }
        });
        return root;
    }

    private static android.graphics.drawable.GradientDrawable cardGlass(float density) {
        // A new drawable per call, so cards never share drawable state.
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{ 0xCC2436C8, 0xB03A28B0, 0x99142878 }
        );
        gd.setCornerRadius(dp(density, 16));
        gd.setStroke(Math.max(1, dp(density, 1)), 0x66C9D8FF);
        return gd;
    }

    /**
     * Fixa a navegacao do grid 2 linhas x 4 colunas. Indices: 0..3 linha1,
     * 4..7 linha2. Horizontal = mesma linha; vertical = mesma coluna. Sem
     * vizinho, o foco fica no proprio card (sem wrap lateral).
     */
    private static void wireGrid(View[] cards) {
        // A first pass gives every card an id before the second pass references neighbours, since
        // a neighbour later in the array might not have one yet.
        if (cards == null) return;
        for (int i = 0; i < cards.length; i++) {
            View card = cards[i];
            if (card != null && card.getId() == View.NO_ID) {
                try { card.setId(View.generateViewId()); } catch (Throwable ignored) {}
            }
        }
        for (int i = 0; i < cards.length; i++) {
            View card = cards[i];
            if (card == null) continue;
            // Index to position: index 5 is row 1, column 1.
            int col = i % 4;
            int row = i / 4;

            // LEFT
            if (col > 0 && cards[i - 1] != null) card.setNextFocusLeftId(cards[i - 1].getId());
            else card.setNextFocusLeftId(card.getId());
            // RIGHT
            if (col < 3 && cards[i + 1] != null) card.setNextFocusRightId(cards[i + 1].getId());
            else card.setNextFocusRightId(card.getId());
            // UP
            if (row > 0 && cards[i - 4] != null) card.setNextFocusUpId(cards[i - 4].getId());
            else card.setNextFocusUpId(card.getId());
            // DOWN: mesma coluna; se vazia, ultima ocupada da linha de baixo
            View down = (i + 4 < cards.length) ? cards[i + 4] : null;
            if (down == null && i + 4 < cards.length) {
                int rowStart = (row + 1) * 4;
                for (int k = Math.min(cards.length - 1, rowStart + 3); k >= rowStart; k--) {
                    if (cards[k] != null) { down = cards[k]; break; }
                }
            }
            if (down != null) card.setNextFocusDownId(down.getId());
            else card.setNextFocusDownId(card.getId());
        }
    }

    /**
     * Opens a child screen while the hub is parked.
     */
    private static void openSideFeature(final Activity activity, Runnable openTarget) {
        if (activity == null) return;
        // Guarda o card realmente clicado, para devolver o foco ao voltar.
        if (!isProfileCard(parkedFrom)) {
            try {
                View current = activity.getCurrentFocus();
                if (isProfileCard(current)) parkedFrom = current;
            } catch (Throwable ignored) {}
        }
        // Estaciona o overlay, prepara o menu lateral e abre a tela interna.
        openingSide = true;
        try {
            parkOverlay(activity);
            stageSideMenu(activity);
            if (openTarget != null) openTarget.run();
        } catch (Throwable ignored) {}
        openingSide = false;
        // Se a tela interna nao ficou aberta, desfaz na hora em vez de deixar
        // um estado meio-aberto.
        if (!childPanelOpen(activity)) unparkOverlay(activity);
    }

    /** Esconde o overlay do hub SEM disparar hide(). Mantem o overlay anexado
     *  para poder voltar a ele no Voltar. */
    private static void parkOverlay(Activity activity) {
        // Only visibility changes. The session generation and focus listener stay in place, and
        // the listener's sideStaged guard keeps it from pulling focus back while parked.
        try {
            View overlay = activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY);
            if (overlay != null) overlay.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    /** Mostra o menu lateral com fundo opaco, sem rail e com o painel expandido. */
    private static void stageSideMenu(Activity activity) {
        // Nothing is staged when the side menu cannot be found, so sideStaged stays false.
        View menu = findByName(activity, "sideAppMenu");
        if (menu == null) return;
        View scrim = findByName(activity, "sideMenuScrim");
        // Scrim background, rail visibility and panel layout are saved only on the first staging.
        // A second staging would otherwise save the staged values and restore those later.
        if (scrim != null && !sideStaged) savedScrimBg = scrim.getBackground();
        View rail = findByName(activity, "sideMenuRail");
        if (rail != null && !sideStaged) savedRailVis = rail.getVisibility();
        View panel = findByName(activity, "sideMenuPanel");
        if (!sideStaged) savePanelLayout(panel);
        sideStaged = true;
        menu.setVisibility(View.VISIBLE);
        // The opaque scrim hides the parked hub and the content behind the menu.
        if (scrim != null) scrim.setBackgroundColor(0xFF070B18);
        if (rail != null) rail.setVisibility(View.GONE);
        expandPanel(panel);
    }

    private static void unparkOverlay(Activity activity) {
        // The menu is restored before the flags are cleared, because restoreSideMenu only makes
        // sense while saved values exist.
        if (sideStaged && activity != null) restoreSideMenu(activity);
        sideStaged = false;
        openingSide = false;
        if (activity == null) return;
        View overlay = null;
        try { overlay = activity.getWindow().getDecorView().findViewWithTag(TAG_OVERLAY); } catch (Throwable ignored) {}
        // If the overlay is gone or detached, nothing is left to return to, so the header and
        // channel list are forced back to normal.
        if (overlay == null || overlay.getParent() == null) {
            // Overlay ja foi destruido (ex.: fechou de vez por fora): limpa o chrome.
            forceChromeRestored(activity);
            return;
        }
        overlay.setVisibility(View.VISIBLE);
        // Reconfirma que o header segue escondido e bloqueado.
        keepHeaderBlocked(activity);
        // Devolve o foco ao card que abriu a tela interna.
        final View back = parkedFrom;
        // parkedFrom is cleared before focus is requested, so a later park starts without a
        // leftover target.
        parkedFrom = null;
        focusProfileCard(back);
    }

    private static boolean isProfileCard(View view) {
        return view != null && TAG_CARD.equals(view.getTag());
    }

    private static void logoutNow(Activity activity) {
        // Logout is delegated to AccountOverlayController; errors are swallowed so the hub stays
        // usable.
        try {
            AccountOverlayController.logoutNow(activity);
        } catch (Throwable ignored) {}
    }

    /** Fecha o painel-filho que estiver aberto (volta pro hub). */
    private static void closeChildPanel(Activity activity) {
        // Only the first open panel in this order is closed: Pedidos, Rede, Renew, then the
        // favourite-team picker.
        try { if (PedidosController.isPanelOpen()) { PedidosController.hidePanel(activity); return; } } catch (Throwable ignored) {}
        try { if (NetworkProtectionController.isPanelOpen()) { NetworkProtectionController.hidePanel(activity); return; } } catch (Throwable ignored) {}
        try { if (RenewOverlayController.isPanelOpen()) { RenewOverlayController.hidePanel(activity); return; } } catch (Throwable ignored) {}
        try { if (FavoriteTeamController.isPanelOpen()) { FavoriteTeamController.hidePanel(activity); return; } } catch (Throwable ignored) {}
    }

    /** Garante que o header segue escondido e sem foco nos filhos. */
    private static void keepHeaderBlocked(Activity activity) {
        if (activity == null) return;
        View headerBar = findByName(activity, "headerBar");
        if (headerBar == null) return;
        // If the bar is visible, it is hidden again and headerConcealed is set, so revealChrome
        // later shows it again.
        if (headerBar.getVisibility() == View.VISIBLE) {
            headerVisibility = View.VISIBLE;
            headerBar.setVisibility(View.GONE);
            headerConcealed = true;
        }
        // Descendant focus stays blocked whether or not the bar was visible, so D-pad movement
        // cannot land on hidden header buttons.
        if (headerBar instanceof ViewGroup) {
            ((ViewGroup) headerBar).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /** Devolve o foco ao card clicado apos o overlay voltar a ficar visivel. */
    private static void focusProfileCard(final View back) {
        // Focus is requested on the next message and again after 90 ms. Each try is skipped if the
        // card is detached, hidden or not focusable, or while the favourite-team alert (raised by
        // a team picked here) holds the focus on its Assistir.
        if (back == null) return;
        final Runnable refocus = new Runnable() {
            @Override public void run() {
                try {
                    if (back.isAttachedToWindow() && back.isFocusable()
                            && back.getVisibility() == View.VISIBLE && !FavoriteTeamController.isAlertShowing()) {
                        back.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }
        };
        // See the comment above for when each try is skipped.
        MAIN.post(refocus);          // imediato
        MAIN.postDelayed(refocus, 90L); // nova tentativa pouco depois
    }

    // --- ancoragem de foco por sessao do hub -------------------------------
    // Reclama para o hub SO enquanto dura esta sessao (gen). A cada troca de
    // foco global, se ficou dentro do perfil segue em paz; se escapou (canais/
    // header/menu), re-ancora no 1o card. Invalida pelo gen no hide()/modal.
    private static void pinHubFocus(final Activity activity, final View overlay, final View first, final int gen) {
        // Nothing is pinned without a first target or overlay.
        if (first == null || overlay == null) return;
        final Runnable pin = new Runnable() {
            @Override public void run() {
                // Each run gives up if its session ended, a side screen is staged or being opened,
                // the overlay is hidden, or the hub is no longer showing. It also stops when focus
                // is already inside the profile; otherwise it focuses the first card.
                if (gen != hubFocusGen || sideStaged || openingSide) return;          // sessao morreu OU modal/menu roubaram o foco
                if (overlay.getVisibility() != View.VISIBLE) return;  // hub escondido
                if (!isShowing(activity)) return;                     // hub ja fechou de fato
                View cur = null;
                try { cur = activity.getCurrentFocus(); } catch (Throwable ignored) {}
                if (isInsideProfile(cur)) return;                     // ja esta no perfil: paz
                try { first.requestFocus(); } catch (Throwable ignored) {}
            }
        };
        // The pin runs now, on the next message, at 60, 180 and 420 ms, once from the first card's
        // own queue, and once on the first global layout, so it lands whether or not the views are
        // laid out yet.
        pin.run();
        MAIN.post(pin);
        MAIN.postDelayed(pin, 60L);
        MAIN.postDelayed(pin, 180L);
        MAIN.postDelayed(pin, 420L);
        try { first.post(pin); } catch (Throwable ignored) {}
        try {
            overlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // The layout listener removes itself before pinning, so it runs only for the
                    // first layout pass.
                    try { overlay.getViewTreeObserver().removeOnGlobalLayoutListener(this); } catch (Throwable ignored) {}
                    pin.run();
                }
            });
            // Any earlier focus listener is removed before the new one is stored, so only one
            // focus listener is registered at a time.
            detachHubFocusListener();
            hubFocusOverlay = overlay;
            hubFocusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    if (gen != hubFocusGen || sideStaged || openingSide) return;                // sessao morreu OU modal tomou o foco (nao disputar)
                    if (overlay.getVisibility() != View.VISIBLE) return; // hub escondido
                    if (isInsideProfile(newFocus)) return;             // ficou no hub = paz
                    // Focus that escapes to the channels, header or menu is pinned again on the
                    // next message, after the focus change has finished.
                    MAIN.post(pin);                                    // escapou (canais/header/menu): re-ancora
                }
            };
            overlay.getViewTreeObserver().addOnGlobalFocusChangeListener(hubFocusListener);
        } catch (Throwable ignored) {}
    }

    private static void detachHubFocusListener() {
        // The fields are cleared first, so a failed removal still leaves no stale reference.
        View ov = hubFocusOverlay;
        ViewTreeObserver.OnGlobalFocusChangeListener li = hubFocusListener;
        hubFocusOverlay = null;
        hubFocusListener = null;
        if (ov == null || li == null) return;
        try { ov.getViewTreeObserver().removeOnGlobalFocusChangeListener(li); } catch (Throwable ignored) {}
    }

    /**
     * Walks up the parent chain. Any ancestor tagged as overlay, card or logout counts as inside,
     * and so does the favourite-team alert, which a team picked in the hub raises over it.
     */
    private static boolean isInsideProfile(View v) {
        // Walks up the parents until it reaches a non-View parent, such as the view root.
        while (v != null) {
            Object tag = v.getTag();
            if (TAG_OVERLAY.equals(tag) || TAG_CARD.equals(tag) || "xplay_profile_logout".equals(tag)
                    || "xplay_fav_team_alert".equals(tag)) return true;
            android.view.ViewParent p = v.getParent();
            if (!(p instanceof View)) break;
            v = (View) p;
        }
        return false;
    }

    /**
     * True when root is v itself or one of v's ancestors; the walk stops at the first parent that
     * is not a View.
     */
    private static boolean isDescendantOf(View root, View v) {
        while (v != null) {
            if (v == root) return true;
            android.view.ViewParent p = v.getParent();
            if (!(p instanceof View)) return false;
            v = (View) p;
        }
        return false;
    }

    private static void restoreSideMenu(Activity activity) {
        // Puts back the panel layout, rail visibility and scrim background saved by stageSideMenu,
        // then hides the whole side menu. The saved scrim drawable is dropped once it is restored.
        try {
            View panel = findByName(activity, "sideMenuPanel");
            restorePanelLayout(panel);
            View rail = findByName(activity, "sideMenuRail");
            if (rail != null) rail.setVisibility(savedRailVis);
            View scrim = findByName(activity, "sideMenuScrim");
            if (scrim != null) {
                if (savedScrimBg != null) scrim.setBackground(savedScrimBg);
                savedScrimBg = null;
            }
            View menu = findByName(activity, "sideAppMenu");
            if (menu != null) menu.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    // Os LayoutParams do painel sao de ConstraintLayout e sao acessados por
    // reflexao: salva uma vez, expande pra encher, restaura na saida.
    private static void savePanelLayout(View panel) {
        try {
            if (panel == null || panel.getLayoutParams() == null) return;
            Object lp = panel.getLayoutParams();
            // Only ConstraintLayout params are handled, matched by class name and read through
            // their public int fields. Other params leave panelLayoutSaved false, so
            // restorePanelLayout does nothing for them.
            if (!lp.getClass().getName().endsWith("ConstraintLayout$LayoutParams")) return;
            Class<?> cls = lp.getClass();
            savedPanelWidth = panel.getLayoutParams().width;
            savedStartToStart = cls.getField("startToStart").getInt(lp);
            savedStartToEnd = cls.getField("startToEnd").getInt(lp);
            savedEndToEnd = cls.getField("endToEnd").getInt(lp);
            panelLayoutSaved = true;
        } catch (Throwable ignored) {}
    }

    private static void expandPanel(View panel) {
        try {
            if (panel == null || panel.getLayoutParams() == null) return;
            Object lp = panel.getLayoutParams();
            if (!lp.getClass().getName().endsWith("ConstraintLayout$LayoutParams")) return;
            Class<?> cls = lp.getClass();
            // Width 0 is MATCH_CONSTRAINT. The start is detached from the rail (-1 is
            // ConstraintLayout's unset value), and start and end are bound to the parent (0 is its
            // PARENT_ID), so the panel spans the menu's full width.
            panel.getLayoutParams().width = 0; // MATCH_CONSTRAINT
            cls.getField("startToEnd").setInt(lp, -1);    // solta da rail
            cls.getField("startToStart").setInt(lp, 0);   // borda do parent
            cls.getField("endToEnd").setInt(lp, 0);
            // Setting the params again makes the view request a new layout with the changed
            // constraints.
            panel.setLayoutParams(panel.getLayoutParams());
        } catch (Throwable ignored) {}
    }

    private static void restorePanelLayout(View panel) {
        try {
            // Relies on panelLayoutSaved, which is set only for ConstraintLayout params, so the
            // class name is not checked again.
            if (panelLayoutSaved && panel != null && panel.getLayoutParams() != null) {
                Object lp = panel.getLayoutParams();
                Class<?> cls = lp.getClass();
                panel.getLayoutParams().width = savedPanelWidth;
                cls.getField("startToStart").setInt(lp, savedStartToStart);
                cls.getField("startToEnd").setInt(lp, savedStartToEnd);
                cls.getField("endToEnd").setInt(lp, savedEndToEnd);
                panel.setLayoutParams(panel.getLayoutParams());
            }
        } catch (Throwable ignored) {}
        // The flag is cleared even when restoring fails, so a later staging saves fresh values.
        panelLayoutSaved = false;
    }

    /** Algum painel-filho do hub (tela dentro dele) esta aberto? */
    private static boolean childPanelOpen(Activity activity) {
        // Watch history counts as an open child here, alongside the four panels that
        // closeChildPanel knows.
        try { if (WatchHistoryController.isVisible()) return true; } catch (Throwable ignored) {}
        try { if (PedidosController.isPanelOpen()) return true; } catch (Throwable ignored) {}
        try { if (NetworkProtectionController.isPanelOpen()) return true; } catch (Throwable ignored) {}
        try { if (RenewOverlayController.isPanelOpen()) return true; } catch (Throwable ignored) {}
        try { if (FavoriteTeamController.isPanelOpen()) return true; } catch (Throwable ignored) {}
        return false;
    }

    // ---------- chrome / focus ----------

    private static void concealChrome(Activity activity) {
        if (activity == null) return;
        View channels = findByName(activity, "channelsContent");
        // The channel list's own mode is saved only when no earlier call already saved it, so a
        // second conceal does not record BLOCK as the original.
        if (channels instanceof ViewGroup && channelsHost == null) {
            channelsHost = channels;
            ViewGroup g = (ViewGroup) channels;
            channelsFocusMode = g.getDescendantFocusability();
            g.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        // A tela Jogos do Dia fica por cima da lista: some com ela (INVISIBLE)
        // enquanto o hub estiver aberto; revealChrome devolve a visibilidade.
        if (jogosRoot == null) {
            try {
                View jg = activity.getWindow().getDecorView().findViewWithTag(JOGOS_ROOT_TAG);
                if (jg != null && jg.getVisibility() == View.VISIBLE) {
                    jg.setVisibility(View.INVISIBLE);
                    jogosRoot = jg;
                }
            } catch (Throwable ignored) {}
        }
        // Once concealed, later calls leave the header alone, so headerVisibility keeps the first
        // recorded value.
        if (headerConcealed) return;
        View headerBar = findByName(activity, "headerBar");
        if (headerBar == null || headerBar.getVisibility() != View.VISIBLE) return;

        headerVisibility = headerBar.getVisibility();
        if (headerBar instanceof ViewGroup) {
            ((ViewGroup) headerBar).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        // Antes de esconder a barra, limpa o foco se estiver dentro dela, para
        // o foco nao ficar numa view escondida.
        try {
            // Focus inside the bar is cleared before the bar goes GONE, so focus is not left on a
            // hidden view.
            View cur = activity.getCurrentFocus();
            if (cur != null && isDescendantOf(headerBar, cur)) cur.clearFocus();
        } catch (Throwable ignored) {}
        headerBar.setVisibility(View.GONE);
        headerConcealed = true;
    }

    private static void revealChrome(Activity activity) {
        // Restores the focus mode saved by concealChrome; channelsHost is cleared either way.
        if (channelsHost instanceof ViewGroup) {
            try { ((ViewGroup) channelsHost).setDescendantFocusability(channelsFocusMode); } catch (Throwable ignored) {}
        }
        channelsHost = null;
        // Devolve a visibilidade do Jogos do Dia so se a sessao dele continua ativa.
        View jg = jogosRoot;
        jogosRoot = null;
        // The Jogos screen is shown again only if still INVISIBLE, since other code may have
        // changed it, and only while its session is active.
        if (jg != null && jg.getVisibility() == View.INVISIBLE) {
            try {
                if (JogosDoDiaScreen.isSessionActive()) jg.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {}
        }

        // The header is restored only when this class concealed it, and descendant focus is
        // unblocked only if it comes back VISIBLE.
        if (headerConcealed && activity != null) {
            View headerBar = findByName(activity, "headerBar");
            if (headerBar != null) {
                headerBar.setVisibility(headerVisibility);
                if (headerBar instanceof ViewGroup && headerVisibility == View.VISIBLE) {
                    ((ViewGroup) headerBar).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }
        }
        headerConcealed = false;

        final View back = savedFocus;
        savedFocus = null;
        if (back == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                // The saved view gets focus on the next message only if it is still attached,
                // focusable and visible, and the Jogos screen does not hold focus.
                try { if (back.isAttachedToWindow() && back.isFocusable() && back.getVisibility() == View.VISIBLE && !jogosHasFocus(activity)) back.requestFocus(); }
                catch (Throwable ignored) {}
            }
        });
    }

    // ---------- icone (Bitmap) ----------

    /**
     * Desenha o icone do card em Bitmap e seta no ImageView, sem depender de
     * recurso vetorial ou de fonte.
     */
    private static void drawIcon(ImageView view, String key, float density, int sizeDp) {
        if (view == null) return;
        try {
            // Bitmap side in pixels: at density 2, 40 dp gives 80 px, and the stroke is max(2, 80
            // × 0.07) = 5.6 px. All shapes are placed as fractions of this size.
            int px = Math.max(1, Math.round(sizeDp * density));
            Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(2f, px * 0.07f));
            p.setColor(0xFF7EE7FF); // cor de destaque

            // The key is matched by substring in order; a key that matches nothing, such as
            // "conta", draws the person figure.
            String k = key == null ? "" : key;
            if (k.contains("time")) {
                // Coração (desenhado com duas cúbicas até a ponta).
                float cx = px * 0.5f, b = px * 0.78f, topY = px * 0.18f;
                Path hpath = new Path();
                hpath.moveTo(cx, b);
                hpath.cubicTo(px * 0.08f, px * 0.52f, px * 0.12f, topY, cx, px * 0.36f);
                hpath.cubicTo(px * 0.88f, topY, px * 0.92f, px * 0.52f, cx, b);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFB388FF);
                c.drawPath(hpath, p);
            } else if (k.contains("rede")) {
                // Escudo de proteção.
                Path shield = new Path();
                float cx = px * 0.5f;
                shield.moveTo(cx, px * 0.12f);
                shield.lineTo(px * 0.84f, px * 0.28f);
                shield.lineTo(px * 0.78f, px * 0.62f);
                shield.quadTo(cx, px * 0.9f, px * 0.22f, px * 0.62f);
                shield.lineTo(px * 0.16f, px * 0.28f);
                shield.close();
                c.drawPath(shield, p);
            } else if (k.contains("recarga")) {
                // Circulo + seta pra cima.
                float cx = px * 0.5f, cy = px * 0.5f;
                c.drawCircle(cx, cy, px * 0.32f, p);
                p.setStyle(Paint.Style.FILL);
                Path bolt = new Path();
                bolt.moveTo(cx, px * 0.22f);
                bolt.lineTo(px * 0.68f, px * 0.40f);
                bolt.lineTo(px * 0.56f, px * 0.40f);
                bolt.lineTo(px * 0.56f, px * 0.62f);
                bolt.lineTo(px * 0.44f, px * 0.62f);
                bolt.lineTo(px * 0.44f, px * 0.40f);
                bolt.lineTo(px * 0.32f, px * 0.40f);
                bolt.close();
                c.drawPath(bolt, p);
            } else if (k.contains("historico")) {
                // Relógio (círculo + ponteiros).
                float cx = px * 0.5f, cy = px * 0.5f;
                c.drawCircle(cx, cy, px * 0.32f, p);
                c.drawLine(cx, cy, cx, px * 0.28f, p);
                c.drawLine(cx, cy, px * 0.68f, px * 0.58f, p);
            } else if (k.contains("pedido")) {
                // Documento com linhas.
                RectF doc = new RectF(px * 0.22f, px * 0.16f, px * 0.78f, px * 0.84f);
                c.drawRoundRect(doc, px * 0.06f, px * 0.06f, p);
                c.drawLine(px * 0.34f, px * 0.38f, px * 0.66f, px * 0.38f, p);
                c.drawLine(px * 0.34f, px * 0.52f, px * 0.66f, px * 0.52f, p);
                c.drawLine(px * 0.34f, px * 0.66f, px * 0.54f, px * 0.66f, p);
            } else if (k.contains("adulto")) {
                // Círculo com "18".
                float cx = px * 0.5f, cy = px * 0.5f;
                c.drawCircle(cx, cy, px * 0.32f, p);
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(px * 0.42f);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                c.drawText("18", cx, px * 0.64f, p);
            } else if (k.contains("desempenho")) {
                // Raio (modo desempenho): forma de raio preenchida.
                Path bolt = new Path();
                bolt.moveTo(px * 0.58f, px * 0.10f);
                bolt.lineTo(px * 0.26f, px * 0.56f);
                bolt.lineTo(px * 0.48f, px * 0.56f);
                bolt.lineTo(px * 0.40f, px * 0.90f);
                bolt.lineTo(px * 0.74f, px * 0.42f);
                bolt.lineTo(px * 0.52f, px * 0.42f);
                bolt.close();
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFFFBBF24); // amarelo do raio
                c.drawPath(bolt, p);
            } else if (k.contains("sobre")) {
                // "i" dentro de um círculo.
                float cx = px * 0.5f, cy = px * 0.5f;
                c.drawCircle(cx, cy, px * 0.32f, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, px * 0.34f, px * 0.045f, p);
                RectF stem = new RectF(px * 0.46f, px * 0.44f, px * 0.54f, px * 0.72f);
                c.drawRoundRect(stem, px * 0.02f, px * 0.02f, p);
            } else {
                // Pessoa (cabeca + ombros) — icone padrao (avatar da conta).
                c.drawCircle(px * 0.5f, px * 0.34f, px * 0.16f, p);
                RectF body = new RectF(px * 0.18f, px * 0.48f, px * 0.82f, px * 0.98f);
                c.drawArc(body, 200f, 140f, false, p);
            }
            // The bitmap is wrapped with the view's resources so it scales for the display
            // density.
            view.setImageDrawable(new android.graphics.drawable.BitmapDrawable(view.getResources(), bmp));
        } catch (Throwable ignored) {
            // sem icone se falhar; nao quebra a navegacao.
        }
    }

    // ---------- dados do usuario / plano ----------

    /** Nome do CLIENTE: login salvo (LoginPrefs) ou, se nulo/placeholder, o da
     *  sessao em memoria. */
    private static String readUsername(Activity activity) {
        // Order: stored login, then the live session, then the fixed label. Each candidate must
        // pass isRealUser and is trimmed.
        String stored = readStoredClientUser(activity);
        if (isRealUser(stored)) return stored.trim();
        String live = readLiveSessionUsername(activity);
        if (isRealUser(live)) return live.trim();
        return "Usu\u00e1rio";
    }

    private static boolean isRealUser(String value) {
        // Rejects null, blank, the strings "null" and "undefined", and the generic labels in
        // either spelling, ignoring case. For example, " undefined " trims to "undefined" and is
        // rejected.
        if (value == null) return false;
        String t = value.trim();
        if (t.isEmpty()) return false;
        if ("null".equalsIgnoreCase(t) || "undefined".equalsIgnoreCase(t)) return false;
        if ("Usu\u00e1rio".equalsIgnoreCase(t) || "Usuario".equalsIgnoreCase(t)) return false;
        return true;
    }

    /**
     * Le o LOGIN do cliente:
     *   1) LoginPrefs "user_name" / "username" / "user" / "login"
     *   2) session_json_v1 ({"username":...})
     */
    private static String readStoredClientUser(Activity activity) {
        try {
            SharedPreferences sp = activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);

            // The first usable value among the four keys wins, in the listed order.
            String direct = firstReal(
                    sp.getString("user_name", null),
                    sp.getString("username", null),
                    sp.getString("user", null),
                    sp.getString("login", null)
            );
            if (isRealUser(direct)) return direct;

            String json = sp.getString("session_json_v1", null);
            if (json != null && json.length() > 0) {
                // A malformed JSON string throws and ends in null. The returned username is not
                // filtered here; readUsername filters it.
                JSONObject o = new JSONObject(json);
                return o.optString("username", null);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Pega o login dos objetos em memoria (campo session / Prefs), sem network. */
    private static String readLiveSessionUsername(Activity activity) {
        try {
            // getDeclaredField looks only at the activity's own class, not its superclasses. A
            // missing field throws and falls through to Prefs.
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("session");
            f.setAccessible(true);
            Object s = f.get(activity);
            String u = invokeUsername(s);
            if (isRealUser(u)) return u;
        } catch (Throwable ignored) {}
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            // Prefs is built with the activity here, unlike the other readers, which use the
            // application context. Its own getUsername is tried before its session's.
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(activity);
            String u = invokeUsername(prefs);
            if (isRealUser(u)) return u;
            Object s = prefsClass.getMethod("getSession").invoke(prefs);
            return invokeUsername(s);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String invokeUsername(Object s) {
        if (s == null) return null;
        try {
            // getMethod finds only a public getUsername; a non-null result is turned into a
            // string.
            Object u = s.getClass().getMethod("getUsername").invoke(s);
            return u != null ? String.valueOf(u) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String firstReal(String a, String b, String c, String d) {
        // Returns the first argument that passes isRealUser, or null when none do.
        if (isRealUser(a)) return a;
        if (isRealUser(b)) return b;
        if (isRealUser(c)) return c;
        if (isRealUser(d)) return d;
        return null;
    }

    /** Data de validade do plano (dd/MM/yyyy ou texto salvo) ou null se nao houver. */
    private static String readExpiryLine(Activity activity) {
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(activity.getApplicationContext());
            Object session = prefsClass.getMethod("getSession").invoke(prefs);
            if (session != null) {
                Object exp = session.getClass().getMethod("getExpiresAtSeconds").invoke(session);
                if (exp instanceof Number) {
                    long secs = ((Number) exp).longValue();
                    // Values above 1,000,000,000,000 are taken as milliseconds and divided down.
                    // For example, 1,500,000,000,000 becomes 1,500,000,000 seconds, then
                    // multiplied back to milliseconds for Date.
                    if (secs > 1_000_000_000_000L) secs /= 1000L;
                    if (secs > 0L) {
                        // Locale.ROOT fixes the digits. The formatter uses the device's default
                        // time zone, so the day shown follows that zone.
                        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date(secs * 1000L));
                    }
                }
            }
        } catch (Throwable ignored) {}
        try {
            Context app = activity.getApplicationContext();
            SharedPreferences sp = app.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            long secs = sp.getLong("xtream_exp_seconds", 0L);
            if (secs > 1_000_000_000_000L) secs /= 1000L;
            if (secs > 0L) {
                return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date(secs * 1000L));
            }
            // When no numeric expiry exists, the raw saved text is shown as stored.
            String raw = sp.getString("xtream_exp_date", "");
            if (raw != null && !raw.isEmpty()) return raw;
        } catch (Throwable ignored) {}
        return null;
    }

    // ---------- helpers ----------

    private static final int JOGOS_ROOT_TAG = 2131365712;

    private static View findByName(Activity activity, String name) {
        try {
            // Views are found by resource name at run time; a name with no id (0) gives null
            // instead of a lookup.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            return id == 0 ? null : activity.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static View findFirstFocusable(View root) {
        // Depth-first, in child order: the first view that is focusable and VISIBLE is returned,
        // the root itself included.
        if (root == null) return null;
        if (root.isFocusable() && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findFirstFocusable(g.getChildAt(i));
                if (v != null) return v;
            }
        }
        return null;
    }

    private static ViewGroup contentRoot(Activity activity) {
        try {
            // The standard content frame is preferred; the decor view is used only if it is
            // missing.
            View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            if (content instanceof ViewGroup) return (ViewGroup) content;
            View decor = activity.getWindow().getDecorView();
            if (decor instanceof ViewGroup) return (ViewGroup) decor;
        } catch (Throwable ignored) {}
        return null;
    }

    private static int dp(float density, int dp) {
        // Rounds to the nearest pixel: 28 dp at density 1.5 is 42 px, and 1 dp at 0.75 rounds to
        // 1.
        return Math.round(dp * density);
    }
}
