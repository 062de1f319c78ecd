// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final String id;
    private final String kind;
    volatile boolean enabled = true;
    /** Bytes "received" for a remote track, counted by its PeerConnection for getStats. */
    long bytesReceived;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        enabled = false;
    }
}
