/*
 * Scales the channel and category list rows, their titles and an exit dialog in proportion to the
 * screen, against a 1920x1080 reference, multiplied by a user grid scale from
 * InterfaceScaleManager. compute turns the screen size into a Metrics of pixel text sizes and view
 * dimensions. attach installs attach hooks on each list once, then calls refresh, which stores
 * Metrics in the static cached field, restyles the visible rows and titles and lets
 * CategoryDisplayName rewrite names. Rows attached later are styled by the hooks from cached, so
 * the hooks do nothing until refresh has stored it. Views are found by resource name at runtime,
 * and failures are swallowed so a missing view or method only skips that step.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Lista de canais/categorias com escala proporcional à resolução (alvo 1920x1080),
 * combinada com a escala de grelha escolhida pelo utilizador.
 * Tamanhos de texto em px reais.
 */
public final class ChannelGridScaler {

    private ChannelGridScaler() {}

    /**
     * Reference size. The scale factor is the smaller of width/1920 and height/1080, so the
     * tighter dimension decides.
     */
    private static final int REF_W = 1920;
    private static final int REF_H = 1080;

    /** #60A5FA — número do canal na grelha (azul mais claro). */
    public static final int CHANNEL_NUMBER_BLUE = 0xFF60A5FA;

    // Base dimensionada para FHD (1920x1080).
    private static final float NAME_PX_FHD = 28f;
    private static final float EPG_PX_FHD = 20f;
    private static final float NUMBER_PX_FHD = 22f;
    /** Categorias usam o mesmo tamanho dos canais. */
    private static final float CATEGORY_PX_FHD = NAME_PX_FHD;
    private static final float TITLE_PX_FHD = 26f;
    private static final float LOGO_PX_FHD = 36f;
    private static final float NUMBER_W_PX_FHD = 34f;
    private static final float HISTORY_PX_FHD = 18f;
    /**
     * Minimum row height. Like the logo, number width and history icon sizes, it is rounded to an
     * int and given a floor in compute, while text sizes stay float.
     */
    private static final float ROW_MIN_H_FHD = 56f;

    /**
     * Pixel values for one scale. Text sizes are used with COMPLEX_UNIT_PX, so they must not be
     * treated as sp; scale keeps the combined factor so applyExitDialog can size its own
     * constants.
     */
    public static final class Metrics {
        public float namePx;
        public float epgPx;
        public float numberPx;
        public float categoryPx;
        public float titlePx;
        public int logoPx;
        public int numberWidthPx;
        public int historyPx;
        public int rowMinHeightPx;
        public float scale;
    }

    /**
     * Last Metrics computed by refresh, shared through the static field by every activity and read
     * by the hooks, reapplyVisible and styleCategoryRow; null until the first refresh.
     */
    private static Metrics cached;

