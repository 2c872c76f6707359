/*
 * Base class for tests of the SIP line. Before each test it opens the page, signs in and listens
 * for "sip" events. Its helpers start the line with an account, and event and state poll the
 * page's sip events for up to 15 s, throwing AssertionError on timeout.
 */
package com.belmefen.phone;

import com.getcapacitor.JSObject;

import java.util.Map;

import org.junit.Before;

/** The app opened with the stand-in server up, the page listening to the line's events. */
public abstract class LineTest extends ServerTest {
    Page page;

    @Before
    public void pageUp() {
        page = Page.open();
        // The sign-in comes before listen, so every sip event a test waits for arrives after the
        // page is signed in.
        signIn();
        page.listen("sip");
    }

    void start(String password) { page.call("sipStart", account(password)); }

    /**
     * A null key matches any event with that ev; when a key is given, value must be non-null. The
     * one-element array carries the match out of the lambda.
     */
    JSObject event(String ev, String key, String value) {
        JSObject[] got = new JSObject[1];
        Page.await(() -> {
            for (JSObject o : page.events("sip"))
                if (ev.equals(o.optString("ev")) && (key == null || value.equals(o.optString(key)))) { got[0] = o; return true; }
            return false;
        }, 15_000);
        return got[0];
    }

    JSObject state(String id, String state) {
        JSObject[] got = new JSObject[1];
        Page.await(() -> {
            for (JSObject o : page.events("sip"))
                if (id.equals(o.optString("id")) && state.equals(o.optString("state"))) { got[0] = o; return true; }
            return false;
        }, 15_000);
        return got[0];
    }

    String incoming() {
        // The server sends an INVITE from 1001 to 5551234567, named Bob and with an X-Line header.
        // The page's invite event is matched by the server's call id, and its own "id" is returned
        // for use with state().
        String callId = server.invite("1001", "5551234567", "Bob", Map.of("X-Line", "Sales"));
        return event("invite", "callId", callId).optString("id");
    }

    /** The line started and registered. */
    void registered() {
        start("pw-1001");
        event("registered", null, null);
    }
}
