// TODO(issue 8): behaviour
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;

/** Detalhe de filme e de série (sobreposição do catálogo VOD). */
public final class VodDetailController {
    private VodDetailController() { }

    /** Episódio da série aberta. */
    public static final class EpisodeRow {
        int id;
        String label;
        String thumb;
        int season;
    }

    public static void showMovie(Activity activity, Object item) { }
    public static void showSeries(Activity activity, Object item) { }
    public static void hide(Activity activity) { }
    public static boolean isVisible() { return false; }
    /** true quando fechou o detalhe. */
    public static boolean handleBack(Activity activity) { return false; }
    public static void releaseBitmaps() { }
    public static Object getCurrentStreamItem() { return null; }
    /** Id da série mostrada. */
    public static int getCurrentId() { return 0; }
    public static EpisodeRow findEpisodeById(int id) { return null; }
    public static EpisodeRow nextAfter(int episodeId) { return null; }
    /** container_extension em cache, ou null. */
    public static String peekExtensionForPlay(int id, boolean series) { return null; }
    /** Corpo bruto de get_vod_info. */
    public static String fetchVodInfoBodyPublic(Context context, int vodId) { return null; }
}
