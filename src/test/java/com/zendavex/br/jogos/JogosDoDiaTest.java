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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zendavex.br.R;
import com.zendavex.br.inject.FavoriteTeamController;
import com.zendavex.br.inject.FavoriteTeamStore;
import com.zendavex.br.inject.FutebolsCatalog;
import com.zendavex.br.inject.JogosDoDiaScreen;
import com.zendavex.br.inject.ProfileHubController;
import com.zendavex.br.inject.VodCatalogController;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.FreshAppRunner;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.br.ui.MainActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The JOGOS tab against the panel stand-in's matches (Flamengo x Palmeiras live on 105/104, Corinthians x São Paulo later). */
@RunWith(FreshAppRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class JogosDoDiaTest {
    private MainActivity main;

    @Rule
    public final TestName test = new TestName();

    @Before
    public void boot() {
        if (test.getMethodName().startsWith("panelCategory")) {
            // The panel organises a "Jogos Mundiais" category before the real "Jogos do Dia".
            StubEnv.start().panel().addLiveCategory(6, "Jogos Mundiais", 1, 106);
            StubEnv.start().panel().addLiveCategory(7, "Jogos do Dia", 1, 104);
        }
        main = AppFixture.startMain();
        // The main screen finishes its boot (deferred header and live preview work) first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @After
    public void leave() {
        AppFixture.close();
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
        // Both lines of a card are whole: the second one ends above the card's bottom padding.
        ViewGroup card = (ViewGroup) tagged("jogos_partida:panel:501"), lines = (ViewGroup) card.getChildAt(2);
        assertTrue(lines.getTop() + lines.getChildAt(1).getBottom() <= card.getHeight() - card.getPaddingBottom());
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
        // D-pad: the header's Down puts focus on the list (live match first); Down/Up move, OK opens.
        assertTrue(JogosDoDiaScreen.requestContentFocus());
        assertTrue(tagged("jogos_partida:panel:501").isFocused());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(tagged("jogos_partida:panel:502").isFocused());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(tagged("jogos_partida:panel:501").isFocused());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await("jogos_canal:104");
        // The first channel previews inside the match's box.
        assertTrue(AppFixture.waitUntil(() -> playing(105), 10_000));
        assertTrue(JogosDoDiaScreen.isPreviewSessionOpen());
        View player = main.findViewById(R.id.playerView);
        assertSame(tagged("jogos_previa"), player.getParent());

        tagged("jogos_canal:104").performClick();
        assertTrue(AppFixture.waitUntil(() -> playing(104), 10_000));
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

    /** A match opened while the channel list is still loading keeps the panel's channels. */
    @Test
    public void matchOpenedBeforeTheChannelListLoadsKeepsItsChannels() throws Exception {
        openJogos();
        Field streams = MainActivity.class.getDeclaredField("streams");
        streams.setAccessible(true);
        Object loaded = streams.get(main);
        streams.set(main, java.util.Collections.emptyList());
        tagged("jogos_partida:panel:501").performClick();
        await("jogos_canal:105");
        assertNotNull(tagged("jogos_canal:104"));
        streams.set(main, loaded);
    }

    @Test
    public void matchReminderAlarmsAtKickoffAndTheReceiverPostsTheNotification() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        openJogos();
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        TextView bell = (TextView) tagged("jogos_lembrete:panel:502");
        bell.performClick();
        assertEquals("Lembrete ativo", bell.getText().toString());
        long kickoff = kickoffShown("jogos_partida:panel:502");
        assertEquals(kickoff, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // Toggled off, the alarm goes; on again, it is back.
        bell.performClick();
        assertEquals("Lembrar", bell.getText().toString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        bell.performClick();

        // At kickoff the receiver posts the notification; while the catalogue in memory still
        // says "soon" it waits 2 minutes more, at most twice.
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        for (int i = 0; i < 3 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(kickoff + i * 120_000L, alarm.getTriggerAtMs());
            alarms.fireAlarm(alarm);
            AppFixture.idle();
        }
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("O jogo comecou!", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("Corinthians x São Paulo"));
    }

    /** A reminder switched in the match's detail shows on the list's bell after Back. */
    @Test
    public void detailReminderShowsOnTheListsBellAfterBack() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        openJogos();
        tagged("jogos_partida:panel:502").performClick();
        TextView remind = (TextView) await("jogos_lembrete_detalhe");
        remind.performClick();
        assertEquals("Lembrete ativo", remind.getText().toString());
        back();
        assertTrue(tagged("jogos_partida:panel:502").isFocused());
        assertEquals("Lembrete ativo", ((TextView) tagged("jogos_lembrete:panel:502")).getText().toString());
    }

    /** Picked from the profile hub, the team's alert takes the D-pad; OK on Assistir opens the match. */
    @Test
    public void favouriteTeamPickedFromTheHubFocusesTheAlertAndOkOpensTheMatch() {
        main.findViewById(R.id.btnAccount).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(focused()).contains("Time do Coração"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await("xplay_fav_team:Flamengo").performClick();
        await("xplay_fav_team_alert");
        // The hub comes back under the alert; its focus pin leaves "Assistir" alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ProfileHubController.isShowing(main));
        assertSame(tagged("xplay_fav_team_watch"), focused());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(FavoriteTeamController.isAlertShowing());
        assertFalse(ProfileHubController.isShowing(main));
        await("jogos_canal:105");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tagged("jogos_previa").isShown());
        assertSame(tagged("jogos_canal:105"), focused());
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

    /** Only the day's games category is kept out of the channel categories; "Jogos Mundiais" is listed. */
    @Test
    public void panelCategoryWithDiaInsideAWordStaysAmongTheChannelCategories() {
        View cats = main.findViewById(R.id.categoryList);
        assertTrue(texts(cats), AppFixture.waitUntil(() -> texts(cats).contains("Jogos Mundiais"), 10_000));
        assertFalse(texts(cats).contains("Jogos do Dia"));
    }

    // ---------------------------------------------------------------- helpers

    private void openJogos() {
        main.findViewById(R.id.btnFutebol).performClick();
        await("jogos_partida:panel:501");
        // The header's own refocusing of the JOGOS tab settles first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void key(int code) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppFixture.idle();
    }

    private void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    private View focused() {
        return main.getWindow().getDecorView().findFocus();
    }

    private View tagged(Object tag) {
        return main.getWindow().getDecorView().findViewWithTag(tag);
    }

    private View await(Object tag) {
        assertTrue("sem " + tag, AppFixture.waitUntil(() -> tagged(tag) != null, 15_000));
        return tagged(tag);
    }

    /** Whether the main player was last given stream {@code id}'s live URL. */
    private boolean playing(int id) {
        try {
            Field f = MainActivity.class.getDeclaredField("playerHolder");
            f.setAccessible(true);
            Object player = f.get(main).getClass().getMethod("getPlayer").invoke(f.get(main));
            androidx.media3.common.MediaItem item = player == null ? null
                    : ((androidx.media3.exoplayer.ExoPlayer) player).getCurrentMediaItem();
            return item != null && String.valueOf(item.localConfiguration.uri)
                    .matches(".*/live/" + AppFixture.USER + "/" + AppFixture.PASS + "/" + id + "(\\.\\w+)?");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The kickoff a row shows (HH:mm, São Paulo), as epoch ms: today, or tomorrow if already past. */
    private long kickoffShown(String rowTag) {
        java.util.regex.Matcher hhmm = java.util.regex.Pattern.compile("(\\d{2}):(\\d{2})").matcher(texts(tagged(rowTag)));
        assertTrue(hhmm.find());
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo"));
        ZonedDateTime k = now.withHour(Integer.parseInt(hhmm.group(1)))
                .withMinute(Integer.parseInt(hhmm.group(2))).withSecond(0).withNano(0);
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
