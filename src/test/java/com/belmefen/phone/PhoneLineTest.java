/*
 * Drives the phone line end to end. Each test registers account 1001 through the inherited helpers
 * and then makes the page's plugin calls (sipCall, sipHangup, sipAnswer, sipStop and others). It
 * checks both the events the page receives and the SIP messages CompanyServer recorded. The
 * server's received lists keep arrival order, so an index such as get(1) picks the second REGISTER
 * or INVITE of the run. A few tests reach into SipEngine.peek(), or into its private fields by
 * reflection, to see call and retry state the page never gets.
 */
package com.belmefen.phone;

import static org.junit.Assert.*;

import com.getcapacitor.JSObject;

import company.CompanyServer;

import java.util.Map;

import org.junit.Test;

/** The line and calls as the page drives them through the Ring101 plugin,
 *  against the stand-in server's registrar and far end. */
public class PhoneLineTest extends LineTest {
    @Test
    public void theLineRegistersWithDigestAndOnStopEndsItsCallAndUnregisters() throws Exception {
        registered();
        assertTrue(server.registered("1001"));
        // Index 1 is the second REGISTER of the run, the one that must carry the digest
        // Authorization with qop=auth.
        assertTrue(server.received("REGISTER").get(1).h("Authorization").contains("qop=auth"));
        page.call("sipCall", "{\"id\":\"o1\",\"number\":\"3000\"}");
        state("o1", "Established");
        // sipStop has to end the live call before it unregisters: the page sees Terminated with
        // cause local, one BYE goes out, and only then does the account drop off the server.
        page.call("sipStop", "{}");
        assertEquals("local", state("o1", "Terminated").optString("cause"));
        Page.await(() -> server.received("BYE").size() == 1, 5000);
        Page.await(() -> !server.registered("1001"), 5000);
        java.util.List<CompanyServer.Msg> r = server.received("REGISTER");
        // The last REGISTER is the unregister, which is why it must carry Expires 0.
        assertEquals("0", r.get(r.size() - 1).h("Expires"));
    }

    @Test
    public void anOutgoingCallIsEstablishedAndEndsWithBye() throws Exception {
        registered();
        page.call("sipCall", "{\"id\":\"o1\",\"number\":\"3000\",\"headers\":{\"X-Ref\":\"7\"}}");
        state("o1", "Established");
        // The peer is captured while the call is live so that its media objects can still be
        // checked after the hang-up.
        SipMedia.Peer peer = SipEngine.peek().calls.get("o1").peer;
        // callStart is nonzero while a call is up, and the hang-up has to reset it to 0.
        assertTrue(Ring101Plugin.callStart > 0);
        // A header passed in the sipCall options must reach the INVITE unchanged.
        assertEquals("7", server.received("INVITE").get(0).h("X-Ref"));
        page.call("sipHangup", "{\"id\":\"o1\"}");
        assertEquals("local", state("o1", "Terminated").optString("cause"));
        Page.await(() -> server.received("BYE").size() == 1, 5000);
        assertEquals(0, Ring101Plugin.callStart);
        // the call's media is freed, not only closed
        assertTrue(peer.pc.disposed && peer.track.disposed && peer.source.disposed);
    }

    @Test
    public void aHangUpAsTheFarEndAnswersEndsTheAnsweredCallWithBye() throws Exception {
        registered();
        page.call("sipCall", "{\"id\":\"o1\",\"number\":\"3000\"}");
        Page.await(() -> !server.received("INVITE sip:3000@").isEmpty(), 5000);
        // the engine is busy while the hang-up comes and the far end's 200 OK (300 ms) arrives
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // The stats callback blocks on the latch, so work queued behind it on the engine waits.
        // The one-second sleep lets both the hang-up and the far end's 200 OK queue up before
        // countDown releases them together.
        SipEngine.peek().stats("none", s -> { try { busy.await(); } catch (InterruptedException e) {} });
        page.call("sipHangup", "{\"id\":\"o1\"}");
        Thread.sleep(1000);
        busy.countDown();
        assertEquals("local", state("o1", "Terminated").optString("cause"));
        Page.await(() -> server.received("BYE").size() == 1, 5000);
        // Even though a 200 OK came, no Established may reach the page; the answered dialog is
        // ended with a BYE instead.
        for (JSObject o : page.events("sip")) assertNotEquals("Established", o.optString("state"));
    }

    @Test
    public void anIncomingCallIsAnsweredOrRejected() throws Exception {
        registered();
        String id = incoming();
        JSObject invite = event("invite", "id", id);
        assertEquals("Bob", invite.optString("name"));
        assertEquals("Sales", invite.getJSObject("headers").optString("X-Line"));
        assertTrue(Ring101Plugin.ringing);
        page.call("sipAnswer", "{\"id\":\"" + id + "\"}");
        state(id, "Established");
        assertFalse(Ring101Plugin.ringing);
        // finals maps each Call-ID to the final code the app sent, so its only entry here is the
        // 200 for this answer.
        assertEquals(Integer.valueOf(200), server.finals.values().iterator().next());

        String second = incoming();
        // The code given to sipReject goes out as the final answer, and the page sees cause
        // rejected.
        page.call("sipReject", "{\"id\":\"" + second + "\",\"code\":603}");
        assertEquals("rejected", state(second, "Terminated").optString("cause"));
        Page.await(() -> server.finals.containsValue(603), 5000);
    }

