/*
 * Decides at startup whether the live screen should resume the last played stream, reading the
 * saved id from the host's preferences object by reflection. Ids that AdultHistoryGuard flags, or
 * that are missing from the host's loaded streamsById map, are erased from the preferences while
 * the last category is kept.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public final class LiveLastChannelGuard {
    private static final String TAG = "LiveLastCh";

    private LiveLastChannelGuard() {
    }

    public static boolean shouldResumeLiveOnStartup(Activity host) {
        if (host == null) {
            return false;
        }
        try {
            Object prefs = prefsOf(host);
            if (prefs == null) {
                return false;
            }
            Object idValue = prefs.getClass().getMethod("getLastStreamId").invoke(prefs);
            int id = idValue instanceof Integer ? (Integer) idValue : -1;
            // Values of 0 or below, or a non-Integer result, mean no stream was saved.
            if (id <= 0) {
                return false;
            }
            AdultHistoryGuard.bind(host);
            if (AdultHistoryGuard.isAdultLiveStreamIdOnly(id)) {
                Log.i(TAG, "clear adult last_stream_id=" + id);
                clearLastStream(prefs);
                return false;
            }
            Map byId = streamsById(host);
            // When the channel map is not loaded yet the id cannot be checked, so resume is
            // allowed and the id is kept.
            if (byId == null || byId.isEmpty()) {
                return true;
            }
            // The int key is boxed to Integer, so the lookup only matches a map keyed by Integer.
            boolean present = byId.containsKey(id);
            if (!present) {
                Log.i(TAG, "clear polluted last_stream_id=" + id);
                clearLastStream(prefs);
            }
            return present;
        } catch (Throwable error) {
            Log.w(TAG, "shouldResume: " + error.getMessage());
            return false;
        }
    }

    /**
     * Prefers the host's own getPrefs instance; if that is missing, throws or returns null, a new
     * Prefs is built with the Activity as Context, and errors from that step reach the caller.
     */
    private static Object prefsOf(Activity host) throws Exception {
        try {
            Method m = host.getClass().getDeclaredMethod("getPrefs");
            m.setAccessible(true);
            Object prefs = m.invoke(host);
            if (prefs != null) {
                return prefs;
            }
        } catch (Throwable ignored) {
        }
        Class<?> prefsClass = Class.forName("com.zendavex.br.data.Prefs");
        return prefsClass.getConstructor(Context.class).newInstance(host);
    }

    private static Map streamsById(Activity host) {
        try {
            Field f = host.getClass().getDeclaredField("streamsById");
            f.setAccessible(true);
            Object value = f.get(host);
            return value instanceof Map ? (Map) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rewrites the selection with the current category id and a null stream id, so only the stream
     * part is cleared.
     */
    private static void clearLastStream(Object prefs) {
        String categoryId = null;
        try {
            Object catValue = prefs.getClass().getMethod("getLastCategoryId").invoke(prefs);
            categoryId = catValue instanceof String ? (String) catValue : null;
        } catch (Throwable ignored) {
        }
        try {
            prefs.getClass()
                    .getMethod("saveLastSelection", String.class, Integer.class)
                    .invoke(prefs, categoryId, null);
        } catch (Throwable error) {
            Log.w(TAG, "clearLastStream: " + error.getMessage());
        }
    }
}
