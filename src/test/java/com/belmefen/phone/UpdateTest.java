package com.belmefen.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Self-update against the stand-in server, and the notice after boot. */
public class UpdateTest extends ServerTest {
    final byte[] build = "a newer build of the app".getBytes();

    @Before
    public void latest() throws Exception {
        // The server's latest.json reports code 77, name 1.0.45 and the SHA-256 of these bytes,
        // and serves them at /downloads/android/ring101-1.0.45.apk;
        // theCurrentBuildIsReportedCurrent lowers the code to 76 and expects "current".
        server.apk = build; server.apkCode = 77; server.apkName = "1.0.45";
        // lastCheck is a private static field, so set(null, ...) resets it for the whole class
        // before each test and no earlier test's check carries over.
        java.lang.reflect.Field f = AppUpdater.class.getDeclaredField("lastCheck");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    /** The update steps reported to /v1/app/diag, as "step detail". */
    List<String> steps() {
        List<String> out = new ArrayList<>();
        for (String h : server.http) {
            if (!h.startsWith("POST /v1/app/diag ")) continue;
            try {
                // "POST /v1/app/diag " is 18 characters, so the JSON body recorded after it starts
                // at index 18.
                JSONObject o = new JSONObject(h.substring(18));
                // trim drops the trailing space when detail is empty, so such a step reads as just
                // "installing".
                out.add((o.getString("step") + " " + o.getString("detail")).trim());
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        return out;
    }

    void awaitStep(String step) {
        // A timeout is rethrown with the steps seen so far, so a failure shows what the updater
        // did report.
        try { Page.await(() -> steps().contains(step), 10_000); }
        catch (AssertionError e) { throw new AssertionError("no step \"" + step + "\" in " + steps()); }
    }

    List<PackageInstaller.SessionInfo> sessions() { return app.getPackageManager().getPackageInstaller().getAllSessions(); }

    @Test
    public void aNewerBuildIsDownloadedVerifiedAndInstalledWhenNothingIsUp() throws Exception {
        // Here the check comes only from the service starting, with no call flag set and no page
        // open.
        Robolectric.buildService(RingService.class).create().startCommand(0, 1);
        awaitStep("downloaded");
        awaitStep("installing");
        // The stored file holding exactly the served bytes shows the download passed its hash
        // check.
        assertArrayEquals(build, java.nio.file.Files.readAllBytes(AppUpdater.apk(app).toPath()));
        // the step is reported before the installer's session is made
        Page.await(() -> sessions().size() == 1, 5000);
        assertEquals(app.getPackageName(), sessions().get(0).getAppPackageName());
    }

    @Test
    public void aBuildThatDoesNotMatchItsHashIsDeleted() {
        // The server flips the low bit of the first byte, 'a' (0x61) to 0x60, so the SHA-256 no
        // longer matches.
        server.corrupt = true;
        AppUpdater.check(app, true);
        awaitStep("download_failed the download does not match its checksum");
        assertFalse(AppUpdater.apk(app).exists());
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void theCurrentBuildIsReportedCurrent() {
        server.apkCode = 76;
        AppUpdater.check(app, true);
        awaitStep("current");
    }

    @Test
    public void aCallUpOrTheAppInFrontWaits() throws Exception {
        // A nonzero callStart yields "waiting a call is up"; once it is back to 0, the open page
        // becomes the reason to wait.
        Ring101Plugin.callStart = 1;
        AppUpdater.check(app, true);
        awaitStep("waiting a call is up");
        Ring101Plugin.callStart = 0;
        Page page = Page.open();
        page.call("checkUpdate", "{}");
        awaitStep("waiting RING-101 is on screen");
        // Neither kind of wait may open an installer session.
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void theInstallersAnswersReachUpdateReceiver() throws Exception {
        AppUpdater.check(app, true);
        awaitStep("installing");
        // the answers come through the PendingIntent the app handed to the installer
        PendingIntent answer = PendingIntent.getBroadcast(app, 7, new Intent(app, UpdateReceiver.class)
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION with a confirm intent should lead to the NOTE_ID notification
        // and the "asked" step.
        answer.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Page.await(() -> shadowOf(nm).getNotification(AppUpdater.NOTE_ID) != null, 5000);
        awaitStep("asked");
        // A failing session reports PackageInstaller.STATUS_FAILURE, which is 1, hence
        // "install_failed status 1".
        shadowOf(app.getPackageManager().getPackageInstaller()).setSessionFails(sessions().get(0).getSessionId());
        Page.await(() -> steps().stream().anyMatch(s -> s.startsWith("install_failed status 1")), 10_000);
    }

    @Test
    public void afterAnUpdateItReportsAndAfterBootOnlyASignedInUserGetsTheNotice() {
        // Without this permission the notice could not be posted on recent Android.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        awaitStep("updated");
        // Clearing first means only the boot receiver's notice is counted.
        nm.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Page.await(() -> shadowOf(nm).getNotification(BootReceiver.ID) != null, 5000);
        assertEquals("Tap to connect RING-101", shadowOf(nm).getNotification(BootReceiver.ID)
                .extras.getString(android.app.Notification.EXTRA_TITLE));

        nm.cancelAll();
        // With the cookies gone the user counts as signed out, so the second boot must post no
        // notice.
        CookieManager.getInstance().removeAllCookies(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Page.await(() -> true, 0);
        assertNull(shadowOf(nm).getNotification(BootReceiver.ID));
    }
}
