package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Foco em "Todos" ao entrar em Canais / canal do grid / mini-guia — nunca em "Pesquisar".
 */
public final class LiveCategoryFocusHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Compared against String.valueOf(getId()) of each category, so ids of any type match by their
     * string form.
     */
    private static final String ID_SEARCH = "__pesquisar__";
    private static final String ID_ALL = "__ALL__";

    private LiveCategoryFocusHelper() {
    }

    /** Abriu Canais — prioridade: último canal do grid. */
    public static void scheduleAfterOpenCanais(final Activity activity) {
        scheduleFocus(activity, true);
    }

    public static void scheduleAfterMaintenanceGrid(Activity activity) {
        // Intencionalmente sem efeito.
    }

    public static void scheduleAfterMaintenanceGrid(Activity activity, int attempt) {
        // Intencionalmente sem efeito.
    }

    /**
     * Lite boot is checked here and again inside each run, because the runs happen later and the
     * state may change in between.
     */
    private static void scheduleFocus(final Activity activity, final boolean allowChannelRestore) {
        if (activity == null) {
            return;
        }
        try {
            if (VodCatalogController.isStartupLiteBoot()) {
                // Lite boot: sem ajuste de listas.
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Runs synchronously, once per schedule, before any of the delayed attempts.
            LiveListPerfHelper.tuneLiveLists(activity);
        } catch (Throwable ignored) {
        }
        final Runnable apply = new Runnable() {
            public void run() {
                try {
                    if (!VodCatalogController.isLiveMode()) {
                        return;
                    }
                    try {
                        if (VodCatalogController.isStartupLiteBoot()) {
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        VodCatalogController.hideLiveSearchKeyboard(activity);
                    } catch (Throwable ignored) {
                    }
                    // While header navigation must keep focus, every later step is skipped,
                    // including the Pesquisar check.
                    if (VodCatalogController.shouldStayOnHeaderNav()) {
                        return;
                    }
                    // hasSnapshot is checked first, so restoreFromHeaderDown only runs when a
                    // snapshot exists.
                    if (allowChannelRestore && LiveGridFocusRestore.hasSnapshot()
                            && LiveGridFocusRestore.restoreFromHeaderDown(activity)) {
                        return;
                    }
                    if (allowChannelRestore && VodCatalogController.focusLastLiveChannelInGrid(activity, true)) {
                        return;
                    }
                    focusTodosRow(activity);
                } catch (Throwable ignored) {
                }
            }
        };
        // Each run repeats the whole decision, so a later run can override focus that moved in
        // between. For example, if the grid was not laid out at 0 ms, the 280 ms run can still
        // restore the channel.
        MAIN.post(apply);
        MAIN.postDelayed(apply, 280);
        MAIN.postDelayed(apply, 520);
        // Runs at 200 ms, between the first and second attempts.
        MAIN.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (!VodCatalogController.isLiveMode()) {
                        return;
                    }
                    if (VodCatalogController.shouldStayOnHeaderNav()) {
                        return;
                    }
                    bumpFocusOffPesquisar(activity);
                } catch (Throwable ignored) {
                }
            }
        }, 200);
    }

    /** Se o foco caiu em "Pesquisar", move para "Todos". */
    public static void bumpFocusOffPesquisar(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            View cur = activity.getCurrentFocus();
            // Checks the focused view first; looksLikePesquisar also matches it through its
            // descendants.
            if (cur != null && looksLikePesquisar(cur)) {
                focusTodosRow(activity);
                return;
            }
            // Walks from the focused view up through its ancestors. Only the ancestor that is a
            // direct row of categoryList is checked, since looksLikePesquisar also scans descendants.
            final View list = findByName(activity, "categoryList");
            View v = cur;
            while (v != null) {
                // If categoryList is not found, the walk finishes without a match and focus is
                // left as it is.
                if (list != null && v.getParent() == list && looksLikePesquisar(v)) {
                    focusTodosRow(activity);
                    return;
                }
                ViewParent parent = v.getParent();
                if (parent instanceof View) {
                    v = (View) parent;
                } else {
                    v = null;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Foca a categoria selecionada em Canais (ou "Todos"). */
    public static boolean focusSelectedCategory(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            if (!VodCatalogController.isLiveMode()) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
        try {
            if (VodCatalogController.isLiveSearchActive()) {
                return VodCatalogController.focusLiveSearchKeyboard(activity);
            }
        } catch (Throwable ignored) {
        }
        int idx = -1;
        try {
            Field adapterField = activity.getClass().getDeclaredField("categoryAdapter");
            adapterField.setAccessible(true);
            Object adapter = adapterField.get(activity);
            if (adapter != null) {
                Object sel = adapter.getClass().getMethod("getSelectedIndex").invoke(adapter);
                if (sel instanceof Integer) {
                    idx = (Integer) sel;
                }
            }
        } catch (Throwable ignored) {
        }
        if (idx < 0) {
            try {
                Field sc = activity.getClass().getDeclaredField("selectedCategory");
                sc.setAccessible(true);
                Object sel = sc.get(activity);
                Field uc = activity.getClass().getDeclaredField("uiCategories");
                uc.setAccessible(true);
                Object list = uc.get(activity);
                if (sel != null && list instanceof java.util.List) {
                    java.util.List<?> cats = (java.util.List<?>) list;
                    for (int i = 0; i < cats.size(); i++) {
                        // The identity check comes first; equals also matches an equal object that
                        // is not the same instance.
                        if (sel == cats.get(i) || sel.equals(cats.get(i))) {
                            idx = i;
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (idx < 0) {
            idx = indexOfTodos(activity);
        }
        if (idx < 0) {
            idx = 0;
        }
        focusCategoryRow(activity, idx);
        return true;
    }

    private static void focusTodosRow(Activity activity) {
        int idx = indexOfTodos(activity);
        if (idx < 0) {
            idx = 0;
        }
        focusCategoryRow(activity, idx);
    }

    private static void focusCategoryRow(Activity activity, int index) {
        final View list = findByName(activity, "categoryList");
        if (!(list instanceof ViewGroup)) {
            return;
        }
        final ViewGroup vg = (ViewGroup) list;
        // A negative index is clamped to 0 before the Pesquisar check.
        int safeIndex = Math.max(0, index);
        try {
            Field ucField = activity.getClass().getDeclaredField("uiCategories");
            ucField.setAccessible(true);
            Object uc = ucField.get(activity);
            if (uc instanceof java.util.List) {
                java.util.List<?> cats = (java.util.List<?>) uc;
                if (safeIndex < cats.size()) {
                    Object cat = cats.get(safeIndex);
                    if (cat != null) {
                        Object idObj = cat.getClass().getMethod("getId").invoke(cat);
                        String catId = idObj != null ? String.valueOf(idObj) : "";
                        Object nameObj = cat.getClass().getMethod("getName").invoke(cat);
                        String catName = nameObj != null ? String.valueOf(nameObj).trim() : "";
                        if (ID_SEARCH.equals(catId) || "pesquisar".equalsIgnoreCase(catName)) {
                            int todos = indexOfTodos(activity);
                            safeIndex = todos >= 0 ? todos : Math.min(safeIndex + 1,
                                    cats.size() > 0 ? cats.size() : 0);
                            if (safeIndex >= cats.size()) {
                                safeIndex = 0;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        final int target = safeIndex;
        Object adapterObj = null;
        try {
            Field adapterField = activity.getClass().getDeclaredField("categoryAdapter");
            adapterField.setAccessible(true);
            adapterObj = adapterField.get(activity);
        } catch (Throwable ignored) {
        }
        if (adapterObj != null) {
            try {
                // The adapter's selection is set even when the view focus later fails.
                adapterObj.getClass().getMethod("setSelectedIndex", int.class).invoke(adapterObj, target);
            } catch (Throwable ignored) {
            }
        }
        try {
            Field ucField = activity.getClass().getDeclaredField("uiCategories");
            ucField.setAccessible(true);
            Object uc = ucField.get(activity);
            if (uc instanceof java.util.List) {
                java.util.List<?> cats = (java.util.List<?>) uc;
                // selectedCategory only changes when target is in range; otherwise the old value
                // stays.
                if (target >= 0 && target < cats.size()) {
                    Field sc = activity.getClass().getDeclaredField("selectedCategory");
                    sc.setAccessible(true);
                    sc.set(activity, cats.get(target));
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Scrolling first lets the target row get laid out, because findViewByPosition gives
            // null for rows not attached.
            list.getClass().getMethod("scrollToPosition", int.class).invoke(list, target);
        } catch (Throwable ignored) {
        }
        final Runnable focusChild = new Runnable() {
            public void run() {
                try {
                    if (!VodCatalogController.isLiveMode()) {
                        return;
                    }
                    // Falls back to the first child that is not Pesquisar when no view exists for
                    // the position.
                    View focusTarget = findChildByAdapterPos(vg, target);
                    if (focusTarget == null && vg.getChildCount() > 0) {
                        focusTarget = findChildByAdapterPos(vg, target);
                        if (focusTarget == null) {
                            for (int i = 0; i < vg.getChildCount(); i++) {
                                View c = vg.getChildAt(i);
                                if (c != null && !looksLikePesquisar(c)) {
                                    focusTarget = c;
                                    break;
                                }
                            }
                        }
                    }
                    // A row found by position is still replaced if it shows Pesquisar.
                    if (focusTarget != null && looksLikePesquisar(focusTarget)) {
                        focusTarget = null;
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            View c = vg.getChildAt(i);
                            if (c != null && !looksLikePesquisar(c)) {
                                focusTarget = c;
                                break;
                            }
                        }
                    }
                    if (focusTarget != null) {
                        // requestFocus does nothing on a view that is not focusable, so
                        // focusability is set first.
                        focusTarget.setFocusable(true);
                        focusTarget.setFocusableInTouchMode(false);
                        focusTarget.requestFocus();
                    }
                } catch (Throwable ignored) {
                }
            }
        };
        // list.post runs once the list is attached; the 80 ms run tries again after more layout.
        list.post(focusChild);
        MAIN.postDelayed(focusChild, 80);
    }

    private static int indexOfTodos(Activity activity) {
        try {
            Field ucField = activity.getClass().getDeclaredField("uiCategories");
            ucField.setAccessible(true);
            Object uc = ucField.get(activity);
            if (!(uc instanceof java.util.List)) {
                return -1;
            }
            java.util.List<?> cats = (java.util.List<?>) uc;
            int lastPesquisar = -1;
            for (int i = 0; i < cats.size(); i++) {
                Object cat = cats.get(i);
                if (cat == null) {
                    continue;
                }
                Object idObj = cat.getClass().getMethod("getId").invoke(cat);
                String id = idObj != null ? String.valueOf(idObj) : "";
                if (ID_ALL.equals(id)) {
                    return i;
                }
                Object nameObj = cat.getClass().getMethod("getName").invoke(cat);
                String name = nameObj != null ? String.valueOf(nameObj).trim() : "";
                if ("todos".equalsIgnoreCase(name) || "todas".equalsIgnoreCase(name)
                        || "all".equalsIgnoreCase(name)) {
                    return i;
                }
                if (ID_SEARCH.equals(id) || "pesquisar".equalsIgnoreCase(name)) {
                    lastPesquisar = i;
                }
            }
            // Sem Todos na lista: se Pesquisar está em 0, use o índice 1.
            if (lastPesquisar == 0 && cats.size() > 1) {
                return 1;
            }
            return -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The trimmed text must match exactly, ignoring case. Searches the whole subtree depth first
     * and stops at the first hit.
     */
    private static boolean looksLikePesquisar(View v) {
        if (v == null) {
            return false;
        }
        try {
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && "pesquisar".equalsIgnoreCase(t.toString().trim())) {
                    return true;
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (looksLikePesquisar(vg.getChildAt(i))) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean looksLikeTodos(View v) {
        if (v == null) {
            return false;
        }
        try {
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t != null) {
                    String s = t.toString().trim();
                    if ("todos".equalsIgnoreCase(s) || "todas".equalsIgnoreCase(s)
                            || "all".equalsIgnoreCase(s)) {
                        return true;
                    }
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    if (looksLikeTodos(vg.getChildAt(i))) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns null when the list has no getLayoutManager, no layout manager is set, or no view is
     * laid out at pos.
     */
    private static View findChildByAdapterPos(ViewGroup vg, int pos) {
        try {
            Object lm = vg.getClass().getMethod("getLayoutManager").invoke(vg);
            if (lm != null) {
                Object v = lm.getClass().getMethod("findViewByPosition", int.class)
                        .invoke(lm, pos);
                if (v instanceof View) {
                    return (View) v;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Has no try block, so exceptions from resource lookup reach the caller; an id of 0 gives
     * null.
     */
    private static View findByName(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        return activity.findViewById(id);
    }
}
