package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.lang.reflect.Field;

public final class VodCatalogController {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static LinearLayout catColumn;
    private static FrameLayout vodRoot;
    private static volatile int mode = 0;
    private static volatile boolean kidsScope = false;
    private static volatile boolean sectionImmersive = false;

    /** Geração do chain do header; incrementada a cada wireHeaderFocusChain. */
    private static int sHeaderChainGen = 0;

    /** Último botão do header que recebeu foco. */
    private static View sLastHeaderFocusBtn = null;

    /** Timestamp do último wireHeaderFocusChain (debounce de 120ms). */
    private static long lastHeaderWireAt = 0L;

    /** Runnable pendente pra abrir seção do nav menu. */
    private static Runnable pendingNavOpenRunnable = null;
    /** Índice do header onde o auto-open foi agendado. */
    private static volatile int pendingNavOpenIdx = -1;

    /** Índice do nav-tab que deve manter o foco; -1 quando nenhum. */
    private static volatile int stayNavIdx = -1;

    private static volatile int headerRefocusGen = 0;

    /**
     * Pins focus on nav tab navIndex after a click. The same runnable is posted at 0, 120 and 320
     * ms so the tab can take focus back if the section it opened grabs focus a little later.
     */
    private static void refocusNavTab(final Activity activity, final int navIndex) {
        if (activity == null || !isNavMenuIdx(navIndex)) return;
        stayNavIdx = navIndex;
        // Each call bumps the generation, so runnables from earlier calls see a newer value and
        // return without acting.
        final int gen = ++headerRefocusGen;
        final Runnable r = new Runnable() {
            @Override public void run() {
                if (gen != headerRefocusGen || activity.isFinishing()) return;
                if (!shouldStayOnHeaderNav()) return;
                // If another tab was pinned after this runnable was posted, that tab wins and this
                // one does nothing.
                if (stayNavIdx >= 0 && stayNavIdx != navIndex) return;
                try {
                    View[] chain = collectHeaderChain(activity);
                    // The header chain can be shorter than navIndex, so the index is checked
                    // before use.
                    if (navIndex >= chain.length) return;
                    View tab = chain[navIndex];
                    if (tab != null && tab.getVisibility() == View.VISIBLE) {
                        tab.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }
        };
        MAIN.post(r);
        MAIN.postDelayed(r, 120);
        MAIN.postDelayed(r, 320);
    }

    /**
     * Altera via reflection o descendantFocusability do root do PlayMusicScreen.
     */
    private static void setPlayMusicDescendantFocusBlocked(boolean blocked) {
        // A missing class or field, or a root that is not a ViewGroup, leaves focusability
        // unchanged. The field is static, hence get(null).
        try {
            Class<?> cls = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
            Field fRoot = cls.getDeclaredField("root");
            fRoot.setAccessible(true);
            Object r = fRoot.get(null);
            if (!(r instanceof ViewGroup)) return;
            ViewGroup vg = (ViewGroup) r;
            vg.setDescendantFocusability(blocked
                ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                : ViewGroup.FOCUS_AFTER_DESCENDANTS);
        } catch (Throwable ignored) {}
    }

    /** Cancela qualquer auto-open de nav-tab pendente. */
    private static void scheduleNavTabAutoOpen(final Activity activity, final int navIndex) {
        // The pending index is reset to -1, and any queued open runnable is removed so it never
        // runs.
        pendingNavOpenIdx = -1;
        if (pendingNavOpenRunnable != null) {
            MAIN.removeCallbacks(pendingNavOpenRunnable);
            pendingNavOpenRunnable = null;
        }
    }

    /** Verifica se o foco está no headerButton ou em algum descendente dele. */
    private static boolean isFocusOnHeaderTab(View focus, View headerBtn) {
        // The walk starts at focus itself and climbs parents until a non-View parent ends it.
        if (focus == null || headerBtn == null) return false;
        if (focus == headerBtn) return true;
        View p = focus;
        while (p != null) {
            if (p == headerBtn) return true;
            ViewParent pp = p.getParent();
            p = (pp instanceof View) ? (View) pp : null;
        }
        return false;
    }

    /** Retorna true se a seção correspondente ao navIndex já está aberta. */
    private static boolean isNavIndexAlreadyOpen(int navIndex) {
        try {
            switch (navIndex) {
                // Tabs 0 and 5 share one check and one open action.
                case 0: return mode == 0 || mode == 3 || HomeController.isVisible();
                case 1: return mode == 4 || JogosDoDiaScreen.isSessionActive();
                case 2: return StreamingHubController.isShowing() || StreamingHubController.isBrowseActive();
                // Tab 3 counts as open only when the Streaming hub is neither showing nor
                // browsing, mode is 1 and the kids scope is off.
                case 3: return !(StreamingHubController.isShowing() || StreamingHubController.isBrowseActive()) && mode == 1 && !kidsScope;
                case 4: return mode == 2;
                case 5: return mode == 0 || mode == 3 || HomeController.isVisible();
                case 8: return mode == 5 || playMusicSessionActive();
                case 11: return kidsActive();
                default: return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Mapeia o índice do nav-tab pra ação de abrir a seção correspondente. */
    private static void openNavTabByIndex(Activity activity, int navIndex) {
        // Unlisted indexes do nothing.
        if (activity == null) return;
        switch (navIndex) {
            case 0: openTvOrFullscreen(activity); break;
            case 1: openJogos(activity); break;
            case 2: openStreaming(activity); break;
            case 3: openFilmes(activity); break;
            case 4: openSeries(activity); break;
            case 5: openTvOrFullscreen(activity); break;
            case 8: openPlayMusic(activity); break;
            case 11: openKids(activity); break;
            default: break;
        }
    }

    /**
     * Compares by identity. Returns -1 for a null chain, a null target or no match.
     */
    private static int indexInChain(View[] chain, View target) {
        if (chain == null || target == null) return -1;
        for (int i = 0; i < chain.length; i++) if (chain[i] == target) return i;
        return -1;
    }

    private static View resolveHeaderDownTarget(Activity activity) {
        // Mode 3 prefers Home. Other non-zero modes use Home only if it is visible. Mode 0 skips
        // Home.
        if (mode == 3) {
            View home = HomeController.firstFocusable();
            if (home != null) return home;
        } else if (mode != 0 && HomeController.isVisible()) {
            View home = HomeController.firstFocusable();
            if (home != null) return home;
        }
        try {
            if (WatchHistoryController.isVisible()) {
                View watch = WatchHistoryController.firstFocusable();
                if (watch != null) return watch;
            }
        } catch (Throwable ignored) {}
        // Telas Streaming/Filmes/Séries (mode=1/2/6): alvo vem do hub/coluna aberta
        // antes do fallback genérico.
        if (mode == 1 || mode == 2 || mode == 6) {
            try {
                if (StreamingHubController.isShowing()) {
                    View catRow = StreamingHubController.firstFocusable();
                    if (catRow != null) return catRow;
                }
            } catch (Throwable ignored) {}
            try {
                if (VodHubController.isShowing()) {
                    View shortcut = VodHubController.firstFocusable();
                    if (shortcut != null) return shortcut;
                }
            } catch (Throwable ignored) {}
            if (kidsActive()) {
                try {
                    if (KidsHomeController.isShowing()) {
                        View first = KidsHomeController.firstFocusable();
                        if (first != null) return first;
                    }
                } catch (Throwable ignored) {}
            }
            // Coluna de categorias
            if (catColumn != null && catColumn.getChildCount() > 0 && catColumn.getVisibility() == View.VISIBLE) {
                try {
                    if (VodCategoryRecycler.isActive()) {
                        View r = VodCategoryRecycler.selectedOrFirstRow();
                        if (r != null) return r;
                    }
                } catch (Throwable ignored) {}
                View selected = selectedCategoryRow();
                if (selected != null && selected.getVisibility() == View.VISIBLE) return selected;
                // Fallback: primeira linha visível que não seja "Pesquisar".
                for (int i = 0; i < catColumn.getChildCount(); i++) {
                    View child = catColumn.getChildAt(i);
                    if (child == null || child.getVisibility() != View.VISIBLE) continue;
                    // The search row, tagged "__pesquisar__", is skipped. String.valueOf turns a
                    // null tag into "null", so untagged rows pass.
                    if ("__pesquisar__".equals(String.valueOf(child.getTag()))) continue;
                    return child;
                }
                // If every row is hidden or is the search row, the first child is returned even if
                // it is hidden.
                return catColumn.getChildAt(0);
            }
            if (vodRoot != null && vodRoot.getVisibility() == View.VISIBLE) {
                View shortcut = hubFocusTarget();
                if (shortcut != null) return shortcut;
                // vodRoot itself is the last resort when no shortcut exists.
                return vodRoot;
            }
        }
        // Generic fallback: categoryList if visible, else channelsContent. Either lookup may
        // return null.
        View categories = findByName(activity, "categoryList");
        if (categories != null && categories.getVisibility() == View.VISIBLE) return categories;
        return findByName(activity, "channelsContent");
    }

    /**
     * Configura o nextFocus chain e os listeners de foco/teclas dos botões do header.
     */
    private static void wireHeaderFocusChain(final Activity activity) {
        // Debounce de 120ms contra re-wires em sequência.
        long now = SystemClock.uptimeMillis();
        // Calls within 120 ms of the last wire are dropped. For example, after a wire at 1000 ms,
        // a call at 1100 is ignored and one at 1120 proceeds.
        if (now - lastHeaderWireAt < 120) return;
        lastHeaderWireAt = now;

        // The generation is bumped and the cache invalidated before collecting, so the chain
        // reflects the current views.
        sHeaderChainGen++;
        invalidateHeaderChainCache();
        View[] chain = collectHeaderChain(activity);
        // The default DOWN target is resolved once per wire and baked into nextFocusDown. The key
        // handler resolves it again at press time.
        final View defaultDown = resolveHeaderDownTarget(activity);
        // The corner radius is 18 dp in pixels. For example, a density of 2.0 gives 36 px.
        final float density = activity.getResources().getDisplayMetrics().density;
        final float radius = 18.0f * density;

        for (int i = 0; i < chain.length; i++) {
            View b = chain[i];
            if (b == null) continue;

            // Só o container do botão recebe foco; filhos ficam inertes.
            if (b instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) b;
                // Focus lands only on the button container. Its children are made non-focusable
                // and non-clickable so D-pad search never stops on them.
                g.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                for (int k = 0; k < g.getChildCount(); k++) {
                    View inner = g.getChildAt(k);
                    inner.setFocusable(false);
                    inner.setClickable(false);
                    try { inner.setDuplicateParentStateEnabled(false); } catch (Throwable ig) {}
                }
            }

            b.setFocusable(true);
            b.setClickable(true);
            // A touch should not leave a header button holding focus.
            b.setFocusableInTouchMode(false);
            b.setSelected(false);
            b.setActivated(false);

            // Minimum sizes are cleared so that HeaderNavStyle margins alone set the spacing.
            b.setMinimumHeight(0);
            b.setMinimumWidth(0);

            disableDefaultFocusHighlight(b);

            // Margens verticais dos botões conforme o layout do headerBar.
            try {
                View hb = findByName(activity, "headerBar");
                ViewGroup.LayoutParams lp = b.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    int targetPx = com.zendavex.br.inject.HeaderNavStyle.navVertMarginPx(density);

                    if (com.zendavex.br.inject.HeaderNavStyle.isPhotoLayout(hb)) {
                        // Photo layout: só a margem de baixo.
                        if (mlp.bottomMargin != targetPx) {
                            mlp.bottomMargin = targetPx;
                            b.setLayoutParams(mlp);
                        }
                    } else {
                        // Layout params are reassigned only on change, which avoids a relayout on
                        // every wire.
                        if (mlp.topMargin != targetPx || mlp.bottomMargin != targetPx) {
                            mlp.topMargin = targetPx;
                            mlp.bottomMargin = targetPx;
                            b.setLayoutParams(mlp);
                        }
                    }
                }
            } catch (Throwable ignored) {}

            applyHeaderChrome(b, b.isFocused(), radius);

            View left;
            View right;
            // Nav tabs and top icons form separate groups, and left/right neighbours stay within
            // the button's own group.
            if (isNavMenuIdx(i)) {
                left = menuNeighbor(chain, i, -1);
                right = menuNeighbor(chain, i, 1);
            } else {
                left = iconNeighbor(chain, i, -1);
                right = iconNeighbor(chain, i, 1);
            }

            // nextFocus*Id needs real ids, so any view without one gets a generated id first.
            if (left != null && left.getId() == View.NO_ID) left.setId(View.generateViewId());
            if (right != null && right.getId() == View.NO_ID) right.setId(View.generateViewId());
            if (b.getId() == View.NO_ID) b.setId(View.generateViewId());

            // With no neighbour the button points at itself, so focus stays at the end of the row
            // instead of leaving the header.
            b.setNextFocusLeftId(left != null ? left.getId() : b.getId());
            b.setNextFocusRightId(right != null ? right.getId() : b.getId());

            // UP: contextual; sem alvo, aponta pro próprio botão.
            View upTarget = resolveHeaderUpTarget(activity, i, chain);
            if (upTarget != null) {
                if (upTarget.getId() == View.NO_ID) upTarget.setId(View.generateViewId());
                b.setNextFocusUpId(upTarget.getId());
            } else {
                b.setNextFocusUpId(b.getId());
            }

            // DOWN: ícones vão pro nav-tab ativo; nav-tabs decidem contextualmente
            View downTarget;
            // Top icons go down to the active nav tab. Nav tabs go to the section content.
            if (isTopIconIdx(i)) {
                View active = resolveActiveNavTab(activity, chain);
                downTarget = active != null ? active : defaultDown;
            } else {
                downTarget = defaultDown;
            }
            if (downTarget != null) {
                if (downTarget.getId() == View.NO_ID) downTarget.setId(View.generateViewId());
                b.setNextFocusDownId(downTarget.getId());
            }

            // This listener replaces any earlier one on the button. sLastHeaderFocusBtn outlives
            // wires, so the previous button's look is reset even across re-wires.
            b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    applyHeaderChrome(view, hasFocus, radius);
                    if (hasFocus) {
                        // Limpa o estado visual do botão focado anteriormente.
                        View prev = sLastHeaderFocusBtn;
                        sLastHeaderFocusBtn = view;
                        if (prev != null && prev != view) {
                            try {
                                prev.setSelected(false);
                                prev.setActivated(false);
                                applyHeaderChrome(prev, false, radius);
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            });

            b.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled. Up events fall through to the framework.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                    com.zendavex.br.inject.ChannelListFocusGuard.noteKey(event);

                    // Teclas de confirmação; qualquer outra fecha menu lateral/busca abertos.
                    boolean isConfirm = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER
                            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                            || keyCode == KeyEvent.KEYCODE_BUTTON_A;
                    // Non-confirm keys first close an open side menu or search, then the key is
                    // still processed below.
                    if (!isConfirm && (isSideMenuVisible(activity) || isSearchOverlayVisible(activity))) {
                        tryCloseBlockingOverlays(activity);
                    }

                    // The chain is collected again at key time because the array from wiring may
                    // be stale.
                    View[] chainRef = collectHeaderChain(activity);
                    int myIdx = indexInChain(chainRef, view);
                    // The key can arrive on an inner view. It is mapped to its button root before
                    // looking up the index.
                    if (myIdx < 0) {
                        View root = findHeaderButtonRoot(view);
                        myIdx = indexInChain(chainRef, root);
                    }

                    if (isConfirm) {
                        View root = findHeaderButtonRoot(view);
                        if (root == null) root = view;
                        if (root.isClickable()) {
                            // For nav tabs the stay index is marked before the click runs. The
                            // refocus is queued after it, except in immersive sections.
                            if (isNavMenuIdx(myIdx)) {
                                markStayOnHeaderNav(myIdx);
                                root.performClick();
                                // Só refoca o nav-tab fora do modo imersivo.
                                if (!sectionImmersive) refocusNavTab(activity, myIdx);
                                return true;
                            }
                            root.performClick();
                            return true;
                        }
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (isNavMenuIdx(myIdx)) {
                            // Any pending pull back to the header is cancelled before the user
                            // moves sideways.
                            cancelHeaderRefocusPull();
                            View prev = menuNeighbor(chainRef, myIdx, -1);
                            if (prev != null && prev.requestFocus()) return true;
                            // Left/right inside the nav or icon group is always consumed, even at
                            // the group's edge. This keeps the framework's focus search from
                            // leaving the group.
                            return true;
                        }
                        if (isTopIconIdx(myIdx)) {
                            View prev = iconNeighbor(chainRef, myIdx, -1);
                            if (prev != null && prev.requestFocus()) return true;
                            return true;
                        }
                        View prev = headerNeighbor(chainRef, myIdx, -1);
                        // Outside both groups, false at the edge leaves the key to the framework.
                        return prev != null && prev.requestFocus();
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (isNavMenuIdx(myIdx)) {
                            cancelHeaderRefocusPull();
                            View next = menuNeighbor(chainRef, myIdx, 1);
                            if (next != null && next.requestFocus()) return true;
                            return true;
                        }
                        if (isTopIconIdx(myIdx)) {
                            View next = iconNeighbor(chainRef, myIdx, 1);
                            if (next != null && next.requestFocus()) return true;
                            return true;
                        }
                        View next = headerNeighbor(chainRef, myIdx, 1);
                        return next != null && next.requestFocus();
                    }
                    // UP is always consumed. Only nav tabs move up, to their contextual target.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (isNavMenuIdx(myIdx)) {
                            View up = resolveHeaderUpTarget(activity, myIdx, chainRef);
                            if (up != null && up.requestFocus()) return true;
                        }
                        return true;
                    }
                    // DOWN tries targets in a fixed order, and the first match wins: active nav
                    // tab (icons only), Jogos, Streaming hub, VOD modes 1/2, music mode 5, Home,
                    // the live grid, then the generic target.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Moving down releases the pin that keeps focus on a nav tab.
                        clearStayOnHeaderNav();
                        if (isTopIconIdx(myIdx)) {
                            View active = resolveActiveNavTab(activity, chainRef);
                            if (active != null && active.requestFocus()) return true;
                        }
                        try {
                            if (JogosDoDiaScreen.isSessionActive()) {
                                JogosDoDiaScreen.requestContentFocus();
                                return true;
                            }
                        } catch (Throwable ignored) {}
                        try {
                            if (StreamingHubController.isShowing() && StreamingHubController.requestContentFocus()) {
                                return true;
                            }
                        } catch (Throwable ignored) {}
                        // In modes 1/2 the key is consumed even when only the catalog restore
                        // runs.
                        if (mode == 1 || mode == 2) {
                            if (kidsActive()) {
                                try {
                                    if (KidsHomeController.isShowing()) {
                                        KidsHomeController.requestContentFocus();
                                        return true;
                                    }
                                } catch (Throwable ignored) {}
                            }
                            try {
                                if (VodHubController.isShowing() && VodHubController.requestContentFocus(activity)) {
                                    return true;
                                }
                            } catch (Throwable ignored) {}
                            restoreCatalogFocusNow(activity);
                            return true;
                        }
                        if (mode == 5) {
                            try {
                                if (PlayMusicHub.isShowing() && PlayMusicHub.requestContentFocus()) {
                                    return true;
                                }
                            } catch (Throwable ignored) {}
                            // In mode 5 the key is consumed even if the hub cannot take focus, so
                            // focus stays in the header.
                            return true;
                        }
                        if (mode == 3 || HomeController.isVisible()) {
                            try {
                                // When Home is visible under another mode, mode is forced to 3
                                // before handing focus over.
                                if (mode != 3) mode = 3;
                                if (HomeController.requestContentFocus(activity)) {
                                    return true;
                                }
                            } catch (Throwable ignored) {}
                            return true;
                        }
                        // mode=0: entra na grade de canais ao vivo.
                        if (mode == 0) {
                            try {
                                if (enterLiveGridFromHeader(activity)) return true;
                            } catch (Throwable ignored) {}
                        }
                        View down = resolveHeaderDownTarget(activity);
                        if (down != null) {
                            down.requestFocus();
                            return true;
                        }
                        // With no target found, the key goes back to the framework.
                        return false;
                    }
                    // Outras teclas ficam com o framework.
                    return false;
                }
            });
        }

        scrubHeaderSharedState(activity);
        refreshHeaderChrome(activity, radius);
        try { com.zendavex.br.inject.HeaderNavStyle.apply(activity); } catch (Throwable ignored) {}
    }

    /**
     * Instala uma única vez (marcado via tag) um OnGlobalFocusChangeListener no headerBar
     * que atualiza o chrome do header quando o foco entra no chain.
     */
    private static void installHeaderFocusGuard(final Activity activity) {
        View hb = findByName(activity, "headerBar");
        if (hb == null) return;
        // The tag on headerBar makes this run once per headerBar view. A new headerBar instance
        // has no tag and gets its own listener.
        if (Boolean.TRUE.equals(hb.getTag(2131365697))) return;
        hb.setTag(2131365697, Boolean.TRUE);
        hb.getViewTreeObserver().addOnGlobalFocusChangeListener(
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    // A null new focus, meaning focus was cleared, leaves the chrome untouched.
                    if (newFocus == null) return;
                    if (!isHeaderChainView(activity, newFocus)) return;
                    float density = activity.getResources().getDisplayMetrics().density;
                    refreshHeaderChrome(activity, 18.0f * density);
                }
            });
    }

    /** Verifica se a view (ou o root do botão que a contém) faz parte do header chain. */
    private static boolean isHeaderChainView(Activity activity, View v) {
        View root = findHeaderButtonRoot(v);
        // Matches either the button root or the view itself, so inner views and bare buttons both
        // count.
        return indexInChain(collectHeaderChain(activity), root) >= 0
                || indexInChain(collectHeaderChain(activity), v) >= 0;
    }

    /** Indica se o foco atual está no header. */
    public static boolean isHeaderFocusActive(Activity a) {
        if (a == null) return false;
        try { return isHeaderChainView(a, a.getCurrentFocus()); }
        catch (Throwable ignored) { return false; }
    }

    /** Detecção de overlay do side menu visível */
    public static boolean isSideMenuVisible(Activity a) {
        View menu = findByName(a, "sideAppMenu");
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }

    /** Detecção de busca aberta */
    private static boolean isSearchOverlayVisible(Activity a) {
        View searchOverlay = findByName(a, "searchOverlay");
        return searchOverlay != null && searchOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Limpa selected/activated de todos os botões do header e reaplica o chrome
     * onde o background não é o GradientDrawable do header.
     */
    private static void scrubHeaderSharedState(Activity activity) {
        View[] chain = collectHeaderChain(activity);
        for (int i = 0; i < chain.length; i++) {
            View b = chain[i];
            if (b == null) continue;
            b.setSelected(false);
            b.setActivated(false);
            // Only buttons whose background is not a GradientDrawable get the chrome applied
            // again.
            if (!(b.getBackground() instanceof GradientDrawable)) {
                float density = activity.getResources().getDisplayMetrics().density;
                applyHeaderChrome(b, b.isFocused(), density * 18.0f);
            }
        }
    }

    /** Desliga o highlight de foco padrão e o foreground da view. */
    private static void disableDefaultFocusHighlight(View view) {
        if (view == null) return;
        // The direct path is gated by SDK level: O for the focus highlight, M for the foreground.
        // The reflective path has no gate, and lookup failures on older platforms are swallowed.
        if (!PerfFlags.legacy("reflect")) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    view.setDefaultFocusHighlightEnabled(false);
                }
            } catch (Throwable ignored) {}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    view.setForeground(null);
                }
            } catch (Throwable ignored) {}
            return;
        }
        // Caminho legado via reflection.
        try {
            View.class.getMethod("setDefaultFocusHighlightEnabled", boolean.class).invoke(view, Boolean.FALSE);
        } catch (Throwable ignored) {}
        try {
            // Wrapping null in an Object array passes one null argument. A bare null would be read
            // as an empty varargs array and the call would fail.
            View.class.getMethod("setForeground", Drawable.class).invoke(view, new Object[]{null});
        } catch (Throwable ignored) {}
    }

    /** Limpa selected/activated das primeiras 40 linhas das listas de canais e categorias. */
    private static void clearListFocusLook(Activity activity) {
        try {
            View channels = findByName(activity, "channelList");
            View categories = findByName(activity, "categoryList");
            if (channels instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) channels;
                // At most 40 children per list are cleared. Rows past that keep their state.
                int count = Math.min(g.getChildCount(), 40);
                for (int i = 0; i < count; i++) {
                    View child = g.getChildAt(i);
                    if (child != null) {
                        child.setSelected(false);
                        child.setActivated(false);
                    }
                }
            }
            if (categories instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) categories;
                int count = Math.min(g.getChildCount(), 40);
                for (int i = 0; i < count; i++) {
                    View child = g.getChildAt(i);
                    if (child != null) {
                        child.setSelected(false);
                        child.setActivated(false);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }
}
