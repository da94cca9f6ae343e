// TODO(issue 7): behaviour
package com.zendavex.br.inject;

import android.app.Activity;

/** Painel "Proteção de Rede": modo de DNS e proxy de stream. */
public final class NetworkProtectionController {
    private NetworkProtectionController() { }

    public static void show(Activity activity) { }
    public static void hidePanel(Activity activity) { }
    public static boolean isPanelOpen() { return false; }
    public static void prefetch(Activity activity) { }
}
