package com.zendavex.br.inject;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Snapshot do catálogo de futebol (campeonatos + partidas) para a aba Futebol.
 * Cache em memória; o cache em disco fica com {@link PanelJogosApiClient}.
 */
public final class FutebolsCatalog {

    /**
     * The two-minute age limit is used only by isMemoryFresh. The peek methods return data of any
     * age.
     */
    private static final long CACHE_TTL_MS = 120_000L;

    /** Campeonato fictício: todos os eventos. */
    public static final int CAMP_ALL = 0;
    /**
     * Negative ids and 0 are filter sentinels and share the int space with Championship.id.
     */
    public static final int CAMP_LIVE = -1;
    public static final int CAMP_TODAY = -2;
    public static final int CAMP_ENDED = -3;
    public static final int CAMP_SOON = -4;

    public static final class Championship {
        public int id;
        public String name = "";
        public String logo = "";
        public int matchCount;
    }

    public static final class Data {
        public final ArrayList<Championship> championships = new ArrayList<>();
        public final ArrayList<JogosDoDiaChannels.Match> matches = new ArrayList<>();
    }

    private static volatile Data cached;
    private static volatile long cachedAtMs;

    private FutebolsCatalog() {}

    public static void invalidateCache() {
        cached = null;
        cachedAtMs = 0L;
    }

    /** Usa feed já carregado sem novo fetch. */
    public static void putCache(Data data) {
        if (data == null) return;
        cached = data;
        cachedAtMs = System.currentTimeMillis();
    }

    /** Leitura instantânea — pode ser desatualizada. */
    public static Data peekMemory() {
        final Data d = cached;
        // Data with no matches is treated as absent.
        if (d != null && !d.matches.isEmpty()) return d;
        return null;
    }

    public static Data peekCache(Activity activity) {
        Data d = peekMemory();
        if (d != null) return d;
        try {
            d = PanelJogosApiClient.loadFromDiskCache(activity);
            // A non-empty disk result is stored in memory with the current time, so it counts as
            // fresh for two minutes.
            if (d != null && !d.matches.isEmpty()) {
                putCache(d);
                return d;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public static boolean isMemoryFresh() {
        final Data d = cached;
        return d != null && !d.matches.isEmpty()
                && (System.currentTimeMillis() - cachedAtMs) <= CACHE_TTL_MS;
    }

    /**
     * Carrega catálogo via {@link PanelJogosApiClient#loadCatalog}; nunca retorna nulo.
     */
    public static Data load(Activity activity) {
        final Data data = PanelJogosApiClient.loadCatalog(activity, false);
        // A null result leaves the cache untouched. The caller gets an empty Data, which the peek
        // methods treat as missing.
        if (data != null) putCache(data);
        return data == null ? new Data() : data;
    }

    /** Força recarga via {@link PanelJogosApiClient#loadCatalogFresh}; nunca retorna nulo. */
    public static Data loadFresh(Activity activity) {
        final Data data = PanelJogosApiClient.loadCatalogFresh(activity, false);
        if (data != null) putCache(data);
        return data == null ? new Data() : data;
    }

    /** Só prefetch em background — não bloqueia UI. */
    public static void preload(final Activity activity) {
        if (activity == null) return;
        // There is no deduplication: each call that finds memory stale starts its own fetch
        // thread.
        if (isMemoryFresh()) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    loadFresh(activity);
                } catch (Throwable ignored) {}
            }
        }, "jogos-preload").start();
    }

    /** Recarga síncrona via {@link #loadFresh}. */
    public static void softRefresh(final Activity activity) {
        // Runs the network load on the calling thread and blocks it.
        loadFresh(activity);
    }
}
