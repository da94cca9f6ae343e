/*
 * Decides whether automatic focus moves may run. noteKey records the uptime of the last navigation
 * key. shouldSkipFocusRestore combines overlay checks, a one-shot allowance, home and channel-list
 * visibility, and where the current focus sits. allowProgrammaticFocus and allowStealToInicio
 * apply a stricter rule to other focus moves. Views are recognized by resource entry names and
 * string tags, found by walking up the parent chain. The state lives in two volatile statics
 * shared by every caller.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import com.zendavex.br.R;

/**
 * Bloqueia reaplicação AUTOMÁTICA de focus-restore quando o usuário não está em
 * Canais, ou quando navegou recentemente.
 */
public final class FocusStabilityGuard {

    /**
     * Short quiet window of 2.8 s after a navigation key.
     */
    private static final long USER_NAV_QUIET_MS = 2800L;
    /** Sem foco atual: janela de silêncio após navegação do usuário. */
    private static final long NULL_FOCUS_QUIET_MS = 6000L;
    /**
     * Uptime of the last navigation key; 0 means no key has been seen yet.
     */
    private static volatile long lastUserNavAtMs = 0L;
    /**
     * One-shot permission, consumed by the next shouldSkipFocusRestore call that gets past the
     * overlay checks.
     */
    private static volatile boolean allowNextChannelRestore = false;

    private FocusStabilityGuard() {
    }

