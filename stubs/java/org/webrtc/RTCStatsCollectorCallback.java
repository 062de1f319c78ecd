// Stand-in for the WebRTC library (org.webrtc): plain, no media engine.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
