/*
 * Opens MainActivity and checks, on one page, the bridge's plugin and base URL, the user agent,
 * the started RingService, back handling, dark mode, intent extras, picture-in-picture and full
 * screen. Most checks wait until a given script appears in HostShadows.Web.scripts or an event
 * reaches the page. The second test opens the lock-screen activity with no running plugin and
 * checks that its action reaches the page only once a listener exists.
 */
package com.belmefen.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening the app. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    @Test
    public void opensThePageFromTheServerWithTheRing101Plugin() throws Exception {
        Page page = Page.open();
        android.webkit.WebView wv = page.activity.getBridge().getWebView();
        assertNotNull(page.activity.getBridge().getPlugin("Ring101"));
        assertSame(Ring101Plugin.instance, page.activity.getBridge().getPlugin("Ring101").getInstance());
        assertEquals(Ring101Plugin.base(page.activity) , "http://localhost:8101");
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("http://localhost:8101"));
        assertTrue(wv.getSettings().getUserAgentString().endsWith(" RING-101-Android/1.0.44"));
        // the ready-for-calls service
        assertEquals(RingService.class.getName(),
                shadowOf(page.activity.getApplication()).getNextStartedService().getComponent().getClassName());

        // back with nobody listening moves the task back; with a listener the page gets it
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // With no "back" listener the press moves the task to the back. After listen("back"), the
        // next press arrives as exactly one event instead.
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        page.listen("back");
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        Page.await(() -> page.events("back").size() == 1, 5000);

        // dark mode reaches the page
        Configuration night = new Configuration(page.activity.getResources().getConfiguration());
        // Night mode combined with the normal UI type; the configuration change must evaluate
        // RTheme.device(true) on the page.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        page.activity.onConfigurationChanged(night);
        Page.await(() -> HostShadows.Web.scripts.contains("window.RTheme&&RTheme.device&&RTheme.device(true)"), 5000);

        // what a notification or a shortcut opens reaches the page
        page.listen("open");
        // The ring101_open extra on a new intent arrives as an "open" event whose "open" field
        // holds "keypad".
        page.controller.newIntent(new android.content.Intent().putExtra("ring101_open", "keypad"));
        Page.await(() -> page.events("open").size() == 1, 5000);
        assertEquals("keypad", page.events("open").get(0).getString("open"));

        // picture-in-picture: what the page wants, and the change told back
        page.listen("pip");
        // The pip call sets both static Pip flags; a later mode change is reported back as one pip
        // event with on set to true.
        page.call("pip", "{\"want\":true,\"video\":true}");
        assertTrue(Pip.want && Pip.video);
        page.activity.onPictureInPictureModeChanged(true, night);
        Page.await(() -> page.events("pip").size() == 1, 5000);
        assertTrue(page.events("pip").get(0).getBoolean("on"));

        // full screen on sets the cutout variables, off clears them
        assertTrue(page.call("fullScreen", "{\"on\":true}").getBoolean("success"));
        // last() returns the newest cutout script. Turning full screen on sets --cut-t, and
        // turning it off removes the --cut- properties.
        Page.await(() -> last().contains("--cut-t"), 5000);
        assertTrue(page.activity.full);
        page.call("fullScreen", "{\"on\":false}");
        Page.await(() -> last().contains("removeProperty('--cut-'"), 5000);
        assertFalse(page.activity.full);

        // full screen left on belongs to that window: a re-created activity can turn it on again
        page.call("fullScreen", "{\"on\":true}");
        // The first activity is destroyed while full screen is still on. A fresh Page must still
        // be able to turn it on, which the window's cutout mode ALWAYS confirms.
        page.controller.pause().stop().destroy();
        Page again = Page.open();
        again.call("fullScreen", "{\"on\":true}");
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                again.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void theLockScreensActionOnAColdStartWaitsForThePagesListener() {
        // With the plugin instance cleared, the lock activity's "transfer" action has no running
        // plugin to go to. The activity it starts is opened as the page, and the action is
        // delivered only after listen("action").
        Ring101Plugin.instance = null;   // the app is not running
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Robolectric.buildActivity(CallLockActivity.class,
                new android.content.Intent(app, CallLockActivity.class).putExtra("ring101_action", "transfer")).create();
        Page page = Page.open(shadowOf(app).getNextStartedActivity());
        page.listen("action");
        Page.await(() -> page.events("action").size() == 1, 5000);
        assertEquals("transfer", page.events("action").get(0).getString("action"));
    }

    /**
     * Scans every recorded script and keeps the last one that mentions "--cut-", or "" if there is
     * none. The waits above therefore keep polling until such a script is evaluated.
     */
    private static String last() {
        String l = "";
        for (String s : HostShadows.Web.scripts) if (s.contains("--cut-")) l = s;
        return l;
    }
}
