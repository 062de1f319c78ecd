// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

/** Result of createOffer (onCreate*) and of setLocalDescription/setRemoteDescription (onSet*). */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
