/*
 * Puts a parental-control check between a click on a VOD category in the left column and the
 * catalogue actually switching to it. Clicks and list requests are wrapped in a VodCatRef and
 * passed to ParentalControlController, whose boolean result decides whether selection continues
 * immediately. proceedSelection performs the switch later, once it is allowed. The switch itself
 * reaches into VodCatalogController's private static fields and methods by reflection.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * PIN na categoria na coluna esquerda (Filmes / Series clássico).
 */
public final class VodParentalGate {

    private VodParentalGate() {
    }

    /** @return true = prosseguir seleção; false = PIN pendente */
    public static boolean onCategoryClick(Activity host, String catId, String catName, float dens) {
        // With no host there is nothing to gate, so selection proceeds.
        if (host == null) return true;
        return ParentalControlController.onCategorySelected(host, new VodCatRef(catId, catName, dens));
    }

    public static void proceedSelection(Activity host, VodCatRef ref) {
        if (host == null || ref == null) return;
        applyCategorySelection(host, ref.catId, ref.catName, ref.dens);
    }

    public static void proceedSelection(Activity host, String catId, String catName, float dens) {
        proceedSelection(host, new VodCatRef(catId, catName, dens));
    }

    public static boolean allowVodList(Activity host, String catId, String catName) {
        if (host == null) return true;
        // Passes a fixed density of 1f, whereas the click path carries the caller's value through
        // to row styling.
        return ParentalControlController.allowChannelList(host, new VodCatRef(catId, catName, 1f));
    }

    /**
     * Stores catId as the selected category and turns episode browsing off. It then restyles each
     * TextView row in the category column, marking it selected only where its tag's string form
     * equals catId. Finally it shows that category's posters. Any reflective failure, such as a
     * renamed member, is swallowed and stops the remaining steps without notice.
     */
    private static void applyCategorySelection(Activity host, String catId, String catName, float dens) {
        if (host == null || catId == null) return;
        try {
            Field selFld = VodCatalogController.class.getDeclaredField("selectedCatId");
            selFld.setAccessible(true);
            selFld.set(null, catId);
            Field epFld = VodCatalogController.class.getDeclaredField("episodeBrowse");
            epFld.setAccessible(true);
            epFld.setBoolean(null, false);
            Field colFld = VodCatalogController.class.getDeclaredField("catColumn");
            colFld.setAccessible(true);
            LinearLayout col = (LinearLayout) colFld.get(null);
            if (col != null) {
                Method styleCat = VodCatalogController.class.getDeclaredMethod(
                        "styleCatRow", TextView.class, float.class, boolean.class);
                styleCat.setAccessible(true);
                for (int i = 0; i < col.getChildCount(); i++) {
                    View row = col.getChildAt(i);
                    boolean sel = catId.equals(String.valueOf(row.getTag()));
                    if (row instanceof TextView) {
                        styleCat.invoke(null, (TextView) row, dens, sel);
                    }
                }
            }
            Method posters = VodCatalogController.class.getDeclaredMethod(
                    "showCategoryPosters", Activity.class, String.class, String.class);
            posters.setAccessible(true);
            posters.invoke(null, host, catId, catName);
        } catch (Throwable ignored) {
        }
    }
}
