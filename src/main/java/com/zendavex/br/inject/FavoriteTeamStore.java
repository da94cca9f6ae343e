/*
 * Stores the favorite team's name and logo, the alert lead time, and a one-day dismissal for a
 * single match in a private SharedPreferences file opened through the application context. The
 * getters return "" or 10 minutes when the context is null or anything fails, and the setters
 * ignore errors and write with apply, which is asynchronous.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

public final class FavoriteTeamStore {
    private static final String PREFS = "xplay_favorite_team_v1";
    private static final String KEY_NAME = "team_name";
    private static final String KEY_LOGO = "team_logo";
    private static final String KEY_DISMISS_KEY = "dismiss_match_key";
    private static final String KEY_DISMISS_DAY = "dismiss_day";
    private static final String KEY_ALERT_MIN = "alert_minutes";
    public static final int DEFAULT_ALERT_MINUTES = 10;

    private FavoriteTeamStore() { }

    public static boolean hasTeam(Context context) {
        String name = getTeamName(context);
        // A name made only of whitespace counts as no team.
        return name != null && !name.trim().isEmpty();
    }

    public static String getTeamName(Context context) {
        if (context == null) return "";
        try {
            return prefs(context).getString(KEY_NAME, "");
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getTeamLogo(Context context) {
        if (context == null) return "";
        try {
            return prefs(context).getString(KEY_LOGO, "");
        } catch (Throwable t) {
            return "";
        }
    }

    public static int getAlertMinutes(Context context) {
        if (context == null) return DEFAULT_ALERT_MINUTES;
        try {
            int m = prefs(context).getInt(KEY_ALERT_MIN, DEFAULT_ALERT_MINUTES);
            // Only 5, 10 or 30 are accepted; any other stored value, such as 15, reads back as 10.
            if (m != 5 && m != 10 && m != 30) return DEFAULT_ALERT_MINUTES;
            return m;
        } catch (Throwable t) {
            return DEFAULT_ALERT_MINUTES;
        }
    }

    public static void setAlertMinutes(Context context, int minutes) {
        if (context == null) return;
        try {
            // Values outside 5, 10 and 30 are stored as the default, so setAlertMinutes(15) saves
            // 10.
            int m = minutes == 5 || minutes == 10 || minutes == 30
                    ? minutes : DEFAULT_ALERT_MINUTES;
            prefs(context).edit().putInt(KEY_ALERT_MIN, m).apply();
        } catch (Throwable ignored) { }
    }

    public static void save(Context context, String name, String logo) {
        if (context == null) return;
        String cleanName = name == null ? "" : name.trim();
        String cleanLogo = logo == null ? "" : logo.trim();
        try {
            prefs(context)
                    .edit()
                    .putString(KEY_NAME, cleanName)
                    .putString(KEY_LOGO, cleanLogo)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    public static void clear(Context context) {
        if (context == null) return;
        try {
            // Removes only the team name and logo; the alert minutes and the dismissal stay as
            // they were.
            prefs(context)
                    .edit()
                    .remove(KEY_NAME)
                    .remove(KEY_LOGO)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /** Usuario dispensou este jogo neste dia (nao mostra mais hoje). */
    public static void dismissMatch(Context context, String matchKey) {
        if (context == null || matchKey == null || matchKey.isEmpty()) return;
        try {
            // Only one dismissal is kept: dismissing another match overwrites the key and the day.
            prefs(context)
                    .edit()
                    .putString(KEY_DISMISS_KEY, matchKey)
                    .putString(KEY_DISMISS_DAY, todaySp())
                    .apply();
        } catch (Throwable ignored) { }
    }

    public static boolean isMatchDismissed(Context context, String matchKey) {
        if (context == null || matchKey == null || matchKey.isEmpty()) return false;
        try {
            SharedPreferences p = prefs(context);
            // Both the match key and the stored day must match today, so a dismissal lapses by
            // itself at the next São Paulo date.
            if (!matchKey.equals(p.getString(KEY_DISMISS_KEY, ""))) return false;
            return todaySp().equals(p.getString(KEY_DISMISS_DAY, ""));
        } catch (Throwable t) {
            return false;
        }
    }

    private static String todaySp() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
        // The month gets +1 because Calendar months start at 0; nothing is zero-padded, so month
        // index 2 and day 7 give year-3-7.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
                + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
