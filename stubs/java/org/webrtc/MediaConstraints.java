// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Constraints are kept but not applied: there is no media engine to apply them to. */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
