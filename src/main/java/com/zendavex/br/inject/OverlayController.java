package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavex.br.data.ChannelEpg;
import com.zendavex.br.data.EpgListing;
import com.zendavex.br.data.LiveStream;
import com.zendavex.br.data.Prefs;
import com.zendavex.br.ui.EpgFormatter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * On-screen display do fullscreen e roteador de teclas/Back da MainActivity. Outras classes
 * (JogosLivePlay, HomeController, OverlayEpgFill) alcançam INSTANCES, obtain e os membros de
 * instância por reflexão, pelo nome: não renomear.
 *
 * <p>No fullscreen ao vivo: OK abre o grid rápido (ou a barra, se o grid não abrir); esquerda,
 * direita e INFO mostram a barra; cima/baixo seguem para o zapping da MainActivity e a barra
 * aparece com o canal novo. Com a barra aberta, esquerda/direita movem o foco entre as ações e
 * OK aciona a ação focada.
 */
public final class OverlayController {
    private static final String TAG = "XPlayOverlay";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long HIDE_DELAY_MS = 6000L;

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

    private TextView txtChannel;
    private TextView txtNow;
    private TextView txtNext;
    private ProgressBar progress;
    private LinearLayout scheduleRows;
    private TextView scheduleTitle;
    /** Tecla cujo DOWN foi consumido aqui: o UP correspondente também é. */
    private int swallowUpKey = -1;
    private final Runnable hideRunnable = new Runnable() {
        @Override public void run() {
            if (!scheduleVisible) hide();
        }
    };

    private OverlayController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Chamado uma vez pela MainActivity depois do setup: cria o controlador e liga os módulos
     * que a tela principal espera rodando (cabeçalho, escala, preview, watchdog, reconexão,
     * parental, pedidos e a UI adiada). Cada um tem seu try, um erro não impede os outros.
     */
    public static void attach(Activity activity) {
        if (activity == null) return;
        obtain(activity);
        try { VodCatalogController.attach(activity); } catch (Throwable t) { Log.w(TAG, "vod attach", t); }
        try { ChannelGridScaler.attach(activity); } catch (Throwable ignored) { }
        try { InterfaceScaleManager.attach(activity); } catch (Throwable ignored) { }
        try { LiveBrowsePreviewFit.attach(activity); } catch (Throwable ignored) { }
        try { PlaybackWatchdog.attach(activity); } catch (Throwable ignored) { }
        try { ReconnectController.attach(activity); } catch (Throwable ignored) { }
        try { ParentalControlController.attach(activity); } catch (Throwable ignored) { }
        try { PedidosController.attach(activity); } catch (Throwable ignored) { }
        try { MainBootDefer.attachSecondary(activity); } catch (Throwable ignored) { }
    }

    /**
     * O popup de reporte e o player VOD vêm antes de tudo (e do zapping da MainActivity); depois a
     * barra do fullscreen ao vivo. Back não passa por aqui: vai para handleBackPressed.
     */
    public static boolean handleKey(Activity activity, KeyEvent event) {
        if (activity == null || event == null) return false;
        try { if (ChannelProblemReportDialog.handleKey(event)) return true; } catch (Throwable ignored) { }
        try { if (VodPlayerController.handleKey(activity, event)) return true; } catch (Throwable ignored) { }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return false;
        OverlayController c = obtain(activity);
        return c != null && c.onKey(event);
    }

    /** true quando nada consumiu o Back (a MainActivity mostra o diálogo de saída). */
    public static boolean handleBackPressed(Activity activity) {
        if (activity == null) return true;
        OverlayController c = obtain(activity);
        if (c != null && c.scheduleVisible) {
            c.hideSchedule();
            return false;
        }
        if (c != null && c.isVisible()) {
            c.hide();
            return false;
        }
        try {
            return VodCatalogController.requestExitOrNavigate(activity);
        } catch (Throwable t) {
            Log.w(TAG, "back", t);
            return true;
        }
    }

    private static OverlayController obtain(Activity activity) {
        if (activity == null) return null;
        synchronized (INSTANCES) {
            OverlayController c = INSTANCES.get(activity);
            if (c == null) {
                // A destroyed activity's entry goes, since its value holds the activity itself.
                for (java.util.Iterator<Activity> it = INSTANCES.keySet().iterator(); it.hasNext(); ) {
                    if (it.next().isDestroyed()) it.remove();
                }
                c = new OverlayController(activity);
                INSTANCES.put(activity, c);
            }
            return c;
        }
    }

