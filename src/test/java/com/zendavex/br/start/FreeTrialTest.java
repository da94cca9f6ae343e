package com.zendavex.br.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.zendavex.br.data.Session;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.FreshAppRunner;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.br.ui.FreeTrialHelper;
import com.zendavex.br.ui.LoadingActivity;
import com.zendavex.br.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen's free trial, driven through FreeTrialHelper (the login screen itself is
 * refused by the integrity check, so a plain screen hosts it).
 */
@RunWith(FreshAppRunner.class)
public class FreeTrialTest {

    @Test
    public void trialIsGrantedOncePerDevice() throws Exception {
        StubEnv.start();
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FreeTrialHelper.start(host);
        // The trial request completes asynchronously; waitUntil keeps idling the main looper until
        // the dialog appears or 20 seconds of real time pass.
        assertTrue(AppFixture.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 20_000));

        Session s = AppFixture.prefs().getSession();
        assertTrue(s.getUsername().startsWith("teste"));
        assertTrue(s.isTrial());
        assertFalse(s.isExpired());

        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "COMEÇAR").performClick();
        Activity next = AppFixture.follow(host, 10_000);
        // The button may open LoadingActivity first, which then goes on to the chosen screen, so
        // the follow is repeated once with a longer wait.
        if (next instanceof LoadingActivity) next = AppFixture.follow(next, 30_000);
        assertTrue(next instanceof MainActivity);

        // A later launch of the app (new process) starts with FreeTrialHelper's request flag clear.
        java.lang.reflect.Field busy = FreeTrialHelper.class.getDeclaredField("inProgress");
        // The field is private and static, so it is reached through reflection and cleared to let
        // the second start behave as a new request would.
        busy.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) busy.get(null)).set(false);
        Activity again = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FreeTrialHelper.start(again);
        AppFixture.idle();
        assertEquals("Este dispositivo ja utilizou o teste gratuito.", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the stored session untouched: its username is still the one the first
        // trial created.
        assertEquals(s.getUsername(), AppFixture.prefs().getSession().getUsername());
    }

    @Test
    public void emptyTimeoutInThePanelConfigStillGrantsTheTrial() throws Exception {
        // A trial config with timeout "" uses the default timeout: no "indisponível" toast, the trial is granted.
        StubEnv.start().panel().setTrialTimeout("");
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FreeTrialHelper.start(host);
        AppFixture.waitUntil(() -> ShadowDialog.getLatestDialog() != null || ShadowToast.getLatestToast() != null, 20_000);
        // waitUntil's result is not asserted, so these checks tell which of the two appeared: no
        // toast at all, and a dialog.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() != null);
        assertTrue(AppFixture.prefs().getSession().isTrial());
    }

    /**
     * Depth-first search for the first TextView whose text contains the given string, a substring
     * match and not an exact one; returns null when no view matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
