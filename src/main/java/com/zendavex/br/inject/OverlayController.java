// TODO(issue 7): behaviour
package com.zendavex.br.inject;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * On-screen display do fullscreen e roteador de teclas/Back da MainActivity. Outras classes
 * (JogosLivePlay, HomeController, OverlayEpgFill) alcançam INSTANCES, obtain e os membros de
 * instância por reflexão, pelo nome: não renomear.
 */
public final class OverlayController {
    /** Activity → controlador. */
    private static final Map<Activity, OverlayController> INSTANCES = new WeakHashMap<>();

    private final Activity activity;
    /** Barra do canal no fullscreen. */
    private View bar;
    /** Painel da programação. */
    private View schedulePanel;
    private boolean scheduleVisible;
    private int focusIndex;
    /** Ações da barra (com content description; índice 1 = "Reportar problema"). */
    private final List<View> actions = new ArrayList<>();
    private int lastAutoStreamId = -1;

    private OverlayController(Activity activity) {
        this.activity = activity;
    }

    /** Chamado uma vez pela MainActivity depois do setup. */
    public static void attach(Activity activity) { }

    public static boolean handleKey(Activity activity, KeyEvent event) { return false; }

    /** true quando nada consumiu o Back (a MainActivity mostra o diálogo de saída). */
    public static boolean handleBackPressed(Activity activity) { return true; }

    private static OverlayController obtain(Activity activity) {
        if (activity == null) return null;
        synchronized (INSTANCES) {
            OverlayController c = INSTANCES.get(activity);
            if (c == null) {
                c = new OverlayController(activity);
                INSTANCES.put(activity, c);
            }
            return c;
        }
    }

    private boolean isVisible() { return false; }
    private void show() { }
    private void hide() { }
    private void refresh() { }
    private void scheduleHide() { }
    private void requestEpgRefresh() { }
    private void updateFocus() { }
    private void moveFocus(int delta) { }
    private void activateFocusedAction() { }
    private void bindEpg(int streamId) { }
}
