/*
 * Tests YouTubeEmbedPlayer on a bare Activity, with no app screen around it. Before each test, a
 * four-item queue with one blank id is opened at start index 1. After each test, Back closes the
 * player if it is still open, since its open state is static. The page never runs. Tests read the
 * HTML given to loadDataWithBaseURL, answer evaluateJavascript callbacks by hand, call the XPlayYT
 * JavaScript interface by reflection, and advance the main looper's clock to reach timed steps
 * such as the skip debounce and the watchdog.
 */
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
import com.zendavex.br.inject.YouTubeEmbedPlayer;
import com.zendavex.br.inject.YouTubeEmbedPlayer.QueueItem;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Rules of the embedded player on its own: queue, end of clip, captions/quality answers, failure. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeEmbedPlayerTest {
    private Activity a;
    /**
     * Counts calls of the close callback passed to playQueue; after a single Back it must be
     * exactly 1.
     */
    private int closed;

    @Before
    public void open() {
        a = Robolectric.buildActivity(Activity.class).setup().get();
        // An item without id is dropped; start index 1 (the invalid one) picks the next valid item.
        YouTubeEmbedPlayer.playQueue(a, Arrays.asList(new QueueItem("idA", "Clipe A", null),
                new QueueItem(" ", "sem id", null), new QueueItem("idB", "Clipe B", null),
                new QueueItem("idC", "Clipe C", null)), 1, () -> closed++, null);
        // idle(0) runs posted main-looper tasks without moving the clock, so the first page load
        // is in place before a test reads it.
        idle(0);
    }

    @After
    public void close() {
        if (YouTubeEmbedPlayer.isOpen()) YouTubeEmbedPlayer.handleBack(a);
    }

    @Test
    public void queueSkipsInvalidItemsEndAdvancesOnceAndNextWraps() throws Exception {
        // With the blank item dropped, three remain (idA, idB, idC). Start index 1 lands on idB,
        // shown as "2/3", and previous is enabled because idB is not first.
        assertTrue(loaded().contains("videoId:'idB'"));
        assertNotNull(PlayMusicTest.shown(a, "2/3"));
        assertTrue(PlayMusicTest.shown(a, "⏮  Anterior").isEnabled());

        // The page's end event, twice in a row: one advance only.
        bridge("onEnded");
        // The second onEnded must not advance again. The result is idC at "3/3", and the "next"
        // label wraps to "Clipe A".
        bridge("onEnded");
        idle(0);
        assertTrue(loaded().contains("videoId:'idC'"));
        assertNotNull(PlayMusicTest.shown(a, "3/3"));
        assertNotNull(PlayMusicTest.shown(a, "A seguir: Clipe A"));

        // Next from the last clip wraps to the first (after the skip debounce); previous is off there.
        PlayMusicTest.shown(a, "Próximo  ⏭").performClick();
        // 2000 ms of looper time passes the skip debounce before the wrapped load of idA shows up.
        // On the first item, previous is disabled.
        idle(2000);
        assertTrue(loaded().contains("videoId:'idA'"));
        assertFalse(PlayMusicTest.shown(a, "⏮  Anterior").isEnabled());

        YouTubeEmbedPlayer.handleBack(a);
        assertFalse(YouTubeEmbedPlayer.isOpen());
        assertEquals(1, closed);
        // Closing removes the tagged root from the window, not just hides it.
        assertNull(a.getWindow().getDecorView().findViewWithTag("xplay_yt_embed_root"));
    }

    @Test
    public void captionsAndQualityFollowThePageAnswers() {
        PlayMusicTest.shown(a, "Legendas: desligadas").performClick();
        // Each button click asks the page through evaluateJavascript, and answer feeds the reply.
        // The JSON string "none" marks captions unavailable, and "on" turns the label on.
        answer("\"none\"");
        assertNotNull(PlayMusicTest.shown(a, "Legendas: indisponíveis"));
        PlayMusicTest.shown(a, "Legendas: indisponíveis").performClick();
        answer("\"on\"");
        assertNotNull(PlayMusicTest.shown(a, "Legendas: ligadas"));

        // No levels yet (player not ready): a notice, no panel.
        PlayMusicTest.shown(a, "Qualidade: 144p").performClick();
        // An empty level list means the player is not ready yet, so only a toast appears and no
        // panel opens.
        answer("\"\"");
        assertEquals("Qualidades disponíveis assim que o clipe começar.", ShadowToast.getTextOfLatestToast());
        PlayMusicTest.shown(a, "Qualidade: 144p").performClick();
        // Each comma-separated level becomes a choice, with hd720 shown as 720p. Picking it
        // evaluates xplaySetQuality('hd720',true) and relabels the button.
        answer("\"auto,hd720,tiny\"");
        PlayMusicTest.shown(a, "720p").performClick();
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("xplaySetQuality('hd720',true)"));
        assertNotNull(PlayMusicTest.shown(a, "Qualidade: 720p"));

        // Back with the panel open closes only the panel.
        PlayMusicTest.shown(a, "Qualidade: 720p").performClick();
        answer("\"auto,hd720,tiny\"");
        // handleBack returns true when it consumed Back. With the panel open, it removes only the
        // panel (its "automática" choice disappears) and the player stays open.
        assertTrue(YouTubeEmbedPlayer.handleBack(a));
        assertNull(PlayMusicTest.shown(a, "automática"));
        assertTrue(YouTubeEmbedPlayer.isOpen());
    }

    @Test
    public void clipThatNeverPlaysEndsInRetryHintAndOkReloads() {
        // Watchdog: soft play, page reload, then the retry/exit hint.
        idle(40_000);
        assertNotNull(PlayMusicTest.shown(a, "OK para tentar · VOLTAR para sair"));
        View focused = a.getWindow().getDecorView().findFocus();
        // OK on the focused hint reloads the same clip, idB, and brings the loading cover back.
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNotNull(PlayMusicTest.shown(a, "Carregando videoclipe…"));
        assertTrue(loaded().contains("videoId:'idB'"));
    }

    private void idle(long ms) {
        // Advances Robolectric's main-looper clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private WebView web() {
        // The WebView is the first child of the tagged player root.
        return (WebView) ((ViewGroup) a.getWindow().getDecorView().findViewWithTag("xplay_yt_embed_root")).getChildAt(0);
    }

    private String loaded() {
        return shadowOf(web()).getLastLoadDataWithBaseURL().data;
    }

    /** The page answering the last evaluateJavascript. */
    private void answer(String json) {
        // Only the most recent evaluateJavascript callback is answered; an earlier pending one
        // never gets a reply.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        idle(0);
    }

    private void bridge(String method) throws Exception {
        Object b = shadowOf(web()).getJavascriptInterface("XPlayYT");
        // Looks up a no-argument method on the runtime class of the interface object, the way the
        // page's script would call it by name.
        java.lang.reflect.Method m = b.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(b);
    }
}