    /**
     * Hooks are installed before refresh; a hook only acts once cached is non-null, which refresh
     * sets unless compute throws. Any exception ends attach silently.
     */
    public static void attach(final Activity activity) {
        if (activity == null) return;
        try {
            ensureHooks(activity);
            refresh(activity);
            // Nomes de canais/categorias podem chegar depois do attach — reaplica-os em seguida.
            scheduleNameRefresh(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs CategoryDisplayName.refreshActivity twice, once on the next pass of the main loop and
     * once 400 ms later, each call guarded on its own so one failure does not stop the other.
     */
    private static void scheduleNameRefresh(final Activity activity) {
        if (activity == null) return;
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    CategoryDisplayName.refreshActivity(activity);
                } catch (Throwable ignored) {
                }
            }
        });
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    CategoryDisplayName.refreshActivity(activity);
                } catch (Throwable ignored) {
                }
            }
        }, 400L);
    }

    /** Recalcula escala com o user scale atual e reaplica a todas as linhas visíveis. */
    public static void refresh(final Activity activity) {
        // Recomputing here is what makes a changed user grid scale take effect. requestLayout at
        // the end makes the lists measure again after row sizes and layout params were changed.
        if (activity == null) return;
        try {
            cached = compute(activity);
            applyTitles(activity, cached);
            reapplyVisible(activity, "channelList", true);
            reapplyVisible(activity, "categoryList", false);
            CategoryDisplayName.syncCategoriesFromActivity(activity);
            CategoryDisplayName.refreshActivity(activity);
            View channelList = findActivity(activity, "channelList");
            if (channelList != null) channelList.requestLayout();
            View categoryList = findActivity(activity, "categoryList");
            if (categoryList != null) categoryList.requestLayout();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Both calls are idempotent, because hookListOnce marks each list with a tag and returns early
     * when the mark is present.
     */
    private static void ensureHooks(Activity activity) {
        hookListOnce(activity, "channelList", true);
        hookListOnce(activity, "categoryList", false);
    }

    /** Reaplica escala às linhas já criadas e notifica o adapter. */
    private static void reapplyVisible(final Activity activity, final String idName, final boolean channelRow) {
        // Falls back to a fresh compute when cached is null; in refresh, cached has just been set.
        Metrics m = cached != null ? cached : compute(activity);
        View list = findActivity(activity, idName);
        if (!(list instanceof ViewGroup)) {
            return;
        }
        final ViewGroup vg = (ViewGroup) list;
        final Metrics mm = m;
        // Children are styled at once, then the adapter is notified. The same styling runs again
        // after the next main-loop pass and after 120 ms, so rows rebound after the notify are
        // styled again.
        applyVisibleChildren(vg, mm, channelRow);
        try {
            // getAdapter and notifyDataSetChanged are looked up on the runtime classes, so any
            // list whose adapter exposes a public notifyDataSetChanged is notified; otherwise this
            // step is skipped.
            Object adapter = list.getClass().getMethod("getAdapter").invoke(list);
            if (adapter != null) {
                adapter.getClass().getMethod("notifyDataSetChanged").invoke(adapter);
            }
        } catch (Throwable ignored) {
        }
        list.post(new Runnable() {
            @Override
            public void run() {
                applyVisibleChildren(vg, mm, channelRow);
            }
        });
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyVisibleChildren(vg, mm, channelRow);
            }
        }, 120L);
    }

    /**
     * Only direct children are visited, which for a recycling list are the row item views.
     */
    private static void applyVisibleChildren(ViewGroup vg, Metrics m, boolean channelRow) {
        if (vg == null || m == null) {
            return;
        }
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (channelRow) {
                applyChannelRow(child, m);
            } else {
                applyCategoryRow(child, m);
            }
        }
    }

    /** Aplica o estilo a uma linha de categoria e agenda a ligação de foco para cima. */
    public static void styleCategoryRow(View holder) {
        // Single-row entry point. When cached is null it computes Metrics for this row without
        // storing them, and it returns without styling if that compute throws.
        if (holder == null) return;
        Metrics m = cached;
        if (m == null) {
            try {
                m = compute(holder.getContext());
            } catch (Throwable ignored) {
                return;
            }
        }
        applyCategoryRow(holder, m);
        scheduleRedirectUpToTvTab(holder);
    }

    /**
     * Example: a 1280x720 screen gives k = min(0.667, 0.667), clamped to 0.70. With user scale 1,
     * namePx is 19.6, logoPx round(25.2)=25, numberWidthPx round(23.8)=24, historyPx
     * round(12.6)=13, and rowMinHeightPx round(39.2)=39, which the floor raises to 40.
     */
    public static Metrics compute(Context ctx) {
        int[] wh = readScreenPx(ctx);
        // With a 2560x1080 screen, min(1.333, 1.0) gives 1.0, so the height limits the scale.
        float k = Math.min(wh[0] / (float) REF_W, wh[1] / (float) REF_H);
        if (k <= 0f || Float.isNaN(k) || Float.isInfinite(k)) {
            k = 1f;
        }
        // The clamp to 0.70–1.6 applies before the user scale, so the final s can leave that range
        // (a 3840x2160 screen clamps to 1.6 before the user factor).
        k = Math.max(0.70f, Math.min(1.6f, k));
        float user = 1f;
        try {
            // The user scale stays 1 if the lookup throws; its value is not clamped here.
            user = InterfaceScaleManager.getGridUserScale(ctx);
        } catch (Throwable ignored) {
        }
        final float s = k * user;

        Metrics m = new Metrics();
        m.scale = s;
        m.namePx = NAME_PX_FHD * s;
        m.epgPx = EPG_PX_FHD * s;
        m.numberPx = NUMBER_PX_FHD * s;
        m.categoryPx = CATEGORY_PX_FHD * s;
        m.titlePx = TITLE_PX_FHD * s;
        // Floors keep icons and rows usable at small scales: logo at least 20 px, number column
        // 22, history icon 12, row height 40.
        m.logoPx = Math.max(20, Math.round(LOGO_PX_FHD * s));
        m.numberWidthPx = Math.max(22, Math.round(NUMBER_W_PX_FHD * s));
        m.historyPx = Math.max(12, Math.round(HISTORY_PX_FHD * s));
        m.rowMinHeightPx = Math.max(40, Math.round(ROW_MIN_H_FHD * s));
        return m;
    }

    /**
     * Called by the attach hooks, reapplyVisible and refresh, so it may run many times on the same
     * row; every step sets absolute values. Subviews missing from the row are skipped.
     */
    public static void applyChannelRow(View holder, Metrics m) {
        if (holder == null || m == null) return;

        // Garante um id para a linha; o foco à direita fica na própria linha.
        if (holder.getId() == View.NO_ID) {
            // generateViewId gives the row an id so its right focus can point to itself, which
            // keeps a right key press on the same row.
            try {
                holder.setId(View.generateViewId());
            } catch (Throwable ignored) {
            }
        }
        // If assigning the id failed, the focus link is left unchanged.
        if (holder.getId() != View.NO_ID) {
            holder.setNextFocusRightId(holder.getId());
        }
        holder.setMinimumHeight(m.rowMinHeightPx);

        // Estilo de item sem foco e padding uniforme da linha.
        if (!holder.isFocused()) {
            // Only unfocused rows get the resting style, so restyling does not replace the focus
            // look of the row that holds focus.
            try {
                FocusTheme.applyListItem(holder, false, 0f, FocusTheme.Role.CHANNEL);
            } catch (Throwable ignored) {
            }
        }
        try {
            // Padding is 12 dp by 8 dp converted with density, independent of the grid scale;
            // density 2.0 gives 24 px by 16 px.
            float d = holder.getResources().getDisplayMetrics().density;
            int padH = Math.round(12f * d);
            int padV = Math.round(8f * d);
            holder.setPadding(padH, padV, padH, padV);
            if (holder instanceof ViewGroup) {
                ((ViewGroup) holder).setClipToPadding(false);
            }
        } catch (Throwable ignored) {
        }

        // The channel number gets a fixed width, numberWidthPx, so numbers take the same space on
        // every row.
        TextView num = find(holder, "txtChannelNumber");
        if (num != null) {
            num.setTextSize(TypedValue.COMPLEX_UNIT_PX, m.numberPx);
            try {
                num.setTextColor(CHANNEL_NUMBER_BLUE);
            } catch (Throwable ignored) {
            }
            ViewGroup.LayoutParams lp = num.getLayoutParams();
            if (lp != null) {
                lp.width = m.numberWidthPx;
                num.setLayoutParams(lp);
            }
        }

        // The logo becomes a logoPx square; FIT_CENTER keeps the image's aspect ratio inside it.
        ImageView logo = find(holder, "imgChannelLogo");
        if (logo != null) {
            ViewGroup.LayoutParams lp = logo.getLayoutParams();
            if (lp != null) {
                lp.width = m.logoPx;
                lp.height = m.logoPx;
                logo.setLayoutParams(lp);
            }
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setAdjustViewBounds(true);
        }

        TextView name = find(holder, "txtChannelName");
        if (name != null) {
            // The name text may be rewritten by CategoryDisplayName before it is sized; it shows
            // at most two lines and ends with an ellipsis.
            CategoryDisplayName.applyChannel(name);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, m.namePx);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
        }

        TextView epg = find(holder, "txtChannelEpg");
        if (epg != null) {
            epg.setTextSize(TypedValue.COMPLEX_UNIT_PX, m.epgPx);
            epg.setMaxLines(1);
        }

        // The history icon becomes a historyPx square.
        ImageView hist = find(holder, "imgHistory");
        if (hist != null) {
            ViewGroup.LayoutParams lp = hist.getLayoutParams();
            if (lp != null) {
                lp.width = m.historyPx;
                lp.height = m.historyPx;
                hist.setLayoutParams(lp);
            }
        }

        // Reaplica a ligação de foco para cima a cada estilo da linha.
        scheduleRedirectUpToTvTab(holder);
    }

    /**
     * Agenda o redirecionamento do foco para cima: de #btnCanais para a vista com tag
     * xplay_btn_inicio.
     */
    private static void scheduleRedirectUpToTvTab(final View row) {
        // Posting runs the redirect after the current main-loop pass; if posting throws, the
        // redirect runs at once instead.
        if (row == null) return;
        try {
            row.post(new Runnable() {
                @Override
                public void run() {
                    redirectUpFocusToTvTab(row);
                }
            });
        } catch (Throwable ignored) {
            redirectUpFocusToTvTab(row);
        }
    }

    /**
     * Unwraps the ContextWrapper chain until it reaches an Activity, because a view's context may
     * wrap one; it returns if none is found.
     */
    private static void redirectUpFocusToTvTab(View row) {
        if (row == null) return;
        try {
            android.content.Context c = row.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (!(c instanceof Activity)) return;
            Activity activity = (Activity) c;
            int tabCanais = activity.getResources().getIdentifier("btnCanais", "id",
                    activity.getPackageName());
            int currentUp = row.getNextFocusUpId();
            // An identifier of 0 means no btnCanais id exists. The up focus is only changed when
            // it currently points to that id.
            if (tabCanais == 0 || currentUp != tabCanais) {
                // Só corrige quando o foco para cima aponta para #btnCanais.
                return;
            }
            // The target is found by tag in the whole window. It is given an id if it has none,
            // since focus links need an id.
            View tabCanaisView = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_inicio");
            if (tabCanaisView == null) return;
            if (tabCanaisView.getId() == View.NO_ID) {
                try {
                    tabCanaisView.setId(View.generateViewId());
                } catch (Throwable ignored) {
                }
            }
            if (tabCanaisView.getId() != View.NO_ID) {
                row.setNextFocusUpId(tabCanaisView.getId());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Category rows are compact: 10 dp by 4 dp padding, no minimum height and 2 dp top and bottom
     * margins. With density 1.5 that is 15 px by 6 px padding and 3 px margins.
     */
    public static void applyCategoryRow(View holder, Metrics m) {
        if (holder == null || m == null) return;
        // cd stays 1 if the resources lookup throws; it is only used by the last fallback text
        // size.
        float cd = 1f;
        try {
            cd = holder.getResources().getDisplayMetrics().density;
            int padH = Math.round(10f * cd);
            int padV = Math.round(4f * cd);
            holder.setPadding(padH, padV, padH, padV);
            holder.setMinimumHeight(0);
            if (holder instanceof ViewGroup) {
                ((ViewGroup) holder).setClipToPadding(false);
            }
            ViewGroup.LayoutParams rlp = holder.getLayoutParams();
            if (rlp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rlp;
                int vm = Math.round(2f * cd);
                mlp.topMargin = vm;
                mlp.bottomMargin = vm;
                holder.setLayoutParams(mlp);
            }
        } catch (Throwable ignored) {
        }

        TextView cat = find(holder, "txtCategory");
        if (cat != null) {
            // Mesmo tamanho da lista de canais.
            CategoryDisplayName.applyCategory(cat);
            // compute sets both categoryPx and namePx to 28 times s, so the fallback of 14 px per
            // density unit is reached only when the scale is zero or negative.
            cat.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    m.categoryPx > 0f ? m.categoryPx
                            : (m.namePx > 0f ? m.namePx : 14f * cd));
            cat.setMaxLines(2);
            cat.setEllipsize(TextUtils.TruncateAt.END);
            try {
                cat.setIncludeFontPadding(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Tamanho do primeiro rótulo de texto dentro de #btnCanais, ou 0 se não houver. */
    private static float canaisLabelPx(View view) {
        // Returns the first positive text size among the direct TextView children of btnCanais. It
        // returns 0 when the activity, the tab or a label is absent, or when any exception occurs.
        try {
            Context c = view.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (!(c instanceof Activity)) return 0f;
            Activity activity = (Activity) c;
            int tabCanais = activity.getResources().getIdentifier("btnCanais", "id",
                    activity.getPackageName());
            View tab = tabCanais == 0 ? null : activity.findViewById(tabCanais);
            if (!(tab instanceof ViewGroup)) return 0f;
            ViewGroup vg = (ViewGroup) tab;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof TextView) {
                    float px = ((TextView) child).getTextSize();
                    if (px > 0f) return px;
                }
            }
        } catch (Throwable ignored) {
        }
        return 0f;
    }

    /** Dimensões do diálogo de saída em px de referência FHD. */
    private static final float EXIT_CARD_W_FHD = 380f;
    /**
     * Exit dialog sizes, each multiplied by the same scale as the lists and given its own floor in
     * applyExitDialog.
     */
    private static final float EXIT_PAD_FHD = 22f;
    private static final float EXIT_RADIUS_FHD = 10f;
    private static final float EXIT_MARGIN_FHD = 10f;
    private static final float EXIT_TITLE_PX_FHD = 26f;
    private static final float EXIT_BODY_PX_FHD = 20f;
    private static final float EXIT_DIVIDER_MARGIN_FHD = 12f;
    private static final float EXIT_GAP_FHD = 10f;
    private static final float EXIT_BTN_TEXT_PX_FHD = 20f;
    private static final float EXIT_BTN_H_FHD = 48f;
    private static final float EXIT_BTN_PAD_H_FHD = 12f;
    private static final float EXIT_BTN_PAD_V_FHD = 10f;

    /**
     * Uses a fresh compute, not cached, so it works before any list refresh. Button height
     * example: at s=1, btnPadV=10 and btnTextPx=20, so btnH = max(48, round(20+20+9)=49) = 49. At
     * s=0.7, btnPadV=7 and btnTextPx=max(13, 14)=14, so btnH = max(34, round(34.3)=34) = 34, and
     * cardW = max(260, 266) = 266.
     */
    public static void applyExitDialog(final Dialog dialog) {
        if (dialog == null) return;
        try {
            Context ctx = dialog.getContext();
            float s = compute(ctx).scale;
            int cardW = Math.max(260, Math.round(EXIT_CARD_W_FHD * s));
            int pad = Math.max(12, Math.round(EXIT_PAD_FHD * s));
            int btnPadH = Math.max(8, Math.round(EXIT_BTN_PAD_H_FHD * s));
            int btnPadV = Math.max(6, Math.round(EXIT_BTN_PAD_V_FHD * s));
            float bodyPx = EXIT_BODY_PX_FHD * s;
            float btnTextPx = Math.max(13f, EXIT_BTN_TEXT_PX_FHD * s);
            int btnH = Math.max(Math.round(EXIT_BTN_H_FHD * s),
                    Math.round((btnPadV * 2f) + btnTextPx + (btnTextPx * 0.45f)));
            int gap = Math.max(6, Math.round(EXIT_GAP_FHD * s));
            int bodyMargin = Math.max(6, Math.round(EXIT_MARGIN_FHD * s));
            int divM = Math.max(8, Math.round(EXIT_DIVIDER_MARGIN_FHD * s));
            float titlePx = EXIT_TITLE_PX_FHD * s;
            float radius = Math.max(6f, EXIT_RADIUS_FHD * s);

            TextView body = findDialog(dialog, "textViewDialog");
            Button yes = findDialog(dialog, "buttonYes");
            Button no = findDialog(dialog, "buttonNo");

            // The card is the parent of the body text, so nothing in the dialog is restyled when
            // textViewDialog is not found.
            if (body != null && body.getParent() instanceof ViewGroup) {
                ViewGroup rv = (ViewGroup) body.getParent();
                rv.setClipChildren(false);
                rv.setClipToPadding(false);

                ViewGroup.LayoutParams rlp = rv.getLayoutParams();
                if (rlp != null) {
                    rlp.width = cardW;
                    rv.setLayoutParams(rlp);
                }
                rv.setPadding(pad, pad, pad, pad);

                // Textos antes do corpo são o título.
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View c = rv.getChildAt(i);
                    if (c == body) break;
                    if (c instanceof TextView) ((TextView) c).setTextSize(TypedValue.COMPLEX_UNIT_PX, titlePx);
                }

                body.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyPx);
                ViewGroup.MarginLayoutParams blp = (body.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                        ? (ViewGroup.MarginLayoutParams) body.getLayoutParams() : null;
                if (blp != null) { blp.topMargin = bodyMargin; body.setLayoutParams(blp); }

                // Divisores (View simples) recebem margem vertical.
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View c = rv.getChildAt(i);
                    if (c == body) continue;
                    if (c instanceof TextView) continue;
                    if (c instanceof ViewGroup) { ((ViewGroup) c).setClipChildren(false); ((ViewGroup) c).setClipToPadding(false); }
                    ViewGroup.MarginLayoutParams lp = (c.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                            ? (ViewGroup.MarginLayoutParams) c.getLayoutParams() : null;
                    if (lp == null) continue;
                    if (c.getClass() == View.class) {
                        lp.topMargin = divM;
                        lp.bottomMargin = divM;
                        c.setLayoutParams(lp);
                    }
                }

                if (yes != null) fitExitButton(yes, ctx, btnTextPx, btnH, btnPadH, btnPadV, radius);
                // The no button gets a start margin of gap, which sets the space between it and
                // the yes button.
                if (no != null) {
                    ViewGroup.LayoutParams lp = no.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) lp).setMarginStart(gap);
                        no.setLayoutParams(lp);
                    }
                    fitExitButton(no, ctx, btnTextPx, btnH, btnPadH, btnPadV, radius);
                }
                rv.requestLayout();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Minimum sizes are cleared so the given height and padding alone decide the button size; the
     * text is kept to a single line.
     */
    private static void fitExitButton(Button btn, Context ctx, float textPx, int heightPx,
                                      int padXPx, int btnPadV, float radius) {
        if (btn == null) return;
        try {
            btn.setIncludeFontPadding(false);
            btn.setMinHeight(0);
            btn.setMinimumHeight(0);
            btn.setMinWidth(0);
            btn.setMinimumWidth(0);
            btn.setSingleLine(true);
            btn.setMaxLines(1);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(padXPx, btnPadV, padXPx, btnPadV);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
            ViewGroup.LayoutParams lp = btn.getLayoutParams();
            if (lp != null) {
                lp.height = heightPx;
                btn.setLayoutParams(lp);
            }
            try {
                // setInsetTop and setInsetBottom are looked up on the runtime button class and set
                // to 0 only if that class exposes them; otherwise this step is skipped.
                Method itm = btn.getClass().getMethod("setInsetTop", int.class);
                Method ibm = btn.getClass().getMethod("setInsetBottom", int.class);
                itm.invoke(btn, 0);
                ibm.invoke(btn, 0);
            } catch (Throwable ignored) {
            }
            styleExitButton(btn, ctx, radius);
        } catch (Throwable ignored) {
        }
    }

    private static void styleExitButton(Button btn, Context ctx, float radius) {
        if (btn == null) return;
        try {
            // Both background tints are cleared, including the support tint setter found by
            // reflection, so a tint does not recolor the custom background set below.
            btn.setTextColor(0xFFFFFFFF);
            btn.setAllCaps(false);
            btn.setBackgroundTintList(null);
            try {
                Method m = btn.getClass().getMethod("setSupportBackgroundTintList", ColorStateList.class);
                m.invoke(btn, (Object) null);
            } catch (Throwable ignored) {
            }

            float d = ctx.getResources().getDisplayMetrics().density;
            // Stroke width is the larger of density and radius/10, at least 1 px; density 2 with
            // radius 10 gives 2 px.
            int strokePx = Math.max(1, Math.round(Math.max(d, radius / 10f) * 1f));

            GradientDrawable normal = new GradientDrawable();
            normal.setCornerRadius(radius);
            normal.setColor(0xFF0D1B3A);
            normal.setStroke(strokePx, 0xFF1E3A6E);  // #1E3A6E

            GradientDrawable pressed = new GradientDrawable();
            pressed.setCornerRadius(radius);
            pressed.setColor(0xFF2563EB);

            // A StateListDrawable uses the first state that matches, so focused comes before
            // pressed and selected, and the empty state set must come last as the default.
            StateListDrawable sl = new StateListDrawable();
            sl.addState(new int[]{android.R.attr.state_focused}, FocusTheme.border(d, radius));
            sl.addState(new int[]{android.R.attr.state_pressed}, pressed);
            sl.addState(new int[]{android.R.attr.state_selected}, FocusTheme.border(d, radius));
            sl.addState(new int[]{}, normal);
            btn.setBackground(sl);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findDialog(Dialog dialog, String idName) {
        // Resolves the id name in the dialog's package. It returns null when the name is unknown
        // or no view has that id.
        int id = dialog.getContext().getResources().getIdentifier(idName, "id", dialog.getContext().getPackageName());
        if (id == 0) return null;
        return (T) dialog.findViewById(id);
    }

    /**
     * The pagination label reuses the EPG text size; the category title gets its display name from
     * CategoryDisplayName before it is sized.
     */
    private static void applyTitles(Activity activity, Metrics m) {
        TextView title = findActivity(activity, "txtCategoryTitle");
        if (title != null) {
            CategoryDisplayName.applyCategory(title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, m.titlePx);
        }
        TextView pag = findActivity(activity, "txtPagination");
        if (pag != null) {
            pag.setTextSize(TypedValue.COMPLEX_UNIT_PX, m.epgPx);
        }
    }

    /**
     * The marker tag replaces any tag the list already had, and the mark is what stops a second
     * hook from being added.
     */
    private static void hookListOnce(final Activity activity, final String idName, final boolean isChannelList) {
        final View list = findActivity(activity, idName);
        if (list == null) return;
        Object hooked = list.getTag();
        if ("cgs_hooked".equals(hooked)) return;
        list.setTag("cgs_hooked");

        try {
            // The RecyclerView listener interface is loaded by name and implemented with a dynamic
            // proxy, so this class does not need RecyclerView at compile time. Only
            // onChildViewAttachedToWindow acts, and it styles each newly attached row from cached.
            Class<?> listenerCls = Class.forName("androidx.recyclerview.widget.RecyclerView$OnChildAttachStateChangeListener");
            Object listener = Proxy.newProxyInstance(listenerCls.getClassLoader(), new Class<?>[]{listenerCls}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if ("onChildViewAttachedToWindow".equals(method.getName()) && args != null && args.length > 0 && args[0] instanceof View) {
                        Metrics m = cached;
                        if (m == null) return null;
                        if (isChannelList) {
                            applyChannelRow((View) args[0], m);
                        } else {
                            applyCategoryRow((View) args[0], m);
                        }
                    }
                    return null;
                }
            });
            list.getClass().getMethod("addOnChildAttachStateChangeListener", listenerCls).invoke(list, listener);
        } catch (Throwable ignored) {
            // If the class or the registration method is missing, the fallback restyles every
            // child on each layout change of the list.
            list.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    Metrics m = cached;
                    if (m == null || !(v instanceof ViewGroup)) return;
                    ViewGroup vg = (ViewGroup) v;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View ch = vg.getChildAt(i);
                        if (isChannelList) {
                            applyChannelRow(ch, m);
                        } else {
                            applyCategoryRow(ch, m);
                        }
                    }
                }
            });
        }
    }

    /**
     * Defaults to 1920x1080 if the WindowManager is null. On API 30 and later it reads the current
     * window bounds; before that, the display's real size. DisplayMetrics is used only when an
     * exception occurs, and the floor of 1 keeps the divisions in compute finite.
     */
    private static int[] readScreenPx(Context ctx) {
        int w = REF_W;
        int h = REF_H;
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    Rect b = wm.getCurrentWindowMetrics().getBounds();
                    w = b.width();
                    h = b.height();
                } else {
                    Display d = wm.getDefaultDisplay();
                    Point pt = new Point();
                    d.getRealSize(pt);
                    w = pt.x;
                    h = pt.y;
                }
            }
        } catch (Throwable ignored) {
            try {
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                w = dm.widthPixels;
                h = dm.heightPixels;
            } catch (Throwable ignored2) {
            }
        }
        return new int[]{Math.max(1, w), Math.max(1, h)};
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View parent, String idName) {
        // The name is resolved in the package of the parent's context; findViewById searches the
        // parent and its descendants.
        int id = parent.getResources().getIdentifier(idName, "id", parent.getContext().getPackageName());
        if (id == 0) return null;
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findActivity(Activity activity, String idName) {
        // Same lookup as find, but searching the whole activity view tree.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) return null;
        return (T) activity.findViewById(id);
    }
}
