/*
 * Tests, run with FreshAppRunner, that walk the parental PIN gate and the side menu of the main
 * screen. A dialog is found among Robolectric's shown dialogs by its visible text. Its first
 * EditText gets a PIN and its labelled button is clicked through LiveUi, and the category and
 * channel lists are then read back with LiveUi.rows. The side-menu test calls a private static
 * opener on VodCatalogController by reflection, then checks cache clearing, the panels that
 * focusing a row shows, and Back.
 */
package com.zendavex.br.live;

import static com.zendavex.br.live.LiveUi.click;
import static com.zendavex.br.live.LiveUi.find;
import static com.zendavex.br.live.LiveUi.row;
import static com.zendavex.br.live.LiveUi.rows;
import static com.zendavex.br.live.LiveUi.text;
import static com.zendavex.br.live.LiveUi.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.zendavex.br.R;
import com.zendavex.br.inject.VodCatalogController;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.ui.MainActivity;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendavex.br.testenv.FreshAppRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(FreshAppRunner.class)
public class ParentalAndMenuTest {

    /**
     * The PIN goes into the first EditText in depth-first order, and the button is matched by
     * exact label. A dialog with no EditText fails with a NullPointerException at setText.
     */
    private static void typePin(Dialog d, String pin, String button) {
        View root = d.getWindow().getDecorView();
        EditText field = findEdit(root);
        field.setText(pin);
        click(find(root, button));
    }

    private static Dialog dialogWith(String text) {
        // The isShowing check drops dialogs that were shown earlier but have since closed. The
        // first open one whose visible text contains the phrase wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return d;
        }
        throw new AssertionError("sem diálogo: " + text);
    }

    private static EditText findEdit(View v) {
        // Unlike LiveUi.find, this walk ignores visibility.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Adult category behind the PIN (wrong refused, right opens it); the adult toggle hides it. */
    @Test
    public void adultCategoryPinGateAndAdultContentToggle() {
        MainActivity a = AppFixture.startMain();
        RecyclerView cats = a.findViewById(R.id.categoryList);
        RecyclerView chans = a.findViewById(R.id.channelList);
        // Tapping the adult row raises the PIN dialog instead of switching the category.
        click(row(cats, "Adultos"));
        Dialog gate = dialogWith("CONTROLE PARENTAL");
        typePin(gate, "1234", "Entrar");
        assertTrue(gate.isShowing());
        assertTrue(texts(gate.getWindow().getDecorView()).contains("Senha incorreta."));
        assertEquals("Todos", text(a, R.id.txtCategoryTitle));
        // With "0000" the dialog closes, the title switches, and the channel list holds exactly
        // the one adult channel.
        typePin(gate, "0000", "Entrar");
        assertFalse(gate.isShowing());
        assertEquals("Adultos", text(a, R.id.txtCategoryTitle));
        assertEquals(Collections.singletonList("Venus HD"), rows(chans, R.id.txtChannelName));

        click(a.findViewById(R.id.btnAccount)); // profile hub
        // find returns the label; its parent is the clickable card.
        click((View) find(a.getWindow().getDecorView(), "Conteúdo Adulto").getParent()); // its card
        Dialog toggle = dialogWith("Digite a senha parental para desativar o conteúdo adulto.");
        typePin(toggle, "0000", "Confirmar");
        // The toast confirms the switch, and after settling, the category rows no longer include
        // "Adultos".
        assertEquals("Conteúdo adulto desativado", LiveUi.lastToast());
        LiveUi.settle(500);
        assertFalse(rows(cats, R.id.txtCategory).contains("Adultos"));
    }

    /** Side menu: clear cache, interface size panel, about; Back closes it. */
    @Test
    public void sideMenuClearCacheInterfaceSizeAbout() throws Exception {
        MainActivity a = AppFixture.startMain();
        // A file in the cache dir gives the clear-cache action something observable to delete.
        File junk = new File(a.getCacheDir(), "junk.bin");
        assertTrue(junk.createNewFile());
        // The header opens this menu when the profile hub is unavailable.
        Method open = VodCatalogController.class.getDeclaredMethod("openProfileMenu", android.app.Activity.class);
        open.setAccessible(true);
        // Null receiver because the opener is static. It takes the activity as its one argument.
        open.invoke(null, a);
        LiveUi.settle(500);
        View menu = a.findViewById(R.id.sideAppMenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        RecyclerView list = a.findViewById(R.id.sideMenuList);

        click(row(list, "Limpar cache"));
        // The toast is polled for up to 5 s instead of being read once, and only then is the file
        // checked.
        assertTrue(AppFixture.waitUntil(() -> "Cache limpo".equals(LiveUi.lastToast()), 5_000));
        assertFalse(junk.exists());

        open.invoke(null, a);
        LiveUi.settle(500);
        // Focus alone, without a click, switches the side panel. Its title's casing differs from
        // the row label.
        row(list, "Tamanho da interface").requestFocus();
        LiveUi.settle(300);
        assertEquals("Tamanho da Interface", text(a, R.id.txtSidePanelTitle));
        row(list, "Sobre").requestFocus();
        LiveUi.settle(300);
        assertEquals("Sobre", text(a, R.id.txtSidePanelTitle));
        assertTrue(text(a, R.id.txtSidePanelBody).contains("Versão "));
        // LiveUi.key sends the full Back press and settles, after which the menu must be GONE, not
        // merely INVISIBLE.
        LiveUi.key(a, android.view.KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, menu.getVisibility());
    }
}
