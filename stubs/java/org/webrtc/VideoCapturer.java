// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** A camera source; the stand-in captures nothing. */
public interface VideoCapturer {
}
