// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import java.util.Map;

/** One stats entry; "inbound-rtp" entries carry "bytesReceived" as a BigInteger. */
public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
