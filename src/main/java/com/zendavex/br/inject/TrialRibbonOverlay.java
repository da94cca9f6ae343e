/*
 * Shows a diagonal "Teste grátis" ribbon in the top-left corner of an activity while a live
 * channel plays fullscreen for a trial session, and hides it otherwise. attach starts a
 * main-thread loop that re-runs shouldShow and refresh; refresh creates the view through ensure
 * only the first time it must show, then just toggles its visibility. Trial state lives in the
 * "LoginPrefs" preferences: the session JSON, the user name, and a flag/user pair that
 * markTrialList writes and shouldShow keeps in step. The polling interval depends on the
 * idleHideCycles counter, which is static and so shared by every activity passed to attach.
 */
package com.zendavex.br.inject;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.json.JSONObject;

public final class TrialRibbonOverlay {
    private static final String PREF_NAME = "LoginPrefs";
    /**
     * Set true by markTrialList and by shouldShow on a trial session; cleared together with
     * KEY_USER once a different, non-trial user is logged in.
     */
    private static final String KEY_FLAG = "xplay_iptv_trial_list";
    /**
     * User the flag belongs to; an empty value makes the flag match any current user (see the
     * stored branch of shouldShow).
     */
    private static final String KEY_USER = "xplay_iptv_trial_user";
    /**
     * Lets findRibbon locate an existing ribbon in the decor view, so ensure adds at most one per
     * window.
     */
    private static final String TAG_VIEW = "xplay_trial_ribbon";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final int LOGO_CYAN = Color.rgb(0x32, 0xD8, 0xFF);
    private static final int LOGO_PURPLE = Color.rgb(0x7A, 0x4C, 0xFF);
    private static final int LOGO_MAGENTA = Color.rgb(0xFF, 0x4F, 0xD8);

    private static final long POLL_MS = 350L;
    // escondido por mais de 3 ciclos, verifica o estado a cada 4s em vez de 350ms
    private static final long POLL_IDLE_MS = 4000L;
    /**
     * Counts consecutive polls where the ribbon was hidden; any poll that shows it resets it to 0.
     * Several attached activities all bump this same counter.
     */
    private static int idleHideCycles = 0;

    private TrialRibbonOverlay() {}

    public static void markTrialList() {
        markTrialList("");
    }

