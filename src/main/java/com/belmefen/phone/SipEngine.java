/*
 * Runs a SIP user agent whose signalling travels as text frames over an OkHttp WebSocket. It
 * connects, registers with digest authentication, keeps the NAT binding open, places and answers
 * calls, and reports each change to JavaScript as a JSObject event through onEvent. Lifecycle and
 * call-control entry points post their work onto the single-threaded scheduled executor q, and
 * socket, network and media callbacks hop back onto it, so the maps, flags and timer handles are
 * changed on that one thread. A request that expects a reply stores a callback in pending under
 * "Call-ID|CSeq number", and handle() routes each response to that callback. When a network change
 * or a lost socket hits an established call, moveCalls rebuilds the socket, re-registers and
 * re-INVITEs the live calls, and watchFar then checks that audio from the far end resumes.
 */
package com.belmefen.phone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * SIP user agent over a WebSocket. All engine state is touched only on one
 * serial queue.
 */
final class SipEngine {

    static final String TAG = "RING101sip";

    // ——— Config + callbacks ———
    static final class Config {
        /**
         * WebSocket URL handed to OkHttp; when it is empty, connect() returns without opening
         * anything.
         */
        final String server;
        /**
         * SIP domain used in every request URI, in the To and From addresses, and as the digest
         * uri of REGISTER.
         */
        final String domain;
        final String user;
        /**
         * Read only while computing the digest HA1 in auth().
         */
        final String password;
        /**
         * Quoted display name for From; fromHdr strips embedded double quotes, and an empty value
         * leaves the name out.
         */
        final String display;
        /**
         * Passed to media.peer whenever a new peer is created for a call.
         */
        final List<String> ice;
        Config(String server, String domain, String user, String password,
               String display, List<String> ice) {
            this.server = server; this.domain = domain; this.user = user;
            this.password = password; this.display = display; this.ice = ice;
        }
    }

    /** Engine events for the plugin to surface to JS. `ev` + fields. */
    volatile Consumer<JSObject> onEvent;

    /**
     * Application context, used to reach the connectivity service in watch().
     */
    private final Context ctx;
    /**
     * Single worker thread: tasks run one at a time in submission order, which is why engine
     * fields need no locks.
     */
    private final ScheduledExecutorService q = Executors.newSingleThreadScheduledExecutor();

    // ——— Process-wide singleton ———
    // One engine per process, shared by every plugin instance.
    private static SipEngine shared;

    /**
     * Lazily builds the one engine from the application context rather than the caller's context;
     * synchronized so two first callers cannot create two engines.
     */
    static synchronized SipEngine get(Context ctx) {
        if (shared == null) shared = new SipEngine(ctx.getApplicationContext());
        return shared;
    }

    /**
     * Returns null until get() has run once, and never creates an engine.
     */
    static synchronized SipEngine peek() { return shared; }

    /**
     * pingInterval 0 turns off OkHttp's own WebSocket pings; socket liveness comes from the CRLF
     * keepalive and the REGISTER watch timer instead.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .pingInterval(0, TimeUnit.SECONDS)
            .build();
    /**
     * Current socket, or null when none is open or connecting; every listener callback compares
     * its socket with this field, so events from a replaced or cancelled socket are ignored.
     */
    private WebSocket ws;
    /**
     * Null until start() or wakeNow() supplies it; connect, registration and dialling all return
     * early while it is null.
     */
    private Config cfg;
    /**
     * Set by stop() and cleared by start() and wakeNow(); while true, no reconnect is scheduled
     * and network changes are ignored.
     */
    private boolean stopped;
    /**
     * True only from onOpen until dropped() or resetSocket() clears it.
     */
    private boolean connected;
    /**
     * True after a 2xx reply to a REGISTER with a nonzero expiry; false again after an unregister,
     * a failure, or a socket loss.
     */
    private boolean registered;
    /**
     * Backoff step count for scheduleReconnect; reset by a successful open and by every explicit
     * nudge.
     */
    private int retryN = 0;
    // Timer handles (cancelled on the q).
    private ScheduledFuture<?> retryTimer, keepTimer, regTimer, regWatch, connTimer;

    /**
     * Ten random characters fixed for the engine's lifetime; used as the Contact user and to pick
     * our own binding out of a REGISTER reply's Contact list.
     */
    final String contactUser = rand(10);
    /**
     * Random UUID host ending in .invalid, used in Via and Contact; the name is never meant to
     * resolve.
     */
    private final String host = UUID.randomUUID().toString().toLowerCase() + ".invalid";
    /**
     * Every REGISTER of this engine shares one Call-ID; regSeq only grows, so each REGISTER's
     * pending key stays unique.
     */
    private final String regCallId = UUID.randomUUID().toString();
    private final String regFromTag = rand(8);
    /**
     * CSeq number for the next REGISTER, incremented for each one sent, including authenticated
     * retries.
     */
    private int regSeq = 1;
    /**
     * Keyed by the local call id (an "in-" prefix plus six random characters for incoming calls,
     * the caller's id for outgoing ones), not by the SIP Call-ID; handle() scans the values to
     * match a Call-ID.
     */
    final Map<String, Call> calls = new HashMap<>();
    /**
     * A callback stays here through provisional replies and is removed on the first final (200 or
     * higher) reply or when resetSocket clears the map.
     */
    private final Map<String, Consumer<Msg>> pending = new HashMap<>(); // key Call-ID|CSeq
    /**
     * Epoch milliseconds; until then a failed or timed-out connect retries at once instead of
     * waiting out the backoff.
     */
    private long urgentUntil = 0;
    /**
     * wake() compares against this to spot a connect that has been in flight for more than 3 s.
     */
    private long connectAt = 0;   // when the current connect() started (0 = idle)

    // Where-we-are tracking for moves between networks (wifi <-> cellular).
    private boolean watching;
    /**
     * Empty until the first network callback, so the first report is only recorded and triggers
     * nothing.
     */
    private String lastPath = "";
    private boolean moving;    // a move is in flight (coalesces)
    private boolean moveAgain; // another change landed mid-move -> re-run after
    private long moveAt = 0;   // when the current move started (0 = idle)
    /**
     * One-shot hook run after the next successful registration; moveCalls sets it to start the
     * re-INVITEs.
     */
    private Runnable onRegistered;

    private final SipMedia media;

    // Last RTP counters per call, refreshed every cycle — so `stats` still
    // answers after the peer connection has closed.
    private final Map<String, Map<String, Object>> lastStats = new HashMap<>();
    /**
     * Ids with a running keepStats loop, so a second Established event cannot start a second loop.
     */
    private final Set<String> keeping = new HashSet<>();
    /**
     * Ids with a running watchFar loop; removed when the call leaves Established or gets hung up
     * for silence.
     */
    private final Set<String> farWatched = new HashSet<>();

    /**
     * Private so the only instance comes from get().
     */
    private SipEngine(Context ctx) {
        this.ctx = ctx;
        this.media = SipMedia.get(ctx);
    }

