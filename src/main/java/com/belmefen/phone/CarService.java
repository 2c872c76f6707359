/*
 * Runs the Android Auto entry point: each session opens one Home screen, which fetches a JSON
 * payload from the server returned by Ring101Plugin.base, sending the WebView's session cookie,
 * and shows call history and colleagues as rows that dial when tapped. load() does the fetch on a
 * worker thread and posts the result to the main looper, where data, note and loading change and
 * invalidate() asks the host for a new template. onGetTemplate picks a loading, message, tabbed or
 * sectioned layout from data, note and the host API level. onStart and tab switches reload only
 * when the last request started more than 20 seconds earlier.
 */
package com.belmefen.phone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Tab;
import androidx.car.app.model.TabContents;
import androidx.car.app.model.TabTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.validation.HostValidator;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android Auto: recents and contacts.
 */
public class CarService extends CarAppService {

    @Override
    public HostValidator createHostValidator() {
        // Debuggable builds accept any host; other builds accept only the hosts in the car
        // library's allowlist array resource.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build();
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        return new Session() {
            @NonNull
            @Override
            public Screen onCreateScreen(@NonNull Intent intent) {
                // The launching intent is not read, so every session opens on the same Home
                // screen.
                return new Home(getCarContext());
            }
        };
    }

    /** Recents + contacts tabs, loaded from the same /v1/app/car payload. */
    static class Home extends Screen implements DefaultLifecycleObserver {
        private JSONObject data;
        /**
         * Error text shown while there is no data; it is cleared whenever a payload arrives.
         */
        private String note = null;
        /**
         * Content id of the active tab; contacts() is built only when this is exactly "contacts",
         * and any other value shows recents.
         */
        private String tab = "recents";
        /**
         * Zero makes the first onStart always load.
         */
        private long loadedAt = 0;
        private boolean loading = false;
        /**
         * Icons built by iconFor, keyed by number and name; entries are never removed while the
         * screen lives.
         */
        private final Map<String, CarIcon> icons = new HashMap<>();
        private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        /**
         * Maps the payload's status codes to row labels; an unknown or missing code maps to null,
         * and personRow then adds no label.
         */
        private static final Map<String, String> STATUS = new HashMap<>();
        static {
            STATUS.put("available", "Available");
            STATUS.put("away", "Away");
            STATUS.put("dnd", "Do not disturb");
            STATUS.put("lunch", "Lunch");
            STATUS.put("on_road", "On the road");
            STATUS.put("off_work", "Off work");
        }

        Home(CarContext ctx) {
            super(ctx);
            // Registering as an observer makes onStart below run each time the screen starts.
            getLifecycle().addObserver(this);
        }

        @Override public void onStart(@NonNull androidx.lifecycle.LifecycleOwner o) {
            if (System.currentTimeMillis() - loadedAt > 20_000) load();
        }

        /** Fetches /v1/app/car with the WebView's session cookie. */
        private void load() {
            // onStart and tab switches can both call this, and the flag allows only one request at
            // a time.
            if (loading) return;
            loading = true;
            // The throttle counts from when the request starts, so a failed fetch is not retried
            // until 20 seconds have passed.
            loadedAt = System.currentTimeMillis();
            String base = Ring101Plugin.base(getCarContext().getApplicationContext());
            String cookie = null;
            // If getCookie throws, cookie stays null and the worker reports the sign-in message
            // without sending a request.
            try { cookie = CookieManager.getInstance().getCookie(base); } catch (Exception e) {}
            final String ck = cookie;
            new Thread(() -> {
                JSONObject got = null;
                String err = "No connection to RING-101";
                HttpURLConnection c = null;
                // A null or empty cookie skips the request entirely.
                if (ck == null || ck.isEmpty()) err = "Sign in to RING-101 on the phone first";
                else try {
                    c = (HttpURLConnection) new java.net.URL(base + "/v1/app/car").openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(15000);
                    c.setRequestProperty("Cookie", ck);
                    // Any code other than 200, 401 or 403, a thrown exception or a JSON parse
                    // failure leaves got null and err at the default message.
                    int code = c.getResponseCode();
                    if (code == 200) {
                        // collect the raw bytes first so multi-byte characters are never split
                        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                        try (java.io.InputStream in = c.getInputStream()) {
                            // Copies 16 KB chunks until read returns no more bytes.
                            byte[] b = new byte[16384]; int n;
                            while ((n = in.read(b)) > 0) body.write(b, 0, n);
                        }
                        got = new JSONObject(body.toString("UTF-8")); err = null;
                    } else if (code == 401 || code == 403) err = "Sign in to RING-101 on the phone first";
                } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
                // Final copies so the main-thread lambda can capture the results.
                final JSONObject fg = got; final String fe = err;
                // State fields are changed and invalidate() is called only on the main looper,
                // alongside the lifecycle and template callbacks.
                main.post(() -> {
                    // The flag is reset here rather than on the worker, so a new load cannot start
                    // before this result is applied.
                    loading = false;
                    if (fg != null) { data = fg; note = null; }
                    else if (data == null) note = fe; // keep last good list on a flaky refresh
                    // Asks the host to call onGetTemplate again with the new state.
                    invalidate();
                });
            }).start();
        }

