package com.belmefen.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The process-wide WebRTC owner: one PeerConnectionFactory shared by every
 * caller through {@link #get}.
 */
final class SipMedia {
    private static SipMedia shared;

    /** The process-wide instance. */
    static synchronized SipMedia get(Context ctx) {
        if (shared == null) shared = new SipMedia(ctx.getApplicationContext());
        return shared;
    }

    private final PeerConnectionFactory factory;
    private final Handler main = new Handler(Looper.getMainLooper());

    private SipMedia(Context ctx) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
        // use the platform's hardware echo canceller and noise suppressor
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(ctx)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory();
    }

    /**
     * One call's peer connection.  Gathering counts as done when ICE gathering
     * completes, or shortly after the first server-reflexive candidate arrives.
     */
    final class Peer implements PeerConnection.Observer {
        PeerConnection pc;
        AudioTrack track;
        AudioSource source;
        RtpSender sender;
        /**
         * srflx is written from WebRTC callbacks and read by afterGathering, hence volatile.
         * gathered is guarded by this Peer's lock.
         */
        Runnable gathered; volatile boolean srflx = false;
        @Override public void onSignalingChange(PeerConnection.SignalingState ss) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
        @Override public void onIceConnectionReceivingChange(boolean r) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) fire();
        }
        // a server-reflexive local candidate: fire after a short grace
        @Override public void onIceCandidate(IceCandidate c) {
            // Only the first srflx candidate schedules fire. The 40 ms grace lets more candidates
            // land in the local description first.
            if (!srflx && c != null && c.sdp != null && SRFLX.matcher(c.sdp).find()) {
                srflx = true; main.postDelayed(this::fire, 40);
            }
        }
        /**
         * Takes and clears gathered under the lock, so the completion callback and the srflx grace
         * timer can run it at most once between them.
         */
        synchronized void fire() { Runnable r = gathered; gathered = null; if (r != null) r.run(); }
        @Override public void onAddStream(MediaStream s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(org.webrtc.DataChannel d) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
    }

    /** A srflx (public reflexive address) candidate line. */
    private static final java.util.regex.Pattern SRFLX =
        java.util.regex.Pattern.compile("\\s\\d{1,3}(\\.\\d{1,3}){3}\\s\\d+\\styp srflx");

    /**
     * A fresh peer connection.  Plain entries of the list are STUN/TURN urls
     * (a public STUN server when there are none); "url|user|password" entries
     * are servers with credentials.
     */
    Peer peer(java.util.List<String> ice) {
        java.util.List<PeerConnection.IceServer> servers = new java.util.ArrayList<>();
        java.util.List<String> plain = new java.util.ArrayList<>();
        // All entries without "|" go into a single IceServer. The public STUN server is used only
        // when there are none.
        for (String u : ice) if (!u.contains("|")) plain.add(u);
        if (plain.isEmpty()) plain.add("stun:stun.l.google.com:19302");
        servers.add(PeerConnection.IceServer.builder(plain).createIceServer());
        for (String u : ice) if (u.contains("|")) {
            // The limit of 3 keeps a "|" inside the password: "turn:h|u|p|q" gives password "p|q".
            // Entries with fewer than three parts are dropped.
            String[] p = u.split("\\|", 3);
            if (p.length == 3) servers.add(PeerConnection.IceServer.builder(p[0])
                .setUsername(p[1]).setPassword(p[2]).createIceServer());
        }
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(servers);
        // Unified Plan is what addTrack with stream ids works under.
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // keep gathering candidates through the call
        rtc.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // probe the backup candidate pair more often
        rtc.iceBackupCandidatePairPingInterval = 2500;
        rtc.enableDscp = true;
        Peer p = new Peer();
        p.pc = factory.createPeerConnection(rtc, p);
        p.source = factory.createAudioSource(new MediaConstraints());
        p.track = factory.createAudioTrack("a0", p.source);
        p.sender = p.pc.addTrack(p.track, java.util.Collections.singletonList("s0"));
        // kbps 0 clears any cap, so a new peer starts uncapped with voice priorities set.
        voiceFirst(p.sender, 0);
        return p;
    }

    private MediaConstraints cons(boolean iceRestart) {
        MediaConstraints c = new MediaConstraints();
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        if (iceRestart) c.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        return c;
    }

    /** Create a local offer, set it, and hand back the gathered SDP.  hold puts
     *  our send to sendonly. */
    void offer(Peer p, boolean hold, boolean iceRestart, Sdp done) {
        p.pc.createOffer(new Obs() {
            @Override public void onCreateSuccess(SessionDescription d) {
                // A plain text swap over every media section. Hold makes our send sendonly; unhold
                // turns sendonly back to sendrecv.
                String sdp = hold ? d.description.replace("a=sendrecv", "a=sendonly")
                                  : d.description.replace("a=sendonly", "a=sendrecv");
                p.pc.setLocalDescription(new Obs() {
                    // The description is read after gathering so it carries the gathered
                    // candidates. The callback gets null if none is set.
                    @Override public void onSetSuccess() { afterGathering(p, () -> done.done(p.pc.getLocalDescription() == null ? null : p.pc.getLocalDescription().description)); }
                    @Override void fail(String e) { done.done(null); }
                    }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
            @Override void fail(String e) { done.done(null); }
        }, cons(iceRestart));
    }

    /** Answer a remote offer: setRemote → createAnswer → setLocal → gathered SDP. */
    void answer(Peer p, String offerSdp, Sdp done) {
        p.pc.setRemoteDescription(new Obs() {
            @Override public void onSetSuccess() {
                p.pc.createAnswer(new Obs() {
                    @Override public void onCreateSuccess(SessionDescription d) {
                        p.pc.setLocalDescription(new Obs() {
                            @Override public void onSetSuccess() { afterGathering(p, () -> done.done(p.pc.getLocalDescription() == null ? null : p.pc.getLocalDescription().description)); }
                            @Override void fail(String e) { done.done(null); }
                        }, d);
                    }
                    @Override void fail(String e) { done.done(null); }
                }, cons(false));
            }
            @Override void fail(String e) { done.done(null); }
        }, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
    }

    /** The far end answered our offer. */
    void remoteAnswer(Peer p, String sdp, boolean pranswer, Ok done) {
        p.pc.setRemoteDescription(new Obs() {
            @Override public void onSetSuccess() { done.done(true); }
            @Override void fail(String e) { done.done(false); }
        }, new SessionDescription(pranswer ? SessionDescription.Type.PRANSWER : SessionDescription.Type.ANSWER, sdp));
    }

    /**
     * Runs done once gathering is over: right away when it is complete or a
     * srflx candidate has been seen, otherwise on the gathering callback or
     * after 1500 ms, whichever comes first.
     */
    private void afterGathering(Peer p, Runnable done) {
        // If a srflx candidate was already seen, the SDP is handed over at once with whatever
        // candidates it holds so far.
        if (p.pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE || p.srflx) { done.run(); return; }
        // exactly-once: the gathering callback and the timer can both land
        boolean[] once = {false};
        Runnable fire = () -> { synchronized (once) { if (once[0]) return; once[0] = true; } done.run(); };
        // The Peer's lock is shared with fire() and close(), so close can clear a completion still
        // pending here.
        synchronized (p) { p.gathered = fire; }
        // close() cancels the timer while the completion is pending. If the gathering callback
        // already ran, once[] turns it into a no-op.
        main.postDelayed(fire, 1500);
    }

    void mute(Peer p, boolean muted) { if (p.track != null) p.track.setEnabled(!muted); }

    void dtmf(Peer p, String tone) {
        // Each digit sounds for 160 ms with an 80 ms gap.
        if (p.sender != null && p.sender.dtmf() != null) p.sender.dtmf().insertDtmf(tone, 160, 80);
    }

    /** Caps the send bitrate; kbps 0 removes the cap. */
    void bitrate(Peer p, int kbps) { voiceFirst(p.sender, kbps); }

    // gives the voice sender a high network and bitrate priority and, for
    // kbps >= 0, sets (kbps > 0) or clears (kbps == 0) its bitrate cap
    private static void voiceFirst(RtpSender s, int kbps) {
        if (s == null) return;
        try {
            org.webrtc.RtpParameters p = s.getParameters();
            // Without an encoding there is nothing to prioritise, so the parameters stay
            // untouched.
            if (p.encodings.isEmpty()) return;
            org.webrtc.RtpParameters.Encoding e = p.encodings.get(0);
            e.networkPriority = 3;   // high
            e.bitratePriority = 2.0;
            // For example 64 gives 64000 bps and 0 gives null, no cap. A negative value leaves the
            // cap as it was, but the priorities are still applied.
            if (kbps >= 0) e.maxBitrateBps = kbps > 0 ? kbps * 1000 : null;
            s.setParameters(p);
        } catch (Exception ignored) {}
    }

    /**
     * Clears the pending completion and its timer first, so neither a later gathering callback nor
     * the timer finds anything to run; then frees the connection, the track and the source.
     */
    void close(Peer p) { synchronized (p) { main.removeCallbacks(p.gathered); p.gathered = null; } try { p.pc.dispose(); p.track.dispose(); p.source.dispose(); } catch (Exception ignored) {} }

    interface Sdp { void done(String sdp); }
    interface Ok { void done(boolean ok); }
    interface Stats { void done(java.util.Map<String, Object> stats); }
    abstract static class Obs implements org.webrtc.SdpObserver {
        abstract void fail(String err);
        @Override public void onCreateSuccess(SessionDescription d) {}
        @Override public void onSetSuccess() {}
        /**
         * Both create and set failures end in fail, so every SDP step has one error path.
         */
        @Override public void onCreateFailure(String e) { fail(e); }
        @Override public void onSetFailure(String e) { fail(e); }
    }

    /** Collects the audio call-quality figures from the stats report. */
    void stats(Peer p, Stats cb) {
        p.pc.getStats(report -> {
            java.util.Map<String, Object> s = new java.util.HashMap<>();
            java.util.Map<String, org.webrtc.RTCStats> all = report.getStatsMap();
            for (org.webrtc.RTCStats o : all.values()) {
                java.util.Map<String, Object> m = o.getMembers();
                // A missing kind becomes the string "null", which never equals "audio".
                String k = String.valueOf(m.get("kind"));
                switch (o.getType()) {
                    case "inbound-rtp": if ("audio".equals(k)) {
                        s.put("packetsReceived", m.get("packetsReceived"));
                        s.put("packetsLost", m.get("packetsLost"));
                        s.put("jitter", m.get("jitter"));
                        s.put("bytesReceived", m.get("bytesReceived"));
                        s.put("rxEnergy", m.get("totalAudioEnergy"));
                        s.put("rxDuration", m.get("totalSamplesDuration"));
                        s.put("concealedSamples", m.get("concealedSamples"));
                        s.put("totalSamplesReceived", m.get("totalSamplesReceived"));
                    } break;
                    // Not filtered by kind, so when several such reports exist the last one
                    // visited wins.
                    case "remote-inbound-rtp":
                        // the far end's report on what we send
                        s.put("roundTripTime", m.get("roundTripTime"));
                        s.put("fractionLost", m.get("fractionLost"));
                        break;
                    case "outbound-rtp": if ("audio".equals(k)) {
                        s.put("packetsSent", m.get("packetsSent"));
                        s.put("bytesSent", m.get("bytesSent"));
                    } break;
                    case "media-source": if ("audio".equals(k)) {
                        s.put("txEnergy", m.get("totalAudioEnergy"));
                        s.put("txDuration", m.get("totalSamplesDuration"));
                    } break;
                    case "candidate-pair":
                        // Only the nominated pair that succeeded counts, i.e. the one carrying
                        // media.
                        if (Boolean.TRUE.equals(m.get("nominated")) && "succeeded".equals(m.get("state"))) {
                            org.webrtc.RTCStats lc = all.get(String.valueOf(m.get("localCandidateId")));
                            if (lc != null) {
                                java.util.Map<String, Object> lm = lc.getMembers();
                                // some candidates carry "ip" instead of "address"
                                Object addr = lm.get("address") != null ? lm.get("address") : lm.get("ip");
                                s.put("localCandidate", lm.get("candidateType") + " " + addr + " "
                                    + (lm.get("networkType") == null ? "" : lm.get("networkType")));
                            }
                        }
                        break;
                }
            }
            // Drops figures the report did not contain, so the callback sees only values that were
            // present.
            s.values().removeIf(java.util.Objects::isNull);
            cb.done(s);
        });
    }
}