    /**
     * Uses the application context found by reflection, so no activity is needed. A blank or null
     * user leaves any previously stored KEY_USER in place, and commit writes synchronously. If no
     * application is found or anything throws, nothing is written.
     */
    public static void markTrialList(String user) {
        try {
            Application app = currentApp();
            if (app == null) return;
            SharedPreferences.Editor editor = app
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_FLAG, true);
            if (user != null && !user.trim().isEmpty()) {
                editor.putString(KEY_USER, user.trim());
            }
            editor.commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Each call posts its own loop, so calling it twice for one activity runs two loops. A loop
     * stops only when the activity reports isFinishing, checked before and after the refresh.
     */
    public static void attach(final Activity activity) {
        if (activity == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing()) return;
                boolean shouldShow = false;
                try {
                    // shouldShow is evaluated here and again inside refresh. This copy only picks
                    // the next delay, and if it throws it stays false and counts as a hidden poll.
                    shouldShow = shouldShow(activity);
                    refresh(activity);
                } catch (Throwable ignored) {}
                if (activity.isFinishing()) return;
                // visivel -> poll normal de 350ms.
                // invisivel por mais de 3 ciclos -> verifica a cada 4s.
                long wait = POLL_MS;
                if (shouldShow) {
                    idleHideCycles = 0;
                } else {
                    idleHideCycles++;
                    // Example: hidden polls 1 to 3 wait 350 ms, and the fourth (counter 4 > 3)
                    // switches to 4000 ms until a visible poll resets the counter.
                    if (idleHideCycles > 3) wait = POLL_IDLE_MS;
                }
                MAIN.postDelayed(this, wait);
            }
        });
    }

    /**
     * Hiding sets the view to GONE but never removes it, so later shows reuse the same instance.
     */
    public static void refresh(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        View root = findRibbon(activity);
        if (shouldShow(activity)) {
            View v = root != null ? root : ensure(activity);
            if (v != null) v.setVisibility(View.VISIBLE);
        } else if (root != null) {
            root.setVisibility(View.GONE);
        }
    }

    private static View ensure(Activity activity) {
        View existing = findRibbon(activity);
        if (existing != null) return existing;

        ViewGroup parent = contentHost(activity);
        if (parent == null) return null;
        float density = activity.getResources().getDisplayMetrics().density;
        // Square side of 168 dp; at density 2.0 this is 336 px.
        int size = Math.round(168f * density);
        // view propria: tudo desenhado em um unico onDraw; não recebe foco nem cliques.
        TrialRibbonView ribbon = new TrialRibbonView(activity);
        ribbon.setTag(TAG_VIEW);
        ribbon.setFocusable(false);
        ribbon.setFocusableInTouchMode(false);
        ribbon.setClickable(false);
        // ignorada pela acessibilidade.
        ribbon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        // canto superior esquerdo.
        params.gravity = Gravity.TOP | Gravity.START;
        // elevação p ficar acima do conteúdo.
        ribbon.setElevation(28f * density);
        parent.addView(ribbon, params);
        return ribbon;
    }

    private static View findRibbon(Activity activity) {
        try {
            return activity.getWindow().getDecorView().findViewWithTag(TAG_VIEW);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the android.R.id.content frame and falls back to the decor view. A null result makes
     * ensure return null, so refresh does nothing that poll.
     */
    private static ViewGroup contentHost(Activity activity) {
        try {
            View content = activity.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) return (ViewGroup) content;
            View decor = activity.getWindow().getDecorView();
            return decor instanceof ViewGroup ? (ViewGroup) decor : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean shouldShow(Activity activity) {
        // só na tela cheia de canal ao vivo; fora dela o flag trial continua guardado.
        if (!isLiveChannelFullscreen(activity)) return false;
        try {
            SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String currentUser = safe(prefs.getString("user_name", ""));
            boolean trialSession = sessionIsTrial(prefs);
            boolean trialUserByName = looksLikeTrialUser(currentUser);
            boolean stored = prefs.getBoolean(KEY_FLAG, false);
            String storedUser = safe(prefs.getString(KEY_USER, ""));

            // A logged-in user counts as non-trial only if neither the session JSON nor the name
            // marks a trial and the stored user differs. Example: stored "abc", current "xyz" with
            // a plain session gives true, so the flag is cleared. If the stored user equals the
            // current one ignoring case, the stored branch below shows the ribbon.
            boolean sessionSaysNotTrial = !currentUser.isEmpty()
                    && !trialSession
                    && !trialUserByName
                    && (storedUser.isEmpty() || !storedUser.equalsIgnoreCase(currentUser));
            if (sessionSaysNotTrial) {
                if (stored) {
                    prefs.edit().putBoolean(KEY_FLAG, false).remove(KEY_USER).apply();
                }
                return false;
            }

            if (trialSession || trialUserByName) {
                // sessão trial atual: grava a marca p este usuario.
                if (!stored || (!currentUser.isEmpty() && !currentUser.equalsIgnoreCase(storedUser))) {
                    prefs.edit()
                            .putBoolean(KEY_FLAG, true)
                            .putString(KEY_USER, currentUser)
                            .apply();
                }
                return true;
            }

            // Reached only when no user name is set or when the stored user matches the current
            // one.
            if (stored) {
                return storedUser.isEmpty() || storedUser.equalsIgnoreCase(currentUser);
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Each external screen state is checked in its own try, so a failing check is skipped rather
     * than blocking the rest.
     */
    private static boolean isLiveChannelFullscreen(Activity activity) {
        if (activity == null) return false;
        // tela de jogos do dia nao é live fullscreen.
        try { if (JogosDoDiaScreen.isSessionActive()) return false; } catch (Throwable ignored) {}
        // VOD tocando nao é área live.
        try { if (VodCatalogController.isPlaybackActive()) return false; } catch (Throwable ignored) {}
        // home visível nao é área live.
        try {
            if (HomeController.isVisible()) return false;
        } catch (Throwable ignored) {}
        try {
            // menu/grade aberta ou stream parado = não é tela cheia de live.
            Field overlayField = activity.getClass().getDeclaredField("overlayVisible");
            overlayField.setAccessible(true);
            if (overlayField.getBoolean(activity)) return false;
            Field streamField = activity.getClass().getDeclaredField("currentStream");
            streamField.setAccessible(true);
            if (streamField.get(activity) == null) return false;
        } catch (Throwable ignored) {
            return false; // sem estado confiável, melhor não exibir
        }
        // camadas por cima do video: cabeçalho / grade de canais.
        try {
            // getIdentifier returns 0 for an unknown id, so a layout without these views does not
            // block the ribbon.
            int headerId = activity.getResources().getIdentifier("headerBar", "id", activity.getPackageName());
            View header = headerId != 0 ? activity.findViewById(headerId) : null;
            if (header != null && header.getVisibility() == View.VISIBLE) return false;
            int channelsId = activity.getResources().getIdentifier("channelsContent", "id", activity.getPackageName());
            View channels = channelsId != 0 ? activity.findViewById(channelsId) : null;
            if (channels != null && channels.getVisibility() == View.VISIBLE) return false;
        } catch (Throwable ignored) {
            // se a checagem por view falhar, overlay escondido e canal tocando
            // já foram confirmados acima.
        }
        return true;
    }

    private static boolean sessionIsTrial(SharedPreferences prefs) {
        String raw = prefs.getString("session_json_v1", null);
        if (raw == null || raw.isEmpty()) return false;
        try {
            JSONObject session = new JSONObject(raw);
            // optBoolean covers boolean values; the branches below also accept numbers (2 gives
            // true, 0 false) and the strings "true" or "1", while "yes" gives false.
            if (session.optBoolean("isTrial", false)) return true;
            Object value = session.opt("isTrial");
            if (value instanceof Number) return ((Number) value).intValue() != 0;
            if (value != null) {
                String s = String.valueOf(value).trim();
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean looksLikeTrialUser(String currentUser) {
        if (currentUser == null || currentUser.isEmpty()) return false;
        // Lowercased with the default locale, then matched by substring, except "demo", which must
        // be a prefix: "TesteJoao" matches, "mydemo" does not.
        String lower = currentUser.toLowerCase();
        return lower.contains("teste")
                || lower.contains("trial")
                || lower.contains("gratis")
                || lower.contains("grátis")
                || lower.startsWith("demo")
                || lower.contains("freetrial")
                || lower.contains("free_trial")
                || lower.contains("free-trial");
    }

    private static String safe(String value) {
        // Trimming here means user comparisons ignore surrounding spaces, and null is treated like
        // an empty name.
        return value == null ? "" : value.trim();
    }

    private static Application currentApp() {
        try {
            // Calls the platform's ActivityThread.currentApplication by reflection; any failure
            // returns null and markTrialList then writes nothing.
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Draws the band and text in one pass and keeps one Path and two Paints, reused on every
     * frame.
     */
    private static final class TrialRibbonView extends View {
        private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path band = new Path();

        TrialRibbonView(Context context) {
            super(context);
            // WILL_NOT_DRAW desligado p o android nao pular o onDraw.
            setWillNotDraw(false);
            bandPaint.setStyle(Paint.Style.FILL);

            // fonte sans-serif-medium em bold, reforçada com fake bold.
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0) return;
            // gradiente diagonal do canto inferior-esquerdo ao superior-direito da faixa.
            float span = Math.min(w, h) * 0.98f;
            bandPaint.setShader(new LinearGradient(
                    0, span,
                    span, 0,
                    new int[]{LOGO_CYAN, LOGO_PURPLE, LOGO_MAGENTA},
                    new float[]{0f, 0.48f, 1f},
                    Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Example with w = h = 336: span = 329.28, thick = 100.8, far = 228.48.
            float span = Math.min(w, h) * 0.98f;
            float thick = Math.min(w, h) * 0.30f;
            float far = span - thick;

            // faixa diagonal entre o lado esquerdo e o topo.
            band.reset();
            // Quadrilateral between the lines x+y = far and x+y = span, cut by the left and top
            // edges; with the example it spans y 228.48 to 329.28 on the left and the same x range
            // on the top.
            band.moveTo(0, far);
            band.lineTo(0, span);
            band.lineTo(span, 0);
            band.lineTo(far, 0);
            band.close();
            canvas.drawPath(band, bandPaint);

            // texto sobre a faixa, rotacionado junto dela
            textPaint.setTextSize(Math.max(12f, Math.min(w, h) * 0.118f));
            canvas.save();
            // ponto sobre a diagonal da faixa; girar -45 deixa o texto paralelo a ela.
            float cx = (far + span) * 0.26f;
            float cy = (far + span) * 0.26f;
            canvas.rotate(-45f, cx, cy);
            // ascent do FontMetrics é negativo (acima do baseline). para centralizar
            // o corpo visível corrigimos baseline pela soma ascent+descent.
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Shifting by half of ascent+descent puts the middle of the glyph body on cy instead
            // of the baseline.
            float baseline = cy - (fm.ascent + fm.descent) / 2f;
            canvas.drawText("Teste grátis", cx, baseline, textPaint);
            // Restore drops the rotation, so the canvas leaves onDraw in its original state.
            canvas.restore();
        }
    }
}
