package com.zendavex.br.inject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Opens the app preselected on the "Jogos do dia" virtual category.
 *
 * Strategy:
 *
 *   1. Call VodCatalogController.openCanaisPublic(activity) so the live
 *      channel screen is opened.
 *   2. After the activity initializes (categories are loaded asynchronously),
 *      programmatically select the "Jogos do dia" category by matching its
 *      name against several asciified variants. We set the activity's
 *      private `selectedCategory` field via reflection and refresh the
 *      channel grid for that category.
 *
 * Why the matcher is so generous:
 *   The painel may name the category "JOGOS DO DIA", "Jogos de Hoje",
 *   "Jogo do dia", "Jogos de Hoje!!", "🔴 JOGOS DIA AO VIVO", etc. We
 *   normalise aggressively (lowercase + strip diacritics + ASCII-only +
 *   collapse whitespace) and then try multiple contains-checks, ending with
 *   the literal substring "jogos" combined with the word "dia".
 */
public final class JogosDoDiaOpener {

    /**
     * Everything posted here runs on the UI thread, which the view and adapter calls in
     * selectJogosDoDia need.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Pre-compiled patterns used by normalize() and isJogosDoDiaName().
    private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_ASCII = Pattern.compile("[^a-z0-9\\s]+");
    private static final Pattern ASCII_COMPACT_SPACES = Pattern.compile("\\s+");
    private static final Pattern ASCII_COMPACT_ALNUM = Pattern.compile("[^a-z0-9]");

    private JogosDoDiaOpener() { }

    public static void open(final Activity activity) {
        if (activity == null) return;

        // Open the CANAIS screen so the activity initializes its
        // categories list.
        try {
            // A failure here is only logged. The selection attempts below are still scheduled
            // against whatever screen is showing.
            VodCatalogController.openCanaisPublic(activity);
        } catch (Throwable t) {
            Log.w("XPlayJogos", "openCanais failed", t);
        }

        // This runs at 250 ms and again at 900 ms. Each failed run posts its own retry 700 ms
        // later, so there are up to four attempts and up to two toasts (at 950 and 1600 ms). A
        // later run can select the category again after an earlier one succeeded.
        final Runnable select = new Runnable() {
            @Override
            public void run() {
                if (selectJogosDoDia(activity)) return;
                // Categories may not be loaded yet — retry once after a
                // longer delay before telling the user.
                MAIN.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!selectJogosDoDia(activity)) {
                            try {
                                Toast.makeText(activity,
                                        "Categoria Jogos do dia não encontrada",
                                        Toast.LENGTH_SHORT).show();
                            } catch (Throwable ignored) {}
                        }
                    }
                }, 700);
            }
        };

        // Try at 250ms (data may already be populated) and again at 900ms.
        MAIN.postDelayed(select, 250);
        MAIN.postDelayed(select, 900);

        // Move focus to the Futebol button so the user lands on a useful
        // menu item instead of wherever the last focus was.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                View btn = findById(activity, "btnFutebol");
                if (btn != null) {
                    try { btn.requestFocus(); } catch (Throwable ignored) {}
                }
            }
        });
    }

    /** Public variant used by menu-button hooks. Forces "Jogos do dia" to
     *  be the active category once we are already in Live mode. Returns
     *  false if the category could not be selected. */
    public static boolean selectJogosCategory(Activity activity) {
        return selectJogosDoDia(activity);
    }

