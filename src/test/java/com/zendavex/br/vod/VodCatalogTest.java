package com.zendavex.br.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import com.zendavex.br.inject.VodCatalogController;
import com.zendavex.br.inject.VodProgressStore;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.ui.MainActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Filmes, Séries, detalhe e player VOD na tela principal, com a conta paga do AppFixture. */
@RunWith(RobolectricTestRunner.class)
public class VodCatalogTest {
    private MainActivity main;
    private View root;

    @Before
    public void boot() {
        main = AppFixture.startMain();
        root = main.getWindow().getDecorView();
    }

    /** Fecha a MainActivity: o app guarda player e painéis em campos estáticos. */
    @After
    public void close() {
        AppFixture.controller().pause().stop().destroy();
        AppFixture.idle();
    }

    @Test
    public void moviesHubCategoryDetailPlayAndResume() {
        // Progresso de uma sessão anterior de "Operação Cais" (20 min).
        VodProgressStore.save(main, VodProgressStore.movieKey(2002), 1_200_000L, 5_700_000L, "Operação Cais (2019)", null);
        click(waitTag("xplay_btn_filmes"));
        assertNotNull(waitText("GÊNEROS"));
        pause(700); // o hub ignora OK nos primeiros 650 ms
        click(waitText("GÊNEROS"));
        click(waitTag("10")); // categoria Ação
        assertNotNull(waitText("Fuga na Serra (2021)"));
        click(waitText("Operação Cais (2019)"));
        assertNotNull(waitText("Agentes infiltrados no porto de Santos."));
        assertNotNull(waitText("Assistir do início"));
        click(waitTag("xplay_detail_resume"));
        Player p = waitPlayer();
        // extensão do contêiner (mkv) vinda do catálogo; continua da posição salva
        assertTrue(uri(p), uri(p).endsWith("/movie/" + AppFixture.USER + "/" + AppFixture.PASS + "/2002.mkv"));
        assertEquals(1_200_000L, VodCatalogController.cinemaResumeMsForPlay());
    }

    @Test
    public void seriesSeasonsEpisodesPlayAndNext() {
        click(waitTag("xplay_btn_series"));
        assertNotNull(waitText("GÊNERO"));
        pause(700);
        click(waitText("GÊNERO"));
        click(waitTag("20"));
        click(waitText("Cidade Baixa"));
        assertNotNull(waitTag("xplay_detail_season_2"));
        assertNotNull(waitText("T1 E3 · Desfecho"));
        assertNull(find(root, "T2 E1 · Retorno"));
        click(tag("xplay_detail_season_2"));
        assertNotNull(waitText("T2 E2 · Fim de Linha"));
        click(tag("xplay_detail_season_1"));
        click(waitTag("xplay_detail_ep_300113"));
        Player p = waitPlayer();
        assertTrue(uri(p), uri(p).endsWith("/series/" + AppFixture.USER + "/" + AppFixture.PASS + "/300113.mp4"));
        click(waitText("Próximo"));
        assertTrue(AppFixture.waitUntil(() -> uri(p).endsWith("/300121.mp4"), 3000));
    }

    // ------------------------------------------------------------------ helpers

    static void click(View v) {
        assertNotNull("view", v);
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        assertNotNull("clicável", v);
        v.performClick();
        AppFixture.idle();
    }

    static void pause(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** View visível com esta tag. */
    private View tag(String t) {
        return findTag(root, t);
    }

    static View findTag(View v, String t) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (t.equals(v.getTag())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findTag(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        }
        return null;
    }

    private View waitTag(String t) {
        AppFixture.waitUntil(() -> tag(t) != null, 5000);
        return tag(t);
    }

    private View waitText(String t) {
        AppFixture.waitUntil(() -> find(root, t) != null, 5000);
        return find(root, t);
    }

    static String text(View v) {
        return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : null;
    }

    /** TextView visível com exatamente este texto. */
    static View find(View v, String t) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (t.equals(text(v))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        }
        return null;
    }

    private Player waitPlayer() {
        AppFixture.waitUntil(() -> player(root) != null && player(root).getCurrentMediaItem() != null, 3000);
        return player(root);
    }

    private static Player player(View v) {
        if (v instanceof PlayerView && ((PlayerView) v).getPlayer() != null) return ((PlayerView) v).getPlayer();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Player r = player(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static String uri(Player p) {
        MediaItem m = p.getCurrentMediaItem();
        return m == null || m.localConfiguration == null ? "" : String.valueOf(m.localConfiguration.uri);
    }
}
