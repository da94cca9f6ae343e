/*
 * Keeps D-pad focus inside the live-TV channel and category lists. attach finds channelList and
 * categoryList by resource name, tags each list so it is hooked once, and adds window-wide focus
 * listeners. Those listeners repaint row highlights through FocusTheme, send a quick upward jump
 * onto btnCanais to the catalog header, and pull focus back when it leaves a list. noteKey must
 * receive every key-down so that the static lastVerticalDir and lastVerticalAtMs hold the recent
 * up/down press the escape checks rely on: 400 ms for the redirect and 220 ms for the reclaim.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

/**
 * Mantém o foco confinado ao painel de categorias/canais no modo TV ao vivo.
 *
 * Estratégia: GlobalFocusChangeListener no nativo channelList (e categoryList);
 * detecta foco que saiu da lista para fora dela e corrige em seguida.
 */
public final class ChannelListFocusGuard {
    /**
     * Tag key marking a list whose focus listener is installed. The value is Boolean.TRUE while
     * hooked and is cleared to null when the channel-list listener removes itself.
     */
    private static final int TAG_HOOKED = 2131365633;

    private ChannelListFocusGuard() {}

    /** Pode ser chamado várias vezes; o hook é instalado uma única vez por lista. */
    public static void attach(final Activity a) {
        if (a == null) return;
        try {
            // List tuning runs on every call, even when the hooks already exist; its failures are
            // swallowed so hooking still goes ahead.
            LiveListPerfHelper.tuneLiveLists(a);
        } catch (Throwable ignored) {}
        try {
            // If channelList cannot be resolved or is not a ViewGroup, attach ends here and
            // categoryList is not looked at either.
            final View list = findByName(a, "channelList");
            if (!(list instanceof ViewGroup)) return;
            // A repeated call stops at this check, so the category-list hook is only installed in
            // the same pass that first hooks the channel list.
            if (Boolean.TRUE.equals(list.getTag(TAG_HOOKED))) return;
            list.setTag(TAG_HOOKED, Boolean.TRUE);
            // A global focus listener fires for focus changes anywhere in the window, so every
            // handler below filters by view ancestry itself.
            list.getViewTreeObserver().addOnGlobalFocusChangeListener(
                    new ViewTreeObserver.OnGlobalFocusChangeListener() {
                        @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                            // Once the list is detached, the listener is removed through the
                            // observer of an attached focus view, and the tag is cleared so a
                            // later attach on the same view can hook it again. If neither view is
                            // attached, the listener stays and simply does nothing.
                            if (!list.isAttachedToWindow()) {
                                View anchor = newFocus != null ? newFocus : oldFocus;
                                if (anchor != null && anchor.isAttachedToWindow()) {
                                    anchor.getViewTreeObserver()
                                            .removeOnGlobalFocusChangeListener(this);
                                    list.setTag(TAG_HOOKED, null);
                                }
                                return;
                            }
                            try {
                                // Order matters: a successful redirect to the header returns
                                // before painting or reclaiming, so reclaimIfEscaped cannot pull
                                // focus back from btnCanais.
                                if (redirectNativeCanaisToTvTab(list, newFocus)) return;
                            } catch (Throwable ignored) {}
                            try {
                                paintListFocus(list, oldFocus, newFocus);
                            } catch (Throwable ignored) {}
                            reclaimIfEscaped(list, oldFocus, newFocus);
                        }
                    });

            // The category list gets its own listener, whose escape rule only applies while
            // LiveQuickGrid is active.
            View cats = findByName(a, "categoryList");
            if (cats instanceof ViewGroup && !Boolean.TRUE.equals(cats.getTag(TAG_HOOKED))) {
                cats.setTag(TAG_HOOKED, Boolean.TRUE);
                cats.getViewTreeObserver().addOnGlobalFocusChangeListener(
                        new ViewTreeObserver.OnGlobalFocusChangeListener() {
                            @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                                try {
                                    if (redirectNativeCanaisToTvTab(cats, newFocus)) return;
                                } catch (Throwable ignored) {}
                                try {
                                    paintListFocus(cats, oldFocus, newFocus);
                                } catch (Throwable ignored) {}
                                try {
                                    // Grade rápida ativa: ao sair da lateral esquerda,
                                    // restaura o último foco válido dentro da lista.
                                    if (!LiveQuickGrid.isActive()) return;
                                    // Focus that stays in this list, moves to the channel side, or
                                    // lands in another category-panel view or the search UI is
                                    // left alone.
                                    if (newFocus == null) return;
                                    if (isDescendant(cats, newFocus)) return;
                                    if (isChannelSide(newFocus)) return;
                                    if (isCategorySide(newFocus) || isSearchUi(newFocus)) return;
                                    // Focus coming from somewhere that was neither this list nor
                                    // the channel side is also ignored; a null oldFocus passes.
                                    // Example: moving from a category row to the header bar passes
                                    // every check and is reverted.
                                    if (oldFocus != null && !isDescendant(cats, oldFocus)
                                            && !isChannelSide(oldFocus)) return;
                                    // Saiu da lista lateral para barra/rodapé — devolve o foco.
                                    if (oldFocus != null && isDescendant(cats, oldFocus)
                                            && oldFocus.isAttachedToWindow()) {
                                        // Returns to the exact previous row when it is still
                                        // attached; otherwise the whole list takes focus.
                                        oldFocus.requestFocus();
                                    } else {
                                        cats.requestFocus();
                                    }
                                } catch (Throwable ignored) {}
                            }
                        });
            }
        } catch (Throwable ignored) {}
    }

    /** Atualiza o destaque do ítem em foco nas listas nativas TV ao vivo. */
    private static void paintListFocus(View list, View oldFocus, View newFocus) {
        // Rows are the list's direct children. The old row is un-highlighted only when it differs
        // from the new one, so moving between views inside one row keeps its highlight. When focus
        // leaves the list, newRow is null and only the old row is cleared.
        if (!(list instanceof ViewGroup)) return;
        FocusTheme.Role role = roleForList(list);
        View newRow = rowInList(list, newFocus);
        View oldRow = rowInList(list, oldFocus);
        if (oldRow != null && oldRow != newRow) {
            FocusTheme.applyListItem(oldRow, false, 0f, role);
        }
        if (newRow != null) {
            FocusTheme.applyListItem(newRow, true, 0f, role);
        }
    }

    /**
     * The role comes from the list's resource entry name. Anything other than categoryList,
     * including a view with no id whose lookup throws, is painted as CHANNEL.
     */
    private static FocusTheme.Role roleForList(View list) {
        if (list == null) return FocusTheme.Role.CHANNEL;
        try {
            String name = list.getResources().getResourceEntryName(list.getId());
            if ("categoryList".equals(name)) return FocusTheme.Role.CATEGORY;
        } catch (Throwable ignored) {}
        return FocusTheme.Role.CHANNEL;
    }

    /** Linha (filho direto da lista) que contém o foco, ou null. */
    private static View rowInList(View list, View focus) {
        // Walks up from the focused view until the parent is the list. Example: for a TextView
        // inside a row layout inside channelList, it returns the row layout. A focus outside the
        // list, or the list itself, climbs to the root and yields null.
        if (focus == null || list == null) return null;
        View v = focus;
        while (v != null) {
            ViewParent p = v.getParent();
            if (p == list) return v;
            if (p instanceof View) v = (View) p;
            else return null;
        }
        return null;
    }

    /**
     * Direction of the last vertical key from noteKey: View.FOCUS_UP, FOCUS_DOWN or 0. It is
     * static, so one value is shared by every list and activity.
     */
    private static int lastVerticalDir;
    /**
     * Wall-clock time of that key press, compared against 400 ms in redirectNativeCanaisToTvTab
     * and 220 ms in reclaimIfEscaped.
     */
    private static long lastVerticalAtMs;

    /** Chamar em TODOS os KeyEvent.ACTION_DOWN — memoriza cima/baixo recente. */
    public static void noteKey(android.view.KeyEvent e) {
        // Only ACTION_DOWN is recorded; auto-repeat presses arrive as further ACTION_DOWN events
        // and refresh the timestamp.
        if (e == null || e.getAction() != android.view.KeyEvent.ACTION_DOWN) return;
        try {
            // While JogosDoDiaScreen is showing or its session is active, the record is cleared
            // and FocusStabilityGuard is not told, so no redirect or reclaim fires from that key.
            if (JogosDoDiaScreen.isShowing() || JogosDoDiaScreen.isSessionActive()) {
                lastVerticalDir = 0;
                lastVerticalAtMs = 0;
                return;
            }
        } catch (Throwable ignored) {}
        try {
            FocusStabilityGuard.noteKey(e);
        } catch (Throwable ignored) {}
        // Page keys count as vertical and left/right clear the record. Any other key leaves it as
        // it is, so it then only expires by age.
        int k = e.getKeyCode();
        if (k == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                || k == android.view.KeyEvent.KEYCODE_PAGE_DOWN) {
            lastVerticalDir = android.view.View.FOCUS_DOWN;
            lastVerticalAtMs = System.currentTimeMillis();
        } else if (k == android.view.KeyEvent.KEYCODE_DPAD_UP
                || k == android.view.KeyEvent.KEYCODE_PAGE_UP) {
            lastVerticalDir = android.view.View.FOCUS_UP;
            lastVerticalAtMs = System.currentTimeMillis();
        } else if (k == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                || k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            lastVerticalDir = 0;
            lastVerticalAtMs = 0;
        }
    }

    /** Move o foco delta linhas na lista; acima da primeira linha vai para o header. */
    public static boolean moveVertical(View focused, int adapterPos, int itemCount, int delta) {
        // Example: adapterPos 0 and delta -1 give target -1, which goes to the header unless the
        // quick grid is active; in that case the move is consumed with true.
        if (focused == null || adapterPos < 0 || delta == 0) return false;
        int target = adapterPos + delta;
        if (target < 0) {
            if (LiveQuickGrid.isActive()) return true;
            return focusHeaderFromView(focused);
        }
        // Example: itemCount 10, adapterPos 9, delta 1 give target 10; returning true swallows the
        // key so focus stays on the last row.
        if (target >= itemCount) return true; // fim da lista — não fugir para cima/sidebar
        // The list is taken to be the focused view's direct parent, so callers must pass a row,
        // not a view nested inside one.
        ViewParent p = focused.getParent();
        if (!(p instanceof ViewGroup)) return false;
        ViewGroup lista = (ViewGroup) p;
        // A row that is already laid out is focused at once; otherwise the list is scrolled by
        // reflection, with smoothScrollToPosition as a fallback, and focus is retried later.
        View alvo = findChildByAdapterPos(lista, target);
        if (alvo != null) {
            alvo.setFocusable(true);
            alvo.requestFocus();
            return true;
        }
        try {
            lista.getClass().getMethod("scrollToPosition", int.class).invoke(lista, target);
        } catch (Throwable ignored) {
            try {
                lista.getClass().getMethod("smoothScrollToPosition", int.class).invoke(lista, target);
            } catch (Throwable ignored2) {}
        }
        final ViewGroup fl = lista;
        final int ft = target;
        // Posting lets the scroll lay out the target row first. If the row is still absent,
        // nothing happens, even though true was already returned.
        lista.post(new Runnable() {
            @Override public void run() {
                try {
                    View later = findChildByAdapterPos(fl, ft);
                    if (later != null) {
                        later.setFocusable(true);
                        later.requestFocus();
                    }
                } catch (Throwable ignored) {}
            }
        });
        return true;
    }

    /**
     * Unwraps the ContextWrapper chain until it reaches an Activity, so views inflated with a
     * wrapped context still resolve. It returns false when no Activity is found.
     */
    public static boolean focusHeaderFromView(View v) {
        if (v == null) return false;
        try {
            Context ctx = v.getContext();
            Activity a = null;
            while (ctx instanceof android.content.ContextWrapper) {
                if (ctx instanceof Activity) { a = (Activity) ctx; break; }
                ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
            }
            if (a == null) return false;
            return VodCatalogController.focusHeaderFromContent(a);
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Foco caiu no btnCanais logo após tecla para cima → redireciona para o header do catálogo.
     */
    private static boolean redirectNativeCanaisToTvTab(View listView, View newFocus) {
        // Fires only when the new focus has the entry name btnCanais and the last vertical key was
        // UP within 400 ms. Example: up pressed at t with focus arriving at t+150 redirects;
        // arriving at t+500 does not.
        if (newFocus == null) return false;
        int id;
        try {
            id = newFocus.getId();
            if (id == View.NO_ID) return false;
        } catch (Throwable ignored) { return false; }
        boolean isCanais;
        try {
            isCanais = "btnCanais".equals(newFocus.getResources().getResourceEntryName(id));
        } catch (Throwable ignored) { return false; }
        if (!isCanais) return false;
        if (lastVerticalDir != android.view.View.FOCUS_UP) return false;
        if (System.currentTimeMillis() - lastVerticalAtMs > 400L) return false;
        // The Activity is taken from the list first and from the newly focused view as a fallback.
        Activity a = activityFrom(listView);
        if (a == null) a = activityFrom(newFocus);
        if (a == null) return false;
        return VodCatalogController.focusHeaderFromContent(a);
    }

    /**
     * Works in two phases. The first handles focus moving from a list row into the category side.
     * The second handles quick-grid exits and recent vertical escapes to any other target.
     */
    private static void reclaimIfEscaped(View list, View oldFocus, View newFocus) {
        // Foco veio da lista e caiu na lateral de categorias durante/ após busca.
        try {
            if (oldFocus != null && newFocus != null
                    && isDescendant(list, oldFocus) && isCategorySide(newFocus)) {
                try {
                    if (JogosDoDiaScreen.isShowing() || JogosDoDiaScreen.isSessionActive()) return;
                } catch (Throwable ignored) {}
                try {
                    // If isLiveMode throws, this check is skipped and handling goes on.
                    if (!VodCatalogController.isLiveMode()) return;
                } catch (Throwable ignored) {}
                try {
                    if (VodCatalogController.isLiveSearchActive()) {
                        if (isSearchUi(newFocus)) return;
                        Activity a = activityFrom(list);
                        if (a == null) a = activityFrom(newFocus);
                        if (focusLiveSearchKeyboard(a)) return;
                        // While live search is active, this phase always ends here, whether or not
                        // the keyboard took focus.
                        return;
                    }
                } catch (Throwable ignored) {}
                Activity a = activityFrom(list);
                if (a != null) {
                    try {
                        // When focusing the selected category fails, control falls through to the
                        // second phase.
                        if (LiveCategoryFocusHelper.focusSelectedCategory(a)) return;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {
            return;
        }
        try {
            // Quick-grid rule: any exit from the list to a view outside the list, the category
            // side and the search UI is undone, provided focus came from the list, the category
            // side, or nowhere.
            boolean quickGrid = false;
            try { quickGrid = LiveQuickGrid.isActive(); } catch (Throwable ignored) {}
            if (quickGrid && newFocus != null) {
                if (isDescendant(list, newFocus) || isCategorySide(newFocus)
                        || isSearchUi(newFocus)) return;
                if (oldFocus != null && !isDescendant(list, oldFocus)
                        && !isCategorySide(oldFocus)) return;
                if (oldFocus != null && (isDescendant(list, oldFocus)
                        || isCategorySide(oldFocus)) && oldFocus.isAttachedToWindow()) {
                    oldFocus.requestFocus();
                    return;
                }
                if (list != null) {
                    list.requestFocus();
                    return;
                }
            }
            if (lastVerticalDir == 0) return;
            // Example: a press at t followed by a focus change at t+300 is older than 220 ms and
            // is ignored.
            if (System.currentTimeMillis() - lastVerticalAtMs > 220L) return;
            try {
                if (VodCatalogController.isHomeMode() || HomeController.isVisible()) return;
            } catch (Throwable ignored) {}
            try {
                if (FavoriteTeamController.isAlertShowing()) return;
            } catch (Throwable ignored) {}
            try {
                if (JogosDoDiaScreen.isShowing() || JogosDoDiaScreen.isSessionActive()) return;
            } catch (Throwable ignored) {}
            if (list != null && list.getVisibility() != View.VISIBLE) return;
            // Fugir vertical: qualquer direção na lista
            if (lastVerticalDir != android.view.View.FOCUS_UP
                    && lastVerticalDir != android.view.View.FOCUS_DOWN) return;
            // Foco anterior fora da lista — nada a reclamar
            if (!isDescendant(list, oldFocus)) return;
            if (newFocus == null) return;
            if (isDescendant(list, newFocus)) return;
            if (isAllowedEscapeTarget(newFocus)) return;

            // Reclama mesmo sem adapter position (placeholder/recycle)
            int delta = lastVerticalDir == android.view.View.FOCUS_DOWN ? 1 : -1;
            int pos = adapterPositionOf(list, oldFocus);
            int count = itemCountOf(list);
            // moveVertical takes the given view's own parent as the list, so it is given the row
            // that contains oldFocus.
            View row = rowInList(list, oldFocus);
            // Needs a known position, a nonzero item count and the containing row. If moveVertical
            // returns false, focus goes back to oldFocus, or to the list when oldFocus is
            // detached.
            if (pos >= 0 && count > 0 && row != null && moveVertical(row, pos, count, delta)) {
                return;
            }
            if (oldFocus != null && oldFocus.isAttachedToWindow()) {
                oldFocus.requestFocus();
            } else {
                list.requestFocus();
            }
        } catch (Throwable ignored) {}
    }

    /** Painel lateral esquerdo (categorias). */
    private static boolean isCategorySide(View v) {
        // Checks the view itself and each ancestor for the entry names categoryList or
        // categoriesPanel. Each lookup is in its own try, so a view whose id has no entry name
        // does not stop the walk.
        View cur = v;
        while (cur != null) {
            try {
                int id = cur.getId();
                if (id != View.NO_ID) {
                    String n = cur.getResources().getResourceEntryName(id);
                    if ("categoryList".equals(n) || "categoriesPanel".equals(n)) return true;
                }
            } catch (Throwable ignored) {}
            ViewParent pp = cur.getParent();
            cur = (pp instanceof View) ? (View) pp : null;
        }
        return false;
    }

    /** Ancestral com id=channelList/channelsPanel. */
    private static boolean isChannelSide(View v) {
        // Same ancestor walk as isCategorySide, matching channelList or channelsPanel.
        View cur = v;
        while (cur != null) {
            try {
                int id = cur.getId();
                if (id != View.NO_ID) {
                    String n = cur.getResources().getResourceEntryName(id);
                    if ("channelList".equals(n) || "channelsPanel".equals(n)) return true;
                }
            } catch (Throwable ignored) {}
            ViewParent pp = cur.getParent();
            cur = (pp instanceof View) ? (View) pp : null;
        }
        return false;
    }

    /**
     * Same ContextWrapper unwrapping as focusHeaderFromView; it returns null when the chain holds
     * no Activity.
     */
    private static Activity activityFrom(View v) {
        if (v == null) return null;
        try {
            Context ctx = v.getContext();
            while (ctx instanceof android.content.ContextWrapper) {
                if (ctx instanceof Activity) return (Activity) ctx;
                ctx = ((android.content.ContextWrapper) ctx).getBaseContext();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Asks the layout manager through reflection. If one exists, its answer is final even when
     * null. The child-index fallback, which treats a child index as the adapter position, is used
     * only when there is no layout manager or the reflection throws.
     */
    private static View findChildByAdapterPos(ViewGroup rv, int target) {
        try {
            Object lm = rv.getClass().getMethod("getLayoutManager").invoke(rv);
            if (lm != null) {
                Object vh = lm.getClass().getMethod("findViewByPosition", int.class)
                        .invoke(lm, target);
                return vh instanceof View ? (View) vh : null;
            }
        } catch (Throwable ignored) {}
        if (target >= 0 && target < rv.getChildCount()) {
            return rv.getChildAt(target);
        }
        return null;
    }

    /**
     * Climbs to the list's direct child that contains focus and asks the layout manager for its
     * position. It returns -1 when focus is null or reflection fails.
     */
    private static int adapterPositionOf(View list, View focus) {
        if (focus == null) return -1;
        View row = focus;
        try {
            while (row != null && row.getParent() != list) {
                ViewParent p = row.getParent();
                if (!(p instanceof View)) break;
                row = (View) p;
            }
            if (row == null) row = focus;
            Object lm = list.getClass().getMethod("getLayoutManager").invoke(list);
            if (lm != null) {
                Object pos = lm.getClass().getMethod("getPosition", View.class)
                        .invoke(lm, row);
                if (pos instanceof Integer) return (Integer) pos;
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * Returns 0 when there is no adapter or reflection fails, which makes reclaimIfEscaped skip
     * moveVertical.
     */
    private static int itemCountOf(View list) {
        try {
            Object adapter = list.getClass().getMethod("getAdapter").invoke(list);
            if (adapter == null) return 0;
            Object count = adapter.getClass().getMethod("getItemCount").invoke(adapter);
            if (count instanceof Integer) return (Integer) count;
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * A view counts as its own descendant, so the list itself is treated as inside the list.
     */
    private static boolean isDescendant(View ancestor, View v) {
        if (ancestor == null || v == null) return false;
        View cur = v;
        while (cur != null) {
            if (cur == ancestor) return true;
            ViewParent p = cur.getParent();
            cur = (p instanceof View) ? (View) p : null;
        }
        return false;
    }

    /**
     * Matches string tags on the view or any ancestor, by exact value or by the side_search_
     * prefix.
     */
    private static boolean isSearchUi(View v) {
        View cur = v;
        while (cur != null) {
            Object tag = cur.getTag();
            if (tag instanceof String) {
                String s = (String) tag;
                if ("xplay_vod_kb_overlay".equals(s)
                        || "xplay_vod_search_key".equals(s)
                        || "xplay_unified_search_overlay".equals(s)
                        || s.startsWith("side_search_")) return true;
            }
            ViewParent pp = cur.getParent();
            cur = (pp instanceof View) ? (View) pp : null;
        }
        return false;
    }

    /** Foco na tecla de busca do teclado da busca ao vivo. */
    private static boolean focusLiveSearchKeyboard(Activity a) {
        // Looks for the keyboard overlay in the decor view, then inside categoriesPanel. It then
        // searches depth-first for the search key, makes it focusable, and returns the
        // requestFocus result.
        if (a == null) return false;
        try {
            View root = a.getWindow() != null ? a.getWindow().getDecorView() : null;
            if (!(root instanceof ViewGroup)) return false;
            ViewGroup vg = (ViewGroup) root;
            View kb = vg.findViewWithTag("xplay_vod_kb_overlay");
            if (!(kb instanceof ViewGroup)) {
                View panel = findByName(a, "categoriesPanel");
                if (panel instanceof ViewGroup) {
                    kb = ((ViewGroup) panel).findViewWithTag("xplay_vod_kb_overlay");
                }
            }
            if (!(kb instanceof ViewGroup)) return false;
            View key = findTaggedDeep((ViewGroup) kb, "xplay_vod_search_key");
            if (key == null) return false;
            key.setFocusable(true);
            key.setFocusableInTouchMode(true);
            return key.requestFocus();
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Pre-order depth-first search that skips the root and returns the first match in child order.
     */
    private static View findTaggedDeep(ViewGroup root, String tag) {
        if (root == null) return null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c == null) continue;
            if (tag.equals(c.getTag())) return c;
            if (c instanceof ViewGroup) {
                View found = findTaggedDeep((ViewGroup) c, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Uses two rule sets. With the quick grid active, the nearest named ancestor decides: the side
     * lists allow, the top-bar ids deny, and finding neither denies. Otherwise, the top bar, the
     * category side, the listed string tags and prefixes, or the integer tag below allow the
     * escape.
     */
    private static boolean isAllowedEscapeTarget(View v) {
        // Grade rápida ativa: só listas laterais e busca são destinos permitidos.
        try {
            if (LiveQuickGrid.isActive()) {
                if (isSearchUi(v)) return true; // foco legítimo na busca
                View cur = v;
                while (cur != null) {
                    try {
                        int id = cur.getId();
                        if (id != View.NO_ID) {
                            String n = cur.getResources().getResourceEntryName(id);
                            if ("categoryList".equals(n) || "categoriesPanel".equals(n)
                                    || "channelList".equals(n) || "channelsPanel".equals(n))
                                return true;
                            if ("headerBar".equals(n) || "btnMenu".equals(n)
                                    || "btnCanais".equals(n) || "btnAccount".equals(n)
                                    || "btnFutebol".equals(n))
                                return false; // topbar interdito
                        }
                    } catch (Throwable ignored) {}
                    ViewParent pp = cur.getParent();
                    cur = (pp instanceof View) ? (View) pp : null;
                }
                return false;
            }
        } catch (Throwable ignored) {}
        View cur = v;
        while (cur != null) {
            try {
                int id = cur.getId();
                if (id != View.NO_ID) {
                    String n = cur.getResources().getResourceEntryName(id);
                    if ("headerBar".equals(n) || "btnMenu".equals(n) || "btnCanais".equals(n)
                            || "btnFutebol".equals(n) || "btnAccount".equals(n)
                            || "categoryList".equals(n) || "categoriesPanel".equals(n))
                        return true;
                }
            } catch (Throwable ignored) {}
            Object tag = cur.getTag();
            if (tag instanceof String) {
                String tagStr = (String) tag;
                if (tagStr.startsWith("xplay_btn_")
                        || "xplay_vod_root".equals(tagStr)
                        || "xplay_home_root_v3".equals(tagStr)
                        || "xplay_home_root".equals(tagStr)
                        || "xplay_unified_search_overlay".equals(tagStr)
                        || "xplay_vod_kb_overlay".equals(tagStr)
                        || "xplay_vod_search_key".equals(tagStr)
                        || "xplay_fav_team_alert".equals(tagStr)
                        || "xplay_profile_hub_overlay".equals(tagStr)
                        || "xplay_profile_card".equals(tagStr)
                        || "xplay_profile_logout".equals(tagStr)
                        || tagStr.startsWith("side_search_"))
                    return true;
            }
            // Raiz marcada com tag inteira própria
            try {
                // An Integer tag equal to this constant on the view or any ancestor also marks an
                // allowed target.
                if (tag instanceof Integer && (Integer) tag == 2131365712)
                    return true;
            } catch (Throwable ignored) {}
            ViewParent p = cur.getParent();
            cur = (p instanceof View) ? (View) p : null;
        }
        return false;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and that case gives null.
     */
    private static View findByName(Activity a, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        if (id == 0) return null;
        return a.findViewById(id);
    }
}
