/*
 * Builds a music home screen as a layer inside the VOD catalog's root frame, with a rotating
 * featured banner, two side cards, a row of category chips and three horizontal clip rows. Views
 * and data live in static fields, so the layer survives hide and show and is reused on re-entry.
 * show() mounts the layer through ensure() and paints whatever is in memory (or skeletons). It
 * then fetches the catalog on a two-thread pool and posts the result back to the main handler,
 * where a generation counter drops stale replies. Picking a category either reuses the catalog or
 * loads a per-genre feed cached in genreCache, and collapses the screen to a single row. D-pad
 * navigation runs on a custom grid (row 0 banner, 1 chips, 2 to 4 clip rows, 5 retry), whose last
 * focused cell, kept in savedRow and savedCol, is restored after playback or re-entry.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tela inicial do Play Music: banner rotativo, categorias e fileiras de clipes,
 * montada dentro da camada do catalogo VOD.
 */
public final class PlayMusicHub {

    /**
     * Tag set on the mounted layer; ensure() looks it up inside the VOD root, so a second show()
     * reuses the same layer instead of stacking another one.
     */
    private static final String TAG = "xplay_pm_hub_v5";
    /**
     * Number of clips first rendered in a category row. fillCategoryRow also uses it as a floor,
     * so the row never starts below this even if categoryShown was lowered.
     */
    private static final int CATEGORY_PREVIEW = 12;

    /**
     * Every view change in this class must run on the main thread, so background results and
     * delayed work are posted through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads shared by the catalog fetch, genre fetches and every thumbnail download.
     * A genre request can therefore queue behind pending image downloads.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    // -------------------------------------------------------------------
    //  DADOS
    // -------------------------------------------------------------------
    private static final String[] CAT_NAMES = {
            "Todos", "Videoclipes", "Sertanejo", "Forró", "Funk",
            "Pagode", "Gospel", "Rock", "Pop", "Eletrônica"
    };
    /**
     * Parallel to CAT_NAMES and CAT_GENRE by index. buildCategories walks CAT_NAMES and reads
     * CAT_ICON with the same index, so the arrays must keep the same length.
     */
    private static final String[] CAT_ICON = {
            "♪", "▶", "♫", "♩", "♬", "✦", "●", "▲", "◆", "★"
    };
    // Genero de cada item do menu (chip -> feed). null = "Todos" (catalogo).
    private static final String[] CAT_GENRE = {
            null, "clips", "sertanejo", "forro", "funk",
            "pagode", "gospel", "rock", "pop", "eletronica"
    };

    // catalogo bruto do servidor
    private static final List<Clip> catalog = new ArrayList<Clip>();

    // fatias curadas a partir do catalogo
    private static final List<Clip> destaques = new ArrayList<Clip>();
    /**
     * Filled only by applySlice from the valid catalog entries; bind renders this list in row 3.
     */
    private static final List<Clip> lancamentos = new ArrayList<Clip>();
    /**
     * Filled by applySlice as a wrapped window of the catalog; bind renders it in row 4.
     */
    private static final List<Clip> maisTocadas = new ArrayList<Clip>();
    /**
     * The first up to five destaques. The banner, the dots, the side cards and the rotation all
     * read from this pool, and featuredIndex points into it.
     */
    private static final List<Clip> featuredPool = new ArrayList<Clip>();
    // musicas por genero (chip), cacheadas por genero — trocar a categoria
    // nao precisa re-baixar
    private static final Map<String, List<Clip>> genreCache =
            new HashMap<String, List<Clip>>();
    // fila ATUAL exibida na fileira de cima quando uma categoria esta ativa
    // (p.ex. "Forro") e quantos itens estao renderizados (cresce ao "Ver mais")
    private static final List<Clip> categoryClips = new ArrayList<Clip>();
    private static int categoryShown = CATEGORY_PREVIEW;
    private static volatile int genreGen = 0;
    /**
     * Kept so applyChrome can hide the whole LANÇAMENTOS scroller, not just its title, while a
     * category is active.
     */
    private static View scrollLanc;
    private static View scrollMais;
    private static TextView titleLanc;
    private static TextView titleMais;
    private static TextView titleDest;

    // -------------------------------------------------------------------
    //  ESTADO DE NAVEGACAO
    // -------------------------------------------------------------------
    private static int catIndex = 0;
    /**
     * Index into featuredPool of the clip in the banner. ROTATE advances it modulo the pool size,
     * and applySlice resets it to 0 when the pool shrinks below it.
     */
    private static int featuredIndex = 0;

    // -------------------------------------------------------------------
    //  VIEWS
    // -------------------------------------------------------------------
    private static View root;
    /**
     * Vertical page scroller; moveFocus scrolls it so the focused card stays inside the viewport.
     */
    private static ScrollView pageScroll;
    private static LinearLayout rowCats;
    private static LinearLayout rowDestaques, rowLancamentos, rowMais;
    /**
     * Side cards showing the pool entries one and two places after the banner clip; paintSide
     * hides them when sideClip returns null.
     */
    private static FrameLayout sideA, sideB;
    private static ImageView bannerImage;
    private static TextView bannerTitle, bannerArtist, bannerDesc;
    private static LinearLayout dots;
    /**
     * Banner plus side cards as one horizontal block, hidden as a unit by applyChrome in category
     * mode.
     */
    private static View stageView;
    private static View listenBtn;
    private static TextView statusView, retryBtn;

    /**
     * Screen density set in ensure(). Every dp() call depends on it, so sizes computed before the
     * first ensure() use a density of 1.
     */
    private static float dens = 1f;
    /**
     * Bumped by each show() and hide(). A catalog fetch result is applied only if the value it
     * captured is still current, so a hide or a newer show discards it.
     */
    private static volatile int loadGen = 0;
    /**
     * True while the layer is meant to be on screen. Posted focus runnables and async callbacks
     * check it so they do nothing after hide().
     */
    private static volatile boolean visible = false;
    /**
     * While true, show(), handleBack() and selectCategory() first close the PlayMusicScreen
     * reading view before acting on this layer.
     */
    private static boolean genreOpen = false;
    /**
     * Signature of the rows last bound by bind(). When it matches, bind() skips rebuilding the
     * rows; setting it to the empty string forces a full rebuild on the next bind().
     */
    private static String boundSig = "";

    // -------------------------------------------------------------------
    //  ROTACAO DO CARROSSEL
    // -------------------------------------------------------------------
    private static final Runnable ROTATE = new Runnable() {
        // Fires every 7 seconds while the layer is visible and the pool has at least two clips;
        // otherwise it returns without rescheduling, and armRotate must restart it.
        @Override public void run() {
            if (!visible || featuredPool.size() < 2) return;
            // While the listen button holds focus the banner stays on the same clip, but the
            // runnable keeps rescheduling itself so rotation resumes once focus leaves. For
            // example, with a pool of 5 and index 4, the next tick wraps to 0.
            if (!bannerFocused) {
                featuredIndex = (featuredIndex + 1) % featuredPool.size();
                paintBanner();
            }
            // Self-reschedule. armRotate removes pending copies before posting, so only one
            // rotation chain runs at a time.
            MAIN.postDelayed(this, 7000);
        }
    };

    private PlayMusicHub() {}

    /**
     * Requires the flag, a visible layer and a layer still attached to a parent; a layer removed
     * from the tree counts as not showing even if visible is true.
     */
    public static boolean isShowing() {
        return visible && root != null && root.getVisibility() == View.VISIBLE && root.getParent() != null;
    }

    /** A camada ja foi montada e esta (ou deve estar) visivel. */
    public static boolean hasHome() {
        // Looser than isShowing(): any built layer that is flagged visible or still set VISIBLE
        // counts, attached or not.
        return root != null && (visible || root.getVisibility() == View.VISIBLE);
    }

    /** Devolve o foco ao ultimo item salvo. */
    public static boolean requestContentFocus() {
        // Focus is moved in a posted runnable so it happens after pending layout. The true result
        // means the request was scheduled, not that focus actually moved.
        if (!isShowing()) return false;
        MAIN.post(new Runnable() { @Override public void run() {
            if (visible) focusSaved();
        }});
        return true;
    }

    // -------------------------------------------------------------------
    //  CONTROLE
    // -------------------------------------------------------------------

    public static void show(final Activity activity) {
        // Order matters here. The reading view is closed first, then the layer is mounted, painted
        // from memory, and only then refreshed from the network.
        if (activity == null) return;
        // Mantem categoria e posicao; so fecha a leitura de genero se estiver aberta.
        if (genreOpen) { genreOpen = false; concealScreen(activity); }
        try { UniTvShell.showWallpaper(activity); } catch (Throwable ignored) {}
        ensure(activity);
        // ensure() leaves root null when the VOD root cannot be created; nothing is shown or
        // fetched in that case.
        if (root == null) return;
        visible = true;
        root.setVisibility(View.VISIBLE);
        root.bringToFront();

        // Re-entrada: repinta na hora com o conteudo em memoria.
        if (!catalog.isEmpty()) {
            if (catIndex == 0) {
                applyChrome(false);     // banner + faixas completas
                applySlice();
                bind(activity, /*skipFocus*/ false);
            } else {
                // categoria selecionada: restaura a visao dela (fileira unica)
                selectCategory(activity, catIndex);
            }
        } else {
            paintSkeleton(activity);
            setStatus("Carregando músicas...");
        }

        // Captures the generation for this fetch; hide() or another show() bumps loadGen and makes
        // this result stale.
        final int gen = ++loadGen;
        IO.execute(new Runnable() { @Override public void run() {
            final List<Clip> items = fetchCatalog(activity);
            MAIN.post(new Runnable() { @Override public void run() {
                // Drops the reply if a newer show/hide happened, the layer was hidden, or the
                // activity is closing.
                if (gen != loadGen || !visible || activity.isFinishing()) return;
                // An empty reply keeps the catalog already in memory. The error text and retry
                // button appear only when there is nothing at all to show.
                if (items.isEmpty()) {
                    if (catalog.isEmpty()) {
                        setStatus("Não foi possível carregar os conteúdos agora.");
                        showRetry(true);
                    }
                    return;
                }
                // The fresh list replaces the catalog wholesale; slices and category rows are
                // derived from it again below.
                catalog.clear();
                catalog.addAll(items);
                if (catIndex == 0) {
                    applyChrome(false);
                    applySlice();
                    bind(activity, /*skipFocus*/ false);
                } else {
                    // Re-runs the selected category so its row is rebuilt from the refreshed
                    // catalog or from the genre cache.
                    selectCategory(activity, catIndex);   // reaplica o filtro
                }
                // Rearms rotation now that featuredPool may have gone from empty to several clips.
                armRotate();
            }});
        }});
        // Arms rotation with whatever pool is in memory; on a first load the pool is empty, so
        // this does nothing until the fetch above rearms it.
        armRotate();
        // Foco no ultimo item salvo, a menos que o header deva manter o foco.
        if (!stayOnHeader()) MAIN.post(new Runnable() { @Override public void run() {
            if (visible && !stayOnHeader()) focusSaved();
        }});
    }

