/*
 * Redeems recharge codes typed on a login screen or on an expired-account screen. Each screen
 * reads its field and calls startRedeem. startRedeem checks the code, lets only one redemption run
 * at a time, and calls CodeRedeemApiClient on a single background thread. It then logs in with the
 * returned credentials through an AuthManager built by reflection, stores the new expiry, and
 * posts back to the main thread to show a toast and open the main screen. Views are looked up by
 * resource id name, so one set of UI helpers serves both screens, with the fromLogin flag choosing
 * which views they touch.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Fluxo de códigos no login e na recarga. */
public final class CodeRedeemHelper {
    private static final String TAG = "CodeRedeem";
    /**
     * Background results are posted through this handler because views may only be changed on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread runs both the redeem work and the catalog sync queued from loginWithSigma. That
     * sync is submitted from inside a running task, so it starts only after that task has
     * finished.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Set by startRedeem. Every exit of the background task clears it: the runnable posted by
     * failUi, the success runnable, or the isFinishing early returns.
     */
    private static final AtomicBoolean inProgress = new AtomicBoolean(false);
    /**
     * Written on the IO thread by loginWithSigma and read on the main thread by openMain, so it is
     * declared volatile.
     */
    private static volatile boolean replacedCatalog = false;

    private CodeRedeemHelper() {}

    /**
     * Returns false when the activity is closing or editCode is missing or hidden, so the caller
     * can run its own login. True means the code flow has taken over, even if it only showed a
     * validation error.
     */
    public static boolean tryHandleLogin(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        EditText edit = findEdit(activity, "editCode");
        if (edit == null || edit.getVisibility() != View.VISIBLE) return false;
        String raw = edit.getText() != null ? edit.getText().toString() : "";
        return startRedeem(activity, raw, true);
    }

