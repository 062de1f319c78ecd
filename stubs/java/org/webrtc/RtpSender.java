// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import java.util.List;

/** The sending half of a transceiver; track() is null until addTrack attaches one. */
public class RtpSender {
    private volatile MediaStreamTrack track;
    List<String> streamIds;

    RtpSender() {
    }

    public MediaStreamTrack track() {
        return track;
    }

    void setTrack(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }
}
