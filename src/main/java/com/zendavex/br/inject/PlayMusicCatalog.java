/*
 * Keeps the clip listing for a featured row on a screen class reached by reflection, with paging
 * behind a "show more" card. The fetch entry points get a first page from the panel client and cap
 * it to one row with withLocalMore. Except fetchLancamentos, they also record the items in static
 * state shared by all listings: the accumulated buffer, visibleCount, lastToken, lastGenreId and
 * lastQuery. Once the page is on screen, onFeedReady attaches the card. Clicking it either reveals
 * every buffered item or fetches the next remote page on a single worker thread and merges the
 * result on the main thread. Accent- and case-folding helpers map typed labels to genre ids and
 * test whether videos fit a genre or an artist.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Catalogo de clipes do painel com paginacao "Mostrar mais":
 * tokens locais (local:N) e proxima pagina remota quando houver.
 */
public final class PlayMusicCatalog {

    /**
     * Background results are posted through this handler so views and the shared listing state are
     * updated on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so remote "more" requests run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Identifies the more card inside the featured row; attachMoreCard removes any old card before
     * adding one, so the row holds at most one.
     */
    private static final String MORE_TAG = "pm_more_clips";
    /**
     * Marks a token meaning "hidden items are already in accumulated" rather than a remote page;
     * the suffix is the count shown, e.g. "local:16".
     */
    private static final String LOCAL_MORE_PREFIX = "local:";
    /**
     * Section index handed to the screen's reflected methods so they know the cards belong to the
     * featured row.
     */
    private static final int SECTION_FEATURED = 1;

    /**
     * lastQuery and lastGenreId choose which remote fetch loadMore makes and are compared again
     * when its result arrives, so a result for an older listing is dropped.
     */
    private static volatile String lastQuery = "";
    private static volatile String lastGenreId = "";
    /**
     * Null or empty means no more card; a "local:" value means hidden buffered items; anything
     * else is passed to the panel client as a page token.
     */
    private static volatile String lastToken = null;
    private static volatile boolean loadingMore = false;
    /**
     * Number of accumulated items currently shown in the row; moreLabel reports the size beyond it
     * as the hidden count.
     */
    private static volatile int visibleCount = 0;
    /**
     * Buffer of every item shown or hidden for the current listing, deduplicated by videoId;
     * cleared only by resetAccumulated.
     */
    private static final List<YouTubeMusicVideo> accumulated = new ArrayList<YouTubeMusicVideo>();

    private PlayMusicCatalog() {}

    /** Inicio: catalogo principal do painel. */
    public static YouTubeMusicService.Page fetchHome(Context ctx) {
        // Clearing first keeps items and tokens of the previous listing from being merged into the
        // home page.
        resetAccumulated();
        lastGenreId = "";
        lastQuery = "";
        PanelYouTubeApiClient.clearCache();
        YouTubeMusicService.Page p = PanelYouTubeApiClient.fetchCatalog(ctx);
        // withLocalMore sets visibleCount and may swap the next token for "local:N"; remember then
        // stores that token and buffers the items.
        if (p != null) {
            p = withLocalMore(p);
            remember(p.items, p.nextPageToken);
        }
        // A null page from the client becomes an empty page with a message, so callers get a
        // non-null page here.
        if (p == null) {
            return new YouTubeMusicService.Page(new ArrayList<YouTubeMusicVideo>(), null, "Painel YouTube indisponivel");
        }
        return p;
    }

    /** Lancamentos: catalogo do painel em ordem inversa. */
    public static YouTubeMusicService.Page fetchLancamentos(Context ctx) {
        // lastGenreId and lastQuery are left as they were, so a later remote loadMore uses
        // whichever genre or query was last set.
        resetAccumulated();
        YouTubeMusicService.Page p = PanelYouTubeApiClient.fetchCatalog(ctx);
        // A null page, null items and an empty list all give the same error page.
        if (p == null || p.items == null || p.items.isEmpty()) {
            return new YouTubeMusicService.Page(new ArrayList<YouTubeMusicVideo>(), null,
                    "Falha ao carregar lancamentos");
        }
        // Reverses a copy, leaving the panel's own list in its original order. This path does not
        // call remember; accumulated is only cleared here and is filled by onFeedReady.
        List<YouTubeMusicVideo> rec = new ArrayList<YouTubeMusicVideo>(p.items);
        Collections.reverse(rec);
        return withLocalMore(new YouTubeMusicService.Page(rec, null, p.errorMessage));
    }

