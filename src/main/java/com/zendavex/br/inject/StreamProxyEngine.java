/*
 * Holds a user-configured HTTP or SOCKS proxy in SharedPreferences and in static fields, and while
 * it is enabled installs a process-wide ProxySelector and Authenticator. apply persists the
 * values, validates them and then installs or uninstalls under LOCK; restore replays the saved
 * values and clear disables everything. The selector reads active on each lookup and sends http
 * and https traffic through currentProxy, while other schemes and hosts matching a fixed substring
 * list connect directly. The authenticator answers only proxy challenges.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Proxy para IPTV (HTTP/SOCKS), instalado como ProxySelector padrão para http/https.
 * Exceções automáticas para hosts do app, DNS DoH e Google.
 */
public final class StreamProxyEngine {

    private static final String TAG = "XPlayStreamProxy";
    private static final String PREFS = "xplay_tv_network_protection";
    private static final String KEY_ON = "proxy_enabled";
    private static final String KEY_TYPE = "proxy_type";
    private static final String KEY_HOST = "proxy_host";
    private static final String KEY_PORT = "proxy_port";
    private static final String KEY_USER = "proxy_user";
    private static final String KEY_PASS = "proxy_pass";

    /**
     * Read on network threads by the selector and authenticator without taking LOCK, hence
     * volatile.
     */
    private static volatile boolean active;
    private static volatile String type = "http";
    private static volatile String host = "";
    private static volatile int port;
    private static volatile String user = "";
    private static volatile String pass = "";
    private static volatile boolean installed;
    private static final Object LOCK = new Object();
    /**
     * Default selector seen at install time, put back on uninstall; touched only inside LOCK.
     */
    private static ProxySelector previousSelector;

    private StreamProxyEngine() {}

    public static void apply(Context ctx, boolean enabled, String proxyType, String proxyHost,
                             int proxyPort, String proxyUser, String proxyPass) {
        synchronized (LOCK) {
            try {
                if (ctx != null) {
                    // Trimmed input is persisted before validation, with a non-positive port
                    // stored as 0, so restore revalidates through this same method.
                    prefs(ctx).edit()
                            .putBoolean(KEY_ON, enabled)
                            .putString(KEY_TYPE, safe(proxyType))
                            .putString(KEY_HOST, safe(proxyHost))
                            .putInt(KEY_PORT, proxyPort > 0 ? proxyPort : 0)
                            .putString(KEY_USER, safe(proxyUser))
                            .putString(KEY_PASS, safe(proxyPass))
                            .apply();
                }
                // Lowercased so currentProxy can compare against socks names directly; empty
                // becomes http.
                type = safe(proxyType).isEmpty() ? "http" : safe(proxyType).toLowerCase();
                host = safe(proxyHost);
                port = proxyPort;
                user = safe(proxyUser);
                pass = safe(proxyPass);
                // Enabled alone is not enough: host h with port 70000 fails the range check, so
                // the proxy is marked inactive and uninstalled.
                boolean ok = enabled && host.length() > 0 && port > 0 && port <= 65535;
                if (ok) {
                    // If installation throws, the proxy stays inactive and the method returns
                    // before the status log.
                    if (!ensureInstalledLocked()) {
                        active = false;
                        Log.w(TAG, "proxy install failed — disabled");
                        return;
                    }
                    active = true;
                } else {
                    active = false;
                    uninstallLocked();
                }
                Log.i(TAG, "apply active=" + active + " type=" + type + " host=" + host + " port=" + port);
            } catch (Throwable t) {
                active = false;
                try { uninstallLocked(); } catch (Throwable ignored) {}
                Log.w(TAG, "apply fail: " + t.getMessage());
            }
        }
    }

    /**
     * Persists a disabled, empty configuration and uninstalls the selector.
     */
    public static void clear(Context ctx) {
        apply(ctx, false, "", "", 0, "", "");
    }

