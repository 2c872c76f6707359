/*
 * Tests the app's car screen, with androidx.car.app's test classes playing the car's head unit.
 * Each test builds a fresh TestCarContext and sends a handshake at the latest API level. open()
 * then creates a session from CarService, starts its top screen and waits for loading to end. The
 * tests change either the host (a smaller list limit, an older API level, cleared cookies) or the
 * server's car data, then read rows, toasts or the INVITEs the server received.
 */
package com.belmefen.phone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.CookieManager;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.TabTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Android Auto, with app-testing's TestCarContext as the head unit. */
public class CarTest extends ServerTest {
    /**
     * A new context is made before each test, so a handshake level or a ConstraintManager override
     * set by one test never reaches the next.
     */
    TestCarContext car;

    @Before
    public void headUnit() {
        // Tests that need a different API level call updateHandshakeInfo again before open(); the
        // older-head-unit test does this with level 5.
        car = TestCarContext.createCarContext(app);
        // the handshake a head unit makes
        car.updateHandshakeInfo(new androidx.car.app.HandshakeInfo("com.google.android.projection.gearhead",
                androidx.car.app.versioning.CarAppApiLevels.getLatest()));
    }

    /** The head unit opens the app's session; its screen starts and loads. */
    Screen open() {
        CarService service = Robolectric.setupService(CarService.class);
        // Moving the session to CREATED makes it push its first screen onto the context's
        // ScreenManager, which is why getTop on the next line can fetch it.
        new SessionController(service.onCreateSession(), car, new Intent()).moveToState(Lifecycle.State.CREATED);
        Screen screen = car.getCarService(androidx.car.app.ScreenManager.class).getTop();
        new ScreenController(screen).moveToState(Lifecycle.State.STARTED);
        // Runs the main looper for up to 10 s. The wait ends as soon as the template is anything
        // but a ListTemplate still loading, so a signed-out MessageTemplate returns at once.
        Page.await(() -> !(screen.onGetTemplate() instanceof ListTemplate && ((ListTemplate) screen.onGetTemplate()).isLoading()), 10_000);
        return screen;
    }

    /**
     * Only works on the tabbed layout: it casts through TabTemplate to the active tab's
     * ListTemplate and its single list, so any other template throws ClassCastException.
     */
    static List<Row> rows(Template t) {
        ItemList l = ((ListTemplate) ((TabTemplate) t).getTabContents().getTemplate()).getSingleList();
        List<Row> out = new ArrayList<>();
        for (Object o : l.getItems()) out.add((Row) o);
        return out;
    }

    /**
     * Joins the title with the first text line, giving for example "Ann Lee | Incoming · May 12";
     * a row with no text lines throws IndexOutOfBoundsException.
     */
    static String text(Row r) { return r.getTitle() + " | " + r.getTexts().get(0); }

    /**
     * Sends the row's click through its delegate; the anonymous callback keeps OnDoneCallback's
     * default methods, so the result is ignored.
     */
    static void click(Row r) throws Exception {
        r.getOnClickDelegate().sendClick(new OnDoneCallback() {});
    }

    @Test
    public void signedInTheScreenListsRecentsAndContactsInTheirOrder() throws Exception {
        Screen s = open();
        List<Row> recents = rows(s.onGetTemplate());
        assertEquals(3, recents.size());
        assertTrue(text(recents.get(0)).startsWith("Bob Ray | Missed · "));
        assertEquals("(555) 999-0000 | Outgoing · Yesterday", text(recents.get(1)));
        assertEquals("Ann Lee | Incoming · May 12", text(recents.get(2)));

        ((TabTemplate) s.onGetTemplate()).getTabCallbackDelegate().sendTabSelected("contacts", new OnDoneCallback() {});
        List<Row> contacts = rows(s.onGetTemplate());
        assertEquals("Ann Lee | Ext 101 · Available", text(contacts.get(0)));
        assertEquals("Pizza Place | (555) 999-0000", text(contacts.get(1)));
        assertEquals("Bob Ray | Ext 102 · Do not disturb", text(contacts.get(2)));
    }

