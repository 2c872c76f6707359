package com.belmefen.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * What the installer says back after an update attempt:
 *
 *   - STATUS_PENDING_USER_ACTION: Android wants the user to confirm; the
 *     confirmation screen is shown and reported as "asked".
 *   - STATUS_SUCCESS: installed; nothing to do here.
 *   - anything else: reported as a failed install.
 *
 * There is no retry here.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status is read as a failure, so it is reported as a failed install.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android wants the user to confirm the install.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The confirmation screen is shown only if Android supplied one.
            if (confirm != null) AppUpdater.ask(context, confirm);
            // Reported as "asked" either way; without a screen the note says so.
            AppUpdater.report(context, "asked", AppUpdater.wantName(context),
                    confirm == null ? "Android gave no screen to confirm it" : "");
            return;
        }
        // Success is left without any report here.
        if (status == PackageInstaller.STATUS_SUCCESS) return; // installed

        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.w("RING101", "update: status " + status + " " + msg);
        // The message is appended only when present, e.g. "status 4" alone when there is none.
        AppUpdater.report(context, "install_failed", AppUpdater.wantName(context),
                "status " + status + (msg != null ? ": " + msg : ""));
    }
}
