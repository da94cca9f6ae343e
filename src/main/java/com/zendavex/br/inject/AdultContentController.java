/*
 * Keeps an on/off flag for adult content, cached in memory and stored in private preferences, and
 * filters host-app category and stream lists with it through reflection. The filters always drop
 * the Jogos do dia category and record it and its id in shared static fields that later stream
 * filtering reuses. ensureMenuEntry adds a focusable toggle to the activity's side rail. A click
 * asks for the parental PIN in a dialog, and a correct PIN saves the new flag, updates the label
 * and re-runs the filters on the host activity's own fields and methods.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in static
 * volatile fields read and written from whatever thread calls in.
 */
public final class AdultContentController {

    /**
     * Preference file and key for the adult-content flag; a missing key reads as true, so the
     * feature starts enabled.
     */
    private static final String PREFS = "xplay_adult_content";
    private static final String KEY_ENABLED = "enabled";
    private static final String PARENTAL_PREFS = "xplay_parental_prefs";
    private static final String KEY_PIN = "custom_pin";

    /**
     * Tags used to find the rail entry and its status label again through findViewWithTag, which
     * lets ensureMenuEntry run repeatedly without stacking duplicates.
     */
    private static final String TAG_ENTRY = "xplay_adult_content_entry";
    private static final String TAG_STATUS = "xplay_adult_content_status";

    /**
     * Main-looper handler, used for the delayed category refresh and for focusing PIN fields after
     * a dialog is shown.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * In-memory copy of the flag, true by default; until cacheLoaded is set, isEnabled tries
     * preferences again on each call.
     */
    private static volatile boolean cachedEnabled = true;
    private static volatile boolean cacheLoaded = false;

    /**
     * Last category matched as Jogos do dia by any filter; each match overwrites it, so it holds
     * only the most recent one.
     */
    private static volatile Object lastHiddenJogosCategory;

    /**
     * Id of that category, reused by filterLiveStreams to block its streams even when the category
     * list passed in lacks it; only non-empty ids are stored here.
     */
    private static volatile String lastHiddenJogosId = "";

    public static Object getLastHiddenJogosCategory() {
        return lastHiddenJogosCategory;
    }

    /**
     * Maps a null id to the empty string, so callers can test isEmpty without a null check.
     */
    public static String getLastHiddenJogosId() {
        return lastHiddenJogosId != null ? lastHiddenJogosId : "";
    }

    private AdultContentController() {
    }

    /**
     * Returns the cached flag once loaded; otherwise reads preferences with true as default and
     * marks the cache loaded. If no context resolves or the read throws, the cache stays unloaded
     * and the current cached value is returned, so a later call retries the read.
     */
    public static boolean isEnabled(Context context) {
        if (cacheLoaded) {
            return cachedEnabled;
        }
        Context app = appContext(context);
        if (app == null) {
            return cachedEnabled;
        }
        try {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            boolean stored = prefs.getBoolean(KEY_ENABLED, true);
            cachedEnabled = stored;
            cacheLoaded = true;
            return stored;
        } catch (Throwable ignored) {
            return cachedEnabled;
        }
    }