    @Test
    public void aHeadUnitsSmallerListLimitCapsTheRows() throws Exception {
        androidx.car.app.HostDispatcher host = new androidx.car.app.HostDispatcher();
        // A host whose constraint service reports a content limit of 4 for every kind asked, with
        // app-driven refresh turned off.
        host.setCarHost(new androidx.car.app.ICarHost.Stub() {
            @Override public void startCarApp(Intent i) {}
            @Override public void finish() {}
            @Override public android.os.IBinder getHost(String type) {
                return new androidx.car.app.constraints.IConstraintHost.Stub() {
                    @Override public int getContentLimit(int kind) { return 4; }
                    @Override public boolean isAppDrivenRefreshEnabled() { return false; }
                };
            }
        });
        car.overrideCarService(ConstraintManager.class, ConstraintManager.create(car, host));
        org.json.JSONArray recents = server.car.getJSONArray("recents");
        // Appends copies of the first three recents, taking the list from 3 entries to 6. Seeing
        // exactly 4 rows therefore shows that the host's limit of 4 capped the list.
        for (int i = 0; i < 3; i++) recents.put(recents.get(i));
        assertEquals(4, rows(open().onGetTemplate()).size());
    }

    @Test
    public void anOlderHeadUnitStacksOnlyTheSectionsThatHaveRows() throws Exception {
        // At level 5 the screen returns a ListTemplate with sectioned lists instead of tabs. With
        // recents emptied, Contacts is the only section left.
        car.updateHandshakeInfo(new androidx.car.app.HandshakeInfo("com.google.android.projection.gearhead", 5));
        server.car.put("recents", new org.json.JSONArray());
        ListTemplate t = (ListTemplate) open().onGetTemplate();
        assertEquals(1, t.getSectionedLists().size());
        assertEquals("Contacts", t.getSectionedLists().get(0).getHeader().toString());
    }

    @Test
    public void aTapCallsWhenTheLineHasAnAccountAndSaysToOpenTheAppOtherwise() throws Exception {
        Screen s = open();
        // The first recent row (Bob Ray) is tapped twice. Before saveAccount it only shows a
        // toast; afterwards it shows "Calling…" and an INVITE to 5551230002 must reach the server
        // within 10 s.
        click(rows(s.onGetTemplate()).get(0));
        assertEquals("Open RING-101 on the phone once, then try again", lastToast());

        saveAccount();
        click(rows(s.onGetTemplate()).get(0));
        assertEquals("Calling Bob Ray…", lastToast());
        Page.await(() -> !server.received("INVITE sip:5551230002@").isEmpty(), 10_000);
    }

    String lastToast() {
        // Throws if no toast has been shown yet, because index size-1 is then -1.
        List<CharSequence> t = car.getCarService(TestAppManager.class).getToastsShown();
        return t.get(t.size() - 1).toString();
    }

    @Test
    public void signedOutItShowsTheSignInMessage() {
        // Removing all cookies signs the app out, so open() ends on the MessageTemplate instead of
        // a list.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("Sign in to RING-101 on the phone first",
                ((MessageTemplate) open().onGetTemplate()).getMessage().toString());
    }

    @Test
    public void aFailedRefreshKeepsTheLastList() throws Exception {
        Screen s = open();
        server.car = null;
        // load is not public, so reflection is used to force one extra refresh; open() made the
        // first GET of /v1/app/car.
        java.lang.reflect.Method load = s.getClass().getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(s);
        // First waits for the second GET. The 300 ms sleep plus one looper idle (an await whose
        // condition is already true) lets a late result be posted before the 3 original rows are
        // checked.
        Page.await(() -> server.http.stream().filter(h -> h.startsWith("GET /v1/app/car")).count() == 2, 5000);
        Thread.sleep(300);
        Page.await(() -> true, 0);
        assertEquals(3, rows(s.onGetTemplate()).size());
    }

    @Test
    public void theHostValidatorFollowsTheDebuggableFlag() {
        CarService service = Robolectric.setupService(CarService.class);
        HostValidator strict = service.createHostValidator();
        assertNotSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, strict);
        assertFalse(strict.getAllowedHosts().isEmpty());
        // Setting FLAG_DEBUGGABLE on the app's ApplicationInfo switches createHostValidator from a
        // validator with a non-empty allowed-host list to the allow-all one.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator());
    }
}