    public static void hide() {
        visible = false;
        genreOpen = false;
        // Any catalog fetch still in flight captured the old value and will be ignored when it
        // posts back.
        loadGen++;          // invalida o refresh em segundo plano no retorno
        bannerFocused = false;
        // Removing the callback stops the self-rescheduling chain; show() or armRotate restarts
        // it.
        MAIN.removeCallbacks(ROTATE);   // sem rotacao escondida animando por baixo
        if (root != null) root.setVisibility(View.GONE);
    }

    /** Esconde a cortina na hora, sem fade, quando o player assume a tela. */
    public static void concealUnderPlayer() {
        // Hides the layer without clearing the visible flag; revealAfterClip restores alpha to 1
        // and visibility afterwards.
        if (root == null) return;
        try { root.setAlpha(0f); } catch (Throwable ignored) {}
        root.setVisibility(View.GONE);
        try { root.setElevation(0f); } catch (Throwable ignored) {}
    }

    /**
     * BACK na cortina. Em uma categoria: fora da fileira de categorias o foco
     * volta para ela; ja nela, volta para "Todos". Em "Todos": com o foco no
     * header retorna false (o sistema trata); senao leva o foco para a aba do
     * header.
     */
    public static boolean handleBack(final Activity activity) {
        // The reading view takes precedence: BACK closes it before any category or header
        // handling.
        if (genreOpen) {
            closeGenre(activity);
            return true;
        }
        if (!isShowing()) return false;

        if (catIndex != 0 && activity != null) {
            View f = activity.getCurrentFocus();
            boolean onNav = f != null && isInside(rowCats, f);
            if (!onNav) {
                // Points the saved cell at the chip of the current category so focusSaved lands on
                // it.
                savedRow = 1; savedCol = catIndex;
                focusSaved();
                return true;
            }
            selectCategory(activity, 0);
            return true;
        }

        try {
            // Returning false hands BACK to the system only when the header already has focus.
            if (VodCatalogController.isHeaderFocusActive(activity)) return false;
            VodCatalogController.focusNavTabStayInSection(activity, 5);
            return true;
        } catch (Throwable ignored) { return true; }
    }

    /**
     * Walks up the parent chain from v; true when container is v itself or one of its ancestors,
     * false once a non-View parent is reached.
     */
    private static boolean isInside(View container, View v) {
        View cur = v;
        while (cur != null) {
            if (cur == container) return true;
            if (cur.getParent() instanceof View) cur = (View) cur.getParent();
            else return false;
        }
        return false;
    }

    /**
     * Chamado quando um clipe termina: fecha a tela de leitura, mostra a
     * camada do catalogo e a cortina, e devolve o foco ao item salvo.
     */
    public static void revealAfterClip(final Activity activity) {
        // Steps run in order: close the reading view, show the channels content and hide the
        // player, restore header and catalog layer, show this layer, then restore focus.
        concealScreen(activity);
        // 1) conteudo de canais visivel por baixo, player escondido.
        if (activity != null) {
            try {
                // getIdentifier returns 0 when no resource has that name, which the next line
                // treats as not found.
                int chId = activity.getResources().getIdentifier(
                        "channelsContent", "id", activity.getPackageName());
                View ch = chId != 0 ? activity.findViewById(chId) : null;
                if (ch != null) { ch.setVisibility(View.VISIBLE); ch.bringToFront(); }
            } catch (Throwable ignored) {}
            try {
                int pvId = activity.getResources().getIdentifier(
                        "playerView", "id", activity.getPackageName());
                View pv = pvId != 0 ? activity.findViewById(pvId) : null;
                if (pv != null) { pv.setVisibility(View.GONE); pv.setAlpha(0f); }
            } catch (Throwable ignored) {}
        }
        // 2) header em modo navegacao, papel de parede e camada do catalogo.
        try { VodCatalogController.keepHeaderForBrowse(activity); } catch (Throwable ignored) {}
        try { UniTvShell.showWallpaper(activity); } catch (Throwable ignored) {}
        FrameLayout vod = VodCatalogController.vodRootPublic();
        if (vod != null) { vod.setVisibility(View.VISIBLE); vod.bringToFront(); }
        // 3) cortina visivel; em categoria, refaz a fileira se estiver vazia.
        if (root != null) {
            visible = true;
            root.setVisibility(View.VISIBLE);
            root.setAlpha(1f);
            root.bringToFront();
        }
        final boolean keepGenre = catIndex != 0;
        applyChrome(keepGenre);
        // Rebuilds row 2 from categoryClips only when it was emptied while the clip played, so an
        // intact row keeps its scroll position and views.
        if (keepGenre && rowDestaques != null && rowDestaques.getChildCount() == 0
                && !categoryClips.isEmpty() && activity != null) {
            if (titleDest != null && catIndex < CAT_NAMES.length) titleDest.setText(CAT_NAMES[catIndex]);
            fillCategoryRow(activity);
        }
        // In a category, focus returns to the first clip of the row rather than to the cell that
        // was saved.
        if (keepGenre) { savedRow = 2; savedCol = 0; }
        // 4) foco no item salvo.
        MAIN.post(new Runnable() { @Override public void run() {
            if (visible) focusSaved();
        }});
    }

    // =====================================================================
    //  LEITURA — delega a PlayMusicScreen
    // =====================================================================

    private static void openGenre(final Activity activity, final int screenIndex) {
        genreOpen = true;
        visible = false;
        if (root != null) root.setVisibility(View.GONE);
        FrameLayout vod = VodCatalogController.vodRootPublic();
        if (vod != null) vod.setVisibility(View.GONE);

        try {
            Class<?> screen = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
            screen.getMethod("show", Activity.class).invoke(null, activity);

            Method openCategory = screen.getDeclaredMethod(
                    "openCategory", Activity.class, int.class);
            openCategory.setAccessible(true);
            openCategory.invoke(null, activity, screenIndex);
            hideOldCategoryMenu(labelForScreen(screenIndex));

            MAIN.postDelayed(new Runnable() { @Override public void run() {
                if (!genreOpen || activity.isFinishing()) return;
                try {
                    Class<?> current = Class.forName(
                            "com.zendavex.br.inject.PlayMusicScreen");
                    Method reopen = current.getDeclaredMethod(
                            "openCategory", Activity.class, int.class);
                    reopen.setAccessible(true);
                    reopen.invoke(null, activity, screenIndex);
                } catch (Throwable ignored) {}
                hideOldCategoryMenu(labelForScreen(screenIndex));
            }}, 450L);
            MAIN.postDelayed(new Runnable() { @Override public void run() {
                if (genreOpen) hideOldCategoryMenu(labelForScreen(screenIndex));
            }}, 1100L);
        } catch (Throwable t) {
            Log.e("XPlayMusic", "openGenre", t);
            genreOpen = false;
            if (vod != null) vod.setVisibility(View.VISIBLE);
            if (root != null) { visible = true; root.setVisibility(View.VISIBLE); }
        }
        try { VodCatalogController.enterPlaybackFullscreen(activity); }
        catch (Throwable ignored) {}
    }

