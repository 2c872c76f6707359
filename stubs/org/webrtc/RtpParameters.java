// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
        public double bitratePriority = 1.0;
        public int networkPriority = 1;
    }
    public final List<Encoding> encodings = new ArrayList<>();
}
