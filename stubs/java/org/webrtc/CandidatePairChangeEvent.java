// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** Only named in PeerConnection.Observer; the stand-in never reports pair changes. */
public final class CandidatePairChangeEvent {
}
