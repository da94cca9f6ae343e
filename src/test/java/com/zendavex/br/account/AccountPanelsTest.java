/*
 * Drives the account features of the main screen through Robolectric, against the stub servers
 * that AppFixture and StubEnv run. Each test boots MainActivity, finds views by tag or visible
 * text, clicks them, and polls the main looper until the outcome shows. Results are checked on
 * screen through status text, toasts, dialogs and focus. They are also checked behind it, through
 * the request API, the stored session in prefs, or the next started activity. openHubCard opens
 * the profile hub only when needed, so tests can open two cards in a row. dpad sends real key
 * events through the view root, so focus moves as it would on a TV.
 */
package com.zendavex.br.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zendavex.br.R;
import com.zendavex.br.inject.ContentRequestsApiClient;
import com.zendavex.br.inject.PedidosController;
import com.zendavex.br.inject.RenewOverlayController;
import com.zendavex.br.inject.UiPerfMode;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.br.ui.LoginActivity;
import com.zendavex.br.ui.MainActivity;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendavex.br.testenv.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The account jobs of the main screen: header end buttons, profile hub, requests, renewal, account overlay. */
@RunWith(FreshAppRunner.class)
public class AccountPanelsTest {

    @Test
    public void contentRequestIsSentToThePanel() {
        MainActivity main = AppFixture.startMain();
        View decor = main.getWindow().getDecorView();
        // The requests panel is reached through a card in the profile hub. The controller's static
        // flag confirms the panel is open before its tagged views are looked up.
        openHubCard(main, "Pedidos");
        assertTrue(PedidosController.isPanelOpen());

        // Picks the film type, fills in the title, then sends.
        decor.findViewWithTag("xplay_pedidos_type_filme").performClick();
        ((EditText) decor.findViewWithTag("xplay_pedidos_input")).setText("Duna Parte Dois");
        decor.findViewWithTag("xplay_pedidos_send").performClick();
        TextView status = decor.findViewWithTag("xplay_pedidos_status");
        // Sending finishes asynchronously, so the status text is polled for up to 10 s instead of
        // being read right after the click.
        assertTrue(AppFixture.waitUntil(() -> status.getText().toString().startsWith("Pedido enviado com sucesso"), 10_000));

        // Checks the server side too: the last item listed for this user must carry the title just
        // typed. This proves the panel really posted the request and did not only update its
        // status text.
        ContentRequestsApiClient.ListResult mine = ContentRequestsApiClient.list(AppFixture.USER, "");
        assertTrue(mine.ok);
        assertEquals("Duna Parte Dois", mine.items.get(mine.items.size() - 1).title);
    }

    /**
     * Reconectar, Renovação and Histórico join Minha conta's row at the header's right (1920x1080),
     * side by side and each with its icon; the D-pad walks the row; Reconectar reconnects.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void headerEndButtonsStandInMinhaContasRowAndTheDpadWalksThem() {
        MainActivity main = AppFixture.startMain();
        // The header's deferred passes (end buttons, art, layout) finish first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View decor = main.getWindow().getDecorView();
        View account = main.findViewById(R.id.btnAccount);
        // The expected left-to-right order is the three tagged buttons, then the account button.
        View[] row = {decor.findViewWithTag("xplay_btn_reconectar"), decor.findViewWithTag("xplay_btn_renovacao"),
                decor.findViewWithTag("xplay_btn_history"), account};
        ViewGroup parent = (ViewGroup) account.getParent();
        // All four buttons must share one horizontal LinearLayout, and that layout must sit
        // directly in the header bar.
        assertTrue(parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL);
        assertSame(main.findViewById(R.id.headerBar), parent.getParent());
        int[] at = new int[2];
        // prevRight starts at half the window width, so the first button's left edge must fall in
        // the right half. Each later button must start at or after the previous right edge. For
        // example, a 200 px button at x=1100 raises the bound to 1300.
        int prevRight = decor.getWidth() / 2; // all in the header's right half
        for (View b : row) {
            assertSame(parent, b.getParent());
            assertTrue(b.isShown() && b.getWidth() > 0 && b.getHeight() > 0);
            assertTrue(hasIcon(b));
            b.getLocationOnScreen(at);
            assertTrue(at[0] >= prevRight);
            prevRight = at[0] + b.getWidth();
        }
        // The last right edge must still fit inside the window.
        assertTrue(prevRight <= decor.getWidth());

        // Out of touch mode, as a TV is; keys go through the window, so focus moves as on a device.
        AppFixture.controller().windowFocusChanged(true);
        // requestFocusFromTouch leaves touch mode and focuses the first button.
        assertTrue(row[0].requestFocusFromTouch());
        for (int i = 1; i < row.length; i++) {
            // Each right press must move focus to the next button. The loop below walks back from
            // the second-to-last index down to 0.
            dpad(main, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertSame(row[i], decor.findFocus());
        }
        for (int i = row.length - 2; i >= 0; i--) {
            dpad(main, KeyEvent.KEYCODE_DPAD_LEFT);
            assertSame(row[i], decor.findFocus());
        }

        // Clicking the first button, Reconectar, must end in the success toast within 15 s.
        row[0].performClick();
        assertTrue(AppFixture.waitUntil(
                () -> "Reconectado com sucesso".equals(ShadowToast.getTextOfLatestToast()), 15_000));
    }

    /**
     * A button counts as having an icon in one of two shapes. Either it is a TextView with a left
     * compound drawable (index 0), or its first child is an ImageView holding a drawable. Any
     * other view is cast to ViewGroup.
     */
    private static boolean hasIcon(View b) {
        if (b instanceof TextView) return ((TextView) b).getCompoundDrawables()[0] != null;
        View icon = ((ViewGroup) b).getChildAt(0);
        return icon instanceof ImageView && ((ImageView) icon).getDrawable() != null;
    }