    private static boolean selectJogosDoDia(Activity activity) {
        try {
            Object selected = null;
            // getDeclaredField only sees fields declared on the runtime class itself, not on its
            // superclasses. If the field is missing, the outer catch returns false.
            Field categoriesField = activity.getClass().getDeclaredField("uiCategories");
            categoriesField.setAccessible(true);
            Object uiCategories = categoriesField.get(activity);
            int categoryIndex = -1;
            if (!(uiCategories instanceof List)) return false;
            List<?> cats = (List<?>) uiCategories;
            for (int i = 0; i < cats.size(); i++) {
                Object c = cats.get(i);
                if (c == null) continue;
                // If getName is missing or returns null, the name stays empty. An empty name never
                // matches.
                String name = "";
                try {
                    Object n = c.getClass().getMethod("getName").invoke(c);
                    name = n != null ? String.valueOf(n) : "";
                } catch (Throwable ignored) {}
                // The first matching category in list order wins. Later matches are ignored.
                if (isJogosDoDiaName(name)) {
                    selected = c;
                    categoryIndex = i;
                    break;
                }
            }
            if (selected == null) return false;

            // 1) Assign to activity.selectedCategory (private field).
            Field selectedField = activity.getClass().getDeclaredField("selectedCategory");
            selectedField.setAccessible(true);
            selectedField.set(activity, selected);

            // 2) Tell the categoryAdapter about the new selection so the
            //    sidebar highlights the same category the channel list shows.
            try {
                Field adapterField = activity.getClass().getDeclaredField("categoryAdapter");
                adapterField.setAccessible(true);
                Object adapter = adapterField.get(activity);
                if (adapter != null) {
                    Class<?> adCls = adapter.getClass();
                    // getMethod only finds public methods, and the parameter types must be exactly
                    // (List, int).
                    adCls.getMethod("submit", List.class, int.class)
                            .invoke(adapter, uiCategories, categoryIndex);
                }
            } catch (Throwable ignored) {}

            // 3) Persist the selection so the next app open also lands on it.
            try {
                Method getPrefs = activity.getClass().getDeclaredMethod("getPrefs");
                getPrefs.setAccessible(true);
                Object prefs = getPrefs.invoke(activity);
                if (prefs != null) {
                    // If getId throws, the whole save is skipped, not saved with an empty id.
                    Object id = selected.getClass().getMethod("getId").invoke(selected);
                    // preserve current last-stream id
                    Integer lastStream = null;
                    try {
                        Object s = prefs.getClass().getMethod("getLastStreamId").invoke(prefs);
                        // Only a positive Integer is kept. Anything else is passed on as null.
                        if (s instanceof Integer && ((Integer) s) > 0) lastStream = (Integer) s;
                    } catch (Throwable ignored) {}
                    prefs.getClass().getMethod("saveLastSelection", String.class, Integer.class)
                            .invoke(prefs, id != null ? String.valueOf(id) : "", lastStream);
                }
            } catch (Throwable ignored) {}

            // 4) Refresh the channel grid for the new category.
            Method refresh = activity.getClass()
                    .getDeclaredMethod("refreshChannelsForCategory",
                            selected.getClass());
            refresh.setAccessible(true);
            refresh.invoke(activity, selected);

            // 5) Make the category title area match.
            View title = findById(activity, "txtCategoryTitle");
            if (title != null) {
                try {
                    Object n = selected.getClass().getMethod("getName").invoke(selected);
                    // setText is resolved by reflection, so any view type with
                    // setText(CharSequence) works. Other views are skipped silently.
                    title.getClass().getMethod("setText", CharSequence.class)
                            .invoke(title, n != null ? String.valueOf(n) : "Jogos do dia");
                } catch (Throwable ignored) {}
            }
            // Returns true even when the adapter, prefs or title steps failed. Only steps 1 and 4
            // decide success.
            return true;
        } catch (Throwable t) {
            Log.w("XPlayJogos", "selectJogosDoDia", t);
            return false;
        }
    }

    // ---- helpers --------------------------------------------------------

    /**
     * Widened matcher: tries to recognise any painel naming variant of the
     * "jogos do dia" category. We lowercase, strip diacritics, remove
     * non-alphanumeric characters (emojis, punctuation) and then look for
     * a couple of explicit synonyms, finally the combination "jogos" + "dia".
     * Order matters — the more specific checks come first.
     */
    public static boolean isJogosDoDiaName(String raw) {
        if (raw == null) return false;
        String n = normalize(raw);
        // Strip emojis/noise before tokenising so "🔴 JOGOS DO DIA!!" ->
        // "jogos do dia".
        n = NON_ASCII.matcher(n).replaceAll(" ");
        n = ASCII_COMPACT_SPACES.matcher(n).replaceAll(" ").trim();
        if (n.isEmpty()) return false;

        // Compact view keeps only [a-z0-9], whitespace removed.
        String tight = ASCII_COMPACT_ALNUM.matcher(n).replaceAll("");
        if (tight.isEmpty()) return false;

        // Common explicit names (strongest signal)
        if (n.contains("jogos do dia")) return true;
        if (n.contains("jogo do dia")) return true;
        if (n.contains("jogos de hoje")) return true;
        if (n.contains("jogos hoje")) return true;
        if (tight.contains("jogosdododia")) return true;
        if (tight.contains("jogododia")) return true;
        // Example: "jogos dia ao vivo" has tight form "jogosdiaaovivo", which matches here.
        if (tight.contains("jogosdia")) return true;
        if (tight.contains("jogosdehoje")) return true;
        if (tight.contains("gameoftheday")) return true;
        if (tight.contains("gameoday")) return true;

        // Last-ditch: just the word "jogos" as a standalone category name
        // (some painels use a one-word label). We only accept it when the
        // name has nothing else, to avoid matching "Jogos esportivos" or
        // "Jogos da Copa" etc.
        if (tight.equals("jogos")) return true;

        // Name contains "jogos" AND the word "dia"
        if (tight.contains("jogos") && (" " + n + " ").contains(" dia ")) return true;

        // "Jogo do dia" singular
        if (tight.contains("jogo") && (" " + n + " ").contains(" dia ") && tight.length() <= 24) return true;

        return false;
    }

    private static String normalize(String raw) {
        // NFD splits accented letters into a base letter plus combining marks, which DIACRITICS
        // then removes. For example "ç" becomes "c" and "ã" becomes "a".
        String s = Normalizer.normalize(raw, Normalizer.Form.NFD);
        s = DIACRITICS.matcher(s).replaceAll("");
        return s.toLowerCase().trim();
    }

    private static View findById(Activity activity, String name) {
        try {
            // getIdentifier returns 0 when the name has no id resource in this package.
            int id = activity.getResources().getIdentifier(
                    name, "id", activity.getPackageName());
            if (id == 0) return null;
            return activity.findViewById(id);
        } catch (Throwable t) {
            return null;
        }
    }
}
