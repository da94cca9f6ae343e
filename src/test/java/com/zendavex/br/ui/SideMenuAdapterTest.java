/*
 * Builds a RecyclerView with a SideMenuAdapter on a plain activity and drives focus, DPAD-centre
 * keys and clicks on its rows. Each action the adapter reports through its two callbacks is
 * recorded in the focused or opened list. Rows built with a true last flag report on focus, and
 * rows report to opened when clicked or confirmed. The adapter's selected index follows both focus
 * and clicks.
 */
package com.zendavex.br.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zendavex.br.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The side menu: focus on a row with a panel previews it, OK/click opens, the focused row is selected. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuAdapterTest {
    /**
     * Filled by the callbacks in the order they fire, so the assertions compare them with whole
     * expected lists.
     */
    private final List<SideMenuAction> focused = new ArrayList<>();
    private final List<SideMenuAction> opened = new ArrayList<>();

    @Test
    public void focusPreviewsPanelsAndOkOrClickOpens() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        SideMenuAdapter adapter = new SideMenuAdapter(i -> { focused.add(i.getAction()); return null; },
                i -> { opened.add(i.getAction()); return null; });
        rv.setAdapter(adapter);
        a.setContentView(rv);
        adapter.submit(Arrays.asList(
                new SideMenuItem(SideMenuAction.PARENTAL, R.string.parental_control, R.drawable.ic_menu_info, true),
                new SideMenuItem(SideMenuAction.CLEAR_CACHE, R.string.clear_cache, R.drawable.ic_menu_cache, false),
                new SideMenuItem(SideMenuAction.ABOUT, R.string.about, R.drawable.ic_menu_info, true)), 0);
        // Idling lets the RecyclerView lay out its rows so that findViewHolderForAdapterPosition
        // can return them.
        shadowOf(Looper.getMainLooper()).idle();

        row(rv, 2).requestFocus();
        assertEquals(Arrays.asList(SideMenuAction.ABOUT), focused);
        assertEquals(2, adapter.getSelectedIndex());
        // Idle before checking the row views' selected state so that any posted update has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(rv, 2).isSelected() && !row(rv, 0).isSelected());

        // A row without a panel is selected on focus but only acts when confirmed.
        row(rv, 1).requestFocus();
        assertEquals(1, focused.size());
        assertEquals(1, adapter.getSelectedIndex());
        // Both down and up are sent, as a remote would send them; the confirm, not the focus,
        // fires opened for this row.
        row(rv, 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        row(rv, 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(Arrays.asList(SideMenuAction.CLEAR_CACHE), opened);

        row(rv, 0).performClick();
        assertEquals(Arrays.asList(SideMenuAction.CLEAR_CACHE, SideMenuAction.PARENTAL), opened);
        // A click moves the selection too, here back to row 0.
        assertEquals(0, adapter.getSelectedIndex());

        adapter.submit(Arrays.asList(
                new SideMenuItem(SideMenuAction.EXIT, R.string.about, R.drawable.ic_menu_info, false)), 5);
        // A selected index past the end of the new list (5 for one item) ends up as 0.
        assertEquals(0, adapter.getSelectedIndex());
    }

    /**
     * Returns the row view at an adapter position; it throws NullPointerException if that row has
     * no view holder, for example before layout.
     */
    private static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