    // ---------------------------------------------------------------- teclas

    private boolean onKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            if (code != swallowUpKey) return false;
            swallowUpKey = -1;
            return true;
        }
        if (!inLiveFullscreen()) {
            if (isVisible() || scheduleVisible) hide();
            return false;
        }
        boolean ok = isOk(code);
        boolean handled;
        if (scheduleVisible) {
            handled = true;
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                scrollSchedule(code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            } else if (ok || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                hideSchedule();
            } else {
                handled = false;
            }
        } else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Zapping fica com a MainActivity; a barra acompanha o canal novo.
            MAIN.post(new Runnable() {
                @Override public void run() { autoShow(); }
            });
            return false;
        } else if (isVisible()) {
            handled = true;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) moveFocus(-1);
            else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) moveFocus(1);
            else if (ok) { if (event.getRepeatCount() == 0) activateFocusedAction(); }
            else if (code == KeyEvent.KEYCODE_INFO) hide();
            else handled = false;
        } else if (ok) {
            handled = true;
            if (event.getRepeatCount() == 0) {
                boolean grid = false;
                try { grid = LiveQuickGrid.open(activity); } catch (Throwable t) { Log.w(TAG, "quick grid", t); }
                if (!grid) showBar();
            }
        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_INFO) {
            showBar();
            handled = true;
        } else {
            handled = false;
        }
        if (handled) swallowUpKey = code;
        return handled;
    }

    private static boolean isOk(int code) {
        return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A;
    }

    /** Fullscreen ao vivo da MainActivity, fora dos Jogos e do player VOD. */
    private boolean inLiveFullscreen() {
        try {
            if (JogosLivePlay.isPlayingFromJogos() || VodCatalogController.isPlaybackActive()) return false;
            Method m = activity.getClass().getDeclaredMethod("isInPlayerMode");
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(activity));
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------------------------------------------------------- barra

    private void showBar() {
        LiveStream s = currentStream();
        if (s == null) return;
        lastAutoStreamId = s.getStreamId();
        focusIndex = 0;
        refresh();
        show();
        updateFocus();
        requestEpgRefresh();
        scheduleHide();
    }

    /** Mostra a barra quando o canal mudou desde a última exibição; senão só a atualiza. */
    private void autoShow() {
        if (!inLiveFullscreen()) return;
        LiveStream s = currentStream();
        if (s == null) return;
        if (s.getStreamId() != lastAutoStreamId) {
            showBar();
        } else if (isVisible()) {
            refresh();
            scheduleHide();
        }
    }

    private boolean isVisible() {
        return bar != null && bar.getParent() != null && bar.getVisibility() == View.VISIBLE;
    }

    private void show() {
        ensureUi();
        if (bar == null) return;
        bar.setVisibility(View.VISIBLE);
        bar.bringToFront();
    }

    private void hide() {
        MAIN.removeCallbacks(hideRunnable);
        if (bar != null) bar.setVisibility(View.GONE);
        hideSchedule();
    }

    /** Preenche nome, número e ações com o canal atual. */
    private void refresh() {
        ensureUi();
        LiveStream s = currentStream();
        if (s == null || txtChannel == null) return;
        int idx = indexInList(s.getStreamId());
        txtChannel.setText(idx >= 0 ? (idx + 1) + "  " + s.getName() : s.getName());
        boolean fav = false;
        try { fav = prefs().isFavorite(s.getStreamId()); } catch (Throwable ignored) { }
        if (actions.size() > 2) ((TextView) actions.get(2)).setText(fav ? "★ Favorito" : "☆ Favoritar");
        bindEpg(s.getStreamId());
    }

    private void scheduleHide() {
        MAIN.removeCallbacks(hideRunnable);
        MAIN.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    /** Aplica o EPG em cache e, se faltar o programa atual, busca em segundo plano (rebind depois). */
    private void requestEpgRefresh() {
        LiveStream s = currentStream();
        if (s == null) return;
        bindEpg(s.getStreamId());
        try { OverlayEpgFill.ensureAsync(activity, s.getStreamId(), this); } catch (Throwable ignored) { }
    }

    private void updateFocus() {
        if (focusIndex < 0 || focusIndex >= actions.size()) focusIndex = 0;
        for (int i = 0; i < actions.size(); i++) {
            View v = actions.get(i);
            boolean f = i == focusIndex;
            v.setSelected(f);
            v.setBackground(pill(f));
            if (v instanceof TextView) ((TextView) v).setTextColor(f ? Color.BLACK : Color.WHITE);
        }
    }

    private void moveFocus(int delta) {
        if (actions.isEmpty() || delta == 0) return;
        int n = actions.size();
        focusIndex = ((focusIndex + delta) % n + n) % n;
        updateFocus();
        scheduleHide();
    }

    private void activateFocusedAction() {
        LiveStream s = currentStream();
        switch (focusIndex) {
            case 0:
                showSchedule();
                break;
            case 1:
                hide();
                ChannelProblemReportDialog.show(activity);
                break;
            case 2:
                if (s == null) return;
                boolean fav = prefs().toggleFavorite(s.getStreamId());
                Toast.makeText(activity, fav ? "Adicionado aos favoritos" : "Removido dos favoritos",
                        Toast.LENGTH_SHORT).show();
                refresh();
                scheduleHide();
                break;
            default:
                break;
        }
    }

    /** Preenche agora/próximo e a barra de progresso, só se streamId ainda é o canal atual. */
    private void bindEpg(int streamId) {
        LiveStream s = currentStream();
        if (s == null || s.getStreamId() != streamId || txtNow == null) return;
        ChannelEpg epg = null;
        Object cache = field("epgCache");
        if (cache instanceof Map) {
            Object e = ((Map<?, ?>) cache).get(streamId);
            if (e instanceof ChannelEpg) epg = (ChannelEpg) e;
        }
        EpgListing now = epg != null ? epg.getNow() : null;
        EpgListing next = epg != null ? epg.getNext() : null;
        String nowTitle = EpgFormatter.INSTANCE.title(now);
        String nextTitle = EpgFormatter.INSTANCE.title(next);
        txtNow.setText(nowTitle.isEmpty() ? (epg == null ? "Carregando programação…" : "Sem programação")
                : "Agora  " + EpgFormatter.INSTANCE.timeRange(now) + "  " + nowTitle);
        txtNext.setText(nextTitle.isEmpty() ? "" : "A seguir  " + EpgFormatter.INSTANCE.timeRange(next) + "  " + nextTitle);
        long st = now != null && now.getStartTimestamp() != null ? now.getStartTimestamp() : 0L;
        long en = now != null && now.getStopTimestamp() != null ? now.getStopTimestamp() : 0L;
        long sec = System.currentTimeMillis() / 1000L;
        if (st > 0 && en > st) {
            progress.setVisibility(View.VISIBLE);
            progress.setProgress((int) Math.max(0, Math.min(1000, (sec - st) * 1000L / (en - st))));
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------- programação

    private void showSchedule() {
        final LiveStream s = currentStream();
        if (s == null) return;
        ensureUi();
        MAIN.removeCallbacks(hideRunnable);
        scheduleTitle.setText("Programação · " + s.getName());
        scheduleRows.removeAllViews();
        scheduleRows.addView(row("Carregando programação…", false));
        schedulePanel.setVisibility(View.VISIBLE);
        schedulePanel.bringToFront();
        scheduleVisible = true;
        final int id = s.getStreamId();
        new Thread(new Runnable() {
            @Override public void run() {
                List<?> rows = null;
                try { rows = PanelEpgUrls.scheduleRows(activity.getApplicationContext(), id); } catch (Throwable ignored) { }
                final List<?> result = rows;
                MAIN.post(new Runnable() {
                    @Override public void run() { bindSchedule(id, result); }
                });
            }
        }, "xplay-overlay-schedule").start();
    }

    private void bindSchedule(int streamId, List<?> rows) {
        LiveStream s = currentStream();
        if (!scheduleVisible || s == null || s.getStreamId() != streamId) return;
        scheduleRows.removeAllViews();
        if (rows == null || rows.isEmpty()) {
            scheduleRows.addView(row("Programação indisponível", false));
            return;
        }
        View liveRow = null;
        for (Object o : rows) {
            if (!(o instanceof String[]) || ((String[]) o).length < 3) continue;
            String[] r = (String[]) o;
            boolean live = "1".equals(r[2]);
            View v = row(r[0] + "   " + r[1] + (live ? "   • AO VIVO" : ""), live);
            scheduleRows.addView(v);
            if (live && liveRow == null) liveRow = v;
        }
        final View target = liveRow;
        if (target != null) {
            schedulePanel.post(new Runnable() {
                @Override public void run() { schedulePanel.scrollTo(0, target.getTop()); }
            });
        }
    }

    private void hideSchedule() {
        scheduleVisible = false;
        if (schedulePanel != null) schedulePanel.setVisibility(View.GONE);
        if (isVisible()) scheduleHide();
    }

    private void scrollSchedule(int dir) {
        if (schedulePanel instanceof ScrollView) {
            ((ScrollView) schedulePanel).smoothScrollBy(0, dir * dp(48));
        }
    }

    // ---------------------------------------------------------------- views

    private void ensureUi() {
        if (bar != null && bar.getParent() != null) return;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) content;

        LinearLayout b = new LinearLayout(activity);
        b.setTag("xplay_osd_bar");
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(32), dp(16), dp(32), dp(20));
        b.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xEE0B0716, 0xCC0B0716, 0x000B0716}));
        b.setElevation(32f);
        txtChannel = text(22, true);
        txtNow = text(16, false);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        txtNext = text(14, false);
        txtNext.setTextColor(0xFFB8B0CC);
        b.addView(txtChannel);
        b.addView(txtNow);
        b.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
        b.addView(txtNext);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(10), 0, 0);
        actions.clear();
        String[] labels = {"Programação", "Reportar problema", "☆ Favoritar"};
        for (int i = 0; i < labels.length; i++) {
            TextView a = text(15, true);
            a.setText(labels[i]);
            a.setContentDescription(i == 2 ? "Favoritar" : labels[i]);
            a.setPadding(dp(16), dp(6), dp(16), dp(6));
            a.setFocusable(false);
            final int idx = i;
            a.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { focusIndex = idx; updateFocus(); activateFocusedAction(); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(12));
            row.addView(a, lp);
            actions.add(a);
        }
        b.addView(row);
        b.setVisibility(View.GONE);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(b, blp);
        bar = b;

        ScrollView sp = new ScrollView(activity);
        sp.setTag("xplay_osd_schedule");
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF0120A22);
        bg.setCornerRadius(dp(12));
        sp.setBackground(bg);
        sp.setElevation(36f);
        sp.setFocusable(false);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(16), dp(20), dp(16));
        scheduleTitle = text(18, true);
        col.addView(scheduleTitle);
        scheduleRows = new LinearLayout(activity);
        scheduleRows.setOrientation(LinearLayout.VERTICAL);
        col.addView(scheduleRows);
        sp.addView(col);
        sp.setVisibility(View.GONE);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(dp(420),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        slp.setMargins(0, dp(24), dp(24), dp(24));
        root.addView(sp, slp);
        schedulePanel = sp;
        scheduleVisible = false;
    }

    private TextView row(String s, boolean live) {
        TextView t = text(15, live);
        t.setText(s);
        t.setPadding(0, dp(6), 0, dp(6));
        if (live) t.setTextColor(0xFFFFD54F);
        return t;
    }

    private TextView text(float sp, boolean bold) {
        TextView t = new TextView(activity);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setSingleLine(true);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    private GradientDrawable pill(boolean focused) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(18));
        g.setColor(focused ? Color.WHITE : 0x33FFFFFF);
        return g;
    }

    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    // ---------------------------------------------------------------- MainActivity

    private LiveStream currentStream() {
        Object s = field("currentStream");
        return s instanceof LiveStream ? (LiveStream) s : null;
    }

    private int indexInList(int streamId) {
        Object list = field("filteredStreams");
        if (!(list instanceof List)) return -1;
        List<?> l = (List<?>) list;
        for (int i = 0; i < l.size(); i++) {
            Object o = l.get(i);
            if (o instanceof LiveStream && ((LiveStream) o).getStreamId() == streamId) return i;
        }
        return -1;
    }

    private Prefs prefs() {
        try {
            return (Prefs) activity.getClass().getMethod("getPrefs").invoke(activity);
        } catch (Throwable t) {
            return new Prefs(activity.getApplicationContext());
        }
    }

    private Object field(String name) {
        try {
            Field f = activity.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(activity);
        } catch (Throwable t) {
            return null;
        }
    }
}
