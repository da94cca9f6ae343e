/*
 * Shows a full-screen movie or series detail as an overlay on the Activity's content view, then
 * fills it in asynchronously. show() removes any previous overlay and bumps a generation counter.
 * It then builds the layout (poster, text, action buttons, season and episode rows, similar
 * titles) and fetches the info JSON on one background thread. The reply is posted to the main
 * thread and dropped if the generation changed or no overlay exists. For series, the parsed
 * episodes replace the shared list under its own lock, then the season chips, the episode list and
 * the buttons are rebuilt. All state is static, so only one detail exists at a time.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavex.br.data.LiveStream;
import com.zendavex.br.data.Prefs;
import com.zendavex.br.data.Session;
import com.zendavex.br.network.XtreamRepository;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Detalhe de filme e de série (sobreposição em tela cheia sobre o conteúdo da Activity).
 * Os metadados vêm de get_vod_info / get_series_info; Assistir/Continuar passam por
 * VodCatalogController.playMedia com a chave e a posição de VodProgressStore. Para séries há a
 * faixa de temporadas e a lista de episódios (que o player usa para o próximo episódio). Depois de
 * hide() o item e os episódios continuam guardados, para a volta do player reabrir o detalhe.
 */
public final class VodDetailController {
    private static final String TAG_ROOT = "xplay_vod_detail";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker runs the fetches in submission order; quick repeated show() calls queue up, and
     * replies from earlier ones are dropped by the generation check.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Extension caches keyed by movie id and by episode id, stored without dots (".mkv" becomes
     * "mkv") and filled only when info is parsed.
     */
    private static final Map<Integer, String> movieExtCache = new ConcurrentHashMap<>();
    private static final Map<Integer, String> episodeExtCache = new ConcurrentHashMap<>();

    /**
     * Non-null only while an overlay is built and not hidden; hide clears it together with the
     * view references below.
     */
    private static FrameLayout root;
    /**
     * Item, kind, id and title are not cleared by hide; show compares kind and id against them to
     * decide whether the episode list can be kept.
     */
    private static Object currentItem;
    private static boolean currentSeries;
    private static int currentId;
    private static String currentTitle = "";
    /** Geração do detalhe aberto: respostas de um detalhe anterior são descartadas. */
    private static int gen;
    /**
     * Guarded by synchronizing on the list itself. It is ordered by season and then by position
     * inside the season, and nextAfter relies on that order.
     */
    private static final List<EpisodeRow> episodes = new ArrayList<>();
    /**
     * Season whose episodes are listed; 0 means no season chosen yet.
     */
    private static int shownSeason;
    /**
     * Set by playEpisode and never reset here, so a rebuilt detail opens on that episode's season
     * and focuses its row.
     */
    private static int lastPlayedEpisodeId;

    // refs da tela aberta
    private static TextView metaView;
    private static TextView plotView;
    private static TextView creditsView;
    private static LinearLayout actionRow;
    private static LinearLayout seasonRow;
    private static LinearLayout episodeList;

    private VodDetailController() { }

    /** Episódio da série aberta. */
    public static final class EpisodeRow {
        /**
         * label holds the full "Title - S01E02 · name" form, which shortLabel parses back.
         */
        int id;
        String label;
        String thumb;
        int season;
    }

    public static void showMovie(Activity activity, Object item) {
        show(activity, item, false);
    }

    public static void showSeries(Activity activity, Object item) {
        show(activity, item, true);
    }

    public static void hide(Activity activity) {
        // The generation is bumped before anything else, so a fetch still in flight for the old
        // overlay finds a changed generation and does nothing.
        gen++;
        FrameLayout r = root;
        root = null;
        metaView = plotView = creditsView = null;
        actionRow = seasonRow = episodeList = null;
        // Calling hide with no overlay still bumps the generation and clears the references.
        if (r == null) return;
        // Bitmaps in the tree are released before the overlay is detached.
        try { VodCoverLoader.clearTree(r); } catch (Throwable ignored) { }
        ViewParent p = r.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(r);
    }

