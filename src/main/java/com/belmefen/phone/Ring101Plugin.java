/*
 * Bridges the web page and the native call handling for one SIP line, with shared static state
 * that outlives the page. The fields `current`, `early`, `ringing`, `callStart`, `dialled` and
 * `queued` tie the entry points together. Engine events enter through `onEngine`, which forwards
 * them to the page and posts `follow` to the main thread to drive the ring, `Telecom` and
 * `RingService`. Notification buttons, the lock screen and the system call UI all end in
 * `answered`, `declined` or `hungUp`, which act on `current` or record an early choice. The page's
 * plugin methods save the account and settings in one preferences file and hand call work to the
 * engine.
 */
package com.belmefen.phone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.CapConfig;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The hub between the page and the native parts: the page's calls, the engine's events, and
 * the members that pushes, notification buttons, the lock screen, the system call UI and the
 * car call. The static members work with the page closed; the page is told when it runs.
 */
@CapacitorPlugin(name = "Ring101")
public class Ring101Plugin extends Plugin {
    /** The live plugin, set on load and cleared on destroy. */
    static volatile Ring101Plugin instance;
    /** The application context, set by the first entry point that has one. */
    static volatile Context appCtx;
    /** The line and the video flag of the last call push. */
    static volatile String lastVia = "";
    /**
     * Passed to `RingPlayer.start` by `showRing`; reset with `lastVia` when the last call ends or
     * a push is cancelled.
     */
    static volatile boolean lastVideo = false;
    /** A call is ringing. */
    static volatile boolean ringing = false;
    /** When the current call was established; 0 when there is none. */
    static volatile long callStart = 0;

    /** The engine id of the call that buttons and the system call UI act on. */
    static volatile String current;
    /** "answer" or "decline" pressed on a push's ring before its INVITE arrived. */
    static volatile String early;
    /** Numbers of the outgoing calls, by id, for the system call UI. */
    private static final Map<String, String> dialled = new HashMap<>();
    /** A native call waiting for the line to register: {id, number}. */
    private static String[] queued;

    /**
     * Channel ids that `callChannel` creates; rings post to `CALLS`, voicemail, missed-call and
     * plain notices to `NOTICES`.
     */
    static final String CALLS = "calls_v1", MESSAGES = "messages_v2", NOTICES = "notices_v1";
    /**
     * One fixed id, so a new ring replaces the previous ring notification and `stopRing` can
     * cancel it without keeping a reference.
     */
    static final int RING_ID = 102;
    /**
     * Set by the resume and pause callbacks; `inFront` also needs a live instance, so a destroyed
     * plugin never counts as in front.
     */
    private static volatile boolean front = false;
    /**
     * Filled once by `base` and kept for the rest of the process.
     */
    private static String server;

    // ——— helpers for every part ———

    private static Context ctx(Context c) {
        // The first non-null context wins and later arguments are ignored; this returns null only
        // while no entry point has passed one.
        if (appCtx == null && c != null) appCtx = c.getApplicationContext();
        return appCtx;
    }

    static SharedPreferences prefs(Context c) {
        // Every preference key (account, token, ringtone, telecom, dialer) lives in this one
        // private file.
        return c.getSharedPreferences("ring101", Context.MODE_PRIVATE);
    }

    /** A diagnostic line: logged, and a "diag" event for the page when it runs. */
    static void diag(Context c, String what, String detail) {
        ctx(c);
        // With a null or empty detail only `what` is logged, without the separator.
        Log.i("RING101", what + (detail == null || detail.isEmpty() ? "" : " | " + detail));
        JSObject o = new JSObject();
        o.put("what", what); o.put("detail", detail); o.put("at", System.currentTimeMillis());
        // The event is dropped when no plugin is loaded; only the log line remains.
        tell("diag", o);
    }

    /** An event for the page, when it runs. */
    private static void tell(String event, JSObject data) {
        // The volatile field is read once, so the null check and the call use the same plugin.
        Ring101Plugin p = instance;
        if (p != null) p.notifyListeners(event, data);
    }

    private static void tell(String event, String key, Object value) {
        JSObject o = new JSObject(); o.put(key, value); tell(event, o);
    }

    /** An event kept for the page's listener when it has none yet. */
    private void keep(String event, String key, Object value) {
        // With retain set, Capacitor holds the event until a listener registers, so a page that
        // loads later still gets it.
        JSObject o = new JSObject(); o.put(key, value); notifyListeners(event, o, true);
    }

