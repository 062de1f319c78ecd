// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** A local (talkback) or remote audio track; no sound is captured or played. */
public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    /** Gain from 0 to 10; kept only. */
    public void setVolume(double volume) {
        this.volume = volume;
    }
}