    public static boolean isVisible() {
        // Visible needs all three conditions: built, still attached and not hidden.
        return root != null && root.getParent() != null && root.getVisibility() == View.VISIBLE;
    }

    /** true quando fechou o detalhe. */
    public static boolean handleBack(Activity activity) {
        if (!isVisible()) return false;
        hide(activity);
        return true;
    }

    public static void releaseBitmaps() {
        if (root != null) {
            // Frees images but leaves the overlay attached.
            try { VodCoverLoader.clearTree(root); } catch (Throwable ignored) { }
        }
    }

    public static Object getCurrentStreamItem() {
        return currentItem;
    }

    /** Id da série mostrada. */
    public static int getCurrentId() {
        // Returns 0 for a movie and before any show.
        return currentSeries ? currentId : 0;
    }

    public static EpisodeRow findEpisodeById(int id) {
        synchronized (episodes) {
            for (EpisodeRow e : episodes) if (e.id == id) return e;
        }
        return null;
    }

    /** Episódio seguinte na ordem temporada/número, ou null depois do último. */
    public static EpisodeRow nextAfter(int episodeId) {
        synchronized (episodes) {
            // The loop stops at size - 1, so the last episode has no successor. The order crosses
            // seasons, so the last of season 1 leads to the first of season 2; with duplicate ids
            // the first match wins.
            for (int i = 0; i < episodes.size() - 1; i++) {
                if (episodes.get(i).id == episodeId) return episodes.get(i + 1);
            }
        }
        return null;
    }

    /** container_extension em cache, ou null. */
    public static String peekExtensionForPlay(int id, boolean series) {
        // Null until bindInfo has parsed info for that id.
        return (series ? episodeExtCache : movieExtCache).get(id);
    }

    /** Corpo bruto de get_vod_info (chamar fora da thread principal); null sem sessão ou em erro. */
    public static String fetchVodInfoBodyPublic(Context context, int vodId) {
        return fetchInfo(context, "get_vod_info", "&vod_id=" + vodId);
    }

    // ------------------------------------------------------------------ carga

    private static String fetchInfo(Context context, String action, String query) {
        // No context or no session gives null. An empty body is also turned into null so callers
        // treat it like a failure, and exceptions are logged and give null.
        if (context == null) return null;
        try {
            Session s = new Prefs(context).getSession();
            if (s == null) return null;
            String body = new XtreamRepository().fetchActionBody(s, action, query);
            return body.isEmpty() ? null : body;
        } catch (Throwable t) {
            Log.w("XPlayVodDetail", action, t);
            return null;
        }
    }

    private static void show(final Activity act, Object item, final boolean series) {
        // The item must expose getStreamId returning a positive Integer, otherwise nothing opens.
        if (act == null || item == null) return;
        int id = idOf(item);
        if (id <= 0) return;
        // hide runs first so that myGen captures the generation of the overlay being built.
        hide(act);
        final int myGen = gen;
        if (currentSeries != series || currentId != id) {
            synchronized (episodes) { episodes.clear(); }
            shownSeason = 0;
        }
        currentItem = item;
        currentSeries = series;
        currentId = id;
        // Set before build and before parseEpisodes, because both read currentTitle.
        currentTitle = VodCatalogController.titleOf(item);
        build(act, item);
        if (series && !episodes.isEmpty()) bindSeasons(act);
        IO.execute(() -> {
            String body = series ? fetchInfo(act, "get_series_info", "&series_id=" + id)
                    : fetchVodInfoBodyPublic(act, id);
            final JSONObject json = parse(body);
            MAIN.post(() -> {
                // root is also null when build found no content view, in which case the reply is
                // dropped as well.
                if (myGen != gen || root == null) return;
                if (json == null) {
                    // Only the plot shows the error; the other fields and the buttons keep what
                    // build gave them.
                    plotView.setText("Não foi possível carregar os detalhes.");
                    return;
                }
                bindInfo(act, json, series);
            });
        });
    }