    /** Carrega um genero por label/id; textos nao mapeados viram busca. */
    public static YouTubeMusicService.Page loadGenre(Context ctx, String categoryLabelOrId, String token) {
        // Folding makes "Clipes", "CLIPES" or "Vídeoclipes" match the plain keys below.
        String key = fold(categoryLabelOrId == null ? "" : categoryLabelOrId.trim());
        if (eq(key, "clips") || eq(key, "clipes") || eq(key, "videoclipes") || eq(key, "home")) {
            return fetchHome(ctx);
        }

        // Labels with no genre id go to search as free text; search only calls back here with a
        // mapped id, and each id maps to itself, so the two cannot bounce back and forth.
        String service = resolveGenreId(categoryLabelOrId);
        if (service.isEmpty()) {
            return search(ctx, categoryLabelOrId, token);
        }

        // A missing or local token starts a fresh listing; a remote token keeps the buffer,
        // although the fetch below still asks for the first page.
        if (token == null || token.isEmpty() || isLocalMoreToken(token)) {
            resetAccumulated();
        }
        lastGenreId = service;
        lastQuery = "";
        PanelYouTubeApiClient.clearCache();
        /* Sempre a primeira pagina; as seguintes vem de loadMore. */
        YouTubeMusicService.Page p = PanelYouTubeApiClient.fetchGenre(ctx, service, null);
        if (p == null) {
            return new YouTubeMusicService.Page(new ArrayList<YouTubeMusicVideo>(), null,
                    "Falha ao carregar " + service);
        }
        // Copied into a new list; null items are treated as an empty list.
        List<YouTubeMusicVideo> out = p.items != null ? new ArrayList<YouTubeMusicVideo>(p.items)
                : new ArrayList<YouTubeMusicVideo>();
        String err = null;
        // The client's own message wins when present; otherwise a message naming the genre id is
        // built.
        if (out.isEmpty()) {
            err = (p.errorMessage != null && !p.errorMessage.isEmpty()) ? p.errorMessage
                    : "Nenhum clipe de " + service + " no momento. Tente de novo em instantes.";
        }
        // The next token is passed as null, so any remote token from the panel is dropped and this
        // listing can only page through local "local:N" tokens.
        YouTubeMusicService.Page page = withLocalMore(
                new YouTubeMusicService.Page(out, null, err));
        remember(page.items, page.nextPageToken);
        return page;
    }

