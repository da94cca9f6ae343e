package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Ajuste do header (escala dos menus, início das abas, padding) guardado por tamanho de tela,
 * para o próximo boot aplicar sem medir; e o rótulo "JOGOS" da aba de futebol já no início.
 */
public final class HeaderBootCache {
    private static final String PREFS = "xplay_header_boot_cache";

    private static volatile float navScale = 1f;
    private static volatile int tabStart;
    private static volatile int fitPad;

    private HeaderBootCache() {}

    /** Deixa a aba btnFutebol só com o texto "JOGOS", como o hook do catálogo faz depois. */
    public static void prepareJogosLabel(Activity activity) {
        if (activity == null) return;
        int id = activity.getResources().getIdentifier("btnFutebol", "id", activity.getPackageName());
        View btn = id != 0 ? activity.findViewById(id) : null;
        if (btn instanceof TextView) {
            TextView tv = (TextView) btn;
            tv.setCompoundDrawables(null, null, null, null);
            if (!"JOGOS".contentEquals(tv.getText())) tv.setText("JOGOS");
        } else if (btn instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) btn;
            boolean labelled = false;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View ch = vg.getChildAt(i);
                if (ch instanceof ImageView) {
                    ch.setVisibility(View.GONE);
                } else if (ch instanceof TextView && !labelled) {
                    if (!"JOGOS".contentEquals(((TextView) ch).getText())) ((TextView) ch).setText("JOGOS");
                    labelled = true;
                }
            }
        }
    }

    public static void save(Activity activity, int w, int h, int tabStartPx, float scale, int padPx) {
        if (activity == null || w <= 0 || h <= 0 || tabStartPx <= 0) return;
        navScale = scale;
        tabStart = tabStartPx;
        fitPad = padPx;
        String k = key(activity, w, h);
        prefs(activity).edit()
                .putFloat(k + "_scale", scale)
                .putInt(k + "_tab", tabStartPx)
                .putInt(k + "_pad", padPx)
                .apply();
    }

    /** Carrega o ajuste desta tela; false quando não há nada guardado para ela. */
    public static boolean loadForScreen(Context context, int w, int h) {
        if (context == null || w <= 0 || h <= 0) return false;
        SharedPreferences p = prefs(context);
        String k = key(context, w, h);
        int tab = p.getInt(k + "_tab", 0);
        if (tab <= 0) return false;
        navScale = p.getFloat(k + "_scale", 1f);
        fitPad = p.getInt(k + "_pad", 0);
        tabStart = tab;
        return true;
    }

    public static float cachedNavScale() { return navScale; }
    public static int cachedTabStart() { return tabStart; }
    public static int cachedFitPad() { return fitPad; }

    /** A densidade entra na chave: a escala da interface muda o ajuste na mesma tela. */
    private static String key(Context c, int w, int h) {
        int dpi = Math.round(c.getResources().getDisplayMetrics().density * 160f);
        return w + "x" + h + "@" + dpi;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
