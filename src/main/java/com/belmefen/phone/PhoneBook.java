/*
 * Mirrors a server-supplied contact list into the device address book, under one account of this
 * app's own type. sync fetches the list and a version string, and skips the rewrite when the
 * version and the row count both match the last run. Otherwise write reconciles the rows by key,
 * batching deletes before inserts, and add builds each contact's data rows from one item. setOn,
 * clear and sync share the preferences file named by PREFS; its "made" flag lets sync tell an
 * account removed outside the app from one never created. state reports all of this as one JSON
 * object.
 */
package com.belmefen.phone;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the phone's address book in step with the company's.
 *
 * The contacts live under an account of this app's own type.
 *
 *   GET  /v1/app/phonebook      list + cache version
 *   sourceid                    the contact key, the row's only anchor
 *   sync1                       a hash of the rest — unchanged rows aren't rewritten
 *
 * Off deletes the rows and the account.
 */
public class PhoneBook {
    /**
     * Account type; every query, count and delete filters rows by this type.
     */
    static final String TYPE = "com.belmefen.phone";
    static final String NAME = "RING-101";
    /**
     * Preferences keys used here are "on", "removed", "made", "v", "state", "at", "error" and
     * "written".
     */
    static final String PREFS = "ring101.phonebook";
    /**
     * Custom data mimetype for this app's per-number call rows; numberOf matches rows against it.
     */
    static final String MIME_CALL = "vnd.android.cursor.item/vnd.com.ring101.phone.call";

    static Account account() { return new Account(NAME, TYPE); }

    static boolean allowed(Context c) {
        return c.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
            && c.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so the phonebook is on until setOn(false) is called.
     */
    static boolean on(Context c) { return prefs(c).getBoolean("on", true); }

    /**
     * Any exception from AccountManager counts as the account being absent.
     */
    static boolean exists(Context c) {
        try {
            for (Account a : AccountManager.get(c).getAccountsByType(TYPE)) {
                if (NAME.equals(a.name)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** Marks the call as coming from this account's sync adapter. */
    private static Uri asSync(Uri u) {
        return u.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, NAME)
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, TYPE)
            .build();
    }

    /**
     * Counts only rows not flagged DELETED, and returns 0 without both permissions, on a null
     * cursor or on any failure; sync compares this with the server's item count.
     */
    static int count(Context c) {
        if (!allowed(c)) return 0;
        try (Cursor cu = c.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI, new String[]{ ContactsContract.RawContacts._ID },
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.DELETED + "=0",
                new String[]{ TYPE }, null)) {
            return cu == null ? 0 : cu.getCount();
        } catch (Exception e) { return 0; }
    }

    /**
     * Each put is inside one try, so a failure leaves the fields already added and drops the rest.
     */
    static JSONObject state(Context c) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences p = prefs(c);
            o.put("on", on(c));
            o.put("allowed", allowed(c));
            o.put("count", count(c));
            String state;
            // Precedence is off, then missing permission, then the stored sync state. For example,
            // on=false with removed=true reports "removed"; on=true without READ_CONTACTS reports
            // "permission" whatever the stored state says.
            if (!on(c)) state = p.getBoolean("removed", false) ? "removed" : "off";
            else if (!allowed(c)) state = "permission";
            else state = p.getString("state", "waiting");
            o.put("state", state);
            o.put("at", p.getLong("at", 0));
            o.put("error", p.getString("error", ""));
        } catch (Exception ignored) {}
        return o;
    }

    /** Turn the phonebook on or off; off removes every row this account wrote. */
    static synchronized void setOn(Context c, boolean value) {
        // Clearing "v" makes the next sync compare every row instead of trusting the version, and
        // "removed" is reset so a re-enabled phonebook no longer reports external removal.
        prefs(c).edit().putBoolean("on", value).putBoolean("removed", false)
            .remove("v").apply();
        if (!value) clear(c);
    }

    static synchronized void clear(Context c) {
        SharedPreferences p = prefs(c);
        // The version goes first, so even if the delete below fails, the next sync will not skip
        // on an old version.
        p.edit().remove("v").putString("state", "off").apply();
        ContentResolver cr = c.getContentResolver();
        try {
            if (allowed(c)) {
                // The delete uses the sync-adapter URI, so the provider removes the rows instead
                // of only flagging them for a sync adapter.
                cr.delete(asSync(ContactsContract.RawContacts.CONTENT_URI),
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{ TYPE });
            }
        } catch (Exception ignored) {}
        // Remove the account as well.
        try {
            if (exists(c)) AccountManager.get(c).removeAccountExplicitly(account());
        } catch (Exception ignored) {}
        // Resetting "made" keeps the next sync from reading the missing account as removed from
        // outside and switching itself off.
        prefs(c).edit().putBoolean("made", false).apply();
    }

