/*
 * Builds a full-screen account dialog over an Activity that shows the username, the days remaining
 * and the expiry date, then refreshes the expiry from the server on a background thread and writes
 * the result into two of its views on the main thread. Credentials and dates come by reflection
 * from the activity's "session" field, then a Prefs object, then the raw "LoginPrefs"
 * SharedPreferences, each source tried only when the one before yields nothing. Expiry is kept in
 * two places, epoch seconds under "xtream_exp_seconds" and a display string under KEY_XTREAM_EXP;
 * the dialog, the days count and the refresh all read them. The refresh writes the seconds only
 * when they are not lower than the cached ones. Logout runs through performLogout, from the
 * button, from logoutNow, or when the server reports auth 0 without an expired status.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Account panel:
 *  - Title "Minha Conta"
 *  - "Usuário" label + value
 *  - "Dias restantes" label + value
 *  - "Validade da conta" label + value
 *  - primary "Fechar" button
 *  - secondary "Deslogar da conta" button
 *
 * Data sources (in order):
 *  1. Activity session / Prefs / LoginPrefs (username, server, password)
 *  2. cached expiry in LoginPrefs ("xtream_exp_seconds", "xtream_exp_date")
 *  3. player_api.php call refreshing exp_date from user_info
 */
public final class AccountOverlayController {
    /**
     * Handler bound to the main looper; the fetch thread posts its view updates and any logout
     * through it, so views are only touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Name of the SharedPreferences file used by appPrefs; the fallback branch of performLogout
     * clears every key in it.
     */
    private static final String PREFS = "LoginPrefs";
    /**
     * Holds the expiry as a display string (dd/MM/yyyy or the server's own text), while the epoch
     * seconds live separately under "xtream_exp_seconds".
     */
    private static final String KEY_XTREAM_EXP = "xtream_exp_date";

    private AccountOverlayController() {}

    /**
     * Builds the whole panel synchronously from cached values, shows it, and only then starts the
     * network refresh. A null activity returns at once. Any exception during the build is logged,
     * and no dialog is shown.
     */
    public static void show(final Activity activity) {
        if (activity == null) return;
        try {
            // A failure while hiding the renew panel is swallowed so it never keeps this panel
            // from opening.
            RenewOverlayController.hidePanel(activity);
        } catch (Throwable ignored) {}
        try {
            // Density converts dp to pixels; at density 2, for example, 28 dp becomes 56 px.
            final float d = activity.getResources().getDisplayMetrics().density;
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);

            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(0xF2000000); // 95% black overlay
            root.setClickable(true);
            root.setFocusable(false);

            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setFocusable(false);

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            // The padding never drops below 16 px; at density 0.5, 28 * 0.5 = 14, so 16 is used.
            // The bottom padding is the larger of that and 36 dp.
            int pad = Math.max(16, Math.round(28 * d));
            card.setPadding(pad, pad, pad, Math.max(pad, Math.round(36 * d)));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF12182A);
            bg.setCornerRadius(16 * d);
            bg.setStroke(Math.round(1.5f * d), 0x553B6CFF);
            card.setBackground(bg);
            card.setMinimumWidth(Math.round(320 * d));

            // Title
            TextView title = new TextView(activity);
            title.setText("Minha Conta");
            title.setTextColor(Color.WHITE);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            card.addView(title);

            // USUÁRIO
            TextView usuarioLabel = new TextView(activity);
            usuarioLabel.setText("Usuário");
            usuarioLabel.setTextColor(0xFF8291B3);
            usuarioLabel.setGravity(Gravity.CENTER);
            usuarioLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.topMargin = Math.round(18 * d);
            card.addView(usuarioLabel, labelLp);

            final TextView usuarioValue = new TextView(activity);
            // readUsername never returns null; it falls back to "-".
            usuarioValue.setText(readUsername(activity));
            usuarioValue.setTextColor(Color.WHITE);
            usuarioValue.setTypeface(Typeface.DEFAULT_BOLD);
            usuarioValue.setGravity(Gravity.CENTER);
            usuarioValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            LinearLayout.LayoutParams uvLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            uvLp.topMargin = Math.round(4 * d);
            card.addView(usuarioValue, uvLp);

