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
import static org.robolectric.Shadows.shadowOf;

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
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
        Activity a = c.get();
        for (int n = 1; ; n++) {
            AppFixture.waitUntil(() -> false, 1_500);
            show(a, n);
            if (n > 1) c = AppFixture.controller();
            try {
                a = AppFixture.follow(a, 20_000);
            } catch (AssertionError end) {
                // A prompt (permissions, then the install permission's dialog and its settings screen)
                // waits for the person: answer it, come back to the screen, and look again.
                Activity from = a;
                for (int round = 0; round < 3 && from == a; round++) {
                    if (!answerPrompts(a)) break;
                    c.pause().resume();
                    try {
                        a = AppFixture.follow(a, 5_000);
                    } catch (AssertionError again) {
                        // still on the same screen
                    }
                }
                if (from == a) {
                    System.out.println("== " + a.getClass().getSimpleName() + " opens no other screen");
                    return;
                }
            }
        }
    }

    /** Answers as a person would what the screen asks: allows its permissions, accepts its dialog. */
    private static boolean answerPrompts(Activity a) {
        boolean answered = false;
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req != null) {
            int[] granted = new int[req.requestedPermissions.length];
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
            answered = true;
        }
        AppFixture.idle();
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            answered = true;
        }
        AppFixture.idle();
        return answered;
    }

    private static void show(Activity a, int n) throws Exception {
        System.out.println("== screen " + n + ": " + a.getClass().getName());
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        dump(root, "");
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: \"" + toast + "\"" + (a.isFinishing() ? " (the screen closes)" : ""));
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