    // ——— helpers ———
    private static final SecureRandom RND = new SecureRandom();
    /**
     * Picks n characters from the 36-symbol alphabet with SecureRandom; rand(8) gives 36^8, about
     * 2.8e12 (roughly 41 bits), possible tags.
     */
    static String rand(int n) {
        final String ab = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(ab.charAt(RND.nextInt(ab.length())));
        return sb.toString();
    }
    /**
     * Returns 32 lowercase hex digits, or an empty string if the digest or encoding fails.
     */
    private static String md5(String s) {
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder r = new StringBuilder();
            // %02x formats a negative byte as its unsigned value, so byte -1 becomes "ff" and
            // every byte yields exactly two digits.
            for (byte x : b) r.append(String.format("%02x", x));
            return r.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Seconds become whole milliseconds by truncation (1.5 -> 1500); exceptions are logged instead
     * of being kept only inside the returned future.
     */
    private ScheduledFuture<?> later(double sec, Runnable r) {
        return q.schedule(() -> { try { r.run(); } catch (Exception e) { Log.w(TAG, "timer", e); } },
                (long) (sec * 1000), TimeUnit.MILLISECONDS);
    }
    /**
     * Every public command goes through here, so it runs on q, and an exception is logged rather
     * than lost inside the executor.
     */
    private void run(Runnable r) {
        q.execute(() -> { try { r.run(); } catch (Exception e) { Log.w(TAG, "engine", e); } });
    }
    /**
     * false means a task that is already running is not interrupted; a null handle is ignored.
     */
    private static void cancel(ScheduledFuture<?> t) { if (t != null) t.cancel(false); }

    /**
     * True only while the socket is open and the last REGISTER succeeded; call() refuses to dial
     * otherwise.
     */
    boolean ready() { return connected && registered; }
    Config config() { return cfg; }

    /**
     * Any event carrying state Established starts the stats refresh for that id, whether it came
     * from state() or was built by hand.
     */
    private void emit(JSObject o) {
        if ("Established".equals(o.optString("state"))) keepStats(o.optString("id"));
        // The volatile field is read once into a local, so a concurrent reset to null between the
        // check and the call cannot throw.
        Consumer<JSObject> cb = onEvent; if (cb != null) cb.accept(o);
    }
    private static JSObject ev(String name) {
        JSObject o = new JSObject(); o.put("ev", name); return o;
    }
    /**
     * The cause field is left out when null, as for progress states such as Establishing.
     */
    private void state(String id, String s, String cause) {
        JSObject o = ev("state"); o.put("id", id); o.put("state", s);
        if (cause != null) o.put("cause", cause);
        emit(o);
    }

    /** Keep refreshing a call's RTP counters every couple of seconds, until
     *  the call ends — so the numbers survive the teardown. */
    private void keepStats(String id) {
        // Runs on q; the one-element array lets the lambda reschedule itself. Each pass reads
        // stats, keeps them only if they contain packet counters, so an empty reading taken during
        // teardown never overwrites a good one, and repeats 2 s later. The loop stops once the
        // call is gone or has no peer.
        run(() -> {
            if (keeping.contains(id)) return;
            keeping.add(id);
            Runnable[] again = new Runnable[1];
            again[0] = () -> {
                Call c = calls.get(id);
                if (c == null || c.peer == null) { keeping.remove(id); return; }
                // media.stats answers via a callback, and the result is handed back to q before
                // the shared maps are touched.
                media.stats(c.peer, s -> q.execute(() -> {
                    if (s.containsKey("packetsReceived") || s.containsKey("packetsSent")) {
                        lastStats.put(id, s);
                    }
                    later(2, again[0]);
                }));
            };
            again[0].run();
        });
    }

    // ——— lifecycle ———
    void start(Config config) {
        // Resets backoff before connecting; watch() installs the network callback only once per
        // engine.
        run(() -> { cfg = config; stopped = false; retryN = 0; watch(); connect(); });
    }

    void stop() {
        run(() -> {
            stopped = true;
            cancel(retryTimer); retryTimer = null;
            // Every call is hung up while the socket is still open.
            for (Call c : new ArrayList<>(calls.values())) hangupNow(c.id);
            // Sends REGISTER with expires 0 only when currently registered, before the socket
            // below is closed.
            unregister();
            // Normal close code 1000; ws is nulled right after, so the listener's later close
            // callbacks fail the ws == sock check and never reach dropped().
            if (ws != null) ws.close(1000, null);
            ws = null; connected = false; registered = false;
        });
    }

    /** JS-driven recovery nudge. */
    void reconnect() {
        // With calls present the socket is kept, and connect() then returns early if one exists,
        // so the nudge only acts when there is no socket at all.
        run(() -> {
            retryN = 0;
            if (calls.isEmpty()) resetSocket();
            connect();
        });
    }

    /** Drop the socket and its timers without scheduling a reconnect. */
    private void resetSocket() {
        // cancel() drops the socket immediately; because ws is nulled here first, the old socket's
        // onFailure or onClosed fails the ws == sock check, so dropped() and its reconnect never
        // run for it. pending is cleared since replies to requests sent on that socket can no
        // longer arrive.
        if (ws != null) ws.cancel();
        ws = null; boolean wasConnected = connected;
        connected = false; registered = false;
        cancel(keepTimer); cancel(regTimer); cancel(regWatch); cancel(connTimer);
        connTimer = null;
        regWatch = null; regTimer = null; keepTimer = null; pending.clear();
        // A transport-down event is sent only if the socket had been open, so resetting a socket
        // that was still connecting stays silent.
        if (wasConnected) {
            JSObject o = ev("transport"); o.put("connected", false); emit(o);
        }
    }

    private void connect() {
        // No config, a socket already open or connecting, or an empty server URL all make this a
        // no-op; the ws check keeps it to one socket at a time.
        if (cfg == null || ws != null || cfg.server.isEmpty()) return;
        // Asks for the sip WebSocket subprotocol and sends the same User-Agent as the SIP
        // messages.
        Request req = new Request.Builder().url(cfg.server)
                .header("Sec-WebSocket-Protocol", "sip")
                .header("User-Agent", ua())
                .build();
        // OkHttp delivers these callbacks on its own threads; each one hops onto q and first
        // checks that its socket is still the current one.
        ws = http.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket sock, Response resp) {
                run(() -> {
                    if (ws != sock) return;
                    connected = true; retryN = 0;
                    cancel(connTimer); connTimer = null;
                    Log.i(TAG, "connected");
                    JSObject o = ev("transport"); o.put("connected", true); o.put("contact", contactUser);
                    emit(o);
                    // Registers at once with an 8 s watch, then starts the CRLF keepalive.
                    doRegister(3600, null, 8);
                    keepalive();
                });
            }
            @Override public void onMessage(WebSocket sock, String text) {
                run(() -> { if (ws == sock) handle(text); });
            }
            @Override public void onClosed(WebSocket sock, int code, String reason) {
                run(() -> { if (ws == sock) dropped(); });
            }
            // Answers the peer's close frame so the close handshake completes and onClosed
            // follows.
            @Override public void onClosing(WebSocket sock, int code, String reason) { sock.close(1000, null); }
            @Override public void onFailure(WebSocket sock, Throwable t, Response r) {
                run(() -> { if (ws == sock) dropped(); });
            }
        });
        // Stamps the start of this attempt for wake()'s 3 s stuck-connect check.
        connectAt = System.currentTimeMillis();
        Log.i(TAG, "connecting to " + cfg.server);
        // A connect that never resolves must be abandoned and retried.
        cancel(connTimer);
        final WebSocket attempt = ws;
        // Six-second guard: the captured attempt ensures a newer socket opened meanwhile is not
        // touched, and !connected skips an attempt that has already opened.
        connTimer = later(6, () -> {
            connTimer = null;
            if (ws == attempt && !connected) {
                Log.i(TAG, "connect timed out");
                attempt.cancel();
                ws = null;
                // Inside the urgent window, retry at once instead of backing off.
                if (System.currentTimeMillis() < urgentUntil && !stopped) connect();
                else scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        if (cfg == null || stopped || retryTimer != null) return;
        // Backoff is 2 s, 4 s, 8 s, 16 s, then 30 s for every later try (retryN 0 to 3, then 4
        // and up). A successful open resets retryN.
        double delay = Math.min(30, Math.pow(2, Math.min(retryN, 4)) * 2);
        // Incremented after the delay is computed, so the first retry after a success waits 2 s.
        retryN++;
        retryTimer = later(delay, () -> {
            retryTimer = null;
            // Re-checks ws because a wake or network change may have connected while the timer
            // waited.
            if (ws == null && !stopped) connect();
        });
    }

    /** Nudge the connection: connect when there is no socket, re-register
     *  when connected, and restart a connect stuck for more than 3 s. */
    void wake() {
        // Three cases: no socket means connect at once with backoff reset; open means re-register
        // with a short 3 s watch; still connecting after 3 s means reset and reconnect.
        run(() -> {
            if (cfg == null || stopped) return;
            if (ws == null) {
                cancel(retryTimer); retryTimer = null; retryN = 0;
                connect();
            } else if (connected) {
                // Re-register so the server reaches this device right away.
                doRegister(3600, null, 3);
            } else if (System.currentTimeMillis() - connectAt > 3000) {
                // A connect stuck mid-flight: abandon it and go again.
                resetSocket();
                connect();
            }
            // A connect already in flight and recent: let it land.
        });
    }

    /** Urgent wake: rebuild the connection now and open a 15 s window in
     *  which failed connects retry without backoff. */
    void wakeNow(Config config) {
        // An existing config is kept; the passed one is used only when none was set.
        run(() -> {
            if (cfg == null) cfg = config;
            stopped = false;
            watch();
            urgentUntil = System.currentTimeMillis() + 15000;
            cancel(retryTimer); retryTimer = null; retryN = 0;
            // Without calls the socket is rebuilt even if it looks healthy; with calls an open
            // socket is kept and re-registered under a 1.5 s watch, so a dead socket is found fast
            // without cutting live media; a socket still connecting is left to its own timer.
            if (calls.isEmpty()) {
                resetSocket();
                connect();
            } else if (connected) {
                doRegister(3600, null, 1.5);
            } else if (ws == null) {
                connect();
            }
        });
    }

    /** Re-announce the incoming calls and their current states. */
    void replay() {
        // Only incoming calls are replayed, each flagged replay=true; a state event follows only
        // when the call has moved past Initial, since the invite event already stands for that
        // state.
        run(() -> {
            for (Call c : calls.values()) {
                if (!c.incoming) continue;
                JSObject o = ev("invite");
                o.put("id", c.id); o.put("callId", c.callId); o.put("user", c.remoteUser);
                o.put("name", c.remoteDisplay); o.put("headers", hdrs(c.headers)); o.put("replay", true);
                emit(o);
                if (!"Initial".equals(c.state)) state(c.id, c.state, null);
            }
        });
    }

    // ——— network watching (wifi <-> cellular) ———
    private void watch() {
        // The flag is set before the lookup, so a missing service or a failed registration is not
        // retried on later calls.
        if (watching) return;
        watching = true;
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            // The callback fires on a system thread; path() moves the work onto q.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network n,
                        NetworkCapabilities c) {
                    // Wi-Fi wins when both transports are reported; anything else counts as
                    // "other".
                    String p = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            ? "wifi"
                            : (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                               ? "cellular" : "other");
                    path(p);
                }
                // Losing the default network records "down" and nothing else.
                @Override public void onLost(Network n) { path("down"); }
            });
        } catch (Exception e) { Log.w(TAG, "network watch", e); }
    }

    /** The default network changed. Live calls are moved onto the new path;
     *  without a live call the connection is rebuilt. */
    private void path(String p) {
        // Repeated reports of the same path are dropped; e.g. wifi -> down -> cellular: "down" is
        // only recorded, and cellular then runs as a change from "down".
        run(() -> {
            String last = lastPath;
            if (p.equals(last)) return;
            lastPath = p;
            if (last.isEmpty() || stopped || cfg == null) return;
            Log.i(TAG, "network " + last + " -> " + p);
            if ("down".equals(p)) return;
            // Live calls are moved; with no socket the engine connects at once; with a socket and
            // no calls it is rebuilt on the new path; a socket with only ringing or dialling calls
            // is left alone.
            if (hasLiveCall()) {
                moveCalls("network " + last + " -> " + p);
            } else if (ws == null) {
                // No socket: reconnect now.
                cancel(retryTimer); retryTimer = null; retryN = 0;
                connect();
            } else if (calls.isEmpty()) {
                resetSocket();
                connect();
            }
        });
    }

    /**
     * The guard makes repeat calls harmless once the socket is already cleaned up.
     */
    private void dropped() {
        if (!connected && ws == null) return; // already cleaned
        ws = null; connected = false; registered = false;
        cancel(keepTimer); cancel(regTimer); cancel(regWatch); cancel(connTimer);
        connTimer = null;
        regWatch = null; regTimer = null; keepTimer = null;

        // When a live call exists, established calls with media survive the
        // socket loss and get moved; every other call is terminated.
        boolean keepLive = hasLiveCall();
        for (Call c : new ArrayList<>(calls.values())) {
            if ("Terminated".equals(c.state)) continue;
            if (keepLive && "Established".equals(c.state) && c.peer != null) continue; // survived
            // Calls removed here skip end(), so their peer is closed and their Terminated event is
            // sent here.
            c.state = "Terminated";
            if (c.peer != null) media.close(c.peer);
            calls.remove(c.id);
            state(c.id, "Terminated", "error");
        }
        JSObject o = ev("transport"); o.put("connected", false); emit(o);
        Log.i(TAG, "disconnected");
        // With survivors, the move's own connect is the only recovery, so no reconnect is
        // scheduled here.
        if (keepLive) { moveCalls("connection lost"); return; }
        // Inside the urgent window, reconnect at once instead of backing off.
        if (System.currentTimeMillis() < urgentUntil && !stopped) connect();
        else scheduleReconnect();
    }

    // ——— wire: transport + keepalive ———
    private void send(String m) { if (ws != null) ws.send(m); }

    /** Double-CRLF keepalive keeps the NAT binding open. */
    private void keepalive() {
        // Any earlier schedule is cancelled first so only one keepalive runs; the first one goes
        // out 25 s after connecting, then every 25 s, and runs directly on q.
        cancel(keepTimer);
        keepTimer = q.scheduleWithFixedDelay(() -> send("\r\n\r\n"), 25, 25, TimeUnit.SECONDS);
    }

    // ——— wire building ———
    private static final Map<String, String> COMPACT = Map.ofEntries(
            Map.entry("i", "Call-ID"), Map.entry("m", "Contact"), Map.entry("l", "Content-Length"),
            Map.entry("c", "Content-Type"), Map.entry("f", "From"), Map.entry("t", "To"),
            Map.entry("v", "Via"), Map.entry("k", "Supported"));
    /**
     * Lowercased lookup, so "I" and "i" both become Call-ID; unknown names are returned unchanged
     * in their original case.
     */
    private static String full(String n) {
        String l = n.toLowerCase();
        return COMPACT.getOrDefault(l, n);
    }

    /**
     * Parsed or copied SIP message; headers are kept in arrival order with duplicates allowed.
     */
    static final class Msg {
        /**
         * status and reason are set only for responses, method and uri only for requests.
         */
        boolean isRequest; String method = "", uri = ""; int status; String reason = "";
        String body = "";
        List<String[]> headers = new ArrayList<>();

        /**
         * First header whose name matches case-insensitively, or null.
         */
        String h(String name) {
            for (String[] p : headers) if (p[0].equalsIgnoreCase(name)) return p[1];
            return null;
        }
        /**
         * Same lookup, but an empty string instead of null, for values copied into replies or
         * keys.
         */
        String hz(String name) { String v = h(name); return v == null ? "" : v; }
        /**
         * Every value in message order, which Via and Record-Route handling depend on.
         */
        List<String> all(String name) {
            List<String> r = new ArrayList<>();
            for (String[] p : headers) if (p[0].equalsIgnoreCase(name)) r.add(p[1]);
            return r;
        }
        /**
         * Header pairs are copied into new arrays, so rewriting the copy's To leaves the original
         * untouched.
         */
        Msg copy() {
            Msg m = new Msg();
            m.isRequest = isRequest; m.method = method; m.uri = uri; m.reason = reason;
            m.body = body; m.status = status;
            for (String[] p : headers) m.headers.add(new String[] { p[0], p[1] });
            return m;
        }
    }

    /**
     * Returns null when no blank line separates head from body, or when the first line is empty.
     */
    private static Msg parse(String raw) {
        // Normalise to "\n" line endings.
        raw = raw.replace("\r\n", "\n");
        // E.g. "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\n\r\n" becomes head "SIP/2.0 200 OK\nCSeq: 1
        // REGISTER" and an empty body.
        int sep = raw.indexOf("\n\n");
        if (sep < 0) return null;
        String head = raw.substring(0, sep);
        String body = raw.substring(sep + 2);
        String[] lines = head.split("\n", -1);
        if (lines.length == 0 || lines[0].isEmpty()) return null;
        Msg m = new Msg();
        // Body line endings were reduced to "\n" above and are restored to CRLF here.
        m.body = body.replace("\n", "\r\n"); // SDP wants CRLF
        String s0 = lines[0];
        if (s0.startsWith("SIP/2.0 ")) {
            // The limit of 3 keeps a multi-word reason whole: "SIP/2.0 487 Request Terminated"
            // gives 487 and "Request Terminated"; a non-numeric code leaves status 0.
            String[] p = s0.split(" ", 3);
            try { m.status = Integer.parseInt(p[1]); } catch (Exception e) {}
            m.reason = p.length > 2 ? p[2] : "";
        } else {
            // "INVITE sip:200@pbx SIP/2.0" gives method INVITE and uri sip:200@pbx.
            String[] p = s0.split(" ");
            m.isRequest = true; m.method = p[0]; m.uri = p.length > 1 ? p[1] : "";
        }
        for (int i = 1; i < lines.length; i++) {
            // Only the first colon splits, so "Contact: <sip:a@b:5060>" keeps its port; lines with
            // no colon, or one at the start, are skipped.
            int c = lines[i].indexOf(':');
            if (c <= 0) continue;
            m.headers.add(new String[] { full(lines[i].substring(0, c).trim()),
                    lines[i].substring(c + 1).trim() });
        }
        return m;
    }

    /**
     * Contact user is random and the host is the .invalid name.
     */
    private String contact() { return "<sip:" + contactUser + "@" + host + ";transport=ws>"; }

    private static String ua() { return "RING-101 app (android) native"; }
    /**
     * Branch values start with the z9hG4bK cookie; the transport token is WSS whatever scheme the
     * server URL uses.
     */
    private String via(String branch) { return "SIP/2.0/WSS " + host + ";branch=z9hG4bK" + branch; }

    private String fromHdr(String tag) {
        // E.g. display Ann, user 100, domain d, tag t gives "\"Ann\" <sip:100@d>;tag=t".
        String dn = cfg.display.isEmpty() ? "" : "\"" + cfg.display.replace("\"", "") + "\" ";
        return dn + "<sip:" + cfg.user + "@" + cfg.domain + ">;tag=" + tag;
    }

    /**
     * Caller headers come first, in order, then the fixed Max-Forwards, User-Agent, Allow and
     * Supported lines; Content-Type appears only with a body.
     */
    private String build(String method, String reqUri, List<String[]> headers, String body) {
        StringBuilder b = new StringBuilder(method + " " + reqUri + " SIP/2.0\r\n");
        for (String[] h : headers) b.append(h[0]).append(": ").append(h[1]).append("\r\n");
        b.append("Max-Forwards: 70\r\nUser-Agent: ").append(ua()).append("\r\n")
            .append("Allow: INVITE, ACK, CANCEL, BYE, REFER, NOTIFY, OPTIONS, MESSAGE, INFO\r\n")
            .append("Supported: outbound, replaces\r\n");
        if (!body.isEmpty()) b.append("Content-Type: application/sdp\r\n");
        // Content-Length counts UTF-8 bytes rather than chars, so a body "é" is announced as 2.
        b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length)
            .append("\r\n\r\n").append(body);
        return b.toString();
    }

    /**
     * Builds a response from the request's own headers so it travels back the way the request
     * came.
     */
    private void reply(Msg req, int code, String reason,
                       List<String[]> extra, String body) {
        StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        // All Via lines are echoed in order, as response routing needs.
        for (String v : req.all("Via")) b.append("Via: ").append(v).append("\r\n");
        // Record-Route is echoed only on INVITE responses below 300, so provisional and 2xx
        // replies carry the dialog route set.
        if ("INVITE".equals(req.method) && code < 300) {
            for (String rr : req.all("Record-Route"))
                b.append("Record-Route: ").append(rr).append("\r\n");
        }
        // From, To, Call-ID and CSeq are echoed as received; to put our tag on To, callers pass a
        // copy whose To was already tagged.
        b.append("From: ").append(req.hz("From")).append("\r\n")
            .append("To: ").append(req.hz("To")).append("\r\n")
            .append("Call-ID: ").append(req.hz("Call-ID")).append("\r\n")
            .append("CSeq: ").append(req.hz("CSeq")).append("\r\n");
        if (extra != null) for (String[] h : extra) b.append(h[0]).append(": ").append(h[1]).append("\r\n");
        b.append("User-Agent: ").append(ua()).append("\r\n");
        if (body != null && !body.isEmpty()) b.append("Content-Type: application/sdp\r\n");
        // A null body is treated as empty, giving Content-Length 0.
        if (body == null) body = "";
        b.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length)
            .append("\r\n\r\n").append(body);
        send(b.toString());
    }

    private void reply(Msg req, int code, String reason) {
        reply(req, code, reason, null, null);
    }

    /**
     * Pairs up alternating name/value arguments; a trailing odd name is dropped, e.g.
     * hl("A","1","B") yields only A: 1.
     */
    private static List<String[]> hl(String... kv) {
        List<String[]> r = new ArrayList<>();
        for (int i = 0; i + 1 < kv.length; i += 2) r.add(new String[] { kv[i], kv[i + 1] });
        return r;
    }

    // ——— header surgery ———
    private static String tagged(String h, String tag) {
        // An existing tag is kept, so re-tagging is harmless.
        return h.contains(";tag=") ? h : h + ";tag=" + tag;
    }

    /**
     * Captures the text after "sip:" up to '@', '>' or ';': "\"Bo\" <sip:200@pbx>;tag=x" gives
     * "200".
     */
    private static final Pattern USER = Pattern.compile("sip:([^@>;]+)");
    static String userOf(String h) {
        Matcher m = USER.matcher(h == null ? "" : h);
        return m.find() ? m.group(1) : "";
    }
    /**
     * A quoted name wins; otherwise the text before '<' is used, so "Bo <sip:200@pbx>" gives "Bo",
     * and a header starting with '<' gives "".
     */
    private static String displayOf(String h) {
        if (h == null) return "";
        int q1 = h.indexOf('"');
        if (q1 >= 0) { int q2 = h.indexOf('"', q1 + 1); if (q2 > q1) return h.substring(q1 + 1, q2); }
        int lt = h.indexOf('<');
        if (lt > 0) return h.substring(0, lt).trim();
        return "";
    }
    /**
     * "<sip:a@b>;tag=abc;x=1" gives "abc"; no tag gives "".
     */
    private static String tagOf(String h) {
        if (h == null) return "";
        int i = h.indexOf(";tag="); if (i < 0) return "";
        String v = h.substring(i + 5);
        int e = 0; while (e < v.length() && ";>".indexOf(v.charAt(e)) < 0) e++;
        return v.substring(0, e);
    }
    /**
     * Angle brackets win, so "<sip:p;lr>" keeps ";lr" inside; a bare "sip:a@b;lr" is cut at the
     * first ';' to "sip:a@b".
     */
    private static String uriOf(String h) {
        if (h == null) return "";
        int a = h.indexOf('<'), b = h.indexOf('>');
        if (a >= 0 && b > a) return h.substring(a + 1, b);
        int s = h.indexOf(';'); return s > 0 ? h.substring(0, s) : h;
    }
    /**
     * Takes the first "name=" found; a quoted value ends at its closing quote, an unquoted one at
     * a comma or space, e.g. realm="x", nonce="y" gives x for realm.
     */
    private static String param(String h, String name) {
        String key = name + "=";
        int i = h.indexOf(key); if (i < 0) return "";
        String v = h.substring(i + key.length());
        if (v.startsWith("\"")) { int e = v.indexOf('"', 1); return e > 0 ? v.substring(1, e) : v.substring(1); }
        int e = 0; while (e < v.length() && ", ".indexOf(v.charAt(e)) < 0) e++;
        return v.substring(0, e);
    }

    // ——— auth ———
    private String[] auth(Msg challenge, String method, String reqUri) {
        // WWW-Authenticate (401) is preferred; Proxy-Authenticate (407) is used when it is
        // missing.
        String hdr = challenge.h("WWW-Authenticate") != null ? challenge.h("WWW-Authenticate")
                : challenge.h("Proxy-Authenticate");
        // Null tells callers there is nothing to answer, so they fall through to failure handling.
        if (hdr == null || cfg == null) return null;
        String realm = param(hdr, "realm"), nonce = param(hdr, "nonce"), opaque = param(hdr, "opaque");
        // Only the first offered qop is used: "auth,auth-int" gives "auth".
        String qop = param(hdr, "qop").split(",")[0].trim();
        // Standard digest: HA1 hashes user:realm:password and HA2 hashes method:uri; with qop the
        // response hashes HA1:nonce:nc:cnonce:qop:HA2, otherwise HA1:nonce:HA2.
        String ha1 = md5(cfg.user + ":" + realm + ":" + cfg.password);
        String ha2 = md5(method + ":" + reqUri);
        // The nonce count stays at 00000001 because each challenge is answered once, with a fresh
        // cnonce.
        String cnonce = rand(8), nc = "00000001";
        String resp = qop.isEmpty() ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        String h = "Digest username=\"" + cfg.user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
            + "\", uri=\"" + reqUri + "\", response=\"" + resp + "\", algorithm=MD5";
        if (!qop.isEmpty()) h += ", qop=" + qop + ", nc=" + nc + ", cnonce=\"" + cnonce + "\"";
        if (!opaque.isEmpty()) h += ", opaque=\"" + opaque + "\"";
        // The header name follows the challenge status: 401 gives Authorization, anything else
        // Proxy-Authorization.
        return new String[] { challenge.status == 401 ? "Authorization" : "Proxy-Authorization", h };
    }

    // ——— registration ———
    void register() { run(() -> doRegister(3600, null, 8)); }

    /**
     * Sends REGISTER with expires 0, and only when currently registered.
     */
    private void unregister() { if (registered) doRegister(0, null, 8); }

    /**
     * Register (or expire a binding). WATCHED: a REGISTER that isn't answered
     * in time is treated as a dead socket, so the socket is dropped and the
     * reconnect chain takes over.
     */
    private void doRegister(int expires, String[] authHdr, double watch) {
        // Needs an open socket; nothing is queued while it is down.
        if (cfg == null || !connected) return;
        // Post-increment gives every attempt, including an authenticated retry, a new CSeq and so
        // a new pending key.
        int seq = regSeq++;
        List<String[]> h = hl("Via", via(rand(12)), "To", "<sip:" + cfg.user + "@" + cfg.domain + ">",
            "From", fromHdr(regFromTag), "Call-ID", regCallId, "CSeq", seq + " REGISTER",
            "Contact", contact() + ";expires=" + expires, "Expires", String.valueOf(expires));
        if (authHdr != null) h.add(authHdr);
        // Only the newest REGISTER is watched; an older watch is dropped.
        cancel(regWatch);
        String key = regCallId + "|" + seq;
        // When the timer fires, a key still in pending means no final reply came, so the socket is
        // cancelled and dropped() starts recovery; if the reply already removed the key, nothing
        // happens.
        regWatch = later(watch, () -> {
            regWatch = null;
            if (pending.remove(key) == null) return; // answered in time
            Log.i(TAG, "REGISTER unanswered -> reconnect");
            if (ws != null) ws.cancel();
            dropped();
        });
        // Runs for provisional replies too, since handle() passes every response; any reply, even
        // a 100, disarms the watch.
        pending.put(key, r -> {
            int exp = expires;
            cancel(regWatch); regWatch = null;
            // At most one authenticated retry: a second 401 or 407 has authHdr set and falls to
            // the failure branch.
            if ((r.status == 401 || r.status == 407) && authHdr == null) {
                String[] a = auth(r, "REGISTER", "sip:" + cfg.domain);
                if (a != null) { doRegister(exp, a, watch); return; }
            }
            if (r.status >= 200 && r.status < 300) {
                // An expires-0 reply yields registered=false and an "unregistered" event.
                registered = exp > 0;
                emit(ev(registered ? "registered" : "unregistered"));
                // The hook is cleared before it runs, so it fires once even if it triggers another
                // registration.
                if (registered && onRegistered != null) {
                    Runnable cb = onRegistered;
                    onRegistered = null;
                    cb.run();
                }
                // Honour a shorter expiry granted by the server.
                for (String c : r.all("Contact")) {
                    if (c.contains(contactUser)) {
                        Matcher ex = Pattern.compile("expires=(\\d+)").matcher(c);
                        if (ex.find()) exp = Math.min(exp, Integer.parseInt(ex.group(1)));
                    }
                }
                Log.i(TAG, "registered (" + exp + " s)");
                if (registered) {
                    cancel(regTimer);
                    // Refreshes 120 s before expiry but never sooner than 60 s: 3600 gives 3480 s,
                    // 600 gives 480 s, 150 gives 60 s.
                    regTimer = later(Math.max(60, exp - 120), () -> doRegister(3600, null, 8));
                }
            } else if (r.status >= 300) {
                registered = false;
                Log.i(TAG, "REGISTER failed " + r.status);
                JSObject o = ev("regfail"); o.put("code", r.status); o.put("reason", r.reason); emit(o);
            }
        });
        // Request URI is the bare domain and there is no body.
        send(build("REGISTER", "sip:" + cfg.domain, h, ""));
    }

    // ——— incoming ———
    private void handle(String raw) {
        // Trimming means echoed CRLF keepalives count as empty and are ignored.
        if (raw.trim().isEmpty()) return; // keepalive pong
        Msg m = parse(raw);
        if (m == null) return;
        if (m.isRequest) {
            String callId = m.hz("Call-ID");
            Call live = null;
            // Requests are matched to calls by SIP Call-ID with a linear scan, since calls is
            // keyed by local id.
            for (Call c : calls.values()) if (c.callId.equals(callId)) { live = c; break; }
            switch (m.method) {
                case "INVITE":
                    // A known Call-ID makes this a re-INVITE inside an existing dialog.
                    if (live != null) reinvite(live, m); else invite(m);
                    break;
                case "ACK":
                    // The ACK for our 200 promotes an answered incoming call; the 2 s timer in
                    // answer() does the same if no ACK comes, and whichever runs second sees the
                    // state already changed.
                    if (live != null && live.incoming && "Establishing".equals(live.state)) {
                        if (live.peer != null) { live.state = "Established"; state(live.id, "Established", null); }
                    }
                    break;
                case "BYE":
                    // BYE is answered 200 even when no call matches.
                    reply(m, 200, "OK");
                    if (live != null) end(live, "remote", 0, "");
                    break;
                case "CANCEL":
                    // The CANCEL gets its own 200, then the stored INVITE gets 487 and the call
                    // ends as missed, unless it was already Established.
                    reply(m, 200, "OK");
                    if (live != null && live.invite != null && !"Established".equals(live.state)) {
                        reply(live.invite, 487, "Request Terminated");
                        end(live, "missed", 0, "");
                    }
                    break;
                case "OPTIONS":
                    // Capability probe: answered with our Contact and the methods we accept.
                    reply(m, 200, "OK", hl("Contact", contact(),
                        "Allow", "INVITE, ACK, CANCEL, BYE, REFER, NOTIFY, OPTIONS, MESSAGE, INFO"), null);
                    break;
                case "MESSAGE": {
                    reply(m, 200, "OK");
                    JSObject o = ev("message");
                    // The body is passed through as received, with CRLF line endings.
                    o.put("from", userOf(m.h("From"))); o.put("body", m.body); emit(o);
                    break;
                }
                case "INFO":
                case "NOTIFY":
                    reply(m, 200, "OK");
                    break;
                default:
                    // Any other method, REFER included, is refused with 405.
                    reply(m, 405, "Method Not Allowed");
            }
        } else {
            // A response matches its request by Call-ID plus the CSeq number, the same key the
            // senders store. A CANCEL's response matches nothing: the CANCEL reuses its INVITE's
            // number, and the INVITE's own 487 follows. A response with no waiting entry is dropped.
            String key = m.hz("Call-ID") + "|" + m.hz("CSeq").split(" ")[0];
            // E.g. Call-ID abc with CSeq "2 INVITE" looks up "abc|2".
            Consumer<Msg> fn = m.hz("CSeq").endsWith(" CANCEL") ? null : pending.get(key);
            if (fn != null) {
                // Provisional replies leave the entry in place so the final one still finds it;
                // both reach the callback.
                if (m.status >= 200) pending.remove(key);
                fn.accept(m);
            }
        }
    }

    // ——— inbound ———
    private void invite(Msg m) {
        // Local id is "in-" plus six random characters; a missing Call-ID is replaced by a random
        // UUID; the random fromTag serves as our tag in this dialog.
        Call c = new Call("in-" + rand(6), m.h("Call-ID") != null ? m.h("Call-ID") : UUID.randomUUID().toString(), rand(8), true);
        c.remoteOffer = m.body;
        c.remoteUser = userOf(m.h("From"));
        c.remoteDisplay = displayOf(m.h("From"));
        c.remoteTarget = uriOf(m.h("Contact"));
        // Record-Route entries are kept in received order.
        for (String rr : m.all("Record-Route")) c.routes.add(uriOf(rr));
        // An INVITE that already carries a To tag keeps it; otherwise our fromTag becomes the To
        // tag.
        String ft = !tagOf(m.h("To")).isEmpty() ? tagOf(m.h("To")) : c.fromTag;
        c.toTag = ft;
        // Only X- headers, Call-Info, Alert-Info and P-Asserted-Identity go to JS; names were
        // already expanded by full() and are compared case-sensitively.
        for (String[] p : m.headers)
            if (p[0].startsWith("X-") || p[0].equals("Call-Info") || p[0].equals("Alert-Info") || p[0].equals("P-Asserted-Identity"))
                c.headers.put(p[0], p[1]);
        calls.put(c.id, c);
        // 100 Trying answers the original without a tag; the tagged copy stored as c.invite is
        // then used for 180 and for every later 200, 486 or 487, so all carry the same To tag.
        reply(m, 100, "Trying");
        Msg dm = m.copy();
        for (String[] p : dm.headers) if (p[0].equals("To")) p[1] = tagged(p[1], ft);
        c.invite = dm;
        reply(dm, 180, "Ringing", hl("Contact", contact()), null);
        JSObject o = ev("invite");
        o.put("id", c.id); o.put("callId", c.callId); o.put("user", c.remoteUser);
        o.put("name", c.remoteDisplay); o.put("headers", hdrs(c.headers)); emit(o);
    }

    /**
     * Copies the forwarded header map into a JSObject for the event.
     */
    private static JSObject hdrs(Map<String, String> m) {
        JSObject o = new JSObject();
        for (Map.Entry<String, String> e : m.entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    private void reinvite(Call c, Msg m) {
        // A re-INVITE without an SDP offer, or for a call with no peer, gets 488.
        if (c.peer == null || m.body.isEmpty()) { reply(m, 488, "Not Acceptable Here"); return; }
        Msg dm = m.copy();
        // The To of an in-dialog request normally already has our tag; tagged() adds c.toTag only
        // when it is missing.
        for (String[] p : dm.headers) if (p[0].equals("To")) p[1] = tagged(p[1], c.toTag);
        // The answer callback hops to q; a null SDP means media refused the offer, giving 488.
        media.answer(c.peer, m.body, sdp -> run(() -> {
            if (sdp != null) reply(dm, 200, "OK", hl("Contact", contact()), sdp);
            else reply(dm, 488, "Not Acceptable Here");
        }));
    }

    /**
     * Only an incoming call still in Initial, with a stored INVITE, a remote offer and a config,
     * can be answered; moving to Establishing first makes a second answer() a no-op.
     */
    void answer(String id) {
        run(() -> {
            Call c = calls.get(id);
            if (c == null || !c.incoming || !"Initial".equals(c.state) || c.invite == null || c.remoteOffer == null || cfg == null) return;
            c.state = "Establishing"; state(id, "Establishing", null);
            // The peer is created before the answer SDP, so end() can close it if answering fails.
            c.peer = media.peer(cfg.ice);
            Msg inv = c.invite;
            media.answer(c.peer, c.remoteOffer, sdp -> run(() -> {
                // A failed answer sends 488 on the stored INVITE and ends the call with cause
                // error.
                if (sdp == null) { reply(inv, 488, "Not Acceptable Here"); end(c, "error", 0, ""); return; }
                reply(inv, 200, "OK", hl("Contact", contact()), sdp);
                // Give ICE a beat, then only report connected if we're still
                // connecting — never resurrect a call the remote already hung up.
                later(2, () -> {
                    if ("Establishing".equals(c.state)) {
                        c.state = "Established"; state(id, "Established", null);
                    }
                });
            }));
        });
    }

    /**
     * Allowed only while still ringing (Initial); reason text follows the code: 486 Busy Here, 603
     * Decline, any other code, e.g. 480, Temporarily Unavailable.
     */
    void reject(String id, int code) {
        run(() -> {
            Call c = calls.get(id);
            if (c == null || !c.incoming || c.invite == null || !"Initial".equals(c.state)) return;
            reply(c.invite, code, code == 486 ? "Busy Here" : code == 603 ? "Decline" : "Temporarily Unavailable");
            end(c, "rejected", 0, "");
        });
    }

    // ——— outbound ———
    void call(String id, String number, Map<String, String> custom, String replaces) {
        // Without an open, registered socket, no Call is created; only a Terminated event with
        // error "not connected" is sent.
        run(() -> {
            if (cfg == null || !ready()) {
                JSObject o = ev("state"); o.put("id", id); o.put("state", "Terminated");
                o.put("cause", "error"); o.put("error", "not connected"); emit(o); return;
            }
            // A non-empty replaces value is used as the SIP Call-ID; otherwise a random UUID is.
            Call c = new Call(id, replaces == null || replaces.isEmpty() ? UUID.randomUUID().toString() : replaces, rand(8), false);
            c.number = number; c.remoteUser = number;
            // Establishing is set before the offer exists, so a hangup during offer generation
            // already goes the CANCEL route.
            c.state = "Establishing";
            calls.put(id, c);
            state(id, "Establishing", null);
            c.peer = media.peer(cfg.ice);
            // The offer callback hops back to q; a null SDP ends the call with cause error.
            media.offer(c.peer, false, false, sdp -> run(() -> {
                if (sdp == null) { end(c, "error", 0, ""); return; }
                sendInvite(c, sdp, custom, null);
            }));
        });
    }

    /**
     * Each send, including the authenticated retry, gets a new branch and CSeq; inviteSeq and
     * inviteBranch keep the latest for the ACK and CANCEL that must match it.
     */
    private void sendInvite(Call c, String sdp, Map<String, String> custom, String[] auth) {
        if (cfg == null) return;
        String ruri = "sip:" + c.number + "@" + cfg.domain;
        c.inviteUri = ruri; c.inviteBranch = rand(12);
        int seq = c.localSeq++; c.inviteSeq = seq;
        List<String[]> h = hl("Via", via(c.inviteBranch), "To", "<" + ruri + ">",
            "From", fromHdr(c.fromTag), "Call-ID", c.callId, "CSeq", seq + " INVITE", "Contact", contact());
        // Caller-supplied headers are appended verbatim; custom must not be null.
        for (Map.Entry<String, String> e : custom.entrySet()) h.add(new String[] { e.getKey(), e.getValue() });
        if (auth != null) h.add(auth);
        pending.put(c.callId + "|" + seq, r -> {
            if (r.status < 200) {
                // A 180/183 carrying a remote SDP is early media (ringback):
                // let it play through our end.
                if ((r.status == 183 || r.status == 180) && !r.body.isEmpty()
                    && c.peer != null && !c.early) {
                    c.early = true;
                    media.remoteAnswer(c.peer, r.body, true, a -> {});
                    JSObject o = ev("state"); o.put("id", c.id);
                    o.put("state", "Establishing"); o.put("early", true); emit(o);
                }
                // A To tag seen in a provisional reply is kept, so a later CANCEL or BYE can use
                // it.
                String ft = tagOf(r.h("To"));
                if (!ft.isEmpty()) c.toTag = ft;
                return;
            }
            // One authenticated retry: the 401 or 407 is ACKed on the old transaction, then the
            // INVITE is resent with credentials.
            if ((r.status == 401 || r.status == 407) && auth == null) {
                String[] a = auth(r, "INVITE", ruri);
                if (a != null) {
                    ack(c, r, false);
                    sendInvite(c, sdp, custom, a);
                    return;
                }
            }
            if (r.status < 300) {
                c.toTag = tagOf(r.h("To"));
                String con = r.h("Contact");
                // The remote target comes from Contact, falling back to the request URI.
                c.remoteTarget = uriOf(con != null ? con : ruri);
                c.routes = new ArrayList<>();
                List<String> rs = r.all("Record-Route");
                // Record-Route is reversed for the caller side: received [p1, p2] becomes routes
                // [p2, p1].
                for (int i = rs.size() - 1; i >= 0; i--) c.routes.add(uriOf(rs.get(i)));
                // The 2xx is ACKed before any state check, since the far end resends the 2xx until
                // it is acknowledged.
                ack(c, r, true);
                // Answered after our CANCEL: the far end is in the call, so it gets a BYE.
                if (!"Establishing".equals(c.state)) { inDialog(c, "BYE", null, null, x -> {}); end(c, "local", 0, ""); return; }
                // The answer SDP completes the local offer; an empty body leaves media as it was.
                if (c.peer != null && !r.body.isEmpty()) media.remoteAnswer(c.peer, r.body, false, a -> {});
                c.state = "Established"; state(c.id, "Established", null);
            } else {
                // Non-2xx finals are ACKed on the INVITE's transaction, then mapped to causes: 486
                // or 600 busy, 487 local (our CANCEL), 603 rejected, anything else error with code
                // and reason.
                ack(c, r, false);
                end(c, r.status == 486 || r.status == 600 ? "busy" : r.status == 487 ? "local"
                        : r.status == 603 ? "rejected" : "error", r.status, r.reason);
            }
        });
        send(build("INVITE", ruri, h, sdp));
    }

    /**
     * A 2xx ACK is a new request with a fresh branch and the route set, aimed at the remote
     * target; a non-2xx ACK reuses the INVITE's branch and request URI and has no routes.
     */
    private void ack(Call c, Msg r, boolean success) {
        List<String[]> h = new ArrayList<>();
        if (success) {
            h.add(new String[] { "Via", via(rand(12)) });
            for (String rt : c.routes) h.add(new String[] { "Route", "<" + rt + ">" });
            h.addAll(hl("To", r.hz("To"), "From", fromHdr(c.fromTag),
                    "Call-ID", c.callId, "CSeq", c.inviteSeq + " ACK"));
            send(build("ACK", c.remoteTarget.isEmpty() ? c.inviteUri : c.remoteTarget, h, ""));
        } else {
            h.addAll(hl("Via", via(c.inviteBranch), "To", r.hz("To"),
                "From", fromHdr(c.fromTag), "Call-ID", c.callId, "CSeq", c.inviteSeq + " ACK"));
            send(build("ACK", c.inviteUri, h, ""));
        }
    }

    // ——— call control ———
    private boolean hasLiveCall() {
        // Live means Established with a media peer, the same test live() and dropped() use.
        for (Call c : calls.values())
            if ("Established".equals(c.state) && c.peer != null) return true;
        return false;
    }

    private List<Call> live() {
        List<Call> r = new ArrayList<>();
        for (Call c : calls.values())
            if ("Established".equals(c.state) && c.peer != null) r.add(c);
        return r;
    }

    /** Re-home every live call onto a fresh connection and registration. */
    void moveNow(String why) { run(() -> moveCalls(why)); }

    /**
     * Nothing happens without config, while stopped, or without a live call; a request during a
     * move only sets moveAgain, so moves coalesce into one rerun.
     */
    private void moveCalls(String why) {
        if (cfg == null || stopped || !hasLiveCall()) return;
        if (moving) { moveAgain = true; return; }
        moving = true; moveAt = System.currentTimeMillis();
        Log.i(TAG, "moving calls: " + why);
        // Tear the socket down WITHOUT firing a reconnect chain of our
        // own — the open below is the single recovery attempt.
        resetSocket();
        cancel(retryTimer); retryTimer = null; retryN = 0;
        // Open an urgent window so failed connects retry without backoff.
        urgentUntil = System.currentTimeMillis() + 20000;
        // The re-INVITEs wait until the new socket has registered, so replies can reach this
        // device.
        onRegistered = () -> reinviteCalls(why);
        connect();
        // mark ties the give-up timer to this attempt; a newer move changes moveAt, so the stale
        // timer does nothing.
        long mark = moveAt;
        later(12, () -> { // give up on this attempt if no registration came
            if (!moving || moveAt != mark) return;
            // Clearing the hook stops a late registration from re-INVITEing for a move already
            // reported as failed.
            onRegistered = null; moving = false;
            JSObject o = ev("moved"); o.put("ok", false); o.put("why", why);
            o.put("error", "no registration"); emit(o);
            // Try again while a live call remains.
            if (hasLiveCall()) later(3, () -> moveCalls("retry"));
        });
    }

    /**
     * keptChecked is reset so the next move samples again; ms is the time since the move began.
     */
    private void moved(String why, boolean ok, int n, int kept) {
        moving = false; keptChecked = false;
        JSObject o = ev("moved");
        o.put("ok", ok); o.put("why", why); o.put("calls", n);
        if (kept > 0) o.put("kept", kept);
        o.put("ms", System.currentTimeMillis() - moveAt);
        // Flag moves made while bound to mobile data.
        if (MobileData.bound()) o.put("cellular", true);
        emit(o);
        if (moveAgain) { moveAgain = false; moveCalls("again"); }
    }

    /** Whether the current move already checked which calls kept flowing. */
    private boolean keptChecked;

    /**
     * Samples every call's packetsReceived twice, 1.5 s apart, and reports the
     * ids of the calls whose media kept arriving.
     */
    private void flowing(List<Call> cls, Consumer<Set<String>> done) {
        // Two readings 1.5 s apart; each calls media.stats once per call.
        count(cls, before -> later(1.5, () -> count(cls, after -> {
            Set<String> kept = new HashSet<>();
            for (Call c : cls) {
                // A call missing from either reading gets -1 and so cannot count as kept.
                long b = before.containsKey(c.id) ? before.get(c.id) : -1;
                long a = after.containsKey(c.id) ? after.get(c.id) : -1;
                // A HELD call legitimately receives no RTP: it must not read as "kept".
                if (b >= 0 && a > b + 20 && !c.held) kept.add(c.id);
            }
            done.accept(kept);
        })));
    }

    /**
     * Numbers are narrowed to long, other values parsed from their text, anything unparsable gives
     * -1: "42" is 42, null is -1.
     */
    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return Long.parseLong(String.valueOf(o)); } catch (Exception ex) { return -1; }
    }

    /** The packetsReceived count of every call (-1 when unknown). */
    private void count(List<Call> cls, Consumer<Map<String, Long>> done) {
        // done fires once, when the last pending reading arrives; an empty list answers at once,
        // and calls without a peer are left out of the map.
        Map<String, Long> m = new HashMap<>();
        int[] left = { cls.size() };
        if (cls.isEmpty()) { done.accept(m); return; }
        for (Call c : cls) {
            if (c.peer == null) { if (--left[0] == 0) done.accept(m); continue; }
            // Results are collected on q, so the shared counter and map are changed one at a time.
            media.stats(c.peer, s -> run(() -> {
                m.put(c.id, s.containsKey("packetsReceived")
                        ? num(s.get("packetsReceived")) : -1);
                if (--left[0] == 0) done.accept(m);
            }));
        }
    }

    /** Re-INVITE every live call with an ICE-restart offer over the new
     *  connection. After a network change, calls whose media still flows
     *  are left alone. */
    private void reinviteCalls(String why) {
        List<Call> cls = live();
        if (cls.isEmpty()) { moving = false; return; }
        // Only network changes and socket loss sample flow first; "far side silent", "retry" and
        // "again" go straight to re-INVITE. If every call kept flowing, the move is reported ok
        // with kept equal to the call count and nothing is sent.
        if (!keptChecked && (why.startsWith("network") || why.equals("connection lost"))) {
            flowing(cls, kept -> {
                keptChecked = true;
                List<Call> froze = new ArrayList<>();
                for (Call c : cls) if (!kept.contains(c.id)) froze.add(c);
                if (froze.isEmpty()) { moved(why, true, cls.size(), cls.size()); return; }
                // keptChecked is now true, so this second pass skips sampling and re-INVITEs every
                // live call.
                reinviteCalls(why); // some call stopped flowing: re-INVITE them all
            });
            return;
        }
        // Reset so a later move samples again.
        keptChecked = false;
        int[] left = { cls.size() }, ok = { 0 };
        // The move is reported once all calls have a final result, and counts as ok if any
        // succeeded: three calls with one success gives ok true, calls 3.
        Consumer<Boolean> finish = b -> {
            if (b) ok[0]++;
            if (--left[0] == 0) moved(why, ok[0] > 0, cls.size(), 0);
        };
        for (Call c : cls) {
            SipMedia.Peer peer = c.peer;
            peer.srflx = false;
            media.offer(peer, c.held, true, sdp -> run(() -> {
                if (sdp == null) { finish.accept(false); return; }
                // Provisional replies match neither branch and are ignored; the callback stays
                // registered for the final one.
                inDialog(c, "INVITE", null, sdp, r -> {
                    if (r.status >= 200 && r.status < 300) {
                        // Both 2xx and error finals are ACKed, so the far end stops resending.
                        ackInDialog(c, r);
                        // A call ended meanwhile has freed its peer, which must not be touched again.
                        if (!r.body.isEmpty() && c.peer == peer) media.remoteAnswer(peer, r.body, false, a -> {});
                        // Check that audio from the far side keeps arriving.
                        watchFar(c.id);
                        finish.accept(true);
                    } else if (r.status >= 300) {
                        ackInDialog(c, r); finish.accept(false);
                    }
                });
            }));
        }
    }

    /**
     * After a move, polls the call's packetsReceived every 2 s (held calls
     * excepted). Eight seconds without new packets triggers one more move;
     * twenty seconds ends the call.
     */
    private void watchFar(String id) {
        // At most one watcher per call; the set entry is removed when the watcher stops.
        if (farWatched.contains(id)) return;
        farWatched.add(id);
        // One-element arrays are mutable captures the lambdas can update: last reading, seconds of
        // silence, and whether a move was already asked for.
        long[] last = { -1 };
        int[] silent = { 0 };
        boolean[] moved = { false };
        Runnable[] tick = new Runnable[1];
        // Each tick samples once after 2 s and schedules the next tick only if the call is still
        // live and not ended for silence.
        tick[0] = () -> later(2, () -> {
            Call c = calls.get(id);
            if (c == null || !"Established".equals(c.state) || c.peer == null) {
                farWatched.remove(id); // re-arms when the next move happens
                return;
            }
            media.stats(c.peer, s -> run(() -> {
                long cur = s.containsKey("packetsReceived")
                        ? num(s.get("packetsReceived")) : -1;
                // Any change in the counter clears the silence; an unchanged count adds 2 s unless
                // a move is in flight; an unknown count or a held call also clears it. E.g. 500
                // then four more readings of 500 gives 2, 4, 6, 8.
                if (cur >= 0 && !c.held) {
                    if (cur != last[0]) { silent[0] = 0; moved[0] = false; }
                    else if (!moving) silent[0] += 2;
                    // The new reading becomes the baseline for the next tick.
                    last[0] = cur;
                } else { silent[0] = 0; moved[0] = false; }
                // Labelled block so the checks can exit early with break while still reaching the
                // reschedule below.
                sustain: {
                    if (silent[0] < 8) break sustain;
                    // At 8 s of silence one move is requested; moved[0] stops repeats until
                    // packets flow again.
                    if (!moved[0] && !moving) {
                        moved[0] = true;
                        moveCalls("far side silent");
                    }
                    // From 8 s up to 20 s the watcher keeps polling; reaching 20 s ends the call.
                    if (silent[0] < 20) break sustain;
                    // Still silent after the move: end the call.
                    farWatched.remove(id);
                    JSObject o = ev("moved");
                    o.put("ok", true);
                    o.put("why", "far side silent: ended");
                    emit(o);
                    // Hangs up through the normal path, which sends BYE and ends the call locally.
                    hangupNow(id);
                    return;
                }
                // Reschedules the next tick; the return above skips this for a call ended for
                // silence.
                tick[0].run();
            }));
        });
        tick[0].run();
    }

    /** Any in-dialog SIP request (re-INVITE / BYE / REFER) + its reply. */
    private void inDialog(Call c, String method, List<String[]> extra, String body, Consumer<Msg> fn) {
        // Shares the call's CSeq counter with INVITEs, so numbers keep rising within the dialog.
        int seq = c.localSeq++;
        List<String[]> h = new ArrayList<>();
        h.add(new String[] { "Via", via(rand(12)) });
        for (String rt : c.routes) h.add(new String[] { "Route", "<" + rt + ">" });
        // For an incoming call, From is our address with our tag (c.toTag), and To is the caller's
        // original From with their tag, or a bare address when no INVITE is stored; for an
        // outgoing call, To is the dialed URI plus the remote tag.
        String to = c.incoming ? "<sip:" + c.remoteUser + "@" + cfg.domain + ">" : "<" + c.inviteUri + ">";
        String from = fromHdr(c.incoming ? c.toTag : c.fromTag);
        to = c.incoming ? (c.invite != null && c.invite.h("From") != null ? c.invite.h("From") : to)
                        : to + ";tag=" + c.toTag;
        h.addAll(hl("To", to, "From", from, "Call-ID", c.callId, "CSeq", seq + " " + method, "Contact", contact()));
        if (extra != null) h.addAll(extra);
        // A reply callback is stored only when one is given.
        if (fn != null) pending.put(c.callId + "|" + seq, fn);
        // Sent to the remote target when known, otherwise to the original request URI.
        send(build(method, c.remoteTarget.isEmpty() ? c.inviteUri : c.remoteTarget,
                h, body == null ? "" : body));
    }

    /**
     * The CSeq number, To and From are copied from the response being acknowledged; each ACK gets
     * a fresh branch.
     */
    private void ackInDialog(Call c, Msg r) {
        String seq = r.hz("CSeq").split(" ")[0];
        List<String[]> h = new ArrayList<>();
        h.add(new String[] { "Via", via(rand(12)) });
        for (String rt : c.routes) h.add(new String[] { "Route", "<" + rt + ">" });
        h.addAll(hl("To", r.hz("To"), "From", r.hz("From"), "Call-ID", c.callId, "CSeq", seq + " ACK"));
        send(build("ACK", c.remoteTarget.isEmpty() ? c.inviteUri : c.remoteTarget, h, ""));
    }

    void hangup(String id) { run(() -> hangupNow(id)); }

    /**
     * An unknown id still gets a local Terminated event so the UI can clear it.
     */
    private void hangupNow(String id) {
        Call c = calls.get(id);
        if (c == null) { state(id, "Terminated", "local"); return; }
        // Hanging up an unanswered incoming call rejects it with 486.
        if (c.incoming && "Initial".equals(c.state)) { reply(c.invite, 486, "Busy Here"); end(c, "rejected", 0, ""); return; }
        if (!c.incoming && "Establishing".equals(c.state)) {
            // CANCEL must match the pending INVITE: same branch, URI and CSeq number with method
            // CANCEL.
            List<String[]> h = hl("Via", via(c.inviteBranch), "To", "<" + c.inviteUri + ">",
                "From", fromHdr(c.fromTag), "Call-ID", c.callId, "CSeq", c.inviteSeq + " CANCEL");
            send(build("CANCEL", c.inviteUri, h, ""));
            c.state = "Terminating";
            // The INVITE's 487 or late 2xx normally ends the call first; this timer ends it if no
            // final reply arrives within 3 s.
            later(3, () -> { if (calls.containsKey(id)) end(c, "local", 0, ""); });
            return;
        }
        c.state = "Terminating";
        // The BYE reply is ignored and the call ends at once instead of waiting.
        inDialog(c, "BYE", null, null, r -> {});
        end(c, "local", 0, "");
    }

    void hold(String id, boolean on) {
        run(() -> {
            Call c = calls.get(id);
            // Only an established call with a peer whose hold flag differs from the request is
            // re-offered.
            if (c == null || !"Established".equals(c.state) || c.peer == null || c.held == on) return;
            SipMedia.Peer p = c.peer;
            // The hold flag is passed to the offer; a null SDP drops the request silently.
            media.offer(p, on, false, sdp -> run(() -> {
                if (sdp == null) return;
                inDialog(c, "INVITE", null, sdp, r -> {
                    JSObject o = ev("held"); o.put("id", id);
                    if (r.status >= 200 && r.status < 300) {
                        ackInDialog(c, r);
                        // The peer identity check skips the answer if the call ended and freed its
                        // peer meanwhile.
                        if (!r.body.isEmpty() && c.peer == p) media.remoteAnswer(p, r.body, false, a -> {});
                        // The flag flips only on 2xx; on failure the event reports the unchanged
                        // state and the reason.
                        c.held = on; o.put("on", on);
                    } else if (r.status >= 300) {
                        ackInDialog(c, r);
                        o.put("on", c.held); o.put("error", r.reason);
                    } else return; // 1xx
                    emit(o);
                });
            }));
        });
    }

    /**
     * The flag is stored on the call as well as applied to the peer.
     */
    void mute(String id, boolean on) {
        run(() -> { Call c = calls.get(id); if (c != null && c.peer != null) { c.muted = on; media.mute(c.peer, on); } });
    }

    void dtmf(String id, String tones) {
        run(() -> { Call c = calls.get(id); if (c != null && c.peer != null) media.dtmf(c.peer, tones); });
    }

    /**
     * The value in kb is stored on the call as well as applied to the peer.
     */
    void bitrate(String id, int kb) {
        run(() -> { Call c = calls.get(id); if (c != null && c.peer != null) { c.kbps = kb; media.bitrate(c.peer, kb); } });
    }

    void refer(String id, String number, String replaces) {
        run(() -> {
            Call c = calls.get(id);
            // Transfer needs an established call; the target is number@domain unless an attended
            // transfer is asked for.
            if (c == null || !"Established".equals(c.state) || cfg == null) return;
            String target = "<sip:" + number + "@" + cfg.domain + ">";
            if (replaces != null && !replaces.isEmpty()) {
                Call o = calls.get(replaces);
                if (o != null) {
                    // For an incoming call the from-tag is the caller's tag from the stored
                    // INVITE; for an outgoing call it is our own fromTag.
                    String f = o.incoming ? tagOf(o.invite != null ? o.invite.h("From") : "") : o.fromTag;
                    String rep = o.callId + ";to-tag=" + o.toTag + ";from-tag=" + f;
                    // Encoding turns ';' and '=' into escapes and spaces into '+', which is then
                    // rewritten as %20, so the Replaces value can sit inside the URI.
                    try { rep = URLEncoder.encode(rep, "UTF-8").replace("+", "%20"); } catch (Exception e) {}
                    target = "<sip:" + o.remoteUser + "@" + cfg.domain + "?Replaces=" + rep + ">";
                }
            }
            inDialog(c, "REFER", hl("Refer-To", target, "Referred-By", "<sip:" + cfg.user + "@" + cfg.domain + ">"),
                null, r -> {
                // Only a final reply reports, with ok true for codes below 300.
                if (r.status < 200) return;
                JSObject o = ev("refer"); o.put("id", id); o.put("ok", r.status < 300); o.put("code", r.status); emit(o);
            });
        });
    }

    /** RTP counters; after the call ends, the last measurement taken. */
    void stats(String id, Consumer<Map<String, Object>> fn) {
        // A live call is read from its peer; otherwise a copy of the last saved snapshot is
        // returned marked final, or an empty map if none was ever kept.
        run(() -> {
            Call c = calls.get(id);
            if (c != null && c.peer != null) media.stats(c.peer, fn::accept);
            else {
                Map<String, Object> s = lastStats.containsKey(id)
                        ? new HashMap<>(lastStats.get(id)) : new HashMap<>();
                if (!s.isEmpty()) s.put("final", true); // the call is over
                fn.accept(s);
            }
        });
    }

    /**
     * True while any call exists, in any state.
     */
    boolean busy() { return !calls.isEmpty(); }

    // ——— teardown ———
    private void end(Call c, String cause, int code, String why) {
        // Idempotent through the containsKey check, so a late timer or reply cannot emit a second
        // Terminated.
        if (!calls.containsKey(c.id)) return;
        calls.remove(c.id);
        c.state = "Terminated";
        // The peer is nulled after closing so the checks elsewhere (c.peer == peer, c.peer !=
        // null) stop using it.
        if (c.peer != null) { media.close(c.peer); c.peer = null; }
        JSObject o = ev("state"); o.put("id", c.id); o.put("state", "Terminated"); o.put("cause", cause);
        if (code > 0) { o.put("code", code); o.put("reason", why); }
        emit(o);
    }

    // ======================================================================
    // Records
    // ======================================================================
    static final class Call {
        /**
         * id is local, callId is the SIP Call-ID, fromTag is our tag, which also serves as our To
         * tag on an incoming call.
         */
        final String id, callId, fromTag; final boolean incoming;
        /**
         * On an outgoing call toTag holds the remote tag; on an incoming call it holds ours.
         * remoteOffer is the SDP from the initial INVITE.
         */
        String toTag = "", remoteOffer, remoteUser = "", remoteDisplay = "", remoteTarget = "";
        /**
         * state moves through Initial, Establishing, Established, Terminating and Terminated.
         */
        String state = "Initial", inviteBranch = "", inviteUri = "", number = "";
        /**
         * Route set in the order it is sent as Route headers.
         */
        List<String> routes = new ArrayList<>();
        Map<String, String> headers = new HashMap<>();
        /**
         * localSeq starts at 1 and grows with every INVITE or in-dialog request; inviteSeq keeps
         * the latest INVITE's number.
         */
        int localSeq = 1, inviteSeq = 0; boolean held, muted, early; int kbps = 0;
        /**
         * invite is the tagged copy of the incoming INVITE, used for all responses to it.
         */
        SipMedia.Peer peer; Msg invite;
        Call(String id, String callId, String fromTag, boolean incoming) {
            this.id = id; this.callId = callId; this.fromTag = fromTag; this.incoming = incoming;
        }
    }

}
