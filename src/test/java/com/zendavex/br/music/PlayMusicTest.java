package com.zendavex.br.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import com.zendavex.br.inject.ClipsMusicPlayer;
import com.zendavex.br.inject.DeviceSessionController;
import com.zendavex.br.inject.PlayMusicHub;
import com.zendavex.br.inject.YouTubeEmbedPlayer;
import com.zendavex.br.player.PlayerHolder;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.ui.MainActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendavex.br.testenv.FreshAppRunner;
import org.robolectric.shadows.ShadowWebView;

/** Play Music from the header: the hub from the panel stand-in, genre chips, native and embedded clips. */
@RunWith(FreshAppRunner.class)
public class PlayMusicTest {

    private MainActivity main;

    /**
     * The players keep static state across tests: close what a test left open. Each test boots as
     * a new device of the same account (2 slots): give the slot back as the app does on logout.
     */
    @After
    public void closePlayersAndReleaseDevice() {
        if (YouTubeEmbedPlayer.isOpen()) YouTubeEmbedPlayer.handleBack(null);
        if (ClipsMusicPlayer.isOpen()) ClipsMusicPlayer.close(null);
        if (main == null) return;
        DeviceSessionController.releaseAsync(main);
        assertTrue(AppFixture.waitUntil(
                () -> main.getSharedPreferences("xplay_device_session", 0).getAll().isEmpty(), 10_000));
    }

    @Test
    public void headerTabOpensHubWithPanelClips() {
        MainActivity main = openHub();
        assertTrue(PlayMusicHub.isShowing());
        // Both kinds of clip of the stand-in's data reach the rows.
        assertNotNull(shown(main, "Estrada de Terra"));
        assertNotNull(shown(main, "Saudade Boa"));
    }

    @Test
    public void genreChipShowsOnlyThatGenre() {
        MainActivity main = openHub();
        ((View) shown(main, "Sertanejo").getParent()).performClick();
        assertTrue(AppFixture.waitUntil(() -> shown(main, "Saudade Boa") != null
                && shown(main, "Baile da Quebrada") == null, 10_000));
        assertNotNull(shown(main, "Estrada de Terra"));
        assertNull(shown(main, "Asfalto Quente"));
        // "Todos" brings the whole catalogue back.
        ((View) shown(main, "Todos").getParent()).performClick();
        AppFixture.idle();
        assertNotNull(shown(main, "Asfalto Quente"));
    }

    @Test
    public void clipWithStreamPlaysInAppPlayerThenNext() throws Exception {
        MainActivity main = openHub();
        card(main, "Estrada de Terra").performClick();
        AppFixture.idle();
        assertTrue(ClipsMusicPlayer.isOpen());
        assertFalse(YouTubeEmbedPlayer.isOpen());
        assertTrue(playing(main).endsWith("/clips/9001.mp4"));
        // It plays on past 10 s, and a remote key shows the bar with its catalogue length (215 s).
        assertTrue(AppFixture.waitUntil(() -> {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            return player(main).getCurrentPosition() > 10_000L && shown(main, "03:35") != null;
        }, 30_000));

        // The clip player's "next" skips to the next clip that has a stream.
        ClipsMusicPlayer.barNext(main);
        AppFixture.idle();
        assertTrue(playing(main).endsWith("/clips/9002.mp4"));
        assertEquals("Coração de Vidro", ClipsMusicPlayer.barTitle());
    }

    @Test
    public void clipWithoutStreamOpensEmbedPageAndHud() throws Exception {
        MainActivity main = openHub();
        card(main, "Luz do Amanhecer").performClick();
        AppFixture.idle();
        assertTrue(YouTubeEmbedPlayer.isOpen());
        assertFalse(ClipsMusicPlayer.isOpen());
        WebView wv = webView(main);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(wv).getLastLoadDataWithBaseURL();
        assertEquals("https://www.player-shell.example/", page.baseUrl);
        assertTrue(page.data.contains("videoId:'aB3dE5fG7hJ'"));
        assertNotNull(shadowOf(wv).getJavascriptInterface("XPlayYT"));
        // HUD: position in the row's queue, title, the next clip, nav buttons.
        assertNotNull(shown(main, "4/6"));
        assertNotNull(shown(main, "A seguir: Asfalto Quente"));
        assertNotNull(shown(main, "Carregando videoclipe…"));
        View next = shown(main, "Próximo  ⏭");
        assertTrue(next.isFocused());

        // The page reports PLAYING through the bridge: the loading cover goes away.
        bridge(wv, "onPlaying");
        AppFixture.idle();
        assertNull(shown(main, "Carregando videoclipe…"));

        // Next: after the skip debounce the following clip's page is loaded.
        next.performClick();
        assertTrue(AppFixture.waitUntil(() -> shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("'Kz9yX8wV7uT'"), 3_000));
        assertNotNull(shown(main, "5/6"));
    }

    @Test
    public void backFromEmbeddedPlayerReturnsToHub() {
        MainActivity main = openHub();
        card(main, "Saudade Boa").performClick();
        AppFixture.idle();
        assertTrue(YouTubeEmbedPlayer.isOpen());
        assertFalse(PlayMusicHub.isShowing());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppFixture.idle();
        assertFalse(YouTubeEmbedPlayer.isOpen());
        assertNull(main.getWindow().getDecorView().findViewWithTag("xplay_yt_embed_root"));
        assertTrue(PlayMusicHub.isShowing());
        assertNotNull(shown(main, "Saudade Boa"));
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity openHub() {
        MainActivity main = this.main = AppFixture.startMain();
        View tab = main.getWindow().getDecorView().findViewWithTag("xplay_btn_play_music");
        assertNotNull("aba Play Music no header", tab);
        tab.performClick();
        assertTrue("fileiras do hub", AppFixture.waitUntil(() -> shown(main, "Luz do Amanhecer") != null, 15_000));
        // A user takes a moment to reach a card: the section's delayed live-stop passes (0.9 s) end first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** The first shown TextView with exactly this text, or null. */
    static TextView shown(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text, false);
    }

    private static TextView find(View v, String text, boolean inCard) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()
                && (!inCard || ((View) v.getParent()).isClickable())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text, inCard);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first hub card (the clickable parent of the title) of a clip. */
    private static View card(Activity a, String title) {
        TextView t = find(a.getWindow().getDecorView(), title, true);
        assertNotNull(title, t);
        return (View) t.getParent();
    }

    private static ExoPlayer player(MainActivity main) {
        try {
            Field f = MainActivity.class.getDeclaredField("playerHolder");
            f.setAccessible(true);
            return ((PlayerHolder) f.get(main)).getPlayer();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String playing(MainActivity main) {
        MediaItem item = player(main).getCurrentMediaItem();
        return String.valueOf(item.localConfiguration.uri);
    }

    private static WebView webView(Activity a) {
        ViewGroup root = a.getWindow().getDecorView().findViewWithTag("xplay_yt_embed_root");
        assertNotNull(root);
        assertEquals(View.VISIBLE, root.getVisibility());
        return (WebView) root.getChildAt(0);
    }

    /** Calls the page's JavaScript interface as the page's script would. */
    private static void bridge(WebView wv, String method) throws Exception {
        Object b = shadowOf(wv).getJavascriptInterface("XPlayYT");
        java.lang.reflect.Method m = b.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(b);
    }
}
