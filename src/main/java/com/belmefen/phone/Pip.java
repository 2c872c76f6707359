package com.belmefen.phone;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture-in-picture for an ongoing call: the window's aspect ratio and its
 * mute and hang-up actions.
 */
final class Pip {
    /** Whether the call screen should go into picture-in-picture when it is left. */
    static boolean want = false;
    /** What the actions reflect — the call's mute state. */
    static boolean muted = false;
    /** Video calls get a 9:16 window, others a square one. */
    static boolean video = false;

    private Pip() {}

    static boolean able(Activity a) {
        // Needs API 26 and a device that declares picture-in-picture.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && a != null && a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    static PictureInPictureParams params(Context c) {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
            .setAspectRatio(video ? new Rational(9, 16) : new Rational(1, 1));
        List<RemoteAction> acts = new ArrayList<>();
        // The mute action carries what pressing it should do now.
        Intent mute = new Intent(c, CallActionReceiver.class).putExtra("action", muted ? "unmute" : "mute");
        // The extras alone don't tell PendingIntents apart, so request codes 21 and 22 keep them
        // separate. FLAG_UPDATE_CURRENT swaps in the current mute extra on each rebuild.
        PendingIntent mutePi = PendingIntent.getBroadcast(c, 21, mute,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent hang = new Intent(c, CallActionReceiver.class).putExtra("action", "hangup");
        PendingIntent hangPi = PendingIntent.getBroadcast(c, 22, hang,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        acts.add(new RemoteAction(
            Icon.createWithResource(c, muted ? R.drawable.ic_pip_micoff : R.drawable.ic_pip_mic),
            muted ? "Unmute" : "Mute", muted ? "Unmute" : "Mute", mutePi));
        acts.add(new RemoteAction(
            Icon.createWithResource(c, R.drawable.ic_pip_hang), "Hang up", "Hang up", hangPi));
        b.setActions(acts);
        // Auto-enter and seamless resize exist from Android 12. Earlier versions enter through
        // leaving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(want);
            b.setSeamlessResizeEnabled(false);
        }
        return b.build();
    }

    /** Refresh the window's params on the UI thread, and leave picture-in-picture
        when it is no longer wanted. */
    static void update(Activity a) {
        if (!able(a)) return;
        // Runs on the UI thread. Failures are ignored.
        a.runOnUiThread(() -> {
            try { a.setPictureInPictureParams(params(a)); } catch (Exception e) {}
            // Moving the task back closes the picture-in-picture window once it is no longer
            // wanted.
            if (!want && a.isInPictureInPictureMode()) {
                try { a.moveTaskToBack(true); } catch (Exception e) {}
            }
        });
    }

    /** Android 8–11 only: we are backgrounding and have to ask to go in ourselves. */
    static void leaving(Activity a) {
        if (!want || !able(a)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return; // auto-enter owns it
        if (a.isInPictureInPictureMode()) return;
        try { a.enterPictureInPictureMode(params(a)); } catch (Exception ignored) {}
    }
}
