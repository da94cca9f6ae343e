/*
 * Builds and runs a Movies/Series hub overlay on top of the shared VOD root view. The hub has a
 * featured banner with two action buttons and an auto-rotating carousel, two tall side posters,
 * and a row of four shortcut tiles whose icons are drawn onto bitmaps. All state is static: show()
 * inflates or reuses the hub through ensureHub, then bindContent fills every block from the first
 * catalog items and sets explicit D-pad links. hide() detaches the views and nulls every view
 * reference, so the hub must be shown again before it can be used. Item fields are read by
 * reflection using getter names.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hub de Filmes e Séries:
 * - painel "em destaque" com CTAs e rotação automática
 * - dois posters verticais à direita do painel
 * - atalhos no rodapé (ícones desenhados em código, anel ao focar)
 */
public final class VodHubController {

  /**
   * findViewWithTag keys used to find the hub root, the banner, the shortcut row, the side posters
   * (the prefix plus index 0 or 1) and the side panel inside the shared VOD root. Each must stay
   * unique within that tree or the wrong view is found.
   */
  private static final String TAG_HUB = "xplay_vod_hub";
  private static final String TAG_FEATURED = "hub_featured";
  private static final String TAG_TILES = "hub_tiles";
  private static final String TAG_STREAM_PREFIX = "hub_stream_";
  private static final String TAG_TALL = "hub_tall";
  /** Versão do layout; um hub existente com outra versão é reinflado. */
  private static final int HUB_LAYOUT_VER = 22;
  /**
   * Keys for View.setTag(int, Object). The first stores the layout version on the hub root. The
   * other two cache the focused and idle backgrounds of each action button.
   */
  private static final int TAG_HUB_VER = 2131365777;
  private static final int TAG_HERO_FOCUS = 1488982305;
  private static final int TAG_HERO_IDLE = 1488982306;
  /** Janela após abrir o hub em que cliques/OK são ignorados. */
  private static final long OPEN_GRACE_MS = 650L;
  /**
   * Uptime in ms at the last show(), which isOpenGrace compares against. It starts at 0, so before
   * any show() the grace window has already passed unless uptime is under 650 ms.
   */
  private static volatile long hubOpenedAtMs;

  // Paleta
  private static final int PANEL = 0xFF12151C;
  private static final int CARD = 0xFF1C2230;
  private static final int FOCUS = 0xFF60A5FA;
  private static final int ACCENT_A = 0xFF9B3DFF;
  private static final int TEXT = 0xFFE8ECF5;
  private static final int TEXT_DIM = 0xFFB3BDD4;
  private static final int BADGE = 0xFF7A4CFF;

  /**
   * Main-thread handler that runs the delayed focus unlock and the carousel ticks. Both callbacks
   * hold the Activity passed to show().
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * The attached hub view, or null after hide(). Every lookup of the side cards and the tile row
   * goes through it. visible is set by show() and cleared by hide().
   */
  private static View hubRoot;
  private static boolean visible;
  /**
   * Decides which catalog peekCatalogItems reads, the shortcut labels, which header tab is used,
   * and whether items open as movies or series.
   */
  private static boolean moviesMode = true;

  // estado do destaque
  private static final ArrayList<Object> featuredItems = new ArrayList<>();
  private static int featuredIdx;

  // refs do banner
  private static ImageView featuredBlur;
  private static ImageView featuredCover;
  private static ImageView prefetchCover;
  private static TextView featuredTitle;
  private static TextView featuredMeta;
  private static TextView featuredDesc;
  private static TextView featuredCta;
  private static LinearLayout featuredDots;
  private static View heroPlayBtn;
  private static View heroInfoBtn;

  /** Posters laterais do bloco streaming (índice 0..1). */
  private static final Object[] sideItems = new Object[2];

  /**
   * The pending rotation task that posts itself again, or null when no rotation is scheduled.
   */
  private static Runnable carouselRunnable;

  private VodHubController() {}

  /**
   * Uses uptimeMillis, so wall-clock changes do not matter. Every click and OK handler in the hub
   * checks this, so an OK press that arrives in the first 650 ms after opening does nothing.
   */
  public static boolean isOpenGrace() {
    return SystemClock.uptimeMillis() < hubOpenedAtMs + OPEN_GRACE_MS;
  }

  /**
   * All three conditions must hold. The visible flag alone can be stale if other code hid or
   * removed the view.
   */
  public static boolean isShowing() {
    return visible && hubRoot != null && hubRoot.getVisibility() == View.VISIBLE;
  }

  /**
   * Stops the carousel first so no tick repaints detached views. Hiding and removing the view are
   * wrapped separately, so a failure in one does not skip the other. featuredItems is kept; only
   * destroy() clears it.
   */
  public static void hide() {
    stopCarousel();
    visible = false;
    View hv = hubRoot;
    if (hv != null) {
      try {
        hv.setVisibility(View.GONE);
      } catch (Throwable ignored) {
      }
      try {
        ViewParent p = hv.getParent();
        if (p instanceof android.view.ViewGroup) {
          ((android.view.ViewGroup) p).removeView(hv);
        }
      } catch (Throwable ignored) {
      }
      hubRoot = null;
    }
    featuredBlur = null;
    featuredCover = null;
    prefetchCover = null;
    featuredTitle = null;
    featuredMeta = null;
    featuredDesc = null;
    featuredCta = null;
    heroPlayBtn = null;
    heroInfoBtn = null;
    featuredDots = null;
  }

  /** Drops the hub views and the featured items. */
  public static void destroy() {
    hide();
    featuredItems.clear();
  }

  /** Primeiro foco após abrir o hub. */
  public static View firstFocusable() {
    // Picks focus in this order: the Play button, side poster 0, the first focusable tile, then
    // any focusable view in the hub. Each must be VISIBLE and focusable. Returns null while the
    // hub is not showing.
    if (!isShowing()) return null;
    if (heroPlayBtn != null && heroPlayBtn.getVisibility() == View.VISIBLE && heroPlayBtn.isFocusable()) {
      return heroPlayBtn;
    }
    View card0 = findGridCard(0);
    if (card0 != null && card0.getVisibility() == View.VISIBLE && card0.isFocusable()) {
      return card0;
    }
    View tiles = hubRoot != null ? hubRoot.findViewWithTag(TAG_TILES) : null;
    View tileFocus = findFirstFocusable(tiles);
    if (tileFocus != null) return tileFocus;
    return findFirstFocusable(hubRoot);
  }

  /**
   * Tira o foco do menu (Filmes/Séries/sair) e joga no botão "Assistir Agora".
   * Chamar após {@link #show} / quando o hub já está visível.
   */
  public static boolean requestContentFocus(Activity activity) {
    // Rewires the header-tab links before picking a target, so Up from that target leads back to
    // the tab. requestFocus can return false while show() still holds FOCUS_BLOCK_DESCENDANTS on
    // the hub root, that is, until unlockContentFocus runs.
    if (!isShowing()) return false;
    wireFocusToHeader(activity);
    View target = firstFocusable();
    if (target == null) return false;
    try {
      return target.requestFocus();
    } catch (Throwable ignored) {
      return false;
    }
  }