    /**
     * Sends a key down and a key up with the same timestamp through the view root, as the window
     * would. It then idles the main looper for 400 ms so the focus change settles before the
     * caller reads findFocus.
     */
    private static void dpad(MainActivity main, int code) {
        View decor = main.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void renewalPanelRefusesAnUnpaidCode() {
        MainActivity main = AppFixture.startMain();
        // The expiry is read first so the final assert can show that no renewal was written.
        Long expiry = AppFixture.prefs().getSession().getExpiresAtSeconds();
        View decor = main.getWindow().getDecorView();
        decor.findViewWithTag("xplay_btn_renovacao").performClick();
        AppFixture.idle();
        assertTrue(RenewOverlayController.isPanelOpen());
        TextView user = decor.findViewWithTag("xplay_renew_plan_user");
        assertTrue(user.getText().toString().contains(AppFixture.USER));

        ((EditText) decor.findViewWithTag("xplay_recarregar_input")).setText("4829 1357 0126");
        decor.findViewWithTag("xplay_recarregar_btn").performClick();
        TextView msg = decor.findViewWithTag("xplay_recarregar_msg");
        // The refusal arrives asynchronously. The test only requires that the message mentions
        // Pagamento and that the expiry is unchanged.
        assertTrue(AppFixture.waitUntil(() -> msg.getText().toString().contains("Pagamento"), 10_000));
        assertEquals(expiry, AppFixture.prefs().getSession().getExpiresAtSeconds());
    }

    @Test
    public void accountOverlayShowsUserAndExpiryAndLogsOutToLogin() {
        MainActivity main = AppFixture.startMain();
        // The server has renewed the line meanwhile: the overlay refreshes it from player_api.php.
        StubEnv.start().iptv().addAccount(AppFixture.USER, AppFixture.PASS, 60L * 86400L, false);
        // The expected date is now plus 60 days, in the dd/MM/yyyy form of the default locale.
        // That is the same offset the stub account was just given. Because the card is found by
        // this text, finding it shows the overlay fetched the new date instead of showing the
        // stored one.
        String expiry = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 60L * 86400_000L));
        View decor = main.getWindow().getDecorView();
        // "Minha Conta" joins the side menu once the header is set up.
        assertTrue(AppFixture.waitUntil(() -> decor.findViewWithTag("xplay_minha_conta_entry") != null, 15_000));
        decor.findViewWithTag("xplay_minha_conta_entry").performClick();
        // A one-element array lets the lambda hand back the dialog it found.
        View[] card = new View[1];
        assertTrue(AppFixture.waitUntil(() -> (card[0] = Views.dialogWith(expiry)) != null, 10_000));
        assertNotNull(Views.withText(card[0], AppFixture.USER));
        assertNotNull(Views.withText(card[0], "60 dias"));

        // Logging out must start LoginActivity, finish the main screen and clear the stored login.
        Views.withText(card[0], "Deslogar da conta").performClick();
        AppFixture.idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(AppFixture.prefs().hasStoredLogin());
    }

    @Test
    public void profileHubCardsOpenTheirPanels() {
        MainActivity main = AppFixture.startMain();
        // The mode is read first, so the test passes from either starting state. One click must
        // flip the mode, and the label shown must name the new state.
        boolean perf = UiPerfMode.isUserPerfMode();
        openHubCard(main, "Modo Desempenho");
        assertEquals(!perf, UiPerfMode.isUserPerfMode());
        assertNotNull(Views.withText(main.getWindow().getDecorView(), perf ? "Desligado" : "Ligado"));

        // The about card opens a dialog. Its search button must report the stub panel's 4.1.0
        // release within 10 s.
        openHubCard(main, "Sobre / Atualização");
        View about = Views.dialogWith("PESQUISAR ATUALIZAÇÃO");
        assertNotNull(about);
        Views.withText(about, "PESQUISAR ATUALIZAÇÃO").performClick();
        assertTrue(AppFixture.waitUntil(() -> Views.withText(about, "Nova versão disponível") != null, 10_000));
        assertNotNull(Views.withText(about, "4.1.0"));
    }

    /**
     * Clicks the account button only when the card title is not on screen yet. It then clicks the
     * card and idles. If the title is still missing after that, withText returns null and the
     * click throws.
     */
    private static void openHubCard(MainActivity main, String title) {
        if (Views.withText(main.getWindow().getDecorView(), title) == null) {
            main.findViewById(R.id.btnAccount).performClick();
            AppFixture.idle();
        }
        Views.withText(main.getWindow().getDecorView(), title).performClick();
        AppFixture.idle();
    }
}
