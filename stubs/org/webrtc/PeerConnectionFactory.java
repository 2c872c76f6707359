// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

import android.content.Context;

import java.util.List;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
        public static Builder builder(Context context) { return new Builder(); }
    }
    public static class Builder {
        public Builder setAudioDeviceModule(AudioDeviceModule adm) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }
    /**
     * The configuration is ignored here, so ICE servers, SDP semantics and the other settings
     * change nothing, unlike in WebRTC, which applies them.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtc, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(); }
}
