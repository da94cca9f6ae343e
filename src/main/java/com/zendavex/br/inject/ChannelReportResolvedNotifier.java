/*
 * Fetches resolved channel-report notices from the server for up to two usernames, queues them by
 * id, and shows them one at a time in a dialog on the main thread. A poll runs on a background
 * thread, and only one runs at a time; a poll requested while another is running is replayed 400
 * ms after the first one finishes. When the user dismisses a dialog, the item leaves the inbox, is
 * acknowledged on a worker thread and its delivery key is saved in shared preferences; then the
 * next item is shown and a new poll follows. All state is static and shared across activities. The
 * last activity is held weakly, and a self-rescheduling runnable polls every 20 seconds.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Çözülen kanal şikayeti bildirimlerini sunucudan sorgular, kuyruğa alır ve sırayla gösterir.
 */
public final class ChannelReportResolvedNotifier {

    private static final String TAG = "ChannelReportResolved";
    private static final String PREFS = "xplay_channel_report_resolved";
    private static final String KEY_LAST_REPORT_USER = "last_report_username";
    private static final String KEY_SHOWN_KEYS = "shown_delivery_keys";
    /**
     * Older set of shown ids; it is still merged when reading and is deleted on every write of the
     * shown set.
     */
    private static final String KEY_SHOWN_IDS_LEGACY = "shown_ids";
    /**
     * Holds SystemClock.elapsedRealtime() of the last fetch; it is only consulted when maybePoll
     * is called with immediate set to false.
     */
    private static final String KEY_LAST_POLL_MS = "last_poll_elapsed";

    /** Kullanıcı bildirimi kapattıktan sonra yeni sorgu gecikmesi. */
    private static final long AFTER_DISMISS_POLL_MS = 500L;
    private static final long PERIODIC_MS = 20_000L;
    /**
     * Throttle window for non-immediate polls: a poll within 12 s of the last fetch only drains
     * the inbox.
     */
    private static final long MIN_POLL_INTERVAL_MS = 12_000L;
    /**
     * Delay before retrying presentation while a dialog is still up or a presentation slot is
     * claimed.
     */
    private static final long SHOW_RETRY_MS = 1_200L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * polling lets only one fetch thread exist; presenting is claimed just before a dialog is
     * shown and released on dismiss or failure; pendingRepoll remembers a poll that was skipped
     * because one was running.
     */
    private static final AtomicBoolean polling = new AtomicBoolean(false);
    private static final AtomicBoolean presenting = new AtomicBoolean(false);
    private static final AtomicBoolean pendingRepoll = new AtomicBoolean(false);

    /** id -> kayıt (çalışma anında) */
    private static final LinkedHashMap<Integer, QueuedItem> inbox = new LinkedHashMap<>();

    /**
     * Weak so that a finished activity can be collected; every entry point overwrites it, so
     * delayed callbacks act on the most recently seen activity.
     */
    private static volatile WeakReference<Activity> lastActivity = new WeakReference<>(null);
    /**
     * These describe the notice now on screen; dismissal and notifyUiCleared reset all three,
     * while a failed show resets only the id.
     */
    private static volatile int activeId = 0;
    private static volatile String activeUsername = "";
    private static volatile String activeDeliveryKey = "";

    /**
     * The reschedule sits in finally, so the 20 s loop keeps going even when there is no live
     * activity or maybePoll throws.
     */
    private static final Runnable periodicPoll = new Runnable() {
        @Override
        public void run() {
            try {
                Activity a = lastActivity.get();
                if (a != null && !a.isFinishing()) {
                    maybePoll(a, true);
                }
            } finally {
                MAIN.postDelayed(this, PERIODIC_MS);
            }
        }
    };

    private ChannelReportResolvedNotifier() {
    }

    /**
     * On resume the code polls immediately, schedules a follow-up at 5 s and restarts the periodic
     * loop.
     */
    public static void onMainResume(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        lastActivity = new WeakReference<>(activity);
        syncPresentingFlag();
        maybePoll(activity, true);
        scheduleFollowUpPoll(activity, 5_000L);
        ensurePeriodic();
    }

