package com.belmefen.phone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

/** Mobile-data bringup. on() requests a cellular network with internet and
 *  binds this whole process to it, so every socket goes over mobile data;
 *  off() drops the binding and the request.
 *
 *  ready() holds a separate cellular request without binding the process,
 *  and reports whether such a network is available. */
final class MobileData {
    /**
     * Callback for on() and ready(). It is always posted to the main thread. ok is true on success
     * with an empty msg, otherwise msg holds a reason.
     */
    interface Done { void done(boolean ok, String msg); }
    /** Fired when a bound cellular network is lost. */
    interface Lost { void lost(String msg); }

    /**
     * Every Done and Lost callback goes through this main-thread handler, so callers never run on
     * a connectivity thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Slot for the request made by on(). Callbacks compare themselves against it so that a
     * replaced or released request is ignored.
     */
    private static ConnectivityManager.NetworkCallback cb;
    private static Network net;
    /** Request held by ready(), independent of the binding made by on(). */
    private static ConnectivityManager.NetworkCallback readyCb;
    private static Network readyNet;
    /** True from a successful bind until the binding is released. */
    private static boolean bound;

    static synchronized boolean bound() { return bound; }

    /** True while the network found by ready() is available. */
    static synchronized boolean ready() { return readyNet != null; }

    /** Starts (want = true) or stops (want = false) holding a cellular
     *  request. done fires once: true when a cellular network is available,
     *  else with a reason. */
    static synchronized void ready(Context ctx, boolean want, int timeoutMs, Done done) {
        ConnectivityManager cm = (ConnectivityManager)
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service nothing is requested, and the failure is still delivered
        // asynchronously.
        if (cm == null) { MAIN.post(() -> done.done(false, "no connectivity service")); return; }
        if (!want) {
            unready(cm);
            // Stopping always reports ok = false with an empty msg.
            MAIN.post(() -> done.done(false, ""));
            return;
        }
        // A request is already held, so the current state is reported at once with no new timeout.
        // A later onAvailable does not call this done.
        if (readyCb != null) {
            boolean ready = readyNet != null;
            MAIN.post(() -> done.done(ready, ready ? "" : "still waiting for mobile data"));
            return;
        }

        // A mutable flag the lambdas can capture. It is checked under the class lock on the main
        // thread, so only the first of available, refusal or timeout reaches done.
        boolean[] fired = {false};
        Done once = (ok, msg) -> MAIN.post(() -> {
            synchronized (MobileData.class) { if (fired[0]) return; fired[0] = true; }
            done.done(ok, msg);
        });
        ConnectivityManager.NetworkCallback o = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                synchronized (MobileData.class) {
                    if (readyCb != this) return;
                    readyNet = n;
                }
                once.done(true, "");
            }
            // This clears only the network recorded by this request, so ready() turns false. No
            // callback is told.
            @Override public void onLost(Network n) {
                synchronized (MobileData.class) {
                    if (readyCb == this && n.equals(readyNet)) readyNet = null;
                }
            }
        };
        // This is set before requestNetwork so the identity check in onAvailable passes. Callbacks
        // wait on the class lock until this method returns.
        readyCb = o;
        try {
            cm.requestNetwork(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(), o);
        } catch (Exception e) {
            // Frees the slot so a later ready() can try again.
            readyCb = null;
            once.done(false, "refused: " + e.getClass().getSimpleName());
            return;
        }
        // The timeout only reports failure. The request stays registered, so readyNet can still be
        // set later.
        MAIN.postDelayed(() -> once.done(false, "mobile data is off or has no signal"), timeoutMs);
    }

    private static void unready(ConnectivityManager cm) {
        // Unregister errors are ignored so the fields are always reset.
        if (readyCb != null) try { cm.unregisterNetworkCallback(readyCb); } catch (Exception ignored) {}
        readyCb = null;
        readyNet = null;
    }

    static synchronized void unready(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) unready(cm);
    }

    /** Brings mobile data up and binds this process to it. done fires exactly
     *  once: success when the cellular network is available and bound, else a
     *  reason. timeoutMs is how long to wait for the network to appear.
     *
     *  The request stays registered while bound; it is dropped by off(), and
     *  on failure. If the bound network is lost, the binding is released and
     *  onLost is told. */
    static synchronized void on(Context ctx, int timeoutMs, Done done, Lost onLost) {
        ConnectivityManager cm = (ConnectivityManager)
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) { MAIN.post(() -> done.done(false, "no connectivity service")); return; }
        // Already bound: reuse the binding.
        if (bound && net != null) { MAIN.post(() -> done.done(true, "")); return; }
        // Clear any leftover request before taking the slot over.
        release(cm);
        boolean[] fired = {false};
        Done once = (ok, msg) -> MAIN.post(() -> {
            synchronized (MobileData.class) { if (fired[0]) return; fired[0] = true; }
            done.done(ok, msg);
        });
        ConnectivityManager.NetworkCallback c = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                boolean ok;
                synchronized (MobileData.class) {
                    if (cb != this) return;
                    net = n;
                    // requestNetwork does not route by itself; binding is what makes
                    // every subsequent socket take the cell interface.
                    ok = bound = cm.bindProcessToNetwork(n);
                }
                // If binding fails, done reports it, and the request stays until the timeout below
                // drops it.
                once.done(ok, ok ? "" : "could not use mobile data");
            }
            @Override public void onLost(Network n) {
                boolean wasBound;
                synchronized (MobileData.class) {
                    if (cb != this) return;
                    if (!n.equals(net)) return; // a stale network, not the link we hold
                    // Captured before release() clears it. onLost is told only if the process had
                    // really been bound.
                    wasBound = bound;
                    release(cm);
                }
                // Swallowed by once if on() already reported success.
                once.done(false, "mobile data went away");
                if (wasBound && onLost != null) MAIN.post(() -> onLost.lost("mobile data went away"));
            }
            @Override public void onUnavailable() {
                synchronized (MobileData.class) {
                    // The slot is released only if this request still owns it. The failure is
                    // reported either way, at most once.
                    if (cb == this) release(cm);
                }
                once.done(false, "mobile data is off or has no signal");
            }
        };
        // Set before requestNetwork for the same identity checks. Callbacks block on the class
        // lock until on() returns.
        cb = c;
        try {
            cm.requestNetwork(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(), c);
        } catch (Exception e) {
            cb = null;
            once.done(false, "refused: " + e.getClass().getSimpleName());
            return;
        }
        // Give up and drop the request if nothing is bound in time.
        MAIN.postDelayed(() -> {
            synchronized (MobileData.class) {
                // Nothing to do if a later on() or off() replaced this request, or if binding
                // already succeeded.
                if (cb != c || bound) return;
                release(cm);
            }
            once.done(false, "mobile data is off or has no signal");
        }, timeoutMs);
    }

    /** Drops the binding and the request. Idempotent.
     *  @return whether the process was bound before the call */
    static synchronized boolean off(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before release clears bound.
        boolean wasBound = bound;
        // Without the service nothing is released, but the prior bound state is still returned.
        if (cm != null) release(cm);
        return wasBound;
    }

    private static void release(ConnectivityManager cm) {
        // Unbinding with null restores default routing. It is done only when this class made the
        // binding.
        if (bound) try { cm.bindProcessToNetwork(null); } catch (Exception ignored) {}
        // Errors are ignored so cb, net and bound are always cleared together.
        if (cb != null) try { cm.unregisterNetworkCallback(cb); } catch (Exception ignored) {}
        cb = null;
        net = null;
        bound = false;
    }

    /** Interface name and addresses of the held cellular network, separated
     *  by spaces. Empty when the network or its addresses are not readable. */
    static synchronized String addresses(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Prefers the network bound by on() and falls back to the one held by ready().
            Network n = net != null ? net : readyNet;
            LinkProperties lp =
                n != null && cm != null ? cm.getLinkProperties(n) : null;
            if (lp == null) return "";
            // The interface name comes first when present. Without it, the string starts at the
            // first address with no leading space.
            StringBuilder sb = new StringBuilder(lp.getInterfaceName() == null ? "" : lp.getInterfaceName());
            for (LinkAddress la : lp.getLinkAddresses()) {
                sb.append(sb.length() > 0 ? " " : "").append(la.getAddress().getHostAddress());
            }
            return sb.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