    @Test
    public void inACallHoldDtmfTransferAndStatsWork() throws Exception {
        registered();
        page.call("sipCall", "{\"id\":\"a\",\"number\":\"3000\"}");
        state("a", "Established");
        page.call("sipHold", "{\"id\":\"a\",\"on\":true}");
        assertTrue(event("held", "id", "a").getBoolean("on"));
        // Hold is sent as a re-INVITE, so it is the call's second INVITE, and its SDP must offer
        // sendonly.
        assertTrue(server.received("INVITE").get(1).body.contains("a=sendonly"));

        page.call("sipDtmf", "{\"id\":\"a\",\"tones\":\"12#\"}");
        // Tones are sent after the call returns, so the test polls what the peer's DTMF sender has
        // sent rather than checking at once.
        Page.await(() -> "12#".equals(SipEngine.peek().calls.get("a").peer.sender.dtmf().sent()), 5000);

        page.call("sipCall", "{\"id\":\"b\",\"number\":\"3001\"}");
        state("b", "Established");
        // replaces names call b, so the REFER's Refer-To must carry a Replaces parameter built
        // from that call.
        page.call("sipRefer", "{\"id\":\"a\",\"number\":\"3001\",\"replaces\":\"b\"}");
        assertTrue(event("refer", "id", "a").getBoolean("ok"));
        assertTrue(server.received("REFER").get(0).h("Refer-To").startsWith("<sip:3001@ring101?Replaces="));

        // The pause gives media time to flow, so that packetsSent is above 0.
        Thread.sleep(300);
        JSObject stats = page.call("sipStats", "{\"id\":\"b\"}").getJSObject("data");
        assertTrue(stats.getLong("packetsSent") > 0);
        assertTrue(stats.has("packetsReceived"));
    }

    @Test
    public void aWrongPasswordFailsRegistration() throws Exception {
        start("wrong");
        // The 403 from the registrar reaches the page as a regfail event carrying the code, and
        // the account stays unregistered.
        assertEquals(403, event("regfail", null, null).getInt("code"));
        assertFalse(server.registered("1001"));
        // the page's next start with the right password registers on the running line
        registered();
        assertTrue(server.registered("1001"));
    }

    @Test
    public void aBusyNumberEndsTheCallBusy() throws Exception {
        registered();
        page.call("sipCall", "{\"id\":\"x\",\"number\":\"" + CompanyServer.BUSY + "\"}");
        assertEquals("busy", state("x", "Terminated").optString("cause"));
    }

    @Test
    public void aCancelBeforeAnswerEndsTheCallMissed() throws Exception {
        registered();
        // server.invite returns the SIP Call-ID; the page's own call id is read from the invite
        // event that matches it.
        String callId = server.invite("1001", "5551234567", "Bob", Map.of());
        String id = event("invite", "callId", callId).optString("id");
        // A CANCEL before answer must stop the ring, end the call as missed and be answered with
        // 487 Request Terminated.
        server.cancel("1001", callId);
        assertEquals("missed", state(id, "Terminated").optString("cause"));
        assertFalse(Ring101Plugin.ringing);
        Page.await(() -> Integer.valueOf(487).equals(server.finals.get(callId)), 5000);
    }

    @Test
    public void aDroppedSocketReconnects() throws Exception {
        registered();
        server.drop("1001");
        // After the drop the page must see transport connected false, then the line re-registers
        // on its own within 15 s.
        event("transport", "connected", "false");
        Page.await(() -> server.registered("1001"), 15_000);

        // the fifth try in a row waits the 30 s ceiling
        SipEngine e = SipEngine.peek();
        java.lang.reflect.Field n = SipEngine.class.getDeclaredField("retryN"), timer = SipEngine.class.getDeclaredField("retryTimer");
        java.lang.reflect.Method schedule = SipEngine.class.getDeclaredMethod("scheduleReconnect");
        n.setAccessible(true); timer.setAccessible(true); schedule.setAccessible(true);
        // Setting retryN to 4 and calling scheduleReconnect directly lets the test read the chosen
        // delay from the ScheduledFuture without waiting through real retries.
        n.setInt(e, 4);
        schedule.invoke(e);
        // The delta of 1 allows for time passing between scheduling and getDelay.
        assertEquals(30, ((java.util.concurrent.ScheduledFuture<?>) timer.get(e)).getDelay(java.util.concurrent.TimeUnit.SECONDS), 1);
    }
}
