/*
 * Restyles the Play Music catalog once it has been built. It finds the tagged root in the decor
 * view and styles section titles that are direct TextView children of the vertical LinearLayout
 * inside the first ScrollView found. It also turns the first matching listen button into a
 * gradient pill. These steps only change views that already exist, so apply can run again on the
 * same screen.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Textos e controles do catálogo Play Música.
 */
public final class PlayMusicLook {

    private PlayMusicLook() {}

    public static void apply(Activity activity) {
        if (activity == null) return;
        try {
            // The v10 tag is tried before v9, and a root that is not a ViewGroup ends the call.
            View root = activity.getWindow().getDecorView().findViewWithTag("xplay_play_music_root_v10");
            if (root == null) root = activity.getWindow().getDecorView().findViewWithTag("xplay_play_music_root_v9");
            if (!(root instanceof ViewGroup)) return;
            float d = activity.getResources().getDisplayMetrics().density;
            ScrollView scroll = findScroll(root);
            // Only the scroll's first child is styled, and only when it is a LinearLayout.
            if (scroll != null && scroll.getChildCount() > 0 && scroll.getChildAt(0) instanceof LinearLayout) {
                styleColumn((LinearLayout) scroll.getChildAt(0), d);
            }
            styleListenButton(root, d);
        } catch (Throwable ignored) {}
    }

    private static void styleColumn(LinearLayout col, float d) {
        if (col.getOrientation() != LinearLayout.VERTICAL) return;
        // Only direct children are scanned, so titles nested in other containers keep their look.
        for (int i = 0; i < col.getChildCount(); i++) {
            View child = col.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView tv = (TextView) child;
            String text = tv.getText() == null ? "" : tv.getText().toString().trim();
            // Matched titles get 18 sp light text and 2 dp left and 6 dp bottom padding, while the
            // top and right padding are kept.
            if (isSectionTitle(text)) {
                tv.setTextColor(0xFFF2F6FF);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                tv.setPadding(Math.round(2f * d), tv.getPaddingTop(), tv.getPaddingRight(), Math.round(6f * d));
                try { tv.setLetterSpacing(0.08f); } catch (Throwable ignored) {}
            }
        }
    }

    private static boolean isSectionTitle(String text) {
        if (text == null) return false;
        // The match is exact on the trimmed, lowercased text, with accented and unaccented
        // spellings both listed; lowercasing uses the default locale.
        String low = text.toLowerCase();
        return low.equals("destaques")
                || low.equals("lançamentos") || low.equals("lancamentos")
                || low.equals("estilos musicais")
                || low.equals("sertanejo") || low.equals("funk") || low.equals("gospel")
                || low.equals("forró") || low.equals("forro") || low.equals("pagode")
                || low.equals("rock") || low.equals("pop")
                || low.equals("eletrônica") || low.equals("eletronica");
    }

    private static void styleListenButton(View root, float d) {
        TextView listen = findListen(root);
        if (listen == null) return;
        String label = listen.getText() == null ? "" : listen.getText().toString();
        // A button found through the ASSISTIR AGORA text lacks OUVIR, so its label is replaced;
        // one that already has OUVIR keeps its text.
        if (!label.contains("OUVIR")) {
            listen.setText("▶  OUVIR AGORA");
        }
        GradientDrawable pill = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF2F6BFF, 0xFF7A3CFF});
        pill.setCornerRadius(22f * d);
        listen.setBackground(pill);
        listen.setTextColor(0xFFFFFFFF);
        int pv = Math.round(10f * d);
        // At d = 2 the pill gets 32 px side padding and 20 px vertical padding.
        int ph = Math.round(16f * d);
        listen.setPadding(ph, pv, ph, pv);
    }

    private static TextView findListen(View v) {
        // Depth-first pre-order search that returns the first TextView whose text contains either
        // marker, or null when none exists.
        if (v instanceof TextView) {
            CharSequence txt = ((TextView) v).getText();
            if (txt != null) {
                String s = txt.toString();
                if (s.contains("OUVIR") || s.contains("ASSISTIR AGORA")) return (TextView) v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findListen(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private static ScrollView findScroll(View v) {
        // Depth-first search that returns the first ScrollView met, including v itself.
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ScrollView s = findScroll(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}
