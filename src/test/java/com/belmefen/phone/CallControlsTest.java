/*
 * Robolectric tests that drive `Ring101Plugin` from outside the page, against the inherited page
 * and test server. A test triggers a call path through the ring notification's PendingIntents,
 * `CallLockActivity`, a `Telecom` connection's callbacks, a notice's button or `routeChanged`. It
 * then checks what the server received (INVITE, CANCEL, final status codes) and the events and
 * state the page and the plugin end up with. `telecom` turns on system call integration and lets
 * the shadow `TelecomManager` accept calls; `dial` builds a system dialler call on the app's
 * account.
 */
package com.belmefen.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

/** Calls from outside the page: the ring notification's buttons, the lock screen, the
 *  system call UI and dialler, the audio route. */
public class CallControlsTest extends LineTest {
    Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Finds the ring by its fixed id; null once `stopRing` has taken it down.
     */
    Notification ring() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications())
            if (n.getId() == Ring101Plugin.RING_ID) return n.getNotification();
        return null;
    }

    /**
     * The settings go through the page as in the app; the shadow `TelecomManager` is then made to
     * allow every call request and outgoing call.
     */
    void telecom(String settings) {
        page.call("settings", settings);
        ShadowTelecomManager tm = shadowOf((TelecomManager) app().getSystemService(Context.TELECOM_SERVICE));
        tm.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        tm.setIsOutgoingCallPermitted(true);
    }

    @Test
    public void anIncomingCallRingsAndTheAnswerButtonEstablishesIt() throws Exception {
        registered();
        String id = incoming();
        Notification n = ring();
        // The title is the caller name the incoming call carries.
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Decline", n.actions[0].title.toString());
        assertEquals("Answer", n.actions[1].title.toString());
        assertNotNull(n.fullScreenIntent);
        // The ring's vibration is how the test sees `RingPlayer` running.
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());

        // Answer is action 1 because Decline is added first; sending it goes through
        // `CallActionReceiver`.
        n.actions[1].actionIntent.send();
        state(id, "Established");
        assertNull(ring());
        assertFalse(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        // 200 is the final response the server gets once the call is answered.
        Page.await(() -> server.finals.containsValue(200), 5000);
    }

    @Test
    public void declineFromTheLockScreenAndFromTheSystemCallUiRejectIt() throws Exception {
        registered();
        String first = incoming();
        // Decline is action 0; it rejects with 603, seen as "rejected" in the Terminated state.
        ring().actions[0].actionIntent.send();
        assertEquals("rejected", state(first, "Terminated").optString("cause"));
        Page.await(() -> server.finals.containsValue(603), 5000);

        // With telecom on, the second call gets a system call whose `onReject` is the system UI's
        // decline.
        telecom("{\"telecom\":true}");
        String second = incoming();
        Page.await(() -> Telecom.get(second) != null, 5000);
        Telecom.get(second).onReject();
        assertEquals("rejected", state(second, "Terminated").optString("cause"));
        // Two 603 finals: one from each decline path.
        Page.await(() -> java.util.Collections.frequency(server.finals.values(), 603) == 2, 5000);
    }

    @Test
    public void theLockScreenAnswersAndShows() throws Exception {
        registered();
        String id = incoming();
        // The lock screen started with "answer" must establish the call just as the notification
        // button does.
        Robolectric.buildActivity(CallLockActivity.class,
                new Intent(app(), CallLockActivity.class).putExtra("ring101_action", "answer")).create();
        state(id, "Established");
    }

    @Test
    public void aCallBackButtonDials() throws Exception {
        registered();
        // A missed call with a number gets "Call back" as its first action.
        Ring101Plugin.kindNotice(app(), "missed", "Missed call", "Bob called", "missed-1", "5550001111", "r1");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(Ring101Plugin.noticeId("missed-1"));
        assertEquals("Call back", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        // The button's broadcast reaches `callBack`, which dials and cancels the notice it came
        // from.
        Page.await(() -> !server.received("INVITE sip:5550001111@").isEmpty(), 10_000);
        assertNull(shadowOf(nm).getNotification(Ring101Plugin.noticeId("missed-1")));
    }

    /** A call the system dialler places on the app's account. */
    Connection dial(String number) {
        // Calls the connection service the way the system dialler would, on the app's outgoing
        // handle.
        Telecom service = Robolectric.setupService(Telecom.class);
        return service.onCreateOutgoingConnection(Telecom.handleOut(app()),
                new ConnectionRequest(Telecom.handleOut(app()), Uri.fromParts("tel", number, null), new Bundle()));
    }

    @Test
    public void aDiallerCallIsPlacedThroughTheEngineAndAdopted() throws Exception {
        registered();
        telecom("{\"telecom\":true,\"dialer\":true}");
        Connection c = dial("3000");
        Page.await(() -> c.getState() == Connection.STATE_ACTIVE, 10_000);
        // The system's connection is tied to the engine's call and becomes active when it is
        // answered.
        assertTrue(((Telecom.Conn) c).adopted);
        assertEquals(1, server.received("INVITE sip:3000@").size());
    }

    @Test
    public void aDiallerCallHungUpWhileItRingsIsCancelled() throws Exception {
        registered();
        telecom("{\"telecom\":true,\"dialer\":true}");
        // A number the server never answers, so the call stays ringing.
        Connection c = dial(company.CompanyServer.NO_ANSWER);
        String id = event("state", "state", "Establishing").optString("id");
        // hung up while it rings: the INVITE is out (it goes once the offer is made)
        Page.await(() -> server.received("INVITE sip:" + company.CompanyServer.NO_ANSWER + "@").size() == 1, 5000);
        c.onDisconnect();
        Page.await(() -> server.received("CANCEL").size() == 1, 5000);
        // The time is taken once the CANCEL is seen, to check that the end follows quickly.
        long sent = System.currentTimeMillis();
        // the 487 ends it at once, and the CANCEL's 200 OK is not the INVITE's answer
        assertEquals("local", state(id, "Terminated").optString("cause"));
        assertTrue(System.currentTimeMillis() - sent < 2000);
        // No state event may take the CANCEL's 200 for an answer.
        for (JSObject o : page.events("sip")) assertNotEquals("Established", o.optString("state"));
    }

    @Test
    public void aDiallerCallHungUpWhileTheLineIsDownNeverGoesOut() throws Exception {
        registered();
        // The line is restarted so it fails to register, so the dialled call waits in the queue.
        start("wrong");
        event("regfail", null, null);
        telecom("{\"telecom\":true,\"dialer\":true}");
        page.listen("call");
        Connection c = dial("4711");
        // The first "call" event is the dial from `place`, carrying the queued call's id.
        Page.await(() -> !page.events("call").isEmpty(), 5000);
        String id = page.events("call").get(0).optString("id");
        c.onDisconnect();
        // Restarted so the line registers a second time, which would send a queued call.
        start("pw-1001");
        Page.await(() -> page.events("sip").stream()
                .filter(o -> "registered".equals(o.optString("ev"))).count() == 2, 15_000);
        // a queued call would go out on this registration
        long back = System.currentTimeMillis();
        Page.await(() -> System.currentTimeMillis() - back > 1000, 5000);
        assertTrue(server.received("INVITE sip:4711@").isEmpty());
        assertEquals("local", state(id, "Terminated").optString("cause"));
    }

    @Test
    public void aDiallerCallNotTakenUpEndsAfterTwelveSeconds() throws Exception {
        telecom("{\"telecom\":true,\"dialer\":true}");
        // With no plugin, the dialler call stays pending in `Telecom`.
        Ring101Plugin.instance = null;   // the app is not running
        Connection c = dial("3000");
        assertNotNull(Telecom.pendingId);
        // Still dialling after 11 s; the twelfth second ends it.
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Connection.STATE_DIALING, c.getState());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Connection.STATE_DISCONNECTED, c.getState());

        // the app opened later does not place it
        page = Page.open();
        page.listen("sip");
        registered();
        Thread.sleep(500);
        assertTrue(server.received("INVITE").isEmpty());
    }

    @Test
    public void theSpeakerRouteTakesTheSpeakerEqOnlyWhenItIsOn() throws Exception {
        page.listen("diag");
        page.listen("route");
        // With the speaker EQ on, a speaker route leads to an "audio:eq" diag line.
        page.call("settings", "{\"eqSpeaker\":true}");
        Ring101Plugin.routeChanged("speaker", false);
        Page.await(() -> page.events("route").size() == 1, 5000);
        assertTrue(eq().startsWith("speaker -> "));
        assertFalse(eq().contains("not allowed"));
        // After turning it off, neither route change may log an EQ line; three route events mark
        // that both went through.
        page.call("settings", "{\"eqSpeaker\":false}");
        int before = page.events("diag").size();
        Ring101Plugin.routeChanged("earpiece", false);
        Ring101Plugin.routeChanged("speaker", false);
        Page.await(() -> page.events("route").size() == 3, 5000);
        for (JSObject o : page.events("diag").subList(before, page.events("diag").size()))
            assertNotEquals("audio:eq", o.optString("what"));
    }

    /**
     * The detail of the last "audio:eq" line, or "" if there was none.
     */
    String eq() {
        String d = "";
        for (JSObject o : page.events("diag")) if ("audio:eq".equals(o.optString("what"))) d = o.optString("detail");
        return d;
    }

    @Test
    public void establishedAndTerminatedKeepTheSystemCallTheCardAndCallStartInStep() throws Exception {
        registered();
        telecom("{\"telecom\":true}");
        page.call("sipCall", "{\"id\":\"o1\",\"number\":\"3000\"}");
        state("o1", "Established");
        Page.await(() -> Telecom.get("o1") != null && Telecom.get("o1").getState() == Connection.STATE_ACTIVE, 5000);
        Connection sys = Telecom.get("o1");
        assertTrue(Ring101Plugin.callStart > 0);
        // The last `RingService` start must ask for the on-a-call card.
        Intent card = lastCard();
        assertTrue(card.getBooleanExtra("call", false));
        // The service started with that intent shows its notification on the on-call channel.
        RingService rs = Robolectric.buildService(RingService.class, card).create().startCommand(0, 1).get();
        assertEquals(RingService.ONCALL, shadowOf(rs).getLastForegroundNotification().getChannelId());
        assertTrue(page.call("route", "{\"route\":\"speaker\"}").getJSObject("data").getBoolean("ok"));
        page.call("sipHangup", "{\"id\":\"o1\"}");
        state("o1", "Terminated");
        Page.await(() -> sys.getState() == Connection.STATE_DISCONNECTED, 5000);
        // The hang-up leaves no call, so `callStart` goes back to 0 and the card to "ready".
        assertEquals(0, Ring101Plugin.callStart);
        assertFalse(lastCard().getBooleanExtra("call", true));
    }

    /**
     * Takes every started service off the shadow's queue and keeps the last `RingService` intent.
     */
    Intent lastCard() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (RingService.class.getName().equals(i.getComponent().getClassName())) last = i;
        return last;
    }
}
