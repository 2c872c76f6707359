// Stand-in for WebRTC (io.github.webrtc-sdk:android), whose native library cannot load on the JVM; used under Robolectric only.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
