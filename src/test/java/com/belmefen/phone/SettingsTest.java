/*
 * Checks what the page's settings, mobileData and pictures calls do to the rest of the app. The
 * effects are read from the ringtone player, TelecomManager phone accounts, message notifications,
 * the process's bound network and the picture files. Each test opens the page first and signs in
 * again. Network arrival and loss are played by calling Robolectric's ConnectivityManager shadow
 * callbacks by hand.
 */
package com.belmefen.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.telecom.TelecomManager;

import com.getcapacitor.JSObject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

/** The page's settings, mobile data and extension pictures. */
public class SettingsTest extends ServerTest {
    Page page;

    @Before
    public void pageUp() { page = Page.open(); signIn(); }

    /**
     * Starts the player, reads the URI the host shadow recorded, then stops it. It returns the
     * part after the last slash, which the tests compare with raw resource ids.
     */
    String tone(boolean video) {
        RingPlayer.start(app, video);
        String playing = HostShadows.Tone.playing.toString();
        RingPlayer.stop();
        return playing.substring(playing.lastIndexOf('/') + 1);
    }

    @Test
    public void theChosenRingtonesPlayAndAnUnknownOneFallsBack() {
        page.call("settings", "{\"ringtone\":\"Glass\",\"ringtoneVideo\":\"orbit\"}");
        assertEquals(String.valueOf(R.raw.ring_glass), tone(false));
        assertEquals(String.valueOf(R.raw.ring_orbit), tone(true));
        // An unknown name and an empty one are given; the video check shows that the empty name
        // falls back to the default ring101 tone.
        page.call("settings", "{\"ringtone\":\"nope\",\"ringtoneVideo\":\"\"}");
        assertEquals(String.valueOf(R.raw.ring101), tone(true));
    }

    @Test
    public void telecomAndDiallerOnRegisterTheAccountsAndOffRemovesThem() throws Exception {
        TelecomManager tm = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        JSObject on = page.call("settings", "{\"telecom\":true,\"dialer\":true}").getJSObject("data");
        assertEquals("disabled", on.getString("dialer"));   // registered; the user enables it in the system
        assertNotNull(tm.getPhoneAccount(Telecom.handle(app)));
        assertNotNull(tm.getPhoneAccount(Telecom.handleOut(app)));
        // Turning telecom off removes both phone accounts and reports the dialer as off.
        JSObject off = page.call("settings", "{\"telecom\":false}").getJSObject("data");
        assertEquals("off", off.getString("dialer"));
        assertNull(tm.getPhoneAccount(Telecom.handle(app)));
        assertNull(tm.getPhoneAccount(Telecom.handleOut(app)));
    }

    @Test
    public void quickRepliesAppearOnAMessagesReplyAction() {
        page.call("settings", "{\"replies\":[\"On my way\",\"Call you later\"]}");
        Ring101Plugin.callChannel(app);
        MsgNotify.show(app, "chat-9", "Bob", "Where are you?", "Bob", "direct", false, true);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MsgNotify.id("chat-9"));
        // The saved quick replies must show up, in order, as choices on the reply action's first
        // RemoteInput.
        assertArrayEquals(new CharSequence[] { "On my way", "Call you later" }, n.actions[0].getRemoteInputs()[0].getChoices());
    }

    @Test
    public void mobileDataBindsWhenTheCellularNetworkComesAndGivesAReasonOtherwise() throws Exception {
        page.listen("mobileData");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a timeout of 0 and no cellular network, the call answers at once with ok false and
        // a reason.
        JSObject late = page.call("mobileData", "{\"op\":\"on\",\"timeout\":0}").getJSObject("data");
        assertFalse(late.getBoolean("ok"));
        assertEquals("mobile data is off or has no signal", late.getString("msg"));

        Network cell = ShadowNetwork.newInstance(7);
        bind(cm, cell);
        // Losing the network must unbind the process and send the page a mobileData event with a
        // lost reason.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(cell);
        Page.await(() -> !page.events("mobileData").isEmpty(), 5000);
        assertEquals("mobile data went away", page.events("mobileData").get(0).getString("lost"));
        assertNull(cm.getBoundNetworkForProcess());

        bind(cm, cell);
        // Turning it off unbinds the process and unregisters every network callback.
        assertTrue(page.call("mobileData", "{\"op\":\"off\"}").getJSObject("data").getBoolean("ok"));
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    /** "on" from the page, and the cellular network comes. */
    void bind(ConnectivityManager cm, Network cell) throws Exception {
        // send is used instead of call because the reply arrives only after the network does; the
        // callbacks are registered asynchronously, so the test waits for them.
        String id = page.send("mobileData", "{\"op\":\"on\",\"timeout\":60000}");
        Page.await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), 5000);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cell);
        assertTrue(page.reply(id).getJSObject("data").getBoolean("ok"));
        assertEquals(cell, cm.getBoundNetworkForProcess());
    }

    @Test
    public void picturesAreFetchedOnceKeptAndDroppedWhenNoLongerListed() throws Exception {
        page.call("pictures", "{\"pics\":{\"101\":\"/v1/app/avatar/101?v=1\"}}");
        File pic = Avatar.picFile(app, "101");
        assertTrue(pic.exists());
        assertNotNull(Avatar.cached(app, "101"));
        // Listing the same URL again must not fetch it again, so the server sees one GET in all.
        page.call("pictures", "{\"pics\":{\"101\":\"/v1/app/avatar/101?v=1\"}}");
        assertEquals(1, server.http.stream().filter(h -> h.startsWith("GET /v1/app/avatar/101")).count());
        // An empty map deletes the picture file of every extension no longer listed.
        page.call("pictures", "{\"pics\":{}}");
        assertFalse(pic.exists());
    }
}
