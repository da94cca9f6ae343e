/*
 * Builds a kids home overlay inside the VOD root view: a featured banner with two side posters on
 * top and a horizontally scrolling poster row below. All state is held in static fields, so only
 * one such screen exists at a time. ensureRoot creates the view tree once per VOD root; bind
 * copies the catalog into items and featured, paints the banner, builds the row and starts the
 * timed carousel; showMessage swaps all content for a single message. suspend hides the tree but
 * keeps it so restore can show it again and refocus the last view, while hide detaches it and
 * clears every field. Focus is tracked as one int code, negative for the four banner-area views
 * and a row index otherwise, and covers load lazily by scroll position and focus.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Kids home: featured banner with two side posters above a horizontal poster row. */
public final class KidsHomeController {
    /**
     * TAG_ROOT is set on the root view; TAB_TAG is looked up in the window only when focusTab's
     * first attempt throws.
     */
    private static final String TAG_ROOT = "xplay_kids_home";
    private static final String TAB_TAG = "xplay_btn_kids";
    private static final int TEXT = 0xFFE8ECF5;
    private static final int CARD = 0xFF1C2230;

    /**
     * The four stage codes are all negative so that they share one int space with row card
     * indexes, which are always 0 or more; viewForFocus and lastFocus rely on that split.
     */
    private static final int FOCUS_PLAY = -1;
    private static final int FOCUS_INFO = -2;
    private static final int FOCUS_TALL0 = -3;
    private static final int FOCUS_TALL1 = -4;
    private static final int BANNER_BG = 0xFF12182A;

    /**
     * Every deferred task (carousel ticks, restored focus, cover loading, poster resizing) is
     * posted here, so it runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * These view references survive between calls until hide() sets them to null, so every method
     * can reach the current tree without passing it around.
     */
    private static LinearLayout root;
    private static View stage;
    private static View rowSection;
    private static ImageView bannerCover;
    private static TextView bannerTitle, bannerMeta, bannerDesc;
    private static View playBtn, infoBtn;
    private static LinearLayout bannerDots;
    private static final View[] tallCards = new View[2];
    private static final ImageView[] tallCovers = new ImageView[2];
    private static final TextView[] tallTitles = new TextView[2];
    private static final TextView[] tallMetas = new TextView[2];
    /**
     * Catalog items currently shown by the two side posters, chosen by refreshTallPosters and read
     * by the poster click action at click time.
     */
    private static final Object[] tallItems = new Object[2];
    private static TextView messageView;
    private static HorizontalScrollView rowScroll;
    private static LinearLayout row;
    /**
     * items is the bound catalog without null entries; featured holds its first FEATURED_MAX
     * entries and drives the banner and dots.
     */
    private static final ArrayList<Object> items = new ArrayList<>();
    private static final ArrayList<Object> featured = new ArrayList<>();
    /**
     * lastFocus holds a focus code (stage code or card index); lastCardIdx only ever holds a card
     * index and is used when pressing down from the stage.
     */
    private static int featuredIdx, posterW, posterH, cardGap, rowEdge, captionPx, lastFocus = FOCUS_PLAY, lastCardIdx;
    /**
     * Density used by setPosterHeight for its minimum height; the 2f default applies only until
     * ensureRoot stores the real density.
     */
    private static float sDens = 2f;

    /**
     * Parallel arrays indexed like items and the row's children; clearRow and buildRow replace
     * them whole and they are never resized in place.
     */
    private static ImageView[] covers = new ImageView[0];
    private static FrameLayout[] coverWraps = new FrameLayout[0];
    private static boolean[] coverLoaded = new boolean[0];

    private static final long CAROUSEL_MS = 6000L;
    private static final int FEATURED_MAX = 5;

    private static Runnable carousel;
    private KidsHomeController() {}

    /**
     * True only when the root exists, is visible and is still attached to a parent.
     */
    public static boolean isShowing() {
        return root != null && root.getVisibility() == View.VISIBLE && root.getParent() != null;
    }

    /**
     * Matches the state left by suspend(): attached but hidden, with items still bound, so
     * restore() can bring it back.
     */
    public static boolean isSuspended() {
        return root != null && root.getVisibility() != View.VISIBLE
                && root.getParent() != null && !items.isEmpty();
    }

    /**
     * Reuses or builds the root, drops any bound content and shows only the message view; a null
     * msg shows empty text.
     */
    public static void showMessage(final Activity activity, final String msg) {
        if (!ensureRoot(activity)) return;
        stopCarousel();
        // Emptying items also makes firstFocusable and focusLastSelected return early, so the
        // message screen offers nothing to focus.
        items.clear();
        featured.clear();
        clearRow();
        if (stage != null) stage.setVisibility(View.GONE);
        if (rowSection != null) rowSection.setVisibility(View.GONE);
        if (messageView != null) {
            messageView.setText(msg == null ? "" : msg);
            messageView.setVisibility(View.VISIBLE);
        }
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
    }

