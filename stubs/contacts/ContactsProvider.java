// Stand-in for the phone's contacts provider (authority com.android.contacts), which this JVM
// lacks; registered under Robolectric. Raw contacts, data rows, account settings and phone
// lookup on SQLite, with values as parameters.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The tables live in an in-memory database, so every row is gone once the provider is shut
        // down or created again, unlike the device's contacts provider, which keeps them in a
        // database file.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, sync1 TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
        for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
        db.execSQL(data.append(", data15 BLOB)").toString());
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER,"
                + " should_sync INTEGER)");
        return true;
    }

    @Override
    public void shutdown() { db.close(); }

    /** The table a URI names, and the row id when it names one row (else -1). */
    private static String table(Uri uri) {
        String t = uri.getPathSegments().get(0);
        // Only these three tables are served; a URI for contacts, groups or any other path that
        // the device provider answers throws here.
        if (!t.equals("raw_contacts") && !t.equals("data") && !t.equals("settings"))
            throw new IllegalArgumentException("not served here: " + uri);
        return t;
    }

    private static long rowId(Uri uri) {
        return uri.getPathSegments().size() > 1 ? ContentUris.parseId(uri) : -1;
    }

    /** The selection, narrowed to the URI's row when it names one. */
    private static String where(Uri uri, String selection) {
        if (rowId(uri) < 0) return selection;
        String one = "_id = " + rowId(uri);
        return selection == null ? one : "(" + selection + ") AND " + one;
    }

    private static boolean asSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) return lookup(uri.getLastPathSegment(), projection);
        return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
    }

    /** The contacts that have a number whose digits match, as PhoneLookup answers. */
    private Cursor lookup(String number, String[] projection) {
        String want = digits(number);
        MatrixCursor out = new MatrixCursor(projection);
        try (Cursor c = db.rawQuery("SELECT p.data1, n.data1 FROM data p JOIN raw_contacts r ON r._id = p.raw_contact_id"
                + " LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = ?"
                + " WHERE p.mimetype = ? AND r.deleted = 0", new String[] {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE })) {
            while (c.moveToNext()) {
                if (want.isEmpty() || !digits(c.getString(0)).endsWith(want) && !want.endsWith(digits(c.getString(0)))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    if (ContactsContract.PhoneLookup.DISPLAY_NAME.equals(projection[i])) row[i] = c.getString(1);
                out.addRow(row);
            }
        }
        return out;
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    @Override
    public String getType(Uri uri) {
        if (table(uri).equals("data") && rowId(uri) >= 0) {
            try (Cursor c = db.query("data", new String[] { "mimetype" }, "_id = ?",
                    new String[] { String.valueOf(rowId(uri)) }, null, null, null)) {
                if (c.moveToFirst()) return c.getString(0);
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    /** Raw contacts go at once for a sync adapter (with their data); others are only flagged. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String t = table(uri);
        if (!t.equals("raw_contacts")) return db.delete(t, where(uri, selection), args);
        if (!asSyncAdapter(uri)) {
            ContentValues flag = new ContentValues();
            flag.put("deleted", 1);
            return db.update(t, flag, where(uri, selection), args);
        }
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query(t, new String[] { "_id" }, where(uri, selection), args, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        for (String id : ids) {
            db.delete("data", "raw_contact_id = ?", new String[] { id });
            db.delete(t, "_id = ?", new String[] { id });
        }
        return ids.size();
    }
}
