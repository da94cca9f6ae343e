/*
 * Checks how UiPerfMode sorts a simulated device into performance tiers, and how a stored user
 * toggle changes the same derived limits. Each scenario goes through device(), which loads
 * Robolectric's ActivityManager shadow and the Build fields, clears the static detected flag and
 * calls init, so detection runs again against the new values. forget() clears the flag after each
 * test so later tests do not inherit these results. Expectations that depend on the host's CPU
 * count are derived from FEW_CORES instead of being fixed.
 */
package com.zendavex.br.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** UiPerfMode's device tiers (RAM, memory class, low-RAM flag, Fire TV) and the stored toggle. */
@RunWith(RobolectricTestRunner.class)
public class UiPerfModeTest {
    /**
     * Bytes per MiB, because MemoryInfo.totalMem is in bytes; 4096 MB becomes 4,294,967,296.
     */
    private static final long MB = 1024L * 1024L;
    /** Two cores or fewer make any box low-end, whatever its memory. */
    private static final boolean FEW_CORES = Runtime.getRuntime().availableProcessors() <= 2;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Detects again (once per process otherwise) on a device with this memory and maker/model. */
    private void device(long ramMb, int memClass, boolean lowRam, String maker, String model) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = ramMb * MB;
        shadowOf(am).setMemoryInfo(mi);
        shadowOf(am).setMemoryClass(memClass);
        shadowOf(am).setIsLowRamDevice(lowRam);
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setModel(model);
        // The flag is written by name through reflection, so renaming it in UiPerfMode breaks this
        // helper; it must be cleared before init or the first detection stays in force.
        ReflectionHelpers.setStaticField(UiPerfMode.class, "detected", false);
        UiPerfMode.init(ctx);
    }

    /** Later tests in this sandbox detect the default device again. */
    @After
    public void forget() {
        ReflectionHelpers.setStaticField(UiPerfMode.class, "detected", false);
    }

    @Test
    public void tiersFollowMemoryLowRamFlagAndFireTv() {
        // With plenty of memory and the low-RAM flag off, only the core count can make this device
        // constrained: the cache is 6 with few cores, else 10.
        device(4096, 256, false, "Google", "Chromecast");
        assertEquals(4096, UiPerfMode.totalRamMb());
        assertFalse(UiPerfMode.isMemoryTightBox() || UiPerfMode.isFireStickFamily());
        assertEquals(FEW_CORES, UiPerfMode.isConstrained());
        assertEquals(FEW_CORES ? 6 : 10, UiPerfMode.categoryCacheSize());

        // Same memory, but the AFTKA model alone puts it in the Fire-stick family, which is enough
        // to be constrained, skip warming and drop to a cache of 6.
        device(4096, 256, false, "Amazon", "AFTKA");
        assertTrue(UiPerfMode.isFireStickFamily() && UiPerfMode.isConstrained());
        assertFalse(UiPerfMode.isMemoryTightBox());
        assertFalse(UiPerfMode.shouldWarmFutebol());
        assertEquals(6, UiPerfMode.categoryCacheSize());
        // A maxresdefault thumbnail URL is rewritten to the smaller mqdefault one on this tier.
        assertTrue(UiPerfMode.preferMusicThumbUrl("https://i.ytimg.com/vi/x/maxresdefault.jpg").endsWith("/mqdefault.jpg"));

        // 1536 MB with memory class 192 counts as a memory-tight, low-end box but not the
        // low-memory profile; the cache falls to 4 and homeRowCap halves 10 to 5.
        device(1536, 192, false, "Xiaomi", "MiTV");
        assertTrue(UiPerfMode.isMemoryTightBox() && UiPerfMode.isLowEnd() && UiPerfMode.isConstrained());
        assertFalse(UiPerfMode.isLowMemoryProfile());
        assertEquals(4, UiPerfMode.categoryCacheSize());
        assertEquals(5, UiPerfMode.homeRowCap(10));

        // The low-RAM flag on its own, even with 4 GB, gives the low-memory profile.
        device(4096, 256, true, "Google", "Chromecast");
        assertTrue(UiPerfMode.isLowMemoryProfile() && UiPerfMode.isMemoryTightBox() && UiPerfMode.isConstrained());
    }

    @Test
    public void userToggleIsStoredAndSurvivesRedetection() {
        device(4096, 256, false, "Google", "Chromecast");
        assertFalse(UiPerfMode.isUserPerfMode());
        UiPerfMode.setUserPerfMode(ctx, true);
        assertTrue(UiPerfMode.disableFocusEffects());
        assertFalse(UiPerfMode.shouldWarmFutebol());

        // Detecting again with the toggle on shows it is read back from storage, and it alone sets
        // the cache to 6.
        device(4096, 256, false, "Google", "Chromecast");
        assertTrue(UiPerfMode.isUserPerfMode());
        assertEquals(6, UiPerfMode.categoryCacheSize());

        UiPerfMode.setUserPerfMode(ctx, false);
        device(4096, 256, false, "Google", "Chromecast");
        assertFalse(UiPerfMode.isUserPerfMode());
        // With the toggle off, futebol warming depends only on the core count again.
        assertEquals(!FEW_CORES, UiPerfMode.shouldWarmFutebol());
    }
}