    /**
     * A null or empty catalog falls back to a fixed message instead. Null entries are skipped, so
     * [A, null, B] binds as items [A, B].
     */
    public static void bind(final Activity activity, final List catalog) {
        if (catalog == null || catalog.isEmpty()) {
            showMessage(activity, "Nenhum filme infantil disponível no momento.");
            return;
        }
        if (!ensureRoot(activity)) return;
        stopCarousel();
        items.clear();
        for (int i = 0; i < catalog.size(); i++) if (catalog.get(i) != null) items.add(catalog.get(i));
        featured.clear();
        // Featured takes the leading items: with 3 items all 3 are featured, with 8 only the first
        // 5.
        for (int i = 0; i < items.size() && featured.size() < FEATURED_MAX; i++) featured.add(items.get(i));
        // Rebinding resets the banner to its first item and focus memory to the play button and
        // first card.
        featuredIdx = 0;
        lastCardIdx = 0;
        lastFocus = FOCUS_PLAY;
        if (messageView != null) messageView.setVisibility(View.GONE);
        // No null checks here because ensureRoot returned true, which means the whole tree was
        // built.
        stage.setVisibility(View.VISIBLE);
        rowSection.setVisibility(View.VISIBLE);
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        paintFeatured(activity);
        buildRow(activity);
        // Started last because startCarousel returns early while featured holds fewer than two
        // entries.
        startCarousel(activity);
    }

    /**
     * Hides the tree without detaching it or clearing items, so isSuspended becomes true and
     * restore can undo it.
     */
    public static void suspend() {
        stopCarousel();
        if (root != null) root.setVisibility(View.GONE);
    }

