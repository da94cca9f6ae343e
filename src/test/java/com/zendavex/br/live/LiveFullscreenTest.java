package com.zendavex.br.live;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static com.zendavex.br.live.LiveUi.click;
import static com.zendavex.br.live.LiveUi.field;
import static com.zendavex.br.live.LiveUi.key;
import static com.zendavex.br.live.LiveUi.row;
import static com.zendavex.br.live.LiveUi.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.zendavex.br.R;
import com.zendavex.br.data.LiveStream;
import com.zendavex.br.inject.ChannelProblemReportDialog;
import com.zendavex.br.inject.LiveQuickGrid;
import com.zendavex.br.player.PlayerHolder;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.br.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendavex.br.testenv.FreshAppRunner;

@RunWith(FreshAppRunner.class)
public class LiveFullscreenTest {

    private static MainActivity fullscreenOn(String category, String channel) {
        MainActivity a = AppFixture.startMain();
        LiveUi.settle(3000); // the header's deferred boot panels re-show the browse once, ~3 s in
        RecyclerView cats = a.findViewById(R.id.categoryList);
        RecyclerView chans = a.findViewById(R.id.channelList);
        click(row(cats, category));
        click(row(chans, channel));
        assertTrue(AppFixture.waitUntil(() -> {
            LiveStream s = field(a, "currentStream");
            return s != null && channel.equals(s.getName());
        }, 5_000));
        click(row(chans, channel)); // OK again on the previewed channel: fullscreen
        assertEquals(View.GONE, a.findViewById(R.id.channelsContent).getVisibility());
        return a;
    }

    private static String playing(MainActivity a) {
        LiveStream s = field(a, "currentStream");
        return s.getName();
    }

    private static View tagged(MainActivity a, String tag) {
        View v = a.getWindow().getDecorView().findViewWithTag(tag);
        return v != null && v.getVisibility() == View.VISIBLE ? v : null;
    }

    private static String padding(View v) {
        return v.getPaddingLeft() + "," + v.getPaddingTop() + "," + v.getPaddingRight() + "," + v.getPaddingBottom() + ";";
    }

    /**
     * A channel plays in the preview and in fullscreen. While its stream is off the air the player
     * fails, and the app replays it by itself until it is back.
     */
    @Test
    public void channelPlaysAndIsReplayedAfterItsStreamFails() {
        StubEnv.start().iptv().setOffline(106, true);
        MainActivity a = AppFixture.startMain();
        LiveUi.settle(3000);
        click(row(a.findViewById(R.id.categoryList), "Esportes"));
        click(row(a.findViewById(R.id.channelList), "ESPN HD"));
        PlayerHolder h = field(a, "playerHolder");
        LiveUi.settle(8000); // past the player's own load retries: it fails
        assertFalse(h.getPlayer().isPlaying());
        StubEnv.start().iptv().setOffline(106, false);
        assertTrue(AppFixture.waitUntil(() -> h.getPlayer().isPlaying() && h.getPlayer().getCurrentPosition() > 2000, 15_000));
        click(row(a.findViewById(R.id.channelList), "ESPN HD")); // fullscreen
        assertEquals(View.GONE, a.findViewById(R.id.channelsContent).getVisibility());
        long at = h.getPlayer().getCurrentPosition();
        LiveUi.settle(1500);
        assertTrue(h.getPlayer().isPlaying() && h.getPlayer().getCurrentPosition() > at);
    }

    /** Zap, the channel bar and its schedule, the quick grid, Back down to the exit dialog. */
    @Test
    public void fullscreenZapBarScheduleQuickGridAndBackToExit() {
        MainActivity a = fullscreenOn("Esportes", "ESPN HD");
        key(a, KEYCODE_DPAD_DOWN); // wraps inside the category
        assertEquals("Sportv HD", playing(a));
        View bar = tagged(a, "xplay_osd_bar");
        assertNotNull("barra aparece ao trocar de canal", bar);
        assertTrue(texts(bar), texts(bar).contains("1  Sportv HD\nAgora "));
        key(a, KEYCODE_DPAD_UP);
        assertEquals("ESPN HD", playing(a));
        assertTrue(texts(bar).contains("3  ESPN HD"));

        key(a, KEYCODE_DPAD_CENTER); // focused action 0: Programação
        assertTrue(AppFixture.waitUntil(() -> tagged(a, "xplay_osd_schedule") != null
                && texts(tagged(a, "xplay_osd_schedule")).contains("• AO VIVO"), 10_000));
        assertTrue(texts(tagged(a, "xplay_osd_schedule")).startsWith("Programação · ESPN HD"));
        // a volume key with the schedule open is left to the system, and the schedule stays open
        assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertNotNull(tagged(a, "xplay_osd_schedule"));
        key(a, KEYCODE_BACK);
        assertEquals(null, tagged(a, "xplay_osd_schedule"));
        assertNotNull(tagged(a, "xplay_osd_bar"));
        key(a, KEYCODE_BACK);
        assertEquals(null, tagged(a, "xplay_osd_bar"));
        assertEquals(View.GONE, a.findViewById(R.id.channelsContent).getVisibility());

        View cat = a.findViewById(R.id.categoriesPanel), ch = a.findViewById(R.id.channelsPanel);
        String pads = padding(cat) + padding(ch);
        key(a, KEYCODE_DPAD_CENTER); // bar hidden: OK opens the quick grid
        assertTrue(LiveQuickGrid.isActive());
        assertEquals(View.VISIBLE, a.findViewById(R.id.channelsContent).getVisibility());
        key(a, KEYCODE_BACK);
        assertFalse(LiveQuickGrid.isActive());
        // closing the grid gives the browse panels back their own padding
        assertEquals(pads, padding(cat) + padding(ch));
        assertEquals(View.GONE, a.findViewById(R.id.channelsContent).getVisibility());
        key(a, KEYCODE_BACK); // fullscreen → channel browse
        assertEquals(View.VISIBLE, a.findViewById(R.id.channelsContent).getVisibility());
        assertEquals("ESPN HD", playing(a));
        key(a, KEYCODE_BACK); // at the root: exit dialog
        Dialog exit = field(a, "exitDialog");
        assertTrue(exit != null && exit.isShowing());
    }

    /** Bar action "Reportar problema": the report reaches the panel, and its resolution comes back. */
    @Test
    public void reportChannelProblemThenSeeItResolved() {
        MainActivity a = fullscreenOn("Canais Abertos", "SBT HD");
        key(a, KEYCODE_DPAD_RIGHT); // shows the bar
        key(a, KEYCODE_DPAD_RIGHT); // focus on "Reportar problema"
        key(a, KEYCODE_DPAD_CENTER);
        assertTrue(ChannelProblemReportDialog.isShowing());
        Dialog reasons = LiveUi.staticField(ChannelProblemReportDialog.class, "openDialog");
        View content = reasons != null ? reasons.getWindow().getDecorView()
                : LiveUi.staticField(ChannelProblemReportDialog.class, "openContentRoot");
        assertTrue(texts(content), texts(content).contains("SBT HD"));
        click(LiveUi.find(content, "2.  Sem sinal ou erro de conexão"));

        StubEnv.start().panel().resolveReports(AppFixture.USER);
        assertTrue("aviso de resolvido", AppFixture.waitUntil(() -> texts(a.getWindow().getDecorView())
                .contains("O canal foi verificado e já está funcionando. Obrigado por avisar!"), 30_000));
    }
}
