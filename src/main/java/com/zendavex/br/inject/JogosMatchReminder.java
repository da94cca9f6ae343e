/*
 * Keeps per-match kickoff reminders in private SharedPreferences: a set of enabled match keys,
 * plus "title:", "when:", "fired:" and "defer:" entries for each key. An exact RTC_WAKEUP alarm
 * delivers a broadcast to JogosReminderReceiver, which calls onAlarm. toggle and enableMatch check
 * a match before enable stores and schedules it: it must not be ended, and its kickoff must parse
 * and be at most a minute old. disable removes every entry for the key and cancels its alarm. A
 * due reminder from onAlarm or checkDue goes through maybeFire, which can push it back while
 * cached catalog data still says "soon". fire then posts the notification and sets "fired:".
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * XPlay TV BR — match kickoff reminders.
 *
 * Stores the reminder keys, match titles and kickoff epoch ms in
 * SharedPreferences and (when a kickoff time can be parsed from `timeLabel`)
 * an AlarmManager exact alarm targeted at JogosReminderReceiver.
 *
 * Enabling a reminder asks for POST_NOTIFICATIONS on Android 13+ only when
 * the user takes action. Checking a match's status only looks at the
 * FutebolsCatalog memory/cache data.
 */
public final class JogosMatchReminder {

    /**
     * schedule writes this action and these extras and onAlarm reads them; cancelAlarm only reuses
     * the action, because extras do not count when PendingIntents are matched.
     */
    public static final String ACTION = "com.zendavex.br.inject.JOGOS_MATCH_REMINDER";
    public static final String EXTRA_KEY = "match_key";
    public static final String EXTRA_TITLE = "match_title";
    public static final String EXTRA_WHEN = "kickoff_at";

    /**
     * KEYS holds the set of enabled match keys; a key under the FIRED prefix means its
     * notification was already posted.
     */
    private static final String PREFS = "xplay_jogos_reminders_v1";
    private static final String KEYS = "keys";
    private static final String CHANNEL = "jogos_reminders";
    private static final String FIRED = "fired:";

    private JogosMatchReminder() { }

    /**
     * A null or empty key is never reported as enabled.
     */
    public static boolean isEnabled(Context ctx, String key) {
        if (ctx == null || key == null || key.isEmpty()) return false;
        return loadKeys(ctx).contains(key);
    }

