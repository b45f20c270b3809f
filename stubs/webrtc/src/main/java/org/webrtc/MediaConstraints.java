// Stand-in for the WebRTC engine, whose native code can't load under Robolectric.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    /**
     * Only the mandatory list exists here; WebRTC's also has an optional list.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public static class KeyValuePair {
        public final String key, value;

        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
}
