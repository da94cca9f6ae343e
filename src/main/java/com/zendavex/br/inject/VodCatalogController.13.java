package com.zendavex.br.inject;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class VodCatalogController {
    private static final String TAG = "XPlayVod";
    private static final int NAV_INICIO = 5;
    private static final int NAV_KIDS = 11;
    private static final String TAG_INICIO = "xplay_btn_inicio";
    private static final String TAG_KIDS = "xplay_btn_kids";
    private static final String TAG_FAV_TEAM = "xplay_fav_team_entry";

    private static final Object CATALOG_LOCK = new Object();
    private static final Map vodByCat = new HashMap();
    private static List allVodItems = Collections.emptyList();

    // IDs normalizados das categorias escolhidas como infantis.
    private static final Set<String> KIDS_CAT_IDS = Collections.synchronizedSet(new HashSet<String>());
    private static volatile int mode = 0;
    private static volatile boolean startupLiteBoot = false;
    private static volatile boolean sectionImmersive = false;

    // Padrões aplicados ao nome normalizado da categoria: KIDS_BLOCK exclui conteúdo
    // adulto, KIDS_EXPLICIT marca categorias infantis e KIDS_CARTOON, desenhos.
    private static final Pattern KIDS_BLOCK = Pattern.compile(
            "\\b(adult[a-z]*|xxx|erotic[a-z]*|hentai)\\b|\\+ ?18|18 ?\\+");
    private static final Pattern KIDS_EXPLICIT = Pattern.compile(
            "\\b(kids|infantil|infantis|infanto|criancas?|children|childrens|animes?)\\b");
    private static final Pattern KIDS_CARTOON = Pattern.compile("\\b(desenhos?)\\b");

    private static void ensureNetworkProtectionMenuEntry(final Activity activity) {
        if (activity == null) return;

        final View rail = findByName(activity, "sideMenuRail");
        if (!(rail instanceof ViewGroup)) return;

        final ViewGroup railGroup = (ViewGroup) rail;
        View existing = activity.getWindow().getDecorView()
                .findViewWithTag("xplay_net_protect_entry");
        // The entry is already attached to this rail, so a repeat call does nothing.
        if (existing != null && existing.getParent() == railGroup) return;

        // An entry found under another parent is detached first. That keeps a single view with
        // this tag, since findViewWithTag returns only the first match.
        if (existing != null) {
            try { ((ViewGroup) existing.getParent()).removeView(existing); }
            catch (Throwable ignored) {}
        }

        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout entry = new LinearLayout(activity);
        entry.setTag("xplay_net_protect_entry");
        entry.setOrientation(LinearLayout.HORIZONTAL);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setFocusable(true);
        entry.setClickable(true);
        // 8dp of padding, which at density 2.0 is 16px on each side.
        int pad = Math.round(8 * density);
        entry.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8 * density);
        bg.setColor(0x00000000);
        entry.setBackground(bg);

        ImageView icon = new ImageView(activity);
        try { MenuIcons.applyInternet(icon, density); } catch (Throwable ignored) {}
        LinearLayout.LayoutParams iconLp =
                new LinearLayout.LayoutParams(Math.round(18 * density), Math.round(18 * density));
        entry.addView(icon, iconLp);

        TextView label = new TextView(activity);
        label.setText("Proteção de redes");
        label.setTextColor(0xFFFFFFFF);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams labelLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        labelLp.leftMargin = Math.round(10 * density);
        entry.addView(label, labelLp);

        entry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus restores the same transparent rounded background that was set at
                // creation.
                if (hasFocus) v.setBackground(FocusTheme.neonRounded(density, 8 * density));
                else {
                    GradientDrawable n = new GradientDrawable();
                    n.setCornerRadius(8 * density);
                    n.setColor(0x00000000);
                    v.setBackground(n);
                }
            }
        });
        entry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (isProfileMenuOpenGrace()) return;
                try {
                    // The favorite-team panel is hidden before the protection screen opens.
                    FavoriteTeamController.hidePanel(activity);
                    NetworkProtectionController.show(activity);
                } catch (Throwable t) {
                    Log.e(TAG, "Proteção de redes failed", t);
                }
            }
        });
        entry.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one key press produces one click.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                        && keyCode != KeyEvent.KEYCODE_ENTER) return false;
                // During the profile-menu grace period the key is consumed without a click, so it
                // is not passed on either.
                if (isProfileMenuOpenGrace()) return true;
                v.performClick();
                return true;
            }
        });

        View anchor = activity.getWindow().getDecorView().findViewWithTag(TAG_FAV_TEAM);
        View conta = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
        int insertIndex = 0;
        // The entry goes right after the TAG_FAV_TEAM entry, or else right after the account
        // entry, or else at the top of the rail.
        if (anchor != null && anchor.getParent() == railGroup) {
            insertIndex = railGroup.indexOfChild(anchor) + 1;
        } else if (conta != null && conta.getParent() == railGroup) {
            insertIndex = railGroup.indexOfChild(conta) + 1;
        }
        try {
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The index is clamped to the child count. If the indexed add throws, the entry is
            // appended at the end.
            railGroup.addView(entry, Math.min(insertIndex, railGroup.getChildCount()), lp);
        } catch (Throwable t) {
            railGroup.addView(entry);
        }
        try { NetworkProtectionController.prefetch(activity); } catch (Throwable ignored) {}
    }

    private static void trySelectAccountInSideMenu(final Activity activity) {
        try {
            View rv = findByName(activity, "sideMenuList");
            if (rv == null) return;
            Object adapter = rv.getClass().getMethod("getAdapter").invoke(rv);
            if (adapter == null) return;
            int count = (Integer) adapter.getClass().getMethod("getItemCount").invoke(adapter);
            java.lang.reflect.Method scrollToPos = rv.getClass().getMethod(
                    "scrollToPosition", int.class);
            java.lang.reflect.Method findVH = rv.getClass().getMethod(
                    "findViewHolderForAdapterPosition", int.class);
            for (int i = 0; i < count; i++) {
                // Each position is scrolled to before its holder is requested. Holders for
                // positions that are not laid out come back null and are skipped.
                scrollToPos.invoke(rv, i);
                Object vh = findVH.invoke(rv, i);
                if (vh == null) continue;
                Class<?> c = vh.getClass();
                java.lang.reflect.Field itemView = null;
                // getDeclaredField only sees fields declared on one class, so the loop walks up
                // the superclasses until itemView is found.
                while (c != null && itemView == null) {
                    try { itemView = c.getDeclaredField("itemView"); }
                    catch (Throwable ignored) {}
                    c = c.getSuperclass();
                }
                if (itemView == null) continue;
                itemView.setAccessible(true);
                View iv = (View) itemView.get(vh);
                if (iv == null) continue;
                CharSequence t = findTextIn(iv);
                if (t != null) {
                    String s = t.toString().toLowerCase();
                    // The first item whose text contains "conta", "account" or "assinatura" is
                    // focused and clicked, and the loop ends.
                    if (s.contains("conta") || s.contains("account")
                            || s.contains("assinatura")) {
                        iv.requestFocus();
                        iv.performClick();
                        return;
                    }
                }
            }
            // When nothing matched, the first item is focused and clicked instead.
            if (count > 0) {
                scrollToPos.invoke(rv, 0);
                Object vh = findVH.invoke(rv, 0);
                if (vh != null) {
                    java.lang.reflect.Field itemView = vh.getClass().getField("itemView");
                    View iv = (View) itemView.get(vh);
                    if (iv != null) { iv.requestFocus(); iv.performClick(); }
                }
            }
        } catch (Throwable ignored) {}
    }

    private static CharSequence findTextIn(View v) {
        // A root TextView returns its text even when empty. Deeper down, empty texts are skipped
        // and the search continues depth-first.
        if (v instanceof TextView) return ((TextView) v).getText();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                CharSequence t = findTextIn(g.getChildAt(i));
                if (t != null && t.length() > 0) return t;
            }
        }
        return null;
    }

    // ===================== Botão "Início" no header =====================

    /**
     * Adiciona o botão "TV" (tag xplay_btn_inicio) como botão separado antes do
     * btnCanais, copiando o layout do btnCanais.
     */
    private static void installDestaqueButton(final Activity activity) {
        try {
            View existing = activity.getWindow().getDecorView().findViewWithTag(TAG_INICIO);
            // Any earlier TV button is removed, so reinstalling never leaves two copies in the
            // header.
            if (existing != null) ((ViewGroup) existing.getParent()).removeView(existing);
        } catch (Throwable ignored) {}

        View btnCanais = findByName(activity, "btnCanais");
        if (btnCanais == null || btnCanais.getParent() == null) return;
        ViewGroup parent = (ViewGroup) btnCanais.getParent();

        LinearLayout inicio = buildHeaderButton(activity, btnCanais, "TV", null);
        inicio.setTag(TAG_INICIO);
        try { inicio.setContentDescription("TV"); } catch (Throwable ignored) {}
        if (inicio.getId() == View.NO_ID) inicio.setId(View.generateViewId());

        ViewGroup.LayoutParams canLp = btnCanais.getLayoutParams();
        if (canLp != null) {
            try {
                // The copy is built with the runtime class of btnCanais's params, so it stays the
                // type the parent expects.
                Object newLp = canLp.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(canLp);
                setIntField(newLp, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(newLp, "height", 0);
                // -1 clears the btnCanais anchors carried over by the copy constructor. Top and
                // bottom are then set to 0 with height 0, so the button spans the parent's height.
                setIntField(newLp, "startToStart", -1);
                setIntField(newLp, "endToEnd", -1);
                setIntField(newLp, "endToStart", -1);
                setIntField(newLp, "rightToLeft", -1);
                setIntField(newLp, "topToTop",    0);
                setIntField(newLp, "bottomToBottom", 0);
                // Ancora no início do parent.
                setIntField(newLp, "startToStart", 0);
                setIntField(newLp, "leftToLeft", 0);
                if (canLp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) canLp;
                    ViewGroup.MarginLayoutParams nml = (ViewGroup.MarginLayoutParams) newLp;
                    nml.topMargin    = ml.topMargin;
                    nml.bottomMargin = ml.bottomMargin;
                    nml.leftMargin   = 0;
                    nml.rightMargin  = 0;
                }
                inicio.setLayoutParams((ViewGroup.LayoutParams) newLp);
            } catch (Throwable t) {
                // Before btnCanais is measured its height is 0, so 36dp is used instead, which is
                // 72px at density 2.0.
                int h = btnCanais.getHeight() > 0 ? btnCanais.getHeight()
                        : Math.round(36 * activity.getResources().getDisplayMetrics().density);
                inicio.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, h));
            }
        }

        // O botão vai ANTES do btnCanais.
        int idx = Math.max(0, parent.indexOfChild(btnCanais));
        // If the indexed add throws, the button is appended at the end.
        try { parent.addView(inicio, idx); } catch (Throwable t) { parent.addView(inicio); }
        // Padding is copied from btnCanais so the button's text lines up with the other header
        // tabs.
        inicio.setPadding(btnCanais.getPaddingLeft(), btnCanais.getPaddingTop(),
                btnCanais.getPaddingRight(), btnCanais.getPaddingBottom());
        inicio.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // The nav choice is recorded before opening, since opening can change mode and
                    // focus.
                    markStayOnHeaderNav(NAV_INICIO);
                    v.requestFocus();
                    openTvOrFullscreen(activity);
                    // Só devolve o foco à aba se continua no DESTAQUE.
                    if (mode == 0 && !sectionImmersive) {
                        refocusNavTab(activity, NAV_INICIO);
                    }
                } catch (Throwable t) { Log.e(TAG, "open Inicio", t); }
            }
        });
        parent.requestLayout();
    }

    /**
     * "TV": no DESTAQUE sem seção imersiva, abre em tela cheia o canal atual (ou o
     * último canal tocado). Caso contrário, ou sem canal conhecido, volta ao início.
     */
    private static void openTvOrFullscreen(Activity activity) {
        if (activity == null) return;
        if (mode == 0 && !sectionImmersive) {
            Object cur = null;
            try {
                // getDeclaredField looks only at the activity's own class. If the field is absent
                // or unreadable, cur stays null and the last played channel is used instead.
                Field f = activity.getClass().getDeclaredField("currentStream");
                f.setAccessible(true);
                cur = f.get(activity);
            } catch (Throwable ignored) {}
            if (cur == null) {
                // Fallback: último canal tocado.
                try { cur = resolveLastLiveStream(activity); } catch (Throwable ignored) {}
            }
            if (cur != null) {
                // Sai do boot-lite e libera a reprodução pesada antes de abrir o canal.
                startupLiteBoot = false;
                try { VodCoverLoader.setHeavyPlayback(false); } catch (Throwable ignored) {}
                // The stay-on-header mark is cleared because playback leaves the header.
                clearStayOnHeaderNav();
                playLiveFullscreenFromHome(activity, cur);
                return;
            }
        }
        // This is reached outside DESTAQUE, in an immersive section, or when no channel is known.
        openInicio(activity);
    }

    private static void installKidsButton(final Activity activity) {
        try {
            View existing = activity.getWindow().getDecorView().findViewWithTag(TAG_KIDS);
            if (existing != null) ((ViewGroup) existing.getParent()).removeView(existing);
        } catch (Throwable ignored) {}

        View btnSeries = activity.getWindow().getDecorView().findViewWithTag("xplay_btn_series");
        View btnCanais = findByName(activity, "btnCanais");
        // The Kids button needs the Séries button as its anchor and btnCanais as its template.
        // Without either, nothing is added.
        if (btnSeries == null || btnCanais == null || btnSeries.getParent() == null) return;
        ViewGroup parent = (ViewGroup) btnSeries.getParent();

        LinearLayout kids = buildHeaderButton(activity, btnCanais, "Kids", null);
        kids.setTag(TAG_KIDS);
        try { kids.setContentDescription("Kids"); } catch (Throwable ignored) {}
        if (kids.getId() == View.NO_ID) kids.setId(View.generateViewId());

        ViewGroup.LayoutParams canLp = btnCanais.getLayoutParams();
        if (canLp != null) {
            try {
                Object newLp = canLp.getClass()
                        .getConstructor(ViewGroup.LayoutParams.class)
                        .newInstance(canLp);
                setIntField(newLp, "width", ViewGroup.LayoutParams.WRAP_CONTENT);
                setIntField(newLp, "height", 0);
                setIntField(newLp, "startToStart", -1);
                setIntField(newLp, "endToEnd", -1);
                setIntField(newLp, "endToStart", -1);
                setIntField(newLp, "rightToLeft", -1);
                setIntField(newLp, "topToTop",    0);
                setIntField(newLp, "bottomToBottom", 0);
                // The button is anchored to the right of btnSeries by id, matching its insertion
                // after Séries.
                setIntField(newLp, "startToEnd", btnSeries.getId());
                setIntField(newLp, "leftToRight", btnSeries.getId());
                if (canLp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) canLp;
                    ViewGroup.MarginLayoutParams nml = (ViewGroup.MarginLayoutParams) newLp;
                    nml.topMargin    = ml.topMargin;
                    nml.bottomMargin = ml.bottomMargin;
                    nml.leftMargin   = 0;
                    nml.rightMargin  = 0;
                }
                kids.setLayoutParams((ViewGroup.LayoutParams) newLp);
            } catch (Throwable t) {
                int h = btnCanais.getHeight() > 0 ? btnCanais.getHeight()
                        : Math.round(36 * activity.getResources().getDisplayMetrics().density);
                kids.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, h));
            }
        }

        // Kids logo após Séries.
        int idx = parent.indexOfChild(btnSeries) + 1;
        // If the indexed add throws, the button is appended at the end.
        try { parent.addView(kids, idx); } catch (Throwable t) { parent.addView(kids); }
        kids.setPadding(btnCanais.getPaddingLeft(), btnCanais.getPaddingTop(),
                btnCanais.getPaddingRight(), btnCanais.getPaddingBottom());
        kids.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    markStayOnHeaderNav(NAV_KIDS);
                    v.requestFocus();
                    openKids(activity);
                    // Unlike TV, focus is always returned to the Kids tab after opening.
                    refocusNavTab(activity, NAV_KIDS);
                }
                catch (Throwable t) {
                    Log.e(TAG, "open Kids", t);
                    Toast.makeText(activity, "Erro ao abrir Kids.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        parent.requestLayout();
    }

    private static void removeDestaqueButton(Activity activity) {
        try {
            View inicio = activity.getWindow().getDecorView().findViewWithTag(TAG_INICIO);
            if (inicio != null) {
                // If the view cannot be removed from its parent, it is hidden with GONE instead.
                try { ((ViewGroup) inicio.getParent()).removeView(inicio); }
                catch (Throwable t) { inicio.setVisibility(View.GONE); }
            }
        } catch (Throwable ignored) {}
    }

    /** Remove o botão Kids do header (ou o esconde se não puder removê-lo). */
    private static void hideKidsButton(Activity activity) {
        try {
            View kids = activity.getWindow().getDecorView().findViewWithTag(TAG_KIDS);
            if (kids != null) {
                // If the view cannot be removed from its parent, it is hidden with GONE instead.
                try { ((ViewGroup) kids.getParent()).removeView(kids); }
                catch (Throwable t) { kids.setVisibility(View.GONE); }
            }
        } catch (Throwable ignored) {}
    }

    /** Remove os botões auxiliares do header (hoje só o Kids). */
    private static void hideAuxHeaderButtons(Activity activity) {
        hideKidsButton(activity);
    }

    /** Delega para o botão separado. */
    private static void installInicioButton(Activity activity) {
        installDestaqueButton(activity);
    }

    // ===================== Kids: categorias e itens =====================

    /** Nome sem acentos, em minúsculas, só com [a-z0-9+] separados por espaço. */
    private static String kidsNormName(String name) {
        if (name == null) return "";
        // Example: "Crianças & Família" decomposes, loses its accents, becomes lowercase, and each
        // run of other characters turns into one space, giving "criancas familia". The '+'
        // survives so that KIDS_BLOCK can still see "+18".
        return Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9+]+", " ")
                .trim();
    }

    /** 2 = categoria infantil explícita, 1 = desenhos, 0 = não infantil. */
    private static int kidsCategoryRank(String name) {
        String norm = kidsNormName(name);
        if (norm.isEmpty()) return 0;
        // The block pattern runs before the kids patterns, so "Anime +18" (normalized to "anime
        // +18") ranks 0 even though "anime" would match KIDS_EXPLICIT.
        if (KIDS_BLOCK.matcher(norm).find()) return 0;
        try {
            // This check gets the raw name, not the normalized one. If it throws, the category
            // falls through to the kids patterns.
            if (AdultContentController.isAdultName(name)) return 0;
        } catch (Throwable ignored) {}
        if (KIDS_EXPLICIT.matcher(norm).find()) return 2;
        if (KIDS_CARTOON.matcher(norm).find()) return 1;
        return 0;
    }

    /**
     * Usa as categorias infantis explícitas; só cai para as de desenhos se não
     * houver nenhuma. Atualiza KIDS_CAT_IDS com as categorias usadas.
     */
    private static List filterKidsCategories(List categories) {
        // A null or empty list returns before KIDS_CAT_IDS is touched, so the ids from the
        // previous call stay in effect.
        if (categories == null || categories.isEmpty()) return Collections.emptyList();
        List explicit = new ArrayList();
        List cartoon = new ArrayList();
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            Object cat = categories.get(i);
            if (cat == null) continue;
            try {
                // A null name becomes the string "null", which ranks 0. A reflection failure skips
                // only this category.
                String name = String.valueOf(cat.getClass().getMethod("getCategoryName").invoke(cat));
                int rank = kidsCategoryRank(name);
                if (rank == 0) continue;
                (rank == 2 ? explicit : cartoon).add(cat);
                // This id only feeds the log line. KIDS_CAT_IDS is filled below from categoryIdOf
                // and normCatId.
                String id = String.valueOf(cat.getClass().getMethod("getCategoryId").invoke(cat));
                found.append(rank == 2 ? " [infantil] " : " [desenhos] ").append(id)
                        .append('=').append(name).append(';');
            } catch (Throwable ignored) {}
        }
        // Desenhos categories are used only when no explicit kids category exists. For example,
        // with "Filmes Infantis" and "Desenhos" present, only "Filmes Infantis" is kept.
        List used = !explicit.isEmpty() ? explicit : cartoon;
        // The set is cleared and refilled while holding its own lock, so a reader's synchronized
        // contains() call sees either the old set or the new one, never a partial rebuild.
        synchronized (KIDS_CAT_IDS) {
            KIDS_CAT_IDS.clear();
            for (int i = 0; i < used.size(); i++) {
                String id = normCatId(categoryIdOf(used.get(i)));
                if (!id.isEmpty()) KIDS_CAT_IDS.add(id);
            }
        }
        Log.i("XPlayKids",
                "categorias filmes=" + categories.size() + " infantis=" + explicit.size()
                + " desenhos=" + cartoon.size() + " usadas=" + used.size()
                + (found.length() > 0 ? " \u2192" + found : ""));
        return used;
    }

    private static boolean isKidsCatId(String catId) {
        String norm = normCatId(catId);
        // An id that normalizes to empty never counts as kids, even if the empty string were in
        // the set.
        return !norm.isEmpty() && KIDS_CAT_IDS.contains(norm);
    }

    /**
     * Mantém só itens não adultos cuja categoria é infantil ou cujo stream aparece
     * em alguma categoria infantil do catálogo.
     */
    private static List onlyKidsItems(List items) {
        List result = new ArrayList();
        if (items == null || items.isEmpty()) return result;
        Set<Integer> kidsStreamIds = new HashSet<>();
        // vodByCat is only read under CATALOG_LOCK. The lock is released before the items are
        // filtered.
        synchronized (CATALOG_LOCK) {
            for (Object catId : vodByCat.keySet()) {
                if (!isKidsCatId(String.valueOf(catId))) continue;
                List catItems = (List) vodByCat.get(catId);
                if (catItems == null) continue;
                for (int i = 0; i < catItems.size(); i++) {
                    int streamId = streamIdOf(catItems.get(i));
                    // Streams with id 0 or below are never collected here. Such items can still
                    // pass through their own category id.
                    if (streamId > 0) kidsStreamIds.add(streamId);
                }
            }
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // The adult check comes first. After it, an item is kept if its own category is kids
            // or if its stream appears in any kids category.
            if (item != null && !isAdultCatalogItem(item, false)
                    && (isKidsCatId(categoryIdOf(item)) || kidsStreamIds.contains(streamIdOf(item)))) {
                result.add(item);
            }
        }
        return result;
    }

    /** Itens das categorias infantis, sem repetir stream, filtrados por onlyKidsItems. */
    private static List kidsSearchSource() {
        List source = new ArrayList();
        Set<Integer> seen = new HashSet<>();
        synchronized (CATALOG_LOCK) {
            for (Object catId : vodByCat.keySet()) {
                if (!isKidsCatId(String.valueOf(catId))) continue;
                List catItems = (List) vodByCat.get(catId);
                if (catItems == null) continue;
                for (int i = 0; i < catItems.size(); i++) {
                    Object item = catItems.get(i);
                    int streamId = streamIdOf(item);
                    // Dedup is by stream id across all kids categories and across the allVodItems
                    // pass below, so the first occurrence wins. Items without a positive stream id
                    // are dropped.
                    if (item != null && streamId > 0 && seen.add(streamId)) {
                        source.add(item);
                    }
                }
            }
        }
        // The field is read once into a local, so a concurrent reassignment cannot switch lists
        // mid-loop.
        List all = allVodItems;
        if (all != null) {
            for (int i = 0; i < all.size(); i++) {
                Object item = all.get(i);
                if (item != null && isKidsCatId(categoryIdOf(item))) {
                    int streamId = streamIdOf(item);
                    if (streamId > 0 && seen.add(streamId)) {
                        source.add(item);
                    }
                }
            }
        }
        // This runs the items through onlyKidsItems again, which drops adult items and rescans
        // vodByCat.
        return onlyKidsItems(source);
    }
}