    /**
     * The card width is applied before the views are checked, so it still changes when expiredCode
     * or expiredActivate is missing. Any exception is logged and never reaches the caller.
     */
    public static void bindExpiredScreen(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            applyExpiredCardWidth(activity);
            EditText edit = findEdit(activity, "expiredCode");
            View activate = find(activity, "expiredActivate");
            if (edit == null || activate == null) {
                Log.w(TAG, "bindExpiredScreen: views ausentes");
                return;
            }
            activate.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    tryHandleExpired(activity);
                }
            });
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Reacts to the IME Done action or to a hardware Enter key-down. Returning
                    // true consumes the event, so the editor does not also handle it.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        tryHandleExpired(activity);
                        return true;
                    }
                    return false;
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The error line is hidden as soon as the user edits the code, so a stale
                    // message never stays next to new input.
                    TextView err = findText(activity, "expiredError");
                    if (err != null && err.getVisibility() == View.VISIBLE) {
                        err.setVisibility(View.GONE);
                        err.setText("");
                    }
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            prepareExpiredFieldFocus(edit);
            // The focus request is posted, so it runs after the view is attached and laid out, not
            // while the screen is still binding.
            edit.post(new Runnable() {
                @Override public void run() {
                    try { edit.requestFocus(); } catch (Throwable ignored) {}
                }
            });
            Log.i(TAG, "bindExpiredScreen ok");
        } catch (Throwable t) {
            Log.w(TAG, "bindExpiredScreen: " + t.getMessage());
        }
    }

    /**
     * Unlike tryHandleLogin, this does not require the field to be visible. It sends the renew
     * purpose, which makes startRedeem pass along the logged user.
     */
    public static boolean tryHandleExpired(Activity activity) {
        if (activity == null || activity.isFinishing()) return false;
        EditText edit = findEdit(activity, "expiredCode");
        if (edit == null) return false;
        String raw = edit.getText() != null ? edit.getText().toString() : "";
        return startRedeem(activity, raw, false);
    }

    /**
     * Returns true whenever it handled the input: a validation error, an ignored repeat tap, or a
     * started redemption. Example: a code that normalizes to 7 characters shows the incomplete
     * message and never reaches the network, while 8 characters go ahead.
     */
    private static boolean startRedeem(Activity activity, String rawCode, boolean fromLogin) {
        final String code = CodeRedeemApiClient.normalizeCode(rawCode);
        if (code.isEmpty()) {
            showError(activity, "Preencha o código.", fromLogin);
            return true;
        }
        if (code.length() < 8) {
            showError(activity, "Código incompleto. Digite o código de recarga.", fromLogin);
            return true;
        }
        // A second tap while a redemption is running returns here with no UI change, and the first
        // request keeps its loading state.
        if (!inProgress.compareAndSet(false, true)) return true;
        setLoading(activity, true, fromLogin);

        // The device id and the logged user are resolved on the calling thread, before the work is
        // queued, and are captured as final values.
        final String deviceId = resolveDeviceId(activity);
        final String purpose = fromLogin ? "login" : "renew";
        final String loggedUser = fromLogin ? null : resolveLoggedUsername(activity);

        IO.execute(new Runnable() {
            @Override public void run() {
                CodeRedeemApiClient.Result r;
                if (fromLogin) {
                    r = CodeRedeemApiClient.redeem(code, deviceId, purpose);
                } else {
                    r = CodeRedeemApiClient.redeem(code, deviceId, purpose, loggedUser, null);
                }
                // When the activity is closing, no UI runnable will be posted, so the flag must be
                // cleared here or later redemptions would be blocked.
                if (activity.isFinishing()) { inProgress.set(false); return; }
                if (!r.ok) {
                    failUi(activity, r.message, fromLogin);
                    return;
                }
                String sigmaUser = r.sigmaUsername;
                String sigmaPass = r.sigmaPassword;
                // On renew, a blank user or password in the response falls back to the credentials
                // already stored, so the re-login reuses the current account.
                if (!fromLogin) {
                    if (sigmaUser == null || sigmaUser.trim().isEmpty()) sigmaUser = loggedUser;
                    if (sigmaPass == null || sigmaPass.trim().isEmpty()) sigmaPass = resolveLoggedPassword(activity);
                }
                // Runs synchronously on the IO thread and blocks it until login succeeds or fails.
                boolean ok = loginWithSigma(activity, sigmaUser, sigmaPass, r.serverDns);
                if (activity.isFinishing()) { inProgress.set(false); return; }
                if (!ok) {
                    failUi(activity, "Código ativado, mas não foi possível conectar. Tente novamente.", fromLogin);
                    return;
                }
                // Both calls are wrapped so a failure here cannot stop navigation after a
                // successful login. applyRenewExpiry also runs on the login path.
                try {
                    SessionAuthGate.markValidated(sigmaUser);
                } catch (Throwable ignored) {}
                try {
                    applyRenewExpiry(activity, r.expiresAt, r.days);
                } catch (Throwable ignored) {}
                final String toast;
                if (fromLogin) {
                    toast = buildSuccessToast(r);
                } else {
                    toast = buildRenewSuccessToast(r);
                }
                // The trimmed user goes to the device gate, or an empty string when none was
                // returned.
                final String claimUser = sigmaUser != null ? sigmaUser.trim() : "";
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        inProgress.set(false);
                        if (activity.isFinishing()) return;
                        setLoading(activity, false, fromLogin);
                        try { Toast.makeText(activity, toast, Toast.LENGTH_LONG).show(); }
                        catch (Throwable ignored) {}
                        // openMain runs only when DeviceSessionController invokes the Proceed
                        // callback.
                        DeviceSessionController.gateThen(activity, claimUser, new DeviceSessionController.Proceed() {
                            @Override public void run() {
                                openMain(activity);
                            }
                        });
                    }
                });
            }
        });
        return true;
    }

    /**
     * With alreadyUsed false, no expiresAt and days 30, this yields the activation line followed
     * by a line saying the next expiry is in 30 days. When alreadyUsed is true, the days fallback
     * is skipped.
     */
    private static String buildSuccessToast(CodeRedeemApiClient.Result r) {
        StringBuilder sb = new StringBuilder();
        if (r != null && r.alreadyUsed) {
            sb.append("Login com código OK.");
        } else {
            sb.append("Ativação concluída.");
        }
        String ui = formatExpiresForUi(r != null ? r.expiresAt : null);
        if (ui != null) {
            sb.append("\nPróximo vencimento: ").append(ui);
        } else if (r != null && r.days > 0 && !r.alreadyUsed) {
            sb.append("\nPróximo vencimento: daqui a ").append(r.days).append(" dias");
        }
        return sb.toString();
    }

    /** Toast pós-recarga. */
    private static String buildRenewSuccessToast(CodeRedeemApiClient.Result r) {
        // A null result or a non-positive day count produces the generic success text.
        int days = r != null ? r.days : 0;
        if (days > 0) {
            return "Recarga de " + days + " dia(s) feita e somada aos seus dias.";
        }
        return "Recarga concluída com sucesso.";
    }

    /**
     * A value whose first ten characters have the form yyyy-MM-dd becomes dd/MM/yyyy, and any time
     * part is dropped. Other non-blank strings come back trimmed and unchanged. Null or blank
     * returns null, which tells buildSuccessToast to fall back to the day count.
     */
    private static String formatExpiresForUi(String isoOrMysql) {
        if (isoOrMysql == null) return null;
        String s = isoOrMysql.trim();
        if (s.isEmpty()) return null;
        try {
            String n = s.replace('T', ' ');
            if (n.length() >= 10 && n.charAt(4) == '-' && n.charAt(7) == '-') {
                String y = n.substring(0, 4);
                String mo = n.substring(5, 7);
                String d = n.substring(8, 10);
                return d + "/" + mo + "/" + y;
            }
        } catch (Throwable ignored) {}
        return s;
    }

    /**
     * The new user and password are persisted before the login attempt, so a failed login leaves
     * them stored. Returns false when Prefs or AuthManager cannot be obtained, when both login
     * attempts yield no session, or on any exception.
     */
    private static boolean loginWithSigma(Activity activity, String sigmaUser, String sigmaPass, String serverDns) {
        try {
            final Object prefs = prefsOf(activity);
            if (prefs == null) return false;
            // The previous user and DNS are read before persistCredentials overwrites user_name,
            // so sameIdentity can compare the old account with the new one.
            String prevL = readLoginPref(activity, "user_name");
            String prevDns = readLoginPref(activity, "server_dns");
            persistCredentials(prefs, sigmaUser, sigmaPass);
            final Object authFinal = newAuthManager(prefs);
            if (authFinal == null) return false;
            try {
                // The DNS refresh is optional, and a failure here is only logged.
                Class<?> boot = Class.forName("com.zendavex.br.inject.LoginNetworkBootstrap");
                Method m = boot.getMethod("refreshPanelDns", Class.forName("com.zendavex.br.data.AuthManager"),
                        Class.forName("com.zendavex.br.data.Prefs"));
                m.invoke(null, authFinal, prefs);
            } catch (Throwable e) {
                Log.d(TAG, "dns bootstrap skip: " + e.getMessage());
            }
            Method loginM = authFinal.getClass().getMethod("loginWithCredentials", String.class, String.class, List.class);
            String dnsHint = serverDns != null ? serverDns.trim() : "";
            Object session = null;
            // When the response named a server, that single host is tried first. An exception or a
            // null session falls through to a second call with a null list. That second call is
            // unguarded, so its exception reaches the outer catch and the method returns false.
            if (!dnsHint.isEmpty()) {
                ArrayList<String> dns = new ArrayList<>();
                dns.add(dnsHint);
                try {
                    session = loginM.invoke(authFinal, sigmaUser, sigmaPass, dns);
                } catch (Throwable e) {
                    Log.d(TAG, "login no servidor do codigo: " + e.getMessage());
                }
            }
            if (session == null) {
                session = loginM.invoke(authFinal, sigmaUser, sigmaPass, null);
            }
            if (session == null) return false;
            String newBase = "";
            try {
                // If getServerBase fails, newBase stays empty, sameIdentity returns false, and the
                // login counts as an account switch.
                Object sb = session.getClass().getMethod("getServerBase").invoke(session);
                if (sb != null) newBase = String.valueOf(sb);
            } catch (Throwable ignored) {}
            boolean identical = sameIdentity(prevL, prevDns, sigmaUser, newBase);
            // True when the user differs, the host differs, or either side is missing. openMain
            // then clears the task.
            replacedCatalog = !identical;
            if (replacedCatalog) Log.i(TAG, "PLAYER_SESSION account_switch");
            final Object sessionFinal = session;
            // The catalog sync is queued, not run inline, so this method returns as soon as login
            // succeeds. It first looks up syncCatalog with the runtime class of the session, then
            // with the declared Session class, because getMethod needs exact parameter types.
            IO.execute(new Runnable() { @Override public void run() {
                try {
                    Method syncM = authFinal.getClass().getMethod("syncCatalog",
                            sessionFinal.getClass(), boolean.class);
                    syncM.invoke(authFinal, sessionFinal, Boolean.TRUE);
                } catch (Throwable ignored) {
                    try {
                        Method alt = authFinal.getClass().getMethod("syncCatalog",
                                Class.forName("com.zendavex.br.data.Session"), boolean.class);
                        alt.invoke(authFinal, sessionFinal, Boolean.TRUE);
                    } catch (Throwable ignored2) {}
                }
            } });
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "loginWithSigma: " + t.getMessage());
            return false;
        }
    }

    /**
     * Public entry with no DNS hint, which goes straight to the default login attempt.
     */
    public static boolean loginWithSigmaPublic(Activity activity, String sigmaUser, String sigmaPass) {
        return loginWithSigma(activity, sigmaUser, sigmaPass, null);
    }

    public static boolean loginWithSigmaPublic(Activity activity, String sigmaUser, String sigmaPass, String serverDns) {
        return loginWithSigma(activity, sigmaUser, sigmaPass, serverDns);
    }

    /**
     * The code argument is parsed as the expiry reported by the server. Days are added to the
     * stored expiry if it is still in the future, otherwise to now. Example: stored = now + 5
     * days, days = 30 and no server date give now + 35 days; with an expired store the result is
     * now + 30 days. Returns 0 without writing anything when every source is zero.
     */
    public static long applyRenewExpiry(Activity activity, String code, int days) {
        long panel = parseExpiresEpoch(code);
        long current = readBestExpirySeconds(activity);
        long now = System.currentTimeMillis() / 1000L;
        long fromDays = 0L;
        if (days > 0) {
            long base = current > now ? current : now;
            fromDays = base + (long) days * 86400L;
        }
        long finalExp = panel;
        if (fromDays > finalExp) finalExp = fromDays;
        // The order matters: first the larger of the server date and the day-based date, then the
        // stored expiry as a fallback, and finally the stored expiry as a floor, so a renewal
        // never shortens the account.
        if (finalExp <= 0L) finalExp = current;
        if (finalExp <= 0L) return 0L;
        if (current > finalExp) finalExp = current;
        try {
            SharedPreferences lp = activity.getApplicationContext()
                    .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            String label = formatDdMmYyyy(finalExp);
            // commit writes synchronously, so the new expiry is on disk before the session and the
            // overlay cache are updated.
            lp.edit()
                    .putLong("xtream_exp_seconds", finalExp)
                    .putString("xtream_exp_date", label)
                    .commit();
        } catch (Throwable ignored) {}
        try {
            Object prefs = prefsOf(activity);
            if (prefs != null) {
                Object s = prefs.getClass().getMethod("getSession").invoke(prefs);
                if (s != null) {
                    Object srv = s.getClass().getMethod("getServerBase").invoke(s);
                    Object u = s.getClass().getMethod("getUsername").invoke(s);
                    Object p = s.getClass().getMethod("getPassword").invoke(s);
                    boolean trial = false;
                    try {
                        Object t = s.getClass().getMethod("isTrial").invoke(s);
                        if (t instanceof Boolean) trial = (Boolean) t;
                    } catch (Throwable ignored) {}
                    String st = null;
                    try {
                        Object so = s.getClass().getMethod("getStatus").invoke(s);
                        if (so != null) st = String.valueOf(so);
                    } catch (Throwable ignored) {}
                    // The status is reset to Active only when it was Expired or Expirado, because
                    // the expiry has just been extended. Other statuses are kept as they are, and
                    // null stays null.
                    if (st != null && (st.equalsIgnoreCase("Expired") || st.equalsIgnoreCase("Expirado"))) {
                        st = "Active";
                    }
                    // A new Session is built from the old server, user, password, trial flag and
                    // status with the new expiry, then saved through Prefs.saveSession.
                    Class<?> sessionCls = Class.forName("com.zendavex.br.data.Session");
                    Constructor<?> ctor = sessionCls.getDeclaredConstructor(String.class, String.class, String.class,
                            Long.class, boolean.class, String.class);
                    Object newS = ctor.newInstance(String.valueOf(srv), String.valueOf(u), String.valueOf(p),
                            Long.valueOf(finalExp), Boolean.valueOf(trial), st);
                    prefs.getClass().getMethod("saveSession", sessionCls).invoke(prefs, newS);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "applyRenewExpiry session: " + t.getMessage());
        }
        try {
            AccountOverlayController.cacheExpirePublic(activity, formatDdMmYyyy(finalExp));
        } catch (Throwable ignored) {}
        try {
            String liveUser = resolveLoggedUsername(activity);
            if (liveUser != null && !liveUser.isEmpty()) {
                SessionAuthGate.markValidated(liveUser);
            }
            // After a renewal, SessionAuthGate is given a grace period of 300000 through
            // grantPixRenewGrace.
            SessionAuthGate.grantPixRenewGrace(300000L);
        } catch (Throwable ignored) {}
        Log.i(TAG, "applyRenewExpiry finalExp=" + finalExp + " days=" + days
                + " panel=" + (code != null ? code : ""));
        return finalExp;
    }

    /**
     * Returns the later of the session expiry and the LoginPrefs value, never negative. A value
     * above 10^12 is treated as milliseconds, so 1,700,000,000,000 becomes 1,700,000,000 seconds.
     */
    private static long readBestExpirySeconds(Activity activity) {
        long best = 0L;
        try {
            Object prefs = prefsOf(activity);
            if (prefs != null) {
                Object session = prefs.getClass().getMethod("getSession").invoke(prefs);
                if (session != null) {
                    Object exp = session.getClass().getMethod("getExpiresAtSeconds").invoke(session);
                    if (exp instanceof Number) {
                        long v = ((Number) exp).longValue();
                        if (v > 1000000000000L) v = v / 1000L;
                        best = v;
                    }
                }
            }
        } catch (Throwable ignored) {}
        try {
            SharedPreferences lp = activity.getApplicationContext()
                    .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            long panel = lp.getLong("xtream_exp_seconds", 0L);
            if (panel > 1000000000000L) panel = panel / 1000L;
            if (panel > best) best = panel;
        } catch (Throwable ignored) {}
        return best > 0L ? best : 0L;
    }

    /**
     * Accepts three shapes: a 9 to 13 digit epoch (milliseconds when above 10^12), yyyy-MM-dd with
     * an optional HH:mm:ss, or d/m/y. Calendar.getInstance uses the device time zone. Any parse
     * error, or a string in none of these shapes, returns 0.
     */
    private static long parseExpiresEpoch(String mysqlDate) {
        if (mysqlDate == null) return 0L;
        String s = mysqlDate.trim();
        if (s.isEmpty()) return 0L;
        try {
            if (s.matches("^\\d{9,13}$")) {
                long v = Long.parseLong(s);
                return v > 1000000000000L ? v / 1000L : v;
            }
            String n = s.replace('T', ' ');
            if (n.length() >= 10 && n.charAt(4) == '-' && n.charAt(7) == '-') {
                int y = Integer.parseInt(n.substring(0, 4));
                int mo = Integer.parseInt(n.substring(5, 7));
                int d = Integer.parseInt(n.substring(8, 10));
                // A date without a time counts as 23:59:59 that day, so a date-only expiry lasts
                // the whole day.
                int h = 23, mi = 59, se = 59;
                if (n.length() >= 19) {
                    h = Integer.parseInt(n.substring(11, 13));
                    mi = Integer.parseInt(n.substring(14, 16));
                    se = Integer.parseInt(n.substring(17, 19));
                }
                Calendar cal = Calendar.getInstance();
                cal.set(y, mo - 1, d, h, mi, se);
                return cal.getTimeInMillis() / 1000L;
            }
            if (s.contains("/")) {
                String[] p = s.split("/");
                if (p.length >= 3) {
                    int d = Integer.parseInt(p[0].trim());
                    int mo = Integer.parseInt(p[1].trim());
                    // Only the first four characters of the year field are kept, so a trailing
                    // time such as in dd/MM/yyyy HH:mm is ignored.
                    int y = Integer.parseInt(p[2].trim().substring(0, Math.min(4, p[2].trim().length())));
                    Calendar cal = Calendar.getInstance();
                    cal.set(y, mo - 1, d, 23, 59, 59);
                    return cal.getTimeInMillis() / 1000L;
                }
            }
        } catch (Throwable ignored) {}
        return 0L;
    }

    /**
     * Formats in the device time zone, matching how parseExpiresEpoch built the value. Returns an
     * empty string on failure.
     */
    private static String formatDdMmYyyy(long epochSeconds) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
            return fmt.format(new Date(epochSeconds * 1000L));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads LoginPrefs first and Prefs.getUsername second, trimming each. Returns an empty string
     * when neither holds a non-blank name.
     */
    private static String resolveLoggedUsername(Activity activity) {
        try {
            SharedPreferences lp = activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            String u = lp.getString("user_name", null);
            if (u != null && !u.trim().isEmpty()) return u.trim();
        } catch (Throwable ignored) {}
        try {
            Object prefs = prefsOf(activity);
            if (prefs != null) {
                Object u = prefs.getClass().getMethod("getUsername").invoke(prefs);
                if (u != null && String.valueOf(u).trim().length() > 0) return String.valueOf(u).trim();
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Unlike the username, the password is never trimmed. Any non-null value from Prefs is
     * returned, even an empty one.
     */
    private static String resolveLoggedPassword(Activity activity) {
        try {
            SharedPreferences lp = activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            String p = lp.getString("password", null);
            if (p != null && !p.isEmpty()) return p;
        } catch (Throwable ignored) {}
        try {
            Object prefs = prefsOf(activity);
            if (prefs != null) {
                Object p = prefs.getClass().getMethod("getPassword").invoke(prefs);
                if (p != null) return String.valueOf(p);
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Uses the context from the XPlayApp singleton and quietly does nothing when it cannot be
     * reached. The stored session JSON is removed in the same commit that writes the new user and
     * password.
     */
    private static void persistCredentials(Object prefs, String user, String pass) {
        Context appCtx = null;
        try {
            Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
            Object app = appCls.getField("instance").get(null);
            appCtx = (Context) app.getClass().getMethod("getApplicationContext").invoke(app);
        } catch (Throwable ignored) {}
        if (appCtx == null) return;
        try {
            appCtx.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("session_json_v1")
                    .putString("user_name", user)
                    .putString("password", pass)
                    .commit();
            // Only the length of the user name is logged.
            Log.i(TAG, "credenciais sigma salvas (user len=" + user.length() + ")");
        } catch (Throwable t) {
            Log.w(TAG, "persistCredentials: " + t.getMessage());
        }
    }

    /**
     * Tries the XPlayApp singleton first, then getPrefs on the application context. Returns null
     * when both fail.
     */
    private static Object prefsOf(Activity activity) {
        try {
            Class<?> appCls = Class.forName("com.zendavex.br.XPlayApp");
            Object app = appCls.getField("instance").get(null);
            return app.getClass().getMethod("getPrefs").invoke(app);
        } catch (Throwable e) {
            try {
                Object ctx = activity.getApplicationContext();
                return ctx.getClass().getMethod("getPrefs").invoke(ctx);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Only a NoSuchMethodException switches to the public single-argument constructor. A missing
     * repository class propagates to loginWithSigma, which catches it and returns false.
     */
    private static Object newAuthManager(Object prefs) throws Exception {
        Class<?> authCls = Class.forName("com.zendavex.br.data.AuthManager");
        Class<?> prefsCls = Class.forName("com.zendavex.br.data.Prefs");
        Class<?> marker = Class.forName("kotlin.jvm.internal.DefaultConstructorMarker");
        try {
            Class<?> panelRepo = Class.forName("com.zendavex.br.network.PanelRepository");
            Class<?> xtreamRepo = Class.forName("com.zendavex.br.network.XtreamRepository");
            Class<?> dnsMgr = Class.forName("com.zendavex.br.network.StreamDnsManager");
            // Construtor sintético Kotlin de valores padrão: máscara 14 = só prefs informado.
            Constructor<?> c = authCls.getDeclaredConstructor(prefsCls, panelRepo, xtreamRepo, dnsMgr, int.class, marker);
            return c.newInstance(prefs, null, null, null, 14, null);
        } catch (NoSuchMethodException e) {
            Constructor<?> c = authCls.getConstructor(prefsCls);
            return c.newInstance(prefs);
        }
    }

    /**
     * Uses the device id from Prefs when it is a non-empty string, then ANDROID_ID, and an empty
     * string if both fail.
     */
    private static String resolveDeviceId(Activity activity) {
        try {
            Object prefs = prefsOf(activity);
            if (prefs != null) {
                Object id = prefs.getClass().getMethod("getDeviceId").invoke(prefs);
                if (id instanceof String && !((String) id).isEmpty()) return (String) id;
            }
        } catch (Throwable ignored) {}
        try {
            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId != null ? androidId : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void failUi(Activity activity, String msg, boolean fromLogin) {
        // A server message goes through forCodeUi here and through forAuthUi again in showError. A
        // null or empty message gets the fixed fallback text.
        final String out = msg != null && !msg.isEmpty() ? UserFacingErrors.forCodeUi(msg)
                : "Não foi possível ativar o código. Verifique e tente novamente.";
        MAIN.post(new Runnable() {
            @Override public void run() {
                // The flag is cleared before the isFinishing check, so it resets even when the
                // screen is already closing.
                inProgress.set(false);
                if (activity.isFinishing()) return;
                setLoading(activity, false, fromLogin);
                showError(activity, out, fromLogin);
            }
        });
    }

    /**
     * The login screen first tries the activity's own private setLoading. getDeclaredMethod finds
     * only methods declared on the runtime class, not inherited ones. If that fails, the spinner,
     * button and field are toggled directly. On the expired screen, all three buttons and the
     * field are disabled, and the activate label changes while loading.
     */
    private static void setLoading(Activity activity, boolean loading, boolean fromLogin) {
        if (fromLogin) {
            try {
                Method m = activity.getClass().getDeclaredMethod("setLoading", boolean.class);
                m.setAccessible(true);
                m.invoke(activity, loading);
                return;
            } catch (Throwable ignored) {}
            try {
                View p = find(activity, "loginProgress");
                View btn = find(activity, "buttonLogin");
                EditText edit = findEdit(activity, "editCode");
                if (p != null) p.setVisibility(loading ? View.VISIBLE : View.GONE);
                if (btn != null) btn.setEnabled(!loading);
                if (edit != null) edit.setEnabled(!loading);
                if (loading) {
                    TextView err = findText(activity, "errorText");
                    if (err != null) { err.setVisibility(View.GONE); err.setText(""); }
                }
            } catch (Throwable ignored) {}
            return;
        }
        try {
            View activateBtn = find(activity, "expiredActivate");
            View reconnectBtn = find(activity, "expiredReconnect");
            View logoutBtn = find(activity, "expiredLogout");
            EditText edit = findEdit(activity, "expiredCode");
            if (activateBtn != null) {
                activateBtn.setEnabled(!loading);
                if (activateBtn instanceof TextView) {
                    ((TextView) activateBtn).setText(loading ? "Ativando…" : "Recarregar com código");
                }
            }
            if (reconnectBtn != null) reconnectBtn.setEnabled(!loading);
            if (logoutBtn != null) logoutBtn.setEnabled(!loading);
            if (edit != null) edit.setEnabled(!loading);
            if (loading) {
                TextView err = findText(activity, "expiredError");
                if (err != null) { err.setVisibility(View.GONE); err.setText(""); }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Each path returns as soon as the message is shown. The toast appears only when no matching
     * error view or method was found.
     */
    private static void showError(Activity activity, String msg, boolean fromLogin) {
        msg = UserFacingErrors.forAuthUi(msg);
        if (fromLogin) {
            try {
                Method m = activity.getClass().getDeclaredMethod("showError", String.class);
                m.setAccessible(true);
                m.invoke(activity, msg);
                return;
            } catch (Throwable ignored) {}
            try {
                TextView err = findText(activity, "errorText");
                if (err != null) { err.setText(msg); err.setVisibility(View.VISIBLE); return; }
            } catch (Throwable ignored) {}
        } else {
            try {
                TextView err = findText(activity, "expiredError");
                if (err != null) { err.setText(msg); err.setVisibility(View.VISIBLE); return; }
            } catch (Throwable ignored) {}
        }
        try { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
    }

    /**
     * Matches when the trimmed users are equal ignoring case and both hosts are the same non-empty
     * string. Scheme, path and port are ignored, so bases that differ only in port or scheme count
     * as the same identity.
     */
    private static boolean sameIdentity(String prevUser, String prevDns, String newUser, String newServerBase) {
        if (prevUser == null || newUser == null) return false;
        if (prevUser.trim().isEmpty() || !prevUser.trim().equalsIgnoreCase(newUser.trim())) return false;
        String h1 = hostOf(prevDns);
        String h2 = hostOf(newServerBase);
        return !h1.isEmpty() && h1.equals(h2);
    }

    /**
     * Lowercases the value, then strips an http or https prefix, everything from the first slash,
     * and everything from the first colon. Null gives an empty string.
     */
    private static String hostOf(String url) {
        if (url == null) return "";
        String s = url.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("https://")) s = s.substring(8);
        else if (s.startsWith("http://")) s = s.substring(7);
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(0, colon);
        return s;
    }

    /**
     * Returns an empty string for a missing key or on any error, so callers never receive null.
     */
    private static String readLoginPref(Activity activity, String key) {
        try {
            return activity.getApplicationContext()
                    .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                    .getString(key, "");
        } catch (Throwable ignored) {}
        return "";
    }

    private static void openMain(Activity activity) {
        // On an account switch, the fresh account is noted and MainActivity is started with a
        // cleared task, so screens from the old account do not stay in the back stack. If that
        // start fails, control falls through to the normal path.
        if (replacedCatalog) {
            try { VodCatalogController.noteFreshAccount(); } catch (Throwable ignored) {}
            try {
                Class<?> main = Class.forName("com.zendavex.br.ui.MainActivity");
                Intent i = new Intent(activity, main);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(i);
                activity.finish();
                return;
            } catch (Throwable t) {
                Log.w(TAG, "openMain: " + t.getMessage());
            }
        }
        // Normally navigation goes through the NavHelper INSTANCE singleton. A plain MainActivity
        // start is the last resort.
        try {
            Class<?> nav = Class.forName("com.zendavex.br.ui.NavHelper");
            Object inst = nav.getField("INSTANCE").get(null);
            inst.getClass().getMethod("openMainAndFinish", Activity.class).invoke(inst, activity);
        } catch (Throwable e) {
            Log.w(TAG, "openMain: " + e.getMessage());
            try {
                Class<?> main = Class.forName("com.zendavex.br.ui.MainActivity");
                activity.startActivity(new Intent(activity, main));
                activity.finish();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Handles remote and gamepad keys on key-down only. Center or A opens the keyboard, and up or
     * down closes it and moves focus. Every other key returns false, so typing and default
     * handling still work.
     */
    private static void prepareExpiredFieldFocus(final EditText edit) {
        if (edit == null) return;
        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    showKeyboard(edit);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    hideKeyboard(edit);
                    int dir = keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            ? View.FOCUS_DOWN : View.FOCUS_UP;
                    View target = null;
                    int nextId = keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            ? v.getNextFocusDownId() : v.getNextFocusUpId();
                    // The explicit next-focus id is preferred. focusSearch is used only when that
                    // target is missing, not focusable or not visible.
                    if (nextId != View.NO_ID && v.getRootView() != null) {
                        target = v.getRootView().findViewById(nextId);
                    }
                    if (target == null || !target.isFocusable()
                            || target.getVisibility() != View.VISIBLE) {
                        target = v.focusSearch(dir);
                    }
                    // If the search returns the field itself, the event is not consumed and the
                    // system handles the key.
                    if (target != null && target != v) {
                        target.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void hideKeyboard(EditText edit) {
        if (edit == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) edit.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}
    }

    private static void showKeyboard(EditText edit) {
        if (edit == null) return;
        try {
            edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) edit.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Example: 720 px wide at density 2 gives 58% = 418, under the 600 px minimum, so the width
     * becomes max(518, 600) = 600, capped at 720 - 96 = 624, which leaves 600. At 1920 px and
     * density 2, 1114 is capped to 840.
     */
    private static void applyExpiredCardWidth(Activity activity) {
        View card = find(activity, "expiredCard");
        if (card == null) return;
        try {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            float d = dm.density > 0 ? dm.density : 1f;
            int byPct = Math.round(dm.widthPixels * 0.58f);
            int capPx = Math.round(420f * d);
            int minPx = Math.round(300f * d);
            int w = Math.min(byPct, capPx);
            if (w < minPx) {
                w = Math.min(Math.max(Math.round(dm.widthPixels * 0.72f), minPx),
                        dm.widthPixels - Math.round(48f * d));
            }
            ViewGroup.LayoutParams lp = card.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                llp.width = w;
                // The weight is zeroed so a LinearLayout parent does not stretch the card past the
                // fixed width.
                llp.weight = 0f;
                card.setLayoutParams(llp);
            } else if (lp != null) {
                lp.width = w;
                card.setLayoutParams(lp);
            }
        } catch (Throwable t) {
            Log.w(TAG, "card width: " + t.getMessage());
        }
    }

    /**
     * Returns null when the view is missing or is not an EditText.
     */
    private static EditText findEdit(Activity activity, String name) {
        View v = find(activity, name);
        return v instanceof EditText ? (EditText) v : null;
    }

    private static TextView findText(Activity activity, String name) {
        View v = find(activity, name);
        return v instanceof TextView ? (TextView) v : null;
    }

    /**
     * Resolves the id by name at runtime. An unknown name (id 0), a missing view or any error
     * returns null, and every caller checks for that.
     */
    private static View find(Activity activity, String idName) {
        try {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            if (id == 0) return null;
            return activity.findViewById(id);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