            // DIAS RESTANTES
            TextView diasLabel = new TextView(activity);
            diasLabel.setText("Dias restantes");
            diasLabel.setTextColor(0xFF8291B3);
            diasLabel.setGravity(Gravity.CENTER);
            diasLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout.LayoutParams dlLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dlLp.topMargin = Math.round(16 * d);
            card.addView(diasLabel, dlLp);

            final TextView diasValue = new TextView(activity);
            // The first value comes only from cached data; fetchExpireFromPlayerApi later
            // recomputes it after any cache update.
            diasValue.setText(formatDaysLeftLabel(daysLeftFromCache(activity)));
            diasValue.setTextColor(0xFF33E1FF);
            diasValue.setTypeface(Typeface.DEFAULT_BOLD);
            diasValue.setGravity(Gravity.CENTER);
            diasValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            LinearLayout.LayoutParams dvLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dvLp.topMargin = Math.round(4 * d);
            card.addView(diasValue, dvLp);

            // VALIDADE DA CONTA
            TextView validadeLabel = new TextView(activity);
            validadeLabel.setText("Validade da conta");
            validadeLabel.setTextColor(0xFF8291B3);
            validadeLabel.setGravity(Gravity.CENTER);
            validadeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            LinearLayout.LayoutParams vlLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vlLp.topMargin = Math.round(16 * d);
            card.addView(validadeLabel, vlLp);

            final TextView validadeValue = new TextView(activity);
            // When no cached expiry is found, "..." stands in until the background fetch replaces
            // it with a date or "-".
            String initialExp = cachedOrLocalExpire(activity);
            validadeValue.setText(initialExp != null ? initialExp : "...");
            validadeValue.setTextColor(0xFF7EC8FF);
            validadeValue.setTypeface(Typeface.DEFAULT_BOLD);
            validadeValue.setGravity(Gravity.CENTER);
            validadeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            LinearLayout.LayoutParams vvLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vvLp.topMargin = Math.round(4 * d);
            card.addView(validadeValue, vvLp);

            // Botões
            int btnW = Math.max(160, Math.round(260 * d));
            int btnH = Math.max(40, Math.round(46 * d));
            int btnPadH = Math.round(14 * d);
            int btnPadV = Math.round(10 * d);

            // IMPORTANTE: Fechar é o primeiro e recebe foco automaticamente ao abrir
            final Button btnFechar = makeButton(activity, "Fechar", 15, btnH, btnPadH, btnPadV, 10 * d, true);
            LinearLayout.LayoutParams bfLp = new LinearLayout.LayoutParams(btnW, btnH);
            bfLp.topMargin = Math.round(22 * d);
            card.addView(btnFechar, bfLp);

            final Button btnDeslogar = makeButton(activity, "Deslogar da conta", 15, btnH, btnPadH, btnPadV, 10 * d, false);
            LinearLayout.LayoutParams bdLp = new LinearLayout.LayoutParams(btnW, btnH);
            bdLp.topMargin = Math.round(10 * d);
            card.addView(btnDeslogar, bdLp);

