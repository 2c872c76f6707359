/*
 * Runs notification actions for voicemail, missed calls and chats as one POST each to the app's
 * server on a background thread, so the app never opens. onStartCommand sends voicemail-heard and
 * missed-call-done down one path that cancels the notification whose id came in "note", but only
 * when post reports success. Every other action needs a "chat" extra: a reply sends the typed
 * text, a like posts a reaction and then marks the chat read, and anything else only marks it
 * read. post returns null on success or a short error string, which is passed to MsgNotify. Every
 * path ends with stopSelf for its own start id.
 */
package com.belmefen.phone;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.CookieManager;

import androidx.core.app.RemoteInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Notification actions (reply, like, read, voicemail heard, missed call
 *  done) performed in the background without opening the app. */
public class MsgActionService extends Service {
    static final String REPLY = "com.belmefen.phone.MSG_REPLY";
    static final String LIKE = "com.belmefen.phone.MSG_LIKE";
    static final String READ = "com.belmefen.phone.MSG_READ";
    static final String HEARD = "com.belmefen.phone.VM_HEARD";
    static final String DONE = "com.belmefen.phone.MISSED_DONE";

    @Override public int onStartCommand(Intent in, int flags, int startId) {
        String action = in == null ? null : in.getAction();
        // These two actions carry no "chat" extra, so they must be handled before the chat check.
        // A missing ref or number leaves msg as "nothing to do", and the notification stays.
        if (HEARD.equals(action) || DONE.equals(action)) {
            String ref = in.getStringExtra("ref");
            String number = in.getStringExtra("number");
            int cancel = in.getIntExtra("note", 0);
            new Thread(() -> {
                try {
                    String msg = "nothing to do";
                    if (HEARD.equals(action) && ref != null && !ref.isEmpty())
                        msg = post(this, "/v1/app/voicemails/" + ref + "/heard", "{}");
                    else if (DONE.equals(action) && number != null && !number.isEmpty())
                        msg = post(this, "/v1/app/missed/handled",
                                new JSONObject().put("number", number).toString());
                    // An id of 0 means the intent had no "note" extra, since 0 is the default read
                    // above.
                    if (msg == null && cancel != 0)
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(cancel);
                } catch (Exception ignored) {
                    // The notification stays in place on failure.
                } finally { stopSelf(startId); }
            }).start();
            // If the process is killed during the request, the action is not redelivered.
            return START_NOT_STICKY;
        }
        String chat = in == null ? null : in.getStringExtra("chat");
        if (chat == null) { stopSelf(startId); return START_NOT_STICKY; }
        String body = null;
        // The reply text arrives through RemoteInput under MsgNotify.KEY_REPLY. Missing or blank
        // text is dropped without any request.
        if (REPLY.equals(in.getAction())) {
            Bundle remote = RemoteInput.getResultsFromIntent(in);
            CharSequence typed = remote == null ? null : remote.getCharSequence(MsgNotify.KEY_REPLY);
            body = typed == null ? "" : typed.toString().trim();
            if (body.isEmpty()) { stopSelf(startId); return START_NOT_STICKY; }
        }
        // ref is read only for a like. A like without a "ref" extra leaves both ref and body null,
        // so it falls through to marking the chat read. An empty ref is reported as "no message".
        String ref = LIKE.equals(in.getAction()) ? in.getStringExtra("ref") : null;
        final String bodyCopy = body;
        new Thread(() -> {
            try {
                if (ref != null) {
                    String msg = ref.isEmpty() ? "no message" : post(this,
                        "/v1/app/chats/" + chat + "/messages/" + ref + "/react",
                        new JSONObject().put("emoji", "\uD83D\uDC4D").toString());
                    // A successful like also marks the chat read and clears its notification.
                    if (msg == null) {
                        // The result of this read request is not checked; the notification is
                        // cleared either way.
                        post(this, "/v1/app/chats/" + chat + "/read", "{}");
                        MsgNotify.clear(this, chat);
                    } else MsgNotify.failed(this, chat, msg);
                } else if (bodyCopy != null) {
                    String msg = post(this, "/v1/app/chats/" + chat + "/messages",
                        new JSONObject().put("body", bodyCopy).toString());
                    if (msg == null) MsgNotify.mine(this, chat, bodyCopy);
                    else MsgNotify.failed(this, chat, msg);
                } else {
                    // Mark the chat read and clear its notification.
                    post(this, "/v1/app/chats/" + chat + "/read", "{}");
                    MsgNotify.clear(this, chat);
                }
            } catch (Exception e) {
                // Report the failure on the chat's notification.
                MsgNotify.failed(this, chat, "no connection");
            } finally {
                // stopSelf with a start id stops the service only if no later start has arrived,
                // so a second action still in flight keeps running.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /** POSTs JSON with the web view's cookie. Returns null on success, otherwise
     *  the server's error message or "error <code>". */
    static String post(Context ctx, String path, String body) throws Exception {
        String base = Ring101Plugin.base(ctx);
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Sends the web view's cookie for the same base URL, so the request uses the session
        // signed into the app's web view.
        String cookie = CookieManager.getInstance().getCookie(base);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        if (code >= 200 && code < 300) { c.disconnect(); return null; }
        // A 401 returns a fixed message without reading the error body.
        if (code == 401) return "signed out of RING-101";
        try (InputStream err = c.getErrorStream()) {
            if (err == null) return "error " + code;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = err.read(b)) > 0) buf.write(b, 0, n);
            // The error body is read as JSON and its "error" field is used. A 500 with
            // {"error":"chat closed"} gives "chat closed", while a non-JSON body throws and gives
            // "error 500".
            String msg = new JSONObject(buf.toString("UTF-8")).optString("error", "");
            return msg.isEmpty() ? "error " + code : msg;
        } catch (Exception e) { return "error " + code; }
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
