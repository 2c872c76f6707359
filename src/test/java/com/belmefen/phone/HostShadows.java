package com.belmefen.phone;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWebView;

/** What Robolectric's host lacks: for Capacitor's bridge a service worker controller, a
 *  WebView package, and a record of every script the bridge evaluates on the page; for the
 *  system call UI, room for the app's incoming calls; for ringing, ringtones that say what
 *  they play. */
public class HostShadows {
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The system takes the app's self-managed calls. */
    @Implements(TelecomManager.class)
    public static class Telecoms extends ShadowTelecomManager {
        @Implementation
        protected boolean isIncomingCallPermitted(PhoneAccountHandle account) { return true; }
    }

    /** Ringtones: the host has no media player, so a ringtone records what it would play. */
    @Implements(RingtoneManager.class)
    public static class Ringtones {
        @Implementation
        protected static Ringtone getRingtone(Context c, Uri uri) {
            Ringtone r = Shadow.newInstanceOf(Ringtone.class);
            Tone.of(r).uri = uri;
            return r;
        }
    }

    @Implements(Ringtone.class)
    public static class Tone {
        /** The ringtone playing now, or null. */
        public static volatile Uri playing;
        Uri uri;
        static Tone of(Ringtone r) { return Shadow.extract(r); }
        @Implementation protected void play() { playing = uri; }
        @Implementation protected void stop() { if (uri.equals(playing)) playing = null; }
        @Implementation protected void setLooping(boolean looping) {}
        @Implementation protected void setAudioAttributes(AudioAttributes a) {}
    }

    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        /** Every script evaluated on any WebView, in order. */
        public static final List<String> scripts = new CopyOnWriteArrayList<>();

        /** The WebView package the bridge checks; the host forgets it after each test. */
        static void install() {
            PackageInfo p = new PackageInfo();
            p.packageName = "com.google.android.webview";
            p.versionName = "140.0.0.0";
            ShadowWebView.setCurrentWebViewPackage(p);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
