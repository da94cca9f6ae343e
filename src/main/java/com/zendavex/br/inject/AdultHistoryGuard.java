/*
 * Decides whether live streams and VOD items count as adult content, and removes adult live
 * streams from the stored recent list and last selection. Stream data is read by reflection from
 * an Activity: either the one registered through bind, held weakly, or else the one JogosLivePlay
 * reports, and only while it is not finishing. Stream and category text is passed to
 * AdultContentController.isAdultName; VOD checks also use
 * ParentalControlController.isAdultCategory. Every public method catches all Throwables and falls
 * back to false or to doing nothing, so a missing field or getter counts as not adult.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;

public final class AdultHistoryGuard {

    private AdultHistoryGuard() {
    }

    /**
     * Held weakly so that holding it does not keep a destroyed Activity alive; the reference can
     * therefore clear at any time.
     */
    private static WeakReference<Activity> bound;

    public static void bind(Activity activity) {
        // A null argument leaves any earlier binding in place rather than clearing it.
        if (activity != null) {
            bound = new WeakReference<>(activity);
        }
    }

    /**
     * Returns true when the stream's own fields look adult. It also returns true when the stream
     * is the one currently playing and the activity's selected category looks adult. Non-positive
     * IDs, or no usable activity, give false.
     */
    public static boolean shouldSkipLiveStreamId(int streamId) {
        if (streamId <= 0) {
            return false;
        }
        try {
            Activity activity = currentActivity();
            if (activity == null) {
                return false;
            }
            if (isAdultStream(findStreamById(activity, streamId))) {
                return true;
            }
            // Reads the activity's private currentStream field. Any reflection failure leaves cur
            // null, so curId stays 0. Since 0 never equals a positive streamId, the category check
            // below is then skipped.
            Object cur = null;
            try {
                java.lang.reflect.Field field = activity.getClass().getDeclaredField("currentStream");
                field.setAccessible(true);
                cur = field.get(activity);
            } catch (Throwable ignored) {
            }
            int curId = 0;
            try {
                if (cur != null) {
                    Object id = cur.getClass().getMethod("getStreamId").invoke(cur);
                    if (id instanceof Number) {
                        curId = ((Number) id).intValue();
                    }
                }
            } catch (Throwable ignored) {
            }
            // The playing stream is in an adult category even if the stream itself is not flagged
            if (curId == streamId) {
                Object cat = selectedCategory(activity);
                // Both the category's name and its ID are tested, so either one matching the adult
                // rule is enough.
                if (cat != null
                        && (AdultContentController.isAdultName(strInvoke(cat, "getName"))
                        || AdultContentController.isAdultName(strInvoke(cat, "getId")))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Like shouldSkipLiveStreamId, but it ignores the selected category and judges a stream only
     * by its own fields. purgeAdultLiveRecent relies on this for stored IDs, whose category the
     * current selection says nothing about.
     */
    public static boolean isAdultLiveStreamIdOnly(int streamId) {
        if (streamId <= 0) {
            return false;
        }
        try {
            Activity activity = currentActivity();
            if (activity == null) {
                return false;
            }
            return isAdultStream(findStreamById(activity, streamId));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A VOD item is skipped when its ID or its name matches the adult-name rule or the
     * adult-category rule; four checks in all. Any exception counts as not adult.
     */
    public static boolean shouldSkipVod(String vodId, String name) {
        try {
            if (AdultContentController.isAdultName(vodId)) {
                return true;
            }
            if (AdultContentController.isAdultName(name)) {
                return true;
            }
            if (ParentalControlController.isAdultCategory(vodId)) {
                return true;
            }
            if (ParentalControlController.isAdultCategory(name)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Loads Prefs by reflection, drops adult IDs from the recent list, and clears the stored last
     * stream when it is adult. The adult test needs a live activity holding stream data, so with
     * no activity bound nothing is judged adult and nothing is changed.
     */
    public static void purgeAdultLiveRecent(Context context) {
        if (context == null) {
            return;
        }
        try {
            Class<?> prefsCls = Class.forName("com.zendavex.br.data.Prefs");
            Object prefs = prefsCls.getConstructor(
                    Context.class).newInstance(context.getApplicationContext());

            Object rawIds = prefsCls.getMethod("getRecentStreamIds").invoke(prefs);
            if (rawIds instanceof List) {
                List list = (List) rawIds;
                java.util.ArrayList<Integer> clean = new java.util.ArrayList<>();
                boolean changed = false;
                // Each entry may be a Number or a string form of one; anything unparsable or
                // non-positive gets id 0 and is left out of clean. clean is written back only when
                // an adult ID was removed. For example, [12, "34", "x"] with no adult IDs leaves
                // the stored list untouched, "x" included.
                int i = 0;
                while (i < list.size()) {
                    Object item = list.get(i);
                    int id = 0;
                    if (item instanceof Number) {
                        id = ((Number) item).intValue();
                    } else if (item != null) {
                        try {
                            id = Integer.parseInt(String.valueOf(item));
                        } catch (Throwable ignored) {
                        }
                    }
                    if (id > 0) {
                        if (isAdultLiveStreamIdOnly(id)) {
                            changed = true;
                        } else {
                            clean.add(Integer.valueOf(id));
                        }
                    }
                    i++;
                }
                // Write the filtered list straight into the preferences Prefs wraps
                if (changed) {
                    // Prefs's private gson and prefs fields are reached by reflection, and the
                    // filtered list is stored as JSON under the key recent_stream_ids.
                    java.lang.reflect.Field gsonF = prefsCls.getDeclaredField("gson");
                    gsonF.setAccessible(true);
                    Object gson = gsonF.get(prefs);
                    java.lang.reflect.Field prefsF = prefsCls.getDeclaredField("prefs");
                    prefsF.setAccessible(true);
                    Object sp = prefsF.get(prefs);
                    String json = String.valueOf(gson.getClass().getMethod("toJson", Object.class)
                            .invoke(gson, clean));
                    Object editor = sp.getClass().getMethod("edit").invoke(sp);
                    editor.getClass().getMethod("putString", String.class, String.class)
                            .invoke(editor, "recent_stream_ids", json);
                    editor.getClass().getMethod("apply").invoke(editor);
                }
            }

            // lastId stays -1 unless getLastStreamId returns an Integer, so a null last stream
            // skips the reset.
            int lastId = -1;
            Object lastRaw = prefsCls.getMethod("getLastStreamId").invoke(prefs);
            if (lastRaw instanceof Integer) {
                lastId = ((Integer) lastRaw).intValue();
            }
            if (lastId > 0 && isAdultLiveStreamIdOnly(lastId)) {
                try {
                    Object catId = null;
                    try {
                        catId = prefsCls.getMethod("getLastCategoryId").invoke(prefs);
                    } catch (Throwable ignored) {
                    }
                    // Saves the last category ID again with a null stream ID, clearing only the
                    // stream part of the last selection. A category ID that is not a String
                    // becomes null.
                    prefsCls.getMethod("saveLastSelection", String.class, Integer.class)
                            .invoke(prefs, catId instanceof String ? (String) catId : null, null);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A stream is adult if any of its name, category ID or category name matches. Missing getters
     * yield "" through strInvoke.
     */
    private static boolean isAdultStream(Object stream) {
        if (stream == null) {
            return false;
        }
        return AdultContentController.isAdultName(strInvoke(stream, "getName"))
                || AdultContentController.isAdultName(strInvoke(stream, "getCategoryId"))
                || AdultContentController.isAdultName(strInvoke(stream, "getCategoryName"));
    }

    /**
     * Searches the activity's streams list first, then falls back to currentStream, so a playing
     * stream is found even when it is not in the loaded list. Returns null when neither holds a
     * matching getStreamId.
     */
    private static Object findStreamById(Activity activity, int streamId) {
        if (activity == null) {
            return null;
        }
        try {
            java.lang.reflect.Field field = activity.getClass().getDeclaredField("streams");
            field.setAccessible(true);
            Object list = field.get(activity);
            if (list instanceof List) {
                List items = (List) list;
                int i = 0;
                while (i < items.size()) {
                    Object stream = items.get(i);
                    if (stream != null) {
                        Object id = stream.getClass().getMethod("getStreamId").invoke(stream);
                        // A getter failure on any entry leaves the loop through the catch, and the
                        // search moves on to the currentStream check.
                        if (id instanceof Number && ((Number) id).intValue() == streamId) {
                            return stream;
                        }
                    }
                    i++;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            java.lang.reflect.Field field = activity.getClass().getDeclaredField("currentStream");
            field.setAccessible(true);
            Object cur = field.get(activity);
            if (cur != null) {
                Object id = cur.getClass().getMethod("getStreamId").invoke(cur);
                if (id instanceof Number && ((Number) id).intValue() == streamId) {
                    return cur;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object selectedCategory(Activity activity) {
        try {
            java.lang.reflect.Field field = activity.getClass().getDeclaredField("selectedCategory");
            field.setAccessible(true);
            return field.get(activity);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Prefers the bound activity and falls back to JogosLivePlay's bound activity. A finishing
     * activity is passed over in either case.
     */
    private static Activity currentActivity() {
        try {
            if (bound != null) {
                Activity boundActivity = bound.get();
                if (boundActivity != null && !boundActivity.isFinishing()) {
                    return boundActivity;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Activity activity = JogosLivePlay.getBoundActivity();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Calls a public no-argument getter by name and returns its string form. A null target, a null
     * result, a missing method or an exception all give "", which isAdultName then receives.
     */
    private static String strInvoke(Object target, String method) {
        if (target == null) {
            return "";
        }
        try {
            Object result = target.getClass().getMethod(method).invoke(target);
            return result != null ? String.valueOf(result) : "";
        } catch (Throwable e) {
            return "";
        }
    }
}
