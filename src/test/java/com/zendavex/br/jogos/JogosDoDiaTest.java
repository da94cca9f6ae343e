package com.zendavex.br.jogos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zendavex.br.R;
import com.zendavex.br.inject.FavoriteTeamController;
import com.zendavex.br.inject.FavoriteTeamStore;
import com.zendavex.br.inject.FutebolsCatalog;
import com.zendavex.br.inject.JogosDoDiaScreen;
import com.zendavex.br.inject.VodCatalogController;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.ui.MainActivity;
import java.lang.reflect.Field;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendavex.br.testenv.FreshAppRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The JOGOS tab against the panel stand-in's matches (Flamengo x Palmeiras live on 105/104, Corinthians x São Paulo later). */
@RunWith(FreshAppRunner.class)
public class JogosDoDiaTest {
    private MainActivity main;

    @Before
    public void boot() {
        main = AppFixture.startMain();
    }

    @After
    public void leave() {
        JogosDoDiaScreen.resetForLogout();
    }

    @Test
    public void jogosTabListsTheDaysMatchesFromThePanel() throws Exception {
        openJogos();
        assertTrue(JogosDoDiaScreen.isShowing());
        assertNotNull(tagged(Integer.valueOf(2131365712)));
        Field mode = VodCatalogController.class.getDeclaredField("mode");
        mode.setAccessible(true);
        assertEquals(4, mode.getInt(null));
        String live = texts(tagged("jogos_partida:panel:501"));
        assertTrue(live, live.contains("AO VIVO") && live.contains("Flamengo  x  Palmeiras")
                && live.contains("Brasileirão Série A") && live.contains("Premiere Clubes HD"));
        assertTrue(texts(tagged("jogos_partida:panel:502")).contains("Corinthians  x  São Paulo"));
        assertTrue(texts(tagged("jogos_partida:panel:504")).contains("Encerrado"));
        // Only matches still to come offer a reminder.
        assertNotNull(tagged("jogos_lembrete:panel:502"));
        assertNull(tagged("jogos_lembrete:panel:501"));

        tagged("jogos_filtro:" + FutebolsCatalog.CAMP_LIVE).performClick();
        assertNotNull(tagged("jogos_partida:panel:501"));
        assertNull(tagged("jogos_partida:panel:502"));
        assertNull(tagged("jogos_partida:panel:504"));
    }

    @Test
    public void openingAMatchPreviewsItsChannelAndAnotherChannelPlaysFullscreen() {
        openJogos();
        tagged("jogos_partida:panel:501").performClick();
        await("jogos_canal:104");
        // The first channel previews inside the match's box.
        assertTrue(AppFixture.waitUntil(() -> playing().contains("/105."), 10_000));
        assertTrue(JogosDoDiaScreen.isPreviewSessionOpen());
        View player = main.findViewById(R.id.playerView);
        assertSame(tagged("jogos_previa"), player.getParent());

        tagged("jogos_canal:104").performClick();
        assertTrue(AppFixture.waitUntil(() -> playing().contains("/104."), 10_000));
        assertTrue(JogosDoDiaScreen.isFullscreenPlayback());
        assertFalse(JogosDoDiaScreen.isShowing());
        assertEquals(View.VISIBLE, player.getVisibility());
        assertFalse(tagged("jogos_previa") == player.getParent());

        // Back: out of fullscreen into the match again, its channel back in the box; Back again: the list.
        back();
        assertFalse(JogosDoDiaScreen.isFullscreenPlayback());
        assertTrue(AppFixture.waitUntil(() -> tagged("jogos_previa") == player.getParent(), 5_000));
        assertTrue(JogosDoDiaScreen.isPreviewSessionOpen());
        AppFixture.waitUntil(() -> !JogosDoDiaScreen.isJogosBackRecentlyConsumed(), 2_000);
        back();
        assertFalse(JogosDoDiaScreen.isPreviewSessionOpen());
        assertTrue(tagged("jogos_partida:panel:501").isShown());
        assertFalse(tagged("jogos_previa") == player.getParent());
    }