    /**
     * Returns false when no root was ever built or it has been detached. The focus request is
     * posted so it runs on a later main-loop pass, after the root is visible again.
     */
    public static boolean restore(final Activity activity) {
        if (activity == null || root == null || root.getParent() == null) return false;
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        if (!items.isEmpty()) startCarousel(activity);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                focusLastSelected();
            }
        });
        return true;
    }

    /**
     * Leaves focus alone if any view inside the root already holds it. If the remembered code maps
     * to no view, for example a card index past the end of a rebuilt row, the first focusable view
     * is used.
     */
    public static void focusLastSelected() {
        if (!isShowing() || items.isEmpty()) return;
        if (root.findFocus() != null) return;
        View target = viewForFocus(lastFocus);
        if (target == null) target = firstFocusable();
        if (target != null) try {
            target.requestFocus();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Detaches the root and nulls every view reference and list, so the next ensureRoot call
     * rebuilds the whole tree from scratch.
     */
    public static void hide() {
        stopCarousel();
        if (root != null) try {
            if (root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
        } catch (Throwable ignored) {
        }
        root = null;
        stage = null;
        rowSection = null;
        bannerCover = null;
        bannerTitle = null;
        bannerMeta = null;
        bannerDesc = null;
        playBtn = null;
        infoBtn = null;
        bannerDots = null;
        for (int i = 0; i < tallCards.length; i++) {
            tallCards[i] = null;
            tallCovers[i] = null;
            tallTitles[i] = null;
            tallMetas[i] = null;
            tallItems[i] = null;
        }
        messageView = null;
        rowScroll = null;
        row = null;
        covers = new ImageView[0];
        coverWraps = new FrameLayout[0];
        coverLoaded = new boolean[0];
        items.clear();
        featured.clear();
    }

    /**
     * The play button when visible, otherwise the first row card; null when the screen is hidden
     * or has no items.
     */
    public static View firstFocusable() {
        if (!isShowing() || items.isEmpty()) return null;
        if (playBtn != null && playBtn.getVisibility() == View.VISIBLE) return playBtn;
        return cardAt(0);
    }

    /**
     * Returns whether the focus request succeeded; any exception it throws counts as failure.
     */
    public static boolean requestContentFocus() {
        View target = firstFocusable();
        if (target == null) return false;
        try {
            return target.requestFocus();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns true once the root is attached to the current VOD root, creating that panel if
     * needed. A root attached anywhere else is torn down with hide() and rebuilt here.
     */
    private static boolean ensureRoot(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        // If the VOD panel still cannot be obtained after asking for it, no screen is built and
        // callers stop.
        FrameLayout vod = VodCatalogController.vodRootPublic();
        if (vod == null) {
            VodCatalogController.ensureVodPanelPublic(activity);
            vod = VodCatalogController.vodRootPublic();
        }
        if (vod == null) return false;
        if (root != null && root.getParent() == vod) return true;
        if (root != null) hide();
        try {
            UniTvShell.showWallpaper(activity);
            UniTvShell.paintContentWallpaper(activity);
        } catch (Throwable ignored) {
        }
     final float dens = activity.getResources().getDisplayMetrics().density;
     final float scaled = activity.getResources().getDisplayMetrics().scaledDensity;
     sDens = dens;
     // heavyH only selects sizes at fixed breakpoints: for example heavyH 600 gives gap 4dp,
     // safeBottom 8dp, fxy 8dp and bannerWeight 1.38.
     final int heavyH = VodHubController.hubHeightDp(activity, dens);
     final int screenH = activity.getResources().getDisplayMetrics().heightPixels;
     // Uses the VOD root's measured height, or a fixed fraction of the screen height while that
     // root has not been laid out yet.
     final int totalH = vod.getHeight() > 0 ? vod.getHeight() : Math.round(screenH * 0.8055556f);
     final int pad = dp(dens,28);
     final int gap = heavyH <= 640 ? dp(dens,4) : dp(dens,8);
     final int safeBottom = heavyH <= 640 ? dp(dens,8) : dp(dens,12);
     final int fxy = heavyH <= 520 ? dp(dens,6)
                     : (heavyH <= 680 ? dp(dens,8) : (heavyH >= 1100 ? dp(dens,14) : dp(dens,10)));
     final float bannerWeight = heavyH <= 520 ? 1.30f : (heavyH >= 1100 ? 1.55f : 1.38f);
     final float rowWeight = 1.22f;
     // Usable height is split between the stage and the poster row by their weights.
     final int contentH = Math.max(dp(dens,240), totalH - gap - safeBottom - fxy);
     // Example: contentH 600 with weights 1.38 and 1.22 gives stageH = round(600 × 1.38 / 2.60) =
     // 318, leaving the rest for the row section.
     final int stageH = Math.round(contentH * bannerWeight / (bannerWeight + rowWeight));
     cardGap = dp(dens,12);
     rowEdge = dp(dens,6);
     // Caption height matches buildCard's caption: 11sp text with a line factor of 1.3 plus its
     // 6dp top padding; at scaledDensity 2 and density 2 this is 29 + 12 = 41px.
     captionPx = Math.round(11f * scaled * 1.3f) + dp(dens,6);
     // Poster height = row share minus section heading, row insets and caption line.
     setPosterHeight(contentH - stageH - (Math.round(scaled * 16f * 1.35f) + dp(dens,6)) - rowEdge * 2
                     - captionPx);
    // The root stacks the stage, the row section and the message view; bind and showMessage toggle
    // visibility so either the stage and row or only the message take the height.
    root = new LinearLayout(activity);
        root.setTag(TAG_ROOT);
        root.setOrientation(LinearLayout.VERTICAL);
     root.setPadding(pad, gap, pad, safeBottom);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setFocusable(false);
        // The root itself never takes focus but lets its descendants take it.
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

     LinearLayout top = new LinearLayout(activity);
     top.setOrientation(LinearLayout.HORIZONTAL);
     top.setClipChildren(false);
     top.setClipToPadding(false);
     top.setGravity(Gravity.CENTER_VERTICAL);
     // The banner takes all width left over after the side posters.
     top.addView(buildBanner(activity, dens), new LinearLayout.LayoutParams(0, -1, 1f));
     LinearLayout side = new LinearLayout(activity);
     side.setOrientation(LinearLayout.HORIZONTAL);
     side.setClipChildren(false);
     side.setClipToPadding(false);
     final int sideGap = dp(dens,12);
     // Side posters fill the stage height at a fixed aspect: stageH 318 gives a width of round(318
     // / 1.45) = 219px each.
     final int sideW = Math.round(stageH / 1.45f);
     for (int i = 0; i < 2; i++) {
      LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(sideW, -1);
      if (i > 0) sp.leftMargin = sideGap;
      side.addView(buildTallPoster(activity, dens, i), sp);
     }
     LinearLayout.LayoutParams sideP = new LinearLayout.LayoutParams(-2, -1);
     sideP.leftMargin = dp(dens,14);
     top.addView(side, sideP);
     // Kept so bind and showMessage can show or hide the whole top area at once.
     stage = top;
     LinearLayout.LayoutParams topP = new LinearLayout.LayoutParams(-1, 0, bannerWeight);
     root.addView(top, topP);

     LinearLayout section = new LinearLayout(activity);
     section.setOrientation(LinearLayout.VERTICAL);
     section.setClipChildren(false);
     section.setClipToPadding(false);
     TextView head = new TextView(activity);
     head.setText("Filmes Infantis");
     head.setTextColor(0xFFFFFFFF);
     head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
     head.setTypeface(Typeface.DEFAULT_BOLD);
     head.setPadding(dp(dens,4), 0, 0, dp(dens,2));
     section.addView(head, new LinearLayout.LayoutParams(-1, -2));
     rowScroll = new HorizontalScrollView(activity);
     rowScroll.setHorizontalScrollBarEnabled(false);
     rowScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
     rowScroll.setFocusable(false);
     rowScroll.setClipChildren(false);
     rowScroll.setClipToPadding(false);
     row = new LinearLayout(activity);
     row.setOrientation(LinearLayout.HORIZONTAL);
     row.setClipChildren(false);
     row.setClipToPadding(false);
     // Symmetric insets leave room for the focus outline.
     row.setPadding(rowEdge, rowEdge, rowEdge, rowEdge);
     rowScroll.addView(row, new FrameLayout.LayoutParams(-2, -2));
     // Each scroll asks loadVisibleCovers to load covers that have just come into view.
     rowScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
      @Override
      public void onScrollChange(View v, int sx, int sy, int ox, int oy) {
       loadVisibleCovers();
      }
     });
     // Re-derives poster height from the row's real measured height, but only when that height has
     // changed. Example: h 300, rowEdge 12, captionPx 41 gives pH 235; against a current posterH
     // of 230 the difference of 5 exceeds 2, so posters are resized, and the resize is posted so
     // new layout params are applied after this layout pass.
     rowScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int orr,int ob) {
       final int h = b - t;
       if (h <= 0 || h == ob - ot) return;
       final int pH = h - rowEdge * 2 - captionPx;
       if (Math.abs(pH - posterH) > 2) {
        setPosterHeight(pH);
        MAIN.post(new Runnable() { @Override public void run() { applyPosterSize(); } });
       }
      }
     });
     // The scroll view takes all section height under the heading, which is what the layout
     // listener measures.
     section.addView(rowScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
     rowSection = section;
     LinearLayout.LayoutParams sectionP = new LinearLayout.LayoutParams(-1, 0, rowWeight);
     sectionP.topMargin = fxy;
     root.addView(section, sectionP);

        messageView = new TextView(activity);
        messageView.setTextColor(0xFFB3BDD4);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        messageView.setGravity(Gravity.CENTER);
        messageView.setVisibility(View.GONE);
        // Hidden until showMessage; it shares the root's height with the stage and row through
        // weights.
        root.addView(messageView, new LinearLayout.LayoutParams(-1, 0, 1f));

     // The root fills the VOD root and is raised so it draws above that root's other children.
     vod.addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.bringToFront();
        return true;
    }

    /**
     * Posters keep a 2:3 width to height ratio. Example at density 2: a requested height of 150 is
     * raised to the 180px floor, giving posterW = round(180 / 1.5) = 120.
     */
    private static void setPosterHeight(int h) {
        // Keep posters at least 90dp tall.
      posterH = Math.max(Math.round(sDens * 90f), h);
        posterW = Math.round(posterH / 1.5f);
    }

 /**
  * Layers the cover image, a shade, a text column with title, meta, description and buttons, and
  * the dot strip, storing each into the static banner fields.
  */
 private static FrameLayout buildBanner(final Activity activity,final float dens) {
  final FrameLayout f = new FrameLayout(activity);
  f.setFocusable(false);
  f.setClickable(false);
  f.setClipChildren(false);
  f.setClipToPadding(false);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(BANNER_BG);
    bg.setCornerRadius(dp(dens, 16));
    f.setBackground(bg);
  bannerCover = new ImageView(activity);
  bannerCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
  bannerCover.setFocusable(false);
  f.addView(bannerCover, new FrameLayout.LayoutParams(-1, -1));
  // Horizontal shade so titles stay legible over the cover art.
  View shade = new View(activity);
  shade.setFocusable(false);
  shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                           new int[]{0xF0060A16, 0xB0060A16, 0x44060A16, 0x00060A16}));
  f.addView(shade, new FrameLayout.LayoutParams(-1, -1));

  final LinearLayout txt = new LinearLayout(activity);
  txt.setOrientation(LinearLayout.VERTICAL);
  txt.setGravity(Gravity.CENTER_VERTICAL);
  txt.setFocusable(false);
  txt.setClipChildren(false);
  txt.setClipToPadding(false);
  FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -1);
  tp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
  tp.leftMargin = dp(dens,22);
  tp.rightMargin = dp(dens,36);
  tp.topMargin = dp(dens,12);
  tp.bottomMargin = dp(dens,28);
  f.addView(txt, tp);

  bannerTitle = new TextView(activity);
  bannerTitle.setTextColor(0xFFFFFFFF);
  bannerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
  bannerTitle.setTypeface(Typeface.DEFAULT_BOLD);
  bannerTitle.setMaxLines(2);
  bannerTitle.setEllipsize(TextUtils.TruncateAt.END);
  bannerTitle.setFocusable(false);
  txt.addView(bannerTitle);
  bannerMeta = new TextView(activity);
  bannerMeta.setTextColor(0xFF7EC8FF);
  bannerMeta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
  bannerMeta.setTypeface(Typeface.DEFAULT_BOLD);
  bannerMeta.setMaxLines(1);
  bannerMeta.setEllipsize(TextUtils.TruncateAt.END);
  bannerMeta.setFocusable(false);
  LinearLayout.LayoutParams metaP = new LinearLayout.LayoutParams(-1, -2);
  metaP.topMargin = dp(dens,6);
  txt.addView(bannerMeta, metaP);
  bannerDesc = new TextView(activity);
  bannerDesc.setTextColor(0xFFB3BDD4);
  bannerDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
  bannerDesc.setMaxLines(2);
  bannerDesc.setEllipsize(TextUtils.TruncateAt.END);
  bannerDesc.setFocusable(false);
  LinearLayout.LayoutParams descP = new LinearLayout.LayoutParams(-1, -2);
  descP.topMargin = dp(dens,8);
  descP.rightMargin = dp(dens,48);
  txt.addView(bannerDesc, descP);
  LinearLayout bp = new LinearLayout(activity);
  bp.setOrientation(LinearLayout.HORIZONTAL);
  bp.setGravity(Gravity.CENTER_VERTICAL);
  bp.setFocusable(false);
  bp.setClipChildren(false);
  LinearLayout.LayoutParams bpP = new LinearLayout.LayoutParams(-2, -2);
  bpP.topMargin = dp(dens,14);
  txt.addView(bp, bpP);
  // Both buttons run the same action; openFeatured tells them apart by lastFocus, which chainFocus
  // sets to FOCUS_INFO while the info button holds focus.
  final Runnable openFeatured = new Runnable() {
      @Override
      public void run() {
          openFeatured(activity);
      }
  };
  playBtn = VodHubController.buildHeroButton(activity, dens, "Assistir agora", true, openFeatured);
  infoBtn = VodHubController.buildHeroButton(activity, dens, "Mais informações", false, openFeatured);
  bp.addView(playBtn);
  LinearLayout.LayoutParams iP = new LinearLayout.LayoutParams(-2, -2);
  iP.leftMargin = dp(dens,10);
  bp.addView(infoBtn, iP);
  // Wired after the buttons are built so chainFocus wraps whatever focus listener buildHeroButton
  // already installed.
  wireStageKeys(activity, playBtn, FOCUS_PLAY, openFeatured);
  wireStageKeys(activity, infoBtn, FOCUS_INFO, openFeatured);

  // Keeps the text column at 62% of the banner width on every layout, so a 1000px banner gives
  // 620px. Params are set only when the width differs, so this does not keep requesting layout.
  f.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
          final int w = f.getWidth();
          if (w <= 0) return;
          final int pref = Math.round(w * 0.62f);
          final ViewGroup.LayoutParams lpx = txt.getLayoutParams();
          if (lpx != null && lpx.width != pref) {
              lpx.width = pref;
              txt.setLayoutParams(lpx);
          }
      }
  });

  // Filled by rebuildDots each time the banner repaints.
  bannerDots = new LinearLayout(activity);
  bannerDots.setOrientation(LinearLayout.HORIZONTAL);
  bannerDots.setGravity(Gravity.CENTER);
  bannerDots.setFocusable(false);
  FrameLayout.LayoutParams dotsP = new FrameLayout.LayoutParams(-2, -2,
                                                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
  dotsP.bottomMargin = dp(dens,12);
  f.addView(bannerDots, dotsP);
  VodHubController.clipRound(f, dens, 16);
  return f;
 }

    /**
     * Builds side poster 0 or 1: cover, bottom gradient, caption and a focus ring, and stores its
     * views into the tall arrays at idx.
     */
    private static View buildTallPoster(final Activity activity, final float dens, final int idx) {
  FrameLayout card = new FrameLayout(activity);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setClickable(true);
        disableDefaultHighlight(card);
        VodHubController.clipRound(card, dens, 12);
  final ImageView cov = new ImageView(activity);
  cov.setScaleType(ImageView.ScaleType.CENTER_CROP);
  cov.setFocusable(false);
  GradientDrawable ph = new GradientDrawable();
  ph.setColor(CARD);
    ph.setCornerRadius(dp(dens, 12));
  cov.setBackground(ph);
  card.addView(cov, new FrameLayout.LayoutParams(-1, -1));
  View chrome = new View(activity);
  chrome.setFocusable(false);
  chrome.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                                            new int[]{0xCC060A16, 0, 0}));
  card.addView(chrome, new FrameLayout.LayoutParams(-1, -1));
  final TextView posterTitle = new TextView(activity);
  posterTitle.setTextColor(0xFFFFFFFF);
  posterTitle.setTypeface(Typeface.DEFAULT_BOLD);
  posterTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
  posterTitle.setMaxLines(1);
  posterTitle.setEllipsize(TextUtils.TruncateAt.END);
  posterTitle.setGravity(Gravity.CENTER_HORIZONTAL);
  posterTitle.setPadding(dp(dens,8), 0, dp(dens,8), 0);
  final TextView posterMeta = new TextView(activity);
  posterMeta.setTextColor(0xFFD0D7EA);
  posterMeta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
  posterMeta.setMaxLines(1);
  posterMeta.setEllipsize(TextUtils.TruncateAt.END);
  posterMeta.setGravity(Gravity.CENTER_HORIZONTAL);
  posterMeta.setPadding(dp(dens,8), dp(dens,2), dp(dens,8), dp(dens,12));
  LinearLayout posterCaption = new LinearLayout(activity);
  posterCaption.setOrientation(LinearLayout.VERTICAL);
  posterCaption.setGravity(Gravity.CENTER_HORIZONTAL);
  posterCaption.addView(posterTitle);
  posterCaption.addView(posterMeta);
  FrameLayout.LayoutParams captionP = new FrameLayout.LayoutParams(-1, -2,
                                                                   Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
  card.addView(posterCaption, captionP);
  // The ring is visible only while the card holds focus.
  final View ring = new View(activity);
  ring.setVisibility(View.GONE);
  ring.setBackground(FocusTheme.border(dens, dp(dens, 12)));
  card.addView(ring, new FrameLayout.LayoutParams(-1, -1));
  // Later wrapped by chainFocus in wireStageKeys, so this still runs and the focus code is
  // recorded after it.
  card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean has) {
          ring.setVisibility(has ? View.VISIBLE : View.GONE);
          try {
              v.setScaleX(1f);
              v.setScaleY(1f);
              v.setElevation(0f);
          } catch (Throwable ignored) {
          }
      }
  });
     // The item is read from tallItems when the action runs, so it follows whatever
     // refreshTallPosters last picked; an empty slot does nothing.
     wireStageKeys(activity, card, idx == 0 ? FOCUS_TALL0 : FOCUS_TALL1, new Runnable() {
      @Override
      public void run() {
       final Object it = tallItems[idx];
       if (it != null) open(activity, it, idx == 0 ? FOCUS_TALL0 : FOCUS_TALL1);
      }
     });
  tallCards[idx] = card;
  tallCovers[idx] = cov;
  tallTitles[idx] = posterTitle;
  tallMetas[idx] = posterMeta;
  return card;
 }

    /**
     * Stage views sit in a fixed left-to-right order: play, info, side poster 0, side poster 1. Up
     * goes to the kids tab and down goes to the row.
     */
    private static void wireStageKeys(final Activity activity, View v, final int code, final Runnable action) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                action.run();
            }
        });
        v.setOnFocusChangeListener(chainFocus(v.getOnFocusChangeListener(), code));
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View x, int key, KeyEvent event) {
                // Enter-type keys are consumed on both down and up; the action runs on the first
                // down only, so holding the key opens once.
                if (isEnter(key)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) return true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) action.run();
                    return true;
                }
                // Non-down events for other keys are left to the default handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                switch (key) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        focusTab(activity);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        // Returns to the last focused row card, or the first card if that index no
                        // longer exists.
                        View card = cardAt(lastCardIdx);
                        if (card == null) card = cardAt(0);
                        if (card != null) card.requestFocus();
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        // Left on the play button steps the banner back one item instead of moving
                        // focus; other views move one step left in the stage order.
                        if (code == FOCUS_PLAY) {
                            stepFeatured(activity, -1);
                    return true;
                }
                        int left = code == FOCUS_INFO ? FOCUS_PLAY : (code == FOCUS_TALL0 ? FOCUS_INFO : FOCUS_TALL0);
                        View target = viewForFocus(left);
                        if (target != null) target.requestFocus();
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        // Right on the last side poster is consumed so focus cannot leave the
                        // stage. A target hidden by refreshTallPosters (INVISIBLE for an empty
                        // slot) also keeps focus where it is.
                        if (code == FOCUS_TALL1) return true;
                        int right = code == FOCUS_PLAY ? FOCUS_INFO : (code == FOCUS_INFO ? FOCUS_TALL0 : FOCUS_TALL1);
                        View target = viewForFocus(right);
                        if (target == null || target.getVisibility() != View.VISIBLE) return true;
                        target.requestFocus();
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Runs the original listener first, then records the code on focus gain only; losing focus
     * leaves lastFocus unchanged.
     */
    private static View.OnFocusChangeListener chainFocus(
            final View.OnFocusChangeListener base,
            final int code) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean has) {
                if (base != null) base.onFocusChange(v, has);
                if (has) lastFocus = code;
            }
        };
    }

    /**
     * Any code that is not a stage code is treated as a row index, and cardAt returns null when it
     * is out of range.
     */
    private static View viewForFocus(int code) {
        switch (code) {
            case FOCUS_PLAY:
                return playBtn;
            case FOCUS_INFO:
                return infoBtn;
            case FOCUS_TALL0:
                return tallCards[0];
            case FOCUS_TALL1:
                return tallCards[1];
            default:
                return cardAt(code);
        }
    }

    /**
     * Empties the row, resets the cover arrays to length zero and scrolls back to the start.
     */
    private static void clearRow() {
        if (row != null) row.removeAllViews();
        covers = new ImageView[0];
        coverWraps = new FrameLayout[0];
        coverLoaded = new boolean[0];
        if (rowScroll != null) rowScroll.scrollTo(0, 0);
    }

    /**
     * One card per item at posterW wide, with cardGap after each card except the last. Cover
     * loading is posted so it runs after the row is laid out; before the scroll view has a width,
     * loadVisibleCovers assumes eight cards fit.
     */
    private static void buildRow(final Activity activity) {
        clearRow();
        if (row == null) return;
        final float dens = activity.getResources().getDisplayMetrics().density;
        final int n = items.size();
        covers = new ImageView[n];
        coverWraps = new FrameLayout[n];
        coverLoaded = new boolean[n];
        for (int i = 0; i < n; i++) {
            View card = buildCard(activity, dens, i);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(posterW, -2);
            if (i < n - 1) p.rightMargin = cardGap;
            row.addView(card, p);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                loadVisibleCovers();
            }
        });
    }

    /**
     * Applies the current posterW and posterH to every existing card and cover, then loads covers
     * because more cards may now fit on screen.
     */
    private static void applyPosterSize() {
        if (row == null) return;
        for (int i = 0; i < row.getChildCount(); i++) {
            View card = row.getChildAt(i);
            ViewGroup.LayoutParams clp = card.getLayoutParams();
            if (clp != null) {
                clp.width = posterW;
                card.setLayoutParams(clp);
            }
            if (i < coverWraps.length && coverWraps[i] != null) {
                ViewGroup.LayoutParams lp = coverWraps[i].getLayoutParams();
                if (lp != null) {
                    lp.width = posterW;
                    lp.height = posterH;
                    coverWraps[i].setLayoutParams(lp);
                }
            }
        }
        loadVisibleCovers();
    }

    /**
     * Cards block focus to their children, so the card itself is the only focus target; the
     * caption comes from the item's title.
     */
    private static View buildCard(final Activity activity, final float dens, final int idx) {
        final Object it = items.get(idx);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setClickable(true);
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        disableDefaultHighlight(card);

        FrameLayout coverWrap = new FrameLayout(activity);
        final ImageView cov = new ImageView(activity);
        cov.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable ph = new GradientDrawable();
        ph.setColor(CARD);
        ph.setCornerRadius(10f * dens);
        cov.setBackground(ph);
        coverWrap.addView(cov, new FrameLayout.LayoutParams(-1, -1));
        VodHubController.clipRound(coverWrap, dens, 10);
        card.addView(coverWrap, new LinearLayout.LayoutParams(posterW, posterH));
        final FrameLayout wrap = coverWrap;
        covers[idx] = cov;
        coverWraps[idx] = coverWrap;

        TextView cap = new TextView(activity);
        cap.setText(VodCatalogController.titleOf(it));
        cap.setTextColor(TEXT);
        cap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        cap.setMaxLines(1);
        cap.setEllipsize(TextUtils.TruncateAt.END);
        cap.setPadding(0, dp(dens, 6), 0, 0);
        card.addView(cap);

        // Focus outline drawn over the cover (see FocusTheme).
        final Drawable border =
                FocusTheme.border(dens, 10f * dens);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean has) {
                // On focus gain the card becomes the remembered card and focus code, and covers
                // around it are preloaded.
                if (has) {
                    lastCardIdx = idx;
                    lastFocus = idx;
                    loadAround(idx);
                }
                try {
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    v.setElevation(0f);
                } catch (Throwable ignored) {
                }
                try {
                    // The border is drawn as the cover's foreground only on API 23 and above; on
                    // older versions no outline is shown.
                    if (Build.VERSION.SDK_INT >= 23)
                        wrap.setForeground(has ? border : null);
                } catch (Throwable ignored) {
                }
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View x) {
                open(activity, it, idx);
            }
        });
        card.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View x, int key, KeyEvent event) {
                if (isEnter(key)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) return true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                     open(activity, it, idx);
                    return true;
                }
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                switch (key) {
                    // At either end cardAt returns null, so the key is consumed and focus stays on
                    // the end card.
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        View next = cardAt(idx + 1);
                        if (next != null) next.requestFocus();
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        View prev = cardAt(idx - 1);
                        if (prev != null) prev.requestFocus();
                        return true;
                    }
                    // Up returns to the play button when it is visible, otherwise to the kids tab.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (playBtn != null && playBtn.getVisibility() == View.VISIBLE) playBtn.requestFocus();
                        else focusTab(activity);
                        return true;
                    // Consumed so focus never moves below the row.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        return true;
                    default:
                        return false;
                }
            }
        });
        return card;
    }

    /**
     * Returns null for any index outside the row's current children.
     */
    private static View cardAt(int i) {
        if (row == null || i < 0 || i >= row.getChildCount()) return null;
        return row.getChildAt(i);
    }

    /**
     * Loads from one card before the visible range to two after it. Example: posterW 120 and
     * cardGap 24 give step 144; scrollX 1000 and width 1280 give from max(0, 6 − 1) = 5 to 2280 /
     * 144 + 2 = 17.
     */
    private static void loadVisibleCovers() {
        if (rowScroll == null || posterW <= 0) return;
        final int step = posterW + cardGap;
        final int w = rowScroll.getWidth() > 0 ? rowScroll.getWidth() : step * 8;
        loadRange(Math.max(0, rowScroll.getScrollX() / step - 1),
                  (rowScroll.getScrollX() + w) / step + 2);
    }

    /**
     * Preloads two cards before and four after the focused one: index 10 loads 8 through 14.
     */
    private static void loadAround(int idx) {
        loadRange(idx - 2, idx + 4);
    }

    /**
     * The range is clamped to the cover array. Each cover is marked loaded before its URL is
     * fetched, so it is requested at most once even if that attempt fails; the Activity is found
     * from the row's context.
     */
    private static void loadRange(int from, int to) {
        if (covers == null) return;
        Activity a = activityOf(row);
        if (a == null) return;
        for (int i = Math.max(0, from); i <= Math.min(covers.length - 1, to); i++) {
            if (coverLoaded[i] || covers[i] == null || i >= items.size()) continue;
            coverLoaded[i] = true;
            try {
                String url = VodCatalogController.posterUrlOf(a, items.get(i));
                if (url != null && !url.isEmpty()) VodCatalogController.loadPosterInto(a, covers[i], url);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The index is clamped into featured in case the list shrank. Empty meta or plot text hides
     * its line, and when neither a hero nor a poster URL exists the cover is cleared.
     */
    private static void paintFeatured(Activity activity) {
        if (bannerCover == null || featured.isEmpty()) return;
        final float dens = activity.getResources().getDisplayMetrics().density;
        final int idx = Math.max(0, Math.min(featuredIdx, featured.size() - 1));
        final Object it = featured.get(idx);
        String title = VodCatalogController.titleOf(it);
        bannerTitle.setText(title);
        final String meta = VodHubController.metaLine(it);
        bannerMeta.setText(meta);
        bannerMeta.setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);
        final String plot = VodHubController.plotOf(it);
        bannerDesc.setText(plot);
        bannerDesc.setVisibility(plot.isEmpty() ? View.GONE : View.VISIBLE);
        try {
            String poster = VodCatalogController.posterUrlOf(activity, it);
            String hero = VodHubController.featuredImageUrl(activity, it);
            if (hero == null && poster == null) bannerCover.setImageDrawable(null);
            else VodCatalogController.loadHubFeaturedInto(bannerCover, hero, poster);
        } catch (Throwable ignored) {
        }
        // Dots and side posters are refreshed together with the banner, so side posters never
        // repeat the featured item.
        rebuildDots(activity, dens);
        refreshTallPosters(activity, it);
    }

    /**
     * Picks the first two items that are not the featured item and do not repeat the previous
     * pick. Example: items [A, B, B2, C] with A featured and B2 sharing B's stream id gives B and
     * C.
     */
    private static void refreshTallPosters(Activity activity, Object exclude) {
        Object prev = null;
        int m = 0;
        for (int i = 0; i < items.size() && m < 2; i++) {
            Object c = items.get(i);
            if (sameItem(c, exclude) || sameItem(c, prev)) continue;
            tallItems[m++] = c;
            prev = c;
        }
        while (m < 2) tallItems[m++] = null;
        for (int i = 0; i < 2; i++) {
            Object it = tallItems[i];
            if (tallCards[i] != null) tallCards[i].setVisibility(it == null ? View.INVISIBLE : View.VISIBLE);
            if (tallTitles[i] != null) tallTitles[i].setText(it == null ? "" : VodCatalogController.titleOf(it));
            if (tallMetas[i] != null) {
                String meta = it == null ? "" : VodHubController.metaLine(it);
                tallMetas[i].setText(meta);
                tallMetas[i].setVisibility(meta.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (tallCovers[i] == null) continue;
            if (it == null) tallCovers[i].setImageDrawable(null);
            else try {
                VodCatalogController.loadHubSideInto(tallCovers[i],
                        VodCatalogController.posterUrlOf(activity, it));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Same object, or both expose a getStreamId returning the same non-zero Integer; an id of 0
     * never matches and any reflection failure counts as different.
     */
    private static boolean sameItem(Object a, Object b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        try {
            int ia = (Integer) a.getClass().getMethod("getStreamId").invoke(a);
            int ib = (Integer) b.getClass().getMethod("getStreamId").invoke(b);
            return ia != 0 && ia == ib;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Wraps in both directions: with 5 featured items, index 0 and delta −1 give (0 − 1 + 5) % 5 =
     * 4. Restarting the carousel gives a full interval after a manual step.
     */
    private static void stepFeatured(Activity activity, int delta) {
        if (featured.size() < 2) return;
        featuredIdx = (featuredIdx + delta + featured.size()) % featured.size();
        paintFeatured(activity);
        startCarousel(activity);
    }

    /**
     * One dot per featured item with the active one 16dp wide and the rest 7dp; hidden when there
     * are fewer than two.
     */
    private static void rebuildDots(Activity activity, float dens) {
        if (bannerDots == null) return;
        bannerDots.removeAllViews();
        int n = featured.size();
        bannerDots.setVisibility(n > 1 ? View.VISIBLE : View.GONE);
        if (n < 2) return;
        for (int i = 0; i < n; i++) {
            View dot = new View(activity);
            boolean active = i == featuredIdx;
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(dens, 8));
            d.setColor(active ? 0xFF60A5FA : 0x66FFFFFF);
            dot.setBackground(d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(dens, active ? 16 : 7), dp(dens, 7));
            lp.leftMargin = dp(dens, 3);
            lp.rightMargin = dp(dens, 3);
            bannerDots.addView(dot, lp);
        }
    }

    /**
     * Any pending tick is removed first so only one carousel runs. Nothing starts with fewer than
     * two featured items or when either performance mode is on; if that check throws, the carousel
     * starts anyway.
     */
    private static void startCarousel(final Activity activity) {
        stopCarousel();
        if (featured.size() < 2) return;
        try {
            if (UiPerfMode.isConstrained() || UiPerfMode.isUserPerfMode()) return;
        } catch (Throwable ignored) {
        }
        carousel = new Runnable() {
            @Override
            public void run() {
                // Once hidden the tick stops rescheduling itself; restore and bind start a new
                // carousel.
                if (!isShowing() || activity.isFinishing()) return;
                featuredIdx = (featuredIdx + 1) % featured.size();
                paintFeatured(activity);
                MAIN.postDelayed(this, CAROUSEL_MS);
            }
        };
        MAIN.postDelayed(carousel, CAROUSEL_MS);
    }

    /**
     * Removes the pending tick and drops the reference so startCarousel can create a fresh one.
     */
    private static void stopCarousel() {
        if (carousel != null) {
            MAIN.removeCallbacks(carousel);
            carousel = null;
        }
    }

    /**
     * Records FOCUS_INFO only if the info button was last focused, so a later restore refocuses
     * the button that was used.
     */
    private static void openFeatured(Activity activity) {
        if (featured.isEmpty()) return;
        int idx = Math.max(0, Math.min(featuredIdx, featured.size() - 1));
        open(activity, featured.get(idx), lastFocus == FOCUS_INFO ? FOCUS_INFO : FOCUS_PLAY);
    }

    /**
     * The screen is suspended rather than hidden before the item opens, so its tree and items
     * remain for restore.
     */
    private static void open(Activity activity, Object it, int focusCode) {
        if (activity == null || it == null) return;
        lastFocus = focusCode;
        suspend();
        VodCatalogController.openCatalogItem(activity, it, false);
    }

    /**
     * When the controller call throws, falls back to finding the tab view by tag in the window's
     * decor view.
     */
    private static void focusTab(Activity activity) {
        try {
            VodCatalogController.focusKidsTab(activity);
        } catch (Throwable ignored) {
            try {
                View tab = activity.getWindow().getDecorView().findViewWithTag(TAB_TAG);
                if (tab != null) tab.requestFocus();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Treats centre, enter, numpad enter and gamepad A as select.
     */
    private static boolean isEnter(int key) {
        return key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER
                || key == KeyEvent.KEYCODE_BUTTON_A;
    }

    /**
     * Walks the ContextWrapper chain until an Activity is found; returns null for a null view or a
     * chain with no Activity.
     */
    private static Activity activityOf(View v) {
        Context c = v == null ? null : v.getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * On API 26 and above the platform focus highlight is turned off, so the custom ring or border
     * is the only focus indicator.
     */
    private static void disableDefaultHighlight(View v) {
        if (Build.VERSION.SDK_INT >= 26) try {
            v.setDefaultFocusHighlightEnabled(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel: 28dp at density 2 is 56px.
     */
    private static int dp(float dens, int value) {
        return Math.round(value * dens);
    }
}
