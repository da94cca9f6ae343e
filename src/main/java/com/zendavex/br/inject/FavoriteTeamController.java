// TODO(issue 9): behaviour
package com.zendavex.br.inject;

import android.app.Activity;

/** "Time do Coração": seletor do time favorito e alerta do jogo do dia desse time. */
public final class FavoriteTeamController {
    private FavoriteTeamController() { }

    public static void attach(Activity activity) { }
    public static void openPicker(Activity activity) { }
    public static void hidePanel(Activity activity) { }
    public static boolean isPanelOpen() { return false; }
    public static boolean isAlertShowing() { return false; }
}
