// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;
    public RTCStats(String type, Map<String, Object> members) { this.type = type; this.members = members; }
    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
