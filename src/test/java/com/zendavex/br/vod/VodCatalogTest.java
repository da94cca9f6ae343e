package com.zendavex.br.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.zendavex.br.inject.UiPerfMode;
import com.zendavex.br.inject.VodCatalogController;
import com.zendavex.br.inject.VodProgressStore;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.br.ui.MainActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import com.zendavex.br.testenv.FreshAppRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Filmes, Séries, detalhe e player VOD na tela principal, com a conta paga do AppFixture. */
@RunWith(FreshAppRunner.class)
public class VodCatalogTest {
    private MainActivity main;
    private View root;

    @Rule
    public final TestName test = new TestName();

    @Before
    public void boot() {
        if (test.getMethodName().startsWith("panelRenamed")) {
            // O provedor tem a categoria "07" (DOCUMENTÁRIOS); o painel a lista primeiro, como
            // "Documentários".
            StubEnv.start().iptv().addMovieCategory("07", "DOCUMENTÁRIOS", 2006, "Planeta Azul (2023)");
            StubEnv.start().panel().addVodCategory("07", "Documentários", 0);
        }
        home(AppFixture.startMain());
    }

    private void home(MainActivity a) {
        main = a;
        root = main.getWindow().getDecorView();
        // Um boot depois de outro no mesmo processo (estado estático) pode abrir o último canal em
        // tela cheia ou a última grade sem o cabeçalho: Voltar traz o menu, como faria o usuário.
        for (int i = 0; i < 3 && !AppFixture.waitUntil(() -> tag("xplay_btn_filmes") != null, 6000); i++) {
            back();
            pause(900);
        }
    }

    @After
    public void close() {
        AppFixture.close();
    }

    @Test
    public void moviesHubCategoryDetailPlayAndResume() {
        click(waitTag("xplay_btn_filmes"));
        assertNotNull(waitText("GÊNEROS"));
        pause(700); // o hub ignora OK nos primeiros 650 ms
        click(waitText("GÊNEROS"));
        click(waitTag("10")); // categoria Ação
        assertNotNull(waitText("Fuga na Serra (2021)"));
        click(waitText("Operação Cais (2019)"));
        assertNotNull(waitText("Agentes infiltrados no porto de Santos."));
        click(waitTag("xplay_detail_play"));
        Player p = waitPlayer();
        // extensão do contêiner (mkv) vinda do catálogo
        assertTrue(uri(p), uri(p).endsWith("/movie/" + AppFixture.USER + "/" + AppFixture.PASS + "/2002.mkv"));
        assertTrue(AppFixture.waitUntil(() -> p.getCurrentPosition() >= 12_000L, 15000));
        long before = p.getCurrentPosition();
        key(KeyEvent.KEYCODE_DPAD_RIGHT); // barra oculta: +10 s, e a barra mostra tempo e duração
        assertTrue(p.getCurrentPosition() + " após " + before, p.getCurrentPosition() >= before + 10_000L);
        assertNotNull(find(root, "1:35:00"));
        assertNotNull(find(root, clock(p.getCurrentPosition())));
        back(); // esconde a barra
        key(KeyEvent.KEYCODE_DPAD_LEFT); // barra oculta: −10 s
        assertTrue(p.getCurrentPosition() < before + 10_000L);
        back(); // esconde a barra
        back(); // sai do player
        assertTrue(AppFixture.waitUntil(() -> !VodCatalogController.isPlaybackActive(), 3000));
        long saved = VodProgressStore.getPositionMs(main, VodProgressStore.movieKey(2002));
        assertTrue(String.valueOf(saved), saved >= before);
        assertNotNull(waitText("▶ Continuar de " + clock(saved)));
        assertEquals(1, VodProgressStore.listRecent(main, 10).size()); // no Histórico

        click(waitTag("xplay_detail_resume"));
        Player p2 = waitPlayer();
        assertTrue(AppFixture.waitUntil(() -> p2.isPlaying(), 10000));
        assertTrue(p2.getCurrentPosition() + " ~ " + saved, Math.abs(p2.getCurrentPosition() - saved) < 5_000L);
        back();
        assertTrue(AppFixture.waitUntil(() -> !VodCatalogController.isPlaybackActive(), 3000));
        click(waitText("Assistir do início"));
        Player p3 = waitPlayer();
        assertTrue(AppFixture.waitUntil(() -> p3.isPlaying(), 10000));
        assertTrue(String.valueOf(p3.getCurrentPosition()), p3.getCurrentPosition() < 5_000L);
    }

