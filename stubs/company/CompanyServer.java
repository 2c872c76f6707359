// Stand-in for the company server, which is not available here: a small working replacement of
// the HTTP paths and the SIP over WebSocket service that the app uses. It listens on loopback at
// the address of the app's server setting. Run alone: see the README.
package company;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanyServer {
    // ——— its own data ———
    public final String realm = "ring101";
    /** SIP accounts: user → password. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>(Map.of("1001", "pw-1001", "1002", "pw-1002"));
    /** Numbers that answer busy, decline, or ring without answering. */
    public static final String BUSY = "2486", DECLINE = "2603", NO_ANSWER = "2180";
    /** Signed-in sessions (the denemo_session cookie). */
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Chats that refuse new messages. */
    public final Set<String> closedChats = ConcurrentHashMap.newKeySet();

    // ——— what it received ———
    /** Every SIP message received, as sent. */
    public final List<String> sip = new CopyOnWriteArrayList<>();
    /** Every HTTP request received: "METHOD path body". */
    public final List<String> http = new CopyOnWriteArrayList<>();

    private final MockWebServer web = new MockWebServer();

    public CompanyServer() {
        sessions.add("s-1001");
        closedChats.add("closed");
        java.time.Instant now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
        try {
            car = new JSONObject()
                .put("recents", new JSONArray()
                    .put(new JSONObject().put("number", "5551230002").put("name", "Bob Ray").put("dir", "missed").put("at", now.toString()))
                    .put(new JSONObject().put("number", "5559990000").put("name", "").put("dir", "out").put("at", now.minus(java.time.Duration.ofDays(1)).toString()))
                    .put(new JSONObject().put("number", "101").put("name", "Ann Lee").put("dir", "in").put("at", "2026-05-12T10:00:00Z")))
                .put("favorites", new JSONArray().put(new JSONObject().put("number", "5559990000").put("name", "Pizza Place")))
                .put("people", new JSONArray()
                    .put(new JSONObject().put("ext", "102").put("name", "Bob Ray").put("status", "dnd").put("favorite", false))
                    .put(new JSONObject().put("ext", "101").put("name", "Ann Lee").put("status", "available").put("favorite", true)));
            directory.add(person("ann", "Ann Lee", "Belmefen", "/v1/app/avatar/101", "101", "extension", "5551230001", "mobile"));
            directory.add(person("bob", "Bob Ray", "", "", "5551230002", "work"));
        } catch (Exception e) { throw new RuntimeException(e); }
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return route(r); }
        });
    }

    /** Listens at the host and port of the given address (the app's server setting). */
    public CompanyServer start(String base) throws Exception {
        URL u = new URL(base);
        web.start(InetAddress.getByName(u.getHost()), u.getPort());
        return this;
    }

    public void stop() throws Exception { web.shutdown(); }

    public static void main(String[] args) throws Exception {
        String base = args.length > 0 ? args[0] : new JSONObject(Files.readString(
                Path.of("src/main/assets/capacitor.config.json"))).getJSONObject("server").getString("url");
        CompanyServer s = new CompanyServer().start(base);
        System.out.println("company server stand-in at " + base + " (SIP over WebSocket at "
                + base.replaceFirst("^http", "ws") + "/sip), accounts " + s.accounts
                + ", session cookie denemo_session=s-1001");
        Thread.currentThread().join();
    }

    // ======================================================================
    // HTTP
    // ======================================================================

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    private static MockResponse error(int code, String msg) {
        return json(code, new JSONObject(Map.of("error", msg)));
    }

    private boolean signedIn(RecordedRequest r) {
        String c = r.getHeader("Cookie");
        Matcher m = Pattern.compile("denemo_session=([^;\\s]+)").matcher(c == null ? "" : c);
        return m.find() && sessions.contains(m.group(1));
    }

    private MockResponse route(RecordedRequest r) {
        String path = r.getPath() == null ? "/" : r.getPath();
        String body = r.getBody().readUtf8();
        http.add(r.getMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        try {
            if (path.equals("/sip") && "websocket".equalsIgnoreCase(r.getHeader("Upgrade")))
                return new MockResponse().setHeader("Sec-WebSocket-Protocol", "sip").withWebSocketUpgrade(new Link());
            if (path.equals("/") || path.startsWith("/?"))
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<!doctype html><title>RING-101</title>");
            if (path.startsWith("/downloads/android/")) return download(path.substring(19));
            if (path.startsWith("/stub/")) return control(path.substring(6), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            if (!path.startsWith("/v1/app/")) return error(404, "no such path");
            if (!signedIn(r)) return error(401, "signed out");
            String[] p = path.replaceFirst("\\?.*", "").substring(8).split("/");
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            boolean post = "POST".equals(r.getMethod());
            if (post && p[0].equals("chats") && p.length == 3 && p[2].equals("messages")) {
                if (closedChats.contains(p[1])) return error(403, "this chat is closed");
                if (in.optString("body").trim().isEmpty()) return error(400, "empty message");
                return json(200, new JSONObject(Map.of("ref", "m-" + UUID.randomUUID())));
            }
            if (post && p[0].equals("chats") && p.length == 5 && p[4].equals("react"))
                return in.optString("emoji").isEmpty() ? error(400, "no emoji") : json(200, "{}");
            if (post && p[0].equals("chats") && p.length == 3 && p[2].equals("read")) return json(200, "{}");
            if (post && p[0].equals("voicemails") && p.length == 3 && p[2].equals("heard")) return json(200, "{}");
            if (post && path.equals("/v1/app/missed/handled"))
                return in.optString("number").isEmpty() ? error(400, "no number") : json(200, "{}");
            if (post && path.equals("/v1/app/diag")) return json(200, "{}");
            if (p[0].equals("phonebook")) return json(200, phonebook());
            if (p[0].equals("car")) return json(200, car);
            if (p[0].equals("avatar") && p.length == 2) return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(png(p[1].hashCode() | 0xFF000000)));
            return error(404, "no such path");
        } catch (Exception e) {
            return error(500, String.valueOf(e.getMessage()));
        }
    }

    /** What a run asks of the server: calls to the app, and what it received. */
    private MockResponse control(String what, JSONObject in) throws Exception {
        String user = in.optString("user", "1001"), call = in.optString("callId");
        switch (what) {
            case "invite": {
                Map<String, String> h = new LinkedHashMap<>();
                JSONObject hs = in.optJSONObject("headers");
                for (java.util.Iterator<String> k = hs == null ? java.util.Collections.emptyIterator() : hs.keys(); k.hasNext();) {
                    String n = k.next(); h.put(n, hs.getString(n));
                }
                return json(200, new JSONObject().put("callId", invite(user, in.optString("from", "5551234567"), in.optString("display", "Caller"), h)));
            }
            case "cancel": cancel(user, call); return json(200, "{}");
            case "bye": bye(user, call); return json(200, "{}");
            case "message": message(user, in.optString("from", "1002"), in.optString("body")); return json(200, "{}");
            case "drop": drop(user); return json(200, "{}");
            case "received": return json(200, new JSONObject().put("sip", new JSONArray(sip)).put("http", new JSONArray(http)));
            default: return error(404, "no such request");
        }
    }

    /** The company directory that GET /v1/app/phonebook lists; an edit changes its version. */
    public final List<JSONObject> directory = new CopyOnWriteArrayList<>();

    /** A directory item: key, name, company, picture path, then number and label pairs. */
    public static JSONObject person(String key, String name, String company, String pic, String... numbers) throws Exception {
        JSONArray n = new JSONArray();
        for (int i = 0; i < numbers.length; i += 2) n.put(new JSONObject().put("number", numbers[i]).put("label", numbers[i + 1]));
        return new JSONObject().put("key", key).put("name", name).put("company", company).put("pic", pic).put("numbers", n);
    }

    private JSONObject phonebook() throws Exception {
        JSONArray items = new JSONArray(directory);
        String v = hex(MessageDigest.getInstance("SHA-256").digest(items.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 12);
        return new JSONObject().put("v", v).put("items", items);
    }

    /** What GET /v1/app/car returns: recents, favorites and people. */
    public volatile JSONObject car;

    /** The build offered as the latest, with its version; null for none. */
    public volatile byte[] apk;
    public volatile int apkCode;
    public volatile String apkName = "";
    /** Serves the build with one byte changed, so it does not match its hash. */
    public volatile boolean corrupt;

    private MockResponse download(String file) throws Exception {
        if (apk == null) return error(404, "no build");
        if (file.equals("latest.json"))
            return json(200, new JSONObject().put("versionCode", apkCode).put("versionName", apkName)
                    .put("url", "/downloads/android/ring101-" + apkName + ".apk")
                    .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))));
        if (file.equals("ring101-" + apkName + ".apk")) {
            byte[] b = apk.clone();
            if (corrupt) b[0] ^= 1;
            return new MockResponse().setBody(new Buffer().write(b));
        }
        return error(404, "no such file");
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A 32 by 32 picture of one colour. */
    static byte[] png(int argb) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 32; y++) {
            raw.write(0);
            for (int x = 0; x < 32; x++) { raw.write(argb >> 16); raw.write(argb >> 8); raw.write(argb); }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray()); d.finish();
        byte[] buf = new byte[8192];
        int n = d.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        chunk(out, "IHDR", new byte[] { 0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0 });
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t); out.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ======================================================================
    // SIP over WebSocket: a registrar with digest auth, and a far end for calls
    // ======================================================================

    /** One SIP message. */
    public static final class Msg {
        public String first, body = "";
        final List<String[]> headers = new ArrayList<>();
        public String h(String name) {
            for (String[] p : headers) if (p[0].equalsIgnoreCase(name)) return p[1];
            return "";
        }
        boolean request() { return !first.startsWith("SIP/2.0"); }
        String method() { return request() ? first.split(" ")[0] : h("CSeq").replaceAll("^\\d+\\s+", ""); }
        int status() { return request() ? 0 : Integer.parseInt(first.split(" ")[1]); }

        static Msg parse(String raw) {
            int sep = raw.indexOf("\r\n\r\n");
            if (sep < 0) return null;
            Msg m = new Msg();
            String[] lines = raw.substring(0, sep).split("\r\n");
            m.first = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) m.headers.add(new String[] { lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim() });
            }
            m.body = raw.substring(sep + 4);
            return m;
        }
    }

    /** The registered app of each user. */
    private final Map<String, WebSocket> bindings = new ConcurrentHashMap<>();
    /** Calls from the app, by Call-ID: the INVITE (for CANCEL's 487) and whether a final answer went. */
    private final Map<String, Msg> fromApp = new ConcurrentHashMap<>();
    private final Set<String> answered = ConcurrentHashMap.newKeySet();
    private final java.util.concurrent.ScheduledExecutorService answering =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
    /** Calls to the app, by Call-ID: the INVITE sent, and the final status it got (0 before). */
    private final Map<String, Msg> toApp = new ConcurrentHashMap<>();
    public final Map<String, Integer> finals = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    private final class Link extends WebSocketListener {
        WebSocket ws;
        @Override public void onOpen(WebSocket ws, Response r) { this.ws = ws; }
        @Override public void onMessage(WebSocket ws, String text) {
            // the app's keepalive gets a bare CRLF back
            if (text.trim().isEmpty()) { ws.send("\r\n"); return; }
            sip.add(text);
            Msg m = Msg.parse(text);
            if (m != null) synchronized (CompanyServer.this) { if (m.request()) request(ws, m); else response(ws, m); }
        }
        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); forget(ws); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response r) { forget(ws); }
    }

    private void forget(WebSocket ws) { bindings.values().removeIf(b -> b == ws); }

    public boolean registered(String user) { return bindings.containsKey(user); }

    /** The SIP messages received whose first line starts with the given text, e.g. "INVITE". */
    public List<Msg> received(String start) {
        List<Msg> out = new ArrayList<>();
        for (String s : sip) { Msg m = Msg.parse(s); if (m != null && m.first.startsWith(start)) out.add(m); }
        return out;
    }

    private static String md5(String s) {
        try { return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    private static String param(String h, String name) {
        Matcher m = Pattern.compile("(?:^|[\\s,])" + name + "=(\"([^\"]*)\"|[^,\\s]*)").matcher(h);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static String tag() { return UUID.randomUUID().toString().substring(0, 8); }

    private static void reply(WebSocket ws, Msg req, int code, String reason, String toTag, Map<String, String> extra, String body) {
        StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        for (String[] p : req.headers) if (p[0].equalsIgnoreCase("Via")) b.append("Via: ").append(p[1]).append("\r\n");
        String to = req.h("To");
        if (toTag != null && !to.contains(";tag=")) to += ";tag=" + toTag;
        b.append("From: ").append(req.h("From")).append("\r\nTo: ").append(to).append("\r\nCall-ID: ")
                .append(req.h("Call-ID")).append("\r\nCSeq: ").append(req.h("CSeq")).append("\r\n");
        if (extra != null) for (Map.Entry<String, String> e : extra.entrySet()) b.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        send(ws, b, body);
    }

    private static void send(WebSocket ws, StringBuilder b, String body) {
        body = body == null ? "" : body;
        if (!body.isEmpty()) b.append("Content-Type: ").append(body.startsWith("v=0") ? "application/sdp" : "text/plain").append("\r\n");
        b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        ws.send(b.toString());
    }

    /** An SDP answer to the offer: its direction mirrored. */
    static String answer(String offer) {
        String d = offer.contains("a=sendonly") ? "recvonly" : offer.contains("a=recvonly") ? "sendonly"
                : offer.contains("a=inactive") ? "inactive" : "sendrecv";
        return "v=0\r\no=far 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 50000 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=" + d + "\r\n";
    }

    private void request(WebSocket ws, Msg m) {
        String callId = m.h("Call-ID");
        switch (m.method()) {
            case "REGISTER": register(ws, m); break;
            case "INVITE": {
                String toTag = param(m.h("To"), "tag");
                if (!toTag.isEmpty() || fromApp.containsKey(callId)) {   // re-INVITE in a dialog
                    reply(ws, m, 200, "OK", toTag, Map.of("Contact", "<sip:far@127.0.0.1;transport=ws>"), answer(m.body));
                    break;
                }
                String number = m.first.replaceAll("^INVITE sip:([^@;>]+).*$", "$1");
                String tag = tag();
                m.headers.replaceAll(p -> p[0].equalsIgnoreCase("To") ? new String[] { p[0], p[1] + ";tag=" + tag } : p);
                fromApp.put(callId, m);
                reply(ws, m, 100, "Trying", null, null, null);
                if (BUSY.equals(number)) { reply(ws, m, 486, "Busy Here", tag, null, null); break; }
                if (DECLINE.equals(number)) { reply(ws, m, 603, "Decline", tag, null, null); break; }
                reply(ws, m, 180, "Ringing", tag, null, null);
                if (NO_ANSWER.equals(number)) break;
                // the far end answers after a short ring, unless the call is cancelled first
                answering.schedule(() -> {
                    synchronized (CompanyServer.this) {
                        if (answered.add(callId))
                            reply(ws, m, 200, "OK", tag, Map.of("Contact", "<sip:" + number + "@127.0.0.1;transport=ws>"), answer(m.body));
                    }
                }, 300, java.util.concurrent.TimeUnit.MILLISECONDS);
                break;
            }
            case "ACK": break;
            case "CANCEL": {
                reply(ws, m, 200, "OK", null, null, null);
                Msg inv = fromApp.get(callId);
                if (inv != null && answered.add(callId)) reply(ws, inv, 487, "Request Terminated", null, null, null);
                break;
            }
            case "BYE": fromApp.remove(callId); reply(ws, m, 200, "OK", null, null, null); break;
            case "REFER": reply(ws, m, 202, "Accepted", null, null, null); break;
            case "OPTIONS": case "MESSAGE": case "INFO": case "NOTIFY": reply(ws, m, 200, "OK", null, null, null); break;
            default: reply(ws, m, 405, "Method Not Allowed", null, null, null);
        }
    }

    private void register(WebSocket ws, Msg m) {
        String auth = m.h("Authorization");
        String user = m.h("To").replaceAll("^.*sip:([^@;>]+).*$", "$1");
        if (auth.isEmpty()) {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            reply(ws, m, 401, "Unauthorized", tag(), Map.of("WWW-Authenticate", "Digest realm=\"" + realm
                    + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5"), null);
            return;
        }
        String pw = accounts.get(param(auth, "username"));
        String qop = param(auth, "qop");
        String ha1 = md5(param(auth, "username") + ":" + realm + ":" + pw);
        String ha2 = md5("REGISTER:" + param(auth, "uri"));
        String want = qop.isEmpty() ? md5(ha1 + ":" + param(auth, "nonce") + ":" + ha2)
                : md5(ha1 + ":" + param(auth, "nonce") + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":" + qop + ":" + ha2);
        if (pw == null || !user.equals(param(auth, "username")) || !nonces.contains(param(auth, "nonce"))
                || !want.equals(param(auth, "response"))) {
            reply(ws, m, 403, "Forbidden", tag(), null, null);
            return;
        }
        String contact = m.h("Contact");
        String e = !m.h("Expires").isEmpty() ? m.h("Expires") : param(contact, "expires");
        int expires = e.isEmpty() ? 3600 : Integer.parseInt(e);
        if (expires == 0) { bindings.remove(user); reply(ws, m, 200, "OK", tag(), null, null); return; }
        bindings.put(user, ws);
        reply(ws, m, 200, "OK", tag(), Map.of("Contact", contact.replaceAll(";expires=\\d+", "") + ";expires=" + expires), null);
    }

    private void response(WebSocket ws, Msg r) {
        Msg inv = toApp.get(r.h("Call-ID"));
        if (inv == null || !"INVITE".equals(r.method()) || r.status() < 200) return;
        finals.put(r.h("Call-ID"), r.status());
        // the ACK: a new transaction for a 2xx, the INVITE's own for a failure
        inv.headers.replaceAll(p -> p[0].equalsIgnoreCase("To") ? new String[] { p[0], r.h("To") } : p);
        StringBuilder b = new StringBuilder("ACK " + inv.first.split(" ")[1] + " SIP/2.0\r\n");
        b.append("Via: ").append(r.status() < 300 ? "SIP/2.0/WSS far.invalid;branch=z9hG4bK" + tag() : inv.h("Via"))
                .append("\r\nFrom: ").append(inv.h("From")).append("\r\nTo: ").append(r.h("To"))
                .append("\r\nCall-ID: ").append(inv.h("Call-ID")).append("\r\nCSeq: 1 ACK\r\n");
        send(ws, b, null);
    }

    /** Sends the registered app an INVITE from the given number; returns its Call-ID. */
    public synchronized String invite(String user, String from, String display, Map<String, String> headers) {
        WebSocket ws = bindings.get(user);
        if (ws == null) throw new IllegalStateException(user + " is not registered");
        String callId = UUID.randomUUID().toString();
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Via", "SIP/2.0/WSS far.invalid;branch=z9hG4bK" + tag());
        h.put("From", "\"" + display + "\" <sip:" + from + "@" + realm + ">;tag=" + tag());
        h.put("To", "<sip:" + user + "@" + realm + ">");
        h.put("Call-ID", callId);
        h.put("CSeq", "1 INVITE");
        h.put("Contact", "<sip:" + from + "@127.0.0.1;transport=ws>");
        h.putAll(headers);
        Msg m = new Msg();
        m.first = "INVITE sip:" + user + "@" + realm + " SIP/2.0";
        for (Map.Entry<String, String> e : h.entrySet()) m.headers.add(new String[] { e.getKey(), e.getValue() });
        toApp.put(callId, m);
        inDialog(ws, m, "INVITE", 1, "v=0\r\no=far 2 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 50002 RTP/AVP 111\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n", true);
        return callId;
    }

    /** CANCELs an INVITE sent to the app. */
    public synchronized void cancel(String user, String callId) { inDialog(bindings.get(user), toApp.get(callId), "CANCEL", 1, null, true); }

    /** Ends an answered call to the app. */
    public synchronized void bye(String user, String callId) { inDialog(bindings.get(user), toApp.get(callId), "BYE", 2, null, false); }

    /** Sends the registered app a MESSAGE. */
    public synchronized void message(String user, String from, String text) {
        Msg m = new Msg();
        m.first = "MESSAGE sip:" + user + "@" + realm + " SIP/2.0";
        m.headers.add(new String[] { "Via", "SIP/2.0/WSS far.invalid;branch=z9hG4bK" + tag() });
        m.headers.add(new String[] { "From", "<sip:" + from + "@" + realm + ">;tag=" + tag() });
        m.headers.add(new String[] { "To", "<sip:" + user + "@" + realm + ">" });
        m.headers.add(new String[] { "Call-ID", UUID.randomUUID().toString() });
        inDialog(bindings.get(user), m, "MESSAGE", 1, text, true);
    }

    /** Cuts the registered app's socket off, as a lost connection does. */
    public void drop(String user) { WebSocket ws = bindings.remove(user); if (ws != null) ws.close(1001, "going away"); }

    private static void inDialog(WebSocket ws, Msg base, String method, int cseq, String body, boolean sameVia) {
        StringBuilder b = new StringBuilder(method + " " + base.first.split(" ")[1] + " SIP/2.0\r\n");
        for (String[] p : base.headers) {
            if (p[0].equalsIgnoreCase("CSeq")) continue;
            if (p[0].equalsIgnoreCase("Via") && !sameVia) b.append("Via: SIP/2.0/WSS far.invalid;branch=z9hG4bK").append(tag()).append("\r\n");
            else b.append(p[0]).append(": ").append(p[1]).append("\r\n");
        }
        b.append("CSeq: ").append(cseq).append(" ").append(method).append("\r\n");
        send(ws, b, body);
    }
}
