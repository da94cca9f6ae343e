package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * All state is static and shared across activities. Delayed work is posted to the main-thread
 * Handler, and several tasks check mode before acting: Inicio focus work runs only while mode is
 * 3, and live-browse steps only while mode is 0.
 */
public final class VodCatalogController {

    private static volatile int catalogGen;
    private static volatile boolean categoryUserSelect;
    private static volatile boolean episodeBrowse;
    private static Runnable focusInicioTask;
    private static volatile boolean kidsScope;
    private static long lastHeaderWireAt;
    private static volatile boolean liveGridBoundPending;
    private static volatile boolean liveGridFromPlayerOk;
    private static volatile boolean liveSearchActive;
    private static Runnable pendingNavOpenRunnable;
    private static volatile boolean playbackActive;
    private static volatile boolean sectionImmersive;
    private static volatile boolean startupLiteBoot;
    private static volatile long suppressLiveSearchUntilMs;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object FOCUS_LOCK = new Object();
    private static volatile boolean suppressLiveAutoplay = true;
    private static volatile int pendingNavOpenIdx = -1;
    private static volatile int mode = 0;
    private static volatile String liveSearchQuery = "";

    private static void focusInicioButton(final Activity activity) {
        if (activity == null) return;
        try {
            // Marks the activity overlay as visible before focusing. If the field is missing,
            // focus still proceeds.
            Field overlayF = activity.getClass().getDeclaredField("overlayVisible");
            overlayF.setAccessible(true);
            overlayF.setBoolean(activity, true);
        } catch (Throwable ignored) {}
        try {
            // Focus is not taken from another header button that currently holds focus.
            if (isHeaderFocusActive(activity) && !isInicioFocused(activity)) {
                return;
            }
            try {
                // A refusal from the guard only stops the call while header focus is active.
                if (!FocusStabilityGuard.allowStealToInicio(activity)) {
                    if (isHeaderFocusActive(activity)) return;
                }
            } catch (Throwable ignored) {}
            ensureChannelsContentFocusable(activity);
            showHeaderBar(activity);
            forceShowHeaderBar(activity);
            View btn = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            if (btn == null) return;
            View curBefore = activity.getCurrentFocus();
            // Focus is cleared from the current view first, so the request does not compete with
            // it.
            if (curBefore != null && curBefore != btn) {
                try { curBefore.clearFocus(); } catch (Throwable ignored) {}
            }
            // Ensures the button has an id, so focus navigation can reference it.
            if (btn.getId() == View.NO_ID) btn.setId(View.generateViewId());
            btn.setFocusable(true);
            // The button is focusable for key navigation only, not on touch.
            btn.setFocusableInTouchMode(false);
            btn.setClickable(true);
            try { btn.bringToFront(); } catch (Throwable ignored) {}
            boolean ok = btn.requestFocus();
            float d = activity.getResources().getDisplayMetrics().density;
            // The chrome size scales with density: 18 dp is 36 px at density 2. The retry uses 6
            // dp.
            applyHeaderChrome(btn, ok && btn.isFocused(), 18f * d);
            if (!ok || !btn.isFocused()) {
                // Uma tentativa extra no próximo ciclo do loop principal.
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        try {
                            // The single retry is dropped if the activity is finishing or mode is
                            // no longer 3.
                            if (activity.isFinishing() || mode != 3) return;
                            if (isHeaderFocusActive(activity) && !isInicioFocused(activity)) return;
                            showHeaderBar(activity);
                            View b = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
                            if (b == null) return;
                            boolean ok2 = b.requestFocus();
                            applyHeaderChrome(b, ok2 && b.isFocused(), 6f * activity.getResources().getDisplayMetrics().density);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "focusInicio", t);
        }
    }

    /** Cancela o agendamento de foco pendente. */
    private static void cancelFocusInicioTasks() {
        synchronized (FOCUS_LOCK) {
            if (focusInicioTask != null) {
                MAIN.removeCallbacks(focusInicioTask);
                focusInicioTask = null;
            }
        }
    }

    private static void scheduleFocusInicio(final Activity activity, int passes) {
        if (activity == null) return;
        // Only one focus chain may be pending, so any earlier one is dropped before this one is
        // stored under FOCUS_LOCK.
        cancelFocusInicioTasks();
        // passes only picks between one and two runs: 1 or less gives one run and anything above 1
        // gives two. The Math.max floor never changes the result.
        final int max = Math.max(1, passes > 1 ? 2 : 1);
        Runnable r = new Runnable() {
            int n = 0;
            @Override public void run() {
                if (mode != 3) return;
                if (isHeaderFocusActive(activity) && !isInicioFocused(activity)) return;
                try {
                    if (!FocusStabilityGuard.allowStealToInicio(activity)) {
                        if (isHeaderFocusActive(activity)) return;
                    }
                } catch (Throwable ignored) {}
                focusInicioButton(activity);
                n++;
                // The first run is at 100 ms and a second one, if allowed, follows 350 ms later.
                // For example, passes = 5 runs at about 100 ms and 450 ms, then stops.
                if (n < max) MAIN.postDelayed(this, 350);
            }
        };
        synchronized (FOCUS_LOCK) {
            focusInicioTask = r;
        }
        MAIN.postDelayed(r, 100);
    }

    public static void noteCategoryUserSelect(Object category) {
        categoryUserSelect = true;
        try { FocusStabilityGuard.allowNextChannelRestore(); } catch (Throwable ignored) {}
    }

    /**
     * Retorna true se a seleção deve ser ignorada pelo overlay regular.
     */
    public static boolean onLiveCategorySelected(Activity activity, Object category) {
        if (activity == null || category == null) return false;
        // reproduzindo / stream: não mexer em categorias nem no grid
        if (playbackActive) return true;
        // The user-select flag is consumed here, so it counts for this one selection only and a
        // later automatic selection is treated as non-user.
        boolean userSelect = categoryUserSelect;
        categoryUserSelect = false;
        try {
            Object catId = category.getClass().getMethod("getId").invoke(category);
            String cid = catId != null ? String.valueOf(catId) : "";
            String cname = "";
            try {
                Object n = category.getClass().getMethod("getName").invoke(category);
                cname = n != null ? String.valueOf(n) : "";
            } catch (Throwable ignored) {}
            boolean isSearch = "__pesquisar__".equals(cid)
                    || "Pesquisar".equalsIgnoreCase(cname.trim());
            if (!isSearch) {
                // Categoria normal: garantir que o layout sai do modo pesquisa
                if (liveSearchActive) {
                    liveSearchActive = false;
                    hideCatalogKeyboardOverlay(activity);
                }
                return false;
            }
            // The search keyboard opens only for a user selection outside the suppression window;
            // openCanais sets that window to 900 ms after it runs.
            if (userSelect && !shouldSuppressLiveSearchOpen()) {
                // Opening search forces mode 0, so Inicio focus tasks that check for mode 3 stop.
                mode = 0;
                liveSearchActive = true;
                liveSearchQuery = "";
                forceShowChannelGrid(activity);
                showLiveCatalogSearch(activity);
                return true;
            }
            // Seleção automática no load/restore — não abrir teclado sozinho
            liveSearchActive = false;
            hideCatalogKeyboardOverlay(activity);
            // An automatic selection of the search category is moved to the "__ALL__" category
            // instead of opening the keyboard.
            return redirectLiveSelectionToAll(activity);
        } catch (Throwable t) {
            Log.w("XPlayVod", "onLiveCategorySelected", t);
            return false;
        }
    }

    /**
     * Pesquisar sempre abre a lista completa ("Todos"), não o primeiro canal de outra categoria.
     */
    private static boolean redirectLiveSelectionToAll(Activity activity) {
        try {
            java.lang.reflect.Field catsF = activity.getClass().getDeclaredField("uiCategories");
            catsF.setAccessible(true);
            Object catsObj = catsF.get(activity);
            // Every exit of this method returns true, even when the list, the "__ALL__" entry or a
            // reflective call is missing. The regular overlay then ignores the selection in all
            // cases.
            if (!(catsObj instanceof java.util.List)) return true;
            java.util.List<?> cats = (java.util.List<?>) catsObj;
            int allIdx = -1;
            Object allCat = null;
            for (int i = 0; i < cats.size(); i++) {
                Object c = cats.get(i);
                if (c == null) continue;
                Object id = c.getClass().getMethod("getId").invoke(c);
                if (id != null && "__ALL__".equals(String.valueOf(id))) {
                    allIdx = i;
                    allCat = c;
                    break;
                }
            }
            if (allCat == null) return true;
            java.lang.reflect.Field selF = activity.getClass().getDeclaredField("selectedCategory");
            selF.setAccessible(true);
            selF.set(activity, allCat);
            // Atualiza o visual (highlight) do adapter
            try {
                java.lang.reflect.Field caF = activity.getClass().getDeclaredField("categoryAdapter");
                caF.setAccessible(true);
                Object ca = caF.get(activity);
                if (ca != null) {
                    ca.getClass().getMethod("submit", java.util.List.class, int.class)
                        .invoke(ca, cats, allIdx);
                }
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Method gp = activity.getClass().getDeclaredMethod("getPrefs");
                gp.setAccessible(true);
                Object prefs = gp.invoke(activity);
                if (prefs != null) {
                    Integer lastStream = null;
                    try {
                        Object ls = prefs.getClass().getMethod("getLastStreamId").invoke(prefs);
                        // Only a positive Integer is kept; anything else saves the selection with
                        // a null stream id.
                        if (ls instanceof Integer && (Integer) ls > 0) lastStream = (Integer) ls;
                    } catch (Throwable ignored) {}
                    prefs.getClass().getMethod("saveLastSelection", String.class, Integer.class)
                        .invoke(prefs, "__ALL__", lastStream);
                }
            } catch (Throwable ignored) {}
            // Carrega todos os canais da categoria
            java.lang.reflect.Method refC = activity.getClass().getDeclaredMethod("refreshChannelsForCategory",
                allCat.getClass());
            refC.setAccessible(true);
            refC.invoke(activity, allCat);
            return true;
        } catch (Throwable t) {
            Log.w("XPlayVod", "redirectLiveSelectionToAll", t);
            return true;
        }
    }

    private static void showLiveCatalogSearch(final Activity activity) {
        try {
            View title = findByName(activity, "txtCategoryTitle");
            if (title instanceof TextView) {
                title.setVisibility(View.VISIBLE);
                ((TextView) title).setText("Pesquisar");
            }
            // The grid is emptied first, and the keyboard is posted so it opens after this pass.
            // It opens only if search is still active by then.
            submitLiveChannelList(activity, Collections.<Object>emptyList());
            MAIN.post(new Runnable() {
                @Override public void run() {
                    if (!liveSearchActive) return;
                    showLiveLeftSearchKeyboard(activity);
                }
            });
        } catch (Throwable t) {
            Log.w("XPlayVod", "showLiveCatalogSearch", t);
        }
    }

    private static void refreshLiveSearchResults(final Activity activity) {
        if (activity == null || !liveSearchActive) return;
        try {
            String q = liveSearchQuery != null ? liveSearchQuery : "";
            // Locale.ROOT keeps lowercasing independent of the device language, so matching does
            // not change with the system locale.
            q = q.trim().toLowerCase(Locale.ROOT);
            Object last = null;
            try {
                Field streamsF = activity.getClass().getDeclaredField("streams");
                streamsF.setAccessible(true);
                last = streamsF.get(activity);
            } catch (Throwable ignored) {}
            List<Object> filtered = new ArrayList<Object>();
            if (q.length() > 0 && last instanceof List) {
                List<?> all = (List<?>) last;
                // At most 80 matches are collected, in list order. An empty query or a missing
                // streams list gives an empty result.
                for (int i = 0; i < all.size() && filtered.size() < 80; i++) {
                    Object s = all.get(i);
                    String name = liveStreamName(s).toLowerCase(Locale.ROOT);
                    if (name.contains(q)) filtered.add(s);
                }
            }
            submitLiveChannelList(activity, filtered);
            View title = findByName(activity, "txtCategoryTitle");
            if (title instanceof TextView) {
                title.setVisibility(View.VISIBLE);
                // An empty query shows a prompt instead of a count of zero.
                if (q.isEmpty()) ((TextView) title).setText("Digite o nome do canal");
                else ((TextView) title).setText(filtered.size() + " canal(is)");
            }
            // Wiring is posted so it runs after the list has been submitted in this pass.
            MAIN.post(new Runnable() {
                @Override public void run() {
                    wireLiveKeyboardToChannels(activity);
                }
            });
        } catch (Throwable t) {
            Log.w("XPlayVod", "refreshLiveSearchResults", t);
        }
    }

    private static String liveStreamName(Object stream) {
        if (stream == null) return "";
        try {
            Object n = stream.getClass().getMethod("getName").invoke(stream);
            // A stream without a name, or one whose lookup fails, matches only an empty query,
            // which is never searched.
            return n != null ? String.valueOf(n) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void submitLiveChannelList(Activity activity, List<?> list) {
        try {
            Field filteredF = activity.getClass().getDeclaredField("filteredStreams");
            filteredF.setAccessible(true);
            filteredF.set(activity, list);
        } catch (Throwable ignored) {}
        Object cA = null;
        try {
            Field chF = activity.getClass().getDeclaredField("channelAdapter");
            chF.setAccessible(true);
            cA = chF.get(activity);
        } catch (Throwable ignored) {}
        if (cA == null) return;
        try {
            java.lang.reflect.Method sub = null;
            // getMethods only sees public methods. The first public method named submit with two
            // parameters is used, whatever its parameter types.
            for (java.lang.reflect.Method m : cA.getClass().getMethods()) {
                if ("submit".equals(m.getName()) && m.getParameterTypes().length == 2) {
                    sub = m;
                    break;
                }
            }
            if (sub != null) {
                sub.setAccessible(true);
                // The full list is handed over along with -1 as the second argument.
                sub.invoke(cA, list, -1);
            }
        } catch (Throwable t) {
            Log.w("XPlayVod", "submitLiveChannelList", t);
        }
    }

    /**
     * Volta ao catálogo ao vivo: sai da pesquisa ao vivo se estiver ativa e
     * sempre abre o navegador clássico.
     */
    private static void openCanais(final Activity activity) {
        if (activity == null) return;
        Log.i("XPlayVod", "openCanais classic browse");

        startupLiteBoot = false;
        liveGridBoundPending = false;
        cancelFocusInicioTasks();
        kidsScope = false;
        hideKidsHome();
        pendingNavOpenIdx = -1;
        // Clearing the pending index and its runnable stops a queued navigation open from firing
        // after the switch to live browse.
        if (pendingNavOpenRunnable != null) {
            MAIN.removeCallbacks(pendingNavOpenRunnable);
            pendingNavOpenRunnable = null;
        }

        try { WatchHistoryController.dismiss(activity); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.leaveOverlay(activity, true); } catch (Throwable ignored) {}
        try { JogosLivePlay.clearPlayingFromJogos(); } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.forceFullNativePlayerBounds(activity); } catch (Throwable ignored) {}

        // Fecha o hub de streaming se estiver aberto
        try { StreamingHubController.hide(); StreamingHubController.clearBrowse(); } catch (Throwable ignored) {}
        try { hidePlayMusic(activity); } catch (Throwable ignored) {}

        // Nova geração do catálogo: trabalhos de uma geração anterior deixam de valer
        catalogGen++;
        releaseUiForModeSwitch(true, true, false);
        stopSectionPlayback(activity);
        try { VodDetailController.hide(activity); } catch (Throwable ignored) {}
        hideCatalogKeyboardOverlay(activity);

        mode = 0;
        episodeBrowse = false;
        liveSearchActive = false;
        categoryUserSelect = false;
        // For 900 ms after opening, a search-category selection does not open the keyboard.
        suppressLiveSearchUntilMs = SystemClock.uptimeMillis() + 900;
        liveGridFromPlayerOk = false;

        sectionImmersive = false;
        hideCatalogKeyboardOverlay(activity);
        hideLiveSearchKeyboard(activity);
        suppressLiveAutoplay = true;
        HomeController.hide(activity);
        hideVodPanel(activity);
        showLiveUi(activity);

        forceShowHeaderBar(activity);
        highlightTabs(activity);
        lastHeaderWireAt = 0;
        wireHeaderFocusChain(activity);

        try {
            Class<?> tabCls = Class.forName("com.zendavex.br.ui.MainActivity$Tab");
            // If the Tab enum, the CANAIS constant or the method is missing, the exception falls
            // back to showLiveUi.
            Object canaisTab = Enum.valueOf((Class) tabCls.asSubclass(Enum.class), "CANAIS");
            java.lang.reflect.Method showTab = activity.getClass().getDeclaredMethod("access$showTab",
                activity.getClass(), tabCls);
            showTab.invoke(null, activity, canaisTab);
        } catch (Throwable ignored) {
            showLiveUi(activity);
        }

        forceShowChannelGrid(activity);
        try {
            java.lang.reflect.Method bindLists = activity.getClass().getDeclaredMethod("bindLists", boolean.class);
            bindLists.setAccessible(true);
            bindLists.invoke(activity, Boolean.FALSE);
        } catch (Throwable ignored) {}
        try {
            LiveCategoryFocusHelper.scheduleAfterOpenCanais(activity);
        } catch (Throwable ignored) {}

        scheduleResumeLastLiveInPreview(activity);

        // The delayed steps run at 350 ms and 900 ms. Each one does nothing if the activity is
        // finishing or mode has left 0 in the meantime.
        final Runnable showChannels = new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || mode != 0) return;
                try { showLiveUi(activity); } catch (Throwable ignored) {}
                try { resumeLastLiveInPreview(activity); } catch (Throwable ignored) {}
                try { LiveBrowseGauges.onBrowseShown(activity); } catch (Throwable ignored) {}
                try { LiveChannelEqualizer.onLiveBrowseShown(activity); } catch (Throwable ignored) {}
            }
        };
        MAIN.postDelayed(showChannels, 350);

        final Runnable showAndWire = new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || mode != 0) return;
                try { restoreLiveBrowseChrome(activity); } catch (Throwable ignored) {}
                try { resumeLastLiveInPreview(activity); } catch (Throwable ignored) {}
                try { LiveBrowseGauges.onBrowseShown(activity); } catch (Throwable ignored) {}
                try { LiveChannelEqualizer.onLiveBrowseShown(activity); } catch (Throwable ignored) {}
            }
        };
        MAIN.postDelayed(showAndWire, 900);

        // This reset runs unconditionally, so live autoplay stays suppressed for 1200 ms after
        // every open, even if the mode has changed.
        MAIN.postDelayed(new Runnable() {
            @Override public void run() { suppressLiveAutoplay = false; }
        }, 1200);

        keepHeaderForBrowse(activity);
    }
}