        private int limit() {
            int cap = 6;
            // The host's limit: a reported 4 gives 4, a reported 100 gives 100. Any exception keeps 6.
            try { cap = getCarContext().getCarService(ConstraintManager.class).getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST); }
            catch (Exception ignored) {}
            return cap;
        }

        /** Cached avatar for a short extension, else the contact photo, else a drawn monogram; kept per number and name. */
        private CarIcon iconFor(String number, String name) {
            // A number listed under two different names gets two separate icons.
            String k = number + "|" + name;
            CarIcon cached = icons.get(k);
            if (cached != null) return cached;
            Context ctx = getCarContext().getApplicationContext();
            // Keeps digits only; for example "x-204" becomes "204". That has 3 digits, inside the
            // 2 to 6 range, so the cached avatar is tried first.
            String d = number.replaceAll("[^0-9]", "");
            Bitmap src = (d.length() >= 2 && d.length() <= 6) ? Avatar.cached(ctx, d) : null;
            if (src == null) src = Avatar.contactPhoto(ctx, number);
            // A found photo is cropped to a 128-pixel circle; otherwise a monogram is drawn from
            // the name, or from the number when the name is empty.
            Bitmap rounded = src != null ? Avatar.circle(src, 128) : Avatar.make(name.isEmpty() ? number : name, 128);
            CarIcon ic = new CarIcon.Builder(IconCompat.createWithBitmap(rounded)).build();
            icons.put(k, ic);
            return ic;
        }

        private void call(String number, String name) {
            // The toast text depends on whether dialNow reports that the call was started.
            boolean fired = Ring101Plugin.dialNow(number);
            CarToast.makeText(getCarContext(),
                    fired ? "Calling " + (name.isEmpty() ? Avatar.pretty(number) : name) + "…"
                          : "Open RING-101 on the phone once, then try again",
                    CarToast.LENGTH_LONG).show();
        }

        /** "14:32" for today, "Yesterday", or "May 12" — UTC ISO timestamp to device-local. */
        private String when(String at) {
            try {
                // The payload time is read as UTC, and the later calendar comparisons use the
                // device's default zone, so "today" and "Yesterday" follow local days.
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                in.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Keeps only the first 19 characters, the length of the pattern, which drops
                // fractional seconds and any zone suffix.
                java.util.Date d = in.parse(at.length() > 19 ? at.substring(0, 19) : at);
                Calendar now = Calendar.getInstance();
                Calendar then = Calendar.getInstance(); then.setTime(d);
                if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                        && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
                    return DateFormat.getTimeFormat(getCarContext()).format(d);
                // Moves "now" back one day; Calendar.add also moves the year, so the first day of
                // a year correctly matches the last day of the previous year.
                now.add(Calendar.DAY_OF_YEAR, -1);
                if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                        && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
                    return "Yesterday";
                // Older calls show month and day in US English with no year. Any parse error
                // returns an empty string.
                return new SimpleDateFormat("MMM d", Locale.US).format(d);
            } catch (Exception e) { return ""; }
        }

        private ItemList recents() {
            ItemList.Builder b = new ItemList.Builder()
                    .setNoItemsMessage(note != null ? note : "No calls yet");
            // optJSONArray gives null for a missing or non-array key, and the loop condition then
            // adds no rows.
            JSONArray recents = data == null ? null : data.optJSONArray("recents");
            // limit() is queried on every iteration; the rows stop at the host's list limit.
            for (int i = 0; recents != null && i < recents.length() && i < limit(); i++) {
                JSONObject r = recents.optJSONObject(i);
                if (r == null) continue;
                String number = r.optString("number");
                String name = r.optString("name");
                String dir = r.optString("dir");
                // "missed" and "out" are labelled as such; any other value, including an empty
                // one, counts as Incoming.
                String kind = "missed".equals(dir) ? "Missed" : "out".equals(dir) ? "Outgoing" : "Incoming";
                b.addItem(new Row.Builder()
                        .setTitle(name.isEmpty() ? Avatar.pretty(number) : name)
                        .addText(kind + " · " + when(r.optString("at")))
                        .setImage(iconFor(number, name), Row.IMAGE_TYPE_ICON)
                        .setOnClickListener(() -> call(number, name)).build());
            }
            return b.build();
        }