  public static void show(Activity activity, boolean movies) {
    // Ignores a null or finishing activity. The home screen and wallpaper are handled before
    // ensureHub. The classic catalog is then hidden so it cannot cover the hub. After that come
    // visibility, binding and focus wiring.
    if (activity == null || activity.isFinishing()) return;
    try {
      HomeController.hide(activity);
    } catch (Throwable ignored) {
    }
    // Sai do modo de reprodução pesada do carregador de capas.
    try { com.zendavex.br.inject.VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
    // Resetting featuredIdx makes a reopened hub always start at the first featured item.
    // hubOpenedAtMs starts the grace window.
    moviesMode = movies;
    featuredIdx = 0;
    hubOpenedAtMs = SystemClock.uptimeMillis();
    try {
      UniTvShell.showWallpaper(activity);
      UniTvShell.paintContentWallpaper(activity);
    } catch (Throwable ignored) {}

    // If no VOD root can be obtained, hubRoot stays null. The binding and wiring below then return
    // early, and isShowing stays false.
    ensureHub(activity);
    // evita que o último catálogo "reencaixado" no tablet cubra o hub ao entrar aqui
    VodCatalogController.setClassicCatalogVisible(false);
    if (hubRoot != null) {
      hubRoot.setVisibility(View.VISIBLE);
      hubRoot.bringToFront();
      // Entrada no hub = bloquear foco nos descendentes até ser liberado (blockDescendants).
      try {
        android.view.ViewGroup vg = (android.view.ViewGroup) hubRoot;
        vg.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      } catch (Throwable ignored) {}
    }
    visible = true;
    bindContent(activity);
    // Liga o D-pad entre o conteúdo e a aba do header.
    wireFocusToHeader(activity);
    if (hubRoot instanceof android.view.ViewGroup) {
      try {
        ((android.view.ViewGroup) hubRoot).setDescendantFocusability(
            android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      } catch (Throwable ignored) {}
    }
    // Libera o foco do conteúdo quando o usuário não precisar mais ficar no menu superior.
    MAIN.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!isShowing() || activity.isFinishing()) return;
        if (VodCatalogController.shouldStayOnHeaderNav()) {
          // user ainda precisa do menu superior: segura o lock até sair dele.
          MAIN.postDelayed(this, 250L);
          return;
        }
        unlockContentFocus();
      }
    }, 200L);
    // Runs after bindContent because it needs featuredItems to hold at least two entries.
    startCarousel(activity);
  }

  /**
   * Passes the current mode, so the mode check in the two-argument overload always passes.
   */
  public static void onCatalogReady(Activity activity) {
    onCatalogReady(activity, moviesMode);
  }

  /** Rebinds the hub once catalog items arrive and warms the poster disk cache. */
  public static void onCatalogReady(Activity activity, boolean movies) {
    // Does nothing while the classic catalog is both visible and immersive.
    try {
      if (VodCatalogController.isClassicCatalogVisible()
          && VodCatalogController.isSectionImmersive()) return;
    } catch (Throwable ignored) {}
    if (!visible || activity == null || hubRoot == null) return;
    // Ignores data that arrives for the other section.
    if (movies != moviesMode) return;
    List<Object> peek = VodCatalogController.peekCatalogItems(moviesMode);
    if (peek == null || peek.isEmpty()) return;
    // Skips the rebind when the banner already holds min(5, catalog size) items. For example, with
    // 3 catalog items and 3 featured items nothing happens. With 2 featured items and 7 catalog
    // items the minimum is 5, so it rebinds.
    if (!featuredItems.isEmpty() && featuredItems.size() >= Math.min(5, peek.size())) return;
    try {
      bindContent(activity);
      startCarousel(activity);
    } catch (Throwable ignored) {}
    try {
      // Warms the disk cache for at most the first eight posters. URLs shorter than 8 characters
      // are skipped.
      int n = Math.min(8, peek.size());
      for (int i = 0; i < n; i++) {
        String url = VodCatalogController.posterUrlOf(activity, peek.get(i));
        if (url != null && url.length() >= 8) PosterDiskCache.prefetchToDisk(url);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Goes back to the first featured item, rebinds every block and restarts the carousel. Binding
   * errors are swallowed.
   */
  public static void rebind(Activity activity) {
    if (!visible || activity == null || hubRoot == null) return;
    featuredIdx = 0;
    try {
      bindContent(activity);
      startCarousel(activity);
    } catch (Throwable ignored) {}
  }

  /** Libera o foco para os descendentes do hub. */
  public static void unlockContentFocus() {
    // FOCUS_AFTER_DESCENDANTS lets children take focus before the root. Does nothing when hubRoot
    // is null.
    if (hubRoot instanceof android.view.ViewGroup) {
      try {
        ((android.view.ViewGroup) hubRoot).setDescendantFocusability(
            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Back com o hub visível: se o foco não está no header, volta para a aba da seção.
   */
  public static boolean handleBack(Activity activity) {
    // Returns true, consuming Back, after moving focus to the section tab (index 3 for movies, 4
    // for series). Returns false when focus is already in the header, so the caller handles Back.
    // If the header check throws, it still tries to move focus and consumes the event.
    if (!isShowing()) return false;
    try {
      boolean inHeader = VodCatalogController.isHeaderFocusActive(activity);
      if (!inHeader) {
        VodCatalogController.focusNavTabStayInSection(activity, moviesMode ? 3 : 4);
        return true;
      }
      return false;
    } catch (Throwable ignored) {
      try {
        VodCatalogController.focusNavTabStayInSection(activity, moviesMode ? 3 : 4);
      } catch (Throwable ignoredAgain) {}
      return true;
    }
  }

  /** Trata as teclas do hub. */
  public static boolean handleKey(Activity activity, KeyEvent event) {
    // The profile hub and watch-history handlers get every key first, even when this hub is
    // hidden. Only ACTION_DOWN is handled below.
    try {
      if (ProfileHubController.handleKey(activity, event)) return true;
    } catch (Throwable ignored) {}
    try {
      if (WatchHistoryController.handleKey(activity, event)) return true;
    } catch (Throwable ignored) {}

    if (!isShowing() || event == null || activity == null) return false;
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

    View current = activity.getCurrentFocus();
    int kc = event.getKeyCode();
    // Foco no banner (não focável por design) vai para o primeiro card ou atalho.
    if (current != null && TAG_FEATURED.equals(current.getTag())) {
      View card0 = findGridCard(0);
      if (card0 != null && card0.requestFocus()) return true;
      View tiles = hubRoot.findViewWithTag(TAG_TILES);
      View tileFocus = findFirstFocusable(tiles);
      if (tileFocus != null && tileFocus.requestFocus()) return true;
      return true;
    }
    // DPAD_UP sem destino dentro do hub sobe para a aba do menu.
    if (current != null && isInsideHub(current) && kc == KeyEvent.KEYCODE_DPAD_UP) {
      try {
        View next = current.focusSearch(View.FOCUS_UP);
        if (next == null || !isInsideHub(next) || TAG_FEATURED.equals(next.getTag())) {
          return focusHeaderTab(activity);
        }
      } catch (Throwable ignored) {}
    }
    return false;
  }

  /**
   * The keys treated as OK: D-pad center, both Enter keys and gamepad button A.
   */
  private static boolean isEnter(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
        || keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        || keyCode == KeyEvent.KEYCODE_BUTTON_A;
  }

  /**
   * Walks up the parents until it reaches hubRoot or any view tagged TAG_HUB, so it also matches a
   * hub view that hubRoot does not point to.
   */
  private static boolean isInsideHub(View v) {
    View current = v;
    while (current != null) {
      if (current == hubRoot || TAG_HUB.equals(current.getTag())) return true;
      ViewParent p = current.getParent();
      current = (p instanceof View) ? (View) p : null;
    }
    return false;
  }

  // ------------------------------------------------------------------------------------------
  // Construção
  // ------------------------------------------------------------------------------------------

  private static void ensureHub(Activity activity) {
    // Creates the VOD panel if its root does not exist yet. If it still does not exist, returns
    // without a hub.
    FrameLayout vodRoot = VodCatalogController.vodRootPublic();
    if (vodRoot == null) {
      VodCatalogController.ensureVodPanelPublic(activity);
      vodRoot = VodCatalogController.vodRootPublic();
    }
    if (vodRoot == null) return;

    // An existing hub is reused only if its version tag equals HUB_LAYOUT_VER. A missing or
    // different tag removes it and builds a new one, so changing HUB_LAYOUT_VER forces a rebuild.
    View existing = vodRoot.findViewWithTag(TAG_HUB);
    if (existing != null) {
      Object vTag = existing.getTag(TAG_HUB_VER);
      boolean stale = !(vTag instanceof Integer) || ((Integer) vTag) != HUB_LAYOUT_VER;
      if (!stale) {
        hubRoot = existing;
        hubRoot.setVisibility(View.VISIBLE);
        hubRoot.bringToFront();
        return;
      }
      // layout atualizado — reinfla para aplicar novo tamanho/proporção de cards
      try {
        if (existing.getParent() instanceof android.view.ViewGroup) {
          ((android.view.ViewGroup) existing.getParent()).removeView(existing);
        }
      } catch (Throwable ignored) {}
      hubRoot = null;
    }

    // hubH is the screen height in dp. Above 640 dp the padding is 8 dp top and 12 dp bottom;
    // otherwise it is 4 dp and 8 dp. For example, 1080 px at density 2 is 540 dp, which gives 4 dp
    // and 8 dp.
    float d = activity.getResources().getDisplayMetrics().density;
    int hubH = hubHeightDp(activity, d);
    int pad = dp(d, 28);

    LinearLayout hub = new LinearLayout(activity);
    hub.setTag(TAG_HUB);
    hub.setTag(TAG_HUB_VER, HUB_LAYOUT_VER);
    hub.setOrientation(LinearLayout.VERTICAL);
    hub.setPadding(pad, hubH <= 640 ? dp(d, 4) : dp(d, 8), pad,
        dp(d, hubH > 640 ? 12 : 8));
    hub.setBackgroundColor(0x00000000);
    hub.setClickable(false);
    hub.setFocusable(false);
    // The root takes no focus itself but lets children take it. Turning off child and padding
    // clipping keeps drawing that goes past a child's bounds from being cut.
    hub.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    hub.setClipChildren(false);
    hub.setClipToPadding(false);

    // Fila superior: [banner em destaque] | [painel lateral com dois posters]
    LinearLayout topRow = new LinearLayout(activity);
    topRow.setOrientation(LinearLayout.HORIZONTAL);
    topRow.setClipChildren(false);
    topRow.setClipToPadding(false);
    topRow.setGravity(Gravity.CENTER_VERTICAL);

    // The banner and side panel split the top row by weights 1.62 to 1, so the banner gets about
    // 62% of the width before the 14 dp margin.
    View featured = buildFeaturedBanner(activity, d);
    LinearLayout.LayoutParams featLp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1.62f);
    topRow.addView(featured, featLp);

    LinearLayout sidePanel = new LinearLayout(activity);
    sidePanel.setOrientation(LinearLayout.HORIZONTAL);
    sidePanel.setTag(TAG_TALL);
    sidePanel.setClipChildren(false);
    sidePanel.setClipToPadding(false);
    sidePanel.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams tallLp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    tallLp.leftMargin = dp(d, 14);
    topRow.addView(sidePanel, tallLp);

    // These starting weights, 1.85 and 0.72, are replaced by applyHubVerticalSplit before the rows
    // are added.
    LinearLayout.LayoutParams topRowLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.85f);

    LinearLayout tiles = new LinearLayout(activity);
    tiles.setOrientation(LinearLayout.HORIZONTAL);
    tiles.setGravity(Gravity.CENTER_VERTICAL);
    tiles.setTag(TAG_TILES);
    tiles.setClipChildren(false);
    tiles.setClipToPadding(false);
    LinearLayout.LayoutParams tilesLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.72f);
    applyHubVerticalSplit(activity, d, topRowLp, tilesLp, tiles);

    hub.addView(topRow, topRowLp);
    hub.addView(tiles, tilesLp);

    // Added as a full-size child of the VOD root. fitVodContentBelowHeader then adjusts the VOD
    // content to sit under the header.
    vodRoot.addView(hub, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    hubRoot = hub;
    hubRoot.bringToFront();
    try {
      VodCatalogController.fitVodContentBelowHeader(activity);
    } catch (Throwable ignored) {}
  }

  /**
   * FrameLayout children draw in insertion order: blur background, cover, 1x1 prefetch view,
   * scrim, text column, dots. As a side effect this replaces the static banner fields that
   * paintFeatured and bindHeroTexts update.
   */
  private static FrameLayout buildFeaturedBanner(final Activity activity, float d) {
    final FrameLayout root = new FrameLayout(activity);
    root.setTag(TAG_FEATURED);
    // O banner em si não recebe foco; só os botões dentro dele.
    root.setFocusable(false);
    root.setFocusableInTouchMode(false);
    root.setClickable(false);
    root.setClipChildren(false);
    root.setClipToPadding(false);
    GradientDrawable frameBg = new GradientDrawable();
    frameBg.setColor(0xFF12182A);
    frameBg.setCornerRadius(dp(d, 16));
    root.setBackground(frameBg);

    // 1) fundo
    featuredBlur = new ImageView(activity);
    featuredBlur.setScaleType(ImageView.ScaleType.CENTER_CROP);
    featuredBlur.setFocusable(false);
    featuredBlur.setBackgroundColor(0xFF12182A);
    root.addView(featuredBlur, new FrameLayout.LayoutParams(-1, -1));

    // 2) arte do destaque — preenche o painel inteiro (centerCrop)
    featuredCover = new ImageView(activity);
    featuredCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
    featuredCover.setAdjustViewBounds(false);
    featuredCover.setFocusable(false);
    root.addView(featuredCover, new FrameLayout.LayoutParams(-1, -1));

    // 3) pré-carrega o poster do próximo destaque (view invisível de 1x1).
    prefetchCover = new ImageView(activity);
    prefetchCover.setVisibility(View.INVISIBLE);
    prefetchCover.setFocusable(false);
    root.addView(prefetchCover, new FrameLayout.LayoutParams(1, 1));

    // fade escuro à esquerda, sob o texto
    View scrim = new View(activity);
    scrim.setFocusable(false);
    // Darkness fades from almost opaque at the left edge to transparent at the right, behind the
    // text column.
    scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
      0xF0060A16, 0xB0060A16, 0x44060A16, 0x00060A16
    }));
    root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

    // textos à esquerda (não roubam o foco do container inteiro)
    final LinearLayout textCol = new LinearLayout(activity);
    textCol.setOrientation(LinearLayout.VERTICAL);
    textCol.setGravity(Gravity.CENTER_VERTICAL);
    textCol.setFocusable(false);
    textCol.setClipChildren(false);
    textCol.setClipToPadding(false);
    // largura final = 62% da largura do banner (ajustada no layout)
    FrameLayout.LayoutParams tcl = new FrameLayout.LayoutParams(-1, -1);
    tcl.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    tcl.leftMargin = dp(d, 22);
    tcl.rightMargin = dp(d, 36);
    tcl.topMargin = dp(d, 12);
    tcl.bottomMargin = dp(d, 28);
    textCol.setLayoutParams(tcl);

    featuredTitle = new TextView(activity);
    featuredTitle.setTextColor(0xFFFFFFFF);
    featuredTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
    featuredTitle.setTypeface(Typeface.DEFAULT_BOLD);
    featuredTitle.setMaxLines(2);
    featuredTitle.setEllipsize(TextUtils.TruncateAt.END);
    featuredTitle.setFocusable(false);
    textCol.addView(featuredTitle);

    featuredMeta = new TextView(activity);
    featuredMeta.setTextColor(FOCUS);
    featuredMeta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    featuredMeta.setTypeface(Typeface.DEFAULT_BOLD);
    featuredMeta.setMaxLines(1);
    featuredMeta.setEllipsize(TextUtils.TruncateAt.END);
    featuredMeta.setFocusable(false);
    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
    mlp.topMargin = dp(d, 6);
    textCol.addView(featuredMeta, mlp);

    featuredDesc = new TextView(activity);
    featuredDesc.setTextColor(TEXT_DIM);
    featuredDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    featuredDesc.setMaxLines(2);
    // Setting both minimum and maximum lines to 2 keeps the description height fixed, so the
    // buttons do not move as items rotate.
    featuredDesc.setMinLines(2);
    featuredDesc.setEllipsize(TextUtils.TruncateAt.END);
    featuredDesc.setFocusable(false);
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
    dlp.topMargin = dp(d, 8);
    dlp.rightMargin = dp(d, 48);
    textCol.addView(featuredDesc, dlp);

    // CTAs lado a lado: Assistir Agora (primário) + Mais Informações (secundário)
    LinearLayout ctaRow = new LinearLayout(activity);
    ctaRow.setOrientation(LinearLayout.HORIZONTAL);
    ctaRow.setGravity(Gravity.CENTER_VERTICAL);
    ctaRow.setFocusable(false);
    ctaRow.setClipChildren(false);
    LinearLayout.LayoutParams ctaRowLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ctaRowLp.topMargin = dp(d, 14);
    textCol.addView(ctaRow, ctaRowLp);

    // Both buttons run openFeatured; they differ only in style and in the Play icon.
    heroPlayBtn = buildHeroButton(activity, d, "Assistir agora", true, new Runnable() {
      @Override public void run() { openFeatured(activity); }
    });
    heroInfoBtn = buildHeroButton(activity, d, "Mais informações", false, new Runnable() {
      @Override public void run() { openFeatured(activity); }
    });
    ctaRow.addView(heroPlayBtn);
    LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    infoLp.leftMargin = dp(d, 10);
    ctaRow.addView(heroInfoBtn, infoLp);
    // featuredCta is the label TextView: the last child of the Play button, since the icon is
    // added first.
    featuredCta = (TextView) ((LinearLayout) heroPlayBtn).getChildAt(((LinearLayout) heroPlayBtn).getChildCount() - 1);

    root.addView(textCol);

    // A coluna de texto acompanha a largura real do banner a cada layout.
    root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
          int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = root.getWidth();
        if (width <= 0) return;
        int textWidth = Math.round(width * 0.62f);
        ViewGroup.LayoutParams lp = textCol.getLayoutParams();
        if (lp != null && lp.width != textWidth) {
          lp.width = textWidth;
          textCol.setLayoutParams(lp);
        }
      }
    });

    // bolinhas
    featuredDots = new LinearLayout(activity);
    featuredDots.setOrientation(LinearLayout.HORIZONTAL);
    featuredDots.setGravity(Gravity.CENTER);
    featuredDots.setFocusable(false);
    FrameLayout.LayoutParams dotsLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    dotsLp.bottomMargin = dp(d, 12);
    root.addView(featuredDots, dotsLp);

    // Clips the banner and its children to a 16 dp rounded outline.
    clipRound(root, d, 16);
    return root;
  }

  /** Botão CTA. filled=true = primário (Assistir Agora). */
  static View buildHeroButton(
      final Activity activity, final float d, final String text,
      final boolean filled, final Runnable action) {
    // A focusable container that blocks focus to its children, so the icon and label never take
    // focus away from the button.
    final LinearLayout btn = new LinearLayout(activity);
    btn.setOrientation(LinearLayout.HORIZONTAL);
    btn.setGravity(Gravity.CENTER_VERTICAL);
    btn.setFocusable(true);
    btn.setClickable(true);
    btn.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    btn.setPadding(dp(d, 14), dp(d, 8), dp(d, 16), dp(d, 8));
    // On API 26 and later the system focus highlight is turned off; the focused look comes only
    // from applyHeroButton.
    if (Build.VERSION.SDK_INT >= 26) {
      try { btn.setDefaultFocusHighlightEnabled(false); } catch (Throwable ignored) {}
    }
    applyHeroButton(btn, d, filled, false);

    if (filled) {
      ImageView play = new ImageView(activity);
      play.setFocusable(false);
      play.setColorFilter(0xFFFFFFFF);
      try {
        // The Play icon is found by resource name at runtime. If it is not found (id 0), the image
        // stays empty but its 12 dp space remains.
        int resId = activity.getResources().getIdentifier(
            "ic_play_small", "drawable", activity.getPackageName());
        if (resId != 0) play.setImageResource(resId);
      } catch (Throwable ignored) {}
      LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(dp(d, 12), dp(d, 12));
      pl.rightMargin = dp(d, 6);
      btn.addView(play, pl);
    }
    TextView label = new TextView(activity);
    label.setText(text);
    label.setTextColor(0xFFFFFFFF);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    label.setFocusable(false);
    btn.addView(label);

    // Touch clicks and the key path below use the same grace check.
    btn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        if (isOpenGrace()) return;
        action.run();
      }
    });
    btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(final View v, final boolean hasFocus) {
        applyHeroButton(v, d, filled, hasFocus);
      }
    });
    // ACTION_UP of OK is consumed so nothing else reacts to it. Only the first ACTION_DOWN (repeat
    // count 0) runs the action, so holding OK does not repeat it. During the grace window the
    // press is consumed without running the action.
    btn.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if (!isEnter(keyCode)) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) return true;
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) return false;
        if (isOpenGrace()) return true;
        action.run();
        return true;
      }
    });
    return btn;
  }

  /** Caches focused/idle drawables on the view and applies the one for the focus state. */
  private static void applyHeroButton(View btn, float d, boolean filled, boolean focused) {
    // Both drawables are built once per view and kept in tags, so later focus changes only swap
    // backgrounds. Every call also sets scale to 1 and elevation to 0.
    if (btn == null) return;
    Object f = btn.getTag(TAG_HERO_FOCUS);
    Object i = btn.getTag(TAG_HERO_IDLE);
    if (!(f instanceof Drawable) || !(i instanceof Drawable)) {
      Drawable focusedDrawable = FocusTheme.neonRounded(d, dp(d, 8));
      GradientDrawable idle = new GradientDrawable();
      idle.setCornerRadius(dp(d, 8));
      // The primary button is solid blue. The secondary one is translucent dark with a 1 dp light
      // stroke.
      if (filled) {
        idle.setColor(0xFF2563EB);
      } else {
        idle.setColor(0x66101828);
        idle.setStroke(dp(d, 1), 0x88FFFFFF);
      }
      btn.setTag(TAG_HERO_FOCUS, focusedDrawable);
      btn.setTag(TAG_HERO_IDLE, idle);
      f = focusedDrawable;
      i = idle;
    }
    btn.setBackground(focused ? (Drawable) f : (Drawable) i);
    try {
      btn.setScaleX(1f);
      btn.setScaleY(1f);
      btn.setElevation(0f);
    } catch (Throwable ignored) {}
  }

  /**
   * Reads the catalog once for the featured items (the first five) and the shortcuts. The order
   * matters: the featured list is painted before the side panel, because posterBeside excludes the
   * current featured item. wireGridFocus runs last because it needs the side cards and tiles just
   * rebuilt.
   */
  private static void bindContent(final Activity activity) {
    if (hubRoot == null) return;
    float d = activity.getResources().getDisplayMetrics().density;

    List<Object> peek = VodCatalogController.peekCatalogItems(moviesMode);
    featuredItems.clear();
    if (peek != null) {
      // With fewer than five items all are used. A null catalog leaves the list empty, and
      // paintFeatured then clears the banner.
      int n = Math.min(5, peek.size());
      for (int i = 0; i < n; i++) featuredItems.add(peek.get(i));
    }
    paintFeatured(activity);
    rebuildDots(activity, d);
    bindStreamingPanel(activity, d);
    bindShortcuts(activity, d, peek);
    wireFocusToHeader(activity);
    wireGridFocus(activity);
  }

  /** Duas capas da biblioteca (sem cópia do destaque) — poster vertical, grande. */
  private static void bindStreamingPanel(final Activity activity, float d) {
    // Rebuilds both side cards on every bind. They have equal weights with a 12 dp gap. A null
    // item still gets a card, with an empty title and no art.
    View panel = hubRoot.findViewWithTag(TAG_TALL);
    if (!(panel instanceof LinearLayout)) return;
    final LinearLayout row = (LinearLayout) panel;
    row.removeAllViews();
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    int gap = dp(d, 12);

    List<Object> peek = VodCatalogController.peekCatalogItems(moviesMode);
    for (int i = 0; i < 2; i++) {
      Object item = posterBeside(peek, i);
      if (i < sideItems.length) sideItems[i] = item;
      FrameLayout card = buildTallPoster(activity, d, item, i);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
      if (i > 0) lp.leftMargin = gap;
      row.addView(card, lp);
    }
  }

  /** Poster vertical grande com título/meta dentro do cartão. */
  private static FrameLayout buildTallPoster(
      final Activity activity, float d, final Object item, final int idx) {
    // findGridCard, wireGridFocus and refreshSidePosters find the card through this tag.
    // refreshSidePosters depends on the child order: image, scrim, text column, ring.
    final FrameLayout card = new FrameLayout(activity);
    card.setTag(TAG_STREAM_PREFIX + idx);
    card.setFocusable(true);
    card.setFocusableInTouchMode(true);
    card.setClickable(true);
    clipRound(card, d, 12);

    // arte (centerCrop)
    final ImageView img = new ImageView(activity);
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    img.setFocusable(false);
    GradientDrawable artBg = new GradientDrawable();
    artBg.setColor(CARD);
    artBg.setCornerRadius(dp(d, 12));
    img.setBackground(artBg);
    card.addView(img, new FrameLayout.LayoutParams(-1, -1));

    // gradiente escuro embaixo p/ o título
    View scrim = new View(activity);
    scrim.setFocusable(false);
    // Fades from dark at the bottom to transparent by the middle of the card, behind the title and
    // meta.
    scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
      0xCC060A16, 0x00000000, 0x00000000
    }));
    card.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

    // título + meta (centralizados embaixo)
    final TextView title = new TextView(activity);
    title.setText(item == null ? "" : VodCatalogController.titleOf(item));
    title.setTextColor(0xFFFFFFFF);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    title.setMaxLines(1);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setGravity(Gravity.CENTER_HORIZONTAL);
    title.setFocusable(false);
    title.setPadding(dp(d, 8), 0, dp(d, 8), 0);

    final TextView meta = new TextView(activity);
    meta.setText(metaLine(item));
    meta.setTextColor(0xFFD0D7EA);
    meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    meta.setMaxLines(1);
    meta.setEllipsize(TextUtils.TruncateAt.END);
    meta.setGravity(Gravity.CENTER_HORIZONTAL);
    meta.setFocusable(false);
    meta.setPadding(dp(d, 8), dp(d, 2), dp(d, 8), dp(d, 12));

    LinearLayout textCol = new LinearLayout(activity);
    textCol.setOrientation(LinearLayout.VERTICAL);
    textCol.setGravity(Gravity.CENTER_HORIZONTAL);
    textCol.setFocusable(false);
    textCol.addView(title);
    textCol.addView(meta);
    card.addView(textCol, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

    // Art is requested only for a non-null item.
    if (item != null) {
      try { VodCatalogController.loadHubSideInto(img, VodCatalogController.posterUrlOf(activity, item)); } catch (Throwable ignored) {}
    }

    // The ring is added last so it draws over the art and text. It is shown only while the card
    // has focus.
    final View ring = new View(activity);
    ring.setFocusable(false);
    ring.setVisibility(View.GONE);
    ring.setBackground(com.zendavex.br.inject.FocusTheme.border(d, dp(d, 12)));
    card.addView(ring, new FrameLayout.LayoutParams(-1, -1));

    card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(final View v, final boolean hasFocus) {
        ring.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        try {
          v.setScaleX(1f);
          v.setScaleY(1f);
          v.setElevation(0f);
        } catch (Throwable ignored) {}
      }
    });
    // Reads sideItems when it runs rather than the captured item. It does nothing during the grace
    // window or when the slot is empty, and it hides the hub before opening the detail screen.
    final Runnable open = new Runnable() {
      @Override public void run() {
        Object target = (idx >= 0 && idx < sideItems.length) ? sideItems[idx] : null;
        if (isOpenGrace() || target == null) return;
        try {
          hide();
          if (moviesMode) VodDetailController.showMovie(activity, target);
          else VodDetailController.showSeries(activity, target);
        } catch (Throwable t) {
        }
      }
    };
    card.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        open.run();
      }
    });
    // Up from a side card always goes to the header tab, whatever nextFocusUpId says. OK follows
    // the same ACTION_UP and grace rules as the action buttons.
    card.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if (isEnter(keyCode)) {
          if (event.getAction() == KeyEvent.ACTION_UP) return true;
          if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
          if (isOpenGrace()) return true;
          open.run();
          return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
          return focusHeaderTab(activity);
        }
        return false;
      }
    });
    return card;
  }

  /** Cartão vazio marcado com a tag de stream. */
  private static View buildStreamCard(
      final Activity activity, float d, final String fallbackTitle, final String fallbackMeta,
      String posterUrl, final int col, final int row) {
    final FrameLayout card = new FrameLayout(activity);
    card.setTag(TAG_STREAM_PREFIX + row);
    return card;
  }

  /**
   * Builds four fixed tiles with equal weights and 14 dp gaps. The third column of each entry is
   * the key for shortcutGradient and applyShortcutIcon; onTile matches the first column. Padding
   * and minimum height use the same helpers as applyHubVerticalSplit.
   */
  private static void bindShortcuts(final Activity activity, float d, List<Object> peek) {
    View panel = hubRoot.findViewWithTag(TAG_TILES);
    if (!(panel instanceof LinearLayout)) return;
    final LinearLayout tiles = (LinearLayout) panel;
    tiles.removeAllViews();
    tiles.setClipChildren(false);
    tiles.setClipToPadding(false);
    int py = shortcutRowPadV(activity, d);
    tiles.setPadding(dp(d, 4), py, dp(d, 4), py);
    // tem que bater com {@link #tileRowMinimumPx} — senão a grade corta títulos dos atalhos.
    tiles.setMinimumHeight(tileRowMinimumPx(activity, d));

    // Movie labels are uppercase and series labels are mixed case; buildQuickTile uppercases both
    // for display.
    String[][] defs;
    if (moviesMode) {
      defs = new String[][] {
        {"GÊNEROS", "Explore por categorias", "genero"},
        {"LANÇAMENTOS", "Os filmes mais recentes", "lancamentos"},
        {"EM ALTA", "Filmes em destaque", "top"},
        {"TODOS", "Todos os filmes", "todos"},
      };
    } else {
      defs = new String[][] {
        {"Gênero", "Explore por categorias", "genero"},
        {"Lançamentos", "As séries mais recentes", "lancamentos"},
        {"Em Alta", "Séries em destaque", "top"},
        {"Todos", "Todas as séries", "todos"},
      };
    }
    for (int i = 0; i < defs.length; i++) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
      if (i > 0) lp.leftMargin = dp(d, 14);
      tiles.addView(buildQuickTile(activity, d, defs[i][0], defs[i][1], defs[i][2], i), lp);
    }
  }

  /** Card lateral pelo índice (tag hub_stream_N). */
  private static View findGridCard(int col) {
    if (hubRoot == null) return null;
    try {
      return hubRoot.findViewWithTag(TAG_STREAM_PREFIX + col);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Cola o D-pad entre blocos do hub: Assistir/Info e cards laterais (superior) ↔ atalhos (inferior).
   */
  private static void wireGridFocus(Activity activity) {
    // Sets explicit next-focus ids between the top row (Play, Info, side 0, side 1) and tiles t0
    // to t3. Down from each top element goes to the tile in the same column, and Up from each tile
    // goes to the element above it. Missing partners fall back to neighbors; for example, with no
    // tile 1, Info goes down to tile 0. Up on the top row stays unset here; wireFocusToHeader
    // points it at the tab.
    View hPlay = heroPlayBtn;
    View hInfo = heroInfoBtn;
    View c0 = findGridCard(0);
    View c1 = findGridCard(1);
    View tilesRow = hubRoot.findViewWithTag(TAG_TILES);
    View[] tiles = focusableChildren(tilesRow);

    // setNextFocus*Id needs real ids, so ids are generated before any link is set.
    ensureId(hPlay); ensureId(hInfo); ensureId(c0); ensureId(c1);
    for (int i = 0; i < tiles.length; i++) ensureId(tiles[i]);
    View t0 = tileAt(tiles, 0);
    View t1 = tileAt(tiles, 1);
    View t2 = tileAt(tiles, 2);
    View t3 = tileAt(tiles, 3);

    // Nav explícita entre topo e atalhos.
    setNav(hPlay, null, hInfo, null, t0);
    setNav(hInfo, null, c0, hPlay, t1 != null ? t1 : t0);
    setNav(c0, null, c1, hInfo != null ? hInfo : hPlay, t2 != null ? t2 : t0);
    setNav(c1, null, null, c0, t3 != null ? t3 : t2);
    setNav(t0, hPlay, t1, null, null);
    setNav(t1, hInfo != null ? hInfo : hPlay, t2, t0, null);
    setNav(t2, c0 != null ? c0 : hPlay, t3, t1, null);
    setNav(t3, c1 != null ? c1 : c0, null, t2, null);
  }

  /**
   * Returns null for a missing index, and setNav then skips that link.
   */
  private static View tileAt(View[] tiles, int idx) {
    if (tiles == null || idx < 0 || idx >= tiles.length) return null;
    return tiles[idx];
  }

  /** Cards focáveis diretos dentro do TAG_TILES (4 atalhos). */
  private static View[] focusableChildren(View parent) {
    // Collects only direct children that are focusable and VISIBLE, in child order. Tile indexes
    // therefore shift if one is hidden.
    ArrayList<View> out = new ArrayList<>();
    if (parent instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) parent;
      for (int i = 0; i < vg.getChildCount(); i++) {
        View v = vg.getChildAt(i);
        if (v != null && v.isFocusable() && v.getVisibility() == View.VISIBLE) out.add(v);
      }
    }
    return out.toArray(new View[out.size()]);
  }

  /**
   * Generates an id only when the view has none, so ids already used by other links stay valid.
   */
  private static void ensureId(View v) {
    if (v == null) return;
    if (v.getId() == View.NO_ID) {
      try { v.setId(View.generateViewId()); } catch (Throwable ignored) {}
    }
  }

  /**
   * A null target leaves the existing link in that direction unchanged.
   */
  private static void setNav(View v, View up, View right, View left, View down) {
    if (v == null) return;
    try {
      if (up != null) v.setNextFocusUpId(up.getId());
      if (right != null) v.setNextFocusRightId(right.getId());
      if (left != null) v.setNextFocusLeftId(left.getId());
      if (down != null) v.setNextFocusDownId(down.getId());
    } catch (Throwable ignored) {}
  }

  /**
   * Uses full screen height in pixels divided by density, not the hub's measured height, with 1080
   * px if the metrics fail. Densities below 0.75 count as 1, and the result is at least 320. For
   * example, 720 px at 1.5 gives 480; 2160 px at 2 gives 1080.
   */
  static int hubHeightDp(final Activity activity, final float d) {
    int hPx = 1080;
    try { hPx = activity.getResources().getDisplayMetrics().heightPixels; } catch (Throwable ignored) {}
    float density = d < 0.75f ? 1f : d;
    int hubH = Math.round(hPx / density);
    return Math.max(320, hubH);
  }

  /**
   * Splits the row weights by hub height and sets the shortcut row padding and minimum height.
   */
  private static void applyHubVerticalSplit(final Activity activity, final float d,
      final LinearLayout.LayoutParams topRowLp, final LinearLayout.LayoutParams tilesLp, final View tiles) {
    // There are four bands: up to 520, 521 to 680, 1100 and above, and everything between. For
    // example, 1080 px at density 2 is 540 dp, which gives weights 1.74 and 0.90 with an 8 dp top
    // margin. Shorter screens give the tiles a larger share.
    int hubHeightDp = hubHeightDp(activity, d);
    if (hubHeightDp <= 520) {
      topRowLp.weight = 1.62f;
      tilesLp.weight = 0.98f;
      tilesLp.topMargin = dp(d, 6);
    } else if (hubHeightDp <= 680) {
      topRowLp.weight = 1.74f;
      tilesLp.weight = 0.90f;
      tilesLp.topMargin = dp(d, 8);
    } else if (hubHeightDp >= 1100) {
      topRowLp.weight = 1.90f;
      tilesLp.weight = 0.80f;
      tilesLp.topMargin = dp(d, 14);
    } else {
      topRowLp.weight = 1.85f;
      tilesLp.weight = 0.78f;
      tilesLp.topMargin = dp(d, 10);
    }
    int py = shortcutRowPadV(activity, d);
    tiles.setPadding(dp(d, 4), py, dp(d, 4), py);
    // usa o helper comum: pesos e altura mínima calculados no MESMO lugar.
    tiles.setMinimumHeight(tileRowMinimumPx(activity, d));
  }

  /** Tile icon square edge — scales down on short screens. */
  private static int shortcutIconPx(final Activity activity, final float d) {
    // For example, 540 dp falls in the up-to-680 band, so the edge is 34 dp.
    int hubH = hubHeightDp(activity, d);
    int edgeDp = hubH <= 520 ? 30 : hubH <= 680 ? 34 : hubH >= 1100 ? 44 : 40;
    return dp(d, edgeDp);
  }

  /**
   * Reads density itself instead of taking d. It uses only the 520 and 1100 thresholds, so every
   * height between them gets 14.5 sp.
   */
  private static float shortcutTitleSp(final Activity activity) {
    float d = 1f;
    try { d = activity.getResources().getDisplayMetrics().density; } catch (Throwable ignored) {}
    int hubH = hubHeightDp(activity, d);
    return hubH <= 520 ? 13f : hubH >= 1100 ? 16f : 14.5f;
  }

  private static float shortcutSubSp(final Activity activity) {
    float d = 1f;
    try { d = activity.getResources().getDisplayMetrics().density; } catch (Throwable ignored) {}
    int hubH = hubHeightDp(activity, d);
    return hubH <= 520 ? 11f : hubH >= 1100 ? 13f : 12f;
  }

  /**
   * Tile inner vertical padding: 8 dp on heights up to 520 dp, 12 dp otherwise.
   */
  private static int shortcutPadV(final Activity activity, final float d) {
    int hubH = hubHeightDp(activity, d);
    return dp(d, hubH <= 520 ? 8 : 12);
  }

  /**
   * Row vertical padding: 4 dp up to 680 dp, 8 dp above.
   */
  private static int shortcutRowPadV(final Activity activity, final float d) {
    int hubH = hubHeightDp(activity, d);
    return dp(d, hubH <= 680 ? 4 : 8);
  }

  /**
   * Minimum height for the shortcuts row: icon + title + subtitle lines + margins + tile/row
   * padding, as laid out by {@link #buildQuickTile}. Capped at a share of the hub height when
   * that cap is above 96dp.
   */
  private static int tileRowMinimumPx(final Activity activity, final float d) {
    // Worked example at density and scaledDensity 2 on a 1920x1080 px screen (540 dp): icon 68,
    // title 14.5 sp and subtitle 12 sp on one line give text 53, content 68+53+24=145. Adding 32 +
    // tile padding 48 + row padding 16 gives a floor of 241. The cap is 336, so 241 is returned.
    DisplayMetrics m = activity.getResources().getDisplayMetrics();
    int iconPx = shortcutIconPx(activity, d);
    float titleSp = shortcutTitleSp(activity);
    float subSp = shortcutSubSp(activity);
    int subLines = shortcutSubtitleLines(activity, d, subSp);
    int textPx = Math.round(titleSp * m.scaledDensity + subSp * m.scaledDensity * subLines);
    int iconMargin = dp(d, 8);
    int contentPx = iconPx + textPx + (iconMargin + dp(d, 4));
    int tilePad = shortcutPadV(activity, d) * 2;
    int rowPad = shortcutRowPadV(activity, d) * 2;
    int floor = contentPx + dp(d, 16) + tilePad + rowPad;
    int hubH = hubHeightDp(activity, d);
    // Cap is 42% of 74% of the hub height in px. For example, 540 dp gives round(400 dp × 0.42) =
    // 336 px at density 2. It replaces the floor only when the floor is larger and the cap exceeds
    // 96 dp.
    int cap = Math.round(dp(d, Math.round(hubH * 0.74f)) * 0.42f);
    if (floor > cap && cap > dp(d, 96)) floor = cap;
    return floor;
  }

  /** Two subtitle lines when the estimated subtitle width exceeds the tile's inner width. */
  private static int shortcutSubtitleLines(final Activity activity, final float d, final float subSp) {
    // Estimates tile width from screen width minus 28 dp hub padding on each side and three 14 dp
    // gaps, divided by four and at least 96 dp. The inner width subtracts 12 dp per side and is at
    // least 64 dp. The subtitle is always treated as 23 characters at 0.56 em. For example, 1920
    // px at density 2 gives 383 px inner width against 309 px of text, so one line.
    DisplayMetrics m = activity.getResources().getDisplayMetrics();
    int screenW = Math.max(1, m.widthPixels);
    int tileW = Math.max(dp(d, 96), (screenW - dp(d, 28) * 2 - dp(d, 14) * 3) / 4);
    int innerW = Math.max(dp(d, 64), tileW - dp(d, 12) * 2);
    float approxSubPx = subSp * 23f * m.scaledDensity * 0.56f;
    return approxSubPx > innerW ? 2 : 1;
  }

  private static View buildQuickTile(final Activity activity, float d, final String title,
      final String subtitle, final String iconPath, final int idx) {
    // Layers, bottom to top: gradient background, centered content, focus ring. The 2 dp elevation
    // set here is reset to 0 by the focus listener.
    final FrameLayout tile = new FrameLayout(activity);
    tile.setFocusable(true);
    tile.setFocusableInTouchMode(true);
    tile.setClickable(true);
    tile.setClipChildren(false);
    tile.setClipToPadding(false);
    try { tile.setElevation(2f * d); } catch (Throwable ignored) {}

    // fundo em gradiente por categoria
    View dim = new View(activity);
    dim.setFocusable(false);
    dim.setBackground(shortcutGradient(iconPath, d));
    tile.addView(dim, new FrameLayout.LayoutParams(-1, -1));

    // Conteúdo centralizado: ícone + título + subtítulo curto
    int padH = dp(d, 12);
    int padV = shortcutPadV(activity, d);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setFocusable(false);
    content.setClipChildren(false);
    content.setPadding(padH, padV, padH, padV);

    final ImageView icon = new ImageView(activity);
    icon.setFocusable(false);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    applyShortcutIcon(icon, iconPath, d);
    int iconPx = shortcutIconPx(activity, d);
    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(iconPx, iconPx);
    ilp.gravity = Gravity.CENTER_HORIZONTAL;
    content.addView(icon, ilp);

    final TextView label = new TextView(activity);
    // Uppercasing with Locale.ROOT makes the displayed text independent of the device locale.
    label.setText(title == null ? "" : title.toUpperCase(Locale.ROOT));
    label.setTextColor(0xFFFFFFFF);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, shortcutTitleSp(activity));
    label.setGravity(Gravity.CENTER);
    label.setMaxLines(2);
    label.setFocusable(false);
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    llp.topMargin = dp(d, 8);
    content.addView(label, llp);

    // The subtitle view is added only when the text is not empty.
    if (subtitle != null && !subtitle.isEmpty()) {
      TextView sub = new TextView(activity);
      sub.setText(subtitle);
      sub.setTextColor(0xCCE4EBFF);
      sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, shortcutSubSp(activity));
      sub.setGravity(Gravity.CENTER);
      sub.setMaxLines(2);
      sub.setFocusable(false);
      LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      slp.topMargin = dp(d, 3);
      content.addView(sub, slp);
    }
    tile.addView(content, new FrameLayout.LayoutParams(-1, -1));

    // anel de foco
    final View ring = new View(activity);
    ring.setFocusable(false);
    ring.setVisibility(View.GONE);
    ring.setBackground(com.zendavex.br.inject.FocusTheme.border(d, dp(d, 16)));
    tile.addView(ring, new FrameLayout.LayoutParams(-1, -1));

    tile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(final View v, final boolean hasFocus) {
        ring.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        // The label turns the FOCUS blue while the tile is focused and returns to white otherwise.
        label.setTextColor(hasFocus ? FOCUS : 0xFFFFFFFF);
        try {
          v.setScaleX(1f);
          v.setScaleY(1f);
          icon.setScaleX(1f);
          icon.setScaleY(1f);
          v.setElevation(0f);
        } catch (Throwable ignored) {}
      }
    });
    tile.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        if (isOpenGrace()) return;
        // onTile receives the original title argument, not the uppercased text, and matches it
        // after lowercasing.
        onTile(activity, title);
      }
    });
    tile.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if (isEnter(keyCode)) {
          if (event.getAction() == KeyEvent.ACTION_UP) return true;
          if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
          if (isOpenGrace()) return true;
          onTile(activity, title);
          return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Up tries the id set by wireGridFocus first, looked up in the decor view, then the Play
        // button, then the header tab. It returns false only if all three fail.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
          try {
            int upId = v.getNextFocusUpId();
            if (upId != View.NO_ID) {
              View up = activity.getWindow().getDecorView().findViewById(upId);
              if (up != null && up.requestFocus()) return true;
            }
          } catch (Throwable ignored) {}
          View destaque = heroPlayBtn;
          if (destaque != null && destaque.requestFocus()) return true;
          return focusHeaderTab(activity);
        }
        return false;
      }
    });
    return tile;
  }

  /**
   * The first substring match wins, so order matters: a key containing "genero" never reaches
   * later cases. Every stop has partial alpha so the background shows through. The stroke is at
   * least 1 px.
   */
  private static GradientDrawable shortcutGradient(final String iconPath, float d) {
    String p = iconPath == null ? "" : iconPath.toLowerCase(Locale.ROOT);
    int c0;
    int c1;
    int c2;
    if (p.contains("genero")) {
      c0 = 0xCC2A3FE0; c1 = 0xB04A2BD4; c2 = 0x99142878;
    } else if (p.contains("lancamento") || p.contains("noar")) {
      c0 = 0xCC1A6AE8; c1 = 0xB02E4AD8; c2 = 0x99183890;
    } else if (p.contains("cinema")) {
      c0 = 0xCC3A32D8; c1 = 0xB05A3AE0; c2 = 0x99204898;
    } else if (p.contains("top")) {
      c0 = 0xCC3A32D8; c1 = 0xB06A3AD8; c2 = 0x992050A0;
    } else if (p.contains("todos")) {
      c0 = 0xCC2458D0; c1 = 0xB03478E0; c2 = 0x991E48A8;
    } else { // nacional e demais
      c0 = 0xCC2A4AD0; c1 = 0xB04636D4; c2 = 0x99183080;
    }
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { c0, c1, c2 });
    g.setCornerRadius(dp(d, 16));
    // stroke fino
    g.setStroke(Math.max(1, dp(d, 1)), 0x66C9D8FF);
    return g;
  }

  private static void applyShortcutIcon(final ImageView icon, final String iconPath, float d) {
    if (icon == null) return;
    try {
      final int size = Math.max(1, Math.round(48f * d));
      final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      final android.graphics.Canvas c = new android.graphics.Canvas(bmp);
      final android.graphics.Paint ip = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
      ip.setStyle(android.graphics.Paint.Style.FILL);
      String p = iconPath == null ? "" : iconPath.toLowerCase(Locale.ROOT);
      if (p.contains("genero")) {
        // grade 2x2 de quadrados arredondados
        float g = size * 0.06f;
        float cell = size * 0.34f;
        float x0 = size * 0.12f;
        int[] colors = new int[] { 0xFF7EE7FF, 0xFFB388FF, 0xFFB388FF, 0xFF7EE7FF };
        int k = 0;
        for (int row = 0; row < 2; row++) {
          for (int col = 0; col < 2; col++) {
            ip.setColor(colors[k++]);
            float left = x0 + col * (cell + g);
            float top = x0 + row * (cell + g);
            c.drawRoundRect(new android.graphics.RectF(left, top, left + cell, top + cell), g, g, ip);
          }
        }
      } else if (p.contains("lancamento") || p.contains("noar")) {
        // A light box body with a dark inset, a cyan angled top, two dark slots and a purple star.
        // The star alternates ten vertices between outer and inner radius every 36°, starting at
        // -90° so the first point faces up.
        ip.setColor(0xFFF4F7FF);
        android.graphics.Path cora = new android.graphics.Path();
        float tpLanc = size * 0.16f, mdLanc = size * 0.40f, enLanc = size * 0.78f, basLanc = size * 0.86f;
        cora.moveTo(tpLanc, mdLanc);
        cora.lineTo(enLanc, mdLanc);
        cora.lineTo(enLanc, basLanc);
        cora.lineTo(tpLanc, basLanc);
        cora.close();
        c.drawPath(cora, ip);
        ip.setColor(0xFF1A2040);
        c.drawRect(size * 0.22f, size * 0.48f, size * 0.72f, enLanc, ip);
        ip.setColor(0xFF7EE7FF);
        android.graphics.Path tampa = new android.graphics.Path();
        tampa.moveTo(tpLanc, mdLanc);
        tampa.lineTo(size * 0.36f, tpLanc);
        tampa.lineTo(size * 0.70f, tpLanc);
        tampa.lineTo(size * 0.50f, mdLanc);
        tampa.close();
        c.drawPath(tampa, ip);
        ip.setColor(0xFF1A2040);
        c.drawRect(size * 0.28f, size * 0.22f, size * 0.34f, size * 0.34f, ip);
        c.drawRect(size * 0.42f, size * 0.22f, size * 0.48f, size * 0.34f, ip);
        ip.setColor(0xFFB388FF);
        android.graphics.Path estrela = new android.graphics.Path();
        float cxE = enLanc, cyE = size * 0.28f, outE = size * 0.14f, inE = size * 0.06f;
        for (int i = 0; i < 10; i++) {
          double ang = Math.toRadians(-90 + i * 36);
          float rr = (i % 2 == 0) ? outE : inE;
          float px = cxE + (float) Math.cos(ang) * rr;
          float py = cyE + (float) Math.sin(ang) * rr;
          if (i == 0) estrela.moveTo(px, py); else estrela.lineTo(px, py);
        }
        estrela.close();
        c.drawPath(estrela, ip);
      } else if (p.contains("cinema")) {
        // A cyan rounded screen with a dark inset, a light triangle inside, and a purple bar
        // below.
        ip.setColor(0xFF7EE7FF);
        android.graphics.RectF tela = new android.graphics.RectF(size * 0.10f, size * 0.22f, size * 0.90f, size * 0.70f);
        c.drawRoundRect(tela, size * 0.06f, size * 0.06f, ip);
        ip.setColor(0xFF12182E);
        android.graphics.RectF moldura = new android.graphics.RectF(size * 0.16f, size * 0.28f, size * 0.84f, size * 0.64f);
        c.drawRoundRect(moldura, size * 0.04f, size * 0.04f, ip);
        ip.setColor(0xFFF4F7FF);
        android.graphics.Path p8 = new android.graphics.Path();
        float x1 = size * 0.42f;
        p8.moveTo(x1, size * 0.36f);
        p8.lineTo(size * 0.66f, size * 0.46f);
        p8.lineTo(x1, size * 0.56f);
        p8.close();
        c.drawPath(p8, ip);
        ip.setColor(0xFFB388FF);
        android.graphics.RectF eixo = new android.graphics.RectF(size * 0.28f, size * 0.74f, size * 0.72f, size * 0.84f);
        c.drawRoundRect(eixo, size * 0.04f, size * 0.04f, ip);
      } else if (p.contains("todos") || p.contains("top")) {
        // A 3x2 grid of 0.22 by 0.28 cells with a 0.06 gap from origin (0.12, 0.16). It ends at
        // 0.90 across and 0.78 down.
        float g = size * 0.06f;
        float bw = size * 0.22f;
        float bh = size * 0.28f;
        float x0 = size * 0.12f;
        float y0 = size * 0.16f;
        int[] colors = new int[] {
            0xFF7EE7FF, 0xFFB388FF, 0xFFF4F7FF,
            0xFFB388FF, 0xFF7EE7FF, 0xFFF4F7FF
        };
        int k = 0;
        for (int row = 0; row < 2; row++) {
          for (int col = 0; col < 3; col++) {
            ip.setColor(colors[k++]);
            android.graphics.RectF cell = new android.graphics.RectF(
                x0 + col * (bw + g), y0 + row * (bh + g),
                x0 + col * (bw + g) + bw, y0 + row * (bh + g) + bh);
            c.drawRoundRect(cell, size * 0.04f, size * 0.04f, ip);
          }
        }
      } else if (p.contains("nacional")) {
        // A green circle of radius 0.36 with a yellow diamond whose points lie 0.28 from the
        // center.
        ip.setColor(0xFF66BB6A);
        float ci = size * 0.5f;
        float rr = size * 0.36f;
        c.drawCircle(ci, ci, rr, ip);
        ip.setColor(0xFFFFEE58);
        android.graphics.Path l = new android.graphics.Path();
        l.moveTo(ci, size * 0.22f);
        l.lineTo(size * 0.78f, ci);
        l.lineTo(ci, size * 0.78f);
        l.lineTo(size * 0.22f, ci);
        l.close();
        c.drawPath(l, ip);
      } else {
        // The fallback for any key not matched above: a single rounded square covering 0.20 to
        // 0.80.
        ip.setColor(0xFF90CAF9);
        android.graphics.RectF quad = new android.graphics.RectF(size * 0.20f, size * 0.20f, size * 0.80f, size * 0.80f);
        c.drawRoundRect(quad, size * 0.10f, size * 0.10f, ip);
      }
      icon.setImageDrawable(new BitmapDrawable(icon.getResources(), bmp));
      icon.clearColorFilter();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Tries the getters in order. For each value, scans 4-character windows starting with '1' or '2'
   * and returns the first that matches 1900 to 2099; for example, "2019-05-01" gives "2019".
   * Missing or throwing getters are skipped. Because getPlot is included, a year inside the plot
   * text can be returned. The title regex is the last fallback; for example, "Name (2004)" gives
   * "2004".
   */
  private static String yearOf(Object item) {
    if (item == null) return null;
    String[] getters = new String[] { "getYear", "getReleaseDate", "getAdded", "getPlot" };
    for (String g : getters) {
      try {
        Object v = item.getClass().getMethod(g).invoke(item);
        if (v == null) continue;
        String s = String.valueOf(v).trim();
        if (s.length() >= 4) {
          for (int i = 0; i <= s.length() - 4; i++) {
            char c = s.charAt(i);
            if (c == '1' || c == '2') {
              String y = s.substring(i, i + 4);
              if (y.matches("19\\d\\d|20\\d\\d")) return y;
            }
          }
        }
      } catch (Throwable ignored) {
      }
    }
    try {
      String title = VodCatalogController.titleOf(item);
      if (title != null) {
        Matcher m = Pattern.compile("(19\\d{2}|20\\d{2})").matcher(title);
        if (m.find()) return m.group(1);
      }
    } catch (Throwable ignored) {}
    return null;
  }

  private static void onTile(Activity activity, String title) {
    if (activity == null) return;
    String key = title == null ? "" : title.toLowerCase(Locale.ROOT);
    String mode = "todos";
    if (key.contains("todos")) mode = "todos";
    else if (key.contains("gênero") || key.contains("genero")) mode = "genero";
    else if (key.contains("lançamento") || key.contains("lancamento") || key.contains("no ar")) mode = "lancamentos";
    else if (key.contains("cinema")) mode = "cinema";
    else if (key.contains("em alta") || key.contains("top")) mode = "top";
    else if (key.contains("nacional")) mode = "nacional";
    hide();
    try { VodCatalogController.enterClassicBrowse(activity, moviesMode, mode); }
    catch (Throwable t) { android.util.Log.w("XPlayVodHub", "onTile " + mode, t); }
  }

  /**
   * Clamps the index so a shortened list cannot cause an out-of-range read. Passes !moviesMode as
   * the third argument, so it is true in series mode.
   */
  private static void openFeatured(final Activity activity) {
    if (featuredItems.isEmpty()) return;
    int idx = Math.max(0, Math.min(featuredIdx, featuredItems.size() - 1));
    hide();
    VodCatalogController.openCatalogItem(activity, featuredItems.get(idx), !moviesMode);
  }

  /**
   * Adding the size keeps the result non-negative for dir -1; for example, index 0 with 5 items
   * gives (0-1+5)%5 = 4. Needs at least two items. The side posters are repainted because they
   * exclude the current featured item.
   */
  private static void nextFeatured(final Activity activity, int dir) {
    if (featuredItems.size() < 2) return;
    featuredIdx = (featuredIdx + dir + featuredItems.size()) % featuredItems.size();
    paintFeatured(activity);
    refreshSidePosters(activity);
    rebuildDots(activity, activity.getResources().getDisplayMetrics().density);
  }

  /**
   * An empty list clears the cover, the blur image and background, and the texts. Otherwise the
   * backdrop URL and the poster URL are both passed to loadHubFeaturedInto, and the next item is
   * prefetched.
   */
  private static void paintFeatured(Activity activity) {
    if (featuredCover == null) return;
    if (featuredItems.isEmpty()) {
      try { featuredCover.setImageDrawable(null); } catch (Throwable ignored) {}
      if (featuredBlur != null) {
        featuredBlur.setImageDrawable(null);
        featuredBlur.setBackgroundColor(0x00000000);
      }
      bindHeroTexts(null);
      return;
    }
    final int idx = Math.max(0, Math.min(featuredIdx, featuredItems.size() - 1));
    final Object item = featuredItems.get(idx);
    final String posterUrl = VodCatalogController.posterUrlOf(activity, item);
    final String backdropUrl = featuredImageUrl(activity, item);

    featuredCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
    featuredCover.setAdjustViewBounds(false);
    VodCatalogController.loadHubFeaturedInto(featuredCover, backdropUrl, posterUrl);
    bindHeroTexts(item);
    prefetchNext(activity, idx);
  }

  /**
   * A null item empties all three texts. Each view is checked for null, so this is safe to call
   * after hide().
   */
  private static void bindHeroTexts(final Object item) {
    if (featuredTitle != null) featuredTitle.setText(item == null ? "" : VodCatalogController.titleOf(item));
    if (featuredMeta != null) featuredMeta.setText(item == null ? "" : metaLine(item));
    if (featuredDesc != null) featuredDesc.setText(item != null ? plotOf(item) : "");
  }

  /**
   * The next index wraps; for example, from 4 of 5 items it goes to 0. Needs at least two items
   * and a prefetch view.
   */
  private static void prefetchNext(final Activity activity, final int fromIdx) {
    if (prefetchCover == null || featuredItems.size() < 2 || activity == null) return;
    int nextIdx = (fromIdx + 1) % featuredItems.size();
    try {
      String url = VodCatalogController.posterUrlOf(activity, featuredItems.get(nextIdx));
      VodCatalogController.loadHubSideInto(prefetchCover, url);
    } catch (Throwable ignored) {}
  }

  /**
   * N-ésimo item do catálogo que não repete o destaque atual nem o item aceito logo antes.
   */
  private static Object posterBeside(List<Object> peek, int sideIndex) {
    // Skips the current featured item and any item equal to the one accepted just before it, then
    // returns the sideIndex-th survivor. For example, with catalog [A, B, B, C] and A featured,
    // side 0 is B, the second B is skipped, and side 1 is C. Only adjacent duplicates are removed.
    if (peek == null || peek.isEmpty() || sideIndex < 0) return null;
    Object featured = featuredItems.isEmpty() ? null
        : featuredItems.get(Math.max(0, Math.min(featuredIdx, featuredItems.size() - 1)));
    int foundSide = -1;
    Object prev = null;
    for (int i = 0; i < peek.size(); i++) {
      Object it = peek.get(i);
      if (sameCatalogItem(it, featured)) continue;
      if (sameCatalogItem(it, prev)) continue;
      foundSide++;
      if (foundSide == sideIndex) return it;
      prev = it;
    }
    return null;
  }

  /**
   * Equal when they are the same reference, or when both return the same non-zero getStreamId. An
   * id of 0 never matches another object. Any reflection failure, including a null result being
   * unboxed, counts as not equal.
   */
  private static boolean sameCatalogItem(Object a, Object b) {
    if (a == null || b == null) return false;
    if (a == b) return true;
    try {
      int ida = (Integer) a.getClass().getMethod("getStreamId").invoke(a);
      int idb = (Integer) b.getClass().getMethod("getStreamId").invoke(b);
      return ida != 0 && ida == idb;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Repainta os 2 painéis laterais (título/meta/poster). */
  private static void refreshSidePosters(Activity activity) {
    // Updates the existing cards in place instead of rebuilding them, so focus is kept. It relies
    // on buildTallPoster's child layout: the first ImageView is the art, and a LinearLayout child
    // holds the title then the meta. A null item clears the art and texts.
    if (activity == null || hubRoot == null) return;
    List<Object> peek = VodCatalogController.peekCatalogItems(moviesMode);
    for (int col = 0; col < 2; col++) {
      Object item = posterBeside(peek, col);
      if (col < sideItems.length) sideItems[col] = item;
      View card = findGridCard(col);
      if (!(card instanceof ViewGroup)) continue;
      ViewGroup vg = (ViewGroup) card;
      View firstChild = null;
      TextView title = null;
      TextView meta = null;
      ImageView cover = null;
      // varre filhos: card lateral tem (ImageView, scrim, textCol, anel)
      for (int i = 0; i < vg.getChildCount(); i++) {
        View ch = vg.getChildAt(i);
        if (firstChild == null && ch instanceof ImageView) firstChild = ch;
        if (ch instanceof LinearLayout) {
          LinearLayout lin = (LinearLayout) ch;
          // textCol é o LinearLayout que contém title (TextView) e meta (TextView)
          if (lin.getChildCount() > 0 && lin.getChildAt(0) instanceof TextView) title = (TextView) lin.getChildAt(0);
          if (lin.getChildCount() > 1 && lin.getChildAt(1) instanceof TextView) meta = (TextView) lin.getChildAt(1);
        }
      }
      cover = (ImageView) firstChild;
      if (title != null) title.setText(item == null ? "" : VodCatalogController.titleOf(item));
      if (meta != null) meta.setText(item == null ? "" : metaLine(item));
      if (cover == null) continue;
      if (item == null) {
        try { cover.setImageDrawable(null); } catch (Throwable ignored) {}
        continue;
      }
      String posterUrl = VodCatalogController.posterUrlOf(activity, item);
      VodCatalogController.loadHubSideInto(cover, posterUrl);
    }
  }

  private static Object sideItem(List<Object> peek, int offset) {
    if (peek == null || peek.isEmpty() || offset < 0) return null;
    return peek.get(offset % peek.size());
  }

  /**
   * Joins year, genre (or the category name when the genre is empty) and rating with bullet
   * separators, skipping empty parts. For example, year "2019", no genre, category "Ação" and
   * rating "7.5" give "2019   •   Ação   •   7.5". Returns "" when all parts are empty.
   */
  static String metaLine(Object item) {
    if (item == null) return "";
    String year = yearOf(item);
    String genre = readStr(item, "getGenre");
    if (genre.isEmpty()) genre = readStr(item, "getCategoryName");
    String rating = readStr(item, "getRating");
    StringBuilder sb = new StringBuilder();
    if (year != null && !year.isEmpty()) sb.append(year);
    if (!genre.isEmpty()) {
      if (sb.length() > 0) sb.append("   •   ");
      sb.append(genre);
    }
    if (!rating.isEmpty()) {
      if (sb.length() > 0) sb.append("   •   ");
      sb.append(rating);
    }
    return sb.toString();
  }

  /**
   * Returns the first non-empty value among getPlot, getDescription and getOverview, or "" when
   * none exists.
   */
  static String plotOf(Object item) {
    String plot = readStr(item, "getPlot");
    if (plot.isEmpty()) plot = readStr(item, "getDescription");
    if (plot.isEmpty()) plot = readStr(item, "getOverview");
    return plot;
  }

  /**
   * Trims the value and treats the literal text "null" in any case as empty. A missing getter or
   * any invocation failure also gives "".
   */
  private static String readStr(Object item, String getter) {
    if (item == null || getter == null) return "";
    try {
      Object v = item.getClass().getMethod(getter).invoke(item);
      if (v == null) return "";
      String s = String.valueOf(v).trim();
      return s.isEmpty() || "null".equalsIgnoreCase(s) ? "" : s;
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * No destaque preferimos o backdrop/capa-grande (paisagem) — não o poster da lista.
   * Resolve via campos do item primeiro; só se nada vier é que usamos o poster como fallback.
   */
  static String featuredImageUrl(Activity activity, Object item) {
    // Tries the getters in order. A value is skipped if it is blank, the text "null", fails
    // normalization, or equals the poster URL. Every getter name in the list contains one of the
    // wide keywords, so the first value that passes those checks is returned. If none passes, the
    // poster URL is used.
    if (item == null) return null;
    String poster = VodCatalogController.posterUrlOf(activity, item);
    String[] fields = { "getBackdrop", "getBackdropPath", "getCoverBig", "getMovieImage" };
    for (String f : fields) {
      try {
        Object v = item.getClass().getMethod(f).invoke(item);
        if (v == null) continue;
        String u = String.valueOf(v).trim();
        if (u.isEmpty() || "null".equalsIgnoreCase(u)) continue;
        String n = VodCatalogController.normalizePosterUrl(u);
        if (n == null && (u.startsWith("http://") || u.startsWith("https://") || u.startsWith("//"))) {
          n = VodCatalogController.normalizePosterUrl(u);
        }
        if (n == null || n.isEmpty() || (poster != null && n.equals(poster))) continue;
        // Favorece explicitamente campos largos; evita poster da lista.
        String nl = n.toLowerCase(Locale.ROOT);
        boolean wide = nl.contains("backdrop") || nl.contains("w1280") || nl.contains("w1920")
            || nl.contains("original") || nl.contains("fanart") || nl.contains("cover")
            || f.toLowerCase(Locale.ROOT).contains("backdrop") || f.toLowerCase(Locale.ROOT).contains("coverbig")
            || f.toLowerCase(Locale.ROOT).contains("movieimage");
        if (wide) return n;
      } catch (Throwable ignored) {}
    }
    // Sem imagem larga: o poster serve de fallback.
    return poster;
  }

  /**
   * Builds one dot per featured item, and always at least one. The active dot is 16 dp wide and
   * the others 7 dp; for example, five items with featuredIdx 2 make the third dot wide. All dots
   * are rebuilt on every call.
   */
  private static void rebuildDots(Activity activity, float d) {
    if (featuredDots == null) return;
    featuredDots.removeAllViews();
    int n = Math.max(1, featuredItems.size());
    for (int i = 0; i < n; i++) {
      View dot = new View(activity);
      boolean active = (i == featuredIdx);
      GradientDrawable g = new GradientDrawable();
      g.setCornerRadius(dp(d, 8));
      g.setColor(active ? FOCUS : 0x66FFFFFF);
      dot.setBackground(g);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(d, active ? 16 : 7), dp(d, 7));
      lp.leftMargin = dp(d, 3);
      lp.rightMargin = dp(d, 3);
      featuredDots.addView(dot, lp);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Carrossel automático
  // ------------------------------------------------------------------------------------------

  private static void startCarousel(final Activity activity) {
    // Cancels any earlier runnable first, so repeated show() calls do not stack tickers. There is
    // no rotation on constrained devices, in the user's performance mode, or with fewer than two
    // items. Each tick advances one item and posts itself again after 6 s. It stops posting once
    // the hub is hidden or the activity is finishing.
    stopCarousel();
    // Sem carrossel em aparelhos limitados ou no modo de desempenho do usuário.
    try {
      if (UiPerfMode.isConstrained() || UiPerfMode.isUserPerfMode()) return;
    } catch (Throwable ignored) {}
    if (featuredItems.size() < 2) return;
    carouselRunnable = new Runnable() {
      @Override public void run() {
        if (!isShowing() || activity.isFinishing()) return;
        if (featuredItems.size() > 1) nextFeatured(activity, 1);
        MAIN.postDelayed(this, 6000);
      }
    };
    MAIN.postDelayed(carouselRunnable, 6000);
  }

  /**
   * Removes the pending tick and clears the field so a later startCarousel starts a new chain.
   */
  private static void stopCarousel() {
    if (carouselRunnable != null) {
      MAIN.removeCallbacks(carouselRunnable);
      carouselRunnable = null;
    }
  }

  /**
   * Points Up from the first focusable element, the Info button and both side cards to the section
   * tab, and points Down from the tab to that first element. If the tab is missing or not VISIBLE,
   * nothing changes. Called from show() and bindContent, so new views are linked again after each
   * rebuild.
   */
  private static void wireFocusToHeader(final Activity activity) {
    if (activity == null || hubRoot == null) return;
    try {
      View tab = findHeaderTab(activity);
      if (tab == null) return;
      ensureId(tab);
      // firstFocusable may return a tile here when the Play button is not focusable, and the tab
      // then leads Down to that tile.
      View cta = firstFocusable();
      if (cta != null) {
        ensureId(cta);
        cta.setNextFocusUpId(tab.getId());
        tab.setNextFocusDownId(cta.getId());
      }
      if (heroInfoBtn != null) {
        ensureId(heroInfoBtn);
        heroInfoBtn.setNextFocusUpId(tab.getId());
      }
      View g0 = findGridCard(0);
      View g1 = findGridCard(1);
      // Cards laterais: D-pad Up vai para a aba do menu.
      if (g0 != null) {
        ensureId(g0);
        g0.setNextFocusUpId(tab.getId());
      }
      if (g1 != null) {
        ensureId(g1);
        g1.setNextFocusUpId(tab.getId());
      }
    } catch (Throwable ignored) {}
  }

  private static boolean focusHeaderTab(final Activity activity) {
    View tab = findHeaderTab(activity);
    if (tab == null) return false;
    try { return tab.requestFocus(); } catch (Throwable ignored) { return false; }
  }

  /**
   * Searches the whole decor view for the tab tag that matches the current mode. A tab that exists
   * but is not VISIBLE is treated as absent.
   */
  private static View findHeaderTab(final Activity activity) {
    if (activity == null) return null;
    try {
      View tab = activity.getWindow().getDecorView().findViewWithTag(
          moviesMode ? "xplay_btn_filmes" : "xplay_btn_series");
      return tab != null && tab.getVisibility() == View.VISIBLE ? tab : null;
    } catch (Throwable ignored) {}
    return null;
  }

  // ------------------------------------------------------------------------------------------
  // Helpers visuais
  // ------------------------------------------------------------------------------------------

  private static void applyFeaturedFrame(View v, float d) {
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(d, 14));
    bg.setColor(0x00000000);
    bg.setStroke(dp(d, 1), 0x332E6BFF);
    v.setBackground(bg);
  }

  private static void applyCardBg(View v, float d, int radiusDp, boolean focused) {
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(d, radiusDp));
    bg.setColor(PANEL);
    bg.setStroke(dp(d, focused ? 3 : 1), focused ? FOCUS : 0x332E6BFF);
    v.setBackground(bg);
  }

  /**
   * The radius is converted from dp to px once. The outline is computed from the view's size each
   * time it is queried, so it follows resizes. Failures are ignored and the view is left
   * unclipped.
   */
  static void clipRound(final View v, float d, final int radiusDp) {
    try {
      v.setClipToOutline(true);
      final float r = radiusDp * d;
      v.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
        }
      });
    } catch (Throwable ignored) {
    }
  }

  /**
   * Depth-first search in child order. A focusable VISIBLE parent is returned before any of its
   * children.
   */
  private static View findFirstFocusable(View root) {
    if (root == null) return null;
    if (root.isFocusable() && root.getVisibility() == View.VISIBLE) return root;
    if (root instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) root;
      for (int i = 0; i < vg.getChildCount(); i++) {
        View c = findFirstFocusable(vg.getChildAt(i));
        if (c != null) return c;
      }
    }
    return null;
  }

  /**
   * Rounds to the nearest pixel; for example, 14 dp at density 1.5 gives 21 px.
   */
  private static int dp(float d, int v) {
    return Math.round(v * d);
  }
}
