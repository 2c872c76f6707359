package com.belmefen.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * Shows RING-101 calls in the system's call UI, and places calls from the
 * system dialler on the company number.
 *
 * Every job here is best effort: if the account is not registered, if the
 * system refuses, or anything fails, the job reports that nothing was done
 * and the app carries on without the system call UI.
 */
public class Telecom extends ConnectionService {

    /** The account for RING-101's own calls. */
    static PhoneAccountHandle handle(Context ctx) {
        // This id must stay the same everywhere: registering, unregistering, and the permission
        // checks and calls below all rebuild the handle from it, and another id would name another
        // account.
        return new PhoneAccountHandle(
                new ComponentName(ctx, Telecom.class),
                "ring101");
    }

    /** Whether the system call integration is switched on. */
    static boolean on(Context ctx) {
        // Master switch: every entry point that adds a call or an account checks it first.
        return Ring101Plugin.telecomOn(ctx);
    }

    static TelecomManager tm(Context ctx) {
        return (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
    }

    /** Register the self-managed account with the system. */
    static void register(Context ctx) {
        // Registration failures are dropped silently, and the app then runs without the system
        // call UI.
        if (!on(ctx)) return;
        try {
            tm(ctx).registerPhoneAccount(PhoneAccount.builder(handle(ctx), "RING-101")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                    .build());
        } catch (Exception ignored) {}
    }

    /** Remove the self-managed account. */
    static void unregister(Context ctx) {
        // Not gated by on(), so the account can still be removed after the setting is switched
        // off.
        try { tm(ctx).unregisterPhoneAccount(handle(ctx)); } catch (Exception ignored) {}
    }

    // --- Outgoing: the company number as the phone's dialler -----------------

    static final String OUT = "ring101-dialer";
    /**
     * Id given to an incoming connection whose extras carry no id of their own.
     */
    static final String PUSH = "push";

    /**
     * A second account with id OUT; onCreateOutgoingConnection tells dialler calls apart by this
     * id.
     */
    static PhoneAccountHandle handleOut(Context ctx) {
        return new PhoneAccountHandle(new ComponentName(ctx, Telecom.class), OUT);
    }

    static boolean dialerOn(Context ctx) {
        // Needs both the master switch and the "dialer" setting, which is off until set.
        return on(ctx) && ctx.getSharedPreferences("ring101", Context.MODE_PRIVATE)
                .getBoolean("dialer", false);
    }

    /** Offer RING-101 as a calling account in the system dialler. */
    static void registerOut(Context ctx) {
        if (!dialerOn(ctx)) return;
        try {
            tm(ctx).registerPhoneAccount(PhoneAccount.builder(handleOut(ctx), "RING-101")
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                    .setShortDescription("Calls on your company number")
                    .setIcon(Icon.createWithResource(ctx, R.mipmap.ic_launcher))
                    .setHighlightColor(0xFF4332B8)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .build());
        } catch (Exception e) {
            // Unlike register(), failure here is logged with the exception class, since the user
            // asked for this account.
            Ring101Plugin.diag(ctx, "telecom:dialer account failed",
                    e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    static void unregisterOut(Context ctx) {
        try { tm(ctx).unregisterPhoneAccount(handleOut(ctx)); } catch (Exception ignored) {}
    }

    /**
     * State of the dialler account: "off" when the setting is off or the
     * account is not registered, "enabled" or "disabled" as the system
     * reports it, and "unknown" if the system could not be asked.
     */
    static String outState(Context ctx) {
        // A registered account whose setting is off still reads as "off".
        if (!dialerOn(ctx)) return "off";
        try {
            PhoneAccount a = tm(ctx).getPhoneAccount(handleOut(ctx));
            // Null means the system has no such account, so it is reported like the setting being
            // off.
            if (a == null) return "off";
            return a.isEnabled() ? "enabled" : "disabled";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** Whether any live call came from the system dialler. */
    static boolean managedUp() {
        // Same lock as the static synchronized methods, which guard calls and alias.
        synchronized (Telecom.class) {
            for (Conn c : calls.values()) if (c.managed) return true;
            return false;
        }
    }

    /** Tie the app's id to a call that came through the dialler. */
    static synchronized void adopt(String appId, String sysId) {
        // sysId is the dialler call's own id (such as "sys3"); an unknown one is ignored.
        Conn c = calls.get(sysId);
        if (c == null) return;
        // Once adopted, the 12-second timer in fromDialer leaves the call alone.
        c.adopted = true;
        // From now on the app's id finds the dialler call through resolve().
        alias.put(appId, sysId);
    }

    // --- The call in progress ------------------------------------------------

    /** Live system calls, by RING-101 call id. */
    static final java.util.Map<String, Conn> calls = new java.util.HashMap<>();

    /** Numbers the ids of calls from the system dialler. */
    private static int seq = 0;

    /** A dialler call placed while the app was not running, held until the app takes it up. */
    static String pendingId = null;
    static String pendingNumber = null;
    static long pendingAt = 0;

    /**
     * Other ids that point at a call in calls: repeats of an incoming call
     * under a new id, and dialler calls adopted under the app's id.
     */
    static final java.util.Map<String, String> alias = new java.util.HashMap<>();

    /**
     * Kept so a repeat of the same incoming call under a new id can be folded into it.
     */
    static String lastId = null;       // the last incoming call handed to the system, kept briefly
    static String lastNumber = "";
    static long lastAt = 0;

    /** When an outgoing call was last handed to the system. */
    static long pendingOut = 0;

    /** Follow an id to the call it is really about. */
    static String resolve(String id) {
        // Follows at most four hops, so a loop in alias cannot hang. A chain a→b→c gives c; a
        // longer chain stops at the fourth hop.
        for (int n = 0; n < 4 && alias.containsKey(id); n++) id = alias.get(id);
        return id;
    }

    /**
     * Not synchronized itself; every caller holds the class lock.
     */
    static Conn get(String id) {
        return calls.get(resolve(id));
    }

    /** Hand an incoming call to the system; false if it was not taken. */
    static synchronized boolean incoming(Context ctx, String id, String name, String number, String line) {
        // A repeat of a known id reports true, as if it were taken again.
        if (!on(ctx)) return false;
        // Already known, directly or by alias.
        if (calls.containsKey(id) || alias.containsKey(id)) return true;
        // Null is treated as an empty number, so the comparisons below are safe.
        if (number == null) number = "";
        // An incoming call within 15 seconds of the last one, with no
        // differing number, is the same call under another id.
        if (lastId != null && System.currentTimeMillis() - lastAt < 15_000
                && (number.isEmpty() || lastNumber.isEmpty() || number.equals(lastNumber))) {
            // Example: "555" at t=0, then a new id with no number at t=10 s, is merged. A
            // different number, or any call after 15 s, is a new call.
            alias.put(id, lastId);
            Ring101Plugin.diag(ctx, "telecom:same call", id + " = " + lastId);
            return true;
        }
        try {
            // The system may refuse a self-managed incoming call, for example while another call
            // is up; the app then rings on its own.
            if (!tm(ctx).isIncomingCallPermitted(handle(ctx))) {
                Ring101Plugin.diag(ctx, "telecom:incoming not permitted", id);
                return false;
            }
            // Set before the hand-off, so a repeat arriving while the system is still creating the
            // connection is still merged.
            lastId = id;
            lastNumber = number;
            lastAt = System.currentTimeMillis();
            Bundle extras = who(id, name, number, line);
            // An empty number becomes tel:unknown through addr().
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, addr(number));
            // Asynchronous: the Conn is made later in onCreateIncomingConnection, which reads the
            // id back out of these extras.
            tm(ctx).addNewIncomingCall(handle(ctx), extras);
            Ring101Plugin.diag(ctx, "telecom:addNewIncomingCall", id);
            return true;
        } catch (Exception e) {
            // A failed hand-off must not absorb the next incoming call as a repeat.
            lastId = null;
            Ring101Plugin.diag(ctx, "telecom:incoming failed", e.getMessage());
            return false;
        }
    }

    /** Hand an outgoing call to the system. */
    static synchronized void outgoing(Context ctx, String id, String name, String number, String line) {
        // Only calls is checked, not alias.
        if (!on(ctx) || calls.containsKey(id)) return;
        try {
            if (!tm(ctx).isOutgoingCallPermitted(handle(ctx))) {
                Ring101Plugin.diag(ctx, "telecom:outgoing not permitted", id);
                return;
            }
            Bundle out = new Bundle();
            // Names the self-managed account, so onCreateOutgoingConnection takes the non-dialler
            // path.
            out.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx));
            // RING-101's id and caller details travel with the call.
            out.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, who(id, name, number, line));
            tm(ctx).placeCall(addr(number), out);
            // Opens the 5-second window in any(); cleared once the connection is created or
            // refused.
            pendingOut = System.currentTimeMillis();
        } catch (Exception e) {
            Ring101Plugin.diag(ctx, "telecom:outgoing failed", e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    // Mirror the app's call state into the system call; unknown ids are ignored.
    static synchronized void active(String id) { Conn c = get(id); if (c != null) c.setActive(); }
    static synchronized void held(String id, boolean on) {
        Conn c = get(id);
        if (c == null) return;
        if (on) c.setOnHold(); else c.setActive();
    }
    /** End the call only while it is still ringing. */
    static synchronized void endedIfRinging(String id, String reason) {
        Conn c = get(id);
        if (c == null) return;
        // Checked once, under the lock, so a call answered meanwhile is not cut off.
        if (c.getState() == Connection.STATE_RINGING) ended(id, reason);
    }

    static synchronized void ended(String id, String reason) {
        // Removes the call under its resolved key, every alias pointing at it, and the given id's
        // own alias.
        String key = resolve(id);
        Conn c = calls.remove(key);
        for (java.util.Iterator<String> it =
                alias.values().iterator(); it.hasNext();) {
            if (it.next().equals(key)) it.remove();
        }
        alias.remove(id);
        // Otherwise the next incoming call within 15 s would be merged into a call that has ended.
        if (key.equals(lastId)) lastId = null;
        // With no connection left, only the bookkeeping above is done.
        if (c == null) return;
        // Any other reason, including null, counts as hung up here.
        int code = "missed".equals(reason) ? DisconnectCause.MISSED            // never answered
                : "rejected".equals(reason) ? DisconnectCause.REJECTED         // declined
                : "busy".equals(reason) ? DisconnectCause.BUSY                 // busy
                : "remote".equals(reason) ? DisconnectCause.REMOTE             // the other side hung up
                : "error".equals(reason) ? DisconnectCause.ERROR               // failed
                : DisconnectCause.LOCAL;                                       // hung up here
        // destroy() still runs if the disconnect is refused.
        try { c.setDisconnected(new DisconnectCause(code)); } catch (Exception ignored) {}
        c.destroy();
    }

    /** End every call. */
    static synchronized void endAll() {
        // Keys are copied first, because ended() removes from calls while the loop runs.
        for (String id : calls.keySet().toArray(new String[0])) ended(id, "local");
        // Also drops aliases whose target never got a connection.
        alias.clear();
        lastId = null;
    }

    /** Is there a call that has not ended? */
    static synchronized boolean any() {
        // A call handed to the system in the last 5 seconds counts,
        // even before the system has created its connection.
        return !calls.isEmpty() || System.currentTimeMillis() - pendingOut < 5000;
    }

    // --- Audio route ---------------------------------------------------------

    /** Send the audio of every call to the named route; false if there is no call. */
    static synchronized boolean routeTo(String route) {
        // Route names other than speaker, bluetooth or wired mean the earpiece.
        boolean any = false;
        for (Conn c : calls.values()) {
            // 34+: the phone's typed list; pick the endpoint matching the route.
            java.util.List<android.telecom.CallEndpoint> eps =
                    android.os.Build.VERSION.SDK_INT >= 34 ? c.endpoints : null;
            boolean requested = false;
            if (eps != null) {
                int want = "speaker".equals(route) ? android.telecom.CallEndpoint.TYPE_SPEAKER
                        : "bluetooth".equals(route) ? android.telecom.CallEndpoint.TYPE_BLUETOOTH
                        : "wired".equals(route) ? android.telecom.CallEndpoint.TYPE_WIRED_HEADSET
                        : android.telecom.CallEndpoint.TYPE_EARPIECE;
                for (android.telecom.CallEndpoint ep : eps) {
                    if (ep.getEndpointType() == want) {
                        // Runnable::run runs the callback on whatever thread the system reports
                        // on; errors are only logged, and only once the app context exists.
                        c.requestCallEndpointChange(ep, Runnable::run,
                                new android.os.OutcomeReceiver<Void,
                                android.telecom.CallEndpointException>() {
                            @Override public void onResult(Void v) {}
                            @Override public void onError(android.telecom.CallEndpointException e) {
                                if (Ring101Plugin.appCtx != null)
                                    Ring101Plugin.diag(Ring101Plugin.appCtx, "telecom:route error",
                                            String.valueOf(e.getMessage()));
                            }
                        });
                        // Stops the raw-route fallback below for this call.
                        requested = true;
                        break;
                    }
                }
            }
            // No list, or no matching endpoint in it: fall back to the raw route.
            if (!requested) {
                c.setAudioRoute("speaker".equals(route) ? CallAudioState.ROUTE_SPEAKER
                        : "bluetooth".equals(route) ? CallAudioState.ROUTE_BLUETOOTH
                        : "wired".equals(route) ? CallAudioState.ROUTE_WIRED_HEADSET
                        : CallAudioState.ROUTE_EARPIECE);
            }
            // True means a route was requested for some call, not that the switch succeeded.
            any = true;
        }
        // False only when there is no call at all.
        return any;
    }

    /** Send the audio to the speaker, or back off it. */
    static synchronized void route(boolean speakerOn) {
        for (Conn c : calls.values()) {
            // 34+: pick the endpoint by type; below: raw route.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                java.util.List<android.telecom.CallEndpoint> eps = c.endpoints;
                // From 34, a call with no endpoint list yet is left unchanged; there is no
                // raw-route fallback here, unlike routeTo.
                if (eps == null) continue;
                int want = speakerOn ? android.telecom.CallEndpoint.TYPE_SPEAKER
                        : android.telecom.CallEndpoint.TYPE_EARPIECE;
                for (android.telecom.CallEndpoint ep : eps) {
                    if (ep.getEndpointType() == want) {
                        c.requestCallEndpointChange(ep, Runnable::run,
                                new android.os.OutcomeReceiver<Void,
                                android.telecom.CallEndpointException>() {
                            @Override public void onResult(Void v) {}
                            @Override public void onError(android.telecom.CallEndpointException e) {}
                        });
                        break;
                    }
                }
            } else {
                // Off the speaker, the system picks wired headset or earpiece itself.
                c.setAudioRoute(speakerOn ? CallAudioState.ROUTE_SPEAKER
                        : CallAudioState.ROUTE_WIRED_OR_EARPIECE);
            }
        }
    }

    /**
     * One system call. managed means it came from the system dialler; id is its key in calls.
     */
    static class Conn extends Connection {
        String id;
        boolean managed;
        boolean adopted = false;  // the app has taken up this dialler call
        java.util.List<android.telecom.CallEndpoint> endpoints; // what the phone can speak through (34+)

        Conn(String id, String name, String number, String line, boolean managed) {
            this.id = id;
            this.managed = managed;
            // Dialler calls go through the CALL_PROVIDER account, so only the app's own calls
            // carry the self-managed property.
            if (!managed) {
                // Calls not from the system dialler are self-managed.
                setConnectionProperties(PROPERTY_SELF_MANAGED);
            }
            setAudioModeIsVoip(true);
            // Only dialler calls offer hold in the system UI; every call can be muted.
            setConnectionCapabilities(managed
                    ? CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE
                    : CAPABILITY_MUTE);
            // Name first, then the formatted number, then a fixed text.
            String title = (name != null && !name.isEmpty()) ? name
                    : (number != null && !number.isEmpty()) ? Avatar.pretty(number) : "Unknown caller";
            setCallerDisplayName(title, TelecomManager.PRESENTATION_ALLOWED);
            setAddress(addr(number), TelecomManager.PRESENTATION_ALLOWED);
            // Number and line as the call subject.
            Bundle extras = new Bundle();
            String lineOnly = (line == null || line.isEmpty()) ? "" : line;
            // The number goes into the subject only when the name is the title. Example: name,
            // number and line "Sales" give "<number> · Sales · RING-101"; line alone gives "Sales
            // · RING-101"; nothing gives no subject.
            String shown = (name != null && !name.isEmpty() && number != null && !number.isEmpty())
                    ? Avatar.pretty(number) + (lineOnly.isEmpty() ? "" : " · ") : "";
            shown += lineOnly;
            if (!shown.isEmpty()) extras.putString(TelecomManager.EXTRA_CALL_SUBJECT, shown + " · RING-101");
            setExtras(extras);
        }

        Conn(String id, String name, String number, String line) {
            this(id, name, number, line, false);
        }

        /**
         * Every user action from the system UI reaches the app through this one call.
         */
        private void act(String what) { Ring101Plugin.fromTelecom(what); }

        /** Only logged. */
        @Override public void onShowIncomingCallUi() {
            if (Ring101Plugin.appCtx != null) {
                Ring101Plugin.diag(Ring101Plugin.appCtx, "telecom:onShowIncomingCallUi", id);
            }
        }

        @Override public void onSilence() { Ring101Plugin.silenceRing(); }
        @Override public void onAnswer(int videoState) { onAnswer(); }
        @Override public void onAnswer() { act("answer"); }
        /**
         * The app is told first, then the call is dropped here.
         */
        @Override public void onReject() { act("decline"); finish(DisconnectCause.REJECTED); }
        @Override public void onReject(String rejectMessage) { onReject(); }
        // A ringing call is declined, any other is hung up.
        private String endWord() { return getState() == Connection.STATE_RINGING ? "decline" : "hangup"; }

        @Override public void onDisconnect() {
            if (Ring101Plugin.appCtx != null) {
                Ring101Plugin.diag(Ring101Plugin.appCtx, "telecom:disconnect",
                        id + " | state " + getState() + " | " + endWord());
            }
            // endWord() is read before finish(), because afterwards the call is no longer ringing.
            act(endWord()); finish(DisconnectCause.LOCAL);
        }
        @Override public void onAbort() { act(endWord()); finish(DisconnectCause.CANCELED); }
        @Override public void onPlayDtmfTone(char c) { act("dtmf:" + c); }
        @Override public void onHold() { act("hold"); setOnHold(); }
        @Override public void onUnhold() { act("unhold"); setActive(); }

        @Override public void onMuteStateChanged(boolean muted) {
            // Only for a call that is up.
            if (getState() != Connection.STATE_ACTIVE && getState() != Connection.STATE_HOLDING) return;
            act(muted ? "mute" : "unmute");
        }

        // Route changes below 34; from 34 onCallEndpointChanged reports them.
        @Override public void onCallAudioStateChanged(CallAudioState a) {
            // From 34 the route comes through onCallEndpointChanged, so reporting it here too
            // would report it twice.
            if (android.os.Build.VERSION.SDK_INT >= 34) return;
            int r = a.getRoute();
            String route = r == CallAudioState.ROUTE_SPEAKER ? "speaker"
                    : r == CallAudioState.ROUTE_BLUETOOTH ? "bluetooth"
                    : r == CallAudioState.ROUTE_WIRED_HEADSET ? "wired"
                    : "earpiece";
            Ring101Plugin.routeChanged(route, a.isMuted());
        }

        // From 34, the phone lists audio targets as typed endpoints.
        @Override public void onAvailableCallEndpointsChanged(java.util.List<android.telecom.CallEndpoint> l) {
            // Read by routeTo() and route() to find an endpoint by type.
            endpoints = l;
        }
        @Override public void onCallEndpointChanged(android.telecom.CallEndpoint e) {
            int t = e.getEndpointType();
            String route = t == android.telecom.CallEndpoint.TYPE_SPEAKER ? "speaker"
                    : t == android.telecom.CallEndpoint.TYPE_BLUETOOTH ? "bluetooth"
                    : t == android.telecom.CallEndpoint.TYPE_WIRED_HEADSET ? "wired"
                    : "earpiece";
            // An endpoint carries no mute state, so mute is always reported as off here.
            Ring101Plugin.routeChanged(route, false);
        }

        /**
         * Removes only this call's own id and the aliases pointing at it; the bookkeeping is done
         * under the lock, the disconnect outside it.
         */
        private void finish(int cause) {
            synchronized (Telecom.class) {
                calls.remove(id);
                for (java.util.Iterator<String> it =
                        alias.values().iterator(); it.hasNext();) {
                    if (it.next().equals(id)) it.remove();
                }
                if (id.equals(lastId)) lastId = null;
            }
            try { setDisconnected(new DisconnectCause(cause)); } catch (Exception ignored) {}
            destroy();
        }
    }

    private Connection fromDialer(ConnectionRequest req) {
        Uri addr = req.getAddress();
        // The number is the decoded part after "tel:".
        String number = addr == null ? "" : Uri.decode(addr.getSchemeSpecificPart());
        if (number == null || number.trim().isEmpty()) {
            // A call with no number fails straight away instead of dialling.
            return Connection.createFailedConnection(new DisconnectCause(
                    DisconnectCause.ERROR, "No number", "RING-101 got no number to call.",
                    "ring101-no-number"));
        }
        // Ids run "sys1", "sys2" and on; the prefix keeps them apart from the app's own ids.
        String id = "sys" + (++seq);
        Conn c = new Conn(id, "", number, "", true);
        synchronized (Telecom.class) { calls.put(id, c); }
        // Show it as dialling at once.
        c.setDialing();
        Ring101Plugin.diag(this, "telecom:dialer call", id);
        // A null instance means the app is not running.
        Ring101Plugin instance = Ring101Plugin.instance;
        if (instance != null) {
            instance.fromDialer(id, number);
        } else {
            // The app was not running. Bring it forward and hold the call;
            // when it comes up, it takes the call over.
            synchronized (Telecom.class) {
                pendingId = id; pendingNumber = number;
                pendingAt = System.currentTimeMillis();
            }
            try {
                // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses a
                // running one.
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } catch (Exception e) {
                Ring101Plugin.diag(this, "telecom:dialer call, app not running", String.valueOf(e.getMessage()));
            }
        }
        // End the call if the app has not taken it up within 12 seconds.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            boolean stale;
            synchronized (Telecom.class) {
                // Ends the call only if this very connection is still listed and was not adopted,
                // so a call that already ended or was taken up is left alone.
                stale = calls.get(id) == c && !c.adopted;
            }
            if (stale) {
                Ring101Plugin.diag(this, "telecom:dialer call not taken up", id);
                // ended() takes the lock itself, so it is called after the block above.
                ended(id, "error");
            }
        }, 12000);
        return c;
    }

    /**
     * Nulls become empty strings, so the reader never gets null from these keys.
     */
    private static Bundle who(String id, String name, String number, String line) {
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("name", name == null ? "" : name);
        b.putString("number", number == null ? "" : number);
        b.putString("line", line == null ? "" : line);
        return b;
    }

    /** Our extras wherever the OS parked them. */
    private static Bundle unpack(ConnectionRequest req) {
        // The id may sit at the top level or be nested under the incoming or outgoing extras key;
        // the top level wins.
        Bundle ex = req.getExtras() != null ? req.getExtras() : new Bundle();
        if (!ex.containsKey("id")) {
            Bundle in = ex.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
            Bundle o = ex.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
            if (in != null && in.containsKey("id")) return in;
            if (o != null && o.containsKey("id")) return o;
        }
        return ex;
    }

    /**
     * Empty or null gives tel:unknown, since the address cannot be blank.
     */
    private static Uri addr(String number) {
        return Uri.fromParts(PhoneAccount.SCHEME_TEL,
                (number == null || number.isEmpty()) ? "unknown" : number, null);
    }

    // An incoming call the system accepted: it starts ringing.
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Bundle ex = unpack(request);
        // Without an id in the extras the call is filed under PUSH.
        String id = ex.getString("id", PUSH);
        Conn c = new Conn(id, ex.getString("name", ""),
                ex.getString("number", ""), ex.getString("line", ""));
        // Replaces any call already listed under the same id.
        synchronized (Telecom.class) { calls.put(id, c); }
        c.setRinging();
        Ring101Plugin.diag(this, "telecom:connection", id);
        return c;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        // Calls from the system dialler take their number from the request.
        if (account != null && OUT.equals(account.getId())) return fromDialer(request);
        Bundle ex = unpack(request);
        // Without an id in the extras the call is filed under "out".
        Conn c = new Conn(ex.getString("id", "out"), ex.getString("name", ""),
                ex.getString("number", ""), ex.getString("line", ""));
        // The connection now exists, so the 5-second window in any() closes.
        synchronized (Telecom.class) { calls.put(c.id, c); pendingOut = 0; }
        c.setDialing();
        Ring101Plugin.diag(this, "telecom:outgoing connection", c.id);
        return c;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        Ring101Plugin.diag(this, "telecom:incoming refused", String.valueOf(request.getExtras()));
        Ring101Plugin p = Ring101Plugin.instance;
        // A call the system refused is declined in the app too.
        if (p != null) p.action("decline");
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        // Closes the 5-second window in any(), so the refused call no longer counts as live.
        pendingOut = 0;
        Ring101Plugin.diag(this, "telecom:outgoing refused", String.valueOf(request.getExtras()));
        Ring101Plugin.telecomRefused();
    }
}