    /**
     * Returns state(c) on every path. force bypasses both the version skip here and the per-row
     * hash skip in write, so every item is deleted and reinserted.
     */
    static synchronized JSONObject sync(Context c, String base, String cookie, boolean force) {
        SharedPreferences p = prefs(c);
        // Without base, or while off or lacking permission, no network call is made.
        if (!on(c) || !allowed(c) || base == null || base.isEmpty()) return state(c);
        // The account was made here before and is gone now: it was removed from
        // outside the app, so the phonebook turns itself off.
        if (p.getBoolean("made", false) && !exists(c)) {
            p.edit().putBoolean("on", false).putBoolean("removed", true).putBoolean("made", false)
                .remove("v").apply();
            return state(c);
        }
        try {
            HttpURLConnection u = (HttpURLConnection) new URL(base + "/v1/app/phonebook").openConnection();
            u.setConnectTimeout(10000); u.setReadTimeout(20000);
            if (cookie != null && !cookie.isEmpty()) u.setRequestProperty("Cookie", cookie);
            int code = u.getResponseCode();
            // A rejected cookie sets "signed out" but leaves "error" and "at" as they were.
            if (code == 401 || code == 403) {
                u.disconnect();
                p.edit().putString("state", "signed out").apply();
                return state(c);
            }
            // Any other non-200 status is recorded as an error with the code, e.g. "the server
            // answered 500".
            if (code != 200) { u.disconnect(); p.edit().putString("state", "error").putString("error", "the server answered " + code).apply(); return state(c); }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = u.getInputStream()) {
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) body.write(b, 0, n);
            }
            u.disconnect();
            JSONObject doc = new JSONObject(body.toString("UTF-8"));
            // A missing "v" becomes "", which still goes through the same comparison with the
            // stored version.
            String v = doc.optString("v", "");
            JSONArray items = doc.optJSONArray("items");
            if (items == null) items = new JSONArray();

