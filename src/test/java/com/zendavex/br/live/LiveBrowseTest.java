/*
 * Drives MainActivity's live channel browser through one continuous session: the category list, a
 * channel preview with its EPG, favourites, history and the search keyboard. Rows are read and
 * clicked through the LiveUi helpers. Work that finishes later, such as loading EPG text and
 * downloading logos, is polled with AppFixture.waitUntil. Each step relies on state left by the
 * one before: ESPN HD is favourited from the EPG panel and played before SBT HD, which sets the
 * order the history check expects.
 */
package com.zendavex.br.live;

import static com.zendavex.br.live.LiveUi.click;
import static com.zendavex.br.live.LiveUi.find;
import static com.zendavex.br.live.LiveUi.row;
import static com.zendavex.br.live.LiveUi.rows;
import static com.zendavex.br.live.LiveUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.zendavex.br.R;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.ui.MainActivity;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveBrowseTest {

    /** Categories (panel order, virtual ones first), a channel's preview with its EPG, favourites, history. */
    @Test
    public void browseCategoriesPreviewChannelThenFavouritesAndHistory() {
        MainActivity a = AppFixture.startMain();
        RecyclerView cats = a.findViewById(R.id.categoryList);
        RecyclerView chans = a.findViewById(R.id.channelList);
        assertEquals(Arrays.asList("Pesquisar", "HISTÓRICO", "LISTA DE FAVORITOS", "Todos",
                "Canais Abertos", "Esportes", "Notícias", "Adultos"), rows(cats, R.id.txtCategory));
        assertEquals("Todos", text(a, R.id.txtCategoryTitle));
        assertEquals("1/8", text(a, R.id.txtPagination));

        click(row(cats, "Esportes"));
        assertEquals("Esportes", text(a, R.id.txtCategoryTitle));
        assertEquals(Arrays.asList("Sportv HD", "Premiere Clubes HD", "ESPN HD"), rows(chans, R.id.txtChannelName));
        // The count after the slash follows the selected category's channels, here Esportes' three
        // rows.
        assertEquals("1/3", text(a, R.id.txtPagination));

        // OK on a channel plays it in the preview, with its programme in the EPG panel.
        click(row(chans, "ESPN HD"));
        assertEquals("ESPN HD", text(a, R.id.txtEpgChannel));
        // The channel label updates at once, but the current programme arrives later, so the test
        // waits for the loading text to go.
        assertTrue(AppFixture.waitUntil(() -> !text(a, R.id.txtEpgNow).startsWith("Carregando"), 10_000));
        // Any of the three titles is accepted because the one airing depends on the time of day.
        assertTrue(text(a, R.id.txtEpgNow),
                Arrays.asList("SportsCenter", "NBA ao vivo", "Linha de Passe").contains(text(a, R.id.txtEpgNow)));

        // The favourite button is looked up by its resource name at runtime instead of through an
        // R.id constant.
        click(a.findViewById(a.getResources().getIdentifier("btnEpgFavorite", "id", a.getPackageName())));
        click(row(cats, "LISTA DE FAVORITOS"));
        assertEquals(Collections.singletonList("ESPN HD"), rows(chans, R.id.txtChannelName));
        click(row(cats, "Canais Abertos"));
        click(row(chans, "SBT HD"));
        click(row(cats, "HISTÓRICO"));
        List<String> history = rows(chans, R.id.txtChannelName);
        // History lists the most recent first: SBT HD was played after ESPN HD.
        assertEquals(Arrays.asList("SBT HD", "ESPN HD"), history);

        // Narrowing a channel search keeps the downloaded logos of the rows left, not the placeholder.
        click(row(cats, "Pesquisar"));
        // A one-element array lets the lambda store the overlay it finds, since a lambda cannot
        // assign to a local variable.
        View[] kb = new View[1];
        assertTrue(AppFixture.waitUntil(
                () -> (kb[0] = a.getWindow().getDecorView().findViewWithTag("xplay_vod_kb_overlay")) != null, 5_000));
        click(find(kb[0], "S"));
        Bitmap placeholder = ((BitmapDrawable) a.getDrawable(R.drawable.ic_channel_placeholder)).getBitmap();
        // Logos must be in place after S before narrowing, so the check after P sees rows that
        // kept their downloaded images.
        assertTrue(AppFixture.waitUntil(() -> logosShown(chans, placeholder), 10_000));
        click(find(kb[0], "P"));
        // Typing S then P narrows the search to these three channels.
        assertEquals(Arrays.asList("Globo SP HD", "Sportv HD", "ESPN HD"), rows(chans, R.id.txtChannelName));
        assertTrue(AppFixture.waitUntil(() -> logosShown(chans, placeholder), 5_000));
    }

    /** Every shown row of the list has its channel's logo, not the placeholder. */
    private static boolean logosShown(RecyclerView list, Bitmap placeholder) {
        // Only rows currently laid out as children are checked, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable d = ((ImageView) list.getChildAt(i).findViewById(R.id.imgChannelLogo)).getDrawable();
            // A drawable that is not a bitmap, for example none yet, counts as missing; sameAs
            // compares pixels with the placeholder.
            if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().sameAs(placeholder)) return false;
        }
        // An empty list returns false, so a list that has not laid out any rows does not pass.
        return list.getChildCount() > 0;
    }
}
