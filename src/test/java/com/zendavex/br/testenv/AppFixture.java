package com.zendavex.br.testenv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.zendavex.br.XPlayApp;
import com.zendavex.br.data.AuthManager;
import com.zendavex.br.data.Prefs;
import com.zendavex.br.data.Session;
import com.zendavex.br.inject.IntroVideoActivity;
import com.zendavex.br.network.PanelRepository;
import com.zendavex.br.network.StreamDnsManager;
import com.zendavex.br.network.StreamDnsRepository;
import com.zendavex.br.network.XtreamRepository;
import com.zendavex.br.ui.MainActivity;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Boots the app the way a returning user sees it, against the stand-ins (StubEnv): the account
 * was saved by an earlier login (done here through AuthManager, as LoginActivity does, since the
 * login screen itself is refused by the integrity check), then the launcher IntroVideoActivity →
 * LoadingActivity (BootFastHelper) → the screen the boot picks, following each started intent.
 */
public final class AppFixture {
    /** Paid account added to the IPTV stand-in by {@link #startMain()}. */
    public static final String USER = "assinante";
    public static final String PASS = "pago2025";

    private static ActivityController<? extends Activity> current;

    private AppFixture() { }

    /** Stand-ins, a paid account on the IPTV one, saved login, boot → set-up MainActivity. */
    public static MainActivity startMain() {
        StubEnv.start().iptv().addAccount(USER, PASS, 30L * 86400L, false);
        // Each test is a new device: earlier tests' TVs must not fill the account's device limit.
        StubEnv.start().panel().endSessions(USER);
        login(USER, PASS);
        Activity a = boot();
        if (!(a instanceof MainActivity)) throw new AssertionError("boot parou em " + a);
        return (MainActivity) a;
    }

    /** The controller of the last activity the fixture set up (MainActivity after startMain). */
    public static ActivityController<? extends Activity> controller() {
        return current;
    }

    /**
     * Destroys the activity set up last (after startMain, the MainActivity): the app keeps its
     * player and panels in static fields, which would leak into the next test. For {@code @After}.
     */
    public static void close() {
        if (current != null && !current.get().isDestroyed()) {
            try { current.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        current = null;
        idle();
    }

    public static Prefs prefs() {
        return XPlayApp.instance.getPrefs();
    }

    public static AuthManager auth() {
        Prefs p = prefs();
        return new AuthManager(p, new PanelRepository(), new XtreamRepository(),
                new StreamDnsManager(p, new StreamDnsRepository()));
    }

    /** The returning user's earlier login: server candidates, credentials, catalogue (blocking). */
    public static Session login(String user, String pass) {
        StubEnv.start();
        AuthManager auth = auth();
        auth.prepareLoginNetwork();
        Session s = auth.loginWithCredentials(user, pass);
        auth.syncCatalog(s);
        return s;
    }

    /** Launcher → LoadingActivity → the next screen, set up; returns that activity. */
    public static Activity boot() {
        close(); // a new launch: the screen an earlier run left open is closed first
        Activity intro = setup(Robolectric.buildActivity(IntroVideoActivity.class));
        Activity loading = follow(intro, 5_000);
        return follow(loading, 30_000);
    }

    /** Waits for {@code from} to start an activity, then builds and sets that one up. */
    public static Activity follow(Activity from, long ms) {
        Intent[] next = new Intent[1];
        // System screens the app opens on the way (permission settings) are passed over.
        boolean opened = waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }, ms);
        if (!opened) throw new AssertionError(from.getClass().getSimpleName() + " não abriu outra tela");
        try {
            Class<? extends Activity> cls =
                    Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            return setup(Robolectric.buildActivity(cls, next[0]));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Activity setup(ActivityController<? extends Activity> c) {
        current = c;
        // As on a device, an activity that finishes in onCreate is not started.
        if (c.create().get().isFinishing()) return c.get();
        c.start().postCreate(null).resume().visible();
        idle();
        return c.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper (advancing its clock 50 ms a step) while background threads work, until
     * {@code cond} holds or {@code ms} of real time pass; returns whether it holds.
     */
    public static boolean waitUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
