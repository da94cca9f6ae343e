package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Catálogo VOD (filmes/séries) e foco do grid de canais ao vivo.
 * Acesso às Activities é por reflexão; falha = no-op (nunca derruba o app).
 */
public final class VodCatalogController {

    private static long lastCatalogCheckAt;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads are used, so disk refreshes and freshness checks can overlap. Only the
     * server checks are serialised by CATALOG_CHECK_LOCK.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    /**
     * This is volatile because it is read both from the main thread and from posted and IO tasks.
     * By the checks below, 0 gates the live grid, 1 the movie hub, 2 the series hub and 3 the home
     * content.
     */
    private static volatile int mode = 0;
    private static final Object CATALOG_CHECK_LOCK = new Object();

    /**
     * Seed do grid de canais a partir da seleção atual do home: deixa
     * selectedCategory, categoryAdapter, channelAdapter e o tracker
     * LiveGridFocusRestore coerentes com a categoria/canal escolhidos.
     * Falhas silenciosas: qualquer item não localizado vira no-op localizado.
     */
    private static void seedLiveGridFromHomeContext(Activity activity, Object target) {
        if (activity == null || target == null) return;
        int streamIdInt = streamIdOf(target);
        String catIdRaw;
        String catNameRaw = "";
        Object cat = null;
        int catIdx = -1;
        int streamIdx = -1;

        // Se a leitura do id falhar, o nome também não é consultado.
        try {
            final String v = HomeController.peekSelectedLiveCategoryId();
            catIdRaw = v != null ? String.valueOf(v).trim() : "";
            try {
                final String n = HomeController.peekSelectedLiveCategoryName();
                catNameRaw = n != null ? String.valueOf(n).trim() : "";
            } catch (Throwable t) { catNameRaw = ""; }
        } catch (Throwable t) { catIdRaw = ""; }
        if (catIdRaw.isEmpty()) catIdRaw = normCatId(categoryIdOf(target));
        // With no category id, no name and no positive stream id there is nothing to seek, so the
        // grid is left as it is.
        if (catIdRaw.isEmpty() && catNameRaw.isEmpty() && streamIdInt <= 0) return;

        // 1) acha a categoria por id (normalizado), depois por nome, depois __ALL__.
        try {
            java.lang.reflect.Field uif = activity.getClass().getDeclaredField("uiCategories");
            uif.setAccessible(true);
            Object cats = uif.get(activity);
            if (cats instanceof List) {
                List<?> list = (List<?>) cats;
                for (int i = 0; i < list.size(); i++) {
                    Object c = list.get(i);
                    if (c == null) continue;
                    Object id = c.getClass().getMethod("getId").invoke(c);
                    final String ids = id != null ? String.valueOf(id).trim() : "";
                    // The list id is normalised before comparing, because catIdRaw may come from
                    // normCatId.
                    if (!catIdRaw.isEmpty() && catIdRaw.equals(normCatId(ids))) {
                        cat = c; catIdx = i; break;
                    }
                }
                if (cat == null) {
                    // sem nome conhecido, compara o próprio id com os nomes
                    if (catNameRaw.isEmpty()) catNameRaw = catIdRaw;
                    if (!catNameRaw.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            Object c = list.get(i);
                            if (c == null) continue;
                            String n = "";
                            try {
                                Object name = c.getClass().getMethod("getName").invoke(c);
                                n = name != null ? String.valueOf(name).trim() : "";
                            } catch (Throwable ignored) {}
                            if (!n.isEmpty() && n.equalsIgnoreCase(catNameRaw)) {
                                cat = c; catIdx = i; break;
                            }
                        }
                    }
                }
                if (cat == null) {
                    // fallback final: "Todos" (__ALL__).
                    for (int i = 0; i < list.size(); i++) {
                        Object c = list.get(i);
                        if (c == null) continue;
                        Object id = c.getClass().getMethod("getId").invoke(c);
                        // A null id becomes the string "null" here, so it never matches __ALL__.
                        if ("__ALL__".equals(String.valueOf(id))) { cat = c; catIdx = i; break; }
                    }
                }
            }
        } catch (Throwable t) { cat = null; catIdx = -1; }

