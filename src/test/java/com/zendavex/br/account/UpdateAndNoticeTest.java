/*
 * Exercises the in-app update flow, the opening notice and the top banner of the main screen
 * against StubEnv's panel. Dialogs are found through Robolectric's list of shown dialogs, matched
 * by a view tag or a text. awaitStarted drains the activity's started intents to catch the
 * installer or the settings screen. The update tests run from offer to download to installer, and
 * also cover the install-permission detour and a failed download. The notice test checks that a
 * notice shows once per panel version across two boots.
 */
package com.zendavex.br.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.zendavex.br.inject.BannerHdLoader;
import com.zendavex.br.inject.NoticeBannerController;
import com.zendavex.br.network.ota.AppUpdateDownloader;
import com.zendavex.br.network.ota.AppUpdateDto;
import com.zendavex.br.testenv.AppFixture;
import com.zendavex.br.testenv.StubEnv;
import com.zendavex.br.ui.SystemUpdateDialog;
import com.zendavex.br.ui.MainActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendavex.br.testenv.FreshAppRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Update offer and download from the main screen, the opening notice and the top banner. */
@RunWith(FreshAppRunner.class)
public class UpdateAndNoticeTest {

    @Test
    public void homeOffersPanelUpdateAndDownloadsItUpToTheInstaller() {
        // A device has been up for a while (the home check ignores arms within 4 s of the last).
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        MainActivity main = AppFixture.startMain();
        // With install permission already granted, the download can go straight to the installer.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        View[] update = new View[1];
        assertTrue(AppFixture.waitUntil(() -> (update[0] = shownWithTag("btnUpdate")) != null, 30_000));
        // The dialog's root holds the version, the notes, the button and the progress bar checked
        // below.
        View card = update[0].getRootView();
        assertTrue(Views.text(card).contains("VERSÃO 4.1.0"));
        assertTrue(Views.text(card).contains("Guia de programação mais rápido"));
        // The later home passes (8 s, 15 s) leave the one update dialog alone instead of stacking more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // Gives a second copy up to 5 s to appear. The poll's result is ignored, and the next line
        // requires exactly one.
        AppFixture.waitUntil(() -> shownWithTagCount("btnUpdate") > 1, 5_000);
        assertEquals(1, shownWithTagCount("btnUpdate"));

        update[0].performClick();
        // The bar is read once the installer has started, by which point it must show 100.
        ProgressBar bar = Views.find(card, ProgressBar.class);
        Intent installer = awaitStarted(main, Intent.ACTION_VIEW, 20_000);
        assertEquals(100, bar.getProgress());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives the APK through the app's FileProvider content URI.
        assertEquals("content://com.zendavex.br.otafileprovider/update.apk", installer.getData().toString());
    }

    @Test
    public void installerOpensByItselfWhenTheUserComesBackWithTheInstallPermission() {
        MainActivity main = AppFixture.startMain();
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        String apk = StubEnv.start().panelBase() + "/files/zendavex-4.1.0.apk";
        // Shows the dialog directly, with a DTO holding only a version and an APK URL. The other
        // fields are null and the flag is false.
        SystemUpdateDialog.INSTANCE.show(main, new AppUpdateDto("4.1.0", null, null, null, apk, null, false, null, null, null, null));
        View[] button = new View[1];
        assertTrue(AppFixture.waitUntil(() -> (button[0] = shownWithTag("btnUpdate")) != null, 5_000));
        button[0].performClick();
        // Without install permission, the dialog must switch to a permission button, which may
        // take up to 20 s.
        assertTrue(AppFixture.waitUntil(() -> (button[0] = shownWithTag("btnPermission")) != null, 20_000));
        assertTrue(Views.text(button[0].getRootView()).contains("Permissão necessária"));
        button[0].performClick();
        // The settings screen must be opened for this package.
        assertEquals("package:com.zendavex.br",
                awaitStarted(main, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, 2_000).getData().toString());

        // The user allows this source on the system screen and comes back to the app.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands in for coming back from settings. The resume alone must open
        // the installer.
        AppFixture.controller().pause().resume();
        assertEquals("content://com.zendavex.br.otafileprovider/update.apk",
                awaitStarted(main, Intent.ACTION_VIEW, 5_000).getData().toString());
    }

