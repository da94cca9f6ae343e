package com.zendavex.br.inject;

import android.util.Log;

import com.zendavex.br.data.LiveCategory;
import com.zendavex.br.data.LiveStream;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Desativado: a grade original é devolvida sem alterações.
 * Não envia mais canais para a categoria ESPORTE automaticamente.
 */
public final class SportsCategoryOrganizer {

    private static final String TAG = "SportsCategoryOrganizer";
    public static final AtomicInteger LAST_MOVED = new AtomicInteger(0);

    private SportsCategoryOrganizer() {}

    /**
     * Returns the given stream list unchanged, or an empty list for null. The categories are never
     * read, and LAST_MOVED is reset to 0 on every call.
     */
    public static List<LiveStream> organize(List<LiveCategory> categories, List<LiveStream> streams) {
        LAST_MOVED.set(0);
        Log.i(TAG, "DESATIVADO — grade original preservada (sem mover canais para ESPORTE)");
        return streams != null ? streams : Collections.<LiveStream>emptyList();
    }
}