        if (cat != null && catIdx >= 0) {
            // 2) coloca a categoria como selectedCategory + adapter.
            try {
                java.lang.reflect.Field sf = activity.getClass().getDeclaredField("selectedCategory");
                sf.setAccessible(true);
                sf.set(activity, cat);
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Field af = activity.getClass().getDeclaredField("categoryAdapter");
                af.setAccessible(true);
                Object adapter = af.get(activity);
                if (adapter != null) {
                    adapter.getClass().getMethod("setSelectedIndex", int.class).invoke(adapter, catIdx);
                }
            } catch (Throwable ignored) {}

            // 3) mesmo pipeline do clique na categoria: refreshChannelsForCategory(cat).
            try {
                // getDeclaredMethod needs the exact declared parameter type. If cat is a subclass
                // of that type, the lookup fails and the accessor below is tried.
                java.lang.reflect.Method refresh = activity.getClass()
                        .getDeclaredMethod("refreshChannelsForCategory", cat.getClass());
                refresh.setAccessible(true);
                refresh.invoke(activity, cat);
            } catch (Throwable ignored) {
                // Acessor sintético gerado pelo compilador Kotlin.
                try {
                    // The synthetic accessor is static and takes the activity as its first
                    // argument, which is why it is invoked with a null receiver.
                    java.lang.reflect.Method aux = activity.getClass()
                            .getDeclaredMethod("access$refreshChannelsForCategory",
                                    activity.getClass(), cat.getClass());
                    aux.setAccessible(true);
                    aux.invoke(null, activity, cat);
                } catch (Throwable ignored2) {}
            }
        }

        // 4) acha o canal exato dentro do grid carregado e deixa selected.
        if (streamIdInt > 0) {
            List<?> channels = null;
            Object adapter = null;
            try {
                java.lang.reflect.Field af = activity.getClass().getDeclaredField("channelAdapter");
                af.setAccessible(true);
                adapter = af.get(activity);
                if (adapter != null) {
                    try {
                        java.lang.reflect.Field itf = adapter.getClass().getDeclaredField("items");
                        itf.setAccessible(true);
                        Object items = itf.get(adapter);
                        if (items instanceof List) channels = (List<?>) items;
                    } catch (Throwable ignored) {}
                }
                // The activity's streams list is read only when the adapter's items field is
                // missing or is not a List.
                if (channels == null) {
                    java.lang.reflect.Field sf = activity.getClass().getDeclaredField("streams");
                    sf.setAccessible(true);
                    Object streams = sf.get(activity);
                    if (streams instanceof List) channels = (List<?>) streams;
                }
                if (channels != null) {
                    for (int i = 0; i < channels.size(); i++) {
                        if (streamIdOf(channels.get(i)) == streamIdInt) { streamIdx = i; break; }
                    }
                }
            } catch (Throwable ignored) {
                // falha na leitura: não mexe na seleção do adapter.
                adapter = null;
            }
            // A channel that is not found still selects index 0. This differs from
            // focusLastLiveChannelInGrid, which leaves the selection unchanged in that case.
            if (adapter != null) {
                try {
                    adapter.getClass().getMethod("setSelectedIndex", int.class).invoke(adapter, Math.max(0, streamIdx));
                } catch (Throwable ignored) {}
            }
        }

