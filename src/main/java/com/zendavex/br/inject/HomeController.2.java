package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * All state is held in static fields. A new build replaces the references, so only the latest
 * dashboard is tracked.
 */
public final class HomeController {
    // Guard contra onLayoutChange re-entrante enquanto a fileira de canais esta sendo populada.
    private static boolean channelRowBinding = false;
    /**
     * Volatile because it is read inside the strip's layout listener, which may see a value
     * written elsewhere.
     */
    private static volatile boolean bootStripSettling;
    private static int homeStripMode = 0;
    private static String selectedLiveCategoryId = null;
    private static String selectedLiveCategoryName = null;

    private static FrameLayout livePreviewHost;
    private static TextView liveBadge;
    private static TextView liveChannelName;
    private static FrameLayout livePreviewFrame;
    private static LinearLayout contentColumn;

    // Layout com strip de canais embutida abaixo do preview
    private static LinearLayout moviesGrid;
    private static View moviesVerTodos;
    private static LinearLayout historyLiveRow;
    private static HorizontalScrollView channelsHsv;
    private static LinearLayout channelsRow;
    private static View channelsVerTodos;
    private static TextView channelsSectionTitle;
    
    // Tamanho do preview calculado no build e reajustado pelo listener de layout.
    private static int fixedPreviewW = 0;
    private static int fixedPreviewH = 0;

    /**
     * Layout 3 partes (sem sobreposicao):
     *   PARTE 1 esquerda (58% largura): preview top em 16:9
     *   PARTE 3 direita (restante): painel de cards
     *   PARTE 2 embaixo: historyLiveRow
     */
    private static void buildDashboard(final Activity activity, final float dens) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        int topBarH = Math.round(56f * dens);
        int horizontalPadding = Math.round(14f * dens);
        int sidePadding = Math.round(16f * dens);
        int edgePadding = Math.round(4f * dens);
        int bottomInset = Math.round(8f * dens);
        int channelsMargin = Math.round(2f * dens);
        // contentW never drops below 320 px, and avail never drops below 280dp, even on very small
        // screens.
        int contentW = Math.max(320, w - horizontalPadding - sidePadding);
        int avail = Math.max(
                Math.round(280f * dens),
                h - topBarH - edgePadding - bottomInset
        );

        // Altura maxima do preview: o que sobra depois da fileira inferior.
        int tileTargetH = Math.round(78f * dens);
        // The row height is the tile height plus vertical room. At 2x density that is 156 + 32 +
        // 12 = 200 px.
        int channelsRowH = tileTargetH + Math.round(16f * dens) + Math.round(6f * dens);
        int previewCapH = Math.max(Math.round(160f * dens), avail - (channelsRowH + 0 + channelsMargin));

        // Preview ocupa 58% da largura; filmes recebem o restante.
        int leftTargetW = Math.round(contentW * 0.58f);
        int previewH = Math.round(leftTargetW * 9f / 16f);
        int previewW = leftTargetW;
        // If the height cap wins, the width is derived back from the height so the preview stays
        // 16:9.
        if (previewH > previewCapH) {
            previewH = previewCapH;
            previewW = Math.round(previewH * 16f / 9f);
        }
        // Limite de largura: deixa pelo menos 140dp (mais o espacamento) para a
        // coluna da direita.
        int minRightLane = Math.round(140f * dens);
        // The 180dp floor takes priority over the right lane, so on a narrow screen the lane can
        // get less than 140dp.
        if (previewW > contentW - minRightLane - horizontalPadding) {
            previewW = Math.max(Math.round(180f * dens), contentW - minRightLane - horizontalPadding);
            previewH = Math.round(previewW * 9f / 16f);
            if (previewH > previewCapH) {
                previewH = previewCapH;
                previewW = Math.round(previewH * 16f / 9f);
            }
        }
        // Guarda o tamanho calculado; o listener de layout pode reajusta-lo.
        fixedPreviewW = previewW;
        fixedPreviewH = previewH;

