/*
 * Runs an Android VpnService whose TUN interface has only a single address and DNS servers, and
 * keeps it open by reading and discarding its packets on a daemon thread. Static fields hold the
 * state shared by the static helpers, the service instance and that thread. startGen works as a
 * generation counter: stop, ACTION_STOP and onDestroy bump it, which cancels a pending delayed
 * retry. onStartCommand posts the foreground notification first, then stops on a null intent or
 * ACTION_STOP and otherwise establishes the interface with the DNS extras.
 */
package com.zendavex.br.inject;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VPN só com DNS protegido no TUN — não encaminha pacotes IP.
 */
public final class DnsVpnService extends VpnService {

    /**
     * onStartCommand checks only for ACTION_STOP; any other action on a non-null intent
     * establishes the interface with EXTRA_DNS1 and EXTRA_DNS2.
     */
    public static final String ACTION_START = "com.zendavex.br.vpn.START";
    public static final String ACTION_STOP = "com.zendavex.br.vpn.STOP";
    public static final String EXTRA_DNS1 = "dns1";
    public static final String EXTRA_DNS2 = "dns2";

    private static final String TAG = "XPlayNetProtect";
    private static final String CHANNEL_ID = "xplay_dns_vpn";
    /**
     * Both notification paths use this id, so the fallback notification replaces the full one
     * instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 73401;

    /**
     * stop removes this runnable from MAIN and clears it.
     */
    private static Runnable pendingStart;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the drain thread reads running in its loop and the static helpers may run
     * on any thread.
     */
    private static volatile boolean running = false;
    private static volatile String activeDns1 = "";
    private static volatile String activeDns2 = "";
    /**
     * The delayed retry captures this value and gives up if it has changed by the time it runs.
     */
    private static volatile int startGen = 0;

    private ParcelFileDescriptor tun;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Compares trimmed inputs with the active values and is false while not running; a null dns2
     * matches an active "" value.
     */
    public static boolean isSameDns(String dns1, String dns2) {
        if (!running) {
            return false;
        }
        return safe(dns1).equals(activeDns1) && safe(dns2).equals(activeDns2);
    }

    /** Desligada: não inicia a VPN. */
    public static void start(Context context, String dns1, String dns2) {
        Log.i(TAG, "vpn start blocked — no-op");
    }

    /**
     * A null context returns without touching state; otherwise this only stops.
     */
    public static void restart(Context context, String dns1, String dns2) {
        if (context == null) {
            return;
        }
        Log.i(TAG, "vpn restart blocked — no-op");
        stop(context);
    }

