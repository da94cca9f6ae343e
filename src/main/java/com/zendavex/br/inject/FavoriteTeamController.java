/*
 * Builds the favorite-team side panel and a kickoff alert card, with one of each held in static
 * fields at a time. openPicker closes other side panels and lists teams from the football catalog,
 * using the cached copy or loading it on a worker thread. The chosen team and lead time go to
 * FavoriteTeamStore, and each of these choices runs check. check loads match data off the main
 * thread, then evaluate on the main thread either shows the alert or schedules another check for
 * the next lead time. A generation counter means a newer check cancels results and timers left by
 * older ones.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import com.zendavex.br.inject.JogosDoDiaChannels.Match;

/**
 * "Time do Coração": seletor do time favorito (times dos jogos do catálogo, com escudos) e da
 * antecedência do aviso (5/10/30 min), guardados no FavoriteTeamStore; e o alerta do jogo de hoje
 * desse time, mostrado a partir da antecedência escolhida, com Assistir ou Agora não (dispensa
 * até amanhã).
 */
public final class FavoriteTeamController {
    private FavoriteTeamController() { }

    /**
     * Results from worker threads and delayed rechecks are posted here, so views are only touched
     * on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Chips are added in this order, and styleMinutes relies on chip i matching ALERT_MINUTES[i].
     */
    private static final int[] ALERT_MINUTES = {5, 10, 30};
    /**
     * Each is null when not shown. alertKey is the match key of the card on screen, used to avoid
     * rebuilding it for the same match.
     */
    private static View panel, alert;
    private static String alertKey;
    /** Sobe a cada conferência; as agendadas antes disso se descartam. */
    private static int checkGen;

    /** No boot da tela principal: confere o jogo de hoje do time e agenda o próximo aviso. */
    public static void attach(Activity activity) { check(activity); }

    public static void openPicker(final Activity a) {
        if (a == null || a.isFinishing()) return;
        // Other side panels are closed first. A picker left from an earlier call is removed
        // without telling the profile hub, so only one panel fills the side area.
        try { PedidosController.hidePanel(a); } catch (Throwable ignored) {}
        try { NetworkProtectionController.hidePanel(a); } catch (Throwable ignored) {}
        try { RenewOverlayController.hidePanel(a); } catch (Throwable ignored) {}
        removePanel();
        View side = JogosDoDiaScreen.find(a, "sideMenuPanelContent");
        // Falls back to the activity's content root when the side menu container is missing.
        ViewGroup host = side instanceof ViewGroup ? (ViewGroup) side : (ViewGroup) a.findViewById(android.R.id.content);
        View title = JogosDoDiaScreen.find(a, "txtSidePanelTitle");
        if (title instanceof TextView) ((TextView) title).setText("Time do Coração");
        View body = JogosDoDiaScreen.find(a, "txtSidePanelBody");
        if (body instanceof TextView) {
            ((TextView) body).setText(FavoriteTeamStore.hasTeam(a)
                    ? "Seu time: " + FavoriteTeamStore.getTeamName(a)
                    : "Escolha seu time para ser avisado quando ele jogar.");
        }
        final LinearLayout p = new LinearLayout(a);
        p.setTag("xplay_fav_team_panel");
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackgroundColor(0xFF0B1020);
        p.setPadding(JogosDoDiaScreen.dp(a, 8), JogosDoDiaScreen.dp(a, 8), JogosDoDiaScreen.dp(a, 8), JogosDoDiaScreen.dp(a, 8));
        p.addView(JogosDoDiaScreen.text(a, "Avisar antes do jogo", 14, true));
        final LinearLayout mins = new LinearLayout(a);
        for (final int m : ALERT_MINUTES) {
            TextView chip = JogosDoDiaScreen.button(a, m + " min");
            chip.setTag("xplay_fav_team_min:" + m);
            // Choosing a lead time saves it, restyles the chips and runs check again. That
            // replaces any timer scheduled with the old lead.
            chip.setOnClickListener(v -> {
                FavoriteTeamStore.setAlertMinutes(a, m);
                styleMinutes(a, mins);
                check(a);
            });
            mins.addView(chip, JogosDoDiaScreen.margins(a, -2, 0, 8, 12));
            ((LinearLayout.LayoutParams) chip.getLayoutParams()).rightMargin = JogosDoDiaScreen.dp(a, 8);
        }
        styleMinutes(a, mins);
        p.addView(mins);
        if (FavoriteTeamStore.hasTeam(a)) {
            TextView remove = JogosDoDiaScreen.button(a, "Remover time");
            remove.setTag("xplay_fav_team_remove");
            remove.setOnClickListener(v -> {
                FavoriteTeamStore.clear(a);
                hideAlert();
                hidePanel(a);
                Toast.makeText(a, "Time do Coração removido", Toast.LENGTH_SHORT).show();
            });
            p.addView(remove, JogosDoDiaScreen.margins(a, -1, 0, 0, 12));
        }
        final LinearLayout teams = new LinearLayout(a);
        teams.setOrientation(LinearLayout.VERTICAL);
        teams.addView(JogosDoDiaScreen.text(a, "Carregando times…", 14, false));
        p.addView(teams);
        host.addView(p);
        panel = p;
        mins.getChildAt(0).requestFocus();
        FutebolsCatalog.Data cached = FutebolsCatalog.peekCache(a);
        // A cached catalog fills the list at once. Otherwise it is loaded on a worker thread.
        if (cached != null) {
            fillTeams(a, teams, cached);
            return;
        }
        new Thread(() -> {
            final FutebolsCatalog.Data d = FutebolsCatalog.load(a);
            // The result is applied only if this same panel is still open. Closing or reopening
            // the picker in the meantime changes panel, so the result is dropped.
            MAIN.post(() -> { if (panel == p) fillTeams(a, teams, d); });
        }, "fav-team-times").start();
    }