            // The account must exist before write inserts rows tagged with its name and type.
            ensureAccount(c);
            // The skip needs both an equal version and an equal row count, so rows deleted on the
            // device since the last run force a rewrite even when the version is unchanged.
            if (!force && v.equals(p.getString("v", null)) && count(c) == items.length()) {
                p.edit().putString("state", "ready").putString("error", "").putLong("at", System.currentTimeMillis()).apply();
                return state(c);
            }
            int written = write(c, items, base, cookie, force);
            // "v" is stored only after write succeeds; if write throws, the old version stays and
            // the next sync tries again.
            p.edit().putString("v", v).putString("state", "ready").putString("error", "")
                .putLong("at", System.currentTimeMillis()).putInt("written", written).apply();
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null".
            p.edit().putString("state", "error").putString("error", String.valueOf(e.getMessage())).apply();
        }
        return state(c);
    }

    /** Creates the account if it is missing and sets its contacts visible and unsynced. */
    private static void ensureAccount(Context c) {
        AccountManager am = AccountManager.get(c);
        // "made" is set right after, marking that the account is now expected to exist.
        if (!exists(c)) am.addAccountExplicitly(account(), null, null);
        prefs(c).edit().putBoolean("made", true).apply();
        try {
            ContentResolver cr = c.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
            v.put(ContactsContract.Settings.SHOULD_SYNC, 0);
            Uri settings = asSync(ContactsContract.Settings.CONTENT_URI);
            // The account's Settings row is updated first; an insert with the account name and
            // type follows only when no row matched.
            int n = cr.update(settings, v, ContactsContract.Settings.ACCOUNT_NAME + "=? AND "
                + ContactsContract.Settings.ACCOUNT_TYPE + "=?", new String[]{ NAME, TYPE });
            if (n == 0) {
                v.put(ContactsContract.Settings.ACCOUNT_NAME, NAME);
                v.put(ContactsContract.Settings.ACCOUNT_TYPE, TYPE);
                cr.insert(settings, v);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the first 8 of the 20 SHA-1 bytes as 16 lowercase hex digits; if hashing fails, it
     * returns String.hashCode in decimal. The result is stored in SYNC1 and compared on later
     * runs.
     */
    private static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(String.format("%02x", d[i]));
            return b.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }

    /** Returns how many rows were actually written. */
    private static int write(Context c, JSONArray items, String base, String cookie, boolean force) throws Exception {
        ContentResolver cr = c.getContentResolver();
        // Maps each key to the raw contact id of the first live row found for it.
        Map<String, long[]> seen = new HashMap<>();   // key → {rawId}
        Map<String, String> hashOf = new HashMap<>(); // key → sync1 hash, for the unchanged-row skip
        List<Long> toDelete = new ArrayList<>();
        try (Cursor cu = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID,
                    ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.DELETED },
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{ TYPE }, null)) {
            while (cu != null && cu.moveToNext()) {
                long id = cu.getLong(0);
                String key = cu.getString(1);
                // Rows with no SOURCE_ID, rows flagged deleted, and any second row for a key
                // already seen all go to toDelete, so each key ends with at most one row.
                if (key == null || cu.getInt(3) != 0 || seen.containsKey(key)) { toDelete.add(id); continue; }
                seen.put(key, new long[]{ id }); hashOf.put(key, cu.getString(2));
            }
        }
        ArrayList<JSONObject> toAdd = new ArrayList<>();
        ArrayList<String> toAddHash = new ArrayList<>();
        Set<String> keep = new java.util.HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String key = it.optString("key", "");
            // keep.add returns false for a key already in the set, so only the first item for a
            // key is used; later duplicates are ignored.
            if (key.isEmpty() || !keep.add(key)) continue;   // skip empty and duplicate keys
            // the whole item goes into the hash, so any change rewrites the row
            String js = "p2|" + it.toString();
            String h = hash(js);
            // An unchanged item whose hash matches its row's SYNC1 is left alone and counts
            // neither as written nor as deleted.
            if (!force && seen.containsKey(key) && h.equals(hashOf.get(key))) continue;
            // A changed row is deleted and inserted again, not updated in place, so its old data
            // rows go with it.
            if (seen.containsKey(key)) toDelete.add(seen.get(key)[0]);
            toAdd.add(it); toAddHash.add(h);
        }
        // Keys on the device but absent from the server list are deleted.
        for (String key : seen.keySet()) if (!keep.contains(key)) toDelete.add(seen.get(key)[0]);

        ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<>();
        for (long id : toDelete) {
            ops.add(android.content.ContentProviderOperation.newDelete(
                asSync(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id))).build());
            // Deletes are flushed in batches of up to 300 and all finish before the first insert
            // is queued.
            if (ops.size() >= 300) flush(cr, ops);
        }
        flush(cr, ops);
        int written = 0;
        for (int i = 0; i < toAdd.size(); i++) {
            JSONObject it = toAdd.get(i);
            // The avatar is downloaded here, once per added contact, while building its
            // operations.
            add(ops, it, it.optString("key"), toAddHash.get(i), picture(it.optString("pic", ""), base, cookie));
            // Counts contacts queued for insert; unchanged rows that were skipped are not counted.
            written++;
            // The size check runs only after a whole contact is added, so its back-references
            // never span two batches, and one batch can pass 300 by up to one contact's
            // operations.
            if (ops.size() >= 300) flush(cr, ops);
        }
        flush(cr, ops);
        return written;
    }

    private static void flush(ContentResolver cr, ArrayList<android.content.ContentProviderOperation> ops) throws Exception {
        if (ops.isEmpty()) return;
        cr.applyBatch(ContactsContract.AUTHORITY, ops);
        // Clearing after applyBatch lets the list be reused, and the next contact's backref index
        // starts again from 0.
        ops.clear();
    }

    /** → a phone_v2 type. Anything unknown is TYPE_CUSTOM with the server's words on it. */
    private static int phoneType(String label) {
        // A null label maps to "" and falls to the default, TYPE_CUSTOM.
        switch (label == null ? "" : label) {
            case "main": return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
            case "mobile": return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            case "work": return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            case "home": return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            case "other": return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
            default: return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        }
    }

    private static String phoneLabel(String label) {
        // Used only for TYPE_CUSTOM numbers: "extension" becomes "RING-101 extension", null or ""
        // becomes "RING-101", and any other label such as "fax" is kept as given.
        if ("extension".equals(label)) return "RING-101 extension";
        return label == null || label.isEmpty() ? "RING-101" : label;
    }

    private static void add(ArrayList<android.content.ContentProviderOperation> ops,
                            JSONObject it, String key, String rev, byte[] pic) {
        // The index of the RawContacts insert within ops, which every data row of this contact
        // points back to for its RAW_CONTACT_ID.
        int backref = ops.size();
        ops.add(android.content.ContentProviderOperation
            .newInsert(asSync(ContactsContract.RawContacts.CONTENT_URI))
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, NAME)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, TYPE)
            .withValue(ContactsContract.RawContacts.SOURCE_ID, key)
            .withValue(ContactsContract.RawContacts.SYNC1, rev).build());

        String display = it.optString("name", "");
        String first = it.optString("first", "");
        String last = it.optString("last", "");

        android.content.ContentProviderOperation.Builder name = android.content.ContentProviderOperation
            .newInsert(asSync(ContactsContract.Data.CONTENT_URI))
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backref)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, display);
        // Given and family names are written only if either is present, and an empty part is
        // stored as null rather than "".
        if (!first.isEmpty() || !last.isEmpty()) {
            name.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, first.isEmpty() ? null : first)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, last.isEmpty() ? null : last);
        }
        ops.add(name.build());

        String company = it.optString("company", "");
        String title = it.optString("title", "");
        // The organization row is added only when company or title is non-empty, and it is always
        // typed TYPE_WORK.
        if (!company.isEmpty() || !title.isEmpty()) {
            ops.add(android.content.ContentProviderOperation
                .newInsert(asSync(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backref)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company.isEmpty() ? null : company)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title.isEmpty() ? null : title)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                    ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                .build());
        }

        JSONArray nums = it.optJSONArray("numbers");
        // Only the first 12 array positions are read; null or empty entries among them still use
        // up a position.
        for (int i = 0; nums != null && i < nums.length() && i < 12; i++) {
            JSONObject n = nums.optJSONObject(i);
            if (n == null) continue;
            String num = n.optString("number", "");
            String label = n.optString("label", "");
            if (num.isEmpty()) continue;
            int type = phoneType(label);
            android.content.ContentProviderOperation.Builder b = android.content.ContentProviderOperation
                .newInsert(asSync(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backref)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, num)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
            // Only custom-typed numbers get a LABEL, because the standard types carry their own
            // label.
            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                b.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phoneLabel(label));
            }
            ops.add(b.build());

            // a row of this app's own mimetype, so the contact offers calling the number through it
            ops.add(android.content.ContentProviderOperation
                .newInsert(asSync(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backref)
                .withValue(ContactsContract.Data.MIMETYPE, MIME_CALL)
                .withValue(ContactsContract.Data.DATA1, num)
                .withValue(ContactsContract.Data.DATA2, NAME)
                .withValue(ContactsContract.Data.DATA3, "Call " + Avatar.pretty(num) + " with RING-101")
                .build());
        }

        // No photo row is added when the avatar could not be fetched or decoded.
        if (pic != null) {
            ops.add(android.content.ContentProviderOperation
                .newInsert(asSync(ContactsContract.Data.CONTENT_URI))
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backref)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, pic)
                .build());
        }
    }

    /** Fetch an avatar, cropped square and scaled to at most 720px. */
    private static byte[] picture(String key, String base, String cookie) {
        // Only paths under /v1/app/avatar/ are fetched; anything else, including "", gives no
        // picture.
        if (key == null || !key.startsWith("/v1/app/avatar/")) return null;
        try {
            // The size parameter is joined with "&" when the path already has a query and with "?"
            // otherwise, e.g. "/v1/app/avatar/7" becomes "/v1/app/avatar/7?size=l".
            HttpURLConnection u = (HttpURLConnection) new URL(base + key + (key.contains("?") ? "&" : "?") + "size=l").openConnection();
            u.setConnectTimeout(8000); u.setReadTimeout(8000);
            if (cookie != null && !cookie.isEmpty()) u.setRequestProperty("Cookie", cookie);
            if (u.getResponseCode() != 200) { u.disconnect(); return null; }
            Bitmap src;
            try (InputStream in = u.getInputStream()) { src = BitmapFactory.decodeStream(in); }
            u.disconnect();
            // decodeStream returns null for data it cannot decode, and that means no photo.
            if (src == null) return null;
            int s = Math.min(src.getWidth(), src.getHeight());
            // Crops the centered square of the shorter side: a 1200x800 image gives s=800, an x
            // offset of 200 and a y offset of 0.
            Bitmap sq = Bitmap.createBitmap(src, (src.getWidth() - s) / 2, (src.getHeight() - s) / 2, s, s);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Only squares larger than 720 are scaled: the 800 square becomes 720x720, while a 500
            // square stays 500x500.
            Bitmap small = Bitmap.createScaledBitmap(sq, Math.min(720, s), Math.min(720, s), true);
            small.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return out.toByteArray();
        } catch (Exception e) { return null; }
    }

    /** Resolve a contact data URI to a number of this app's call rows, or null. */
    static String numberOf(Context c, Uri contact) {
        if (contact == null) return null;
        try (Cursor cu = c.getContentResolver().query(contact,
                new String[]{ ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 }, null, null, null)) {
            // Only the first row of the URI is read, and its DATA1 is returned only when that row
            // has this app's call mimetype.
            if (cu != null && cu.moveToFirst() && MIME_CALL.equals(cu.getString(0))) {
                return cu.getString(1);
            }
        } catch (Exception ignored) {}
        return null;
    }
}
