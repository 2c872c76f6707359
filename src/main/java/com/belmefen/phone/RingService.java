package com.belmefen.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * A low-importance foreground service that keeps the process alive in the
 * background so calls can ring.  During a call it also holds a wifi lock, and
 * on screen-off it gives the app updater a chance to install and check.
 */
public class RingService extends Service {
    static final String CHANNEL = "ready";
    // channel for the card shown while on a call
    static final String ONCALL = "oncall_v1";
    static final int ID = 101;

    private WifiManager.WifiLock wifi;
    private static boolean screenWatch; // the screen-off receiver, registered once per process

    static void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Each is created only when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Ready for calls", NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("Keeps RING-101 connected so calls can ring");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(ONCALL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    ONCALL, "Call in progress", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("The call card while you are on a call (hang up from the watch or the car)");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannel(this);
        // Every start command, including sticky restarts, triggers an update check.
        AppUpdater.check(this, false);
        // registered only once per process so service restarts don't stack receivers
        if (!screenWatch) {
            // The flag is set before registering, so a registration that throws is not retried in
            // this process.
            screenWatch = true;
            try {
                final BroadcastReceiver screenOff = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        AppUpdater.maybeInstall(c);
                        AppUpdater.check(c, false);
                    }
                };
                // Screen-off is only delivered to receivers registered at runtime, so it cannot
                // come through the manifest.
                // On the application context, so it outlives this service as the flag does.
                getApplicationContext().registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            } catch (Exception ignored) {}
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. UPDATE_CURRENT refreshes the
        // extras of the existing one.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // the "call" extra marks the service as carrying a call in progress
        boolean onCall = intent != null && intent.getBooleanExtra("call", false);
        Notification notif = new NotificationCompat.Builder(this, onCall ? ONCALL : CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_ring)
                .setContentTitle("RING-101")
                .setContentText(onCall ? "On a call" : "Ready for calls")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(tap)
                .build();
        // From API 34 startForeground needs a declared type. Phone-call and microphone are added
        // only while on a call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // special-use base type; phone call and microphone are added during a call
            startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    | (onCall ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && onCall) {
            startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(ID, notif);
        }
        // keep wifi fully active while on a call
        if (wifi == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // The low-latency mode exists only from API 29; older releases use full
                // high-performance.
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifi = wm.createWifiLock(mode, "ring101:calls");
                // Not reference-counted, so repeated acquires need no matching releases; one
                // release drops the lock.
                wifi.setReferenceCounted(false); // one lock, held/released exactly by onCall
            }
        }
        if (wifi != null) try {
            // The lock follows the call flag of the latest start command, whichever way it last
            // changed.
            if (onCall && !wifi.isHeld()) wifi.acquire();
            else if (!onCall && wifi.isHeld()) wifi.release();
        } catch (Exception ignored) {}
        // The system recreates the service after killing it, passing a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the wifi lock if a call was still marked when the service ends.
        if (wifi != null && wifi.isHeld()) wifi.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