            scroll.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The scroll area is fixed at 340 dp wide and centred. Its vertical margins keep the
            // card off the screen edges when the content is taller than the window.
            FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(
                    Math.round(340 * d), ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollLp.gravity = Gravity.CENTER;
            scrollLp.topMargin = Math.round(24 * d);
            scrollLp.bottomMargin = Math.round(24 * d);
            root.addView(scroll, scrollLp);

            btnFechar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
            btnDeslogar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The dialog is dismissed before the logout runs, and the fallback branch of
                    // performLogout finishes the activity.
                    dialog.dismiss();
                    performLogout(activity);
                }
            });
            // A tap on the dimmed area outside the card closes the panel.
            root.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
            // An empty listener makes the card clickable, so it consumes taps that would otherwise
            // fall through to root and close the dialog.
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {}
            });

            dialog.setContentView(root);
            Window w = dialog.getWindow();
            if (w != null) {
                // A transparent window background and a full-screen layout let root's dim fill the
                // screen in place of the default dialog frame.
                w.setBackgroundDrawableResource(android.R.color.transparent);
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override public boolean onKey(DialogInterface d2, int keyCode, KeyEvent event) {
                    // The key is handled on ACTION_DOWN only, and returning true consumes it so
                    // the matching up event has nothing left to do.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();
            // Requesting focus after show makes D-pad navigation start on the close button.
            btnFechar.requestFocus();

            // The fetch starts after the dialog is visible, so the panel appears at once with
            // cached values and is updated later.
            fetchExpireFromPlayerApi(activity, validadeValue, diasValue);
        } catch (Throwable t) {
            android.util.Log.e("XPlayAccount", "show failed", t);
        }
    }

    /**
     * Runs the refresh on a new thread named "xplay-expire-fetch" and hands the two texts back
     * through MAIN. The expiry shown is chosen in this order: the server's exp_date, or a later
     * locally cached date, then cachedOrLocalExpire, then "-". When no credentials are found, only
     * the local fallbacks are used.
     */
    private static void fetchExpireFromPlayerApi(final Activity activity,
                                                 final TextView validadeValue,
                                                 final TextView diasValue) {
        new Thread(new Runnable() {
            @Override public void run() {
                String exp = null;
                try {
                    String[] creds = readSessionCreds(activity);
                    if (creds != null) {
                        String base = normalizeBase(creds[0]);
                        String u = creds[1], p = creds[2];
                        // The base is normalised, and both credentials are URL-encoded so that
                        // characters such as & or = in them do not break the query string.
                        String url = base + "/player_api.php?username=" + URLEncoder.encode(u,"UTF-8") + "&password=" + URLEncoder.encode(p,"UTF-8");
                        String json = httpGet(url);
                        if (json != null && json.length() > 0) {
                            org.json.JSONObject root = new org.json.JSONObject(json);
                            org.json.JSONObject user = root.optJSONObject("user_info");
                            if (user != null) {
                                // A missing "auth" defaults to 1, so an absent field is never read
                                // as a failed login. Only auth 0 combined with a non-expired
                                // status triggers logout. In that case the return skips the view
                                // update, and the panel keeps its cached values.
                                int authInt = user.optInt("auth", 1);
                                String status = user.optString("status", "");
                                // The four statuses, compared ignoring case, count as an expired
                                // or blocked account and not as bad credentials, so such an
                                // account still gets its date shown rather than a logout.
                                boolean expiredByStatus = status != null && (status.equalsIgnoreCase("Expired") || status.equalsIgnoreCase("Expirado") || status.equalsIgnoreCase("Banned") || status.equalsIgnoreCase("Disabled"));
                                if (authInt == 0 && !expiredByStatus) {
                                    MAIN.post(new Runnable() { @Override public void run() { performLogout(activity); } });
                                    return;
                                }
                                exp = asText(user.optString("exp_date", null));
                                // A numeric exp_date is turned into dd/MM/yyyy; text that already
                                // contains "-" or "/" passes through unchanged.
                                exp = formatExpire(exp);

                                // Cache the API exp_date as seconds, unless a later local date is known.
                                try {
                                    Object anyExp = user.opt("exp_date");
                                    String s = String.valueOf(anyExp);
                                    // Every non-digit is stripped, so a number and a numeric
                                    // string parse alike. If exp_date is missing it becomes the
                                    // text "null", leaving an empty string; parseLong then throws,
                                    // the inner catch handles it, and nothing is cached.
                                    s = s.replaceAll("[^0-9]", "");
                                    long apiSeconds = Long.parseLong(s);
                                    // Values above 10^12 are taken as milliseconds; for example,
                                    // 1,700,000,000,000 becomes 1,700,000,000 seconds.
                                    if (apiSeconds > 1000000000000L) apiSeconds = apiSeconds / 1000L;

                                    long localSeconds = 0L;
                                    try {
                                        SharedPreferences prefs = appPrefs(activity);
                                        if (prefs != null) {
                                            localSeconds = prefs.getLong("xtream_exp_seconds", 0L);
                                            if (localSeconds > 1000000000000L) localSeconds = localSeconds / 1000L;
                                        }
                                    } catch (Throwable ignored) {}

                                    // Do not allow an older API exp_date to overwrite a later cached date.
                                    if (apiSeconds > 0L && apiSeconds >= localSeconds) {
                                        cacheExpireSeconds(activity, apiSeconds);
                                    } else if (localSeconds > apiSeconds) {
                                        // Keep local/future date for UI instead of showing the older API date.
                                        String keepLocal = formatExpire(String.valueOf(localSeconds));
                                        if (keepLocal != null) exp = keepLocal;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                    // The string cache is rewritten on every successful pass, even when the value
                    // came from the local fallback.
                    if (exp == null) exp = cachedOrLocalExpire(activity);
                    if (exp != null) cacheExpire(activity, exp);
                } catch (Throwable ignored) {
                    // On an exception the local value is shown but not cached again.
                    if (exp == null) exp = cachedOrLocalExpire(activity);
                }
                final String finalExp = exp != null ? exp : "-";
                // Computed after cacheExpireSeconds, so it sees the new seconds; apply() updates
                // the in-memory preferences immediately.
                final String finalDias = formatDaysLeftLabel(daysLeftFromCache(activity));
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        try {
                            if (validadeValue != null) validadeValue.setText(finalExp);
                            if (diasValue != null) diasValue.setText(finalDias);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        }, "xplay-expire-fetch").start();
    }

    /**
     * Returns {serverBase, username, password} from the first source that yields all three as
     * non-blank text; values from different sources are never mixed. Returns null when no source
     * is complete or when anything throws. If constructing Prefs throws, the outer catch returns
     * null before the raw LoginPrefs are read.
     */
    private static String[] readSessionCreds(Activity activity) {
        try {
            // Activity's own "session" field first, then Prefs, then raw LoginPrefs.
            Object session = getField(activity, "session");
            if (session != null) {
                String serverBase = asText(invoke(session, "getServerBase"));
                String username = asText(invoke(session, "getUsername"));
                String password = asText(invoke(session, "getPassword"));
                if (serverBase != null && username != null && password != null) {
                    return new String[]{serverBase, username, password};
                }
            }
            Object prefs = newPrefs(activity);
            if (prefs != null) {
                // On the Prefs object the server comes from getServerDns, while session objects
                // use getServerBase.
                String serverBase = asText(invoke(prefs, "getServerDns"));
                String username = asText(invoke(prefs, "getUsername"));
                String password = asText(invoke(prefs, "getPassword"));
                if (serverBase != null && username != null && password != null) {
                    return new String[]{serverBase, username, password};
                }
                Object sess = invoke(prefs, "getSession");
                if (sess != null) {
                    serverBase = asText(invoke(sess, "getServerBase"));
                    username = asText(invoke(sess, "getUsername"));
                    password = asText(invoke(sess, "getPassword"));
                    if (serverBase != null && username != null && password != null) {
                        return new String[]{serverBase, username, password};
                    }
                }
            }
            SharedPreferences p = appPrefs(activity);
            if (p != null) {
                String serverBase = asText(p.getString("server_dns", null));
                String username = asText(p.getString("user_name", null));
                String password = asText(p.getString("password", null));
                if (serverBase != null && username != null && password != null) {
                    return new String[]{serverBase, username, password};
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String normalizeBase(String raw) {
        if (raw == null) return "";
        String b = raw.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "http://" + b;
        return b;
    }

    /**
     * Both timeouts are 12 seconds. For a non-2xx status the error body is returned, so callers
     * may try to parse an error page as JSON. Lines are joined without newlines, and null is
     * returned when the connection gives no stream.
     */
    private static String httpGet(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        if (is == null) return null;
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        conn.disconnect();
        return sb.toString();
    }

    /**
     * Formats the later of the session's getExpiresAtSeconds and the cached seconds, both
     * normalised from milliseconds. Only when neither is positive does it try the cached string,
     * then "expired_date" or user_info.exp_date in "appinfo_json", then Prefs.getAppInfo. Returns
     * null when all of these are empty or when anything throws.
     */
    private static String cachedOrLocalExpire(Activity activity) {
        try {
            long best = 0L;
            Object prefs = newPrefs(activity);
            if (prefs != null) {
                Object session = invoke(prefs, "getSession");
                if (session != null) {
                    Object sec = invoke(session, "getExpiresAtSeconds");
                    if (sec instanceof Number) {
                        long s = ((Number) sec).longValue();
                        if (s > 1000000000000L) s /= 1000L;
                        if (s > best) best = s;
                    }
                }
            }
            SharedPreferences p = appPrefs(activity);
            if (p != null) {
                long cachedSeconds = p.getLong("xtream_exp_seconds", 0L);
                if (cachedSeconds > 1000000000000L) cachedSeconds = cachedSeconds / 1000L;
                if (cachedSeconds > best) best = cachedSeconds;
            }
            if (best > 0L) {
                String formatted = formatExpire(String.valueOf(best));
                if (formatted != null) return formatted;
            }
            if (p != null) {
                String cached = asText(p.getString(KEY_XTREAM_EXP, null));
                cached = formatExpire(cached);
                if (cached != null) return cached;
                String fromJson = expireFromJson(p.getString("appinfo_json", null));
                if (fromJson != null) return fromJson;
            }
            if (prefs != null) {
                Object appInfo = invoke(prefs, "getAppInfo");
                String fromInfo = expireFromAppInfo(appInfo);
                if (fromInfo != null) return fromInfo;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * A null expiry is ignored. apply() writes to disk asynchronously but updates the in-memory
     * value at once.
     */
    private static void cacheExpire(Activity activity, String expire) {
        try {
            SharedPreferences p = appPrefs(activity);
            if (p != null && expire != null) p.edit().putString(KEY_XTREAM_EXP, expire).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Lets other classes store an expiry display string under the same key this panel reads.
     */
    public static void cacheExpirePublic(Activity activity, String expire) { cacheExpire(activity, expire); }

    /**
     * Zero or negative seconds are never written, so the cache can only hold a positive timestamp.
     */
    private static void cacheExpireSeconds(Activity activity, long seconds) {
        try {
            SharedPreferences p = appPrefs(activity);
            if (p != null && seconds > 0) p.edit().putLong("xtream_exp_seconds", seconds).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Takes the later of the session expiry and the cached seconds. When the cached seconds are
     * missing or zero, it parses the cached dd/MM/yyyy string instead. Returns 0 for an unknown or
     * past expiry and when anything throws.
     */
    private static int daysLeftFromCache(Activity activity) {
        try {
            long seconds = 0L;
            Object prefs = newPrefs(activity);
            if (prefs != null) {
                Object session = invoke(prefs, "getSession");
                if (session != null) {
                    Object sec = invoke(session, "getExpiresAtSeconds");
                    if (sec instanceof Number) seconds = ((Number) sec).longValue();
                    if (seconds > 1000000000000L) seconds = seconds / 1000L;
                    if (seconds < 0L) seconds = 0L;
                }
            }
            SharedPreferences p = appPrefs(activity);
            if (p != null) {
                long cachedSeconds = p.getLong("xtream_exp_seconds", 0L);
                if (cachedSeconds > 1000000000000L) cachedSeconds = cachedSeconds / 1000L;
                // Only slash-separated day/month/year strings parse; a dash-separated date gives 0
                // here.
                if (cachedSeconds <= 0L) cachedSeconds = parseDdMmYyyyToSeconds(p.getString(KEY_XTREAM_EXP, null));
                if (cachedSeconds > seconds) seconds = cachedSeconds;
            }
            if (seconds > 0L) {
                long nowSec = System.currentTimeMillis() / 1000L;
                if (seconds <= nowSec) return 0;
                // The count rounds up to whole days: 90,000 seconds left gives 1.04, so 2 days,
                // and 3,600 seconds gives 1 day.
                return (int) Math.ceil((seconds - nowSec) / 86400.0);
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Reads day/month/year and returns the last second of that day (23:59:59) in the device's
     * default time zone. Calendar is lenient by default, so out-of-range fields roll over rather
     * than fail. Fewer than three parts, or non-numeric parts, give 0.
     */
    private static long parseDdMmYyyyToSeconds(String raw) {
        if (raw == null || !raw.contains("/")) return 0L;
        try {
            String[] parts = raw.trim().split("/");
            if (parts.length < 3) return 0L;
            int day = Integer.parseInt(parts[0]), month = Integer.parseInt(parts[1]), year = Integer.parseInt(parts[2]);
            Calendar cal = Calendar.getInstance();
            cal.set(year, month - 1, day, 23, 59, 59);
            return cal.getTimeInMillis() / 1000L;
        } catch (Throwable ignored) { return 0L; }
    }

    /**
     * Zero and negative counts both read "0 dias", and 1 takes the singular form.
     */
    private static String formatDaysLeftLabel(int days) {
        if (days <= 0) return "0 dias";
        if (days == 1) return "1 dia";
        return days + " dias";
    }

    /**
     * The background is a state list in which focused, pressed and selected all share FocusTheme's
     * shape, and the empty state set is added last as the default, because StateListDrawable uses
     * the first matching entry. The stroke width is radius / 8; with radius 20 px (density 2) that
     * gives 2.5 px for the focused shape and a rounded 3 px for the normal one.
     */
    private static Button makeButton(Activity activity, String label, float textSp,
            int height, int padH, int padV, float radius, boolean isPrimary) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setIncludeFontPadding(false);
        // Avoid Android/AppCompat min-height so the label fits inside the panel.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setSingleLine(true);
        b.setMaxLines(1);
        b.setGravity(Gravity.CENTER);
        b.setPadding(padH, padV, padH, padV);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        b.setTextColor(Color.WHITE);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        // Clear any theme/AppCompat background tint so the rounded background shows as drawn.
        b.setBackgroundTintList(null);
        try {
            // Called by reflection so it takes effect only when the runtime Button class offers
            // this method; for a plain Button the lookup throws and is ignored.
            Method m = b.getClass().getMethod("setSupportBackgroundTintList", ColorStateList.class);
            m.invoke(b, new Object[]{null});
        } catch (Throwable ignored) {}
        int normalFill = isPrimary ? 0xFF3B6CFF : 0xFF1A2030;
        int normalStroke = isPrimary ? 0xFF6A3BE8 : 0x3AFFFFFF;
        float strokeW = radius / 8f;
        // Focused, pressed and selected states use FocusTheme's rounded focus shape.
        Drawable focused = FocusTheme.neonRounded(Math.max(1f, strokeW), radius);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(normalFill);
        normal.setStroke(Math.max(1, Math.round(strokeW)), normalStroke);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{android.R.attr.state_selected}, focused);
        states.addState(new int[]{}, normal);
        b.setBackground(states);
        return b;
    }

    /**
     * Returns the first non-blank username from, in order: the activity's session field,
     * Prefs.getUsername, the Prefs session, and "user_name" in LoginPrefs; otherwise "-".
     */
    private static String readUsername(Activity activity) {
        try {
            Object session = getField(activity, "session");
            if (session != null) {
                String username = asText(invoke(session, "getUsername"));
                if (username != null) return username;
            }
            Object prefs = newPrefs(activity);
            if (prefs != null) {
                String username = asText(invoke(prefs, "getUsername"));
                if (username != null) return username;
                Object session2 = invoke(prefs, "getSession");
                if (session2 != null) {
                    username = asText(invoke(session2, "getUsername"));
                    if (username != null) return username;
                }
            }
            SharedPreferences p = appPrefs(activity);
            if (p != null) {
                String username = asText(p.getString("user_name", null));
                if (username != null) return username;
            }
        } catch (Throwable ignored) {}
        return "-";
    }

    /**
     * Prefers getExpiredDate and falls back to getUserInfo().getExpDate(), both passed through
     * formatExpire; returns null if neither yields a value.
     */
    private static String expireFromAppInfo(Object appInfo) {
        if (appInfo == null) return null;
        try {
            String expired = formatExpire(asText(invoke(appInfo, "getExpiredDate")));
            if (expired != null) return expired;
            Object userInfo = invoke(appInfo, "getUserInfo");
            if (userInfo != null) return formatExpire(asText(invoke(userInfo, "getExpDate")));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Same order as expireFromAppInfo, over raw JSON: top-level "expired_date", then
     * user_info.exp_date. Malformed JSON gives null.
     */
    private static String expireFromJson(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            org.json.JSONObject root = new org.json.JSONObject(json);
            String expired = formatExpire(asText(root.optString("expired_date", null)));
            if (expired != null) return expired;
            org.json.JSONObject userInfo = root.optJSONObject("user_info");
            if (userInfo != null) return formatExpire(asText(userInfo.optString("exp_date", null)));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Blank, "-" and "null" give null, and text containing "-" or "/" is returned unchanged. A
     * positive number below 10^11 is read as seconds and multiplied by 1000, while larger numbers
     * are taken as milliseconds; the result is formatted as dd/MM/yyyy in the default locale and
     * time zone. Non-numeric text is returned as it is.
     */
    private static String formatExpire(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        if (v.isEmpty() || "-".equals(v) || "null".equalsIgnoreCase(v)) return null;
        if (v.contains("-") || v.contains("/")) return v;
        try {
            long sec = Long.parseLong(v);
            if (sec <= 0) return null;
            long millis = sec < 100000000000L ? sec * 1000L : sec;
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(millis));
        } catch (Throwable ignored) { return v; }
    }

    /**
     * Trims the value and maps blank text or the literal "null" in any case to null, so JSON
     * optString results and reflection results are tested the same way.
     */
    private static String asText(Object value) {
        if (value == null) return null;
        String text = String.valueOf(value).trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) return null;
        return text;
    }

    /**
     * Uses the application context; returns null when the lookup throws.
     */
    private static SharedPreferences appPrefs(Activity a) {
        try { return a.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
        catch (Throwable t) { return null; }
    }

    /**
     * Throws when the class or its Context constructor is absent; every caller sits inside a try.
     */
    private static Object newPrefs(Activity a) throws Exception {
        Class<?> cls = Class.forName("com.zendavex.br.data.Prefs");
        Constructor<?> ctor = cls.getConstructor(Context.class);
        return ctor.newInstance(a.getApplicationContext());
    }

    /**
     * getDeclaredField sees only fields declared on the runtime class itself, not on its
     * superclasses. Any failure returns null.
     */
    private static Object getField(Object owner, String name) {
        if (owner == null) return null;
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Finds public no-argument methods, including inherited ones. A missing method, a thrown
     * exception and a null return all give null, so callers cannot tell these cases apart.
     */
    private static Object invoke(Object owner, String method) {
        if (owner == null) return null;
        try {
            Method m = owner.getClass().getMethod(method);
            return m.invoke(owner);
        } catch (Throwable ignored) { return null; }
    }

    public static void logoutNow(Activity activity) {
        performLogout(activity);
    }

    /**
     * The side steps run first, each in its own try so one failure does not stop the others. The
     * LOGOUT action is then passed to MainActivity's private handler, and on success the method
     * returns. If any part of that throws, for example because the activity is not a MainActivity,
     * the fallback clears Prefs and LoginPrefs and opens LoginActivity.
     */
    private static void performLogout(Activity activity) {
        try { VodCatalogController.onAccountLogout(activity); } catch (Throwable ignored) {}
        // Release the device session before wiping local credentials.
        try {
            DeviceSessionController.stopHeartbeat();
            DeviceSessionController.releaseAsync(activity);
        } catch (Throwable ignored) {}
        try { JogosDoDiaScreen.resetForLogout(); } catch (Throwable ignored) {}
        try {
            Class<?> actionCls = Class.forName("com.zendavex.br.ui.SideMenuAction");
            @SuppressWarnings("unchecked")
            Enum logoutAction = Enum.valueOf((Class) actionCls, "LOGOUT");
            Class<?> mainActivityCls = Class.forName("com.zendavex.br.ui.MainActivity");
            // The method is looked up on MainActivity itself; invoke throws when the activity is
            // of another class, which sends control to the fallback.
            Method handle = mainActivityCls.getDeclaredMethod("handleSideMenuAction", actionCls);
            handle.setAccessible(true);
            handle.invoke(activity, logoutAction);
            return;
        } catch (Throwable primary) {
            try {
                Object prefs = newPrefs(activity);
                if (prefs != null) {
                    // Each of the three clearing methods is tried on its own, so whichever ones
                    // exist are called.
                    try { Method m = prefs.getClass().getMethod("clearSession"); m.invoke(prefs); } catch (Throwable ignored) {}
                    try { Method m = prefs.getClass().getMethod("logout"); m.invoke(prefs); } catch (Throwable ignored) {}
                    try { Method m = prefs.getClass().getMethod("clear"); m.invoke(prefs); } catch (Throwable ignored) {}
                }
                SharedPreferences p = appPrefs(activity);
                // Clears every key in LoginPrefs, including both cached expiry values and the
                // stored credentials.
                if (p != null) p.edit().clear().apply();
                android.content.Intent i = new android.content.Intent();
                i.setClassName(activity, "com.zendavex.br.ui.LoginActivity");
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return
                // to screens from the session that was logged out.
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(i);
                activity.finish();
            } catch (Throwable t) {
                android.util.Log.e("XPlayAccount", "logout fallback failed", t);
            }
        }
    }
}