    @Test
    public void matchReminderAlarmsAtKickoffAndTheReceiverPostsTheNotification() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        openJogos();
        TextView bell = (TextView) tagged("jogos_lembrete:panel:502");
        bell.performClick();
        assertEquals("Lembrete ativo", bell.getText().toString());

        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(kickoffShown("jogos_partida:panel:502"), alarm.getTriggerAtMs());

        // At kickoff the alarm wakes the app in a fresh process (no catalogue in memory).
        FutebolsCatalog.invalidateCache();
        alarms.fireAlarm(alarm);
        AppFixture.idle();
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("O jogo comecou!", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("Corinthians x São Paulo"));

        // Toggled off, the reminder's alarm goes.
        bell.performClick();
        assertEquals("Lembrar", bell.getText().toString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void favouriteTeamFromThePickerRaisesItsMatchAlertAndWatchOpensTheMatch() {
        FavoriteTeamController.openPicker(main);
        await("xplay_fav_team:Flamengo").performClick();
        assertEquals("Flamengo", FavoriteTeamStore.getTeamName(main));
        assertFalse(FavoriteTeamController.isPanelOpen());

        String alert = texts(await("xplay_fav_team_alert"));
        assertTrue(alert, alert.contains("Seu time joga hoje!") && alert.contains("Flamengo x Palmeiras")
                && alert.contains("AO VIVO agora"));
        tagged("xplay_fav_team_watch").performClick();
        assertFalse(FavoriteTeamController.isAlertShowing());
        assertTrue(JogosDoDiaScreen.isSessionActive());
        await("jogos_canal:105");
        assertTrue(texts(tagged(Integer.valueOf(2131365712))).contains("Flamengo  x  Palmeiras"));
    }

    /** A match dismissed today does not alert again; an upcoming one waits for its lead time. */
    @Test
    public void dismissedMatchStaysQuietAndUpcomingOneWaitsForItsLeadTime() {
        FavoriteTeamStore.save(main, "Flamengo", "");
        FavoriteTeamController.attach(main);
        await("xplay_fav_team_dismiss").performClick();
        assertFalse(FavoriteTeamController.isAlertShowing());
        FavoriteTeamController.attach(main);
        assertFalse(AppFixture.waitUntil(FavoriteTeamController::isAlertShowing, 2_000));

        // Corinthians play in about 90 minutes: not with 30 minutes' notice yet.
        FavoriteTeamStore.save(main, "Corinthians", "");
        FavoriteTeamStore.setAlertMinutes(main, 30);
        FavoriteTeamController.attach(main);
        assertFalse(AppFixture.waitUntil(FavoriteTeamController::isAlertShowing, 2_000));
    }

    // ---------------------------------------------------------------- helpers

    private void openJogos() {
        main.findViewById(R.id.btnFutebol).performClick();
        await("jogos_partida:panel:501");
    }

    private void back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppFixture.idle();
    }

    private View tagged(Object tag) {
        return main.getWindow().getDecorView().findViewWithTag(tag);
    }

    private View await(Object tag) {
        assertTrue("sem " + tag, AppFixture.waitUntil(() -> tagged(tag) != null, 15_000));
        return tagged(tag);
    }

    /** The URL the main player was last given. */
    private String playing() {
        try {
            Field f = MainActivity.class.getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object player = f.get(main).getClass().getMethod("getPlayer").invoke(f.get(main));
            androidx.media3.common.MediaItem item = player == null ? null
                    : ((androidx.media3.exoplayer.ExoPlayer) player).getCurrentMediaItem();
            return item == null ? "" : String.valueOf(item.localConfiguration.uri);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The kickoff a row shows (HH:mm, São Paulo), as epoch ms: today, or tomorrow if already past. */
    private long kickoffShown(String rowTag) {
        String hhmm = texts(tagged(rowTag)).replaceAll(".*?(\\d{2}:\\d{2}).*", "$1");
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo"));
        ZonedDateTime k = now.withHour(Integer.parseInt(hhmm.substring(0, 2)))
                .withMinute(Integer.parseInt(hhmm.substring(3))).withSecond(0).withNano(0);
        return (k.isBefore(now.minusHours(1)) ? k.plusDays(1) : k).toInstant().toEpochMilli();
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