        // Container compacto. Largura calculada acima garante o preview 16:9;
        // os cards ao lado usam a altura do preview.
        LinearLayout mainRowCon = new LinearLayout(activity);
        mainRowCon.setOrientation(LinearLayout.HORIZONTAL);
        mainRowCon.setGravity(Gravity.TOP);
        // Clipping is turned off so focus borders drawn outside child bounds stay visible. Any
        // failure here is ignored.
        try { mainRowCon.setClipChildren(false); mainRowCon.setClipToPadding(false); } catch (Throwable ig) {}
        LinearLayout.LayoutParams mrlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, previewH);
        contentColumn.addView(mainRowCon, mrlp);

        // PARTE 1 esquerda — preview top com tamanho calculado acima
        FrameLayout leftCol = new FrameLayout(activity);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                previewW, previewH);
        llp.rightMargin = horizontalPadding;
        mainRowCon.addView(leftCol, llp);

        livePreviewHost = leftCol;

        livePreviewHost.setFocusable(true);
        // The host takes focus only in non-touch (D-pad) mode. Because descendants are blocked,
        // clicks and keys always reach the host rather than the inner frame.
        livePreviewHost.setFocusableInTouchMode(false);
        livePreviewHost.setClickable(true);
        // Bloqueia foco nos descendentes; o host recebe o foco.
        livePreviewHost.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        livePreviewHost.setMinimumWidth(previewW);
        livePreviewHost.setMinimumHeight(previewH);
        // Aplica a moldura unificada do preview.
        try { LivePreviewMoldura.apply(livePreviewHost, dens, false); } catch (Throwable ig) {}
        try {
            // Reforço: garante padding = espessura da borda.
            int sw = LivePreviewMoldura.strokePx(dens);
            // The padding equals the value of LivePreviewMoldura.strokePx, so the inner frame sits
            // inside the frame border instead of under it.
            livePreviewHost.setPadding(sw, sw, sw, sw);
            livePreviewHost.setClipToPadding(false);
            livePreviewHost.setClipChildren(false);
        } catch (Throwable ig) {}
        // Click (ou tecla central) abre o canal em tela cheia.
        final View.OnClickListener openFocusedLiveChannel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreenFromPreview(activity);
            }
        };
        livePreviewHost.setOnClickListener(openFocusedLiveChannel);
        livePreviewHost.setOnFocusChangeListener(previewMolduraFocus(dens));
        // The key listener receives the same click action, so the center key and a click open the
        // same channel.
        livePreviewHost.setOnKeyListener(homeCardKeyListener(activity, openFocusedLiveChannel));

        // Image frame do preview, dentro de moldura PADDED (nao colada).
        livePreviewFrame = new FrameLayout(activity);
        livePreviewFrame.setTag("xplay_home_preview");
        livePreviewFrame.setFocusable(false);
        livePreviewFrame.setClickable(false);
        livePreviewFrame.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // The minimum size is the preview minus the stroke on both sides, never less than 1 px.
        livePreviewFrame.setMinimumWidth(Math.max(1, previewW - (LivePreviewMoldura.strokePx(dens) * 2)));
        livePreviewFrame.setMinimumHeight(Math.max(1, previewH - (LivePreviewMoldura.strokePx(dens) * 2)));
        GradientDrawable ifBg = new GradientDrawable();
        ifBg.setColor(Color.BLACK);
        // Cantos internos menores que a moldura (raio - espessura da borda)
        final float innerRadius = Math.max(0f, LivePreviewMoldura.radiusPx(dens) - LivePreviewMoldura.strokePx(dens));
        ifBg.setCornerRadius(innerRadius);
        livePreviewFrame.setBackground(ifBg);
        try {
            livePreviewFrame.setClipToOutline(true);
            livePreviewFrame.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    // The outline is computed from the view's current size, so it follows later
                    // resizes made by the layout listener.
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), innerRadius);
                }
            });
        } catch (Throwable ig) {}
        View liveAnchor = new View(activity);
        liveAnchor.setTag("xplay_home_preview_anchor");
        liveAnchor.setFocusable(false);
        liveAnchor.setClickable(false);
        liveAnchor.setBackgroundColor(Color.BLACK);
        livePreviewFrame.addView(liveAnchor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        leftCol.addView(livePreviewFrame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Badge AO VIVO (top-left)
        liveBadge = new TextView(activity);
        liveBadge.setText("AO VIVO");
        liveBadge.setTextColor(Color.WHITE);
        liveBadge.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
        liveBadge.setTypeface(Typeface.DEFAULT_BOLD);
        liveBadge.setFocusable(false); liveBadge.setClickable(false);
        liveBadge.setPadding(Math.round(10f * dens), Math.round(4f * dens),
                Math.round(10f * dens), Math.round(4f * dens));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE53935);
        bg.setCornerRadius(6f * dens);
        liveBadge.setBackground(bg);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.START;
        blp.leftMargin = Math.round(12f * dens);
        blp.topMargin = Math.round(12f * dens);
        leftCol.addView(liveBadge, blp);

        // Nome do canal AO VIVO (sobre o player, embaixo-esquerda)
        liveChannelName = new TextView(activity);
        liveChannelName.setText("");
        liveChannelName.setTextColor(Color.WHITE);
        liveChannelName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        liveChannelName.setTypeface(Typeface.DEFAULT_BOLD);
        liveChannelName.setMaxLines(1);
        liveChannelName.setFocusable(false);
        liveChannelName.setClickable(false);
        liveChannelName.setShadowLayer(4f * dens, 0f, 1f * dens, 0xCC000000);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.BOTTOM | Gravity.START;
        clp.leftMargin = Math.round(14f * dens);
        clp.rightMargin = Math.round(14f * dens);
        clp.bottomMargin = Math.round(12f * dens);
        leftCol.addView(liveChannelName, clp);

        // Reajusta o preview ao tamanho real da linha, mantendo 16:9 e espaco
        // para a coluna de filmes.
        mainRowCon.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Runs on every layout pass of the main row, so it must settle. The preview keeps 16:9
            // and is capped both by the row height and by the width left after the right lane.
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                  int ol, int ot, int orr, int ob) {
                if (livePreviewHost == null) return;
                int h = b - t; int ww = r - l;
                // Very small bounds during early layout passes are ignored so the preview is not
                // shrunk to them.
                if (h < 32 || ww < 64) return;
                // Before the first pass sets them, fixedPreviewH may be 0; the row height is then
                // used as the reference.
                int refH = (fixedPreviewH > 0) ? fixedPreviewH : h;
                int useH = Math.min(refH, h);
                int useW = Math.round(useH * 16f / 9f);
                // Example at 2x density with a row 1860 px wide: maxW = 1860 - 280 - 28 = 1552.
                // The 160dp floor applies only on very narrow rows.
                int maxW = Math.max(Math.round(160f * dens), ww - minRightLane - horizontalPadding);
                if (useW > maxW) {
                    useW = maxW;
                    useH = Math.round(useW * 9f / 16f);
                    // Rounding back from the width can overshoot the row height by a pixel, so the
                    // height is clamped again.
                    if (useH > h) useH = h;
                }
                ViewGroup.LayoutParams lp = livePreviewHost.getLayoutParams();
                if (lp == null) return;
                // Layout params are set only when the size really changes. Each setLayoutParams
                // causes another layout pass, which then finds no change and stops.
                boolean sizeChanged = (lp.width != useW || lp.height != useH);
                if (sizeChanged) {
                    lp.width = useW;
                    lp.height = useH;
                    livePreviewHost.setLayoutParams(lp);
                }
                // Captura o tamanho FINAL no estado campo pro resto do layout casar
                fixedPreviewW = useW;
                fixedPreviewH = useH;
                // Splitter: movies column herda a altura real do preview
                try {
                    // The movies column is whatever view directly holds moviesGrid. Its height
                    // follows the preview so both sides of the row line up.
                    if (moviesGrid != null && moviesGrid.getParent() instanceof View) {
                        View movCol = (View) moviesGrid.getParent();
                        ViewGroup.LayoutParams movLp = movCol.getLayoutParams();
                        if (movLp != null && movLp.height != useH) {
                            movLp.height = useH;
                            movCol.setLayoutParams(movLp);
                        }
                    }
                } catch (Throwable ig) {}
                // Cards herdam altura real do preview.
                if (sizeChanged) {
                    try { applyHomeStreamCardHeights(dens); } catch (Throwable ig) {}
                }
            }
        });

        // Coluna direita - Filmes. Largura por peso; altura casa com o preview.
        LinearLayout leftColumn = new LinearLayout(activity);
        leftColumn.setOrientation(LinearLayout.VERTICAL);
        leftColumn.setGravity(Gravity.FILL);
        try { leftColumn.setClipChildren(false); leftColumn.setClipToPadding(false); } catch (Throwable ig) {}
        LinearLayout.LayoutParams llcolLlp = new LinearLayout.LayoutParams(
                0, previewH, 1f);
        mainRowCon.addView(leftColumn, llcolLlp);

        moviesVerTodos = null;

        moviesGrid = new LinearLayout(activity);
        moviesGrid.setOrientation(LinearLayout.VERTICAL);
        moviesGrid.setGravity(Gravity.FILL);
        // Children split the column against a total weight of 2; for example, two children of
        // weight 1 each get half.
        moviesGrid.setWeightSum(2f);
        moviesGrid.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        try { moviesGrid.setClipChildren(false); moviesGrid.setClipToPadding(false); } catch (Throwable ig) {}
        leftColumn.addView(moviesGrid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // PARTE 2 historyLiveRow (strip horizontal com scroll)
        channelsSectionTitle = null;
        channelsVerTodos = null;
        homeStripMode = 0;
        selectedLiveCategoryId = null;
        selectedLiveCategoryName = null;

        HorizontalScrollView hsv = new HorizontalScrollView(activity);
        channelsHsv = hsv;
        hsv.setHorizontalScrollBarEnabled(false);
        // The row keeps its own content width instead of stretching to the viewport, so it can
        // scroll.
        hsv.setFillViewport(false);
        hsv.setClipToPadding(false);
        try { hsv.setClipChildren(false); } catch (Throwable ig) {}
        hsv.setFocusable(false);
        hsv.setFocusableInTouchMode(false);
        hsv.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        hsv.setPadding(0, Math.round(2f * dens), 0, Math.round(2f * dens));
        hsv.setMinimumHeight(channelsRowH);

        channelsRow = new LinearLayout(activity);
        channelsRow.setOrientation(LinearLayout.HORIZONTAL);
        channelsRow.setGravity(Gravity.CENTER_VERTICAL);
        channelsRow.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        channelsRow.setMinimumHeight(channelsRowH);
        try { channelsRow.setClipChildren(false); channelsRow.setClipToPadding(false); } catch (Throwable ig) {}
        historyLiveRow = channelsRow;
        hsv.addView(channelsRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Spacers com peso centralizam a fileira verticalmente.
        View topSpacer = new View(activity);
        topSpacer.setFocusable(false);
        topSpacer.setClickable(false);
        contentColumn.addView(topSpacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout.LayoutParams hsvLlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                channelsRowH);
        hsvLlp.topMargin = channelsMargin;
        hsvLlp.bottomMargin = channelsMargin;
        contentColumn.addView(hsv, hsvLlp);

        View bottomSpacer = new View(activity);
        bottomSpacer.setFocusable(false);
        bottomSpacer.setClickable(false);
        contentColumn.addView(bottomSpacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Quando a largura do strip muda, repovoa se ainda nao ha tiles reais
        // ou reajusta a largura dos tiles existentes.
        hsv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // The strip is rebuilt when it has no real tiles yet. If the width changed, the
            // existing tiles are only resized. If the width is unchanged and real tiles exist,
            // nothing happens.
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                  int ol, int ot, int orr, int ob) {
                int hsvW = r - l;
                if (hsvW < 64) return;
                if (activity == null || activity.isFinishing()) return;
                // Skipped while the row is being filled or the boot strip is still settling.
                // Filling the row itself fires this listener again.
                if (channelRowBinding || bootStripSettling) return;
                if (hsvW == (orr - ol)) {
                    if (hasRealChannelTiles()) return;
                }
                try {
                    if (!hasRealChannelTiles()) {
                        refreshLiveHistoryRow(activity);
                    } else {
                        applyHomeStripTileWidths(dens);
                    }
                } catch (Throwable ig) {}
            }
        });
    }

    /**
     * Cria um botao "Ver Todos ›" pequeno e focavel que chama o listener
     * recebido ao clicar.
     */
    private static View buildVerTodos(final Activity activity, final float dens,
                                       final View.OnClickListener openLive) {
        TextView item = new TextView(activity);
        item.setText("Ver Todos \u203A");
        item.setTextColor(0xFF7EC8FF);
        item.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        item.setTypeface(Typeface.DEFAULT_BOLD);
        item.setFocusable(true);
        item.setClickable(true);
        item.setPadding(Math.round(10f * dens), Math.round(6f * dens),
                Math.round(10f * dens), Math.round(6f * dens));
        item.setOnClickListener(openLive);
        // Foco indica botao clicavel (fundo neon + cor branca)
        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(has ? Color.WHITE : 0xFF7EC8FF);
                }
                if (has) {
                    v.setBackground(FocusTheme.neonRounded(dens, 8f * dens));
                } else {
                    v.setBackground(null);
                }
            }
        });
        // The same action is wired to the center key as to a click.
        item.setOnKeyListener(clickOnCenter(openLive));
        return item;
    }

}
