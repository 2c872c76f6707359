/*
 * Handles boot-completed and own-package-replaced broadcasts and ignores any other. After an
 * update it may report the new version through AppUpdater. It then stops if the plugin instance
 * already exists, if the cookie for the plugin's base has no session entry, or if notifications
 * are not permitted on Android 13+. Otherwise it ensures channel CH exists and posts notification
 * ID, which opens MainActivity when tapped.
 */
package com.belmefen.phone;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

// Runs at phone start / after an update. If the user is logged in, put a calm notification
// up so a restarted phone doesn't silently leave the user disconnected from their calls.
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action and returns on the next check.
        String action = intent == null ? null : intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
        if (!boot && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        // Report a completed update.
        if (!boot && AppUpdater.on(context)) AppUpdater.report(context, "updated", BuildConfig.VERSION_NAME, "");
        // Nothing to reconnect if the plugin is already up and running.
        if (Ring101Plugin.instance != null) return;
        try {
            // The WebView cookie store for the plugin's base address is the login check; no
            // cookie, or one without the session entry, means nothing is posted.
            String cookie = CookieManager.getInstance().getCookie(Ring101Plugin.base(context));
            if (cookie == null || !cookie.contains("denemo_session=")) return;  // not logged in
            // From Android 13 notifications need a runtime grant, and without it the receiver
            // returns quietly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) return;
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only the first time, when the lookup still returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    nm.getNotificationChannel(CH) == null) {
                NotificationChannel channel = new NotificationChannel(CH, "App status",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
            Intent open = new Intent(context, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // ID doubles as the request code, and UPDATE_CURRENT lets a later broadcast refresh
            // the existing PendingIntent.
            PendingIntent tap = PendingIntent.getActivity(context, ID, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String why = boot ? "The phone was restarted." : "RING-101 was updated.";
            String text = why + " Open the app once so your calls ring right away.";
            // Reusing ID replaces an earlier notice rather than adding a second one.
            nm.notify(ID, new NotificationCompat.Builder(context, CH)
                    .setSmallIcon(R.drawable.ic_stat_ring)
                    .setColor(0xFF4332B8)
                    .setContentTitle("Tap to connect RING-101")
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(tap)
                    .build());
        } catch (Exception ignored) {}
    }

    static final String CH = "status_v1";
    static final int ID = 104;
}
