/*
 * Stores a user-chosen channel-grid size mode in private SharedPreferences and builds a
 * four-option picker inside an existing side panel of the host activity. getMode feeds both
 * getGridUserScale, which maps the mode to a grid multiplier, and renderScalePanel, which marks
 * the current option. A click on an option runs setMode, ChannelGridScaler.refresh,
 * renderScalePanel and then focusModeOption, so the panel is rebuilt with updated markers and
 * focus returns to the chosen row. Panel views are looked up by resource name at runtime, and each
 * panel method returns quietly when those views are absent. Separately, wrap pins the font scale
 * and the cached scale to 1.0.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class InterfaceScaleManager {

    private static final String PREFS = "InterfaceScalePrefs";
    private static final String KEY_MODE = "interface_scale_mode";

    /**
     * Mode strings are stored as they are in preferences and also set as each option button's
     * content description, which focusModeOption matches against.
     */
    public static final String MODE_AUTO = "auto";
    public static final String MODE_COMPACT = "compact";
    public static final String MODE_NORMAL = "normal";
    public static final String MODE_LARGE = "large";

    private InterfaceScaleManager() {}

    /** Sem efeito. */
    public static void attach(Activity activity) {
        // no-op
    }

    /**
     * Fixa fontScale em 1.0 e a escala em cache em 1.0; não altera a densidade.
     */
    public static Context wrap(Context base) {
        // Null in gives null out, and any failure while building the new context returns base
        // unchanged.
        if (base == null) {
            return null;
        }
        try {
            // The cache is marked computed before the configuration copy, so getScale reports
            // cachedScale even when the copy below throws.
            cachedScale = 1f;
            computed = true;
            // Copies the current configuration instead of editing it in place, so only the
            // returned context sees fontScale 1.0 and its sp text sizes ignore the system
            // font-size setting.
            Configuration conf = new Configuration(base.getResources().getConfiguration());
            conf.fontScale = 1f;
            return base.createConfigurationContext(conf);
        } catch (Throwable ignored) {
            return base;
        }
    }

    /** Escala em cache, ou 1.0 se ainda não calculada. */
    public static float getScale() {
        // In this class cachedScale is only ever assigned 1f, so this returns 1.0 whether or not
        // computed is set.
        return computed ? cachedScale : 1f;
    }

    /** Multiplicador extra da grade escolhido pelo usuário (1.0 = automático/normal). */
    public static float getGridUserScale(Context ctx) {
        // Any stored value other than compact or large, including auto, an unknown string or the
        // auto default from a failed read, yields GRID_NORMAL; for example, large gives 1.22.
        String m = getMode(ctx);
        if (MODE_COMPACT.equals(m)) return GRID_COMPACT;
        if (MODE_LARGE.equals(m)) return GRID_LARGE;
        if (MODE_NORMAL.equals(m)) return GRID_NORMAL;
        return GRID_NORMAL;
    }

    public static String getMode(Context ctx) {
        try {
            // Reads through the application context, so every caller uses the same preference file
            // whatever context it passes; any exception, such as from a null ctx, falls back to
            // auto.
            SharedPreferences p = ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return p.getString(KEY_MODE, MODE_AUTO);
        } catch (Throwable t) {
            return MODE_AUTO;
        }
    }

    public static void setMode(Context ctx, String mode) {
        // apply writes asynchronously but updates the in-memory preferences at once, so the
        // getMode call made right after this in the click handler already sees the new mode.
        // Unlike getMode, failures here are not caught.
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_MODE, mode).apply();
        // Clears computed so getScale falls back to its default until wrap runs again.
        computed = false;
    }

    /**
     * Marks the buttons this class adds, so clearing and focusing act only on those children and
     * leave the panel's other views in place.
     */
    private static final String OPT_TAG = "ui_scale_opt";
    private static final float GRID_COMPACT = 0.82f;
    private static final float GRID_NORMAL = 1.00f;
    private static final float GRID_LARGE = 1.22f;

    private static float cachedScale = 1f;
    private static boolean computed;

    /** Marcador + texto; foco largo em toda a linha; grade reajusta após escolher. */
    public static void renderScalePanel(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // Removes earlier option buttons first, so a re-render after a click replaces the four
            // rows instead of appending four more.
            clearScalePanel(activity);
            // getIdentifier returns 0 when no view of that name exists, and a 0 id becomes a null
            // view below instead of a lookup.
            int tvTitle = activity.getResources().getIdentifier(
                    "txtSidePanelTitle", "id", activity.getPackageName());
            int tvBody = activity.getResources().getIdentifier(
                    "txtSidePanelBody", "id", activity.getPackageName());
            int imgQr = activity.getResources().getIdentifier(
                    "imgSidePanelQr", "id", activity.getPackageName());
            int btnAction = activity.getResources().getIdentifier(
                    "btnSidePanelAction", "id", activity.getPackageName());

            TextView title = tvTitle != 0 ? (TextView) activity.findViewById(tvTitle) : null;
            TextView body = tvBody != 0 ? (TextView) activity.findViewById(tvBody) : null;
            View qr = imgQr != 0 ? activity.findViewById(imgQr) : null;
            View action = btnAction != 0 ? activity.findViewById(btnAction) : null;
            if (title != null) {
                title.setText("Tamanho da Interface");
                title.setVisibility(View.VISIBLE);
            }
            if (body != null) {
                body.setText("Escolha o tamanho da grade de canais (nome, logo e EPG).");
                body.setVisibility(View.VISIBLE);
            }
            // The QR image and the action button are hidden while the scale options are shown.
            if (qr != null) {
                qr.setVisibility(View.GONE);
            }
            if (action != null) {
                action.setVisibility(View.GONE);
            }

            ViewGroup content = findPanelContent(activity);
            if (content == null) {
                return;
            }
            content.setVisibility(View.VISIBLE);
            float d = activity.getResources().getDisplayMetrics().density;
            // Row height is 40 dp in pixels: at density 2.0 this is Math.round(80.0) = 80 px, and
            // addPanelOption adds an 8 dp top margin, which is 16 px at the same density.
            int height = Math.round(40f * d);
            // Read once and passed to every option, so exactly one row is marked when the stored
            // value is one of the four modes, and no row otherwise.
            String current = getMode(activity);
            addPanelOption(activity, content, d, height, "Automático (Padrão)", MODE_AUTO, current);
            addPanelOption(activity, content, d, height, "Compacto", MODE_COMPACT, current);
            addPanelOption(activity, content, d, height, "Normal (Médio)", MODE_NORMAL, current);
            addPanelOption(activity, content, d, height, "Grande", MODE_LARGE, current);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null mode makes focusModeOption skip the description match and focus the first option row.
     */
    public static void focusScalePanel(Activity activity) {
        focusModeOption(activity, null);
    }

    /**
     * Foca a opção do modo escolhido (ou a primeira). Não recria o painel.
     */
    private static void focusModeOption(Activity activity, String mode) {
        if (activity == null) {
            return;
        }
        try {
            ViewGroup content = findPanelContent(activity);
            if (content == null) {
                return;
            }
            View first = null;
            // Scans children in layout order, keeping the first tagged option as a fallback and
            // returning at the first row whose content description equals mode.
            for (int i = 0; i < content.getChildCount(); i++) {
                View c = content.getChildAt(i);
                if (!OPT_TAG.equals(c.getTag())) {
                    continue;
                }
                if (first == null) {
                    first = c;
                }
                CharSequence desc = c.getContentDescription();
                if (mode != null && desc != null && mode.contentEquals(desc)) {
                    c.requestFocus();
                    return;
                }
            }
            if (first != null) {
                first.requestFocus();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Abre painel direto, sem AlertDialog. */
    public static void showScaleDialog(final Activity activity) {
        // Order matters: focus can only land on option rows after renderScalePanel has added them.
        renderScalePanel(activity);
        focusScalePanel(activity);
    }

    public static void clearScalePanel(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            ViewGroup content = findPanelContent(activity);
            if (content == null) {
                return;
            }
            // Walks backwards so that removing index i does not shift the children still to be
            // visited; untagged children are kept.
            for (int i = content.getChildCount() - 1; i >= 0; i--) {
                View c = content.getChildAt(i);
                if (OPT_TAG.equals(c.getTag())) {
                    content.removeViewAt(i);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static ViewGroup findPanelContent(Activity activity) {
        int id = activity.getResources().getIdentifier(
                "sideMenuPanelContent", "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        View v = activity.findViewById(id);
        // Returns null when the name is unknown, the view is not in the current layout, or it is
        // not a ViewGroup, and callers treat that as nothing to render.
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    private static void addPanelOption(final Activity activity, ViewGroup content, float d,
            int height, String label, final String mode, String current) {
        Button b = new Button(activity);
        b.setTag(OPT_TAG);
        b.setContentDescription(mode);
        b.setAllCaps(false);
        // Compares against the stored mode; with current set to compact, only the Compacto row
        // gets the filled marker and bold type.
        boolean selected = mode.equals(current);
        b.setText((selected ? "●  " : "○  ") + label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        b.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Also focusable in touch mode, so requestFocus works on touch devices and the focused
        // background shows there too.
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setBackground(focusButtonSelector(d, selected));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.topMargin = Math.round(8f * d);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persists first so that the refresh and re-render read the new mode; the
                // re-render removes this button, so focus is then set on the new row for the same
                // mode.
                setMode(activity, mode);
                ChannelGridScaler.refresh(activity);
                renderScalePanel(activity);
                focusModeOption(activity, mode);
                // Automatic is the default message, so a mode not matched below is reported as
                // automatic.
                String msg = "Grade: Automático";
                if (MODE_COMPACT.equals(mode)) {
                    msg = "Grade: Compacto";
                } else if (MODE_LARGE.equals(mode)) {
                    msg = "Grade: Grande";
                } else if (MODE_NORMAL.equals(mode)) {
                    msg = "Grade: Normal";
                }
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
        content.addView(b, lp);
    }

    /**
     * Builds the row background: a rounded two-color gradient while focused, and when idle either
     * a three-color gradient for the selected mode or a flat fill. The corner radius is 10 dp,
     * which is 20 px at density 2.0.
     */
    private static StateListDrawable focusButtonSelector(float d, boolean selected) {
        StateListDrawable sel = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(10f * d);
        focused.setColors(new int[] { 0xFF32D8FF, 0xFFFF4FD8 });
        focused.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        GradientDrawable idle = new GradientDrawable();
        idle.setCornerRadius(10f * d);
        if (selected) {
            idle.setColors(new int[] { 0xFF32D8FF, 0xFF7A4CFF, 0xFFFF4FD8 });
            idle.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        } else {
            idle.setColor(0xFF2F3136);
        }
        // The focused entry is added before the empty state set because StateListDrawable uses the
        // first matching entry and an empty set matches every state; in the reverse order the
        // focus look would never show.
        sel.addState(new int[] { android.R.attr.state_focused }, focused);
        sel.addState(new int[0], idle);
        return sel;
    }
}
