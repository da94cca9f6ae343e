package com.zendavex.br.testenv;

import com.zendavex.br.BuildConfig;
import com.zendavex.br.inject.SecureConfig;
import com.zendavex.stubs.StubServers;
import java.lang.reflect.Field;

/**
 * Points the app at the stand-in servers of stubs/ (tests and the test-scoped launcher): starts
 * them once, then sets the BuildConfig URLs/keys and SecureConfig's cached values to them, and
 * switches off AppBackgroundExit through PerfFlags' property (debug.xplay.perf.legacy=bgexit).
 * Call before the app starts.
 */
public final class StubEnv {
    private static StubServers servers;

    private StubEnv() { }

    public static synchronized StubServers start() {
        if (servers == null) servers = StubServers.start();
        BuildConfig.PANEL_BASE_URL = servers.panelBase();
        BuildConfig.GAMES_API_BASE_URL = servers.panelBase();
        BuildConfig.LICENSE_API_URL = servers.licenseUrl();
        BuildConfig.STREAM_DNS_API_URL = servers.streamDnsUrl();
        BuildConfig.APP_KEY = StubServers.APP_KEY;
        BuildConfig.APP_SHARED_KEY = StubServers.APP_KEY;
        setStatic(SecureConfig.class, "panelBase", servers.panelBase());
        setStatic(SecureConfig.class, "appKey", StubServers.APP_KEY);
        setStatic(SecureConfig.class, "licenseUrl", servers.licenseUrl());
        setStatic(SecureConfig.class, "streamDnsUrl", servers.streamDnsUrl());
        try {
            Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class)
                    .invoke(null, "debug.xplay.perf.legacy", "bgexit");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("debug.xplay.perf.legacy", e);
        }
        return servers;
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(c.getSimpleName() + "." + name, e);
        }
    }
}
