// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public boolean enabled() { return enabled; }
    /** Set once the track is freed. */
    public boolean disposed;
    public void dispose() { disposed = true; }
}
