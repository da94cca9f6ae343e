package com.zendavex.br.inject;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Painel de filtro do catálogo VOD. O botão de filtro do header é removido por
 * installSearchAndFilterButtons, então nada o abre hoje: fechar só age se um painel com a tag
 * estiver na tela.
 */
public final class VodFilterController {
    static final String TAG_PANEL = "xplay_vod_filter_panel";

    private VodFilterController() {}

    public static void hide(Activity activity) {
        close(activity);
    }

    /** Back fecha o painel aberto; false quando não há painel. */
    public static boolean handleBack(Activity activity) {
        return close(activity);
    }

    private static boolean close(Activity activity) {
        if (activity == null) return false;
        View panel = activity.getWindow().getDecorView().findViewWithTag(TAG_PANEL);
        if (panel == null || panel.getVisibility() != View.VISIBLE) return false;
        if (panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
        else panel.setVisibility(View.GONE);
        return true;
    }
}