    public static void restore(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences p = prefs(ctx);
            // When the saved flag is off, only runtime state is reset; the other stored values
            // stay as they are.
            if (!p.getBoolean(KEY_ON, false)) {
                synchronized (LOCK) { active = false; uninstallLocked(); }
                return;
            }
            apply(ctx, true, p.getString(KEY_TYPE, "http"), p.getString(KEY_HOST, ""),
                    p.getInt(KEY_PORT, 0), p.getString(KEY_USER, ""), p.getString(KEY_PASS, ""));
        } catch (Throwable t) {
            active = false;
            Log.w(TAG, "restore fail: " + t.getMessage());
        }
    }

    public static boolean isActive() { return active; }

    /**
     * Empty when inactive; type socks5, host h and port 1080 give SOCKS5 h:1080.
     */
    public static String statusLine() {
        if (!active) return "";
        return type.toUpperCase() + " " + host + ":" + port;
    }

    public static Proxy currentProxy() {
        if (!active) return Proxy.NO_PROXY;
        try {
            // Only socks, socks5 and socks4 map to SOCKS; any other type, https included, becomes
            // an HTTP proxy.
            Proxy.Type pt = "socks".equals(type) || "socks5".equals(type) || "socks4".equals(type)
                    ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
            return new Proxy(pt, new InetSocketAddress(host, port));
        } catch (Throwable t) {
            // An address that cannot be built, such as one with an out-of-range port, yields a
            // direct connection.
            return Proxy.NO_PROXY;
        }
    }

    private static boolean ensureInstalledLocked() {
        // Returns early when installed, so previousSelector keeps the selector from before the
        // first install.
        if (installed) return true;
        try {
            previousSelector = ProxySelector.getDefault();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    try {
                        // Checking active here means a selector still installed after deactivation
                        // routes everything directly.
                        if (!active || uri == null) return direct();
                        String scheme = uri.getScheme();
                        if (scheme == null) return direct();
                        scheme = scheme.toLowerCase();
                        if (!"http".equals(scheme) && !"https".equals(scheme)) return direct();
                        String h = uri.getHost();
                        if (h != null) {
                            h = h.toLowerCase();
                            // Substring matches, so any host containing one of these fragments
                            // goes direct, plus the exact host dns.google.
                            if (h.contains("panel.example") || h.contains("zendavex")
                                    || h.contains("googleapis") || h.contains("gstatic")
                                    || h.contains("cloudflare-dns") || h.equals("dns.google")) {
                                return direct();
                            }
                        }
                        List<Proxy> one = new ArrayList<>(1);
                        // One entry only; currentProxy can itself return NO_PROXY if the address
                        // cannot be built.
                        one.add(currentProxy());
                        return one;
                    } catch (Throwable t) {
                        return direct();
                    }
                }
                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
                private List<Proxy> direct() {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
            });
            try {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        try {
                            // Null means no credentials: returned when inactive, when no user is
                            // set, or for non-proxy challenges.
                            if (!active || user.length() == 0) return null;
                            if (getRequestorType() == RequestorType.PROXY) {
                                return new PasswordAuthentication(user, pass.toCharArray());
                            }
                        } catch (Throwable ignored) {}
                        return null;
                    }
                });
            } catch (Throwable t) {
                // A failed authenticator install is logged but the selector is still marked
                // installed.
                Log.w(TAG, "auth install skip: " + t.getMessage());
            }
            installed = true;
            Log.i(TAG, "ProxySelector installed");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "ensureInstalled fail: " + t.getMessage());
            return false;
        }
    }

    private static void uninstallLocked() {
        if (!installed) return;
        try {
            // Restores the earlier default selector; the Authenticator is reset to null rather
            // than to an earlier one.
            ProxySelector.setDefault(previousSelector);
        } catch (Throwable t) {
            Log.w(TAG, "uninstall selector: " + t.getMessage());
        }
        try { Authenticator.setDefault(null); } catch (Throwable ignored) {}
        previousSelector = null;
        installed = false;
        Log.i(TAG, "ProxySelector uninstalled");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Maps null to an empty string and trims, so length checks ignore surrounding spaces.
     */
    private static String safe(String s) { return s == null ? "" : s.trim(); }
}
