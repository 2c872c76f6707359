/*
 * Feeds pushes to RingPush with no page open, as a process the push service started would. Each
 * test builds a RemoteMessage from key/value pairs. It then checks the notifications in
 * Robolectric's NotificationManager shadow, the Telecom connections, and the SIP and HTTP traffic
 * CompanyServer recorded. Notification buttons are run by taking the saved Intent from their
 * PendingIntent and starting MsgActionService with it; for typed replies, RemoteInput results are
 * added first. Call tests rely on order: the push rings, the line registers, and only then does
 * the server's INVITE arrive and get matched to the ring.
 */
package com.belmefen.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes handed to RingPush with the app closed (calls, messages, notices, the token), and the
 *  notifications' actions, against the stand-in server. */
public class PushTest extends ServerTest {
    /**
     * kv must hold an even number of strings, each pair becoming one data entry. A fresh RingPush
     * is set up for every push, so whatever persists between pushes lives outside the service
     * instance.
     */
    void push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("ring101@push");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        Robolectric.setupService(RingPush.class).onMessageReceived(b.build());
    }

    /**
     * Returns null when no notification with that id is showing, which the tests use to check that
     * a notice was cleared.
     */
    Notification note(int id) { return shadowOf(nm).getNotification(id); }

    /** Runs the service an action's PendingIntent starts, as the system would. */
    void run(PendingIntent pi, Intent with) {
        // A prepared Intent, such as one from reply(), takes the place of the PendingIntent's
        // saved one; startCommand gets flags 0 and start id 1.
        Intent i = with != null ? with : shadowOf(pi).getSavedIntent();
        Robolectric.buildService(MsgActionService.class, i).create().startCommand(0, 1);
    }

    List<NotificationCompat.MessagingStyle.Message> lines(String chat) {
        // Each message or reply stamped into the chat's notification is one MessagingStyle
        // message, so the list's size counts them.
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(note(MsgNotify.id(chat))).getMessages();
    }

    void message(String chat, String ref, String body) {
        // The ref becomes part of the react URL, as the thumbs-up check below shows.
        push("type", "msg", "kind", "direct", "tag", chat, "sender", "Bob", "conv", "Bob", "body", body, "ref", ref);
    }

    Intent reply(String chat, String text) {
        // Action 0 is the reply button. Its saved Intent is copied and given the text under the
        // "reply" key, as the system would after the user types.
        Notification.Action a = note(MsgNotify.id(chat)).actions[0];
        Intent i = new Intent(shadowOf(a.actionIntent).getSavedIntent());
        Bundle r = new Bundle();
        r.putCharSequence("reply", text);
        RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("reply").build() }, i, r);
        return i;
    }

    /** An account saved, and the system call UI on. */
    void telecomAccount() {
        saveAccount();
        // commit, not apply, so the flag is on disk before the push reads it.
        Ring101Plugin.prefs(app).edit().putBoolean("telecom", true).commit();
        // ALLOW_ALL makes the shadow TelecomManager accept the incoming call request, so a system
        // connection is created.
        shadowOf((android.telecom.TelecomManager) app.getSystemService(Context.TELECOM_SERVICE))
                .setCallRequestMode(org.robolectric.shadows.ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
    }

    @Test
    public void aCallPushRingsWakesTheLineAndACancelPushStopsIt() throws Exception {
        telecomAccount();
        push("type", "call", "call", "c-1", "number", "5551234567", "name", "Bob", "line", "Sales");
        Notification ring = note(Ring101Plugin.RING_ID);
        assertEquals("Bob", ring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming call on Sales", ring.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Ring101Plugin.ringing);
        // The call push must also start RingService so that the line can register.
        assertEquals(RingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The system call made for the push is kept under Telecom.PUSH until an INVITE arrives.
        Telecom.Conn sys = Telecom.calls.get(Telecom.PUSH);
        assertEquals(android.telecom.Connection.STATE_RINGING, sys.getState());
        Page.await(() -> server.registered("1001"), 10_000);

        // the call's INVITE folds into the push's ring
        server.invite("1001", "5551234567", "Bob", Map.of());
        Page.await(() -> Ring101Plugin.current != null, 5000);
        // The INVITE's call becomes current and is aliased to the push's system call instead of
        // ringing a second time.
        Page.await(() -> Telecom.alias.containsKey(Ring101Plugin.current), 5000);

        // A cancel push with the same call id must stop the ring, remove its notification and
        // disconnect the system call.
        push("type", "cancel", "call", "c-1");
        assertFalse(Ring101Plugin.ringing);
        assertNull(note(Ring101Plugin.RING_ID));
        assertEquals(android.telecom.Connection.STATE_DISCONNECTED, sys.getState());
    }

    @Test
    public void aCancelledCallPushLeavesNoLineForTheNextCall() throws Exception {
        saveAccount();
        // A video push that is cancelled must leave nothing behind: the next plain INVITE rings as
        // "Incoming call", without the push's line name, and lastVideo is false.
        push("type", "call", "call", "v:c-3", "video", "true", "number", "5551234567", "name", "Bob", "line", "Sales");
        push("type", "cancel", "call", "v:c-3");
        Page.await(() -> server.registered("1001"), 10_000);
        server.invite("1001", "5550001111", "Ann", Map.of());
        Page.await(() -> note(Ring101Plugin.RING_ID) != null, 5000);
        assertEquals("Incoming call", note(Ring101Plugin.RING_ID).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(Ring101Plugin.lastVideo);
    }

    /** A button of the push's ring pressed before the call's INVITE came; the final answer it got. */
    void pressedBeforeTheInvite(int button, int answer) throws Exception {
        telecomAccount();
        push("type", "call", "call", "c-2", "number", "5551234567", "name", "Bob");
        // The ring's button is pressed before the line has registered. Callers pass 0 for decline
        // and 1 for answer, and the answer checked is the final code for the later INVITE.
        note(Ring101Plugin.RING_ID).actions[button].actionIntent.send();
        Page.await(() -> server.registered("1001"), 10_000);
        String callId = server.invite("1001", "5551234567", "Bob", Map.of());
        Page.await(() -> Integer.valueOf(answer).equals(server.finals.get(callId)), 10_000);
        assertNull(note(Ring101Plugin.RING_ID));
        assertFalse(Ring101Plugin.ringing);
    }

    @Test
    public void anAnswerPressedBeforeTheInviteAnswersItWhenItComes() throws Exception { pressedBeforeTheInvite(1, 200); }

    @Test
    public void aDeclinePressedBeforeTheInviteRejectsItWithoutRingingAgain() throws Exception { pressedBeforeTheInvite(0, 603); }

    @Test
    public void aDirectMessageIsAConversationWithReplyLikeAndSeen() throws Exception {
        message("chat-1", "m1", "Lunch?");
        assertEquals("Lunch?", lines("chat-1").get(0).getText().toString());
        // The reply is posted to the chat over HTTP and then stamped into the notification as its
        // second line.
        run(null, reply("chat-1", "Yes"));
        Page.await(() -> lines("chat-1").size() == 2, 10_000);
        assertEquals("Yes", lines("chat-1").get(1).getText().toString());
        assertTrue(server.http.contains("POST /v1/app/chats/chat-1/messages {\"body\":\"Yes\"}"));

        message("chat-1", "m2", "Great");
        // Reacting posts to the react URL of message m2 and then clears the chat's notification.
        run(note(MsgNotify.id("chat-1")).actions[1].actionIntent, null);   // the thumbs-up
        Page.await(() -> note(MsgNotify.id("chat-1")) == null, 10_000);
        assertTrue(server.http.contains("POST /v1/app/chats/chat-1/messages/m2/react {\"emoji\":\"\uD83D\uDC4D\"}"));

        message("chat-2", "m3", "Hi");
        // A seen push lists tags separated by commas; each listed chat's notice is cleared, and a
        // tag with no notice is passed over.
        push("type", "seen", "tags", "chat-2,other");
        assertNull(note(MsgNotify.id("chat-2")));
    }

    @Test
    public void aRefusedSendStampsNotSentAndAnEmptyReplySendsNothing() throws Exception {
        message("closed", "m4", "Anyone?");
        run(null, reply("closed", "Me"));
        Page.await(() -> lines("closed").size() == 2, 10_000);
        // The server refuses a send to the chat "closed", and the refusal is stamped into the
        // conversation as a not-sent line.
        assertEquals("Not sent — this chat is closed", lines("closed").get(1).getText().toString());

        // A reply of only spaces sends nothing: the HTTP log still holds only the earlier refused
        // post. The pause gives the service time, since a request that never comes cannot be
        // awaited.
        run(null, reply("closed", "   "));
        Thread.sleep(300);
        assertEquals(1, server.http.size());

        // Removing the cookies drops the session, so the next send fails as signed out.
        CookieManager.getInstance().removeAllCookies(null);
        run(null, reply("closed", "Again"));
        Page.await(() -> lines("closed").size() == 3, 10_000);
        assertEquals("Not sent — signed out of RING-101", lines("closed").get(2).getText().toString());
    }

    @Test
    public void aRepeatedMessageShowsOnce() {
        message("chat-3", "m5", "Once");
        // The same message pushed twice must add only one line to the conversation.
        message("chat-3", "m5", "Once");
        assertEquals(1, lines("chat-3").size());
    }

    @Test
    public void voicemailHeardAndMissedDonePostAndClearTheirNotices() throws Exception {
        push("type", "msg", "kind", "voicemail", "tag", "vm-1", "title", "Voicemail", "body", "Bob, 0:12", "ref", "v9");
        Notification vm = note(Ring101Plugin.noticeId("vm-1"));
        // A voicemail notice's first button is Heard, which posts heard for the voicemail's ref
        // and clears the notice.
        assertEquals("Heard", vm.actions[0].title.toString());
        run(vm.actions[0].actionIntent, null);
        Page.await(() -> note(Ring101Plugin.noticeId("vm-1")) == null, 10_000);
        assertTrue(server.http.contains("POST /v1/app/voicemails/v9/heard {}"));

        push("type", "msg", "kind", "missed", "tag", "mc-1", "title", "Missed call", "body", "Bob", "number", "5550001111");
        Notification mc = note(Ring101Plugin.noticeId("mc-1"));
        assertEquals("Call back", mc.actions[0].title.toString());
        // On a missed-call notice, button 0 is Call back; button 1 posts the number as handled and
        // clears the notice.
        run(mc.actions[1].actionIntent, null);
        Page.await(() -> note(Ring101Plugin.noticeId("mc-1")) == null, 10_000);
        assertTrue(server.http.contains("POST /v1/app/missed/handled {\"number\":\"5550001111\"}"));

        push("type", "msg", "kind", "notice", "tag", "n-1", "title", "Holiday", "body", "Office closed");
        assertEquals("Holiday", note(Ring101Plugin.noticeId("n-1")).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theNewestTokenIsSavedAndReachesThePageWhenItListens() throws Exception {
        Ring101Plugin.appCtx = null;   // a process the push service started
        // The token is saved to the prefs even though no page is open to receive it.
        Robolectric.setupService(RingPush.class).onNewToken("tok-1");
        assertEquals("tok-1", Ring101Plugin.prefs(app).getString("token", null));
        Page page = Page.open();
        // Opening the page alone delivers nothing; tokens wait until the page listens.
        assertEquals(0, page.events("token").size());
        Robolectric.setupService(RingPush.class).onNewToken("tok-2");
        page.listen("token");
        // Once the page listens it gets both tokens, the saved one first and the newer one second.
        Page.await(() -> page.events("token").size() == 2, 5000);
        assertEquals("tok-1", page.events("token").get(0).getString("token"));
        assertEquals("tok-2", page.events("token").get(1).getString("token"));
    }
}