    @Test
    public void posterGridShowsAgainInANewMainScreen() {
        // Uma caixa de 4 GB (não limitada) mostra a grade de posters em RecyclerView; detecta de
        // novo, como o UiPerfModeTest.
        ActivityManager am = (ActivityManager) main.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4096L * 1024L * 1024L;
        shadowOf(am).setMemoryInfo(mi);
        shadowOf(am).setMemoryClass(256);
        ReflectionHelpers.setStaticField(UiPerfMode.class, "detected", false);
        UiPerfMode.init(main);
        // A grade de uma categoria de filmes, e de novo numa nova MainActivity do mesmo processo
        // (o app aberto de novo).
        for (int run = 0; run < 2; run++) {
            if (run == 1) home((MainActivity) AppFixture.boot());
            click(waitTag("xplay_btn_filmes"));
            assertNotNull(waitText("GÊNEROS"));
            pause(700);
            click(waitText("GÊNEROS"));
            click(waitTag("10")); // categoria Ação
            View card = waitText("Fuga na Serra (2021)");
            while (card != null && !(card instanceof RecyclerView)) card = card.getParent() instanceof View ? (View) card.getParent() : null;
            assertTrue("grade de posters " + run, card != null && ((RecyclerView) card).getAdapter() != null);
            assertNotNull(find(card, "Operação Cais (2019)"));
        }
    }

    @Test
    public void panelRenamedCategoryWithZeroPaddedIdOpensWithItsFilms() {
        // A categoria "07" do provedor aparece com o nome do painel e abre com o seu filme.
        click(waitTag("xplay_btn_filmes"));
        for (int i = 0; i < 4 && find(root, "Documentários") == null; i++) {
            if (i > 0) back(); // lista anterior à organização do painel: volta ao hub e reabre
            assertNotNull(waitText("GÊNEROS"));
            pause(700);
            click(waitText("GÊNEROS"));
            AppFixture.waitUntil(() -> find(root, "Documentários") != null, 3000);
        }
        click(waitText("Documentários"));
        assertNotNull(waitText("Planeta Azul (2023)"));
        assertNull(find(root, "Fuga na Serra (2021)"));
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
        // T1E3 visto até 40:50 de 45:00: continua dali, o usuário avança até perto do fim e o
        // próximo episódio (T2E1) começa sozinho, depois T2E2.
        VodProgressStore.save(main, VodProgressStore.episodeKey(300113), 2_450_000L, 2_700_000L, "Cidade Baixa", null, 3001);
        click(waitTag("xplay_detail_ep_300113"));
        Player p = waitPlayer();
        assertTrue(uri(p), uri(p).endsWith("/series/" + AppFixture.USER + "/" + AppFixture.PASS + "/300113.mp4"));
        // tocando: o portão de buffer da retomada, que engole as teclas, já liberou
        assertTrue(AppFixture.waitUntil(() -> p.isPlaying() && p.getCurrentPosition() >= 2_450_000L, 15000));
        nearEnd(p);
        assertTrue(AppFixture.waitUntil(() -> uri(p).endsWith("/300121.mp4"), 30000));
        nearEnd(p);
        assertTrue(AppFixture.waitUntil(() -> uri(p).endsWith("/300122.mp4"), 30000));
        // T2E2 é o último: termina e fica no fim, nada o recomeça
        nearEnd(p);
        assertTrue(AppFixture.waitUntil(() -> p.getPlaybackState() == Player.STATE_ENDED, 30000));
        pause(3000);
        assertTrue(uri(p) + " " + p.getCurrentPosition(), uri(p).endsWith("/300122.mp4")
                && p.getPlaybackState() == Player.STATE_ENDED && p.getCurrentPosition() >= 2_690_000L);
    }

