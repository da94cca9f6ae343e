package com.zendavex.br.dev;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app outside the test suite (the name does not match surefire's includes), against the
 * stand-ins of stubs/, from the launcher activity on, following each screen it opens:
 *   mvn -q test-compile exec:exec@launch [-Dlaunch.user=new|returning]
 * "returning" (default) first logs in a shipped account of the IPTV stand-in (expired, unpaid), as an
 * earlier session of the app would have; "new" starts with no account. Prints each screen's view tree
 * and writes target/launch-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ActivityLauncher {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("launch.activity", args[0]);
        Result result = new JUnitCore().run(ActivityLauncher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        StubEnv.start();
        if (!"new".equals(System.getProperty("launch.user"))) AppFixture.login("cliente", "cliente123");
        Class<? extends Activity> type =
                Class.forName(System.getProperty("launch.activity", "com.zendavex.br.inject.IntroVideoActivity")).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(type).setup().get();
        for (int n = 1; ; n++) {
            AppFixture.waitUntil(() -> false, 1_500);
            show(a, n);
            try {
                a = AppFixture.follow(a, 20_000);
            } catch (AssertionError end) {
                System.out.println("== " + a.getClass().getSimpleName() + " opens no other screen");
                return;
            }
        }
    }

    private static void show(Activity a, int n) throws Exception {
        System.out.println("== screen " + n + ": " + a.getClass().getName());
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        dump(root, "");
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("launch.png", "target/launch") + "-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID || v.getId() > 0x7fffffff ? "" : " #" + name(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
