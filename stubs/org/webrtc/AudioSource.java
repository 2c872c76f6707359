// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

public class AudioSource {
    /** Set once the source is freed. */
    public boolean disposed;
    public void dispose() { disposed = true; }
}