    /**
     * Static state is cleared before the null-context check, so it resets even when no service
     * stop can be requested; stopping the service leads to onDestroy, which closes the TUN.
     */
    public static void stop(Context context) {
        running = false;
        activeDns1 = "";
        activeDns2 = "";
        startGen++;
        if (pendingStart != null) {
            MAIN.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        if (context == null) {
            return;
        }
        try {
            Context app = context.getApplicationContext();
            app.stopService(new Intent(app, DnsVpnService.class));
            Log.i(TAG, "vpn stopService requested");
        } catch (Throwable t) {
            Log.w(TAG, "stopService: " + t.getMessage());
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called on every path through this method before any stopSelf.
        if (intent == null) {
            safeStartForeground();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_STOP.equals(intent.getAction())) {
            safeStartForeground();
            // Bumping startGen cancels a retry still queued from an earlier failed establish.
            startGen++;
            closeTun();
            running = false;
            activeDns1 = "";
            activeDns2 = "";
            try {
                stopForeground(true);
            } catch (Throwable ignored) {
            }
            stopSelf();
            Log.i(TAG, "vpn stopped");
            return START_NOT_STICKY;
        }

        final String dns1 = intent.getStringExtra(EXTRA_DNS1);
        final String dns2 = intent.getStringExtra(EXTRA_DNS2);
        safeStartForeground();
        // running must be set before startTunDrain, because the drain loop exits as soon as it
        // sees running false.
        if (establish(dns1, dns2)) {
            running = true;
            activeDns1 = safe(dns1);
            activeDns2 = safe(dns2);
            startTunDrain();
            Log.i(TAG, "vpn dns active dns1=" + dns1 + " dns2=" + dns2);
        } else {
            running = false;
            activeDns1 = "";
            activeDns2 = "";
            Log.w(TAG, "vpn establish failed — retry once");
            // A single retry runs 350 ms later on the main looper; if any stop path bumps startGen
            // in between, it does nothing.
            final int gen = startGen;
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gen != startGen) {
                        return;
                    }
                    if (establish(dns1, dns2)) {
                        running = true;
                        activeDns1 = safe(dns1);
                        activeDns2 = safe(dns2);
                        startTunDrain();
                        Log.i(TAG, "vpn dns retry ok dns1=" + dns1);
                    } else {
                        running = false;
                        Log.w(TAG, "vpn establish retry failed");
                        try {
                            stopForeground(true);
                        } catch (Throwable ignored) {
                        }
                        stopSelf();
                    }
                }
            }, 350L);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The same cleanup as ACTION_STOP, so the interface and drain thread go away however the
        // service ends.
        startGen++;
        closeTun();
        running = false;
        activeDns1 = "";
        activeDns2 = "";
        super.onDestroy();
    }

    /**
     * If the full notification fails, a minimal one with just a title and icon is tried on the
     * same channel; a failure there is ignored.
     */
    private void safeStartForeground() {
        try {
            startForegroundNotification();
        } catch (Throwable t) {
            Log.w(TAG, "foreground notif: " + t.getMessage());
            try {
                Notification.Builder nb;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        nm.createNotificationChannel(new NotificationChannel(
                                CHANNEL_ID, "Proteção de rede", NotificationManager.IMPORTANCE_LOW));
                    }
                    nb = new Notification.Builder(this, CHANNEL_ID);
                } else {
                    nb = new Notification.Builder(this);
                }
                startForeground(NOTIFICATION_ID, nb
                        .setContentTitle("ZendaVex")
                        .setSmallIcon(android.R.drawable.ic_lock_lock)
                        .build());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Closes any earlier interface first so at most one TUN is held; blank DNS entries are
     * skipped, and Builder.establish returns null when the app is not prepared for VPN use, which
     * makes this return false.
     */
    private boolean establish(String dns1, String dns2) {
        closeTun();
        try {
            Builder builder = new Builder();
            builder.setSession("ZendaVex Proteção DNS");
            builder.addAddress("10.0.0.2", 32);
            builder.setMtu(1280);
            // Non-blocking mode makes reads return 0 when no packet is waiting, which the drain
            // loop handles by sleeping 50 ms.
            builder.setBlocking(false);
            if (dns1 != null && !dns1.trim().isEmpty()) {
                builder.addDnsServer(dns1.trim());
            }
            if (dns2 != null && !dns2.trim().isEmpty()) {
                builder.addDnsServer(dns2.trim());
            }
            // Sem default route — tráfego de mídia não passa pela VPN.
            try {
                builder.allowBypass();
            } catch (Throwable ignored) {
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setMetered(false);
                }
            } catch (Throwable ignored) {
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.allowFamily(OsConstants.AF_INET);
                }
            } catch (Throwable ignored) {
            }
            tun = builder.establish();
            return tun != null;
        } catch (Throwable t) {
            Log.w(TAG, "vpn establish error: " + t.getMessage());
            return false;
        }
    }

    /** Mantém o TUN aberto lendo e descartando os pacotes, sem encaminhá-los. */
    private Thread drainThread;
    /**
     * Cleared by stopTunDrain to end the drain loop; atomic so the change is seen across threads.
     */
    private final AtomicBoolean drainAlive = new AtomicBoolean(false);

    /**
     * Any earlier drain is stopped first; the descriptor is captured in a local so closeTun
     * setting tun to null does not change what the thread reads.
     */
    private void startTunDrain() {
        stopTunDrain();
        final ParcelFileDescriptor local = tun;
        if (local == null) {
            return;
        }
        drainAlive.set(true);
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInputStream fis = new FileInputStream(local.getFileDescriptor());
                    byte[] buf = new byte[4096];
                    while (drainAlive.get() && running) {
                        try {
                            int n = fis.read(buf);
                            if (n < 0) {
                                break;
                            }
                            // An empty non-blocking read sleeps 50 ms to avoid spinning; an
                            // interrupt from stopTunDrain during the sleep ends the loop.
                            if (n == 0) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ignored) {
                                    break;
                                }
                            }
                        } catch (Throwable ignored) {
                            // A read error, such as one caused by closing the descriptor, ends the
                            // loop once a stop is flagged; otherwise it waits 80 ms and reads
                            // again.
                            if (!drainAlive.get() || !running) {
                                break;
                            }
                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException ignored2) {
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "tun drain: " + t.getMessage());
                }
            }
        }, "xplay-vpn-drain");
        // Daemon so the thread never keeps the process alive on its own.
        drainThread.setDaemon(true);
        try {
            drainThread.start();
        } catch (Throwable t) {
            Log.w(TAG, "tun drain start: " + t.getMessage());
        }
    }

    /**
     * Does not wait for the thread; the loop ends at its next flag check, an interrupted sleep or
     * a read error.
     */
    private void stopTunDrain() {
        drainAlive.set(false);
        Thread t = drainThread;
        drainThread = null;
        if (t != null) {
            try {
                t.interrupt();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The drain is flagged to stop before the descriptor closes, so the read error caused by the
     * close finds drainAlive false and exits.
     */
    private void closeTun() {
        stopTunDrain();
        if (tun != null) {
            try {
                tun.close();
            } catch (Throwable ignored) {
            }
            tun = null;
        }
    }

    private void startForegroundNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Proteção de rede", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("DNS protegido ativo");
            nm.createNotificationChannel(channel);
        }
        Intent open = new Intent();
        open.setClassName(this, "com.zendavex.br.ui.LoadingActivity");
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23, hence the version check; the intent opens the
        // activity by class name in a new task and clears any activities above it.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, open, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        Notification notification = builder
                .setContentTitle("ZendaVex — Proteção de rede ativa")
                .setContentText("DNS alternativo · tráfego de mídia fora da VPN")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
