package com.belmefen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the Android host: MainActivity is created as the launcher
 * creates it, and what the app did is printed. With the stand-in server running, the page's
 * calls then register the line, place a call and take one from the server's far end. Run it
 * with {@code mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Page page;
    private int shown = 0;

    @Test
    public void start() throws Exception {
        page = Page.open();
        android.webkit.WebView wv = page.activity.getBridge().getWebView();
        say("page loaded: " + shadowOf(wv).getLastLoadedUrl());
        say("user agent: " + wv.getSettings().getUserAgentString());
        say("plugin registered: " + page.activity.getBridge().getPlugin("Ring101").getId());
        Intent s = shadowOf(page.activity.getApplication()).getNextStartedService();
        say("service started: " + (s == null ? "none" : s.getComponent().getShortClassName()));

        String base = Ring101Plugin.base(page.activity);
        if (post(base, "received", "{}") == null) {
            say("no stand-in server at " + base + "; start it (see the README) to place and take calls");
            return;
        }
        page.listen("sip");
        page.call("sipStart", "{\"server\":\"" + base.replaceFirst("^http", "ws") + "/sip\",\"domain\":\"ring101\","
                + "\"user\":\"1001\",\"password\":\"pw-1001\",\"display\":\"Ann\",\"ice\":[]}");
        sip(o -> "registered".equals(o.optString("ev")));
        page.call("sipCall", "{\"id\":\"out-1\",\"number\":\"3000\"}");
        sip(o -> "Established".equals(o.optString("state")));
        page.call("sipHangup", "{\"id\":\"out-1\"}");
        sip(o -> "Terminated".equals(o.optString("state")));
        String callId = new JSObject(post(base, "invite", "{\"user\":\"1001\",\"from\":\"5551234567\",\"display\":\"Bob\"}")).getString("callId");
        JSObject invite = sip(o -> "invite".equals(o.optString("ev")));
        page.call("sipAnswer", "{\"id\":\"" + invite.getString("id") + "\"}");
        sip(o -> "Established".equals(o.optString("state")) && invite.getString("id").equals(o.optString("id")));
        post(base, "bye", "{\"user\":\"1001\",\"callId\":\"" + callId + "\"}");
        sip(o -> "Terminated".equals(o.optString("state")) && invite.getString("id").equals(o.optString("id")));
        page.call("sipStop", "{}");
    }

    /** Prints the page's new "sip" events until one matches. */
    private JSObject sip(Predicate<JSObject> until) {
        JSObject[] hit = new JSObject[1];
        Page.await(() -> {
            java.util.List<JSObject> ev = page.events("sip");
            for (; shown < ev.size(); shown++) {
                say("sip event to the page: " + ev.get(shown));
                if (hit[0] == null && until.test(ev.get(shown))) hit[0] = ev.get(shown);
            }
            return hit[0] != null;
        }, 20_000);
        return hit[0];
    }

    /** Asks the stand-in server for something; null when it does not answer. */
    private static String post(String base, String what, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/stub/" + what).openConnection();
            c.setConnectTimeout(1000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    static void say(String line) { System.out.println("[RING-101] " + line); }
}