    /**
     * The cache is set before the write, so readers see the new value at once even when no context
     * resolves or the write throws; commit writes to disk before returning.
     */
    public static void setEnabled(Context context, boolean enabled) {
        cachedEnabled = enabled;
        cacheLoaded = true;
        Context app = appContext(context);
        if (app == null) {
            return;
        }
        try {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_ENABLED, enabled)
                    .commit();
        } catch (Throwable ignored) {
        }
    }

    /** Quando desativado, oculta categoria pelo nome (+18, XXX, etc.). */
    public static boolean shouldHideCategory(Context context, String name) {
        // With the flag on every name passes; with it off the answer is isAdultName(name), e.g.
        // "Filmes XXX" is hidden and null is shown.
        if (isEnabled(context)) {
            return false;
        }
        return isAdultName(name);
    }

    /**
     * Returns a new list without null elements and the Jogos do dia category, and also without
     * adult-named categories while the flag is off. A null input gives null back rather than an
     * empty list.
     */
    public static List filterUiCategories(List list) {
        if (list == null) {
            return null;
        }
        // No context is at hand, so this depends on the cache or on appContext finding the
        // application through reflection.
        boolean enabled = isEnabled(null);
        ArrayList out = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Object category = list.get(i);
            if (category == null) {
                continue;
            }
            String name = readStr(category, "getName");
            // The Jogos do dia category is dropped whatever the flag says; it is remembered first,
            // and its id is kept only when non-empty so an earlier good id is not erased.
            if (JogosDoDiaOpener.isJogosDoDiaName(name)) {
                lastHiddenJogosCategory = category;
                String cid = readStr(category, "getId");
                if (cid != null && !cid.isEmpty()) {
                    lastHiddenJogosId = cid;
                }
                continue;
            }
            String id = readStr(category, "getId");
            // Both name and id are tested, so a category named "Filmes" with id "xxx_1" is still
            // dropped when the flag is off.
            if (!enabled && (isAdultName(name) || isAdultName(id))) {
                continue;
            }
            out.add(category);
        }
        // If every entry was dropped, an empty list is returned.
        return out;
    }

    /**
     * Removes streams whose category id belongs to a Jogos do dia category, taken from the
     * remembered id and from any such category in categories. Matching categories found here also
     * update the remembered category and id.
     */
    public static List filterLiveStreams(List streams, List categories) {
        if (streams == null || streams.isEmpty()) {
            return streams;
        }
        HashSet blocked = new HashSet();
        // Seeding the set from an earlier pass blocks those streams even when categories is null
        // or no longer contains the Jogos entry.
        if (lastHiddenJogosId != null && !lastHiddenJogosId.isEmpty()) {
            blocked.add(lastHiddenJogosId);
        }
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                Object category = categories.get(i);
                if (category == null) {
                    continue;
                }
                // Name falls back from getName to getCategoryName and id from getId to
                // getCategoryId, so both category shapes are accepted.
                String name = readStr(category, "getName");
                if (name == null || name.isEmpty()) {
                    name = readStr(category, "getCategoryName");
                }
                if (!JogosDoDiaOpener.isJogosDoDiaName(name)) {
                    continue;
                }
                String id = readStr(category, "getId");
                if (id == null || id.isEmpty()) {
                    id = readStr(category, "getCategoryId");
                }
                if (id != null && !id.isEmpty()) {
                    blocked.add(id);
                    lastHiddenJogosId = id;
                    lastHiddenJogosCategory = category;
                }
            }
        }
        // With nothing to block, the same list object is returned, not a copy; the same holds for
        // a null or empty input.
        if (blocked.isEmpty()) {
            return streams;
        }
        ArrayList out = new ArrayList();
        for (int i = 0; i < streams.size(); i++) {
            Object stream = streams.get(i);
            if (stream == null) {
                continue;
            }
            String cid = readStr(stream, "getCategoryId");
            // Streams without a category id are kept. Example: blocked {"77"} and streams with ids
            // 77, 12 and null leave the last two.
            if (cid != null && blocked.contains(cid)) {
                continue;
            }
            out.add(stream);
        }
        // Like filterUiCategories, this may return an empty list when every stream was blocked.
        return out;
    }

    /**
     * Rebuilds a result object that exposes public fields categories and streams and a public
     * (List, List) constructor. Categories are filtered first, which updates lastHiddenJogosId.
     * The stream pass gets the unfiltered categories because the filtered list no longer holds the
     * Jogos entry whose id it needs. Any reflection or cast failure is logged and the original
     * object is returned unchanged.
     */
    public static Object stripJogosFromSyncResult(Object result) {
        if (result == null) {
            return null;
        }
        try {
            Field cf = result.getClass().getField("categories");
            Field sf = result.getClass().getField("streams");
            List categories = (List) cf.get(result);
            List streams = (List) sf.get(result);
            List filteredCats = filterLiveCategories(categories);
            List filteredStreams = filterLiveStreams(streams, categories);
            return result.getClass().getConstructor(List.class, List.class)
                    .newInstance(filteredCats, filteredStreams);
        } catch (Throwable e) {
            Log.w("GradeOrg", "stripJogosFromSyncResult", e);
            return result;
        }
    }

    /** Remove a categoria Jogos do dia. */
    public static List filterLiveCategories(List list) {
        if (list == null) {
            return null;
        }
        ArrayList out = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            Object category = list.get(i);
            if (category == null) {
                continue;
            }
            // Live categories try getCategoryName before getName, and getCategoryId before getId,
            // which is the reverse order of filterLiveStreams.
            String name = readStr(category, "getCategoryName");
            if (name == null || name.isEmpty()) {
                name = readStr(category, "getName");
            }
            if (JogosDoDiaOpener.isJogosDoDiaName(name)) {
                lastHiddenJogosCategory = category;
                String id = readStr(category, "getCategoryId");
                if (id == null || id.isEmpty()) {
                    id = readStr(category, "getId");
                }
                if (id != null && !id.isEmpty()) {
                    lastHiddenJogosId = id;
                }
                continue;
            }
            // Adult names are not checked here, so only null elements and the Jogos entry are
            // removed, whatever the flag says.
            out.add(category);
        }
        return out;
    }

    /**
     * Null and blank names never count as adult. Otherwise
     * ParentalControlController.isAdultCategory is asked about the trimmed name and then about the
     * name without the escaped leading prefix, with any exception from it ignored. After that the
     * method falls back to a keyword search.
     */
    public static boolean isAdultName(String name) {
        if (name == null) {
            return false;
        }
        String normalized = name.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        try {
            if (ParentalControlController.isAdultCategory(normalized)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        String withoutLock = normalized;
        // Removes the escaped prefix and any whitespace after it, so the remaining text is what
        // gets matched.
        if (withoutLock.startsWith("\uD83D\uDD12")) {
            withoutLock = withoutLock.replaceFirst("^\uD83D\uDD12\\s*", "").trim();
        }
        try {
            if (ParentalControlController.isAdultCategory(withoutLock)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Locale.ROOT keeps uppercasing independent of device language, e.g. "Canal Erótico"
        // becomes "CANAL ERÓTICO" and matches the accented keyword. The final test checks the
        // trimmed name, prefix included, for an escaped character instead of a keyword.
        String upper = withoutLock.toUpperCase(Locale.ROOT);
        return upper.contains("ADULT")
                || upper.contains("ADULTO")
                || upper.contains("XXX")
                || upper.contains("+18")
                || upper.contains("18+")
                || upper.contains("EROTIC")
                || upper.contains("ERÓTIC")
                || upper.contains("PORN")
                || upper.contains("SEXY")
                || upper.contains("ONLYFANS")
                || upper.contains("HOT LIVE")
                || normalized.contains("\uD83D\uDD1E");
    }

    /**
     * Calls a public no-argument method by name and returns its value as a string. A missing
     * method, a null value or any exception gives null, which every caller treats as absent.
     */
    private static String readStr(Object target, String method) {
        try {
            Object v = target.getClass().getMethod(method).invoke(target);
            return v != null ? String.valueOf(v) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Safe to call repeatedly: the entry is created at most once per rail and later calls only
     * refresh its label. It first lets two other controllers set up their own rail items, then
     * builds a row with icon, title and status, wires focus, click and key handling, and inserts
     * it at a computed position.
     */
    public static void ensureMenuEntry(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // Failures in the other controllers are swallowed, so the adult entry is still added
            // after them.
            RenewOverlayController.ensureMenuEntry(activity);
        } catch (Throwable ignored) {
        }
        try {
            MenuIcons.fixProfileRailIcons(activity);
        } catch (Throwable ignored) {
        }
        // The rail is found by resource name; if it is absent or not a ViewGroup, nothing is
        // added.
        View rail = findByName(activity, "sideMenuRail");
        if (!(rail instanceof ViewGroup)) {
            return;
        }
        final ViewGroup railGroup = (ViewGroup) rail;
        View existing = activity.getWindow().getDecorView().findViewWithTag(TAG_ENTRY);
        // An entry already in this rail only has its label refreshed. One under a different parent
        // is detached, and a new entry is built for this rail.
        if (existing != null && existing.getParent() == railGroup) {
            refreshStatusLabel(activity, existing);
            return;
        }
        if (existing != null) {
            try {
                ((ViewGroup) existing.getParent()).removeView(existing);
            } catch (Throwable ignored) {
            }
        }

        // Sizes are given in dp and multiplied by density, e.g. at density 2.0 the 8 dp padding is
        // 16 px and the 18 dp icon is 36 px.
        final float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout entry = new LinearLayout(activity);
        entry.setTag(TAG_ENTRY);
        entry.setOrientation(LinearLayout.HORIZONTAL);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setFocusable(true);
        entry.setClickable(true);
        int pad = Math.round(8f * density);
        entry.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8f * density);
        bg.setColor(0x00000000);
        entry.setBackground(bg);

        ImageView icon = new ImageView(activity);
        try {
            // The icon is looked up by drawable name, ic_menu_lock first and then ic_lock; with
            // neither found the icon stays empty but the entry is still shown.
            int iconRes = activity.getResources().getIdentifier(
                    "ic_menu_lock", "drawable", activity.getPackageName());
            if (iconRes == 0) {
                iconRes = activity.getResources().getIdentifier(
                        "ic_lock", "drawable", activity.getPackageName());
            }
            if (iconRes != 0) {
                icon.setImageResource(iconRes);
            }
        } catch (Throwable ignored) {
        }
        icon.setColorFilter(Color.WHITE);
        int iconPx = Math.round(18f * density);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconPx, iconPx);
        entry.addView(icon, iconLp);

        LinearLayout textCol = new LinearLayout(activity);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all the space left after the icon.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        textLp.leftMargin = Math.round(10f * density);

        TextView title = new TextView(activity);
        title.setText("Conteúdo Adulto");
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        textCol.addView(title);

        TextView status = new TextView(activity);
        status.setTag(TAG_STATUS);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        textCol.addView(status);

        entry.addView(textCol, textLp);
        // Label text and color come from the current flag before the entry is attached.
        refreshStatusLabel(activity, entry);

        // Gaining focus swaps in the FocusTheme drawable. Losing focus installs a new transparent
        // rounded background instead of restoring the earlier object.
        entry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    v.setBackground(FocusTheme.neonRounded(density, 8f * density));
                } else {
                    GradientDrawable clear = new GradientDrawable();
                    clear.setCornerRadius(8f * density);
                    clear.setColor(0x00000000);
                    v.setBackground(clear);
                }
            }
        });

        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While VodCatalogController.isProfileMenuOpenGrace() is true the click does
                // nothing. Otherwise the other panels are hidden before the PIN prompt, and any
                // exception is logged instead of being thrown.
                if (VodCatalogController.isProfileMenuOpenGrace()) {
                    return;
                }
                try {
                    FavoriteTeamController.hidePanel(activity);
                    NetworkProtectionController.hidePanel(activity);
                    RenewOverlayController.hidePanel(activity);
                    promptToggle(activity);
                } catch (Throwable e) {
                    Log.e("XPlayAdult", "toggle failed", e);
                }
            }
        });
        entry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled. Center and enter are consumed even during the grace
                // window, while every other key returns false so normal focus movement still
                // works.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (VodCatalogController.isProfileMenuOpenGrace()) {
                        return true;
                    }
                    v.performClick();
                    return true;
                }
                return false;
            }
        });

        // Insert position: just after the network-protection entry if it is in this rail, else
        // after the account entry, else index 2 or the child count if smaller. E.g. a protect
        // entry at index 3 gives 4, and a rail with one child and no anchors gives 1.
        final int rawRail = railGroup.getChildCount();
        View afterProtect = activity.getWindow().getDecorView().findViewWithTag(
                "xplay_net_protect_entry");
        View afterAccount = activity.getWindow().getDecorView().findViewWithTag("xplay_minha_conta_entry");
        int anchor;
        if (afterProtect != null && afterProtect.getParent() == railGroup) {
            anchor = railGroup.indexOfChild(afterProtect) + 1;
        } else if (afterAccount != null && afterAccount.getParent() == railGroup) {
            anchor = railGroup.indexOfChild(afterAccount) + 1;
        } else {
            anchor = Math.min(2, rawRail);
        }
        try {
            // The index is clamped to the current child count; if the insert still throws, the
            // entry is appended at the end with default layout params.
            railGroup.addView(
                    entry,
                    Math.min(anchor, railGroup.getChildCount()),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        } catch (Throwable ignored) {
            railGroup.addView(entry);
        }
    }

    /**
     * Finds the status label by tag inside the given entry. A null entry or missing label does
     * nothing, which covers applyToggle when no entry is on screen.
     */
    private static void refreshStatusLabel(Activity activity, View entry) {
        if (entry == null) {
            return;
        }
        View statusView = entry.findViewWithTag(TAG_STATUS);
        if (!(statusView instanceof TextView)) {
            return;
        }
        boolean on = isEnabled(activity);
        TextView status = (TextView) statusView;
        status.setText(on ? "Ativado" : "Desativado");
        status.setTextColor(on ? 0xFF7CFFB2 : 0xFFFFB074);
    }

    /**
     * Null or finishing activities get no dialog. The target is fixed as the opposite of the flag
     * read now, so the callback sets that value after a correct PIN rather than flipping whatever
     * is current by then.
     */
    public static void promptToggle(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final boolean current = isEnabled(activity);
        final boolean target = !current;
        showPinDialog(
                activity,
                target
                        ? "Digite a senha parental para ativar o conteúdo adulto."
                        : "Digite a senha parental para desativar o conteúdo adulto.",
                new Runnable() {
                    @Override
                    public void run() {
                        applyToggle(activity, target);
                    }
                });
    }

    /**
     * Order: save the flag, schedule the category refresh, update the label found by tag in the
     * decor view, then show a toast. The refresh is posted, so it runs after this method returns
     * and sees the saved flag.
     */
    private static void applyToggle(Activity activity, boolean enabled) {
        setEnabled(activity, enabled);
        refreshLiveCategories(activity);
        View entry = activity.getWindow().getDecorView().findViewWithTag(TAG_ENTRY);
        refreshStatusLabel(activity, entry);
        Toast.makeText(
                activity,
                enabled ? "Conteúdo adulto ativado" : "Conteúdo adulto desativado",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the main looper with an 80 ms delay, so filtering runs on the UI thread whichever
     * thread calls this; null activities are ignored.
     */
    public static void refreshLiveCategories(final Activity activity) {
        if (activity == null) {
            return;
        }
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyCategoryFilterNow(activity);
            }
        }, 80L);
    }

    /**
     * Re-applies filtering to the host activity through reflection on members declared by its
     * runtime class (getDeclaredField and getDeclaredMethod do not search superclasses). The steps
     * run in order: bindLists(false), filter uiCategories, choose a selection, submit to
     * categoryAdapter, refresh channels. A missing bindLists or a failed selection step is
     * skipped, while failure to read uiCategories or reach the adapter stops everything after it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void applyCategoryFilterNow(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            // bindLists(false) is invoked before uiCategories is read; if it is missing or throws,
            // the field's current value is filtered instead.
            Method bind = activity.getClass().getDeclaredMethod("bindLists", boolean.class);
            bind.setAccessible(true);
            bind.invoke(activity, Boolean.FALSE);
        } catch (Throwable ignored) {
        }
        List filtered;
        try {
            Field uiField = activity.getClass().getDeclaredField("uiCategories");
            uiField.setAccessible(true);
            Object rawUi = uiField.get(activity);
            if (!(rawUi instanceof List)) {
                return;
            }
            // The filtered result is a new list; the uiCategories field is not reassigned, and the
            // list is only handed to the adapter below.
            filtered = filterUiCategories((List) rawUi);
            if (filtered == null) {
                return;
            }
        } catch (Throwable e) {
            Log.w("XPlayAdult", "applyCategoryFilterNow", e);
            return;
        }
        Object pick = null;
        int pickIndex = 0;
        try {
            Field selField = activity.getClass().getDeclaredField("selectedCategory");
            selField.setAccessible(true);
            Object selected = selField.get(activity);
            String selId = selected != null ? readStr(selected, "getId") : null;
            String selName = selected != null ? readStr(selected, "getName") : null;
            // The selection is kept only if it is neither adult nor Jogos and its id is still in
            // the filtered list; otherwise the first entry is chosen. E.g. selected id "12" at
            // filtered index 3 gives pick index 3, and if "12" is gone the index is 0.
            boolean selectedHidden = isAdultName(selId)
                    || isAdultName(selName)
                    || JogosDoDiaOpener.isJogosDoDiaName(selName);
            if (selected != null && !selectedHidden) {
                for (int i = 0; i < filtered.size(); i++) {
                    Object candidate = filtered.get(i);
                    String cid = readStr(candidate, "getId");
                    if (selId != null && selId.equals(cid)) {
                        pick = candidate;
                        pickIndex = i;
                        break;
                    }
                }
            }
            if (pick == null && !filtered.isEmpty()) {
                pick = filtered.get(0);
                pickIndex = 0;
            }
            if (pick != null) {
                // selectedCategory is written only when a pick exists; an empty filtered list
                // leaves the old value in place.
                selField.set(activity, pick);
            }
        } catch (Throwable ignored) {
        }
        try {
            Field adapterField = activity.getClass().getDeclaredField("categoryAdapter");
            adapterField.setAccessible(true);
            Object adapter = adapterField.get(activity);
            if (adapter != null) {
                // submit(List, int) receives the filtered list and the pick index. With no pick
                // the index is 0, and the method returns before refreshing channels.
                adapter.getClass().getMethod("submit", List.class, int.class)
                        .invoke(adapter, filtered, pickIndex);
            }
            if (pick == null) {
                return;
            }
        } catch (Throwable e) {
            Log.w("XPlayAdult", "applyCategoryFilterNow", e);
            return;
        }
        try {
            // Class.forName supplies the parameter type for refreshChannelsForCategory; if that
            // class or method is missing, the channel refresh is skipped without a log.
            Method refresh = activity.getClass().getDeclaredMethod(
                    "refreshChannelsForCategory",
                    Class.forName("com.zendavex.br.data.UiCategory"));
            refresh.setAccessible(true);
            refresh.invoke(activity, pick);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a full-screen dimmed dialog with a PIN field, an error line and two buttons. onOk
     * runs only after ParentalControlController.verifyPin accepts the entered digits, and the
     * dialog is dismissed before onOk runs. Cancel or back closes the dialog without calling onOk.
     */
    private static void showPinDialog(final Activity activity, String message, final Runnable onOk) {
        final float density = activity.getResources().getDisplayMetrics().density;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xF2000000);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16f * density);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xFF0E1424);
        panelBg.setCornerRadius(14f * density);
        panelBg.setStroke(Math.round(1.2f * density), 0x553B6CFF);
        panel.setBackground(panelBg);

        TextView title = new TextView(activity);
        title.setText("Conteúdo Adulto");
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        panel.addView(title);

        TextView msg = new TextView(activity);
        msg.setText(message);
        msg.setTextColor(0xFFB8C4D9);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = Math.round(8f * density);
        msgLp.bottomMargin = Math.round(10f * density);
        panel.addView(msg, msgLp);

        final EditText pin = pinEdit(activity, "Senha (4 dígitos)");
        panel.addView(pin, fullWidth(activity, 10));

        final TextView errorText = new TextView(activity);
        errorText.setTextColor(0xFFFF6B6B);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        errorText.setVisibility(View.GONE);
        panel.addView(errorText, fullWidth(activity, 6));

        TextView confirmBtn = actionBtn(activity, "Confirmar", true);
        TextView cancelBtn = actionBtn(activity, "Cancelar", false);
        panel.addView(confirmBtn, fullWidth(activity, 10));
        panel.addView(cancelBtn, fullWidth(activity, 6));

        // D-pad order pin, then Confirm, then Cancel is wired by id; the buttons get ids from
        // View.generateViewId in actionBtn, which these links depend on.
        confirmBtn.setNextFocusDownId(cancelBtn.getId());
        cancelBtn.setNextFocusUpId(confirmBtn.getId());
        pin.setNextFocusDownId(confirmBtn.getId());
        confirmBtn.setNextFocusUpId(pin.getId());

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View.OnClickListener confirm = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-digit characters are removed before checking. A wrong PIN shows the error,
                // refocuses the field and keeps the dialog open for another try.
                String entered = digits(pin);
                if (!ParentalControlController.verifyPin(activity, entered)) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("Senha incorreta.");
                    pin.requestFocus();
                    return;
                }
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        };
        confirmBtn.setOnClickListener(confirm);
        pin.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Down arrow jumps to Confirm. Center or enter submits only once at least four
                // digits are typed, otherwise the key falls through. The IME Done action below
                // submits at any length and leaves the check to verifyPin.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    confirmBtn.requestFocus();
                    return true;
                }
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        && digits(pin).length() >= 4) {
                    confirm.onClick(v);
                    return true;
                }
                return false;
            }
        });
        pin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirm.onClick(v);
                    return true;
                }
                return false;
            }
        });

        // The panel is 360 dp wide (720 px at density 2.0), with wrap-content height, centered in
        // the full-screen root.
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                Math.round(360f * density),
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(panel, panelLp);

        dialog.setContentView(root);
        dialog.show();
        // Focus is requested from a posted runnable, after show() has attached the dialog window.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                pin.requestFocus();
            }
        });
    }

    private static void showCreatePinThenToggle(final Activity activity, final boolean enableAfter) {
        final float density = activity.getResources().getDisplayMetrics().density;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xF2000000);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16f * density);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xFF0E1424);
        panelBg.setCornerRadius(14f * density);
        panelBg.setStroke(Math.round(1.2f * density), 0x553B6CFF);
        panel.setBackground(panelBg);

        TextView title = new TextView(activity);
        title.setText("Criar senha parental");
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        panel.addView(title);

        TextView msg = new TextView(activity);
        msg.setText("Você ainda não possui senha. Crie 4 dígitos para proteger o conteúdo adulto.");
        msg.setTextColor(0xFFB8C4D9);
        msg.setGravity(Gravity.CENTER);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = Math.round(8f * density);
        msgLp.bottomMargin = Math.round(10f * density);
        panel.addView(msg, msgLp);

        final EditText newPin = pinEdit(activity, "Nova senha");
        final EditText confirmPin = pinEdit(activity, "Confirmar senha");
        panel.addView(newPin, fullWidth(activity, 8));
        panel.addView(confirmPin, fullWidth(activity, 8));

        final TextView errorText = new TextView(activity);
        errorText.setTextColor(0xFFFF6B6B);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        errorText.setVisibility(View.GONE);
        panel.addView(errorText, fullWidth(activity, 6));

        TextView saveBtn = actionBtn(activity, "Salvar e continuar", true);
        TextView cancelBtn = actionBtn(activity, "Cancelar", false);
        panel.addView(saveBtn, fullWidth(activity, 10));
        panel.addView(cancelBtn, fullWidth(activity, 6));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String a = digits(newPin);
                String b = digits(confirmPin);
                if (a.length() != 4) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("A senha deve ter 4 dígitos.");
                    newPin.requestFocus();
                    return;
                }
                if (!a.equals(b)) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("As senhas não coincidem.");
                    confirmPin.requestFocus();
                    return;
                }
                savePin(activity, a);
                dialog.dismiss();
                applyToggle(activity, enableAfter);
            }
        });

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                Math.round(360f * density),
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        root.addView(panel, panelLp);

        dialog.setContentView(root);
        dialog.show();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                newPin.requestFocus();
            }
        });
    }

    /**
     * Numeric password field capped at 4 characters by a LengthFilter and masked on screen. Done
     * is set as the IME action so onEditorAction can submit.
     */
    private static EditText pinEdit(Activity activity, String hint) {
        float density = activity.getResources().getDisplayMetrics().density;
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setHintTextColor(0x88FFFFFF);
        input.setTextColor(0xFFFFFFFF);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        GradientDrawable field = new GradientDrawable();
        field.setColor(0xFF182033);
        field.setCornerRadius(10f * density);
        field.setStroke(Math.round(1f * density), 0x553B6CFF);
        input.setBackground(field);
        int p = Math.round(10f * density);
        input.setPadding(p, p, p, p);
        return input;
    }

    /**
     * Each button gets a generated id so focus links can point at it. Losing focus rebuilds the
     * plain background in the primary or secondary color instead of reusing the first drawable.
     */
    private static TextView actionBtn(Activity activity, String text, boolean primary) {
        final float density = activity.getResources().getDisplayMetrics().density;
        TextView btn = new TextView(activity);
        btn.setId(View.generateViewId());
        btn.setText(text);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        btn.setFocusable(true);
        btn.setClickable(true);
        int p = Math.round(10f * density);
        btn.setPadding(p, p, p, p);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(10f * density);
        normal.setColor(primary ? 0xFF3B6CFF : 0xFF243049);
        btn.setBackground(normal);
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    v.setBackground(FocusTheme.neonRounded(density, 10f * density));
                } else {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(10f * density);
                    bg.setColor(primary ? 0xFF3B6CFF : 0xFF243049);
                    v.setBackground(bg);
                }
            }
        });
        return btn;
    }

    /**
     * Match-parent width, wrap-content height and a top margin converted from dp, e.g. topDp 6 at
     * density 1.5 gives 9 px.
     */
    private static LinearLayout.LayoutParams fullWidth(Activity activity, int topDp) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(topDp * density);
        return lp;
    }

    /**
     * Trims the text and deletes every non-digit, e.g. " 12a3 " gives "123"; a null field or null
     * text gives the empty string.
     */
    private static String digits(EditText input) {
        if (input == null || input.getText() == null) {
            return "";
        }
        return input.getText().toString().trim().replaceAll("\\D", "");
    }

    private static boolean hasRegisteredPin(Activity activity) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PARENTAL_PREFS, Context.MODE_PRIVATE);
            String saved = prefs.getString(KEY_PIN, "");
            return saved != null && saved.trim().length() == 4;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void savePin(Activity activity, String pin) {
        try {
            activity.getSharedPreferences(PARENTAL_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_PIN, pin.trim())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the application context and falls back to the given context if that call throws.
     * With a null argument it asks android.app.ActivityThread.currentApplication through
     * reflection, and returns null if every route fails.
     */
    private static Context appContext(Context context) {
        if (context != null) {
            try {
                return context.getApplicationContext();
            } catch (Throwable ignored) {
                return context;
            }
        }
        try {
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Object app = atClass.getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return ((Context) app).getApplicationContext();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Looks up a view id by resource name in the app package; getIdentifier returns 0 when the
     * name is unknown, which maps to null here, as does any exception.
     */
    private static View findByName(Activity activity, String idName) {
        try {
            int id = activity.getResources().getIdentifier(
                    idName, "id", activity.getPackageName());
            return id != 0 ? activity.findViewById(id) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

}
