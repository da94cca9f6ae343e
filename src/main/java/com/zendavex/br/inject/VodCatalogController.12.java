package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;

public final class VodCatalogController {

    /** Relogio injetado no header, para atualizar o texto conforme a hora muda. */
    private static WeakReference<TextView> headerClockRef;
    /** Runnable atual do ticker do relogio; removido antes de agendar outro. */
    private static java.lang.Runnable headerClockTick;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Aplica o estilo + padding do relogio do header. */
    private static void styleHeaderClock(TextView tv, float density) {
        if (tv == null) return;
        tv.setTextColor(0xFF60A5FA);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        tv.setMaxLines(1);
        try { tv.setEllipsize(null); } catch (Throwable ignored) {}
        try { tv.setIncludeFontPadding(false); } catch (Throwable ignored) {}
        try { tv.setContentDescription("Horário"); } catch (Throwable ignored) {}
        // Largura minima para caber "23:56".
        int min = Math.round(56 * density);
        try { tv.setMinWidth(min); } catch (Throwable ignored) {}
        int padH = Math.round(6 * density);
        int padV = Math.round(4 * density);
        // Left padding is 6dp and the other sides 4dp. At density 2.0 that is 12px left and 8px
        // elsewhere.
        tv.setPadding(padH, padV, padV, padV);
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tv.setLayoutParams(lp);
        }
    }

    /** Atualiza o texto do relogio do header com a hora atual (America/Sao_Paulo). */
    private static void updateHeaderClockText(TextView tv) {
        if (tv == null) return;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
            // The zone is fixed to America/Sao_Paulo regardless of the device setting. If that
            // fails, the fallback below formats in the device's default zone.
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("America/Sao_Paulo"));
            tv.setText(sdf.format(new java.util.Date()));
        } catch (Throwable t) {
            try { tv.setText(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date())); } catch (Throwable ignored) {}
        }
    }

    /** Ticker que atualiza o texto do relogio a cada 20s enquanto ele estiver na tela. */
    private static void startHeaderClockTicker() {
        // Only one tick chain exists at a time: the previous runnable is removed before a new one
        // is posted.
        if (headerClockTick != null) MAIN.removeCallbacks(headerClockTick);
        headerClockTick = new java.lang.Runnable() {
            @Override public void run() {
                TextView tv = headerClockRef != null ? headerClockRef.get() : null;
                // The chain stops for good once the clock is collected or detached, and nothing
                // here restarts it. The first update comes 20s after start, so the text can lag
                // the real minute by up to 20s.
                if (tv == null || tv.getParent() == null) return;
                updateHeaderClockText(tv);
                MAIN.postDelayed(this, 20_000);
            }
        };
        MAIN.postDelayed(headerClockTick, 20_000);
    }

    private static void hookProfileButton(Activity activity) {
        final View profile = findByName(activity, "btnAccount");
        if (profile == null) return;
        profile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Se o hub de perfil falhar, cai no menu lateral.
                try {
                    // Any throwable from the profile hub falls back to the side menu, so the
                    // button always does something.
                    ProfileHubController.show(activity);
                } catch (Throwable t) {
                    openProfileMenu(activity);
                }
            }
        });
    }

    private static void installSearchAndFilterButtons(Activity activity) {
        if (activity == null) return;
        // This hides btnReload and detaches the search and filter icons, and installs nothing.
        // Once detached, findViewWithTag no longer finds them, so installEndIconButton would build
        // new ones.
        hideHeaderSearchButton(activity);
        removeEndIcon(activity, "xplay_btn_search");
        removeEndIcon(activity, "xplay_btn_filter");
    }

    private static void removeEndIcon(Activity activity, String tag) {
        if (activity == null || tag == null) return;
        View v = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (v == null) return;
        v.setVisibility(View.GONE);
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);
        v.setClickable(false);
        v.setOnClickListener(null);
        v.setOnKeyListener(null);
        try {
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        } catch (Throwable ignored) {}
    }

    private static void installEndIconButton(final Activity activity, final String tag, final String glyph, final String desc, View.OnClickListener click) {
        // An existing tagged view is reused and re-enabled with the new listener, so repeated
        // calls never add a duplicate.
        View existing = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (existing != null) {
            existing.setVisibility(View.VISIBLE);
            existing.setFocusable(true);
            existing.setClickable(true);
            existing.setOnClickListener(click);
            try { existing.setContentDescription(desc); } catch (Throwable ignored) {}
            return;
        }
        final View profile = findByName(activity, "btnAccount");
        if (profile == null || !(profile.getParent() instanceof ViewGroup)) return;

        ViewGroup parent = (ViewGroup) profile.getParent();
        final float density = activity.getResources().getDisplayMetrics().density;
        TextView icon = new TextView(activity);
        icon.setTag(tag);
        icon.setGravity(Gravity.CENTER);
        icon.setFocusable(true);
        icon.setFocusableInTouchMode(true);
        icon.setClickable(true);
        icon.setText("");
        try { icon.setContentDescription(desc); } catch (Throwable ignored) {}
        try { icon.setIncludeFontPadding(false); } catch (Throwable ignored) {}
        icon.setMinWidth(0);
        icon.setMinimumHeight(0);
        int padH = Math.round(10 * density);
        // At density 1.5, 10dp rounds to 15px and 1dp rounds to 2px.
        int padV = Math.round(1 * density);
        icon.setPadding(padH, padV, padH, padV);
        icon.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMarginStart(Math.round(4 * density));
        lp.setMarginEnd(Math.round(2 * density));
        lp.gravity = Gravity.CENTER_VERTICAL;

        // Entra antes do perfil (ou do historico); o filtro fica logo apos a pesquisa.
        int insertAt = parent.indexOfChild(profile);
        View history = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_history");
        if (history != null && history.getParent() == parent) insertAt = parent.indexOfChild(history);
        if ("xplay_btn_filter".equals(tag)) {
            View search = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_search");
            if (search != null && search.getParent() == parent) insertAt = parent.indexOfChild(search) + 1;
        }
        // indexOfChild returns -1 when the view is not a child, in which case the icon is appended
        // at the end.
        if (insertAt < 0) {
            parent.addView(icon, lp);
        } else {
            parent.addView(icon, insertAt, lp);
        }
        // The header style is reapplied after insertion so the new icon matches the other header
        // buttons. Failures are ignored.
        try {
            HeaderNavStyle.apply(activity);
        } catch (Throwable ignored) {}
    }

    private static void hideHeaderSearchButton(Activity activity) {
        View search = findByName(activity, "btnReload");
        if (search == null) return;
        search.setVisibility(View.GONE);
        search.setFocusable(false);
        search.setFocusableInTouchMode(false);
        search.setClickable(false);
        search.setOnClickListener(null);
        search.setOnKeyListener(null);
        search.setOnFocusChangeListener(null);
    }

    /**
     * Botao de historico no header: reaproveita o botao ja existente ou,
     * como fallback, cria um novo ao lado do perfil.
     */
    private static void installHistoryButton(final Activity activity) {
        if (activity == null) return;
        final View.OnClickListener open = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Failures opening history are logged, not rethrown, so the click never crashes
                // the header.
                try { WatchHistoryController.show(activity); } catch (Throwable t) { android.util.Log.w("XPlayVod", "history", t); }
            }
        };
        View inline = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_history");
        if (inline != null) {
            inline.setVisibility(View.VISIBLE);
            inline.setFocusable(true);
            inline.setClickable(true);
            inline.setOnClickListener(open);
            if (inline instanceof TextView) WatchHistoryController.applyClockIcon((TextView) inline, activity.getResources().getDisplayMetrics().density);
            try { HeaderNavStyle.apply(activity); } catch (Throwable ignored) {}
            return;
        }

        final View profile = findByName(activity, "btnAccount");
        if (profile == null || !(profile.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) profile.getParent();
        final float density = activity.getResources().getDisplayMetrics().density;

        TextView icon = new TextView(activity);
        icon.setTag("xplay_btn_history");
        icon.setGravity(Gravity.CENTER);
        icon.setFocusable(true);
        icon.setFocusableInTouchMode(true);
        icon.setClickable(true);
        icon.setText("");
        try { icon.setIncludeFontPadding(false); } catch (Throwable ignored) {}
        icon.setMinWidth(0);
        icon.setMinimumHeight(0);
        int padH = Math.round(10 * density);
        int padV = Math.round(1 * density);
        icon.setPadding(padH, padV, padH, padV);
        WatchHistoryController.applyClockIcon(icon, density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMarginStart(Math.round(4 * density));
        lp.setMarginEnd(Math.round(2 * density));
        lp.gravity = Gravity.CENTER_VERTICAL;
        int insertAt = parent.indexOfChild(profile);
        if (insertAt < 0) {
            parent.addView(icon, lp);
        } else {
            parent.addView(icon, insertAt, lp);
        }
        // The listener is attached after insertion. The icon is already focusable, so it is
        // clickable as soon as it is added.
        icon.setOnClickListener(open);
        try { HeaderNavStyle.apply(activity); } catch (Throwable ignored) {}
    }

    private static void enlargeProfileIcon(Activity activity) {
        try { HeaderNavStyle.apply(activity); } catch (Throwable ignored) {}
    }

    /** A pesquisa abre a tela de Filmes. */
    private static void openSearch(Activity activity) {
        openFilmes(activity);
    }

    /**
     * Public entry point; it only delegates to openSearch.
     */
    public static void openSearchPublic(Activity activity) {
        openSearch(activity);
    }

    private static void disableLogoMenu(Activity activity) {
        final View logo = findByName(activity, "btnMenu");
        if (logo == null) return;
        logo.setClickable(false);
        logo.setFocusable(false);
        logo.setFocusableInTouchMode(false);
        logo.setOnClickListener(null);
        logo.setOnKeyListener(null);
        logo.setOnFocusChangeListener(null);
        // A touch listener that always returns true consumes every touch, so the logo cannot react
        // to touch even if something re-enables clicking.
        try { logo.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { return true; } }); } catch (Throwable ignored) {}
        if (logo instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) logo;
            // Blocking descendant focus and making each child unfocusable keeps D-pad navigation
            // from landing inside the logo group.
            group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                child.setFocusable(false);
                child.setClickable(false);
            }
        }
    }

    /** Momento em que o menu de perfil abriu; cliques nos 500ms seguintes sao ignorados. */
    private static volatile long profileMenuOpenedAtMs;

    public static boolean isProfileMenuOpenGrace() {
        // Before the menu has ever opened the field is 0, so this is true only during the first
        // 500ms of uptime. After each open it is true for 500ms, for example opened at 10_000
        // gives true until 10_499.
        return SystemClock.uptimeMillis() < profileMenuOpenedAtMs + 500L;
    }

    // Contador de "geracoes" do menu lateral; cada abertura do menu incrementa isso.
    private static volatile int immersiveHideGen;

    /** Abre o menu lateral pelo perfil do header e leva o foco para Minha Conta. */
    private static void openProfileMenu(final Activity activity) {
        // Both values are set before any menu work, so the grace window starts even if every open
        // attempt below fails.
        immersiveHideGen++;
        profileMenuOpenedAtMs = SystemClock.uptimeMillis();
        // Cede o overlay da tela de jogos ao menu lateral.
        try { JogosDoDiaScreen.yieldOverlayForSideMenu(activity); } catch (Throwable ignored) {}
        // Entradas injetadas no menu lateral.
        ensureMinhaContaMenuEntry(activity);
        // This must run after ensureMinhaContaMenuEntry, because it inserts itself right after
        // that entry's index. If Minha Conta is missing it goes to index 0, and a later Minha
        // Conta insert at 0 still leaves it second.
        ensureFavoriteTeamMenuEntry(activity);
        ensureNetworkProtectionMenuEntry(activity);
        try { AdultContentController.ensureMenuEntry(activity); } catch (Throwable ignored) {}

        boolean openedPreferredPanel = false;
        // 1) abre o menu lateral na secao PARENTAL.
        try {
            Class<?> actionCls = Class.forName("com.zendavex.br.ui.SideMenuAction");
            // getDeclaredMethod only sees methods declared on the activity's own class, not
            // inherited ones. If SideMenuAction, the PARENTAL constant or openSideMenu is absent,
            // the throw leaves openedPreferredPanel false and the toggleSideMenu path below runs
            // instead.
            Object parental = Enum.valueOf((Class<Enum>) actionCls, "PARENTAL");
            java.lang.reflect.Method open = activity.getClass().getDeclaredMethod("openSideMenu", actionCls);
            open.setAccessible(true);
            open.invoke(activity, parental);
            openedPreferredPanel = true;
        } catch (Throwable ignored) {}

        // 2) fallback para a estrutura antiga
        if (!openedPreferredPanel) {
            try {
                java.lang.reflect.Method toggle = activity.getClass().getDeclaredMethod("toggleSideMenu");
                toggle.setAccessible(true);
                toggle.invoke(activity);
                openedPreferredPanel = true;
            } catch (Throwable ignored) {}
        }

        // 3) fallback final: mostra o painel; o foco abaixo leva para a opcao Minha Conta.
        if (!openedPreferredPanel) {
            View sideMenu = findByName(activity, "sideAppMenu");
            if (sideMenu != null) {
                sideMenu.setVisibility(View.VISIBLE);
                sideMenu.bringToFront();
            }
        }

        try {
            // Traz o menu lateral para frente antes de focar.
            View sideMenu = findByName(activity, "sideAppMenu");
            if (sideMenu != null) {
                sideMenu.bringToFront();
                // setElevation takes pixels, so this is 24px at every density, not 24dp.
                sideMenu.setElevation(24f);
            }
        } catch (Throwable ignored) {}

        MAIN.post(new java.lang.Runnable() {
            @Override public void run() {
                // Reforca as entradas e o foco depois do layout.
                ensureMinhaContaMenuEntry(activity);
                ensureFavoriteTeamMenuEntry(activity);
                ensureNetworkProtectionMenuEntry(activity);
                try { AdultContentController.ensureMenuEntry(activity); } catch (Throwable ignored) {}
                focusProfileMenuStart(activity);
            }
        });
        // Focus is retried after the post, at 120ms and at 280ms, because focusProfileMenuStart
        // returns false while the side menu or the entry is not yet visible. Each retry is a no-op
        // beyond re-requesting focus on the same entry.
        MAIN.postDelayed(new java.lang.Runnable() {
            @Override public void run() { focusProfileMenuStart(activity); }
        }, 120);
        MAIN.postDelayed(new java.lang.Runnable() {
            @Override public void run() { focusProfileMenuStart(activity); }
        }, 280);
    }

    public static boolean focusProfileMenuStart(Activity activity) {
        if (activity == null) return false;
        try {
            View sideMenu = findByName(activity, "sideAppMenu");
            if (sideMenu == null || sideMenu.getVisibility() != View.VISIBLE) return false;

            // O foco inicial vai para Minha Conta.
            View minhaConta = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
            if (minhaConta != null && minhaConta.getVisibility() == View.VISIBLE) {
                minhaConta.setFocusable(true);
                // Not focusable in touch mode, so touch input does not steal focus onto this
                // entry.
                minhaConta.setFocusableInTouchMode(false);
                // The result of requestFocus is returned, so callers can tell whether the focus
                // actually moved.
                return minhaConta.requestFocus();
            }

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Injeta a aba "Time do Coração" no menu lateral, logo APOS "Minha Conta".
     * Idempotente: nao duplica se ja existe no rail.
     */
    private static void ensureFavoriteTeamMenuEntry(final Activity activity) {
        if (activity == null) return;
        View sideRail = findByName(activity, "sideMenuRail");
        if (!(sideRail instanceof ViewGroup)) return;
        ViewGroup rail = (ViewGroup) sideRail;
        View existing = activity.getWindow().getDecorView().findViewWithTag("xplay_fav_team_entry");
        // findViewWithTag searches the whole window. A match under another parent is detached and
        // rebuilt here, so at most one tagged entry exists and it lives in the rail.
        if (existing != null && existing.getParent() == rail) return;
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); } catch (Throwable ignored) {}
        }

        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout item = new LinearLayout(activity);
        item.setTag("xplay_fav_team_entry");
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setClickable(true);
        int pad = Math.round(8 * density);
        item.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
        base.setCornerRadius(8 * density);
        base.setColor(0x00000000);
        item.setBackground(base);

        ImageView icon = new ImageView(activity);
        // Reusa o icone da "Minha Conta"; ic_futebol como alternativa.
        try {
            // getIdentifier returns 0 when the drawable does not exist. The account icon is tried
            // first, then ic_futebol, and if both are missing the image stays empty.
            int accountIcon = activity.getResources().getIdentifier("ic_menu_account", "drawable", activity.getPackageName());
            if (accountIcon == 0) accountIcon = activity.getResources().getIdentifier("ic_futebol", "drawable", activity.getPackageName());
            if (accountIcon != 0) icon.setImageResource(accountIcon);
        } catch (Throwable ignored) {}
        icon.setColorFilter(0xFFFFFFFF);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(Math.round(18 * density), Math.round(18 * density));
        item.addView(icon, iconLp);

        TextView text = new TextView(activity);
        text.setText("Time do Coração");
        text.setTextColor(0xFFFFFFFF);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textLp.leftMargin = Math.round(10 * density);
        item.addView(text, textLp);

        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus loss a fresh transparent rounded drawable replaces the neon one,
                    // keeping the same 8dp corners as the initial background.
                    v.setBackground(FocusTheme.neonRounded(density, 8 * density));
                } else {
                    android.graphics.drawable.GradientDrawable off = new android.graphics.drawable.GradientDrawable();
                    off.setCornerRadius(8 * density);
                    off.setColor(0x00000000);
                    v.setBackground(off);
                }
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clicks within 500ms of opening the menu are dropped, so the press that opened it
                // cannot also trigger an entry that just received focus.
                if (isProfileMenuOpenGrace()) return;
                try { FavoriteTeamController.openPicker(activity); } catch (Throwable t) { Log.e("XPlayVod", "Time do Coração failed", t); }
            }
        });
        item.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The key is consumed rather than ignored during the grace window. Because
                    // ACTION_DOWN never reaches the view's default handling, the view is never
                    // pressed and the following key-up does not produce a click either.
                    if (isProfileMenuOpenGrace()) return true;
                    v.performClick();
                    return true;
                }
                return false;
            }
        });

        // Posiciona logo APOS "Minha Conta"; se ainda nao existir, fica no topo.
        int insertAt = 0;
        View minhaConta = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
        if (minhaConta != null && minhaConta.getParent() == rail) insertAt = rail.indexOfChild(minhaConta) + 1;
        try {
            // insertAt is at most childCount, because it is either 0 or Minha Conta's index plus
            // 1. If the indexed add throws, the entry is appended at the end.
            rail.addView(item, Math.min(insertAt, rail.getChildCount()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable ignored) {
            rail.addView(item);
        }
    }

    /**
     * Injeta a aba "Minha Conta" como primeira opcao do menu lateral (sideMenuRail).
     * Idempotente: nao duplica se ja existe no rail.
     */
    private static void ensureMinhaContaMenuEntry(final Activity activity) {
        if (activity == null) return;
        View sideRail = findByName(activity, "sideMenuRail");
        if (!(sideRail instanceof ViewGroup)) return;
        ViewGroup rail = (ViewGroup) sideRail;
        View existing = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
        if (existing != null && existing.getParent() == rail) return;
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); } catch (Throwable ignored) {}
        }

        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout item = new LinearLayout(activity);
        item.setTag("xplay_minha_conta_entry");
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setFocusableInTouchMode(false);
        item.setClickable(true);
        int pad = Math.round(8 * density);
        item.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
        base.setCornerRadius(8 * density);
        base.setColor(0x00000000);
        item.setBackground(base);

        ImageView icon = new ImageView(activity);
        try {
            int contaIcon = activity.getResources().getIdentifier("ic_menu_account", "drawable", activity.getPackageName());
            if (contaIcon != 0) icon.setImageResource(contaIcon);
        } catch (Throwable ignored) {}
        icon.setColorFilter(0xFFFFFFFF);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(Math.round(18 * density), Math.round(18 * density));
        item.addView(icon, iconLp);

        TextView text = new TextView(activity);
        text.setText("Minha Conta");
        text.setTextColor(0xFFFFFFFF);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textLp.leftMargin = Math.round(10 * density);
        item.addView(text, textLp);

        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackground(FocusTheme.neonRounded(density, 8 * density));
                } else {
                    android.graphics.drawable.GradientDrawable off = new android.graphics.drawable.GradientDrawable();
                    off.setCornerRadius(8 * density);
                    off.setColor(0x00000000);
                    v.setBackground(off);
                }
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isProfileMenuOpenGrace()) return;
                try {
                    // Fecha os outros paineis antes de abrir a conta.
                    FavoriteTeamController.hidePanel(activity);
                    NetworkProtectionController.hidePanel(activity);
                    AccountOverlayController.show(activity);
                } catch (Throwable t) { Log.e("XPlayVod", "Minha Conta failed", t); }
            }
        });
        item.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (isProfileMenuOpenGrace()) return true;
                    v.performClick();
                    return true;
                }
                return false;
            }
        });

        // Entra no topo do rail.
        try {
            // Index 0 keeps Minha Conta first in the rail. If the indexed add throws, it is
            // appended instead.
            rail.addView(item, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable ignored) {
            rail.addView(item);
        }
    }
}