    /**
     * → avança 10 s com a barra oculta e 4 % (108 s) na barra focada; o salto vale quando os
     * toques param. Para a menos de 4 % do fim do episódio (45 min): um toque a mais saltaria ao fim.
     */
    private void nearEnd(Player p) {
        assertTrue(AppFixture.waitUntil(() -> {
            if (p.getCurrentPosition() < 2_590_000L) {
                key(KeyEvent.KEYCODE_DPAD_RIGHT);
                pause(500);
            }
            return p.getCurrentPosition() >= 2_590_000L;
        }, 20000));
    }

    @Test
    public void playerBarButtonsTakeTheRemotesFocus() {
        click(waitTag("xplay_btn_kids"));
        click(waitText("Assistir agora"));
        click(waitTag("xplay_detail_play"));
        Player p = waitPlayer();
        // Passado o início: até o primeiro quadro o portão de buffer manda tocar de novo.
        assertTrue(AppFixture.waitUntil(() -> p.isPlaying() && p.getCurrentPosition() > 1000L, 15000));
        key(KeyEvent.KEYCODE_DPAD_CENTER); // mostra a barra, com o foco na barra de progresso
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        View pausar = find(root, "Pausar");
        assertTrue(pausar.isFocused());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        long at = p.getCurrentPosition();
        pause(2000);
        assertEquals(at, p.getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(AppFixture.waitUntil(() -> p.getCurrentPosition() > at + 1000L, 10000));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(find(root, "+10s").isFocused());
        // Qualidade → Auto volta à seleção adaptativa, sem desligar o vídeo
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT); // Áudio, Legendas, Qualidade
        assertTrue(find(root, "Qualidade").isFocused());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker != null && picker.isShowing());
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        AppFixture.idle();
        assertNotNull(find(root, "Auto"));
        assertFalse(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(main.getCurrentFocus() instanceof SeekBar);
        long before = p.getCurrentPosition();
        key(KeyEvent.KEYCODE_DPAD_RIGHT); // 4 % de 80 min
        assertTrue(AppFixture.waitUntil(() -> p.getCurrentPosition() >= before + 190_000L, 5000));
    }

    @Test
    public void kidsHomePlayThenStreamingPlatform() {
        click(waitTag("xplay_btn_kids"));
        assertNotNull(waitText("Filmes Infantis"));
        assertNotNull(find(root, "O Pequeno Dragão (2020)"));
        assertNull(find(root, "Fuga na Serra (2021)")); // só as categorias infantis
        click(find(root, "Assistir agora"));
        click(waitTag("xplay_detail_play"));
        Player p = waitPlayer();
        assertTrue(uri(p), uri(p).endsWith("/movie/" + AppFixture.USER + "/" + AppFixture.PASS + "/2004.mp4"));
        back(); // ainda carregando: Voltar sai do player
        assertTrue(AppFixture.waitUntil(() -> !VodCatalogController.isPlaybackActive(), 3000));
        assertNotNull(waitTag("xplay_detail_play"));
        pause(700); // Voltar em rajada logo após sair do player é engolido
        back();
        assertNotNull(waitText("Filmes Infantis"));

        click(waitTag("xplay_btn_streaming"));
        click(waitTag("xplay_stream_card_netflix"));
        // A fatia da Netflix no catálogo (partição por id): só o filme 2004; adultos nunca.
        assertNotNull(waitText("O Pequeno Dragão (2020)"));
        assertNull(find(root, "Operação Cais (2019)"));
        assertNull(find(root, "Noite Quente (2018)"));
    }

    @Test
    public void parentalGateSearchAndFavourites() {
        click(waitTag("xplay_btn_filmes"));
        assertNotNull(waitText("GÊNEROS"));
        pause(700);
        click(waitText("GÊNEROS"));
        click(waitTag("13")); // Adultos: pede a senha
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate != null && gate.isShowing());
        View dlg = gate.getWindow().getDecorView();
        EditText pin = (EditText) findClass(dlg, EditText.class);
        pin.setText("1234");
        click(find(dlg, "Entrar"));
        assertNotNull(find(dlg, "Senha incorreta."));
        assertNull(find(root, "Noite Quente (2018)"));
        pin.setText("0000"); // senha padrão sem senha cadastrada
        click(find(dlg, "Entrar"));
        assertNotNull(waitText("Noite Quente (2018)"));
        assertNull(find(root, "Fuga na Serra (2021)"));

