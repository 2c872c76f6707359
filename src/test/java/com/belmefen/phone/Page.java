package com.belmefen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The page's side of the bridge: Capacitor messages posted as the page's JavaScript posts
 *  them, and the replies and events the bridge evaluates on the WebView. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler handler;
    private int seq = 0;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
    }

    static Page open() { return open(null); }

    /** The app opened by the given intent. */
    static Page open(android.content.Intent intent) {
        HostShadows.Web.scripts.clear();
        HostShadows.Web.install();
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Posts a call of the Ring101 plugin and waits for its reply. */
    JSObject call(String method, String options) { return reply(send(method, options)); }

    /** Posts a call of the Ring101 plugin; its reply comes later. */
    String send(String method, String options) {
        String id = "c" + (++seq);
        post(id, "Ring101", method, options);
        return id;
    }

    JSObject reply(String id) {
        List<JSObject> r = new ArrayList<>();
        await(() -> { r.addAll(replies(id)); return !r.isEmpty(); }, 20_000);
        return r.get(0);
    }

    /** Adds a listener for a plugin event, as the page's addListener does. */
    void listen(String event) {
        post("ev-" + event, "Ring101", "addListener", "{\"eventName\":\"" + event + "\"}");
        // calls run in order on the plugins' thread: once this one answers, the listener is in
        call("checkPermissions", "{}");
    }

    /** The data of every event of that name the page has been sent. */
    List<JSObject> events(String event) {
        List<JSObject> out = new ArrayList<>();
        for (JSObject r : replies("ev-" + event)) out.add(r.getJSObject("data"));
        return out;
    }

    private void post(String id, String plugin, String method, String options) {
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    private static List<JSObject> replies(String id) {
        List<JSObject> out = new ArrayList<>();
        for (String s : HostShadows.Web.scripts) {
            if (!s.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSObject o = new JSObject(s.substring(28, s.length() - 1));
                if (id.equals(o.getString("callbackId"))) out.add(o);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Stops the line and forgets what one test's process kept, as a new process would. */
    static void reset() throws Exception {
        SipEngine e = SipEngine.peek();
        // a stopped engine's late timers (a CANCEL's 3 s end) must not reach the next test's plugin
        if (e != null) { e.stop(); Thread.sleep(200); e.onEvent = null; }
        for (Class<?> k : new Class<?>[] { SipEngine.class, SipMedia.class }) {
            java.lang.reflect.Field f = k.getDeclaredField("shared");
            f.setAccessible(true);
            f.set(null, null);
        }
        Ring101Plugin.instance = null;
        Ring101Plugin.appCtx = null;
        Ring101Plugin.current = null;
        Ring101Plugin.early = null;
        Ring101Plugin.ringing = false;
        Ring101Plugin.callStart = 0;
        Ring101Plugin.lastVia = "";
        synchronized (Telecom.class) {
            Telecom.calls.clear(); Telecom.alias.clear();
            Telecom.lastId = null; Telecom.pendingId = null; Telecom.pendingOut = 0;
        }
        MsgNotify.clearAll();
        // the bridge makes its cookie handler the JVM's default; a new process has none
        java.net.CookieHandler.setDefault(null);
    }

    /** Runs the main looper until the condition holds; fails after ms. */
    static void await(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
