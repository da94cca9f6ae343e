package com.zendavex.br.account;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;

/** View lookups for the account tests: by text, by type, in shown dialogs. */
final class Views {
    private Views() { }

    /** The clickable view holding the text (the text view or its nearest clickable parent). */
    static View withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (c != null && !c.isClickable()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
            return c != null ? c : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** All texts under v, one a line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The root of the showing dialog that has the text, or null. */
    static View dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && withText(d.getWindow().getDecorView(), text) != null) {
                return d.getWindow().getDecorView();
            }
        }
        return null;
    }
}
