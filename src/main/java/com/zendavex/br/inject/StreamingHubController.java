// TODO(issue 8): behaviour
package com.zendavex.br.inject;

import android.app.Activity;
import android.view.View;

/** Hub das plataformas de streaming (aba Streaming do cabeçalho). */
public final class StreamingHubController {
    private StreamingHubController() { }

    public static void show(Activity activity) { }
    public static void hide() { }
    public static void clearBrowse() { }
    public static boolean isShowing() { return false; }
    public static boolean isBrowseActive() { return false; }
    public static View firstFocusable() { return null; }
    public static boolean requestContentFocus() { return false; }
    public static boolean handleBack(Activity activity) { return false; }
    /** Última plataforma aberta em navegação clássica, ou null. */
    public static String lastBrowseEntry() { return null; }
    /** Linhas {título, nome do drawable, chave} dos cards da home. */
    public static String[][] homePlatforms() { return new String[0][]; }
    public static void openPlatform(Activity activity, String key) { }
}
