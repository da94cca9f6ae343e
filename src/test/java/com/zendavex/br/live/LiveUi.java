/*
 * Static helpers that drive the main screen in Robolectric tests. Key presses and clicks go
 * through the activity or view and then wait out a fixed stretch of real time with settle. List
 * lookups scroll a RecyclerView one adapter position at a time so each row is bound before it is
 * searched. View-tree walks skip anything that is not VISIBLE. The reflection helpers read private
 * or static fields and turn any reflection failure into an AssertionError, so tests fail instead
 * of declaring checked exceptions.
 */
package com.zendavex.br.live;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zendavex.br.testenv.AppFixture;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;

/** What the live-TV tests read from and press on the main screen. */
final class LiveUi {
    private LiveUi() { }

    /** Presses and releases a key through the activity, then lets the screen settle. */
    static void key(Activity a, int code) {
        // DOWN and then UP mirror a real remote press, so handlers that react on either phase both
        // fire.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // 600 ms gives posted work time to run before the caller asserts.
        settle(600);
    }

    static void settle(long ms) {
        // Blocks for at least ms of wall-clock time by polling a clock condition through
        // AppFixture.waitUntil.
        long end = System.currentTimeMillis() + ms;
        // The timeout is ms plus 1000, so the wait cannot give up before the deadline itself is
        // reached.
        AppFixture.waitUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    static void click(View v) {
        // A null view fails with a readable assertion instead of a NullPointerException deeper in
        // the test.
        if (v == null) throw new AssertionError("view ausente");
        v.performClick();
        settle(800);
    }

    /** The laid-out row of a list whose text (or a child's) equals {@code text}, scrolling to it. */
    static View row(RecyclerView rv, String text) {
        // getItemCount is read again on each pass. Returns null if no position yields a match.
        for (int pos = 0; pos < rv.getAdapter().getItemCount(); pos++) {
            rv.scrollToPosition(pos);
            AppFixture.idle();
            View v = find(rv, text);
            // find can hit a nested TextView. Climbing parents until the direct child of rv turns
            // that hit into the whole row, so a title inside a card returns the card.
            if (v != null) {
                while (v.getParent() != rv) v = (View) v.getParent();
                return v;
            }
        }
        return null;
    }

    /** Texts of the rows a list shows (first text of each row). */
    static List<String> rows(RecyclerView rv, int textId) {
        List<String> out = new ArrayList<>();
        for (int pos = 0; pos < rv.getAdapter().getItemCount(); pos++) {
            rv.scrollToPosition(pos);
            AppFixture.idle();
            // A position whose holder is still unbound after scrolling is skipped, so the result
            // can be shorter than the item count.
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
            if (h != null) out.add(((TextView) h.itemView.findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** First shown view under {@code root} with exactly this text. */
    static View find(View root, String text) {
        // A hidden or gone view prunes its whole subtree, so a match under a hidden parent is
        // never returned. The search is depth-first and the first child wins.
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares by characters, so styled (spanned) text still matches a plain
        // string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** All shown texts under {@code root}, joined by newlines. */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Uses the same pruning as find. Each TextView, EditText included, adds its text plus a
        // newline, so the result ends with a newline whenever anything matched.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String lastToast() {
        // Text of the most recent toast Robolectric recorded, which tests read right after the
        // action that should raise it.
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    static <T> T staticField(Class<?> c, String name) {
        try {
            // getDeclaredField searches only the given class, not its superclasses. The null
            // receiver on f.get reads a static field.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // Uses the runtime class of o, so a field declared only in a superclass is not found
            // and ends in AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
