package com.belmefen.phone;

import android.content.Intent;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Native push receiver — rings even when the app (and the webview) is not
 * running.  Handles the data message types "call", "cancel", "seen" and "msg".
 */
public class RingPush extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        JSObject data = new JSObject();
        for (Map.Entry<String, String> e : d.entrySet()) data.put(e.getKey(), e.getValue());
        // A missing or unknown type matches no branch and the message is ignored.
        String type = d.get("type");
        if ("call".equals(type)) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ring101:push");
            // The lock has no explicit release; its timeout drops it after 30 seconds.
            wl.acquire(30_000); // keeps the CPU awake for up to 30 seconds while ringing

            // the foreground service keeps the process alive while the call rings
            try { ContextCompat.startForegroundService(this, new Intent(this, RingService.class)); }
            catch (Exception ignored) {}
            // the line / number this call came in on
            Ring101Plugin.lastVia = Ring101Plugin.viaOf(nz(d.get("line")), nz(d.get("did")));
            // a contact's name beats the name sent with the push
            String who = Avatar.contactName(this, nz(d.get("number")));
            // Falls back to the pushed name, or to "" when the push has none.
            if (who == null) who = nz(d.get("name"));
            // a video call has a "v:" call id and the video flag set
            Ring101Plugin.lastVideo = nz(d.get("call")).startsWith("v:") && "true".equals(d.get("video"));
            Ring101Plugin.showRing(this, who, nz(d.get("number")), nz(d.get("said")),
                "1".equals(d.get("screen")));
            Telecom.incoming(this, Telecom.PUSH, who, nz(d.get("number")),
                Ring101Plugin.viaOf(nz(d.get("line")), nz(d.get("did"))));
            Ring101Plugin.sipWake(this);
            Ring101Plugin.pushArrived(this, data);
        } else if ("cancel".equals(type)) {
            Ring101Plugin.pushCancel(this, data);
        } else if ("seen".equals(type)) {
            // another device has read these; clear their notifications here
            Ring101Plugin.seen(this, nz(d.get("tags")));
        } else if ("msg".equals(type)) {
            Ring101Plugin.callChannel(this);
            String msgKind = nz(d.get("kind"));
            // A missing or empty tag falls back to "msg".
            String msgTag = nz(d.get("tag")); if (msgTag.isEmpty()) msgTag = "msg";
            // This check must come before the notification branch. While the app is in front,
            // these three kinds show nothing here.
            if (("sms".equals(msgKind) || "direct".equals(msgKind) || "group".equals(msgKind))
                    && Ring101Plugin.inFront(this)) {
                // the app is open and shows the message itself: no notification
            } else if ("sms".equals(msgKind) || "direct".equals(msgKind) || "group".equals(msgKind)) {
                String from = nz(d.get("sender"));
                String fromKey = nz(d.get("conv"));
                if ("sms".equals(msgKind)) {
                    String sname = Avatar.contactName(this, nz(d.get("number")));
                    // For SMS, a matching contact name replaces both the sender and the
                    // conversation key, so notifications from one contact share a key.
                    if (sname != null) { fromKey = sname; from = sname; }
                }
                // Group is on only for "1"; reply stays allowed unless canReply is exactly "0", so
                // a missing key still allows a reply.
                MsgNotify.show(this, msgTag, from, nz(d.get("body")), fromKey, msgKind,
                    "1".equals(d.get("group")), !"0".equals(d.get("canReply")),
                    nz(d.get("image")), nz(d.get("ref")), true);
            } else if ("voicemail".equals(msgKind) || "missed".equals(msgKind)) {
                Ring101Plugin.kindNotice(this, msgKind, nz(d.get("title")), nz(d.get("body")),
                    msgTag, nz(d.get("number")), nz(d.get("ref")));
            } else {
                Ring101Plugin.plain(this, nz(d.get("title")), nz(d.get("body")), msgTag);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Ring101Plugin.tokenChanged(this, token);
    }

    /**
     * Missing keys read as "", so the calls above never receive null.
     */
    private static String nz(String s) { return s == null ? "" : s; }
}