        click(tag(VodCatalogController.TAG_SEARCH));
        View kb = waitTag("xplay_vod_kb_overlay");
        for (String k : new String[] {"C", "A", "I", "S"}) click(find(kb, k));
        assertNotNull(waitText("Operação Cais (2019)"));
        assertNull(find(root, "Casamento de Verão (2022)"));
        click(find(root, "Operação Cais (2019)"));
        click(waitTag("xplay_detail_fav"));
        assertTrue(AppFixture.prefs().isFavorite(2002));
        back();
        click(waitTag(VodCatalogController.TAG_FAV));
        assertNotNull(waitText("Operação Cais (2019)"));
        assertNull(find(root, "Noite Quente (2018)"));
    }

    @Test
    public void historyResumeDeleteOneAndClearAll() {
        VodProgressStore.save(main, VodProgressStore.movieKey(2001), 600_000L, 5_000_000L, "Fuga na Serra (2021)", null);
        VodProgressStore.save(main, VodProgressStore.movieKey(2002), 1_200_000L, 5_700_000L, "Operação Cais (2019)", null);
        click(waitTag("xplay_btn_history"));
        View hist = waitTag("xplay_watch_history_root");
        assertNotNull(find(hist, "21%")); // Operação Cais: 20 de 95 min
        pause(700); // o histórico ignora OK logo ao abrir
        click(find(hist, "Operação Cais (2019)"));
        Player p = waitPlayer();
        assertTrue(uri(p), uri(p).endsWith("/2002.mkv"));
        assertEquals(1_200_000L, VodCatalogController.cinemaResumeMsForPlay());
        back();
        assertTrue(AppFixture.waitUntil(() -> !VodCatalogController.isPlaybackActive(), 3000));
        assertNotNull(waitText("▶ Continuar de 20:00")); // o detalhe do filme
        pause(700);
        back(); // → catálogo
        pause(700);
        back(); // → hub de Filmes, com o cabeçalho

        click(waitTag("xplay_btn_history"));
        View hist2 = waitTag("xplay_watch_history_root");
        pause(700);
        click(find(hist2, "Selecionar para apagar"));
        click(find(hist2, "Fuga na Serra (2021)"));
        click(find(hist2, "Apagar selecionados (1)"));
        assertFalse(VodProgressStore.hasResume(main, VodProgressStore.movieKey(2001)));
        assertTrue(VodProgressStore.hasResume(main, VodProgressStore.movieKey(2002)));
        assertNull(find(hist2, "Fuga na Serra (2021)"));
        click(find(hist2, "Limpar histórico"));
        click(find(hist2, "Sim, apagar tudo"));
        assertTrue(VodProgressStore.listRecent(main, 10).isEmpty());
        assertNotNull(find(hist2, "Nenhum conteúdo assistido recentemente."));
    }

    // ------------------------------------------------------------------ helpers

    private void key(int code) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppFixture.idle();
    }

    private static String clock(long ms) {
        long s = ms / 1000L;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%02d:%02d", s / 60, s % 60);
    }

    private void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    static View findClass(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findClass(((ViewGroup) v).getChildAt(i), c);
                if (r != null) return r;
            }
        }
        return null;
    }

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
        if (!AppFixture.waitUntil(() -> tag(t) != null, 15000)) screen("sem " + t);
        return tag(t);
    }

    private View waitText(String t) {
        if (!AppFixture.waitUntil(() -> find(root, t) != null, 5000)) screen("sem " + t);
        return find(root, t);
    }

    /** Imprime a árvore visível (tags e textos), para o diagnóstico de uma falha. */
    private void screen(String why) {
        StringBuilder sb = new StringBuilder(why).append('\n');
        dump(root, "", sb);
        System.out.println(sb);
    }

    private static void dump(View v, String ind, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getTag() != null || v instanceof TextView) sb.append(ind).append(v.getTag()).append(' ').append(text(v)).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ", sb);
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
