/*
 * Tests the phonebook plugin call, which writes the company directory into the device contacts
 * under the app's account. Before each test it grants the contacts permissions and installs a
 * ContactsProvider at the contacts authority, and it shuts that provider down after each test. raw
 * and data read back what a sync wrote through the ContentResolver. The tests cover a first sync,
 * an unchanged resync, a changed directory, turning it off, the account removed from outside,
 * signing out, a contact's call row, and adding the account from settings.
 */
package com.belmefen.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;

import company.CompanyServer;

import contacts.ContactsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The company phonebook in the phone's contacts, and a call from a contact's row. */
public class PhoneBookTest extends LineTest {
    ContentResolver cr;
    ContactsProvider provider;

    @Before
    public void contacts() throws Exception {
        cr = app.getContentResolver();
        // Permissions are granted before the provider is installed, so the plugin's contact
        // queries and writes can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void closeContacts() { provider.shutdown(); }

    /**
     * Returns the "data" object of the plugin's reply, which holds state, count and on.
     */
    JSObject phonebook(String options) throws Exception { return page.call("phonebook", options).getJSObject("data"); }

    /** Each raw contact of the app's account: sourceid → its id. */
    List<String> raw() {
        // Strings of the form "sourceid#_id", sorted by sourceid so ann comes before bob. An equal
        // list after a resync means no raw contact was rewritten; a new _id means one was.
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "sourceid", "_id" },
                "account_type = ? AND account_name = ?", new String[] { PhoneBook.TYPE, PhoneBook.NAME }, "sourceid")) {
            while (c.moveToNext()) out.add(c.getString(0) + "#" + c.getLong(1));
        }
        return out;
    }

    /** The data rows of a contact, as "mimetype|data1|data3", photo rows as "photo". */
    List<String> data(String key) {
        List<String> out = new ArrayList<>();
        // Data rows of the raw contact with that sourceid, in _id order. A null data1 or data3
        // shows as the text "null".
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { "mimetype", "data1", "data3", "data15" },
                "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE sourceid = ?)", new String[] { key }, "_id")) {
            while (c.moveToNext()) out.add(c.getBlob(3) != null ? "photo" : c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        return out;
    }

    /**
     * True only when exactly one account of the phonebook type exists.
     */
    boolean account() { return AccountManager.get(app).getAccountsByType(PhoneBook.TYPE).length == 1; }

    @Test
    public void aSyncWritesEachContactAndRewritesOnlyWhatChanged() throws Exception {
        JSObject s = phonebook("{\"on\":true}");
        assertEquals("ready", s.getString("state"));
        assertEquals(2, s.getInt("count"));
        assertTrue(account());
        List<String> ann = data("ann");
        assertTrue(ann.contains(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "|Ann Lee|null"));
        assertTrue(ann.contains(CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "|Belmefen|null"));
        assertTrue(ann.contains(CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "|101|RING-101 extension"));
        assertTrue(ann.contains(CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "|5551230001|null"));
        assertTrue(ann.contains(PhoneBook.MIME_CALL + "|5551230001|Call (555) 123-0001 with RING-101"));
        assertTrue(ann.contains("photo"));
        // Bob has 3 data rows (4 minus 1).
        assertEquals(4, data("bob").size() + 1);   // name, number, call row; no company, no photo

        List<String> before = raw();
        phonebook("{}");
        // A sync with nothing changed leaves every sourceid and _id as it was.
        assertEquals(before, raw());

        // The directory starts as ann then bob. Removing index 0 leaves bob, who is then replaced
        // with different details. The sync then reports count 1, ann's raw contact is gone, and
        // bob's _id differs from his old one, so his row was rewritten.
        server.directory.remove(0);
        server.directory.set(0, CompanyServer.person("bob", "Bob Ray", "Belmefen", "", "5551230002", "work"));
        assertEquals(1, phonebook("{}").getInt("count"));
        List<String> after = raw();
        assertEquals(1, after.size());
        assertTrue(after.get(0).startsWith("bob#"));
        assertNotEquals(before.get(1), after.get(0));
    }

    @Test
    public void offRemovesTheRowsAndTheAccount() throws Exception {
        phonebook("{\"on\":true}");
        JSObject s = phonebook("{\"on\":false}");
        assertEquals("off", s.getString("state"));
        assertTrue(raw().isEmpty());
        assertFalse(account());
    }

    @Test
    public void anAccountRemovedFromOutsideTurnsItOff() throws Exception {
        phonebook("{\"on\":true}");
        // The account is removed without the plugin knowing; the next sync reports "removed" with
        // on false.
        AccountManager.get(app).removeAccountExplicitly(PhoneBook.account());
        JSObject s = phonebook("{}");
        assertEquals("removed", s.getString("state"));
        assertFalse(s.getBoolean("on"));
    }

    @Test
    public void signedOutKeepsTheRowsAndSaysSo() throws Exception {
        phonebook("{\"on\":true}");
        // Signed out, even a forced sync leaves both raw contacts in place and reports "signed
        // out".
        CookieManager.getInstance().removeAllCookies(null);
        JSObject s = phonebook("{\"force\":true}");
        assertEquals("signed out", s.getString("state"));
        assertEquals(2, raw().size());
    }

    @Test
    public void aContactsCallRowOpensTheAppAndDialsItsNumber() throws Exception {
        // The line is registered first so the call row can dial. The row is found by its custom
        // mimetype and number, and its content type must be that same mimetype. An ACTION_VIEW
        // intent for it then sends an INVITE to 5551230002.
        registered();
        phonebook("{\"on\":true}");
        long row;
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { "_id" }, "mimetype = ? AND data1 = ?",
                new String[] { PhoneBook.MIME_CALL, "5551230002" }, null)) {
            c.moveToFirst();
            row = c.getLong(0);
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(row));
        assertEquals(PhoneBook.MIME_CALL, cr.getType(uri));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
        Page.await(() -> !server.received("INVITE sip:5551230002@").isEmpty(), 10_000);
    }

    @Test
    public void addingTheAccountInSettingsOpensTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AccountService.class).onBind(new Intent("android.accounts.AccountAuthenticator")));
        Bundle[] result = new Bundle[1];
        auth.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle b) { result[0] = b; }
            @Override public void onRequestContinued() {}
            @Override public void onError(int code, String message) {}
        }, PhoneBook.TYPE, null, null, new Bundle());
        Intent open = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