        // 5) confia a posição ao tracker LRF.
        try {
            // Unknown positions are seeded as 0, never as −1.
            LiveGridFocusRestore.seed(Math.max(0, catIdx), Math.max(0, streamIdx));
        } catch (Throwable ignored) {}
    }

    /**
     * Atalho para o fluxo de retorno ao grid: resolve o último canal assistido
     * e já move o foco de fato.
     */
    public static boolean focusLastLiveChannelInGrid(final Activity activity) {
        // Defaults to moving focus to the channel view as well as aligning the selection.
        return focusLastLiveChannelInGrid(activity, true);
    }

    /**
     * Resolve/alinha categoria+canal+adapter do grid pro último live assistido.
     * {@code focusViewTarget=true} também move o foco para a view do canal;
     * {@code focusViewTarget=false} só deixa seleção, scroll e o tracker LRF
     * coerentes e retorna true quando o canal foi achado.
     */
    public static boolean focusLastLiveChannelInGrid(final Activity activity, final boolean focusViewTarget) {
        if (activity == null || activity.isFinishing()) return false;
        // Só age no modo 0; nos demais modos retorna sem tocar em nada.
        if (mode != 0) return false;
        Object target = resolveLastLiveStream(activity);
        if (target == null) return false; // sem canal salvo: no-op

        int streamIdInt = streamIdOf(target);
        if (streamIdInt <= 0) return false;
        // The target's own category, normalised, is used when Prefs holds no usable category.
        String catId = normCatId(categoryIdOf(target));

        // Prefere a última categoria salva em Prefs, salvo quando vazia,
        // __ALL__ ou __pesquisar__.
        try {
            Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsClass.getConstructor(Context.class).newInstance(activity);
            Object saved = prefs.getClass().getMethod("getLastCategoryId").invoke(prefs);
            String savedId = saved != null ? String.valueOf(saved).trim() : "";
            // If the saved id is a placeholder and catId is empty, the placeholder stays. For
            // example, saved "__ALL__" with an empty catId resolves to the All category.
            if ((savedId.isEmpty() || "__ALL__".equals(savedId) || "__pesquisar__".equalsIgnoreCase(savedId)) && !catId.isEmpty()) {
                savedId = catId;
            }
            if (!savedId.isEmpty()) catId = savedId;
        } catch (Throwable ignored) {}

        Object cat = null;
        int catIdx = -1;
        int streamIdx = -1;

        // 1) acha a categoria: id exato, depois __ALL__, depois o primeiro item.
        try {
            java.lang.reflect.Field uif = activity.getClass().getDeclaredField("uiCategories");
            uif.setAccessible(true);
            Object cats = uif.get(activity);
            if (cats instanceof List) {
                List<?> list = (List<?>) cats;
                for (int i = 0; i < list.size(); i++) {
                    Object c = list.get(i);
                    if (c == null) continue;
                    Object id = c.getClass().getMethod("getId").invoke(c);
                    final String ids = id != null ? String.valueOf(id).trim() : "";
                    // Only trim is applied to the list id here, so catId must already match the
                    // list's form, whether it came from Prefs or from normCatId.
                    if (!catId.isEmpty() && catId.equals(ids)) { cat = c; catIdx = i; break; }
                }
                if (cat == null) {
                    for (int i = 0; i < list.size(); i++) {
                        Object c = list.get(i);
                        if (c == null) continue;
                        Object id = c.getClass().getMethod("getId").invoke(c);
                        if ("__ALL__".equals(String.valueOf(id))) { cat = c; catIdx = i; break; }
                    }
                }
                // As a last resort the first category is used, so an empty list is the only case
                // where cat stays null.
                if (cat == null && !list.isEmpty()) { cat = list.get(0); catIdx = 0; }
            }
        } catch (Throwable ignored) {}

        if (cat != null && catIdx >= 0) {
            // 2) coloca a categoria selecionada + adapter.
            try {
                java.lang.reflect.Field sf = activity.getClass().getDeclaredField("selectedCategory");
                sf.setAccessible(true);
                sf.set(activity, cat);
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Field af = activity.getClass().getDeclaredField("categoryAdapter");
                af.setAccessible(true);
                Object adapter = af.get(activity);
                if (adapter != null) {
                    adapter.getClass().getMethod("setSelectedIndex", int.class).invoke(adapter, catIdx);
                }
            } catch (Throwable ignored) {}
            // Rola a lista de categorias até a categoria escolhida.
            try {
                View catRail = findByName(activity, "categoryList");
                if (catRail != null) {
                    catRail.getClass().getMethod("scrollToPosition", int.class).invoke(catRail, catIdx);
                }
            } catch (Throwable ignored) {}

            // Mesmo pipeline do clique real na categoria, para o channelAdapter
            // receber os canais dela.
            try {
                java.lang.reflect.Method refresh = activity.getClass()
                        .getDeclaredMethod("refreshChannelsForCategory", cat.getClass());
                refresh.setAccessible(true);
                refresh.invoke(activity, cat);
            } catch (Throwable ignored) {
                // Acessor sintético gerado pelo compilador Kotlin.
                try {
                    java.lang.reflect.Method aux = activity.getClass()
                            .getDeclaredMethod("access$refreshChannelsForCategory",
                                    activity.getClass(), cat.getClass());
                    aux.setAccessible(true);
                    aux.invoke(null, activity, cat);
                } catch (Throwable ignored2) {}
            }
        }

        // 3) acha o canal dentro do grid carregado (items do adapter, senão streams).
        try {
            // The streams field is read first. If that field is missing, the whole lookup is
            // skipped, even when the adapter's items are readable.
            java.lang.reflect.Field sf2 = activity.getClass().getDeclaredField("streams");
            sf2.setAccessible(true);
            Object streams = sf2.get(activity);
            java.lang.reflect.Field af = activity.getClass().getDeclaredField("channelAdapter");
            af.setAccessible(true);
            Object adapter = af.get(activity);
            List<?> channels = null;
            if (adapter != null) {
                try {
                    java.lang.reflect.Field itf = adapter.getClass().getDeclaredField("items");
                    itf.setAccessible(true);
                    Object items = itf.get(adapter);
                    if (items instanceof List) channels = (List<?>) items;
                } catch (Throwable ignored) {}
            }
            if (channels == null && streams instanceof List) channels = (List<?>) streams;
            if (channels != null) {
                for (int i = 0; i < channels.size(); i++) {
                    if (streamIdOf(channels.get(i)) == streamIdInt) { streamIdx = i; break; }
                }
            }
            if (streamIdx >= 0 && adapter != null) {
                adapter.getClass().getMethod("setSelectedIndex", int.class).invoke(adapter, streamIdx);
            }
        } catch (Throwable ignored) {}
        // Canal não encontrado no grid: não mexe no foco.
        if (streamIdx < 0) return false;
        try {
            LiveGridFocusRestore.seed(Math.max(0, catIdx), streamIdx);
        } catch (Throwable ignored) {}

        View channelListView = findByName(activity, "channelList");
        if (channelListView == null) {
            // The category and adapter selection above stay applied even though false is returned.
            return false;
        }
        try {
            channelListView.getClass().getMethod("scrollToPosition", int.class).invoke(channelListView, streamIdx);
        } catch (Throwable ignored) {}
        try { LiveChannelEqualizer.onLiveBrowseShown(activity); } catch (Throwable ignored) {}

        // Sem foco pedido: o que acima basta.
        if (!focusViewTarget) return true;

        boolean focused = false;
        try {
            // The guard is told before requestFocus below. If the class is missing, this step is
            // skipped and focus is still requested.
            Class.forName("com.zendavex.br.inject.FocusStabilityGuard")
                    .getMethod("allowNextChannelRestore").invoke(null);
        } catch (Throwable ignored) {}
        View actual = null;
        try {
            Object lm = channelListView.getClass().getMethod("getLayoutManager").invoke(channelListView);
            if (lm != null) {
                // findViewByPosition returns null for a row that is not laid out yet. The
                // child-index fallback below is then tried with a bounds check.
                Object vh = lm.getClass().getMethod("findViewByPosition", int.class).invoke(lm, streamIdx);
                if (vh instanceof View) actual = (View) vh;
            }
        } catch (Throwable ignored) {}
        if (actual == null && channelListView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) channelListView;
            // The child index is taken as the adapter position, and only indexes below the current
            // child count are used.
            if (streamIdx < group.getChildCount()) actual = group.getChildAt(streamIdx);
        }
        if (actual != null) {
            try {
                actual.setFocusable(true);
                actual.requestFocus();
                // This returns true only when the view or one of its descendants ends up holding
                // focus.
                if (actual.isFocused() || actual.hasFocus()) {
                    focused = true;
                }
            } catch (Throwable ignored) {}
        }
        return focused;
    }

    private static long lastHeaderWireAt = 0L;

    /** Chamado quando o conteúdo do home fica pronto (só no modo 3). */
    public static void onHomeContentReady(Activity a) {
        if (a == null || mode != 3) return;
        lastHeaderWireAt = 0L; // novo host: wireHeaderFocusChain deve rodar de novo.

        try { HomeController.unlockContentFocus(); } catch (Throwable ignored) {}
        // O contêiner não deve ser focável: o foco vai para as folhas.
        try {
            View root = findByName(a, "channelsContent");
            if (root != null) {
                root.setFocusable(false);
                root.setFocusableInTouchMode(false);
            }
        } catch (Throwable ignored) {}

        try { wireHeaderFocusChain(a); } catch (Throwable ignored) {}

        // Liga Início ↔ primeiro item focável do conteúdo.
        try {
            View inicio = a.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            View first = HomeController.firstFocusable();
            if (inicio != null && first != null) {
                // nextFocus links refer to view ids, so views without one get a generated id
                // first.
                if (inicio.getId() == View.NO_ID) inicio.setId(View.generateViewId());
                if (first.getId() == View.NO_ID) first.setId(View.generateViewId());
                inicio.setNextFocusDownId(first.getId());
                first.setNextFocusUpId(inicio.getId());
            }
        } catch (Throwable ignored) {}

        try {
            if (!HomeController.hasLivePreviewStream()) HomeController.attachLivePreview(a);
            boolean memoryTight;
            try { memoryTight = UiPerfMode.isMemoryTightBox(); } catch (Throwable t) { memoryTight = false; }
            if (memoryTight) {
                // Box com pouca memória: não move o foco.
                if (isHeaderFocusActive(a) && !isInicioFocused(a)) {
                    return;
                }
                return;
            } else if (HomeController.focusLastChannelTile()) {
                return;
            }

            // Sem tile do último canal: foca Início, salvo se o header já tem
            // foco fora do Início.
            if (isHeaderFocusActive(a) && !isInicioFocused(a)) {
                return;
            }
            focusInicioButton(a);
        } catch (Throwable ignored) {}
    }

    /** Relê os catálogos de filmes e séries do cache local, fora da main thread. */
    public static void refreshCatalogFromDisk(final Activity activity) {
        if (activity == null) return;
        IO.execute(() -> {
            try {
                // Movies come first (true), matching the order used in refreshKindIfServerChanged.
                // The cache is hydrated before the categories are loaded.
                hydrateFromPrefsCache(activity, true);
                hydrateFromPrefsCache(activity, false);
                loadCatalogCategoriesQuiet(activity, true);
                loadCatalogCategoriesQuiet(activity, false);
            } catch (Throwable t) {
                Log.w("XPlayVod", "refreshCatalogFromDisk", t);
            }
        });
    }

    /**
     * Agenda {@link #verifyCatalogFreshness(Activity)} após {@code delayMs}.
     * Atrasos curtos (&lt; 5 s) ignoram o intervalo mínimo entre verificações.
     */
    public static void scheduleCatalogFreshnessCheck(final Activity activity, long delayMs) {
        if (activity == null) return;
        // Zeroing the stamp lets the first check of verifyCatalogFreshness pass (a stamp of 0
        // means never checked). This happens when the task is scheduled, so any check that runs
        // before the delay ends sets the stamp again.
        if (delayMs < 5000L) lastCatalogCheckAt = 0L;
        MAIN.postDelayed(() -> {
            // The posted task keeps the activity reference until it runs, so a finishing activity
            // is skipped here and again on the main thread after the check.
            if (activity.isFinishing()) return;
            IO.execute(() -> verifyCatalogFreshness(activity));
        }, Math.max(0L, delayMs));
    }

    /**
     * Verificação síncrona do catálogo durante o boot. Retorna true se filmes
     * ou séries mudaram no servidor.
     */
    public static boolean refreshCatalogDuringBoot(Context context) {
        if (context == null) return false;
        synchronized (CATALOG_CHECK_LOCK) {
            long now = System.currentTimeMillis();
            // The boot path ignores the 10-minute gate, but it still stamps the time. A background
            // check within 10 minutes of a confirmed boot refresh is therefore skipped.
            lastCatalogCheckAt = now;
            boolean moviesChanged = false;
            boolean seriesChanged = false;
            try {
                Object prefs = newPrefs(context);
                Object session = readSession(context, prefs);
                // A missing Prefs or session counts as unconfirmed, so the retry comes after 1
                // minute instead of 10.
                if (prefs == null || session == null) {
                    // sem sessão: nova tentativa em 1 min (janela de 10 min − 9 min)
                    lastCatalogCheckAt = now - 600_000L + 60_000L;
                    return false;
                }
                Object xtream = newXtream();
                int moviesResult = refreshKindIfServerChanged(context, prefs, session, xtream, true);
                int seriesResult = refreshKindIfServerChanged(context, prefs, session, xtream, false);
                // A negative result means that kind could not be confirmed, 0 means unchanged, and
                // a positive value means changed. One unconfirmed kind is enough to shorten the
                // retry to 1 minute.
                boolean confirmed = moviesResult >= 0 && seriesResult >= 0;
                moviesChanged = moviesResult > 0;
                seriesChanged = seriesResult > 0;
                if (!confirmed) lastCatalogCheckAt = now - 600_000L + 60_000L;
            } catch (Throwable t) {
                lastCatalogCheckAt = now - 600_000L + 60_000L;
                Log.w("XPlayVod", "refreshCatalogDuringBoot", t);
                moviesChanged = false;
                seriesChanged = false;
            }
            // The home is primed from Prefs only when at least one kind actually changed.
            if (moviesChanged || seriesChanged) {
                try { HomeController.primeFromPrefs(context); } catch (Throwable ignored) {}
                Log.i("XPlayVod", "boot catalog refresh movies=" + moviesChanged + " series=" + seriesChanged);
            }
            return moviesChanged || seriesChanged;
        }
    }

    /**
     * Confere no servidor se filmes/séries mudaram (no máximo a cada 10 min)
     * e, havendo mudança, reidrata o home e refaz o hub VOD aberto.
     */
    private static void verifyCatalogFreshness(final Activity activity) {
        if (activity == null) return;
        // The same lock is used by refreshCatalogDuringBoot. Together with the check and stamp
        // done inside it, this keeps the two IO threads and the boot path from querying the server
        // at the same time.
        synchronized (CATALOG_CHECK_LOCK) {
            long now = System.currentTimeMillis();
            // A stamp of 0 means no check yet, so the gate only applies after a real timestamp
            // exists.
            if (lastCatalogCheckAt > 0L && now - lastCatalogCheckAt < 600_000L) return;
            lastCatalogCheckAt = now;
            boolean moviesChanged = false;
            boolean seriesChanged = false;
            try {
                Object prefs = newPrefs(activity);
                Object session = readSession(activity, prefs);
                if (prefs == null || session == null) {
                    lastCatalogCheckAt = now - 600_000L + 60_000L;
                    return;
                }
                Object xtream = newXtream();
                int moviesResult = refreshKindIfServerChanged(activity, prefs, session, xtream, true);
                int seriesResult = refreshKindIfServerChanged(activity, prefs, session, xtream, false);
                boolean confirmed = moviesResult >= 0 && seriesResult >= 0;
                moviesChanged = moviesResult > 0;
                seriesChanged = seriesResult > 0;
                if (!confirmed) lastCatalogCheckAt = now - 600_000L + 60_000L;
            } catch (Throwable t) {
                lastCatalogCheckAt = now - 600_000L + 60_000L;
                Log.w("XPlayVod", "verifyCatalogFreshness", t);
                moviesChanged = false;
                seriesChanged = false;
            }
            if (!moviesChanged && !seriesChanged) return;
            try { HomeController.primeFromPrefs(activity); } catch (Throwable ignored) {}
            final boolean moviesMismatch = moviesChanged;
            final boolean seriesMismatch = seriesChanged;
            // The rebind runs on the main thread after the lock is released. It only touches the
            // hub whose mode matches the kind that changed: movies in mode 1 outside kids, series
            // in mode 2.
            MAIN.post(() -> {
                if (activity.isFinishing()) return;
                if ((moviesMismatch && mode == 1 && !kidsActive()) || (seriesMismatch && mode == 2)) {
                    try { VodHubController.rebind(activity); } catch (Throwable ignored) {}
                }
            });
        }
    }
}