    /** Chamar de dispatchKeyEvent — registra navegação do usuário. */
    public static void noteKey(KeyEvent event) {
        // Only key-down events count; auto-repeat while a key is held also sends key-down events,
        // so the timestamp keeps moving forward.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                // Any other key, such as a number key, leaves the quiet windows unchanged.
                lastUserNavAtMs = SystemClock.uptimeMillis();
                break;
            default:
                break;
        }
    }

    /** Permite uma restauração automática de foco na lista de canais. */
    public static void allowNextChannelRestore() {
        allowNextChannelRestore = true;
    }

    /** true = NÃO retomar foco na lista de canais automaticamente. */
    public static boolean shouldSkipFocusRestore(Activity activity) {
        try {
            // While any of these overlays is up, restore is skipped before the one-shot flag is
            // read, so the flag stays set for a later call.
            if (com.zendavex.br.inject.ProfileHubController.isShowing(activity)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (com.zendavex.br.inject.FavoriteTeamController.isAlertShowing()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (com.zendavex.br.inject.JogosDoDiaScreen.isShowing()
                    || com.zendavex.br.inject.JogosDoDiaScreen.isSessionActive()) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        if (allowNextChannelRestore) {
            allowNextChannelRestore = false;
            // A granted allowance bypasses the time and focus checks: restore proceeds only when
            // not on a home surface and the channel list is visible.
            return isHomeSurface(activity) || !isChannelListVisible(activity);
        }

        long now = SystemClock.uptimeMillis();
        long delta = now - lastUserNavAtMs;
        // Example: a key 1,000 ms ago makes both windows active, 4,000 ms only the long one, and
        // 7,000 ms neither.
        boolean userNavRecent = lastUserNavAtMs > 0 && delta >= 0 && delta < USER_NAV_QUIET_MS;
        boolean userNavRecentLong = lastUserNavAtMs > 0 && delta >= 0 && delta < NULL_FOCUS_QUIET_MS;

        // Without an activity, only the short window decides.
        if (activity == null) {
            return userNavRecent;
        }
        if (isHomeSurface(activity)) {
            return true;
        }
        if (!isChannelListVisible(activity)) {
            return true;
        }

        View focus = null;
        try {
            focus = activity.getCurrentFocus();
        } catch (Throwable ignored) {
        }
        if (focus == null) {
            // With nothing focused, restore is skipped if no key was ever pressed or the last key
            // was under 6 s ago.
            return lastUserNavAtMs == 0L || userNavRecentLong;
        }
        if (isProtectedFocus(activity, focus)) {
            return true;
        }
        // Focus in the category list always blocks automatic restore.
        if (isInNamed(activity, focus, "categoryList")) {
            return true;
        }
        // With a view focused outside the protected areas and the category list, restore proceeds
        // unless the user just navigated inside the channel list (short quiet window).
        return userNavRecent && isInNamed(activity, focus, "channelList");
    }

    /**
     * True when the VOD catalog is in home mode or the home screen is visible; each check's
     * failures are ignored.
     */
    private static boolean isHomeSurface(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            if (com.zendavex.br.inject.VodCatalogController.isHomeMode()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (com.zendavex.br.inject.HomeController.isVisible()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isChannelListVisible(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // Looks the id up by name; 0 means the app has no view id with that name.
            int id = activity.getResources().getIdentifier(
                    "channelList", "id", activity.getPackageName());
            if (id == 0) {
                return false;
            }
            View lv = activity.findViewById(id);
            // Requires both the view itself and its window to be visible.
            return lv != null && lv.getVisibility() == View.VISIBLE && lv.getWindowVisibility() == View.VISIBLE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Stricter than the restore check: it refuses during the 2.8 s window and whenever focus sits
     * in protected views, the category list or the channel list. It allows the move when nothing
     * is focused or the activity is null.
     */
    public static boolean allowProgrammaticFocus(Activity activity) {
        if (activity == null) {
            return true;
        }
        long now = SystemClock.uptimeMillis();
        if (lastUserNavAtMs > 0 && now - lastUserNavAtMs < USER_NAV_QUIET_MS) {
            return false;
        }
        View focus = null;
        try {
            focus = activity.getCurrentFocus();
        } catch (Throwable ignored) {
        }
        if (focus == null) {
            return true;
        }
        if (isProtectedFocus(activity, focus)) {
            return false;
        }
        if (isInNamed(activity, focus, "categoryList")) {
            return false;
        }
        if (isInNamed(activity, focus, "channelList")) {
            return false;
        }
        return true;
    }

    /**
     * Retorno ao Inicio: nunca rouba o foco do headerBar nem de botões xplay_btn_;
     * senão segue {@link #allowProgrammaticFocus(Activity)}.
     */
    public static boolean allowStealToInicio(Activity activity) {
        if (activity == null) {
            return true;
        }
        // An open profile hub blocks the move regardless of focus.
        try {
            if (com.zendavex.br.inject.ProfileHubController.isShowing(activity)) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        View focus = null;
        try {
            focus = activity.getCurrentFocus();
        } catch (Throwable ignored) {
        }
        if (focus != null) {
            if (isInNamed(activity, focus, "headerBar")) {
                return false;
            }
            Object tag = focus.getTag();
            // Only the focused view's own tag is checked here; ancestors are covered by
            // isProtectedFocus inside allowProgrammaticFocus.
            if (tag instanceof String && ((String) tag).startsWith("xplay_btn_")) {
                return false;
            }
        }
        return allowProgrammaticFocus(activity);
    }

    /** Foco em header, menus, overlays XPlay ou Jogos do Dia — não roubar. */
    static boolean isProtectedFocus(Activity activity, View focus) {
        // True when the focus lies inside the header or one of the named buttons, carries or sits
        // under an app overlay tag or the side-menu id, or when the match-of-the-day screen is
        // showing or its session is active.
        if (focus == null) {
            return false;
        }
        if (isInNamed(activity, focus, "headerBar")) {
            return true;
        }
        if (isInNamed(activity, focus, "btnMenu")) {
            return true;
        }
        if (isInNamed(activity, focus, "btnCanais")) {
            return true;
        }
        if (isInNamed(activity, focus, "btnFutebol")) {
            return true;
        }
        if (isInNamed(activity, focus, "btnAccount")) {
            return true;
        }
        Object tag = focus.getTag();
        // This tag list on the focused view itself also includes the search overlays and the
        // side_search_ prefix, which the ancestor walk below does not check.
        if (tag instanceof String) {
            String ts = (String) tag;
            if (ts.startsWith("xplay_btn_")
                    || "xplay_vod_root".equals(ts)
                    || "xplay_home_root_v3".equals(ts)
                    || "xplay_home_root".equals(ts)
                    || "xplay_unified_search_overlay".equals(ts)
                    || "xplay_vod_kb_overlay".equals(ts)
                    || "xplay_fav_team_alert".equals(ts)
                    || "xplay_profile_hub_overlay".equals(ts)
                    || "xplay_profile_card".equals(ts)
                    || "xplay_profile_logout".equals(ts)
                    || ts.startsWith("side_search_")) {
                return true;
            }
        }
        View v = focus;
        while (v != null) {
            Object vTag = v.getTag();
            if (vTag instanceof String) {
                String vs = (String) vTag;
                if (vs.startsWith("xplay_btn_")
                        || "xplay_vod_root".equals(vs)
                        || "xplay_home_root_v3".equals(vs)
                        || "xplay_home_root".equals(vs)
                        || "xplay_fav_team_alert".equals(vs)
                        || "xplay_profile_hub_overlay".equals(vs)
                        || "xplay_profile_card".equals(vs)
                        || "xplay_profile_logout".equals(vs)) {
                    return true;
                }
            }
            try {
                // A view whose tag is the integer resource id xplay_side_app_menu marks the side
                // menu.
                if (vTag instanceof Integer
                        && ((Integer) vTag) == R.id.xplay_side_app_menu) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
            try {
                int id = v.getId();
                if (id != View.NO_ID) {
                    // Ids that have no resource entry throw here; the error is caught and the walk
                    // moves on to the parent.
                    String entry = v.getResources().getResourceEntryName(id);
                    if ("headerBar".equals(entry)
                            || "sideAppMenu".equals(entry)
                            || "sideMenuPanel".equals(entry)
                            || "searchOverlay".equals(entry)) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
            ViewParent parent = v.getParent();
            if (parent instanceof View) {
                v = (View) parent;
            } else {
                break;
            }
        }
        try {
            // Once this screen is showing or its session is active, any focus counts as protected.
            if (com.zendavex.br.inject.JogosDoDiaScreen.isShowing()
                    || com.zendavex.br.inject.JogosDoDiaScreen.isSessionActive()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * True when the view found by this id name is the focused view or one of its ancestors; it
     * returns false if the name has no id or no such view exists in the activity.
     */
    private static boolean isInNamed(Activity activity, View focus, String idName) {
        if (activity == null || focus == null || idName == null) {
            return false;
        }
        try {
            int id = activity.getResources().getIdentifier(
                    idName, "id", activity.getPackageName());
            if (id == 0) {
                return false;
            }
            View named = activity.findViewById(id);
            if (named == null) {
                return false;
            }
            View v = focus;
            while (v != null) {
                if (v == named) {
                    return true;
                }
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
