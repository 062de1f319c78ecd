// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** The microphone source behind a local AudioTrack; nothing is captured. */
public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
