package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and sizes the home screen's strip of live-channel tiles. All state is static, so there is
 * one strip per process, and rebinding replaces the previous views.
 */
public final class HomeController {

    private static HorizontalScrollView channelsHsv;
    private static LinearLayout channelsRow;
    /**
     * Logo edge in pixels. It stays 0 until the first width pass, and cards built before that use
     * 48dp instead.
     */
    private static int homeChannelLogoSize;
    private static int homeChannelTileW;
    private static int lastBoundChannelSlots;
    /**
     * Stream id of the tile that is armed for a click, or -1 when none is. A card gaining focus
     * resets it unless the card belongs to that same stream.
     */
    private static volatile int channelClickArmId = -1;

    /** Ajusta a largura dos canais e o tamanho dos logos à largura real do HSV. */
    private static void applyChannelTileWidths(float dens, int hsvWidth) {
        if (channelsRow == null || hsvWidth < 64) return;
        int n = countChannelTiles();
        if (n <= 0) n = channelsRow.getChildCount();
        if (n <= 0) return;
        int pad = 0;
        try {
            if (channelsHsv != null) {
                pad = channelsHsv.getPaddingLeft() + channelsHsv.getPaddingRight();
            }
        } catch (Throwable ignored) {}
        // The usable width is never less than 48dp per tile, so a narrow strip scrolls instead of
        // squeezing the tiles.
        int inner = Math.max(Math.round(dens * 48f) * n, hsvWidth - pad);
        int gap = Math.round(dens * 4f);
        // n tiles have n-1 gaps. For example, with density 2, width 1920, no padding and 10 tiles,
        // the gap is 8 and the tile is (1920-72)/10 = 184.
        int tile = (inner - Math.max(0, (n - 1)) * gap) / n;
        int minW = Math.round(dens * 44f);
        tile = Math.max(minW, tile);
        homeChannelTileW = tile;
        // The logo is 58% of the tile, clamped to 32dp..50dp. With 184 at density 2 that gives
        // 107, which is cut down to 100.
        homeChannelLogoSize = Math.round(tile * 0.58f);
        int maxLogo = Math.round(dens * 50f);
        int minLogo = Math.round(dens * 32f);
        homeChannelLogoSize = Math.max(minLogo, Math.min(homeChannelLogoSize, maxLogo));
        for (int i = 0; i < channelsRow.getChildCount(); i++) {
            View child = channelsRow.getChildAt(i);
            // Only clickable children are channel cards, so the non-clickable loading placeholder
            // keeps its own layout.
            if (child == null || !child.isClickable()) continue;
            LinearLayout.LayoutParams ilp = child.getLayoutParams() instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) child.getLayoutParams()
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // The real width still comes from weight 1 over width 0. The computed tile width only
            // drives the logo size and homeChannelTileW.
            ilp.width = 0;
            ilp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ilp.weight = 1f;
            // The margin is based on the total child count, including skipped children, so only
            // the last child drops the gap.
            ilp.rightMargin = (i < channelsRow.getChildCount() - 1) ? gap : 0;
            child.setLayoutParams(ilp);
            if (child instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) child;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    View c = vg.getChildAt(j);
                    // This tag is set on the logo wrapper in buildLiveHistoryCard. Renaming it on
                    // one side stops the resize.
                    if (c != null && "home_channel_logo".equals(c.getTag())) {
                        ViewGroup.LayoutParams lp = c.getLayoutParams();
                        if (lp != null) {
                            lp.width = homeChannelLogoSize;
                            lp.height = homeChannelLogoSize;
                            c.setLayoutParams(lp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recent ids come first in their original order, then featured seeds fill the list.
     * Duplicates, ids of zero or less and adult entries are dropped. The result can be shorter
     * than desired when not enough streams qualify.
     */
    private static List<Integer> mergeRecentWithFeaturedSeeds(Activity activity, List<Integer> recentIds, int desired, boolean allowFeaturedFill) {
        ArrayList<Integer> merged = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        for (int i = 0; recentIds != null && i < recentIds.size() && merged.size() < desired; i++) {
            Integer id = recentIds.get(i);
            if (id == null || id <= 0 || seen.contains(id)) continue;
            if (isFeaturedAdultBlocked(activity, id, null)) continue;
            seen.add(id);
            merged.add(id);
        }
        if (merged.size() >= desired) return merged;
        // Four times as many seeds are requested because many of them are lost to the seen and
        // adult filters.
        List<Integer> seeds = seedFeaturedLiveIds(activity, desired * 4, true);
        for (int i = 0; i < seeds.size() && merged.size() < desired; i++) {
            Integer id = seeds.get(i);
            if (id == null || id <= 0 || seen.contains(id)) continue;
            if (isFeaturedAdultBlocked(activity, id, null)) continue;
            seen.add(id);
            merged.add(id);
        }
        return merged;
    }

    private static boolean isFeaturedAdultBlocked(Activity activity, int streamId, Object stream) {
        // With neither an id nor a stream there is nothing to check, so the entry counts as
        // blocked.
        if (streamId <= 0 && stream == null) return true;
        try {
            // The id-only check runs before the stream lookup, so a known adult id returns without
            // any reflection.
            if (streamId > 0 && AdultHistoryGuard.isAdultLiveStreamIdOnly(streamId)) return true;
        } catch (Throwable ignored) {}
        if (stream == null && activity != null && streamId > 0) {
            try {
                stream = findLiveStreamById(activity, streamId);
            } catch (Throwable ignored) {}
        }
        if (stream != null) {
            try {
                if (AdultContentController.isAdultName(safeName(stream))) return true;
            } catch (Throwable ignored) {}
            try {
                // The stream type is reached by reflection. If a getter is missing, that check is
                // skipped instead of blocking the entry.
                Object cid = stream.getClass().getMethod("getCategoryId").invoke(stream);
                if (cid != null && AdultContentController.isAdultName(String.valueOf(cid))) return true;
            } catch (Throwable ignored) {}
            try {
                Object cn = stream.getClass().getMethod("getCategoryName").invoke(stream);
                if (cn != null && AdultContentController.isAdultName(String.valueOf(cn))) return true;
            } catch (Throwable ignored) {}
            String name = safeName(stream).toLowerCase(Locale.ROOT);
            // This is a plain substring test on the lowercased name, so "sexy" also blocks any
            // name that merely contains it.
            if (name.contains("xxx") || name.contains("adult") || name.contains("+18") || name.contains("porn")
                    || name.contains("erotic") || name.contains("sexy") || name.contains("hotbird")) {
                return true;
            }
        }
        return false;
    }

    /** Popula canais do início com IDs reais da lista principal. */
    private static List<Integer> seedFeaturedLiveIds(Activity activity, int desired, boolean channelStripSeedOnly) {
        ArrayList<Integer> out = new ArrayList<>();
        if (activity == null || desired <= 0) return out;
        List streams = listLiveStreams(activity);
        if (streams == null || streams.isEmpty()) return out;
        HashSet<Integer> seen = new HashSet<>();
        // The channel strip passes true, so it gets only shuffled ids. The preferred groups add at
        // most one stream per group, in group order.
        if (!channelStripSeedOnly) {
            String[][] prefer = {
                    {"globo", "globonews", "globo hd", "globo sp", "globo rj"},
                    {"sportv", "spor tv", "espn", "premiere", "combate", "band sports", "tnt sports", "fox sports"},
                    {"band", "record", "sbt", "redetv", "rede tv", "cnn", "bandnews"},
                    {"discovery", "history", "national geographic", "nat geo", "warner", "axn", "telecine"},
            };
            for (String[] keys : prefer) {
                if (out.size() >= desired) break;
                Integer pick = pickStreamMatching(streams, keys, seen);
                if (pick != null) {
                    seen.add(pick);
                    out.add(pick);
                }
            }
        }
        // Preenche o resto com IDs embaralhados
        ArrayList<Integer> pool = new ArrayList<>();
        for (int i = 0; i < streams.size(); i++) {
            Object s = streams.get(i);
            if (s == null) continue;
            int sid = streamIdOf(s);
            if (sid <= 0 || seen.contains(sid)) continue;
            if (isFeaturedAdultBlocked(activity, sid, s)) continue;
            pool.add(Integer.valueOf(sid));
        }
        // Ids come from a fresh shuffle on every call, so each rebind fills the gaps with
        // different channels.
        if (pool.size() > 1) {
            try {
                Collections.shuffle(pool);
            } catch (Throwable ignored) {}
        }
        for (int i = 0; i < pool.size() && out.size() < desired; i++) {
            Integer sid = pool.get(i);
            if (sid == null || seen.contains(sid)) continue;
            seen.add(sid);
            out.add(sid);
        }
        return out;
    }

    private static List<Integer> seedFeaturedLiveIds(Activity activity, int desired) {
        return seedFeaturedLiveIds(activity, desired, false);
    }

    /**
     * Keywords are tried in order, and the first keyword that matches any stream wins, not the
     * first stream in the list. Keywords must be lowercase to match the lowercased names.
     */
    private static Integer pickStreamMatching(List streams, String[] keywords, HashSet<Integer> seen) {
        if (streams == null || keywords == null) return null;
        for (String q : keywords) {
            if (q == null || q.isEmpty()) continue;
            for (int i = 0; i < streams.size(); i++) {
                Object s = streams.get(i);
                if (s == null) continue;
                int sid = streamIdOf(s);
                if (sid <= 0 || (seen != null && seen.contains(sid))) continue;
                // A null activity stops isFeaturedAdultBlocked from looking the stream up again,
                // because the stream object is already at hand.
                if (isFeaturedAdultBlocked(null, sid, s)) continue;
                String nm = safeName(s).toLowerCase(Locale.ROOT);
                if (nm.contains(q)) return sid;
            }
        }
        return null;
    }

    /**
     * Prefers the activity's "streams" field when it is non-empty, then the list from prefs. It
     * never returns null.
     */
    private static List listLiveStreams(Activity activity) {
        if (activity == null) return Collections.emptyList();
        try {
            Field f = activity.getClass().getDeclaredField("streams");
            f.setAccessible(true);
            Object st = f.get(activity);
            if (st instanceof List && !((List) st).isEmpty()) return (List) st;
        } catch (Throwable ignored) {}
        try {
            Object prefs = newPrefs(activity);
            Object live = prefs.getClass().getMethod("getLiveStreams").invoke(prefs);
            if (live instanceof List) return (List) live;
        } catch (Throwable ignored) {}
        return Collections.emptyList();
    }

    private static Object findVodByStreamId(List vods, int streamId) {
        if (vods == null || streamId <= 0) return null;
        for (int i = 0; i < vods.size(); i++) {
            Object v = vods.get(i);
            if (v != null && streamIdOf(v) == streamId) return v;
        }
        return null;
    }

    /** IDs recentes (getRecentStreamIds); sem eles, usa o último assistido. */
    private static List<Integer> loadRecentLiveIds(Activity activity, int max) {
        ArrayList<Integer> out = new ArrayList<>();
        try {
            Object prefs = newPrefs(activity);
            Object ids = prefs.getClass().getMethod("getRecentStreamIds").invoke(prefs);
            if (ids instanceof List) {
                List in = (List) ids;
                // Ids may be numbers or numeric strings. Anything else becomes 0 and is skipped.
                for (int i = 0; i < in.size() && out.size() < max; i++) {
                    Object o = in.get(i);
                    int n;
                    if (o instanceof Number) {
                        n = ((Number) o).intValue();
                    } else if (o != null) {
                        try {
                            n = Integer.parseInt(String.valueOf(o));
                        } catch (Throwable ignored) {
                            n = 0;
                        }
                    } else {
                        n = 0;
                    }
                    if (n > 0 && !isFeaturedAdultBlocked(activity, n, null)) out.add(Integer.valueOf(n));
                }
            }
            // The last watched stream is used only when no recent id survived the filters. If
            // getRecentStreamIds throws, this step is skipped as well, because both share one try
            // block.
            if (out.isEmpty()) {
                Object last = prefs.getClass().getMethod("getLastStreamId").invoke(prefs);
                // Only an Integer result is accepted. Any other type counts as no last stream.
                int lid = (last instanceof Integer) ? (Integer) last : -1;
                if (lid > 0 && !isFeaturedAdultBlocked(activity, lid, null)) out.add(Integer.valueOf(lid));
            }
        } catch (Throwable e) {
            Log.w("XPlayHome", "loadRecentLiveIds: " + e.getMessage());
        }
        return out;
    }

    private static void bindLiveHistory(final Activity activity, List<Integer> historyIds) {
        bindLiveHistory(activity, historyIds,
                computeChannelSlots(activity, activity != null ? activity.getResources().getDisplayMetrics().density : 2f));
    }

    private static void bindLiveHistory(final Activity activity, List<Integer> historyIds, int channelSlots) {
        if (channelsRow == null) return;
        channelsRow.removeAllViews();
        float dens = activity.getResources().getDisplayMetrics().density;
        // A count below 8 is treated as unset and is recomputed from the screen.
        if (channelSlots < 8) channelSlots = computeChannelSlots(activity, dens);
        ArrayList<Integer> ids = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        if (historyIds != null) {
            for (int i = 0; i < historyIds.size(); i++) {
                Integer sid = historyIds.get(i);
                if (sid == null || sid <= 0 || seen.contains(sid)) continue;
                if (isFeaturedAdultBlocked(activity, sid, null)) continue;
                seen.add(sid);
                ids.add(sid);
            }
        }
        // The first fill works on ids alone. Some of these ids may have no stream object, which
        // the second fill below makes up for.
        if (ids.size() < channelSlots) {
            try {
                List<Integer> seeds = seedFeaturedLiveIds(activity, channelSlots * 4, true);
                for (int i = 0; i < seeds.size() && ids.size() < channelSlots; i++) {
                    Integer sid = seeds.get(i);
                    if (sid == null || sid <= 0 || seen.contains(sid)) continue;
                    if (isFeaturedAdultBlocked(activity, sid, null)) continue;
                    seen.add(sid);
                    ids.add(sid);
                }
            } catch (Throwable ignored) {}
        }
        if (ids.isEmpty()) {
            // The placeholder is not clickable, so applyChannelTileWidths leaves it alone.
            TextView t = new TextView(activity);
            t.setText("Carregando canais em destaque…");
            t.setTextColor(0xFF8291B3);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            t.setFocusable(false);
            int vPad = Math.round(8f * dens);
            t.setPadding(0, vPad, 0, vPad);
            channelsRow.addView(t);
            return;
        }
        int gap = Math.round(4f * dens);
        int added = 0;
        for (int i = 0; i < ids.size() && added < channelSlots; i++) {
            int sid = ids.get(i);
            Object live = findLiveStreamById(activity, sid);
            if (live == null || isFeaturedAdultBlocked(activity, sid, live)) continue;
            View card = buildLiveHistoryCard(activity, live, dens);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // Only the final slot loses its gap. If fewer cards than slots get added, the last
            // card keeps its margin.
            lp.rightMargin = (added < channelSlots - 1) ? gap : 0;
            channelsRow.addView(card, lp);
            added++;
        }
        // Ids without a resolvable stream left slots empty. A new shuffled seed list tops them up,
        // skipping every id already tried.
        if (added < channelSlots) {
            try {
                List<Integer> seeds = seedFeaturedLiveIds(activity, channelSlots * 4, true);
                for (int i = 0; i < seeds.size() && added < channelSlots; i++) {
                    Integer sid = seeds.get(i);
                    if (sid == null || seen.contains(sid)) continue;
                    Object live = findLiveStreamById(activity, sid);
                    if (live == null || isFeaturedAdultBlocked(activity, sid, live)) continue;
                    seen.add(sid);
                    View card = buildLiveHistoryCard(activity, live, dens);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    lp.rightMargin = (added < channelSlots - 1) ? gap : 0;
                    channelsRow.addView(card, lp);
                    added++;
                }
            } catch (Throwable ignored) {}
        }
        // Zero marks that no card was bound, even though slots were requested.
        lastBoundChannelSlots = added > 0 ? channelSlots : 0;
        forceRowCardsFocusable(channelsRow);
        try {
            // Before the first layout the width is 0. Sizing then waits for a later call with the
            // measured width.
            if (channelsHsv != null && channelsHsv.getWidth() > 64) {
                applyChannelTileWidths(dens, channelsHsv.getWidth());
            }
        } catch (Throwable ignored) {}
    }

    private static Object findLiveStreamById(Activity activity, int streamId) {
        if (activity == null || streamId <= 0) return null;
        try {
            Field f = activity.getClass().getDeclaredField("streamsById");
            f.setAccessible(true);
            Object o = f.get(activity);
            if (o instanceof Map) {
                // The id is boxed as an Integer, so a map keyed by another type misses here and
                // falls through to the scans below.
                Object hit = ((Map) o).get(streamId);
                if (hit != null) return hit;
            }
        } catch (Throwable ignored) {}
        try {
            Field f = activity.getClass().getDeclaredField("streams");
            f.setAccessible(true);
            Object st = f.get(activity);
            if (st instanceof List) {
                List lst = (List) st;
                for (int i = 0; i < lst.size(); i++) {
                    Object s = lst.get(i);
                    if (s == null) continue;
                    Object v = s.getClass().getMethod("getStreamId").invoke(s);
                    if (v instanceof Number && ((Number) v).intValue() == streamId) return s;
                }
            }
        } catch (Throwable ignored) {}
        try {
            // The last resort also covers the prefs list when the activity's own list is empty.
            return streamFromList(listLiveStreams(activity), streamId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static View buildLiveHistoryCard(final Activity activity, final Object stream, final float dens) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        int logo = homeChannelLogoSize > 0 ? homeChannelLogoSize : Math.round(48f * dens);
        card.setFocusable(true);
        card.setClickable(true);
        // The card itself takes D-pad focus and clicks. Its logo and title never receive focus.
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int pad = Math.round(2f * dens);
        card.setPadding(pad, pad, pad, pad);

        // Logo em container circular
        FrameLayout logoWrap = new FrameLayout(activity);
        logoWrap.setTag("home_channel_logo");
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(logo, logo);
        wrapLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        logoWrap.setLayoutParams(wrapLp);

        final ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setAdjustViewBounds(true);
        // Fundo circular para o logo
        GradientDrawable logoBg = new GradientDrawable();
        logoBg.setShape(GradientDrawable.OVAL);
        logoBg.setColor(0xFF1C2230);
        icon.setBackground(logoBg);
        logoWrap.addView(icon, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Clip circular do wrapper
        try {
            logoWrap.setClipToOutline(true);
            logoWrap.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline outline) {
                    outline.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
        } catch (Throwable ignored) {}

        card.addView(logoWrap);

        final TextView title = new TextView(activity);
        title.setText(safeName(stream));
        title.setTextColor(0xFFE8ECF5);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The title is ellipsized until applyChannelNameMarquee switches it to a marquee when the
        // card gains focus.
        title.setHorizontallyScrolling(true);
        title.setMarqueeRepeatLimit(-1);
        title.setSelected(false);
        title.setFocusable(false);
        title.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, Math.round(3f * dens), 0, 0);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        try {
            // Guarda o título no card para o marquee
            card.setTag(1489029747, title);
        } catch (Throwable ignored) {}
        card.addView(title);

        String logoUrl = null;
        try {
            logoUrl = PosterUrlHelper.resolve(activity, stream);
        } catch (Throwable ignored) {}
        // A resolved URL shorter than 8 characters is treated as unusable, so the stream's own
        // icon is used instead.
        if (logoUrl == null || logoUrl.length() < 8) {
            try { logoUrl = safeIcon(stream); } catch (Throwable ignored) {}
        }
        // Logos decode at twice the displayed size but at least 96, so a 100px logo decodes at 200
        // and a 40px one at 96.
        loadChannelLogo(activity, logoUrl, icon, Math.max(96, logo * 2));

        final View.OnClickListener open = new View.OnClickListener() {
            @Override public void onClick(View v) {
                onChannelTileOk(activity, stream);
            }
        };
        card.setOnClickListener(open);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                // Each focus handler has its own try block, so a failing glow cannot stop the
                // marquee or the scroll-into-view.
                try { focusGlow(dens).onFocusChange(v, has); } catch (Throwable ignored) {}
                try { applyChannelNameMarquee(title, has); } catch (Throwable ignored) {}
                if (has) {
                    try { ensureChannelsStripChildVisible(v); } catch (Throwable ignored) {}
                    if (streamIdOf(stream) != channelClickArmId) channelClickArmId = -1;
                }
            }
        });
        card.setOnKeyListener(homeCardKeyListener(activity, open));
        return card;
    }

}