    private static JSONObject parse(String body) {
        try {
            // The body must start with '{' after trimming; an empty body, an array or any other
            // text gives null.
            return body != null && body.trim().startsWith("{") ? new JSONObject(body) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void bindInfo(Activity act, JSONObject json, boolean series) {
        JSONObject info = json.optJSONObject("info");
        if (info == null) info = new JSONObject();
        List<String> meta = new ArrayList<>();
        // The key differs by kind (releaseDate for series, releasedate for movies). Only the first
        // four characters are kept, so "2019-05-01" shows as "2019".
        String date = info.optString(series ? "releaseDate" : "releasedate", "");
        if (date.length() >= 4) meta.add(date.substring(0, 4));
        addIf(meta, info.optString("genre", ""));
        if (!series) addIf(meta, minutes(info.optInt("duration_secs", 0)));
        String rating = info.optString("rating", "");
        // An empty rating, or exactly "0", is left out.
        if (!rating.isEmpty() && !"0".equals(rating)) meta.add("★ " + rating);
        metaView.setText(TextUtils.join("  •  ", meta));
        // The plot falls back to description and then to the placeholder.
        String plot = info.optString("plot", info.optString("description", ""));
        plotView.setText(plot.isEmpty() ? "Sinopse indisponível." : plot);
        List<String> credits = new ArrayList<>();
        if (!info.optString("director", "").isEmpty()) credits.add("Direção: " + info.optString("director"));
        if (!info.optString("cast", "").isEmpty()) credits.add("Elenco: " + info.optString("cast"));
        creditsView.setText(TextUtils.join("\n", credits));
        creditsView.setVisibility(credits.isEmpty() ? View.GONE : View.VISIBLE);
        if (!series) {
            // Movies take the extension from movie_data first and then from info. They return
            // early without rebuilding the buttons that build already made.
            JSONObject md = json.optJSONObject("movie_data");
            String ext = md != null ? md.optString("container_extension", "") : "";
            if (ext.isEmpty()) ext = info.optString("container_extension", "");
            if (!ext.isEmpty()) {
                movieExtCache.put(currentId, ext.replace(".", ""));
                VodCatalogController.cacheMovieExt(currentId, ext);
            }
            return;
        }
        // Series replace the list first, then rebuild seasons and actions, so the Continue button
        // can find its episode in the new list.
        List<EpisodeRow> rows = parseEpisodes(json.optJSONObject("episodes"));
        synchronized (episodes) {
            episodes.clear();
            episodes.addAll(rows);
        }
        bindSeasons(act);
        bindActions(act);
    }

    /** Episódios de todas as temporadas, em ordem de temporada e número. */
    private static List<EpisodeRow> parseEpisodes(JSONObject bySeason) {
        List<EpisodeRow> out = new ArrayList<>();
        if (bySeason == null) return out;
        List<Integer> seasons = new ArrayList<>();
        // Season keys that don't parse as integers are skipped; sorting the numbers puts "10"
        // after "9" instead of after "1".
        for (Iterator<String> it = bySeason.keys(); it.hasNext(); ) {
            try { seasons.add(Integer.parseInt(it.next().trim())); } catch (NumberFormatException ignored) { }
        }
        java.util.Collections.sort(seasons);
        for (int s : seasons) {
            JSONArray arr = bySeason.optJSONArray(String.valueOf(s));
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                int epId = o == null ? 0 : o.optInt("id", 0);
                // Entries without a positive id are skipped and never reach the list.
                if (epId <= 0) continue;
                // If episode_num is missing, the position plus one is used.
                int n = o.optInt("episode_num", i + 1);
                EpisodeRow row = new EpisodeRow();
                row.id = epId;
                row.season = s;
                // Example: title "Show", season 1, episode 2, title "Pilot" gives "Show - S01E02 ·
                // Pilot"; without a title the name becomes "Episódio 2".
                row.label = String.format(Locale.ROOT, "%s - S%02dE%02d · %s", currentTitle, s, n,
                        o.optString("title", "Episódio " + n));
                JSONObject info = o.optJSONObject("info");
                // thumb stays null when the episode has no info object.
                row.thumb = info != null ? info.optString("movie_image", null) : null;
                String ext = o.optString("container_extension", "");
                if (!ext.isEmpty()) {
                    episodeExtCache.put(epId, ext.replace(".", ""));
                    VodCatalogController.cacheEpisodeExt(epId, ext);
                }
                out.add(row);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ ações

    private static void playMovie(Activity act, boolean resume) {
        String key = VodProgressStore.movieKey(currentId);
        // A plain play starts at 0; -1 tells playMedia there is no next episode.
        long pos = resume ? VodProgressStore.getPositionMs(act, key) : 0L;
        Object item = currentItem;
        VodCatalogController.playMedia(act, item, currentTitle, key, pos, -1, currentId, false);
    }

    private static void playEpisode(Activity act, EpisodeRow ep, boolean resume) {
        // A null episode, such as the first one before any episodes have loaded, is ignored.
        if (ep == null) return;
        // Recorded before playing, so a reopened detail selects this episode's season and focuses
        // its row.
        lastPlayedEpisodeId = ep.id;
        String key = VodProgressStore.episodeKey(ep.id);
        long pos = resume ? VodProgressStore.getPositionMs(act, key) : 0L;
        EpisodeRow next = nextAfter(ep.id);
        LiveStream stream = new LiveStream(ep.id, ep.label, ep.thumb, String.valueOf(ep.season), null);
        // The next episode's id, or -1 after the last one, goes with the series id and the episode
        // flag.
        VodCatalogController.playMedia(act, stream, ep.label, key, pos, next != null ? next.id : -1, currentId, true);
    }

    /** Episódio com progresso salvo mais recente desta série, ou null. */
    private static EpisodeRow resumeEpisode(Activity act) {
        // Takes the first episode entry among up to 200 recent ones that exists in the loaded
        // list, so episodes of other series are passed over.
        for (VodProgressStore.ProgressEntry e : VodProgressStore.listRecent(act, 200)) {
            if (!e.seriesEpisode) continue;
            EpisodeRow row = findEpisodeById(e.streamId);
            if (row != null) return row;
        }
        return null;
    }

    private static void toggleFavorite(Activity act, TextView btn) {
        // The toggle returns the new state, which sets both the label and the toast text.
        boolean fav = new Prefs(act).toggleFavorite(currentId);
        btn.setText(fav ? "★ Nos favoritos" : "☆ Favoritar");
        Toast.makeText(act, fav ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();
        try { VodCatalogController.refreshFavoritesIfVisible(act); } catch (Throwable ignored) { }
    }

    // ------------------------------------------------------------------ UI

    private static void build(final Activity act, Object item) {
        ViewGroup content = act.findViewById(android.R.id.content);
        // With no content view nothing is built and root stays null.
        if (content == null) return;
        float d = act.getResources().getDisplayMetrics().density;
        FrameLayout r = new FrameLayout(act);
        r.setTag(TAG_ROOT);
        r.setBackgroundColor(0xF20B0F17);
        // The clickable root takes touches so they don't reach the views below the overlay.
        r.setClickable(true);
        // FOCUS_AFTER_DESCENDANTS lets the buttons take focus before the root does.
        r.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setPadding(dp(d, 40), dp(d, 32), dp(d, 40), dp(d, 24));
        ImageView poster = new ImageView(act);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(0xFF1C2230);
        pbg.setCornerRadius(dp(d, 10));
        poster.setBackground(pbg);
        body.addView(poster, new LinearLayout.LayoutParams(dp(d, 200), dp(d, 300)));
        try { VodCatalogController.loadPosterInto(act, poster, VodCatalogController.posterUrlOf(act, item)); } catch (Throwable ignored) { }

        ScrollView scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(d, 28), 0, 0, 0);
        scroll.addView(col);
        // Width 0 with weight 1 gives the text column all the width left beside the poster.
        LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, -1, 1f);
        body.addView(scroll, colLp);

        TextView title = text(act, currentTitle, 28, 0xFFFFFFFF, true);
        title.setTag("xplay_detail_title");
        col.addView(title);
        metaView = text(act, "", 14, 0xFFB3BDD4, false);
        metaView.setPadding(0, dp(d, 6), 0, dp(d, 10));
        col.addView(metaView);
        plotView = text(act, "Carregando…", 15, 0xFFE8ECF5, false);
        plotView.setTag("xplay_detail_plot");
        plotView.setMaxLines(5);
        plotView.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(plotView);
        creditsView = text(act, "", 13, 0xFFB3BDD4, false);
        creditsView.setPadding(0, dp(d, 8), 0, 0);
        col.addView(creditsView);

        actionRow = new LinearLayout(act);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setPadding(0, dp(d, 16), 0, dp(d, 8));
        col.addView(actionRow);

        // The season and episode containers exist only for series; bindSeasons returns early when
        // they are null.
        if (currentSeries) {
            seasonRow = new LinearLayout(act);
            seasonRow.setOrientation(LinearLayout.HORIZONTAL);
            HorizontalScrollView hs = new HorizontalScrollView(act);
            hs.addView(seasonRow);
            col.addView(hs);
            episodeList = new LinearLayout(act);
            episodeList.setOrientation(LinearLayout.VERTICAL);
            episodeList.setPadding(0, dp(d, 8), 0, 0);
            col.addView(episodeList);
        }

        // At most 12 similar titles of the same kind.
        List similar = VodCatalogController.getSimilarItems(item, currentSeries, 12);
        if (similar != null && !similar.isEmpty()) {
            TextView st = text(act, "Títulos semelhantes", 16, 0xFFFFFFFF, true);
            st.setPadding(0, dp(d, 16), 0, dp(d, 8));
            col.addView(st);
            LinearLayout simRow = new LinearLayout(act);
            simRow.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < similar.size(); i++) {
                final Object sim = similar.get(i);
                LinearLayout card = new LinearLayout(act);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setTag("xplay_detail_similar_" + i);
                focusable(card, d);
                card.setPadding(dp(d, 4), dp(d, 4), dp(d, 4), dp(d, 4));
                ImageView iv = new ImageView(act);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                card.addView(iv, new LinearLayout.LayoutParams(dp(d, 100), dp(d, 150)));
                try { VodCatalogController.loadPosterInto(act, iv, VodCatalogController.posterUrlOf(act, sim)); } catch (Throwable ignored) { }
                TextView name = text(act, VodCatalogController.titleOf(sim), 12, 0xFFE8ECF5, false);
                name.setMaxLines(1);
                name.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(name, new LinearLayout.LayoutParams(dp(d, 100), -2));
                final boolean s = currentSeries;
                // A click opens the similar title with the same kind through show, which removes
                // this overlay first.
                card.setOnClickListener(v -> show(act, sim, s));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.rightMargin = dp(d, 10);
                simRow.addView(card, lp);
            }
            HorizontalScrollView hs = new HorizontalScrollView(act);
            hs.addView(simRow);
            col.addView(hs);
        }

        r.addView(body, new FrameLayout.LayoutParams(-1, -1));
        // Attached last and then brought to front so it covers the existing content.
        content.addView(r, new FrameLayout.LayoutParams(-1, -1));
        r.bringToFront();
        // root is set only once attached, and the buttons are bound right away so they work before
        // info arrives.
        root = r;
        bindActions(act);
    }

    /** Botões: Assistir / Continuar (+ Do início) e Favoritar. */
    private static void bindActions(final Activity act) {
        // Null when build found no content view.
        if (actionRow == null) return;
        float d = act.getResources().getDisplayMetrics().density;
        actionRow.removeAllViews();
        View first;
        if (!currentSeries) {
            String key = VodProgressStore.movieKey(currentId);
            // With saved progress, Continue and Assistir do início are both added; only Continue
            // becomes the default focus.
            if (VodProgressStore.hasResume(act, key)) {
                first = button(act, d, "xplay_detail_resume", "▶ Continuar de " + clock(VodProgressStore.getPositionMs(act, key)),
                        v -> playMovie(act, true));
                button(act, d, "xplay_detail_restart", "Assistir do início", v -> playMovie(act, false));
            } else {
                first = button(act, d, "xplay_detail_play", "▶ Assistir", v -> playMovie(act, false));
            }
        } else {
            // Before episodes load, both resume and firstEp are null, so the button reads just "▶
            // Assistir" and its click is ignored by playEpisode.
            final EpisodeRow resume = resumeEpisode(act);
            final EpisodeRow firstEp;
            synchronized (episodes) { firstEp = episodes.isEmpty() ? null : episodes.get(0); }
            if (resume != null) {
                first = button(act, d, "xplay_detail_resume", "▶ Continuar " + shortLabel(resume),
                        v -> playEpisode(act, resume, true));
            } else {
                first = button(act, d, "xplay_detail_play", firstEp == null ? "▶ Assistir" : "▶ Assistir " + shortLabel(firstEp),
                        v -> playEpisode(act, firstEp, false));
            }
        }
        final TextView fav = (TextView) button(act, d, "xplay_detail_fav",
                new Prefs(act).isFavorite(currentId) ? "★ Nos favoritos" : "☆ Favoritar", null);
        fav.setOnClickListener(v -> toggleFavorite(act, fav));
        // Focus goes to the last played episode's row if it exists; otherwise it goes to the first
        // action button.
        if (lastPlayedEpisodeId <= 0 || !focusEpisode(lastPlayedEpisodeId)) first.requestFocus();
    }

    private static void bindSeasons(final Activity act) {
        if (seasonRow == null || episodeList == null) return;
        float d = act.getResources().getDisplayMetrics().density;
        seasonRow.removeAllViews();
        List<Integer> seasons = new ArrayList<>();
        synchronized (episodes) {
            // Seasons appear in list order, which is already numeric.
            for (EpisodeRow e : episodes) if (!seasons.contains(e.season)) seasons.add(e.season);
        }
        // Season choice: the last played episode's season, else the current shownSeason if it
        // still exists, else the first season, or 0 when there are none.
        EpisodeRow last = findEpisodeById(lastPlayedEpisodeId);
        if (last != null) shownSeason = last.season;
        if (!seasons.contains(shownSeason)) shownSeason = seasons.isEmpty() ? 0 : seasons.get(0);
        for (final int s : seasons) {
            TextView chip = (TextView) button(act, d, "xplay_detail_season_" + s, "Temporada " + s, null, seasonRow);
            chip.setSelected(s == shownSeason);
            chip.setOnClickListener(v -> {
                shownSeason = s;
                bindEpisodes(act);
            });
        }
        // The list is rebuilt after the chips so it matches the chosen season.
        bindEpisodes(act);
    }

    private static void bindEpisodes(final Activity act) {
        float d = act.getResources().getDisplayMetrics().density;
        episodeList.removeAllViews();
        List<EpisodeRow> rows = new ArrayList<>();
        synchronized (episodes) {
            // A copy is made under the lock so that building views does not hold it.
            for (EpisodeRow e : episodes) if (e.season == shownSeason) rows.add(e);
        }
        for (final EpisodeRow e : rows) {
            String key = VodProgressStore.episodeKey(e.id);
            String text = shortLabel(e) + (VodProgressStore.hasResume(act, key)
                    ? "   (parou em " + clock(VodProgressStore.getPositionMs(act, key)) + ")" : "");
            // Every row asks to resume; the saved position, when present, also shows in the label.
            TextView row = (TextView) button(act, d, "xplay_detail_ep_" + e.id, text,
                    v -> playEpisode(act, e, true), episodeList);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        }
        // An empty season shows a placeholder line instead of rows.
        if (rows.isEmpty()) episodeList.addView(text(act, "Nenhum episódio disponível.", 14, 0xFFB3BDD4, false));
    }

    private static boolean focusEpisode(int id) {
        View v = root == null ? null : root.findViewWithTag("xplay_detail_ep_" + id);
        // Returns false when the row is missing or refuses focus, which sends bindActions to its
        // fallback.
        return v != null && v.requestFocus();
    }

    /** "T1 E2 · Título" a partir do rótulo completo. */
    private static String shortLabel(EpisodeRow e) {
        String l = e.label == null ? "" : e.label;
        // "Show - S01E02 · Pilot" becomes "T1 E2 · Pilot", since parseInt drops the leading zeros;
        // a label without the pattern is returned as it is.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("S(\\d+)E(\\d+) · (.*)$").matcher(l);
        return m.find() ? "T" + Integer.parseInt(m.group(1)) + " E" + Integer.parseInt(m.group(2)) + " · " + m.group(3) : l;
    }

    private static View button(Activity act, float d, String tag, String label, View.OnClickListener click) {
        return button(act, d, tag, label, click, actionRow);
    }

    private static View button(Activity act, float d, String tag, String label, View.OnClickListener click,
                               LinearLayout parent) {
        // Buttons are bold 15sp TextViews appended to the given row with right and bottom margins.
        TextView b = text(act, label, 15, 0xFFFFFFFF, true);
        b.setTag(tag);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(d, 18), dp(d, 10), dp(d, 18), dp(d, 10));
        focusable(b, d);
        if (click != null) b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(d, 10);
        lp.bottomMargin = dp(d, 6);
        parent.addView(b, lp);
        return b;
    }

    private static void focusable(View v, float d) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setClickable(true);
        final GradientDrawable idle = new GradientDrawable();
        idle.setColor(0xFF1C2230);
        idle.setCornerRadius(dp(d, 8));
        final GradientDrawable focused = new GradientDrawable();
        focused.setColor(FocusTheme.FILL);
        focused.setCornerRadius(dp(d, 8));
        focused.setStroke(dp(d, 2), FocusTheme.FOCUS);
        v.setBackground(idle);
        // Focus swaps between the two drawables built here; no other state changes.
        v.setOnFocusChangeListener((view, has) -> view.setBackground(has ? focused : idle));
    }

    private static TextView text(Activity act, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private static int idOf(Object item) {
        try {
            // Read by reflection. A missing method or a value that is not an Integer gives 0,
            // which show rejects.
            Object v = item.getClass().getMethod("getStreamId").invoke(item);
            return v instanceof Integer ? (Integer) v : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static void addIf(List<String> out, String s) {
        // Only non-blank values are added, and they are trimmed.
        if (s != null && !s.trim().isEmpty()) out.add(s.trim());
    }

    private static String minutes(int secs) {
        // 5400 gives "1h 30min", 2700 gives "45min", 3600 gives "1h 0min", and 0 or less gives "",
        // which addIf drops.
        return secs <= 0 ? "" : (secs / 3600 > 0 ? secs / 3600 + "h " : "") + (secs / 60 % 60) + "min";
    }

    private static String clock(long ms) {
        long s = ms / 1000L;
        // 3,725,000 ms is 3725 s, which gives "1:02:05"; 125,000 ms gives "02:05".
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    private static int dp(float d, int v) {
        // Example: density 1.5 and 40 dp gives 60 px.
        return Math.round(d * v);
    }
}
