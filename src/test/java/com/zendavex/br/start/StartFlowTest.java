package com.zendavex.br.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import com.zendavex.br.R;
import com.zendavex.br.data.Session;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.br.ui.LoginActivity;
import com.zendavex.br.ui.MainActivity;
import com.zendavex.br.ui.ReconnectHelper;
import com.zendavex.br.ui.SubscriptionExpiredActivity;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zendavex.br.testenv.FreshAppRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher as a returning user (paid, expired) and as a new one, against the stand-ins. */
@RunWith(FreshAppRunner.class)
public class StartFlowTest {

    @Test
    public void paidAccountBootsIntoMainAndReconnectLogsInAgain() {
        MainActivity main = AppFixture.startMain();
        assertFalse(main.isFinishing());
        // The expiry stored by the boot login; startMain added the account with 30 days.
        long before = AppFixture.prefs().getSession().getExpiresAtSeconds();

        // The server renews the line meanwhile: a reconnect logs in again and takes its new expiry.
        StubEnv.start().iptv().addAccount(AppFixture.USER, AppFixture.PASS, 60L * 86400L, false);
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The callback is a Kotlin function returning Unit, hence kotlin.Unit.INSTANCE. done stays
        // null until the callback fires, which is what waitUntil polls for.
        ReconnectHelper.INSTANCE.start(main, ok -> { done.set(ok); return kotlin.Unit.INSTANCE; });
        assertTrue(AppFixture.waitUntil(() -> done.get() != null, 20_000));

        assertTrue(done.get());
        // Example: before is about now plus 30 days and the renewed line about now plus 60 days,
        // so the new expiry clears before plus 20 days, showing the reconnect took the server's
        // new value.
        assertTrue(AppFixture.prefs().getSession().getExpiresAtSeconds() > before + 20L * 86400L);
        assertEquals("Reconectado com sucesso", ShadowToast.getTextOfLatestToast());
    }

    /** Shipped accounts are expired: the boot lands on the expired screen; codes are unpaid; logout. */
    @Test
    public void shippedAccountLandsOnExpiredScreenWhereCodeIsRefusedAndLogoutWorks() {
        Session s = AppFixture.login("cliente", "cliente123");
        assertTrue(s.isExpired());
        Activity a = AppFixture.boot();
        assertTrue(a instanceof SubscriptionExpiredActivity);
        assertTrue(((TextView) a.findViewById(R.id.expiredUser)).getText().toString().contains("cliente"));

        ((EditText) a.findViewById(R.id.expiredCode)).setText("4829 1357 0126");
        a.findViewById(R.id.expiredActivate).performClick();
        TextView error = a.findViewById(R.id.expiredError);
        // The activation reply arrives asynchronously; waiting until the error view has text
        // avoids reading it too early.
        assertTrue(AppFixture.waitUntil(() -> error.length() > 0, 10_000));
        assertTrue(error.getText().toString(), error.getText().toString().contains("Pagamento"));
        assertTrue(AppFixture.prefs().getSession().isExpired());

        a.findViewById(R.id.expiredLogout).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Logout must both start LoginActivity and clear the stored login.
        assertFalse(AppFixture.prefs().hasStoredLogin());
    }

    @Test
    public void expiredScreenReconnectOpensMainOnceRenewed() {
        // A negative duration creates a line that lapsed a day ago, so the boot ends on the
        // expired screen.
        StubEnv.start().iptv().addAccount("voltou", "v123", -86400L, false);
        AppFixture.login("voltou", "v123");
        Activity a = AppFixture.boot();
        assertTrue(a instanceof SubscriptionExpiredActivity);

        StubEnv.start().iptv().addAccount("voltou", "v123", 30L * 86400L, false);
        a.findViewById(R.id.expiredReconnect).performClick();
        assertTrue(AppFixture.follow(a, 20_000) instanceof MainActivity);
        assertFalse(AppFixture.prefs().getSession().isExpired());
    }

    /** The login screen of this (rebuilt) APK is refused by AppIntegrityGuard. */
    @Test
    public void loginScreenIsRefusedByIntegrityCheck() {
        StubEnv.start();
        // onCreate finishes the activity, so (as on a device) no later lifecycle step runs.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        // Idling runs any posted work so the toast can be read.
        AppFixture.idle();
        assertTrue(login.isFinishing());
        assertEquals("Aplicativo inválido.", ShadowToast.getTextOfLatestToast());
    }
}