    /**
     * Does nothing when no picker is open, so the profile hub is told about a closed child only
     * when a panel was removed.
     */
    public static void hidePanel(Activity activity) {
        if (panel == null) return;
        removePanel();
        try { ProfileHubController.onSideChildClosed(activity); } catch (Throwable ignored) {}
    }

    /**
     * Both checks require the view to be attached, so a view left from a finished activity counts
     * as not showing.
     */
    public static boolean isPanelOpen() { return panel != null && panel.isAttachedToWindow(); }

    public static boolean isAlertShowing() { return alert != null && alert.isAttachedToWindow(); }

    private static void removePanel() {
        if (panel != null && panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
        panel = null;
    }

    private static void styleMinutes(Activity a, LinearLayout mins) {
        // A stored lead time outside ALERT_MINUTES leaves every chip unhighlighted.
        int sel = FavoriteTeamStore.getAlertMinutes(a);
        for (int i = 0; i < mins.getChildCount(); i++) {
            mins.getChildAt(i).setBackground(FocusTheme.selector(a.getResources().getDisplayMetrics().density,
                    JogosDoDiaScreen.dp(a, 12), ALERT_MINUTES[i] == sel ? FocusTheme.ACCENT : 0xFF1A2238));
        }
    }

    /** Um item por time (nome e escudo do primeiro jogo em que aparece), em ordem alfabética. */
    private static void fillTeams(final Activity a, LinearLayout teams, FutebolsCatalog.Data d) {
        teams.removeAllViews();
        // Teams are merged by canonical key, so spellings of one club share a row. The first match
        // seen supplies the name and crest.
        LinkedHashMap<String, String[]> byKey = new LinkedHashMap<>();
        for (Match m : d.matches) {
            if (!byKey.containsKey(TeamLogoResolver.canonicalKey(m.team1))) byKey.put(TeamLogoResolver.canonicalKey(m.team1), new String[]{m.team1, m.team1Logo});
            if (!byKey.containsKey(TeamLogoResolver.canonicalKey(m.team2))) byKey.put(TeamLogoResolver.canonicalKey(m.team2), new String[]{m.team2, m.team2Logo});
        }
        // Names whose canonical key is empty are dropped.
        byKey.remove("");
        ArrayList<String[]> list = new ArrayList<>(byKey.values());
        // The list is sorted by name, ignoring case, after merging. Match order only decides which
        // spelling wins.
        Collections.sort(list, (x, y) -> x[0].compareToIgnoreCase(y[0]));
        if (list.isEmpty()) teams.addView(JogosDoDiaScreen.text(a, "Nenhum time nos jogos de hoje.", 14, false));
        String mine = TeamLogoResolver.canonicalKey(FavoriteTeamStore.getTeamName(a));
        for (final String[] t : list) {
            LinearLayout item = new LinearLayout(a);
            item.setTag("xplay_fav_team:" + t[0]);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(JogosDoDiaScreen.dp(a, 8), JogosDoDiaScreen.dp(a, 6), JogosDoDiaScreen.dp(a, 8), JogosDoDiaScreen.dp(a, 6));
            JogosDoDiaScreen.focusable(a, item, mine.equals(TeamLogoResolver.canonicalKey(t[0])) ? FocusTheme.ACCENT : 0x00000000);
            item.addView(JogosDoDiaScreen.crest(a, t[0], t[1], 28));
            item.addView(JogosDoDiaScreen.text(a, t[0], 15, true), JogosDoDiaScreen.margins(a, -2, 12, 0, 0));
            item.setOnClickListener(v -> {
                // Saving closes the picker and checks at once. If the team's match is already
                // within the lead time, the alert can appear right away.
                FavoriteTeamStore.save(a, t[0], t[1]);
                hidePanel(a);
                Toast.makeText(a, "Time do Coração: " + t[0], Toast.LENGTH_SHORT).show();
                check(a);
            });
            teams.addView(item, JogosDoDiaScreen.margins(a, -1, 0, 0, 4));
        }
    }

    // ─── Alerta ───

    private static void check(final Activity a) {
        if (a == null || a.isFinishing() || !FavoriteTeamStore.hasTeam(a)) return;
        // Each call takes a new generation. The posted evaluate runs only if no later check has
        // started since.
        final int gen = ++checkGen;
        new Thread(() -> {
            // Uses the in-memory catalog while it is fresh and loads it otherwise, off the main
            // thread in both cases.
            final FutebolsCatalog.Data d = FutebolsCatalog.isMemoryFresh() ? FutebolsCatalog.peekMemory() : FutebolsCatalog.load(a);
            MAIN.post(() -> { if (gen == checkGen) evaluate(a, d); });
        }, "fav-team-check").start();
    }

    /** Mostra o alerta do jogo de hoje do time que já está na antecedência (ou ao vivo); senão agenda a próxima conferência. */
    private static void evaluate(final Activity a, FutebolsCatalog.Data d) {
        if (a.isFinishing() || d == null) return;
        String team = TeamLogoResolver.canonicalKey(FavoriteTeamStore.getTeamName(a));
        long now = System.currentTimeMillis();
        long lead = FavoriteTeamStore.getAlertMinutes(a) * 60_000L;
        long next = Long.MAX_VALUE;
        for (Match m : d.matches) {
            // Only matches with the favorite on either side count, and their status is refreshed
            // against now first.
            if (!team.equals(TeamLogoResolver.canonicalKey(m.team1)) && !team.equals(TeamLogoResolver.canonicalKey(m.team2))) continue;
            JogosDoDiaChannels.refreshStatus(m, now);
            if ("ended".equals(m.status) || FavoriteTeamStore.isMatchDismissed(a, JogosMatchReminder.matchKey(m))) continue;
            long kickoff = JogosMatchReminder.kickoffAtMillis(m);
            // A match not marked soon, such as a live one, alerts at once; a soon match alerts
            // once kickoff minus lead is reached. With a 10-minute lead and a 20:00 kickoff, at
            // 19:52 the start of the window (19:50) has passed, so the card shows. At 19:45 a
            // check is scheduled for 19:50 instead.
            if (!"soon".equals(m.status) || kickoff > 0 && kickoff - lead <= now) {
                showAlert(a, m);
                return;
            }
            // A soon match with no known kickoff (0 or less) neither alerts nor schedules a check.
            if (kickoff > 0) next = Math.min(next, kickoff - lead);
        }
        // With no pending kickoff no timer is set; a later attach or save starts checking again.
        if (next == Long.MAX_VALUE) return;
        final int gen = checkGen;
        // The delay is kickoff minus lead minus now. The timer runs check only if no newer check
        // has replaced this generation.
        MAIN.postDelayed(() -> { if (gen == checkGen) check(a); }, next - now);
    }

    private static void showAlert(final Activity a, final Match m) {
        final String key = JogosMatchReminder.matchKey(m);
        // An alert for the same match already shown in this activity is kept, so repeated checks
        // don't rebuild it or move focus.
        if (isAlertShowing() && key.equals(alertKey) && alert.getContext() == a) return;
        hideAlert();
        LinearLayout card = new LinearLayout(a);
        card.setTag("xplay_fav_team_alert");
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = JogosDoDiaScreen.dp(a, 16);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(JogosDoDiaScreen.dp(a, 16));
        bg.setColor(0xF0141B2E);
        card.setBackground(bg);
        card.setElevation(JogosDoDiaScreen.dp(a, 24));
        LinearLayout crests = new LinearLayout(a);
        crests.setGravity(Gravity.CENTER_VERTICAL);
        crests.addView(JogosDoDiaScreen.crest(a, m.team1, m.team1Logo, 40));
        crests.addView(JogosDoDiaScreen.text(a, "  x  ", 16, true));
        crests.addView(JogosDoDiaScreen.crest(a, m.team2, m.team2Logo, 40));
        card.addView(crests);
        card.addView(JogosDoDiaScreen.text(a, "Seu time joga hoje!", 16, true), JogosDoDiaScreen.margins(a, -2, 0, 8, 0));
        card.addView(JogosDoDiaScreen.text(a, m.team1 + " x " + m.team2, 18, true));
        TextView when = JogosDoDiaScreen.text(a, ("soon".equals(m.status) ? "Começa às " + m.timeLabel : "AO VIVO agora")
                + "  ·  " + m.competition, 14, false);
        when.setTextColor(0xFF94A3B8);
        card.addView(when);
        LinearLayout actions = new LinearLayout(a);
        TextView watch = JogosDoDiaScreen.button(a, "Assistir");
        watch.setTag("xplay_fav_team_watch");
        watch.setOnClickListener(v -> {
            hideAlert();
            // Raised over the profile hub (team picked there): the hub closes, the match opens.
            if (ProfileHubController.isShowing(a)) ProfileHubController.hide(a);
            VodCatalogController.openJogosPublic(a);
            JogosDoDiaScreen.openMatch(a, m);
        });
        TextView later = JogosDoDiaScreen.button(a, "Agora não");
        later.setTag("xplay_fav_team_dismiss");
        // Dismissing stores the match key, which evaluate then skips, and removes the card.
        View.OnClickListener dismiss = v -> {
            FavoriteTeamStore.dismissMatch(a, key);
            hideAlert();
        };
        later.setOnClickListener(dismiss);
        // Back is consumed on both press and release but dismisses only on release. The activity
        // never gets the key, and one press dismisses once.
        View.OnKeyListener back = (v, code, e) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (e.getAction() == KeyEvent.ACTION_UP) dismiss.onClick(v);
            return true;
        };
        watch.setOnKeyListener(back);
        later.setOnKeyListener(back);
        actions.addView(watch, JogosDoDiaScreen.margins(a, -2, 0, 12, 0));
        actions.addView(later, JogosDoDiaScreen.margins(a, -2, 12, 12, 0));
        card.addView(actions);
        // A 380dp-wide card anchored to the bottom-end corner of the content root, with margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(JogosDoDiaScreen.dp(a, 380), -2, Gravity.BOTTOM | Gravity.END);
        lp.setMargins(pad, pad, JogosDoDiaScreen.dp(a, 32), JogosDoDiaScreen.dp(a, 32));
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(card, lp);
        alert = card;
        alertKey = key;
        watch.requestFocus();
    }

    private static void hideAlert() {
        // The key is cleared with the view, so a later alert for the same match is built again.
        if (alert != null && alert.getParent() instanceof ViewGroup) ((ViewGroup) alert.getParent()).removeView(alert);
        alert = null;
        alertKey = null;
    }
}
