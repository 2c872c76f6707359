// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

/** Records the tones it is asked to send. */
public class DtmfSender {
    private final StringBuilder sent = new StringBuilder();
    public synchronized boolean insertDtmf(String tones, int duration, int interToneGap) { sent.append(tones); return true; }
    public synchronized String sent() { return sent.toString(); }
}