    /** The company server: the Capacitor config's server URL, without a trailing slash. */
    static String base(Context c) {
        ctx(c);
        if (server == null) {
            // Uses `c` directly, so the first call needs a non-null context; a URL ending in
            // "/app//" becomes ".../app", and a missing URL becomes "".
            String u = CapConfig.loadDefault(c.getApplicationContext()).getServerUrl();
            server = u == null ? "" : u.replaceAll("/+$", "");
        }
        return server;
    }

    /**
     * The context argument plays no part; the answer comes only from the static fields.
     */
    static boolean inFront(Context c) { return instance != null && front; }

    /**
     * Off until the page's `settings` call stores the flag.
     */
    static boolean telecomOn(Context c) { return prefs(c).getBoolean("telecom", false); }

    /** The line a call came in on: its name, else the number it was dialled on. */
    static String viaOf(String line, String did) {
        // Line "Sales" gives "Sales"; an empty line with a did gives the prettified number; both
        // empty give "".
        if (line != null && !line.isEmpty()) return line;
        return did == null || did.isEmpty() ? "" : Avatar.pretty(did);
    }

    private static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The channels the call and message notifications post to; each made only when missing. */
    static void callChannel(Context c) {
        ctx(c);
        // Android before API 26 has no channels; the builders' channel ids are then ignored.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = nm(c);
        // Created only when missing, so settings the user changed on an existing channel are kept.
        if (nm.getNotificationChannel(CALLS) == null) {
            NotificationChannel ch = new NotificationChannel(CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
            // RingPlayer rings; the channel itself stays quiet
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(MESSAGES) == null)
            nm.createNotificationChannel(new NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH));
        if (nm.getNotificationChannel(NOTICES) == null)
            nm.createNotificationChannel(new NotificationChannel(NOTICES, "Voicemail and missed calls", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * The request code tells apart the PendingIntents of each button; `FLAG_UPDATE_CURRENT`
     * replaces the extras of an earlier one with the same code. `number` and `note` are added only
     * when a number is given.
     */
    private static PendingIntent button(Context c, int code, String action, String number, int note) {
        Intent i = new Intent(c, CallActionReceiver.class).putExtra("action", action);
        if (number != null) i.putExtra("number", number).putExtra("note", note);
        return PendingIntent.getBroadcast(c, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The request code is the hash of "open:" plus the tag, so each tag gets its own PendingIntent
     * and tapping opens that tag's page.
     */
    private static PendingIntent opener(Context c, String open) {
        Intent i = new Intent(c, MainActivity.class).putExtra("ring101_open", open)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, ("open:" + open).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ——— ringing ———

    /** The incoming-call notification, and the ring. */
    static void showRing(Context c, String who, String number, String said, boolean screen) {
        // From here on the application context is used, so the notification and the player never
        // hold an activity.
        c = ctx(c);
        callChannel(c);
        // Who comes first, then the prettified number, then "Unknown caller"; for example, a null
        // who and "5550001111" give the prettified number.
        String title = who != null && !who.isEmpty() ? who
                : number != null && !number.isEmpty() ? Avatar.pretty(number) : "Unknown caller";
        // A screened call with something said shows "Says: …"; otherwise the line from the last
        // push, if any, is named.
        String text = screen && said != null && !said.isEmpty() ? "Says: " + said
                : lastVia.isEmpty() ? "Incoming call" : "Incoming call on " + lastVia;
        // The full-screen intent and a tap both open `CallLockActivity` with the "show" action.
        Intent lock = new Intent(c, CallLockActivity.class).putExtra("ring101_action", "show")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Codes 31 to 34 are distinct, so the full-screen, answer, decline and swipe intents never
        // overwrite one another.
        PendingIntent full = PendingIntent.getActivity(c, 31, lock,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The delete intent reports "swiped" to `CallActionReceiver` if the notification is
        // removed; Decline is added before Answer, so it is action 0.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CALLS)
                .setSmallIcon(R.drawable.ic_stat_ring)
                .setColor(0xFF4332B8)
                .setLargeIcon(Avatar.forCall(c, who, number, 128))
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setFullScreenIntent(full, true)
                .setContentIntent(full)
                .setDeleteIntent(button(c, 34, "swiped", null, 0))
                .addAction(R.drawable.ic_stat_ring, "Decline", button(c, 33, "decline", null, 0))
                .addAction(R.drawable.ic_stat_ring, "Answer", button(c, 32, "answer", null, 0));
        nm(c).notify(RING_ID, b.build());
        // Set before the player starts; `follow` checks it so an INVITE for a call a push already
        // rang does not ring a second time.
        ringing = true;
        RingPlayer.start(c, lastVideo);
    }

    /** Stops the ring and takes its notification down. */
    private static void stopRing(Context c) {
        // The flag and the sound are cleared even without a context; only the notification cancel
        // needs one.
        ringing = false;
        RingPlayer.stop();
        if (c != null) nm(c).cancel(RING_ID);
    }

    // ——— the engine ———

    /** The saved account, or null when the page never started the line. */
    static SipEngine.Config account(Context c) {
        // With no saved account, parsing the stored value fails, so the catch returns null; any
        // malformed value does the same.
        try {
            JSONObject a = new JSONObject(prefs(c).getString("sip", ""));
            List<String> ice = new ArrayList<>();
            org.json.JSONArray servers = a.optJSONArray("ice");
            // A missing ice array leaves the list empty; entries keep their saved order.
            for (int i = 0; servers != null && i < servers.length(); i++) ice.add(servers.getString(i));
            // Missing fields come through as empty strings, not null.
            return new SipEngine.Config(a.optString("server"), a.optString("domain"), a.optString("user"),
                    a.optString("password"), a.optString("display"), ice);
        } catch (Exception e) { return null; }
    }

    /** The engine, with its events wired to the page and the native parts. */
    static SipEngine engine(Context c) {
        // The handler is set only when none is there, so one already set is never replaced.
        SipEngine e = SipEngine.get(ctx(c));
        if (e.onEvent == null) e.onEvent = Ring101Plugin::onEngine;
        return e;
    }

    /** Wakes the line with the saved account, starting the engine if needed. */
    static void sipWake(Context c) {
        // With no saved account there is nothing to wake, and the engine is not started.
        SipEngine.Config a = account(ctx(c));
        if (a == null) return;
        engine(c).wakeNow(a);
    }

    private static final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

    /** An engine event: to the page, and the native bookkeeping on the main thread, where the
     *  system's call objects live. */
    private static void onEngine(JSObject o) {
        // read on the engine's thread: a call still up after this event, or null
        SipEngine e = SipEngine.peek();
        // Captured before posting, so `follow` judges by the calls as they were at this event, not
        // by the time the main thread runs it.
        String left = e == null || e.calls.isEmpty() ? null : e.calls.keySet().iterator().next();
        // The page gets the event directly from this thread, possibly before `follow` has run.
        main.post(() -> follow(o, left));
        tell("sip", o);
    }

    private static void follow(JSObject o, String left) {
        Context c = appCtx;
        // Missing fields read as "", so an event without an id never matches `current` by
        // accident.
        String ev = o.optString("ev"), id = o.optString("id");
        // Replayed INVITEs neither move `current` nor ring again.
        if ("invite".equals(ev) && !o.optBoolean("replay")) {
            current = id;
            // The early press is used once: it is cleared whether or not this INVITE acts on it.
            String pressed = early;
            early = null;
            // declined on the push's ring before the INVITE came
            if ("decline".equals(pressed)) { declined(c); return; }
            String user = o.optString("user");
            // A phone-book name is preferred over the name the INVITE carries.
            String who = Avatar.contactName(c, user);
            if (who == null) who = o.optString("name");
            // a push rang already: the INVITE is the same call
            if (!ringing && pressed == null) showRing(c, who, user, "", false);
            // The system call UI is told of every new INVITE, early-answered or not.
            Telecom.incoming(c, id, who, user, lastVia);
            if ("answer".equals(pressed)) { stopRing(c); engine(c).answer(id); }
        } else if ("registered".equals(ev) && queued != null) {
            String[] q = queued;
            // Cleared before placing, so a later registration does not place the call twice.
            queued = null;
            engine(c).call(q[0], q[1], new HashMap<>(), null);
        } else if ("held".equals(ev) && o.has("on")) {
            // Held events without "on" are ignored.
            Telecom.held(id, o.optBoolean("on"));
        } else if ("state".equals(ev)) {
            String st = o.optString("state");
            String number;
            // Locked because the page's `sipCall` thread and this main thread both use the map.
            synchronized (dialled) { number = dialled.get(id); }
            // Only calls placed here or by `sipCall` are in `dialled`; early states are skipped.
            // The system call is created only when `Telecom` has no alias for the id.
            if ("Establishing".equals(st) && number != null && !o.optBoolean("early")) {
                current = id;
                if (!Telecom.alias.containsKey(id)) Telecom.outgoing(c, id, "", number, "");
            } else if ("Established".equals(st)) {
                current = id;
                stopRing(c);
                // Kept from the first established call, so a second call or a re-establish does
                // not reset the clock.
                if (callStart == 0) callStart = System.currentTimeMillis();
                Telecom.active(id);
                // Switches `RingService` to the on-a-call card.
                service(c, true);
            } else if ("Terminated".equals(st)) {
                // Only the current call's end moves `current`, to the call still up or to null;
                // other calls ending leave it alone.
                if (id.equals(current)) { stopRing(c); current = left; early = null; }
                synchronized (dialled) { dialled.remove(id); }
                Telecom.ended(id, o.optString("cause"));
                // With no call left, every per-call field, the card, the EQ and picture-in-picture
                // are reset together.
                if (left == null) {
                    callStart = 0;
                    lastVia = ""; lastVideo = false;
                    service(c, false);
                    CallEq.release();
                    Pip.want = false;
                    pipUpdate();
                }
            }
        }
    }

    /** RingService: the "ready for calls" card, or the "on a call" one. */
    private static void service(Context c, boolean call) {
        // A refused foreground start is reported as a diag line instead of being thrown.
        try { ContextCompat.startForegroundService(c, new Intent(c, RingService.class).putExtra("call", call)); }
        catch (Exception e) { diag(c, "service", String.valueOf(e.getMessage())); }
    }

    /** Places a call through the engine; waits for the line to register when it is not up. */
    private static void place(Context c, String id, String number) {
        // Recorded first, so the "Establishing" state can find the number for the system call.
        synchronized (dialled) { dialled.put(id, number); }
        SipEngine e = engine(c);
        // When the line is down, the call takes the single `queued` slot and replaces any earlier
        // one. Waking the line leads to a "registered" event, which places it.
        if (e.ready()) e.call(id, number, new HashMap<>(), null);
        else { queued = new String[] { id, number }; sipWake(c); }
        // The page is told of the dial whether the call went out now or was queued.
        JSObject o = new JSObject(); o.put("action", "dial"); o.put("id", id); o.put("number", number);
        tell("call", o);
    }

    /** Places a call natively when there is an account; false otherwise. */
    static boolean dialNow(String number) {
        // Needs a context from an earlier entry point; before any, native dialling is refused.
        Context c = appCtx;
        if (c == null || number == null || number.isEmpty()) return false;
        SipEngine e = SipEngine.peek();
        // An account is enough if the running engine has one or one is saved.
        if ((e == null || e.config() == null) && account(c) == null) return false;
        // The "app-" prefix plus six random characters keeps these ids apart from the page's own
        // ids.
        place(c, "app-" + SipEngine.rand(6), number);
        return true;
    }

    // ——— call controls from outside the page ———

    private static void acted(String action) {
        // The id is null when there is no current call.
        JSObject o = new JSObject(); o.put("action", action); o.put("id", current); tell("call", o);
    }

    /**
     * Also used for a decline pressed on a push's ring. With no call yet, `early` remembers it,
     * and `Telecom.PUSH` stands in for the id when ending the system's ringing call.
     */
    static void declined(Context c) {
        c = ctx(c);
        stopRing(c);
        String id = current;
        // 603 is the SIP "Decline" status.
        if (id != null) engine(c).reject(id, 603);
        else early = "decline";
        Telecom.ended(id != null ? id : Telecom.PUSH, "rejected");
        acted("decline");
    }

    /**
     * Without a current call the answer is kept in `early` and carried out when the INVITE arrives
     * in `follow`.
     */
    static void answered(Context c) {
        c = ctx(c);
        stopRing(c);
        if (current != null) engine(c).answer(current);
        else early = "answer";
        acted("answer");
    }

    /**
     * A call still waiting in `queued` is dropped here, so the next registration never sends its
     * INVITE.
     */
    static void hungUp(Context c) {
        c = ctx(c);
        stopRing(c);
        if (current != null) engine(c).hangup(current);
        else if (queued != null) { engine(c).hangup(queued[0]); queued = null; }
        acted("hangup");
    }

    /**
     * Only the sound stops; `ringing` and the ring notification stay until the call is answered,
     * declined or ended.
     */
    static void silenceRing() {
        RingPlayer.stop();
        acted("silence");
    }

    /**
     * Picture-in-picture shows the new mute state even when no call is current.
     */
    static void muted(Context c, boolean on) {
        c = ctx(c);
        if (current != null) engine(c).mute(current, on);
        Pip.muted = on;
        pipUpdate();
        acted(on ? "mute" : "unmute");
    }

    /** Picture-in-picture follows Pip's fields; Pip.update passes over a missing activity. */
    private static void pipUpdate() {
        Ring101Plugin p = instance;
        if (p != null) Pip.update(p.getActivity());
    }

    /**
     * A note of 0 means there is no notification to cancel; if `dialNow` refuses, nothing else
     * happens.
     */
    static void callBack(Context c, String to, int note) {
        c = ctx(c);
        if (note != 0) nm(c).cancel(note);
        dialNow(to);
    }

    /** The system call UI's actions. */
    static void fromTelecom(String what) {
        Context c = appCtx;
        if (c == null) return;
        if ("answer".equals(what)) answered(c);
        else if ("decline".equals(what)) declined(c);
        else if ("hangup".equals(what)) hungUp(c);
        else if ("mute".equals(what) || "unmute".equals(what)) muted(c, "mute".equals(what));
        else if (current != null && what.startsWith("dtmf:")) { engine(c).dtmf(current, what.substring(5)); acted(what); }
        else if (current != null && ("hold".equals(what) || "unhold".equals(what))) {
            engine(c).hold(current, "hold".equals(what)); acted(what);
        }
    }

    /**
     * The EQ needs a context; the page is told of the route either way.
     */
    static void routeChanged(String route, boolean muted) {
        if (appCtx != null) CallEq.apply(appCtx, route);
        JSObject o = new JSObject(); o.put("route", route); o.put("muted", muted); tell("route", o);
    }

    static void telecomRefused() { tell("telecom", "refused", true); }

    static void pipChanged(boolean inPip) { tell("pip", "on", inPip); }

    /** The lock screen's and the system's actions. */
    void action(String a) {
        Context c = getContext();
        if ("answer".equals(a)) answered(c);
        else if ("decline".equals(a)) declined(c);
        else {
            if ("show".equals(a)) c.startActivity(new Intent(c, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            keep("action", "action", a);
        }
    }

    /** A call from the system dialler: placed through the engine and tied to the system's call. */
    void fromDialer(String id, String number) {
        // The app's own id is tied to the system's call before placing, so the link is there when
        // the engine's first events arrive.
        String appId = "dial-" + SipEngine.rand(6);
        Telecom.adopt(appId, id);
        place(getContext(), appId, number);
    }

    // ——— pushes and notices ———

    static void pushArrived(Context c, JSObject data) { ctx(c); tell("push", data); }

    /**
     * A cancelled push means the call was missed; the system's call is ended only if it is still
     * ringing.
     */
    static void pushCancel(Context c, JSObject data) {
        c = ctx(c);
        stopRing(c);
        lastVia = ""; lastVideo = false;
        Telecom.endedIfRinging(current != null ? current : Telecom.PUSH, "missed");
        tell("push", data);
    }

    /** The push token: saved, so the page gets it when it comes up. */
    static void tokenChanged(Context c, String t) {
        // Saved before the page is told, so `load` can hand the token to a page that starts later.
        prefs(ctx(c)).edit().putString("token", t).apply();
        Ring101Plugin p = instance;
        if (p != null) p.keep("token", "token", t);
    }

    /**
     * The same tag always gives the same id, so a repost replaces the old notice and `seen` can
     * cancel it.
     */
    static int noticeId(String tag) { return ("n:" + tag).hashCode(); }

    /** Another device has read these: their notifications go. */
    static void seen(Context c, String tags) {
        c = ctx(c);
        // Tags are comma-separated; "a, ,b" clears "a" and "b" and skips the blank.
        for (String t : tags.split(",")) {
            t = t.trim();
            if (t.isEmpty()) continue;
            MsgNotify.clear(c, t);
            nm(c).cancel(noticeId(t));
        }
    }

    /** A voicemail or missed-call notice, with its actions. */
    static void kindNotice(Context c, String kind, String title, String body, String tag, String number, String ref) {
        c = ctx(c);
        callChannel(c);
        // The id is both the notification id and the request code; Done uses id + 1 so it gets its
        // own PendingIntent.
        int id = noticeId(tag);
        boolean vm = "voicemail".equals(kind);
        NotificationCompat.Builder b = notice(c, vm ? R.drawable.ic_stat_vm : R.drawable.ic_stat_ring, title, body, tag);
        if (vm) {
            b.addAction(R.drawable.ic_stat_vm, "Heard", PendingIntent.getService(c, id,
                    new Intent(c, MsgActionService.class).setAction(MsgActionService.HEARD)
                            .putExtra("ref", ref).putExtra("note", id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            // `number` must not be null here; an empty one simply leaves out Call back.
            if (!number.isEmpty()) b.addAction(R.drawable.ic_stat_ring, "Call back", button(c, id, "callback", number, id));
            b.addAction(R.drawable.ic_stat_ring, "Done", PendingIntent.getService(c, id + 1,
                    new Intent(c, MsgActionService.class).setAction(MsgActionService.DONE)
                            .putExtra("number", number).putExtra("note", id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        nm(c).notify(id, b.build());
    }

    /** A plain notice. */
    static void plain(Context c, String title, String body, String tag) {
        c = ctx(c);
        callChannel(c);
        nm(c).notify(noticeId(tag), notice(c, R.drawable.ic_stat_msg, title, body, tag).build());
    }

    private static NotificationCompat.Builder notice(Context c, int icon, String title, String body, String tag) {
        // Tapping auto-cancels the notice and opens `MainActivity` with the tag as "ring101_open".
        return new NotificationCompat.Builder(c, NOTICES)
                .setSmallIcon(icon)
                .setColor(0xFF4332B8)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(opener(c, tag));
    }

    // ——— the plugin's life ———

    @Override
    public void load() {
        // Set first, so events raised while loading already reach this plugin.
        instance = this;
        Context c = ctx(getContext());
        // The card matches whether a call was already up before the plugin loaded.
        service(c, callStart > 0);
        Telecom.register(c);
        Telecom.registerOut(c);
        // a dialler call placed while the app was closed
        String held, number;
        // Reading and clearing the pending dialler call under one lock stops it from being taken
        // up twice.
        synchronized (Telecom.class) {
            // taken up only while Telecom still holds it: it ends the call after 12 s
            held = Telecom.calls.containsKey(Telecom.pendingId) ? Telecom.pendingId : null;
            number = Telecom.pendingNumber;
            Telecom.pendingId = null; Telecom.pendingNumber = null;
        }
        if (held != null) fromDialer(held, number);
        // The saved token is replayed as a retained event for the page's listener.
        String t = prefs(c).getString("token", null);
        if (t != null) keep("token", "token", t);
        // The intent that launched the activity is handled like a new one.
        if (getActivity() != null) intent(getActivity().getIntent());
    }

    @Override protected void handleOnResume() { front = true; }
    @Override protected void handleOnPause() { front = false; }
    @Override protected void handleOnNewIntent(Intent i) { intent(i); }
    /**
     * A newer plugin that already loaded is not cleared by an older one's destroy.
     */
    @Override protected void handleOnDestroy() { if (instance == this) { instance = null; front = false; } }

    /** What an intent that reaches MainActivity asks for. */
    private void intent(Intent i) {
        // The extras are removed after reading, so handling the same Intent object again does not
        // repeat the action.
        if (i == null) return;
        String open = i.getStringExtra("ring101_open");
        if (open != null) keep("open", "open", open);
        String act = i.getStringExtra("ring101_action");
        if (act != null) action(act);
        i.removeExtra("ring101_open");
        i.removeExtra("ring101_action");
        // a contact's "Call with RING-101" row
        if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
            String n = PhoneBook.numberOf(getContext(), i.getData());
            if (n != null) dialNow(n);
            // The action is cleared for the same reason, so the contact row dials only once.
            i.setAction(null);
        }
    }

    /** Back: the page's, or the task moves to the back when the page does not listen. */
    void back() {
        // Uses `getActivity` without a check, so this is only for when the activity exists.
        if (hasListeners("back")) notifyListeners("back", new JSObject());
        else getActivity().moveTaskToBack(true);
    }

    // ——— the page's calls ———

    private SipEngine sip() { return engine(getContext()); }

    @PluginMethod
    public void sipStart(PluginCall call) {
        // The account is rebuilt from the call with "" for missing fields, then compared as text
        // with the saved one.
        JSArray ice = call.getArray("ice", new JSArray());
        JSObject a = new JSObject();
        for (String k : new String[] { "server", "domain", "user", "password", "display" })
            a.put(k, call.getString(k, ""));
        a.put("ice", ice);
        SharedPreferences saved = prefs(getContext());
        // Also true on the very first start, when nothing is saved yet.
        boolean other = !a.toString().equals(saved.getString("sip", ""));
        saved.edit().putString("sip", a.toString()).apply();
        SipEngine e = sip();
        // Checked before `start`, so a reconnect is only for a line that was already up.
        boolean running = e.config() != null;
        // Starts with the account just saved, read back through `account`.
        e.start(account(getContext()));
        // a running line keeps its socket: the new account registers on a fresh one
        if (running && other) e.reconnect();
        call.resolve();
    }

    @PluginMethod
    public void sipStop(PluginCall call) { sip().stop(); Telecom.endAll(); call.resolve(); }

    @PluginMethod
    public void sipRegister(PluginCall call) { sip().register(); call.resolve(); }

    @PluginMethod
    public void sipReconnect(PluginCall call) { sip().reconnect(); call.resolve(); }

    @PluginMethod
    public void sipWake(PluginCall call) { sip().wake(); call.resolve(); }

    @PluginMethod
    public void sipReplay(PluginCall call) { sip().replay(); call.resolve(); }

    @PluginMethod
    public void sipMove(PluginCall call) { sip().moveNow(call.getString("why", "page")); call.resolve(); }

    @PluginMethod
    public void sipCall(PluginCall call) {
        // `id` may be null; the number defaults to "".
        String id = call.getString("id"), number = call.getString("number", "");
        Map<String, String> headers = new HashMap<>();
        JSObject h = call.getObject("headers", new JSObject());
        for (Iterator<String> k = h.keys(); k.hasNext();) { String n = k.next(); headers.put(n, h.optString(n)); }
        // Recorded so the engine's state events create the system call for this number.
        synchronized (dialled) { dialled.put(id, number); }
        sip().call(id, number, headers, call.getString("replaces"));
        call.resolve();
    }

    @PluginMethod
    public void sipAnswer(PluginCall call) { stopRing(getContext()); sip().answer(call.getString("id")); call.resolve(); }

    @PluginMethod
    public void sipReject(PluginCall call) {
        stopRing(getContext());
        // Rejects with 603 unless the page gives another code.
        sip().reject(call.getString("id"), call.getInt("code", 603));
        call.resolve();
    }

    @PluginMethod
    public void sipHangup(PluginCall call) { sip().hangup(call.getString("id")); call.resolve(); }

    @PluginMethod
    public void sipHold(PluginCall call) { sip().hold(call.getString("id"), call.getBoolean("on", true)); call.resolve(); }

    @PluginMethod
    public void sipMute(PluginCall call) {
        boolean on = call.getBoolean("on", true);
        // Picture-in-picture follows the page's mute as it does the native one.
        sip().mute(call.getString("id"), on);
        Pip.muted = on;
        Pip.update(getActivity());
        call.resolve();
    }

    @PluginMethod
    public void sipDtmf(PluginCall call) { sip().dtmf(call.getString("id"), call.getString("tones", "")); call.resolve(); }

    @PluginMethod
    public void sipBitrate(PluginCall call) { sip().bitrate(call.getString("id"), call.getInt("kbps", 0)); call.resolve(); }

    @PluginMethod
    public void sipRefer(PluginCall call) {
        sip().refer(call.getString("id"), call.getString("number", ""), call.getString("replaces"));
        call.resolve();
    }

    @PluginMethod
    public void sipStats(PluginCall call) {
        // Resolved later, from the engine's stats callback.
        sip().stats(call.getString("id"), s -> {
            JSObject o = new JSObject();
            for (Map.Entry<String, Object> e : s.entrySet()) o.put(e.getKey(), e.getValue());
            call.resolve(o);
        });
    }

    @PluginMethod
    public void route(PluginCall call) {
        // With no route given the earpiece is chosen; "ok" is what `Telecom.routeTo` returns.
        JSObject o = new JSObject(); o.put("ok", Telecom.routeTo(call.getString("route", "earpiece"))); call.resolve(o);
    }

    @PluginMethod
    public void pip(PluginCall call) {
        // Options left out keep `Pip`'s current values.
        Pip.want = call.getBoolean("want", Pip.want);
        Pip.muted = call.getBoolean("muted", Pip.muted);
        Pip.video = call.getBoolean("video", Pip.video);
        Pip.update(getActivity());
        call.resolve();
    }

    @PluginMethod
    public void fullScreen(PluginCall call) {
        boolean on = call.getBoolean("on", false);
        // Run on the UI thread; the call resolves only after the switch is made.
        getActivity().runOnUiThread(() -> { ((MainActivity) getActivity()).fullScreen(on); call.resolve(); });
    }

    @PluginMethod
    public void settings(PluginCall call) {
        Context c = getContext();
        SharedPreferences.Editor ed = prefs(c).edit();
        if (call.hasOption("ringtone")) ed.putString("ringtone", call.getString("ringtone"));
        if (call.hasOption("ringtoneVideo")) ed.putString("ringtone_video", call.getString("ringtoneVideo"));
        if (call.hasOption("telecom")) ed.putBoolean("telecom", call.getBoolean("telecom", false));
        if (call.hasOption("dialer")) ed.putBoolean("dialer", call.getBoolean("dialer", false));
        // `commit` writes at once, so `telecomOn` and `Telecom.dialerOn` below read the new
        // values.
        ed.commit();
        // A side left out keeps its stored setting.
        if (call.hasOption("eqEarpiece") || call.hasOption("eqSpeaker"))
            CallEq.set(c, call.getBoolean("eqEarpiece", CallEq.on(c, "eq_ear")), call.getBoolean("eqSpeaker", CallEq.on(c, "eq_spk")));
        if (call.hasOption("replies")) {
            // Any failure reading the list leaves `MsgNotify.choices` null.
            try { MsgNotify.choices = call.getArray("replies").toList().toArray(new String[0]); }
            catch (Exception e) { MsgNotify.choices = null; }
        }
        // Registration is redone only when one of the two flags was sent.
        if (call.hasOption("telecom") || call.hasOption("dialer")) {
            if (telecomOn(c)) Telecom.register(c); else Telecom.unregister(c);
            if (Telecom.dialerOn(c)) Telecom.registerOut(c); else Telecom.unregisterOut(c);
        }
        JSObject o = new JSObject(); o.put("dialer", Telecom.outState(c)); call.resolve(o);
    }

    private String cookie() {
        // Cookies for the server URL; any failure gives null.
        try { return CookieManager.getInstance().getCookie(base(getContext())); } catch (Exception e) { return null; }
    }

    @PluginMethod
    public void phonebook(PluginCall call) {
        Context c = getContext();
        if (call.hasOption("on")) PhoneBook.setOn(c, call.getBoolean("on", true));
        String ck = cookie();
        boolean force = call.getBoolean("force", false);
        // The sync runs off the plugin thread and resolves or rejects from there.
        new Thread(() -> {
            try { call.resolve(JSObject.fromJSONObject(PhoneBook.sync(c, base(c), ck, force))); }
            catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
        }).start();
    }

    @PluginMethod
    public void pictures(PluginCall call) {
        Context c = getContext();
        JSObject pics = call.getObject("pics", new JSObject());
        Map<String, String> m = new HashMap<>();
        for (Iterator<String> k = pics.keys(); k.hasNext();) { String n = k.next(); m.put(n, pics.optString(n)); }
        String ck = cookie();
        // Pictures are stored on a background thread; the call resolves when they are done.
        new Thread(() -> { Avatar.keep(c, m, base(c), ck); call.resolve(); }).start();
    }

    @PluginMethod
    public void mobileData(PluginCall call) {
        Context c = getContext();
        String op = call.getString("op", "");
        // Timeout in milliseconds, 10 seconds by default.
        int timeout = call.getInt("timeout", 10000);
        // Every op resolves through this, with the current addresses attached.
        MobileData.Done done = (ok, msg) -> {
            JSObject o = new JSObject();
            o.put("ok", ok); o.put("msg", msg); o.put("addresses", MobileData.addresses(c));
            call.resolve(o);
        };
        // A later loss of the mobile network is reported as a "mobileData" event, after "on" has
        // resolved.
        if ("on".equals(op)) MobileData.on(c, timeout, done, msg -> tell("mobileData", "lost", msg));
        else if ("ready".equals(op)) MobileData.ready(c, true, timeout, done);
        else if ("off".equals(op)) done.done(MobileData.off(c), "");
        else if ("unready".equals(op)) { MobileData.unready(c); done.done(true, ""); }
        else call.reject("unknown op " + op);
    }

    /**
     * Resolves at once and does not wait for the check's outcome.
     */
    @PluginMethod
    public void checkUpdate(PluginCall call) { AppUpdater.check(getContext(), true); call.resolve(); }
}
