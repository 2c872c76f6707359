package com.belmefen.phone;

import com.getcapacitor.JSObject;

import company.CompanyServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app opened with the stand-in server up, the page listening to the line's events. */
@RunWith(RobolectricTestRunner.class)
public abstract class LineTest {
    CompanyServer server;
    Page page;

    @Before
    public void up() throws Exception {
        Page.reset();
        page = Page.open();
        server = new CompanyServer().start(Ring101Plugin.base(page.activity));
        page.listen("sip");
    }

    @After
    public void down() throws Exception {
        Page.reset();
        server.stop();
    }

    void start(String password) {
        page.call("sipStart", "{\"server\":\"ws://localhost:8101/sip\",\"domain\":\"ring101\",\"user\":\"1001\","
                + "\"password\":\"" + password + "\",\"display\":\"Ann\",\"ice\":[]}");
    }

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
        String callId = server.invite("1001", "5551234567", "Bob", Map.of("X-Line", "Sales"));
        return event("invite", "callId", callId).optString("id");
    }

    /** The line started and registered. */
    void registered() {
        start("pw-1001");
        event("registered", null, null);
    }
}
