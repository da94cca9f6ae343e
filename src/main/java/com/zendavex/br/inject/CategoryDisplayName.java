/*
 * Rewrites category and channel names shown in an activity into display form, and reports the
 * installed version. The apply methods change one TextView. refreshActivity finds the title and
 * the current list rows by resource name and applies the category or channel rule to each.
 * syncCategoriesFromActivity rewrites the category adapter's data through reflection. A name is
 * replaced only when cleaning gives a different, non-empty string.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavex.br.BuildConfig;
import com.zendavex.br.data.UiCategory;
import com.zendavex.br.ui.CategoryAdapter;
import com.zendavex.br.ui.CategoryNameUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Nomes de exibição: categorias sem prefixo de país, separadores e marcas de qualidade
 * (CategoryNameUtil.cleanCategory); canais só sem o prefixo de país, porque a qualidade
 * distingue canais ("GLOBO FHD" x "GLOBO SD"). Também a versão instalada para o Sobre.
 */
public final class CategoryDisplayName {
    /**
     * Matches an optional opening bracket or pipe, a country code and at least one separator, in
     * any case. "[BR] SBT" and "BR: GLOBO FHD" lose the prefix, while "BRAVO" is kept because no
     * separator follows the code.
     */
    private static final Pattern CHANNEL_PREFIX = Pattern.compile(
            "^\\s*[\\[(|]?\\s*(PT-BR|BRASIL|BRA|BR|PT|US|USA|UK|ES|LATAM|LAT|AR|MX)\\s*(?:[\\])|:»>\\-–—]\\s*)+",
            Pattern.CASE_INSENSITIVE);

    private CategoryDisplayName() {}

    /**
     * Falls back to the build's version name when package info is missing or has no name.
     */
    public static String installedName(Context context) {
        PackageInfo pi = packageInfo(context);
        return pi != null && pi.versionName != null ? pi.versionName : BuildConfig.VERSION_NAME;
    }

    public static long installedCode(Context context) {
        PackageInfo pi = packageInfo(context);
        if (pi == null) return BuildConfig.VERSION_CODE;
        // From API 28 on the code is read as a long; before that the int field is used.
        return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
    }

    public static void applyCategory(TextView view) {
        if (view == null || view.getText() == null) return;
        String raw = view.getText().toString();
        String clean = CategoryNameUtil.cleanCategory(raw);
        // A name that cleans down to nothing keeps its raw text.
        if (!clean.isEmpty() && !clean.equals(raw)) view.setText(clean);
    }

    public static void applyChannel(TextView view) {
        if (view == null || view.getText() == null) return;
        String raw = view.getText().toString();
        // Only the first prefix match is removed and the rest is trimmed, so quality tags stay. A
        // text that is nothing but a prefix cleans to empty and is left as it was.
        String clean = CHANNEL_PREFIX.matcher(raw).replaceFirst("").trim();
        if (!clean.isEmpty() && !clean.equals(raw)) view.setText(clean);
    }

    /** Reaplica os nomes ao título e às linhas visíveis das listas de categorias e canais. */
    public static void refreshActivity(Activity activity) {
        if (activity == null) return;
        // Views are looked up by resource name at runtime. An id this layout lacks gives null, and
        // that part is skipped.
        View title = find(activity, "txtCategoryTitle");
        if (title instanceof TextView) applyCategory((TextView) title);
        View cats = find(activity, "categoryList");
        if (cats instanceof ViewGroup) applyRows(activity, (ViewGroup) cats, "txtCategory", false);
        View channels = find(activity, "channelList");
        if (channels instanceof ViewGroup) applyRows(activity, (ViewGroup) channels, "txtChannelName", true);
    }

    /**
     * Troca, na lista de categorias da activity e no adapter, os nomes crus pelos de exibição,
     * mantendo ids e seleção. Só reenvia ao adapter quando algum nome mudou.
     */
    @SuppressWarnings("unchecked")
    public static void syncCategoriesFromActivity(Activity activity) {
        if (activity == null) return;
        try {
            // If the field is missing, is not a CategoryAdapter or can't be read, the method
            // returns and changes nothing.
            Field af = activity.getClass().getDeclaredField("categoryAdapter");
            af.setAccessible(true);
            Object a = af.get(activity);
            if (!(a instanceof CategoryAdapter)) return;
            CategoryAdapter adapter = (CategoryAdapter) a;
            List<UiCategory> out = new ArrayList<>();
            boolean changed = false;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                UiCategory c = adapter.itemAt(i);
                if (c == null) continue;
                // Virtual categories keep their names. An entry whose name is already clean, or
                // cleans to empty, is reused as the same object.
                String clean = c.isVirtual() ? c.getName() : CategoryNameUtil.cleanCategory(c.getName());
                if (clean.isEmpty() || clean.equals(c.getName())) {
                    out.add(c);
                } else {
                    out.add(new UiCategory(c.getId(), clean, c.isVirtual()));
                    changed = true;
                }
            }
            // Once every name is clean, a repeat call finds no change and skips the resubmit.
            if (!changed) return;
            // Passing the current selected index keeps the highlighted row, and the copied ids
            // keep lookups by id working.
            adapter.submit(out, adapter.getSelectedIndex());
            try {
                // The activity's own list is replaced too, so it matches what the adapter holds.
                // If this fails, the adapter keeps the new names anyway.
                Field lf = activity.getClass().getDeclaredField("uiCategories");
                lf.setAccessible(true);
                lf.set(activity, out);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    private static void applyRows(Activity a, ViewGroup list, String idName, boolean channel) {
        // Only the children the list container holds right now are visited.
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) return;
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (!(v instanceof TextView)) continue;
            if (channel) applyChannel((TextView) v); else applyCategory((TextView) v);
        }
    }

    private static View find(Activity a, String idName) {
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        return id != 0 ? a.findViewById(id) : null;
    }

    @SuppressWarnings("deprecation")
    private static PackageInfo packageInfo(Context context) {
        if (context == null) return null;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
