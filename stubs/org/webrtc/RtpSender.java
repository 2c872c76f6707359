// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

public class RtpSender {
    private final DtmfSender dtmf = new DtmfSender();
    private RtpParameters parameters = new RtpParameters();
    public RtpSender() { parameters.encodings.add(new RtpParameters.Encoding()); }
    public DtmfSender dtmf() { return dtmf; }
    public RtpParameters getParameters() { return parameters; }
    public boolean setParameters(RtpParameters p) { parameters = p; return true; }
}
