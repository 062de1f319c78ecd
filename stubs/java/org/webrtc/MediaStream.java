// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** The remote stream handed to Observer.onAddStream: one track per m-line of the answer, in order. */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