    /** Toggle from the panel. Returns true when the reminder is now active. */
    public static boolean toggle(Activity activity, JogosDoDiaChannels.Match match) {
        // The ended check comes before the enabled check, so for an ended match this returns false
        // and leaves any stored reminder in place.
        if (activity == null || match == null) return false;
        String key = matchKey(match);
        if (key.isEmpty()) return false;
        if (isEnded(match)) {
            Toast.makeText(activity, "Jogo encerrado", Toast.LENGTH_SHORT).show();
            return false;
        }
        // An enabled reminder is removed and false is returned; otherwise enableMatch runs with
        // announce=true and shows its own result toasts.
        if (isEnabled(activity, key)) {
            disable(activity, key);
            Toast.makeText(activity, "Lembrete removido", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return enableMatch(activity, match, true);
        }
    }

    /**
     * Returns true at once for a key that is already enabled, without rescheduling; announce=false
     * enables silently and only suppresses the toasts.
     */
    public static boolean enableMatch(Activity activity, JogosDoDiaChannels.Match match, boolean announce) {
        if (activity == null || match == null) return false;
        String key = matchKey(match);
        if (key.isEmpty()) return false;
        if (isEnded(match)) {
            if (announce) Toast.makeText(activity, "Jogo encerrado", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isEnabled(activity, key)) return true;
        // Zero means timeLabel was not exactly "HH:MM", so no alarm time exists.
        long when = kickoffAtMillis(match);
        if (when <= 0L) {
            if (announce) Toast.makeText(activity, "Horário do jogo indisponível", Toast.LENGTH_SHORT).show();
            return false;
        }
        // One minute of grace: a 20:00 kickoff can still be enabled until 20:01, and later
        // attempts return false.
        if (when < System.currentTimeMillis() - 60_000L) {
            if (announce) Toast.makeText(activity, "Esse jogo já passou", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The permission request does not wait for the user's answer, so the reminder is stored
        // and scheduled whether or not it is granted.
        ensureNotifPermission(activity);
        enable(activity, key, match.title, when);
        if (announce) {
            Toast.makeText(activity, "Lembrete ativado", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public static void disableMatch(Context ctx, JogosDoDiaChannels.Match match) {
        if (match == null) return;
        disable(ctx, matchKey(match));
    }

    /**
     * loadKeys returns a copy, so the whole set is changed and written back; "fired:" is cleared
     * so a re-enabled match can notify again.
     */
    public static void enable(Context ctx, String key, String title, long whenMillis) {
        if (ctx == null || key == null || key.isEmpty()) return;
        Set<String> keys = loadKeys(ctx);
        keys.add(key);
        prefs(ctx).edit()
                .putStringSet(KEYS, keys)
                .putString("title:" + key, title != null ? title : "Jogo")
                .putLong("when:" + key, whenMillis)
                .remove(FIRED + key)
                .apply();
        // apply updates the in-memory preferences at once, so an alarm arriving early already
        // finds the key enabled.
        schedule(ctx, key, title, whenMillis);
    }

    /**
     * Unlike enable, an empty key passes through here. The "defer:" counter is also cleared.
     */
    public static void disable(Context ctx, String key) {
        if (ctx == null || key == null) return;
        Set<String> keys = loadKeys(ctx);
        keys.remove(key);
        prefs(ctx).edit()
                .putStringSet(KEYS, keys)
                .remove("title:" + key)
                .remove("when:" + key)
                .remove(FIRED + key)
                .remove("defer:" + key)
                .apply();
        cancelAlarm(ctx, key);
    }

    /**
     * Opportunistic safety net: fires notifications for reminders whose
     * trigger time has passed, in case the exact alarm didn't fire.
     */
    public static void checkDue(Context ctx) {
        if (ctx == null) return;
        Set<String> keys = new HashSet<>(loadKeys(ctx));
        long now = System.currentTimeMillis();
        // Keys with no stored time, keys not yet due and keys already fired are skipped; maybeFire
        // may still postpone the rest instead of firing.
        for (String key : keys) {
            long when = prefs(ctx).getLong("when:" + key, 0L);
            if (when <= 0L) continue;
            if (now < when) continue;
            if (prefs(ctx).getBoolean(FIRED + key, false)) continue;
            maybeFire(ctx, key, prefs(ctx).getString("title:" + key, "Jogo"), when);
        }
    }

    /** BroadcastReceiver entry. Keeps the alarm intent thin. */
    public static void onAlarm(Context ctx, Intent intent) {
        // Alarms for keys no longer in the enabled set are dropped.
        if (ctx == null || intent == null) return;
        String key = intent.getStringExtra(EXTRA_KEY);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (key == null || key.isEmpty()) return;
        if (!isEnabled(ctx, key)) return;
        // The intent's time is preferred. For a deferred alarm it holds the deferred time, not the
        // kickoff, and the stored "when:" is only a fallback.
        long when = intent.getLongExtra(EXTRA_WHEN, prefs(ctx).getLong("when:" + key, 0L));
        maybeFire(ctx, key, title, when);
    }

    /**
     * Guard against false "started" alerts: re-checks the cached catalog
     * before firing. No cache data → fire optimistically (the alarm fires
     * AT kickoff). Still "soon" right after kickoff → give it 2 more min
     * (max 2 deferrals).
     */
    private static void maybeFire(Context ctx, String key, String title, long when) {
        // Trace for a 20:00 kickoff still "soon" in cache: the alarm at 20:00 sets defer=1 and
        // reschedules for 20:02. At 20:02 it sets defer=2 and reschedules for 20:04. At 20:04,
        // with defers at 2, it fires. Any exception fires immediately.
        try {
            if (prefs(ctx).getBoolean(FIRED + key, false)) return;
            long now = System.currentTimeMillis();
            if (isStillSoonInCache(ctx, key)) {
                int defers = prefs(ctx).getInt("defer:" + key, 0);
                if (defers < 2) {
                    prefs(ctx).edit().putInt("defer:" + key, defers + 1).apply();
                    // The later of now+2min and when+2min, so a late-running check still waits a
                    // full two minutes.
                    long next = Math.max(now + 120_000L, when + 120_000L);
                    schedule(ctx, key, title, next);
                    return;
                }
            }
            fire(ctx, key, title);
        } catch (Throwable t) {
            fire(ctx, key, title);
        }
    }

    /** True only when cached data says this match is still "soon" (or unknown). */
    private static boolean isStillSoonInCache(Context ctx, String key) {
        try {
            // Memory comes first; the on-disk cache is only tried for an Activity context, and a
            // receiver's context is not one.
            FutebolsCatalog.Data loaded = FutebolsCatalog.peekMemory();
            if (loaded == null && ctx instanceof Activity) {
                loaded = FutebolsCatalog.peekCache((Activity) ctx);
            }
            // No data, or no match with this key, gives false, and the caller then fires.
            if (loaded == null || loaded.matches == null) return false;
            for (JogosDoDiaChannels.Match m : loaded.matches) {
                if (m == null || !key.equals(matchKey(m))) continue;
                String status = m.status != null ? m.status : "";
                // Only the first entry with this key decides. An empty, "soon" or "unknown" status
                // counts as not started.
                return "soon".equals(status) || "unknown".equals(status) || status.isEmpty();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static long kickoffAtMillis(JogosDoDiaChannels.Match match) {
        if (match == null) return 0L;
        String time = match.timeLabel != null ? match.timeLabel.trim() : "";
        // Requires two-digit hours and minutes: "9:30" gives 0, while "20:30" is accepted.
        if (!time.matches("\\d{2}:\\d{2}")) return 0L;
        try {
            int h = Integer.parseInt(time.substring(0, 2));
            int m = Integer.parseInt(time.substring(3, 5));
            // The time is read as São Paulo local time; without a yyyy-MM-dd matchDate, today's
            // date in that zone is kept.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
            String iso = match.matchDate != null ? match.matchDate.trim() : "";
            boolean setDate = iso.matches("\\d{4}-\\d{2}-\\d{2}");
            if (setDate) {
                int y = Integer.parseInt(iso.substring(0, 4));
                // Calendar months are zero-based, hence the -1. Calendar is lenient by default, so
                // out-of-range values roll over rather than throw.
                int mo = Integer.parseInt(iso.substring(5, 7)) - 1;
                int d = Integer.parseInt(iso.substring(8, 10));
                c.set(Calendar.YEAR, y);
                c.set(Calendar.MONTH, mo);
                c.set(Calendar.DAY_OF_MONTH, d);
            }
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * An explicit key wins. Otherwise it is team1 + "x" + team2 + "|" + date + "|" + time, for
     * example "AxB||20:00" when the date is missing. Its hashCode is also the request code for the
     * alarm and the content intent.
     */
    public static String matchKey(JogosDoDiaChannels.Match match) {
        if (match == null) return "";
        if (match.key != null && !match.key.isEmpty()) return match.key;
        return (match.team1 != null ? match.team1 : "")
                + "x"
                + (match.team2 != null ? match.team2 : "")
                + "|"
                + (match.matchDate != null ? match.matchDate : "")
                + "|"
                + (match.timeLabel != null ? match.timeLabel : "");
    }

    /**
     * Only the exact status "ended" blocks a reminder.
     */
    private static boolean isEnded(JogosDoDiaChannels.Match match) {
        return match != null && "ended".equals(match.status);
    }

    private static void fire(Context ctx, String key, String title) {
        try {
            // The flag is checked and written before anything else, so later alarm and checkDue
            // calls for the same key return here.
            if (prefs(ctx).getBoolean(FIRED + key, false)) return;
            prefs(ctx).edit().putBoolean(FIRED + key, true).apply();
            ensureChannel(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String t = title != null && !title.isEmpty() ? title : "Jogo";
            // API 26+ requires a channel id, which ensureChannel has just created.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL)
                    : new Notification.Builder(ctx);
            // Tapping opens the app's launcher activity. If there is none, pi stays null and the
            // notification has no tap action.
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            PendingIntent pi = null;
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_IMMUTABLE declares the mutability that Android 12+ requires on
                // PendingIntents.
                int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                pi = PendingIntent.getActivity(ctx, key.hashCode(), launch, piFlags);
            }
            Notification notif = builder
                    .setContentTitle("O jogo comecou!")
                    .setContentText(t + " — Toque para assistir agora.")
                    .setSmallIcon(android.R.drawable.ic_menu_recent_history)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            // The id comes from the key, so posting again for the same key replaces that
            // notification instead of adding one.
            nm.notify(0x510000 | Math.abs(key.hashCode()), notif);
        } catch (Throwable t) {
            Log.w("XPlayJogosRemind", "fire", t);
            return;
        }
        // Clean the defer counter only once the notification actually fired.
        try { prefs(ctx).edit().remove("defer:" + key).apply(); } catch (Throwable ignored) {}
    }

    /**
     * The same request code and FLAG_UPDATE_CURRENT mean rescheduling a key replaces its earlier
     * alarm and refreshes the extras.
     */
    private static void schedule(Context ctx, String key, String title, long whenMillis) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(ctx, JogosReminderReceiver.class);
            intent.setAction(ACTION);
            intent.putExtra(EXTRA_KEY, key);
            intent.putExtra(EXTRA_TITLE, title != null ? title : "Jogo");
            intent.putExtra(EXTRA_WHEN, whenMillis);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getBroadcast(ctx, key.hashCode(), intent, flags);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The allow-while-idle variant lets the alarm fire in Doze on API 23+.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMillis, pi);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, whenMillis, pi);
            }
        } catch (Throwable t) {
            // A failure to schedule, such as a refused exact-alarm permission, is only logged;
            // checkDue is then the only way to notify.
            Log.w("XPlayJogosRemind", "schedule", t);
        }
    }

    /**
     * Rebuilds a PendingIntent with the same component, action and request code as schedule, which
     * is enough for cancel to match it.
     */
    private static void cancelAlarm(Context ctx, String key) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(ctx, JogosReminderReceiver.class);
            intent.setAction(ACTION);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getBroadcast(ctx, key.hashCode(), intent, flags);
            am.cancel(pi);
        } catch (Throwable ignored) {}
    }

    /**
     * Recreating an existing channel only updates its name and description, so calling this before
     * every notification is harmless.
     */
    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL,
                    "Lembretes de jogos",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Avisa quando o jogo começar");
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    private static void ensureNotifPermission(Activity activity) {
        // API 33 is Android 13, the first level with runtime POST_NOTIFICATIONS; 5107 is the
        // request code passed with the request.
        if (activity == null || Build.VERSION.SDK_INT < 33) return;
        try {
            if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            activity.requestPermissions(
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 5107);
        } catch (Throwable ignored) {}
    }

    /**
     * Always returns a new mutable set, and an empty one if nothing is stored or reading fails.
     */
    private static Set<String> loadKeys(Context ctx) {
        try {
            Set<String> raw = prefs(ctx).getStringSet(KEYS, null);
            return raw != null ? new HashSet<>(raw) : new HashSet<>();
        } catch (Throwable t) {
            return new HashSet<>();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context makes every caller's Context read and write the same preferences
        // file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Turns a yyyy-MM-dd string into "dd/MM" by slicing characters 8–9 and 5–6. Any string of ten
     * or more characters is sliced without checking its format.
     */
    public static String formatDateShort(String iso) {
        if (iso == null || iso.length() < 10) return "";
        try {
            String y = iso.substring(8, 10);
            String m = iso.substring(5, 7);
            return y + "/" + m;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
