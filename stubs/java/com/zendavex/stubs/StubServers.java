// Starts every stand-in in-process on free 127.0.0.1 ports: the IPTV server (IptvStub), the
// stream-DNS list (StreamDnsStub), the licence server (LicenseStub) and the panel (PanelStub).
// main() starts them and prints their URLs, for manual runs.
package com.zendavex.stubs;

import java.io.IOException;

public final class StubServers {
    /** App key the panel expects (tests set BuildConfig.APP_KEY to it). */
    public static final String APP_KEY = "zendavex-stub-app-key";

    private final IptvStub iptv;
    private final StreamDnsStub streamDns;
    private final LicenseStub license;
    private final PanelStub panel;

    private StubServers() throws IOException {
        System.setProperty("java.awt.headless", "true");
        iptv = new IptvStub();
        streamDns = new StreamDnsStub(iptv);
        license = new LicenseStub();
        panel = new PanelStub(iptv, APP_KEY);
    }

    public static StubServers start() {
        try {
            return new StubServers();
        } catch (IOException e) {
            throw new IllegalStateException("stand-ins não iniciaram", e);
        }
    }

    public IptvStub iptv() { return iptv; }

    public PanelStub panel() { return panel; }

    public String iptvBase() { return iptv.root(); }

    public String panelBase() { return panel.root(); }

    public String licenseUrl() { return license.url(); }

    public String streamDnsUrl() { return streamDns.url(); }

    public void stop() {
        panel.stop();
        license.stop();
        streamDns.stop();
        iptv.stop();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServers s = start();
        System.out.println("IPTV       " + s.iptvBase());
        System.out.println("PANEL      " + s.panelBase());
        System.out.println("LICENSE    " + s.licenseUrl());
        System.out.println("STREAM_DNS " + s.streamDnsUrl());
        System.out.println("APP_KEY    " + APP_KEY);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