    /** Busca livre; textos mapeados para genero vao para loadGenre. */
    public static YouTubeMusicService.Page search(Context ctx, String query, String token) {
        // A null or blank query returns a prompt without touching the shared state.
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) {
            return new YouTubeMusicService.Page(new ArrayList<YouTubeMusicVideo>(), null,
                    "Digite um cantor, banda ou estilo.");
        }
        // Mapped text such as "Louvor" becomes "gospel" and is handled as a genre instead.
        String genre = resolveGenreId(q);
        if (!genre.isEmpty()) {
            return loadGenre(ctx, genre, token);
        }
        // Same rule as in loadGenre: only a remote token keeps the buffered items.
        if (token == null || token.isEmpty() || isLocalMoreToken(token)) {
            resetAccumulated();
        }
        lastGenreId = "";
        lastQuery = q;
        PanelYouTubeApiClient.clearCache();
        // Always the first page (null token); further pages come from loadMore.
        YouTubeMusicService.Page p = PanelYouTubeApiClient.fetchSearch(ctx, q, null);
        if (p == null) {
            return new YouTubeMusicService.Page(new ArrayList<YouTubeMusicVideo>(), null, "Falha na busca");
        }
        List<YouTubeMusicVideo> out = p.items != null ? new ArrayList<YouTubeMusicVideo>(p.items)
                : new ArrayList<YouTubeMusicVideo>();
        String err = null;
        if (out.isEmpty()) {
            err = (p.errorMessage != null && !p.errorMessage.isEmpty()) ? p.errorMessage
                    : "Nenhum resultado para \"" + q + "\".";
        }
        // As in loadGenre, the remote token is dropped and only local paging is offered.
        YouTubeMusicService.Page page = withLocalMore(
                new YouTubeMusicService.Page(out, null, err));
        remember(page.items, page.nextPageToken);
        return page;
    }

    /**
     * Expected after the page is shown on screen; it needs the Activity to rebuild the card and
     * does nothing without it or without a page.
     */
    public static void onFeedReady(Activity a, YouTubeMusicService.Page page) {
        if (a == null) {
            return;
        }
        if (page == null) {
            return;
        }
        // Runs withLocalMore again, so visibleCount is recomputed from this page even if remember
        // already set it.
        page = withLocalMore(page);
        if (page.items != null && !page.items.isEmpty()) {
            // Only an empty buffer is filled, so a page already buffered by remember is not merged
            // twice; fetchLancamentos relies on this because it never buffers its items.
            if (accumulated.isEmpty()) {
                mergeUnique(accumulated, page.items);
            }
            int max = rowMax();
            // Example: rowMax 16 and 40 buffered items give visibleCount 16.
            visibleCount = Math.min(max, accumulated.size());
        }
        lastToken = page.nextPageToken;
        // With no remote token but hidden items, a local token is made, e.g. 40 buffered and 16
        // visible give "local:16".
        if ((lastToken == null || lastToken.isEmpty()) && accumulated.size() > visibleCount) {
            lastToken = LOCAL_MORE_PREFIX + visibleCount;
        }
        attachMoreCard(a);
    }

    /**
     * The token is stored even when items is null; visibleCount is only filled in if nothing set
     * it earlier, since withLocalMore usually has.
     */
    private static void remember(List<YouTubeMusicVideo> items, String next) {
        lastToken = next;
        if (items == null) {
            return;
        }
        mergeUnique(accumulated, items);
        if (visibleCount <= 0) {
            visibleCount = Math.min(rowMax(), accumulated.size());
        }
    }

    /**
     * Safe to call repeatedly: it always clears the old card first and only adds a new one when
     * there is both a token and at least one buffered item.
     */
    private static void attachMoreCard(final Activity a) {
        if (a == null || a.isFinishing()) {
            return;
        }
        LinearLayout row = featuredRow();
        if (row == null) {
            return;
        }
        removeMoreCard(row);
        if (lastToken == null || lastToken.isEmpty()) {
            return;
        }
        if (accumulated.isEmpty()) {
            return;
        }

        // Sizes are in dp and converted by density, e.g. density 2 makes the card 368 by 236
        // pixels.
        final float density = a.getResources().getDisplayMetrics().density;
        FrameLayout card = new FrameLayout(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.round(184 * density), Math.round(118 * density));
        lp.rightMargin = Math.round(10 * density);
        card.setLayoutParams(lp);
        // Focusable in both key and touch modes so the card can be reached by directional
        // navigation as well as tapped.
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        card.setTag(MORE_TAG);
        // Keeps focus on the card itself instead of passing it to the label inside.
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6121A33);
        bg.setCornerRadius(10 * density);
        bg.setStroke(Math.round(2 * density), 0xFF33E1FF);
        card.setBackground(bg);

        TextView label = new TextView(a);
        label.setText(moreLabel());
        label.setTextColor(0xFFFFFFFF);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        label.setGravity(Gravity.CENTER);
        card.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A fresh drawable is built on every focus change, with a 3 dp stroke instead of the
        // initial 2 dp, and the focused or unfocused colors.
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                GradientDrawable d = new GradientDrawable();
                d.setColor(focused ? 0xF02E6BFF : 0xE6121A33);
                d.setCornerRadius(10 * a.getResources().getDisplayMetrics().density);
                d.setStroke(Math.round(3 * a.getResources().getDisplayMetrics().density),
                        focused ? 0xFF7C3AED : 0xFF33E1FF);
                v.setBackground(d);
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore(a);
            }
        });
        // Appended after the video cards, so it sits at the end of the row.
        row.addView(card);
    }

    /**
     * Checks in order: hidden buffered items are revealed first, then a missing or local token
     * means the end, and only then is a remote page requested. Example: 40 buffered with 16
     * visible expands locally; 16 buffered, 16 visible and "local:16" shows the end toast.
     */
    private static void loadMore(final Activity a) {
        String tok = lastToken;
        if (accumulated.size() > visibleCount) {
            expandLocalMore(a);
            return;
        }
        if (tok == null || tok.isEmpty() || isLocalMoreToken(tok)) {
            LinearLayout row = featuredRow();
            if (row != null) {
                removeMoreCard(row);
            }
            // Clearing the token keeps attachMoreCard from adding the card back on a later call.
            lastToken = null;
            if (a != null) {
                Toast.makeText(a, "Fim do catalogo.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Clicks made while a remote page is loading are ignored; the flag is cleared when the
        // result is posted or by resetAccumulated.
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        markMoreCardLoading(a, true);
        // These are captured so the posted result can be checked against the listing that is
        // current when it arrives.
        final String token = tok;
        final String gid = lastGenreId;
        final String q = lastQuery;
        IO.execute(new Runnable() {
            @Override
            public void run() {
                YouTubeMusicService.Page next;
                // A genre id takes priority over a query; with neither, the generic panel fetch is
                // used with the same token.
                if (gid != null && !gid.isEmpty()) {
                    next = PanelYouTubeApiClient.fetchGenre(a, gid, token);
                } else if (q != null && !q.isEmpty()) {
                    next = PanelYouTubeApiClient.fetchSearch(a, q, token);
                } else {
                    next = PanelYouTubeApiClient.fetch(a, null, null, token, 25);
                }
                final YouTubeMusicService.Page result = next;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even for a stale result, so a listing switch that did not go
                        // through resetAccumulated cannot leave show-more blocked.
                        loadingMore = false;
                        // Any change of token, genre or query since the click drops the result
                        // without touching the row; after resetAccumulated lastToken is null and
                        // eq returns false, so the result is dropped.
                        if (!eq(token, lastToken) || !eq(gid, lastGenreId) || !eq(q, lastQuery)) {
                            return;
                        }
                        markMoreCardLoading(a, false);
                        // A failed or empty page ends remote paging and removes the card.
                        if (result == null || result.items == null || result.items.isEmpty()) {
                            lastToken = null;
                            LinearLayout r = featuredRow();
                            if (r != null) {
                                removeMoreCard(r);
                            }
                            return;
                        }
                        // withLocalMore over the whole buffer sets visibleCount to rowMax and the
                        // token to "local:rowMax" when the buffer exceeds one row. Example: rowMax
                        // 16 and the buffer growing to 40 give "local:16", then visibleCount
                        // min(40, 16+16) = 32, leaving 8 hidden for the next click.
                        mergeUnique(accumulated, result.items);
                        YouTubeMusicService.Page merged = withLocalMore(
                                new YouTubeMusicService.Page(accumulated, result.nextPageToken, null));
                        lastToken = merged.nextPageToken;
                        visibleCount = Math.min(accumulated.size(), Math.max(visibleCount + rowMax(), rowMax()));
                        // The row is rebuilt before the card is attached, because rebindFeatured
                        // removes every view in the row, including the card.
                        rebindFeatured(a, accumulated, visibleCount);
                        attachMoreCard(a);
                    }
                });
            }
        });
    }

    private static void expandLocalMore(Activity a) {
        if (a == null || a.isFinishing()) {
            return;
        }
        if (accumulated.isEmpty()) {
            lastToken = null;
            LinearLayout row = featuredRow();
            if (row != null) {
                removeMoreCard(row);
            }
            return;
        }
        // The shown count comes from visibleCount, then from the "local:N" suffix, then from
        // rowMax.
        int shown = visibleCount > 0 ? visibleCount : parseLocalShown(lastToken);
        if (shown <= 0) {
            shown = rowMax();
        }
        int total = accumulated.size();
        // Nothing left to reveal: the buffer size becomes the visible count and paging ends.
        if (total <= shown) {
            lastToken = null;
            visibleCount = accumulated.size();
            LinearLayout row = featuredRow();
            if (row != null) {
                removeMoreCard(row);
            }
            Toast.makeText(a, "Fim do catalogo.", Toast.LENGTH_SHORT).show();
            return;
        }
        visibleCount = total;
        lastToken = null;
        rebindFeatured(a, accumulated, visibleCount);
        attachMoreCard(a);
        Toast.makeText(a, "Mostrando todos (" + visibleCount + ")", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the label text changes, and only when the tagged card exists and its first child is a
     * TextView; otherwise nothing happens.
     */
    private static void markMoreCardLoading(Activity a, boolean loading) {
        LinearLayout row = featuredRow();
        if (row == null) {
            return;
        }
        View v = row.findViewWithTag(MORE_TAG);
        if (!(v instanceof ViewGroup)) {
            return;
        }
        ViewGroup vg = (ViewGroup) v;
        if (vg.getChildCount() > 0 && vg.getChildAt(0) instanceof TextView) {
            ((TextView) vg.getChildAt(0)).setText(loading ? "Carregando..." : moreLabel());
        }
    }

    /**
     * Example: 40 buffered and 16 visible give "Mostrar mais (24)  >"; with nothing hidden, no
     * count is shown.
     */
    private static String moreLabel() {
        int remaining = Math.max(0, accumulated.size() - Math.max(visibleCount, 0));
        if (remaining > 0) {
            return "Mostrar mais (" + remaining + ")  >";
        }
        return "Mostrar mais  >";
    }

    /**
     * findViewWithTag also searches nested children, so the parent check limits removal to a card
     * that is a direct child of the row.
     */
    private static void removeMoreCard(LinearLayout row) {
        View old = row.findViewWithTag(MORE_TAG);
        if (old != null && old.getParent() == row) {
            row.removeView(old);
        }
    }

    /**
     * Reads a static field of the screen class by reflection; any failure or a value that is not a
     * LinearLayout yields null, and each caller treats null as nothing to update.
     */
    private static LinearLayout featuredRow() {
        try {
            Class<?> c = Class.forName("com.zendavex.br.inject.PlayMusicScreen");
            Field f = c.getDeclaredField("featuredRow");
            f.setAccessible(true);
            Object o = f.get(null);
            return o instanceof LinearLayout ? (LinearLayout) o : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Stores the whole list for the featured section, then rebuilds the row with the first count
     * items through makeVideoCard. If that lookup or a call throws, it falls back to the screen's
     * bindVideoRow with the whole list.
     */
    private static void rebindFeatured(final Activity a,
            List<YouTubeMusicVideo> source, int count) {
        LinearLayout row = featuredRow();
        if (row == null || a == null) {
            return;
        }
        float d = a.getResources().getDisplayMetrics().density;
        List<YouTubeMusicVideo> list = source != null ? source : accumulated;
        if (list == null) {
            list = new ArrayList<YouTubeMusicVideo>();
        }
        // Clamped to the list size and to zero, e.g. count 32 with 20 items gives 20, and a
        // negative count gives 0.
        int n = Math.max(0, Math.min(count, list.size()));
        try {
            Method store = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                    .getDeclaredMethod("storeSectionList", int.class, List.class);
            store.setAccessible(true);
            // The full list is stored, not only the first n items that get cards.
            store.invoke(null, SECTION_FEATURED, list);
        } catch (Throwable ignored) {
        }
        row.removeAllViews();
        try {
            Method mk = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                    .getDeclaredMethod("makeVideoCard", Activity.class, float.class,
                    YouTubeMusicVideo.class, int.class, int.class);
            mk.setAccessible(true);
            for (int i = 0; i < n; i++) {
                YouTubeMusicVideo it = list.get(i);
                // Null entries are skipped, but i still advances, so each card's index matches its
                // position in the list.
                if (it == null) {
                    continue;
                }
                Object card = mk.invoke(null, a, d, it, SECTION_FEATURED, i);
                if (card instanceof View) {
                    row.addView((View) card);
                }
            }
            // Returning here keeps the bindVideoRow fallback from running after a successful
            // build.
            return;
        } catch (Throwable ignored) {
            // Sem makeVideoCard: a propria tela monta a linha.
        }
        try {
            Method bind = Class.forName("com.zendavex.br.inject.PlayMusicScreen")
                    .getDeclaredMethod("bindVideoRow",
                    Activity.class, float.class, LinearLayout.class, List.class, int.class);
            bind.setAccessible(true);
            bind.invoke(null, a, d, row, list, SECTION_FEATURED);
        } catch (Throwable ignored) {
        }
    }

    /** Limita a linha a rowMax() itens; o restante fica atras de um token local:N. */
    private static YouTubeMusicService.Page withLocalMore(YouTubeMusicService.Page page) {
        // Caps the row at rowMax(). Example: rowMax 16 with 40 items gives visibleCount 16 and
        // token "local:16"; 10 items gives visibleCount 10 and the incoming token. The returned
        // page keeps the incoming nextPageToken only when the items fit in one row. Side effect:
        // visibleCount is overwritten.
        if (page == null) {
            return null;
        }
        // Null items count as an empty list, so visibleCount becomes 0 and the incoming token is
        // kept.
        List<YouTubeMusicVideo> full = page.items != null ? page.items : new ArrayList<YouTubeMusicVideo>();
        int max = rowMax();
        if (full.size() <= max) {
            visibleCount = full.size();
            return new YouTubeMusicService.Page(full, page.nextPageToken, page.errorMessage);
        }
        visibleCount = max;
        return new YouTubeMusicService.Page(full, LOCAL_MORE_PREFIX + max, page.errorMessage);
    }

    /**
     * Any token with the "local:" prefix is local, whatever follows it.
     */
    private static boolean isLocalMoreToken(String token) {
        return token != null && token.startsWith(LOCAL_MORE_PREFIX);
    }

    /**
     * Non-local tokens give 0; a local token with an unparsable suffix gives rowMax. Example:
     * "local:16" gives 16, and "local:x" gives rowMax.
     */
    private static int parseLocalShown(String token) {
        if (!isLocalMoreToken(token)) {
            return 0;
        }
        try {
            return Integer.parseInt(token.substring(LOCAL_MORE_PREFIX.length()).trim());
        } catch (Throwable ignored) {
            return rowMax();
        }
    }

    /**
     * Never below 8, e.g. a musicRowMax of 5 gives 8; if the call throws, 16 is used.
     */
    private static int rowMax() {
        try {
            return Math.max(8, UiPerfMode.musicRowMax());
        } catch (Throwable ignored) {
            return 16;
        }
    }

    /**
     * Only the whole folded label is matched, so "Forró" gives "forro" while "rock classico" gives
     * "" and is treated as free text.
     */
    static String resolveGenreId(String label) {
        String raw = fold(label);
        if (raw.isEmpty()) {
            return "";
        }
        if (eq(raw, "gospel") || eq(raw, "louvor") || eq(raw, "adoracao") || eq(raw, "cristao")
                || eq(raw, "musica gospel") || eq(raw, "gospel brasileiro")) {
            return "gospel";
        }
        if (eq(raw, "forro") || eq(raw, "forro") || eq(raw, "piseiro") || eq(raw, "forro pe de serra")
                || eq(raw, "pe de serra")) {
            return "forro";
        }
        if (eq(raw, "sertanejo") || eq(raw, "sertaneja") || eq(raw, "sertanejo universitario")) {
            return "sertanejo";
        }
        if (eq(raw, "funk") || eq(raw, "funk br") || eq(raw, "funk brasileiro") || eq(raw, "funk ostentacao")) {
            return "funk";
        }
        if (eq(raw, "pagode") || eq(raw, "samba pagode")) {
            return "pagode";
        }
        if (eq(raw, "rock") || eq(raw, "rock nacional") || eq(raw, "rock n roll")
                || eq(raw, "rock and roll")) {
            return "rock";
        }
        if (eq(raw, "pop") || eq(raw, "pop brasil") || eq(raw, "pop brasileiro")) {
            return "pop";
        }
        if (eq(raw, "eletronica") || eq(raw, "eletronica") || eq(raw, "edm") || eq(raw, "alok")
                || eq(raw, "house") || eq(raw, "dance")) {
            return "eletronica";
        }
        return "";
    }

    /**
     * Search phrases for each genre id; an unknown id gets a single phrase built from it, e.g.
     * "jazz" gives "jazz videoclipe oficial".
     */
    private static String[] genreQueries(String genre) {
        if ("gospel".equals(genre)) {
            return new String[] {
                "gospel brasileiro videoclipe oficial",
                "louvor adoracao videoclipe oficial",
                "musica gospel playback oficial"
            };
        }
        if ("forro".equals(genre)) {
            return new String[] {
                "forr\u00f3 videoclipe oficial",
                "forr\u00f3 piseiro videoclipe oficial",
                "forr\u00f3 p\u00e9 de serra clipe oficial"
            };
        }
        if ("sertanejo".equals(genre)) {
            return new String[] {"sertanejo universitario videoclipe oficial", "sertanejo clipe oficial"};
        }
        if ("funk".equals(genre)) {
            return new String[] {"funk brasileiro videoclipe oficial", "funk ostentacao clipe oficial"};
        }
        if ("pagode".equals(genre)) {
            return new String[] {"pagode videoclipe oficial", "pagode clipe oficial brasil"};
        }
        if ("rock".equals(genre)) {
            return new String[] {"rock nacional videoclipe oficial", "rock official music video"};
        }
        if ("pop".equals(genre)) {
            return new String[] {"pop brasileiro videoclipe oficial", "pop official music video"};
        }
        if ("eletronica".equals(genre)) {
            return new String[] {"eletronica brasil videoclipe oficial", "alok official music video"};
        }
        return new String[] {genre + " videoclipe oficial"};
    }

    /**
     * Four phrasings of the same artist name, the third quoting it as an exact phrase.
     */
    private static String[] artistQueries(String artist) {
        return new String[] {
            artist + " videoclipe oficial",
            artist + " clipe oficial",
            "\"" + artist + "\" official music video",
            artist + " official video"
        };
    }

    /**
     * Skips invalid items and, when genre or artist is non-empty, items that fail that test; a
     * null or empty value turns that filter off. Survivors are added without duplicate videoIds.
     */
    private static void mergeFiltered(List<YouTubeMusicVideo> out, List<YouTubeMusicVideo> from,
            String genre, String artist) {
        if (from == null) {
            return;
        }
        for (int i = 0; i < from.size(); i++) {
            YouTubeMusicVideo it = from.get(i);
            if (it == null || !it.isValid()) {
                continue;
            }
            if (genre != null && !genre.isEmpty() && !matchesGenre(it, genre)) {
                continue;
            }
            if (artist != null && !artist.isEmpty() && !matchesArtist(it, artist)) {
                continue;
            }
            addUnique(out, it);
        }
    }

    /**
     * Keeps the first occurrence order, e.g. out [A, B] merged with [B, C] gives [A, B, C].
     */
    private static void mergeUnique(List<YouTubeMusicVideo> out, List<YouTubeMusicVideo> from) {
        if (from == null) {
            return;
        }
        for (int i = 0; i < from.size(); i++) {
            addUnique(out, from.get(i));
        }
    }

    /**
     * Like mergeFiltered, but drops only items isClearlyWrong rejects instead of requiring a genre
     * match.
     */
    private static void keepIfNotWrong(List<YouTubeMusicVideo> out, List<YouTubeMusicVideo> from,
            String genre) {
        if (from == null) {
            return;
        }
        for (int i = 0; i < from.size(); i++) {
            YouTubeMusicVideo it = from.get(i);
            if (it == null || !it.isValid()) {
                continue;
            }
            if (isClearlyWrong(it, genre)) {
                continue;
            }
            addUnique(out, it);
        }
    }

    /**
     * Only title and channel are checked. Gospel also rejects a fixed list of names and song
     * titles, and every genre rejects text naming a different one of the Brazilian genres.
     */
    private static boolean isClearlyWrong(YouTubeMusicVideo it, String genre) {
        String hay = fold(it.title + " " + it.channelTitle);
        if ("gospel".equals(genre)) {
            if (hay.contains("adele") || hay.contains("ed sheeran") || hay.contains("taylor swift")
                    || hay.contains("shape of you") || hay.contains("hello official")
                    || hay.contains("thinking out loud") || hay.contains("perfect official")) {
                return true;
            }
        }
        if (hayContainsOtherBrGenre(hay, genre)) {
            return true;
        }
        return false;
    }

    /**
     * Invalid items are skipped, and a duplicate is found by a linear scan comparing videoId.
     */
    private static void addUnique(List<YouTubeMusicVideo> out, YouTubeMusicVideo it) {
        if (it == null || !it.isValid()) {
            return;
        }
        for (int i = 0; i < out.size(); i++) {
            YouTubeMusicVideo o = out.get(i);
            if (o != null && it.videoId.equals(o.videoId)) {
                return;
            }
        }
        out.add(it);
    }

    /**
     * Description is included here, unlike isClearlyWrong. For pop, rock and eletronica, text with
     * no key is still accepted when it mentions neither gospel nor another Brazilian genre, e.g. a
     * rock item titled "Live in Concert".
     */
    private static boolean matchesGenre(YouTubeMusicVideo it, String genre) {
        String title = fold(it.title + " " + it.channelTitle + " " + it.description);
        for (String key : genreKeys(genre)) {
            if (title.contains(key)) {
                return true;
            }
        }
        if ("pop".equals(genre) || "rock".equals(genre) || "eletronica".equals(genre)) {
            if (!title.contains("gospel") && !hayContainsOtherBrGenre(title, genre)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the five Brazilian genres except the one given; for pop, rock or eletronica all five
     * are checked. Example: genre "funk" with "pagode ao vivo" returns true.
     */
    private static boolean hayContainsOtherBrGenre(String title, String genre) {
        if (!"sertanejo".equals(genre) && (title.contains("sertanejo") || title.contains("universitario"))) {
            return true;
        }
        if (!"forro".equals(genre) && (title.contains("forro") || title.contains("piseiro"))) {
            return true;
        }
        if (!"funk".equals(genre) && title.contains("funk")) {
            return true;
        }
        if (!"pagode".equals(genre) && title.contains("pagode")) {
            return true;
        }
        if (!"gospel".equals(genre) && (title.contains("gospel") || title.contains("louvor"))) {
            return true;
        }
        return false;
    }

    /**
     * Keys are lowercase and unaccented because they are compared with folded text; an unknown
     * genre uses its own id as the only key.
     */
    private static String[] genreKeys(String genre) {
        if ("gospel".equals(genre)) {
            return new String[] {
                "gospel", "louvor", "adoracao", "ministerio", "igreja", "hino", "cristao",
                "crista", "aleluia", "jesus", "cristo", "diante do trono", "aline barros",
                "fernandinho", "nivea soares", "anderson freire", "gabriela rocha", "isaias saad",
                "ministro"
            };
        }
        if ("forro".equals(genre)) {
            return new String[] {
                "forro", "piseiro", "pe de serra", "sanfona", "zabumba", "xaxado", "baiao",
                "avioes", "wesley safadao", "safadao", "xand aviao", "solange almeida",
                "os baroes", "baroes da pisadinha", "ze vaqueiro", "joao gomes",
                "vitor fernandes", "raquel dos teclados"
            };
        }
        if ("sertanejo".equals(genre)) {
            return new String[] {
                "sertanejo", "sertaneja", "universitario", "henrique e juliano", "jorge e mateus",
                "ze neto", "cristiano", "marilia mendonca", "gusttavo lima", "ana castela",
                "luan santana", "maiara", "maraisa"
            };
        }
        if ("funk".equals(genre)) {
            return new String[] {"funk", "ostentacao", "kondzilla", "funkeiro", "proibidao",
                    "mc kevin", "mc hariel", "mc cabelinho", "mc poze"};
        }
        if ("pagode".equals(genre)) {
            return new String[] {"pagode", "samba", "swoope", "grupo lessa", "pixote", "exaltasamba",
                    "thiaguinho", "picanha", "peca rara", "turma do pagode"};
        }
        if ("rock".equals(genre)) {
            return new String[] {"rock", "metal", "punk", "grunge", "nirvana", "queen", "legiao", "cpm 22"};
        }
        if ("pop".equals(genre)) {
            return new String[] {"pop", "official music video", "videoclipe oficial"};
        }
        if ("eletronica".equals(genre)) {
            return new String[] {"eletronic", "electro", "edm", "alok", "house", "trance", "remix", "dance"};
        }
        return new String[] {genre};
    }

    /**
     * Words of at least two letters that are not stop words are core words. One core word needs
     * one hit, more need all but one. Example: "grupo sol nascente" has 3 core words, so 2 must
     * appear; matching is by substring, so "sol" also hits "solto".
     */
    private static boolean matchesArtist(YouTubeMusicVideo it, String artist) {
        String hay = fold(it.title + " " + it.channelTitle);
        String[] words = fold(artist).split("\\s+");
        int core = 0;
        int hit = 0;
        for (int w = 0; w < words.length; w++) {
            String key = words[w];
            if (key.length() < 2 || isStop(key)) {
                continue;
            }
            core++;
            if (hay.contains(key)) {
                hit++;
            }
        }
        // With no core word, e.g. "o a", the whole folded name must appear.
        if (core == 0) {
            return hay.contains(fold(artist));
        }
        if (core == 1) {
            return hit >= 1;
        }
        return hit >= Math.max(1, core - 1);
    }

    /**
     * Portuguese articles and prepositions plus "the", compared after folding.
     */
    private static boolean isStop(String w) {
        return eq(w, "o") || eq(w, "a") || eq(w, "os") || eq(w, "as") || eq(w, "de")
                || eq(w, "da") || eq(w, "do") || eq(w, "e") || eq(w, "the");
    }

    /**
     * Null-safe only on the first argument; eq(null, null) is false.
     */
    private static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    /**
     * NFD splits accented letters into base letter plus combining mark, and the marks are dropped;
     * Locale.US keeps lowercasing independent of the device locale. Example: " Forró Pé de Serra "
     * gives "forro pe de serra"; null gives "".
     */
    static String fold(String s) {
        if (s == null) {
            return "";
        }
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString().toLowerCase(Locale.US).trim();
    }

    /**
     * Clears the loading flag too, so a new listing can start a remote load while an older request
     * is still running; lastGenreId and lastQuery are left for callers to set.
     */
    static void resetAccumulated() {
        accumulated.clear();
        lastToken = null;
        visibleCount = 0;
        loadingMore = false;
    }
}