        private void personRow(ItemList.Builder b, JSONObject p) {
            String ext = p.optString("ext");
            String name = p.optString("name");
            String st = STATUS.get(p.optString("status"));
            b.addItem(new Row.Builder().setTitle(name)
                    .addText("Ext " + ext + (st == null ? "" : " · " + st))
                    .setImage(iconFor(ext, name), Row.IMAGE_TYPE_ICON)
                    .setOnClickListener(() -> call(ext, name)).build());
        }

        /** Favorite colleagues first, then favorite numbers, then the other colleagues,
            up to the host's list limit. */
        private ItemList contacts() {
            ItemList.Builder b = new ItemList.Builder()
                    .setNoItemsMessage(note != null ? note : "No colleagues yet");
            // n counts rows across all three passes against one cap. For example, with cap 6, two
            // favorite people, three favorite numbers and five other people, the list shows 2 + 3
            // + 1 rows.
            int cap = limit(), n = 0;
            JSONArray favorites = data == null ? null : data.optJSONArray("favorites");
            JSONArray people = data == null ? null : data.optJSONArray("people");
            // First pass: people flagged favorite.
            for (int i = 0; people != null && i < people.length() && n < cap; i++) {
                JSONObject p = people.optJSONObject(i);
                if (p != null && p.optBoolean("favorite")) { personRow(b, p); n++; }
            }
            // Second pass: stored favorite numbers, which show the formatted number instead of an
            // extension.
            for (int i = 0; favorites != null && i < favorites.length() && n < cap; i++) {
                JSONObject f = favorites.optJSONObject(i);
                if (f == null) continue;
                String number = f.optString("number");
                String name = f.optString("name");
                b.addItem(new Row.Builder().setTitle(name)
                        .addText(Avatar.pretty(number))
                        .setImage(iconFor(number, name), Row.IMAGE_TYPE_ICON)
                        .setOnClickListener(() -> call(number, name)).build());
                n++;
            }
            // Third pass: the remaining people, in payload order.
            for (int i = 0; people != null && i < people.length() && n < cap; i++) {
                JSONObject p = people.optJSONObject(i);
                if (p != null && !p.optBoolean("favorite")) { personRow(b, p); n++; }
            }
            return b.build();
        }

        @NonNull
        @Override
        public Template onGetTemplate() {
            // No data and no note means the first fetch is still running.
            if (data == null && note == null)
                return new ListTemplate.Builder().setTitle("RING-101")
                        .setHeaderAction(Action.APP_ICON).setLoading(true).build();
            // Data is null and note is set, so the first fetch failed; the error is shown alone.
            if (data == null)
                return new MessageTemplate.Builder(note).setTitle("RING-101")
                        .setHeaderAction(Action.APP_ICON).build();
            // Only the active tab's list is built; hosts at API level 6 or higher support
            // TabTemplate.
            if (getCarContext().getCarAppApiLevel() >= 6) {
                Template pane = new ListTemplate.Builder()
                        .setSingleList("contacts".equals(tab) ? contacts() : recents()).build();
                return new TabTemplate.Builder(new TabTemplate.TabCallback() {
                    @Override public void onTabSelected(@NonNull String id) {
                        tab = id;
                        // Switching tabs refreshes stale data, and invalidate() redraws with the
                        // new active tab.
                        if (System.currentTimeMillis() - loadedAt > 20_000) load();
                        invalidate();
                    }
                })
                .setHeaderAction(Action.APP_ICON)
                .addTab(new Tab.Builder().setTitle("Recents")
                        .setIcon(sym(R.drawable.ic_car_recents)).setContentId("recents").build())
                .addTab(new Tab.Builder().setTitle("Contacts")
                        .setIcon(sym(R.drawable.ic_car_contacts)).setContentId("contacts").build())
                .setTabContents(new TabContents.Builder(pane).build())
                .setActiveTabContentId(tab)
                .build();
            }
            // Hosts below API 6: stacked sections in one list. A section must have rows, so an empty
            // one is left out; with both empty, the recents list shows its message.
            ItemList recents = recents(), contacts = contacts();
            ListTemplate.Builder list = new ListTemplate.Builder()
                    .setTitle("RING-101")
                    .setHeaderAction(Action.APP_ICON);
            if (!recents.getItems().isEmpty()) list.addSectionedList(SectionedItemList.create(recents, "Recents"));
            if (!contacts.getItems().isEmpty()) list.addSectionedList(SectionedItemList.create(contacts, "Contacts"));
            // With both lists empty, the recents list is shown alone so that its no-items message,
            // the note or "No calls yet", is what appears.
            if (recents.getItems().isEmpty() && contacts.getItems().isEmpty()) list.setSingleList(recents);
            return list.build();
        }

        /**
         * Builds the tab icons from drawable resources.
         */
        private CarIcon sym(int res) {
            return new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), res)).build();
        }
    }
}
