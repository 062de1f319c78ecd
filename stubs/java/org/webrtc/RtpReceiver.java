// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** Only named in PeerConnection.Observer; the stand-in reports remote media through onAddStream. */
public class RtpReceiver {
}
