// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A peer connection without media: its SDP is text made from its own state (one audio m-line),
 * gathering completes as soon as a local description is set, an answer mirrors the offer's
 * direction, and the packet counters grow at 50 a second in each direction that flows while
 * both descriptions are set, until close.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;
        IceServer(List<String> urls, String username, String password) {
            this.urls = urls; this.username = username; this.password = password;
        }
        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";
            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String u) { username = u; return this; }
            public Builder setPassword(String p) { password = p; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
        public static Builder builder(String url) { return new Builder(List.of(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public int iceBackupCandidatePairPingInterval;
        public boolean enableDscp;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private static int sessions = 0;
    private final int session;
    private final Observer observer;
    private SessionDescription local, remote;
    private IceGatheringState gathering = IceGatheringState.NEW;
    private MediaStreamTrack track;
    private int version = 0;
    private boolean closed;
    private long at, received, sent;

    PeerConnection(Observer observer) {
        this.observer = observer;
        synchronized (PeerConnection.class) { session = ++sessions; }
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) { this.track = track; return new RtpSender(); }

    private String sdp(String direction) {
        int port = 40000 + 2 * session;
        // The text is built from the session number and a counter alone, with a fixed loopback
        // address and port, rather than from the added tracks and the gathered network candidates
        // as in WebRTC.
        return "v=0\r\no=- " + session + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio " + port + " UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\n"
                + "a=rtpmap:111 opus/48000/2\r\na=candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host\r\n"
                + "a=" + direction + "\r\n";
    }

    static String direction(SessionDescription d) {
        if (d == null) return "inactive";
        for (String dir : new String[] { "sendonly", "recvonly", "inactive" })
            if (d.description.contains("a=" + dir)) return dir;
        return "sendrecv";
    }

    public synchronized void createOffer(SdpObserver o, MediaConstraints c) {
        o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("sendrecv")));
    }

    public synchronized void createAnswer(SdpObserver o, MediaConstraints c) {
        if (remote == null) { o.onCreateFailure("no remote offer"); return; }
        String d = direction(remote);
        String mirrored = "sendonly".equals(d) ? "recvonly" : "recvonly".equals(d) ? "sendonly" : d;
        o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(mirrored)));
    }

    /**
     * The observers run on the calling thread before this returns, while WebRTC calls them later
     * on its own signaling thread; no candidate is ever passed to onIceCandidate.
     */
    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        synchronized (this) { count(); local = d; gathering = IceGatheringState.COMPLETE; }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        o.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        // A description with an audio m-line is taken without checking the signaling state,
        // whereas WebRTC refuses a description that does not fit the current state.
        if (d == null || !d.description.contains("m=audio")) { o.onSetFailure("no audio in the description"); return; }
        synchronized (this) { count(); remote = d; }
        o.onSetSuccess();
    }

    public synchronized SessionDescription getLocalDescription() { return local; }
    public synchronized IceGatheringState iceGatheringState() { return gathering; }
    public synchronized void close() { count(); closed = true; }
    /** Set once the connection is freed. */
    public boolean disposed;
    public synchronized void dispose() { close(); disposed = true; }

    /** Adds the packets of the time since the last count, for the directions that flow. */
    private void count() {
        long now = System.currentTimeMillis();
        if (at > 0 && !closed && local != null && remote != null) {
            long n = (now - at) / 20;
            String mine = direction(local);
            if (("sendrecv".equals(mine) || "sendonly".equals(mine)) && track != null && track.enabled()) sent += n;
            if ("sendrecv".equals(mine) || "recvonly".equals(mine)) received += n;
        }
        at = now;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> all = new HashMap<>();
        synchronized (this) {
            count();
            Map<String, Object> in = new HashMap<>();
            in.put("kind", "audio"); in.put("packetsReceived", received); in.put("packetsLost", 0);
            // Loss and jitter are fixed values and each packet counts as 80 bytes, where WebRTC
            // reports measured ones.
            in.put("jitter", 0.002); in.put("bytesReceived", received * 80);
            all.put("in", new RTCStats("inbound-rtp", in));
            Map<String, Object> out = new HashMap<>();
            out.put("kind", "audio"); out.put("packetsSent", sent); out.put("bytesSent", sent * 80);
            all.put("out", new RTCStats("outbound-rtp", out));
        }
        callback.onStatsDelivered(new RTCStatsReport(all));
    }
}