    /** Bildirim arayüzü temizlendiğinde durumu sıfırlar ve kuyruğu yeniden dener. */
    public static void notifyUiCleared() {
        presenting.set(false);
        activeId = 0;
        activeUsername = "";
        activeDeliveryKey = "";
        // The short delay lets the dialog finish closing before the next queued notice is tried.
        final Activity a = lastActivity.get();
        if (a != null && !a.isFinishing()) {
            MAIN.postDelayed(() -> drainAndShow(a), 300L);
        }
    }

    /**
     * The saved name becomes the second poll candidate; a blank or null name is ignored, so the
     * previously stored one stays.
     */
    public static void rememberReportUsername(Context context, String username) {
        if (context == null) {
            return;
        }
        String u = username != null ? username.trim() : "";
        if (u.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(KEY_LAST_REPORT_USER, u).apply();
    }

    /** Gecikmeli ek sorgu planlar (en az 2 sn). */
    public static void scheduleFollowUpPoll(final Activity activity, final long delayMs) {
        if (activity == null) {
            return;
        }
        lastActivity = new WeakReference<>(activity);
        // Clamps the delay: a request of 500 ms becomes 2000 ms, while 5000 ms is kept as is.
        final long d = Math.max(2_000L, delayMs);
        MAIN.postDelayed(() -> {
            // The callback reads lastActivity when it runs, not the activity that was passed in,
            // so it polls whichever activity registered last.
            Activity a = lastActivity.get();
            if (a != null && !a.isFinishing()) {
                Log.i(TAG, "follow-up poll d=" + d);
                maybePoll(a, true);
            }
        }, d);
    }

    /**
     * Schedules two independent follow-ups; each delay is clamped to at least 2 s.
     */
    public static void scheduleFollowUpPolls(Activity activity, long firstMs, long secondMs) {
        scheduleFollowUpPoll(activity, firstMs);
        scheduleFollowUpPoll(activity, secondMs);
    }

    /**
     * Removing before posting keeps a single periodic chain, however often resume happens.
     */
    private static void ensurePeriodic() {
        MAIN.removeCallbacks(periodicPoll);
        MAIN.postDelayed(periodicPoll, PERIODIC_MS);
    }

    /**
     * Runs a fetch, or just drains the inbox when throttled. Example with immediate set to false:
     * last=100000 and now=108000 give 8000 < 12000, so only drainAndShow is posted. A stored value
     * of 0 means no fetch has been recorded yet.
     */
    public static void maybePoll(Activity activity, boolean immediate) {
        if (activity == null) {
            return;
        }
        final Context appCtx = activity.getApplicationContext();
        lastActivity = new WeakReference<>(activity);
        syncPresentingFlag();

        if (!immediate) {
            long last = prefs(appCtx).getLong(KEY_LAST_POLL_MS, 0L);
            long now = SystemClock.elapsedRealtime();
            if (last > 0 && now - last < MIN_POLL_INTERVAL_MS) {
                MAIN.post(() -> drainAndShow(activity));
                return;
            }
        }

        // If a fetch thread is already running, the request is recorded and replayed from that
        // thread's finally block instead of starting a second thread.
        if (!polling.compareAndSet(false, true)) {
            pendingRepoll.set(true);
            Log.i(TAG, "poll deferred (already running)");
            return;
        }

        new Thread(() -> {
            try {
                // Insertion-ordered and deduplicated: the session name is fetched first, and a
                // cached name equal to it is not fetched a second time.
                LinkedHashSet<String> usernames = new LinkedHashSet<>();
                String sess = readUsername(activity);
                if (sess != null && !sess.isEmpty()) {
                    usernames.add(sess);
                }
                String cached = prefs(appCtx).getString(KEY_LAST_REPORT_USER, "");
                if (cached != null) {
                    cached = cached.trim();
                    if (!cached.isEmpty()) {
                        usernames.add(cached);
                    }
                }
                Log.i(TAG, "poll start candidates=" + usernames.size());
                if (usernames.isEmpty()) {
                    Log.w(TAG, "poll abort: empty username");
                    return;
                }

                // The fetch time is written only after a candidate exists, so an aborted poll does
                // not throttle the next one.
                prefs(appCtx).edit().putLong(KEY_LAST_POLL_MS, SystemClock.elapsedRealtime()).apply();
                // Loaded once per poll, so keys marked by a dismissal while this poll runs are not
                // visible here.
                Set<String> shown = loadShownKeys(appCtx);
                int enqueued = 0;

                for (String user : usernames) {
                    List<ChannelProblemApiClient.ResolvedNotice> list =
                            ChannelProblemApiClient.fetchPendingResolved(user);
                    int n = list != null ? list.size() : 0;
                    Log.i(TAG, "poll result userLen=" + user.length() + " count=" + n);
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                    for (int i = 0; i < list.size(); i++) {
                        ChannelProblemApiClient.ResolvedNotice n2 = list.get(i);
                        if (n2 == null || n2.id <= 0) {
                            continue;
                        }
                        String key = deliveryKey(n2);
                        // The notice was already shown on this device, so it is acknowledged again
                        // on the server and not queued.
                        if (shown.contains(key)) {
                            ChannelProblemApiClient.ackResolved(n2.id, user);
                            continue;
                        }
                        if (enqueue(n2, user, key)) {
                            enqueued++;
                        }
                    }
                }

                Log.i(TAG, "poll enqueued=" + enqueued + " inbox=" + inboxSize());
                // Drains even when nothing new was queued, so items left from earlier polls still
                // get shown.
                MAIN.post(() -> drainAndShow(activity));
            } catch (Throwable t) {
                Log.w(TAG, "poll fail", t);
            } finally {
                // The flag is cleared before pendingRepoll is checked, so the replayed poll can
                // acquire it.
                polling.set(false);
                if (pendingRepoll.compareAndSet(true, false)) {
                    Activity a = lastActivity.get();
                    if (a != null && !a.isFinishing()) {
                        MAIN.postDelayed(() -> maybePoll(a, true), 400L);
                    }
                }
            }
        }, "xplay-report-resolved").start();
    }

    /**
     * Returns false for a null notice, an id of 0 or less, or an id already queued with the same
     * delivery key. The same id with a different key replaces the stored item; LinkedHashMap keeps
     * that id's original queue position, and the call counts as enqueued.
     */
    private static boolean enqueue(ChannelProblemApiClient.ResolvedNotice n, String username, String deliveryKey) {
        if (n == null || n.id <= 0) {
            return false;
        }
        synchronized (inbox) {
            if (inbox.containsKey(n.id)) {
                QueuedItem ex = inbox.get(n.id);
                if (ex != null && deliveryKey.equals(ex.deliveryKey)) {
                    return false;
                }
            }
            inbox.put(n.id, new QueuedItem(n, username, deliveryKey));
            return true;
        }
    }

    private static int inboxSize() {
        synchronized (inbox) {
            return inbox.size();
        }
    }

    /**
     * Peeks at the oldest item without removing it; the item stays in the inbox until it is
     * dismissed, so a busy UI or a failed show retries the same notice. The busy retry re-reads
     * lastActivity rather than reusing the argument.
     */
    private static void drainAndShow(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        syncPresentingFlag();
        if (busyUi()) {
            MAIN.postDelayed(() -> {
                Activity a = lastActivity.get();
                if (a != null && !a.isFinishing()) {
                    drainAndShow(a);
                }
            }, SHOW_RETRY_MS);
            return;
        }
        QueuedItem next;
        synchronized (inbox) {
            Iterator<Map.Entry<Integer, QueuedItem>> it = inbox.entrySet().iterator();
            if (!it.hasNext()) {
                return;
            }
            next = it.next().getValue();
        }
        presentOne(activity, next);
    }

    /**
     * Busy state is checked again because this runs after posted delays. The compareAndSet claims
     * the single presentation slot before the dialog is created.
     */
    private static void presentOne(Activity activity, QueuedItem item) {
        if (activity == null || item == null || item.notice == null) {
            return;
        }
        syncPresentingFlag();
        if (busyUi()) {
            MAIN.postDelayed(() -> drainAndShow(activity), SHOW_RETRY_MS);
            return;
        }
        if (!presenting.compareAndSet(false, true)) {
            MAIN.postDelayed(() -> drainAndShow(activity), SHOW_RETRY_MS);
            return;
        }

        activeId = item.notice.id;
        activeUsername = item.username;
        activeDeliveryKey = item.deliveryKey;
        try {
            Log.i(TAG, "showing resolved notice id=" + item.notice.id + " inbox=" + inboxSize());
            ChannelProblemReportDialog.showResolvedNotice(
                    activity,
                    item.notice.message,
                    () -> onNoticeDismissed(activity, item));
        } catch (Throwable t) {
            // The item stays in the inbox, so the poll scheduled 2 s later drains and retries it.
            presenting.set(false);
            activeId = 0;
            Log.w(TAG, "show failed id=" + item.notice.id, t);
            MAIN.postDelayed(() -> maybePoll(activity, true), 2_000L);
        }
    }

    /**
     * The flags are cleared first so that the drainAndShow posted at the end is not blocked by
     * this notice's own state.
     */
    private static void onNoticeDismissed(Activity activity, QueuedItem item) {
        presenting.set(false);
        activeId = 0;
        activeUsername = "";
        activeDeliveryKey = "";
        // A null item yields id 0; removing 0 from the inbox does nothing, because enqueue never
        // stores ids of 0 or less.
        final int id = item != null && item.notice != null ? item.notice.id : 0;
        final String user = item != null ? item.username : "";
        final String key = item != null ? item.deliveryKey : "";
        final Context appCtx = activity != null ? activity.getApplicationContext() : null;

        synchronized (inbox) {
            inbox.remove(id);
        }
        Log.i(TAG, "resolved notice dismissed id=" + id + " remaining=" + inboxSize());

        new Thread(() -> {
            boolean acked = false;
            try {
                acked = ChannelProblemApiClient.ackResolved(id, user);
            } catch (Throwable ignored) {
            }
            // The key is marked as shown even when the ack fails; the next poll then finds it in
            // the shown set and acknowledges it again instead of showing it.
            if (appCtx != null && id > 0) {
                markShown(appCtx, key, id);
            }
            Log.i(TAG, "ack id=" + id + " ok=" + acked);
        }, "xplay-report-ack").start();

        if (activity != null && !activity.isFinishing()) {
            MAIN.post(() -> drainAndShow(activity));
            MAIN.postDelayed(() -> maybePoll(activity, true), AFTER_DISMISS_POLL_MS);
        }
    }

    /**
     * This only ever clears the flag: if no dialog is showing, or isShowing throws, presenting is
     * released. This prevents a stuck flag from blocking the queue forever.
     */
    private static void syncPresentingFlag() {
        try {
            if (!ChannelProblemReportDialog.isShowing()) {
                presenting.set(false);
            }
        } catch (Throwable ignored) {
            presenting.set(false);
        }
    }

    /**
     * Busy if a dialog is visible or the slot was claimed but the dialog has not appeared yet.
     */
    private static boolean busyUi() {
        syncPresentingFlag();
        try {
            if (ChannelProblemReportDialog.isShowing()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return presenting.get();
    }

    /**
     * Builds id@resolvedAt, for example id 42 with resolvedAt "x" gives "42@x", or just "42" when
     * resolvedAt is blank. A notice resolved again with a new timestamp therefore gets a new key
     * and is shown again.
     */
    private static String deliveryKey(ChannelProblemApiClient.ResolvedNotice n) {
        if (n == null) {
            return "";
        }
        String at = n.resolvedAt != null ? n.resolvedAt.trim() : "";
        if (at.isEmpty()) {
            return String.valueOf(n.id);
        }
        return n.id + "@" + at;
    }

    /**
     * Synchronized on the class because concurrent ack threads each read, modify and write the
     * set; without it, one thread's addition could be lost.
     */
    private static synchronized void markShown(Context appCtx, String deliveryKey, int id) {
        if (appCtx == null) {
            return;
        }
        Set<String> current = loadShownKeys(appCtx);
        if (deliveryKey != null && !deliveryKey.isEmpty()) {
            current.add(deliveryKey);
        } else if (id > 0) {
            current.add(String.valueOf(id));
        }
        // Past 120 entries, 80 are kept. HashSet order is arbitrary, so which older keys survive
        // is arbitrary, but the key just added is moved to the end of the list and so is always
        // kept. Example: 121 keys leave the last 80 of the list.
        if (current.size() > 120) {
            ArrayList<String> trim = new ArrayList<>(current);
            String added = deliveryKey != null && !deliveryKey.isEmpty() ? deliveryKey : String.valueOf(id);
            if (trim.remove(added)) {
                trim.add(added);
            }
            current = new HashSet<>(trim.subList(trim.size() - 80, trim.size()));
        }
        // The legacy key is dropped as well, so its ids survive only through the merged set
        // written here.
        prefs(appCtx).edit()
                .remove(KEY_SHOWN_KEYS)
                .remove(KEY_SHOWN_IDS_LEGACY)
                .putStringSet(KEY_SHOWN_KEYS, new HashSet<>(current))
                .apply();
    }

    /**
     * Returns a new mutable HashSet, so callers can add to it without touching the sets returned
     * by SharedPreferences.
     */
    private static Set<String> loadShownKeys(Context appCtx) {
        HashSet<String> out = new HashSet<>();
        Set<String> raw = prefs(appCtx).getStringSet(KEY_SHOWN_KEYS, null);
        if (raw != null) {
            out.addAll(raw);
        }
        Set<String> legacy = prefs(appCtx).getStringSet(KEY_SHOWN_IDS_LEGACY, null);
        if (legacy != null) {
            out.addAll(legacy);
        }
        return out;
    }

    /**
     * getApplicationContext is called again, so an activity context passed in yields the same
     * application-wide preferences.
     */
    private static SharedPreferences prefs(Context appCtx) {
        return appCtx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Tries, in order, Prefs.getUsername, then Prefs.getUserName, then getUsername on the
     * activity's private session field, and returns the first non-blank trimmed value. Any
     * reflective failure falls through to the next source, and an empty result means no session
     * candidate.
     */
    private static String readUsername(Activity activity) {
        Context appCtx = activity != null ? activity.getApplicationContext() : null;
        if (appCtx != null) {
            try {
                Class<?> prefsCls = Class.forName("com.zendavex.br.data.Prefs");
                Object prefs = prefsCls.getConstructor(Context.class).newInstance(appCtx);
                try {
                    Object v = prefs.getClass().getMethod("getUsername").invoke(prefs);
                    if (v != null) {
                        String s = String.valueOf(v).trim();
                        if (!s.isEmpty()) {
                            return s;
                        }
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Object v = prefs.getClass().getMethod("getUserName").invoke(prefs);
                    if (v != null) {
                        String s = String.valueOf(v).trim();
                        if (!s.isEmpty()) {
                            return s;
                        }
                    }
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
            }
        }
        if (activity != null) {
            try {
                Field f = activity.getClass().getDeclaredField("session");
                f.setAccessible(true);
                Object session = f.get(activity);
                if (session != null) {
                    Object v = session.getClass().getMethod("getUsername").invoke(session);
                    if (v != null) {
                        String s = String.valueOf(v).trim();
                        if (!s.isEmpty()) {
                            return s;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * username is the account whose fetch returned the notice and is used for its ack; null key
     * and name are normalised to empty so that the equals check in enqueue cannot fail on null.
     */
    private static final class QueuedItem {
        final ChannelProblemApiClient.ResolvedNotice notice;
        final String username;
        final String deliveryKey;

        QueuedItem(ChannelProblemApiClient.ResolvedNotice notice, String username, String deliveryKey) {
            this.notice = notice;
            this.username = username != null ? username : "";
            this.deliveryKey = deliveryKey != null ? deliveryKey : "";
        }
    }
}
