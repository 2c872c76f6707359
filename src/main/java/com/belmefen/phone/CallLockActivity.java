package com.belmefen.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Notification press from the lock screen: resolves the action, hands it to the running
// plugin (or to MainActivity when the app isn't running), opens MainActivity and finishes
// without drawing anything.
public class CallLockActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String action = getIntent() == null ? null : getIntent().getStringExtra("ring101_action");
        // Only show, answer and transfer pass through; anything else becomes show.
        if (action == null || !action.matches("show|answer|transfer")) action = "show";
        Ring101Plugin plugin = Ring101Plugin.instance;
        Intent open = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (plugin != null) {   // app already running: act directly
            Ring101Plugin.diag(this, "notification:" + action, "lock screen");
            plugin.action(action);
        } else open.putExtra("ring101_action", action);
        // SINGLE_TOP reuses an existing MainActivity. A failed start is ignored, and this activity
        // still finishes.
        try { startActivity(open); } catch (Exception ignored) {}
        finish();
        // No transition animation, so nothing flashes on screen.
        overridePendingTransition(0, 0);
    }
}