    /** Esconde o menu de categorias antigo da PlayMusicScreen e deixa so a fileira em destaque. */
    private static void hideOldCategoryMenu(String visibleTitle) {
        try {
            Class<?> screen = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
            goneParent(screen, "categoriesRow"); goneParent(screen, "heroImage");
            goneField(screen, "brTitle");      goneField(screen, "brRow");
            goneField(screen, "intlTitle");    goneField(screen, "intlRow");
            goneField(screen, "popularTitle"); goneField(screen, "popularRow");
            Field title = screen.getDeclaredField("featuredTitle");
            title.setAccessible(true); Object titleView = title.get(null);
            if (titleView instanceof TextView && visibleTitle != null && visibleTitle.length() > 0) {
                ((TextView) titleView).setText(visibleTitle); ((TextView) titleView).setVisibility(View.VISIBLE);
            }
            Field row = screen.getDeclaredField("featuredRow");
            row.setAccessible(true); Object rowView = row.get(null);
            if (rowView instanceof View) ((View) rowView).setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {}
    }

    private static void goneParent(Class<?> screen, String name) {
        try {
            Field f = screen.getDeclaredField(name); f.setAccessible(true);
            Object v = f.get(null); if (!(v instanceof View)) return;
            ((View) v).setVisibility(View.GONE);
            if (((View) v).getParent() instanceof View) ((View) ((View) v).getParent()).setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    private static void goneField(Class<?> screen, String name) {
        try {
            Field f = screen.getDeclaredField(name); f.setAccessible(true);
            Object v = f.get(null); if (v instanceof View) ((View) v).setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    private static String labelForScreen(int screenIndex) {
        if (screenIndex >= 0 && screenIndex < CAT_NAMES.length)
            return CAT_NAMES[screenIndex];
        return "";
    }

    /**
     * Hides the reading view and re-shows the existing layer and catalog layer without rebuilding
     * any views.
     */
    private static void closeGenre(Activity activity) {
        genreOpen = false;
        concealScreen(activity);
        // Reexibe a camada ja montada, sem recriar nada.
        FrameLayout vod = VodCatalogController.vodRootPublic();
        if (vod != null) { vod.setVisibility(View.VISIBLE); vod.bringToFront(); }
        if (root != null) { visible = true; root.setVisibility(View.VISIBLE); root.bringToFront(); }
        try { VodCatalogController.keepHeaderForBrowse(activity); }
        catch (Throwable ignored) {}
        try { UniTvShell.showWallpaper(activity); } catch (Throwable ignored) {}
        catIndex = 0; savedRow = 1; savedCol = 0;
        for (int i = 0; i < rowCat.length; i++)
            if (rowCat[i] != null) styleCat(rowCat[i], i == catIndex, false);
        MAIN.post(new Runnable() { @Override public void run() {
            if (visible) focusSaved();
        }});
    }

    /**
     * Active chips get a more opaque gradient than inactive ones. A focused chip replaces that
     * background with the neon focus drawable and scales up 3%, whatever its active state.
     */
    private static void styleCat(View v, boolean active, boolean focused) {
        if (v == null) return;
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ active ? 0xAA3B6CFF : 0x553B6CFF,
                        active ? 0xAA7C3AED : 0x557C3AED });
        bg.setCornerRadius(12 * dens);
        v.setBackground(bg);
        v.setScaleX(1f); v.setScaleY(1f);
        if (focused) {
            v.setBackground(FocusTheme.neonRounded(dens, 12 * dens));
            v.setScaleX(1.03f); v.setScaleY(1.03f);
        }
    }

    /**
     * Derives the three home rows and the banner pool from the valid clips. For 20 clips:
     * destaques are 0 to 11; lancamentos run 19 down to 8; maisTocadas start at 4 (min of 4 and
     * 20/3) giving 4 to 15; the pool is 0 to 4. For 3 clips each row holds all three.
     */
    private static void applySlice() {
        List<Clip> f = new ArrayList<Clip>();
        for (int i = 0; i < catalog.size(); i++) {
            Clip c = catalog.get(i);
            if (c != null && c.ok()) f.add(c);
        }
        destaques.clear(); lancamentos.clear(); maisTocadas.clear(); featuredPool.clear();
        // With n = 0 every loop below runs zero times, so the modulo by n in the maisTocadas loop
        // is never evaluated.
        int n = f.size();

        // destaques: os 12 primeiros
        for (int i = 0; i < Math.min(n, 12); i++) destaques.add(f.get(i));

        // lancamentos: os 12 ultimos, do fim para o inicio
        int lancStart = n > 12 ? n - 12 : 0;
        // Walks backwards, so the last clip of the catalog comes first in the row.
        for (int i = n - 1; i >= lancStart; i--) lancamentos.add(f.get(i));

        // mais tocadas: 12 itens a partir de um deslocamento, circulando
        int mid = n <= 4 ? 0 : Math.min(4, n / 3);
        for (int i = 0; i < Math.min(12, n); i++)
            maisTocadas.add(f.get((mid + i) % n));

        // The pool is a prefix of destaques, so indexOf(destaques, poolClip) finds it whenever
        // destaques is non-empty.
        for (int i = 0; i < Math.min(5, destaques.size()); i++) featuredPool.add(destaques.get(i));
        // Keeps the banner index inside the new pool; otherwise paintBanner clamps it and the dots
        // mark no active entry.
        if (featuredIndex >= featuredPool.size()) featuredIndex = 0;
    }

    /**
     * Marks the reading session inactive through a static field and hides its root view; failures
     * in either step are ignored independently.
     */
    private static void concealScreen(Activity activity) {
        try {
            Class<?> screen = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
            Field active = screen.getDeclaredField("sessionActive");
            active.setAccessible(true);
            active.setBoolean(null, false);
        } catch (Throwable ignored) {}

        if (activity == null) return;
        try {
            View decor = activity.getWindow().getDecorView();
            View screenRoot = decor.findViewWithTag("xplay_play_music_root_v10");
            // Falls back to the second tag when no view carries the first.
            if (screenRoot == null) screenRoot = decor.findViewWithTag("xplay_play_music_root");
            if (screenRoot != null) screenRoot.setVisibility(View.GONE);
        } catch (Throwable ignored) {}
    }

    // =====================================================================
    //  CURADORIA
    // =====================================================================

    private static boolean matches(Clip c, String[] terms) {
        String blob = norm(c.title + " " + c.artist + " " + c.desc);
        for (int i = 0; i < terms.length; i++)
            if (hit(blob, norm(terms[i]))) return true;
        return false;
    }

    /**
     * Set by the listen button's focus listener; ROTATE leaves the banner still while it is true,
     * and hide() clears it.
     */
    private static boolean bannerFocused = false;

    // =====================================================================
    //  MONTAGEM
    // =====================================================================

    private static void ensure(final Activity activity) {
        // Creates the VOD panel on demand when it does not exist yet; without it the hub has no
        // parent and nothing is built.
        FrameLayout vod = VodCatalogController.vodRootPublic();
        if (vod == null) {
            VodCatalogController.ensureVodPanelPublic(activity);
            vod = VodCatalogController.vodRootPublic();
        }
        if (vod == null) return;
        vod.setVisibility(View.VISIBLE);
        vod.bringToFront();
        View existing = vod.findViewWithTag(TAG);
        // A tagged layer plus built static references means the view tree is intact, so it is
        // reused as is.
        if (existing != null && rowDestaques != null) { root = existing; return; }
        // A tagged layer without static references cannot be driven, so it is removed and rebuilt
        // below.
        if (existing != null && existing.getParent() instanceof ViewGroup)
            ((ViewGroup) existing.getParent()).removeView(existing);
        // Removes any layers carrying these other hub tags so that only the layer built here stays
        // inside the VOD root.
        View oldV1 = vod.findViewWithTag("xplay_pm_hub_v1");
        if (oldV1 != null && oldV1.getParent() instanceof ViewGroup)
            ((ViewGroup) oldV1.getParent()).removeView(oldV1);
        View oldV2 = vod.findViewWithTag("xplay_pm_hub_v2");
        if (oldV2 != null && oldV2.getParent() instanceof ViewGroup)
            ((ViewGroup) oldV2.getParent()).removeView(oldV2);
        View oldV3 = vod.findViewWithTag("xplay_pm_hub_v3");
        if (oldV3 != null && oldV3.getParent() instanceof ViewGroup)
            ((ViewGroup) oldV3.getParent()).removeView(oldV3);
        View oldV4 = vod.findViewWithTag("xplay_pm_hub_v4");
        if (oldV4 != null && oldV4.getParent() instanceof ViewGroup)
            ((ViewGroup) oldV4.getParent()).removeView(oldV4);

        // Density must be set before any dp() call below, since dp() scales by it.
        dens = activity.getResources().getDisplayMetrics().density;
        // Compact means the screen is at most 640 dp tall. For example, 1080 px at density 2 is
        // 540 dp (compact), while 720 px at density 1 is 720 dp (not compact).
        boolean compact = Math.round(activity.getResources().getDisplayMetrics().heightPixels
                / Math.max(dens, 1f)) <= 640;
        int bannerHeight = dp(compact ? 150 : 186);
        int margin = dp(compact ? 16 : 22);

        FrameLayout layer = new FrameLayout(activity);
        layer.setTag(TAG);
        layer.setBackgroundColor(Color.TRANSPARENT);
        layer.setClickable(false);
        layer.setFocusable(false);
        // The layer itself never takes focus but lets its children take it.
        layer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        layer.setClipChildren(false);

        pageScroll = new ScrollView(activity);
        pageScroll.setFillViewport(true);
        pageScroll.setFocusable(false);
        pageScroll.setClipChildren(false);
        pageScroll.setClipToPadding(false);
        pageScroll.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(margin, dp(compact ? 6 : 10), margin, dp(18));
        content.setClipChildren(false);
        content.setBackgroundColor(Color.TRANSPARENT);

        stageView = new LinearLayout(activity);
        LinearLayout stage = (LinearLayout) stageView;
        stage.setOrientation(LinearLayout.HORIZONTAL);
        stage.setClipChildren(false);
        stage.setGravity(Gravity.CENTER_VERTICAL);
        // Weights 1.7 to 1 give the banner about 63% of the stage width and the two side cards
        // share the rest.
        stage.addView(buildBanner(activity, compact),
                new LinearLayout.LayoutParams(0, bannerHeight, 1.7f));

        LinearLayout side = new LinearLayout(activity);
        side.setOrientation(LinearLayout.HORIZONTAL);
        side.setClipChildren(false);
        sideA = sideCard(activity); sideB = sideCard(activity);
        // Height -1 makes each side card fill the side block, which is pinned to the banner height
        // below.
        LinearLayout.LayoutParams sa = new LinearLayout.LayoutParams(0, -1, 1f);
        sa.leftMargin = dp(10); side.addView(sideA, sa);
        LinearLayout.LayoutParams sb = new LinearLayout.LayoutParams(0, -1, 1f);
        sb.leftMargin = dp(10); side.addView(sideB, sb);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, bannerHeight, 1f);
        sl.leftMargin = dp(12); stage.addView(side, sl);
        content.addView(stage, new LinearLayout.LayoutParams(-1, -2));

        content.addView(sectionTitle(activity, "CATEGORIAS"), titleLp(12));
        rowCats = new LinearLayout(activity);
        rowCats.setOrientation(LinearLayout.HORIZONTAL);
        rowCats.setClipChildren(false); buildCategories(activity);
        content.addView(hScroll(activity, rowCats));

        titleDest = sectionTitle(activity, "DESTAQUES"); content.addView(titleDest, titleLp(14));
        rowDestaques = new LinearLayout(activity);
        rowDestaques.setOrientation(LinearLayout.HORIZONTAL);
        rowDestaques.setClipChildren(false); content.addView(hScroll(activity, rowDestaques));

        titleLanc = sectionTitle(activity, "LANÇAMENTOS");
        content.addView(titleLanc, titleLp(12));
        rowLancamentos = new LinearLayout(activity);
        rowLancamentos.setOrientation(LinearLayout.HORIZONTAL);
        rowLancamentos.setClipChildren(false);
        scrollLanc = hScroll(activity, rowLancamentos); content.addView(scrollLanc);

        titleMais = sectionTitle(activity, "MAIS TOCADAS");
        content.addView(titleMais, titleLp(12));
        rowMais = new LinearLayout(activity);
        rowMais.setOrientation(LinearLayout.HORIZONTAL);
        rowMais.setClipChildren(false); scrollMais = hScroll(activity, rowMais);
        content.addView(scrollMais);

        // Status line under the rows; setStatus hides it when the text is empty.
        statusView = label(activity, "", 14f, 0xFFD5DDF0); statusView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = dp(12); content.addView(statusView, sp);

        // Shown only when the catalog is empty; nextRow reaches row 5 only while this button is
        // visible.
        retryBtn = label(activity, "TENTAR NOVAMENTE", 14f, 0xFFFFFFFF);
        retryBtn.setGravity(Gravity.CENTER); retryBtn.setFocusable(true); retryBtn.setFocusableInTouchMode(true);
        retryBtn.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable rb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF60A5FA,0xFF60A5FA}); rb.setCornerRadius(dp(18)); retryBtn.setBackground(rb);
        FocusTheme.rememberIdleBackground(retryBtn); noDefaultHighlight(retryBtn);
        retryBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) {
                // Registers row 5 as the saved focus cell, so focusSaved returns here after a
                // repaint.
                FocusTheme.apply(v, f, dens, dens*18); if (f) { savedRow = 5; savedCol = 0; }
            }});
        retryBtn.setOnClickListener(new View.OnClickListener() {
            // Clearing the catalog and signature makes show() take the skeleton path and rebind
            // every row once data arrives.
            @Override public void onClick(View v) { catalog.clear(); boundSig = ""; show(activity); }});
        wireKey(activity, retryBtn, 5, 0);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
        rp.topMargin = dp(8); rp.gravity = Gravity.CENTER_HORIZONTAL; content.addView(retryBtn, rp);
        // Hidden until a fetch fails with nothing in memory.
        showRetry(false);

        // Layer order: layer, then page scroll, then the vertical content column.
        pageScroll.addView(content); layer.addView(pageScroll,
                new FrameLayout.LayoutParams(-1, -1));
        vod.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        root = layer;
        // Built after listenBtn and the side cards exist; bind() rebuilds it again on every bind.
        rowBanner = new View[] { listenBtn, sideA, sideB };
    }

    /**
     * Stacks image, shade, text block and dots in that order, so the text and dots draw over the
     * image.
     */
    private static FrameLayout buildBanner(Activity activity, boolean compact) {
        FrameLayout banner = new FrameLayout(activity); banner.setFocusable(false);
        GradientDrawable bg = themeCard(16); banner.setBackground(bg); clipRound(banner, 16);
        bannerImage = new ImageView(activity);
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bannerImage.setFocusable(false);
        banner.addView(bannerImage, new FrameLayout.LayoutParams(-1, -1));

        View shade = new View(activity); shade.setFocusable(false);
        // The shade is darkest on the left under the text block and fades to fully transparent on
        // the right.
        GradientDrawable sh = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ 0xE0101838, 0x99101838, 0x33101838, 0x00101838 });
        shade.setBackground(sh);
        banner.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL); info.setGravity(Gravity.CENTER_VERTICAL);
        int p = dp(compact ? 14 : 18); info.setPadding(p, p, p, p);

        bannerTitle = label(activity, "Play Music", compact ? 18f : 22f, 0xFFFFFFFF);
        bannerTitle.setTypeface(Typeface.DEFAULT_BOLD); bannerTitle.setMaxLines(2);
        bannerTitle.setEllipsize(TextUtils.TruncateAt.END);
        bannerArtist = label(activity, "", 13f, 0xFF7EC8FF);
        bannerArtist.setTypeface(Typeface.DEFAULT_BOLD); bannerArtist.setMaxLines(1);
        bannerArtist.setEllipsize(TextUtils.TruncateAt.END);
        bannerDesc = label(activity, "", 12f, 0xFFB3BDD4); bannerDesc.setMaxLines(2);
        bannerDesc.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(bannerTitle);
        LinearLayout.LayoutParams artistLp = new LinearLayout.LayoutParams(-1, -2);
        artistLp.topMargin = dp(4); info.addView(bannerArtist, artistLp);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.topMargin = dp(4);
        info.addView(bannerDesc, bp);
        // Stored in a field because rowBanner uses it as column 0 of the banner row.
        listenBtn = listenButton(activity);
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(-2, -2);
        lb.topMargin = dp(10); info.addView(listenBtn, lb);
        banner.addView(info, new FrameLayout.LayoutParams(-1, -1));

        dots = new LinearLayout(activity); dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER); dots.setFocusable(false);
        FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dl.bottomMargin = dp(8); banner.addView(dots, dl);
        return banner;
    }

    /**
     * The only focusable view inside the banner. Clicking plays the banner clip within the
     * destaques queue.
     */
    private static View listenButton(final Activity activity) {
        LinearLayout b = new LinearLayout(activity); b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER); b.setFocusable(true); b.setFocusableInTouchMode(true);
        b.setClickable(true); b.setPadding(dp(14), dp(8), dp(16), dp(8)); noDefaultHighlight(b);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF60A5FA,0xFF60A5FA}); bg.setCornerRadius(dp(8)); b.setBackground(bg);
        FocusTheme.rememberIdleBackground(b);
        TextView t = label(activity, "▶   OUVIR AGORA", 13f, 0xFFFFFFFF);
        t.setTypeface(Typeface.DEFAULT_BOLD); t.setFocusable(false); b.addView(t);
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { playHero(activity); } });
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean f) {
                // Besides restyling, the focus flag pauses rotation so the banner clip cannot
                // change under the button.
                bannerFocused = f; FocusTheme.apply(v, f, dens, dens*8);
                if (f) { savedRow = 0; savedCol = 0; }
            }
        });
        wireKey(activity, b, 0, 0);
        return b;
    }

    /**
     * paintSide relies on this child order: the image is child 0 and the title is the last
     * TextView.
     */
    private static FrameLayout sideCard(Activity activity) {
        FrameLayout card = new FrameLayout(activity);
        card.setFocusable(true); card.setFocusableInTouchMode(true); card.setClickable(true);
        card.setPadding(dp(6), dp(6), dp(6), dp(6)); card.setBackground(themeCard(14));
        FocusTheme.rememberIdleBackground(card); noDefaultHighlight(card); clipRound(card, 14);
        ImageView img = new ImageView(activity); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setFocusable(false); card.addView(img, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(activity); shade.setFocusable(false);
        GradientDrawable sh = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00101838, 0xCC101838}); shade.setBackground(sh);
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        // The title tag is set here, but paintSide finds the text by type and position rather than
        // by this tag.
        TextView t = label(activity, "", 12f, 0xFFFFFFFF); t.setTag("title");
        t.setTypeface(Typeface.DEFAULT_BOLD); t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        tl.leftMargin = tl.rightMargin = dp(10); tl.bottomMargin = dp(12);
        card.addView(t, tl);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) { FocusTheme.apply(v, f, dens, dens*14); }
        });
        return card;
    }

    // =====================================================================
    //  CATEGORIAS
    // =====================================================================

    private static View[] rowCat = new View[0];
    /**
     * Focus grid rows, indexed by column. fillRow replaces them, and an empty array gives nextRow
     * no usable cell so vertical moves skip that row.
     */
    private static View[] rowDest = new View[0];
    private static View[] rowLanc = new View[0];
    private static View[] rowTop = new View[0];
    /**
     * Row 0 of the grid: listen button, side card A, side card B.
     */
    private static View[] rowBanner = new View[0];

    /**
     * Rebuilds every chip and the rowCat array; index i of rowCat is the chip for CAT_NAMES[i].
     */
    private static void buildCategories(final Activity activity) {
        rowCats.removeAllViews();
        rowCat = new View[CAT_NAMES.length];
        for (int i = 0; i < CAT_NAMES.length; i++) {
            final int idx = i; LinearLayout chip = new LinearLayout(activity);
            chip.setOrientation(LinearLayout.VERTICAL); chip.setGravity(Gravity.CENTER);
            chip.setFocusable(true); chip.setFocusableInTouchMode(true); chip.setClickable(true);
            chip.setPadding(dp(8), dp(6), dp(8), dp(6)); noDefaultHighlight(chip);
            int chipW = dp(96);
            TextView ic = label(activity, CAT_ICON[i], 16f, 0xFFFFFFFF); ic.setGravity(Gravity.CENTER);
            GradientDrawable icb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF60A5FA,0xFF60A5FA}); icb.setCornerRadius(dp(14));
            ic.setBackground(icb); chip.addView(ic, new LinearLayout.LayoutParams(dp(28), dp(28)));
            TextView tx = label(activity, CAT_NAMES[i], 11f, 0xFFFFFFFF); tx.setGravity(Gravity.CENTER); tx.setMaxLines(1);
            tx.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams txp = new LinearLayout.LayoutParams(chipW, -2);
            txp.topMargin = dp(4); chip.addView(tx, txp);
            // Initial style marks the chip of the remembered category as active.
            styleCat(chip, i == catIndex, false);
            chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectCategory(activity, idx); } });
            chip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Focus restyles with the current catIndex, so the active look follows selection,
                // not focus.
                @Override public void onFocusChange(View v, boolean f) { styleCat(v, idx == catIndex, f); if (f) { savedRow = 1; savedCol = idx; } }
            });
            // Chips form grid row 1 with the category index as column.
            wireKey(activity, chip, 1, i); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(chipW, -2);
            cp.rightMargin = dp(8); rowCats.addView(chip, cp); rowCat[i] = chip;
        }
    }

    /**
     * Switching chips either rebuilds the full home from the catalog (index 0) or swaps row 2 for
     * the category's clips.
     */
    private static void selectCategory(final Activity activity, final int index) {
        // Out-of-range indexes are ignored without touching any state.
        if (index < 0 || index >= CAT_NAMES.length) return;
        catIndex = index; savedRow = 1; savedCol = index;
        // Restyles every chip, passing each chip's own focus state so the focused one keeps its
        // highlight.
        for (int i = 0; i < rowCat.length; i++)
            if (rowCat[i] != null) styleCat(rowCat[i], i == catIndex, rowCat[i].isFocused());
        if (genreOpen) closeGenre(activity);

        if (index == 0) {
            // Todos: banner e fileiras completas a partir do catalogo.
            genreGen++; categoryClips.clear(); categoryShown = CATEGORY_PREVIEW;
            // The row was last filled with category clips, so the signature is cleared to force
            // bind() to rebuild all three rows.
            applyChrome(false); boundSig = ""; applySlice();
            bind(activity, true); return;
        }

        // Demais categorias: so a fileira de cima, com o nome da categoria.
        applyChrome(true);
        if (titleDest != null) titleDest.setText(CAT_NAMES[index]);
        final String genre = CAT_GENRE[index];
        // "clips" = chip Videoclipes -> usa o proprio catalogo. Os demais:
        // feed por genero cacheado.
        if (genre == null || "clips".equals(genre)) {
            showCategoryClips(activity, catalog);
            return;
        }

        // Feed por genero. Cache primeiro (categoria ja vista = instantaneo);
        // senao carrega num worker. Requisicao atrasada e descartada por
        // genreGen.
        List<Clip> cached = genreCache.get(genre);
        if (cached != null && !cached.isEmpty()) {
            showCategoryClips(activity, cached);
            return;
        }
        // Carregando: a fileira de cima mostra o esqueleto.
        categoryClips.clear(); boundSig = "";
        if (rowDestaques != null) skeletonRow(activity, rowDestaques);
        rowDest = new View[0];
        setStatus("Carregando " + CAT_NAMES[index] + "...");
        // The increment both claims this request and invalidates any older one.
        final int gen = ++genreGen;
        IO.execute(new Runnable() { @Override public void run() {
            final List<Clip> items = fetchGenre(activity, genre);
            MAIN.post(new Runnable() { @Override public void run() {
                // The result is dropped if a newer request started, the user changed category, or
                // the layer was hidden meanwhile.
                if (gen != genreGen || catIndex != index || !visible) return; // obsoleto
                if (!items.isEmpty()) genreCache.put(genre, items);
                showCategoryClips(activity, items);
            }});
        }});
    }

    /** Renderiza a fila de cima com a fila ATUAL de uma categoria. */
    private static void showCategoryClips(Activity activity, List<Clip> all) {
        categoryClips.clear();
        categoryShown = CATEGORY_PREVIEW;
        if (all != null) for (int i = 0; i < all.size(); i++) {
            Clip c = all.get(i);
            if (c != null && c.ok()) categoryClips.add(c);
        }
        applyChrome(true);
        if (titleDest != null && catIndex > 0 && catIndex < CAT_NAMES.length)
            titleDest.setText(CAT_NAMES[catIndex]);
        boundSig = "";
        // An empty list after filtering shows the "no content" message instead of a blank row.
        setStatus(categoryClips.isEmpty() ? "Nenhum conteúdo nessa categoria." : "");
        fillCategoryRow(activity);
        // The lower rows are hidden in category mode. Their views and focus arrays are cleared
        // too, so vertical navigation cannot land on them.
        if (rowLancamentos != null) rowLancamentos.removeAllViews();
        if (rowMais != null) rowMais.removeAllViews();
        rowLanc = new View[0];
        rowTop = new View[0];
        // Foco inicial na primeira musica da fileira.
        if (!categoryClips.isEmpty()) focusFirstClip();
    }

    /** Leva o foco para o primeiro item da fileira de cima. */
    private static void focusFirstClip() {
        // The saved cell is set before posting, so a focusSaved from elsewhere also lands on the
        // first clip.
        savedRow = 2; savedCol = 0;
        MAIN.post(new Runnable() { @Override public void run() {
            if (!visible || catIndex == 0) return;
            View first = cell(2, 0);
            if (first == null) return;
            moveFocus(first, 2, 0);
        }});
    }

    /** Esconde/mostra as fileiras que a categoria substitui. */
    private static void applyChrome(boolean inCategory) {
        // Category mode hides the stage and the LANÇAMENTOS and MAIS TOCADAS blocks; home mode
        // restores them and the DESTAQUES title.
        if (stageView != null) stageView.setVisibility(inCategory ? View.GONE : View.VISIBLE);
        int off = inCategory ? View.GONE : View.VISIBLE;
        if (titleLanc != null) titleLanc.setVisibility(off);
        if (scrollLanc != null) scrollLanc.setVisibility(off);
        if (titleMais != null) titleMais.setVisibility(off);
        if (scrollMais != null) scrollMais.setVisibility(off);
        if (!inCategory && titleDest != null) titleDest.setText("DESTAQUES");
        // Rotation runs only in home mode.
        if (inCategory) MAIN.removeCallbacks(ROTATE); else armRotate();
    }

    // =====================================================================
    //  RENDER
    // =====================================================================

    /** Esqueletos com as medidas finais, antes da resposta da rede. */
    private static void paintSkeleton(Activity activity) {
        // Placeholders get the final card sizes so the layout does not jump when real rows arrive.
        setStatus("Carregando músicas..."); showRetry(false);
        if (bannerTitle != null) bannerTitle.setText("Play Music");
        if (bannerArtist != null) bannerArtist.setText("");
        if (bannerDesc != null) { bannerDesc.setText(""); bannerDesc.setVisibility(View.GONE); }
        if (dots != null) dots.removeAllViews();
        skeletonRow(activity, rowDestaques); skeletonRow(activity, rowLancamentos);
        skeletonRow(activity, rowMais);
        // Placeholders are not focusable, so the grid arrays are emptied to match.
        rowDest = new View[0]; rowLanc = new View[0]; rowTop = new View[0];
        boundSig = "";
    }

    /**
     * Five placeholders per row, each one cover wide and one cover plus 36 dp tall.
     */
    private static void skeletonRow(Activity activity, LinearLayout row) {
        if (row == null) return; row.removeAllViews();
        int cover = coverWidth(); for (int i = 0; i < 5; i++) {
            View s = new View(activity); s.setFocusable(false); s.setBackground(themeCard(12));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(cover, dp(36) + cover);
            sp.rightMargin = dp(10); sp.topMargin = dp(6); row.addView(s, sp);
        }
    }

    /**
     * Paints the banner and side cards on every call, but rebuilds the three rows only when their
     * content signature changed or row 2 is empty.
     */
    private static void bind(final Activity activity, boolean skipFocus) {
        // For example, a network refresh that returns the same ids in the same order keeps the
        // existing card views and their focus.
        String sig = signature(); boolean rowsUnchanged =
                sig.equals(boundSig) && rowDestaques != null && rowDestaques.getChildCount() > 0;
        boundSig = sig;
        // The message appears only when the catalog has clips but none were valid for destaques.
        setStatus(destaques.isEmpty() && !catalog.isEmpty() ? "Nenhum conteúdo nessa categoria." : "");
        // Retry shows only with an empty catalog; the banner repaints even when the rows are
        // reused.
        showRetry(catalog.isEmpty()); paintBanner();
        paintSide(activity, sideA, sideClip(1), 1);
        paintSide(activity, sideB, sideClip(2), 2);
        if (!rowsUnchanged) {
            fillRow(activity, rowDestaques, destaques, 2);
            fillRow(activity, rowLancamentos, lancamentos, 3);
            fillRow(activity, rowMais, maisTocadas, 4); }
        // Rebuilt here so row 0 of the grid matches the current button and side cards.
        rowBanner = new View[] { listenBtn, sideA, sideB };
        // Callers that keep focus on a chip pass skipFocus; the header flag also suppresses the
        // focus move.
        if (skipFocus || stayOnHeader()) return;
        MAIN.post(new Runnable() { @Override public void run() { if (visible && !stayOnHeader()) focusSaved(); } });
    }

    /**
     * The index is clamped into the pool, so a stale featuredIndex still shows a clip; an empty
     * pool falls back to the default title and clears the image.
     */
    private static void paintBanner() {
        Clip f = featuredPool.isEmpty() ? null : featuredPool.get(Math.max(0, Math.min(featuredIndex, featuredPool.size()-1)));
        if (bannerTitle != null) bannerTitle.setText(f != null && f.title.length() > 0 ? f.title : "Play Music");
        if (bannerArtist != null) bannerArtist.setText(f != null ? f.artist : "");
        if (bannerDesc != null) {
            if (f != null && f.desc.length() > 0) { bannerDesc.setText(f.desc); bannerDesc.setVisibility(View.VISIBLE); }
            else { bannerDesc.setText(""); bannerDesc.setVisibility(View.GONE); }
        }
        if (bannerImage != null) {
            // Banner images go through the same per-video cache as card covers.
            if (f != null) loadThumb(bannerImage, f.videoId, thumbUrl(f), true);
            else bannerImage.setImageDrawable(null);
        }
        paintDots();
    }

    /**
     * Rebuilt on each repaint; the active dot is 14 dp wide and the others are 6 dp. The local
     * LayoutParams named dp does not hide the dp() method, because Java keeps method and variable
     * names apart.
     */
    private static void paintDots() {
        if (dots == null) return; dots.removeAllViews();
        int n = featuredPool.size(); for (int i = 0; i < n; i++) {
            View d = new View(dots.getContext()); GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(dp(4)); g.setColor(i == featuredIndex ? 0xFFFFFFFF : 0x66FFFFFF);
            d.setBackground(g);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(i == featuredIndex ? dp(14) : dp(6), dp(6));
            dp.leftMargin = dp.rightMargin = dp(3); dots.addView(d, dp);
        }
    }

    /**
     * Returns the pool entry offset places after the banner, or null when that would repeat the
     * banner clip. With 3 clips and index 2, offset 1 gives 0 and offset 2 gives 1. With 2 clips,
     * offset 2 lands back on the banner, so it is null.
     */
    private static Clip sideClip(int offset) {
        if (featuredPool.isEmpty()) return null;
        int i = (featuredIndex + offset) % featuredPool.size();
        return featuredPool.size() < 2 || i == featuredIndex ? null
                : featuredPool.get(i);
    }

    /**
     * Listeners are replaced on each paint so they capture the clip now shown.
     */
    private static void paintSide(final Activity activity, FrameLayout card,
                                  final Clip clip, final int col) {
        if (card == null) return;
        ImageView img = card.getChildAt(0) instanceof ImageView ? (ImageView) card.getChildAt(0) : null;
        // Keeps the last TextView child, which for cards built by sideCard is the title.
        TextView txt = null; for (int i = 0; i < card.getChildCount(); i++) if (card.getChildAt(i) instanceof TextView) txt = (TextView) card.getChildAt(i);
        // An empty card is made invisible and unfocusable, so usable() skips it and focus moves
        // past it.
        if (clip == null) { card.setVisibility(View.INVISIBLE); card.setFocusable(false); return; }
        card.setVisibility(View.VISIBLE); card.setFocusable(true);
        if (txt != null) txt.setText(clip.title);
        if (img != null) loadThumb(img, clip.videoId, thumbUrl(clip), true);
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Plays the whole destaques row starting at this clip; a clip missing from it
                // starts the queue at 0.
                int i = indexOf(destaques, clip); play(activity, destaques.isEmpty() ? featuredPool : destaques, i < 0 ? 0 : i); }});
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) { FocusTheme.apply(v, f, dens, dens*14); if (f) { savedRow = 0; savedCol = col; } }});
        wireKey(activity, card, 0, col);
    }

    /** Preenche a fileira de cima com a categoria atual e, se sobrar, o card "Ver todos/Ver mais". */
    private static void fillCategoryRow(Activity activity) {
        if (rowDestaques == null) return;
        // For example, 30 clips with categoryShown at 12 render 12 cards plus a "+18" card; after
        // the card is clicked, shown becomes 30 and no card is added.
        int total = categoryClips.size();
        int shown = Math.min(total, Math.max(CATEGORY_PREVIEW, categoryShown));
        categoryShown = shown;
        fillRow(activity, rowDestaques, categoryClips, 2, shown);
        // The "more" card is added only in category mode and only when clips remain hidden.
        if (catIndex > 0 && total > shown) appendSeeAll(activity, shown, total - shown);
    }

    /**
     * Adds a square card as wide as a clip card. It is appended to rowDest, so the grid treats it
     * as the last column of row 2.
     */
    private static void appendSeeAll(final Activity activity, int shown, int remaining) {
        if (rowDestaques == null || remaining <= 0) return;
        int size = coverWidth() + dp(10) * 2;
        LinearLayout more = new LinearLayout(activity); more.setOrientation(LinearLayout.VERTICAL);
        more.setGravity(Gravity.CENTER); more.setFocusable(true); more.setFocusableInTouchMode(true);
        more.setClickable(true); noDefaultHighlight(more);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xE6121A33);
        bg.setCornerRadius(dens * 12); bg.setStroke(dp(2), 0xFF60A5FA); more.setBackground(bg);
        // 48 or fewer hidden clips means one click reveals them all, so the label differs from the
        // paged case.
        TextView t = label(activity, remaining <= 48 ? "Ver todos" : "Ver mais", 14f, 0xFFFFFFFF);
        t.setTypeface(Typeface.DEFAULT_BOLD); t.setGravity(Gravity.CENTER); more.addView(t);
        TextView count = label(activity, "+" + remaining, 12f, 0xFFB7C4E0); count.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2); cp.topMargin = dp(4); more.addView(count, cp);
        more.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // mostra tudo se faltarem ate 48; senao mais 24, e foca o primeiro novo item
            final int focusAt = categoryShown;
            if (categoryClips.size() - focusAt <= 48) categoryShown = categoryClips.size();
            else categoryShown = focusAt + 24;
            fillCategoryRow(activity);
            MAIN.post(new Runnable() { @Override public void run() {
                // Posted so the rebuilt row exists before focus moves to the first newly shown
                // card.
                View target = cell(2, focusAt);
                if (target != null) moveFocus(target, 2, focusAt);
            }});
        }});
        more.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View v, boolean f) {
            if (f) {
                v.setBackground(FocusTheme.border(dens, dens*12)); v.setScaleX(1.04f); v.setScaleY(1.04f);
            } else {
                GradientDrawable idle = new GradientDrawable(); idle.setColor(0xE6121A33);
                idle.setCornerRadius(dens * 12); idle.setStroke(dp(2), 0xFF60A5FA);
                v.setBackground(idle); v.setScaleX(1f); v.setScaleY(1f);
            }
        }});
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = dp(18); lp.topMargin = dp(12); lp.bottomMargin = dp(12);
        rowDestaques.addView(more, lp);
        // Grows rowDest by one slot for the card, so right-arrow from the last clip reaches it.
        int n = rowDest.length; View[] grown = new View[n + 1];
        System.arraycopy(rowDest, 0, grown, 0, n); grown[n] = more; rowDest = grown;
        wireKey(activity, more, 2, n);
    }

    /**
     * Home rows default to at most 12 cards.
     */
    private static void fillRow(final Activity activity, LinearLayout row,
                                final List<Clip> items, final int rowIndex) {
        fillRow(activity, row, items, rowIndex, 12);
    }

    private static void fillRow(final Activity activity, LinearLayout row,
                                final List<Clip> items, final int rowIndex, int cap) {
        if (row == null) return; row.removeAllViews();
        // A negative cap is treated as 0.
        int n = Math.min(items.size(), Math.max(0, cap));
        View[] views = new View[n]; int cover = coverWidth(); int added = 0;
        for (int i = 0; i < n; i++) {
            final int idx = i; final Clip clip = items.get(i);
            // Invalid clips get no card, so the grid array is filled by a separate counter, while
            // listeners keep the clip's position in items.
            if (clip == null || !clip.ok()) continue;
            final LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL);
            card.setFocusable(true); card.setFocusableInTouchMode(true); card.setClickable(true); card.setClipChildren(false);
            noDefaultHighlight(card); final FrameLayout coverBox = new FrameLayout(activity); coverBox.setFocusable(false); coverBox.setClipChildren(false); coverBox.setClipToPadding(false);
            ImageView img = new ImageView(activity); img.setScaleType(ImageView.ScaleType.CENTER_CROP); img.setAdjustViewBounds(false); img.setBackground(themeCard(12)); clipRound(img, 12);
            // The box is the cover plus a 10 dp inset on each side, leaving room for the focus
            // ring and the 4% scale without clipping.
            int inset = dp(10), cardW = cover + inset * 2; coverBox.addView(img, new FrameLayout.LayoutParams(cover, cover, Gravity.CENTER));
            final View ring = new View(activity); ring.setFocusable(false); ring.setClickable(false);
            coverBox.addView(ring, new FrameLayout.LayoutParams(cover + inset, cover + inset, Gravity.CENTER));
            card.addView(coverBox, new LinearLayout.LayoutParams(cardW, cardW));
            TextView titleText = label(activity, clip.title.length() > 0 ? clip.title : "Música", 12f, 0xFFFFFFFF); titleText.setTypeface(Typeface.DEFAULT_BOLD); titleText.setMinLines(2); titleText.setMaxLines(2); titleText.setGravity(Gravity.CENTER_HORIZONTAL); titleText.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(cardW, -2); tp.topMargin = dp(6); card.addView(titleText, tp);
            TextView artistText = label(activity, clip.artist, 11f, 0xFFB7C4E0); artistText.setMaxLines(1); artistText.setGravity(Gravity.CENTER_HORIZONTAL); artistText.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(cardW, -2); ap.topMargin = dp(2); card.addView(artistText, ap);
            card.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View v, boolean f) {
                // The focus ring is the only background on the ring view; losing focus removes it
                // and restores scale and elevation.
                ring.setBackground(f ? FocusTheme.border(dens, dens*12) : null);
                coverBox.setScaleX(f ? 1.04f : 1f); coverBox.setScaleY(f ? 1.04f : 1f);
                try { card.setTranslationZ(f ? 8f : 0f); } catch (Throwable ignored) {}
                // Focus records the grid cell and warms the cache for the next three covers.
                if (f) { savedRow = rowIndex; savedCol = idx; preloadAhead(items, idx); }
            }});
            // Plays the whole list this row was built from, starting at the clicked position.
            card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { play(activity, items, idx); } });
            wireKey(activity, card, rowIndex, idx); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, -2);
            lp.rightMargin = dp(18); lp.topMargin = dp(12); lp.bottomMargin = dp(12); row.addView(card, lp);
            views[added++] = card; loadThumb(img, clip.videoId, thumbUrl(clip), true);
        }
        // Trims the array to the cards actually created and stores it as the grid row for
        // rowIndex.
        View[] packed = new View[added]; System.arraycopy(views, 0, packed, 0, added);
        if (rowIndex == 2) rowDest = packed; else if (rowIndex == 3) rowLanc = packed; else if (rowIndex == 4) rowTop = packed;
        // A row with no valid clips falls back to placeholders instead of staying blank.
        if (added == 0) skeletonRow(activity, row);
    }

    // =====================================================================
    //  REPRODUCAO
    // =====================================================================

    private static void playHero(Activity activity) {
        // Plays the banner clip inside the destaques queue, or inside the pool alone when
        // destaques is empty.
        if (featuredPool.isEmpty()) return;
        Clip f = featuredPool.get(Math.max(0, Math.min(featuredIndex, featuredPool.size() - 1)));
        int i = indexOf(destaques, f); play(activity, destaques.isEmpty() ? featuredPool : destaques, i >= 0 ? i : 0);
    }

    /**
     * Builds the player queue from the valid clips and clamps the start index into it; an empty
     * queue starts nothing.
     */
    private static void play(Activity activity, List<Clip> source, int index) {
        if (activity == null || source == null || source.isEmpty()) return;
        List<YouTubeEmbedPlayer.QueueItem> entries = new ArrayList<YouTubeEmbedPlayer.QueueItem>();
        for (int i = 0; i < source.size(); i++) {
            Clip c = source.get(i);
            if (c == null || !c.ok()) continue;
            entries.add(new YouTubeEmbedPlayer.QueueItem(c.videoId, c.title, thumbUrl(c)));
        }
        if (entries.isEmpty()) return;
        // For example, index 15 with 12 entries starts at 11, and a negative index starts at 0.
        int safe = Math.max(0, Math.min(index, entries.size() - 1));
        try { ClipsMusicPlayer.playQueue(activity, entries, safe, null, null); } catch (Throwable ignored) {}
    }

    // =====================================================================
    //  FOCO
    // =====================================================================

    private static int savedRow;
    /**
     * Last focused grid cell; savedRow defaults to 0 and savedCol to 0, meaning the listen button.
     */
    private static int savedCol = 0;

    /**
     * Replaces the default focus search for views in the grid: select keys click, arrows move
     * along the arrays from viewsFor, and any other key goes back to the system.
     */
    private static void wireKey(final Activity activity, View v,
                                final int row, final int col) {
        if (v == null) return;
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Click fires only on the first key-down, so holding the key does not repeat it;
                // the key-up is consumed too.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) return true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) view.performClick();
                    return true;
                }
                // Returning false lets keys such as BACK reach the activity.
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                        && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                // Arrow key-ups and repeats past the down are consumed so the default focus search
                // never runs.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // At the row ends neighbor returns null, and the key is still consumed, so
                    // focus stays put.
                    int dir = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1; View target = neighbor(row, col, dir);
                    if (target != null) moveFocus(target, row, col + dir); return true;
                }
                int dir = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                // Vertical moves go to the nearest non-empty row, keep the column when that cell
                // is usable, and otherwise use the first usable cell.
                int nr = nextRow(row, dir);
                if (nr >= 0) { View t = cell(nr, col); if (t == null) t = cell(nr, 0); if (t != null) moveFocus(t, nr, indexInRow(nr, t)); }
                else if (dir < 0) try { VodCatalogController.focusNavTabStayInSection(activity, 5); } catch (Throwable ignored) {}
                return true;
            }
        });
    }

    /**
     * Rows 0 and 1 scroll the page to the very top; lower rows scroll only enough to reveal the
     * card.
     */
    private static void moveFocus(final View v, int row, int col) {
        savedRow = row; savedCol = Math.max(0, col); try { v.requestFocus(); } catch (Throwable ignored) {} final boolean top = row <= 1;
        // Scrolling is posted so it uses the layout after focus and any rebuild have settled.
        if (pageScroll != null) pageScroll.post(new Runnable() { @Override public void run() { scrollRowTo(v); scrollPageTo(v, top); } });
    }

    /**
     * Scrolls the nearest horizontal scroller so the card sits 24 dp from its left edge.
     */
    private static void scrollRowTo(View v) {
        if (v == null) return; View cur = v; while (cur != null) {
            try { if (cur.getParent() instanceof HorizontalScrollView) { HorizontalScrollView hsv = (HorizontalScrollView) cur.getParent(); hsv.smoothScrollTo(Math.max(0, v.getLeft() - dp(24)), 0); return; }
                if (cur.getParent() instanceof View) cur = (View) cur.getParent(); else return; } catch (Throwable ignored) { return; }
        }
    }

    /**
     * Scrolls only when the card leaves the visible band. For example, if a card ends at 900 in a
     * 600-tall view scrolled to 200, the bottom plus the 16 dp margin passes 800, so it scrolls to
     * 900 + 16dp - 600.
     */
    private static void scrollPageTo(View v, boolean top) {
        if (pageScroll == null) return;
        try { if (top || v == null) { pageScroll.smoothScrollTo(0, 0); return; }
            Rect r = new Rect(); v.getDrawingRect(r); pageScroll.offsetDescendantRectToMyCoords(v, r);
            int cur = pageScroll.getScrollY(), vh = pageScroll.getHeight(), mt = dp(12), mb = dp(16);
            if (r.top < cur + mt) pageScroll.smoothScrollTo(0, Math.max(0, r.top - mt));
            else if (r.bottom + mb > cur + vh) pageScroll.smoothScrollTo(0, Math.max(0, r.bottom + mb - vh));
        } catch (Throwable ignored) {}
    }

    /**
     * Falls back to the first usable banner cell; false only when neither is available.
     */
    private static boolean focusSaved() {
        View t = cell(savedRow, savedCol); if (t == null) t = cell(0, 0); if (t == null) return false;
        moveFocus(t, savedRow, savedCol); return true;
    }

    /**
     * Uses the requested column when usable, or else the first usable view in the row.
     */
    private static View cell(int row, int col) {
        View[] list = viewsFor(row); if (list == null || list.length == 0) return null;
        if (col >= 0 && col < list.length && usable(list[col])) return list[col];
        for (int i = 0; i < list.length; i++) if (usable(list[i])) return list[i];
        return null;
    }

    /**
     * Skips unusable views in the direction of travel, such as a hidden side card.
     */
    private static View neighbor(int row, int col, int dir) {
        View[] list = viewsFor(row); if (list == null) return null;
        for (int i = col + dir; i >= 0 && i < list.length; i += dir) if (usable(list[i])) return list[i]; return null;
    }

    /**
     * Row 5 counts only while the retry button is visible, and rows 0 to 4 count when they hold a
     * usable cell. In category mode, down from row 2 skips the empty rows 3 and 4 and reaches 5
     * only if retry shows, otherwise -1.
     */
    private static int nextRow(int row, int dir) {
        for (int i = row + dir; i >= 0 && i <= 5; i += dir) {
            if (i == 5) { if (retryBtn != null && retryBtn.getVisibility() == View.VISIBLE) return 5; }
            else if (cell(i, 0) != null) return i;
        } return -1;
    }

    /**
     * Converts a target view back into its column; unknown views map to 0.
     */
    private static int indexInRow(int row, View target) {
        View[] list = viewsFor(row); if (list == null) return 0;
        for (int i = 0; i < list.length; i++) if (list[i] == target) return i; return 0;
    }

    /**
     * Grid row numbers map to the arrays below; unknown rows return null and cell() treats them as
     * empty.
     */
    private static View[] viewsFor(int row) {
        if (row == 0) return rowBanner; if (row == 1) return rowCat; if (row == 2) return rowDest;
        if (row == 3) return rowLanc; if (row == 4) return rowTop;
        if (row == 5 && retryBtn != null) return new View[]{retryBtn}; return null;
    }

    /**
     * isShown() requires the view and every ancestor to be visible and attached, so views in
     * hidden rows and hidden side cards never qualify.
     */
    private static boolean usable(View v) { return v != null && v.isShown() && v.isFocusable(); }
    /**
     * A failure in the header check counts as not staying on the header.
     */
    private static boolean stayOnHeader() { try { return VodCatalogController.shouldStayOnHeaderNav(); } catch (Throwable ignored) { return false; } }

    /** Rotacao automatica do carrossel. */
    private static void armRotate() {
        // Clears any pending tick first so repeated calls never start a second rotation chain.
        MAIN.removeCallbacks(ROTATE);
        if (visible && featuredPool.size() > 1) MAIN.postDelayed(ROTATE, 7000);
    }

    // =====================================================================
    //  DADOS
    // =====================================================================

    private static String signature() {
        // Combines the category index with the ids of all three home rows in order, so any change
        // of selection, membership or order yields a new signature.
        StringBuilder b = new StringBuilder();
        b.append(catIndex).append('#');
        appendIds(b, destaques); appendIds(b, lancamentos); appendIds(b, maisTocadas);
        return b.toString();
    }

    private static void appendIds(StringBuilder b, List<Clip> items) {
        // Each id is followed by a bar and each list by a semicolon, so an id moving from one row
        // to the next changes the string.
        for (int i = 0; i < items.size(); i++) b.append(items.get(i).videoId).append('|');
        b.append(';');
    }

    private static int indexOf(List<Clip> items, Clip c) {
        // Matches by video id, not by object identity, so a refreshed catalog still finds the same
        // clip.
        if (c == null) return -1; for (int i = 0; i < items.size(); i++) if (c.videoId.equals(items.get(i).videoId)) return i; return -1;
    }

    private static void preloadAhead(List<Clip> items, int index) {
        // Looks at the next three items only; with a null image it just fills the cache.
        int end = Math.min(items.size(), index + 4); for (int i = index + 1; i < end; i++) {
            Clip c = items.get(i); if (c != null) loadThumb(null, c.videoId, thumbUrl(c), true);
        }
    }

    private static String thumbUrl(Clip c) {
        // A clip's own thumbnail wins; otherwise a YouTube thumbnail address is built from the
        // video id, and an empty id yields an empty string, which loadThumb skips.
        if (c.thumb.length() > 0) return c.thumb; return c.videoId.length() > 0 ? "https://i.ytimg.com/vi/" + c.videoId + "/mqdefault.jpg" : "";
    }

    /**
     * Upper bound on cached bitmaps.
     */
    private static final int CACHE_CAP = 48;
    /**
     * Access-ordered LinkedHashMap, so each get moves an entry to the end and the least recently
     * used one is evicted once a 49th is added. The main thread and IO workers both touch it, so
     * each access is synchronized on the map.
     */
    private static final Map<String, Bitmap> CACHE = new LinkedHashMap<String, Bitmap>(48, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > CACHE_CAP; }
    };

    /** Busca um genero na API; em erro devolve lista vazia. */
    private static List<Clip> fetchGenre(Activity activity, String genre) {
        // Calls the API client by reflection with the genre and a null third argument; any failure
        // yields an empty list, which the caller treats as no content.
        List<Clip> items = new ArrayList<Clip>();
        try {
            Class<?> api = Class.forName("com.zendavex.br.inject.PanelYouTubeApiClient");
            Object page = api.getMethod("fetchGenre", Context.class,
                    String.class, String.class)
                    .invoke(null, activity.getApplicationContext(), genre, null);
            items.addAll(parsePage(page));
        } catch (Throwable ignored) {}
        return items;
    }

    /**
     * Same reflective pattern as fetchGenre, for the whole catalog; runs on an IO worker.
     */
    private static List<Clip> fetchCatalog(Activity activity) {
        List<Clip> items = new ArrayList<Clip>();
        try {
            Class<?> api = Class.forName("com.zendavex.br.inject.PanelYouTubeApiClient");
            Method method = api.getMethod("fetchCatalog", Context.class);
            Object page = method.invoke(null, activity.getApplicationContext());
            items.addAll(parsePage(page));
        } catch (Throwable ignored) {}
        return items;
    }

    /**
     * Reads the public items field of the returned page. Entries without a video id are skipped,
     * and a missing thumbnail is replaced by the one built from the id.
     */
    private static List<Clip> parsePage(Object page) {
        List<Clip> items = new ArrayList<Clip>();
        if (page == null) return items;
        try {
            Field itemsField = page.getClass().getField("items");
            Object rawList = itemsField.get(page);
            if (!(rawList instanceof List)) return items;
            List<?> raw = (List<?>) rawList;
            for (int i = 0; i < raw.size(); i++) {
                Object item = raw.get(i);
                if (item == null) continue;
                String videoId = str(item, "videoId");
                if (videoId.length() == 0) continue;
                String thumb = str(item, "thumbnailUrl");
                if (thumb.length() == 0) thumb = "https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg";
                items.add(new Clip(videoId, str(item, "title"), str(item, "channelTitle"),
                        thumb, str(item, "description")));
            }
        } catch (Throwable ignored) {}
        return items;
    }

    /**
     * Reads a public field as text; a missing field, a failure or a null value gives the empty
     * string.
     */
    private static String str(Object obj, String field) {
        try { Object v = obj.getClass().getField(field).get(obj); return v != null ? String.valueOf(v) : ""; }
        catch (Throwable t) { return ""; }
    }

    /**
     * A cache hit is applied at once. Otherwise a worker downloads the bitmap and applies it only
     * if the view is still tagged with the same video id, since card views are rebuilt and reused
     * across repaints.
     */
    private static void loadThumb(final ImageView img, final String videoId,
                                  final String url, final boolean allowFetch) {
        if (videoId == null || videoId.length() == 0 || url == null || url.length() == 0) return;
        Bitmap cached; synchronized (CACHE) { cached = CACHE.get(videoId); }
        if (cached != null && !cached.isRecycled()) {
            if (img != null) { img.setTag(videoId); img.setImageBitmap(cached); }
            return;
        }
        if (!allowFetch) return;
        // The tag is set before the download starts, so a later request for another clip on the
        // same view makes this result stale.
        if (img != null) img.setTag(videoId);
        // The address may be rewritten before the download; the cache key stays the video id
        // either way.
        final String fetchUrl = UiPerfMode.preferMusicThumbUrl(url);
        IO.execute(new Runnable() { @Override public void run() {
            // Rechecked on the worker because another task may have cached the same video while
            // this one waited in the queue.
            Bitmap bmp; synchronized (CACHE) { bmp = CACHE.get(videoId); }
            if (bmp == null || bmp.isRecycled()) {
                // The poster downloader is tried first at 320; the direct HTTP fetch is used only
                // when it yields nothing.
                try { bmp = VodCatalogController.downloadPosterPublic(fetchUrl, 320); } catch (Throwable ignored) {}
                if (bmp == null) bmp = httpThumb(fetchUrl);
                if (bmp != null) synchronized (CACHE) { CACHE.put(videoId, bmp); }
            }
            if (bmp == null || img == null) return;
            final Bitmap done = bmp; img.post(new Runnable() { @Override public void run() {
                // Skips the result when the view has since been given another clip.
                if (!videoId.equals(img.getTag())) return;
                img.setAdjustViewBounds(false); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setImageBitmap(done); img.setBackgroundColor(Color.TRANSPARENT);
            }});
        }});
    }

    /**
     * Follows redirects by hand, up to 4 hops, resolving relative Location headers against the
     * current address; any other non-2xx status or failure returns null.
     */
    private static Bitmap httpThumb(String source) {
        String current = source; for (int hop = 0; hop < 4; hop++) {
            HttpURLConnection conn = null; try {
                conn = (HttpURLConnection) new URL(current).openConnection(); conn.setConnectTimeout(8000); conn.setReadTimeout(10000);
                conn.setInstanceFollowRedirects(false); conn.setRequestProperty("User-Agent", "Mozilla/5.0 ZendaVex"); conn.setRequestProperty("Accept", "image/jpeg,image/png,image/*,*/*");
                int code = conn.getResponseCode(); if (code >= 300 && code < 400) { String next = conn.getHeaderField("Location"); conn.disconnect(); conn = null; if (next == null || next.length() == 0) return null; current = new URL(new URL(current), next).toString(); continue; }
                // RGB_565 and a sample size of 2 halve each dimension, using about an eighth of
                // the memory of a full-size ARGB decode.
                if (code < 200 || code >= 300) return null; InputStream in = conn.getInputStream(); BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inPreferredConfig = Bitmap.Config.RGB_565; opts.inSampleSize = 2; Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts); in.close(); return bitmap;
            } catch (Throwable ignored) { return null; } finally { if (conn != null) conn.disconnect(); }
        } return null;
    }

    // =====================================================================
    //  STATUS
    // =====================================================================

    private static void setStatus(String text) {
        // Empty or null text hides the status line, and any other text shows it.
        if (statusView == null) return;
        if (text == null || text.length() == 0) statusView.setVisibility(View.GONE);
        else { statusView.setText(text); statusView.setVisibility(View.VISIBLE); }
    }

    private static void showRetry(boolean visibleNow) {
        if (retryBtn != null) retryBtn.setVisibility(visibleNow ? View.VISIBLE : View.GONE);
    }

    // =====================================================================
    //  WIDGETS
    // =====================================================================

    /** Rolagem horizontal que nao rola sozinha ao receber foco; quem rola e scrollRowTo. */
    private static final class RowHsv extends HorizontalScrollView {
        RowHsv(Context context) { super(context); }
        @Override public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
            super.requestChildRectangleOnScreen(child, rectangle, immediate); return false; }
    }

    private static HorizontalScrollView hScroll(Activity activity, LinearLayout row) {
        // Scroll bars and clipping are off and extra padding is added, so scaled focus cards and
        // rings are not cut at the row edges.
        HorizontalScrollView s = new RowHsv(activity); s.setHorizontalScrollBarEnabled(false);
        s.setFocusable(false); s.setClipChildren(false); s.setClipToPadding(false);
        s.setPadding(dp(6), dp(10), dp(10), dp(12)); s.setBackgroundColor(Color.TRANSPARENT); s.addView(row); return s;
    }

    private static TextView sectionTitle(Activity activity, String text) {
        TextView t = label(activity, text, 15f, 0xFFF2F6FF); t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }

    private static LinearLayout.LayoutParams titleLp(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(top); p.bottomMargin = dp(4); return p;
    }

    /**
     * Shared card background; the two gradient colors and the radius define the idle look of
     * banner, cards and placeholders.
     */
    private static GradientDrawable themeCard(int radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xCC243E86,0xAA4A2A86});
        g.setCornerRadius(dp(radiusDp)); return g;
    }

    /**
     * Rounds the view's drawing to its outline; dens is read when the outline is computed, so it
     * follows the current density.
     */
    private static void clipRound(View v, final int radiusDp) {
        try {
            v.setClipToOutline(true);
            v.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusDp * dens); } });
        } catch (Throwable ignored) {}
    }

    /**
     * Covers are 108 dp on screens at most 640 dp tall and 118 dp otherwise, including when root
     * is not built yet.
     */
    private static int coverWidth() { int h = 0; try { if (root != null) h = Math.round(root.getResources().getDisplayMetrics().heightPixels / Math.max(dens, 1f)); } catch (Throwable ignored) {} return dp(h > 0 && h <= 640 ? 108 : 118); }
    /**
     * Rounds to the nearest pixel; for example, 18 dp at density 1.5 is 27 px.
     */
    private static int dp(int value) { return Math.round(value * dens); }
    private static int dp(float value) { return Math.round(value * dens); }

    private static void noDefaultHighlight(View target) {
        // The default focus highlight exists only from API 26, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= 26) try { target.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}
    }

    private static String norm(String value) {
        if (value == null) return ""; String t = value.toLowerCase();
        t = t.replace('á','a').replace('à','a').replace('ã','a').replace('â','a');
        t = t.replace('é','e').replace('ê','e'); t = t.replace('í','i');
        t = t.replace('ó','o').replace('ô','o').replace('õ','o'); t = t.replace('ú','u').replace('ç','c');
        return t;
    }

    private static boolean hit(String title, String term) {
        if (term == null || term.length() == 0) return false; int at = title.indexOf(term);
        while (at >= 0) { boolean left = at == 0 || !Character.isLetterOrDigit(title.charAt(at - 1));
            int end = at + term.length(); boolean right = end >= title.length() || !Character.isLetterOrDigit(title.charAt(end));
            if (left && right) return true; at = title.indexOf(term, at + 1); }
        return false;
    }

    private static TextView label(Activity activity, String text, float textSize, int color) {
        // Labels are not focusable, so D-pad focus always lands on the containing card or chip.
        TextView t = new TextView(activity); t.setText(text); t.setTextColor(color); t.setTextSize(textSize); t.setFocusable(false); return t;
    }

    /** Uma musica do catalogo bruto. */
    private static final class Clip {
        /**
         * Constructor nulls become empty strings, so callers can read any of these fields without
         * null checks.
         */
        final String videoId, title, artist, thumb, desc;
        Clip(String videoId, String title, String artist, String thumb, String desc) {
            this.videoId = videoId != null ? videoId : ""; this.title = title != null ? title : "";
            this.artist = artist != null ? artist : ""; this.thumb = thumb != null ? thumb : "";
            this.desc = desc != null ? desc : "";
        }
        /**
         * A clip counts as valid only when it has a video id; every row and play queue filters on
         * this.
         */
        boolean ok() { return videoId.length() > 0; }
    }
}
