package com.belmefen.phone;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;

import company.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new process of the app, signed in, with the stand-in server up at the server setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    CompanyServer server;
    Context app;
    NotificationManager nm;

    @Before
    public void serverUp() throws Exception {
        Page.reset();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server = new CompanyServer().start(Ring101Plugin.base(app));
        signIn();
    }

    /** The session cookie in the WebView's store; opening the page starts a new store. */
    void signIn() { CookieManager.getInstance().setCookie(Ring101Plugin.base(app), "denemo_session=s-1001"); }

    @After
    public void serverDown() throws Exception {
        Page.reset();
        server.stop();
    }

    /** The page's sipStart options for account 1001. */
    static String account(String password) {
        return "{\"server\":\"ws://localhost:8101/sip\",\"domain\":\"ring101\",\"user\":\"1001\","
                + "\"password\":\"" + password + "\",\"display\":\"Ann\",\"ice\":[]}";
    }

    /** The account as sipStart saved it in an earlier run of the app. */
    void saveAccount() {
        Ring101Plugin.prefs(app).edit().putString("sip", account("pw-1001")).commit();
    }
}
