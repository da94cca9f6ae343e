/*
 * Schedules a task through FocusPulseHelper that returns focus to the VOD or series catalog of the
 * given activity. The task acts only if, when it runs, a catalog mode is active and the detail
 * view is hidden.
 */
package com.zendavex.br.inject;

import android.app.Activity;

/**
 * Agenda a restauração do foco no catálogo VOD/séries enquanto o detalhe não estiver visível.
 */
public final class VodCatalogFocusRestore {

    private VodCatalogFocusRestore() {
    }

    public static void schedule(final Activity act) {
        if (act == null) {
            return;
        }
        FocusPulseHelper.schedule(new Runnable() {
            @Override
            public void run() {
                // State is checked when the task runs, not when it is scheduled, because the mode
                // or detail visibility may change in between; any error is swallowed.
                try {
                    if (!VodCatalogController.isVodMode() && !VodCatalogController.isSeriesMode()) {
                        return;
                    }
                    if (VodDetailController.isVisible()) {
                        return;
                    }
                    VodCatalogController.restoreCatalogFocusNow(act);
                } catch (Throwable ignored) {
                }
            }
        }, 2, 0L, 200L);
    }
}
