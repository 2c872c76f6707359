/*
 * Routes notification button presses to the matching static handler on Ring101Plugin, logging each
 * press first.
 */
package com.belmefen.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Notification buttons: decline, answer, hang up, swipe away, mute, unmute, call back.
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every press is logged, even a null or unknown action, which matches no branch below and
        // does nothing more.
        String action = intent.getStringExtra("action");
        Ring101Plugin.diag(context, "button:" + action, "");
        if ("decline".equals(action)) Ring101Plugin.declined(context);
        else if ("answer".equals(action)) Ring101Plugin.answered(context);
        else if ("hangup".equals(action)) Ring101Plugin.hungUp(context);
        else if ("swiped".equals(action)) Ring101Plugin.silenceRing();
        else if ("mute".equals(action) || "unmute".equals(action))
            Ring101Plugin.muted(context, "mute".equals(action));
        else if ("callback".equals(action)) {
            // Call back needs a non-empty number; a missing "note" extra becomes 0.
            String to = intent.getStringExtra("number");
            if (to != null && !to.isEmpty())
                Ring101Plugin.callBack(context, to, intent.getIntExtra("note", 0));
        }
    }
}