    @Test
    public void failedDownloadShowsRetry() {
        MainActivity main = AppFixture.startMain();
        // An APK URL under the stub panel that the download cannot fetch.
        String gone = StubEnv.start().panelBase() + "files/zendavex-9.9.9.apk";
        SystemUpdateDialog.INSTANCE.show(main, new AppUpdateDto("9.9.9", null, null, null, gone, null, false, null, null, null, null));
        View[] update = new View[1];
        assertTrue(AppFixture.waitUntil(() -> (update[0] = shownWithTag("btnUpdate")) != null, 5_000));
        View card = update[0].getRootView();
        update[0].performClick();
        assertTrue(AppFixture.waitUntil(() -> card.findViewWithTag("btnRetry") != null, 10_000));
        assertTrue(Views.text(card).contains("Falha no download. Tente novamente."));
        // After a failed download, the downloader keeps no pending APK file.
        assertNull(AppUpdateDownloader.Companion.getInstance(main).getPendingApkFile());
    }

    @Test
    public void openingNoticeShowsOncePerVersion() {
        AppFixture.startMain();
        View[] close = new View[1];
        assertTrue(AppFixture.waitUntil(() -> (close[0] = noticeClose()) != null, 20_000));
        // The notice image must have loaded as a bitmap.
        ImageView image = Views.find(close[0].getRootView(), ImageView.class);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        close[0].performClick();

        // Next start of the main screen: the panel still has version 7, already seen.
        AppFixture.boot();
        // A false result here means the 3 s poll ran out with no notice shown.
        assertFalse(AppFixture.waitUntil(() -> noticeClose() != null, 3_000));
    }

    @Test
    public void topBannerShowsThePanelBanner() {
        MainActivity main = AppFixture.startMain();
        // The URL comes from the panel's data. The image's bitmap must be the very instance that
        // BannerHdLoader returns for it, compared by reference.
        String url = NoticeBannerController.getBannerUrl(main);
        assertTrue(url, url.endsWith("/img/banner/aviso-home.png"));
        ImageView banner = main.findViewById(id(main, "bannerImage"));
        assertTrue(AppFixture.waitUntil(() -> banner.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) banner.getDrawable()).getBitmap() == BannerHdLoader.loadOriginal(main, url), 10_000));
    }

    /**
     * Resolves the id by resource name at runtime. getIdentifier returns 0 when no such id exists.
     */
    private static int id(MainActivity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    /**
     * A dialog with Fechar counts as the notice only if it also holds a visible ImageView. This
     * keeps other dialogs that have a Fechar button from matching.
     */
    private static View noticeClose() {
        View root = Views.dialogWith("Fechar");
        return root != null && Views.find(root, ImageView.class) != null ? Views.withText(root, "Fechar") : null;
    }

    /** The last activity {@code main} started with {@code action}, waited for. */
    private static Intent awaitStarted(MainActivity main, String action, long ms) {
        Intent[] found = new Intent[1];
        assertTrue(action, AppFixture.waitUntil(() -> {
            Intent i;
            // Each poll drains every queued start and keeps the last one whose action matches, so
            // unrelated starts queued earlier cannot hide it.
            while ((i = shadowOf(main).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        }, ms));
        return found[0];
    }

    /**
     * Counts the showing dialogs whose window holds the tag. It is used to prove that the update
     * dialog is not stacked.
     */
    private static int shownWithTagCount(String tag) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView().findViewWithTag(tag) != null) n++;
        }
        return n;
    }

    /**
     * Returns the tagged view from the first showing dialog in ShadowDialog's order, or null if
     * none has it.
     */
    private static View shownWithTag(String tag) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                View v = d.getWindow().getDecorView().findViewWithTag(tag);
                if (v != null) return v;
            }
        }
        return null;
    }
}
