package com.zendavex.br.inject;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class VodCatalogController {

    private static final String TAG = "XPlayVod";

    private static final int MODE_NONE = 0;
    /** JOGOS DO DIA. */
    private static final int MODE_JOGOS = 4;

    private static volatile int catalogGen = 0;
    private static volatile boolean liveSearchActive;

    private static volatile int mode = MODE_NONE;

    private static volatile boolean episodeBrowse = false;
    private static volatile boolean sectionImmersive = false;
    private static volatile boolean liveGridFromPlayerOk = false;

    /** Versão do chrome das abas — ver {@link #applyHeaderChrome}. */
    private static final int HDR_CHROME_VER = 15;

    private static Drawable sHeaderFocusedBg;
    private static Drawable sHeaderIdleBg;
    private static float sHeaderCachedRadius = -1f;

    /** Versão com que os fundos cacheados das abas foram criados. */
    private static int sHeaderChromeVer = -1;

    private static Drawable sEndFocusedBg;
    private static Drawable sEndIdleBg;
    private static float sEndCachedRadius = -1f;

    /**
     * O "chrome" do foco das abas do topo; os ícones da direita seguem para
     * {@link #applyEndIconChrome}.
     */
    private static void applyHeaderChrome(View v, boolean focused, float radius) {
        if (v == null) return;
        try {
            v.setScaleX(1f);
            v.setScaleY(1f);
            v.setElevation(0f);
            // Clearing the state animator and outline is skipped when focus effects are disabled.
            // The outline provider is set by reflection, and any failure is ignored.
            if (!UiPerfMode.disableFocusEffects()) {
                v.setStateListAnimator(null);
                try {
                    View.class.getMethod("setOutlineProvider", ViewOutlineProvider.class)
                            .invoke(v, new Object[]{null});
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        android.content.res.Resources res = v.getResources();
        final float d = res.getDisplayMetrics().density;
        final int navPadH = Math.round(12f * d);
        final int navPadV = Math.round(3f * d);

        Object navTag = v.getTag();
        boolean isEndIcon = "xplay_btn_history".equals(navTag)
                || "xplay_btn_reconectar".equals(navTag)
                || "xplay_btn_renovacao".equals(navTag);
        if (!isEndIcon) {
            try {
                int id = v.getId();
                String pkg = v.getContext().getPackageName();
                // getIdentifier returns 0 when no btnAccount id exists. The id test is then
                // skipped and the view is styled as a tab.
                int btnAccountId = res.getIdentifier("btnAccount", "id", pkg);
                if (btnAccountId != 0 && id == btnAccountId) {
                    isEndIcon = true;
                }
            } catch (Throwable ignored) {}
        }
        if (isEndIcon) {
            applyEndIconChrome(v, focused, d);
            return;
        }

        // Padding is applied once per view. The marker stored under this tag key stops later focus
        // changes from resetting it.
        if (!Boolean.TRUE.equals(v.getTag(1489039380))) {
            try {
                v.setMinimumHeight(0);
                v.setMinimumWidth(0);
                int fittedPadH = HeaderNavStyle.fittedNavPad(v, navPadH);
                v.setPadding(fittedPadH, navPadV, fittedPadH, navPadV);
                v.setTag(1489039380, Boolean.TRUE);
            } catch (Throwable ignored) {}
        }

        // The shared backgrounds are rebuilt when the version, the radius or either drawable
        // changes. Radius uses exact float equality, and the -1f starting value forces the first
        // build.
        if (sHeaderChromeVer != HDR_CHROME_VER
                || sHeaderCachedRadius != radius
                || sHeaderFocusedBg == null
                || sHeaderIdleBg == null) {
            sHeaderChromeVer = HDR_CHROME_VER;
            sHeaderCachedRadius = radius;
            sHeaderFocusedBg = FocusTheme.barFocused(radius, d);

            GradientDrawable idle = new GradientDrawable();
            idle.setShape(GradientDrawable.RECTANGLE);
            idle.setCornerRadius(radius);
            idle.setColor(0);
            idle.setStroke(0, 0);
            sHeaderIdleBg = idle;
        }

        Object tagVer = v.getTag(1489039379);
        // A view needs fresh drawables when its version tag is missing, is not an Integer, or
        // differs from HDR_CHROME_VER. Raising HDR_CHROME_VER therefore re-skins every tab on its
        // next call.
        boolean needDrawable = !(tagVer instanceof Integer) || (Integer) tagVer != HDR_CHROME_VER;
        if (needDrawable) {
            // Each tab gets its own mutated copy, so a state change on one tab does not reach the
            // shared cached drawable or the other tabs. Without a constant state, the shared
            // instance is used as is.
            Drawable foc = sHeaderFocusedBg.getConstantState() != null
                    ? sHeaderFocusedBg.getConstantState().newDrawable().mutate()
                    : sHeaderFocusedBg;
            Drawable idle = sHeaderIdleBg.getConstantState() != null
                    ? sHeaderIdleBg.getConstantState().newDrawable().mutate()
                    : sHeaderIdleBg;
            v.setTag(1489039377, foc);
            v.setTag(1489039378, idle);
            v.setTag(1489039379, HDR_CHROME_VER);
            // The padding marker is cleared so padding is redone with the new chrome. It goes back
            // to TRUE only if the padding block finishes without throwing.
            v.setTag(1489039380, null);
            try {
                v.setMinimumHeight(0);
                v.setMinimumWidth(0);
                int fittedPadH = HeaderNavStyle.fittedNavPad(v, navPadH);
                v.setPadding(fittedPadH, navPadV, fittedPadH, navPadV);
                v.setTag(1489039380, Boolean.TRUE);
            } catch (Throwable ignored) {}
        }

        Drawable target = focused
                ? (Drawable) v.getTag(1489039377)
                : (Drawable) v.getTag(1489039378);
        // The background is replaced only when it is a different object, so repeated calls with
        // the same focus state leave the view untouched.
        if (target != null && v.getBackground() != target) {
            v.setBackground(target);
        }
        v.setSelected(false);
        v.setActivated(false);
        disableDefaultFocusHighlight(v);
    }

    /**
     * O "chrome" do foco dos ÍCONES da direita (histórico, reconectar,
     * renovação e conta).
     */
    private static void applyEndIconChrome(View v, boolean focused, float d) {
        if (v == null) return;

        android.content.Context ctx = v.getContext();
        Activity act = (ctx instanceof Activity) ? (Activity) ctx : null;
        int iconPx = HeaderNavStyle.endIconPx(act);
        int padPx = Math.round(8f * d);
        // The square box is the icon plus padding on both sides. For example, at density 2.0 with
        // endIconPx 48: pad 16, box 80, corner radius 24.
        int boxPx = iconPx + padPx * 2;
        float radius = 12f * d;

        try {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null) {
                lp.width = boxPx;
                lp.height = boxPx;
                if (lp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_VERTICAL;
                }
                v.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {}

        try {
            v.setMinimumWidth(boxPx);
            v.setMinimumHeight(boxPx);
            v.setPadding(padPx, padPx, padPx, padPx);
        } catch (Throwable ignored) {}

        if (v instanceof LinearLayout) {
            ((LinearLayout) v).setGravity(Gravity.CENTER);
            try { ((ViewGroup) v).setClipChildren(false); } catch (Throwable ignored) {}
            try { ((ViewGroup) v).setClipToPadding(false); } catch (Throwable ignored) {}
        }
        if (v instanceof TextView) {
            TextView tvRoot = (TextView) v;
            tvRoot.setGravity(Gravity.CENTER);
            try { tvRoot.setIncludeFontPadding(false); } catch (Throwable ignored) {}
            try { tvRoot.setMinHeight(0); } catch (Throwable ignored) {}
            try { tvRoot.setMinWidth(0); } catch (Throwable ignored) {}
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View ch = vg.getChildAt(i);
                if (ch instanceof android.widget.ImageView) {
                    ViewGroup.LayoutParams ilp = ch.getLayoutParams();
                    if (ilp != null) {
                        ilp.width = iconPx;
                        ilp.height = iconPx;
                        if (ilp instanceof LinearLayout.LayoutParams) {
                            ((LinearLayout.LayoutParams) ilp).gravity = Gravity.CENTER;
                        }
                        ch.setLayoutParams(ilp);
                    }
                    ((android.widget.ImageView) ch).setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else if (ch instanceof TextView) {
                    CharSequence t = ((TextView) ch).getText();
                    // Empty labels are hidden so the icon alone stays centred in the box.
                    if (t == null || t.length() == 0) {
                        ch.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Unlike the tab cache, this cache is keyed only by radius and has no version check.
        if (sEndCachedRadius != radius
                || sEndFocusedBg == null
                || sEndIdleBg == null) {
            sEndCachedRadius = radius;
            sEndFocusedBg = FocusTheme.barFocused(radius, d);

            GradientDrawable idle = new GradientDrawable();
            idle.setShape(GradientDrawable.RECTANGLE);
            idle.setCornerRadius(radius);
            idle.setColor(0);
            idle.setStroke(0, 0);
            sEndIdleBg = idle;
        }
        try {
            // End icons keep no per-view copies in tags, so every call installs a new mutated
            // copy.
            Drawable target = focused ? sEndFocusedBg : sEndIdleBg;
            Drawable copy = target.getConstantState() != null
                    ? target.getConstantState().newDrawable().mutate()
                    : target;
            v.setBackground(copy);
        } catch (Throwable ignored) {}
        v.setSelected(false);
        v.setActivated(false);
        disableDefaultFocusHighlight(v);
    }

    /** Recalcula o chrome de foco em todas as abas + ícones da direita. */
    private static void refreshHeaderChrome(Activity a, float radius) {
        View[] chain = collectHeaderChain(a);
        for (View v : chain) {
            if (v == null) continue;
            applyHeaderChrome(v, v.isFocused(), radius);
        }
    }
    private static void tryCloseBlockingOverlays(Activity a) {
        try { FavoriteTeamController.hidePanel(a); } catch (Throwable ignored) {}
        try { NetworkProtectionController.hidePanel(a); } catch (Throwable ignored) {}
        try { PedidosController.hidePanel(a); } catch (Throwable ignored) {}
        try { RenewOverlayController.hidePanel(a); } catch (Throwable ignored) {}

        try {
            // Visibility is read before the overlays are hidden. The activity's own close methods
            // are then invoked only when something was actually open.
            boolean hadSearch = isSearchOverlayVisible(a);
            boolean hadSideMenu = isSideMenuVisible(a);
            View search = findByName(a, "searchOverlay");
            if (search != null && search.getVisibility() == View.VISIBLE) {
                search.setVisibility(View.GONE);
            }
            View sideMenu = findByName(a, "sideAppMenu");
            if (sideMenu != null && sideMenu.getVisibility() == View.VISIBLE) {
                sideMenu.setVisibility(View.GONE);
            }
            if (hadSideMenu || hadSearch) {
                // Each reflective call has its own try, so a missing closeSideMenu does not stop
                // hideSearchOverlay.
                try {
                    Method m = a.getClass().getDeclaredMethod("closeSideMenu");
                    m.setAccessible(true);
                    m.invoke(a);
                } catch (Throwable ignored) {}
                try {
                    Method m = a.getClass().getDeclaredMethod("hideSearchOverlay");
                    m.setAccessible(true);
                    m.invoke(a);
                } catch (Throwable ignored) {}
            }
            // These run even when nothing was open, but a throw earlier in the outer try skips
            // them.
            ensureChannelsContentFocusable(a);
            showHeaderBar(a);
        } catch (Throwable ignored) {}
    }

    private static void clearHeaderSelection(Activity a) {
        View[] chain = collectHeaderChain(a);
        for (View v : chain) {
            if (v == null) continue;
            v.setSelected(false);
            v.setActivated(false);
        }
    }

    /**
     * Walks up the parent chain to the first header tab or icon, matched by tag or by resource
     * entry name. Returns the original view when none matches, including when it is null.
     */
    private static View findHeaderButtonRoot(View focused) {
        View cur = focused;
        while (cur != null) {
            Object tag = cur.getTag();
            if ("xplay_btn_inicio".equals(tag)
                    || "xplay_btn_filmes".equals(tag)
                    || "xplay_btn_series".equals(tag)
                    || "xplay_btn_streaming".equals(tag)
                    || "xplay_btn_kids".equals(tag)
                    || "xplay_btn_play_music".equals(tag)
                    || "xplay_btn_reconectar".equals(tag)
                    || "xplay_btn_renovacao".equals(tag)
                    || "xplay_btn_history".equals(tag)) {
                return cur;
            }
            int id = cur.getId();
            if (id != View.NO_ID) {
                try {
                    String entry = cur.getResources().getResourceEntryName(id);
                    if ("btnMenu".equals(entry)
                            || "btnCanais".equals(entry)
                            || "btnFutebol".equals(entry)
                            || "btnAccount".equals(entry)) {
                        return cur;
                    }
                } catch (Throwable ignored) {}
            }
            if (cur.getParent() instanceof View) {
                cur = (View) cur.getParent();
            } else {
                break;
            }
        }
        return focused;
    }

    private static WeakReference<TextView> headerClockRef = null;

    private static LinearLayout buildHeaderButton(Activity a, View src, String label) {
        return buildHeaderButton(a, src, label, null);
    }

    private static LinearLayout buildHeaderButton(Activity a, View src, String label, String iconName) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setFocusable(true);
        root.setClickable(true);
        root.setFocusableInTouchMode(false);
        // Only the root takes focus, so D-pad navigation never lands on the icon or label inside
        // it.
        root.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        root.setBackgroundColor(0);
        root.setPadding(src.getPaddingLeft(), src.getPaddingTop(),
                        src.getPaddingRight(), src.getPaddingBottom());
        root.setSelected(false);
        root.setActivated(false);
        disableDefaultFocusHighlight(root);

        float navTextSp = 17f;
        // 17sp is converted to pixels once and applied in px, so the label follows the system font
        // scale.
        float navTextPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, navTextSp,
                a.getResources().getDisplayMetrics());

        int navIconPx = HeaderNavStyle.iconPx(a);
        // Sem nome de ícone o botão fica só com o texto.
        boolean hasIconName = iconName != null;
        boolean iconSet = false;
        ImageView ic = new ImageView(a);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (hasIconName && !iconName.isEmpty()) {
            try {
                Drawable d = HeaderNavStyle.loadArt(a, iconName);
                if (d != null) {
                    ic.clearColorFilter();
                    ic.setImageDrawable(d);
                    iconSet = true;
                } else {
                    int resId = a.getResources().getIdentifier(iconName,
                            "drawable", a.getPackageName());
                    if (resId != 0) {
                        ic.clearColorFilter();
                        ic.setImageResource(resId);
                        iconSet = true;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Only the first ImageView of src is examined. If src is not a ViewGroup, the cast throws,
        // is caught, and the button stays without an icon.
        if (hasIconName && !iconSet) {
            try {
                ViewGroup srcVg = (ViewGroup) src;
                for (int i = 0; i < srcVg.getChildCount(); i++) {
                    View child = srcVg.getChildAt(i);
                    if (child instanceof ImageView) {
                        Drawable d = ((ImageView) child).getDrawable();
                        if (d != null && d.getConstantState() != null) {
                            ic.clearColorFilter();
                            // The drawable is copied through its constant state so it is not
                            // shared with the source view.
                            ic.setImageDrawable(d.getConstantState().newDrawable().mutate());
                            iconSet = true;
                        }
                        break;
                    }
                }
            } catch (Throwable ignored) {}
        }

        // The icon view is added only if a drawable was actually set, so no empty gap is left
        // before the label.
        if (hasIconName && iconSet) {
            LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams(
                    navIconPx, navIconPx);
            icLp.rightMargin = Math.round(a.getResources().getDisplayMetrics().density * 6f);
            root.addView(ic, icLp);
        }

        TextView tv = new TextView(a);
        tv.setText(label);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, navTextPx);
        tv.setAllCaps(true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setIncludeFontPadding(false);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLp.leftMargin = Math.round(a.getResources().getDisplayMetrics().density * 4f);
        tvLp.gravity = Gravity.CENTER_VERTICAL;
        root.addView(tv, tvLp);
        return root;
    }

    private static void hookCanaisButton(Activity a) {
        hideNativeCanaisTab(a);
    }

    private static void hideNativeCanaisTab(Activity a) {
        View btn = findByName(a, "btnCanais");
        if (btn == null) return;
        try {
            // Besides hiding the native tab, focus and listeners are removed so neither D-pad nor
            // touch can reach it.
            btn.setVisibility(View.GONE);
            btn.setFocusable(false);
            btn.setFocusableInTouchMode(false);
            btn.setClickable(false);
            btn.setOnClickListener(null);
            btn.setOnKeyListener(null);
        } catch (Throwable ignored) {}
    }

    private static void hookFutebolButton(Activity a) {
        final View btn = findByName(a, "btnFutebol");
        if (btn == null) return;

        btn.setVisibility(View.VISIBLE);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setClickable(true);

        try {
            if (btn instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) btn;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View ch = vg.getChildAt(i);
                    if (ch instanceof ImageView) {
                        // Icons are hidden and their drawables cleared, leaving a text-only tab.
                        ch.setVisibility(View.GONE);
                        try { ((ImageView) ch).setImageDrawable(null); } catch (Throwable ignored2) {}
                    }
                }
            } else if (btn instanceof TextView) {
                ((TextView) btn).setCompoundDrawables(null, null, null, null);
            }
        } catch (Throwable ignored) {}

        try {
            if (btn instanceof TextView) {
                ((TextView) btn).setText("JOGOS");
            } else if (btn instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) btn;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View ch = vg.getChildAt(i);
                    if (ch instanceof TextView) { ((TextView) ch).setText("JOGOS"); break; }
                }
            }
        } catch (Throwable ignored) {}

        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Tab index 1 is marked before the switch and refocused after it, so focus stays
                // on this tab in the header.
                markStayOnHeaderNav(1);
                view.requestFocus();
                openJogos(a);
                refocusNavTab(a, 1);
            }
        });

        // After the next layout pass the button is looked up again and re-shown if it was hidden
        // in the meantime. focusableInTouchMode is not restored here.
        btn.post(new Runnable() {
            @Override public void run() {
                View current = findByName(a, "btnFutebol");
                if (current != null && current.getVisibility() != View.VISIBLE) {
                    current.setVisibility(View.VISIBLE);
                    current.setFocusable(true);
                    current.setClickable(true);
                }
            }
        });
    }

    private static void openJogos(final Activity a) {
        if (a == null || a.isFinishing()) return;
        Log.i(TAG, "openJogos");
        // Pending focus tasks and other screens are shut down before the mode and catalogGen
        // change.
        cancelFocusInicioTasks();
        setNavOrigin(1);

        try { WatchHistoryController.dismiss(a); } catch (Throwable ignored) {}

        try { StreamingHubController.hide(); StreamingHubController.clearBrowse(); }
        catch (Throwable ignored) {}

        try { VodHubController.hide(); } catch (Throwable ignored) {}

        try { hidePlayMusic(a); } catch (Throwable ignored) {}
        stopSectionPlayback(a);
        // catalogGen is incremented after section playback stops and before the mode flags are
        // reset.
        catalogGen++;
        releaseUiForModeSwitch(false, false, false);
        mode = MODE_JOGOS;
        episodeBrowse = false;
        sectionImmersive = false;
        liveGridFromPlayerOk = false;
        // All browse flags are reset together, so no state from the previous mode carries into
        // JOGOS.
        liveSearchActive = false;

        hideCatalogKeyboardOverlay(a);
        HomeController.hide(a);
        hideVodPanel(a);
        try { setClassicCatalogVisible(false); } catch (Throwable ignored) {}
        hideLiveUi(a);
        hideChannelPanelsCompletely(a);
        stopLiveBeforeVodHub(a);

        // The header is shown and its focus chain rewired before the screen opens, so the tabs
        // stay reachable even if the screen fails.
        forceShowHeaderBar(a);
        highlightTabs(a);
        wireHeaderFocusChain(a);
        keepHeaderForBrowse(a);

        try {
            JogosDoDiaScreen.show(a);
        } catch (Throwable t) {
            Log.e(TAG, "JogosDoDiaScreen.show", t);
            Toast.makeText(a, "Jogos indisponível.", Toast.LENGTH_LONG).show();
            // On failure only the mode is reverted. The header changes stay, and focusJogosTab
            // still runs.
            mode = MODE_NONE;
        }
        focusJogosTab(a);
    }

    private static void showJogosMaintenance(Activity a) {
        if (a == null || a.isFinishing()) return;
        try {
            AlertDialog dlg = new AlertDialog.Builder(a)
                    .setTitle("JOGOS")
                    .setMessage("Estamos em manutenção.\nEm breve esta aba volta a funcionar.")
                    .setPositiveButton("OK", null)
                    .create();
            dlg.show();
            try {
                android.widget.Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                // The OK button gets focus so a D-pad remote can dismiss the dialog right away.
                if (ok != null) ok.requestFocus();
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            // If the dialog cannot be built or shown, a toast carries the same message.
            try {
                Toast.makeText(a, "JOGOS: estamos em manutenção.", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Both the streams and uiCategories fields must be non-empty Lists. A missing field, a null
     * value or a non-list gives false.
     */
    private static boolean liveListsWarm(Activity a) {
        if (a == null) return false;
        try {
            Field f = a.getClass().getDeclaredField("streams");
            f.setAccessible(true);
            Object o = f.get(a);
            if (!(o instanceof List) || ((List<?>) o).isEmpty()) return false;
            Field f2 = a.getClass().getDeclaredField("uiCategories");
            f2.setAccessible(true);
            Object o2 = f2.get(a);
            return o2 instanceof List && !((List<?>) o2).isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void installHeaderClock(Activity a) {
        if (a == null) return;
        android.content.res.Resources res = a.getResources();
        float d = res.getDisplayMetrics().density;
        View headerBar = findByName(a, "headerBar");
        if (!(headerBar instanceof ViewGroup)) return;
        ViewGroup hb = (ViewGroup) headerBar;

        // An existing clock is searched for by tag across the whole window, so it is reused rather
        // than duplicated. A clock found outside headerBar is moved into it.
        View existing = a.getWindow().getDecorView().findViewWithTag("xplay_hdr_clock");
        if (existing instanceof TextView) {
            TextView clockExisting = (TextView) existing;
            if (clockExisting.getParent() != hb) {
                try {
                    if (clockExisting.getParent() instanceof ViewGroup) {
                        ((ViewGroup) clockExisting.getParent()).removeView(clockExisting);
                    }
                } catch (Throwable ignored) {}
                try { hb.addView(clockExisting); } catch (Throwable ignored) {}
            }
            // The static field holds only a weak reference, so it does not keep the clock view
            // reachable on its own.
            headerClockRef = new WeakReference<TextView>(clockExisting);
            styleHeaderClock(clockExisting, d);
            updateHeaderClockText(clockExisting);
            try {
                clockExisting.setVisibility(View.VISIBLE);
                // The clock is brought to front so it is not covered by other header children.
                clockExisting.bringToFront();
            } catch (Throwable ignored) {}
            startHeaderClockTicker();
            try { HeaderNavStyle.apply(a); } catch (Throwable ignored) {}
            return;
        }

        TextView clockNew = new TextView(a);
        clockNew.setTag("xplay_hdr_clock");
        // The clock never takes focus or clicks, so D-pad navigation skips it.
        clockNew.setFocusable(false);
        clockNew.setFocusableInTouchMode(false);
        clockNew.setClickable(false);
        styleHeaderClock(clockNew, d);
        updateHeaderClockText(clockNew);

        // If adding the clock fails, the method returns before storing the reference or starting
        // the ticker.
        try { hb.addView(clockNew); } catch (Throwable ignored) { return; }
        headerClockRef = new WeakReference<TextView>(clockNew);

        startHeaderClockTicker();
        try { HeaderNavStyle.apply(a); } catch (Throwable ignored) {}
    }
}
