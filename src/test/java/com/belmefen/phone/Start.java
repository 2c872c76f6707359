package com.belmefen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the Android host: MainActivity is created as the launcher
 * creates it, and what the app did is printed. Run it with
 * {@code mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Page page = Page.open();
        android.webkit.WebView wv = page.activity.getBridge().getWebView();
        say("page loaded: " + shadowOf(wv).getLastLoadedUrl());
        say("user agent: " + wv.getSettings().getUserAgentString());
        say("plugin registered: " + page.activity.getBridge().getPlugin("Ring101").getId());
        Intent s = shadowOf(page.activity.getApplication()).getNextStartedService();
        say("service started: " + (s == null ? "none" : s.getComponent().getShortClassName()));
    }

    static void say(String line) { System.out.println("[RING-101] " + line); }
}
